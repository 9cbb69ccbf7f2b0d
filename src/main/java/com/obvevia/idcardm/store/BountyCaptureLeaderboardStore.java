/*
 * Keeps a persistent log of bounty captures and ranks them by capture time. init resolves the JSON
 * file and loads it, and each recordCapture appends a row, trims the log and rewrites the whole
 * file. topFastest reads the same in-memory list and returns a sorted, filtered snapshot. Every
 * public method is synchronized on the class, so the static list is never read and changed at the
 * same time. init must run before recordCapture, because save writes to the path that init sets.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BountyCaptureLeaderboardStore {
   private static final Gson GSON = (new GsonBuilder()).setPrettyPrinting().create();
   private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/BountyCaptureLeaderboardStore");
   private static Path FILE;
   /**
    * Replaced as a whole by load, and reassigned by recordCapture when trimming, so callers must
    * not hold on to the list.
    */
   private static BountyCaptureLeaderboardStore.Data DATA = new BountyCaptureLeaderboardStore.Data();

   private BountyCaptureLeaderboardStore() {
   }

   public static synchronized void init() {
      FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "bounty_capture_leaderboard.json", "idcardm_bounty_capture_leaderboard.json");
      load();
   }

   public static synchronized void recordCapture(UUID hunterId, String hunterName, String targetName, long captureMillis) {
      if (hunterId == null) {
         return;
      }
      // Negative durations are stored as 0, which topFastest later skips, so such captures stay in
      // the log but never rank.
      long safeMillis = Math.max(0L, captureMillis);
      BountyCaptureLeaderboardStore.Entry row = new BountyCaptureLeaderboardStore.Entry();
      row.hunterId = hunterId.toString();
      row.hunterName = hunterName == null ? "" : hunterName.trim();
      row.targetName = targetName == null ? "" : targetName.trim();
      row.captureMillis = safeMillis;
      row.capturedAtMs = System.currentTimeMillis();
      DATA.entries.add(row);
      // Keeps only the newest 5000 rows: with 5001 rows, subList(1, 5001) drops the oldest one.
      // The view is copied into a new ArrayList so the stored list is not backed by the older one.
      if (DATA.entries.size() > 5000) {
         DATA.entries = new ArrayList<>(DATA.entries.subList(DATA.entries.size() - 5000, DATA.entries.size()));
      }
      save();
   }

   public static synchronized List<BountyCaptureLeaderboardStore.LeaderboardEntry> topFastest(int limit) {
      // A limit of 0 or below is raised to 1, so at least one row is returned when any qualifying
      // capture exists.
      int safeLimit = Math.max(1, limit);
      List<BountyCaptureLeaderboardStore.Entry> rows = new ArrayList<>();
      for (BountyCaptureLeaderboardStore.Entry e : DATA.entries) {
         // Null rows can come from a hand-edited file, and rows with zero time are not real ranked
         // captures.
         if (e == null || e.captureMillis <= 0L) {
            continue;
         }
         rows.add(e);
      }
      // Ties on duration go to the capture recorded first: two 3000 ms captures stamped at 100 and
      // 200 rank in that order.
      rows.sort(Comparator.comparingLong((BountyCaptureLeaderboardStore.Entry e0) -> e0.captureMillis)
         .thenComparingLong(e0 -> e0.capturedAtMs));
      if (rows.size() > safeLimit) {
         rows = rows.subList(0, safeLimit);
      }
      List<BountyCaptureLeaderboardStore.LeaderboardEntry> out = new ArrayList<>();
      for (BountyCaptureLeaderboardStore.Entry e : rows) {
         out.add(
            new BountyCaptureLeaderboardStore.LeaderboardEntry(
               e.hunterId == null ? "" : e.hunterId,
               e.hunterName == null ? "" : e.hunterName,
               e.targetName == null ? "" : e.targetName,
               Math.max(0L, e.captureMillis),
               e.capturedAtMs
            )
         );
      }
      // The result is unmodifiable and holds records, not the stored rows, so callers cannot
      // change the store through it.
      return List.copyOf(out);
   }

   /**
    * A missing file is created from the current empty data. A read or parse error keeps the bad
    * file through ConfigPathUtil and starts empty. An explicit null list in the JSON is replaced
    * so later adds don't fail.
    */
   private static void load() {
      try {
         if (!Files.exists(FILE)) {
            save();
            return;
         }
         BountyCaptureLeaderboardStore.Data loaded = (BountyCaptureLeaderboardStore.Data)GSON.fromJson(Files.readString(FILE), BountyCaptureLeaderboardStore.Data.class);
         DATA = loaded == null ? new BountyCaptureLeaderboardStore.Data() : loaded;
         if (DATA.entries == null) {
            DATA.entries = new ArrayList<>();
         }
      }
      catch (Exception e) {
         LOGGER.warn("Failed to load bounty capture leaderboard store from {}", FILE, e);
         ConfigPathUtil.keepUnreadable(FILE);
         DATA = new BountyCaptureLeaderboardStore.Data();
      }
   }

   /**
    * A failed write is only logged, and the in-memory data stays as it is.
    */
   private static void save() {
      if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
         LOGGER.warn("Failed to save bounty capture leaderboard store to {}", FILE);
      }
   }

   private static final class Data {
      List<BountyCaptureLeaderboardStore.Entry> entries = new ArrayList<>();
   }

   private static final class Entry {
      String hunterId;
      String hunterName;
      String targetName;
      long captureMillis;
      long capturedAtMs;
   }

   public static record LeaderboardEntry(String hunterId, String hunterName, String targetName, long captureMillis, long capturedAtMs) {
   }
}
