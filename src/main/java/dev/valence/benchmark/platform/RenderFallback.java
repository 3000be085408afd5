package dev.valence.benchmark.platform;

import dev.valence.benchmark.ValenceBenchmark;
import dev.valence.benchmark.capture.FrameCapture;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_310;

/**
 * A second, event-driven source of frame stamps, fed only while the render mixin stays silent.
 *
 * <p>The same class compiles everywhere; a {@link LinkageError} while registering simply means this
 * version lacks that hook, and the next candidate is tried.
 */
public final class RenderFallback {
    private RenderFallback() {}

    private enum Source { WORLD_RENDER, HUD_RENDER }

    /**
     * Set only after a registration succeeds. Nothing ever clears it.
     */
    private static boolean claimed;

    /**
     * Claims the first source that registers: world-render completion first, the HUD callback second. At
     * most one fed source: two would count every frame twice.
     */
    public static void install() {
        try {
            // Returning after the first success keeps at most one source fed. The order gives
            // world-render completion priority over the HUD.
            if (register(Source.WORLD_RENDER)) return;
            if (register(Source.HUD_RENDER)) return;
            ValenceBenchmark.LOGGER.info("[Valence] No fallback frame source on this Minecraft version - "
                    + "the render mixin is the only frametime tap. The warm-up self-check will refuse to "
                    + "start a run if it does not fire, so this cannot produce an empty report.");
        } catch (Throwable ignored) {
            // The fallback is strictly optional; its installation may never be able to break the mod.
        }
    }

    /** True once a fallback source has been registered. */
    public static boolean active() {
        return claimed;
    }

    private static boolean register(Source source) {
        try {
            switch (source) {
                // A hook missing from this version throws here, at registration, not when the
                // event fires.
                case WORLD_RENDER -> WorldRenderEvents.END.register(context -> feed());
                case HUD_RENDER -> HudRenderCallback.EVENT.register((drawContext, tickDelta) -> feed());
            }
        } catch (Throwable t) {
            // A LinkageError here means this version removed the hook - exactly the case to skip, quietly.
            return false;
        }
        // Reached only when the switch did not throw.
        claimed = true;
        ValenceBenchmark.LOGGER.info("[Valence] Fallback frame source: {}", source);
        return true;
    }

    /**
     * Yields to the primary mixin as soon as it is active, so a version where both hooks exist does not
     * double-count a frame.
     */
    private static void feed() {
        // Checked on every frame, so the fallback goes silent as soon as the mixin starts
        // reporting.
        if (!FrameCapture.isArmed() || FrameCapture.mixinActive()) return;
        var world = class_310.method_1551().field_1687;
        // -1 stands for "no world loaded".
        FrameCapture.onFrameFromEvent(world == null ? -1 : world.method_18120());
    }
}
