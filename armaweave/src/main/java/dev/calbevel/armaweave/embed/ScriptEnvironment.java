/*
 * Bundles what a document's scripts run against: its URL with derived origin and storage key, the
 * traversable id, the page actor, and the fetcher, loaders, web-socket loader, client, settings,
 * blob URLs, fonts and navigable they use. Instances are immutable and built only through Builder,
 * whose defaults refuse fetches and loads and use the conservative client and default settings, so
 * a partly wired environment fails requests instead of holding nulls. The constructor derives
 * origin, storage key and streaming loader when unset, and withClient copies every field, derived
 * ones included, with only the client changed. originOf and sameOrigin compare URLs through
 * Url.parse.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.page.PageActor;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * A document's scripting environment: its identity, the origin its storage is keyed by, and the loaders, client and
 * settings its scripts work through.
 */
public final class ScriptEnvironment {

    /**
     * Refuses every fetch until a fetcher is wired.
     */
    private static final ScriptFetcher REFUSED = request -> CompletableFuture.completedFuture(ScriptResponse.failed(request.url(), 0, LoadError.UNSUPPORTED, "No fetcher: " + request.url()));

    /**
     * Refuses every load until a loader is wired.
     */
    private static final ResourceLoader NO_LOADER = request -> CompletableFuture.completedFuture(ResourceResponse.error(request.url(), LoadError.UNSUPPORTED, "No loader: " + request.url()));

    private final String url;
    private final String origin;
    private final String storageKey;
    /**
     * 0 unless set on the builder.
     */
    private final long traversable;
    private final PageActor actor;
    private final ScriptFetcher fetcher;
    private final ResourceLoader loader;
    private final ResourceLoader streamingLoader;
    private final WebSocketLoader webSockets;
    private final ScriptClient client;
    private final ViewSettings settings;
    private final BlobUrls blobUrls;
    private final DocumentFonts fonts;
    private final Navigable navigable;
    private final boolean originKeyed;
    private final boolean scriptingDisabled;

    private ScriptEnvironment(Builder b) {
        this.url = b.url;
        // An explicit origin wins; otherwise it comes from the URL, and an unparseable URL gives
        // the string "null".
        this.origin = b.origin != null ? b.origin : originOf(b.url);
        // Falls back to the origin resolved on the line above, not to b.origin, so this order is
        // required; with neither set, both fields end up as originOf(url).
        this.storageKey = b.storageKey != null ? b.storageKey : this.origin;
        this.traversable = b.traversable;
        this.actor = b.actor;
        this.fetcher = b.fetcher;
        this.loader = b.loader;
        // A missing streaming loader reuses the plain loader, which the builder never leaves null,
        // so streamingLoader() is never null.
        this.streamingLoader = b.streamingLoader != null ? b.streamingLoader : b.loader;
        this.webSockets = b.webSockets;
        this.client = b.client;
        this.settings = b.settings;
        this.blobUrls = b.blobUrls;
        this.fonts = b.fonts;
        this.navigable = b.navigable;
        this.originKeyed = b.originKeyed;
        this.scriptingDisabled = b.scriptingDisabled;
    }

    /**
     * The origin of a URL.
     *
     * @param url the URL
     * @return the origin, or {@code "null"} when unparseable
     */
    public static String originOf(String url) {
        Url u = Url.parse(url);
        // A null from Url.parse marks an unparseable URL, reported as the literal origin "null".
        return u == null ? "null" : u.origin();
    }

    /**
     * Whether two URLs share an origin.
     *
     * @param first a URL
     * @param second another URL
     * @return true when the first has a non-{@code "null"} origin equal to the second's
     */
    public static boolean sameOrigin(String first, String second) {
        var origin = originOf(first);
        // A "null" origin never matches, so two unparseable URLs are not same-origin even though
        // both map to the same string.
        return !origin.equals("null") && origin.equals(originOf(second));
    }

    /**
     * Start building an environment for a document.
     *
     * @param url the document's URL
     * @param actor the actor
     * @return the builder
     */
    public static Builder builder(String url, PageActor actor) {
        return new Builder(url, actor);
    }

    /**
     * The document's URL.
     *
     * @return the document URL
     */
    public String url() {
        return url;
    }

    /**
     * The origin of the document; derived from the URL unless set explicitly.
     *
     * @return the origin
     */
    public String origin() {
        return origin;
    }

    /**
     * The key origin storage is kept under; the origin unless set explicitly.
     *
     * @return the storage key
     */
    public String storageKey() {
        return storageKey;
    }

    /**
     * The id of the traversable the document lives under.
     *
     * @return the traversable id
     */
    public long traversable() {
        return traversable;
    }

