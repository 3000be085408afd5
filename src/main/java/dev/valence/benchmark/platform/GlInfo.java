package dev.valence.benchmark.platform;

import dev.valence.benchmark.capture.SystemSampler;

import java.lang.reflect.Field;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * Which GPU renders the frames, and how much video memory it has.
 *
 * <p>Nothing here is Minecraft API; it talks to OpenGL directly.
 */
public final class GlInfo {
    private GlInfo() {}

    /**
     * Query tokens of GL_NVX_gpu_memory_info. They are valid only where hasNvxMemoryInfo() is
     * true.
     */
    private static final int GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX = 0x9047;
    private static final int GPU_MEMORY_INFO_TOTAL_AVAILABLE_MEMORY_NVX = 0x9048;
    private static final int GPU_MEMORY_INFO_CURRENT_AVAILABLE_VIDMEM_NVX = 0x9049;

    /**
     * Null means not probed yet. Once set, it is never reset to null.
     */
    private static Boolean nvxSupported;

    public static String renderer() {
        return str(GL11.GL_RENDERER);
    }

    public static String vendor() {
        return str(GL11.GL_VENDOR);
    }

    public static String version() {
        return str(GL11.GL_VERSION);
    }

    /**
     * A null string and any thrown error both yield "unknown", so callers never see null.
     */
    private static String str(int name) {
        try {
            String s = GL11.glGetString(name);
            return s == null ? "unknown" : s;
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /**
     * True when the GL_NVX_gpu_memory_info extension is present. Probed once from the GL capabilities
     * object and cached.
     */
    public static boolean hasNvxMemoryInfo() {
        Boolean cached = nvxSupported;
        if (cached != null) return cached;
        boolean ok = false;
        try {
            Object caps = GL.getCapabilities();
            // Read by reflection on the capabilities object. A missing field or any other failure
            // leaves ok false.
            Field f = caps.getClass().getField("GL_NVX_gpu_memory_info");
            ok = f.getBoolean(caps);
        } catch (Throwable ignored) {
        }
        // Cached even when false, so a failed probe is never repeated.
        nvxSupported = ok;
        return ok;
    }

    /**
     * Reads the card's total and current free video memory and feeds them into the system sampler.
     */
    public static void publishVram() {
        if (!hasNvxMemoryInfo()) return;
        try {
            int total = GL11.glGetInteger(GPU_MEMORY_INFO_TOTAL_AVAILABLE_MEMORY_NVX);
            int free = GL11.glGetInteger(GPU_MEMORY_INFO_CURRENT_AVAILABLE_VIDMEM_NVX);
            // A non-positive total is ignored, and the sampler keeps whatever values it held
            // before. The extension reports values in KiB.
            if (total > 0) {
                SystemSampler.glVramTotalKb = total;
                SystemSampler.glVramFreeKb = free;
            }
        } catch (Throwable ignored) {
            // This driver advertises the extension but does not implement it. Stop asking.
            nvxSupported = Boolean.FALSE;
        }
    }

    /** The card's total dedicated video memory in KiB, or {@code -1} if this driver has no way to say. */
    public static long dedicatedVramKb() {
        if (!hasNvxMemoryInfo()) return -1L;
        try {
            // The int result is widened to long. Only a missing extension or a thrown error gives
            // -1.
            return GL11.glGetInteger(GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX);
        } catch (Throwable t) {
            return -1L;
        }
    }
}
