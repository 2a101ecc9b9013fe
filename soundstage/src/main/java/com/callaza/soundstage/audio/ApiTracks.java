/*
 * Translates the receiver's internal queue events into the public Receiver API. Each callback
 * turns a lavaplayer AudioTrack into an immutable Track and posts it to the listeners registered
 * with ReceiverHooks, together with a ReceiverHandle for this receiver. Before a track starts,
 * refusal asks the start gates for a Verdict. A refusal is then delivered through refused, which
 * moves onto the server thread and tells either the asking player or the receiver's surroundings.
 * While converting a track, the class also works out a coarse source bucket and a link that is
 * left empty for live shares.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.addon.Addons;
import com.callaza.soundstage.addon.ReceiverHooks;
import com.callaza.soundstage.api.receiver.EndReason;
import com.callaza.soundstage.api.receiver.QueuedTrack;
import com.callaza.soundstage.api.receiver.ReceiverKey;
import com.callaza.soundstage.api.receiver.StartRequest;
import com.callaza.soundstage.api.receiver.Track;
import com.callaza.soundstage.api.receiver.Verdict;
import com.callaza.soundstage.core.PlayerText;
import com.callaza.soundstage.core.SourceKey;
import com.callaza.soundstage.core.TrackText;
import com.callaza.soundstage.hive365.StationsLibrary;
import com.callaza.soundstage.network.ReceiverNoticeS2CPacket;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The Receiver API face of the audio pipeline — its own queue events, in the vocabulary of the public
 * surface ({@link Track}, {@link ReceiverHandle}, {@link ReceiverKey}).
 *
 * <p>The listener hooks return immediately when no listener is registered — no handle built, no
 * {@link Track} converted. Start gating is checked separately in {@link #refusal}.
 */
final class ApiTracks implements ReceiverEvents {

    /** Fallback refusal text when a verdict carries no reason. */
    static final String NOT_ALLOWED = "chat.soundstage.refused.not_allowed";

    /** Identifier prefix marking a live input track as a broadcast. */
    static final String BROADCAST_PREFIX = "soundstage-broadcast:";

    private final ServerLevel level;
    private final BlockPos pos;
    /**
     * Computed once in the constructor from the level and the immutable position, then reused by
     * every handle lookup.
     */
    private final ReceiverKey key;

    ApiTracks(ServerLevel level, BlockPos pos) {
        this.level = level;
        // Stores an immutable copy, so a mutable position passed in cannot drift away from the
        // position the key was derived from.
        this.pos = pos.immutable();
        this.key = ReceiverDirectory.key(level, this.pos);
    }

    /**
     * Resolved freshly on each call, and only after a listener or gate check has passed, so idle
     * receivers never build a handle.
     */
    private ReceiverHandle handle() {
        return ReceiverDirectory.handle(level, pos, key);
    }

    /**
     * Builds the public {@link Track} shape from a playing track and its submitter.
     */
    static Track of(AudioTrack track, @Nullable UUID addedBy) {
        AudioTrackInfo info = track.getInfo();
        // A null identifier becomes empty so that the resolver lookup and the prefix checks below
        // cannot throw.
        String identifier = info.identifier == null ? "" : info.identifier;
        boolean addon = Addons.resolverFor(identifier) != null;
        // Addon tracks always expose their identifier, because the uri may not be meaningful
        // outside the addon's resolver. Other tracks expose their uri when they have one.
        String link = addon || info.uri == null ? identifier : info.uri;
        return Track.builder(TrackText.title(info))
                .artist(TrackText.artist(info))
                .source(source(track, identifier, addon))
                .link(track instanceof LiveInputTrack && !identifier.startsWith(BROADCAST_PREFIX) ? "" : link)
                .lengthMillis(info.isStream || info.length == Long.MAX_VALUE ? -1L : info.length)
                .live(info.isStream)
                .addedBy(addedBy)
                .build();
    }

    /** The source bucket reported for a track — never the raw url or identifier (see {@link SourceKey}). */
    private static String source(AudioTrack track, String identifier, boolean addon) {
        // The order of checks matters: live input first, then radio stations, then addons, and
        // only then URL classification, so a station URL never falls through to the generic web
        // bucket.
        if (track instanceof LiveInputTrack) {
            return identifier.startsWith(BROADCAST_PREFIX) ? "broadcast" : "share";
        }
        AudioTrackInfo info = track.getInfo();
        if (StationsLibrary.takesOver(info.uri) || StationsLibrary.takesOver(identifier)) {
            return "station";
        }
        if (addon) {
            return addonSource(identifier);
        }
        String key = SourceKey.forUrl(info.uri != null ? info.uri : identifier);
        // Both "other" and "unknown" from SourceKey are reported as "web".
        return key.equals("other") || key.equals("unknown") ? "web" : key;
    }

