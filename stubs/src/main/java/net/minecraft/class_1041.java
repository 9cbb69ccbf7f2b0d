// Stand-in for Minecraft's Window (net.minecraft.client.util.Window): a 1920x1080 framebuffer at GUI scale 3
// (640x360 scaled); the handle is a fixed id.
package net.minecraft;

public class class_1041 {
    private int width = 1920;
    private int height = 1080;
    private int scale = 3;

    public int method_4480() {
        return width;
    }

    public int method_4507() {
        return height;
    }

    public int method_4486() {
        return (int) Math.ceil(width / (double) scale);
    }

    public int method_4502() {
        return (int) Math.ceil(height / (double) scale);
    }

    // getScaleFactor
    public double method_4495() {
        return scale;
    }

    public long method_4490() {
        return 1L;
    }
}
