package dev.valence.benchmark.capture;

/**
 * Mutable carrier for one GPU telemetry reading. Fields are {@code NaN} when the backend did not (or
 * could not) report that metric.
 */
public final class GpuSample {
    /** GPU core utilisation, 0..100 (percent). */
    public float load = Float.NaN;
    /** Used VRAM in megabytes. */
    public float memUsedMb = Float.NaN;
    /** Total VRAM in megabytes. */
    public float memTotalMb = Float.NaN;
    /** GPU temperature in degrees Celsius. */
    public float tempC = Float.NaN;
    /** Board power draw in watts. */
    public float powerW = Float.NaN;
    /** Graphics clock in MHz. */
    public float clockMhz = Float.NaN;

    /**
     * Reuse of one carrier needs this: without it a field the next backend leaves unset would keep
     * the previous reading instead of NaN.
     */
    public void reset() {
        load = memUsedMb = memTotalMb = tempC = powerW = clockMhz = Float.NaN;
    }
}
