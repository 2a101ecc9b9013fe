/*
 * Turns a window of mono samples into spectrum bars for the visualisers. The window (its newest
 * power-of-two stretch) is Hann-weighted and transformed; bins are grouped into bars spaced evenly
 * on a log scale from 40 Hz to 16 kHz; each bar's level is mapped from a -60..0 dB range to 0..1
 * and eased: it rises quickly and falls back over about a third of a second.
 */
package com.callaza.soundstage.core;

/** Log-spaced spectrum bars with rise and fall. */
public final class SpectrumAnalyser {

    private static final double LOW_HZ = 40.0;
    private static final double HIGH_HZ = 16_000.0;
    private static final double FLOOR_DB = -60.0;
    private static final double RISE_SECONDS = 0.03;
    private static final double FALL_SECONDS = 0.3;

    private final int sampleRate;
    private final double[] bars;

    public SpectrumAnalyser(int sampleRate, int bars) {
        this.sampleRate = sampleRate;
        this.bars = new double[bars];
    }

    /** Analyses {@code mono} (full scale 1.0), eases the bars by {@code dt} seconds and returns them. */
    public double[] update(float[] mono, double dt) {
        int n = Integer.highestOneBit(Math.max(1, mono.length));
        double[] re = new double[n];
        double[] im = new double[n];
        int from = mono.length - n;
        double windowSum = 0;
        for (int i = 0; i < n; i++) {
            double w = n == 1 ? 1 : 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1));
            re[i] = from + i >= 0 ? mono[from + i] * w : 0;
            windowSum += w;
        }
        fft(re, im);
        double rise = 1 - Math.exp(-Math.max(0, dt) / RISE_SECONDS);
        double fall = 1 - Math.exp(-Math.max(0, dt) / FALL_SECONDS);
        double binHz = sampleRate / (double) n;
        for (int b = 0; b < bars.length; b++) {
            double lo = LOW_HZ * Math.pow(HIGH_HZ / LOW_HZ, b / (double) bars.length);
            double hi = LOW_HZ * Math.pow(HIGH_HZ / LOW_HZ, (b + 1) / (double) bars.length);
            int first = Math.max(1, (int) Math.floor(lo / binHz));
            int last = Math.max(first, Math.min(n / 2, (int) Math.ceil(hi / binHz) - 1));
            double peak = 0;
            for (int k = first; k <= last && k <= n / 2; k++) peak = Math.max(peak, Math.hypot(re[k], im[k]));
            double amplitude = windowSum > 0 ? 2 * peak / windowSum : 0;
            double db = amplitude > 0 ? 20 * Math.log10(amplitude) : FLOOR_DB;
            double level = Math.max(0, Math.min(1, (db - FLOOR_DB) / -FLOOR_DB));
            bars[b] += (level - bars[b]) * (level > bars[b] ? rise : fall);
        }
        return bars;
    }

    /** In-place radix-2 transform; the length is a power of two. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    int a = i + k, b = i + k + len / 2;
                    double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                }
            }
        }
    }
}
