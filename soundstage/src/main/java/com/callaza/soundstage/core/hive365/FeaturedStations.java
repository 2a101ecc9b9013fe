/*
 * Holds the fixed list of featured stations and finds one by id or by the URL a request plays.
 * Lookups scan the list in order and return null when nothing matches.
 */
package com.callaza.soundstage.core.hive365;

import java.util.List;

/** The station library; new featured stations are entries, nothing else changes. */
public final class FeaturedStations {

	private FeaturedStations() {
	}

	public static final FeaturedStation HIVE365 = new FeaturedStation(
			"hive365",
			"Hive365",
			"https://stream.hive365.radio/listen/hive365/radio.mp3",
			"https://stream.hive365.radio/api/nowplaying/hive365",
			"wss://stream.hive365.radio/api/live/nowplaying/websocket",
			"station:hive365",
			"https://stream.hive365.radio/api/station/hive365/streamer/0/art",
			"The Beekeeper",
			"https://backend.hive365.radio"
	);

	/**
	 * An immutable list, so all() can hand it out directly.
	 */
	private static final List<FeaturedStation> ALL = List.of(HIVE365);

	public static List<FeaturedStation> all() {
		return ALL;
	}

	public static FeaturedStation byId(String id) {
		for (FeaturedStation station : ALL) {
			// A null id never equals a station id, so the result is null.
			if (station.id().equals(id)) return station;
		}

		return null;
	}

	/** The featured station playing this request, by URI or resolved identifier. */
	public static FeaturedStation playing(String uri, String identifier) {
		for (FeaturedStation station : ALL) {
			// plays() rejects null or blank input, so either argument may be missing.
			if (station.plays(uri) || station.plays(identifier)) return station;
		}

		return null;
	}

	/** Longest station id. */
	public static final int MAX_ID = 32;
}
