/*
 * Smooths a position trace read from a TraceBuffer for display, centred on a fractional sequence
 * position. For each call, excursion picks the exact sample, a symmetric windowed-sinc average
 * over sub-sequence taps, or a blend of the two, depending on the frame rate. The tap count
 * shrinks to whatever trace is loaded on both sides of the position. Kernels are built once per
 * clamped frame rate and tap count and kept in a shared lock-free table, so later calls at the
 * same rate and room reuse the same weights.
 */
package com.callaza.soundstage.core;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Kaiser-windowed sinc low-pass that smooths the excursion trace for display. The cutoff is 75% of
 * the Nyquist rate of the frame rate shown. Up to {@link #SMOOTH_UNTIL_FPS} the trace is fully
 * smoothed, from {@link #EXACT_FROM_FPS} the exact sample is used, and in between the two
 * cross-fade. The taps never reach past the sequences the trace holds.
 */
public final class VisibleMotionFilter {

    /** GUI frame rates get full smoothing at and below this value. */
    public static final double SMOOTH_UNTIL_FPS = 90.0;
    /**
     * At and above this rate the display follows the exact sample directly. Between 90 and
     * 110 FPS the two sources cross-fade so FPS changes do not introduce a stair-step.
     */
    public static final double EXACT_FROM_FPS = 110.0;
    /** Share of the frame rate kept as pass band when sizing the kernel. */
    private static final double PASS_SHARE = 0.25;

    /** Lookahead, in frames. */
    public static final int LOOKAHEAD_FRAMES = 6;

    /** Highest frame rate with its own kernel. */
    private static final int MAX_KERNEL_FPS = 110;
    /** Lowest frame rate with its own kernel. */
    private static final int MIN_KERNEL_FPS = 10;
    /**
     * Floor for the cutoff computed in build, so a short window cannot push the cutoff to zero or
     * below.
     */
    private static final double MIN_CUTOFF_HZ = 0.5;
    /**
     * Each sequence holds this many sub-samples and one tap steps one sub-sample, so TAP is the
     * tap spacing in sequences; 48 taps span three sequences on each side.
     */
    private static final int PER_FRAME = 16;
    private static final double TAP = 1.0 / PER_FRAME;
    /**
     * Kernel times are tap index × TAP × this value, so tap k sits k × 1.25 ms from the centre.
     */
    private static final double SECONDS_PER_SEQUENCE = 0.02;
    /** Kaiser transition width for a 34 dB stopband: (34 - 7.95) / 14.36. */
    private static final double WIDTH = 1.8140668523676882;
    /** Kaiser beta for the same stopband. */
    private static final double BETA = 0.5842 * Math.pow(13.0, 0.4) + 1.02518;
    /**
     * One slot per (rate, taps) pair at fps × 97 + taps. Taps never exceed MAX_TAPS (96), so each
     * rate owns 97 slots and rates 0 to 110 never overlap.
     */
    private static final AtomicReferenceArray<double[]> KERNELS = new AtomicReferenceArray<>((MAX_KERNEL_FPS + 1) * 97);

    private VisibleMotionFilter() {}

    /**
     * Cut-off frequency of the smoothing kernel: three quarters of the Nyquist rate of the
     * clamped frame rate.
     */
    public static double cutoffHz(double framesPerSecond) {
        // At 60 FPS this gives 22.5 Hz. Rates below 10 and NaN use 10, and rates above 110 use
        // 110.
        return kernelFps(framesPerSecond) * 0.75 / 2.0;
    }

    /**
     * Position sampled at sequence {@code audible}, smoothed only as far as the loaded trace allows.
     * Between {@link #SMOOTH_UNTIL_FPS} and {@link #EXACT_FROM_FPS} the result blends toward the
     * exact sample.
     */
    public static float excursion(TraceBuffer trace, double audible, double framesPerSecond) {
        // A negative position returns a neutral 0 instead of reading before the trace.
        if (audible < 0) {
            return 0f;
        }
        float exact = trace.sample(audible);
        if (framesPerSecond >= EXACT_FROM_FPS) {
            return exact;
        }
        // ahead is the distance to the last sub-sample that still has a successor, and behind is
        // the distance to the first loaded sequence. Example: audible 10.5 with sequences 10 to 12
        // loaded gives ahead 2.4375 and behind 0.5, so room is 0.5 / 0.0625 = 8 taps.
        double ahead = (trace.highestSequence() + 1L) - TAP - audible;
        double behind = audible - trace.lowestSequence();
        int room = (int) Math.min(MAX_TAPS, Math.floor(Math.min(ahead, behind) / TAP));
        if (room < 1) {
            return exact;
        }
        double[] weights = kernel(kernelFps(framesPerSecond), room);
        // A rate that wants no taps yields the single weight {1.0}, which would not smooth, so the
        // exact sample is used.
        if (weights.length < 2) {
            return exact;
        }
        float smoothed = smooth(trace, audible, weights, exact);
        if (framesPerSecond <= SMOOTH_UNTIL_FPS) {
            return smoothed;
        }
        // Linear cross-fade: exactShare is 0 at 90 FPS, 0.5 at 100 FPS, and approaches 1 just
        // below 110, where the exact branch above takes over.
        float exactShare = (float) ((framesPerSecond - SMOOTH_UNTIL_FPS) / (EXACT_FROM_FPS - SMOOTH_UNTIL_FPS));
        return smoothed + (exact - smoothed) * exactShare;
    }

    /** Rounds the frame rate and clamps it to the kernel table's range. */
    private static int kernelFps(double framesPerSecond) {
        // The negated comparison also sends NaN to the minimum rate.
        if (!(framesPerSecond > MIN_KERNEL_FPS)) {
            return MIN_KERNEL_FPS;
        }
        return (int) Math.min(MAX_KERNEL_FPS, Math.round(framesPerSecond));
    }

    private static final int MAX_TAPS = 96;

    /**
     * The normalized one-sided window, cached as one table per (rate, available span) so that after
     * warm-up the hot path allocates nothing.
     */
    private static double[] kernel(int fps, int room) {
        // Both the rate's wanted width and the available room limit the tap count, so one rate can
        // own several cached tables of different lengths.
        int taps = Math.min(room, wantedTaps(fps));
        int index = fps * 97 + taps;
        double[] weights = KERNELS.get(index);
        // Concurrent callers may both build the same entry. build depends only on its arguments,
        // so whichever set lands stores equal weights.
        if (weights == null) {
            weights = build(fps, taps);
            KERNELS.set(index, weights);
        }
        return weights;
    }

    private static int wantedTaps(int fps) {
        // Transition width over twice the stop distance (fps / 4), which simplifies to 2 × WIDTH /
        // fps seconds. At 60 FPS that is about 0.0605 s, or 3.02 sequences, giving 48 taps. At 10
        // FPS the 290 taps are capped at 96.
        double wanted = WIDTH / (2.0 * (fps / 2.0 - fps * PASS_SHARE));
        return (int) Math.min(MAX_TAPS, Math.floor(wanted / SECONDS_PER_SEQUENCE / TAP));
    }

    private static double[] build(int fps, int maxTaps) {
        double nyquist = fps / 2.0;
        int taps = Math.min(maxTaps, wantedTaps(fps));
        if (taps < 1) {
            return new double[] {1.0};
        }
        // Half window in seconds, set one tap beyond the last so r stays below 1 and the outermost
        // weight keeps a nonzero window value. At 60 FPS with 48 taps, half is 0.06125 s and the
        // cutoff becomes 30 − 7.40 ≈ 22.6 Hz.
        double half = (taps + 1) * TAP * SECONDS_PER_SEQUENCE;
        double cutoff = Math.max(MIN_CUTOFF_HZ, nyquist - WIDTH / (2.0 * half) / 2.0);
        double[] weights = new double[taps + 1];
        double sum = 0.0;
        // Dividing by I0(beta) makes the window exactly 1 at the centre tap.
        double norm = besselI0(BETA);
        for (int k = 0; k <= taps; k++) {
            double t = k * TAP * SECONDS_PER_SEQUENCE;
            double x = 2.0 * Math.PI * cutoff * t;
            double sinc = k == 0 ? 1.0 : Math.sin(x) / x;
            double r = t / half;
            weights[k] = sinc * besselI0(BETA * Math.sqrt(1.0 - r * r)) / norm;
            // Only the centre and one side are stored, so each off-centre weight counts twice.
            // After the division, the full symmetric kernel sums to 1.
            sum += k == 0 ? weights[k] : 2.0 * weights[k];
        }
        for (int k = 0; k <= taps; k++) {
            weights[k] /= sum;
        }
        return weights;
    }

    /** Modified Bessel function of the first kind, order zero, by its power series. */
    private static double besselI0(double x) {
        // Sums (x²/4)^n / (n!)², deriving each term from the previous one. It stops after 40 terms
        // or once a term drops below 1e-12 of the running sum.
        double term = 1.0, sum = 1.0, q = (x * x) / 4.0;
        for (int n = 1; n < 40 && term > sum * 1e-12; n++) {
            term *= q / ((double) n * n);
            sum += term;
        }
        return sum;
    }

    /**
     * Applies the kernel with sub-sequence precision: each tap linearly interpolates between
     * adjacent sequences. The weighted mean renormalizes the window where the trace has gaps.
     */
    private static float smooth(TraceBuffer trace, double audible, double[] weights, float exact) {
        int taps = weights.length - 1;
        // Taps run from taps sub-samples before the position to taps after it, and start is split
        // into a sequence, a sub-sample index and the fraction between sub-samples. Example:
        // audible 10.53 with 8 taps gives start 10.03, frame 10, index 0 and blend 0.48.
        double start = audible - taps * TAP;
        long frame = (long) Math.floor(start);
        double within = (start - frame) * PER_FRAME;
        // The cap stops rounding from pushing within up to 16 and indexing past the last
        // sub-sample.
        int index = Math.min(PER_FRAME - 1, (int) Math.floor(within));
        double blend = within - index;
        float[] current = trace.frame(frame);
        float[] next = trace.frame(frame + 1);
        double total = 0.0, sum = 0.0;
        for (int k = -taps; k <= taps; k++) {
            // The last sub-sample of a sequence interpolates toward the first sub-sample of the
            // following sequence.
            float[] after = (index + 1 < PER_FRAME) ? current : next;
            // Taps over a missing sequence are skipped, and their weight is left out of sum.
            if (current != null && after != null) {
                double a = current[index];
                double b = after[index + 1 < PER_FRAME ? index + 1 : 0];
                double weight = weights[k < 0 ? -k : k];
                total += weight * (a + (b - a) * blend);
                sum += weight;
            }
            // Crossing into the next sequence shifts the frame pair and fetches only the new
            // frame.
            if (++index == PER_FRAME) {
                index = 0;
                frame++;
                current = next;
                next = trace.frame(frame + 1);
            }
        }
        // If more than half the kernel's weight fell on missing sequences, the average is dropped
        // and the exact sample is returned.
        return sum > 0.5 ? (float) (total / sum) : exact;
    }
}
