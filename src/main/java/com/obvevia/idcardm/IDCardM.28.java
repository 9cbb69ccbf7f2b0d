package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.profile.PlayerProfileStore;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_9331;
import net.minecraft.class_9334;

public class IDCardM implements ModInitializer
{
    private void sendGuidePage(class_2168 source, int page) {
        source.method_9226(() -> class_2561.method_43470("=== IDCardM Guide (Page " + page + "/6) ==="), false);
        // Pages 1 to 5 have their own text. Any other number, including 0, negatives and values
        // above 6, shows the data-files page, and the header prints the number exactly as given.
        switch (page) {
            case 1:
                source.method_9226(() -> class_2561.method_43470(
                        "Use card item: Right-click = show to nearby players, Shift+Right-click = self preview."
                ), false);
                source.method_9226(() -> class_2561.method_43470(
                        "Use tablets: admin (op), jpj/jpn/polis/mahkamah/banker/hr/medic/re/delivery (agency staff), marriage/masjid ikut role, 7e_tablet/mm_tablet (staff only)."
                ), false);
                source.method_9226(() -> class_2561.method_43470(
                        "Counters: sevene_counter (staff), vending_machine (player buy), polis_counter (report desk), sispa_counter (JPN report), jpj_counter (summons check), medic_counter (queue medic), ballot_box (peti undi), nomination_box (pegawai undi), tabung_masjid (derma)."
                ), false);
                source.method_9226(() -> class_2561.method_43470(
                        "Card types: id, license, boss, gym_leader, custom, house, business."
                ), false);
                source.method_9226(() -> class_2561.method_43470(
                        "Gym Leader card uses the same display behavior as ID card."
                ), false);
                source.method_9226(() -> class_2561.method_43470("Give card: /idcardm give <player> <type>"), false);
                break;
            case 2:
                source.method_9226(() -> class_2561.method_43470(
                        "Set field: /idcardm setfield <player> <type> <field> <value>"
                ), false);
                source.method_9226(() -> class_2561.method_43470(
                        "Set photo: /idcardm setphoto <player> <type> <url>"
                ), false);
                source.method_9226(() -> class_2561.method_43470(
                        "Card display is clean HUD overlay (no blur, no upload button)."
                ), false);
                break;
            case 3:
                source.method_9226(() -> class_2561.method_43470("Editor role (person in charge):"), false);
                source.method_9226(() -> class_2561.method_43470("/idcardm editor add <player>"), false);
                source.method_9226(() -> class_2561.method_43470("/idcardm editor remove <player>"), false);
                source.method_9226(() -> class_2561.method_43470("/idcardm editor list"), false);
                break;
            case 4:
                source.method_9226(() -> class_2561.method_43470("Agency roles (OP):"), false);
                source.method_9226(() -> class_2561.method_43470("/idcardm agency jpj add/remove <player> | list"), false);
                source.method_9226(() -> class_2561.method_43470("/idcardm agency polis add/remove <player> | list"), false);
                source.method_9226(() -> class_2561.method_43470("/idcardm agency jpn add/remove <player> | list"), false);
                source.method_9226(() -> class_2561.method_43470("/idcardm agency 7e add/remove <player> | list"), false);
                source.method_9226(() -> class_2561.method_43470("/idcardm agency pokemon add/remove <player> | list"), false);
                source.method_9226(() -> class_2561.method_43470("/idcardm agency medic (JKRK) add/remove <player> | list"), false);
                source.method_9226(() -> class_2561.method_43470("/idcardm agency mprk add/remove <player> | list"), false);
                break;
            case 5:
                source.method_9226(() -> class_2561.method_43470("In-game GUI flow:"), false);
                source.method_9226(() -> class_2561.method_43470(
                        "/idcardm dbgui -> JPJ / POLIS / JPN / Pokemon League / RE"
                ), false);
                source.method_9226(() -> class_2561.method_43470(
                        "JPJ summons now sends private notice directly to summoned player."
                ), false);
                source.method_9226(() -> class_2561.method_43470(
                        "Records quick command: /idcardm records <id|license|gym|house|business> <player> [page] [filter]"
                ), false);
                source.method_9226(() -> class_2561.method_43470(
                        "Ranking quick command: /idcardm records <saman_total|saman_unpaid|wanted_total> [page] [filter]"
                ), false);
                source.method_9226(() -> class_2561.method_43470(
                        "Wanted quick command: /idcardm records wanted [page] [filter]"
                ), false);
                source.method_9226(() -> class_2561.method_43470(
                        "Staff of week: /idcardm staffweek show|nominate|clear <agency> ..."
                ), false);
                source.method_9226(() -> class_2561.method_43470(
                        "Public police report: /reportpolis <mesej> or /kaunterpolis <mesej>"
                ), false);
                break;
            default:
                source.method_9226(() -> class_2561.method_43470("Data files:"), false);
                source.method_9226(() -> class_2561.method_43470("config/idcardm_cards.json"), false);
                source.method_9226(() -> class_2561.method_43470("config/idcardm_agency_permissions.json"), false);
                source.method_9226(() -> class_2561.method_43470("config/idcardm_agency_services.json"), false);
                source.method_9226(() -> class_2561.method_43470("config/idcardm_permissions.json"), false);
                source.method_9226(() -> class_2561.method_43470("config/idcardm_pdrk_reports.json"), false);
                source.method_9226(() -> class_2561.method_43470("Quick commands list: /idcardm commands"), false);
                source.method_9226(() -> class_2561.method_43470("Guide book item: /idcardm guidebook"), false);
                source.method_9226(() -> class_2561.method_43470("Use: /idcardm guide <page>"), false);
                break;
        }
    }

