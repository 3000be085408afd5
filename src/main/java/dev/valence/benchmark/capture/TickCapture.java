/*
 * Static recorder of per-tick entity and loaded-chunk counts, plus two running aggregates: the
 * longest gap between recorded ticks and the distance the player has travelled. allocate sizes the
 * buffers and clears the aggregates, arm starts recording, record appends one row per call while
 * armed, disarm pauses recording and release drops the buffers. The aggregates keep updating after
 * the buffers fill. All state is plain static fields with no synchronization.
 */
package dev.valence.benchmark.capture;

/** Client tick records: entities, loaded chunks, tick regularity, distance. */
public final class TickCapture {
    private static final int[] EMPTY_I = new int[0];

    private TickCapture() {
    }

    private static boolean armed;
    private static int capacity;
    private static int count;
    private static int[] offsetMs = EMPTY_I;
    private static int[] entities = EMPTY_I;
    private static int[] loadedChunks = EMPTY_I;

    private static long lastTickNanos;
    private static int maxTickGapMs;
    private static double lastX, lastY, lastZ;
    private static boolean hasLastPos;
    private static double distanceTravelled;

    public static void allocate(int cap) {
        // Capacity is floored at 64 rows.
        capacity = Math.max(cap, 64);
        offsetMs = new int[capacity];
        entities = new int[capacity];
        loadedChunks = new int[capacity];
        count = 0;
        lastTickNanos = 0;
        maxTickGapMs = 0;
        hasLastPos = false;
        distanceTravelled = 0;
    }

    public static void arm() {
        // Clearing the timestamp stops the time spent disarmed from counting as a tick gap; the
        // last position is kept, so the first armed tick still adds distance from it.
        lastTickNanos = 0;
        armed = true;
    }

    public static void disarm() {
        armed = false;
    }

    public static void release() {
        offsetMs = EMPTY_I;
        entities = EMPTY_I;
        loadedChunks = EMPTY_I;
        // After release, an armed record call still updates the aggregates but stores no rows,
        // since capacity is 0.
        capacity = 0;
        count = 0;
    }

    public static boolean isArmed() {
        return armed;
    }

    /** Called on each client tick with the player position {@code px/py/pz}. */
    public static void record(int entityCount, int loadedChunkCount, double px, double py, double pz) {
        if (!armed) return;
        long now = System.nanoTime();
        if (lastTickNanos != 0) {
            // Milliseconds are truncated, e.g. a 52.9 ms gap counts as 52.
            int gap = (int) ((now - lastTickNanos) / 1_000_000L);
            if (gap > maxTickGapMs) maxTickGapMs = gap;
        }
        lastTickNanos = now;

        if (hasLastPos) {
            double dx = px - lastX, dy = py - lastY, dz = pz - lastZ;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Example: a move of (3, 4, 0) adds 5; a 100-block move is not added, but the position
            // below still updates, so the next step is measured from the new spot.
            if (d < 32.0) distanceTravelled += d; // skip jumps of 32 blocks or more
        }
        lastX = px;
        lastY = py;
        lastZ = pz;
        hasLastPos = true;

        int i = count;
        // Rows beyond capacity are dropped silently, while the aggregates above have already been
        // updated.
        if (i >= capacity) return;
        // The same timestamp is used for the gap check and the row offset.
        offsetMs[i] = CaptureClock.offsetMs(now);
        entities[i] = entityCount;
        loadedChunks[i] = loadedChunkCount;
        count = i + 1;
    }

    public static int count() {
        return count;
    }

    public static int[] offsetMs() {
        return offsetMs;
    }

    public static int[] entities() {
        return entities;
    }

    public static int[] loadedChunks() {
        return loadedChunks;
    }

    public static int maxTickGapMs() {
        return maxTickGapMs;
    }

    public static double distanceTravelled() {
        return distanceTravelled;
    }
}
