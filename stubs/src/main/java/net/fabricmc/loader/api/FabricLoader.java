// Stand-in for Fabric Loader's FabricLoader: mod list, folders and entrypoints read from fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, Object> instances = new HashMap<>();
    private List<JsonObject> mods;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    // Ids named in the system property host.mods (comma list) plus the ids of the fabric.mod.json files found.
    public boolean isModLoaded(String id) {
        Set<String> ids = new LinkedHashSet<>();
        for (String s : System.getProperty("host.mods", "").split(",")) {
            if (!s.isBlank()) ids.add(s.trim());
        }
        for (JsonObject mod : mods()) {
            if (mod.has("id")) ids.add(mod.get("id").getAsString());
        }
        return ids.contains(id);
    }

    // System property host.gameDir, else "run" under the working directory.
    public Path getGameDir() {
        return dir(System.getProperty("host.gameDir"), Path.of("run"));
    }

    // System property host.configDir, else "config" in the game folder.
    public Path getConfigDir() {
        return dir(System.getProperty("host.configDir"), getGameDir().resolve("config"));
    }

    private static Path dir(String property, Path fallback) {
        Path path = (property == null || property.isBlank() ? fallback : Path.of(property)).toAbsolutePath();
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    // Creates (once per class) every class listed under the key in each fabric.mod.json's "entrypoints".
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonObject mod : mods()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                // Fabric Loader's default adapter also accepts Class::member references; here the
                // whole string goes to Class.forName, so such an entry fails.
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                Object instance = instances.computeIfAbsent(name, FabricLoader::create);
                if (!type.isInstance(instance)) {
                    throw new IllegalStateException("Entrypoint " + name + " (" + key + ") is not a " + type.getName());
                }
                out.add(type.cast(instance));
            }
        }
        return out;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Fabric Loader throws EntrypointException here; this stub throws
            // IllegalStateException.
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }

    private synchronized List<JsonObject> mods() {
        if (mods == null) {
            List<JsonObject> found = new ArrayList<>();
            try {
                for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        found.add(JsonParser.parseReader(reader).getAsJsonObject());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            mods = found;
        }
        return mods;
    }
}
