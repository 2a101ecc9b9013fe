/*
 * A single shared paused flag, volatile so every thread sees its writes.
 */
package dev.calbevel.armalib.platform.impl;

/**
 * Process-wide flag: whether the client's game is paused.
 */
public final class ClientPause {

    public static volatile boolean paused;

    private ClientPause() {
    }
}
