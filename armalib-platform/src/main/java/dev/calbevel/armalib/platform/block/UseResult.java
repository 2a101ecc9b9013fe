package dev.calbevel.armalib.platform.block;

/**
 * The outcome of using an item on a block.
 */
public enum UseResult {
    /** Let the empty-hand use answer instead. */
    PASS,
    /** The use was handled. */
    SUCCESS,
    /** The use was handled and consumed. */
    CONSUME,
}
