package dev.valence.benchmark.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valence.benchmark.FakeGame;
import dev.valence.benchmark.game.Game;

import java.util.Map;

import org.junit.jupiter.api.Test;

class WorldLoadTrackerTest {
    Object world = new Object();
    int chunks;
    final Game game = new FakeGame(Map.of("worldToken", a -> world, "loadedChunkCount", a -> chunks,
            "dimension", a -> "minecraft:the_nether")).game;

    void ticksFor(long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1_000_000L;
        while (System.nanoTime() < end) {
            WorldLoadTracker.onClientTick(game, 1);
            Thread.sleep(20);
        }
    }

    @Test
    void settlesOnceTheCountHoldsForTheWindowAndResetsOnANewWorld() throws InterruptedException {
        for (int c = 9; c <= 90; c += 9) {
            chunks = c;
            ticksFor(50);
        }
        assertTrue(WorldLoadTracker.inProgress());
        ticksFor(500);
        assertFalse(WorldLoadTracker.settled(), "the window is one second");
        ticksFor(700);
        assertTrue(WorldLoadTracker.settled());
        assertTrue(WorldLoadTracker.consumeJustSettled());
        assertFalse(WorldLoadTracker.consumeJustSettled(), "announced once");
        assertEquals(90, WorldLoadTracker.chunksAtQuiescence());
        assertEquals("minecraft:the_nether", WorldLoadTracker.dimension());
        // The time ends at the last change, not at the end of the window.
        assertTrue(WorldLoadTracker.loadSeconds() > 0.4 && WorldLoadTracker.loadSeconds() < 1.2, "" + WorldLoadTracker.loadSeconds());

        world = new Object();
        WorldLoadTracker.onClientTick(game, 1);
        assertFalse(WorldLoadTracker.settled());
        assertTrue(Double.isNaN(WorldLoadTracker.loadSeconds()));
        assertTrue(WorldLoadTracker.inProgress());

        world = null;
        WorldLoadTracker.onClientTick(game, 1);
        assertFalse(WorldLoadTracker.inProgress());
    }

    @Test
    void aCountStuckAtZeroNeverSettles() throws InterruptedException {
        chunks = 0;
        ticksFor(1300);
        assertFalse(WorldLoadTracker.settled());
        assertTrue(WorldLoadTracker.inProgress());
    }
}
