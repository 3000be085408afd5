/*
 * Builds the plain-text run report from a RunData and a FrameStats by appending fixed-width lines
 * into one StringBuilder, section after section in a fixed order, and returns it as a single
 * string. Frame figures arrive precomputed, while chunk apply times and server tick times are
 * copied, sorted and summarised here from the raw nanosecond arrays. Sampler arrays are read only
 * up to the sampler's count, and the CPU, GPU and memory blocks are skipped when that count is
 * zero. The kv, section and rule helpers fix the layout. fmt and the unit helpers print "n/a" for
 * NaN, so a missing measurement shows as a word rather than a number.
 */
package dev.valence.benchmark.report;

import dev.valence.benchmark.analysis.FrameStats;
import dev.valence.benchmark.analysis.Stats;
import dev.valence.benchmark.capture.SystemSampler;
import dev.valence.benchmark.capture.SystemSnapshot;
import dev.valence.benchmark.client.RunData;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Turns one completed run into the {@code report.txt} that is meant to be read, diffed and
 * argued about. This writes every definition into the file it applies to.
 *
 * <p>Numbers are formatted with {@code Locale.ROOT} throughout: a report produced on a German
 * locale that wrote {@code 16,7} would be unreadable in a terminal expecting {@code 16.7}.
 */
public final class ReportText {

    /**
     * The pattern has no zone offset, so both timestamps are wall-clock times in the zone of the
     * machine that writes the report.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    /**
     * Rules are exactly this many characters wide. section() pads its header line to the same
     * width.
     */
    private static final int WIDTH = 80;
    /**
     * Multiplying a byte count by this gives mebibytes, e.g. 536,870,912 bytes times MB is 512.0.
     */
    private static final double MB = 1.0 / (1024.0 * 1024.0);

    private ReportText() {}

