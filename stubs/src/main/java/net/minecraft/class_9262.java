// Stand-in for Minecraft's RawFilteredPair (net.minecraft.text.RawFilteredPair): a value and its chat-filtered form.
package net.minecraft;

import java.util.Optional;

public record class_9262<T>(T raw, Optional<T> filtered) {
    // of: a value with no filtered form
    public static <T> class_9262<T> method_57137(T raw) {
        return new class_9262<>(raw, Optional.empty());
    }
}
