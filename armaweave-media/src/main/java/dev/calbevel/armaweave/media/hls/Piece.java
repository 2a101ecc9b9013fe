/*
 * Describes one playlist entry. Its final fields come straight from the playlist: URI, byte range,
 * key, init section, gap flag and date. Its volatile fields hold where the piece sits on the
 * stream clock. Length starts as the EXTINF value and can later be replaced by a measured span.
 * Volatile means a placement written by one thread is seen by threads that read it later.
 */
package dev.calbevel.armaweave.media.hls;

/** One playlist entry, placed on the shared clock once its bytes have been read. */
final class Piece {

    /** Marks a piece not yet placed on the clock. */
    static final long UNPLACED = Long.MIN_VALUE;

    /** No {@code EXT-X-PROGRAM-DATE-TIME} — the piece carries no wall-clock mark. */
    static final long NO_DATE = Long.MIN_VALUE;

    final long sn;
    final int cc;
    final String uri;
    final long extinfNanos;
    /** Byte range offset within the URI. */
    final long rangeOffset;
    final long rangeLength;
    final HlsKey key;
    final Init init;
    /** {@code EXT-X-GAP}: the source marked this piece unusable. */
    final boolean gap;
    /** {@code EXT-X-PROGRAM-DATE-TIME} in epoch-millis, or {@link #NO_DATE}. */
    final long dateMillis;

    /** Where the piece starts on the stream clock — {@link #UNPLACED} until placed. */
    volatile long start = Long.MIN_VALUE;
    /** Its length on the stream clock — EXTINF's stated length first, the measured span once known. */
    volatile long length;
    /** The length came from the bytes, not the playlist. */
    volatile boolean measured;

    /** The init section a piece depends on. */
    record Init(String uri, long rangeOffset, long rangeLength, HlsKey key) {
    }

    Piece(long sn, int cc, String uri, long extinfNanos, long rangeOffset, long rangeLength, HlsKey key, Init init,
          boolean gap, long dateMillis) {
        this.sn = sn;
        this.cc = cc;
        this.uri = uri;
        this.extinfNanos = extinfNanos;
        // Until the bytes are measured, the stated EXTINF length is used for time lookups.
        this.length = extinfNanos;
        this.rangeOffset = rangeOffset;
        this.rangeLength = rangeLength;
        this.key = key;
        this.init = init;
        this.gap = gap;
        this.dateMillis = dateMillis;
    }

    /**
     * Only meaningful once start has been placed; before that, start is Long.MIN_VALUE.
     */
    long end() {
        return start + length;
    }
}
