package dev.valence.benchmark.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.valence.benchmark.ValenceBenchmark;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The persisted benchmark configuration, saved as {@code valence-benchmark.json} in the config directory.
 *
 * <p>Every field has a default, and the file is written with all defaults when it is missing or
 * cannot be read. Values read from the file are clamped to sane ranges.</p>
 */
public final class BenchConfig {
    // Run length.
    public int durationSeconds = 600;
    public int warmupSeconds = 5;

    // Capture.
    public int frameBufferMaxFps = 1500;
    public int chunkEventCapacity = 300_000;

    /** GPU counter probe; {@code auto} when unset. */
    public String gpuProbe = "auto";
    /** Which adapter the probe reads on a multi-GPU machine. */
    public int gpuIndex = 0;
    public boolean sampleProcessRss = true;
    /** CPU temperature source; {@code auto} when unset. */
    public String cpuTemperature = "auto";

    // What to measure.
    public boolean sampleServer = true;
    public boolean countServerEntities = true;
    public boolean sampleGlVram = true;
    public boolean gcBeforeRun = true;

    // Reports.
    public boolean writeJson = true;
    public boolean writeTextReport = true;

    // World-load handling.
    /**
     * How long, in seconds, the world must hold still before a freshly entered world counts as loaded.
     */
    public int worldLoadQuiescenceSeconds = 3;

    public boolean announceWorldLoad = true;

    // Outputs.
    /** Captures the start and finish frames. */
    public boolean goldenScreenshots = true;
    public boolean heapAfterGc = true;
    public boolean autoOpenReport = false;

    // Countdown.
    public boolean warmupCountdown = true;

    // Progress messages in chat. Off by default.
    public boolean progressMessages = false;

    /**
     * Pretty printing keeps the written file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static Path path() {
        return Platform.game().configDir().resolve("valence-benchmark.json");
    }

    /** Reads the config, writing the defaults out if the file is missing or unreadable. */
    public static BenchConfig load() {
        Path p = path();
        try {
            if (Files.exists(p)) {
                try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    // Gson keeps the field initialisers for keys absent from the file, so a
                    // partial file still gets defaults for the rest.
                    BenchConfig c = GSON.fromJson(r, BenchConfig.class);
                    // An empty file parses to null and falls through to writing the defaults
                    // below.
                    if (c != null) return c.sanitised();
                }
            }
        } catch (Exception e) {
            // Malformed JSON lands here as well; the defaults written below then replace the
            // unreadable file.
            ValenceBenchmark.LOGGER.warn("[Valence] Could not read {}, using defaults: {}", p, e.toString());
        }
        BenchConfig c = new BenchConfig();
        // A failed save is only logged, so load always returns a usable config.
        c.save();
        return c;
    }

    public void save() {
        Path p = path();
        try {
            // Created first so the very first save works when the config directory does not exist
            // yet.
            Files.createDirectories(p.getParent());
            try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
                GSON.toJson(this, w);
            }
        } catch (IOException e) {
            ValenceBenchmark.LOGGER.warn("[Valence] Could not write {}: {}", p, e.toString());
        }
    }

    /**
     * Only applied to values read from the file; the field initialisers already sit inside these
     * ranges.
     */
    private BenchConfig sanitised() {
        // For example, a duration of 2 becomes 5 seconds and 100000 becomes 86400, one day.
        durationSeconds = clamp(durationSeconds, 5, 86_400);
        warmupSeconds = clamp(warmupSeconds, 0, 300);
        frameBufferMaxFps = clamp(frameBufferMaxFps, 60, 20_000);
        chunkEventCapacity = clamp(chunkEventCapacity, 1_000, 5_000_000);
        gpuIndex = clamp(gpuIndex, 0, 15);
        worldLoadQuiescenceSeconds = clamp(worldLoadQuiescenceSeconds, 1, 120);
        // An explicit JSON null or a blank string both fall back to auto.
        if (gpuProbe == null || gpuProbe.isBlank()) gpuProbe = "auto";
        if (cpuTemperature == null || cpuTemperature.isBlank()) cpuTemperature = "auto";
        return this;
    }

    private static int clamp(int v, int lo, int hi) {
        // Values below lo become lo and values above hi become hi; clamp(0, 1, 120) is 1.
        return v < lo ? lo : Math.min(v, hi);
    }
}
