// Stand-in for Minecraft's ServerChunkManager (stubs/: the game is the host and is not served here).
package net.minecraft;

/** A server world's loaded chunks. */
public final class class_3215 {
    private final int loaded;

    class_3215(int loaded) {
        this.loaded = loaded;
    }

    /** getLoadedChunkCount */
    public int method_14151() {
        return loaded;
    }
}
