/*
 * Keeps edit-permission settings in a JSON file and decides whether one player may edit another's
 * data. init must run first: it sets the path and loads the shared static DATA, which every other
 * method reads and which addEditor and removeEditor change and save at once. canEdit tries the op
 * check, then self-edit, then the editor set.
 */
package com.obvevia.idcardm.perm;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PermissionStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/PermissionStore");

    private static Path FILE;
    private static Data DATA = new Data();

    private PermissionStore() {}

    public static void init() {
        FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "permissions.json", "idcardm_permissions.json");
        load();
    }

    private static void load() {
        try {
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
            DATA = loaded == null ? new Data() : loaded;
            // Gson leaves the set null when the JSON has an explicit null or omits it, so it is
            // rebuilt here; otherwise canEdit and the editor methods would throw.
            if (DATA.editorUuids == null) DATA.editorUuids = new HashSet<>();
        } catch (Exception e) {
            LOGGER.warn("Failed to load permission store from {}", FILE, e);
            // Any read or parse failure is logged, the path goes to keepUnreadable, and defaults
            // apply; nothing is rethrown.
            ConfigPathUtil.keepUnreadable(FILE);
            DATA = new Data();
        }
    }

    private static void save() {
        if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
            LOGGER.warn("Failed to save permission store to {}", FILE);
        }
    }

    public static boolean canEdit(class_3222 actor, class_3222 target) {
        if (DATA.allowOps && actor.method_5687(2)) return true;
        if (DATA.allowSelfEdit && actor.method_5667().equals(target.method_5667())) return true;
        // The actor is matched by the string form of method_5667(), so a listed editor passes for
        // any target.
        return DATA.editorUuids.contains(actor.method_5667().toString());
    }

    public static void addEditor(UUID uuid) {
        DATA.editorUuids.add(uuid.toString());
        save();
    }

    public static void removeEditor(UUID uuid) {
        DATA.editorUuids.remove(uuid.toString());
        save();
    }

    public static Set<String> listEditors() {
        // Returns an unmodifiable copy, so changes must go through addEditor or removeEditor to be
        // saved.
        return Set.copyOf(DATA.editorUuids);
    }

    public static boolean isEditor(class_3222 actor) {
        return DATA.editorUuids.contains(actor.method_5667().toString());
    }

    private static final class Data {
        boolean allowOps = true;
        boolean allowSelfEdit = false;
        Set<String> editorUuids = new HashSet<>();
    }
}
