package com.obvevia.idcardm;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.config.RuntimeConfigStore;
import com.obvevia.idcardm.item.RadioItem;
import com.obvevia.idcardm.net.AdminRuntimeConfigActionC2SPayload;
import com.obvevia.idcardm.net.AdminSetPhotoC2SPayload;
import com.obvevia.idcardm.net.AdminUpdateCardMetaC2SPayload;
import com.obvevia.idcardm.net.RadioUrlSetC2SPayload;
import com.obvevia.idcardm.store.TeleportTerminalStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_5321;

public class IDCardM implements ModInitializer {

    private static void handleAdminSetPhoto(AdminSetPhotoC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 source = context.player();
        String targetName = payload.targetPlayerName().trim();
        String cardType = CardStore.normalizeType(payload.cardType());
        String url = payload.photoUrl().trim();

        // An empty name is rejected before any lookup. Unlike the meta handler, this path writes
        // no audit entry.
        if (targetName.isEmpty()) {
            source.method_43496(class_2561.method_43470("Target player name is required."));
            return;
        }

        class_3222 target = source.method_51469().method_8503().method_3760().method_14566(targetName);
        // A null result means no player is found under that name; the target has to be found here
        // before anything is edited.
        if (target == null) {
            source.method_43496(class_2561.method_43470("Player not found: " + targetName));
            return;
        }

        if (!com.obvevia.idcardm.perm.PermissionStore.canEdit(source, target)) {
            source.method_43496(class_2561.method_43470("You are not allowed to edit ID cards."));
            com.obvevia.idcardm.audit.AuditLogger.log("set_photo_denied", source.method_5477().getString(), targetName, "reason=permission");
            return;
        }

        // False covers both a rejected URL and a missing card of this type, so the reply cannot
        // tell the two apart.
        boolean ok = CardStore.setPhotoUrlForPlayer(target, cardType, url);

        source.method_43496(class_2561.method_43470(
            ok
                ? "Card photo updated for " + targetName + " (" + cardType + ")"
                : "Invalid URL or no card for that type."
        ));
        com.obvevia.idcardm.audit.AuditLogger.log("set_photo", source.method_5477().getString(), targetName, "type=" + cardType + ";ok=" + ok);
    }

    private static void handleAdminUpdateCardMeta(AdminUpdateCardMetaC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 source = context.player();
        String targetName = payload.targetPlayerName().trim();
        String type = CardStore.normalizeType(payload.cardType());
        String newName = payload.newDisplayName().trim();
        String template = payload.templateStyle().trim().toLowerCase();
        String agencyLogo = payload.agencyLogo().trim().toLowerCase();

        if (targetName.isEmpty()) {
            source.method_43496(class_2561.method_43470("Target player name is required."));
            com.obvevia.idcardm.audit.AuditLogger.log("admin_update_meta_denied", source.method_5477().getString(), "", "reason=missing_target");
            return;
        }

        class_3222 target = source.method_51469().method_8503().method_3760().method_14566(targetName);
        if (target == null) {
            source.method_43496(class_2561.method_43470("Player not found: " + targetName));
            com.obvevia.idcardm.audit.AuditLogger.log("admin_update_meta_denied", source.method_5477().getString(), targetName, "reason=target_not_found");
            return;
        }

        // Level 2 skips PermissionStore. The photo handler has no such bypass and asks
        // PermissionStore alone.
        boolean canEdit = source.method_5687(2) || com.obvevia.idcardm.perm.PermissionStore.canEdit(source, target);
        if (!canEdit) {
            source.method_43496(class_2561.method_43470("You are not allowed to edit this card."));
            com.obvevia.idcardm.audit.AuditLogger.log("admin_update_meta_denied", source.method_5477().getString(), targetName, "reason=permission");
            return;
        }

        // The card must already exist; this handler only edits fields and never creates a card.
        boolean hasCard = com.obvevia.idcardm.card.CardStore.getForPlayer(target, type) != null;
        if (!hasCard) {
            source.method_43496(class_2561.method_43470("No card found for " + targetName + " (" + type + ")."));
            com.obvevia.idcardm.audit.AuditLogger.log("admin_update_meta_denied", source.method_5477().getString(), targetName, "reason=no_card;type=" + type);
            return;
        }

        Map<String, String> updates = new LinkedHashMap<>();
        if (!newName.isEmpty()) {
            updates.put("name", newName);
        }
        if (!template.isEmpty()) {
            updates.put("template_style", template);
        }
        // An empty logo field is accepted and written as "", so leaving the logo blank clears it,
        // unlike name and template where blank means keep. Any value outside jpj, jpn, polis and
        // none is skipped and the stored logo stays as it was.
        if (agencyLogo.equals("jpj") || agencyLogo.equals("jpn") || agencyLogo.equals("polis") || agencyLogo.equals("none") || agencyLogo.isEmpty()) {
            // "none" and the empty string both store "", so the two inputs give the same result.
            String value = agencyLogo.equals("none") ? "" : agencyLogo;
            updates.put("agency_logo", value);
        }

        // Updates can only be empty when name and template are blank and the logo value is
        // unrecognised. The success message below is still sent in that case.
        if (!updates.isEmpty()) {
            com.obvevia.idcardm.card.CardStore.setFieldsForPlayer(target, type, updates);
        }

        source.method_43496(class_2561.method_43470("Card meta updated for " + targetName + " (" + type + ")."));
        // The raw inputs are logged, including a logo value that was skipped above.
        com.obvevia.idcardm.audit.AuditLogger.log(
            "admin_update_meta",
            source.method_5477().getString(),
            targetName,
            "type=" + type + ";name=" + newName + ";template=" + template + ";logo=" + agencyLogo
        );
    }

