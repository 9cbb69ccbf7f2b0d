/*
 * Builds a 4x4 upright billboard out of sixteen copies of one block. Each part records its column
 * and row in PART_X and PART_Y, and only the part at (0,0) is the CONTROLLER that owns an
 * ElectionBillboardBlockEntity and a ticker. Placement first checks that all sixteen cells are
 * replaceable, and then placeStructure writes every cell on the server. Breaking any part makes
 * removeStructure work back to the origin from that part's coordinates and clear the rest, while
 * REMOVAL_GUARD stops the cascade from starting again. PHASE mirrors a status string through
 * resolvePhaseOrdinal, and syncWholeStructure pushes it to every part.
 */
package com.obvevia.idcardm.block;

import com.obvevia.idcardm.IDCardM;
import com.obvevia.idcardm.block.entity.ElectionBillboardBlockEntity;

import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2753;
import net.minecraft.class_2758;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

public final class ElectionBillboardBlock extends class_2248 implements class_2343 {
    public static final class_2753 FACING = class_2741.field_12481;
    /**
     * Values 0 to 4 match what resolvePhaseOrdinal returns: 0 for a missing or unknown status,
     * then 1 to 4 for nomination, manifesto, voting and finished.
     */
    public static final class_2758 PHASE = class_2758.method_11867("phase", 0, 4);
    /**
     * The column within the grid, counted from the controller along the facing's method_10170
     * direction. controllerOrigin subtracts this value to find column 0.
     */
    public static final class_2758 PART_X = class_2758.method_11867("part_x", 0, 3);
    /**
     * The row within the grid, counted upward from the controller.
     */
    public static final class_2758 PART_Y = class_2758.method_11867("part_y", 0, 3);
    public static final class_2746 CONTROLLER = class_2746.method_11825("controller");