    private void sendCommandList(class_2168 source) {
        source.method_9226(() -> class_2561.method_43470("=== IDCardM Command List ==="), false);
        source.method_9226(() -> class_2561.method_43470("/idcardm dbgui"), false);
        source.method_9226(() -> class_2561.method_43470("/idcardm guide <1-6>"), false);
        source.method_9226(() -> class_2561.method_43470("/idcardm guidebook"), false);
        source.method_9226(() -> class_2561.method_43470(
                "/idcardm records <id|license|gym|house|business> <player> [page] [filter]"
        ), false);
        source.method_9226(() -> class_2561.method_43470(
                "/idcardm records <saman_total|saman_unpaid|wanted_total> [page] [filter]"
        ), false);
        source.method_9226(() -> class_2561.method_43470("/idcardm records wanted [page] [filter]"), false);
        source.method_9226(() -> class_2561.method_43470(
                "/idcardm staffweek show <agency> | nominate <agency> <player> [reason] | clear <agency>"
        ), false);
        source.method_9226(() -> class_2561.method_43470(
                "/idcardm marriage accept <request_id> | /idcardm marriage decline <request_id>"
        ), false);
        source.method_9226(() -> class_2561.method_43470(
                "/idcardm give <player> <id|license|boss|gym_leader|custom|house|business>"
        ), false);
        source.method_9226(() -> class_2561.method_43470("/idcardm test_marriage_dummy <player> [dummy_name]"), false);
        source.method_9226(() -> class_2561.method_43470(
                "/idcardm give <player> <admin_tablet|jpj_tablet|jpn_tablet|marriage_tablet|masjid_tablet|polis_tablet|real_estate_tablet|rea_location_marker|mahkamah_tablet|banker_tablet|penjara_tablet|bengkel_tablet|delivery_tablet|rkstar_tablet|7e_tablet|mm_tablet|hr_tablet|medic_tablet|idm_tablet|mprk_tablet|election_tablet|bs_coin|bounty_rope|drag_rope|radio|vehicle_packer|vehicle_packer_bengkel|radio_block|sevene_counter|vending_machine|polis_counter|sispa_counter|jpj_counter|medic_counter|ballot_box|nomination_box|election_billboard|bank_atm|tabung_masjid>"
        ), false);
        source.method_9226(() -> class_2561.method_43470(
                "/idcardm medicqueue ... (disabled, guna /idcardm queue ... medic)"
        ), false);
        source.method_9226(() -> class_2561.method_43470(
                "/idcardm queue take|mynumber|status|next|reset <agency>"
        ), false);
        source.method_9226(() -> class_2561.method_43470("/idcardm setfield <player> <type> <field> <value>"), false);
        source.method_9226(() -> class_2561.method_43470("/idcardm setphoto <player> <type> <url>"), false);
        source.method_9226(() -> class_2561.method_43470("/idcardm radio seturl|clearurl <player> [url]"), false);
        source.method_9226(() -> class_2561.method_43470("/idcardm tabname hide|rp|show <player>"), false);
        source.method_9226(() -> class_2561.method_43470("/idcardm nametag hide|rp|show <player>"), false);
        source.method_9226(() -> class_2561.method_43470(
                "/voice <status|personal|whisper|normal|shout|shouting|blast>"
        ), false);
        source.method_9226(() -> class_2561.method_43470("/idcardm editor add/remove <player> | list"), false);
        source.method_9226(() -> class_2561.method_43470("/idcardm agency list"), false);
        source.method_9226(() -> class_2561.method_43470("/idcardm agency <agency> add/remove <player> | list"), false);
        source.method_9226(() -> class_2561.method_43470(
                "/idcardm hr <list|assign|fire|promote|demote|set_leader|unset_leader|payroll_list|payroll_set|payroll_reset> <agency> [player]"
        ), false);
        source.method_9226(() -> class_2561.method_43470("/idcardm listplayer <agency>"), false);
        source.method_9226(() -> class_2561.method_43470("/reportpolis <mesej>"), false);
        source.method_9226(() -> class_2561.method_43470("/kaunterpolis <mesej>"), false);
    }

