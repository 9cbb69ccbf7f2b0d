// Stand-in for Minecraft's TextRenderer (net.minecraft.client.font.TextRenderer): a fixed-width font, 6 px per
// character (formatting codes take none), 9 px lines; measuring, trimming and word wrapping.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_327 {
    public static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9;

    public int method_1727(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7') i++;
            else w += CHAR_WIDTH;
        }
        return w;
    }

    public String method_27523(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7') {
                i++;
                continue;
            }
            w += CHAR_WIDTH;
            if (w > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    // wrapLines (takes a StringVisitable; every caller passes a Text): breaks at line feeds, then at spaces (or
    // mid-word when a word alone is too wide).
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> out = new ArrayList<>();
        for (String line : wrap(text.getString(), width)) out.add(class_5481.method_30747(line, class_2583.field_24360));
        return out;
    }

    public List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            String rest = para;
            while (method_1727(rest) > width) {
                String fit = method_27523(rest, Math.max(width, CHAR_WIDTH));
                int cut = fit.lastIndexOf(' ');
                if (cut <= 0) cut = fit.length();
                out.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            }
            out.add(rest);
        }
        return out;
    }

    // draw(String, x, y, color, shadow, matrix, consumers, layerType, background, light): world text, sent to the
    // consumers as one line with its position under the pose; returns the x after the text.
    public int method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            class_4597 consumers, class_6415 layerType, int backgroundColor, int light) {
        Vector3f p = matrix.transformPosition(x, y, 0, new Vector3f());
        consumers.record(String.format("worldtext \"%s\" @%.3f,%.3f,%.3f #%08X", text, p.x, p.y, p.z, color));
        return (int) x + method_1727(text) + (shadow ? 1 : 0);
    }

    // TextLayerType: NORMAL, SEE_THROUGH, POLYGON_OFFSET
    public enum class_6415 {
        field_33993, field_33994, field_33995
    }
}
