/*
 * Holds per-band hearing thresholds and masking noise, moved once at construction onto the
 * playback's reference. It reports how far the louder of threshold and noise sits from the
 * programme level. Threshold and room noise are offset by anchor minus playback, while rain and
 * storm go from dBFS by adding the anchor alone. Noise is kept as linear power so room, rain and
 * the storm's excess over rain add directly.
 */
package com.callaza.soundstage.core.acoustics.model;

public final class Hearing {

    private final double[] thresholdDb = new double[4];
    private final double[] roomPower = new double[4];
    private final double[] rainPower = new double[4];
    private final double[] stormPower = new double[4];
    private final double[] programmeLevelDb = new double[4];
    private final double playbackDb;

    /**
     * @param thresholdDb the hearing threshold per band
     * @param anchorDb the level that full-scale signals are anchored to
     * @param playbackDb the playback level, subtracted from the anchor for the threshold and room noise
     * @param programmeLevelDb the programme's level per band
     */
    public Hearing(final double[] thresholdDb, final double[] roomDb, final double[] rainDbfs,
            final double[] stormDbfs, final double anchorDb, final double playbackDb, final double[] programmeLevelDb) {
        this.playbackDb = playbackDb;
        // Anchor 100 and playback 80 give 20, so a threshold of 0 becomes 20 dB.
        final double through = anchorDb - playbackDb;
        for (int b = 0; b < 4; b++) {
            this.programmeLevelDb[b] = programmeLevelDb[b];
            this.thresholdDb[b] = thresholdDb[b] + through;
            this.roomPower[b] = Math.pow(10.0, (roomDb[b] + through) / 10.0);
            this.rainPower[b] = Math.pow(10.0, (rainDbfs[b] + anchorDb) / 10.0);
            // The storm's power beyond rain alone, never negative.
            this.stormPower[b] = Math.max(0.0, Math.pow(10.0, (stormDbfs[b] + anchorDb) / 10.0) - this.rainPower[b]);
        }
    }

    /** The playback level in dB. */
    public double playbackDb() {
        return this.playbackDb;
    }

    /** The programme's level in one band. */
    public double programmeLevelDb(final int band) {
        return this.programmeLevelDb[band];
    }

    /** The louder of the threshold and the masking noise in one band, relative to the programme's level. */
    public double levelDb(final int band, final Ambient a) {
        // rain and thunder scale their powers, and exposure scales the whole weather before it
        // joins the room noise; with all three at zero only the room remains.
        final double weather = a.rain() * this.rainPower[band] + a.thunder() * this.stormPower[band];
        final double masker = 10.0 * Math.log10(
                this.roomPower[band] + a.exposure() * weather);
        // A negative result means the programme sits above both the threshold and the noise.
        return Math.max(this.thresholdDb[band], masker) - this.programmeLevelDb[band];
    }
}
