package dev.valence.benchmark.game;

import java.nio.file.Path;

/**
 * A message the engine can show the player; the platform decides how to show it.
 */
public final class Msg {
    /**
     * The level picks how the platform styles the message; file messages are always INFO.
     */
    public enum Level {INFO, SUCCESS, WARN, ERROR}

    public final Level level;
    /**
     * The text itself, or for a message carrying a {@link #file} its label.
     */
    public final String text;
    /**
     * Set when the message names a file; null otherwise.
     */
    public final Path file;

    /**
     * Private so messages come only from the factories; file is set only through file().
     */
    private Msg(Level level, String text, Path file) {
        this.level = level;
        this.text = text;
        this.file = file;
    }

    public static Msg info(String text) {
        return new Msg(Level.INFO, text, null);
    }

    public static Msg success(String text) {
        return new Msg(Level.SUCCESS, text, null);
    }

    public static Msg warn(String text) {
        return new Msg(Level.WARN, text, null);
    }

    public static Msg error(String text) {
        return new Msg(Level.ERROR, text, null);
    }

    /**
     * An info message naming a file, with its label.
     */
    public static Msg file(String label, Path path) {
        // The label travels in text, so a platform reading only text still shows something
        // meaningful.
        return new Msg(Level.INFO, label, path);
    }
}
