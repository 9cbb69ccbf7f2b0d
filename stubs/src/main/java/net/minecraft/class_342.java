// Stand-in for Minecraft's TextFieldWidget (net.minecraft.client.gui.widget.TextFieldWidget): one-line text input with
// cursor/selection, max length, change listener, placeholder and suggestion; typing and editing keys really edit it.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private int selectionEnd;
    private boolean editable = true;
    private String suggestion;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = selectionEnd = this.text.length();
        onChanged();
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            onChanged();
        }
        cursor = Math.min(cursor, text.length());
        selectionEnd = Math.min(selectionEnd, text.length());
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    public void method_1875(int pos) {
        cursor = Math.clamp(pos, 0, text.length());
    }

    public void method_1884(int pos) {
        selectionEnd = Math.clamp(pos, 0, text.length());
    }

    public void method_1887(String suggestion) {
        this.suggestion = suggestion;
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public void method_1862(boolean visible) {
        this.field_22764 = visible;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    private void onChanged() {
        if (changedListener != null) changedListener.accept(text);
    }

    // write: replaces the selection with the given text, within max length
    public void method_1867(String s) {
        int a = Math.min(cursor, selectionEnd), b = Math.max(cursor, selectionEnd);
        int room = maxLength - text.length() + (b - a);
        if (s.length() > room) s = s.substring(0, Math.max(0, room));
        text = text.substring(0, a) + s + text.substring(b);
        cursor = selectionEnd = a + s.length();
        onChanged();
    }

    private void erase(int dir) {
        if (cursor != selectionEnd) {
            method_1867("");
            return;
        }
        int other = Math.clamp(cursor + dir, 0, text.length());
        if (other == cursor) return;
        int a = Math.min(cursor, other), b = Math.max(cursor, other);
        text = text.substring(0, a) + text.substring(b);
        cursor = selectionEnd = a;
        onChanged();
    }

    private boolean active() {
        return field_22764 && method_25370() && editable;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!active() || chr < ' ' || chr == 127 || chr == '\u00a7') return false;
        method_1867(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Shift is never read and Ctrl changes only one case, so the real widget's
        // selection-extending and clipboard shortcuts are absent.
        if (!field_22764 || !method_25370()) return false;
        boolean ctrl = (modifiers & 2) != 0;
        switch (keyCode) {
            case 259 -> { if (editable) erase(-1); }
            case 261 -> { if (editable) erase(1); }
            case 263 -> cursor = selectionEnd = Math.max(0, Math.min(cursor, selectionEnd) - (cursor == selectionEnd ? 1 : 0));
            case 262 -> cursor = selectionEnd = Math.min(text.length(), Math.max(cursor, selectionEnd) + (cursor == selectionEnd ? 1 : 0));
            case 268 -> cursor = selectionEnd = 0;
            case 269 -> cursor = selectionEnd = text.length();
            case 65 -> {
                if (!ctrl) return false;
                cursor = text.length();
                selectionEnd = 0;
            }
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        // Places the cursor as if the text never scrolls, where the real field counts from its
        // first visible character.
        int rel = (int) mouseX - method_46426() - 4;
        cursor = selectionEnd = textRenderer.method_27523(text, Math.max(0, rel)).length();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        context.record("textfield " + x + "," + y + " " + field_22758 + "x" + field_22759 + (method_25370() ? " focused" : "")
                + (editable ? "" : " readonly"));
        int ty = y + (field_22759 - 8) / 2;
        if (text.isEmpty() && placeholder != null && !method_25370()) {
            context.method_51439(textRenderer, placeholder, x + 4, ty, 0x707070, true);
            return;
        }
        // Draws no cursor or selection highlight and always shows the text from its start, where
        // the real field scrolls to keep the cursor in view.
        int end = x + 4;
        if (!text.isEmpty()) {
            end = context.method_51433(textRenderer, textRenderer.method_27523(text, field_22758 - 8), end, ty, editable ? 0xE0E0E0 : 0x707070, true);
        }
        if (suggestion != null && !suggestion.isEmpty() && cursor == text.length()) {
            context.method_51433(textRenderer, suggestion, end - 1, ty, 0x808080, true);
        }
    }
}
