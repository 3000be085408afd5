/*
 * Wires the benchmark into the Fabric client at startup: it installs the game adapter, registers
 * the /valence commands, forwards client and server ticks to the BenchController singleton, adds a
 * fallback frame source when one registers, and logs a readiness line.
 */
package dev.valence.benchmark.platform;

import dev.valence.benchmark.ValenceBenchmark;
import dev.valence.benchmark.capture.FrameCapture;
import dev.valence.benchmark.client.BenchController;
import dev.valence.benchmark.client.Platform;
import dev.valence.benchmark.game.Game;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

public final class ValenceBenchmarkClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        final Game game = new YarnGame();
        // Installed first because command handlers read it back through Platform.game().
        Platform.install(game);

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                ValenceCommands.register(dispatcher));

        ClientTickEvents.END_CLIENT_TICK.register(client -> BenchController.get().onClientTick(game));

        ServerTickEvents.START_SERVER_TICK.register(server -> BenchController.get().onServerTickStart());
        ServerTickEvents.END_SERVER_TICK.register(server -> BenchController.get().onServerTickEnd(server));

        RenderFallback.install();
        // active() only reflects a claimed source after install() has run; without one, the
        // fallback tick driver is never registered.
        if (RenderFallback.active()) {
            // Drives the fallback capture each client tick while the render mixin is silent.
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                if (FrameCapture.isArmed() && !FrameCapture.mixinActive()) FrameCapture.tickFallback();
            });
        }

        // The probe settles the file-link verdict before the Ready line reports which features are
        // available.
        Compat.probe();
        final String untested = Compat.untested();
        ValenceBenchmark.LOGGER.info("[Valence] Ready ({}{}). /valence bench start",
                Compat.capabilities(),
                untested.isEmpty() ? "" : "; not yet exercised: " + untested);
    }
}