    /**
     * Two slabs 2 thick, centred from 7 to 9. This one is wide along x and thin along z, and
     * usesEastWestShape chooses it for every facing other than field_11034 and field_11039.
     */
    private static final class_265 SHAPE_NORTH_SOUTH = class_2248.method_9541(0.0D, 0.0D, 7.0D, 16.0D, 16.0D, 9.0D);
    private static final class_265 SHAPE_EAST_WEST = class_2248.method_9541(7.0D, 0.0D, 0.0D, 9.0D, 16.0D, 16.0D);
    /**
     * Set for the current thread while removeStructure runs. Removing each other part calls
     * method_9536 on that part, and this flag stops those nested calls from starting another full
     * teardown.
     */
    private static final ThreadLocal<Boolean> REMOVAL_GUARD = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public ElectionBillboardBlock(class_4970.class_2251 properties) {
        super(properties);
        this.method_9590(this.field_10647.method_11664()
                .method_11657(FACING, class_2350.field_11043)
                .method_11657(PHASE, 0)
                .method_11657(PART_X, 0)
                .method_11657(PART_Y, 0)
                .method_11657(CONTROLLER, true));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING, PHASE, PART_X, PART_Y, CONTROLLER);
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        class_2350 facing = context.method_8042().method_10153();
        // Returning null refuses the placement when any of the sixteen cells, including the
        // clicked one, fails method_45474.
        if (!canPlaceStructure(context.method_8045(), context.method_8037(), facing)) {
            return null;
        }
        return this.method_9564()
                .method_11657(FACING, facing)
                .method_11657(PHASE, 0)
                .method_11657(PART_X, 0)
                .method_11657(PART_Y, 0)
                .method_11657(CONTROLLER, true);
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        // Clients return here, so the fifteen extra parts are only ever written by the server.
        if (level.method_8608()) {
            return;
        }
        placeStructure((class_3218) level, pos, state);
    }

    @Override
    protected boolean method_9558(class_2680 state, class_4538 level, class_2338 pos) {
        // Every position is accepted without checking any neighbour, so a part never fails this
        // test because of what is around it.
        return true;
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return usesEastWestShape(state) ? SHAPE_EAST_WEST : SHAPE_NORTH_SOUTH;
    }

    @Override
    protected class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return usesEastWestShape(state) ? SHAPE_EAST_WEST : SHAPE_NORTH_SOUTH;
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // Only the controller gets a block entity. The other fifteen parts return null and hold no
        // billboard data.
        return state.method_11654(CONTROLLER) ? new ElectionBillboardBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
        // Non-controller parts also get no ticker, which matches method_10123 giving them no
        // entity.
        if (type != IDCardM.ELECTION_BILLBOARD_BLOCK_ENTITY || !state.method_11654(CONTROLLER)) {
            return null;
        }

        return (lvl, pos, currentState, be) -> {
            if (lvl instanceof class_3218 serverLevel && be instanceof ElectionBillboardBlockEntity billboard) {
                ElectionBillboardBlockEntity.serverTick(serverLevel, pos, currentState, billboard);
            }
        };
    }

    @Override
    protected void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
        // A replacement by the same block, such as a PHASE write from syncWholeStructure, is not a
        // removal, so the structure is left as it is.
        if (state.method_27852(newState.method_26204())) {
            super.method_9536(state, level, pos, newState, movedByPiston);
            return;
        }

        // Only the first method_9536 on a thread tears down the structure. The method_8650 calls
        // inside removeStructure arrive back here for each other part while the flag is true, and
        // those calls go straight to super.
        if (!level.field_9236 && !REMOVAL_GUARD.get()) {
            REMOVAL_GUARD.set(Boolean.TRUE);
            try {
                removeStructure(level, pos, state);
            } finally {
                REMOVAL_GUARD.set(Boolean.FALSE);
            }
        }
        super.method_9536(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hitResult) {
        // The client reports field_5812 without doing anything else; only the server sends the
        // status.
        if (level.field_9236) {
            return class_1269.field_5812;
        }

        // Clicking any of the sixteen parts, not just the controller, sends the status, provided
        // the player is a class_3222.
        if (player instanceof class_3222 serverPlayer) {
            IDCardM.sendElectionBillboardStatus(serverPlayer);
        }
        return class_1269.field_21466;
    }

    /**
     * Null, blank and unrecognised strings all map to 0. The match is case-sensitive: "voting"
     * gives 3, while "Voting" gives 0.
     */
    public static int resolvePhaseOrdinal(String status) {
        if (status == null || status.isBlank()) {
            return 0;
        }
        return switch (status) {
            case "nomination" -> 1;
            case "manifesto" -> 2;
            case "voting" -> 3;
            case "finished" -> 4;
            default -> 0;
        };
    }

    /**
     * Walks the same 4x4 grid as placeStructure, starting from the controller's FACING, and writes
     * the phase to each cell that still holds this block. Replaced cells are skipped, and cells
     * already at the phase are not written. controllerPos must be the (0,0) part, because every
     * offset is measured from it.
     */
    public static void syncWholeStructure(class_1936 level, class_2338 controllerPos, class_2680 controllerState, int phase) {
        class_2350 facing = controllerState.method_11654(FACING);

        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                class_2338 currentPos = controllerPos.method_10081(relativeOffset(facing, x, y));
                class_2680 currentState = level.method_8320(currentPos);
                if (!currentState.method_27852(IDCardM.ELECTION_BILLBOARD_BLOCK)) {
                    continue;
                }
                if (currentState.method_11654(PHASE) != phase) {
                    level.method_8652(currentPos, currentState.method_11657(PHASE, phase), 3);
                }
            }
        }
    }

    /**
     * Writes all sixteen cells, the origin included, as copies of the controller state so that
     * FACING carries over. Only x 0, y 0 keeps CONTROLLER true. Whatever was in each cell is
     * overwritten; canPlaceStructure ran at placement.
     */
    private static void placeStructure(class_3218 level, class_2338 origin, class_2680 controllerState) {
        class_2350 facing = controllerState.method_11654(FACING);
        int phase = controllerState.method_11654(PHASE);

        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                class_2338 targetPos = origin.method_10081(relativeOffset(facing, x, y));
                class_2680 partState = controllerState
                        .method_11657(PART_X, x)
                        .method_11657(PART_Y, y)
                        .method_11657(CONTROLLER, x == 0 && y == 0)
                        .method_11657(PHASE, phase);
                if (targetPos.equals(origin)) {
                    level.method_8652(targetPos, partState, 3);
                } else {
                    level.method_8652(targetPos, partState, 3);
                }
            }
        }
    }

    /**
     * Works from any broken part. controllerOrigin turns its PART_X and PART_Y back into the (0,0)
     * position. Every other cell in the grid that still holds this block is then removed with
     * method_8650, while the broken cell itself is skipped.
     */
    private static void removeStructure(class_1937 level, class_2338 brokenPos, class_2680 brokenState) {
        class_2338 origin = controllerOrigin(brokenPos, brokenState);
        class_2350 facing = brokenState.method_11654(FACING);

        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                class_2338 targetPos = origin.method_10081(relativeOffset(facing, x, y));
                if (targetPos.equals(brokenPos)) {
                    continue;
                }
                class_2680 targetState = level.method_8320(targetPos);
                if (targetState.method_27852(IDCardM.ELECTION_BILLBOARD_BLOCK)) {
                    level.method_8650(targetPos, false);
                }
            }
        }
    }

    /**
     * Stops at the first of the sixteen cells that fails method_45474.
     */
    private static boolean canPlaceStructure(class_1937 level, class_2338 origin, class_2350 facing) {
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                class_2338 targetPos = origin.method_10081(relativeOffset(facing, x, y));
                if (!level.method_8320(targetPos).method_45474()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Example: a part with PART_X 2 and PART_Y 3 sits 2 steps along the column direction and 3 up
     * from the origin, so the origin is found by moving -2 and -3.
     */
    private static class_2338 controllerOrigin(class_2338 brokenPos, class_2680 brokenState) {
        class_2350 facing = brokenState.method_11654(FACING);
        int partX = brokenState.method_11654(PART_X);
        int partY = brokenState.method_11654(PART_Y);
        return brokenPos.method_10081(relativeOffset(facing, -partX, -partY));
    }

    /**
     * Columns run along facing.method_10170() and rows run straight up. Example: if that direction
     * has method_10148 1 and method_10165 0, part (2, 3) is offset by (2, 3, 0).
     */
    private static class_2338 relativeOffset(class_2350 facing, int partX, int y) {
        class_2350 right = facing.method_10170();
        return new class_2338(
                right.method_10148() * partX,
                y,
                right.method_10165() * partX);
    }

    /**
     * Only field_11034 and field_11039 use the slab that is thin along x; every other facing falls
     * back to the north-south slab.
     */
    private static boolean usesEastWestShape(class_2680 state) {
        class_2350 facing = state.method_11654(FACING);
        return facing == class_2350.field_11034 || facing == class_2350.field_11039;
    }
}
