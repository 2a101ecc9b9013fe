/*
 * Offers two entry points to one Brotli decoder. decode checks an in-memory range and an output
 * cap, runs the decoder to completion and returns its whole output. decoding wraps a stream in a
 * lazy reader that decodes on demand. Both turn the index and array-size errors that malformed
 * input can provoke into the documented exception types.
 */
package dev.calbevel.armaweave.brotli;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Objects;

/**
 * Brotli (RFC 7932) decompression in pure Java &mdash; in-memory
 * ({@link #decode}) and incremental ({@link #decoding}).
 *
 * <p>Malformed input that makes the decoder index out of bounds or request a negative-sized
 * array is reported as {@code IllegalArgumentException} by {@link #decode} and as
 * {@link IOException} by the stream from {@link #decoding}.
 */
public final class Brotli {

    private Brotli() {}

    /**
     * Decompresses a whole Brotli stream held in memory into a fresh array.
     *
     * @param in     the compressed bytes
     * @param off    the offset of the stream in {@code in}
     * @param len    the stream length
     * @param maxOut the largest acceptable decompressed size, in bytes
     * @return the decompressed bytes
     * @throws IllegalArgumentException if the range is outside {@code in}, {@code maxOut} is
     *                                  negative or the stream is malformed
     * @throws IllegalStateException    if the stream ends before its end marker
     */
    public static byte[] decode(byte[] in, int off, int len, int maxOut) {
        // Subtracting instead of adding avoids int overflow: off 1 with len Integer.MAX_VALUE
        // would wrap off + len negative and pass, whereas in.length - len stays in range and
        // rejects it. A null in fails here with NullPointerException.
        if (off < 0 || len < 0 || off > in.length - len) {
            throw new IllegalArgumentException("Brotli input range is outside the array");
        }
        if (maxOut < 0) throw new IllegalArgumentException("Brotli output limit is negative");
        BrotliDecoder d = new BrotliDecoder(in, off, len, maxOut);
        try {
            // Passes the largest int as the run bound, so one call decodes as far as the input
            // allows; the stream instead passes each read's length.
            d.run(Integer.MAX_VALUE);
        } catch (ArrayIndexOutOfBoundsException | NegativeArraySizeException e) {
            // Hostile bit streams can index past a table or ask for a table of negative size.
            throw new IllegalArgumentException("Brotli stream is malformed");
        } catch (IOException cannotHappen) { // memory streams never throw
            throw new UncheckedIOException(cannotHappen);
        }
        // A run that returns without reaching the end marker, as with truncated input, is reported
        // here rather than as a short result.
        if (!d.finished()) {
            throw new IllegalStateException("Brotli decode stopped before the end of its stream");
        }
        return d.whole();
    }

    /**
     * Wraps {@code compressed} as a Brotli-decompressing {@link InputStream}: the compressed
     * stream is decoded incrementally rather than buffered whole.
     *
     * <p>The wrapper closes {@code compressed} when closed. Decoder failures surface as
     * {@link IOException} from {@code read}, and every later read fails again.
     *
     * @param compressed the Brotli-compressed stream
     * @return the decompressing view (closing it closes {@code compressed})
     */
    public static InputStream decoding(InputStream compressed) {
        return new BrotliStream(Objects.requireNonNull(compressed, "compressed"));
    }
}
