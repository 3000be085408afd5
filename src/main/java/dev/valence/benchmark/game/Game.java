package dev.valence.benchmark.game;

import dev.valence.benchmark.capture.SystemSnapshot;

import java.nio.file.Path;

/**
 * Everything the benchmark engine needs from the game it is measuring.
 */
public interface Game {

    /**
     * Runs the task on the game's main thread.
     */
    void execute(Runnable task);

    /**
     * Id of the game's render thread.
     */
    long renderThreadId();

    // ---- Client world state. ----

    boolean hasWorld();

    /**
     * Identifies the current client level, null if none.
     */
    Object worldToken();

    /**
     * Entity count, or -1 if it cannot be read.
     */
    int entityCount();

    /**
     * Loaded chunk count, or -1 if it cannot be read.
     */
    int loadedChunkCount();

    /**
     * The player's dimension id, or null if there is none.
     */
    String dimension();

    /**
     * Writes the player's position into {@code out} and returns true, or returns false if there is no player.
     */
    boolean playerPosition(double[] out);

    // ---- Server access. ----

    boolean singleplayer();

    /**
     * The dimension ids of the server; may be empty.
     */
    String[] serverDimensions();

    /**
     * Fills the per-dimension totals for the server, or returns -1 if they cannot be read.
     */
    int sampleServerDimensions(Object server, int[] chunksOut, int[] entitiesOut, long[] totalsOut);

    // ---- Operator actions. ----

    /**
     * Shows a message to the player.
     */
    void say(Msg message);

    /**
     * Saves the current frame to the given path. False if it could not be taken.
     */
    boolean screenshot(Path target);

    /**
     * Sends a command. Returns false when nothing was sent.
     */
    boolean sendCommand(String command);

    /**
     * Whether this game version cannot send commands from the client at all.
     */
    boolean commandsUnsupported();

    /**
     * Whether a command can be sent right now.
     */
    boolean canSendCommands();

    /**
     * Called with no arguments; any result is left to the platform.
     */
    void publishGlVram();

    /**
     * The fallback platform answers the working directory here.
     */
    Path gameDir();

    /**
     * BenchConfig.path resolves valence-benchmark.json against this directory.
     */
    Path configDir();

    /**
     * Fills in the game's part of the system snapshot.
     */
    void fillGameInfo(SystemSnapshot snapshot);

    /**
     * What the running game lets this benchmark measure.
     */
    String capabilities();

    /**
     * What this platform has neither measured nor verified.
     */
    String untested();
}
