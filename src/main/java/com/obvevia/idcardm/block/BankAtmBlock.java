/*
 * Defines a bank ATM block whose state holds a boolean FULL and a FACING, with no block entity and
 * no interaction code of its own. Both shape methods return one inset SHAPE, and placement starts
 * with FULL set to false and the facing taken from the placement context.
 */
package com.obvevia.idcardm.block;

import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2753;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

public final class BankAtmBlock extends class_2248 {
    public static final class_2746 FULL = class_2746.method_11825("full");
    public static final class_2753 FACING = class_2741.field_12481;

    /**
     * Inset by 1 on the x and z sides (1 to 15) and full height (0 to 16), the same box that the
     * ballot box uses.
     */
    private static final class_265 SHAPE = class_2248.method_9541(1.0D, 0.0D, 1.0D, 15.0D, 16.0D, 15.0D);

    public BankAtmBlock(class_4970.class_2251 properties) {
        super(properties);
        this.method_9590(this.field_10647.method_11664()
                .method_11657(FULL, false)
                .method_11657(FACING, class_2350.field_11043));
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
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FULL, FACING);
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // FULL is reset to false here, so a newly placed ATM never starts full. The facing is
        // method_10153 of the context's method_8042 direction.
        return this.method_9564()
                .method_11657(FULL, false)
                .method_11657(FACING, context.method_8042().method_10153());
    }
}
