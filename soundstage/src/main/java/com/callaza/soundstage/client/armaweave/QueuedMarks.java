/*
 * Marks search results as added as soon as a request is sent. queued and queuedAll set the mark
 * and file a Pending under a new request id. answered removes that Pending and undoes the mark
 * when the answer is not INFO. clear empties one Marks and drops its pending requests. Every
 * change bumps version, which lists compare to decide when to rebuild.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.network.ReceiverNoticeS2CPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Remembers which results adding has already been asked for, so a row that was
 * clicked reads as added before the server speaks — and stops reading as added
 * if the click was refused.
 *
 * <p>Every {@link SearchResults} keeps its own {@link Marks}; each queue request
 * gets an id from this class, and the server's answer to that id settles only
 * the set that issued it.</p>
 */
public final class QueuedMarks {
    /**
     * Static, so request ids are unique across all QueuedMarks. Ids start at 1, which leaves 0 for
     * sends that track no answer, as SearchResults' playNow and playNext use.
     */
    private static final AtomicLong NEXT = new AtomicLong(1);

    /** One result list's additions — it reads {@code has}, and clears it when it closes. */
    public static final class Marks {
        private final Set<String> ids = new HashSet<>();
        private boolean all;

        public boolean has(String id) {
            return all || ids.contains(id);
        }

        /** Whether adding everything has been asked for and not refused. */
        public boolean all() {
            return all;
        }
    }

    /** A queue request sent and not yet answered, with what to restore on refusal. */
    private record Pending(Marks marks, String id, boolean was, boolean all) {}

    private final Map<Long, Pending> pending = new HashMap<>();

    /** Bumped on every change, so a list rebuilds its marked rows only then. */
    private int version;

    /** A fresh set of additions for one result list to own until it closes. */
    public Marks list() {
        return new Marks();
    }

    /** Recorded before the send, so the row reads as added immediately. */
    public long queued(Marks marks, String id) {
        long request = NEXT.getAndIncrement();
        // was records whether the id was already marked. If a second click on a row is refused,
        // the mark from the first add stays.
        pending.put(request, new Pending(marks, id, marks.ids.contains(id), false));
        marks.ids.add(id);
        version++;
        return request;
    }

    /** The queue-everything equivalent: the previous state is just "not all". */
    public long queuedAll(Marks marks) {
        long request = NEXT.getAndIncrement();
        pending.put(request, new Pending(marks, "", false, true));
        marks.all = true;
        version++;
        return request;
    }

    /** The server's answer: only a refusal undoes the mark, on the owning set. */
    public void answered(long request, ReceiverNoticeS2CPacket.Severity severity) {
        Pending done = pending.remove(request);
        // An unknown or already settled id, for example one dropped by clear, changes nothing; so
        // does an INFO answer. In both cases version does not move.
        if (done == null || severity == ReceiverNoticeS2CPacket.Severity.INFO) return;
        // A refused add-all only resets all; marks on single ids stay.
        if (done.all()) { done.marks().all = false; }
        else if (!done.was()) { done.marks().ids.remove(done.id()); }
        version++;
    }

    /** Closing the list forgets what it marked. */
    public void clear(Marks marks) {
        marks.ids.clear();
        marks.all = false;
        // An answer arriving after the close must not touch the emptied set.
        pending.values().removeIf(p -> p.marks() == marks);
        version++;
    }

    /** Bumps whenever a mark changes — the list rebuilds its rows only then. */
    public int version() {
        return version;
    }
}
