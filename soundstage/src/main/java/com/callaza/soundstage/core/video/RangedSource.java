/*
 * Serves random-access reads of a remote file by fetching only the range each read needs, and
 * holds the one most recent piece so that reads inside it are answered by copying. Every request
 * first passes three checks: the wanted supplier, the request count in Limits, and a reservation
 * against the given FetchTally, which is later settled with the bytes that actually arrived. A
 * failed fetch is retried with doubling pauses. The first lasting failure or refusal is stored in
 * failure, and every later read returns an empty array. The http factory supplies a Ranges backed
 * by a RangedReader that is limited to the file's origin.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.container.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * {@link ByteSource} over a file that is fetched a range at a time.
 *
 * <p>Each read that is not answered from the last piece fetched asks for exactly the bytes it needs
 * and keeps them, so a read inside that piece is answered without another request. Requests are
 * bounded in size and in number by {@link Limits}, and each one is reserved against a
 * {@link FetchTally} first.
 *
 * <p>A piece that fails is retried, with a pause that doubles on each try, and then given up on.
 * {@link #fetchFailed()} tells a file that could not be fetched apart from one that could not be
 * read.
 */
public final class RangedSource implements ByteSource, FailingSource {

    /** Where a piece of the file comes from. */
    public interface Ranges {

        /**
         * The bytes beginning at a position. May return fewer than asked; the source keeps what it
         * gets.
         *
         * @param from the position
         * @param length the most to return
         * @return the piece
         * @throws IOException when the piece cannot be had
         */
        Piece fetch(long from, int length) throws IOException;
    }

    /**
     * What a fetch brought back.
     *
     * @param bytes the piece
     * @param total the file's size when the server will tell, or -1
     */
    public record Piece(byte[] bytes, long total) {
    }

    /**
     * How much may be asked of how often.
     *
     * @param requestBytes the most in one request
     * @param requests the most in all
     * @param retries how often a piece fails before it is given up on
     * @param retryMillis the first pause between tries, growing on each
     */
    public record Limits(int requestBytes, int requests, int retries, long retryMillis) {

        /** The limits used for the library. */
        public static final Limits LIBRARY = new Limits(1 << 22, 16 << 10, 3, 1000L);
    }

    /**
     * Returned for every refused, failed or out-of-range read; it has no elements, so handing the
     * same array to every caller gives them nothing to change.
     */
    private static final byte[] NONE = new byte[0];

    /** How long one piece may take to arrive. */
    static final long PART_NANOS = 30_000_000_000L;
    /**
     * The longest single sleep while pausing between tries, so a read that stops being wanted is
     * noticed within this step rather than after the whole pause.
     */
    private static final long WAIT_STEP_MILLIS = 100L;

    private final Ranges ranges;
    private final Limits limits;
    private final FetchTally tally;
    private final BooleanSupplier wanted;

    /**
     * Stays -1 until a fetch reports a positive total; until then length() reports Long.MAX_VALUE.
     */
    private long length = -1;
    /**
     * Position in the file of kept[0]. With kept, it starts as an empty piece at 0, so no read
     * with len > 0 matches it until something has been fetched.
     */
    private long keptAt;
    private byte[] kept = NONE;
    /**
     * Bytes actually received over all fetches, not the bytes asked for.
     */
    private long fetched;
    /**
     * Requests started, every retry included; compared against Limits.requests().
     */
    private int requests;
    /**
     * The first reason the source stopped; once set it is never cleared and every read returns
     * NONE. It is volatile because failure() and close() read and write it without the lock.
     */
    private volatile IOException failure;
    /**
     * Set only when fetching gave up after its retries, never when a limit, a stop or close
     * refused the read.
     */
    private volatile boolean fetchFailed;

    /**
     * @param ranges where pieces come from
     * @param limits how much may be asked of how often
     * @param tally the number kept against this player for this video
     * @param wanted checked before a piece is asked for and as a failure waits
     */
    public RangedSource(Ranges ranges, Limits limits, FetchTally tally, BooleanSupplier wanted) {
        this.ranges = ranges;
        this.limits = limits;
        this.tally = tally;
        this.wanted = wanted;
    }

