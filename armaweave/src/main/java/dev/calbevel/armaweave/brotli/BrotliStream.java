/*
 * Adapts the decoder to InputStream reads: each read drains bytes the decoder already holds and
 * steps the decoder only while none are pending. A decoder failure is stored in the failure field,
 * so every later read fails too, and close marks the stream closed before closing the source.
 */
package dev.calbevel.armaweave.brotli;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * The streaming implementation behind {@link Brotli#decoding}: runs the decoder only when
 * its pending output is drained, and hands out that output on each read.
 */
final class BrotliStream extends InputStream {

    private final InputStream src;
    private final BrotliDecoder decoder;
    private final byte[] one = new byte[1];
    private Throwable failure;
    private boolean closed;

    BrotliStream(InputStream src) {
        this.src = src;
        this.decoder = new BrotliDecoder(src);
    }

    @Override
    public int read() throws IOException {
        // Masking maps a stored byte such as -1 to 255, keeping data apart from the -1 end signal.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Index checks run before the closed and failure checks, so bad arguments always report
        // IndexOutOfBoundsException.
        Objects.checkFromIndexSize(off, len, b.length);
        if (closed) throw new IOException("Stream closed");
        if (failure != null) throw new IOException("Brotli stream failed before: " + failure, failure);
        // A zero-length request returns 0 without stepping the decoder, even at the end of the
        // stream.
        if (len == 0) return 0;
        try {
            // Run until output is pending: a step may produce no output, which must not be
            // reported as the end of the stream.
            while (decoder.pending() == 0) {
                if (decoder.finished()) return -1;
                decoder.run(len); // bounded by the caller's request
            }
            return decoder.take(b, off, len);
        } catch (IllegalArgumentException e) {
            throw fail(new IOException(e.getMessage(), e));
        } catch (ArrayIndexOutOfBoundsException | NegativeArraySizeException e) {
            // Index and array-size errors are caught here, before the RuntimeException clause
            // below, which would otherwise rethrow them unwrapped.
            throw fail(new IOException("Brotli stream is malformed", e));
        } catch (IOException | RuntimeException | Error e) {
            failure = e; // the decoder state is torn; later reads must fail too
            throw e;
        }
    }

    /** Remembers {@code e} so every later read re-raises the stream's cause. */
    private IOException fail(IOException e) {
        failure = e;
        return e;
    }

    @Override
    public int available() {
        // Reports only bytes already decoded, capped to the int range; it never steps the decoder.
        return closed ? 0 : Math.min(decoder.pending(), Integer.MAX_VALUE);
    }

    @Override
    public void close() throws IOException {
        // Set before the source is closed, so the stream counts as closed even if that close
        // throws.
        closed = true;
        src.close();
    }
}
