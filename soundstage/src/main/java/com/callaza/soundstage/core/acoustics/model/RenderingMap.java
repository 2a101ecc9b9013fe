/*
 * Maps a per-band input level to a gain reduction and smooths levels from tick to tick. The
 * constructor turns the attack and release times into per-tick one-pole coefficients and fixes the
 * top level. shiftDb keeps no state, but smooth needs the caller to keep the held level between
 * calls.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * The scene's rendering map: a soft-knee limiter per term in the decibel domain - untouched below
 * the knee, a quadratic blend across the knee's width, and the ratio line beyond it - on a level
 * smoothed with separate attack and release per tick, under a top level set by the true-peak
 * ceiling less the filter crest.
 */
public final class RenderingMap {
    private static final double SETTLED_DB = 0.01;

    private final double[] kneeDb;
    private final double[] ratio;
    private final double widthDb;
    private final double attack;
    private final double release;
    private final double topDb;
    private final double filterCrestDb;

    public RenderingMap(double[] kneeDb, double[] ratio, double widthDb, double attackSeconds, double releaseSeconds,
                         double tickSeconds, double ceilingDbtp, double truePeakDbfs, double filterCrestDb) {
        this.kneeDb = kneeDb.clone();
        this.ratio = ratio.clone();
        this.widthDb = widthDb;
        // The share of the gap closed per tick: a tick equal to the time constant gives 1 - e^-1 ≈
        // 0.632.
        this.attack = 1 - Math.exp(-tickSeconds / attackSeconds);
        this.release = 1 - Math.exp(-tickSeconds / releaseSeconds);
        this.topDb = ceilingDbtp - truePeakDbfs - filterCrestDb;
        this.filterCrestDb = filterCrestDb;
    }

    public double kneeDb(int band) {
        return kneeDb[band];
    }

    public double ratio(int band) {
        return ratio[band];
    }

    public double widthDb() {
        return widthDb;
    }

    public double topDb() {
        return topDb;
    }

    public double filterCrestDb() {
        return filterCrestDb;
    }

    /**
     * Gain reduction (a dB shift) for a level arriving at {@code band}.
     */
    public double shiftDb(int band, double inputDb) {
        // A NaN or non-positive excess gives no shift. For ratio 4 the slope is -0.75. In the knee
        // the shift is quadratic, reaching slope·width/2 at the knee's top, which meets the line
        // beyond it. With width 6, excess 3 gives -0.5625 dB and excess 10 gives -5.25 dB. A zero
        // width skips the knee branch.
        double over = inputDb - kneeDb[band];
        if (!(over > 0)) {
            return 0;
        }
        double slope = 1 / ratio[band] - 1;
        if (over < widthDb) {
            return slope * over * over / (2 * widthDb);
        }
        return slope * (over - widthDb / 2);
    }

    /**
     * One tick of the level's smoothing: a NaN or -inf held level, or a -inf input, takes the input
     * unsmoothed, and a level within the settled band snaps to the input.
     */
    public double smooth(double held, double inputDb) {
        if (Double.isNaN(held) || inputDb == Double.NEGATIVE_INFINITY || held == Double.NEGATIVE_INFINITY) {
            return inputDb;
        }
        // A rising input uses the attack coefficient and a falling input the release.
        double next = held + (inputDb - held) * (inputDb > held ? attack : release);
        return Math.abs(inputDb - next) < SETTLED_DB ? inputDb : next;
    }
}
