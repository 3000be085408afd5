/*
 * Fills RunData by hand and renders it as JSON with ReportBuilder and as plain text with
 * ReportText. It checks how both show data that is absent, partial or marked as not measured. The
 * JSON is parsed back with Gson, so nulls and empty arrays are checked by structure. The text is
 * checked with substring and regex matches. Both renderers take the same FrameStats, which
 * frames() computes from the run's frame fields.
 */
package dev.valence.benchmark.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.valence.benchmark.analysis.FrameStats;
import dev.valence.benchmark.client.BenchConfig;
import dev.valence.benchmark.client.RunData;

import org.junit.jupiter.api.Test;

/** ReportBuilder's JSON and ReportText's file for runs that lack parts. */
class ReportTest {
    static FrameStats frames(RunData d) {
        return FrameStats.compute(d.frameNanos, d.frameCount, d.frameEntities, d.frameSaturated);
    }

    @Test
    void partialRunWithNoFramesServerSamplerOrConfig() {
        // Apart from an empty frame array and a duration, the fields keep their RunData defaults,
        // so config, server data and samples are left unset.
        RunData d = new RunData();
        d.frameNanos = new long[0];
        d.actualDurationSec = 1.5;
        FrameStats fs = frames(d);

        JsonObject r = JsonParser.parseString(ReportBuilder.build(d, fs)).getAsJsonObject();
        assertFalse(r.getAsJsonObject("meta").get("complete").getAsBoolean());
        assertTrue(r.getAsJsonObject("meta").get("goldenStart").isJsonNull());
        // The JSON still carries a quiescence window of 3 here, although no config is set.
        assertEquals(3, r.getAsJsonObject("worldLoad").get("quiescenceSec").getAsInt());
        assertEquals(0, r.getAsJsonObject("system").size());
        assertTrue(r.getAsJsonObject("fps").get("avg").isJsonNull());
        assertEquals(0, r.getAsJsonObject("fps").getAsJsonObject("sec").getAsJsonArray("t").size());
        assertTrue(r.getAsJsonObject("chunks").get("p99Ms").isJsonNull());
        assertEquals(0, r.getAsJsonObject("cpu").getAsJsonArray("system").size());
        assertTrue(r.getAsJsonObject("memory").get("heapAfterGcMb").isJsonNull());
        assertEquals("none", r.getAsJsonObject("gpu").get("backend").getAsString());
        JsonObject server = r.getAsJsonObject("server");
        assertFalse(server.get("present").getAsBoolean());
        assertTrue(server.get("avgMspt").isJsonNull());
        assertEquals(0, server.getAsJsonArray("dimensions").size());

        String text = ReportText.build(d, fs);
        assertTrue(text.contains("PARTIAL - stopped before the end"));
        // (?s) lets .* span lines and " +" allows any column padding, so each pattern finds one
        // labelled line anywhere in the report.
        assertTrue(text.matches("(?s).* Load to quiescence +not measured\n.*"));
        assertTrue(text.matches("(?s).* Server ticks +none \\(multiplayer run\\)\n.*"));
        assertTrue(text.matches("(?s).* Samples +none\n.*"));
        // With an empty system object, the MACHINE section is left out of the text entirely.
        assertFalse(text.contains("MACHINE"));
    }

    @Test
    void warningsStringsAndPerDimensionArraysThatAreMissing() {
        RunData d = new RunData();
        d.config = new BenchConfig();
        d.complete = true;
        d.actualDurationSec = 0.1;
        d.frameNanos = new long[] {16_000_000L, 17_000_000L, 15_000_000L, 40_000_000L};
        d.frameCount = 4;
        d.frameSaturated = true;
        d.chunkDropped = 3;
        d.maxTickGapMs = 2500;
        // A quote and a closing script tag check two things: the JSON can be embedded in a page
        // without ending its script element, and it still parses back to the same string.
        d.capabilities = "quote \" and </script>";
        d.serverPresent = true;
        // For ticks of 40 and 60 ms, both are over 20 and 33 ms but only 60 is over 50. That one
        // tick overruns a 50 ms budget by 10 ms.
        d.serverTickNanos = new long[] {40_000_000L, 60_000_000L};
        d.serverTickCount = 2;
        d.serverMaxTickNanos = 60_000_000L;
        d.srvAuxOffsetMs = new int[] {1000};
        d.srvAuxChunks = new int[] {5};
        // -1 marks an entity count that was not measured, and the JSON turns it into null.
        d.srvAuxEntities = new int[] {-1};
        d.srvAuxCount = 1;
        d.srvDimNames = new String[] {"minecraft:overworld", "minecraft:the_end"};
        // Only the first of the two dimensions has a chunk row, and neither has entities. So
        // the_end gets an empty series, peakChunks -1, and n/a in the text.
        d.srvDimChunks = new int[][] {{5}};
        d.srvDimEntities = null;
        FrameStats fs = frames(d);

        String json = ReportBuilder.build(d, fs);
        assertFalse(json.contains("</script>"), "a string cannot end the page's script element");
        JsonObject r = JsonParser.parseString(json).getAsJsonObject();
        assertEquals("quote \" and </script>", r.getAsJsonObject("meta").get("capabilities").getAsString());
        assertTrue(r.getAsJsonObject("meta").get("frameBufferSaturated").getAsBoolean());
        JsonObject server = r.getAsJsonObject("server");
        assertEquals(1, server.get("ticksOver50").getAsInt());
        assertEquals(10.0, server.get("timeOverBudgetMs").getAsDouble());
        assertTrue(server.getAsJsonArray("entities").get(0).isJsonNull(), "-1 is not measured");
        JsonArray dims = server.getAsJsonArray("dimensions");
        assertEquals(5, dims.get(0).getAsJsonObject().get("peakChunks").getAsInt());
        assertEquals(0, dims.get(1).getAsJsonObject().getAsJsonArray("chunks").size());
        assertEquals(-1, dims.get(1).getAsJsonObject().get("peakChunks").getAsInt());

        String text = ReportText.build(d, fs);
        assertTrue(text.contains("frame buffer saturated, recording stopped before the end"));
        assertTrue(text.contains("3 chunk events were not recorded"));
        assertTrue(text.contains("2.5 s gap between two client ticks"));
        // 0.09 s agrees with the 88 ms sum of the four frame times (16 + 17 + 15 + 40), not with
        // the 0.1 s actualDurationSec.
        assertTrue(text.matches("(?s).* Actually recorded +0\\.09 s .*"));
        assertTrue(text.matches("(?s).*minecraft:the_end +n/a +n/a *\n.*"));
        assertTrue(text.matches("(?s).* Ticks over 20 / 33 / 50 ms +2 / 2 / 1\n.*"));
    }
}
