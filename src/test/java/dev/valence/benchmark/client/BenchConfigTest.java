package dev.valence.benchmark.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valence.benchmark.FakeGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BenchConfigTest {
    @TempDir
    Path dir;
    Path file;

    @BeforeEach
    void install() {
        Platform.install(new FakeGame(Map.of("configDir", a -> dir.resolve("config"))).game);
        file = dir.resolve("config/valence-benchmark.json");
    }

    @Test
    void missingEmptyOrMalformedFilesGiveTheDefaultsAndAreRewritten() throws Exception {
        for (String content : new String[] {null, "", "{ durationSeconds: "}) {
            if (content != null) Files.writeString(file, content);
            BenchConfig c = BenchConfig.load();
            assertEquals(600, c.durationSeconds);
            assertEquals("auto", c.gpuProbe);
            assertTrue(Files.readString(file).contains("\"warmupSeconds\": 5"), "file after " + content);
        }
    }

    @Test
    void valuesFromTheFileAreClampedAndAbsentKeysKeepTheirDefaults() throws Exception {
        Files.createDirectories(file.getParent());
        String edited = "{\"durationSeconds\": 2, \"warmupSeconds\": -4, \"chunkEventCapacity\": 99999999,"
                + " \"gpuProbe\": \" \", \"writeJson\": false}";
        Files.writeString(file, edited);
        BenchConfig c = BenchConfig.load();
        assertEquals(5, c.durationSeconds);
        assertEquals(0, c.warmupSeconds);
        assertEquals(5_000_000, c.chunkEventCapacity);
        assertEquals("auto", c.gpuProbe);
        assertEquals(false, c.writeJson);
        assertEquals(3, c.worldLoadQuiescenceSeconds);
        assertEquals(edited, Files.readString(file), "a readable file is left as the player wrote it");
    }
}
