package dev.valence.benchmark.capture;

/**
 * Lock-free, pre-allocated sink for per-frame deltas. The hot path does no allocation, no map lookup
 * and takes no lock, so it does not perturb the measurement.
 *
 * The first frame observed after {@link #arm()} only sets the {@code last} stamp, so a stamp left over
 * from before the window is never used. Capture stops as soon as the buffer is full instead of
 * wrapping, which keeps the arrays strictly time-ordered.
 */
public final class FrameCapture {
    private static final long[] EMPTY_L = new long[0];
    private static final int[] EMPTY_I = new int[0];
    private static long[] nanos = EMPTY_L;
    private static int[] entities = EMPTY_I;
    private static boolean armed;
    /**
     * Never reset by allocate, arm or release. Once the mixin path fires, event frames stay
     * ignored from then on.
     */
    private static boolean mixinActive;
    private static int capacity;
    private static int count;
    /**
     * 0 means "no previous stamp", and the next frame only seeds it.
     */
    private static long last;
    private static boolean saturated;
    private static int lastTickCount;

    private FrameCapture() {}

    public static void allocate(int cap) {
        capacity = Math.max(cap, 1024);
        nanos = new long[capacity];
        entities = new int[capacity];
        count = 0;
        lastTickCount = 0;
        last = 0L;
        saturated = false;
    }

    public static void arm() {
        // Clearing last makes the first frame after arming a baseline only, so the gap before the
        // window is never stored as a delta.
        last = 0L;
        armed = true;
    }

    public static void disarm() {
        // record does not check armed; only the full buffer clears it there.
        armed = false;
    }

    public static void release() {
        nanos = EMPTY_L;
        entities = EMPTY_I;
        capacity = 0;
        count = 0;
        last = 0L;
    }

    public static boolean isArmed() {
        return armed;
    }

    /** Frame hook from the mixin; once it fires, event-based frames are ignored. */
    public static void onFrameFromMixin(int entityCount) {
        mixinActive = true;
        record(entityCount);
    }

    public static void onFrame(int entityCount) {
        record(entityCount);
    }

    /** Frame hook from the event path; only used while the mixin has not fired. */
    public static void onFrameFromEvent(int entityCount) {
        if (mixinActive) return;
        record(entityCount);
    }

    public static boolean mixinActive() {
        return mixinActive;
    }

    /** If no frame was recorded since the previous call, drop the stale stamp so the gap is not counted. */
    public static void tickFallback() {
        // If no frame arrived between two calls, the next frame would otherwise store the whole
        // idle gap as one delta.
        if (count == lastTickCount) {
            last = 0L;
        }
        lastTickCount = count;
    }

    /** Record one frame with its entity count. */
    private static void record(int entityCount) {
        long now = System.nanoTime();
        long prev = last;
        last = now;
        // Example: frames at 100, 116 and 133 ms store two deltas, 16 ms and 17 ms. The first
        // frame only seeds last.
        if (prev == 0L) return;
        int i = count;
        if (i >= capacity) {
            // Freeze rather than wrap: the window is full, so the arrays stay in time order
            // (oldest at index 0).
            armed = false;
            saturated = true;
            return;
        }
        // The delta is stored uncapped, so a stall shows at its full length.
        nanos[i] = now - prev;
        entities[i] = entityCount;
        count = i + 1;
    }

    public static int count() {
        return count;
    }

    /** Raw uncapped frame deltas in nanoseconds. */
    public static long[] raw() {
        // Live array; only the first count() entries are valid.
        return nanos;
    }

    /** Per-frame entity counts, parallel to {@link #raw()}. */
    public static int[] entities() {
        return entities;
    }

    public static boolean saturated() {
        return saturated;
    }
}
