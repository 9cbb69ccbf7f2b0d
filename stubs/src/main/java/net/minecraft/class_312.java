// Stand-in for Minecraft's Mouse (net.minecraft.client.Mouse): cursor position in framebuffer pixels, set by the host.
package net.minecraft;

public class class_312 {
    private double x;
    private double y;

    public double method_1603() {
        return x;
    }

    public double method_1604() {
        return y;
    }

    public void setPos(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
