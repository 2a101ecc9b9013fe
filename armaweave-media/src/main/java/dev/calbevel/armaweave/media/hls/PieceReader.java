/*
 * Hides the container format behind a single call that turns a piece's bytes into sample rows. A
 * reader keeps its own track list across pieces. Callers that know a piece's clock start can pass
 * it along; readers that don't need it fall back to the two-argument form. wrapUnits tells callers
 * whether timestamps wrap and at what modulus.
 */
package dev.calbevel.armaweave.media.hls;

import dev.calbevel.armaweave.media.container.MediaTrack;

import java.io.IOException;
import java.util.List;

/** Reads media pieces into {@link PieceRows} — the one difference between an fMP4 and an MPEG-TS
 *  stream. */
interface PieceReader {

    /** The tracks read so far. */
    List<MediaTrack> tracks();

    /** Reads one piece's bytes into rows. {@code discontinuity} marks a break before this piece. */
    PieceRows read(byte[] piece, boolean discontinuity) throws IOException;

    /** Reads one piece's bytes into rows, given the piece's start on the clock; by default the
     *  start is ignored. */
    default PieceRows read(byte[] piece, boolean discontinuity, long startNanos) throws IOException {
        // The start is dropped here; only readers that override this form make use of it.
        return read(piece, discontinuity);
    }

    /** The timestamp wrap modulus, in track units, or {@code 0} — no wrapping. */
    default long wrapUnits() {
        return 0L;
    }
}
