// Stand-in for Minecraft's QueryableServer (net.minecraft.server.QueryableServer): basic server status.
package net.minecraft;

public interface class_8599 {
    int method_3788();

    String method_3818();
}
