package dev.valence.benchmark.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The modes of GpuProbe.create; stubs/bin/nvidia-smi is on the tests' PATH. */
class GpuProbeTest {
    @Test
    void offGivesNoProbeAndAnExplicitBackendThatFailsDoesNotFallBack() {
        assertSame(GpuProbe.NONE, GpuProbe.create(" OFF ", 0));
        GpuProbe sysfs = GpuProbe.create("sysfs", 0);
        assertFalse(sysfs.backend().equals("nvidia-smi"));
        sysfs.close();
    }

    @Test
    void autoTakesNvidiaSmiFirst() {
        GpuProbe p = GpuProbe.create(null, 0);
        assertEquals("nvidia-smi", p.backend());
        p.close();
    }

    @Test
    void nvidiaSmiReadingsArePolledAndNotAvailableFieldsAreNaN() throws InterruptedException {
        GpuProbe p = GpuProbe.create(" NVIDIA ", 0);
        assertEquals("nvidia-smi", p.backend());
        GpuSample s = new GpuSample();
        long end = System.nanoTime() + 5_000_000_000L;
        while (!p.poll(s) && System.nanoTime() < end) Thread.sleep(50);
        p.close();
        assertTrue(s.load >= 0 && s.load <= 100, "load " + s.load);
        assertEquals(8192f, s.memTotalMb);
        assertTrue(Float.isNaN(s.powerW), "[N/A] power");
        assertTrue(p.available(), "the last reading is still served");
    }
}
