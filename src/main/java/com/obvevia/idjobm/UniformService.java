/*
 * Swaps a player's equipment for a job uniform when they go on duty and puts it back when they go
 * off. enableDuty records the four class_1304 slot values, then applyUniform either overwrites
 * those slots with stacks from buildLeather or buildNamed, or, for POLICE, JKR and MEDIC, adds
 * named items to the inventory through giveAccessoryIfMissing. Two maps keyed by player UUID hold
 * the shared state: the duty flag and the saved slot values, which disableDuty restores from.
 * enableDuty and disableDuty each refuse a call that would not change the duty state, and
 * clearPlayer drops both entries.
 */
package com.obvevia.idjobm;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1304;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_9282;
import net.minecraft.class_9334;

public final class UniformService {
    /**
     * Saved slot values per player, present only between enableDuty and disableDuty and only for
     * jobs that overwrite slots; with no entry, disableDuty leaves the slots alone.
     */
    private final Map<UUID, Map<class_1304, class_1799>> previousArmor = new HashMap<>();
    /**
     * Duty flag per player; through isOnDuty a missing entry reads the same as false, so a player
     * never seen here is off duty.
     */
    private final Map<UUID, Boolean> dutyState = new HashMap<>();

    public boolean isOnDuty(UUID playerId) {
        return dutyState.getOrDefault(playerId, false);
    }

    /**
     * Drops both entries without restoring any slots, so whatever the player currently wears stays
     * on them, and a later enableDuty starts with no saved record.
     */
    public void clearPlayer(UUID playerId) {
        dutyState.remove(playerId);
        previousArmor.remove(playerId);
    }

    /**
     * Returns false and changes nothing when the player is already on duty. The slot values are
     * read before applyUniform runs, so they hold what the player wore before the uniform, and the
     * flag is set only once the uniform has been applied.
     */
    public boolean enableDuty(class_3222 player, JobType job) {
        UUID id = player.method_5667();
        if (isOnDuty(id)) return false;
        // Saves all four slots only for jobs that overwrite them; jobs whose uniform goes to the
        // inventory leave the slots untouched, so nothing is stored for them.
        Map<class_1304, class_1799> slots = new EnumMap<>(class_1304.class);
        slots.put(class_1304.field_6169, player.method_6118(class_1304.field_6169).method_7972());
        slots.put(class_1304.field_6174, player.method_6118(class_1304.field_6174).method_7972());
        slots.put(class_1304.field_6172, player.method_6118(class_1304.field_6172).method_7972());
        slots.put(class_1304.field_6166, player.method_6118(class_1304.field_6166).method_7972());
        // This job list must match the accessory cases in applyUniform: a job listed here but
        // overwriting slots there would have its previous gear never put back, and the reverse
        // would store slots that were never changed.
        if (job != JobType.POLICE && job != JobType.JKR && job != JobType.MEDIC) {
            previousArmor.put(id, slots);
        }
        applyUniform(player, job);
        dutyState.put(id, true);
        return true;
    }

    /**
     * Returns false when the player is not on duty. With a saved map each of the four slots is set
     * from it, using class_1799.field_8037 for any slot missing from the map; without one, as for
     * POLICE, JKR and MEDIC, the slots and any items given stay as they are.
     */
    public boolean disableDuty(class_3222 player) {
        UUID id = player.method_5667();
        if (!isOnDuty(id)) return false;
        Map<class_1304, class_1799> backup = previousArmor.get(id);
        if (backup != null) {
            player.method_5673(class_1304.field_6169, backup.getOrDefault(class_1304.field_6169, class_1799.field_8037).method_7972());
            player.method_5673(class_1304.field_6174, backup.getOrDefault(class_1304.field_6174, class_1799.field_8037).method_7972());
            player.method_5673(class_1304.field_6172, backup.getOrDefault(class_1304.field_6172, class_1799.field_8037).method_7972());
            player.method_5673(class_1304.field_6166, backup.getOrDefault(class_1304.field_6166, class_1799.field_8037).method_7972());
        }
        // The flag is set to false rather than removed, and the saved map is dropped so a stale
        // record cannot be put back by a later disable.
        dutyState.put(id, false);
        previousArmor.remove(id);
        return true;
    }

