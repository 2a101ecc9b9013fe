/*
 * Keeps at most one rendered frame and writes it to a byte buffer through the handoff, either when
 * the next frame arrives or on request, telling the handoff whether to fade in or out. The fade in
 * flag is fixed when a frame is taken, from whether the previously handed frame faded out. The map
 * is told about each hold and each hand.
 */
package com.callaza.soundstage.core;

import java.nio.ByteBuffer;

/**
 * Holds one rendered frame until it is handed on, tracking whether it fades in after a faded out
 * frame and whether the tail has been handed.
 */
public final class HeldFrame {
  private final HandedFrameMap map;
  private final PcmHandoff handoff;

  private float[] frame;
  private boolean fadesIn;
  /**
   * Starts true so the first frame taken fades in.
   */
  private boolean fadedOut = true;
  private boolean tailHanded;

  public HeldFrame(HandedFrameMap map, PcmHandoff handoff) {
    this.map = map;
    this.handoff = handoff;
  }

  public boolean holding() {
    return frame != null;
  }

  /**
   * Takes one rendered frame into the hold. A frame still held is handed to {@code sink} first.
   */
  public void take(float[] rendered, long sequence, long groupFrame, ByteBuffer sink) {
    // Captured before the previous frame is handed, and that previous frame is handed without a
    // fade.
    var fadeIn = fadedOut;
    fadedOut = false;
    if (frame != null) hand(sink, false);
    frame = rendered;
    fadesIn = fadeIn;
    map.hold(sequence, groupFrame);
  }

  /** Hands the held frame without fading out. */
  public void handPlain(ByteBuffer sink) {
    hand(sink, false);
  }

  /** Hands the held frame fading out; the next taken frame fades in. */
  public void handFadingOut(ByteBuffer sink) {
    hand(sink, true);
    fadedOut = true;
  }

  /**
   * Hands the held frame fading out, once only.
   *
   * @return whether a frame was handed
   */
  public boolean handTail(ByteBuffer sink) {
    // tailHanded never resets, so each instance hands at most one tail.
    if (frame == null || tailHanded) return false;
    tailHanded = true;
    hand(sink, true);
    return true;
  }

  private void hand(ByteBuffer sink, boolean fadeOut) {
    // The map is updated before the write, and the frame is released after it.
    map.produceHeld();
    handoff.write(frame, fadesIn, fadeOut, sink);
    frame = null;
  }
}
