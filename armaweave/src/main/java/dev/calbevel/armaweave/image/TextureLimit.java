/*
 * Holds a process-wide maximum texture side in a volatile static, so a value set on one thread is
 * seen by readers on other threads.
 */
package dev.calbevel.armaweave.image;

/**
 * The largest texture side, in pixels, that the decoders accept. It defaults to 16384; the setter keeps
 * it at least 1. {@link #side()} is a live view onto the current limit.
 */
public final class TextureLimit {

    private static volatile int side = WebpDecoder.MAX_SIDE;

    private TextureLimit() {}

    public static int side() {
        return side;
    }

    public static void side(int pixels) {
        side = Math.max(1, pixels);
    }
}
