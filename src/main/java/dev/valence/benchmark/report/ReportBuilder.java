/*
 * Serialises one benchmark run into a single JSON object string. It reads a RunData and a
 * FrameStats and appends the sections meta, worldLoad, system, fps, chunks, entities, then the
 * sibling keys cpu, gpu and memory, then server, all into one StringBuilder. Each section writer
 * opens and closes its own key and braces, and build places the commas between sections. Summary
 * figures come from the raw samples, mostly from sorted copies. Plot series go through bucketize
 * or tick-index bucketing and hold at most SERIES_POINTS points. When a section has no samples, it
 * writes fixed null, zero or empty-array placeholders under the same keys.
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
import java.util.Map;

/**
 * Builds the benchmark report as JSON, written by hand via {@link Json}.
 *
 * <p>Plot series are capped at {@value #SERIES_POINTS} points by fixed-width bucketing; full-resolution
 * stats (percentiles, peaks) are computed over everything before bucketing.
 */
public final class ReportBuilder {
	/**
	 * Formats epoch instants in the JVM's default time zone. A DateTimeFormatter is immutable, so
	 * one shared static instance is enough.
	 */
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
	/**
	 * Upper bound on points per plotted series; the bucketing code uses min(SERIES_POINTS, sample
	 * count).
	 */
	private static final int SERIES_POINTS = 600;
	/**
	 * Multiplier from bytes to MiB, e.g. 1,048,576 bytes * MB = 1.0.
	 */
	private static final double MB = 1.0 / (1024.0 * 1024.0);

	/**
	 * Only static members; not meant to be instantiated.
	 */
	private ReportBuilder() {
	}

	/**
	 * Section order is fixed here, and each section writer must leave the builder just after its
	 * closing brace so the comma appended next stays valid JSON.
	 */
	public static String build(RunData d, FrameStats fs) {
		// Starts with room for 1,048,576 chars so large series arrays need fewer buffer regrowths.
		StringBuilder sb = new StringBuilder(1 << 20);
		sb.append('{');
		meta(sb, d, fs);
		sb.append(',');
		worldLoad(sb, d);
		sb.append(',');
		system(sb, d);
		sb.append(',');
		fps(sb, fs);
		sb.append(',');
		chunks(sb, d);
		sb.append(',');
		entities(sb, d);
		sb.append(',');
		hardware(sb, d, fs);
		sb.append(',');
		server(sb, d);
		sb.append('}');
		return sb.toString();
	}

	// ------------------------------------------------------------------ meta
	private static void meta(StringBuilder sb, RunData d, FrameStats fs) {
		sb.append("\"meta\":{");
		// "generated" is the time the report is built; "started" is taken from the run's recorded
		// start.
		kv(sb, "generated", STAMP.format(Instant.now()));
		sb.append(',');
		kv(sb, "started", STAMP.format(Instant.ofEpochMilli(d.startedEpochMs)));
		sb.append(",\"plannedSec\":").append(Json.num(d.plannedDurationSec));
		sb.append(",\"actualSec\":").append(Json.num(Stats.round(d.actualDurationSec, 2)));
		sb.append(",\"complete\":").append(d.complete);
		sb.append(",\"frameBufferSaturated\":").append(d.frameSaturated);
		sb.append(",\"chunkEventsDropped\":").append(d.chunkDropped);
		sb.append(",\"maxClientTickGapMs\":").append(d.maxTickGapMs);
		sb.append(",\"distanceTravelled\":").append(Json.num(Stats.round(d.distanceTravelled, 1)));
		// Measured instrumentation overhead.
		sb.append(",\"overheadArmedNs\":").append(Json.num(Stats.round(d.overheadArmedNs, 2)));
		sb.append(",\"overheadIdleNs\":").append(Json.num(Stats.round(d.overheadIdleNs, 2)));
		sb.append(",\"overheadAllocBytesPerFrame\":").append(Json.num(Stats.round(d.overheadAllocBytesPerFrame, 3)));
		// Instrumentation overhead as a share of the average frame: overheadArmedNs over avgMs
		// converted to ns. For example, 5,000 ns against a 10 ms frame gives 5000 / 10,000,000 *
		// 100 = 0.05 percent. A non-positive frame time or NaN overhead writes NaN instead of
		// dividing.
		sb.append(",\"overheadPercent\":").append(Json.num(fs.avgMs > 0 && !Double.isNaN(d.overheadArmedNs)
				? Stats.round(d.overheadArmedNs / (fs.avgMs * 1_000_000.0) * 100.0, 4) : Double.NaN));
		sb.append(',');
		// Null text fields are written as empty strings, so these keys are always present.
		kv(sb, "capabilities", d.capabilities == null ? "" : d.capabilities);
		sb.append(',');
		kv(sb, "untested", d.untested == null ? "" : d.untested);
		sb.append(',');
		kv(sb, "frameSource", d.frameSource == null ? "" : d.frameSource);
		// Unlike the text fields above, an absent golden file is written as the JSON literal null.
		// The key is appended directly and the value goes through Json.esc.
		sb.append(",\"goldenStart\":").append(d.goldenStartFile == null ? "null" : Json.esc(d.goldenStartFile));
		sb.append(",\"goldenEnd\":").append(d.goldenEndFile == null ? "null" : Json.esc(d.goldenEndFile));
		sb.append('}');
	}

	// ------------------------------------------------------------ world load
	/** World-load timing: whether loading settled, how long it took and how many chunks it loaded. */
	private static void worldLoad(StringBuilder sb, RunData d) {
		sb.append("\"worldLoad\":{\"settled\":").append(d.worldLoadSettled);
		sb.append(",\"seconds\":").append(Json.num(Stats.round(d.worldLoadSeconds, 3)));
		sb.append(",\"chunks\":").append(Json.num(d.worldLoadChunks));
		sb.append(',');
		kv(sb, "dimension", d.worldLoadDimension == null ? "" : d.worldLoadDimension);
		sb.append(",\"ageSec\":").append(Json.num(Stats.round(d.worldLoadAgeSec, 1)));
		// Falls back to 3 seconds when the run carries no config.
		sb.append(",\"quiescenceSec\":").append(d.config == null ? 3 : d.config.worldLoadQuiescenceSeconds);
		sb.append('}');
	}

