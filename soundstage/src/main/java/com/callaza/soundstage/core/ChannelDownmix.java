/*
 * Two mix variants share the same mode rules. One takes a caller-supplied mid sample and measures
 * surround against it. The other derives every result from left and right alone. weight probes the
 * second variant with unit impulses to read off each channel's coefficient.
 */
package com.callaza.soundstage.core;

/**
 * Mixes one stereo frame to mono through a {@link ChannelMode}. Pure arithmetic with no
 * allocation, so it can be called per sample.
 *
 * <p>The surround modes take a channel's difference from the other (or from the mid), which
 * cancels material common to both channels and keeps the out-of-phase part, scaled by a fixed gain.
 */
public final class ChannelDownmix {
  private static final double MID_SURROUND_GAIN = 1.2000000476837158;
  private static final double SIDE_SURROUND_GAIN = 0.6000000238418579;

  private ChannelDownmix() {
  }

  /** One stereo frame mixed to mono, with the mid sample supplied by the caller. */
  static double mix(final short left, final short right, final short mid, final ChannelMode mode) {
    return switch (mode) {
      case LEFT -> left;
      case RIGHT -> right;
      case SURROUND_LEFT -> MID_SURROUND_GAIN * (left - mid);
      case SURROUND_RIGHT -> MID_SURROUND_GAIN * (right - mid);
      // Every other mode returns the supplied mid sample unchanged.
      default -> mid;
    };
  }

  /** The weight one input channel carries in the mono mix for {@code mode}. */
  public static double weight(final ChannelMode mode, final boolean second) {
    // Example: SURROUND_LEFT gives SIDE_SURROUND_GAIN for left and its negative for right, while
    // the default mode gives 0.5 for each channel.
    return second
        ? mix((short) 0, (short) 1, mode)
        : mix((short) 1, (short) 0, mode);
  }

  /** One stereo frame mixed to mono; other modes take the plain average. */
  static double mix(final short left, final short right, final ChannelMode mode) {
    return switch (mode) {
      case LEFT -> left;
      case RIGHT -> right;
      case SURROUND_LEFT -> SIDE_SURROUND_GAIN * (left - right);
      case SURROUND_RIGHT -> SIDE_SURROUND_GAIN * (right - left);
      // Example: left 100 and right 200 give 150.
      default -> (left + right) * 0.5;
    };
  }

}
