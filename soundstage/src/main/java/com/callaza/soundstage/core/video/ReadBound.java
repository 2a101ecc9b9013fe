/*
 * Enforces a byte budget and a time budget on one read; the clock starts when the bound is made. A
 * wrapped stream checks the time before each read, shrinks each request to one byte past what
 * remains through allowance, and counts what arrived with took. took throws Exceeded once either
 * limit is passed. The same object can also be fed directly through took and check.
 */
package com.callaza.soundstage.core.video;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.LongSupplier;

/**
 * The allowance for fetching one dependency: the bytes it may cost and how long it may take.
 *
 * <p>Time is also bounded because a server that feeds a trickle is otherwise never too large. The
 * clock is injected so it can be tested without waiting in earnest.
 */
public final class ReadBound {

    /** Why the allowance is spent. */
    public static final class Exceeded extends IOException {
        Exceeded(String message) {
            super(message);
        }
    }

    private final long maxBytes;
    private final long maxNanos;
    private final long start;
    private final LongSupplier clock;
    /**
     * Bytes counted so far; negative counts are ignored.
     */
    private long taken;

    /**
     * @param maxBytes the most this read may take
     * @param within how long it may take
     */
    public ReadBound(long maxBytes, Duration within) {
        this(maxBytes, within, System::nanoTime);
    }

    ReadBound(long maxBytes, Duration within, LongSupplier clock) {
        this.maxBytes = maxBytes;
        this.maxNanos = within.toNanos();
        this.clock = clock;
        // The clock starts when the bound is made, not at the first read.
        this.start = clock.getAsLong();
    }

    /**
     * @throws Exceeded when the time has run out
     */
    public void check() throws Exceeded {
        // The subtraction keeps the comparison correct across a wrapping nanosecond clock.
        if (clock.getAsLong() - start > maxNanos) {
            throw new Exceeded("took longer than " + (maxNanos / 1_000_000) + " ms");
        }
    }

    /**
     * Counts bytes taken and checks the time.
     *
     * @param bytes the number taken by this read
     */
    public void took(long bytes) throws Exceeded {
        taken += Math.max(0, bytes);
        // Fails only when strictly over, so exactly maxBytes is allowed.
        if (taken > maxBytes) {
            throw new Exceeded("larger than " + maxBytes + " bytes");
        }
        check();
    }

    /**
     * The most worth asking for next: one byte past what is left, so that exceeding the bound fails
     * on the bytes themselves rather than shortly after them.
     *
     * @param wanted what the caller asked for
     * @return what to ask for
     */
    public int allowance(int wanted) {
        if (wanted <= 0) {
            return wanted;
        }
        // With maxBytes 100 and 95 taken, a request for 4096 becomes 6; once 100 are taken it
        // becomes 1, so the next byte that arrives trips took. It is never less than 1, so a spent
        // bound still reads and fails rather than returning 0.
        return (int) Math.max(1, Math.min(wanted, maxBytes - taken + 1));
    }

    /** Bounds a stream by this allowance. */
    public InputStream wrap(InputStream in) {
        return new FilterInputStream(in) {

            @Override
            public int read() throws IOException {
                // The time is checked before blocking too, so an already late read fails without
                // waiting for data.
                check();
                int b = super.read();
                if (b >= 0) {
                    took(1);
                }
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                check();
                int read = super.read(buffer, offset, allowance(length));
                if (read > 0) {
                    took(read);
                }
                return read;
            }

            @Override
            public long skip(long count) throws IOException {
                // Skipped bytes are bounded and counted like read ones.
                check();
                // allowance(Integer.MAX_VALUE) caps the skip at one byte past what remains.
                long skipped = super.skip(Math.min(count, allowance(Integer.MAX_VALUE)));
                // skip may return 0, in which case took only checks the time.
                took(skipped);
                return skipped;
            }
        };
    }
}