	// ---------------------------------------------------------------- system
	private static void system(StringBuilder sb, RunData d) {
		SystemSnapshot s = d.snapshot;
		sb.append("\"system\":{");
		// A missing snapshot still yields "system":{}, so the comma build appends next stays
		// valid.
		if (s == null) {
			sb.append('}');
			return;
		}
		kv(sb, "os", s.os);
		sb.append(',');
		kv(sb, "osArch", s.osArch);
		sb.append(',');
		kv(sb, "cpu", s.cpuName);
		sb.append(',');
		kv(sb, "cpuMicroarch", s.cpuMicroarch);
		sb.append(",\"physicalCores\":").append(s.physicalCores);
		sb.append(",\"logicalCores\":").append(s.logicalCores);
		// Hz to GHz, e.g. 4,200,000,000 Hz gives 4.2. Zero or negative frequency is written as
		// NaN.
		sb.append(",\"cpuMaxGhz\":").append(Json.num(s.cpuMaxFreqHz > 0 ? Stats.round(s.cpuMaxFreqHz / 1_000_000_000.0, 2) : Double.NaN));
		// Bytes to GiB, e.g. 17,179,869,184 bytes gives 16.0. Non-positive totals become NaN.
		sb.append(",\"ramTotalGb\":").append(Json.num(s.memTotalBytes > 0 ? Stats.round(s.memTotalBytes / (1024.0 * 1024.0 * 1024.0), 1) : Double.NaN));
		sb.append(",\"jvmMaxHeapMb\":").append(Json.num(Math.round(s.jvmMaxHeapBytes * MB)));
		sb.append(',');
		kv(sb, "java", s.javaVersion + " (" + s.javaVendor + ")");
		sb.append(',');
		kv(sb, "jvm", s.jvmName);
		sb.append(",\"jvmFlags\":");
		// Copies the flag list into an array for strArray.
		strArray(sb, s.jvmFlags.toArray(new String[0]));

		sb.append(",\"gpuCards\":[");
		for (int i = 0; i < s.gpuCards.size(); i++) {
			if (i > 0) sb.append(',');
			// Each card is read by position: name, vendor, VRAM bytes as text, driver. The array
			// must have at least four entries.
			String[] g = s.gpuCards.get(i);
			long vram = -1;
			// An unparsable or null VRAM string leaves vram at -1, because Long.parseLong throws
			// NumberFormatException for both.
			try { vram = Long.parseLong(g[2]); } catch (NumberFormatException ignored) {}
			sb.append('{');
			kv(sb, "name", g[0]);
			sb.append(',');
			kv(sb, "vendor", g[1]);
			// Bytes to MiB, e.g. 8,589,934,592 bytes gives 8192. Unknown or non-positive sizes are
			// written as -1.
			sb.append(",\"vramMb\":").append(Json.num(vram > 0 ? Math.round(vram * MB) : -1));
			sb.append(',');
			kv(sb, "driver", g[3]);
			sb.append('}');
		}
		sb.append(']');
		sb.append(',');
		kv(sb, "glRenderer", s.glRenderer);
		sb.append(',');
		kv(sb, "glVendor", s.glVendor);
		sb.append(',');
		kv(sb, "glVersion", s.glVersion);
		sb.append(',');
		kv(sb, "gpuBackend", s.gpuBackend);
		// KiB to MiB, e.g. 8,388,608 KiB gives 8192; non-positive gives -1.
		sb.append(",\"glDedicatedVramMb\":").append(Json.num(s.glDedicatedVramKb > 0 ? Math.round(s.glDedicatedVramKb / 1024.0) : -1));

		sb.append(',');
		kv(sb, "mc", s.mcVersion);
		sb.append(',');
		// The loader label is always prefixed with "Fabric".
		kv(sb, "loader", "Fabric " + s.loaderVersion);
		sb.append(",\"modCount\":").append(s.modCount);
		sb.append(",\"mods\":[");
		for (int i = 0; i < s.mods.size(); i++) {
			if (i > 0) sb.append(',');
			// Each mod array is read by position: id, name, version.
			String[] m = s.mods.get(i);
			sb.append('{');
			kv(sb, "id", m[0]);
			sb.append(',');
			kv(sb, "name", m[1]);
			sb.append(',');
			kv(sb, "version", m[2]);
			sb.append('}');
		}
		sb.append(']');

		sb.append(',');
		// Resolution is written as a single string such as "1920 x 1080", not as two numbers.
		kv(sb, "resolution", s.framebufferWidth + " x " + s.framebufferHeight);
		sb.append(",\"refreshRate\":").append(s.refreshRate);
		sb.append(",\"singleplayer\":").append(s.singleplayer);
		sb.append(',');
		kv(sb, "dimension", s.dimension);
		sb.append(",\"video\":{");
		// The first flag suppresses the comma before the first setting. Keys appear in the map's
		// own iteration order.
		boolean first = true;
		for (Map.Entry<String, String> e : s.videoSettings.entrySet()) {
			if (!first) sb.append(',');
			first = false;
			kv(sb, e.getKey(), e.getValue());
		}
		sb.append('}');
		sb.append('}');
	}