    @Override
    public synchronized long length() {
        // An unknown size is reported as Long.MAX_VALUE so readers do not stop early; the real end
        // is learned from the first Piece that carries a total.
        return length < 0 ? Long.MAX_VALUE : length;
    }

    /** The size once anything has been asked, or -1. Never fetches it. */
    public synchronized long knownLength() {
        return length;
    }

    @Override
    public synchronized byte[] read(long offset, int len) {
        // A failed or closed source answers nothing, and so do negative offsets and empty reads.
        if (failure != null || offset < 0 || len <= 0) {
            return NONE;
        }
        // Once the size is known, a read at or past the end is empty and one that crosses it is
        // shortened; with length 1000, offset 990 and len 64, only 10 bytes are asked for.
        if (length >= 0) {
            if (offset >= length) {
                return NONE;
            }
            len = (int) Math.min(len, length - offset);
        }
        // Answered from the kept piece only when the whole range fits inside it; the subtraction
        // keeps offset + len from overflowing. With keptAt 4096 and 8192 bytes kept, offset 10000
        // and len 2000 fit, because 5904 <= 6192.
        if (offset >= keptAt && offset - keptAt <= kept.length - len) {
            int from = (int) (offset - keptAt);
            return Arrays.copyOfRange(kept, from, from + len);
        }
        // Checked after the kept piece, so a large read inside it is still served; a larger read
        // that needs fetching is refused, not split.
        if (len > limits.requestBytes()) {
            return refuse("a read of " + len + " bytes is more than this mod asks for");
        }
        // Keeps the last byte asked for, offset + len - 1, a valid long.
        if (offset > Long.MAX_VALUE - len) {
            return refuse("a read past the end of any file");
        }
        // Counts the retries of this read only; each pass of the loop makes one request.
        int attempt = 0;
        while (true) {
            // Checked again on every pass because close() can set it from another thread during a
            // pause.
            if (failure != null) {
                return NONE;
            }
            if (!wanted.getAsBoolean()) {
                return refuse("it was stopped");
            }
            // Retries count toward this limit as well.
            if (requests >= limits.requests()) {
                return refuse("its subtitles made " + requests
                        + " requests since they started, the most this mod makes");
            }
            // The tally is asked before requests is raised; a non-null answer is the reason the
            // reservation was refused, and that answer ends the source.
            String over = tally.reserve(len);
            if (over != null) {
                return refuse(over);
            }
            requests++;
            Piece piece;
            try {
                piece = ranges.fetch(offset, len);
            } catch (IOException | RuntimeException e) {
                // A failed fetch settles its reservation with zero bytes received.
                tally.settle(len, 0);
                // RuntimeException too, so a broken Ranges is retried like a failed fetch.
                if (attempt >= limits.retries()) {
                    // A runtime error is wrapped so that failure() always yields an IOException.
                    failure = e instanceof IOException io ? io : new IOException(e.toString(), e);
                    fetchFailed = true;
                    return NONE;
                }
                if (!waited(limits.retryMillis() << attempt)) {
                    return refuse("it was stopped");
                }
                // Reports each retry to the tally with the error's message, or with the
                // exception's class name when it has none.
                tally.retried(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                attempt++;
                continue;
            }
            // A piece longer than asked is cut to len, so fetched never counts more than was
            // reserved; a shorter piece is kept as it is and returned short.
            byte[] bytes = piece.bytes().length > len ? Arrays.copyOf(piece.bytes(), len) : piece.bytes();
            // Settles the reservation of len against what actually arrived.
            tally.settle(len, bytes.length);
            fetched += bytes.length;
            // Only a positive total is taken, so a server that answers -1 or 0 leaves the size
            // unknown.
            if (piece.total() > 0) {
                length = piece.total();
            }
            // The new piece replaces the previous one, so only one piece is ever held.
            kept = bytes;
            keptAt = offset;
            // The caller gets a copy, so changing it cannot alter the kept piece.
            return bytes.clone();
        }
    }

    /**
     * Pause between tries, checking that the read is still wanted so a stopped read does not wait
     * out the delay.
     */
    private boolean waited(long millis) {
        // The deadline comes from nanoTime, so changes to the wall clock neither stretch nor
        // shorten the pause.
        long until = System.nanoTime() + millis * 1000000L;
        // Sleeps at most WAIT_STEP_MILLIS at a time, checks wanted before each sleep, and works
        // out what is left from the deadline.
        for (long left = millis; left > 0; left = (until - System.nanoTime()) / 1000000L) {
            if (!wanted.getAsBoolean()) {
                return false;
            }
            try {
                Thread.sleep(Math.min(left, WAIT_STEP_MILLIS));
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and abandons the retry.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // Checked once more after the last sleep, so a stop during that sleep is not followed by
        // another request.
        return wanted.getAsBoolean();
    }

    /**
     * Fetches pieces of a file by HTTP range, following only addresses of the same origin as the
     * file.
     */
    public static Ranges http(HttpTransport transport, URI file, RangedReader.Ask ask) {
        // Redirects are followed only to the file's own origin, through the predicate given to
        // RangedReader.
        RangedReader reader = new RangedReader(transport, file, ask, at -> WebMediaFetch.sameOrigin(file, at));
        return (from, length) -> {
            // The range is inclusive, so length bytes end at from + length - 1; from 0 with length
            // 4096 asks for bytes 0 to 4095.
            WebMediaFetch.Body body = reader.open(from, from + length - 1, RangedReader.Whole.REFUSE);
            try {
                // The whole piece must arrive within PART_NANOS of this point.
                byte[] bytes = readUpTo(body.stream(), length, System.nanoTime() + PART_NANOS);
                if (bytes.length == length && body.length() == length) {
                    // Reads past the last byte so the body has seen its end before it is closed.
                    body.stream().read();
                }
                // The body's total travels with the piece; -1 or 0 leaves RangedSource's length
                // unknown.
                return new Piece(bytes, body.total());
            } finally {
                // Closed on every path, including a timeout or a read error inside readUpTo.
                body.close();
            }
        };
    }

    /**
     * Reads up to {@code length} bytes, returning fewer when the stream ends first, and fails once
     * the deadline has passed.
     */
    static byte[] readUpTo(InputStream in, int length, long deadline) throws IOException {
        // Sized for the full request up front and trimmed at the end if the stream stops short.
        byte[] bytes = new byte[length];
        int got = 0;
        while (got < length) {
            // Reads at most 65536 bytes per call, so the deadline is checked between chunks.
            int n = in.read(bytes, got, Math.min(1 << 16, length - got));
            if (n < 0) {
                break;
            }
            got += n;
            // Compared as a difference so that nanoTime wrap-around cannot flip the result. It is
            // checked only after a read returns, so a read blocked inside the stream is not cut
            // short here.
            if (System.nanoTime() - deadline > 0) {
                throw new IOException("a part of the file took over " + (PART_NANOS / 1_000_000_000L) + " seconds");
            }
        }
        // A short read returns a trimmed copy: 4096 asked and 1000 received gives a 1000-byte
        // array.
        return got == length ? bytes : Arrays.copyOf(bytes, got);
    }

    /**
     * Records a refusal as the lasting failure without setting fetchFailed, which is how
     * fetchFailed() tells refusals apart from fetches that gave up.
     */
    private byte[] refuse(String why) {
        failure = new IOException(why);
        return NONE;
    }

    @Override
    public IOException failure() {
        return failure;
    }

    /**
     * Whether the file was given up on because it could not be fetched, as opposed to because what
     * was fetched could not be read.
     */
    public boolean fetchFailed() {
        return fetchFailed;
    }

    @Override
    public synchronized long fetchedBytes() {
        return fetched;
    }

    /** The number of requests that have been asked. */
    public synchronized int requests() {
        return requests;
    }

    /** The size of the piece held. */
    public synchronized long keptBytes() {
        return kept.length;
    }

    @Override
    public synchronized long fetchedEnd(long offset) {
        // Gives the end of the kept piece when offset lies inside it or exactly at its end, and
        // otherwise offset itself, meaning nothing past it is held. With keptAt 1000 and 500 bytes
        // kept, offset 1200 gives 1500 and offset 2000 gives 2000.
        return offset >= keptAt && offset <= keptAt + kept.length ? keptAt + kept.length : offset;
    }

    /** Ends the source: a read after returns nothing. */
    @Override
    public void close() {
        // An earlier failure is kept, so closing does not hide why the source stopped.
        if (failure == null) {
            failure = new IOException("it was closed");
        }
    }
}
