/*
 * Turns a capture of per-frame durations in nanoseconds, plus optional per-frame entity counts,
 * into one FrameStats holding summary numbers and chart-ready series. compute is the entry point.
 * It fills the frame-time summary and sorts a copy for the percentiles. It then calls
 * entitySummary, buildSeries, buildHistogram and buildEntityCurve in that order on the same
 * instance. The order matters because buildHistogram reads p50Ms, p99Ms and maxMs, and
 * buildEntityCurve reads entityFrames, entityMin and entityMax set earlier. Fields left at their
 * NaN, -1 or empty-array defaults were not computed for this capture.
 */
package dev.valence.benchmark.analysis;

import java.util.Arrays;

/**
 * Computes summaries, percentiles, and aligned series from a frame capture. Time
 * quantities stay in integer nanoseconds until the final scaling step. Fields are public
 * so consumers can read them directly.
 */
public final class FrameStats {

    // counts
    public int frames;
    public boolean saturated;

    // durations & rates (NaN when not applicable)
    public double durationSec = Double.NaN;
    public double avgFps = Double.NaN;
    public double minFps = Double.NaN;
    public double maxFps = Double.NaN;
    public double avgMs = Double.NaN;
    public double minMs = Double.NaN;
    public double maxMs = Double.NaN;
    public double stdDevMs = Double.NaN;
    public double p1Ms = Double.NaN, p50Ms = Double.NaN, p95Ms = Double.NaN, p99Ms = Double.NaN, p999Ms = Double.NaN;
    public double low1Fps = Double.NaN, low01Fps = Double.NaN, p1Fps = Double.NaN, p01Fps = Double.NaN;
    public int over16_7, over33_3, over50, stutters;
    public double stutterTimeLostMs = Double.NaN;
    public double avgConsecutiveDeltaMs = Double.NaN;
    public double smoothness = Double.NaN;

    // entities
    public int entityFrames;
    /**
     * -1 in entityMin and entityMax means no non-negative entity count was seen among the first n
     * frames.
     */
    public int entityMin = -1;
    public int entityMax = -1;
    public double entityAvg = Double.NaN;

    // per-second series
    public int seconds;
    /**
     * Width in seconds of each per-second slot; it stays 1.0 unless the capture is longer than
     * 4096 seconds.
     */
    public double secBucketSec = 1.0;
    public double[] secAvgFps = new double[0];
    public double[] secMinFps = new double[0];
    public double[] secEntities = new double[0];

    // envelope bins
    public int envPoints;
    public double[] envTimeSec = new double[0];
    public double[] envAvgMs = new double[0];
    public double[] envMaxMs = new double[0];

    // histogram
    public double[] histBinMs = new double[0];
    public int[] histCount = new int[0];
    /**
     * Frames whose time reaches or passes the histogram's upper edge and so fit none of the 80
     * bins.
     */
    public int histOverflow;

    // fps vs entities
    public int entBins;
    public double[] entBinCount = new double[0];
    public double[] entBinFps = new double[0];
    public int[] entBinFrames = new int[0];

