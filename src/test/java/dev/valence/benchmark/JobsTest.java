package dev.valence.benchmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.valence.benchmark.client.BenchController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Every job of the mod, tried the way a player does: the stand-in client loads the mod's entrypoint, lines are
 * typed into its command dispatcher, and the chat, the sent commands and the game dir are read back.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    static Path gameDir;
    static class_310 client;
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeAll
    static void launch() throws Exception {
        gameDir = Files.createTempDirectory("valence-game");
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        client = Main.launch(gameDir, new PrintStream(OutputStream.nullOutputStream()));
    }

    static List<String> chat() {
        return client.field_1705.method_1743().lines();
    }

    static List<String> sent() {
        return client.method_1562().sent();
    }

    static void await(String what, BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out waiting for " + what + "; chat: " + chat());
            Thread.sleep(20);
        }
    }

    /** The first chat line after {@code mark} that contains {@code text}. */
    static String awaitChat(int mark, String text, long seconds) throws InterruptedException {
        await("'" + text + "'", () -> chat().stream().skip(mark).anyMatch(l -> l.contains(text)), seconds);
        return chat().stream().skip(mark).filter(l -> l.contains(text)).findFirst().orElseThrow();
    }

    /** Types {@code line} and returns the first chat line after it that contains {@code answer}. */
    static String type(String line, String answer) throws InterruptedException {
        int mark = chat().size();
        client.type(line);
        return awaitChat(mark, answer, 5);
    }

    static void config(String json) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/valence-benchmark.json"), json);
    }

    static void awaitIdle() throws InterruptedException {
        await("idle", () -> BenchController.get().state() == BenchController.State.IDLE, 10);
    }

    static Path reportDir() {
        return gameDir.resolve("valence-benchmark");
    }

    @Test
    @Order(1)
    void loadRegistersTheCommandsAndLogsReady() throws Exception {
        await("the Ready line", () -> log.toString().contains("[Valence] Ready ("), 5);
        assertTrue(log.toString().contains("). /valence bench start"));
        assertEquals("[Valence] No report yet - run /valence bench start first.", type("/valence bench open", "No report yet"));
        type("/valence bench status", "[Valence] Idle.");
    }

    @Test
    @Order(2)
    void worldLoadIsAnnouncedOnceTheChunkCountHoldsStill() throws Exception {
        String line = awaitChat(0, "World loaded in", 15);
        assertTrue(line.matches("\\[Valence] World loaded in \\d+\\.\\d\\d s \\(441 chunks\\)\\."), line);
        assertTrue(log.toString().contains("[Valence] World loaded in"));
    }

    @Test
    @Order(3)
    void worldAnswersTheLastLoadOrThatItIsStillLoading() throws Exception {
        assertTrue(type("/valence world", "Last world load").endsWith(" (441 chunks, minecraft:overworld)."));
        client.type("leave");
        client.type("join");
        long joined = client.ticks();
        await("a tick in the new world", () -> client.ticks() > joined + 1, 5);
        type("/valence world", "World still loading - the chunk counter is still moving.");
    }

    @Test
    @Order(4)
    void startWritesTheDefaultConfigAndStopCancelsTheWarmUp() throws Exception {
        Files.deleteIfExists(gameDir.resolve("config/valence-benchmark.json"));
        type("/valence bench start", "Warming up for 5s, then measuring for 10:00.");
        assertTrue(Files.readString(gameDir.resolve("config/valence-benchmark.json")).contains("\"durationSeconds\": 600"));
        type("/valence bench stop", "Warm-up cancelled.");
        awaitIdle();
        type("/valence bench stop", "No benchmark is running.");
    }

    @Test
    @Order(5)
    void startEndsInACompleteReport() throws Exception {
        config("{\"durationSeconds\": 2, \"warmupSeconds\": 0, \"worldLoadQuiescenceSeconds\": 1}");
        int mark = chat().size();
        type("/valence bench start", "Warming up for 0s, then measuring for 0:05.");
        type("/valence bench start", "A benchmark is already warming up.");
        awaitChat(mark, "Benchmark started - 0:05.", 15);
        type("/valence bench start", "A benchmark is already running.");
        assertTrue(type("/valence bench status", "Running:").matches(".*Running: 0:0\\d elapsed, 0:0\\d left, [\\d,]+ frames, 0 chunks\\."));
        type("/valence scene entities 5", "Not while a benchmark is running.");
        awaitChat(mark, "Report ready.", 20);

        Path html = Files.list(reportDir()).filter(p -> p.toString().endsWith(".html") && !p.endsWith("latest.html"))
                .findFirst().orElseThrow();
        String stamp = html.getFileName().toString().replace(".html", "");
        awaitChat(mark, "-> " + stamp + ".html <" + html.toAbsolutePath() + ">", 5);
        awaitChat(mark, "-> " + stamp + ".txt <", 5);
        for (String f : List.of(".json", ".txt", "-golden-start.png", "-golden-end.png")) {
            await(stamp + f, () -> Files.exists(reportDir().resolve(stamp + f)), 5);
        }
        assertEquals(Files.readString(html), Files.readString(reportDir().resolve("latest.html")));
        assertTrue(Files.readString(reportDir().resolve("latest.txt")).matches("(?s).* Status +complete\n.*"));

        String page = Files.readString(html);
        assertFalse(page.contains("__VALENCE_DATA__"));
        String embedded = page.substring(page.indexOf("const DATA = ") + 13, page.indexOf(";\n", page.indexOf("const DATA = ")));
        JsonObject r = JsonParser.parseString(Files.readString(reportDir().resolve(stamp + ".json"))).getAsJsonObject();
        assertEquals(r, JsonParser.parseString(embedded));

        // What the run measured, section by section.
        JsonObject meta = r.getAsJsonObject("meta");
        assertTrue(meta.get("complete").getAsBoolean());
        assertEquals(5, meta.get("plannedSec").getAsInt());
        assertEquals("fabric-render-event", meta.get("frameSource").getAsString());
        assertEquals(stamp + "-golden-start.png", meta.get("goldenStart").getAsString());
        assertTrue(meta.get("overheadArmedNs").getAsDouble() > 0);
        assertTrue(r.getAsJsonObject("fps").get("frames").getAsInt() > 100);
        assertEquals(24, r.getAsJsonObject("fps").get("entityMax").getAsInt());
        assertEquals(441, r.getAsJsonObject("chunks").get("loadedPeak").getAsInt());
        assertTrue(r.getAsJsonObject("entities").getAsJsonArray("t").size() > 0);
        assertEquals("Minecraft (stand-in)", r.getAsJsonObject("system").getAsJsonArray("mods").get(1).getAsJsonObject()
                .get("name").getAsString());
        assertEquals("10 chunks", r.getAsJsonObject("system").getAsJsonObject("video").get("Render distance").getAsString());
        assertTrue(r.getAsJsonObject("cpu").getAsJsonArray("system").size() >= 4);
        assertEquals("nvidia-smi", r.getAsJsonObject("gpu").get("backend").getAsString());
        assertFalse(r.getAsJsonObject("gpu").get("avgLoad").isJsonNull());
        assertFalse(r.getAsJsonObject("memory").get("heapAfterGcMb").isJsonNull());
        JsonObject server = r.getAsJsonObject("server");
        assertTrue(server.get("present").getAsBoolean());
        assertTrue(server.get("ticks").getAsInt() >= 80);
        assertEquals(625, server.get("peakLoadedChunks").getAsInt());
        assertEquals(3, server.getAsJsonArray("dimensions").size());
    }

    @Test
    @Order(6)
    void statusAndOpenLinkTheLastReport() throws Exception {
        awaitIdle();
        Path last = BenchController.get().lastReport();
        int mark = chat().size();
        client.type("/valence bench");
        awaitChat(mark, "[Valence] Idle.", 5);
        awaitChat(mark, "[Valence] Last world load:", 5);
        awaitChat(mark, "[Valence] Open the last report <" + last.toAbsolutePath() + ">", 5);
        type("/valence bench open", "[Valence] Open " + last.getFileName() + " <" + last.toAbsolutePath() + ">");
    }

    @Test
    @Order(7)
    void stopDuringARunGivesAPartialReport() throws Exception {
        Path previous = BenchController.get().lastReport();
        int mark = chat().size();
        client.type("/valence bench start");
        awaitChat(mark, "Benchmark started", 15);
        type("/valence bench stop", "the report will be marked partial.");
        awaitChat(mark, "Report ready.", 20);
        Path html = BenchController.get().lastReport();
        assertFalse(html.equals(previous));
        Path json = html.resolveSibling(html.getFileName().toString().replace(".html", ".json"));
        assertFalse(JsonParser.parseString(Files.readString(json)).getAsJsonObject().getAsJsonObject("meta")
                .get("complete").getAsBoolean());
        assertTrue(Files.readString(reportDir().resolve("latest.txt")).contains("PARTIAL - stopped before the end"));
    }

    @Test
    @Order(8)
    void sceneSendsTwentySummonsATickThenClears() throws Exception {
        awaitIdle();
        int mark = sent().size();
        int chatMark = chat().size();
        type("/valence scene entities 45 pig 8", "45 pig on a ring at 8.0 blocks, NoAI. Summoning...");
        awaitChat(chatMark, "Scene ready.", 5);
        List<String> summons = sent().subList(mark, mark + 45);
        assertTrue(summons.stream().allMatch(s -> s.matches("\\d+ summon pig \\S+ 64\\.00 \\S+ \\{NoAI:1b,.*\"valence_bench\"]}")));
        Map<String, Long> perTick = summons.stream().collect(Collectors.groupingBy(s -> s.split(" ")[0], Collectors.counting()));
        assertEquals(List.of(5L, 20L, 20L), perTick.values().stream().sorted().collect(Collectors.toList()));

        type("/valence scene clear", "Removing the scene entities...");
        await("the kill command", () -> sent().get(sent().size() - 1).endsWith(" kill @e[tag=valence_bench]"), 5);
    }

    @Test
    @Order(9)
    void refusals() throws Exception {
        awaitIdle();
        type("/valence scene entities 2000", "2000 minecraft:zombie on a ring at 16.0 blocks");
        assertTrue(type("/valence bench start", "The scene is still being built (").endsWith(" commands left)."));
        client.type("/valence scene clear");
        type("/valence scene entities 0", "Integer must not be less than 1, found 0");

        client.type("leave");
        type("/valence bench start", "Join a world first - the chunk and entity metrics need one.");
        type("/valence scene entities 5", "You need to be in a world to build a scene.");
        client.type("join");
    }
}
