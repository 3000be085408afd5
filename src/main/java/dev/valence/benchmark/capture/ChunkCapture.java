package dev.valence.benchmark.capture;

/**
 * Pre-allocated sink for per-chunk generation CPU time. Like {@link FrameCapture} it avoids
 * synchronisation: completed generations are appended without locks, and samples past the
 * capacity are counted as dropped.
 */
public final class ChunkCapture {
    private static final long[] EMPTY_L = new long[0];
    private static final int[] EMPTY_I = new int[0];
    /**
     * Plain statics with no lock. record reads count and writes it back, so it is meant for one
     * writer at a time.
     */
    private static boolean armed;
    private static int capacity;
    private static int count;
    private static int dropped;
    private static long[] nanos = EMPTY_L;
    private static int[] offsetMs = EMPTY_I;

    private ChunkCapture() {}

    public static void allocate(int cap) {
        // Capacity is at least 1024 whatever is asked for, so allocate(0) still gives 1024 slots.
        capacity = Math.max(cap, 1024);
        nanos = new long[capacity];
        offsetMs = new int[capacity];
        count = 0;
        dropped = 0;
    }

    public static void arm() { armed = true; }

    public static void disarm() { armed = false; }

    /**
     * Leaves dropped and armed as they are. With capacity 0, every later record only bumps
     * dropped.
     */
    public static void release() {
        nanos = EMPTY_L;
        offsetMs = EMPTY_I;
        capacity = 0;
        count = 0;
    }

    public static boolean isArmed() { return armed; }

    /** Record one completed chunk-pipeline run, given its start/end {@code System.nanoTime()} stamps. */
    public static void record(long startNanos, long endNanos) {
        // record itself ignores armed.
        int i = count;
        if (i >= capacity) {
            dropped++;
            return;
        }
        long d = endNanos - startNanos;
        // An end stamp before the start stamp is stored as 0 rather than as a negative duration.
        if (d < 0) d = 0;
        nanos[i] = d;
        offsetMs[i] = CaptureClock.offsetMs(endNanos);
        count = i + 1;
    }

    public static int count() { return count; }

    public static int dropped() { return dropped; }

    /**
     * These are the live buffers. Only the first count() entries are valid.
     */
    public static long[] nanos() { return nanos; }

    public static int[] offsetMs() { return offsetMs; }
}
