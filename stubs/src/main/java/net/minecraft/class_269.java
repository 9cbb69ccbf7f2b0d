// Stand-in for Minecraft's Scoreboard (net.minecraft.scoreboard.Scoreboard): teams and which holder is in which
// (nothing adds a team here, so lookups find none).
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_269 {
    private final Map<String, class_268> teams = new LinkedHashMap<>();
    private final Map<String, class_268> teamsByHolder = new HashMap<>();

    public class_268 method_1153(String name) {
        return teams.get(name);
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
