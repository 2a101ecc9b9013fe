/*
 * Names which side is deciding: the client or the server.
 */
package dev.calbevel.armaweave.media.settings;

/** Who is deciding. */
public enum Scope {

    CLIENT,
    SERVER
}
