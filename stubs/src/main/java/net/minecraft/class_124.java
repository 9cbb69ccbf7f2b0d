// Stand-in for Minecraft's Formatting (net.minecraft.util.Formatting): chat colours and styles with their codes.
package net.minecraft;

public enum class_124 {
    field_1077("DARK_GREEN", '2', 0x00AA00),
    field_1079("DARK_RED", '4', 0xAA0000),
    field_1065("GOLD", '6', 0xFFAA00),
    field_1080("GRAY", '7', 0xAAAAAA),
    field_1060("GREEN", 'a', 0x55FF55),
    field_1075("AQUA", 'b', 0x55FFFF),
    field_1061("RED", 'c', 0xFF5555),
    field_1054("YELLOW", 'e', 0xFFFF55),
    field_1067("BOLD", 'l', null),
    field_1056("ITALIC", 'o', null);

    private final String name;
    private final char code;
    private final Integer colorValue;

    class_124(String name, char code, Integer colorValue) {
        this.name = name;
        this.code = code;
        this.colorValue = colorValue;
    }

    public boolean method_543() {
        return colorValue != null;
    }

    public Integer method_532() {
        return colorValue;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
