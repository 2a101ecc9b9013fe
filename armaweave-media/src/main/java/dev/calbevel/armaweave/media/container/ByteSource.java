/*
 * Defines random access to a container image of known length, plus hooks for sources that arrive
 * progressively. The defaults describe an image that is fully present. Memory serves reads by
 * copying out of a byte array.
 */
package dev.calbevel.armaweave.media.container;

import java.util.Arrays;

/** Random access to a container image, wherever it actually lives. */
public interface ByteSource extends AutoCloseable {
    /** The length in bytes. */
    long length();

    /** Up to [len] bytes at [offset]. */
    byte[] read(long offset, int len);

    /** How far the bytes from [offset] have been fetched; by default the whole length. */
    default long fetchedEnd(long offset) { return length(); }

    /** Tells the source that bytes before [offset] are no longer needed; by default does nothing. */
    default void release(long offset) {}

    /** Total bytes fetched so far; by default the whole length. */
    default long fetchedBytes() { return length(); }

    @Override default void close() {}

    /** An image already in memory. */
    record Memory(byte[] data) implements ByteSource {
        @Override public long length() { return data.length; }
        @Override public byte[] read(long offset, int len) {
            // An offset outside the image or a length of zero or less gives an empty array rather
            // than an exception.
            if (offset < 0 || offset >= data.length || len <= 0) return new byte[0];
            int from = (int) offset;
            // Long arithmetic keeps from+len from overflowing. The copy stops at the array's end,
            // so reads near the end return fewer bytes.
            return Arrays.copyOfRange(data, from, (int) Math.min(data.length, (long) from + len));
        }
    }
}
