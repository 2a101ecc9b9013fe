/*
 * The three reports about a video, from no one watching to active viewing; sent() separates
 * STOPPED from the two others.
 */
package com.callaza.soundstage.core.video;

/**
 * What is said about whether a video is watched.
 */
public enum Watching
{
    /** no one watches */
    STOPPED,

    /** held without being watched */
    KEPT,

    /** someone watches now */
    VIEWING;

    /** whether this is anything but {@link #STOPPED} */
    public boolean sent()
    {
        return this != STOPPED;
    }
}
