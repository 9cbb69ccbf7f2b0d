/*
 * Defines a thin wall-mounted punch card block with a FACING, one of four shapes that each sit 2
 * thick against the wall side, and a PunchCardBlockEntity at every position. Placement uses the
 * clicked face when it is horizontal and otherwise falls back to the context direction. The state
 * is kept only if method_9558 finds a supporting wall behind it. method_9559 runs the same test
 * again on every neighbour change and turns the block into field_10124's default state once that
 * support is gone.
 */
package com.obvevia.idcardm.block;

import com.obvevia.idcardm.IDCardM;
import com.obvevia.idcardm.block.entity.PunchCardBlockEntity;

import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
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
import net.minecraft.class_2753;
import net.minecraft.class_3726;
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

public final class PunchCardBlock extends class_2248 implements class_2343 {
    public static final class_2753 FACING = class_2741.field_12481;

    /**
     * Each shape lies on the side facing away from FACING: field_11043 covers z 14 to 16,
     * field_11035 covers z 0 to 2, field_11039 covers x 14 to 16, and field_11034 covers x 0 to 2.
     * There is a margin of 1 on the other two axes.
     */
    private static final class_265 SHAPE_NORTH = class_2248.method_9541(1.0D, 1.0D, 14.0D, 15.0D, 15.0D, 16.0D);
    private static final class_265 SHAPE_SOUTH = class_2248.method_9541(1.0D, 1.0D, 0.0D, 15.0D, 15.0D, 2.0D);
    private static final class_265 SHAPE_WEST = class_2248.method_9541(14.0D, 1.0D, 1.0D, 16.0D, 15.0D, 15.0D);
    private static final class_265 SHAPE_EAST = class_2248.method_9541(0.0D, 1.0D, 1.0D, 2.0D, 15.0D, 15.0D);

    public PunchCardBlock(class_4970.class_2251 properties) {
        super(properties);
        this.method_9590(this.field_10647.method_11664().method_11657(FACING, class_2350.field_11043));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING);
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        class_2350 clicked = context.method_8038();
        // Clicking a wall face, whose axis passes method_10179, uses that face directly. Clicking
        // a top or bottom face uses method_10153 of the context's method_8042 direction instead.
        class_2350 facing = clicked.method_10166().method_10179()
                ? clicked
                : context.method_8042().method_10153();
        class_2680 state = this.method_9564().method_11657(FACING, facing);
        // method_26184 tests the chosen state at the target position, and a null result refuses
        // the placement.
        return state.method_26184(context.method_8045(), context.method_8037()) ? state : null;
    }

    @Override
    protected boolean method_9558(class_2680 state, class_4538 level, class_2338 pos) {
        // The wall is the neighbour on the side opposite FACING. It has to pass method_26206 on
        // the face that points back along FACING.
        class_2350 attached = state.method_11654(FACING).method_10153();
        class_2338 wallPos = pos.method_10093(attached);
        return level.method_8320(wallPos).method_26206(level, wallPos, state.method_11654(FACING));
    }

    @Override
    protected class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighborState, class_1936 level, class_2338 pos, class_2338 neighborPos) {
        // Support is checked again on a change from any direction, not only from the wall side,
        // and losing it swaps the card for field_10124's default state.
        return method_9558(state, level, pos) ? state : class_2246.field_10124.method_9564();
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        // Any value outside the four listed falls back to SHAPE_NORTH.
        return switch (state.method_11654(FACING)) {
            case field_11043 -> SHAPE_NORTH;
            case field_11035 -> SHAPE_SOUTH;
            case field_11039 -> SHAPE_WEST;
            case field_11034 -> SHAPE_EAST;
            default -> SHAPE_NORTH;
        };
    }

    @Override
    protected class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        // Collision reuses the per-facing outline, so the two shapes always match.
        return method_9530(state, level, pos, context);
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new PunchCardBlockEntity(pos, state);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
        return type == IDCardM.PUNCH_CARD_BLOCK_ENTITY ? (lvl, pos, currentState, be) -> {
        } : null;
    }
}
