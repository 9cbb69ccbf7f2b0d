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

}