	// ------------------------------------------------------------------- fps
	private static void fps(StringBuilder sb, FrameStats f) {
		// Every figure here is already computed in FrameStats; this method only rounds and labels
		// it.
		sb.append("\"fps\":{");
		sb.append("\"frames\":").append(f.frames);
		sb.append(",\"recordedSec\":").append(Json.num(Stats.round(f.durationSec, 3)));
		// FPS domain
		sb.append(",\"avg\":").append(Json.num(Stats.round(f.avgFps, 1)));
		sb.append(",\"low1\":").append(Json.num(Stats.round(f.low1Fps, 1)));
		sb.append(",\"low01\":").append(Json.num(Stats.round(f.low01Fps, 1)));
		sb.append(",\"p1fps\":").append(Json.num(Stats.round(f.p1Fps, 1)));
		sb.append(",\"p01fps\":").append(Json.num(Stats.round(f.p01Fps, 1)));
		sb.append(",\"min\":").append(Json.num(Stats.round(f.minFps, 1)));
		sb.append(",\"max\":").append(Json.num(Stats.round(f.maxFps, 1)));
		// Frame-time domain
		sb.append(",\"ftAvg\":").append(Json.num(Stats.round(f.avgMs, 3)));
		sb.append(",\"ftMin\":").append(Json.num(Stats.round(f.minMs, 3)));
		sb.append(",\"ftMax\":").append(Json.num(Stats.round(f.maxMs, 3)));
		sb.append(",\"ftStd\":").append(Json.num(Stats.round(f.stdDevMs, 3)));
		sb.append(",\"ftP1\":").append(Json.num(Stats.round(f.p1Ms, 3)));
		sb.append(",\"ftP50\":").append(Json.num(Stats.round(f.p50Ms, 3)));
		sb.append(",\"ftP95\":").append(Json.num(Stats.round(f.p95Ms, 3)));
		sb.append(",\"ftP99\":").append(Json.num(Stats.round(f.p99Ms, 3)));
		sb.append(",\"ftP999\":").append(Json.num(Stats.round(f.p999Ms, 3)));
		// The three over-threshold counts are written as raw integers without rounding.
		sb.append(",\"over16\":").append(f.over16_7);
		sb.append(",\"over33\":").append(f.over33_3);
		sb.append(",\"over50\":").append(f.over50);
		// Stutter / pacing
		sb.append(",\"stutters\":").append(f.stutters);
		sb.append(",\"stutterLostMs\":").append(Json.num(Stats.round(f.stutterTimeLostMs, 1)));
		sb.append(",\"avgDeltaMs\":").append(Json.num(Stats.round(f.avgConsecutiveDeltaMs, 3)));
		sb.append(",\"smoothness\":").append(Json.num(Stats.round(f.smoothness, 3)));
		// Rendered entities
		sb.append(",\"entityFrames\":").append(f.entityFrames);
		sb.append(",\"entityMin\":").append(Json.num(f.entityMin));
		sb.append(",\"entityMax\":").append(Json.num(f.entityMax));
		sb.append(",\"entityAvg\":").append(Json.num(Stats.round(f.entityAvg, 1)));

		// Per-second series; the x-axis is bucket index * secBucketSec.
		double[] secT = new double[f.seconds];
		for (int i = 0; i < f.seconds; i++) secT[i] = Stats.round(i * f.secBucketSec, 2);
		sb.append(",\"secBucketSec\":").append(Json.num(Stats.round(f.secBucketSec, 4)));
		// The t, avg, min and entities arrays are all written with the same count, f.seconds, so
		// they stay aligned point for point.
		sb.append(",\"sec\":{\"t\":").append(Json.arr(secT, f.seconds));
		sb.append(",\"avg\":").append(Json.arr(f.secAvgFps, f.seconds));
		sb.append(",\"min\":").append(Json.arr(f.secMinFps, f.seconds));
		sb.append(",\"entities\":").append(Json.arr(f.secEntities, f.seconds)).append('}');
		// Frame-time envelope: average and worst frame per bucket.
		sb.append(",\"env\":{\"t\":").append(Json.arr(f.envTimeSec, f.envPoints));
		sb.append(",\"avg\":").append(Json.arr(f.envAvgMs, f.envPoints));
		sb.append(",\"max\":").append(Json.arr(f.envMaxMs, f.envPoints)).append('}');
		// Frame-time histogram.
		sb.append(",\"hist\":{\"bin\":").append(Json.arr(f.histBinMs, f.histBinMs.length));
		sb.append(",\"count\":").append(Json.arr(f.histCount, f.histCount.length));
		sb.append(",\"overflow\":").append(f.histOverflow).append('}');
		// FPS by entity count.
		sb.append(",\"byEntities\":{\"count\":").append(Json.arr(f.entBinCount, f.entBins));
		sb.append(",\"fps\":").append(Json.arr(f.entBinFps, f.entBins));
		sb.append(",\"frames\":").append(Json.arr(f.entBinFrames, f.entBins)).append('}');
		sb.append('}');
	}

	// ---------------------------------------------------------------- chunks
	private static void chunks(StringBuilder sb, RunData d) {
		sb.append("\"chunks\":{");
		// Only the first chunkCount entries of chunkNanos and chunkOffsetMs are used.
		int n = d.chunkCount;
		sb.append("\"count\":").append(n);
		sb.append(",\"dropped\":").append(d.chunkDropped);
		// NaN when the run has no duration.
		sb.append(",\"perSecond\":").append(Json.num(d.actualDurationSec > 0 ? Stats.round(n / d.actualDurationSec, 2) : Double.NaN));
		if (n > 0) {
			// Sort a copy for percentiles.
			long[] sorted = Arrays.copyOf(d.chunkNanos, n);
			Arrays.sort(sorted);
			// The sum is accumulated as a double.
			double sum = 0;
			for (int i = 0; i < n; i++) {
				sum += sorted[i];
			}
			sb.append(",\"avgMs\":").append(Json.num(Stats.round(sum / n / 1e6, 3)));
			sb.append(",\"p50Ms\":").append(Json.num(Stats.round(Stats.percentile(sorted, n, 0.50) / 1e6, 3)));
			sb.append(",\"p95Ms\":").append(Json.num(Stats.round(Stats.percentile(sorted, n, 0.95) / 1e6, 3)));
			sb.append(",\"p99Ms\":").append(Json.num(Stats.round(Stats.percentile(sorted, n, 0.99) / 1e6, 3)));
			// The maximum is the last element of the ascending copy.
			sb.append(",\"maxMs\":").append(Json.num(Stats.round(sorted[n - 1] / 1e6, 3)));
			sb.append(",\"totalMs\":").append(Json.num(Stats.round(sum / 1e6, 1)));
		} else {
			// With no chunk events, the summary keys are present but null.
			sb.append(",\"avgMs\":null,\"p50Ms\":null,\"p95Ms\":null,\"p99Ms\":null,\"maxMs\":null,\"totalMs\":null");
		}
		// Time series from the unsorted originals.
		Buckets b = bucketize(d.chunkOffsetMs, d.chunkNanos, n, SERIES_POINTS, d.actualDurationSec, 1e-6);
		sb.append(",\"t\":").append(Json.arr(b.t, b.n));
		sb.append(",\"seriesAvgMs\":").append(Json.arr(b.avg, b.n));
		sb.append(",\"seriesMaxMs\":").append(Json.arr(b.max, b.n));
		sb.append(",\"rate\":").append(Json.arr(b.rate, b.n));

		// Loaded-chunks time series from the per-tick chunk counts.
		Buckets loaded = bucketize(d.tickOffsetMs, toLong(d.tickChunks, d.tickCount), d.tickCount, SERIES_POINTS, d.actualDurationSec, 1.0);
		sb.append(",\"loadedT\":").append(Json.arr(loaded.t, loaded.n));
		sb.append(",\"loaded\":").append(Json.arr(loaded.avg, loaded.n));
		// The peak comes from the raw tick counts, so it is not smoothed away by bucket averaging.
		sb.append(",\"loadedPeak\":").append(Json.num(Stats.maxInt(d.tickChunks, d.tickCount)));
		sb.append('}');
	}

