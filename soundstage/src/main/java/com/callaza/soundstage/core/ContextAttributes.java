/*
 * Builds the zero terminated key and value attribute list used when an audio context is created.
 * The host's pairs are copied in order, then the HRTF and output limiter settings overwrite
 * matching keys or are appended. Duplicate keys collapse into one pair at the first seen position,
 * holding the last value.
 */
package com.callaza.soundstage.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The attribute list a playback context is created with. The render rules are merged into the
 * attributes a host passed rather than standing alone.
 */
public final class ContextAttributes {
  /** Whether the library mixes stereo output through an HRTF. */
  public static final int ALC_HRTF_SOFT = 0x1992;

  /** Which of the library's HRTF datasets to use when the HRTF is on. */
  public static final int ALC_HRTF_ID_SOFT = 0x1996;

  /** Whether the library limits the output to keep it from clipping. */
  public static final int ALC_OUTPUT_LIMITER_SOFT = 0x199A;

  private ContextAttributes() {}

  /**
   * Merges the render rules into a zero terminated attribute list: when the HRTF extension is
   * offered, the HRTF is set to the given stance with the first dataset, and the output limiter
   * is always turned on.
   *
   * @param hrtfOffered whether the engine offers the HRTF extension at all
   * @param hrtf the stance to express when it is offered
   * @return the attributes with the rules merged in, never null
   */
  public static int[] merge(int[] incoming, boolean hrtfOffered, boolean hrtf) {
    List<int[]> pairs = new ArrayList<>();
    // Reading stops at a zero key, at a trailing key that has no value, or on null input; a null
    // or empty list therefore yields just the rules.
    for (var i = 0; incoming != null && i + 1 < incoming.length && incoming[i] != 0; i += 2)
      setPair(pairs, incoming[i], incoming[i + 1]);
    if (hrtfOffered) {
      setPair(pairs, ALC_HRTF_SOFT, hrtf ? 1 : 0);
      // Dataset index 0 selects the first dataset.
      setPair(pairs, ALC_HRTF_ID_SOFT, 0);
    }
    setPair(pairs, ALC_OUTPUT_LIMITER_SOFT, 1);
    // The extra slot stays 0 and terminates the list.
    var list = new int[pairs.size() * 2 + 1];
    for (var i = 0; i < pairs.size(); i++) {
      list[i * 2] = pairs.get(i)[0];
      list[i * 2 + 1] = pairs.get(i)[1];
    }
    return list;
  }

  /**
   * Replaces the value of an existing key in place, keeping its position, and otherwise appends a
   * new pair.
   */
  private static void setPair(List<int[]> pairs, int key, int value) {
    for (var pair : pairs)
      if (pair[0] == key) {
        pair[1] = value;
        return;
      }
    pairs.add(new int[] {key, value});
  }
}
