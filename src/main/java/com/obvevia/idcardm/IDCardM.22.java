package com.obvevia.idcardm;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.net.DatabaseRecordPageS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.JpjSummonsFallbackStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;

public class IDCardM implements ModInitializer {
    /**
     * Running per-player sums built while merging summons sources. Entries are changed in place
     * after computeIfAbsent.
     */
    private static final class SummonsRankingAccumulator {
        private String name = "";
        private int total = 0;
        private int unpaid = 0;
    }

    private record SummonsRankingRow(String name, int total, int unpaid) {}

    private record WantedRankingRow(String name, int wantedLevel, String criminalRecord) {}

    /**
     * Answers a paged record request with exactly one payload. The first argument is false on any
     * denial or lookup error. List modes (wanted, house and the delegated modes) need no target.
     * Every other mode needs an online target player and its own agency role.
     */
    private void handleDatabaseRecordPage(class_3222 requester, String rawMode, String rawTargetName, int rawPage, String rawFilter) {
        // A null mode becomes empty. It then matches no list mode and ends at the target check or
        // at "Invalid mode".
        String mode = rawMode == null ? "" : rawMode.trim().toLowerCase();
        String targetName = rawTargetName == null ? "" : rawTargetName.trim();
        String filter = rawFilter == null ? "" : rawFilter.trim();
        // Raising the page to at least 1 here keeps the later page arithmetic from going negative.
        int page = Math.max(1, rawPage);
        if (mode.equals("wanted") || mode.equals("wanted_list") || mode.equals("wantedlist")) {
            if (!AgencyPermissionStore.canUsePolis(requester)) {
                ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, "wanted", "", "", "Access denied: POLIS role required."));
                return;
            }
            String needle = filter.toLowerCase(Locale.ROOT);
            List<String> baseLines = new ArrayList<>();
            for (IdCardData card : CardStore.listByType("id")) {
                if (card == null || card.fields == null) {
                    continue;
                }
                // A card with no police_flag counts as cleared and is skipped. The flag is
                // compared in lower case.
                String flag = safeText(card.fields.getOrDefault("police_flag", "cleared")).toLowerCase(Locale.ROOT);
                if (!flag.equals("wanted") && !flag.equals("watchlist")) {
                    continue;
                }
                // The display name falls back from ownerName to ownerUsername to ownerUuid. It may
                // still be blank, and the card is then listed with an empty owner.
                String owner = safeText(card.ownerName);
                if (owner.isBlank()) {
                    owner = safeText(card.ownerUsername);
                }
                if (owner.isBlank()) {
                    owner = safeText(card.ownerUuid);
                }
                String criminal = safeText(card.fields.getOrDefault("criminal_record", "unknown"));
                String notes = safeText(card.fields.getOrDefault("criminal_notes", ""));
                int wantedLevel = parseWantedLevel(card);
                String line = owner + " | flag=" + flag + " | " + formatWantedLevel(wantedLevel) + " | record=" + criminal;
                if (!notes.isBlank()) {
                    // Only the last line of the notes is shown. If that line is blank, no note is
                    // added, even when earlier lines have text.
                    String[] noteLines = notes.split("\n");
                    String last = noteLines[noteLines.length - 1].trim();
                    if (!last.isBlank()) {
                        line = line + " | note=" + last;
                    }
                }
                // The filter is matched against the whole rendered line, so it can hit the owner,
                // flag, level, record or note.
                if (!needle.isEmpty() && !line.toLowerCase(Locale.ROOT).contains(needle)) {
                    continue;
                }
                baseLines.add(line);
            }
            // Sorting the rendered lines orders them mainly by owner name, since every line starts
            // with it.
            baseLines.sort(String::compareToIgnoreCase);
            int pageSize = 8;
            int total = baseLines.size();
            // There is always at least one page. An empty list gives page 1/1 with from == to ==
            // 0, and that sends the empty-page message. For example, 17 matches give 3 pages, and
            // page 3 covers indices 16 to 17.
            int totalPages = Math.max(1, (int) Math.ceil((double) total / pageSize));
            // Out-of-range requests are clamped, so a page past the end shows the last page
            // instead of nothing.
            int current = Math.min(Math.max(1, page), totalPages);
            int from = (current - 1) * pageSize;
            int to = Math.min(total, from + pageSize);
            String summary = "Wanted List page " + current + "/" + totalPages + " (matches=" + total + ")";
            StringBuilder entries = new StringBuilder();
            for (int i = from; i < to; i++) {
                if (!entries.isEmpty()) {
                    entries.append('\n');
                }
                // The number is the position in the whole sorted list, not within the page: page 2
                // starts at #9.
                entries.append("#").append(i + 1).append(" ").append(baseLines.get(i));
            }
            // The message text is set only when the chosen page has no entries.
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(true, "wanted", summary, entries.toString(), from >= to ? "No wanted records for this page/filter." : ""));
            return;
        }
        if (mode.equals("bengkel_detect") || mode.equals("workshop_detect") || mode.equals("tow_detect")) {
            sendBengkelVehicleDetect(requester, page, filter);
            return;
        }
        if (mode.equals("bengkel_map") || mode.equals("workshop_map") || mode.equals("tow_map")) {
            sendBengkelVehicleMap(requester, filter);
            return;
        }
        if (mode.equals("bengkel_history") || mode.equals("workshop_history") || mode.equals("tow_history")
                || mode.equals("bengkel_towed") || mode.equals("workshop_towed") || mode.equals("tow_towed")) {
            // The *_towed aliases pass true; the *_history aliases pass false.
            sendBengkelVehicleHistory(requester, page, filter, mode.contains("towed"));
            return;
        }
        if (mode.equals("suspicious") || mode.equals("suspicious_hub")) {
            sendSuspiciousActivityPage(requester, page, filter);
            return;
        }
        if (mode.equals("saman_total") || mode.equals("saman_unpaid")) {
            sendSummonsRankingPage(requester, mode, page, filter);
            return;
        }
        if (mode.equals("wanted_total")) {
            sendWantedTotalRankingPage(requester, page, filter);
            return;
        }
        if (mode.equals("house")) {
            if (!AgencyPermissionStore.canUseServiceAgency(requester, "perumahan")
                    && !AgencyPermissionStore.canManageServiceAgency(requester, "perumahan")) {
                ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, mode, "", "", "Access denied: Perumahan role required."));
                return;
            }

            String needle = filter.toLowerCase(Locale.ROOT);
            List<String> baseLines = new ArrayList<>();
            for (IdCardData card : CardStore.listByType("house")) {
                if (card == null || card.fields == null) {
                    continue;
                }
                // A stored "name" field wins even when blank; in that case the next fallback is
                // the username, not ownerName.
                String owner = safeText(card.fields.getOrDefault("name", card.ownerName));
                if (owner.isBlank()) {
                    owner = safeText(card.ownerUsername);
                }
                if (owner.isBlank()) {
                    owner = safeText(card.ownerUuid);
                }
                String lot = safeText(card.fields.getOrDefault("house_lot_no", "-"));
                String location = safeText(card.fields.getOrDefault("house_location", "-"));
                // With no staff location stored, the xyz column repeats the public location.
                String staffLocation = safeText(card.fields.getOrDefault("house_location_staff", location));
                String line = "owner=" + compactUiValue(owner, 14)
                        + " | lot=" + compactUiValue(lot, 12)
                        + " | area=" + compactUiValue(location, 26)
                        + " | xyz=" + compactUiValue(staffLocation, 24);
                // The filter runs on the compacted text, so it can only match what fits in each
                // truncated column.
                if (!needle.isEmpty() && !line.toLowerCase(Locale.ROOT).contains(needle)) {
                    continue;
                }
                baseLines.add(line);
            }

            baseLines.sort(String::compareToIgnoreCase);
            int pageSize = 8;
            int total = baseLines.size();
            int totalPages = Math.max(1, (int) Math.ceil((double) total / pageSize));
            int current = Math.min(Math.max(1, page), totalPages);
            int from = (current - 1) * pageSize;
            int to = Math.min(total, from + pageSize);

            String summary = "House Log page " + current + "/" + totalPages + " (matches=" + total + ")";
            StringBuilder entries = new StringBuilder();
            for (int i = from; i < to; i++) {
                if (!entries.isEmpty()) {
                    entries.append('\n');
                }
                entries.append("#").append(i + 1).append(" ").append(baseLines.get(i));
            }
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(true, mode, summary, entries.toString(), from >= to ? "Tiada rekod house untuk page/filter ini." : ""));
            return;
        }

        // Every mode from here on looks up one online player by the name given.
        if (targetName.isEmpty()) {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, mode, "", "", "Target player name is required."));
            return;
        }

        class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
        if (target == null) {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, mode, "", "", "Player not found: " + targetName));
            return;
        }

        String cardType;
        // Each card type has its own agency check. The requester is checked only after the target
        // is found, so a denied requester still learns whether the player is online.
        if (mode.equals("license")) {
            if (!AgencyPermissionStore.canUseJpj(requester)) {
                ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, mode, "", "", "Access denied: JPJ role required."));
                return;
            }
            cardType = "license";
        } else if (mode.equals("id")) {
            if (!AgencyPermissionStore.canUsePolis(requester)) {
                ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, mode, "", "", "Access denied: POLIS role required."));
                return;
            }
            cardType = "id";
        } else if (mode.equals("gym")) {
            if (!AgencyPermissionStore.canUsePokemonLeague(requester)) {
                ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, mode, "", "", "Access denied: Pokemon League role required."));
                return;
            }
            cardType = "gym_leader";
        } else if (mode.equals("business")) {
            if (!AgencyPermissionStore.canUseJpn(requester)) {
                ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, mode, "", "", "Access denied: JPN role required."));
                return;
            }
            cardType = "business";
        } else {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, mode, "", "", "Invalid mode. Use id/license/gym/house/business."));
            return;
        }

        // If the player has no card of the mapped type, that is reported as an error, not as an
        // empty page.
        IdCardData card = CardStore.getForPlayer(target, cardType);
        if (card == null) {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, mode, "", "", "No " + cardType + " card found for " + targetName + "."));
            return;
        }

        List<String> baseLines = new ArrayList<>();
        String needle = filter.toLowerCase();
        if (cardType.equals("license")) {
            String details = card.fields.getOrDefault("summons_details", "");
            if (!details.isBlank()) {
                for (String line : details.split("\n")) {
                    if (needle.isEmpty() || line.toLowerCase().contains(needle)) {
                        baseLines.add(line);
                    }
                }
            }
        } else if (cardType.equals("id")) {
            // The current status line comes first, ahead of the note lines. Each line is filtered
            // on its own, so the status can drop out while notes remain.
            String current = "record=" + card.fields.getOrDefault("criminal_record", "unknown")
                    + ", flag=" + card.fields.getOrDefault("police_flag", "cleared")
                    + ", " + formatWantedLevel(parseWantedLevel(card));
            if (needle.isEmpty() || current.toLowerCase().contains(needle)) {
                baseLines.add(current);
            }
            String notes = card.fields.getOrDefault("criminal_notes", "");
            if (!notes.isBlank()) {
                for (String line : notes.split("\n")) {
                    if (needle.isEmpty() || line.toLowerCase().contains(needle)) {
                        baseLines.add(line);
                    }
                }
            }
        } else if (cardType.equals("house")) {
            String info = "name=" + card.fields.getOrDefault("name", targetName)
                    + ", lot=" + card.fields.getOrDefault("house_lot_no", "-")
                    + ", location=" + card.fields.getOrDefault("house_location", "-");
            if (needle.isEmpty() || info.toLowerCase().contains(needle)) {
                baseLines.add(info);
            }
            String detail = "detail=" + card.fields.getOrDefault("house_detail", "-")
                    + ", status=" + card.fields.getOrDefault("house_status", "owned");
            if (needle.isEmpty() || detail.toLowerCase().contains(needle)) {
                baseLines.add(detail);
            }
            String notes = card.fields.getOrDefault("house_notes", "");
            if (!notes.isBlank()) {
                for (String line : notes.split("\n")) {
                    if (needle.isEmpty() || line.toLowerCase().contains(needle)) {
                        baseLines.add(line);
                    }
                }
            }
        } else if (cardType.equals("business")) {
            String info = "owner=" + card.fields.getOrDefault("owner_name", targetName)
                    + ", business=" + card.fields.getOrDefault("business_name", "-");
            if (needle.isEmpty() || info.toLowerCase().contains(needle)) {
                baseLines.add(info);
            }
            String dates = "registered=" + card.fields.getOrDefault("business_registered_date", "-")
                    + ", expiry=" + card.fields.getOrDefault("business_expiry_date", "-");
            if (needle.isEmpty() || dates.toLowerCase().contains(needle)) {
                baseLines.add(dates);
            }
            // business_notes is read only when the business_detail key is absent. A present but
            // blank business_detail shows no detail lines.
            String detail = card.fields.getOrDefault("business_detail", card.fields.getOrDefault("business_notes", ""));
            if (!detail.isBlank()) {
                for (String line : detail.split("\n")) {
                    if (needle.isEmpty() || line.toLowerCase().contains(needle)) {
                        baseLines.add(line);
                    }
                }
            }
        } else {
            String info = "type=" + card.fields.getOrDefault("gym_type", "unknown")
                    + ", badge=" + card.fields.getOrDefault("badge_name", "unknown")
                    + ", city=" + card.fields.getOrDefault("city", "unknown")
                    + ", rank=" + card.fields.getOrDefault("rank", "unknown");
            if (needle.isEmpty() || info.toLowerCase().contains(needle)) {
                baseLines.add(info);
            }
            String history = card.fields.getOrDefault("gym_history", "");
            if (!history.isBlank()) {
                for (String line : history.split("\n")) {
                    if (needle.isEmpty() || line.toLowerCase().contains(needle)) {
                        baseLines.add(line);
                    }
                }
            }
        }

        // Single-player records use 5 per page; the list and ranking views use 8.
        int pageSize = 5;
        int total = baseLines.size();
        int totalPages = Math.max(1, (int) Math.ceil((double) total / pageSize));
        int current = Math.min(Math.max(1, page), totalPages);
        int from = (current - 1) * pageSize;
        int to = Math.min(total, from + pageSize);
        // The summary repeats the name as typed, not the name of the player that was found.
        String summary = "Records [" + mode + "] " + targetName + " page " + current + "/" + totalPages + " (matches=" + total + ")";
        StringBuilder entries = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (!entries.isEmpty()) {
                entries.append('\n');
            }
            entries.append("#").append(i + 1).append(" ").append(baseLines.get(i));
        }
        ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(true, mode, summary, entries.toString(), from >= to ? "No records for this page/filter." : ""));
    }

    private void sendSummonsRankingPage(class_3222 requester, String mode, int page, String rawFilter) {
        // Either a JPJ or a POLIS role is enough for both summons rankings.
        if (!AgencyPermissionStore.canUseJpj(requester) && !AgencyPermissionStore.canUsePolis(requester)) {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, mode, "", "", "Access denied: JPJ atau POLIS role required."));
            return;
        }

        Map<String, SummonsRankingAccumulator> aggregate = new HashMap<>();
        accumulateSummonsRankingFromCards(aggregate, CardStore.listByType("license"));
        accumulateSummonsRankingFromCards(aggregate, CardStore.listByType("id"));
        for (JpjSummonsFallbackStore.FallbackRecord row : JpjSummonsFallbackStore.listRecords()) {
            if (row == null) {
                continue;
            }
            String key = safeText(row.playerId());
            if (key.isBlank()) {
                continue;
            }
            String name = safeText(row.playerName());
            if (name.isBlank()) {
                name = key;
            }
            int total = countTotalSummonsEntries(row.summonsDetails());
            // Unpaid is the larger of the count parsed from the details text and the stored
            // counter, with a negative counter treated as 0. For example, 2 unpaid lines and a
            // counter of 3 give 3, not 5.
            int unpaid = Math.max(countUnpaidSummons(row.summonsDetails()), Math.max(0, row.unpaidSummons()));
            SummonsRankingAccumulator acc = aggregate.computeIfAbsent(key, k -> new SummonsRankingAccumulator());
            // The first source to name a player wins; a fallback record only fills a name that is
            // still blank.
            if (acc.name.isBlank()) {
                acc.name = name;
            }
            // These totals add onto whatever the card passes already put under the same player id,
            // so one player seen in several sources gets a combined row.
            acc.total += total;
            acc.unpaid += unpaid;
        }

        String needle = rawFilter == null ? "" : rawFilter.trim().toLowerCase(Locale.ROOT);
        List<SummonsRankingRow> rows = new ArrayList<>();
        for (Map.Entry<String, SummonsRankingAccumulator> entry : aggregate.entrySet()) {
            SummonsRankingAccumulator acc = entry.getValue();
            if (acc == null) {
                continue;
            }
            // Each ranking leaves out players whose count for that ranking is zero.
            if ("saman_total".equals(mode) && acc.total <= 0) {
                continue;
            }
            if ("saman_unpaid".equals(mode) && acc.unpaid <= 0) {
                continue;
            }
            // A row with no name shows its aggregate key instead.
            String name = acc.name == null || acc.name.isBlank() ? entry.getKey() : acc.name;
            String line = name + " | total=" + acc.total + " | unpaid=" + acc.unpaid;
            // The filter sees the same text as the rendered entry, so it can match the totals as
            // well as the name.
            if (!needle.isBlank() && !line.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            rows.add(new SummonsRankingRow(name, acc.total, acc.unpaid));
        }

        if ("saman_unpaid".equals(mode)) {
            // Unpaid view: most unpaid first, then most total, then name ignoring case. The total
            // view swaps the first two keys.
            rows.sort(Comparator.comparingInt(SummonsRankingRow::unpaid).reversed()
                    .thenComparing(Comparator.comparingInt(SummonsRankingRow::total).reversed())
                    .thenComparing(SummonsRankingRow::name, String.CASE_INSENSITIVE_ORDER));
        } else {
            rows.sort(Comparator.comparingInt(SummonsRankingRow::total).reversed()
                    .thenComparing(Comparator.comparingInt(SummonsRankingRow::unpaid).reversed())
                    .thenComparing(SummonsRankingRow::name, String.CASE_INSENSITIVE_ORDER));
        }

        int pageSize = 8;
        int total = rows.size();
        int totalPages = Math.max(1, (int) Math.ceil((double) total / pageSize));
        int current = Math.min(Math.max(1, page), totalPages);
        int from = (current - 1) * pageSize;
        int to = Math.min(total, from + pageSize);
        String title = "saman_unpaid".equals(mode) ? "Saman Belum Bayar" : "Total Saman";
        String summary = "Ranking " + title + " page " + current + "/" + totalPages + " (matches=" + total + ")";

        StringBuilder entries = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (!entries.isEmpty()) {
                entries.append('\n');
            }
            SummonsRankingRow row = rows.get(i);
            entries.append("#").append(i + 1)
                    .append(" ").append(row.name())
                    .append(" | total=").append(row.total())
                    .append(" | unpaid=").append(row.unpaid());
        }
        ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(
                true,
                mode,
                summary,
                entries.toString(),
                from >= to ? "No summons ranking for this page/filter." : ""
        ));
    }

    private void sendWantedTotalRankingPage(class_3222 requester, int page, String rawFilter) {
        if (!AgencyPermissionStore.canUsePolis(requester)) {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, "wanted_total", "", "", "Access denied: POLIS role required."));
            return;
        }

        String needle = rawFilter == null ? "" : rawFilter.trim().toLowerCase(Locale.ROOT);
        List<WantedRankingRow> rows = new ArrayList<>();
        for (IdCardData card : CardStore.listByType("id")) {
            if (card == null || card.fields == null) {
                continue;
            }
            String flag = safeText(card.fields.getOrDefault("police_flag", "cleared")).toLowerCase(Locale.ROOT);
            // Only "wanted" counts here. Watchlist cards appear in the wanted list but not in this
            // ranking.
            if (!flag.equals("wanted")) {
                continue;
            }
            String name = safeText(card.ownerName);
            if (name.isBlank()) {
                name = safeText(card.ownerUsername);
            }
            if (name.isBlank()) {
                name = safeText(card.ownerUuid);
            }
            // Unlike the wanted list, cards with no name at all are dropped from the ranking.
            if (name.isBlank()) {
                continue;
            }
            int wantedLevel = parseWantedLevel(card);
            String criminal = safeText(card.fields.getOrDefault("criminal_record", "unknown"));
            String line = name + " | level=" + wantedLevel + "/5 | record=" + criminal;
            if (!needle.isBlank() && !line.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            rows.add(new WantedRankingRow(name, wantedLevel, criminal));
        }

        // Highest level first; equal levels are ordered by name ignoring case.
        rows.sort(Comparator.comparingInt(WantedRankingRow::wantedLevel).reversed()
                .thenComparing(WantedRankingRow::name, String.CASE_INSENSITIVE_ORDER));

        int pageSize = 8;
        int total = rows.size();
        int totalPages = Math.max(1, (int) Math.ceil((double) total / pageSize));
        int current = Math.min(Math.max(1, page), totalPages);
        int from = (current - 1) * pageSize;
        int to = Math.min(total, from + pageSize);

        String summary = "Ranking Total Wanted page " + current + "/" + totalPages + " (matches=" + total + ")";
        StringBuilder entries = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (!entries.isEmpty()) {
                entries.append('\n');
            }
            WantedRankingRow row = rows.get(i);
            entries.append("#").append(i + 1)
                    .append(" ").append(row.name())
                    .append(" | level=").append(row.wantedLevel()).append("/5")
                    .append(" | record=").append(row.criminalRecord());
        }

        ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(
                true,
                "wanted_total",
                summary,
                entries.toString(),
                from >= to ? "No wanted ranking for this page/filter." : ""
        ));
    }

}
