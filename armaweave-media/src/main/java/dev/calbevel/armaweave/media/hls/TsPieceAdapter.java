/*
 * Turns MPEG-TS pieces into PieceRows. It reads each piece through a Source, then copies every
 * unit's payload back to back into a fresh store, recording each one's offset and size. The track
 * list is rebuilt on every read: the piece's own tracks, plus any track a unit names that the
 * piece did not list. A row's track index is its position in that list. Timestamps wrap at 2^33,
 * the 33-bit range of MPEG-TS timestamps.
 */
package dev.calbevel.armaweave.media.hls;

import dev.calbevel.armaweave.media.container.MediaTrack;
import dev.calbevel.armaweave.media.container.TsPiece;
import dev.calbevel.armaweave.media.container.TsPieceReader;
import dev.calbevel.armaweave.media.container.TsUnit;

import java.util.ArrayList;
import java.util.List;

/** Feeds MPEG-TS pieces through a {@link Source} and restates each piece's units as
 *  {@link PieceRows}, copying their payloads into one store. Timestamps wrap at 33 bits. */
final class TsPieceAdapter implements PieceReader {

    private final Source source;

    private List<MediaTrack> tracks = List.of();

    TsPieceAdapter() {
        this(mpegTs(new TsPieceReader()));
    }

    private static Source mpegTs(TsPieceReader reader) {
        // The default source ignores the clock start and reads only the bytes and the
        // discontinuity flag.
        return (piece, discontinuity, startNanos) -> reader.read(piece, discontinuity);
    }

    /** Adapts whatever pieces the given source extracts. */
    TsPieceAdapter(Source source) {
        this.source = source;
    }

    @Override
    public List<MediaTrack> tracks() {
        return tracks;
    }

    @Override
    public PieceRows read(byte[] piece, boolean discontinuity) {
        return read(piece, discontinuity, 0L);
    }

    @Override
    public PieceRows read(byte[] piece, boolean discontinuity, long startNanos) {
        return rows(source.read(piece, discontinuity, startNanos));
    }

    @Override
    public long wrapUnits() {
        // 2^33 = 8,589,934,592 track units.
        return 1L << 33;
    }

    private PieceRows rows(TsPiece p) {
        // tracks is replaced after every read, so the list reflects the most recent piece, not
        // everything read so far.
        List<MediaTrack> list = new ArrayList<>(p.tracks());
        int total = 0;
        for (TsUnit u : p.units()) {
            // Membership is judged by List.contains, which uses equals on MediaTrack.
            if (!list.contains(u.track())) list.add(u.track());
            // The first pass only sizes the store, so the payloads can be copied in the second
            // pass without any resizing.
            total += u.data().length;
        }
        tracks = list;
        PieceRows rows = new PieceRows(new byte[total]);
        int at = 0;
        for (TsUnit u : p.units()) {
            int n = u.data().length;
            System.arraycopy(u.data(), 0, rows.store, at, n);
            // The composition offset is pts minus dts, narrowed to an int; the duration is
            // narrowed the same way.
            rows.add(list.indexOf(u.track()), u.dtsUnits(), (int) (u.ptsUnits() - u.dtsUnits()),
                     (int) u.durationUnits(), u.key(), at, n);
            at += n;
        }
        return rows;
    }

    /** The piece source behind the adapter. */
    interface Source {
        TsPiece read(byte[] piece, boolean discontinuity, long startNanos);
    }
}
