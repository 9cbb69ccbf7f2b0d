/*
 * Holds the webhook settings read from one JSON file: a default URL, per-agency URLs, a
 * server-status URL, event switches and watermark values. init resolves the file and loads it, and
 * the getters read the loaded values. Each URL getter trims its value and falls back to the
 * default URL when the scoped one is blank. The enabled checks combine the master switch with that
 * resolved URL. Nothing in this class changes the settings after load, so the file is written only
 * when it is missing.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DiscordWebhookStore {
   private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/DiscordWebhookStore");
   private static final Gson GSON = (new GsonBuilder()).setPrettyPrinting().create();
   private static Path FILE;
   private static DiscordWebhookStore.Data DATA = new DiscordWebhookStore.Data();

   private DiscordWebhookStore() {
   }

   public static synchronized void init() {
      FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "discord_webhook.json", "idcardm_discord_webhook.json");
      load();
   }

   public static synchronized String webhookUrl() {
      return DATA.webhookUrl == null ? "" : DATA.webhookUrl.trim();
   }

   /**
    * An example: agency " Polis " becomes key "polis". If the map holds a non-blank URL under that
    * key, it is returned trimmed. Otherwise, or for a null or blank agency, the default URL is
    * used.
    */
   public static synchronized String webhookUrlForAgency(String agency) {
      String key = normalizeAgencyKey(agency);
      if (!key.isBlank()) {
         String raw = DATA.agencyWebhookUrls.get(key);
         String scoped = raw == null ? "" : raw.trim();
         if (!scoped.isBlank()) {
            return scoped;
         }
      }
      return webhookUrl();
   }

   /**
    * A blank server-status URL falls back to the default URL, so one default is enough for all
    * messages.
    */
   public static synchronized String serverStatusWebhookUrl() {
      String scoped = DATA.serverStatusWebhookUrl == null ? "" : DATA.serverStatusWebhookUrl.trim();
      return !scoped.isBlank() ? scoped : webhookUrl();
   }

   /**
    * Both are needed: the master switch on and a non-blank default URL.
    */
   public static synchronized boolean enabled() {
      return DATA.enabled && !webhookUrl().isBlank();
   }

   public static synchronized boolean enabledForAgency(String agency) {
      return DATA.enabled && !webhookUrlForAgency(agency).isBlank();
   }

   /**
    * Needs the master switch and the server-status switch, plus a resolved URL that is not blank.
    */
   public static synchronized boolean enabledForServerStatus() {
      return DATA.enabled && DATA.sendServerStatusEvents && !serverStatusWebhookUrl().isBlank();
   }

   public static synchronized boolean sendPolisReports() {
      return DATA.sendPolisReports;
   }

   public static synchronized boolean sendSispaReports() {
      return DATA.sendSispaReports;
   }

   public static synchronized boolean sendJpnEvents() {
      return DATA.sendJpnEvents;
   }

   public static synchronized boolean sendTaxEvents() {
      return DATA.sendTaxEvents;
   }

   public static synchronized boolean sendShiftEvents() {
      return DATA.sendShiftEvents;
   }

   public static synchronized boolean rkstarWatermarkEnabled() {
      return DATA.rkstarWatermarkEnabled;
   }

   public static synchronized String rkstarCloudName() {
      return DATA.rkstarCloudName == null ? "" : DATA.rkstarCloudName.trim();
   }

   /**
    * A blank or missing label in the file gives the built-in default label, so callers never get
    * an empty label.
    */
   public static synchronized String rkstarWatermarkLabel() {
      String v = DATA.rkstarWatermarkLabel == null ? "" : DATA.rkstarWatermarkLabel.trim();
      return v.isBlank() ? "RKStar" : v;
   }

   /**
    * Gson builds Data with its field initializers, so keys missing from the file keep their
    * defaults. Only the map is checked for an explicit null. A missing file is written with these
    * defaults, and an unreadable one is kept through ConfigPathUtil and replaced by defaults.
    */
   private static void load() {
      try {
         if (!Files.exists(FILE)) {
            save();
            return;
         }

         DiscordWebhookStore.Data loaded = (DiscordWebhookStore.Data)GSON.fromJson(Files.readString(FILE), DiscordWebhookStore.Data.class);
         DATA = loaded == null ? new DiscordWebhookStore.Data() : loaded;
         if (DATA.agencyWebhookUrls == null) {
            DATA.agencyWebhookUrls = new HashMap<>();
         }
      } catch (Exception e) {
         LOGGER.warn("Failed to load discord webhook config from {}", FILE, e);
         ConfigPathUtil.keepUnreadable(FILE);
         DATA = new DiscordWebhookStore.Data();
      }
   }

   private static void save() {
      if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
         LOGGER.warn("Failed to save discord webhook config to {}", FILE);
      }
   }

   /**
    * With these defaults nothing is sent until enabled is set to true and a URL is filled in. The
    * event switches start on.
    */
   private static final class Data {
      boolean enabled = false;
      String webhookUrl = "";
      Map<String, String> agencyWebhookUrls = new HashMap<>();
      String serverStatusWebhookUrl = "";
      boolean sendPolisReports = true;
      boolean sendSispaReports = true;
      boolean sendJpnEvents = true;
      boolean sendTaxEvents = true;
      boolean sendShiftEvents = true;
      boolean sendServerStatusEvents = true;
      boolean rkstarWatermarkEnabled = false;
      String rkstarCloudName = "";
      String rkstarWatermarkLabel = "RKStar";
   }

   /**
    * Map keys are looked up after trimming and lower-casing, so keys in the file only match if
    * written in lowercase with no outer spaces.
    */
   private static String normalizeAgencyKey(String raw) {
      if (raw == null) {
         return "";
      }
      return raw.trim().toLowerCase(Locale.ROOT);
   }
}