	// -------------------------------------------------------------- entities
	private static void entities(StringBuilder sb, RunData d) {
		sb.append("\"entities\":{");
		// Bucketed like the loaded-chunk series, with per-tick entity counts on the same tick
		// offsets.
		Buckets b = bucketize(d.tickOffsetMs, toLong(d.tickEntities, d.tickCount), d.tickCount, SERIES_POINTS, d.actualDurationSec, 1.0);
		sb.append("\"t\":").append(Json.arr(b.t, b.n));
		sb.append(",\"avg\":").append(Json.arr(b.avg, b.n));
		sb.append(",\"max\":").append(Json.arr(b.max, b.n));
		// The client average and maximum use the unbucketed per-tick counts.
		sb.append(",\"clientAvg\":").append(Json.num(Stats.round(Stats.meanInt(d.tickEntities, d.tickCount), 1)));
		sb.append(",\"clientMax\":").append(Json.num(Stats.maxInt(d.tickEntities, d.tickCount)));
		sb.append('}');
	}

	// --------------------------------------------------------------- hardware
	private static void hardware(StringBuilder sb, RunData d, FrameStats fs) {
		SystemSampler s = d.sampler;
		// A null sampler is treated as zero samples. Every branch below that touches s runs only
		// when n is positive.
		int n = s == null ? 0 : s.count();
		// The array always has at least one slot even when n is 0; only the first n slots are
		// filled.
		double[] t = new double[Math.max(n, 1)];
		// Sample offsets in ms become seconds, e.g. 1,500 ms gives 1.5.
		for (int i = 0; i < n; i++) t[i] = Stats.round(s.offsetMs()[i] / 1000.0, 2);

		// ---- cpu ----
		sb.append("\"cpu\":{");
		// The temperature mode is written as "auto" when the run does not set one.
		kv(sb, "tempMode", d.cpuTemperatureMode == null ? "auto" : d.cpuTemperatureMode);
		sb.append(",\"t\":").append(Json.arr(t, n));
		if (n > 0) {
			sb.append(",\"system\":").append(Json.arr(s.cpuSystemPct(), n, 2));
			sb.append(",\"process\":").append(Json.arr(s.cpuProcessPct(), n, 2));
			sb.append(",\"temp\":").append(Json.arr(s.cpuTempC(), n, 1));
			sb.append(",\"avgSystem\":").append(Json.num(Stats.round(Stats.meanIgnoringNaN(s.cpuSystemPct(), n), 1)));
			sb.append(",\"maxSystem\":").append(Json.num(Stats.round(Stats.maxIgnoringNaN(s.cpuSystemPct(), n), 1)));
			sb.append(",\"avgProcess\":").append(Json.num(Stats.round(Stats.meanIgnoringNaN(s.cpuProcessPct(), n), 1)));
			sb.append(",\"maxProcess\":").append(Json.num(Stats.round(Stats.maxIgnoringNaN(s.cpuProcessPct(), n), 1)));
			sb.append(",\"avgTemp\":").append(Json.num(Stats.round(Stats.meanIgnoringNaN(s.cpuTempC(), n), 1)));
			sb.append(",\"maxTemp\":").append(Json.num(Stats.round(Stats.maxIgnoringNaN(s.cpuTempC(), n), 1)));
		} else {
			// With no samples, the same keys are written with empty arrays and null summaries so
			// the shape matches the sampled case.
			sb.append(",\"system\":[],\"process\":[],\"temp\":[],\"avgSystem\":null,\"maxSystem\":null")
					.append(",\"avgProcess\":null,\"maxProcess\":null,\"avgTemp\":null,\"maxTemp\":null");
		}
		sb.append('}');

		// ---- gpu ----
		sb.append(",\"gpu\":{");
		// The backend is written as "none" when there is no sampler.
		kv(sb, "backend", s == null ? "none" : s.gpuBackend());
		sb.append(",\"t\":").append(Json.arr(t, n));
		if (n > 0) {
			sb.append(",\"load\":").append(Json.arr(s.gpuLoad(), n, 1));
			sb.append(",\"mem\":").append(Json.arr(s.gpuMemMb(), n, 0));
			sb.append(",\"temp\":").append(Json.arr(s.gpuTempC(), n, 1));
			sb.append(",\"power\":").append(Json.arr(s.gpuPowerW(), n, 1));
			sb.append(",\"clock\":").append(Json.arr(s.gpuClockMhz(), n, 0));
			// kiB -> MB
			sb.append(",\"glVramMb\":").append(Json.arr(s.glVramUsedKb(), n, 1.0 / 1024.0, 1));
			sb.append(",\"avgLoad\":").append(Json.num(Stats.round(Stats.meanIgnoringNaN(s.gpuLoad(), n), 1)));
			sb.append(",\"maxLoad\":").append(Json.num(Stats.round(Stats.maxIgnoringNaN(s.gpuLoad(), n), 1)));
			sb.append(",\"avgTemp\":").append(Json.num(Stats.round(Stats.meanIgnoringNaN(s.gpuTempC(), n), 1)));
			sb.append(",\"maxTemp\":").append(Json.num(Stats.round(Stats.maxIgnoringNaN(s.gpuTempC(), n), 1)));
			sb.append(",\"avgPower\":").append(Json.num(Stats.round(Stats.meanIgnoringNaN(s.gpuPowerW(), n), 1)));
			sb.append(",\"maxMem\":").append(Json.num(Stats.round(Stats.maxIgnoringNaN(s.gpuMemMb(), n), 0)));
			sb.append(",\"avgClock\":").append(Json.num(Stats.round(Stats.meanIgnoringNaN(s.gpuClockMhz(), n), 0)));
		} else {
			sb.append(",\"load\":[],\"mem\":[],\"temp\":[],\"power\":[],\"clock\":[],\"glVramMb\":[]")
					.append(",\"avgLoad\":null,\"maxLoad\":null,\"avgTemp\":null,\"maxTemp\":null")
					.append(",\"avgPower\":null,\"maxMem\":null,\"avgClock\":null");
		}
		sb.append('}');

		// ---- memory ----
		sb.append(",\"memory\":{\"t\":").append(Json.arr(t, n));
		if (n > 0) {
			// The byte series are scaled by MB into MiB for plotting.
			sb.append(",\"heap\":").append(Json.arr(s.heapUsed(), n, MB, 1));
			sb.append(",\"heapCommitted\":").append(Json.arr(s.heapCommitted(), n, MB, 1));
			sb.append(",\"nonHeap\":").append(Json.arr(s.nonHeapUsed(), n, MB, 1));
			sb.append(",\"direct\":").append(Json.arr(s.directUsed(), n, MB, 1));
			sb.append(",\"rss\":").append(Json.arr(s.procRss(), n, MB, 1));
			sb.append(",\"system\":").append(Json.arr(s.sysMemUsed(), n, MB, 1));
			sb.append(",\"threads\":").append(Json.arr(s.threads(), n));
			sb.append(",\"gcCount\":").append(Json.arr(s.gcCount(), n, 1, 0));
			sb.append(",\"gcTimeMs\":").append(Json.arr(s.gcTimeMs(), n, 1, 0));
			sb.append(",\"avgHeapMb\":").append(Json.num(Stats.round(Stats.meanIgnoringNegative(s.heapUsed(), n) * MB, 1)));
			sb.append(",\"peakHeapMb\":").append(Json.num(Stats.round(Stats.maxIgnoringNegative(s.heapUsed(), n) * MB, 1)));
			sb.append(",\"peakRssMb\":").append(Json.num(Stats.round(Stats.maxIgnoringNegative(s.procRss(), n) * MB, 1)));
			sb.append(",\"avgRssMb\":").append(Json.num(Stats.round(Stats.meanIgnoringNegative(s.procRss(), n) * MB, 1)));
			sb.append(",\"systemTotalMb\":").append(Json.num(s.sysMemTotal() > 0 ? Stats.round(s.sysMemTotal() * MB, 0) : Double.NaN));
			// Counts GC activity over the run from the cumulative counters. For example, gcCount
			// samples 10, -1, 14, 17 give 17 - 10 = 7.
			long gcC = delta(s.gcCount(), n);
			long gcT = delta(s.gcTimeMs(), n);
			sb.append(",\"gcCollections\":").append(gcC);
			sb.append(",\"gcTotalMs\":").append(gcT);
			// GC time as a percent of wall time: gcT ms / (duration s * 1000) * 100 simplifies to
			// gcT / (duration * 10). For example, 600 ms over 60 s gives 1.0.
			sb.append(",\"gcPercent\":").append(Json.num(d.actualDurationSec > 0 ? Stats.round(gcT / (d.actualDurationSec * 10.0), 3) : Double.NaN));
			// renderAllocation appends its four keys only here. The else branch writes the same
			// keys as placeholders.
			renderAllocation(sb, s, n, d, fs);
		} else {
			sb.append(",\"heap\":[],\"heapCommitted\":[],\"nonHeap\":[],\"direct\":[],\"rss\":[],\"system\":[]")
					.append(",\"threads\":[],\"gcCount\":[],\"gcTimeMs\":[]")
					.append(",\"avgHeapMb\":null,\"peakHeapMb\":null,\"peakRssMb\":null,\"avgRssMb\":null")
					.append(",\"systemTotalMb\":null,\"gcCollections\":0,\"gcTotalMs\":0,\"gcPercent\":null")
					.append(",\"renderAllocMbPerSec\":[],\"renderAllocTotalMb\":null")
					.append(",\"renderAllocBytesPerFrame\":null,\"renderAllocMbPerSecAvg\":null");
		}
		// Heap after and before a forced full GC.
		sb.append(",\"heapAfterGcMb\":").append(Json.num(d.heapAfterGcBytes >= 0 ? Stats.round(d.heapAfterGcBytes * MB, 1) : Double.NaN));
		sb.append(",\"heapBeforeGcMb\":").append(Json.num(d.heapBeforeGcBytes >= 0 ? Stats.round(d.heapBeforeGcBytes * MB, 1) : Double.NaN));
		// The harness's own sample buffers, subtracted for a net game-heap figure.
		sb.append(",\"benchBuffersMb\":").append(Json.num(d.benchBufferBytes > 0 ? Stats.round(d.benchBufferBytes * MB, 1) : Double.NaN));
		// Net heap is heap-after-GC minus the harness buffers, floored at 0. For example, 500 MiB
		// minus 40 MiB gives 460. It needs both inputs to be valid.
		sb.append(",\"heapAfterGcNetMb\":").append(Json.num(d.heapAfterGcBytes >= 0 && d.benchBufferBytes > 0
				? Stats.round(Math.max(0, d.heapAfterGcBytes - d.benchBufferBytes) * MB, 1) : Double.NaN));
		sb.append('}');
	}

