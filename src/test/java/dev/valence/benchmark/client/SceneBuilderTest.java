package dev.valence.benchmark.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valence.benchmark.FakeGame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SceneBuilderTest {
    final List<String> sent = new ArrayList<>();
    final Map<String, Function<Object[], Object>> answers = new HashMap<>();
    FakeGame fake;
    boolean inWorld = true;
    int failAfter = Integer.MAX_VALUE;
    boolean unsupported;

    @BeforeEach
    void install() {
        answers.put("playerPosition", a -> {
            double[] out = (double[]) a[0];
            out[0] = 100;
            out[1] = 64;
            out[2] = -20;
            return inWorld;
        });
        answers.put("canSendCommands", a -> inWorld);
        answers.put("sendCommand", a -> sent.size() < failAfter && sent.add((String) a[0]));
        answers.put("commandsUnsupported", a -> unsupported);
        fake = new FakeGame(answers);
        Platform.install(fake.game);
    }

    @AfterEach
    void drop() {
        SceneBuilder.cancel();
    }

    @Test
    void ringIsSpacedAroundThePlayerAndSentTwentyATick() {
        assertEquals(40, SceneBuilder.summonRing(fake.game, 40, "pig", 10));
        SceneBuilder.onClientTick(fake.game);
        assertEquals(20, sent.size());
        assertEquals(20, SceneBuilder.pending());
        assertTrue(sent.get(0).startsWith("summon pig 110.00 64.00 -20.00 {NoAI:1b,"), sent.get(0));
        // The eleventh of 40 is a quarter of the way round.
        assertTrue(sent.get(10).startsWith("summon pig 100.00 64.00 -10.00 {"), sent.get(10));
        SceneBuilder.onClientTick(fake.game);
        assertEquals(40, sent.size());
        assertEquals(List.of("Scene ready."), fake.said);
    }

    @Test
    void aFailedSendDropsTheRestAndSaysWhy() {
        failAfter = 3;
        SceneBuilder.summonRing(fake.game, 10, "pig", 5);
        SceneBuilder.onClientTick(fake.game);
        assertEquals(3, sent.size());
        assertEquals(0, SceneBuilder.pending());
        assertTrue(fake.said.get(0).startsWith("A scene command could not be sent"));

        unsupported = true;
        SceneBuilder.summonRing(fake.game, 10, "pig", 5);
        SceneBuilder.onClientTick(fake.game);
        assertTrue(fake.said.get(1).startsWith("Scene building is not available on this Minecraft version"));
    }

    @Test
    void leavingTheWorldClearsTheQueueAndClearReplacesIt() {
        SceneBuilder.summonRing(fake.game, 30, "pig", 5);
        SceneBuilder.clear(fake.game);
        SceneBuilder.onClientTick(fake.game);
        assertEquals(List.of("kill @e[tag=valence_bench]"), sent);

        SceneBuilder.summonRing(fake.game, 30, "pig", 5);
        inWorld = false;
        SceneBuilder.onClientTick(fake.game);
        assertEquals(0, SceneBuilder.pending());
        assertEquals(1, sent.size());
        assertEquals(-1, SceneBuilder.summonRing(fake.game, 30, "pig", 5));
        assertEquals("You need to be in a world to build a scene.", fake.said.get(fake.said.size() - 1));
    }
}
