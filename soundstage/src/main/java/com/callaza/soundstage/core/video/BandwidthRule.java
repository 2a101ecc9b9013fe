/*
 * Turns bitrate limits into picture height caps by stepping through heights and asking PictureSize
 * for each one's bitrate, and splits an uplink evenly among viewers. A limit of zero or below
 * always means no cap, reported as Integer.MAX_VALUE.
 */
package com.callaza.soundstage.core.video;

/**
 * Bandwidth decisions as pure arithmetic: which picture height fits a bitrate
 * limit, and how an uplink is shared between viewers.
 */
public final class BandwidthRule {
    /** No limit. */
    public static final int NO_LIMIT = 0;
    /** The smallest height considered. */
    public static final int FLOOR_HEIGHT = 144;
    /** The cap when even the floor height does not fit the limit. */
    public static final int NOTHING_FITS = 0;

    private static final int TALLEST_STEP = 2160;

    private BandwidthRule() {
    }

    /**
     * The tallest height, in 2 px steps from the floor, whose bitrate fits the
     * limit. {@link Integer#MAX_VALUE} when there is no limit or every step fits.
     */
    public static int heightFor(final int limitKbps) {
        if (limitKbps <= NO_LIMIT) {
            return Integer.MAX_VALUE;
        }
        // Starts at the floor, so a limit below the floor's bitrate still returns FLOOR_HEIGHT
        // here; capHeight() checks that case first.
        var fits = FLOOR_HEIGHT;
        for (var height = FLOOR_HEIGHT; height <= TALLEST_STEP; height += 2) {
            if (PictureSize.bitrateKbps(height) > limitKbps) {
                return fits;
            }
            fits = height;
        }
        // Every step up to 2160 fit, so no cap applies.
        return Integer.MAX_VALUE;
    }

    /**
     * Like {@link #heightFor(int)}, but {@link #NOTHING_FITS} when even the floor
     * height does not fit.
     */
    public static int capHeight(final long limitKbps) {
        if (limitKbps <= NO_LIMIT) {
            return Integer.MAX_VALUE;
        }
        if (PictureSize.bitrateKbps(FLOOR_HEIGHT) > limitKbps) {
            return NOTHING_FITS;
        }
        // The floor fits at this point; the long limit is clamped to int before delegating.
        return heightFor((int) Math.min(Integer.MAX_VALUE, limitKbps));
    }

    /** The wanted height, capped by what fits the limit. */
    public static int versionHeight(final int wantedHeight, final int limitKbps) {
        return Math.min(wantedHeight, heightFor(limitKbps));
    }

    /**
     * The budget one viewer may assume: an equal share of the uplink, further
     * capped by the player's own limit; 0 when nothing is known.
     */
    public static long perViewerKbps(final int playerKbps, final long availableKbps,
                                     final int viewers) {
        // A negative availability is unknown and gives no share.
        final long share = availableKbps < 0 ? 0 : Math.max(1, availableKbps / Math.max(1, viewers));
        // Example: 3,000 kbps for 4 viewers gives a share of 750; zero viewers count as one, and a
        // known availability never gives less than 1.
        if (playerKbps <= 0) {
            return share;
        }
        // share is 0 only when availability is unknown, and then the player limit stands alone; a
        // limit of 500 with a share of 750 gives 500.
        return share <= 0 ? playerKbps : Math.min(playerKbps, share);
    }
}
