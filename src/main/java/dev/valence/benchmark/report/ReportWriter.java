package dev.valence.benchmark.report;

import dev.valence.benchmark.ValenceBenchmark;
import dev.valence.benchmark.analysis.FrameStats;
import dev.valence.benchmark.client.Platform;
import dev.valence.benchmark.client.RunData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Builds the {@link ReportBuilder JSON}, embeds it into the HTML template's
 * data placeholder, and writes the finished report to
 * {@code valence-benchmark/} inside the game dir. Failures propagate to the
 * caller.
 */
public final class ReportWriter {

    private static final String TEMPLATE = "/assets/valence-benchmark/report.html";
    private static final String PLACEHOLDER = "__VALENCE_DATA__";
    private static final DateTimeFormatter FILE_STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());

    private ReportWriter() {
    }

    /** The managed drop folder inside the game dir. */
    public static Path outputDir() {
        return Platform.game().gameDir().resolve("valence-benchmark");
    }

    /**
     * Build the report, embed it into the UI template, and write it. When the
     * run's config asks for them, a plain-text twin (.txt) and the raw JSON
     * are written alongside. Returns the HTML path.
     */
    public static Path write(RunData d) throws IOException {
        FrameStats fs = FrameStats.compute(d.frameNanos, d.frameCount, d.frameEntities, d.frameSaturated);
        String json = ReportBuilder.build(d, fs);

        Path dir = outputDir();
        Files.createDirectories(dir);

        // Second-resolution stamp in the system zone, from the run start: two runs started in the
        // same second overwrite each other's files.
        String stamp = FILE_STAMP.format(Instant.ofEpochMilli(d.startedEpochMs));
        Path html = dir.resolve("valence-" + stamp + ".html");
        // Every occurrence of the placeholder is replaced with the JSON as is.
        String page = loadTemplate().replace(PLACEHOLDER, json);
        Files.writeString(html, page, StandardCharsets.UTF_8);

        // The JSON copy is written only when a config exists and asks for it.
        if (d.config != null && d.config.writeJson) {
            Path jsonPath = dir.resolve("valence-" + stamp + ".json");
            Files.writeString(jsonPath, json, StandardCharsets.UTF_8);
        }

        // A null config still writes the text report, unlike the JSON.
        if (d.config == null || d.config.writeTextReport) {
            Path txt = dir.resolve("valence-" + stamp + ".txt");
            Files.writeString(txt, ReportText.build(d, fs), StandardCharsets.UTF_8);
            copyAsLatest(txt, dir.resolve("latest.txt"));
            ValenceBenchmark.LOGGER.info("[Valence] Text report written to {}", txt.toAbsolutePath());
        }

        // Refreshed only after the HTML and optional files are written, so an earlier failure
        // leaves the previous latest.html in place.
        copyAsLatest(html, dir.resolve("latest.html"));

        ValenceBenchmark.LOGGER.info("[Valence] Report written to {}", html.toAbsolutePath());
        return html;
    }

    private static void copyAsLatest(Path source, Path target) {
        try {
            // REPLACE_EXISTING is needed because latest.* already exists after the first run.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // latest.* is a convenience copy; a failed refresh must not fail the report.
            ValenceBenchmark.LOGGER.debug("[Valence] Could not refresh {}", target, e);
        }
    }

    private static String loadTemplate() throws IOException {
        // Absolute path, resolved from the root of the mod's resources.
        try (InputStream in = ReportWriter.class.getResourceAsStream(TEMPLATE)) {
            if (in == null) {
                throw new IOException("Report template " + TEMPLATE + " is missing from the mod jar");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
