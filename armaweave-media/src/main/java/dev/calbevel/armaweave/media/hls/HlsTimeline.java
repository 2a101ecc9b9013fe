/*
 * Gives playlist pieces start times (ns) in nanoseconds. `place` anchors one piece, trying in turn
 * an already placed piece, a sequence number, a program date and a discontinuity, with the
 * playlist's end as the last resort. It then chains the neighbours forward by end and backward by
 * length. `measured` writes a decoded span into a piece and shifts the unmeasured neighbours to
 * match. Pieces with start `Long.MIN_VALUE` count as unplaced throughout.
 */
package dev.calbevel.armaweave.media.hls;

import java.util.List;

/** Places playlist pieces on the timeline and spreads measured spans to their neighbours. */
final class HlsTimeline {

    private HlsTimeline() { }

    /** Gives every piece of {@code pl} a start: from a piece already placed, else by
     * sequence number, program date, discontinuity or, lastly, the playlist's end.
     * @param numbered the playlist whose pieces are matched by sequence number
     * @param aligned  the playlist matched by date, discontinuity and end */
    static void place(MediaPlaylist pl, MediaPlaylist numbered, MediaPlaylist aligned,
             long fallback) {
        List<Piece> pieces = pl.pieces;
        if (pieces.isEmpty()) return;
        // The first piece that already has a start anchors the playlist, and the matching
        // strategies below are skipped.
        int anchor = -1;
        for (int i = 0; i < pieces.size() && anchor < 0; i++)
            if (pieces.get(i).start != Long.MIN_VALUE) anchor = i;

        if (anchor < 0) anchor = byNumber(pieces, numbered);
        if (anchor < 0) anchor = byDate(pieces, aligned);
        if (anchor < 0) anchor = byDiscontinuity(pieces, aligned);
        if (anchor < 0) {
            // Nothing matched: start at zero, end where the aligned playlist ends, or the fallback.
            anchor = 0;
            // Example: if the aligned playlist's last piece ends at 100 s and this playlist totals
            // 30 s, the first piece starts at 70 s.
            Piece last = aligned == null ? null : aligned.last();
            if (pl.ended && (aligned == null || aligned.ended)) pieces.get(0).start = 0;
            else if (last != null && last.start != Long.MIN_VALUE) pieces.get(0).start = last.end() - pl.totalNanos();
            else pieces.get(0).start = fallback;
        }
        // Filling only unplaced pieces keeps any start that is already set.
        for (int i = anchor + 1; i < pieces.size(); i++)
            if (pieces.get(i).start == Long.MIN_VALUE) pieces.get(i).start = pieces.get(i - 1).end();
        for (int i = anchor - 1; i >= 0; i--)
            if (pieces.get(i).start == Long.MIN_VALUE) pieces.get(i).start = pieces.get(i + 1).start - pieces.get(i).length;
    }

    /** @return the anchored piece's index, or -1. */
    private static int byNumber(List<Piece> pieces, MediaPlaylist numbered) {
        if (numbered == null) return -1;
        for (int i = 0; i < pieces.size(); i++) {
            Piece q = numbered.bySn(pieces.get(i).sn);
            if (q != null && q.start != Long.MIN_VALUE) {
                pieces.get(i).start = q.start;
                pieces.get(i).length = q.length;        // the measured span binds too
                return i;
            }
        }
        return -1;
    }

    /** @return the anchored piece's index, or -1. */
    private static int byDate(List<Piece> pieces, MediaPlaylist aligned) {
        // Offsets the first dated piece from a placed, dated piece of the aligned playlist.
        if (aligned == null) return -1;
        Piece ref = null;
        // The reference is the first aligned piece that has both a date and a start.
        for (Piece q : aligned.pieces) if (q.dateMillis != Long.MIN_VALUE && q.start != Long.MIN_VALUE) { ref = q; break; }
        if (ref == null) return -1;
        for (int i = 0; i < pieces.size(); i++) {
            Piece p = pieces.get(i);
            // Example: reference start 5 s dated 1000 ms and a piece dated 3500 ms give 5 s + 2500
            // ms × 1 000 000 ns, so the piece starts at 7.5 s.
            if (p.dateMillis != Long.MIN_VALUE) { p.start = ref.start + (p.dateMillis - ref.dateMillis) * 1_000_000; return i; }
        }
        return -1;
    }

    /** @return the anchored piece's index, or -1. */
    private static int byDiscontinuity(List<Piece> pieces, MediaPlaylist aligned) {
        // A piece opening an epoch starts where the aligned playlist opens the same epoch.
        if (aligned == null) return -1;
        // Starts at 1 because opening an epoch requires a previous piece with another epoch
        // number.
        for (int i = 1; i < pieces.size(); i++) {
            Piece p = pieces.get(i);
            if (p.cc == pieces.get(i - 1).cc) continue;
            List<Piece> other = aligned.pieces;
            for (int k = 1; k < other.size(); k++) {
                Piece q = other.get(k);
                if (q.cc != p.cc || other.get(k - 1).cc == p.cc || q.start == Long.MIN_VALUE) continue;
                p.start = q.start;
                return i;
            }
        }
        return -1;
    }

    /** Records one piece's decoded span; when it moved, the unmeasured neighbours in
     * {@code pl} shift with it. */
    static void measured(MediaPlaylist pl, Piece p, long start, long end) {
        // A span that is empty or backward keeps the piece's previous length.
        long length = end > start ? end - start : p.length;
        boolean moved = p.start != start || p.length != length;
        p.start = start;
        p.length = length;
        p.measured = true;
        if (!moved || pl == null) return;
        List<Piece> pieces = pl.pieces;
        // The piece's index comes from its sequence number. The identity check skips a piece that
        // belongs to another playlist.
        int at = (int) (p.sn - pl.firstSn);
        if (at < 0 || at >= pieces.size() || pieces.get(at) != p) return;
        // Shifting stops at the first measured neighbour on each side, since measured spans are
        // left alone.
        for (int i = at + 1; i < pieces.size() && !pieces.get(i).measured; i++)
            pieces.get(i).start = pieces.get(i - 1).end();
        for (int i = at - 1; i >= 0 && !pieces.get(i).measured; i--)
            pieces.get(i).start = pieces.get(i + 1).start - pieces.get(i).length;
    }

    /** The mean piece length in nanoseconds, 0 without pieces. */
    static long meanLength(MediaPlaylist pl) {
        // Integer division, truncated.
        return pl == null || pl.pieces.isEmpty() ? 0 : pl.totalNanos() / pl.pieces.size();
    }
}
