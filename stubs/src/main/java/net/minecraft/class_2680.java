// Stand-in for Minecraft's BlockState (net.minecraft.block.BlockState): a block with its property values.
package net.minecraft;

import java.util.Map;

public class class_2680 extends class_4970.class_4971 {
    public class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) {
        super(block, entries);
    }
}
