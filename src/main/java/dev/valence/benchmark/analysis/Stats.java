/*
 * Numeric helpers behind FrameStats: an interpolated percentile and a tail mean over ascending
 * arrays, mean/min/max variants that skip NaN or negative entries, and decimal rounding. The array
 * helpers read only the first n elements, and several return NaN when nothing qualifies.
 */
package dev.valence.benchmark.analysis;

/**
 * Percentile and summary math. Percentiles use linear interpolation between the
 * fractional rank, bounds-clamped.
 */
public final class Stats {

    private Stats() {
    }

    /** Linear-interpolation percentile on an ascending sorted array, q in [0,1]; clamped. */
    public static double percentile(long[] sortedAsc, int n, double q) {
        if (n <= 0) return Double.NaN;
        if (n == 1) return sortedAsc[0];
        // Fractional rank. For n = 5 and q = 0.95, pos is 3.8, giving s[3] + 0.8 × (s[4] - s[3]).
        double pos = q * (n - 1);
        int lo = (int) Math.floor(pos);
        int hi = (int) Math.ceil(pos);
        if (lo < 0) lo = 0;
        if (hi > n - 1) hi = n - 1;
        double frac = pos - lo;
        return sortedAsc[lo] + (sortedAsc[hi] - sortedAsc[lo]) * frac;
    }

    /** Mean of the worst fraction of an ascending array (the largest frame times). */
    public static double meanOfWorstFraction(long[] sortedAsc, int n, double frac) {
        if (n <= 0) return Double.NaN;
        // Takes at least one element: n = 150 at 1% gives ceil(1.5) = 2 largest values, and n = 50
        // gives 1.
        int k = (int) Math.ceil(n * frac);
        if (k < 1) k = 1;
        if (k > n) k = n;
        double sum = 0;
        for (int i = n - k; i < n; i++) {
            sum += sortedAsc[i];
        }
        return sum / k;
    }

    /**
     * NaN entries count as missing, and the result is NaN when every entry is missing.
     */
    public static double meanIgnoringNaN(float[] a, int n) {
        double sum = 0;
        int c = 0;
        for (int i = 0; i < n; i++) {
            float v = a[i];
            if (!Float.isNaN(v)) {
                sum += v;
                c++;
            }
        }
        return c == 0 ? Double.NaN : sum / c;
    }

    public static double maxIgnoringNaN(float[] a, int n) {
        double m = Double.NaN;
        for (int i = 0; i < n; i++) {
            float v = a[i];
            // The first non-NaN value seeds m, so the result stays NaN if none is found.
            if (!Float.isNaN(v) && (Double.isNaN(m) || v > m)) {
                m = v;
            }
        }
        return m;
    }

    public static double minIgnoringNaN(float[] a, int n) {
        double m = Double.NaN;
        for (int i = 0; i < n; i++) {
            float v = a[i];
            if (!Float.isNaN(v) && (Double.isNaN(m) || v < m)) {
                m = v;
            }
        }
        return m;
    }

    /**
     * Negative entries count as missing, and the result is NaN when none are non-negative.
     */
    public static double meanIgnoringNegative(long[] a, int n) {
        double sum = 0;
        int c = 0;
        for (int i = 0; i < n; i++) {
            if (a[i] >= 0) {
                sum += a[i];
                c++;
            }
        }
        return c == 0 ? Double.NaN : sum / c;
    }

    public static double maxIgnoringNegative(long[] a, int n) {
        double m = Double.NaN;
        for (int i = 0; i < n; i++) {
            if (a[i] >= 0 && (Double.isNaN(m) || a[i] > m)) {
                m = a[i];
            }
        }
        return m;
    }

    /**
     * The long sum keeps many large ints from overflowing.
     */
    public static double meanInt(int[] a, int n) {
        if (n <= 0) return Double.NaN;
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += a[i];
        }
        return sum / (double) n;
    }

    public static int maxInt(int[] a, int n) {
        int m = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            if (a[i] > m) {
                m = a[i];
            }
        }
        // Returns 0 for an empty range rather than the Integer.MIN_VALUE seed.
        return n == 0 ? 0 : m;
    }

    public static int minInt(int[] a, int n) {
        int m = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            if (a[i] < m) {
                m = a[i];
            }
        }
        return n == 0 ? 0 : m;
    }

    /**
     * NaN or infinite input gives NaN. Otherwise it scales, rounds half up and scales back: 59.96
     * at 1 decimal becomes 600 / 10 = 60.0.
     */
    public static double round(double v, int decimals) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return Double.NaN;
        double f = Math.pow(10, decimals);
        return Math.round(v * f) / f;
    }
}
