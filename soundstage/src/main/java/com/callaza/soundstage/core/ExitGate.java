/*
 * Admits actions until closed, using one atomic flag so that exactly one closer wins, and also
 * refuses whenever the supplied stop check reports true. open clears the flag, so the gate can be
 * reused.
 */
package com.callaza.soundstage.core;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Gates actions behind an admission flag that closes on exit, also declining when something else
 * has already stopped.
 */
public final class ExitGate {
  private final AtomicBoolean closing = new AtomicBoolean();
  private final BooleanSupplier stoppedElsewhere;

  public ExitGate() {
    this(() -> false);
  }

  /** @param stoppedElsewhere whether another path already stopped what the actions would touch */
  public ExitGate(BooleanSupplier stoppedElsewhere) {
    this.stoppedElsewhere = stoppedElsewhere;
  }

  /**
   * Closes admission.
   *
   * @return whether this call closed it, false when it was already closed
   */
  public boolean close() {
    // Only the first of several concurrent closers sees true.
    return closing.compareAndSet(false, true);
  }

  /** Reopens admission. */
  public void open() {
    closing.set(false);
  }

  /**
   * Runs the action when admission is open and nothing stopped elsewhere.
   *
   * @return whether the action ran
   */
  public boolean runIfAdmitted(Runnable action) {
    // The stop check is read only while admission is open. The action runs on the calling thread,
    // and a close that races with it does not stop an action already started.
    if (!admits() || stoppedElsewhere.getAsBoolean()) return false;
    action.run();
    return true;
  }

  /** Whether admission is open. */
  public boolean admits() {
    return !closing.get();
  }
}
