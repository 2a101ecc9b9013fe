/*
 * Holds at most one pending undo for a queue. offer records the snapshot, its owner, the revision
 * the change left and an expiry. take checks the token, the owner and the current revision before
 * handing the snapshot back. Every public method synchronizes on the instance, so offer, take and
 * expire always see one consistent offer. A taken, changed or expired offer is forgotten, and
 * after that any token answers GONE.
 */
package com.callaza.soundstage.core;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/// One player's offer to take back their most recent queue change.
///
/// The snapshot goes back only if the queue is still the one the offer described; a queue changed
/// again since can no longer be restored by it. The offer is also addressed to the player who made
/// the change, and it expires.
public final class QueueUndo {

    /// How long an offer survives without being taken.
    public static final long KEEP_NANOS = 10_000_000_000L;

    public enum Outcome {
        /// The queue was put back the way the player last had it.
        RESTORED,
        /// Something has changed the queue since, and once it has, the offer is dead.
        CHANGED,
        /// Nothing to undo: no offer, an expired one, or a token that is not the current one.
        GONE,
        /// The offer belongs to another player.
        REFUSED
    }

    public record Taken(Outcome outcome, TrackQueue.Saved saved) {}

    /// Only the current token can be taken; a token from an earlier change answers with nothing
    /// rather than undoing the change that came after it.
    private static final AtomicLong NEXT_TOKEN = new AtomicLong(1);

    private TrackQueue.Saved before;
    private UUID by;
    private long revisionAfter;
    private long expiresAt;
    private long token;

    /// Start an offer from `before`, changing in place to `revisionAfter`, and answer the token
    /// that names it - or 0 for none, because a change that moved nothing leaves nothing to take
    /// back. A newer change replaces an unused offer.
    public synchronized long offer(TrackQueue.Saved before, long revisionAfter, UUID by, long now) {
        // An unchanged revision returns early without touching the fields, so an earlier unused
        // offer stays takeable.
        if (before.revision() == revisionAfter) {
            return 0;
        }
        this.before = before;
        this.by = by;
        this.revisionAfter = revisionAfter;
        // now is a nanosecond reading, so an offer made at 5_000_000_000 lapses at 15_000_000_000.
        this.expiresAt = now + KEEP_NANOS;
        return this.token = NEXT_TOKEN.getAndIncrement();
    }

    /// Take the offer back, if `token` names it, `player` made it, and the queue is still at the
    /// revision the offer recorded.
    public synchronized Taken take(long token, UUID player, long revisionNow, long now) {
        // Expiring first means a lapsed offer answers GONE even to its owner holding the right
        // token.
        expire(now);
        if (before == null || token != this.token) {
            return new Taken(Outcome.GONE, null);
        }
        // A wrong player leaves the offer in place, so its owner can still take it.
        if (!by.equals(player)) {
            return new Taken(Outcome.REFUSED, null);
        }
        // A revision that has moved since the offer kills the offer, so a second attempt answers
        // GONE.
        if (revisionNow != revisionAfter) {
            forget();
            return new Taken(Outcome.CHANGED, null);
        }
        var restore = before;
        forget();
        return new Taken(Outcome.RESTORED, restore);
    }

    /// Drop an offer that has gone stale.
    public synchronized void expire(long now) {
        // Subtracting before comparing keeps the test right if the nanosecond clock wraps past
        // Long.MAX_VALUE.
        if (before != null && now - expiresAt >= 0) {
            forget();
        }
    }

    /**
     * Only before is consulted to tell whether an offer exists. The time fields are left as they
     * are and are overwritten by the next offer.
     */
    private void forget() {
        before = null;
        by = null;
        token = 0;
    }
}
