/*
 * How many of the tracks one request offers a receiver's queue takes: no more than the room left in
 * the queue and no more than one request may add. A full queue takes none and says so; an offer
 * that is cut short is told as truncated.
 */
package com.callaza.soundstage.core;

/**
 * The admission of {@code offered} tracks to a queue holding {@code queued} of at most
 * {@code max}, at most {@code perRequest} at a time.
 *
 * @param full      the queue has no room left
 * @param available the tracks on offer
 * @param accepted  the tracks it takes
 */
public record QueueAdmission(boolean full, int available, int accepted) {

    public static QueueAdmission of(int queued, int max, int perRequest, int offered) {
        int room = Math.max(0, max - Math.max(0, queued));
        int available = Math.max(0, offered);
        int accepted = Math.min(available, Math.min(room, Math.max(0, perRequest)));
        return new QueueAdmission(room == 0, available, accepted);
    }

    /** Whether fewer tracks are taken than were offered. */
    public boolean truncated() {
        return accepted < available;
    }
}
