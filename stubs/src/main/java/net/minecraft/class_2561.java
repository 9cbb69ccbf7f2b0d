// Stand-in for Minecraft's Text (net.minecraft.text.Text): chat/GUI text made of literal or translated parts.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {
    static class_5250 method_43470(String text) {
        return class_5250.literal(text);
    }

    static class_5250 method_43471(String key) {
        return class_5250.translatable(key, new Object[0]);
    }

    static class_5250 method_43469(String key, Object... args) {
        return class_5250.translatable(key, args);
    }

    static class_5250 method_43473() {
        return class_5250.literal("");
    }

    // getString: the plain text of this part and all its siblings
    @Override
    String getString();

    // copy
    class_5250 method_27661();
}
