/*
 * Keeps one station's song info flowing to a changing set of listeners. `add` and `remove` queue
 * work on the `Env` thread. `start` opens a socket and fires a one-off fetch, and each `Link`
 * hands socket events back to that thread, where `take` parses lines and `publish` passes song
 * info to every listener. Whenever a connection is abandoned, `attempt` is bumped, so callbacks
 * that carry an older number do nothing. A periodic `checkSilence` and a doubling retry pause
 * replace dead connections, and `closeIfIdle` tears everything down only once `Env.retire` agrees
 * that the feed is unused.
 */
package com.callaza.soundstage.hive365;

import com.callaza.soundstage.core.hive365.CentrifugoLines;
import com.callaza.soundstage.core.hive365.FeaturedStation;
import com.callaza.soundstage.core.hive365.StationNowPlaying;
import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

import dev.calbevel.armalib.net.ScreenedHttp;
import dev.calbevel.armaweave.net.WebSocketConnection;
import dev.calbevel.armaweave.net.WebSocketListener;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One station's song-info feed: a WebSocket to the station's channel, plus a one-off fetch of the
 * current song info, shared by everyone listening to the station. It closes once the last listener
 * has been gone for {@link #LINGER_MILLIS}.
 * <p>
 * Every change to the feed's state runs as a task through {@link Env#execute}, one at a time;
 * {@link #last} and {@link #listeners} are also read from other threads.
 */
final class StationFeed {

	private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

	/** How long a new connection may go without opening before it is replaced. */
	static final long HANDSHAKE_MILLIS = 15_000;

	/** How often the connection is checked for silence. */
	static final long WATCH_MILLIS = 15_000;
	/** How long an open connection may stay silent before it is replaced. */
	static final long SILENCE_MILLIS = 90_000;

	/** How long the connection outlives its last listener. */
	static final long LINGER_MILLIS = 30_000;
	/** The first pause before trying again, and where its doubling stops. */
	static final long FIRST_RETRY_MILLIS = 1_000;
	static final long MAX_RETRY_MILLIS = 60_000;

	private final FeaturedStation station;
	private final Env env;
	/**
	 * A concurrent set, so callers can add and remove listeners while `publish` iterates on the
	 * feed thread. The same listener instance added twice is stored once.
	 */
	private final Set<Consumer<StationNowPlaying>> listeners = ConcurrentHashMap.newKeySet();
	/**
	 * Written only by `publish` on the feed thread; read without locking by `last()` and `add`.
	 */
	private volatile StationNowPlaying last;
	/**
	 * The current attempt's listener. Every `Link` event compares itself with this, so nulling it
	 * in `dropLink` silences all older links at once.
	 */
	private volatile Link link;
	/**
	 * Time of the last open or message. `Link.onText` writes it on the socket's thread, and
	 * `checkSilence` reads it.
	 */
	private volatile long heardAt;
	/** Whether the feed has been started and not yet closed. */
	private volatile boolean open;
	/** The pause before the next attempt; doubles on each retry and resets once a message arrives. */
	private long retryMillis = FIRST_RETRY_MILLIS;
	/**
	 * Cancel action for the pending `closeIfIdle`, or null when none is pending; touched only on
	 * the feed thread.
	 */
	private Runnable linger;
	/**
	 * Stop action for the periodic `checkSilence`. `retry` leaves it running, so it lasts across
	 * reconnects.
	 */
	private Runnable watch;

	/** Counts connection attempts; tasks belonging to an older attempt do nothing. */
	private volatile int attempt;

	StationFeed(FeaturedStation station, Env env) {
		this.station = station;
		this.env = env;
	}

	FeaturedStation station() {
		return station;
	}

	/**
	 * The last song info heard from this station, or {@code null} if none yet.
	 */
	StationNowPlaying last() {
		return last;
	}

	boolean hasListeners() {
		return !listeners.isEmpty();
	}

	/**
	 * Adds a listener, hands it the last song info if there is one, and cancels a pending close or
	 * starts the feed.
	 */
	void add(Consumer<StationNowPlaying> listener) {
		// Added before the task is queued, so a `retire` that runs in between sees the listener
		// and returns false.
		listeners.add(listener);
		StationNowPlaying now = last;
		if (now != null) {
			listener.accept(now);
		}
		env.execute(() -> {
			if (linger != null) {
				// `closeIfIdle` clears `linger` on this same thread, so a non-null value means it
				// has not run yet, and cancelling keeps the feed open.
				linger.run();
				linger = null;
			}
			if (!open) {
				start();
			}
		});
	}

	void remove(Consumer<StationNowPlaying> listener) {
		listeners.remove(listener);
		// A quick check on the caller's thread; the task checks again, because someone may join
		// before it runs.
		if (!listeners.isEmpty()) {
			return;
		}
		env.execute(() -> {
			// An existing timer is kept rather than restarted, so the linger counts from when the
			// feed first became empty.
			if (linger != null || !listeners.isEmpty()) {
				return;
			}
			linger = env.schedule(this::closeIfIdle, LINGER_MILLIS);
		});
	}

	/**
	 * Closes the feed if it still has no listeners, once {@link Env#retire} has forgotten it.
	 */
	private void closeIfIdle() {
		linger = null;
		// `retire` takes the `StationFeeds` lock that `join` also holds while adding a listener,
		// so a racing join either makes this return false or gets a fresh feed.
		if (!env.retire(this)) {
			return;
		}
		// Taken before the socket goes, so its closing doesn't come back as a retry.
		open = false;
		// Makes pending connect, fetch and retry callbacks from the current attempt fall through.
		attempt++;
		if (watch != null) {
			watch.run();
		}
		watch = null;
		dropLink();
		env.closed(station);
	}

	private void start() {
		open = true;
		env.opened(station);
		// Every callback below compares `mine` with `attempt` to tell whether it still belongs to
		// the live connection.
		int mine = ++attempt;
		// Fetch the current song info however the socket fares.
		fetchRest(mine);
		// The silence clock starts now, before the server has had a chance to answer.
		heardAt = env.now();
		// `startedAt` lets `checkSilence` time the handshake before `opened` is set.
		Link mineLink = new Link(mine, heardAt);
		link = mineLink;
		// Only the first start of an open period creates the watch; retries reuse it.
		if (watch == null) {
			watch = env.every(this::checkSilence, WATCH_MILLIS);
		}
		// The future may complete on any thread, so the result is moved onto the feed thread
		// before any state is touched.
		env.connect(station.socketUrl(), mineLink).whenComplete((ws, error) -> env.execute(() -> {
			if (mine != attempt || !open) {
				// Stale or closed: this connection is of no use.
				if (ws != null) {
					ws.close();
				}
				return;
			}
			if (error != null) {
				LOGGER.info("Soundstage: {} song info connection failed: {}", station.name(), StationHttp.why(error));
				fail(mine, error);
				return;
			}
			mineLink.ws = ws;
		}));
	}

	/**
	 * Replaces the connection if it has not opened within {@link #HANDSHAKE_MILLIS}, or, once open,
	 * has been silent for longer than {@link #SILENCE_MILLIS}.
	 */
	void checkSilence() {
		Link now = link;
		if (!open || now == null) {
			return;
		}
		// Example: a link started at 0 and still unopened, checked at 16000, gives quiet 16000 >
		// 15000, so it is retried. An open link last heard at 10000, checked at 100000, gives
		// 90000, which is not over the limit, so it waits for the next check.
		long quiet = env.now() - (now.opened ? heardAt : now.startedAt);
		if (!now.opened && quiet > HANDSHAKE_MILLIS) {
			// Passes the current `attempt`, so `retry`'s staleness check can only stop it when the
			// feed is closed.
			retry(attempt, "no answer to the handshake");
		} else if (now.opened && quiet > SILENCE_MILLIS) {
			retry(attempt, "no word for " + SILENCE_MILLIS / 1_000 + " seconds");
		}
	}

	private void dropLink() {
		Link old = link;
		// Nulled before closing, so the old socket's `onClose` and `onError` see a different link
		// and do nothing.
		link = null;
		if (old != null && old.ws != null) {
			old.ws.close();
		}
	}

	private void fail(int which, Throwable error) {
		if (which != attempt || !open) {
			return;
		}
		if (ScreenedHttp.Failure.isFinal(error)) {
			// A final failure: no further attempts for this feed.
			dropLink();
			// Bumping `attempt` drops this attempt's pending callbacks. `link` is now null, so
			// `checkSilence` returns early from here on.
			attempt++;
			LOGGER.info("Soundstage: {} song info connection refused, not trying again: {}", station.name(), StationHttp.why(error));
			return;
		}
		retry(which, StationHttp.why(error));
	}

	private void retry(int which, String why) {
		if (which != attempt || !open) {
			return;
		}
		dropLink();
		// `next` marks the attempt that the delayed start belongs to; any close, retry or failure
		// in between bumps `attempt` and voids it.
		int next = ++attempt;
		long wait = retryMillis;
		// The pauses run 1, 2, 4, 8, 16, 32 s; after that `min(60000, 64000)` holds at 60 s until
		// a message resets it.
		retryMillis = Math.min(MAX_RETRY_MILLIS, retryMillis * 2);
		LOGGER.info("Soundstage: {} song info connection lost ({}), trying again in {} s", station.name(), why, wait / 1_000);
		// The cancel action is discarded; the `next` and `open` check inside the task does the
		// cancelling.
		env.schedule(() -> {
			if (next == attempt && open) {
				start();
			}
		}, wait);
	}

	private void fetchRest(int which) {
		env.fetch(station.nowPlayingUrl()).whenComplete((body, error) -> env.execute(() -> {
			// `closeIfIdle` and `retry` both bump `attempt`, so a late fetch from a closed or
			// replaced attempt is dropped; the new start fetches again.
			if (which != attempt) {
				return;
			}
			if (error != null) {
				LOGGER.info("Soundstage: {} song info could not be fetched: {}", station.name(), StationHttp.why(error));
				return;
			}
			try {
				JsonBrowser np = JsonBrowser.parse(body);
				// Seeds listeners with the current song before the socket says anything.
				publish(StationNowPlaying.of(station, np));
				env.heard(station, np);
			} catch (IOException | RuntimeException e) {
				LOGGER.info("Soundstage: {} song info could not be read: {}", station.name(), e.toString());
			}
		}));
	}

	private void publish(StationNowPlaying now) {
		// A null value leaves `last` unchanged and notifies no one.
		if (now == null) {
			return;
		}
		last = now;
		for (Consumer<StationNowPlaying> listener : listeners) {
			try {
				listener.accept(now);
			} catch (RuntimeException e) {
				LOGGER.warn("Soundstage: a receiver failed to take {} song info", station.name(), e);
			}
		}
	}

	/** Handles one message from the socket: answers pings and publishes song info for the station's channel. */
	private void take(Link from, String text) {
		// Also drops messages that were already queued when the link was replaced.
		if (from != link) {
			return;
		}
		List<String> lines = CentrifugoLines.split(text);
		// Any message, even a ping, counts as proof of life, so the next failure waits 1 s again.
		retryMillis = FIRST_RETRY_MILLIS;
		for (String line : lines) {
			if (CentrifugoLines.isPing(line)) {
				// `ws` is set in `onOpen` before that task is queued, so it is present by the time
				// messages are taken.
				from.ws.sendText("{}");
				continue;
			}
			JsonBrowser np = CentrifugoLines.nowPlaying(line, station.channel());
			if (np == null) {
				// The subscription reply, or some other line not ours.
				continue;
			}
			publish(StationNowPlaying.of(station, np));
			env.heard(station, np);
		}
	}

	/**
	 * The feed's surroundings: thread, clock, network and the shared registry.
	 * {@link StationFeeds} supplies the real one.
	 */
	interface Env {

		/**
		 * Milliseconds; every timeout above is measured against this clock.
		 */
		long now();

		/** Runs on the feed's thread, where every change to it happens. */
		void execute(Runnable task);

		/** Runs on that thread after {@code delayMillis}; the returned action cancels it. */
		Runnable schedule(Runnable task, long delayMillis);

		/** Runs on that thread every {@code periodMillis}; the returned action stops it. */
		Runnable every(Runnable task, long periodMillis);

		CompletableFuture<WebSocketConnection> connect(String url, WebSocketListener listener);

		CompletableFuture<String> fetch(String url);

		/** @return whether the feed has no listeners; if so, it is forgotten. */
		boolean retire(StationFeed feed);

		void opened(FeaturedStation station);

		void closed(FeaturedStation station);

		void heard(FeaturedStation station, JsonBrowser nowPlaying);
	}

	/**
	 * Listener for one connection attempt; events from a link that is no longer current are ignored.
	 */
	final class Link implements WebSocketListener {

		/**
		 * The attempt number that created this link; passed to `retry` and `fail` for their
		 * staleness check.
		 */
		private final int which;
		private final long startedAt;
		/**
		 * Written on the socket's thread in `onOpen` and again on the feed thread once `connect`
		 * completes.
		 */
		private volatile WebSocketConnection ws;
		private volatile boolean opened;

		Link(int which, long startedAt) {
			this.which = which;
			this.startedAt = startedAt;
		}

		@Override
		public void onOpen(WebSocketConnection connection) {
			// Stored straight away on the socket's thread, so `dropLink` can close the socket even
			// before the queued task runs.
			ws = connection;
			env.execute(() -> {
				if (this != link || which != attempt) {
					return;
				}
				opened = true;
				heardAt = env.now();
				LOGGER.info("Soundstage: {} song info connection opened", station.name());
				connection.sendText(CentrifugoLines.subscribe(station.channel()));
			});
		}

		@Override
		public void onText(String text) {
			// Stamped before queueing, so a busy feed thread cannot make a live link look silent.
			heardAt = env.now();
			env.execute(() -> take(this, text));
		}

		@Override
		public void onClose(int code, String reason, boolean wasClean) {
			env.execute(() -> {
				if (this == link) {
					retry(which, "closed " + code);
				}
			});
		}

		@Override
		public void onError(IOException cause) {
			env.execute(() -> {
				if (this == link) {
					fail(which, cause);
				}
			});
		}
	}
}
