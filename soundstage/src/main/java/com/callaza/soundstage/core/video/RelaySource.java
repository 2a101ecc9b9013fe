/*
 * Reads a file through the loopback relay in fixed pieces of PIECE bytes, each fetched with an
 * HTTP Range request. The constructor fetches piece 0, learns the length from Content-Range or
 * Content-Length, and fails outright if the relay cannot serve ranges. A read walks the file piece
 * by piece, taking piece 0 from first and other pieces from a four-slot ring that is overwritten
 * in turn, and fetches into the ring on a miss. A fetch that still fails after its retries is
 * stored in failure and ends all further reads.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.container.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.util.Arrays;

/**
 * {@link ByteSource} over a loopback relay that hands out bytes by the range.
 *
 * <p>The file is read in pieces of {@link #PIECE} bytes. The first piece is fetched when the source
 * is made and kept for good; the last {@link #KEPT} other pieces fetched are kept as well, so a
 * read that comes back to them does not fetch them again.
 */
public final class RelaySource implements ByteSource, FailingSource {

    /** The size the relay is read in. */
    static final int PIECE = 16384 * 16;

    /** What a demuxer reads at once. */
    static final int DEMUX_BLOCK = 32768;

    /**
     * The number of slots in the ring of other pieces; slots are overwritten oldest-filled first,
     * whatever was read last.
     */
    private static final int KEPT = 4;
    /**
     * Applies to connecting and to each read, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 20_000;

    /** Attempts after the first before a piece is given up on. */
    static final int RETRIES = 2;
    /**
     * The first pause, doubled on each retry: 500 ms and then 1000 ms pass before a piece is given
     * up after its third attempt.
     */
    private static final long RETRY_MILLIS = 500;

    private final URI relay;
    /**
     * Fixed at construction and never changed later.
     */
    private final long length;
    private final byte[] first;
    /**
     * The start offset of the piece in each slot, or -1 while the slot is empty.
     */
    private final long[] keptAt = new long[KEPT];
    private final byte[][] kept = new byte[KEPT][];
    /**
     * The slot the next fetched piece goes into.
     */
    private int next;
    private long fetched;
    private volatile boolean closed;
    private volatile IOException failure;

