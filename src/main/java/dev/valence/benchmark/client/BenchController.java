/*
 * Runs a client-side benchmark through one shared controller that moves between IDLE, WARMUP,
 * RUNNING and ANALYSING. start() launches a warm-up thread. That thread checks that the frame hook
 * fires and counts down, then posts openWindow to the game thread, which allocates the capture
 * buffers, starts the shared clock, arms the captures and launches a watchdog. The watchdog posts
 * finish, which disarms everything, moves the buffer references into a RunData, releases the
 * captures and hands the data to a report thread that returns the state to IDLE. A generation
 * counter lets stale threads and queued tasks see that they no longer belong to the current run.
 * The tick hooks record samples only while RUNNING or armed, while world-load tracking and scene
 * building run on every client tick.
 */
package dev.valence.benchmark.client;

import dev.valence.benchmark.ValenceBenchmark;
import dev.valence.benchmark.capture.AllocationProbe;
import dev.valence.benchmark.capture.CaptureClock;
import dev.valence.benchmark.capture.ChunkCapture;
import dev.valence.benchmark.capture.FrameCapture;
import dev.valence.benchmark.capture.GpuProbe;
import dev.valence.benchmark.capture.OshiSupport;
import dev.valence.benchmark.capture.ServerCapture;
import dev.valence.benchmark.capture.SystemSampler;
import dev.valence.benchmark.capture.SystemSnapshot;
import dev.valence.benchmark.capture.TickCapture;
import dev.valence.benchmark.capture.WorldLoadTracker;
import dev.valence.benchmark.game.Game;
import dev.valence.benchmark.report.ReportWriter;

import java.awt.Desktop;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives the warm-up → measurement → report cycle.
 *
 * <p>Every path out of this class ends in "report written" or "working buffers
 * released".
 */
public final class BenchController {

    /**
     * Transitions: start sets WARMUP and openWindow sets RUNNING. finish sets ANALYSING. IDLE is
     * restored by the report thread's finally block, by stop during warm-up, by abandon, or by
     * abortWindow.
     */
    public enum State { IDLE, WARMUP, RUNNING, ANALYSING }

