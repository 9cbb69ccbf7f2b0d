// Stand-in for Minecraft's ServerAdvancementLoader (net.minecraft.server.ServerAdvancementLoader): the advancement ids
// found as data/<namespace>/advancement/**.json on the classpath.
package net.minecraft;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

public class class_2989 {
    private final Set<String> ids = new TreeSet<>();

    /**
     * Scans the classpath once here, whereas Minecraft's loader reads advancements from data packs
     * and parses their JSON; here a .json file counts by name alone and is never read, and a
     * failure is only printed, keeping any ids found before it.
     */
    public class_2989() {
        try {
            Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources("data");
            for (URL url : Collections.list(roots)) {
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        fs = FileSystems.getFileSystem(uri);
                    }
                    scan(fs.getPath("data"));
                } else {
                    scan(Path.of(uri));
                }
            }
        } catch (Exception e) {
            System.err.println("Could not read advancements: " + e);
        }
    }

    private void scan(Path data) throws Exception {
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : namespaces.toList()) {
                Path dir = ns.resolve("advancement");
                if (!Files.isDirectory(dir)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(f -> f.toString().endsWith(".json")).forEach(f -> {
                        String rel = dir.relativize(f).toString().replace('\\', '/');
                        ids.add(ns.getFileName().toString().replace("/", "") + ":" + rel.substring(0, rel.length() - 5));
                    });
                }
            }
        }
    }

    public boolean has(String id) {
        return ids.contains(id.contains(":") ? id : "minecraft:" + id);
    }

}
