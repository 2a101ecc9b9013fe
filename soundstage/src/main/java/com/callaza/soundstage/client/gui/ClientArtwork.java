/*
 * Bridges the artwork cache to the server for relayed cover art. Call init once: it routes cache
 * keys with the soundstage-art prefix to request, which fails keys that carry no token and queues
 * the rest in the shared pacer. On every client tick, send posts whatever the pacer reports as
 * due. receive turns each server reply into a cached image, a failure or a re-queue. The pacer is
 * the only state, and the player leave event clears it, so keys still queued at that point never
 * get a request.
 */
package com.callaza.soundstage.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.callaza.soundstage.core.ArtworkPacer;
import com.callaza.soundstage.core.RelayedArtwork;
import com.callaza.soundstage.network.ArtworkRequestC2SPacket;
import com.callaza.soundstage.network.ArtworkS2CPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;
import dev.calbevel.armalib.platform.client.event.ClientTickEvents;
import dev.calbevel.armalib.ui.ArtworkCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Client face of the Soundstage art protocol (see {@link RelayedArtwork} for the
 * shared key format and token scheme, and {@link ArtworkPacer} for request pacing).
 * Wires the GUI relay and the tick loop into ArmaLib's generic {@link ArtworkCache}:
 * this queues the wanted images, sends the requests the pacer has due each tick, and
 * decodes the {@link ArtworkS2CPacket} replies.
 */
public final class ClientArtwork {

    private static final ArtworkPacer PACER = new ArtworkPacer();

    private ClientArtwork() {}

    public static void init() {
        ArtworkCache.relay("soundstage-art:", ClientArtwork::request);
        // Sending is driven by ticks rather than by requests, so a newly queued key waits for the
        // next post-tick pass, and the pacer decides which keys go out.
        ClientTickEvents.POST.register(client -> send());
        // Drop all pending requests on disconnect.
        ClientPlayerEvents.LEAVE.register(player -> {
            PACER.clear();
        });
    }

    /** Keys without a relayed token are failed at once; the rest are queued for the pacer. */
    private static void request(String key) {
        // A key with no extractable token could never be posted, so it is failed here instead of
        // sitting in the queue.
        if (RelayedArtwork.tokenOfKey(key) == null) { ArtworkCache.fail(key); return; }
        PACER.add(key);
    }

    /** Sends every request the pacer has due. */
    private static void send() {
        // This exits early so the clock and the due list are not consulted on ticks with nothing
        // queued.
        if (PACER.idle()) return;
        for (String key : PACER.due(System.currentTimeMillis())) post(key);
    }

    /** A request we cannot send is failed outright, since an unsent one earns no "later". */
    private static void post(String key) {
        String token = RelayedArtwork.tokenOfKey(key);
        try {
            // The large flag is read back from the key itself, so the small and large versions of
            // one token are requested separately.
            ClientNetwork.sendToServer(new ArtworkRequestC2SPacket(token, RelayedArtwork.isLargeKey(key)));
        } catch (RuntimeException e) {
            ArtworkCache.fail(key);
        }
    }

    /**
     * The cache key a library song row's art resolves to once the server has relayed
     * that track's cover. Null when {@code token} is not a relayed token.
     */
    public static String rowKey(String token) {
        // This always builds the non-large key, so row art matches only replies whose large flag
        // is false.
        return RelayedArtwork.isToken(token) ? RelayedArtwork.key(token, false) : null;
    }

    /**
     * Decode a server {@code ArtworkS2CPacket} into the cache. A {@code later} answer
     * re-arms the request for the pacer rather than failing it. An invalid token is
     * ignored.
     */
    public static void receive(ArtworkS2CPacket pkt) {
        if (!RelayedArtwork.isToken(pkt.token)) return;
        String key = RelayedArtwork.key(pkt.token, pkt.large);
        // This is checked before the payload, so the png of a later reply is never read and the
        // key returns to the pacer for another send.
        if (pkt.later) { PACER.again(key); return; }
        // An empty payload is failed without calling the decoder.
        if (pkt.png.length == 0) { ArtworkCache.fail(key); return; }
        try {
            // Both I/O and runtime decode errors fail the key, so a malformed image cannot leave
            // it pending in the cache.
            ArtworkCache.put(key, NativeImage.read(new ByteArrayInputStream(pkt.png)));
        } catch (IOException | RuntimeException e) {
            ArtworkCache.fail(key);
        }
    }
}
