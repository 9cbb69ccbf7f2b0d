// Stand-in for Minecraft's OrderedText (net.minecraft.text.OrderedText): styled characters fed to a visitor.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {

    boolean accept(class_5224 visitor);

    // styledForwardsVisitedString
    static class_5481 method_30747(String s, class_2583 style) {
        return v -> {
            for (int i = 0; i < s.length(); ) {
                int cp = s.codePointAt(i);
                if (!v.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    // plain characters of an ordered text (for renderers and the host)
    static String plain(class_5481 t) {
        StringBuilder sb = new StringBuilder();
        t.accept((i, st, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }
}
