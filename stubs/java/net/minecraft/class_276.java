// Stand-in for Minecraft's Framebuffer (stubs/: the game is the host and is not served here).
package net.minecraft;

/** The frame being drawn, the window's size. */
public final class class_276 {
    static final int WIDTH = 854;
    static final int HEIGHT = 480;
}
