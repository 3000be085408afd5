package dev.valence.benchmark.capture;

import dev.valence.benchmark.ValenceBenchmark;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.GraphicsCard;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.Sensors;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * Thin facade over OSHI confining all cross-platform hardware access to one place. Every call returns
 * a sentinel ({@code NaN}, {@code -1} or "unknown") rather than throwing, so a missing sensor or platform
 * gap can never crash the benchmark. Construct via {@link #tryCreate(String)}; a null result means
 * "no OSHI" and the caller degrades to JVM-only metrics.
 */
public final class OshiSupport {
    private final HardwareAbstractionLayer hal;
    private final CentralProcessor cpu;
    private final GlobalMemory mem;
    private final Sensors sensors;
    private final OperatingSystem os;
    private final int pid;
    /**
     * The baseline for systemCpuLoadPercent. Each call replaces it, so the load covers only the
     * span since the previous call from any caller.
     */
    private long[] prevTicks;
    private boolean temperatureEnabled;
    private String temperatureMode = "auto";
    private int temperatureFailures;

    private OshiSupport() {
        SystemInfo si = new SystemInfo();
        this.hal = si.getHardware();
        this.cpu = hal.getProcessor();
        this.mem = hal.getMemory();
        this.sensors = hal.getSensors();
        this.os = si.getOperatingSystem();
        this.pid = os.getProcessId();
        // Any of these OSHI calls may throw on an unsupported platform; tryCreate catches that.
        this.prevTicks = cpu.getSystemCpuLoadTicks();
    }

    /** Returns null if OSHI cannot be initialised on this platform. */
    public static OshiSupport tryCreate(String temperatureMode) {
        try {
            OshiSupport s = new OshiSupport();
            s.configureTemperature(temperatureMode);
            // Warm up the tick baseline so the first real call returns a true delta value.
            s.systemCpuLoadPercent();
            return s;
        } catch (Throwable t) {
            ValenceBenchmark.LOGGER.warn("[Valence] OSHI unavailable, falling back to JVM-only metrics: {}", t.toString());
            return null;
        }
    }

    public void configureTemperature(String mode) {
        this.temperatureMode = mode == null || mode.isBlank() ? "auto" : mode.trim().toLowerCase(Locale.ROOT);
        // A case-insensitive "win" anywhere in os.name counts as Windows.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        // Example: "AUTO" becomes "auto" and takes the default branch, so it is on except on
        // Windows. Any unrecognised word also lands there.
        this.temperatureEnabled = switch (temperatureMode) {
            case "on", "true", "yes", "1" -> true;
            case "off", "false", "no", "0" -> false;
            default -> !windows; // Off by default on Windows unless explicitly requested.
        };
        // Resetting the count gives a reconfigured sensor three fresh tries.
        this.temperatureFailures = 0;
    }

    public String temperatureMode() {
        // Synonyms such as "true" or "0" are not "on"/"off", so they report as "auto:on" or
        // "auto:off".
        if ("on".equals(temperatureMode) || "off".equals(temperatureMode)) return temperatureMode;
        return temperatureEnabled ? "auto:on" : "auto:off";
    }

    /** System-wide CPU load over the interval since the previous call, 0-100. NaN if unsupported. */
    public float systemCpuLoadPercent() {
        try {
            // OSHI reports a fraction, so 0.37 becomes 37.0 below.
            double d = cpu.getSystemCpuLoadBetweenTicks(prevTicks);
            // The baseline advances even when the result is rejected, so the next call measures
            // from here.
            prevTicks = cpu.getSystemCpuLoadTicks();
            if (Double.isNaN(d) || d < 0) return Float.NaN;
            return (float) (d * 100.0);
        } catch (Throwable t) {
            return Float.NaN;
        }
    }

    public long systemMemoryUsedBytes() {
        try {
            // Example: 16 GiB total with 6 GiB available reports 10 GiB used.
            return mem.getTotal() - mem.getAvailable();
        } catch (Throwable t) {
            return -1L;
        }
    }

    public long systemMemoryTotalBytes() {
        try {
            return mem.getTotal();
        } catch (Throwable t) {
            return -1L;
        }
    }

    public long pageSizeBytes() {
        try {
            return mem.getPageSize();
        } catch (Throwable t) {
            return -1L;
        }
    }

    /** CPU package temperature in degrees Celsius, or NaN if no sensor is exposed. */
    public float cpuTemperatureC() {
        if (!temperatureEnabled) return Float.NaN;
        try {
            double t = sensors.getCpuTemperature();
            // Zero or negative values are treated as "no reading", not as a real temperature.
            if (t > 0) {
                temperatureFailures = 0;
                return (float) t;
            }
            // Disable after three non-positive readings in a row to avoid querying the sensor every sample.
            if (++temperatureFailures >= 3) temperatureEnabled = false;
            return Float.NaN;
        } catch (Throwable t) {
            // An exception disables the sensor at once. Only a later configureTemperature turns it
            // back on.
            temperatureEnabled = false;
            return Float.NaN;
        }
    }

    /** Resident set size of the JVM process in bytes, or -1. */
    public long processResidentBytes() {
        try {
            OSProcess p = os.getProcess(pid);
            // The process lookup can come back null, which is reported as -1.
            return p == null ? -1L : p.getResidentSetSize();
        } catch (Throwable t) {
            return -1L;
        }
    }

    public String cpuName() {
        try {
            return cpu.getProcessorIdentifier().getName().trim();
        } catch (Throwable t) {
            return "unknown";
        }
    }

    public String cpuMicroarchitecture() {
        try {
            return cpu.getProcessorIdentifier().getMicroarchitecture();
        } catch (Throwable t) {
            return "unknown";
        }
    }

    public int physicalCores() {
        try {
            return cpu.getPhysicalProcessorCount();
        } catch (Throwable t) {
            return -1;
        }
    }

    public int logicalCores() {
        try {
            return cpu.getLogicalProcessorCount();
        } catch (Throwable t) {
            // Falls back to the JVM's count rather than -1; that fallback is never below 1.
            return Runtime.getRuntime().availableProcessors();
        }
    }

    public long maxFrequencyHz() {
        try {
            return cpu.getMaxFreq();
        } catch (Throwable t) {
            return -1L;
        }
    }

    public String operatingSystem() {
        try {
            return os.toString();
        } catch (Throwable t) {
            return System.getProperty("os.name", "unknown");
        }
    }

    /** Discrete + integrated GPUs reported by the OS (name, vendor, VRAM, version). */
    public List<String[]> graphicsCards() {
        List<String[]> out = new ArrayList<>();
        try {
            for (GraphicsCard g : hal.getGraphicsCards()) {
                // Row layout: name, vendor, VRAM in bytes, version. String.valueOf turns a null
                // field into "null" instead of failing.
                out.add(new String[]{String.valueOf(g.getName()), String.valueOf(g.getVendor()), Long.toString(g.getVRam()), String.valueOf(g.getVersionInfo())});
            }
        } catch (Throwable ignored) {
            // Keep whatever was collected so far.
        }
        return out;
    }
}
