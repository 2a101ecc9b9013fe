/*
 * Tracks which receivers listen to which session key, one key per receiver, and times out
 * receivers that go silent. heard() tunes a receiver, opening or joining a session and leaving any
 * other one; left() and drop() take it out and stamp when a session became empty. Silence is only
 * applied when expire() runs inside receivers() and closing(), so a receiver that stopped sending
 * still shows in keyOf() and keeps open() true until one of those runs. closing() must be called
 * periodically to remove sessions that stayed empty too long. All times are caller-supplied
 * nanosecond timestamps on one clock.
 */
package com.callaza.soundstage.core.listen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Which receivers are tuned to which session.
 *
 * <p>A receiver that has not been heard from for {@link #QUIET_NANOS} counts as
 * gone. A session left without listeners is closed once it has stayed empty for
 * {@link #LINGER_NANOS}.
 */
public final class ListenerSessions<R> {

    /** A receiver that has not been heard from for this long is gone. */
    public static final long QUIET_NANOS = 5_000_000_000L;

    /** A session with no listeners for this long is closed. */
    public static final long LINGER_NANOS = 15_000_000_000L;

    /** What a tune did to the sessions. */
    public enum Heard {
        /** The first listener: the session opens. */
        OPENS,
        /** Joined a session that is already open. */
        JOINS,
        /** The key is not on offer; the receiver is tuned to nothing. */
        UNKNOWN
    }

    /**
     * An empty session stays in the map until closing() removes it, so a receiver arriving during
     * the linger time gets JOINS, not OPENS.
     */
    private static final class Session<R> {
        /** Receiver -> when it was last heard from. */
        final Map<R, Long> heard = new HashMap<>();
        /** When the last listener left; -1 while anyone is listening. */
        long emptySince = -1;
    }

    private final Predicate<String> known;
    private final Map<String, Session<R>> sessions = new HashMap<>();
    /**
     * Reverse index from receiver to key, kept in step with each Session.heard so that a receiver
     * is in at most one session.
     */
    private final Map<R, String> keys = new HashMap<>();

    public ListenerSessions(final Predicate<String> known) {
        this.known = known;
    }

    /**
     * A receiver heard from on a session key. Returns whether that opened the
     * session, joined it, or named an unknown key.
     */
    public synchronized Heard heard(final String key, final R receiver, final long now) {
        if (!known.test(key)) {
            // Tuning to a key that is not on offer leaves any session it was in.
            left(receiver, now);
            return Heard.UNKNOWN;
        }
        // One receiver, one session: tuning elsewhere leaves the previous one.
        final var before = keys.put(receiver, key);
        if (before != null && !before.equals(key)) {
            drop(before, receiver, now);
        }

        var session = sessions.get(key);
        final var heard = session == null ? Heard.OPENS : Heard.JOINS;
        if (session == null) {
            sessions.put(key, session = new Session<>());
        }
        session.heard.put(receiver, now);
        // Any listener cancels a pending close, even when the session had already been empty for
        // most of its linger time.
        session.emptySince = -1;
        return heard;
    }

    public synchronized void left(final R receiver, final long now) {
        final var key = keys.remove(receiver);
        if (key != null) {
            drop(key, receiver, now);
        }
    }

    /** The session a receiver is tuned to. */
    public synchronized String keyOf(final R receiver) {
        return keys.get(receiver);
    }

    /** Receivers to send to: everyone heard from within the quiet window. */
    public synchronized List<R> receivers(final String key, final long now) {
        final var session = sessions.get(key);
        if (session == null) {
            return List.of();
        }
        expire(key, session, now);
        return new ArrayList<>(session.heard.keySet());
    }

    /** Removes and returns the sessions that have been empty past the linger time. */
    public synchronized List<String> closing(final long now) {
        final var closing = new ArrayList<String>();
        final var it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            final var entry = it.next();
            final var session = entry.getValue();
            expire(entry.getKey(), session, now);
            // Example: the last receiver, heard at 0, expires in this pass, emptySince becomes 5
            // s, and the session closes at any now of 20 s or later.
            if (session.emptySince >= 0 && now - session.emptySince >= LINGER_NANOS) {
                it.remove();
                closing.add(entry.getKey());
            }
        }
        return closing;
    }

    public synchronized boolean open(final String key) {
        return sessions.containsKey(key);
    }

    /** Forgets every session and returns the keys that were open. */
    public synchronized List<String> clear() {
        final var all = new ArrayList<>(sessions.keySet());
        sessions.clear();
        keys.clear();
        return all;
    }

    /** A receiver left a session; if it was the last one, the session is empty from now. */
    private void drop(final String key, final R receiver, final long now) {
        final var session = sessions.get(key);
        // Returns without touching emptySince when the session is already gone or the receiver is
        // no longer in it.
        if (session == null || session.heard.remove(receiver) == null) {
            return;
        }
        if (session.heard.isEmpty()) {
            session.emptySince = now;
        }
    }

    /** Removes receivers that have been quiet too long. */
    private void expire(final String key, final Session<R> session, final long now) {
        long latest = -1;
        final var it = session.heard.entrySet().iterator();
        while (it.hasNext()) {
            final var entry = it.next();
            // Example: heard at 0 and checked at 5,000,000,000 gives a difference equal to
            // QUIET_NANOS, so the receiver is removed; anything under that stays.
            if (now - entry.getValue() < QUIET_NANOS) {
                continue;
            }
            // The session counts as empty from when the receiver went quiet,
            // not from when that was noticed.
            latest = Math.max(latest, entry.getValue() + QUIET_NANOS);
            it.remove();
            // The two-argument remove clears the reverse index only while the receiver still
            // points at this session.
            keys.remove(entry.getKey(), key);
        }
        // latest stays -1 when nobody expired in this pass, so a session emptied earlier by drop()
        // keeps its own stamp.
        if (latest >= 0 && session.heard.isEmpty()) {
            session.emptySince = latest;
        }
    }
}
