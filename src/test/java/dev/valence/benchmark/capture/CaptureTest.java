package dev.valence.benchmark.capture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The capture buffers at their capacity. */
class CaptureTest {
    @Test
    void frameCaptureFreezesWhenFull() {
        FrameCapture.allocate(0);
        FrameCapture.arm();
        for (int i = 0; i < 1030; i++) FrameCapture.onFrame(i);
        assertEquals(1024, FrameCapture.count());
        assertTrue(FrameCapture.saturated());
        assertFalse(FrameCapture.isArmed());
        assertEquals(1, FrameCapture.entities()[0], "the first frame only seeds the stamp");
        assertEquals(1024, FrameCapture.entities()[1023]);
    }

    @Test
    void chunkCaptureCountsWhatDidNotFit() {
        ChunkCapture.allocate(10);
        ChunkCapture.record(500, 200);
        for (int i = 0; i < 1029; i++) ChunkCapture.record(0, 1_000_000);
        assertEquals(1024, ChunkCapture.count());
        assertEquals(6, ChunkCapture.dropped());
        assertEquals(0, ChunkCapture.nanos()[0], "an end before its start is 0, not negative");
    }

    @Test
    void serverCaptureKeepsTheMaximumPastTheBufferAndPairsStartWithEnd() throws InterruptedException {
        ServerCapture.allocate(0, 0, new String[] {"a", "b"});
        ServerCapture.arm();
        ServerCapture.tickEnd();
        assertFalse(ServerCapture.present(), "an end without a start is no tick");
        for (int i = 0; i < 64; i++) {
            ServerCapture.tickStart();
            ServerCapture.tickEnd();
        }
        ServerCapture.tickStart();
        Thread.sleep(30);
        ServerCapture.tickEnd();
        assertEquals(64, ServerCapture.count());
        assertTrue(ServerCapture.maxTickNanos() >= 30_000_000L);
        assertTrue(ServerCapture.present());

        for (int i = 0; i < 20; i++) ServerCapture.recordAux(i, 7, new int[] {i, 2 * i}, null, 2);
        assertEquals(16, ServerCapture.auxCount());
        assertEquals(30, ServerCapture.dimensionChunks()[1][15]);
        assertArrayEquals(new int[] {-1, -1}, new int[] {ServerCapture.dimensionEntities()[0][3], ServerCapture.dimensionEntities()[1][3]});
    }
}