    private void giveGuideBook(class_2168 source, class_3222 player) {
        class_1799 book = createGuideWrittenBook();
        // The add result is not checked, so a book that does not fit is not dropped.
        player.method_31548().method_7394(book);
        // The profile is ensured before the auto-issue check, which receives the resulting
        // snapshot.
        PlayerProfileStore.ProfileSnapshot snapshot = PlayerProfileStore.ensurePlayer(player);
        tryAutoIssueIdCard(player, snapshot, true);
        source.method_9226(() -> class_2561.method_43470(
                "Guide Book diberikan. Guna /idcardm guide 1-6 untuk rujukan cepat."
        ), false);
    }

    private class_1799 createGuideWrittenBook() {
        class_1799 book = new class_1799(class_1802.field_8360);
        try {
            String title = "IDCardM Guide";
            String author = "IDCardM";
            List<String> pageTexts = List.of(
                    "IDCardM Guide\n\nTablets: admin/jpj/jpn/marriage/polis/re/7e/hr/medic + idm menu tablet.",
                    "Cards: id, license, boss, gym_leader, house, business, marriage.\nGym Leader card uses same display flow as ID card.",
                    "Give tablets: /idcardm give <player> admin_tablet|jpj_tablet|jpn_tablet|marriage_tablet|masjid_tablet|polis_tablet|real_estate_tablet|rea_location_marker|mahkamah_tablet|banker_tablet|penjara_tablet|bengkel_tablet|delivery_tablet|rkstar_tablet|7e_tablet|mm_tablet|hr_tablet|medic_tablet\nGive currency: /idcardm give <player> bs_coin\nGive tools: /idcardm give <player> bounty_rope|drag_rope|radio|vehicle_packer|vehicle_packer_bengkel\nGive blocks: /idcardm give <player> sevene_counter|vending_machine|radio_block|polis_counter|sispa_counter|jpj_counter|medic_counter|ballot_box|nomination_box|election_billboard|bank_atm|tabung_masjid\nRecords: /idcardm records <id|license|gym|house|business> <player> [page] [filter]\nRanking: /idcardm records <saman_total|saman_unpaid|wanted_total> [page] [filter]\nWanted: /idcardm records wanted [page] [filter]",
                    "JPJ Flow: 1) Issue license card.\n2) Renew license expiry.",
                    "JPJ Flow: 3) Check license, add summons, pay summon(s).\nAll actions are logged.",
                    "Shop 7E: kaunter staff = sevene_counter, buyer = vending_machine.\nShop M&M: accessories + fashion + armor.\nAlias H&M auto jadi M&M.\nTopup role: /idcardm agency 7e add <player>.",
                    "JPJ Counter: use jpj_counter untuk semak saman sendiri (public self-check).",
                    "Medic Queue: guna /idcardm queue <take|mynumber|status|next|reset> medic."
            );
            // On null content or any exception the guide becomes a plain stack of another item
            // with no pages.
            Object content = buildWrittenBookContentReflective(title, author, pageTexts);
            if (content != null) {
                class_9331<Object> key = class_9334.field_49606;
                book.method_57379(key, content);
                return book;
            }
            return new class_1799(class_1802.field_8674);
        } catch (Exception ignored) {
            return new class_1799(class_1802.field_8674);
        }
    }

