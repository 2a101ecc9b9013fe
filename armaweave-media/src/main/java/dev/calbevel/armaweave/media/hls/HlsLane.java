/*
 * Holds the state of one followed playlist. nextSn is the sequence number of the next piece to
 * take, and pass moves it, indexedEnd and lastCc past a piece. next, live and finished each read
 * the volatile playlist once, so every answer comes from one playlist. prune trims spent epochs
 * and unused MP4 readers.
 */
package dev.calbevel.armaweave.media.hls;

import dev.calbevel.armaweave.media.container.MediaTrack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One playlist being followed, the main one or a side one: where it stands in its pieces, when it is reloaded, and the readers and
 * epochs its pieces go through.
 */
final class HlsLane {

  final boolean main;
  volatile boolean wanted = true;
  volatile String url;
  volatile MediaPlaylist playlist;
  volatile long nextSn;
  volatile long indexedEnd;
  long loadedAt;
  long reloadAfter;
  boolean unchanged;
  volatile String failure;
  int lastCc = -1;
  /** Cleared by each piece passed. */
  boolean switched;

  int moves;
  long held;
  final Map<String, PieceReader> mp4 = new HashMap<>();
  PieceReader ts;
  PieceReader packed;
  String tsInitKey;
  byte[] tsInit;
  final Map<List<MediaTrack>, Epoch> epochs = new HashMap<>();
  Epoch current;

  HlsLane(boolean main, String url) {
    this.main = main;
    this.url = url;
  }

  boolean live() {
    MediaPlaylist p = playlist;
    return p != null && !p.ended;
  }

  Piece next() {
    MediaPlaylist p = playlist;
    return p == null ? null : p.bySn(nextSn);
  }

  boolean finished() {
    MediaPlaylist p = playlist;
    // Finished only after the last listed piece of an ended playlist has been passed; a live
    // playlist is never finished.
    return p != null && p.ended && nextSn > p.lastSn();
  }

  long reloadAt() {
    return loadedAt + reloadAfter;
  }

  /** Drops epochs with no pieces left, other than the current one, and the MP4 readers no remaining epoch uses. */
  void prune() {
    epochs.values().removeIf(e -> e.pieces <= 0 && e != current);
    mp4.values().removeIf(r -> {
      for (var e : epochs.values()) {
        if (e.reader == r) {
          return false;
        }
      }
      // A reader stays while any epoch, or the current one, still uses it.
      return current == null || current.reader != r;
    });
  }

  /** Moves the lane past a piece. */
  void pass(Piece p) {
    lastCc = p.cc;
    switched = false;
    nextSn = p.sn + 1;
    indexedEnd = p.end();
  }
}
