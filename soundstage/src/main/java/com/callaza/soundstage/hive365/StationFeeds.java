/*
 * Maps station ids to shared `StationFeed` instances and supplies the live `Env` they run on.
 * `join`, `leave` and `last` take the class lock, and a feed calls back into `retire` under the
 * same lock, so joining and closing never interleave. All feed tasks, timers and silence checks
 * run in order on one daemon thread, while the network work goes to `StationHttp`'s pools.
 */
package com.callaza.soundstage.hive365;

import com.callaza.soundstage.core.hive365.FeaturedStation;
import com.callaza.soundstage.core.hive365.StationNowPlaying;
import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armaweave.net.WebSocketConnection;
import dev.calbevel.armaweave.net.WebSocketListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Keeps one shared {@link StationFeed} per station in use and runs them all on a single daemon thread.
 */
public final class StationFeeds {

	/**
	 * The single thread every feed's work runs on.
	 */
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(DaemonThreads.named("Soundstage-Station"));
	/**
	 * Station id to its feed, for the stations in use.
	 */
	private static final Map<String, StationFeed> FEEDS = new HashMap<>();
	/**
	 * One `Env` shared by every feed, so all of them run on the same `TIMER` thread.
	 */
	private static final StationFeed.Env ENV = new LiveEnv();

	private StationFeeds() {
	}

	/**
	 * The last song info heard for this station, or {@code null} if none. Never waits.
	 *
	 * @return the last song info, or null
	 */
	public static synchronized StationNowPlaying last(FeaturedStation station) {
		// Only reads the cached value; it never starts a feed or waits on the feed thread.
		StationFeed feed = FEEDS.get(station.id());
		return feed == null ? null : feed.last();
	}

	/**
	 * Subscribes {@code listener} to the station's song info, starting its feed if needed.
	 *
	 * @return a subscription whose {@code close} removes the listener
	 */
	public static synchronized Subscription join(FeaturedStation station, Consumer<StationNowPlaying> listener) {
		// The feed is created only on the first join for a station id; later joins share it.
		StationFeed feed = FEEDS.computeIfAbsent(station.id(), id -> new StationFeed(station, ENV));
		feed.add(listener);
		// The handle keeps this feed, so closing it after the feed has been retired touches the
		// old feed, not its replacement.
		return () -> leave(feed, listener);
	}

	private static synchronized void leave(StationFeed feed, Consumer<StationNowPlaying> listener) {
		feed.remove(listener);
	}

	/**
	 * Forgets {@code feed} if it has no listeners.
	 *
	 * @return whether it had no listeners
	 */
	private static synchronized boolean retire(StationFeed feed) {
		if (feed.hasListeners()) {
			return false;
		}
		// The identity check keeps a newer feed for the same station in the map when an older one
		// retires.
		if (FEEDS.get(feed.station().id()) == feed) {
			FEEDS.remove(feed.station().id());
		}
		// True even when the feed was no longer mapped, so its own close still goes ahead.
		return true;
	}

	/** A handle that stops a listener receiving song info when closed. */
	public interface Subscription {
		void close();
	}

	private static final class LiveEnv implements StationFeed.Env {

		@Override
		public long now() {
			return System.currentTimeMillis();
		}

		@Override
		public void execute(Runnable task) {
			// A single-threaded executor runs tasks in submission order, and that ordering is what
			// serializes each feed's state changes.
			TIMER.execute(task);
		}

		@Override
		public Runnable schedule(Runnable task, long delayMillis) {
			ScheduledFuture<?> later = TIMER.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
			// `cancel(false)` lets a task that is already running finish.
			return () -> later.cancel(false);
		}

		@Override
		public Runnable every(Runnable task, long periodMillis) {
			// At a fixed rate, with the first run one period after the start rather than at once.
			ScheduledFuture<?> repeat = TIMER.scheduleAtFixedRate(task, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
			return () -> repeat.cancel(false);
		}

		@Override
		public CompletableFuture<WebSocketConnection> connect(String url, WebSocketListener listener) {
			return StationHttp.socket(url, listener);
		}

		@Override
		public CompletableFuture<String> fetch(String url) {
			return StationHttp.get(url);
		}

		@Override
		public boolean retire(StationFeed feed) {
			return StationFeeds.retire(feed);
		}

		@Override
		public void opened(FeaturedStation station) {
			HiveListsFeed.opened(station);
		}

		@Override
		public void closed(FeaturedStation station) {
			HiveListsFeed.closed(station);
		}

		@Override
		public void heard(FeaturedStation station, JsonBrowser np) {
			HiveListsFeed.heard(station, np);
		}
	}
}
