/*
 * Polls the Hive365 backend of each playing station for its top40, news and schedule lists, and
 * takes recent plays from now-playing documents. Each list part goes to watching players only when
 * its encoded bytes change. STATIONS, TOLD and every Station's fields are guarded by the
 * HiveListsFeed class lock. Changes are queued onto the single TIMER thread, while HTTP fetches
 * and parsing run on FETCHES and hand their results back to TIMER. opened starts a Station's
 * five-second poll and closed stops it and forgets what was sent. watching compares each player's
 * recorded versions with each part's current version.
 */
package com.callaza.soundstage.hive365;

import com.callaza.soundstage.core.hive365.FeaturedStation;
import com.callaza.soundstage.core.hive365.HiveLists;
import com.callaza.soundstage.core.hive365.HiveListsJson;
import com.callaza.soundstage.hive365.network.HiveListS2CPacket;
import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.platform.event.LifecycleEvents;
import dev.calbevel.armalib.platform.event.PlayerEvents;
import dev.calbevel.armalib.platform.network.Network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the lists Hive365 publishes for each playing station, and sends them to the clients watching it.
 * <p>
 * Clients never fetch them: the server fetches each list once and broadcasts it.
 */
public final class HiveListsFeed {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** How often the top40 is fetched. */
    private static final long TOP40_MILLIS = TimeUnit.MINUTES.toMillis(30);
    /** How often the news is fetched. */
    private static final long NEWS_MILLIS = TimeUnit.MINUTES.toMillis(30);
    /** How often the schedule is fetched. */
    private static final long SCHEDULE_MILLIS = TimeUnit.MINUTES.toMillis(15);
    /** How long a failed fetch waits before trying again. */
    private static final long RETRY_MILLIS = TimeUnit.SECONDS.toMillis(10);
    /** Failed one shortly after another, the retries back off to this rather than going on every ten seconds forever. */
    private static final long RETRY_MAX_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /** Runs the polls and applies their results, one at a time. */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(
            DaemonThreads.named("Soundstage-Hive365-Lists"));
    /** Hive365's list fetches. A slow server delays only the fetch that asked, not the timer that has to stay on time. */
    private static final ExecutorService FETCHES = Executors.newFixedThreadPool(2,
            DaemonThreads.named("Soundstage-Hive365-Fetch"));

    /**
     * Playing stations that have a non-blank backend URL, keyed by station id; read and written
     * only under the class lock.
     */
    private static final Map<String, Station> STATIONS = new HashMap<>();
    /** What each player has already been sent, so a periodic refresh goes out only when it changed. */
    private static final Map<String, Map<UUID, int[]>> TOLD = new HashMap<>();

    private HiveListsFeed() {
    }

    /** Registers the packet, and clears everything when the server stops. */
    public static void register() {
        Network.playToClient(HiveListS2CPacket.PAYLOAD, HandlerThread.MAIN);

        // Queued on TIMER like every other change, so it runs after any open or close already
        // queued. Each Station's poll is cancelled before the maps are emptied.
        LifecycleEvents.SERVER_STOPPED.register(server -> TIMER.execute(() -> {
            synchronized (HiveListsFeed.class) {
                STATIONS.values().forEach(Station::stop);
                STATIONS.clear();
                TOLD.clear();
            }
        }));
        // What a player has been sent must not pile up as players come and go.
        PlayerEvents.LEAVE.register(player -> forget(player.getUUID()));
    }

    /**
     * A static synchronized method takes the same class lock as the synchronized blocks, so this
     * cannot interleave with watching reading TOLD.
     */
    private static synchronized void forget(UUID player) {
        // A player can appear in several stations' maps, so every one is scanned.
        for (Map<UUID, int[]> told : TOLD.values()) told.remove(player);
    }

    /** A station started playing: poll its lists for as long as it does. */
    public static void opened(FeaturedStation playing) {
        TIMER.execute(() -> {
            // The station is looked up again by id in the featured registry rather than taken from
            // the argument. A station missing there, or with no backend URL, gets no polling at
            // all.
            FeaturedStation station = ServerVotes.station(playing.id());
            if (station == null || station.backendUrl() == null || station.backendUrl().isBlank()) return;
            synchronized (HiveListsFeed.class) {
                // computeIfAbsent plus a start that returns early when already polling means a
                // repeated open neither duplicates the Station nor schedules a second poll.
                STATIONS.computeIfAbsent(station.id(), id -> new Station(station)).start();
            }
        });
    }