    private class_1799 createShiftSlipBook(
            String playerName,
            String agency,
            int actionsRecorded,
            String summary
    ) {
        class_1799 book = new class_1799(class_1802.field_8360);
        try {
            // A null or blank name shows as "Unknown". Other names are trimmed.
            String safePlayer = (playerName == null || playerName.isBlank())
                    ? "Unknown"
                    : playerName.trim();
            String agencyName = ShiftStore.displayAgencyName(agency);
            String title = "Shift Slip | " + agencyName;
            String author = "IDCardM";
            List<String> pageTexts = List.of(
                    "Shift Slip\n\nStaff: " + safePlayer + "\nAgency: " + agencyName + "\nTarikh: " + LocalDate.now(),
                    "Ringkasan Shift\n\n" + ((summary == null || summary.isBlank()) ? "Tiada ringkasan." : summary),
                    "Prestasi\n\nJumlah tindakan direkod: " + Math.max(0, actionsRecorded) + "\nSimpan slip ini sebagai rekod kerja harian anda."
            );
            Object content = buildWrittenBookContentReflective(title, author, pageTexts);
            if (content != null) {
                class_9331<Object> key = class_9334.field_49606;
                book.method_57379(key, content);
                return book;
            }
            // Without written content the slip becomes a stack of a different item with no text,
            // so the shift details are not kept.
            return new class_1799(class_1802.field_8407);
        } catch (Exception ignored) {
            return new class_1799(class_1802.field_8407);
        }
    }

    private void giveSummonsReceipt(
            class_3222 receiver,
            String receiptType,
            String targetName,
            String officerName,
            String issuerAgency,
            String summary
    ) {
        // A null receiver gets no receipt and no message.
        if (receiver == null) {
            return;
        }
        class_1799 receipt = createSummonsReceiptBook(
                receiptType,
                targetName,
                officerName,
                issuerAgency,
                summary
        );
        // Nothing is given and no message is sent for an empty receipt stack.
        if (receipt.method_7960()) {
            return;
        }
        boolean added = receiver.method_31548().method_7394(receipt);
        // When the inventory add fails and the stack still holds items, it is dropped at the
        // player instead of being lost. The notice below is sent in both cases.
        if (!added && !receipt.method_7960()) {
            receiver.method_7328(receipt, false);
        }
        receiver.method_43496(class_2561.method_43470(
                "[RESIT] Resit saman diberikan ke inventory."
        ));
    }

