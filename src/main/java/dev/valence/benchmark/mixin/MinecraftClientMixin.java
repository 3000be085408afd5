package dev.valence.benchmark.mixin;

import dev.valence.benchmark.capture.FrameCapture;

import net.minecraft.class_310;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stamps every frame at the head of the client's render method and hands it, with the client world's entity
 * count, to the frame capture. This is the primary frame source; the Fabric render event is the fallback.
 */
@Mixin(class_310.class)
public abstract class MinecraftClientMixin {
    @Inject(method = "render(Z)V", at = @At("HEAD"))
    private void valenceBenchmark$frame(boolean tick, CallbackInfo ci) {
        // Outside a run this guard is the whole cost of carrying the hook; measureOwnOverhead times it.
        if (FrameCapture.isArmed()) {
            class_638 world = class_310.method_1551().field_1687;
            // -1 stands for "no world loaded".
            FrameCapture.onFrameFromMixin(world == null ? -1 : world.method_18120());
        }
    }
}
