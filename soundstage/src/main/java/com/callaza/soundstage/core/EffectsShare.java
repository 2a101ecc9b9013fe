/*
 * Tracks, per block of interleaved six channel audio, the mean power of the LFE channel and of a
 * low passed bed mix. Both are smoothed by an exponential average whose weight depends on block
 * length, and the LFE fraction of their sum is published. share is volatile and may be read from
 * another thread; the averages and the filter are plain fields.
 */
package com.callaza.soundstage.core;

import com.callaza.soundstage.core.dsp.Biquad;

/**
 * Estimates how much of the low band energy comes from the LFE effects channel against the
 * low passed bed, as the ratio of two smoothed exponential power averages over six channel frames
 * at 48 kHz.
 */
public final class EffectsShare {
  /**
   * The filter and the smoothing weights both assume 48000 samples per second.
   */
  private static final double RATE = 48000.0;
  private final Biquad bedLowPass;
  private final double windowSeconds;
  private double bedPower;
  private double effectsPower;
  private volatile float share;

  /**
   * @param windowSeconds the power averages' time constant
   * @param bandHz the bed low pass corner
   */
  public EffectsShare(double windowSeconds, double bandHz) {
    this.windowSeconds = windowSeconds;
    this.bedLowPass = Biquad.lowPass(RATE, bandHz, Biquad.BUTTERWORTH_Q);
  }

  /**
   * Folds interleaved six channel samples in.
   *
   * @param six interleaved six channel samples, LFE at channel 3
   * @param samples the number of sample frames to read
   */
  public void observe(short[] six, int samples) {
    if (samples <= 0) return;
    var bed = 0.0;
    var effects = 0.0;
    for (var f = 0; f < samples; f++) {
      var base = f * 6;
      // The bed filter keeps state across calls, so blocks must arrive in order.
      var bedSample = bedLowPass.process(SurroundDownmix.lfeBed(six, base));
      // LFE samples are used raw, without filtering.
      var effectSample = (double) six[base + 3];
      bed += bedSample * bedSample;
      effects += effectSample * effectSample;
    }
    // The weight grows with block length: with a 0.5 s window, a 480 sample block gives 1 -
    // e^-0.02, about 0.0198.
    var weight = 1.0 - Math.exp(-samples / (RATE * windowSeconds));
    bedPower += weight * (bed / samples - bedPower);
    effectsPower += weight * (effects / samples - effectsPower);
    var total = bedPower + effectsPower;
    // Silence on both yields 0 instead of dividing by zero.
    share = total > 0.0 ? (float) (effectsPower / total) : 0f;
  }

  /** Clears both averages and the filter state. */
  public void reset() {
    bedLowPass.reset();
    bedPower = 0.0;
    effectsPower = 0.0;
    share = 0f;
  }

  /**
   * @return the smoothed effects share of low band energy, 0 (pure bed) through 1 (pure effects)
   */
  public float share() {
    return share;
  }
}
