/*
 * Defines a ballot box block whose state holds a FACING and a FILL_LEVEL from 0 to 3, and which
 * both the default state and placement set to field_11043 and 0. Both shape methods return the
 * same fixed SHAPE, whatever the state. Every position gets a BallotBoxBlockEntity. Ticking is
 * passed to BallotBoxBlockEntity.serverTick, but only for this block's own entity type and only on
 * a class_3218 level.
 */
package com.obvevia.idcardm.block;

import com.obvevia.idcardm.IDCardM;
import com.obvevia.idcardm.block.entity.BallotBoxBlockEntity;

import net.minecraft.class_1750;
import net.minecraft.class_1922;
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
import net.minecraft.class_2753;
import net.minecraft.class_2758;
import net.minecraft.class_3218;
import net.minecraft.class_3726;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

public final class BallotBoxBlock extends class_2248 implements class_2343 {
    public static final class_2753 FACING = class_2741.field_12481;
    /**
     * Four levels, 0 to 3 inclusive; placement always starts a box at 0.
     */
    public static final class_2758 FILL_LEVEL = class_2758.method_11867("fill_level", 0, 3);

    /**
     * Inset by 1 on each x and z side (1 to 15) while spanning the full height 0 to 16, so the box
     * is slightly narrower than a full cube but just as tall.
     */
    private static final class_265 SHAPE = class_2248.method_9541(1.0D, 0.0D, 1.0D, 15.0D, 16.0D, 15.0D);

    public BallotBoxBlock(class_4970.class_2251 properties) {
        super(properties);
        // The default state names both properties that method_9515 registers: FACING at
        // field_11043 and FILL_LEVEL at 0.
        this.method_9590(this.field_10647.method_11664()
                .method_11657(FACING, class_2350.field_11043)
                .method_11657(FILL_LEVEL, 0));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING, FILL_LEVEL);
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // Facing comes from method_10153 of the context's method_8042 direction. FILL_LEVEL is
        // reset to 0 so that a newly placed box never starts partly filled.
        return this.method_9564()
                .method_11657(FACING, context.method_8042().method_10153())
                .method_11657(FILL_LEVEL, 0);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    protected class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new BallotBoxBlockEntity(pos, state);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
        // This is an identity check against the registered type, so any other block-entity type
        // gets no ticker at all.
        if (type != IDCardM.BALLOT_BOX_BLOCK_ENTITY) {
            return null;
        }

        // The same lambda is returned on both sides, but the instanceof checks mean serverTick
        // runs only when the level is a class_3218 and the entity is a BallotBoxBlockEntity.
        return (lvl, pos, currentState, be) -> {
            if (lvl instanceof class_3218 serverLevel && be instanceof BallotBoxBlockEntity ballotBox) {
                BallotBoxBlockEntity.serverTick(serverLevel, pos, currentState, ballotBox);
            }
        };
    }
}