    /**
     * POLICE, JKR and MEDIC each receive five inventory items, four pieces plus the shared
     * JOB_BADGE; every other job, CITIZEN and any constant not listed included through default,
     * has its four slots overwritten.
     */
    private void applyUniform(class_3222 player, JobType job) {
        switch (job) {
            case POLICE -> {
                // Because giveAccessoryIfMissing skips an item already held under the same name,
                // going on duty again does not add duplicates.
                giveAccessoryIfMissing(player, buildNamed(IDJobM.UNIFORM_POLIS_FORMAL_HELMET, job, "Accessory Helmet"));
                giveAccessoryIfMissing(player, buildNamed(IDJobM.UNIFORM_POLIS_FORMAL_CHESTPLATE, job, "Accessory Vest"));
                giveAccessoryIfMissing(player, buildNamed(IDJobM.UNIFORM_POLIS_FORMAL_LEGGINGS, job, "Accessory Pants"));
                giveAccessoryIfMissing(player, buildNamed(IDJobM.UNIFORM_POLIS_FORMAL_BOOTS, job, "Accessory Boots"));
                giveAccessoryIfMissing(player, buildNamed(IDJobM.JOB_BADGE, job, "Accessory Badge"));
            }
            case JPJ -> {
                // Some heads use buildNamed and so get only a name and no class_9282 component,
                // while MASJID and the default case use buildLeather for the head as well.
                player.method_5673(class_1304.field_6169, buildNamed(class_1802.field_8862, job, "Cap"));
                player.method_5673(class_1304.field_6174, buildLeather(class_1802.field_8577, job, "Jacket"));
                player.method_5673(class_1304.field_6172, buildLeather(class_1802.field_8570, job, "Pants"));
                player.method_5673(class_1304.field_6166, buildLeather(class_1802.field_8370, job, "Boots"));
            }
            case JPN -> {
                player.method_5673(class_1304.field_6169, buildNamed(class_1802.field_8283, job, "Cap"));
                player.method_5673(class_1304.field_6174, buildLeather(class_1802.field_8577, job, "Coat"));
                player.method_5673(class_1304.field_6172, buildLeather(class_1802.field_8570, job, "Pants"));
                player.method_5673(class_1304.field_6166, buildLeather(class_1802.field_8370, job, "Shoes"));
            }
            case SEVENE -> {
                player.method_5673(class_1304.field_6169, buildNamed(class_1802.field_8090, job, "Store Cap"));
                player.method_5673(class_1304.field_6174, buildLeather(class_1802.field_8577, job, "Apron"));
                player.method_5673(class_1304.field_6172, buildLeather(class_1802.field_8570, job, "Pants"));
                player.method_5673(class_1304.field_6166, buildLeather(class_1802.field_8370, job, "Shoes"));
            }
            case FNB -> {
                player.method_5673(class_1304.field_6169, buildNamed(class_1802.field_8283, job, "Chef Hat"));
                player.method_5673(class_1304.field_6174, buildLeather(class_1802.field_8577, job, "Chef Coat"));
                player.method_5673(class_1304.field_6172, buildLeather(class_1802.field_8570, job, "Pants"));
                player.method_5673(class_1304.field_6166, buildLeather(class_1802.field_8370, job, "Kitchen Shoes"));
            }
            case JKR -> {
                giveAccessoryIfMissing(player, buildNamed(IDJobM.JKR_HELMET, job, "Accessory Helmet"));
                giveAccessoryIfMissing(player, buildNamed(IDJobM.JKR_CHESTPLATE, job, "Accessory Vest"));
                giveAccessoryIfMissing(player, buildNamed(IDJobM.JKR_LEGGINGS, job, "Accessory Pants"));
                giveAccessoryIfMissing(player, buildNamed(IDJobM.JKR_BOOTS, job, "Accessory Boots"));
                giveAccessoryIfMissing(player, buildNamed(IDJobM.JOB_BADGE, job, "Accessory Badge"));
            }
            case MEDIC -> {
                giveAccessoryIfMissing(player, buildNamed(IDJobM.MEDIC_HELMET, job, "Accessory Helmet"));
                giveAccessoryIfMissing(player, buildNamed(IDJobM.MEDIC_CHESTPLATE, job, "Accessory Vest"));
                giveAccessoryIfMissing(player, buildNamed(IDJobM.MEDIC_LEGGINGS, job, "Accessory Pants"));
                giveAccessoryIfMissing(player, buildNamed(IDJobM.MEDIC_BOOTS, job, "Accessory Boots"));
                giveAccessoryIfMissing(player, buildNamed(IDJobM.JOB_BADGE, job, "Accessory Badge"));
            }
            case MASJID -> {
                player.method_5673(class_1304.field_6169, buildLeather(class_1802.field_8267, job, "Kopiah"));
                player.method_5673(class_1304.field_6174, buildLeather(class_1802.field_8577, job, "Jubah"));
                player.method_5673(class_1304.field_6172, buildLeather(class_1802.field_8570, job, "Seluar"));
                player.method_5673(class_1304.field_6166, buildLeather(class_1802.field_8370, job, "Sandal"));
            }
            case POKEMON -> {
                player.method_5673(class_1304.field_6169, buildNamed(class_1802.field_8805, job, "League Cap"));
                player.method_5673(class_1304.field_6174, buildLeather(class_1802.field_8577, job, "Uniform"));
                player.method_5673(class_1304.field_6172, buildLeather(class_1802.field_8570, job, "Pants"));
                player.method_5673(class_1304.field_6166, buildLeather(class_1802.field_8370, job, "Boots"));
            }
            default -> {
                player.method_5673(class_1304.field_6169, buildLeather(class_1802.field_8267, job, "Cap"));
                player.method_5673(class_1304.field_6174, buildLeather(class_1802.field_8577, job, "Jacket"));
                player.method_5673(class_1304.field_6172, buildLeather(class_1802.field_8570, job, "Pants"));
                player.method_5673(class_1304.field_6166, buildLeather(class_1802.field_8370, job, "Boots"));
            }
        }
    }

