/*
 * Adapts a random-access Fetch to a stream cursor. read fetches at position and advances by what
 * arrived, and seek moves position; reads and bytes count the successful reads. position is the
 * only state that reads and seeks share.
 */
package dev.calbevel.armaweave.media.child;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A read and seek cursor over a fetched source of known length, in the AVIO read and seek conventions. Stateful, so
 * it is never shared between two readers.
 */
public final class AvioCursor {

    public interface Fetch {
        /** Up to |length| bytes at |off|; null or empty is a failed read. */
        byte[] read(long off, int length) throws IOException;
    }

    static final int SEEK_SET = 0, SEEK_CUR = 1, SEEK_END = 2, AVSEEK_SIZE = 0x10000, AVSEEK_FORCE = 0x20000;

    private final Fetch fetch;
    private final long length;
    private long position;
    private int reads;
    private long bytes;

    public AvioCursor(Fetch fetch, long length) {
        this.fetch = fetch;
        this.length = length;
    }

    /** Reads up to |into|'s remaining bytes at the cursor: the count read, -1 at the end, -2 when the fetch fails. */
    public int read(ByteBuffer into) {
        var want = into.remaining();

        if (position >= length || want <= 0) {
            return -1;
        }

        // The request is clipped to the bytes left, and it fits an int because want does.
        var n = (int) Math.min(want, length - position);
        byte[] got;

        try {
            got = fetch.read(position, n);
        } catch (IOException e) {
            return -2;
        }

        if (got == null || got.length == 0) {
            return -2;
        }

        // A fetch that returns more than asked is cut to n; a shorter one is a partial read, and
        // the next read continues after it.
        var k = Math.min(got.length, n);

        into.put(got, 0, k);
        position += k;
        reads++;
        bytes += k;

        return k;
    }

    /**
     * Moves the cursor per |whence|, AVSEEK_FORCE ignored; a seek past the end reads as the end. AVSEEK_SIZE answers the
     * length without moving; a negative target or an unknown whence answers -1.
     */
    public long seek(long offset, int whence) {
        // Tested first, with the force flag masked off, so AVSEEK_SIZE combined with AVSEEK_FORCE
        // also answers the length.
        if ((whence & ~AVSEEK_FORCE) == AVSEEK_SIZE) {
            return length;
        }

        var to = switch (whence & ~AVSEEK_FORCE) {
            case SEEK_SET -> offset;
            case SEEK_CUR -> position + offset;
            case SEEK_END -> length + offset;
            default -> -1;
        };

        // A failed seek leaves position unchanged. A target past the end is kept, and read then
        // returns -1.
        if (to < 0) {
            return -1;
        }

        position = to;

        return to;
    }

    public long position() {
        return position;
    }

    /** The number of successful reads. */
    public int reads() {
        return reads;
    }

    public long bytes() {
        return bytes;
    }
}
