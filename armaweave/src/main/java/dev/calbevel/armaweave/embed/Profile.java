/*
 * Routes each resource load a view makes to one loader chosen by the address's scheme. The loader
 * is one of the engine's own data, about, file and blob loaders, a network loader made once from
 * the settings when the profile is built, or a scheme handler registered on the builder. The
 * builder collects handlers, a network factory, scripting and settings, and the private
 * constructor freezes them, so a built profile never changes its routing except to refuse
 * everything once closed. Every failure path in load completes with an error response instead of
 * throwing. close shuts the network loader and the handlers, each at most once, and the shared
 * offline profile ignores it.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.ImageStore;
import dev.calbevel.armaweave.load.Schemes;
import dev.calbevel.armaweave.load.Urls;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * A connection profile: which loaders a view may reach, and under what settings.
 *
 * <p>Build one with {@link #builder()}, or take {@link #offline()} for a profile with no network,
 * no scheme handlers and no scripting.
 */
public final class Profile implements ResourceLoader, AutoCloseable {

    /** This profile's image store, handed to {@link ImageStore} through {@link ImageStore#owner}. */
    private final ImageStore pictures = new ImageStore();

    /**
     * The shared profile with default settings, no handlers and no network; the static block below
     * builds it right after registering the image store accessor.
     */
    private static final Profile OFFLINE;

    /**
     * Keyed by lowercase scheme name, as Builder.handler stores them, and unmodifiable once the
     * profile is built.
     */
    private final Map<String, SchemeHandler> handlers;
    /**
     * Null when the builder was given no Network factory; load then refuses http, https, ws and
     * wss.
     */
    private final ResourceLoader network;
    /**
     * Each profile has its own, and load hands it blob: addresses directly, with no registration
     * needed.
     */
    private final BlobUrls blobUrls = new BlobUrls();
    private final Scripting scripting;
    private final ProfileSettings settings;

    /**
     * Volatile so a close on one thread is seen by load and webSockets on others; it is only ever
     * set to true, never cleared.
     */
    private volatile boolean closed;

    static {
        // Registers with ImageStore a function that returns a profile's image store; it runs
        // before OFFLINE is built, so it is in place before any profile exists.
        ImageStore.owner(p -> p.pictures);
        OFFLINE = builder().build();
    }

    private Profile(Builder b) {
        // Map.copyOf snapshots the handlers, so later calls on the same builder never reach a
        // profile already built.
        this.handlers = Map.copyOf(b.handlers);
        this.settings = b.settings;
        // The factory runs once per build, with the settings the builder holds at that moment; a
        // null result also leaves the profile without network.
        this.network = (b.network == null) ? null : b.network.loader(b.settings);
        this.scripting = b.scripting;
    }