    /** A full report. {@code frames} is the one {@link FrameStats} computed from this run. */
    public static String build(RunData data, FrameStats frames) {
        StringBuilder out = new StringBuilder(8192);
        SystemSnapshot sys = data.snapshot;
        SystemSampler sampler = data.sampler;
        // A null sampler gives zero samples, and every later use of sampler sits behind a
        // sampleCount > 0 check, so it is never dereferenced when null.
        int sampleCount = sampler == null ? 0 : sampler.count();

        // Header.
        out.append(rule('=')).append('\n');
        out.append(" VALENCE BENCHMARK\n");
        out.append(rule('=')).append('\n');
        // The run timestamp is the recorded start in epoch milliseconds, not the moment the report
        // is built.
        kv(out, "Run", STAMP.format(Instant.ofEpochMilli(data.startedEpochMs)));
        kv(out, "Measured window", fmt(data.actualDurationSec, 2) + " s  (planned "
                + fmt(data.plannedDurationSec, 0) + " s)");
        kv(out, "Status", data.complete ? "complete" : "PARTIAL - stopped before the end");
        // The extra line appears only when the buffer saturated and the frame statistics still
        // have a duration to show.
        if (data.frameSaturated && !Double.isNaN(frames.durationSec)) {
            // The frame buffer filled, so the window below is the frames we kept, not the one
            // asked for.
            kv(out, "Actually recorded", fmt(frames.durationSec, 2) + " s  (the frame buffer filled up early)");
        }
        if (sys != null) {
            kv(out, "Game", "Minecraft " + sys.mcVersion + "  ·  Fabric " + sys.loaderVersion
                    + "  ·  " + sys.modCount + " mods");
            kv(out, "Mode", (sys.singleplayer ? "singleplayer (integrated server)" : "multiplayer")
                    + "  ·  " + sys.dimension);
        }
        if (data.frameSource != null && !data.frameSource.isEmpty()) {
            // Only the exact string "fabric-render-event" selects the fallback wording. Any other
            // non-empty source is printed as the fast path.
            kv(out, "Frame source", "fabric-render-event".equals(data.frameSource)
                    ? "Fabric render event (fallback - the mixin did not apply on this version)"
                    : "mixin at MinecraftClient#render (fast path)");
        }
        // Compatibility: the degraded mode said in one line.
        if (data.capabilities != null && !data.capabilities.isEmpty()
                && !"all features available".equals(data.capabilities)) {
            // Printed only when the capabilities text is present and is not exactly "all features
            // available", so a fully supported run gets no line here.
            kv(out, "Compatibility", data.capabilities);
        }
        if (data.untested != null && !data.untested.isEmpty()) {
            kv(out, "Not exercised", data.untested);
        }
        if (data.frameSaturated) {
            kv(out, "WARNING", "frame buffer saturated, recording stopped before the end");
        }
        if (data.chunkDropped > 0) {
            kv(out, "WARNING", data.chunkDropped + " chunk events were not recorded");
        }
        // A gap over 2000 ms gets a warning, shown in seconds, e.g. a 4500 ms gap prints "4.5 s
        // gap".
        if (data.maxTickGapMs > 2000) {
            kv(out, "WARNING", fmt(data.maxTickGapMs / 1000.0, 1) + " s gap between two client ticks "
                    + "(game paused or machine asleep mid-run)");
        }

        // World load.
        section(out, "WORLD LOAD");
        if (data.worldLoadSettled) {
            kv(out, "Load to quiescence", fmt(data.worldLoadSeconds, 2) + " s");
            kv(out, "Chunks at quiescence", Integer.toString(data.worldLoadChunks));
            kv(out, "Dimension", data.worldLoadDimension);
            // Falls back to 3 seconds when there is no config, so the line always names a
            // threshold.
            kv(out, "Quiescence threshold", (data.config == null ? 3
                    : data.config.worldLoadQuiescenceSeconds) + " s with no change");
            // The age line is left out entirely when it was not recorded (NaN).
            if (!Double.isNaN(data.worldLoadAgeSec)) {
                kv(out, "Measured", fmt(data.worldLoadAgeSec, 0) + " s ago");
            }
        } else {
            kv(out, "Load to quiescence", "not measured");
            out.append("   The chunk counter never held still long enough.\n"
                     + "   Join the world, stand still, and the mod measures it on its own.\n");
        }

        // Frames.
        section(out, "FRAMES");
        kv(out, "Frames", Integer.toString(frames.frames));
        kv(out, "Time these frames cover", fmt(frames.durationSec, 2) + " s");
        // Without the entity count a framerate cannot be compared with anything.
        kv(out, "Entities per frame (avg/min/max)", Double.isNaN(frames.entityAvg) ? "n/a"
                : fmt(frames.entityAvg, 1) + " / " + frames.entityMin + " / " + frames.entityMax);
        out.append('\n');
        // Each label carries its own formula, so the definition travels with the number when a
        // single line is quoted.
        kv(out, "FPS  = frames / elapsed", fmt(frames.avgFps, 1));
        kv(out, "1% low  (slowest 1% of frames)", fmt(frames.low1Fps, 1));
        kv(out, "0.1% low", fmt(frames.low01Fps, 1));
        kv(out, "P1   = 1000 / frametime p99", fmt(frames.p1Fps, 1));
        kv(out, "P0.1 = 1000 / frametime p99.9", fmt(frames.p01Fps, 1));
        kv(out, "FPS min / max", fmt(frames.minFps, 1) + " / " + fmt(frames.maxFps, 1));
        // The ratio is shown as a whole percentage, e.g. a smoothness of 0.62 prints "62 %".
        kv(out, "Consistency (1% low / FPS)", Double.isNaN(frames.smoothness) ? "n/a"
                : fmt(frames.smoothness * 100.0, 0) + " %");
        out.append('\n');
        out.append("   Frametimes (ms)\n");
        // The header row and the value row use the same column widths so values sit under their
        // headings. A value longer than 10 characters pushes the later columns right.
        out.append(String.format(Locale.ROOT, "     %-10s %-10s %-10s %-10s %-10s %-10s%n",
                "median", "p95", "p99", "p99.9", "max", "std dev"));
        out.append(String.format(Locale.ROOT, "     %-10s %-10s %-10s %-10s %-10s %-10s%n",
                fmt(frames.p50Ms, 2), fmt(frames.p95Ms, 2), fmt(frames.p99Ms, 2),
                fmt(frames.p999Ms, 2), fmt(frames.maxMs, 2), fmt(frames.stdDevMs, 2)));
        out.append('\n');
        kv(out, "Mean / minimum", fmt(frames.avgMs, 3) + " ms / " + fmt(frames.minMs, 3) + " ms");
        kv(out, "p1", fmt(frames.p1Ms, 3) + " ms");
        kv(out, "Frame-to-frame variation", fmt(frames.avgConsecutiveDeltaMs, 3) + " ms");
        kv(out, "Stutters", frames.stutters + "  (" + fmt(frames.stutterTimeLostMs, 0)
                + " ms lost)");
        kv(out, "Frames > 16.7 / 33.3 / 50 ms", frames.over16_7 + " / " + frames.over33_3
                + " / " + frames.over50);

        // FPS by entity count, only when entity buckets were recorded.
        if (frames.entBins > 0) {
            section(out, "FPS BY ENTITY COUNT");
            out.append(String.format(Locale.ROOT, "   %-14s %-12s %-12s%n",
                    "entities", "FPS", "frames"));
            // Only the first entBins entries of the per-bin arrays are read.
            for (int i = 0; i < frames.entBins; i++) {
                if (frames.entBinFrames[i] == 0) continue; // an empty row is not a measurement
                out.append(String.format(Locale.ROOT, "   %-14s %-12s %-12d%n",
                        fmt(frames.entBinCount[i], 0),
                        fmt(frames.entBinFps[i], 1),
                        frames.entBinFrames[i]));
            }
            out.append("   A framerate without the entity count it was measured at is not\n"
                     + "   comparable to anything; this is the relation measured on this run.\n");
        }

        // Chunks.
        section(out, "CHUNKS");
        // safeDiv yields NaN for a zero-length window, which prints as "n/a". Otherwise, e.g.,
        // 1200 chunks over 60 s prints "1200  (20.00 /s)".
        kv(out, "Chunks received", data.chunkCount + "  (" + fmt(safeDiv(data.chunkCount,
                data.actualDurationSec), 2) + " /s)");
        if (data.chunkCount > 0) {
            // Works on a copy trimmed to chunkCount, so sorting leaves the run's own array in
            // recording order. All percentile reads below use this sorted copy.
            long[] sorted = Arrays.copyOf(data.chunkNanos, data.chunkCount);
            Arrays.sort(sorted);
            double sum = 0;
            for (int i = 0; i < data.chunkCount; i++) sum += sorted[i];
            // Nanoseconds become milliseconds by dividing by 1e6, e.g. a 3,000,000 ns sum over 2
            // chunks gives "1.500 ms".
            kv(out, "Apply time  mean", fmt(sum / data.chunkCount / 1e6, 3) + " ms");
            kv(out, "            p50/p95/p99", fmt(Stats.percentile(sorted, data.chunkCount, 0.50) / 1e6, 3)
                    + " / " + fmt(Stats.percentile(sorted, data.chunkCount, 0.95) / 1e6, 3)
                    + " / " + fmt(Stats.percentile(sorted, data.chunkCount, 0.99) / 1e6, 3) + " ms");
            // After the ascending sort, the last element is the slowest apply.
            kv(out, "            max", fmt(sorted[data.chunkCount - 1] / 1e6, 3) + " ms");
            kv(out, "            total", fmt(sum / 1e6, 1) + " ms");
        }
        // The peak is taken over the first tickCount client tick samples only.
        kv(out, "Chunks in memory (client peak)", Integer.toString(Stats.maxInt(data.tickChunks, data.tickCount)));

        // Entities.
        section(out, "ENTITIES");
        kv(out, "Client, mean / peak", fmt(Stats.meanInt(data.tickEntities, data.tickCount), 1)
                + " / " + Stats.maxInt(data.tickEntities, data.tickCount));
        // The server peak is shown only when auxiliary server samples exist and the config asked
        // for server entities to be counted.
        if (data.srvAuxCount > 0 && data.config != null && data.config.countServerEntities) {
            kv(out, "Server, peak", Integer.toString(Stats.maxInt(data.srvAuxEntities, data.srvAuxCount)));
        }
        kv(out, "Distance travelled", fmt(data.distanceTravelled, 0) + " blocks");

        // Server.
        section(out, "INTEGRATED SERVER");
        if (!data.serverPresent) {
            // Separates "turned off" from "no integrated server". With no config at all, the run
            // is described as multiplayer.
            kv(out, "Server ticks", data.config != null && !data.config.sampleServer
                    ? "sampling disabled in the config" : "none (multiplayer run)");
        } else {
            // Sorted copy for the percentile columns. The loop below reads the original array,
            // which gives the same sums and counts in any order.
            long[] sorted = Arrays.copyOf(data.serverTickNanos, data.serverTickCount);
            Arrays.sort(sorted);
            double sum = 0;
            for (int i = 0; i < data.serverTickCount; i++) sum += sorted[i];
            // The standard deviation below divides by the full count (population variance), around
            // this mean in nanoseconds.
            double meanNs = sum / data.serverTickCount;
            double avg = meanNs / 1e6;
            double varSum = 0;
            int over20 = 0, over33 = 0, over50 = 0;
            double over50Time = 0;
            for (int i = 0; i < data.serverTickCount; i++) {
                double dv = data.serverTickNanos[i] - meanNs;
                varSum += dv * dv;
                long v = data.serverTickNanos[i];
                // The thresholds are in nanoseconds and overlap, so a 60 ms tick counts in all
                // three columns. Only the part beyond 50 ms adds to over50Time, e.g. 10 ms for
                // that tick.
                if (v > 20_000_000L) over20++;
                if (v > 33_300_000L) over33++;
                if (v > 50_000_000L) {
                    over50++;
                    over50Time += v - 50_000_000L;
                }
            }
            // TPS for the same reason FPS is: total ticks over total elapsed time.
            double expected = data.actualDurationSec * 20.0;
            // Capped at 20, e.g. 1190 ticks over 60 s prints 19.83 while 1210 ticks prints 20.00.
            // NaN when the window has no length.
            double tpsMeasured = data.actualDurationSec > 0
                    ? Math.min(20.0, data.serverTickCount / data.actualDurationSec) : Double.NaN;

            kv(out, "Ticks measured", data.serverTickCount + "  (expected "
                    + fmt(expected, 0) + " at 20 Hz)");
            kv(out, "TPS  = ticks / elapsed", fmt(tpsMeasured, 2));
            out.append('\n');
            out.append("   Tick time (ms)\n");
            out.append(String.format(Locale.ROOT, "     %-9s %-9s %-9s %-9s %-9s %-9s %-9s%n",
                    "min", "p1", "median", "p95", "p99", "p99.9", "max"));
            // The min column is the first sorted value. The max column comes from
            // serverMaxTickNanos, not from the end of the sorted copy.
            out.append(String.format(Locale.ROOT, "     %-9s %-9s %-9s %-9s %-9s %-9s %-9s%n",
                    fmt(sorted[0] / 1e6, 2),
                    fmt(Stats.percentile(sorted, data.serverTickCount, 0.01) / 1e6, 2),
                    fmt(Stats.percentile(sorted, data.serverTickCount, 0.50) / 1e6, 2),
                    fmt(Stats.percentile(sorted, data.serverTickCount, 0.95) / 1e6, 2),
                    fmt(Stats.percentile(sorted, data.serverTickCount, 0.99) / 1e6, 2),
                    fmt(Stats.percentile(sorted, data.serverTickCount, 0.999) / 1e6, 2),
                    fmt(data.serverMaxTickNanos / 1e6, 2)));
            out.append('\n');
            kv(out, "Mean / std deviation", fmt(avg, 3) + " ms / "
                    + fmt(Math.sqrt(varSum / data.serverTickCount) / 1e6, 3) + " ms");
            // The mean as a share of the 50 ms tick, e.g. a 12.5 ms mean prints "25.0 %".
            kv(out, "Tick budget used (mean)", fmt(avg / 50.0 * 100.0, 1)
                    + " %  of the 50 ms a tick has");
            kv(out, "Ticks over 20 / 33 / 50 ms", over20 + " / " + over33 + " / " + over50);
            kv(out, "Time spent over budget", fmt(over50Time / 1e6, 1) + " ms");
            out.append('\n');
            // Negative entries are left out of the mean by meanNonNeg. The peak comes from
            // Stats.maxInt over the same srvAuxCount samples.
            kv(out, "Loaded chunks  mean / peak", fmt(meanNonNeg(data.srvAuxChunks, data.srvAuxCount), 1)
                    + " / " + Stats.maxInt(data.srvAuxChunks, data.srvAuxCount));
            if (data.config != null && data.config.countServerEntities) {
                kv(out, "Entities  mean / peak", fmt(meanNonNeg(data.srvAuxEntities, data.srvAuxCount), 1)
                        + " / " + Stats.maxInt(data.srvAuxEntities, data.srvAuxCount));
            } else {
                // Not "n/a": the user turned it off, the number was not unavailable.
                kv(out, "Entities", "counting disabled in the config");
            }

            // Per dimension.
            String[] dims = data.srvDimNames == null ? new String[0] : data.srvDimNames;
            if (dims.length > 0) {
                out.append('\n');
                out.append("   Per dimension (mean / peak)\n");
                out.append(String.format(Locale.ROOT, "     %-30s %-18s %-18s%n",
                        "dimension", "chunks", "entities"));
                for (int i = 0; i < dims.length; i++) {
                    // The chunk and entity arrays are indexed in parallel with srvDimNames. A name
                    // without a matching array row prints "n/a" instead of failing.
                    int[] dc = data.srvDimChunks != null && i < data.srvDimChunks.length ? data.srvDimChunks[i] : null;
                    int[] de = data.srvDimEntities != null && i < data.srvDimEntities.length ? data.srvDimEntities[i] : null;
                    String cTxt = dc == null ? "n/a"
                            : fmt(meanNonNeg(dc, data.srvAuxCount), 0) + " / "
                            + Stats.maxInt(dc, data.srvAuxCount);
                    // A dimension that recorded no entity samples did not record zero entities,
                    // it was not counted.
                    String eTxt = de == null || Double.isNaN(meanNonNeg(de, data.srvAuxCount)) ? "n/a"
                            : fmt(meanNonNeg(de, data.srvAuxCount), 0) + " / "
                            + Stats.maxInt(de, data.srvAuxCount);
                    // Dimension names longer than 30 characters are cut to 29 plus an ellipsis so
                    // the columns stay aligned.
                    out.append(String.format(Locale.ROOT, "     %-30s %-18s %-18s%n",
                            trunc(dims[i], 30), cTxt, eTxt));
                }
            }
        }

        // CPU and GPU.
        section(out, "CPU AND GPU");
        if (sampleCount > 0) {
            kv(out, "CPU system  mean / peak", pct(Stats.meanIgnoringNaN(sampler.cpuSystemPct(), sampleCount))
                    + " / " + pct(Stats.maxIgnoringNaN(sampler.cpuSystemPct(), sampleCount)));
            // System-wide and process load are kept on separate lines.
            kv(out, "CPU Minecraft  mean / peak", pct(Stats.meanIgnoringNaN(sampler.cpuProcessPct(), sampleCount))
                    + " / " + pct(Stats.maxIgnoringNaN(sampler.cpuProcessPct(), sampleCount)));
            // Different line for "off by choice" and "the sensor is not there".
            double meanTemp = Stats.meanIgnoringNaN(sampler.cpuTempC(), sampleCount);
            // When no temperature sample was recorded, the line states why, using the mode stored
            // on the run.
            kv(out, "CPU temperature  mean / max", Double.isNaN(meanTemp)
                    ? "n/a  (" + temperatureExplanation(data) + ")"
                    : temp(meanTemp) + " / " + temp(Stats.maxIgnoringNaN(sampler.cpuTempC(), sampleCount)));
            kv(out, "GPU load source", sampler.gpuBackend());
            kv(out, "GPU  mean / peak", pct(Stats.meanIgnoringNaN(sampler.gpuLoad(), sampleCount))
                    + " / " + pct(Stats.maxIgnoringNaN(sampler.gpuLoad(), sampleCount)));
            kv(out, "VRAM max", mb(Stats.maxIgnoringNaN(sampler.gpuMemMb(), sampleCount)));
            kv(out, "GPU temperature  mean / max", temp(Stats.meanIgnoringNaN(sampler.gpuTempC(), sampleCount))
                    + " / " + temp(Stats.maxIgnoringNaN(sampler.gpuTempC(), sampleCount)));
            // The same mean is computed twice: once to test for NaN, once to print it.
            kv(out, "GPU power  mean", Double.isNaN(Stats.meanIgnoringNaN(sampler.gpuPowerW(), sampleCount))
                    ? "n/a" : fmt(Stats.meanIgnoringNaN(sampler.gpuPowerW(), sampleCount), 1) + " W");
            kv(out, "GPU clock  mean", Double.isNaN(Stats.meanIgnoringNaN(sampler.gpuClockMhz(), sampleCount))
                    ? "n/a" : fmt(Stats.meanIgnoringNaN(sampler.gpuClockMhz(), sampleCount), 0) + " MHz");
        } else {
            kv(out, "Samples", "none");
        }

        // Memory.
        section(out, "MEMORY");
        if (sampleCount > 0) {
            // Heap and RSS arrays hold bytes, and negative entries are skipped. The MB factor
            // converts both mean and peak to mebibytes.
            kv(out, "Heap  mean / peak", mb(Stats.meanIgnoringNegative(sampler.heapUsed(), sampleCount)
                    * MB) + " / " + mb(Stats.maxIgnoringNegative(sampler.heapUsed(), sampleCount) * MB));
            kv(out, "Process RSS  mean / peak", mb(Stats.meanIgnoringNegative(sampler.procRss(), sampleCount)
                    * MB) + " / " + mb(Stats.maxIgnoringNegative(sampler.procRss(), sampleCount) * MB));
            kv(out, "System memory  peak", mb(Stats.maxIgnoringNegative(sampler.sysMemUsed(), sampleCount) * MB));
            // The GC counters are cumulative, so the run's share is the last recorded value minus
            // the first.
            long gcCount = deltaOf(sampler.gcCount(), sampleCount);
            long gcTime = deltaOf(sampler.gcTimeMs(), sampleCount);
            // GC ms per 100 ms of run time is the percentage of the time spent in GC.
            kv(out, "GC during the run", gcCount + " collections, " + gcTime + " ms ("
                    + fmt(safeDiv(gcTime, data.actualDurationSec * 10.0), 3) + " % of the time)");
            // For example, 120 MB over 60 s and 3600 frames prints "2.00 MB/s" and "34953 B/frame"
            // (125,829,120 bytes / 3600, rounded).
            double allocTotal = allocTotalMb(sampler, sampleCount);
            kv(out, "Java alloc on the render thread", Double.isNaN(allocTotal) ? "n/a"
                    : fmt(allocTotal, 1) + " MB total  ·  " + fmt(safeDiv(allocTotal, data.actualDurationSec), 2)
                    + " MB/s  ·  " + fmt(safeDiv(allocTotal * 1048576.0, frames.frames), 0) + " B/frame");
        }
        // This line prints even without samples. A negative byte count means the post-run GC
        // figure was not taken.
        kv(out, "Heap after forced GC (post-run)", data.heapAfterGcBytes < 0 ? "n/a"
                : mb(data.heapAfterGcBytes * MB) + (data.heapBeforeGcBytes >= 0
                        ? "   (before GC: " + mb(data.heapBeforeGcBytes * MB) + ")" : ""));
        if (data.heapAfterGcBytes >= 0 && data.benchBufferBytes > 0) {
            // The mod's own buffers are included in the number above: they were allocated and
            // filled for this run and are still referenced.
            kv(out, "  of which this run's buffers", mb(data.benchBufferBytes * MB));
            // Clamped at zero so the subtraction can never print a negative heap.
            kv(out, "  excluding those buffers", mb(Math.max(0, data.heapAfterGcBytes - data.benchBufferBytes) * MB));
        }

        // Overhead, measured this run, on this hardware.
        section(out, "MOD OVERHEAD");
        // The hook cost as a share of the mean frame, e.g. 50 ns against a 16.667 ms frame is 50 /
        // 16,667,000 × 100 = "0.0003 %". The share is left out when there is no positive mean
        // frametime.
        kv(out, "Frame hook, armed", Double.isNaN(data.overheadArmedNs) ? "n/a"
                : fmt(data.overheadArmedNs, 1) + " ns" + (frames.avgMs > 0
                        ? "   (" + fmt(data.overheadArmedNs / (frames.avgMs * 1e6) * 100.0, 4)
                          + " % of a frame)" : ""));
        kv(out, "Frame hook, idle", Double.isNaN(data.overheadIdleNs) ? "n/a"
                : fmt(data.overheadIdleNs, 2) + " ns");
        kv(out, "Frame hook allocation", Double.isNaN(data.overheadAllocBytesPerFrame) ? "n/a"
                : fmt(data.overheadAllocBytesPerFrame, 2) + " byte(s) per frame");
        out.append("   Measured, not asserted: the hook is timed and its allocation counted at\n"
                 + "   the start of every run, on the render thread.\n");

        // Golden frames.
        if (data.goldenStartFile != null || data.goldenEndFile != null) {
            // The section appears when at least one of the two golden frame files exists, and each
            // line appears only for a file that exists.
            section(out, "GOLDEN FRAMES");
            out.append("   Taken outside the measurement window (glReadPixels stalls the pipeline).\n");
            if (data.goldenStartFile != null) kv(out, "Before the window", data.goldenStartFile);
            if (data.goldenEndFile != null) kv(out, "After the window", data.goldenEndFile);
        }

        // Machine and environment: so that two reports can be compared at all.
        if (sys != null) {
            section(out, "MACHINE");
            kv(out, "OS", sys.os + "  (" + sys.osArch + ")");
            kv(out, "CPU", sys.cpuName);
            // The physical count is omitted when unknown (≤ 0). The clock goes from Hz to GHz,
            // e.g. 4,200,000,000 Hz prints "4.20 GHz".
            kv(out, "Cores", (sys.physicalCores > 0 ? sys.physicalCores + " physical / " : "")
                    + sys.logicalCores + " logical"
                    + (sys.cpuMaxFreqHz > 0 ? "  @ " + fmt(sys.cpuMaxFreqHz / 1e9, 2) + " GHz" : ""));
            // Total memory is shown in GiB (bytes over 1024³), or "n/a" when not positive.
            kv(out, "RAM", sys.memTotalBytes > 0 ? fmt(sys.memTotalBytes / (1024.0 * 1024 * 1024), 1) + " GB" : "n/a");
            // Every card, not just the first.
            for (String[] g : sys.gpuCards) kv(out, "Graphics card", g[0]);
            kv(out, "OpenGL renderer", sys.glRenderer);
            kv(out, "OpenGL version", sys.glVersion);
            kv(out, "Java", sys.javaVersion + " (" + sys.javaVendor + ")");
            kv(out, "JVM", sys.jvmName);
            kv(out, "Max heap", fmt(sys.jvmMaxHeapBytes * MB, 0) + " MB");
            if (!sys.jvmFlags.isEmpty()) kv(out, "JVM flags", String.join(" ", sys.jvmFlags));
            // "n/a" when the framebuffer width is unknown. The refresh rate is appended only when
            // positive.
            kv(out, "Resolution", sys.framebufferWidth > 0 ? sys.framebufferWidth + " x "
                    + sys.framebufferHeight + (sys.refreshRate > 0 ? "  @ " + sys.refreshRate + " Hz" : "") : "n/a");
            // Settings are written in the iteration order of the snapshot's map.
            if (!sys.videoSettings.isEmpty()) {
                section(out, "VIDEO SETTINGS");
                for (Map.Entry<String, String> e : sys.videoSettings.entrySet()) kv(out, e.getKey(), e.getValue());
            }
            if (!sys.mods.isEmpty()) {
                section(out, "MODS (" + sys.modCount + ")");
                for (String[] m : sys.mods) {
                    // Each mod row prints the first and third element of its array, with the first
                    // cut to 34 characters.
                    out.append(String.format(Locale.ROOT, "   %-34s %s%n", trunc(m[0], 34), m[2]));
                }
            }
        }

        // Definitions.
        section(out, "DEFINITIONS");
        // The definitions block holds only fixed text, identical in every report.
        out.append("   FPS           total frames / total elapsed time. Never a mean of\n"
                 + "                 instantaneous framerates: that weights fast frames more\n"
                 + "                 heavily and reports a number nobody experienced.\n"
                 + "   1% low        frames / elapsed over the slowest 1% of frames.\n"
                 + "   P1            1000 / the 99th percentile frametime.\n"
                 + "                 Both of these circulate under the name \"1% low\" and they do\n"
                 + "                 not agree. Always compare the same row.\n"
                 + "   Consistency   1% low / FPS. 100% is perfectly even.\n"
                 + "   Quiescence    the ClientChunkManager loaded-chunk counter stopped moving\n"
                 + "                 for the configured threshold. The reported time ends at the\n"
                 + "                 last change, not at the end of the threshold.\n");
        out.append('\n').append(rule('=')).append('\n');
        // This timestamp is when the text was built, which can differ from the run's start time
        // shown in the header.
        out.append(" Generated ").append(STAMP.format(Instant.now())).append(" by Valence Benchmark\n");
        out.append(rule('=')).append('\n');
        return out.toString();
    }

