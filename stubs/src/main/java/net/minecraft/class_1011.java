// Stand-in for Minecraft's NativeImage (net.minecraft.client.texture.NativeImage): an RGBA image decoded from PNG
// (javax.imageio) with its pixels in memory.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private BufferedImage image;

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage img = ImageIO.read(stream);
        if (img == null) throw new IOException("Bad image: not a readable PNG");
        return new class_1011(img);
    }

    // getWidth / getHeight
    public int method_4307() {
        return image.getWidth();
    }

    public int method_4323() {
        return image.getHeight();
    }

    @Override
    public void close() {
        image = null;
    }
}
