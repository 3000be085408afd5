/*
 * Records one row of system, JVM, GPU and render-thread metrics per second into parallel
 * preallocated arrays until they fill. start launches a daemon thread running loop, which calls
 * sampleOnce on a fixed one-second schedule; stop clears the running flag, wakes the thread and
 * waits briefly for it. sampleOnce writes every array at index count and only then advances the
 * volatile count, so a reader that reads count first sees complete rows below it. GL VRAM figures
 * arrive through two static volatile fields that other code writes.
 */
package dev.valence.benchmark.capture;

import com.sun.management.OperatingSystemMXBean;

import dev.valence.benchmark.ValenceBenchmark;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/** Samples CPU/GPU/memory/GC/threads at 1 Hz on a dedicated low-priority thread
 *  into preallocated primitive arrays. Per-source failures are isolated — a field
 *  some source can't report is stored as {@code Float.NaN} / {@code -1}.
 *
 *  <p>The GPU probe and the render-thread id are supplied by the caller. */
public final class SystemSampler {

    /**
     * One sampling period: one second in nanoseconds.
     */
    private static final long PERIOD_NS = 1_000_000_000L;

    private final int capacity;
    private final OshiSupport oshi;
    private final GpuProbe gpu;
    private final boolean sampleRss;
    private final long renderThreadId;

    private final int[] offsetMs;
    private final float[] cpuSystemPct;
    private final float[] cpuProcessPct;
    private final float[] cpuTempC;
    private final long[] sysMemUsed;
    private final long[] procRss;
    private final long[] heapUsed;
    private final long[] heapCommitted;
    private final long[] nonHeapUsed;
    private final long[] directUsed;
    private final long[] gcCount;
    private final long[] gcTimeMs;
    private final int[] threads;
    private final float[] gpuLoad;
    private final float[] gpuMemMb;
    private final float[] gpuTempC;
    private final float[] gpuPowerW;
    private final float[] gpuClockMhz;
    private final long[] glVramUsedKb;
    private final long[] renderAllocBytes;

    /**
     * Number of completed rows; written only by the sampler thread after a row's arrays are
     * filled, and used by readers as the valid length.
     */
    private volatile int count;

    /**
     * Volatile so that stop's write is seen by the sampler thread's loop condition.
     */
    private volatile boolean running;
    private Thread thread;
    /**
     * Reused for every GPU poll so sampling allocates nothing per tick; touched only by the
     * sampler thread.
     */
    private final GpuSample gpuScratch = new GpuSample();

    private final OperatingSystemMXBean jvmOs;
    private final MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
    private final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    private final BufferPoolMXBean directPool;
    private final List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();

    private final Path procStatm;
    private final long pageSize;

    /**
     * Stays -1 when no OSHI support is supplied.
     */
    private long sysMemTotal = -1;

