// Stand-in for Minecraft's ServerWorld (stubs/: the game is the host and is not served here).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** One dimension of the integrated server, with its loaded chunks and entities. */
public final class class_3218 {
    private final class_5321 key;
    private final class_3215 chunks;
    private final List<class_1297> entities = new ArrayList<>();

    public class_3218(String id, int loadedChunks, int entityCount) {
        this.key = new class_5321(id);
        this.chunks = new class_3215(loadedChunks);
        for (int i = 0; i < entityCount; i++) entities.add(new class_1297(i, 64, i));
    }

    /** getChunkManager */
    public class_3215 method_14178() {
        return chunks;
    }

    /** iterateEntities */
    public Iterable<class_1297> method_27909() {
        return entities;
    }

    /** getRegistryKey */
    public class_5321 method_27983() {
        return key;
    }
}
