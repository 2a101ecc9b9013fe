/*
 * Holds one track's cues as an unmodifiable list in start-time order; the compact constructor
 * copies the given list and sorts a copy only when the cues arrive out of order.
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One track's cues, in time order.
 *
 * @param cues the cues, ordered by {@link SubtitleCue#startMs()}, unmodifiable.
 */
public record CueTrack(List<SubtitleCue> cues) {

  /** A track with no cues. */
  public static final CueTrack EMPTY = new CueTrack(List.of());

  public CueTrack {
    cues = List.copyOf(cues);
    // The first descending pair triggers a single stable sort, so cues that share a start keep
    // their given order.
    for (int i = 1; i < cues.size(); i++) {
      if (cues.get(i).startMs() < cues.get(i - 1).startMs()) {
        ArrayList<SubtitleCue> ordered = new ArrayList<>(cues);
        ordered.sort(Comparator.comparingLong(SubtitleCue::startMs));
        cues = List.copyOf(ordered);
        break;
      }
    }
  }
}
