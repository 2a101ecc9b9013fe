/*
 * Holds the members of one link in an insertion-ordered map owned by the server thread, and after
 * every effective change copies them into an immutable Snapshot stamped with a fresh revision.
 * link, refresh and unconfirm all funnel into replace, which decides whether an entry takes a new
 * stamp, keeps its old one, or leaves the table untouched; remove, removeAll and load publish
 * directly. Entry stamps and snapshot revisions come from the same JVM-wide counter, so each
 * publish outranks every stamp taken before it.
 */
package com.callaza.soundstage.core.link;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The members of one link, keyed by placement and kind.
 *
 * <p>Entries keep insertion order. The table is confined to the server thread and publishes an
 * immutable {@link Snapshot} after every effective change: readers on other threads read the
 * snapshot and never walk the map, and the published revision serves as a cheap cache key. The
 * revision is drawn from {@link #stamp()}'s counter, which is shared by every table in the JVM,
 * so a revision value is never reused by another table.
 *
 * <p>An entry is keyed by placement, so one placement holds one entry of each kind, and a pure
 * bookkeeping change keeps the entry's stamp.
 */
public final class MemberTable {

	// Shared across every table in the JVM: a revision value names exactly one publish.
	private static final AtomicLong STAMPS = new AtomicLong();

	/** Table format version. */
	public static final int FORMAT = 1;

	/** An immutable, revision-stamped view of the table for readers off the server thread. */
	public record Snapshot(List<MemberEntry> members, long revision) {

		/**
		 * publish always increments the counter before using it, so EMPTY's revision 0 differs
		 * from every published revision.
		 */
		public static final Snapshot EMPTY = new Snapshot(List.of(), 0L);
	}

	private final Map<MemberEntry.Key, MemberEntry> entries = new LinkedHashMap<>();
	/**
	 * Volatile so a snapshot published on the server thread is seen whole by readers elsewhere;
	 * the map above is not volatile and is meant for the owning thread alone.
	 */
	private volatile Snapshot snapshot = Snapshot.EMPTY;

	/** The latest published view — safe to hand to any thread. */
	public Snapshot snapshot() {
		return snapshot;
	}

	/** The current value of the JVM-wide stamp counter that tables draw revisions from. */
	public static long stamp() {
		return STAMPS.get();
	}

	/** The current revision — changes exactly when the table publishes. */
	public long revision() {
		return snapshot.revision();
	}

	/** The published members, in table order. */
	public List<MemberEntry> members() {
		return snapshot.members();
	}

	/** The entry at {@code pos}, or null — a speaker and a screen may share one placement. */
	public MemberEntry get(long pos, boolean screen) {
		// Reads the live map rather than the snapshot, so like contains and size it belongs on the
		// table's own thread.
		return entries.get(new MemberEntry.Key(pos, screen));
	}

	public boolean contains(long pos, boolean screen) {
		return entries.containsKey(new MemberEntry.Key(pos, screen));
	}

	public int size() {
		return entries.size();
	}

	/**
	 * Records a sighting: a new placement is added with a fresh stamp, a held one is replaced by
	 * the sighting, keeping the sighting's own validation. Returns true when the table changed.
	 */
	public boolean link(MemberEntry seen) {
		MemberEntry held = entries.get(seen.key());
		if (held == null) {
			// Example: with the counter at 10, the new entry is stamped 11 and publish then takes
			// revision 12.
			entries.put(seen.key(), seen.withBookkeeping(STAMPS.incrementAndGet(), seen.validated()));
			publish();
			return true;
		}
		return replace(held, seen, seen.validated());
	}

	/**
	 * Updates an entry the table already holds with the sighting's values and marks it validated.
	 * Unknown placements are ignored. Returns true when the table changed.
	 */
	public boolean refresh(MemberEntry seen) {
		MemberEntry held = entries.get(seen.key());
		return held != null && replace(held, seen, true);
	}

	/**
	 * Keeps a held entry's values but drops its validation. Returns true when the table changed;
	 * false for unknown keys and already-unvalidated entries.
	 */
	public boolean unconfirm(long pos, boolean screen) {
		MemberEntry held = entries.get(new MemberEntry.Key(pos, screen));
		// The held entry stands in for the sighting, so its own values are written back with
		// validation cleared.
		return held != null && replace(held, held, false);
	}

	/** Forgets one placement. Returns true when something was forgotten. */
	public boolean remove(long pos, boolean screen) {
		if (entries.remove(new MemberEntry.Key(pos, screen)) == null) {
			return false;
		}
		publish();
		return true;
	}

	/** Forgets every member of one kind. Returns true when anything was forgotten. */
	public boolean removeAll(boolean screens) {
		// Goes through the key-set view, which deletes the matching map entries themselves;
		// nothing is published when no key matched.
		if (!entries.keySet().removeIf(key -> key.screen() == screens)) {
			return false;
		}
		publish();
		return true;
	}

	/**
	 * Replaces the table with a saved one. Every restored entry keeps its stamp but comes back
	 * unvalidated; the first entry for a key wins.
	 *
	 * <p>The stamp counter only ever ratchets up to the newest saved stamp, so later stamps and
	 * revisions stay above every saved one.
	 */
	public void load(Collection<MemberEntry> saved) {
		// Clearing first discards the previous contents even when saved is empty, and the publish
		// below then announces an empty table.
		entries.clear();
		long newest = 0L;
		for (MemberEntry entry : saved) {
			entries.putIfAbsent(entry.key(), entry.withBookkeeping(entry.events(), false));
			newest = Math.max(newest, entry.events());
		}
		// Example: saved stamps 5 and 40 with the counter at 30 raise it to 40, so the publish
		// takes 41; with the counter already at 90 it stays and the publish takes 91.
		STAMPS.accumulateAndGet(newest, Math::max);
		publish();
	}

	// An edit (changed values) takes a fresh stamp, a pure validation change keeps the old one;
	// either way the entry keeps its place in the order. Nothing is published when neither the
	// values nor the validation changed.
	private boolean replace(MemberEntry held, MemberEntry seen, boolean validated) {
		boolean valuesChanged = !held.sameValues(seen);
		if (!valuesChanged && held.validated() == validated) {
			return false;
		}
		long events = valuesChanged ? STAMPS.incrementAndGet() : held.events();
		// Putting to an existing key leaves a LinkedHashMap's insertion order unchanged, which is
		// what keeps the entry's place; the values written are the sighting's, not the held
		// entry's.
		entries.put(held.key(), seen.withBookkeeping(events, validated));
		publish();
		return true;
	}

	// Every publish takes a new revision; a revision's members are fixed forever.
	private void publish() {
		// List.copyOf makes the member list immutable and detached from the map, so later edits
		// never show through an older snapshot.
		snapshot = new Snapshot(List.copyOf(entries.values()), STAMPS.incrementAndGet());
	}
}
