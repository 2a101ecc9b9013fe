/*
 * Which side a config belongs to. A CLIENT config is read only on a client; a SERVER config is
 * the server's, synced to the clients that join it; a COMMON config is read on both sides and not
 * synced.
 */
package dev.calbevel.armalib.core.config;

/**
 * The side a {@link ConfigSpec} belongs to.
 */
public enum Scope {
    /** Kept by each client for itself. */
    CLIENT,
    /** Kept by the server and sent to the clients that join it. */
    SERVER,
    /** Kept on each side for itself. */
    COMMON
}
