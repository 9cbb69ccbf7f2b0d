// Stand-in for Minecraft's AbstractTeam (net.minecraft.scoreboard.AbstractTeam): a named group of score holders.
package net.minecraft;

import java.util.Collection;

public abstract class class_270 {
    public abstract String method_1197();

    public abstract Collection<String> method_1204();
}
