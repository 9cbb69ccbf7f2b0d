// Stand-in for Minecraft's Screen (net.minecraft.client.gui.screen.Screen): title, size, children/drawables, focus,
// init(client,w,h) -> init(), render of the background and drawables, Esc closes. Fabric's screen events (AFTER_INIT,
// afterRender) fire from here, as Fabric's screen mixin makes them fire.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public abstract class class_437 implements class_4069, class_4068 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_310 field_22787;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean initialized;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    // getTitle
    public class_2561 method_25440() {
        return field_22785;
    }

    // init(client, width, height)
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        if (!initialized) {
            method_25426();
        }
        initialized = true;
        ScreenEvents.fireAfterInit(client, this, width, height);
    }

    protected void method_25426() {
    }

    // clearAndInit
    protected void method_41843() {
        method_37067();
        method_25426();
        ScreenEvents.fireAfterInit(field_22787, this, field_22789, field_22790);
    }

    protected void method_48265(class_364 element) {
        method_25395(element);
    }

    public void method_25393() {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 d : List.copyOf(drawables)) d.method_25394(context, mouseX, mouseY, delta);
    }

    // renderBackground (the in-game dimming gradient)
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Records a line of text in place of the dimming gradient the game paints.
        context.record("background 0,0 " + field_22789 + "x" + field_22790);
    }

    // renderWithTooltip: what the game calls each frame; Fabric's afterRender event follows the render.
    public void method_47413(class_332 context, int mouseX, int mouseY, float delta) {
        method_25394(context, mouseX, mouseY, delta);
        ScreenEvents.fireAfterRender(this, context, mouseX, mouseY, delta);
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    // removed
    public void method_25432() {
    }

    /**
     * Minecraft's Screen also moves focus with Tab and the arrow keys; here only Escape is handled
     * before the key goes to the focused child.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return class_4069.super.method_25404(keyCode, scanCode, modifiers);
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T widget) {
        drawables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void method_37067() {
        children.clear();
        drawables.clear();
        method_25395(null);
    }

    @Override
    public List<? extends class_364> method_25396() {
        return children;
    }

    @Override
    public class_364 method_25399() {
        return focused;
    }

    @Override
    public void method_25395(class_364 element) {
        if (focused != null && focused != element) focused.method_25365(false);
        if (element != null) element.method_25365(true);
        focused = element;
    }
}
