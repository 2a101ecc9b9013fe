/*
 * Keeps a client-side subscription to the server's video stats for one screen. open() counts
 * holders, switches the watched position, and sends a subscribe request at once. A post-tick
 * handler renews that request every KEEP_ALIVE_MILLIS. receive() stores the readings only when
 * they are for the watched position. The last close() clears everything and sends an unsubscribe.
 * Leaving the world resets all state without telling the server.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.core.video.backend.ReceiverStats;
import com.callaza.soundstage.core.video.backend.ServerVideoStats;
import com.callaza.soundstage.network.VideoServerStatsRequestC2SPacket;
import com.callaza.soundstage.network.VideoServerStatsS2CPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;
import dev.calbevel.armalib.platform.client.event.ClientTickEvents;

import net.minecraft.core.BlockPos;

/**
 * The dev panel's subscription to server video stats for one screen: the latest readings and the
 * renewal that keeps them coming.
 */
public final class ServerVideoStatsClient {

    /** How often the subscription is renewed. */
    static final long KEEP_ALIVE_MILLIS = 5_000;

    /**
     * Volatile because latest(), latestReceiver(), watching() and receive() read or write these
     * without taking the class lock.
     */
    private static volatile ServerVideoStats latest;
    private static volatile ReceiverStats latestReceiver;
    private static volatile BlockPos watching;

    /** How many holders currently have the subscription open; only the last close unsubscribes. */
    private static int open;

    /** When the subscription was last requested. */
    private static long askedAt;

    private static boolean registered;

    private ServerVideoStatsClient() {}

    /** The newest readings, or null while none have arrived or the panel is closed. */
    public static ServerVideoStats latest() {
        return latest;
    }

    /** The receiver's reading for {@code pos}, or null when none has arrived or another screen is watched. */
    public static ReceiverStats latestReceiver(BlockPos pos) {
        BlockPos at = watching;
        return at != null && at.equals(pos) ? latestReceiver : null;
    }

    /** True while a dev panel is asking. */
    public static boolean watching() {
        return watching != null;
    }

    /** Stores readings for the watched screen; readings for anything else are dropped. */
    public static void receive(VideoServerStatsS2CPacket packet) {
        BlockPos pos = watching;
        if (pos == null || !pos.equals(packet.pos())) return;
        latest = packet.stats();
        latestReceiver = packet.receiver();
    }

    /** Subscribes to readings for the screen at {@code pos}. */
    public static synchronized void open(BlockPos pos) {
        // Both event handlers are registered once, on the first open(), and are never removed.
        if (!registered) {
            registered = true;
            ClientTickEvents.POST.register(minecraft -> keepAlive(System.currentTimeMillis()));
            ClientPlayerEvents.LEAVE.register(player -> forget());
        }
        open++;
        BlockPos at = pos.immutable();
        // Reopening the same position keeps the readings already received.
        if (!at.equals(watching)) {
            // Switched to another screen: the old readings belong to a different display.
            latest = null;
            latestReceiver = null;
        }
        watching = at;
        // Also resets askedAt, so keepAlive waits a full interval before asking again.
        ask(at, System.currentTimeMillis());
    }

    /** Releases one hold; the last one unsubscribes. */
    public static synchronized void close() {
        // Extra close() calls cannot push the count below zero. Once it is zero, the rest of this
        // method runs each time.
        if (open > 0) open--;
        if (open > 0) return;
        BlockPos pos = watching;
        watching = null;
        latest = null;
        latestReceiver = null;
        if (pos != null) ClientNetwork.sendToServer(new VideoServerStatsRequestC2SPacket(pos, false));
    }

    /** Resets everything when the player leaves the world. */
    private static synchronized void forget() {
        // No unsubscribe packet is sent here.
        open = 0;
        watching = null;
        latest = null;
        latestReceiver = null;
    }

    private static synchronized void keepAlive(long now) {
        BlockPos pos = watching;
        // Asked at 1000 ms: a tick at 5999 sends nothing, and a tick at 6000 asks again.
        if (pos != null && now - askedAt >= KEEP_ALIVE_MILLIS) ask(pos, now);
    }

    private static void ask(BlockPos pos, long now) {
        askedAt = now;
        ClientNetwork.sendToServer(new VideoServerStatsRequestC2SPacket(pos, true));
    }
}
