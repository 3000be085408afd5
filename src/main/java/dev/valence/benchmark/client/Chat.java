package dev.valence.benchmark.client;

import dev.valence.benchmark.game.Msg;

import java.nio.file.Path;

/**
 * Sends benchmark messages to the player through the installed platform.
 */
public final class Chat {
    /**
     * Static helpers only.
     */
    private Chat() {}

    /**
     * Goes to whichever game is installed at call time; before install, the fallback's say drops
     * the message.
     */
    public static void info(String message) {
        Platform.game().say(Msg.info(message));
    }

    public static void success(String message) {
        Platform.game().say(Msg.success(message));
    }

    public static void warn(String message) {
        Platform.game().say(Msg.warn(message));
    }

    public static void error(String message) {
        Platform.game().say(Msg.error(message));
    }

    /** Shows a file path to the player, labelled {@code label}. */
    public static void file(String label, Path path) {
        Platform.game().say(Msg.file(label, path));
    }
}
