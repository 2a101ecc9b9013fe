/*
 * Hands out per frame slot indices keyed by the exact bits of a float travel distance. It tracks a
 * capacity that rises at once to a power of two when demand grows and drops only after a long
 * quiet run. Callers take slots with slotFor during a frame and must call endFrame to reset
 * demand. The travels array holds the frame's distinct values in slot order and is returned
 * directly.
 */
package com.callaza.soundstage.core;

import java.util.Arrays;

/**
 * Transient argument slots for one playback frame's speaker render calls.
 *
 * <p>Slots are assigned first seen per travel distance within a frame, so every distinct travel
 * owns its slot and coincident speakers share one.
 *
 * <p>The pool shrinks with load: after {@link #SHRINK_FRAMES} quiet frames in a row, the capacity
 * drops to the power of two covering the peak of the quiet stretch.
 */
public final class CopySlots {

  /** A frame whose demand is at most capacity divided by this counts as quiet. */
  public static final int SHRINK_RATIO = 4;

  /** Consecutive quiet frames before the pool shrinks. */
  public static final int SHRINK_FRAMES = 300;

  /**
   * The backing array grows by doubling and never shrinks; capacity tracks demand separately.
   */
  private float[] travels = new float[4];
  private int used;
  private int capacity;
  private int quietPeak;
  private int quietFrames;

  /**
   * A stable slot for a travel distance; the first sighting claims the next free slot of the frame.
   *
   * @param travel one speaker's travel distance
   * @return that speaker's slot index this frame, valid until {@link #endFrame} resets demand
   */
  public int slotFor(float travel) {
    for (var i = 0; i < used; i++)
      if (Float.floatToIntBits(travels[i]) == Float.floatToIntBits(travel)) return i;
    if (used == travels.length) travels = Arrays.copyOf(travels, used * 2);
    travels[used] = travel;
    var slot = used++;
    // Example: a fifth distinct travel raises capacity from 4 to 8.
    if (capacity < used) capacity = powerOfTwo(used);
    return slot;
  }

  /** Closes one frame's demand and retunes capacity toward it, grow immediate, shrink damped. */
  public void endFrame() {
    // A frame is quiet only when capacity is above 1 and used times 4 is at most capacity; with
    // capacity 16, 4 used is quiet and 5 is not. Any busy frame restarts the quiet count.
    if (capacity <= 1 || used * SHRINK_RATIO > capacity) {
      quietFrames = 0;
      quietPeak = 0;
    } else {
      quietPeak = Math.max(quietPeak, used);
      if (++quietFrames >= SHRINK_FRAMES) {
        // Example: capacity 16 with a quiet peak of 3 over 300 frames drops to 4; a peak of 0
        // still keeps 1.
        capacity = powerOfTwo(Math.max(1, quietPeak));
        quietFrames = 0;
        quietPeak = 0;
      }
    }
    used = 0;
  }

  /** The current slot count. */
  public int capacity() {
    return capacity;
  }

  public int used() {
    return used;
  }

  public float[] travels() {
    return travels;
  }

  private static int powerOfTwo(int value) {
    // Smallest power of two not below value: 5 gives 8, 8 gives 8, and 0 or 1 give 1.
    return value <= 1 ? 1 : Integer.highestOneBit(value - 1) << 1;
  }
}