    /** It stopped playing: stop polling, and let the lists be sent again from scratch to whoever watches it next. */
    public static void closed(FeaturedStation playing) {
        TIMER.execute(() -> {
            synchronized (HiveListsFeed.class) {
                Station station = STATIONS.remove(playing.id());
                if (station != null) station.stop();
                // Without this, a player who held version 1 of the old Station's part would be
                // skipped when the new Station's first packet also reaches version 1.
                TOLD.remove(playing.id());
            }
        });
    }

    /** This station's now-playing document: the recent plays in it update the station's recent list. */
    public static void heard(FeaturedStation playing, JsonBrowser nowPlaying) {
        // Parsed on the caller's thread with the station's own placeholder-art check, so an empty
        // result never queues a task.
        List<HiveLists.Played> recent = HiveListsJson.recent(nowPlaying, playing::isPlaceholderArt);
        if (recent.isEmpty()) return;
        TIMER.execute(() -> {
            synchronized (HiveListsFeed.class) {
                Station station = STATIONS.get(playing.id());
                // A document for a station with no Station (never opened, or no backend URL) is
                // ignored.
                if (station != null) station.update(HiveLists.Part.RECENT, recent);
            }
        });
    }

    /** Sends the given players each part of a station's lists that they do not hold in its latest version. */
    public static void watching(String stationId, Collection<ServerPlayer> watchers) {
        // Sends are collected while the lock is held and made only after it is released.
        List<Runnable> sends = new ArrayList<>();
        synchronized (HiveListsFeed.class) {
            Station station = STATIONS.get(stationId);
            // An unknown station or an empty watcher list returns before TOLD gains an entry for
            // that station.
            if (station == null || watchers.isEmpty()) return;
            Map<UUID, int[]> told = TOLD.computeIfAbsent(stationId, id -> new HashMap<>());
            for (ServerPlayer player : watchers) {
                // Starts at zeros, and a part's packet stays null until its first update raises
                // its version to 1, so a zero here always means nothing has been sent yet.
                int[] had = told.computeIfAbsent(player.getUUID(), id -> new int[HiveLists.Part.values().length]);
                for (HiveLists.Part part : HiveLists.Part.values()) {
                    HiveListS2CPacket packet = station.packets.get(part);
                    int version = station.versions[part.ordinal()];
                    // For example, a player with had[TOP40] of 2 while versions[TOP40] is 3 gets
                    // the packet and is set to 3. On the next call the two match and nothing is
                    // sent.
                    if (packet == null || had[part.ordinal()] == version) continue;
                    // Recorded under the lock, since the sends themselves happen after it is
                    // released.
                    had[part.ordinal()] = version;
                    sends.add(() -> Network.sendToPlayer(player, packet));
                }
            }
        }
        // Sent outside the lock, so a failing or slow send cannot hold up the timer that fetches the lists.
        for (Runnable send : sends) {
            // Each send is caught separately, so one failing player does not stop the others from
            // receiving theirs.
            try {
                send.run();
            } catch (RuntimeException error) {
                LOGGER.warn("Soundstage: a Hive365 list could not be sent: {}", error.toString());
            }
        }
    }

    /** One broadcasting station's lists, kept fresh, and the encoded form of each part as sent last. */
    private static final class Station {

        private final FeaturedStation station;
        private HiveLists lists;
        /** The last packet built for each part. */
        private final Map<HiveLists.Part, HiveListS2CPacket> packets = new EnumMap<>(HiveLists.Part.class);
        /**
         * Per-part counter, raised each time that part's packet changes; watching compares it with
         * what each player holds.
         */
        private final int[] versions = new int[HiveLists.Part.values().length];
        /**
         * When each part may next be fetched, in epoch millis. A missing part reads as 0 and is
         * due, so the first tick fetches everything.
         */
        private final Map<HiveLists.Part, Long> due = new EnumMap<>(HiveLists.Part.class);
        /**
         * Set while a part's request is outstanding, so the ticks that follow do not start a slow
         * fetch again.
         */
        private final boolean[] fetching = new boolean[HiveLists.Part.values().length];
        /** How many times each part has failed without one landing: what the retry backoff grows with. */
        private final int[] failures = new int[HiveLists.Part.values().length];

        /**
         * Null whenever the Station is stopped; tick and update check it and drop work that
         * arrives after a stop.
         */
        private ScheduledFuture<?> poll;

        Station(FeaturedStation station) {
            this.station = station;
            // Starts empty, so update has a list set to extend before any fetch lands.
            this.lists = HiveLists.empty(station.id());
        }

