/*
 * Invokes the mixin handler methods by reflection, with the arguments the woven injection would
 * pass, and checks what reaches ChunkCapture and FrameCapture. Both capture classes are driven
 * through static calls, so each test allocates before it arms and then checks counts and flags.
 * Null is passed for the packet-data and CallbackInfo arguments, so these tests only pass while
 * the handlers record without reading them.
 */
package dev.valence.benchmark.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valence.benchmark.capture.ChunkCapture;
import dev.valence.benchmark.capture.FrameCapture;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import net.minecraft.class_310;
import net.minecraft.class_6603;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The mixins' handlers, called the way the woven code would call them. */
class MixinsTest {
    /**
     * getDeclaredMethod finds the handler whatever its visibility, and setAccessible lets invoke
     * reach it even when it is not public.
     */
    static Method handler(Class<?> mixin, String name, Class<?>... types) throws Exception {
        Method m = mixin.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    @Test
    void chunkLoadIsTimedOnlyFromAStartStampedWhileArmed() throws Exception {
        // An empty anonymous subclass gives an instance to call the handlers on.
        ClientPlayNetworkHandlerMixin handler = new ClientPlayNetworkHandlerMixin() { };
        Method begin = handler(ClientPlayNetworkHandlerMixin.class, "valenceBenchmark$chunkBegin",
                int.class, int.class, class_6603.class, CallbackInfo.class);
        Method end = handler(ClientPlayNetworkHandlerMixin.class, "valenceBenchmark$chunkEnd",
                int.class, int.class, class_6603.class, CallbackInfo.class);
        ChunkCapture.allocate(0);

        // This start is stamped before arm(), so the end that follows arming must not produce a
        // sample.
        begin.invoke(handler, 0, 0, null, null);
        ChunkCapture.arm();
        end.invoke(handler, 0, 0, null, null);
        assertEquals(0, ChunkCapture.count(), "a start before arming is not recorded");

        begin.invoke(handler, 1, 0, null, null);
        end.invoke(handler, 1, 0, null, null);
        // Chunk (2, 0) ends without a begin, so only the (1, 0) pair counts, giving 1.
        end.invoke(handler, 2, 0, null, null);
        assertEquals(1, ChunkCapture.count(), "a return without a start is skipped");
    }

    @Test
    void renderHeadFeedsFramesOnlyWhileArmedAndSilencesTheEventPath() throws Exception {
        class_310.start(new PrintStream(OutputStream.nullOutputStream()));
        MinecraftClientMixin client = new MinecraftClientMixin() { };
        Method frame = handler(MinecraftClientMixin.class, "valenceBenchmark$frame", boolean.class, CallbackInfo.class);
        FrameCapture.allocate(0);

        frame.invoke(client, true, null);
        frame.invoke(client, true, null);
        // Calls made before arming leave the mixin path inactive.
        assertFalse(FrameCapture.mixinActive());

        FrameCapture.arm();
        for (int i = 0; i < 3; i++) frame.invoke(client, true, null);
        assertTrue(FrameCapture.mixinActive());
        assertEquals(2, FrameCapture.count());
        assertEquals(-1, FrameCapture.entities()[0], "no world loaded");
        FrameCapture.onFrameFromEvent(5);
        assertEquals(2, FrameCapture.count(), "the fallback yields to the mixin");
    }
}
