/*
 * Decides per frame what happens to draws left waiting: flushed marks that a flush ran, and
 * endFrame consumes that mark and returns a verdict. Frames ending with waiting draws and no flush
 * extend a streak; reaching the give up count once returns GIVEN_UP and turns takesDraws off until
 * reset. A frame with nothing waiting leaves the streak unchanged, while a flushed frame clears
 * it.
 */
package com.callaza.soundstage.core;

/**
 * End of frame flush rule: tracks whether a flush ran this frame and what to do with draws still
 * waiting at the frame's end, giving up after too many missed frames in a row.
 */
public final class FlushRule {
  /** Default missed frames in a row before giving up. */
  public static final int GIVE_UP_FRAMES = 20;

  /** What {@link #endFrame} did with leftover waiting draws. */
  public enum Leftover {
    /** Nothing waited. */
    NONE,
    /** A flush ran and the waiting draws carry into the next frame. */
    CARRY,
    /** A flush ran and carrying is not supported. */
    SKIP,
    /** No flush ran while draws waited. */
    MISSED,
    /** The missed frame that reached the give up count; no more draws are taken. */
    GIVEN_UP,
  }

  private final boolean carryLate;
  private final int giveUpFrames;
  private boolean flushed;
  private int missed;
  private boolean givenUp;

  public FlushRule(boolean carryLate) {
    this(carryLate, GIVE_UP_FRAMES);
  }

  public FlushRule(boolean carryLate, int giveUpFrames) {
    this.carryLate = carryLate;
    this.giveUpFrames = giveUpFrames;
  }

  /** Records the frame's flush; it ends the missed streak at frame end. */
  public void flushed() {
    flushed = true;
  }

  /**
   * Settles the frame: whether a flush ran, and whether draws are waiting.
   *
   * @param waiting whether draws are waiting at the frame's end
   */
  public Leftover endFrame(boolean waiting) {
    var ran = flushed;
    // Cleared every frame, so a flush counts only for the frame it happened in.
    flushed = false;
    if (ran) {
      missed = 0;
      if (!waiting) return Leftover.NONE;
      return carryLate ? Leftover.CARRY : Leftover.SKIP;
    }
    if (!waiting) return Leftover.NONE;
    // With the default of 20, frames 1 to 19 of a streak return MISSED and frame 20 returns
    // GIVEN_UP; after that, missed frames return MISSED again, and a later flush clears the streak
    // but not the give up.
    if (givenUp || ++missed < giveUpFrames) return Leftover.MISSED;
    givenUp = true;
    return Leftover.GIVEN_UP;
  }

  /** Whether draws are still taken, false after giving up. */
  public boolean takesDraws() {
    return !givenUp;
  }

  /** Clears all state, including a give up. */
  public void reset() {
    flushed = false;
    missed = 0;
    givenUp = false;
  }
}
