// Stand-in for Minecraft's Box (net.minecraft.util.math.Box): an axis-aligned box.
package net.minecraft;

import java.util.Optional;

public class class_238 {
    public final double field_1323, field_1322, field_1321; // minX, minY, minZ
    public final double field_1320, field_1325, field_1324; // maxX, maxY, maxZ

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        field_1323 = Math.min(x1, x2);
        field_1322 = Math.min(y1, y2);
        field_1321 = Math.min(z1, z2);
        field_1320 = Math.max(x1, x2);
        field_1325 = Math.max(y1, y2);
        field_1324 = Math.max(z1, z2);
    }

    public class_238 method_1009(double x, double y, double z) {
        return new class_238(field_1323 - x, field_1322 - y, field_1321 - z, field_1320 + x, field_1325 + y, field_1324 + z);
    }

    public class_238 method_1014(double d) {
        return method_1009(d, d, d);
    }

    // stretch: grows the box in the direction of the vector
    public class_238 method_18804(class_243 v) {
        double x = v.field_1352, y = v.field_1351, z = v.field_1350;
        return new class_238(field_1323 + Math.min(x, 0), field_1322 + Math.min(y, 0), field_1321 + Math.min(z, 0),
                field_1320 + Math.max(x, 0), field_1325 + Math.max(y, 0), field_1324 + Math.max(z, 0));
    }

    public class_243 method_1005() {
        return new class_243((field_1323 + field_1320) / 2, (field_1322 + field_1325) / 2, (field_1321 + field_1324) / 2);
    }

    public boolean method_994(class_238 b) {
        return field_1323 < b.field_1320 && field_1320 > b.field_1323 && field_1322 < b.field_1325 && field_1325 > b.field_1322
                && field_1321 < b.field_1324 && field_1324 > b.field_1321;
    }

    // raycast: first point where the segment from->to enters the box (slab method)
    public Optional<class_243> method_992(class_243 from, class_243 to) {
        double[] o = {from.field_1352, from.field_1351, from.field_1350};
        double[] d = {to.field_1352 - o[0], to.field_1351 - o[1], to.field_1350 - o[2]};
        double[] lo = {field_1323, field_1322, field_1321}, hi = {field_1320, field_1325, field_1324};
        // A segment that starts inside the box returns its start point here, because t0 stays 0;
        // the game's raycast returns empty there, since the segment never enters through a face.
        double t0 = 0, t1 = 1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (o[i] < lo[i] || o[i] > hi[i]) return Optional.empty();
                continue;
            }
            double a = (lo[i] - o[i]) / d[i], b = (hi[i] - o[i]) / d[i];
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
            if (t0 > t1) return Optional.empty();
        }
        return Optional.of(new class_243(o[0] + d[0] * t0, o[1] + d[1] * t0, o[2] + d[2] * t0));
    }
}
