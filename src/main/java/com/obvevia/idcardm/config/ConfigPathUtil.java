/*
 * Builds paths under the loader's config directory and keeps stored files from being lost.
 * resolve() and resolveWithLegacy() both create the parent folder first. resolveWithLegacy() also
 * moves an old-named file from the config root into the new place when the target is absent.
 * writeAtomically() writes through a ".tmp" sibling and renames it over the target, and
 * keepUnreadable() copies aside a file that could not be parsed. Failures are swallowed; the most
 * any caller learns is a false return.
 */
package com.obvevia.idcardm.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import net.fabricmc.loader.api.FabricLoader;

public final class ConfigPathUtil {
    private ConfigPathUtil() {
    }

    public static Path resolve(String moduleFolder, String fileName) {
        Path root = FabricLoader.getInstance().getConfigDir();
        Path target = root.resolve(moduleFolder).resolve(fileName);
        ensureParent(target);
        return target;
    }

    /**
     * If "idcardm/runtime_config.json" is missing and "idcardm_runtime_config.json" exists in the
     * root, the old file is moved in and the same target path is returned. Legacy names are tried
     * in order, and the first one that exists and can be moved or copied wins. If none succeeds,
     * the target is still returned and simply does not exist yet.
     */
    public static Path resolveWithLegacy(String moduleFolder, String fileName, String... legacyFileNames) {
        Path root = FabricLoader.getInstance().getConfigDir();
        Path target = root.resolve(moduleFolder).resolve(fileName);
        ensureParent(target);

        // An existing target always takes precedence, so an old file never replaces current data.
        if (Files.exists(target) || legacyFileNames == null) {
            return target;
        }

        for (String legacy : legacyFileNames) {
            if (legacy == null || legacy.isBlank()) {
                continue;
            }
            Path oldPath = root.resolve(legacy);
            if (!Files.exists(oldPath)) {
                continue;
            }
            try {
                StandardCopyOption[] move = new StandardCopyOption[] {StandardCopyOption.REPLACE_EXISTING};
                Files.move(oldPath, target, move);
                return target;
            } catch (Exception ignored) {
                // Used when the move throws, for example across file stores: copy, then delete the
                // source.
                try {
                    StandardCopyOption[] copy = new StandardCopyOption[] {StandardCopyOption.REPLACE_EXISTING};
                    Files.copy(oldPath, target, copy);
                    Files.deleteIfExists(oldPath);
                    return target;
                } catch (Exception ignoredToo) {
                    // fallback below
                }
            }
        }

        return target;
    }

    /**
     * Failures such as a read-only directory are ignored here; the later write or move then fails
     * on its own.
     */
    private static void ensureParent(Path path) {
        try {
            Files.createDirectories(path.getParent());
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when the content reached the target. Writing to "<name>.tmp" first leaves
     * the old target whole if the write stops partway.
     */
    public static boolean writeAtomically(Path target, String content) {
        if (target == null || content == null) {
            return false;
        }
        try {
            ensureParent(target);
            Path temp = target.resolveSibling(target.getFileName().toString() + ".tmp");
            Files.writeString(temp, content,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
            // ATOMIC_MOVE is not supported on every file system, so a plain replacing move is the
            // fallback, and that move may not be atomic.
            try {
                Files.move(temp, target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicMoveFailed) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception writeFailed) {
            // Removes any half-written temp file; the target itself is not touched on this path.
            try {
                Path temp = target.resolveSibling(target.getFileName().toString() + ".tmp");
                Files.deleteIfExists(temp);
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    /**
     * Copies a store file that could not be read to a "<name>.unreadable-<millis>" sibling, so the
     * next save does not erase what it held. A failed copy is swallowed; the store still starts
     * empty.
     */
    public static void keepUnreadable(Path file) {
        try {
            if (Files.exists(file)) {
                Files.copy(file, file.resolveSibling(file.getFileName() + ".unreadable-" + System.currentTimeMillis()));
            }
        } catch (Exception ignored) {
        }
    }
}
