/*
 * Runs the login side of the server: daily reward claims and status, a spawn-location choice on
 * rejoin, hub, daily-reward and ranking menus, and a delayed health change after some spawns.
 * Command handlers and the join, disconnect, respawn and tick hooks share one
 * DailyLoginRewardStore, one PlayerSessionStore and the pendingHalfHealthTicks map owned by each
 * instance. Disconnect stores the last position that a later join offers back through
 * LoginLocationMenu. Each menu is a class_747 factory whose lambdas call back into this class, so
 * menus can chain into one another. Respawns and the spawn-terminal choice queue players in
 * pendingHalfHealthTicks, which tick counts down before applyConfiguredHalfHealthNow runs.
 */
package com.obvevia.idloginm;

import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.config.RuntimeConfigStore;
import com.obvevia.idcardm.store.AgencyStaffWeekStore;
import com.obvevia.idcardm.store.BountyCaptureLeaderboardStore;
import com.obvevia.idcardm.store.JpjSummonsFallbackStore;
import com.obvevia.idloginm.menu.DailyRewardMenu;
import com.obvevia.idloginm.menu.IdLoginHubMenu;
import com.obvevia.idloginm.menu.IdLoginRankingMenu;
import com.obvevia.idloginm.reward.DailyLoginRewardStore;
import com.obvevia.idloginm.session.LoginLocationMenu;
import com.obvevia.idloginm.session.PlayerSessionStore;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_747;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class IDLoginM {
    /**
     * Used twice by sendDiscord: as the click target of the styled text and again as plain text on
     * the next line.
     */
    private static final String DISCORD_URL = "https://discord.gg/yourserver";

    /**
     * Claims and status checks key on the player's UUID and LocalDate.now(), so the day boundary
     * follows the JVM's default time zone.
     */
    private final DailyLoginRewardStore dailyRewardStore = new DailyLoginRewardStore();
    /**
     * Holds which players are known and where each last logged out; showLoginChoiceMenu and the
     * teleport callbacks read what onPlayerDisconnect writes.
     */
    private final PlayerSessionStore sessionStore = new PlayerSessionStore();
    /**
     * Player UUID to ticks left before the half-health step; put overwrites, so rescheduling a
     * queued player restarts the countdown.
     */
    private final Map<UUID, Integer> pendingHalfHealthTicks = new HashMap<>();
    /**
     * tick lowers the value by one per call until 0 and applies on the following call, so 10 means
     * the step runs on the 11th tick call after scheduling.
     */
    private static final int HALF_HEALTH_DELAY_TICKS = 10;

    /**
     * The store claim comes first and items are given only when it succeeds; the return value is 1
     * on a claim and 0 when the day was already claimed. claimDailyRewardFromMenu repeats these
     * steps, so a change here likely belongs there too.
     */
    public int claimDailyReward(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        DailyLoginRewardStore.ClaimResult result = dailyRewardStore.claim(player.method_5667(), LocalDate.now());
        if (!result.ok()) {
            player.method_7353(class_2561.method_43470("[IDLoginM] Daily reward sudah di-claim hari ini. Streak semasa: " + result.streak()), true);
            return 0;
        }
        // Rolled fresh at claim time, independent of any preview built by openDailyRewardMenu.
        RewardPayout payout = createDailyRewardPayout();
        giveRewardItems(player, payout.entries());

        String msg = "[IDLoginM] Daily reward claimed: " + payout.summary() + " | streak " + result.streak();
        if (payout.lucky()) msg += " | lucky 50%";
        if (result.milestone()) msg += " (Milestone mingguan)";
        player.method_7353(class_2561.method_43470(msg), true);
        return 1;
    }

    /**
     * Returns 1 in both branches; only the text differs, and the unclaimed text adds the claim
     * command hint.
     */
    public int showDailyStatus(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        DailyLoginRewardStore.StatusResult status = dailyRewardStore.status(player.method_5667(), LocalDate.now());
        if (status.claimedToday()) {
            player.method_7353(class_2561.method_43470("[IDLoginM] Daily reward: SUDAH CLAIM hari ini | streak " + status.streak()), true);
        } else {
            player.method_7353(class_2561.method_43470("[IDLoginM] Daily reward: BELUM CLAIM | streak " + status.streak() + " | guna /idloginm daily claim"), true);
        }
        return 1;
    }

    /**
     * The CommandSyntaxException comes from method_9207 and goes back to Brigadier. The menu
     * passes through the same first-join and missing-location checks as on join, so this may open
     * nothing.
     */
    public int openLoginChoiceMenuNow(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        showLoginChoiceMenu(player);
        return 1;
    }

    public int openDailyRewardMenuNow(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        openDailyRewardMenu(player);
        return 1;
    }

    public int openHubMenuNow(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        openHubMenu(player);
        return 1;
    }

    /**
     * The status text is handled before the menu is opened; neither step depends on the other's
     * result.
     */
    public void onPlayerJoin(class_3222 player) {
        notifyDailyRewardStatus(player);
        showLoginChoiceMenu(player);
    }

    /**
     * Marking the player known here as well means the next join treats them as known even if
     * showLoginChoiceMenu never registered them. The dimension is stored as its identifier string,
     * which teleportToLastLogout later pastes into an execute command.
     */
    public void onPlayerDisconnect(class_3222 player) {
        sessionStore.markKnown(player.method_5667());
        String dimId = player.method_37908().method_27983().method_29177().toString();
        class_243 pos = player.method_19538();
        sessionStore.saveLogout(player.method_5667(), dimId, pos.field_1352, pos.field_1351, pos.field_1350);
    }

    /**
     * Only respawns with alive set to false queue the half-health step.
     */
    public void onPlayerRespawn(class_3222 player, boolean alive) {
        if (alive) return;
        scheduleHalfHealthOnSpawn(player);
    }

    /**
     * Finished entries are collected and removed after the loop, because removing from the map
     * while iterating its entrySet would break the iteration; setValue on an entry is allowed
     * during it.
     */
    public void tick(MinecraftServer server) {
        if (server == null) return;
        if (pendingHalfHealthTicks.isEmpty()) return;

        List<UUID> completed = new ArrayList<>();
        for (Map.Entry<UUID, Integer> entry : pendingHalfHealthTicks.entrySet()) {
            UUID playerId = entry.getKey();
            // A null count is treated as 0, so such an entry is applied on this very call.
            int ticksLeft = entry.getValue() == null ? 0 : entry.getValue();
            var player = server.method_3760().method_14602(playerId);
            // A player not found by UUID, for example one who logged out during the countdown, is
            // dropped, so the step never carries into a later session.
            if (player == null) {
                completed.add(playerId);
                continue;
            }
            if (ticksLeft > 0) {
                entry.setValue(ticksLeft - 1);
                continue;
            }
            // The config flag is checked again inside, so turning the option off during the
            // countdown cancels the effect while the entry is still removed.
            applyConfiguredHalfHealthNow(player);
            completed.add(playerId);
        }
        for (UUID playerId : completed) {
            pendingHalfHealthTicks.remove(playerId);
        }
    }

    /**
     * Only unclaimed days produce text; a claimed day stays silent on join.
     */
    private void notifyDailyRewardStatus(class_3222 player) {
        DailyLoginRewardStore.StatusResult status = dailyRewardStore.status(player.method_5667(), LocalDate.now());
        if (!status.claimedToday()) {
            player.method_7353(class_2561.method_43470("[IDLoginM] Daily reward tersedia. Guna /idloginm daily claim"), true);
        }
    }

    private void showLoginChoiceMenu(class_3222 player) {
        if (player == null) return;
        UUID id = player.method_5667();
        // First join only registers the player; the choice menu appears from the next login on.
        if (!sessionStore.isKnown(id)) {
            sessionStore.markKnown(id);
            return;
        }

        // A known player with no stored logout gets no menu.
        PlayerSessionStore.Location last = sessionStore.getLastLogout(id);
        if (last == null) return;

        // The factory ignores its own player argument and uses the captured player. Of the two
        // callbacks, only the spawn-terminal one queues the half-health step.
        player.method_17355(new class_747(
                (syncId, inventory, p) -> new LoginLocationMenu(
                        syncId,
                        inventory,
                        () -> teleportToLastLogout(player),
                        () -> teleportToSpawnTerminal(player)
                ),
                class_2561.method_43470("IDLoginM - Choose Spawn Location")
        ));
    }

    /**
     * The last callback reopens the login choice, which is still subject to the first-join and
     * missing-location checks in showLoginChoiceMenu.
     */
    private void openHubMenu(class_3222 player) {
        if (player == null) return;
        player.method_17355(new class_747(
                (syncId, inventory, p) -> new IdLoginHubMenu(
                        syncId,
                        inventory,
                        () -> openRankingMenu(player),
                        () -> sendUpdates(player),
                        () -> sendDiscord(player),
                        () -> openDailyRewardMenu(player),
                        () -> showLoginChoiceMenu(player)
                ),
                class_2561.method_43470("IDLoginM Hub")
        ));
    }

    /**
     * Status and preview are fixed when the menu opens. The preview is its own random roll, so the
     * items claimed later can differ from those shown, and a claim from this menu does not refresh
     * the claimed flag or streak it displays.
     */
    private void openDailyRewardMenu(class_3222 player) {
        if (player == null) return;
        DailyLoginRewardStore.StatusResult status = dailyRewardStore.status(player.method_5667(), LocalDate.now());
        RewardPayout preview = createDailyRewardPayout();
        player.method_17355(new class_747(
                (syncId, inventory, p) -> new DailyRewardMenu(
                        syncId,
                        inventory,
                        () -> claimDailyRewardFromMenu(player),
                        () -> sendDailyRewardStatusSummary(player),
                        () -> openHubMenu(player),
                        status.claimedToday(),
                        status.streak(),
                        previewAsMenu(preview)
                ),
                class_2561.method_43470("IDLoginM Daily Reward")
        ));
    }

    /**
     * All six line lists are built at open time, so the board shows the stores as they were when
     * opened.
     */
    private void openRankingMenu(class_3222 player) {
        if (player == null) return;
        player.method_17355(new class_747(
                (syncId, inventory, p) -> new IdLoginRankingMenu(
                        syncId,
                        inventory,
                        () -> openHubMenu(player),
                        buildDailyRankingLines(player.method_51469().method_8503()),
                        buildBountyRankingLines(),
                        buildSummonsTotalRankingLines(),
                        buildSummonsUnpaidRankingLines(),
                        buildWantedTotalRankingLines(),
                        buildBestStaffByAgencyLines()
                ),
                class_2561.method_43470("IDLoginM Ranking Board")
        ));
    }

    /**
     * Takes up to 10 entries. An online player shows their current name; an offline UUID is cut to
     * 8 characters plus "...". An id that fails to parse as a UUID lands in the empty catch and is
     * shown in full.
     */
    private List<String> buildDailyRankingLines(MinecraftServer server) {
        List<DailyLoginRewardStore.LeaderboardEntry> top = dailyRewardStore.topStreaks(10);
        List<String> lines = new ArrayList<>();
        if (top.isEmpty()) return lines;

        for (int i = 0; i < top.size(); i++) {
            DailyLoginRewardStore.LeaderboardEntry row = top.get(i);
            String name = row.playerId();
            try {
                UUID id = UUID.fromString(row.playerId());
                var online = server.method_3760().method_14602(id);
                if (online != null) {
                    name = online.method_7334().getName();
                } else if (name.length() > 8) {
                    name = name.substring(0, 8) + "...";
                }
            } catch (Exception ignored) {
            }
            lines.add("#" + (i + 1) + " " + name + " | streak=" + row.streak());
        }
        return lines;
    }

    /**
     * Hunter falls back to hunterId when the name is null or blank, target falls back to "-", and
     * both are cut at 24 characters plus "...".
     */
    private List<String> buildBountyRankingLines() {
        List<BountyCaptureLeaderboardStore.LeaderboardEntry> fastest = BountyCaptureLeaderboardStore.topFastest(10);
        List<String> lines = new ArrayList<>();
        if (fastest.isEmpty()) return lines;

        for (int i = 0; i < fastest.size(); i++) {
            BountyCaptureLeaderboardStore.LeaderboardEntry row = fastest.get(i);
            String hunterName = row.hunterName() == null || row.hunterName().isBlank() ? row.hunterId() : row.hunterName();
            if (hunterName.length() > 24) {
                hunterName = hunterName.substring(0, 24) + "...";
            }
            String targetName = row.targetName() == null || row.targetName().isBlank() ? "-" : row.targetName();
            if (targetName.length() > 24) {
                targetName = targetName.substring(0, 24) + "...";
            }
            lines.add("#" + (i + 1) + " " + hunterName + " > " + targetName + " | " + formatMillis(row.captureMillis()));
        }
        return lines;
    }

    private List<String> buildSummonsTotalRankingLines() {
        return buildSummonsRankingLines(true);
    }

    private List<String> buildSummonsUnpaidRankingLines() {
        return buildSummonsRankingLines(false);
    }

    /**
     * Merges license cards, then id cards, then fallback records into one map. Cards key by owner
     * UUID and records by playerId, so they merge only when those strings match. The first source
     * to touch a key sets its display name. byTotal picks which count filters and ranks, and at
     * most 5 lines come back.
     */
    private List<String> buildSummonsRankingLines(boolean byTotal) {
        Map<String, SummonsAccumulator> aggregate = new HashMap<>();

        accumulateSummonsFromCards(aggregate, CardStore.listByType("license"));
        accumulateSummonsFromCards(aggregate, CardStore.listByType("id"));

        for (JpjSummonsFallbackStore.FallbackRecord row : JpjSummonsFallbackStore.listRecords()) {
            if (row == null) continue;
            String key = safeText(row.playerId());
            if (key.isBlank()) continue;
            SummonsAccumulator acc = aggregate.computeIfAbsent(key, ignored -> new SummonsAccumulator());
            if (acc.name == null || acc.name.isBlank()) {
                acc.name = safeText(row.playerName());
                if (acc.name.isBlank()) {
                    acc.name = key;
                }
            }
            String details = row.summonsDetails();
            int total = countTotalSummons(details);
            // Unpaid is the larger of the "| UNPAID" lines found and the stored count, floored at
            // 0. Details with 3 lines, one marked "| UNPAID", and a stored count of 2 add total 3
            // and unpaid 2.
            int unpaid = Math.max(countUnpaidSummons(details), Math.max(0, row.unpaidSummons()));
            acc.total += total;
            acc.unpaid += unpaid;
        }

        List<SummonsRankRow> rows = new ArrayList<>();
        for (Map.Entry<String, SummonsAccumulator> entry : aggregate.entrySet()) {
            SummonsAccumulator acc = entry.getValue();
            if (acc == null) continue;
            // Players with zero in the ranked count are left out, so the unpaid board can hold
            // fewer rows than the total board.
            if (byTotal && acc.total <= 0) continue;
            if (!byTotal && acc.unpaid <= 0) continue;
            String name = acc.name == null || acc.name.isBlank() ? entry.getKey() : acc.name;
            rows.add(new SummonsRankRow(name, acc.total, acc.unpaid));
        }

        // Ties on the main count fall to the other count descending, then to the name ignoring
        // case, so equal rows keep a fixed order.
        if (byTotal) {
            rows.sort(Comparator.comparingInt(SummonsRankRow::total).reversed()
                    .thenComparing(Comparator.comparingInt(SummonsRankRow::unpaid).reversed())
                    .thenComparing(SummonsRankRow::name, String.CASE_INSENSITIVE_ORDER));
        } else {
            rows.sort(Comparator.comparingInt(SummonsRankRow::unpaid).reversed()
                    .thenComparing(Comparator.comparingInt(SummonsRankRow::total).reversed())
                    .thenComparing(SummonsRankRow::name, String.CASE_INSENSITIVE_ORDER));
        }

        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.size() && i < 5; i++) {
            SummonsRankRow row = rows.get(i);
            lines.add("#" + (i + 1) + " " + clampName(row.name()) + " | total=" + row.total() + " | unpaid=" + row.unpaid());
        }
        return lines;
    }

    /**
     * The key prefers ownerUuid, then ownerUsername, then ownerName. The display name prefers
     * ownerName, then ownerUsername, then the key. Cards with null fields or no usable key are
     * skipped. A missing "unpaid_summons" field parses to 0, so the marked lines decide.
     */
    private void accumulateSummonsFromCards(Map<String, SummonsAccumulator> aggregate, List<IdCardData> cards) {
        if (aggregate == null || cards == null) return;
        for (IdCardData card : cards) {
            if (card == null || card.fields == null) continue;

            String key = safeText(card.ownerUuid);
            if (key.isBlank()) key = safeText(card.ownerUsername);
            if (key.isBlank()) key = safeText(card.ownerName);
            if (key.isBlank()) continue;

            SummonsAccumulator acc = aggregate.computeIfAbsent(key, ignored -> new SummonsAccumulator());
            if (acc.name == null || acc.name.isBlank()) {
                acc.name = safeText(card.ownerName);
                if (acc.name.isBlank()) acc.name = safeText(card.ownerUsername);
                if (acc.name.isBlank()) acc.name = key;
            }

            String details = card.fields.getOrDefault("summons_details", "");
            int total = countTotalSummons(details);
            int unpaid = Math.max(countUnpaidSummons(details),
                    parseIntSafe(card.fields.get("unpaid_summons")));

            acc.total += total;
            acc.unpaid += unpaid;
        }
    }

    /**
     * Only id cards whose "police_flag" equals "wanted" ignoring case count; a missing flag
     * defaults to "cleared" and is skipped. Rows sort by level descending, then by name ignoring
     * case, and at most 5 are shown.
     */
    private List<String> buildWantedTotalRankingLines() {
        List<WantedRankRow> rows = new ArrayList<>();
        for (IdCardData card : CardStore.listByType("id")) {
            if (card == null || card.fields == null) continue;
            String flag = safeText(card.fields.getOrDefault("police_flag", "cleared")).toLowerCase(Locale.ROOT);
            if (!flag.equals("wanted")) continue;

            String name = safeText(card.ownerName);
            if (name.isBlank()) name = safeText(card.ownerUsername);
            if (name.isBlank()) name = safeText(card.ownerUuid);
            if (name.isBlank()) continue;

            // parseWantedLevel keeps the level in 1..5, which the "/5" suffix relies on.
            int wantedLevel = parseWantedLevel(card.fields.get("wanted_level"));
            String record = safeText(card.fields.getOrDefault("criminal_record", "unknown"));
            rows.add(new WantedRankRow(name, wantedLevel, record));
        }

        rows.sort(Comparator.comparingInt(WantedRankRow::wantedLevel).reversed()
                .thenComparing(WantedRankRow::name, String.CASE_INSENSITIVE_ORDER));

        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.size() && i < 5; i++) {
            WantedRankRow row = rows.get(i);
            lines.add("#" + (i + 1) + " " + clampName(row.name()) + " | level=" + row.wantedLevel() + "/5 | " + clampRecord(row.record()));
        }
        return lines;
    }

    /**
     * Agencies are listed in this fixed order, one line each. A current nomination with a
     * non-blank name wins over weekly hours; otherwise the top weekly staff entry is used, and "-"
     * when there is none.
     */
    private List<String> buildBestStaffByAgencyLines() {
        List<String> lines = new ArrayList<>();
        List<String> agencyOrder = List.of("polis", "jpj", "jpn", "medic", "bomba");
        for (String agency : agencyOrder) {
            String agencyName = ShiftStore.displayAgencyName(agency);
            AgencyStaffWeekStore.Nomination nomination = AgencyStaffWeekStore.findCurrent(agency);
            if (nomination != null && nomination.staffName != null && !nomination.staffName.isBlank()) {
                String name = clampName(nomination.staffName);
                lines.add(agencyName + ": " + name + " (Calon Ketua)");
                continue;
            }
            List<ShiftStore.WeeklyStaffEntry> top = ShiftStore.topWeeklyStaff(agency, 1);
            if (!top.isEmpty()) {
                ShiftStore.WeeklyStaffEntry row = top.get(0);
                lines.add(agencyName + ": " + clampName(row.playerName()) + " (" + formatHours(row.weeklyMinutes()) + ")");
            } else {
                lines.add(agencyName + ": -");
            }
        }
        return lines;
    }

    /**
     * Negative input counts as 0. For example, 125 gives "2j 5m", 45 gives "45m" and -3 gives
     * "0m".
     */
    private String formatHours(int weeklyMinutes) {
        int safe = Math.max(0, weeklyMinutes);
        int hours = safe / 60;
        int minutes = safe % 60;
        if (hours > 0) return hours + "j " + minutes + "m";
        return safe + "m";
    }

    /**
     * Counts lines split on "\n" that hold something besides whitespace; "a\n\nb" counts 2.
     */
    private int countTotalSummons(String details) {
        if (details == null || details.isBlank()) return 0;
        int total = 0;
        for (String line : details.split("\n")) {
            if (line == null || line.trim().isBlank()) continue;
            total++;
        }
        return total;
    }

    /**
     * Counts lines containing the exact, case-sensitive text "| UNPAID"; blank lines never match.
     */
    private int countUnpaidSummons(String details) {
        if (details == null || details.isBlank()) return 0;
        int total = 0;
        for (String line : details.split("\n")) {
            if (line == null) continue;
            if (line.contains("| UNPAID")) total++;
        }
        return total;
    }

    /**
     * Missing, unparsable, zero or negative input gives 1, and anything above 5 gives 5; for
     * example, 7 becomes 5.
     */
    private int parseWantedLevel(String raw) {
        int value = parseIntSafe(raw);
        if (value < 1) return 1;
        return Math.min(5, value);
    }

    /**
     * Whitespace is trimmed before parsing; null, non-numeric or out-of-int-range text gives 0.
     */
    private int parseIntSafe(String raw) {
        try {
            return raw == null ? 0 : Integer.parseInt(raw.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String safeText(String raw) {
        return raw == null ? "" : raw.trim();
    }

    /**
     * Names over 20 characters become the first 20 plus "...", so output is at most 23 characters;
     * null becomes "".
     */
    private String clampName(String raw) {
        String value = safeText(raw);
        if (value.length() <= 20) return value;
        return value.substring(0, 20) + "...";
    }

    /**
     * Same as clampName with a 16-character limit, so at most 19 characters come out.
     */
    private String clampRecord(String raw) {
        String value = safeText(raw);
        if (value.length() <= 16) return value;
        return value.substring(0, 16) + "...";
    }

    /**
     * Negative input counts as 0. For example, 65432 gives "65.432s" and 7 gives "0.007s";
     * Locale.ROOT keeps the dot as the separator.
     */
    private String formatMillis(long millis) {
        long safe = Math.max(0L, millis);
        long seconds = safe / 1000L;
        long remainder = safe % 1000L;
        return String.format(Locale.ROOT, "%d.%03ds", seconds, remainder);
    }

    /**
     * Fixed text lines with false as the second argument, unlike the true passed by the
     * daily-reward texts.
     */
    private void sendUpdates(class_3222 player) {
        player.method_7353(class_2561.method_43470("[IDLoginM] New Update / Upcoming"), false);
        player.method_7353(class_2561.method_43470("- Login screen akan centralized dalam IDLoginM."), false);
        player.method_7353(class_2561.method_43470("- Pilihan spawn: last logout vs spawn terminal."), false);
        player.method_7353(class_2561.method_43470("- Hub menu: ranking, update feed, discord integration."), false);
    }

    /**
     * The styled text carries a class_2558 click event of kind field_11749 with DISCORD_URL, plus
     * colour field_1075 and method_30938(true).
     */
    private void sendDiscord(class_3222 player) {
        class_2561 link = class_2561.method_43470("[IDLoginM] Join Discord Server")
                .method_10862(class_2583.field_24360
                        .method_10977(class_124.field_1075)
                        .method_30938(true)
                        .method_10958(new class_2558(class_2558.class_2559.field_11749, DISCORD_URL)));
        player.method_7353(link, false);
        player.method_7353(class_2561.method_43470("URL: " + DISCORD_URL), false);
    }

    /**
     * Same steps as claimDailyRewardFromMenu's command twin claimDailyReward, but returns nothing,
     * since a menu callback has no command result.
     */
    private void claimDailyRewardFromMenu(class_3222 player) {
        if (player == null) return;
        DailyLoginRewardStore.ClaimResult result = dailyRewardStore.claim(player.method_5667(), LocalDate.now());
        if (!result.ok()) {
            player.method_7353(class_2561.method_43470("[IDLoginM] Daily reward sudah di-claim hari ini. Streak semasa: " + result.streak()), true);
            return;
        }
        RewardPayout payout = createDailyRewardPayout();
        giveRewardItems(player, payout.entries());
        String msg = "[IDLoginM] Daily reward claimed: " + payout.summary() + " | streak " + result.streak();
        if (payout.lucky()) msg += " | lucky 50%";
        if (result.milestone()) msg += " (Milestone mingguan)";
        player.method_7353(class_2561.method_43470(msg), true);
    }

    /**
     * Like showDailyStatus but without the command hint in the unclaimed text.
     */
    private void sendDailyRewardStatusSummary(class_3222 player) {
        if (player == null) return;
        DailyLoginRewardStore.StatusResult status = dailyRewardStore.status(player.method_5667(), LocalDate.now());
        if (status.claimedToday()) {
            player.method_7353(class_2561.method_43470("[IDLoginM] Daily reward: SUDAH CLAIM hari ini | streak " + status.streak()), true);
            return;
        }
        player.method_7353(class_2561.method_43470("[IDLoginM] Daily reward: BELUM CLAIM | streak " + status.streak()), true);
    }

    /**
     * Reads the stored location again at click time, so a disconnect between opening and clicking
     * changes the target.
     */
    private void teleportToLastLogout(class_3222 player) {
        PlayerSessionStore.Location last = sessionStore.getLastLogout(player.method_5667());
        if (last == null) {
            player.method_7353(class_2561.method_43470("[IDLoginM] Last logout location tiada."), true);
            return;
        }
        // Coordinates pass through fmt, so positions are rounded to two decimals before the tp
        // command parses them.
        String command = "execute in " + last.dimensionId()
                + " run tp " + player.method_5820() + " " + fmt(last.x()) + " " + fmt(last.y()) + " " + fmt(last.z());
        runAsServerCommand(player, command);
        player.method_7353(class_2561.method_43470("[IDLoginM] Spawn ke last logout location."), true);
    }

    /**
     * Always targets the block position from method_43126 of the world returned by method_30002,
     * offset to the block's middle and one block up. For (100, 64, -20) the command gets "100.50
     * 65.00 -19.50".
     */
    private void teleportToSpawnTerminal(class_3222 player) {
        MinecraftServer server = player.method_51469().method_8503();
        class_2338 spawn = server.method_30002().method_43126();
        double x = spawn.method_10263() + 0.5D;
        double y = spawn.method_10264() + 1.0D;
        double z = spawn.method_10260() + 0.5D;
        String command = "execute in minecraft:overworld run tp " + player.method_5820() + " " + fmt(x) + " " + fmt(y) + " " + fmt(z);
        runAsServerCommand(player, command);
        // Queued after the teleport command, and only when the config flag is on.
        scheduleHalfHealthOnSpawn(player);
        player.method_7353(class_2561.method_43470("[IDLoginM] Spawn ke terminal (default spawn)."), true);
    }

    /**
     * The command source is built from the server's own source, with 4 passed to method_9206, not
     * from the player, so the tp runs whatever the player's own command rights are.
     */
    private void runAsServerCommand(class_3222 player, String command) {
        MinecraftServer server = player.method_51469().method_8503();
        class_2168 source = server.method_3739().method_9206(4).method_9217();
        server.method_3734().method_44252(source, command);
    }

    /**
     * Locale.ROOT forces a dot separator; a locale using a comma would produce coordinates the
     * command parser cannot read.
     */
    private String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * The config gate here means nothing is queued while the option is off.
     */
    private void scheduleHalfHealthOnSpawn(class_3222 player) {
        if (player == null) return;
        if (!RuntimeConfigStore.snapshot().halfHealthOnSpawn()) return;
        pendingHalfHealthTicks.put(player.method_5667(), HALF_HEALTH_DELAY_TICKS);
    }

    /**
     * For a method_6063 value of 20 the value set is 10.0; for 1.5 it is 1.0, because the result
     * is floored at 1.0.
     */
    private void applyConfiguredHalfHealthNow(class_3222 player) {
        if (player == null) return;
        if (!RuntimeConfigStore.snapshot().halfHealthOnSpawn()) return;
        float halfHealth = Math.max(1.0F, player.method_6063() * 0.5F);
        player.method_6033(halfHealth);
    }

    /**
     * An empty or missing payout yields one class_1802.field_8077 placeholder. Entries whose item
     * is null or field_8162 are skipped, so a non-empty payout can still produce an empty list.
     */
    private List<DailyRewardMenu.RewardPreview> previewAsMenu(RewardPayout payout) {
        if (payout == null || payout.entries() == null || payout.entries().isEmpty()) {
            return List.of(new DailyRewardMenu.RewardPreview(class_1802.field_8077, "Tiada preview reward"));
        }
        List<DailyRewardMenu.RewardPreview> previews = new ArrayList<>();
        for (RewardEntry entry : payout.entries()) {
            if (entry == null || entry.item() == null || entry.item() == class_1802.field_8162) continue;
            previews.add(new DailyRewardMenu.RewardPreview(entry.item(), entry.summaryPart()));
        }
        return previews;
    }

    /**
     * lucky has a 0.5 chance. With the mod loaded, a lucky roll picks 100..200 or 10..50 value
     * with equal chance, and a plain roll picks 10..100. Without it, one coin entry of 25..75 when
     * lucky or 10..100 otherwise. nextInt excludes its upper bound, hence 201, 51, 101 and 76.
     */
    private RewardPayout createDailyRewardPayout() {
        boolean lucky = ThreadLocalRandom.current().nextDouble() < 0.5D;
        if (FabricLoader.getInstance().isModLoaded("bsroleplay")) {
            if (lucky) {
                boolean amethyst = ThreadLocalRandom.current().nextBoolean();
                int rewardValue = amethyst
                        ? ThreadLocalRandom.current().nextInt(100, 201)
                        : ThreadLocalRandom.current().nextInt(10, 51);
                return new RewardPayout(createBsRoleplayRewardEntries(rewardValue), true);
            }
            int copperValue = ThreadLocalRandom.current().nextInt(10, 101);
            return new RewardPayout(createBsRoleplayRewardEntries(copperValue), false);
        }
        int fallbackAmount = lucky
                ? ThreadLocalRandom.current().nextInt(25, 76)
                : ThreadLocalRandom.current().nextInt(10, 101);
        return new RewardPayout(List.of(new RewardEntry(resolveDailyRewardCoin(), fallbackAmount, "BS coin")), lucky);
    }

    // Splits the value greedily into the largest coin denominations that exist in the registry.
    private List<RewardEntry> createBsRoleplayRewardEntries(int totalValue) {
        // 187 becomes +1 amethyst coin, +8 gold coin and +7 copper coin; the gold and copper
        // stacks are skipped because 87 < 90 and 7 < 9. A denomination whose item is missing is
        // skipped, and its value is left for the smaller ones.
        int remaining = Math.max(0, totalValue);
        List<RewardEntry> entries = new ArrayList<>();
        List<CoinDenomination> order = List.of(
                new CoinDenomination("bsroleplay:netherite_coin_stack", 9000, "netherite coin stack"),
                new CoinDenomination("bsroleplay:netherite_coin", 1000, "netherite coin"),
                new CoinDenomination("bsroleplay:amethyst_coin_stack", 900, "amethyst coin stack"),
                new CoinDenomination("bsroleplay:amethyst_coin", 100, "amethyst coin"),
                new CoinDenomination("bsroleplay:gold_coin_stack", 90, "gold coin stack"),
                new CoinDenomination("bsroleplay:gold_coin", 10, "gold coin"),
                new CoinDenomination("bsroleplay:copper_coin_stack", 9, "copper coin stack"),
                new CoinDenomination("bsroleplay:copper_coin", 1, "copper coin")
        );
        for (CoinDenomination denomination : order) {
            if (remaining < denomination.value()) continue;
            class_1792 item = itemById(denomination.itemId());
            if (item == null) continue;
            int amount = remaining / denomination.value();
            if (amount <= 0) continue;
            entries.add(new RewardEntry(item, amount, denomination.label()));
            remaining -= amount * denomination.value();
        }
        // Reached when the value is 0 or no denomination item resolves, giving one entry of at
        // least 1 of the resolved daily coin.
        if (entries.isEmpty()) {
            entries.add(new RewardEntry(resolveDailyRewardCoin(), Math.max(1, totalValue), "copper coin"));
        }
        return entries;
    }

    /**
     * Items are given in list order, largest denomination first.
     */
    private void giveRewardItems(class_3222 player, List<RewardEntry> entries) {
        if (entries == null || entries.isEmpty()) return;
        for (RewardEntry entry : entries) {
            giveRewardItem(player, entry.item(), entry.amount());
        }
    }

    /**
     * Splits the amount into stacks no larger than the item's method_7882 value. For example, 150
     * with a limit of 64 becomes 64, 64 and 22. What the inventory call does not take is dropped at
     * the player instead.
     */
    private void giveRewardItem(class_3222 player, class_1792 item, int amount) {
        int safeAmount = Math.max(0, amount);
        if (safeAmount <= 0 || item == null || item == class_1802.field_8162) return;
        while (safeAmount > 0) {
            int stackSize = Math.min(safeAmount, item.method_7882());
            class_1799 stack = new class_1799(item, stackSize);
            if (!player.method_31548().method_7394(stack) || !stack.method_7960()) {
                player.method_7328(stack, false);
            }
            // The whole stack size is subtracted whether it was stored or dropped, so the loop
            // ends after amount divided by the limit, rounded up, passes.
            safeAmount -= stackSize;
        }
    }

    /**
     * Without the mod loaded the id switches to "idcardm:bs_coin", and an id that does not resolve
     * gives class_1802.field_8687.
     */
    private class_1792 resolveDailyRewardCoin() {
        String itemId = FabricLoader.getInstance().isModLoaded("bsroleplay")
                ? "bsroleplay:copper_coin"
                : "idcardm:bs_coin";
        return resolveDailyRewardItem(itemId, class_1802.field_8687);
    }

    private class_1792 resolveDailyRewardItem(String itemId, class_1792 fallback) {
        class_1792 item = itemById(itemId);
        return item == null ? fallback : item;
    }

    /**
     * An unparsable id, a null lookup result and class_1802.field_8162 all come back as null, so
     * callers need only one null check.
     */
    private class_1792 itemById(String rawId) {
        class_2960 id = class_2960.method_12829(rawId);
        if (id == null) return null;
        class_1792 item = class_7923.field_41178.method_10223(id);
        if (item == null || item == class_1802.field_8162) return null;
        return item;
    }

    /**
     * Each value is counted in units of the copper_coin entry, whose value is 1;
     * createBsRoleplayRewardEntries relies on the list going from largest to smallest.
     */
    private record CoinDenomination(String itemId, int value, String label) {
    }

    private record RewardEntry(class_1792 item, int amount, String label) {
        /**
         * For 7 copper coins this gives "+7 copper coin".
         */
        private String summaryPart() {
            return "+" + amount + " " + label;
        }
    }

    private record RewardPayout(List<RewardEntry> entries, boolean lucky) {
        /**
         * Joins entry parts with ", ", skipping null entries; no entries gives "+0".
         */
        private String summary() {
            if (entries == null || entries.isEmpty()) return "+0";
            List<String> parts = new ArrayList<>();
            for (RewardEntry entry : entries) {
                if (entry == null) continue;
                parts.add(entry.summaryPart());
            }
            return String.join(", ", parts);
        }
    }

    /**
     * Mutable per-player totals used while building the summons boards; name starts empty so the
     * first source to see the key fills it.
     */
    private static final class SummonsAccumulator {
        private String name = "";
        private int total;
        private int unpaid;
    }

    private record SummonsRankRow(String name, int total, int unpaid) {
    }

    /**
     * wantedLevel arrives already limited to 1..5 by parseWantedLevel.
     */
    private record WantedRankRow(String name, int wantedLevel, String record) {
    }
}
