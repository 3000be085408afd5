package dev.valence.benchmark.client;

import dev.valence.benchmark.game.Game;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Places entity scenes around the player by sending commands.
 *
 * <p>Commands are queued and sent a fixed number per client tick. Every spawned entity is tagged
 * {@code valence_bench} so {@link #clear} removes exactly what this class added. Summoning is
 * refused while a run is in progress.</p>
 */
public final class SceneBuilder {
    public static final String TAG = "valence_bench";
    /**
     * The tag is what clear's selector matches; NoAI, NoGravity and PersistenceRequired keep the
     * scene from moving or despawning.
     */
    private static final String TAGGED = "{NoAI:1b,Silent:1b,PersistenceRequired:1b,Invulnerable:1b,NoGravity:1b,Tags:[\"" + TAG + "\"]}";
    /** Commands sent per client tick. */
    private static final int COMMANDS_PER_TICK = 20;

    private static final ArrayDeque<String> QUEUE = new ArrayDeque<>();

    private SceneBuilder() {
    }

    public static int pending() {
        return QUEUE.size();
    }

    public static void cancel() {
        QUEUE.clear();
    }

    /**
     * Queues {@code count} entities of {@code type} in a ring {@code radius} blocks around the
     * player. Returns the number queued, or -1 if the scene could not start.
     */
    public static int summonRing(Game game, int count, String type, double radius) {
        double[] pos = new double[3];
        if (!game.playerPosition(pos) || !game.canSendCommands()) {
            Chat.error("You need to be in a world to build a scene.");
            return -1;
        }
        if (BenchController.get().state() != BenchController.State.IDLE) {
            Chat.error("Not while a benchmark is running. Wait for the run to end.");
            return -1;
        }
        double cx = pos[0], cy = pos[1], cz = pos[2];
        // A new scene replaces any unsent remainder of an earlier one.
        QUEUE.clear();
        for (int i = 0; i < count; i++) {
            // For count 4 the angles are 0, pi/2, pi and 3pi/2, evenly spaced; count 0 or less
            // queues nothing and returns 0.
            double angle = 2.0 * Math.PI * i / count;
            double x = cx + radius * Math.cos(angle);
            double z = cz + radius * Math.sin(angle);
            // Locale.ROOT keeps a dot as the decimal mark; a comma would break the command's
            // coordinates.
            QUEUE.add(String.format(Locale.ROOT, "summon %s %.2f %.2f %.2f %s",
                    type, x, cy, z, TAGGED));
        }
        return QUEUE.size();
    }

    /** Queues a command that removes every entity carrying the tag. */
    public static void clear(Game game) {
        if (!game.canSendCommands()) {
            Chat.error("You need to be in a world.");
            return;
        }
        // Pending summons are dropped so nothing spawns after the kill command.
        QUEUE.clear();
        QUEUE.add("kill @e[tag=" + TAG + "]");
    }

    /** Sends the next batch of queued commands; called once per client tick. */
    public static void onClientTick(Game game) {
        if (QUEUE.isEmpty()) return;
        // Leaving the world discards whatever was still queued.
        if (!game.canSendCommands()) {
            QUEUE.clear();
            return;
        }
        // At 20 per tick, a ring of 100 entities goes out over 5 client ticks.
        for (int sent = 0; sent < COMMANDS_PER_TICK && !QUEUE.isEmpty(); sent++) {
            if (!game.sendCommand(QUEUE.peek())) {
                QUEUE.clear();
                // A client that cannot send commands at all is told apart from a single failed send.
                Chat.error(game.commandsUnsupported()
                        ? "Scene building is not available on this Minecraft version (the client cannot send commands). Everything else works."
                        : "A scene command could not be sent, so the rest of the scene was dropped. Try again; nothing else is affected.");
                return;
            }
            // Removed only after a successful send.
            QUEUE.poll();
        }
        // Also shown after a clear's single kill command goes out.
        if (QUEUE.isEmpty()) Chat.success("Scene ready.");
    }
}
