// Stand-in for Minecraft's ClickEvent (net.minecraft.text.ClickEvent): what clicking a text part does.
package net.minecraft;

import java.util.Objects;

public class class_2558 {
    private final class_2559 action;
    private final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2558 e && action == e.action && Objects.equals(value, e.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    // Action
    public enum class_2559 {
        field_11749 // OPEN_URL
    }
}
