/*
 * Builds a single Brigadier tree rooted at the literal valence and registers it with the client
 * dispatcher; every leaf delegates to BenchController, SceneBuilder or Chat and returns 1. Scene
 * summoning goes through scene(), which reads the parsed count and receives the type and radius
 * from whichever branch matched, falling back to the defaults when they were omitted.
 */
package dev.valence.benchmark.platform;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.valence.benchmark.client.BenchController;
import dev.valence.benchmark.client.Chat;
import dev.valence.benchmark.client.Platform;
import dev.valence.benchmark.client.SceneBuilder;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

/**
 * The one command set: {@code /valence bench start|stop|status|open}, {@code /valence world} and
 * {@code /valence scene} - the measurement, the report, and the entity scene to measure against.
 * {@code /valence bench} with no further arguments answers with {@code status}.
 */
public final class ValenceCommands {
    private ValenceCommands() {}

    /**
     * Used when the type argument is left out, and then also the type echoed in the summoning
     * message.
     */
    private static final String DEFAULT_TYPE = "minecraft:zombie";
    /**
     * Ring radius in blocks when none is given; it lies inside the 1 to 256 range the radius
     * argument enforces.
     */
    private static final double DEFAULT_RADIUS = 16.0;

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("valence")
                .then(ClientCommandManager.literal("bench")
                        .then(ClientCommandManager.literal("start").executes(ctx -> {
                            BenchController.get().start();
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("stop").executes(ctx -> {
                            BenchController.get().stop();
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("status").executes(ctx -> {
                            BenchController.get().status();
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("open").executes(ctx -> {
                            var p = BenchController.get().lastReport();
                            // lastReport is null until a report exists; otherwise the path goes to
                            // Chat.file with a label built from its file name.
                            if (p == null) Chat.error("No report yet - run /valence bench start first.");
                            else Chat.file("Open " + p.getFileName(), p);
                            return 1;
                        }))
                        .executes(ctx -> {
                            // A bare /valence bench runs the same status call as the status
                            // literal.
                            BenchController.get().status();
                            return 1;
                        })
                )
                .then(ClientCommandManager.literal("world").executes(ctx -> {
                    BenchController.get().worldLoadLine();
                    return 1;
                }))
                .then(ClientCommandManager.literal("scene")
                        .then(ClientCommandManager.literal("entities")
                                // Only the count is required; the type and radius are optional.
                                .then(ClientCommandManager.argument("count", IntegerArgumentType.integer(1, 20000))
                                        .executes(ctx -> scene(ctx, DEFAULT_TYPE, DEFAULT_RADIUS))
                                        .then(ClientCommandManager.argument("type", StringArgumentType.string())
                                                .executes(ctx -> scene(ctx,
                                                        StringArgumentType.getString(ctx, "type"), DEFAULT_RADIUS))
                                                .then(ClientCommandManager.argument("radius",
                                                                DoubleArgumentType.doubleArg(1.0, 256.0))
                                                        .executes(ctx -> scene(ctx,
                                                                StringArgumentType.getString(ctx, "type"),
                                                                DoubleArgumentType.getDouble(ctx, "radius"))))))
                        )
                        .then(ClientCommandManager.literal("clear").executes(ctx -> {
                            // The message below is sent straight after this call and does not
                            // depend on any result from clear.
                            SceneBuilder.clear(Platform.game());
                            Chat.info("Removing the scene entities...");
                            return 1;
                        }))
                )
        );
    }

    /**
     * type arrives as parsed by StringArgumentType.string(), which takes a quoted string or an
     * unquoted word of letters, digits and _-.+, so a namespaced id other than the default has to
     * be typed in quotes.
     */
    private static int scene(CommandContext<FabricClientCommandSource> ctx, String type, double radius) {
        // Brigadier has already rejected counts outside 1 to 20000 before this runs, so count is
        // always in that range.
        final int count = IntegerArgumentType.getInteger(ctx, "count");
        // For /valence scene entities 50 this is summonRing(game, 50, "minecraft:zombie", 16.0).
        final int queued = SceneBuilder.summonRing(Platform.game(), count, type, radius);
        // With 0 queued nothing is printed here, yet the command still returns 1; 50 queued prints
        // "50 minecraft:zombie on a ring at 16.0 blocks, NoAI. Summoning...".
        if (queued > 0)
            Chat.info(queued + " " + type + " on a ring at " + radius + " blocks, NoAI. Summoning...");
        return 1;
    }
}
