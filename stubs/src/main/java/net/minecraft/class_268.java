// Stand-in for Minecraft's Team (net.minecraft.scoreboard.Team): a scoreboard team and its member names.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class class_268 extends class_270 {
    private final class_269 scoreboard;
    private final String name;
    final Set<String> players = new LinkedHashSet<>();

    public class_268(class_269 scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    @Override
    public String method_1197() {
        return name;
    }

    @Override
    public Collection<String> method_1204() {
        return players;
    }
}
