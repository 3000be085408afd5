// Stand-in for Minecraft's Entity (stubs/: the game is the host and is not served here).
package net.minecraft;

/** An entity at a position. */
public class class_1297 {
    private final double x;
    private final double y;
    private final double z;

    public class_1297(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public double method_23317() {
        return x;
    }

    /** getY */
    public double method_23318() {
        return y;
    }

    /** getZ */
    public double method_23321() {
        return z;
    }
}
