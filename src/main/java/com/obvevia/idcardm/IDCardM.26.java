package com.obvevia.idcardm;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.item.IdCardItem;
import com.obvevia.idcardm.net.JpnRegisterMarriageC2SPayload;
import com.obvevia.idcardm.net.RealEstateRegisterHouseCardC2SPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2371;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public class IDCardM implements ModInitializer {

    private record HouseLocationResolution(String houseCardLocation, String staffLocation) {}

    private static final Map<String, PendingMarriageRequest> PENDING_MARRIAGE_REQUESTS = new HashMap<>();
    public static final class_1792 MARRIAGE_CARD = (class_1792)class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "marriage_card"), new IdCardItem("marriage", new class_1792.class_1793().method_7889(1)));

    /**
     * Clears matching marriage-card stacks to the empty stack and returns the number of items
     * removed, not the number of slots. Stacks with a blank card ID never match.
     */
    private int removeMarriageCardsFromList(class_2371<class_1799> stacks, Set<String> cardIds) {
        int removed = 0;

        for(int i = 0; i < stacks.size(); ++i) {
            class_1799 stack = (class_1799)stacks.get(i);
            if (stack != null && !stack.method_7960() && stack.method_7909() == MARRIAGE_CARD) {
                String cardId = CardStore.getCardIdFromItem(stack);
                if (!cardId.isBlank() && cardIds.contains(cardId)) {
                    removed += stack.method_7947();
                    stacks.set(i, class_1799.field_8037);
                }
            }
        }

        return removed;
    }

    /**
     * Returns the first active marriage-like card owned by this player whose spouse, husband or
     * wife name equals spouseName, ignoring case and surrounding spaces. Husband and wife are both
     * checked because the owner may hold either role. A null or blank name gives null.
     */
    private IdCardData findActiveMarriageCardForPair(class_3222 owner, String spouseName) {
        if (owner != null && spouseName != null && !spouseName.isBlank()) {
            for(IdCardData card : this.listMarriageLikeCardsForOwner(owner.method_5667())) {
                if (card != null && card.fields != null && this.isMarriageRecordActive(card)) {
                    String spouse = card.fields.getOrDefault("spouse_name", "").trim();
                    if (spouse.equalsIgnoreCase(spouseName.trim())) {
                        return card;
                    }

                    String husband = card.fields.getOrDefault("husband_name", "").trim();
                    String wife = card.fields.getOrDefault("wife_name", "").trim();
                    if (husband.equalsIgnoreCase(spouseName.trim()) || wife.equalsIgnoreCase(spouseName.trim())) {
                        return card;
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * "marriage" cards are added first with put, then "custom" ones with putIfAbsent. When the
     * same cardId appears in both lists, the marriage-type copy is kept. LinkedHashMap keeps this
     * insertion order in the result.
     */
    private List<IdCardData> listMarriageLikeCards() {
        Map<String, IdCardData> out = new LinkedHashMap();

        for(IdCardData card : CardStore.listByType("marriage")) {
            if (card != null && card.cardId != null && !card.cardId.isBlank()) {
                out.put(card.cardId, card);
            }
        }

        for(IdCardData card : CardStore.listByType("custom")) {
            if (this.isMarriageLikeCard(card) && card.cardId != null && !card.cardId.isBlank()) {
                out.putIfAbsent(card.cardId, card);
            }
        }

        return new ArrayList(out.values());
    }

    /**
     * The owner UUID is compared as a string, ignoring case, against the card's trimmed ownerUuid.
     * A null UUID gives an empty list.
     */
    private List<IdCardData> listMarriageLikeCardsForOwner(UUID ownerUuid) {
        List<IdCardData> out = new ArrayList();
        if (ownerUuid == null) {
            return out;
        } else {
            String owner = ownerUuid.toString();
            for(IdCardData card : this.listMarriageLikeCards()) {
                if (card == null) {
                    continue;
                }

                String cardOwner = card.ownerUuid == null ? "" : card.ownerUuid.trim();
                if (owner.equalsIgnoreCase(cardOwner)) {
                    out.add(card);
                }
            }

            return out;
        }
    }

    /**
     * A "custom" card counts as a marriage card if template_style contains "marriage" (e.g.
     * "marriage_v2"). It also counts if spouse_name is set together with a husband or wife name.
     */
    private boolean isMarriageLikeCard(IdCardData card) {
        if (card == null) {
            return false;
        } else {
            String type = CardStore.normalizeType(card.type);
            if ("marriage".equals(type)) {
                return true;
            } else if (!"custom".equals(type)) {
                return false;
            } else if (card.fields == null) {
                return false;
            } else {
                String template = card.fields.getOrDefault("template_style", "").trim().toLowerCase(Locale.ROOT);
                if (template.contains("marriage")) {
                    return true;
                }

                String spouse = card.fields.getOrDefault("spouse_name", "").trim();
                String husband = card.fields.getOrDefault("husband_name", "").trim();
                String wife = card.fields.getOrDefault("wife_name", "").trim();
                return !spouse.isBlank() && (!husband.isBlank() || !wife.isBlank());
            }
        }
    }

    private boolean isMarriageRecordActive(IdCardData card) {
        if (this.isMarriageLikeCard(card) && card.fields != null) {
            String status = card.fields.getOrDefault("marriage_status", "").trim().toLowerCase(Locale.ROOT);
            // A blank status counts as active, so cards without marriage_status are treated as
            // married. Any other value, such as "divorced", counts as inactive.
            return status.isBlank() || status.equals("married") || status.equals("active");
        } else {
            return false;
        }
    }

    /**
     * Builds an order-independent pair key: ("Bob", "alice") and ("Alice", "bob") both give
     * "alice|bob". It returns "" if either name is blank.
     */
    private String marriagePairKey(String husbandName, String wifeName) {
        String h = husbandName == null ? "" : husbandName.trim();
        String w = wifeName == null ? "" : wifeName.trim();
        if (!h.isBlank() && !w.isBlank()) {
            String a = h.toLowerCase(Locale.ROOT);
            String b = w.toLowerCase(Locale.ROOT);
            return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
        } else {
            return "";
        }
    }

    /**
     * wives_active is split on "|" and deduplicated ignoring case, so "Ana|ana| Mei" gives [Ana,
     * Mei]. The single-wife fields are used only when that list is empty, and only for a "husband"
     * role whose status is not exactly "divorced".
     */
    private List<String> parseHusbandWivesFromCard(IdCardData card) {
        List<String> wives = new ArrayList();
        if (card != null && card.fields != null) {
            String csv = card.fields.getOrDefault("wives_active", "");
            if (!csv.isBlank()) {
                for(String raw : csv.split("\\|")) {
                    String name = raw == null ? "" : raw.trim();
                    if (!name.isBlank()) {
                        this.addNameUnique(wives, name);
                    }
                }
            }

            if (wives.isEmpty()) {
                String role = card.fields.getOrDefault("marriage_role", "").trim().toLowerCase(Locale.ROOT);
                String status = card.fields.getOrDefault("marriage_status", "").trim().toLowerCase(Locale.ROOT);
                if (role.equals("husband") && !status.equals("divorced")) {
                    String wifeName = card.fields.getOrDefault("wife_name", "").trim();
                    String spouseName = card.fields.getOrDefault("spouse_name", "").trim();
                    if (!wifeName.isBlank()) {
                        this.addNameUnique(wives, wifeName);
                    }

                    // When wife_name and spouse_name hold the same name, addNameUnique keeps just
                    // one entry.
                    if (!spouseName.isBlank()) {
                        this.addNameUnique(wives, spouseName);
                    }
                }
            }

            return wives;
        } else {
            return wives;
        }
    }

    /**
     * Only the needle is trimmed. List entries are compared as stored, and entries added by
     * addNameUnique are already trimmed.
     */
    private boolean containsNameIgnoreCase(List<String> names, String needle) {
        if (names != null && needle != null) {
            for(String name : names) {
                if (name != null && name.equalsIgnoreCase(needle.trim())) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    private void addNameUnique(List<String> names, String value) {
        if (names != null && value != null && !value.isBlank()) {
            if (!this.containsNameIgnoreCase(names, value)) {
                names.add(value.trim());
            }

        }
    }

    private void removeNameIgnoreCase(List<String> names, String value) {
        if (names != null && value != null && !value.isBlank()) {
            String needle = value.trim();
            // Removes every case-insensitive match, not just the first.
            names.removeIf((v) -> v != null && v.equalsIgnoreCase(needle));
        }
    }

    private void createPendingMarriageRequest(class_3222 requester, String husbandName, String wifeName, String marriageDate, String notes) {
        MinecraftServer server = requester.method_51469().method_8503();

        // An unexpired request for the same pair stays pending as it is (its TTL is not refreshed).
        for(PendingMarriageRequest existing : PENDING_MARRIAGE_REQUESTS.values()) {
            // 300000 ms is the 5-minute lifetime also used on accept and cleanup. Names are
            // compared ignoring case, but husband is matched against husband and wife against
            // wife, so the same pair entered in swapped order is not caught here.
            if (existing != null && System.currentTimeMillis() - existing.createdAtMs <= 300000L) {
                if (existing.husbandName.equalsIgnoreCase(husbandName) && existing.wifeName.equalsIgnoreCase(wifeName)) {
                    requester.method_43496(class_2561.method_43470("[JPN] Request sedia ada masih pending: " + existing.requestId));
                    return;
                }
            }
        }

        // The ID is the first 8 hex characters of a random UUID, uppercased. The response handler
        // uppercases what the player types, so "ab12cd34" finds "AB12CD34". IDs are not checked
        // for collisions, so a repeated ID would overwrite the older entry in the map.
        String requestId = UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        // Spouses are looked up by exact name among online players. An offline spouse gets no
        // prompt and a null UUID, but the request is still created.
        class_3222 husband = server.method_3760().method_14566(husbandName);
        class_3222 wife = server.method_3760().method_14566(wifeName);
        boolean husbandDummy = this.isDummyMarriageName(husbandName);
        boolean wifeDummy = this.isDummyMarriageName(wifeName);
        PendingMarriageRequest req = new PendingMarriageRequest(requestId, requester.method_5667(), requester.method_5477().getString(), husbandName, husband == null ? null : husband.method_5667(), wifeName, wife == null ? null : wife.method_5667(), marriageDate, notes, System.currentTimeMillis(), husbandDummy, wifeDummy);
        // Any name starting with "dummy" after trim, in any case (e.g. "DummyBob"), is accepted
        // automatically, so only the real player's accept is still needed.
        if (husbandDummy) {
            req.husbandAccepted = true;
        }
        if (wifeDummy) {
            req.wifeAccepted = true;
        }
        PENDING_MARRIAGE_REQUESTS.put(requestId, req);
        requester.method_43496(class_2561.method_43470("[JPN] Permohonan kahwin pending. Request ID: " + requestId));
        requester.method_43496(class_2561.method_43470("[JPN] Menunggu pengesahan suami/isteri: /idcardm marriage accept " + requestId));
        if (husband != null && !husbandDummy) {
            this.sendMarriageApprovalPrompt(husband, req);
        }

        if (wife != null && !wifeDummy) {
            this.sendMarriageApprovalPrompt(wife, req);
        }
        if (husbandDummy || wifeDummy) {
            requester.method_43496(class_2561.method_43470("[JPN] Dummy spouse auto-accept. Tunggu player sebenar accept."));
        }

        AuditLogger.log("register_marriage_pending", requester.method_5477().getString(), husbandName + "|" + wifeName, "request_id=" + requestId + ";date=" + marriageDate);
    }

    private void sendMarriageApprovalPrompt(class_3222 target, PendingMarriageRequest req) {
        target.method_43496(class_2561.method_43470("[JPN] Permohonan kahwin untuk anda: " + req.husbandName + " + " + req.wifeName + " (tarikh " + req.marriageDate + ")"));
        target.method_43496(class_2561.method_43470("[JPN] Guna: /idcardm marriage accept " + req.requestId + "  atau  /idcardm marriage decline " + req.requestId));
        target.method_43496(class_2561.method_43470("[JPN] Request ini tamat dalam 5 minit."));
    }

    private int handleMarriageApprovalResponse(class_3222 actor, String rawRequestId, boolean approve) {
        // Trimming and uppercasing make the lookup match the uppercase keys stored in
        // PENDING_MARRIAGE_REQUESTS.
        String requestId = rawRequestId == null ? "" : rawRequestId.trim().toUpperCase(Locale.ROOT);
        if (requestId.isBlank()) {
            actor.method_43496(class_2561.method_43470("[JPN] Request ID diperlukan."));
            return 0;
        } else {
            PendingMarriageRequest req = PENDING_MARRIAGE_REQUESTS.get(requestId);
            if (req == null) {
                actor.method_43496(class_2561.method_43470("[JPN] Request kahwin tidak dijumpai / sudah tamat."));
                return 0;
            } else {
                long now = System.currentTimeMillis();
                // Expiry is checked again here because cleanup may not have run yet. Removing on
                // this path sends nothing to the other parties.
                if (now - req.createdAtMs > 300000L) {
                    PENDING_MARRIAGE_REQUESTS.remove(requestId);

                    actor.method_43496(class_2561.method_43470("[JPN] Request ini sudah tamat tempoh."));
                    return 0;
                } else {
                    boolean isHusband = req.isHusband(actor);
                    boolean isWife = req.isWife(actor);
                    if (!isHusband && !isWife) {
                        actor.method_43496(class_2561.method_43470("[JPN] Hanya suami/isteri dalam request ini boleh respon."));
                        return 0;
                    } else if (!approve) {
                        PENDING_MARRIAGE_REQUESTS.remove(requestId);

                        actor.method_43496(class_2561.method_43470("[JPN] Anda tolak permohonan kahwin ini."));
                        this.notifyMarriageRequestParties(actor.method_51469().method_8503(), req, class_2561.method_43470("[JPN] Request " + requestId + " dibatalkan: salah seorang pihak decline."));
                        AuditLogger.log("register_marriage_declined", actor.method_5477().getString(), req.husbandName + "|" + req.wifeName, "request_id=" + requestId);
                        return 1;
                    } else {
                        // The husband and wife checks run separately, so an actor who matches both
                        // roles records both accepts in one call.
                        if (isHusband) {
                            if (req.husbandAccepted) {
                                actor.method_43496(class_2561.method_43470("[JPN] Anda sudah accept request ini."));
                            } else {
                                req.husbandAccepted = true;

                                actor.method_43496(class_2561.method_43470("[JPN] Accept direkodkan (suami)."));
                            }
                        }

                        if (isWife) {
                            if (req.wifeAccepted) {
                                actor.method_43496(class_2561.method_43470("[JPN] Anda sudah accept request ini."));
                            } else {
                                req.wifeAccepted = true;
                                actor.method_43496(class_2561.method_43470("[JPN] Accept direkodkan (isteri)."));
                            }
                        }

                        this.notifyMarriageRequestParties(actor.method_51469().method_8503(), req, class_2561.method_43470("[JPN] Status request " + requestId + ": suami=" + (req.husbandAccepted ? "ACCEPT" : "PENDING") + ", isteri=" + (req.wifeAccepted ? "ACCEPT" : "PENDING")));
                        if (req.husbandAccepted && req.wifeAccepted) {
                            MinecraftServer server = actor.method_51469().method_8503();
                            class_3222 requester = server.method_3760().method_14602(req.requesterUuid);
                            // If the original officer is offline, the request stays in the map
                            // with both accepts recorded. It can then finalize on a later accept
                            // before the 5 minutes run out, after which it expires.
                            if (requester == null) {
                                actor.method_43496(class_2561.method_43470("[JPN] Pegawai JPN asal offline. Minta beliau online untuk finalize."));
                                return 0;
                            } else if (!this.canUseMarriageAgency(requester)) {
                                PENDING_MARRIAGE_REQUESTS.remove(requestId);

                                this.notifyMarriageRequestParties(server, req, class_2561.method_43470("[JPN] Request dibatalkan: pegawai asal tiada akses (JPN/Masjid)."));
                                return 0;
                            } else {
                                // The request is removed before registering, so a repeated accept
                                // gets "not found" and cannot register the same marriage twice.
                                PENDING_MARRIAGE_REQUESTS.remove(requestId);

                                this.handleJpnRegisterMarriage(requester, new JpnRegisterMarriageC2SPayload("register", req.husbandName, req.wifeName, req.marriageDate, req.notes), false);
                                return 1;
                            }
                        } else {
                            // A partial accept still counts as success (1), while the request
                            // waits for the other side.
                            return 1;
                        }
                    }
                }
            }
        }
    }

    private void notifyMarriageRequestParties(MinecraftServer server, PendingMarriageRequest req, class_2561 message) {
        if (server != null && req != null && message != null) {
            // The requester is found by UUID, but husband and wife are found by their names. Only
            // online players receive the message.
            class_3222 requester = server.method_3760().method_14602(req.requesterUuid);
            if (requester != null) {
                requester.method_43496(message);
            }

            class_3222 husband = server.method_3760().method_14566(req.husbandName);
            if (husband != null) {
                husband.method_43496(message);
            }

            class_3222 wife = server.method_3760().method_14566(req.wifeName);
            if (wife != null) {
                wife.method_43496(message);
            }

        }
    }

    private void cleanupExpiredMarriageRequests(MinecraftServer server) {
        long now = System.currentTimeMillis();
        List<String> expired = new ArrayList();

        // Expired IDs are collected first and removed afterwards, because removing from a HashMap
        // while iterating its entry set throws ConcurrentModificationException.
        for(Map.Entry<String, PendingMarriageRequest> entry : PENDING_MARRIAGE_REQUESTS.entrySet()) {
            PendingMarriageRequest req = entry.getValue();
            if (req != null && now - req.createdAtMs > 300000L) {
                expired.add(entry.getKey());
            }
        }

        for(String requestId : expired) {
            PendingMarriageRequest req = PENDING_MARRIAGE_REQUESTS.remove(requestId);
            // Parties are notified only for entries this pass actually removed.
            if (req != null) {
                this.notifyMarriageRequestParties(server, req, class_2561.method_43470("[JPN] Request kahwin " + requestId + " tamat tempoh (5 minit)."));
            }
        }

    }

    private boolean isDummyMarriageName(String name) {
        if (name == null) {
            return false;
        } else {
            String v = name.trim().toLowerCase(Locale.ROOT);
            return v.startsWith("dummy");
        }
    }

    /**
     * Uses createAdditionalCardFor, so existing marriage cards are kept. The target is always the
     * husband, and the dummy defaults to "dummyplayer1".
     */
    private int issueMarriageTestCard(class_2168 source, class_3222 target, String rawDummyName) {
        if (target == null) {
            return 0;
        } else {
            String dummyName = rawDummyName != null && !rawDummyName.isBlank() ? rawDummyName.trim() : "dummyplayer1";
            String cardId = CardStore.createAdditionalCardFor(target, "marriage");
            target.method_31548().method_7394(CardStore.createCardItem(cardId));
            Map<String, String> updates = new LinkedHashMap<>();
            updates.put("template_style", "marriage");
            updates.put("name", target.method_5477().getString());
            updates.put("marriage_role", "husband");
            updates.put("husband_name", target.method_5477().getString());
            updates.put("wife_name", dummyName);
            updates.put("spouse_name", dummyName);
            // The "dummy:" prefix with a lowercased name marks the spouse as a non-player, e.g.
            // "dummy:dummyplayer1".
            updates.put("spouse_uuid", "dummy:" + dummyName.toLowerCase(Locale.ROOT));
            updates.put("marriage_pair_id", UUID.randomUUID().toString());
            updates.put("marriage_date", LocalDate.now().toString());
            updates.put("marriage_notes", "Test marriage card with dummy spouse");
            updates.put("marriage_status", "married");

            // Fields are written by card ID, so only this new card gets the test values.
            CardStore.setFieldsForCardId(cardId, updates);

            target.method_43496(class_2561.method_43470("[JPN] Test kad kahwin dibuat dengan pasangan dummy: " + dummyName));
            source.method_9226(() -> class_2561.method_43470("Test marriage card issued to " + target.method_5477().getString() + " with dummy spouse " + dummyName), false);
            return 1;
        }
    }

    private void handleRealEstateRegisterHouseCard(class_3222 requester, RealEstateRegisterHouseCardC2SPayload payload) {
        // Either the use or the manage permission for "perumahan" is enough. A denial is audited
        // and also reported as suspicious.
        if (!AgencyPermissionStore.canUseServiceAgency(requester, "perumahan") && !AgencyPermissionStore.canManageServiceAgency(requester, "perumahan")) {
            requester.method_43496(class_2561.method_43470("Access denied: Perumahan role required."));
            AuditLogger.log("register_house_denied", requester.method_5477().getString(), "", "reason=need_perumahan");
            this.notifySuspiciousActivity(requester, "Unauthorized RE house registration");
        } else {
            String targetName = payload.targetPlayerName() == null ? "" : payload.targetPlayerName().trim();
            String ownerName = payload.ownerDisplayName() == null ? "" : payload.ownerDisplayName().trim();
            String lotNo = payload.lotNumber() == null ? "" : payload.lotNumber().trim();
            String location = payload.houseLocation() == null ? "" : payload.houseLocation().trim();
            String detail = payload.houseDetail() == null ? "" : payload.houseDetail().trim();
            String notes = payload.notes() == null ? "" : payload.notes().trim();
            // Target and lot are required. The owner name defaults to the target's name, and the
            // detail defaults to the fixed proof text.
            if (!targetName.isBlank() && !lotNo.isBlank()) {
                // The target must be online under this exact name.
                class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
                if (target == null) {
                    requester.method_43496(class_2561.method_43470("[RE] Player not found: " + targetName));
                    AuditLogger.log("register_house_denied", requester.method_5477().getString(), targetName, "reason=target_not_found");
                } else {
                    String finalOwner = ownerName.isBlank() ? target.method_5477().getString() : ownerName;
                    String finalDetail = detail.isBlank() ? "Bukti pembelian tanah" : detail;
                    HouseLocationResolution locationResolution = this.resolveHouseLocationForRegistration(requester, lotNo, location);
                    String finalLocation = locationResolution.houseCardLocation();
                    String finalStaffLocation = locationResolution.staffLocation();
                    // Unlike the marriage test card, this goes through createOrReplaceCardFor for
                    // the "house" type.
                    String houseCardId = CardStore.createOrReplaceCardFor(target, "house");
                    target.method_31548().method_7394(CardStore.createCardItem(houseCardId));
                    Map<String, String> houseUpdates = new LinkedHashMap<>();
                    houseUpdates.put("template_style", "house");
                    houseUpdates.put("name", finalOwner);
                    houseUpdates.put("owner_name", finalOwner);
                    houseUpdates.put("house_lot_no", lotNo);
                    houseUpdates.put("house_location", finalLocation);
                    houseUpdates.put("house_location_staff", finalStaffLocation);
                    houseUpdates.put("house_detail", finalDetail);
                    houseUpdates.put("house_status", "owned");
                    houseUpdates.put("house_registered_by", requester.method_5477().getString());
                    houseUpdates.put("house_registered_date", LocalDate.now().toString());
                    houseUpdates.put("house_notes", notes);

                    // Fields are written by player and type, not by the houseCardId returned
                    // above.
                    CardStore.setFieldsForPlayer(target, "house", houseUpdates);
                    target.method_43496(class_2561.method_43470("[RE] House card didaftarkan. Lot: " + lotNo + " | Lokasi: " + finalLocation));
                    this.unlockPersonalAchievement(target, "homeowner", "Pemilik Rumah");
                    requester.method_43496(class_2561.method_43470("[RE] House card berjaya didaftarkan untuk " + targetName + "."));
                    AuditLogger.log("register_house", requester.method_5477().getString(), targetName, "lot=" + lotNo + ";location=" + finalLocation);
                }
            } else {
                requester.method_43496(class_2561.method_43470("[RE] Target dan Lot No wajib diisi."));
                AuditLogger.log("register_house_denied", requester.method_5477().getString(), targetName, "reason=missing_data");
            }
        }
    }

}
