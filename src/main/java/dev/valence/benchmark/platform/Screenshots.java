package dev.valence.benchmark.platform;

import dev.valence.benchmark.ValenceBenchmark;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1011;
import net.minecraft.class_310;

/**
 * Off-thread screenshot writing.
 */
public final class Screenshots {
    private Screenshots() {}

    /**
     * Captures {@code client}'s framebuffer and queues it for writing to {@code target}, returning true if it
     * was queued.
     *
     * <p>The capture happens on the calling thread; the file write runs on a low-priority background daemon
     * thread, which also closes the image.
     */
    public static boolean capture(class_310 client, Path target) {
        // The framebuffer is read here, on the caller's thread. Only the file write is deferred.
        final class_1011 image = Compat.takeScreenshot(client);
        if (image == null) return false; // no screenshot available: no file
        final Thread writer = new Thread(() -> {
            try {
                Path parent = target.getParent();
                // A bare file name has no parent, so no directory is created.
                if (parent != null) Files.createDirectories(parent);
                image.method_4314(target);
            } catch (Throwable t) {
                // Best-effort: an unwritable disk must never turn a measurement into an error.
                ValenceBenchmark.LOGGER.warn("[Valence] Could not write {}: {}", target, t.toString());
            } finally {
                // Once the thread starts, it owns the image. Closing in finally frees it even when
                // the write fails.
                try { image.close(); } catch (Throwable ignored) {
                }
            }
        }, "valence-screenshot");
        // A daemon writer does not hold the JVM open at exit, so a write still pending then can be
        // lost.
        writer.setDaemon(true);
        writer.setPriority(Thread.MIN_PRIORITY);
        writer.start();
        return true;
    }
}
