/*
 * Answers library browse requests for searches by loading the query through AudioManager and
 * keeping the result, so later pages of the same search come from memory. handle checks the
 * request with identifier. A request past the first page is answered from the asker's kept search
 * when it has the same identifier. Anything else takes a place from LOADS, starts a load and
 * completes a future from the load callbacks. That future is settled on the server thread: a
 * success is stored in Found before the page or the failure packet is sent. Kept holds the tracks
 * that have a usable link and the entries built from them, and Found drops searches past their age
 * or past the per-player count.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.api.Entry;
import com.callaza.soundstage.api.Kind;
import com.callaza.soundstage.api.Page;
import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.TrackScheduler;
import com.callaza.soundstage.core.InFlightLimit;
import com.callaza.soundstage.core.LoadFailureMessage;
import com.callaza.soundstage.core.PlayerText;
import com.callaza.soundstage.core.PlaylistPolicy;
import com.callaza.soundstage.core.QueueAdmission;
import com.callaza.soundstage.core.SourceKey;
import com.callaza.soundstage.core.TrackDuration;
import com.callaza.soundstage.core.TrackText;
import com.callaza.soundstage.network.LibraryBrowseC2SPacket;
import com.callaza.soundstage.network.LibraryPageS2CPacket;
import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.calbevel.armalib.platform.network.Network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Search as a library without a source on disk.
 *
 * A search is kept by who asked, at which receiver, under its identifier and with its age,
 * and it serves every page asked after the first. */
public final class SearchLibrary {

    /**
     * Joined with "@" and the receiver's packed position to name the pending request given to
     * LibraryBrowseRequests.asking.
     */
    public static final String KEY = "soundstage:search";

    /** The search prefixes a query may be sent with. */
    public static final List<String> SEARCHES = List.of("ytsearch:", "ytmsearch:", "scsearch:");

    /**
     * Keyed by player. A load holds its place from tryAcquire until the Runnable it returned is
     * run; 2 is the figure the limit is built with.
     */
    private static final InFlightLimit<UUID> LOADS = new InFlightLimit<>(2);

    /** How long a search is kept, and the most tracks kept of one search. */
    static final long KEPT_MILLIS = 5 * 60_000L;
    /**
     * sendable stops at this many. A playlist of 1500 tracks that all have links keeps its first
     * 1000, and entries, paging and toQueue all see only those.
     */
    static final int MAX_KEPT = 1000;

    /** How many searches one player may have kept at once. */
    static final int KEPT_PER_PLAYER = 4;

    /**
     * The one store of kept searches, shared by handle, found and forget. Its map is concurrent.
     */
    private static final Found FOUND = new Found();

    private SearchLibrary() {}

    /** The identifier a request names, or null when it is not something we may search for. */
    public static String identifier(String path, String query) {
        // A null query counts as empty, and surrounding whitespace is stripped before any check.
        String words = query == null ? "" : query.strip();
        // For example, path "ytsearch:" with query " lofi " gives "ytsearch:lofi". The same path
        // with a blank query gives null.
        if (SEARCHES.contains(path)) {
            return words.isEmpty() ? null : path + words;
        }
        // Any other path passes only when no words came with it and PlaylistPolicy.offersChoice
        // accepts it; then the path itself is what gets loaded.
        return path != null && words.isEmpty() && PlaylistPolicy.offersChoice(path) ? path : null;
    }

    public static void forget(UUID player) {
        // Drops every kept search of the player, across all dimensions and receivers.
        FOUND.forget(player);
    }

