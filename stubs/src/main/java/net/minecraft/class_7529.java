// Stand-in for Minecraft's EditBoxWidget (net.minecraft.client.gui.widget.EditBoxWidget): multi-line text input
// (typing appends, Enter adds a line break, Backspace deletes) with a placeholder and a max length.
package net.minecraft;

public class class_7529 extends class_339 {
    private final class_327 textRenderer;
    private final class_2561 placeholder;
    private String text = "";
    private int maxLength = Integer.MAX_VALUE;

    public class_7529(class_327 textRenderer, int x, int y, int width, int height, class_2561 placeholder, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
        this.placeholder = placeholder;
    }

    public void method_44402(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) method_44400(text);
    }

    public String method_44405() {
        return text;
    }

    // setText
    public void method_44400(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typing always appends at the end, unlike the game's widget, which inserts at the cursor.
        if (!field_22764 || !method_25370() || chr < ' ' || chr == 127 || chr == '\u00a7' || text.length() >= maxLength) return false;
        method_44400(text + chr);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22764 || !method_25370()) return false;
        if (keyCode == 257 || keyCode == 335) {
            if (text.length() < maxLength) method_44400(text + "\n");
            return true;
        }
        // Removes the last character, not the one before the cursor as in the game; other editing
        // keys go unhandled here.
        if (keyCode == 259) {
            if (!text.isEmpty()) method_44400(text.substring(0, text.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        context.record("editbox " + x + "," + y + " " + field_22758 + "x" + field_22759 + (method_25370() ? " focused" : ""));
        if (text.isEmpty() && !method_25370()) {
            context.method_51439(textRenderer, placeholder, x + 4, y + 4, 0x99E0E0E0, false);
            return;
        }
        int ly = y + 4;
        for (class_5481 line : textRenderer.method_1728(class_2561.method_43470(text), field_22758 - 8)) {
            // Lines past the box height are dropped, whereas the game's widget scrolls.
            if (ly + 9 > y + field_22759) break;
            context.method_51430(textRenderer, line, x + 4, ly, 0xE0E0E0, false);
            ly += 9;
        }
    }
}