    // ---- formatting ----

    /** Why the temperature line is empty, stated so that "off" and "broken" are not the same line. */
    private static String temperatureExplanation(RunData d) {
        // A null mode is treated as "auto" and so falls through to the default explanation.
        String mode = d.cpuTemperatureMode == null ? "auto" : d.cpuTemperatureMode;
        return switch (mode) {
            case "off" -> "cpuTemperature = off";
            case "auto:off" -> "off by default on Windows; set cpuTemperature to \"on\" to try anyway";
            case "unavailable" -> "OSHI unavailable";
            // auto / on: the sensor was asked for and the platform did not expose one.
            default -> "no sensor exposed by this system";
        };
    }

    private static void section(StringBuilder out, String title) {
        out.append('\n');
        out.append("-- ").append(title).append(' ');
        // The header totals WIDTH characters, e.g. "CHUNKS" gives 3 + 6 + 1 + 70 dashes = 80. A
        // title over 76 characters gets no dashes and runs past the width.
        int pad = WIDTH - title.length() - 4;
        for (int i = 0; i < pad; i++) out.append('-');
        out.append('\n');
    }

    private static String rule(char ch) {
        return String.valueOf(ch).repeat(WIDTH);
    }

    private static void kv(StringBuilder out, String key, String value) {
        // Keys are cut and padded to 34 characters so every value starts in the same column.
        // Values are never truncated.
        out.append(String.format(Locale.ROOT, " %-34s %s%n", trunc(key, 34), value));
    }