    /** Settles a search request: a later page of a kept search is answered from it, anything
     *  else is loaded and then answered. */
    static void handle(ServerLevel level, ServerPlayer player, LibraryBrowseC2SPacket packet) {
        // A null identifier means a refusal page is sent and nothing is loaded.
        String identifier = identifier(packet.path, packet.query);
        if (identifier == null) {
            Network.sendToPlayer(player, failed(packet, PlayerText.of("chat.soundstage.refused.url")));
            return;
        }
        // Searches are kept apart per player, dimension and packed receiver position, so the same
        // query at two receivers is kept twice.
        Asker asker = new Asker(player.getUUID(), level.dimension(), packet.pos.asLong());
        // Stamped on the Kept built from this load, so its age counts from the request and not
        // from when the load finished.
        long now = System.currentTimeMillis();
        // A scroll may only turn the page of the search this asker kept for this receiver.
        Kept kept = packet.offset > 0 ? FOUND.get(asker, identifier, now) : null;
        // Offset 0, or nothing kept under this identifier, falls through to a fresh load. The
        // first page is therefore always loaded again, even when the same search is kept.
        if (kept != null) {
            Network.sendToPlayer(player,
                    LibraryBrowseRequests.reply(packet, kept.page(packet.offset), player.getUUID(), ""));
            return;
        }

        // Loads in flight are limited; a request over the limit is refused.
        Runnable settle = LOADS.tryAcquire(player.getUUID());
        // Null means the player is over the limit.
        if (settle == null) {
            Network.sendToPlayer(player, failed(packet, PlayerText.of("gui.soundstage.browse.too_many")));
            return;
        }

        // Completed exactly by whichever load callback fires, or failed with Refused when find
        // refuses.
        CompletableFuture<Kept> found = new CompletableFuture<>();
        // The future is handed to LibraryBrowseRequests under the key built from KEY. A future
        // that ends cancelled is skipped further down, so nothing is sent or kept.
        LibraryBrowseRequests.asking(player.getUUID(), KEY + "@" + asker.receiver(), found);
        // find returns the refusal text, or null once the load has started. Each callback releases
        // the load place before completing the future.
        PlayerText refused = AudioManager.get().find(identifier, player, new AudioLoadResultHandler() {
            @Override public void trackLoaded(AudioTrack track) {
                settle.run();
                // A single track becomes a one-track search with no title.
                found.complete(Kept.of(identifier, "", List.of(track), now)); }
            @Override public void playlistLoaded(AudioPlaylist playlist) {
                settle.run();
                // Search results are shown without the playlist's own name as a title.
                found.complete(Kept.of(identifier, playlist.isSearchResult() ? "" : playlist.getName(),
                        playlist.getTracks(), now)); }
            @Override public void noMatches() {
                settle.run();
                // No matches is a success with no tracks, so the player gets an empty page rather
                // than a failure.
                found.complete(Kept.of(identifier, "", List.of(), now)); }
            @Override public void loadFailed(FriendlyException exception) {
                settle.run();
                // The exception's message is later turned into player text by LoadFailureMessage.
                found.completeExceptionally(exception); }
        });
        if (refused != null) {
            // A refused load still releases its place, and the Refused carries the text to the
            // reply.
            settle.run();
            found.completeExceptionally(new Refused(refused));
        }

        // Answer on the game thread, and keep the result only for a player still online.
        found.whenComplete((result, failure) -> {
            // Nothing is kept or sent for a cancelled request.
            if (found.isCancelled()) {
                return;
            }
            // Moves to the server thread, so storing and sending happen there whatever thread
            // completed the load.
            level.getServer().execute(() -> {
                // Compared by reference: a player who logged out and back in has a new
                // ServerPlayer, and the result is still sent but not kept.
                boolean online = level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
                if (failure == null && online) {
                    // The time passed here only drives the sweep; the Kept keeps its request time
                    // as its age.
                    FOUND.put(asker, result, System.currentTimeMillis());
                }
                // A Refused shows its own text. Any other failure is worded from the identifier's
                // source key and the exception message.
                Network.sendToPlayer(player, failure == null
                        ? LibraryBrowseRequests.reply(packet, result.page(packet.offset), player.getUUID(), "")
                        : failed(packet, failure instanceof Refused r ? r.text
                        : LoadFailureMessage.forPlayer(SourceKey.forUrl(identifier), failure.getMessage())));
            });
        });
    }

    /** The tracks that have a usable link, at most {@link #MAX_KEPT} of them. */
    static List<AudioTrack> sendable(List<AudioTrack> tracks) {
        List<AudioTrack> kept = new ArrayList<>();
        for (AudioTrack track : tracks) {
            // Checked before adding, so tracks without a link never count toward the limit.
            if (kept.size() == MAX_KEPT) {
                break;
            }
            String id = linkOf(track.getInfo());
            if (id != null) {
                kept.add(track);
            }
        }
        return List.copyOf(kept);
    }

    private static String linkOf(com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo info) {
        // The URI is preferred, and the identifier is used when the URI is null or blank.
        String id = info.uri != null && !info.uri.isBlank() ? info.uri : info.identifier;
        // A link longer than 256 characters drops the track. For example, a blank URI with
        // identifier "abc" gives "abc".
        return id != null && !id.isBlank() && id.length() <= 256
                ? id : null;
    }

    static List<Entry> entries(List<AudioTrack> tracks) {
        List<Entry> entries = new ArrayList<>();
        // Filters through sendable again. Because Kept.of passes tracks that are already filtered,
        // entries and tracks line up index for index.
        for (AudioTrack track : sendable(tracks)) {
            AudioTrackInfo info = track.getInfo();
            // Each entry is named by the track's link and marked PLAYABLE, with title, artist,
            // artwork, reported length and stream flag taken from the track.
            entries.add(Entry.builder(linkOf(info), Kind.PLAYABLE, TrackText.title(info))
                    .subtitle(TrackText.artist(info))
                    .artwork(TrackScheduler.artworkFor(track))
                    .duration(com.callaza.soundstage.core.TrackDuration.reported(info.length))
                    .live(info.isStream)
                    .build());
        }
        return List.copyOf(entries);
    }

