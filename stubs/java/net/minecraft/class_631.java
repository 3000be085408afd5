// Stand-in for Minecraft's ClientChunkManager (stubs/: the game is the host and is not served here).
package net.minecraft;

/** The client's loaded chunks. */
public final class class_631 {
    volatile int loaded;

    /** getLoadedChunkCount */
    public int method_14151() {
        return loaded;
    }
}
