/*
 * Groups the tracks one reader reports for a run of pieces, and numbers each audio or video track
 * among those of its kind so that a track keeps its number when its description is sent again. The
 * constructor fills ordinals once. The tracks slots start as null, and formatOf maps a filled slot
 * back to its description.
 */
package dev.calbevel.armaweave.media.hls;

import dev.calbevel.armaweave.media.container.MediaTrack;

/**
 * A run of pieces read by one reader with one set of tracks. Each audio or video track gets an ordinal among the tracks of its kind, in
 * the order they are met.
 */
final class Epoch {

  final PieceReader reader;
  final MediaTrack[] formats;
  final int[] ordinals;
  final HlsTrack[] tracks;
  int pieces;

  Epoch(PieceReader reader, MediaTrack[] formats) {
    this.reader = reader;
    this.formats = formats;
    ordinals = new int[formats.length];
    tracks = new HlsTrack[formats.length];
    for (int i = 0; i < formats.length; i++) ordinals[i] = ordinal(formats, i);
  }

  /** Tracks that are neither audio nor video get -1 and take no number from the others. */
  private static int ordinal(MediaTrack[] formats, int at) {
    MediaTrack t = formats[at];
    if (!t.isVideo() && !t.isAudio())
      return -1;
    int n = 0;
    for (int i = 0; i < at; i++) {
      MediaTrack o = formats[i];
      if (o.isVideo() != t.isVideo() || o.isAudio() != t.isAudio())
        continue;
      if (o.id == t.id)
        return ordinal(formats, i); // a resent description of one track, not an addition
      // Each earlier id of the same kind is counted once: for video ids 1, 1, 3, the track with id
      // 3 gets 1, not 2.
      boolean seen = false;
      for (int k = 0; k < i; k++)
        if (formats[k].id == o.id && formats[k].isAudio() == o.isAudio() && formats[k].isVideo() == o.isVideo())
          seen = true;
      if (!seen)
        n++;
    }
    return n;
  }

  MediaTrack formatOf(HlsTrack t) {
    for (int i = 0; i < tracks.length; i++)
      if (tracks[i] == t)
        return formats[i];
    // Null when t fills no slot of this epoch.
    return null;
  }
}
