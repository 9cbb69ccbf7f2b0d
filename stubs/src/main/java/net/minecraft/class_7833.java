// Stand-in for Minecraft's RotationAxis (net.minecraft.util.math.RotationAxis): rotations about an axis as JOML
// quaternions.
package net.minecraft;

import org.joml.Quaternionf;

@FunctionalInterface
public interface class_7833 {
    // POSITIVE_Y
    class_7833 field_40716 = rad -> new Quaternionf().rotationY(rad);

    Quaternionf rotation(float rad);

    default Quaternionf rotationDegrees(float deg) {
        return rotation((float) Math.toRadians(deg));
    }
}
