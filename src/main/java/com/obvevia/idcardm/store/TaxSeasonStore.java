/*
 * Accumulates each player's income for the open tax cycle and, once a later cycle begins, turns it
 * into tax added to an unpaid bill, persisting everything as one JSON document. recordIncome feeds
 * the running income, and processWeeklySeason closes the stored cycle on its first call dated in a
 * new one. status, listOutstanding and pay read or settle the bills. All state lives in the static
 * DATA under the class lock, and each change rewrites the whole file. init must run first, because
 * it sets the path that load and save use.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.obvevia.idcardm.config.RuntimeConfigStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TaxSeasonStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/TaxSeasonStore");
    private static final int TAX_CYCLE_DAYS = 3;

    private static Path FILE;
    private static Data DATA = new Data();

    private TaxSeasonStore() {}

    public static synchronized void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "tax_season.json", "idcardm_tax_season.json");
        load();
    }

    /**
     * Ignores a null player or a non-positive amount without saving. Otherwise the latest name
     * seen, trimmed or empty, replaces the stored one, and the amount is added to the open cycle's
     * income.
     */
    public static synchronized void recordIncome(UUID playerId, String playerName, long copperValue) {
        if (playerId == null || copperValue <= 0L) {
            return;
        }
        String id = playerId.toString();
        DATA.playerNames.put(id, playerName == null ? "" : playerName.trim());
        long current = DATA.weeklyIncomeCopper.getOrDefault(id, 0L);
        DATA.weeklyIncomeCopper.put(id, Math.max(0L, current + copperValue));
        save();
    }

    /**
     * Returns one notice per player billed, and an empty list otherwise. The first call ever only
     * records today's cycle key, and a call in the same cycle does nothing, so billing runs once
     * per boundary. If several cycles pass between calls, all income since the last close is
     * billed under the single stored key.
     */
    public static synchronized List<TaxNotice> processWeeklySeason(LocalDate today, RuntimeConfigStore.Snapshot cfg) {
        List<TaxNotice> notices = new ArrayList<>();
        if (today == null || cfg == null) {
            return notices;
        }

        String cycleKey = cycleKey(today);
        if (DATA.activeCycleKey == null || DATA.activeCycleKey.isBlank()) {
            DATA.activeCycleKey = cycleKey;
            save();
            return notices;
        }

        if (DATA.activeCycleKey.equals(cycleKey)) {
            return notices;
        }

        String closedCycle = DATA.activeCycleKey;
        // When the season is disabled no bills are raised, yet income is still cleared and the key
        // advanced below, so that cycle's income is discarded.
        if (cfg.enableWeeklyTaxSeason()) {
            for (Map.Entry<String, Long> entry : DATA.weeklyIncomeCopper.entrySet()) {
                String playerId = entry.getKey();
                long income = Math.max(0L, entry.getValue() == null ? 0L : entry.getValue());
                long tax = calculateWeeklyTax(income, cfg);
                if (tax <= 0L) {
                    continue;
                }

                // A fresh Bill is stored only if tax is positive. An existing bill keeps its
                // unpaid balance with the new tax added, while its week, income, tax and due date
                // are overwritten with the closed cycle's values.
                Bill bill = DATA.bills.getOrDefault(playerId, new Bill());
                bill.playerId = playerId;
                bill.playerName = DATA.playerNames.getOrDefault(playerId, "");
                bill.weekKey = closedCycle;
                bill.latestIncomeCopper = income;
                bill.latestTaxCopper = tax;
                bill.outstandingCopper = Math.max(0L, bill.outstandingCopper + tax);
                // The due date counts from the processing day and is stored as an ISO date string
                // that parseDateSafe reads back.
                bill.dueDate = today.plusDays(cfg.taxDueDays()).toString();
                DATA.bills.put(playerId, bill);

                notices.add(new TaxNotice(playerId, bill.playerName, bill.outstandingCopper, bill.dueDate));
            }
        }

        DATA.weeklyIncomeCopper.clear();
        DATA.activeCycleKey = cycleKey;
        save();
        return notices;
    }

    /**
     * With no unpaid bill this reports the open cycle key and its running income in both income
     * fields, with no due date. With a bill it reports the bill's closed-cycle key, billed income,
     * balance and due date, plus the running income.
     */
    public static synchronized TaxStatus status(UUID playerId, LocalDate today) {
        if (playerId == null || today == null) {
            return new TaxStatus("", "", 0L, 0L, "", false, 0, 0L);
        }

        String id = playerId.toString();
        Bill bill = DATA.bills.get(id);
        long income = DATA.weeklyIncomeCopper.getOrDefault(id, 0L);
        if (bill == null || bill.outstandingCopper <= 0L) {
            return new TaxStatus(DATA.playerNames.getOrDefault(id, ""), DATA.activeCycleKey == null ? "" : DATA.activeCycleKey, income, 0L, "", false, 0, income);
        }

        LocalDate due = parseDateSafe(bill.dueDate);
        // Whole days past due, never negative: today at epoch day 20 with due day 17 gives 3 and
        // overdue. A due date of today or later gives 0, as does an unparseable date.
        int overdueDays = due == null ? 0 : Math.max(0, (int) (today.toEpochDay() - due.toEpochDay()));
        return new TaxStatus(
            bill.playerName == null ? "" : bill.playerName,
            bill.weekKey == null ? "" : bill.weekKey,
            Math.max(0L, bill.latestIncomeCopper),
            Math.max(0L, bill.outstandingCopper),
            bill.dueDate == null ? "" : bill.dueDate,
            overdueDays > 0,
            overdueDays,
            income
        );
    }

    /**
     * Takes at most the balance: with 500 owed and 700 offered, 500 is paid, 0 remains and the
     * bill is deleted, and the excess is not recorded here. A null player, a non-positive amount
     * or no unpaid bill returns ok false without saving.
     */
    public static synchronized PayResult pay(UUID playerId, long copperPaid) {
        if (playerId == null || copperPaid <= 0L) {
            return new PayResult(false, 0L, 0L, 0L);
        }

        String id = playerId.toString();
        Bill bill = DATA.bills.get(id);
        if (bill == null || bill.outstandingCopper <= 0L) {
            return new PayResult(false, 0L, 0L, 0L);
        }

        long before = Math.max(0L, bill.outstandingCopper);
        long paid = Math.min(before, copperPaid);
        bill.outstandingCopper = before - paid;
        if (bill.outstandingCopper <= 0L) {
            DATA.bills.remove(id);
        } else {
            DATA.bills.put(id, bill);
        }
        save();
        return new PayResult(true, before, paid, Math.max(0L, before - paid));
    }

    /**
     * Entries come in HashMap iteration order, which is unspecified. A null date is replaced by
     * the system clock's current date.
     */
    public static synchronized List<OutstandingStatus> listOutstanding(LocalDate today) {
        LocalDate safeToday = today == null ? LocalDate.now() : today;
        List<OutstandingStatus> lines = new ArrayList<>();
        for (Map.Entry<String, Bill> entry : DATA.bills.entrySet()) {
            String playerId = entry.getKey();
            Bill bill = entry.getValue();
            if (playerId == null || playerId.isBlank() || bill == null) {
                continue;
            }

            long outstanding = Math.max(0L, bill.outstandingCopper);
            if (outstanding <= 0L) {
                continue;
            }

            LocalDate due = parseDateSafe(bill.dueDate);
            int overdueDays = due == null ? 0 : Math.max(0, (int) (safeToday.toEpochDay() - due.toEpochDay()));
            String playerName = bill.playerName != null && !bill.playerName.isBlank()
                ? bill.playerName
                : DATA.playerNames.getOrDefault(playerId, "");
            long currentCycleIncome = Math.max(0L, DATA.weeklyIncomeCopper.getOrDefault(playerId, 0L));

            lines.add(new OutstandingStatus(
                playerId,
                playerName,
                outstanding,
                bill.dueDate == null ? "" : bill.dueDate,
                overdueDays > 0,
                overdueDays,
                currentCycleIncome
            ));
        }
        return lines;
    }

    /**
     * One flat rate chosen by bracket applies to the whole income, in integer percent with
     * truncating division. With low and mid thresholds 1000 and 5000 and rates 5, 10 and 20, an
     * income of 8000 is above 5000 but at most 10000, so it pays 8000 * 10 / 100 = 800. An income
     * of exactly 1000 pays nothing.
     */
    private static long calculateWeeklyTax(long income, RuntimeConfigStore.Snapshot cfg) {
        if (income <= 0L) {
            return 0L;
        }

        int rate;
        if (income <= cfg.weeklyTaxThresholdLow()) {
            rate = 0;
        } else if (income <= cfg.weeklyTaxThresholdMid()) {
            rate = cfg.weeklyTaxRateLow();
        } else if (income <= cfg.weeklyTaxThresholdMid() * 2L) {
            rate = cfg.weeklyTaxRateMid();
        } else {
            rate = cfg.weeklyTaxRateHigh();
        }

        return Math.max(0L, income * rate / 100L);
    }

    // Buckets dates into fixed-length cycles counted from the epoch day, e.g. "start -> end".
    private static String cycleKey(LocalDate date) {
        // floorDiv keeps days before the epoch in the right block: day 10 gives bucket 3 and days
        // 9 to 11, while day -1 gives bucket -1 and days -3 to -1.
        long bucket = Math.floorDiv(date.toEpochDay(), TAX_CYCLE_DAYS);
        long startEpoch = bucket * TAX_CYCLE_DAYS;
        LocalDate start = LocalDate.ofEpochDay(startEpoch);
        LocalDate end = start.plusDays(TAX_CYCLE_DAYS - 1L);
        return start + " -> " + end;
    }

    private static LocalDate parseDateSafe(String raw) {
        try {
            if (raw == null || raw.isBlank()) {
                return null;
            }
            return LocalDate.parse(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A missing file is created from the current, empty DATA. Gson returns null for an empty
     * document and sets a map to null for an explicit JSON null, so each is replaced. On any read
     * or parse failure the file is set aside and the store starts empty, so the next save writes a
     * fresh file.
     */
    private static void load() {
        try {
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            if (DATA.weeklyIncomeCopper == null) {
                DATA.weeklyIncomeCopper = new HashMap<>();
            }
            if (DATA.bills == null) {
                DATA.bills = new HashMap<>();
            }
            if (DATA.playerNames == null) {
                DATA.playerNames = new HashMap<>();
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load tax season store from {}", FILE, e);
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    private static void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save tax season store to {}", FILE);
        }
    }

    private static final class Data {
        String activeCycleKey = "";
        Map<String, Long> weeklyIncomeCopper = new HashMap<>();
        Map<String, String> playerNames = new HashMap<>();
        Map<String, Bill> bills = new HashMap<>();
    }

    /**
     * weekKey, latestIncomeCopper and latestTaxCopper describe the last cycle that added tax,
     * while outstandingCopper accumulates across cycles until paid.
     */
    private static final class Bill {
        String playerId = "";
        String playerName = "";
        String weekKey = "";
        long latestIncomeCopper = 0L;
        long latestTaxCopper = 0L;
        long outstandingCopper = 0L;
        String dueDate = "";
    }

    public record TaxStatus(
        String playerName,
        String weekKey,
        long latestIncomeCopper,
        long outstandingCopper,
        String dueDate,
        boolean overdue,
        int overdueDays,
        long currentWeekIncomeCopper
    ) {}

    public record TaxNotice(String playerId, String playerName, long outstandingCopper, String dueDate) {}

    public record PayResult(boolean ok, long beforeCopper, long paidCopper, long remainingCopper) {}

    public record OutstandingStatus(
        String playerId,
        String playerName,
        long outstandingCopper,
        String dueDate,
        boolean overdue,
        int overdueDays,
        long currentCycleIncomeCopper
    ) {}
}
