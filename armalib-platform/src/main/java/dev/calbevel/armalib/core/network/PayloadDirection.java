/*
 * The way a declared payload travels.
 */
package dev.calbevel.armalib.core.network;

/**
 * Which side sends a payload.
 */
public enum PayloadDirection {
    /** Sent by the client, handled on the server. */
    TO_SERVER,
    /** Sent by the server, handled on the client. */
    TO_CLIENT
}
