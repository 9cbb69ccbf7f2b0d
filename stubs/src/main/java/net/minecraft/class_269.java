// Stand-in for Minecraft's Scoreboard (net.minecraft.scoreboard.Scoreboard): teams and which holder is in which.
package net.minecraft;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_269 {
    private final Map<String, class_268> teams = new LinkedHashMap<>();
    private final Map<String, class_268> teamsByHolder = new HashMap<>();

    public class_268 method_1153(String name) {
        return teams.get(name);
    }

    public class_268 method_1171(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        class_268 team = new class_268(this, name);
        teams.put(name, team);
        return team;
    }

    public boolean method_1172(String holder, class_268 team) {
        if (method_1164(holder) != null) {
            method_1195(holder);
        }
        teamsByHolder.put(holder, team);
        return team.players.add(holder);
    }

    public boolean method_1195(String holder) {
        class_268 team = method_1164(holder);
        if (team == null) {
            return false;
        }
        method_1157(holder, team);
        return true;
    }

    public void method_1157(String holder, class_268 team) {
        if (method_1164(holder) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.method_1197() + "'.");
        }
        teamsByHolder.remove(holder);
        team.players.remove(holder);
    }

    public class_268 method_1164(String holder) {
        return teamsByHolder.get(holder);
    }
}
