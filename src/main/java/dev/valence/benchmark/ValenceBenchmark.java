package dev.valence.benchmark;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common identity and logging for the Valence benchmark.
 */
public final class ValenceBenchmark {

    public static final String MOD_ID = "valence-benchmark";
    public static final String MOD_NAME = "Valence Benchmark";
    /**
     * The logger is named after the display name, not MOD_ID, so log lines show the readable name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

    private ValenceBenchmark() {
    }
}
