/*
 * Pure static decisions about tabled members: judge turns one observation of a member's chunk into
 * a verdict, judgeSaved applies the same rule to a chunk read from storage under freshness guards,
 * and why words the reason for a drop. differences lists field-by-field mismatches between a
 * recorded and a playing entry, and reconcile rebuilds a table from listed speaker and screen
 * positions plus saved entries. Nothing here holds state, so the methods may be called in any
 * order.
 */
package com.callaza.soundstage.core.link;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The decision of what an observation of a tabled member's chunk means for the table. Applied
 * both to live observations and to saved chunks, so the two paths cannot disagree.
 */
public final class MemberValidation {

	private MemberValidation() {}

	public enum Verdict {
		/** The entry still describes this member: keep it. */
		KEEP,
		/** The member moved off its recorded link: adopt it. */
		RECLAIM,
		/** The member is gone or belongs elsewhere: drop it. */
		DROP,
		/** Nothing conclusive was observed: leave the entry as it is. */
		UNSEEN
	}

	/**
	 * What the chunk showed at a member's tabled key: whether the chunk was loaded, whether a
	 * member stands there, and which receiver it names. {@link #UNLOADED} means nothing was
	 * observed; {@link #GONE} is loaded with nothing at the key.
	 */
	public record Seen(boolean loaded, boolean present, Long names) {

		public static final Seen UNLOADED = new Seen(false, false, null);
		public static final Seen GONE = new Seen(true, false, null);

		public static Seen naming(Long receiver) {
			return new Seen(true, true, receiver);
		}
	}

	/**
	 * The verdict for one observation of a tabled member's chunk.
	 *
	 * @param movedFrom the receiver the member moved from, or null
	 * @param oldPlaceFree whether the old place is known to be free
	 */
	public static Verdict judge(long receiver, Seen seen, Long movedFrom, boolean oldPlaceFree) {
		if (!seen.loaded()) {
			return Verdict.UNSEEN;
		}
		if (!seen.present()) {
			return Verdict.DROP;
		}
		// seen.names() is unboxed against the primitive receiver, so this compares values, not
		// Long identity.
		if (seen.names() != null && seen.names() == receiver) {
			return Verdict.KEEP;
		}
		// A moved member is reclaimed when it names no receiver, or when it still names the one
		// it moved from and that old place is free.
		if (movedFrom != null && (seen.names() == null || (oldPlaceFree && movedFrom == (long) seen.names()))) {
			return Verdict.RECLAIM;
		}
		return Verdict.DROP;
	}

	/**
	 * The verdict for a member observed in its saved chunk. Only judged when the chunk is not
	 * loaded now and the entry's stamp is not newer than {@code readStamp}; otherwise nothing is
	 * decided. A saved chunk never reclaims: that verdict becomes {@link Verdict#UNSEEN}.
	 */
	public static Verdict judgeSaved(long receiver, Seen saved, long events, long readStamp,
			boolean loadedNow, Long movedFrom, boolean oldPlaceFree) {
		// Example: an entry stamped 12 judged against a read begun at stamp 10 is UNSEEN, because
		// the table changed after the read started; stamped 10 or lower and not loaded now, it
		// gets judge's verdict with RECLAIM turned into UNSEEN.
		return !loadedNow && events <= readStamp
				? judge(receiver, saved, movedFrom, oldPlaceFree) == Verdict.RECLAIM
						? Verdict.UNSEEN : judge(receiver, saved, movedFrom, oldPlaceFree)
				: Verdict.UNSEEN;
	}

	/** The human reason a member is being dropped. */
	public static String why(Seen seen, boolean saved) {
		// Tests presence before the receiver, in the same order judge does, so each cause of a
		// DROP gets its own wording.
		String what = !seen.present()
				? "no speaker or screen stands there"
				: seen.names() == null
						? "it is linked to no receiver"
						: "it is linked to another receiver";
		return saved ? what + " in its saved chunk" : what;
	}

	/** One row of a comparison: which field, and both readings of it. */
	public record Difference(String what, String recorded, String playing) {
	}

	/** Every field whose recorded reading differs from the playing one, in a fixed order. */
	public static List<Difference> differences(MemberEntry recorded, MemberEntry playing) {
		// Each field is compared with Objects.equals and reported through String.valueOf, so two
		// nulls count as equal and a null prints as the word null.
		List<Difference> out = new ArrayList<>();
		differ(out, "kind", recorded.kind(), playing.kind());
		differ(out, "volume", recorded.trim(), playing.trim());
		differ(out, "channel", recorded.channel(), playing.channel());
		differ(out, "delay", recorded.delayFrames(), playing.delayFrames());
		// Aim is compared as one combined yaw/pitch string, so a change in either step yields a
		// single aim row.
		differ(out, "aim", recorded.yawStep() + "/" + recorded.pitchStep(),
				playing.yawStep() + "/" + playing.pitchStep());
		differ(out, "hang", recorded.hang(), playing.hang());
		differ(out, "dock", dock(recorded), dock(playing));
		differ(out, "placement", recorded.placement(), playing.placement());
		return out;
	}

	private static String dock(MemberEntry entry) {
		// An undocked entry reads none, so two undocked entries never differ here whatever
		// coordinates they store.
		return entry.docked() ? entry.dockX() + "/" + entry.dockY() + "/" + entry.dockZ() : "none";
	}

	private static void differ(List<Difference> out, String what, Object recorded, Object playing) {
		if (!Objects.equals(recorded, playing)) {
			out.add(new Difference(what, String.valueOf(recorded), String.valueOf(playing)));
		}
	}

	/**
	 * Builds the table from the listed positions, speakers first: each takes its saved entry at
	 * the same key, unvalidated, or an unseen entry when none was saved. Saved entries that are
	 * not listed are dropped, and a repeated key keeps its first entry.
	 */
	public static List<MemberEntry> reconcile(long[] speakers, long[] screens, List<MemberEntry> saved) {
		Map<MemberEntry.Key, MemberEntry> savedByKey = new LinkedHashMap<>();
		for (MemberEntry entry : saved) {
			// putIfAbsent keeps the first saved entry per key, the same rule MemberTable.load
			// follows.
			savedByKey.putIfAbsent(entry.key(), entry);
		}
		Map<MemberEntry.Key, MemberEntry> out = new LinkedHashMap<>();
		// Speakers go in before screens, fixing the order; since the key includes the kind, one
		// position may appear once as a speaker and once as a screen.
		addListed(out, speakers, false, savedByKey);
		addListed(out, screens, true, savedByKey);
		return List.copyOf(out.values());
	}

	private static void addListed(Map<MemberEntry.Key, MemberEntry> out, long[] listed, boolean screen,
			Map<MemberEntry.Key, MemberEntry> saved) {
		for (long pos : listed) {
			MemberEntry.Key key = new MemberEntry.Key(pos, screen);
			// A position repeated within one list is added once, at its first occurrence.
			if (out.containsKey(key)) {
				continue;
			}
			MemberEntry found = saved.get(key);
			// A saved entry keeps its stamp and loses validation; saved entries whose keys are
			// never listed are never looked up, which is how they are dropped.
			out.put(key, found == null ? MemberEntry.unseen(pos, screen)
					: found.withBookkeeping(found.events(), false));
		}
	}
}
