/*
 * Turns a frame of mono mix into a short signed cone travel trace. Every sample runs through one
 * filter chain, built once from the speaker kind and driver, and 16 evenly spaced outputs are
 * kept. The chain's state carries from one trace call to the next, so frames must be passed in
 * playback order. travelAt reads the chain's magnitude at one frequency instead of feeding it
 * samples.
 */
package com.callaza.soundstage.core;

import com.callaza.soundstage.core.acoustics.model.ConeTravel;
import com.callaza.soundstage.core.acoustics.model.Driver;
import com.callaza.soundstage.core.acoustics.model.KindSpec;
import com.callaza.soundstage.core.dsp.FilterChain;

/**
 * Per mix block model of how far a speaker's cone travels. It filters the signal with the kind
 * selected transfer function and samples the result 16 times per frame.
 */
public class ConeExcursionModel {
  /** Trace samples taken from each frame. */
  public static final int TRACE_SAMPLES_PER_FRAME = 16;

  /**
   * The single chain owned by this model; trace advances its state on every call.
   */
  private final FilterChain travel;

  /**
   * @param sampleRate          the playback rate in samples each second
   * @param driver              the speaker's driver
   * @param kind                the speaker kind, picking the transfer function
   * @param samplesCarryRollOff whether the samples already carry the roll off, so the filter does
   *                            not apply it again
   */
  public ConeExcursionModel(float sampleRate, Driver driver, KindSpec kind, boolean samplesCarryRollOff) {
    this.travel = ConeTravel.filter(kind, driver, sampleRate, samplesCarryRollOff);
  }

  /**
   * Measures mono into 16 cone travel samples spread over its duration. The filter state is kept
   * across calls rather than reset per block, so consecutive frames join smoothly.
   *
   * @param mono a frame's mono mix
   * @return 16 samples of signed cone travel, or an empty array for empty input
   */
  public float[] trace(float[] mono) {
    var n = mono.length;
    if (n <= 0) return new float[0];

    var sampleCount = TRACE_SAMPLES_PER_FRAME;
    var trace = new float[sampleCount];
    var point = 0;
    var nextPoint = 0;

    // Every sample is filtered, even when it is not picked, so the filter state stays continuous;
    // only picks at indices 0, n/16, 2n/16 and so on are stored. For n = 64, picks land at 0, 4,
    // 8, up to 60.
    for (var i = 0; i < n; i++) {
      var y = travel.process(mono[i]);
      if (i == nextPoint && point < sampleCount) {
        trace[point++] = (float) y;
        // Integer division rounds down. When n is below 16, pick 1 maps to index 0, which is
        // already passed, so only the first output is taken and the fill below repeats it.
        nextPoint = point * n / sampleCount;
      }
    }

    // Short frames repeat the last taken sample to fill the trace.
    var last = point > 0 ? trace[point - 1] : 0f;
    while (point < sampleCount) trace[point++] = last;
    return trace;
  }

  /**
   * The steady state travel magnitude at a frequency.
   *
   * @param sampleRate the playback rate in samples each second
   * @param hz         a probe frequency
   * @return the cone travel magnitude at that frequency
   */
  public double travelAt(double sampleRate, double hz) {
    // Magnitude of the chain's complex response at hz, evaluated at the rate given in this call.
    return travel.response(sampleRate, hz).magnitude();
  }
}
