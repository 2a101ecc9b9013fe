/*
 * Tracks each carried session by id through KEPT, LIVE and PLACED, with three pieces of shared
 * state that must agree: the entry map, the holder-to-live-id map and the slot bitset. start
 * claims a slot and a holder mapping, while pause, place and pauseAll give both back through
 * release, and unplace turns a placed session back into a kept one. Every new entry goes through
 * create, which enforces the kept quotas by evicting the least recently used KEPT sessions. saved
 * and restore round-trip the map, and live sessions come back as kept.
 */
package com.callaza.soundstage.core.carry;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Carried sessions and their lifecycle: kept, live or placed. Each holder has at most one live session
 * at a time, and every live session takes one slot of a fixed pool.
 * <p>
 * The state type is generic so the core does not depend on the holder's state class.
 */
public final class CarriedSessions<S> {
    /** Number of live slots. */
    public static final int SLOTS = 1024;

    /** Most non-placed sessions kept in total. */
    public static final int MAX_KEPT = 512;

    /** Most non-placed sessions kept per owner. */
    public static final int MAX_KEPT_PER_OWNER = 32;

    /** Non-live sessions unused for longer than this (90 days) expire. */
    public static final long EXPIRY_MILLIS = 90L * 24 * 60 * 60 * 1000;

    /**
     * Only LIVE entries hold a slot and a holder; PLACED entries keep no state of their own.
     */
    public enum Where {
        KEPT,
        LIVE,
        PLACED,
    }

    /** The result of {@link #start}. ELSEWHERE means the session is live under another holder. */
    public enum Outcome {
        LIVE,
        ELSEWHERE,
        FULL,
    }

    /**
     * For ELSEWHERE and FULL the slot is -1 and the state null.
     */
    public record Start<T>(Outcome outcome, UUID id, int slot, T state) {}

    /** The id of the placed session and the state it carried, if any. */
    public record Placement<T>(UUID id, T state) {}

    /** One persisted session. */
    public record Saved<T>(UUID id, Where where, UUID owner, long used, T state) {}

    /**
     * owner is fixed at creation; holder and slot are set only while LIVE, otherwise null and -1.
     */
    private static final class Entry<T> {
        final UUID owner;
        Where where;
        T kept;
        UUID holder;
        int slot = -1;
        long used;

        Entry(UUID owner) {
            this.owner = owner;
        }
    }

    private final Map<UUID, Entry<S>> entries = new HashMap<>();
    /**
     * The inverse of each live entry's holder field; start and release keep the two in step.
     */
    private final Map<UUID, UUID> liveByHolder = new HashMap<>();
    private final BitSet slots = new BitSet(SLOTS);
    /**
     * Supplies every newly minted id; the no-argument constructor uses random UUIDs.
     */
    private final Supplier<UUID> ids;

    public CarriedSessions() {
        this(UUID::randomUUID);
    }

    public CarriedSessions(Supplier<UUID> ids) {
        this.ids = ids;
    }

    /** The id of the holder's live session, or null. */
    public UUID liveFor(UUID holder) {
        return liveByHolder.get(holder);
    }

    public Where where(UUID id) {
        var entry = id == null ? null : entries.get(id);
        return entry == null ? null : entry.where;
    }

    public UUID holder(UUID id) {
        var entry = id == null ? null : entries.get(id);
        return entry == null ? null : entry.holder;
    }

    /** The stored state of a KEPT session, or null otherwise. */
    public S kept(UUID id) {
        var entry = id == null ? null : entries.get(id);
        return entry != null && entry.where == Where.KEPT ? entry.kept : null;
    }

    public int size() {
        return entries.size();
    }

