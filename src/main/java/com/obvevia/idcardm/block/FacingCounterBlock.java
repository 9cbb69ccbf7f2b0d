/*
 * A block whose only state is FACING, set from the placement context. Placement is refused when
 * the block below is also a FacingCounterBlock, so counters cannot be stacked, and also when the
 * cell above cannot be replaced in this context. TeleportTerminalBlock extends this class and
 * inherits both rules.
 */
package com.obvevia.idcardm.block;

import net.minecraft.class_1750;
import net.minecraft.class_2248;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2753;
import net.minecraft.class_4970;

public class FacingCounterBlock extends class_2248 {
    public static final class_2753 FACING = class_2741.field_12481;

    public FacingCounterBlock(class_4970.class_2251 properties) {
        super(properties);
        this.method_9590(this.field_10647.method_11664().method_11657(FACING, class_2350.field_11043));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING);
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // The instanceof check also matches subclasses such as TeleportTerminalBlock, so no
        // counter of any kind can sit on top of another.
        class_2680 below = context.method_8045().method_8320(context.method_8037().method_10074());
        if (below.method_26204() instanceof FacingCounterBlock) {
            return null;
        }
        // The cell above must pass method_26166 for this same context, otherwise the placement is
        // refused.
        if (!context.method_8045().method_8320(context.method_8037().method_10084()).method_26166(context)) {
            return null;
        }
        return this.method_9564().method_11657(FACING, context.method_8042().method_10153());
    }
}
