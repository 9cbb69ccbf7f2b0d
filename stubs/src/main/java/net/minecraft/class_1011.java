// Stand-in for Minecraft's NativeImage (net.minecraft.client.texture.NativeImage): an image decoded from PNG
// (javax.imageio); nothing reads its pixels.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class class_1011 {
    private class_1011() {
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        if (ImageIO.read(stream) == null) throw new IOException("Bad image: not a readable PNG");
        return new class_1011();
    }
}
