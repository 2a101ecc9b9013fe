/*
 * Holds one receiver's report, with its counts and frame rate forced into fixed ranges as it is
 * built.
 */
package com.callaza.soundstage.core.video.backend;

import com.callaza.soundstage.core.video.NoPictureReason;

/**
 * What a receiver reports about its picture, its frame rate and its audience.
 */
public record ReceiverStats(
    ServerVideoStats.Row picture, boolean passing, NoPictureReason noPicture,
    int frameRateTenths, int watching, int hearing, boolean surround) {

  /** No picture and no audience. */
  public static final ReceiverStats NONE =
      new ReceiverStats(null, false, NoPictureReason.NONE, 0, 0, 0, false);

  /** The largest audience a single receiver may report; larger counts are clamped to it. */
  public static final int MAX_PLAYERS = 100_000;

  public ReceiverStats {
    // A null no-picture reason becomes NONE.
    noPicture = noPicture == null ? NoPictureReason.NONE : noPicture;
    // Frame rate is kept within 0 to 10000 tenths, which is at most 1000.0 frames a second.
    frameRateTenths = Math.max(0, Math.min(frameRateTenths, 10000));
    // Negative counts become 0, and counts over MAX_PLAYERS become MAX_PLAYERS.
    watching = Math.max(0, Math.min(watching, MAX_PLAYERS));
    hearing = Math.max(0, Math.min(hearing, MAX_PLAYERS));
  }
}
