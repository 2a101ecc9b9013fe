/*
 * Builds the stations page and maps library identifiers back to stream addresses. `page` filters
 * `FeaturedStations.all()` by name and fills each subtitle from `StationFeeds.last`, which only
 * reads cached info, so a station no one is listening to shows an empty subtitle. Library
 * identifiers have the form `KEY` + ":" + station id.
 */
package com.callaza.soundstage.hive365;

import com.callaza.soundstage.api.Entry;
import com.callaza.soundstage.api.Kind;
import com.callaza.soundstage.api.Page;
import com.callaza.soundstage.core.hive365.FeaturedStation;
import com.callaza.soundstage.core.hive365.FeaturedStations;
import com.callaza.soundstage.core.hive365.StationNowPlaying;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The featured stations as a library page, each with the last song info heard for it.
 */
public final class StationsLibrary {

	public static final String KEY = "soundstage:stations";
	public static final String TITLE = "Stations";

	private StationsLibrary() {
	}

	/**
	 * Lists the stations whose names contain {@code query}, ignoring case.
	 *
	 * @return the page of stations
	 */
	public static Page page(String query) {
		// A null or blank query becomes "", which keeps every station.
		String q = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
		List<Entry> entries = new ArrayList<>();
		for (FeaturedStation station : FeaturedStations.all()) {
			if (!q.isEmpty() && !station.name().toLowerCase(Locale.ROOT).contains(q)) {
				continue;
			}
			entries.add(Entry.builder(station.id(), Kind.PLAYABLE, station.name())
					.subtitle(line(StationFeeds.last(station)))
					.artwork(station.autoDjArt())
					.live(true)
					.build());
		}
		// The total is just the number of entries returned; there is no paging.
		return new Page(entries, entries.size(), TITLE);
	}

	private static String line(StationNowPlaying now) {
		if (now == null) {
			return "";
		}
		// A live DJ is shown in place of the track.
		if (now.live() && !now.dj().isEmpty()) {
			// A DJ "X" with show "Y" gives "X · Y"; with no show, just "X".
			return now.show().isEmpty() ? now.dj() : now.dj() + " \u00b7 " + now.show();
		}
		if (now.artist().isEmpty()) {
			// A track without an artist shows only its title.
			return now.title();
		}
		return now.artist() + " \u2013 " + now.title();
	}

	/**
	 * Whether {@code identifier} names a featured station, either by its library id or directly.
	 *
	 * @return whether a featured station is played for it
	 */
	public static boolean takesOver(String identifier) {
		String stream = streamFor(identifier);
		// Anything that is not a library identifier, such as a bare stream address, is checked as
		// it stands.
		String named = stream != null ? stream : identifier;
		return named != null && FeaturedStations.playing(named, named) != null;
	}

	/**
	 * The stream address for a station library identifier, or null if it is not one or names no station.
	 *
	 * @return the stream address, or null
	 */
	public static String streamFor(String identifier) {
		// For "soundstage:stations:abc", the substring after `KEY.length() + 1` is "abc", which is
		// then looked up as the station id.
		if (identifier == null || !identifier.startsWith(KEY + ":")) {
			return null;
		}
		FeaturedStation station = FeaturedStations.byId(identifier.substring(KEY.length() + 1));
		return station == null ? null : station.streamUrl();
	}
}