    /** @param renderThreadId id of the render thread whose allocations are sampled. */
    public SystemSampler(int capacity, OshiSupport oshi, GpuProbe gpu, boolean sampleRss, long renderThreadId) {
        // Capacity is floored at 16 rows; at one row per second, 16 covers 16 seconds.
        this.capacity = Math.max(capacity, 16);
        this.oshi = oshi;
        this.gpu = gpu;
        this.sampleRss = sampleRss;
        this.renderThreadId = renderThreadId;

        int n = this.capacity;
        offsetMs = new int[n];
        cpuSystemPct = new float[n];
        cpuProcessPct = new float[n];
        cpuTempC = new float[n];
        sysMemUsed = new long[n];
        procRss = new long[n];
        heapUsed = new long[n];
        heapCommitted = new long[n];
        nonHeapUsed = new long[n];
        directUsed = new long[n];
        gcCount = new long[n];
        gcTimeMs = new long[n];
        threads = new int[n];
        gpuLoad = new float[n];
        gpuMemMb = new float[n];
        gpuTempC = new float[n];
        gpuPowerW = new float[n];
        gpuClockMhz = new float[n];
        glVramUsedKb = new long[n];
        renderAllocBytes = new long[n];

        OperatingSystemMXBean os = null;
        try {
            // The cast to the com.sun.management subtype gives access to process CPU load; if the
            // platform bean is not that type, the exception is swallowed and jvmOs stays null,
            // which yields NaN process CPU.
            os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        } catch (Throwable ignored) {
        }
        this.jvmOs = os;

        BufferPoolMXBean direct = null;
        try {
            for (BufferPoolMXBean b : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
                // Only the pool named "direct" is used; if none exists, directUsed records -1.
                if ("direct".equals(b.getName())) {
                    direct = b;
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
        this.directPool = direct;

        Path statm = Path.of("/proc/self/statm");
        this.procStatm = Files.isReadable(statm) ? statm : null;
        // statm reports sizes in pages, and RSS bytes = pages × the system page size, e.g.
        // 25000 × 4096 = 102400000. 4096 stands in when OSHI cannot tell.
        long ps = oshi != null ? oshi.pageSizeBytes() : -1;
        // A non-positive or missing OSHI page size falls back to 4096.
        this.pageSize = ps > 0 ? ps : 4096;

        if (oshi != null) sysMemTotal = oshi.systemMemoryTotalBytes();
    }

    public void start() {
        // Calling start again while a thread exists does nothing; after stop clears the field,
        // start can launch a fresh thread.
        if (thread != null) return;
        running = true;
        thread = new Thread(this::loop, "valence-system-sampler");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public void stop() {
        running = false;
        Thread t = thread;
        thread = null;
        if (t != null) {
            // Unparking cuts the current park short, so the loop sees running == false without
            // sleeping out the rest of the second.
            LockSupport.unpark(t);
            try {
                // Waits at most 1.5 s; the thread is a daemon, so one still running afterwards
                // does not keep the JVM alive.
                t.join(1500);
            } catch (InterruptedException ignored) {
                // Restores the caller's interrupt flag, which catching InterruptedException
                // cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void loop() {
        // First process-CPU call primes the measurement; one priming read at start.
        if (jvmOs != null) try {
            jvmOs.getProcessCpuLoad();
        } catch (Throwable ignored) {
        }
        // next advances by exactly one period per tick, so sampling time does not accumulate
        // drift: a tick that takes 200 ms is followed by an 800 ms park.
        long next = System.nanoTime();
        while (running) {
            try {
                sampleOnce();
            } catch (Throwable t) {
                // A failing tick is logged and the loop continues; since count was not advanced,
                // the partial row is overwritten on the next tick.
                ValenceBenchmark.LOGGER.debug("[Valence] sampler tick failed", t);
            }
            next += PERIOD_NS;
            long wait = next - System.nanoTime();
            // When a tick overruns its slot, the schedule restarts from now and the next sample is
            // taken immediately, without catching up the missed slots.
            if (wait < 0) {
                next = System.nanoTime();
                continue;
            }
            LockSupport.parkNanos(wait);
        }
    }

    private void sampleOnce() {
        int i = count;
        // Once the arrays are full, ticks write nothing, but the thread keeps running until stop.
        if (i >= capacity) return;

        offsetMs[i] = CaptureClock.offsetMsNow();

        // System / process CPU + temp.
        cpuSystemPct[i] = oshi != null ? oshi.systemCpuLoadPercent() : Float.NaN;
        cpuTempC[i] = oshi != null ? oshi.cpuTemperatureC() : Float.NaN;
        sysMemUsed[i] = oshi != null ? oshi.systemMemoryUsedBytes() : -1;
        float pcpu = Float.NaN;
        if (jvmOs != null) {
            try {
                double d = jvmOs.getProcessCpuLoad(); // 0..1, negative if unavailable
                // The bean reports a 0..1 fraction, e.g. 0.25 becomes 25 percent; a negative value
                // leaves NaN.
                if (d >= 0) pcpu = (float) (d * 100.0);
            } catch (Throwable ignored) {
            }
        }
        cpuProcessPct[i] = pcpu;
        procRss[i] = sampleRss ? residentBytes() : -1;

        // Memory.
        try {
            heapUsed[i] = memBean.getHeapMemoryUsage().getUsed();
            heapCommitted[i] = memBean.getHeapMemoryUsage().getCommitted();
            nonHeapUsed[i] = memBean.getNonHeapMemoryUsage().getUsed();
        } catch (Throwable t) {
            // A failure on any of the three reads marks all three fields -1, even those already
            // written.
            heapUsed[i] = -1;
            heapCommitted[i] = -1;
            nonHeapUsed[i] = -1;
        }
        directUsed[i] = directPool != null ? directPool.getMemoryUsed() : -1;

        // GC counters.
        long gcC = 0, gcT = 0;
        // Collection counts and times are summed across all collectors, skipping negative values,
        // which the bean uses for "undefined"; the totals are cumulative since JVM start.
        for (int g = 0; g < gcBeans.size(); g++) {
            GarbageCollectorMXBean b = gcBeans.get(g);
            long c = b.getCollectionCount();
            long t = b.getCollectionTime();
            if (c > 0) gcC += c;
            if (t > 0) gcT += t;
        }
        gcCount[i] = gcC;
        gcTimeMs[i] = gcT;

        threads[i] = threadBean.getThreadCount();

        // GPU.
        gpuScratch.reset();
        // When poll returns false, all five GPU columns become NaN, regardless of what the probe
        // wrote.
        if (gpu.poll(gpuScratch)) {
            gpuLoad[i] = gpuScratch.load;
            gpuMemMb[i] = gpuScratch.memUsedMb;
            gpuTempC[i] = gpuScratch.tempC;
            gpuPowerW[i] = gpuScratch.powerW;
            gpuClockMhz[i] = gpuScratch.clockMhz;
        } else {
            gpuLoad[i] = gpuMemMb[i] = gpuTempC[i] = gpuPowerW[i] = gpuClockMhz[i] = Float.NaN;
        }

        // Health proxies.
        renderAllocBytes[i] = AllocationProbe.threadBytes(renderThreadId);
        // Each volatile is read once into a local so both values come from one read; used = total
        // − free, e.g. 8388608 − 2097152 = 6291456 kB, and -1 when free is negative or total is
        // not positive.
        long free = glVramFreeKb, total = glVramTotalKb;
        glVramUsedKb[i] = (free >= 0 && total > 0) ? (total - free) : -1;

        // Published last, so the row is fully written before readers can count it.
        count = i + 1;
    }

    private long residentBytes() {
        if (procStatm != null) {
            try {
                String s = new String(Files.readAllBytes(procStatm), StandardCharsets.US_ASCII);
                // statm holds space-separated page counts whose second field is the resident set,
                // e.g. "120000 25000 3000 …" gives 25000 × pageSize.
                int sp = s.indexOf(' ');
                if (sp > 0) {
                    int sp2 = s.indexOf(' ', sp + 1);
                    String rssPages = sp2 > 0 ? s.substring(sp + 1, sp2) : s.substring(sp + 1);
                    return Long.parseLong(rssPages.trim()) * pageSize;
                }
            } catch (Exception ignored) {
            }
        }
        // Used when statm is unreadable or unparseable; -1 when OSHI is also absent.
        return oshi != null ? oshi.processResidentBytes() : -1;
    }

    /** Live GL free/total VRAM (kB), published by the GL-side code; -1 when not reported.
     *  Static so the publisher and the sampler share one source. */
    public static volatile long glVramFreeKb = -1;
    public static volatile long glVramTotalKb = -1;

    // ---- accessors (stable arrays; valid for [0, count)) ----
    public int count() {
        // Accessors return the live arrays, not copies; only indices below count hold samples.
        return count;
    }

    public int[] offsetMs() {
        return offsetMs;
    }

    public float[] cpuSystemPct() {
        return cpuSystemPct;
    }

    public float[] cpuProcessPct() {
        return cpuProcessPct;
    }

    public float[] cpuTempC() {
        return cpuTempC;
    }

    public long[] sysMemUsed() {
        return sysMemUsed;
    }

    public long sysMemTotal() {
        return sysMemTotal;
    }

    public long[] procRss() {
        return procRss;
    }

    public long[] heapUsed() {
        return heapUsed;
    }

    public long[] heapCommitted() {
        return heapCommitted;
    }

    public long[] nonHeapUsed() {
        return nonHeapUsed;
    }

    public long[] directUsed() {
        return directUsed;
    }

    public long[] gcCount() {
        return gcCount;
    }

    public long[] gcTimeMs() {
        return gcTimeMs;
    }

    public int[] threads() {
        return threads;
    }

    public float[] gpuLoad() {
        return gpuLoad;
    }

    public float[] gpuMemMb() {
        return gpuMemMb;
    }

    public float[] gpuTempC() {
        return gpuTempC;
    }

    public float[] gpuPowerW() {
        return gpuPowerW;
    }

    public float[] gpuClockMhz() {
        return gpuClockMhz;
    }

    public long[] glVramUsedKb() {
        return glVramUsedKb;
    }

    public long[] renderAllocBytes() {
        return renderAllocBytes;
    }

    /** Active GPU backend name for metadata. */
    public String gpuBackend() {
        // Delegates to the probe chosen by the caller.
        return gpu.backend();
    }
}
