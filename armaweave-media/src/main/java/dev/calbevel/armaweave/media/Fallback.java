package dev.calbevel.armaweave.media;

/**
 * What a decoder does when a stream doesn't start on a keyframe: fail, or skip ahead to the next keyframe.
 */
public enum Fallback {
    /**
     * Fail.
     */
    ERROR,
    /**
     * Hold until the next key access unit, skipping what precedes it.
     */
    NEXT_KEYFRAME,
}
