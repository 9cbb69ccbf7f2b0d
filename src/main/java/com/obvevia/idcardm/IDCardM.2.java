package com.obvevia.idcardm;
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
import com.obvevia.idcardm.item.GovernmentTabletItem;
import com.obvevia.idcardm.item.ReaLocationMarkerItem;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_7923;

/**
 * Holds the mod's static registrations. The JVM runs the field initializers below once, top to
 * bottom, when this class is first initialized, so every registration call happens then and in
 * declaration order. A field that reads another must stay below it: Java rejects a simple-name
 * read of a field declared further down, and a qualified IDCardM read would see null.
 */
public class IDCardM implements ModInitializer {

    /**
     * Every id in this class uses the "idcardm" namespace. The string passed to
     * GovernmentTabletItem is a separate key and need not equal the id path: this item is
     * "idm_tablet" but passes "menu". Changing the key changes only what GovernmentTabletItem
     * receives, not the id. IDM_TABLET is also the icon of IDCARDM_TAB, so renaming or removing it
     * affects that field too.
     */
    public static final class_1792 IDM_TABLET = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("idcardm", "idm_tablet"),
            new GovernmentTabletItem("menu", new class_1792.class_1793().method_7889(1)));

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

}