    /**
     * Compute summary + series from the first {@code n} frame times in {@code nanos}.
     * {@code entities} may be null or shorter than {@code n}.
     */
    public static FrameStats compute(long[] nanos, int n, int[] entities, boolean saturated) {
        FrameStats s = new FrameStats();
        s.frames = n;
        s.saturated = saturated;
        // With zero or one frame only frames and saturated are set, which also keeps the division
        // by n - 1 below from seeing zero.
        if (n <= 1) {
            return s;
        }

        long total = 0;
        long min = Long.MAX_VALUE;
        long max = 0;
        long deltaSum = 0;
        for (int i = 0; i < n; i++) {
            long v = nanos[i];
            total += v;
            if (v < min) min = v;
            if (v > max) max = v;
            if (i > 0) {
                // Sums the absolute change between neighbouring frames: 10, 14, 11 ms gives 4 + 3
                // = 7 ms over 2 pairs, so avgConsecutiveDeltaMs is 3.5.
                deltaSum += Math.abs(v - nanos[i - 1]);
            }
        }

        s.durationSec = total / 1e9;
        s.avgMs = (total / (double) n) / 1e6;
        s.minMs = min / 1e6;
        s.maxMs = max / 1e6;
        // Average fps is frames over total time, not a mean of per-frame fps: 3 frames totalling
        // 50 ms give 60 fps.
        s.avgFps = s.durationSec > 0 ? n / s.durationSec : Double.NaN;
        s.maxFps = min > 0 ? 1e9 / min : Double.NaN;
        s.minFps = max > 0 ? 1e9 / max : Double.NaN;
        s.avgConsecutiveDeltaMs = (deltaSum / (double) (n - 1)) / 1e6;

        double meanNs = total / (double) n;
        double varSum = 0;
        for (int i = 0; i < n; i++) {
            double d = nanos[i] - meanNs;
            varSum += d * d;
        }
        // Population deviation: divides by n, not n - 1.
        s.stdDevMs = Math.sqrt(varSum / n) / 1e6;

        // Sorts a copy so nanos keeps capture order for the series and entity passes below.
        long[] sorted = Arrays.copyOf(nanos, n);
        Arrays.sort(sorted);
        s.p1Ms = Stats.percentile(sorted, n, 0.01) / 1e6;
        s.p50Ms = Stats.percentile(sorted, n, 0.50) / 1e6;
        s.p95Ms = Stats.percentile(sorted, n, 0.95) / 1e6;
        s.p99Ms = Stats.percentile(sorted, n, 0.99) / 1e6;
        s.p999Ms = Stats.percentile(sorted, n, 0.999) / 1e6;

        // Mean of the slowest 1% of frames turned into fps, e.g. the 10 longest of 1000 frames.
        // p1Fps instead converts the single 99th-percentile time.
        s.low1Fps = 1e9 / Stats.meanOfWorstFraction(sorted, n, 0.01);
        s.low01Fps = 1e9 / Stats.meanOfWorstFraction(sorted, n, 0.001);
        s.p1Fps = s.p99Ms > 0 ? 1000.0 / s.p99Ms : Double.NaN;
        s.p01Fps = s.p999Ms > 0 ? 1000.0 / s.p999Ms : Double.NaN;
        // The worst-frame mean is at least the overall mean, so for positive times this ratio
        // stays at or below 1.
        s.smoothness = s.avgFps > 0 ? s.low1Fps / s.avgFps : Double.NaN;

        double medianNs = s.p50Ms * 1e6;
        // Twice the median or median plus 4 ms, whichever is larger: median 5 ms gives 10 ms,
        // median 16 ms gives 32 ms. Each stutter adds only its excess over the median to lostNs.
        double stutterThresholdNs = Math.max(medianNs * 2.0, medianNs + 4e6);
        double lostNs = 0;
        for (int i = 0; i < n; i++) {
            long v = nanos[i];
            if (v > 16_700_000L) s.over16_7++;
            if (v > 33_300_000L) s.over33_3++;
            if (v > 50e6) s.over50++;
            if (v > stutterThresholdNs) {
                s.stutters++;
                lostNs += (v - medianNs);
            }
        }
        s.stutterTimeLostMs = lostNs / 1e6;

        entitySummary(s, entities, n);
        buildSeries(s, nanos, entities, n, total);
        buildHistogram(s, sorted, n);
        buildEntityCurve(s, nanos, entities, n);
        return s;
    }

    private static void entitySummary(FrameStats s, int[] entities, int n) {
        if (entities == null) {
            s.entityMin = -1;
            s.entityMax = -1;
            s.entityAvg = Double.NaN;
            return;
        }
        long sum = 0;
        int c = 0;
        int min = Integer.MAX_VALUE;
        int max = -1;
        // entities may be shorter than n, and negative entries are skipped as missing.
        int limit = Math.min(n, entities.length);
        for (int i = 0; i < limit; i++) {
            int e = entities[i];
            if (e < 0) continue;
            sum += e;
            c++;
            if (e < min) min = e;
            if (e > max) max = e;
        }
        s.entityFrames = c;
        s.entityMin = c == 0 ? -1 : min;
        s.entityMax = c == 0 ? -1 : max;
        s.entityAvg = c == 0 ? Double.NaN : sum / (double) c;
    }

    private static void buildSeries(FrameStats s, long[] nanos, int[] entities, int n, long totalNs) {
        double totalSec = totalNs / 1e9;
        // One slot per started second, so 2.5 s of frames gives 3 slots. Past 4096 seconds the
        // slots widen instead, e.g. 8192 s gives 2 s slots.
        int secCount = (int) Math.max(1, (totalNs / 1_000_000_000L) + 1);
        double bucketSec = 1.0;
        if (secCount > 4096) {
            bucketSec = totalSec / 4096.0;
            secCount = 4096;
        }
        s.secBucketSec = bucketSec;
        int[] secFrames = new int[secCount];
        long[] secSum = new long[secCount];
        long[] secMax = new long[secCount];
        long[] secEnt = new long[secCount];
        int[] secEntFrames = new int[secCount];

        // Envelope bins split frames by index, not by time, into at most 1500 bins. With fewer
        // frames each bin holds one frame.
        int env = Math.min(1500, Math.max(1, n));
        int[] envFrames = new int[env];
        long[] envSum = new long[env];
        long[] envMax = new long[env];
        double[] envTime = new double[env];

        // The per-slot entity average needs a count for every frame, which is stricter than
        // entitySummary.
        boolean haveEntities = entities != null && entities.length >= n;
        long cum = 0;
        for (int i = 0; i < n; i++) {
            long v = nanos[i];
            cum += v;
            // A frame goes to the slot holding its end time. The clamp keeps rounding or widened
            // slots from indexing one past the last slot.
            int sec = (int) ((cum / 1e9) / bucketSec);
            if (sec >= secCount) sec = secCount - 1;
            secFrames[sec]++;
            secSum[sec] += v;
            if (v > secMax[sec]) secMax[sec] = v;
            if (haveEntities && entities[i] >= 0) {
                secEnt[sec] += entities[i];
                secEntFrames[sec]++;
            }

            // The long product avoids int overflow. With n = 3000 and env = 1500, frames pair up:
            // 0 and 1 go to bin 0.
            int e = (int) (((long) i * env) / n);
            if (e >= env) e = env - 1;
            envFrames[e]++;
            envSum[e] += v;
            if (v > envMax[e]) envMax[e] = v;
            // Overwritten on each frame, so a bin's time is the end time of its last frame.
            envTime[e] = cum / 1e9;
        }

        s.seconds = secCount;
        s.secAvgFps = new double[secCount];
        s.secMinFps = new double[secCount];
        s.secEntities = new double[secCount];
        for (int i = 0; i < secCount; i++) {
            if (secFrames[i] == 0) {
                s.secAvgFps[i] = Double.NaN;
                s.secMinFps[i] = Double.NaN;
            } else {
                // Slot fps is frames over the summed time of those frames, and slot minimum fps
                // comes from the slot's longest frame.
                s.secAvgFps[i] = Stats.round(secFrames[i] / (secSum[i] / 1e9), 1);
                s.secMinFps[i] = Stats.round(1e9 / secMax[i], 1);
            }
            s.secEntities[i] = secEntFrames[i] == 0 ? Double.NaN : Stats.round(secEnt[i] / (double) secEntFrames[i], 1);
        }

        s.envPoints = env;
        s.envTimeSec = new double[env];
        s.envAvgMs = new double[env];
        s.envMaxMs = new double[env];
        for (int i = 0; i < env; i++) {
            s.envTimeSec[i] = Stats.round(envTime[i], 2);
            s.envAvgMs[i] = envFrames[i] == 0 ? Double.NaN : Stats.round((envSum[i] / (double) envFrames[i]) / 1e6, 3);
            s.envMaxMs[i] = envFrames[i] == 0 ? Double.NaN : Stats.round(envMax[i] / 1e6, 3);
        }
    }

