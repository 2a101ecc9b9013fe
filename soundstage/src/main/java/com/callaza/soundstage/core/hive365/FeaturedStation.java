/*
 * Describes one known station and answers two questions about URLs. plays() checks whether a URL
 * points at the station's stream by comparing normalized host-and-path forms. isPlaceholderArt()
 * checks whether an artwork URL is station-owned rather than per-track.
 */
package com.callaza.soundstage.core.hive365;

import java.util.Locale;

/**
 * A station Soundstage knows by entry instead of URL: its stream, now-playing
 * sources and auto-DJ identity.
 */
public record FeaturedStation(
		String id,
		String name,
		String streamUrl,     // what the bot plays
		String nowPlayingUrl, // now-playing JSON endpoint
		String socketUrl,     // the live now-playing socket
		String channel,       // Centrifugo channel inside the socket
		String autoDjArt,     // streamer id 0 art: stable, not the current track's
		String autoDjName,
		String backendUrl
) {

	/** True if url is this station's stream, ignoring scheme, case, query and trailing slashes. */
	public boolean plays(String url) {
		return url != null && !url.isBlank() && bare(url).equals(bare(streamUrl));
	}

	/** Scheme-less, lowercase, no query, no trailing slashes: host and path only. */
	private static String bare(String url) {
		String s = url.strip().toLowerCase(Locale.ROOT);
		int query = s.indexOf('?');
		if (query >= 0) s = s.substring(0, query);
		int scheme = s.indexOf("://");
		if (scheme >= 0) s = s.substring(scheme + 3);
		while (s.endsWith("/")) s = s.substring(0, s.length() - 1);

		return s;
	}

	/** True when url is station-owned art rather than the current track's: the hosted default placeholder, or streamer id 0's stable art regardless of which host publishes it. */
	public boolean isPlaceholderArt(String url) {
		// Null or blank art is treated as a placeholder too. The path checks are substring
		// matches, so any host serving those paths matches.
		return url == null || url.isBlank()
				|| url.contains("/static/uploads/" + id + "/album_art.")
				|| url.contains("/streamer/0/art");
	}
}
