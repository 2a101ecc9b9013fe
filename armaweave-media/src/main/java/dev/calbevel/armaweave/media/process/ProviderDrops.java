/*
 * Records which provider and codec pairs the decoder process lost this session and why, and
 * compares provider reports across a restart; every instance method synchronizes on the object.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.wire.Msg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

///Provider and codec pairs this session's process lost, with the reason for each
final class ProviderDrops {

	///reasons keyed by provider/codec (`*` for a whole provider)
	private final Map<String, String> marks = new LinkedHashMap<>();

	///Marks a provider or codec as lost, returning the log line it earns, or `null` if it was already marked; only the first loss is logged
	synchronized String mark(String provider, String codec, String why) {
		// putIfAbsent keeps the first reason; later marks for the same key change nothing and
		// return null.
		if (marks.putIfAbsent(provider + "/" + codec, why) != null)
			return null;

		String what = codec.equals("*") ? "any codec" : codec;
		return "decoder process: " + provider + " no longer decodes " + what + " this session: " + why;
	}

	synchronized boolean marked(String provider, String codec) {
		// A whole-provider mark covers every codec: after mark("p", "*", why), marked("p", "x") is
		// true for any x.
		return marks.containsKey(provider + "/" + codec) || marks.containsKey(provider + "/*");
	}

	synchronized List<String> list() {
		// Entries come out in the order they were first marked, as "provider/codec: reason".
		var out = new ArrayList<String>(marks.size());
		for (var e : marks.entrySet())
			out.add(e.getKey() + ": " + e.getValue());

		return out;
	}

	///Log lines for every provider, or codec of a provider, in the earlier report that the restarted process no longer reports
	static List<String> lost(Msg.ProviderInfo[] before, Msg.ProviderInfo[] after) {
		var out = new ArrayList<String>();
		// Only losses are reported; providers that appear only in the new report are ignored.
		for (var old : before) {
			var now = find(after, old.id());
			if (now == null)
				out.add("decoder process: " + old.id() + " is missing from the restarted process's report");
			else {
				var gone = new ArrayList<String>();
				for (String c : old.codecs())
					if (!now.decodes(c))
						gone.add(c);

				if (!gone.isEmpty())
					out.add("decoder process: " + old.id() + " no longer reports " + String.join(", ", gone) + " after the restart");
			}
		}

		return out;
	}

	private static Msg.ProviderInfo find(Msg.ProviderInfo[] report, String id) {
		// Linear search by id, giving null when the report has no such provider.
		for (var p : report)
			if (p.id().equals(id))
				return p;

		return null;
	}
}
