/*
 * Builds a zone's full filter chain in a fixed order: the crossover edge from SpeakerCrossovers
 * first, then the kind's voicing filters. The voicing is told whether to keep its natural
 * high-pass. That decision uses the same side and split frequency as the crossover, so both follow
 * the capped value rather than the requested one.
 */
package com.callaza.soundstage.core.dsp;

import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.acoustics.data.AcousticsData;
import com.callaza.soundstage.core.acoustics.model.KindResponse;
import com.callaza.soundstage.core.acoustics.model.KindSpec;
import com.callaza.soundstage.core.acoustics.model.Part;

/**
 * A zone's complete signal path: the matched LR4 crossover edge it faces
 * plus its model's voicing. SpeakerCrossovers owns the edge and KindResponse
 * the voicing; this class composes them.
 */
public final class SpeakerVoicing {

	private SpeakerVoicing() {
	}

	/** A fresh zeroed chain: the crossover edge, then the model's voicing. */
	public static FilterChain forSpeaker(AcousticsData data, SpeakerAcoustics acoustics, boolean linked,
			double sampleRate, int crossoverHz) {
		FilterChain chain = SpeakerCrossovers.matched(data, acoustics, linked, sampleRate, crossoverHz);
		KindSpec kind = data.kinds().of(acoustics);
		// then() returns fresh, zeroed sections, so the result owns its state even when the
		// crossover part is the shared FLAT chain.
		return chain.then(KindResponse.filters(kind, sampleRate,
				keepsNaturalHighPass(data, acoustics, linked, crossoverHz), kind.characterPeaks(linked)));
	}

	/**
	 * True unless the zone's kind skips its natural high-pass for the
	 * crossover side and split frequency the zone actually uses.
	 */
	public static boolean keepsNaturalHighPass(AcousticsData data, SpeakerAcoustics acoustics, boolean linked,
			int crossoverHz) {
		double frequencyHz = SpeakerCrossovers.splitHz(data, acoustics, crossoverHz);
		Part.CrossoverType side = SpeakerCrossovers.side(acoustics, linked);
		return !data.kinds().of(acoustics).skipsNaturalHighPass(side, frequencyHz);
	}
}
