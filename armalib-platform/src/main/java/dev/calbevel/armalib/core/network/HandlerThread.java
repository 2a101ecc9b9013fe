/*
 * Names the thread a payload's handler runs on: the game's main thread of the receiving side, or
 * the network thread that decoded it.
 */
package dev.calbevel.armalib.core.network;

/**
 * Where a received payload is handled.
 */
public enum HandlerThread {
    /** The receiving side's main thread (server or client thread). */
    MAIN,
    /** The network thread that decoded the payload, straight away. */
    NETWORK
}