    private class_1799 createSummonsReceiptBook(
            String receiptType,
            String targetName,
            String officerName,
            String issuerAgency,
            String summary
    ) {
        String safeType = (receiptType == null || receiptType.isBlank()) ? "RESIT_SAMAN" : receiptType.trim();
        String safeTarget = (targetName == null || targetName.isBlank()) ? "Unknown" : targetName.trim();
        String safeOfficer = (officerName == null || officerName.isBlank()) ? "Unknown" : officerName.trim();
        // Agency is upper-cased with Locale.ROOT so the result does not depend on the server's
        // default locale.
        String safeAgency = (issuerAgency == null || issuerAgency.isBlank()) ? "JPJ" : issuerAgency.trim().toUpperCase(java.util.Locale.ROOT);
        String safeSummary = (summary == null || summary.isBlank()) ? "-" : summary.trim();
        // now() is called separately here and for the receipt number, so the two can land on
        // different seconds.
        String issuedAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // The receipt number is the issue time plus the hash of target and summary in hex. A hash
        // of 255 gives "SMN-<yyyyMMddHHmmss>-FF". Identical target and summary in the same second
        // give the same number. Math.abs of Integer.MIN_VALUE stays negative, and toHexString then
        // prints "80000000".
        String receiptNo = "SMN-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + "-" + Integer.toHexString(Math.abs((safeTarget + safeSummary).hashCode())).toUpperCase(java.util.Locale.ROOT);
        class_1799 book = new class_1799(class_1802.field_8360);
        try {
            String title = "Resit Saman | " + safeAgency;
            String author = "IDCardM";
            List<String> pageTexts = List.of(
                    "Resit Saman\n\nNo Resit: " + receiptNo + "\nJenis: " + safeType + "\nAgensi: " + safeAgency + "\nTarikh: " + issuedAt,
                    "Butiran\n\nTarget: " + safeTarget + "\nPegawai: " + safeOfficer + "\nRingkasan: " + safeSummary,
                    "Nota\n\nResit ini dijana automatik oleh sistem IDCardM untuk rekod saman."
            );
            Object content = buildWrittenBookContentReflective(title, author, pageTexts);
            if (content != null) {
                class_9331<Object> key = class_9334.field_49606;
                book.method_57379(key, content);
                return book;
            }
        } catch (Exception ignored) {
        }
        // Reached when the written content could not be built or any step threw. The item then
        // carries a text component with agency and type instead of pages.
        class_1799 fallback = new class_1799(class_1802.field_8407);
        fallback.method_57379(
                class_9334.field_49631,
                class_2561.method_43470("Resit Saman | " + safeAgency + " | " + safeType)
        );
        return fallback;
    }

    private class_1799 createMedicPinkBook(
            String targetName,
            String officerName,
            String status,
            String notes
    ) {
        String safeTarget = (targetName == null || targetName.isBlank()) ? "Unknown" : targetName.trim();
        String safeOfficer = (officerName == null || officerName.isBlank()) ? "Unknown" : officerName.trim();
        String safeStatus = (status == null || status.isBlank()) ? "PENDING" : status.trim();
        String safeNotes = (notes == null || notes.isBlank()) ? "-" : notes.trim();
        String issuedAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        class_1799 book = new class_1799(class_1802.field_8360);
        try {
            String title = "Buku Pink | Daftar Anak";
            String author = "Medic";
            List<String> pageTexts = List.of(
                    "Buku Pink\n\nDokumen RP daftar anak.\nTarget/penjaga: " + safeTarget + "\nPegawai Medic: " + safeOfficer + "\nTarikh: " + issuedAt,
                    "Status Pendaftaran\n\nStatus: " + safeStatus + "\n\nCatatan:\n" + trimWords(safeNotes, 90),
                    "Nota RP\n\nSimpan buku ini sebagai rekod sementara pendaftaran anak / rawatan berkaitan kelahiran sehingga dokumen rasmi lain dikeluarkan."
            );
            Object content = buildWrittenBookContentReflective(title, author, pageTexts);
            if (content != null) {
                class_9331<Object> key = class_9334.field_49606;
                book.method_57379(key, content);
                // The success path also sets this component, so both outcomes carry the same
                // label.
                book.method_57379(class_9334.field_49631, class_2561.method_43470("Buku Pink | Daftar Anak"));
                return book;
            }
        } catch (Exception ignored) {
        }
        class_1799 fallback = new class_1799(class_1802.field_8407);
        fallback.method_57379(class_9334.field_49631, class_2561.method_43470("Buku Pink | Daftar Anak"));
        return fallback;
    }

