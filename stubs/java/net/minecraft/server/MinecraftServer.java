// Stand-in for Minecraft's MinecraftServer (stubs/: the game is the host and is not served here).
package net.minecraft.server;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_3218;

/** A server with three dimensions, ticking at 20 Hz on its own thread; each tick's work takes 1 to 4 ms. */
public class MinecraftServer {
    private final List<class_3218> worlds = List.of(new class_3218("minecraft:overworld", 625, 48),
            new class_3218("minecraft:the_nether", 0, 0), new class_3218("minecraft:the_end", 0, 0));
    private volatile boolean running;
    private Thread thread;

    /** getWorlds */
    public Iterable<class_3218> method_3738() {
        return worlds;
    }

    /** Stand-in only: starts the server thread. */
    public void start() {
        running = true;
        thread = new Thread(this::run, "Server thread");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stand-in only: stops the server thread and waits for it. */
    public void stop() throws InterruptedException {
        running = false;
        thread.join(2000);
    }

    private void run() {
        long next = System.nanoTime();
        while (running) {
            try {
                ServerTickEvents.START_SERVER_TICK.fire(l -> l.onStartTick(this));
                LockSupport.parkNanos(ThreadLocalRandom.current().nextLong(1_000_000L, 4_000_000L));
                ServerTickEvents.END_SERVER_TICK.fire(l -> l.onEndTick(this));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }
}