        void start() {
            if (poll != null) return;
            // Runs every five seconds, counted from the end of the previous tick, and the first
            // run is immediate. The 15- and 30-minute intervals are enforced by due, not by this
            // delay.
            poll = TIMER.scheduleWithFixedDelay(this::tick, 0, 5, TimeUnit.SECONDS);
        }

        void stop() {
            // cancel(false) lets a tick that is already running finish, which is why tick checks
            // poll again under the lock.
            if (poll != null) poll.cancel(false);
            poll = null;
        }

        /** Fetches whichever of top40, news and the schedule are due; the recent plays come in through heard. */
        private void tick() {
            synchronized (HiveListsFeed.class) {
                if (poll == null) return; // stopped while this tick waited for the lock
                long now = System.currentTimeMillis();
                fetch(HiveLists.Part.TOP40, "/top40", TOP40_MILLIS, now);
                fetch(HiveLists.Part.NEWS, "/announcement", NEWS_MILLIS, now);
                fetch(HiveLists.Part.SCHEDULE, "/schedule", SCHEDULE_MILLIS, now);
            }
        }

        private void fetch(HiveLists.Part part, String path, long every, long now) {
            // Skipped while a fetch is in flight or not yet due; for example, with due at
            // 1,000,000 and now at 999,000 the part waits another second.
            if (fetching[part.ordinal()] || due.getOrDefault(part, 0L) > now) return;
            fetching[part.ordinal()] = true;
            // If this attempt never lands, the next one is still due after the retry wait.
            due.put(part, now + RETRY_MILLIS);

            String url = station.backendUrl() + path;
            // handleAsync runs on FETCHES, so parsing a large body never blocks TIMER. A failed
            // request and a failed parse both become null, and the next stage treats null as a
            // failure.
            StationHttp.get(url).handleAsync((body, failure) -> {
                if (failure != null) {
                    LOGGER.info("Soundstage: {} {} list could not be fetched: {}", station.name(),
                            part.name().toLowerCase(Locale.ROOT), StationHttp.why(failure));
                    return null;
                }
                try {
                    return switch (part) {
                        case TOP40 -> HiveListsJson.top40(body, station::isPlaceholderArt);
                        case NEWS -> HiveListsJson.news(body);
                        // The current time and the auto-DJ name are read when the body is parsed,
                        // not when the request was made.
                        case SCHEDULE -> HiveListsJson.schedule(body, station.autoDjName(), System.currentTimeMillis());
                        // tick never requests RECENT, because recent plays arrive through heard.
                        // This case keeps the switch covering every part.
                        case RECENT -> List.of();
                    };
                } catch (IOException | RuntimeException error) {
                    LOGGER.info("Soundstage: {} {} list could not be read: {}", station.name(),
                            part.name().toLowerCase(Locale.ROOT), error.toString());
                    return null;
                }
            }, FETCHES).thenAcceptAsync(got -> {
                // Back on the timer to write, so it can never land on the list a packet is being built from.
                synchronized (HiveListsFeed.class) {
                    // Cleared on both outcomes, so the next due tick can fetch again.
                    fetching[part.ordinal()] = false;
                    if (got == null) {
                        // Each failure in a row doubles the wait, up to RETRY_MAX_MILLIS.
                        int failed = Math.min(failures[part.ordinal()]++, 5);
                        due.put(part, System.currentTimeMillis() + Math.min(RETRY_MAX_MILLIS, RETRY_MILLIS << failed));
                        return;
                    }
                    // A success resets the backoff and schedules the normal interval, for example
                    // 15 minutes for the schedule.
                    failures[part.ordinal()] = 0;
                    due.put(part, System.currentTimeMillis() + every);
                    update(part, got);
                }
            }, TIMER);
        }

        /**
         * Runs on TIMER under the class lock, called both from fetch results and from heard.
         */
        void update(HiveLists.Part part, List<?> entries) {
            // A result can land after the station stopped; it is dropped then.
            if (poll == null) return;
            lists = lists.with(part, entries);
            byte[] encoded = lists.encode(part);
            HiveListS2CPacket previous = packets.get(part);
            // Identical bytes leave the packet and its version untouched, so a refetch with
            // unchanged content reaches no one.
            if (previous != null && Arrays.equals(encoded, previous.data())) return;
            packets.put(part, new HiveListS2CPacket(station.id(), part, encoded));
            // Raised only after the packet is replaced, so watching never pairs a new version with
            // an old packet.
            versions[part.ordinal()]++;
        }
    }
}
