// Stand-in for Minecraft's ParentElement (net.minecraft.client.gui.ParentElement): forwards input to children / the focused child.
package net.minecraft;

import java.util.List;

public interface class_4069 extends class_364 {
    // children / getFocused / setFocused
    List<? extends class_364> method_25396();
    class_364 method_25399();
    void method_25395(class_364 focused);

    /**
     * On a click, Minecraft's ParentElement also starts dragging for the left button; this stub
     * keeps no dragging state and forwards no release or drag events.
     */
    @Override
    default boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 e : List.copyOf(method_25396())) {
            if (e.method_25402(mouseX, mouseY, button)) {
                method_25395(e);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean method_25401(double mouseX, double mouseY, double h, double v) {
        for (class_364 e : List.copyOf(method_25396())) {
            if (e.method_25405(mouseX, mouseY)) return e.method_25401(mouseX, mouseY, h, v);
        }
        return false;
    }

    @Override
    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        class_364 f = method_25399();
        return f != null && f.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean method_16803(int keyCode, int scanCode, int modifiers) {
        class_364 f = method_25399();
        return f != null && f.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean method_25400(char chr, int modifiers) {
        class_364 f = method_25399();
        return f != null && f.method_25400(chr, modifiers);
    }

    @Override
    default void method_25365(boolean focused) {
    }

    @Override
    default boolean method_25370() {
        return method_25399() != null;
    }
}