    /** The empty profile: no network, no files, no scripting. */
    public static Profile offline() {
        return OFFLINE;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ProfileSettings settings() {
        return settings;
    }

    /** The sockets this profile may open, or {@link WebSocketLoader#REFUSED} if it has none or is closed. */
    public WebSocketLoader webSockets() {
        // Sockets are served only when the network loader also implements WebSocketLoader; a
        // loader that doesn't, a null one, or a closed profile all give REFUSED.
        return (!closed && network instanceof WebSocketLoader w) ? w : WebSocketLoader.REFUSED;
    }

    public boolean hasNetwork() {
        return network != null;
    }

    public BlobUrls blobUrls() {
        return blobUrls;
    }

    public Scripting scripting() {
        return scripting;
    }

    /**
     * Dispatches on the scheme: built-in schemes to the engine's loaders, the network schemes to
     * the network loader, anything else to the registered handler.
     */
    @Override
    public CompletableFuture<ResourceResponse> load(ResourceRequest request) {
        String url = request.url();
        // Checked before parsing, so a closed profile refuses even a malformed address with
        // UNSUPPORTED rather than INVALID_ADDRESS.
        if (closed) return done(ResourceResponse.error(url, LoadError.UNSUPPORTED,
                "The profile is closed: " + url));

        // A null scheme means the address is not absolute, and nothing below runs for it.
        String scheme = Urls.scheme(url);
        if (scheme == null) {
            return done(ResourceResponse.error(url, LoadError.INVALID_ADDRESS,
                    "Not an absolute address: " + url));
        }

        ResourceLoader loader = switch (scheme) {
            case "data" -> Schemes.DATA;
            case "about" -> Schemes.ABOUT;
            case "blob" -> blobUrls;
            // File loads pass only while fileAccess is on; when it is off, the null loader falls
            // through to the refusal below with LoadError.FILE.
            case "file" -> settings.fileAccess() ? Schemes.FILE : null;
            // Null when the profile has no network, which also leads to the refusal below.
            case "http", "https", "ws", "wss" -> network;
            // Only names outside the reserved ones above can be found here, since Builder.handler
            // rejects those.
            default -> handlers.get(scheme);
        };

        // No loader for the scheme: answer with an error response rather than completing to nothing.
        if (loader == null) {
            LoadError error = scheme.equals("file") ? LoadError.FILE : LoadError.UNSUPPORTED;
            return done(ResourceResponse.error(url, error, refusal(scheme, url)));
        }
        // Only exceptions thrown while calling load are caught here; a future the loader returns
        // and later completes exceptionally is handed on as it is.
        try {
            CompletableFuture<ResourceResponse> answer = loader.load(request);
            // A loader that returns null instead of a future still leaves its caller with a
            // completed error response.
            return answer != null ? answer :
                    done(ResourceResponse.error(url,
                            "The " + scheme + ": handler gave no answer"));
        } catch (RuntimeException e) {
            // A throwing handler becomes an error response.
            return done(ResourceResponse.error(url,
                    "The " + scheme + ": handler failed: " + e));
        }
    }

    /**
     * Closes the network loader and every scheme handler that is {@link AutoCloseable}, each once.
     * Closing the shared {@link #offline()} profile does nothing.
     */
    @Override
    public void close() {
        // The shared offline profile stays usable for every caller, and a second close on any
        // other profile returns at once.
        synchronized (this) {
            if (this == OFFLINE || closed) return;
            // Set before the loaders are closed, so loads arriving meanwhile are refused instead of
            // reaching a loader that is shutting down.
            closed = true;
        }
        // Compared by identity, so one object registered for several schemes, or as both network
        // loader and handler, is closed once, while distinct objects that are merely equal are
        // each closed.
        Set<Object> done = Collections.newSetFromMap(new IdentityHashMap<>());
        closeOnce(network, done);
        for (SchemeHandler handler : handlers.values()) closeOnce(handler, done);
    }

    public boolean closed() {
        return closed;
    }

    private static void closeOnce(Object loader, Set<Object> done) {
        // A null network loader fails the instanceof test and is skipped; the done set is
        // consulted only for closeable objects.
        if (loader instanceof AutoCloseable c && done.add(loader)) {
            try {
                c.close();
            } catch (Exception e) {
                System.getLogger("ArmaWeave").log(System.Logger.Level.WARNING,
                        "A profile's loader failed to close", e);
            }
        }
    }

    /**
     * The cases mirror the dispatch in load, so each message names the reason its scheme had no
     * loader.
     */
    private static String refusal(String scheme, String url) {
        return switch (scheme) {
            case "http", "https", "ws", "wss" ->
                    "This profile has no network loader: " + url;
            case "file" -> "File access is off in this profile: " + url;
            default -> "No handler for " + scheme + ": in this profile: " + url;
        };
    }

    private static CompletableFuture<ResourceResponse> done(ResourceResponse r) {
        return CompletableFuture.completedFuture(r);
    }

    /** Assembles a profile. */
    public static final class Builder {
        private final Map<String, SchemeHandler> handlers = new HashMap<>();
        private Network network;
        private Scripting scripting;
        private ProfileSettings settings = ProfileSettings.DEFAULT;

        private Builder() { }

        /**
         * Gives {@code scheme} its loader. The engine serves {@code data}, {@code about},
         * {@code file} and {@code blob} itself, and {@code http}, {@code https}, {@code ws} and
         * {@code wss} belong to {@link #network}; claiming any of them throws. Scheme names are
         * case-insensitive; registering twice for one scheme replaces the first.
         */
        public Builder handler(String scheme, SchemeHandler handler) {
            // Checked before the name, so a null handler fails with NullPointerException even for
            // a reserved scheme.
            Objects.requireNonNull(handler, "handler");
            // Locale.ROOT keeps the lowercasing the same under every default locale, so the stored
            // key matches the lowercase names load and the switch below compare against.
            String lower = scheme.toLowerCase(Locale.ROOT);
            // The name must parse back from Urls.scheme as exactly itself, so a string whose
            // scheme parse fails or stops short is rejected.
            if (Urls.scheme(lower + ":") == null || !lower.equals(Urls.scheme(lower + ":"))) {
                throw new IllegalArgumentException("Not a scheme name: " + scheme);
            }
            // The name is lowercased first, so "HTTP" or "Data" are refused just like their
            // lowercase forms.
            switch (lower) {
                case "http", "https", "ws", "wss" ->
                        throw new IllegalArgumentException(
                                lower + ": belongs to the network loader");
                case "data", "about", "file", "blob" ->
                        throw new IllegalArgumentException(
                                "The engine serves " + lower + ": itself");
                // put replaces an earlier handler for the same lowercase name, so registering
                // "Foo" and then "foo" keeps only the second.
                default -> handlers.put(lower, handler);
            }
            return this;
        }

        /**
         * Grants {@code http}, {@code https}, {@code ws} and {@code wss} together. Without this
         * call those schemes are refused.
         */
        public Builder network(Network network) {
            // Passing null withdraws an earlier grant.
            this.network = network;
            return this;
        }

        /** Sets the profile's scripting. */
        public Builder scripting(Scripting scripting) {
            this.scripting = scripting;
            return this;
        }

        /** The settings the profile runs under: file access, data directory, languages. */
        public Builder settings(ProfileSettings settings) {
            // Null is rejected here, so a built profile's settings are never null.
            this.settings = Objects.requireNonNull(settings, "settings");
            return this;
        }

        public Profile build() {
            return new Profile(this);
        }
    }

    /** Makes the loader for {@code http}, {@code https}, {@code ws} and {@code wss} from the profile's settings. */
    @FunctionalInterface
    public interface Network {
        /**
         * Called once, from the profile's constructor, with the settings the builder held when
         * build ran.
         */
        ResourceLoader loader(ProfileSettings settings);
    }
}
