package com.obvevia.idcardm;

import com.obvevia.idcardm.agency.AgencyQueueStore;
import com.obvevia.idcardm.item.GovernmentTabletItem;
import com.obvevia.idcardm.item.IdCardItem;
import com.obvevia.idcardm.item.IdmWalletCardItem;
import com.obvevia.idcardm.item.RadioItem;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.obvevia.idcardm.block.BallotBoxBlock;
import com.obvevia.idcardm.block.BankAtmBlock;
import com.obvevia.idcardm.block.ElectionBillboardBlock;
import com.obvevia.idcardm.block.FacingCounterBlock;
import com.obvevia.idcardm.block.PunchCardBlock;
import com.obvevia.idcardm.block.TeleportTerminalBlock;
import com.obvevia.idcardm.block.TrashCanBlock;
import com.obvevia.idcardm.block.entity.BallotBoxBlockEntity;
import com.obvevia.idcardm.block.entity.ElectionBillboardBlockEntity;
import com.obvevia.idcardm.block.entity.PunchCardBlockEntity;
import com.obvevia.idcardm.item.AccessTicketItem;
import com.obvevia.idcardm.item.BallotBoxItem;
import com.obvevia.idcardm.item.ReaLocationMarkerItem;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import com.obvevia.idcardm.achievement.PlayerAchievementStore;
import com.obvevia.idcardm.agency.AgencyServiceStore;
import com.obvevia.idcardm.agency.DailyDutyStore;
import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.config.RuntimeConfigStore;
import com.obvevia.idcardm.core.MasterPlayerRecordStore;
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
import java.util.Locale;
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
import net.minecraft.class_2269;
import net.minecraft.class_2586;
import net.minecraft.class_2625;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7706;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import com.obvevia.idcardm.net.OpenIdS2CPayload;
import com.obvevia.idcardm.net.OpenRadioBlockEditorS2CPayload;
import com.obvevia.idcardm.voice.RadioVoiceGroupService;
import com.obvevia.idcardm.voice.VoiceMode;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.class_2168;
import net.minecraft.class_3419;
import com.obvevia.idcardm.net.RadioMonitorSnapshotS2CPayload;
import com.obvevia.idcardm.net.RadioStreamControlS2CPayload;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.ArrayList;
import net.minecraft.class_2770;
import net.minecraft.server.MinecraftServer;
import com.obvevia.idcardm.net.OpenTeleportTerminalAdminS2CPayload;
import com.obvevia.idcardm.transport.TeleportTerminalMenu;
import com.obvevia.idcardm.net.BroadcastMessageS2CPayload;
import net.minecraft.class_1297;
import net.minecraft.class_1802;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.net.DailyDutyStatusS2CPayload;
import java.time.LocalDate;
import com.obvevia.idcardm.net.ElectionSnapshotS2CPayload;
import java.util.Comparator;
import java.util.LinkedHashMap;
import com.obvevia.idcardm.net.InboxNotificationS2CPayload;
import com.obvevia.idcardm.net.ShiftBoardStatusS2CPayload;
import com.obvevia.idcardm.net.TaxStatusS2CPayload;
import java.util.LinkedHashSet;
import net.minecraft.class_2398;
import com.obvevia.idcardm.net.MprkTrashStatusS2CPayload;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1707;
import net.minecraft.class_3908;
import net.minecraft.class_747;
import com.obvevia.idcardm.net.AdminRuntimeConfigS2CPayload;
import java.lang.reflect.Method;
import net.minecraft.class_1928;
import net.minecraft.class_2246;
import net.minecraft.class_268;
import net.minecraft.class_2995;
import com.obvevia.idcardm.net.HrStaffListS2CPayload;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;
import com.obvevia.idcardm.net.WantedNoticeS2CPayload;
import java.util.Optional;
import net.minecraft.class_1299;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import com.obvevia.idcardm.net.DatabaseRecordPageS2CPayload;
import com.obvevia.idcardm.integration.DiscordWebhookClient;
import com.obvevia.idcardm.net.PolisReportsS2CPayload;
import java.net.URLEncoder;
import com.obvevia.idcardm.net.SispaReportsS2CPayload;
import com.obvevia.idcardm.net.WantedLegalStatusS2CPayload;
import com.obvevia.idcardm.net.AgencyServiceQueryS2CPayload;
import com.obvevia.idcardm.net.BankVaultSummaryS2CPayload;
import net.minecraft.class_1324;
import net.minecraft.class_5134;
import com.obvevia.idcardm.net.MarriageStatsS2CPayload;
import net.minecraft.class_124;
import net.minecraft.class_2371;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import net.minecraft.class_9302;
import net.minecraft.class_9331;
import com.obvevia.idcardm.net.SevenECatalogS2CPayload;
import java.lang.reflect.Modifier;
import java.time.temporal.ChronoUnit;
import net.minecraft.class_1661;
import net.minecraft.class_1713;
import net.minecraft.class_3917;
import java.util.function.Consumer;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.class_2902;
import net.minecraft.class_3922;
import net.minecraft.class_7924;
import com.obvevia.idcardm.net.StruggleQuicktimeS2CPayload;
import java.lang.reflect.Field;
import com.obvevia.idcardm.net.BountyNoticeS2CPayload;
import com.obvevia.idcardm.net.PlayerProfileS2CPayload;

public class IDCardM implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM");

    public static final String MOD_ID = "idcardm";

    /**
     * These registrations run during static initialization of this class, before onInitialize.
     * Changing an id string creates a different entry rather than renaming this one.
     */
    public static final class_1792 ID_CARD = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "id_card"),
        new IdCardItem("id", new class_1792.class_1793().method_7889(1))
    );

    public static final class_1792 LICENSE_CARD = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "license_card"),
        new IdCardItem("license", new class_1792.class_1793().method_7889(1))
    );

    public static final class_1792 BOSS_CARD = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "boss_card"),
        new IdCardItem("boss", new class_1792.class_1793().method_7889(1))
    );

    public static final class_1792 GYM_LEADER_CARD = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "gym_leader_card"),
        new IdCardItem("gym_leader", new class_1792.class_1793().method_7889(1))
    );

    public static final class_1792 MARRIAGE_CARD = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "marriage_card"),
        new IdCardItem("marriage", new class_1792.class_1793().method_7889(1))
    );

    public static final class_1792 HOUSE_CARD = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "house_card"),
        new IdCardItem("house", new class_1792.class_1793().method_7889(1))
    );

    public static final class_1792 BUSINESS_LICENSE_CARD = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "business_license_card"),
        new IdCardItem("business", new class_1792.class_1793().method_7889(1))
    );

    public static final class_1792 BANK_CARD = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "bank_card"),
        new IdCardItem("bank", new class_1792.class_1793().method_7889(1))
    );

    public static final class_1792 BS_COIN = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "bs_coin"),
        new class_1792(new class_1792.class_1793().method_7889(64))
    );

    /**
     * This field is registered under "bounty_rope", not under a name matching the field. Anything
     * looking it up by id must use that string.
     */
    public static final class_1792 HUNTER_PASS = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "bounty_rope"),
        new class_1792(new class_1792.class_1793().method_7889(5))
    );

    public static final class_1792 DRAG_ROPE = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "drag_rope"),
        new class_1792(new class_1792.class_1793().method_7889(1).method_7895(64))
    );

    public static final class_1792 RADIO = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "radio"),
        new RadioItem(new class_1792.class_1793().method_7889(1))
    );

    public static final class_1792 IDM_WALLET_CARD = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "idm_wallet_card"),
        new IdmWalletCardItem(new class_1792.class_1793().method_7889(1))
    );

    public static final class_1792 IDM_TABLET = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "idm_tablet"),
        new GovernmentTabletItem("menu", new class_1792.class_1793().method_7889(1))
    );

    public static final class_1792 JPJ_TABLET = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "jpj_tablet"),
        new GovernmentTabletItem("jpj", new class_1792.class_1793().method_7889(1))
    );

    public static final class_1792 JPN_TABLET = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "jpn_tablet"),
        new GovernmentTabletItem("jpn", new class_1792.class_1793().method_7889(1))
    );

    public static final class_1792 LHDN_TABLET = class_2378.method_10230(
        class_7923.field_41178,
        class_2960.method_60655(MOD_ID, "lhdn_tablet"),
        new GovernmentTabletItem("lhdn", new class_1792.class_1793().method_7889(1))
    );

    /**
     * Cooldowns named _MS are wall-clock milliseconds, and those named _TICKS count server ticks
     * at 20 per second. Do not mix the two.
     */
    private static final long DB_QUERY_COOLDOWN_MS = 2_500L;
    private static final long REPORT_COOLDOWN_MS = 7_000L;
    private static final long BROADCAST_COOLDOWN_MS = 15_000L;
    private static final long WANTED_BROADCAST_COOLDOWN_MS = 5_000L;
    private static final long SUSPICIOUS_ALERT_COOLDOWN_MS = 15_000L;
    private static final int SUSPICIOUS_SCAN_INTERVAL_TICKS = 20;
    /**
     * 80 ticks is 4 seconds. Reaching 72 breaks in that window means about 18 breaks per second.
     */
    private static final int SUSPICIOUS_BREAK_WINDOW_TICKS = 80;
    private static final int SUSPICIOUS_BREAK_THRESHOLD = 72;
    private static final int SUSPICIOUS_TOTAL_ITEMS_THRESHOLD = 6_000;
    private static final int SUSPICIOUS_VALUABLE_VALUE_THRESHOLD = 250_000;
    private static final int SUSPICIOUS_UNKNOWN_OP_ITEM_THRESHOLD = 4;
    /**
     * Set.of throws on a duplicate or null element. A repeated id here makes class initialization
     * fail, which takes every registration above down with it.
     */
    private static final Set<String> DEPENDENCY_OP_ITEM_IDS = Set.of(
        "bsroleplay:netherite_coin_stack",
        "bsroleplay:netherite_coin",
        "bsroleplay:amethyst_coin_stack",
        "bsroleplay:amethyst_coin",
        "bsroleplay:gold_coin_stack",
        "bsroleplay:gold_coin",
        "bsroleplay:copper_coin_stack",
        "bsroleplay:copper_coin",
        "cobblemon:master_ball",
        "cobblemon:keystone",
        "cobblemon:mega_stone"
    );
    /**
     * 5 × 60 × 1,000 = 300,000 ms, which is five minutes.
     */
    private static final long MARRIAGE_REQUEST_TIMEOUT_MS = 5 * 60 * 1000L;
    /**
     * With a 20 percent discount inside the 48-hour window, a fee of 1,000 becomes 800.
     */
    private static final int SUMMONS_DISCOUNT_WINDOW_HOURS = 48;
    private static final int SUMMONS_DISCOUNT_PERCENT = 20;
    /**
     * With STRICT resolution the pattern needs "uuuu" rather than "yyyy", since "yyyy" is
     * year-of-era and cannot resolve without an era field. STRICT also rejects impossible dates
     * such as 31/02/2025 instead of moving them to the last valid day.
     */
    private static final DateTimeFormatter EXPIRY_FMT =
        DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final int MAX_WIVES_PER_HUSBAND = 4;
    /**
     * These are compile-time constants. ENABLE_IDJOBM_MODULE is public, so other classes copy its
     * value in when they compile and must be recompiled after a change.
     */
    private static final boolean ENABLE_MEDICQUEUE_COMMAND = false;
    private static final boolean ENABLE_NAMETAG_COMMAND = false;
    public static final boolean ENABLE_IDJOBM_MODULE = false;
    /**
     * At 1,000 per netherite coin in the tables below, a candidate slot costs 64 × 1,000 = 64,000
     * copper units.
     */
    private static final String ELECTION_CANDIDATE_SLOT_ITEM_ID = "bsroleplay:netherite_coin";
    private static final int ELECTION_CANDIDATE_SLOT_COST = 64;
    /**
     * nameUUIDFromBytes is deterministic, so each dummy candidate gets the same UUID on every
     * start. That keeps it matchable with stored data across restarts.
     */
    private static final String ELECTION_DUMMY_TEST_1_UUID = UUID.nameUUIDFromBytes("idcardm:election:dummy_test_1".getBytes(StandardCharsets.UTF_8)).toString();
    private static final String ELECTION_DUMMY_TEST_1_NAME = "Dummy Test 1";
    private static final String ELECTION_DUMMY_TEST_2_UUID = UUID.nameUUIDFromBytes("idcardm:election:dummy_test_2".getBytes(StandardCharsets.UTF_8)).toString();
    private static final String ELECTION_DUMMY_TEST_2_NAME = "Dummy Test 2";
    private static final String ELECTION_DUMMY_TEST_3_UUID = UUID.nameUUIDFromBytes("idcardm:election:dummy_test_3".getBytes(StandardCharsets.UTF_8)).toString();
    private static final String ELECTION_DUMMY_TEST_3_NAME = "Dummy Test 3";
    private static final String ELECTION_DUMMY_TEST_4_UUID = UUID.nameUUIDFromBytes("idcardm:election:dummy_test_4".getBytes(StandardCharsets.UTF_8)).toString();
    private static final String ELECTION_DUMMY_TEST_4_NAME = "Dummy Test 4";
    /**
     * Static fields initialize in textual order. createTabungMasjidValueTable therefore runs while
     * TABUNG_MASJID_PAYOUT_ORDER and TAX_PAYMENT_ORDER are still null, and it must not read them.
     */
    private static final Map<String, Integer> TABUNG_MASJID_VALUES = createTabungMasjidValueTable();
    /**
     * Values are in units where one copper coin is 1, and List.of keeps this order from highest to
     * lowest value. A stack is nine coins and each coin tier is ten of the next: 9 × 1,000 = 9,000
     * for the netherite stack. bs_coin and copper_coin both count 1, and copper comes first
     * between them. Emerald entries sit after all coins despite the block being worth 9.
     */
    private static final List<DonationDenomination> TABUNG_MASJID_PAYOUT_ORDER = List.of(
        new DonationDenomination("bsroleplay:netherite_coin_stack", 9_000),
        new DonationDenomination("bsroleplay:netherite_coin", 1_000),
        new DonationDenomination("bsroleplay:amethyst_coin_stack", 900),
        new DonationDenomination("bsroleplay:amethyst_coin", 100),
        new DonationDenomination("bsroleplay:gold_coin_stack", 90),
        new DonationDenomination("bsroleplay:gold_coin", 10),
        new DonationDenomination("bsroleplay:copper_coin_stack", 9),
        new DonationDenomination("bsroleplay:copper_coin", 1),
        new DonationDenomination("idcardm:bs_coin", 1),
        new DonationDenomination("minecraft:emerald_block", 9),
        new DonationDenomination("minecraft:emerald", 1)
    );
    /**
     * This list matches the payout order but has no emerald entries, so tax is counted in coins
     * and bs_coin only.
     */
    private static final List<DonationDenomination> TAX_PAYMENT_ORDER = List.of(
        new DonationDenomination("bsroleplay:netherite_coin_stack", 9_000),
        new DonationDenomination("bsroleplay:netherite_coin", 1_000),
        new DonationDenomination("bsroleplay:amethyst_coin_stack", 900),
        new DonationDenomination("bsroleplay:amethyst_coin", 100),
        new DonationDenomination("bsroleplay:gold_coin_stack", 90),
        new DonationDenomination("bsroleplay:gold_coin", 10),
        new DonationDenomination("bsroleplay:copper_coin_stack", 9),
        new DonationDenomination("bsroleplay:copper_coin", 1),
        new DonationDenomination("idcardm:bs_coin", 1)
    );
    private static final AgencyQueueStore AGENCY_QUEUE = new AgencyQueueStore();
    /**
     * These static plain HashMaps and HashSets have no locking and are shared by every instance.
     * Use them from one thread only.
     */
    private static final Map<String, Integer> TABUNG_MASJID_TOTAL = new HashMap<>();
    private static final Map<UUID, Long> LAST_DB_QUERY_AT = new HashMap<>();
    private static final Map<UUID, Long> LAST_REPORT_AT = new HashMap<>();
    private static final Map<UUID, Long> LAST_BROADCAST_AT = new HashMap<>();
    private static final Map<UUID, Long> LAST_SISPA_REPORT_AT = new HashMap<>();
    private static final Map<UUID, WantedPushState> LAST_WANTED_PUSH = new HashMap<>();
    private static final Map<UUID, Long> LAST_SUSPICIOUS_ALERT_AT = new HashMap<>();
    private static final Map<UUID, BreakWindow> RECENT_BREAK_WINDOWS = new HashMap<>();
    private static final Map<String, PendingMarriageRequest> PENDING_MARRIAGE_REQUESTS = new HashMap<>();
    private static final Set<UUID> TAB_HIDDEN_PLAYERS = new HashSet<>();
    private static final Set<UUID> TAB_RPNAME_PLAYERS = new HashSet<>();
    private static final Set<UUID> NAMETAG_HIDDEN_PLAYERS = new HashSet<>();
    private static final Set<UUID> NAMETAG_RPNAME_PLAYERS = new HashSet<>();
    private static final Map<UUID, String> LAST_ROLE_JOB_SYNC = new HashMap<>();
    private static final String NAMETAG_HIDDEN_TEAM = "idcardm_hidden_tag";
    private int nametagRefreshTick = 0;
    private static final int TELEPORT_TERMINAL_MENU_COOLDOWN_TICKS = 20;
    private static final int TELEPORT_TERMINAL_SCAN_INTERVAL_TICKS = 5;
    private static final int TELEPORT_TERMINAL_BASE_COST_DIAMOND_BLOCKS = 1;
    /**
     * Each diamond block covers 500 blocks of distance on top of the base cost of 1. A trip to
     * another dimension costs at least 4.
     */
    private static final double TELEPORT_TERMINAL_DISTANCE_PER_DIAMOND_BLOCK = 500.0;
    private static final int TELEPORT_TERMINAL_CROSS_DIMENSION_MIN_COST = 4;
    /**
     * At 20 ticks per second, 12,000 ticks is 10 minutes, 21,600 is 18 minutes and 14,400 is 12
     * minutes.
     */
    private static final int COBBLEMON_BOUNTY_MIN_INTERVAL_TICKS = 12_000;
    private static final int COBBLEMON_BOUNTY_MAX_INTERVAL_TICKS = 21_600;
    private static final int COBBLEMON_BOUNTY_DURATION_TICKS = 14_400;

    /**
     * 18,000 ticks is 15 minutes, 30,000 is 25 minutes, 9,600 is 8 minutes and 24,000 is 20
     * minutes.
     */
    private static final int PLAYER_BOUNTY_MIN_INTERVAL_TICKS = 18_000;
    private static final int PLAYER_BOUNTY_MAX_INTERVAL_TICKS = 30_000;
    private static final int PLAYER_BOUNTY_DURATION_TICKS = 9_600;
    private static final int PLAYER_BOUNTY_TARGET_COOLDOWN_TICKS = 24_000;
    private static final int BOUNTY_REWARD_WIN_CAP = 3;
    private static final int BOUNTY_REWARD_COOLDOWN_OTHER_WINS_REQUIRED = 3;

    /**
     * 240 ticks gives a 12-second hold, and the 100-tick QTE window is 5 seconds.
     */
    private static final int PLAYER_BOUNTY_CAPTURE_HOLD_TICKS = 240;
    private static final int PLAYER_BOUNTY_ESCAPE_STRUGGLE_THRESHOLD = 4;
    private static final int PLAYER_BOUNTY_STRUGGLE_COOLDOWN_TICKS = 20;
    private static final int PLAYER_BOUNTY_ESCAPE_REWARD_PERCENT = 30;
    /**
     * This is a squared distance: 0.16 = 0.4², so movement of 0.4 blocks counts. Compare it
     * against a squared distance, not a plain one.
     */
    private static final double PLAYER_BOUNTY_STRUGGLE_DISTANCE_SQR = 0.16;
    private static final int PLAYER_BOUNTY_QTE_WINDOW_TICKS = 100;
    private static final List<String> PLAYER_BOUNTY_QTE_KEYS = List.of("W", "A", "S", "D");
    private static final double PLAYER_BOUNTY_MAX_TARGET_DISTANCE = 64.0;
    /**
     * 1,000 copper units is one netherite coin's worth.
     */
    private static final int PLAYER_BOUNTY_COOLDOWN_REWARD_COPPER = 1000;
    /**
     * 600 ticks is a check every 30 seconds.
     */
    private static final int TAX_SEASON_CHECK_INTERVAL_TICKS = 600;
    private static final String TAX_TREASURY_ACCOUNT_NAME = "Bank Simpanan Nasional RK";
    /**
     * 120 minutes is two hours of shift time.
     */
    private static final int LHDN_TAX_SHIFT_MINUTES_THRESHOLD = 120;
    /**
     * These flags are volatile so a write on one thread is seen by reads on any other without
     * extra locking.
     */
    private static volatile boolean SERVER_STATUS_SHUTDOWN_HOOK_INSTALLED = false;
    private static volatile boolean SERVER_STATUS_STOPPING = false;
    private static volatile boolean SERVER_STATUS_STOPPED = false;
    private static volatile String SERVER_STATUS_LAST_KNOWN_NAME = "Minecraft Server";
    private static final int ELECTION_DEFAULT_NOMINATION_HOURS = 24;
    private static final int ELECTION_DEFAULT_VOTING_HOURS = 24;
    /**
     * 10,800 ticks is 9 minutes, 18,000 is 15 minutes and the 1,500-tick duration is 75 seconds.
     */
    private static final int BOMBA_FIRE_EVENT_MIN_INTERVAL_TICKS = 10_800;
    private static final int BOMBA_FIRE_EVENT_MAX_INTERVAL_TICKS = 18_000;
    private static final int BOMBA_FIRE_EVENT_DURATION_TICKS = 1_500;
    private static final int BOMBA_FIRE_EVENT_RADIUS = 18;
    private static final int BOMBA_FIRE_EVENT_SPOT_COUNT = 6;
    private static final int BOMBA_FIRE_EVENT_VICTIM_REFRESH_TICKS = 40;

    /**
     * 8,400 ticks is 7 minutes, 14,400 is 12 minutes and 1,500 is 75 seconds.
     */
    private static final int MEDIC_SOLO_EVENT_MIN_INTERVAL_TICKS = 8_400;
    private static final int MEDIC_SOLO_EVENT_MAX_INTERVAL_TICKS = 14_400;
    private static final int MEDIC_SOLO_EVENT_DURATION_TICKS = 1_500;
    private static final int MEDIC_SOLO_EVENT_REFRESH_TICKS = 40;

    private static final int BOMBA_EVENT_BONUS_COPPER = 18;
    private static final int BOMBA_EVENT_BONUS_GOLD = 1;
    private static final int MEDIC_EVENT_BONUS_COPPER = 16;
    private static final int MEDIC_EVENT_BONUS_GOLD = 1;
    private static final double VEHICLE_REBIND_PROXIMITY_BLOCKS = 8.0;
    private static final String VEHICLE_PACKER_TAG = "vehicle_packer";
    private static final String VEHICLE_PACKER_BIND_TAG = "vehicle_bind";

    private static final String VEHICLE_PACKED_TYPE = "type";
    private static final String VEHICLE_PACKED_PLATE = "plate";
    private static final String VEHICLE_PACKED_LABEL = "label";

    private static final String VEHICLE_BIND_TYPE = "type";
    private static final String VEHICLE_BIND_PLATE = "plate";
    private static final String VEHICLE_BIND_OWNER = "owner";
    private static final String RKSTAR_IMAGE_REWARD_ITEM_ID = "bsroleplay:gold_coin";
    private static final int RKSTAR_IMAGE_REWARD_GOLD = 5;
    /**
     * RADIO_STATION_NAMES is matched to this list by index. Add or remove entries in both
     * together, or a station shows the wrong name or indexing runs past the end.
     */
    private static final List<class_6880.class_6883<class_3414>> RADIO_STATIONS = List.of(
        class_3417.field_14744,
        class_3417.field_14578,
        class_3417.field_14944
    );
    private static final String[] RADIO_STATION_NAMES = {"City Pop", "Lo-Fi Street", "Night Drive"};
    private static final double RADIO_BLOCK_EXIT_RADIUS_PADDING = 6.0;

    private static final int CLIENT_VISIT_CHECK_INTERVAL_TICKS = 20;
    /**
     * 12,000 ticks gives a visit 10 minutes before it expires.
     */
    private static final int CLIENT_VISIT_EXPIRE_TICKS = 12_000;
    private static final double CLIENT_VISIT_COMPLETE_DISTANCE = 12.0;
    private static final int ELECTION_POKEMON_BLOCK_RADIUS = 24;
    private static final UUID PLAYER_BOUNTY_SYSTEM_HUNTER_ID = new UUID(0L, 0L);
    private static final String PLAYER_BOUNTY_SYSTEM_HUNTER_NAME = "SYSTEM";
    private static final double PLAYER_BOUNTY_ROPE_FOLLOW_DISTANCE = 1.85;
    private static final double PLAYER_BOUNTY_ROPE_PULL_MAX_DISTANCE = 14.0;

    private static final List<String> COBBLEMON_BOUNTY_SPECIES = List.of(
        "pikachu", "charizard", "garchomp", "gengar", "dragonite", "lucario",
        "gardevoir", "greninja", "tyranitar", "metagross", "salamence", "snorlax"
    );

    private int teleportTerminalScanTick = 0;
    private int taxSeasonTick = 0;
    private int suspiciousScanTick = 0;
    private int electionTick = 0;
    private long nextCobblemonBountyTick = -1L;
    private long nextPlayerBountyTick = -1L;
    private long nextBombaFireEventTick = -1L;
    private long nextMedicSoloEventTick = -1L;
    private CobblemonBountyState activeCobblemonBounty;
    private PlayerBountyState activePlayerBounty;
    private BombaFireEventState activeBombaFireEvent;
    private MedicIncidentState activeMedicIncident;
    private boolean cobblemonCaptureHookRegistered = false;
    private final Map<UUID, String> activeTeleportTerminalContacts = new HashMap<>();
    private final Map<UUID, Integer> teleportTerminalCooldowns = new HashMap<>();
    private final Map<UUID, Long> playerBountyTargetCooldownUntilTick = new HashMap<>();
    private final Map<UUID, Integer> bountyRewardWinsByPlayer = new HashMap<>();
    private final Map<UUID, Integer> bountyRewardCooldownOtherWinsLeft = new HashMap<>();
    private final Map<UUID, PendingClientVisit> pendingClientVisits = new HashMap<>();
    /**
     * These maps all use the same String key for one radio block. Remove a block from each of them
     * so no stale settings remain.
     */
    private final Map<String, Integer> radioBlockStations = new HashMap<>();
    private final Map<String, Integer> radioBlockVolumes = new HashMap<>();
    private final Map<String, String> radioBlockUrls = new HashMap<>();
    private final Map<String, Boolean> radioBlockMusicEnabled = new HashMap<>();
    private final Map<String, Boolean> radioBlockPlayAll = new HashMap<>();
    private final Map<String, Integer> radioBlockSelectedIndex = new HashMap<>();
    private final Map<String, Boolean> radioBlockLoopEnabled = new HashMap<>();
    private final Map<String, Integer> radioBlockRadiusMeters = new HashMap<>();
    private final Map<String, ActiveRadioBlockStream> activeRadioBlockStreams = new HashMap<>();
    private final Map<String, Map<UUID, RadioListenerState>> activeRadioBlockListeners = new HashMap<>();
    private int radioBlockStreamTick = 0;
    private boolean radioEmergencyMute = false;

    /**
     * value is in copper-coin units, e.g. gold_coin is 10 and amethyst_coin is 100.
     */
    private record DonationDenomination(String itemId, int value) {
    }

    private record PendingClientVisit(UUID targetId, String targetName, String agency, long expireTick) {
    }

    /**
     * The record is immutable, so a new count means putting a new BreakWindow into the map.
     */
    private record BreakWindow(long startTick, int count) {
    }

    private record ActiveRadioBlockStream(
        class_5321<class_1937> dimensionKey,
        class_2338 pos,
        String url,
        int volumePercent,
        boolean loopEnabled,
        int radiusMeters
    ) {
    }

    private record RadioListenerState(boolean muted) {
    }

    private record CobblemonBountyState(
        UUID hunterId,
        String hunterName,
        String species,
        long expireTick
    ) {
    }

    private record MedicIncidentState(
        UUID victimId,
        String victimName,
        boolean collabWithBomba,
        long expireTick,
        boolean resolved,
        long lastRefreshTick
    ) {
        /**
         * Copies made here turn a null victimName into "". A state built directly through the
         * constructor can still hold null.
         */
        private MedicIncidentState withResolved(boolean value) {
            return new MedicIncidentState(victimId, victimName == null ? "" : victimName, collabWithBomba, expireTick, value, lastRefreshTick);
        }
        private MedicIncidentState withRefresh(long tick) {
            return new MedicIncidentState(victimId, victimName == null ? "" : victimName, collabWithBomba, expireTick, resolved, tick);
        }
    }

    private record WantedPushState(long sentAtMs, String signature) {
    }

    public static final class_1792 SIAP_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "siap_tablet"),
            new GovernmentTabletItem("sispa", new class_1792.class_1793().method_7889(1)));

    public static final class_1792 MARRIAGE_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "marriage_tablet"),
            new GovernmentTabletItem("marriage", new class_1792.class_1793().method_7889(1)));

    public static final class_1792 MASJID_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "masjid_tablet"),
            new GovernmentTabletItem("masjid", new class_1792.class_1793().method_7889(1)));

    public static final class_1792 POLIS_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "polis_tablet"),
            new GovernmentTabletItem("polis", new class_1792.class_1793().method_7889(1)));

    public static final class_1792 ADMIN_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "admin_tablet"),
            new GovernmentTabletItem("admin", new class_1792.class_1793().method_7889(1)));

    /**
     * The key "7e" differs from the id path "sevene_tablet"; both are kept as written.
     */
    public static final class_1792 SEVENE_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "sevene_tablet"),
            new GovernmentTabletItem("7e", new class_1792.class_1793().method_7889(1)));

    public static final class_1792 MM_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "mm_tablet"),
            new GovernmentTabletItem("mm", new class_1792.class_1793().method_7889(1)));

    public static final class_1792 HR_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "hr_tablet"),
            new GovernmentTabletItem("hr", new class_1792.class_1793().method_7889(1)));

    public static final class_1792 MEDIC_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "medic_tablet"),
            new GovernmentTabletItem("medic", new class_1792.class_1793().method_7889(1)));

    public static final class_1792 REAL_ESTATE_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "real_estate_tablet"),
            new GovernmentTabletItem("real_estate", new class_1792.class_1793().method_7889(1)));

    /**
     * Registered among the tablets but built from ReaLocationMarkerItem, which takes only the
     * settings object and no key string.
     */
    public static final class_1792 REA_LOCATION_MARKER = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("idcardm", "rea_location_marker"),
            new ReaLocationMarkerItem(new class_1792.class_1793().method_7889(1)));

    public static final class_1792 BOMBA_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "bomba_tablet"),
            new GovernmentTabletItem("bomba", new class_1792.class_1793().method_7889(1)));

    public static final class_1792 MPRK_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "mprk_tablet"),
            new GovernmentTabletItem("mprk", new class_1792.class_1793().method_7889(1)));

    /**
     * The key "election_admin" differs from the id path "election_tablet".
     */
    public static final class_1792 ELECTION_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "election_tablet"),
            new GovernmentTabletItem("election_admin", new class_1792.class_1793().method_7889(1)));

    public static final class_1792 MAHKAMAH_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "mahkamah_tablet"),
            new GovernmentTabletItem("mahkamah", new class_1792.class_1793().method_7889(1)));

    public static final class_1792 BANKER_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "banker_tablet"),
            new GovernmentTabletItem("banker", new class_1792.class_1793().method_7889(1)));

    public static final class_1792 BENGKEL_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "bengkel_tablet"),
            new GovernmentTabletItem("bengkel", new class_1792.class_1793().method_7889(1)));

    public static final class_1792 PENJARA_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "penjara_tablet"),
            new GovernmentTabletItem("penjara", new class_1792.class_1793().method_7889(1)));

    public static final class_1792 DELIVERY_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "delivery_tablet"),
            new GovernmentTabletItem("delivery", new class_1792.class_1793().method_7889(1)));

    public static final class_1792 RKSTAR_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "rkstar_tablet"),
            new GovernmentTabletItem("rkstar", new class_1792.class_1793().method_7889(1)));

    /**
     * VEHICLE_PACKER and VEHICLE_PACKER_BENGKEL are built from class_1792 itself rather than from
     * a subclass as the tablets are.
     */
    public static final class_1792 VEHICLE_PACKER = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "vehicle_packer"),
            new class_1792(new class_1792.class_1793().method_7889(1)));

    public static final class_1792 VEHICLE_PACKER_BENGKEL = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "vehicle_packer_bengkel"),
            new class_1792(new class_1792.class_1793().method_7889(1)));

    /**
     * Block pattern used from here on: the block is registered under field_41175, then an item
     * with the same path under field_41178 wraps it in class_1747. The id string is written out in
     * each call; both copies must change together, or the block and its item end up under
     * different ids. FacingCounterBlock backs this block, the vending machine, the radio, the
     * polis, sispa, jpj and medic counters and the nomination box. They differ only in the
     * arguments of the settings chain.
     */
    public static final class_2248 SEVENE_COUNTER_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655("idcardm", "sevene_counter"),
            new FacingCounterBlock(
                    class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_16020)
                            .method_9632(2.5f)
                            .method_22488()
                            .method_9626(class_2498.field_11544)
            )
    );

    /**
     * Reads SEVENE_COUNTER_BLOCK, so it must stay below that field. The same holds for every
     * class_1747 item below and its block.
     */
    public static final class_1792 SEVENE_COUNTER_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "sevene_counter"),
            new class_1747(SEVENE_COUNTER_BLOCK, new class_1792.class_1793())
    );

    public static final class_2248 VENDING_MACHINE_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655("idcardm", "vending_machine"),
            new FacingCounterBlock(
                    class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_15995)
                            .method_9632(2.5f)
                            .method_22488()
                            .method_9626(class_2498.field_11544)
            )
    );

    public static final class_1792 VENDING_MACHINE_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "vending_machine"),
            new class_1747(VENDING_MACHINE_BLOCK, new class_1792.class_1793())
    );

    public static final class_2248 RADIO_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655("idcardm", "radio_block"),
            new FacingCounterBlock(
                    class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_15977)
                            .method_9632(1.8f)
                            .method_22488()
                            .method_9626(class_2498.field_11547)
            )
    );

    public static final class_1792 RADIO_BLOCK_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "radio_block"),
            new class_1747(RADIO_BLOCK, new class_1792.class_1793())
    );

    public static final class_2248 POLIS_COUNTER_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655("idcardm", "polis_counter"),
            new FacingCounterBlock(
                    class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_15984)
                            .method_9632(2.5f)
                            .method_22488()
                            .method_9626(class_2498.field_11544)
            )
    );

    public static final class_1792 POLIS_COUNTER_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "polis_counter"),
            new class_1747(POLIS_COUNTER_BLOCK, new class_1792.class_1793())
    );

    public static final class_2248 SISPA_COUNTER_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655("idcardm", "sispa_counter"),
            new FacingCounterBlock(
                    class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_16024)
                            .method_9632(2.5f)
                            .method_22488()
                            .method_9626(class_2498.field_11544)
            )
    );

    public static final class_1792 SISPA_COUNTER_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "sispa_counter"),
            new class_1747(SISPA_COUNTER_BLOCK, new class_1792.class_1793())
    );

    public static final class_2248 JPJ_COUNTER_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655("idcardm", "jpj_counter"),
            new FacingCounterBlock(
                    class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_15987)
                            .method_9632(2.5f)
                            .method_22488()
                            .method_9626(class_2498.field_11544)
            )
    );

    public static final class_1792 JPJ_COUNTER_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "jpj_counter"),
            new class_1747(JPJ_COUNTER_BLOCK, new class_1792.class_1793())
    );

    public static final class_2248 MEDIC_COUNTER_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655("idcardm", "medic_counter"),
            new FacingCounterBlock(
                    class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_15995)
                            .method_9632(2.5f)
                            .method_22488()
                            .method_9626(class_2498.field_11544)
            )
    );

    public static final class_1792 MEDIC_COUNTER_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "medic_counter"),
            new class_1747(MEDIC_COUNTER_BLOCK, new class_1792.class_1793())
    );

    /**
     * Ballot box order is block, then block entity type, then item. The type's array names
     * BALLOT_BOX_BLOCK and the item wraps it, so neither may move above this field. The path
     * "ballot_box" appears in all three calls.
     */
    public static final class_2248 BALLOT_BOX_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655("idcardm", "ballot_box"),
            new BallotBoxBlock(
                    class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_16009)
                            .method_9632(2.8f)
                            .method_22488()
                            .method_9626(class_2498.field_11533)
            )
    );

    /**
     * The array given to method_20528 lists only BALLOT_BOX_BLOCK. It is registered under
     * field_41181, the third first argument used in this class.
     */
    public static final class_2591<BallotBoxBlockEntity> BALLOT_BOX_BLOCK_ENTITY = class_2378.method_10230(
            class_7923.field_41181,
            class_2960.method_60655("idcardm", "ballot_box"),
            class_2591.class_2592.method_20528(BallotBoxBlockEntity::new, new class_2248[]{BALLOT_BOX_BLOCK}).method_11034(null)
    );

    /**
     * Wraps the block in BallotBoxItem instead of the class_1747 used by the other blocks.
     */
    public static final class_1792 BALLOT_BOX_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "ballot_box"),
            new BallotBoxItem(BALLOT_BOX_BLOCK, new class_1792.class_1793())
    );

    /**
     * Uses FacingCounterBlock, not BallotBoxBlock, and no block entity type is registered for it
     * here.
     */
    public static final class_2248 NOMINATION_BOX_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655("idcardm", "nomination_box"),
            new FacingCounterBlock(
                    class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_15994)
                            .method_9632(2.8f)
                            .method_22488()
                            .method_9626(class_2498.field_11533)
            )
    );

    public static final class_1792 NOMINATION_BOX_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "nomination_box"),
            new class_1747(NOMINATION_BOX_BLOCK, new class_1792.class_1793())
    );

    public static final class_2248 ELECTION_BILLBOARD_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655("idcardm", "election_billboard"),
            new ElectionBillboardBlock(
                    class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_16009)
                            .method_9632(3.0f)
                            .method_22488()
                            .method_9626(class_2498.field_11533)
            )
    );

    /**
     * Same block, type, item order as the ballot box. The array lists only
     * ELECTION_BILLBOARD_BLOCK, which must be declared above.
     */
    public static final class_2591<ElectionBillboardBlockEntity> ELECTION_BILLBOARD_BLOCK_ENTITY = class_2378.method_10230(
            class_7923.field_41181,
            class_2960.method_60655("idcardm", "election_billboard"),
            class_2591.class_2592.method_20528(ElectionBillboardBlockEntity::new, new class_2248[]{ELECTION_BILLBOARD_BLOCK}).method_11034(null)
    );

    public static final class_1792 ELECTION_BILLBOARD_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "election_billboard"),
            new class_1747(ELECTION_BILLBOARD_BLOCK, new class_1792.class_1793())
    );

    public static final class_2248 TRASH_CAN_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655("idcardm", "trash_can"),
            new TrashCanBlock(
                    class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_15978)
                            .method_9632(2.0f)
                            .method_22488()
                            .method_9626(class_2498.field_11533)
            )
    );

    public static final class_1792 TRASH_CAN_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "trash_can"),
            new class_1747(TRASH_CAN_BLOCK, new class_1792.class_1793())
    );

    public static final class_2248 BANK_ATM_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655("idcardm", "bank_atm"),
            new BankAtmBlock(
                    class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_16009)
                            .method_9632(2.5f)
                            .method_22488()
                            .method_9626(class_2498.field_11533)
            )
    );

    public static final class_1792 BANK_ATM_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "bank_atm"),
            new class_1747(BANK_ATM_BLOCK, new class_1792.class_1793())
    );

    public static final class_2248 PUNCH_CARD_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655("idcardm", "punch_card"),
            new PunchCardBlock(
                    class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_15993)
                            .method_9632(1.2f)
                            .method_22488()
                            .method_9626(class_2498.field_11533)
            )
    );

    /**
     * The array lists only PUNCH_CARD_BLOCK, which must be declared above.
     */
    public static final class_2591<PunchCardBlockEntity> PUNCH_CARD_BLOCK_ENTITY = class_2378.method_10230(
            class_7923.field_41181,
            class_2960.method_60655("idcardm", "punch_card"),
            class_2591.class_2592.method_20528(PunchCardBlockEntity::new, new class_2248[]{PUNCH_CARD_BLOCK}).method_11034(null)
    );

    public static final class_1792 PUNCH_CARD_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "punch_card"),
            new class_1747(PUNCH_CARD_BLOCK, new class_1792.class_1793())
    );

    public static final class_2248 TELEPORT_TERMINAL_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655("idcardm", "teleport_terminal"),
            new TeleportTerminalBlock(
                    class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_16026)
                            .method_9632(2.5f)
                            .method_22488()
                            .method_9626(class_2498.field_11533)
            )
    );

    public static final class_1792 TELEPORT_TERMINAL_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "teleport_terminal"),
            new class_1747(TELEPORT_TERMINAL_BLOCK, new class_1792.class_1793())
    );

    /**
     * Both single tickets pass 16 to method_7889, where the tablets pass 1. After the settings,
     * AccessTicketItem takes two strings, two ints and a boolean, in that order. The boolean is
     * false here and true for PREMIUM_TERMINAL_TICKET.
     */
    public static final class_1792 TERMINAL_TICKET = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "terminal_ticket"),
            new AccessTicketItem(new class_1792.class_1793().method_7889(16),
                    "Pas transit sekali guna untuk terminal public.",
                    "Sesetengah destinasi masih kenakan caj jarak.",
                    9300991,
                    14084335,
                    false)
    );

    public static final class_1792 PREMIUM_TERMINAL_TICKET = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "premium_terminal_ticket"),
            new AccessTicketItem(new class_1792.class_1793().method_7889(16),
                    "Pas premium untuk terminal private/custom.",
                    "Perlu permission terminal. Caj jarak masih berasingan.",
                    16767098,
                    16772801,
                    true)
    );

    /**
     * The number in each id suffix is repeated by hand as the second argument (10, 20, 30), and
     * the two must agree. The five arguments after it have the same shape as the AccessTicketItem
     * arguments above: two strings, two ints and a boolean.
     */
    public static final class_1792 MADANI_TERMINAL_PASS_10 = registerTerminalPass("madani_terminal_pass_10", 10,
            "Pas terminal Madani bermusim.", "Untuk terminal public. Baki penggunaan ikut durabiliti.", 9300991, 14084335, false);

    public static final class_1792 MADANI_TERMINAL_PASS_20 = registerTerminalPass("madani_terminal_pass_20", 20,
            "Pas terminal Madani bermusim.", "Untuk terminal public. Baki penggunaan ikut durabiliti.", 6871551, 13495039, false);

    public static final class_1792 MADANI_TERMINAL_PASS_30 = registerTerminalPass("madani_terminal_pass_30", 30,
            "Pas terminal Madani bermusim.", "Untuk terminal public. Baki penggunaan ikut durabiliti.", 5098495, 12972287, true);

    /**
     * All three RKian passes pass true as the last argument.
     */
    public static final class_1792 RKIAN_TERMINAL_PASS_10 = registerTerminalPass("rkian_terminal_pass_10", 10,
            "Pas terminal RKian bermusim.", "Untuk terminal private/custom. Perlu permission terminal.", 16767098, 16772801, true);

    public static final class_1792 RKIAN_TERMINAL_PASS_20 = registerTerminalPass("rkian_terminal_pass_20", 20,
            "Pas terminal RKian bermusim.", "Untuk terminal private/custom. Perlu permission terminal.", 16763226, 16773321, true);

    public static final class_1792 RKIAN_TERMINAL_PASS_30 = registerTerminalPass("rkian_terminal_pass_30", 30,
            "Pas terminal RKian bermusim.", "Untuk terminal private/custom. Perlu permission terminal.", 16759865, 16774358, true);

    /**
     * The only block here constructed from class_2248 directly instead of a subclass. Its item is
     * a plain class_1747.
     */
    public static final class_2248 TABUNG_MASJID_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655("idcardm", "tabung_masjid"),
            new class_2248(
                    class_4970.class_2251.method_9637()
                            .method_31710(class_3620.field_15995)
                            .method_9632(2.0f)
                            .method_22488()
                            .method_9626(class_2498.field_11547)
            )
    );

    public static final class_1792 TABUNG_MASJID_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655("idcardm", "tabung_masjid"),
            new class_1747(TABUNG_MASJID_BLOCK, new class_1792.class_1793())
    );

    /**
     * Declared last, but neither lambda runs during this initializer. The icon supplier and the
     * entries lambda run only when invoked later, so they can read any field in this class
     * regardless of position. The entries lambda does nothing but call
     * addCreativeTabItems(output), so registering a field above does not by itself put it in this
     * tab.
     */
    public static final class_1761 IDCARDM_TAB = class_2378.method_10230(
            class_7923.field_44687,
            class_2960.method_60655("idcardm", "main"),
            FabricItemGroup.builder()
                    .method_47321(class_2561.method_43470("IDCardM"))
                    .method_47320(() -> new class_1799(IDM_TABLET))
                    .method_47317((parameters, output) -> addCreativeTabItems(output))
                    .method_47324());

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

        // Each receiver only forwards the payload and its context to its handler method. Any
        // permission or content checks happen inside those handlers.
        ServerPlayNetworking.registerGlobalReceiver(AdminUpdateCardMetaC2SPayload.ID,
                (payload, context) -> handleAdminUpdateCardMeta(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(AdminSetPhotoC2SPayload.ID,
                (payload, context) -> handleAdminSetPhoto(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(AdminRuntimeConfigActionC2SPayload.ID,
                (payload, context) -> handleAdminRuntimeConfigAction(payload, context));
        // Register radio URL set receiver
        ServerPlayNetworking.registerGlobalReceiver(RadioUrlSetC2SPayload.ID,
                (payload, context) -> handleRadioUrlSet(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(RadioBlockConfigC2SPayload.ID,
                (payload, context) -> _lambda$onInitialize$20(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(RadioMonitorRequestC2SPayload.ID,
                (payload, context) -> _lambda$onInitialize$21(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(SubmitOnboardingC2SPayload.ID,
                (payload, context) -> _lambda$onInitialize$22(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(RequestPlayerProfileC2SPayload.ID,
                (payload, context) -> _lambda$onInitialize$23(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(DatabaseQueryC2SPayload.ID,
                (payload, context) -> _lambda$onInitialize$24(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(DatabaseRecordPageC2SPayload.ID,
                (payload, context) -> _lambda$onInitialize$25(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(AgencyServiceSubmitC2SPayload.ID,
                (payload, context) -> _lambda$onInitialize$26(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(AgencyServiceQueryC2SPayload.ID,
                (payload, context) -> _lambda$onInitialize$27(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(BankVaultActionC2SPayload.ID,
                (payload, context) -> _lambda$onInitialize$28(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(DailyDutyActionC2SPayload.ID,
                (payload, context) -> onDailyDutyAction(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(ShiftBoardActionC2SPayload.ID,
                (payload, context) -> onShiftBoardAction(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(TaxStatusQueryC2SPayload.ID,
                (payload, context) -> onTaxStatusQuery(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(ElectionActionC2SPayload.ID,
                (payload, context) -> onElectionAction(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(BroadcastActionC2SPayload.ID,
                (payload, context) -> onBroadcastAction(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(StruggleQuicktimeInputC2SPayload.ID,
                (payload, context) -> onStruggleQuicktimeInput(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(TeleportTerminalAdminActionC2SPayload.ID,
                (payload, context) -> onTeleportTerminalAdminAction(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(MedicOperationC2SPayload.ID,
                (payload, context) -> onMedicOperation(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(MprkTrashActionC2SPayload.ID,
                (payload, context) -> onMprkTrashAction(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(PunchCardAdminActionC2SPayload.ID,
                (payload, context) -> onPunchCardAdminAction(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(RenewLicenseExpiryC2SPayload.ID,
                (payload, context) -> onRenewLicenseExpiry(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpjCreateLicenseC2SPayload.ID,
                (payload, context) -> onJpjCreateLicense(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpjRegisterVehicleC2SPayload.ID,
                (payload, context) -> onJpjRegisterVehicle(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(PokemonCreateGymLeaderC2SPayload.ID,
                (payload, context) -> onPokemonCreateGymLeader(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpnRegisterCitizenC2SPayload.ID,
                (payload, context) -> onJpnRegisterCitizen(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpnRegisterMarriageC2SPayload.ID,
                (payload, context) -> onJpnRegisterMarriage(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpnRegisterBusinessLicenseC2SPayload.ID,
                (payload, context) -> onJpnRegisterBusinessLicense(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(RealEstateRegisterHouseCardC2SPayload.ID,
                (payload, context) -> onRealEstateRegisterHouseCard(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpnReissueCardC2SPayload.ID,
                (payload, context) -> onJpnReissueCard(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(PolisSetFlagC2SPayload.ID,
                (payload, context) -> handleSetFlag(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpjAddSummonsC2SPayload.ID,
                (payload, context) -> handleAddSummons(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpjPaySummonsC2SPayload.ID,
                (payload, context) -> handlePaySummons(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(JpjSummonsActionC2SPayload.ID,
                (payload, context) -> handleJpjSummonsAction(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(SevenEActionC2SPayload.ID,
                (payload, context) -> handleSevenEAction(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(PolisReportActionC2SPayload.ID,
                (payload, context) -> receivePolisReportAction(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(WantedLegalActionC2SPayload.ID,
                (payload, context) -> receiveWantedLegalAction(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(CounterReportSubmitC2SPayload.ID,
                (payload, context) -> receivePolisCounterSubmit(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(SispaReportActionC2SPayload.ID,
                (payload, context) -> receiveSispaReportAction(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(SispaCounterReportSubmitC2SPayload.ID,
                (payload, context) -> receiveSispaCounterSubmit(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(RkstarNewsSubmitC2SPayload.ID,
                (payload, context) -> receiveRkstarNewsSubmit(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(RkstarNewsImageUploadC2SPayload.ID,
                (payload, context) -> receiveRkstarNewsImageUpload(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(HrStaffActionC2SPayload.ID,
                (payload, context) -> receiveHrStaffAction(payload, context));

            // Commands are registered through the Fabric callback, which runs when the dispatcher
            // is built, not at this point in onInitialize.
            CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, env) -> {
            registerCommands(dispatcher);
        });
    }

    /**
     * Identifies an HR target by UUID plus the display name captured when the command ran, so the
     * HR action does not need to keep the player object.
     */
    private record HrTargetRef(UUID uuid, String name) {
    }
    /**
     * Member listing built for a source that has no player. It is printed in this order: summary,
     * then each line, then status only when status is not blank.
     */
    private record HrListResult(boolean ok, String summary, List<String> lines, String status) {
    }

    /**
     * Registers every command into the given dispatcher. Each executes returns 1 on success and 0
     * on refusal or bad input, and Brigadier passes that count back to callers such as command
     * blocks and execute store.
     */
    private void registerCommands(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        // Brigadier prefers a literal child over a sibling argument when the input matches the
        // literal. So under agency, the words list, jpj, polis, jpn, 7e, pokemon, medic, mprk and
        // pru always reach their own branches and never the generic agency argument. Permission
        // gates are set per branch with requires; a branch without one accepts any source and
        // depends on the checks inside its handler.
        dispatcher.register(class_2170.method_9247("idcardm")
                .then(class_2170.method_9247("give")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .then(class_2170.method_9244("type", StringArgumentType.word())
                                        .executes(this::executeGiveCommand))))
                .then(class_2170.method_9247("setfield")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .then(class_2170.method_9244("type", StringArgumentType.word())
                                        .then(class_2170.method_9244("field", StringArgumentType.word())
                                                .then(class_2170.method_9244("value", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            // This can be null when the source has no player;
                                                            // canEditSource receives it unchanged and makes the
                                                            // decision.
                                                            net.minecraft.class_3222 source = ((net.minecraft.class_2168) ctx.getSource()).method_44023();
                                                            net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                            // Only the card type is normalized. Field is passed
                                                            // as typed, and value is a greedy string, so it may
                                                            // contain spaces and must stay the last argument.
                                                            String type = CardStore.normalizeType(StringArgumentType.getString(ctx, "type"));
                                                            String field = StringArgumentType.getString(ctx, "field");
                                                            String value = StringArgumentType.getString(ctx, "value");
                                                            // The edit check runs before any write, so a refused
                                                            // caller never changes the card.
                                                            if (!canEditSource((net.minecraft.class_2168) ctx.getSource(), source, target)) {
                                                                ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("You are not allowed to edit this card."), false);
                                                                return 0;
                                                            }
                                                            // False means the target has no card of that type,
                                                            // and nothing is written.
                                                            boolean ok = CardStore.setFieldForPlayer(target, type, field, value);
                                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470(ok ? "Updated field." : "No card for that type."), false);
                                                            return ok ? 1 : 0;
                                                        }))))))
                .then(class_2170.method_9247("setphoto")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .then(class_2170.method_9244("type", StringArgumentType.word())
                                        .then(class_2170.method_9244("url", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // This can be null when the source has no player;
                                                    // canEditSource receives it unchanged.
                                                    net.minecraft.class_3222 source = ((net.minecraft.class_2168) ctx.getSource()).method_44023();
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // The type is normalized the same way as in
                                                    // setfield, so both commands address the same card.
                                                    String type = CardStore.normalizeType(StringArgumentType.getString(ctx, "type"));
                                                    String url = StringArgumentType.getString(ctx, "url");
                                                    if (!canEditSource((net.minecraft.class_2168) ctx.getSource(), source, target)) {
                                                        ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("You are not allowed to edit this card."), false);
                                                        return 0;
                                                    }
                                                    // False covers both a rejected url and a missing
                                                    // card; the feedback text does not tell them apart.
                                                    boolean ok = CardStore.setPhotoUrlForPlayer(target, type, url);
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470(ok ? "Photo updated." : "Invalid url or no card for that type."), false);
                                                    return ok ? 1 : 0;
                                                })))))
                .then(class_2170.method_9247("radio")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("seturl")
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .then(class_2170.method_9244("url", StringArgumentType.greedyString())
                                                .executes(ctx -> setRadioUrl((net.minecraft.class_2168) ctx.getSource(), class_2186.method_9315(ctx, "player"), StringArgumentType.getString(ctx, "url"))))))
                        .then(class_2170.method_9247("clearurl")
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .executes(ctx -> setRadioUrl((net.minecraft.class_2168) ctx.getSource(), class_2186.method_9315(ctx, "player"), ""))))
                        .then(class_2170.method_9247("panic")
                                .executes(ctx -> radioPanicStatus((net.minecraft.class_2168) ctx.getSource()))
                                .then(class_2170.method_9247("on").executes(ctx -> radioPanicToggle((net.minecraft.class_2168) ctx.getSource(), true)))
                                .then(class_2170.method_9247("off").executes(ctx -> radioPanicToggle((net.minecraft.class_2168) ctx.getSource(), false))))
                        .then(class_2170.method_9247("flush")
                                .executes(ctx -> radioFlush((net.minecraft.class_2168) ctx.getSource(), false))
                                .then(class_2170.method_9247("hard").executes(ctx -> radioFlush((net.minecraft.class_2168) ctx.getSource(), true))))
                        .then(class_2170.method_9247("refresh")
                                .executes(ctx -> radioRefresh((net.minecraft.class_2168) ctx.getSource()))))
                .then(class_2170.method_9247("editor")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("add")
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .executes(ctx -> setEditorRole((net.minecraft.class_2168) ctx.getSource(), class_2186.method_9315(ctx, "player"), true))))
                        .then(class_2170.method_9247("remove")
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .executes(ctx -> setEditorRole((net.minecraft.class_2168) ctx.getSource(), class_2186.method_9315(ctx, "player"), false))))
                        .then(class_2170.method_9247("list")
                                .executes(this::listEditors)))
                .then(class_2170.method_9247("dbgui")
                        .executes(ctx -> {
                            net.minecraft.class_3222 player = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                            // The role check comes before the payload is sent, so a denied player
                            // never receives the request to open the database UI.
                            if (!canOpenAgencyUi(player)) {
                                player.method_43496(net.minecraft.class_2561.method_43470("Access denied: agency/editor/admin role required."));
                                return 0;
                            }
                            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("menu"));
                            return 1;
                        }))
                .then(buildVoiceCommandLiteral("voice"))
                .then(buildBountyCommand())
                .then(buildTaxCommand())
                .then(buildElectionCommand())
                .then(class_2170.method_9247("agency")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("list")
                                .executes(ctx -> {
                                    // Always reports success, whatever the list contains.
                                    sendAgencyList((net.minecraft.class_2168) ctx.getSource());
                                    return 1;
                                }))
                        .then(class_2170.method_9244("agency", StringArgumentType.word())
                                .suggests(this::suggestManagedAgencyIds)
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    // A blank result from normalization is rejected
                                                    // before any permission store is touched. This
                                                    // generic branch is reached only by agency words
                                                    // that are not one of the literal siblings.
                                                    String agency = normalizeManagedAgency(StringArgumentType.getString(ctx, "agency"));
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    if (agency.isBlank()) {
                                                        ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Agency tak sah. Guna /idcardm agency list"), false);
                                                        return 0;
                                                    }
                                                    // Core agencies keep their members through
                                                    // addCoreAgencyMember, and all other managed
                                                    // agencies through the service-agency store.
                                                    if (AgencyPermissionStore.isCoreAgency(agency)) {
                                                        addCoreAgencyMember(agency, target.method_5667());
                                                    } else {
                                                        AgencyPermissionStore.addServiceAgency(agency, target.method_5667());
                                                    }
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added agency role [" + agency + "]: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    // Same normalization and blank check as add, so add
                                                    // and remove accept the same agency names.
                                                    String agency = normalizeManagedAgency(StringArgumentType.getString(ctx, "agency"));
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    if (agency.isBlank()) {
                                                        ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Agency tak sah. Guna /idcardm agency list"), false);
                                                        return 0;
                                                    }
                                                    // This must mirror the core/service split used on
                                                    // add; otherwise a member added to one store would
                                                    // be removed from the other.
                                                    if (AgencyPermissionStore.isCoreAgency(agency)) {
                                                        removeCoreAgencyMember(agency, target.method_5667());
                                                    } else {
                                                        AgencyPermissionStore.removeServiceAgency(agency, target.method_5667());
                                                    }
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed agency role [" + agency + "]: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            // The literal "list" directly under agency catches
                                            // /idcardm agency list, so this branch only runs as
                                            // /idcardm agency <agency> list.
                                            String agency = normalizeManagedAgency(StringArgumentType.getString(ctx, "agency"));
                                            if (agency.isBlank()) {
                                                ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Agency tak sah. Guna /idcardm agency list"), false);
                                                return 0;
                                            }
                                            // A player source gets the member list through
                                            // sendAnyAgencyPlayerList. Any other source gets the
                                            // list built here and printed as plain feedback lines.
                                            if (((net.minecraft.class_2168) ctx.getSource()).method_44023() != null) {
                                                sendAnyAgencyPlayerList(((net.minecraft.class_2168) ctx.getSource()).method_9207(), agency);
                                            } else {
                                                // The server is taken from the source because there
                                                // is no player to address.
                                                HrListResult result = buildHrListResult(((net.minecraft.class_2168) ctx.getSource()).method_9211(), agency);
                                                ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470(result.summary()), false);
                                                for (String line : result.lines()) {
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470(line), false);
                                                }
                                                // The status line is optional; an empty or blank
                                                // status prints nothing.
                                                if (!result.status().isBlank()) {
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470(result.status()), false);
                                                }
                                            }
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("jpj")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    // Reached only by "agency jpj add", because the
                                                    // literal jpj shadows the generic agency argument.
                                                    // This writes the dedicated JPJ role, not the
                                                    // managed-agency stores.
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.addJpj(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added JPJ role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    // Removes only the dedicated JPJ role, mirroring
                                                    // add.
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removeJpj(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed JPJ role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("JPJ: " + String.join(", ", AgencyPermissionStore.listJpj())), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("polis")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // Dedicated POLIS role, kept apart from the
                                                    // managed-agency stores; remove and list below use
                                                    // the same role.
                                                    AgencyPermissionStore.addPolis(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added POLIS role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removePolis(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed POLIS role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("POLIS: " + String.join(", ", AgencyPermissionStore.listPolis())), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("jpn")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // Dedicated JPN role, kept apart from the
                                                    // managed-agency stores.
                                                    AgencyPermissionStore.addJpn(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added JPN role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removeJpn(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed JPN role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("JPN: " + String.join(", ", AgencyPermissionStore.listJpn())), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("7e")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // Dedicated 7E role; the literal 7e is matched
                                                    // before the generic agency argument.
                                                    AgencyPermissionStore.addSevenE(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added 7E role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removeSevenE(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed 7E role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("7E: " + String.join(", ", AgencyPermissionStore.listSevenE())), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("pokemon")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // Dedicated Pokemon League role, kept apart from the
                                                    // managed-agency stores.
                                                    AgencyPermissionStore.addPokemonLeague(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added Pokemon League role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removePokemonLeague(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed Pokemon League role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Pokemon League: " + String.join(", ", AgencyPermissionStore.listPokemonLeague())), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("medic")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // Stored under the service-agency key "medic" even
                                                    // though the messages say JKRK. Remove and list use
                                                    // the same key, so all three must change together.
                                                    AgencyPermissionStore.addServiceAgency("medic", target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added JKRK role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removeServiceAgency("medic", target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed JKRK role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("JKRK staff: " + String.join(", ", AgencyPermissionStore.listServiceAgency("medic"))), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("mprk")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // Service-agency key "mprk"; add, remove and list
                                                    // must share it.
                                                    AgencyPermissionStore.addServiceAgency("mprk", target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added MPRK role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removeServiceAgency("mprk", target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed MPRK role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("MPRK: " + String.join(", ", AgencyPermissionStore.listServiceAgency("mprk"))), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("pru")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // Service-agency key "pru"; add, remove and list
                                                    // must share it.
                                                    AgencyPermissionStore.addServiceAgency("pru", target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added PRU role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removeServiceAgency("pru", target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed PRU role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("PRU: " + String.join(", ", AgencyPermissionStore.listServiceAgency("pru"))), false);
                                            return 1;
                                        }))))
                .then(class_2170.method_9247("listplayer")
                        .requires(src -> src.method_44023() != null)
                        .then(class_2170.method_9244("agency", StringArgumentType.word())
                                .suggests(this::suggestManagedAgencyIds)
                                .executes(ctx -> {
                                    // This branch is limited to sources with a player, so the
                                    // requester is always a player here.
                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                    String agency = normalizeManagedAgency(StringArgumentType.getString(ctx, "agency"));
                                    if (agency.isBlank()) {
                                        requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Agency tak sah."));
                                        return 0;
                                    }
                                    // Viewing needs either agency use rights or management rights.
                                    // The hr branch below accepts management rights only.
                                    if (!canUseAgency(requester, agency) && !canManageAgency(requester, agency)) {
                                        requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Tiada akses untuk lihat list agency ini."));
                                        return 0;
                                    }
                                    sendAnyAgencyPlayerList(requester, agency);
                                    return 1;
                                })))
                .then(class_2170.method_9247("hr")
                        .requires(src -> src.method_44023() != null)
                        .then(class_2170.method_9244("action", StringArgumentType.word())
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .suggests(this::suggestManagedAgencyIds)
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            // The action is trimmed and lower-cased with
                                            // Locale.ROOT, so matching ignores case the same way
                                            // on every server locale.
                                            String action = StringArgumentType.getString(ctx, "action").trim().toLowerCase(Locale.ROOT);
                                            String agency = normalizeManagedAgency(StringArgumentType.getString(ctx, "agency"));
                                            // The agency is checked for emptiness before the
                                            // permission check, so an unknown name gets the
                                            // invalid-agency message rather than an access error.
                                            if (agency.isEmpty()) {
                                                requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Agency tak sah."));
                                                return 0;
                                            }
                                            // Management rights are required before any action,
                                            // including list.
                                            if (!canManageAgency(requester, agency)) {
                                                requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Hanya ketua agensi/admin."));
                                                return 0;
                                            }
                                            // Without a player argument only "list" is valid; any
                                            // other action prints the usage line and returns 0.
                                            if (action.equals("list")) {
                                                sendAnyAgencyPlayerList(requester, agency);
                                                return 1;
                                            }
                                            requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Guna action: list|assign|fire|promote|demote|set_leader|unset_leader|payroll_list|payroll_set|payroll_reset"));
                                            return 0;
                                        })
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                    String action = StringArgumentType.getString(ctx, "action").trim().toLowerCase(Locale.ROOT);
                                                    String agency = normalizeManagedAgency(StringArgumentType.getString(ctx, "agency"));
                                                    // The player argument resolves an online player; its
                                                    // UUID and current name are captured into
                                                    // HrTargetRef below.
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    if (agency.isEmpty()) {
                                                        requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Agency tak sah."));
                                                        return 0;
                                                    }
                                                    // Same management check as the player-less form,
                                                    // applied before the action is attempted.
                                                    if (!canManageAgency(requester, agency)) {
                                                        requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Hanya ketua agensi/admin."));
                                                        return 0;
                                                    }
                                                    // applyHrAction returns false for an action it does
                                                    // not accept, which produces the invalid-action
                                                    // message and a 0 result.
                                                    if (!applyHrAction(requester, action, agency, new HrTargetRef(target.method_5667(), target.method_5477().getString()))) {
                                                        requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Action tak sah."));
                                                        return 0;
                                                    }
                                                    return 1;
                                                })))))
                .then(class_2170.method_9247("records")
                        .requires(src -> src.method_44023() != null)
                        .then(class_2170.method_9244("mode", StringArgumentType.word())
                                .executes(ctx -> {
                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                    String mode = StringArgumentType.getString(ctx, "mode");
                                    // The short form passes an empty target name, page 1 and an
                                    // empty filter.
                                    handleDatabaseRecordPage(requester, mode, "", 1, "");
                                    return 1;
                                })
                                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            String mode = StringArgumentType.getString(ctx, "mode");
                                            // The integer(1) bound guarantees page is at least 1.
                                            int page = IntegerArgumentType.getInteger(ctx, "page");
                                            handleDatabaseRecordPage(requester, mode, "", page, "");
                                            return 1;
                                        })
                                        .then(class_2170.method_9244("filter", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                    String mode = StringArgumentType.getString(ctx, "mode");
                                                    int page = IntegerArgumentType.getInteger(ctx, "page");
                                                    // Filter is a greedy string, so it may contain
                                                    // spaces and must stay the last argument.
                                                    String filter = StringArgumentType.getString(ctx, "filter");
                                                    handleDatabaseRecordPage(requester, mode, "", page, filter);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            String mode = StringArgumentType.getString(ctx, "mode");
                                            net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                            // The target is passed by its current name, not its
                                            // UUID, so the lookup depends on that string.
                                            handleDatabaseRecordPage(requester, mode, target.method_5477().getString(), 1, "");
                                            return 1;
                                        })
                                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                    String mode = StringArgumentType.getString(ctx, "mode");
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    int page = IntegerArgumentType.getInteger(ctx, "page");
                                                    handleDatabaseRecordPage(requester, mode, target.method_5477().getString(), page, "");
                                                    return 1;
                                                })
                                                .then(class_2170.method_9244("filter", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                            String mode = StringArgumentType.getString(ctx, "mode");
                                                            net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                            int page = IntegerArgumentType.getInteger(ctx, "page");
                                                            String filter = StringArgumentType.getString(ctx, "filter");
                                                            // Same call shape as the player-less forms, with the
                                                            // target name filled in.
                                                            handleDatabaseRecordPage(requester, mode, target.method_5477().getString(), page, filter);
                                                            return 1;
                                                        }))))))
                .then(class_2170.method_9247("staffweek")
                        .requires(src -> src.method_44023() != null)
                        .then(class_2170.method_9247("show")
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .suggests(this::suggestManagedAgencyIds)
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            // The agency is passed as typed, with no normalization
                                            // here, unlike the agency, listplayer and hr branches.
                                            String agency = StringArgumentType.getString(ctx, "agency");
                                            return handleStaffWeekShow(requester, agency);
                                        })))
                        .then(class_2170.method_9247("nominate")
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .suggests(this::suggestManagedAgencyIds)
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                    String agency = StringArgumentType.getString(ctx, "agency");
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // When the reason is omitted, it is passed as an
                                                    // empty string.
                                                    return handleStaffWeekNominate(requester, agency, target, "");
                                                })
                                                .then(class_2170.method_9244("reason", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                            String agency = StringArgumentType.getString(ctx, "agency");
                                                            net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                            String reason = StringArgumentType.getString(ctx, "reason");
                                                            return handleStaffWeekNominate(requester, agency, target, reason);
                                                        })))))
                        .then(class_2170.method_9247("clear")
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .suggests(this::suggestManagedAgencyIds)
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            String agency = StringArgumentType.getString(ctx, "agency");
                                            return handleStaffWeekClear(requester, agency);
                                        }))))
                .then(class_2170.method_9247("service")
                        .requires(src -> src.method_44023() != null)
                        .then(class_2170.method_9247("query")
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                    String agency = StringArgumentType.getString(ctx, "agency");
                                                    // Hospital agency input is refused before the target
                                                    // is resolved, and the user is pointed to the MEDIC
                                                    // tablet. The same check repeats in every query and
                                                    // submit form, so a new form needs it too.
                                                    if (isHospitalAgencyInput(agency)) {
                                                        requester.method_43496(net.minecraft.class_2561.method_43470("[SERVICE] JKRK guna MEDIC tablet."));
                                                        return 0;
                                                    }
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    handleAgencyServiceQuery(requester, agency, target.method_5477().getString(), 1, "");
                                                    return 1;
                                                })
                                                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> {
                                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                            String agency = StringArgumentType.getString(ctx, "agency");
                                                            if (isHospitalAgencyInput(agency)) {
                                                                requester.method_43496(net.minecraft.class_2561.method_43470("[SERVICE] JKRK guna MEDIC tablet."));
                                                                return 0;
                                                            }
                                                            net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                            int page = IntegerArgumentType.getInteger(ctx, "page");
                                                            // The page comes from an integer(1) bound; the
                                                            // filter is left empty in this form.
                                                            handleAgencyServiceQuery(requester, agency, target.method_5477().getString(), page, "");
                                                            return 1;
                                                        })
                                                        .then(class_2170.method_9244("filter", StringArgumentType.greedyString())
                                                                .executes(ctx -> {
                                                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                                    String agency = StringArgumentType.getString(ctx, "agency");
                                                                    if (isHospitalAgencyInput(agency)) {
                                                                        requester.method_43496(net.minecraft.class_2561.method_43470("[SERVICE] JKRK guna MEDIC tablet."));
                                                                        return 0;
                                                                    }
                                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                                    int page = IntegerArgumentType.getInteger(ctx, "page");
                                                                    String filter = StringArgumentType.getString(ctx, "filter");
                                                                    handleAgencyServiceQuery(requester, agency, target.method_5477().getString(), page, filter);
                                                                    return 1;
                                                                }))))))
                        .then(class_2170.method_9247("submit")
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .then(class_2170.method_9244("title", StringArgumentType.string())
                                                        .then(class_2170.method_9244("status", StringArgumentType.string())
                                                                .then(class_2170.method_9244("notes", StringArgumentType.greedyString())
                                                                        .executes(ctx -> {
                                                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                                            String agency = StringArgumentType.getString(ctx, "agency");
                                                                            // Submit applies the same hospital refusal as query.
                                                                            if (isHospitalAgencyInput(agency)) {
                                                                                requester.method_43496(net.minecraft.class_2561.method_43470("[SERVICE] JKRK guna MEDIC tablet."));
                                                                                return 0;
                                                                            }
                                                                            net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                                            // Title and status are parsed with
                                                                            // StringArgumentType.string(), so multi-word values
                                                                            // must be quoted. Notes is greedy and must stay
                                                                            // last.
                                                                            String title = StringArgumentType.getString(ctx, "title");
                                                                            String stat = StringArgumentType.getString(ctx, "status");
                                                                            String notes = StringArgumentType.getString(ctx, "notes");
                                                                            handleAgencyServiceSubmit(requester, agency, target.method_5477().getString(), title, stat, notes);
                                                                            return 1;
                                                                        }))))))))
                .then(class_2170.method_9247("marriage")
                        .requires(src -> src.method_44023() != null)
                        .then(class_2170.method_9247("accept")
                                .then(class_2170.method_9244("request_id", StringArgumentType.word())
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 player = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            String requestId = StringArgumentType.getString(ctx, "request_id");
                                            // Accept and decline both pass the same request id;
                                            // only the boolean differs.
                                            return handleMarriageApprovalResponse(player, requestId, true);
                                        })))
                        .then(class_2170.method_9247("decline")
                                .then(class_2170.method_9244("request_id", StringArgumentType.word())
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 player = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            String requestId = StringArgumentType.getString(ctx, "request_id");
                                            return handleMarriageApprovalResponse(player, requestId, false);
                                        }))))
                .then(class_2170.method_9247("guide")
                        .executes(ctx -> {
                            sendGuidePage((net.minecraft.class_2168) ctx.getSource(), 1);
                            return 1;
                        })
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1, 6))
                                .executes(ctx -> {
                                    // The argument bound limits the page to 1..6, so sendGuidePage
                                    // never receives a value outside that range.
                                    sendGuidePage((net.minecraft.class_2168) ctx.getSource(), IntegerArgumentType.getInteger(ctx, "page"));
                                    return 1;
                                })))
                .then(class_2170.method_9247("commands")
                        .executes(ctx -> {
                            sendCommandList((net.minecraft.class_2168) ctx.getSource());
                            return 1;
                        }))
                .then(class_2170.method_9247("guidebook")
                        .requires(src -> src.method_44023() != null)
                        .executes(ctx -> {
                            net.minecraft.class_3222 player = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                            giveGuideBook((net.minecraft.class_2168) ctx.getSource(), player);
                            return 1;
                        }))
                .then(class_2170.method_9247("test_marriage_dummy")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(ctx -> {
                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                    // Without dummy_name, the name "dummyplayer1" is used.
                                    return issueMarriageTestCard((net.minecraft.class_2168) ctx.getSource(), target, "dummyplayer1");
                                })
                                .then(class_2170.method_9244("dummy_name", StringArgumentType.word())
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                            String dummyName = StringArgumentType.getString(ctx, "dummy_name");
                                            return issueMarriageTestCard((net.minecraft.class_2168) ctx.getSource(), target, dummyName);
                                        }))))
                .then(class_2170.method_9247("medicqueue")
                        .then(class_2170.method_9247("take")
                                .requires(src -> src.method_44023() != null)
                                .executes(ctx -> medicQueueCommandDisabled(((net.minecraft.class_2168) ctx.getSource()).method_9207())))
                        .then(class_2170.method_9247("mynumber")
                                .requires(src -> src.method_44023() != null)
                                .executes(ctx -> medicQueueCommandDisabled(((net.minecraft.class_2168) ctx.getSource()).method_9207())))
                        .then(class_2170.method_9247("status")
                                .executes(ctx -> medicQueueCommandDisabled((net.minecraft.class_2168) ctx.getSource())))
                        .then(class_2170.method_9247("next")
                                .requires(src -> src.method_44023() != null)
                                .executes(ctx -> medicQueueCommandDisabled(((net.minecraft.class_2168) ctx.getSource()).method_9207())))
                        .then(class_2170.method_9247("reset")
                                .requires(src -> src.method_9259(2))
                                .executes(ctx -> medicQueueCommandDisabled((net.minecraft.class_2168) ctx.getSource()))))
                .then(class_2170.method_9247("queue")
                        .then(class_2170.method_9247("take")
                                .requires(src -> src.method_44023() != null)
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 player = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            // A blank normalized name is rejected before any queue
                                            // access. The same check repeats in every queue
                                            // subcommand.
                                            String agency = normalizeQueueAgency(StringArgumentType.getString(ctx, "agency"));
                                            if (agency.isBlank()) {
                                                player.method_7353(net.minecraft.class_2561.method_43470("[QUEUE] Agensi tak sah."), true);
                                                return 0;
                                            }
                                            // The counter-distance rule applies only to JPJ, and
                                            // only to players who are neither JPJ staff, JPJ
                                            // managers nor level-2 operators. Those players may
                                            // take a JPJ ticket from anywhere. Everyone else must
                                            // pass isNearCounter with JPJ_COUNTER_BLOCK and 4.
                                            if (agency.equals("jpj")
                                                    && !AgencyPermissionStore.canUseJpj(player)
                                                    && !AgencyPermissionStore.canManageCoreAgency(player, "jpj")
                                                    && !player.method_5687(2)
                                                    && !isNearCounter(player, JPJ_COUNTER_BLOCK, 4)) {
                                                player.method_7353(net.minecraft.class_2561.method_43470("[QUEUE] Sila ambil nombor JPJ di kaunter JPJ."), true);
                                                return 0;
                                            }
                                            // Agencies other than JPJ have no location rule at
                                            // this point.
                                            return takeAgencyQueueTicket(player, agency);
                                        })))
                        .then(class_2170.method_9247("mynumber")
                                .requires(src -> src.method_44023() != null)
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 player = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            String agency = normalizeQueueAgency(StringArgumentType.getString(ctx, "agency"));
                                            if (agency.isBlank()) {
                                                player.method_7353(net.minecraft.class_2561.method_43470("[QUEUE] Agensi tak sah."), true);
                                                return 0;
                                            }
                                            // A ticket of 0 or less counts as having no number. It
                                            // is still formatted into the message, but the command
                                            // returns 0.
                                            int ticket = AGENCY_QUEUE.getTicket(agency, player.method_5667());
                                            player.method_7353(net.minecraft.class_2561.method_43470("[QUEUE] " + agency.toUpperCase(Locale.ROOT) + " nombor anda: " + formatQueueTicket(agency, ticket)), true);
                                            return ticket > 0 ? 1 : 0;
                                        })))
                        .then(class_2170.method_9247("status")
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .executes(ctx -> {
                                            String agency = normalizeQueueAgency(StringArgumentType.getString(ctx, "agency"));
                                            if (agency.isBlank()) {
                                                ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("[QUEUE] Agensi tak sah."), false);
                                                return 0;
                                            }
                                            // The status holds now serving, next waiting and the
                                            // waiting count. Both ticket values go through the
                                            // agency's own ticket format.
                                            AgencyQueueStore.Status st = AGENCY_QUEUE.status(agency);
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470(
                                                    "[QUEUE] " + agency.toUpperCase(Locale.ROOT) + " | Now: " + formatQueueTicket(agency, st.nowServing()) +
                                                            " | Next: " + formatQueueTicket(agency, st.nextWaiting()) +
                                                            " | Waiting: " + st.waitingCount()
                                            ), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("next")
                                .requires(src -> src.method_44023() != null)
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 player = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            String agency = normalizeQueueAgency(StringArgumentType.getString(ctx, "agency"));
                                            if (agency.isBlank()) {
                                                player.method_7353(net.minecraft.class_2561.method_43470("[QUEUE] Agensi tak sah."), true);
                                                return 0;
                                            }
                                            // Calling the next ticket requires queue-manage rights
                                            // for that agency. Taking a ticket, checking your own
                                            // number and reading the status do not.
                                            if (!canManageQueueAgency(player, agency)) {
                                                player.method_7353(net.minecraft.class_2561.method_43470("[QUEUE] Tiada akses untuk panggil giliran agensi ini."), true);
                                                return 0;
                                            }
                                            return callNextAgencyQueue(player, agency);
                                        })))
                        .then(class_2170.method_9247("reset")
                                .requires(src -> src.method_9259(2))
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .executes(ctx -> {
                                            String agency = normalizeQueueAgency(StringArgumentType.getString(ctx, "agency"));
                                            if (agency.isBlank()) {
                                                ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("[QUEUE] Agensi tak sah."), false);
                                                return 0;
                                            }
                                            // Clears only the named agency's queue; this branch is
                                            // behind the level-2 requires.
                                            AGENCY_QUEUE.reset(agency);
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("[QUEUE] " + agency.toUpperCase(Locale.ROOT) + " queue direset."), false);
                                            return 1;
                                        })))));

        // Root-level command outside /idcardm, with no requires. It shares submitPolisReport with
        // kaunterpolis and passes false as the flag.
        dispatcher.register(class_2170.method_9247("reportpolis")
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            net.minecraft.class_3222 reporter = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                            String message = StringArgumentType.getString(ctx, "message");
                            submitPolisReport(reporter, message, false);
                            return 1;
                        })));

        // The same voice tree is also mounted as /idcardm voice. Each call to
        // buildVoiceCommandLiteral builds its own node.
        dispatcher.register(buildVoiceCommandLiteral("voice"));

        dispatcher.register(class_2170.method_9247("kaunterpolis")
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            net.minecraft.class_3222 reporter = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                            String message = StringArgumentType.getString(ctx, "message");
                            // Identical to reportpolis except that the flag is true.
                            submitPolisReport(reporter, message, true);
                            return 1;
                        })));
    }
	/**
	 * Both literals of each pair (personal/whisper, shouting/shout) map to the same mode. The
	 * requires filter keeps non-player sources out, because every branch calls method_9207 on the
	 * source.
	 */
	private LiteralArgumentBuilder<class_2168> buildVoiceCommandLiteral(String literal) {
		return class_2170.method_9247(literal)
				.requires(src -> src.method_44023() != null)
				.executes(ctx -> showVoiceModeStatus(ctx.getSource().method_9207()))
				.then(class_2170.method_9247("status").executes(ctx -> showVoiceModeStatus(ctx.getSource().method_9207())))
				.then(class_2170.method_9247("personal").executes(ctx -> setVoiceMode(ctx.getSource().method_9207(), VoiceMode.WHISPER)))
				.then(class_2170.method_9247("whisper").executes(ctx -> setVoiceMode(ctx.getSource().method_9207(), VoiceMode.WHISPER)))
				.then(class_2170.method_9247("normal").executes(ctx -> setVoiceMode(ctx.getSource().method_9207(), VoiceMode.NORMAL)))
				.then(class_2170.method_9247("shouting").executes(ctx -> setVoiceMode(ctx.getSource().method_9207(), VoiceMode.SHOUTING)))
				.then(class_2170.method_9247("shout").executes(ctx -> setVoiceMode(ctx.getSource().method_9207(), VoiceMode.SHOUTING)))
				.then(class_2170.method_9247("blast").executes(ctx -> setVoiceMode(ctx.getSource().method_9207(), VoiceMode.BLAST)));
	}

	/**
	 * Reports the stored mode; the radius is cast to int, so a distance of 15.9 shows as 15.
	 */
	private int showVoiceModeStatus(class_3222 player) {
		VoiceMode mode = VoiceModeStore.getMode(player.method_5667());
		player.method_43496(class_2561.method_43470(
				"[VOICE] Mode sekarang: " + mode.displayName() + " | radius " + (int) mode.distance() + " block"
		));
		return 1;
	}

	private int setVoiceMode(class_3222 player, VoiceMode mode) {
		// BLAST needs permission level 2; other modes are open to any player. The return value 0
		// marks the command as failed.
		if (mode == VoiceMode.BLAST && !player.method_5687(2)) {
			player.method_43496(class_2561.method_43470("[VOICE] Mode BLAST hanya untuk admin/op."));
			return 0;
		}
		// The reply and the audit use the mode the store returns, not the one requested.
		VoiceMode applied = VoiceModeStore.setMode(player.method_5667(), mode);
		player.method_43496(class_2561.method_43470(
				"[VOICE] Mode ditukar ke " + applied.displayName() + " | radius " + (int) applied.distance() + " block"
		));
		// The player is logged as both actor and subject, since players change only their own
		// mode.
		AuditLogger.log("voice_mode", player.method_5477().getString(), player.method_5477().getString(),
				"mode=" + applied.id() + ";distance=" + (int) applied.distance());
		return 1;
	}

	/**
	 * Null viewer or payload is ignored. Only the sanitized copy is sent, and a failed send is
	 * logged rather than thrown back to the caller.
	 */
	public static void sendOpenScreen(class_3222 viewer, OpenIdS2CPayload payload) {
		if (viewer == null || payload == null) {
			return;
		}
		try {
			ServerPlayNetworking.send(viewer, payload.sanitized());
		} catch (RuntimeException ex) {
			LOGGER.error("Failed to send open_id payload to {}", viewer.method_7334().getName(), ex);
		}
	}

	/**
	 * Null arguments fall back to defaults, so any of them may be null. The target gets no second
	 * receipt when it is the requester, and is credited to "staff" when there is no requester.
	 */
	private void sendAgencyReceipt(class_3222 requester, class_3222 target, String prefix, String action, String detail) {
		String safePrefix = prefix == null ? "[AGENCY]" : prefix;
		String safeAction = action == null ? "Action" : action;
		String safeDetail = detail == null ? "" : detail;
		if (requester != null) {
			requester.method_43496(class_2561.method_43470(safePrefix + " Resit | " + safeAction + " | " + safeDetail));
		}
		if (target != null && target != requester) {
			String actor = requester == null ? "staff" : requester.method_5477().getString();
			target.method_43496(class_2561.method_43470(safePrefix + " Resit | " + safeAction + " | Diproses oleh " + actor + "."));
		}
	}

	/**
	 * Unknown or unmatched types, "id" included, fall through to ID_CARD. Each case must match the
	 * type string given to the matching IdCardItem.
	 */
	public static class_1792 itemForType(String type) {
		return switch (CardStore.normalizeType(type)) {
			case "license" -> LICENSE_CARD;
			case "marriage" -> MARRIAGE_CARD;
			case "boss" -> BOSS_CARD;
			case "gym_leader" -> GYM_LEADER_CARD;
			case "house" -> HOUSE_CARD;
			case "business" -> BUSINESS_LICENSE_CARD;
			case "bank" -> BANK_CARD;
			default -> ID_CARD;
		};
	}

	/**
	 * Entries appear in the creative tab in this order.
	 */
	private static void addCreativeTabItems(class_1761.class_7704 output) {
		output.method_45421(ID_CARD);
		output.method_45421(LICENSE_CARD);
		output.method_45421(BOSS_CARD);
		output.method_45421(GYM_LEADER_CARD);
		output.method_45421(MARRIAGE_CARD);
		output.method_45421(HOUSE_CARD);
		output.method_45421(BUSINESS_LICENSE_CARD);
		output.method_45421(BANK_CARD);
		output.method_45421(BS_COIN);
		output.method_45421(HUNTER_PASS);
		output.method_45421(DRAG_ROPE);
		output.method_45421(RADIO);
		output.method_45421(IDM_WALLET_CARD);
		output.method_45421(IDM_TABLET);
		output.method_45421(JPJ_TABLET);
		output.method_45421(JPN_TABLET);
		output.method_45421(LHDN_TABLET);
		output.method_45421(SIAP_TABLET);
		output.method_45421(MARRIAGE_TABLET);
		output.method_45421(MASJID_TABLET);
		output.method_45421(POLIS_TABLET);
		output.method_45421(ADMIN_TABLET);
		output.method_45421(SEVENE_TABLET);
		output.method_45421(MM_TABLET);
		output.method_45421(HR_TABLET);
		output.method_45421(MEDIC_TABLET);
		output.method_45421(REAL_ESTATE_TABLET);
		output.method_45421(BOMBA_TABLET);
		output.method_45421(MPRK_TABLET);
		output.method_45421(ELECTION_TABLET);
		output.method_45421(MAHKAMAH_TABLET);
		output.method_45421(BANKER_TABLET);
		output.method_45421(BENGKEL_TABLET);
		output.method_45421(PENJARA_TABLET);
		output.method_45421(DELIVERY_TABLET);
		output.method_45421(RKSTAR_TABLET);
		output.method_45421(VEHICLE_PACKER);
		output.method_45421(VEHICLE_PACKER_BENGKEL);
		output.method_45421(SEVENE_COUNTER_ITEM);
		output.method_45421(VENDING_MACHINE_ITEM);
		output.method_45421(RADIO_BLOCK_ITEM);
		output.method_45421(POLIS_COUNTER_ITEM);
		output.method_45421(SISPA_COUNTER_ITEM);
		output.method_45421(JPJ_COUNTER_ITEM);
		output.method_45421(MEDIC_COUNTER_ITEM);
		output.method_45421(BALLOT_BOX_ITEM);
		output.method_45421(NOMINATION_BOX_ITEM);
		output.method_45421(ELECTION_BILLBOARD_ITEM);
		output.method_45421(TRASH_CAN_ITEM);
		output.method_45421(BANK_ATM_ITEM);
		output.method_45421(PUNCH_CARD_ITEM);
		output.method_45421(TELEPORT_TERMINAL_ITEM);
		output.method_45421(TERMINAL_TICKET);
		output.method_45421(PREMIUM_TERMINAL_TICKET);
		output.method_45421(MADANI_TERMINAL_PASS_10);
		output.method_45421(MADANI_TERMINAL_PASS_20);
		output.method_45421(MADANI_TERMINAL_PASS_30);
		output.method_45421(RKIAN_TERMINAL_PASS_10);
		output.method_45421(RKIAN_TERMINAL_PASS_20);
		output.method_45421(RKIAN_TERMINAL_PASS_30);
		output.method_45421(TABUNG_MASJID_ITEM);
	}

	/**
	 * The uses value becomes the item's durability, one point per use.
	 */
	private static class_1792 registerTerminalPass(String id, int uses, String lineA, String lineB, int lineAColor, int lineBColor, boolean glint) {
		return class_2378.method_10230(
				class_7923.field_41178,
				class_2960.method_60655("idcardm", id),
				new AccessTicketItem(
					new class_1792.class_1793().method_7895(uses),
					lineA,
					lineB,
					lineAColor,
					lineBColor,
					glint
				)
		);
	}

	/**
	 * A level-2 source with no player, such as the console, may always edit. Any player, ops
	 * included, must pass PermissionStore.canEdit.
	 */
	private boolean canEditSource(class_2168 sourceStack, class_3222 sourcePlayer, class_3222 target) {
		if (sourceStack.method_9259(2) && sourcePlayer == null) {
			return true;
		}
		return sourcePlayer != null && PermissionStore.canEdit(sourcePlayer, target);
	}

	private boolean canOpenAgencyUi(class_3222 player) {
		return player.method_5687(2) || PermissionStore.isEditor(player) || AgencyPermissionStore.canUseAnyAgency(player);
	}

	private boolean canUseMedicStaff(class_3222 player) {
		if (player == null) {
			return false;
		}
		return player.method_5687(2)
			|| AgencyPermissionStore.canUseServiceAgency(player, "medic")
			|| AgencyPermissionStore.canManageServiceAgency(player, "medic");
	}

	/**
	 * Both overloads return 0 so the old medicqueue command reports failure and points to the
	 * queue command.
	 */
	private int medicQueueCommandDisabled(class_3222 player) {
		if (player != null) {
			player.method_7353(class_2561.method_43470("[MEDIC] Guna /idcardm queue <aksi> medic (medicqueue dimatikan)."), true);
		}
		return 0;
	}

	private int medicQueueCommandDisabled(class_2168 source) {
		if (source != null) {
			source.method_9226(() -> class_2561.method_43470("[MEDIC] Guna /idcardm queue <aksi> medic (medicqueue dimatikan)."), false);
		}
		return 0;
	}

	private void handleJpjCounterUse(class_3222 player) {
		if (player == null) {
			return;
		}
		// Staff open the full JPJ UI. Everyone else first takes a queue ticket and then sees the
		// counter UI.
		if (AgencyPermissionStore.canUseJpj(player) || AgencyPermissionStore.canManageCoreAgency(player, "jpj")) {
			ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("jpj"));
			player.method_7353(class_2561.method_43470("[JPJ] Staff mode aktif."), true);
			return;
		}
		takeAgencyQueueTicket(player, "jpj");
		ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("jpj_counter"));
	}

	private void handleMedicCounterUse(class_3222 player) {
		if (player == null) {
			return;
		}
		if (canUseMedicStaff(player)) {
			ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("medic"));
			player.method_7353(class_2561.method_43470("[MEDIC] Staff mode aktif. Guna /idcardm queue next medic untuk panggil giliran."), true);
			return;
		}
		takeMedicQueueTicket(player);
	}

	private void handleSispaCounterUse(class_3222 player) {
		if (player == null) {
			return;
		}
		ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("sispa_counter"));
	}

	/**
	 * The branches run in a fixed order: holding a RADIO toggles the voice group, sneaking opens
	 * the editor, music off stops playback, a URL streams, and otherwise a built-in station plays.
	 * Holding a radio while sneaking therefore toggles the group and never opens the editor.
	 */
	private void handleRadioBlockUse(class_3222 player, class_1937 world, class_2338 pos) {
		if (player == null || world == null || pos == null) {
			return;
		}
		// Blocks with no saved settings use station 0, volume 70, radius 28, no URL, and music,
		// play-all and loop all on.
		String key = radioBlockKey(world, pos);
		int station = radioBlockStations.getOrDefault(key, 0);
		int volume = radioBlockVolumes.getOrDefault(key, 70);
		int radiusMeters = radioBlockRadiusMeters.getOrDefault(key, 28);
		String url = radioBlockUrls.getOrDefault(key, "").trim();
		boolean musicEnabled = radioBlockMusicEnabled.getOrDefault(key, true);
		boolean playAll = radioBlockPlayAll.getOrDefault(key, true);
		int selectedIndex = radioBlockSelectedIndex.getOrDefault(key, 0);
		boolean loopEnabled = radioBlockLoopEnabled.getOrDefault(key, true);
		class_1799 held = player.method_6047();
		if (!held.method_7960() && held.method_31574(RADIO)) {
			RadioVoiceGroupService.ToggleResult result = RadioVoiceGroupService.toggleRadioBlockGroup(player, world, pos);
			if (!result.available()) {
				player.method_7353(class_2561.method_43470(
					"[RADIO BLOCK] Group voice unavailable (Simple Voice Chat disconnected)."
				), true);
				return;
			}
			player.method_7353(class_2561.method_43470(
				"[RADIO BLOCK] " + (result.joined() ? "Joined" : "Left") + " voice group."
			), true);
			return;
		}
		if (player.method_5715()) {
			ServerPlayNetworking.send(
				player,
				new OpenRadioBlockEditorS2CPayload(
					pos.method_10063(),
					url,
					volume,
					radiusMeters,
					musicEnabled,
					playAll,
					selectedIndex,
					loopEnabled
				)
			);
			player.method_7353(class_2561.method_43470("[RADIO BLOCK] Editor dibuka."), true);
			return;
		}
		// The "block:" prefix keeps radio block streams apart from other stream keys.
		String streamKey = "block:" + key;
		if (!musicEnabled) {
			stopRadioStreamForAll(world, streamKey);
			stopRecordSoundsAround(world, pos, 48.0D);
			activeRadioBlockStreams.remove(streamKey);
			activeRadioBlockListeners.remove(streamKey);
			player.method_7353(class_2561.method_43470("[RADIO BLOCK] Music OFF. Shift + right-click untuk edit."), true);
			return;
		}
		if (!url.isBlank()) {
			// Any running stream and nearby record sounds are stopped and its listeners forgotten
			// first, so pressing again restarts playback instead of stacking a second copy.
			stopRadioStreamForAll(world, streamKey);
			stopRecordSoundsAround(world, pos, 48.0D);
			activeRadioBlockListeners.remove(streamKey);
			String playbackSpec = resolvePlayableSpec(url, playAll, selectedIndex);
			startRadioBlockStream(world, pos, streamKey, playbackSpec, volume, loopEnabled, radiusMeters);
			player.method_7353(class_2561.method_43470("[RADIO BLOCK] Play URL | Vol " + volumeBar(volume)), true);
			return;
		}
		stopRadioStreamForAll(world, streamKey);
		activeRadioBlockStreams.remove(streamKey);
		activeRadioBlockListeners.remove(streamKey);
		// Volume 0 still plays, at 0.05. For example, 70 gives 0.7.
		float soundVolume = Math.max(0.05F, volume / 100.0F);
		// The station must be a valid index into both RADIO_STATIONS and RADIO_STATION_NAMES.
		world.method_8396(null, pos, RADIO_STATIONS.get(station).comp_349(), class_3419.field_15247, soundVolume, 1.0F);
		player.method_7353(class_2561.method_43470("[RADIO BLOCK] Play: " + RADIO_STATION_NAMES[station] + " | Vol " + volumeBar(volume)), true);
	}

	/**
	 * The key combines the dimension id and the block coordinates, for example
	 * "minecraft:overworld|10,64,-3". It keys every per-block radio map, so the same position in
	 * another dimension keeps separate settings.
	 */
	private String radioBlockKey(class_1937 world, class_2338 pos) {
		return world.method_27983().method_29177() + "|" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
	}

	/**
	 * Input is clamped to 0..100 and drawn as ten cells, rounded to the nearest tenth. For
	 * example, 74 gives "[|||||||...] 74%", 75 fills 8 cells, and 150 shows as 100%.
	 */
	private String volumeBar(int percent) {
		int p = Math.max(0, Math.min(100, percent));
		int filled = Math.max(0, Math.min(10, Math.round(p / 10.0F)));
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < 10; i++) {
			sb.append(i < filled ? "|" : ".");
		}
		sb.append("] ").append(p).append("%");
		return sb.toString();
	}

    /**
     * Values are clamped on load. For example, a radius of 100 becomes 64 and 3 becomes 8, and a
     * volume of 150 becomes 100. A blank spec removes the url so lookups fall back to "".
     */
    private void loadRadioBlockConfigsFromStore() {
        Map<String, RadioBlockStore.Entry> saved = RadioBlockStore.all();
        if (saved.isEmpty()) {
            return;
        }
        for (Map.Entry<String, RadioBlockStore.Entry> entry : saved.entrySet()) {
            String key = entry.getKey();
            RadioBlockStore.Entry value = entry.getValue();
            if (key == null || key.isBlank() || value == null) {
                continue;
            }
            radioBlockStations.put(key, Math.max(0, value.station));
            radioBlockVolumes.put(key, Math.max(0, Math.min(100, value.volumePercent)));
            String spec = value.playlistSpec == null ? "" : value.playlistSpec.trim();
            if (spec.isBlank()) {
                radioBlockUrls.remove(key);
            } else {
                radioBlockUrls.put(key, spec);
            }
            radioBlockMusicEnabled.put(key, value.musicEnabled);
            radioBlockPlayAll.put(key, value.playAll);
            radioBlockSelectedIndex.put(key, Math.max(0, value.selectedIndex));
            radioBlockLoopEnabled.put(key, value.loopEnabled);
            radioBlockRadiusMeters.put(key, Math.max(8, Math.min(64, value.radiusMeters)));
        }
    }

    /**
     * Clears only configuration. Active streams and listeners are left as they are.
     */
    private void clearRadioConfigCaches() {
        radioBlockStations.clear();
        radioBlockVolumes.clear();
        radioBlockUrls.clear();
        radioBlockMusicEnabled.clear();
        radioBlockPlayAll.clear();
        radioBlockSelectedIndex.clear();
        radioBlockLoopEnabled.clear();
        radioBlockRadiusMeters.clear();
    }

    /**
     * With a null server the maps are cleared without telling any client. Both portable keys per
     * player are stopped as well.
     */
    private void flushRadioRuntime(MinecraftServer server) {
        if (server != null) {
            for (String streamKey : new ArrayList<>(activeRadioBlockStreams.keySet())) {
                stopRadioStreamForAll(server, streamKey);
            }
            for (class_3222 player : server.method_3760().method_14571()) {
                if (player == null) {
                    continue;
                }
                sendRadioStreamControl(player, "portable:" + player.method_5667() + ":main", "stop", "", 0, false);
                sendRadioStreamControl(player, "portable:" + player.method_5667() + ":off", "stop", "", 0, false);
            }
        }
        activeRadioBlockStreams.clear();
        activeRadioBlockListeners.clear();
    }

    /**
     * These defaults apply when a key has no cached value. The default radius of 28 lies within
     * the 8–64 clamp.
     */
    private void persistRadioBlockConfig(String key) {
        if (key == null || key.isBlank()) {
            return;
        }
        RadioBlockStore.put(
                key,
                radioBlockStations.getOrDefault(key, 0),
                radioBlockVolumes.getOrDefault(key, 70),
                radioBlockRadiusMeters.getOrDefault(key, 28),
                radioBlockUrls.getOrDefault(key, ""),
                radioBlockMusicEnabled.getOrDefault(key, true),
                radioBlockPlayAll.getOrDefault(key, true),
                radioBlockSelectedIndex.getOrDefault(key, 0),
                radioBlockLoopEnabled.getOrDefault(key, true)
        );
    }

    /**
     * Actions are trimmed and lower-cased. While emergency mute is on, every action except "stop"
     * is dropped, so radios can still be silenced. Volume is clamped to 0–100 before sending.
     */
    private void sendRadioStreamControl(class_3222 target, String streamKey, String action, String url, int volumePercent, boolean loopEnabled) {
        if (target == null || streamKey == null || streamKey.isBlank()) {
            return;
        }
        String normalizedAction = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
        if (radioEmergencyMute && !"stop".equals(normalizedAction)) {
            return;
        }
        String normalizedUrl = url == null ? "" : url.trim();
        int normalizedVolume = Math.max(0, Math.min(100, volumePercent));
        ServerPlayNetworking.send(target, new RadioStreamControlS2CPayload(streamKey, normalizedAction, normalizedUrl, normalizedVolume, loopEnabled));
    }

    /**
     * Only tracked, unmuted listeners who are still online receive the queued URL. Muted listeners
     * are skipped.
     */
    private void pushQueueNextToBlockListeners(MinecraftServer server, String streamKey, String queuedUrl, int volumePercent, boolean loopEnabled) {
        if (server == null || streamKey == null || streamKey.isBlank() || queuedUrl == null || queuedUrl.isBlank()) {
            return;
        }
        Map<UUID, RadioListenerState> listeners = activeRadioBlockListeners.getOrDefault(streamKey, Map.of());
        for (Map.Entry<UUID, RadioListenerState> entry : listeners.entrySet()) {
            UUID playerId = entry.getKey();
            RadioListenerState state = entry.getValue();
            if (state == null || state.muted()) {
                continue;
            }
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player != null) {
                sendRadioStreamControl(player, streamKey, "queue_next", queuedUrl, volumePercent, loopEnabled);
            }
        }
    }

    /**
     * The first line is a header, so a size of 1 means no active streams. Null listener states are
     * counted in neither total.
     */
    private void sendRadioMonitorSnapshot(class_3222 target) {
        if (target == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add("Active block streams: " + activeRadioBlockStreams.size());
        for (Map.Entry<String, ActiveRadioBlockStream> entry : activeRadioBlockStreams.entrySet()) {
            String key = entry.getKey();
            ActiveRadioBlockStream stream = entry.getValue();
            Map<UUID, RadioListenerState> listeners = activeRadioBlockListeners.getOrDefault(key, Map.of());
            long audibleCount = listeners.values().stream().filter(v -> v != null && !v.muted()).count();
            long mutedCount = listeners.values().stream().filter(v -> v != null && v.muted()).count();
            String mode = stream.loopEnabled() ? "loop" : "single";
            String label = extractLabelFromSpec(stream.url());
            lines.add(key + " | " + mode + " | vol " + stream.volumePercent() + "% | r " + stream.radiusMeters() + "m | hear " + audibleCount + " | muted " + mutedCount + " | " + label);
        }
        if (lines.size() == 1) {
            lines.add("(No active stream)");
        }
        ServerPlayNetworking.send(target, new RadioMonitorSnapshotS2CPayload(lines, "Refreshed: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))));
    }

    /**
     * Same teardown as flushRadioRuntime, plus a class_2770 packet to every player regardless of
     * distance. Maps are cleared after the stops are sent.
     */
    private void forceStopAllRadio(class_3222 requester) {
        if (requester == null) {
            return;
        }
        MinecraftServer server = requester.method_5682();
        if (server == null) {
            return;
        }
        for (String streamKey : new ArrayList<>(activeRadioBlockStreams.keySet())) {
            stopRadioStreamForAll(server, streamKey);
        }
        activeRadioBlockStreams.clear();
        activeRadioBlockListeners.clear();
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player == null) {
                continue;
            }
            sendRadioStreamControl(player, "portable:" + player.method_5667() + ":main", "stop", "", 0, false);
            sendRadioStreamControl(player, "portable:" + player.method_5667() + ":off", "stop", "", 0, false);
            player.field_13987.method_14364(new class_2770(null, class_3419.field_15247));
        }
        requester.method_43496(class_2561.method_43470("[RADIO] Semua radio aktif dipaksa berhenti."));
        AuditLogger.log("admin_force_stop_radio", requester.method_5477().getString(), "", "all_streams_stopped");
    }

    private String extractLabelFromSpec(String raw) {
        if (raw == null || raw.isBlank()) {
            return "(empty)";
        }
        String first = raw.split("[\\n\\r,;|]")[0].trim();
        int sep = first.indexOf("<::>");
        if (sep >= 0) {
            String label = first.substring(0, sep).trim();
            if (!label.isBlank()) {
                return label;
            }
            first = first.substring(sep + 4).trim();
        }
        int slash = first.lastIndexOf('/');
        String tail = slash >= 0 ? first.substring(slash + 1) : first;
        int q = tail.indexOf('?');
        if (q >= 0) {
            tail = tail.substring(0, q);
        }
        return tail.isBlank() ? "(track)" : tail;
    }

    /**
     * Worlds that are not class_3218 are ignored. A blank url stops the stream for every player
     * and forgets it. Replacing an existing entry keeps its listener states, so sync sends "play"
     * only to players not yet tracked.
     */
    private void startRadioBlockStream(class_1937 world, class_2338 pos, String streamKey, String url, int volumePercent, boolean loopEnabled, int radiusMeters) {
        if (!(world instanceof class_3218 serverLevel)) {
            return;
        }
        if (url == null || url.isBlank()) {
            stopRadioStreamForAll(world, streamKey);
            activeRadioBlockStreams.remove(streamKey);
            activeRadioBlockListeners.remove(streamKey);
            return;
        }
        activeRadioBlockStreams.put(streamKey, new ActiveRadioBlockStream(
                serverLevel.method_27983(),
                pos.method_10062(),
                url.trim(),
                Math.max(0, Math.min(100, volumePercent)),
                loopEnabled,
                Math.max(8, Math.min(64, radiusMeters))
        ));
        syncRadioBlockStreamListeners(serverLevel.method_8503(), streamKey);
    }

    private void tickActiveRadioBlockStreams(MinecraftServer server) {
        if (server == null || activeRadioBlockStreams.isEmpty()) {
            return;
        }
        // Iterates over a copy because syncRadioBlockStreamListeners can remove entries when a
        // level is missing.
        List<String> keys = new ArrayList<>(activeRadioBlockStreams.keySet());
        for (String streamKey : keys) {
            syncRadioBlockStreamListeners(server, streamKey);
        }
    }

    /**
     * Runs every tick for each active stream. A missing level drops the stream entirely. Otherwise
     * it uses hysteresis: a player enters at radius r and is muted only beyond r+6. For r=28,
     * entry needs a squared distance of 784 or less, and muting needs more than 34²=1156. Between
     * those bounds a player keeps the current state.
     */
    private void syncRadioBlockStreamListeners(MinecraftServer server, String streamKey) {
        ActiveRadioBlockStream stream = activeRadioBlockStreams.get(streamKey);
        if (stream == null) {
            return;
        }
        class_3218 level = server.method_3847(stream.dimensionKey());
        if (level == null) {
            stopRadioStreamForAll(server, streamKey);
            activeRadioBlockStreams.remove(streamKey);
            activeRadioBlockListeners.remove(streamKey);
            return;
        }

        class_2338 pos = stream.pos();
        double centerX = pos.method_10263() + 0.5;
        double centerY = pos.method_10264() + 0.5;
        double centerZ = pos.method_10260() + 0.5;
        // The radius is already clamped to 64, so this int product cannot overflow.
        double enterRadiusSqr = stream.radiusMeters() * stream.radiusMeters();
        // A wider exit radius keeps listeners at the edge from toggling every tick
        double exitMeters = stream.radiusMeters() + 6.0;
        double exitRadiusSqr = exitMeters * exitMeters;

        Map<UUID, RadioListenerState> current = activeRadioBlockListeners.computeIfAbsent(streamKey, k -> new HashMap<>());
        Map<UUID, class_3222> onlineById = new HashMap<>();
        for (class_3222 listener : level.method_18456()) {
            onlineById.put(listener.method_5667(), listener);
            UUID listenerId = listener.method_5667();
            double distanceSqr = listener.method_5649(centerX, centerY, centerZ);
            RadioListenerState state = current.get(listenerId);

            // Untracked players outside the enter radius get nothing and stay untracked, so their
            // first message is always "play".
            if (state == null) {
                if (distanceSqr <= enterRadiusSqr) {
                    sendRadioStreamControl(listener, streamKey, "play", stream.url(), stream.volumePercent(), stream.loopEnabled());
                    current.put(listenerId, new RadioListenerState(false));
                }
                continue;
            }

            // Leaving mutes by sending volume 0 rather than stop. Coming back restores the stream
            // volume without sending a new "play".
            if (!state.muted() && distanceSqr > exitRadiusSqr) {
                sendRadioStreamControl(listener, streamKey, "volume", "", 0, false);
                current.put(listenerId, new RadioListenerState(true));
            } else if (state.muted() && distanceSqr <= enterRadiusSqr) {
                sendRadioStreamControl(listener, streamKey, "volume", "", stream.volumePercent(), false);
                current.put(listenerId, new RadioListenerState(false));
            }
        }

        // Only players in the stream's own level are in onlineById. Anyone who changed level or
        // left is dropped without any message, and gets a fresh "play" if they return within
        // range. The iteration is over a copy so removal is allowed.
        for (UUID listenerId : new HashSet<>(current.keySet())) {
            if (onlineById.containsKey(listenerId)) {
                continue;
            }
            current.remove(listenerId);
        }
    }

    /**
     * Sends "stop" to every online player, not just tracked listeners.
     */
    private void stopRadioStreamForAll(MinecraftServer server, String streamKey) {
        if (server == null || streamKey == null || streamKey.isBlank()) {
            return;
        }
        for (class_3222 listener : server.method_3760().method_14571()) {
            sendRadioStreamControl(listener, streamKey, "stop", "", 0, false);
        }
    }

    private void stopRadioStreamForAll(class_1937 world, String streamKey) {
        if (!(world instanceof class_3218 serverLevel)) {
            return;
        }
        stopRadioStreamForAll(serverLevel.method_8503(), streamKey);
    }

    /**
     * Distance is compared squared from the centre of the block.
     */
    private void stopRecordSoundsAround(class_1937 world, class_2338 pos, double radius) {
        if (!(world instanceof class_3218 serverLevel) || pos == null) {
            return;
        }
        double centerX = pos.method_10263() + 0.5;
        double centerY = pos.method_10264() + 0.5;
        double centerZ = pos.method_10260() + 0.5;
        double radiusSqr = radius * radius;
        class_2770 stopPacket = new class_2770(null, class_3419.field_15247);
        for (class_3222 listener : serverLevel.method_18456()) {
            if (listener.method_5649(centerX, centerY, centerZ) <= radiusSqr) {
                listener.field_13987.method_14364(stopPacket);
            }
        }
    }

    /**
     * One invalid entry rejects the whole spec. A spec made only of separators, such as ",;|",
     * parses to no entries and is rejected.
     */
    private boolean isValidRadioUrlSpec(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }
        List<String> entries = parsePlaylistSpec(raw);
        for (String entry : entries) {
            if (!isValidHttpUrl(extractUrlFromPlaylistEntry(entry))) {
                return false;
            }
        }
        return !entries.isEmpty();
    }

    /**
     * Splits on newline, carriage return, comma, semicolon and pipe, and drops blank pieces. A URL
     * containing any of these characters is split into separate entries.
     */
    private List<String> parsePlaylistSpec(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        String[] parts = raw.split("[\\n\\r,;|]");
        for (String part : parts) {
            String entry = part == null ? "" : part.trim();
            if (entry.isBlank()) {
                continue;
            }
            out.add(entry);
        }
        return out;
    }

    /**
     * With playAll, labels are stripped and URLs are joined with "|", which parsePlaylistSpec
     * splits back. Otherwise the index is clamped: with 3 entries, 7 becomes 2 and -1 becomes 0.
     */
    private String resolvePlayableSpec(String raw, boolean playAll, int selectedIndex) {
        String normalized = raw == null ? "" : raw.trim();
        if (normalized.isBlank()) {
            return "";
        }
        if (playAll) {
            List<String> entries = parsePlaylistSpec(normalized);
            List<String> urls = new ArrayList<>();
            for (String entry : entries) {
                String url = extractUrlFromPlaylistEntry(entry);
                if (!url.isBlank()) {
                    urls.add(url);
                }
            }
            return String.join("|", urls);
        }
        List<String> entries = parsePlaylistSpec(normalized);
        if (entries.isEmpty()) {
            return "";
        }
        int idx = Math.max(0, Math.min(entries.size() - 1, selectedIndex));
        return extractUrlFromPlaylistEntry(entries.get(idx));
    }

    /**
     * The "<::>" separator is 4 characters long, hence the +4.
     */
    private String extractUrlFromPlaylistEntry(String entry) {
        if (entry == null || entry.isBlank()) {
            return "";
        }
        // Entries may be written as "label<::>url"
        int sep = entry.indexOf("<::>");
        if (sep < 0) {
            return entry.trim();
        }
        return entry.substring(sep + 4).trim();
    }

    /**
     * Requires both a scheme and a host, and the scheme is compared case-insensitively. "http:/x"
     * has no host and fails. URI.create throws on malformed input, which is caught here.
     */
    private boolean isValidHttpUrl(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }
        try {
            URI uri = URI.create(raw.trim());
            String scheme = uri.getScheme();
            if (scheme == null || uri.getHost() == null) {
                return false;
            }
            String normalized = scheme.toLowerCase(Locale.ROOT);
            return "http".equals(normalized) || "https".equals(normalized);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Collectors are those who pass either mprk agency check or method_5687(2). When method_5715()
     * is true they empty the can; otherwise they open the menu. Collectors never deposit.
     */
    private void handleTrashCanUse(class_3222 player, class_1937 world, class_2338 pos) {
        if (player == null || world == null || pos == null) {
            return;
        }
        boolean canCollect = AgencyPermissionStore.canUseServiceAgency(player, "mprk")
                || AgencyPermissionStore.canManageServiceAgency(player, "mprk")
                || player.method_5687(2);
        class_1799 held = player.method_6047();

        if (canCollect && player.method_5715()) {
            TrashCanStore.CollectResult result = TrashCanStore.collectAll(world, pos);
            // An empty can still refreshes the visual and returns without a log entry.
            if (result.totalItems() <= 0) {
                player.method_7353(class_2561.method_43470("[TRASH] Tong kosong."), true);
                updateTrashCanVisual(world, pos);
                return;
            }
            MprkTrashInventoryStore.addStacks(player.method_5667(), result.stacks());
            player.method_7353(class_2561.method_43470("[TRASH] Kutipan masuk inventori khas MPRK. Item: " + result.totalItems() + " | jenis: " + result.distinctTypes() + " | tong dikosongkan.")
                    , true);
            player.method_7353(class_2561.method_43470("[TRASH] " + MprkTrashInventoryStore.summary(player.method_5667())), true);
            updateTrashCanVisual(world, pos);
            unlockPersonalAchievement(player, "city_cleaner", "Pembersih Bandar");
            AuditLogger.log(
                    "trash_collect",
                    player.method_5477().getString(),
                    "",
                    "items=" + result.totalItems() + ";types=" + result.distinctTypes() + ";to=mprk_special"
            );
            return;
        }

        if (canCollect) {
            openTrashCanMenu(player, world, pos);
            return;
        }

        // An empty hand cannot deposit, so the player gets a hint instead.
        if (held.method_7960()) {
            player.method_7353(class_2561.method_43470("[TRASH] Pegang item untuk buang sampah. MPRK boleh buka GUI tong."), true);
            return;
        }
        class_1799 offered = held.method_7972();
        int accepted = TrashCanStore.deposit(world, pos, offered);
        if (accepted <= 0) {
            player.method_7353(class_2561.method_43470("[TRASH] Tong penuh. " + TrashCanStore.summary(world, pos)), true);
            updateTrashCanVisual(world, pos);
            return;
        }
        // The held stack shrinks only by the accepted count, so a partial deposit leaves the rest
        // in hand. The achievement follows only when something was accepted.
        held.method_7934(accepted);
        player.method_7353(class_2561.method_43470("[TRASH] Sampah dibuang x" + accepted + ". " + TrashCanStore.summary(world, pos)), true);
        updateTrashCanVisual(world, pos);
        unlockPersonalAchievement(player, "clean_citizen", "Warganegara Bersih");
    }

    /**
     * Ownership matches by UUID string or by name ignoring case. A blank owner name means the ATM
     * is free. Bank staff bypass the ownership check.
     */
    private void handleBankAtmUse(class_3222 player, class_1937 world, class_2338 pos) {
        if (player == null || world == null || pos == null) {
            return;
        }
        boolean bankStaff = AgencyPermissionStore.canUseServiceAgency(player, "bank")
                || AgencyPermissionStore.canManageServiceAgency(player, "bank")
                || player.method_5687(2);
        String ownerName = BankAtmStore.ownerName(world, pos);
        String ownerUuid = BankAtmStore.ownerUuid(world, pos);
        boolean ownedByPlayer = ownerUuid.equals(player.method_5667().toString())
                || (!ownerName.isBlank() && ownerName.equalsIgnoreCase(player.method_5477().getString()));

        if (!bankStaff && !ownerName.isBlank() && !ownedByPlayer) {
            player.method_7353(class_2561.method_43470("[BANK ATM] ATM ini sedang digunakan oleh " + ownerName + "."), true);
            return;
        }

        // The sound plays only after the ownership check passes.
        playBankAtmSound(world, pos, class_3417.field_14567, 0.45f, 1.15f);

        openBankAtmMenu(player, world, pos, bankStaff, ownerName, ownerUuid);
    }

	private record TeleportDestination(String label, String dimensionId, net.minecraft.class_2338 destination, TeleportTerminalStore.AccessMode accessMode, boolean isSpawn, java.util.List<String> allowedPlayers) {
		/**
		 * With this constructor the allowed list is empty, so a CUSTOM destination built this way
		 * admits no one through isAllowed.
		 */
		private TeleportDestination(String label, String dimensionId, net.minecraft.class_2338 destination, TeleportTerminalStore.AccessMode accessMode, boolean isSpawn) {
			this(label, dimensionId, destination, accessMode, isSpawn, java.util.List.of());
		}

		private boolean requiresPremiumTicket() {
			return accessMode != TeleportTerminalStore.AccessMode.PUBLIC;
		}

		/**
		 * Blank names never match. The query is trimmed and compared case-insensitively, while the
		 * stored names are compared as they are.
		 */
		private boolean isAllowed(String playerName) {
			if (playerName == null || playerName.isBlank()) {
				return false;
			}

			for (String allowed : allowedPlayers) {
				if (allowed != null && allowed.equalsIgnoreCase(playerName.trim())) {
					return true;
				}
			}

			return false;
		}
	}

	private void tickTeleportTerminals(net.minecraft.server.MinecraftServer server) {
		if (server == null) {
			return;
		}

		// Cooldowns count down every tick; terminal contact is only scanned every 5 ticks.
		teleportTerminalScanTick++;
		// The loop runs over a copy because entries are removed or overwritten inside it. A
		// cooldown of 20 is removed on the 20th tick after it was set, and Math.max keeps a stray
		// non-positive value from going below zero.
		for (java.util.Map.Entry<java.util.UUID, Integer> entry : new java.util.ArrayList<>(teleportTerminalCooldowns.entrySet())) {
			int next = Math.max(0, entry.getValue() - 1);
			if (next <= 0) {
				teleportTerminalCooldowns.remove(entry.getKey());
			} else {
				teleportTerminalCooldowns.put(entry.getKey(), next);
			}
		}

		if (teleportTerminalScanTick < 5) {
			return;
		}
		teleportTerminalScanTick = 0;

		for (net.minecraft.class_3222 player : server.method_3760().method_14571()) {
			if (player == null || player.method_7325()) {
				continue;
			}

			net.minecraft.class_2338 terminalPos = findTouchedTeleportTerminal(player);
			if (terminalPos == null) {
				// Stepping off every terminal clears the record, so walking back onto the same
				// block opens the menu again.
				activeTeleportTerminalContacts.remove(player.method_5667());
				continue;
			}

			// The key joins the dimension and the coordinates, e.g. "<dimension>|10,64,-3". The
			// same coordinates in two dimensions are different terminals.
			String terminalKey = player.method_37908().method_27983().method_29177() + "|" + terminalPos.method_10263() + "," + terminalPos.method_10264() + "," + terminalPos.method_10260();
			// While the cooldown runs, the player's current terminal is still recorded. When the
			// cooldown ends on the same block, the key matches and the menu stays closed until the
			// player steps off or moves to another terminal.
			if (teleportTerminalCooldowns.getOrDefault(player.method_5667(), 0) > 0) {
				activeTeleportTerminalContacts.put(player.method_5667(), terminalKey);
				continue;
			}

			// Only open the menu again once the player has stepped onto a different terminal.
			String lastKey = activeTeleportTerminalContacts.get(player.method_5667());
			if (terminalKey.equals(lastKey)) {
				continue;
			}

			activeTeleportTerminalContacts.put(player.method_5667(), terminalKey);
			openTeleportTerminalMenu(player, terminalPos);
		}
	}

	private net.minecraft.class_2338 findTouchedTeleportTerminal(net.minecraft.class_3222 player) {
		if (player == null) {
			return null;
		}

		net.minecraft.class_2338 feet = player.method_24515();
		// The block at the feet is checked first, then the one below. Standing inside or on top of
		// a terminal both count, and the feet position wins if both are terminals.
		if (player.method_37908().method_8320(feet).method_27852(TELEPORT_TERMINAL_BLOCK)) {
			return feet;
		}

		net.minecraft.class_2338 below = feet.method_10074();
		if (player.method_37908().method_8320(below).method_27852(TELEPORT_TERMINAL_BLOCK)) {
			return below;
		}

		return null;
	}

	private void openTeleportTerminalMenu(net.minecraft.class_3222 player, net.minecraft.class_2338 currentPos) {
		if (player == null || currentPos == null || !(player.method_37908() instanceof net.minecraft.class_3218 serverLevel)) {
			return;
		}

		boolean registered = TeleportTerminalStore.ensureRegistered(serverLevel, currentPos);
		// A false from ensureRegistered alone is not a failure, because the terminal may already
		// be registered. Only when indexOf also finds nothing is the limit treated as full.
		if (!registered && TeleportTerminalStore.indexOf(serverLevel, currentPos) < 0) {
			player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Had maksimum terminal fizikal sudah penuh."), true);
			// Each exit that shows a message also sets a 20-tick cooldown, so the message is not
			// repeated on every 5-tick scan.
			teleportTerminalCooldowns.put(player.method_5667(), 20);
			return;
		}

		java.util.List<TeleportDestination> destinations = buildVisibleTeleportDestinations(player);
		if (destinations.isEmpty()) {
			player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Tiada terminal tersedia untuk anda."), true);
			teleportTerminalCooldowns.put(player.method_5667(), 20);
			return;
		}

		java.util.List<TeleportTerminalMenu.TerminalOption> options = new java.util.ArrayList<>();
		for (TeleportDestination destination : destinations) {
			String suffix = switch (destination.accessMode) {
				case PRIVATE -> " [Private]";
				case CUSTOM -> " [Custom]";
				case PUBLIC -> "";
			};
			// Spawn destinations take the SPAWN kind regardless of access mode, but the access
			// suffix is still added to their label.
			TeleportTerminalMenu.OptionKind kind = destination.isSpawn
				? TeleportTerminalMenu.OptionKind.SPAWN
				: switch (destination.accessMode) {
					case PRIVATE -> TeleportTerminalMenu.OptionKind.PRIVATE;
					case CUSTOM -> TeleportTerminalMenu.OptionKind.CUSTOM;
					case PUBLIC -> TeleportTerminalMenu.OptionKind.PUBLIC;
				};
			options.add(new TeleportTerminalMenu.TerminalOption(destination.label + suffix, kind));
		}

		// The menu reports a position in options. Options are built in the same order as
		// destinations, so that position indexes the captured destinations list directly.
		player.method_17355(new net.minecraft.class_747((syncId, inv, p) ->
				new TeleportTerminalMenu(syncId, inv, options, index -> {
					// The index comes from the menu, so out-of-range values are ignored rather
					// than thrown.
					if (index < 0 || index >= destinations.size()) {
						return;
					}
					// The destination list is the one captured when the menu opened. Access is
					// checked again inside teleportPlayerToTerminal because tickets or permissions
					// may have changed since then.
					teleportPlayerToTerminal(player, destinations.get(index), currentPos);
				}), net.minecraft.class_2561.method_43470("Terminal Teleport")));
		player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Pilih destinasi. Caj ikut jarak perjalanan."), true);
		teleportTerminalCooldowns.put(player.method_5667(), 20);
	}

	private boolean handleTeleportTerminalAdminUse(net.minecraft.class_3222 player, net.minecraft.class_1937 world, net.minecraft.class_2338 pos) {
		if (player == null || world == null || pos == null) {
			return false;
		}

		// Returning false means nothing was done here. Once these checks pass, the method returns
		// true even when registration fails.
		if (!player.method_5715() || !(world instanceof net.minecraft.class_3218 serverLevel) || !player.method_5687(2)) {
			return false;
		}

		boolean registered = TeleportTerminalStore.ensureRegistered(serverLevel, pos);
		if (!registered && TeleportTerminalStore.indexOf(serverLevel, pos) < 0) {
			player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Gagal daftar. Had maksimum terminal fizikal sudah penuh."), true);
			return true;
		}

		net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, new OpenTeleportTerminalAdminS2CPayload(
				serverLevel.method_27983().method_29177().toString(),
				pos.method_10263(),
				pos.method_10264(),
				pos.method_10260(),
				TeleportTerminalStore.displayName(serverLevel, pos),
				TeleportTerminalStore.accessMode(serverLevel, pos).name().toLowerCase(java.util.Locale.ROOT),
				String.join(", ", TeleportTerminalStore.customAllowedPlayers(serverLevel, pos))
		));
		return true;
	}

	private void teleportPlayerToTerminal(net.minecraft.class_3222 player, TeleportDestination destination, net.minecraft.class_2338 currentPos) {
		if (player == null || destination == null || destination.label == null || destination.label.isBlank()) {
			return;
		}

		// The cooldown is set before any check, so denied or failed selections also start the
		// 20-tick wait.
		teleportTerminalCooldowns.put(player.method_5667(), 20);
		if (!canUseTeleportDestination(player, destination)) {
			player.method_7353(net.minecraft.class_2561.method_43470(accessDeniedMessage(destination.accessMode)), true);
			return;
		}

		// PRIVATE and CUSTOM destinations both need a premium-kind ticket; only PUBLIC takes the
		// ordinary kind.
		boolean premiumDestination = destination.requiresPremiumTicket();
		if (!hasAccessTicketForDestination(player, premiumDestination)) {
			player.method_7353(net.minecraft.class_2561.method_43470(premiumDestination
					? "[TERMINAL] Perlukan Premium Terminal Ticket atau RKian Terminal Pass untuk guna terminal ini."
					: "[TERMINAL] Perlukan Terminal Ticket atau Madani Terminal Pass untuk guna terminal ini."), true);
			return;
		}

		// The spawn branch skips the null-destination and already-here checks that other
		// destinations get below.
		if (destination.isSpawn) {
			net.minecraft.server.MinecraftServer server = player.method_51469().method_8503();
			if (server == null) {
				return;
			}
			int fare = calculateTerminalFare(player, destination.dimensionId, destination.destination, currentPos);
			// The fare is taken before the ticket. If the ticket cannot be used, the fare is given
			// back, so the player never loses one without the other.
			if (!consumeTeleportFare(player, fare)) {
				player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Perlukan " + fare + " diamond block untuk guna terminal ini."), true);
				return;
			}
			if (!consumeAccessTicket(player, premiumDestination)) {
				restoreTeleportFare(player, fare);
				player.method_7353(net.minecraft.class_2561.method_43470(premiumDestination
						? "[TERMINAL] Gagal guna Premium Terminal Ticket / RKian Terminal Pass."
						: "[TERMINAL] Gagal guna Terminal Ticket / Madani Terminal Pass."), true);
				return;
			}
			teleportPlayerToPosition(player, destination.label, destination.dimensionId, destination.destination, fare);
			return;
		}

		if (destination.destination == null || destination.dimensionId == null || destination.dimensionId.isBlank()) {
			player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Destinasi terminal ini tidak sah."), true);
			return;
		}

		String currentDimensionId = player.method_37908().method_27983().method_29177().toString();
		// With a null currentPos this check is skipped and the trip is charged normally.
		if (currentPos != null && destination.dimensionId.equals(currentDimensionId) && destination.destination.equals(currentPos)) {
			player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Anda sudah berada di " + destination.label + "."), true);
			return;
		}

		int fare = calculateTerminalFare(player, destination.dimensionId, destination.destination, currentPos);
		if (!consumeTeleportFare(player, fare)) {
			player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Perlukan " + fare + " diamond block untuk guna terminal ini."), true);
			return;
		}
		if (!consumeAccessTicket(player, premiumDestination)) {
			restoreTeleportFare(player, fare);
			player.method_7353(net.minecraft.class_2561.method_43470(premiumDestination
					? "[TERMINAL] Gagal guna Premium Terminal Ticket / RKian Terminal Pass."
					: "[TERMINAL] Gagal guna Terminal Ticket / Madani Terminal Pass."), true);
			return;
		}

		teleportPlayerToPosition(player, destination.label, destination.dimensionId, destination.destination, fare);
	}

	private java.util.List<TeleportDestination> buildVisibleTeleportDestinations(net.minecraft.class_3222 player) {
		java.util.List<TeleportDestination> destinations = new java.util.ArrayList<>();
		if (player == null) {
			return destinations;
		}

		java.util.List<TeleportTerminalStore.TerminalEntry> terminals = TeleportTerminalStore.terminals();
		// The loop index is passed to effectiveName, so a label can depend on the entry's position
		// in the store list.
		for (int i = 0; i < terminals.size(); i++) {
			TeleportTerminalStore.TerminalEntry entry = terminals.get(i);
			if (entry == null || !canSeeTeleportTerminal(player, entry)) {
				continue;
			}

			destinations.add(new TeleportDestination(
					entry.effectiveName(i),
					entry.dimensionId,
					entry.blockPos(),
					entry.accessMode(),
					false,
					entry.allowedPlayers()
			));
		}

		return destinations;
	}

	/**
	 * PRIVATE terminals are open to players passing method_5687(2) or to anyone holding a
	 * premium-kind ticket, even a pass with uses left.
	 */
	private boolean canAccessPrivateTeleportTerminals(net.minecraft.class_3222 player) {
		return player != null && (player.method_5687(2) || hasAnyAccessTicket(player, true));
	}

	private boolean canSeeTeleportTerminal(net.minecraft.class_3222 player, TeleportTerminalStore.TerminalEntry entry) {
		if (player == null || entry == null) {
			return false;
		}

		if (player.method_5687(2)) {
			return true;
		}

		return switch (entry.accessMode()) {
			case PUBLIC -> true;
			case PRIVATE -> canAccessPrivateTeleportTerminals(player);
			// Visibility reads the allowed names from the store entry. Use at the CUSTOM case in
			// canUseTeleportDestination reads the list copied into TeleportDestination when the
			// menu opened.
			case CUSTOM -> entry.allowsPlayer(player.method_7334().getName());
		};
	}

	private boolean canUseTeleportDestination(net.minecraft.class_3222 player, TeleportDestination destination) {
		if (player == null || destination == null) {
			return false;
		}

		if (player.method_5687(2)) {
			return true;
		}

		return switch (destination.accessMode) {
			case PUBLIC -> true;
			case PRIVATE -> canAccessPrivateTeleportTerminals(player);
			case CUSTOM -> destination.isAllowed(player.method_7334().getName());
		};
	}

	private String accessDeniedMessage(TeleportTerminalStore.AccessMode accessMode) {
		return switch (accessMode) {
			case PRIVATE -> "[TERMINAL] Terminal ini private. Perlukan Premium Terminal Ticket atau RKian Terminal Pass.";
			case CUSTOM -> "[TERMINAL] Anda tiada permission untuk terminal custom ini.";
			case PUBLIC -> "[TERMINAL] Anda tidak dibenarkan ke terminal ini.";
		};
	}

	private boolean hasAccessTicketForDestination(net.minecraft.class_3222 player, boolean privateDestination) {
		return hasAnyAccessTicket(player, privateDestination);
	}

	private boolean consumeAccessTicket(net.minecraft.class_3222 player, boolean privateDestination) {
		if (player == null) {
			return false;
		}

		// Stacks in field_7547 are tried before field_7544. The first matching non-empty stack is
		// the one used.
		for (net.minecraft.class_1799 stack : player.method_31548().field_7547) {
			if (isMatchingAccessTicket(stack, privateDestination) && consumeSingleAccessTicketUse(player, stack)) {
				return true;
			}
		}

		for (net.minecraft.class_1799 stack : player.method_31548().field_7544) {
			if (isMatchingAccessTicket(stack, privateDestination) && consumeSingleAccessTicketUse(player, stack)) {
				return true;
			}
		}

		return false;
	}

	private boolean hasAnyAccessTicket(net.minecraft.class_3222 player, boolean privateDestination) {
		if (player == null) {
			return false;
		}

		for (net.minecraft.class_1799 stack : player.method_31548().field_7547) {
			if (isMatchingAccessTicket(stack, privateDestination)) {
				return true;
			}
		}
		for (net.minecraft.class_1799 stack : player.method_31548().field_7544) {
			if (isMatchingAccessTicket(stack, privateDestination)) {
				return true;
			}
		}
		return false;
	}

	private boolean isMatchingAccessTicket(net.minecraft.class_1799 stack, boolean privateDestination) {
		if (stack == null || stack.method_7960()) {
			return false;
		}

		net.minecraft.class_1792 item = stack.method_7909();
		// The two ticket sets never overlap. A premium ticket or RKian pass does not satisfy a
		// public destination, and a Madani pass or plain ticket does not satisfy a private or
		// custom one.
		if (privateDestination) {
			return item == PREMIUM_TERMINAL_TICKET
					|| item == RKIAN_TERMINAL_PASS_10
					|| item == RKIAN_TERMINAL_PASS_20
					|| item == RKIAN_TERMINAL_PASS_30;
		}

		return item == TERMINAL_TICKET
				|| item == MADANI_TERMINAL_PASS_10
				|| item == MADANI_TERMINAL_PASS_20
				|| item == MADANI_TERMINAL_PASS_30;
	}

	private boolean consumeSingleAccessTicketUse(net.minecraft.class_3222 player, net.minecraft.class_1799 stack) {
		if (player == null || stack == null || stack.method_7960()) {
			return false;
		}

		// Damageable passes lose one durability per use and break on the last one; plain tickets are consumed.
		if (stack.method_7963()) {
			// Worked example with a maximum of 10: damage 8 becomes 9. At damage 9 the next value
			// is 10, which reaches the maximum, so the stack is shrunk instead. That gives 10 uses
			// in total.
			int nextDamage = stack.method_7919() + 1;
			if (nextDamage >= stack.method_7936()) {
				stack.method_7934(1);
				player.method_51469().method_8396(null,
						player.method_24515(),
						net.minecraft.class_3417.field_15102,
						net.minecraft.class_3419.field_15248,
						0.6F,
						1.35F);
				player.method_51469().method_14199(net.minecraft.class_2398.field_11251,
						player.method_23317(),
						player.method_23318() + 1.0,
						player.method_23321(),
						8,
						0.15,
						0.2,
						0.15,
						0.01);
				player.method_7353(net.minecraft.class_2561.method_43470("[PASS] Terminal pass anda hangus selepas penggunaan terakhir."), true);
			} else {
				stack.method_7974(nextDamage);
			}
		} else {
			stack.method_7934(1);
		}

		player.method_31548().method_5431();
		return true;
	}

	private void handleTeleportTerminalAdminAction(net.minecraft.class_3222 requester, TeleportTerminalAdminActionC2SPayload payload) {
		if (requester == null || payload == null) {
			return;
		}

		// The payload comes from the client, so the permission check is repeated here, independent
		// of how the admin screen was opened.
		if (!requester.method_5687(2)) {
			notifySuspiciousActivity(requester, "Unauthorized teleport terminal admin action");
			return;
		}

		net.minecraft.class_3218 level = findServerLevelByDimensionId(requester.method_5682(), payload.dimensionId());
		if (level == null) {
			requester.method_43496(net.minecraft.class_2561.method_43470("[TERMINAL] Dimension terminal tidak dijumpai."));
			return;
		}

		net.minecraft.class_2338 pos = new net.minecraft.class_2338(payload.x(), payload.y(), payload.z());
		// The coordinates come from the payload and must still hold a terminal block before
		// anything is registered or changed.
		if (!level.method_8320(pos).method_27852(TELEPORT_TERMINAL_BLOCK)) {
			requester.method_43496(net.minecraft.class_2561.method_43470("[TERMINAL] Block terminal ini sudah tiada."));
			return;
		}

		boolean registered = TeleportTerminalStore.ensureRegistered(level, pos);
		if (!registered && TeleportTerminalStore.indexOf(level, pos) < 0) {
			requester.method_43496(net.minecraft.class_2561.method_43470("[TERMINAL] Gagal simpan. Had maksimum terminal fizikal sudah penuh."));
			return;
		}

		String displayName = sanitizeTerminalDisplayName(payload.displayName());
		TeleportTerminalStore.AccessMode accessMode = TeleportTerminalStore.AccessMode.fromId(payload.accessMode());
		java.util.List<String> allowedPlayers = parseTerminalAllowedPlayers(payload.allowedPlayersCsv());
		// CUSTOM with no names is rejected before the store is touched, so this path never saves a
		// custom terminal that admits nobody.
		if (accessMode == TeleportTerminalStore.AccessMode.CUSTOM && allowedPlayers.isEmpty()) {
			requester.method_43496(net.minecraft.class_2561.method_43470("[TERMINAL] Mode custom perlukan sekurang-kurangnya satu username."));
			return;
		}

		TeleportTerminalStore.updateTerminal(level, pos, displayName, accessMode, allowedPlayers);
		String terminalLabel = displayName.isBlank() ? "Terminal ini" : "Terminal '" + displayName + "'";
		String detail = switch (accessMode) {
			case PRIVATE -> "PRIVATE";
			case CUSTOM -> "CUSTOM [" + String.join(", ", allowedPlayers) + "]";
			case PUBLIC -> "PUBLIC";
		};
		requester.method_43496(net.minecraft.class_2561.method_43470("[TERMINAL] " + terminalLabel + " disimpan sebagai " + detail + "."));
	}

    private void handleDailyDutyAction(class_3222 requester, String agencyRaw, String actionRaw) {
        if (requester == null) return;
        String agency = DailyDutyStore.normalizeAgency(agencyRaw);
        // A null or unrecognised action falls through to the plain status view below.
        String action = actionRaw == null ? "" : actionRaw.trim().toLowerCase(Locale.ROOT);
        if (agency.isBlank()) {
            sendDailyDutyStatus(requester, false, "", List.of(), false, false, "Agency duty tidak sah.");
            return;
        }
        if (!canUseDailyDutyAgency(requester, agency)) {
            sendDailyDutyStatus(requester, false, agency, List.of(), false, false, "Access denied untuk duty board agensi ini.");
            return;
        }
        boolean onShift = ShiftStore.isOnShift(requester.method_5667().toString(), agency);
        String activeShift = ShiftStore.activeAgency(requester.method_5667().toString());
        if (action.equals("claim")) {
            // Off shift, claiming is refused. The hint depends on whether the player is on shift
            // for a different agency or not on shift at all.
            if (!onShift) {
                DailyDutyStore.DutySnapshot snapshot = DailyDutyStore.snapshot(agency, requester.method_5667().toString(), requester.method_7334().getName());
                sendDailyDutyStatus(requester, snapshot.ok(), agency, snapshot.lines(), false, snapshot.claimed(), activeShift.isBlank()
                    ? "Check-in shift " + DailyDutyStore.displayAgencyName(agency) + " dahulu sebelum claim elaun."
                    : "Shift aktif semasa: " + ShiftStore.displayAgencyName(activeShift) + ". Check-out dahulu untuk claim " + DailyDutyStore.displayAgencyName(agency) + ".");
                return;
            }
            DailyDutyStore.ClaimResult claim = DailyDutyStore.claim(agency, requester.method_5667().toString(), requester.method_7334().getName());
            // The allowance is paid only on a successful claim. The snapshot is taken again
            // afterwards so the lines and flags reflect the claim.
            if (claim.ok()) {
                giveDailyDutyAllowance(requester, agency, claim.completedCount());
            }
            DailyDutyStore.DutySnapshot snapshot = DailyDutyStore.snapshot(agency, requester.method_5667().toString(), requester.method_7334().getName());
            sendDailyDutyStatus(requester, snapshot.ok(), agency, snapshot.lines(), snapshot.claimable(), snapshot.claimed(), claim.status());
            return;
        }

        DailyDutyStore.DutySnapshot snapshot = DailyDutyStore.snapshot(agency, requester.method_5667().toString(), requester.method_7334().getName());
        // Claimable is true only while on shift for this agency, even if the snapshot itself
        // reports claimable.
        boolean claimable = snapshot.claimable() && onShift;
        String status = snapshot.status();
        if (!onShift) {
            status = activeShift.isBlank()
                ? snapshot.status() + " Check-in shift " + DailyDutyStore.displayAgencyName(agency) + " untuk mula kira progress/elaun."
                : "Shift aktif semasa: " + ShiftStore.displayAgencyName(activeShift) + ". Progress " + DailyDutyStore.displayAgencyName(agency) + " hanya dikira bila role ini on duty.";
        }
        sendDailyDutyStatus(requester, snapshot.ok(), agency, snapshot.lines(), claimable, snapshot.claimed(), status);
    }

    private void handleShiftBoardAction(class_3222 requester, String actionRaw, String agencyRaw) {
        if (requester == null) return;
        String action = actionRaw == null ? "" : actionRaw.trim().toLowerCase(Locale.ROOT);
        String agency = ShiftStore.normalizeAgency(agencyRaw);
        List<String> roles = listAvailableShiftRoles(requester);

        // set_main_role is handled here rather than in performShiftAction. It only accepts an
        // agency from the player's own available roles.
        if ("set_main_role".equals(action)) {
            if (agency.isBlank() || !roles.contains(agency)) {
                sendShiftBoardStatus(requester, false, "[IC] Role utama itu tiada pada akaun ini.", roles);
                return;
            }
            PlayerProfileStore.setPreferredMainRole(requester, agency);
            syncRoleJobToIdCard(requester);
            sendShiftBoardStatus(requester, true, "[IC] Slot pekerjaan ditetapkan ke " + resolveRoleJobLabelForAgency(requester, agency) + ".", roles);
            return;
        }

        ShiftStore.ActionResult result = performShiftAction(requester, action, agency, roles);
        if (result != null) {
            sendShiftBoardStatus(requester, result.ok(), result.status(), roles);
            return;
        }
        sendShiftBoardStatus(requester, true, "", roles);
    }

    private void handlePunchCardUse(class_3222 player, class_1937 world, class_2338 pos) {
        if (player == null || world == null || world.method_8608()) return;
        if (!(world.method_8321(pos) instanceof PunchCardBlockEntity punchCard)) {
            player.method_43496(class_2561.method_43470("[PUNCH] Punch card ini rosak atau belum sedia."));
            return;
        }
        // Both admin branches need method_5687(2). The method_5715() branch is tested first, so
        // when both apply the admin UI opens and the mode is not cycled.
        if (player.method_5687(2) && player.method_5715()) {
            ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload(
                "punch_card_admin",
                pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260() + "|" + punchCard.agency() + "|" + punchCard.mode()
            ));
            return;
        }
        if (player.method_5687(2) && player.method_6047().method_31574(class_1802.field_8600)) {
            String mode = punchCard.cycleMode();
            player.method_43496(class_2561.method_43470("[PUNCH] Mode punch card: " + ("checkout".equals(mode) ? "Check Out" : "Check In")));
            return;
        }
        String agency = punchCard.agency();
        if (agency.isBlank()) {
            player.method_43496(class_2561.method_43470("[PUNCH] Punch card ini belum dikonfigurasi admin."));
            return;
        }
        List<String> roles = listAvailableShiftRoles(player);
        ShiftStore.ActionResult result = performShiftAction(player, punchCard.mode(), agency, roles);
        if (result == null) {
            player.method_43496(class_2561.method_43470("[PUNCH] Mode punch card tak sah."));
            return;
        }
        player.method_43496(class_2561.method_43470("[PUNCH] " + result.status()));
    }

    private void handlePunchCardAdminAction(class_3222 requester, PunchCardAdminActionC2SPayload payload) {
        // Requesters that fail method_5687(2) are ignored without a message.
        if (requester == null || payload == null || !requester.method_5687(2)) return;
        class_2338 pos = parseBlockPos(payload.blockPos());
        if (pos == null) {
            requester.method_43496(class_2561.method_43470("[PUNCH] Posisi punch card tidak sah."));
            return;
        }
        if (!(requester.method_51469().method_8321(pos) instanceof PunchCardBlockEntity punchCard)) {
            requester.method_43496(class_2561.method_43470("[PUNCH] Punch card tidak dijumpai."));
            return;
        }
        String action = safeText(payload.action()).toLowerCase(Locale.ROOT);
        if ("set_agency".equals(action)) {
            // A blank normalized agency clears the card, and it shows as "(belum set)". Using the
            // card afterwards reports it as unconfigured.
            String agency = ShiftStore.normalizeAgency(payload.value());
            punchCard.setAgency(agency);
            String label = agency.isBlank() ? "(belum set)" : ShiftStore.displayAgencyName(agency);
            requester.method_43496(class_2561.method_43470("[PUNCH] Role punch card: " + label));
            return;
        }
        if ("set_mode".equals(action)) {
            // The raw value is passed through, and the label is read back from the card. Any
            // stored mode other than "checkout" displays as Check In.
            punchCard.setMode(payload.value());
            requester.method_43496(class_2561.method_43470("[PUNCH] Mode punch card: " + ("checkout".equals(punchCard.mode()) ? "Check Out" : "Check In")));
        }
    }

    private ShiftStore.ActionResult performShiftAction(class_3222 requester, String action, String agency, List<String> roles) {
        if (requester == null) return null;
        if ("checkin".equals(action)) {
            ShiftStore.ActionResult result = ShiftStore.checkIn(requester.method_5667().toString(), requester.method_7334().getName(), agency, roles);
            if (result.ok() && DiscordWebhookStore.sendShiftEvents()) {
                // This falls back to the requested agency when the result carries no agency.
                String scopedAgency = result.agency().isBlank() ? agency : result.agency();
                sendDiscordWebhookByAgency(scopedAgency,
                    "[SHIFT] Check-In\n"
                        + "Agensi: " + ShiftStore.displayAgencyName(scopedAgency) + "\n"
                        + "Staff: " + requester.method_5477().getString() + "\n"
                        + "Masa: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            }
            // The full-bin count is shown only on a successful check-in whose resolved agency is
            // "mprk".
            if (result.ok() && "mprk".equals(result.agency())) {
                int fullBins = TrashCanStore.fullBinPositions(requester.method_51469()).size();
                requester.method_7353(
                    class_2561.method_43470("[MPRK] Tong penuh akan glow semasa on shift. Jumlah semasa: " + fullBins),
                    true
                );
            }
            return result;
        }
        if ("checkout".equals(action)) {
            String activeAgency = ShiftStore.activeAgency(requester.method_5667().toString());
            ShiftStore.ActionResult result = ShiftStore.checkOut(requester.method_5667().toString(), requester.method_7334().getName(), agency);
            if (result.ok()) {
                // activeAgency is read before checkOut, so the allowance and slip use the agency
                // that was active when the call began.
                giveShiftCheckoutAllowance(requester, activeAgency, result.actionsRecorded(), result.workedMinutes(), result.dailyMinutes(), result.payDailySalary(), result.payableOvertimeMinutes());
                giveShiftSlip(requester, activeAgency, result.actionsRecorded(), result.status());
                if (DiscordWebhookStore.sendShiftEvents()) {
                    String scopedAgency = result.agency().isBlank() ? activeAgency : result.agency();
                    sendDiscordWebhookByAgency(scopedAgency,
                        "[SHIFT] Check-Out Summary\n"
                            + "Agensi: " + ShiftStore.displayAgencyName(scopedAgency) + "\n"
                            + "Staff: " + requester.method_5477().getString() + "\n"
                            + "Tempoh Shift: " + formatShiftMinutes(result.workedMinutes()) + "\n"
                            + "Jam Hari Ini: " + formatShiftMinutes(result.dailyMinutes()) + "\n"
                            + "Actions: " + result.actionsRecorded() + "\n"
                            + "Gaji Harian: " + (result.payDailySalary() ? "Ya" : "Tidak") + "\n"
                            + "OT Dibayar: " + formatShiftMinutes(result.payableOvertimeMinutes()));
                }
            }
            return result;
        }
        // Null means the action is neither "checkin" nor "checkout". The shift board then sends an
        // ok status with empty text, and the punch card reports an invalid mode.
        return null;
    }

    private void handleBroadcastAction(class_3222 requester, BroadcastActionC2SPayload payload) {
        if (requester == null || payload == null) return;
        String agency = normalizeBroadcastAgency(payload.agency());
        String targetMode = payload.targetMode() == null ? "" : payload.targetMode().trim().toLowerCase(Locale.ROOT);
        String priority = normalizeBroadcastPriority(payload.priority());
        String message = payload.message() == null ? "" : payload.message().trim();
        if (agency.isBlank() || message.isBlank()) {
            requester.method_43496(class_2561.method_43470("[BROADCAST] Agensi dan mesej diperlukan."));
            return;
        }
        if (!canUseBroadcastAgency(requester, agency)) {
            // Agencies with shift routing are told to be on shift. Others get a plain
            // access-denied message.
            String reason = agencySupportsShiftRouting(agency)
                ? "Perlu on shift sebagai " + ShiftStore.displayAgencyName(agency) + " untuk broadcast."
                : "Access denied untuk broadcast " + agency + ".";
            requester.method_43496(class_2561.method_43470("[BROADCAST] " + reason));
            notifySuspiciousActivity(requester, "Unauthorized broadcast attempt (" + agency + ")");
            return;
        }
        if (RuntimeConfigStore.snapshot().enableBroadcastCooldown()) {
            long now = System.currentTimeMillis();
            // A player with no entry reads 0, so their first broadcast never waits.
            long lastAt = LAST_BROADCAST_AT.getOrDefault(requester.method_5667(), 0L);
            // 15 second cooldown between broadcasts per player
            long leftMs = (lastAt + 15000L) - now;
            if (leftMs > 0L) {
                // Rounds the wait up to whole seconds, so 1 ms left shows "1s" and 14,001 ms shows
                // "15s"; the max keeps it at 1 or more.
                requester.method_43496(class_2561.method_43470("[BROADCAST] Cooldown aktif. Tunggu " + Math.max(1L, (leftMs + 999L) / 1000L) + "s."));
                return;
            }
        }
        // The coin charge runs only after the permission and cooldown checks pass, so a denied or
        // cooling-down player is never charged. The method sends its own failure message.
        if ("rkstar".equals(agency) && !consumeRkstarBroadcastCost(requester)) {
            return;
        }

        // Every target mode other than exactly "agency", including an empty or null one, goes to
        // all online players.
        boolean allPlayers = !targetMode.equals("agency");
        String agencyLabel = agency.toUpperCase(Locale.ROOT);
        String priorityLabel = switch (priority) {
            case "emergency" -> "EMERGENCY";
            case "alert" -> "ALERT";
            case "news" -> "NEWS";
            default -> "INFO";
        };
        String title = "[" + agencyLabel + "] " + priorityLabel;
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));

        class_3218 level = requester.method_51469();
        MinecraftServer server = level.method_8503();
        if (server == null) return;
        // This is computed once before the loop, so every recipient is filtered against the same
        // on-shift state.
        boolean preferOnShift = agencySupportsShiftRouting(agency) && hasOnShiftAgencyRecipient(server, agency);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!allPlayers && !canReceiveBroadcastAgency(player, agency, preferOnShift)) continue;
            ServerPlayNetworking.send(player, new BroadcastMessageS2CPayload(agency, priority, title, message, timestamp));
            player.method_7353(class_2561.method_43470(title + " | " + message), false);
        }
        // The cooldown starts only after a broadcast has gone out, so denied attempts, coin
        // failures and blank messages never start it.
        LAST_BROADCAST_AT.put(requester.method_5667(), System.currentTimeMillis());
        // The agency inbox gets one entry per broadcast, whichever target mode is used.
        pushAgencyInbox(server, agency, title, message);
        requester.method_43496(
            class_2561.method_43470("[BROADCAST] Dihantar ke "
                + (allPlayers ? "semua player" : "agency sendiri") + "."));
        // Duty progress is recorded only after the broadcast has actually been sent.
        recordDailyDutyAction(requester, agency, "broadcast_action");
    }

    /**
     * Aliases collapse to one canonical agency key. Unknown or null input becomes "", which the
     * caller rejects as missing.
     */
    private String normalizeBroadcastAgency(String raw) {
        if (raw == null) return "";
        String value = raw.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "polis", "pdrk" -> "polis";
            case "medic", "jkrk", "hospital", "klinik" -> "medic";
            case "bomba" -> "bomba";
            case "jpj", "transport", "jalanraya" -> "jpj";
            case "jpn" -> "jpn";
            case "lhdn", "ssm", "tax" -> "lhdn";
            case "sispa", "siap" -> "sispa";
            case "rkstar", "media", "news", "wartawan" -> "rkstar";
            case "masjid", "jakim", "jark", "marriage" -> "masjid";
            case "admin" -> "admin";
            default -> "";
        };
    }

    /**
     * Null or unknown priorities become "info", which is shown with the INFO label.
     */
    private String normalizeBroadcastPriority(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "alert", "emergency", "news" -> value;
            default -> "info";
        };
    }

    private boolean consumeRkstarBroadcastCost(class_3222 requester) {
        class_1792 item = itemById("bsroleplay:gold_coin");
        if (requester == null || item == null) {
            requester.method_43496(class_2561.method_43470("[RKSTAR] Gold coin tidak tersedia untuk caj broadcast."));
            return false;
        }
        // The messages in this method say "5" literally, so change them together with this value.
        int required = 5;
        int have = countItemInInventory(requester, item);
        if (have < required) {
            requester.method_43496(class_2561.method_43470("[RKSTAR] Broadcast perlukan 5 gold coin."));
            return false;
        }
        // If fewer than required coins come out, whatever was removed is given back. For example,
        // removing 3 of 5 refunds 3, and the broadcast is refused.
        int removed = removeItemFromInventory(requester, item, required);
        if (removed < required) {
            if (removed > 0) {
                giveShopItem(requester, "bsroleplay:gold_coin", removed, "rkstar_refund", "broadcast_fail");
            }
            requester.method_43496(class_2561.method_43470("[RKSTAR] Gagal proses caj broadcast."));
            return false;
        }
        requester.method_43496(class_2561.method_43470("[RKSTAR] Caj broadcast ditolak: 5 gold coin."));
        return true;
    }

    private boolean canUseBroadcastAgency(class_3222 player, String agency) {
        if (player == null) return false;
        return switch (agency) {
            case "polis" -> AgencyPermissionStore.canUsePolis(player) && ShiftStore.isOnShift(player.method_5667().toString(), "polis");
            case "medic" -> AgencyPermissionStore.canUseServiceAgency(player, "medic") && ShiftStore.isOnShift(player.method_5667().toString(), "medic");
            case "bomba" -> AgencyPermissionStore.canUseServiceAgency(player, "bomba") && ShiftStore.isOnShift(player.method_5667().toString(), "bomba");
            case "jpj" -> AgencyPermissionStore.canUseJpj(player) && ShiftStore.isOnShift(player.method_5667().toString(), "jpj");
            case "jpn" -> AgencyPermissionStore.canUseJpn(player) && ShiftStore.isOnShift(player.method_5667().toString(), "jpn");
            case "lhdn" -> AgencyPermissionStore.canUseLhdn(player) && ShiftStore.isOnShift(player.method_5667().toString(), "lhdn");
            case "sispa" -> AgencyPermissionStore.canUseSispa(player) && ShiftStore.isOnShift(player.method_5667().toString(), "sispa");
            // rkstar needs no shift check, and rkstar or media use or manage rights are enough.
            // masjid accepts masjid rights or JPN use, together with being on shift as either
            // masjid or jpn.
            case "rkstar" -> AgencyPermissionStore.canUseServiceAgency(player, "rkstar")
                || AgencyPermissionStore.canManageServiceAgency(player, "rkstar")
                || AgencyPermissionStore.canUseServiceAgency(player, "media")
                || AgencyPermissionStore.canManageServiceAgency(player, "media");
            case "masjid" -> (AgencyPermissionStore.canUseServiceAgency(player, "masjid")
                || AgencyPermissionStore.canManageServiceAgency(player, "masjid")
                || AgencyPermissionStore.canUseJpn(player))
                && (ShiftStore.isOnShift(player.method_5667().toString(), "masjid")
                || ShiftStore.isOnShift(player.method_5667().toString(), "jpn"));
            // Admin broadcasts depend only on method_5687(2), with no shift check.
            case "admin" -> player.method_5687(2);
            default -> false;
        };
    }

    private void handleProtectedPokemonSpawn(class_3218 level, class_1297 entity) {
        if (level == null || entity == null) return;
        if (!RuntimeConfigStore.snapshot().blockPokemonSpawnNearElection()) return;
        class_2960 typeId = class_7923.field_41177.method_10221(entity.method_5864());
        // Only entity types in the "cobblemon" registry namespace are affected. All other spawns
        // pass through.
        if (typeId == null || !"cobblemon".equals(typeId.method_12836())) return;
        // The search box is ±24 blocks on X and Z and ±8 on Y, clamped to the level's height
        // range. That is up to 49 × 49 × 17 = 40,817 block reads for each spawn.
        if (!isNearElectionProtectedBlock(level, entity.method_24515(), 24)) return;
        entity.method_31472();
    }

    private boolean isNearElectionProtectedBlock(class_3218 level, class_2338 center, int radius) {
        // A null argument or a radius of zero or less never counts as near.
        if (level == null || center == null || radius <= 0) return false;
        int minX = center.method_10263() - radius;
        int maxX = center.method_10263() + radius;
        int minY = Math.max(level.method_31607(), center.method_10264() - 8);
        int maxY = Math.min(level.method_31600() - 1, center.method_10264() + 8);
        int minZ = center.method_10260() - radius;
        int maxZ = center.method_10260() + radius;
        for (class_2338 p : class_2338.method_10094(minX, minY, minZ, maxX, maxY, maxZ)) {
            class_2248 block = level.method_8320(p).method_26204();
            if (block == BALLOT_BOX_BLOCK || block == NOMINATION_BOX_BLOCK || block == ELECTION_BILLBOARD_BLOCK) {
                return true;
            }
        }
        return false;
    }
    /**
     * Checks whether a player may receive a broadcast for an agency. Unknown agency names and a
     * null player give false. When preferOnShift is true, the player must also be on shift for
     * that same agency string.
     */
    private boolean canReceiveBroadcastAgency(class_3222 player, String agency, boolean preferOnShift) {
        if (player == null) {
            return false;
        }
        boolean allowed = switch (agency) {
            case "polis" -> AgencyPermissionStore.canUsePolis(player);
            case "medic" -> AgencyPermissionStore.canUseServiceAgency(player, "medic");
            case "bomba" -> AgencyPermissionStore.canUseServiceAgency(player, "bomba");
            case "jpj" -> AgencyPermissionStore.canUseJpj(player);
            case "jpn" -> AgencyPermissionStore.canUseJpn(player);
            case "lhdn" -> AgencyPermissionStore.canUseLhdn(player);
            case "sispa" -> AgencyPermissionStore.canUseSispa(player);
            // Media permissions count as RKStar here, as they do in listAvailableShiftRoles.
            case "rkstar" -> AgencyPermissionStore.canUseServiceAgency(player, "rkstar")
                    || AgencyPermissionStore.canManageServiceAgency(player, "rkstar")
                    || AgencyPermissionStore.canUseServiceAgency(player, "media")
                    || AgencyPermissionStore.canManageServiceAgency(player, "media");
            // JPN users are also let into masjid broadcasts, matching the masjid rule in the other
            // role checks.
            case "masjid" -> AgencyPermissionStore.canUseServiceAgency(player, "masjid")
                    || AgencyPermissionStore.canManageServiceAgency(player, "masjid")
                    || AgencyPermissionStore.canUseJpn(player);
            case "admin" -> player.method_5687(2);
            default -> false;
        };
        if (!allowed) {
            return false;
        }
        return !preferOnShift || ShiftStore.isOnShift(player.method_5667().toString(), agency);
    }

    /**
     * The agency is normalized through DailyDutyStore rather than ShiftStore, so aliases resolve
     * by that store's rules. Unlike listAvailableShiftRoles, medic here needs the use permission
     * only; manage alone is not enough.
     */
    private boolean canUseDailyDutyAgency(class_3222 player, String agency) {
        return switch (DailyDutyStore.normalizeAgency(agency)) {
            case "polis" -> AgencyPermissionStore.canUsePolis(player);
            case "medic" -> AgencyPermissionStore.canUseServiceAgency(player, "medic");
            case "bank" -> AgencyPermissionStore.canUseServiceAgency(player, "bank")
                    || AgencyPermissionStore.canManageServiceAgency(player, "bank");
            case "jpn" -> AgencyPermissionStore.canUseJpn(player);
            case "lhdn" -> AgencyPermissionStore.canUseLhdn(player);
            case "sispa" -> AgencyPermissionStore.canUseSispa(player);
            case "jpj" -> AgencyPermissionStore.canUseJpj(player);
            case "7e" -> AgencyPermissionStore.canUseSevenE(player);
            case "bomba" -> AgencyPermissionStore.canUseServiceAgency(player, "bomba")
                    || AgencyPermissionStore.canManageServiceAgency(player, "bomba");
            case "mprk" -> AgencyPermissionStore.canUseServiceAgency(player, "mprk")
                    || AgencyPermissionStore.canManageServiceAgency(player, "mprk");
            case "bengkel" -> AgencyPermissionStore.canUseServiceAgency(player, "bengkel")
                    || AgencyPermissionStore.canManageServiceAgency(player, "bengkel");
            case "mahkamah" -> AgencyPermissionStore.canUseServiceAgency(player, "mahkamah")
                    || AgencyPermissionStore.canManageServiceAgency(player, "mahkamah");
            case "masjid" -> AgencyPermissionStore.canUseServiceAgency(player, "masjid")
                    || AgencyPermissionStore.canManageServiceAgency(player, "masjid")
                    || AgencyPermissionStore.canUseJpn(player);
            case "logistik" -> AgencyPermissionStore.canUseServiceAgency(player, "logistik")
                    || AgencyPermissionStore.canManageServiceAgency(player, "logistik");
            default -> false;
        };
    }

    /**
     * The order of this list matters. resolvePreferredRoleForPlayer falls back to its first entry,
     * and job sync tries entries in this order. A null player gives an empty list, never null.
     */
    private List<String> listAvailableShiftRoles(class_3222 player) {
        List<String> roles = new ArrayList<>();
        if (player == null) {
            return roles;
        }
        if (AgencyPermissionStore.canUsePolis(player)) roles.add("polis");
        if (AgencyPermissionStore.canUseServiceAgency(player, "medic")
                || AgencyPermissionStore.canManageServiceAgency(player, "medic")) roles.add("medic");
        if (AgencyPermissionStore.canUseServiceAgency(player, "bank")
                || AgencyPermissionStore.canManageServiceAgency(player, "bank")) roles.add("bank");
        if (AgencyPermissionStore.canUseServiceAgency(player, "bomba")
                || AgencyPermissionStore.canManageServiceAgency(player, "bomba")) roles.add("bomba");
        if (AgencyPermissionStore.canUseJpn(player)) roles.add("jpn");
        if (AgencyPermissionStore.canUseLhdn(player)) roles.add("lhdn");
        if (AgencyPermissionStore.canUseSispa(player)) roles.add("sispa");
        if (AgencyPermissionStore.canUseJpj(player)) roles.add("jpj");
        if (AgencyPermissionStore.canUseServiceAgency(player, "mahkamah")
                || AgencyPermissionStore.canManageServiceAgency(player, "mahkamah")) roles.add("mahkamah");
        if (AgencyPermissionStore.canUseServiceAgency(player, "mprk")
                || AgencyPermissionStore.canManageServiceAgency(player, "mprk")) roles.add("mprk");
        if (AgencyPermissionStore.canUseServiceAgency(player, "bengkel")
                || AgencyPermissionStore.canManageServiceAgency(player, "bengkel")) roles.add("bengkel");
        if (AgencyPermissionStore.canUseServiceAgency(player, "penjara")
                || AgencyPermissionStore.canManageServiceAgency(player, "penjara")) roles.add("penjara");
        if (AgencyPermissionStore.canUseServiceAgency(player, "perumahan")
                || AgencyPermissionStore.canManageServiceAgency(player, "perumahan")) roles.add("perumahan");
        if (AgencyPermissionStore.canUseServiceAgency(player, "masjid")
                || AgencyPermissionStore.canManageServiceAgency(player, "masjid")
                || AgencyPermissionStore.canUseJpn(player)) roles.add("masjid");
        if (AgencyPermissionStore.canUseServiceAgency(player, "pekerjaan")
                || AgencyPermissionStore.canManageServiceAgency(player, "pekerjaan")) roles.add("pekerjaan");
        if (AgencyPermissionStore.canUseServiceAgency(player, "logistik")
                || AgencyPermissionStore.canManageServiceAgency(player, "logistik")) roles.add("logistik");
        if (AgencyPermissionStore.canUseServiceAgency(player, "rkstar")
                || AgencyPermissionStore.canManageServiceAgency(player, "rkstar")
                || AgencyPermissionStore.canUseServiceAgency(player, "media")
                || AgencyPermissionStore.canManageServiceAgency(player, "media")) roles.add("rkstar");
        if (AgencyPermissionStore.canUseSevenE(player)) roles.add("7e");
        if (AgencyPermissionStore.canUsePokemonLeague(player)) roles.add("pokemon");
        return roles;
    }

    private void syncRoleJobsToIdCards(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            syncRoleJobToIdCard(player);
        }
    }

    /**
     * Writes the player's main role name into the "job" field of their "id" card. The preferred
     * role is tried first, then each available role in list order until one has a short name.
     */
    private void syncRoleJobToIdCard(class_3222 player) {
        if (player == null) {
            return;
        }
        List<String> roles = listAvailableShiftRoles(player);
        String preferredRole = resolvePreferredRoleForPlayer(player, roles);
        String roleJob = shortRoleJobName(preferredRole);
        if (roleJob.isBlank() && roles != null) {
            for (String role : roles) {
                roleJob = shortRoleJobName(role);
                if (!roleJob.isBlank()) {
                    break;
                }
            }
        }
        // With no usable role, the card is left as it is and the cache entry is cleared.
        if (roleJob.isBlank()) {
            LAST_ROLE_JOB_SYNC.remove(player.method_5667());
            return;
        }

        // Skip the card lookup when this job was already synced for the player.
        String last = LAST_ROLE_JOB_SYNC.getOrDefault(player.method_5667(), "");
        if (roleJob.equalsIgnoreCase(last)) {
            return;
        }

        IdCardData id = CardStore.getForPlayer(player, "id");
        // Without an "id" card nothing is cached, so the next sync looks the card up again.
        if (id == null) {
            return;
        }
        String existing = id.fields == null ? "" : id.fields.getOrDefault("job", "").trim();
        // Both values are compared trimmed and case-insensitively, so "polis" on the card is not
        // overwritten with "Polis".
        if (!roleJob.equalsIgnoreCase(existing)) {
            CardStore.setFieldForPlayer(player, "id", "job", roleJob);
        }

        // The label is cached even when no write was needed, because the card already matches.
        LAST_ROLE_JOB_SYNC.put(player.method_5667(), roleJob);
    }

    private String resolveRoleJobLabel(class_3222 player) {
        return resolveRoleJobLabel(player, listAvailableShiftRoles(player));
    }

    private String resolveRoleJobLabel(class_3222 player, List<String> roles) {
        return resolveRoleJobLabel(player, roles, false);
    }

    /**
     * When capAutoSyncRank is true, the rank used for the title is capped at 4. For example, rank
     * 6 takes the rank-4 title.
     */
    private String resolveRoleJobLabel(class_3222 player, List<String> roles, boolean capAutoSyncRank) {
        if (player == null) {
            return "";
        }
        String preferredRole = resolvePreferredRoleForPlayer(player, roles);
        String preferredLabel = resolveRoleJobLabelForAgency(player, preferredRole, capAutoSyncRank);
        if (!preferredLabel.isBlank()) {
            return preferredLabel;
        }
        if (roles != null) {
            for (String role : roles) {
                String label = resolveRoleJobLabelForAgency(player, role, capAutoSyncRank);
                if (!label.isBlank()) {
                    return label;
                }
            }
        }
        return "";
    }

    /**
     * The profile's preferred main role is used only if the player still holds it. Otherwise the
     * first available role is used. An empty or null list gives "".
     */
    private String resolvePreferredRoleForPlayer(class_3222 player, List<String> roles) {
        if (player == null || roles == null || roles.isEmpty()) {
            return "";
        }
        String preferred = ShiftStore.normalizeAgency(PlayerProfileStore.preferredMainRole(player));
        if (!preferred.isBlank() && roles.contains(preferred)) {
            return preferred;
        }
        return roles.getFirst();
    }

    private String resolveRoleJobLabelForAgency(class_3222 player, String rawAgency) {
        return resolveRoleJobLabelForAgency(player, rawAgency, false);
    }

    private String resolveRoleJobLabelForAgency(class_3222 player, String rawAgency, boolean capAutoSyncRank) {
        if (player == null) {
            return "";
        }
        String agency = ShiftStore.normalizeAgency(rawAgency);
        if (agency.isBlank()) {
            return "";
        }

        String role = shortRoleJobName(agency);
        if (role.isBlank()) {
            return "";
        }
        int rank = resolveAgencyRank(player, agency);
        if (capAutoSyncRank) {
            rank = Math.min(rank, 4);
        }
        // The rank is floored at 1 before the title lookup, so rank 0 or a negative rank takes the
        // rank-1 title.
        String title = hrRankTitle(agency, Math.max(1, rank));
        if (title.isBlank()) {
            return role;
        }
        String titleLower = title.toLowerCase(Locale.ROOT);
        String roleLower = role.toLowerCase(Locale.ROOT);
        // This avoids repeating the role name. A title that already contains "Polis" is used
        // alone, and any other title gets the role appended, such as "<title> Polis". Either
        // result goes through compactUiValue with a limit of 30.
        if (titleLower.contains(roleLower)) {
            return compactUiValue(title, 30);
        }
        return compactUiValue(title + " " + role, 30);
    }

    /**
     * Core agencies are checked before service agencies. The result is never below 1, and an
     * agency that neither store recognises gives 1.
     */
    private int resolveAgencyRank(class_3222 player, String rawAgency) {
        if (player == null) {
            return 1;
        }
        String core = AgencyPermissionStore.normalizeCoreAgency(rawAgency);
        if (!core.isBlank()) {
            return Math.max(1, AgencyPermissionStore.getCoreAgencyRank(core, player.method_5667()));
        }
        String service = AgencyServiceStore.normalizeAgency(rawAgency);
        if (!service.isBlank()) {
            return Math.max(1, AgencyPermissionStore.getServiceAgencyRank(service, player.method_5667()));
        }
        return 1;
    }

    /**
     * Maps a normalized agency to the name shown on the card. "pekerjaan" shows as "HR". Anything
     * unlisted gives "", which callers treat as having no job.
     */
    private String shortRoleJobName(String rawAgency) {
        String agency = ShiftStore.normalizeAgency(rawAgency);
        return switch (agency) {
            case "polis" -> "Polis";
            case "jpj" -> "JPJ";
            case "jpn" -> "JPN";
            case "lhdn" -> "LHDN";
            case "sispa" -> "SISPA";
            case "medic" -> "Medic";
            case "bomba" -> "Bomba";
            case "bank" -> "Bank";
            case "masjid" -> "Masjid";
            case "mahkamah" -> "Mahkamah";
            case "mprk" -> "MPRK";
            case "bengkel" -> "Bengkel";
            case "penjara" -> "Penjara";
            case "perumahan" -> "Perumahan";
            case "pekerjaan" -> "HR";
            case "logistik" -> "Logistik";
            case "rkstar" -> "RKStar";
            case "7e" -> "7E";
            case "pokemon" -> "Pokemon";
            default -> "";
        };
    }

    private void sendDailyDutyStatus(class_3222 requester,
                                     boolean ok,
                                     String agency,
                                     List<String> lines,
                                     boolean claimable,
                                     boolean claimed,
                                     String status) {
        // Lines are sent as one newline-joined string. Null or empty lines become "", and a null
        // status is sent as "".
        String blob = lines == null || lines.isEmpty() ? "" : String.join("\n", lines);
        ServerPlayNetworking.send(requester, new DailyDutyStatusS2CPayload(
                ok,
                DailyDutyStore.normalizeAgency(agency),
                DailyDutyStore.displayAgencyName(agency) + " Daily Duty",
                blob,
                claimable,
                claimed,
                status == null ? "" : status
        ));
    }

    private void handleTaxStatusQuery(class_3222 requester) {
        if (requester == null) {
            return;
        }
        // Players who can use the LHDN audit see the audit view instead of their own tax status.
        if (canAccessLhdnTaxAudit(requester)) {
            sendLhdnTaxAuditStatus(requester);
            return;
        }
        // The tax status uses the server's local date, so due and overdue checks follow the server
        // clock.
        TaxSeasonStore.TaxStatus tax = TaxSeasonStore.status(requester.method_5667(), LocalDate.now());
        List<String> lines = new ArrayList<>();
        lines.add("Income kitaran 3 hari semasa: " + formatCopperValue(tax.currentWeekIncomeCopper()));
        // Any value of zero or less, including a negative balance, is reported as clear.
        if (tax.outstandingCopper() <= 0L) {
            lines.add("Tiada tunggakan cukai.");
            lines.add("Status: Clear");
            sendTaxStatus(requester, true, lines, "Semakan tax berjaya.");
            return;
        }
        lines.add("Tunggakan: " + formatCopperValue(tax.outstandingCopper()));
        // A blank due date shows as "-". The overdue day count is appended only when tax.overdue()
        // is true.
        lines.add("Due: " + (tax.dueDate().isBlank() ? "-" : tax.dueDate()) + (tax.overdue() ? " | OVERDUE " + tax.overdueDays() + " hari" : ""));
        lines.add("Bayar: /idcardm tax pay [amount]");
        lines.add("Bayaran tax dikreditkan ke: Bank Simpanan Nasional RK");
        sendTaxStatus(requester, true, lines, "Semakan tax berjaya.");
    }

    private record LhdnTaxDefaulter(String playerId, String playerName, String agency, int workedMinutes, long outstandingCopper, String dueDate, boolean overdue, int overdueDays) {}

    private void handleElectionAction(class_3222 requester, ElectionActionC2SPayload payload) {
        if (requester == null || payload == null) return;

        // A null action falls back to "query". Trimming and lowercasing with Locale.ROOT keeps the
        // case labels matching whatever the system locale is.
        String action = payload.action() == null ? "query" : payload.action().trim().toLowerCase(Locale.ROOT);
        long nowMs = System.currentTimeMillis();
        switch (action) {
            case "query" -> sendElectionSnapshot(requester, true, "Data pilihanraya dikemas kini.", nowMs);
            case "vote" -> {
                PresidentialElectionStore.ActionResult result = PresidentialElectionStore.vote(
                        requester.method_5667().toString(), payload.candidateUuid(), nowMs
                );
                // The vote is cast under the requester's own UUID. The store's result decides the
                // ok flag and the status text.
                sendElectionSnapshot(requester, result.ok(), result.message(), nowMs);
            }
            case "admin_start" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh urus pilihan raya.", nowMs);
                    return;
                }
                PresidentialElectionStore.ActionResult result = PresidentialElectionStore.startElection(
                        nowMs,
                        24,
                        24,
                        requester.method_51469().method_8503().method_3788()
                );
                // The start broadcast goes out only if the store accepted the start.
                if (result.ok()) {
                    broadcastElectionMessage(requester.method_51469().method_8503(), "[ELECTION] Pilihanraya Presiden bermula. Pencalonan dibuka sekarang.");
                }
                sendElectionSnapshot(requester, result.ok(), result.message(), nowMs);
            }
            case "admin_add_candidate" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh menambah calon.", nowMs);
                    return;
                }
                String targetName = payload.targetPlayerName() == null ? "" : payload.targetPlayerName().trim();
                if (targetName.isBlank()) {
                    sendElectionSnapshot(requester, false, "Isi nama player calon.", nowMs);
                    return;
                }
                // The candidate is found by exact name among online players only. Offline players
                // cannot be nominated, because their inventory is needed for payment.
                class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
                if (target == null) {
                    sendElectionSnapshot(requester, false, "Player mesti online untuk dicalonkan.", nowMs);
                    return;
                }
                // The slot fee is taken from the nominated player, not from the officer who sent
                // the request. It is taken before nominate runs, so a nomination can only be
                // recorded after payment succeeds. The coin ID and the count of 64 must match the
                // refund below and the text of electionCandidateSlotCostLabel.
                if (!takePaymentItems(target, "bsroleplay:netherite_coin", 64)) {
                    sendElectionSnapshot(requester, false, target.method_5477().getString() + " tiada bayaran slot calon yang cukup (" + electionCandidateSlotCostLabel() + ").", nowMs);
                    target.method_43496(class_2561.method_43470("[ELECTION] Pencalonan gagal. Anda perlukan " + electionCandidateSlotCostLabel() + " untuk beli slot calon."));
                    return;
                }

                PresidentialElectionStore.ActionResult result = PresidentialElectionStore.nominate(
                        target.method_5667().toString(), target.method_5477().getString(), nowMs
                );
                if (result.ok()) {
                    PresidentialElectionStore.updateCandidateMeta(
                            target.method_5667().toString(),
                            payload.displayName(),
                            payload.flagName(),
                            payload.flagImageUrl(),
                            payload.photoUrl(),
                            payload.details()
                    );
                    // The public announcement and the buyer's receipt go out only after nomination
                    // succeeds.
                    broadcastElectionMessage(requester.method_51469().method_8503(), "[ELECTION] Calon baharu: " + target.method_5477().getString() + " (oleh admin).");
                    target.method_43496(class_2561.method_43470("[ELECTION] Slot calon berjaya dibeli: -" + electionCandidateSlotCostLabel() + "."));
                } else {
                    // The fee taken above is returned when the store rejects the nomination. That
                    // is the only refund path, and it covers only a failed nominate.
                    refundPaymentItems(target, "bsroleplay:netherite_coin", 64);
                }
                sendElectionSnapshot(requester, result.ok(), result.message(), nowMs);
            }
            case "admin_add_dummy_test_1" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh menambah calon.", nowMs);
                    return;
                }
                PresidentialElectionStore.ActionResult result = PresidentialElectionStore.nominate(
                        ELECTION_DUMMY_TEST_1_UUID, "Dummy Test 1", nowMs
                );
                if (result.ok()) {
                    // A blank display name or blank details fall back to the dummy defaults. The
                    // other metadata fields are passed through unchanged.
                    PresidentialElectionStore.updateCandidateMeta(
                            ELECTION_DUMMY_TEST_1_UUID,
                            payload.displayName().isBlank() ? "Dummy Test 1" : payload.displayName(),
                            payload.flagName(),
                            payload.flagImageUrl(),
                            payload.photoUrl(),
                            payload.details().isBlank() ? "Calon ujian untuk single-player testing." : payload.details()
                    );
                    requester.method_43496(class_2561.method_43470("[ELECTION] Dummy Test 1 ditambah untuk tujuan testing."));
                }
                sendElectionSnapshot(requester, result.ok(), result.message(), nowMs);
            }
            case "admin_add_dummy_pack" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh menambah calon.", nowMs);
                    return;
                }
                int added = 0;
                added += addElectionDummyCandidate(requester, nowMs, ELECTION_DUMMY_TEST_1_UUID, "Dummy Test 1", "KIBAR 01", "idcardm:textures/gui/election_flags/dummy_flag_1.png", "Manifesto ujian calon nombor satu.");
                added += addElectionDummyCandidate(requester, nowMs, ELECTION_DUMMY_TEST_2_UUID, "Dummy Test 2", "KIBAR 02", "idcardm:textures/gui/election_flags/dummy_flag_2.png", "Manifesto ujian calon nombor dua.");
                added += addElectionDummyCandidate(requester, nowMs, ELECTION_DUMMY_TEST_3_UUID, "Dummy Test 3", "KIBAR 03", "idcardm:textures/gui/election_flags/dummy_flag_3.png", "Manifesto ujian calon nombor tiga.");
                added += addElectionDummyCandidate(requester, nowMs, ELECTION_DUMMY_TEST_4_UUID, "Dummy Test 4", "KIBAR 04", "idcardm:textures/gui/election_flags/dummy_flag_4.png", "Manifesto ujian calon nombor empat.");
                // added ranges from 0 to 4. The pack counts as a success if even one of the four
                // dummies was nominated.
                boolean ok = added > 0;
                String message = ok
                        ? "[ELECTION] " + added + " dummy calon + bendera ditambah untuk testing."
                        : "[ELECTION] Semua dummy calon sudah wujud atau pencalonan tidak dibenarkan.";
                if (ok) {
                    requester.method_43496(class_2561.method_43470(message));
                }
                sendElectionSnapshot(requester, ok, message, nowMs);
            }
            case "admin_update_candidate" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh kemas kini calon.", nowMs);
                    return;
                }
                PresidentialElectionStore.ActionResult result = PresidentialElectionStore.updateCandidateMeta(
                        payload.candidateUuid(),
                        payload.displayName(),
                        payload.flagName(),
                        payload.flagImageUrl(),
                        payload.photoUrl(),
                        payload.details()
                );
                sendElectionSnapshot(requester, result.ok(), result.message(), nowMs);
            }
            case "admin_close_nomination" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh urus pilihan raya.", nowMs);
                    return;
                }
                PresidentialElectionStore.TransitionResult transition = PresidentialElectionStore.forceCloseNomination(nowMs);
                // The message is broadcast only when the store actually changed phase. The
                // requester still gets the snapshot, with changed as the ok flag, so a close that
                // does nothing shows as a failure.
                if (transition.changed() && !transition.message().isBlank()) {
                    broadcastElectionMessage(requester.method_51469().method_8503(), "[ELECTION] " + transition.message());
                }
                sendElectionSnapshot(requester, transition.changed(), transition.message(), nowMs);
            }
            case "admin_close_manifesto" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh urus pilihan raya.", nowMs);
                    return;
                }
                PresidentialElectionStore.TransitionResult transition = PresidentialElectionStore.forceCloseManifesto(nowMs);
                if (transition.changed() && !transition.message().isBlank()) {
                    broadcastElectionMessage(requester.method_51469().method_8503(), "[ELECTION] " + transition.message());
                }
                sendElectionSnapshot(requester, transition.changed(), transition.message(), nowMs);
            }
            case "admin_close_vote" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh urus pilihan raya.", nowMs);
                    return;
                }
                PresidentialElectionStore.TransitionResult transition = PresidentialElectionStore.forceCloseVoting(nowMs);
                if (transition.changed() && !transition.message().isBlank()) {
                    // A fixed text is broadcast instead of the store message, so closing the vote
                    // announces no result. Results go out only through admin_announce_result.
                    broadcastElectionMessage(requester.method_51469().method_8503(), "[ELECTION] Undian ditutup. Menunggu pengumuman rasmi pegawai undi.");
                }
                sendElectionSnapshot(requester, transition.changed(), transition.message(), nowMs);
            }
            case "admin_announce_result" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh urus pilihan raya.", nowMs);
                    return;
                }
                PresidentialElectionStore.ActionResult result = PresidentialElectionStore.announceResults();
                if (result.ok()) {
                    broadcastElectionMessage(requester.method_51469().method_8503(), "[ELECTION] " + result.message());
                }
                sendElectionSnapshot(requester, result.ok(), result.message(), nowMs);
            }
            case "admin_cancel" -> {
                if (!canManageElection(requester)) {
                    sendElectionSnapshot(requester, false, "Hanya pegawai undi boleh urus pilihan raya.", nowMs);
                    return;
                }
                PresidentialElectionStore.ActionResult result = PresidentialElectionStore.cancelElection();
                if (result.ok()) {
                    broadcastElectionMessage(requester.method_51469().method_8503(), "[ELECTION] Pilihanraya dibatalkan oleh admin.");
                }
                sendElectionSnapshot(requester, result.ok(), result.message(), nowMs);
            }
            default -> sendElectionSnapshot(requester, false, "Aksi election tidak dikenali.", nowMs);
        }
    }

    private void sendElectionSnapshot(class_3222 requester, boolean ok, String status, long nowMs) {
        if (requester == null) return;
        PresidentialElectionStore.Snapshot snapshot = PresidentialElectionStore.snapshot(nowMs);
        // Election managers always see vote counts. Everyone else sees them only when the phase is
        // "finished" and results have been announced. Before that, votes, total, winner and note
        // all go out as 0 or "".
        boolean revealResults = canManageElection(requester) || ("finished".equals(snapshot.phase()) && snapshot.resultsAnnounced());
        List<ElectionSnapshotS2CPayload.CandidateEntry> entries = new ArrayList<>();
        for (PresidentialElectionStore.CandidateView c : snapshot.candidates()) {
            // Null candidate views are skipped rather than sent to the client.
            if (c == null) continue;
            entries.add(new ElectionSnapshotS2CPayload.CandidateEntry(
                    c.uuid(),
                    c.name(),
                    c.displayName(),
                    c.flagName(),
                    c.flagImageUrl(),
                    c.photoUrl(),
                    c.details(),
                    revealResults ? c.votes() : 0
            ));
        }
        // The voted-candidate field is looked up for the requester only, so each player gets their
        // own vote back and never anyone else's.
        ServerPlayNetworking.send(requester, new ElectionSnapshotS2CPayload(
                ok,
                status == null ? "" : status,
                snapshot.phase(),
                snapshot.remainingMs(),
                revealResults ? snapshot.winnerName() : "",
                revealResults ? snapshot.resultNote() : "",
                revealResults ? snapshot.totalVotes() : 0,
                snapshot.resultsAnnounced(),
                PresidentialElectionStore.votedCandidateUuid(requester.method_5667().toString()),
                canManageElection(requester),
                entries
        ));
    }

    /**
     * Any one of three routes grants election management: passing method_5687(2), using the "pru"
     * service agency, or managing it.
     */
    private boolean canManageElection(class_3222 player) {
        return player != null && (player.method_5687(2)
                || AgencyPermissionStore.canUseServiceAgency(player, "pru")
                || AgencyPermissionStore.canManageServiceAgency(player, "pru"));
    }

    private void sendBallotBoxHoverText(class_3222 player) {
        if (player == null) return;
        PresidentialElectionStore.Snapshot snapshot = PresidentialElectionStore.snapshot(System.currentTimeMillis());
        // A null phase is shown as "idle". Any other phase is shown in upper case.
        String phase = snapshot.phase() == null ? "idle" : snapshot.phase().toUpperCase(Locale.ROOT);
        int candidates = snapshot.candidates() == null ? 0 : snapshot.candidates().size();
        player.method_7353(class_2561.method_43470("[PETI UNDI] Fasa: " + phase + " | Calon: " + candidates + " | Undi sah: " + snapshot.totalVotes()), true);
    }

    public static void sendElectionBillboardStatus(class_3222 player) {
        if (player == null) return;
        PresidentialElectionStore.Snapshot snapshot = PresidentialElectionStore.snapshot(System.currentTimeMillis());
        String phase = snapshot.phase() == null ? "IDLE" : snapshot.phase().toUpperCase(Locale.ROOT);
        // The switch tests the raw lowercase phase. A null or unknown phase falls to the "no
        // active election" text.
        String message = switch (snapshot.phase() == null ? "idle" : snapshot.phase()) {
            case "nomination" -> "[BILLBOARD] PILIHAN RAYA AKTIF | Fasa: " + phase + " | Pencalonan melalui pegawai undi.";
            case "manifesto" -> "[BILLBOARD] FASA MANIFESTO | Kempen calon berjalan. Undian dibuka oleh pegawai undi bila rasmi.";
            case "voting" -> "[BILLBOARD] PENGUNDIAN SEDANG BERJALAN | Guna peti undi untuk mengundi.";
            case "finished" -> {
                // There are three outcomes: not yet announced, announced with no winner name, or
                // announced with the winner's name.
                String winner = !snapshot.resultsAnnounced()
                        ? "Keputusan rasmi belum diumumkan."
                        : ((snapshot.winnerName() == null || snapshot.winnerName().isBlank())
                            ? "Keputusan rasmi dipaparkan."
                            : "Pemenang rasmi: " + snapshot.winnerName());
                yield "[BILLBOARD] KEPUTUSAN RASMI | " + winner;
            }
            default -> "[BILLBOARD] TIADA PILIHAN RAYA AKTIF.";
        };
        player.method_7353(class_2561.method_43470(message), true);
    }

    /**
     * This label must stay in step with the item count of 64 used for charging and refunding.
     */
    public static String electionCandidateSlotCostLabel() {
        return "64 netherite coin";
    }

    /**
     * Returns 1 on a successful nomination and 0 otherwise, so callers can add up the results. The
     * photo is always left empty for dummies.
     */
    private int addElectionDummyCandidate(class_3222 requester, long nowMs, String uuid, String fallbackName, String flagName, String flagImage, String details) {
        PresidentialElectionStore.ActionResult result = PresidentialElectionStore.nominate(uuid, fallbackName, nowMs);
        if (!result.ok()) return 0;
        PresidentialElectionStore.updateCandidateMeta(uuid, fallbackName, flagName, flagImage, "", details);
        return 1;
    }

    /**
     * Only election managers can open the nomination panel. Others get a chat notice and nothing
     * is sent to their client.
     */
    private void handleNominationBoxUse(class_3222 player) {
        if (player == null) return;
        if (!canManageElection(player)) {
            player.method_43496(class_2561.method_43470("[PENCALONAN] Kotak ini hanya untuk pegawai undi / admin."));
            return;
        }

        player.method_7353(class_2561.method_43470("[PENCALONAN] Panel pencalonan dibuka. Slot calon: " + electionCandidateSlotCostLabel() + "."), true);
        ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("election_admin"));
    }

    private boolean canAccessLhdnTaxAudit(class_3222 player) {
        if (player == null) return false;
        return player.method_5687(2)
                || AgencyPermissionStore.canUseLhdn(player)
                || AgencyPermissionStore.canManageCoreAgency(player, "lhdn");
    }

    /**
     * requester is dereferenced straight away, so it must not be null.
     */
    private void sendLhdnTaxAuditStatus(class_3222 requester) {
        MinecraftServer server = requester.method_51469().method_8503();
        // "Now" is the date in the server's default time zone.
        List<TaxSeasonStore.OutstandingStatus> outstanding = TaxSeasonStore.listOutstanding(LocalDate.now());
        List<String> lines = new ArrayList<>();
        // The 120-minute shift threshold appears here, in the filter and in the webhook text. All
        // three must change together.
        lines.add("Mode: Audit tunggakan staff (syarat shift >= " + formatShiftMinutes(120) + ")");
        if (outstanding.isEmpty()) {
            lines.add("Tiada tunggakan tax semasa.");
            sendTaxStatus(requester, true, lines, "Audit tax selesai.");
            return;
        }

        // Defaulters are grouped by agency. The printing order comes from orderedAuditAgencies,
        // not from the order of this map.
        Map<String, List<LhdnTaxDefaulter>> byAgency = new LinkedHashMap<>();
        for (TaxSeasonStore.OutstandingStatus status : outstanding) {
            // Entries with no player ID are skipped, as are players who belong to no agency.
            if (status == null || status.playerId() == null || status.playerId().isBlank()) continue;
            Set<String> agencies = resolvePlayerAgenciesByUuid(status.playerId());
            if (agencies.isEmpty()) continue;
            String playerName = status.playerName() == null || status.playerName().isBlank()
                    ? resolveOnlineName(server, status.playerId())
                    : status.playerName();
            // A player in several agencies is checked against each agency's weekly minutes. They
            // can then appear under more than one agency, and totalDefaulters counts each
            // appearance.
            for (String agency : agencies) {
                int workedMinutes = ShiftStore.weeklyWorkedMinutes(agency, status.playerId());
                if (workedMinutes < 120) continue;
                byAgency.computeIfAbsent(agency, ignored -> new ArrayList<>()).add(new LhdnTaxDefaulter(
                        status.playerId(),
                        playerName,
                        agency,
                        workedMinutes,
                        status.outstandingCopper(),
                        status.dueDate(),
                        status.overdue(),
                        status.overdueDays()
                ));
            }
        }

        if (byAgency.isEmpty()) {
            lines.add("Tiada staff cukup jam shift yang gagal bayar tax.");
            sendTaxStatus(requester, true, lines, "Audit tax selesai.");
            return;
        }

        long totalOutstanding = 0L;
        int totalDefaulters = 0;
        for (String agency : orderedAuditAgencies(byAgency.keySet())) {
            // getOrDefault means an agency that orderedAuditAgencies returns without any entries
            // is skipped rather than failing.
            List<LhdnTaxDefaulter> defaulters = byAgency.getOrDefault(agency, List.of());
            if (defaulters.isEmpty()) continue;
            // Rows are sorted from largest to smallest debt, so the preview rows below are the two
            // biggest debtors.
            defaulters.sort(Comparator.comparingLong(LhdnTaxDefaulter::outstandingCopper).reversed());
            long agencyOutstanding = 0L;
            for (LhdnTaxDefaulter defaulter : defaulters) {
                // Negative balances add zero to the agency total but are still printed as they are
                // in the rows. For example, rows of 500 and -20 give a total of 500.
                agencyOutstanding += Math.max(0L, defaulter.outstandingCopper());
            }
            totalOutstanding += agencyOutstanding;
            totalDefaulters += defaulters.size();
            lines.add("[" + ShiftStore.displayAgencyName(agency) + "] " + defaulters.size() + " staff | tunggakan " + formatCopperValue(agencyOutstanding));
            // At most two rows are shown per agency. With 5 defaulters, 2 are listed, followed by
            // "+3 lagi".
            int preview = Math.min(2, defaulters.size());
            for (int i = 0; i < preview; i++) {
                LhdnTaxDefaulter row = defaulters.get(i);
                String due = row.dueDate() == null || row.dueDate().isBlank() ? "-" : row.dueDate();
                if (row.overdue()) {
                    due = due + " overdue " + row.overdueDays() + " hari";
                }
                lines.add("- " + row.playerName() + " | shift " + formatShiftMinutes(row.workedMinutes()) + " | " + formatCopperValue(row.outstandingCopper()) + " | due " + due);
            }
            if (defaulters.size() > preview) {
                lines.add("- +" + (defaulters.size() - preview) + " lagi");
            }
        }

        lines.add("Jumlah culas: " + totalDefaulters + " | jumlah tunggakan: " + formatCopperValue(totalOutstanding));
        // The webhook is sent only when tax events are enabled, and only for audits that found
        // defaulters. Both earlier returns skip it.
        if (DiscordWebhookStore.sendTaxEvents()) {
            sendDiscordWebhook(
                    "[LHDN] Audit Tax Semakan"
                    + "\nPegawai: " + requester.method_5477().getString()
                    + "\nAgensi terlibat: " + byAgency.size()
                    + "\nJumlah culas: " + totalDefaulters
                    + "\nJumlah tunggakan: " + formatCopperValue(totalOutstanding)
                    + "\nSyarat jam shift: >= " + formatShiftMinutes(120)
            );
        }
        sendTaxStatus(requester, true, lines, "Audit tax selesai.");
    }

    /**
     * Known agencies come first in the fixed order below, then any others in the input set's
     * iteration order. Each agency appears once, and an empty set gives an empty list.
     */
    private List<String> orderedAuditAgencies(Set<String> agencies) {
        List<String> ordered = new ArrayList<>();
        List<String> preferred = List.of(
            "lhdn",
            "sispa",
            "jpn",
            "jpj",
            "polis",
            "medic",
            "bomba",
            "bank",
            "masjid",
            "mahkamah",
            "mprk",
            "bengkel",
            "penjara",
            "perumahan",
            "pekerjaan",
            "logistik",
            "7e",
            "pokemon"
        );
        for (String agency : preferred) {
            if (agencies.contains(agency)) {
                ordered.add(agency);
            }
        }
        for (String agency : agencies) {
            if (!ordered.contains(agency)) {
                ordered.add(agency);
            }
        }
        return ordered;
    }

    /**
     * A null or blank id gives an empty, mutable set. LinkedHashSet keeps the order in which the
     * permission lists are checked, which differs from the audit order, so callers wanting that
     * order pass the result through orderedAuditAgencies.
     */
    private Set<String> resolvePlayerAgenciesByUuid(String playerId) {
        Set<String> agencies = new LinkedHashSet<>();
        if (playerId == null || playerId.isBlank()) {
            return agencies;
        }
        if (AgencyPermissionStore.listJpn().contains(playerId)) {
            agencies.add("jpn");
        }
        if (AgencyPermissionStore.listLhdn().contains(playerId)) {
            agencies.add("lhdn");
        }
        if (AgencyPermissionStore.listSispa().contains(playerId)) {
            agencies.add("sispa");
        }
        if (AgencyPermissionStore.listJpj().contains(playerId)) {
            agencies.add("jpj");
        }
        if (AgencyPermissionStore.listPolis().contains(playerId)) {
            agencies.add("polis");
        }
        if (AgencyPermissionStore.listSevenE().contains(playerId)) {
            agencies.add("7e");
        }
        if (AgencyPermissionStore.listPokemonLeague().contains(playerId)) {
            agencies.add("pokemon");
        }
        for (String service : List.of("medic", "bomba", "bank", "masjid", "mahkamah", "mprk", "bengkel", "penjara", "perumahan", "pekerjaan", "logistik")) {
            if (AgencyPermissionStore.listServiceAgency(service).contains(playerId)) {
                agencies.add(service);
            }
        }
        return agencies;
    }

    private void sendTaxStatus(class_3222 requester, boolean ok, List<String> lines, String status) {
        String blob = lines == null || lines.isEmpty() ? "" : String.join("\n", lines);
        String summary = canAccessLhdnTaxAudit(requester) ? "LHDN Audit Staff" : "LHDN Tax Semakan";
        // Null status and null or empty lines are sent as empty strings, so the payload never
        // carries null text.
        ServerPlayNetworking.send(requester, new TaxStatusS2CPayload(ok, summary, blob, status == null ? "" : status));
    }

    /**
     * Pending rank rewards for every listed role are claimed before the snapshot is taken, so the
     * payload is built after any claim.
     */
    private void sendShiftBoardStatus(class_3222 requester, boolean ok, String status, List<String> roles) {
        if (roles != null) {
            for (String role : roles) {
                grantPendingRankRewards(requester, role);
            }
        }
        String rolesBlob = roles == null || roles.isEmpty() ? "" : String.join("\n", roles);
        String playerId = requester.method_5667().toString();
        ShiftStore.ShiftSnapshot snapshot = ShiftStore.snapshot(playerId, requester.method_7334().getName(), roles);
        String preferredAgency = resolvePreferredRoleForPlayer(requester, roles);
        String preferredJobLabel = resolveRoleJobLabelForAgency(requester, preferredAgency);
        ServerPlayNetworking.send(requester, new ShiftBoardStatusS2CPayload(
            ok,
            snapshot.activeAgency(),
            snapshot.activeSince(),
            rolesBlob,
            preferredAgency,
            preferredJobLabel,
            status == null || status.isBlank() ? snapshot.status() : status,
            snapshot.lastSummary(),
            snapshot.leaderboardAgency(),
            snapshot.leaderboardBlob(),
            snapshot.rankTitle(),
            snapshot.rankPoints(),
            snapshot.nextRankGoal()
        ));
    }

    /**
     * Counts only while the player is on shift for that agency. Each call records the specific
     * metric and also a generic "duty_action", so the per-metric totals add up to the duty_action
     * total.
     */
    private void recordDailyDutyAction(class_3222 player, String agency, String metric) {
        if (player == null) {
            return;
        }
        if (!ShiftStore.isOnShift(player.method_5667().toString(), agency)) {
            return;
        }
        ShiftStore.recordShiftAction(player.method_5667().toString(), agency);
        grantPendingRankRewards(player, agency);
        DailyDutyStore.recordAction(agency, player.method_5667().toString(), player.method_7334().getName(), metric);
        DailyDutyStore.recordAction(agency, player.method_5667().toString(), player.method_7334().getName(), "duty_action");
    }

    /**
     * Self-visits and blank agencies are ignored. Each staff member has at most one pending visit,
     * so a new target replaces the old one.
     */
    private void trackClientVisitTarget(class_3222 staff, String agency, class_3222 target) {
        if (staff == null || target == null) {
            return;
        }
        String normalizedAgency = ShiftStore.normalizeAgency(agency);
        if (normalizedAgency.isBlank()) {
            return;
        }
        if (staff.method_5667().equals(target.method_5667())) {
            return;
        }
        MinecraftServer server = staff.method_51469().method_8503();
        if (server == null) {
            return;
        }
        // 12000 ticks is ten minutes at the standard 20 ticks per second.
        pendingClientVisits.put(
            staff.method_5667(),
            new PendingClientVisit(target.method_5667(), target.method_5477().getString(), normalizedAgency, server.method_3780() + 12000L)
        );
    }

    /**
     * Runs once every 20 ticks. Returning true removes the entry. Offline staff or a passed expiry
     * drops the visit, while an offline, other-world or distant target keeps it waiting until
     * expiry.
     */
    private void tickPendingClientVisits(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.method_3780();
        if ((now % 20L) != 0L) {
            return;
        }
        // Compared against a squared distance, so this means 12 blocks.
        double maxDistSqr = 12.0 * 12.0;
        pendingClientVisits.entrySet().removeIf(entry -> {
            class_3222 staff = server.method_3760().method_14602(entry.getKey());
            PendingClientVisit pending = entry.getValue();
            if (staff == null || pending == null) {
                return true;
            }
            if (now > pending.expireTick()) {
                return true;
            }
            class_3222 target = server.method_3760().method_14602(pending.targetId());
            if (target == null) {
                return false;
            }
            if (staff.method_37908() != target.method_37908()) {
                return false;
            }
            if (staff.method_5858(target) > maxDistSqr) {
                return false;
            }
            recordDailyDutyAction(staff, pending.agency(), "visit_client_action");
            staff.method_43496(class_2561.method_43470("[DUTY] Lawatan client selesai: " + pending.targetName()));
            return true;
        });
    }

    /**
     * Runs once every 20 ticks, and only for players on an mprk shift.
     */
    private void tickMprkTrashHighlights(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.method_3780();
        if ((now % 20L) != 0L) {
            return;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player == null || !ShiftStore.isOnShift(player.method_5667().toString(), "mprk")) {
                continue;
            }
            class_3218 level = player.method_51469();
            List<class_2338> fullBins = TrashCanStore.fullBinPositions(level);
            if (fullBins.isEmpty()) {
                continue;
            }
            // Only bins that pass the null and distance checks count toward the cap of 24 per
            // player per pass.
            int shown = 0;
            for (class_2338 pos : fullBins) {
                if (pos == null) {
                    continue;
                }
                // Manhattan distance from the player's block position
                if (player.method_24515().method_19455(pos) > 160) {
                    continue;
                }
                level.method_14166(
                    player,
                    class_2398.field_28479,
                    true,
                    pos.method_10263() + 0.5,
                    pos.method_10264() + 0.85,
                    pos.method_10260() + 0.5,
                    10,
                    0.22,
                    0.28,
                    0.22,
                    0.0
                );
                if (++shown >= 24) {
                    break;
                }
            }
        }
    }

    /**
     * Negative counts are treated as zero, which pays nothing and only sends a message.
     */
    private void giveDailyDutyAllowance(class_3222 player, String agency, int completedOptionals) {
        if (player == null) {
            return;
        }
        int completed = Math.max(0, completedOptionals);
        if (completed <= 0) {
            player.method_43496(class_2561.method_43470("[DUTY] Tiada elaun: belum ada task optional siap."));
            return;
        }
        // Six copper per completed optional task, clamped to 4..24. One task gives 6, two give 12,
        // and four or more give 24.
        int copper = Math.max(4, Math.min(24, completed * 6));
        int gold = completed >= 3 ? 1 : 0;
        if (FabricLoader.getInstance().isModLoaded("bsroleplay")) {
            if (gold > 0) {
                giveShopItem(player, "bsroleplay:gold_coin", gold);
            }
            giveShopItem(player, "bsroleplay:copper_coin", copper);
        } else {
            // Without bsroleplay, one gold counts as 10 coins. For example, 3 tasks give 18 + 10 =
            // 28 BS_COIN.
            class_1799 coins = new class_1799(BS_COIN, Math.max(4, Math.min(64, copper + (gold * 10))));
            // What the inventory does not take is dropped at the player.
            if (!player.method_31548().method_7394(coins) || !coins.method_7960()) {
                player.method_7328(coins, false);
            }
        }
        player.method_43496(class_2561.method_43470("[DUTY] Elaun "
                + DailyDutyStore.displayAgencyName(agency)
                + " harian diberi | optional siap=" + completed
                + " | payout=" + (gold > 0 ? gold + " gold + " : "") + copper + " copper"));
    }

    /**
     * Rewards come only from what ShiftStore reports as newly unlocked, so repeated calls pay each
     * unlock once as far as that claim holds.
     */
    private void grantPendingRankRewards(class_3222 player, String agency) {
        if (player == null) {
            return;
        }
        List<ShiftStore.RankRewardUnlock> unlocks = ShiftStore.claimUnlockedRankRewards(
            player.method_5667().toString(),
            player.method_7334().getName(),
            agency
        );
        for (ShiftStore.RankRewardUnlock unlock : unlocks) {
            giveRankReward(player, unlock);
        }
    }

    /**
     * Tiers of zero or below are skipped entirely. Other unknown tiers pay no tier reward, but the
     * leader bonus and the message still apply. The leader bonus is paid on every unlock, not
     * once.
     */
    private void giveRankReward(class_3222 player, ShiftStore.RankRewardUnlock unlock) {
        if (player == null || unlock == null || unlock.tier() <= 0) {
            return;
        }
        boolean leader = isAgencyLeader(player, unlock.agency());
        if (FabricLoader.getInstance().isModLoaded("bsroleplay")) {
            switch (unlock.tier()) {
                case 1 -> giveShopItem(player, "bsroleplay:gold_coin", 5);
                case 2 -> giveShopItem(player, "bsroleplay:gold_coin", 20);
                case 3 -> giveShopItem(player, "bsroleplay:amethyst_coin", 3);
                case 4 -> giveShopItem(player, "bsroleplay:amethyst_coin", 10);
                case 5 -> giveShopItem(player, "bsroleplay:netherite_coin", 1);
                default -> {
                }
            }
            if (leader) {
                giveShopItem(player, "bsroleplay:netherite_coin", 5);
            }
        } else {
            int fallbackCoins = switch (unlock.tier()) {
                case 1 -> 50;
                case 2 -> 200;
                case 3 -> 300;
                case 4 -> 1000;
                case 5 -> 1000;
                default -> 0;
            };
            if (leader) {
                fallbackCoins += 5000;
            }
            if (fallbackCoins > 0) {
                int remaining = fallbackCoins;
                while (remaining > 0) {
                    // Stacks are capped by the coin's own limit, and what the inventory does not
                    // take is dropped at the player.
                    class_1799 coins = new class_1799(BS_COIN, Math.min(remaining, BS_COIN.method_7882()));
                    remaining -= coins.method_7947();
                    if (!player.method_31548().method_7394(coins) || !coins.method_7960()) {
                        player.method_7328(coins, false);
                    }
                }
            }
        }
        String agencyName = ShiftStore.displayAgencyName(unlock.agency());
        player.method_43496(class_2561.method_43470("[RANK] Tahniah. Rank " + agencyName + " anda naik ke " + unlock.rankTitle()
            + " (" + unlock.points() + " jam minggu ini) dan reward tier telah diberikan."
            + (leader ? " Bonus ketua turut diberi." : "")));
    }

    private void giveShiftCheckoutAllowance(
        class_3222 player,
        String agency,
        int actionsRecorded,
        int workedMinutes,
        int dailyMinutes,
        boolean payDailySalary,
        int payableOvertimeMinutes
    ) {
        if (player == null) {
            return;
        }
        String normalized = ShiftStore.normalizeAgency(agency);
        if (normalized.isBlank()) {
            return;
        }
        // The rank comes from the core or service table depending on the agency kind. Values below
        // 1 are raised to 1.
        int rank = AgencyPermissionStore.isCoreAgency(normalized)
            ? AgencyPermissionStore.getCoreAgencyRank(normalized, player.method_5667())
            : AgencyPermissionStore.getServiceAgencyRank(normalized, player.method_5667());
        rank = Math.max(1, rank);
        int safeActions = Math.max(0, actionsRecorded);
        // The salary is at least 1 copper, so any paid day or any overtime yields a non-zero
        // total.
        int baseCopper = Math.max(1, AgencyPayrollStore.salaryFor(normalized, rank));
        int safeWorkedMinutes = Math.max(0, workedMinutes);
        int safeDailyMinutes = Math.max(0, dailyMinutes);
        // Overtime is capped at 120 minutes and rounded up to whole hours. 1–60 minutes count as 1
        // hour and 61–120 as 2.
        int safeOvertimeMinutes = Math.max(0, Math.min(120, payableOvertimeMinutes));
        int overtimeHours = safeOvertimeMinutes <= 0 ? 0 : (safeOvertimeMinutes + 59) / 60;
        // Each overtime hour pays 10% of the base salary, with at least 1 copper. For example,
        // base 45 with 90 minutes is 2 hours, giving 45*10*2/100 = 9.
        int overtimeCopper = overtimeHours <= 0 ? 0 : Math.max(1, (baseCopper * 10 * overtimeHours) / 100);
        int totalCopper = (payDailySalary ? baseCopper : 0) + overtimeCopper;
        // Zero only when no daily salary is due and there is no overtime. The reason text is
        // chosen solely by whether today's minutes have reached 120.
        if (totalCopper <= 0) {
            String reason = safeDailyMinutes >= 120 ? "Gaji harian hari ini sudah dibayar." : "Belum capai minimum 2 jam kerja harian untuk gaji.";
            player.method_43496(class_2561.method_43470("[SHIFT] Tiada payout check-out "
                + ShiftStore.displayAgencyName(normalized)
                + " | " + reason
                + " | shift=" + formatShiftMinutes(safeWorkedMinutes)
                + " | hari ini=" + formatShiftMinutes(safeDailyMinutes)
                + " | tindakan=" + safeActions));
            return;
        }
        // The total is split at 10 copper per gold. For example, 54 becomes 5 gold + 4 copper.
        int gold = totalCopper / 10;
        int copper = totalCopper % 10;
        if (FabricLoader.getInstance().isModLoaded("bsroleplay")) {
            if (gold > 0) {
                giveShopItem(player, "bsroleplay:gold_coin", gold);
            }
            if (copper > 0) {
                giveShopItem(player, "bsroleplay:copper_coin", copper);
            }
        } else {
            // The fallback pays the whole total as coins, clamped to 1..64.
            class_1799 coins = new class_1799(BS_COIN, Math.max(1, Math.min(64, totalCopper)));
            // What the inventory does not take is dropped at the player.
            if (!player.method_31548().method_7394(coins) || !coins.method_7960()) {
                player.method_7328(coins, false);
            }
        }
        player.method_43496(class_2561.method_43470("[SHIFT] Elaun check-out "
            + ShiftStore.displayAgencyName(normalized)
            + " diberi | " + hrRankTitle(normalized, rank) + " [R" + rank + "]"
            + " | tindakan=" + safeActions
            + " | shift=" + formatShiftMinutes(safeWorkedMinutes)
            + " | hari ini=" + formatShiftMinutes(safeDailyMinutes)
            + " | payout=" + (gold > 0 ? gold + " gold + " : "") + copper
            + " copper (gaji harian " + (payDailySalary ? baseCopper : 0)
            + " + elaun OT " + overtimeCopper + " ; OT cap 2j/hari)"));

        // Inbox notices are sent only after a real payout. A leader who is paid gets both the
        // staff notice and the leader notice.
        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) {
            return;
        }
        String dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        String payoutLabel = (gold > 0 ? gold + " gold + " : "") + copper + " copper";
        String leaderTitle = "[PAYROLL] Gaji Staff Claimed";
        String leaderDetails = player.method_5477().getString()
            + " | " + hrRankTitle(normalized, rank) + " [R" + rank + "]"
            + " | payout=" + payoutLabel
            + " | tarikh=" + dateTime;
        String staffTitle = "[PAYROLL] Gaji Anda Claimed";
        String staffDetails = ShiftStore.displayAgencyName(normalized)
            + " | payout=" + payoutLabel
            + " | gaji harian=" + (payDailySalary ? baseCopper : 0)
            + " | elaun OT=" + overtimeCopper
            + " | tarikh=" + dateTime;
        pushPlayerInbox(player, normalized, staffTitle, staffDetails);
        pushAgencyLeadersInbox(server, normalized, leaderTitle, leaderDetails);
    }

    private boolean isAgencyLeader(class_3222 player, String agency) {
        if (player == null) {
            return false;
        }
        String normalized = ShiftStore.normalizeAgency(agency);
        if (normalized.isBlank()) {
            return false;
        }
        if (AgencyPermissionStore.isCoreAgency(normalized)) {
            return AgencyPermissionStore.listCoreAgencyLeaders(normalized).contains(player.method_5667().toString());
        }
        return AgencyPermissionStore.listServiceAgencyLeaders(normalized).contains(player.method_5667().toString());
    }

    /**
     * For example, 125 becomes "2j 5m", 45 becomes "45m", and negatives become "0m".
     */
    private String formatShiftMinutes(int minutes) {
        int safe = Math.max(0, minutes);
        int hours = safe / 60;
        int remainder = safe % 60;
        if (hours > 0) {
            return hours + "j " + remainder + "m";
        }
        return safe + "m";
    }

    private void giveShiftSlip(class_3222 player, String agency, int actionsRecorded, String summary) {
        if (player == null) {
            return;
        }
        String normalized = ShiftStore.normalizeAgency(agency);
        if (normalized.isBlank()) {
            return;
        }
        class_1799 slip = createShiftSlipBook(player.method_5477().getString(), normalized, actionsRecorded, summary);
        if (slip.method_7960()) {
            return;
        }
        // Whatever the inventory did not take is dropped at the player instead of being lost.
        boolean added = player.method_31548().method_7394(slip);
        if (!added && !slip.method_7960()) {
            player.method_7328(slip, false);
        }
        player.method_43496(class_2561.method_43470("[SHIFT] Shift slip diberikan untuk rekod anda."));
    }

    private void pushAgencyInbox(MinecraftServer server, String agency, String title, String details) {
        // Normalized by trimming and lowercasing rather than through ShiftStore.normalizeAgency.
        String normalized = agency == null ? "" : agency.trim().toLowerCase(Locale.ROOT);
        if (server == null || normalized.isBlank()) {
            return;
        }
        // Evaluated once before the loop, so every player in this broadcast is checked against the
        // same on-shift preference.
        boolean preferOnShift = agencySupportsShiftRouting(normalized) && hasOnShiftAgencyRecipient(server, normalized);
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        for (class_3222 player : server.method_3760().method_14571()) {
            if (!canReceiveInbox(player, normalized, preferOnShift)) {
                continue;
            }
            ServerPlayNetworking.send(player, new InboxNotificationS2CPayload(normalized, title, details, timestamp, false));
            player.method_7353(class_2561.method_43470("[INBOX] " + title), true);
        }
    }

    private void pushPlayerInbox(class_3222 player, String agency, String title, String details) {
        if (player == null) {
            return;
        }
        String normalized = agency == null ? "" : agency.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return;
        }
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        ServerPlayNetworking.send(player, new InboxNotificationS2CPayload(normalized, title, details, timestamp, false));
        player.method_7353(class_2561.method_43470("[INBOX] " + title), true);
    }

    /**
     * Only online leaders are notified. The method returns early when the agency has no leaders.
     */
    private void pushAgencyLeadersInbox(MinecraftServer server, String agency, String title, String details) {
        String normalized = ShiftStore.normalizeAgency(agency);
        if (server == null || normalized.isBlank()) {
            return;
        }
        Set<String> leaders = AgencyPermissionStore.isCoreAgency(normalized)
            ? AgencyPermissionStore.listCoreAgencyLeaders(normalized)
            : AgencyPermissionStore.listServiceAgencyLeaders(normalized);
        if (leaders.isEmpty()) {
            return;
        }
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player == null || !leaders.contains(player.method_5667().toString())) {
                continue;
            }
            ServerPlayNetworking.send(player, new InboxNotificationS2CPayload(normalized, title, details, timestamp, false));
            player.method_7353(class_2561.method_43470("[INBOX] " + title), true);
        }
    }

    private void notifySuspiciousActivity(class_3222 actor, String reason) {
    }

    private void tickSuspiciousActivity(MinecraftServer server) {
    }

    /**
     * Each of the three inventory lists is scored the same way. Only the first matching rule below
     * is reported, so one scan sends at most one notice.
     */
    private void scanSuspiciousInventory(class_3222 player) {
        int totalItems = 0;
        int suspiciousStacks = 0;
        long valuableValue = 0;
        int unknownOpItems = 0;
        // The counters are summed over all three lists before any threshold is checked.
        for (class_1799 stack : player.method_31548().field_7547) {
            if (stack == null || stack.method_7960()) continue;
            int count = stack.method_7947();
            // The limit is floored at 1 so a zero or negative limit still gives a usable
            // comparison.
            int max = Math.max(1, stack.method_7914());
            totalItems += Math.max(0, count);
            // The multiplication is done in long so large counts of high-value items cannot
            // overflow. For example, 64 netherite_coin_stack items count as 576,000.
            valuableValue += (long) TABUNG_MASJID_VALUES.getOrDefault(itemId(stack), 0) * Math.max(0, count);
            // Each matching stack adds at least 1, even when its count reads zero or less.
            if (isDependencyOpItem(stack) && sourceLabelForPolis(stack).equals("DROP-UNKNOWN")) unknownOpItems += Math.max(1, count);
            if (count > max) suspiciousStacks++;
            // An unstackable item with count 2 also meets the rule above, so that stack adds 2 to
            // suspiciousStacks.
            if (max == 1 && count > 1) suspiciousStacks++;
        }
        for (class_1799 stack : player.method_31548().field_7548) {
            if (stack == null || stack.method_7960()) continue;
            int count = stack.method_7947();
            int max = Math.max(1, stack.method_7914());
            totalItems += Math.max(0, count);
            valuableValue += (long) TABUNG_MASJID_VALUES.getOrDefault(itemId(stack), 0) * Math.max(0, count);
            if (isDependencyOpItem(stack) && sourceLabelForPolis(stack).equals("DROP-UNKNOWN")) unknownOpItems += Math.max(1, count);
            if (count > max) suspiciousStacks++;
            if (max == 1 && count > 1) suspiciousStacks++;
        }
        for (class_1799 stack : player.method_31548().field_7544) {
            if (stack == null || stack.method_7960()) continue;
            int count = stack.method_7947();
            int max = Math.max(1, stack.method_7914());
            totalItems += Math.max(0, count);
            valuableValue += (long) TABUNG_MASJID_VALUES.getOrDefault(itemId(stack), 0) * Math.max(0, count);
            if (isDependencyOpItem(stack) && sourceLabelForPolis(stack).equals("DROP-UNKNOWN")) unknownOpItems += Math.max(1, count);
            if (count > max) suspiciousStacks++;
            if (max == 1 && count > 1) suspiciousStacks++;
        }

        // This is the priority order: stack counts, then total items (over 6000), then
        // coin-equivalent value (over 250,000), then four or more dependency items from an unknown
        // source.
        if (suspiciousStacks > 0) {
            notifySuspiciousActivity(player, "Inventory anomaly: invalid stack count x" + suspiciousStacks + " (possible duplicate/bug abuse)");
        } else if (totalItems > 6000) {
            notifySuspiciousActivity(player, "Inventory overflow: total item count " + totalItems + " (too much stack)");
        } else if (valuableValue > 250_000L) {
            notifySuspiciousActivity(player, "Inventory value anomaly: coin-equivalent " + valuableValue + " (possible duplicate/hack)");
        } else if (unknownOpItems >= 4) {
            notifySuspiciousActivity(player, "Dependency OP items unknown source x" + unknownOpItems + " (possible drop/bug abuse)");
        }
    }

    // No-op: break activity is not tracked.
    private void recordBreakActivity(class_3222 player) {
    }

    /**
     * Permission is checked first and the shift only after it. An unknown or blank agency always
     * gets false. Some names accept another agency's members: perumahan and real_estate accept
     * each other's, rkstar also takes media, and masjid also takes JPN users.
     */
    private boolean canReceiveInbox(class_3222 player, String targetAgency, boolean requireOnShift) {
        if (player == null || targetAgency == null || targetAgency.isBlank()) return false;
        boolean allowed = switch (targetAgency) {
            case "admin" -> player.method_5687(2);
            case "polis" -> AgencyPermissionStore.canUsePolis(player);
            case "lhdn" -> AgencyPermissionStore.canUseLhdn(player);
            case "perumahan", "real_estate" -> AgencyPermissionStore.canUseServiceAgency(player, "perumahan")
                || AgencyPermissionStore.canManageServiceAgency(player, "perumahan")
                || AgencyPermissionStore.canUseServiceAgency(player, "real_estate")
                || AgencyPermissionStore.canManageServiceAgency(player, "real_estate");
            case "jpj" -> AgencyPermissionStore.canUseJpj(player);
            case "rkstar" -> AgencyPermissionStore.canUseServiceAgency(player, "rkstar")
                || AgencyPermissionStore.canManageServiceAgency(player, "rkstar")
                || AgencyPermissionStore.canUseServiceAgency(player, "media")
                || AgencyPermissionStore.canManageServiceAgency(player, "media");
            case "jpn" -> AgencyPermissionStore.canUseJpn(player);
            case "sispa" -> AgencyPermissionStore.canUseSispa(player);
            case "medic" -> AgencyPermissionStore.canUseServiceAgency(player, "medic");
            case "bomba" -> AgencyPermissionStore.canUseServiceAgency(player, "bomba");
            case "masjid" -> AgencyPermissionStore.canUseServiceAgency(player, "masjid")
                || AgencyPermissionStore.canManageServiceAgency(player, "masjid")
                || AgencyPermissionStore.canUseJpn(player);
            case "bengkel" -> AgencyPermissionStore.canUseServiceAgency(player, "bengkel")
                || AgencyPermissionStore.canManageServiceAgency(player, "bengkel");
            case "mahkamah" -> AgencyPermissionStore.canUseServiceAgency(player, "mahkamah")
                || AgencyPermissionStore.canManageServiceAgency(player, "mahkamah");
            case "mprk" -> AgencyPermissionStore.canUseServiceAgency(player, "mprk")
                || AgencyPermissionStore.canManageServiceAgency(player, "mprk");
            case "bank" -> AgencyPermissionStore.canUseServiceAgency(player, "bank")
                || AgencyPermissionStore.canManageServiceAgency(player, "bank");
            default -> false;
        };
        if (!allowed) return false;
        // The shift lookup uses targetAgency exactly as passed, keyed by the player's UUID string.
        return !requireOnShift || ShiftStore.isOnShift(player.method_5667().toString(), targetAgency);
    }

    /**
     * This only checks shift state, not permission. Any online player on shift for the agency
     * counts.
     */
    private boolean hasOnShiftAgencyRecipient(MinecraftServer server, String agency) {
        if (server == null || agency == null || agency.isBlank()) return false;
        for (class_3222 player : server.method_3760().method_14571()) {
            if (ShiftStore.isOnShift(player.method_5667().toString(), agency)) return true;
        }
        return false;
    }

    /**
     * admin and rkstar are not in this list, so they never use shift routing.
     */
    private boolean agencySupportsShiftRouting(String agency) {
        String normalized = agency == null ? "" : agency.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.equals("polis")
            || normalized.equals("medic")
            || normalized.equals("bank")
            || normalized.equals("bomba")
            || normalized.equals("jpj")
            || normalized.equals("jpn")
            || normalized.equals("lhdn")
            || normalized.equals("sispa")
            || normalized.equals("masjid")
            || normalized.equals("bengkel")
            || normalized.equals("mprk")
            || normalized.equals("mahkamah")
            || normalized.equals("perumahan")
            || normalized.equals("real_estate");
    }

    /**
     * The dimension id is trimmed and matched case-insensitively. Null comes back when nothing
     * matches.
     */
    private class_3218 findServerLevelByDimensionId(MinecraftServer server, String dimensionId) {
        if (server == null || dimensionId == null || dimensionId.isBlank()) return null;
        String target = dimensionId.trim();
        for (class_3218 level : server.method_3738()) {
            if (level.method_27983().method_29177().toString().equalsIgnoreCase(target)) {
                return level;
            }
        }
        return null;
    }

    private String sanitizeTerminalDisplayName(String rawName) {
        String value = rawName == null ? "" : rawName.trim();
        // The text is trimmed again after cutting to 48 characters, so the cut cannot leave
        // trailing spaces.
        if (value.length() > 48) value = value.substring(0, 48).trim();
        return value;
    }

    /**
     * Duplicates are dropped case-insensitively while order and the first spelling are kept. For
     * example, "a, A ,b" gives [a, b].
     */
    private List<String> parseTerminalAllowedPlayers(String csv) {
        if (csv == null || csv.isBlank()) return List.of();
        List<String> list = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (String part : csv.split(",")) {
            String value = part == null ? "" : part.trim();
            if (value.isBlank()) continue;
            String key = value.toLowerCase(java.util.Locale.ROOT);
            if (seen.add(key)) list.add(value);
        }
        return list;
    }

    /**
     * The fare is 1 per started 500 blocks of straight-line distance, with a minimum of 1. Another
     * dimension costs a flat 4, and incomplete input costs 1. For example, 1,200 blocks gives
     * ceil(2.4) = 3.
     */
    private int calculateTerminalFare(class_3222 player, String targetDimensionId, class_2338 targetPos, class_2338 fromPos) {
        if (player == null) return 1;
        if (targetDimensionId == null || targetDimensionId.isBlank() || targetPos == null) return 1;
        String currentDimensionId = player.method_37908().method_27983().method_29177().toString();
        // The dimension ids are compared exactly, with no case folding.
        if (!currentDimensionId.equals(targetDimensionId)) return 4;
        // Without a start position the fare is measured from the player's current position.
        class_2338 origin = fromPos == null ? player.method_24515() : fromPos;
        double dx = targetPos.method_10263() - origin.method_10263();
        double dy = targetPos.method_10264() - origin.method_10264();
        double dz = targetPos.method_10260() - origin.method_10260();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return Math.max(1, (int) Math.ceil(distance / 500.0));
    }

    /**
     * A fare below 1 is charged as 1. Only the field_7547 list is searched for the fare item, and
     * stacks are drained in list order.
     */
    private boolean consumeTeleportFare(class_3222 player, int fare) {
        if (player == null) return false;
        int remaining = Math.max(1, fare);
        for (class_1799 stack : player.method_31548().field_7547) {
            if (stack == null || stack.method_7960() || !stack.method_31574(class_1802.field_8603)) continue;
            int take = Math.min(remaining, stack.method_7947());
            stack.method_7934(take);
            remaining -= take;
            if (remaining <= 0) {
                player.method_31548().method_5431();
                return true;
            }
        }
        if (remaining <= 0) {
            player.method_31548().method_5431();
            return true;
        }

        // Not enough fare: give back what was already taken.
        int consumed = Math.max(1, fare) - remaining;
        // The refund comes back as a new stack through the normal insert, so it may land in other
        // slots than it came from.
        restoreTeleportFare(player, consumed);
        return false;
    }

    private void restoreTeleportFare(class_3222 player, int fare) {
        if (player == null || fare <= 0) return;
        class_1799 refund = new class_1799(class_1802.field_8603, fare);
        player.method_31548().method_7398(refund);
        player.method_31548().method_5431();
    }

    private void teleportPlayerToPosition(class_3222 player, String terminalName, String dimensionId, class_2338 pos, int fare) {
        if (player == null || dimensionId == null || dimensionId.isBlank() || pos == null) return;
        // The target is the block's centre, one block up, so the player stands on top of it.
        double cx = pos.method_10263() + 0.5;
        double cy = pos.method_10264() + 1.0;
        double cz = pos.method_10260() + 0.5;
        // Coordinates go through fmt so the decimal separator is always a dot in the command text.
        String command = "execute in " + dimensionId + " run tp " + player.method_5820() + " " + fmt(cx) + " " + fmt(cy) + " " + fmt(cz);
        // The command runs from the server command source at level 4, not as the player.
        player.method_51469().method_8503().method_3734().method_44252(
            player.method_51469().method_8503().method_3739().method_9206(4).method_9217(),
            command
        );
        player.method_7353(class_2561.method_43470("[TERMINAL] Teleport ke Terminal " + terminalName + ". Caj: " + fare + " diamond block."), true);
    }

    private String fmt(double value) {
        // Locale.ROOT stops locales that use a decimal comma from breaking the command. Values are
        // rounded to two places.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private void handleTabungMasjidUse(class_3222 player, class_1937 world, class_2338 usedPos) {
        if (player == null || world == null || usedPos == null) return;
        String uuid = player.method_5667().toString();
        // Collectors are the masjid members or leaders, matched by UUID string.
        boolean isTabungCollector = AgencyPermissionStore.listServiceAgency("masjid").contains(uuid)
            || AgencyPermissionStore.listServiceAgencyLeaders("masjid").contains(uuid);

        // Each box keeps its own total under its world-and-position key. A key that has never been
        // used reads as 0.
        String key = tabungKey(world, usedPos);

        // Collecting needs sneaking. A collector who is not sneaking donates or views like anyone
        // else.
        if (isTabungCollector && player.method_5715()) {
            int total = TABUNG_MASJID_TOTAL.getOrDefault(key, 0);
            if (total <= 0) {
                player.method_7353(class_2561.method_43470("[TABUNG] Tabung kosong."), true);
                return;
            }
            List<class_1799> payout = createTabungMasjidPayout(total);
            // When no exact payout can be built, the total is left untouched, so nothing is lost.
            if (payout.isEmpty()) {
                player.method_7353(class_2561.method_43470("[TABUNG] Tiada item payout yang tersedia untuk kutipan."), true);
                return;
            }
            for (class_1799 stack : payout) {
                giveDonationItem(player, stack);
            }
            // The total is reset only after every payout stack has been handed over.
            TABUNG_MASJID_TOTAL.put(key, 0);
            player.method_7353(class_2561.method_43470("[TABUNG] Kutipan berjaya: " + total + " nilai derma."), true);
            recordDailyDutyAction(player, "masjid", "collect_action");
            AuditLogger.log("masjid_donation_collect", player.method_5477().getString(), "", "total=" + total + ";pos=" + usedPos.method_23854());
            return;
        }

        class_1799 hand = player.method_6047();
        if (hand.method_7960()) {
            int total = TABUNG_MASJID_TOTAL.getOrDefault(key, 0);
            player.method_7353(class_2561.method_43470("[TABUNG] Jumlah derma semasa: " + total + " nilai."), true);
            if (isTabungCollector) {
                player.method_7353(class_2561.method_43470("[TABUNG] Shift + right click untuk kutip."), true);
            }
            return;
        }

        int value = tabungMasjidDonationValue(hand);
        if (value <= 0) {
            player.method_7353(class_2561.method_43470("[TABUNG] Derma diterima: BSRoleplay coin/stack, BS Coin, Emerald, Emerald Block, Diamond."), true);
            return;
        }

        // Only one item is taken per use, whatever the stack size. The value counts for that
        // single item.
        hand.method_7934(1);
        int updated = TABUNG_MASJID_TOTAL.getOrDefault(key, 0) + value;
        TABUNG_MASJID_TOTAL.put(key, updated);
        player.method_7353(class_2561.method_43470("[TABUNG] Terima kasih! Derma +" + value + " | Jumlah: " + updated), true);
        recordDailyDutyAction(player, "masjid", "donation_action");
        AuditLogger.log("masjid_donation", player.method_5477().getString(), "", "value=" + value + ";total=" + updated + ";pos=" + usedPos.method_23854());
    }

    private void handleMprkTrashAction(class_3222 requester, String rawAction) {
        if (requester == null) return;
        // Level 2 or any mprk member or manager passes this check.
        boolean allowed = requester.method_5687(2)
            || AgencyPermissionStore.canUseServiceAgency(requester, "mprk")
            || AgencyPermissionStore.canManageServiceAgency(requester, "mprk");
        if (!allowed) {
            requester.method_7353(class_2561.method_43470("[MPRK] Akses ditolak."), true);
            return;
        }
        // The action is trimmed and lower-cased. An unknown action is echoed back with ok=false.
        String action = rawAction == null ? "" : rawAction.trim().toLowerCase(java.util.Locale.ROOT);
        if (action.equals("status_storage")) {
            int fullBins = TrashCanStore.fullBinPositions(requester.method_51469()).size();
            sendMprkTrashStatus(requester, true,
                MprkTrashInventoryStore.summary(requester.method_5667()) + " | Tong penuh: " + fullBins,
                "Status inventori khas dikemas kini.");
            return;
        }

        if (action.equals("open_storage") || action.equals("preview_storage")) {
            openMprkStorageMenu(requester);
            int fullBins = TrashCanStore.fullBinPositions(requester.method_51469()).size();
            sendMprkTrashStatus(requester, true,
                MprkTrashInventoryStore.summary(requester.method_5667()) + " | Tong penuh: " + fullBins,
                "Storan khas dibuka.");
            recordDailyDutyAction(requester, "mprk", "trash_action");
            return;
        }

        // All three names clear the special storage, including clear_hand.
        if (action.equals("clear_storage") || action.equals("clear_inventory") || action.equals("clear_hand")) {
            int removed = MprkTrashInventoryStore.clear(requester.method_5667());
            int fullBins = TrashCanStore.fullBinPositions(requester.method_51469()).size();
            sendMprkTrashStatus(requester, true,
                MprkTrashInventoryStore.summary(requester.method_5667()) + " | Tong penuh: " + fullBins,
                "Inventori khas dibersihkan: " + removed + " item.");
            recordDailyDutyAction(requester, "mprk", "trash_action");
            AuditLogger.log("mprk_clear_special_inventory", requester.method_5477().getString(), "",
                "removed=" + removed);
            return;
        }
        sendMprkTrashStatus(requester, false, "", "Aksi tak sah: " + action);
    }

    private void sendMprkTrashStatus(class_3222 requester, boolean ok, String summary, String message) {
        if (requester == null) return;
        // Nulls are sent as empty strings.
        ServerPlayNetworking.send(requester, new MprkTrashStatusS2CPayload(ok, summary == null ? "" : summary, message == null ? "" : message));
    }

    /**
     * Only the form "x,y,z" with exactly three integers is accepted, and spaces around each part
     * are allowed. For example, "10, 64,-5" works, and anything else gives null.
     */
    private class_2338 parseBlockPos(String encoded) {
        String raw = safeText(encoded);
        if (raw.isBlank()) return null;
        String[] parts = raw.split(",");
        if (parts.length != 3) return null;
        try {
            return new class_2338(
                Integer.parseInt(parts[0].trim()),
                Integer.parseInt(parts[1].trim()),
                Integer.parseInt(parts[2].trim())
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    private void giveDonationItem(class_3222 player, class_1799 stack) {
        if (player == null || stack == null || stack.method_7960()) return;
        class_1799 remaining = stack.method_7972();
        boolean inserted = player.method_31548().method_7394(remaining);
        // When the insert reports failure or something is left over, the rest is dropped at the
        // player.
        if (!inserted || !remaining.method_7960()) {
            player.method_7328(remaining, false);
        }
    }

    /**
     * These values are in coin-equivalent units and are shared by donations and the inventory
     * value scan. Each _stack item is worth 9 of its coin.
     */
    private static Map<String, Integer> createTabungMasjidValueTable() {
        Map<String, Integer> values = new LinkedHashMap<>();
        values.put("idcardm:bs_coin", 1);
        values.put("bsroleplay:copper_coin", 1);
        values.put("bsroleplay:gold_coin", 10);
        values.put("bsroleplay:amethyst_coin", 100);
        values.put("bsroleplay:netherite_coin", 1000);
        values.put("bsroleplay:copper_coin_stack", 9);
        values.put("bsroleplay:gold_coin_stack", 90);
        values.put("bsroleplay:amethyst_coin_stack", 900);
        values.put("bsroleplay:netherite_coin_stack", 9000);
        values.put("minecraft:emerald", 1);
        values.put("minecraft:emerald_block", 9);
        values.put("minecraft:diamond", 5);
        return values;
    }

    private int tabungMasjidDonationValue(class_1799 stack) {
        if (stack == null || stack.method_7960()) return 0;
        class_2960 identifier = class_7923.field_41178.method_10221(stack.method_7909());
        return TABUNG_MASJID_VALUES.getOrDefault(identifier.toString(), 0);
    }

    /**
     * Greedy payout follows TABUNG_MASJID_PAYOUT_ORDER. If that order were 1000, 100, 10, 1, a
     * total of 1234 would become 1, 2, 3 and 4 items.
     */
    private List<class_1799> createTabungMasjidPayout(int totalValue) {
        List<class_1799> payout = new ArrayList<>();
        int remaining = Math.max(0, totalValue);

        for (DonationDenomination denomination : TABUNG_MASJID_PAYOUT_ORDER) {
            // A denomination larger than what is left is skipped. So is an item not in the
            // registry, which leaves its share to the later denominations.
            if (remaining < denomination.value()) continue;
            class_1792 item = itemById(denomination.itemId());
            if (item == null) {
                continue;
            }

            // The count is split into stacks of at most the item's limit. For example, 130 with a
            // limit of 64 gives 64, 64 and 2.
            int needed = remaining / denomination.value();
            while (needed > 0) {
                int amount = Math.min(needed, item.method_7882());
                payout.add(new class_1799(item, amount));
                needed -= amount;
            }

            remaining %= denomination.value();
        }

        // Only pay out when the total can be matched exactly.
        if (remaining != 0) {
            return List.of();
        }

        return payout;
    }

    private class_1792 itemById(String id) {
        // A malformed id gives null here, and so does an id that resolves to field_8162.
        class_2960 identifier = class_2960.method_12829(id);
        if (identifier == null) return null;
        class_1792 item = class_7923.field_41178.method_10223(identifier);
        return item == null || item == class_1802.field_8162 ? null : item;
    }
    /**
     * Any lookup failure gives an empty string, so callers can compare the result without a null
     * check.
     */
    private String itemId(class_1799 stack) {
        if (stack == null || stack.method_7960()) return "";
        try {
            class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
            return id == null ? "" : id.toString();
        } catch (Exception ignored) {
            return "";
        }
    }
    /**
     * The current source and detail are overwritten on every call. The origin fields are written
     * only the first time they are missing. A null or blank source is stored as "system".
     */
    private void markItemProvenance(class_1799 stack, String source, String detail) {
        if (stack == null || stack.method_7960()) return;
        String normalized = source == null ? "system" : source.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.isBlank()) normalized = "system";
        String detailValue = detail == null ? "" : detail.trim();

        class_9279 existing = stack.method_57824(class_9334.field_49628);
        class_2487 tag = existing == null ? new class_2487() : existing.method_57461();
        tag.method_10582("idcardm_source", normalized);
        if (!tag.method_10545("idcardm_origin_source")) {
            tag.method_10582("idcardm_origin_source", normalized);
        }
        // A blank detail leaves any earlier detail as it was.
        if (!detailValue.isBlank()) {
            tag.method_10582("idcardm_source_detail", detailValue);
            if (!tag.method_10545("idcardm_origin_detail")) {
                tag.method_10582("idcardm_origin_detail", detailValue);
            }
        }
        // The tag is stored back as a new component, so the change reaches the stack only here.
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
    }

	private void stampItemUseBy(class_1799 stack, class_3222 holder, String actor) {
		if (stack == null || stack.method_7960() || holder == null) return;
		class_9279 custom = stack.method_57824(class_9334.field_49628);
		class_2487 tag = custom == null ? new class_2487() : custom.method_57461();
		String holderName = safeText(holder.method_5477().getString());
		if (!holderName.isBlank()) {
			// The first owner is written only once, while the last owner and last user are
			// overwritten on every stamp.
			if (!tag.method_10545("idcardm_first_owner")) tag.method_10582("idcardm_first_owner", holderName);
			tag.method_10582("idcardm_last_owner", holderName);
			tag.method_10582("idcardm_last_use_by", holderName);
		}
		String safeActor = actor == null ? "" : actor.trim();
		// A blank actor keeps the previously recorded actor.
		if (!safeActor.isBlank()) tag.method_10582("idcardm_last_actor", safeActor);
		// The whole custom tag is written back, so existing keys are kept alongside the new ones.
		stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
	}

	private String itemProvenanceSource(class_1799 stack) {
		if (stack == null || stack.method_7960()) return "";
		class_9279 custom = stack.method_57824(class_9334.field_49628);
		if (custom == null) return "";
		class_2487 tag = custom.method_57461();
		if (!tag.method_10545("idcardm_source")) return "";
		return safeText(tag.method_10558("idcardm_source")).toLowerCase(Locale.ROOT);
	}

	private String itemProvenanceDetail(class_1799 stack) {
		if (stack == null || stack.method_7960()) return "";
		class_9279 custom = stack.method_57824(class_9334.field_49628);
		if (custom == null) return "";
		return safeText(custom.method_57461().method_10558("idcardm_source_detail"));
	}

	private String itemFirstOwner(class_1799 stack) {
		if (stack == null || stack.method_7960()) return "";
		class_9279 custom = stack.method_57824(class_9334.field_49628);
		if (custom == null) return "";
		return safeText(custom.method_57461().method_10558("idcardm_first_owner"));
	}

	private String itemLastOwner(class_1799 stack) {
		if (stack == null || stack.method_7960()) return "";
		class_9279 custom = stack.method_57824(class_9334.field_49628);
		if (custom == null) return "";
		class_2487 tag = custom.method_57461();
		String name = safeText(tag.method_10558("idcardm_last_owner"));
		// Falls back to the last user when no last owner was recorded.
		if (name.isBlank()) name = safeText(tag.method_10558("idcardm_last_use_by"));
		return name;
	}

	private boolean isDependencyOpItem(class_1799 stack) {
		String id = itemId(stack).toLowerCase(Locale.ROOT);
		// Ids are compared lowercased; a blank id never matches.
		return !id.isBlank() && DEPENDENCY_OP_ITEM_IDS.contains(id);
	}

	private String sourceLabelForPolis(class_1799 stack) {
		String source = itemProvenanceSource(stack);
		// Prefix match on the lowercased source, so "buy_shop" gives BELI; a missing source gives
		// DROP-UNKNOWN.
		if (source.startsWith("buy")) return "BELI";
		if (source.startsWith("system")) return "SYSTEM";
		if (source.startsWith("drop")) return "DROP";
		return "DROP-UNKNOWN";
	}

	private String tabungKey(class_1937 world, class_2338 pos) {
		if (world == null || pos == null) return "unknown";
		// Key looks like "<world id>|10,64,-3"; a null world or position gives the shared key
		// "unknown".
		return world.method_27983().method_29177() + "|" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
	}

	private void openTrashCanMenu(class_3222 player, class_1937 world, class_2338 pos) {
		class_1277 container = new class_1277(27) {
			@Override
			public void method_5431() {
				super.method_5431();
				List<class_1799> snapshot = new ArrayList<>();
				for (int i = 0; i < this.method_5439(); i++) {
					class_1799 stack = this.method_5438(i);
					// Empty slots are skipped, so the store keeps a compacted list: items in slots
					// 2 and 5 come back in slots 0 and 1 when the menu is reopened.
					if (!stack.method_7960()) snapshot.add(stack.method_7972());
				}
				// Every change rewrites the whole stored list, then refreshes the block's FULL
				// state.
				TrashCanStore.setContents(world, pos, snapshot);
				updateTrashCanVisual(world, pos);
			}

			@Override
			public boolean method_5443(class_1657 p) {
				if (!(p instanceof class_3222 sp)) return false;
				if (!sp.method_37908().method_8320(pos).method_27852(TRASH_CAN_BLOCK)) return false;
				double cx = pos.method_10263() + 0.5;
				double cy = pos.method_10264() + 0.5;
				double cz = pos.method_10260() + 0.5;
				// Squared distance from the block centre, so 64.0 allows the menu to stay open up
				// to 8 blocks away.
				return sp.method_5649(cx, cy, cz) <= 64.0;
			}
		};

		List<class_1799> contents = TrashCanStore.getContents(world, pos);
		// Only the first 27 stored stacks fit the container; any more are not shown.
		for (int i = 0; i < Math.min(contents.size(), container.method_5439()); i++) {
			container.method_5447(i, contents.get(i).method_7972());
		}

		class_3908 provider = new class_747((id, inventory, p) -> class_1707.method_19245(id, inventory, container), class_2561.method_43470("MPRK Trash Can"));
		player.method_17355(provider);
		player.method_7353(class_2561.method_43470("[TRASH] GUI dibuka. Shift + right-click (MPRK) untuk kutip semua."), true);
	}

	private void openBankAtmMenu(class_3222 player, class_1937 world, class_2338 pos, boolean bankStaff, String existingOwnerName, String existingOwnerUuid) {
		// One-element array so the anonymous container can flip the flag. Clearing slot 0 from
		// inside this change callback can trigger the callback again; while the flag is set, that
		// nested call returns at once instead of handling the card twice.
		boolean[] authProcessing = new boolean[] {false};
		// Slot 0 takes a bank card for authentication; the other slots hold the deposit.
		class_1277 container = new class_1277(27) {
			@Override
			public void method_5431() {
				super.method_5431();
				if (authProcessing[0]) return;

				class_1799 authStack = this.method_5438(0);
				if (!authStack.method_7960()) {
					authProcessing[0] = true;
					// The card is copied before slot 0 is cleared, so the player gets back a
					// separate stack and the auth slot is always left empty, whether or not the
					// card is accepted.
					class_1799 returned = authStack.method_7972();
					this.method_5447(0, class_1799.field_8037);
					giveItemToPlayer(player, returned);

					String cardOwner = bankCardTargetName(returned);
					// A blank owner name means the item is not a usable bank card; the card is
					// still returned and no vault UI opens.
					if (!cardOwner.isBlank()) {
						player.method_7346();
						ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("bank_atm_self", cardOwner));
						player.method_7353(class_2561.method_43470("[BANK ATM] Kad Bank disahkan. Akses vault pemilik kad: " + cardOwner + "."), true);
						playBankAtmSound(world, pos, class_3417.field_15015.comp_349(), 0.4f, 1.45f);
					} else {
						player.method_7353(class_2561.method_43470("[BANK ATM] Slot kiri atas hanya untuk Kad Bank yang sah."), true);
					}
					authProcessing[0] = false;
				}

				List<class_1799> snapshot = new ArrayList<>();
				// Starts at 1 so the auth slot is never saved as a deposit.
				for (int i = 1; i < this.method_5439(); i++) {
					class_1799 stack = this.method_5438(i);
					if (!stack.method_7960()) snapshot.add(stack.method_7972());
				}
				String ownerName = existingOwnerName == null ? "" : existingOwnerName;
				String ownerUuid = existingOwnerUuid == null ? "" : existingOwnerUuid;
				// With no existing owner, the player who first puts something in becomes the
				// owner; an empty deposit leaves the owner blank.
				if (ownerName.isBlank() && !snapshot.isEmpty()) {
					ownerName = player.method_5477().getString();
					ownerUuid = player.method_5667().toString();
				}
				BankAtmStore.setContents(world, pos, ownerName, ownerUuid, snapshot);
				updateBankAtmVisual(world, pos);
			}

			@Override
			public boolean method_5443(class_1657 p) {
				if (!(p instanceof class_3222 sp)) return false;
				if (!sp.method_37908().method_8320(pos).method_27852(BANK_ATM_BLOCK)) return false;
				double cx = pos.method_10263() + 0.5;
				double cy = pos.method_10264() + 0.5;
				double cz = pos.method_10260() + 0.5;
				return sp.method_5649(cx, cy, cz) <= 64.0;
			}
		};

		List<class_1799> contents = BankAtmStore.getContents(world, pos);
		// Stored stacks go into slots 1 to 26, so at most 26 are loaded and slot 0 stays free for
		// the card.
		for (int i = 0; i < Math.min(contents.size(), container.method_5439() - 1); i++) {
			container.method_5447(i + 1, contents.get(i).method_7972());
		}

		class_3908 provider = new class_747((id, inventory, p) -> class_1707.method_19245(id, inventory, container), class_2561.method_43470("Bank ATM Deposit"));
		player.method_17355(provider);
		String ownerInfo = existingOwnerName == null || existingOwnerName.isBlank() ? "ATM kosong. Letak item bernilai untuk banker proses." : "Pemilik ATM: " + existingOwnerName + ".";
		player.method_7353(class_2561.method_43470("[BANK ATM] " + ownerInfo), true);
		player.method_7353(class_2561.method_43470("[BANK ATM] Slot kiri atas khas untuk Kad Bank. Letak kad untuk akses vault pemilik kad itu."), true);
		playBankAtmSound(world, pos, class_3417.field_15015.comp_349(), 0.35f, 1.3f);
		if (bankStaff) {
			player.method_7353(class_2561.method_43470("[BANK ATM] Berdiri dekat ATM ini dan guna tablet banker untuk simpan ke vault."), true);
		}
	}

	private void updateTrashCanVisual(class_1937 world, class_2338 pos) {
		if (world == null || pos == null) return;
		class_2680 state = world.method_8320(pos);
		if (!state.method_27852(TRASH_CAN_BLOCK)) return;

		boolean full = TrashCanStore.isFull(world, pos);
		// Blocks without a FULL property are left as they are.
		if (state.method_28498(TrashCanBlock.FULL)) {
			// Writes only when FULL actually changes, so unchanged contents cause no block update.
			if (state.method_11654(TrashCanBlock.FULL) != full) world.method_8652(pos, state.method_11657(TrashCanBlock.FULL, full), 3);
		}
	}

	private void updateBankAtmVisual(class_1937 world, class_2338 pos) {
		if (world == null || pos == null) return;
		class_2680 state = world.method_8320(pos);
		if (!state.method_27852(BANK_ATM_BLOCK)) return;

		boolean full = BankAtmStore.isFull(world, pos);
		if (state.method_28498(BankAtmBlock.FULL)) {
			if (state.method_11654(BankAtmBlock.FULL) != full) world.method_8652(pos, state.method_11657(BankAtmBlock.FULL, full), 3);
		}
	}

	private class_2338 findNearbyOwnedBankAtm(class_1937 world, class_2338 center, String targetNameRaw, int radius) {
		if (world == null || center == null) return null;
		// Target is trimmed and lowercased; a blank name returns null without scanning.
		String targetName = targetNameRaw == null ? "" : targetNameRaw.trim().toLowerCase(Locale.ROOT);
		if (targetName.isBlank()) return null;
		// Scans a cube of (2r+1)^3 positions, 1331 for radius 5, and returns the first match in y,
		// x, z order.
		for (int y = -radius; y <= radius; y++) {
			for (int x = -radius; x <= radius; x++) {
				for (int z = -radius; z <= radius; z++) {
					class_2338 pos = center.method_10069(x, y, z);
					if (!world.method_8320(pos).method_27852(BANK_ATM_BLOCK)) continue;
					if (targetName.equals(BankAtmStore.ownerNameKey(world, pos))) return pos;
				}
			}
		}
		return null;
	}

	private void playBankAtmSound(class_1937 world, class_2338 pos, class_3414 sound, float volume, float pitch) {
		if (world == null || pos == null || sound == null) return;
		world.method_8396(null, pos, sound, class_3419.field_15245, volume, pitch);
	}

	private int takeMedicQueueTicket(class_3222 player) {
		if (player == null) return 0;
		boolean staff = this.canUseMedicStaff(player);
		// Medic staff skip the rule that requires a medic counter within 4 blocks.
		if (!staff && !isNearCounter(player, MEDIC_COUNTER_BLOCK, 4)) {
			player.method_7353(class_2561.method_43470("[MEDIC] Sila guna kaunter medic untuk ambil nombor."), true);
			return 0;
		}
		int ticket = AGENCY_QUEUE.takeTicket("medic", player.method_5667());
		com.obvevia.idcardm.agency.AgencyQueueStore.Status st = AGENCY_QUEUE.status("medic");
		player.method_7353(class_2561.method_43470("[MEDIC] Nombor giliran anda: " + formatTicket(ticket) + " | Now serving: " + formatTicket(st.nowServing())), true);
		return 1;
	}

	private int callNextMedicQueue(class_3222 caller) {
		com.obvevia.idcardm.agency.AgencyQueueStore.CallResult result = AGENCY_QUEUE.callNext("medic");
		if (result.ticket() <= 0) {
			caller.method_7353(class_2561.method_43470("[MEDIC] Tiada pesakit dalam giliran."), true);
			return 0;
		}
		String msg = "[MEDIC] Now serving " + formatTicket(result.ticket()) + " | Waiting: " + result.waitingCount();
		MinecraftServer server = caller.method_51469().method_8503();
		if (server != null) {
			Set<UUID> viewers = this.collectAgencyQueueViewers(server, "medic");
			// The caller and the ticket owner get the broadcast even when they are not agency
			// members; the set keeps each player to one message.
			viewers.add(caller.method_5667());
			if (result.owner() != null) {
				viewers.add(result.owner());
			}
			for (UUID viewerId : viewers) {
				class_3222 viewer = server.method_3760().method_14602(viewerId);
				if (viewer == null) continue;
				viewer.method_7353(class_2561.method_43470(msg), true);
			}
			// The owner is messaged again after the broadcast, so the counter prompt is the last
			// thing the owner sees.
			if (result.owner() != null) {
				class_3222 owner = server.method_3760().method_14602(result.owner());
				if (owner != null) {
					owner.method_7353(class_2561.method_43470("[MEDIC] Sila ke kaunter sekarang: " + formatTicket(result.ticket())), true);
				}
			}
		}
		AuditLogger.log("medic_queue_next", caller.method_5477().getString(), "", "ticket=" + result.ticket() + ";waiting=" + result.waitingCount());
		return 1;
	}

	private String formatTicket(int ticket) {
		// Only positive tickets are shown, as "M-7"; zero or a negative value shows "-".
		return ticket > 0 ? "M-" + ticket : "-";
	}

	private String normalizeQueueAgency(String raw) {
		if (raw == null) return "";
		// Spaces and hyphens become underscores first, so "Pokemon League" reaches the alias check
		// as "pokemon_league".
		String v = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
		if (v.equals("sevene") || v.equals("shop")) v = "7e";
		if (v.equals("hospital") || v.equals("jkrk") || v.equals("klinik")) v = "medic";
		if (v.equals("pokemon_league")) v = "pokemon";
		if (v.equals("banker")) v = "bank";
		if (v.equals("lhdn") || v.equals("ssm") || v.equals("lhdnssm") || v.equals("lhdn/ssm")) v = "jpn";
		// Aliases are applied before lookup; core agencies win over service agencies, and an
		// unknown name gives "".
		String core = AgencyPermissionStore.normalizeCoreAgency(v);
		if (!core.isBlank()) return core;
		String service = AgencyServiceStore.normalizeAgency(v);
		return service.isBlank() ? "" : service;
	}

	private boolean isHospitalAgencyInput(String rawAgency) {
		return "medic".equals(AgencyServiceStore.normalizeAgency(rawAgency));
	}

	private boolean canManageQueueAgency(class_3222 player, String agency) {
		if (player == null || agency == null || agency.isBlank()) return false;
		// Permission level 2 passes for every agency without a membership check.
		if (player.method_5687(2)) return true;
		String core = AgencyPermissionStore.normalizeCoreAgency(agency);
		if (!core.isBlank()) return AgencyPermissionStore.canManageCoreAgency(player, core);
		return AgencyPermissionStore.canManageServiceAgency(player, agency);
	}

	private int takeAgencyQueueTicket(class_3222 player, String agency) {
		int ticket = AGENCY_QUEUE.takeTicket(agency, player.method_5667());
		com.obvevia.idcardm.agency.AgencyQueueStore.Status st = AGENCY_QUEUE.status(agency);
		player.method_7353(class_2561.method_43470("[QUEUE] " + agency.toUpperCase(Locale.ROOT) + " nombor anda: " + formatQueueTicket(agency, ticket) + " | Now: " + formatQueueTicket(agency, st.nowServing())), true);
		// Reports success only when a positive ticket was issued.
		return ticket > 0 ? 1 : 0;
	}

	private int callNextAgencyQueue(class_3222 caller, String agency) {
		com.obvevia.idcardm.agency.AgencyQueueStore.CallResult result = AGENCY_QUEUE.callNext(agency);
		if (result.ticket() <= 0) {
			caller.method_7353(class_2561.method_43470("[QUEUE] Tiada giliran untuk " + agency.toUpperCase(Locale.ROOT)), true);
			return 0;
		}
		String msg = "[QUEUE] " + agency.toUpperCase(Locale.ROOT) + " now serving " + formatQueueTicket(agency, result.ticket()) + " | Waiting: " + result.waitingCount();
		MinecraftServer server = caller.method_51469().method_8503();
		if (server != null) {
			Set<UUID> viewers = collectAgencyQueueViewers(server, agency);
			viewers.add(caller.method_5667());
			if (result.owner() != null) viewers.add(result.owner());
			for (UUID viewerId : viewers) {
				class_3222 viewer = server.method_3760().method_14602(viewerId);
				if (viewer != null) viewer.method_7353(class_2561.method_43470(msg), true);
			}
			if (result.owner() != null) {
				class_3222 owner = server.method_3760().method_14602(result.owner());
				if (owner != null) {
					owner.method_7353(class_2561.method_43470("[QUEUE] Sila ke kaunter " + agency.toUpperCase(Locale.ROOT) + " sekarang: " + formatQueueTicket(agency, result.ticket())), true);
				}
			}
		}
		AuditLogger.log("agency_queue_next", caller.method_5477().getString(), "", "agency=" + agency + ";ticket=" + result.ticket() + ";waiting=" + result.waitingCount());
		return 1;
	}

	private Set<UUID> collectAgencyQueueViewers(MinecraftServer server, String agency) {
		Set<UUID> viewers = new HashSet<>();
		if (server == null) return viewers;
		String core = AgencyPermissionStore.normalizeCoreAgency(agency);
		if (!core.isBlank()) {
			// Core agencies without a member list here get an empty set.
			Set<String> memberIds = switch (core) {
				case "polis" -> AgencyPermissionStore.listPolis();
				case "jpj" -> AgencyPermissionStore.listJpj();
				case "jpn" -> AgencyPermissionStore.listJpn();
				case "7e" -> AgencyPermissionStore.listSevenE();
				case "pokemon" -> AgencyPermissionStore.listPokemonLeague();
				default -> Set.<String>of();
			};
			for (String raw : memberIds) {
				// A malformed stored id is skipped so the other members are still notified.
				try {
					viewers.add(UUID.fromString(raw));
				}
				catch (Exception ignored) {
					// ignore malformed store entries
				}
			}
			return viewers;
		}
		for (String raw : AgencyPermissionStore.listServiceAgency(agency)) {
			try {
				viewers.add(UUID.fromString(raw));
			}
			catch (Exception ignored) {
				// ignore malformed store entries
			}
		}
		return viewers;
	}

	private String formatQueueTicket(String agency, int ticket) {
		if (ticket <= 0) return "-";
		// The agency is normalised first, so "hospital" with ticket 12 gives "M-12"; unknown
		// agencies use "Q".
		String prefix = switch (normalizeQueueAgency(agency)) {
			case "polis" -> "P";
			case "jpj" -> "J";
			case "jpn" -> "N";
			case "medic" -> "M";
			case "bomba" -> "B";
			case "mprk" -> "K";
			case "7e" -> "S";
			case "pokemon" -> "G";
			default -> "Q";
		};
		return prefix + "-" + ticket;
	}

	private int executeGiveCommand(CommandContext<class_2168> ctx) throws CommandSyntaxException {
		return this.executeGiveCommand(ctx.getSource(), class_2186.method_9315(ctx, "player"), StringArgumentType.getString(ctx, "type"));
	}

    /**
     * Resolves the argument to a fixed item first and only otherwise issues a card. Null becomes
     * "", and any text that matches no alias, including a misspelt item name, is passed to
     * CardStore as a card type rather than rejected.
     */
    private int executeGiveCommand(net.minecraft.class_2168 source, net.minecraft.class_3222 target, String rawTypeArg) {
        // Lowercasing with Locale.ROOT makes the aliases match whatever the server's default
        // locale is. For example, " JPJ_Tablet " becomes "jpj_tablet".
        String typeArg = rawTypeArg == null ? "" : rawTypeArg.trim().toLowerCase(java.util.Locale.ROOT);

        // An alias may appear in only one case, because Java rejects duplicate case labels. Keep
        // new aliases lowercase and trimmed, or they can never match.
        net.minecraft.class_1792 tabletToGive = switch (typeArg) {
            case "tablet", "admin_tablet" -> ADMIN_TABLET;
            case "idm_tablet", "menu_tablet" -> IDM_TABLET;
            case "jpj_tablet" -> JPJ_TABLET;
            case "jpn_tablet" -> JPN_TABLET;
            case "lhdn_tablet", "tax_tablet", "tablet_lhdn", "tablet_tax" -> LHDN_TABLET;
            case "siap_tablet", "sispa_tablet", "tablet_siap", "tablet_sispa" -> SIAP_TABLET;
            case "marriage_tablet", "kahwin_tablet" -> MARRIAGE_TABLET;
            case "masjid_tablet", "tablet_masjid", "masjid_tablet_kahwin" -> MASJID_TABLET;
            case "polis_tablet" -> POLIS_TABLET;
            case "7e_tablet", "sevene_tablet" -> SEVENE_TABLET;
            case "mm_tablet", "m&m_tablet", "fashion_tablet", "outfit_tablet" -> MM_TABLET;
            case "hr_tablet", "job_tablet", "ksm_tablet" -> HR_TABLET;
            case "medic_tablet", "hospital_tablet" -> MEDIC_TABLET;
            case "real_estate_tablet", "re_tablet", "housing_tablet" -> REAL_ESTATE_TABLET;
            case "rea_location_marker", "rea_marker", "house_marker", "lot_marker" -> REA_LOCATION_MARKER;
            case "bomba_tablet", "fire_tablet", "bomba" -> BOMBA_TABLET;
            case "mprk_tablet", "majlis_tablet", "trash_tablet", "mprk" -> MPRK_TABLET;
            case "election_tablet", "tablet_pilihanraya", "pilihanraya_tablet", "spr_tablet", "undi_tablet" -> ELECTION_TABLET;
            case "mahkamah_tablet", "judge_tablet", "hakim_tablet" -> MAHKAMAH_TABLET;
            case "banker_tablet", "bank_tablet" -> BANKER_TABLET;
            case "penjara_tablet", "prison_tablet", "penjara" -> PENJARA_TABLET;
            case "delivery_tablet", "logistik_tablet", "logistic_tablet", "llm_tablet", "supplier_tablet",
                 "pembekal_tablet", "delivery", "logistik", "logistic", "llm" -> DELIVERY_TABLET;
            case "rkstar_tablet", "media_tablet", "rkstar", "wartawan_tablet" -> RKSTAR_TABLET;
            case "vehicle_packer", "car_packer", "vehicle_silk", "packer" -> VEHICLE_PACKER;
            case "vehicle_packer_bengkel", "bengkel_vehicle_packer", "bengkel_packer", "workshop_packer", "master_packer" -> VEHICLE_PACKER_BENGKEL;
            case "bs_coin", "bscoin", "coin", "duit_bs" -> BS_COIN;
            // "rope" belongs to the hunter item; the drag rope only answers to its own aliases.
            case "hunter_pass", "hunter_item", "bounty_hunter_pass", "bounty_rope", "capture_rope", "rope" -> HUNTER_PASS;
            case "drag_rope", "player_drag_rope", "restraint_rope", "rope_drag", "tali_heret" -> DRAG_ROPE;
            case "radio", "portable_radio", "music_radio" -> RADIO;
            case "radio_block", "speaker_block", "boombox_block" -> RADIO_BLOCK_ITEM;
            case "bengkel_tablet", "workshop_tablet", "towing_tablet", "bengkel" -> BENGKEL_TABLET;
            case "7e_counter", "sevene_counter" -> SEVENE_COUNTER_ITEM;
            case "vending_machine", "7e_vending_machine" -> VENDING_MACHINE_ITEM;
            case "nomination_box", "candidate_box", "kotak_pencalonan", "election_nomination_box" -> NOMINATION_BOX_ITEM;
            case "election_billboard", "billboard_election", "billboard_undi", "election_board" -> ELECTION_BILLBOARD_ITEM;
            case "polis_counter" -> POLIS_COUNTER_ITEM;
            case "sispa_counter", "jpn_sispa_counter" -> SISPA_COUNTER_ITEM;
            case "jpj_counter" -> JPJ_COUNTER_ITEM;
            case "medic_counter", "hospital_counter" -> MEDIC_COUNTER_ITEM;
            case "ballot_box", "peti_undi", "election_ballot_box", "election_box" -> BALLOT_BOX_ITEM;
            case "trash_can", "trashcan", "mprk_trashcan" -> TRASH_CAN_ITEM;
            case "bank_atm", "atm", "bankatm" -> BANK_ATM_ITEM;
            case "punch_card", "kad_punch", "punchcard", "shift_punch_card" -> PUNCH_CARD_ITEM;
            case "teleport_terminal", "terminal_teleport", "terminal", "bas_terminal" -> TELEPORT_TERMINAL_ITEM;
            case "terminal_ticket", "tiket_terminal", "ticket_terminal", "bus_ticket", "tiket_bas" -> TERMINAL_TICKET;
            case "premium_terminal_ticket", "premium_ticket", "tiket_premium", "vip_terminal_ticket" -> PREMIUM_TERMINAL_TICKET;
            case "madani_terminal_pass_10", "madani_pass_10", "pass_madani_10", "madani10" -> MADANI_TERMINAL_PASS_10;
            case "madani_terminal_pass_20", "madani_pass_20", "pass_madani_20", "madani20" -> MADANI_TERMINAL_PASS_20;
            case "madani_terminal_pass_30", "madani_pass_30", "pass_madani_30", "madani30" -> MADANI_TERMINAL_PASS_30;
            case "rkian_terminal_pass_10", "rkian_pass_10", "pass_rkian_10", "rkian10" -> RKIAN_TERMINAL_PASS_10;
            case "rkian_terminal_pass_20", "rkian_pass_20", "pass_rkian_20", "rkian20" -> RKIAN_TERMINAL_PASS_20;
            case "rkian_terminal_pass_30", "rkian_pass_30", "pass_rkian_30", "rkian30" -> RKIAN_TERMINAL_PASS_30;
            case "tabung_masjid", "tabung", "masjid_tabung" -> TABUNG_MASJID_ITEM;
            default -> null;
        };
        if (tabletToGive != null) {
            target.method_31548().method_7394(new net.minecraft.class_1799(tabletToGive));
            // Echoes the alias as typed after normalising, not the registry id.
            source.method_9226(() -> net.minecraft.class_2561.method_43470("Gave " + typeArg + " to " + target.method_5477().getString()), false);
            return 1;
        }

        // Reached for every unmatched argument, so the type passed on is whatever
        // CardStore.normalizeType makes of it.
        String type = CardStore.normalizeType(typeArg);
        String cardId = CardStore.createOrReplaceCardFor(target, type);
        target.method_31548().method_7394(CardStore.createCardItem(cardId));
        source.method_9226(() -> net.minecraft.class_2561.method_43470("Gave card (" + type + ") to " + target.method_5477().getString()), false);
        return 1;
    }

    /**
     * Writes the playlist on the first radio findRadioStack returns. The target is left untouched
     * when no radio is found or the URL is refused.
     */
    private int setRadioUrl(net.minecraft.class_2168 source, net.minecraft.class_3222 target, String rawUrl) {
        if (target == null) return 0;

        net.minecraft.class_1799 radioStack = findRadioStack(target);
        if (radioStack.method_7960()) {
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Target tiada item radio dalam inventory."), false);
            return 0;
        }

        // On success the stack returned by findRadioStack is changed in place, so the radio the
        // player already holds is updated.
        boolean ok = com.obvevia.idcardm.item.RadioItem.setPlaylistUrl(radioStack, rawUrl);
        if (!ok) {
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] URL tidak sah. Guna http:// atau https://"), false);
            return 0;
        }

        // A blank value only gets here if setPlaylistUrl accepted it. The trim is repeated just to
        // choose between the "removed" and "set" messages.
        String normalized = rawUrl == null ? "" : rawUrl.trim();
        if (normalized.isBlank()) {
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Playlist URL dibuang untuk " + target.method_5477().getString()), false);
        } else {
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Playlist URL ditetapkan untuk " + target.method_5477().getString()), false);
        }
        return 1;
    }

    private int radioPanicStatus(net.minecraft.class_2168 source) {
        source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Panic mode: " + (radioEmergencyMute ? "ON" : "OFF")), false);
        return 1;
    }

    /**
     * Turning the mode on stops running streams at once. Turning it off only clears the flag and
     * restarts nothing.
     */
    private int radioPanicToggle(net.minecraft.class_2168 source, boolean enabled) {
        radioEmergencyMute = enabled;
        if (enabled) {
            flushRadioRuntime(source.method_9211());
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Panic mode ON. Semua stream runtime dihentikan."), false);
        } else {
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Panic mode OFF. Stream boleh berjalan semula."), false);
        }
        return 1;
    }

    /**
     * A soft flush stops runtime streams and keeps the config. A hard flush also clears the caches
     * and removes every RadioBlockStore entry.
     */
    private int radioFlush(net.minecraft.class_2168 source, boolean hard) {
        flushRadioRuntime(source.method_9211());

        if (hard) {
            clearRadioConfigCaches();
            // Walks a copy of the keys so that removing entries cannot disturb the key set being
            // iterated.
            for (String key : new ArrayList<>(RadioBlockStore.all().keySet())) {
                RadioBlockStore.remove(key);
            }
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Flush HARD selesai. Runtime + config radio dibersihkan."), false);
        } else {
            source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Flush runtime selesai. Config radio dikekalkan."), false);
        }
        return 1;
    }

    /**
     * Order matters here: streams stop first, then the caches are emptied, so the reload from the
     * store starts with no stale entries.
     */
    private int radioRefresh(net.minecraft.class_2168 source) {
        flushRadioRuntime(source.method_9211());
        clearRadioConfigCaches();
        loadRadioBlockConfigsFromStore();
        source.method_9226(() -> net.minecraft.class_2561.method_43470("[RADIO] Refresh selesai. Runtime reset + config reload dari store."), false);
        return 1;
    }

    /**
     * Search order is main hand, off hand, then field_7547 in index order, and the first radio
     * found wins. If there is none, field_8037 is returned, which callers detect with method_7960.
     */
    private net.minecraft.class_1799 findRadioStack(net.minecraft.class_3222 target) {
        net.minecraft.class_1799 main = target.method_6047();
        if (!main.method_7960() && main.method_31574(RADIO)) {
            return main;
        }

        net.minecraft.class_1799 off = target.method_6079();
        if (!off.method_7960() && off.method_31574(RADIO)) {
            return off;
        }

        for (net.minecraft.class_1799 stack : target.method_31548().field_7547) {
            if (!stack.method_7960() && stack.method_31574(RADIO)) {
                return stack;
            }
        }
        return net.minecraft.class_1799.field_8037;
    }

    /**
     * Slot 40 means the off hand here. Indexes 0 to field_7547.size() - 1 read that list; any
     * other value, negative included, returns field_8037, as does a slot that holds no radio.
     */
    private net.minecraft.class_1799 findRadioStackBySlot(net.minecraft.class_3222 target, int slot) {
        if (target == null) return net.minecraft.class_1799.field_8037;
        if (slot == 40) {
            net.minecraft.class_1799 off = target.method_6079();
            return !off.method_7960() && off.method_31574(RADIO) ? off : net.minecraft.class_1799.field_8037;
        }
        if (slot >= 0 && slot < target.method_31548().field_7547.size()) {
            net.minecraft.class_1799 stack = target.method_31548().field_7547.get(slot);
            return !stack.method_7960() && stack.method_31574(RADIO) ? stack : net.minecraft.class_1799.field_8037;
        }
        return net.minecraft.class_1799.field_8037;
    }

    /**
     * Always names a place to write: the license card first, then the id card, otherwise
     * "fallback" even if no fallback record exists yet. A null target gives "".
     */
    private String resolveJpjSummonsStorageTypeForAdd(net.minecraft.class_3222 target) {
        if (target == null) return "";
        IdCardData license = CardStore.getForPlayer(target, "license");
        if (license != null) return "license";
        IdCardData idCard = CardStore.getForPlayer(target, "id");
        if (idCard != null) return "id";
        return "fallback";
    }

    /**
     * Same preference as the add variant, but returns "" when there is no card and no fallback
     * record, so read paths can tell "nothing stored" apart from an empty fallback.
     */
    private String resolveJpjSummonsStorageTypeForExisting(net.minecraft.class_3222 target) {
        if (target == null) return "";
        IdCardData license = CardStore.getForPlayer(target, "license");
        if (license != null) return "license";
        IdCardData idCard = CardStore.getForPlayer(target, "id");
        if (idCard != null) return "id";
        return JpjSummonsFallbackStore.hasRecord(target.method_5667().toString()) ? "fallback" : "";
    }

    /**
     * The fallback store is keyed by the method_5667 string. On the card path a missing card reads
     * as 0, and the stored text goes through parseIntSafe.
     */
    private int getJpjSummonsUnpaid(net.minecraft.class_3222 target, String storageType) {
        if (target == null) return 0;
        // The storage type is trimmed and lowercased, so " Fallback " still selects the fallback
        // store.
        String normalized = storageType == null ? "" : storageType.trim().toLowerCase(java.util.Locale.ROOT);
        if ("fallback".equals(normalized)) {
            return JpjSummonsFallbackStore.unpaid(target.method_5667().toString());
        }
        IdCardData card = CardStore.getForPlayer(target, normalized);
        if (card == null) return 0;
        return parseIntSafe(card.fields.get("unpaid_summons"));
    }

    /**
     * A missing card or a missing "summons_details" field both read as "".
     */
    private String getJpjSummonsDetails(net.minecraft.class_3222 target, String storageType) {
        if (target == null) return "";
        String normalized = storageType == null ? "" : storageType.trim().toLowerCase(java.util.Locale.ROOT);
        if ("fallback".equals(normalized)) {
            return JpjSummonsFallbackStore.details(target.method_5667().toString());
        }
        IdCardData card = CardStore.getForPlayer(target, normalized);
        if (card == null) return "";
        return card.fields.getOrDefault("summons_details", "");
    }

    /**
     * Only the card path clamps: an unpaid of -3 is stored as "0". The fallback store receives
     * unpaid and details as given, along with the current method_5477 name.
     */
    private void setJpjSummonsState(net.minecraft.class_3222 target, String storageType, int unpaid, String details) {
        if (target == null) return;
        String normalized = storageType == null ? "" : storageType.trim().toLowerCase(java.util.Locale.ROOT);
        if ("fallback".equals(normalized)) {
            JpjSummonsFallbackStore.set(
                target.method_5667().toString(),
                target.method_5477().getString(),
                unpaid,
                details
            );
            return;
        }

        // Both fields go in one update so the count and the details are written together, in this
        // order.
        java.util.Map<String, String> updates = new java.util.LinkedHashMap<>();
        updates.put("unpaid_summons", Integer.toString(Math.max(0, unpaid)));
        updates.put("summons_details", details == null ? "" : details);
        CardStore.setFieldsForPlayer(target, normalized, updates);
    }

    /**
     * Editors are stored by method_5667, not by name. A null target returns 0 and changes nothing.
     */
    private int setEditorRole(net.minecraft.class_2168 source, net.minecraft.class_3222 target, boolean add) {
        if (target == null) return 0;
        if (add) {
            PermissionStore.addEditor(target.method_5667());
            source.method_9226(() -> net.minecraft.class_2561.method_43470("Added editor: " + target.method_5477().getString()), false);
        } else {
            PermissionStore.removeEditor(target.method_5667());
            source.method_9226(() -> net.minecraft.class_2561.method_43470("Removed editor: " + target.method_5477().getString()), false);
        }
        return 1;
    }

    private int listEditors(CommandContext<net.minecraft.class_2168> ctx) {
        // Names are joined with ", "; an empty list prints just "Editors: ".
        ctx.getSource().method_9226(() -> net.minecraft.class_2561.method_43470("Editors: " + String.join(", ", PermissionStore.listEditors())), false);
        return 1;
    }

    /**
     * The hidden and RP sets are kept disjoint: hiding removes the RP flag, and showing removes
     * both. Showing therefore returns the player to the default tab name, not to the RP name.
     */
    private int setTabNameHidden(class_2168 source, class_3222 target, boolean hidden) {
        if (target == null) return 0;
        if (hidden) {
            TAB_HIDDEN_PLAYERS.add(target.method_5667());
            TAB_RPNAME_PLAYERS.remove(target.method_5667());
        } else {
            TAB_HIDDEN_PLAYERS.remove(target.method_5667());
            TAB_RPNAME_PLAYERS.remove(target.method_5667());
        }
        applyTabNamePreference(target);
        source.method_9226(() -> class_2561.method_43470("[IDCardM] TAB name " + (hidden ? "hidden" : "shown") + " for " + target.method_5477().getString()), false);
        return 1;
    }

    /**
     * This clears the hidden flag so the RP name is not masked, because applyTabNamePreference
     * checks the hidden set first.
     */
    private int setTabNameRp(class_2168 source, class_3222 target) {
        if (target == null) return 0;
        TAB_HIDDEN_PLAYERS.remove(target.method_5667());
        TAB_RPNAME_PLAYERS.add(target.method_5667());
        applyTabNamePreference(target);
        source.method_9226(() -> class_2561.method_43470("[IDCardM] TAB name set to RP for " + target.method_5477().getString()), false);
        return 1;
    }

    /**
     * Precedence is hidden first, then the RP name, then null when the player is in neither set.
     */
    private void applyTabNamePreference(class_3222 player) {
        if (player == null) return;
        if (TAB_HIDDEN_PLAYERS.contains(player.method_5667())) {
            setTabListDisplayNameCompat(player, class_2561.method_43470(" "));
            return;
        }
        if (TAB_RPNAME_PLAYERS.contains(player.method_5667())) {
            // A null profile, a null rpName or a blank rpName all fall back to the name from
            // method_7334(). This means the tab entry is never set to empty text through this
            // branch.
            PlayerProfileStore.ProfileSnapshot profile = PlayerProfileStore.ensurePlayer(player);
            String rpName = profile == null ? "" : profile.rpName();
            String value = rpName == null ? "" : rpName.trim();
            if (value.isBlank()) value = player.method_7334().getName();
            setTabListDisplayNameCompat(player, class_2561.method_43470(value));
            return;
        }
        setTabListDisplayNameCompat(player, null);
    }

    private void setTabListDisplayNameCompat(class_3222 player, class_2561 value) {
        // Resolved reflectively: tries setTabListDisplayName first, then setTabListName.
        try {
            Method legacy = player.getClass().getMethod("setTabListDisplayName", class_2561.class);
            legacy.invoke(player, value);
            return;
        } catch (Exception ignored) {
        }
        try {
            Method modern = player.getClass().getMethod("setTabListName", class_2561.class);
            modern.invoke(player, value);
        } catch (Exception ignored) {
            // No-op: fallback for environments missing both APIs.
        }
    }

    private int setNametagHidden(class_2168 source, class_3222 target, boolean hidden) {
        source.method_9213(class_2561.method_43470("[IDCardM] Nametag command is temporarily disabled."));
        return 0;
    }

    private int setNametagRp(class_2168 source, class_3222 target) {
        source.method_9213(class_2561.method_43470("[IDCardM] Nametag command is temporarily disabled."));
        return 0;
    }

    /**
     * This clears both nametag sets and removes every member from the idcardm_hidden_tag team. It
     * then reapplies each online player's name tag from their profile, passing "" when there is no
     * profile.
     */
    private void refreshHiddenNametagTeam(MinecraftServer server) {
        if (server == null) return;
        class_2995 scoreboard = server.method_3845();
        class_268 team = scoreboard.method_1153("idcardm_hidden_tag");
        NAMETAG_HIDDEN_PLAYERS.clear();
        NAMETAG_RPNAME_PLAYERS.clear();
        if (team != null) {
            // It iterates over a copy of the member list so that removals during the loop do not
            // touch the collection being walked.
            for (String member : new ArrayList<>(team.method_1204())) {
                scoreboard.method_1157(member, team);
            }
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            PlayerProfileStore.ProfileSnapshot profile = PlayerProfileStore.ensurePlayer(player);
            applyNameTag(player, profile == null ? "" : profile.rpName());
        }
    }

    private void sendRuntimeConfigTo(class_3222 target, boolean ok, String status) {
        RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();
        // The payload takes its values by position and many neighbouring arguments are booleans.
        // Reordering this list or the constructor would silently swap settings rather than fail to
        // compile. A null status is sent as "".
        ServerPlayNetworking.send(target, new AdminRuntimeConfigS2CPayload(
                ok,
                status == null ? "" : status,
                cfg.replaceNametagWithRpName(),
                cfg.enableWantedOverlay(),
                cfg.autoIssueIdWhenNoJpn(),
                cfg.requireGuidebookForAutoIssue(),
                cfg.enableWelcomePopup(),
                cfg.allowFly(),
                cfg.idleAfkTimeout(),
                cfg.halfHealthOnSpawn(),
                cfg.disableHealingFromFood(),
                cfg.enableBroadcastCooldown(),
                cfg.blockPokemonSpawnNearElection(),
                cfg.enableCobblemonBountyEvents(),
                cfg.enablePlayerBountyEvents(),
                cfg.enableBombaFireEvents(),
                cfg.enableMedicIncidentEvents(),
                cfg.enableWeeklyTaxSeason(),
                cfg.weeklyTaxThresholdLow(),
                cfg.weeklyTaxThresholdMid(),
                cfg.weeklyTaxRateLow(),
                cfg.weeklyTaxRateMid(),
                cfg.weeklyTaxRateHigh(),
                cfg.taxDueDays(),
                cfg.seveneCatalogCsv(),
                buildAdminEventSummary(target.method_51469().method_8503()),
                buildIntegrationSummary()
        ));
    }

    private void applyConfiguredFlightToAll(MinecraftServer server) {
        if (server == null) return;
        for (class_3222 player : server.method_3760().method_14571()) {
            applyConfiguredFlight(player);
        }
    }

    /**
     * Players for whom method_7337() or method_7325() is true are left untouched. field_7479 is
     * forced false only when flight is disallowed. When flight is allowed, only field_7478
     * changes. method_7355() runs in both cases.
     */
    private void applyConfiguredFlight(class_3222 player) {
        if (player == null || player.method_7337() || player.method_7325()) return;
        boolean allowFly = RuntimeConfigStore.snapshot().allowFly();
        player.method_31549().field_7478 = allowFly;
        if (!allowFly) player.method_31549().field_7479 = false;
        player.method_7355();
    }

    private void applyConfiguredNaturalRegeneration(MinecraftServer server) {
        if (server == null) return;
        // The rule is set to the negation of disableHealingFromFood, so it is true when food
        // healing is allowed.
        boolean allowFoodHealing = !RuntimeConfigStore.snapshot().disableHealingFromFood();
        ((class_1928.class_4310) server.method_3767().method_20746(class_1928.field_19395)).method_20758(allowFoodHealing, server);
    }

    private void applyConfiguredIdleAfkTimeout(MinecraftServer server) {
        if (server == null) return;
        // The value is in minutes: 10 when idleAfkTimeout is on, otherwise 0.
        int idleTimeoutMinutes = RuntimeConfigStore.snapshot().idleAfkTimeout() ? 10 : 0;
        server.method_3803(idleTimeoutMinutes);
    }

    private String buildIntegrationSummary() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("Commerce: BSRoleplay " + onOff(FabricLoader.getInstance().isModLoaded("bsroleplay"))
                + " | Spud's Shops " + onOff(FabricLoader.getInstance().isModLoaded("spuds_shops")));
        lines.add("Medical: Medic! " + onOff(FabricLoader.getInstance().isModLoaded("medic"))
                + " | Fire Extinguisher " + onOff(FabricLoader.getInstance().isModLoaded("fire_extinguisher")));
        lines.add("Cosmetic: Accessories " + onOff(FabricLoader.getInstance().isModLoaded("accessories"))
                + " | SimpleHats " + onOff(FabricLoader.getInstance().isModLoaded("simplehats")));
        lines.add("Support: Trinkets " + onOff(FabricLoader.getInstance().isModLoaded("trinkets"))
                + " | Cobblemon " + onOff(FabricLoader.getInstance().isModLoaded("cobblemon")));
        lines.add("Systems: Automobility " + onOff(FabricLoader.getInstance().isModLoaded("automobility"))
                + " | VoiceChat " + onOff(FabricLoader.getInstance().isModLoaded("voicechat")));
        lines.add("Safety: Broadcast cooldown " + onOff(RuntimeConfigStore.snapshot().enableBroadcastCooldown())
                + " | Pokemon-block pilihan raya " + onOff(RuntimeConfigStore.snapshot().blockPokemonSpawnNearElection()));
        lines.add("Currency auto: " + currentPreferredCurrencyItem());
        return String.join("\n", lines);
    }

    private String buildAdminEventSummary(MinecraftServer server) {
        List<String> lines = new ArrayList<>();
        RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();
        lines.add("Auto: Cobblemon " + onOff(cfg.enableCobblemonBountyEvents())
                + " | Player " + onOff(cfg.enablePlayerBountyEvents())
                + " | Bomba " + onOff(cfg.enableBombaFireEvents())
                + " | Medic " + onOff(cfg.enableMedicIncidentEvents()));
        lines.add("Cobblemon: " + describeCobblemonBounty(server));
        lines.add("Player: " + describePlayerBounty(server));
        lines.add("Bomba: " + describeBombaFireEvent(server));
        lines.add("Medic: " + describeMedicIncident(server));
        return String.join("\n", lines);
    }

    private String describeCobblemonBounty(MinecraftServer server) {
        if (activeCobblemonBounty == null || server == null) return "IDLE";
        return "ACTIVE " + activeCobblemonBounty.species() + " | left " + eventSecondsLeft(server, activeCobblemonBounty.expireTick()) + "s";
    }

    private String describePlayerBounty(MinecraftServer server) {
        if (activePlayerBounty == null || server == null) return "IDLE";
        String target = activePlayerBounty.targetName() == null ? "-" : activePlayerBounty.targetName();
        return "ACTIVE " + target + " | left " + eventSecondsLeft(server, activePlayerBounty.expireTick()) + "s";
    }

    private String describeBombaFireEvent(MinecraftServer server) {
        if (activeBombaFireEvent == null || server == null) return "IDLE";
        String victim = activeBombaFireEvent.victimName() == null || activeBombaFireEvent.victimName().isBlank()
                ? "-"
                : activeBombaFireEvent.victimName();
        return "ACTIVE victim=" + victim
                + " | cleared " + activeBombaFireEvent.clearedSpots().size() + "/" + activeBombaFireEvent.spots().size()
                + " | left " + eventSecondsLeft(server, activeBombaFireEvent.expireTick()) + "s";
    }

    private String describeMedicIncident(MinecraftServer server) {
        if (activeMedicIncident == null || server == null) return "IDLE";
        String mode = activeMedicIncident.collabWithBomba() ? "COLLAB" : "SOLO";
        return "ACTIVE " + activeMedicIncident.victimName()
                + " | " + mode
                + " | left " + eventSecondsLeft(server, activeMedicIncident.expireTick()) + "s";
    }

    /**
     * This divides the ticks left by 20 and clamps the result at 0 before narrowing to int. For
     * example, 1250 ticks left gives 62, because integer division truncates. An expireTick already
     * passed gives 0.
     */
    private int eventSecondsLeft(MinecraftServer server, long expireTick) {
        if (server == null) return 0;
        return (int) Math.max(0L, (expireTick - server.method_3780()) / 20L);
    }

    private String handleAdminEventControl(class_3222 source, String rawKey) {
        if (source == null) return null;
        MinecraftServer server = source.method_51469().method_8503();
        // Keys are trimmed and lowercased with Locale.ROOT, so matching ignores case and does not
        // depend on the server locale. A null or unknown key returns null, which callers can tell
        // apart from a result message. A null source also returns null.
        String key = rawKey == null ? "" : rawKey.trim().toLowerCase(Locale.ROOT);
        return switch (key) {
            case "stop_cobblemon_bounty" -> stopActiveCobblemonBounty(server) ? "Cobblemon bounty dihentikan." : "Tiada cobblemon bounty aktif.";
            case "stop_player_bounty" -> stopActivePlayerBounty(server) ? "Player bounty dihentikan." : "Tiada player bounty aktif.";
            case "stop_bomba_fire" -> stopActiveBombaFireEvent(server) ? "Event kebakaran BOMBA dihentikan." : "Tiada event kebakaran BOMBA aktif.";
            case "stop_medic_incident" -> stopActiveMedicIncident(server) ? "Insiden Medic dihentikan." : "Tiada insiden Medic aktif.";
            case "stop_all_tracked_events" -> stopAllTrackedEvents(server) ? "Semua tracked event aktif dihentikan." : "Tiada tracked event aktif untuk dihentikan.";
            case "force_clear_glow" -> {
                int cleared = forceClearGlowForAll(server);
                yield "Glow dibersihkan untuk " + cleared + " player online.";
            }
            default -> null;
        };
    }

    private boolean stopActiveCobblemonBounty(MinecraftServer server) {
        if (activeCobblemonBounty == null || server == null) return false;
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p == null) continue;
            clearBountyPopup(p);
        }
        activeCobblemonBounty = null;
        return true;
    }

    private boolean stopActivePlayerBounty(MinecraftServer server) {
        if (activePlayerBounty == null || server == null) return false;
        // The target is looked up before activePlayerBounty is nulled, because its targetId is no
        // longer reachable afterwards. If the target is offline, the lookup gives null and the
        // quicktime stop and glow sync are skipped.
        class_3222 target = server.method_3760().method_14602(activePlayerBounty.targetId());
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p == null) continue;
            clearBountyPopup(p);
        }
        activePlayerBounty = null;
        // activePlayerBounty is already null when syncTrackedGlowState(target) runs.
        if (target != null) {
            sendStruggleQuicktimeStop(target);
            syncTrackedGlowState(target);
        }
        return true;
    }

    private boolean stopActiveBombaFireEvent(MinecraftServer server) {
        if (activeBombaFireEvent == null || server == null) return false;
        // The event is kept in a local because the field is nulled before the victim is handled.
        // Only spots that still hold field_17350 are set to field_10124, so other blocks placed
        // there since are kept. If the level cannot be resolved, no blocks are touched, but the
        // event is still cleared.
        BombaFireEventState event = activeBombaFireEvent;
        class_3218 level = resolveBombaFireLevel(server, event.dimensionId());
        if (level != null) {
            for (class_2338 spot : event.spots()) {
                if (spot == null) continue;
                if (level.method_8320(spot).method_27852(class_2246.field_17350)) {
                    level.method_8652(spot, class_2246.field_10124.method_9564(), 3);
                }
            }
        }
        class_3222 victim = event.victimId() == null ? null : server.method_3760().method_14602(event.victimId());
        activeBombaFireEvent = null;
        if (victim != null) {
            victim.method_5646();
            victim.method_20803(0);
            syncTrackedGlowState(victim);
        }
        // A collab medic incident is tied to this fire event and is ended with it. A SOLO incident
        // stays active.
        if (activeMedicIncident != null && activeMedicIncident.collabWithBomba()) {
            clearActiveMedicIncident(server, false, "Event dihentikan admin.");
        }
        return true;
    }

    private boolean stopActiveMedicIncident(MinecraftServer server) {
        if (activeMedicIncident == null || server == null) return false;
        clearActiveMedicIncident(server, false, "Event dihentikan admin.");
        return true;
    }

    /**
     * This uses |= rather than || so that every stop method runs even after an earlier one reports
     * a change. When the Bomba stop also clears a collab medic incident, the medic stop then
     * returns false, but changed is already true.
     */
    private boolean stopAllTrackedEvents(MinecraftServer server) {
        boolean changed = false;
        changed |= stopActiveCobblemonBounty(server);
        changed |= stopActivePlayerBounty(server);
        changed |= stopActiveBombaFireEvent(server);
        changed |= stopActiveMedicIncident(server);
        return changed;
    }

    /**
     * This counts every non-null online player, whether or not they had the glow set before.
     */
    private int forceClearGlowForAll(MinecraftServer server) {
        if (server == null) return 0;
        int count = 0;
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player == null) continue;
            player.method_5834(false);
            count++;
        }
        return count;
    }

    /**
     * The bsroleplay coin is preferred whenever that mod is loaded at call time.
     */
    private String currentPreferredCurrencyItem() {
        return FabricLoader.getInstance().isModLoaded("bsroleplay")
                ? "bsroleplay:copper_coin"
                : "idcardm:bs_coin";
    }

    private String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    private void openMprkStorageMenu(class_3222 requester) {
        if (requester == null) return;
        int slots = 54;
        UUID playerId = requester.method_5667();
        List<class_1799> initial = MprkTrashInventoryStore.toStacks(playerId, 54);
        // Every change to the container saves a copy of each non-empty stack in slot order and
        // drops empty slots. Items therefore shift toward slot 0 after a save. For example, a
        // stack left alone in slot 10 comes back in slot 0 on the next open.
        class_1277 container = new class_1277(54) {
            @Override
            public void method_5431() {
                super.method_5431();
                List<class_1799> snapshot = new ArrayList<>();
                for (int i = 0; i < method_5439(); i++) {
                    class_1799 stack = method_5438(i);
                    if (!stack.method_7960()) snapshot.add(stack.method_7972());
                }
                MprkTrashInventoryStore.fromStacks(playerId, snapshot);
            }
        };
        // Stacks are copied into the container so it never shares stack objects with the list from
        // MprkTrashInventoryStore. The i < 54 bound ignores extra entries if the store returns
        // more than the container holds.
        for (int i = 0; i < initial.size() && i < 54; i++) {
            container.method_5447(i, initial.get(i).method_7972());
        }
        class_3908 provider = new class_747((syncId, inv, p) -> class_1707.method_19247(syncId, inv, container), class_2561.method_43470("MPRK Storan Sampah"));
        requester.method_17355(provider);
        requester.method_7353(class_2561.method_43470("[MPRK] Buka storan khas. Semak item dulu sebelum clear."), true);
    }

    private void sendServiceAgencyStaffList(class_3222 requester, String agency) {
        String normalized = agency == null ? "" : agency.trim().toLowerCase(Locale.ROOT);
        Set<String> members = AgencyPermissionStore.listServiceAgency(normalized);
        Map<String, Integer> ranks = AgencyPermissionStore.listServiceAgencyRanks(normalized);
        Set<String> leaders = AgencyPermissionStore.listServiceAgencyLeaders(normalized);
        requester.method_43496(class_2561.method_43470("[HR] Staff list agency: " + normalized + " total=" + members.size()));
        if (members.isEmpty()) {
            requester.method_43496(class_2561.method_43470("[HR] Tiada staff."));
            return;
        }
        for (String uuid : members) {
            // Members with no stored rank are treated as rank 1.
            int rank = ranks.getOrDefault(uuid, 1);
            boolean leader = leaders.contains(uuid);
            String title = hrRankTitle(normalized, rank);
            requester.method_43496(class_2561.method_43470(formatHrStaffLine(requester.method_51469().method_8503(), uuid, title, rank, leader)));
        }
    }

    /**
     * On failure only the status is shown. On success the status follows the lines only if it is
     * non-blank, so an ok result must carry a non-null status.
     */
    private void sendAnyAgencyPlayerList(class_3222 requester, String agencyRaw) {
        HrListResult result = buildHrListResult(requester.method_51469().method_8503(), agencyRaw);
        if (!result.ok()) {
            requester.method_43496(class_2561.method_43470(result.status()));
            return;
        }
        requester.method_43496(class_2561.method_43470(result.summary()));
        for (String line : result.lines()) {
            requester.method_43496(class_2561.method_43470(line));
        }
        if (!result.status().isBlank()) {
            requester.method_43496(class_2561.method_43470(result.status()));
        }
    }

    private void sendCoreAgencyStaffList(class_3222 requester, String agency) {
        String core = AgencyPermissionStore.normalizeCoreAgency(agency);
        Set<String> members = switch (core) {
            case "jpn" -> AgencyPermissionStore.listJpn();
            case "lhdn" -> AgencyPermissionStore.listLhdn();
            case "sispa" -> AgencyPermissionStore.listSispa();
            case "jpj" -> AgencyPermissionStore.listJpj();
            case "polis" -> AgencyPermissionStore.listPolis();
            case "7e" -> AgencyPermissionStore.listSevenE();
            case "pokemon" -> AgencyPermissionStore.listPokemonLeague();
            // An unrecognised core agency lists no members and reports "Tiada staff".
            default -> Set.of();
        };
        Map<String, Integer> ranks = AgencyPermissionStore.listCoreAgencyRanks(core);
        Set<String> leaders = AgencyPermissionStore.listCoreAgencyLeaders(core);
        requester.method_43496(class_2561.method_43470("[HR] " + core.toUpperCase(Locale.ROOT) + " list total=" + members.size()));
        if (members.isEmpty()) {
            requester.method_43496(class_2561.method_43470("[HR] Tiada staff."));
            return;
        }
        for (String id : members) {
            int rank = ranks.getOrDefault(id, 1);
            boolean leader = leaders.contains(id);
            String title = hrRankTitle(core, rank);
            requester.method_43496(class_2561.method_43470(formatHrStaffLine(requester.method_51469().method_8503(), id, title, rank, leader)));
        }
    }

    /**
     * Core agency names take priority. Only a blank core result falls back to AgencyServiceStore's
     * normalisation of the raw input.
     */
    private String normalizeManagedAgency(String raw) {
        String core = AgencyPermissionStore.normalizeCoreAgency(raw);
        if (!core.isBlank()) return core;
        return AgencyServiceStore.normalizeAgency(raw);
    }

    private CompletableFuture<Suggestions> suggestServiceAgencyIds(
            CommandContext<net.minecraft.class_2168> ctx,
            SuggestionsBuilder builder) {
        java.util.Set<String> ids = new java.util.TreeSet<>(AgencyServiceStore.allAgencies());
        ids.add("medic");
        ids.add("jkrk");
        ids.add("re");
        ids.add("real_estate");
        ids.add("jakim");
        ids.add("lhdn");
        ids.add("ssm");
        ids.add("workshop");
        ids.add("towing");
        ids.add("llm");
        ids.add("supplier");
        ids.add("pembekal");
        ids.add("logistik");
        ids.add("logistic");
        ids.add("pru");
        ids.add("election");
        ids.add("spr");
        for (String id : ids) {
            builder.suggest(id);
        }
        return builder.buildFuture();
    }

    private CompletableFuture<Suggestions> suggestManagedAgencyIds(
            CommandContext<net.minecraft.class_2168> ctx,
            SuggestionsBuilder builder) {
        java.util.Set<String> ids = new java.util.TreeSet<>(AgencyServiceStore.allAgencies());
        ids.addAll(java.util.Set.of(
                "jpn", "lhdn", "tax", "ssm", "sispa", "siap",
                "jpj", "polis", "7e", "pokemon",
                "medic", "jkrk", "re", "real_estate"
        ));
        ids.addAll(java.util.Set.of("logistik", "logistic", "llm", "supplier", "pembekal"));
        ids.addAll(java.util.Set.of("pru", "election", "spr"));
        for (String id : ids) {
            builder.suggest(id);
        }
        return builder.buildFuture();
    }

    private void sendAgencyList(net.minecraft.class_2168 source) {
        java.util.List<String> allowed = java.util.List.of(
                "jpn", "lhdn", "sispa", "jpj", "polis", "7e", "pokemon",
                "medic", "mprk", "pru", "mahkamah", "masjid", "bomba", "bengkel", "bank",
                "jkr", "penjara", "perumahan", "pekerjaan", "logistik"
        );
        source.method_9226(() -> class_2561.method_43470("Role boleh guna: " + String.join(", ", allowed)), false);
        source.method_9226(() -> class_2561.method_43470("Alias: hospital/jkrk/klinik->medic, banker->bank, tax/ssm->lhdn, siap->sispa, judge/hakim->mahkamah, jakim->masjid, re/real_estate->perumahan, workshop/towing->bengkel, llm/logistic/supplier/pembekal->logistik, election/spr->pru"), false);
        source.method_9226(() -> class_2561.method_43470("Contoh: /idcardm agency medic add <player> | /idcardm agency bank add <player>"), false);
        source.method_9226(() -> class_2561.method_43470("Nota: banker tablet sekarang di bawah agency bank."), false);
    }

    private boolean canUseAgency(net.minecraft.class_3222 player, String raw) {
        if (player == null) {
            return false;
        }
        if (player.method_5687(2)) {
            return true;
        }
        String coreAgency = AgencyPermissionStore.normalizeCoreAgency(raw);
        if (!coreAgency.isBlank()) {
            return switch (coreAgency) {
                case "jpn" -> AgencyPermissionStore.canUseJpn(player);
                case "lhdn" -> AgencyPermissionStore.canUseLhdn(player);
                case "sispa" -> AgencyPermissionStore.canUseSispa(player);
                case "jpj" -> AgencyPermissionStore.canUseJpj(player);
                case "polis" -> AgencyPermissionStore.canUsePolis(player);
                case "7e" -> AgencyPermissionStore.canUseSevenE(player);
                case "pokemon" -> AgencyPermissionStore.canUsePokemonLeague(player);
                default -> false;
            };
        }
        return AgencyPermissionStore.canUseServiceAgency(player, raw);
    }

    private boolean canManageAgency(net.minecraft.class_3222 player, String raw) {
        if (player == null) {
            return false;
        }
        if (player.method_5687(2)) {
            return true;
        }
        // Staff of the "pekerjaan" agency may manage every agency.
        if (AgencyPermissionStore.canUseServiceAgency(player, "pekerjaan")
                || AgencyPermissionStore.canManageServiceAgency(player, "pekerjaan")) {
            return true;
        }
        String coreAgency = AgencyPermissionStore.normalizeCoreAgency(raw);
        if (!coreAgency.isBlank()) {
            return AgencyPermissionStore.canManageCoreAgency(player, coreAgency);
        }
        return AgencyPermissionStore.canManageServiceAgency(player, raw);
    }

    private int handleStaffWeekNominate(
            net.minecraft.class_3222 requester,
            String agencyRaw,
            net.minecraft.class_3222 target,
            String reasonRaw
    ) {
        if (requester == null || target == null) {
            return 0;
        }
        String agency = normalizeManagedAgency(agencyRaw);
        if (agency.isBlank()) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Agency tak sah."));
            return 0;
        }
        if (!canManageAgency(requester, agency)) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Hanya ketua agensi/admin boleh calonkan."));
            return 0;
        }

        if (!canUseAgency(target, agency)) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Staff tiada role dalam agency ini."));
            return 0;
        }

        String reason = reasonRaw == null ? "" : reasonRaw.trim();
        AgencyStaffWeekStore.Nomination saved = AgencyStaffWeekStore.nominate(
                agency,
                target.method_5667().toString(),
                target.method_5477().getString(),
                requester.method_5667().toString(),
                requester.method_5477().getString(),
                reason,
                System.currentTimeMillis()
        );
        if (saved == null) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Gagal simpan pencalonan."));
            return 0;
        }

        String agencyName = ShiftStore.displayAgencyName(agency);
        String title = "[STAFF OF THE WEEK] " + agencyName;
        String details = target.method_5477().getString() + " dicalonkan oleh " + requester.method_5477().getString()
                + (reason.isBlank() ? "" : " | sebab: " + reason);
        pushAgencyInbox(requester.method_51469().method_8503(), agency, title, details);

        requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Calon diset: " + target.method_5477().getString() + " (" + agencyName + ")."));
        target.method_43496(class_2561.method_43470("[STAFF-WEEK] Anda dicalonkan untuk " + agencyName + " oleh " + requester.method_5477().getString() + "."));
        AuditLogger.log("staff_week_nominate", requester.method_5477().getString(), target.method_5477().getString(), "agency=" + agency + ";reason=" + reason);
        return 1;
    }

    private int handleStaffWeekShow(net.minecraft.class_3222 requester, String agencyRaw) {
        if (requester == null) {
            return 0;
        }
        String agency = normalizeManagedAgency(agencyRaw);
        if (agency.isBlank()) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Agency tak sah."));
            return 0;
        }
        if (!canUseAgency(requester, agency) && !canManageAgency(requester, agency)) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Tiada akses untuk agency ini."));
            return 0;
        }
        AgencyStaffWeekStore.Nomination n = AgencyStaffWeekStore.findCurrent(agency);
        String agencyName = ShiftStore.displayAgencyName(agency);
        if (n == null) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] " + agencyName + ": belum ada calon minggu ini."));
            java.util.List<ShiftStore.WeeklyStaffEntry> recommended = ShiftStore.topWeeklyStaff(agency, 1);
            if (!recommended.isEmpty()) {
                ShiftStore.WeeklyStaffEntry r = recommended.get(0);
                requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Cadangan auto: " + r.playerName() + " | jam minggu " + formatShiftMinutes(r.weeklyMinutes())));
            }
            return 1;
        }
        String t = formatEpochMs(n.nominatedAtMs);
        requester.method_43496(class_2561.method_43470(
                "[STAFF-WEEK] " + agencyName + ": " + n.staffName + " | dicalonkan oleh " + n.leaderName
                        + (n.reason == null || n.reason.isBlank() ? "" : " | sebab: " + n.reason)
                        + " | tarikh: " + t
        ));
        return 1;
    }

    private int handleStaffWeekClear(net.minecraft.class_3222 requester, String agencyRaw) {
        if (requester == null) {
            return 0;
        }
        String agency = normalizeManagedAgency(agencyRaw);
        if (agency.isBlank()) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Agency tak sah."));
            return 0;
        }
        if (!canManageAgency(requester, agency)) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Hanya ketua agensi/admin boleh clear."));
            return 0;
        }
        boolean removed = AgencyStaffWeekStore.clearAgency(agency);
        if (!removed) {
            requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Tiada calon aktif untuk dibuang."));
            return 0;
        }
        String agencyName = ShiftStore.displayAgencyName(agency);
        pushAgencyInbox(requester.method_51469().method_8503(), agency, "[STAFF OF THE WEEK] " + agencyName, "Pencalonan minggu ini telah dibersihkan.");
        requester.method_43496(class_2561.method_43470("[STAFF-WEEK] Calon minggu ini dibersihkan untuk " + agencyName + "."));
        AuditLogger.log("staff_week_clear", requester.method_5477().getString(), "", "agency=" + agency);
        return 1;
    }

    private String formatEpochMs(long epochMs) {
        if (epochMs <= 0L) {
            return "-";
        }
        try {
            java.time.format.DateTimeFormatter f = java.time.format.DateTimeFormatter.ofPattern("dd/MM HH:mm");
            return f.format(java.time.Instant.ofEpochMilli(epochMs).atZone(java.time.ZoneId.systemDefault()).toLocalDateTime());
        } catch (Exception ignored) {
            return "-";
        }
    }

    private boolean applyHrAction(
            net.minecraft.class_3222 source,
            String action,
            String agency,
            HrTargetRef target
    ) {
        String core = AgencyPermissionStore.normalizeCoreAgency(agency);
        if (!core.isBlank()) {
            return applyHrActionCore(source, action, core, target);
        }
        return applyHrActionService(source, action, agency, target);
    }

    private boolean applyHrActionService(
            net.minecraft.class_3222 source,
            String action,
            String agency,
            HrTargetRef target
    ) {
        String targetName = target.name();
        switch (action) {
            case "assign" -> {
                AgencyPermissionStore.addServiceAgency(agency, target.uuid());
                source.method_43496(class_2561.method_43470("[HR] Staff assigned: " + targetName + " -> " + agency));
                return true;
            }
            case "fire" -> {
                AgencyPermissionStore.removeServiceAgency(agency, target.uuid());
                source.method_43496(class_2561.method_43470("[HR] Staff removed: " + targetName + " from " + agency));
                return true;
            }
            case "promote" -> {
                int rank = AgencyPermissionStore.promoteServiceAgency(agency, target.uuid());
                String title = hrRankTitle(agency, rank);
                source.method_43496(class_2561.method_43470("[HR] Promote " + targetName + " ke " + title + " [R" + rank + "] (" + agency + ")"));
                return true;
            }
            case "demote" -> {
                int rank = AgencyPermissionStore.demoteServiceAgency(agency, target.uuid());
                String title = hrRankTitle(agency, rank);
                source.method_43496(class_2561.method_43470("[HR] Demote " + targetName + " ke " + title + " [R" + rank + "] (" + agency + ")"));
                return true;
            }
            case "set_leader" -> {
                AgencyPermissionStore.setServiceAgencyLeader(agency, target.uuid(), true);
                source.method_43496(class_2561.method_43470("[HR] Ketua agensi ditetapkan: " + targetName + " (" + agency + ")"));
                return true;
            }
            case "unset_leader" -> {
                AgencyPermissionStore.setServiceAgencyLeader(agency, target.uuid(), false);
                source.method_43496(class_2561.method_43470("[HR] Ketua agensi dibuang: " + targetName + " (" + agency + ")"));
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private boolean applyHrActionCore(
            net.minecraft.class_3222 source,
            String action,
            String agency,
            HrTargetRef target
    ) {
        String targetName = target.name();
        switch (action) {
            case "assign" -> {
                addCoreAgencyMember(agency, target.uuid());
                source.method_43496(class_2561.method_43470("[HR] Staff assigned: " + targetName + " -> " + agency));
                return true;
            }
            case "fire" -> {
                removeCoreAgencyMember(agency, target.uuid());
                source.method_43496(class_2561.method_43470("[HR] Staff removed: " + targetName + " from " + agency));
                return true;
            }
            case "promote" -> {
                int rank = AgencyPermissionStore.promoteCoreAgency(agency, target.uuid());
                String title = hrRankTitle(agency, rank);
                source.method_43496(class_2561.method_43470("[HR] Promote " + targetName + " ke " + title + " [R" + rank + "] (" + agency + ")"));
                return true;
            }
            case "demote" -> {
                int rank = AgencyPermissionStore.demoteCoreAgency(agency, target.uuid());
                String title = hrRankTitle(agency, rank);
                source.method_43496(class_2561.method_43470("[HR] Demote " + targetName + " ke " + title + " [R" + rank + "] (" + agency + ")"));
                return true;
            }
            case "set_leader" -> {
                AgencyPermissionStore.setCoreAgencyLeader(agency, target.uuid(), true);
                source.method_43496(class_2561.method_43470("[HR] Ketua agensi ditetapkan: " + targetName + " (" + agency + ")"));
                return true;
            }
            case "unset_leader" -> {
                AgencyPermissionStore.setCoreAgencyLeader(agency, target.uuid(), false);
                source.method_43496(class_2561.method_43470("[HR] Ketua agensi dibuang: " + targetName + " (" + agency + ")"));
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private void addCoreAgencyMember(String agency, UUID uuid) {
        switch (AgencyPermissionStore.normalizeCoreAgency(agency)) {
            case "jpn" -> AgencyPermissionStore.addJpn(uuid);
            case "lhdn" -> AgencyPermissionStore.addLhdn(uuid);
            case "sispa" -> AgencyPermissionStore.addSispa(uuid);
            case "jpj" -> AgencyPermissionStore.addJpj(uuid);
            case "polis" -> AgencyPermissionStore.addPolis(uuid);
            case "7e" -> AgencyPermissionStore.addSevenE(uuid);
            case "pokemon" -> AgencyPermissionStore.addPokemonLeague(uuid);
            default -> {
            }
        }
    }

    private void removeCoreAgencyMember(String agency, UUID uuid) {
        switch (AgencyPermissionStore.normalizeCoreAgency(agency)) {
            case "jpn" -> AgencyPermissionStore.removeJpn(uuid);
            case "lhdn" -> AgencyPermissionStore.removeLhdn(uuid);
            case "sispa" -> AgencyPermissionStore.removeSispa(uuid);
            case "jpj" -> AgencyPermissionStore.removeJpj(uuid);
            case "polis" -> AgencyPermissionStore.removePolis(uuid);
            case "7e" -> AgencyPermissionStore.removeSevenE(uuid);
            case "pokemon" -> AgencyPermissionStore.removePokemonLeague(uuid);
            default -> {
            }
        }
    }

    private void sendHrStaffPayload(net.minecraft.class_3222 target, String agencyRaw) {
        HrListResult built = buildHrListResult(target.method_51469().method_8503(), agencyRaw);
        String payload = String.join("\n", built.lines());
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(
                target,
                new HrStaffListS2CPayload(built.ok(), built.summary(), payload, built.status())
        );
    }

    private void sendHrPayrollPayload(net.minecraft.class_3222 target, String agencyRaw, String status) {
        String agency = normalizeManagedAgency(agencyRaw);
        if (agency.isBlank()) {
            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(
                    target,
                    new HrStaffListS2CPayload(false, "", "", "[HR] Agency tak sah.")
            );
            return;
        }
        int maxRank = 10;
        Map<Integer, Integer> payrollMap = AgencyPayrollStore.payrollByRank(agency);
        List<String> lines = new ArrayList<>();
        for (int rank = 1; rank <= maxRank; rank++) {
            int value = Math.max(0, payrollMap.getOrDefault(rank, AgencyPayrollStore.defaultSalaryForRank(rank)));
            String role = hrRankTitle(agency, rank);
            lines.add("- " + role + " [R" + rank + "] | gaji " + value + " copper");
        }
        String summary = "[HR] Payroll " + ShiftStore.displayAgencyName(agency);
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(
                target,
                new HrStaffListS2CPayload(true, summary, String.join("\n", lines), status == null ? "" : status)
        );
    }

    private void applyHrPayrollSetAction(net.minecraft.class_3222 source, String agencyRaw, String payload) {
        String agency = normalizeManagedAgency(agencyRaw);
        if (agency.isBlank()) {
            source.method_43496(class_2561.method_43470("[HR] Agency tak sah."));
            return;
        }
        String raw = payload == null ? "" : payload.trim();
        if (raw.isBlank()) {
            source.method_43496(class_2561.method_43470("[HR] Format payroll_set: <rank> <jumlah_copper>"));
            return;
        }
        String[] parts = raw.split("[,\\s]+");
        if (parts.length < 2) {
            source.method_43496(class_2561.method_43470("[HR] Format payroll_set: <rank> <jumlah_copper>"));
            return;
        }
        int rank;
        int amount;
        try {
            rank = Integer.parseInt(parts[0]);
            amount = Integer.parseInt(parts[1]);
        } catch (Exception ignored) {
            source.method_43496(class_2561.method_43470("[HR] Rank/jumlah mesti nombor."));
            return;
        }
        int safeRank = Math.max(1, Math.min(10, rank));
        int applied = AgencyPayrollStore.setSalaryForRank(agency, safeRank, Math.max(0, amount));
        source.method_43496(class_2561.method_43470("[HR] Payroll set " + hrRankTitle(agency, safeRank) + " [R" + safeRank + "] = " + applied + " copper"));
    }

    private void applyHrPayrollResetAction(net.minecraft.class_3222 source, String agencyRaw, String payload) {
        String agency = normalizeManagedAgency(agencyRaw);
        if (agency.isBlank()) {
            source.method_43496(class_2561.method_43470("[HR] Agency tak sah."));
            return;
        }
        String raw = payload == null ? "" : payload.trim().toLowerCase(Locale.ROOT);
        if (raw.isBlank() || raw.equals("all")) {
            AgencyPayrollStore.resetAgency(agency);
            source.method_43496(class_2561.method_43470("[HR] Payroll reset semua rank untuk " + ShiftStore.displayAgencyName(agency)));
            return;
        }
        int rank;
        try {
            rank = Integer.parseInt(raw);
        } catch (Exception ignored) {
            source.method_43496(class_2561.method_43470("[HR] Guna payroll_reset all atau payroll_reset <rank>."));
            return;
        }
        int safeRank = Math.max(1, Math.min(10, rank));
        AgencyPayrollStore.resetRank(agency, safeRank);
        source.method_43496(class_2561.method_43470("[HR] Payroll reset untuk " + hrRankTitle(agency, safeRank) + " [R" + safeRank + "]"));
    }

	/**
	 * Maps an agency code and rank to a display title. Agency keys must match the normalized codes
	 * that the permission store uses.
	 */
	private String hrRankTitle(String agencyRaw, int rankRaw) {
		String agency = normalizeManagedAgency(agencyRaw);
		// Rank is clamped to 1..10 before lookup, so 0 or negative reads as rank 1 and anything
		// above 10 reads as rank 10. Each inner default therefore only ever serves rank 10.
		int rank = Math.max(1, Math.min(10, rankRaw));
		return switch (agency) {
			case "jpn" -> switch (rank) {
				case 1 -> "Kerani";
				case 2 -> "Pembantu Tadbir";
				case 3 -> "Penolong Pegawai";
				case 4 -> "Pegawai";
				case 5 -> "Pegawai Kanan";
				case 6 -> "Ketua Unit";
				case 7 -> "Penolong Pengarah";
				case 8 -> "Timbalan Pengarah";
				case 9 -> "Pengarah";
				default -> "Ketua Pengarah";
			};
			case "jpj" -> switch (rank) {
				case 1 -> "Pembantu Penguat Kuasa";
				case 2 -> "Penguat Kuasa";
				case 3 -> "Penolong Pegawai";
				case 4 -> "Pegawai";
				case 5 -> "Penolong Pengarah";
				case 6 -> "Pengarah Cawangan";
				case 7 -> "Pengarah Negeri";
				case 8 -> "Timbalan Pengarah";
				case 9 -> "Pengarah";
				default -> "Ketua Pengarah";
			};
			case "sispa" -> switch (rank) {
				case 1 -> "Kerani Aduan";
				case 2 -> "Pembantu SISPA";
				case 3 -> "Pegawai Meja Aduan";
				case 4 -> "Pegawai Siasatan Aduan";
				case 5 -> "Pegawai Operasi SISPA";
				case 6 -> "Ketua Unit Aduan";
				case 7 -> "Penyelia SISPA";
				case 8 -> "Pengurus Aduan";
				case 9 -> "Pengarah SISPA";
				default -> "Ketua Pengarah SISPA";
			};
			case "polis" -> switch (rank) {
				case 1 -> "Konstabel";
				case 2 -> "Koperal";
				case 3 -> "Sarjan";
				case 4 -> "Sarjan Mejar";
				case 5 -> "Inspektor";
				case 6 -> "ASP";
				case 7 -> "DSP";
				case 8 -> "ACP";
				case 9 -> "SAC";
				default -> "CP";
			};
			case "lhdn" -> switch (rank) {
				case 1 -> "Kerani Cukai";
				case 2 -> "Pembantu Tadbir Cukai";
				case 3 -> "Penolong Pegawai Audit";
				case 4 -> "Pegawai Cukai";
				case 5 -> "Pegawai Audit Kanan";
				case 6 -> "Ketua Unit Hasil";
				case 7 -> "Penolong Pengarah Cukai";
				case 8 -> "Timbalan Pengarah Audit";
				case 9 -> "Pengarah Cawangan LHDN";
				default -> "Ketua Pengarah LHDN";
			};
			case "medic" -> switch (rank) {
				case 1 -> "Medical Assistant";
				case 2 -> "Staff Nurse";
				case 3 -> "Paramedik";
				case 4 -> "Pegawai Perubatan";
				case 5 -> "Pakar";
				case 6 -> "Pakar Kanan";
				case 7 -> "Ketua Jabatan";
				case 8 -> "Pengarah Hospital";
				case 9 -> "Pengarah Negeri";
				default -> "Ketua Pengarah Kesihatan";
			};
			case "masjid" -> switch (rank) {
				case 1 -> "Bilal";
				case 2 -> "Siak";
				case 3 -> "Kerani Masjid";
				case 4 -> "Penolong Imam";
				case 5 -> "Imam";
				case 6 -> "Imam Kanan";
				case 7 -> "Pegawai Hal Ehwal Masjid";
				case 8 -> "Penyelia Masjid";
				case 9 -> "Ketua Imam";
				default -> "Pengarah Hal Ehwal Islam";
			};
			case "bank" -> switch (rank) {
				case 1 -> "Teller";
				case 2 -> "Customer Service";
				case 3 -> "Pegawai Bank";
				case 4 -> "Senior Officer";
				case 5 -> "Supervisor";
				case 6 -> "Assistant Manager";
				case 7 -> "Manager";
				case 8 -> "Senior Manager";
				case 9 -> "Branch Director";
				default -> "Chief Executive Officer";
			};
			case "bomba" -> switch (rank) {
				case 1 -> "Pelatih Bomba";
				case 2 -> "Anggota Bomba";
				case 3 -> "Lance Koperal Bomba";
				case 4 -> "Koperal Bomba";
				case 5 -> "Sarjan Bomba";
				case 6 -> "Pegawai Bomba";
				case 7 -> "Senior Officer";
				case 8 -> "Ketua Balai";
				case 9 -> "Pengarah Negeri";
				default -> "Ketua Pengarah Bomba";
			};
			case "mprk" -> switch (rank) {
				case 1 -> "Pekerja Pembersihan";
				case 2 -> "Operator Lapangan";
				case 3 -> "Penyelia Zon";
				case 4 -> "Inspektor Kebersihan";
				case 5 -> "Pegawai Operasi";
				case 6 -> "Pegawai Kanan";
				case 7 -> "Ketua Unit";
				case 8 -> "Pengurus Bandar";
				case 9 -> "Pengarah Jabatan";
				default -> "Datuk Bandar";
			};
			case "pru" -> switch (rank) {
				case 1 -> "Kerani PRU";
				case 2 -> "Pembantu Pegawai Undi";
				case 3 -> "Pegawai Pendaftaran";
				case 4 -> "Pegawai Undi";
				case 5 -> "Pegawai Pilihan Raya";
				case 6 -> "Penyelia Pusat Undi";
				case 7 -> "Ketua Operasi PRU";
				case 8 -> "Pengarah Negeri PRU";
				case 9 -> "Timbalan Pengerusi SPR";
				default -> "Pengerusi SPR";
			};
			case "mahkamah" -> switch (rank) {
				case 1 -> "Kerani Mahkamah";
				case 2 -> "Bailif";
				case 3 -> "Pembantu Pendaftar";
				case 4 -> "Pendaftar";
				case 5 -> "Majistret";
				case 6 -> "Hakim Sesyen";
				case 7 -> "Hakim Kanan";
				case 8 -> "Pesuruhjaya Kehakiman";
				case 9 -> "Hakim Mahkamah Tinggi";
				default -> "Ketua Hakim";
			};
			case "bengkel" -> switch (rank) {
				case 1 -> "Trainee Mechanic";
				case 2 -> "Junior Mechanic";
				case 3 -> "Mechanic";
				case 4 -> "Senior Mechanic";
				case 5 -> "Foreman";
				case 6 -> "Service Advisor";
				case 7 -> "Workshop Supervisor";
				case 8 -> "Workshop Manager";
				case 9 -> "Operations Director";
				default -> "Owner";
			};
			case "penjara" -> switch (rank) {
				case 1 -> "Warder";
				case 2 -> "Senior Warder";
				case 3 -> "Sarjan Penjara";
				case 4 -> "Inspektor Penjara";
				case 5 -> "Pegawai Penjara";
				case 6 -> "Ketua Unit";
				case 7 -> "Timbalan Komandan";
				case 8 -> "Komandan";
				case 9 -> "Pengarah Negeri";
				default -> "Ketua Pengarah Penjara";
			};
			case "perumahan" -> switch (rank) {
				case 1 -> "Ejen Hartanah";
				case 2 -> "Ejen Senior";
				case 3 -> "Perunding Hartanah";
				case 4 -> "Pegawai Operasi";
				case 5 -> "Penyelia Jualan";
				case 6 -> "Pengurus Cawangan";
				case 7 -> "Pengurus Kawasan";
				case 8 -> "Pengarah Jualan";
				case 9 -> "Pengarah Operasi";
				default -> "Pengarah Urusan";
			};
			case "pekerjaan" -> switch (rank) {
				case 1 -> "Kerani HR";
				case 2 -> "Pembantu HR";
				case 3 -> "Eksekutif HR";
				case 4 -> "Pegawai HR";
				case 5 -> "Senior HR Officer";
				case 6 -> "HR Manager";
				case 7 -> "Head of Talent";
				case 8 -> "Director of HR";
				case 9 -> "Chief People Officer";
				default -> "Menteri Sumber Manusia";
			};
			case "logistik" -> switch (rank) {
				case 1 -> "Dispatcher";
				case 2 -> "Runner Logistik";
				case 3 -> "Penyelia Stok";
				case 4 -> "Penyelia Operasi";
				case 5 -> "Pegawai Logistik";
				case 6 -> "Senior Logistics Officer";
				case 7 -> "Operations Manager";
				case 8 -> "Regional Manager";
				case 9 -> "Operations Director";
				default -> "Chief Logistics Officer";
			};
			case "rkstar" -> switch (rank) {
				case 1 -> "Wartawan Pelatih";
				case 2 -> "Wartawan";
				case 3 -> "Editor Junior";
				case 4 -> "Editor";
				case 5 -> "Penerbit Segmen";
				case 6 -> "Pengacara";
				case 7 -> "Penerbit Kanan";
				case 8 -> "Ketua Editor";
				case 9 -> "Pengarah Media";
				default -> "Ketua Penyiaran RKStar";
			};
			case "7e" -> switch (rank) {
				case 1 -> "Crew";
				case 2 -> "Senior Crew";
				case 3 -> "Cashier Lead";
				case 4 -> "Shift Leader";
				case 5 -> "Assistant Supervisor";
				case 6 -> "Store Supervisor";
				case 7 -> "Assistant Manager";
				case 8 -> "Store Manager";
				case 9 -> "Area Manager";
				default -> "Retail Director";
			};
			case "pokemon" -> switch (rank) {
				case 1 -> "League Staff";
				case 2 -> "Gym Aide";
				case 3 -> "Arena Marshal";
				case 4 -> "Gym Officer";
				case 5 -> "Gym Leader";
				case 6 -> "Senior Gym Leader";
				case 7 -> "Elite Coordinator";
				case 8 -> "Elite Four";
				case 9 -> "League Champion";
				default -> "League Commissioner";
			};
			// Agencies without a title table get a generic title from the clamped rank, e.g. rank
			// 42 gives "Rank 10".
			default -> "Rank " + rank;
		};
	}

	/**
	 * A blank agency after normalizing yields a failed result with an empty summary and no lines.
	 * Otherwise the request goes to the core or the service store.
	 */
	private HrListResult buildHrListResult(MinecraftServer server, String agencyRaw) {
		String agency = normalizeManagedAgency(agencyRaw);
		if (agency.isBlank()) {
			return new HrListResult(false, "", List.of(), "[HR] Agency tak sah.");
		}
		if (AgencyPermissionStore.isCoreAgency(agency)) {
			return buildCoreHrList(server, agency);
		}
		return buildServiceHrList(server, agency);
	}

	private HrListResult buildCoreHrList(MinecraftServer server, String agency) {
		String core = AgencyPermissionStore.normalizeCoreAgency(agency);
		// Only these core codes have member lists here. Any other core code lists nobody, giving
		// total=0 and the "Tiada staff." status.
		Set<String> members = switch (core) {
			case "jpn" -> AgencyPermissionStore.listJpn();
			case "jpj" -> AgencyPermissionStore.listJpj();
			case "sispa" -> AgencyPermissionStore.listSispa();
			case "polis" -> AgencyPermissionStore.listPolis();
			case "lhdn" -> AgencyPermissionStore.listLhdn();
			case "7e" -> AgencyPermissionStore.listSevenE();
			case "pokemon" -> AgencyPermissionStore.listPokemonLeague();
			default -> Set.of();
		};
		Map<String, Integer> ranks = AgencyPermissionStore.listCoreAgencyRanks(core);
		Set<String> leaders = AgencyPermissionStore.listCoreAgencyLeaders(core);
		List<String> lines = new ArrayList<>();
		for (String id : members) {
			// Members with no stored rank are shown as rank 1, matching the lowest title.
			int rank = ranks.getOrDefault(id, 1);
			boolean leader = leaders.contains(id);
			String title = hrRankTitle(core, rank);
			lines.add(formatHrStaffLine(server, id, title, rank, leader));
		}
		// The agency code is upper-cased with Locale.ROOT so the summary does not change with the
		// server locale, e.g. "7e" becomes "7E". The status stays empty unless the list is empty.
		return new HrListResult(true, "[HR] " + core.toUpperCase(Locale.ROOT) + " list total=" + members.size(), lines, lines.isEmpty() ? "[HR] Tiada staff." : "");
	}

	private HrListResult buildServiceHrList(MinecraftServer server, String agency) {
		// Normalized again here because the service store is queried with the trimmed, lower-cased
		// key. Null becomes "".
		String normalized = agency == null ? "" : agency.trim().toLowerCase(Locale.ROOT);
		Set<String> members = AgencyPermissionStore.listServiceAgency(normalized);
		Map<String, Integer> ranks = AgencyPermissionStore.listServiceAgencyRanks(normalized);
		Set<String> leaders = AgencyPermissionStore.listServiceAgencyLeaders(normalized);
		List<String> lines = new ArrayList<>();
		for (String uuid : members) {
			// Same default as core agencies: no stored rank means rank 1.
			int rank = ranks.getOrDefault(uuid, 1);
			boolean leader = leaders.contains(uuid);
			String title = hrRankTitle(normalized, rank);
			lines.add(formatHrStaffLine(server, uuid, title, rank, leader));
		}
		return new HrListResult(true, "[HR] Staff list agency: " + normalized + " total=" + members.size(), lines, lines.isEmpty() ? "[HR] Tiada staff." : "");
	}

	/**
	 * Builds one staff line, e.g. "[ON] <name> | Konstabel [R1] | Ketua". The " | Ketua" suffix
	 * appears only for leaders.
	 */
	private String formatHrStaffLine(MinecraftServer server, String uuidRaw, String title, int rank, boolean leader) {
		String name = resolveOnlineName(server, uuidRaw);
		boolean online = isPlayerOnline(server, uuidRaw);
		// A null or blank title falls back to "Rank N" so the line never shows an empty title.
		String safeTitle = title == null || title.isBlank() ? ("Rank " + rank) : title.trim();
		boolean useReadableStatus = true;
		if (useReadableStatus) {
			return (online ? "[ON]" : "[OFF]") + " " + name + " | " + safeTitle + " [R" + rank + "]" + (leader ? " | Ketua" : "");
		}
		String statusDot = online ? "\ud83d\udfe2" : "\ud83d\udd34";
		return statusDot + " " + name + " | R" + rank + (leader ? " | Ketua" : "");
	}

	/**
	 * Online means a non-null lookup by UUID. Null or blank input and text that is not a valid
	 * UUID all count as offline rather than throwing.
	 */
	private boolean isPlayerOnline(MinecraftServer server, String uuidRaw) {
		if (server == null || uuidRaw == null || uuidRaw.isBlank()) {
			return false;
		}
		try {
			UUID uuid = UUID.fromString(uuidRaw.trim());
			return server.method_3760().method_14602(uuid) != null;
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * An online player matched by exact name wins. Otherwise the UUID comes from the stored
	 * profiles. Returns null for blank input, an unknown name or an unparseable stored UUID.
	 */
	private HrTargetRef resolveHrTarget(MinecraftServer server, String rawTargetName) {
		if (rawTargetName == null || rawTargetName.isBlank()) {
			return null;
		}
		String targetName = rawTargetName.trim();
		if (server != null) {
			class_3222 online = server.method_3760().method_14566(targetName);
			if (online != null) {
				return new HrTargetRef(online.method_5667(), online.method_5477().getString());
			}
		}
		String uuidText = PlayerProfileStore.findUuidByPlayerName(server, targetName);
		if (uuidText.isBlank()) {
			return null;
		}
		try {
			UUID uuid = UUID.fromString(uuidText);
			// The stored username is preferred for display. If it is missing, the name as typed is
			// used.
			String displayName = MasterPlayerRecordStore.lookupUsername(uuidText);
			if (displayName == null || displayName.isBlank()) {
				displayName = targetName;
			}
			return new HrTargetRef(uuid, displayName);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Prefers the live name of an online player, then the stored username. Blank input or no
	 * stored name gives "Unknown". If the text is not a valid UUID, the raw text is returned so
	 * the list still shows something.
	 */
	private String resolveOnlineName(MinecraftServer server, String uuidRaw) {
		if (uuidRaw == null || uuidRaw.isBlank()) {
			return "Unknown";
		}
		try {
			UUID uuid = UUID.fromString(uuidRaw.trim());
			if (server != null) {
				class_3222 online = server.method_3760().method_14602(uuid);
				if (online != null) {
					return online.method_5477().getString();
				}
			}
			String storedName = MasterPlayerRecordStore.lookupUsername(uuid.toString());
			if (storedName.isBlank()) {
				return "Unknown";
			}
			return storedName;
		} catch (Exception ignored) {
			return uuidRaw;
		}
	}

	/**
	 * Refreshes tag, tab name and wanted notice for every online player. Does nothing without a
	 * server.
	 */
	private void applyNameTagsToOnlinePlayers(MinecraftServer server) {
		if (server == null) {
			return;
		}
		for (class_3222 online : server.method_3760().method_14571()) {
			// The profile is ensured first because its rpName feeds the name tag applied next.
			PlayerProfileStore.ProfileSnapshot profile = PlayerProfileStore.ensurePlayer(online);
			applyNameTag(online, profile.rpName());
			applyTabNamePreference(online);
			syncWantedNotice(online);
		}
	}

	/**
	 * Players in NAMETAG_RPNAME_PLAYERS bypass the config. Everyone else has the name cleared when
	 * the setting is off.
	 */
	private void applyNameTag(class_3222 player, String rpName) {
		if (player == null) return;
		// Player dalam senarai ini SELALU paparkan RPName (tak ikut config replaceNametagWithRpName)
		if (NAMETAG_RPNAME_PLAYERS.contains(player.method_5667())) {
			String forced = rpName == null ? "" : rpName.trim();
			// A null or blank RP name falls back to the profile name.
			if (forced.isBlank()) forced = player.method_7334().getName();
			player.method_5665(class_2561.method_43470(forced));
			player.method_5880(true);
			return;
		}

		// Player-player lain ikut setting config
		boolean enabled = RuntimeConfigStore.snapshot().replaceNametagWithRpName();
		if (!enabled) {
			player.method_5665(null);
			player.method_5880(false);
			return;
		}
		String value = rpName == null ? "" : rpName.trim();
		if (value.isBlank()) value = player.method_7334().getName();
		player.method_5665(class_2561.method_43470(value));
		player.method_5880(true);
	}

	/**
	 * Checks run from cheapest to costliest. Any existing "id" card or any online JPN staff stops
	 * auto-issue.
	 */
	private void tryAutoIssueIdCard(class_3222 player, PlayerProfileStore.ProfileSnapshot snapshot, boolean fromOnboarding) {
		if (player == null || snapshot == null) return;
		RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();
		if (!cfg.autoIssueIdWhenNoJpn()) return;
		if (!PlayerProfileStore.isComplete(snapshot)) return;
		if (CardStore.getForPlayer(player, "id") != null) return;

		MinecraftServer server = player.method_51469().method_8503();
		if (hasOnlineJpn(server)) return;

		if (cfg.requireGuidebookForAutoIssue() && !hasWrittenBook(player)) {
			// Only onboarding explains the missing guidebook; other callers skip silently.
			if (fromOnboarding) {
				player.method_43496(class_2561.method_43470("[IDCardM] Auto-IC perlukan guidebook. Guna /idcardm guidebook dulu."));
			}
			return;
		}

		// The card item is given before its fields are written.
		String idCardId = CardStore.createOrReplaceCardFor(player, "id");
		player.method_31548().method_7394(CardStore.createCardItem(idCardId));
		Map<String, String> autoIdUpdates = new LinkedHashMap<>();
		autoIdUpdates.put("name", snapshot.rpName());
		autoIdUpdates.put("birthday", snapshot.birthday());
		autoIdUpdates.put("nationality", snapshot.nationality());
		autoIdUpdates.put("height_cm", snapshot.heightCm());
		autoIdUpdates.put("criminal_record", "clear");
		CardStore.setFieldsForPlayer(player, "id", autoIdUpdates);
		player.method_43496(class_2561.method_43470("[JPN AUTO] IC dibuat automatik kerana tiada staff JPN online."));
	}

	private boolean hasOnlineJpn(MinecraftServer server) {
		if (server == null) return false;
		for (class_3222 online : server.method_3760().method_14571()) {
			if (AgencyPermissionStore.canUseJpn(online)) return true;
		}
		return false;
	}

	private boolean hasWrittenBook(class_3222 player) {
		// Only stacks in field_7547 are checked, and either of the two book items counts.
		for (class_1799 stack : player.method_31548().field_7547) {
			if (stack.method_7960()) continue;
			if (stack.method_7909() == class_1802.field_8360 || stack.method_7909() == class_1802.field_8674) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When the overlay is disabled an empty payload is sent so the client clears any shown notice.
	 * Otherwise both pushes are forced past the dedupe.
	 */
	private void syncWantedNotice(class_3222 player) {
		RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();
		if (!cfg.enableWantedOverlay()) {
			ServerPlayNetworking.send(player, new WantedNoticeS2CPayload(false, "", "", ""));
			return;
		}
		sendWantedSummaryTo(player.method_51469().method_8503(), player, "", true);
		sendPersonalWantedGuidance(player, "", true);
	}

	private void broadcastWantedSummary(MinecraftServer server, String setBy) {
		if (server == null) return;
		for (class_3222 online : server.method_3760().method_14571()) {
			sendWantedSummaryTo(server, online, setBy, false);
		}
	}

	private void sendWantedSummaryTo(MinecraftServer server, class_3222 viewer, String setBy, boolean force) {
		if (server == null || viewer == null) return;
		List<class_3222> wantedPlayers = new ArrayList<>();
		for (class_3222 online : server.method_3760().method_14571()) {
			IdCardData idCard = CardStore.getForPlayer(online, "id");
			if (idCard == null) continue;
			// The flag is trimmed and lowercased, so " Wanted " also matches.
			String flag = idCard.fields.getOrDefault("police_flag", "").trim().toLowerCase(Locale.ROOT);
			if (flag.equals("wanted")) wantedPlayers.add(online);
		}
		if (wantedPlayers.isEmpty()) {
			WantedPushState last = LAST_WANTED_PUSH.get(viewer.method_5667());
			// An empty notice is deduped with no time limit. After "NONE" is stored, non-forced
			// empty states send nothing until another signature replaces it.
			if (!force && last != null && last.signature().equals("NONE")) {
				return;
			}
			ServerPlayNetworking.send(viewer, new WantedNoticeS2CPayload(false, "", "", ""));
			LAST_WANTED_PUSH.put(viewer.method_5667(), new WantedPushState(System.currentTimeMillis(), "NONE"));
			return;
		}
		String wantedSignature = buildWantedSignature(wantedPlayers);
		if (!force) {
			WantedPushState last = LAST_WANTED_PUSH.get(viewer.method_5667());
			long now = System.currentTimeMillis();
			// The same wanted set within 5000 ms is skipped. After that it is resent even if
			// nothing changed.
			if (last != null && last.signature().equals(wantedSignature) && now - last.sentAtMs() < 5000L) {
				return;
			}
		}
		// At most three players are listed. With 5 wanted this gives three lines plus "+2 lagi".
		int limit = Math.min(3, wantedPlayers.size());
		StringBuilder details = new StringBuilder();
		details.append("MODE: GLOBAL\n");
		details.append("TOTAL: ").append(wantedPlayers.size()).append("\n");
		for (int i = 0; i < limit; i++) {
			class_3222 wanted = wantedPlayers.get(i);
			String rp = wanted.method_5477().getString();
			IdCardData card = CardStore.getForPlayer(wanted, "id");
			if (card != null) {
				String fromCard = card.fields.getOrDefault("name", "").trim();
				if (!fromCard.isBlank()) rp = fromCard;
			}
			// The first column is always the game name; the second is the card name when that is
			// not blank.
			details.append("- ").append(wanted.method_5477().getString())
				.append(" / ").append(rp)
				.append(" | ").append(formatWantedLevel(parseWantedLevel(card))).append("\n");
		}
		if (wantedPlayers.size() > limit) {
			details.append("+").append(wantedPlayers.size() - limit).append(" lagi");
		}
		if (setBy != null && !setBy.isBlank()) {
			details.append("\nBY: ").append(setBy);
		}
		// The trim drops the trailing newline left when there is no overflow line and no BY line.
		ServerPlayNetworking.send(viewer, new WantedNoticeS2CPayload(true, "", "WANTED ALERT", details.toString().trim()));
		LAST_WANTED_PUSH.put(viewer.method_5667(), new WantedPushState(System.currentTimeMillis(), wantedSignature));
		// Penonton yang bukan wanted dapat panduan cara tutup overlay.
		if (!isPlayerWanted(viewer)) {
			sendWantedOverlayCloseGuide(viewer);
		}
	}

	private void broadcastWantedNoIcNotice(MinecraftServer server, String targetName, String setBy, int wantedLevel) {
		if (server == null || targetName == null || targetName.isBlank()) return;
		StringBuilder details = new StringBuilder();
		details.append("MODE: GLOBAL\n");
		details.append("TOTAL: 1\n");
		details.append("- ").append(targetName.trim()).append(" / No IC | ").append(formatWantedLevel(wantedLevel));
		if (setBy != null && !setBy.isBlank()) details.append("\nBY: ").append(setBy.trim());
		for (class_3222 online : server.method_3760().method_14571()) {
			// Goes to every online player with no signature check and no LAST_WANTED_PUSH update.
			ServerPlayNetworking.send(online, new WantedNoticeS2CPayload(true, "", "WANTED ALERT", details.toString()));
		}
	}

	/**
	 * Sorted "name:level" pairs, lowercased, so the order of the online list does not matter. For
	 * example "alice:2,bob:0". A level change alone produces a new signature.
	 */
	private String buildWantedSignature(List<class_3222> wantedPlayers) {
		List<String> names = new ArrayList<>();
		for (class_3222 p : wantedPlayers) {
			IdCardData idCard = CardStore.getForPlayer(p, "id");
			names.add(p.method_5477().getString().toLowerCase(Locale.ROOT) + ":" + parseWantedLevel(idCard));
		}
		names.sort(String::compareTo);
		return String.join(",", names);
	}

	private String buildWantedDetails(class_3222 player, String setBy) {
		String mcName = player.method_5477().getString();
		String rpName = mcName;
		IdCardData idCard = CardStore.getForPlayer(player, "id");
		if (idCard != null) {
			String fromCard = idCard.fields.getOrDefault("name", "").trim();
			if (!fromCard.isBlank()) rpName = fromCard;
		}
		StringBuilder details = new StringBuilder();
		details.append("USERNAME: ").append(mcName)
			.append("\nRP: ").append(rpName)
			.append("\nLEVEL: ").append(formatWantedLevel(parseWantedLevel(idCard)))
			.append("\nGUIDE1: Pergi ke Kaunter POLIS untuk serah diri.")
			.append("\nGUIDE2: Jika mahu bantuan, pilih 'Panggil Peguam' di kaunter.");
		if (setBy != null && !setBy.isBlank()) details.append("\nBY: ").append(setBy.trim());
		return details.toString();
	}

	private void sendPersonalWantedGuidance(class_3222 player, String setBy, boolean force) {
		// Does nothing for players who are not wanted.
		if (player == null || !isPlayerWanted(player)) return;
		// Includes the UUID, so it can never equal a summary signature or "NONE".
		String signature = "SELF:" + player.method_5667() + ":" + parseWantedLevel(CardStore.getForPlayer(player, "id"));
		if (!force) {
			WantedPushState last = LAST_WANTED_PUSH.get(player.method_5667());
			long now = System.currentTimeMillis();
			if (last != null && last.signature().equals(signature) && now - last.sentAtMs() < 5000L) {
				return;
			}
		}
		ServerPlayNetworking.send(player, new WantedNoticeS2CPayload(true, player.method_5667().toString(), "WANTED ALERT", buildWantedDetails(player, setBy)));
		LAST_WANTED_PUSH.put(player.method_5667(), new WantedPushState(System.currentTimeMillis(), signature));
		sendWantedGuidanceChat(player);
	}

	private void sendWantedGuidanceChat(class_3222 player) {
		if (player == null) return;
		player.method_43496(class_2561.method_43470("[POLIS] Anda berstatus wanted. Pergi ke Kaunter POLIS untuk serah diri."));
		player.method_43496(class_2561.method_43470("[MAHKAMAH] Jika mahu bantuan guaman, pilih 'Panggil Peguam' di Kaunter POLIS."));
	}

	private void sendWantedOverlayCloseGuide(class_3222 player) {
		if (player == null) return;
		player.method_43496(class_2561.method_43470("[WANTED] Ini notis server. Tekan T untuk buka chat. Klik X pada overlay atau buka inventori untuk tutup paparan di skrin."));
	}

	/**
	 * Clamped to 0..5. Missing or unparsable values give 0. For example "7" gives 5, "-1" gives 0
	 * and "abc" gives 0.
	 */
	private int parseWantedLevel(IdCardData idCard) {
		if (idCard == null || idCard.fields == null) return 0;
		try {
			return Math.max(0, Math.min(5, Integer.parseInt(idCard.fields.getOrDefault("wanted_level", "0").trim())));
		} catch (Exception ignored) {
			return 0;
		}
	}

	/**
	 * For example 3 gives "level=*** (3/5)" and 0 or less gives "level=0/5".
	 */
	private String formatWantedLevel(int wantedLevel) {
		int level = Math.max(0, Math.min(5, wantedLevel));
		if (level <= 0) return "level=0/5";
		return "level=" + "*".repeat(level) + " (" + level + "/5)";
	}

	/**
	 * Looks 8 blocks along the view from the eye. The search box grows by 2 and each hitbox by
	 * 0.35, and the closest intersection wins. Returns null when the mod is not loaded.
	 */
	private class_1297 findAutomobilityVehicleInFront(class_3222 player) {
		if (player == null || !FabricLoader.getInstance().isModLoaded("automobility")) return null;
		class_243 eye = player.method_33571();
		class_243 end = eye.method_1019(player.method_5720().method_1021(8.0));
		class_238 searchBox = player.method_5829().method_18804(player.method_5720().method_1021(8.0)).method_1014(2.0);
		class_1297 best = null;
		double bestDistance = Double.MAX_VALUE;
		for (class_1297 entity : player.method_51469().method_8333(player, searchBox, this::isAutomobilityVehicle)) {
			Optional<class_243> hit = entity.method_5829().method_1014(0.35).method_992(eye, end);
			if (hit.isEmpty()) continue;
			double distance = eye.method_1025(hit.get());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = entity;
			}
		}
		return best;
	}

	/**
	 * Any entity type registered under the "automobility" namespace counts, compared
	 * case-insensitively.
	 */
	private boolean isAutomobilityVehicle(class_1297 entity) {
		if (entity == null) return false;
		class_2960 key = class_7923.field_41177.method_10221(entity.method_5864());
		return key != null && "automobility".equalsIgnoreCase(key.method_12836());
	}

	/**
	 * Returns null for anything outside the automobility namespace. It prefers method_5668 when
	 * that is also such a vehicle, and otherwise climbs parents while they stay in the namespace.
	 */
	private class_1297 normalizeAutomobilityVehicleEntity(class_1297 entity) {
		if (entity == null || !isAutomobilityVehicle(entity)) return null;

		class_1297 root = entity.method_5668();
		if (root != null && isAutomobilityVehicle(root)) return root;

		// Naik rantai kenderaan sebagai fallback
		class_1297 current = entity;
		int guard = 0;
		// Caps the climb at 8 steps so a long or cyclic chain cannot loop forever.
		while (current.method_5854() != null && guard++ < 8) {
			class_1297 parent = current.method_5854();
			if (!isAutomobilityVehicle(parent)) break;
			current = parent;
		}
		return current;
	}

	/**
	 * Returns false when the click is not a packer use on a vehicle. Every refusal after those
	 * checks returns true after messaging the player.
	 */
	private boolean tryPackAutomobilityVehicle(class_3222 player, class_1297 rawEntity, class_1268 hand) {
		if (player == null || rawEntity == null || !FabricLoader.getInstance().isModLoaded("automobility")) return false;
		class_1799 stack = player.method_5998(hand);
		if (!isVehiclePackerStack(stack)) return false;
		boolean bengkelMaster = isBengkelVehiclePackerStack(stack);
		// The Bengkel packer needs either the use or the manage permission for "bengkel".
		if (bengkelMaster
			&& !AgencyPermissionStore.canUseServiceAgency(player, "bengkel")
			&& !AgencyPermissionStore.canManageServiceAgency(player, "bengkel")) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Item ini khas staff Bengkel."));
			return true;
		}
		class_1297 vehicle = normalizeAutomobilityVehicleEntity(rawEntity);
		if (vehicle == null) return false;
		// Refuses while anything rides the vehicle, so riders are never discarded with it.
		if (vehicle.method_5642() != null || !vehicle.method_5685().isEmpty()) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Turunkan semua penumpang dulu sebelum pack."));
			return true;
		}
		// A packer holds one vehicle, so a filled stack is refused.
		if (vehiclePackerData(stack) != null) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Vehicle Packer sudah berisi. Letak kenderaan dulu."));
			return true;
		}
		class_2960 typeKey = class_7923.field_41177.method_10221(vehicle.method_5864());
		if (typeKey == null) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Gagal pack: jenis kenderaan tidak sah."));
			return true;
		}
		VehicleRegistryStore.VehicleRecord reg = VehicleRegistryStore.findByVehicle(vehicle);
		if (reg == null) {
			String currentLabel = vehicle.method_5797() == null ? "" : vehicle.method_5797().getString();
			reg = VehicleRegistryStore.tryRebindByPlateOrTag(vehicle, currentLabel);
		}
		String plate = reg == null ? "" : safeText(reg.plateNumber);
		String label = reg == null ? "" : safeText(reg.displayTag);
		// The label falls back in turn to the registry tag, the entity's current name, the plate,
		// and then the type path.
		if (label.isBlank()) label = vehicle.method_5797() == null ? "" : vehicle.method_5797().getString();
		if (label.isBlank()) label = plate;
		if (label.isBlank()) label = typeKey.method_12832();

		class_2487 packed = new class_2487();
		packed.method_10582("type", typeKey.toString());
		packed.method_10582("plate", plate);
		packed.method_10582("label", label);
		// The packed data is written to the stack before method_31472 runs on the vehicle.
		saveVehiclePackerPackedData(stack, packed);
		clearVehiclePackerBindData(stack);
		refreshVehiclePackerDisplayName(stack);
		vehicle.method_31472();
		// The cooldown is set on the item, so it covers every stack of this packer item.
		player.method_7357().method_7906(stack.method_7909(), 10);
		player.method_43496(class_2561.method_43470("[VEHICLE] Kenderaan dipack jadi satu item."));
		AuditLogger.log("vehicle_pack", player.method_5477().getString(), "", "type=" + typeKey + ";plate=" + plate + ";label=" + trimWords(label, 6));
		return true;
	}

	private boolean tryUnpackAutomobilityVehicle(class_3222 player, class_1937 world, class_2338 clickedPos, class_2350 face, class_1268 hand) {
		// Runs only when field_9236 is false on the world.
		if (player == null || world == null || world.field_9236) return false;
		if (!FabricLoader.getInstance().isModLoaded("automobility")) return false;
		class_1799 stack = player.method_5998(hand);
		if (!isVehiclePackerStack(stack)) return false;
		boolean bengkelMaster = isBengkelVehiclePackerStack(stack);
		if (bengkelMaster
			&& !AgencyPermissionStore.canUseServiceAgency(player, "bengkel")
			&& !AgencyPermissionStore.canManageServiceAgency(player, "bengkel")) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Item ini khas staff Bengkel."));
			return true;
		}
		class_2487 packed = vehiclePackerData(stack);
		// An empty packer returns false and leaves the click unhandled here.
		if (packed == null) return false;

		String typeId = safeText(packed.method_10558("type"));
		String plate = safeText(packed.method_10558("plate"));
		String label = safeText(packed.method_10558("label"));
		class_2960 typeKey = class_2960.method_12829(typeId);
		if (typeKey == null) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Data pack rosak: type tidak sah."));
			return true;
		}
		class_1299<?> entityType = class_7923.field_41177.method_10223(typeKey);
		if (entityType == null) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Jenis kenderaan tidak dijumpai: " + typeId));
			return true;
		}

		// Spawns in the block next to the clicked face, using field_11036 when no face is given,
		// centred and raised 0.1.
		class_2338 spawnPos = clickedPos.method_10093(face == null ? class_2350.field_11036 : face);
		class_1297 spawned = entityType.method_5883(world);
		if (spawned == null) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Gagal cipta kenderaan dari pack."));
			return true;
		}
		spawned.method_5808(spawnPos.method_10263() + 0.5, spawnPos.method_10264() + 0.1, spawnPos.method_10260() + 0.5, player.method_36454(), 0.0f);
		// The space check and spawn failures return before the stack is cleared, so the vehicle
		// stays stored in the packer.
		if (!world.method_8587(spawned, spawned.method_5829())) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Ruang sempit. Cari tempat lapang untuk unpack."));
			return true;
		}
		if (!world.method_8649(spawned)) {
			player.method_43496(class_2561.method_43470("[VEHICLE] Gagal letak kenderaan."));
			return true;
		}

		// Normalize root vehicle entity for reliable registry binding.
		class_1297 vehicle = normalizeAutomobilityVehicleEntity(spawned);
		if (vehicle == null) vehicle = spawned;
		// The display tag falls back from label to plate, then to "VEHICLE".
		String displayTag = label.isBlank() ? (plate.isBlank() ? "VEHICLE" : plate) : label;
		vehicle.method_5665(class_2561.method_43470(displayTag));
		vehicle.method_5880(true);
		// Tries the plate first, then the display tag. With a blank plate both keys are the same,
		// so the second call repeats the first.
		String rebindKey = plate.isBlank() ? displayTag : plate;
		VehicleRegistryStore.VehicleRecord rebound = VehicleRegistryStore.tryRebindByPlateOrTag(vehicle, rebindKey);
		if (rebound == null) {
			VehicleRegistryStore.tryRebindByPlateOrTag(vehicle, displayTag);
		}

		// Only reached after a successful spawn, which empties the packer.
		clearVehiclePackerData(stack);
		clearVehiclePackerBindData(stack);
		refreshVehiclePackerDisplayName(stack);
		player.method_7357().method_7906(stack.method_7909(), 10);
		player.method_43496(class_2561.method_43470("[VEHICLE] Kenderaan dilepaskan dari Vehicle Packer."));
		AuditLogger.log("vehicle_unpack", player.method_5477().getString(), "", "type=" + typeId + ";plate=" + plate + ";label=" + trimWords(displayTag, 6));
		return true;
	}

	private boolean isVehiclePackerStack(class_1799 stack) {
		return stack != null
			&& !stack.method_7960()
			&& (stack.method_31574(VEHICLE_PACKER) || stack.method_31574(VEHICLE_PACKER_BENGKEL));
	}

    private boolean isBengkelVehiclePackerStack(class_1799 stack) {
        return stack != null && !stack.method_7960() && stack.method_31574(VEHICLE_PACKER_BENGKEL);
    }

    /**
     * Returns the "vehicle_packer" compound, or null when the stack is not a packer, has no data
     * component, or lacks that key.
     */
    private class_2487 vehiclePackerData(class_1799 stack) {
        if (!isVehiclePackerStack(stack)) {
            return null;
        }
        class_9279 data = stack.method_57824(class_9334.field_49628);
        if (data == null) {
            return null;
        }
        class_2487 root = data.method_57461();
        if (!root.method_10545("vehicle_packer")) {
            return null;
        }
        return root.method_10562("vehicle_packer");
    }

    private class_2487 vehiclePackerBindData(class_1799 stack) {
        if (!isVehiclePackerStack(stack)) {
            return null;
        }
        class_9279 data = stack.method_57824(class_9334.field_49628);
        if (data == null) {
            return null;
        }
        class_2487 root = data.method_57461();
        if (!root.method_10545("vehicle_bind")) {
            return null;
        }
        return root.method_10562("vehicle_bind");
    }

    /**
     * Reads the existing root, sets only "vehicle_packer" and writes the whole root back, so a
     * "vehicle_bind" entry on the same stack is kept. A null packed compound leaves the stack
     * untouched.
     */
    private void saveVehiclePackerPackedData(class_1799 stack, class_2487 packed) {
        if (!isVehiclePackerStack(stack) || packed == null) {
            return;
        }
        class_2487 root = stack.method_57824(class_9334.field_49628) == null
                ? new class_2487()
                : stack.method_57824(class_9334.field_49628).method_57461();
        root.method_10566("vehicle_packer", packed);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(root));
    }

    /**
     * Same merge rule as the packed save, for the "vehicle_bind" key. The display name is
     * refreshed afterwards.
     */
    private void saveVehiclePackerBindData(class_1799 stack, class_2487 bind) {
        if (!isVehiclePackerStack(stack) || bind == null) {
            return;
        }
        class_2487 root = stack.method_57824(class_9334.field_49628) == null
                ? new class_2487()
                : stack.method_57824(class_9334.field_49628).method_57461();
        root.method_10566("vehicle_bind", bind);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(root));
        refreshVehiclePackerDisplayName(stack);
    }

    /**
     * A missing packed compound or a blank label removes the name component. Otherwise the name
     * becomes, for example, "Vehicle Packer [PACKED " + compactUiValue(label, 16) + "]".
     */
    private void refreshVehiclePackerDisplayName(class_1799 stack) {
        if (!isVehiclePackerStack(stack)) {
            return;
        }
        class_2487 packed = vehiclePackerData(stack);
        String packedLabel = packed == null ? "" : safeText(packed.method_10558("label"));
        if (packed == null || packedLabel.isBlank()) {
            stack.method_57381(class_9334.field_49631);
            return;
        }
        stack.method_57379(class_9334.field_49631, class_2561.method_43470("Vehicle Packer [PACKED " + compactUiValue(packedLabel, 16) + "]"));
    }

    /**
     * Removes only "vehicle_packer". If that was the last key, the component is removed rather
     * than left as an empty compound.
     */
    private void clearVehiclePackerData(class_1799 stack) {
        if (!isVehiclePackerStack(stack)) {
            return;
        }
        class_9279 data = stack.method_57824(class_9334.field_49628);
        if (data == null) {
            return;
        }
        class_2487 root = data.method_57461();
        root.method_10551("vehicle_packer");
        if (root.method_33133()) {
            stack.method_57381(class_9334.field_49628);
            return;
        }
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(root));
    }

    private void clearVehiclePackerBindData(class_1799 stack) {
        if (!isVehiclePackerStack(stack)) {
            return;
        }
        class_9279 data = stack.method_57824(class_9334.field_49628);
        if (data == null) {
            return;
        }
        class_2487 root = data.method_57461();
        root.method_10551("vehicle_bind");
        if (root.method_33133()) {
            stack.method_57381(class_9334.field_49628);
            return;
        }
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(root));
    }

    /**
     * Scans every entity in every level, so the cost grows with the world's entity count. It does
     * nothing when the automobility mod is absent.
     */
    private void syncAutomobilityVehicleNameplates(MinecraftServer server) {
        if (server == null || !FabricLoader.getInstance().isModLoaded("automobility")) {
            return;
        }
        // Several raw entities can normalize to the same vehicle. This set makes each vehicle UUID
        // get one lookup and one rename per pass.
        Set<UUID> processed = new HashSet<>();
        for (class_3218 level : server.method_3738()) {
            for (class_1297 raw : level.method_27909()) {
                if (!isAutomobilityVehicle(raw)) {
                    continue;
                }
                class_1297 vehicle = normalizeAutomobilityVehicleEntity(raw);
                if (vehicle == null || !processed.add(vehicle.method_5667())) {
                    continue;
                }
                // Lookup order: the direct binding, then the current custom name as a plate or
                // tag, then proximity within 8.0 using the first player passenger's UUID (empty
                // when none). The rebind calls can change the registry.
                VehicleRegistryStore.VehicleRecord reg = VehicleRegistryStore.findByVehicle(vehicle);
                if (reg == null) {
                    String label = vehicle.method_5797() == null ? "" : vehicle.method_5797().getString();
                    reg = VehicleRegistryStore.tryRebindByPlateOrTag(vehicle, label);
                    if (reg == null) {
                        reg = VehicleRegistryStore.tryRebindByProximity(vehicle, resolveAutomobilityDriverUuid(vehicle), 8.0);
                    }
                }
                if (reg == null) {
                    continue;
                }
                String plate = safeText(reg.plateNumber);
                if (plate.isBlank()) {
                    continue;
                }
                String displayTag = safeText(reg.displayTag);
                if (displayTag.isBlank()) {
                    displayTag = plate;
                }
                // Renames only when the text differs, so a matching name is left as is. The
                // nameplate is set visible every pass.
                if (vehicle.method_5797() == null || !displayTag.equals(vehicle.method_5797().getString())) {
                    vehicle.method_5665(class_2561.method_43470(displayTag));
                }
                vehicle.method_5880(true);
            }
        }
    }

    /**
     * Picks the visible, non-spectator player nearest the look line. The starting score of -1 is
     * beaten by any candidate while distance is under 96, since the score is at least 0.92 - 0.02
     * * distance.
     */
    private class_3222 findRoleplayTargetInFront(class_3222 requester, double maxDistance) {
        if (requester == null) {
            return null;
        }
        class_243 eye = requester.method_33571();
        class_243 look = requester.method_5720().method_1029();
        class_3222 best = null;
        double bestScore = -1.0D;

        for (class_3222 candidate : requester.method_51469().method_18456()) {
            if (candidate == null || candidate == requester || candidate.method_7325()) {
                continue;
            }
            double distance = requester.method_5739(candidate);
            if (distance > maxDistance || !requester.method_6057(candidate)) {
                continue;
            }

            class_243 toTarget = candidate.method_5829().method_1005().method_1020(eye);
            double length = toTarget.method_1033();
            // The vector is normalized next, so a target whose box centre sits at the eye position
            // is skipped.
            if (length <= 0.0001D) {
                continue;
            }

            double alignment = look.method_1026(toTarget.method_1029());
            // Alignment is a cosine: 0.92 admits targets within about 23 degrees of the view
            // direction.
            if (alignment < 0.92D) {
                continue;
            }

            // Each block of distance costs 0.02. For example, 0.99 at 5 blocks scores 0.89 and
            // loses to 0.95 at 1 block, which scores 0.93.
            double score = alignment - (distance * 0.02D);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }

        return best;
    }

    /**
     * Sends a message and writes an audit entry on each failure. The name comparison ignores case
     * and trims only the supplied name. A null prefix falls back to "[RP]".
     */
    private boolean ensureFrontTargetMatches(class_3222 requester, class_3222 frontTarget, String targetName, String prefix, String auditAction) {
        if (requester == null) {
            return false;
        }
        String safePrefix = prefix == null ? "[RP]" : prefix;
        String safeTarget = targetName == null ? "" : targetName.trim();
        if (frontTarget == null) {
            requester.method_43496(class_2561.method_43470(safePrefix + " Sasaran mesti berada di depan mata."));
            AuditLogger.log(auditAction, requester.method_5477().getString(), safeTarget, "reason=target_not_in_front");
            return false;
        }
        String frontName = frontTarget.method_5477().getString();
        if (!frontName.equalsIgnoreCase(safeTarget)) {
            requester.method_43496(class_2561.method_43470(safePrefix + " Nama sasaran tidak sama dengan player di depan mata: " + frontName));
            AuditLogger.log(auditAction, requester.method_5477().getString(), safeTarget, "reason=front_target_mismatch;front=" + frontName);
            return false;
        }
        return true;
    }

    /**
     * Either use or manage rights on "bengkel" are enough.
     */
    private void sendBengkelVehicleDetect(class_3222 requester, int page, String filter) {
        if (!AgencyPermissionStore.canUseServiceAgency(requester, "bengkel") && !AgencyPermissionStore.canManageServiceAgency(requester, "bengkel")) {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, "bengkel_detect", "", "", "Access denied: BENGKEL role required."));
            return;
        }
        if (!FabricLoader.getInstance().isModLoaded("automobility")) {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, "bengkel_detect", "", "", "Automobility tidak dipasang pada server."));
            return;
        }

        int scanRadius = 256;
        String needle = safeText(filter).toLowerCase(Locale.ROOT);
        class_243 origin = requester.method_19538();
        // The box reaches 256 blocks horizontally but only 48 vertically. The distance check below
        // then drops the box corners beyond a 256-block radius.
        class_238 searchBox = requester.method_5829().method_1009(scanRadius, 48.0, scanRadius);
        List<class_1297> vehicles = new ArrayList<>(requester.method_51469().method_8333(requester, searchBox, this::isAutomobilityVehicle));
        // Sorting by squared distance gives the same order as true distance, nearest first.
        vehicles.sort(Comparator.comparingDouble(v -> v.method_19538().method_1025(origin)));

        List<String> lines = new ArrayList<>();
        class_3222 trackedOwner = null;
        for (class_1297 vehicle : vehicles) {
            double distance = vehicle.method_19538().method_1022(origin);
            if (distance > scanRadius) {
                continue;
            }
            VehicleRegistryStore.VehicleRecord reg = VehicleRegistryStore.findByVehicle(vehicle);
            class_2960 key = class_7923.field_41177.method_10221(vehicle.method_5864());
            String typeName = shortVehicleType(key);
            if (reg == null) {
                String label = vehicle.method_5797() == null ? "" : vehicle.method_5797().getString();
                reg = VehicleRegistryStore.tryRebindByPlateOrTag(vehicle, label);
                if (reg == null) {
                    reg = VehicleRegistryStore.tryRebindByProximity(vehicle, resolveAutomobilityDriverUuid(vehicle), 8.0);
                }
            }
            String plate = reg == null ? "UNREGISTERED" : safeText(reg.plateNumber);
            if (plate.isBlank()) {
                plate = "UNREGISTERED";
            }
            String owner = reg == null ? "-" : safeText(reg.ownerName);
            if (owner.isBlank()) {
                owner = "-";
            }
            // The first registered vehicle, in distance order, whose owner is online and is not
            // the requester sets the tracked owner. This happens before the filter, so that
            // vehicle need not appear in the listed page.
            if (trackedOwner == null && reg != null && reg.ownerName != null && !reg.ownerName.isBlank()) {
                class_3222 onlineOwner = requester.method_51469().method_8503().method_3760().method_14566(reg.ownerName);
                if (onlineOwner != null && !onlineOwner.method_5667().equals(requester.method_5667())) {
                    trackedOwner = onlineOwner;
                }
            }
            class_2338 pos = vehicle.method_24515();
            String direction = directionLabel(requester.method_19538(), vehicle.method_19538());
            String status = vehicle.method_5685().isEmpty() ? "IDLE" : "IN_USE";
            String line = typeName + " | plate=" + plate + " | owner=" + owner + " | " + direction + " | " + Math.round(distance) + "m | " + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260() + " | " + status;
            // The filter matches anywhere in the rendered line, so a plate, owner, type,
            // direction, coordinates or status all match.
            if (!needle.isEmpty() && !line.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            lines.add(line);
        }

        int pageSize = 8;
        int total = lines.size();
        // Example with 17 lines: 3 pages. A requested page of 0 becomes 1, and a page of 99
        // becomes 3, giving from=16 and to=17. With no lines there is still one empty page, with
        // from=to=0.
        int totalPages = Math.max(1, (int) Math.ceil((double) total / pageSize));
        int current = Math.min(Math.max(1, page), totalPages);
        int from = (current - 1) * pageSize;
        int to = Math.min(total, from + pageSize);

        StringBuilder entries = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (!entries.isEmpty()) {
                entries.append('\n');
            }
            // Numbering uses the index across the full list, so page 2 starts at #9.
            entries.append("#").append(i + 1).append(" ").append(lines.get(i));
        }

        String status = total == 0
                ? "Tiada kenderaan Automobility dalam radius " + scanRadius + " block (rondaan tetap direkod)."
            : "Detect radius " + scanRadius + " block | guna coords + arah untuk cari di Xaero.";
        // Both duty actions are recorded even when nothing matched, as the status text states.
        recordDailyDutyAction(requester, "bengkel", "patrol_action");
        recordDailyDutyAction(requester, "bengkel", "patrol_report_action");
        if (trackedOwner != null) {
            trackClientVisitTarget(requester, "bengkel", trackedOwner);
        }
        ServerPlayNetworking.send(
                requester,
                new DatabaseRecordPageS2CPayload(
                true,
                "bengkel_detect",
                "Bengkel Detect page " + current + "/" + totalPages + " (matches=" + total + ")",
                entries.toString(),
                    status
                )
        );
    }

    private void sendBengkelVehicleMap(class_3222 requester, String filter) {
        if (!AgencyPermissionStore.canUseServiceAgency(requester, "bengkel") && !AgencyPermissionStore.canManageServiceAgency(requester, "bengkel")) {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, "bengkel_map", "", "", "Access denied: BENGKEL role required."));
            return;
        }
        if (!FabricLoader.getInstance().isModLoaded("automobility")) {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, "bengkel_map", "", "", "Automobility tidak dipasang pada server."));
            return;
        }

        // Same cuboid search and radius trim as the detect page. Here distance is measured from
        // the normalized entity.
        int scanRadius = 256;
        String needle = safeText(filter).toLowerCase(Locale.ROOT);
        class_243 origin = requester.method_19538();
        class_238 searchBox = requester.method_5829().method_1009(scanRadius, 48.0, scanRadius);
        List<class_1297> vehicles = new ArrayList<>(requester.method_51469().method_8333(requester, searchBox, this::isAutomobilityVehicle));
        vehicles.sort(Comparator.comparingDouble(v -> v.method_19538().method_1025(origin)));

        List<String> lines = new ArrayList<>();
        for (class_1297 rawVehicle : vehicles) {
            class_1297 vehicle = normalizeAutomobilityVehicleEntity(rawVehicle);
            if (vehicle == null) {
                continue;
            }
            double distance = vehicle.method_19538().method_1022(origin);
            if (distance > scanRadius) {
                continue;
            }
            VehicleRegistryStore.VehicleRecord reg = VehicleRegistryStore.findByVehicle(vehicle);
            if (reg == null) {
                String label = vehicle.method_5797() == null ? "" : vehicle.method_5797().getString();
                reg = VehicleRegistryStore.tryRebindByPlateOrTag(vehicle, label);
                if (reg == null) {
                    reg = VehicleRegistryStore.tryRebindByProximity(vehicle, resolveAutomobilityDriverUuid(vehicle), 8.0);
                }
            }
            class_2960 key = class_7923.field_41177.method_10221(vehicle.method_5864());
            String typeName = shortVehicleType(key);
            String plate = reg == null ? "UNREGISTERED" : safeText(reg.plateNumber);
            if (plate.isBlank()) {
                plate = "UNREGISTERED";
            }
            String owner = reg == null ? "-" : safeText(reg.ownerName);
            if (owner.isBlank()) {
                owner = "-";
            }
            String status = vehicle.method_5685().isEmpty() ? "IDLE" : "IN_USE";
            class_2338 pos = vehicle.method_24515();
            // Each entry is a single line of semicolon-separated key=value fields.
            String entry = "plate=" + plate
                    + ";owner=" + owner
                    + ";type=" + typeName
                    + ";x=" + pos.method_10263()
                    + ";y=" + pos.method_10264()
                    + ";z=" + pos.method_10260()
                    + ";distance=" + Math.round(distance)
                    + ";status=" + status;
            if (needle.isEmpty() || entry.toLowerCase(Locale.ROOT).contains(needle)) {
                lines.add(entry);
            }
            // Checked after adding, so at most 96 entries are sent. Because the list is sorted,
            // the vehicles dropped are the farthest.
            if (lines.size() >= 96) {
                break;
            }
        }

        recordDailyDutyAction(requester, "bengkel", "patrol_action");
        String status = lines.isEmpty()
                ? "Tiada kenderaan dalam radius " + scanRadius + " block."
                : "Map live radius " + scanRadius + " block. Titik ikut posisi semasa.";
        ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(
                true,
                "bengkel_map",
                "Bengkel Vehicle Map (count=" + lines.size() + ")",
                String.join("\n", lines),
                status
        ));
    }

    /**
     * The towOnly flag selects the page id and the title; the records and the filtering do not
     * depend on it.
     */
    private void sendBengkelVehicleHistory(class_3222 requester, int page, String filter, boolean towOnly) {
        if (!AgencyPermissionStore.canUseServiceAgency(requester, "bengkel") && !AgencyPermissionStore.canManageServiceAgency(requester, "bengkel")) {
            ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, towOnly ? "bengkel_towed" : "bengkel_history", "", "", "Access denied: BENGKEL role required."));
            return;
        }

        String needle = safeText(filter).toLowerCase(Locale.ROOT);
        List<VehicleRegistryStore.VehicleRecord> records = new ArrayList<>(VehicleRegistryStore.listRecords());
        // Newest registration first. Null records sort as time 0 and are skipped in the loop.
        records.sort(Comparator.comparingLong((VehicleRegistryStore.VehicleRecord r) -> r == null ? 0L : r.registeredAtMs).reversed());

        List<String> lines = new ArrayList<>();
        for (VehicleRegistryStore.VehicleRecord record : records) {
            if (record == null) {
                continue;
            }
            // Owner falls back from name to UUID text and then to "-".
            String owner = safeText(record.ownerName);
            if (owner.isBlank()) {
                owner = safeText(record.ownerUuid);
            }
            if (owner.isBlank()) {
                owner = "-";
            }
            String plate = safeText(record.plateNumber);
            if (plate.isBlank()) {
                plate = "UNREGISTERED";
            }
            String type = shortVehicleType(class_2960.method_12829(safeText(record.entityTypeId)));
            String location = compactUiValue(safeText(record.dimensionId), 16)
                    + "@"
                    + (int) Math.round(record.lastX)
                    + ","
                    + (int) Math.round(record.lastY)
                    + ","
                    + (int) Math.round(record.lastZ);
            // Each record searches every level by UUID, so the cost is records times levels on
            // every request.
            boolean exists = isVehicleEntityOnline(requester.method_5682(), record.vehicleUuid);
            String state = exists ? "ACTIVE" : "MISSING";
            String line = type
                    + " | plate=" + compactUiValue(plate, 12)
                    + " | owner=" + compactUiValue(owner, 14)
                    + " | state=" + state
                    + " | last=" + location;
            if (!needle.isEmpty() && !line.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            lines.add(line);
        }

        int pageSize = 8;
        int total = lines.size();
        int totalPages = Math.max(1, (int) Math.ceil((double) total / pageSize));
        int current = Math.min(Math.max(1, page), totalPages);
        int from = (current - 1) * pageSize;
        int to = Math.min(total, from + pageSize);
        StringBuilder entries = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (!entries.isEmpty()) {
                entries.append('\n');
            }
            entries.append("#").append(i + 1).append(" ").append(lines.get(i));
        }

        String summary = (towOnly ? "Bengkel Towed" : "Bengkel History")
                + " page " + current + "/" + totalPages
                + " (matches=" + total + ")";
        String status = total == 0
                ? "Tiada rekod kenderaan untuk page/filter ini."
                : "Rekod owner/plate disimpan dari daftar JPJ; state=MISSING biasanya kereta sudah hilang/disamble.";
        ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(
                true,
                towOnly ? "bengkel_towed" : "bengkel_history",
                summary,
                entries.toString(),
                status
        ));
    }

    /**
     * A blank or unparsable UUID returns false instead of throwing. Every level is searched, not
     * only the recorded dimension.
     */
    private boolean isVehicleEntityOnline(MinecraftServer server, String rawVehicleUuid) {
        if (server == null) {
            return false;
        }
        String text = rawVehicleUuid == null ? "" : rawVehicleUuid.trim();
        if (text.isBlank()) {
            return false;
        }
        UUID vehicleId;
        try {
            vehicleId = UUID.fromString(text);
        } catch (Exception ignored) {
            return false;
        }
        for (class_3218 level : server.method_3738()) {
            if (level != null && level.method_14190(vehicleId) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "tow_truck" gives "Tow Truck". Repeated underscores produce empty parts, which are
     * skipped. A path made only of underscores is returned unchanged. A null key, such as an id
     * that failed to parse, gives "Vehicle".
     */
    private String shortVehicleType(class_2960 key) {
        if (key == null) {
            return "Vehicle";
        }
        String path = key.method_12832();
        if (path == null || path.isBlank()) {
            return "Vehicle";
        }
        String[] parts = path.split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.isEmpty() ? path : out.toString();
    }

    private String directionLabel(class_243 from, class_243 to) {
        double dx = to.field_1352 - from.field_1352;
        double dz = to.field_1350 - from.field_1350;
        // The result of atan2 lies in (-180, 180]. Negative angles are shifted by 360 so the angle
        // falls in [0, 360).
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        if (angle < 0.0D) {
            angle += 360.0D;
        }
        String[] dirs = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Each sector spans 45 degrees. The mask wraps the top: 350 degrees rounds to 8, and 8 & 7
        // = 0, the same entry as 0 degrees.
        int index = (int) Math.round(angle / 45.0D) & 7;
        return dirs[index];
    }

    /**
     * Returns the first player passenger's UUID. With no player aboard it returns an empty string,
     * never null.
     */
    private String resolveAutomobilityDriverUuid(class_1297 vehicle) {
        if (vehicle == null) {
            return "";
        }
        for (class_1297 passenger : vehicle.method_5685()) {
            if (passenger instanceof class_3222 sp) {
                return sp.method_5667().toString();
            }
        }
        return "";
    }

	/**
	 * Null or blank messages after trimming are dropped; nothing is sent when the webhook is
	 * disabled.
	 */
	private void sendDiscordWebhook(String message) {
		String content = message == null ? "" : message.trim();
		if (content.isBlank()) return;
		if (!DiscordWebhookStore.enabled()) return;
		DiscordWebhookClient.send(DiscordWebhookStore.webhookUrl(), "IDCardM", content);
	}

	/**
	 * Same rules as sendDiscordWebhook, plus a skip when the agency has no webhook URL. The sender
	 * name is "IDCardM-" followed by the agency's display name.
	 */
	private void sendDiscordWebhookByAgency(String agency, String message) {
		String content = message == null ? "" : message.trim();
		if (content.isBlank()) return;
		if (!DiscordWebhookStore.enabledForAgency(agency)) return;
		String webhookUrl = DiscordWebhookStore.webhookUrlForAgency(agency);
		if (webhookUrl == null || webhookUrl.isBlank()) return;
		DiscordWebhookClient.send(webhookUrl, "IDCardM-" + ShiftStore.displayAgencyName(agency), content);
	}

	private void sendDiscordWebhookByAgencyWithImage(String agency, String message, String imageUrl, String footerText) {
		String content = message == null ? "" : message.trim();
		if (content.isBlank()) return;
		if (!DiscordWebhookStore.enabledForAgency(agency)) return;
		String webhookUrl = DiscordWebhookStore.webhookUrlForAgency(agency);
		if (webhookUrl == null || webhookUrl.isBlank()) return;
		DiscordWebhookClient.sendWithImageFooter(
				webhookUrl,
				"IDCardM-" + ShiftStore.displayAgencyName(agency),
				content,
				footerText,
				imageUrl
		);
	}

	private void sendDiscordWebhookByAgencyWithAttachment(
			String agency,
			String message,
			String footerText,
			String fileName,
			byte[] imageBytes,
			String contentType
	) {
		String content = message == null ? "" : message.trim();
		if (content.isBlank()) return;
		if (!DiscordWebhookStore.enabledForAgency(agency)) return;
		String webhookUrl = DiscordWebhookStore.webhookUrlForAgency(agency);
		if (webhookUrl == null || webhookUrl.isBlank()) return;
		DiscordWebhookClient.sendImageAttachment(
				webhookUrl,
				"IDCardM-" + ShiftStore.displayAgencyName(agency),
				content,
				footerText,
				fileName,
				imageBytes,
				contentType
		);
	}

	/**
	 * Installs at most once per process. Both hooks must stay static because they run without an
	 * instance.
	 */
	private static void installServerStatusWebhookHooks() {
		if (SERVER_STATUS_SHUTDOWN_HOOK_INSTALLED) return;
		SERVER_STATUS_SHUTDOWN_HOOK_INSTALLED = true;

		// This wraps the JVM-wide default handler, so it covers every thread that has no handler
		// of its own. Failures while reporting are swallowed so the handler itself never throws.
		// The error then goes on to the handler it replaced, or is printed as the JVM prints it.
		Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
			try {
				sendServerStatusWebhook(
						"[SERVER] CRASH\n" +
						"Server: " + SERVER_STATUS_LAST_KNOWN_NAME + "\n" +
						"Thread: " + (thread == null ? "unknown" : thread.getName()) + "\n" +
						"Error: " + summarizeThrowable(throwable)
				);
			} catch (Exception ignored) {
			}
			if (previousHandler != null) {
				previousHandler.uncaughtException(thread, throwable);
			} else {
				System.err.print("Exception in thread \"" + (thread == null ? "unknown" : thread.getName()) + "\" ");
				throwable.printStackTrace(System.err);
			}
		});

		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// A shutdown is only reported when neither stop flag was set, meaning no graceful stop
			// was recorded first.
			if (SERVER_STATUS_STOPPING || SERVER_STATUS_STOPPED) return;
			sendServerStatusWebhook(
					"[SERVER] SHUTDOWN DETECTED\n" +
					"Server: " + SERVER_STATUS_LAST_KNOWN_NAME + "\n" +
					"Status: process ended without graceful stop hook"
			);
		}, "idcardm-server-status-hook"));
	}

	private static void sendServerStatusWebhook(String message) {
		String content = message == null ? "" : message.trim();
		if (content.isBlank()) return;
		if (!DiscordWebhookStore.enabledForServerStatus()) return;
		DiscordWebhookClient.send(DiscordWebhookStore.serverStatusWebhookUrl(), "IDCardM-Server", content);
	}

	private static String serverName(MinecraftServer server) {
		// A null server reuses the cached name. A blank MOTD falls back to the fixed default, not
		// the cached name.
		if (server == null) return SERVER_STATUS_LAST_KNOWN_NAME;
		String motd = server.method_3818();
		if (motd != null && !motd.isBlank()) return motd.trim();
		return "Minecraft Server";
	}

	private static String summarizeThrowable(Throwable throwable) {
		if (throwable == null) return "unknown";
		String name = throwable.getClass().getSimpleName();
		String message = throwable.getMessage() == null ? "" : throwable.getMessage().trim();
		if (message.isBlank()) return name;
		// Long messages are cut to 220 characters plus "...", so a 300-character message becomes
		// 223.
		if (message.length() > 220) message = message.substring(0, 220) + "...";
		return name + ": " + message;
	}

	/**
	 * Posting needs a use or manage role in either "rkstar" or "media". Text must be at least 3
	 * characters for the headline and 5 for the body once passed through safeText.
	 */
	private void handleRkstarNewsSubmit(class_3222 reporter, RkstarNewsSubmitC2SPayload payload) {
		if (reporter == null || payload == null) return;
		boolean allowed = AgencyPermissionStore.canUseServiceAgency(reporter, "rkstar")
				|| AgencyPermissionStore.canManageServiceAgency(reporter, "rkstar")
				|| AgencyPermissionStore.canUseServiceAgency(reporter, "media")
				|| AgencyPermissionStore.canManageServiceAgency(reporter, "media");
		if (!allowed) {
			reporter.method_43496(class_2561.method_43470("[RKSTAR] Akses ditolak. Role RKStar/Media diperlukan."));
			AuditLogger.log("rkstar_news_denied", reporter.method_5477().getString(), "", "reason=no_role");
			return;
		}

		String headline = safeText(payload.headline());
		String body = safeText(payload.body());
		String imageUrl = safeText(payload.imageUrl());
		if (headline.length() < 3 || body.length() < 5) {
			reporter.method_43496(class_2561.method_43470("[RKSTAR] Headline/body tak lengkap."));
			AuditLogger.log("rkstar_news_denied", reporter.method_5477().getString(), "", "reason=invalid_input");
			return;
		}
		// The image URL is optional. A blank URL means a plain post, but a non-blank one must pass
		// isValidHttpUrl or the whole submission is rejected.
		if (!imageUrl.isBlank() && !isValidHttpUrl(imageUrl)) {
			reporter.method_43496(class_2561.method_43470("[RKSTAR] URL gambar tidak sah. Guna http:// atau https://"));
			AuditLogger.log("rkstar_news_denied", reporter.method_5477().getString(), "", "reason=invalid_image_url");
			return;
		}

		StringBuilder post = new StringBuilder();
		post.append("[RKSTAR NEWS]");
		post.append("\nHeadline: ").append(trimWords(headline, 18));
		post.append("\nBerita: ").append(trimWords(body, 120));
		if (!imageUrl.isBlank()) {
			String footer = "RKStar | by " + trimWords(reporter.method_5477().getString(), 2);
			// Only the Discord embed gets the possibly watermarked URL. The audit entry records
			// just whether an image was present.
			String embedImageUrl = resolveRkstarImageUrl(imageUrl, reporter.method_5477().getString());
			sendDiscordWebhookByAgencyWithImage("rkstar", post.toString(), embedImageUrl, footer);
		} else {
			sendDiscordWebhookByAgency("rkstar", post.toString());
		}
		pushAgencyInbox(
				reporter.method_51469().method_8503(),
				"rkstar",
				"[RKSTAR] Berita Dihantar",
				trimWords(headline, 12) + " | by " + reporter.method_5477().getString()
		);
		// The coin reward is tied to having an image, not to delivery. The webhook helpers return
		// silently when the agency is disabled or has no URL, and the reward is still given.
		if (!imageUrl.isBlank()) {
			giveShopItem(reporter, "bsroleplay:gold_coin", 5, "rkstar", "image_news_reward");
			reporter.method_43496(class_2561.method_43470("[RKSTAR] Berita dihantar ke Discord thread RKStar. Upah gambar: +5 gold coin."));
		}
		else reporter.method_43496(class_2561.method_43470("[RKSTAR] Berita dihantar ke Discord thread RKStar."));
		AuditLogger.log(
				"rkstar_news_submit",
				reporter.method_5477().getString(),
				"",
				"headline=" + trimWords(headline, 12) + ";has_image=" + !imageUrl.isBlank()
		);
	}

	private void handleRkstarNewsImageUpload(class_3222 reporter, RkstarNewsImageUploadC2SPayload payload) {
		if (reporter == null || payload == null) return;
		boolean allowed = AgencyPermissionStore.canUseServiceAgency(reporter, "rkstar")
				|| AgencyPermissionStore.canManageServiceAgency(reporter, "rkstar")
				|| AgencyPermissionStore.canUseServiceAgency(reporter, "media")
				|| AgencyPermissionStore.canManageServiceAgency(reporter, "media");
		if (!allowed) {
			reporter.method_43496(class_2561.method_43470("[RKSTAR] Akses ditolak. Role RKStar/Media diperlukan."));
			AuditLogger.log("rkstar_news_image_denied", reporter.method_5477().getString(), "", "reason=no_role");
			return;
		}

		String headline = safeText(payload.headline());
		String body = safeText(payload.body());
		String fileName = sanitizeUploadFileName(payload.fileName());
		// A null byte array becomes empty so the size check below rejects it instead of failing on
		// null.
		byte[] imageBytes = payload.imageBytes() == null ? new byte[0] : payload.imageBytes();
		if (headline.length() < 3 || body.length() < 5) {
			reporter.method_43496(class_2561.method_43470("[RKSTAR] Headline/body tak lengkap."));
			AuditLogger.log("rkstar_news_image_denied", reporter.method_5477().getString(), "", "reason=invalid_input");
			return;
		}
		// The accepted range is 1 to 1048576 bytes (1 MiB), inclusive.
		if (imageBytes.length <= 0 || imageBytes.length > 1048576) {
			reporter.method_43496(class_2561.method_43470("[RKSTAR] Saiz gambar tidak sah (max 5MB)."));
			AuditLogger.log("rkstar_news_image_denied", reporter.method_5477().getString(), "", "reason=invalid_size");
			return;
		}
		// The type comes from the file name's extension only; the bytes are not inspected.
		String mime = guessImageMimeType(fileName);
		if (mime.isBlank()) {
			reporter.method_43496(class_2561.method_43470("[RKSTAR] Format gambar tidak disokong. Guna png/jpg/webp."));
			AuditLogger.log("rkstar_news_image_denied", reporter.method_5477().getString(), "", "reason=invalid_type");
			return;
		}

		StringBuilder post = new StringBuilder();
		post.append("[RKSTAR NEWS]");
		post.append("\nHeadline: ").append(trimWords(headline, 18));
		post.append("\nBerita: ").append(trimWords(body, 120));

		String footer = "RKStar | by " + trimWords(reporter.method_5477().getString(), 2);
		sendDiscordWebhookByAgencyWithAttachment("rkstar", post.toString(), footer, fileName, imageBytes, mime);
		pushAgencyInbox(
				reporter.method_51469().method_8503(),
				"rkstar",
				"[RKSTAR] Berita Bergambar Dihantar",
				trimWords(headline, 12) + " | by " + reporter.method_5477().getString()
		);
		giveShopItem(reporter, "bsroleplay:gold_coin", 5, "rkstar", "image_news_reward");
		reporter.method_43496(class_2561.method_43470("[RKSTAR] Berita + gambar dihantar ke Discord thread RKStar. Upah gambar: +5 gold coin."));
		AuditLogger.log("rkstar_news_image_submit", reporter.method_5477().getString(), "", "headline=" + trimWords(headline, 12) + ";bytes=" + imageBytes.length);
	}

	private String sanitizeUploadFileName(String rawName) {
		String v = safeText(rawName);
		// A blank name falls back to a .png name, so a nameless upload is treated as image/png.
		if (v.isBlank()) return "rkstar_upload.png";
		// Each character outside letters, digits, '.', '_' and '-' becomes '_', e.g. "my
		// photo!.png" gives "my_photo_.png".
		v = v.replaceAll("[^a-zA-Z0-9._-]", "_");
		// Keeps the last 80 characters so the extension survives for guessImageMimeType.
		if (v.length() > 80) v = v.substring(v.length() - 80);
		return v.isBlank() ? "rkstar_upload.png" : v;
	}

	private String guessImageMimeType(String fileName) {
		String v = safeText(fileName).toLowerCase(Locale.ROOT);
		if (v.endsWith(".png")) return "image/png";
		if (v.endsWith(".jpg") || v.endsWith(".jpeg")) return "image/jpeg";
		if (v.endsWith(".webp")) return "image/webp";
		return "";
	}

	private String resolveRkstarImageUrl(String rawImageUrl, String reporterName) {
		String imageUrl = safeText(rawImageUrl);
		if (imageUrl.isBlank()) return imageUrl;
		// Any missing setting, or an encoding failure below, returns the original URL unchanged,
		// so a post never loses its image.
		if (!DiscordWebhookStore.rkstarWatermarkEnabled()) return imageUrl;

		String cloudName = DiscordWebhookStore.rkstarCloudName();
		if (cloudName.isBlank()) return imageUrl;

		String labelBase = DiscordWebhookStore.rkstarWatermarkLabel();
		String by = safeText(reporterName);
		String watermarkText = by.isBlank() ? labelBase : labelBase + " | by " + by;
		try {
			// Cloudinary text overlay: bold 26pt Arial, white, 72% opacity, bottom-right with
			// 18px/16px offsets.
			String overlay = "l_text:Arial_26_bold:" + cloudinaryTextEncode(watermarkText) + ",co_white,o_72,g_south_east,x_18,y_16";
			// URLEncoder writes spaces as '+' and a literal '+' as "%2B", so this replace only
			// turns spaces into "%20", e.g. "a b" becomes "a%20b".
			String source = URLEncoder.encode(imageUrl, StandardCharsets.UTF_8).replace("+", "%20");
			return "https://res.cloudinary.com/" + cloudName + "/image/fetch/" + overlay + "/" + source;
		} catch (Exception ignored) {
			return imageUrl;
		}
	}

	// Encodes overlay text; '|' ends up double-encoded.
	private String cloudinaryTextEncode(String text) {
		String encoded = URLEncoder.encode(safeText(text), StandardCharsets.UTF_8).replace("+", "%20");
		return encoded.replace("%7C", "%257C");
	}

	private void submitPolisReport(class_3222 reporter, String rawMessage, boolean fromCounter) {
		String message = rawMessage == null ? "" : rawMessage.trim();

		long now = System.currentTimeMillis();
		long last = LAST_REPORT_AT.getOrDefault(reporter.method_5667(), 0L);
		// The cooldown is 7 seconds per player UUID. A first report compares against 0 and always
		// passes.
		if (now - last < 7_000L) {
			reporter.method_43496(class_2561.method_43470("[PDRK] Tunggu sekejap sebelum hantar report seterusnya."));
			return;
		}
		if (message.length() < 5) {
			reporter.method_43496(class_2561.method_43470("[PDRK] Report terlalu pendek. Minimum 5 aksara."));
			return;
		}

		String world = reporter.method_37908().method_27983().method_29177().toString();
		class_2338 pos = reporter.method_24515();
		String location = pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260();
		// The cooldown is stamped only after the length check, so a too-short report does not
		// start it.
		LAST_REPORT_AT.put(reporter.method_5667(), now);

		PdrkReportStore.Entry entry = PdrkReportStore.create(
				reporter.method_5477().getString(),
				reporter.method_5667().toString(),
				message,
				world,
				location,
				now
		);

		// The agency inbox is updated whether or not any POLIS member is online; the flag only
		// changes the reporter's reply.
		boolean onlinePolis = notifyOnlinePolisAboutReport(reporter, entry);
		pushAgencyInbox(
				reporter.method_51469().method_8503(),
				"polis",
				"[POLIS] Report Baru",
				"#" + entry.id + " | " + reporter.method_5477().getString() + " | " + trimWords(message, 8)
		);
		if (onlinePolis) {
			reporter.method_43496(class_2561.method_43470("[PDRK] Report dihantar (ID #" + entry.id + "). POLIS online telah dimaklumkan."));
		}
		else {
			// Offline wording depends on whether the report came from a counter.
			String via = fromCounter ? "Kaunter" : "POLIS offline";
			reporter.method_43496(class_2561.method_43470("[PDRK] Report disimpan (ID #" + entry.id + "). " + via + ": akan diproses bila POLIS online."));
		}
		AuditLogger.log(
				"pdrk_report_submit",
				reporter.method_5477().getString(),
				reporter.method_5477().getString(),
				"id=" + entry.id + ";online_polis=" + onlinePolis + ";counter=" + fromCounter + ";world=" + world + ";pos=" + location
		);

		if (DiscordWebhookStore.sendPolisReports()) {
			sendDiscordWebhook("[PDRK] Report Baru #" + entry.id + "\n" +
					"Pelapor: " + reporter.method_5477().getString() + "\n" +
					"Lokasi: " + location + " @ " + world + "\n" +
					"Kaunter: " + (fromCounter ? "Ya" : "Tidak") + "\n" +
					"Mesej: " + trimWords(message, 32));
		}
	}

	private boolean notifyOnlinePolisAboutReport(class_3222 reporter, PdrkReportStore.Entry entry) {
		boolean found = false;
		// Every player with POLIS use rights is notified, including the reporter if they qualify.
		for (class_3222 p : reporter.method_51469().method_8503().method_3760().method_14571()) {
			if (!AgencyPermissionStore.canUsePolis(p)) continue;
			found = true;
			p.method_7353(class_2561.method_43470("[PDRK] Report baru #" + entry.id + " (semak tablet POLIS)"), true);
		}
		return found;
	}

	private void sendPolisReportsTo(class_3222 requester, boolean openOnly, int page) {
		// Pages start at 1 with 8 entries each. The summary shows the page the store returned.
		int safePage = Math.max(1, page);
		PdrkReportStore.QueryResult qr = PdrkReportStore.query(openOnly, safePage, 8);
		String mode = openOnly ? "OPEN" : "ALL";
		String summary = "[PDRK] " + mode + " page " + qr.page() + "/" + qr.totalPages() + " total=" + qr.total();
		StringBuilder entries = new StringBuilder();
		for (PdrkReportStore.Entry e : qr.entries()) {
			String line = "#" + e.id + " [" + e.status + "] " + e.reporterName + " @ " + e.location + " (" + PdrkReportStore.fmtTs(e.timestampMs) + ")" + " | " + e.message;
			if (!entries.isEmpty()) entries.append('\n');
			entries.append(line);
		}
		String status = qr.entries().isEmpty() ? "Tiada report pada page ini." : "Masukkan ID dan klik close untuk setel report.";
		ServerPlayNetworking.send(requester, new PolisReportsS2CPayload(true, summary, entries.toString(), status));
	}

	private void closePolisReport(class_3222 requester, int reportId) {
		// Non-positive IDs are rejected before the store is touched.
		if (reportId <= 0) {
			ServerPlayNetworking.send(requester, new PolisReportsS2CPayload(false, "", "", "[PDRK] ID report tidak sah."));
			return;
		}
		PdrkReportStore.CloseResult result = PdrkReportStore.close(reportId, requester.method_5477().getString());
		if (!result.ok() || result.entry() == null) {
			ServerPlayNetworking.send(requester, new PolisReportsS2CPayload(false, "", "", "[PDRK] Report tidak ditemui atau sudah ditutup."));
			return;
		}
		ServerPlayNetworking.send(requester, new PolisReportsS2CPayload(true, "", "", "[PDRK] Report #" + reportId + " ditutup."));

		PdrkReportStore.Entry closed = result.entry();
		String notice = "[PDRK] Report #" + closed.id + " telah selesai oleh " + requester.method_5477().getString() + ".";
		try {
			// An offline reporter, or a stored UUID that UUID.fromString cannot parse, gets the
			// notice queued instead of lost.
			class_3222 reporter = requester.method_51469().method_8503().method_3760().method_14602(UUID.fromString(closed.reporterUuid));
			if (reporter != null) reporter.method_43496(class_2561.method_43470(notice));
			else PdrkReportStore.addPendingNotice(closed.reporterUuid, notice);
		} catch (Exception ignored) {
			PdrkReportStore.addPendingNotice(closed.reporterUuid, notice);
		}
		AuditLogger.log("pdrk_report_close", requester.method_5477().getString(), requester.method_5477().getString(), "id=" + reportId);

		if (DiscordWebhookStore.sendPolisReports()) {
			sendDiscordWebhook("[PDRK] Report Selesai #" + closed.id + "\n" +
					"Ditutup oleh: " + requester.method_5477().getString() + "\n" +
					"Pelapor: " + closed.reporterName + "\n" +
					"Lokasi: " + closed.location + "\n" +
					"Mesej: " + trimWords(closed.message, 28));
		}
	}

	/**
	 * Entry point for the wanted-legal actions. A null requester is ignored. A null action becomes
	 * "" and falls to the default branch, like any unknown action.
	 */
	private void handleWantedLegalAction(class_3222 requester, String rawAction, String rawTargetName) {
		if (requester == null) {
			return;
		}
		String action = rawAction == null ? "" : rawAction.trim().toLowerCase(Locale.ROOT);
		switch (action) {
			case "surrender_self" -> {
				// The counter check runs before the wanted check. A player away from the counter
				// gets the location message whether or not they are wanted.
				if (!isNearCounter(requester, POLIS_COUNTER_BLOCK, 4)) {
					requester.method_43496(class_2561.method_43470("[POLIS] Serah diri perlu dibuat di kaunter POLIS."));
					return;
				}
				if (!isPlayerWanted(requester)) {
					requester.method_43496(class_2561.method_43470("[POLIS] Anda tiada status wanted aktif."));
					return;
				}
				// Keyed by the requester's UUID string and stamped with the "surrendered" status.
				// The wanted level is read from the current "id" card at this moment.
				WantedLegalStore.Entry entry = WantedLegalStore.upsertPlayerAction(
						requester.method_5667().toString(),
						requester.method_5477().getString(),
						resolveRpName(requester),
						parseWantedLevel(CardStore.getForPlayer(requester, "id")),
						"surrendered",
						System.currentTimeMillis()
				);
				requester.method_43496(class_2561.method_43470("[POLIS] Status serah diri direkod. Sila tunggu tindakan polis."));
				notifyOnlinePolisAboutSurrender(requester, entry);
				AuditLogger.log("wanted_surrender", requester.method_5477().getString(), requester.method_5477().getString(), "ok=true");
				if (DiscordWebhookStore.sendPolisReports()) {
					sendDiscordWebhook("[POLIS] Wanted Serah Diri\nPlayer: " + requester.method_5477().getString()
							+ "\nWanted Level: " + parseWantedLevel(CardStore.getForPlayer(requester, "id"))
							+ "\nLokasi: Kaunter POLIS");
				}
			}
			case "request_lawyer" -> {
				if (!isNearCounter(requester, POLIS_COUNTER_BLOCK, 4)) {
					requester.method_43496(class_2561.method_43470("[POLIS] Permintaan peguam perlu dibuat di kaunter POLIS."));
					return;
				}
				if (!isPlayerWanted(requester)) {
					requester.method_43496(class_2561.method_43470("[POLIS] Anda tiada status wanted aktif."));
					return;
				}
				// Same upsert as surrender, but with the "lawyer_requested" status. Only this
				// status can later be claimed through assign_self.
				WantedLegalStore.Entry entry = WantedLegalStore.upsertPlayerAction(
						requester.method_5667().toString(),
						requester.method_5477().getString(),
						resolveRpName(requester),
						parseWantedLevel(CardStore.getForPlayer(requester, "id")),
						"lawyer_requested",
						System.currentTimeMillis()
				);
				requester.method_43496(class_2561.method_43470("[MAHKAMAH] Permintaan peguam dihantar. Tunggu staff mahkamah/peguam sign."));
				notifyOnlineMahkamahAboutLawyerRequest(requester, entry);
				AuditLogger.log("wanted_request_lawyer", requester.method_5477().getString(), requester.method_5477().getString(), "ok=true");
				if (DiscordWebhookStore.sendPolisReports()) {
					sendDiscordWebhook("[POLIS/MAHKAMAH] Permintaan Peguam\nPlayer Wanted: " + requester.method_5477().getString()
							+ "\nWanted Level: " + parseWantedLevel(CardStore.getForPlayer(requester, "id"))
							+ "\nStatus: lawyer_requested");
				}
			}
			case "list_requests" -> {
				if (!canUseLegalAgency(requester)) {
					requester.method_43496(class_2561.method_43470("Access denied: role Peguam/Mahkamah diperlukan."));
					return;
				}
				sendWantedLegalRequestsTo(requester);
			}
			case "assign_self" -> {
				if (!canUseLegalAgency(requester)) {
					requester.method_43496(class_2561.method_43470("Access denied: role Peguam/Mahkamah diperlukan."));
					return;
				}
				// A null or whitespace-only target name is rejected before any player lookup.
				String targetName = rawTargetName == null ? "" : rawTargetName.trim();
				if (targetName.isBlank()) {
					ServerPlayNetworking.send(requester, new WantedLegalStatusS2CPayload(false, "", "", "[MAHKAMAH] Nama player wanted diperlukan."));
					return;
				}
				// The name lookup covers online players only, so an offline wanted player cannot
				// be assigned a lawyer.
				class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
				if (target == null) {
					ServerPlayNetworking.send(requester, new WantedLegalStatusS2CPayload(false, "", "", "[MAHKAMAH] Player wanted mesti online untuk sign peguam."));
					return;
				}
				if (!isPlayerWanted(target)) {
					ServerPlayNetworking.send(requester, new WantedLegalStatusS2CPayload(false, "", "", "[MAHKAMAH] Player itu tiada status wanted aktif."));
					return;
				}
				WantedLegalStore.Entry existing = WantedLegalStore.find(target.method_5667().toString());
				// A missing entry or any other status, such as "surrendered" or an already
				// assigned case, blocks the claim.
				if (existing == null || !"lawyer_requested".equals(existing.status)) {
					ServerPlayNetworking.send(requester, new WantedLegalStatusS2CPayload(false, "", "", "[MAHKAMAH] Tiada permintaan peguam aktif untuk player itu."));
					return;
				}
				WantedLegalStore.Entry assigned = WantedLegalStore.assignLawyer(
						target.method_5667().toString(),
						requester.method_5667().toString(),
						requester.method_5477().getString(),
						System.currentTimeMillis()
				);
				// The target notice, duty record, visit tracking and audit all run even if
				// assignLawyer returns null. Only the webhook checks the result.
				sendOrQueueNotice(target, "[MAHKAMAH] " + requester.method_5477().getString() + " telah sign sebagai peguam anda.");
				requester.method_43496(class_2561.method_43470("[MAHKAMAH] Anda kini peguam kepada " + target.method_5477().getString() + "."));
				recordDailyDutyAction(requester, "mahkamah", "legal_action");
				trackClientVisitTarget(requester, "mahkamah", target);
				AuditLogger.log("wanted_assign_lawyer", requester.method_5477().getString(), target.method_5477().getString(), "ok=" + (assigned != null));
				if (assigned != null && DiscordWebhookStore.sendPolisReports()) {
					sendDiscordWebhook("[MAHKAMAH] Lawyer Assigned\nPeguam: " + requester.method_5477().getString()
							+ "\nPlayer Wanted: " + target.method_5477().getString()
							+ "\nStatus: lawyer_assigned");
				}
				// Resends the list so the claimer's tablet shows the updated status.
				sendWantedLegalRequestsTo(requester);
			}
			default -> requester.method_43496(class_2561.method_43470("[WANTED] Action tidak sah."));
		}
	}

	/**
	 * Builds one line per active entry, joined by '\n' with no trailing newline. A blank rp name
	 * shows as "-". The lawyer part is left out until one is assigned.
	 */
	private void sendWantedLegalRequestsTo(class_3222 requester) {
		List<WantedLegalStore.Entry> rows = WantedLegalStore.activeEntries();
		StringBuilder entries = new StringBuilder();
		String summary = "[MAHKAMAH] Wanted legal requests total=" + rows.size();
		for (WantedLegalStore.Entry row : rows) {
			String line = row.wantedName
					+ " | rp=" + (row.rpName == null || row.rpName.isBlank() ? "-" : row.rpName)
					+ " | " + formatWantedLevel(row.wantedLevel)
					+ " | status=" + row.status
					+ (row.assignedLawyerName == null || row.assignedLawyerName.isBlank() ? "" : " | peguam=" + row.assignedLawyerName)
					+ " | masa=" + PdrkReportStore.fmtTs(row.updatedAtMs);
			if (!entries.isEmpty()) {
				entries.append('\n');
			}
			entries.append(line);
		}
		String status = rows.isEmpty()
				? "Tiada request serah diri/peguam aktif."
				: "Isi nama player dan klik 'Sign as Peguam' untuk claim kes.";
		ServerPlayNetworking.send(requester, new WantedLegalStatusS2CPayload(true, summary, entries.toString(), status));
	}

	private boolean canUseLegalAgency(class_3222 player) {
		// Either the use or the manage permission for "mahkamah" is enough.
		return AgencyPermissionStore.canUseServiceAgency(player, "mahkamah") || AgencyPermissionStore.canManageServiceAgency(player, "mahkamah");
	}

	private boolean isPlayerWanted(class_3222 player) {
		if (player == null) {
			return false;
		}
		IdCardData idCard = CardStore.getForPlayer(player, "id");
		if (idCard == null) {
			return false;
		}
		// A card with no "police_flag" field counts as "cleared". A player is wanted only when the
		// flag is "wanted" and the level is above 0.
		String flag = safeText(idCard.fields.getOrDefault("police_flag", "cleared")).toLowerCase(Locale.ROOT);
		return flag.equals("wanted") && parseWantedLevel(idCard) > 0;
	}

	/**
	 * Fallback order: full_name on the "id" card, then the profile rp name, then the account name.
	 * Blank values are skipped.
	 */
	private String resolveRpName(class_3222 player) {
		if (player == null) {
			return "-";
		}
		IdCardData idCard = CardStore.getForPlayer(player, "id");
		if (idCard != null) {
			String rp = safeText(idCard.fields.getOrDefault("full_name", ""));
			if (!rp.isBlank()) {
				return rp;
			}
		}
		PlayerProfileStore.ProfileSnapshot profile = PlayerProfileStore.ensurePlayer(player);
		if (profile != null && profile.rpName() != null && !profile.rpName().isBlank()) {
			return profile.rpName();
		}
		return player.method_5477().getString();
	}

	private void notifyOnlinePolisAboutSurrender(class_3222 requester, WantedLegalStore.Entry entry) {
		if (requester == null) {
			return;
		}
		// With no entry or a blank stored name, the requester's own name is used, and a null entry
		// shows level 0.
		String name = entry == null || entry.wantedName == null || entry.wantedName.isBlank()
				? requester.method_5477().getString()
				: entry.wantedName;
		String level = entry == null ? formatWantedLevel(0) : formatWantedLevel(entry.wantedLevel);
		for (class_3222 online : requester.method_51469().method_8503().method_3760().method_14571()) {
			if (!AgencyPermissionStore.canUsePolis(online)) {
				continue;
			}
			online.method_7353(class_2561.method_43470("[POLIS] Wanted serah diri: " + name + " | " + level + " | lokasi kaunter polis"), true);
		}
	}

	private void notifyOnlineMahkamahAboutLawyerRequest(class_3222 requester, WantedLegalStore.Entry entry) {
		if (requester == null) {
			return;
		}
		String name = entry == null || entry.wantedName == null || entry.wantedName.isBlank()
				? requester.method_5477().getString()
				: entry.wantedName;
		String level = entry == null ? formatWantedLevel(0) : formatWantedLevel(entry.wantedLevel);
		for (class_3222 online : requester.method_51469().method_8503().method_3760().method_14571()) {
			if (!canUseLegalAgency(online)) {
				continue;
			}
			online.method_7353(class_2561.method_43470("[MAHKAMAH] Peguam diperlukan: " + name + " | " + level + " | semak tablet mahkamah"), true);
		}
	}

	/**
	 * Delivers only to a non-null target. Nothing is stored for later, so a null target drops the
	 * notice.
	 */
	private void sendOrQueueNotice(class_3222 target, String notice) {
		if (notice == null || notice.isBlank()) {
			return;
		}
		if (target != null) {
			target.method_43496(class_2561.method_43470(notice));
		}
	}

	/**
	 * The reporter must be non-null, since its UUID is read before any check.
	 */
	private void submitSispaReport(class_3222 reporter, String rawMessage, boolean fromCounter) {
		String message = rawMessage == null ? "" : rawMessage.trim();
		long now = System.currentTimeMillis();
		// A player with no earlier report defaults to 0, so their first report always passes the
		// cooldown. The map lives only in memory and is never pruned.
		long last = LAST_SISPA_REPORT_AT.getOrDefault(reporter.method_5667(), 0L);
		// per-player cooldown between reports
		if ((now - last) < 7000L) {
			reporter.method_43496(class_2561.method_43470("[SISPA] Tunggu sekejap sebelum hantar report seterusnya."));
			return;
		}
		// The cooldown is checked first, so a short message sent during the cooldown gets the wait
		// message. Example: a report at 10000 ms and another at 15000 ms gives a gap of 5000,
		// which is below 7000, so the second is refused.
		if (message.length() < 5) {
			reporter.method_43496(class_2561.method_43470("[SISPA] Report terlalu pendek. Minimum 5 aksara."));
			return;
		}
		String world = reporter.method_37908().method_27983().method_29177().toString();
		class_2338 pos = reporter.method_24515();
		// Block coordinates as "x, y, z", e.g. "12, 64, -30".
		String location = pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260();
		// The timestamp is recorded only after the length check. A rejected short message does not
		// start the cooldown.
		LAST_SISPA_REPORT_AT.put(reporter.method_5667(), now);
		SispaReportStore.Entry entry = SispaReportStore.create(
				reporter.method_5477().getString(),
				reporter.method_5667().toString(),
				message,
				world,
				location,
				now
		);
		// Returns true if at least one JPN player is online. This picks which confirmation text
		// the reporter sees.
		boolean onlineJpn = notifyOnlineJpnAboutSispaReport(reporter, entry);
		if (onlineJpn) {
			reporter.method_43496(class_2561.method_43470("[SISPA] Report dihantar (ID #" + entry.id + "). JPN online telah dimaklumkan."));
		} else {
			String via = fromCounter ? "Kaunter" : "JPN offline";
			reporter.method_43496(class_2561.method_43470("[SISPA] Report disimpan (ID #" + entry.id + "). " + via + ": akan diproses bila JPN online."));
		}
		AuditLogger.log("sispa_report_submit", reporter.method_5477().getString(), reporter.method_5477().getString(), "id=" + entry.id + ";online_jpn=" + onlineJpn + ";counter=" + fromCounter + ";world=" + world + ";pos=" + location);
		if (DiscordWebhookStore.sendSispaReports()) {
			sendDiscordWebhook("[SISPA] Report Baru #" + entry.id
					+ "\nPelapor: " + reporter.method_5477().getString()
					+ "\nLokasi: " + location + " @ " + world
					+ "\nKaunter: " + (fromCounter ? "Ya" : "Tidak")
					+ "\nMesej: " + trimWords(message, 32));
		}
	}

	/**
	 * Every online JPN player is notified. The loop does not stop at the first one found.
	 */
	private boolean notifyOnlineJpnAboutSispaReport(class_3222 reporter, SispaReportStore.Entry entry) {
		boolean found = false;
		for (class_3222 p : reporter.method_51469().method_8503().method_3760().method_14571()) {
			if (!AgencyPermissionStore.canUseJpn(p)) {
				continue;
			}
			found = true;
			p.method_7353(class_2561.method_43470("[SISPA] Report baru #" + entry.id + " (semak kaunter SISPA)"), true);
		}
		return found;
	}

	private void sendSispaReportsTo(class_3222 requester, boolean openOnly, int page) {
		// Page 0 or any negative page is raised to 1. Each page holds 8 reports, and the summary
		// shows the page the store reports back.
		int safePage = Math.max(1, page);
		SispaReportStore.QueryResult qr = SispaReportStore.query(openOnly, safePage, 8);
		StringBuilder entries = new StringBuilder();
		String mode = openOnly ? "OPEN" : "ALL";
		String summary = "[SISPA] " + mode + " page " + qr.page() + "/" + qr.totalPages() + " total=" + qr.total();
		for (SispaReportStore.Entry e : qr.entries()) {
			String line = "#" + e.id + " [" + e.status + "] " + e.reporterName + " @ " + e.location + " (" + SispaReportStore.fmtTs(e.timestampMs) + ") | " + e.message;
			if (!entries.isEmpty()) {
				entries.append('\n');
			}
			entries.append(line);
		}
		String status = qr.entries().isEmpty()
				? "Tiada report pada page ini."
				: "Masukkan ID dan klik close untuk buang/setel report.";
		ServerPlayNetworking.send(requester, new SispaReportsS2CPayload(true, summary, entries.toString(), status));
	}

	private void closeSispaReport(class_3222 requester, int reportId) {
		// Zero and negative IDs are refused without asking the store.
		if (reportId <= 0) {
			ServerPlayNetworking.send(requester, new SispaReportsS2CPayload(false, "", "", "[SISPA] ID report tidak sah."));
			return;
		}
		SispaReportStore.CloseResult result = SispaReportStore.close(reportId, requester.method_5477().getString());
		if (result.ok() && result.entry() != null) {
			ServerPlayNetworking.send(requester, new SispaReportsS2CPayload(true, "", "", "[SISPA] Report #" + reportId + " ditutup."));
			SispaReportStore.Entry closed = result.entry();
			String notice = "[SISPA] Report #" + closed.id + " telah selesai oleh " + requester.method_5477().getString() + ".";
			try {
				// UUID.fromString throws on a malformed reporter UUID. The catch then stores the
				// notice as pending, the same as when the reporter is offline.
				class_3222 reporter = requester.method_51469().method_8503().method_3760().method_14602(UUID.fromString(closed.reporterUuid));
				if (reporter != null) {
					reporter.method_43496(class_2561.method_43470(notice));
				} else {
					SispaReportStore.addPendingNotice(closed.reporterUuid, notice);
				}
			} catch (Exception ignored) {
				SispaReportStore.addPendingNotice(closed.reporterUuid, notice);
			}
			AuditLogger.log("sispa_report_close", requester.method_5477().getString(), requester.method_5477().getString(), "id=" + reportId);
			if (DiscordWebhookStore.sendSispaReports()) {
				sendDiscordWebhook("[SISPA] Report Selesai #" + closed.id
						+ "\nDitutup oleh: " + requester.method_5477().getString()
						+ "\nPelapor: " + closed.reporterName
						+ "\nLokasi: " + closed.location
						+ "\nMesej: " + trimWords(closed.message, 28));
			}
			return;
		}
		// Reached when the store says not ok or returns no entry. The text covers both an unknown
		// ID and an already closed report.
		ServerPlayNetworking.send(requester, new SispaReportsS2CPayload(false, "", "", "[SISPA] Report tidak ditemui atau sudah ditutup."));
	}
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

	private void accumulateSummonsRankingFromCards(Map<String, SummonsRankingAccumulator> aggregate, List<IdCardData> cards) {
		if (aggregate == null || cards == null) {
			return;
		}
		for (IdCardData card : cards) {
			if (card == null || card.fields == null) {
				continue;
			}
			// The grouping key falls back from UUID to username to display name, and cards with
			// none of these are skipped. Cards with the same key, such as several cards of one
			// owner, add into one entry.
			String key = safeText(card.ownerUuid);
			if (key.isBlank()) {
				key = safeText(card.ownerUsername);
			}
			if (key.isBlank()) {
				key = safeText(card.ownerName);
			}
			if (key.isBlank()) {
				continue;
			}

			String name = safeText(card.ownerName);
			if (name.isBlank()) {
				name = safeText(card.ownerUsername);
			}
			if (name.isBlank()) {
				name = key;
			}

			String details = card.fields.getOrDefault("summons_details", "");
			int total = countTotalSummonsEntries(details);
			int unpaid = countUnpaidSummons(details);
			// Unpaid is the larger of the count parsed from the details and the stored
			// unpaid_summons field, never their sum, so the same summons is not counted twice.
			unpaid = Math.max(unpaid, parseIntSafe(card.fields.get("unpaid_summons")));

			SummonsRankingAccumulator acc = aggregate.computeIfAbsent(key, k -> new SummonsRankingAccumulator());
			// The first non-blank name seen for a key is kept, and later cards never rename the
			// entry.
			if (acc.name.isBlank()) {
				acc.name = name;
			}
			acc.total += total;
			acc.unpaid += unpaid;
		}
	}

	private void sendSuspiciousActivityPage(class_3222 requester, int page, String rawFilter) {
		boolean allowed = false;
		if (requester != null) {
			// Permission level 2 or a POLIS rank of at least 2 may view this page, and lower POLIS
			// ranks are refused.
			if (requester.method_5687(2)) {
				allowed = true;
			} else if (AgencyPermissionStore.canUsePolis(requester)) {
				int polisRank = AgencyPermissionStore.getCoreAgencyRank("polis", requester.method_5667());
				allowed = polisRank >= 2;
			}
		}
		if (!allowed) {
			ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, "suspicious", "", "", "Access denied: POLIS Trainee tidak dibenarkan."));
			return;
		}

		String filter = rawFilter == null ? "" : rawFilter.trim().toLowerCase(Locale.ROOT);
		String contains = filter.isEmpty() ? "" : filter;
		List<String> actions = List.of("suspicious_activity");
		int pageSize = 6;
		int total = AuditLogger.countRecent(actions, contains);
		// There is always at least one page, even with zero matches, and the requested page is
		// clamped into range. For example, 13 matches at 6 per page give 3 pages, and a request
		// for page 9 shows page 3.
		int totalPages = Math.max(1, (int) Math.ceil((double) total / (double) pageSize));
		int current = Math.min(Math.max(1, page), totalPages);
		List<String> pageLines = AuditLogger.queryRecent(actions, contains, current, pageSize);

		StringBuilder entries = new StringBuilder();
		for (int i = 0; i < pageLines.size(); i++) {
			if (!entries.isEmpty()) {
				entries.append('\n');
			}
			// Numbers run across pages rather than restarting at 1. For example, on page 3 the
			// first line is #13.
			entries.append("#").append(((current - 1) * pageSize) + i + 1)
					.append(" ").append(formatSuspiciousAuditLine(pageLines.get(i)));
		}

		String summary = "Suspicious Activity Hub page " + current + "/" + totalPages + " (matches=" + total + ")";
		ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(
			true,
			"suspicious",
			summary,
			entries.toString(),
			pageLines.isEmpty() ? "Tiada rekod suspicious untuk page/filter ini." : ""
		));
	}

	private String formatSuspiciousAuditLine(String rawLine) {
		if (rawLine == null || rawLine.isBlank()) {
			return "-";
		}
		String timestamp = extractAuditSegment(rawLine, "[", "]");
		String actor = extractAuditField(rawLine, "actor=");
		String details = extractAuditField(rawLine, "details=");
		String world = extractDetailField(details, "world=");
		String pos = extractDetailField(details, "pos=");
		// The reason is the part of details before ";world=". For example,
		// "xray:ore;world=overworld;pos=10,64,-5" gives reason "xray:ore", what "xray" and where
		// "overworld 10,64,-5".
		String reason = details;
		int sep = details.indexOf(";world=");
		if (sep > 0) {
			reason = details.substring(0, sep).trim();
		}
		if (reason.isBlank()) {
			reason = "unknown";
		}
		String what = reason;
		int colon = reason.indexOf(':');
		if (colon > 0) {
			what = reason.substring(0, colon).trim();
		}
		String where = (world.isBlank() ? "-" : world) + (pos.isBlank() ? "" : " " + pos);
		return "SIAPA=" + actor + " | APA=" + what + " | KENAPA=" + reason + " | DI_MANA=" + where + " | BILA=" + timestamp;
	}

	private String extractDetailField(String details, String key) {
		if (details == null || details.isBlank() || key == null || key.isBlank()) {
			return "";
		}
		int idx = details.indexOf(key);
		if (idx < 0) {
			return "";
		}
		int start = idx + key.length();
		// A detail value runs up to the next ';' or to the end of the string.
		int next = details.indexOf(';', start);
		if (next < 0) {
			next = details.length();
		}
		return details.substring(start, next).trim();
	}

	private void sendSevenEHistory(class_3222 requester, String rawShopId, int page, String rawFilter) {
		String shopId = SevenEStore.normalizeShopId(rawShopId);
		if (shopId.isEmpty()) {
			ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(false, "7e_history", "7E History", "", "SHOP_ID tidak sah."));
			return;
		}
		String filter = rawFilter == null ? "" : rawFilter.trim().toLowerCase(Locale.ROOT);
		// The shop marker and the lowercased filter go out as one string, separated by a space.
		String contains = "shop=" + shopId + (filter.isEmpty() ? "" : " " + filter);
		List<String> actions = List.of("7e_topup", "7e_staff_sell");
		int pageSize = 6;
		int total = AuditLogger.countRecent(actions, contains);
		int totalPages = Math.max(1, (int) Math.ceil((double) total / (double) pageSize));
		int current = Math.min(Math.max(1, page), totalPages);
		List<String> pageLines = AuditLogger.queryRecent(actions, contains, current, pageSize);

		StringBuilder entries = new StringBuilder();
		for (int i = 0; i < pageLines.size(); i++) {
			if (!entries.isEmpty()) {
				entries.append('\n');
			}
			entries.append("#").append(((current - 1) * pageSize) + i + 1)
					.append(" ").append(formatSevenEHistoryLine(pageLines.get(i)));
		}

		String summary = "7E History " + shopId.toUpperCase(Locale.ROOT) + " page " + current + "/" + totalPages + " (matches=" + total + ")";
		ServerPlayNetworking.send(requester, new DatabaseRecordPageS2CPayload(
			true,
			"7e_history",
			summary,
			entries.toString(),
			pageLines.isEmpty() ? "Tiada rekod jualan/topup untuk page atau filter ini." : ""
		));
	}

	private String formatSevenEHistoryLine(String rawLine) {
		if (rawLine == null || rawLine.isBlank()) {
			return "-";
		}
		String timestamp = extractAuditSegment(rawLine, "[", "]");
		String action = extractAuditField(rawLine, "action=");
		String actor = extractAuditField(rawLine, "actor=");
		String target = extractAuditField(rawLine, "target=");
		String details = extractAuditField(rawLine, "details=");
		String label = switch (action) {
			case "7e_topup" -> "TOPUP";
			case "7e_staff_sell" -> "JUAL";
			default -> action;
		};
		// The specific ";key=" replacements must run before the blanket ';' to ' ' replacement, or
		// their markers would already be gone. Both amount and qty are shown as qty.
		String compact = details.replace("shop=", "shop:")
			.replace(";item=", " | item:")
			.replace(";amount=", " | qty:")
			.replace(";qty=", " | qty:")
			.replace(";pay=", " | pay:")
			.replace(";ok=", " | ok:")
			.replace(';', ' ')
			.trim();

		// The target is shown only when it differs from the actor.
		if (!target.isBlank() && !target.equals(actor)) {
			compact += " | target:" + target;
		}
		return "[" + timestamp + "] " + label + " | " + actor + " | " + compact;
	}

	private String extractAuditSegment(String line, String start, String end) {
		if (line == null) {
			return "";
		}
		// This takes the text between the first start marker and the first end marker after it, or
		// "" if either is missing.
		int from = line.indexOf(start);
		int to = line.indexOf(end, from + start.length());
		if (from < 0 || to <= from) {
			return "";
		}
		return line.substring(from + start.length(), to).trim();
	}

	private String extractAuditField(String line, String key) {
		if (line == null || key == null || key.isBlank()) {
			return "";
		}
		int idx = line.indexOf(key);
		if (idx < 0) {
			return "";
		}
		int start = idx + key.length();
		// A field value ends at the next space, so a value cannot itself contain spaces. Only the
		// first occurrence of the key is read.
		int next = line.indexOf(" ", start);
		if (next < 0) {
			next = line.length();
		}
		return line.substring(start, next).trim();
	}

	private void handleAgencyServiceSubmit(class_3222 requester, String rawAgency, String rawTargetName,
		String title, String status, String notes) {
		String agency = AgencyServiceStore.normalizeAgency(rawAgency);
		if (agency.isEmpty()) {
			requester.method_43496(class_2561.method_43470("Invalid agency."));
			return;
		}
		boolean allowed = AgencyPermissionStore.canUseServiceAgency(requester, agency)
			|| ("jpn".equals(agency) && AgencyPermissionStore.canUseJpn(requester));
		if (!allowed) {
			requester.method_43496(class_2561.method_43470("Access denied: role required for agency " + agency + "."));
			return;
		}

		String targetName = rawTargetName == null ? "" : rawTargetName.trim();
		if (targetName.isEmpty()) {
			requester.method_43496(class_2561.method_43470("Target player name is required."));
			return;
		}

		// The record is saved before the pink book is tried, so an offline target or a book that
		// cannot be given never blocks the save.
		AgencyServiceStore.submit(agency, targetName, title, status, notes, requester.method_5477().getString());
		tryIssueMedicPinkBook(requester, agency, targetName, title, status, notes);
		requester.method_43496(class_2561.method_43470("Agency service form saved: " + agency + " -> " + targetName));
		AuditLogger.log("agency_service_submit", requester.method_5477().getString(), targetName, "agency=" + agency);
	}

	private void tryIssueMedicPinkBook(class_3222 requester, String agency, String targetName, String title, String status, String notes) {
		// A book is only issued for medic submissions whose title or notes read as a child
		// registration.
		if (requester == null || agency == null || !"medic".equals(agency)) {
			return;
		}
		if (!isChildRegistrationRequest(title, notes)) {
			return;
		}
		MinecraftServer inventoryHost = requester.method_51469().method_8503();
		if (inventoryHost == null || targetName == null || targetName.isBlank()) {
			return;
		}
		class_3222 target = inventoryHost.method_3760().method_14566(targetName.trim());
		if (target == null) {
			requester.method_43496(class_2561.method_43470("[MEDIC] Buku Pink belum dapat diberi kerana target offline."));
			return;
		}
		class_1799 pinkBook = createMedicPinkBook(targetName, requester.method_5477().getString(), status, notes);
		boolean added = target.method_31548().method_7394(pinkBook);
		// Drop whatever did not fit into the inventory
		if (!added && !pinkBook.method_7960()) {
			target.method_7328(pinkBook, false);
		}
		// The target gets this message whether the book went into the inventory or was dropped.
		target.method_43496(class_2561.method_43470("[MEDIC] Buku Pink daftar anak diberikan ke inventory."));
		requester.method_43496(class_2561.method_43470("[MEDIC] Buku Pink diberikan kepada " + target.method_5477().getString() + "."));
	}

	private boolean isChildRegistrationRequest(String title, String notes) {
		// Title and notes are joined with " | ", so a phrase split across the two fields does not
		// match. Matching ignores case.
		String haystack = ((title == null ? "" : title) + " | " + (notes == null ? "" : notes)).toLowerCase(Locale.ROOT);
		return haystack.contains("pendaftaran anak")
			|| haystack.contains("daftar anak")
			|| haystack.contains("buku pink")
			|| haystack.contains("anak:");
	}

	private void handleAgencyServiceQuery(class_3222 requester, String rawAgency, String rawTargetName,
		int rawPage, String rawFilter) {
		String agency = AgencyServiceStore.normalizeAgency(rawAgency);
		String targetName = rawTargetName == null ? "" : rawTargetName.trim();
		// The page is floored at 1 here, and the page shown comes back from the store's result.
		int page = Math.max(1, rawPage);
		// Unlike the audit views, this filter keeps its case.
		String filter = rawFilter == null ? "" : rawFilter.trim();
		if (agency.isEmpty()) {
			ServerPlayNetworking.send(requester, new AgencyServiceQueryS2CPayload(false, "", "", "Invalid agency."));
			return;
		}
		boolean allowed = AgencyPermissionStore.canUseServiceAgency(requester, agency)
			|| ("jpn".equals(agency) && AgencyPermissionStore.canUseJpn(requester));
		if (!allowed) {
			ServerPlayNetworking.send(requester, new AgencyServiceQueryS2CPayload(false, "", "", "Access denied: role required for agency " + agency + "."));
			return;
		}
		if (targetName.isEmpty()) {
			// Without a target, managers get the staff roster instead of records
			boolean manager = AgencyPermissionStore.canManageServiceAgency(requester, agency)
				|| AgencyPermissionStore.canManageCoreAgency(requester, agency)
				|| requester.method_5687(2);
			if (manager) {
				MinecraftServer server = requester.method_51469().method_8503();
				// Core agencies and service agencies keep their staff through different builders.
				HrListResult roster = AgencyPermissionStore.isCoreAgency(agency)
					? buildCoreHrList(server, agency)
					: buildServiceHrList(server, agency);
				String summary = "Agency staff [" + agency + "] total=" + roster.lines().size();
				String entries = String.join("\n", roster.lines());
				String status = roster.lines().isEmpty() ? "Tiada anak buah direkod dalam agency ini." : "Ketua mode: pilih nama anak buah untuk semak rekod detail.";
				ServerPlayNetworking.send(requester, new AgencyServiceQueryS2CPayload(true, summary, entries, status));
				AuditLogger.log("agency_service_staff_roster", requester.method_5477().getString(), agency, "count=" + roster.lines().size());
				return;
			}
			ServerPlayNetworking.send(requester, new AgencyServiceQueryS2CPayload(false, "", "", "Target player name is required."));
			return;
		}

		AgencyServiceStore.QueryResult result = AgencyServiceStore.query(agency, targetName, page, filter);
		String summary = "Agency records [" + agency + "] " + targetName + " page " + result.page() + "/" + result.totalPages() + " (matches=" + result.totalMatches() + ")";
		StringBuilder entries = new StringBuilder();
		for (int i = 0; i < result.lines().size(); i++) {
			if (i > 0) {
				entries.append('\n');
			}
			// Numbering restarts at #1 on every page, unlike the audit history views.
			entries.append("#").append(i + 1).append(" ").append(result.lines().get(i));
		}
		String status = result.lines().isEmpty() ? "No records for this page/filter." : "";
		ServerPlayNetworking.send(requester, new AgencyServiceQueryS2CPayload(true, summary, entries.toString(), status));
		AuditLogger.log("agency_service_query", requester.method_5477().getString(), targetName, "agency=" + agency + ";page=" + result.page());
	}

    private void handleBankVaultAction(
            class_3222 requester,
            String rawAction,
            String rawTargetName,
            int rawPage,
            String rawItemId,
            int rawAmount
    ) {
        String action = rawAction == null ? "" : rawAction.trim().toLowerCase(Locale.ROOT);
        String targetName = rawTargetName == null ? "" : rawTargetName.trim();
        int page = Math.max(1, rawPage);
        boolean bankStaff = AgencyPermissionStore.canUseServiceAgency(requester, "bank")
                || AgencyPermissionStore.canManageServiceAgency(requester, "bank");
        // Self-service is limited to query and withdraw_item. It also needs a bank card in the
        // requester's inventory that the requester owns and whose owner name matches the target,
        // ignoring case. Every other action needs the bank use or manage role.
        boolean selfService = !targetName.isBlank()
                && hasUsableBankCardForTarget(requester, targetName)
                && (action.equals("query") || action.equals("withdraw_item"));
        // This runs before the blank-target check, so a non-staff requester with a blank target is
        // told access is denied. Self-service is always false when the target is blank.
        if (!bankStaff && !selfService) {
            requester.method_43496(class_2561.method_43470("[BANK] Access denied: role bank diperlukan."));
            sendBankVaultSummary(requester, false, "", List.of(), "Access denied.");
            return;
        }
        if (targetName.isBlank()) {
            sendBankVaultSummary(requester, false, "", List.of(), "Target player wajib diisi.");
            return;
        }
        // The treasury name is matched ignoring case. For that account the role and card gate
        // above still applies, and only query is allowed, even for bank staff.
        boolean taxTreasuryTarget = targetName.equalsIgnoreCase("Bank Simpanan Nasional RK");
        if (taxTreasuryTarget) {
            if (!action.equals("query")) {
                sendBankVaultSummary(requester, false, "", List.of(), "Akaun treasury tax hanya boleh disemak (query sahaja).");
                return;
            }
            if (!canAccessTaxTreasuryAccount(requester)) {
                sendBankVaultSummary(
                        requester,
                        false,
                        "",
                        List.of(),
                        "Akses ditolak: akaun treasury tax untuk LHDN/JPN, ketua bank atau admin."
                );
                return;
            }
        }

        if (action.equals("deposit_all")) {
            // Only an ATM owned by the target and within 6 blocks of the requester's position is
            // used.
            class_2338 atmPos = findNearbyOwnedBankAtm(requester.method_51469(), requester.method_24515(), targetName, 6);
            if (atmPos == null) {
                sendBankVaultSummary(requester, false, "", List.of(), "Tiada ATM milik target berhampiran banker.");
                return;
            }
            BankAtmStore.CollectValuablesResult collected = BankAtmStore.collectValuables(requester.method_51469(), atmPos, targetName);
            BankVaultStore.DepositResult result;
            if (!collected.ok()) {
                // If collecting from the ATM fails, it becomes a failed deposit with zero counts.
                // The collector's status is kept, so the flow below runs the same way for both
                // failures.
                result = new BankVaultStore.DepositResult(false, targetName, 0, 0, 0L, collected.status());
            } else {
                // The owner name reported by the ATM wins over the typed target name, and the
                // typed name is used only when that owner name is blank.
                result = BankVaultStore.depositItems(
                        collected.ownerName().isBlank() ? targetName : collected.ownerName(),
                        collected.ownerUuid(),
                        collected.movedByItem(),
                        collected.movedStacks(),
                        collected.movedItems(),
                        requester.method_5477().getString()
                );
            }
            if (result.ok()) {
                recordDailyDutyAction(requester, "bank", "vault_action");
                pushAgencyInbox(
                        requester.method_51469().method_8503(),
                        "bank",
                        "[BANK] Deposit ATM",
                        result.targetName() + " | item " + result.movedItems() + " | nilai " + result.totalValue()
                );
                requester.method_43496(class_2561.method_43470("[BANK] Deposit berjaya: "
                        + result.targetName()
                        + " | item=" + result.movedItems()
                        + " | nilai=" + result.totalValue()
                        + " | ATM=" + atmPos.method_23854()));
                playBankAtmSound(requester.method_51469(), atmPos, class_3417.field_14627, 0.55f, 0.9f);
                // The target is looked up by the name the deposit returned, not the typed name.
                // The notice is skipped when that player is offline.
                class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(result.targetName());
                if (target != null) {
                    target.method_43496(class_2561.method_43470("[BANK] Item ATM anda disimpan ke bank oleh " + requester.method_5477().getString() + "."));
                }
                // The audit entry records the typed target name, which can differ in case from
                // result.targetName().
                AuditLogger.log("bank_deposit", requester.method_5477().getString(), targetName,
                        "items=" + result.movedItems() + ";value=" + result.totalValue() + ";source=atm;pos=" + atmPos.method_23854());
                updateBankAtmVisual(requester.method_51469(), atmPos);
            } else {
                requester.method_43496(class_2561.method_43470("[BANK] Deposit gagal: " + result.status()));
            }
            // Every deposit attempt, whether it succeeds or fails, ends with page 1 of the
            // target's details and the deposit status.
            BankVaultStore.DetailResult details = BankVaultStore.details(targetName, 1);
            sendBankVaultSummary(requester, details.ok(), details.summary(), details.lines(), result.status());
            return;
        }

        if (action.equals("issue_card")) {
            class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
            if (target == null) {
                sendBankVaultSummary(requester, false, "", List.of(), "Target mesti online untuk issue kad.");
                return;
            }
            // This replaces any existing bank card record for the target. The new item is given
            // before the fields are written below.
            String bankCardId = CardStore.createOrReplaceCardFor(target, "bank");
            target.method_31548().method_7394(CardStore.createCardItem(bankCardId));
            Map<String, String> bankUpdates = new LinkedHashMap<>();
            bankUpdates.put("template_style", "bank");
            bankUpdates.put("owner_name", target.method_5477().getString());
            bankUpdates.put("bank_status", "active");
            bankUpdates.put("bank_issued_by", requester.method_5477().getString());
            bankUpdates.put("bank_issued_date", LocalDate.now().toString());
            // The currency label depends only on whether the bsroleplay mod is loaded.
            bankUpdates.put("currency", FabricLoader.getInstance().isModLoaded("bsroleplay") ? "BSRoleplay Coin" : "BS Coin");
            CardStore.setFieldsForPlayer(target, "bank", bankUpdates);
            requester.method_43496(class_2561.method_43470("[BANK] Kad bank dikeluarkan untuk " + targetName + "."));
            target.method_43496(class_2561.method_43470("[BANK] Anda menerima Kad Bank (bukan wallet card)."));
            AuditLogger.log("bank_issue_card", requester.method_5477().getString(), targetName, "ok=true");
            recordDailyDutyAction(requester, "bank", "vault_action");
            pushAgencyInbox(
                    requester.method_51469().method_8503(),
                    "bank",
                    "[BANK] Kad Bank Dikeluarkan",
                    targetName + " menerima kad bank baru."
            );

            BankVaultStore.DetailResult details = BankVaultStore.details(targetName, 1);
            sendBankVaultSummary(requester, details.ok(), details.summary(), details.lines(), "Kad bank telah dikeluarkan.");
            return;
        }

        if (action.equals("query")) {
            // Only query uses the requested page. Every other action refreshes page 1.
            BankVaultStore.DetailResult details = BankVaultStore.details(targetName, page);
            sendBankVaultSummary(requester, details.ok(), details.summary(), details.lines(), details.status());
            // Daily duty counts only successful lookups. The audit line below is written either
            // way.
            if (details.ok()) {
                recordDailyDutyAction(requester, "bank", "account_check");
            }
            AuditLogger.log("bank_query", requester.method_5477().getString(), targetName, "page=" + page);
            return;
        }

        if (action.equals("withdraw_item")) {
            // The target must be online because the withdrawn item goes into their inventory. The
            // raw item id and amount are handed to the store unchecked here.
            class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
            if (target == null) {
                sendBankVaultSummary(requester, false, "", List.of(), "Target mesti online untuk keluaran item.");
                return;
            }
            BankVaultStore.WithdrawResult result = BankVaultStore.withdrawItem(target, rawItemId, rawAmount, requester.method_5477().getString());
            if (result.ok()) {
                recordDailyDutyAction(requester, "bank", "vault_action");
                pushAgencyInbox(
                        requester.method_51469().method_8503(),
                        "bank",
                        "[BANK] Keluaran Vault",
                        targetName + " | " + result.itemId() + " x" + result.amount()
                );
                requester.method_43496(class_2561.method_43470("[BANK] Keluaran berjaya: " + result.itemId() + " x" + result.amount() + " -> " + targetName));
                target.method_43496(class_2561.method_43470("[BANK] Bank keluarkan item simpanan anda: " + result.itemId() + " x" + result.amount()));
                AuditLogger.log("bank_withdraw_item", requester.method_5477().getString(), targetName, "item=" + result.itemId() + ";amount=" + result.amount());
            } else {
                requester.method_43496(class_2561.method_43470("[BANK] Keluaran gagal: " + result.status()));
            }
            BankVaultStore.DetailResult details = BankVaultStore.details(targetName, 1);
            sendBankVaultSummary(requester, details.ok(), details.summary(), details.lines(), result.status());
            return;
        }

        if (action.equals("exchange_diamond_amethyst")) {
            class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
            if (target == null) {
                sendBankVaultSummary(requester, false, "", List.of(), "Target mesti online untuk tukar currency.");
                return;
            }
            BankVaultStore.ExchangeResult result = BankVaultStore.exchangeDiamondToAmethyst(target, rawAmount, requester.method_5477().getString());
            if (result.ok()) {
                // A successful exchange counts toward two duty categories at once.
                recordDailyDutyAction(requester, "bank", "exchange_action");
                recordDailyDutyAction(requester, "bank", "vault_action");
                pushAgencyInbox(
                        requester.method_51469().method_8503(),
                        "bank",
                        "[BANK] Tukaran Ore/Currency",
                        targetName + " | ore x" + result.sourceAmount() + " -> nilai coin " + result.convertedAmount()
                );
                requester.method_43496(class_2561.method_43470("[BANK] Tukar ore berjaya: ore x" + result.sourceAmount() + " -> nilai coin " + result.convertedAmount() + " untuk " + targetName));
                target.method_43496(class_2561.method_43470("[BANK] Ore anda berjaya ditukar kepada BSRoleplay coin (nilai "
                        + result.convertedAmount() + ") oleh " + requester.method_5477().getString() + "."));
                AuditLogger.log("bank_exchange_currency", requester.method_5477().getString(), targetName,
                        "source=ore_bundle;target=bsroleplay:coin_bundle;value=" + result.convertedAmount());
            } else {
                requester.method_43496(class_2561.method_43470("[BANK] Tukar currency gagal: " + result.status()));
            }
            BankVaultStore.DetailResult details = BankVaultStore.details(targetName, 1);
            sendBankVaultSummary(requester, details.ok(), details.summary(), details.lines(), result.status());
            return;
        }

        // Unknown actions reach this point only for bank staff, because self-service is limited to
        // query and withdraw_item.
        sendBankVaultSummary(requester, false, "", List.of(), "Action bank tidak sah.");
    }

    /**
     * Any one role is enough. A null requester is always denied.
     */
    private boolean canAccessTaxTreasuryAccount(class_3222 requester) {
        if (requester == null) {
            return false;
        }
        return requester.method_5687(2)
                || AgencyPermissionStore.canUseJpn(requester)
                || AgencyPermissionStore.canManageCoreAgency(requester, "jpn")
                || AgencyPermissionStore.canManageServiceAgency(requester, "bank");
    }

    private void sendBankVaultSummary(
            class_3222 target,
            boolean ok,
            String summary,
            List<String> lines,
            String statusText
    ) {
        // The lines are joined with '\n' into one string for the payload. A null or empty list
        // gives "", and null summary or status also become "".
        StringBuilder entries = new StringBuilder();
        if (lines != null) {
            for (int i = 0; i < lines.size(); i++) {
                if (i > 0) {
                    entries.append('\n');
                }
                entries.append(lines.get(i));
            }
        }
        ServerPlayNetworking.send(target, new BankVaultSummaryS2CPayload(
                ok,
                summary == null ? "" : summary,
                entries.toString(),
                statusText == null ? "" : statusText
        ));
    }

    /**
     * Scans three inventory lists in turn and stops at the first card that passes
     * isUsableBankCard.
     */
    private boolean hasUsableBankCard(class_3222 player) {
        if (player == null) {
            return false;
        }
        for (class_1799 stack : player.method_31548().field_7547) {
            if (isUsableBankCard(stack, player)) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7544) {
            if (isUsableBankCard(stack, player)) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7548) {
            if (isUsableBankCard(stack, player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A blank or null target never matches, which keeps blank names from unlocking self-service.
     */
    private boolean hasUsableBankCardForTarget(class_3222 player, String targetName) {
        if (player == null || targetName == null || targetName.isBlank()) {
            return false;
        }
        for (class_1799 stack : player.method_31548().field_7547) {
            if (isUsableBankCard(stack, player) && isUsableBankCardForTarget(stack, targetName)) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7544) {
            if (isUsableBankCard(stack, player) && isUsableBankCardForTarget(stack, targetName)) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7548) {
            if (isUsableBankCard(stack, player) && isUsableBankCardForTarget(stack, targetName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A card counts only if it is the BANK_CARD item, its type is "bank" ignoring case, and its
     * owner UUID matches this player's UUID ignoring case. Someone else's card held by this player
     * does not count.
     */
    private boolean isUsableBankCard(class_1799 stack, class_3222 player) {
        if (stack == null || stack.method_7960() || player == null) {
            return false;
        }
        IdCardData data = CardStore.getFromItem(stack);
        return data != null
                && stack.method_7909() == BANK_CARD
                && "bank".equalsIgnoreCase(data.type)
                && player.method_5667().toString().equalsIgnoreCase(data.ownerUuid);
    }

    private boolean isUsableBankCardForTarget(class_1799 stack, String targetName) {
        String ownerName = bankCardTargetName(stack);
        return !ownerName.isBlank() && ownerName.equalsIgnoreCase(targetName);
    }

    /**
     * The owner name comes from ownerName, or from the "owner_name" field when that is blank. A
     * blank result means the card matches no target.
     */
    private String bankCardTargetName(class_1799 stack) {
        if (stack == null || stack.method_7960() || stack.method_7909() != BANK_CARD) {
            return "";
        }
        IdCardData data = CardStore.getFromItem(stack);
        if (data == null || !"bank".equalsIgnoreCase(data.type)) {
            return "";
        }
        String ownerName = data.ownerName == null ? "" : data.ownerName.trim();
        if (ownerName.isBlank() && data.fields != null) {
            ownerName = data.fields.getOrDefault("owner_name", "").trim();
        }
        return ownerName;
    }

    private void giveItemToPlayer(class_3222 player, class_1799 stack) {
        if (player == null || stack == null || stack.method_7960()) {
            return;
        }
        // The stack is copied so the caller's stack is left alone. If inserting does not take all
        // of the copy, what remains goes to method_7328.
        class_1799 copy = stack.method_7972();
        if (!player.method_31548().method_7394(copy) || !copy.method_7960()) {
            player.method_7328(copy, false);
        }
    }

    private void handleMedicOperation(
            class_3222 requester,
            String rawAgency,
            String rawTargetName,
            String rawOperation,
            String rawExtra
    ) {
        // Only the normalized agency "medic" is accepted. The permission check below needs the use
        // role, and the manage role alone is not enough.
        String agency = AgencyServiceStore.normalizeAgency(rawAgency);
        if (!agency.equals("medic")) {
            requester.method_43496(class_2561.method_43470("[JKRK] Agency mesti JKRK."));
            return;
        }
        if (!AgencyPermissionStore.canUseServiceAgency(requester, agency)) {
            requester.method_43496(class_2561.method_43470("[JKRK] Access denied untuk operation JKRK."));
            return;
        }
        String targetName = rawTargetName == null ? "" : rawTargetName.trim();
        if (targetName.isBlank()) {
            requester.method_43496(class_2561.method_43470("[JKRK] Target player wajib isi."));
            return;
        }
        // Every operation needs the target online.
        class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
        if (target == null) {
            requester.method_43496(class_2561.method_43470("[JKRK] Player not found/online: " + targetName));
            return;
        }

        String op = rawOperation == null ? "" : rawOperation.trim().toLowerCase(Locale.ROOT);
        String extra = rawExtra == null ? "" : rawExtra.trim();

        if (op.equals("set_scale")) {
            double scale;
            // Text that is not a number is rejected here, before any clamping.
            try {
                scale = Double.parseDouble(extra);
            } catch (Exception ignored) {
                requester.method_43496(class_2561.method_43470("[JKRK] Nilai scale tak sah. Guna nombor contoh 1.00"));
                return;
            }
            // The scale is clamped to 0.70..1.00, so "1.2" becomes 1.00 and "0.5" becomes 0.70.
            scale = Math.max(0.70d, Math.min(1.00d, scale));
            MinecraftServer server = requester.method_51469().method_8503();
            String playerName = target.method_7334().getName();
            if (server == null || playerName == null || playerName.isBlank()) {
                requester.method_43496(class_2561.method_43470("[JKRK] Server command tak tersedia untuk set scale."));
                return;
            }
            // Locale.ROOT keeps '.' as the decimal separator in the command text. A locale that
            // uses a comma would produce a number the command cannot parse.
            String cmd = "attribute " + playerName + " minecraft:generic.scale base set " + String.format(Locale.ROOT, "%.3f", scale);
            // set_scale goes through a command built from the target's profile name. reset_scale
            // and apply_height set the attribute directly instead.
            server.method_3734().method_44252(server.method_3739().method_9206(4).method_9217(), cmd);
            target.method_18382();
            sendAgencyReceipt(requester, target, "[JKRK]", "Set Scale", "Scale x" + String.format(Locale.ROOT, "%.2f", scale) + " ditetapkan untuk " + targetName + ".");
            recordDailyDutyAction(requester, "medic", "record_action");
            recordDailyDutyAction(requester, "medic", "scale_action");
            trackClientVisitTarget(requester, "medic", target);
            pushAgencyInbox(
                    requester.method_51469().method_8503(),
                    "medic",
                    "[JKRK] Set Scale",
                    targetName + " -> x" + String.format(Locale.ROOT, "%.2f", scale)
            );
            AuditLogger.log("jkrk_operation", requester.method_5477().getString(), targetName, "op=set_scale;scale=" + String.format(Locale.ROOT, "%.3f", scale));
            return;
        }

        if (op.equals("heal_full")) {
            target.method_6033(target.method_6063());
            target.method_7344().method_7580(20);
            target.method_7344().method_7581(20.0f);
            resolveMedicIncidentFromHeal(requester, target);
            sendAgencyReceipt(requester, target, "[JKRK]", "Heal Full", "Rawatan penuh + makanan penuh selesai untuk " + targetName + ".");
            recordDailyDutyAction(requester, "medic", "record_action");
            recordDailyDutyAction(requester, "medic", "heal_action");
            trackClientVisitTarget(requester, "medic", target);
            pushAgencyInbox(
                    requester.method_51469().method_8503(),
                    "medic",
                    "[JKRK] Heal Full",
                    targetName + " menerima rawatan penuh."
            );
            AuditLogger.log("jkrk_operation", requester.method_5477().getString(), targetName, "op=heal_full");
            return;
        }

        if (op.equals("reset_scale")) {
            // This operation is rejected when the entity has no scale attribute.
            class_1324 attr = target.method_5996(class_5134.field_47760);
            if (attr == null) {
                requester.method_43496(class_2561.method_43470("[JKRK] Attribute SCALE tidak disokong pada server ini."));
                return;
            }
            attr.method_6192(1.0d);
            target.method_18382();
            sendAgencyReceipt(requester, target, "[JKRK]", "Reset Scale", "Scale direset ke 1.00 untuk " + targetName + ".");
            recordDailyDutyAction(requester, "medic", "record_action");
            recordDailyDutyAction(requester, "medic", "scale_action");
            trackClientVisitTarget(requester, "medic", target);
            pushAgencyInbox(
                    requester.method_51469().method_8503(),
                    "medic",
                    "[JKRK] Reset Scale",
                    targetName + " direset ke x1.00."
            );
            AuditLogger.log("jkrk_operation", requester.method_5477().getString(), targetName, "op=reset_scale;scale=1.0");
            return;
        }

        if (op.equals("apply_height")) {
            // The height comes from the target's IC profile, and the profile entry is created if
            // it is missing.
            PlayerProfileStore.ProfileSnapshot snapshot = PlayerProfileStore.ensurePlayer(target);
            String rawHeight = snapshot.heightCm();
            int heightCm;
            try {
                // A missing or non-numeric height stops the operation without changing the scale.
                heightCm = Integer.parseInt(rawHeight);
            } catch (Exception ignored) {
                requester.method_43496(class_2561.method_43470("[JKRK] Height IC belum valid untuk " + targetName + "."));
                return;
            }
            // Scale is heightCm / 170 clamped to 0.85..1.15. For example, 170cm gives x1.00, 187cm
            // gives x1.10, 200cm gives 1.176 which is cut to x1.15, and 140cm gives 0.82 which is
            // raised to x0.85. Only 144.5..195.5cm changes the scale. The 80..260 clamp mainly
            // limits the cm shown in messages and logs.
            heightCm = Math.max(80, Math.min(260, heightCm));
            double scale = Math.max(0.85d, Math.min(1.15d, heightCm / 170.0d));
            class_1324 attr = target.method_5996(class_5134.field_47760);
            if (attr == null) {
                requester.method_43496(class_2561.method_43470("[JKRK] Attribute SCALE tidak disokong pada server ini."));
                return;
            }
            attr.method_6192(scale);
            target.method_18382();
            sendAgencyReceipt(requester, target, "[JKRK]", "Apply Height", "Tinggi IC " + heightCm + "cm digunakan. Scale x" + String.format(Locale.ROOT, "%.2f", scale) + " untuk " + targetName + ".");
            recordDailyDutyAction(requester, "medic", "record_action");
            recordDailyDutyAction(requester, "medic", "scale_action");
            trackClientVisitTarget(requester, "medic", target);
            pushAgencyInbox(
                    requester.method_51469().method_8503(),
                    "medic",
                    "[JKRK] Apply Height",
                    targetName + " | " + heightCm + "cm -> x" + String.format(Locale.ROOT, "%.2f", scale)
            );
            AuditLogger.log("jkrk_operation", requester.method_5477().getString(), targetName, "op=apply_height;cm=" + heightCm + ";scale=" + String.format(Locale.ROOT, "%.3f", scale));
            return;
        }

        requester.method_43496(class_2561.method_43470("[JKRK] Operation tidak sah: " + op));
    }

    /**
     * This overload always passes true for the third argument.
     */
    private void handleJpnRegisterMarriage(class_3222 requester, JpnRegisterMarriageC2SPayload payload) {
        handleJpnRegisterMarriage(requester, payload, true);
    }

    /**
     * JPN users and masjid users or managers can handle marriages.
     */
    private boolean canUseMarriageAgency(class_3222 player) {
        return AgencyPermissionStore.canUseJpn(player)
                || AgencyPermissionStore.canUseServiceAgency(player, "masjid")
                || AgencyPermissionStore.canManageServiceAgency(player, "masjid");
    }

    /**
     * Either use or manage permission on "mahkamah" is enough.
     */
    private boolean canUseMahkamahAgency(class_3222 player) {
        return AgencyPermissionStore.canUseServiceAgency(player, "mahkamah")
                || AgencyPermissionStore.canManageServiceAgency(player, "mahkamah");
    }

    /**
     * Only the first two inventory lists are searched. A match requires the exact item instance,
     * and empty stacks are ignored.
     */
    private boolean hasItemInInventory(class_3222 player, class_1792 targetItem) {
        if (player == null || targetItem == null) {
            return false;
        }
        for (class_1799 stack : player.method_31548().field_7547) {
            if (stack != null && !stack.method_7960() && stack.method_7909() == targetItem) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7544) {
            if (stack != null && !stack.method_7960() && stack.method_7909() == targetItem) {
                return true;
            }
        }
        return false;
    }

    private void handleJpnRegisterMarriage(class_3222 requester, JpnRegisterMarriageC2SPayload payload, boolean requireConsent) {
        // A null action means "register". Any action other than "stats" or "divorce" also goes
        // down the registration path.
        String action = payload.action() == null ? "register" : payload.action().trim().toLowerCase(Locale.ROOT);
        if (action.equals("stats")) {
            sendMarriageStats(requester);
            return;
        }
        boolean isDivorce = action.equals("divorce");
        // Computed for every action but only consulted for divorce. Divorce skips the JPN/Masjid
        // check and instead needs Mahkamah access plus the Mahkamah Tablet.
        boolean mahkamahAccess = canUseMahkamahAgency(requester);
        if (!isDivorce && !canUseMarriageAgency(requester)) {
            requester.method_43496(class_2561.method_43470("Access denied: JPN atau Masjid role required."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), "", "reason=need_jpn_or_masjid");
            return;
        }
        if (!isDivorce && !hasItemInInventory(requester, MARRIAGE_TABLET)) {
            requester.method_43496(class_2561.method_43470("Access denied: daftar kahwin mesti guna Marriage Tablet."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), "", "reason=need_marriage_tablet");
            return;
        }
        if (isDivorce && !mahkamahAccess) {
            requester.method_43496(class_2561.method_43470("Access denied: cerai perlukan role Mahkamah."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), "", "reason=need_divorce_agency");
            return;
        }
        if (isDivorce && !hasItemInInventory(requester, MAHKAMAH_TABLET)) {
            requester.method_43496(class_2561.method_43470("Access denied: urusan cerai mesti guna Mahkamah Tablet."));
            AuditLogger.log("register_divorce_denied", requester.method_5477().getString(), "", "reason=need_mahkamah_tablet");
            return;
        }

        String husbandName = payload.husbandPlayerName() == null ? "" : payload.husbandPlayerName().trim();
        String wifeName = payload.wifePlayerName() == null ? "" : payload.wifePlayerName().trim();
        String marriageDate = payload.marriageDate() == null ? "" : payload.marriageDate().trim();
        String notes = payload.notes() == null ? "" : payload.notes().trim();
        if (husbandName.isEmpty() || wifeName.isEmpty()) {
            requester.method_43496(class_2561.method_43470("Nama suami dan isteri wajib diisi."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), "", "reason=missing_names");
            return;
        }
        if (husbandName.equalsIgnoreCase(wifeName)) {
            requester.method_43496(class_2561.method_43470("Suami dan isteri mesti pemain berbeza."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), husbandName, "reason=same_player");
            return;
        }
        if (marriageDate.isEmpty()) {
            marriageDate = LocalDate.now().toString();
        }

        MinecraftServer server = requester.method_51469().method_8503();
        class_3222 husband = server.method_3760().method_14566(husbandName);
        class_3222 wife = server.method_3760().method_14566(wifeName);
        boolean husbandDummy = isDummyMarriageName(husbandName);
        boolean wifeDummy = isDummyMarriageName(wifeName);
        // A name counts as resolved if that player is online or isDummyMarriageName accepts it. An
        // offline real player is therefore rejected here.
        boolean husbandResolved = husband != null || husbandDummy;
        boolean wifeResolved = wife != null || wifeDummy;
        if (!husbandResolved || !wifeResolved) {
            requester.method_43496(class_2561.method_43470("Suami/isteri mesti online semasa pendaftaran kad kahwin."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), husbandName + "|" + wifeName, "reason=target_not_found");
            return;
        }
        // Dummy names never receive cards, so at least one real online player is needed for any
        // card to be issued.
        if (husband == null && wife == null) {
            requester.method_43496(class_2561.method_43470("Sekurang-kurangnya seorang pemain sebenar mesti online."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), husbandName + "|" + wifeName, "reason=both_dummy");
            return;
        }
        // Divorce is stricter than registration: both names must be real players who are online,
        // and neither may be a dummy name. This check runs after both_dummy, so it only has to
        // reject mixed real/dummy pairs.
        if (isDivorce && (husbandDummy || wifeDummy || husband == null || wife == null)) {
            requester.method_43496(class_2561.method_43470("[JPN] Cerai perlukan dua pemain sebenar dan online."));
            AuditLogger.log("register_divorce_denied", requester.method_5477().getString(), husbandName + "|" + wifeName, "reason=need_two_real_players");
            return;
        }
        // Both directions are checked because a dummy side has no card. If only the husband is
        // real, only his cards can show an existing pair with wifeName.
        if (!isDivorce && ((husband != null && findActiveMarriageCardForPair(husband, wifeName) != null)
                || (wife != null && findActiveMarriageCardForPair(wife, husbandName) != null))) {
            requester.method_43496(class_2561.method_43470("[JPN] Rekod kahwin aktif untuk pasangan ini sudah wujud."));
            AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), husbandName + "|" + wifeName, "reason=duplicate_pair");
            return;
        }
        // A husband's active wives, read from his active marriage cards, are capped at MAX_WIVES_PER_HUSBAND.
        if (!isDivorce && husband != null) {
            List<String> wives = new ArrayList<>();
            for (IdCardData card : listMarriageLikeCardsForOwner(husband.method_5667())) {
                if (isMarriageRecordActive(card)) {
                    parseHusbandWivesFromCard(card).forEach(w -> addNameUnique(wives, w));
                }
            }
            if (wives.size() >= MAX_WIVES_PER_HUSBAND) {
                requester.method_43496(class_2561.method_43470("[JPN] " + husbandName + " sudah mempunyai " + MAX_WIVES_PER_HUSBAND + " isteri aktif (had maksimum)."));
                AuditLogger.log("register_marriage_denied", requester.method_5477().getString(), husbandName + "|" + wifeName, "reason=max_wives");
                return;
            }
        }
        if (isDivorce) {
            boolean hasExistingActive = (husband != null && findActiveMarriageCardForPair(husband, wifeName) != null)
                    || (wife != null && findActiveMarriageCardForPair(wife, husbandName) != null);
            if (!hasExistingActive) {
                requester.method_43496(class_2561.method_43470("[JPN] Cerai dibatalkan: pasangan ini tiada rekod kahwin aktif."));
                AuditLogger.log("register_divorce_denied", requester.method_5477().getString(), husbandName + "|" + wifeName, "reason=pair_not_active");
                return;
            }
        }

        // When consent is required, registration becomes a pending request instead of issuing cards now.
        if (!isDivorce && requireConsent) {
            // Returning here means no card, announcement, audit entry or webhook happens at this
            // point for consent-based registration.
            createPendingMarriageRequest(requester, husbandName, wifeName, marriageDate, notes);
            return;
        }

        String husbandCardId = "";
        String wifeCardId = "";
        int husbandCardsRevoked = 0;
        int wifeCardsRevoked = 0;

        boolean husbandStatusUpdated = false;
        boolean wifeStatusUpdated = false;
        if (!isDivorce) {
            // One pairId is shared by both cards so the two halves of the same marriage can be
            // linked.
            String pairId = UUID.randomUUID().toString();
            if (husband != null) {
                // The card is created and placed in the inventory first. Its fields are then
                // written by card id, and the result is kept for the divorce-only check below.
                husbandCardId = CardStore.createAdditionalCardFor(husband, "marriage");
                husband.method_31548().method_7394(CardStore.createCardItem(husbandCardId));
                Map<String, String> husbandUpdates = new LinkedHashMap<>();
                husbandUpdates.put("template_style", "marriage");
                husbandUpdates.put("name", husband.method_5477().getString());
                husbandUpdates.put("marriage_role", "husband");
                husbandUpdates.put("husband_name", husbandName);
                husbandUpdates.put("wife_name", wifeName);
                husbandUpdates.put("spouse_name", wifeName);
                // A dummy spouse gets a synthetic id built from the lowercased name, e.g. "Ali"
                // becomes "dummy:ali".
                husbandUpdates.put("spouse_uuid", wife != null ? wife.method_5667().toString() : ("dummy:" + wifeName.toLowerCase(Locale.ROOT)));
                husbandUpdates.put("marriage_pair_id", pairId);
                husbandUpdates.put("marriage_date", marriageDate);
                husbandUpdates.put("marriage_notes", notes);
                husbandUpdates.put("marriage_status", "married");
                husbandStatusUpdated = CardStore.setFieldsForCardId(husbandCardId, husbandUpdates);
            }
            if (wife != null) {
                wifeCardId = CardStore.createAdditionalCardFor(wife, "marriage");
                wife.method_31548().method_7394(CardStore.createCardItem(wifeCardId));
                Map<String, String> wifeUpdates = new LinkedHashMap<>();
                wifeUpdates.put("template_style", "marriage");
                wifeUpdates.put("name", wife.method_5477().getString());
                wifeUpdates.put("marriage_role", "wife");
                wifeUpdates.put("husband_name", husbandName);
                wifeUpdates.put("wife_name", wifeName);
                wifeUpdates.put("spouse_name", husbandName);
                wifeUpdates.put("spouse_uuid", husband != null ? husband.method_5667().toString() : ("dummy:" + husbandName.toLowerCase(Locale.ROOT)));
                wifeUpdates.put("marriage_pair_id", pairId);
                wifeUpdates.put("marriage_date", marriageDate);
                wifeUpdates.put("marriage_notes", notes);
                wifeUpdates.put("marriage_status", "married");
                wifeStatusUpdated = CardStore.setFieldsForCardId(wifeCardId, wifeUpdates);
            }
        } else {
            // These are the same active cards confirmed by the check above. Either may still be
            // null, which leaves its card id as "".
            IdCardData husbandCard = husband == null ? null : findActiveMarriageCardForPair(husband, wifeName);
            IdCardData wifeCard = wife == null ? null : findActiveMarriageCardForPair(wife, husbandName);

            if (husbandCard != null) {
                husbandCardId = husbandCard.cardId;
                Map<String, String> statusUpdate = new LinkedHashMap<>();
                statusUpdate.put("marriage_status", "divorced");
                // The divorce date reuses marriageDate, which defaults to today's ISO date
                // (yyyy-MM-dd) when the payload leaves it blank.
                statusUpdate.put("divorce_date", marriageDate);
                // Blank divorce notes keep the notes stored at registration rather than clearing
                // them.
                if (!notes.isBlank()) {
                    statusUpdate.put("marriage_notes", notes);
                }
                husbandStatusUpdated = CardStore.setFieldsForCardId(husbandCardId, statusUpdate);
            }

            if (wifeCard != null) {
                wifeCardId = wifeCard.cardId;
                Map<String, String> statusUpdate = new LinkedHashMap<>();
                statusUpdate.put("marriage_status", "divorced");
                statusUpdate.put("divorce_date", marriageDate);
                if (!notes.isBlank()) {
                    statusUpdate.put("marriage_notes", notes);
                }
                wifeStatusUpdated = CardStore.setFieldsForCardId(wifeCardId, statusUpdate);
            }
        }
        // Divorce fails only if neither card was updated. A one-sided update still goes on to
        // revoke items and announce.
        if (isDivorce && !husbandStatusUpdated && !wifeStatusUpdated) {
            requester.method_43496(class_2561.method_43470("[JPN] Gagal batal kahwin: rekod kad kahwin tidak ditemui."));
            AuditLogger.log("register_divorce_denied", requester.method_5477().getString(), husbandName + "|" + wifeName, "reason=no_existing_marriage_card");
            return;
        }

        if (isDivorce) {
            // A missing card leaves the id as "". revokeMarriageCardItems treats an all-blank set
            // as nothing to remove and returns 0.
            husbandCardsRevoked = revokeMarriageCardItems(husband, Set.of(husbandCardId));
            wifeCardsRevoked = revokeMarriageCardItems(wife, Set.of(wifeCardId));
            // Two service records are filed, one under each spouse's name, each naming the other
            // as partner.
            AgencyServiceStore.submit(
                    "mahkamah",
                    husbandName,
                    "[CERAI] Permohonan Cerai",
                    "DIVORCE_APPROVED",
                    "Pasangan: " + wifeName + (notes.isBlank() ? "" : " | " + notes),
                    requester.method_5477().getString()
            );
            AgencyServiceStore.submit(
                    "mahkamah",
                    wifeName,
                    "[CERAI] Permohonan Cerai",
                    "DIVORCE_APPROVED",
                    "Pasangan: " + husbandName + (notes.isBlank() ? "" : " | " + notes),
                    requester.method_5477().getString()
            );
        }

        if (isDivorce) {
            requester.method_43496(class_2561.method_43470("Status perkahwinan dibatalkan (bercerai) untuk " + husbandName + " & " + wifeName + ". Kad kahwin ditarik balik (" + (husbandCardsRevoked + wifeCardsRevoked) + ")."));
            recordDailyDutyAction(requester, "mahkamah", "legal_action");
            if (husband != null) {
                trackClientVisitTarget(requester, "mahkamah", husband);
            }
            if (wife != null) {
                trackClientVisitTarget(requester, "mahkamah", wife);
            }
        } else {
            requester.method_43496(class_2561.method_43470("Kad kahwin didaftarkan untuk " + husbandName + " & " + wifeName + "."));
            recordDailyDutyAction(requester, "jpn", "marriage_action");
            recordDailyDutyAction(requester, "masjid", "marriage_action");
            if (husband != null) {
                trackClientVisitTarget(requester, "jpn", husband);
            }
            if (wife != null) {
                trackClientVisitTarget(requester, "jpn", wife);
            }
        }

        // A requester on a Masjid shift always registers as Masjid. Otherwise Masjid applies only
        // if they are not on a JPN shift, lack JPN permission, and can use or manage the masjid
        // agency. Divorces always use the [JPN] prefix.
        boolean registrarMasjid = !isDivorce
                && (ShiftStore.isOnShift(requester.method_5667().toString(), "masjid")
                || (!ShiftStore.isOnShift(requester.method_5667().toString(), "jpn")
                && !AgencyPermissionStore.canUseJpn(requester)
                && (AgencyPermissionStore.canUseServiceAgency(requester, "masjid")
                || AgencyPermissionStore.canManageServiceAgency(requester, "masjid"))));
        String registrarPrefix = registrarMasjid ? "[JARK]" : "[JPN]";
        class_2561 announce = isDivorce
                ? class_2561.method_43470("[JPN] ").method_27695(class_124.field_1079, class_124.field_1067)
                .method_10852(class_2561.method_43470("Pengumuman Cerai: ").method_27695(class_124.field_1061, class_124.field_1067, class_124.field_1056))
                .method_10852(class_2561.method_43470(husbandName + " dan " + wifeName + " kini telah bercerai pada " + marriageDate + ".").method_27695(class_124.field_1080, class_124.field_1056))
                : class_2561.method_43470(registrarPrefix + " ").method_27695(class_124.field_1077, class_124.field_1067)
                .method_10852(class_2561.method_43470("Pengumuman Kahwin: ").method_27695(class_124.field_1065, class_124.field_1067, class_124.field_1056))
                .method_10852(class_2561.method_43470("Tahniah kepada " + husbandName + " dan " + wifeName + " atas pendaftaran perkahwinan pada " + marriageDate + ".").method_27692(class_124.field_1054));
        // The announcement goes to every online player, including the couple and the requester.
        for (class_3222 online : server.method_3760().method_14571()) {
            online.method_43496(announce);
        }
        if (husband != null) {
            husband.method_43496(class_2561.method_43470(isDivorce ? "[JPN] Status kad kahwin anda kini: bercerai." : registrarPrefix + " Kad kahwin anda telah didaftarkan."));
            if (!isDivorce) {
                unlockPersonalAchievement(husband, "tied_the_knot", "Ikatan Perkahwinan");
            }
        }
        if (wife != null) {
            wife.method_43496(class_2561.method_43470(isDivorce ? "[JPN] Status kad kahwin anda kini: bercerai." : registrarPrefix + " Kad kahwin anda telah didaftarkan."));
            if (!isDivorce) {
                unlockPersonalAchievement(wife, "tied_the_knot", "Ikatan Perkahwinan");
            }
        }
        // Audit details look like "date=<date>;notes=<notes>". Divorces append
        // ";cards_revoked=<total>".
        AuditLogger.log(
                isDivorce ? "register_divorce" : "register_marriage",
                requester.method_5477().getString(),
                husbandName + "|" + wifeName,
                "date=" + marriageDate + ";notes=" + notes + (isDivorce ? (";cards_revoked=" + (husbandCardsRevoked + wifeCardsRevoked)) : "")
        );
        if (DiscordWebhookStore.sendJpnEvents()) {
            String webhookMsg = (isDivorce ? "[MAHKAMAH/JPN] Cerai Didaftar" : "[JPN/JARK] Kahwin Didaftar")
                    + "\nPegawai: " + requester.method_5477().getString()
                    + "\nPasangan: " + husbandName + " + " + wifeName
                    + "\nTarikh: " + marriageDate
                    + (isDivorce ? ("\nKad ditarik: " + (husbandCardsRevoked + wifeCardsRevoked)) : "")
                    + (notes == null || notes.isBlank() ? "" : ("\nNota: " + trimWords(notes, 24)));
            sendDiscordWebhook(webhookMsg);
        }
    }

    /**
     * Stats are gated by the marriage-agency check, not the Mahkamah one. On denial the payload's
     * first field is false and both text fields are empty.
     */
    private void sendMarriageStats(class_3222 requester) {
        if (!canUseMarriageAgency(requester)) {
            ServerPlayNetworking.send(requester, new MarriageStatsS2CPayload(
                    false,
                    "",
                    "",
                    "Access denied: JPN atau Masjid role required."
            ));
            return;
        }
        int activePairCount = 0;
        int activeHusbandCount = 0;
        int activeWifeCardCount = 0;
        int divorcedCardCount = 0;
        List<String> activePairNames = new ArrayList<>();
        Set<String> activePairKeys = new HashSet<>();
        for (IdCardData card : listMarriageLikeCards()) {
            if (card == null || card.fields == null) {
                continue;
            }
            String role = card.fields.getOrDefault("marriage_role", "").trim().toLowerCase(Locale.ROOT);
            String status = card.fields.getOrDefault("marriage_status", "").trim().toLowerCase(Locale.ROOT);
            // Divorced cards are counted before the active filter, so this total includes every
            // card marked divorced.
            if (status.equals("divorced")) {
                divorcedCardCount++;
            }
            // Husband and wife card counts include only active records.
            if (!isMarriageRecordActive(card)) {
                continue;
            }
            String husbandName = card.fields.getOrDefault("husband_name", "").trim();
            String wifeName = card.fields.getOrDefault("wife_name", "").trim();
            String selfName = card.fields.getOrDefault("name", "").trim();
            String spouseName = card.fields.getOrDefault("spouse_name", "").trim();

            // Blank husband_name or wife_name is filled from the card's own name and spouse_name
            // according to its role.
            if (role.equals("husband")) {
                activeHusbandCount++;
                if (husbandName.isBlank()) {
                    husbandName = selfName;
                }
                if (wifeName.isBlank()) {
                    wifeName = spouseName;
                }
            } else if (role.equals("wife")) {
                activeWifeCardCount++;
                if (wifeName.isBlank()) {
                    wifeName = selfName;
                }
                if (husbandName.isBlank()) {
                    husbandName = spouseName;
                }
            } else {
                if (husbandName.isBlank() && !wifeName.isBlank() && !spouseName.isBlank()) {
                    husbandName = spouseName;
                }
                if (wifeName.isBlank() && !husbandName.isBlank() && !spouseName.isBlank()) {
                    wifeName = spouseName;
                }
                if (husbandName.isBlank() && wifeName.isBlank() && !selfName.isBlank() && !spouseName.isBlank()) {
                    husbandName = selfName;
                    wifeName = spouseName;
                }
            }
            // The husband's card and the wife's card of one marriage should produce the same key,
            // so a pair is counted once. A blank key is never counted.
            String pairKey = marriagePairKey(husbandName, wifeName);
            if (!pairKey.isBlank() && activePairKeys.add(pairKey)) {
                activePairCount++;
                activePairNames.add((husbandName.isBlank() ? "-" : husbandName) + " + " + (wifeName.isBlank() ? "-" : wifeName));
            }
        }
        String summary = "Pasangan aktif berdaftar: " + activePairCount;
        StringBuilder details = new StringBuilder();
        details.append("Suami aktif: ").append(activeHusbandCount)
                .append("\nKad isteri aktif: ").append(activeWifeCardCount)
                .append("\nRekod kad status bercerai: ").append(divorcedCardCount)
                .append("\nPoligami dikira sebagai pasangan berasingan jika masih aktif.");
        if (!activePairNames.isEmpty()) {
            // Names are sorted case-insensitively before the cap, so the shown entries are the
            // alphabetically first ones.
            activePairNames.sort(String::compareToIgnoreCase);
            details.append("\nSenarai pasangan aktif:");
            int shown = 0;
            for (String pairName : activePairNames) {
                String line = "\n- " + pairName;
                // The 15000-character limit covers the whole details text, including the count
                // lines above. The loop stops at the first line that would exceed it.
                if (details.length() + line.length() > 15000) {
                    break;
                }
                details.append(line);
                shown++;
            }
            // The overflow line reports how many pairs were left out, e.g. 120 pairs with 100
            // shown appends "+20".
            if (activePairNames.size() > shown) {
                details.append("\n+").append(activePairNames.size() - shown).append(" pasangan lagi (cap paparan)");
            }
        }
        ServerPlayNetworking.send(requester, new MarriageStatsS2CPayload(
                true,
                summary,
                details.toString(),
                "Statistik pasangan berjaya dimuat."
        ));
    }

    /**
     * Always returns zero or more. For example, " 12 " gives 12, "-5" gives 0, and null, "abc" or
     * a value beyond int range give 0.
     */
    private int parsePositiveInt(String raw) {
        try {
            return Math.max(0, Integer.parseInt(raw == null ? "0" : raw.trim()));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns how many matching items were removed. It returns 0 for a null player and for a null,
     * empty or all-blank id set, so a blank id can never match anything.
     */
    private int revokeMarriageCardItems(class_3222 player, Set<String> cardIds) {
        if (player == null) {
            return 0;
        }
        Set<String> targets = cardIds == null ? Set.of() : cardIds;
        if (targets.isEmpty() || targets.stream().allMatch(String::isBlank)) {
            return 0;
        }
        int removed = 0;
        // Three lists are scanned here, one more than hasItemInInventory checks.
        removed += removeMarriageCardsFromList(player.method_31548().field_7547, targets);
        removed += removeMarriageCardsFromList(player.method_31548().field_7544, targets);
        removed += removeMarriageCardsFromList(player.method_31548().field_7548, targets);
        // The two follow-up calls and the player message happen only when at least one item was
        // actually removed.
        if (removed > 0) {
            player.method_31548().method_5431();
            player.field_7512.method_7623();
            player.method_43496(class_2561.method_43470("[JPN] Kad kahwin anda telah ditarik balik selepas rekod cerai diluluskan."));
        }
        return removed;
    }

    private record HouseLocationResolution(String houseCardLocation, String staffLocation) {}

    /**
     * Clears matching marriage-card stacks to the empty stack and returns the number of items
     * removed, not the number of slots. Stacks with a blank card ID never match.
     */
    private int removeMarriageCardsFromList(class_2371<class_1799> stacks, Set<String> cardIds) {
        int removed = 0;

        for(int i = 0; i < stacks.size(); ++i) {
            class_1799 stack = (class_1799)stacks.get(i);
            if (stack != null && !stack.method_7960() && stack.method_7909() == MARRIAGE_CARD) {
                String cardId = CardStore.getCardIdFromItem(stack);
                if (!cardId.isBlank() && cardIds.contains(cardId)) {
                    removed += stack.method_7947();
                    stacks.set(i, class_1799.field_8037);
                }
            }
        }

        return removed;
    }

    /**
     * Returns the first active marriage-like card owned by this player whose spouse, husband or
     * wife name equals spouseName, ignoring case and surrounding spaces. Husband and wife are both
     * checked because the owner may hold either role. A null or blank name gives null.
     */
    private IdCardData findActiveMarriageCardForPair(class_3222 owner, String spouseName) {
        if (owner != null && spouseName != null && !spouseName.isBlank()) {
            for(IdCardData card : this.listMarriageLikeCardsForOwner(owner.method_5667())) {
                if (card != null && card.fields != null && this.isMarriageRecordActive(card)) {
                    String spouse = card.fields.getOrDefault("spouse_name", "").trim();
                    if (spouse.equalsIgnoreCase(spouseName.trim())) {
                        return card;
                    }

                    String husband = card.fields.getOrDefault("husband_name", "").trim();
                    String wife = card.fields.getOrDefault("wife_name", "").trim();
                    if (husband.equalsIgnoreCase(spouseName.trim()) || wife.equalsIgnoreCase(spouseName.trim())) {
                        return card;
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * "marriage" cards are added first with put, then "custom" ones with putIfAbsent. When the
     * same cardId appears in both lists, the marriage-type copy is kept. LinkedHashMap keeps this
     * insertion order in the result.
     */
    private List<IdCardData> listMarriageLikeCards() {
        Map<String, IdCardData> out = new LinkedHashMap();

        for(IdCardData card : CardStore.listByType("marriage")) {
            if (card != null && card.cardId != null && !card.cardId.isBlank()) {
                out.put(card.cardId, card);
            }
        }

        for(IdCardData card : CardStore.listByType("custom")) {
            if (this.isMarriageLikeCard(card) && card.cardId != null && !card.cardId.isBlank()) {
                out.putIfAbsent(card.cardId, card);
            }
        }

        return new ArrayList(out.values());
    }

    /**
     * The owner UUID is compared as a string, ignoring case, against the card's trimmed ownerUuid.
     * A null UUID gives an empty list.
     */
    private List<IdCardData> listMarriageLikeCardsForOwner(UUID ownerUuid) {
        List<IdCardData> out = new ArrayList();
        if (ownerUuid == null) {
            return out;
        } else {
            String owner = ownerUuid.toString();
            for(IdCardData card : this.listMarriageLikeCards()) {
                if (card == null) {
                    continue;
                }

                String cardOwner = card.ownerUuid == null ? "" : card.ownerUuid.trim();
                if (owner.equalsIgnoreCase(cardOwner)) {
                    out.add(card);
                }
            }

            return out;
        }
    }

    /**
     * A "custom" card counts as a marriage card if template_style contains "marriage" (e.g.
     * "marriage_v2"). It also counts if spouse_name is set together with a husband or wife name.
     */
    private boolean isMarriageLikeCard(IdCardData card) {
        if (card == null) {
            return false;
        } else {
            String type = CardStore.normalizeType(card.type);
            if ("marriage".equals(type)) {
                return true;
            } else if (!"custom".equals(type)) {
                return false;
            } else if (card.fields == null) {
                return false;
            } else {
                String template = card.fields.getOrDefault("template_style", "").trim().toLowerCase(Locale.ROOT);
                if (template.contains("marriage")) {
                    return true;
                }

                String spouse = card.fields.getOrDefault("spouse_name", "").trim();
                String husband = card.fields.getOrDefault("husband_name", "").trim();
                String wife = card.fields.getOrDefault("wife_name", "").trim();
                return !spouse.isBlank() && (!husband.isBlank() || !wife.isBlank());
            }
        }
    }

    private boolean isMarriageRecordActive(IdCardData card) {
        if (this.isMarriageLikeCard(card) && card.fields != null) {
            String status = card.fields.getOrDefault("marriage_status", "").trim().toLowerCase(Locale.ROOT);
            // A blank status counts as active, so cards without marriage_status are treated as
            // married. Any other value, such as "divorced", counts as inactive.
            return status.isBlank() || status.equals("married") || status.equals("active");
        } else {
            return false;
        }
    }

    /**
     * Builds an order-independent pair key: ("Bob", "alice") and ("Alice", "bob") both give
     * "alice|bob". It returns "" if either name is blank.
     */
    private String marriagePairKey(String husbandName, String wifeName) {
        String h = husbandName == null ? "" : husbandName.trim();
        String w = wifeName == null ? "" : wifeName.trim();
        if (!h.isBlank() && !w.isBlank()) {
            String a = h.toLowerCase(Locale.ROOT);
            String b = w.toLowerCase(Locale.ROOT);
            return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
        } else {
            return "";
        }
    }

    /**
     * wives_active is split on "|" and deduplicated ignoring case, so "Ana|ana| Mei" gives [Ana,
     * Mei]. The single-wife fields are used only when that list is empty, and only for a "husband"
     * role whose status is not exactly "divorced".
     */
    private List<String> parseHusbandWivesFromCard(IdCardData card) {
        List<String> wives = new ArrayList();
        if (card != null && card.fields != null) {
            String csv = card.fields.getOrDefault("wives_active", "");
            if (!csv.isBlank()) {
                for(String raw : csv.split("\\|")) {
                    String name = raw == null ? "" : raw.trim();
                    if (!name.isBlank()) {
                        this.addNameUnique(wives, name);
                    }
                }
            }

            if (wives.isEmpty()) {
                String role = card.fields.getOrDefault("marriage_role", "").trim().toLowerCase(Locale.ROOT);
                String status = card.fields.getOrDefault("marriage_status", "").trim().toLowerCase(Locale.ROOT);
                if (role.equals("husband") && !status.equals("divorced")) {
                    String wifeName = card.fields.getOrDefault("wife_name", "").trim();
                    String spouseName = card.fields.getOrDefault("spouse_name", "").trim();
                    if (!wifeName.isBlank()) {
                        this.addNameUnique(wives, wifeName);
                    }

                    // When wife_name and spouse_name hold the same name, addNameUnique keeps just
                    // one entry.
                    if (!spouseName.isBlank()) {
                        this.addNameUnique(wives, spouseName);
                    }
                }
            }

            return wives;
        } else {
            return wives;
        }
    }

    /**
     * Only the needle is trimmed. List entries are compared as stored, and entries added by
     * addNameUnique are already trimmed.
     */
    private boolean containsNameIgnoreCase(List<String> names, String needle) {
        if (names != null && needle != null) {
            for(String name : names) {
                if (name != null && name.equalsIgnoreCase(needle.trim())) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    private void addNameUnique(List<String> names, String value) {
        if (names != null && value != null && !value.isBlank()) {
            if (!this.containsNameIgnoreCase(names, value)) {
                names.add(value.trim());
            }

        }
    }

    private void removeNameIgnoreCase(List<String> names, String value) {
        if (names != null && value != null && !value.isBlank()) {
            String needle = value.trim();
            // Removes every case-insensitive match, not just the first.
            names.removeIf((v) -> v != null && v.equalsIgnoreCase(needle));
        }
    }

    private void createPendingMarriageRequest(class_3222 requester, String husbandName, String wifeName, String marriageDate, String notes) {
        MinecraftServer server = requester.method_51469().method_8503();

        // An unexpired request for the same pair stays pending as it is (its TTL is not refreshed).
        for(PendingMarriageRequest existing : PENDING_MARRIAGE_REQUESTS.values()) {
            // 300000 ms is the 5-minute lifetime also used on accept and cleanup. Names are
            // compared ignoring case, but husband is matched against husband and wife against
            // wife, so the same pair entered in swapped order is not caught here.
            if (existing != null && System.currentTimeMillis() - existing.createdAtMs <= 300000L) {
                if (existing.husbandName.equalsIgnoreCase(husbandName) && existing.wifeName.equalsIgnoreCase(wifeName)) {
                    requester.method_43496(class_2561.method_43470("[JPN] Request sedia ada masih pending: " + existing.requestId));
                    return;
                }
            }
        }

        // The ID is the first 8 hex characters of a random UUID, uppercased. The response handler
        // uppercases what the player types, so "ab12cd34" finds "AB12CD34". IDs are not checked
        // for collisions, so a repeated ID would overwrite the older entry in the map.
        String requestId = UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        // Spouses are looked up by exact name among online players. An offline spouse gets no
        // prompt and a null UUID, but the request is still created.
        class_3222 husband = server.method_3760().method_14566(husbandName);
        class_3222 wife = server.method_3760().method_14566(wifeName);
        boolean husbandDummy = this.isDummyMarriageName(husbandName);
        boolean wifeDummy = this.isDummyMarriageName(wifeName);
        PendingMarriageRequest req = new PendingMarriageRequest(requestId, requester.method_5667(), requester.method_5477().getString(), husbandName, husband == null ? null : husband.method_5667(), wifeName, wife == null ? null : wife.method_5667(), marriageDate, notes, System.currentTimeMillis(), husbandDummy, wifeDummy);
        // Any name starting with "dummy" after trim, in any case (e.g. "DummyBob"), is accepted
        // automatically, so only the real player's accept is still needed.
        if (husbandDummy) {
            req.husbandAccepted = true;
        }
        if (wifeDummy) {
            req.wifeAccepted = true;
        }
        PENDING_MARRIAGE_REQUESTS.put(requestId, req);
        requester.method_43496(class_2561.method_43470("[JPN] Permohonan kahwin pending. Request ID: " + requestId));
        requester.method_43496(class_2561.method_43470("[JPN] Menunggu pengesahan suami/isteri: /idcardm marriage accept " + requestId));
        if (husband != null && !husbandDummy) {
            this.sendMarriageApprovalPrompt(husband, req);
        }

        if (wife != null && !wifeDummy) {
            this.sendMarriageApprovalPrompt(wife, req);
        }
        if (husbandDummy || wifeDummy) {
            requester.method_43496(class_2561.method_43470("[JPN] Dummy spouse auto-accept. Tunggu player sebenar accept."));
        }

        AuditLogger.log("register_marriage_pending", requester.method_5477().getString(), husbandName + "|" + wifeName, "request_id=" + requestId + ";date=" + marriageDate);
    }

    private void sendMarriageApprovalPrompt(class_3222 target, PendingMarriageRequest req) {
        target.method_43496(class_2561.method_43470("[JPN] Permohonan kahwin untuk anda: " + req.husbandName + " + " + req.wifeName + " (tarikh " + req.marriageDate + ")"));
        target.method_43496(class_2561.method_43470("[JPN] Guna: /idcardm marriage accept " + req.requestId + "  atau  /idcardm marriage decline " + req.requestId));
        target.method_43496(class_2561.method_43470("[JPN] Request ini tamat dalam 5 minit."));
    }

    private int handleMarriageApprovalResponse(class_3222 actor, String rawRequestId, boolean approve) {
        // Trimming and uppercasing make the lookup match the uppercase keys stored in
        // PENDING_MARRIAGE_REQUESTS.
        String requestId = rawRequestId == null ? "" : rawRequestId.trim().toUpperCase(Locale.ROOT);
        if (requestId.isBlank()) {
            actor.method_43496(class_2561.method_43470("[JPN] Request ID diperlukan."));
            return 0;
        } else {
            PendingMarriageRequest req = PENDING_MARRIAGE_REQUESTS.get(requestId);
            if (req == null) {
                actor.method_43496(class_2561.method_43470("[JPN] Request kahwin tidak dijumpai / sudah tamat."));
                return 0;
            } else {
                long now = System.currentTimeMillis();
                // Expiry is checked again here because cleanup may not have run yet. Removing on
                // this path sends nothing to the other parties.
                if (now - req.createdAtMs > 300000L) {
                    PENDING_MARRIAGE_REQUESTS.remove(requestId);

                    actor.method_43496(class_2561.method_43470("[JPN] Request ini sudah tamat tempoh."));
                    return 0;
                } else {
                    boolean isHusband = req.isHusband(actor);
                    boolean isWife = req.isWife(actor);
                    if (!isHusband && !isWife) {
                        actor.method_43496(class_2561.method_43470("[JPN] Hanya suami/isteri dalam request ini boleh respon."));
                        return 0;
                    } else if (!approve) {
                        PENDING_MARRIAGE_REQUESTS.remove(requestId);

                        actor.method_43496(class_2561.method_43470("[JPN] Anda tolak permohonan kahwin ini."));
                        this.notifyMarriageRequestParties(actor.method_51469().method_8503(), req, class_2561.method_43470("[JPN] Request " + requestId + " dibatalkan: salah seorang pihak decline."));
                        AuditLogger.log("register_marriage_declined", actor.method_5477().getString(), req.husbandName + "|" + req.wifeName, "request_id=" + requestId);
                        return 1;
                    } else {
                        // The husband and wife checks run separately, so an actor who matches both
                        // roles records both accepts in one call.
                        if (isHusband) {
                            if (req.husbandAccepted) {
                                actor.method_43496(class_2561.method_43470("[JPN] Anda sudah accept request ini."));
                            } else {
                                req.husbandAccepted = true;

                                actor.method_43496(class_2561.method_43470("[JPN] Accept direkodkan (suami)."));
                            }
                        }

                        if (isWife) {
                            if (req.wifeAccepted) {
                                actor.method_43496(class_2561.method_43470("[JPN] Anda sudah accept request ini."));
                            } else {
                                req.wifeAccepted = true;
                                actor.method_43496(class_2561.method_43470("[JPN] Accept direkodkan (isteri)."));
                            }
                        }

                        this.notifyMarriageRequestParties(actor.method_51469().method_8503(), req, class_2561.method_43470("[JPN] Status request " + requestId + ": suami=" + (req.husbandAccepted ? "ACCEPT" : "PENDING") + ", isteri=" + (req.wifeAccepted ? "ACCEPT" : "PENDING")));
                        if (req.husbandAccepted && req.wifeAccepted) {
                            MinecraftServer server = actor.method_51469().method_8503();
                            class_3222 requester = server.method_3760().method_14602(req.requesterUuid);
                            // If the original officer is offline, the request stays in the map
                            // with both accepts recorded. It can then finalize on a later accept
                            // before the 5 minutes run out, after which it expires.
                            if (requester == null) {
                                actor.method_43496(class_2561.method_43470("[JPN] Pegawai JPN asal offline. Minta beliau online untuk finalize."));
                                return 0;
                            } else if (!this.canUseMarriageAgency(requester)) {
                                PENDING_MARRIAGE_REQUESTS.remove(requestId);

                                this.notifyMarriageRequestParties(server, req, class_2561.method_43470("[JPN] Request dibatalkan: pegawai asal tiada akses (JPN/Masjid)."));
                                return 0;
                            } else {
                                // The request is removed before registering, so a repeated accept
                                // gets "not found" and cannot register the same marriage twice.
                                PENDING_MARRIAGE_REQUESTS.remove(requestId);

                                this.handleJpnRegisterMarriage(requester, new JpnRegisterMarriageC2SPayload("register", req.husbandName, req.wifeName, req.marriageDate, req.notes), false);
                                return 1;
                            }
                        } else {
                            // A partial accept still counts as success (1), while the request
                            // waits for the other side.
                            return 1;
                        }
                    }
                }
            }
        }
    }

    private void notifyMarriageRequestParties(MinecraftServer server, PendingMarriageRequest req, class_2561 message) {
        if (server != null && req != null && message != null) {
            // The requester is found by UUID, but husband and wife are found by their names. Only
            // online players receive the message.
            class_3222 requester = server.method_3760().method_14602(req.requesterUuid);
            if (requester != null) {
                requester.method_43496(message);
            }

            class_3222 husband = server.method_3760().method_14566(req.husbandName);
            if (husband != null) {
                husband.method_43496(message);
            }

            class_3222 wife = server.method_3760().method_14566(req.wifeName);
            if (wife != null) {
                wife.method_43496(message);
            }

        }
    }

    private void cleanupExpiredMarriageRequests(MinecraftServer server) {
        long now = System.currentTimeMillis();
        List<String> expired = new ArrayList();

        // Expired IDs are collected first and removed afterwards, because removing from a HashMap
        // while iterating its entry set throws ConcurrentModificationException.
        for(Map.Entry<String, PendingMarriageRequest> entry : PENDING_MARRIAGE_REQUESTS.entrySet()) {
            PendingMarriageRequest req = entry.getValue();
            if (req != null && now - req.createdAtMs > 300000L) {
                expired.add(entry.getKey());
            }
        }

        for(String requestId : expired) {
            PendingMarriageRequest req = PENDING_MARRIAGE_REQUESTS.remove(requestId);
            // Parties are notified only for entries this pass actually removed.
            if (req != null) {
                this.notifyMarriageRequestParties(server, req, class_2561.method_43470("[JPN] Request kahwin " + requestId + " tamat tempoh (5 minit)."));
            }
        }

    }

    private boolean isDummyMarriageName(String name) {
        if (name == null) {
            return false;
        } else {
            String v = name.trim().toLowerCase(Locale.ROOT);
            return v.startsWith("dummy");
        }
    }

    /**
     * Uses createAdditionalCardFor, so existing marriage cards are kept. The target is always the
     * husband, and the dummy defaults to "dummyplayer1".
     */
    private int issueMarriageTestCard(class_2168 source, class_3222 target, String rawDummyName) {
        if (target == null) {
            return 0;
        } else {
            String dummyName = rawDummyName != null && !rawDummyName.isBlank() ? rawDummyName.trim() : "dummyplayer1";
            String cardId = CardStore.createAdditionalCardFor(target, "marriage");
            target.method_31548().method_7394(CardStore.createCardItem(cardId));
            Map<String, String> updates = new LinkedHashMap<>();
            updates.put("template_style", "marriage");
            updates.put("name", target.method_5477().getString());
            updates.put("marriage_role", "husband");
            updates.put("husband_name", target.method_5477().getString());
            updates.put("wife_name", dummyName);
            updates.put("spouse_name", dummyName);
            // The "dummy:" prefix with a lowercased name marks the spouse as a non-player, e.g.
            // "dummy:dummyplayer1".
            updates.put("spouse_uuid", "dummy:" + dummyName.toLowerCase(Locale.ROOT));
            updates.put("marriage_pair_id", UUID.randomUUID().toString());
            updates.put("marriage_date", LocalDate.now().toString());
            updates.put("marriage_notes", "Test marriage card with dummy spouse");
            updates.put("marriage_status", "married");

            // Fields are written by card ID, so only this new card gets the test values.
            CardStore.setFieldsForCardId(cardId, updates);

            target.method_43496(class_2561.method_43470("[JPN] Test kad kahwin dibuat dengan pasangan dummy: " + dummyName));
            source.method_9226(() -> class_2561.method_43470("Test marriage card issued to " + target.method_5477().getString() + " with dummy spouse " + dummyName), false);
            return 1;
        }
    }

    private void handleRealEstateRegisterHouseCard(class_3222 requester, RealEstateRegisterHouseCardC2SPayload payload) {
        // Either the use or the manage permission for "perumahan" is enough. A denial is audited
        // and also reported as suspicious.
        if (!AgencyPermissionStore.canUseServiceAgency(requester, "perumahan") && !AgencyPermissionStore.canManageServiceAgency(requester, "perumahan")) {
            requester.method_43496(class_2561.method_43470("Access denied: Perumahan role required."));
            AuditLogger.log("register_house_denied", requester.method_5477().getString(), "", "reason=need_perumahan");
            this.notifySuspiciousActivity(requester, "Unauthorized RE house registration");
        } else {
            String targetName = payload.targetPlayerName() == null ? "" : payload.targetPlayerName().trim();
            String ownerName = payload.ownerDisplayName() == null ? "" : payload.ownerDisplayName().trim();
            String lotNo = payload.lotNumber() == null ? "" : payload.lotNumber().trim();
            String location = payload.houseLocation() == null ? "" : payload.houseLocation().trim();
            String detail = payload.houseDetail() == null ? "" : payload.houseDetail().trim();
            String notes = payload.notes() == null ? "" : payload.notes().trim();
            // Target and lot are required. The owner name defaults to the target's name, and the
            // detail defaults to the fixed proof text.
            if (!targetName.isBlank() && !lotNo.isBlank()) {
                // The target must be online under this exact name.
                class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
                if (target == null) {
                    requester.method_43496(class_2561.method_43470("[RE] Player not found: " + targetName));
                    AuditLogger.log("register_house_denied", requester.method_5477().getString(), targetName, "reason=target_not_found");
                } else {
                    String finalOwner = ownerName.isBlank() ? target.method_5477().getString() : ownerName;
                    String finalDetail = detail.isBlank() ? "Bukti pembelian tanah" : detail;
                    HouseLocationResolution locationResolution = this.resolveHouseLocationForRegistration(requester, lotNo, location);
                    String finalLocation = locationResolution.houseCardLocation();
                    String finalStaffLocation = locationResolution.staffLocation();
                    // Unlike the marriage test card, this goes through createOrReplaceCardFor for
                    // the "house" type.
                    String houseCardId = CardStore.createOrReplaceCardFor(target, "house");
                    target.method_31548().method_7394(CardStore.createCardItem(houseCardId));
                    Map<String, String> houseUpdates = new LinkedHashMap<>();
                    houseUpdates.put("template_style", "house");
                    houseUpdates.put("name", finalOwner);
                    houseUpdates.put("owner_name", finalOwner);
                    houseUpdates.put("house_lot_no", lotNo);
                    houseUpdates.put("house_location", finalLocation);
                    houseUpdates.put("house_location_staff", finalStaffLocation);
                    houseUpdates.put("house_detail", finalDetail);
                    houseUpdates.put("house_status", "owned");
                    houseUpdates.put("house_registered_by", requester.method_5477().getString());
                    houseUpdates.put("house_registered_date", LocalDate.now().toString());
                    houseUpdates.put("house_notes", notes);

                    // Fields are written by player and type, not by the houseCardId returned
                    // above.
                    CardStore.setFieldsForPlayer(target, "house", houseUpdates);
                    target.method_43496(class_2561.method_43470("[RE] House card didaftarkan. Lot: " + lotNo + " | Lokasi: " + finalLocation));
                    this.unlockPersonalAchievement(target, "homeowner", "Pemilik Rumah");
                    requester.method_43496(class_2561.method_43470("[RE] House card berjaya didaftarkan untuk " + targetName + "."));
                    AuditLogger.log("register_house", requester.method_5477().getString(), targetName, "lot=" + lotNo + ";location=" + finalLocation);
                }
            } else {
                requester.method_43496(class_2561.method_43470("[RE] Target dan Lot No wajib diisi."));
                AuditLogger.log("register_house_denied", requester.method_5477().getString(), targetName, "reason=missing_data");
            }
        }
    }

	private record HouseSignDetectResult(
			class_2338 pos,
			String locationHint) {
	}

	private record ReaAreaSignResult(
			class_2338 pos,
			String areaType,
			String areaName,
			String reaSerial,
			int radius) {
	}

	private void handleJpnRegisterBusinessLicense(
			class_3222 requester,
			JpnRegisterBusinessLicenseC2SPayload payload) {
		if (!AgencyPermissionStore.canUseJpn(requester)) {
			requester.method_43496(class_2561.method_43470("Access denied: JPN role required."));
			AuditLogger.log("register_business_denied", requester.method_5477().getString(), "", "reason=need_jpn");
			return;
		}
		// Null payload fields become empty strings so the blank checks below cannot throw.
		String targetName = payload.targetPlayerName() == null ? "" : payload.targetPlayerName().trim();
		String businessName = payload.businessName() == null ? "" : payload.businessName().trim();
		String detail = payload.notes() == null ? "" : payload.notes().trim();
		String registrationDateRaw = payload.registrationDate() == null ? "" : payload.registrationDate().trim();
		if (targetName.isBlank() || businessName.isBlank()) {
			requester.method_43496(class_2561.method_43470("[JPN] Nama player dan nama perniagaan wajib diisi."));
			AuditLogger.log("register_business_denied", requester.method_5477().getString(), targetName, "reason=missing_data");
			return;
		}
		detail = trimWords(detail, 35);
		class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			requester.method_43496(class_2561.method_43470("[JPN] Player not found: " + targetName));
			AuditLogger.log("register_business_denied", requester.method_5477().getString(), targetName, "reason=target_not_found");
			return;
		}
		LocalDate registeredDate;
		try {
			// A blank date means the server's current date. Otherwise the strict ISO yyyy-MM-dd
			// form is required.
			registeredDate = registrationDateRaw.isBlank() ? LocalDate.now() : LocalDate.parse(registrationDateRaw);
		} catch (Exception e) {
			requester.method_43496(class_2561.method_43470("[JPN] Tarikh daftar tidak sah. Guna format yyyy-MM-dd."));
			AuditLogger.log("register_business_denied", requester.method_5477().getString(), targetName, "reason=invalid_date");
			return;
		}
		// A licence always lasts exactly one week from its registration date, even when that date
		// is in the past.
		LocalDate expiryDate = registeredDate.plusWeeks(1);
		// The card is created or replaced before its fields are written, so the fields land on the
		// new business card.
		String businessCardId = CardStore.createOrReplaceCardFor(target, "business");
		target.method_31548().method_7394(CardStore.createCardItem(businessCardId));
		Map<String, String> businessUpdates = new LinkedHashMap<>();
		businessUpdates.put("template_style", "business");
		businessUpdates.put("name", target.method_5477().getString());
		businessUpdates.put("owner_name", target.method_5477().getString());
		businessUpdates.put("business_name", businessName);
		businessUpdates.put("business_registered_by", requester.method_5477().getString());
		businessUpdates.put("business_registered_date", registeredDate.toString());
		businessUpdates.put("business_expiry_date", expiryDate.toString());
		// The same trimmed text is stored under both detail and notes keys.
		businessUpdates.put("business_detail", detail);
		businessUpdates.put("business_notes", detail);
		CardStore.setFieldsForPlayer(target, "business", businessUpdates);
		target.method_43496(class_2561.method_43470(
				"[JPN] Lesen perniagaan didaftarkan. Daftar: " + registeredDate + " | Expired: " + expiryDate));
		requester.method_43496(class_2561.method_43470("[JPN] Lesen perniagaan berjaya didaftarkan untuk " + targetName + "."));
		// Duty tracking and the audit entry happen only after the licence is fully written.
		recordDailyDutyAction(requester, "jpn", "business_action");
		trackClientVisitTarget(requester, "jpn", target);
		AuditLogger.log(
				"register_business",
				requester.method_5477().getString(),
				targetName,
				"business=" + businessName + ";registered=" + registeredDate + ";expiry=" + expiryDate);
		if (DiscordWebhookStore.sendJpnEvents()) {
			sendDiscordWebhook("[JPN] Daftar Lesen Perniagaan\nPegawai: " + requester.method_5477().getString()
					+ "\nPemilik: " + targetName + "\nPerniagaan: " + businessName + "\nDaftar: " + registeredDate + " | Tamat: " + expiryDate);
		}
	}

	private HouseLocationResolution resolveHouseLocationForRegistration(
			class_3222 requester,
			String lotNo,
			String rawLocationInput) {
		String locationInput = rawLocationInput == null ? "" : rawLocationInput.trim();
		String lower = locationInput.toLowerCase(Locale.ROOT);
		boolean wantsAuto = locationInput.isBlank() || lower.equals("auto") || lower.equals("detect");
		// A short area code is 1 to 5 letters or digits with no spaces. "TM12" counts, but "TM 12"
		// does not. "rea" also satisfies this test; "auto" (sent for an empty field) does not.
		boolean shortAreaCode = !wantsAuto && locationInput.length() <= 5
				&& locationInput.chars().allMatch(ch -> Character.isLetterOrDigit(ch));
		boolean wantsReaArea = lower.equals("rea") || lower.startsWith("rea ");
		HouseLocationResolution markerResolution = resolveHouseLocationFromMarker(requester, lotNo, locationInput, shortAreaCode);
		// A held marker overrides sign detection only for auto, rea or short-code input. Longer
		// free text skips straight to the sign search.
		if ((wantsAuto || wantsReaArea || shortAreaCode) && markerResolution != null) {
			return markerResolution;
		}
		HouseSignDetectResult sign = findNearestHouseLotSign(requester, lotNo, 8);
		class_2338 anchorPos = sign != null ? sign.pos() : requester.method_24515();
		// REA area signs are searched around the matched house sign when one exists, otherwise
		// around the player.
		ReaAreaSignResult reaAreaSign = findNearestReaAreaSignForAnchor(requester, anchorPos, 32);
		if ((wantsAuto || wantsReaArea || shortAreaCode) && reaAreaSign != null) {
			// The coordinate comes from the house sign when found, while the area text comes from
			// the REA sign.
			class_2338 pos = sign != null ? sign.pos() : reaAreaSign.pos();
			String area = reaAreaSign.areaType() + " " + reaAreaSign.areaName() + " | " + reaAreaSign.reaSerial();
			return new HouseLocationResolution(area, formatHouseCoord(requester, pos));
		}
		if (sign != null) {
			class_2338 pos = sign.pos();
			String coord = formatHouseCoord(requester, pos);
			String hint = sign.locationHint();
			// A typed short code replaces the sign's own hint as the area name.
			if (shortAreaCode) {
				String area = locationInput.toUpperCase(Locale.ROOT);
				return new HouseLocationResolution(area, area + " | " + coord);
			}
			if (!hint.isBlank()) {
				return new HouseLocationResolution(hint, hint + " | " + coord);
			}
			return new HouseLocationResolution("LOT " + lotNo, coord);
		}
		if (!locationInput.isBlank() && !wantsAuto) {
			return new HouseLocationResolution(locationInput, locationInput);
		}
		if (wantsAuto) {
			String fallback = "LOT " + lotNo + " (lokasi belum dikesan)";
			return new HouseLocationResolution(fallback, fallback);
		}
		return new HouseLocationResolution(locationInput, locationInput);
	}

	private HouseLocationResolution resolveHouseLocationFromMarker(
			class_3222 requester,
			String lotNo,
			String locationInput,
			boolean shortAreaCode) {
		if (requester == null) {
			return null;
		}
		class_1799 markerStack = findReaMarkerStack(requester);
		if (markerStack.method_7960()) {
			return null;
		}
		class_9279 custom = markerStack.method_57824(class_9334.field_49628);
		if (custom == null) {
			return null;
		}
		class_2487 tag = custom.method_57461();
		String markerLocation = safeText(tag.method_10558("rea_marker_location")).trim();
		String markerStaff = safeText(tag.method_10558("rea_marker_staff")).trim();
		// A marker with no stored location still resolves, labelled by lot number.
		if (markerLocation.isBlank()) {
			markerLocation = "LOT " + lotNo;
		}
		if (shortAreaCode && locationInput != null && !locationInput.isBlank()) {
			String area = locationInput.toUpperCase(Locale.ROOT);
			if (!markerStaff.isBlank()) {
				markerStaff = area + " | " + markerStaff;
			}
			// With a short code, the staff text becomes "CODE | staff" or just the code when the
			// marker carries no staff text.
			return new HouseLocationResolution(area, markerStaff.isBlank() ? area : markerStaff);
		}
		if (markerStaff.isBlank()) {
			markerStaff = markerLocation;
		}
		return new HouseLocationResolution(markerLocation, markerStaff);
	}

	private class_1799 findReaMarkerStack(class_3222 player) {
		if (player == null) {
			return class_1799.field_8037;
		}
		class_1799 main = player.method_6047();
		// The main hand is checked before the off hand, so a marker in the main hand takes
		// precedence.
		if (!main.method_7960() && main.method_31574(REA_LOCATION_MARKER)) {
			return main;
		}
		class_1799 off = player.method_6079();
		if (!off.method_7960() && off.method_31574(REA_LOCATION_MARKER)) {
			return off;
		}
		return class_1799.field_8037;
	}

	private String formatHouseCoord(class_3222 requester, class_2338 pos) {
		if (requester == null || pos == null) {
			return "-";
		}
		// The dimension id is appended so equal coordinates in different dimensions stay distinct.
		String dim = requester.method_51469().method_27983().method_29177().toString();
		return "x=" + pos.method_10263() + ", y=" + pos.method_10264() + ", z=" + pos.method_10260() + " @" + dim;
	}

	private ReaAreaSignResult findNearestReaAreaSignForAnchor(class_3222 player, class_2338 anchor, int searchRadius) {
		if (player == null || anchor == null || searchRadius < 1) {
			return null;
		}
		class_2338 origin = player.method_24515();
		ReaAreaSignResult bestCovered = null;
		double bestCoveredDist = Double.MAX_VALUE;
		ReaAreaSignResult bestNearest = null;
		double bestNearestDist = Double.MAX_VALUE;
		for (int dx = -searchRadius; dx <= searchRadius; dx++) {
			// Only three blocks above and below are scanned. Radius 32 still means 65*7*65 =
			// 29,575 positions checked per call.
			for (int dy = -3; dy <= 3; dy++) {
				for (int dz = -searchRadius; dz <= searchRadius; dz++) {
					class_2338 pos = anchor.method_10069(dx, dy, dz);
					class_2586 be = player.method_37908().method_8321(pos);
					if (!(be instanceof class_2625 sign)) {
						continue;
					}
					String l1 = safeText(sign.method_49853().method_49859(0, false).getString()).trim();
					String l2 = safeText(sign.method_49853().method_49859(1, false).getString()).trim();
					String l3 = safeText(sign.method_49853().method_49859(2, false).getString()).trim();
					String l4 = safeText(sign.method_49853().method_49859(3, false).getString()).trim();
					// Area signs must have type, name and serial on lines 1 to 3. Line 4, the
					// radius, may be blank.
					if (l1.isBlank() || l2.isBlank() || l3.isBlank()) {
						continue;
					}
					String l3Lower = l3.toLowerCase(Locale.ROOT);
					if (!l3Lower.startsWith("rea")) {
						continue;
					}
					String typeUpper = l1.toUpperCase(Locale.ROOT);
					// Only these four area types are accepted, compared after upper-casing.
					boolean knownType = typeUpper.equals("TAMAN") || typeUpper.equals("KAMPUNG") || typeUpper.equals("JALAN") || typeUpper.equals("BANDAR");
					if (!knownType) {
						continue;
					}
					int signRadius = parseReaSignRadius(l4);
					double distToAnchor = pos.method_10262(anchor);
					ReaAreaSignResult candidate = new ReaAreaSignResult(pos, typeUpper, l2, l3, signRadius);
					// Distances here are squared block distances, so the sign's radius is squared
					// before comparing. For example, radius 48 covers an anchor up to 2304 away in
					// squared terms.
					if (distToAnchor <= (double) signRadius * (double) signRadius && distToAnchor < bestCoveredDist) {
						bestCoveredDist = distToAnchor;
						bestCovered = candidate;
					}
					double distToPlayer = pos.method_10262(origin);
					if (distToPlayer < bestNearestDist) {
						bestNearestDist = distToPlayer;
						bestNearest = candidate;
					}
				}
			}
		}
		// A sign whose radius reaches the anchor always wins over one that is merely closer.
		// Without a covering sign, the nearest sign to the player is used, measured from the
		// player rather than the anchor.
		return bestCovered != null ? bestCovered : bestNearest;
	}

	private int parseReaSignRadius(String raw) {
		if (raw == null || raw.isBlank()) {
			return 48;
		}
		String lower = raw.toLowerCase(Locale.ROOT);
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < lower.length(); i++) {
			char ch = lower.charAt(i);
			if (Character.isDigit(ch)) {
				digits.append(ch);
			}
		}
		if (digits.isEmpty()) {
			return 48;
		}
		try {
			// Every digit on line 4 is joined into one number, so "r=1 20" gives 120. The result
			// is clamped to 8..256, and digit runs too long for an int fall back to 48.
			return Math.max(8, Math.min(256, Integer.parseInt(digits.toString())));
		} catch (Exception ignored) {
			return 48;
		}
	}

	private HouseSignDetectResult findNearestHouseLotSign(class_3222 player, String lotNo, int radius) {
		if (player == null || lotNo == null || lotNo.isBlank() || radius < 1) {
			return null;
		}
		class_2338 origin = player.method_24515();
		String lotNeedle = normalizeLotToken(lotNo);
		HouseSignDetectResult best = null;
		double bestDist = Double.MAX_VALUE;
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dy = -3; dy <= 3; dy++) {
				for (int dz = -radius; dz <= radius; dz++) {
					class_2338 pos = origin.method_10069(dx, dy, dz);
					class_2586 be = player.method_37908().method_8321(pos);
					if (!(be instanceof class_2625 sign)) {
						continue;
					}
					String[] lines = new String[4];
					for (int i = 0; i < 4; i++) {
						lines[i] = safeText(sign.method_49853().method_49859(i, false).getString());
					}
					boolean matched = false;
					for (String line : lines) {
						// Lot text is compared after lower-casing and dropping everything but
						// letters and digits, so "Lot-12A" matches "lot 12a".
						if (normalizeLotToken(line).contains(lotNeedle)) {
							matched = true;
							break;
						}
					}
					if (!matched) {
						continue;
					}
					String hint = extractHouseLocationHint(lines, lotNeedle);
					double dist = pos.method_10262(origin);
					if (dist < bestDist) {
						bestDist = dist;
						best = new HouseSignDetectResult(pos, hint);
					}
				}
			}
		}
		return best;
	}

	private String normalizeLotToken(String raw) {
		if (raw == null) {
			return "";
		}
		String lower = raw.toLowerCase(Locale.ROOT);
		StringBuilder out = new StringBuilder(lower.length());
		for (int i = 0; i < lower.length(); i++) {
			char ch = lower.charAt(i);
			if (Character.isLetterOrDigit(ch)) {
				out.append(ch);
			}
		}
		return out.toString();
	}

	private String extractHouseLocationHint(String[] lines, String lotNeedle) {
		if (lines == null || lines.length == 0) {
			return "";
		}
		String l1 = safeText(lines.length > 0 ? lines[0] : "").trim();
		String l2 = safeText(lines.length > 1 ? lines[1] : "").trim();
		String l3 = safeText(lines.length > 2 ? lines[2] : "").trim();
		String l4 = safeText(lines.length > 3 ? lines[3] : "").trim();
		String l1Lower = l1.toLowerCase(Locale.ROOT);
		// On a REA-headed sign, line 4 and then line 3 hold the location hint.
		boolean reaHeader = l1Lower.equals("[rea]") || l1Lower.equals("[real_estate]");
		if (reaHeader) {
			if (!l4.isBlank()) {
				return l4;
			}
			if (!l3.isBlank()) {
				return l3;
			}
		}
		// When the lot number sits on line 1, line 3 is preferred for the hint and line 4 is the
		// fallback.
		if (!l1.isBlank() && normalizeLotToken(l1).contains(lotNeedle) && !l3.isBlank()) {
			return l3;
		}
		if (!l1.isBlank() && normalizeLotToken(l1).contains(lotNeedle) && !l4.isBlank()) {
			return l4;
		}
		// The fallback hint is the first line that is not the lot itself, not a known header, and
		// not a copy of line 2.
		for (String line : lines) {
			String clean = safeText(line).trim();
			if (clean.isBlank()) {
				continue;
			}
			String normalized = normalizeLotToken(clean);
			if (normalized.contains(lotNeedle)) {
				continue;
			}
			if (clean.equalsIgnoreCase("[house]")
					|| clean.equalsIgnoreCase("[lot]")
					|| clean.equalsIgnoreCase("[rea]")
					|| clean.equalsIgnoreCase("[real_estate]")
					|| (!l2.isBlank() && clean.equalsIgnoreCase(l2))
					|| (reaHeader && !l3.isBlank() && clean.equalsIgnoreCase(l3))) {
				continue;
			}
			return clean;
		}
		return "";
	}

	private String compactUiValue(String raw, int maxLen) {
		String text = safeText(raw);
		// Text up to max(4, maxLen) characters is kept whole. Otherwise it is cut to maxLen-3
		// characters plus "...", so with maxLen 10 the result is 10 characters.
		if (text.length() <= Math.max(4, maxLen)) {
			return text;
		}
		return text.substring(0, Math.max(1, maxLen - 3)) + "...";
	}

	private void unlockPersonalAchievement(class_3222 player, String achievementId, String title) {
		if (player == null) {
			return;
		}
		// unlock reports false for an achievement already held, so the advancement and message
		// happen once.
		boolean unlocked = PlayerAchievementStore.unlock(player.method_5667(), achievementId);
		if (!unlocked) {
			return;
		}
		grantAdvancement(player, achievementId);
		player.method_43496(class_2561.method_43470("[ACHIEVEMENT] " + title + " unlocked."));
		AuditLogger.log("achievement_unlock", player.method_5477().getString(), "", "id=" + achievementId + ";title=" + title);
	}

	private void grantAdvancement(class_3222 player, String advancementId) {
		if (player == null || advancementId == null || advancementId.isBlank()) {
			return;
		}
		if (!"root".equalsIgnoreCase(advancementId)) {
			// The root advancement is granted first. The recursive call stops because "root" does
			// not recurse again.
			grantAdvancement(player, "root");
		}
		MinecraftServer server = player.method_51469().method_8503();
		if (server == null) {
			return;
		}
		String playerName = player.method_7334().getName();
		if (playerName == null || playerName.isBlank()) {
			return;
		}
		String cmd = "advancement grant " + playerName + " only idcardm:" + advancementId;
		// The grant runs from a permission level 4 server source, independent of the player's own
		// permission level.
		server.method_3734().method_44252(server.method_3739().method_9206(4).method_9217(), cmd);
	}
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
                class_9331<class_9302> key = class_9334.field_49606;
                book.method_57379(key, (class_9302) content);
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
                class_9331<class_9302> key = class_9334.field_49606;
                book.method_57379(key, (class_9302) content);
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
                class_9331<class_9302> key = class_9334.field_49606;
                book.method_57379(key, (class_9302) content);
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
                class_9331<class_9302> key = class_9334.field_49606;
                book.method_57379(key, (class_9302) content);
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
            Class<?> writtenClass = Class.forName("net.minecraft.class_9302");
            Class<?> filterableClass = Class.forName("net.minecraft.class_9262");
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
                // The first String parameter gets the title (or the author once a wrapped title
                // came before it), the next the author, and any later ones an empty string, so
                // this assumes title is declared before author.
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
                // The wrapper (class_9262) is tested before the text type (class_2561) because a
                // name such as List<class_9262<class_2561>> contains both. Testing the text type
                // first would pass raw components where wrapped pages are expected.
                if (generic.contains("class_9262")) {
                    // With no wrapped pages this constructor is rejected rather than given an
                    // empty page list.
                    if (pageFilterables.isEmpty()) {
                        return null;
                    }
                    args[i] = pageFilterables;
                } else if (generic.contains("class_2561")) {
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
            // A non-list wrapper parameter is taken to be the title. Without a wrapped title this
            // constructor is skipped. The title is then given, so a later String is the author.
            if (tn.contains("class_9262")) {
                if (titleFilterable == null) {
                    return null;
                }
                args[i] = titleFilterable;
                stringIndex = Math.max(stringIndex, 1);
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

    private record CheckResult(boolean ok, String message) {
    }

    private record SevenESignConfig(String shopId, String itemId) {
    }

    // Looks up a static single-argument factory on the class that accepts the value and returns an instance.
    private Object makeFilterable(Class<?> cls, Object val) {
        if (val == null)
            return null;
        // The first static factory that accepts the value and returns without throwing wins.
        // getDeclaredMethods has no fixed order, so when several factories fit, which one is used
        // is not guaranteed. Returns null if every candidate fails.
        for (Method m : cls.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) &&
                    cls.isAssignableFrom(m.getReturnType()) &&
                    m.getParameterCount() == 1) {
                Class<?> pt = m.getParameterTypes()[0];
                if (pt.isAssignableFrom(val.getClass()) || pt == Object.class) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(null, val);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Any parse failure, including a null string, yields false rather than an exception.
     */
    private boolean isValidExpiry(String raw) {
        try {
            LocalDate.parse(raw, EXPIRY_FMT);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Negative once the date has passed, 0 on the expiry day itself. Throws on malformed input, so
     * check isValidExpiry first. Example: today 01/03/2025 and expiry 08/03/2025 gives 7.
     */
    private long daysUntilExpiry(String raw) {
        LocalDate expiry = LocalDate.parse(raw, EXPIRY_FMT);
        return ChronoUnit.DAYS.between(LocalDate.now(), expiry);
    }

    /**
     * A value made here returns 7 from daysUntilExpiry on the same day.
     */
    private String autoLicenseExpiry() {
        return LocalDate.now().plusWeeks(1).format(EXPIRY_FMT);
    }

    /**
     * Items given without an explicit source are tagged "system"/"idcardm".
     */
    private void giveShopItem(class_3222 player, String itemId, int count) {
        giveShopItem(player, itemId, count, "system", "idcardm");
    }

    /**
     * Every failure ends in a chat message to the player rather than an exception. A count below 1
     * still gives one item.
     */
    private void giveShopItem(class_3222 player, String itemId, int count, String source, String sourceDetail) {
        try {
            class_2960 id = class_2960.method_12829(itemId);
            if (id == null) {
                player.method_43496(class_2561.method_43470("[7E] ITEM_ID tidak sah: " + itemId));
                return;
            }

            class_1792 item = class_7923.field_41178.method_10223(id);
            // Both null and class_1802.field_8162 are treated as "item not found".
            if (item == null || item == class_1802.field_8162) {
                player.method_43496(class_2561.method_43470("[7E] Item tidak jumpa: " + itemId));
                return;
            }

            int safeCount = Math.max(1, count);
            class_1799 stack = new class_1799(item, safeCount);
            // Provenance and use-by data are stamped before insertion, so whatever ends up in the
            // inventory carries them.
            markItemProvenance(stack, source, sourceDetail);
            stampItemUseBy(stack, player, "idcardm");
            player.method_31548().method_7394(stack);

            // The insert call can leave part of the stack behind. Only the part that left the
            // stack counts as delivered. Example: 16 requested and 4 left over gives 12 delivered,
            // and income of 12 × unit value. The part left over is dropped at the player.
            int delivered = Math.max(0, safeCount - stack.method_7947());
            if (!stack.method_7960()) {
                player.method_7328(stack, false);
            }
            if (delivered > 0) {
                int unitValue = TABUNG_MASJID_VALUES.getOrDefault(id.toString(), 0);
                if (unitValue > 0) {
                    // The multiplication is done in long so large counts cannot overflow int.
                    TaxSeasonStore.recordIncome(player.method_5667(), player.method_5477().getString(), (long) unitValue * delivered);
                }
            }
        } catch (Exception e) {
            // Any exception is reported as an invalid ITEM_ID, even if it came from stamping or
            // recording income.
            player.method_43496(class_2561.method_43470("[7E] ITEM_ID tidak sah: " + itemId));
        }
    }

    /**
     * All-or-nothing. The first pass only counts and stops once enough is found, and the second
     * pass removes. Nothing is taken when the total falls short. An amount below 1 still charges
     * one item.
     */
    private boolean takePaymentItems(class_3222 player, String paymentItemId, int amount) {
        class_2960 id = class_2960.method_12829(paymentItemId);
        if (id == null) {
            return false;
        }
        class_1792 paymentItem = class_7923.field_41178.method_10223(id);
        if (paymentItem == class_1802.field_8162 || paymentItem == null) {
            return false;
        }

        int need = Math.max(1, amount);
        int total = 0;
        for (class_1799 s : player.method_31548().field_7547) {
            if (!s.method_7960() && s.method_7909() == paymentItem) {
                total += s.method_7947();
                if (total >= need) {
                    break;
                }
            }
        }
        if (total < need) {
            return false;
        }

        int remaining = need;
        // Takes from slots in the same order they were counted, draining earlier stacks first.
        for (class_1799 s : player.method_31548().field_7547) {
            if (remaining <= 0) {
                break;
            }
            if (s.method_7960() || s.method_7909() != paymentItem) {
                continue;
            }
            int take = Math.min(remaining, s.method_7947());
            s.method_7934(take);
            remaining -= take;
        }
        return true;
    }

    /**
     * Refunds at least one item, mirroring the minimum of one in takePaymentItems.
     */
    private void refundPaymentItems(class_3222 player, String paymentItemId, int amount) {
        class_2960 id = class_2960.method_12829(paymentItemId);
        if (id == null) {
            return;
        }
        class_1792 paymentItem = class_7923.field_41178.method_10223(id);
        if (paymentItem == class_1802.field_8162 || paymentItem == null) {
            return;
        }

        int remaining = Math.max(1, amount);
        while (remaining > 0) {
            // Chunks are a fixed 64, not the per-item cap that refundTaxPaymentValue uses.
            int add = Math.min(64, remaining);
            player.method_31548().method_7394(new class_1799(paymentItem, add));
            remaining -= add;
        }
    }

    /**
     * Greedy payment in TAX_PAYMENT_ORDER that never overpays. Each denomination contributes at
     * most floor(remaining / value) items. The result can be below targetCopper when the coins
     * held cannot make the exact amount, and the caller must handle the shortfall. Example with
     * values 100 and 10: a target of 250 takes 2×100, then 5×10.
     */
    private int takeTaxPaymentValue(class_3222 player, int targetCopper) {
        if (player == null || targetCopper <= 0) {
            return 0;
        }

        int paid = 0;
        for (DonationDenomination denomination : TAX_PAYMENT_ORDER) {
            int remainingTarget = targetCopper - paid;
            if (remainingTarget <= 0) {
                break;
            }
            if (denomination.value() <= 0) {
                continue;
            }

            class_1792 item = itemById(denomination.itemId());
            if (item == null) {
                continue;
            }

            int available = countItemInInventory(player, item);
            if (available <= 0) {
                continue;
            }

            // Integer division skips any denomination worth more than what is still owed.
            int maxTake = Math.min(available, remainingTarget / denomination.value());
            if (maxTake <= 0) {
                continue;
            }

            // Adds what was actually removed, which can be less than maxTake.
            int removed = removeItemFromInventory(player, item, maxTake);
            paid += removed * denomination.value();
        }

        return paid;
    }

    /**
     * Splits the value greedily into denominations in TAX_PAYMENT_ORDER. Any remainder smaller
     * than the last usable denomination is not returned.
     */
    private void refundTaxPaymentValue(class_3222 player, int copperValue) {
        if (player == null || copperValue <= 0) {
            return;
        }

        int remaining = copperValue;
        for (DonationDenomination denomination : TAX_PAYMENT_ORDER) {
            // Denominations larger than what is left are skipped, and the modulo passes the
            // leftover on to smaller ones.
            if (remaining < denomination.value()) {
                continue;
            }
            class_1792 item = itemById(denomination.itemId());
            if (item == null) {
                continue;
            }

            int count = remaining / denomination.value();
            remaining %= denomination.value();
            while (count > 0) {
                // Stacks are capped by the item's own method_7882 limit. Anything the inventory
                // does not accept is passed to method_7328.
                int stackSize = Math.min(count, item.method_7882());
                class_1799 stack = new class_1799(item, stackSize);
                boolean added = player.method_31548().method_7394(stack);
                if (!added || !stack.method_7960()) {
                    player.method_7328(stack, false);
                }
                count -= stackSize;
            }
        }
    }

    private int countItemInInventory(class_3222 player, class_1792 item) {
        if (player == null || item == null) {
            return 0;
        }

        int total = 0;
        for (class_1799 stack : player.method_31548().field_7547) {
            if (!stack.method_7960() && stack.method_7909() == item) {
                total += stack.method_7947();
            }
        }
        return total;
    }

    /**
     * Returns the count actually removed, which is below amount when the player holds fewer.
     */
    private int removeItemFromInventory(class_3222 player, class_1792 item, int amount) {
        if (player == null || item == null || amount <= 0) {
            return 0;
        }

        int remaining = amount;
        int removed = 0;
        for (class_1799 stack : player.method_31548().field_7547) {
            if (remaining <= 0) {
                break;
            }
            if (stack.method_7960() || stack.method_7909() != item) {
                continue;
            }
            int take = Math.min(remaining, stack.method_7947());
            stack.method_7934(take);
            remaining -= take;
            removed += take;
        }
        return removed;
    }

    /**
     * Takes at most 200 listings, then filters them by the configured allow list. An empty list
     * means no filtering. Each entry is sent as "itemId,stock,priceItemId,priceAmount", and
     * entries are joined with ';'.
     */
    private void sendSevenECatalog(class_3222 player, String shopId) {
        String shop = SevenEStore.normalizeShopId(shopId);
        List<SevenEStore.ListingView> entries = SevenEStore.catalog(shop, 200);
        List<String> allow = RuntimeConfigStore.snapshot().seveneCatalogItemIds();
        if (!allow.isEmpty()) {
            entries = entries.stream().filter(e -> allow.contains(e.itemId())).toList();
        }
        List<String> payments = SevenEStore.paymentOptions(shop);

        StringBuilder entryCsv = new StringBuilder();
        for (SevenEStore.ListingView e : entries) {
            if (!entryCsv.isEmpty()) {
                entryCsv.append(';');
            }
            entryCsv.append(e.itemId())
                    .append(',')
                    .append(e.stock())
                    .append(',')
                    .append(e.priceItemId())
                    .append(',')
                    .append(e.priceAmount());
        }

        String paymentCsv = String.join(",", payments);
        String allowedCsv = String.join(",", allow);
        ServerPlayNetworking.send(player, new SevenECatalogS2CPayload(shop, entryCsv.toString(), paymentCsv, allowedCsv));
    }

    /**
     * Scans a 9×6×9 box around the player's block (dy from -2 up to +3). Line 2 goes through the
     * same normalizeShopId as the needle, and line 3 is matched trimmed and lowercased. Only an
     * exact match on both succeeds.
     */
    private CheckResult findNearby7ESign(class_3222 player, String shopId, String itemId) {
        class_2338 origin = player.method_24515();
        String shopNeedle = SevenEStore.normalizeShopId(shopId);
        String itemNeedle = itemId.trim().toLowerCase();

        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -2; dy <= 3; dy++) {
                for (int dz = -4; dz <= 4; dz++) {
                    class_2338 pos = origin.method_10069(dx, dy, dz);
                    class_2586 be = player.method_37908().method_8321(pos);
                    if (!(be instanceof class_2625 sign)) {
                        continue;
                    }
                    String l1 = sign.method_49853().method_49859(0, false).getString().trim().toLowerCase();
                    if (!l1.equals("[7e]")) {
                        continue;
                    }
                    String l2 = SevenEStore.normalizeShopId(sign.method_49853().method_49859(1, false).getString());
                    String l3 = sign.method_49853().method_49859(2, false).getString().trim().toLowerCase();
                    if (l2.equals(shopNeedle) && l3.equals(itemNeedle)) {
                        return new CheckResult(true, "ok");
                    }
                }
            }
        }
        return new CheckResult(false, "Sign [7E] dengan SHOP_ID/ITEM_ID ini tidak dijumpai berhampiran.");
    }

    /**
     * Every radius scans its full cube, so nearer cells are checked again at each step. A sign at
     * a smaller radius is still found first. The origin itself is included at r=1. Returns the raw
     * trimmed text, not normalised, or null when no usable sign exists.
     */
    private SevenESignConfig findNearest7ESignConfig(class_3222 player, class_2338 origin) {
        for (int r = 1; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        class_2338 pos = origin.method_10069(dx, dy, dz);
                        class_2586 be = player.method_37908().method_8321(pos);
                        if (!(be instanceof class_2625 sign)) {
                            continue;
                        }
                        String l1 = sign.method_49853().method_49859(0, false).getString().trim().toLowerCase(Locale.ROOT);
                        if (!l1.equals("[7e]")) {
                            continue;
                        }
                        String shop = sign.method_49853().method_49859(1, false).getString().trim();
                        String item = sign.method_49853().method_49859(2, false).getString().trim();
                        // Signs with a blank shop or item line are skipped and the search goes on.
                        if (!shop.isBlank() && !item.isBlank()) {
                            return new SevenESignConfig(shop, item);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks only the six face neighbours, in class_2350.values() order, and returns the first
     * match.
     */
    private class_2338 findAdjacentCounter(class_1937 level, class_2338 origin, class_2248 counterBlock) {
        for (class_2350 d : class_2350.values()) {
            class_2338 pos = origin.method_10093(d);
            if (level.method_8320(pos).method_27852(counterBlock)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Three header spellings are accepted. The first matching sign ends the search, even if its
     * lines are all blank. So "" means either no sign or an empty one.
     */
    private String findNearestPdrkSignMessage(class_3222 player, class_2338 origin) {
        for (int r = 1; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        class_2338 pos = origin.method_10069(dx, dy, dz);
                        class_2586 be = player.method_37908().method_8321(pos);
                        if (!(be instanceof class_2625 sign)) {
                            continue;
                        }
                        String l1 = sign.method_49853().method_49859(0, false).getString().trim().toLowerCase(Locale.ROOT);
                        if (l1.equals("[pdrk]") || l1.equals("[polis_kaunter]") || l1.equals("[kaunter_polis]")) {
                            String l2 = sign.method_49853().method_49859(1, false).getString().trim();
                            String l3 = sign.method_49853().method_49859(2, false).getString().trim();
                            String l4 = sign.method_49853().method_49859(3, false).getString().trim();
                            StringBuilder sb = new StringBuilder();
                            if (!l2.isBlank()) {
                                sb.append(l2);
                            }
                            if (!l3.isBlank()) {
                                if (!sb.isEmpty()) sb.append(" | ");
                                sb.append(l3);
                            }
                            if (!l4.isBlank()) {
                                if (!sb.isEmpty()) sb.append(" | ");
                                sb.append(l4);
                            }
                            return sb.toString();
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Scans a (2r+1)×5×(2r+1) box. A radius of 0 checks only the player's column.
     */
    private boolean isNearCounter(class_3222 player, class_2248 counterBlock, int radius) {
        class_2338 origin = player.method_24515();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (player.method_37908().method_8320(origin.method_10069(dx, dy, dz)).method_27852(counterBlock)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isHoldingSevenETablet(class_3222 player) {
        if (player == null) {
            return false;
        }
        class_1799 main = player.method_6047();
        class_1799 off = player.method_6079();
        return (!main.method_7960() && main.method_7909() == SEVENE_TABLET)
                || (!off.method_7960() && off.method_7909() == SEVENE_TABLET);
    }

    private class_3222 findPolisInventoryTargetInFront(class_3222 requester) {
        return findRoleplayTargetInFront(requester, 4.5);
    }

    private void openPolisInventoryPreview(class_3222 requester, class_3222 target) {
        if (requester == null || target == null) {
            return;
        }

        // Layout of the 54 slots: 0–26 show target indices 9–35, 27–35 show 0–8, 36–39 show
        // field_7548, and 40 shows the offhand. Slots 41–53 stay empty. The size checks guard
        // against shorter lists.
        int slots = 6 * 9;
        class_1277 container = new class_1277(slots);
        for (int i = 0; i < 27 && (i + 9) < target.method_31548().field_7547.size(); i++) {
            class_1799 stack = target.method_31548().field_7547.get(i + 9);
            if (stack != null && !stack.method_7960()) {
                container.method_5447(i, stack.method_7972());
            }
        }
        for (int i = 0; i < 9 && i < target.method_31548().field_7547.size(); i++) {
            class_1799 stack = target.method_31548().field_7547.get(i);
            if (stack != null && !stack.method_7960()) {
                container.method_5447(27 + i, stack.method_7972());
            }
        }
        for (int i = 0; i < 4 && i < target.method_31548().field_7548.size(); i++) {
            class_1799 stack = target.method_31548().field_7548.get(i);
            if (stack != null && !stack.method_7960()) {
                container.method_5447(36 + i, stack.method_7972());
            }
        }
        class_1799 offhand = target.method_6079();
        if (offhand != null && !offhand.method_7960()) {
            container.method_5447(40, offhand.method_7972());
        }

        class_3908 provider = new class_747(
                (containerId, inventory, menuPlayer) -> new ReadOnlyChestMenu(containerId, inventory, container),
                class_2561.method_43470("POLIS Preview: " + target.method_5477().getString()));
        requester.method_17355(provider);
        requester.method_43496(class_2561.method_43470("[POLIS] Preview inventori dibuka untuk " + target.method_5477().getString() + "."));
        for (String line : buildPolisOpItemSourceReport(target)) {
            requester.method_43496(class_2561.method_43470("[POLIS] " + line));
        }
    }

    /**
     * Any label other than BELI or SYSTEM counts as DROP/UNKNOWN. Each stack counts at least 1.
     */
    private List<String> buildPolisOpItemSourceReport(class_3222 target) {
        List<String> lines = new ArrayList<>();
        if (target == null) {
            return lines;
        }
        int buy = 0;
        int system = 0;
        int unknown = 0;
        Map<String, Integer> perItem = new LinkedHashMap<>();
        List<String> traces = new ArrayList<>();
        List<class_1799> stacks = new ArrayList<>();
        // Scans all three inventory lists, not just the main one.
        stacks.addAll(target.method_31548().field_7547);
        stacks.addAll(target.method_31548().field_7544);
        stacks.addAll(target.method_31548().field_7548);

        for (class_1799 stack : stacks) {
            if (stack == null || stack.method_7960() || !isDependencyOpItem(stack)) {
                continue;
            }
            int count = Math.max(1, stack.method_7947());
            String label = sourceLabelForPolis(stack);
            if (label.equals("BELI")) {
                buy += count;
            } else if (label.equals("SYSTEM")) {
                system += count;
            } else {
                unknown += count;
            }
            String key = itemId(stack) + " [" + label + "]";
            perItem.put(key, perItem.getOrDefault(key, 0) + count);
            // Keeps at most two traces, and only those with a first, last or via value.
            if (traces.size() < 2) {
                String first = itemFirstOwner(stack);
                String last = itemLastOwner(stack);
                String via = itemProvenanceDetail(stack);
                StringBuilder trace = new StringBuilder(itemId(stack));
                if (!first.isBlank()) {
                    trace.append(" first=").append(first);
                }
                if (!last.isBlank()) {
                    trace.append(" last=").append(last);
                }
                if (!via.isBlank()) {
                    trace.append(" via=").append(via);
                }
                if (trace.length() > itemId(stack).length()) {
                    traces.add(trace.toString());
                }
            }
        }

        int total = buy + system + unknown;
        if (total <= 0) {
            lines.add("OP dependency item: tiada dijumpai.");
            return lines;
        }

        lines.add("Sumber OP item -> BELI:" + buy + " | SYSTEM:" + system + " | DROP/UNKNOWN:" + unknown);
        int shown = 0;
        // Only the first four item/label groups are listed, in the order they were first seen.
        for (var entry : perItem.entrySet()) {
            if (shown >= 4) {
                break;
            }
            lines.add(entry.getKey() + " x" + entry.getValue());
            shown++;
        }
        for (String trace : traces) {
            lines.add("trace: " + trace);
        }
        // Four or more unknown-source items trigger a suspicious-activity notice on top of the
        // report.
        if (unknown >= 4) {
            notifySuspiciousActivity(target, "OP dependency items with unknown source x" + unknown + " (possible drop chain/bug abuse)");
        }
        return lines;
    }

    /**
     * Six-row chest view whose slot contents the viewer cannot change.
     */
    private static final class ReadOnlyChestMenu extends class_1707 {
        private final int previewSlots;

        private ReadOnlyChestMenu(int syncId, class_1661 playerInventory, class_1277 container) {
            super(class_3917.field_17327, syncId, playerInventory, container, 6);
            this.previewSlots = container.method_5439();
        }

        @Override
        public class_1799 method_7601(class_1657 player, int index) {
            // An empty stack here makes shift-click moves do nothing.
            return class_1799.field_8037;
        }

        @Override
        public void method_7593(int slotId, int button, class_1713 slotType, class_1657 player) {
            // Read-only preview: ignore all inventory interactions.
        }
    }

	/**
	 * Only "list" and the whole "admin" branch carry the method_9259(2) gate. register,
	 * unregister, status and ui have no requires filter, so any source reaches them.
	 */
	private LiteralArgumentBuilder<class_2168> buildBountyCommand() {
	return class_2170.method_9247("bounty")
		.then(
			class_2170.method_9247("hunter")
				.then(
					class_2170.method_9247("register")
						.executes(ctx -> {
							class_3222 player = ctx.getSource().method_9207();
							// A false result from register is reported as "already registered", so
							// registering twice is harmless and still returns 1.
							boolean added = BountyHunterStore.register(player.method_5667());
							if (added) {
								ctx.getSource().method_9226(() -> class_2561.method_43470("[BOUNTY] Anda telah daftar sebagai Pokemon Hunter."), false);
							} else {
								ctx.getSource().method_9226(() -> class_2561.method_43470("[BOUNTY] Anda sudah berdaftar sebagai Pokemon Hunter."), false);
							}
							return 1;
						})
				)
				.then(
					class_2170.method_9247("unregister")
						.executes(ctx -> {
							class_3222 player = ctx.getSource().method_9207();
							// A false result from unregister is reported as "not registered", and
							// the command still returns 1.
							boolean removed = BountyHunterStore.unregister(player.method_5667());
							if (removed) {
								ctx.getSource().method_9226(() -> class_2561.method_43470("[BOUNTY] Pendaftaran Pokemon Hunter dibatalkan."), false);
							} else {
								ctx.getSource().method_9226(() -> class_2561.method_43470("[BOUNTY] Anda belum berdaftar sebagai Pokemon Hunter."), false);
							}
							return 1;
						})
				)
				.then(
					class_2170.method_9247("list")
						.requires(src -> src.method_9259(2))
						.executes(ctx -> {
							// Prints the count line first, then one line per id. An empty set
							// prints only the count 0.
							Set<String> ids = BountyHunterStore.list();
							ctx.getSource().method_9226(() -> class_2561.method_43470("[BOUNTY] Hunter berdaftar: " + ids.size()), false);
							for (String id : ids) {
								ctx.getSource().method_9226(() -> class_2561.method_43470(" - " + id), false);
							}
							return 1;
						})
				)
		)
		.then(
			class_2170.method_9247("status")
				.executes(this::executeBountyStatus)
		)
		.then(
			class_2170.method_9247("ui")
				.then(class_2170.method_9247("status").executes(this::executeBountyUiStatus))
				.then(class_2170.method_9247("on").executes(ctx -> executeBountyUiToggle(ctx, true)))
				.then(class_2170.method_9247("off").executes(ctx -> executeBountyUiToggle(ctx, false)))
		)
		.then(
			class_2170.method_9247("admin")
				.requires(src -> src.method_9259(2))
				.then(
					class_2170.method_9247("start")
						.then(
							class_2170.method_9247("player")
								.executes(ctx -> executeBountyAdminStartPlayer(ctx, null))
								.then(
									class_2170.method_9244("target", class_2186.method_9305())
										.executes(ctx -> executeBountyAdminStartPlayer(ctx, class_2186.method_9315(ctx, "target")))
								)
						)
						.then(
							class_2170.method_9247("cobblemon")
								.executes(ctx -> executeBountyAdminStartCobblemon(ctx, null))
								.then(
									class_2170.method_9244("species", StringArgumentType.greedyString())
										.executes(ctx -> executeBountyAdminStartCobblemon(ctx, StringArgumentType.getString(ctx, "species")))
								)
						)
				)
				.then(
					class_2170.method_9247("start_cobblemon")
						.executes(ctx -> {
							// This does the same as "admin start cobblemon" with no species, but
							// has its own failure text. The result is 0 on failure, so the command
							// result shows it.
							boolean started = startCobblemonBounty(ctx.getSource().method_9211(), null);
							ctx.getSource().method_9226(() -> class_2561.method_43470(started
								? "[BOUNTY] Cobblemon bounty dimulakan."
								: "[BOUNTY] Gagal mula cobblemon bounty (tiada player online/tiada cobblemon)."), false);
							return started ? 1 : 0;
						})
				)
				.then(
					class_2170.method_9247("start_player")
						.executes(ctx -> {
							// This does the same as "admin start player" with no target. The
							// result is 0 on failure.
							boolean started = startPlayerBounty(ctx.getSource().method_9211(), null);
							ctx.getSource().method_9226(() -> class_2561.method_43470(started
								? "[BOUNTY] Player bounty dimulakan."
								: "[BOUNTY] Gagal mula player bounty (tiada hunter/target sesuai)."), false);
							return started ? 1 : 0;
						})
				)
				.then(
					class_2170.method_9247("stop")
						.executes(ctx -> {
							stopAllBounties(ctx.getSource().method_9211());
							ctx.getSource().method_9226(() -> class_2561.method_43470("[BOUNTY] Semua bounty aktif dihentikan."), false);
							return 1;
						})
				)
		);
}

/**
 * A null forcedTarget means no target was given, and the label is then left empty.
 */
private int executeBountyAdminStartPlayer(CommandContext<class_2168> ctx, class_3222 forcedTarget) {
	var server = ctx.getSource().method_9211();
	boolean started = startPlayerBounty(server, forcedTarget);
	String label = forcedTarget == null ? "" : (" target=" + forcedTarget.method_5477().getString());
	ctx.getSource().method_9226(() -> class_2561.method_43470(started
		? "[BOUNTY] Player bounty dimulakan." + label
		: "[BOUNTY] Gagal mula player bounty (sudah aktif/target tidak sah)."), false);
	return started ? 1 : 0;
}

private int executeBountyAdminStartCobblemon(CommandContext<class_2168> ctx, String forcedSpeciesRaw) {
	var server = ctx.getSource().method_9211();
	// A null species becomes "" so the blank checks below cannot fail on null. A blank or
	// whitespace-only species is passed on as null, the same as giving no species.
	String forcedSpecies = forcedSpeciesRaw == null ? "" : forcedSpeciesRaw.trim();
	boolean started = startCobblemonBounty(server, forcedSpecies.isBlank() ? null : forcedSpecies);
	String label = forcedSpecies.isBlank() ? "" : (" species=" + forcedSpecies);
	ctx.getSource().method_9226(() -> class_2561.method_43470(started
		? "[BOUNTY] Cobblemon bounty dimulakan." + label
		: "[BOUNTY] Gagal mula cobblemon bounty (sudah aktif/tiada player online/tiada cobblemon)."), false);
	return started ? 1 : 0;
}

	private LiteralArgumentBuilder<class_2168> buildTaxCommand() {
		return class_2170.method_9247("tax")
			.then(
				class_2170.method_9247("status")
					.executes(this::executeTaxStatus)
			)
			.then(
				class_2170.method_9247("pay")
					.executes(this::executeTaxPayAll)
					.then(
						class_2170.method_9244("amount", IntegerArgumentType.integer(1))
							.executes(this::executeTaxPayAmount)
					)
			)
			.then(
				class_2170.method_9247("admin")
					.requires(src -> src.method_9259(2))
					.then(
						class_2170.method_9247("process_now")
							.executes(ctx -> {
								processWeeklyTaxNow(ctx.getSource().method_9211(), true);
								ctx.getSource().method_9226(() -> class_2561.method_43470("[TAX] Processing tax 3-hari dijalankan."), false);
								return 1;
							})
					)
			);
	}

	/**
	 * Election admin is gated by canManageElection, not by the method_9259 level used in bounty
	 * and tax admin.
	 */
	private LiteralArgumentBuilder<class_2168> buildElectionCommand() {
		return class_2170.method_9247("election")
			.then(
				class_2170.method_9247("ui")
					.executes(this::executeElectionOpenUi)
			)
			.then(
				class_2170.method_9247("status")
					.executes(this::executeElectionStatus)
			)
			.then(
				class_2170.method_9247("result")
					.executes(this::executeElectionResult)
			)
			.then(
				class_2170.method_9247("myvote")
					.executes(this::executeElectionMyVote)
			)
			.then(
				class_2170.method_9247("admin")
					.requires(src -> {
						// Sources that are not a class_3222 (a console, for example) never see the
						// election admin subcommands.
						if (!(src.method_9228() instanceof class_3222 player)) return false;
						return canManageElection(player);
					})
					.then(
						class_2170.method_9247("start")
							.executes(ctx -> executeElectionStart(ctx, 24, 24))
					)
					.then(
						class_2170.method_9247("start_custom")
							.then(
								class_2170.method_9244("nomination_hours", IntegerArgumentType.integer(1, 168))
									.then(
										class_2170.method_9244("voting_hours", IntegerArgumentType.integer(1, 168))
											.executes(ctx -> executeElectionStart(
												ctx,
												IntegerArgumentType.getInteger(ctx, "nomination_hours"),
												IntegerArgumentType.getInteger(ctx, "voting_hours")
											))
									)
							)
					)
					.then(
						class_2170.method_9247("close_nomination")
							.executes(this::executeElectionForceCloseNomination)
					)
					.then(
						class_2170.method_9247("close_manifesto")
							.executes(this::executeElectionForceCloseManifesto)
					)
					.then(
						class_2170.method_9247("close_vote")
							.executes(this::executeElectionForceCloseVote)
					)
					.then(
						class_2170.method_9247("announce_result")
							.executes(this::executeElectionAnnounceResult)
					)
					.then(
						class_2170.method_9247("cancel")
							.executes(this::executeElectionCancel)
					)
			);
	}

	/**
	 * Non-managers get a refusal that points them to the ballot box. Only managers are sent the
	 * "election_admin" UI payload.
	 */
	private int executeElectionOpenUi(CommandContext<class_2168> ctx) throws CommandSyntaxException {
		class_3222 player = ctx.getSource().method_9207();
		if (!canManageElection(player)) {
			player.method_43496(class_2561.method_43470("[ELECTION] Pengundi mesti guna peti undi untuk proses undian."));
			return 0;
		}

		ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("election_admin"));
		return 1;
	}

	private int executeElectionStart(CommandContext<class_2168> ctx, int nominationHours, int votingHours) {
		class_3222 requester = ctx.getSource().method_44023();
		// This repeats the admin-node check at execution time. The error reply and the 0 result
		// only happen if this check fails after the requires filter passed.
		if (!canManageElection(requester)) {
			ctx.getSource().method_9213(class_2561.method_43470("[ELECTION] Hanya pegawai undi boleh urus pilihan raya."));
			return 0;
		}
		var result = PresidentialElectionStore.startElection(
			System.currentTimeMillis(),
			nominationHours,
			votingHours,
			ctx.getSource().method_9211().method_3788()
		);
		ctx.getSource().method_9226(() -> class_2561.method_43470("[ELECTION] " + result.message()), false);
		// The server-wide broadcast goes out only when the store accepted the start. On failure,
		// only the requester sees the store's message.
		if (result.ok()) {
			broadcastElectionMessage(
				ctx.getSource().method_9211(),
				"[ELECTION] Pilihanraya Presiden bermula. Pencalonan dibuka sekarang melalui pegawai undi."
			);
		}
		return result.ok() ? 1 : 0;
	}

	private int executeElectionForceCloseNomination(CommandContext<class_2168> ctx) {
		class_3222 requester = ctx.getSource().method_44023();
		if (!canManageElection(requester)) {
			ctx.getSource().method_9213(class_2561.method_43470("[ELECTION] Hanya pegawai undi boleh urus pilihan raya."));
			return 0;
		}
		var transition = PresidentialElectionStore.forceCloseNomination(System.currentTimeMillis());
		ctx.getSource().method_9226(() -> class_2561.method_43470("[ELECTION] " + transition.message()), false);
		// Nothing is broadcast when the state did not change, or when the message is blank. A
		// blank message would broadcast a bare "[ELECTION] " prefix.
		if (transition.changed() && !transition.message().isBlank()) {
			broadcastElectionMessage(ctx.getSource().method_9211(), "[ELECTION] " + transition.message());
		}
		return transition.changed() ? 1 : 0;
	}

	private int executeElectionForceCloseManifesto(CommandContext<class_2168> ctx) {
		class_3222 requester = ctx.getSource().method_44023();
		if (!canManageElection(requester)) {
			ctx.getSource().method_9213(class_2561.method_43470("[ELECTION] Hanya pegawai undi boleh urus pilihan raya."));
			return 0;
		}
		var transition = PresidentialElectionStore.forceCloseManifesto(System.currentTimeMillis());
		ctx.getSource().method_9226(() -> class_2561.method_43470("[ELECTION] " + transition.message()), false);
		if (transition.changed() && !transition.message().isBlank()) {
			broadcastElectionMessage(ctx.getSource().method_9211(), "[ELECTION] " + transition.message());
		}
		return transition.changed() ? 1 : 0;
	}

	private int executeElectionForceCloseVote(CommandContext<class_2168> ctx) {
		class_3222 requester = ctx.getSource().method_44023();
		if (!canManageElection(requester)) {
			ctx.getSource().method_9213(class_2561.method_43470("[ELECTION] Hanya pegawai undi boleh urus pilihan raya."));
			return 0;
		}
		var transition = PresidentialElectionStore.forceCloseVoting(System.currentTimeMillis());
		ctx.getSource().method_9226(() -> class_2561.method_43470("[ELECTION] " + transition.message()), false);
		if (transition.changed() && !transition.message().isBlank()) {
			// The public gets a fixed notice instead of transition.message(). Results stay with
			// managers until announce_result, which matches the resultsAnnounced gate in status
			// and result.
			broadcastElectionMessage(ctx.getSource().method_9211(), "[ELECTION] Undian ditutup. Menunggu pengumuman rasmi pegawai undi.");
		}
		return transition.changed() ? 1 : 0;
	}

	private int executeElectionAnnounceResult(CommandContext<class_2168> ctx) {
		class_3222 requester = ctx.getSource().method_44023();
		if (!canManageElection(requester)) {
			ctx.getSource().method_9213(class_2561.method_43470("[ELECTION] Hanya pegawai undi boleh urus pilihan raya."));
			return 0;
		}

		var result = PresidentialElectionStore.announceResults();
		ctx.getSource().method_9226(() -> class_2561.method_43470("[ELECTION] " + result.message()), false);
		if (result.ok()) {
			broadcastElectionMessage(ctx.getSource().method_9211(), "[ELECTION] " + result.message());
		}
		return result.ok() ? 1 : 0;
	}

	private int executeElectionCancel(CommandContext<class_2168> ctx) {
		class_3222 requester = ctx.getSource().method_44023();
		if (!canManageElection(requester)) {
			ctx.getSource().method_9213(class_2561.method_43470("[ELECTION] Hanya pegawai undi boleh urus pilihan raya."));
			return 0;
		}
		var result = PresidentialElectionStore.cancelElection();
		ctx.getSource().method_9226(() -> class_2561.method_43470("[ELECTION] " + result.message()), false);
		if (result.ok()) {
			broadcastElectionMessage(ctx.getSource().method_9211(), "[ELECTION] Pilihanraya dibatalkan oleh admin.");
		}
		return result.ok() ? 1 : 0;
	}

	private int executeElectionStatus(CommandContext<class_2168> ctx) throws CommandSyntaxException {
		class_3222 player = ctx.getSource().method_9207();
		var snapshot = PresidentialElectionStore.snapshot(System.currentTimeMillis());

		// Locale.ROOT keeps the phase upper-casing the same whatever the server's default locale
		// is.
		player.method_43496(class_2561.method_43470("[ELECTION] Fasa semasa: " + snapshot.phase().toUpperCase(Locale.ROOT)));

		if (snapshot.phase().equals("nomination")) {
			player.method_43496(class_2561.method_43470("[ELECTION] Baki masa pencalonan: " + formatElectionRemaining(snapshot.remainingMs())));
		} else if (snapshot.phase().equals("manifesto")) {
			player.method_43496(class_2561.method_43470("[ELECTION] Manifesto aktif. Menunggu pegawai undi buka undian rasmi."));
		} else if (snapshot.phase().equals("voting")) {
			player.method_43496(class_2561.method_43470("[ELECTION] Baki masa undian: " + formatElectionRemaining(snapshot.remainingMs())));
		} else if (snapshot.phase().equals("finished")) {
			// Managers can see the winner and note before the announcement. Everyone else must
			// wait for resultsAnnounced.
			boolean canReveal = canManageElection(player) || snapshot.resultsAnnounced();
			if (canReveal) {
				if (!snapshot.winnerName().isBlank()) {
					player.method_43496(class_2561.method_43470("[ELECTION] Presiden: " + snapshot.winnerName()));
				}
				if (!snapshot.resultNote().isBlank()) {
					player.method_43496(class_2561.method_43470("[ELECTION] " + snapshot.resultNote()));
				}
			} else {
				player.method_43496(class_2561.method_43470("[ELECTION] Undian sudah ditutup. Menunggu pengumuman rasmi pegawai undi."));
			}
		}

		// The candidate list is printed in every phase, not only during nomination.
		if (snapshot.candidates().isEmpty()) {
			player.method_43496(class_2561.method_43470("[ELECTION] Tiada calon setakat ini."));
		} else {
			player.method_43496(class_2561.method_43470("[ELECTION] Senarai calon (" + snapshot.candidates().size() + "):"));
			for (var candidate : snapshot.candidates()) {
				String label = electionCandidateLabel(candidate);
				// Vote counts are appended only in the finished phase, and only under the same
				// reveal rule as the winner.
				String suffix = (snapshot.phase().equals("finished")
					&& (canManageElection(player) || snapshot.resultsAnnounced()))
					? (" | undi=" + candidate.votes())
					: "";
				player.method_43496(class_2561.method_43470(" - " + label + suffix));
			}
		}

		if (snapshot.phase().equals("manifesto")) {
			player.method_43496(class_2561.method_43470("[ELECTION] Undian belum dibuka. Tempoh manifesto ditamatkan secara manual oleh pegawai undi."));
		}

		if (snapshot.phase().equals("voting")) {
			player.method_43496(class_2561.method_43470("[ELECTION] Undian hanya melalui peti undi."));
		}

		return 1;
	}

	private int executeElectionResult(CommandContext<class_2168> ctx) throws CommandSyntaxException {
		class_3222 player = ctx.getSource().method_9207();
		var snapshot = PresidentialElectionStore.snapshot(System.currentTimeMillis());
		// The phase is shown here as stored, without upper-casing.
		if (!snapshot.phase().equals("finished")) {
			player.method_43496(class_2561.method_43470("[ELECTION] Keputusan belum dimuktamadkan. Fasa semasa: " + snapshot.phase()));
			return 0;
		}
		// Managers can read the full result early. Other players are refused until it is
		// announced.
		if (!canManageElection(player) && !snapshot.resultsAnnounced()) {
			player.method_43496(class_2561.method_43470("[ELECTION] Keputusan rasmi belum diumumkan kepada awam."));
			return 0;
		}

		player.method_43496(class_2561.method_43470("[ELECTION] Keputusan rasmi pilihanraya presiden:"));
		if (!snapshot.winnerName().isBlank()) {
			player.method_43496(class_2561.method_43470("[ELECTION] Pemenang: " + snapshot.winnerName()));
		}
		if (!snapshot.resultNote().isBlank()) {
			player.method_43496(class_2561.method_43470("[ELECTION] " + snapshot.resultNote()));
		}
		for (var candidate : snapshot.candidates()) {
			player.method_43496(class_2561.method_43470(" - " + electionCandidateLabel(candidate) + " | undi=" + candidate.votes()));
		}
		player.method_43496(class_2561.method_43470("[ELECTION] Jumlah undi sah: " + snapshot.totalVotes()));
		return 1;
	}

	private int executeElectionMyVote(CommandContext<class_2168> ctx) throws CommandSyntaxException {
		class_3222 voter = ctx.getSource().method_9207();
		String candidateUuid = PresidentialElectionStore.votedCandidateUuid(voter.method_5667().toString());
		// A blank uuid from the store is treated as "has not voted".
		if (candidateUuid.isBlank()) {
			voter.method_43496(class_2561.method_43470("[ELECTION] Anda belum mengundi."));
			return 0;
		}

		var snapshot = PresidentialElectionStore.snapshot(System.currentTimeMillis());
		// If the voted candidate is not in the current snapshot, the raw uuid is shown instead of
		// a label.
		String candidateName = candidateUuid;
		for (var candidate : snapshot.candidates()) {
			if (candidate.uuid().equals(candidateUuid)) {
				candidateName = electionCandidateLabel(candidate);
				break;
			}
		}

		voter.method_43496(class_2561.method_43470("[ELECTION] Undi anda telah direkodkan untuk: " + candidateName));
		return 1;
	}

	/**
	 * Builds the display label. A null candidate gives "unknown". A trimmed displayName is
	 * preferred. If it is blank, the trimmed name is used instead, and a null name gives
	 * "unknown". A non-blank flag is appended in brackets, so displayName " Alpha " with flagName
	 * "Red" gives "Alpha [Red]". A name that is present but blank gives an empty label.
	 */
	private String electionCandidateLabel(PresidentialElectionStore.CandidateView candidate) {
		if (candidate == null) {
			return "unknown";
		}
		String display = candidate.displayName() == null ? "" : candidate.displayName().trim();
		if (display.isBlank()) {
			display = candidate.name() == null ? "unknown" : candidate.name().trim();
		}
		String flag = candidate.flagName() == null ? "" : candidate.flagName().trim();
		return flag.isBlank() ? display : (display + " [" + flag + "]");
	}

    /**
     * Whole seconds, with negatives clamped to 0. Example: 3,725,000 ms becomes 3725 s, shown as
     * "1j 2m", with seconds dropped once hours appear. 59,900 ms shows "59s".
     */
    private String formatElectionRemaining(long remainingMs) {
        long seconds = Math.max(0L, remainingMs / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        if (hours > 0L) return hours + "j " + minutes + "m";
        if (minutes > 0L) return minutes + "m " + secs + "s";
        return secs + "s";
    }

    /**
     * Timing uses wall-clock milliseconds, not server ticks, so election phases keep advancing
     * with real time even if the server lags.
     */
    private void tickPresidentialElection(MinecraftServer server) {
        electionTick++;
        if (electionTick < 20) return;
        electionTick = 0;
        PresidentialElectionStore.TransitionResult transition = PresidentialElectionStore
                .advanceByTime(System.currentTimeMillis());
        // A message is broadcast only when the phase actually changed and there is text to show.
        if (transition.changed() && !transition.message().isBlank()) {
            broadcastElectionMessage(server, "[ELECTION] " + transition.message());
        }
    }

    private void broadcastElectionMessage(MinecraftServer server, String text) {
        if (server == null || text == null || text.isBlank())
            return;
        // The stored public notice drops the 11-character "[ELECTION] " tag. The chat message
        // keeps it.
        String publicNotice = text.startsWith("[ELECTION] ") ? text.substring(11).trim() : text.trim();
        PresidentialElectionStore.setPublicNotice(publicNotice);
        net.minecraft.class_2561 message = net.minecraft.class_2561.method_43470(text);
        for (class_3222 online : server.method_3760().method_14571()) {
            if (online == null)
                continue;
            online.method_43496(message);
        }
    }

    private int executeTaxStatus(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        TaxSeasonStore.TaxStatus status = TaxSeasonStore.status(player.method_5667(), LocalDate.now());
        player.method_43496(
                net.minecraft.class_2561.method_43470("[TAX] Income kitaran 3 hari semasa: "
                        + formatCopperValue(status.currentWeekIncomeCopper())));
        if (status.outstandingCopper() <= 0L) {
            player.method_43496(net.minecraft.class_2561.method_43470("[TAX] Tiada tunggakan cukai."));
            return 1;
        }
        player.method_43496(
                net.minecraft.class_2561
                        .method_43470("[TAX] Tunggakan: " + formatCopperValue(status.outstandingCopper()) + " | Due: "
                                + status.dueDate() + (status.overdue() ? " | OVERDUE " + status.overdueDays() + " hari" : "")));
        player.method_43496(net.minecraft.class_2561.method_43470("[TAX] Bayar: /idcardm tax pay [amount]"));
        return 1;
    }

    private int executeTaxPayAll(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        return executeTaxPay(ctx, -1);
    }

    private int executeTaxPayAmount(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        return executeTaxPay(ctx, IntegerArgumentType.getInteger(ctx, "amount"));
    }

    /**
     * Takes coins first, then records the payment. If the store rejects it, the exact amount taken
     * is refunded, so a failure leaves the player's coins unchanged.
     */
    private int executeTaxPay(CommandContext<class_2168> ctx, int requestedAmount) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        TaxSeasonStore.TaxStatus status = TaxSeasonStore.status(player.method_5667(), LocalDate.now());
        if (status.outstandingCopper() <= 0L) {
            player.method_43496(net.minecraft.class_2561.method_43470("[TAX] Tiada tunggakan cukai."));
            return 0;
        }

        // A non-positive amount means paying the whole outstanding balance.
        int targetPay = requestedAmount <= 0
                ? (int) Math.min(Integer.MAX_VALUE, status.outstandingCopper())
                : Math.min(requestedAmount, (int) Math.min(Integer.MAX_VALUE, status.outstandingCopper()));
        // The amount actually taken, not targetPay, is what gets recorded. Zero or less means
        // nothing was taken, so nothing is recorded.
        int consumed = takeTaxPaymentValue(player, targetPay);
        if (consumed <= 0) {
            player.method_43496(net.minecraft.class_2561
                    .method_43470("[TAX] Duit syiling tidak mencukupi untuk bayar cukai."));
            return 0;
        }

        TaxSeasonStore.PayResult result = TaxSeasonStore.pay(player.method_5667(), consumed);
        if (!result.ok()) {
            refundTaxPaymentValue(player, consumed);
            player.method_43496(net.minecraft.class_2561.method_43470("[TAX] Bayaran gagal diproses."));
            return 0;
        }

        player.method_43496(net.minecraft.class_2561
                .method_43470("[TAX] Bayaran diterima: " + formatCopperValue(result.paidCopper()) + " | Baki: "
                        + formatCopperValue(result.remainingCopper())));
        // Funds are credited only after the store accepted the payment, using the amount the store
        // reports as paid.
        BankVaultStore.depositSystemFunds("Bank Simpanan Nasional RK", result.paidCopper(), "tax_payment",
                player.method_5477().getString() + " bayar tax");
        player.method_43496(net.minecraft.class_2561
                .method_43470("[TAX] Dana tax dikreditkan ke Bank Simpanan Nasional RK."));
        AuditLogger.log("tax_payment", player.method_5477().getString(), player.method_5477().getString(),
                "paid=" + result.paidCopper() + ";remaining=" + result.remainingCopper());
        if (DiscordWebhookStore.sendTaxEvents()) {
            sendDiscordWebhook("[LHDN] Bayaran Tax Diterima\nPlayer: " + player.method_5477().getString()
                    + "\nBayar: " + formatCopperValue(result.paidCopper())
                    + "\nBaki: " + formatCopperValue(result.remainingCopper())
                    + "\nAkaun: Bank Simpanan Nasional RK");
        }
        return 1;
    }

    private int executeBountyStatus(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        long now = ctx.getSource().method_9211().method_3780();

        if (activeCobblemonBounty != null) {
            // Remaining ticks over 20 gives seconds, clamped at 0. Example: 1,210 ticks left shows
            // 60s.
            int left = (int) Math.max(0L, (activeCobblemonBounty.expireTick() - now) / 20L);
            player.method_43496(net.minecraft.class_2561.method_43470(
                    "[BOUNTY][COBBLEMON] Target: " + activeCobblemonBounty.species()
                            + " | masa baki: " + left + "s | auto reward bila tangkap."));
            player.method_43496(net.minecraft.class_2561.method_43470(
                    "[BOUNTY][COBBLEMON] Reward auto diberi pada penangkap species yang tepat."));
        } else {
            player.method_43496(net.minecraft.class_2561.method_43470("[BOUNTY][COBBLEMON] Tiada tugasan aktif untuk anda."));
        }

        if (activePlayerBounty != null) {
            int left = (int) Math.max(0L, (activePlayerBounty.expireTick() - now) / 20L);
            if (player.method_5667().equals(activePlayerBounty.targetId())) {
                player.method_43496(net.minecraft.class_2561.method_43470(
                        "[BOUNTY][PLAYER] Anda target bounty | masa baki: " + left + "s"));
                String failLabel = activePlayerBounty.goldReward() ? "gold coin" : "copper coin";
                player.method_43496(net.minecraft.class_2561.method_43470(
                        "[BOUNTY][PLAYER] Reward jika selamat sampai tamat: " + activePlayerBounty.targetFailRewardCount()
                                + " " + failLabel + "."));
            } else {
                boolean payoutGold = !isBountyRewardOnCooldown(player.method_5667());
                // A hunter on reward cooldown is shown a flat 1,000 copper instead of the bounty's
                // gold amount.
                int payoutCount = payoutGold ? activePlayerBounty.hunterRewardCount() : 1_000;
                String reward = payoutCount + " " + (payoutGold ? "gold coin" : "copper coin");
                player.method_43496(net.minecraft.class_2561.method_43470(
                        "[BOUNTY][PLAYER] Target: " + activePlayerBounty.targetName()
                                + " | reward: " + reward
                                + " | masa baki: " + left + "s"));
                player.method_43496(net.minecraft.class_2561.method_43470(
                        "[BOUNTY][PLAYER] Cara tangkap: right-click target sambil pegang bounty rope di main hand."));
            }
        } else {
            player.method_43496(net.minecraft.class_2561.method_43470("[BOUNTY][PLAYER] Tiada tugasan aktif untuk anda."));
        }
        return 1;
    }

    private int executeBountyUiStatus(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        boolean disabled = BountyPopupPreferenceStore.isPopupDisabled(player.method_5667());
        player.method_43496(net.minecraft.class_2561.method_43470("[BOUNTY] Popup UI: " + (disabled ? "OFF" : "ON") + "."));
        return 1;
    }

    /**
     * Disabling clears the popup and stops any struggle quicktime now. Enabling pushes the popup
     * immediately instead of waiting for the next 20-tick refresh.
     */
    private int executeBountyUiToggle(CommandContext<class_2168> ctx, boolean enabled) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        boolean disabled = !enabled;
        BountyPopupPreferenceStore.setPopupDisabled(player.method_5667(), disabled);
        if (disabled) {
            clearBountyPopup(player);
            sendStruggleQuicktimeStop(player);
        } else {
            pushBountyPopupForPlayer(player, ctx.getSource().method_9211().method_3780());
        }
        player.method_43496(net.minecraft.class_2561.method_43470("[BOUNTY] Popup UI " + (enabled ? "ON" : "OFF") + "."));
        return 1;
    }

    /**
     * Manual claim path. Both names are normalised the same way before comparing, so case or
     * formatting differences in the typed species do not block a match.
     */
    private int executeCobblemonBountySubmit(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 hunter = ctx.getSource().method_9207();
        String speciesRaw = StringArgumentType.getString(ctx, "species");
        if (activeCobblemonBounty == null) {
            hunter.method_43496(net.minecraft.class_2561.method_43470("[BOUNTY] Tiada cobblemon bounty aktif."));
            return 0;
        }
        String submitted = normalizeSpeciesName(speciesRaw);
        String required = normalizeSpeciesName(activeCobblemonBounty.species());
        if (!submitted.equals(required)) {
            hunter.method_43496(net.minecraft.class_2561
                    .method_43470("[BOUNTY] Species tak padan. Diperlukan: " + activeCobblemonBounty.species()));
            return 0;
        }
        boolean done = completeActiveCobblemonBounty(hunter);
        if (!done) {
            hunter.method_43496(net.minecraft.class_2561.method_43470("[BOUNTY] Bounty sudah tamat atau claim oleh orang lain."));
            return 0;
        }
        return 1;
    }

    /**
     * Registers the capture listener at most once, and only when Cobblemon is loaded. Three field
     * names are tried for the event. Subscription is tried as subscribe(Priority, Consumer), then
     * register(Consumer), then subscribe(Consumer). On any failure the flag stays false, so a
     * later call can try again.
     */
    private void initCobblemonCaptureHook() {
        if (cobblemonCaptureHookRegistered)
            return;
        if (!FabricLoader.getInstance().isModLoaded("cobblemon"))
            return;
        try {
            // Cobblemon is optional, so its capture event is looked up reflectively.
            Class<?> eventsClass = Class.forName("com.cobblemon.mod.common.api.events.CobblemonEvents");
            Object observable = getStaticFieldValue(eventsClass, "POKEMON_CAPTURED");
            if (observable == null)
                observable = getStaticFieldValue(eventsClass, "POKEMON_CAPTURE");
            if (observable == null)
                observable = getStaticFieldValue(eventsClass, "POKEMON_CAPTURED_EVENT");
            if (observable == null)
                return;

            Consumer<Object> consumer = this::handleCobblemonCapturedEvent;
            if (trySubscribeCobblemonObservable(observable, consumer)) {
                cobblemonCaptureHookRegistered = true;
                LOGGER.info("[BOUNTY] Cobblemon capture hook registered.");
                return;
            }

            Method subscribe = findMethod(observable.getClass(), "register", Consumer.class);
            if (subscribe != null) {
                subscribe.invoke(observable, consumer);
                cobblemonCaptureHookRegistered = true;
                LOGGER.info("[BOUNTY] Cobblemon capture hook registered via register(Consumer).");
                return;
            }
            subscribe = findMethod(observable.getClass(), "subscribe", Consumer.class);
            if (subscribe != null) {
                subscribe.invoke(observable, consumer);
                cobblemonCaptureHookRegistered = true;
                LOGGER.info("[BOUNTY] Cobblemon capture hook registered via subscribe(Consumer).");
                return;
            }
            LOGGER.warn("[BOUNTY] Cobblemon capture observable has no subscribe/register(Consumer) method.");
        } catch (Throwable t) {
            LOGGER.warn("[BOUNTY] Failed to register Cobblemon capture hook: {}", t.toString());
        }
    }

    /**
     * Returns false instead of throwing, so the caller can fall back to the other subscribe forms.
     * NORMAL is looked up first as a static field, then as an enum constant matched by name
     * ignoring case.
     */
    private boolean trySubscribeCobblemonObservable(Object observable, Consumer<Object> consumer) {
        if (observable == null || consumer == null)
            return false;
        try {
            Class<?> priorityClass = Class.forName("com.cobblemon.mod.common.api.Priority");
            Object priorityNormal = getStaticFieldValue(priorityClass, "NORMAL");
            if (priorityNormal == null && priorityClass.isEnum()) {
                Object[] constants = priorityClass.getEnumConstants();
                if (constants != null) {
                    for (Object constant : constants) {
                        if (constant != null && "NORMAL".equalsIgnoreCase(String.valueOf(constant))) {
                            priorityNormal = constant;
                            break;
                        }
                    }
                }
            }
            if (priorityNormal == null)
                return false;
            Method subscribeWithPriority = findMethod(observable.getClass(), "subscribe", priorityClass, Consumer.class);
            if (subscribeWithPriority == null)
                return false;
            subscribeWithPriority.invoke(observable, priorityNormal, consumer);
            LOGGER.info("[BOUNTY] Cobblemon capture hook using subscribe(Priority, Consumer).");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Every lookup here is reflective, and any throwable is swallowed so it never reaches
     * Cobblemon's event dispatch. Only overworld, non-raid captures by a server player of the
     * exact required species complete the bounty.
     */
    private void handleCobblemonCapturedEvent(Object eventObj) {
        if (eventObj == null || activeCobblemonBounty == null)
            return;
        try {
            Object playerObj = invokeNoArgAny(eventObj, "getPlayer", "player");
            if (!(playerObj instanceof class_3222 hunter))
                return;

            Object pokemonObj = invokeNoArgAny(eventObj, "getPokemon", "pokemon");
            if (pokemonObj == null)
                return;
            if (isCobblemonRaidCapture(eventObj, pokemonObj)) {
                return;
            }
            if (!isCobblemonCaptureFromOverworld(eventObj, pokemonObj)) {
                return;
            }

            Object speciesObj = invokeNoArgAny(pokemonObj, "getSpecies", "species");
            if (speciesObj == null)
                return;
            String caughtSpecies = normalizeSpeciesName(extractCobblemonSpeciesToken(speciesObj));
            String required = normalizeSpeciesName(activeCobblemonBounty.species());
            // A species that normalises to blank is rejected, so a capture whose species cannot be
            // read never matches.
            if (caughtSpecies.isBlank())
                return;
            if (!caughtSpecies.equals(required))
                return;
            completeActiveCobblemonBounty(hunter);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks the event, the Pokémon, any attached battle or encounter, and any raid data. Any one
     * of them carrying a raid marker excludes the capture.
     */
    private boolean isCobblemonRaidCapture(Object eventObj, Object pokemonObj) {
        if (hasRaidMarker(eventObj)) return true;
        if (hasRaidMarker(pokemonObj)) return true;

        Object battleObj = invokeNoArgAny(eventObj, "getRaidBattle", "raidBattle", "getBattle", "battle", "getEncounter", "encounter");
        if (hasRaidMarker(battleObj)) return true;

        Object raidData = invokeNoArgAny(pokemonObj, "getRaidData", "raidData", "getRaid", "raid");
        return hasRaidMarker(raidData);
    }

    private boolean hasRaidMarker(Object obj) {
        if (obj == null) return false;

        Object directFlag = invokeNoArgAny(obj, "isRaid", "raid", "isRaidPokemon", "raidPokemon", "isFromRaid", "fromRaid", "isRaidBoss", "raidBoss");
        if (directFlag instanceof Boolean b && b) return true;

        // Without an explicit flag, a class name mentioning "raid" counts as a raid marker.
        String typeName = obj.getClass().getName().toLowerCase(Locale.ROOT);
        return typeName.contains("raid");
    }

    /**
     * If no level can be resolved, the capture counts as not from the overworld and is ignored.
     */
    private boolean isCobblemonCaptureFromOverworld(Object eventObj, Object pokemonObj) {
        class_3218 level = resolveCobblemonCaptureLevel(eventObj, pokemonObj);
        return level != null && class_1937.field_25179.equals(level.method_27983());
    }

    /**
     * The level is looked up from the event, then the Pokémon, then its entity, then the event's
     * world. The first server level found wins.
     */
    private class_3218 resolveCobblemonCaptureLevel(Object eventObj, Object pokemonObj) {
        for (Object source : List.of(eventObj, pokemonObj)) {
            class_3218 level = resolveServerLevelFromCobblemonObject(source);
            if (level != null) return level;
        }

        Object entityObj = invokeNoArgAny(pokemonObj, "getEntity", "entity", "getPokemonEntity", "pokemonEntity");
        class_3218 level = resolveServerLevelFromCobblemonObject(entityObj);
        if (level != null) return level;

        Object worldObj = invokeNoArgAny(eventObj, "getWorld", "world", "getLevel", "level");
        return resolveServerLevelFromCobblemonObject(worldObj);
    }

    private class_3218 resolveServerLevelFromCobblemonObject(Object obj) {
        if (obj == null) return null;
        if (obj instanceof class_3218 serverLevel) return serverLevel;

        Object levelObj = invokeNoArgAny(obj, "level", "getLevel", "getWorld", "world");
        if (levelObj instanceof class_3218 serverLevel) return serverLevel;
        return null;
    }

    /**
     * Pays the hunter and closes the active Cobblemon bounty. Returns false, with nothing paid,
     * when there is no bounty or no server. A hunter on cooldown gets only 1 gold coin and is not
     * registered as a new win, so their cooldown is not refreshed.
     */
    private boolean completeActiveCobblemonBounty(class_3222 hunter) {
        if (hunter == null || activeCobblemonBounty == null)
            return false;
        MinecraftServer server = hunter.method_51469().method_8503();
        if (server == null)
            return false;

        long nowTick = server.method_3780();
        String rewardInfo;
        if (isBountyRewardOnCooldown(hunter.method_5667())) {
            int left = bountyRewardCooldownOtherWinsLeft.getOrDefault(hunter.method_5667(), 0);
            giveShopItem(hunter, "bsroleplay:gold_coin", 1);
            rewardInfo = "1 gold coin (cooldown aktif, tunggu " + left + " kemenangan player lain)";
            hunter.method_43496(net.minecraft.class_2561.method_43470(
                    "[BOUNTY] Tangkapan sah semasa cooldown. Reward minima: 1 gold coin. Baki cooldown "
                            + left + " kemenangan player lain."));
        } else {
            rewardInfo = giveCobblemonRareReward(hunter);
            hunter.method_43496(net.minecraft.class_2561.method_43470("[BOUNTY] Selesai! Reward: " + rewardInfo));
            registerBountyRewardWin(hunter);
        }
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p == null) continue;
            clearBountyPopup(p);
        }
        // The broadcast and the audit log both read the bounty's species, so they must run before
        // the field is cleared below.
        server.method_3760().method_43514(net.minecraft.class_2561
                .method_43470("[BOUNTY][COBBLEMON] " + hunter.method_5477().getString() + " berjaya tangkap "
                        + activeCobblemonBounty.species() + " dan claim reward."),
                false);
        AuditLogger.log("bounty_cobblemon_complete", hunter.method_5477().getString(), activeCobblemonBounty.species(),
                "reward=" + rewardInfo);
        // Clearing the bounty here makes a second capture or submit in the same tick return false.
        activeCobblemonBounty = null;
        // Next Cobblemon bounty is 12,000 to 21,600 ticks away, which is 10 to 18 minutes at 20
        // ticks per second.
        nextCobblemonBountyTick = server.method_3780() + randomBetween(12_000, 21_600);
        return true;
    }

    /**
     * Per-tick bounty driver. The order matters: prune cooldowns, schedule the first events,
     * expire or advance active bounties, refresh popups, then start new events. Starting last
     * means a bounty that just expired cannot be replaced in the same tick before its expiry is
     * handled.
     */
    private void tickBountyEvents(MinecraftServer server) {
        if (server == null)
            return;
        long now = server.method_3780();
        RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();

        if (now % 20L == 0L) {
            // Runs once every 20 ticks. Entries whose end tick has passed, or whose value is null,
            // are dropped so the map does not grow without bound.
            playerBountyTargetCooldownUntilTick.entrySet().removeIf(e -> e.getValue() == null || e.getValue() <= now);
        }

        // -1 means not yet scheduled. The first tick picks a random delay, so events never fire
        // immediately on server start.
        if (nextCobblemonBountyTick < 0L)
            nextCobblemonBountyTick = now + randomBetween(12_000, 21_600);
        if (nextPlayerBountyTick < 0L)
            nextPlayerBountyTick = now + randomBetween(18_000, 30_000);

        if (activeCobblemonBounty != null && now >= activeCobblemonBounty.expireTick()) {
            handleCobblemonBountyExpired(server);
        }
        if (activePlayerBounty != null) {
            tickActivePlayerBountyCapture(server, now);
            // Re-checked for null because the capture step above may already have ended the player
            // bounty this tick.
            if (activePlayerBounty != null && now >= activePlayerBounty.expireTick()) {
                handlePlayerBountyExpired(server);
            }
        }

        if (now % 20L == 0L) {
            pushBountyPopupUpdates(server, now);
        }

        // While disabled, any active event is stopped and the next start keeps being pushed 12,000
        // to 21,600 ticks ahead. Re-enabling therefore waits a full interval instead of starting
        // at once.
        if (!cfg.enableCobblemonBountyEvents()) {
            stopActiveCobblemonBounty(server);
            nextCobblemonBountyTick = now + randomBetween(12_000, 21_600);
        } else if (activeCobblemonBounty == null && now >= nextCobblemonBountyTick) {
            boolean started = startCobblemonBounty(server);
            // A failed start retries after 2,400 ticks, which is 2 minutes at 20 ticks per second,
            // rather than a full interval.
            nextCobblemonBountyTick = now + (started ? randomBetween(12_000, 21_600) : 2_400);
        }

        if (!cfg.enablePlayerBountyEvents()) {
            stopActivePlayerBounty(server);
            nextPlayerBountyTick = now + randomBetween(18_000, 30_000);
        } else if (activePlayerBounty == null && now >= nextPlayerBountyTick) {
            boolean started = startPlayerBounty(server);
            // A failed player bounty start retries after 6,000 ticks, which is 5 minutes at 20
            // ticks per second.
            nextPlayerBountyTick = now + (started ? randomBetween(18_000, 30_000) : 6_000);
        }
    }

    private void tickBombaFireEvents(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.method_3780();
        RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();
        if (nextBombaFireEventTick < 0L) {
            // A negative value means nothing is scheduled yet. The first event is 10800 to 18000
            // ticks away, 9 to 15 minutes.
            nextBombaFireEventTick = now + (long)randomBetween(10800, 18000);
        }
        if (activeBombaFireEvent != null) {
            tickActiveBombaFireEvent(server, now);
            // The tick above can complete or expire the event and null it, so the field is checked
            // again before the timeout.
            if (activeBombaFireEvent != null && now >= activeBombaFireEvent.expireTick()) {
                expireBombaFireEvent(server);
            }
        }
        // Turning events off stops any running one and pushes the next start a full interval away,
        // so re-enabling does not start one at once.
        if (!cfg.enableBombaFireEvents()) {
            this.stopActiveBombaFireEvent(server);
            nextBombaFireEventTick = now + (long)randomBetween(10800, 18000);
        } else if (activeBombaFireEvent == null && now >= nextBombaFireEventTick) {
            boolean started = this.startBombaFireEvent(server);
            // A failed start (no on-duty BOMBA, no crowd centre or no fire spots) retries after
            // 2400 ticks instead of a full interval. That is 2 minutes at the 20 ticks per second
            // used for durations.
            nextBombaFireEventTick = now + (long)(started ? randomBetween(10800, 18000) : 2400);
        }
    }

    private boolean startBombaFireEvent(MinecraftServer server) {
        if (server == null || activeBombaFireEvent != null) {
            return false;
        }
        if (!hasAnyOnDutyBomba(server)) {
            return false;
        }
        class_3222 center = this.selectCrowdCenterPlayer(server);
        if (center == null) {
            return false;
        }
        if (!(center.method_37908() instanceof class_3218 level)) {
            return false;
        }
        List<class_2338> spots = this.generateFireSpots(level, center.method_24515(), 18, 6);
        if (spots.isEmpty()) {
            return false;
        }
        class_3222 victim = this.selectNearestFireVictim(server, center, spots);
        UUID victimId = victim == null ? null : victim.method_5667();
        String victimName = victim == null ? "" : victim.method_5477().getString();
        // 75 seconds: 75 * 20 = 1500 ticks.
        long expireTick = server.method_3780() + (long)75L * 20L;
        // victimResolved starts true when no victim was found. The state is assigned before
        // syncTrackedGlowState so the sync sees the new event.
        this.activeBombaFireEvent = new BombaFireEventState(level.method_27983().method_29177().toString(), expireTick, List.copyOf(spots), new HashSet<class_2338>(), victimId, victimName, victim == null, 0L);
        if (victim != null) {
            this.syncTrackedGlowState(victim);
            victim.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA] Anda terkena kebakaran RP. Tunggu bantuan BOMBA."));
        }
        // The medic side joins only when the fire_extinguisher mod is loaded and a medic is on
        // duty. The incident shares the fire event's expireTick.
        if (victim != null && this.hasAnyOnDutyMedic(server) && FabricLoader.getInstance().isModLoaded("fire_extinguisher")) {
            this.startMedicIncident(server, victim, true, expireTick);
        }
        // Normally 75, from the 1500 ticks just set.
        int sec = (int)Math.max(0L, (expireTick - server.method_3780()) / 20L);
        String dim = center.method_51469().method_27983().method_29177().toString();
        String loc = "X:" + center.method_31477() + " Y:" + center.method_31478() + " Z:" + center.method_31479() + " @" + dim;
        String mapHint = "Map hint: x=" + center.method_31477() + ", z=" + center.method_31479();
        String xaeroHint = this.buildXaeroWaypointToken("BOMBA_FIRE", center.method_24515(), dim);
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p == null) continue;
            if (this.isOnDutyBomba(p)) {
                p.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)("[BOMBA][EVENT] Kebakaran bandar dikesan dekat crowd (" + loc + "). " + mapHint + ". " + xaeroHint + ". Padam api & selamatkan mangsa.")));
                continue;
            }
            p.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA][EVENT] Kebakaran RP berlaku berhampiran bandar. Jauhi kawasan."));
        }
        this.pushAgencyInbox(server, "bomba", "[BOMBA][EVENT] Lokasi Kebakaran", "Dispatch: " + loc + " | " + mapHint + " | " + xaeroHint + " | tempoh=" + sec + "s");
        if (victim != null) {
            String medicXaero = this.buildXaeroWaypointToken("MEDIC_FIRE_VICTIM", victim.method_24515(), dim);
            // loc and mapHint here are still the crowd centre's. Only the waypoint token uses the
            // victim's own position.
            this.pushAgencyInbox(server, "medic", "[MEDIC][EVENT] Lokasi Mangsa Kebakaran", "Mangsa: " + victimName + " | lokasi=" + loc + " | " + mapHint + " | " + medicXaero);
        }
        AuditLogger.log("bomba_fire_event_start", "SYSTEM", (String)center.method_5477().getString(), (String)("spots=" + spots.size() + ";victim=" + victimName + ";duration_sec=" + sec));
        return true;
    }

    private void tickActiveBombaFireEvent(MinecraftServer server, long nowTick) {
        if (server == null || activeBombaFireEvent == null) {
            return;
        }
        class_3218 level = this.resolveBombaFireLevel(server, activeBombaFireEvent.dimensionId());
        if (level == null) {
            this.expireBombaFireEvent(server);
            return;
        }
        HashSet<class_2338> cleared = new HashSet<class_2338>(activeBombaFireEvent.clearedSpots());
        for (class_2338 spot : activeBombaFireEvent.spots()) {
            // A spot that no longer holds live fire counts as cleared, however it went out. Spots
            // already cleared are not checked again.
            if (spot == null || cleared.contains(spot) || this.isLiveFireSpot(level, spot)) continue;
            cleared.add(spot);
        }
        activeBombaFireEvent = activeBombaFireEvent.withCleared(cleared);
        UUID victimId = activeBombaFireEvent.victimId();
        // This runs at most every 40 ticks. A victim who is no longer online is marked resolved,
        // so they cannot hold the event open.
        if (victimId != null && !activeBombaFireEvent.victimResolved() && nowTick - activeBombaFireEvent.lastVictimRefreshTick() >= 40L) {
            class_3222 victim = server.method_3760().method_14602(victimId);
            if (victim != null) {
                activeBombaFireEvent = activeBombaFireEvent.withVictimRefresh(nowTick);
            } else {
                activeBombaFireEvent = activeBombaFireEvent.withVictimResolved(true);
            }
        }
        // Completion from the tick has no finisher, so no allowance is granted.
        if (activeBombaFireEvent.isCleared()) {
            this.completeBombaFireEvent(server);
        }
    }

    private void completeBombaFireEvent(MinecraftServer server) {
        this.completeBombaFireEvent(server, null);
    }

    private void completeBombaFireEvent(MinecraftServer server, class_3222 finisher) {
        if (activeBombaFireEvent == null || server == null) {
            return;
        }
        if (finisher != null && this.isOnDutyBomba(finisher)) {
            this.grantEventAllowance(finisher, "bomba", 18, 1, "[BOMBA][ELAUN] Bonus event kebakaran diterima.");
        }
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p == null) continue;
            p.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA][EVENT] Kebakaran RP telah diselesaikan. Terima kasih anggota BOMBA."));
        }
        // The audit line reads activeBombaFireEvent, so it has to run before
        // clearBombaVictimVisual, which nulls the event whenever there is a victim.
        AuditLogger.log("bomba_fire_event_complete", "SYSTEM", (String)activeBombaFireEvent.victimName(), (String)("cleared=" + activeBombaFireEvent.clearedSpots().size() + "/" + activeBombaFireEvent.spots().size() + ";victim_resolved=" + activeBombaFireEvent.victimResolved()));
        this.clearBombaVictimVisual(server);
        activeBombaFireEvent = null;
    }

    private void expireBombaFireEvent(MinecraftServer server) {
        if (activeBombaFireEvent == null || server == null) {
            return;
        }
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p == null) continue;
            p.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA][EVENT] Kebakaran RP tamat (timeout). Optional sahaja, tiada penalti."));
        }
        AuditLogger.log("bomba_fire_event_expire", "SYSTEM", (String)activeBombaFireEvent.victimName(), (String)("cleared=" + activeBombaFireEvent.clearedSpots().size() + "/" + activeBombaFireEvent.spots().size() + ";victim_resolved=" + activeBombaFireEvent.victimResolved()));
        this.clearBombaVictimVisual(server);
        activeBombaFireEvent = null;
    }

    private void clearBombaVictimVisual(MinecraftServer server) {
        if (server == null || activeBombaFireEvent == null) {
            return;
        }
        UUID victimId = activeBombaFireEvent.victimId();
        if (victimId == null) {
            return;
        }
        class_3222 victim = server.method_3760().method_14602(victimId);
        // The event is nulled before syncTrackedGlowState runs. This mirrors startBombaFireEvent,
        // which sets the state before its own sync, so keep that order. With no victim the method
        // returns early, and the caller's own null assignment ends the event.
        activeBombaFireEvent = null;
        if (victim != null) {
            this.syncTrackedGlowState(victim);
        }
    }

    /**
     * Anything that is not an active spot returns field_5811. Non-BOMBA players and players
     * without an extinguisher get a message and field_5814.
     */
    private class_1269 handleBombaFireBlockUse(class_3222 player, class_1937 world, class_2338 pos) {
        if (player == null || world == null || pos == null || activeBombaFireEvent == null) {
            return class_1269.field_5811;
        }
        if (!this.isActiveBombaFireSpot(world, pos)) {
            return class_1269.field_5811;
        }
        if (!this.isOnDutyBomba(player)) {
            player.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA] Hanya anggota BOMBA on-duty boleh padam api event ini."));
            return class_1269.field_5814;
        }
        if (!this.isHoldingFireExtinguisher(player)) {
            player.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA] Gunakan item Fire Extinguisher untuk padam api event."));
            return class_1269.field_5814;
        }
        // With world.field_9236 set, the use is accepted without touching the block or the event
        // state.
        if (world.field_9236) {
            return class_1269.field_5812;
        }
        // Only a class_2246.field_17350 block is replaced, but the spot is recorded as cleared
        // either way.
        if (world.method_8320(pos).method_27852(class_2246.field_17350)) {
            world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
        }
        HashSet<class_2338> cleared = new HashSet<class_2338>(activeBombaFireEvent.clearedSpots());
        cleared.add(pos.method_10062());
        this.activeBombaFireEvent = this.activeBombaFireEvent.withCleared(cleared);
        this.recordDailyDutyAction(player, "bomba", "fire_event_action");
        player.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)("[BOMBA][EVENT] Api berjaya dipadam (" + cleared.size() + "/" + this.activeBombaFireEvent.spots().size() + ").")));
        if (this.activeBombaFireEvent.isCleared()) {
            this.completeBombaFireEvent(player.method_51469().method_8503(), player);
        }
        return class_1269.field_5812;
    }

    /**
     * Returns true whenever target is the fire victim, whether the rescue is refused or not, and
     * false otherwise. Callers can tell from this that the interaction belonged to the event.
     */
    private boolean tryResolveBombaFireVictim(class_3222 rescuer, class_3222 target) {
        if (rescuer == null || target == null || activeBombaFireEvent == null) {
            return false;
        }
        UUID victimId = activeBombaFireEvent.victimId();
        if (victimId == null || !victimId.equals(target.method_5667())) {
            return false;
        }

        // While a collab medic incident for this victim is unresolved, BOMBA cannot rescue. The
        // medic heal resolves both.
        if (activeMedicIncident != null && activeMedicIncident.collabWithBomba() && !activeMedicIncident.resolved() && victimId.equals(activeMedicIncident.victimId())) {
            rescuer.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA][EVENT] Mangsa cedera. Medic perlu rawat guna tablet heal."));
            return true;
        }
        if (!this.isOnDutyBomba(rescuer)) {
            rescuer.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA] Hanya BOMBA on-duty boleh selamatkan mangsa kebakaran."));
            return true;
        }
        target.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)("[BOMBA][EVENT] Anda berjaya diselamatkan oleh " + rescuer.method_5477().getString() + ".")));
        rescuer.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[BOMBA][EVENT] Mangsa berjaya diselamatkan."));
        this.recordDailyDutyAction(rescuer, "bomba", "fire_rescue_action");
        this.activeBombaFireEvent = this.activeBombaFireEvent.withVictimResolved(true);
        this.syncTrackedGlowState(target);
        if (activeBombaFireEvent.isCleared()) {
            this.completeBombaFireEvent(rescuer.method_51469().method_8503(), rescuer);
        }
        return true;
    }

    /**
     * Same return rule as tryResolveBombaFireVictim: true once the target is the incident victim,
     * even when the medic is refused.
     */
    private boolean tryResolveMedicIncidentByInteract(class_3222 medic, class_3222 target) {
        if (medic == null || target == null || activeMedicIncident == null) {
            return false;
        }
        if (!target.method_5667().equals(activeMedicIncident.victimId())) {
            return false;
        }
        if (!this.isOnDutyMedic(medic)) {
            medic.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[MEDIC] Hanya Medic on-duty boleh selesaikan rawatan event."));
            return true;
        }
        this.resolveMedicIncidentFromHeal(medic, target);
        return true;
    }

    private boolean hasAnyOnDutyBomba(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player == null || !this.isOnDutyBomba(player)) continue;
            return true;
        }
        return false;
    }

    /**
     * Needs both the agency permission and an open shift; either one alone is not enough.
     */
    private boolean isOnDutyBomba(class_3222 player) {
        return player != null && AgencyPermissionStore.canUseServiceAgency((class_3222)player, (String)"bomba") && ShiftStore.isOnShift((String)player.method_5667().toString(), (String)"bomba");
    }

    private void tickMedicEvents(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.method_3780();
        RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();
        if (nextMedicSoloEventTick < 0L) {
            // 8400 to 14400 ticks is 7 to 12 minutes. Failed starts retry after 2400.
            nextMedicSoloEventTick = now + (long)randomBetween(8400, 14400);
        }
        if (activeMedicIncident != null) {
            this.tickActiveMedicIncident(server, now);
        }
        if (!cfg.enableMedicIncidentEvents()) {
            this.stopActiveMedicIncident(server);
            nextMedicSoloEventTick = now + (long)randomBetween(8400, 14400);
        } else if (activeMedicIncident == null && now >= nextMedicSoloEventTick && this.hasAnyOnDutyMedic(server) && !this.hasAnyOnDutyBomba(server)) {
            boolean started = this.startMedicSoloIncident(server);
            nextMedicSoloEventTick = now + (long)(started ? randomBetween(8400, 14400) : 2400);
        }
    }

    private boolean startMedicSoloIncident(MinecraftServer server) {
        if (server == null || activeMedicIncident != null) {
            return false;
        }
        class_3222 center = this.selectCrowdCenterPlayer(server);
        if (center == null) {
            return false;
        }
        class_3222 victim = this.selectNearestMedicVictim(server, center, false);
        if (victim == null) {
            return false;
        }
        long expire = server.method_3780() + (long)75L * 20L;
        return this.startMedicIncident(server, victim, false, expire);
    }

    /**
     * This assigns a new incident without looking at an existing one. startMedicSoloIncident
     * checks first, but the collab call from startBombaFireEvent does not.
     */
    private boolean startMedicIncident(MinecraftServer server, class_3222 victim, boolean collabWithBomba, long expireTick) {
        if (server == null || victim == null) {
            return false;
        }
        this.activeMedicIncident = new MedicIncidentState(victim.method_5667(), victim.method_5477().getString(), collabWithBomba, expireTick, false, 0L);
        this.syncTrackedGlowState(victim);
        String mode = collabWithBomba ? "COLLAB BOMBA+MEDIC" : "MEDIC SOLO";
        String dim = victim.method_51469().method_27983().method_29177().toString();
        String loc = "X:" + victim.method_31477() + " Y:" + victim.method_31478() + " Z:" + victim.method_31479() + " @" + dim;
        String mapHint = "Map hint: x=" + victim.method_31477() + ", z=" + victim.method_31479();
        String xaeroHint = this.buildXaeroWaypointToken("MEDIC_INCIDENT", victim.method_24515(), dim);
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p == null) continue;
            if (this.isOnDutyMedic(p)) {
                p.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)("[MEDIC][EVENT][" + mode + "] Mangsa: " + victim.method_5477().getString() + " | lokasi " + loc + " | " + mapHint + " | " + xaeroHint + " | Rawat guna tablet (Heal Full) ATAU right-click mangsa.")));
                continue;
            }
            // Apart from on-duty medics, only the victim is told.
            if (!p.method_5667().equals(victim.method_5667())) continue;
            p.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[MEDIC][EVENT] Anda demam/cedera ringan. Tunggu rawatan medic."));
        }
        this.pushAgencyInbox(server, "medic", "[MEDIC][EVENT] Dispatch Rawatan", "Mode=" + mode + " | mangsa=" + victim.method_5477().getString() + " | lokasi=" + loc + " | " + mapHint + " | " + xaeroHint);
        AuditLogger.log("medic_event_start", collabWithBomba ? "BOMBA_COLLAB" : "MEDIC_SOLO", (String)victim.method_5477().getString(), (String)("duration_sec=" + Math.max(0L, (expireTick - server.method_3780()) / 20L)));
        return true;
    }

    /**
     * Builds "XaeroWP[LABEL|a|b|c|dim]" from method_10263, method_10264 and method_10260 in that
     * order. A blank label or null pos gives "", which callers concatenate unchanged. A null
     * dimensionId becomes minecraft:overworld.
     */
    private String buildXaeroWaypointToken(String label, class_2338 pos, String dimensionId) {
        if (label == null || label.isBlank() || pos == null) {
            return "";
        }
        // For example, " medic fire " becomes "MEDIC_FIRE". Locale.ROOT keeps the upper-casing
        // independent of the server's default locale.
        String safeLabel = label.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        String dim = dimensionId == null ? "minecraft:overworld" : dimensionId.trim();
        return "XaeroWP[" + safeLabel + "|" + pos.method_10263() + "|" + pos.method_10264() + "|" + pos.method_10260() + "|" + dim + "]";
    }

    private void tickActiveMedicIncident(MinecraftServer server, long nowTick) {
        if (server == null || activeMedicIncident == null) {
            return;
        }
        // The order matters. An offline victim ends the incident as a failure even if it was
        // already resolved. Resolution is checked next, and the timeout last.
        class_3222 victim = server.method_3760().method_14602(activeMedicIncident.victimId());
        if (victim == null) {
            this.clearActiveMedicIncident(server, false, "Mangsa offline.");
            return;
        }
        if (activeMedicIncident.resolved()) {
            this.clearActiveMedicIncident(server, true, "Mangsa selesai dirawat.");
            return;
        }
        if (nowTick >= activeMedicIncident.expireTick()) {
            this.clearActiveMedicIncident(server, false, "Masa rawatan tamat.");
            return;
        }
        if (nowTick - activeMedicIncident.lastRefreshTick() >= 40L) {
            this.activeMedicIncident = this.activeMedicIncident.withRefresh(nowTick);
        }
    }

    private void resolveMedicIncidentFromHeal(class_3222 medic, class_3222 target) {
        if (medic == null || target == null || activeMedicIncident == null) {
            return;
        }
        if (!target.method_5667().equals(activeMedicIncident.victimId())) {
            return;
        }
        if (!this.isOnDutyMedic(medic)) {
            medic.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[MEDIC] Hanya Medic on-duty boleh selesaikan rawatan event."));
            return;
        }
        // The old incident is kept so collabWithBomba can be read after the field is replaced.
        MedicIncidentState incident = activeMedicIncident;
        // The incident stays active but resolved. The next tickActiveMedicIncident clears it as a
        // success.
        this.activeMedicIncident = incident.withResolved(true);
        target.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)("[MEDIC][EVENT] Anda telah dirawat oleh " + medic.method_5477().getString() + ".")));
        medic.method_43496((net.minecraft.class_2561)class_2561.method_43470((String)"[MEDIC][EVENT] Rawatan event berjaya diselesaikan."));
        this.recordDailyDutyAction(medic, "medic", "heal_action");
        this.grantEventAllowance(medic, "medic", 16, 1, "[MEDIC][ELAUN] Bonus rawatan event diterima.");
        // This only sets the fire victim flag. The fire event completes on its next tick, with no
        // finisher and so no allowance.
        if (this.activeBombaFireEvent != null && incident.collabWithBomba() && this.activeBombaFireEvent.victimId() != null && this.activeBombaFireEvent.victimId().equals(target.method_5667())) {
            this.activeBombaFireEvent = this.activeBombaFireEvent.withVictimResolved(true);
        }
        this.syncTrackedGlowState(target);
    }

    private void clearActiveMedicIncident(MinecraftServer server, boolean success, String reason) {
        if (server == null || activeMedicIncident == null) {
            return;
        }
        MedicIncidentState incident = activeMedicIncident;
        class_3222 victim = server.method_3760().method_14602(incident.victimId());
        // Nulled before syncing the victim's glow, as in clearBombaVictimVisual.
        activeMedicIncident = null;
        if (victim != null) {
            this.syncTrackedGlowState(victim);
        }
        // A null reason is logged as "".
        AuditLogger.log("medic_event_end", success ? "success" : "fail", (String)incident.victimName(), (String)(reason == null ? "" : reason));
    }

    private boolean hasAnyOnDutyMedic(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player == null || !this.isOnDutyMedic(player)) continue;
            return true;
        }
        return false;
    }

    private boolean isOnDutyMedic(class_3222 player) {
        return player != null && AgencyPermissionStore.canUseServiceAgency((class_3222)player, (String)"medic") && ShiftStore.isOnShift((String)player.method_5667().toString(), (String)"medic");
    }

    private class_3222 selectNearestMedicVictim(MinecraftServer server, class_3222 center, boolean allowWhenBombaOnDuty) {
        if (server == null || center == null) {
            return null;
        }
        class_3222 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_3222 p : server.method_3760().method_14571()) {
            // Skips the centre player, players in another world and on-duty medics. On-duty BOMBA
            // are skipped too unless allowWhenBombaOnDuty is set.
            if (p == null || p.method_5667().equals(center.method_5667()) || p.method_37908() != center.method_37908() || this.isOnDutyMedic(p) || !allowWhenBombaOnDuty && this.isOnDutyBomba(p)) continue;
            double dist = center.method_5858((net.minecraft.class_1297)p);
            // The strict comparison keeps the first player found on equal distance. The result is
            // null when nobody qualifies.
            if (dist >= bestDist) continue;
            bestDist = dist;
            best = p;
        }
        return best;
    }

    private boolean isHoldingFireExtinguisher(class_3222 player) {
        if (player == null) {
            return false;
        }
        // Without the fire_extinguisher mod this is always true, so on-duty BOMBA can clear spots
        // holding anything or nothing.
        if (!FabricLoader.getInstance().isModLoaded("fire_extinguisher")) {
            return true;
        }
        return this.isExtinguisherStack(player.method_6047()) || this.isExtinguisherStack(player.method_6079());
    }

	private boolean isExtinguisherStack(class_1799 stack) {
		if (stack == null || stack.method_7960()) {
			return false;
		}
		String id = class_7923.field_41178.method_10221(stack.method_7909()).toString().toLowerCase(Locale.ROOT);
		return id.contains("extinguisher");
	}

	private void grantEventAllowance(class_3222 player, String agency, int copper, int gold, String message) {
		if (player == null) {
			return;
		}
		String normalized = ShiftStore.normalizeAgency(agency);
		// The allowance goes only to players on shift in the normalized agency. A blank agency
		// pays nothing.
		if (normalized.isBlank() || !ShiftStore.isOnShift(player.method_5667().toString(), normalized)) {
			return;
		}
		// Negative amounts are clamped to zero before paying and before the message.
		int safeCopper = Math.max(0, copper);
		int safeGold = Math.max(0, gold);
		if (FabricLoader.getInstance().isModLoaded("bsroleplay")) {
			if (safeGold > 0) {
				giveShopItem(player, "bsroleplay:gold_coin", safeGold);
			}
			if (safeCopper > 0) {
				giveShopItem(player, "bsroleplay:copper_coin", safeCopper);
			}
		} else {
			// Without bsroleplay the allowance is paid in BS coins, one gold counting as ten copper
			class_1799 coins = new class_1799(BS_COIN, Math.max(1, safeCopper + (safeGold * 10)));
			// What the inventory does not take is dropped at the player.
			if (!player.method_31548().method_7394(coins) || !coins.method_7960()) {
				player.method_7328(coins, false);
			}
		}
		// The message is sent only when non-blank. The gold part appears only when gold is above
		// zero.
		if (message != null && !message.isBlank()) {
			player.method_43496(class_2561.method_43470(message + " +" + safeCopper + " copper" + (safeGold > 0 ? " +" + safeGold + " gold" : "")));
		}
	}

	// Picks the player with the most neighbours nearby, ties broken by the closest neighbour
	private class_3222 selectCrowdCenterPlayer(MinecraftServer server) {
		if (server == null) {
			return null;
		}
		class_3222 best = null;
		int bestNearby = -1;
		double bestNearestDist = Double.MAX_VALUE;
		for (class_3222 candidate : server.method_3760().method_14571()) {
			if (candidate == null) {
				continue;
			}
			int nearby = countNearbyPlayers(candidate, server);
			double nearest = nearestNeighborDistanceSqr(candidate, server);
			// Strictly better scores replace the best, so the earliest player in the list wins a
			// full tie.
			if (nearby > bestNearby || (nearby == bestNearby && nearest < bestNearestDist)) {
				best = candidate;
				bestNearby = nearby;
				bestNearestDist = nearest;
			}
		}
		return best;
	}

	private List<class_2338> generateFireSpots(class_3218 world, class_2338 center, int radius, int count) {
		List<class_2338> spots = new ArrayList<>();
		if (world == null || center == null || count <= 0) {
			return spots;
		}
		// Tries at least 16 columns, or 12 per wanted spot (count 3 gives 36 tries). The result
		// can hold fewer spots than count.
		int attempts = Math.max(16, count * 12);
		for (int i = 0; i < attempts && spots.size() < count; i++) {
			int dx = randomBetween(-radius, radius);
			int dz = randomBetween(-radius, radius);
			class_2338 base = center.method_10069(dx, 0, dz);
			int y = world.method_8624(class_2902.class_2903.field_13203, base.method_10263(), base.method_10260());
			class_2338 spot = new class_2338(base.method_10263(), y, base.method_10260());
			class_2338 below = spot.method_10074();
			// A column is skipped when the checks on the spot or the block below fail, or when the
			// spot was already chosen.
			if (!world.method_8320(spot).method_45474() || world.method_8320(below).method_26215() || spots.contains(spot)) {
				continue;
			}
			world.method_8652(spot, class_2246.field_17350.method_9564().method_11657(class_3922.field_17352, true), 3);
			// Spots are stored in the same form isActiveBombaFireSpot looks them up with, so
			// membership checks match.
			spots.add(spot.method_10062());
		}
		return spots;
	}

	private class_3222 selectNearestFireVictim(MinecraftServer server, class_3222 center, List<class_2338> spots) {
		if (server == null || center == null || spots == null || spots.isEmpty()) {
			return null;
		}
		class_3222 best = null;
		double bestDist = Double.MAX_VALUE;
		// Distance is measured to the centre of the first spot only, not to the nearest spot.
		class_2338 first = spots.get(0);
		for (class_3222 p : server.method_3760().method_14571()) {
			// The crowd centre, on-duty bomba players and players in another world are never
			// chosen.
			if (p == null || p.method_5667().equals(center.method_5667()) || isOnDutyBomba(p) || p.method_37908() != center.method_37908()) {
				continue;
			}
			double dist = p.method_5649(first.method_10263() + 0.5, first.method_10264() + 0.5, first.method_10260() + 0.5);
			if (dist < bestDist) {
				bestDist = dist;
				best = p;
			}
		}
		return best;
	}

	private class_3218 resolveBombaFireLevel(MinecraftServer server, String dimensionId) {
		if (server == null || dimensionId == null || dimensionId.isBlank()) {
			return null;
		}
		class_2960 rid = class_2960.method_12829(dimensionId);
		if (rid == null) {
			return null;
		}
		return server.method_3847(class_5321.method_29179(class_7924.field_41223, rid));
	}

	private boolean isActiveBombaFireSpot(class_1937 world, class_2338 pos) {
		if (world == null || pos == null || activeBombaFireEvent == null) {
			return false;
		}
		if (!(world instanceof class_3218 serverLevel)) {
			return false;
		}
		// The dimension is compared by its id string, which must match the form stored in
		// dimensionId.
		String dim = serverLevel.method_27983().method_29177().toString();
		if (!dim.equals(activeBombaFireEvent.dimensionId())) {
			return false;
		}
		// A spot stays active only while it is listed and not yet in clearedSpots.
		return activeBombaFireEvent.spots().contains(pos.method_10062()) && !activeBombaFireEvent.clearedSpots().contains(pos.method_10062());
	}

	private boolean isLiveFireSpot(class_3218 world, class_2338 pos) {
		if (world == null || pos == null) {
			return false;
		}
		class_2680 state = world.method_8320(pos);
		// The property-present check comes before reading the property's value.
		return state.method_27852(class_2246.field_17350) && state.method_28498(class_3922.field_17352) && state.method_11654(class_3922.field_17352);
	}

	private void tickWeeklyTaxSeason(MinecraftServer server) {
		if (server == null) {
			return;
		}
		taxSeasonTick++;
		// Seasonal processing runs only on every 600th call. The store decides whether anything is
		// actually due.
		if (taxSeasonTick < 600) {
			return;
		}
		taxSeasonTick = 0;
		processWeeklyTaxNow(server, false);
	}

	private void processWeeklyTaxNow(MinecraftServer server, boolean forced) {
		if (server == null) {
			return;
		}
		RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();
		// One config snapshot and today's system date are used for the whole batch.
		List<TaxSeasonStore.TaxNotice> notices = TaxSeasonStore.processWeeklySeason(LocalDate.now(), cfg);
		if (notices.isEmpty()) {
			if (forced) {
				LOGGER.info("[TAX] process_now called but no 3-day rollover/new bills.");
			}
			return;
		}
		for (TaxSeasonStore.TaxNotice notice : notices) {
			UUID playerId;
			try {
				// Notices with an unparseable player id are skipped, and so are notices for
				// offline players.
				playerId = UUID.fromString(notice.playerId());
			} catch (Exception ignored) {
				continue;
			}
			class_3222 player = server.method_3760().method_14602(playerId);
			if (player == null) {
				continue;
			}
			player.method_43496(class_2561.method_43470("[TAX] Musim cukai mingguan dibuka."));
			player.method_43496(class_2561.method_43470("[TAX] Tunggakan baru: " + formatCopperValue(notice.outstandingCopper()) + " | Due: " + notice.dueDate()));
			player.method_43496(class_2561.method_43470("[TAX] Bayar: /idcardm tax pay [amount]"));
		}
	}

	private void pushTaxStatusReminder(class_3222 player) {
		if (player == null) {
			return;
		}
		TaxSeasonStore.TaxStatus status = TaxSeasonStore.status(player.method_5667(), LocalDate.now());
		if (status.outstandingCopper() <= 0L) {
			return;
		}
		player.method_43496(class_2561.method_43470("[TAX] Anda ada tunggakan: " + formatCopperValue(status.outstandingCopper()) + " | Due: " + status.dueDate() + (status.overdue() ? " | OVERDUE " + status.overdueDays() + " hari" : "")));
		player.method_43496(class_2561.method_43470("[TAX] Semak: /idcardm tax status | Bayar: /idcardm tax pay"));
	}

	// Splits a copper amount into netherite (1000), amethyst (100), gold (10) and copper units
	private String formatCopperValue(long copperValue) {
		// Negative values show as zero. For example, 1234 gives "1 netherite 2 amethyst 3 gold 4
		// copper (1234c)", 50 gives "5 gold (50c)" and 0 gives "0 copper (0c)".
		long value = Math.max(0L, copperValue);
		long netherite = value / 1000L;
		value %= 1000L;
		long amethyst = value / 100L;
		value %= 100L;
		long gold = value / 10L;
		long copper = value % 10L;
		StringBuilder sb = new StringBuilder();
		if (netherite > 0L) sb.append(netherite).append(" netherite ");
		if (amethyst > 0L) sb.append(amethyst).append(" amethyst ");
		if (gold > 0L) sb.append(gold).append(" gold ");
		// Copper is printed when it is non-zero or when nothing else was printed, so the text is
		// never empty.
		if (copper > 0L || sb.isEmpty()) sb.append(copper).append(" copper");
		return sb.toString().trim() + " (" + Math.max(0L, copperValue) + "c)";
	}

	private boolean startCobblemonBounty(MinecraftServer server) {
		return startCobblemonBounty(server, null);
	}

	private boolean startCobblemonBounty(MinecraftServer server, String forcedSpecies) {
		// Refuses to start while a Cobblemon bounty is active, when Cobblemon is not loaded, or
		// when no players are online.
		if (activeCobblemonBounty != null || server == null) {
			return false;
		}
		if (!FabricLoader.getInstance().isModLoaded("cobblemon")) {
			return false;
		}
		if (server.method_3760().method_14571().isEmpty()) {
			return false;
		}
		// A blank forced species falls back to a random pick. A forced species is trimmed but not
		// checked against the list.
		String species = forcedSpecies == null || forcedSpecies.isBlank()
				? COBBLEMON_BOUNTY_SPECIES.get(ThreadLocalRandom.current().nextInt(COBBLEMON_BOUNTY_SPECIES.size()))
				: forcedSpecies.trim();
		// The bounty lasts 14,400 ticks, which secondsLeft reports as 720 seconds.
		long expireTick = server.method_3780() + 14_400L;
		activeCobblemonBounty = new CobblemonBountyState(
				PLAYER_BOUNTY_SYSTEM_HUNTER_ID,
				"SYSTEM",
				species,
				expireTick
		);
		int secondsLeft = (int) Math.max(0L, (expireTick - server.method_3780()) / 20L);
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null) {
				continue;
			}
			p.method_43496(class_2561.method_43470("[BOUNTY][COBBLEMON] Target Pokemon: " + species + " | Auto reward bila tangkap."));
			sendCobblemonBountyPopup(p, species, secondsLeft);
		}
		AuditLogger.log("bounty_cobblemon_start", "SYSTEM", species, "duration_ticks=14400");
		return true;
	}

	private boolean startPlayerBounty(MinecraftServer server) {
		return startPlayerBounty(server, null);
	}

	private boolean startPlayerBounty(MinecraftServer server, class_3222 forcedTarget) {
		if (activePlayerBounty != null || server == null) {
			return false;
		}
		long nowTick = server.method_3780();
		// A forced target skips both the cooldown and the hotspot selection.
		class_3222 target = forcedTarget == null ? selectHotspotPlayerBountyTarget(server, nowTick) : forcedTarget;
		if (target == null) {
			return false;
		}
		// System-started bounties always pay in gold here.
		boolean goldReward = true;
		int hunterReward = randomPlayerBountyRewardCount();
		int failReward = failRewardFromHunterReward(hunterReward);
		// The bounty lasts 9,600 ticks, which is 480 seconds by the same divide-by-20.
		long expireTick = nowTick + 9_600L;
		activePlayerBounty = new PlayerBountyState(
				PLAYER_BOUNTY_SYSTEM_HUNTER_ID,
				"SYSTEM",
				target.method_5667(),
				target.method_5477().getString(),
				goldReward,
				hunterReward,
				failReward,
				expireTick,
				null,
				"",
				-1L,
				0,
				0L,
				target.method_23317(),
				target.method_23318(),
				target.method_23321(),
				false,
				"",
				0L,
				null,
				""
		);
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null || p.method_5667().equals(target.method_5667())) {
				continue;
			}
			// Each hunter sees their own payout: hunterReward gold coins when off cooldown,
			// otherwise 1000 copper coins.
			boolean payoutGold = !isBountyRewardOnCooldown(p.method_5667());
			int payoutCount = payoutGold ? hunterReward : 1000;
			String rewardText = payoutCount + (payoutGold ? " Gold Coin" : " Copper Coin");
			p.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] WANTED: " + target.method_5477().getString() + " | Reward: " + rewardText + " | Tangkap dengan right-click."));
		}
		target.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Anda menjadi target bounty selama beberapa minit."));
		// The glow is synced after activePlayerBounty is set, so the sync sees the new bounty.
		syncTrackedGlowState(target);
		int secondsLeft = (int) Math.max(0L, (expireTick - server.method_3780()) / 20L);
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null) {
				continue;
			}
			if (p.method_5667().equals(target.method_5667())) {
				sendPlayerBountyPopup(p, "SYSTEM", secondsLeft, false, goldReward, hunterReward, failReward);
			} else {
				sendPlayerBountyPopup(p, target.method_5477().getString(), secondsLeft, true, goldReward, hunterReward, failReward);
			}
		}
		AuditLogger.log("bounty_player_start", "SYSTEM", target.method_5477().getString(), "gold_reward=" + goldReward + ";hunter_reward=" + hunterReward + ";fail_reward=" + failReward);
		return true;
	}

	private class_3222 selectHotspotPlayerBountyTarget(MinecraftServer server, long nowTick) {
		if (server == null) {
			return null;
		}
		// Players off cooldown are tried first. If every player is on cooldown, the search repeats
		// without it, so a target is found whenever anyone is online.
		List<class_3222> candidates = collectBestPlayerBountyTargets(server, nowTick, true);
		if (candidates.isEmpty()) {
			candidates = collectBestPlayerBountyTargets(server, nowTick, false);
		}
		if (candidates.isEmpty()) {
			return null;
		}
		// A random player is chosen among the tied candidates, so the same player is not picked
		// every time.
		return candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
	}

	// Collects every player tied for the busiest spot (most neighbours, then closest neighbour)
	private List<class_3222> collectBestPlayerBountyTargets(MinecraftServer server, long nowTick, boolean enforceCooldown) {
		List<class_3222> candidates = new ArrayList<>();
		if (server == null) {
			return candidates;
		}
		int bestNearby = -1;
		double bestNearestDist = Double.MAX_VALUE;
		for (class_3222 target : server.method_3760().method_14571()) {
			if (target == null) {
				continue;
			}
			if (enforceCooldown) {
				Long cooldownUntil = playerBountyTargetCooldownUntilTick.get(target.method_5667());
				if (cooldownUntil != null && cooldownUntil > nowTick) {
					continue;
				}
			}
			int nearby = countNearbyPlayers(target, server);
			double nearestDist = nearestNeighborDistanceSqr(target, server);
			if (nearby > bestNearby || (nearby == bestNearby && nearestDist < bestNearestDist)) {
				bestNearby = nearby;
				bestNearestDist = nearestDist;
				candidates.clear();
				candidates.add(target);
			} else if (nearby == bestNearby && Double.compare(nearestDist, bestNearestDist) == 0) {
				candidates.add(target);
			}
		}
		return candidates;
	}

	private int countNearbyPlayers(class_3222 center, MinecraftServer server) {
		if (center == null || server == null) {
			return 0;
		}
		// The neighbour radius is 64 blocks, compared squared (4096). The player itself and
		// players in other worlds are not counted.
		double maxDistSqr = 64.0 * 64.0;
		int count = 0;
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null || p.method_5667().equals(center.method_5667())) {
				continue;
			}
			if (p.method_37908() != center.method_37908()) {
				continue;
			}
			if (center.method_5858(p) <= maxDistSqr) {
				count++;
			}
		}
		return count;
	}

	private double nearestNeighborDistanceSqr(class_3222 center, MinecraftServer server) {
		if (center == null || server == null) {
			return Double.MAX_VALUE;
		}
		double maxDistSqr = 64.0 * 64.0;
		double best = Double.MAX_VALUE;
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null || p.method_5667().equals(center.method_5667())) {
				continue;
			}
			if (p.method_37908() != center.method_37908()) {
				continue;
			}
			double dist = center.method_5858(p);
			// Double.MAX_VALUE is returned when no other player is within 64 blocks in the same
			// world.
			if (dist <= maxDistSqr && dist < best) {
				best = dist;
			}
		}
		return best;
	}

	private void handleCobblemonBountyExpired(MinecraftServer server) {
		if (activeCobblemonBounty == null || server == null) {
			return;
		}
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null) {
				continue;
			}
			p.method_43496(class_2561.method_43470("[BOUNTY][COBBLEMON] Masa tamat. Tugasan gagal."));
			clearBountyPopup(p);
		}
		AuditLogger.log("bounty_cobblemon_expired", "SYSTEM", activeCobblemonBounty.species(), "");
		// State is cleared only after the audit log has read the species.
		activeCobblemonBounty = null;
	}

	private void handlePlayerBountyExpired(MinecraftServer server) {
		if (activePlayerBounty == null || server == null) {
			return;
		}
		class_3222 target = server.method_3760().method_14602(activePlayerBounty.targetId());
		if (target != null) {
			target.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Anda berjaya elak tangkapan bounty."));
			sendStruggleQuicktimeStop(target);
			// The consolation coin follows goldReward, and it is paid only if the target is online
			// at expiry.
			String failItem = activePlayerBounty.goldReward() ? "bsroleplay:gold_coin" : "bsroleplay:copper_coin";
			String failLabel = activePlayerBounty.goldReward() ? "gold coin" : "copper coin";
			giveShopItem(target, failItem, activePlayerBounty.targetFailRewardCount());
			target.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Anda dapat saguhati " + activePlayerBounty.targetFailRewardCount() + " " + failLabel + "."));
		}
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null) {
				continue;
			}
			clearBountyPopup(p);
		}
		AuditLogger.log("bounty_player_expired", activePlayerBounty.hunterName(), activePlayerBounty.targetName(), "mode=server_wide_no_assigned_hunter");
		// The bounty is cleared before the glow sync so that the target's glow reflects no active
		// bounty.
		activePlayerBounty = null;
		if (target != null) {
			syncTrackedGlowState(target);
		}
	}

	private boolean tryCapturePlayerBountyTarget(class_3222 hunter, class_3222 target, class_1268 hand) {
		if (hunter == null || target == null || activePlayerBounty == null) {
			return false;
		}
		if (!activePlayerBounty.targetId().equals(target.method_5667())) {
			return false;
		}
		if (isSameTeam(hunter, target)) {
			return false;
		}
		class_1799 ropeStack = hunter.method_6047();
		boolean dragMode = ropeStack.method_31574(DRAG_ROPE);
		if (!dragMode && !ropeStack.method_31574(HUNTER_PASS)) {
			hunter.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Guna bounty rope atau drag rope di main hand untuk tangkap target."));
			// This returns true after only a message. True means the interaction was handled for
			// the bounty target, not that a capture started.
			return true;
		}
		// A target that is already restrained cannot be captured again until the current capture
		// resolves.
		if (isTargetRestrained(activePlayerBounty)) {
			hunter.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Target sedang diikat. Tunggu keputusan capture."));
			return true;
		}
		long now = hunter.method_51469().method_8503().method_3780();
		// The capture records the hunter, the tick, the target's position at that moment and
		// whether drag mode is used.
		activePlayerBounty = activePlayerBounty.withCapture(hunter.method_5667(), hunter.method_5477().getString(), now, 0, 0L, target.method_23317(), target.method_23318(), target.method_23321(), dragMode, "", 0L, hunter.method_5667(), hunter.method_5477().getString());
		if (dragMode) {
			// A drag rope spends one use through the helper, while a bounty rope spends one item
			// from the stack.
			consumeSingleAccessTicketUse(hunter, ropeStack);
		} else {
			ropeStack.method_7934(1);
			hunter.method_31548().method_5431();
		}
		hunter.method_23667(hand, true);
		issueNextStrugglePrompt(target, now);
		String ropeLabel = dragMode ? "1 durability drag rope telah digunakan." : "1 bounty rope telah digunakan.";
		hunter.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Target berjaya diikat. Tahan 12 saat untuk capture penuh. " + ropeLabel));
		target.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Anda ditangkap oleh " + hunter.method_5477().getString() + ". Tekan kekunci quicktime yang muncul dalam masa 5 saat untuk putuskan tali."));
		AuditLogger.log("bounty_player_restrained", hunter.method_5477().getString(), target.method_5477().getString(), "");
		return true;
	}

	/**
	 * Runs every tick for the active player bounty. It only acts while the target is restrained.
	 * It releases the target if the restrainer is offline, in another world, or (in follow mode)
	 * more than 14 blocks away.
	 */
	private void tickActivePlayerBountyCapture(MinecraftServer server, long nowTick) {
		if (activePlayerBounty == null || server == null) {
			return;
		}
		if (!isTargetRestrained(activePlayerBounty)) {
			return;
		}
		class_3222 target = server.method_3760().method_14602(activePlayerBounty.targetId());
		if (target == null) {
			return;
		}
		class_3222 restrainer = server.method_3760().method_14602(activePlayerBounty.restrainerId());
		if (restrainer == null) {
			releaseRestrainedTarget(server, target, "[BOUNTY][PLAYER] Hunter yang ikat anda sudah tiada. Anda terlepas.");
			return;
		}
		if (target.method_37908() != restrainer.method_37908()) {
			releaseRestrainedTarget(server, target, "[BOUNTY][PLAYER] Sambungan tali terputus kerana beza dunia.");
			return;
		}
		if (activePlayerBounty.followRestrainer()) {
			// Tether target to the restrainer until the break-rope QTE succeeds.
			class_243 restrainerPos = restrainer.method_19538();
			class_243 targetPos = target.method_19538();
			class_243 delta = restrainerPos.method_1020(targetPos);
			double distance = delta.method_1033();
			if (distance > 14.0) {
				releaseRestrainedTarget(server, target, "[BOUNTY][PLAYER] Anda terlepas kerana jarak hunter terlalu jauh.");
				return;
			}
			// The restrainer's current position is stored as the anchor, so turning follow off
			// later holds the target where the restrainer last stood.
			activePlayerBounty = activePlayerBounty.withCapture(
					activePlayerBounty.restrainerId(),
					activePlayerBounty.restrainerName(),
					activePlayerBounty.captureStartTick(),
					activePlayerBounty.struggleCount(),
					activePlayerBounty.lastStruggleTick(),
					restrainer.method_23317(),
					restrainer.method_23318(),
					restrainer.method_23321(),
					true,
					activePlayerBounty.qteKey(),
					activePlayerBounty.qteExpireTick(),
					activePlayerBounty.lastAttemptHunterId(),
					activePlayerBounty.lastAttemptHunterName()
			);
			target.field_6017 = 0f;
			if (distance > 1.85) {
				// Pull strength grows with slack. At distance 4 it is 0.28 + 2.15 * 0.22 = 0.753,
				// and it reaches the 1.1 cap at about 5.58 blocks.
				class_243 pull = delta.method_1029().method_1021(Math.min(1.1, 0.28 + (distance - 1.85) * 0.22));
				// Lifts the target, up to 0.35, only when the restrainer is more than 0.15 above.
				// Otherwise the vertical push is small and never lower than -0.08.
				double verticalBoost = delta.field_1351 > 0.15 ? Math.min(0.35, delta.field_1351 * 0.2) : Math.max(-0.08, delta.field_1351 * 0.08);
				// Keeps 35% of the existing motion so the pull dominates and the target does not
				// build up speed.
				class_243 nextMotion = target.method_18798().method_1021(0.35)
						.method_1031(pull.field_1352, verticalBoost, pull.field_1350);
				target.method_18799(nextMotion);
				target.field_6037 = true;
			} else {
				target.method_18799(target.method_18798().method_1021(0.45));
			}
		} else {
			double anchorX = activePlayerBounty.anchorX();
			double anchorY = activePlayerBounty.anchorY();
			double anchorZ = activePlayerBounty.anchorZ();
			double distSqr = target.method_5649(anchorX, anchorY, anchorZ);
			target.method_18799(class_243.field_1353);
			// Teleports back only when more than 0.01 blocks off the anchor (squared distance
			// 0.0001), avoiding a teleport every tick.
			if (distSqr > 0.0001) {
				target.method_5859(anchorX, anchorY, anchorZ);
			}
		}
		// A successful press sets qteExpireTick to 0, and so does an unset prompt, so this also
		// issues the first prompt.
		if (activePlayerBounty.qteExpireTick() <= nowTick) {
			issueNextStrugglePrompt(target, nowTick);
		}
		// Capture completes after 240 ticks (12 s at 20 ticks per second), whatever the struggle
		// count. To escape, the target must land 4 correct keys, at least 20 ticks apart, before
		// then.
		if (nowTick - activePlayerBounty.captureStartTick() >= 240L) {
			completePlayerBountyCapture(server, restrainer, target);
		}
	}

	private void releaseRestrainedTarget(MinecraftServer server, class_3222 target, String targetMessage) {
		if (activePlayerBounty == null || server == null || target == null) {
			return;
		}
		class_3222 restrainer = server.method_3760().method_14602(activePlayerBounty.restrainerId());
		class_3222 assignedHunter = server.method_3760().method_14602(activePlayerBounty.hunterId());
		String targetName = activePlayerBounty.targetName();
		if (targetMessage != null && !targetMessage.isBlank()) {
			target.method_43496(class_2561.method_43470(targetMessage));
		}
		sendStruggleQuicktimeStop(target);
		if (restrainer != null) {
			restrainer.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] " + targetName + " terlepas dari tangkapan."));
		}
		// Skips the assigned hunter when they are also the restrainer, so they are not messaged
		// twice.
		if (assignedHunter != null && (restrainer == null || !assignedHunter.method_5667().equals(restrainer.method_5667()))) {
			assignedHunter.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] " + targetName + " terlepas. Bounty masih aktif."));
		}
		AuditLogger.log(
				"bounty_player_escape",
				restrainer == null ? "" : restrainer.method_5477().getString(),
				targetName,
				"remaining_seconds=" + Math.max(0L, (activePlayerBounty.expireTick() - server.method_3780()) / 20L)
		);
		// Must stay last: the lines above still read the restrainer, hunter and expiry from the
		// capture state. The bounty itself stays active.
		activePlayerBounty = activePlayerBounty.clearCapture(target);
	}

	private void completePlayerBountyCapture(MinecraftServer server, class_3222 captor, class_3222 target) {
		if (activePlayerBounty == null || server == null || captor == null || target == null) {
			return;
		}
		boolean cooldownReward = isBountyRewardOnCooldown(captor.method_5667());
		String rewardItem = cooldownReward ? "bsroleplay:copper_coin" : "bsroleplay:gold_coin";
		String rewardLabel = cooldownReward ? "copper coin" : "gold coin";
		// During cooldown the reward is a fixed 1000 copper coins. Otherwise it is the bounty's
		// gold count, at least 1.
		int hunterReward = cooldownReward ? 1000 : Math.max(1, activePlayerBounty.hunterRewardCount());
		long nowTick = server.method_3780();
		giveShopItem(captor, rewardItem, hunterReward);
		if (!cooldownReward) {
			captor.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Berjaya tangkap " + target.method_5477().getString()
					+ "! Reward: " + hunterReward + " " + rewardLabel + "."));
			// Only full-reward wins extend the streak and count down other players' cooldowns.
			// Cooldown captures do neither.
			registerBountyRewardWin(captor);
		} else {
			int left = bountyRewardCooldownOtherWinsLeft.getOrDefault(captor.method_5667(), 0);
			captor.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Tangkapan sah semasa cooldown. Reward: "
					+ hunterReward + " " + rewardLabel + ". Baki cooldown " + left + " kemenangan player lain."));
		}
		target.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Anda telah ditangkap oleh " + captor.method_5477().getString() + "."));
		for (class_3222 p : server.method_3760().method_14571()) {
			if (p == null) continue;
			clearBountyPopup(p);
		}
		sendStruggleQuicktimeStop(target);
		// The captured player cannot be targeted again for 24000 ticks.
		playerBountyTargetCooldownUntilTick.put(target.method_5667(), server.method_3780() + 24000L);
		// Ticks times 50 gives milliseconds. For example, 240 ticks gives 12000 ms. A negative
		// start tick records 0.
		long captureMillis = Math.max(0L, activePlayerBounty.captureStartTick() < 0L
				? 0L
				: (server.method_3780() - activePlayerBounty.captureStartTick()) * 50L);
		BountyCaptureLeaderboardStore.recordCapture(
				captor.method_5667(),
				captor.method_5477().getString(),
				target.method_5477().getString(),
				captureMillis
		);
		AuditLogger.log("bounty_player_complete", captor.method_5477().getString(), target.method_5477().getString(), "reward=" + hunterReward + ";" + rewardLabel + ";cooldown=" + cooldownReward);
		// Cleared before syncTrackedGlowState so the sync runs with no active bounty.
		activePlayerBounty = null;
		syncTrackedGlowState(target);
	}

	private void handleStruggleQuicktimeInput(class_3222 player, String rawKey) {
		if (player == null || activePlayerBounty == null) {
			return;
		}
		if (!isTargetRestrained(activePlayerBounty)) {
			return;
		}
		if (!player.method_5667().equals(activePlayerBounty.targetId())) {
			return;
		}
		long nowTick = player.method_51469().method_8503().method_3780();
		long lastTick = activePlayerBounty.lastStruggleTick();
		// Accepts at most one press every 20 ticks. A lastStruggleTick of 0 means no press yet.
		if (lastTick > 0L && (nowTick - lastTick) < 20L) {
			return;
		}
		String key = rawKey == null ? "" : rawKey.trim().toUpperCase(Locale.ROOT);
		if (key.isBlank()) {
			return;
		}
		// A press on the expiry tick itself still counts.
		if (activePlayerBounty.qteExpireTick() < nowTick) {
			return;
		}
		if (!key.equals(activePlayerBounty.qteKey())) {
			return;
		}
		int struggle = activePlayerBounty.struggleCount() + 1;
		// Clearing the key and setting expiry to 0 stops the same prompt from counting twice until
		// a new one is issued.
		activePlayerBounty = activePlayerBounty.withCapture(
				activePlayerBounty.restrainerId(),
				activePlayerBounty.restrainerName(),
				activePlayerBounty.captureStartTick(),
				struggle,
				nowTick,
				activePlayerBounty.anchorX(),
				activePlayerBounty.anchorY(),
				activePlayerBounty.anchorZ(),
				activePlayerBounty.followRestrainer(),
				"",
				0L,
				activePlayerBounty.lastAttemptHunterId(),
				activePlayerBounty.lastAttemptHunterName()
		);
		class_3222 restrainer = player.method_51469().method_8503().method_3760().method_14602(activePlayerBounty.restrainerId());
		int left = Math.max(0, 4 - struggle);
		player.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Quicktime berjaya. Lagi " + left + " untuk putuskan tali."));
		if (restrainer != null) {
			restrainer.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Target berjaya jawab quicktime. Baki " + left + " sebelum terlepas."));
		}
		if (struggle >= 4) {
			String bonusItem = activePlayerBounty.goldReward() ? "bsroleplay:gold_coin" : "bsroleplay:copper_coin";
			String bonusLabel = activePlayerBounty.goldReward() ? "gold coin" : "copper coin";
			// The escape bonus coin type follows goldReward. For example, a hunter reward of 50
			// gives 15.
			int bonusCount = escapeRewardFromHunterReward(activePlayerBounty.hunterRewardCount());
			if (bonusCount > 0) {
				giveShopItem(player, bonusItem, bonusCount);
				player.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Bonus lepas tangkapan: +" + bonusCount + " " + bonusLabel + " (30% reward pemburu)."));
				if (restrainer != null) {
					restrainer.method_43496(class_2561.method_43470("[BOUNTY][PLAYER] Target lepas dan terima bonus " + bonusCount + " " + bonusLabel + "."));
				}
			}
			releaseRestrainedTarget(player.method_51469().method_8503(), player, "[BOUNTY][PLAYER] Anda berjaya putuskan tali. Lari sampai timer tamat!");
			return;
		}
		issueNextStrugglePrompt(player, nowTick);
	}

	private void issueNextStrugglePrompt(class_3222 target, long nowTick) {
		if (activePlayerBounty == null || target == null || !isTargetRestrained(activePlayerBounty)) {
			return;
		}
		String key = PLAYER_BOUNTY_QTE_KEYS.get(ThreadLocalRandom.current().nextInt(PLAYER_BOUNTY_QTE_KEYS.size()));
		long expire = nowTick + 100L;
		activePlayerBounty = activePlayerBounty.withCapture(
				activePlayerBounty.restrainerId(),
				activePlayerBounty.restrainerName(),
				activePlayerBounty.captureStartTick(),
				activePlayerBounty.struggleCount(),
				activePlayerBounty.lastStruggleTick(),
				activePlayerBounty.anchorX(),
				activePlayerBounty.anchorY(),
				activePlayerBounty.anchorZ(),
				activePlayerBounty.followRestrainer(),
				key,
				expire,
				activePlayerBounty.lastAttemptHunterId(),
				activePlayerBounty.lastAttemptHunterName()
		);
		// Rounds up to whole seconds: 100 ticks gives (100 + 19) / 20 = 5.
		int sec = (int) Math.max(1L, (expire - nowTick + 19L) / 20L);
		ServerPlayNetworking.send(
				target,
				new StruggleQuicktimeS2CPayload(true, key, sec, activePlayerBounty.struggleCount(), 4)
		);
	}

	private void sendStruggleQuicktimeStop(class_3222 target) {
		if (target == null) {
			return;
		}
		ServerPlayNetworking.send(target, new StruggleQuicktimeS2CPayload(false, "", 0, 0, 4));
	}

	private boolean isBountyRewardOnCooldown(UUID playerId) {
		if (playerId == null) {
			return false;
		}
		return bountyRewardCooldownOtherWinsLeft.getOrDefault(playerId, 0) > 0;
	}

	private void registerBountyRewardWin(class_3222 player) {
		if (player == null) {
			return;
		}
		UUID playerId = player.method_5667();
		int wins = bountyRewardWinsByPlayer.getOrDefault(playerId, 0) + 1;
		// The third consecutive full-reward win resets the streak and starts a cooldown lasting 3
		// wins by other players. Advancing afterwards skips this winner, so their fresh count of 3
		// is not decremented at once.
		if (wins >= 3) {
			bountyRewardWinsByPlayer.put(playerId, 0);
			player.method_43496(class_2561.method_43470("[BOUNTY] Anda capai 3 kemenangan reward. Cooldown aktif hingga 3 kemenangan oleh player lain."));
			bountyRewardCooldownOtherWinsLeft.put(playerId, 3);
			advanceBountyRewardCooldowns(playerId);
			return;
		}
		bountyRewardWinsByPlayer.put(playerId, wins);
		player.method_43496(class_2561.method_43470("[BOUNTY] Win streak reward: " + wins + "/3."));
		advanceBountyRewardCooldowns(playerId);
	}

	private int randomPlayerBountyRewardCount() {
		// There is a 5% chance of exactly 100. Otherwise the count is uniform in 25..99.
		int roll = ThreadLocalRandom.current().nextInt(100);
		if (roll < 5) {
			return 100;
		}
		return ThreadLocalRandom.current().nextInt(25, 100);
	}

	private int failRewardFromHunterReward(int hunterReward) {
		// Tiers: a hunter reward of 50 or less gives 15, 51 to 75 gives 20, and anything above
		// gives 25.
		if (hunterReward <= 50) {
			return 15;
		}
		if (hunterReward <= 75) {
			return 20;
		}
		return 25;
	}

	private int escapeRewardFromHunterReward(int hunterReward) {
		// Escape bonus is 30% of the hunter reward, at least 1.
		int safeHunterReward = Math.max(1, hunterReward);
		// Integer division: 99 gives 29. Rewards of 1 to 3 would give 0, so the minimum of 1
		// applies.
		return Math.max(1, safeHunterReward * 30 / 100);
	}

	/**
	 * Decrements every other player's cooldown by one win and drops entries that reach zero.
	 * Removal happens after the loop, because removing while iterating the HashMap would throw.
	 * setValue on the entry is allowed.
	 */
	private void advanceBountyRewardCooldowns(UUID winnerId) {
		if (bountyRewardCooldownOtherWinsLeft.isEmpty()) {
			return;
		}
		List<UUID> resolved = new ArrayList<>();
		for (Map.Entry<UUID, Integer> entry : bountyRewardCooldownOtherWinsLeft.entrySet()) {
			UUID playerId = entry.getKey();
			if (playerId == null || (winnerId != null && playerId.equals(winnerId))) {
				continue;
			}
			int left = Math.max(0, entry.getValue() == null ? 0 : entry.getValue());
			if (left <= 0) {
				resolved.add(playerId);
				continue;
			}
			left--;
			if (left <= 0) {
				resolved.add(playerId);
			} else {
				entry.setValue(left);
			}
		}
		for (UUID playerId : resolved) {
			bountyRewardCooldownOtherWinsLeft.remove(playerId);
		}
	}

	private boolean isTargetRestrained(PlayerBountyState state) {
		// A captureStartTick below 0 marks no capture in progress.
		return state != null && state.restrainerId() != null && state.captureStartTick() >= 0L;
	}

	private String giveCobblemonRareReward(class_3222 hunter) {
		if (hunter == null) {
			return "none";
		}
		// Half the time it tries the keystone and mega stone pair. If that is not rolled or either
		// item is absent, it falls back to the Master Ball, then to one amethyst coin.
		boolean rollPair = ThreadLocalRandom.current().nextBoolean();
		if (rollPair && itemExists("cobblemon:keystone") && itemExists("cobblemon:mega_stone")) {
			giveShopItem(hunter, "cobblemon:keystone", 1);
			giveShopItem(hunter, "cobblemon:mega_stone", 1);
			return "1 Keystone + 1 Mega Stone";
		}
		if (itemExists("cobblemon:master_ball")) {
			giveShopItem(hunter, "cobblemon:master_ball", 1);
			return "1 Master Ball";
		}
		// Master Ball item is not registered: award a currency fallback instead.
		giveShopItem(hunter, "bsroleplay:amethyst_coin", 1);
		return "fallback 1 Amethyst Coin";
	}

	private boolean itemExists(String itemId) {
		class_2960 id = class_2960.method_12829(itemId);
		if (id == null) {
			return false;
		}
		class_1792 item = (class_1792) class_7923.field_41178.method_10223(id);
		return item != null && item != class_1802.field_8162;
	}

	/**
	 * Walks up the superclass chain and returns the first field declared with this name, made
	 * accessible. Returns null instead of throwing.
	 */
	private Field findField(Class<?> owner, String name) {
		if (owner == null || name == null || name.isBlank()) {
			return null;
		}
		Class<?> current = owner;
		while (current != null) {
			try {
				Field field = current.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (Throwable ignored) {
				current = current.getSuperclass();
			}
		}
		return null;
	}

	private Object getStaticFieldValue(Class<?> owner, String name) {
		Field field = findField(owner, name);
		if (field == null) {
			return null;
		}
		try {
			return field.get(null);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Tries each class's declared methods, then its public ones, including inherited interface
	 * methods, before moving to the superclass.
	 */
	private Method findMethod(Class<?> owner, String name, Class<?>... params) {
		if (owner == null || name == null || name.isBlank()) {
			return null;
		}
		Class<?> current = owner;
		while (current != null) {
			try {
				Method method = current.getDeclaredMethod(name, params);
				method.setAccessible(true);
				return method;
			} catch (Throwable ignored) {
				try {
					Method method = current.getMethod(name, params);
					method.setAccessible(true);
					return method;
				} catch (Throwable ignoredAgain) {
					current = current.getSuperclass();
				}
			}
		}
		return null;
	}

	/**
	 * Tries the names in order. The first method that exists and invokes without throwing wins.
	 * Returns null if none does.
	 */
	private Object invokeNoArgAny(Object target, String... methodNames) {
		if (target == null || methodNames == null) {
			return null;
		}
		for (String methodName : methodNames) {
			Method method = findMethod(target.getClass(), methodName);
			if (method == null) {
				continue;
			}
			try {
				return method.invoke(target);
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	private String extractCobblemonSpeciesToken(Object speciesObj) {
		if (speciesObj == null) {
			return "";
		}
		// Identifier-style accessors come before display names, so the token is as stable as
		// possible. If none works, the object's string form is used.
		Object token = invokeNoArgAny(
				speciesObj,
				"getResourceIdentifier",
				"resourceIdentifier",
				"getIdentifier",
				"identifier",
				"getPath",
				"path",
				"getShowdownId",
				"showdownId",
				"getName",
				"name"
		);
		if (token == null) {
			token = speciesObj;
		}
		return String.valueOf(token);
	}

	private List<class_3222> onlinePlayers(MinecraftServer server) {
		List<class_3222> out = new ArrayList<>();
		if (server == null) {
			return out;
		}
		for (class_3222 player : server.method_3760().method_14571()) {
			if (player != null) {
				out.add(player);
			}
		}
		return out;
	}

	private List<class_3222> onlineCobblemonHunters(MinecraftServer server) {
		List<class_3222> out = new ArrayList<>();
		if (server == null) {
			return out;
		}
		for (class_3222 player : server.method_3760().method_14571()) {
			if (player == null) {
				continue;
			}
			if (!BountyHunterStore.isHunter(player.method_5667())) {
				continue;
			}
			if (!AgencyPermissionStore.canUsePokemonLeague(player)) {
				continue;
			}
			out.add(player);
		}
		return out;
	}

	private boolean isSameTeam(class_3222 first, class_3222 second) {
		if (first == null || second == null) {
			return false;
		}
		class_268 team = first.method_5781();
		class_268 otherTeam = second.method_5781();
		// Both players must be on the same non-null team. Two players with no team are not treated
		// as teammates.
		return team != null && team == otherTeam;
	}

	/**
	 * For example, "cobblemon:Mr. Mime" becomes "mr_mime". A trailing colon, as in "abc:", keeps
	 * the whole text, which becomes "abc".
	 */
	private String normalizeSpeciesName(String raw) {
		if (raw == null) {
			return "";
		}
		String text = raw.trim().toLowerCase(Locale.ROOT);
		if (text.isBlank()) {
			return "";
		}
		int colon = text.lastIndexOf(':');
		if (colon >= 0 && colon + 1 < text.length()) {
			text = text.substring(colon + 1);
		}
		text = text.replaceAll("[^a-z0-9]+", "_");
		text = text.replaceAll("_+", "_");
		return text.replaceAll("^_+|_+$", "");
	}

	private void stopAllBounties(MinecraftServer server) {
		if (activePlayerBounty != null && server != null) {
			class_3222 target = server.method_3760().method_14602(activePlayerBounty.targetId());
			for (class_3222 p : server.method_3760().method_14571()) {
				if (p == null) continue;
				clearBountyPopup(p);
			}
			// Glow and the quicktime stop are sent only if the target is online. The bounty is
			// cleared below either way.
			if (target != null) {
				activePlayerBounty = null;
				syncTrackedGlowState(target);
				sendStruggleQuicktimeStop(target);
			}
		}
		if (activeCobblemonBounty != null && server != null) {
			for (class_3222 p : server.method_3760().method_14571()) {
				if (p == null) continue;
				clearBountyPopup(p);
			}
		}
		activeCobblemonBounty = null;
		activePlayerBounty = null;
		nextCobblemonBountyTick = -1L;
		nextPlayerBountyTick = -1L;
	}

    private void pushBountyPopupUpdates(MinecraftServer server, long nowTick) {
        if (server == null) {
            return;
        }

        // When both bounties are active, each player gets the cobblemon notice first and then the
        // player notice. The player notice is therefore the last one received, which matches the
        // precedence in pushBountyPopupForPlayer.
        if (activeCobblemonBounty != null) {
            // 20 ticks per second, so 1200 ticks left shows as 60. A bounty past its expiry tick
            // is clamped to 0 instead of going negative.
            int sec = (int) Math.max(0L, (activeCobblemonBounty.expireTick() - nowTick) / 20L);
            for (class_3222 p : server.method_3760().method_14571()) {
                if (p == null) {
                    continue;
                }
                if (!shouldShowBountyPopup(p)) {
                    clearBountyPopup(p);
                    continue;
                }
                sendCobblemonBountyPopup(p, activeCobblemonBounty.species(), sec);
            }
        }

        if (activePlayerBounty != null) {
            class_3222 target = server.method_3760().method_14602(activePlayerBounty.targetId());
            int sec = (int) Math.max(0L, (activePlayerBounty.expireTick() - nowTick) / 20L);

            for (class_3222 p : server.method_3760().method_14571()) {
                if (p == null) {
                    continue;
                }
                if (!shouldShowBountyPopup(p)) {
                    clearBountyPopup(p);
                    continue;
                }
                // Only the online target gets the target-role notice with "SYSTEM" as the other
                // name. If the target is offline, every player is sent the hunter view.
                if (target != null && p.method_5667().equals(target.method_5667())) {
                    sendPlayerBountyPopup(p, "SYSTEM", sec, false, activePlayerBounty.goldReward(), activePlayerBounty.hunterRewardCount(), activePlayerBounty.targetFailRewardCount());
                } else {
                    sendPlayerBountyPopup(p, activePlayerBounty.targetName(), sec, true, activePlayerBounty.goldReward(), activePlayerBounty.hunterRewardCount(), activePlayerBounty.targetFailRewardCount());
                }
            }
            // Runs after the popups and goes through shouldKeepTrackedGlow, so an unresolved medic
            // or fire victim who is also the bounty target keeps the glow.
            if (target != null) {
                syncTrackedGlowState(target);
            }
        }
    }

    private void syncTrackedGlowState(class_3222 player) {
        if (player == null) {
            return;
        }
        player.method_5834(shouldKeepTrackedGlow(player));
    }

    /**
     * Any one active reason is enough to keep the glow. The bounty case needs no online or
     * popup-preference check.
     */
    private boolean shouldKeepTrackedGlow(class_3222 player) {
        if (player == null) {
            return false;
        }
        UUID playerId = player.method_5667();

        if (activeMedicIncident != null && !activeMedicIncident.resolved() && playerId.equals(activeMedicIncident.victimId())) {
            return true;
        }

        if (activeBombaFireEvent != null && !activeBombaFireEvent.victimResolved()
                && activeBombaFireEvent.victimId() != null && playerId.equals(activeBombaFireEvent.victimId())) {
            return true;
        }

        return activePlayerBounty != null && playerId.equals(activePlayerBounty.targetId());
    }

    /**
     * For a single player the player bounty takes precedence over the cobblemon bounty. With
     * neither active, or popups disabled, the popup is cleared.
     */
    private void pushBountyPopupForPlayer(class_3222 player, long nowTick) {
        if (player == null) {
            return;
        }
        if (!shouldShowBountyPopup(player)) {
            clearBountyPopup(player);
            return;
        }
        if (activePlayerBounty != null) {
            class_3222 target = player.method_51469().method_8503().method_3760().method_14602(activePlayerBounty.targetId());
            int sec = (int) Math.max(0L, (activePlayerBounty.expireTick() - nowTick) / 20L);
            if (target != null && player.method_5667().equals(target.method_5667())) {
                sendPlayerBountyPopup(player, "SYSTEM", sec, false, activePlayerBounty.goldReward(), activePlayerBounty.hunterRewardCount(), activePlayerBounty.targetFailRewardCount());
            } else {
                sendPlayerBountyPopup(player, activePlayerBounty.targetName(), sec, true, activePlayerBounty.goldReward(), activePlayerBounty.hunterRewardCount(), activePlayerBounty.targetFailRewardCount());
            }
            return;
        }
        if (activeCobblemonBounty != null) {
            int sec = (int) Math.max(0L, (activeCobblemonBounty.expireTick() - nowTick) / 20L);
            sendCobblemonBountyPopup(player, activeCobblemonBounty.species(), sec);
            return;
        }
        clearBountyPopup(player);
    }

    private boolean shouldShowBountyPopup(class_3222 player) {
        return player != null && !BountyPopupPreferenceStore.isPopupDisabled(player.method_5667());
    }

    private void sendCobblemonBountyPopup(class_3222 hunter, String species, int secondsLeft) {
        if (hunter == null) {
            return;
        }
        ServerPlayNetworking.send(hunter, new BountyNoticeS2CPayload(
                true,
                "cobblemon",
                "hunter",
                "BOUNTY: COBBLEMON",
                "Target species: " + species + " | Reward: 1 Master Ball atau 1 Keystone + 1 Mega Stone | Auto reward bila tangkap",
                Math.max(0, secondsLeft)
        ));
    }

    private void sendPlayerBountyPopup(class_3222 player, String otherName, int secondsLeft, boolean hunterRole, boolean goldReward, int hunterRewardCount, int failRewardCount) {
        if (player == null) {
            return;
        }

        // The cooldown is checked against the receiving player's own UUID. While it applies, the
        // hunter line shows a flat 1000 Copper Coin instead of the gold count. goldReward only
        // changes the coin type in the target's fail reward text.
        boolean payoutGold = !isBountyRewardOnCooldown(player.method_5667());
        int payoutCount = payoutGold ? Math.max(1, hunterRewardCount) : 1000;
        String rewardText = payoutCount + (payoutGold ? " Gold Coin" : " Copper Coin");
        String failReward = Math.max(1, failRewardCount) + (goldReward ? " Gold Coin" : " Copper Coin");

        String detail = hunterRole
                ? "Target: " + otherName + " | Reward: " + rewardText + " | Tangkap guna bounty rope"
                : "Anda jadi target bounty | Elak tangkapan hingga masa tamat untuk dapat " + failReward;

        ServerPlayNetworking.send(player, new BountyNoticeS2CPayload(
                true,
                "player",
                hunterRole ? "hunter" : "target",
                "BOUNTY: PLAYER",
                detail,
                Math.max(0, secondsLeft)
        ));
    }

    private void clearBountyPopup(class_3222 player) {
        if (player == null) {
            return;
        }
        // Cleared by sending an inactive notice with empty fields and 0 seconds.
        ServerPlayNetworking.send(player, new BountyNoticeS2CPayload(false, "", "", "", "", 0));
    }

    private int randomBetween(int minInclusive, int maxInclusive) {
        if (maxInclusive <= minInclusive) {
            return minInclusive;
        }
        // nextInt's upper bound is exclusive, hence the +1. A reversed or equal range returns
        // minInclusive.
        return ThreadLocalRandom.current().nextInt(minInclusive, maxInclusive + 1);
    }

    /**
     * An empty allowlist allows every non-blank item. The input is trimmed and lowercased before
     * lookup, so list entries only match if they are stored lowercase.
     */
    private boolean isSevenEAdminCatalogAllowed(String itemId) {
        String normalized = itemId == null ? "" : itemId.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return false;
        }
        java.util.List<String> allow = RuntimeConfigStore.snapshot().seveneCatalogItemIds();
        if (allow.isEmpty()) {
            return true;
        }
        return allow.contains(normalized);
    }

    /**
     * A tier in the reason wins. Otherwise the amount decides: 400 and up is berat, 250 to 399 is
     * sederhana, anything lower, including unparseable input (0), is ringan.
     */
    private String classifySummonsTier(String reason, String amountRaw) {
        String explicit = detectTierFromReason(reason);
        if (!explicit.isBlank()) {
            return explicit;
        }
        int amount = parseIntSafe(amountRaw);
        if (amount >= 400) {
            return "berat";
        }
        if (amount >= 250) {
            return "sederhana";
        }
        return "ringan";
    }

    /**
     * An explicit tier ignores the amount and uses the fixed fines 500, 300 or 150. Without one,
     * the parsed amount is used, and zero, negative or unparseable input falls back to 150.
     */
    private int resolveSummonsFine(String reason, String amountRaw) {
        String explicit = detectTierFromReason(reason);
        if (!explicit.isBlank()) {
            return switch (explicit) {
                case "berat" -> 500;
                case "sederhana" -> 300;
                default -> 150;
            };
        }
        int amount = parseIntSafe(amountRaw);
        return amount > 0 ? amount : 150;
    }

    /**
     * Checks run berat, sederhana, ringan, so a reason carrying more than one tag resolves to the
     * heaviest tier found. Each check accepts "tier:<name>" anywhere in the text, or "<name>:",
     * "[<name>]" or "<name> " at the start.
     */
    private String detectTierFromReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return "";
        }
        String v = reason.trim().toLowerCase(Locale.ROOT);
        if (v.contains("tier:berat") || v.startsWith("berat:") || v.startsWith("[berat]") || v.startsWith("berat ")) {
            return "berat";
        }
        if (v.contains("tier:sederhana") || v.startsWith("sederhana:") || v.startsWith("[sederhana]") || v.startsWith("sederhana ")) {
            return "sederhana";
        }
        if (v.contains("tier:ringan") || v.startsWith("ringan:") || v.startsWith("[ringan]") || v.startsWith("ringan ")) {
            return "ringan";
        }
        return "";
    }

    /**
     * Strips only a leading "tier:" or "[tier]" tag, matched case-insensitively. The remainder
     * keeps its original case. A "tier:x" found mid-text or a bare "berat " word prefix stays in
     * the reason, although detectTierFromReason still treats it as a tier.
     */
    private String sanitizeSummonsReason(String reason) {
        if (reason == null) {
            return "";
        }
        String trimmed = reason.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        for (String tier : java.util.List.of("ringan", "sederhana", "berat")) {
            String prefixA = tier + ":";
            String prefixB = "[" + tier + "]";
            if (lower.startsWith(prefixA)) {
                return trimmed.substring(prefixA.length()).trim();
            }
            if (lower.startsWith(prefixB)) {
                return trimmed.substring(prefixB.length()).trim();
            }
        }
        return trimmed;
    }

    /**
     * toPay counts summons entries, not money. Each line is one entry and only lines containing "|
     * UNPAID" are touched. A paid line gets "| PAID:<today> | AMT:<charged>", plus "| DISC48H"
     * when discounted. A blank or null input, or toPay <= 0, returns the details unchanged with
     * nothing paid.
     */
    private SummonsPaymentResult applySummonsPayment(String details, int toPay) {
        if (details == null || details.isBlank() || toPay <= 0) {
            return new SummonsPaymentResult(details == null ? "" : details, 0, countUnpaidSummons(details), 0, 0);
        }

        // String.split drops trailing empty strings, so any trailing newlines are lost when the
        // lines are rejoined.
        String[] lines = details.split("\n");
        int remaining = toPay;
        int paid = 0;
        int discounted = 0;
        int totalAmount = 0;
        java.time.LocalDate today = java.time.LocalDate.now();
        // Newest entries are paid first; early payment gets 20% off.
        for (int i = lines.length - 1; i >= 0 && remaining > 0; i--) {
            String line = lines[i];
            if (line.contains("| UNPAID")) {
                int baseAmount = parseSummonsAmountFromLine(line);
                boolean canDiscount = isSummonsDiscountEligible(line, today);
                int finalAmount = baseAmount;
                if (canDiscount) {
                    // Integer 20% discount floored at 1 coin. RM150 becomes 150 - 30 = 120, RM7
                    // becomes 7 - 1 = 6, and RM1 or an amount that did not parse (0) becomes 1.
                    finalAmount = Math.max(1, baseAmount - ((baseAmount * 20) / 100));
                    discounted++;
                }
                lines[i] = line.replace("| UNPAID", "| PAID:" + today + " | AMT:" + finalAmount + (canDiscount ? " | DISC48H" : ""));
                totalAmount += finalAmount;
                paid++;
                remaining--;
            }
        }

        String updated = String.join("\n", lines);
        return new SummonsPaymentResult(updated, paid, countUnpaidSummons(updated), totalAmount, discounted);
    }

    /**
     * Every unpaid entry is closed at once as "| <marker>:<today>", with no discount and no amount
     * recorded.
     */
    private SummonsActionResult applySummonsAdministrativeAction(String details, String marker) {
        if (details == null || details.isBlank() || marker == null || marker.isBlank()) {
            return new SummonsActionResult(details == null ? "" : details, 0, countUnpaidSummons(details));
        }
        String[] lines = details.split("\n");
        int affected = 0;
        java.time.LocalDate today = java.time.LocalDate.now();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.contains("| UNPAID")) {
                lines[i] = line.replace("| UNPAID", "| " + marker + ":" + today);
                affected++;
            }
        }
        String updated = String.join("\n", lines);
        return new SummonsActionResult(updated, affected, countUnpaidSummons(updated));
    }

    private int countUnpaidSummons(String details) {
        if (details == null || details.isBlank()) {
            return 0;
        }
        int total = 0;
        String[] lines = details.split("\n");
        for (String line : lines) {
            if (line.contains("| UNPAID")) {
                total++;
            }
        }
        return total;
    }

    /**
     * Counts every non-blank line, whatever its paid or unpaid state.
     */
    private int countTotalSummonsEntries(String details) {
        if (details == null || details.isBlank()) {
            return 0;
        }
        int total = 0;
        String[] lines = details.split("\n");
        for (String line : lines) {
            if (line != null && !line.trim().isBlank()) {
                total++;
            }
        }
        return total;
    }

    /**
     * Reads only the digits right after the first "RM". "RM150.50" gives 150, while "RM 150" or a
     * line with no "RM" gives 0.
     */
    private int parseSummonsAmountFromLine(String line) {
        if (line == null || line.isBlank()) {
            return 0;
        }
        int rmIdx = line.indexOf("RM");
        if (rmIdx < 0) {
            return 0;
        }
        int start = rmIdx + 2;
        int end = start;
        while (end < line.length() && Character.isDigit(line.charAt(end))) {
            end++;
        }
        if (end <= start) {
            return 0;
        }
        return parseIntSafe(line.substring(start, end));
    }

    /**
     * The issue date is the text before the first '|' in ISO yyyy-MM-dd form. Both dates are taken
     * at start of day, so the hours are always a multiple of 24. Paying on the same day, the next
     * day or two days later (0, 24, 48) qualifies, three days later (72) does not. An issue date
     * after the payment date, or one that does not parse, never qualifies.
     */
    private boolean isSummonsDiscountEligible(String line, java.time.LocalDate paidDate) {
        if (line == null || line.isBlank() || paidDate == null) {
            return false;
        }
        int sep = line.indexOf('|');
        if (sep <= 0) {
            return false;
        }
        String issueRaw = line.substring(0, sep).trim();
        try {
            java.time.LocalDate issueDate = java.time.LocalDate.parse(issueRaw);
            long hours = java.time.temporal.ChronoUnit.HOURS.between(issueDate.atStartOfDay(), paidDate.atStartOfDay());
            return hours >= 0 && hours <= 48;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Null, blank, non-numeric and out-of-int-range input all give 0, the same value as a literal
     * "0".
     */
    private int parseIntSafe(String raw) {
        try {
            return raw == null ? 0 : Integer.parseInt(raw.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Within the limit, the trimmed text is returned with its original spacing. Over the limit,
     * the first maxWords words are rejoined with single spaces, so "a  b c" with a limit of 2
     * becomes "a b".
     */
    private static String trimWords(String text, int maxWords) {
        if (text == null || text.isBlank() || maxWords <= 0) {
            return "";
        }
        String[] words = text.trim().split("\\s+");
        if (words.length <= maxWords) {
            return text.trim();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < maxWords; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(words[i]);
        }
        return sb.toString();
    }

    private record SummonsPaymentResult(String updatedDetails, int paidCount, int unpaidAfter, int totalAmount, int discountedCount) {
    }

    private record SummonsActionResult(String updatedDetails, int affectedCount, int unpaidAfter) {
    }

    /**
     * target must be non-null; its name is read directly.
     */
    private static class_2561 nametagRpMessage(class_3222 target) {
        return class_2561.method_43470("[IDCardM] Nametag set to RP for " + target.method_5477().getString());
    }

    private static class_2561 nametagHiddenMessage(boolean hidden, class_3222 target) {
        return class_2561.method_43470("[IDCardM] Nametag " + (hidden ? "hidden" : "shown") + " for "
                + target.method_5477().getString());
    }

    private static class_2561 medicQueueResetMessage() {
        return class_2561.method_43470("[MEDIC] Queue direset.");
    }

    private class_2561 medicQueueStatusMessage(AgencyQueueStore.Status st) {
        return class_2561.method_43470("[MEDIC] Now serving: " + formatTicket(st.nowServing()) + " | Next waiting: "
                + formatTicket(st.nextWaiting()) + " | Waiting: " + st.waitingCount());
    }

    /**
     * A blank agency falls back to "pekerjaan" before the permission check, and that check guards
     * every action, including list.
     */
    private void receiveHrStaffAction(HrStaffActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 source = context.player();
        String agency = normalizeManagedAgency(payload.agency());
        if (agency.isBlank()) {
            agency = "pekerjaan";
        }
        if (!canManageAgency(source, agency)) {
            source.method_43496(class_2561.method_43470("[HR] Hanya ketua agensi / admin boleh urus staff."));
            return;
        }
        String action = payload.action() == null ? "" : payload.action().trim().toLowerCase(Locale.ROOT);
        String targetName = payload.targetPlayerName() == null ? "" : payload.targetPlayerName().trim();
        if (action.equals("list")) {
            sendHrStaffPayload(source, agency);
            return;
        }
        if (action.equals("payroll_list")) {
            sendHrPayrollPayload(source, agency, "");
            return;
        }
        // Payroll actions pass the raw target name through without resolving a player record, and
        // refresh the payroll view whatever the outcome.
        if (action.equals("payroll_set")) {
            applyHrPayrollSetAction(source, agency, targetName);
            sendHrPayrollPayload(source, agency, "");
            return;
        }
        if (action.equals("payroll_reset")) {
            applyHrPayrollResetAction(source, agency, targetName);
            sendHrPayrollPayload(source, agency, "");
            return;
        }
        if (targetName.isBlank()) {
            source.method_43496(class_2561.method_43470("[HR] Target player diperlukan."));
            return;
        }
        HrTargetRef target = resolveHrTarget(source.method_51469().method_8503(), targetName);
        if (target == null) {
            source.method_43496(class_2561.method_43470("[HR] Player tidak dijumpai dalam rekod: " + targetName));
            return;
        }
        // The staff list is resent only when the action succeeded.
        if (!applyHrAction(source, action, agency, target)) {
            source.method_43496(class_2561.method_43470("[HR] Action tidak sah."));
        } else {
            sendHrStaffPayload(source, agency);
        }
    }

    private void receiveRkstarNewsImageUpload(RkstarNewsImageUploadC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 reporter = context.player();
        handleRkstarNewsImageUpload(reporter, payload);
    }

    private void receiveRkstarNewsSubmit(RkstarNewsSubmitC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 reporter = context.player();
        handleRkstarNewsSubmit(reporter, payload);
    }

    private void receiveSispaCounterSubmit(SispaCounterReportSubmitC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 reporter = context.player();
        // The report is not stored unless isNearCounter passes with the range argument 4.
        if (!isNearCounter(reporter, SISPA_COUNTER_BLOCK, 4)) {
            reporter.method_43496(class_2561.method_43470("[SISPA] Anda perlu berada dekat Kaunter SISPA."));
            return;
        }
        submitSispaReport(reporter, payload.message(), true);
    }

    private void receiveSispaReportAction(SispaReportActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        // The role check runs before the action text is read, so a denied player gets no list or
        // close result.
        if (!AgencyPermissionStore.canUseJpn(requester)) {
            requester.method_43496(class_2561.method_43470("Access denied: JPN role required."));
            return;
        }
        String action = payload.action().trim().toLowerCase(Locale.ROOT);
        switch (action) {
            case "list_open" -> sendSispaReportsTo(requester, true, payload.page());
            case "list_all" -> sendSispaReportsTo(requester, false, payload.page());
            // A daily duty action is recorded after every close request handled here, whatever
            // closeSispaReport did. The POLIS close path records none.
            case "close" -> {
                closeSispaReport(requester, payload.reportId());
                recordDailyDutyAction(requester, "jpn", "report_action");
            }
            default -> requester.method_43496(class_2561.method_43470("[SISPA] Action report tidak sah."));
        }
    }

    private void receivePolisCounterSubmit(CounterReportSubmitC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 reporter = context.player();
        if (!isNearCounter(reporter, POLIS_COUNTER_BLOCK, 4)) {
            reporter.method_43496(class_2561.method_43470("[PDRK] Anda perlu berada dekat Kaunter POLIS."));
            return;
        }
        submitPolisReport(reporter, payload.message(), true);
    }

    private void receiveWantedLegalAction(WantedLegalActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        handleWantedLegalAction(requester, payload.action(), payload.targetPlayerName());
    }

    private void receivePolisReportAction(PolisReportActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        if (!AgencyPermissionStore.canUsePolis(requester)) {
            requester.method_43496(class_2561.method_43470("Access denied: POLIS role required."));
            return;
        }
        String action = payload.action().trim().toLowerCase(Locale.ROOT);
        switch (action) {
            case "list_open" -> sendPolisReportsTo(requester, true, payload.page());
            case "list_all" -> sendPolisReportsTo(requester, false, payload.page());
            case "close" -> closePolisReport(requester, payload.reportId());
            default -> requester.method_43496(class_2561.method_43470("[PDRK] Action report tidak sah."));
        }
    }

    private static String safeText(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Server-side dispatch of a 7E request. Staff-only actions each require the 7E role, roleplay
     * context, non-empty ids and, where an item is involved, the admin catalog allowlist.
     */
    private void handleSevenEAction(SevenEActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        String action = payload.action().trim().toLowerCase();
        String shopId = payload.shopId().trim();
        String itemId = payload.itemId().trim();
        boolean nearCounter = isNearCounter(requester, SEVENE_COUNTER_BLOCK, 4);
        boolean nearVending = isNearCounter(requester, VENDING_MACHINE_BLOCK, 4);
        boolean staff = AgencyPermissionStore.canUseSevenE(requester);
        // Being near a vending machine does not count as roleplay context; staff actions need the
        // counter or the tablet.
        boolean roleplayContext = nearCounter || isHoldingSevenETablet(requester);
        // Non-staff players away from a vending machine need a nearby 7E sign for anything but browsing
        if (!nearVending && !staff) {
            CheckResult near = findNearby7ESign(requester, shopId, itemId.isBlank() ? "minecraft:air" : itemId);
            // catalog is the only action allowed without a nearby sign, so players can still
            // browse.
            if (!near.ok() && !action.equals("catalog")) {
                requester.method_43496(class_2561.method_43470("[7E] Guna vending machine berhampiran untuk akses pembelian."));
                return;
            }
        }

        // One timestamp is captured for the whole request, so topup and package records share the
        // same instant.
        long now = System.currentTimeMillis();
        switch (action) {
            case "catalog" -> {
                if (shopId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID diperlukan."));
                    return;
                }
                sendSevenECatalog(requester, shopId);
            }
            case "topup_one", "topup_stack" -> {
                if (!staff) {
                    requester.method_43496(class_2561.method_43470("[7E] Role 7E diperlukan untuk topup."));
                    return;
                }
                if (!roleplayContext) {
                    requester.method_43496(class_2561.method_43470("[7E] Topup perlu dibuat di kaunter 7E atau semasa pegang tablet 7E."));
                    return;
                }
                if (shopId.isEmpty() || itemId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID dan ITEM_ID diperlukan."));
                    return;
                }
                if (!isSevenEAdminCatalogAllowed(itemId)) {
                    requester.method_43496(class_2561.method_43470("[7E] Item ini tidak dibenarkan dalam katalog admin 7E."));
                    return;
                }
                SevenEStore.Result result = SevenEStore.topup(shopId, itemId, action.equals("topup_stack"), now);
                requester.method_43496(class_2561.method_43470("[7E] " + result.message()));
                if (result.ok()) recordDailyDutyAction(requester, "7e", "topup_action");
                AuditLogger.log("7e_topup", requester.method_5477().getString(), requester.method_5477().getString(),
                        "shop=" + shopId + ";item=" + itemId + ";amount=" + payload.amount() + ";ok=" + result.ok());
                sendSevenECatalog(requester, shopId);
            }
            case "staff_add_stock" -> {
                if (!staff) {
                    requester.method_43496(class_2561.method_43470("[7E] Role 7E diperlukan untuk topup."));
                    return;
                }
                if (!roleplayContext) {
                    requester.method_43496(class_2561.method_43470("[7E] Topup perlu dibuat di kaunter 7E atau semasa pegang tablet 7E."));
                    return;
                }
                if (shopId.isEmpty() || itemId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID dan ITEM_ID diperlukan."));
                    return;
                }
                if (!isSevenEAdminCatalogAllowed(itemId)) {
                    requester.method_43496(class_2561.method_43470("[7E] Item ini tidak dibenarkan dalam katalog admin 7E."));
                    return;
                }
                // The amount is clamped to 1..64, so 0 becomes 1 and 100 becomes 64.
                SevenEStore.Result result = SevenEStore.topupAmount(shopId, itemId, Math.max(1, Math.min(64, payload.amount())), now);
                requester.method_43496(class_2561.method_43470("[7E] " + result.message()));
                if (result.ok()) recordDailyDutyAction(requester, "7e", "topup_action");
                AuditLogger.log("7e_topup", requester.method_5477().getString(), requester.method_5477().getString(),
                        "shop=" + shopId + ";item=" + itemId + ";amount=" + payload.amount() + ";ok=" + result.ok());
                sendSevenECatalog(requester, shopId);
            }
            case "staff_set_price" -> {
                if (!staff) {
                    requester.method_43496(class_2561.method_43470("[7E] Role 7E diperlukan."));
                    return;
                }
                if (!roleplayContext) {
                    requester.method_43496(class_2561.method_43470("[7E] Set harga perlu dibuat di kaunter 7E atau semasa pegang tablet 7E."));
                    return;
                }
                if (shopId.isEmpty() || itemId.isEmpty() || payload.paymentItemId().isBlank()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID, ITEM_ID, PAYMENT_ITEM diperlukan."));
                    return;
                }
                if (!isSevenEAdminCatalogAllowed(itemId)) {
                    requester.method_43496(class_2561.method_43470("[7E] Item ini tidak dibenarkan dalam katalog admin 7E."));
                    return;
                }
                // The price is floored at 1 with no upper bound. The payment item id is passed to
                // the store as entered.
                SevenEStore.Result result = SevenEStore.setListingPrice(shopId, itemId, payload.paymentItemId(), Math.max(1, payload.amount()));
                requester.method_43496(class_2561.method_43470("[7E] " + result.message()));
                if (result.ok()) recordDailyDutyAction(requester, "7e", "config_action");
                sendSevenECatalog(requester, shopId);
            }
            case "staff_set_payopts" -> {
                if (!staff) {
                    requester.method_43496(class_2561.method_43470("[7E] Role 7E diperlukan."));
                    return;
                }
                if (!roleplayContext) {
                    requester.method_43496(class_2561.method_43470("[7E] Tetapan bayaran perlu dibuat di kaunter 7E atau semasa pegang tablet 7E."));
                    return;
                }
                if (shopId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID diperlukan."));
                    return;
                }
                // Options are split on commas with no trimming, e.g. "a,b" gives two entries. An
                // empty extra yields one empty entry, not an empty list.
                List<String> options = List.of(payload.extra().split(","));
                SevenEStore.Result result = SevenEStore.setPaymentOptions(shopId, options);
                requester.method_43496(class_2561.method_43470("[7E] " + result.message()));
                if (result.ok()) recordDailyDutyAction(requester, "7e", "config_action");
                sendSevenECatalog(requester, shopId);
            }
            case "buy_one", "buy_qty" -> {
                if (shopId.isEmpty() || itemId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID dan ITEM_ID diperlukan."));
                    return;
                }
                // buy_one always buys 1. buy_qty floors the amount at 1 but has no upper bound,
                // unlike the staff sale.
                int qty = action.equals("buy_qty") ? Math.max(1, payload.amount()) : 1;
                SevenEStore.ListingView listing = SevenEStore.listing(shopId, itemId);
                if (listing == null) {
                    requester.method_43496(class_2561.method_43470("[7E] Listing tidak dijumpai."));
                    return;
                }
                // A blank payment item falls back to the listing's own price item. Lowercasing
                // with Locale.ROOT keeps the allowlist match independent of the server locale.
                String selectedPayItem = (payload.paymentItemId().isBlank() ? listing.priceItemId() : payload.paymentItemId())
                        .trim().toLowerCase(Locale.ROOT);
                List<String> allowedPayments = SevenEStore.paymentOptions(shopId);
                if (!allowedPayments.contains(selectedPayItem.toLowerCase(Locale.ROOT))) {
                    requester.method_43496(class_2561.method_43470("[7E] Item bayaran tidak dibenarkan oleh kedai ini."));
                    return;
                }
                int totalPayment;
                try {
                    // The price is floored at 1 before multiplying, e.g. price 3 with qty 5 costs
                    // 15. buy_qty has no upper cap on qty, so an overflowing product is rejected
                    // here before any items are taken.
                    totalPayment = Math.multiplyExact(Math.max(1, listing.priceAmount()), qty);
                } catch (ArithmeticException e) {
                    requester.method_43496(class_2561.method_43470("[7E] Kuantiti terlalu besar."));
                    return;
                }
                // Payment is taken before stock is decremented, so a buyer who cannot pay never
                // consumes stock; if buyQty then fails, the same total is refunded to the same
                // player.
                if (!takePaymentItems(requester, selectedPayItem, totalPayment)) {
                    requester.method_43496(class_2561.method_43470("[7E] Bayaran tak cukup: perlukan " + totalPayment + " x " + selectedPayItem));
                    return;
                }
                SevenEStore.Result result = SevenEStore.buyQty(shopId, itemId, qty);
                if (result.ok()) {
                    giveShopItem(requester, itemId, qty, "buy", "7e:" + shopId);
                    recordDailyDutyAction(requester, "7e", "sell_action");
                } else {
                    refundPaymentItems(requester, selectedPayItem, totalPayment);
                }
                requester.method_43496(class_2561.method_43470("[7E] " + result.message()));
                AuditLogger.log("7e_buy_one", requester.method_5477().getString(), requester.method_5477().getString(),
                        "shop=" + shopId + ";item=" + itemId + ";qty=" + qty + ";ok=" + result.ok());
                sendSevenECatalog(requester, shopId);
            }
            case "buy_package" -> {
                if (shopId.isEmpty() || itemId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID dan ITEM_ID diperlukan."));
                    return;
                }
                // Packages are keyed by the player's UUID string. No payment items are taken here
                // and no catalog refresh is sent.
                SevenEStore.Result result = SevenEStore.buyPackage(shopId, itemId, requester.method_5667().toString(), now);
                requester.method_43496(class_2561.method_43470("[7E] " + result.message()));
                AuditLogger.log("7e_buy_package", requester.method_5477().getString(), requester.method_5477().getString(),
                        "shop=" + shopId + ";item=" + itemId + ";ok=" + result.ok());
            }
            case "check_stock" -> {
                if (shopId.isEmpty() || itemId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID dan ITEM_ID diperlukan."));
                    return;
                }
                int stock = SevenEStore.stock(shopId, itemId);
                requester.method_43496(class_2561.method_43470("[7E] Stok semasa: " + stock));
            }
            case "staff_sell_to_player" -> {
                if (!staff) {
                    requester.method_43496(class_2561.method_43470("[7E] Role 7E diperlukan."));
                    return;
                }
                if (!roleplayContext) {
                    requester.method_43496(class_2561.method_43470("[7E] Jualan staff perlu dibuat di kaunter 7E atau semasa pegang tablet 7E."));
                    return;
                }
                if (shopId.isEmpty() || itemId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID dan ITEM_ID diperlukan."));
                    return;
                }
                if (!isSevenEAdminCatalogAllowed(itemId)) {
                    requester.method_43496(class_2561.method_43470("[7E] Item ini tidak dibenarkan dalam katalog admin 7E."));
                    return;
                }
                // extra may be null here, so it is checked before trimming.
                String targetName = payload.extra() == null ? "" : payload.extra().trim();
                if (targetName.isBlank()) {
                    requester.method_43496(class_2561.method_43470("[7E] Nama player target diperlukan."));
                    return;
                }
                // The lookup is by exact player name among online players only.
                class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
                if (target == null) {
                    requester.method_43496(class_2561.method_43470("[7E] Player target tidak online: " + targetName));
                    return;
                }
                // Squared distance is compared with 4.5 squared (20.25), which avoids a square
                // root. The second check must also pass: per the message, the target has to be in
                // view.
                double maxDist = 4.5;
                if (requester.method_5858(target) > maxDist * maxDist || !requester.method_6057(target)) {
                    requester.method_43496(class_2561.method_43470("[7E] Target mesti berada dekat dan depan mata."));
                    return;
                }
                // The target must meet the same 4-block vending or tablet rule that applies to
                // self-service buying.
                if (!isNearCounter(target, VENDING_MACHINE_BLOCK, 4) && !isHoldingSevenETablet(target)) {
                    requester.method_43496(class_2561.method_43470("[7E] Target perlu berada dekat vending machine atau pegang tablet 7E."));
                    return;
                }
                // Staff sales are clamped to 1..64 per transaction.
                int qty = Math.max(1, Math.min(64, payload.amount()));
                SevenEStore.ListingView listing = SevenEStore.listing(shopId, itemId);
                if (listing == null) {
                    requester.method_43496(class_2561.method_43470("[7E] Listing tidak dijumpai."));
                    return;
                }
                String selectedPayItem = (payload.paymentItemId().isBlank() ? listing.priceItemId() : payload.paymentItemId())
                        .trim().toLowerCase(Locale.ROOT);
                List<String> allowedPayments = SevenEStore.paymentOptions(shopId);
                // selectedPayItem is already lowercased with Locale.ROOT, so no second lowercase
                // is needed here.
                if (!allowedPayments.contains(selectedPayItem)) {
                    requester.method_43496(class_2561.method_43470("[7E] Item bayaran tidak dibenarkan oleh kedai ini."));
                    return;
                }
                int totalPayment;
                try {
                    totalPayment = Math.multiplyExact(Math.max(1, listing.priceAmount()), qty);
                } catch (ArithmeticException e) {
                    requester.method_43496(class_2561.method_43470("[7E] Kuantiti terlalu besar."));
                    return;
                }
                // Payment comes from the target's inventory, and a failed buyQty refunds the
                // target. The duty credit and the client visit still go to the requesting staff
                // member.
                if (!takePaymentItems(target, selectedPayItem, totalPayment)) {
                    requester.method_43496(class_2561.method_43470("[7E] Bayaran target tak cukup: perlukan " + totalPayment + " x " + selectedPayItem));
                    target.method_43496(class_2561.method_43470("[7E] Bayaran anda tak cukup untuk transaksi."));
                    return;
                }
                SevenEStore.Result result = SevenEStore.buyQty(shopId, itemId, qty);
                if (result.ok()) {
                    giveShopItem(target, itemId, qty, "buy", "7e_staff:" + shopId);
                    recordDailyDutyAction(requester, "7e", "sell_action");
                    trackClientVisitTarget(requester, "7e", target);
                } else {
                    refundPaymentItems(target, selectedPayItem, totalPayment);
                }
                requester.method_43496(class_2561.method_43470("[7E] " + result.message()));
                target.method_43496(class_2561.method_43470("[7E] Anda beli x" + qty + " " + itemId + " (dibantu staff " + requester.method_5477().getString() + ")."));
                AuditLogger.log("7e_staff_sell", requester.method_5477().getString(), target.method_5477().getString(),
                        "shop=" + shopId + ";item=" + itemId + ";qty=" + qty + ";pay=" + selectedPayItem + ";ok=" + result.ok());
                sendSevenECatalog(requester, shopId);
                // Both parties get a refreshed catalog so each sees the new stock.
                sendSevenECatalog(target, shopId);
            }
            case "history" -> {
                if (!staff) {
                    requester.method_43496(class_2561.method_43470("[7E] Role 7E diperlukan."));
                    return;
                }
                if (!roleplayContext) {
                    requester.method_43496(class_2561.method_43470("[7E] History perlu dibuka di kaunter 7E atau semasa pegang tablet 7E."));
                    return;
                }
                if (shopId.isEmpty()) {
                    requester.method_43496(class_2561.method_43470("[7E] SHOP_ID diperlukan."));
                    return;
                }
                // The history count is floored at 1. extra is passed through unchanged.
                sendSevenEHistory(requester, shopId, Math.max(1, payload.amount()), payload.extra());
            }
            default -> requester.method_43496(class_2561.method_43470("[7E] Action tidak sah."));
        }
    }

    /**
     * Applies a cancel or settle to every unpaid summons line on an online player's card. When
     * none remain unpaid, the JPJ warrant is cleared too.
     */
    private void handleJpjSummonsAction(JpjSummonsActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        // The permission check comes first, and every rejection below is audited with a reason
        // key.
        if (!AgencyPermissionStore.canUseJpj(requester)) {
            requester.method_43496(class_2561.method_43470("Access denied: JPJ role required."));
            AuditLogger.log("jpj_summons_action_denied", requester.method_5477().getString(), payload.targetPlayerName(), "reason=need_jpj");
            return;
        }
        String targetName = payload.targetPlayerName().trim();
        String action = payload.action().trim().toLowerCase(Locale.ROOT);
        if (targetName.isEmpty()) {
            requester.method_43496(class_2561.method_43470("Target is required."));
            AuditLogger.log("jpj_summons_action_denied", requester.method_5477().getString(), "", "reason=missing_target");
            return;
        }

        // Several aliases map onto the two statuses. Any other action yields a blank status and is
        // rejected.
        String status = switch (action) {
            case "cancel", "cancel_summons" -> "CANCELLED";
            case "settle", "selesai", "done" -> "SETTLED";
            default -> "";
        };
        if (status.isBlank()) {
            requester.method_43496(class_2561.method_43470("Unknown summons action: " + action));
            AuditLogger.log("jpj_summons_action_denied", requester.method_5477().getString(), targetName, "reason=invalid_action:" + action);
            return;
        }

        class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
        if (target == null) {
            requester.method_43496(class_2561.method_43470("Player not found: " + targetName));
            AuditLogger.log("jpj_summons_action_denied", requester.method_5477().getString(), targetName, "reason=target_not_found");
            return;
        }

        // A blank type means the target has neither an ID nor a license card to hold summons.
        String summonsCardType = resolveJpjSummonsStorageTypeForExisting(target);
        if (summonsCardType.isBlank()) {
            requester.method_43496(class_2561.method_43470("No ID/license card found for " + targetName));
            AuditLogger.log("jpj_summons_action_denied", requester.method_5477().getString(), targetName, "reason=no_id_or_license");
            return;
        }

        String details = getJpjSummonsDetails(target, summonsCardType);
        SummonsActionResult result = applySummonsAdministrativeAction(details, status);
        // Zero affected lines means nothing is written, no receipt is issued and no duty is
        // credited.
        if (result.affectedCount() <= 0) {
            requester.method_43496(class_2561.method_43470("No unpaid summons found for action on " + targetName));
            AuditLogger.log("jpj_summons_action_denied", requester.method_5477().getString(), targetName, "reason=no_unpaid_lines");
            return;
        }

        // The summons state is written before warrants are touched, so the unpaid count saved on
        // the card always matches the unpaid count that drives the warrant clearing.
        setJpjSummonsState(target, summonsCardType, result.unpaidAfter(), result.updatedDetails());
        // All summons resolved: clear the JPJ warrant, and the police flag unless a police warrant is still active
        if (result.unpaidAfter() <= 0) {
            IdCardData idCard = CardStore.getForPlayer(target, "id");
            // Without an ID card the summons update still stands, but no warrant fields change.
            if (idCard != null) {
                Map<String, String> warrantUpdates = new LinkedHashMap<>();
                warrantUpdates.put("warrant_jpj", "cleared");
                // A missing warrant_polis counts as cleared. The value is trimmed and lowercased,
                // so only an exact "active" keeps police_flag set.
                String activePolis = idCard.fields.getOrDefault("warrant_polis", "cleared").trim().toLowerCase(Locale.ROOT);
                if (!activePolis.equals("active")) {
                    warrantUpdates.put("police_flag", "cleared");
                }
                String oldNotes = idCard.fields.getOrDefault("criminal_notes", "");
                // The note format is date | action | requester name, appended on a new line after
                // any existing notes.
                String note = LocalDate.now() + " | action=auto_clear_jpj_warrant | by " + requester.method_5477().getString();
                warrantUpdates.put("criminal_notes", oldNotes.isBlank() ? note : oldNotes + "\n" + note);
                CardStore.setFieldsForPlayer(target, "id", warrantUpdates);
            }
        }

        // The master record is synced after every card write, so it picks up both the summons
        // update and any cleared warrants.
        MasterPlayerRecordStore.syncFromExistingStores(target);
        requester.method_43496(class_2561.method_43470("JPJ summons action " + status + " applied for " + targetName
                + ". Affected: " + result.affectedCount() + ", unpaid now: " + result.unpaidAfter()));
        target.method_43496(class_2561.method_43470("[JPJ NOTICE] Status saman dikemas kini: " + status
                + " (" + result.affectedCount() + " rekod). Baki belum bayar: " + result.unpaidAfter()));
        // Receipts name POLIS as issuer when the requester also holds police permission, otherwise
        // JPJ.
        String issuerAgency = AgencyPermissionStore.canUsePolis(requester) ? "POLIS" : "JPJ";
        // The timestamp is the local date with 24-hour time to the second.
        String actionAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String actionInfo = "action=" + status + ";affected=" + result.affectedCount() + ";unpaid_after=" + result.unpaidAfter() + ";updated_at=" + actionAt;
        giveSummonsReceipt(target, "STATUS_SAMAN_KEMASKINI", target.method_5477().getString(), requester.method_5477().getString(), issuerAgency, actionInfo);
        // The requester gets a copy only when acting on someone else; acting on yourself would
        // otherwise hand out two receipts.
        if (!requester.method_5667().equals(target.method_5667())) {
            giveSummonsReceipt(requester, "SALINAN_STATUS_SAMAN", target.method_5477().getString(), requester.method_5477().getString(), issuerAgency, actionInfo);
        }
        recordDailyDutyAction(requester, "jpj", "summons_action");
        trackClientVisitTarget(requester, "jpj", target);
        AuditLogger.log("jpj_summons_action", requester.method_5477().getString(), targetName,
                "action=" + status + ";affected=" + result.affectedCount() + ";unpaid_after=" + result.unpaidAfter()
                        + ";card_type=" + summonsCardType);
    }

	/**
	 * Checks run in a fixed order: role or counter, target name, self-only rule for counter users,
	 * online target, card type, unpaid count. Each failure messages the payer, writes an audit
	 * entry and returns before any card is changed.
	 */
	private void handlePaySummons(JpjPaySummonsC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 jpj = context.player();
		boolean staffJpj = AgencyPermissionStore.canUseJpj(jpj);
		// JPJ staff can pay from anywhere. Everyone else has to be within range 4 of the JPJ
		// counter block.
		if (!staffJpj && !isNearCounter(jpj, JPJ_COUNTER_BLOCK, 4)) {
			jpj.method_43496(class_2561.method_43470("Access denied: JPJ role atau kaunter JPJ diperlukan."));
			AuditLogger.log("jpj_pay_summons_denied", jpj.method_5477().getString(), payload.targetPlayerName(), "reason=need_jpj_or_counter");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		if (targetName.isEmpty()) {
			jpj.method_43496(class_2561.method_43470("Target is required."));
			AuditLogger.log("jpj_pay_summons_denied", jpj.method_5477().getString(), "", "reason=missing_target");
			return;
		}
		// Counter users may only pay their own summons. The name match ignores case.
		if (!staffJpj && !jpj.method_5477().getString().equalsIgnoreCase(targetName)) {
			jpj.method_43496(class_2561.method_43470("Kaunter JPJ hanya boleh bayar saman sendiri."));
			AuditLogger.log("jpj_pay_summons_denied", jpj.method_5477().getString(), targetName, "reason=counter_self_only");
			return;
		}
		class_3222 target = jpj.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			jpj.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("jpj_pay_summons_denied", jpj.method_5477().getString(), targetName, "reason=target_not_found");
			return;
		}
		// A blank type means no card holds summons, so there is nothing to pay. The add path never
		// rejects on this; it falls back to a temporary record.
		String summonsCardType = resolveJpjSummonsStorageTypeForExisting(target);
		if (summonsCardType.isBlank()) {
			jpj.method_43496(class_2561.method_43470("No ID/license card found for " + targetName));
			AuditLogger.log("jpj_pay_summons_denied", jpj.method_5477().getString(), targetName, "reason=no_id_or_license");
			return;
		}
		int unpaid = getJpjSummonsUnpaid(target, summonsCardType);
		// This is logged as a normal payment event with paid=0, not as a denial.
		if (unpaid <= 0) {
			jpj.method_43496(class_2561.method_43470("No unpaid summons for " + targetName));
			AuditLogger.log("jpj_pay_summons", jpj.method_5477().getString(), targetName, "paid=0;unpaid_before=0");
			return;
		}
		// payAll settles every unpaid summons; otherwise only one is paid.
		int requestedPayCount = payload.payAll() ? unpaid : 1;
		String details = getJpjSummonsDetails(target, summonsCardType);
		SummonsPaymentResult payment = applySummonsPayment(details, requestedPayCount);
		// The unpaid counter and the detail lines are stored separately, so the counter can be
		// positive while no UNPAID line exists. In that case nothing is written.
		if (payment.paidCount() <= 0) {
			jpj.method_43496(class_2561.method_43470("No unpaid summons lines found for " + targetName));
			AuditLogger.log("jpj_pay_summons_denied", jpj.method_5477().getString(), targetName, "reason=no_unpaid_lines");
			return;
		}
		setJpjSummonsState(target, summonsCardType, payment.unpaidAfter(), payment.updatedDetails());
		if (payment.unpaidAfter() <= 0) {
			// All summons settled: lift the JPJ warrant, and the police flag unless a POLIS warrant is still active
			IdCardData targetId = CardStore.getForPlayer(target, "id");
			// Without an ID card the warrant fields stay untouched, even when everything is paid.
			if (targetId != null) {
				Map<String, String> updates = new LinkedHashMap<>();
				updates.put("warrant_jpj", "cleared");
				// A missing warrant_polis counts as cleared. Only an exact "active" (after trim
				// and lowercasing) keeps police_flag set.
				String polisWarrant = targetId.fields.getOrDefault("warrant_polis", "cleared").trim().toLowerCase(Locale.ROOT);
				if (!polisWarrant.equals("active")) {
					updates.put("police_flag", "cleared");
				}
				String notes = targetId.fields.getOrDefault("criminal_notes", "");
				String line = LocalDate.now() + " | action=auto_clear_jpj_warrant | by " + jpj.method_5477().getString();
				// The first note has no leading newline; later notes are joined with "\n".
				updates.put("criminal_notes", notes.isBlank() ? line : notes + "\n" + line);
				CardStore.setFieldsForPlayer(target, "id", updates);
			}
		}
		// Sync runs after every card write, so the master record also picks up the cleared
		// warrant.
		MasterPlayerRecordStore.syncFromExistingStores(target);
		jpj.method_43496(class_2561.method_43470("Paid " + payment.paidCount() + " summons for " + targetName
			+ ". Total RM" + payment.totalAmount()
			+ (payment.discountedCount() > 0 ? (" (" + payment.discountedCount() + " discounted)") : "")
			+ ". Unpaid now: " + payment.unpaidAfter()));
		target.method_43496(class_2561.method_43470("[JPJ NOTICE] Bayaran saman dikemas kini: " + payment.paidCount() + " dibayar, baki belum bayar: " + payment.unpaidAfter()));
		// The issuer is POLIS whenever the payer also holds the POLIS role, even though this is a
		// JPJ action.
		String issuerAgency = AgencyPermissionStore.canUsePolis(jpj) ? "POLIS" : "JPJ";
		String paidAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		String meta = "paid_count=" + payment.paidCount()
			+ ";paid_total=RM" + payment.totalAmount()
			+ ";discounted=" + payment.discountedCount()
			+ ";unpaid_after=" + payment.unpaidAfter()
			+ ";paid_at=" + paidAt
			+ ";source=" + (staffJpj ? "staff" : "counter");
		giveSummonsReceipt(target, "BAYARAN_SAMAN", target.method_5477().getString(), jpj.method_5477().getString(), issuerAgency, meta);
		// A player paying their own summons gets one receipt, not a copy as well. This differs
		// from the add path, which always gives a copy.
		if (!jpj.method_5667().equals(target.method_5667())) {
			giveSummonsReceipt(jpj, "SALINAN_BAYARAN_SAMAN", target.method_5477().getString(), jpj.method_5477().getString(), issuerAgency, meta);
		}
		// Counter self-payments do not count toward duty stats or client visits.
		if (staffJpj) {
			recordDailyDutyAction(jpj, "jpj", "summons_action");
			trackClientVisitTarget(jpj, "jpj", target);
		}
		AuditLogger.log("jpj_pay_summons", jpj.method_5477().getString(), targetName,
			"paid=" + payment.paidCount() + ";total=" + payment.totalAmount()
			+ ";discounted=" + payment.discountedCount() + ";unpaid_before=" + unpaid
			+ ";unpaid_after=" + payment.unpaidAfter() + ";source=" + (staffJpj ? "staff" : "counter") + ";card_type=" + summonsCardType);
	}

	/**
	 * Issuing requires the JPJ role; there is no counter path.
	 */
	private void handleAddSummons(JpjAddSummonsC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 jpj = context.player();
		if (!AgencyPermissionStore.canUseJpj(jpj)) {
			jpj.method_43496(class_2561.method_43470("Access denied: JPJ role required."));
			AuditLogger.log("jpj_add_summons_denied", jpj.method_5477().getString(), payload.targetPlayerName(), "reason=need_jpj");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		String reason = payload.reason().trim();
		String amount = payload.amount().trim();
		String dueDate = payload.dueDate().trim();
		// All four fields are checked after trimming, so whitespace-only input is rejected.
		if (targetName.isEmpty() || reason.isEmpty() || amount.isEmpty() || dueDate.isEmpty()) {
			jpj.method_43496(class_2561.method_43470("Target, reason, amount, and due date are required."));
			AuditLogger.log("jpj_add_summons_denied", jpj.method_5477().getString(), targetName, "reason=missing_data");
			return;
		}
		if (!isValidExpiry(dueDate)) {
			jpj.method_43496(class_2561.method_43470("Invalid due date format. Use dd/MM/yyyy."));
			AuditLogger.log("jpj_add_summons_denied", jpj.method_5477().getString(), targetName, "reason=invalid_due_date:" + dueDate);
			return;
		}
		class_3222 target = jpj.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			jpj.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("jpj_add_summons_denied", jpj.method_5477().getString(), targetName, "reason=target_not_found");
			return;
		}
		// Always returns a storage type. Anything other than "id" or "license" is labelled a
		// temporary record below.
		String summonsCardType = resolveJpjSummonsStorageTypeForAdd(target);
		String summonsTier = classifySummonsTier(reason, amount);
		// The stored fine comes from reason and amount together, so it may differ from the typed
		// amount. Zero or below is rejected after it is computed.
		int fineAmount = resolveSummonsFine(reason, amount);
		String cleanReason = sanitizeSummonsReason(reason);
		if (fineAmount <= 0) {
			jpj.method_43496(class_2561.method_43470("Nilai saman tidak sah."));
			AuditLogger.log("jpj_add_summons_denied", jpj.method_5477().getString(), targetName, "reason=invalid_amount");
			return;
		}
		// Sanitizing can empty the reason, so a generic traffic-offence text stands in.
		if (cleanReason.isBlank()) {
			cleanReason = "Kesalahan trafik";
		}
		int unpaid = getJpjSummonsUnpaid(target, summonsCardType);
		String oldDetails = getJpjSummonsDetails(target, summonsCardType);
		String line = LocalDate.now() + " | Tier:" + summonsTier.toUpperCase(Locale.ROOT) + " | " + cleanReason + " | RM" + fineAmount + " | Due:" + dueDate + " | UNPAID";
		String newDetails = oldDetails.isBlank() ? line : (oldDetails + "\n" + line);
		// The counter goes up by one while one line is appended. The pay path depends on both
		// staying in step.
		setJpjSummonsState(target, summonsCardType, unpaid + 1, newDetails);
		MasterPlayerRecordStore.syncFromExistingStores(target);
		String destinationLabel = switch (summonsCardType) {
			case "id" -> "kad ID (tanpa lesen)";
			case "license" -> "kad lesen";
			default -> "rekod sementara (tiada IC/lesen)";
		};
		jpj.method_43496(class_2561.method_43470("Summons added for " + targetName + ". Unpaid now: " + (unpaid + 1) + " [" + destinationLabel + "]"));
		target.method_43496(class_2561.method_43470("[JPJ NOTICE] Saman baru (" + summonsTier.toUpperCase(Locale.ROOT) + "): " + cleanReason + " | RM" + fineAmount + " | Due " + dueDate + " | diskaun 20% jika bayar <= 48 jam"));
		String issuerAgency = AgencyPermissionStore.canUsePolis(jpj) ? "POLIS" : "JPJ";
		String issuedAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		String meta = "tier=" + summonsTier.toUpperCase(Locale.ROOT)
			+ ";reason=" + cleanReason
			+ ";amount=RM" + fineAmount
			+ ";due=" + dueDate
			+ ";status=UNPAID"
			+ ";issued_at=" + issuedAt;
		giveSummonsReceipt(target, "SAMAN_DIKELUARKAN", target.method_5477().getString(), jpj.method_5477().getString(), issuerAgency, meta);
		giveSummonsReceipt(jpj, "SALINAN_SAMAN_DIKELUARKAN", target.method_5477().getString(), jpj.method_5477().getString(), issuerAgency, meta);
		recordDailyDutyAction(jpj, "jpj", "summons_action");
		trackClientVisitTarget(jpj, "jpj", target);
		AuditLogger.log("jpj_add_summons", jpj.method_5477().getString(), targetName, "tier=" + summonsTier + ";reason=" + cleanReason + ";amount=" + fineAmount + ";due=" + dueDate + ";card_type=" + summonsCardType);
	}

	/**
	 * Either role passes the first gate. A role mismatch with the warrant agency is checked later,
	 * once the issuer is known.
	 */
	private void handleSetFlag(PolisSetFlagC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 polis = context.player();
		boolean hasPolis = AgencyPermissionStore.canUsePolis(polis);
		boolean hasJpj = AgencyPermissionStore.canUseJpj(polis);
		if (!hasPolis && !hasJpj) {
			polis.method_43496(class_2561.method_43470("Access denied: POLIS atau JPJ role required."));
			AuditLogger.log("polis_set_flag_denied", polis.method_5477().getString(), payload.targetPlayerName(), "reason=need_polis_or_jpj");
			notifySuspiciousActivity(polis, "Unauthorized POLIS/JPJ flag action");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		String flag = payload.flag().trim().toLowerCase();
		// Clamped to 0..5 before validation, so 9 becomes 5 and -3 becomes 0, which a wanted flag
		// then rejects.
		int wantedLevel = Math.max(0, Math.min(5, payload.wantedLevel()));
		// Unknown flags become empty and are rejected with the target check.
		flag = switch (flag) {
			case "cleared", "wanted", "wanted_polis", "wanted_jpj", "watchlist", "caught", "cancel_wanted" -> flag;
			default -> "";
		};
		if (targetName.isEmpty() || flag.isEmpty()) {
			polis.method_43496(class_2561.method_43470("Target dan flag sah diperlukan (wanted/watchlist/cancel_wanted/cleared/caught)."));
			AuditLogger.log("polis_set_flag_denied", polis.method_5477().getString(), targetName, "reason=invalid_input");
			return;
		}
		if (flag.startsWith("wanted") && wantedLevel < 1) {
			polis.method_43496(class_2561.method_43470("Wanted level sah diperlukan (1-5 bintang)."));
			AuditLogger.log("polis_set_flag_denied", polis.method_5477().getString(), targetName, "reason=invalid_wanted_level");
			return;
		}
		// A suffix fixes the agency. A plain flag goes to polis if the caller has POLIS, else jpj;
		// for example, a JPJ-only officer sending "wanted" sets warrant_jpj.
		String issuerAgency = flag.endsWith("_jpj") ? "jpj" : (flag.endsWith("_polis") ? "polis" : (hasPolis ? "polis" : "jpj"));
		if (issuerAgency.equals("polis") && !hasPolis) {
			polis.method_43496(class_2561.method_43470("Access denied: POLIS role required untuk waran polis."));
			AuditLogger.log("polis_set_flag_denied", polis.method_5477().getString(), targetName, "reason=need_polis_for_polis_warrant");
			return;
		}
		if (issuerAgency.equals("jpj") && !hasJpj) {
			polis.method_43496(class_2561.method_43470("Access denied: JPJ role required untuk waran JPJ."));
			AuditLogger.log("polis_set_flag_denied", polis.method_5477().getString(), targetName, "reason=need_jpj_for_jpj_warrant");
			return;
		}
		class_3222 target = polis.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			polis.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("polis_set_flag_denied", polis.method_5477().getString(), targetName, "reason=target_not_found");
			return;
		}

		IdCardData targetId = CardStore.getForPlayer(target, "id");
		// With no ID card nothing is stored. A wanted flag still triggers the no-IC broadcast, and
		// the audit log, webhook and summary still run.
		boolean ok = targetId != null;
		if (ok) {
			String normalizedFlag = flag;
			// Both agency variants are stored as plain "wanted"; the agency survives only in the
			// warrant key and the note.
			if (normalizedFlag.equals("wanted_polis") || normalizedFlag.equals("wanted_jpj")) {
				normalizedFlag = "wanted";
			}
			boolean watchlist = normalizedFlag.equals("watchlist");
			boolean clearedLike = normalizedFlag.equals("cleared") || normalizedFlag.equals("caught");
			boolean cancelWanted = normalizedFlag.equals("cancel_wanted");
			// cleared and caught keep the existing record, defaulting to "clear". Every other
			// flag, including watchlist and cancel_wanted, marks the record criminal.
			String existingRecord = clearedLike ? targetId.fields.getOrDefault("criminal_record", "clear") : "criminal";
			String notes = targetId == null ? "" : targetId.fields.getOrDefault("criminal_notes", "");
			String line = LocalDate.now() + " | action=" + normalizedFlag + " | issuer=" + issuerAgency + (normalizedFlag.equals("wanted") ? (" | level=" + wantedLevel) : "") + " | by " + polis.method_5477().getString();
			Map<String, String> updates = new LinkedHashMap<>();
			// cancel_wanted drops the player to watchlist rather than clearing them.
			updates.put("police_flag", clearedLike ? "cleared" : (cancelWanted ? "watchlist" : normalizedFlag));
			updates.put("wanted_level", normalizedFlag.equals("wanted") ? Integer.toString(wantedLevel) : "0");
			updates.put("criminal_record", existingRecord);
			// Every non-wanted flag clears both warrants. wanted sets only the issuer's warrant
			// and leaves the other agency's as it was.
			if (clearedLike || cancelWanted) {
				updates.put("warrant_polis", "cleared");
				updates.put("warrant_jpj", "cleared");
			} else if (normalizedFlag.equals("wanted")) {
				updates.put("warrant_" + issuerAgency, "active");
			} else if (watchlist) {
				updates.put("warrant_polis", "cleared");
				updates.put("warrant_jpj", "cleared");
			}
			updates.put("criminal_notes", notes.isBlank() ? line : (notes + "\n" + line));
			CardStore.setFieldsForPlayer(target, "id", updates);
			MasterPlayerRecordStore.syncFromExistingStores(target);
			// Every accepted flag matches here, so WantedLegalStore is always cleared on this
			// path.
			if (normalizedFlag.equals("wanted") || clearedLike || cancelWanted || watchlist) {
				WantedLegalStore.clear(target.method_5667().toString());
			}
			recordDailyDutyAction(polis, "polis", "flag_action");
			// Only watchlist is left out of the wanted_action count.
			if (normalizedFlag.equals("wanted") || clearedLike || cancelWanted) {
				recordDailyDutyAction(polis, "polis", "wanted_action");
			}
			pushAgencyInbox(polis.method_51469().method_8503(), "polis", "[POLIS] Tindakan Keselamatan", targetName + " -> " + normalizedFlag + (normalizedFlag.equals("wanted") ? (" level " + wantedLevel) : ""));
		} else if (flag.startsWith("wanted")) {
			broadcastWantedNoIcNotice(polis.method_51469().method_8503(), target.method_5477().getString(), polis.method_5477().getString(), wantedLevel);
		}

		// Shows the raw flag (e.g. wanted_jpj), not the normalized one that was stored.
		polis.method_43496(class_2561.method_43470(ok ? ("Waran/flag updated: " + targetName + " -> " + flag + (flag.startsWith("wanted") ? (" level=" + wantedLevel + "/5") : "") + " (" + issuerAgency.toUpperCase(Locale.ROOT) + ")") : ("Wanted popup dihantar: " + targetName + " | status=No IC | level=" + wantedLevel + "/5")));
		AuditLogger.log("polis_set_flag", polis.method_5477().getString(), targetName, "ok=" + ok + ";flag=" + flag + ";issuer=" + issuerAgency + ";wanted_level=" + wantedLevel);
		if (DiscordWebhookStore.sendPolisReports()) {
			sendDiscordWebhook("[POLIS] Flag Update\nPegawai: " + polis.method_5477().getString() + "\nTarget: " + targetName + "\nFlag: " + flag + (flag.startsWith("wanted") ? (" (level " + wantedLevel + "/5)") : "") + "\nIssuer: " + issuerAgency.toUpperCase(Locale.ROOT) + "\nIC Match: " + (ok ? "Ya" : "Tidak"));
		}
		broadcastWantedSummary(polis.method_51469().method_8503(), polis.method_5477().getString());
		// Guidance goes only to targets with an ID card; no-IC targets got the broadcast above
		// instead.
		if (ok && flag.startsWith("wanted")) {
			sendPersonalWantedGuidance(target, polis.method_5477().getString(), true);
		}
	}

    /**
     * Server-side handlers for client-to-server payloads. The full handlers follow one order:
     * permission check, trimmed target name, target lookup, card write, master record sync, receipts,
     * duty tracking, audit log. Each rejection returns early with a message and, in most handlers, a
     * "_denied" audit entry.
     */

	/**
	 * Replaces the target's ID card and hands them a new card item, carrying over the old fields
	 * except mc_username, plus the old photo.
	 */
	private void onJpnReissueCard(JpnReissueCardC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		if (!AgencyPermissionStore.canUseJpn(requester)) {
			requester.method_43496(class_2561.method_43470("Access denied: JPN role required."));
			AuditLogger.log("reissue_id_denied", requester.method_5477().getString(), payload.targetPlayerName(),
					"reason=need_jpn");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		if (targetName.isEmpty()) {
			requester.method_43496(class_2561.method_43470("Target player name is required."));
			AuditLogger.log("reissue_id_denied", requester.method_5477().getString(), "", "reason=missing_target");
			return;
		}
		// A null result means no player matched the trimmed name, and the request stops here.
		class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			requester.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("reissue_id_denied", requester.method_5477().getString(), targetName,
					"reason=target_not_found");
			return;
		}
		// Keep the old card's fields and photo so they can be copied onto the new card
		IdCardData existing = CardStore.getForPlayer(target, "id");
		// This snapshot must be taken before createOrReplaceCardFor below, so it reflects the card
		// as it stood before the reissue. The fields go into a new HashMap, so the loop below
		// works on a separate map.
		Map<String, String> preservedFields = existing == null ? Map.of() : new HashMap<>(existing.fields);
		String preservedPhoto = existing == null ? "" : existing.photoUrl;
		String idCardId = CardStore.createOrReplaceCardFor(target, "id");
		target.method_31548().method_7394(CardStore.createCardItem(idCardId));
		Map<String, String> reissueUpdates = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : preservedFields.entrySet()) {
			String key = entry.getKey();
			// mc_username is not copied over from the old card
			if (key != null && !key.isBlank() && !key.equalsIgnoreCase("mc_username")) {
				String value = entry.getValue() == null ? "" : entry.getValue();
				reissueUpdates.put(key, value);
			}
		}
		CardStore.setFieldsForPlayer(target, "id", reissueUpdates);
		// A blank old photo is not written, so the new card keeps the photo it was created with.
		if (preservedPhoto != null && !preservedPhoto.isBlank()) {
			CardStore.setPhotoUrlForPlayer(target, "id", preservedPhoto);
		}
		// Runs after every card write so the master record sees the final fields and photo.
		MasterPlayerRecordStore.syncFromExistingStores(target);
		sendAgencyReceipt(requester, target, "[JPN]", "Reissue IC", "Kad IC berjaya diganti untuk " + targetName + ".");
		recordDailyDutyAction(requester, "jpn", "citizen_action");
		trackClientVisitTarget(requester, "jpn", target);
		AuditLogger.log("reissue_id", requester.method_5477().getString(), targetName,
				"had_existing=" + (existing != null) + ";card_id=" + idCardId);
		// The webhook is sent only when JPN events are enabled, after the audit entry is written.
		if (DiscordWebhookStore.sendJpnEvents()) {
			sendDiscordWebhook("[JPN] Reissue IC\nPegawai: " + requester.method_5477().getString() + "\nTarget: "
					+ targetName + "\nHad Existing: " + (existing != null ? "Ya" : "Tidak"));
		}
	}

	private void onRealEstateRegisterHouseCard(RealEstateRegisterHouseCardC2SPayload payload,
			ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleRealEstateRegisterHouseCard(requester, payload);
	}

	private void onJpnRegisterBusinessLicense(JpnRegisterBusinessLicenseC2SPayload payload,
			ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleJpnRegisterBusinessLicense(requester, payload);
	}

	private void onJpnRegisterMarriage(JpnRegisterMarriageC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleJpnRegisterMarriage(requester, payload);
	}

	/**
	 * Issues a new ID card to the target. The name and job come only from the form, and birthday,
	 * nationality and height may fall back to the stored profile.
	 */
	private void onJpnRegisterCitizen(JpnRegisterCitizenC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		if (!AgencyPermissionStore.canUseJpn(requester)) {
			requester.method_43496(class_2561.method_43470("Access denied: JPN role required."));
			AuditLogger.log("register_citizen_denied", requester.method_5477().getString(), payload.targetPlayerName(),
					"reason=need_jpn");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		String citizenName = payload.citizenDisplayName().trim();
		String job = payload.job().trim();
		String birthday = payload.birthday().trim();
		String nationality = payload.nationality().trim();
		String heightCm = payload.heightCm().trim();
		if (targetName.isEmpty()) {
			requester.method_43496(class_2561.method_43470("Target player name is required."));
			AuditLogger.log("register_citizen_denied", requester.method_5477().getString(), "", "reason=missing_target");
			return;
		}
		class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			requester.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("register_citizen_denied", requester.method_5477().getString(), targetName,
					"reason=target_not_found");
			return;
		}
		// Every registration hands the target a new card item, even if they already hold an ID.
		String idCardId = CardStore.createOrReplaceCardFor(target, "id");
		target.method_31548().method_7394(CardStore.createCardItem(idCardId));
		Map<String, String> idUpdates = new LinkedHashMap<>();
		if (!citizenName.isEmpty()) {
			idUpdates.put("name", citizenName);
		}
		if (!job.isEmpty()) {
			idUpdates.put("job", job);
		}
		// Fields left empty in the form fall back to the stored profile
		PlayerProfileStore.ProfileSnapshot profile = PlayerProfileStore.findByPlayerName(requester.method_51469()
				.method_8503(), targetName);
		// Each value prefers the form, then the stored profile, then empty. An invalid typed value
		// is cleared below and does not fall back to the profile: typed height "abc" with a
		// profile height of "170" ends up empty, not "170".
		String birthdayFinal = !birthday.isEmpty() ? birthday : profile == null ? "" : profile.birthday();
		String nationalityFinal = !nationality.isEmpty() ? nationality : profile == null ? "" : profile.nationality();
		String heightFinal = !heightCm.isEmpty() ? heightCm : profile == null ? "" : profile.heightCm();
		// Only birthday and height are validated; nationality is passed through as typed or
		// stored.
		if (!birthdayFinal.isEmpty() && !PlayerProfileStore.isValidBirthday(birthdayFinal)) {
			birthdayFinal = "";
		}
		if (!heightFinal.isEmpty() && !PlayerProfileStore.isValidHeight(heightFinal)) {
			heightFinal = "";
		}
		if (!birthdayFinal.isEmpty()) {
			idUpdates.put("birthday", birthdayFinal);
		}
		if (!nationalityFinal.isEmpty()) {
			idUpdates.put("nationality", nationalityFinal);
		}
		if (!heightFinal.isEmpty()) {
			idUpdates.put("height_cm", heightFinal);
		}
		// The profile is rewritten only when the officer typed a birthday, nationality or height;
		// a name or job alone leaves it untouched. The merged values are saved, so a typed value
		// that failed validation overwrites that profile field with "".
		if (!birthday.isEmpty() || !nationality.isEmpty() || !heightCm.isEmpty()) {
			// A blank form name falls back to the player name for the profile's display name.
			PlayerProfileStore.saveProfile(target, citizenName.isBlank() ? targetName : citizenName, birthdayFinal,
					nationalityFinal, heightFinal);
		}
		// Registering always sets criminal_record to "clear", whatever the earlier card held.
		idUpdates.put("criminal_record", "clear");
		CardStore.setFieldsForPlayer(target, "id", idUpdates);
		MasterPlayerRecordStore.syncFromExistingStores(target);
		sendAgencyReceipt(requester, target, "[JPN]", "Daftar IC",
				"ID berjaya dikeluarkan untuk " + targetName + ". Lesen diurus oleh JPJ.");
		unlockPersonalAchievement(target, "identity_established", "Warganegara Berdaftar");
		recordDailyDutyAction(requester, "jpn", "citizen_action");
		trackClientVisitTarget(requester, "jpn", target);
		AuditLogger.log("register_citizen", requester.method_5477().getString(), targetName,
				"ok=true;jpn_scope=id_only;birthday=" + birthdayFinal + ";nationality=" + nationalityFinal
				+ ";height_cm=" + heightFinal);
		if (DiscordWebhookStore.sendJpnEvents()) {
			sendDiscordWebhook("[JPN] Daftar IC\nPegawai: " + requester.method_5477().getString() + "\nTarget: "
					+ targetName + "\nNama IC: " + (citizenName.isBlank() ? targetName : citizenName)
					+ "\nData: birthday=" + (birthdayFinal.isBlank() ? "-" : birthdayFinal) + ", nationality="
					+ (nationalityFinal.isBlank() ? "-" : nationalityFinal) + ", height="
					+ (heightFinal.isBlank() ? "-" : heightFinal));
		}
	}

	private static void onPokemonCreateGymLeader(PokemonCreateGymLeaderC2SPayload payload,
			ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		if (!AgencyPermissionStore.canUsePokemonLeague(requester)) {
			requester.method_43496(class_2561.method_43470("Access denied: Pokemon League role required."));
			AuditLogger.log("pokemon_create_gym_leader_denied", requester.method_5477().getString(),
					payload.targetPlayerName(), "reason=need_pokemon_league");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		if (targetName.isEmpty()) {
			requester.method_43496(class_2561.method_43470("Target player name is required."));
			AuditLogger.log("pokemon_create_gym_leader_denied", requester.method_5477().getString(), "",
					"reason=missing_target");
			return;
		}
		class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			requester.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("pokemon_create_gym_leader_denied", requester.method_5477().getString(), targetName,
					"reason=target_not_found");
			return;
		}
		// The history is read before the card is recreated and each run appends one line. A card
		// with one history line ends up with two, separated by a newline; a blank history starts
		// over with just this line.
		IdCardData oldCard = CardStore.getForPlayer(target, "gym_leader");
		String oldHistory = oldCard == null ? "" : oldCard.fields.getOrDefault("gym_history", "");
		String cardId = CardStore.createOrReplaceCardFor(target, "gym_leader");
		target.method_31548().method_7394(CardStore.createCardItem(cardId));
		// LocalDate.now() uses the server's default time zone.
		String historyLine = LocalDate.now() + " | Created/updated by " + requester.method_5477().getString();
		Map<String, String> gymUpdates = new LinkedHashMap<>();
		gymUpdates.put("gym_type", payload.gymType().trim());
		gymUpdates.put("badge_name", payload.badgeName().trim());
		gymUpdates.put("city", payload.city().trim());
		gymUpdates.put("rank", payload.rank().trim());
		gymUpdates.put("template_style", "gym_leader");
		// Every field except the history is overwritten from the form on each run, including with
		// empty strings.
		gymUpdates.put("gym_history", oldHistory.isBlank() ? historyLine : oldHistory + "\n" + historyLine);
		CardStore.setFieldsForPlayer(target, "gym_leader", gymUpdates);
		requester.method_43496(class_2561.method_43470("Gym Leader card created for " + targetName + "."));
		AuditLogger.log("pokemon_create_gym_leader", requester.method_5477().getString(), targetName,
				"card_id=" + cardId);
	}

	private void onJpjRegisterVehicle(JpjRegisterVehicleC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		if (!AgencyPermissionStore.canUseJpj(requester)) {
			requester.method_43496(class_2561.method_43470("Access denied: JPJ role required."));
			return;
		}
		// This handler writes no audit entry for rejected requests; only a completed registration
		// is logged. The Automobility check comes before any name or entity lookup.
		if (!FabricLoader.getInstance().isModLoaded("automobility")) {
			requester.method_43496(class_2561.method_43470("[JPJ] Mod Automobility tidak dipasang pada server."));
			return;
		}
		String targetName = payload.targetPlayerName() == null ? "" : payload.targetPlayerName().trim();
		if (targetName.isBlank()) {
			requester.method_43496(class_2561.method_43470("[JPJ] Nama pemilik wajib diisi."));
			return;
		}
		class_3222 owner = requester.method_51469().method_8503().method_3760().method_14566(targetName);
		if (owner == null) {
			requester.method_43496(class_2561.method_43470("[JPJ] Pemilik tidak dijumpai: " + targetName));
			return;
		}
		// The vehicle is taken from what the requester is facing, not from the owner's position,
		// so the officer must look at it directly.
		class_1297 vehicle = normalizeAutomobilityVehicleEntity(findAutomobilityVehicleInFront(requester));
		if (vehicle == null) {
			requester.method_43496(class_2561.method_43470("[JPJ] Pandang terus pada kenderaan Automobility untuk daftar."));
			return;
		}
		VehicleRegistryStore.RegisterResult result = VehicleRegistryStore.register(vehicle, owner, requester,
				payload.plateNumber(), payload.vehicleTag());
		if (!result.ok()) {
			requester.method_43496(class_2561.method_43470("[JPJ] " + result.message()));
			return;
		}
		// The name tag shown on the vehicle falls back to the plate number
		String appliedTag = result.displayTag() != null && !result.displayTag().isBlank() ? result.displayTag()
				: result.plateNumber();
		vehicle.method_5665(class_2561.method_43470(appliedTag));
		vehicle.method_5880(true);
		class_2960 vehicleTypeKey = class_7923.field_41177.method_10221(vehicle.method_5864());
		requester.method_43496(class_2561.method_43470("[JPJ] Kenderaan didaftarkan: " + result.plateNumber()
				+ " | tag=" + appliedTag + " | owner=" + owner.method_5477().getString()));
		owner.method_43496(class_2561.method_43470("[JPJ] Kenderaan anda didaftarkan dengan no plate "
				+ result.plateNumber() + " dan tag " + appliedTag + "."));
		// On success, a non-blank result message is sent as an extra note after the confirmation
		// lines.
		if (!result.message().isBlank()) {
			requester.method_43496(class_2561.method_43470("[JPJ] " + result.message()));
		}
		recordDailyDutyAction(requester, "jpj", "vehicle_action");
		trackClientVisitTarget(requester, "jpj", owner);
		// A null vehicle type key is logged as "unknown".
		AuditLogger.log("jpj_register_vehicle", requester.method_5477().getString(), owner.method_5477().getString(),
				"plate=" + result.plateNumber() + ";tag=" + appliedTag + ";vehicle_uuid="
				+ String.valueOf(vehicle.method_5667()) + ";type="
				+ String.valueOf(vehicleTypeKey == null ? "unknown" : vehicleTypeKey));
	}

	private void onJpjCreateLicense(JpjCreateLicenseC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		if (!AgencyPermissionStore.canUseJpj(requester)) {
			requester.method_43496(class_2561.method_43470("Access denied: JPJ role required."));
			AuditLogger.log("jpj_create_license_denied", requester.method_5477().getString(),
					payload.targetPlayerName(), "reason=need_jpj");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		if (targetName.isEmpty()) {
			requester.method_43496(class_2561.method_43470("Target is required."));
			AuditLogger.log("jpj_create_license_denied", requester.method_5477().getString(), targetName,
					"reason=missing_data");
			return;
		}
		// Create and renew both take the expiry from autoLicenseExpiry, so a new license and a
		// renewed one get the same term. The value is computed before the target lookup and
		// appears in the message, the card and the audit entry.
		String expiry = autoLicenseExpiry();
		class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			requester.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("jpj_create_license_denied", requester.method_5477().getString(), targetName,
					"reason=target_not_found");
			return;
		}
		// Creating a license resets unpaid_summons to "0" and clears summons_details, even when
		// the player already had a license card.
		String licenseCardId = CardStore.createOrReplaceCardFor(target, "license");
		target.method_31548().method_7394(CardStore.createCardItem(licenseCardId));
		Map<String, String> licenseDefaults = new LinkedHashMap<>();
		licenseDefaults.put("expiry", expiry);
		licenseDefaults.put("unpaid_summons", "0");
		licenseDefaults.put("summons_details", "");
		CardStore.setFieldsForPlayer(target, "license", licenseDefaults);
		MasterPlayerRecordStore.syncFromExistingStores(target);
		requester.method_43496(class_2561.method_43470("License created for " + targetName + " until " + expiry));
		recordDailyDutyAction(requester, "jpj", "license_action");
		trackClientVisitTarget(requester, "jpj", target);
		unlockPersonalAchievement(target, "license_approved", "Lesen Diluluskan");
		AuditLogger.log("jpj_create_license", requester.method_5477().getString(), targetName,
				"expiry=" + expiry + ";card_id=" + licenseCardId);
	}

	private void onRenewLicenseExpiry(RenewLicenseExpiryC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		if (!AgencyPermissionStore.canUseJpj(requester)) {
			requester.method_43496(class_2561.method_43470("Access denied: JPJ role required."));
			AuditLogger.log("renew_license_denied", requester.method_5477().getString(), payload.targetPlayerName(),
					"reason=need_jpj");
			return;
		}
		String targetName = payload.targetPlayerName().trim();
		if (targetName.isEmpty()) {
			requester.method_43496(class_2561.method_43470("Target is required."));
			AuditLogger.log("renew_license_denied", requester.method_5477().getString(), targetName,
					"reason=missing_data");
			return;
		}
		String newExpiry = autoLicenseExpiry();
		class_3222 target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
		if (target == null) {
			requester.method_43496(class_2561.method_43470("Player not found: " + targetName));
			AuditLogger.log("renew_license_denied", requester.method_5477().getString(), targetName,
					"reason=target_not_found");
			return;
		}
		// Renewal changes only the expiry field of the existing license card; ok is false when
		// there is none, and no card is created. The master sync and the audit entry still run on
		// failure, but daily duty and visit tracking count only successful renewals.
		boolean ok = CardStore.setFieldForPlayer(target, "license", "expiry", newExpiry);
		MasterPlayerRecordStore.syncFromExistingStores(target);
		requester.method_43496(class_2561.method_43470(ok ? "License renewed for " + targetName + " until " + newExpiry
				: "No license card found for " + targetName));
		if (ok) {
			recordDailyDutyAction(requester, "jpj", "license_action");
			trackClientVisitTarget(requester, "jpj", target);
		}
		AuditLogger.log("renew_license", requester.method_5477().getString(), targetName,
				"ok=" + ok + ";expiry=" + newExpiry);
	}

	/**
	 * The thin handlers below only take the sending player and pass the payload or its fields on;
	 * permission checks, if any, happen in the called methods.
	 */
	private void onPunchCardAdminAction(PunchCardAdminActionC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handlePunchCardAdminAction(requester, payload);
	}

	private void onMprkTrashAction(MprkTrashActionC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleMprkTrashAction(requester, payload.action());
	}

	private void onMedicOperation(MedicOperationC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleMedicOperation(requester, payload.agency(), payload.targetPlayerName(), payload.operation(),
				payload.extra());
	}

	private void onTeleportTerminalAdminAction(TeleportTerminalAdminActionC2SPayload payload,
			ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleTeleportTerminalAdminAction(requester, payload);
	}

	private void onStruggleQuicktimeInput(StruggleQuicktimeInputC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleStruggleQuicktimeInput(requester, payload.key());
	}

	private void onBroadcastAction(BroadcastActionC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleBroadcastAction(requester, payload);
	}

	private void onElectionAction(ElectionActionC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleElectionAction(requester, payload);
	}

	private void onTaxStatusQuery(TaxStatusQueryC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleTaxStatusQuery(requester);
	}

	private void onShiftBoardAction(ShiftBoardActionC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleShiftBoardAction(requester, payload.action(), payload.agency());
	}

	private void onDailyDutyAction(DailyDutyActionC2SPayload payload, ServerPlayNetworking.Context context) {
		class_3222 requester = context.player();
		handleDailyDutyAction(requester, payload.agency(), payload.action());
	}

    private void _lambda$onInitialize$28(BankVaultActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        handleBankVaultAction(requester, payload.action(), payload.targetPlayerName(), payload.page(), payload.itemId(), payload.amount());
    }

    private void _lambda$onInitialize$27(AgencyServiceQueryC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        handleAgencyServiceQuery(requester, payload.agency(), payload.targetPlayerName(), payload.page(), payload.filter());
    }

    private void _lambda$onInitialize$26(AgencyServiceSubmitC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        handleAgencyServiceSubmit(requester, payload.agency(), payload.targetPlayerName(), payload.title(), payload.status(), payload.notes());
    }

    private void _lambda$onInitialize$25(DatabaseRecordPageC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        handleDatabaseRecordPage(requester, payload.mode(), payload.targetPlayerName(), payload.page(), payload.filter());
    }

    private void _lambda$onInitialize$24(DatabaseQueryC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        String mode = payload.mode().trim().toLowerCase();
        String targetName = payload.targetPlayerName().trim();
        long now = System.currentTimeMillis();
        long lastAt = LAST_DB_QUERY_AT.getOrDefault(requester.method_5667(), 0L);
        if (now - lastAt < 2500L) {
            requester.method_43496(class_2561.method_43470("Database query cooldown. Please wait a moment."));
            AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=cooldown");
            return;
        }
        LAST_DB_QUERY_AT.put(requester.method_5667(), now);
        class_3222 target;
        String cardType;
        if (mode.equals("inventory")) {
            if (!AgencyPermissionStore.canUsePolis(requester)) {
                requester.method_43496(class_2561.method_43470("Access denied: POLIS role required."));
                AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=need_polis_inventory");
                return;
            } else {
                class_3222 frontTarget = findPolisInventoryTargetInFront(requester);
                if (frontTarget == null) {
                    requester.method_43496(class_2561.method_43470("[POLIS] Semak inventori hanya untuk player yang berada di depan mata."));
                    AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=target_not_in_front");
                    return;
                } else {
                    if (!targetName.isBlank() && !frontTarget.method_5477().getString().equalsIgnoreCase(targetName)) {
                        requester.method_43496(class_2561.method_43470("[POLIS] Nama sasaran tidak sama dengan player di depan mata: " + frontTarget.method_5477().getString()));
                        AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=front_target_mismatch;front=" + frontTarget.method_5477().getString());
                        return;
                    } else {
                        openPolisInventoryPreview(requester, frontTarget);
                        recordDailyDutyAction(requester, "polis", "profile_check");
                        trackClientVisitTarget(requester, "polis", frontTarget);
                        AuditLogger.log("db_query", requester.method_5477().getString(), frontTarget.method_5477().getString(), "type=inventory_preview");
                        return;
                    }
                }
            }
        } else if (targetName.isEmpty()) {
            requester.method_43496(class_2561.method_43470("Target player name is required."));
            AuditLogger.log("db_query_denied", requester.method_5477().getString(), "", "reason=missing_target");
            return;
        } else {
            target = requester.method_51469().method_8503().method_3760().method_14566(targetName);
            if (target == null) {
                requester.method_43496(class_2561.method_43470("Player not found: " + targetName));
                AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=target_not_found");
                return;
            } else if (mode.equals("license")) {
                if (!AgencyPermissionStore.canUseJpj(requester)) {
                    requester.method_43496(class_2561.method_43470("Access denied: JPJ role required."));
                    AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=need_jpj");
                    return;
                } else {
                    cardType = "license";
                }
            } else if (mode.equals("license_public")) {
                if (!isNearCounter(requester, JPJ_COUNTER_BLOCK, 4)) {
                    requester.method_43496(class_2561.method_43470("Sila guna kaunter JPJ untuk semak saman."));
                    AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=need_jpj_counter");
                    return;
                } else if (!requester.method_5477().getString().equalsIgnoreCase(targetName)) {
                    requester.method_43496(class_2561.method_43470("Kaunter JPJ awam hanya benarkan semakan saman sendiri."));
                    AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=public_own_only");
                    return;
                } else {
                    cardType = "license";
                }
            } else if (mode.equals("id")) {
                if (!AgencyPermissionStore.canUsePolis(requester)) {
                    requester.method_43496(class_2561.method_43470("Access denied: POLIS role required."));
                    AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=need_polis");
                    return;
                } else {
                    cardType = "id";
                }
            } else if (mode.equals("gym")) {
                if (!AgencyPermissionStore.canUsePokemonLeague(requester)) {
                    requester.method_43496(class_2561.method_43470("Access denied: Pokemon League role required."));
                    AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=need_pokemon_league");
                    return;
                } else {
                    cardType = "gym_leader";
                }
            } else {
                requester.method_43496(class_2561.method_43470("Invalid mode. Use id, license, license_public, inventory, or gym."));
                AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=invalid_mode:" + mode);
                return;
            }
        }
        IdCardData card = CardStore.getForPlayer(target, cardType);
        if (card == null) {
            requester.method_43496(class_2561.method_43470("No " + cardType + " card found for " + targetName + "."));
            AuditLogger.log("db_query_denied", requester.method_5477().getString(), targetName, "reason=no_card;type=" + cardType);
            return;
        }
        ServerPlayNetworking.send(requester, CardStore.toPayload(card));
        if (cardType.equals("id")) {
            recordDailyDutyAction(requester, "polis", "profile_check");
            trackClientVisitTarget(requester, "polis", target);
            String criminal = card.fields.getOrDefault("criminal_record", "unknown");
            String policeFlag = card.fields.getOrDefault("police_flag", "cleared");
            requester.method_43496(class_2561.method_43470("POLIS Check: criminal record = " + criminal + ", flag = " + policeFlag));
            AuditLogger.log("db_query", requester.method_5477().getString(), targetName, "type=id;criminal_record=" + criminal + ";police_flag=" + policeFlag);
        } else if (cardType.equals("gym_leader")) {
            String gymType = card.fields.getOrDefault("gym_type", "unknown");
            String badge = card.fields.getOrDefault("badge_name", "unknown");
            String city = card.fields.getOrDefault("city", "unknown");
            requester.method_43496(class_2561.method_43470("League Check: type=" + gymType + ", badge=" + badge + ", city=" + city));
            AuditLogger.log("db_query", requester.method_5477().getString(), targetName, "type=gym_leader;gym_type=" + gymType + ";badge=" + badge);
        } else {
            String summons = card.fields.getOrDefault("unpaid_summons", "0");
            requester.method_43496(class_2561.method_43470("JPJ Check: unpaid summons = " + summons));
            String details = card.fields.getOrDefault("summons_details", "");
            if (!details.isBlank()) {
                // Only the two most recent summons lines are shown
                String[] lines = details.split("\n");
                int from = Math.max(0, lines.length - 2);
                for (int i = from; i < lines.length; i++) {
                    requester.method_43496(class_2561.method_43470("Summons: " + lines[i]));
                }
            }
            String expiry = card.fields.getOrDefault("expiry", "");
            if (isValidExpiry(expiry)) {
                long days = daysUntilExpiry(expiry);
                if (days < 0L) {
                    requester.method_43496(class_2561.method_43470("ALERT: License expired " + (-days) + " day(s) ago."));
                } else if (days <= 7L) {
                    requester.method_43496(class_2561.method_43470("ALERT: License expires in " + days + " day(s)."));
                }
            }
            AuditLogger.log("db_query", requester.method_5477().getString(), targetName, "type=license;unpaid_summons=" + summons);
        }
    }

    private static void _lambda$onInitialize$23(RequestPlayerProfileC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 requester = context.player();
        if (!AgencyPermissionStore.canUseJpn(requester)) {
            return;
        }
        String targetName = payload.targetPlayerName().trim();
        if (targetName.isEmpty()) {
            return;
        }
        PlayerProfileStore.ProfileSnapshot snapshot = PlayerProfileStore.findByPlayerName(requester.method_51469().method_8503(), targetName);
        if (snapshot == null) {
            ServerPlayNetworking.send(requester, new PlayerProfileS2CPayload(targetName, false, "", "", "", ""));
            return;
        }
        ServerPlayNetworking.send(requester, new PlayerProfileS2CPayload(targetName, true, snapshot.rpName(), snapshot.birthday(), snapshot.nationality(), snapshot.heightCm()));
    }

    private void _lambda$onInitialize$22(SubmitOnboardingC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 player = context.player();
        String rpName = payload.rpName().trim();
        String birthday = payload.birthday().trim();
        String nationality = payload.nationality().trim();
        String heightCm = payload.heightCm().trim();
        if (rpName.isEmpty()) {
            player.method_43496(class_2561.method_43470("RP Name is required."));
            return;
        } else if (!PlayerProfileStore.isValidBirthday(birthday)) {
            player.method_43496(class_2561.method_43470("Invalid birthday. Use dd/MM/yyyy and ensure date is valid."));
            return;
        } else if (nationality.isEmpty()) {
            player.method_43496(class_2561.method_43470("Nationality is required."));
            return;
        } else if (!PlayerProfileStore.isValidHeight(heightCm)) {
            player.method_43496(class_2561.method_43470("Invalid height. Use number in cm (example: 175)."));
            return;
        } else {
            PlayerProfileStore.ProfileSnapshot saved = PlayerProfileStore.saveProfile(player, rpName, birthday, nationality, heightCm);
            applyNameTag(player, saved.rpName());
            IdCardData idCard = CardStore.getForPlayer(player, "id");
            if (idCard != null) {
                Map<String, String> profileUpdates = new LinkedHashMap<>();
                profileUpdates.put("name", saved.rpName());
                profileUpdates.put("birthday", saved.birthday());
                profileUpdates.put("nationality", saved.nationality());
                profileUpdates.put("height_cm", saved.heightCm());
                CardStore.setFieldsForPlayer(player, "id", profileUpdates);
            }
            tryAutoIssueIdCard(player, saved, true);
            if (RuntimeConfigStore.snapshot().enableWelcomePopup()) {
                ServerPlayNetworking.send(player, new WelcomePopupS2CPayload(saved.username().isBlank() ? player.method_5477().getString() : saved.username(), saved.rpName()));
            }
            player.method_43496(class_2561.method_43470("Profile saved: RP name, birthday, nationality, and height."));
            unlockPersonalAchievement(player, "profile_ready", "Profil Lengkap");
            AuditLogger.log("onboarding_profile_submit", player.method_5477().getString(), player.method_5477().getString(), "ok=true");
        }
    }

    private void _lambda$onInitialize$21(RadioMonitorRequestC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 player = context.player();
        if (!player.method_5687(2)) {
            player.method_43496(class_2561.method_43470("[RADIO MONITOR] Access denied."));
            return;
        }
        String action = payload == null || payload.action() == null ? "query" : payload.action().trim().toLowerCase(Locale.ROOT);
        if ("stop_all".equals(action)) {
            forceStopAllRadio(player);
        }
        sendRadioMonitorSnapshot(player);
    }

    private void _lambda$onInitialize$20(RadioBlockConfigC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 player = context.player();
        class_2338 pos = class_2338.method_10092(payload.blockPos());
        if (player.method_37908().method_27983() != player.method_51469().method_27983()) { return; }
        if (player.method_5649((double) pos.method_10263() + 0.5, (double) pos.method_10264() + 0.5, (double) pos.method_10260() + 0.5) > 64.0) {
            player.method_43496(class_2561.method_43470("[RADIO BLOCK] Terlalu jauh untuk update config."));
            return;
        }
        class_2680 state = player.method_51469().method_8320(pos);
        if (!state.method_27852(RADIO_BLOCK)) {
            player.method_43496(class_2561.method_43470("[RADIO BLOCK] Block tidak dijumpai."));
            return;
        }
        String key = radioBlockKey(player.method_51469(), pos);
        String url = payload.url() == null ? "" : payload.url().trim();
        if (!url.isBlank() && !isValidRadioUrlSpec(url)) {
            player.method_43496(class_2561.method_43470("[RADIO BLOCK] URL tidak sah. Guna http:// atau https:// (playlist pisah dengan | , ;)"));
            return;
        }
        if (url.isBlank()) {
            radioBlockUrls.remove(key);
        } else {
            radioBlockUrls.put(key, url);
        }
        int volume = Math.max(0, Math.min(100, payload.volumePercent()));
        int radiusMeters = Math.max(8, Math.min(64, payload.radiusMeters()));
        radioBlockVolumes.put(key, volume);
        radioBlockRadiusMeters.put(key, radiusMeters);
        radioBlockMusicEnabled.put(key, payload.musicEnabled());
        radioBlockPlayAll.put(key, payload.playAll());
        radioBlockSelectedIndex.put(key, Math.max(0, payload.selectedIndex()));
        radioBlockLoopEnabled.put(key, payload.loopEnabled());
        persistRadioBlockConfig(key);
        player.method_43496(class_2561.method_43470("[RADIO BLOCK] Config disimpan. Music: " + (payload.musicEnabled() ? "ON" : "OFF") + " | Vol: " + volume + "%"));
        String streamKey = "block:" + key;
        if (payload.musicEnabled() && !url.isBlank()) {
            // Only a stream that is already playing gets its settings refreshed
            if (activeRadioBlockStreams.containsKey(streamKey)) {
                String playbackSpec = resolvePlayableSpec(url, payload.playAll(), payload.selectedIndex());
                activeRadioBlockStreams.put(streamKey, new ActiveRadioBlockStream(player.method_51469().method_27983(), pos.method_10062(), playbackSpec, volume, payload.loopEnabled(), radiusMeters));
            }
        } else {
            stopRadioStreamForAll(player.method_51469(), streamKey);
            stopRecordSoundsAround(player.method_51469(), pos, 48.0);
            activeRadioBlockStreams.remove(streamKey);
            activeRadioBlockListeners.remove(streamKey);
        }
        if (payload.queueNextIndex() >= 0 && activeRadioBlockStreams.containsKey(streamKey)) {
            String queued = resolvePlayableSpec(url, false, payload.queueNextIndex());
            if (!queued.isBlank()) {
                pushQueueNextToBlockListeners(player.method_51469().method_8503(), streamKey, queued, volume, payload.loopEnabled());
            }
        }
    }

    private static void handleAdminSetPhoto(AdminSetPhotoC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 source = context.player();
        String targetName = payload.targetPlayerName().trim();
        String cardType = CardStore.normalizeType(payload.cardType());
        String url = payload.photoUrl().trim();

        // An empty name is rejected before any lookup. Unlike the meta handler, this path writes
        // no audit entry.
        if (targetName.isEmpty()) {
            source.method_43496(class_2561.method_43470("Target player name is required."));
            return;
        }

        class_3222 target = source.method_51469().method_8503().method_3760().method_14566(targetName);
        // A null result means no player is found under that name; the target has to be found here
        // before anything is edited.
        if (target == null) {
            source.method_43496(class_2561.method_43470("Player not found: " + targetName));
            return;
        }

        if (!com.obvevia.idcardm.perm.PermissionStore.canEdit(source, target)) {
            source.method_43496(class_2561.method_43470("You are not allowed to edit ID cards."));
            com.obvevia.idcardm.audit.AuditLogger.log("set_photo_denied", source.method_5477().getString(), targetName, "reason=permission");
            return;
        }

        // False covers both a rejected URL and a missing card of this type, so the reply cannot
        // tell the two apart.
        boolean ok = CardStore.setPhotoUrlForPlayer(target, cardType, url);

        source.method_43496(class_2561.method_43470(
            ok
                ? "Card photo updated for " + targetName + " (" + cardType + ")"
                : "Invalid URL or no card for that type."
        ));
        com.obvevia.idcardm.audit.AuditLogger.log("set_photo", source.method_5477().getString(), targetName, "type=" + cardType + ";ok=" + ok);
    }

    private static void handleAdminUpdateCardMeta(AdminUpdateCardMetaC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 source = context.player();
        String targetName = payload.targetPlayerName().trim();
        String type = CardStore.normalizeType(payload.cardType());
        String newName = payload.newDisplayName().trim();
        String template = payload.templateStyle().trim().toLowerCase();
        String agencyLogo = payload.agencyLogo().trim().toLowerCase();

        if (targetName.isEmpty()) {
            source.method_43496(class_2561.method_43470("Target player name is required."));
            com.obvevia.idcardm.audit.AuditLogger.log("admin_update_meta_denied", source.method_5477().getString(), "", "reason=missing_target");
            return;
        }

        class_3222 target = source.method_51469().method_8503().method_3760().method_14566(targetName);
        if (target == null) {
            source.method_43496(class_2561.method_43470("Player not found: " + targetName));
            com.obvevia.idcardm.audit.AuditLogger.log("admin_update_meta_denied", source.method_5477().getString(), targetName, "reason=target_not_found");
            return;
        }

        // Level 2 skips PermissionStore. The photo handler has no such bypass and asks
        // PermissionStore alone.
        boolean canEdit = source.method_5687(2) || com.obvevia.idcardm.perm.PermissionStore.canEdit(source, target);
        if (!canEdit) {
            source.method_43496(class_2561.method_43470("You are not allowed to edit this card."));
            com.obvevia.idcardm.audit.AuditLogger.log("admin_update_meta_denied", source.method_5477().getString(), targetName, "reason=permission");
            return;
        }

        // The card must already exist; this handler only edits fields and never creates a card.
        boolean hasCard = com.obvevia.idcardm.card.CardStore.getForPlayer(target, type) != null;
        if (!hasCard) {
            source.method_43496(class_2561.method_43470("No card found for " + targetName + " (" + type + ")."));
            com.obvevia.idcardm.audit.AuditLogger.log("admin_update_meta_denied", source.method_5477().getString(), targetName, "reason=no_card;type=" + type);
            return;
        }

        Map<String, String> updates = new LinkedHashMap<>();
        if (!newName.isEmpty()) {
            updates.put("name", newName);
        }
        if (!template.isEmpty()) {
            updates.put("template_style", template);
        }
        // An empty logo field is accepted and written as "", so leaving the logo blank clears it,
        // unlike name and template where blank means keep. Any value outside jpj, jpn, polis and
        // none is skipped and the stored logo stays as it was.
        if (agencyLogo.equals("jpj") || agencyLogo.equals("jpn") || agencyLogo.equals("polis") || agencyLogo.equals("none") || agencyLogo.isEmpty()) {
            // "none" and the empty string both store "", so the two inputs give the same result.
            String value = agencyLogo.equals("none") ? "" : agencyLogo;
            updates.put("agency_logo", value);
        }

        // Updates can only be empty when name and template are blank and the logo value is
        // unrecognised. The success message below is still sent in that case.
        if (!updates.isEmpty()) {
            com.obvevia.idcardm.card.CardStore.setFieldsForPlayer(target, type, updates);
        }

        source.method_43496(class_2561.method_43470("Card meta updated for " + targetName + " (" + type + ")."));
        // The raw inputs are logged, including a logo value that was skipped above.
        com.obvevia.idcardm.audit.AuditLogger.log(
            "admin_update_meta",
            source.method_5477().getString(),
            targetName,
            "type=" + type + ";name=" + newName + ";template=" + template + ";logo=" + agencyLogo
        );
    }

    private record BombaFireEventState(
        String dimensionId,
        long expireTick,
        List<class_2338> spots,
        Set<class_2338> clearedSpots,
        UUID victimId,
        String victimName,
        boolean victimResolved,
        long lastVictimRefreshTick
    ) {
        private BombaFireEventState withCleared(Set<class_2338> cleared) {
            // Each with-method rebuilds the record with copied collections and null strings or
            // collections replaced by empty ones, so a copy never holds a null spot list, cleared
            // set or victim name.
            return new BombaFireEventState(
                dimensionId,
                expireTick,
                spots == null ? List.of() : List.copyOf(spots),
                cleared == null ? Set.of() : Set.copyOf(cleared),
                victimId,
                victimName == null ? "" : victimName,
                victimResolved,
                lastVictimRefreshTick
            );
        }

        private BombaFireEventState withVictimResolved(boolean resolved) {
            return new BombaFireEventState(
                dimensionId,
                expireTick,
                spots == null ? List.of() : List.copyOf(spots),
                clearedSpots == null ? Set.of() : Set.copyOf(clearedSpots),
                victimId,
                victimName == null ? "" : victimName,
                resolved,
                lastVictimRefreshTick
            );
        }

        private BombaFireEventState withVictimRefresh(long tick) {
            return new BombaFireEventState(
                dimensionId,
                expireTick,
                spots == null ? List.of() : List.copyOf(spots),
                clearedSpots == null ? Set.of() : Set.copyOf(clearedSpots),
                victimId,
                victimName == null ? "" : victimName,
                victimResolved,
                tick
            );
        }

        private boolean isCleared() {
            int total = spots == null ? 0 : spots.size();
            // Only the sizes are compared; no check is made that each cleared entry is one of the
            // spots.
            int cleared = clearedSpots == null ? 0 : clearedSpots.size();
            // Cleared needs at least one spot, a cleared count at least equal to the spot count,
            // and either no victim or a resolved one. With an empty spot list it is never cleared.
            // With 3 spots, 3 cleared and an unresolved victim it returns false.
            return total > 0 && cleared >= total && (victimId == null || victimResolved);
        }
    }

    private static final class PendingMarriageRequest {
        private final String requestId;
        private final UUID requesterUuid;
        private final String requesterName;
        private final String husbandName;
        private final UUID husbandUuid;
        private final String wifeName;
        private final UUID wifeUuid;
        private final String marriageDate;
        private final String notes;
        private final long createdAtMs;
        /**
         * The two acceptance flags are the only mutable fields; everything else is fixed when the
         * request is created.
         */
        private boolean husbandAccepted;
        private boolean wifeAccepted;

        private PendingMarriageRequest(
            String requestId,
            UUID requesterUuid,
            String requesterName,
            String husbandName,
            UUID husbandUuid,
            String wifeName,
            UUID wifeUuid,
            String marriageDate,
            String notes,
            long createdAtMs,
            boolean husbandAccepted,
            boolean wifeAccepted
        ) {
            this.requestId = requestId;
            this.requesterUuid = requesterUuid;
            this.requesterName = requesterName;
            this.husbandName = husbandName;
            this.husbandUuid = husbandUuid;
            this.wifeName = wifeName;
            this.wifeUuid = wifeUuid;
            this.marriageDate = marriageDate;
            this.notes = notes;
            this.createdAtMs = createdAtMs;
            this.husbandAccepted = husbandAccepted;
            this.wifeAccepted = wifeAccepted;
        }

        private boolean isHusband(class_3222 player) {
            if (player == null) {
                return false;
            }
            // The UUID is tried first. If it is missing or does not match, the name comparison
            // (case-insensitive) still decides, so a name match alone is enough.
            if (husbandUuid != null && husbandUuid.equals(player.method_5667())) {
                return true;
            }
            return husbandName.equalsIgnoreCase(player.method_5477().getString());
        }

        private boolean isWife(class_3222 player) {
            if (player == null) {
                return false;
            }
            if (wifeUuid != null && wifeUuid.equals(player.method_5667())) {
                return true;
            }
            return wifeName.equalsIgnoreCase(player.method_5477().getString());
        }
    }
    private record PlayerBountyState(
        UUID hunterId,
        String hunterName,
        UUID targetId,
        String targetName,
        boolean goldReward,
        int hunterRewardCount,
        int targetFailRewardCount,
        long expireTick,
        UUID restrainerId,
        String restrainerName,
        long captureStartTick,
        int struggleCount,
        long lastStruggleTick,
        double anchorX,
        double anchorY,
        double anchorZ,
        boolean followRestrainer,
        String qteKey,
        long qteExpireTick,
        UUID lastAttemptHunterId,
        String lastAttemptHunterName
    ) {
        private PlayerBountyState withCapture(
            UUID newRestrainerId,
            String newRestrainerName,
            long newCaptureStartTick,
            int newStruggleCount,
            long newLastStruggleTick,
            double newAnchorX,
            double newAnchorY,
            double newAnchorZ,
            boolean newFollowRestrainer,
            String newQteKey,
            long newQteExpireTick,
            UUID newLastAttemptHunterId,
            String newLastAttemptHunterName
        ) {
            // Null restrainer, QTE and last-hunter names are stored as "", so readers can compare
            // strings without null checks.
            return new PlayerBountyState(
                hunterId,
                hunterName,
                targetId,
                targetName,
                goldReward,
                hunterRewardCount,
                targetFailRewardCount,
                expireTick,
                newRestrainerId,
                newRestrainerName == null ? "" : newRestrainerName,
                newCaptureStartTick,
                newStruggleCount,
                newLastStruggleTick,
                newAnchorX,
                newAnchorY,
                newAnchorZ,
                newFollowRestrainer,
                newQteKey == null ? "" : newQteKey,
                newQteExpireTick,
                newLastAttemptHunterId,
                newLastAttemptHunterName == null ? "" : newLastAttemptHunterName
            );
        }

        private PlayerBountyState clearCapture(class_3222 target) {
            // The anchor moves to the target's current position, or keeps the old anchor when no
            // target is given.
            double x = target == null ? anchorX : target.method_23317();
            double y = target == null ? anchorY : target.method_23318();
            double z = target == null ? anchorZ : target.method_23321();
            // A capture start tick of -1 and a null restrainer mark "not captured"; struggle, QTE
            // and follow state are reset. The last attempting hunter is carried over so it
            // survives the release.
            return withCapture(null, "", -1L, 0, 0L, x, y, z, false, "", 0L, lastAttemptHunterId, lastAttemptHunterName);
        }
    }

    private void handleRadioUrlSet(RadioUrlSetC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 player = context.player();
        class_1799 radio = findRadioStackBySlot(player, payload.slot());
        if (radio.method_7960()) {
            player.method_43496(class_2561.method_43470("[RADIO] Radio pada slot asal tidak dijumpai."));
            return;
        }

        // The other radio settings are only written after the URL is accepted, so a rejected URL
        // leaves them as they were.
        boolean ok = RadioItem.setPlaylistUrl(radio, payload.url());
        if (!ok) {
            player.method_43496(class_2561.method_43470("[RADIO] URL tidak sah. Guna http:// atau https:// (playlist pisah dengan | , ;)"));
            return;
        }
        RadioItem.setPersonalMode(radio, payload.personalMode());
        RadioItem.setVolumePercent(radio, payload.volumePercent());
        RadioItem.setPublicRadiusMeters(radio, payload.publicRadiusMeters());
        RadioItem.setMusicEnabled(radio, payload.musicEnabled());
        RadioItem.setPlayAll(radio, payload.playAll());
        RadioItem.setSelectedIndex(radio, payload.selectedIndex());
        RadioItem.setLoopEnabled(radio, payload.loopEnabled());
        // Slot 40 is the offhand
        String portableStreamKey = "portable:" + player.method_5667() + ":" + (payload.slot() == 40 ? "off" : "main");

        String url = payload.url() == null ? "" : payload.url().trim();
        String playbackSpec = RadioItem.resolvePlaybackSpec(radio);
        // Music off and a blank URL both stop this hand's stream. With music on, a URL and the
        // radio powered off, no control message is sent at all.
        if (!payload.musicEnabled()) {
            player.field_13987.method_14364(new net.minecraft.class_2770(null, net.minecraft.class_3419.field_15247));
            sendRadioStreamControl(player, portableStreamKey, "stop", "", 0, false);
        } else if (url.isBlank()) {
            sendRadioStreamControl(player, portableStreamKey, "stop", "", 0, false);
        } else if (RadioItem.isPoweredOn(radio)) {
            sendRadioStreamControl(
                player,
                portableStreamKey,
                "play",
                playbackSpec,
                RadioItem.getVolumePercent(radio),
                payload.loopEnabled()
            );
        }
        // A negative queue index means nothing is queued. The queued spec is resolved from the raw
        // URL, not from the stored playback spec.
        if (payload.queueNextIndex() >= 0 && RadioItem.isPoweredOn(radio)) {
            String queued = resolvePlayableSpec(url, false, payload.queueNextIndex());
            if (!queued.isBlank()) {
                sendRadioStreamControl(
                    player,
                    portableStreamKey,
                    "queue_next",
                    queued,
                    RadioItem.getVolumePercent(radio),
                    payload.loopEnabled()
                );
            }
        }

        // The volume is read back from the item, so the message shows what was stored, which may
        // not be the requested value.
        int appliedVolume = RadioItem.getVolumePercent(radio);
        if (url.isBlank()) {
            player.method_43496(class_2561.method_43470(
                "[RADIO] Playlist URL dibuang. Mode: " + (payload.personalMode() ? "SOLO" : "PUBLIC") + " | Vol: " + appliedVolume + "% | Music: " + (payload.musicEnabled() ? "ON" : "OFF")
            ));
        } else {
            player.method_43496(class_2561.method_43470("[RADIO] Playlist URL disimpan. Mode: " + (payload.personalMode() ? "SOLO" : "PUBLIC") + " | Vol: " + appliedVolume + "% | Music: " + (payload.musicEnabled() ? "ON" : "OFF")));
        }
    }

    private void handleAdminRuntimeConfigAction(AdminRuntimeConfigActionC2SPayload payload, ServerPlayNetworking.Context context) {
        class_3222 source = context.player();
        // The level-2 check comes before any action is parsed, and a failed attempt is also
        // reported as suspicious activity.
        if (!source.method_5687(2)) {
            sendRuntimeConfigTo(source, false, "Access denied: admin only.");
            notifySuspiciousActivity(source, "Unauthorized admin runtime config access");
            return;
        }

        // A null action becomes "" and ends at "Unknown config action."
        String action = payload.action() == null ? "" : payload.action().trim().toLowerCase(Locale.ROOT);
        if (action.equals("request")) {
            sendRuntimeConfigTo(source, true, "Runtime config loaded.");
            return;
        }
        if (!action.equals("set")) {
            if (action.equals("event_control")) {
                String result = handleAdminEventControl(source, payload.key());
                sendRuntimeConfigTo(source, result != null, result == null ? "Unknown event control action." : result);
                return;
            }
            if (action.equals("set_7e_catalog")) {
                List<String> items = RuntimeConfigStore.parseCatalogCsv(payload.extra());
                RuntimeConfigStore.setSeveneCatalog(items);
                sendRuntimeConfigTo(source, true, "7E catalog updated (" + items.size() + " item).");
                return;
            }
            if (action.equals("set_tax")) {
                // At least six comma-separated fields are needed, in the order low, mid, rLow,
                // rMid, rHigh, dueDays; anything past the sixth is ignored.
                String[] raw = payload.extra() == null ? new String[0] : payload.extra().split(",");
                if (raw.length < 6) {
                    sendRuntimeConfigTo(source, false, "Tax config format invalid.");
                    return;
                }
                int low = parseIntSafe(raw[0]);
                int mid = parseIntSafe(raw[1]);
                int rLow = parseIntSafe(raw[2]);
                int rMid = parseIntSafe(raw[3]);
                int rHigh = parseIntSafe(raw[4]);
                int dueDays = parseIntSafe(raw[5]);
                // The season-enabled flag is taken from the current snapshot, so this action
                // changes only the numbers, never the on/off state.
                RuntimeConfigStore.setWeeklyTaxConfig(RuntimeConfigStore.snapshot().enableWeeklyTaxSeason(), low, mid, rLow, rMid, rHigh, dueDays);
                sendRuntimeConfigTo(source, true, "Tax 3-hari config updated.");
                return;
            }
            sendRuntimeConfigTo(source, false, "Unknown config action.");
            return;
        }

        // Side effects run only after the key is accepted. An invalid key changes nothing and
        // pushes nothing to players.
        boolean ok = RuntimeConfigStore.setToggle(payload.key(), payload.value());
        if (!ok) {
            sendRuntimeConfigTo(source, false, "Invalid config key.");
            return;
        }
        if ("allow_fly".equalsIgnoreCase(payload.key())) {
            applyConfiguredFlightToAll(source.method_51469().method_8503());
        }
        if ("idle_afk_timeout".equalsIgnoreCase(payload.key())) {
            applyConfiguredIdleAfkTimeout(source.method_51469().method_8503());
        }
        if ("disable_healing_from_food".equalsIgnoreCase(payload.key())) {
            applyConfiguredNaturalRegeneration(source.method_51469().method_8503());
        }
        // Name tags are reapplied after every successful set, whatever the key.
        applyNameTagsToOnlinePlayers(source.method_51469().method_8503());
        sendRuntimeConfigTo(source, true, "Runtime config updated.");
    }
}
