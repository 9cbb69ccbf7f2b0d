/*
 * Static permission table that decides which record fields each display surface may read or
 * change, with fields named as section.key paths. The static block fills RULES once through grant,
 * and canRead, canWrite and filterReadable all go through hasAccess. hasAccess walks a surface's
 * pattern set for the requested mode and asks matches about each pattern. A pattern ending in .*
 * admits every path under that section, and any other pattern must equal the path. Anything not
 * granted is denied, including any surface or mode never given a grant in the static block.
 */
package com.obvevia.idcardm.core;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class MasterPlayerAccessMatrix {
    /**
     * Surfaces given only READ grants (MEDIC_TABLET, BANKER_TABLET, ATM and the three card
     * surfaces) get false from every canWrite call.
     */
    public enum AccessSurface {
        ADMIN_TABLET,
        JPN_TABLET,
        JPJ_TABLET,
        POLIS_TABLET,
        MEDIC_TABLET,
        BANKER_TABLET,
        ATM,
        ID_CARD,
        LICENSE_CARD,
        BANK_CARD
    }

    private enum AccessMode {
        READ,
        WRITE
    }

    /**
     * Maps surface to mode to a set of path patterns; it is written only by grant during class
     * initialisation and only read afterwards.
     */
    private static final Map<AccessSurface, EnumMap<AccessMode, Set<String>>> RULES = new EnumMap<>(AccessSurface.class);

    static {
        grant(AccessSurface.ADMIN_TABLET, AccessMode.READ, "identity.*", "license.*");
        grant(AccessSurface.ADMIN_TABLET, AccessMode.WRITE, "identity.*", "license.*");

        grant(AccessSurface.JPN_TABLET, AccessMode.READ, "identity.*");
        grant(AccessSurface.JPN_TABLET, AccessMode.WRITE, "identity.*");

        grant(AccessSurface.JPJ_TABLET, AccessMode.READ, "identity.username", "identity.rp_name", "license.*");
        grant(AccessSurface.JPJ_TABLET, AccessMode.WRITE, "license.*");

        grant(
                AccessSurface.POLIS_TABLET,
                AccessMode.READ,
                "identity.username",
                "identity.rp_name",
                "identity.birthday",
                "identity.nationality",
                "identity.height_cm",
                "identity.criminal_record",
                "identity.police_flag",
                "identity.wanted_level",
                "license.unpaid_summons",
                "license.summons_details",
                "license.expiry"
        );
        grant(AccessSurface.POLIS_TABLET, AccessMode.WRITE, "identity.criminal_record", "identity.police_flag", "identity.wanted_level");

        grant(
                AccessSurface.MEDIC_TABLET,
                AccessMode.READ,
                "identity.username",
                "identity.rp_name",
                "identity.birthday",
                "identity.nationality",
                "identity.height_cm",
                "medical.*"
        );

        grant(
                AccessSurface.BANKER_TABLET,
                AccessMode.READ,
                "identity.username",
                "identity.rp_name",
                "bank.*"
        );

        grant(AccessSurface.ATM, AccessMode.READ, "identity.username", "identity.rp_name", "bank.balance_value", "bank.holdings_summary");
        grant(AccessSurface.ID_CARD, AccessMode.READ,
                "identity.username", "identity.rp_name", "identity.birthday", "identity.nationality", "identity.height_cm",
                "identity.serial", "identity.photo_url");
        grant(AccessSurface.LICENSE_CARD, AccessMode.READ,
                "identity.rp_name", "license.serial", "license.expiry", "license.unpaid_summons", "license.summons_details");
        grant(AccessSurface.BANK_CARD, AccessMode.READ, "identity.username", "identity.rp_name", "bank.target_name");
    }

    private MasterPlayerAccessMatrix() {
    }

    public static boolean canRead(AccessSurface surface, String fieldPath) {
        return hasAccess(surface, AccessMode.READ, fieldPath);
    }

    public static boolean canWrite(AccessSurface surface, String fieldPath) {
        return hasAccess(surface, AccessMode.WRITE, fieldPath);
    }

    /**
     * Returns a new map holding, per section, only the fields the surface can read, in input
     * order, with null values turned into empty strings. Null sections, empty sections, null or
     * blank keys and sections left with no readable field are dropped, and a null surface or map
     * gives an empty result. Example: for ID_CARD, {identity:{serial:A1, criminal_record:X},
     * bank:{balance_value:5}} becomes {identity:{serial:A1}}.
     */
    public static Map<String, Map<String, String>> filterReadable(AccessSurface surface, Map<String, Map<String, String>> sections) {
        Map<String, Map<String, String>> filtered = new LinkedHashMap<>();
        if (surface == null || sections == null || sections.isEmpty()) {
            return filtered;
        }

        for (Map.Entry<String, Map<String, String>> sectionEntry : sections.entrySet()) {
            String section = sectionEntry.getKey();
            Map<String, String> values = sectionEntry.getValue();
            if (section == null || values == null || values.isEmpty()) {
                continue;
            }
            Map<String, String> visible = new LinkedHashMap<>();
            for (Map.Entry<String, String> fieldEntry : values.entrySet()) {
                String key = fieldEntry.getKey();
                if (key == null || key.isBlank()) {
                    continue;
                }
                String fieldPath = section + "." + key;
                if (canRead(surface, fieldPath)) {
                    visible.put(key, fieldEntry.getValue() == null ? "" : fieldEntry.getValue());
                }
            }
            if (!visible.isEmpty()) {
                filtered.put(section, visible);
            }
        }

        return filtered;
    }

    /**
     * Denies on any null or blank argument, an unknown surface or a mode with no patterns.
     * Otherwise it returns true at the first matching pattern, so the order of patterns in the set
     * does not change the answer.
     */
    private static boolean hasAccess(AccessSurface surface, AccessMode mode, String fieldPath) {
        if (surface == null || mode == null || fieldPath == null || fieldPath.isBlank()) {
            return false;
        }
        EnumMap<AccessMode, Set<String>> byMode = RULES.get(surface);
        if (byMode == null) {
            return false;
        }
        Set<String> grants = byMode.get(mode);
        if (grants == null || grants.isEmpty()) {
            return false;
        }
        for (String grant : grants) {
            if (matches(fieldPath, grant)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Patterns are trimmed and kept in a LinkedHashSet, so repeats collapse, and null or blank
     * paths are skipped. The mode's set is created even when no usable path is given.
     */
    private static void grant(AccessSurface surface, AccessMode mode, String... paths) {
        EnumMap<AccessMode, Set<String>> byMode = RULES.computeIfAbsent(surface, ignored -> new EnumMap<>(AccessMode.class));
        Set<String> grants = byMode.computeIfAbsent(mode, ignored -> new LinkedHashSet<>());
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            if (path == null || path.isBlank()) {
                continue;
            }
            grants.add(path.trim());
        }
    }

    /**
     * A wildcard keeps its trailing dot: identity.* gives the prefix identity., which matches
     * identity.serial and identity.a.b but not identity or identityx.serial, and this prefix test
     * is case-sensitive. A plain pattern is compared with equalsIgnoreCase, so Identity.Serial
     * matches identity.serial.
     */
    private static boolean matches(String fieldPath, String grant) {
        if (grant == null || grant.isBlank()) {
            return false;
        }
        if (grant.endsWith(".*")) {
            String prefix = grant.substring(0, grant.length() - 1);
            return fieldPath.startsWith(prefix);
        }
        return fieldPath.equalsIgnoreCase(grant);
    }
}
