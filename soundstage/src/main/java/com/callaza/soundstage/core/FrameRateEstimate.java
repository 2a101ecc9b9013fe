/*
 * Estimates frames per second from pairs of frame count and nanosecond timestamp. Each valid read
 * measures the rate since the previous read, clamps it to 1 through 1000, and blends it in with a
 * weight based on elapsed time. That read then becomes the new anchor. The first measurement
 * replaces the default of 60 outright.
 */
package com.callaza.soundstage.core;

/**
 * A smoothed frames per second estimate read from successive frame counter reads and their
 * timestamps.
 *
 * <p>The first read only anchors. A counter that moved backwards, a non positive interval, or an
 * interval longer than a second re-anchors without changing the estimate. Callers serialize access.
 */
public final class FrameRateEstimate {
  public static final double TIME_CONSTANT_SECONDS = 0.75;

  /** Intervals longer than this re-anchor instead of measuring. */
  private static final double GAP_SECONDS = 1.0;

  /** Bounds on a single measured rate. */
  private static final double MIN_FPS = 1, MAX_FPS = 1000;

  private long anchorFrame;
  private long anchorNanos;
  private boolean anchored;

  private boolean measured;
  private double framesPerSecond = 60.0;

  /**
   * Folds in one counter read and reports the current estimate.
   *
   * @param frame the frame count
   * @param nanos the {@link System#nanoTime} this read was taken at
   * @return the smoothed frames per second, 60 until a first measurement
   */
  public double update(long frame, long nanos) {
    if (!anchored) {
      anchor(frame, nanos);
      return framesPerSecond;
    }
    var frames = frame - anchorFrame;
    // An unchanged counter keeps the old anchor, so the next change is measured over the whole
    // wait.
    if (frames == 0) return framesPerSecond;
    var seconds = (nanos - anchorNanos) / 1_000_000_000.0;
    if (frames < 0 || seconds <= 0 || seconds > GAP_SECONDS) {
      anchor(frame, nanos);
      return framesPerSecond;
    }
    // Example: 30 frames in 0.5 s measure 60, and 5000 frames in 1 s clamp to 1000.
    var fps = Math.max(MIN_FPS, Math.min(MAX_FPS, frames / seconds));
    if (!measured) {
      measured = true;
      framesPerSecond = fps;
    } else {
      // A 0.75 s interval gives alpha 1 - e^-1, about 0.63, and a 16 ms interval about 0.021, so
      // the weight follows elapsed time, not the number of reads.
      var alpha = 1.0 - Math.exp(-seconds / TIME_CONSTANT_SECONDS);
      framesPerSecond += alpha * (fps - framesPerSecond);
    }
    anchor(frame, nanos);
    return framesPerSecond;
  }

  /** Current estimate without folding in anything, 60 until the first measurement. */
  public double framesPerSecond() {
    return framesPerSecond;
  }

  private void anchor(long frame, long nanos) {
    anchorFrame = frame;
    anchorNanos = nanos;
    anchored = true;
  }
}
