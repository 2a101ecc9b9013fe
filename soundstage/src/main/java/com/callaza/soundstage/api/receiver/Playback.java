/*
 * Lists the three transport states a Receiver reports from playback().
 */
package com.callaza.soundstage.api.receiver;

/** Transport state of a receiver. */
public enum Playback {
    PLAYING,
    PAUSED,
    STOPPED
}
