// Stand-in for Minecraft's DrawContext (net.minecraft.client.gui.DrawContext): instead of drawing pixels it records
// one line per text, rectangle, texture, item and tooltip (in screen coordinates after the MatrixStack pose), which
// the host reads with lines() and prints.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_332 {
    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    private final List<String> lines = new ArrayList<>();
    private final float[] shaderColor = {1, 1, 1, 1};

    public class_332(class_310 client) {
        this.client = client;
    }

    public List<String> lines() {
        return lines;
    }

    public void record(String line) {
        lines.add(line);
    }

    public class_4587 method_51448() {
        return matrices;
    }

    // getScaledWindowWidth / getScaledWindowHeight
    public int method_51421() {
        return client.method_22683().method_4486();
    }

    public int method_51443() {
        return client.method_22683().method_4502();
    }

    private Matrix4f pose() {
        return matrices.method_23760().method_23761();
    }

    private String at(int x, int y) {
        Vector3f p = pose().transformPosition(x, y, 0, new Vector3f());
        return Math.round(p.x) + "," + Math.round(p.y);
    }

    private static String hex(int argb) {
        return String.format("#%08X", argb);
    }

    private int text(class_327 tr, String s, int x, int y, int color, boolean shadow) {
        if (s == null) s = "";
        float sc = pose().m00();
        int rgb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        lines.add("text \"" + s + "\" @" + at(x, y) + " " + hex(rgb) + (shadow ? " shadow" : "")
                + (sc != 1 ? " scale " + sc : ""));
        return x + tr.method_1727(s) + (shadow ? 1 : 0);
    }

    private static String str(class_5481 ordered) {
        return class_5481.plain(ordered);
    }

    public int method_51433(class_327 tr, String text, int x, int y, int color, boolean shadow) {
        return text(tr, text, x, y, color, shadow);
    }

    public int method_51439(class_327 tr, class_2561 text, int x, int y, int color, boolean shadow) {
        return text(tr, text == null ? "" : text.getString(), x, y, color, shadow);
    }

    public int method_51430(class_327 tr, class_5481 text, int x, int y, int color, boolean shadow) {
        return text(tr, str(text), x, y, color, shadow);
    }

    public int method_35720(class_327 tr, class_5481 text, int x, int y, int color) {
        return text(tr, str(text), x, y, color, true);
    }

    public void method_25300(class_327 tr, String text, int centerX, int y, int color) {
        text(tr, text, centerX - tr.method_1727(text) / 2, y, color, true);
    }

    public void method_27534(class_327 tr, class_2561 text, int centerX, int y, int color) {
        String s = text == null ? "" : text.getString();
        text(tr, s, centerX - tr.method_1727(s) / 2, y, color, true);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        lines.add("fill " + at(Math.min(x1, x2), Math.min(y1, y2)) + " -> " + at(Math.max(x1, x2), Math.max(y1, y2)) + " " + hex(color));
    }

    /**
     * Only the shader alpha is reported, and only here; the real method tints with every shader
     * colour channel.
     */
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        Matrix4f e = pose();
        lines.add("texture " + texture + " @" + at(x, y) + " " + Math.round(width * e.m00()) + "x" + Math.round(height * e.m11())
                + " uv " + (int) u + "," + (int) v
                + (shaderColor[3] != 1 ? " alpha " + shaderColor[3] : ""));
    }

    /**
     * Only stored for texture lines, where it affects no drawing and only its alpha is shown; text
     * and fill lines ignore it.
     */
    public void method_51422(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public void method_51427(class_1799 stack, int x, int y) {
        if (stack != null && !stack.method_7960()) {
            lines.add("item \"" + stack.method_7964().getString() + "\" x" + stack.method_7947() + " @" + at(x, y));
        }
    }

    public void method_51438(class_327 tr, class_2561 text, int x, int y) {
        lines.add("tooltip \"" + text.getString() + "\" @" + at(x, y));
    }

    public void method_51434(class_327 tr, List<class_2561> lines, int x, int y) {
        List<String> parts = new ArrayList<>();
        for (class_2561 t : lines) parts.add(t.getString());
        this.lines.add("tooltip \"" + String.join(" | ", parts) + "\" @" + at(x, y));
    }

    /**
     * Records only the item's name, where the real method shows the stack's whole tooltip.
     */
    public void method_51446(class_327 tr, class_1799 stack, int x, int y) {
        lines.add("tooltip \"" + stack.method_7964().getString() + "\" @" + at(x, y));
    }
}
