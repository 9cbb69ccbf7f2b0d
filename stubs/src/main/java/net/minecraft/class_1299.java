// Stand-in for Minecraft's EntityType (net.minecraft.entity.EntityType): an id, a size and a factory for its entities.
package net.minecraft;

public class class_1299<T extends class_1297> {
    // EntityFactory: builds an entity of a type in a world.
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }

    public static final class_1299<class_1657> field_6097 = reg(new class_1299<>("minecraft:player", null, 0.6F, 1.8F));
    public static final class_1299<class_1542> field_6052 = reg(new class_1299<>("minecraft:item", null, 0.25F, 0.25F));

    private final String id;
    private final class_4049<T> factory;
    public final float width, height;

    public class_1299(String id, class_4049<T> factory, float width, float height) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends class_1297> class_1299<T> reg(class_1299<T> type) {
        return class_2378.method_10230(class_7923.field_41177, class_2960.method_60654(type.id), type);
    }

    // For the host: a plain entity type with this id (e.g. "automobility:automobile"), registered in Registries.ENTITY_TYPE.
    public static class_1299<class_1297> register(String id, float width, float height) {
        return reg(new class_1299<>(id, class_1297::new, width, height));
    }

    public String method_5882() {
        return "entity." + id.replace(':', '.');
    }

    public T method_5883(class_1937 world) {
        return factory == null ? null : factory.create(this, world);
    }

    @Override
    public String toString() {
        return id;
    }
}