    /**
     * Starts or resumes a live session for {@code holder}. A session already live under another holder is
     * refused as ELSEWHERE; a missing or placed id starts under a new id; FULL when no slot is free.
     */
    public Start<S> start(UUID id, UUID holder, S fresh, long now) {
        var entry = id == null ? null : entries.get(id);
        if (entry != null && entry.where == Where.LIVE) {
            if (!holder.equals(entry.holder)) return new Start<>(Outcome.ELSEWHERE, id, -1, null);
            entry.used = now;
            // While live, kept is never updated, so resuming hands back the state stored when the
            // session last went live.
            return new Start<>(Outcome.LIVE, id, entry.slot, entry.kept);
        }
        // Reached only when the holder's live session has a different id, so callers must pause it
        // first.
        if (liveByHolder.containsKey(holder)) {
            // A holder has at most one live session.
            throw new IllegalStateException(
                "A holder's live speaker is paused before another starts"
            );
        }
        // nextClearBit returns the lowest free index, or SLOTS or more once all are taken. The
        // check comes before minting an id, so FULL hands back the caller's id unchanged, possibly
        // null.
        int slot = slots.nextClearBit(0);
        if (slot >= SLOTS) return new Start<>(Outcome.FULL, id, -1, null);

        // A placed session is never resumed; it starts under a new id.
        if (id == null || (entry != null && entry.where == Where.PLACED)) {
            id = ids.get();
            entry = null;
        }
        // A KEPT entry keeps its id and stored state; an unknown non-null id is created under that
        // id with fresh as its state.
        if (entry == null) entry = create(id, holder, Where.LIVE, fresh, now, true);

        // The slot and holder mapping are claimed only after every refusal, so a refused start
        // changes nothing.
        slots.set(slot);
        entry.where = Where.LIVE;
        entry.holder = holder;
        entry.slot = slot;
        entry.used = now;
        liveByHolder.put(holder, id);
        return new Start<>(Outcome.LIVE, id, slot, entry.kept);
    }

    /** Suspends a live session as KEPT with the given state and frees its slot. */
    public void pause(UUID id, S state, long now) {
        var entry = id == null ? null : entries.get(id);
        // Anything not live is ignored; for a live session the stored state is replaced even when
        // state is null.
        if (entry == null || entry.where != Where.LIVE) return;
        release(entry);
        entry.where = Where.KEPT;
        entry.kept = state;
        entry.used = now;
    }

    /**
     * Places a session. A missing id, an already placed one, or one live under another holder gets a fresh
     * placed copy without state; otherwise the session becomes PLACED and hands back its state
     * ({@code live} if it was live).
     */
    public Placement<S> place(UUID stackId, UUID placer, S live, long now) {
        var entry = stackId == null ? null : entries.get(stackId);
        // Example: a session live under holder A and placed by B gets a new placed id, while A's
        // session stays live and untouched.
        boolean copy =
            stackId == null ||
            (entry != null &&
                (entry.where == Where.PLACED ||
                    (entry.where == Where.LIVE && !placer.equals(entry.holder))));
        if (copy) {
            UUID id = ids.get();
            create(id, placer, Where.PLACED, null, now, true);
            return new Placement<>(id, null);
        } else if (entry == null) {
            create(stackId, placer, Where.PLACED, null, now, true);
            return new Placement<>(stackId, null);
        }
        // A live entry's stored state is stale, so the caller's live state is handed back instead.
        S woken = entry.where == Where.LIVE ? live : entry.kept;
        if (entry.where == Where.LIVE) release(entry);
        entry.where = Where.PLACED;
        entry.kept = null;
        entry.used = now;
        return new Placement<>(stackId, woken);
    }

    /** The player when the item leaves them, otherwise null. */
    public static UUID hand(UUID player, boolean leavesItem) {
        return leavesItem ? player : null;
    }

    /**
     * Takes a placed session back as KEPT with the given state. A missing id or one that is known but not
     * placed gets a new id. Other sessions may be evicted only when the remover is the placer.
     */
    public UUID unplace(UUID id, UUID owner, UUID remover, S state, long now) {
        var entry = id == null ? null : entries.get(id);
        // A known KEPT or LIVE session is left as it is, and the returned kept session gets a
        // fresh id.
        if (id == null || (entry != null && entry.where != Where.PLACED)) {
            id = ids.get();
            entry = null;
        }
        // Removed and recreated, so the kept copy passes through the quota check in create.
        if (entry != null) entries.remove(id);
        // A known placed session keeps its original owner; otherwise the given owner is used.
        UUID placer = entry != null ? entry.owner : owner;
        // When the remover is not the placer and a quota would be exceeded, create does not store
        // the new kept session, yet its id is still returned.
        create(
            id,
            placer,
            Where.KEPT,
            state,
            now,
            remover != null && remover.equals(placer)
        );
        return id;
    }

    /** Pauses every live session as KEPT, taking its state from {@code live} when that gives one. */
    public void pauseAll(Function<UUID, S> live, long now) {
        for (var each : entries.entrySet()) {
            var entry = each.getValue();
            if (entry.where != Where.LIVE) continue;
            var state = live.apply(each.getKey());
            // release only changes liveByHolder and the bitset, so iterating entries here is not
            // disturbed.
            release(entry);
            entry.where = Where.KEPT;
            // Without a current state the last stored one stays.
            if (state != null) entry.kept = state;
            entry.used = now;
        }
    }

    /** Marks a session as used, never moving its time back. */
    public void touch(UUID id, long now) {
        var entry = id == null ? null : entries.get(id);
        if (entry != null) entry.used = Math.max(entry.used, now);
    }

