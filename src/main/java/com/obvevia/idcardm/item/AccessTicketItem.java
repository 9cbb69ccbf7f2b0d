package com.obvevia.idcardm.item;

import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

/**
 * Terminal ticket or pass. Only presentation lives here: two coloured tooltip lines and an
 * optional glint. IDCardM checks and consumes tickets by item identity.
 */
public class AccessTicketItem extends class_1792 {
    private final String lineA;
    private final String lineB;
    private final int lineAColor;
    private final int lineBColor;
    private final boolean glint;

    public AccessTicketItem(class_1792.class_1793 settings, String lineA, String lineB, int lineAColor, int lineBColor, boolean glint) {
        super(settings);
        this.lineA = lineA;
        this.lineB = lineB;
        this.lineAColor = lineAColor;
        this.lineBColor = lineBColor;
        this.glint = glint;
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltipComponents, class_1836 tooltipFlag) {
        super.method_7851(stack, context, tooltipComponents, tooltipFlag);
        // Colours are plain RGB, e.g. 9300991 = 0x8DEBFF.
        if (lineA != null && !lineA.isBlank()) {
            tooltipComponents.add(class_2561.method_43470(lineA).method_54663(lineAColor));
        }
        if (lineB != null && !lineB.isBlank()) {
            tooltipComponents.add(class_2561.method_43470(lineB).method_54663(lineBColor));
        }
    }

    @Override
    public boolean method_7886(class_1799 stack) {
        return glint || super.method_7886(stack);
    }
}
