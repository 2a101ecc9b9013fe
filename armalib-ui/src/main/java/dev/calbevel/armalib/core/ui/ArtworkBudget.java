/*
 * The memory artwork textures take, and how many of the oldest must go for the rest to fit both a
 * byte budget and an entry count.
 */
package dev.calbevel.armalib.core.ui;

/**
 * Sizes artwork against its budget.
 */
public final class ArtworkBudget {

    private ArtworkBudget() {
    }

    /** The bytes of a {@code width}×{@code height} texture, four a pixel. */
    public static long bytes(int width, int height) {
        return (long) width * height * 4;
    }

    /**
     * How many entries from the front of {@code sizes} (oldest first) to drop so that what is left
     * holds at most {@code maxBytes} and {@code maxEntries}.
     */
    public static int overflow(long[] sizes, long maxBytes, int maxEntries) {
        long total = 0;
        for (long size : sizes) {
            total += size;
        }
        int drop = 0;
        while (drop < sizes.length && (total > maxBytes || sizes.length - drop > maxEntries)) {
            total -= sizes[drop++];
        }
        return drop;
    }
}
