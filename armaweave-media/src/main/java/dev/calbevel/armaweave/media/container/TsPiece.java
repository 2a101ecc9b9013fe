package dev.calbevel.armaweave.media.container;

import java.util.List;

/** Result of digesting one piece of a stream: its units, changed tracks, all tracks and unsupported stream types. */
public record TsPiece(List<TsUnit> units, List<MediaTrack> changed,
					  List<MediaTrack> tracks, List<Integer> unsupported) {
}