    /**
     * @param relay the relay's URL
     * @throws IOException when the file cannot be read through it
     */
    public RelaySource(URI relay) throws IOException {
        // Only addresses that the relay check accepts are opened.
        if (!LoopbackRelay.isRelayUrl(relay)) {
            throw new IOException("not a loopback relay");
        }
        this.relay = relay;
        // Asks for the first piece, bytes 0 to PIECE - 1.
        HttpURLConnection connection = open(0, PIECE - 1);
        try (InputStream in = connection.getInputStream()) {
            long total = total(connection.getHeaderField("Content-Range"));
            // Prefers the total after the slash in Content-Range; without it, the body's own
            // length is taken as the file's length.
            length = total >= 0 ? total : connection.getContentLengthLong();
            if (length <= 0) {
                throw new IOException("the relay gave no length");
            }
            // Without Content-Range and with a length of at least one piece, the relay answered
            // with the whole file as one body, so ranged reads would not work; a smaller file fits
            // in the first piece and needs no ranges.
            if (total < 0 && length >= PIECE) {
                throw new IOException("the relay cannot read by range");
            }
            // Reads at most one piece, even when the relay sent a whole small file.
            first = in.readNBytes((int) Math.min(PIECE, length));
        } finally {
            connection.disconnect();
        }
        // A first piece shorter than min(PIECE, length) means the body ended early.
        if (first.length < Math.min(PIECE, length)) {
            throw new IOException("the relay ended early");
        }
        // The first piece counts toward fetchedBytes too.
        fetched = first.length;
        // -1 marks every slot empty.
        Arrays.fill(keptAt, -1);
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public synchronized byte[] read(long offset, int len) {
        // A closed or failed source, an offset outside the file and an empty read all return a new
        // empty array.
        if (closed || failure != null || offset < 0 || offset >= length || len <= 0) {
            return new byte[0];
        }
        // Shortened at the end of the file: length 300000, offset 299990 and len 64 give 10 bytes.
        int n = (int) Math.min(len, length - offset);
        byte[] out = new byte[n];
        for (int done = 0; done < n; ) {
            long at = offset + done;
            // Rounds down to the start of the piece that holds at; with PIECE at 262144, offset
            // 300000 lies in the piece starting at 262144, 37856 bytes in.
            long start = at - at % PIECE;
            byte[] block = piece(start);
            // When a fetch gives up, the bytes copied so far are returned rather than nothing.
            if (block == null) {
                return Arrays.copyOf(out, done);
            }
            int from = (int) (at - start);
            int take = Math.min(n - done, block.length - from);
            // A piece that ends before at stops the read with the bytes copied so far.
            if (take <= 0) {
                return Arrays.copyOf(out, done);
            }
            System.arraycopy(block, from, out, done, take);
            done += take;
        }
        return out;
    }

    @Override
    public synchronized long fetchedBytes() {
        return fetched;
    }

    @Override
    public void close() {
        // Reads after this return nothing, and a failing fetch is not retried.
        closed = true;
    }

    private byte[] piece(long start) {
        // Piece 0 always comes from first and is never fetched again.
        if (start == 0) {
            return first;
        }
        for (int i = 0; i < KEPT; i++) {
            if (keptAt[i] == start) {
                return kept[i];
            }
        }
        // The last piece ends at length - 1, so it can be shorter than PIECE.
        long end = Math.min(length, start + PIECE) - 1;
        byte[] data = fetch(start, end);
        if (data == null) {
            return null;
        }
        // Only fetched pieces add to fetched; hits in first or in the ring do not.
        fetched += data.length;
        keptAt[next] = start;
        kept[next] = data;
        // Round robin: the fifth distinct piece overwrites slot 0, even if that slot was read just
        // before.
        next = (next + 1) % KEPT;
        return data;
    }

    private byte[] fetch(long start, long end) {
        for (int attempt = 0; ; attempt++) {
            try {
                HttpURLConnection connection = open(start, end);
                try (InputStream in = connection.getInputStream()) {
                    byte[] data = in.readNBytes((int) (end - start + 1));
                    // A short body counts as an error and is retried like any other.
                    if (data.length != end - start + 1) {
                        throw new IOException("the relay ended a piece early");
                    }
                    return data;
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // After close, the error is not recorded and the read simply stops.
                if (closed) {
                    return null;
                }
                // The last error is the one kept; an interrupted pause also gives up at once.
                if (attempt >= RETRIES || !pause(RETRY_MILLIS << attempt)) {
                    failure = e;
                    return null;
                }
            }
        }
    }

    private static boolean pause(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public IOException failure() {
        return failure;
    }

    private HttpURLConnection open(long from, long to) throws IOException {
        // Proxy.NO_PROXY keeps the loopback request away from any configured proxy.
        HttpURLConnection connection = (HttpURLConnection) relay.toURL().openConnection(Proxy.NO_PROXY);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // The range is inclusive at both ends.
        connection.setRequestProperty("Range", "bytes=" + from + "-" + to);
        int status = connection.getResponseCode();
        if (status != 206 && status != 200) {
            connection.disconnect();
            throw new IOException("the relay answered " + status);
        }
        // A 200 answer is accepted for a range that starts at 0, since the whole file then begins
        // at the right byte.
        if (status == 200 && from > 0) {
            // 200 to a range is the whole file; reading it as if it began at a later byte would
            // read the wrong bytes.
            connection.disconnect();
            throw new IOException("the relay cannot read by range");
        }
        return connection;
    }

    /**
     * Parses the size after the last slash of a Content-Range such as bytes 0-262143/1000000,
     * which gives 1000000. It returns -1 when the header is missing, has no slash, or ends in
     * something that is not a number, such as *.
     */
    static long total(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0) {
            return -1;
        }
        try {
            return Long.parseLong(contentRange.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

}
