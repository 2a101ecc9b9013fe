/*
 * Turns a KindSpec's high-pass, peak and low-pass fields into a biquad FilterChain, and samples
 * any chain into a flat table of linear power over the 4 × 32 grid frequencies of a Regions.
 * KindSpec calls filters and gridPower from its constructor to precompute its tables, and db reads
 * back the full chain that KindSpec caches.
 */
package com.callaza.soundstage.core.acoustics.model;

import com.callaza.soundstage.core.dsp.Biquad;
import com.callaza.soundstage.core.dsp.FilterChain;

import java.util.ArrayList;
import java.util.List;

/**
 * The fixed parts of a {@link KindSpec}'s on-axis chain: the natural
 * high-pass, the character peaks and the low-pass.
 */
public final class KindResponse {

	/**
	 * The sample rate every response is evaluated at.
	 */
	public static final double SAMPLE_RATE = 48000.0;

	private KindResponse() { }

	/**
	 * The response of `kind` at `hz`, dB, with high-pass and character peaks.
	 */
	public static double db(KindSpec kind, double hz) {
		return kind.responseDb(hz);
	}

	/**
	 * The on-axis chain: the high-pass cascade (if {@code highPass}), the
	 * kind's peaks (if {@code characterPeaks}) and, when {@code kind.lpHz}
	 * is positive, a low-pass.
	 */
	public static FilterChain filters(KindSpec kind, double rate, boolean highPass, boolean characterPeaks) {
		// Stages are appended in a fixed order: high-pass, then peaks, then low-pass. If every
		// flag is off and lpHz is not positive, the chain has no stages.
		List<Biquad> stages = new ArrayList<>();
		if (highPass) {
			addHighPass(stages, kind, rate);
		}
		if (characterPeaks) {
			for (double[] p : kind.peaks) {
				// Each peak row is read as its first three values, in order, as the peaking-stage
				// parameters.
				stages.add(Biquad.peak(rate, p[0], p[1], p[2]));
			}
		}
		if (kind.lpHz > 0) {
			// Q 0.7071 (about 1/√2) gives a maximally flat 2-pole low-pass.
			stages.add(Biquad.lowPass(rate, kind.lpHz, 0.7071));
		}
		return new FilterChain(stages.toArray(new Biquad[0]));
	}

	/**
	 * The natural high-pass alone.
	 */
	public static FilterChain highPass(KindSpec kind, double rate) {
		List<Biquad> stages = new ArrayList<>();
		addHighPass(stages, kind, rate);
		return new FilterChain(stages.toArray(new Biquad[0]));
	}

	private static void addHighPass(List<Biquad> stages, KindSpec kind, double rate) {
		// Any hpQ that is not positive, negative values included, selects the two-section
		// fourth-order form.
		if (kind.hpQ > 0) {
			stages.add(Biquad.highPass(rate, kind.hpHz, kind.hpQ));
		} else {
			// Butterworth-4: two sections, Q 0.5412 and 1.3066.
			stages.add(Biquad.highPass(rate, kind.hpHz, 0.5412));
			stages.add(Biquad.highPass(rate, kind.hpHz, 1.3066));
		}
	}

	/**
	 * The power of the kind's chain at every grid frequency of the regions.
	 */
	static double[] gridPower(KindSpec kind, Regions regions, boolean naturalHighPass, boolean characterPeaks) {
		var chain = KindResponse.filters(kind, SAMPLE_RATE, naturalHighPass, characterPeaks);
		return gridPower(chain, regions);
	}

	/**
	 * The power of a chain at every grid frequency: 4 bands of 32 points,
	 * indexed {@code band * 32 + point}.
	 */
	static double[] gridPower(FilterChain chain, Regions regions) {
		// The fixed 4 × 32 layout matches the band/point indexing that Regions.gridHz is called
		// with below.
		var table = new double[4 * 32];
		for (var b = 0; b < 4; b++) {
			for (var i = 0; i < 32; i++) {
				// The chain is always evaluated at SAMPLE_RATE, whatever rate it was built with.
				var db = chain.response(KindResponse.SAMPLE_RATE, regions.gridHz(b, i)).decibels();
				// Converts dB to a power ratio: 0 dB gives 1.0, −3 dB gives about 0.501, and −10
				// dB gives 0.1.
				table[b * 32 + i] = Math.pow(10.0, db / 10.0);
			}
		}
		return table;
	}
}
