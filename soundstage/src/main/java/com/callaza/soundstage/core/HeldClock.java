/*
 * Produces a clock that follows the given nanosecond time except during pauses. observe records
 * when a pause starts and adds its length when it ends. now subtracts the paused total and freezes
 * at the pause start while held.
 */
package com.callaza.soundstage.core;

/**
 * A playback clock that stops while playback is paused and resumes where it stopped, by
 * subtracting the total paused time. Synchronized because pause readings and clock reads may come
 * from different threads.
 */
public final class HeldClock {
  private boolean held;
  private long heldSince;
  private long heldTotal;

  /**
   * Folds one pause reading in.
   *
   * @param nanos the time of the reading, which fixes when a hold began or ended
   * @param paused whether playback is paused
   */
  public synchronized void observe(long nanos, boolean paused) {
    // Repeated readings in the same state change nothing; only transitions count.
    if (paused && !held) {
      held = true;
      heldSince = nanos;
    } else if (!paused && held) {
      held = false;
      // A resume time earlier than the pause start adds nothing instead of a negative span.
      heldTotal += Math.max(0, nanos - heldSince);
    }
  }

  /**
   * Reads the clock: while held it stays at the instant the hold began.
   *
   * @param nanos the current time
   * @return the playback clock value
   */
  public synchronized long now(long nanos) {
    // Example: paused at 100 and resumed at 150, a read at 200 gives 150, and a read at 120 during
    // the hold gives 100.
    return (held ? Math.min(heldSince, nanos) : nanos) - heldTotal;
  }
}
