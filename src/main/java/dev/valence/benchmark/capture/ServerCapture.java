package dev.valence.benchmark.capture;

/**
 * Pre-allocated integrated-server sink. {@link #tickStart()}/{@link #tickEnd()} time each server tick;
 * {@link #recordAux} stores periodic snapshots of loaded chunks, entity counts and per-dimension
 * chunk/entity counts.
 *
 * All arrays are pre-allocated by {@link #allocate} so the writers never allocate. {@link #present()}
 * stays false until a server tick has actually been timed.
 */
public final class ServerCapture {
    private static final long[] EMPTY_L = new long[0];
    private static final int[] EMPTY_I = new int[0];
    // JMM visibility for cross-thread (client thread <-> server-tick thread) flags. The slot
    // contents are written by the single server-tick thread and only read by the client thread after
    // these volatiles publish them, so no second barrier is needed.
    private static volatile boolean armed;
    /**
     * Volatile and written after each slot. Readers take count first and read only slots below it.
     */
    private static volatile int count;
    private static long[] tickNanos = EMPTY_L;

    private static volatile int auxCount;
    private static int[] auxOffsetMs = EMPTY_I;
    private static int[] auxLoadedChunks = EMPTY_I;
    private static int[] auxEntities = EMPTY_I;
    private static String[] dimNames = new String[0];
    private static int[][] dimChunks = new int[0][];
    private static int[][] dimEntities = new int[0][];

    private static long tickStartNanos;
    private static volatile long maxTickNanos;
    private static volatile boolean present;

    private ServerCapture() {}

    public static void allocate(int tickCap, int auxCap, String[] dimensions) {
        // At least 64 tick slots and 16 aux slots whatever is requested.
        tickNanos = new long[Math.max(tickCap, 64)];
        int aux = Math.max(auxCap, 16);
        auxOffsetMs = new int[aux];
        auxLoadedChunks = new int[aux];
        auxEntities = new int[aux];
        // Kept by reference. Index k of the per-dimension arrays given to recordAux must match
        // dimNames[k].
        dimNames = dimensions == null ? new String[0] : dimensions;
        dimChunks = new int[dimNames.length][];
        dimEntities = new int[dimNames.length][];
        for (int i = 0; i < dimNames.length; i++) {
            dimChunks[i] = new int[aux];
            dimEntities[i] = new int[aux];
        }
        count = 0;
        auxCount = 0;
        maxTickNanos = 0L;
        // Cleared so a new run reports no server until its first tick is timed.
        present = false;
        tickStartNanos = 0L;
    }

    public static void arm() {
        // Drop any in-flight tick that started before the window so its duration is not half-measured.
        tickStartNanos = 0L;
        armed = true;
    }

    public static void disarm() {
        armed = false;
        tickStartNanos = 0L;
    }

    public static void release() {
        // Leaves present, maxTickNanos and the dimension names as they are.
        tickNanos = EMPTY_L;
        auxOffsetMs = EMPTY_I;
        auxLoadedChunks = EMPTY_I;
        auxEntities = EMPTY_I;
        dimChunks = new int[0][];
        dimEntities = new int[0][];
        count = 0;
        auxCount = 0;
    }

    public static boolean isArmed() { return armed; }

    /** Start-of-tick stamp; pairs with {@link #tickEnd()} to capture the server tick's wall duration. */
    public static void tickStart() { tickStartNanos = System.nanoTime(); }

    /** Measure the server tick's wall duration since {@link #tickStart()}, track the maximum and append
     *  it to the sample buffer while there is room. */
    public static void tickEnd() {
        long start = tickStartNanos;
        // 0 means no open tick: an end without a start, or a tick whose start arm() or disarm()
        // cleared.
        if (start == 0L) return;
        // Cleared, so a second tickEnd without a new tickStart is ignored.
        tickStartNanos = 0L;
        long duration = System.nanoTime() - start;
        if (duration < 0L) duration = 0L;
        // A server tick was timed; set even when the raw sample buffer is full.
        present = true;
        // The maximum keeps updating after the buffer fills. A spike late in a long run still
        // shows here.
        if (duration > maxTickNanos) maxTickNanos = duration;
        long[] buf = tickNanos;
        int i = count;
        // Once full, further durations are dropped without being counted, unlike ChunkCapture.
        if (i >= buf.length) return;
        buf[i] = duration;
        count = i + 1;
    }

    /** Record one aux-state snapshot. Bounds-guarded against the pre-allocated aux capacity. */
    public static void recordAux(int loadedChunkCount, int entityCount, int[] perDimChunks, int[] perDimEntities, int dims) {
        // Local copies, so each bounds check and write uses the same array even if allocate or
        // release swaps the fields meanwhile.
        int[] off = auxOffsetMs;
        int[] chunks = auxLoadedChunks;
        int[] ents = auxEntities;
        int i = auxCount;
        if (i >= off.length || i >= chunks.length || i >= ents.length) return;
        off[i] = CaptureClock.offsetMsNow();
        chunks[i] = loadedChunkCount;
        ents[i] = entityCount;
        int[][] dc = dimChunks;
        int[][] de = dimEntities;
        // Only the first min(dims, dimension rows) entries are written. A null per-dimension array
        // stores -1 for every dimension.
        int m = Math.min(dims, Math.min(dc.length, de.length));
        for (int k = 0; k < m; k++) {
            if (i < dc[k].length) dc[k][i] = perDimChunks == null ? -1 : perDimChunks[k];
            if (i < de[k].length) de[k][i] = perDimEntities == null ? -1 : perDimEntities[k];
        }
        // Published last, so a reader that sees the new count also sees the complete slot.
        auxCount = i + 1;
    }

    public static boolean present() { return present; }
    public static int count() { return count; }
    public static long[] tickNanos() { return tickNanos; }
    public static long maxTickNanos() { return maxTickNanos; }

    public static int auxCount() { return auxCount; }
    public static int[] auxOffsetMs() { return auxOffsetMs; }
    public static int[] auxLoadedChunks() { return auxLoadedChunks; }
    public static int[] auxEntities() { return auxEntities; }
    public static String[] dimensionNames() { return dimNames; }
    public static int[][] dimensionChunks() { return dimChunks; }
    public static int[][] dimensionEntities() { return dimEntities; }
}
