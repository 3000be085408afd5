// The stand-in client (stubs/): plays the part of Minecraft and Fabric Loader so the mod can be started here.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Starts the client in the working directory, then reads typed lines from standard input:
 * {@code /...} runs a client command, {@code join} and {@code leave} join or leave the world, {@code quit} ends.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        class_310 client = launch(Path.of(""), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (!line.isBlank()) client.type(line.trim());
        }
        // Ends once the render thread has run the lines typed before.
        CompletableFuture<Void> done = new CompletableFuture<>();
        client.execute(() -> done.complete(null));
        done.join();
        System.exit(0);
    }

    /**
     * Starts the client at its title screen with {@code gameDir} as the game dir, creates each client
     * entrypoint of the fabric.mod.json files on its render thread and calls it, hands the command dispatcher
     * to the registered callbacks, then joins a world.
     */
    public static class_310 launch(Path gameDir, PrintStream out) throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        class_310 client = class_310.start(out);
        CompletableFuture<Void> loaded = new CompletableFuture<>();
        client.execute(() -> {
            try {
                for (String name : FabricLoader.getInstance().clientEntrypoints()) {
                    ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
                }
                ClientCommandRegistrationCallback.EVENT.fire(c -> c.register(client.dispatcher(), null));
                loaded.complete(null);
            } catch (Throwable t) {
                loaded.completeExceptionally(t);
            }
        });
        loaded.get();
        client.type("join");
        return client;
    }
}
