// Stand-in for Minecraft's ScreenshotRecorder (stubs/: the game is the host and is not served here).
package net.minecraft;

/** Reads the framebuffer into an image. */
public final class class_318 {
    private class_318() {
    }

    /** takeScreenshot: nothing is drawn here, so the image is blank. */
    public static class_1011 method_1663(class_276 framebuffer) {
        return new class_1011(class_276.WIDTH, class_276.HEIGHT);
    }
}
