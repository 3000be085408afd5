// Stand-in for Minecraft's ClientPlayerEntity (stubs/: the game is the host and is not served here).
package net.minecraft;

/** The player. */
public final class class_746 extends class_1297 {
    class_746(double x, double y, double z) {
        super(x, y, z);
    }
}
