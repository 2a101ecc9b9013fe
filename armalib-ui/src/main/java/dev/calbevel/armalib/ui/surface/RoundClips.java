/*
 * Keeps a table from quad index to a clip record and streams 16 floats per quad: record floats 2
 * to 15, then the device point.
 */
package dev.calbevel.armalib.ui.surface;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Per-quad rounded clip records, set for runs of quads and written into the instance stream by [#put]. */
final class RoundClips {
    /** Floats written per quad from its clip record. */
    static final int EXTRA = 14;
    static final int OUT = 40;

    /** Shared record for quads that have no clip of their own. */
    private static final float[] NONE = new float[16];

    static {
        NONE[2] = NONE[3] = -1f;
    }

    /**
     * Entries share the caller's array rather than copies.
     */
    private float[][] byQuad = new float[256][];

    /**
     * Records one clip for the given number of consecutive quads starting at first, growing the table as needed.
     */
    void set(final int first, final int quads, final float[] round) {
        final int end = first + quads;
        // Grows to at least end, doubling when that is larger.
        if (end > byQuad.length) byQuad = Arrays.copyOf(byQuad, Math.max(end, byQuad.length * 2));
        Arrays.fill(byQuad, first, end, round);
    }

    /** Writes a quad's clip record (floats 2 to 15, the empty record when none is set) followed by the device point. */
    void put(final ByteBuffer data, final int quad, final float devX, final float devY) {
        // Quads beyond the table, or never set, get NONE.
        final float[] r = quad < byQuad.length && byQuad[quad] != null ? byQuad[quad] : NONE;
        for (int k = 2; k < 16; k++) data.putFloat(r[k]);
        data.putFloat(devX).putFloat(devY);
    }
}
