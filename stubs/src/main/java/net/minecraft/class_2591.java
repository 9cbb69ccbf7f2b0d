// Stand-in for Minecraft's BlockEntityType (net.minecraft.block.entity.BlockEntityType): a kind of block entity and its factory.
package net.minecraft;

public final class class_2591<T extends class_2586> {
    public static final class_2591<class_2625> field_11911 = class_2378.method_10230(class_7923.field_41181,
            class_2960.method_60655("minecraft", "sign"), class_2592.method_20528(class_2625::new, class_2246.field_10121).method_11034(null));

    private final class_5559<? extends T> factory;

    private class_2591(class_5559<? extends T> factory) {
        this.factory = factory;
    }

    // instantiate: a new block entity of this type.
    public T method_11032(class_2338 pos, class_2680 state) {
        return factory.create(pos, state);
    }

    // BlockEntityType.BlockEntityFactory
    @FunctionalInterface
    public interface class_5559<T extends class_2586> {
        T create(class_2338 pos, class_2680 state);
    }

    // BlockEntityType.Builder
    public static final class class_2592<T extends class_2586> {
        private final class_5559<? extends T> factory;

        private class_2592(class_5559<? extends T> factory) {
            this.factory = factory;
        }

        // The blocks are those whose BlockEntityProvider makes this type; nothing here asks the type about them.
        public static <T extends class_2586> class_2592<T> method_20528(class_5559<? extends T> factory, class_2248... blocks) {
            return new class_2592<>(factory);
        }

        // The data-fixer type argument is unused here (the mod passes null).
        public class_2591<T> method_11034(Object type) {
            return new class_2591<>(factory);
        }
    }
}
