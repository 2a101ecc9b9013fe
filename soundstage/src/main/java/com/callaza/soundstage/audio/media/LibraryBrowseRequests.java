/*
 * Handles the library side of browsing: it builds the tab list, routes each browse packet, and
 * shapes provider pages into reply packets. Stations and search are answered outside addons, and
 * every other library goes through Addons.call as a future. ASKING maps each (player, library)
 * pair to its in-flight future. asking replaces and cancels an older call, a finished call removes
 * only its own entry, and cancel or forget drops all of one player's calls. Every string from a
 * provider passes through ask, text, description or notice, so nulls and throws become empty and
 * long text is clipped.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.addon.Addons;
import com.callaza.soundstage.api.BrowseRequest;
import com.callaza.soundstage.api.Entry;
import com.callaza.soundstage.api.Kind;
import com.callaza.soundstage.api.LibraryStatus;
import com.callaza.soundstage.api.Page;
import com.callaza.soundstage.api.Requester;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.core.LogText;
import com.callaza.soundstage.core.hive365.FeaturedStations;
import com.callaza.soundstage.hive365.StationsLibrary;
import com.callaza.soundstage.network.LibraryBrowseC2SPacket;
import com.callaza.soundstage.network.LibraryPageS2CPacket;
import com.callaza.soundstage.network.MediaBrowseReplyS2CPacket;

import dev.calbevel.armalib.platform.Players;
import dev.calbevel.armalib.platform.network.Network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The server half of a player's request to browse a library tab.
 *
 * <p>Stations are answered from the stations library, search is handed to {@link SearchLibrary},
 * and every other tab is dispatched to the addon providing that library. Addon answers arrive
 * asynchronously and are delivered back on the server thread.
 */
public final class LibraryBrowseRequests {

    /** How many entries one answer carries. */
    public static final int PAGE_SIZE = 50;

    /** The calls one player has in flight, by the library asked: a repeat supersedes the call
     * already standing, and a cancel stops what nobody will read. */
    private record Asking(UUID player, String library) {}

    /**
     * The map is concurrent because completion callbacks remove entries from whichever thread
     * finishes the future.
     */
    private static final Map<Asking, CompletableFuture<?>> ASKING = new ConcurrentHashMap<>();

    private LibraryBrowseRequests() {
    }

    /** The tabs to offer: Stations first, then one per enabled library. Each library tab is
     * named by its provider; a library whose title is blank or fails shows under its key. */
    public static List<MediaBrowseReplyS2CPacket.Tab> tabs(UUID player, boolean operator) {
        // The Stations tab is always first and always present, with its art offered under an empty
        // host.
        List<MediaBrowseReplyS2CPacket.Tab> tabs = new ArrayList<>();
        tabs.add(new MediaBrowseReplyS2CPacket.Tab("soundstage:stations", "Stations",
                ArtworkRelay.offer(player, FeaturedStations.HIVE365.autoDjArt(), ""), ""));
        for (Addons.Library library : Addons.enabledLibraries(operator)) {
            // Each provider question goes through ask, so a provider that throws or returns null
            // leaves blanks instead of breaking the whole tab list.
            String stated = ask(library.provider()::title);
            String iconUrl = ask(library.provider()::iconUrl);
            String note = ask(library.provider()::description);
            // An icon is offered only for a non-blank URL, using the library's own host and art
            // fetch.
            String icon = iconUrl.isBlank() ? "" : ArtworkRelay.offer(player, iconUrl, trustedHost(library),
                    artworkFetch(library, iconUrl));
            tabs.add(new MediaBrowseReplyS2CPacket.Tab(library.key(),
                    stated.isBlank() ? library.key() : stated.strip(),
                    icon,
                    description(note), notice(status(library), operator)));
        }
        return tabs;
    }

    /** Ask an addon a question that may misbehave: a null answer or a throw is met with empty. */
    private static String ask(Supplier<String> question) {
        try {
            // Catching Throwable means even an Error from a provider becomes an empty answer.
            String answer = question.get();
            return answer == null ? "" : answer;
        } catch (Throwable t) {
            return "";
        }
    }

    /** The library's owner-configured art host, or empty when it cannot be asked. */
    static String trustedHost(Addons.Library library) {
        return ask(library.provider()::ownerConfiguredHost);
    }

