package com.obvevia.idcardm;

import com.obvevia.idcardm.achievement.PlayerAchievementStore;
import com.obvevia.idcardm.agency.AgencyServiceStore;
import com.obvevia.idcardm.agency.DailyDutyStore;
import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.config.RuntimeConfigStore;
import com.obvevia.idcardm.core.MasterPlayerRecordStore;
import com.obvevia.idcardm.item.GovernmentTabletItem;
import com.obvevia.idcardm.item.IdCardItem;
import com.obvevia.idcardm.item.IdmWalletCardItem;
import com.obvevia.idcardm.item.RadioItem;
import com.obvevia.idcardm.net.AdminRuntimeConfigActionC2SPayload;
import com.obvevia.idcardm.net.AdminSetPhotoC2SPayload;
import com.obvevia.idcardm.net.AdminUpdateCardMetaC2SPayload;
import com.obvevia.idcardm.net.AgencyServiceQueryC2SPayload;
import com.obvevia.idcardm.net.AgencyServiceSubmitC2SPayload;
import com.obvevia.idcardm.net.BankVaultActionC2SPayload;
import com.obvevia.idcardm.net.BroadcastActionC2SPayload;
import com.obvevia.idcardm.net.CounterReportSubmitC2SPayload;
import com.obvevia.idcardm.net.DailyDutyActionC2SPayload;
import com.obvevia.idcardm.net.DatabaseQueryC2SPayload;
import com.obvevia.idcardm.net.DatabaseRecordPageC2SPayload;
import com.obvevia.idcardm.net.ElectionActionC2SPayload;
import com.obvevia.idcardm.net.HrStaffActionC2SPayload;
import com.obvevia.idcardm.net.IdCardPayloads;
import com.obvevia.idcardm.net.JpjAddSummonsC2SPayload;
import com.obvevia.idcardm.net.JpjCreateLicenseC2SPayload;
import com.obvevia.idcardm.net.JpjPaySummonsC2SPayload;
import com.obvevia.idcardm.net.JpjRegisterVehicleC2SPayload;
import com.obvevia.idcardm.net.JpjSummonsActionC2SPayload;
import com.obvevia.idcardm.net.JpnRegisterBusinessLicenseC2SPayload;
import com.obvevia.idcardm.net.JpnRegisterCitizenC2SPayload;
import com.obvevia.idcardm.net.JpnRegisterMarriageC2SPayload;
import com.obvevia.idcardm.net.JpnReissueCardC2SPayload;
import com.obvevia.idcardm.net.MedicOperationC2SPayload;
import com.obvevia.idcardm.net.MprkTrashActionC2SPayload;
import com.obvevia.idcardm.net.OpenDatabaseUiS2CPayload;
import com.obvevia.idcardm.net.OpenOnboardingS2CPayload;
import com.obvevia.idcardm.net.PokemonCreateGymLeaderC2SPayload;
import com.obvevia.idcardm.net.PolisReportActionC2SPayload;
import com.obvevia.idcardm.net.PolisSetFlagC2SPayload;
import com.obvevia.idcardm.net.PunchCardAdminActionC2SPayload;
import com.obvevia.idcardm.net.RadioBlockConfigC2SPayload;
import com.obvevia.idcardm.net.RadioMonitorRequestC2SPayload;
import com.obvevia.idcardm.net.RadioUrlSetC2SPayload;
import com.obvevia.idcardm.net.RealEstateRegisterHouseCardC2SPayload;
import com.obvevia.idcardm.net.RenewLicenseExpiryC2SPayload;
import com.obvevia.idcardm.net.RequestPlayerProfileC2SPayload;
import com.obvevia.idcardm.net.RkstarNewsImageUploadC2SPayload;
import com.obvevia.idcardm.net.RkstarNewsSubmitC2SPayload;
import com.obvevia.idcardm.net.SevenEActionC2SPayload;
import com.obvevia.idcardm.net.ShiftBoardActionC2SPayload;
import com.obvevia.idcardm.net.SispaCounterReportSubmitC2SPayload;
import com.obvevia.idcardm.net.SispaReportActionC2SPayload;
import com.obvevia.idcardm.net.StruggleQuicktimeInputC2SPayload;
import com.obvevia.idcardm.net.SubmitOnboardingC2SPayload;
import com.obvevia.idcardm.net.TaxStatusQueryC2SPayload;
import com.obvevia.idcardm.net.TeleportTerminalAdminActionC2SPayload;
import com.obvevia.idcardm.net.WantedLegalActionC2SPayload;
import com.obvevia.idcardm.net.WelcomePopupS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.perm.PermissionStore;
import com.obvevia.idcardm.profile.PlayerProfileStore;
import com.obvevia.idcardm.store.AgencyPayrollStore;
import com.obvevia.idcardm.store.AgencyStaffWeekStore;
import com.obvevia.idcardm.store.BankAtmStore;
import com.obvevia.idcardm.store.BankVaultStore;
import com.obvevia.idcardm.store.BountyCaptureLeaderboardStore;
import com.obvevia.idcardm.store.BountyHunterStore;
import com.obvevia.idcardm.store.BountyPopupPreferenceStore;
import com.obvevia.idcardm.store.DiscordWebhookStore;
import com.obvevia.idcardm.store.JpjSummonsFallbackStore;
import com.obvevia.idcardm.store.MprkTrashInventoryStore;
import com.obvevia.idcardm.store.PdrkReportStore;
import com.obvevia.idcardm.store.PresidentialElectionStore;
import com.obvevia.idcardm.store.RadioBlockStore;
import com.obvevia.idcardm.store.SevenEStore;
import com.obvevia.idcardm.store.SispaReportStore;
import com.obvevia.idcardm.store.TaxSeasonStore;
import com.obvevia.idcardm.store.TeleportTerminalStore;
import com.obvevia.idcardm.store.TrashCanStore;
import com.obvevia.idcardm.store.VehicleRegistryStore;
import com.obvevia.idcardm.store.WantedLegalStore;
import com.obvevia.idcardm.voice.VoiceModeStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_2269;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2625;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the Fabric entry point for the mod. It registers items when the class loads.
 * onInitialize then fills the creative tabs, initialises the stores, and registers the lifecycle,
 * tick, block, entity, network and command handlers.
 */
