/*
 * Keeps one live station stream per key for as long as some receiver on this client is hearing it.
 * Receivers report through heard() and left(), and the shared SESSIONS object decides when a key's
 * session opens or closes. heard() starts a ListenedStream as a session opens, and tick() closes
 * the streams whose sessions have since closed. Each stream reports to its own Sink, which fans
 * every frame out through AudioDecoder to the receivers currently in that key's session, and turns
 * outages into a log line and a toast. OPEN is changed only under the class lock, except for the
 * close that the sink's toast check depends on.
 */
package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.hive365.FeaturedStation;
import com.callaza.soundstage.core.listen.Fetcher;
import com.callaza.soundstage.core.listen.ListenedStream;
import com.callaza.soundstage.core.listen.ListenerSessions;
import com.callaza.soundstage.hive365.StationHttp;

import dev.calbevel.armalib.net.ScreenedHttp;
import dev.calbevel.armalib.ui.UiToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Station streams fetched by this client for the receivers that hear them.
 * A stream is opened when its session opens and closed when its session closes.
 */
public final class ListenerStreams {
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");
    /**
     * The sessions are given known as their test for a key, and heard() treats an UNKNOWN answer
     * as a key that plays nothing.
     */
    private static final ListenerSessions<BlockPos> SESSIONS = new ListenerSessions<>(ListenerStreams::known);
    /**
     * One stream per key, however many receivers hear it.
     */
    private static final Map<String, ListenedStream> OPEN = new ConcurrentHashMap<>();
    /**
     * Keys already warned about, so the warning appears once per key; clear() does not empty this
     * set.
     */
    private static final Set<String> UNKNOWN_REPORTED = ConcurrentHashMap.newKeySet();

    private ListenerStreams() {
    }

    /**
     * Returns false only for a key with no station; any other answer returns true, and an OPENS
     * answer also starts the stream. Synchronized with tick() and clear() so that a stream is not
     * opened and closed at the same time.
     */
    static synchronized boolean heard(String key, BlockPos receiver) {
        ListenerSessions.Heard heard = SESSIONS.heard(key, receiver, System.nanoTime());
        if (heard == ListenerSessions.Heard.UNKNOWN) {
            if (UNKNOWN_REPORTED.add(key)) {
                LOGGER.warn("The server named an item this game can't fetch itself ({}), so it plays nothing", key);
            }
            return false;
        }
        // Without the containsKey guard, a second OPENS while the key is still open would replace
        // the map entry and leave the earlier stream running with nothing to close it.
        if (heard == ListenerSessions.Heard.OPENS && !OPEN.containsKey(key)) {
            OPEN.put(key, start(key));
        }
        return true;
    }

    static boolean known(String key) {
        return Fetcher.stationOf(key) != null;
    }

    /**
     * Precondition: the key is known, since a null station here would throw.
     */
    private static ListenedStream start(String key) {
        FeaturedStation station = Fetcher.stationOf(key);
        return ListenedStream.start(key, station.streamUrl(), ListenerStreams::open,
                new Sink(key, station.name()));
    }

    /**
     * Only records the departure; any resulting close happens on a later tick().
     */
    static void left(BlockPos receiver) {
        SESSIONS.left(receiver, System.nanoTime());
    }

    /**
     * Closing is deferred to here, so a stream outlives its last receiver until the sessions list
     * it as closing at the current time.
     */
    static synchronized void tick() {
        for (String key : SESSIONS.closing(System.nanoTime())) {
            close(key);
        }
    }

    static synchronized void clear() {
        SESSIONS.clear();
        // The keys are copied first because close() removes entries from OPEN during the loop.
        for (String key : new ArrayList<>(OPEN.keySet())) {
            close(key);
        }
    }

    public static boolean isOpen(String key) {
        return OPEN.containsKey(key);
    }

    /**
     * The opener handed to every ListenedStream, used each time it connects to the station URL.
     */
    static ScreenedHttp.Response open(String url) throws IOException, InterruptedException {
        return StationHttp.listen(url);
    }

    private static void close(String key) {
        // Removing before closing makes a repeated close of the same key a no-op.
        ListenedStream stream = OPEN.remove(key);
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * The failing flag turns a run of failures into one warning and one toast, and playing()
     * clears it again.
     */
    private static final class Sink implements ListenedStream.Sink {
        private final String key;
        private final String name;
        private volatile boolean failing;

        Sink(String key, String name) {
            this.key = key;
            this.name = name;
        }

        @Override
        public void frame(long sequence, byte[] pcm, boolean resumedAfterGap) {
            // Receivers are read again for each frame, so joins and departures take effect on the
            // next frame.
            for (BlockPos receiver : SESSIONS.receivers(key, System.nanoTime())) {
                AudioDecoder.playListened(receiver, key, sequence, pcm, resumedAfterGap);
            }
        }

        @Override
        public void playing() {
            if (failing) {
                LOGGER.info("Soundstage reached the station {} again", name);
            }
            failing = false;
        }

        @Override
        public void failed(String why, long retryMillis) {
            if (failing) {
                LOGGER.debug("The station {} is still out of reach: {}", name, why);
                return;
            }
            failing = true;
            LOGGER.warn("Soundstage could not reach the station {}: {}; trying again in {} s",
                    name, why, retryMillis / 1000);
            // The sink fires from the stream's own threads; the toast is a client-thread concern.
            Minecraft.getInstance().execute(() -> {
                if (!SESSIONS.open(key)) {
                    // The session closed before the toast reached the client thread.
                    return;
                }
                UiToast.builder("soundstage:listen:" + key)
                        .heading(Component.translatable("soundstage.toast.station_unreachable"))
                        .title(name)
                        .subtitle(I18n.get("soundstage.toast.station_retrying"))
                        .show();
            });
        }
    }
}