	/**
	 * Turns a cumulative render-allocation counter into per-interval MiB/s rates plus run totals.
	 * The rate array is aligned with the sample times written as the memory section's t.
	 */
	private static void renderAllocation(StringBuilder sb, SystemSampler s, int n, RunData d, FrameStats fs) {
		long[] cum = s.renderAllocBytes();
		int[] offs = s.offsetMs();
		double[] rate = new double[n];
		// Any sample without a valid predecessor keeps NaN, including the first sample.
		Arrays.fill(rate, Double.NaN);
		long first = -1;
		long last = -1;
		for (int i = 0; i < n; i++) {
			// Negative entries are skipped. A rate is computed only when both this sample and the
			// one right before it are non-negative.
			if (cum[i] < 0) continue;
			if (first < 0) first = cum[i];
			last = cum[i];
			if (i > 0 && cum[i - 1] >= 0) {
				double dt = (offs[i] - offs[i - 1]) / 1000.0;
				// For example, counters 0 and 10,485,760 bytes at offsets 1,000 and 2,000 ms give
				// 10.0 MiB/s. Equal or decreasing offsets are skipped by the dt > 0 check.
				if (dt > 0) rate[i] = Stats.round((cum[i] - cum[i - 1]) * MB / dt, 3);
			}
		}
		// The total runs from the first valid reading to the last. It is NaN if no reading is
		// valid or if the counter ended below its start.
		double totalMb = first < 0 || last < first ? Double.NaN : (last - first) * MB;
		sb.append(",\"renderAllocMbPerSec\":").append(Json.arr(rate, n));
		sb.append(",\"renderAllocTotalMb\":").append(Json.num(Stats.round(totalMb, 1)));
		// Average render allocation per recorded frame.
		sb.append(",\"renderAllocBytesPerFrame\":").append(Json.num(!Double.isNaN(totalMb) && fs.frames > 0
				? Stats.round((double) (last - first) / fs.frames, 0) : Double.NaN));
		// Average allocation rate over the whole run, e.g. 600 MiB over 60 s gives 10.0. It is NaN
		// when the total or the duration is unusable.
		sb.append(",\"renderAllocMbPerSecAvg\":").append(Json.num(!Double.isNaN(totalMb) && d.actualDurationSec > 0
				? Stats.round(totalMb / d.actualDurationSec, 2) : Double.NaN));
	}

