/*
 * Keeps a persistent, per-player record of unpaid summons counts and detail text, keyed by trimmed
 * player id. init resolves the JSON file and loads it. set either updates a record or removes it
 * when there is nothing to keep, and always rewrites the file after an update. The query methods
 * read the same map and turn null or blank input into empty results. Every public method is
 * synchronized on the class.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JpjSummonsFallbackStore {
   private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/JpjSummonsFallbackStore");
   private static final Gson GSON = (new GsonBuilder()).setPrettyPrinting().create();
   private static Path FILE;
   private static JpjSummonsFallbackStore.Data DATA = new JpjSummonsFallbackStore.Data();

   private JpjSummonsFallbackStore() {
   }

   public static synchronized void init() {
      FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "jpj_summons_fallback.json", "idcardm_jpj_summons_fallback.json");
      load();
   }

   /**
    * A null or blank id is treated as unknown and never matches a stored key.
    */
   public static synchronized boolean hasRecord(String playerId) {
      String key = safe(playerId);
      if (key.isBlank()) {
         return false;
      } else {
         return DATA.recordsByPlayerId.containsKey(key);
      }
   }

   /**
    * Negative counts from the file are read as 0. An id without a record also gives 0.
    */
   public static synchronized int unpaid(String playerId) {
      String key = safe(playerId);
      if (key.isBlank()) {
         return 0;
      } else {
         JpjSummonsFallbackStore.Entry e = DATA.recordsByPlayerId.get(key);
         return e == null ? 0 : Math.max(0, e.unpaidSummons);
      }
   }

   /**
    * A missing record or null details both give an empty string.
    */
   public static synchronized String details(String playerId) {
      String key = safe(playerId);
      if (key.isBlank()) {
         return "";
      } else {
         JpjSummonsFallbackStore.Entry e = DATA.recordsByPlayerId.get(key);
         return e != null && e.summonsDetails != null ? e.summonsDetails : "";
      }
   }

   /**
    * An example: set(" p1 ", null, 2, " late ") stores key "p1", name "", count 2 and details
    * "late". Negative counts are stored as 0.
    */
   public static synchronized void set(String playerId, String playerName, int unpaid, String details) {
      String key = safe(playerId);
      if (key.isBlank()) {
         return;
      } else {
         int safeUnpaid = Math.max(0, unpaid);
         String safeDetails = details == null ? "" : details.trim();
         // A record with a zero count and blank details is deleted instead of stored. The file is
         // rewritten only if something was actually removed.
         if (safeUnpaid <= 0 && safeDetails.isBlank()) {
            if (DATA.recordsByPlayerId.remove(key) != null) {
               save();
            }

         } else {
            // An existing entry is changed in place, and the put matters only when a new Entry was
            // made. The file is rewritten even when the values are the same.
            JpjSummonsFallbackStore.Entry e = DATA.recordsByPlayerId.getOrDefault(key, new JpjSummonsFallbackStore.Entry());
            e.playerId = key;
            e.playerName = safe(playerName);
            e.unpaidSummons = safeUnpaid;
            e.summonsDetails = safeDetails;
            DATA.recordsByPlayerId.put(key, e);
            save();
         }
      }
   }

   /**
    * The order follows the HashMap, so it is not stable, and the returned list is a new mutable
    * copy. Null entries from the file are skipped and values are cleaned as in the getters.
    */
   public static synchronized List<JpjSummonsFallbackStore.FallbackRecord> listRecords() {
      List<JpjSummonsFallbackStore.FallbackRecord> out = new ArrayList<>();

      for (JpjSummonsFallbackStore.Entry e : DATA.recordsByPlayerId.values()) {
         if (e == null) {
            continue;
         }

         out.add(
            new JpjSummonsFallbackStore.FallbackRecord(
               safe(e.playerId),
               safe(e.playerName),
               Math.max(0, e.unpaidSummons),
               e.summonsDetails == null ? "" : e.summonsDetails
            )
         );
      }

      return out;
   }

   /**
    * Trims values and turns null into an empty string. Keys and names pass through here, so " p1"
    * and "p1" are the same player.
    */
   private static String safe(String value) {
      return value == null ? "" : value.trim();
   }

   /**
    * A missing file is written with an empty map. A read or parse error keeps the file through
    * ConfigPathUtil and starts empty. An explicit null map in the JSON is replaced so lookups
    * work.
    */
   private static void load() {
      try {
         if (!Files.exists(FILE)) {
            save();
            return;
         }

         JpjSummonsFallbackStore.Data loaded = (JpjSummonsFallbackStore.Data)GSON.fromJson(
            Files.readString(FILE), JpjSummonsFallbackStore.Data.class
         );
         DATA = loaded == null ? new JpjSummonsFallbackStore.Data() : loaded;
         if (DATA.recordsByPlayerId == null) {
            DATA.recordsByPlayerId = new HashMap<>();
         }
      } catch (Exception e) {
         LOGGER.warn("Failed to load JPJ summons fallback store from {}", FILE, e);
         ConfigPathUtil.keepUnreadable(FILE);
         DATA = new JpjSummonsFallbackStore.Data();
      }
   }

   /**
    * A failed write is only logged, so the in-memory records stay as they are.
    */
   private static void save() {
      if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
         LOGGER.warn("Failed to save JPJ summons fallback store to {}", FILE);
      }
   }

   private static final class Data {
      private Map<String, JpjSummonsFallbackStore.Entry> recordsByPlayerId = new HashMap<>();
   }

   private static final class Entry {
      private String playerId = "";
      private String playerName = "";
      private int unpaidSummons = 0;
      private String summonsDetails = "";
   }

   public static record FallbackRecord(String playerId, String playerName, int unpaidSummons, String summonsDetails) {
   }
}
