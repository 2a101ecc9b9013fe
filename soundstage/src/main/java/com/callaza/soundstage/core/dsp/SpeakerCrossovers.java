/*
 * Decides a zone's crossover from its acoustics and whether it is linked to a subwoofer. side()
 * picks low-pass, high-pass or none, and splitHz() turns the requested frequency into an allowed,
 * capped value. part() and matched() both build on those two, so the described crossover and the
 * actual filter agree on side and frequency.
 */
package com.callaza.soundstage.core.dsp;

import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.acoustics.data.AcousticsData;
import com.callaza.soundstage.core.acoustics.model.KindSpec;
import com.callaza.soundstage.core.acoustics.model.Part;

/**
 * The crossover policy: which side of the crossover a zone sits on, which
 * values the user may pick, and the frequency that side actually uses. Filter
 * construction and the descriptive Part share these helpers so both agree.
 */
public final class SpeakerCrossovers {

	private SpeakerCrossovers() {
	}

	/** The default crossover frequency. */
	public static final int DEFAULT_HZ = 80;

	/**
	 * Kept private and handed out only as a clone, so no caller can change the allowed set.
	 */
	private static final int[] CHOICES = {60, 80, 100, 120, 150};

	/** The allowed crossover frequencies, ascending. */
	public static int[] choices() {
		return CHOICES.clone();
	}

	/** True when value is one of the allowed frequencies. */
	public static boolean allowed(int value) {
		for (int choice : CHOICES) {
			if (choice == value) return true;
		}
		return false;
	}

	/** The value itself when allowed, else the default. */
	public static int orDefault(int value) {
		// For example, 100 stays 100, while 90 or 0 fall back to 80.
		return allowed(value) ? value : DEFAULT_HZ;
	}

	/**
	 * The side of the crossover a zone sits on.
	 *
	 * Full-range drivers and bass-managed mains are high-passed when linked
	 * to a subwoofer and uncrossed otherwise. Bass-managed subwoofers are
	 * always low-passed; drivers that are neither are never crossed.
	 */
	public static Part.CrossoverType side(SpeakerAcoustics acoustics, boolean linked) {
		// The full-range check comes first, so a full-range zone is never low-passed, whatever its
		// other flags.
		if (acoustics.isFullRange()) {
			return linked ? Part.CrossoverType.HIGH_PASS : Part.CrossoverType.NONE;
		}
		if (!acoustics.isBassManaged()) {
			return Part.CrossoverType.NONE;
		}
		if (acoustics.isSubwoofer()) {
			return Part.CrossoverType.LOW_PASS;
		}

		return linked ? Part.CrossoverType.HIGH_PASS : Part.CrossoverType.NONE;
	}

	/** The frequency a zone's crossover actually uses: the allowed or default value, capped by the full-range or kind maximum. */
	public static double splitHz(AcousticsData data, SpeakerAcoustics acoustics, int requestedHz) {
		double hz = orDefault(requestedHz);
		if (acoustics.isFullRange()) {
			// A full-range zone's allowed value is lowered to the full-range maximum whenever that
			// maximum is smaller.
			return Math.min(hz, data.fullRangeCrossoverMaxHz());
		}

		double max = data.kinds().of(acoustics).crossoverMaxHz;
		// A kind maximum of 0 or below means no cap. For example, a request of 150 with a kind
		// maximum of 120 gives 120, and with no maximum it stays 150.
		return max > 0 ? Math.min(hz, max) : hz;
	}

	/**
	 * The Part a zone presents: its kind, crossed on its side at the split
	 * frequency (0 when uncrossed), with the kind's character peaks.
	 */
	public static Part part(AcousticsData data, SpeakerAcoustics acoustics, boolean linked, int requestedHz) {
		KindSpec kind = data.kinds().of(acoustics);
		Part.CrossoverType side = side(acoustics, linked);
		// Uncrossed zones report frequency 0 rather than the split value.
		double frequency = side == Part.CrossoverType.NONE ? 0 : splitHz(data, acoustics, requestedHz);

		return Part.of(kind).crossed(side, frequency)
				.withCharacterPeaks(kind.characterPeaks(linked));
	}

	/**
	 * The matched LR4 crossover a zone's signal path carries on its side
	 * (FilterChain.FLAT when it is uncrossed).
	 */
	public static FilterChain matched(AcousticsData data, SpeakerAcoustics acoustics, boolean linked,
			double sampleRate, int requestedHz) {
		// The split is computed even for an uncrossed zone, but only the crossed cases use it.
		double frequencyHz = splitHz(data, acoustics, requestedHz);
		return switch (side(acoustics, linked)) {
			case LOW_PASS -> Crossover.lowPass(sampleRate, frequencyHz);
			case HIGH_PASS -> Crossover.highPass(sampleRate, frequencyHz);
			default -> FilterChain.FLAT;
		};
	}
}
