// Stand-in for Minecraft's ClientWorld (stubs/: the game is the host and is not served here).
package net.minecraft;

/** The client world: its loaded chunks grow by 9 a tick up to 441 (render distance 10), then hold. */
public final class class_638 {
    private final class_631 chunks = new class_631();
    private final class_5321 key = new class_5321("minecraft:overworld");

    /** getRegularEntityCount */
    public int method_18120() {
        return 24;
    }

    /** getChunkManager */
    public class_631 method_2935() {
        return chunks;
    }

    /** getRegistryKey */
    public class_5321 method_27983() {
        return key;
    }

    void tick() {
        chunks.loaded = Math.min(441, chunks.loaded + 9);
    }
}
