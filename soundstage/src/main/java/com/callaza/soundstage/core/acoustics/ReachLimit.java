/*
 * Keeps a block-count reach limit to either 0, meaning off, or the range 16 to 1024, and turns a
 * limit into the cap it imposes.
 */
package com.callaza.soundstage.core.acoustics;

/**
 * A reach limit in blocks: either off, or a value between {@link #MIN} and {@link #MAX}.
 */
public final class ReachLimit {

    private ReachLimit() {
    }

    /**
     * The off value (0).
     */
    public static final int OFF = 0;

    /**
     * The lowest reach, in blocks (16).
     */
    public static final int MIN = 16;

    /**
     * The highest reach, in blocks (1024).
     */
    public static final int MAX = 1024;

    /**
     * The default reach, in blocks (1000).
     */
    public static final int DEFAULT = 1000;

    /**
     * Whether {@code blocks} is {@link #OFF}, or within {@link #MIN}..{@link #MAX}.
     */
    public static boolean valid(int blocks) {
        return blocks == OFF || (blocks >= MIN && blocks <= MAX);
    }

    /**
     * {@code blocks} held to the valid values: zero or less becomes {@link #OFF}, anything else is
     * confined to {@link #MIN}..{@link #MAX}.
     */
    public static int of(int blocks) {
        if (blocks <= OFF) {
            return OFF;
        }

        // Examples: 5 becomes 16, 2000 becomes 1024, -3 becomes 0, and 500 is kept.
        return Math.max(MIN, Math.min(MAX, blocks));
    }

    /**
     * The cap in blocks for a limit: {@link #OFF} caps at {@link #MAX}, any other value is confined
     * as by {@link #of}.
     */
    public static int capBlocks(int limit) {
        // An off limit imposes the largest cap, so capBlocks(0) is 1024 while capBlocks(8) is 16.
        return limit == OFF ? MAX : of(limit);
    }
}
