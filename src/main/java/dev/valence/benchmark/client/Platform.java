/*
 * Holds the one Game that the engine talks to: install swaps it in, and game() hands it to callers
 * such as Chat, BenchConfig and SceneBuilder. Until a non-null Game is installed, every call
 * reaches Unavailable, which reports no world, no player, no readable counts and no command
 * support. The field is volatile, so a Game installed on one thread is seen by game() on any
 * other.
 */
package dev.valence.benchmark.client;

import dev.valence.benchmark.capture.SystemSnapshot;
import dev.valence.benchmark.game.Game;
import dev.valence.benchmark.game.Msg;

import java.nio.file.Path;

/**
 * Where the benchmark's engine finds the game it is measuring.
 */
public final class Platform {
    private Platform() {
    }

    /** The game we are measuring; a stand-in until a platform is installed. */
    private static volatile Game game = Unavailable.INSTANCE;

    public static void install(Game impl) {
        // A null argument is ignored, so the current Game stays in place and game() never returns
        // null.
        if (impl != null) game = impl;
    }

    public static Game game() {
        return game;
    }

    /** Stand-in answers for every call made before a platform is installed. */
    private static final class Unavailable implements Game {
        static final Unavailable INSTANCE = new Unavailable();

        @Override
        public void execute(Runnable task) {
            // Runs the task at once on the calling thread, because no main thread is known.
            task.run();
        }

        @Override
        public long renderThreadId() {
            // Reports whichever thread is calling.
            return Thread.currentThread().getId();
        }

        @Override
        public boolean hasWorld() {
            return false;
        }

        @Override
        public Object worldToken() {
            return null;
        }

        @Override
        public int entityCount() {
            // -1 is the interface's value for a count that cannot be read.
            return -1;
        }

        @Override
        public int loadedChunkCount() {
            return -1;
        }

        @Override
        public String dimension() {
            return null;
        }

        @Override
        public boolean playerPosition(double[] out) {
            // Leaves out untouched, so SceneBuilder.summonRing reports an error and returns -1.
            return false;
        }

        @Override
        public boolean singleplayer() {
            return false;
        }

        @Override
        public String[] serverDimensions() {
            return new String[0];
        }

        @Override
        public int sampleServerDimensions(Object server, int[] chunksOut, int[] entitiesOut, long[] totalsOut) {
            return -1;
        }

        @Override
        public void say(Msg message) {
        }

        @Override
        public boolean screenshot(Path target) {
            return false;
        }

        @Override
        public boolean sendCommand(String command) {
            return false;
        }

        @Override
        public boolean commandsUnsupported() {
            return false;
        }

        @Override
        public boolean canSendCommands() {
            // With this false, SceneBuilder drops any queued commands on its next tick instead of
            // sending them.
            return false;
        }

        @Override
        public void publishGlVram() {
        }

        @Override
        public Path gameDir() {
            return Path.of(".");
        }

        @Override
        public Path configDir() {
            // Relative path, so BenchConfig reads and writes its file in the process working
            // directory.
            return Path.of(".");
        }

        @Override
        public void fillGameInfo(SystemSnapshot snapshot) {
        }

        @Override
        public String capabilities() {
            return "no platform installed - nothing was measured through the game";
        }

        @Override
        public String untested() {
            return "clickable report links, scene commands, golden frames";
        }
    }
}
