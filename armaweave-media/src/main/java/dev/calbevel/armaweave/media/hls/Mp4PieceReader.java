/*
 * Reads fMP4 media pieces against the track setup parsed once from the init section. Each read
 * hands the piece bytes to that parser, which reports samples into rows whose offsets point
 * straight into the piece array.
 */
package dev.calbevel.armaweave.media.hls;

import dev.calbevel.armaweave.media.container.MediaTrack;
import dev.calbevel.armaweave.media.container.Mp4Pieces;

import java.io.IOException;
import java.util.List;

/**
 * Reads fMP4 pieces: the init section seeds the {@link Mp4Pieces} reader once, then every
 * media piece is read against it.
 */
final class Mp4PieceReader implements PieceReader {

    private final Mp4Pieces pieces;

    Mp4PieceReader(byte[] initSection) throws IOException {
        pieces = Mp4Pieces.init(initSection);
    }

    @Override
    public List<MediaTrack> tracks() {
        return pieces.tracks();
    }

    @Override
    public PieceRows read(byte[] piece, boolean discontinuity) throws IOException {
        // The piece array itself becomes the rows' store, so sample offsets refer to positions
        // inside the piece. The discontinuity flag plays no part here.
        PieceRows rows = new PieceRows(piece);
        pieces.read(piece, rows::add);
        return rows;
    }
}
