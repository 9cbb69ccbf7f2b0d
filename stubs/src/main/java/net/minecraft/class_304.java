// Stand-in for Minecraft's KeyBinding (net.minecraft.client.option.KeyBinding): a named action bound to a GLFW key code,
// with a pressed state and a count of presses not yet consumed.
package net.minecraft;

public class class_304 {
    private final String translationKey;
    private final String category;
    private int boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        this.boundKey = code;
        this.category = category;
    }

    public boolean method_1434() {
        return pressed;
    }

    public void method_23481(boolean pressed) {
        if (pressed && !this.pressed) timesPressed++;
        this.pressed = pressed;
    }

    // wasPressed: consumes one press
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1417(int keyCode, int scanCode) {
        return keyCode != -1 && keyCode == boundKey;
    }

    // reset (KeyBinding.unpressAll when a screen opens)
    public void reset() {
        pressed = false;
        timesPressed = 0;
    }

    public int boundKey() {
        return boundKey;
    }

    public void setBoundKey(int code) {
        this.boundKey = code;
    }
}