	// ------------------------------------------------------------------ server
	private static void server(StringBuilder sb, RunData d) {
		sb.append("\"server\":{\"present\":").append(d.serverPresent);
		// Both flags are written as false when the run has no config.
		sb.append(",\"sampled\":").append(d.config != null && d.config.sampleServer);
		sb.append(",\"entitiesCounted\":").append(d.config != null && d.config.countServerEntities);
		int n = d.serverTickCount;
		sb.append(",\"ticks\":").append(n);
		// The expected tick count assumes 20 ticks per second, e.g. 60 s gives 1,200.
		double expected = d.actualDurationSec * 20.0;
		sb.append(",\"expectedTicks\":").append(Json.num(Stats.round(expected, 0)));
		// Measured ticks per second, capped at 20, e.g. 1,180 ticks over 60 s gives 19.67.
		sb.append(",\"tpsMeasured\":").append(Json.num(d.actualDurationSec > 0 ? Stats.round(Math.min(20.0, n / d.actualDurationSec), 2) : Double.NaN));
		if (n > 0) {
			// The sorted copy feeds min and the percentiles. The variance and over-budget loop
			// below reads the original array, where order does not matter.
			long[] sorted = Arrays.copyOf(d.serverTickNanos, n);
			Arrays.sort(sorted);
			double sum = 0;
			for (int i = 0; i < n; i++) sum += sorted[i];
			double meanNs = sum / n;
			double avgMs = meanNs / 1e6;
			double varSum = 0;
			double overBudgetNs = 0;
			for (int i = 0; i < n; i++) {
				// This is the population variance, divided by n when stdDevMspt is written.
				double dv = d.serverTickNanos[i] - meanNs;
				varSum += dv * dv;
				// Only the excess over the 50 ms budget is summed, e.g. a 65 ms tick adds 15 ms.
				if (d.serverTickNanos[i] > 50_000_000L) overBudgetNs += d.serverTickNanos[i] - 50_000_000L;
			}
			sb.append(",\"avgMspt\":").append(Json.num(Stats.round(avgMs, 3)));
			sb.append(",\"minMspt\":").append(Json.num(Stats.round(sorted[0] / 1e6, 3)));
			sb.append(",\"p1Mspt\":").append(Json.num(Stats.round(Stats.percentile(sorted, n, 0.01) / 1e6, 3)));
			sb.append(",\"p50Mspt\":").append(Json.num(Stats.round(Stats.percentile(sorted, n, 0.50) / 1e6, 3)));
			sb.append(",\"p95Mspt\":").append(Json.num(Stats.round(Stats.percentile(sorted, n, 0.95) / 1e6, 3)));
			sb.append(",\"p99Mspt\":").append(Json.num(Stats.round(Stats.percentile(sorted, n, 0.99) / 1e6, 3)));
			sb.append(",\"p999Mspt\":").append(Json.num(Stats.round(Stats.percentile(sorted, n, 0.999) / 1e6, 3)));
			// The maximum comes from serverMaxTickNanos, not from sorted[n - 1], so it can differ
			// from the largest stored sample.
			sb.append(",\"maxMspt\":").append(Json.num(Stats.round(d.serverMaxTickNanos / 1e6, 3)));
			sb.append(",\"stdDevMspt\":").append(Json.num(Stats.round(Math.sqrt(varSum / n) / 1e6, 3)));
			// TPS is estimated from the average tick time, treated as at least 50 ms, which caps
			// it at 20. For example, 62.5 ms gives 16.0.
			sb.append(",\"tps\":").append(Json.num(Stats.round(Math.min(20.0, 1000.0 / Math.max(avgMs, 50.0)), 2)));
			sb.append(",\"ticksOver20\":").append(countOver(d.serverTickNanos, n, 20_000_000L));
			sb.append(",\"ticksOver33\":").append(countOver(d.serverTickNanos, n, 33_300_000L));
			sb.append(",\"ticksOver50\":").append(countOver(d.serverTickNanos, n, 50_000_000L));
			// The average tick as a percent of the 50 ms budget, e.g. 25 ms gives 50.0.
			sb.append(",\"budgetPct\":").append(Json.num(Stats.round(avgMs / 50.0 * 100.0, 1)));
			sb.append(",\"timeOverBudgetMs\":").append(Json.num(Stats.round(overBudgetNs / 1e6, 1)));

			// mspt time series, bucketed by tick index.
			int points = Math.min(SERIES_POINTS, n);
			double[] t = new double[points];
			double[] avg = new double[points];
			double[] max = new double[points];
			int[] cnt = new int[points];
			double[] acc = new double[points];
			long[] mx = new long[points];
			for (int i = 0; i < n; i++) {
				// Maps the tick index proportionally onto a bucket. Multiplying as long avoids int
				// overflow of i * points. For example, n = 1,200 and points = 600 put i = 1,199 in
				// bucket 599.
				int b = (int) ((long) i * points / n);
				if (b >= points) b = points - 1;
				cnt[b]++;
				acc[b] += d.serverTickNanos[i];
				if (d.serverTickNanos[i] > mx[b]) mx[b] = d.serverTickNanos[i];
			}
			for (int b = 0; b < points; b++) {
				// The x value is the bucket's mid-time, which assumes ticks are spread evenly
				// across the run's duration.
				t[b] = Stats.round(d.actualDurationSec * (b + 0.5) / points, 2);
				avg[b] = cnt[b] == 0 ? Double.NaN : Stats.round(acc[b] / cnt[b] / 1e6, 3);
				max[b] = cnt[b] == 0 ? Double.NaN : Stats.round(mx[b] / 1e6, 3);
			}
			sb.append(",\"t\":").append(Json.arr(t, points));
			sb.append(",\"avgSeries\":").append(Json.arr(avg, points));
			sb.append(",\"maxSeries\":").append(Json.arr(max, points));

			// The histogram range is derived from the p99 and p50 of the sorted ticks.
			msptHistogram(sb, sorted, n, Stats.percentile(sorted, n, 0.99) / 1e6, Stats.percentile(sorted, n, 0.50) / 1e6);
		} else {
			// With no ticks, the placeholders include an empty histogram with overflow 0.
			sb.append(",\"avgMspt\":null,\"minMspt\":null,\"p1Mspt\":null,\"p50Mspt\":null")
					.append(",\"p95Mspt\":null,\"p99Mspt\":null,\"p999Mspt\":null,\"maxMspt\":null")
					.append(",\"stdDevMspt\":null,\"tps\":null,\"ticksOver20\":0,\"ticksOver33\":0")
					.append(",\"ticksOver50\":0,\"budgetPct\":null,\"timeOverBudgetMs\":null")
					.append(",\"t\":[],\"avgSeries\":[],\"maxSeries\":[]").append(",\"hist\":{\"bin\":[],\"count\":[],\"overflow\":0}");
		}

		// Server aux series (loaded chunks and entities) and the per-dimension breakdown.
		int a = d.srvAuxCount;
		// The array always has at least one slot even when there are no aux samples; offsets
		// become seconds.
		double[] at = new double[Math.max(a, 1)];
		for (int i = 0; i < a; i++) at[i] = Stats.round(d.srvAuxOffsetMs[i] / 1000.0, 2);
		sb.append(",\"auxT\":").append(Json.arr(at, a));
		sb.append(",\"loadedChunks\":").append(Json.arrNullable(d.srvAuxChunks, a));
		sb.append(",\"entities\":").append(Json.arrNullable(d.srvAuxEntities, a));
		sb.append(",\"peakLoadedChunks\":").append(Json.num(Stats.maxInt(d.srvAuxChunks, a)));
		sb.append(",\"peakEntities\":").append(Json.num(Stats.maxInt(d.srvAuxEntities, a)));
		// The averages skip -1 entries; see meanNonNegative.
		sb.append(",\"avgLoadedChunks\":").append(Json.num(Stats.round(meanNonNegative(d.srvAuxChunks, a), 1)));
		sb.append(",\"avgEntities\":").append(Json.num(Stats.round(meanNonNegative(d.srvAuxEntities, a), 1)));
		sb.append(",\"dimensions\":[");
		// A null name list writes an empty dimensions array.
		String[] names = d.srvDimNames == null ? new String[0] : d.srvDimNames;
		for (int i = 0; i < names.length; i++) {
			// Per-dimension arrays are matched to names by index. A null or shorter outer array
			// gives null here, which is written as [] with -1 peaks and NaN averages.
			int[] dc = d.srvDimChunks == null || i >= d.srvDimChunks.length ? null : d.srvDimChunks[i];
			int[] de = d.srvDimEntities == null || i >= d.srvDimEntities.length ? null : d.srvDimEntities[i];
			if (i > 0) sb.append(',');
			sb.append('{');
			kv(sb, "name", names[i]);
			sb.append(",\"chunks\":").append(dc == null ? "[]" : Json.arrNullable(dc, a));
			sb.append(",\"entities\":").append(de == null ? "[]" : Json.arrNullable(de, a));
			sb.append(",\"peakChunks\":").append(Json.num(dc == null ? -1 : Stats.maxInt(dc, a)));
			sb.append(",\"peakEntities\":").append(Json.num(de == null ? -1 : Stats.maxInt(de, a)));
			sb.append(",\"avgChunks\":").append(Json.num(dc == null ? Double.NaN : Stats.round(meanNonNegative(dc, a), 1)));
			sb.append(",\"avgEntities\":").append(Json.num(de == null ? Double.NaN : Stats.round(meanNonNegative(de, a), 1)));
			sb.append('}');
		}
		sb.append(']');
		sb.append('}');
	}

