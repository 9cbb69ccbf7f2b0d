// Stand-in for Minecraft's Direction (net.minecraft.util.math.Direction): the six block faces.
package net.minecraft;

public enum class_2350 {
    field_11033("down", 0, -1, 0),
    field_11036("up", 0, 1, 0),
    field_11043("north", 0, 0, -1),
    field_11035("south", 0, 0, 1),
    field_11039("west", -1, 0, 0),
    field_11034("east", 1, 0, 0);

    private final String name;
    private final int dx, dy, dz;

    class_2350(String name, int dx, int dy, int dz) {
        this.name = name;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public int method_10148() {
        return dx;
    }

    public int method_10164() {
        return dy;
    }

    public int method_10165() {
        return dz;
    }

    public class_2350 method_10153() {
        return values()[ordinal() ^ 1];
    }

    public class_2351 method_10166() {
        return dx != 0 ? class_2351.field_11048 : dy != 0 ? class_2351.field_11052 : class_2351.field_11051;
    }

    // asRotation (added by joml): yaw of a horizontal face (south 0, west 90, north 180, east 270)
    public float method_10144() {
        // Up and down give 0 here, while Minecraft gives them 270, because its horizontal index of
        // -1 masked with 3 becomes 3.
        return dx != 0 ? 180 + 90 * dx : dz < 0 ? 180 : 0;
    }

    // rotateYClockwise: north -> east -> south -> west
    public class_2350 method_10170() {
        return switch (this) {
            case field_11043 -> field_11034;
            case field_11034 -> field_11035;
            case field_11035 -> field_11039;
            case field_11039 -> field_11043;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    @Override
    public String toString() {
        return name;
    }

    // Axis
    public enum class_2351 {
        field_11048, // X
        field_11052, // Y
        field_11051; // Z

        public boolean method_10179() {
            return this != field_11052;
        }
    }
}