    /** Drops non-live sessions unused for longer than {@link #EXPIRY_MILLIS}; returns how many went. */
    public int expire(long now) {
        int before = entries.size();
        // LIVE sessions never expire, while KEPT and PLACED both can. The test is strict: a
        // session exactly EXPIRY_MILLIS old stays.
        entries.values().removeIf(
            entry ->
                entry.where != Where.LIVE && now - entry.used > EXPIRY_MILLIS
        );
        return before - entries.size();
    }

    /** Everything to persist. Live sessions are saved as kept. */
    public List<Saved<S>> saved(Function<UUID, S> live) {
        var out = new ArrayList<Saved<S>>(entries.size());
        for (var each : entries.entrySet()) {
            var entry = each.getValue();
            var isLive = entry.where == Where.LIVE;
            // When the callback gives no state for a live session, the last stored state is saved
            // instead.
            var state = isLive ? live.apply(each.getKey()) : entry.kept;
            out.add(
                new Saved<>(
                    each.getKey(),
                    isLive ? Where.KEPT : entry.where,
                    entry.owner,
                    entry.used,
                    state == null && isLive ? entry.kept : state
                )
            );
        }
        return out;
    }

    /**
     * Reloads a persisted session, unless its id or owner is missing or the id is already known. Only
     * PLACED stays placed; everything else comes back as KEPT.
     */
    public void restore(Saved<S> saved) {
        if (
            saved.id() != null &&
            saved.owner() != null &&
            !entries.containsKey(saved.id())
        ) {
            // Only PLACED survives, so a restored session never claims a slot or holder; placed
            // ones carry no state.
            var where =
                saved.where() == Where.PLACED
                    ? Where.PLACED
                    : Where.KEPT;
            // Eviction is allowed, so restoring past a quota drops the least recently used KEPT
            // sessions.
            create(
                saved.id(),
                saved.owner(),
                where,
                where == Where.PLACED ? null : saved.state(),
                saved.used(),
                true
            );
        }
    }

    /**
     * Resets all three structures together, keeping them consistent.
     */
    public void clear() {
        entries.clear();
        liveByHolder.clear();
        slots.clear();
    }

    /**
     * Adds a session and prunes to the quotas. Without {@code mayEvict}, a session that would exceed a quota
     * is not kept.
     */
    private Entry<S> create(UUID id, UUID owner, Where where, S state, long now, boolean mayEvict) {
        var entry = new Entry<S>(owner);
        entry.where = where;
        entry.kept = state;
        entry.used = now;
        entries.put(id, entry);
        // The new entry is counted before the check. A PLACED entry is never counted, so it is
        // never refused.
        if (
            !mayEvict &&
            (counted(owner) > MAX_KEPT_PER_OWNER || counted(null) > MAX_KEPT)
        ) {
            entries.remove(id);
            return entry;
        }
        // Evict the least recently used KEPT sessions until the quotas hold or nothing is left to evict.
        while (counted(owner) > MAX_KEPT_PER_OWNER && evictOldest(owner, id)) {}
        while (counted(null) > MAX_KEPT && evictOldest(null, id)) {}
        return entry;
    }

    private void release(Entry<S> entry) {
        // After this, slot is -1 and holder null, so a second release does nothing.
        if (entry.slot >= 0) slots.clear(entry.slot);
        if (entry.holder != null) liveByHolder.remove(entry.holder);
        entry.slot = -1;
        entry.holder = null;
    }

    /** Counts non-placed sessions of one owner, or of everyone when {@code owner} is null. */
    private int counted(UUID owner) {
        int count = 0;
        for (var entry : entries.values()) {
            // LIVE sessions count here as well as KEPT ones.
            if (entry.where != Where.PLACED && (owner == null || owner.equals(entry.owner))) count++;
        }
        return count;
    }

    /** Removes the least recently used KEPT session other than {@code keep}, of {@code owner} if given. */
    private boolean evictOldest(UUID owner, UUID keep) {
        UUID oldest = null;
        long used = Long.MAX_VALUE;
        for (var each : entries.entrySet()) {
            var entry = each.getValue();
            if (
                entry.where != Where.KEPT ||
                each.getKey().equals(keep) ||
                (owner != null && !owner.equals(entry.owner))
            ) continue;
            // The strict comparison means ties go to the entry met first in HashMap iteration
            // order.
            if (entry.used < used) {
                used = entry.used;
                oldest = each.getKey();
            }
        }
        if (oldest == null) return false;
        entries.remove(oldest);
        return true;
    }
}
