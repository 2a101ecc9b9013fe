package com.callaza.soundstage.api;

/**
 * One live share on a receiver.
 */
public interface LiveShare {
    /** @return the share's id */
    long id();

    /** @return whether the share has ended */
    boolean ended();

    /**
     * Ends the share.
     *
     * @param reason why it ended
     */
    void end(LiveEnd reason);
}
