// Stand-in for Minecraft's Style (net.minecraft.text.Style): colour, bold/italic/underline and click event of a text part.
package net.minecraft;

import java.util.Objects;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null);
    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final class_2558 clickEvent;

    private class_2583(Integer color, Boolean bold, Boolean italic, Boolean underlined, class_2558 clickEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public class_2583 method_36139(int rgb) {
        return new class_2583(rgb, bold, italic, underlined, clickEvent);
    }

    public class_2583 method_10977(class_124 f) {
        // A non-null value goes through method_27706, so bold sets bold and keeps the colour;
        // Minecraft's withColor only sets the colour, to none for bold.
        return f == null ? new class_2583(null, bold, italic, underlined, clickEvent) : method_27706(f);
    }

    public class_2583 method_10982(Boolean b) {
        return new class_2583(color, b, italic, underlined, clickEvent);
    }

    public class_2583 method_10978(Boolean b) {
        return new class_2583(color, bold, b, underlined, clickEvent);
    }

    public class_2583 method_30938(Boolean b) {
        return new class_2583(color, bold, italic, b, clickEvent);
    }

    public class_2583 method_10958(class_2558 e) {
        return new class_2583(color, bold, italic, underlined, e);
    }

    // withFormatting: a colour replaces the colour, a modifier switches itself on
    public class_2583 method_27706(class_124 f) {
        if (f.method_543()) return method_36139(f.method_532());
        return switch (f) {
            case field_1067 -> method_10982(true);
            case field_1056 -> method_10978(true);
            // Underline and reset give this style unchanged here, while Minecraft underlines or
            // resets to the empty style.
            default -> this;
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined) && Objects.equals(clickEvent, s.clickEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, clickEvent);
    }
}
