/*
 * Reads the MPEG-TS pieces of a stream one at a time, as HLS hands over its segments. One parser
 * runs across the pieces, so a program map read once goes on serving; each piece is parsed to its
 * end, and a discontinuous piece restarts every stream first.
 */
package dev.calbevel.armaweave.media.container;

import java.util.ArrayList;
import java.util.List;

/** Turns transport stream pieces into their units. */
public final class TsPieceReader {

    private List<TsUnit> units = new ArrayList<>();
    private List<MediaTrack> changed = new ArrayList<>();
    private final TsParser parser = new TsParser(new TsParser.Sink() {
        @Override
        public void unit(TsUnit unit) {
            units.add(unit);
        }

        @Override
        public void track(MediaTrack track) {
            changed.add(track);
        }
    });

    /** The units of one piece, the tracks it changed, all tracks and the stream types not read. */
    public TsPiece read(byte[] piece, boolean discontinuity) {
        units = new ArrayList<>();
        changed = new ArrayList<>();
        if (discontinuity) {
            parser.discontinuity();
        }
        parser.newPiece();
        parser.feed(piece, 0, piece.length);
        parser.flush();
        return new TsPiece(units, changed, parser.tracks(), parser.unsupported());
    }
}
