/*
 * The client's record of its station votes, so a vote counts once. A song's two votes (choon and
 * poon) share the song's key: one sent or cast locks the other for that song. A DJ vote is keyed
 * by the live DJ, and can't count while the auto-DJ plays, nor can a song vote without a song. A
 * vote stays SENDING until answered or until SENDING_MILLIS pass; a counted answer makes it VOTED,
 * a refusal LOCKED, and a failed send frees it to be pressed again.
 */
package com.callaza.soundstage.core.hive365;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Which votes were sent and how they came back. */
public final class VoteBook {

    /** How a vote's button looks. */
    public enum State { IDLE, SENDING, VOTED, LOCKED }

    /** A vote unanswered this long can be pressed again. */
    static final long SENDING_MILLIS = 20_000;
    /** The most keys remembered; the oldest go first. */
    static final int MAX_KEYS = 256;

    private record Entry(StationVote vote, State state, long at) {}

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /** The key {@code vote} counts under for what {@code np} plays, or null when it can't count. */
    public static @Nullable String key(StationNowPlaying np, StationVote vote) {
        if (np == null || vote == null) return null;
        if (!vote.forSong()) return np.live() && !np.dj().isBlank() ? np.stationId() + "|dj|" + np.dj() : null;
        String song = !np.songId().isBlank() ? np.songId()
                : np.title().isBlank() ? "" : np.artist() + " - " + np.title();
        return song.isEmpty() ? null : np.stationId() + "|song|" + song;
    }

    /** How {@code vote}'s button looks for what {@code np} plays. */
    public synchronized State look(StationNowPlaying np, StationVote vote, long now) {
        String key = key(np, vote);
        if (key == null) return State.LOCKED;
        Entry entry = entries.get(key);
        if (entry == null || entry.state == State.IDLE) return State.IDLE;
        if (entry.state == State.SENDING && now - entry.at >= SENDING_MILLIS) return State.IDLE;
        return entry.vote == vote ? entry.state : State.LOCKED;
    }

    /** Whether {@code vote} may be sent now. */
    public synchronized boolean mayPress(StationNowPlaying np, StationVote vote, long now) {
        return look(np, vote, now) == State.IDLE;
    }

    /** Marks {@code vote} as sent and gives its key, or null when it can't count. */
    public synchronized @Nullable String sending(StationNowPlaying np, StationVote vote, long now) {
        String key = key(np, vote);
        if (key == null) return null;
        entries.remove(key);
        entries.put(key, new Entry(vote, State.SENDING, now));
        for (Iterator<String> oldest = entries.keySet().iterator(); entries.size() > MAX_KEYS; ) {
            oldest.next();
            oldest.remove();
        }
        return key;
    }

    /** Settles the vote sent under {@code key} with how it came back. */
    public synchronized void answered(String key, VoteOutcome outcome, long now) {
        Entry entry = key == null ? null : entries.get(key);
        if (entry == null) return;
        State state = outcome.cast() ? State.VOTED
                : outcome == VoteOutcome.NOT_COUNTED || outcome == VoteOutcome.REFUSED ? State.LOCKED : State.IDLE;
        entries.put(key, new Entry(entry.vote, state, now));
    }

    /** Forgets every vote. */
    public synchronized void clear() {
        entries.clear();
    }
}