    // Builds the written-book content by trying each constructor of the component class until one succeeds.
    private Object buildWrittenBookContentReflective(String title, String author, List<String> pageTexts) {
        try {
            // These classes are looked up by name at runtime. If either is absent, the exception
            // is caught and null is returned, and every caller then builds its fallback item.
            Class<?> writtenClass = Class.forName("net.minecraft.world.item.component.WrittenBookContent");
            Class<?> filterableClass = Class.forName("net.minecraft.server.network.Filterable");
            List<Object> pageComponents = new ArrayList<>();
            List<Object> pageFilterables = new ArrayList<>();
            for (String text : pageTexts) {
                class_2561 c = class_2561.method_43470(text);
                pageComponents.add(c);
                // A page whose wrapper comes back null is left out of pageFilterables, so that
                // list can be shorter than pageTexts or empty.
                Object fc = makeFilterable(filterableClass, c);
                if (fc != null) {
                    pageFilterables.add(fc);
                }
            }
            // May be null. Constructors that need a Filterable title are then skipped.
            Object titleFilterable = makeFilterable(filterableClass, title);
            // Constructors are tried in the order reflection reports them, and the first one that
            // builds an object wins.
            Constructor<?>[] ctors = writtenClass.getDeclaredConstructors();
            for (Constructor<?> ctor : ctors) {
                // Makes non-public constructors callable too.
                ctor.setAccessible(true);
                Object v = tryInstantiateWrittenContentCtor(
                        ctor,
                        title,
                        author,
                        titleFilterable,
                        pageComponents,
                        pageFilterables
                );
                if (v != null) {
                    return v;
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    // Fills constructor arguments by parameter type; returns null if a parameter cannot be matched.
    private Object tryInstantiateWrittenContentCtor(
            Constructor<?> ctor,
            String title,
            String author,
            Object titleFilterable,
            List<Object> pageComponents,
            List<Object> pageFilterables
    ) {
        Class<?>[] types = ctor.getParameterTypes();
        java.lang.reflect.Type[] genericTypes = ctor.getGenericParameterTypes();
        Object[] args = new Object[types.length];
        int stringIndex = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            String tn = t.getName();
            if (tn.equals("java.lang.String")) {
                // The first String parameter gets the title, the second the author, and any later
                // ones an empty string, so this assumes title is declared before author.
                args[i] = (stringIndex == 0) ? title : (stringIndex == 1) ? author : "";
                stringIndex++;
                continue;
            }
            // Every int gets 0 and every boolean false, whatever the parameter stands for.
            if (tn.equals("int") || tn.equals("java.lang.Integer")) {
                args[i] = 0;
                continue;
            }
            if (tn.equals("boolean") || tn.equals("java.lang.Boolean")) {
                args[i] = false;
                continue;
            }
            if (List.class.isAssignableFrom(t)) {
                String generic = genericTypeName(genericTypes, i);
                // Filterable is tested before Component because a name such as
                // List<Filterable<Component>> contains both. Testing Component first would pass
                // raw components where wrapped pages are expected.
                if (generic.contains("Filterable")) {
                    // With no wrapped pages this constructor is rejected rather than given an
                    // empty page list.
                    if (pageFilterables.isEmpty()) {
                        return null;
                    }
                    args[i] = pageFilterables;
                } else if (generic.contains("Component")) {
                    args[i] = pageComponents;
                } else if (generic.contains("String")) {
                    // Pages are turned into text with toString, so this form depends on what the
                    // component's toString returns.
                    args[i] = pageComponents.stream().map(Object::toString).toList();
                } else {
                    // If the element type is unknown or its name could not be read, wrapped pages
                    // are used when there are any, otherwise raw components.
                    args[i] = pageFilterables.isEmpty() ? pageComponents : pageFilterables;
                }
                continue;
            }
            // A non-list Filterable parameter is taken to be the title. Without a wrapped title
            // this constructor is skipped.
            if (tn.contains("Filterable")) {
                if (titleFilterable == null) {
                    return null;
                }
                args[i] = titleFilterable;
                continue;
            }
            // Any other parameter type rejects this constructor, and the caller moves on to the
            // next one.
            return null;
        }
        try {
            // A constructor whose argument types matched can still throw. That also yields null,
            // so the next candidate is tried.
            return ctor.newInstance(args);
        } catch (Exception ignored) {
            return null;
        }
    }

    private String genericTypeName(java.lang.reflect.Type[] genericTypes, int index) {
        // The generic type array can be shorter than getParameterTypes for some constructors. An
        // index outside it returns "", which sends the List branch to its fallback.
        if (genericTypes == null || index < 0 || index >= genericTypes.length) {
            return "";
        }
        java.lang.reflect.Type gt = genericTypes[index];
        if (gt instanceof ParameterizedType pt) {
            return pt.getTypeName();
        }
        return gt == null ? "" : gt.getTypeName();
    }

}
