// Stand-in for Minecraft's GameOptions (net.minecraft.client.option.GameOptions): the default key bindings the mod
// reads (GLFW codes) and the hidden-HUD flag.
package net.minecraft;

public class class_315 {
    public final class_304 field_1894 = new class_304("key.forward", 87, "key.categories.movement");
    public final class_304 field_1913 = new class_304("key.left", 65, "key.categories.movement");
    public final class_304 field_1881 = new class_304("key.back", 83, "key.categories.movement");
    public final class_304 field_1849 = new class_304("key.right", 68, "key.categories.movement");
    public final class_304 field_1903 = new class_304("key.jump", 32, "key.categories.movement");
    public final class_304 field_1832 = new class_304("key.sneak", 340, "key.categories.movement");
    public final class_304 field_1867 = new class_304("key.sprint", 341, "key.categories.movement");
    public final class_304 field_1822 = new class_304("key.inventory", 69, "key.categories.inventory");
    public boolean field_1842;

    /**
     * Returns only these eight bindings, in a new array on every call; the real GameOptions holds
     * many more.
     */
    public class_304[] allKeys() {
        return new class_304[]{field_1894, field_1913, field_1881, field_1849, field_1903, field_1832, field_1867, field_1822};
    }
}
