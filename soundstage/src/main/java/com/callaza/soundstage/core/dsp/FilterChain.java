/*
 * Cascades biquad sections so each one sees the previous one's output, walking them in array order
 * for process and response. State lives in the sections, so copy() and then() rebuild them with
 * fresh state. An empty chain passes samples through unchanged and reports a response of 1.
 */
package com.callaza.soundstage.core.dsp;

import java.util.Arrays;

/**
 * An ordered list of {@link Biquad} sections forming one channel's signal
 * path. {@link #copy()} yields a fresh, zeroed chain to process one channel
 * with.
 */
public final class FilterChain {

	/** A pass-through chain (no sections) for zones that need no filtering. */
	public static final FilterChain FLAT = new FilterChain();

	private final Biquad[] stages;

	public FilterChain(Biquad... stages) {
		// Cloning the array keeps later changes to the caller's array from altering the chain; the
		// sections themselves are the same objects.
		this.stages = stages.clone();
	}

	/** This chain with next's sections appended; copies don't share state. */
	public FilterChain then(FilterChain next) {
		Biquad[] combined = Arrays.copyOf(stages, stages.length + next.stages.length);
		System.arraycopy(next.stages, 0, combined, stages.length, next.stages.length);

		// The combined array still points at both inputs' sections, so copy() replaces them with
		// zeroed clones. The result shares no state with this chain or with next, and FLAT
		// combined with anything yields a new chain.
		return new FilterChain(combined).copy();
	}

	/** A fresh chain with cloned, zeroed sections (one per channel). */
	public FilterChain copy() {
		Biquad[] fresh = new Biquad[stages.length];
		for (int i = 0; i < stages.length; i++) {
			fresh[i] = stages[i].copy();
		}

		return new FilterChain(fresh);
	}

	public boolean isFlat() {
		return stages.length == 0;
	}

	public void reset() {
		for (Biquad stage : stages) {
			stage.reset();
		}
	}

	/** Runs every section in order over buffer[offset, offset + length). */
	public void process(double[] buffer, int offset, int length) {
		// Running the whole buffer through one section before the next gives the same output as
		// the per-sample cascade, because each section keeps its own state.
		for (Biquad stage : stages) {
			stage.process(buffer, offset, length);
		}
	}

	/** Filters one sample and returns it. */
	public double process(double in) {
		double value = in;
		for (Biquad stage : stages) {
			value = stage.process(value);
		}

		return value;
	}

	/** Complex frequency response of the whole chain at one frequency. */
	public Complex response(double sampleRate, double frequencyHz) {
		Complex total = new Complex(1, 0);
		for (Biquad stage : stages) {
			total = total.times(stage.response(sampleRate, frequencyHz));
		}

		return total;
	}
}
