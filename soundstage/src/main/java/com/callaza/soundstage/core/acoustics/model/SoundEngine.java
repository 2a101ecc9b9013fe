/*
 * Holds the tables a forward render reads, choosing between the plain and directional pan table
 * and makeup by one flag. The constructor samples the ahead response onto the Regions grid as
 * linear power and derives the centre pan and its level from the plain table. shapeLiftDb combines
 * that grid with per-point shares from the caller. The channel methods turn a ChannelMode into
 * left and right weights and an ear offset.
 */
package com.callaza.soundstage.core.acoustics.model;

import com.callaza.soundstage.core.ChannelMode;

/**
 * The forward render's tables as one value: the pan tables with and without directional audio, the
 * directional makeup and ahead power, and the centre pan with its ear offset.
 */
public final class SoundEngine {
    private static final int VOICES = 2;

    private final PanTable off;
    private final PanTable directional;
    private final double[] makeupDb;
    private final double centrePan;
    private final double centreEarDb;
    private final double[] aheadPower;

    public SoundEngine(PanTable off, PanTable directional, double[] makeupDb,
                       double[] aheadHz, double[] aheadDb, Regions regions) {
        this.off = off;
        this.directional = directional;
        this.makeupDb = makeupDb.clone();
        // ahead power sampled at the rig's grid points
        this.aheadPower = new double[Regions.TERMS * Regions.GRID];
        for (int b = 0; b < Regions.TERMS; b++) {
            for (int i = 0; i < Regions.GRID; i++) {
                double db = logLinear(aheadHz, aheadDb, regions.gridHz(b, i));
                // dB becomes power here so that shapeLiftDb can average in power.
                aheadPower[b * Regions.GRID + i] = Math.pow(10, db / 10.0);
            }
        }
        centrePan = off.centre(VOICES);
        // The centre pan is an amplitude ratio, hence 20·log10: a pan of 0.7071 gives about -3.01
        // dB.
        centreEarDb = 20 * Math.log10(centrePan);
    }

    public PanTable pan(boolean directionalAudio) {
        return directionalAudio ? directional : off;
    }

    /**
     * The makeup gain for {@code band} with directional audio, otherwise zero.
     */
    public double makeupDb(boolean directionalAudio, int band) {
        return directionalAudio ? makeupDb[band] : 0.0;
    }

    /**
     * The ahead power on the grid with directional audio, otherwise null.
     */
    public double[] aheadPower(boolean directionalAudio) {
        // Returns the table itself rather than a copy.
        return directionalAudio ? aheadPower : null;
    }

    /**
     * The makeup for one term, rebalanced from the flat mean of the ahead power to its mean under
     * the scene's own shares.
     */
    public double shapeLiftDb(boolean directionalAudio, double[] shares, int band) {
        // Without directional audio, or with no makeup in this band, the shares are never read.
        if (!directionalAudio || makeupDb[band] == 0.0) {
            return makeupDb(directionalAudio, band);
        }
        double pink = 0.0;
        double own = 0.0;
        for (int i = 0; i < Regions.GRID; i++) {
            int at = band * Regions.GRID + i;
            pink += aheadPower[at];
            // shares is indexed like the grid tables, so it must hold TERMS·GRID values.
            own += shares[at] * aheadPower[at];
        }
        // If the band's shares sum to 1 and the ahead power is flat, own equals the flat mean and
        // the plain makeup is returned. Shares that sit where the ahead power is twice the mean
        // lower the makeup by about 3 dB.
        return makeupDb[band] + 10 * Math.log10(pink / Regions.GRID) - 10 * Math.log10(own);
    }

    /**
     * A level read log-linearly between the given frequencies and held flat outside them.
     */
    private static double logLinear(double[] hz, double[] db, double at) {
        // The frequencies must ascend for the scan to find the bracketing pair.
        if (at <= hz[0]) return db[0];
        for (int i = 1; i < hz.length; ++i) {
            if (at <= hz[i]) {
                double t = Math.log(at / hz[i - 1]) / Math.log(hz[i] / hz[i - 1]);
                return db[i - 1] + t * (db[i] - db[i - 1]);
            }
        }
        return db[db.length - 1];
    }

    public double centrePan() {
        return centrePan;
    }

    /**
     * The weight a channel sends to each side: full on its own side, none on the other, and the
     * centre pan for any other channel.
     */
    public double leftWeight(ChannelMode channel) {
        if (channel == ChannelMode.LEFT || channel == ChannelMode.SURROUND_LEFT) return 1;
        if (channel == ChannelMode.RIGHT || channel == ChannelMode.SURROUND_RIGHT) return 0;
        // Centre and every other non-side channel feed both sides at the centre pan.
        return centrePan;
    }

    public double rightWeight(ChannelMode channel) {
        if (channel == ChannelMode.RIGHT || channel == ChannelMode.SURROUND_RIGHT) return 1;
        if (channel == ChannelMode.LEFT || channel == ChannelMode.SURROUND_LEFT) return 0;
        return centrePan;
    }

    /**
     * The ear offset of a channel: zero for left, right and the surrounds, the centre pan's level
     * for any other channel.
     */
    public double earOffsetDb(ChannelMode channel) {
        if (channel == ChannelMode.LEFT || channel == ChannelMode.RIGHT
                || channel == ChannelMode.SURROUND_LEFT || channel == ChannelMode.SURROUND_RIGHT) {
            return 0.0;
        }
        return centreEarDb;
    }
}
