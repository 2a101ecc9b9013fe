package com.callaza.soundstage.core.video;

import java.util.function.Consumer;

/** Receives the cue tracks a reader delivers. */
public interface CueSink extends Consumer<CueTrack> {

  /**
   * Whether there is room for the bytes held.
   *
   * @param cueBytes    bytes held by the cues
   * @param readerBytes bytes held by the reader
   * @return whether reading may go on
   */
  default boolean room(long cueBytes, long readerBytes) { return true; }

  /** Called when the reader stopped before the end of the file. */
  default void endedEarly() {}
}
