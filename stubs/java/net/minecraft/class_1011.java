// Stand-in for Minecraft's NativeImage (stubs/: the game is the host and is not served here).
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** An image in memory. */
public final class class_1011 implements AutoCloseable {
    private final BufferedImage image;

    class_1011(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    /** writeTo: a PNG file. */
    public void method_4314(Path path) throws IOException {
        ImageIO.write(image, "png", path.toFile());
    }

    @Override
    public void close() {
    }
}
