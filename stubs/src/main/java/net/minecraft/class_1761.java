// Stand-in for Minecraft's ItemGroup (net.minecraft.item.ItemGroup): a creative tab, registered by the mods
// (nothing here reads a tab's name, icon or entries).
package net.minecraft;

import java.util.function.Supplier;

public class class_1761 {
    // ItemGroup.Entries: where a tab's items are added.
    public interface class_7704 {
        void method_45421(class_1935 item);
    }

    // ItemGroup.EntryCollector: fills a tab.
    public interface class_7914 {
        void method_51357(class_8128 context, class_7704 entries);
    }

    // ItemGroup.DisplayContext: what the tab is shown for (nothing here reads it).
    public static final class class_8128 {
    }

    // ItemGroup.Builder
    public static class class_7913 {
        public class_7913 method_47321(class_2561 displayName) {
            return this;
        }

        public class_7913 method_47320(Supplier<class_1799> icon) {
            return this;
        }

        public class_7913 method_47317(class_7914 entries) {
            return this;
        }

        public class_1761 method_47324() {
            return new class_1761();
        }
    }
}
