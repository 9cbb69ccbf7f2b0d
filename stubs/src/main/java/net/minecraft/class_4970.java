// Stand-in for Minecraft's AbstractBlock (net.minecraft.block.AbstractBlock): block settings and the overridable block hooks.
package net.minecraft;

import java.util.Map;

public abstract class class_4970 {
    protected final class_2251 field_23155;

    public class_4970(class_2251 settings) {
        this.field_23155 = settings;
    }

    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        return class_1269.field_5811;
    }

    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return new class_265(new class_238(0, 0, 0, 1, 1, 1));
    }

    /**
     * The collision shape here always equals the outline shape, because these settings have no way
     * to turn collision off as the game's can.
     */
    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return method_9530(state, world, pos, context);
    }

    protected boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
        return true;
    }

    protected class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighborState, class_1936 world, class_2338 pos, class_2338 neighborPos) {
        return state;
    }

    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    protected void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean notify) {
    }

    // Default: a block entity goes away when its block is replaced by another block.
    protected void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        if (state.method_31709() && !state.method_27852(newState.method_26204())) world.method_8544(pos);
    }

    // AbstractBlock.Settings
    public static class class_2251 {
        boolean replaceable, air;

        public static class_2251 method_9637() {
            return new class_2251();
        }

        // Map colour, strength and sounds: nothing here reads them.
        public class_2251 method_31710(class_3620 color) {
            return this;
        }

        public class_2251 method_9632(float strength) {
            return this;
        }

        // nonOpaque only changes rendering and light, which do not exist here.
        public class_2251 method_22488() {
            return this;
        }

        public class_2251 method_9626(class_2498 sounds) {
            return this;
        }

        public class_2251 method_51371() {
            replaceable = true;
            return this;
        }

        public class_2251 method_26250() {
            air = true;
            return this;
        }
    }

    // AbstractBlock.AbstractBlockState: state-side entry points that forward to the block.
    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) {
            super(block, entries);
        }

        private class_2680 self() {
            return (class_2680) this;
        }

        public class_2248 method_26204() {
            return field_24739;
        }

        public boolean method_27852(class_2248 block) {
            return field_24739 == block;
        }

        public boolean method_26215() {
            return field_24739.field_23155.air;
        }

        public boolean method_45474() {
            return field_24739.field_23155.replaceable;
        }

        /**
         * Minecraft also refuses when the held stack is this block's own item; in this stub only
         * the replaceable flag decides.
         */
        public boolean method_26166(class_1750 context) {
            return method_45474();
        }

        public boolean method_31709() {
            return field_24739 instanceof class_2343;
        }

        public boolean method_26184(class_4538 world, class_2338 pos) {
            return field_24739.method_9558(self(), world, pos);
        }

        // True when the collision box covers the whole face on that side.
        public boolean method_26206(class_1922 world, class_2338 pos, class_2350 side) {
            if (method_26215()) return false;
            // Only the bounding box of the collision shape is tested, so a hollow or L-shaped box
            // that spans the face counts as full here, while the game compares the actual face
            // shape.
            class_238 b = field_24739.method_9549(self(), world, pos, class_3726.method_16194()).method_1107();
            boolean x = b.field_1323 <= 0 && b.field_1320 >= 1, y = b.field_1322 <= 0 && b.field_1325 >= 1;
            boolean z = b.field_1321 <= 0 && b.field_1324 >= 1;
            int dx = side.method_10148(), dy = side.method_10164(), dz = side.method_10165();
            if (dx != 0) return y && z && (dx > 0 ? b.field_1320 >= 1 : b.field_1323 <= 0);
            if (dy != 0) return x && z && (dy > 0 ? b.field_1325 >= 1 : b.field_1322 <= 0);
            return x && y && (dz > 0 ? b.field_1324 >= 1 : b.field_1321 <= 0);
        }

        public class_1269 method_55781(class_1937 world, class_1657 player, class_3965 hit) {
            return field_24739.method_55766(self(), world, hit.method_17777(), player, hit);
        }

        public void method_26182(class_1937 world, class_2338 pos, class_2680 oldState, boolean notify) {
            field_24739.method_9615(self(), world, pos, oldState, notify);
        }

        public void method_26197(class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
            field_24739.method_9536(self(), world, pos, newState, moved);
        }
    }
}
