// Stand-in for Minecraft's MutableText (net.minecraft.text.MutableText): a literal or translatable part with style and siblings.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class class_5250 implements class_2561 {
    private final String literal; // null for translatable parts
    private final String key;
    private final Object[] args;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    private class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    static class_5250 literal(String s) {
        return new class_5250(s == null ? "null" : s, null, null);
    }

    static class_5250 translatable(String key, Object[] args) {
        return new class_5250(null, key, args == null ? new Object[0] : args);
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27693(String text) {
        return method_10852(literal(text));
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_27692(class_124 f) {
        return method_10862(style.method_27706(f));
    }

    public class_5250 method_27695(class_124... fs) {
        for (class_124 f : fs) method_27692(f);
        return this;
    }

    // withColor(rgb)
    public class_5250 method_54663(int rgb) {
        return method_10862(style.method_36139(rgb));
    }

    @Override
    public class_5250 method_27661() {
        class_5250 c = new class_5250(literal, key, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    // the text of this part alone, translated and with arguments filled in
    private String ownString() {
        return literal != null ? literal : format(Lang.get(key), args);
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(ownString());
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    /**
     * Unlike Minecraft, which accepts only %s, %n$s and %% and shows the raw translation when a
     * placeholder has another letter or an index out of range, this fills in any letter and leaves
     * a placeholder whose index has no argument as it is; for example, with one argument, "%2$s"
     * stays "%2$s".
     */
    private static String format(String pattern, Object[] args) {
        Matcher m = ARG.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String rep;
            if (m.group(2).equals("%")) {
                rep = "%";
            } else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                rep = i >= 0 && i < args.length ? (args[i] instanceof class_2561 t ? t.getString() : String.valueOf(args[i])) : m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5250 t && Objects.equals(literal, t.literal) && Objects.equals(key, t.key)
                && Arrays.equals(args, t.args) && style.equals(t.style) && siblings.equals(t.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, style, siblings);
    }

    // The en_us language table: every assets/<ns>/lang/en_us.json on the classpath, loaded on first use.
    static final class Lang {
        private static final Pattern FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
        private static Map<String, String> table;

        static synchronized String get(String key) {
            if (table == null) table = load();
            return table.getOrDefault(key, key);
        }

        private static Map<String, String> load() {
            Map<String, String> map = new HashMap<>();
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = class_5250.class.getClassLoader();
            Set<String> names = new LinkedHashSet<>();
            try {
                for (Enumeration<URL> e = cl.getResources("assets"); e.hasMoreElements(); ) {
                    URL u = e.nextElement();
                    if ("file".equals(u.getProtocol())) {
                        scanDir(Path.of(u.toURI()).getParent(), names);
                    } else if (u.openConnection() instanceof JarURLConnection j) {
                        scanJar(j.getJarFile(), names);
                    }
                }
                for (String p : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                    File f = new File(p);
                    if (f.isDirectory()) {
                        scanDir(f.toPath(), names);
                    } else if (f.isFile() && p.endsWith(".jar")) {
                        try (JarFile jf = new JarFile(f)) {
                            scanJar(jf, names);
                        }
                    }
                }
                for (String n : names) {
                    for (Enumeration<URL> e = cl.getResources(n); e.hasMoreElements(); ) {
                        try (InputStreamReader r = new InputStreamReader(e.nextElement().openStream(), StandardCharsets.UTF_8)) {
                            for (Map.Entry<String, JsonElement> en : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                                map.put(en.getKey(), en.getValue().getAsString());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                System.err.println("[lang] could not load language files: " + ex);
            }
            return map;
        }

        private static void scanDir(Path root, Set<String> names) throws java.io.IOException {
            Path assets = root.resolve("assets");
            if (!Files.isDirectory(assets)) return;
            try (var dirs = Files.list(assets)) {
                dirs.filter(d -> Files.isRegularFile(d.resolve("lang/en_us.json")))
                        .forEach(d -> names.add("assets/" + d.getFileName() + "/lang/en_us.json"));
            }
        }

        private static void scanJar(JarFile jf, Set<String> names) {
            for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements(); ) {
                String n = e.nextElement().getName();
                if (FILE.matcher(n).matches()) names.add(n);
            }
        }
    }
}
