/*
 * Times the client's chunk-loading method: the HEAD injection stamps System.nanoTime into a field
 * added to the handler, and the RETURN injection passes that start and the current time to
 * ChunkCapture.record, both only while the capture is armed.
 */
package dev.valence.benchmark.mixin;

import dev.valence.benchmark.capture.ChunkCapture;

import net.minecraft.class_634;
import net.minecraft.class_6603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Times the client's chunk load handler from entry to return and hands each duration to the chunk capture.
 */
@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerMixin {
    /**
     * Pending start stamp; 0 means no armed start is open.
     */
    @Unique private long valenceBenchmark$chunkStart;

    @Inject(
            method = "loadChunk(IILnet/minecraft/network/packet/s2c/play/ChunkData;)V",
            at = @At("HEAD")
    )
    private void valenceBenchmark$chunkBegin(int x, int z, class_6603 data, CallbackInfo ci) {
        if (ChunkCapture.isArmed()) {
            valenceBenchmark$chunkStart = System.nanoTime();
        }
    }

    @Inject(
            method = "loadChunk(IILnet/minecraft/network/packet/s2c/play/ChunkData;)V",
            at = @At("RETURN")
    )
    private void valenceBenchmark$chunkEnd(int x, int z, class_6603 data, CallbackInfo ci) {
        // A zero start means the load began before the capture was armed, so no partial duration
        // is recorded.
        if (ChunkCapture.isArmed() && valenceBenchmark$chunkStart != 0L) {
            ChunkCapture.record(valenceBenchmark$chunkStart, System.nanoTime());
            // Cleared so the next return cannot reuse this start.
            valenceBenchmark$chunkStart = 0L;
        }
    }
}