    private static String trunc(String text, int max) {
        // The result is at most max characters: max − 1 kept plus one ellipsis character, e.g. a
        // 40-character name at max 30 becomes 29 characters and "…". This requires max ≥ 1
        // whenever text is non-empty.
        return text.length() <= max ? text : text.substring(0, max - 1) + "\u2026";
    }

    private static String fmt(double value, int decimals) {
        // NaN and infinities both become "n/a". Otherwise a pattern such as "%.2f" is built, and
        // Formatter rounds half up, e.g. 19.835 at 2 decimals gives "19.84".
        if (Double.isNaN(value) || Double.isInfinite(value)) return "n/a";
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    private static String pct(double value) {
        return Double.isNaN(value) ? "n/a" : fmt(value, 1) + " %";
    }

    private static String temp(double value) {
        return Double.isNaN(value) ? "n/a" : fmt(value, 1) + " \u00B0C";
    }

    private static String mb(double value) {
        return Double.isNaN(value) ? "n/a" : fmt(value, 1) + " MB";
    }

    private static double safeDiv(double numerator, double denominator) {
        // A zero or negative denominator yields NaN rather than an infinity or an exception, and
        // callers print that as "n/a".
        return denominator > 0 ? numerator / denominator : Double.NaN;
    }

    /** last - first over the samples that recorded a value at all; 0 when that is not defined. */
    private static long deltaOf(long[] cumulative, int count) {
        // Negative entries mark samples with no reading. first is the earliest non-negative value
        // and last the latest, e.g. [-1, 10, 14, -1, 19] gives 19 − 10 = 9.
        long first = -1, last = -1;
        for (int i = 0; i < count; i++) {
            if (cumulative[i] >= 0) {
                if (first < 0) first = cumulative[i];
                last = cumulative[i];
            }
        }
        return first >= 0 && last >= first ? last - first : 0;
    }

    private static double meanNonNeg(int[] values, int count) {
        // Returns NaN for a null array, a non-positive count or no non-negative entries, and
        // otherwise averages only the non-negative ones, e.g. [4, -1, 8] gives 6.0.
        if (values == null || count <= 0) return Double.NaN;
        double sum = 0;
        int counted = 0;
        for (int i = 0; i < count; i++) {
            if (values[i] >= 0) { sum += values[i]; counted++; }
        }
        return counted == 0 ? Double.NaN : sum / counted;
    }

    /** Total Java allocation on the render thread over the window, in MB. NaN when untracked. */
    private static double allocTotalMb(SystemSampler sampler, int count) {
        // The same first/last scan as deltaOf, but an undefined span returns NaN instead of 0, so
        // the report prints "n/a" rather than claiming zero allocation.
        long[] cum = sampler.renderAllocBytes();
        long first = -1, last = -1;
        for (int i = 0; i < count; i++) {
            if (cum[i] >= 0) {
                if (first < 0) first = cum[i];
                last = cum[i];
            }
        }
        if (first < 0 || last < first) return Double.NaN;
        return (last - first) * MB;
    }
}
