// Stand-in for Minecraft's Window (stubs/: the game is the host and is not served here).
package net.minecraft;

/** The game window. */
public final class class_1041 {
    /** getFramebufferWidth */
    public int method_4489() {
        return class_276.WIDTH;
    }

    /** getFramebufferHeight */
    public int method_4506() {
        return class_276.HEIGHT;
    }

    /** getRefreshRate */
    public int method_22092() {
        return 60;
    }
}
