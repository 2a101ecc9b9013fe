/*
 * Builds fourth-order crossover filters by cascading two identical Butterworth sections at the
 * same corner, so each section is -3 dB there and the pair is -6 dB. Every call creates new
 * sections, so each returned chain owns its own state.
 */
package com.callaza.soundstage.core.dsp;

/**
 * Matched fourth-order crossover filters and the default home-theatre
 * crossover frequency.
 */
public final class Crossover {

	private Crossover() {
	}

	/** The home-theatre receiver crossover frequency. */
	public static final double HOME_THEATRE_HZ = 80d;

	/** Matched LR4 low-pass of corner frequencyHz (two Butterworth sections). */
	public static FilterChain lowPass(double sampleRate, double frequencyHz) {
		return new FilterChain(
				Biquad.lowPass(sampleRate, frequencyHz, Biquad.BUTTERWORTH_Q),
				Biquad.lowPass(sampleRate, frequencyHz, Biquad.BUTTERWORTH_Q));
	}

	/** Matched LR4 high-pass of corner frequencyHz (two Butterworth sections). */
	public static FilterChain highPass(double sampleRate, double frequencyHz) {
		return new FilterChain(
				Biquad.highPass(sampleRate, frequencyHz, Biquad.BUTTERWORTH_Q),
				Biquad.highPass(sampleRate, frequencyHz, Biquad.BUTTERWORTH_Q));
	}
}
