package dev.valence.benchmark.capture;

/**
 * Monotonic run-relative clock shared by every capture stream so all series share a common
 * time axis. Offsets are milliseconds since {@link #start()}.
 */
public final class CaptureClock {
    private static volatile long originNanos;
    private static volatile long originEpochMillis;

    private CaptureClock() {}

    /** Anchor time zero to "now". */
    public static void start() {
        // Only originNanos feeds the offsets. The epoch value is kept separately.
        originEpochMillis = System.currentTimeMillis();
        originNanos = System.nanoTime();
    }

    public static long originNanos() { return originNanos; }

    public static long originEpochMillis() { return originEpochMillis; }

    /** Run-relative ms for a {@code System.nanoTime()} reading. */
    public static int offsetMs(long nowNanos) {
        // Example: a reading 2.5 s after start() gives 2_500_000_000 / 1_000_000 = 2500 ms.
        // Earlier readings clamp to 0 and huge ones saturate at Integer.MAX_VALUE.
        long ms = (nowNanos - originNanos) / 1_000_000L;
        if (ms < 0) ms = 0;
        return ms > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ms;
    }

    /** Run-relative ms for "now". */
    public static int offsetMsNow() {
        return offsetMs(System.nanoTime());
    }
}