    /**
     * A copy of this environment with the client swapped.
     *
     * @param client the replacement client
     * @return a copy of this environment with the given client
     */
    public ScriptEnvironment withClient(ScriptClient client) {
        // Passes the resolved origin, storage key and streaming loader so the copy does not derive
        // them again, and passes the same BlobUrls, fonts, navigable and other objects, so the
        // copy shares them with this environment. A null client throws in Builder.client.
        return builder(url, actor).origin(origin).storageKey(storageKey).traversable(traversable).fetcher(fetcher).loader(loader).streamingLoader(streamingLoader).webSockets(webSockets).client(client).settings(settings).blobUrls(blobUrls).fonts(fonts).navigable(navigable).originKeyed(originKeyed).scriptingDisabled(scriptingDisabled).build();
    }

    /**
     * Whether the document's agent is keyed by its origin.
     *
     * @return whether the origin is keyed
     */
    public boolean originKeyed() {
        return originKeyed;
    }

    /**
     * Whether scripting was disabled for the document.
     *
     * @return whether scripting is disabled
     */
    public boolean scriptingDisabled() {
        return scriptingDisabled;
    }

    public PageActor actor() {
        return actor;
    }

    public ScriptFetcher fetcher() {
        return fetcher;
    }

    public ResourceLoader loader() {
        return loader;
    }

    /**
     * The loader for streamed reads.
     *
     * @return the streaming loader (the plain loader when none is wired)
     */
    public ResourceLoader streamingLoader() {
        return streamingLoader;
    }

    public WebSocketLoader webSockets() {
        return webSockets;
    }

    public ScriptClient client() {
        return client;
    }

    public ViewSettings settings() {
        return settings;
    }

    public BlobUrls blobUrls() {
        return blobUrls;
    }

    public DocumentFonts fonts() {
        return fonts;
    }

    /**
     * The navigable hosting the document.
     *
     * @return the navigable, or {@code null} when none was set
     */
    public Navigable navigable() {
        return navigable;
    }

    /**
     * Builder for {@link ScriptEnvironment}.
     */
    public static final class Builder {

        private final String url;
        private final PageActor actor;
        private String origin;
        private String storageKey;
        private long traversable;
        /**
         * Default fetcher answers every request with a status-0 UNSUPPORTED failure naming the
         * URL.
         */
        private ScriptFetcher fetcher = REFUSED;
        /**
         * Default loader answers every load with an UNSUPPORTED ResourceResponse error naming the
         * URL.
         */
        private ResourceLoader loader = NO_LOADER;
        /**
         * Left null unless set; the constructor then falls back to the plain loader.
         */
        private ResourceLoader streamingLoader;
        private WebSocketLoader webSockets = WebSocketLoader.REFUSED;
        private ScriptClient client = ScriptClient.NONE;
        private ViewSettings settings = ViewSettings.DEFAULT;
        /**
         * A fresh BlobUrls per builder, so separately built environments do not share blob URLs
         * unless one is passed in.
         */
        private BlobUrls blobUrls = new BlobUrls();
        private DocumentFonts fonts = DocumentFonts.NONE;
        /**
         * May stay null, and navigable() then returns null.
         */
        private Navigable navigable;
        private boolean originKeyed;
        private boolean scriptingDisabled;

        /**
         * The URL and actor are the only required inputs; everything else has a default.
         */
        private Builder(String url, PageActor actor) {
            this.url = Objects.requireNonNull(url, "url");
            this.actor = Objects.requireNonNull(actor, "actor");
        }

        /**
         * Null means derive at build time: the origin from the URL, and the storage key from the
         * origin.
         */
        public Builder origin(String origin) { this.origin = origin; return this; }

        public Builder storageKey(String storageKey) { this.storageKey = storageKey; return this; }

        public Builder traversable(long traversable) { this.traversable = traversable; return this; }

        /**
         * The wired collaborators reject null, so their defaults can be replaced but never
         * cleared.
         */
        public Builder fetcher(ScriptFetcher fetcher) { this.fetcher = Objects.requireNonNull(fetcher, "fetcher"); return this; }

        public Builder loader(ResourceLoader loader) { this.loader = Objects.requireNonNull(loader, "loader"); return this; }

        public Builder streamingLoader(ResourceLoader streamingLoader) { this.streamingLoader = Objects.requireNonNull(streamingLoader, "loader"); return this; }

        public Builder webSockets(WebSocketLoader webSockets) { this.webSockets = Objects.requireNonNull(webSockets, "loader"); return this; }

        public Builder client(ScriptClient client) { this.client = Objects.requireNonNull(client, "client"); return this; }

        public Builder settings(ViewSettings settings) { this.settings = Objects.requireNonNull(settings, "settings"); return this; }

        public Builder blobUrls(BlobUrls blobUrls) { this.blobUrls = Objects.requireNonNull(blobUrls, "blobUrls"); return this; }

        public Builder fonts(DocumentFonts fonts) { this.fonts = Objects.requireNonNull(fonts, "fonts"); return this; }

        public Builder navigable(Navigable navigable) { this.navigable = navigable; return this; }

        public Builder originKeyed(boolean originKeyed) { this.originKeyed = originKeyed; return this; }

        public Builder scriptingDisabled(boolean scriptingDisabled) { this.scriptingDisabled = scriptingDisabled; return this; }

        public ScriptEnvironment build() {
            return new ScriptEnvironment(this);
        }
    }
}
