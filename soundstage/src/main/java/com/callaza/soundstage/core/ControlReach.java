/*
 * Decides from squared distances whether an actor may control playback, with the same 96 block
 * reach used by every test. Suppliers defer the costlier checks: allows evaluates the nearest
 * speaker distance only when the receiver is out of reach, and the hearing check only when both
 * are.
 */
package com.callaza.soundstage.core;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

/**
 * Pure reach rules deciding who may control playback.
 */
public final class ControlReach {
  /** The reach in blocks. */
  public static final int RANGE = 96;

  /** The squared reach distance, so the distance test never takes a root. */
  private static final double RANGE_SQ = (double) RANGE * RANGE;

  private ControlReach() {}

  /**
   * @param receiverDistanceSq the squared distance to the receiver
   * @param nearestSpeakerSq the squared distance to the nearest speaker
   * @param heard whether the actor hears the playback
   * @return whether the actor is within reach
   */
  public static boolean allows(
      double receiverDistanceSq, DoubleSupplier nearestSpeakerSq, BooleanSupplier heard) {
    return near(receiverDistanceSq) || near(nearestSpeakerSq.getAsDouble()) || heard.getAsBoolean();
  }

  /**
   * @param distanceSq the squared distance to the anchor
   * @return whether the subject stands inside reach of the anchor
   */
  public static boolean near(double distanceSq) {
    // Inclusive: a squared distance of exactly 9216, which is 96 blocks, is in reach.
    return distanceSq <= RANGE_SQ;
  }

  /**
   * Whether a member may act: a member inside reach always may, otherwise the receiver's rule
   * decides.
   *
   * @param memberDistanceSq the member's squared distance to the anchor
   * @param receiverAllows whether the receiver allows the action
   * @return whether the member may perform the action
   */
  public static boolean allowsMember(double memberDistanceSq, BooleanSupplier receiverAllows) {
    // The receiver's rule is consulted only when the member is out of reach.
    return near(memberDistanceSq) || receiverAllows.getAsBoolean();
  }
}
