package dev.valence.benchmark.analysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FrameStatsTest {
    static final long MS = 1_000_000L;

    @Test
    void summaryPercentilesLowsAndStutters() {
        long[] nanos = {10 * MS, 10 * MS, 10 * MS, 10 * MS, 50 * MS, 10 * MS, 10 * MS, 10 * MS, 10 * MS, 10 * MS};
        FrameStats s = FrameStats.compute(nanos, 10, null, false);
        assertEquals(71.43, s.avgFps, 0.01);
        assertEquals(14.0, s.avgMs, 1e-9);
        assertEquals(12.0, s.stdDevMs, 1e-9);
        assertEquals(20.0, s.minFps, 1e-9);
        assertEquals(100.0, s.maxFps, 1e-9);
        assertEquals(10.0, s.p50Ms, 1e-9);
        assertEquals(32.0, s.p95Ms, 1e-9);
        assertEquals(46.4, s.p99Ms, 1e-9);
        assertEquals(20.0, s.low1Fps, 1e-9);
        assertEquals(1000.0 / 46.4, s.p1Fps, 1e-9);
        assertEquals(80.0 / 9, s.avgConsecutiveDeltaMs, 1e-9);
        assertEquals(1, s.stutters);
        assertEquals(40.0, s.stutterTimeLostMs, 1e-9);
        assertEquals(1, s.over16_7);
        assertEquals(1, s.over33_3);
        assertEquals(0, s.over50, "50 ms is not over 50 ms");
        // 80 bins up to 1.5 x p99 = 69.6 ms.
        assertEquals(9, s.histCount[11]);
        assertEquals(1, s.histCount[57]);
        assertEquals(0, s.histOverflow);
        assertEquals(1, s.seconds);
        assertEquals(71.4, s.secAvgFps[0], 1e-9);
        assertEquals(20.0, s.secMinFps[0], 1e-9);
        assertEquals(50.0, s.envMaxMs[4], 1e-9);
        assertTrue(Double.isNaN(s.entityAvg));
        assertTrue(Double.isNaN(s.secEntities[0]));
        assertEquals(0, s.entBins);
    }

    @Test
    void perSecondBucketsAndFpsByEntityCount() {
        long[] nanos = new long[150];
        int[] entities = new int[150];
        for (int i = 0; i < 150; i++) {
            nanos[i] = i < 100 ? 10 * MS : 20 * MS;
            entities[i] = i < 100 ? 100 : 200;
        }
        FrameStats s = FrameStats.compute(nanos, 150, entities, false);
        // A frame ending on a whole second opens the next bucket.
        assertArrayEquals(new double[] {100.0, 50.5, 50.0}, s.secAvgFps, 1e-9);
        assertArrayEquals(new double[] {100.0, 198.0, 200.0}, s.secEntities, 1e-9);
        assertEquals(24, s.entBins);
        assertEquals(100, s.entBinFrames[0]);
        assertEquals(50, s.entBinFrames[23]);
        assertEquals(100.0, s.entBinFps[0], 1e-9);
        assertEquals(50.0, s.entBinFps[23], 1e-9);
        assertTrue(Double.isNaN(s.entBinFps[10]), "an empty bin is no measurement");
        assertEquals(102.1, s.entBinCount[0], 1e-9);
    }

    @Test
    void noFrameOneFrameAndOneEntityCount() {
        for (int n = 0; n <= 1; n++) {
            FrameStats s = FrameStats.compute(new long[] {10 * MS}, n, null, false);
            assertEquals(n, s.frames);
            assertTrue(Double.isNaN(s.avgFps) && Double.isNaN(s.p99Ms) && Double.isNaN(s.low1Fps));
            assertEquals(0, s.secAvgFps.length + s.envAvgMs.length + s.histCount.length);
        }
        assertTrue(Double.isNaN(Stats.percentile(new long[0], 0, 0.5)));
        assertEquals(7.0, Stats.percentile(new long[] {7}, 1, 0.99));

        FrameStats s = FrameStats.compute(new long[] {10 * MS, 10 * MS, 20 * MS}, 3, new int[] {7, -1, 7}, false);
        assertEquals(1, s.entBins);
        assertArrayEquals(new double[] {7}, s.entBinCount);
        assertArrayEquals(new int[] {2}, s.entBinFrames, "a frame without an entity sample is left out");
        assertEquals(2, s.entityFrames);
        assertArrayEquals(new double[] {66.7}, s.entBinFps, 1e-9);
    }
}
