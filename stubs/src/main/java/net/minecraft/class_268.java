// Stand-in for Minecraft's Team (net.minecraft.scoreboard.Team): a scoreboard team and its member names (nothing
// creates one here).
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class class_268 {
    final Set<String> players = new LinkedHashSet<>();

    public abstract String method_1197();

    public abstract Collection<String> method_1204();
}