    /**
     * Names the stack by joining job.display() and piece with a space, so a display of "JPJ" with
     * piece "Jacket" gives "JPJ Jacket", and attaches a class_9282 built from job.color() under
     * field_49644.
     */
    private class_1799 buildLeather(class_1792 item, JobType job, String piece) {
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(job.display() + " " + piece));
        stack.method_57379(class_9334.field_49644, new class_9282(job.color(), true));
        return stack;
    }

    /**
     * Same naming as buildLeather without the class_9282 component; this name is what
     * giveAccessoryIfMissing compares to find an item already held.
     */
    private class_1799 buildNamed(class_1792 item, JobType job, String piece) {
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(job.display() + " " + piece));
        return stack;
    }

    /**
     * Does nothing for a stack that reports method_7960. Otherwise it scans every inventory index
     * for a stack of the same item whose field_49631 value equals the new one's and returns on the
     * first match; a null target name never matches, so such an item is always given. The item
     * goes to method_7394 first, and only if that returns false is it passed to method_7328.
     */
    private void giveAccessoryIfMissing(class_3222 player, class_1799 accessory) {
        if (accessory.method_7960()) {
            return;
        }
        class_1661 inventory = player.method_31548();
        class_2561 targetName = (class_2561) accessory.method_57824(class_9334.field_49631);

        // Skip if the inventory already holds the same item with the same custom name.
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 existing = inventory.method_5438(i);
            if (existing.method_7960() || existing.method_7909() != accessory.method_7909()) {
                continue;
            }
            class_2561 existingName = (class_2561) existing.method_57824(class_9334.field_49631);
            if (targetName != null && targetName.equals(existingName)) {
                return;
            }
        }

        if (!inventory.method_7394(accessory.method_7972())) {
            player.method_7328(accessory.method_7972(), false);
        }
    }
}
