/*
 * The reasons a live share ended, handed to `LiveFeed.ended`.
 */
package com.callaza.soundstage.api;

/**
 * Why a {@link LiveShare} ended; handed to {@link LiveFeed#ended}.
 */
public enum LiveEnd {
    STOPPED,
    LEFT,
    REPLACED,
    WENT_QUIET,
    RECEIVER_MOVED_ON,
    PAUSED,
    RECEIVER_GONE,
    FAILED,
    SERVER_STOPPING
}
