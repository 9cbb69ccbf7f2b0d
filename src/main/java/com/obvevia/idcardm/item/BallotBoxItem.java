package com.obvevia.idcardm.item;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;

/**
 * Block item for the ballot box. Placement and voting live in BallotBoxBlock and its block entity.
 */
public class BallotBoxItem extends class_1747 {
    public BallotBoxItem(class_2248 block, class_1792.class_1793 settings) {
        super(block, settings);
    }
}