    private static void buildHistogram(FrameStats s, long[] sortedAsc, int n) {
        int bins = 80;
        // Upper edge is the larger of 1.5 × p99 and 2 × median: p50 8 ms and p99 20 ms give 30 ms,
        // so 0.375 ms per bin. It falls back to maxMs, or 1 ms, when the edge is not positive.
        double hi = Math.max(s.p99Ms * 1.5, s.p50Ms * 2.0);
        if (!(hi > 0) || Double.isNaN(hi)) {
            hi = Math.max(s.maxMs, 1.0);
        }
        double width = hi / bins;
        if (width <= 0) {
            width = 1.0;
        }
        s.histBinMs = new double[bins];
        s.histCount = new int[bins];
        for (int i = 0; i < bins; i++) {
            // Each label is the bin's centre.
            s.histBinMs[i] = Stats.round(width * (i + 0.5), 3);
        }
        for (int i = 0; i < n; i++) {
            double ms = sortedAsc[i] / 1e6;
            int b = (int) (ms / width);
            if (b < 0) b = 0;
            if (b >= bins) {
                s.histOverflow++;
            } else {
                s.histCount[b]++;
            }
        }
    }

    private static void buildEntityCurve(FrameStats s, long[] nanos, int[] entities, int n) {
        // The curve needs a count for every frame and at least one valid count. Otherwise the
        // entBin fields keep their empty defaults.
        if (entities == null || entities.length < n || s.entityFrames == 0 || s.entityMax < 0) {
            return;
        }
        int lo = s.entityMin;
        int hi = s.entityMax;
        // All valid counts are equal, so one bin holds every frame with a valid count.
        if (hi <= lo) {
            s.entBins = 1;
            long sum = 0;
            int c = 0;
            for (int i = 0; i < n; i++) {
                if (entities[i] < 0) continue;
                sum += nanos[i];
                c++;
            }
            s.entBinCount = new double[]{lo};
            s.entBinFrames = new int[]{c};
            s.entBinFps = new double[]{c == 0 ? Double.NaN : Stats.round(c / (sum / 1e9), 1)};
            return;
        }
        // Up to 24 bins across the inclusive range. lo 100 and hi 147 span 48 values, so each bin
        // is 2 wide, and 147 maps to (47 / 2) = 23, the last bin.
        int bins = Math.min(24, hi - lo + 1);
        double width = (hi - lo + 1) / (double) bins;
        int[] cnt = new int[bins];
        long[] sum = new long[bins];
        for (int i = 0; i < n; i++) {
            int e = entities[i];
            if (e < 0) continue;
            int b = (int) ((e - lo) / width);
            if (b < 0) b = 0;
            if (b >= bins) b = bins - 1;
            cnt[b]++;
            sum[b] += nanos[i];
        }
        s.entBins = bins;
        s.entBinCount = new double[bins];
        s.entBinFps = new double[bins];
        s.entBinFrames = new int[bins];
        for (int b = 0; b < bins; b++) {
            // Label is the bin's centre count, and fps is frames over their summed time.
            s.entBinCount[b] = Stats.round(lo + width * (b + 0.5), 1);
            s.entBinFrames[b] = cnt[b];
            s.entBinFps[b] = cnt[b] == 0 ? Double.NaN : Stats.round(cnt[b] / (sum[b] / 1e9), 1);
        }
    }
}
