package com.callaza.soundstage.api;

/**
 * Which end of the connection an addon is running on.
 *
 * @see SoundstageAddon#register
 */
public enum Side {

    /**
     * The server.
     */
    SERVER,

    /**
     * A listener's client.
     */
    CLIENT
}