    /** The search that was found, or null. */
    public static Kept found(UUID player, ResourceKey<Level> dimension, long receiver, String identifier) {
        // Sweeps first, and only returns a search stored for this exact asker under this
        // identifier.
        return FOUND.get(new Asker(player, dimension, receiver), identifier, System.currentTimeMillis());
    }

    private static LibraryPageS2CPacket failed(LibraryBrowseC2SPacket packet, PlayerText text) {
        // A failure page keeps the request's position, request number and offset, has no entries
        // and a total of 0, and carries the text encoded with 200.
        return new LibraryPageS2CPacket(packet.pos, packet.request, true, "", 0, packet.offset, List.of(), 0,
                text.encode(200));
    }

    /** Who asks, and at which receiver. */
    record Asker(UUID player, ResourceKey<Level> dimension, long receiver) {}

    /** The answer: the entries shown, and the tracks they were made of. */
    public record Kept(String identifier, String title, List<Entry> entries, List<AudioTrack> tracks, long at) {
        Kept(String identifier, String title, List<Entry> entries, long at) {
            // A Kept made this way has no tracks, so toQueue gives nothing and admission is
            // counted against 0 tracks.
            this(identifier, title, entries, List.of(), at);
        }

        static Kept of(String identifier, String title, List<AudioTrack> found, long at) {
            // Filters once, so the tracks kept and the entries shown are the same list.
            List<AudioTrack> tracks = sendable(found);
            return new Kept(identifier, title, SearchLibrary.entries(tracks), tracks, at);
        }

        /** What is queued for a request to queue this: the part of the search the queue can
         *  take, taken from the front. */
        public List<AudioTrack> toQueue(QueueAdmission admission) {
            // A view on the kept tracks. For example, with 30 tracks and 10 accepted, the first 10
            // are queued.
            return tracks.subList(0, Math.min(admission.accepted(), tracks.size()));
        }

        public QueueAdmission admission(int queueSize, int maxQueueSize, int maxPerRequest) {
            // Counted against every kept track, not just the page shown.
            return QueueAdmission.of(queueSize, maxQueueSize, maxPerRequest, tracks.size());
        }

        Page page(int offset) {
            // The offset is clamped into the list. With 120 entries, offset 100 gives entries 100
            // to 119, offset 500 gives an empty page, and a negative offset starts at 0.
            int from = Math.min(Math.max(0, offset), entries.size());
            int to = Math.min(entries.size(), from + 50);
            // The total is always the full entry count, so the client can tell how far it can
            // scroll.
            return new Page(entries.subList(from, to), entries.size(), title);
        }
    }

    /** A few searches are kept per player, each expiring after {@link #KEPT_MILLIS}. */
    static final class Found {
        /**
         * One search per asker; a new search at the same receiver replaces the one before.
         */
        private final Map<Asker, Kept> kept = new ConcurrentHashMap<>();

        Kept get(Asker asker, String identifier, long now) {
            // Every read sweeps first, so an expired search is never returned.
            sweep(now);
            Kept k = kept.get(asker);
            // A different identifier answers null even when the asker has a search kept.
            return k != null && k.identifier().equals(identifier) ? k : null;
        }

        void put(Asker asker, Kept found, long now) {
            sweep(now);
            kept.put(asker, found);
            // Past KEPT_PER_PLAYER, the player's oldest search goes first.
            Asker oldest = null;
            int held = 0;
            // Counts the player's searches at every receiver, the one just put included.
            for (Map.Entry<Asker, Kept> e : kept.entrySet()) {
                if (!e.getKey().player().equals(asker.player())) {
                    continue;
                }
                held++;
                // Compared by the time each search was asked; on a tie the one met first in
                // iteration stays the oldest.
                if (oldest == null || e.getValue().at() < kept.get(oldest).at()) {
                    oldest = e.getKey();
                }
            }
            // Only one is removed per put. For example, a fifth search drops the oldest and leaves
            // four.
            if (held > KEPT_PER_PLAYER && oldest != null) {
                kept.remove(oldest);
            }
        }

        private void sweep(long now) {
            // A search is dropped once strictly more than 300000 milliseconds old, whoever it
            // belongs to.
            kept.values().removeIf(k -> now - k.at() > KEPT_MILLIS);
        }

        void forget(UUID player) {
            kept.keySet().removeIf(a -> a.player().equals(player));
        }
    }

    /** Carries the text of a refusal to the player, without a stack trace. */
    private static final class Refused extends RuntimeException {
        final PlayerText text;

        Refused(PlayerText text) {
            // No message, no cause, no suppression and no stack trace, so creating one costs
            // little.
            super(null, null, false, false);
            this.text = text;
        }
    }
}
