package dev.valence.benchmark.capture;

import dev.valence.benchmark.ValenceBenchmark;

import java.util.Locale;

/**
 * Device-busy sampler backend. Implementations poll a real load signal (e.g. {@code nvidia-smi});
 * {@link #poll} merely copies the latest cached value (or returns {@code false} for "N/A").
 */
public interface GpuProbe extends AutoCloseable {

    /** Short backend identifier (e.g. {@code nvidia-smi}, {@code none}). */
    String backend();

    /** Whether the backend actually produced (or is producing) a load signal. */
    boolean available();

    /** Copy the latest cached sample into {@code out}. Returns false if there is no reading. Never blocks. */
    boolean poll(GpuSample out);

    @Override
    void close();

    /** A no-op backend for "GPU busy unavailable". */
    GpuProbe NONE = new GpuProbe() {
        // A shared stateless instance. close() does nothing, so it can be called any number of
        // times.
        @Override public String backend() { return "none"; }
        @Override public boolean available() { return false; }
        @Override public boolean poll(GpuSample out) { return false; }
        @Override public void close() {}
    };

    /** Build a probe for the requested {@code mode} ({@code auto|nvidia-smi|sysfs|off}). */
    static GpuProbe create(String mode, int gpuIndex) {
        // A null mode means auto. Matching ignores case and surrounding spaces, so " NVIDIA "
        // selects nvidia-smi.
        String m = mode == null ? "auto" : mode.trim().toLowerCase(Locale.ROOT);
        if (m.equals("off") || m.equals("none") || m.equals("false")) return NONE;
        if (m.equals("nvidia-smi") || m.equals("nvidia")) {
            // An explicit backend that fails gives NONE; it does not try the other backend.
            return orNone(NvidiaSmiProbe.tryCreate(gpuIndex));
        }
        if (m.equals("sysfs")) {
            return orNone(SysfsGpuProbe.tryCreate(gpuIndex));
        }
        // auto: NVIDIA first, then Linux sysfs, then a clear N/A.
        GpuProbe p = NvidiaSmiProbe.tryCreate(gpuIndex);
        // Any unrecognised mode string also takes this auto path.
        if (p != null) return p;
        p = SysfsGpuProbe.tryCreate(gpuIndex);
        if (p != null) return p;
        ValenceBenchmark.LOGGER.info("[Valence] No GPU load backend available; GPU utilisation will be reported as N/A.");
        return NONE;
    }

    private static GpuProbe orNone(GpuProbe p) {
        return p == null ? NONE : p;
    }
}
