/*
 * Records frame durations into fixed buckets, so quantiles can be read without keeping the samples
 * and memory stays the same however many frames are added.
 */
package dev.calbevel.armalib.ui.surface;

import java.util.Arrays;

/**
 * A log-bucketed frame-time histogram: 400 buckets from 1 µs up to about 6.5 s, each 4 % wider
 * than the last.
 */
public final class FrameTimes {
    static final int BUCKETS = 400;
    private static final double STEP = Math.log(1.04);
    private static final double FIRST_NANOS = 1_000;

    private final long[] counts = new long[BUCKETS];
    private long frames;

    public void add(long nanos) {
        counts[bucket(nanos)]++;
        frames++;
    }

    public long frames() {
        return frames;
    }

    public void reset() {
        Arrays.fill(counts, 0);
        frames = 0;
    }

    /** The given quantile (0–1) in nanoseconds, as the bucket's geometric middle. */
    public long quantile(double q) {
        if (frames == 0) {
            return 0;
        }
        // rank is the 1-based position of the wanted frame; for example, 10 frames and q 0.9 give
        // rank 9, and the first bucket whose running count reaches it answers.
        long rank = Math.max(1, (long) Math.ceil(q * frames));
        long seen = 0;
        for (int i = 0; i < BUCKETS; i++) {
            seen += counts[i];
            if (seen >= rank) {
                return (long) (FIRST_NANOS * Math.exp((i + 0.5) * STEP));
            }
        }
        // Reached only when q exceeds 1, since the counts always sum to frames.
        return (long) (FIRST_NANOS * Math.exp((BUCKETS - 0.5) * STEP));
    }

    public long median() {
        return quantile(0.5);
    }

    public long p90() {
        return quantile(0.9);
    }

    static int bucket(long nanos) {
        if (nanos <= FIRST_NANOS) {
            return 0;
        }
        // 2000 ns gives ln 2 / ln 1.04 ≈ 17.7, so bucket 17; times past the top land in bucket
        // 399, and times at or below 1 µs land in bucket 0.
        int i = (int) (Math.log(nanos / FIRST_NANOS) / STEP);
        return Math.min(BUCKETS - 1, i);
    }
}
