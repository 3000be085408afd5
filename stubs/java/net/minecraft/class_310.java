// Stand-in for Minecraft's MinecraftClient (stubs/: the game is the host and is not served here).
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

/**
 * The client. Its render thread runs the tasks handed to {@link #execute}, a client tick every 50 ms and, in
 * between, a frame every 4 ms or so; in a world each frame fires the world-render and HUD events.
 */
public final class class_310 {
    private static volatile class_310 instance;

    /** world */
    public volatile class_638 field_1687;
    /** player */
    public volatile class_746 field_1724;
    /** inGameHud */
    public final class_329 field_1705;
    /** options */
    public final class_315 field_1690 = new class_315();

    private final class_1041 window = new class_1041();
    private final class_276 framebuffer = new class_276();
    private volatile class_634 networkHandler;
    private volatile class_1132 server;
    private final PrintStream out;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final Thread renderThread = new Thread(this::run, "Render thread");
    private volatile long ticks;

    private class_310(PrintStream out) {
        this.out = out;
        this.field_1705 = new class_329(new class_338(out));
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** Stand-in only: creates the client at its title screen and starts its render thread. */
    public static class_310 start(PrintStream out) {
        instance = new class_310(out);
        instance.renderThread.setDaemon(true);
        instance.renderThread.start();
        return instance;
    }

    /** Runs the task now on the render thread, or queues it for the render thread. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == renderThread) task.run();
        else tasks.add(task);
    }

    /** isInSingleplayer */
    public boolean method_1542() {
        return server != null;
    }

    /** getServer */
    public class_1132 method_1576() {
        return server;
    }

    /** getNetworkHandler */
    public class_634 method_1562() {
        return networkHandler;
    }

    /** getFramebuffer */
    public class_276 method_1522() {
        return framebuffer;
    }

    /** getWindow */
    public class_1041 method_22683() {
        return window;
    }

    /** Stand-in only: the client command dispatcher. */
    public CommandDispatcher<FabricClientCommandSource> dispatcher() {
        return dispatcher;
    }

    /** Stand-in only: client ticks so far. */
    public long ticks() {
        return ticks;
    }

    /** Stand-in only: where chat lines and sent commands are printed. */
    public PrintStream out() {
        return out;
    }

    /** Stand-in only: one typed line, run on the render thread: {@code /command}, {@code join} or {@code leave}. */
    public void type(String line) {
        execute(() -> {
            if (line.startsWith("/")) {
                try {
                    dispatcher.execute(line.substring(1), new FabricClientCommandSource() { });
                } catch (CommandSyntaxException e) {
                    field_1705.method_1743().method_1812(class_2561.method_43470(e.getMessage()));
                }
            } else if (line.equals("join") && field_1687 == null) {
                field_1687 = new class_638();
                field_1724 = new class_746(8.5, 64, 8.5);
                networkHandler = new class_634();
                server = new class_1132();
                server.start();
            } else if (line.equals("leave") && field_1687 != null) {
                try {
                    server.stop();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                server = null;
                networkHandler = null;
                field_1724 = null;
                field_1687 = null;
            } else {
                out.println("Type /command, join, leave or quit.");
            }
        });
    }

    private void run() {
        long nextTick = System.nanoTime();
        while (true) {
            try {
                for (Runnable task; (task = tasks.poll()) != null; ) task.run();
                if (System.nanoTime() >= nextTick) {
                    nextTick += 50_000_000L;
                    ticks++;
                    if (field_1687 != null) field_1687.tick();
                    ClientTickEvents.END_CLIENT_TICK.fire(l -> l.onEndTick(this));
                }
                if (field_1687 != null) {
                    WorldRenderEvents.END.fire(l -> l.onEnd(null));
                    HudRenderCallback.EVENT.fire(l -> l.onHudRender(null, 0f));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            LockSupport.parkNanos(4_000_000L);
        }
    }
}