    /**
     * Second resolution, so two runs started within the same second get the same stamp and
     * therefore the same golden screenshot names.
     */
    private static final DateTimeFormatter FILE_STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());

    /**
     * Created eagerly; the constructor is private, so get() is the only way to reach it.
     */
    private static final BenchController INSTANCE = new BenchController();

    /**
     * Volatile because the warm-up, watchdog and report threads read it as well as the game
     * thread. Transitions that must agree with generation are made under this object's monitor.
     */
    private volatile State state = State.IDLE;
    /** Bumped by stop and when a warm-up is abandoned. Every warm-up thread and watchdog captures the value it was started under; anything mismatching it dies quietly. */
    private volatile int generation;

    /**
     * Replaced by BenchConfig.load() on every start, but the tick hooks read it even before the
     * first run, so it starts with defaults.
     */
    private BenchConfig config = new BenchConfig();

    /**
     * Adopted from the warm-up thread in openWindow and dropped or closed by cleanupProbes once
     * the report is done or the window is aborted.
     */
    private OshiSupport oshi;
    private GpuProbe gpuProbe = GpuProbe.NONE;
    private SystemSampler sampler;
    private SystemSnapshot snapshotForRun;
    /**
     * Nanotime bounds of the window: end = start + durationSeconds × 1e9, so a 300 s run ends
     * 300,000,000,000 ns after start. The watchdog and status() both read them.
     */
    private long windowStartNanos;
    private long windowEndNanos;
    private long startedEpochMs;
    /**
     * Reset to 0 each run, so the first RUNNING tick publishes VRAM at once and later ticks at
     * most once a second.
     */
    private long nextGlSampleNanos;
    /**
     * Server ticks since the last dimension sweep; reset to 0 when the window opens.
     */
    private int serverAuxCounter;
    /** Reused per-dimension scratch for the server probe — allocated once per run, never in the sampling path. */
    private int[] dimChunkScratch = new int[0];
    /**
     * Sized like dimChunkScratch, with one slot per server dimension name known when the window
     * opened.
     */
    private int[] dimEntityScratch = new int[0];
    /**
     * Filled in place by game.playerPosition each tick, so recording a position allocates nothing.
     */
    private final double[] playerPos = new double[3];
    /**
     * Index 0 receives the total chunk count and index 1 the total entity count from
     * sampleServerDimensions, as read in onServerTickEnd.
     */
    private final long[] serverTotals = new long[2];
    private long renderThreadId;
    /**
     * Shared by the start and end golden screenshot file names.
     */
    private String runStamp = "";
    /**
     * Stays null unless the screenshot call reports success.
     */
    private String goldenStartFile;
    private String goldenEndFile;

    /** Ns per onFrame call with capture armed, measured when the window opens (NaN = probe failed). */
    private double overheadArmedNs = Double.NaN;
    /** Ns per onFrame-equivalent when disarmed: the entire idle cost of carrying the hook. */
    private double overheadIdleNs = Double.NaN;
    /** Bytes allocated per onFrame call. */
    private double overheadAllocBytesPerFrame = Double.NaN;

    /**
     * Written by the report thread and read by status() on another thread, hence volatile.
     */
    private volatile Path lastReport;

    private BenchController() {
    }

    public static BenchController get() {
        return INSTANCE;
    }

    public State state() {
        return state;
    }

    public Path lastReport() {
        return lastReport;
    }

    public BenchConfig config() {
        return config;
    }

    // ---------------------------------------------------------------- commands

    /** Starts the warm-up on a background thread; never blocks the caller. */
    public void start() {
        Game game = Platform.game();
        // Only an IDLE controller may start; the message tells the player which phase is blocking.
        if (state != State.IDLE) {
            Chat.error(state == State.WARMUP
                    ? "A benchmark is already warming up. Use /valence bench stop to cancel it."
                    : state == State.RUNNING
                    ? "A benchmark is already running. Use /valence bench stop to end it early."
                    : "The previous run is still being analysed. Hang on.");
            return;
        }
        if (!game.hasWorld()) {
            Chat.error("Join a world first - the chunk and entity metrics need one.");
            return;
        }
        // Refuses while scene commands are still queued, so the world is not being edited when
        // measurement begins.
        if (SceneBuilder.pending() > 0) {
            Chat.error("The scene is still being built (" + SceneBuilder.pending() + " commands left).");
            return;
        }
        // Reloaded per run so config edits take effect; the warm-up thread reads this instance.
        config = BenchConfig.load();
        int gen;
        // Incrementing generation and setting WARMUP under the lock keeps stop() and abandon()
        // from slipping in between. The warm-up thread receives gen and treats any later mismatch
        // as cancellation.
        synchronized (this) {
            gen = ++generation;
            state = State.WARMUP;
        }
        // With warmupSeconds 10 and durationSeconds 300 this reads "Warming up for 10s, then
        // measuring for 5:00."
        Chat.info(String.format(Locale.ROOT,
                "Warming up for %ds, then measuring for %s. Play normally - recording is passive.",
                config.warmupSeconds, formatDuration(config.durationSeconds)));

        // Daemon, so it never keeps the JVM alive, and below normal priority so it competes less
        // with the game.
        Thread init = new Thread(() -> warmup(gen, game), "valence-bench-warmup");
        init.setDaemon(true);
        init.setPriority(Thread.NORM_PRIORITY - 1);
        init.start();
    }

    /** Cancels the warm-up or ends a running measurement early. */
    public void stop() {
        switch (state) {
            case IDLE -> Chat.error("No benchmark is running.");
            // Bumping generation makes the warm-up thread's next check fail and makes any
            // already-queued openWindow close its probe. The disarm and release drop a self-check
            // buffer that may still be armed.
            case WARMUP -> {
                synchronized (this) {
                    generation++;
                    state = State.IDLE;
                }
                FrameCapture.disarm();
                FrameCapture.release();
                Chat.warn("Warm-up cancelled.");
            }
            // The bump ends the watchdog loop and voids its queued finish task. finish(false) then
            // records the run as incomplete.
            case RUNNING -> {
                synchronized (this) {
                    generation++;
                }
                finish(false);
            }
            // Nothing to do here: the report thread will return to IDLE on its own.
            case ANALYSING -> Chat.warn("The run already ended; the report is being written.");
        }
    }

    public void status() {
        switch (state) {
            case IDLE -> {
                Chat.info("Idle.");
                worldLoadLine();
                Path p = lastReport;
                if (p != null) {
                    Chat.file("Open the last report", p);
                }
            }
            case WARMUP -> Chat.info("Warming up.");
            case RUNNING -> {
                // Elapsed time is truncated and remaining time is rounded up and clamped at 0, so
                // 12.4 s left shows as 0:13.
                double elapsed = (System.nanoTime() - windowStartNanos) / 1e9;
                double left = Math.max(0, (windowEndNanos - System.nanoTime()) / 1e9);
                Chat.info(String.format(Locale.ROOT, "Running: %s elapsed, %s left, %,d frames, %,d chunks.",
                        formatDuration((int) elapsed), formatDuration((int) Math.ceil(left)),
                        FrameCapture.count(), ChunkCapture.count()));
            }
            case ANALYSING -> Chat.info("Analysing the last run.");
        }
    }

    /** One line on the most recent world load, or an honest "no measurement yet". */
    public void worldLoadLine() {
        // A settled measurement is reported even if another load has begun, because settled() is
        // checked before inProgress().
        if (WorldLoadTracker.settled()) {
            Chat.info(String.format(Locale.ROOT, "Last world load: %.2f s (%,d chunks, %s).",
                    WorldLoadTracker.loadSeconds(), WorldLoadTracker.chunksAtQuiescence(),
                    WorldLoadTracker.dimension()));
        } else if (WorldLoadTracker.inProgress()) {
            Chat.info("World still loading - the chunk counter is still moving.");
        } else {
            Chat.info("No world load measurement available yet.");
        }
    }

    // ---------------------------------------------------------------- warm-up

    private void warmup(int gen, Game game) {
        // Starts as NONE so the catch block can close whatever probe was created before a failure.
        GpuProbe probe = GpuProbe.NONE;
        try {
            // Both system probes are created here, on the warm-up thread rather than the game
            // thread.
            OshiSupport o = OshiSupport.tryCreate(config.cpuTemperature);
            probe = GpuProbe.create(config.gpuProbe, config.gpuIndex);
            // First cancellation check, after the slow probe creation; a stale warm-up closes what
            // it made and exits.
            if (generation != gen) {
                probe.close();
                return;
            }
            // Prove the render-thread frame hook is really firing on this build
            // before announcing a countdown, so a moved hook can never surface
            // as a "successful" run with zero frames. Probe for ~1.2 s first.
            if (!probeFrameHook(gen, game)) {
                probe.close();
                // The queued cleanup acts only if the state is still IDLE when it runs, so it
                // leaves a newer warm-up's buffers alone.
                game.execute(() -> {
                    if (state == State.IDLE) {
                        FrameCapture.disarm();
                        FrameCapture.release();
                    }
                });
                // False means stop() or a newer start already moved on, so no error is shown for
                // this stale attempt.
                if (!abandon(gen)) {
                    return;
                }
                game.execute(() -> Chat.error(
                        "No frames were captured during the self-check, so the run was not started. " +
                        "Either this Minecraft version moved the render hook, or the window was " +
                        "minimised. Try again with the game focused; if it still fails, the mod " +
                        "needs a build for this version."));
                return;
            }
            // The deadline is fixed once and every countdown step sleeps to an absolute time
            // derived from it. With 3 s the steps wake at deadline−3 s (at once), −2 s and −1 s,
            // then at the deadline, so drift does not accumulate.
            long deadline = System.nanoTime() + config.warmupSeconds * 1_000_000_000L;
            if (config.warmupCountdown) {
                for (int remaining = config.warmupSeconds; remaining > 0; remaining--) {
                    sleepUntil(deadline - remaining * 1_000_000_000L);
                    if (generation != gen) {
                        probe.close();
                        return;
                    }
                    // Copied into an effectively final local for the lambda below.
                    int r = remaining;
                    game.execute(() -> {
                        // Checked again on the game thread, because stop() may run between posting
                        // and executing.
                        if (generation == gen && state == State.WARMUP) {
                            Chat.info("Starting in " + r + "...");
                        }
                    });
                }
            }
            sleepUntil(deadline);
            if (generation != gen) {
                probe.close();
                return;
            }
            // Ownership of the probe passes to the queued task: openWindow adopts it, or the task
            // closes it if the run was cancelled meanwhile.
            GpuProbe adopted = probe;
            game.execute(() -> {
                if (generation == gen && state == State.WARMUP) {
                    openWindow(gen, game, o, adopted);
                } else {
                    adopted.close();
                }
            });
        } catch (Throwable t) {
            ValenceBenchmark.LOGGER.error("[Valence] Warm-up failed", t);
            // Close failures are swallowed so the original error is the one logged and reported.
            try {
                probe.close();
            } catch (Throwable ignored) {
            }
            // The error is shown only if this warm-up was still current, so a cancelled run stays
            // quiet.
            if (abandon(gen)) {
                game.execute(() -> Chat.error("Warm-up failed: " + t));
            }
        }
    }

    /** Return to IDLE only if this warm-up is still the current one (no race with START/STOP). */
    private synchronized boolean abandon(int gen) {
        // Synchronized with start() and stop(). Bumping generation here also voids every task this
        // warm-up already queued.
        if (generation != gen) {
            return false;
        }
        generation++;
        state = State.IDLE;
        return true;
    }

    /**
     * Arm capture on the render thread for ~1.2 s and confirm frames land, then
     * release the throwaway buffer. The real run captures into a fresh buffer.
     */
    private boolean probeFrameHook(int gen, Game game) throws InterruptedException {
        // Single-slot arrays act as mutable cells written on the game thread. The latch
        // countDown/await pair makes those writes visible here.
        boolean[] ok = {false};
        CountDownLatch armed = new CountDownLatch(1);
        game.execute(() -> {
            try {
                if (generation != gen) {
                    return;
                }
                // 4096 slots hold about 3400 frames per second over the 1.2 s probe.
                FrameCapture.allocate(4096);
                FrameCapture.arm();
                ok[0] = true;
            } finally {
                // In a finally block so the latch opens even when the generation check returns
                // early or allocate throws, leaving ok false.
                armed.countDown();
            }
        });
        // The 5 s timeout covers a game thread that never gets to the task.
        if (!armed.await(5, TimeUnit.SECONDS) || !ok[0]) {
            return false;
        }
        // Frames accumulate on the render thread while this thread sleeps.
        Thread.sleep(1200);
        // −1 means the read task was skipped, which is distinct from a real count of 0.
        int[] frames = {-1};
        CountDownLatch read = new CountDownLatch(1);
        game.execute(() -> {
            try {
                if (generation != gen) {
                    return;
                }
                FrameCapture.disarm();
                frames[0] = FrameCapture.count();
                FrameCapture.release();
            } finally {
                read.countDown();
            }
        });
        if (!read.await(5, TimeUnit.SECONDS) || frames[0] < 0) {
            return false;
        }
        ValenceBenchmark.LOGGER.info("[Valence] Frame hook self-check: {} frames in 1.2 s via {}",
                frames[0], FrameCapture.mixinActive() ? "mixin" : "Fabric API render event");
        // The hook counts as working only if at least one frame was recorded.
        return frames[0] > 0;
    }

    /** Runs on the render thread: allocate, arm, and start the watchdog that ends the window. */
    private void openWindow(int gen, Game game, OshiSupport o, GpuProbe probe) {
        // Assigned before the try so that abortWindow's cleanupProbes closes them if anything
        // below throws.
        oshi = o;
        gpuProbe = probe;
        try {
            renderThreadId = game.renderThreadId();
            startedEpochMs = System.currentTimeMillis();
            runStamp = FILE_STAMP.format(Instant.ofEpochMilli(startedEpochMs));
            goldenStartFile = null;
            goldenEndFile = null;

            SystemSnapshot snapshot = SystemSnapshot.captureMachine(oshi, gpuProbe.backend());
            game.fillGameInfo(snapshot);
            // Uses FrameCapture's own buffer, so it must run before the real allocate below
            // replaces it.
            measureOwnOverhead();

            // Duration × maximum fps in long arithmetic, capped at 40,000,000 slots. For example,
            // 600 s × 1000 fps gives 600,000.
            int frameCap = (int) Math.min(40_000_000L,
                    (long) config.durationSeconds * config.frameBufferMaxFps);
            FrameCapture.allocate(frameCap);
            // 20 client ticks per second plus 400 spare; 300 s gives 6,400 slots.
            TickCapture.allocate(config.durationSeconds * 20 + 400);
            ChunkCapture.allocate(config.chunkEventCapacity);
            String[] dims = game.serverDimensions();
            dimChunkScratch = new int[dims.length];
            dimEntityScratch = new int[dims.length];
            // Tick slots follow the same 20-per-second rule; aux slots are one per second,
            // matching the 20-tick sweep, plus 60.
            ServerCapture.allocate(config.durationSeconds * 20 + 400, config.durationSeconds + 60, dims);
            sampler = new SystemSampler(config.durationSeconds + 60, oshi, gpuProbe,
                    config.sampleProcessRss, renderThreadId);

            if (config.goldenScreenshots) {
                String name = "valence-" + runStamp + "-golden-start.png";
                if (game.screenshot(ReportWriter.outputDir().resolve(name))) {
                    goldenStartFile = name;
                }
            }
            // Any requested collection happens before the clock starts, outside the window.
            if (config.gcBeforeRun) {
                System.gc();
            }

            snapshotForRun = snapshot;
            nextGlSampleNanos = 0;
            serverAuxCounter = 0;
            // Static VRAM values are reset so readings from an earlier run do not carry into this
            // one.
            SystemSampler.glVramFreeKb = -1;
            SystemSampler.glVramTotalKb = -1;

            // This is the instant everything shares. The clock is started
            // after the buffers are allocated.
            CaptureClock.start();
            windowStartNanos = System.nanoTime();
            windowEndNanos = windowStartNanos + config.durationSeconds * 1_000_000_000L;

            // Arming happens after the clock starts, so every recorded offset is measured from the
            // same origin.
            FrameCapture.arm();
            TickCapture.arm();
            ChunkCapture.arm();
            if (config.sampleServer) {
                ServerCapture.arm();
            }
            sampler.start();
            // RUNNING is set only after everything is armed; onClientTick starts recording on the
            // next tick.
            state = State.RUNNING;

            Chat.success("Benchmark started - " + formatDuration(config.durationSeconds)
                    + ". Nothing will be drawn or logged until it ends.");

            Thread watchdog = new Thread(() -> runWatchdog(gen, game), "valence-bench-watchdog");
            watchdog.setDaemon(true);
            watchdog.start();
        } catch (Throwable t) {
            ValenceBenchmark.LOGGER.error("[Valence] Could not open the measurement window", t);
            abortWindow();
            Chat.error("Could not start the measurement: " + t
                    + " - lower durationSeconds or frameBufferMaxFps in the config.");
        }
    }

    /** A run that never started must leave no buffers behind. */
    private void abortWindow() {
        // Disarms before releasing, so no hook writes into a buffer being dropped. The state
        // returns to IDLE without a generation bump.
        FrameCapture.disarm();
        TickCapture.disarm();
        ChunkCapture.disarm();
        ServerCapture.disarm();
        SystemSampler s = sampler;
        if (s != null) {
            s.stop();
        }
        sampler = null;
        FrameCapture.release();
        TickCapture.release();
        ChunkCapture.release();
        ServerCapture.release();
        cleanupProbes();
        snapshotForRun = null;
        state = State.IDLE;
    }

    private void runWatchdog(int gen, Game game) {
        // The first progress message is due 60 s after the window opens.
        long nextProgress = windowStartNanos + 60_000_000_000L;
        // stop() bumps generation, which ends this loop within one sleep.
        while (generation == gen && state == State.RUNNING) {
            long now = System.nanoTime();
            if (now >= windowEndNanos) {
                // finish is posted to the game thread and guarded again, so a stop that lands in
                // between does not finish twice.
                game.execute(() -> {
                    if (generation == gen && state == State.RUNNING) {
                        finish(true);
                    }
                });
                return;
            }
            if (config.progressMessages && now >= nextProgress) {
                // Advances by exactly 60 s, so messages stay on minute marks instead of drifting
                // with wake-up lateness.
                nextProgress += 60_000_000_000L;
                long leftSec = Math.max(0, (windowEndNanos - now) / 1_000_000_000L);
                game.execute(() -> {
                    if (state == State.RUNNING) {
                        Chat.info(formatDuration((int) leftSec) + " left.");
                    }
                });
            }
            // Sleeps between 1 ms and 250 ms, and shorter near the end: with 40 ms left it sleeps
            // 40 ms, so the deadline is hit closely.
            long sleep = Math.min(250_000_000L, Math.max(1_000_000L, windowEndNanos - now));
            sleepNanos(sleep);
        }
    }

    // ---------------------------------------------------------------- finish

    /** @param complete true when the natural deadline hit, false for STOP. */
    private void finish(boolean complete) {
        // Guards against a second call, such as a stop racing the watchdog's task; only the first
        // caller proceeds.
        if (state != State.RUNNING) {
            return;
        }
        // ANALYSING is set first, so the tick hooks stop recording before the captures are read.
        state = State.ANALYSING;
        FrameCapture.disarm();
        TickCapture.disarm();
        ChunkCapture.disarm();
        ServerCapture.disarm();
        // Taken after disarming; actualDurationSec is computed from it.
        long endNanos = System.nanoTime();
        SystemSampler s = sampler;
        if (s != null) {
            s.stop();
        }
        Game game = Platform.game();
        if (config.goldenScreenshots) {
            String name = "valence-" + runStamp + "-golden-end.png";
            if (game.screenshot(ReportWriter.outputDir().resolve(name))) {
                goldenEndFile = name;
            }
        }

        // Hand the captured data over to the report thread.
        RunData d = new RunData();
        d.config = config;
        d.snapshot = snapshotForRun;
        d.sampler = s;
        d.startedEpochMs = startedEpochMs;
        d.plannedDurationSec = config.durationSeconds;
        d.actualDurationSec = (endNanos - windowStartNanos) / 1e9;
        d.complete = complete;
        d.overheadArmedNs = overheadArmedNs;
        d.overheadIdleNs = overheadIdleNs;
        d.overheadAllocBytesPerFrame = overheadAllocBytesPerFrame;
        d.renderThreadId = renderThreadId;
        d.cpuTemperatureMode = oshi == null ? "unavailable" : oshi.temperatureMode();
        d.capabilities = game.capabilities();
        d.untested = game.untested();
        d.frameSource = FrameCapture.mixinActive() ? "mixin" : "fabric-render-event";
        d.goldenStartFile = goldenStartFile;
        d.goldenEndFile = goldenEndFile;

        d.frameNanos = FrameCapture.raw();
        d.frameEntities = FrameCapture.entities();
        d.frameCount = FrameCapture.count();
        d.frameSaturated = FrameCapture.saturated();
        d.tickOffsetMs = TickCapture.offsetMs();
        d.tickEntities = TickCapture.entities();
        d.tickChunks = TickCapture.loadedChunks();
        d.tickCount = TickCapture.count();
        d.maxTickGapMs = TickCapture.maxTickGapMs();
        d.distanceTravelled = TickCapture.distanceTravelled();
        d.chunkNanos = ChunkCapture.nanos();
        d.chunkOffsetMs = ChunkCapture.offsetMs();
        d.chunkCount = ChunkCapture.count();
        d.chunkDropped = ChunkCapture.dropped();
        d.serverPresent = ServerCapture.present();
        d.serverTickNanos = ServerCapture.tickNanos();
        d.serverTickCount = ServerCapture.count();
        d.serverMaxTickNanos = ServerCapture.maxTickNanos();
        d.srvAuxOffsetMs = ServerCapture.auxOffsetMs();
        d.srvAuxChunks = ServerCapture.auxLoadedChunks();
        d.srvAuxEntities = ServerCapture.auxEntities();
        d.srvAuxCount = ServerCapture.auxCount();
        d.srvDimNames = ServerCapture.dimensionNames();
        d.srvDimChunks = ServerCapture.dimensionChunks();
        d.srvDimEntities = ServerCapture.dimensionEntities();
        // Computed from the arrays now held in d.
        d.benchBufferBytes = bufferBytes(d);
        // Snapshot the world-load measurement now, while it is unambiguously
        // this run's.
        d.worldLoadSettled = WorldLoadTracker.settled();
        d.worldLoadSeconds = WorldLoadTracker.loadSeconds();
        d.worldLoadChunks = WorldLoadTracker.chunksAtQuiescence();
        d.worldLoadDimension = WorldLoadTracker.dimension();
        d.worldLoadAgeSec = WorldLoadTracker.ageSeconds();

        // Released only after every read above.
        FrameCapture.release();
        TickCapture.release();
        ChunkCapture.release();
        ServerCapture.release();
        sampler = null;
        snapshotForRun = null;

        if (complete) {
            Chat.success("Benchmark finished - " + String.format(Locale.ROOT, "%,d", d.frameCount)
                    + " frames recorded. Building the report...");
        } else {
            Chat.warn(String.format(Locale.ROOT, "Benchmark stopped early at %s - the report will be marked partial.",
                    formatDuration((int) d.actualDurationSec)));
        }

        // The report thread alone returns the state to IDLE, so no new run can start while the
        // report is being written.
        Thread analysis = new Thread(() -> {
            try {
                // Retained heap is measured here, after the run and on this
                // thread - forcing GCs during the measurement window would
                // distort the measurement itself.
                measureRetainedHeap(d);
                Path report = ReportWriter.write(d);
                lastReport = report;
                game.execute(() -> {
                    Chat.success("Report ready.");
                    Chat.file("-> " + report.getFileName(), report);
                    // The text report's name is the HTML file name with ".html" replaced by
                    // ".txt", in the same directory.
                    if (d.config.writeTextReport) {
                        Chat.file("-> " + report.getFileName().toString().replace(".html", ".txt"),
                                report.resolveSibling(report.getFileName().toString().replace(".html", ".txt")));
                    }
                });
                if (d.config.autoOpenReport) {
                    openInBrowser(report);
                }
            } catch (Throwable t) {
                ValenceBenchmark.LOGGER.error("[Valence] Report generation failed", t);
                game.execute(() -> Chat.error("Report generation failed: " + t));
            } finally {
                // Runs on success or failure, so the probes are always closed and the controller
                // never stays in ANALYSING.
                cleanupProbes();
                state = State.IDLE;
            }
        }, "valence-bench-report");
        analysis.setDaemon(true);
        analysis.setPriority(Thread.NORM_PRIORITY - 1);
        analysis.start();
    }

    // ---------------------------------------------------------------- hooks

    /** Called on every client tick. */
    public void onClientTick(Game game) {
        // World-load tracking runs on every tick regardless of benchmark state:
        // it has to see the loading dead time before a warm-up even begins.
        WorldLoadTracker.onClientTick(game, config.worldLoadQuiescenceSeconds);
        // Read before the other conditions, so it is called on every tick whatever the state.
        boolean settledNow = WorldLoadTracker.consumeJustSettled();
        if (settledNow && config.announceWorldLoad
                && WorldLoadTracker.settled() && state != State.RUNNING) {
            // Outside a benchmark the number still earns a line in the log -
            // guarded so it never lands inside the measurement window.
            String line = String.format(Locale.ROOT, "World loaded in %.2f s (%d chunks).",
                    WorldLoadTracker.loadSeconds(), WorldLoadTracker.chunksAtQuiescence());
            ValenceBenchmark.LOGGER.info("[Valence] {}", line);
            Chat.info(line);
        }

        // Scene placement keeps advancing during warm-up so the world is fully
        // built by the time the measurement window opens.
        SceneBuilder.onClientTick(game);
        // Everything below records samples and runs only during RUNNING.
        if (state != State.RUNNING) {
            return;
        }
        if (!game.hasWorld()) {
            // A world vanished mid-run. Don't stop timing, but do not fake a
            // player position either.
            return;
        }
        if (!game.playerPosition(playerPos)) {
            // Camera entity not resolvable this tick; record a NaN position
            // rather than skipping, so tick-rate stays continuous. A NaN step
            // fails the distance check, so nothing is added to or from it.
            playerPos[0] = Double.NaN;
            playerPos[1] = Double.NaN;
            playerPos[2] = Double.NaN;
        }
        // Entity and loaded-chunk counts are sampled once per client tick, alongside the position.
        TickCapture.record(game.entityCount(), game.loadedChunkCount(),
                playerPos[0], playerPos[1], playerPos[2]);

        if (config.sampleGlVram) {
            long now = System.nanoTime();
            // Throttled to at most one VRAM publish per second.
            if (now >= nextGlSampleNanos) {
                nextGlSampleNanos = now + 1_000_000_000L;
                game.publishGlVram();
            }
        }
    }

    /** Called at the start of each server tick. */
    public void onServerTickStart() {
        if (ServerCapture.isArmed()) {
            ServerCapture.tickStart();
        }
    }

    /**
     * Called at the end of each server tick. Closes the span and, every 20
     * ticks, pays for the dimension sweep - strictly after the end stamp,
     * never inside it.
     */
    public void onServerTickEnd(Object server) {
        if (!ServerCapture.isArmed()) {
            return;
        }
        ServerCapture.tickEnd();
        // The sweep runs every 20th server tick, once a second at 20 TPS, which matches the
        // one-per-second aux capacity.
        if (++serverAuxCounter < 20) {
            return;
        }
        serverAuxCounter = 0;
        boolean countEntities = config.countServerEntities;
        int di = Platform.game().sampleServerDimensions(server, dimChunkScratch,
                countEntities ? dimEntityScratch : null, serverTotals);
        // A negative result means the sweep produced nothing this time, so nothing is recorded.
        if (di < 0) {
            return;
        }
        // Entities are recorded as −1 when not counted. The dimension count is clamped to the
        // scratch length sized at window open.
        ServerCapture.recordAux((int) serverTotals[0],
                countEntities ? (int) serverTotals[1] : -1,
                dimChunkScratch, countEntities ? dimEntityScratch : null,
                Math.min(di, dimChunkScratch.length));
    }

    // ---------------------------------------------------------------- internals

    /**
     * Cost of the instrumentation itself: armed = full onFrame; idle = the
     * isArmed() guard alone, which is every frame outside a run - the price of
     * carrying the hook at all. Allocates throwaway buffers, so it never runs
     * mid-measurement.
     */
    private void measureOwnOverhead() {
        // 300,000 timed calls into a buffer with 16 spare slots.
        final int iterations = 300_000;
        try {
            FrameCapture.allocate(iterations + 16);
            FrameCapture.arm();
            // 20,000 untimed calls run first so the timed loop measures compiled code.
            for (int i = 0; i < 20_000; i++) {
                FrameCapture.onFrame(128); // warmup
            }

            // Reallocated so the timed loop starts empty: 20,000 + 300,000 calls would not fit in
            // 300,016 slots.
            FrameCapture.allocate(iterations + 16);
            FrameCapture.arm();
            long allocBefore = AllocationProbe.currentThreadBytes();
            long t0 = System.nanoTime();
            for (int i = 0; i < iterations; i++) {
                FrameCapture.onFrame(128);
            }
            long t1 = System.nanoTime();
            long allocAfter = AllocationProbe.currentThreadBytes();
            // For example, 300,000 calls in 6 ms give 20 ns per call.
            overheadArmedNs = (t1 - t0) / (double) iterations;
            // A negative probe reading means allocation counting is unavailable, and the result
            // becomes NaN.
            overheadAllocBytesPerFrame = allocBefore >= 0 && allocAfter >= 0
                    ? (allocAfter - allocBefore) / (double) iterations : Double.NaN;

            // With capture disarmed, the loop below costs only the isArmed() check per iteration.
            FrameCapture.disarm();
            long t2 = System.nanoTime();
            for (int i = 0; i < iterations; i++) {
                if (FrameCapture.isArmed()) {
                    FrameCapture.onFrame(128);
                }
            }
            long t3 = System.nanoTime();
            overheadIdleNs = (t3 - t2) / (double) iterations;
        } catch (Throwable t) {
            // Any failure leaves all three values NaN rather than partially filled.
            overheadArmedNs = Double.NaN;
            overheadIdleNs = Double.NaN;
            overheadAllocBytesPerFrame = Double.NaN;
        }
    }

    private void cleanupProbes() {
        // Swaps in NONE before closing, so later code never sees a closed probe. Close errors are
        // ignored.
        GpuProbe p = gpuProbe;
        gpuProbe = GpuProbe.NONE;
        if (p != null) {
            try {
                p.close();
            } catch (Throwable ignored) {
            }
        }
        oshi = null;
    }

    private static void openInBrowser(Path report) {
        try {
            // Best effort: without desktop or browse support nothing happens, and errors are only
            // logged.
            Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
            if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                desktop.browse(report.toUri());
            }
        } catch (Throwable t) {
            ValenceBenchmark.LOGGER.info("[Valence] Could not open the report automatically: {}", t.toString());
        }
    }

    private static void sleepUntil(long targetNanos) {
        // No sleep when the target has already passed.
        long wait = targetNanos - System.nanoTime();
        if (wait > 0) {
            sleepNanos(wait);
        }
    }

    private static void sleepNanos(long nanos) {
        try {
            // Splits nanoseconds into milliseconds and a remainder: 250,000,000 becomes 250 ms and
            // 0 ns. An interrupt re-sets the thread's flag.
            Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Force a collection twice, waiting after each, and record heap usage -
     * {@code heapBeforeGcBytes} before, {@code heapAfterGcBytes} after. Runs on
     * the analysis thread after the measurement, because a forced GC inside the
     * window would distort the measurement.
     */
    private static void measureRetainedHeap(RunData d) {
        // When skipped, both heap fields keep whatever RunData initialised them to.
        if (d.config == null || !d.config.heapAfterGc) {
            return;
        }
        try {
            d.heapBeforeGcBytes = ManagementFactory.getMemoryMXBean()
                    .getHeapMemoryUsage().getUsed();
            // Two forced collections with a 250 ms pause after each, before the second reading.
            for (int i = 0; i < 2; i++) {
                System.gc();
                Thread.sleep(250);
            }
            d.heapAfterGcBytes = ManagementFactory.getMemoryMXBean()
                    .getHeapMemoryUsage().getUsed();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            ValenceBenchmark.LOGGER.debug("[Valence] retained-heap measurement failed", t);
        }
    }

    /** Bytes this run's benchmark-owned buffers occupy, from their actual lengths. */
    private static long bufferBytes(RunData d) {
        // Counts 8 bytes per long slot and 4 per int slot, using allocated lengths rather than
        // recorded counts. For example, 100,000-slot frame arrays give 1,200,000 bytes.
        long b = 0;
        b += len(d.frameNanos) * 8L + len(d.frameEntities) * 4L;
        b += len(d.chunkNanos) * 8L + len(d.chunkOffsetMs) * 4L;
        b += len(d.serverTickNanos) * 8L;
        b += (len(d.tickOffsetMs) + len(d.tickEntities) + len(d.tickChunks)) * 4L;
        b += (len(d.srvAuxOffsetMs) + len(d.srvAuxChunks) + len(d.srvAuxEntities)) * 4L;
        return b;
    }

    /**
     * A null array counts as zero length.
     */
    private static long len(long[] a) {
        return a == null ? 0 : a.length;
    }

    private static long len(int[] a) {
        return a == null ? 0 : a.length;
    }

    /** H:MM:SS / M:SS, the one duration format the player ever sees. */
    public static String formatDuration(int seconds) {
        // Negative input is shown as 0:00. 3725 gives 1:02:05, and 75 gives 1:15.
        int s = Math.max(seconds, 0);
        int h = s / 3600;
        int m = (s % 3600) / 60;
        int sec = s % 60;
        if (h > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec);
        }
        return String.format(Locale.ROOT, "%d:%02d", m, sec);
    }
}
