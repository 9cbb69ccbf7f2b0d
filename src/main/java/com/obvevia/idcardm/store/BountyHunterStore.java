/*
 * Keeps a persistent set of registered bounty hunters, keyed by UUID string. init resolves the
 * JSON file and loads it. register and unregister change the in-memory set and rewrite the file
 * only when the set really changed. All public methods are synchronized on the class.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BountyHunterStore {
   private static final Gson GSON = (new GsonBuilder()).setPrettyPrinting().create();
   private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/BountyHunterStore");
   private static Path FILE;
   private static BountyHunterStore.Data DATA = new BountyHunterStore.Data();

   private BountyHunterStore() {
   }

   public static synchronized void init() {
      FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "bounty_hunters.json", "idcardm_bounty_hunters.json");
      load();
   }

   /**
    * Returns false for null or an already registered UUID. In those cases nothing is written to
    * disk.
    */
   public static synchronized boolean register(UUID uuid) {
      if (uuid == null) {
         return false;
      } else {
         boolean added = DATA.hunters.add(uuid.toString());
         if (added) {
            save();
         }

         return added;
      }
   }

   /**
    * Returns true only when the UUID was present, and only then rewrites the file.
    */
   public static synchronized boolean unregister(UUID uuid) {
      if (uuid == null) {
         return false;
      } else {
         boolean removed = DATA.hunters.remove(uuid.toString());
         if (removed) {
            save();
         }

         return removed;
      }
   }

   public static synchronized boolean isHunter(UUID uuid) {
      if (uuid == null) {
         return false;
      } else {
         return DATA.hunters.contains(uuid.toString());
      }
   }

   /**
    * Returns an unmodifiable copy, so later register or unregister calls don't show up in it.
    */
   public static synchronized Set<String> list() {
      return Set.copyOf(DATA.hunters);
   }

   /**
    * A missing file is created with an empty set. An unreadable file is kept through
    * ConfigPathUtil and the store starts empty. A null set in the JSON is replaced so contains and
    * add work.
    */
   private static void load() {
      try {
         if (!Files.exists(FILE)) {
            save();
            return;
         }

         BountyHunterStore.Data loaded = (BountyHunterStore.Data)GSON.fromJson(Files.readString(FILE), BountyHunterStore.Data.class);
         DATA = loaded == null ? new BountyHunterStore.Data() : loaded;
         if (DATA.hunters == null) {
            DATA.hunters = new HashSet<>();
         }
      } catch (Exception e) {
         LOGGER.warn("Failed to load bounty hunter store from {}", FILE, e);
         ConfigPathUtil.keepUnreadable(FILE);
         DATA = new BountyHunterStore.Data();
      }
   }

   /**
    * A write failure is only logged, so the in-memory set can be ahead of the file until the next
    * successful save.
    */
   private static void save() {
      if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
         LOGGER.warn("Failed to save bounty hunter store to {}", FILE);
      }
   }

   private static final class Data {
      Set<String> hunters = new HashSet<>();
   }
}
