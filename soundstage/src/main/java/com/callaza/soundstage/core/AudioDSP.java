/*
 * Applies a swappable filter chain to blocks of samples. useChain installs a private copy of a
 * chain, keyed by the settings that produced it, or clears it. process runs whatever chain is
 * installed. Both methods synchronize on the instance, so a block is always filtered by the old
 * chain or the new one, never by a chain caught mid-swap.
 */
package com.callaza.soundstage.core;

import com.callaza.soundstage.core.dsp.FilterChain;

/**
 * Holds a {@link FilterChain} and applies the most recently installed chain to each block of
 * samples, safely across the swap.
 *
 * <p>Filters carry state, so the installed chain is a private copy of the one handed to
 * {@link #useChain}; {@link #process} allocates nothing.
 */
public class AudioDSP {

  private FilterChain chain;
  /** The settings behind {@link #chain}, so an identical rebuild leaves the running state alone. */
  private Object chainKey;

  /**
   * Installs a copy of {@code replacement} for these settings, or resets to passthrough if
   * {@code key} is null. A key equal to the installed one is a no-op, so a rebuild with no change
   * keeps the filters' state.
   */
  public synchronized void useChain(Object key, FilterChain replacement) {
    // A null key means passthrough, and the replacement argument is ignored in that case.
    if (key == null) {
      chain = null;
      chainKey = null;
    } else if (!key.equals(chainKey)) {
      chainKey = key;
      chain = replacement.copy();
    }
  }

  /** Runs the installed chain over the first {@code n} samples in place. */
  public synchronized void process(double[] samples, int n) {
    // With no chain installed, the samples are left exactly as they came in.
    if (chain != null) {
      chain.process(samples, 0, n);
    }
  }
}
