/*
 * Exposes featured stations as a lavaplayer source: loadItem, track and decodeTrack all go through
 * station, which maps a uri and identifier to a station key via Fetcher and then builds a
 * ListenedTrack from the station's own metadata. adopt swaps a track from another source for the
 * matching station track. Encoding stores no extra bytes, so a decoded track is rebuilt entirely
 * from its info.
 */
package com.callaza.soundstage.core.listen;

import com.callaza.soundstage.core.hive365.FeaturedStation;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * The source of listened tracks: identifiers and track infos that name a featured station
 * resolve to a {@link ListenedTrack}; anything else is not this source's.
 */
public final class ListenedSourceManager implements AudioSourceManager {

	public static final String NAME = "soundstage-listened";

	@Override public String getSourceName() {
		return NAME;
	}

	/** Resolves an identifier naming a featured station to its track, or null. */
	@Override
	public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
		// A reference has only its identifier, so it serves as both uri and identifier.
		return station(reference.identifier, reference.identifier);
	}

	/** Rebuilds a station track from a track info, or null when it names no featured station. */
	public ListenedTrack track(AudioTrackInfo info) {
		return station(info.uri, info.identifier);
	}

	// Name, author, stream and art come from the featured station itself.
	private ListenedTrack station(String uri, String identifier) {
		// Going through the key and back means null is returned both when the target is no
		// featured station and when the key cannot be resolved again.
		String key = Fetcher.keyOf(uri, identifier);
		FeaturedStation station = Fetcher.stationOf(key);
		if (station == null) {
			return null;
		}
		// Length Long.MAX_VALUE and the stream flag mark the track as a live stream with no fixed
		// end; the stream URL serves as both identifier and uri.
		AudioTrackInfo info = new AudioTrackInfo(station.name(), station.autoDjName(), Long.MAX_VALUE,
				station.streamUrl(), true, station.streamUrl(), station.autoDjArt(), null);
		return new ListenedTrack(info, key, this);
	}

	/**
	 * Replaces a track from another source with the station track when its info names a featured
	 * station; every other track is returned as it is.
	 */
	public AudioTrack adopt(AudioTrack track) {
		// Null and tracks already from this source pass through untouched, so adopt can be applied
		// repeatedly.
		if (track == null || track instanceof ListenedTrack) {
			return track;
		}
		ListenedTrack listened = track(track.getInfo());
		return listened != null ? listened : track;
	}

	/** Listened tracks encode as their info alone; decoding rebuilds them from it. */
	@Override public boolean isTrackEncodable(AudioTrack track) {
		return track instanceof ListenedTrack;
	}

	/**
	 * Writes nothing, which is why decodeTrack reads nothing from its input.
	 */
	@Override public void encodeTrack(AudioTrack track, DataOutput output) {
	}

	/**
	 * Returns null when the info no longer names a featured station.
	 */
	@Override public AudioTrack decodeTrack(AudioTrackInfo info, DataInput input) {
		return track(info);
	}

	@Override public void shutdown() {
	}
}