    private record DonationDenomination(String itemId, int value) {}
    private record PendingClientVisit(
        UUID targetId,
        String targetName,
        String agency,
        long expireTick
    ) {}

    private record HouseSignDetectResult(class_2338 pos, String locationHint) {}

    private record ReaAreaSignResult(class_2338 pos, String areaType, String areaName, String reaSerial, int radius) {}

    private record HouseLocationResolution(String houseCardLocation, String staffLocation) {}

    private record ActiveRadioBlockStream(
        class_5321<class_1937> dimensionKey,
        class_2338 pos,
        String url,
        int volumePercent,
        boolean loopEnabled,
        int radiusMeters
    ) {}

    private record RadioListenerState(boolean muted) {}

    private record BombaFireEventState(
        String dimensionId,
        long expireTick,
        List<class_2338> spots,
        Set<class_2338> clearedSpots,
        UUID victimId,
        String victimName,
        boolean victimResolved,
        long lastVictimRefreshTick
    ) {
        private BombaFireEventState withCleared(Set<class_2338> cleared) {
            // Each with-method rebuilds the record with copied collections and null strings or
            // collections replaced by empty ones, so a copy never holds a null spot list, cleared
            // set or victim name.
            return new BombaFireEventState(
                dimensionId,
                expireTick,
                spots == null ? List.of() : List.copyOf(spots),
                cleared == null ? Set.of() : Set.copyOf(cleared),
                victimId,
                victimName == null ? "" : victimName,
                victimResolved,
                lastVictimRefreshTick
            );
        }

        private BombaFireEventState withVictimResolved(boolean resolved) {
            return new BombaFireEventState(
                dimensionId,
                expireTick,
                spots == null ? List.of() : List.copyOf(spots),
                clearedSpots == null ? Set.of() : Set.copyOf(clearedSpots),
                victimId,
                victimName == null ? "" : victimName,
                resolved,
                lastVictimRefreshTick
            );
        }

        private BombaFireEventState withVictimRefresh(long tick) {
            return new BombaFireEventState(
                dimensionId,
                expireTick,
                spots == null ? List.of() : List.copyOf(spots),
                clearedSpots == null ? Set.of() : Set.copyOf(clearedSpots),
                victimId,
                victimName == null ? "" : victimName,
                victimResolved,
                tick
            );
        }

        private boolean isCleared() {
            int total = spots == null ? 0 : spots.size();
            // Only the sizes are compared; no check is made that each cleared entry is one of the
            // spots.
            int cleared = clearedSpots == null ? 0 : clearedSpots.size();
            // Cleared needs at least one spot, a cleared count at least equal to the spot count,
            // and either no victim or a resolved one. With an empty spot list it is never cleared.
            // With 3 spots, 3 cleared and an unresolved victim it returns false.
            return total > 0 && cleared >= total && (victimId == null || victimResolved);
        }
    }

