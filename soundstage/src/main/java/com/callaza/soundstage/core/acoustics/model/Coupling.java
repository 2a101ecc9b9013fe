/*
 * Decides whether two speaker positions count as coupled. The check is made per band using that
 * band's half wavelength, or across all bands using the widest one. The constructor turns each
 * band's centre frequency into a squared half wavelength once, so queries compare squared
 * distances without a square root. Both public checks funnel into one private test. That test
 * first requires both kinds to be audience speakers, then grants a single-hang exception before
 * the distance test.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * The decision of which cones move together. Whether two speakers are coupled is asked once per band so lows couple
 * over longer reaches than mids and highs, with the bounded single-hang rule held apart.
 */
public final class Coupling {

    private final double[] halfWaveSq = new double[4];
    private final double widestSq;
    private final double hangBlocks;

    public Coupling(final Regions regions, final double soundSpeed, final double hangBlocks) {
        for (int b = 0; b < 4; b++) {
            // Half wavelength is speed over frequency over two; e.g. speed 343 and centre 100
            // gives 1.715, stored squared as about 2.94.
            final double half = soundSpeed / regions.centreHz(b) / 2.0;
            this.halfWaveSq[b] = half * half;
        }
        // Starts at zero so widestSq is never negative; the largest entry belongs to the lowest
        // centre frequency.
        double widest = 0.0;
        for (final double sq : this.halfWaveSq) {
            widest = Math.max(widest, sq);
        }
        this.widestSq = widest;
        this.hangBlocks = hangBlocks;
    }

    /** Whether two speakers are within half a wavelength in one band, or share one vertical hang when asked. */
    public boolean inStep(final int band, final KindSpec a, final double ax, final double ay, final double az,
            final KindSpec b, final double bx, final double by, final double bz, final boolean oneHang) {
        return this.inStep(this.halfWaveSq[band], a, ax, ay, az, b, bx, by, bz, oneHang);
    }

    /** Whether two speakers couple in at least one band, using the widest half wavelength. */
    public boolean inStepAnywhere(final KindSpec a, final double ax, final double ay, final double az, final KindSpec b,
            final double bx, final double by, final double bz, final boolean oneHang) {
        return this.inStep(this.widestSq, a, ax, ay, az, b, bx, by, bz, oneHang);
    }

    /** The widest half wavelength in blocks, at least half a block. */
    public double reachBlocks() {
        // The floor keeps the reach at least 0.5 even when every band's half wavelength is shorter
        // or zero.
        return Math.max(Math.sqrt(this.widestSq), 0.5);
    }

    private boolean inStep(final double halfSq, final KindSpec a, final double ax, final double ay, final double az,
            final KindSpec b, final double bx, final double by, final double bz, final boolean oneHang) {
        // Any non-audience kind never couples, whatever the distance or hang.
        if (!a.audience || !b.audience) {
            return false;
        }
        final double dx = ax - bx;
        final double dy = ay - by;
        final double dz = az - bz;
        // Two kinds with elements, stacked within half a block horizontally and less than
        // hangBlocks apart vertically, couple in every band, even past a high band's short half
        // wavelength.
        if (oneHang && a.elementM > 0 && b.elementM > 0 && Math.abs(dx) < 0.5 && Math.abs(dz) < 0.5
                && Math.abs(dy) < this.hangBlocks) {
            return true;
        }
        // Strict less-than: a pair exactly half a wavelength apart does not couple.
        return dx * dx + dy * dy + dz * dz < halfSq;
    }

}
