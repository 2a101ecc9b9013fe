/*
 * Holds one media playlist's parsed fields and its ordered pieces, and answers lookups over them:
 * by sequence number, by position (last), and by playhead time. Pieces are contiguous from
 * firstSn, so a sequence number maps to a list index by subtraction. Time lookups use each piece's
 * placed start and current length, so they only give sensible answers once the pieces have been
 * placed on the clock. Ends must rise with list order for the binary search in indexAt to hold.
 */
package dev.calbevel.armaweave.media.hls;

import java.util.List;

/** A parsed media playlist with its pieces, placed in time. */
final class MediaPlaylist {

    final String url;
    /** Raw playlist text. */
    final String text;
    /** TARGETDURATION, or the longest piece when an upstream omits it. */
    final long targetNanos;
    /** Sequence number of the first piece. */
    final long firstSn;
    /**
     * Contiguous from firstSn in list order; bySn, lastSn and indexAt all depend on that order.
     */
    final List<Piece> pieces;
    /** ENDLIST seen — the stream ends with the last piece instead of growing. */
    final boolean ended;
    /** Hold-back from the live edge. */
    final long holdBackNanos;
    /** EXT-X-START: the playhead a standing stream starts at, if it asked for one. */
    final long startOffsetNanos;
    final boolean startPrecise;

    /** Most a piece's end is pulled in when looking up the piece at a playhead. */
    private static final long SLACK_NANOS = 100_000_000L;

    /**
     * A non-positive targetNanos is replaced by the longest EXTINF among the pieces. For example,
     * pieces of 4 s, 6 s and 5.5 s give 6 s. With no pieces the target stays 0.
     */
    MediaPlaylist(String url, String text, long targetNanos, long firstSn, List<Piece> pieces, boolean ended,
                  long holdBackNanos, long startOffsetNanos, boolean startPrecise) {
        this.url = url;
        this.text = text;
        this.firstSn = firstSn;
        this.pieces = pieces;
        this.ended = ended;
        this.holdBackNanos = holdBackNanos;
        this.startOffsetNanos = startOffsetNanos;
        this.startPrecise = startPrecise;
        long longest = 0;
        if (targetNanos <= 0) {
            for (Piece p : pieces) longest = Math.max(longest, p.extinfNanos);
        }
        this.targetNanos = targetNanos > 0 ? targetNanos : longest;
    }

    /**
     * With no pieces this is firstSn - 1, one before the first number.
     */
    long lastSn() {
        return firstSn + pieces.size() - 1;
    }

    /** The most recent piece, or {@code null} when there is none. */
    Piece last() {
        return pieces.isEmpty() ? null : pieces.get(pieces.size() - 1);
    }

    Piece bySn(long sn) {
        // The offset is kept as a long so a far-off sn fails the range check instead of wrapping;
        // the int cast only happens once the offset is known to be in range.
        long i = sn - firstSn;
        return i >= 0 && i < pieces.size() ? pieces.get((int) i) : null;
    }

    /**
     * Sums each piece's current length, which is the measured span where one is known and EXTINF
     * otherwise.
     */
    long totalNanos() {
        long t = 0;
        for (Piece p : pieces) t += p.length;
        return t;
    }

    /**
     * Index of the first piece whose end, pulled in by up to {@link #SLACK_NANOS} or half its
     * length, lies past {@code nanos}; the piece count when there is none.
     */
    int indexAt(long nanos) {
        int lo = 0, hi = pieces.size() - 1, best = pieces.size();
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            Piece p = pieces.get(mid);
            // The pull-in is capped at half the piece so short pieces still claim most of their
            // span. For a 6 s piece starting at 0, the end is pulled in to 5.9 s, so a playhead at
            // 5.95 s falls to the next piece. For a 100 ms piece the pull-in is only 50 ms.
            if (p.end() - Math.min(SLACK_NANOS, p.length / 2) > nanos) {
                best = mid;
                hi = mid - 1;
            } else {
                lo = mid + 1;
            }
        }
        return best;
    }

    /** The piece the playhead is inside, or {@code null} when it is past the end. */
    Piece at(long nanos) {
        int i = indexAt(nanos);
        return i < pieces.size() ? pieces.get(i) : null;
    }
}
