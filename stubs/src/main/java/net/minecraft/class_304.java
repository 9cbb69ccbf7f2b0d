// Stand-in for Minecraft's KeyBinding (net.minecraft.client.option.KeyBinding): an action bound to a GLFW key code,
// with a pressed state.
package net.minecraft;

public class class_304 {
    private final int boundKey;
    private boolean pressed;

    public class_304(String translationKey, int code, String category) {
        this.boundKey = code;
    }

    public boolean method_1434() {
        return pressed;
    }

    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean method_1417(int keyCode, int scanCode) {
        return keyCode != -1 && keyCode == boundKey;
    }

    // reset (KeyBinding.unpressAll when a screen opens)
    public void reset() {
        pressed = false;
    }
}