    /** The art fetch this library declares for a url, or NONE when the provider throws. */
    static AddonFetch artworkFetch(Addons.Library library, String url) {
        // Headers and body are both asked for; either one throwing gives NONE.
        try {
            return new AddonFetch(library.provider().artworkHeaders(url),
                    library.provider().artworkBody(url));
        } catch (Throwable t) {
            return AddonFetch.NONE;
        }
    }

    /** The health of a library, as {@link Addons#status} reports it. */
    static LibraryStatus status(Addons.Library library) {
        return Addons.status(library);
    }

    /** An unhealthy library's reason as one line without URLs, shown to operators only. */
    static String notice(LibraryStatus status, boolean operator) {
        // A healthy status, or a non-operator asking, gets no notice.
        if (status.ok() || !operator) return "";
        // URLs are removed and line breaks flattened to spaces, then the text is clipped to 200
        // characters: a 250-character message keeps its first 200.
        String clean = LogText.withoutUrls(status.message())
                .strip().replace('\r', ' ').replace('\n', ' ');
        return clean.length() > 200 ? clean.substring(0, 200) : clean;
    }

    /** A provider's description, stripped and length-bounded; empty when absent. */
    static String description(String raw) {
        if (raw == null || raw.isBlank()) return "";
        // Only carriage returns are replaced here, so line feeds survive in descriptions, which
        // are clipped at 1000 characters.
        String clean = raw.strip().replace('\r', ' ');
        return clean.length() > 1000 ? clean.substring(0, 1000) : clean;
    }

    /** Forget a player everywhere: cancel their calls and drop their search state. */
    public static void forget(UUID player) {
        cancel(player);
        SearchLibrary.forget(player);
    }

    /** Cancel every call this player has in flight. Calls other players asked are untouched. */
    public static void cancel(UUID player) {
        // Each matching future is cancelled as its entry is removed, in one pass over the map.
        ASKING.entrySet().removeIf(entry -> {
            if (!entry.getKey().player().equals(player)) return false;
            entry.getValue().cancel(true);
            return true;
        });
    }

    /** Record a call for this player and library, cancelling any call it supersedes. */
    static void asking(UUID player, String library, CompletableFuture<?> call) {
        Asking key = new Asking(player, library);
        // put returns the displaced call; the identity check keeps a call that is registered twice
        // from cancelling itself.
        CompletableFuture<?> prior = ASKING.put(key, call);
        if (prior != null && prior != call) prior.cancel(true);
        // remove(key, call) deletes the entry only while it still maps to this call, so an older
        // call finishing, or being cancelled here, never removes the call that replaced it.
        call.whenComplete((v, t) -> ASKING.remove(key, call));
    }

    /** Answer one browse request. Stations answer at once; addon libraries answer
     * asynchronously, back on the server thread. */
    public static void handle(ServerLevel level, ServerPlayer player, LibraryBrowseC2SPacket packet) {
        // A request with no library cancels what the player has in flight.
        if (packet.library.isEmpty()) {
            // An empty library name means cancel: nothing is sent back.
            cancel(player.getUUID());
            return;
        }
        if (packet.library.equals("soundstage:search")) {
            SearchLibrary.handle(level, player, packet);
            return;
        }
        if (packet.library.equals("soundstage:stations")) {
            // Stations are answered at once from the stations library, with an empty art host and
            // no art fetch.
            Network.sendToPlayer(player, reply(packet,
                    StationsLibrary.page(packet.query), player.getUUID(), ""));
            return;
        }
        // The operator flag decides which libraries Addons.library will return for this key.
        boolean operator = IAudioReceiver.operator(player);
        Addons.Library library = Addons.library(packet.library, operator);
        // An unknown or unavailable library is answered with an empty, failed page.
        if (library == null) {
            // The failed flag is set with a total of 0 and no rows, so the client can tell a
            // failure from an empty listing.
            Network.sendToPlayer(player, new LibraryPageS2CPacket(
                    packet.pos, packet.request, true, "", 0, packet.offset, List.of()));
            return;
        }
        Requester requester = new Requester(player.getUUID(), Players.name(player), operator,
                Players.language(player));
        // The query is stripped and the page is limited to PAGE_SIZE, starting at the client's
        // offset.
        BrowseRequest request = new BrowseRequest(packet.path, packet.query.strip(), packet.offset,
                PAGE_SIZE, requester);
        CompletableFuture<Page> call = Addons.call(library.addonId(), "library",
                () -> library.provider().browse(request));
        // The call is registered before the reply is attached, so a repeat or a cancel can stop
        // it.
        asking(player.getUUID(), packet.library, call);
        // thenAccept runs only on normal completion, so a cancelled or failed call sends nothing;
        // the send itself is moved to the server thread.
        call.thenAccept(page -> level.getServer().execute(() ->
                Network.sendToPlayer(player, reply(packet, page, player.getUUID(), library,
                        requester.operator()))));
    }

