// Stand-in for Minecraft's ItemGroup (net.minecraft.item.ItemGroup): a creative tab with a name, an icon and its entries.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class class_1761 {
    private final class_2561 displayName;
    private final Supplier<class_1799> icon;
    private final class_7914 entries;

    class_1761(class_2561 displayName, Supplier<class_1799> icon, class_7914 entries) {
        this.displayName = displayName;
        this.icon = icon;
        this.entries = entries;
    }

    public class_2561 method_7737() {
        return displayName;
    }

    public class_1799 method_7747() {
        return icon == null ? class_1799.field_8037 : icon.get();
    }

    // Runs the entry collector and returns the stacks it adds.
    public List<class_1799> method_47313() {
        List<class_1799> out = new ArrayList<>();
        if (entries != null) entries.method_51357(new class_8128(), item -> out.add(new class_1799(item)));
        return out;
    }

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
        private class_2561 displayName = class_2561.method_43473();
        private Supplier<class_1799> icon;
        private class_7914 entries;

        public class_7913 method_47321(class_2561 displayName) {
            this.displayName = displayName;
            return this;
        }

        public class_7913 method_47320(Supplier<class_1799> icon) {
            this.icon = icon;
            return this;
        }

        public class_7913 method_47317(class_7914 entries) {
            this.entries = entries;
            return this;
        }

        public class_1761 method_47324() {
            return new class_1761(displayName, icon, entries);
        }
    }
}