    private record MedicIncidentState(
        UUID victimId,
        String victimName,
        boolean collabWithBomba,
        long expireTick,
        boolean resolved,
        long lastRefreshTick
    ) {
        private MedicIncidentState withResolved(boolean value) {
            return new MedicIncidentState(
                victimId,
                victimName == null ? "" : victimName,
                collabWithBomba,
                expireTick,
                value,
                lastRefreshTick
            );
        }

        private MedicIncidentState withRefresh(long tick) {
            return new MedicIncidentState(
                victimId,
                victimName == null ? "" : victimName,
                collabWithBomba,
                expireTick,
                resolved,
                tick
            );
        }
    }

    // Chest view whose slots cannot be moved or clicked
    private static final class ReadOnlyChestMenu extends class_1707 {
        private final int previewSlots;

        private ReadOnlyChestMenu(int syncId, class_1661 playerInventory, class_1277 container) {
            // The view is always six rows, whatever the size of the container.
            super(class_3917.field_17327, syncId, playerInventory, container, 6);
            // Records the container's own slot count, which can be smaller than the six rows
            // shown.
            this.previewSlots = container.method_5439();
        }

        /**
         * Overridden to do nothing, which is what keeps the view read-only.
         */
        @Override
        public class_1799 method_7601(class_1657 player, int index) {
            return class_1799.field_8037;
        }

        @Override
        public void method_7593(int slotId, int button, class_1713 actionType, class_1657 player) {
        }
    }

    private static final class PendingMarriageRequest {
        private final String requestId;
        private final UUID requesterUuid;
        private final String requesterName;
        private final String husbandName;
        private final UUID husbandUuid;
        private final String wifeName;
        private final UUID wifeUuid;
        private final String marriageDate;
        private final String notes;
        private final long createdAtMs;
        /**
         * The two acceptance flags are the only mutable fields; everything else is fixed when the
         * request is created.
         */
        private boolean husbandAccepted;
        private boolean wifeAccepted;

        private PendingMarriageRequest(
            String requestId,
            UUID requesterUuid,
            String requesterName,
            String husbandName,
            UUID husbandUuid,
            String wifeName,
            UUID wifeUuid,
            String marriageDate,
            String notes,
            long createdAtMs,
            boolean husbandAccepted,
            boolean wifeAccepted
        ) {
            this.requestId = requestId;
            this.requesterUuid = requesterUuid;
            this.requesterName = requesterName;
            this.husbandName = husbandName;
            this.husbandUuid = husbandUuid;
            this.wifeName = wifeName;
            this.wifeUuid = wifeUuid;
            this.marriageDate = marriageDate;
            this.notes = notes;
            this.createdAtMs = createdAtMs;
            this.husbandAccepted = husbandAccepted;
            this.wifeAccepted = wifeAccepted;
        }

        private boolean isHusband(class_3222 player) {
            if (player == null) {
                return false;
            }
            // The UUID is tried first. If it is missing or does not match, the name comparison
            // (case-insensitive) still decides, so a name match alone is enough.
            if (husbandUuid != null && husbandUuid.equals(player.method_5667())) {
                return true;
            }
            return husbandName.equalsIgnoreCase(player.method_5477().getString());
        }

        private boolean isWife(class_3222 player) {
            if (player == null) {
                return false;
            }
            if (wifeUuid != null && wifeUuid.equals(player.method_5667())) {
                return true;
            }
            return wifeName.equalsIgnoreCase(player.method_5477().getString());
        }
    }

