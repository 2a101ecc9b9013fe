/*
 * Decides whether a listened target is fetched by the server or by each listener, by asking
 * FeaturedStations whether the uri and identifier name a featured station. It also converts such a
 * station to a storage key, the station: prefix plus the station id, and stationOf turns a key
 * back by stripping the prefix and looking the id up with FeaturedStations.byId.
 */
package com.callaza.soundstage.core.listen;

import com.callaza.soundstage.core.hive365.FeaturedStation;
import com.callaza.soundstage.core.hive365.FeaturedStations;

/**
 * Who fetches a listened source: a target that is a featured station's stream is fetched by the
 * {@link #LISTENERS}, every other target by the {@link #SERVER}.
 */
public enum Fetcher {

	/** The server fetches the URL. */
	SERVER,
	/** Each listener fetches the station stream itself. */
	LISTENERS;

	/** The longest key a definition may be stored under. */
	public static final int MAX_KEY = 256;

	// Prefix of the keys that name a featured station.
	private static final String STATION = "station:";

	/** How the target named by {@code uri}/{@code identifier} is fetched. */
	public static Fetcher of(String uri, String identifier) {
		return FeaturedStations.playing(uri, identifier) != null ? LISTENERS : SERVER;
	}

	/** The station key for {@code uri}/{@code identifier}, or {@code null} when it is no featured station. */
	public static String keyOf(String uri, String identifier) {
		FeaturedStation station = FeaturedStations.playing(uri, identifier);
		return station == null ? null : STATION + station.id();
	}

	/** The featured station {@code key} names, or {@code null}. */
	public static FeaturedStation stationOf(String key) {
		// A null key or one without the prefix yields null before any lookup.
		return key != null && key.startsWith(STATION) ? FeaturedStations.byId(key.substring(STATION.length())) : null;
	}
}
