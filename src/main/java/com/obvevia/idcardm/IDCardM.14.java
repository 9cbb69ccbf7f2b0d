package com.obvevia.idcardm;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.perm.PermissionStore;
import com.obvevia.idcardm.store.JpjSummonsFallbackStore;
import com.obvevia.idcardm.store.RadioBlockStore;
import com.mojang.brigadier.context.CommandContext;
import java.util.ArrayList;

import net.fabricmc.api.ModInitializer;

/**
 * Registers each item at class load under the "idcardm" namespace; the registry id and the key
 * passed to GovernmentTabletItem do not always match, and the give command below lists aliases for
 * both spellings.
 */
public class IDCardM implements ModInitializer {
    /**
     * Starts false on every construction and nothing here stores it, so panic mode does not
     * survive a new instance. Only radioPanicToggle writes it.
     */
    private boolean radioEmergencyMute = false;
    public static final net.minecraft.class_1792 BS_COIN = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "bs_coin"),
        new net.minecraft.class_1792(new net.minecraft.class_1792.class_1793().method_7889(64))
    );

    /**
     * Registered as "bounty_rope", so the give aliases "rope" and "bounty_rope" resolve to this
     * field, not to DRAG_ROPE.
     */
    public static final net.minecraft.class_1792 HUNTER_PASS = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "bounty_rope"),
        new net.minecraft.class_1792(new net.minecraft.class_1792.class_1793().method_7889(5))
    );

    public static final net.minecraft.class_1792 DRAG_ROPE = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "drag_rope"),
        new net.minecraft.class_1792(new net.minecraft.class_1792.class_1793().method_7889(1).method_7895(64))
    );

    public static final net.minecraft.class_1792 RADIO = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "radio"),
        new com.obvevia.idcardm.item.RadioItem(new net.minecraft.class_1792.class_1793().method_7889(1))
    );

    /**
     * The tablet key is "menu", not "idm"; the give aliases "idm_tablet" and "menu_tablet" both
     * reach it.
     */
    public static final net.minecraft.class_1792 IDM_TABLET = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "idm_tablet"),
        new com.obvevia.idcardm.item.GovernmentTabletItem("menu", new net.minecraft.class_1792.class_1793().method_7889(1))
    );

    public static final net.minecraft.class_1792 JPJ_TABLET = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "jpj_tablet"),
        new com.obvevia.idcardm.item.GovernmentTabletItem("jpj", new net.minecraft.class_1792.class_1793().method_7889(1))
    );

    public static final net.minecraft.class_1792 JPN_TABLET = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "jpn_tablet"),
        new com.obvevia.idcardm.item.GovernmentTabletItem("jpn", new net.minecraft.class_1792.class_1793().method_7889(1))
    );

    public static final net.minecraft.class_1792 LHDN_TABLET = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "lhdn_tablet"),
        new com.obvevia.idcardm.item.GovernmentTabletItem("lhdn", new net.minecraft.class_1792.class_1793().method_7889(1))
    );

    /**
     * The registry id says "siap" while the tablet key says "sispa"; both spellings are accepted
     * as give aliases.
     */
    public static final net.minecraft.class_1792 SIAP_TABLET = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "siap_tablet"),
        new com.obvevia.idcardm.item.GovernmentTabletItem("sispa", new net.minecraft.class_1792.class_1793().method_7889(1))
    );

    public static final net.minecraft.class_1792 MARRIAGE_TABLET = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "marriage_tablet"),
        new com.obvevia.idcardm.item.GovernmentTabletItem("marriage", new net.minecraft.class_1792.class_1793().method_7889(1))
    );

    public static final net.minecraft.class_1792 MASJID_TABLET = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "masjid_tablet"),
        new com.obvevia.idcardm.item.GovernmentTabletItem("masjid", new net.minecraft.class_1792.class_1793().method_7889(1))
    );

    public static final net.minecraft.class_1792 POLIS_TABLET = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "polis_tablet"),
        new com.obvevia.idcardm.item.GovernmentTabletItem("polis", new net.minecraft.class_1792.class_1793().method_7889(1))
    );

    public static final net.minecraft.class_1792 ADMIN_TABLET = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "admin_tablet"),
        new com.obvevia.idcardm.item.GovernmentTabletItem("admin", new net.minecraft.class_1792.class_1793().method_7889(1))
    );

    /**
     * The registry id is "sevene_tablet" but the tablet key is "7e".
     */
    public static final net.minecraft.class_1792 SEVENE_TABLET = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "sevene_tablet"),
        new com.obvevia.idcardm.item.GovernmentTabletItem("7e", new net.minecraft.class_1792.class_1793().method_7889(1))
    );

    public static final net.minecraft.class_1792 MM_TABLET = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "mm_tablet"),
        new com.obvevia.idcardm.item.GovernmentTabletItem("mm", new net.minecraft.class_1792.class_1793().method_7889(1))
    );

    public static final net.minecraft.class_1792 HR_TABLET = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "hr_tablet"),
        new com.obvevia.idcardm.item.GovernmentTabletItem("hr", new net.minecraft.class_1792.class_1793().method_7889(1))
    );

    public static final net.minecraft.class_1792 MEDIC_TABLET = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "medic_tablet"),
        new com.obvevia.idcardm.item.GovernmentTabletItem("medic", new net.minecraft.class_1792.class_1793().method_7889(1))
    );

    public static final net.minecraft.class_1792 REAL_ESTATE_TABLET = net.minecraft.class_2378.method_10230(
        net.minecraft.class_7923.field_41178,
        net.minecraft.class_2960.method_60655("idcardm", "real_estate_tablet"),
        new com.obvevia.idcardm.item.GovernmentTabletItem("real_estate", new net.minecraft.class_1792.class_1793().method_7889(1))
    );

    /**
     * Resolves the argument to a fixed item first and only otherwise issues a card. Null becomes
     * "", and any text that matches no alias, including a misspelt item name, is passed to
     * CardStore as a card type rather than rejected.
     */
    private int executeGiveCommand(net.minecraft.class_2168 source, net.minecraft.class_3222 target, String rawTypeArg) {
        // Lowercasing with Locale.ROOT makes the aliases match whatever the server's default
        // locale is. For example, " JPJ_Tablet " becomes "jpj_tablet".
        String typeArg = rawTypeArg == null ? "" : rawTypeArg.trim().toLowerCase(java.util.Locale.ROOT);

        // An alias may appear in only one case, because Java rejects duplicate case labels. Keep
        // new aliases lowercase and trimmed, or they can never match.
        net.minecraft.class_1792 tabletToGive = switch (typeArg) {
            case "tablet", "admin_tablet" -> ADMIN_TABLET;
            case "idm_tablet", "menu_tablet" -> IDM_TABLET;
            case "jpj_tablet" -> JPJ_TABLET;
            case "jpn_tablet" -> JPN_TABLET;
            case "lhdn_tablet", "tax_tablet", "tablet_lhdn", "tablet_tax" -> LHDN_TABLET;
            case "siap_tablet", "sispa_tablet", "tablet_siap", "tablet_sispa" -> SIAP_TABLET;
            case "marriage_tablet", "kahwin_tablet" -> MARRIAGE_TABLET;
            case "masjid_tablet", "tablet_masjid", "masjid_tablet_kahwin" -> MASJID_TABLET;
            case "polis_tablet" -> POLIS_TABLET;
            case "7e_tablet", "sevene_tablet" -> SEVENE_TABLET;
            case "mm_tablet", "m&m_tablet", "fashion_tablet", "outfit_tablet" -> MM_TABLET;
            case "hr_tablet", "job_tablet", "ksm_tablet" -> HR_TABLET;
            case "medic_tablet", "hospital_tablet" -> MEDIC_TABLET;
            case "real_estate_tablet", "re_tablet", "housing_tablet" -> REAL_ESTATE_TABLET;
            case "rea_location_marker", "rea_marker", "house_marker", "lot_marker" -> REA_LOCATION_MARKER;
            case "bomba_tablet", "fire_tablet", "bomba" -> BOMBA_TABLET;
            case "mprk_tablet", "majlis_tablet", "trash_tablet", "mprk" -> MPRK_TABLET;
            case "election_tablet", "tablet_pilihanraya", "pilihanraya_tablet", "spr_tablet", "undi_tablet" -> ELECTION_TABLET;
            case "mahkamah_tablet", "judge_tablet", "hakim_tablet" -> MAHKAMAH_TABLET;
            case "banker_tablet", "bank_tablet" -> BANKER_TABLET;
            case "penjara_tablet", "prison_tablet", "penjara" -> PENJARA_TABLET;
            case "delivery_tablet", "logistik_tablet", "logistic_tablet", "llm_tablet", "supplier_tablet",
                 "pembekal_tablet", "delivery", "logistik", "logistic", "llm" -> DELIVERY_TABLET;
            case "rkstar_tablet", "media_tablet", "rkstar", "wartawan_tablet" -> RKSTAR_TABLET;
            case "vehicle_packer", "car_packer", "vehicle_silk", "packer" -> VEHICLE_PACKER;
            case "vehicle_packer_bengkel", "bengkel_vehicle_packer", "bengkel_packer", "workshop_packer", "master_packer" -> VEHICLE_PACKER_BENGKEL;
            case "bs_coin", "bscoin", "coin", "duit_bs" -> BS_COIN;
            // "rope" belongs to the hunter item; the drag rope only answers to its own aliases.
            case "hunter_pass", "hunter_item", "bounty_hunter_pass", "bounty_rope", "capture_rope", "rope" -> HUNTER_PASS;
            case "drag_rope", "player_drag_rope", "restraint_rope", "rope_drag", "tali_heret" -> DRAG_ROPE;
            case "radio", "portable_radio", "music_radio" -> RADIO;
            case "radio_block", "speaker_block", "boombox_block" -> RADIO_BLOCK_ITEM;
            case "bengkel_tablet", "workshop_tablet", "towing_tablet", "bengkel" -> BENGKEL_TABLET;
            case "7e_counter", "sevene_counter" -> SEVENE_COUNTER_ITEM;
            case "vending_machine", "7e_vending_machine" -> VENDING_MACHINE_ITEM;
            case "nomination_box", "candidate_box", "kotak_pencalonan", "election_nomination_box" -> NOMINATION_BOX_ITEM;
            case "election_billboard", "billboard_election", "billboard_undi", "election_board" -> ELECTION_BILLBOARD_ITEM;
            case "polis_counter" -> POLIS_COUNTER_ITEM;
            case "sispa_counter", "jpn_sispa_counter" -> SISPA_COUNTER_ITEM;
            case "jpj_counter" -> JPJ_COUNTER_ITEM;
            case "medic_counter", "hospital_counter" -> MEDIC_COUNTER_ITEM;
            case "ballot_box", "peti_undi", "election_ballot_box", "election_box" -> BALLOT_BOX_ITEM;
            case "trash_can", "trashcan", "mprk_trashcan" -> TRASH_CAN_ITEM;
            case "bank_atm", "atm", "bankatm" -> BANK_ATM_ITEM;
            case "punch_card", "kad_punch", "punchcard", "shift_punch_card" -> PUNCH_CARD_ITEM;
            case "teleport_terminal", "terminal_teleport", "terminal", "bas_terminal" -> TELEPORT_TERMINAL_ITEM;
            case "terminal_ticket", "tiket_terminal", "ticket_terminal", "bus_ticket", "tiket_bas" -> TERMINAL_TICKET;
            case "premium_terminal_ticket", "premium_ticket", "tiket_premium", "vip_terminal_ticket" -> PREMIUM_TERMINAL_TICKET;
            case "madani_terminal_pass_10", "madani_pass_10", "pass_madani_10", "madani10" -> MADANI_TERMINAL_PASS_10;
            case "madani_terminal_pass_20", "madani_pass_20", "pass_madani_20", "madani20" -> MADANI_TERMINAL_PASS_20;
            case "madani_terminal_pass_30", "madani_pass_30", "pass_madani_30", "madani30" -> MADANI_TERMINAL_PASS_30;
            case "rkian_terminal_pass_10", "rkian_pass_10", "pass_rkian_10", "rkian10" -> RKIAN_TERMINAL_PASS_10;
            case "rkian_terminal_pass_20", "rkian_pass_20", "pass_rkian_20", "rkian20" -> RKIAN_TERMINAL_PASS_20;
            case "rkian_terminal_pass_30", "rkian_pass_30", "pass_rkian_30", "rkian30" -> RKIAN_TERMINAL_PASS_30;
            case "tabung_masjid", "tabung", "masjid_tabung" -> TABUNG_MASJID_ITEM;
            default -> null;
        };
        if (tabletToGive != null) {
            target.method_31548().method_7394(new net.minecraft.class_1799(tabletToGive));
            // Echoes the alias as typed after normalising, not the registry id.
            source.method_9226(() -> net.minecraft.class_2561.method_43470("Gave " + typeArg + " to " + target.method_5477().getString()), false);
            return 1;
        }

        // Reached for every unmatched argument, so the type passed on is whatever
        // CardStore.normalizeType makes of it.
        String type = CardStore.normalizeType(typeArg);
        String cardId = CardStore.createOrReplaceCardFor(target, type);
        target.method_31548().method_7394(CardStore.createCardItem(cardId));
        source.method_9226(() -> net.minecraft.class_2561.method_43470("Gave card (" + type + ") to " + target.method_5477().getString()), false);
        return 1;
    }

    /**
     * Writes the playlist on the first radio findRadioStack returns. The target is left untouched
     * when no radio is found or the URL is refused.
     */
    private int setRadioUrl(net.minecraft.class_2168 source, net.minecraft.class_3222 target, String rawUrl) {
        if (target == null) return 0;

        net.minecraft.class_1799 radioStack = findRadioStack(target);
        if (radioStack.method_7960()) {
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Target tiada item radio dalam inventory."), false);
            return 0;
        }

        // On success the stack returned by findRadioStack is changed in place, so the radio the
        // player already holds is updated.
        boolean ok = com.obvevia.idcardm.item.RadioItem.setPlaylistUrl(radioStack, rawUrl);
        if (!ok) {
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] URL tidak sah. Guna http:// atau https://"), false);
            return 0;
        }

        // A blank value only gets here if setPlaylistUrl accepted it. The trim is repeated just to
        // choose between the "removed" and "set" messages.
        String normalized = rawUrl == null ? "" : rawUrl.trim();
        if (normalized.isBlank()) {
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Playlist URL dibuang untuk " + target.method_5477().getString()), false);
        } else {
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Playlist URL ditetapkan untuk " + target.method_5477().getString()), false);
        }
        return 1;
    }

    private int radioPanicStatus(net.minecraft.class_2168 source) {
        source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Panic mode: " + (radioEmergencyMute ? "ON" : "OFF")), false);
        return 1;
    }

    /**
     * Turning the mode on stops running streams at once. Turning it off only clears the flag and
     * restarts nothing.
     */
    private int radioPanicToggle(net.minecraft.class_2168 source, boolean enabled) {
        radioEmergencyMute = enabled;
        if (enabled) {
            flushRadioRuntime(source.method_9211());
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Panic mode ON. Semua stream runtime dihentikan."), false);
        } else {
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Panic mode OFF. Stream boleh berjalan semula."), false);
        }
        return 1;
    }

    /**
     * A soft flush stops runtime streams and keeps the config. A hard flush also clears the caches
     * and removes every RadioBlockStore entry.
     */
    private int radioFlush(net.minecraft.class_2168 source, boolean hard) {
        flushRadioRuntime(source.method_9211());

        if (hard) {
            clearRadioConfigCaches();
            // Walks a copy of the keys so that removing entries cannot disturb the key set being
            // iterated.
            for (String key : new ArrayList<>(RadioBlockStore.all().keySet())) {
                RadioBlockStore.remove(key);
            }
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Flush HARD selesai. Runtime + config radio dibersihkan."), false);
        } else {
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Flush runtime selesai. Config radio dikekalkan."), false);
        }
        return 1;
    }

    /**
     * Order matters here: streams stop first, then the caches are emptied, so the reload from the
     * store starts with no stale entries.
     */
    private int radioRefresh(net.minecraft.class_2168 source) {
        flushRadioRuntime(source.method_9211());
        clearRadioConfigCaches();
        loadRadioBlockConfigsFromStore();
        source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Refresh selesai. Runtime reset + config reload dari store."), false);
        return 1;
    }

    /**
     * Search order is main hand, off hand, then field_7547 in index order, and the first radio
     * found wins. If there is none, field_8037 is returned, which callers detect with method_7960.
     */
    private net.minecraft.class_1799 findRadioStack(net.minecraft.class_3222 target) {
        net.minecraft.class_1799 main = target.method_6047();
        if (!main.method_7960() && main.method_31574(RADIO)) {
            return main;
        }

        net.minecraft.class_1799 off = target.method_6079();
        if (!off.method_7960() && off.method_31574(RADIO)) {
            return off;
        }

        for (net.minecraft.class_1799 stack : target.method_31548().field_7547) {
            if (!stack.method_7960() && stack.method_31574(RADIO)) {
                return stack;
            }
        }
        return net.minecraft.class_1799.field_8037;
    }

    /**
     * Slot 40 means the off hand here. Indexes 0 to field_7547.size() - 1 read that list; any
     * other value, negative included, returns field_8037, as does a slot that holds no radio.
     */
    private net.minecraft.class_1799 findRadioStackBySlot(net.minecraft.class_3222 target, int slot) {
        if (target == null) return net.minecraft.class_1799.field_8037;
        if (slot == 40) {
            net.minecraft.class_1799 off = target.method_6079();
            return !off.method_7960() && off.method_31574(RADIO) ? off : net.minecraft.class_1799.field_8037;
        }
        if (slot >= 0 && slot < target.method_31548().field_7547.size()) {
            net.minecraft.class_1799 stack = target.method_31548().field_7547.get(slot);
            return !stack.method_7960() && stack.method_31574(RADIO) ? stack : net.minecraft.class_1799.field_8037;
        }
        return net.minecraft.class_1799.field_8037;
    }

    /**
     * Always names a place to write: the license card first, then the id card, otherwise
     * "fallback" even if no fallback record exists yet. A null target gives "".
     */
    private String resolveJpjSummonsStorageTypeForAdd(net.minecraft.class_3222 target) {
        if (target == null) return "";
        IdCardData license = CardStore.getForPlayer(target, "license");
        if (license != null) return "license";
        IdCardData idCard = CardStore.getForPlayer(target, "id");
        if (idCard != null) return "id";
        return "fallback";
    }

    /**
     * Same preference as the add variant, but returns "" when there is no card and no fallback
     * record, so read paths can tell "nothing stored" apart from an empty fallback.
     */
    private String resolveJpjSummonsStorageTypeForExisting(net.minecraft.class_3222 target) {
        if (target == null) return "";
        IdCardData license = CardStore.getForPlayer(target, "license");
        if (license != null) return "license";
        IdCardData idCard = CardStore.getForPlayer(target, "id");
        if (idCard != null) return "id";
        return JpjSummonsFallbackStore.hasRecord(target.method_5667().toString()) ? "fallback" : "";
    }

    /**
     * The fallback store is keyed by the method_5667 string. On the card path a missing card reads
     * as 0, and the stored text goes through parseIntSafe.
     */
    private int getJpjSummonsUnpaid(net.minecraft.class_3222 target, String storageType) {
        if (target == null) return 0;
        // The storage type is trimmed and lowercased, so " Fallback " still selects the fallback
        // store.
        String normalized = storageType == null ? "" : storageType.trim().toLowerCase(java.util.Locale.ROOT);
        if ("fallback".equals(normalized)) {
            return JpjSummonsFallbackStore.unpaid(target.method_5667().toString());
        }
        IdCardData card = CardStore.getForPlayer(target, normalized);
        if (card == null) return 0;
        return parseIntSafe(card.fields.get("unpaid_summons"));
    }

    /**
     * A missing card or a missing "summons_details" field both read as "".
     */
    private String getJpjSummonsDetails(net.minecraft.class_3222 target, String storageType) {
        if (target == null) return "";
        String normalized = storageType == null ? "" : storageType.trim().toLowerCase(java.util.Locale.ROOT);
        if ("fallback".equals(normalized)) {
            return JpjSummonsFallbackStore.details(target.method_5667().toString());
        }
        IdCardData card = CardStore.getForPlayer(target, normalized);
        if (card == null) return "";
        return card.fields.getOrDefault("summons_details", "");
    }

    /**
     * Only the card path clamps: an unpaid of -3 is stored as "0". The fallback store receives
     * unpaid and details as given, along with the current method_5477 name.
     */
    private void setJpjSummonsState(net.minecraft.class_3222 target, String storageType, int unpaid, String details) {
        if (target == null) return;
        String normalized = storageType == null ? "" : storageType.trim().toLowerCase(java.util.Locale.ROOT);
        if ("fallback".equals(normalized)) {
            JpjSummonsFallbackStore.set(
                target.method_5667().toString(),
                target.method_5477().getString(),
                unpaid,
                details
            );
            return;
        }

        // Both fields go in one update so the count and the details are written together, in this
        // order.
        java.util.Map<String, String> updates = new java.util.LinkedHashMap<>();
        updates.put("unpaid_summons", Integer.toString(Math.max(0, unpaid)));
        updates.put("summons_details", details == null ? "" : details);
        CardStore.setFieldsForPlayer(target, normalized, updates);
    }

    /**
     * Editors are stored by method_5667, not by name. A null target returns 0 and changes nothing.
     */
    private int setEditorRole(net.minecraft.class_2168 source, net.minecraft.class_3222 target, boolean add) {
        if (target == null) return 0;
        if (add) {
            PermissionStore.addEditor(target.method_5667());
            source.method_9226(() -> net.minecraft.class_2561.method_43470("Added editor: " + target.method_5477().getString()), false);
        } else {
            PermissionStore.removeEditor(target.method_5667());
            source.method_9226(() -> net.minecraft.class_2561.method_43470("Removed editor: " + target.method_5477().getString()), false);
        }
        return 1;
    }

    private int listEditors(CommandContext<net.minecraft.class_2168> ctx) {
        // Names are joined with ", "; an empty list prints just "Editors: ".
        ctx.getSource().method_9226(() -> net.minecraft.class_2561.method_43470("Editors: " + String.join(", ", PermissionStore.listEditors())), false);
        return 1;
    }

}