    /** As {@link #reply(LibraryBrowseC2SPacket, Page, UUID, String)}, for an addon library: a
     * failed or empty listing under an unhealthy library carries its status and notice. */
    static LibraryPageS2CPacket reply(LibraryBrowseC2SPacket packet, Page page, UUID player,
                                      Addons.Library library, boolean operator) {
        // The page is shaped first, with this library's host and per-URL art fetch.
        LibraryPageS2CPacket listing = reply(packet, page, player,
                trustedHost(library), target -> artworkFetch(library, target));
        // A successful listing with rows is returned untouched, without asking for the library's
        // health.
        if (!listing.failed && !listing.rows.isEmpty()) {
            return listing;
        }
        LibraryStatus health = status(library);
        if (health.ok()) {
            return listing;
        }
        // A failed or empty listing from an unhealthy library is rebuilt with its status and the
        // operator-only notice.
        return new LibraryPageS2CPacket(listing.pos, listing.request, listing.failed,
                listing.title, listing.total, listing.offset, listing.rows,
                LibraryPageS2CPacket.status(health), notice(health, operator));
    }

    /** Shape a provider page for the wire, without any art fetch. A null page is answered
     * with an empty, failed page. */
    static LibraryPageS2CPacket reply(LibraryBrowseC2SPacket request, Page page, UUID player,
                                      String trustedHost) {
        // Every row gets AddonFetch.NONE, so art is offered with no declared headers or body.
        return reply(request, page, player, trustedHost, target -> AddonFetch.NONE);
    }

    /** Shape a provider page for the wire: cap the rows, skip invalid entries, and offer each
     * row's art through the relay with the fetch this library declared for it. */
    static LibraryPageS2CPacket reply(LibraryBrowseC2SPacket request, Page page, UUID player,
                                      String trustedHost,
                                      Function<String, AddonFetch> artworkFetch) {
        // A null page is answered the same way as an unknown library: failed, total 0, no rows.
        if (page == null) {
            return new LibraryPageS2CPacket(request.pos, request.request, true, "", 0,
                    request.offset, List.of());
        }
        List<LibraryPageS2CPacket.Row> rows = new ArrayList<>();
        // A null entry list is treated as empty, which gives a successful page with no rows.
        List<Entry> entries = page.entries() == null ? List.of() : page.entries();
        // With PAGE_SIZE at 50 the budget is 50; the 100 caps it should PAGE_SIZE grow.
        int budget = Math.min(PAGE_SIZE, 100);
        for (Entry entry : entries) {
            // Only kept rows count toward the budget, so skipped entries do not use up slots.
            if (rows.size() >= budget) {
                break;
            }
            // Entries that are null, have a missing or empty id, have an id over 256 characters,
            // or have no kind are skipped.
            if (entry == null || entry.id() == null || entry.id().isEmpty()
                    || entry.id().length() > 256 || entry.kind() == null) {
                continue;
            }
            String artKey = entry.artworkUrl() == null || entry.artworkUrl().isBlank()
                    ? "" : ArtworkRelay.offer(player, entry.artworkUrl(), trustedHost,
                    artworkFetch.apply(entry.artworkUrl()));
            // -2 marks a live entry; otherwise the duration, or -1 when unknown.
            long length = entry.live() ? -2L : Math.max(-1L, entry.durationMillis());
            // Only FOLDER entries are flagged as folders, and a blank title falls back to the id.
            rows.add(new LibraryPageS2CPacket.Row(entry.id(), entry.kind() == Kind.FOLDER,
                    text(entry.title(), entry.id()), text(entry.subtitle(), ""), length, artKey,
                    description(entry.description())));
        }
        // Any negative total is sent as -1; for example, -7 becomes -1.
        int total = page.total() < 0 ? -1 : page.total();
        return new LibraryPageS2CPacket(request.pos, request.request, false, text(page.title(), ""),
                total, request.offset, rows);
    }

    /** Strip a provider string to one clipped display line, or the fallback when blank. */
    private static String text(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        // Both line breaks become spaces and the result is clipped to 200 characters.
        String clean = value.strip().replace('\n', ' ').replace('\r', ' ');
        return clean.length() > 200 ? clean.substring(0, 200) : clean;
    }
}
