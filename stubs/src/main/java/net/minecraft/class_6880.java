// Stand-in for Minecraft's RegistryEntry (net.minecraft.registry.entry.RegistryEntry): a registered value with its key.
package net.minecraft;

public interface class_6880<T> {
    // value
    T comp_349();

    // of: an entry holding a value directly, with no key
    static <T> class_6880<T> method_40223(T value) {
        return () -> value;
    }

    // Reference: an entry of a registry (nothing here asks for its key)
    class class_6883<T> implements class_6880<T> {
        private final T value;

        public class_6883(T value) {
            this.value = value;
        }

        @Override
        public T comp_349() {
            return value;
        }
    }
}