public class IDCardM implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM");
    /**
     * These flags are volatile, so a write made by a lifecycle callback is seen by any other
     * thread that reads them. SERVER_STATUS_STOPPED is only ever set together with
     * SERVER_STATUS_STOPPING, and SERVER_STARTED clears both.
     */
    private static volatile boolean SERVER_STATUS_STOPPING = false;
    private static volatile boolean SERVER_STATUS_STOPPED = false;
    /**
     * This placeholder name is used only until the first lifecycle event replaces it with
     * serverName(server).
     */
    private static volatile String SERVER_STATUS_LAST_KNOWN_NAME = "Minecraft Server";
    /**
     * This counter is reset to 0 each time it reaches 20.
     */
    private int nametagRefreshTick = 0;
    /**
     * These are per-radio-block settings, all keyed by the same string from radioBlockKey(world,
     * pos). A key is either present in all of them or removed from all of them together when the
     * block is broken, with RadioBlockStore dropped at the same time.
     */
    private final Map<String, Integer> radioBlockStations = new HashMap<>();
    private final Map<String, Integer> radioBlockVolumes = new HashMap<>();
    private final Map<String, String> radioBlockUrls = new HashMap<>();
    private final Map<String, Boolean> radioBlockMusicEnabled = new HashMap<>();
    private final Map<String, Boolean> radioBlockPlayAll = new HashMap<>();
    private final Map<String, Integer> radioBlockSelectedIndex = new HashMap<>();
    private final Map<String, Boolean> radioBlockLoopEnabled = new HashMap<>();
    private final Map<String, Integer> radioBlockRadiusMeters = new HashMap<>();
    /**
     * The stream and listener maps use the key "block:" plus the radioBlockKey value, not the bare
     * key used by the settings maps. Any lookup here has to add the same prefix.
     */
    private final Map<String, ActiveRadioBlockStream> activeRadioBlockStreams = new HashMap<>();
    /**
     * This map holds, per stream key, the listener state of each player UUID.
     */
    private final Map<String, Map<UUID, RadioListenerState>> activeRadioBlockListeners = new HashMap<>();
    private int radioBlockStreamTick = 0;
    /**
     * The items are registered in static field initialisers, so they already exist when this class
     * loads, before onInitialize runs. Each registry path, such as "idcardm:id_card", is the id
     * stored with items in saved worlds. The field names can change freely, but the paths cannot.
     */
    public static final class_1792 ID_CARD = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "id_card"),
            new IdCardItem("id", new class_1792.class_1793().method_7889(1)));
    public static final class_1792 LICENSE_CARD = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "license_card"),
            new IdCardItem("license", new class_1792.class_1793().method_7889(1)));
    public static final class_1792 BOSS_CARD = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "boss_card"),
            new IdCardItem("boss", new class_1792.class_1793().method_7889(1)));
    public static final class_1792 GYM_LEADER_CARD = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "gym_leader_card"),
            new IdCardItem("gym_leader", new class_1792.class_1793().method_7889(1)));
    public static final class_1792 MARRIAGE_CARD = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "marriage_card"),
            new IdCardItem("marriage", new class_1792.class_1793().method_7889(1)));
    public static final class_1792 HOUSE_CARD = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "house_card"),
            new IdCardItem("house", new class_1792.class_1793().method_7889(1)));
    public static final class_1792 BUSINESS_LICENSE_CARD = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "business_license_card"),
            new IdCardItem("business", new class_1792.class_1793().method_7889(1)));
    public static final class_1792 BANK_CARD = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "bank_card"),
            new IdCardItem("bank", new class_1792.class_1793().method_7889(1)));
    public static final class_1792 BS_COIN = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "bs_coin"), new class_1792(new class_1792.class_1793().method_7889(64)));
    /**
     * The field is named HUNTER_PASS, but its registry path is "bounty_rope". Code that looks
     * items up by id has to use the path.
     */
    public static final class_1792 HUNTER_PASS = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "bounty_rope"),
            new class_1792(new class_1792.class_1793().method_7889(5)));
    public static final class_1792 DRAG_ROPE = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "drag_rope"),
            new class_1792(new class_1792.class_1793().method_7889(1).method_7895(64)));
    public static final class_1792 RADIO = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "radio"), new RadioItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 IDM_WALLET_CARD = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "idm_wallet_card"),
            new IdmWalletCardItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 IDM_TABLET = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "idm_tablet"),
            new GovernmentTabletItem("menu", new class_1792.class_1793().method_7889(1)));

    @Override
    public void onInitialize() {
        // The Cobblemon capture hook is installed only when the mod id "cobblemon" is loaded.
        // Otherwise the mod logs that it runs standalone.
        boolean cobblemonLoaded = FabricLoader.getInstance().isModLoaded("cobblemon");
        if (cobblemonLoaded) {
            LOGGER.info("Cobblemon detected. IDCardM compatibility mode is active.");
            initCobblemonCaptureHook();
        } else {
            LOGGER.info("Cobblemon not detected. IDCardM will run in standalone mode.");
        }

        // This listener is registered whether or not Cobblemon is loaded. Only entities loading
        // into class_3218 worlds are passed on to handleProtectedPokemonSpawn.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (world instanceof class_3218 serverLevel) {
                handleProtectedPokemonSpawn(serverLevel, entity);
            }
        });
        
        // The first group lists the full catalogue of items and blocks. The two groups below
        // repeat subsets of it, so one item can show up in more than one creative tab.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41060).register(entries -> {
            entries.method_45421(ID_CARD);
            entries.method_45421(LICENSE_CARD);
            entries.method_45421(BOSS_CARD);
            entries.method_45421(GYM_LEADER_CARD);
            entries.method_45421(MARRIAGE_CARD);
            entries.method_45421(HOUSE_CARD);
            entries.method_45421(BUSINESS_LICENSE_CARD);
            entries.method_45421(BANK_CARD);
            entries.method_45421(BS_COIN);
            entries.method_45421(HUNTER_PASS);
            entries.method_45421(DRAG_ROPE);
            entries.method_45421(RADIO);
            entries.method_45421(IDM_WALLET_CARD);
            entries.method_45421(IDM_TABLET);
            entries.method_45421(JPJ_TABLET);
            entries.method_45421(JPN_TABLET);
            entries.method_45421(LHDN_TABLET);
            entries.method_45421(SIAP_TABLET);
            entries.method_45421(MARRIAGE_TABLET);
            entries.method_45421(MASJID_TABLET);
            entries.method_45421(POLIS_TABLET);
            entries.method_45421(ADMIN_TABLET);
            entries.method_45421(SEVENE_TABLET);
            entries.method_45421(MM_TABLET);
            entries.method_45421(HR_TABLET);
            entries.method_45421(MEDIC_TABLET);
            entries.method_45421(REAL_ESTATE_TABLET);
            entries.method_45421(REA_LOCATION_MARKER);
            entries.method_45421(BOMBA_TABLET);
            entries.method_45421(MPRK_TABLET);
            entries.method_45421(ELECTION_TABLET);
            entries.method_45421(MAHKAMAH_TABLET);
            entries.method_45421(BANKER_TABLET);
            entries.method_45421(BENGKEL_TABLET);
            entries.method_45421(PENJARA_TABLET);
            entries.method_45421(DELIVERY_TABLET);
            entries.method_45421(RKSTAR_TABLET);
            entries.method_45421(VEHICLE_PACKER);
            entries.method_45421(VEHICLE_PACKER_BENGKEL);
            entries.method_45421(SEVENE_COUNTER_ITEM);
            entries.method_45421(VENDING_MACHINE_ITEM);
            entries.method_45421(RADIO_BLOCK_ITEM);
            entries.method_45421(POLIS_COUNTER_ITEM);
            entries.method_45421(SISPA_COUNTER_ITEM);
            entries.method_45421(JPJ_COUNTER_ITEM);
            entries.method_45421(MEDIC_COUNTER_ITEM);
            entries.method_45421(BALLOT_BOX_ITEM);
            entries.method_45421(NOMINATION_BOX_ITEM);
            entries.method_45421(ELECTION_BILLBOARD_ITEM);
            entries.method_45421(TRASH_CAN_ITEM);
            entries.method_45421(BANK_ATM_ITEM);
            entries.method_45421(PUNCH_CARD_ITEM);
            entries.method_45421(TELEPORT_TERMINAL_ITEM);
            entries.method_45421(TERMINAL_TICKET);
            entries.method_45421(PREMIUM_TERMINAL_TICKET);
            entries.method_45421(MADANI_TERMINAL_PASS_10);
            entries.method_45421(MADANI_TERMINAL_PASS_20);
            entries.method_45421(MADANI_TERMINAL_PASS_30);
            entries.method_45421(RKIAN_TERMINAL_PASS_10);
            entries.method_45421(RKIAN_TERMINAL_PASS_20);
            entries.method_45421(RKIAN_TERMINAL_PASS_30);
            entries.method_45421(TABUNG_MASJID_ITEM);
        });

        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197).register(entries -> {
            entries.method_45421(SEVENE_COUNTER_ITEM);
            entries.method_45421(VENDING_MACHINE_ITEM);
            entries.method_45421(RADIO_BLOCK_ITEM);
            entries.method_45421(POLIS_COUNTER_ITEM);
            entries.method_45421(SISPA_COUNTER_ITEM);
            entries.method_45421(JPJ_COUNTER_ITEM);
            entries.method_45421(MEDIC_COUNTER_ITEM);
            entries.method_45421(BALLOT_BOX_ITEM);
            entries.method_45421(TRASH_CAN_ITEM);
            entries.method_45421(BANK_ATM_ITEM);
            entries.method_45421(PUNCH_CARD_ITEM);
            entries.method_45421(TELEPORT_TERMINAL_ITEM);
            entries.method_45421(TERMINAL_TICKET);
            entries.method_45421(PREMIUM_TERMINAL_TICKET);
            entries.method_45421(MADANI_TERMINAL_PASS_10);
            entries.method_45421(MADANI_TERMINAL_PASS_20);
            entries.method_45421(MADANI_TERMINAL_PASS_30);
            entries.method_45421(RKIAN_TERMINAL_PASS_10);
            entries.method_45421(RKIAN_TERMINAL_PASS_20);
            entries.method_45421(RKIAN_TERMINAL_PASS_30);
            entries.method_45421(TABUNG_MASJID_ITEM);
        });

        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40198).register(entries -> {
            entries.method_45421(RADIO);
            entries.method_45421(RADIO_BLOCK_ITEM);
        });

        // The payload types are registered here, before any registerGlobalReceiver call further
        // down in this method. Moving receivers above this line would register them for types not
        // yet set up.
        IdCardPayloads.register();
        // The store init calls run once at startup, before any join, tick or packet handler
        // registered later in this method can fire. RuntimeConfigStore is therefore ready before
        // the join handler reads its snapshot.
        CardStore.init();
        PlayerProfileStore.init();
        MasterPlayerRecordStore.init();
        PlayerAchievementStore.init();
        PermissionStore.init();
        AgencyPermissionStore.init();
        AgencyServiceStore.init();
        AuditLogger.init();
        SevenEStore.init();
        BankVaultStore.init();
        BankAtmStore.init();
        AgencyPayrollStore.init();
        DailyDutyStore.init();
        ShiftStore.init();
        TeleportTerminalStore.init();
        VehicleRegistryStore.init();
        PdrkReportStore.init();
        WantedLegalStore.init();
        SispaReportStore.init();
        DiscordWebhookStore.init();
        // The server status webhook hooks are installed right after DiscordWebhookStore.init(), so
        // that store has been initialised before the hooks are set up.
        installServerStatusWebhookHooks();
        TrashCanStore.init();
        MprkTrashInventoryStore.init();
        BountyHunterStore.init();
        BountyCaptureLeaderboardStore.init();
        BountyPopupPreferenceStore.init();
        TaxSeasonStore.init();
        PresidentialElectionStore.init();
        RadioBlockStore.init();
        JpjSummonsFallbackStore.init();
        AgencyStaffWeekStore.init();
        RuntimeConfigStore.init();
        VoiceModeStore.init();
        // This runs after RadioBlockStore.init(), so the persisted radio block settings are read
        // only once the store is ready. It fills the in-memory radio maps before any player can
        // join or click a radio block.
        loadRadioBlockConfigsFromStore();
        // This is only a startup log line. No command registration follows from it in this method.
        LOGGER.info("IDJobM module disabled (commands /duty and /cosmetic are off).");

        // On join, cards, records, nametags, the wanted notice, the role job and the advancement
        // are all applied before any screen is sent to the client.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.field_14140;
            // Natural regeneration and the idle AFK timeout are server-wide settings. They are
            // reapplied on every join, so a config change takes effect at the next join without a
            // restart.
            applyConfiguredNaturalRegeneration(server);
            applyConfiguredIdleAfkTimeout(server);
            // ensurePlayer runs first because every later step in this join handler reads the
            // snapshot it returns, including the card update, the nametag and the onboarding
            // choice.
            PlayerProfileStore.ProfileSnapshot snapshot = PlayerProfileStore.ensurePlayer(player);
            CardStore.autoUpdatePlayerCards(player, snapshot.birthday(), snapshot.nationality(), snapshot.heightCm());
            // The master record is synced after the card auto-update, so it picks up any card
            // changes just made for this player.
            MasterPlayerRecordStore.syncFromExistingStores(player);
            applyNameTag(player, snapshot.rpName());
            applyTabNamePreference(player);
            syncWantedNotice(player);
            syncRoleJobToIdCard(player);
            grantAdvancement(player, "root");
            tryAutoIssueIdCard(player, snapshot, false);
            // Pending notices are consumed, so each stored notice reaches the player once, on the
            // first join after it was queued.
            for (String notice : PdrkReportStore.consumePendingNotices(player.method_5667().toString())) {
                player.method_43496(class_2561.method_43470(notice));
            }
            for (String notice : SispaReportStore.consumePendingNotices(player.method_5667().toString())) {
                player.method_43496(class_2561.method_43470(notice));
            }
            pushTaxStatusReminder(player);
            applyConfiguredFlight(player);

            // A player with an incomplete profile gets the onboarding screen, pre-filled with the
            // current snapshot values, and never the welcome popup. The popup is sent only to
            // complete profiles, and only when it is enabled in the runtime config.
            boolean required = !PlayerProfileStore.isComplete(snapshot);
            if (required) {
                ServerPlayNetworking.send(player, new OpenOnboardingS2CPayload(
                        true,
                        snapshot.rpName(),
                        snapshot.birthday(),
                        snapshot.nationality(),
                        snapshot.heightCm()
                ));
            } else if (RuntimeConfigStore.snapshot().enableWelcomePopup()) {
                ServerPlayNetworking.send(player, new WelcomePopupS2CPayload(
                        snapshot.username().isBlank() ? player.method_5477().getString() : snapshot.username(),
                        snapshot.rpName()
                ));
            }
            // The hidden nametag team is refreshed last, so it includes the player who just joined
            // instead of waiting for the next 20-tick refresh.
            refreshHiddenNametagTeam(server);
        });

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // The name is refreshed and both flags are cleared on start, so a restart inside the
            // same process does not report the previous stopping state.
            SERVER_STATUS_LAST_KNOWN_NAME = serverName(server);
            SERVER_STATUS_STOPPING = false;
            SERVER_STATUS_STOPPED = false;
            sendServerStatusWebhook("[SERVER] ONLINE\nServer: " + SERVER_STATUS_LAST_KNOWN_NAME
                    + "\nStatus: started");
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            SERVER_STATUS_LAST_KNOWN_NAME = serverName(server);
            SERVER_STATUS_STOPPING = true;
            sendServerStatusWebhook("[SERVER] RESTART / SHUTDOWN\nServer: " + SERVER_STATUS_LAST_KNOWN_NAME
                    + "\nStatus: stopping");
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SERVER_STATUS_LAST_KNOWN_NAME = serverName(server);
            // SERVER_STATUS_STOPPING is set again here, so the stopped state holds even if the
            // stopping event never ran.
            SERVER_STATUS_STOPPING = true;
            SERVER_STATUS_STOPPED = true;
            sendServerStatusWebhook("[SERVER] OFFLINE\nServer: " + SERVER_STATUS_LAST_KNOWN_NAME
                    + "\nStatus: stopped");
        });

        // These calls run every server tick, in this order, before the 20-tick work below.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            tickTeleportTerminals(server);
            tickBountyEvents(server);
            tickBombaFireEvents(server);
            tickMedicEvents(server);
            tickMprkTrashHighlights(server);
            tickWeeklyTaxSeason(server);
            tickPresidentialElection(server);
            tickPendingClientVisits(server);
            tickSuspiciousActivity(server);
            // This counter only paces the radio stream update, once every 20 ticks. It is kept
            // apart from nametagRefreshTick because the nametag block below returns early, and
            // sharing a counter would tie the two schedules together.
            radioBlockStreamTick++;
            // This counter reaches 20 and is reset to 0, so the stream update runs on every
            // twentieth tick.
            if (radioBlockStreamTick >= 20) {
                radioBlockStreamTick = 0;
                tickActiveRadioBlockStreams(server);
            }
            nametagRefreshTick++;
            // Everything after this return runs only once every 20 ticks. Work that must run every
            // tick belongs above this point, next to the other tick calls.
            if (nametagRefreshTick < 20) {
                return;
            }
            nametagRefreshTick = 0;
            // Nametags, vehicle nameplates, the role job to ID card sync and the cleanup of
            // expired marriage requests run on the same 20-tick cycle.
            refreshHiddenNametagTeam(server);
            syncAutomobilityVehicleNameplates(server);
            syncRoleJobsToIdCards(server);
            cleanupExpiredMarriageRequests(server);
        });

        // Returning false cancels the break. A break is refused only when the block is an active
        // BOMBA fire spot and the player is not an on-duty BOMBA member. Every other case,
        // including client worlds and players that are not class_3222, is allowed.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            if (world.field_9236) return true;
            if (!(player instanceof class_3222 sp)) return true;
            if (!isActiveBombaFireSpot(world, pos)) return true;
            if (isOnDutyBomba(sp)) return true;
            sp.method_43496(class_2561.method_43470("[BOMBA] Hanya anggota BOMBA on-duty boleh padam kebakaran event ini."));
            return false;
        });

        // This runs after a block is broken and only clears state on the server side. Each block
        // type with stored data has that data and its visual cleared, so a block placed later at
        // the same spot starts empty.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            if (!world.field_9236 && player instanceof class_3222 sp) {
                recordBreakActivity(sp);
            }
            if (!world.field_9236 && state.method_27852(TRASH_CAN_BLOCK)) {
                TrashCanStore.clearBin(world, pos);
                updateTrashCanVisual(world, pos);
            }
            if (!world.field_9236 && state.method_27852(RADIO_BLOCK)) {
                // When a radio block is broken, the active stream and nearby record sounds are
                // stopped first, while the settings still exist. After that, every map entry, the
                // stored entry and the stream and listener entries are removed. A key left in any
                // one map would outlive the block.
                String radioKey = radioBlockKey(world, pos);
                stopRadioStreamForAll(world, "block:" + radioKey);
                // This stops record sounds within 48 blocks of the broken radio.
                stopRecordSoundsAround(world, pos, 48.0D);
                radioBlockStations.remove(radioKey);
                radioBlockVolumes.remove(radioKey);
                radioBlockUrls.remove(radioKey);
                radioBlockMusicEnabled.remove(radioKey);
                radioBlockPlayAll.remove(radioKey);
                radioBlockSelectedIndex.remove(radioKey);
                radioBlockLoopEnabled.remove(radioKey);
                radioBlockRadiusMeters.remove(radioKey);
                RadioBlockStore.remove(radioKey);
                activeRadioBlockStreams.remove("block:" + radioKey);
                activeRadioBlockListeners.remove("block:" + radioKey);
            }
            if (!world.field_9236 && state.method_27852(BANK_ATM_BLOCK)) {
                BankAtmStore.clearAtm(world, pos);
                updateBankAtmVisual(world, pos);
            }
            if (!world.field_9236 && state.method_27852(TELEPORT_TERMINAL_BLOCK) && world instanceof class_3218 serverLevel) {
                TeleportTerminalStore.unregister(serverLevel, pos);
            }
        });

        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (world.field_9236) return class_1269.field_5811;
            // Only the hand class_1268.field_5808 is handled, so one click is not processed a
            // second time for the other hand. class_1269.field_5811 is the result returned
            // whenever this callback leaves the click alone. class_1269.field_5812 is returned
            // whenever it has handled the click.
            if (hand != class_1268.field_5808) return class_1269.field_5811;
            if (!(player instanceof class_3222 sp)) return class_1269.field_5811;

            class_2338 clickedPos = hitResult.method_17777();
            // Vehicle unpacking is tried before anything else, so it takes priority over every
            // block and sign handler below, whatever block was clicked.
            if (tryUnpackAutomobilityVehicle(sp, world, clickedPos, hitResult.method_17780(), hand)) {
                return class_1269.field_5812;
            }

            class_2680 clickedState = world.method_8320(clickedPos);
            // Any result other than field_5811 from the fire handler ends processing, so a burning
            // spot is never also treated as a counter or sign.
            class_1269 fireHandle = handleBombaFireBlockUse(sp, world, clickedPos);
            if (fireHandle != class_1269.field_5811) return fireHandle;

            if (clickedState.method_27852(TELEPORT_TERMINAL_BLOCK)) {
                // A teleport terminal click is consumed only when the admin handler accepts it.
                // Otherwise field_5811 is returned, so other handling still applies to the
                // terminal.
                if (handleTeleportTerminalAdminUse(sp, world, clickedPos)) return class_1269.field_5812;
                return class_1269.field_5811;
            }
            if (clickedState.method_27852(PUNCH_CARD_BLOCK)) {
                handlePunchCardUse(sp, world, clickedPos);
                return class_1269.field_5812;
            }

            // A block whose type is class_2269, sitting next to a counter, opens that counter as
            // if the counter itself had been clicked. The checks run in a fixed order, so when
            // several counters touch the same block the first match wins: 7E, vending, polis,
            // SISPA, JPJ, medic, then ballot box.
            if (clickedState.method_26204() instanceof class_2269) {
                class_2338 seveneCounterPos = findAdjacentCounter(world, clickedPos, SEVENE_COUNTER_BLOCK);
                if (seveneCounterPos != null) {
                    // Only players allowed by canUseSevenE get the staff 7E screen. Everyone else
                    // is sent to the vending machine and the click is still consumed.
                    if (AgencyPermissionStore.canUseSevenE(sp)) {
                        ServerPlayNetworking.send(sp, new OpenDatabaseUiS2CPayload("7e"));
                    } else {
                        sp.method_43496(class_2561.method_43470("[7E] Guna block vending machine untuk pembelian."));
                    }
                    return class_1269.field_5812;
                }
                class_2338 vendingPos = findAdjacentCounter(world, clickedPos, VENDING_MACHINE_BLOCK);
                if (vendingPos != null) {
                    ServerPlayNetworking.send(sp, new OpenDatabaseUiS2CPayload("7e_vending"));
                    return class_1269.field_5812;
                }
                class_2338 polisCounterPos = findAdjacentCounter(world, clickedPos, POLIS_COUNTER_BLOCK);
                if (polisCounterPos != null) {
                    ServerPlayNetworking.send(sp, new OpenDatabaseUiS2CPayload("polis_counter"));
                    return class_1269.field_5812;
                }
                class_2338 sispaCounterPos = findAdjacentCounter(world, clickedPos, SISPA_COUNTER_BLOCK);
                if (sispaCounterPos != null) {
                    handleSispaCounterUse(sp);
                    return class_1269.field_5812;
                }
                class_2338 jpjCounterPos = findAdjacentCounter(world, clickedPos, JPJ_COUNTER_BLOCK);
                if (jpjCounterPos != null) {
                    handleJpjCounterUse(sp);
                    return class_1269.field_5812;
                }
                class_2338 medicCounterPos = findAdjacentCounter(world, clickedPos, MEDIC_COUNTER_BLOCK);
                if (medicCounterPos != null) {
                    handleMedicCounterUse(sp);
                    return class_1269.field_5812;
                }
                class_2338 ballotBoxPos = findAdjacentCounter(world, clickedPos, BALLOT_BOX_BLOCK);
                if (ballotBoxPos != null) {
                    sendBallotBoxHoverText(sp);
                    ServerPlayNetworking.send(sp, new OpenDatabaseUiS2CPayload("election"));
                    return class_1269.field_5812;
                }
            }
            // Clicking the 7E counter directly follows the same rule as the adjacent-block path,
            // with its own refusal message.
            if (clickedState.method_27852(SEVENE_COUNTER_BLOCK)) {
                if (AgencyPermissionStore.canUseSevenE(sp)) {
                    ServerPlayNetworking.send(sp, new OpenDatabaseUiS2CPayload("7e"));
                } else {
                    sp.method_43496(class_2561.method_43470("[7E] Ini kaunter staff. Guna vending machine untuk pembelian."));
                }
                return class_1269.field_5812;
            }
            if (clickedState.method_27852(VENDING_MACHINE_BLOCK)) {
                ServerPlayNetworking.send(sp, new OpenDatabaseUiS2CPayload("7e_vending"));
                return class_1269.field_5812;
            }
            if (clickedState.method_27852(RADIO_BLOCK)) {
                handleRadioBlockUse(sp, world, clickedPos);
                return class_1269.field_5812;
            }
            if (clickedState.method_27852(POLIS_COUNTER_BLOCK)) {
                ServerPlayNetworking.send(sp, new OpenDatabaseUiS2CPayload("polis_counter"));
                return class_1269.field_5812;
            }
            if (clickedState.method_27852(SISPA_COUNTER_BLOCK)) {
                handleSispaCounterUse(sp);
                return class_1269.field_5812;
            }
            if (clickedState.method_27852(JPJ_COUNTER_BLOCK)) {
                handleJpjCounterUse(sp);
                return class_1269.field_5812;
            }
            if (clickedState.method_27852(MEDIC_COUNTER_BLOCK)) {
                handleMedicCounterUse(sp);
                return class_1269.field_5812;
            }
            if (clickedState.method_27852(BALLOT_BOX_BLOCK)) {
                sendBallotBoxHoverText(sp);
                ServerPlayNetworking.send(sp, new OpenDatabaseUiS2CPayload("election"));
                return class_1269.field_5812;
            }
            if (clickedState.method_27852(NOMINATION_BOX_BLOCK)) {
                handleNominationBoxUse(sp);
                return class_1269.field_5812;
            }
            if (clickedState.method_27852(TRASH_CAN_BLOCK)) {
                handleTrashCanUse(sp, world, clickedPos);
                return class_1269.field_5812;
            }
            if (clickedState.method_27852(BANK_ATM_BLOCK)) {
                handleBankAtmUse(sp, world, clickedPos);
                return class_1269.field_5812;
            }
            if (clickedState.method_27852(TABUNG_MASJID_BLOCK)) {
                handleTabungMasjidUse(sp, world, clickedPos);
                return class_1269.field_5812;
            }

            // Signs are checked only after every custom block, so a block with both a sign entity
            // and a custom type is handled as the custom block.
            class_2586 be = world.method_8321(hitResult.method_17777());
            if (!(be instanceof class_2625 sign)) {
                return class_1269.field_5811;
            }

            // The first sign line is trimmed and lower-cased with Locale.ROOT, so "[7E]" and "
            // [7e] " match alike and the result does not depend on the server's default locale.
            String line1 = sign.method_49853().method_49859(0, false).getString().trim().toLowerCase(Locale.ROOT);
            if (line1.equals("[7e]")) {
                String shopId = sign.method_49853().method_49859(1, false).getString().trim();
                String itemId = sign.method_49853().method_49859(2, false).getString().trim();
                // Both the shop id and the item id are required. A sign missing either one
                // consumes the click, so no purchase is attempted and no audit entry is written.
                if (shopId.isBlank() || itemId.isBlank()) {
                    sp.method_43496(class_2561.method_43470("[7E] Sign tidak lengkap. Isi SHOP_ID (line2) dan ITEM_ID (line3)."));
                    return class_1269.field_5812;
                }
                SevenEStore.Result result = SevenEStore.buyOne(shopId, itemId);
                if (result.ok()) {
                    // The item is handed over only when buyOne reports success. The message and
                    // the audit line are produced in both outcomes, with ok=true or ok=false
                    // recorded.
                    giveShopItem(sp, itemId, 1);
                }
                sp.method_43496(class_2561.method_43470("[7E] " + result.message()));
                // The same player name is logged as both the actor and the target of the purchase.
                AuditLogger.log("7e_buy_one_block", sp.method_5477().getString(), sp.method_5477().getString(), "shop=" + shopId + ";item=" + itemId + ";ok=" + result.ok());
                return class_1269.field_5812;
            }
            // Three first-line spellings open the police report sign. Any other first line leaves
            // the click to other handlers.
            if (!(line1.equals("[pdrk]") || line1.equals("[polis_kaunter]") || line1.equals("[kaunter_polis]"))) {
                return class_1269.field_5811;
            }
            String l2 = sign.method_49853().method_49859(1, false).getString().trim();
            String l3 = sign.method_49853().method_49859(2, false).getString().trim();
            String l4 = sign.method_49853().method_49859(3, false).getString().trim();
            // Non-blank lines 2 to 4 are joined with " | ", and blank lines are skipped without
            // leaving an empty separator. For example, "Curi", a blank line and "Rumah" become
            // "Curi | Rumah". If all three lines are blank, the report is refused below.
            StringBuilder sb = new StringBuilder();
            if (!l2.isBlank()) sb.append(l2);
            if (!l3.isBlank()) {
                if (!sb.isEmpty()) sb.append(" | ");
                sb.append(l3);
            }
            if (!l4.isBlank()) {
                if (!sb.isEmpty()) sb.append(" | ");
                sb.append(l4);
            }
            String reportMessage = sb.toString();
            if (reportMessage.isBlank()) {
                sp.method_43496(class_2561.method_43470("[PDRK] Butiran report wajib isi pada sign (line 2-4)."));
                return class_1269.field_5812;
            }
            // The report is submitted with the third argument set to true. The player then gets
            // the counter confirmation message.
            submitPolisReport(sp, reportMessage, true);
            sp.method_43496(class_2561.method_43470("[PDRK] Report dihantar melalui kaunter blok."));
            return class_1269.field_5812;
        });

        // Only server-side, main-hand interactions between two class_3222 entities are handled
        // here. The checks run in a fixed order: a BOMBA fire victim first, then a medic incident,
        // then a bounty capture. Whichever succeeds first consumes the interaction, so one click
        // never triggers two of them.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (world.field_9236) return class_1269.field_5811;
            if (hand != class_1268.field_5808) return class_1269.field_5811;
            if (!(player instanceof class_3222 hunter)) return class_1269.field_5811;
            if (!(entity instanceof class_3222 target)) return class_1269.field_5811;

            if (tryResolveBombaFireVictim(hunter, target)) {
                return class_1269.field_5812;
            }
            if (tryResolveMedicIncidentByInteract(hunter, target)) {
                return class_1269.field_5812;
            }
            if (tryCapturePlayerBountyTarget(hunter, target, hand)) {
                return class_1269.field_5812;
            }

            return class_1269.field_5811;
        });

        // Hitting a vehicle packs it.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // As with the use callbacks, only the field_5808 hand on the server is considered. An
            // attack that packs nothing returns field_5811 and continues as a normal attack.
            if (world.field_9236 || hand != class_1268.field_5808) return class_1269.field_5811;
            if (!(player instanceof class_3222 sp)) return class_1269.field_5811;
            if (tryPackAutomobilityVehicle(sp, entity, hand)) {
                return class_1269.field_5812;
            }
            return class_1269.field_5811;
        });

        // Each receiver only forwards the payload and its context to a handler method of the same
        // name. Any permission or content checks happen inside those handlers.
        ServerPlayNetworking.registerGlobalReceiver(AdminUpdateCardMetaC2SPayload.ID,
                (payload, context) -> handleAdminUpdateCardMetaPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(AdminSetPhotoC2SPayload.ID,
                (payload, context) -> handleAdminSetPhotoPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(AdminRuntimeConfigActionC2SPayload.ID,
                (payload, context) -> handleAdminRuntimeConfigActionPayload(payload, context));
        // Register radio URL set receiver
        ServerPlayNetworking.registerGlobalReceiver(RadioUrlSetC2SPayload.ID,
                (payload, context) -> handleRadioUrlSetPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(RadioBlockConfigC2SPayload.ID,
                (payload, context) -> handleRadioBlockConfigPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(RadioMonitorRequestC2SPayload.ID,
                (payload, context) -> handleRadioMonitorRequestPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(SubmitOnboardingC2SPayload.ID,
                (payload, context) -> handleSubmitOnboardingPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(RequestPlayerProfileC2SPayload.ID,
                (payload, context) -> handleRequestPlayerProfilePayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(DatabaseQueryC2SPayload.ID,
                (payload, context) -> handleDatabaseQueryPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(DatabaseRecordPageC2SPayload.ID,
                (payload, context) -> handleDatabaseRecordPagePayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(AgencyServiceSubmitC2SPayload.ID,
                (payload, context) -> handleAgencyServiceSubmitPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(AgencyServiceQueryC2SPayload.ID,
                (payload, context) -> handleAgencyServiceQueryPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(BankVaultActionC2SPayload.ID,
                (payload, context) -> handleBankVaultActionPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(DailyDutyActionC2SPayload.ID,
                (payload, context) -> handleDailyDutyActionPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(ShiftBoardActionC2SPayload.ID,
                (payload, context) -> handleShiftBoardActionPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(TaxStatusQueryC2SPayload.ID,
                (payload, context) -> handleTaxStatusQueryPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(ElectionActionC2SPayload.ID,
                (payload, context) -> handleElectionActionPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(BroadcastActionC2SPayload.ID,
                (payload, context) -> handleBroadcastActionPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(StruggleQuicktimeInputC2SPayload.ID,
                (payload, context) -> handleStruggleQuicktimeInputPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(TeleportTerminalAdminActionC2SPayload.ID,
                (payload, context) -> handleTeleportTerminalAdminActionPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(MedicOperationC2SPayload.ID,
                (payload, context) -> handleMedicOperationPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(MprkTrashActionC2SPayload.ID,
                (payload, context) -> handleMprkTrashActionPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(PunchCardAdminActionC2SPayload.ID,
                (payload, context) -> handlePunchCardAdminActionPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(RenewLicenseExpiryC2SPayload.ID,
                (payload, context) -> handleRenewLicenseExpiryPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpjCreateLicenseC2SPayload.ID,
                (payload, context) -> handleJpjCreateLicensePayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpjRegisterVehicleC2SPayload.ID,
                (payload, context) -> handleJpjRegisterVehiclePayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(PokemonCreateGymLeaderC2SPayload.ID,
                (payload, context) -> handlePokemonCreateGymLeaderPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpnRegisterCitizenC2SPayload.ID,
                (payload, context) -> handleJpnRegisterCitizenPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpnRegisterMarriageC2SPayload.ID,
                (payload, context) -> handleJpnRegisterMarriagePayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpnRegisterBusinessLicenseC2SPayload.ID,
                (payload, context) -> handleJpnRegisterBusinessLicensePayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(RealEstateRegisterHouseCardC2SPayload.ID,
                (payload, context) -> handleRealEstateRegisterHouseCardPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpnReissueCardC2SPayload.ID,
                (payload, context) -> handleJpnReissueCardPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(PolisSetFlagC2SPayload.ID,
                (payload, context) -> handlePolisSetFlagPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpjAddSummonsC2SPayload.ID,
                (payload, context) -> handleJpjAddSummonsPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpjPaySummonsC2SPayload.ID,
                (payload, context) -> handleJpjPaySummonsPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpjSummonsActionC2SPayload.ID,
                (payload, context) -> handleJpjSummonsActionPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(SevenEActionC2SPayload.ID,
                (payload, context) -> handleSevenEActionPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(PolisReportActionC2SPayload.ID,
                (payload, context) -> handlePolisReportActionPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(WantedLegalActionC2SPayload.ID,
                (payload, context) -> handleWantedLegalActionPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(CounterReportSubmitC2SPayload.ID,
                (payload, context) -> handleCounterReportSubmitPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(SispaReportActionC2SPayload.ID,
                (payload, context) -> handleSispaReportActionPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(SispaCounterReportSubmitC2SPayload.ID,
                (payload, context) -> handleSispaCounterReportSubmitPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(RkstarNewsSubmitC2SPayload.ID,
                (payload, context) -> handleRkstarNewsSubmitPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(RkstarNewsImageUploadC2SPayload.ID,
                (payload, context) -> handleRkstarNewsImageUploadPayload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(HrStaffActionC2SPayload.ID,
                (payload, context) -> handleHrStaffActionPayload(payload, context));

            // Commands are registered through the Fabric callback, which runs when the dispatcher
            // is built, not at this point in onInitialize.
            CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, env) -> {
            registerCommands(dispatcher);
        });
    }

}
