/*
 * Pure helpers for a line-based JSON socket; none of them keeps state. subscribe builds the
 * outgoing frame, split breaks an incoming frame into trimmed non-blank lines, isPing recognizes
 * the keepalive, and nowPlaying extracts one channel's now-playing object. The timeout and
 * frame-size constants are only defined here, not enforced.
 */
package com.callaza.soundstage.core.hive365;

import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Centrifugo protocol lines, pure: the subscribe frame, the ping (the
 * empty JSON object), and a now-playing publication, which arrives under
 * "push" or bare. Frames are "\n"-delimited JSON and must not exceed 1 MB; a
 * connection silent past SILENT_DEAD_MILLIS is dead even if it never errors.
 */
public final class CentrifugoLines {

	private CentrifugoLines() {
	}

	/** Keepalive ping; nothing to parse. */
	public static final String PING = "{}";

	/** No ping or metadata for this long means the socket is dead. */
	public static final long SILENT_DEAD_MILLIS = 90_000L;

	/** Frame cap; a frame this large is hostile or corrupt. */
	public static final int MAX_FRAME = 1 << 20;

	/** The subscribe frame for channel, with double quotes removed from the channel name. */
	public static String subscribe(String channel) {
		// For example, channel station:x gives {"subs":{"station:x":{}}}.
		return "{\"subs\":{\"" + channel.replace("\"", "") + "\":{}}}";
	}

	/** One frame's lines, stripped, blanks dropped, in arrival order. */
	public static List<String> split(CharSequence frame) {
		List<String> lines = new ArrayList<>();
		if (frame == null) return lines;
		for (String line : frame.toString().split("\n")) {
			// strip() also removes a trailing carriage return, so frames delimited by CRLF split
			// the same way.
			String stripped = line.strip();
			if (!stripped.isEmpty()) lines.add(stripped);
		}

		return lines;
	}

	/** True for the keepalive ping, which only proves the link is alive. */
	public static boolean isPing(String line) {
		// Only spaces are removed before comparing, so "{ }" counts as a ping.
		return PING.equals(line.replace(" ", ""));
	}

	/** The now-playing object for channel in a text line, or null for anything else or other channels' publications. */
	public static JsonBrowser nowPlaying(String line, String channel) {
		// A cheap substring test skips parsing lines that cannot be publications.
		if (!line.contains("\"pub\"")) return null;
		try {
			JsonBrowser json = JsonBrowser.parse(line);
			JsonBrowser push = json.get("push");
			// A publication may arrive wrapped under push or bare, so the lookups start from
			// whichever object is present.
			JsonBrowser message = push.isNull() ? json : push;

			String line_channel = message.get("channel").text();
			// A publication without a channel is accepted; only a different channel name is
			// rejected.
			if (line_channel != null && !line_channel.equals(channel)) return null;

			JsonBrowser np = message.get("pub").get("data").get("np");
			return np.isNull() ? null : np;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
