package dev.valence.benchmark.capture;

import dev.valence.benchmark.ValenceBenchmark;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * GPU load backend that runs {@code nvidia-smi} in loop mode and parses CSV lines on a
 * background reader thread. Callers only read the most-recently parsed plain fields via volatile
 * reads and never block on the subprocess.
 */
final class NvidiaSmiProbe implements GpuProbe {
    /**
     * Column order must match the indices parse() reads: 0 load, 1 memory used, 2 memory total, 3
     * temperature, 4 power, 5 clock.
     */
    private static final String QUERY =
            "utilization.gpu,memory.used,memory.total,temperature.gpu,power.draw,clocks.current.graphics";

    private final Process process;
    private final Thread reader;
    private volatile float load = Float.NaN;
    private volatile float memUsed = Float.NaN;
    private volatile float memTotal = Float.NaN;
    private volatile float temp = Float.NaN;
    private volatile float power = Float.NaN;
    private volatile float clock = Float.NaN;
    /**
     * Written after the six fields. A poll that sees it true also sees values from at least one
     * parsed line.
     */
    private volatile boolean gotData;

    private NvidiaSmiProbe(Process process) {
        this.process = process;
        this.reader = new Thread(this::pump, "valence-nvidia-smi");
        // A daemon thread, so a reader still blocked on the pipe never keeps the JVM alive.
        // Minimum priority keeps it behind the measured threads.
        this.reader.setDaemon(true);
        this.reader.setPriority(Thread.MIN_PRIORITY);
        this.reader.start();
    }

    /**
     * Probe for {@code nvidia-smi}, sampling once per second. Returns null if the binary is missing,
     * fails to start or exits with an error right away.
     */
    static NvidiaSmiProbe tryCreate(int gpuIndex) {
        try {
            ProcessBuilder pb = new ProcessBuilder(List.of(
                    "nvidia-smi", "--query-gpu=" + QUERY, "--format=csv,noheader,nounits",
                    "-i", Integer.toString(Math.max(gpuIndex, 0)), "-l", "1"));
            pb.redirectErrorStream(false);
            Process p = pb.start();
            // If it died instantly (e.g. unknown option, no driver) treat as unavailable. Otherwise keep it.
            if (p.waitFor(400, TimeUnit.MILLISECONDS) && p.exitValue() != 0) return null;
            ValenceBenchmark.LOGGER.info("[Valence] GPU backend: nvidia-smi (gpu {})", gpuIndex);
            return new NvidiaSmiProbe(p);
        } catch (Exception e) {
            return null;
        }
    }

    private void pump() {
        // readLine returns null once the process exits or close() destroys it, which ends the
        // thread.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = in.readLine()) != null) {
                parse(line);
            }
        } catch (Exception ignored) {
            // Process exited or pipe broke; the last reading stays cached.
        }
    }

    private void parse(String line) {
        String[] parts = line.split(",");
        // Lines with fewer than six fields are skipped, and the previous reading stays cached.
        if (parts.length < 6) return;
        float l = num(parts[0]);
        float mu = num(parts[1]);
        float mt = num(parts[2]);
        float t = num(parts[3]);
        float pw = num(parts[4]);
        float ck = num(parts[5]);
        // Fields are independent volatiles read independently by poll().
        load = l; memUsed = mu; memTotal = mt; temp = t; power = pw; clock = ck;
        gotData = true;
    }

    private static float num(String s) {
        try {
            String t = s.trim();
            // Example: "[N/A]" gives NaN, and " 45 " gives 45.0.
            if (t.isEmpty() || t.startsWith("[")) return Float.NaN; // "[N/A]" / "[Not Supported]"
            return Float.parseFloat(t);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    @Override public String backend() { return "nvidia-smi"; }

    /**
     * Stays true after the process exits if any line was parsed, because that reading is still
     * served.
     */
    @Override public boolean available() { return process.isAlive() || gotData; }

    @Override
    public boolean poll(GpuSample out) {
        // Fields are read one by one, so one sample may combine values from two consecutive lines.
        if (!gotData) return false;
        out.load = load;
        out.memUsedMb = memUsed;
        out.memTotalMb = memTotal;
        out.tempC = temp;
        out.powerW = power;
        out.clockMhz = clock;
        return true;
    }

    @Override
    public void close() {
        try {
            process.destroy();
            // Polite termination first; a forced kill only if the process is still alive after 500
            // ms.
            if (!process.waitFor(500, TimeUnit.MILLISECONDS)) process.destroyForcibly();
        } catch (Exception ignored) {
            process.destroyForcibly();
        }
    }
}