	/**
	 * Builds 60 equal bins from 0 to hi, where hi = max(1.5 * p99, 2 * p50). For example, p50 = 4
	 * ms and p99 = 10 ms give hi = 15 and a width of 0.25 ms, with centres at 0.125, 0.375 and so
	 * on. Ticks at or beyond hi are counted as overflow.
	 */
	private static void msptHistogram(StringBuilder sb, long[] sortedAsc, int n, double p99Ms, double p50Ms) {
		int bins = 60;
		double hi = Math.max(p99Ms * 1.5, p50Ms * 2.0);
		// If hi is not positive or is NaN, the range falls back to the largest tick in ms, but at
		// least 1.
		if (!(hi > 0) || Double.isNaN(hi)) hi = Math.max(sortedAsc[n - 1] / 1e6, 1.0);
		double width = hi / bins;
		// Keeps the width positive so the division below stays finite.
		if (width <= 0) width = 1;
		double[] centres = new double[bins];
		int[] counts = new int[bins];
		int overflow = 0;
		for (int i = 0; i < bins; i++) centres[i] = Stats.round(width * (i + 0.5), 3);
		for (int i = 0; i < n; i++) {
			// The bin is floor(ms / width), e.g. 3.1 ms / 0.25 gives bin 12.
			int b = (int) ((sortedAsc[i] / 1e6) / width);
			if (b < 0) b = 0;
			if (b >= bins) overflow++;
			else counts[b]++;
		}
		sb.append(",\"hist\":{\"bin\":").append(Json.arr(centres, bins));
		sb.append(",\"count\":").append(Json.arr(counts, bins));
		sb.append(",\"overflow\":").append(overflow).append('}');
	}

