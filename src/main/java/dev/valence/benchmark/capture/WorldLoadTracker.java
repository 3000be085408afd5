package dev.valence.benchmark.capture;

import dev.valence.benchmark.game.Game;

import java.lang.ref.WeakReference;

/** Detects a fresh world join (new world identity) and measures load time as world→chunk
 *  quiescence: the point after which the loaded-chunk count has been unchanged for a stable
 *  window. It only observes the loaded-chunk count each client tick.
 *
 *  <p>Driven once per client tick via {@link #onClientTick}. Outside a world it idles; when a new
 *  world identity appears it re-measures. */
public final class WorldLoadTracker {

    private WorldLoadTracker() {
    }

    /**
     * A weak reference keeps the tracker from holding an unloaded world alive. World identity is
     * compared with !=, not equals().
     */
    private static WeakReference<Object> current = new WeakReference<>(null);
    private static long joinNanos;
    private static long lastChangeNanos;
    private static int lastCount = -1;
    private static boolean tracking;

    private static volatile double loadSeconds = Double.NaN;
    private static volatile int chunksAtQuiescence = -1;
    private static volatile String dimension = "";
    private static volatile long settledAtNanos;
    private static volatile boolean settled;
    private static volatile boolean justSettled;

    /** Called once per client tick. {@code quiescenceSeconds} is the stable window. */
    public static void onClientTick(Game game, int quiescenceSeconds) {
        Object world = game.worldToken();
        if (world == null) {
            // Clearing on leave means the next world seen is always treated as a new join, even if
            // it is the same object.
            if (current.get() != null) current = new WeakReference<>(null);
            tracking = false;
            return;
        }
        // Resets every result, so settled() and loadSeconds() describe only the current world.
        if (current.get() != world) { // new world (join or reconnect) → start measuring
            current = new WeakReference<>(world);
            joinNanos = System.nanoTime();
            lastChangeNanos = joinNanos;
            // -1 makes the first observed count register as a change.
            lastCount = -1;
            tracking = true;
            settled = false;
            justSettled = false;
            loadSeconds = Double.NaN;
            chunksAtQuiescence = -1;
            String d = game.dimension();
            dimension = d == null ? "" : d;
        }
        if (!tracking) return;

        int count = game.loadedChunkCount();
        long now = System.nanoTime();
        // Any change restarts the stable window, and the quiescence test waits for the next
        // unchanged tick.
        if (count != lastCount) {
            lastCount = count;
            lastChangeNanos = now;
            return;
        }
        // count unchanged
        if (count <= 0) {
            // A count stuck at zero never opens a window.
            lastChangeNanos = now; // not started yet
            return;
        }
        // e.g. with a 5 s window, joined at 0, last change at 12.3 s and settled at 17.3 s,
        // loadSeconds is 12.3 and excludes the window itself.
        if (now - lastChangeNanos >= quiescenceSeconds * 1_000_000_000L) {
            // Measurement ends here. Later chunk changes in the same world are ignored until a new
            // world appears.
            tracking = false;
            settled = true;
            justSettled = true;
            settledAtNanos = now;
            loadSeconds = (lastChangeNanos - joinNanos) / 1_000_000_000.0;
            chunksAtQuiescence = count;
        }
    }

    /** True exactly once — on the tick the settle event occurs. Consumed by readers that wait for it. */
    public static boolean consumeJustSettled() {
        // Reads and clears the flag, so it reports the settle event once.
        if (!justSettled) return false;
        justSettled = false;
        return true;
    }

    public static boolean settled() {
        return settled;
    }

    public static boolean inProgress() {
        return tracking;
    }

    /** Seconds from join to the start of the final stable window; NaN if not settled. */
    public static double loadSeconds() {
        return loadSeconds;
    }

    public static int chunksAtQuiescence() {
        return chunksAtQuiescence;
    }

    public static String dimension() {
        return dimension;
    }

    /** Seconds since the settle event; NaN if not settled. */
    public static double ageSeconds() {
        // Also NaN while a new world is being measured, since settled is reset on join.
        if (!settled) return Double.NaN;
        return (System.nanoTime() - settledAtNanos) / 1_000_000_000.0;
    }
}
