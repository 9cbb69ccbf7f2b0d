// Stand-in for Minecraft's ScoreHolder (net.minecraft.scoreboard.ScoreHolder): a name scores and teams are kept under.
package net.minecraft;

public interface class_9015 {
    String method_5820();
}
