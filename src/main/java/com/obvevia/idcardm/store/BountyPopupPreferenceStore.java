/*
 * Keeps a persistent set of players who turned off the bounty popup, keyed by UUID string. Absence
 * from the set means the popup is on, so a new or unknown player is never treated as opted out.
 * init resolves the file and loads it. setPopupDisabled changes the set and rewrites the file only
 * when membership changed.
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

public final class BountyPopupPreferenceStore {
   private static final Gson GSON = (new GsonBuilder()).setPrettyPrinting().create();
   private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/BountyPopupPreferenceStore");
   private static Path FILE;
   private static BountyPopupPreferenceStore.Data DATA = new BountyPopupPreferenceStore.Data();

   private BountyPopupPreferenceStore() {
   }

   public static synchronized void init() {
      FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "bounty_popup_preferences.json", "idcardm_bounty_popup_preferences.json");
      load();
   }

   /**
    * Null gives false, the same as a player with no stored preference.
    */
   public static synchronized boolean isPopupDisabled(UUID uuid) {
      if (uuid == null) {
         return false;
      } else {
         return DATA.disabledPlayerUuids.contains(uuid.toString());
      }
   }

   public static synchronized boolean setPopupDisabled(UUID uuid, boolean disabled) {
      if (uuid == null) {
         return false;
      } else {
         // Set.add or Set.remove reports whether membership changed. Disabling an already disabled
         // player returns false and skips the write.
         boolean changed = disabled ? DATA.disabledPlayerUuids.add(uuid.toString()) : DATA.disabledPlayerUuids.remove(uuid.toString());
         if (changed) {
            save();
         }

         return changed;
      }
   }

   /**
    * A missing file is written with an empty set. On a read or parse error the file is kept
    * through ConfigPathUtil and all popups count as enabled.
    */
   private static void load() {
      try {
         if (!Files.exists(FILE)) {
            save();
            return;
         }

         BountyPopupPreferenceStore.Data loaded = (BountyPopupPreferenceStore.Data)GSON.fromJson(Files.readString(FILE), BountyPopupPreferenceStore.Data.class);
         DATA = loaded == null ? new BountyPopupPreferenceStore.Data() : loaded;
         // Guards against an explicit null in the JSON, which would otherwise break contains and
         // add.
         if (DATA.disabledPlayerUuids == null) {
            DATA.disabledPlayerUuids = new HashSet<>();
         }
      } catch (Exception e) {
         LOGGER.warn("Failed to load bounty popup preference store from {}", FILE, e);
         ConfigPathUtil.keepUnreadable(FILE);
         DATA = new BountyPopupPreferenceStore.Data();
      }
   }

   private static void save() {
      if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
         LOGGER.warn("Failed to save bounty popup preference store to {}", FILE);
      }
   }

   private static final class Data {
      Set<String> disabledPlayerUuids = new HashSet<>();
   }
}
