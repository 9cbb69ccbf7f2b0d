// Stand-in for Minecraft's DyedColorComponent (net.minecraft.component.type.DyedColorComponent): a leather dye colour.
package net.minecraft;

/**
 * Minecraft's version is a record with rgb and showInTooltip accessors; this stub has neither
 * accessor, so its colour and tooltip flag cannot be read back.
 */
public final class class_9282 {
    private final int rgb;
    private final boolean showInTooltip;

    public class_9282(int rgb, boolean showInTooltip) {
        this.rgb = rgb;
        this.showInTooltip = showInTooltip;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_9282 d && d.rgb == rgb && d.showInTooltip == showInTooltip;
    }

    @Override
    public int hashCode() {
        return rgb * 2 + (showInTooltip ? 1 : 0);
    }
}
