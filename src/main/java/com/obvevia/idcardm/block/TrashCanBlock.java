/*
 * Defines a trash can block with a single boolean FULL, false by default, and no facing, so the
 * block looks the same from every side. Outline and collision both return one fixed SHAPE, and the
 * class has no block entity and no placement or interaction code.
 */
package com.obvevia.idcardm.block;

import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

public final class TrashCanBlock extends class_2248 {
    public static final class_2746 FULL = class_2746.method_11825("full");
    /**
     * Spans 2 to 14 on x and z and 0 to 13 in height, so it is narrower than a full cube and 3
     * units shorter.
     */
    private static final class_265 SHAPE = class_2248.method_9541(2.0D, 0.0D, 2.0D, 14.0D, 13.0D, 14.0D);

    public TrashCanBlock(class_4970.class_2251 properties) {
        super(properties);
        // Only FULL is registered, so the default state is simply FULL set to false.
        this.method_9590(this.field_10647.method_11664().method_11657(FULL, false));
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
        builder.method_11667(FULL);
    }
}
