// Stand-in for Minecraft's BlockPos (net.minecraft.util.math.BlockPos): a block position with offsets and long packing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2338 extends class_2382 {

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    public class_2338 method_10062() {
        return this;
    }

    // asLong: 26 bits x, 26 bits z, 12 bits y (as the game packs it)
    public long method_10063() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public static class_2338 method_10092(long v) {
        return new class_2338((int) (v >> 38), (int) (v << 52 >> 52), (int) (v << 26 >> 38));
    }

    public class_2338 method_10069(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new class_2338(x + dx, y + dy, z + dz);
    }

    public class_2338 method_10081(class_2382 v) {
        return method_10069(v.method_10263(), v.method_10264(), v.method_10260());
    }

    public class_2338 method_10084() {
        return method_10069(0, 1, 0);
    }

    public class_2338 method_10074() {
        return method_10069(0, -1, 0);
    }

    public class_2338 method_10093(class_2350 d) {
        return method_10069(d.method_10148(), d.method_10164(), d.method_10165());
    }

    // iterate(minX, minY, minZ, maxX, maxY, maxZ), inclusive
    public static Iterable<class_2338> method_10094(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Builds a complete list of new positions with x fastest, then z, then y; the game's
        // version yields one reused mutable position lazily and steps y before z.
        List<class_2338> out = new ArrayList<>();
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) out.add(new class_2338(x, y, z));
            }
        }
        return out;
    }
}
