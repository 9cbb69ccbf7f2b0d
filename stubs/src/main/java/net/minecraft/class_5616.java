// Stand-in for Minecraft's BlockEntityRendererFactories (net.minecraft.client.render.block.entity.
// BlockEntityRendererFactories): the registry of renderer factories by block entity type (host reads FACTORIES).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_5616 {
    public static final Map<class_2591<?>, class_5614<?>> FACTORIES = new LinkedHashMap<>();

    public static <T extends class_2586> void method_32144(class_2591<? extends T> type, class_5614<T> factory) {
        FACTORIES.put(type, factory);
    }

    // Host: a renderer for the given type, made with the client's text renderer (null if none is registered).
    @SuppressWarnings("unchecked")
    public static <T extends class_2586> class_827<T> create(class_2591<T> type) {
        class_5614<T> f = (class_5614<T>) FACTORIES.get(type);
        return f == null ? null : f.create(new class_5614.class_5615(class_310.method_1551().field_1772));
    }
}
