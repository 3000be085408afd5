package dev.valence.benchmark.client;

import dev.valence.benchmark.capture.SystemSampler;
import dev.valence.benchmark.capture.SystemSnapshot;

/**
 * Everything one run produced, together with the configuration and system state it ran under.
 */
public final class RunData {
    // Run identity and configuration.
    public BenchConfig config;
    /**
     * A plain mutable holder; every field is public and filled in as the run goes.
     */
    public SystemSnapshot snapshot;
    public SystemSampler sampler;
    public long startedEpochMs;
    public double plannedDurationSec;
    public double actualDurationSec;
    /** True only when the run reached its planned duration. */
    public boolean complete;

    // Frame timeline, parallel arrays.
    public long[] frameNanos;
    /**
     * Index i in frameNanos and frameEntities describes the same frame; the tick, chunk and server
     * groups pair up the same way.
     */
    public int[] frameEntities;
    public int frameCount;
    public boolean frameSaturated;

    // Tick timeline, parallel arrays.
    public int[] tickOffsetMs;
    public int[] tickEntities;
    public int[] tickChunks;
    public int tickCount;
    public int maxTickGapMs;
    public double distanceTravelled;

    // Chunk events, parallel arrays: duration and arrival offset in ms.
    public long[] chunkNanos;
    public int[] chunkOffsetMs;
    public int chunkCount;
    public int chunkDropped;

    // Server timeline (integrated server), parallel arrays.
    public boolean serverPresent;
    public long[] serverTickNanos;
    public int serverTickCount;
    public long serverMaxTickNanos;
    // Auxiliary server samples, parallel arrays.
    public int[] srvAuxOffsetMs;
    public int[] srvAuxChunks;
    public int[] srvAuxEntities;
    public int srvAuxCount;
    // Per-dimension server samples.
    public String[] srvDimNames = new String[0];
    public int[][] srvDimChunks = new int[0][];
    public int[][] srvDimEntities = new int[0][];
    /** The benchmark's own measured overhead; NaN when not measured. */
    public double overheadArmedNs = Double.NaN;
    public double overheadIdleNs = Double.NaN;
    public double overheadAllocBytesPerFrame = Double.NaN;

    // World-load state.
    public boolean worldLoadSettled;
    public double worldLoadSeconds = Double.NaN;
    /**
     * -1 and an empty dimension mark a world load that was never observed.
     */
    public int worldLoadChunks = -1;
    public String worldLoadDimension = "";
    public double worldLoadAgeSec = Double.NaN;

    // Heap and buffer sizes in bytes; -1 when not read.
    public long heapAfterGcBytes = -1;
    public long heapBeforeGcBytes = -1;
    public long benchBufferBytes = -1;

    // Golden frames.
    public String goldenStartFile;
    public String goldenEndFile;

    /** The thread the frame timeline was recorded on. */
    public long renderThreadId;
    /**
     * Matches the auto default in BenchConfig.
     */
    public String cpuTemperatureMode = "auto";

    /** What this run could and could not measure. */
    public String capabilities = "";
    /** What was never exercised. */
    public String untested = "";
    /** How the frames are measured. */
    public String frameSource = "mixin";
}
