/*
 * Loads add-on library items into lavaplayer. loadItem answers only for identifiers an add-on
 * resolver claims. It resolves them for the requester, screens the resolved URL, and hands the
 * load to a WebMediaSourceManager built for that origin and fetch. The resulting web track's
 * container factory is reused in an AddonTrack whose info comes from the add-on. Encoding and
 * decoding go through one shared codec manager, and decoded tracks carry no Resolved item.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.addon.Addons;
import com.callaza.soundstage.api.Requester;
import com.callaza.soundstage.api.Resolved;
import com.callaza.soundstage.core.Link;
import com.callaza.soundstage.core.video.ScreenedTransport;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URI;

/**
 * Plays add-on library items: an identifier an add-on claims is resolved to a file URL, which is then
 * loaded as a web media track and wrapped in an {@link AddonTrack} carrying the resolved title, author
 * and artwork.
 */
public final class AddonSourceManager implements AudioSourceManager {

    /**
     * Name lavaplayer uses to route encoded tracks back to this manager.
     */
    public static final String SOURCE_NAME = "soundstage-addon";

    /** Longest resolved title or author we put on a local track. */
    static final int MAX_TEXT = 200;

    /** Encodes and decodes the tracks this manager loads. */
    private final WebMediaSourceManager codec;

    public AddonSourceManager() {
        // Built once and used for every encode, decode and shutdown; each loaded item gets its own
        // manager from AddonWebSources.forOrigin instead.
        this.codec = new WebMediaSourceManager(false, ScreenedTransport.Reach.publicOnly());
    }

    @Override
    public String getSourceName() {
        return SOURCE_NAME;
    }

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        // Returning null tells lavaplayer this manager doesn't handle the identifier, so other
        // source managers get a turn; resolve looks the resolver up again.
        if (Addons.resolverFor(reference.identifier) == null) {
            return null;
        }

        // A null result from an interrupt or a failed lookup reaches urlOf as null, so it surfaces
        // as the not-found exception below.
        final Resolved resolved = resolve(reference.identifier, requester(reference));
        final URI url = urlOf(resolved);
        if (url == null) {
            throw new FriendlyException("That library item could not be found.", FriendlyException.Severity.COMMON,
                    null);
        }

        final AddonFetch fetch = AddonFetch.of(resolved);
        // resolved is non-null here, since urlOf returns null for a null item.
        final WebMediaSourceManager playback = AddonWebSources.forOrigin(url, fetch, resolved.ownerConfigured());
        // An item whose duration the add-on already gave needs no duration probe.
        final boolean probe = resolved.durationMillis() <= 0;
        final AudioItem found = playback.loadItem(manager, new AudioReference(url.toString(), null), probe);

        if (found instanceof WebMediaTrack base) {
            final AudioTrackInfo inner = base.getInfo();
            // An add-on duration of 180,000 ms is used as is; zero or negative falls back to the
            // length the web track reported.
            final long duration = resolved.durationMillis() > 0 ? resolved.durationMillis() : inner.length;
            // Only treated as a stream when the add-on gave no duration.
            final boolean transient_ = inner.isStream && resolved.durationMillis() <= 0;
            // The identifier fills both the identifier and URI slots. The artwork slot gets the
            // relay key from registerArtwork, or null, not the add-on's artwork URL.
            final AudioTrackInfo info = new AudioTrackInfo(
                    bounded(resolved.title(), "Library item"), bounded(resolved.author(), ""),
                    transient_ ? Long.MAX_VALUE : duration,
                    reference.identifier, transient_, reference.identifier,
                    registerArtwork(resolved, url, reference.identifier), null);
            // Passes the origin-specific playback manager and the resolved item, unlike tracks
            // rebuilt in decodeTrack.
            return new AddonTrack(info, base.getContainerTrackFactory(), this, playback, resolved);
        }

