package dev.valence.benchmark.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.valence.benchmark.analysis.FrameStats;
import dev.valence.benchmark.client.BenchConfig;
import dev.valence.benchmark.client.RunData;

import org.junit.jupiter.api.Test;

class ReportBuilderTest {

    @Test
    void smallRunGivesJsonThatParses() {
        RunData d = new RunData();
        d.config = new BenchConfig();
        d.frameNanos = new long[] {16_000_000L, 17_000_000L, 15_000_000L, 40_000_000L};
        d.frameEntities = new int[] {10, 12, -1, 14};
        d.frameCount = 4;
        d.actualDurationSec = 0.088;
        d.plannedDurationSec = 5;
        d.capabilities = "quote \" and </script>";

        FrameStats fs = FrameStats.compute(d.frameNanos, d.frameCount, d.frameEntities, false);
        String json = ReportBuilder.build(d, fs);

        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        assertEquals(4, o.getAsJsonObject("fps").get("frames").getAsInt());
        assertEquals("quote \" and </script>", o.getAsJsonObject("meta").get("capabilities").getAsString());
        assertTrue(o.getAsJsonObject("worldLoad").get("seconds").isJsonNull(), "an unmeasured value is null");
        assertTrue(!json.contains("</script>"), "a string cannot close the page's script element");
    }
}
