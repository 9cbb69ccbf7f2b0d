// Stand-in for Minecraft's Element (net.minecraft.client.gui.Element): input callbacks of a GUI element.
package net.minecraft;

/**
 * Minecraft's Element also has mouse release, drag and focus-navigation callbacks, which this stub
 * leaves out.
 */
public interface class_364 {
    default boolean method_25402(double mouseX, double mouseY, int button) { return false; }
    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }
    default boolean method_25404(int keyCode, int scanCode, int modifiers) { return false; }
    default boolean method_16803(int keyCode, int scanCode, int modifiers) { return false; }
    // charTyped
    default boolean method_25400(char chr, int modifiers) { return false; }
    // isMouseOver
    default boolean method_25405(double mouseX, double mouseY) { return false; }
    // setFocused / isFocused
    void method_25365(boolean focused);
    boolean method_25370();
}
