// Stand-in for Minecraft's PlayerAdvancementTracker (net.minecraft.advancement.PlayerAdvancementTracker): what a player has earned.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

public class class_2985 {
    private final class_3222 owner;
    private final Set<String> done = new LinkedHashSet<>();

    public class_2985(class_3222 owner) {
        this.owner = owner;
    }

    // Grants a loaded advancement once; false for unknown or already held ids.
    public boolean grant(String id) {
        if (!owner.method_5682().method_3851().has(id) || !done.add(id)) {
            return false;
        }
        System.out.println("[" + owner.method_5820() + "] advancement: " + id);
        return true;
    }
}
