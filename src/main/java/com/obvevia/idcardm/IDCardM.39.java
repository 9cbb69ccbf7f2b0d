package com.obvevia.idcardm;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.block.FacingCounterBlock;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.config.RuntimeConfigStore;
import com.obvevia.idcardm.net.AgencyServiceQueryC2SPayload;
import com.obvevia.idcardm.net.AgencyServiceSubmitC2SPayload;
import com.obvevia.idcardm.net.BankVaultActionC2SPayload;
import com.obvevia.idcardm.net.DatabaseQueryC2SPayload;
import com.obvevia.idcardm.net.DatabaseRecordPageC2SPayload;
import com.obvevia.idcardm.net.PlayerProfileS2CPayload;
import com.obvevia.idcardm.net.RadioBlockConfigC2SPayload;
import com.obvevia.idcardm.net.RadioMonitorRequestC2SPayload;
import com.obvevia.idcardm.net.RequestPlayerProfileC2SPayload;
import com.obvevia.idcardm.net.SubmitOnboardingC2SPayload;
import com.obvevia.idcardm.net.WelcomePopupS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.profile.PlayerProfileStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

public class IDCardM implements ModInitializer {
    private static final Map<UUID, Long> LAST_DB_QUERY_AT = new HashMap<>();
    private final Map<String, Integer> radioBlockVolumes = new HashMap<>();
    private final Map<String, String> radioBlockUrls = new HashMap<>();
    private final Map<String, Boolean> radioBlockMusicEnabled = new HashMap<>();
    private final Map<String, Boolean> radioBlockPlayAll = new HashMap<>();
    private final Map<String, Integer> radioBlockSelectedIndex = new HashMap<>();
    private final Map<String, Boolean> radioBlockLoopEnabled = new HashMap<>();
    private final Map<String, Integer> radioBlockRadiusMeters = new HashMap<>();
    private final Map<String, ActiveRadioBlockStream> activeRadioBlockStreams = new HashMap<>();
    private final Map<String, Map<UUID, RadioListenerState>> activeRadioBlockListeners = new HashMap<>();
    public static final class_2248 RADIO_BLOCK = (class_2248) class_2378.method_10230(class_7923.field_41175, class_2960.method_60655("idcardm", "radio_block"), new FacingCounterBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_15977).method_9632(1.8F).method_22488().method_9626(class_2498.field_11547)));

    private record ActiveRadioBlockStream(class_5321<class_1937> dimensionKey, class_2338 pos, String url, int volumePercent, boolean loopEnabled, int radiusMeters) {}

    private void _lambda$onInitialize$28(BankVaultActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        handleBankVaultAction(requester, payload.action(), payload.targetPlayerName(), payload.page(), payload.itemId(), payload.amount());
    }

    private void _lambda$onInitialize$27(AgencyServiceQueryC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        handleAgencyServiceQuery(requester, payload.agency(), payload.targetPlayerName(), payload.page(), payload.filter());
    }

    private void _lambda$onInitialize$26(AgencyServiceSubmitC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        handleAgencyServiceSubmit(requester, payload.agency(), payload.targetPlayerName(), payload.title(), payload.status(), payload.notes());
    }

    private void _lambda$onInitialize$25(DatabaseRecordPageC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        handleDatabaseRecordPage(requester, payload.mode(), payload.targetPlayerName(), payload.page(), payload.filter());
    }

    private void _lambda$onInitialize$24(DatabaseQueryC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        String mode = payload.mode().trim().toLowerCase();
        String targetName = payload.targetPlayerName().trim();
        long now = System.currentTimeMillis();
        long lastAt = LAST_DB_QUERY_AT.getOrDefault(requester.method_5667(), 0L);
        if (now - lastAt < 2500L) {
            requester.method_43496(class_2561.method_43470("Database query cooldown. Please wait a moment."));
            AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=cooldown");
            return;
        }
        LAST_DB_QUERY_AT.put(requester.method_5667(), now);
        class_3222 target;
        String cardType;
        if (mode.equals("inventory")) {
            if (!AgencyPermissionStore.canUsePolis(requester)) {
                requester.method_43496(class_2561.method_43470("Access denied: POLIS role required."));
                AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=need_polis_inventory");
                return;
            } else {
                class_3222 frontTarget = findPolisInventoryTargetInFront(requester);
                if (frontTarget == null) {
                    requester.method_43496(class_2561.method_43470("[POLIS] Semak inventori hanya untuk player yang berada di depan mata."));
                    AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=target_not_in_front");
                    return;
                } else {
                    if (!targetName.isBlank() && !frontTarget.method_5477().getString().equalsIgnoreCase(targetName)) {
                        requester.method_43496(class_2561.method_43470("[POLIS] Nama sasaran tidak sama dengan player di depan mata: " + frontTarget.method_5477().getString()));
                        AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=front_target_mismatch;front=" + frontTarget.method_5477().getString());
                        return;
                    } else {
                        openPolisInventoryPreview(requester, frontTarget);
                        recordDailyDutyAction(requester, "polis", "profile_check");
                        trackClientVisitTarget(requester, "polis", frontTarget);
                        AuditLogger.log("db_query", requester.method_5477().getString(), frontTarget.method_5477().getString(), "type=inventory_preview");
                        return;
                    }
                }
            }
        } else if (targetName.isEmpty()) {
            requester.method_43496(class_2561.method_43470("Target player name is required."));
            AuditLogger.log("db_query_denied", requester.method_5477().getString(), "", "reason=missing_target");
            return;
        } else {
            target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
            if (target == null) {
                requester.method_43496(class_2561.method_43470("Player not found: " + targetName));
                AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=target_not_found");
                return;
            } else if (mode.equals("license")) {
                if (!AgencyPermissionStore.canUseJpj(requester)) {
                    requester.method_43496(class_2561.method_43470("Access denied: JPJ role required."));
                    AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=need_jpj");
                    return;
                } else {
                    cardType = "license";
                }
            } else if (mode.equals("license_public")) {
                if (!isNearCounter(requester, JPJ_COUNTER_BLOCK, 4)) {
                    requester.method_43496(class_2561.method_43470("Sila guna kaunter JPJ untuk semak saman."));
                    AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=need_jpj_counter");
                    return;
                } else if (!requester.method_5477().getString().equalsIgnoreCase(targetName)) {
                    requester.method_43496(class_2561.method_43470("Kaunter JPJ awam hanya benarkan semakan saman sendiri."));
                    AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=public_own_only");
                    return;
                } else {
                    cardType = "license";
                }
            } else if (mode.equals("id")) {
                if (!AgencyPermissionStore.canUsePolis(requester)) {
                    requester.method_43496(class_2561.method_43470("Access denied: POLIS role required."));
                    AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=need_polis");
                    return;
                } else {
                    cardType = "id";
                }
            } else if (mode.equals("gym")) {
                if (!AgencyPermissionStore.canUsePokemonLeague(requester)) {
                    requester.method_43496(class_2561.method_43470("Access denied: Pokemon League role required."));
                    AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=need_pokemon_league");
                    return;
                } else {
                    cardType = "gym_leader";
                }
            } else {
                requester.method_43496(class_2561.method_43470("Invalid mode. Use id, license, license_public, inventory, or gym."));
                AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=invalid_mode:" + mode);
                return;
            }
        }
        IdCardData card = CardStore.getForPlayer(target, cardType);
        if (card == null) {
            requester.method_43496(class_2561.method_43470("No " + cardType + " card found for " + targetName + "."));
            AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=no_card;type=" + cardType);
            return;
        }
        ServerPlayNetworking.send(requester, CardStore.toPayload(card));
        if (cardType.equals("id")) {
            recordDailyDutyAction(requester, "polis", "profile_check");
            trackClientVisitTarget(requester, "polis", target);
            String criminal = card.fields.getOrDefault("criminal_record", "unknown");
            String policeFlag = card.fields.getOrDefault("police_flag", "cleared");
            requester.method_43496(class_2561.method_43470("POLIS Check: criminal record = " + criminal + ", flag = " + policeFlag));
            AuditLogger.log("db_query", requester.method_5477().getString(), targetName, "type=id;criminal_record=" + criminal + ";police_flag=" + policeFlag);
        } else if (cardType.equals("gym_leader")) {
            String gymType = card.fields.getOrDefault("gym_type", "unknown");
            String badge = card.fields.getOrDefault("badge_name", "unknown");
            String city = card.fields.getOrDefault("city", "unknown");
            requester.method_43496(class_2561.method_43470("League Check: type=" + gymType + ", badge=" + badge + ", city=" + city));
            AuditLogger.log("db_query", requester.method_5477().getString(), targetName, "type=gym_leader;gym_type=" + gymType + ";badge=" + badge);
        } else {
            String summons = card.fields.getOrDefault("unpaid_summons", "0");
            requester.method_43496(class_2561.method_43470("JPJ Check: unpaid summons = " + summons));
            String details = card.fields.getOrDefault("summons_details", "");
            if (!details.isBlank()) {
                // Only the two most recent summons lines are shown
                String[] lines = details.split("\n");
                int from = Math.max(0, lines.length - 2);
                for (int i = from; i < lines.length; i++) {
                    requester.method_43496(class_2561.method_43470("Summons: " + lines[i]));
                }
            }
            String expiry = card.fields.getOrDefault("expiry", "");
            if (isValidExpiry(expiry)) {
                long days = daysUntilExpiry(expiry);
                if (days < 0L) {
                    requester.method_43496(class_2561.method_43470("ALERT: License expired " + (-days) + " day(s) ago."));
                } else if (days <= 7L) {
                    requester.method_43496(class_2561.method_43470("ALERT: License expires in " + days + " day(s)."));
                }
            }
            AuditLogger.log("db_query", requester.method_5477().getString(), targetName, "type=license;unpaid_summons=" + summons);
        }
    }

    private static void _lambda$onInitialize$23(RequestPlayerProfileC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        if (!AgencyPermissionStore.canUseJpn(requester)) {
            return;
        }
        String targetName = payload.targetPlayerName().trim();
        if (targetName.isEmpty()) {
            return;
        }
        PlayerProfileStore.ProfileSnapshot snapshot = PlayerProfileStore.findByPlayerName(requester.method_51469().method_8503(), targetName);
        if (snapshot == null) {
            ServerPlayNetworking.send(requester, new PlayerProfileS2CPayload(targetName, false, "", "", "", ""));
            return;
        }
        ServerPlayNetworking.send(requester, new PlayerProfileS2CPayload(targetName, true, snapshot.rpName(), snapshot.birthday(), snapshot.nationality(), snapshot.heightCm()));
    }

    private void _lambda$onInitialize$22(SubmitOnboardingC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 player = context.player();
        String rpName = payload.rpName().trim();
        String birthday = payload.birthday().trim();
        String nationality = payload.nationality().trim();
        String heightCm = payload.heightCm().trim();
        if (rpName.isEmpty()) {
            player.method_43496(class_2561.method_43470("RP Name is required."));
            return;
        } else if (!PlayerProfileStore.isValidBirthday(birthday)) {
            player.method_43496(class_2561.method_43470("Invalid birthday. Use dd/MM/yyyy and ensure date is valid."));
            return;
        } else if (nationality.isEmpty()) {
            player.method_43496(class_2561.method_43470("Nationality is required."));
            return;
        } else if (!PlayerProfileStore.isValidHeight(heightCm)) {
            player.method_43496(class_2561.method_43470("Invalid height. Use number in cm (example: 175)."));
            return;
        } else {
            PlayerProfileStore.ProfileSnapshot saved = PlayerProfileStore.saveProfile(player, rpName, birthday, nationality, heightCm);
            applyNameTag(player, saved.rpName());
            IdCardData idCard = CardStore.getForPlayer(player, "id");
            if (idCard != null) {
                Map<String, String> profileUpdates = new LinkedHashMap<>();
                profileUpdates.put("name", saved.rpName());
                profileUpdates.put("birthday", saved.birthday());
                profileUpdates.put("nationality", saved.nationality());
                profileUpdates.put("height_cm", saved.heightCm());
                CardStore.setFieldsForPlayer(player, "id", profileUpdates);
            }
            tryAutoIssueIdCard(player, saved, true);
            if (RuntimeConfigStore.snapshot().enableWelcomePopup()) {
                ServerPlayNetworking.send(player, new WelcomePopupS2CPayload(saved.username().isBlank() ? player.method_5477().getString() : saved.username(), saved.rpName()));
            }
            player.method_43496(class_2561.method_43470("Profile saved: RP name, birthday, nationality, and height."));
            unlockPersonalAchievement(player, "profile_ready", "Profil Lengkap");
            AuditLogger.log("onboarding_profile_submit", player.method_5477().getString(), player.method_5477().getString(), "ok=true");
        }
    }

    private void _lambda$onInitialize$21(RadioMonitorRequestC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 player = context.player();
        if (!player.method_5687(2)) {
            player.method_43496(class_2561.method_43470("[RADIO MONITOR] Access denied."));
            return;
        }
        String action = payload == null || payload.action() == null ? "query" : payload.action().trim().toLowerCase(Locale.ROOT);
        if ("stop_all".equals(action)) {
            forceStopAllRadio(player);
        }
        sendRadioMonitorSnapshot(player);
    }

    private void _lambda$onInitialize$20(RadioBlockConfigC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 player = context.player();
        class_2338 pos = class_2338.method_10092(payload.blockPos());
        if (player.method_37908().method_27983() != player.method_51469().method_27983()) { return; }
        if (player.method_5649((double) pos.method_10263() + 0.5, (double) pos.method_10264() + 0.5, (double) pos.method_10260() + 0.5) > 64.0) {
            player.method_43496(class_2561.method_43470("[RADIO BLOCK] Terlalu jauh untuk update config."));
            return;
        }
        class_2680 state = player.method_51469().method_8320(pos);
        if (!state.method_27852(RADIO_BLOCK)) {
            player.method_43496(class_2561.method_43470("[RADIO BLOCK] Block tidak dijumpai."));
            return;
        }
        String key = radioBlockKey(player.method_51469(), pos);
        String url = payload.url() == null ? "" : payload.url().trim();
        if (!url.isBlank() && !isValidRadioUrlSpec(url)) {
            player.method_43496(class_2561.method_43470("[RADIO BLOCK] URL tidak sah. Guna http:// atau https:// (playlist pisah dengan | , ;)"));
            return;
        }
        if (url.isBlank()) {
            radioBlockUrls.remove(key);
        } else {
            radioBlockUrls.put(key, url);
        }
        int volume = Math.max(0, Math.min(100, payload.volumePercent()));
        int radiusMeters = Math.max(8, Math.min(64, payload.radiusMeters()));
        radioBlockVolumes.put(key, volume);
        radioBlockRadiusMeters.put(key, radiusMeters);
        radioBlockMusicEnabled.put(key, payload.musicEnabled());
        radioBlockPlayAll.put(key, payload.playAll());
        radioBlockSelectedIndex.put(key, Math.max(0, payload.selectedIndex()));
        radioBlockLoopEnabled.put(key, payload.loopEnabled());
        persistRadioBlockConfig(key);
        player.method_43496(class_2561.method_43470("[RADIO BLOCK] Config disimpan. Music: " + (payload.musicEnabled() ? "ON" : "OFF") + " | Vol: " + volume + "%"));
        String streamKey = "block:" + key;
        if (payload.musicEnabled() && !url.isBlank()) {
            // Only a stream that is already playing gets its settings refreshed
            if (activeRadioBlockStreams.containsKey(streamKey)) {
                String playbackSpec = resolvePlayableSpec(url, payload.playAll(), payload.selectedIndex());
                activeRadioBlockStreams.put(streamKey, new ActiveRadioBlockStream(player.method_51469().method_27983(), pos.method_10062(), playbackSpec, volume, payload.loopEnabled(), radiusMeters));
            }
        } else {
            stopRadioStreamForAll(player.method_51469(), streamKey);
            stopRecordSoundsAround(player.method_51469(), pos, 48.0);
            activeRadioBlockStreams.remove(streamKey);
            activeRadioBlockListeners.remove(streamKey);
        }
        if (payload.queueNextIndex() >= 0 && activeRadioBlockStreams.containsKey(streamKey)) {
            String queued = resolvePlayableSpec(url, false, payload.queueNextIndex());
            if (!queued.isBlank()) {
                pushQueueNextToBlockListeners(player.method_51469().method_8503(), streamKey, queued, volume, payload.loopEnabled());
            }
        }
    }

}