        // Reached when the web load returns anything but a WebMediaTrack, including null.
        throw new FriendlyException("That library item is not a file this server can play.",
                FriendlyException.Severity.COMMON, null);
    }

    /** Resolves an identifier through its add-on; null when no add-on claims it, nothing is found, or the wait is interrupted. */
    static Resolved resolve(final String identifier, final Requester requester) {
        final var resolver = Addons.resolverFor(identifier);
        if (resolver == null) {
            return null;
        }
        try {
            final var answer = Addons.resolve(resolver, identifier, requester);
            // A null answer and an empty one both become null.
            return answer == null ? null : answer.orElse(null);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so callers higher up still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Who asked, as carried by an {@link AddonReference}; the server otherwise. */
    static Requester requester(final AudioReference reference) {
        // Plain references, and AddonReferences with a null requester, both resolve as the server.
        return reference instanceof AddonReference carried && carried.requester() != null
                ? carried.requester() : Requester.server();
    }

    /** Registers the resolved artwork with the {@link ArtworkRelay} and returns its key, or null when none was registered. */
    static String registerArtwork(final Resolved resolved, final URI fileUrl, final String identifier) {
        if (resolved == null) {
            return null;
        }

        // The file's host is only passed along when the item is owner-configured.
        final var ownedArtwork = resolved.artworkUrl();
        // A null file URL also yields an empty host.
        final var aboutHost = resolved.ownerConfigured() && fileUrl != null ? fileUrl.getHost() : "";
        // Looks the resolver up by identifier again rather than using anything from resolved.
        final var fetch = artworkFetch(identifier, resolved.artworkUrl());
        final String key = ArtworkRelay.publicKey(ownedArtwork, aboutHost, fetch);
        // An empty key from the relay is reported as nothing registered.
        return key.isEmpty() ? null : key;
    }

    /**
     * The headers and body the add-on's resolver asks for when fetching its artwork; {@link AddonFetch#NONE} when
     * there is no resolver or artwork URL, or the resolver fails.
     */
    static AddonFetch artworkFetch(final String identifier, final String artworkUrl) {
        final var resolver = Addons.resolverFor(identifier);
        if (resolver == null || artworkUrl == null || artworkUrl.isBlank()) {
            return AddonFetch.NONE;
        }
        try {
            // Both resolver calls run inside the try, and the result is screened by the AddonFetch
            // constructor like any other fetch.
            return new AddonFetch(resolver.resolver().artworkHeaders(artworkUrl),
                    resolver.resolver().artworkBody(artworkUrl));
        } catch (Throwable ignored) {
            return AddonFetch.NONE;
        }
    }

    /** The download URL as the in-process fetchers will read it, or null when it is not one we can play. */
    static URI urlOf(final Resolved resolved) {
        return resolved == null ? null : fetchable(resolved.url());
    }

    /** The parsed form of a URL, or null when it doesn't parse or carries user info. */
    static URI fetchable(final String url) {
        final var link = Link.parse(url);
        // Returns the link's fetched form rather than the raw string; URLs with user info are
        // rejected outright.
        return link == null || link.hasUserInfo() ? null : link.fetched();
    }

    /**
     * Null or blank gives the fallback; otherwise the value is stripped and cut to MAX_TEXT
     * characters, so 250 characters after stripping keep the first 200.
     */
    private static String bounded(final String value, final String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        final String stripped = value.strip();
        return stripped.length() > MAX_TEXT ? stripped.substring(0, MAX_TEXT) : stripped;
    }

    @Override
    public boolean isTrackEncodable(AudioTrack track) {
        // Only AddonTrack instances are claimed; every other track is left to its own source
        // manager.
        return track instanceof AddonTrack;
    }

    @Override
    public void encodeTrack(AudioTrack track, DataOutput output) throws IOException {
        codec.encodeTrack(track, output);
    }

    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) throws IOException {
        final AudioTrack decoded = codec.decodeTrack(trackInfo, input);
        // Rebuilt tracks get the shared codec and a null Resolved item, and any decoded result
        // that isn't a WebMediaTrack gives null.
        return decoded instanceof WebMediaTrack base
                ? new AddonTrack(trackInfo, base.getContainerTrackFactory(), this, codec, null)
                : null;
    }

    @Override
    public void shutdown() {
        // Only the shared codec is shut down here.
        codec.shutdown();
    }
}
