/*
 * Converts an embed ResourceRequest or WebSocket request into a FetchRequest. Unparsable addresses
 * and unsupported schemes or modes are refused with a Refused that carries a LoadError. Most enums
 * are copied by matching constant names, while destination has its own many-to-one table. The
 * referrer string supplies the client URL and origin, and the partition key supplies the top-level
 * URL.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.embed.PartitionKey;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.WebSocketLoader;
import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.net.cache.CacheMode;
import dev.calbevel.armaweave.net.fetch.FetchRequest;
import dev.calbevel.armaweave.net.fetch.ReferrerPolicy;

import java.util.Map;

/**
 * Maps the embed's shapes onto the protocol's own.
 *
 * <p>This is the only place the two shapes meet: the stack speaks
 * {@link FetchRequest} about the wire, the bridge speaks {@link ResourceRequest}
 * about its clients, and nothing below here should know both.</p>
 */
final class FetchRequests {
	private FetchRequests() {
	}

	/** A request the loader cannot take, naming the reason. */
	static final class Refused extends IllegalArgumentException {
		private final LoadError reason;

		Refused(LoadError reason, String message) {
			super(message);
			this.reason = reason;
		}

		LoadError reason() {
			return reason;
		}
	}

	static FetchRequest of(ResourceRequest in) {
		var url = Url.parse(in.url());
		if (url == null) {
			throw new Refused(LoadError.INVALID_ADDRESS, "Not a valid address: " + in.url());
		}
		if (!url.scheme().equals("http") && !url.scheme().equals("https")) {
			throw new Refused(LoadError.UNSUPPORTED, "The network loader carries http and https only: " + in.url());
		}
		var r = new FetchRequest(url);
		r.viewId = in.viewId();
		// valueOf(name()) needs a FetchRequest constant with the same name; a missing one throws a
		// plain IllegalArgumentException, not a Refused.
		r.redirect = FetchRequest.Redirect.valueOf(in.redirect().name());
		r.method = in.method();
		r.body = in.body();
		for (var h : in.headers().entrySet()) {
			r.header(h.getKey(), h.getValue());
		}
		// mode() throws Refused for WEBSOCKET after the earlier fields are set, but the partly
		// filled request is local and never escapes.
		r.mode = mode(in.mode());
		r.destination = destination(in.destination());
		r.credentials = FetchRequest.Credentials.valueOf(in.credentials().name());
		r.referrerPolicy = ReferrerPolicy.valueOf(in.referrerPolicy().name());
		r.cache = CacheMode.valueOf(in.cache().name());
		// The referrer describes where the client stands, and gives the origin.
		var client = in.referrer() == null ? null : Url.parse(in.referrer());
		// An unparsable referrer parses to null, the same as none, so it also gets the navigation
		// defaults below.
		r.clientUrl = client;
		r.origin = client == null ? null : client.origin();
		// A navigation with no client is taken as user-initiated and sends no
		// referrer.
		if (client == null && r.isNavigation()) {
			r.noReferrer = true;
			r.userInitiated = true;
			r.userActivation = true;
		}
		// An explicit referrer URL is applied after the navigation defaults.
		referrer(r, in.referrerUrl());
		// Only a request with the empty destination is marked unsafe.
		r.unsafeRequest = in.destination() == ResourceRequest.Destination.EMPTY;
		r.topLevelUrl = topLevel(in.partition());
		return r;
	}

	/**
	 * Shapes a WebSocket request for the same stack the fetches run on.
	 */
	static FetchRequest webSocket(WebSocketLoader.Request in) {
		var url = Url.parse(in.url());
		if (url == null || (!url.scheme().equals("ws") && !url.scheme().equals("wss"))) {
			throw new Refused(LoadError.INVALID_ADDRESS, "Not a ws or wss address: " + in.url());
		}
		var r = new FetchRequest(url);
		r.viewId = in.viewId();
		// A socket is treated like a CORS fetch that includes credentials.
		r.mode = FetchRequest.Mode.CORS;
		r.credentials = FetchRequest.Credentials.INCLUDE;
		r.clientUrl = Url.parse(in.referrer());
		r.origin = in.origin();
		// Unlike of(), a socket request may arrive with no partition, which leaves topLevelUrl
		// null.
		r.topLevelUrl = in.partition() == null ? null : topLevel(in.partition());
		return r;
	}

	private static void referrer(FetchRequest r, String set) {
		if (set == null) {
			return;
		}
		// An empty string asks for no referrer at all, while null keeps the default; a non-empty
		// value that does not parse is ignored.
		if (set.isEmpty()) {
			r.noReferrer = true;
			return;
		}
		var u = Url.parse(set);
		if (u != null) {
			r.referrer = u;
		}
	}

	/** The partition's top-level site as an address, or null when it is not one. */
	private static Url topLevel(PartitionKey key) {
		var site = key.topLevelSite();
		if (site.endsWith("://") || !site.contains("://")) {
			return null;
		}
		return Url.parse(site);
	}

	/** WebSocket-mode requests are refused here. */
	private static FetchRequest.Mode mode(ResourceRequest.Mode m) {
		if (m == ResourceRequest.Mode.WEBSOCKET) {
			throw new Refused(LoadError.UNSUPPORTED, "WebSocket requests are not carried yet");
		}
		return FetchRequest.Mode.valueOf(m.name());
	}

	private static FetchRequest.Destination destination(ResourceRequest.Destination d) {
		return switch (d) {
			case DOCUMENT -> FetchRequest.Destination.DOCUMENT;
			case FRAME, IFRAME -> FetchRequest.Destination.IFRAME;
			case STYLE -> FetchRequest.Destination.STYLE;
			case IMAGE -> FetchRequest.Destination.IMAGE;
			case AUDIO -> FetchRequest.Destination.AUDIO;
			case VIDEO -> FetchRequest.Destination.VIDEO;
			case WORKER -> FetchRequest.Destination.WORKER;
			case SHAREDWORKER -> FetchRequest.Destination.SHAREDWORKER;
			// Service workers and worklets are fetched with the script destination.
			case SCRIPT, SERVICEWORKER, AUDIOWORKLET, PAINTWORKLET -> FetchRequest.Destination.SCRIPT;
			case FONT -> FetchRequest.Destination.FONT;
			case TRACK -> FetchRequest.Destination.TRACK;
			case EMBED, OBJECT -> FetchRequest.Destination.OBJECT;
			// Every destination without an entry above, the empty one included, maps to EMPTY.
			default -> FetchRequest.Destination.EMPTY;
		};
	}
}
