/*
 * Two checks decide whether a receiver gets a stream. inReach tests the squared distance from a
 * point to each speaker block's center and stops at the first one in reach. admits caps new
 * streams at 32 while always keeping existing ones.
 */
package com.callaza.soundstage.core;

import java.util.List;

/**
 * The speaker proximity gate for receiver streams: streams open only for receivers within reach
 * of one of their speakers, up to a fixed number of streams.
 */
public final class HearingLimit {
  private HearingLimit() {}

  /** The most streams held at once. */
  public static final int MAX_RECEIVERS = 32;

  /**
   * @param x the receiver's x
   * @param y the receiver's y
   * @param z the receiver's z
   * @param emitters the speakers to hear from
   * @param reach the reach in blocks
   * @return whether the receiver stands within reach of any emitter
   */
  public static boolean inReach(
      double x, double y, double z, List<SpeakerId> emitters, double reach) {
    // Comparing squared values avoids a square root, and the bound is inclusive; an empty emitter
    // list returns false.
    var reachSqr = reach * reach;
    for (var emitter : emitters) {
      // Distances are measured to the speaker block's center.
      var dx = emitter.x() + 0.5 - x;
      var dy = emitter.y() + 0.5 - y;
      var dz = emitter.z() + 0.5 - z;
      if (dx * dx + dy * dy + dz * dz <= reachSqr) return true;
    }
    return false;
  }

  /**
   * @param alreadyHeld whether the receiver holds a stream already
   * @param held streams currently held
   * @return whether the receiver may hold a stream
   */
  public static boolean admits(boolean alreadyHeld, int held) {
    // A receiver that already holds a stream keeps it even when held is at or above the cap.
    return alreadyHeld || held < MAX_RECEIVERS;
  }
}
