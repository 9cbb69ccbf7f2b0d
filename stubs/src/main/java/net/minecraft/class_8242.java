// Stand-in for Minecraft's SignText (net.minecraft.block.entity.SignText): the four lines of one sign face.
package net.minecraft;

public final class class_8242 {
    private final class_2561[] messages;

    public class_8242() {
        this(new class_2561[]{class_2561.method_43473(), class_2561.method_43473(), class_2561.method_43473(), class_2561.method_43473()});
    }

    private class_8242(class_2561[] messages) {
        this.messages = messages;
    }

    public class_2561 method_49859(int line, boolean filtered) {
        return messages[line];
    }

    // withMessage: a copy with one line replaced.
    public class_8242 method_49857(int line, class_2561 text) {
        class_2561[] copy = messages.clone();
        copy[line] = text;
        return new class_8242(copy);
    }
}
