package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.AgencyServiceStore;
import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.item.GovernmentTabletItem;
import com.obvevia.idcardm.net.JpnRegisterMarriageC2SPayload;
import com.obvevia.idcardm.net.MarriageStatsS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.DiscordWebhookStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Both tablets are registered when this class is first initialized. hasItemInInventory compares
 * item identity, so these exact instances are what the access checks look for.
 */
public class IDCardM implements ModInitializer {
    public static final class_1792 MARRIAGE_TABLET = (class_1792) class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "marriage_tablet"),
            new GovernmentTabletItem("marriage", new class_1792.class_1793().method_7889(1)));
    public static final class_1792 MAHKAMAH_TABLET = (class_1792) class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "mahkamah_tablet"),
            new GovernmentTabletItem("mahkamah", new class_1792.class_1793().method_7889(1)));

    /**
     * Either use or manage permission on "mahkamah" is enough.
     */
    private boolean canUseMahkamahAgency(class_3222 player) {
        return AgencyPermissionStore.canUseServiceAgency(player, "mahkamah")
                || AgencyPermissionStore.canManageServiceAgency(player, "mahkamah");
    }

    /**
     * Only the first two inventory lists are searched. A match requires the exact item instance,
     * and empty stacks are ignored.
     */
    private boolean hasItemInInventory(class_3222 player, class_1792 targetItem) {
        if (player == null || targetItem == null) {
            return false;
        }
        for (class_1799 stack : player.method_31548().field_7547) {
            if (stack != null && !stack.method_7960() && stack.method_7909() == targetItem) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7544) {
            if (stack != null && !stack.method_7960() && stack.method_7909() == targetItem) {
                return true;
            }
        }
        return false;
    }

    private void handleJpnRegisterMarriage(class_3222 requester, JpnRegisterMarriageC2SPayload payload, boolean requireConsent) {
        // A null action means "register". Any action other than "stats" or "divorce" also goes
        // down the registration path.
        String action = payload.action() == null ? "register" : payload.action().trim().toLowerCase(Locale.ROOT);
        if (action.equals("stats")) {
            sendMarriageStats(requester);
            return;
        }
        boolean isDivorce = action.equals("divorce");
        // Computed for every action but only consulted for divorce. Divorce skips the JPN/Masjid
        // check and instead needs Mahkamah access plus the Mahkamah Tablet.
        boolean mahkamahAccess = canUseMahkamahAgency(requester);
        if (!isDivorce && !canUseMarriageAgency(requester)) {
            requester.method_43496(class_2561.method_43470("Access denied: JPN atau Masjid role required."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), "", "reason=need_jpn_or_masjid");
            return;
        }
        if (!isDivorce && !hasItemInInventory(requester, MARRIAGE_TABLET)) {
            requester.method_43496(class_2561.method_43470("Access denied: daftar kahwin mesti guna Marriage Tablet."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), "", "reason=need_marriage_tablet");
            return;
        }
        if (isDivorce && !mahkamahAccess) {
            requester.method_43496(class_2561.method_43470("Access denied: cerai perlukan role Mahkamah."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), "", "reason=need_divorce_agency");
            return;
        }
        if (isDivorce && !hasItemInInventory(requester, MAHKAMAH_TABLET)) {
            requester.method_43496(class_2561.method_43470("Access denied: urusan cerai mesti guna Mahkamah Tablet."));
            AuditLogger.log("register_divorce_denied", requester.method_5477().getString(), "", "reason=need_mahkamah_tablet");
            return;
        }

        String husbandName = payload.husbandPlayerName() == null ? "" : payload.husbandPlayerName().trim();
        String wifeName = payload.wifePlayerName() == null ? "" : payload.wifePlayerName().trim();
        String marriageDate = payload.marriageDate() == null ? "" : payload.marriageDate().trim();
        String notes = payload.notes() == null ? "" : payload.notes().trim();
        if (husbandName.isEmpty() || wifeName.isEmpty()) {
            requester.method_43496(class_2561.method_43470("Nama suami dan isteri wajib diisi."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), "", "reason=missing_names");
            return;
        }
        if (husbandName.equalsIgnoreCase(wifeName)) {
            requester.method_43496(class_2561.method_43470("Suami dan isteri mesti pemain berbeza."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), husbandName, "reason=same_player");
            return;
        }
        if (marriageDate.isEmpty()) {
            marriageDate = LocalDate.now().toString();
        }

        MinecraftServer server = requester.method_51469().method_8503();
        class_3222 husband = server.method_3760().method_14566(husbandName);
        class_3222 wife = server.method_3760().method_14566(wifeName);
        boolean husbandDummy = isDummyMarriageName(husbandName);
        boolean wifeDummy = isDummyMarriageName(wifeName);
        // A name counts as resolved if that player is online or isDummyMarriageName accepts it. An
        // offline real player is therefore rejected here.
        boolean husbandResolved = husband != null || husbandDummy;
        boolean wifeResolved = wife != null || wifeDummy;
        if (!husbandResolved || !wifeResolved) {
            requester.method_43496(class_2561.method_43470("Suami/isteri mesti online semasa pendaftaran kad kahwin."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), husbandName + "|" + wifeName, "reason=target_not_found");
            return;
        }
        // Dummy names never receive cards, so at least one real online player is needed for any
        // card to be issued.
        if (husband == null && wife == null) {
            requester.method_43496(class_2561.method_43470("Sekurang-kurangnya seorang pemain sebenar mesti online."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), husbandName + "|" + wifeName, "reason=both_dummy");
            return;
        }
        // Divorce is stricter than registration: both names must be real players who are online,
        // and neither may be a dummy name. This check runs after both_dummy, so it only has to
        // reject mixed real/dummy pairs.
        if (isDivorce && (husbandDummy || wifeDummy || husband == null || wife == null)) {
            requester.method_43496(class_2561.method_43470("[JPN] Cerai perlukan dua pemain sebenar dan online."));
            AuditLogger.log("register_divorce_denied", requester.method_5477().getString(), husbandName + "|" + wifeName, "reason=need_two_real_players");
            return;
        }
        // Both directions are checked because a dummy side has no card. If only the husband is
        // real, only his cards can show an existing pair with wifeName.
        if (!isDivorce && ((husband != null && findActiveMarriageCardForPair(husband, wifeName) != null)
                || (wife != null && findActiveMarriageCardForPair(wife, husbandName) != null))) {
            requester.method_43496(class_2561.method_43470("[JPN] Rekod kahwin aktif untuk pasangan ini sudah wujud."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), husbandName + "|" + wifeName, "reason=duplicate_pair");
            return;
        }
        if (isDivorce) {
            boolean hasExistingActive = (husband != null && findActiveMarriageCardForPair(husband, wifeName) != null)
                    || (wife != null && findActiveMarriageCardForPair(wife, husbandName) != null);
            if (!hasExistingActive) {
                requester.method_43496(class_2561.method_43470("[JPN] Cerai dibatalkan: pasangan ini tiada rekod kahwin aktif."));
                AuditLogger.log("register_divorce_denied", requester.method_5477().getString(), husbandName + "|" + wifeName, "reason=pair_not_active");
                return;
            }
        }

        // When consent is required, registration becomes a pending request instead of issuing cards now.
        if (!isDivorce && requireConsent) {
            // Returning here means no card, announcement, audit entry or webhook happens at this
            // point for consent-based registration.
            createPendingMarriageRequest(requester, husbandName, wifeName, marriageDate, notes);
            return;
        }

        String husbandCardId = "";
        String wifeCardId = "";
        int husbandCardsRevoked = 0;
        int wifeCardsRevoked = 0;

        boolean husbandStatusUpdated = false;
        boolean wifeStatusUpdated = false;
        if (!isDivorce) {
            // One pairId is shared by both cards so the two halves of the same marriage can be
            // linked.
            String pairId = UUID.randomUUID().toString();
            if (husband != null) {
                // The card is created and placed in the inventory first. Its fields are then
                // written by card id, and the result is kept for the divorce-only check below.
                husbandCardId = CardStore.createAdditionalCardFor(husband, "marriage");
                husband.method_31548().method_7394(CardStore.createCardItem(husbandCardId));
                Map<String, String> husbandUpdates = new LinkedHashMap<>();
                husbandUpdates.put("template_style", "marriage");
                husbandUpdates.put("name", husband.method_5477().getString());
                husbandUpdates.put("marriage_role", "husband");
                husbandUpdates.put("husband_name", husbandName);
                husbandUpdates.put("wife_name", wifeName);
                husbandUpdates.put("spouse_name", wifeName);
                // A dummy spouse gets a synthetic id built from the lowercased name, e.g. "Ali"
                // becomes "dummy:ali".
                husbandUpdates.put("spouse_uuid", wife != null ? wife.method_5667().toString() : ("dummy:" + wifeName.toLowerCase(Locale.ROOT)));
                husbandUpdates.put("marriage_pair_id", pairId);
                husbandUpdates.put("marriage_date", marriageDate);
                husbandUpdates.put("marriage_notes", notes);
                husbandUpdates.put("marriage_status", "married");
                husbandStatusUpdated = CardStore.setFieldsForCardId(husbandCardId, husbandUpdates);
            }
            if (wife != null) {
                wifeCardId = CardStore.createAdditionalCardFor(wife, "marriage");
                wife.method_31548().method_7394(CardStore.createCardItem(wifeCardId));
                Map<String, String> wifeUpdates = new LinkedHashMap<>();
                wifeUpdates.put("template_style", "marriage");
                wifeUpdates.put("name", wife.method_5477().getString());
                wifeUpdates.put("marriage_role", "wife");
                wifeUpdates.put("husband_name", husbandName);
                wifeUpdates.put("wife_name", wifeName);
                wifeUpdates.put("spouse_name", husbandName);
                wifeUpdates.put("spouse_uuid", husband != null ? husband.method_5667().toString() : ("dummy:" + husbandName.toLowerCase(Locale.ROOT)));
                wifeUpdates.put("marriage_pair_id", pairId);
                wifeUpdates.put("marriage_date", marriageDate);
                wifeUpdates.put("marriage_notes", notes);
                wifeUpdates.put("marriage_status", "married");
                wifeStatusUpdated = CardStore.setFieldsForCardId(wifeCardId, wifeUpdates);
            }
        } else {
            // These are the same active cards confirmed by the check above. Either may still be
            // null, which leaves its card id as "".
            IdCardData husbandCard = husband == null ? null : findActiveMarriageCardForPair(husband, wifeName);
            IdCardData wifeCard = wife == null ? null : findActiveMarriageCardForPair(wife, husbandName);

            if (husbandCard != null) {
                husbandCardId = husbandCard.cardId;
                Map<String, String> statusUpdate = new LinkedHashMap<>();
                statusUpdate.put("marriage_status", "divorced");
                // The divorce date reuses marriageDate, which defaults to today's ISO date
                // (yyyy-MM-dd) when the payload leaves it blank.
                statusUpdate.put("divorce_date", marriageDate);
                // Blank divorce notes keep the notes stored at registration rather than clearing
                // them.
                if (!notes.isBlank()) {
                    statusUpdate.put("marriage_notes", notes);
                }
                husbandStatusUpdated = CardStore.setFieldsForCardId(husbandCardId, statusUpdate);
            }

            if (wifeCard != null) {
                wifeCardId = wifeCard.cardId;
                Map<String, String> statusUpdate = new LinkedHashMap<>();
                statusUpdate.put("marriage_status", "divorced");
                statusUpdate.put("divorce_date", marriageDate);
                if (!notes.isBlank()) {
                    statusUpdate.put("marriage_notes", notes);
                }
                wifeStatusUpdated = CardStore.setFieldsForCardId(wifeCardId, statusUpdate);
            }
        }
        // Divorce fails only if neither card was updated. A one-sided update still goes on to
        // revoke items and announce.
        if (isDivorce && !husbandStatusUpdated && !wifeStatusUpdated) {
            requester.method_43496(class_2561.method_43470("[JPN] Gagal batal kahwin: rekod kad kahwin tidak ditemui."));
            AuditLogger.log("register_divorce_denied", requester.method_5477().getString(), husbandName + "|" + wifeName, "reason=no_existing_marriage_card");
            return;
        }

        if (isDivorce) {
            // A missing card leaves the id as "". revokeMarriageCardItems treats an all-blank set
            // as nothing to remove and returns 0.
            husbandCardsRevoked = revokeMarriageCardItems(husband, Set.of(husbandCardId));
            wifeCardsRevoked = revokeMarriageCardItems(wife, Set.of(wifeCardId));
            // Two service records are filed, one under each spouse's name, each naming the other
            // as partner.
            AgencyServiceStore.submit(
                    "mahkamah",
                    husbandName,
                    "[CERAI] Permohonan Cerai",
                    "DIVORCE_APPROVED",
                    "Pasangan: " + wifeName + (notes.isBlank() ? "" : " | " + notes),
                    requester.method_5477().getString()
            );
            AgencyServiceStore.submit(
                    "mahkamah",
                    wifeName,
                    "[CERAI] Permohonan Cerai",
                    "DIVORCE_APPROVED",
                    "Pasangan: " + husbandName + (notes.isBlank() ? "" : " | " + notes),
                    requester.method_5477().getString()
            );
        }

        if (isDivorce) {
            requester.method_43496(class_2561.method_43470("Status perkahwinan dibatalkan (bercerai) untuk " + husbandName + " & " + wifeName + ". Kad kahwin ditarik balik (" + (husbandCardsRevoked + wifeCardsRevoked) + ")."));
            recordDailyDutyAction(requester, "mahkamah", "legal_action");
            if (husband != null) {
                trackClientVisitTarget(requester, "mahkamah", husband);
            }
            if (wife != null) {
                trackClientVisitTarget(requester, "mahkamah", wife);
            }
        } else {
            requester.method_43496(class_2561.method_43470("Kad kahwin didaftarkan untuk " + husbandName + " & " + wifeName + "."));
            recordDailyDutyAction(requester, "jpn", "marriage_action");
            recordDailyDutyAction(requester, "masjid", "marriage_action");
            if (husband != null) {
                trackClientVisitTarget(requester, "jpn", husband);
            }
            if (wife != null) {
                trackClientVisitTarget(requester, "jpn", wife);
            }
        }

        // A requester on a Masjid shift always registers as Masjid. Otherwise Masjid applies only
        // if they are not on a JPN shift, lack JPN permission, and can use or manage the masjid
        // agency. Divorces always use the [JPN] prefix.
        boolean registrarMasjid = !isDivorce
                && (ShiftStore.isOnShift(requester.method_5667().toString(), "masjid")
                || (!ShiftStore.isOnShift(requester.method_5667().toString(), "jpn")
                && !AgencyPermissionStore.canUseJpn(requester)
                && (AgencyPermissionStore.canUseServiceAgency(requester, "masjid")
                || AgencyPermissionStore.canManageServiceAgency(requester, "masjid"))));
        String registrarPrefix = registrarMasjid ? "[JARK]" : "[JPN]";
        class_2561 announce = isDivorce
                ? class_2561.method_43470("[JPN] ").method_27695(class_124.field_1079, class_124.field_1067)
                .method_10852(class_2561.method_43470("Pengumuman Cerai: ").method_27695(class_124.field_1061, class_124.field_1067, class_124.field_1056))
                .method_10852(class_2561.method_43470(husbandName + " dan " + wifeName + " kini telah bercerai pada " + marriageDate + ".").method_27695(class_124.field_1080, class_124.field_1056))
                : class_2561.method_43470(registrarPrefix + " ").method_27695(class_124.field_1077, class_124.field_1067)
                .method_10852(class_2561.method_43470("Pengumuman Kahwin: ").method_27695(class_124.field_1065, class_124.field_1067, class_124.field_1056))
                .method_10852(class_2561.method_43470("Tahniah kepada " + husbandName + " dan " + wifeName + " atas pendaftaran perkahwinan pada " + marriageDate + ".").method_27692(class_124.field_1054));
        // The announcement goes to every online player, including the couple and the requester.
        for (class_3222 online : server.method_3760().method_14571()) {
            online.method_43496(announce);
        }
        if (husband != null) {
            husband.method_43496(class_2561.method_43470(isDivorce ? "[JPN] Status kad kahwin anda kini: bercerai." : registrarPrefix + " Kad kahwin anda telah didaftarkan."));
            if (!isDivorce) {
                unlockPersonalAchievement(husband, "tied_the_knot", "Ikatan Perkahwinan");
            }
        }
        if (wife != null) {
            wife.method_43496(class_2561.method_43470(isDivorce ? "[JPN] Status kad kahwin anda kini: bercerai." : registrarPrefix + " Kad kahwin anda telah didaftarkan."));
            if (!isDivorce) {
                unlockPersonalAchievement(wife, "tied_the_knot", "Ikatan Perkahwinan");
            }
        }
        // Audit details look like "date=<date>;notes=<notes>". Divorces append
        // ";cards_revoked=<total>".
        AuditLogger.log(
                isDivorce ? "register_divorce" : "register_marriage",
                requester.method_5477().getString(),
                husbandName + "|" + wifeName,
                "date=" + marriageDate + ";notes=" + notes + (isDivorce ? (";cards_revoked=" + (husbandCardsRevoked + wifeCardsRevoked)) : "")
        );
        if (DiscordWebhookStore.sendJpnEvents()) {
            String webhookMsg = (isDivorce ? "[MAHKAMAH/JPN] Cerai Didaftar" : "[JPN/JARK] Kahwin Didaftar")
                    + "\nPegawai: " + requester.method_5477().getString()
                    + "\nPasangan: " + husbandName + " + " + wifeName
                    + "\nTarikh: " + marriageDate
                    + (isDivorce ? ("\nKad ditarik: " + (husbandCardsRevoked + wifeCardsRevoked)) : "")
                    + (notes == null || notes.isBlank() ? "" : ("\nNota: " + trimWords(notes, 24)));
            sendDiscordWebhook(webhookMsg);
        }
    }

    /**
     * Stats are gated by the marriage-agency check, not the Mahkamah one. On denial the payload's
     * first field is false and both text fields are empty.
     */
    private void sendMarriageStats(class_3222 requester) {
        if (!canUseMarriageAgency(requester)) {
            ServerPlayNetworking.send(requester, new MarriageStatsS2CPayload(
                    false,
                    "",
                    "",
                    "Access denied: JPN atau Masjid role required."
            ));
            return;
        }
        int activePairCount = 0;
        int activeHusbandCount = 0;
        int activeWifeCardCount = 0;
        int divorcedCardCount = 0;
        List<String> activePairNames = new ArrayList<>();
        Set<String> activePairKeys = new HashSet<>();
        for (IdCardData card : listMarriageLikeCards()) {
            if (card == null || card.fields == null) {
                continue;
            }
            String role = card.fields.getOrDefault("marriage_role", "").trim().toLowerCase(Locale.ROOT);
            String status = card.fields.getOrDefault("marriage_status", "").trim().toLowerCase(Locale.ROOT);
            // Divorced cards are counted before the active filter, so this total includes every
            // card marked divorced.
            if (status.equals("divorced")) {
                divorcedCardCount++;
            }
            // Husband and wife card counts include only active records.
            if (!isMarriageRecordActive(card)) {
                continue;
            }
            String husbandName = card.fields.getOrDefault("husband_name", "").trim();
            String wifeName = card.fields.getOrDefault("wife_name", "").trim();
            String selfName = card.fields.getOrDefault("name", "").trim();
            String spouseName = card.fields.getOrDefault("spouse_name", "").trim();

            // Blank husband_name or wife_name is filled from the card's own name and spouse_name
            // according to its role.
            if (role.equals("husband")) {
                activeHusbandCount++;
                if (husbandName.isBlank()) {
                    husbandName = selfName;
                }
                if (wifeName.isBlank()) {
                    wifeName = spouseName;
                }
            } else if (role.equals("wife")) {
                activeWifeCardCount++;
                if (wifeName.isBlank()) {
                    wifeName = selfName;
                }
                if (husbandName.isBlank()) {
                    husbandName = spouseName;
                }
            } else {
                if (husbandName.isBlank() && !wifeName.isBlank() && !spouseName.isBlank()) {
                    husbandName = spouseName;
                }
                if (wifeName.isBlank() && !husbandName.isBlank() && !spouseName.isBlank()) {
                    wifeName = spouseName;
                }
                if (husbandName.isBlank() && wifeName.isBlank() && !selfName.isBlank() && !spouseName.isBlank()) {
                    husbandName = selfName;
                    wifeName = spouseName;
                }
            }
            // The husband's card and the wife's card of one marriage should produce the same key,
            // so a pair is counted once. A blank key is never counted.
            String pairKey = marriagePairKey(husbandName, wifeName);
            if (!pairKey.isBlank() && activePairKeys.add(pairKey)) {
                activePairCount++;
                activePairNames.add((husbandName.isBlank() ? "-" : husbandName) + " + " + (wifeName.isBlank() ? "-" : wifeName));
            }
        }
        String summary = "Pasangan aktif berdaftar: " + activePairCount;
        StringBuilder details = new StringBuilder();
        details.append("Suami aktif: ").append(activeHusbandCount)
                .append("\nKad isteri aktif: ").append(activeWifeCardCount)
                .append("\nRekod kad status bercerai: ").append(divorcedCardCount)
                .append("\nPoligami dikira sebagai pasangan berasingan jika masih aktif.");
        if (!activePairNames.isEmpty()) {
            // Names are sorted case-insensitively before the cap, so the shown entries are the
            // alphabetically first ones.
            activePairNames.sort(String::compareToIgnoreCase);
            details.append("\nSenarai pasangan aktif:");
            int shown = 0;
            for (String pairName : activePairNames) {
                String line = "\n- " + pairName;
                // The 15000-character limit covers the whole details text, including the count
                // lines above. The loop stops at the first line that would exceed it.
                if (details.length() + line.length() > 15000) {
                    break;
                }
                details.append(line);
                shown++;
            }
            // The overflow line reports how many pairs were left out, e.g. 120 pairs with 100
            // shown appends "+20".
            if (activePairNames.size() > shown) {
                details.append("\n+").append(activePairNames.size() - shown).append(" pasangan lagi (cap paparan)");
            }
        }
        ServerPlayNetworking.send(requester, new MarriageStatsS2CPayload(
                true,
                summary,
                details.toString(),
                "Statistik pasangan berjaya dimuat."
        ));
    }

    /**
     * Always returns zero or more. For example, " 12 " gives 12, "-5" gives 0, and null, "abc" or
     * a value beyond int range give 0.
     */
    private int parsePositiveInt(String raw) {
        try {
            return Math.max(0, Integer.parseInt(raw == null ? "0" : raw.trim()));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns how many matching items were removed. It returns 0 for a null player and for a null,
     * empty or all-blank id set, so a blank id can never match anything.
     */
    private int revokeMarriageCardItems(class_3222 player, Set<String> cardIds) {
        if (player == null) {
            return 0;
        }
        Set<String> targets = cardIds == null ? Set.of() : cardIds;
        if (targets.isEmpty() || targets.stream().allMatch(String::isBlank)) {
            return 0;
        }
        int removed = 0;
        // Three lists are scanned here, one more than hasItemInInventory checks.
        removed += removeMarriageCardsFromList(player.method_31548().field_7547, targets);
        removed += removeMarriageCardsFromList(player.method_31548().field_7544, targets);
        removed += removeMarriageCardsFromList(player.method_31548().field_7548, targets);
        // The two follow-up calls and the player message happen only when at least one item was
        // actually removed.
        if (removed > 0) {
            player.method_31548().method_5431();
            player.field_7512.method_7623();
            player.method_43496(class_2561.method_43470("[JPN] Kad kahwin anda telah ditarik balik selepas rekod cerai diluluskan."));
        }
        return removed;
    }

}
