package dev.valence.benchmark.platform;

import dev.valence.benchmark.ValenceBenchmark;

import java.nio.file.Path;

import net.minecraft.class_1011;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_5250;
import net.minecraft.class_634;

/**
 * Minecraft API calls that are known to break between versions, isolated here so a change touches one file.
 *
 * <p>Every feature remembers a verdict: a {@link LinkageError} disables it for the whole session, while any
 * other failure is logged and the feature is tried again next time.
 */
public final class Compat {
    private Compat() {}

    /**
     * Every feature starts UNKNOWN until its first attempt. UNSUPPORTED is final for the session.
     */
    private static final int UNKNOWN = 0, SUPPORTED = 1, UNSUPPORTED = 2;

    // Kept separate: a missing click event must not invalidate the screenshot path and vice versa.
    private static int fileLinks = UNKNOWN;
    private static int chatCommands = UNKNOWN;
    private static int screenshots = UNKNOWN;

    /**
     * A chat line that opens {@code file} when clicked, or {@code null} where this Minecraft version cannot
     * build such a component.
     */
    public static class_5250 fileLink(String label, Path file) {
        // A retired feature returns null at once, without touching the text API again.
        if (fileLinks == UNSUPPORTED) return null;
        // The absolute path is both the click target and the hover text, so the link does not
        // depend on the working directory.
        final String full = file.toAbsolutePath().toString();
        try {
            class_5250 line = class_2561.method_43470(label).method_27694(style -> style
                    .method_10977(class_124.field_1075).method_30938(true)
                    .method_10958(new class_2558(class_2558.class_2559.field_11746, full))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(full))));
            // Success marks the feature SUPPORTED. A later non-linkage failure leaves that in
            // place.
            fileLinks = SUPPORTED;
            return line;
        } catch (Throwable t) {
            fileLinks = verdict(fileLinks, t, "clickable file links",
                    "this Minecraft version rebuilt the text click/hover events");
            return null;
        }
    }

    /**
     * Sends {@code command} through the client's connection. Returns false when there is no connection, the
     * feature is unsupported, or the call failed.
     */
    public static boolean sendCommand(class_634 connection, String command) {
        // A null connection returns false without changing the verdict, so it never retires the
        // feature.
        if (chatCommands == UNSUPPORTED || connection == null) return false;
        try {
            connection.method_45730(command);
            chatCommands = SUPPORTED;
            return true;
        } catch (Throwable t) {
            chatCommands = verdict(chatCommands, t, "scene building",
                    "this Minecraft version has no client-side command sender");
            return false;
        }
    }

    /**
     * Captures the framebuffer and hands back the native image for a background writer to save and close,
     * or {@code null} where screenshots are unsupported or failed.
     */
    public static class_1011 takeScreenshot(class_310 client) {
        if (screenshots == UNSUPPORTED) return null;
        try {
            // The caller owns the returned native image and must close it.
            class_1011 image = class_318.method_1663(client.method_1522());
            screenshots = SUPPORTED;
            return image;
        } catch (Throwable t) {
            screenshots = verdict(screenshots, t, "golden frames",
                    "this Minecraft version changed the screenshot API");
            return null;
        }
    }

    /** The features found unavailable in this build, for the log and the status line. */
    public static String capabilities() {
        StringBuilder sb = new StringBuilder();
        append(sb, "clickable report links", fileLinks, UNSUPPORTED, " unavailable");
        append(sb, "scene commands", chatCommands, UNSUPPORTED, " unavailable");
        append(sb, "golden frames", screenshots, UNSUPPORTED, " unavailable");
        // An empty builder means no feature is UNSUPPORTED.
        return sb.length() == 0 ? "all features available" : sb.toString();
    }

    /** Features that have not been exercised yet in this session. */
    public static String untested() {
        StringBuilder sb = new StringBuilder();
        // Returns an empty string once every feature has been tried. The Ready line relies on that
        // to drop its suffix.
        append(sb, "clickable report links", fileLinks, UNKNOWN, "");
        append(sb, "scene commands", chatCommands, UNKNOWN, "");
        append(sb, "golden frames", screenshots, UNKNOWN, "");
        return sb.toString();
    }

    /** Builds a throwaway file link once, so the Ready line reflects whether links work in this build. */
    public static void probe() {
        // A component is built but never sent.
        fileLink("", Path.of("."));
    }

    /**
     * Only a LinkageError ever makes this true.
     */
    public static boolean chatCommandsUnsupported() {
        return chatCommands == UNSUPPORTED;
    }

    /**
     * Appends only when the state matches the wanted one, comma-separated, e.g. "a unavailable, b
     * unavailable".
     */
    private static void append(StringBuilder sb, String name, int state, int want, String suffix) {
        if (state != want) return;
        if (sb.length() > 0) sb.append(", ");
        sb.append(name).append(suffix);
    }

    /**
     * A {@link LinkageError} means this Minecraft version has no working implementation, so the feature is
     * retired for the session. Anything else is reported and retried.
     */
    private static int verdict(int previous, Throwable t, String feature, String why) {
        // A non-linkage failure returns the previous state unchanged: SUPPORTED stays SUPPORTED
        // and UNKNOWN stays UNKNOWN, so the next call retries.
        if (!(t instanceof LinkageError)) {
            ValenceBenchmark.LOGGER.warn("[Valence] {} failed this time ({}); will try again",
                    feature, t.getClass().getSimpleName(), t);
            return previous;
        }
        // Callers return early once UNSUPPORTED, so this logs only on the transition.
        if (previous != UNSUPPORTED) {
            ValenceBenchmark.LOGGER.info("[Valence] {} disabled - {} ({})",
                    feature, why, t.getClass().getSimpleName());
        }
        return UNSUPPORTED;
    }
}