	/** Mean of a count series where -1 means "not measured". NaN if nothing was. */
	private static double meanNonNegative(int[] a, int n) {
		if (a == null || n <= 0) return Double.NaN;
		double sum = 0;
		int c = 0;
		for (int i = 0; i < n; i++) {
			if (a[i] >= 0) {
				sum += a[i];
				c++;
			}
		}
		// For example, [-1, 10, 20] averages to 15.0; a series of only -1 entries gives NaN.
		return c == 0 ? Double.NaN : sum / c;
	}

	// ------------------------------------------------------------- primitives

	/** A plotted series: x, plus optional y series, all aligned. */
	private static final class Buckets {
		double[] t;
		double[] avg;
		double[] max;
		double[] rate;
		int n;

		/**
		 * Empty arrays with n = 0 are what bucketize returns on unusable input, so callers can
		 * write every field without null checks.
		 */
		Buckets() {
			t = new double[0];
			avg = new double[0];
			max = new double[0];
			rate = new double[0];
		}
	}

	/**
	 * Fixed-width time bucketing of a per-event log: x = bucket mid-time (seconds), avg/max =
	 * summary of the values whose offset falls in the bucket, rate = events/second in the bucket.
	 * {@code valueScale} converts the raw value to the plotted unit (e.g. ns to ms).
	 */
	private static Buckets bucketize(int[] offsetMs, long[] values, int n, int points, double durationSec, double valueScale) {
		Buckets b = new Buckets();
		// No events, no duration or no values give the empty Buckets.
		if (n <= 0 || durationSec <= 0 || values == null) return b;
		// There are never more buckets than events, and always at least one.
		int p = Math.max(1, Math.min(points, n));
		// The span is at least 1 ms, so the index division below stays finite.
		double spanMs = Math.max(durationSec * 1000.0, 1.0);
		int[] cnt = new int[p];
		double[] acc = new double[p];
		double[] mx = new double[p];
		// Maxima start at negative infinity so negative values still register. Empty buckets are
		// written as NaN rather than this start value.
		Arrays.fill(mx, Double.NEGATIVE_INFINITY);
		for (int i = 0; i < n; i++) {
			// For example, with 60 s and 600 buckets, an offset of 12,345 ms gives 12345 / 60000 *
			// 600 = 123.45, which is bucket 123. Offsets outside the run are clamped into the
			// first or last bucket.
			int idx = (int) (offsetMs[i] / spanMs * p);
			if (idx < 0) idx = 0;
			if (idx >= p) idx = p - 1;
			double v = values[i] * valueScale;
			cnt[idx]++;
			acc[idx] += v;
			if (v > mx[idx]) mx[idx] = v;
		}
		double bucketSec = durationSec / p;
		b.n = p;
		b.t = new double[p];
		b.avg = new double[p];
		b.max = new double[p];
		b.rate = new double[p];
		for (int i = 0; i < p; i++) {
			b.t[i] = Stats.round(bucketSec * (i + 0.5), 2);
			b.avg[i] = cnt[i] == 0 ? Double.NaN : Stats.round(acc[i] / cnt[i], 3);
			b.max[i] = cnt[i] == 0 ? Double.NaN : Stats.round(mx[i], 3);
			// Events per second in the bucket, e.g. 5 events in a 0.1 s bucket gives 50.0. The
			// width is floored at 1e-6 s.
			b.rate[i] = Stats.round(cnt[i] / Math.max(bucketSec, 1e-6), 2);
		}
		return b;
	}

	/**
	 * Widens the first n entries into a new long array of length n, or 0 when n is negative.
	 */
	private static long[] toLong(int[] a, int n) {
		long[] out = new long[Math.max(n, 0)];
		for (int i = 0; i < n; i++) out[i] = a[i];
		return out;
	}

	/** Last-first of a cumulative counter series, ignoring -1 (unavailable) entries; 0 if none. */
	private static long delta(long[] cumulative, int n) {
		if (n <= 0) return 0;
		long first = -1;
		long lastSeen = -1;
		for (int i = 0; i < n; i++) {
			if (cumulative[i] < 0) continue;
			if (first < 0) first = cumulative[i];
			lastSeen = cumulative[i];
		}
		// A counter that ends below its first valid value reports 0 instead of a negative delta.
		return first < 0 || lastSeen < 0 ? 0 : Math.max(0, lastSeen - first);
	}

	/**
	 * Counts entries strictly above the threshold among the first n.
	 */
	private static int countOver(long[] a, int n, long threshold) {
		int c = 0;
		for (int i = 0; i < n; i++) {
			if (a[i] > threshold) c++;
		}
		return c;
	}

	/**
	 * Writes "key":"value" with both sides passed through Json.esc and no surrounding comma.
	 */
	private static void kv(StringBuilder sb, String key, String value) {
		sb.append(Json.esc(key)).append(':').append(Json.esc(value));
	}

	/**
	 * Writes a JSON array of escaped strings; an empty input gives [].
	 */
	private static void strArray(StringBuilder sb, String[] values) {
		sb.append('[');
		for (int i = 0; i < values.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(Json.esc(values[i]));
		}
		sb.append(']');
	}
}
