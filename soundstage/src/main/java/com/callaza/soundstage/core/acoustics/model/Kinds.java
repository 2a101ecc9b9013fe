/*
 * Wraps an unmodifiable copy of the kind list. The constructor resolves every SpeakerAcoustics
 * constant to its kind up front, so of() is a plain array read that cannot miss once construction
 * succeeds. byId, by contrast, scans the list on each call and throws when the id is missing. With
 * duplicate ids, both lookups take the first match in list order.
 */
package com.callaza.soundstage.core.acoustics.model;

import com.callaza.soundstage.core.SpeakerAcoustics;

import java.util.List;

/**
 * The kind set, looked up by id or by {@link SpeakerAcoustics}.
 */
public final class Kinds {

	/**
	 * The whole set.
	 */
	private final List<KindSpec> all;

	/**
	 * The kind of every {@link SpeakerAcoustics}, by ordinal.
	 */
	private final KindSpec[] byAcoustics;

	/**
	 * Builds the set; throws {@link IllegalArgumentException} when a
	 * {@link SpeakerAcoustics} names a kind that is not in it.
	 */
	public Kinds(List<KindSpec> all) {
		// The copy keeps later changes to the caller's list from changing lookups or the resolved
		// array.
		this.all = List.copyOf(all);
		var resolved = SpeakerAcoustics.values();
		this.byAcoustics = new KindSpec[resolved.length];
		for (var acoustics : resolved) {
			var spec = find(this.all, acoustics.kindId());
			if (spec == null) {
				throw new IllegalArgumentException("no kind " + acoustics.kindId() + " for " + acoustics.name());
			}
			// Indexed by ordinal, so the array has exactly one slot per constant and every slot is
			// filled.
			byAcoustics[acoustics.ordinal()] = spec;
		}
	}

	/**
	 * The whole set.
	 */
	public List<KindSpec> all() {
		return all;
	}

	/**
	 * Look a kind up by its stable id.
	 */
	public KindSpec byId(String id) {
		var spec = find(all, id);
		if (spec == null) {
			throw new IllegalArgumentException("no kind " + id);
		}
		return spec;
	}

	/**
	 * The kind of a {@link SpeakerAcoustics}, resolved at construction.
	 */
	public KindSpec of(SpeakerAcoustics acoustics) {
		// Never null, because the constructor either filled every ordinal or threw.
		return byAcoustics[acoustics.ordinal()];
	}

	private static KindSpec find(List<KindSpec> all, String id) {
		for (var spec : all) {
			// The first spec whose id matches wins.
			if (spec.id.equals(id)) {
				return spec;
			}
		}
		return null;
	}
}
