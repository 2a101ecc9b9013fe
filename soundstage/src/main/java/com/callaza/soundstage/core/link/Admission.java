/*
 * Picks which owners get voices in each round. A round is clear, then one offer per heard source,
 * then decide. decide sorts the offers by boosted loudness, keeps them greedily and remembers the
 * winners so they get the margin next round. The parallel arrays rankDb, voices and order are
 * indexed by offer position and only grow, so a steady number of sources allocates nothing but the
 * result set.
 */
package com.callaza.soundstage.core.link;

import com.callaza.soundstage.core.acoustics.VoiceRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Admits sources up to the voice cap, ranked by how loud they are heard.
 *
 * <p>A source admitted in the previous round is scored {@link VoiceRules#stealMarginDb()} above
 * one that was not, so a rival must exceed it by that margin to take its place.
 *
 * @param <K> the owner a source is held open for
 */
public final class Admission<K> {
	private final VoiceRules rules;
	private final int slots;
	private final double stealDb;

	private final List<K> keys = new ArrayList<>();
	private double[] rankDb = new double[16];
	private int[] voices = new int[16];
	private int[] order = new int[16];
	private Set<K> admitted = new HashSet<>();

	public Admission(VoiceRules rules) {
		this.rules = rules;
		this.slots = rules.slots();
		this.stealDb = rules.stealMarginDb();
	}

	/** Starts a round. The previous decision is kept for the steal margin. */
	public void clear() {
		keys.clear();
	}

	/**
	 * @param heardDb  how loud the source is heard, or {@link Double#NEGATIVE_INFINITY} when it
	 *                 is not heard at all
	 * @param voices   how many voices the source takes
	 */
	public void offer(K key, double heardDb, int voices) {
		// A source nobody hears is never offered.
		if (!(heardDb > Double.NEGATIVE_INFINITY)) {
			return;
		}
		int n = keys.size();
		if (n == rankDb.length) {
			int grown = 2 * n;
			rankDb = Arrays.copyOf(rankDb, grown);
			this.voices = Arrays.copyOf(this.voices, grown);
			order = Arrays.copyOf(order, grown);
		}
		keys.add(key);
		// Example: with a 3 dB margin, an owner admitted last round and heard at -10 dB ranks at
		// -7, ahead of a newcomer at -8.
		rankDb[n] = heardDb + (admitted.contains(key) ? stealDb : 0.0);
		this.voices[n] = voices;
		order[n] = n;
	}

	/**
	 * Ranks the offers and keeps the leaders the rules assure, up to the slot count, then fills any
	 * voices left open with the next offers in rank order until the cap is met.
	 */
	public Set<K> decide() {
		int n = keys.size();

		// insertion sort, descending by rank
		for (int i = 1; i < n; i++) {
			int held = order[i];
			int j = i;
			// Strict less-than keeps offers of equal rank in offer order, so a tie goes to
			// whichever was offered first.
			while (j > 0 && rankDb[order[j - 1]] < rankDb[held]) {
				order[j] = order[j - 1];
				j--;
			}
			order[j] = held;
		}

		Set<K> next = new HashSet<>();
		int used = 0;
		int i = 0;
		// This loop is bounded by the count of offers taken, not by voices. The next loop adds by
		// rank while the voice total is under slots, and it still keeps the offer that crosses the
		// cap, so used can end above slots.
		while (i < n && i < slots && rules.assures(rankDb[order[i]])) {
			next.add(keys.get(order[i]));
			used += voices[order[i]];
			i++;
		}
		while (i < n && used < slots) {
			next.add(keys.get(order[i]));
			used += voices[order[i]];
			i++;
		}

		// Replacing rather than merging means an owner missing from this round loses its margin in
		// the next.
		admitted = next;
		return next;
	}

	/** The owners kept by the last {@link #decide()}. */
	public Set<K> admitted() {
		return admitted;
	}
}