    /**
     * The registered source id for an addon identifier — parsed from the identifier's own scheme
     * segment, so an id registered at a deeper level resolves to itself rather than to something
     * shallower. Unregistered identifiers fall back to the resolver prefix minus its trailing colon.
     */
    static String addonSource(String identifier) {
        // Finds the second colon; for "foo:bar:baz" the first colon is at 3 and the second at 7,
        // giving the candidate "foo:bar". With zero or one colon, second is -1.
        int second = identifier.indexOf(':', identifier.indexOf(':') + 1);
        // Passing true is presumably a prefix-style lookup. Only a registered two-segment id wins
        // here; otherwise the code falls back to the resolver prefix.
        if (second > 0 && Addons.library(identifier.substring(0, second), true) != null) {
            return identifier.substring(0, second);
        }
        Addons.Resolver resolver = Addons.resolverFor(identifier);
        String prefix = resolver == null ? identifier : resolver.prefix();
        // Trims one trailing colon, so a prefix "yt:" yields "yt", while a bare ":" is returned
        // unchanged.
        return prefix.endsWith(":") && prefix.length() > 1 ? prefix.substring(0, prefix.length() - 1) : prefix;
    }

    /** The text bound to a verdict — the authored reason sanitized and capped, or {@link #NOT_ALLOWED} when there is none. */
    static PlayerText reason(Verdict verdict) {
        PlayerText text = reasonText(verdict.reason());
        return text != null ? text : PlayerText.of(NOT_ALLOWED);
    }

    /**
     * The author text as plain player text, or null when there is none. Control characters become
     * spaces and the text is capped at 200 characters, so an addon cannot smuggle formatting codes or
     * oversized text into a player-visible line.
     */
    @Nullable
    static PlayerText reasonText(@Nullable String reason) {
        if (reason == null || reason.isBlank()) return null;
        StringBuilder plain = new StringBuilder(Math.min(reason.length(), 200));
        // Copies until 200 characters are collected. Control characters count toward the cap as
        // spaces, and the final strip can leave the text shorter than 200.
        for (int i = 0; i < reason.length() && plain.length() < 200; i++) {
            char c = reason.charAt(i);
            plain.append(java.lang.Character.isISOControl(c) ? ' ' : c);
        }
        return PlayerText.literal(plain.toString().strip());
    }

    @Override
    @Nullable
    public PlayerText refusal(final AudioTrack track, final Start start) {
        // With no gates registered, every start is allowed without building a StartRequest or
        // converting the track.
        if (!ReceiverHooks.hasStartGates()) return null;
        Verdict verdict = ReceiverHooks.start(
                new StartRequest(handle(), of(track, start.addedBy()), start.cause(), start.asker()));
        // A null result means the start may proceed; any other value is the refusal text to show.
        return verdict.allowed() ? null : reason(verdict);
    }

    @Override
    public void refused(final TrackScheduler scheduler, final Start start, final PlayerText text) {
        // Hand off to the server thread before touching players.
        UUID asker = start.asker();
        // Callers may be on an audio thread, so player lookup and messaging are queued onto the
        // server thread.
        level.getServer().execute(() -> {
            // If there is no asker, or the asker has gone offline, the refusal is broadcast as a
            // receiver notice instead.
            ServerPlayer player = asker == null ? null : level.getServer().getPlayerList().getPlayer(asker);
            if (player != null) {
                scheduler.refuse(player, text);
            } else {
                AudioManager.get().notifyReceiver(pos, level, scheduler, text,
                        ReceiverNoticeS2CPacket.Severity.REFUSED);
            }
        });
    }

    @Override
    public void started(final AudioTrack track, final Start start) {
        if (!ReceiverHooks.hasListeners()) return;
        // The track is converted once per event and shared by every listener, while handle() is
        // re-resolved inside each listener invocation.
        Track value = of(track, start.addedBy());
        ReceiverHooks.post("started", listener -> listener.started(handle(), value, start.cause()));
    }

    @Override
    public void paused(final AudioTrack track, final @Nullable UUID addedBy) {
        if (!ReceiverHooks.hasListeners()) return;
        Track value = of(track, addedBy);
        ReceiverHooks.post("paused", listener -> listener.paused(handle(), value));
    }

    @Override
    public void resumed(final AudioTrack track, final @Nullable UUID addedBy) {
        if (!ReceiverHooks.hasListeners()) return;
        Track value = of(track, addedBy);
        ReceiverHooks.post("resumed", listener -> listener.resumed(handle(), value));
    }

    @Override
    public void ended(final AudioTrack track, final @Nullable UUID addedBy, final EndReason reason) {
        if (!ReceiverHooks.hasListeners()) return;
        Track value = of(track, addedBy);
        ReceiverHooks.post("ended", listener -> listener.ended(handle(), value, reason));
    }

    @Override
    public void queued(final long entryId, final AudioTrack track, final @Nullable UUID addedBy) {
        if (!ReceiverHooks.hasListeners()) return;
        // Pairs the queue entry id with the track so listeners can match later events for that
        // entry.
        QueuedTrack entry = new QueuedTrack(entryId, of(track, addedBy));
        ReceiverHooks.post("queued", listener -> listener.queued(handle(), entry));
    }
}
