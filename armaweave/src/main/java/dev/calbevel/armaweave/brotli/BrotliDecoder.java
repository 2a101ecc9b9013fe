/*
 * The decoder core behind Brotli and BrotliStream. The bit-level work (prefix codes, context
 * modelling, the format's static dictionary and its word transforms) is handed on to the Brotli
 * project's own Java decoder, org.brotli:dec; this class keeps the steps the callers drive: run
 * decodes up to a number of bytes into a pending buffer, take hands them out, and whole returns
 * everything an in-memory decode produced. An in-memory decode refuses output past its limit and
 * reports bad or cut-short input as IllegalArgumentException.
 */
package dev.calbevel.armaweave.brotli;

import org.brotli.dec.BrotliInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** One Brotli stream being decoded, from a stream or from memory. */
final class BrotliDecoder {

    private final InputStream src;
    /** Set for an in-memory decode: the output cap and the collected output. */
    private final int maxOut;
    private final ByteArrayOutputStream all;
    private BrotliInputStream in;
    private byte[] buf = new byte[0];
    private int start, end;
    private boolean finished;

    /** Decodes {@code src} as it is read. */
    BrotliDecoder(InputStream src) {
        this.src = src;
        this.maxOut = -1;
        this.all = null;
    }

    /** Decodes {@code len} bytes of {@code data} from {@code off}, at most {@code maxOut} of output. */
    BrotliDecoder(byte[] data, int off, int len, int maxOut) {
        this.src = new ByteArrayInputStream(data, off, len);
        this.maxOut = maxOut;
        this.all = new ByteArrayOutputStream();
    }

    /** Decodes up to {@code limit} more bytes, unless undelivered output is pending or the stream ended. */
    void run(int limit) throws IOException {
        if (finished || pending() > 0 || limit <= 0) return;
        if (in == null) in = new BrotliInputStream(src);
        if (all != null) {
            memory();
            return;
        }
        if (buf.length < Math.min(limit, 65536)) buf = new byte[Math.min(limit, 65536)];
        int n = in.read(buf, 0, Math.min(limit, buf.length));
        start = 0;
        end = Math.max(n, 0);
        if (n < 0) finished = true;
    }

    /** Decodes a whole in-memory stream, refusing more than maxOut bytes. */
    private void memory() {
        byte[] chunk = new byte[65536];
        try {
            for (int n; (n = in.read(chunk)) >= 0; ) {
                if (all.size() + (long) n > maxOut)
                    throw new IllegalArgumentException("Brotli output is larger than " + maxOut + " bytes");
                all.write(chunk, 0, n);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Brotli stream is malformed", e);
        }
        finished = true;
    }

    /** Bytes decoded and not yet taken. */
    int pending() {
        return end - start;
    }

    /** Moves up to {@code len} pending bytes into {@code b}; the count moved. */
    int take(byte[] b, int off, int len) {
        int n = Math.min(len, pending());
        System.arraycopy(buf, start, b, off, n);
        start += n;
        return n;
    }

    /** Whether the stream's end was reached. */
    boolean finished() {
        return finished && pending() == 0;
    }

    /** Everything an in-memory decode produced. */
    byte[] whole() {
        return all == null ? new byte[0] : all.toByteArray();
    }
}
