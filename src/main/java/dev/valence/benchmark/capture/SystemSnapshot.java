/*
 * Holds one session's descriptive metadata as public mutable fields. Each field starts at a
 * placeholder ("unknown", -1, "none" or empty) or at a value read from system properties and
 * Runtime when the object is constructed. captureMachine records the GPU backend name and selected
 * JVM flags, then fills the OS, CPU, memory and GPU-card fields from OSHI when it is supplied.
 * Without OSHI, it builds only the OS string, from system properties. The GL, game, video and
 * world fields keep their defaults here.
 */
package dev.valence.benchmark.capture;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Per-session machine, mod and world metadata. */
public final class SystemSnapshot {

    // OS / JVM
    public String os = "unknown";
    public String osArch = System.getProperty("os.arch", "unknown");
    public String javaVersion = System.getProperty("java.version", "unknown");
    public String javaVendor = System.getProperty("java.vendor", "unknown");
    public String jvmName = System.getProperty("java.vm.name", "unknown");
    public List<String> jvmFlags = new ArrayList<>();

    // CPU / memory
    public String cpuName = "unknown";
    public String cpuMicroarch = "unknown";
    public int physicalCores = -1;
    /**
     * A JVM-side default that captureMachine overwrites with OSHI's count when OSHI is present.
     */
    public int logicalCores = Runtime.getRuntime().availableProcessors();
    public long cpuMaxFreqHz = -1;
    public long memTotalBytes = -1;
    /**
     * Runtime.maxMemory returns Long.MAX_VALUE when the heap has no limit.
     */
    public long jvmMaxHeapBytes = Runtime.getRuntime().maxMemory();

    // GPUs
    public List<String[]> gpuCards = new ArrayList<>();
    // OpenGL
    public String glRenderer = "unknown";
    public String glVendor = "unknown";
    public String glVersion = "unknown";
    public long glDedicatedVramKb = -1;
    public String gpuBackend = "none";

    // Game / loader
    public String mcVersion = "unknown";
    public String loaderVersion = "unknown";
    public int modCount;
    public List<String[]> mods = new ArrayList<>();

    // Video settings
    public LinkedHashMap<String, String> videoSettings = new LinkedHashMap<>();
    public int framebufferWidth = -1;
    public int framebufferHeight = -1;
    public int refreshRate = -1;

    // World / actor
    public boolean singleplayer;
    public String dimension = "unknown";

    public static SystemSnapshot captureMachine(OshiSupport oshi, String gpuBackend) {
        SystemSnapshot s = new SystemSnapshot();
        s.gpuBackend = gpuBackend;
        try {
            var rt = ManagementFactory.getRuntimeMXBean();
            for (String a : rt.getInputArguments()) {
                // Keeps memory-size (-Xms, -Xmx, -Xmn), stack-size and -XX: options in launch
                // order, e.g. "-Xmx4G" and "-XX:+UseG1GC" are kept while "-Dfoo=bar" is dropped.
                if (a.startsWith("-Xm") || a.startsWith("-XX:") || a.startsWith("-Xss")) s.jvmFlags.add(a);
            }
        } catch (Throwable ignored) {
        }
        if (oshi != null) {
            s.os = oshi.operatingSystem();
            s.cpuName = oshi.cpuName();
            s.cpuMicroarch = oshi.cpuMicroarchitecture();
            s.physicalCores = oshi.physicalCores();
            s.logicalCores = oshi.logicalCores();
            s.cpuMaxFreqHz = oshi.maxFrequencyHz();
            s.memTotalBytes = oshi.systemMemoryTotalBytes();
            s.gpuCards = oshi.graphicsCards();
        } else {
            // Without OSHI the OS is name plus version; a missing version leaves a trailing space.
            s.os = System.getProperty("os.name", "unknown") + " " + System.getProperty("os.version", "");
        }
        return s;
    }
}
