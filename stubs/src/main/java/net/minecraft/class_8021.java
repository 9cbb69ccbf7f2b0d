// Stand-in for Minecraft's Widget (net.minecraft.client.gui.widget.Widget): a positioned, sized GUI piece.
package net.minecraft;

public interface class_8021 {
    int method_46426();
    int method_46427();
    // getWidth / getHeight
    int method_25368();
    int method_25364();
}
