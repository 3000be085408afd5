/*
 * Adapts the benchmark's Game interface to the running Minecraft client through its
 * intermediary-named classes, reading world, player and server state from the client singleton
 * fetched on every call by mc(). Chat output is a fixed "[Valence] " prefix with a coloured body
 * pushed to the HUD chat, while command sending, file links, screenshots and GL details go to
 * Compat, Screenshots and GlInfo. fillGameInfo fills a SystemSnapshot from GL, Fabric Loader
 * metadata, the window and the video options, guarding most reads so a failure leaves fields unset
 * instead of throwing. renderThreadId reports the thread that constructed the instance, so it is
 * only accurate when construction happens on the render thread.
 */
package dev.valence.benchmark.platform;

import dev.valence.benchmark.capture.SystemSnapshot;
import dev.valence.benchmark.game.Game;
import dev.valence.benchmark.game.Msg;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1132;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_3218;
import net.minecraft.class_5250;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

/**
 * {@link Game} implementation backed by the Fabric intermediary-mapped
 * Minecraft client. Version-varying calls are delegated to {@link Compat};
 * runtime {@code try}/{@code catch}es degrade to unknown values instead of
 * failing.
 */
public final class YarnGame implements Game {

    /**
     * Captured once at construction from whichever thread runs the constructor; nothing updates it
     * later.
     */
    private final long renderThreadId = Thread.currentThread().getId();

    /**
     * Looked up on each call instead of being stored, so every method sees the client's current
     * world, player and server.
     */
    private static class_310 mc() {
        return class_310.method_1551();
    }

    @Override
    public void execute(Runnable task) {
        mc().execute(task);
    }

    @Override
    public long renderThreadId() {
        return renderThreadId;
    }

    @Override
    public boolean hasWorld() {
        return mc().field_1687 != null;
    }

    @Override
    public Object worldToken() {
        // Null when no world is loaded; otherwise the client's world object itself is returned.
        return mc().field_1687;
    }

    @Override
    public int entityCount() {
        class_638 w = mc().field_1687;
        // -1, not 0, when no world is loaded: 0 is a valid loaded-world count.
        return w == null ? -1 : w.method_18120();
    }

    @Override
    public int loadedChunkCount() {
        class_638 w = mc().field_1687;
        // Uses the same -1 for no world as entityCount, keeping 0 for a loaded world with no
        // chunks.
        return w == null ? -1 : w.method_2935().method_14151();
    }

