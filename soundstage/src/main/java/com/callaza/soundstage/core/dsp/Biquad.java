/*
 * Implements one second-order IIR filter section. The static designers turn a sample rate,
 * frequency, q and optional gain into cookbook coefficients, and the constructor divides them by
 * a0. process runs samples through the transposed Direct-Form II recurrence, using the state held
 * in z1 and z2. Coefficients are final, so copy() is how another channel gets its own state, and
 * response() evaluates the same coefficients without touching that state.
 */
package com.callaza.soundstage.core.dsp;

/**
 * One Direct-Form II transposed biquad section with the audio-EQ-cookbook
 * designs for the peaking and Butterworth filters Soundstage needs.
 * Coefficients are normalized by a0 and a0 is not stored.
 * One instance is one channel's state; never share it between drivers.
 *
 * Construction does not validate coefficients; callers are responsible for
 * passing a center frequency inside (0, rate/2) and a q above 0.
 */
public final class Biquad {

	/** Q of a single Butterworth section, sqrt(1/2). */
	public static final double BUTTERWORTH_Q = Math.sqrt(0.5d);

	/**
	 * Stored already divided by a0, so the recurrence treats the leading denominator term as 1.
	 */
	private final double b0;
	private final double b1;
	private final double b2;
	private final double a1;
	private final double a2;
	/**
	 * The two delay registers carry history between process calls; only reset() clears them.
	 */
	private double z1;
	private double z2;

	public Biquad(double b0, double b1, double b2, double a0, double a1, double a2) {
		this.b0 = b0 / a0;
		this.b1 = b1 / a0;
		this.b2 = b2 / a0;
		this.a1 = a1 / a0;
		this.a2 = a2 / a0;
	}

	/** The cosine and alpha terms shared by the cookbook designs. */
	private record Shape(double cos, double alpha) {
		Shape(double sampleRate, double frequencyHz, double q) {
			// Worked example at 48000 Hz, 80 Hz and the Butterworth q: w is about 0.01047 rad, cos
			// about 0.99995, and alpha about 0.01047 / 1.414, roughly 0.0074.
			this(Math.cos(2d * Math.PI * frequencyHz / sampleRate),
					Math.sin(2d * Math.PI * frequencyHz / sampleRate) / (2d * q));
		}
	}

	/** Second-order low-pass with DC gain 1 (-3 dB at the crossover for Butterworth Qs). */
	public static Biquad lowPass(double sampleRate, double frequencyHz, double q) {
		Shape s = new Shape(sampleRate, frequencyHz, q);
		return new Biquad(
				(1 - s.cos) / 2d, 1 - s.cos, (1 - s.cos) / 2d,
				1 + s.alpha, -2 * s.cos, 1 - s.alpha);
	}

	/** Second-order high-pass with Nyquist gain 1. */
	public static Biquad highPass(double sampleRate, double frequencyHz, double q) {
		Shape s = new Shape(sampleRate, frequencyHz, q);
		return new Biquad(
				(1 + s.cos) / 2d, -(1 + s.cos), (1 + s.cos) / 2d,
				1 + s.alpha, -2 * s.cos, 1 - s.alpha);
	}

	/** Peaking EQ of gainDb at frequencyHz with width q. */
	public static Biquad peak(double sampleRate, double frequencyHz, double q, double gainDb) {
		Shape s = new Shape(sampleRate, frequencyHz, q);
		// At the center the gain is a squared: +6 dB gives a about 1.413 and a peak near 1.995. At
		// 0 dB, a is 1, the numerator equals the denominator, and the section passes everything
		// unchanged.
		double a = Math.pow(10, gainDb / 40d);
		return new Biquad(
				1 + s.alpha * a, -2 * s.cos, 1 - s.alpha * a,
				1 + s.alpha / a, -2 * s.cos, 1 - s.alpha / a);
	}

	/** A fresh, zeroed instance with the same coefficients (one per channel). */
	public Biquad copy() {
		// Passing a0 = 1 keeps the already-normalized coefficients as they are; the new instance
		// starts with zero state.
		return new Biquad(b0, b1, b2, 1, a1, a2);
	}

	public void reset() {
		z1 = 0;
		z2 = 0;
	}

	/** Filters one sample and returns it. */
	public double process(double in) {
		double out = b0 * in + z1;
		// z1 must be updated before z2 is overwritten, because it reads the previous z2.
		z1 = b1 * in - a1 * out + z2;
		z2 = b2 * in - a2 * out;
		return out;
	}

	/** Filters buffer[offset, offset + length) in place. */
	public void process(double[] buffer, int offset, int length) {
		// State is held in locals during the loop and written back once; with length 0 it is left
		// as it was.
		double zz1 = z1;
		double zz2 = z2;
		for (int i = offset, end = offset + length; i < end; i++) {
			double in = buffer[i];
			double out = b0 * in + zz1;
			zz1 = b1 * in - a1 * out + zz2;
			zz2 = b2 * in - a2 * out;
			buffer[i] = out;
		}
		z1 = zz1;
		z2 = zz2;
	}

	/** Complex frequency response of this section at one frequency. */
	public Complex response(double sampleRate, double frequencyHz) {
		// The two unit-magnitude terms at angles -w and -2w stand for z^-1 and z^-2; the local z1
		// and z2 shadow the state fields, which stay untouched.
		double w = 2d * Math.PI * frequencyHz / sampleRate;
		Complex z1 = Complex.polar(1, -w);
		Complex z2 = Complex.polar(1, -2 * w);
		Complex numerator = new Complex(b0, 0).plus(z1.times(b1)).plus(z2.times(b2));
		Complex denominator = new Complex(1, 0).plus(z1.times(a1)).plus(z2.times(a2));

		return numerator.dividedBy(denominator);
	}
}