    private record HrTargetRef(UUID uuid, String name) {}

    private record HrListResult(boolean ok, String summary, List<String> lines, String status) {}

    private record CheckResult(boolean ok, String message) {}

    private record SevenESignConfig(String shopId, String itemId) {}

    private record SummonsPaymentResult(String updatedDetails, int paidCount, int unpaidAfter, int totalAmount, int discountedCount) {}

    private record SummonsActionResult(String updatedDetails, int affectedCount, int unpaidAfter) {}

    private static final class SummonsRankingAccumulator {
        private String name = "";
        private int total = 0;
        private int unpaid = 0;
    }

    private record SummonsRankingRow(String name, int total, int unpaid) {}

    private record WantedRankingRow(String name, int wantedLevel, String criminalRecord) {}
    private record WantedPushState(long sentAtMs, String signature) {}

    private record TeleportDestination(
        String label,
        String dimensionId,
        class_2338 destination,
        TeleportTerminalStore.AccessMode accessMode,
        boolean isSpawn,
        List<String> allowedPlayers
    ) {
        private TeleportDestination(
            String label,
            String dimensionId,
            class_2338 destination,
            TeleportTerminalStore.AccessMode accessMode,
            boolean isSpawn
        ) {
            // The short form has an empty allow list, so isAllowed is false for every player.
            this(label, dimensionId, destination, accessMode, isSpawn, List.of());
        }

        private boolean requiresPremiumTicket() {
            // Every mode other than PUBLIC needs a premium ticket, including modes added later.
            return accessMode != TeleportTerminalStore.AccessMode.PUBLIC;
        }

        private boolean isAllowed(String playerName) {
            // A null or blank name is never allowed; other names are trimmed and compared
            // case-insensitively against the allow list.
            if (playerName != null && !playerName.isBlank()) {
                for (String allowed : allowedPlayers) {
                    if (allowed != null && allowed.equalsIgnoreCase(playerName.trim())) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
    }

    private record LhdnTaxDefaulter(
        String playerId,
        String playerName,
        String agency,
        int workedMinutes,
        long outstandingCopper,
        String dueDate,
        boolean overdue,
        int overdueDays
    ) {}
    private record BreakWindow(long startTick, int count) {}
    private record CobblemonBountyState(UUID hunterId, String hunterName, String species, long expireTick) {}
    private record PlayerBountyState(
        UUID hunterId,
        String hunterName,
        UUID targetId,
        String targetName,
        boolean goldReward,
        int hunterRewardCount,
        int targetFailRewardCount,
        long expireTick,
        UUID restrainerId,
        String restrainerName,
        long captureStartTick,
        int struggleCount,
        long lastStruggleTick,
        double anchorX,
        double anchorY,
        double anchorZ,
        boolean followRestrainer,
        String qteKey,
        long qteExpireTick,
        UUID lastAttemptHunterId,
        String lastAttemptHunterName
    ) {
        private PlayerBountyState withCapture(
            UUID newRestrainerId,
            String newRestrainerName,
            long newCaptureStartTick,
            int newStruggleCount,
            long newLastStruggleTick,
            double newAnchorX,
            double newAnchorY,
            double newAnchorZ,
            boolean newFollowRestrainer,
            String newQteKey,
            long newQteExpireTick,
            UUID newLastAttemptHunterId,
            String newLastAttemptHunterName
        ) {
            // Null restrainer, QTE and last-hunter names are stored as "", so readers can compare
            // strings without null checks.
            return new PlayerBountyState(
                hunterId,
                hunterName,
                targetId,
                targetName,
                goldReward,
                hunterRewardCount,
                targetFailRewardCount,
                expireTick,
                newRestrainerId,
                newRestrainerName == null ? "" : newRestrainerName,
                newCaptureStartTick,
                newStruggleCount,
                newLastStruggleTick,
                newAnchorX,
                newAnchorY,
                newAnchorZ,
                newFollowRestrainer,
                newQteKey == null ? "" : newQteKey,
                newQteExpireTick,
                newLastAttemptHunterId,
                newLastAttemptHunterName == null ? "" : newLastAttemptHunterName
            );
        }

        private PlayerBountyState clearCapture(class_3222 target) {
            // The anchor moves to the target's current position, or keeps the old anchor when no
            // target is given.
            double x = target == null ? anchorX : target.method_23317();
            double y = target == null ? anchorY : target.method_23318();
            double z = target == null ? anchorZ : target.method_23321();
            // A capture start tick of -1 and a null restrainer mark "not captured"; struggle, QTE
            // and follow state are reset. The last attempting hunter is carried over so it
            // survives the release.
            return withCapture(null, "", -1L, 0, 0L, x, y, z, false, "", 0L, lastAttemptHunterId, lastAttemptHunterName);
        }
    }

    private void handleRadioUrlSet(RadioUrlSetC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 player = context.player();
        class_1799 radio = findRadioStackBySlot(player, payload.slot());
        if (radio.method_7960()) {
            player.method_43496(class_2561.method_43470("[RADIO] Radio pada slot asal tidak dijumpai."));
            return;
        }

        // The other radio settings are only written after the URL is accepted, so a rejected URL
        // leaves them as they were.
        boolean ok = RadioItem.setPlaylistUrl(radio, payload.url());
        if (!ok) {
            player.method_43496(class_2561.method_43470("[RADIO] URL tidak sah. Guna http:// atau https:// (playlist pisah dengan | , ;)"));
            return;
        }
        RadioItem.setPersonalMode(radio, payload.personalMode());
        RadioItem.setVolumePercent(radio, payload.volumePercent());
        RadioItem.setPublicRadiusMeters(radio, payload.publicRadiusMeters());
        RadioItem.setMusicEnabled(radio, payload.musicEnabled());
        RadioItem.setPlayAll(radio, payload.playAll());
        RadioItem.setSelectedIndex(radio, payload.selectedIndex());
        RadioItem.setLoopEnabled(radio, payload.loopEnabled());
        // Slot 40 is the offhand
        String portableStreamKey = "portable:" + player.method_5667() + ":" + (payload.slot() == 40 ? "off" : "main");

        String url = payload.url() == null ? "" : payload.url().trim();
        String playbackSpec = RadioItem.resolvePlaybackSpec(radio);
        // Music off and a blank URL both stop this hand's stream. With music on, a URL and the
        // radio powered off, no control message is sent at all.
        if (!payload.musicEnabled()) {
            player.field_13987.method_14364(new net.minecraft.class_2770(null, net.minecraft.class_3419.field_15247));
            sendRadioStreamControl(player, portableStreamKey, "stop", "", 0, false);
        } else if (url.isBlank()) {
            sendRadioStreamControl(player, portableStreamKey, "stop", "", 0, false);
        } else if (RadioItem.isPoweredOn(radio)) {
            sendRadioStreamControl(
                player,
                portableStreamKey,
                "play",
                playbackSpec,
                RadioItem.getVolumePercent(radio),
                payload.loopEnabled()
            );
        }
        // A negative queue index means nothing is queued. The queued spec is resolved from the raw
        // URL, not from the stored playback spec.
        if (payload.queueNextIndex() >= 0 && RadioItem.isPoweredOn(radio)) {
            String queued = resolvePlayableSpec(url, false, payload.queueNextIndex());
            if (!queued.isBlank()) {
                sendRadioStreamControl(
                    player,
                    portableStreamKey,
                    "queue_next",
                    queued,
                    RadioItem.getVolumePercent(radio),
                    payload.loopEnabled()
                );
            }
        }

        // The volume is read back from the item, so the message shows what was stored, which may
        // not be the requested value.
        int appliedVolume = RadioItem.getVolumePercent(radio);
        if (url.isBlank()) {
            player.method_43496(class_2561.method_43470(
                "[RADIO] Playlist URL dibuang. Mode: " + (payload.personalMode() ? "SOLO" : "PUBLIC") + " | Vol: " + appliedVolume + "% | Music: " + (payload.musicEnabled() ? "ON" : "OFF")
            ));
        } else {
            player.method_43496(class_2561.method_43470("[RADIO] Playlist URL disimpan. Mode: " + (payload.personalMode() ? "SOLO" : "PUBLIC") + " | Vol: " + appliedVolume + "% | Music: " + (payload.musicEnabled() ? "ON" : "OFF")));
        }
    }

    private void handleAdminRuntimeConfigAction(AdminRuntimeConfigActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 source = context.player();
        // The level-2 check comes before any action is parsed, and a failed attempt is also
        // reported as suspicious activity.
        if (!source.method_5687(2)) {
            sendRuntimeConfigTo(source, false, "Access denied: admin only.");
            notifySuspiciousActivity(source, "Unauthorized admin runtime config access");
            return;
        }

        // A null action becomes "" and ends at "Unknown config action."
        String action = payload.action() == null ? "" : payload.action().trim().toLowerCase(Locale.ROOT);
        if (action.equals("request")) {
            sendRuntimeConfigTo(source, true, "Runtime config loaded.");
            return;
        }
        if (!action.equals("set")) {
            if (action.equals("event_control")) {
                String result = handleAdminEventControl(source, payload.key());
                sendRuntimeConfigTo(source, result != null, result == null ? "Unknown event control action." : result);
                return;
            }
            if (action.equals("set_7e_catalog")) {
                List<String> items = RuntimeConfigStore.parseCatalogCsv(payload.extra());
                RuntimeConfigStore.setSeveneCatalog(items);
                sendRuntimeConfigTo(source, true, "7E catalog updated (" + items.size() + " item).");
                return;
            }
            if (action.equals("set_tax")) {
                // At least six comma-separated fields are needed, in the order low, mid, rLow,
                // rMid, rHigh, dueDays; anything past the sixth is ignored.
                String[] raw = payload.extra() == null ? new String[0] : payload.extra().split(",");
                if (raw.length < 6) {
                    sendRuntimeConfigTo(source, false, "Tax config format invalid.");
                    return;
                }
                int low = parseIntSafe(raw[0]);
                int mid = parseIntSafe(raw[1]);
                int rLow = parseIntSafe(raw[2]);
                int rMid = parseIntSafe(raw[3]);
                int rHigh = parseIntSafe(raw[4]);
                int dueDays = parseIntSafe(raw[5]);
                // The season-enabled flag is taken from the current snapshot, so this action
                // changes only the numbers, never the on/off state.
                RuntimeConfigStore.setWeeklyTaxConfig(RuntimeConfigStore.snapshot().enableWeeklyTaxSeason(), low, mid, rLow, rMid, rHigh, dueDays);
                sendRuntimeConfigTo(source, true, "Tax 3-hari config updated.");
                return;
            }
            sendRuntimeConfigTo(source, false, "Unknown config action.");
            return;
        }

        // Side effects run only after the key is accepted. An invalid key changes nothing and
        // pushes nothing to players.
        boolean ok = RuntimeConfigStore.setToggle(payload.key(), payload.value());
        if (!ok) {
            sendRuntimeConfigTo(source, false, "Invalid config key.");
            return;
        }
        if ("allow_fly".equalsIgnoreCase(payload.key())) {
            applyConfiguredFlightToAll(source.method_51469().method_8503());
        }
        if ("idle_afk_timeout".equalsIgnoreCase(payload.key())) {
            applyConfiguredIdleAfkTimeout(source.method_51469().method_8503());
        }
        if ("disable_healing_from_food".equalsIgnoreCase(payload.key())) {
            applyConfiguredNaturalRegeneration(source.method_51469().method_8503());
        }
        // Name tags are reapplied after every successful set, whatever the key.
        applyNameTagsToOnlinePlayers(source.method_51469().method_8503());
        sendRuntimeConfigTo(source, true, "Runtime config updated.");
    }

}