    @Override
    public String dimension() {
        class_638 w = mc().field_1687;
        if (w == null) {
            return null;
        }
        // A failure while reading the dimension key also returns null, so callers see it the same
        // way as having no world.
        try {
            return w.method_27983().method_29177().toString();
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public boolean playerPosition(double[] out) {
        // out needs at least three slots; x, y and z go into indexes 0, 1 and 2, and out is left
        // untouched when false is returned.
        class_746 p = mc().field_1724;
        if (p == null) {
            return false;
        }
        out[0] = p.method_23317();
        out[1] = p.method_23318();
        out[2] = p.method_23321();
        return true;
    }

    @Override
    public boolean singleplayer() {
        try {
            return mc().method_1542();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public String[] serverDimensions() {
        class_1132 server = mc().method_1576();
        // With no integrated server the shared EMPTY array is returned, so writing into it would
        // affect every later caller that gets it.
        if (server == null) {
            return EMPTY;
        }
        List<String> names = new ArrayList<>();
        try {
            // Every loaded server world's dimension id, capped at 16 entries.
            for (class_3218 w : server.method_3738()) {
                names.add(w.method_27983().method_29177().toString());
                // The size check runs after each add, so at most 16 names come back; 20 worlds
                // give the first 16 in iteration order.
                if (names.size() >= 16) {
                    break;
                }
            }
        } catch (Throwable ignored) {
            // degrade to the names collected so far.
        }
        return names.toArray(new String[0]);
    }

    private static final String[] EMPTY = new String[0];

    @Override
    public int sampleServerDimensions(Object server, int[] chunksOut, int[] entitiesOut, long[] totalsOut) {
        // Totals are reset before the type check, so even the -1 return leaves them valid: chunks
        // 0, and entities 0, or -1 when entitiesOut is null.
        totalsOut[0] = 0L;
        totalsOut[1] = entitiesOut == null ? -1L : 0L;
        if (!(server instanceof MinecraftServer s)) {
            return -1; // not a server instance
        }
        int di = 0;
        try {
            for (class_3218 w : s.method_3738()) {
                // Loaded chunk count from the chunk manager; entities are counted
                // by walking the world's entity iterable.
                int c = w.method_14178().method_14151();
                totalsOut[0] += c;
                int e = -1; // -1 = unknown, not "zero"
                if (entitiesOut != null) {
                    e = 0;
                    for (class_1297 ignored : w.method_27909()) {
                        e++;
                    }
                    totalsOut[1] += e;
                }
                // Worlds past the end of chunksOut still add to the totals and to the count but
                // get no slot; with 3 worlds and length 2 the method returns 3 and fills slots 0
                // and 1. entitiesOut must be at least as long as chunksOut.
                if (di < chunksOut.length) {
                    chunksOut[di] = c;
                    if (entitiesOut != null) {
                        entitiesOut[di] = e;
                    }
                }
                di++;
            }
        } catch (Throwable ignored) {
            // best-effort: return what was sampled so far
        }
        // The count of worlds sampled before any failure, which can exceed the array length; -1 is
        // only returned for a non-server argument.
        return di;
    }

    @Override
    public void say(Msg m) {
        // The body is appended after the prefix, and send() pushes the finished line.
        class_5250 line = prefix();
        if (m.file != null) {
            // A null link falls back to a plain file-path line so the message
            // is shown, never dropped.
            class_5250 link = Compat.fileLink(m.text, m.file);
            if (link != null) {
                line = line.method_10852(link);
            } else {
                // Uses the same colour as the brand name in the prefix, whatever the message
                // level.
                line = line.method_10852(class_2561.method_43470(m.file.toAbsolutePath().toString()).method_27692(class_124.field_1075));
            }
        } else {
            line = line.method_10852(class_2561.method_43470(m.text).method_27692(colour(m.level)));
        }
        send(line);
    }

    /**
     * SUCCESS, WARN and ERROR each get their own colour; any other level falls to the default.
     */
    private static class_124 colour(Msg.Level level) {
        switch (level) {
            case SUCCESS:
                return class_124.field_1060;
            case WARN:
                return class_124.field_1054;
            case ERROR:
                return class_124.field_1061;
            default:
                return class_124.field_1080;
        }
    }

    private static class_5250 prefix() {
        return class_2561.method_43470("[").method_27692(class_124.field_1063)
                .method_10852(class_2561.method_43470("Valence").method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470("] ").method_27692(class_124.field_1063));
    }

    private static void send(class_2561 text) {
        class_310 client = mc();
        // With no client or no HUD the line is silently dropped rather than queued.
        if (client != null && client.field_1705 != null) {
            client.field_1705.method_1743().method_1812(text);
        }
    }

    @Override
    public boolean screenshot(Path target) {
        return Screenshots.capture(mc(), target);
    }

    @Override
    public boolean sendCommand(String command) {
        // The network handler may be null here; it is passed to Compat as it is.
        return Compat.sendCommand(mc().method_1562(), command);
    }

    @Override
    public boolean commandsUnsupported() {
        return Compat.chatCommandsUnsupported();
    }

    @Override
    public boolean canSendCommands() {
        // True only while the client has a network handler to send through.
        return mc().method_1562() != null;
    }

    @Override
    public void publishGlVram() {
        GlInfo.publishVram();
    }

    @Override
    public Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    @SuppressWarnings({ "deprecation", "removal" })
    public void fillGameInfo(SystemSnapshot s) {
        // The four reads run in order inside one try, so a throw from vendor() leaves glRenderer
        // set and the later three fields unset.
        try {
            // Live GL device info.
            s.glRenderer = GlInfo.renderer();
            s.glVendor = GlInfo.vendor();
            s.glVersion = GlInfo.version();
            s.glDedicatedVramKb = GlInfo.dedicatedVramKb();
        } catch (Throwable ignored) {
            // leave unset
        }

        // Game, loader and mod versions from Fabric Loader metadata.
        FabricLoader loader = FabricLoader.getInstance();
        // "unknown" when Fabric Loader reports no container with that id.
        s.mcVersion = loader.getModContainer("minecraft")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
        s.loaderVersion = loader.getModContainer("fabricloader")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
        for (ModContainer m : loader.getAllMods()) {
            s.mods.add(new String[] { m.getMetadata().getId(), m.getMetadata().getName(),
                    m.getMetadata().getVersion().getFriendlyString() });
        }
        // Sorted case-insensitively by mod id so the list order does not depend on loader
        // iteration order.
        s.mods.sort((a, b) -> a[0].compareToIgnoreCase(b[0]));
        // Counted after the loop, so any entries already in s.mods are included too.
        s.modCount = s.mods.size();

        // client must be non-null: field_1690 is read below outside any try.
        class_310 client = mc();

        // Native framebuffer size and monitor refresh rate.
        try {
            // The three reads share one try, so a failure on height keeps the width just read and
            // leaves height and refresh rate at their prior values.
            s.framebufferWidth = client.method_22683().method_4489();
            s.framebufferHeight = client.method_22683().method_4506();
            s.refreshRate = client.method_22683().method_22092();
        } catch (Throwable ignored) {
            // leave 0 (unknown), not a fake measurement
        }

        // Video settings, keyed by the labels the report renders, so two
        // reports can be diffed.
        class_315 o = client.field_1690;
        // Each option read is wrapped in a supplier so putSetting can catch a failure for that row
        // alone and keep the others.
        putSetting(s, "Render distance", () -> o.method_42503().method_41753() + " chunks");
        putSetting(s, "Simulation distance", () -> o.method_42510().method_41753() + " chunks");
        putSetting(s, "Max framerate", () -> String.valueOf(o.method_42524().method_41753()));
        putSetting(s, "VSync", () -> String.valueOf(o.method_42433().method_41753()));
        // Locale.ROOT keeps the lower-casing the same on every system locale.
        putSetting(s, "Graphics", () -> String.valueOf(o.method_42534().method_41753()).toLowerCase(Locale.ROOT));
        putSetting(s, "Clouds", () -> String.valueOf(o.method_42528().method_41753()).toLowerCase(Locale.ROOT));
        putSetting(s, "Particles", () -> String.valueOf(o.method_42475().method_41753()).toLowerCase(Locale.ROOT));
        putSetting(s, "Smooth lighting", () -> String.valueOf(o.method_41792().method_41753()));
        putSetting(s, "Entity distance", () -> String.valueOf(o.method_42517().method_41753()));
        putSetting(s, "Mipmap levels", () -> String.valueOf(o.method_42563().method_41753()));
        putSetting(s, "Biome blend", () -> String.valueOf(o.method_41805().method_41753()));
        putSetting(s, "GUI scale", () -> String.valueOf(o.method_42474().method_41753()));
        putSetting(s, "Fullscreen", () -> String.valueOf(o.method_42447().method_41753()));

        // Singleplayer flag and current dimension.
        try {
            s.singleplayer = client.method_1542();
            // dimension() returns null instead of throwing, so a null keeps the snapshot's earlier
            // dimension.
            String d = dimension();
            if (d != null) {
                s.dimension = d;
            }
        } catch (Throwable ignored) {
            // keep the previous values
        }
    }

    private static void putSetting(SystemSnapshot s, String label, Supplier<String> value) {
        try {
            // value.get() runs inside the try, so an option that throws adds no entry at all
            // rather than an empty value.
            s.videoSettings.put(label, value.get());
        } catch (Throwable ignored) {
            // a missing option just drops that row.
        }
    }

    @Override
    public String capabilities() {
        return Compat.capabilities();
    }

    @Override
    public String untested() {
        return Compat.untested();
    }
}
