/*
 * Reports bytes allocated per thread through the JDK's extended ThreadMXBean, which is resolved
 * once when the class loads; init turns allocation counting on if needed, and both readers return
 * -1 when the bean is null, the id is not positive, or the call throws.
 */
package dev.valence.benchmark.capture;

import com.sun.management.ThreadMXBean;

import dev.valence.benchmark.ValenceBenchmark;

import java.lang.management.ManagementFactory;

public final class AllocationProbe {
    /**
     * Null means per-thread allocation counters are unsupported, and every reader checks this
     * first.
     */
    private static final ThreadMXBean BEAN = init();

    private AllocationProbe() {}

    private static ThreadMXBean init() {
        try {
            var base = ManagementFactory.getThreadMXBean();
            // The platform bean may not be the com.sun.management subtype, which leaves no
            // allocation API to call.
            if (!(base instanceof ThreadMXBean sun)) return null;
            if (!sun.isThreadAllocatedMemorySupported()) return null;
            // The JVM-wide allocation counting is switched on here, so readings work without any
            // setup by the caller.
            if (!sun.isThreadAllocatedMemoryEnabled()) sun.setThreadAllocatedMemoryEnabled(true);
            return sun;
        } catch (Throwable t) {
            ValenceBenchmark.LOGGER.info("[Valence] Per-thread allocation counters unavailable: {}", t.toString());
            return null;
        }
    }

    public static boolean supported() {
        return BEAN != null;
    }

    /** Total bytes allocated by the *calling* thread so far, or -1 if unavailable. */
    public static long currentThreadBytes() {
        if (BEAN == null) return -1L;
        try {
            return BEAN.getCurrentThreadAllocatedBytes();
        } catch (Throwable t) {
            return -1L;
        }
    }

    /** Total bytes allocated so far by the thread with {@code threadId}, or -1 if unavailable. */
    public static long threadBytes(long threadId) {
        // Thread ids are positive, so zero or a negative id returns -1 without querying the bean.
        if (BEAN == null || threadId <= 0) return -1L;
        try {
            return BEAN.getThreadAllocatedBytes(threadId);
        } catch (Throwable t) {
            return -1L;
        }
    }
}
