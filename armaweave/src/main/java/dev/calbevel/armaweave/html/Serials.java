/*
 * Hands out node serials from one thread-safe counter, so each node gets a distinct value.
 */
package dev.calbevel.armaweave.html;

import java.util.concurrent.atomic.AtomicLong;

/** Process-wide monotonic {@link Node#serial()} source. */
final class Serials {

    /**
     * Starts at 1, so 0 is never used as a serial.
     */
    private static final AtomicLong NEXT = new AtomicLong(1);

    private Serials() {
    }

    static long next() {
        return NEXT.getAndIncrement();
    }
}
