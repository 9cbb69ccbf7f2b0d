// Stand-in for Minecraft's Formatting (net.minecraft.util.Formatting): chat colours and styles.
package net.minecraft;

public enum class_124 {
    field_1077(0x00AA00), // DARK_GREEN
    field_1079(0xAA0000), // DARK_RED
    field_1065(0xFFAA00), // GOLD
    field_1080(0xAAAAAA), // GRAY
    field_1060(0x55FF55), // GREEN
    field_1075(0x55FFFF), // AQUA
    field_1061(0xFF5555), // RED
    field_1054(0xFFFF55), // YELLOW
    field_1067(null), // BOLD
    field_1056(null); // ITALIC

    private final Integer colorValue;

    class_124(Integer colorValue) {
        this.colorValue = colorValue;
    }

    public boolean method_543() {
        return colorValue != null;
    }

    public Integer method_532() {
        return colorValue;
    }
}
