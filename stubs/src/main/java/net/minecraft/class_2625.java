// Stand-in for Minecraft's SignBlockEntity (net.minecraft.block.entity.SignBlockEntity): front and back sign text.
package net.minecraft;

public class class_2625 extends class_2586 {
    private class_8242 frontText = new class_8242();

    public class_2625(class_2338 pos, class_2680 state) {
        super(class_2591.field_11911, pos, state);
    }

    public class_8242 method_49853() {
        return frontText;
    }

    public boolean method_49840(class_8242 text, boolean front) {
        // Only the front face is kept; the mod reads no other.
        if (front) frontText = text;
        method_5431();
        return front;
    }
}
