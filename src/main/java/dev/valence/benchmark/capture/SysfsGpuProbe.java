/*
 * Samples one Linux DRM card's load, VRAM, temperature and power by reading small sysfs text
 * files. tryCreate checks the OS, collects the card directories that expose a readable
 * busy-percent file, picks one by index and resolves every metric path once, storing null for
 * optional files that are not readable. poll then reads each path, scales the text value to the
 * sample's units and writes NaN for anything missing or unparseable. A poll counts as successful
 * only when the load value was read.
 */
package dev.valence.benchmark.capture;

import dev.valence.benchmark.ValenceBenchmark;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Linux sysfs GPU sampling for DRM cards. Resolves the card
 *  directory once; every read() is plain file I/O. */
final class SysfsGpuProbe implements GpuProbe {
    /** Probe for a usable Linux DRM card; returns null if none found. */
    static SysfsGpuProbe tryCreate(int gpuIndex) {
        // The OS name is compared case-insensitively, and a non-Linux OS returns null before the
        // filesystem is touched.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux")) return null;
        try {
            List<Path> cards = new ArrayList<>();
            Path drm = Path.of("/sys/class/drm");
            if (!Files.isDirectory(drm)) return null;
            try (var ds = Files.newDirectoryStream(drm, "card[0-9]*")) {
                for (Path p : ds) {
                    // Entries without a readable busy-percent file are dropped, so the busy path
                    // handed to the constructor was readable when the probe was created.
                    if (Files.isReadable(p.resolve("device/gpu_busy_percent"))) cards.add(p);
                }
            }
            if (cards.isEmpty()) return null;
            // Names are sorted as strings, so "card10" sorts before "card2"; gpuIndex refers to
            // this order.
            cards.sort((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()));
            // gpuIndex is clamped into the list: with three cards, -1 selects the first and 7
            // selects the third.
            Path card = cards.get(Math.min(Math.max(gpuIndex, 0), cards.size() - 1));
            Path dev = card.resolve("device");
            // Temperature and power each come from the first hwmon directory holding that file, so
            // they may come from different hwmon directories, and either may be null.
            Path temp = firstExisting(dev.resolve("hwmon"), "temp1_input");
            Path power = firstExisting(dev.resolve("hwmon"), "power1_average");
            ValenceBenchmark.LOGGER.info("[Valence] GPU backend: sysfs ({})", card.getFileName());
            return new SysfsGpuProbe(card.getFileName().toString(),
                    dev.resolve("gpu_busy_percent"),
                    readable(dev.resolve("mem_info_vram_used")),
                    readable(dev.resolve("mem_info_vram_total")),
                    temp, power);
        } catch (Exception e) {
            // Any failure during discovery, including I/O or security errors, is reported the same
            // way as finding no card.
            return null;
        }
    }

    private static Path readable(Path p) {
        return Files.isReadable(p) ? p : null;
    }

    /**
     * Returns the first readable leaf file found while iterating the hwmon entries, or null when
     * the directory is absent, nothing matches or listing fails.
     */
    private static Path firstExisting(Path hwmonDir, String leaf) {
        if (!Files.isDirectory(hwmonDir)) return null;
        try (var ds = Files.newDirectoryStream(hwmonDir, "hwmon*")) {
            for (Path h : ds) {
                Path c = h.resolve(leaf);
                if (Files.isReadable(c)) return c;
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    private final String card;
    private final Path busy;
    private final Path vramUsed;
    private final Path vramTotal;
    private final Path temp;
    private final Path power;

    private SysfsGpuProbe(String card, Path busy, Path vramUsed, Path vramTotal, Path temp, Path power) {
        this.card = card;
        this.busy = busy;
        this.vramUsed = vramUsed;
        this.vramTotal = vramTotal;
        this.temp = temp;
        this.power = power;
    }

    /**
     * A null path, empty file, read error or unparseable text all give NaN; otherwise the parsed
     * number is multiplied by scale, e.g. "45000" with 0.001 gives 45.0.
     */
    private static float read(Path p, float scale) {
        if (p == null) return Float.NaN;
        try {
            String s = new String(Files.readAllBytes(p), StandardCharsets.US_ASCII).trim();
            if (s.isEmpty()) return Float.NaN;
            return Float.parseFloat(s) * scale;
        } catch (Exception e) {
            return Float.NaN;
        }
    }

    @Override
    public String backend() {
        return "sysfs:" + card;
    }

    @Override
    public boolean available() {
        // Always true, because tryCreate only constructs a probe after finding a card.
        return true;
    }

    @Override
    public boolean poll(GpuSample out) {
        out.load = read(busy, 1f);                                     // gpu_busy_percent: 0..100
        // Example: 1073741824 bytes × 1/1048576 = 1024 MiB.
        out.memUsedMb = read(vramUsed, 1f / (1024f * 1024f));          // bytes → MiB
        out.memTotalMb = read(vramTotal, 1f / (1024f * 1024f));
        out.tempC = read(temp, 0.001f);                                // millidegree → degC
        out.powerW = read(power, 0.000001f);                           // microwatt → W
        out.clockMhz = Float.NaN;                                      // clock not reported by this backend
        // Only load is required; NaN in memory, temperature or power still counts as a successful
        // poll.
        return !Float.isNaN(out.load);
    }

    @Override
    public void close() {
    }
}
