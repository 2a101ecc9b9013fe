/*
 * Connects one view of the engine's frame tree to its page, its surface and its navigation. The
 * view is either a root view or a child frame. Public View calls must run on the host thread. From
 * other threads, `here`, `asked` and `close` re-run the same call on the engine's loop. Most
 * actions are then queued onto the host through `later`, which counts them in `queued` so that
 * `loading` also covers navigations that have not started yet. Child frames go through the
 * FrameHost callbacks in the order create, attach, started, changed, detached, and they share the
 * top view's session history, client and executor. Page data comes back through `received`, and
 * zoom-dependent state is kept so it can be re-sent in host units when the zoom changes.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.bind.Actions;
import dev.calbevel.armaweave.data.ActionCall;
import dev.calbevel.armaweave.data.BindWrite;
import dev.calbevel.armaweave.data.ClipboardWrite;
import dev.calbevel.armaweave.data.Data;
import dev.calbevel.armaweave.data.FindResult;
import dev.calbevel.armaweave.data.FormEntry;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.HostCommand;
import dev.calbevel.armaweave.data.IconLink;
import dev.calbevel.armaweave.data.NavigationCommand;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.data.ReadPlan;
import dev.calbevel.armaweave.data.Snapshot;
import dev.calbevel.armaweave.data.Viewport;
import dev.calbevel.armaweave.embed.AppPage;
import dev.calbevel.armaweave.embed.Capture;
import dev.calbevel.armaweave.embed.EditCommand;
import dev.calbevel.armaweave.embed.ElementBox;
import dev.calbevel.armaweave.embed.ElementHit;
import dev.calbevel.armaweave.embed.FindOptions;
import dev.calbevel.armaweave.embed.FocusedElement;
import dev.calbevel.armaweave.embed.FrameInfo;
import dev.calbevel.armaweave.embed.History;
import dev.calbevel.armaweave.embed.HitTestResult;
import dev.calbevel.armaweave.embed.HostLoop;
import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.embed.NavigationParams;
import dev.calbevel.armaweave.embed.NavigationRequest;
import dev.calbevel.armaweave.embed.PrintedDocument;
import dev.calbevel.armaweave.embed.Profile;
import dev.calbevel.armaweave.embed.RequestHandler;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.Scripting;
import dev.calbevel.armaweave.embed.ScrollIntoViewOptions;
import dev.calbevel.armaweave.embed.ScrollOffset;
import dev.calbevel.armaweave.embed.TextInputState;
import dev.calbevel.armaweave.embed.TranslationTable;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.embed.ViewClient;
import dev.calbevel.armaweave.embed.ViewSettings;
import dev.calbevel.armaweave.embed.WindowGeometry;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.ScriptHook;
import dev.calbevel.armaweave.input.InputEvent;
import dev.calbevel.armaweave.input.KeyChords;
import dev.calbevel.armaweave.load.Urls;
import dev.calbevel.armaweave.page.PageExecutor;
import dev.calbevel.armaweave.page.PageView;
import dev.calbevel.armaweave.page.ParseCache;
import dev.calbevel.armaweave.page.PointHits;
import dev.calbevel.armaweave.page.ShownDocument;
import dev.calbevel.armaweave.page.WakeTimer;
import dev.calbevel.armaweave.print.PrintOptions;
import dev.calbevel.armaweave.print.PrintSource;
import dev.calbevel.armaweave.text.Fonts;

import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.UnaryOperator;

/**
 * A view hosted by the engine: a root view or a frame inside one, with its page, surface and navigation.
 * Public calls run on the host thread; calls from other threads are re-entered on the engine's loop.
 */
final class HostedView implements View, FrameHost {
    /**
     * Shared by every view; used for failed script closes, failed actions and layer documents that
     * could not be parsed.
     */
    private static final System.Logger LOG = System.getLogger("ArmaWeave");
    /**
     * Gives each view a process-wide id that is unique and starts at 1, because incrementAndGet
     * runs before the first value is read.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    /**
     * Every host-thread check in `check`, `here` and `asked` goes through this object.
     */
    private final HostThread host;
    private final Surfaces engine;
    private final String name;
    private final Profile profile;
    /**
     * The client exactly as it was given; calls are dispatched through `front`, and child frames
     * reuse both.
     */
    private final ViewClient client;
    /** The client as wrapped for dispatch. */
    private final ViewClient front;

    /** Dispatches calls to the wrapped client. */
    private final ClientDispatch calls;

    /**
     * Built in the constructor; `page` is taken from it, so the page always belongs to this
     * surface.
     */
    private final HostedSurface surface;
    private final PageView page;
    /** Published layer records; layer 0 is the main layer. */
    final ViewLayers layers;
    /**
     * Also passed to every `Page.Source` built by `source` and `viewed`, so requests from a whole
     * frame tree carry the top view's id.
     */
    private final int id = IDS.incrementAndGet();
    /**
     * The `Hook` instance; `source` and `viewed` attach it to each document source, so resource
     * traffic from this view comes back through it.
     */
    private final RequestHandler hook;
    /**
     * Volatile because the Hook callbacks, loop tasks and page callbacks read it from other
     * threads before they touch the view.
     */
    private volatile boolean closed;
    /** The document's encoding. */
    private volatile Charset documentCharset;

    /** Number of {@link #later} tasks posted to the host and not yet run. */
    private int queued;

    /**
     * Created last in the constructor, because it needs `this` to be fully built apart from
     * itself.
     */
    private final Navigation navigation;

    // --- frames ---

    private final HostedView parent;
    /** Identity, tree position and name of this frame; null for a root view. */
    private final FrameInfo frame;
    /**
     * This view's node in the navigable tree, linked to the parent's node. Sandbox checks and
     * target-name lookup read it.
     */
    private final FrameNavigable navigable;
    /** Attached child frames, keyed by frame id. */
    private final Map<Integer, HostedView> frames = new LinkedHashMap<>();
    /** Child frames created but not yet attached, keyed by frame id. */
    private final Map<Integer, HostedView> made = new ConcurrentHashMap<>();

    /** Navigables of child frames, keyed by frame id. */
    private final Map<Integer, FrameNavigable> navigables = new ConcurrentHashMap<>();
    /** Whether this frame comes from an element other than an iframe. */
    private final boolean object;
    /**
     * The last placement given by the container. `applySettings` re-derives settings only for
     * frames where this is non-null.
     */
    private FrameHost.Subframe placed;
    /** Whether the container has given this frame a placement. */
    private boolean sized;
    /** The element's starting {src, srcdoc}; a change after it navigates the frame. */
    private String[] startedSrc;
    /** Whether the last install showed an application on the main layer. */
    private boolean appShown;
    /** Whether any model has been shown on the main layer. */
    private boolean modelShown;
    /**
     * Volatile so that off-thread readers such as `fonts` during parsing see the latest settings.
     * Child frames get derived settings through `place`.
     */
    private volatile ViewSettings settings = ViewSettings.DEFAULT;
    /**
     * Only the top view's copy is ever read or written; a frame's own copy stays NONE.
     */
    private volatile WindowGeometry window = WindowGeometry.NONE;
    /**
     * Only the top view's instance is used, through `progress`, even when a frame reports.
     */
    private final LoadProgress loadProgress = new LoadProgress();

    /** After a consumed key press the matching text event is dropped too. */
    private boolean dropText;
    /**
     * Starts true, so the first `focus(true)` returns early without telling the page.
     */
    private volatile boolean focused = true;
    private volatile boolean visible = true;
    /**
     * Holds width and height divided by the zoom, and scale times the zoom. The value {0, 0, 1}
     * before the first resize makes every child report `sized()` as true.
     */
    private volatile float[] viewportSize = {0, 0, 1};
    /** Last host metrics: width, height, scale. */
    private volatile float[] hostViewport;
    /** Class of the last shown model that is not a snapshot. */
    private volatile Class<?> modelType;
    /** Latest model held back while the surface is hidden. */
    private Object held;
    /**
     * Set on the first `activated`; before that, `whenShown` parks tasks in `afterShown`.
     */
    private boolean shownOnce;
    private final List<Runnable> afterShown = new ArrayList<>();
    /** Latest text-input state, re-sent when the zoom changes. */
    private TextInputState textInput;

    /** Latest drag rectangles, re-sent when the zoom changes. */
    private float[] dragRects;

    /** Latest regions, re-sent when the zoom changes. */
    private final Map<String, HostCommand.Region> regions = new LinkedHashMap<>();

    /** The current document's scripts. */
    private volatile AutoCloseable scripts;

    /** Whether an initial document was opened for this view. */
    private volatile boolean initialOpened;
    /**
     * Resources handed along with the current parsed page. `letGoHanded` swaps them and `handed`
     * answers requests from them.
     */
    private volatile dev.calbevel.armaweave.Page.Handed handed;

    /** Root view - loads nothing until {@link #navigate} is called. */
    HostedView(Surfaces engine, String name, RasterBackend backend, Profile profile, ViewClient client,
               UnaryOperator<ViewClient> front, boolean pictures, PageExecutor own) {
        // When the caller supplies its own executor the surface is told it owns it; otherwise the
        // engine's shared executor is used and is not owned.
        this(engine, null, name, null, "", backend, profile, client, front.apply(client), pictures,
                own != null ? own : engine.executor(), own != null);
    }

    /** Child frame: shares the parent's backend, client and executor. */
    HostedView(Surfaces engine, HostedView parent, String name, FrameHost.Subframe sf, String key) {
        // A child takes the parent's backend and the document profile of the parent's navigation.
        // It reuses the parent's client and dispatch wrapper, and it keeps pictures only if the
        // parent's surface has an image loader.
        this(engine, parent, name, sf, key, parent.surface.backend(), parent.navigation.documentProfile(),
                parent.client, parent.front, parent.surface.images != null, parent.surface.executor(), false);
    }

    private HostedView(Surfaces engine, HostedView parent, String name, FrameHost.Subframe sf, String key,
                       RasterBackend backend, Profile profile, ViewClient client, ViewClient front, boolean pictures,
                       PageExecutor executor, boolean ownsExecutor) {
        host = engine.host();
        this.engine = engine;
        this.name = name;
        this.parent = parent;
        var frameName = sf == null || sf.name() == null ? "" : sf.name();
        // Frames directly under a root view record parent id 0, because the root has no FrameInfo.
        frame = parent == null ? null : new FrameInfo(id, parent.frame == null ? 0 : parent.frame.id(), frameName);
        // Any container tag other than "iframe" counts as an object frame. Such a frame gets no
        // initial about:blank document and does get an "error" event when it fails.
        object = sf != null && !sf.tag().equals("iframe");
        // The navigable is linked to the parent's navigable; the container element is passed only
        // when it is an Element.
        navigable = new FrameNavigable(parent == null ? null : parent.navigable,
                sf != null && sf.element() instanceof Element el ? el : null);
        navigable.targetName(frameName);
        navigable.view(this);
        this.profile = Objects.requireNonNull(profile, "profile");
        this.client = Objects.requireNonNull(client, "client");
        this.front = Objects.requireNonNull(front, "front");
        // All client traffic from this view, such as progress, clipboard and commands, goes
        // through this dispatcher over `front`.
        calls = new ClientDispatch(this, front);
        hook = new Hook();
        surface = new HostedSurface(engine, this, name, backend, pictures, executor, ownsExecutor);
        page = surface.page();
        // Page activations are reported against this view's navigable.
        page.onActivation(now -> Activations.notified(navigable, now));
        if (parent != null) {
            // A child frame's page joins the parent's page actor agent.
            page.actor().joinAgent(parent.page.actor());
        }
        page.tabAsksHost();
        layers = new ViewLayers(host, page);
        // Gives the page the `viewed` function, so sources it builds are tagged with this view's
        // hook and the top id.
        page.viewed(this::viewed);
        // A child shares the top view's session history.
        navigation = new Navigation(this,
                parent == null ? new SessionHistory() : parent.top().navigation.sessionHistory(), key);
    }

    /** Page hooks: resource requests go to the client; request progress is reported on the host. */
    private final class Hook implements RequestHandler, dev.calbevel.armaweave.Page.Watch {
        /**
         * Returns null, not a future, when the client has no request handler.
         */
        @Override
        public CompletableFuture<ResourceResponse> onResource(ResourceRequest request) {
            RequestHandler h = front.requests();
            return h == null ? null : h.onResource(request);
        }

        @Override
        public void asking(ResourceRequest request) {
            // Each request start is counted on the host against the top view's progress, so frame
            // requests also move the root's progress bar.
            if (!closed) surface.toHost(() -> progress(LoadProgress::asked));
        }

        @Override
        public void answered(ResourceRequest request, ResourceResponse response, Throwable failure) {
            // The resource report and the progress step run together on the host, in that order,
            // unless the view has closed.
            if (closed) return;
            surface.toHost(() -> {
                calls.resourceLoaded(request, response, failure);
                progress(LoadProgress::answered);
            });
        }
    }

    /**
     * Reports a load milestone of the top view.
     *
     * @param step computes the progress value, or {@code -1} to report nothing
     */
    void progress(ToDoubleFunction<LoadProgress> step) {
        // The counter always lives on the top view. A step that returns -1 reports nothing, and a
        // closed top reports nothing either. For example, if `LoadProgress::answered` yields 0.5,
        // the top client gets `loadProgress(0.5)`.
        var top = top();
        double v = step.applyAsDouble(top.loadProgress);
        if (v != -1 && !top.closed) top.calls.loadProgress(v);
    }

    private void check(String what) {
        // The thread check runs before the closed check, so a call from the wrong thread fails for
        // that reason even when the view is also closed.
        host.check(what);
        if (closed) throw new IllegalStateException("view '" + name + "' is closed: " + what);
    }

    /** Returns true on the host thread; elsewhere re-enters the call on the engine's loop and returns false. */
    private boolean here(String what, Runnable again) {
        // On the host thread the call proceeds after `check`. Elsewhere the same call is posted to
        // the loop and false is returned, so the caller returns at once. The re-run enters `here`
        // again and is dropped if the view closed in the meantime.
        if (host.isCurrent()) {
            check(what);
            return true;
        }
        HostLoop loop = engine.loop();
        if (loop == null) host.check(what);
        loop.execute(() -> { if (!closed) again.run(); });
        return false;
    }

    // --- View surface ---

    @Override
    public String name() {
        return name;
    }

    @Override
    public HostedSurface surface() {
        return surface;
    }

    @Override
    public Profile profile() {
        return profile;
    }

    @Override
    public ViewClient client() {
        return client;
    }

    @Override
    public int id() {
        return id;
    }

    @Override
    public void navigate(String url) {
        navigate(NavigationParams.get(url));
    }

    @Override
    public void navigate(NavigationParams params) {
        // Off the host thread this returns at once, and the null check happens only on the re-run.
        if (!here("View.navigate", () -> navigate(params))) return;
        Objects.requireNonNull(params, "params");
        // Queued instead of run inline, so the navigation starts on a later host task and
        // `loading()` already reports true.
        later(() -> navigation.navigate(params, NavigationRequest.Cause.HOST));
    }

    @Override
    public void loadHtml(String html, String baseUrl) {
        loadHtml(html, baseUrl, Map.of());
    }

    @Override
    public void loadHtml(String html, String baseUrl, Map<String, String> headers) {
        if (!here("View.loadHtml", () -> loadHtml(html, baseUrl, headers))) return;
        Objects.requireNonNull(html, "html");
        // Header names are normalised here, on the host, before the copy is captured by the queued
        // task.
        var served = lowerCase(headers);
        later(() -> navigation.loadHtml(html, baseUrl, served));
    }

    /** Header names lower-cased for case-insensitive lookup. */
    private static Map<String, String> lowerCase(Map<String, String> headers) {
        // For example, {"Content-Type": "text/html"} becomes {"content-type": "text/html"}. When
        // two names differ only in case, the last one visited overwrites the other. A null value
        // makes `Map.copyOf` throw.
        if (headers == null || headers.isEmpty()) return Map.of();
        var out = new HashMap<String, String>();
        headers.forEach((k, v) -> out.put(k.toLowerCase(Locale.ROOT), v));
        return Map.copyOf(out);
    }

    @Override
    public void show(AppPage app) {
        if (!here("View.show", () -> show(app))) return;
        Objects.requireNonNull(app, "app");
        // Showing an application page is a navigation too, so it goes through the same queue.
        later(() -> navigation.show(app));
    }

    @Override
    public void back() {
        go(-1);
    }

    @Override
    public void forward() {
        go(+1);
    }

    @Override
    public void go(int delta) {
        if (!here("View.go", () -> go(delta))) return;
        // The delta is passed through unchanged; -1 and +1 come from `back` and `forward`.
        later(() -> navigation.go(delta));
    }

    @Override
    public void reload() {
        if (!here("View.reload", this::reload)) return;
        later(navigation::reload);
    }

    @Override
    public void stop() {
        if (!here("View.stop", this::stop)) return;
        later(navigation::stop);
    }

    @Override
    public History history() {
        // Read synchronously on the host; these getters do not re-enter from other threads and
        // fail through `check` instead.
        check("View.history");
        return navigation.history();
    }

    @Override
    public String address() {
        check("View.address");
        return navigation.address();
    }

    @Override
    public String title() {
        check("View.title");
        return navigation.title();
    }

    @Override
    public boolean loading() {
        check("View.loading");
        // True while a queued navigation has not run, or while this view or any descendant frame
        // is loading.
        return queued > 0 || treeLoading();
    }

    /** Navigation with an explicit cause, queued like a host navigation. */
    void navigate(NavigationParams params, NavigationRequest.Cause cause) {
        // Used by internal callers that are already on the host; unlike the public `navigate`, it
        // does not re-enter from other threads.
        check("View.navigate");
        later(() -> navigation.navigate(params, cause));
    }

    /** Whether a queued navigation task has yet to run. */
    boolean navigationQueued() {
        return queued > 0;
    }

    /** Posts a task to the host, counted in {@link #queued}; skipped once the view is closed. */
    private void later(Runnable task) {
        // The count rises before posting and falls when the task runs, even if the view has
        // closed, so it stays balanced. `wanted` asks the surface to run so the posted task is
        // picked up.
        queued++;
        surface.toHost(() -> {
            queued--;
            if (!closed) task.run();
        });
        surface.wanted();
    }

    // --- navigation internals ---

    void prebuilt(ParseCache.Parsed parsed) {
        // The check names differ from the method names; only the check text and the queueing
        // behaviour matter here.
        check("ViewInternals.show");
        later(() -> navigation.prebuilt(parsed));
    }

    void live(dev.calbevel.armaweave.Page.Source source, String contentType, String html,
              ScriptHook hook, boolean scripting) {
        check("ViewInternals.loadLive");
        later(() -> navigation.live(source, contentType, html, hook, scripting));
    }

    PageView page() {
        return page;
    }

    Navigation navigation() {
        return navigation;
    }

    ClientDispatch calls() {
        return calls;
    }

    Surfaces engine() {
        return engine;
    }

    /** Root of the frame tree. */
    HostedView top() {
        // Walks parent links to the root, so for a root view this is the view itself.
        var v = this;
        while (v.parent != null) v = v.parent;
        return v;
    }

    /** The frame that embeds this one; null for a root view. */
    HostedView parentView() {
        return parent;
    }

    Charset documentCharset() {
        return documentCharset;
    }

    void documentCharset(Charset charset) {
        documentCharset = charset;
    }

    /** Whether this view is a frame rather than a root view. */
    boolean isFrame() {
        return parent != null;
    }

    /** Whether this frame has a size: always for a root view, or when the parent has no viewport yet. */
    boolean sized() {
        // For example, while the parent's viewport is still {0, 0, 1}, a child counts as sized
        // even before the container has placed it.
        return parent == null || sized || parent.viewportSize[0] <= 0 || parent.viewportSize[1] <= 0;
    }

    FrameNavigable navigable() {
        return navigable;
    }

    /** The frame's identity in the frame tree; null for a root view. */
    FrameInfo frameInfo() {
        return frame;
    }

    void targetName(String name) {
        navigable.targetName(name);
    }

    /** Frames embedded in this view. */
    List<View> frameViews() {
        return List.copyOf(frames.values());
    }

    /** Resolves with the shown document, its settings and the shown documents of its live frames, for printing. */
    CompletableFuture<PrintSource> shown() {
        // The settings are read once, so every print source in the tree uses the values current at
        // the time of the call.
        ViewSettings s = settings;
        var doc = page.query(PageView::shown);
        Map<Integer, CompletableFuture<PrintSource>> kids = new LinkedHashMap<>();
        for (var e : frames.entrySet()) {
            // Each live child resolves its own subtree recursively; closed children are left out.
            if (!e.getValue().closed) kids.put(e.getKey(), e.getValue().shown());
        }
        List<CompletableFuture<?>> all = new ArrayList<>(kids.values());
        all.add(doc);
        // The result waits for this page and all children. A null shown document yields null. A
        // child is attached only when this document maps its frame id to an element and the child
        // itself produced a source.
        return CompletableFuture.allOf(all.toArray(CompletableFuture[]::new)).thenApply(x -> {
            ShownDocument d = doc.join();
            if (d == null) return null;
            Map<Element, PrintSource> framed = new IdentityHashMap<>();
            for (var e : kids.entrySet()) {
                Element el = d.frames().get(e.getKey());
                var child = e.getValue().join();
                if (el != null && child != null) framed.put(el, child);
            }
            return new PrintSource(d, s, framed);
        });
    }

    /** Visits each attached child frame. */
    void eachFrame(Consumer<HostedView> each) {
        for (HostedView f : List.copyOf(frames.values())) each.accept(f);
    }

    /** Whether this frame or any descendant is still loading. */
    boolean treeLoading() {
        if (navigation.loading()) return true;
        for (HostedView f : frames.values()) if (f.treeLoading()) return true;
        return false;
    }

    /** Names what this frame and its children are still waiting on. */
    String loadWhy() {
        // Produces text such as "navigation queued; url loading: reason ... [frame 7: ...]", with
        // children in brackets after their parent. `trim` drops the trailing space.
        StringBuilder out = new StringBuilder();
        if (queued > 0) out.append("navigation queued; ");
        if (navigation.loading()) {
            out.append(navigation.address()).append(" loading: ").append(navigation.why());
            if (!sized()) out.append("frame not sized; ");
            // Picture loading is mentioned only while the navigation is loading.
            if (surface.picturesLoading()) {
                out.append(surface.images.loadingWhy())
                        .append(surface.framePicturesUnasked() ? ", newest frame names pictures not asked for" : "")
                        .append("; ");
            }
            out.append(pageWhy());
        }
        for (var e : frames.entrySet()) {
            String inner = e.getValue().loadWhy();
            if (!inner.isEmpty()) out.append(" [frame ").append(e.getKey()).append(": ").append(inner).append(']');
        }
        return out.toString().trim();
    }

    /** The page's own account of what it waits on, waiting at most a second for it. */
    private String pageWhy() {
        try {
            // This blocks the caller for up to one second. A timeout or any other failure yields
            // "page does not answer", and an empty answer is reported as "page holds nothing".
            String why = page.query(PageView::loadWhy).get(1, TimeUnit.SECONDS);
            return why.isEmpty() ? "page holds nothing" : why;
        } catch (Exception e) {
            return "page does not answer";
        }
    }

    /** Whether every embedded frame has finished loading. */
    boolean framesLoaded() {
        // Checks only direct children, unlike `treeLoading`, which recurses.
        for (HostedView f : frames.values()) if (f.navigation.loading()) return false;
        return true;
    }

    /** Finds a target by name in this tree, then in other root views of the same profile; null when none. */
    HostedView findTarget(String target, NavigationSource source) {
        // The search starts at the top of this tree, not at this frame. It then tries other root
        // views that are not closed and use the same Profile instance. The first match wins.
        HostedView top = top();
        HostedView found = top.named(target, source);
        if (found != null) return found;
        for (HostedSurface s : engine.surfaces()) {
            HostedView other = s.owner;
            if (other != top && other.parent == null && !other.navigable.closed()
                    && other.profile == profile) {
                found = other.named(target, source);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view in this subtree carrying the name that {@code source} may navigate. */
    private HostedView named(String target, NavigationSource source) {
        // The search is depth-first: this view first, then attached frames, then frames made but
        // not yet attached. A name matches only if the sandbox lets `source` navigate it.
        if (navigable.targetName().equals(target)
                && Sandbox.allowed(source, navigable, null)) return this;
        for (HostedView f : frames.values()) {
            HostedView found = f.named(target, source);
            if (found != null) return found;
        }
        for (HostedView f : made.values()) {
            HostedView found = f.named(target, source);
            if (found != null) return found;
        }
        return null;
    }

    /** This frame loaded: fires the container's load event if asked and lets the parent's navigation poll. */
    void frameLoaded(boolean event) {
        // Nothing happens for a root view or once the parent has closed. Polling lets a parent
        // load that waits on its frames finish.
        if (parent == null || parent.closed) return;
        if (event) parent.surface.frameEvent(surface, "load");
        parent.navigation.poll();
    }

    /** This frame failed: an object container gets an error event, and the parent's navigation polls. */
    void frameFailed() {
        if (parent == null || parent.closed) return;
        // Only object frames fire "error"; an iframe failure just makes the parent poll.
        if (object) parent.surface.frameEvent(surface, "error");
        parent.navigation.poll();
    }

    boolean objectFrame() {
        return object;
    }

    /** This frame settled without a load event; the parent's navigation polls. */
    void frameSettled() {
        if (parent == null || parent.closed) return;
        parent.navigation.poll();
    }

    @Override
    public boolean create(FrameHost.Subframe sf) {
        // For example, layer 0 ordinal 3 gives "3" and layer 2 ordinal 1 gives "@2.1". The key is
        // this view's key plus "/" plus that text. Under a root it becomes "/3", because the
        // root's key is blank.
        if (closed) return false;
        String place = sf.layer() == 0 ? Integer.toString(sf.ordinal())
                : ("@" + sf.layer() + "." + sf.ordinal());
        // If a sibling already uses the key, the frame id is appended, so a second "3" with id 17
        // becomes "3#17". This keeps session-history keys unique.
        if (holdsPlace(navigationKey() + "/" + place)) place = place + "#" + sf.id();
        var child = engine.frame(this, name + "/frame" + sf.id(), sf, navigationKey() + "/" + place);
        // The child is parked in `made` until `attach`; `named` and `holdsPlace` already see it
        // there.
        made.put(sf.id(), child);
        navigables.put(sf.id(), child.navigable);
        // The child gets the parent's settings as they are for now; `place` replaces them with
        // derived ones at attach.
        child.settings = settings;
        navigable.opened(child.navigable);
        // Only iframes open an initial about:blank document. The return value is false when none
        // was opened, which happens for object frames and when the profile has no scripting.
        if (!child.object) child.openInitialDocument(sf.parentUrl(), fonts());
        return child.initialOpened;
    }

    @Override
    public FrameHost.Child attach(FrameHost.Subframe sf) {
        // An id that is unknown or already attached yields null. If this view closed in between,
        // the parked child is closed instead of attached.
        var child = made.remove(sf.id());
        if (child == null) return null;
        if (closed) {
            child.close();
            return null;
        }
        engine.register(child);
        frames.put(sf.id(), child);
        // A frame attached while the top view is hidden starts hidden, to match its siblings.
        if (!top().visible) child.pageShown(false);
        child.place(sf, resolved());
        return FrameHost.Child.page(child.surface);
    }

    @Override
    public void changed(FrameHost.Subframe sf) {
        // Only attached, open frames are re-placed; a frame still in `made` is ignored.
        var child = frames.get(sf.id());
        if (child == null || child.closed) return;
        child.place(sf, resolved());
        // A changed src or srcdoc after the frame started navigates it.
        if (child.startedSrc != null && (!Objects.equals(sf.src(), child.startedSrc[0])
                || !Objects.equals(sf.srcdoc(), child.startedSrc[1]))) {
            child.startedSrc = new String[] { sf.src(), sf.srcdoc() };
            child.navigation.frameAttributes(sf.src(), sf.srcdoc(), navigation.address());
        }
    }

    /** Applies the container's placement and derives this frame's settings from the parent's. */
    private void place(FrameHost.Subframe sf, ViewSettings parentSettings) {
        // `sized` becomes true the first time the container reports a placement, and it is never
        // reset afterwards.
        placed = sf;
        if (sf.placed()) sized = true;
        // A frame does not inherit the parent's zoom, window state or background. It keeps the
        // other parent settings, with scrollbars and colour scheme taken from the container.
        settings(parentSettings.toBuilder().zoom(1).window(ViewSettings.WindowState.NONE)
                .background(0)
                .viewportScrollbars(sf.scrolling())
                .colorScheme(sf.preferDark() ? ViewSettings.ColorScheme.DARK : ViewSettings.ColorScheme.LIGHT)
                .build());
        page.embedder(sf.dark());
    }

    @Override
    public void started(FrameHost.Subframe sf, FrameHost.Child made) {
        var child = frames.get(sf.id());
        if (child == null || child.closed) return;
        // Records the starting src and srcdoc that `changed` compares against later; any
        // difference after this point navigates the frame.
        child.startedSrc = new String[] { sf.src(), sf.srcdoc() };
        child.navigation.startFrame(sf.src(), sf.srcdoc(), navigation.address());
    }

    @Override
    public void destroying(int id) {
        // This only marks the navigable as closing; the view itself stays until `detached`.
        FrameNavigable n = navigables.get(id);
        if (n != null) n.closing();
    }

    @Override
    public void detached(FrameHost.Subframe sf) {
        // The navigable entry is removed even when the frame was never attached.
        navigables.remove(sf.id());
        var child = frames.remove(sf.id());
        if (child == null) child = made.remove(sf.id());
        if (child == null) return;
        navigable.removed(child.navigable);
        // The child's session-history entries are dropped before it closes. The parent's
        // navigation then polls, so a load that was waiting on this frame can finish.
        navigation.sessionHistory().forget(child.navigation.key());
        child.close();
        navigation.poll();
    }

    /** Whether a child frame already uses this navigation key. */
    private boolean holdsPlace(String key) {
        // Checks both attached frames and frames made but not yet attached, so two pending
        // siblings cannot share a key.
        for (HostedView f : frames.values()) if (f.navigation.key().equals(key)) return true;
        for (HostedView f : made.values()) if (f.navigation.key().equals(key)) return true;
        return false;
    }

    /** This frame's navigation key; blank at the root. */
    private String navigationKey() {
        return parent == null ? "" : navigation.key();
    }

    void prepared() {
        // Ignored once closed; otherwise lets the navigation poll for readiness.
        if (!closed) navigation.poll();
    }

    /** The font table from the view's settings. */
    Fonts fonts() {
        return settings.fonts();
    }

    dev.calbevel.armaweave.Page.Source source(String url) {
        // Sources are always tagged with the top view's id, so a frame's traffic is attributed to
        // its root.
        return new dev.calbevel.armaweave.Page.Source(url, profile, Map.of()).viewed(hook, top().id);
    }

    /** Runs a task on the host after {@code seconds}, on the engine's loop when there is one. */
    void after(long seconds, Runnable task) {
        // Negative delays are clamped, so -5 seconds runs as soon as possible. Without a loop, the
        // shared wake timer fires and the task is then posted to the host.
        long nanos = TimeUnit.SECONDS.toNanos(Math.max(0, seconds));
        var loop = engine.loop();
        if (loop != null) loop.executeAfter(nanos, task);
        else WakeTimer.shared().after(nanos,
                () -> surface.toHost(task));
    }

    /** Installs a loaded history entry: an application, a parsed document or a live document with scripts. */
    void install(SessionHistory.Content content, ParseCache.Parsed parsed,
                 SessionHistory.Live live) {
        // The handed resources are swapped first, so the previous page's resources are closed
        // before the new content is installed.
        letGoHanded(parsed == null ? null : parsed.page().source().handed());
        // The parent's surface is told whether this frame's new root sizes itself by content.
        if (parent != null && !parent.closed && parsed != null)
            parent.surface.frameSizing(surface, dev.calbevel.armaweave.Page.sizedByContent(parsed.page().root()));
        // An application installs its actions on layer 0, applies its translations if it has any,
        // and shows its model.
        if (content instanceof SessionHistory.App a) {
            AppPage app = a.page();
            layers.add(0, app.actions());
            if (app.translations() != null) page.translations(app.translations());
            show(app.model());
            appShown = true;
        } else if (content instanceof SessionHistory.Fetch || content instanceof SessionHistory.Markup) {
            webDocumentModel();
        }
        // The live document comes from the argument if one is given, otherwise from the content
        // itself when the content is live.
        var l = live != null ? live
                : content instanceof SessionHistory.Live c ? c : null;
        // With no live document this closes the current scripts, so a parsed document never keeps
        // the previous document's scripts.
        closeScripts(l == null ? null : l.hook());
        if (l != null) {
            dev.calbevel.armaweave.Page.Source shown = viewed(l.source());
            if (surface.images != null) surface.images.source(shown);
            // The plan is published on the host once the page reports its first result, not when
            // loading starts.
            page.loadLive(shown, l.contentType(), l.html(), fonts(), l.hook(), l.scripting(),
                    first -> surface.toHost(() -> layers.main().publisher.plan(first.plan())));
        } else if (parsed != null) loaded(parsed);
    }

    /** Gives a web document an empty model on the main layer, unless one is already shown for a web page. */
    private void webDocumentModel() {
        // For example, the first web document shows an empty model, and a second web document
        // keeps it. After an application was shown, `appShown` is true, so the next web document
        // replaces the application's model.
        if (!appShown && modelShown) return;
        layers.add(0, null);
        show(new Object());
        appShown = false;
    }

    /** Opens an empty about:blank document with scripts, against the parent's URL without its fragment. */
    private void openInitialDocument(String parentUrl, Fonts parentFonts) {
        // Without scripting nothing is opened and `initialOpened` stays false, which `create`
        // returns to its caller.
        Scripting scripting = profile.scripting();
        if (scripting == null) return;
        dev.calbevel.armaweave.Page.Source source = source(Urls.withoutFragment(parentUrl));
        ScriptSlot slot = new ScriptSlot(scripting, this, source, "about:blank");
        // The slot becomes the current scripts before loading starts, so an unload prompt can
        // already reach it.
        scripts = slot;
        initialOpened = true;
        page.loadLiveNow(source, "text/html", "", parentFonts, slot, true,
                first -> surface.toHost(() -> {
                    webDocumentModel();
                    if (surface.images != null) surface.images.source(viewed(source));
                    layers.main().publisher.plan(first.plan());
                }));
    }

    /** Opens a popup's initial document against the opener's URL. */
    void openAuxiliary(String openerUrl, Fonts openerFonts) {
        openInitialDocument(openerUrl, openerFonts);
    }

    boolean initialOpened() {
        return initialOpened;
    }

    void scriptsNavigated(String url, boolean traversal) {
        if (scripts instanceof ScriptSlot s) s.navigated(url, null, traversal);
    }

    /**
     * Asks this view and its descendants, in tree order, whether to unload; the first one that asks
     * confirms the leave, and {@code done} gets the answer.
     */
    void promptToUnload(Consumer<Boolean> done) {
        // Views are collected in pre-order: this view, then each frame subtree in attach order.
        List<HostedView> views = new ArrayList<>();
        inclusiveDescendants(views);
        askUnload(views, 0, null, done);
    }

    private void inclusiveDescendants(List<HostedView> into) {
        into.add(this);
        for (HostedView f : List.copyOf(frames.values())) f.inclusiveDescendants(into);
    }

    private static void askUnload(List<HostedView> views, int at, ScriptSlot asker,
                                  Consumer<Boolean> done) {
        // For example, with views [A, B, C], if B's beforeUnload asks and C's asks too, B remains
        // the asker, and at the end only B confirms the leave. When no view asks, `done` gets
        // true.
        if (at == views.size()) {
            if (asker == null) done.accept(true);
            else asker.confirmLeave(done);
            return;
        }
        // Views whose scripts are not a ScriptSlot are skipped. Each step continues from inside
        // the previous beforeUnload callback, so the questions are strictly sequential.
        if (views.get(at).scripts instanceof ScriptSlot s)
            s.beforeUnload(ask -> askUnload(views, at + 1, asker == null && ask ? s : asker, done));
        else askUnload(views, at + 1, asker, done);
    }

    /** Replaces the current scripts with the next document's, closing the old ones if they differ. */
    private void closeScripts(ScriptHook next) {
        var was = scripts;
        // A next hook that is not AutoCloseable leaves no current scripts.
        scripts = next instanceof AutoCloseable c ? c : null;
        // The same object passed again is kept open. A failure while closing is logged rather than
        // thrown, so the install continues.
        if (was != null && was != next) try {
            was.close();
        } catch (Exception e) {
            LOG.log(System.Logger.Level.WARNING, "A page's scripts failed to close", e);
        }
    }

    private void loaded(ParseCache.Parsed parsed) {
        if (surface.images != null) surface.images.source(viewed(parsed.page().source()));
        // The page is loaded before the plan is published, and the image loader is pointed at the
        // source before either.
        page.load(parsed);
        layers.main().publisher.plan(parsed.plan());
    }

    /** Swaps in the next handed resources, closing the previous ones if they differ. */
    private void letGoHanded(dev.calbevel.armaweave.Page.Handed next) {
        var was = handed;
        handed = next;
        // The same object handed again is kept open.
        if (was != null && was != next) was.close();
    }

    /** Answers a request from the handed resources; null when there are none. */
    ResourceResponse handed(ResourceRequest request) {
        var h = handed;
        // Returns null when nothing was handed with the current page.
        return h == null ? null : h.take(request);
    }

    dev.calbevel.armaweave.Page.Source viewed(dev.calbevel.armaweave.Page.Source source) {
        // Every source this view uses is tagged with this hook and the top view's id.
        return source.viewed(hook, top().id);
    }

    // --- content ---

    @Override
    public void window(WindowGeometry geometry) {
        // The window geometry is kept at the tree's root view.
        top().window = Objects.requireNonNull(geometry, "geometry");
    }

    @Override
    public WindowGeometry window() {
        // Reads the top view's value, so every frame in a tree reports the same geometry.
        return top().window;
    }

    @Override
    public void settings(ViewSettings next) {
        // An equal settings object changes nothing at all.
        if (!here("View.settings", () -> settings(next))) return;
        Objects.requireNonNull(next, "settings");
        var was = settings;
        if (next.equals(was)) return;
        settings = next;
        // Only the motion preference is forwarded to the surface directly; the rest goes through
        // `applySettings`.
        if (next.reducedMotion() != was.reducedMotion()) surface.reducedMotion(next.reducedMotion());
        // A zoom change resizes the page viewport, then re-sends text input, drag rectangles and
        // regions in the new host units.
        if (next.zoom() != was.zoom()) {
            applyViewport();
            zoomed();
        }
        applySettings();
    }

    /** Pushes the settings to the page and to every placed frame; resolution 0 means the host's scale. */
    private void applySettings() {
        ViewSettings s = resolved();
        page.settings(s);
        // Frames get the resolved settings, so a frame never sees resolution 0 from its parent.
        for (HostedView f : frames.values()) if (f.placed != null) f.place(f.placed, s);
    }

    /** The settings with resolution 0 replaced by the host's scale, or 1 without host metrics. */
    private ViewSettings resolved() {
        ViewSettings s = settings;
        // For example, host metrics {800, 600, 2} turn resolution 0 into 2. Without host metrics,
        // or with scale 0 or below, the resolution becomes 1.
        if (s.resolution() != 0) return s;
        float[] h = hostViewport;
        return s.toBuilder().resolution(h == null || h[2] <= 0 ? 1 : h[2]).build();
    }

    @Override
    public ViewSettings settings() {
        return settings;
    }

    @Override
    public void resize(float width, float height, float scale) {
        if (!here("View.resize", () -> resize(width, height, scale))) return;
        float[] was = hostViewport;
        // This must be stored before `applyViewport`, which reads it.
        hostViewport = new float[] { width, height, scale };
        applyViewport();
        // A resolution that follows the host's scale needs the settings pushed again when the scale changes.
        if (settings.resolution() == 0 && (was == null || was[2] != scale)) applySettings();
    }

    /** Applies the host metrics divided by the zoom to the page and the frames. */
    private void applyViewport() {
        float[] h = hostViewport;
        // Before the first resize there are no host metrics, so nothing is applied.
        if (h == null) return;
        float z = settings.zoom();
        // For example, 800×600 at scale 2 with zoom 2 gives a 400×300 page viewport at scale 4.
        viewportSize = new float[] { h[0] / z, h[1] / z, h[2] * z };
        page.viewport(new Viewport(h[0] / z, h[1] / z, h[2] * z));
        surface.resizeFrames(h[2] * z);
    }

    @Override
    public float viewportWidth() {
        return viewportSize[0];
    }

    @Override
    public float viewportHeight() {
        return viewportSize[1];
    }

    @Override
    public float scale() {
        return viewportSize[2];
    }

    /** The set resolution, or the host's scale when none is set, times the zoom. */
    @Override
    public float resolution() {
        ViewSettings s = settings;
        float[] h = hostViewport;
        // For example, resolution 0, host scale 2 and zoom 1.5 give 3. A set resolution of 1 with
        // zoom 2 gives 2.
        float r = s.resolution() > 0 ? s.resolution() : (h == null || h[2] <= 0 ? 1f : h[2]);
        return r * s.zoom();
    }

    @Override
    public void actions(Actions actions) {
        if (!here("View.actions", () -> actions(actions))) return;
        // Navigation gets the first claim on the actions; when it declines them, they go to the
        // main layer.
        if (!navigation.actions(actions)) layers.add(0, actions);
    }

    @Override
    public void publish(Object model) {
        if (!here("View.publish", () -> publish(model))) return;
        // Navigation may hold the model back, for example while a page is being installed.
        // Otherwise it is shown.
        if (!navigation.published(model)) show(model);
    }

    /** Publishes a model on the main layer, or holds it while the surface is hidden. */
    private void show(Object model) {
        // `modelShown` is set even when the model is held, so `webDocumentModel` treats a hidden
        // model as shown.
        modelShown = true;
        if (!(model instanceof Snapshot)) modelType = model.getClass();
        // Only the latest model is held while the surface is hidden; earlier ones are dropped, and
        // `seenAgain` publishes the held one.
        if (surface.hidden()) { held = model; return; }
        layers.main().publisher.publish(model);
    }

    @Override
    public void publish(int layer, Object model) {
        if (!here("View.publish", () -> publish(layer, model))) return;
        // Layer 0 goes through the main-layer path, including navigation and hiding. An unknown
        // layer is ignored.
        if (layer == 0) { publish(model); return; }
        var l = layers.get(layer);
        if (l != null) l.publisher.publish(model);
    }

    @Override
    public void translations(TranslationTable table) {
        if (!here("View.translations", () -> translations(table))) return;
        page.translations(table);
    }

    /** Reserves a layer, then fetches and parses the application's markup and opens it on the host. */
    @Override
    public int openLayer(Open how, AppPage app) {
        check("View.openLayer");
        Objects.requireNonNull(how, "how");
        // The layer is reserved and its actions registered right away, so the returned id is
        // usable before the markup has even been fetched.
        int layer = page.reserveLayer();
        layers.add(layer, app.actions());
        // Fonts and source are captured on the host; parsing later runs on the page actor.
        Fonts fonts = fonts();
        dev.calbevel.armaweave.Page.Source source = source(app.address());
        Object model = app.model();
        markup(app, source, html -> {
            var parsed = parseLayer(source, html, fonts);
            // The plan is warmed against the model's class, unless the model is a snapshot.
            Warmer.once(parsed.plan(), model instanceof Snapshot ? null : model.getClass());
            // Opening goes back to the host, where `opened` drops it if the layer was removed in
            // the meantime.
            surface.toHost(() -> opened(layer, how, parsed, model));
        });
        return layer;
    }

    /** Opens a layer from an already parsed document. */
    int openLayer(Open how, ParseCache.Parsed parsed, Object model, Actions actions) {
        check("View.openLayer");
        int layer = page.reserveLayer();
        layers.add(layer, actions);
        // The document is already parsed, so the layer opens synchronously.
        opened(layer, how, parsed, model);
        return layer;
    }

    /** Hands the application's markup to {@code then} on the page actor: given inline, or loaded from its address. */
    private void markup(AppPage app, dev.calbevel.armaweave.Page.Source source, Consumer<String> then) {
        // Inline markup is also posted to the actor, so `then` always runs there whichever path is
        // taken.
        if (app.html() != null) {
            page.actor().post(() -> then.accept(app.html()));
            return;
        }
        // The whole body is awaited, and conversion to text happens on the actor, using the
        // profile's primary locale.
        profile.load(ResourceRequest.get(source.url(), ResourceRequest.Destination.DOCUMENT))
                .thenCompose(ResourceResponse::whole)
                .whenComplete((r, e) -> page.actor().post(() ->
                        then.accept(text(source.url(), r, e, source.profile().settings().primaryLocale()))));
    }

    /** The document text of a successful response, otherwise an error page. */
    private static String text(String url, ResourceResponse r, Throwable e, Locale locale) {
        // An UncheckedIOException while decoding is treated like a network failure, using its
        // cause.
        if (e == null && r.ok()) try {
            return dev.calbevel.armaweave.Page.documentText(r, locale);
        } catch (UncheckedIOException io) {
            e = io.getCause();
        }
        // For example, an exception gives NETWORK. A failed response with status 0 gives its own
        // error, and a non-ok response with a status such as 404 gives EMPTY_HTTP_ERROR.
        var code = e != null ? LoadError.NETWORK
                : r.status() == 0 ? r.error() : LoadError.EMPTY_HTTP_ERROR;
        return ErrorPages.html(code, url,
                e != null ? String.valueOf(e.getMessage()) : r.failure(), null);
    }

    private void opened(int id, Open how, ParseCache.Parsed parsed, Object model) {
        var layer = layers.get(id);
        // A layer closed before its markup arrived is ignored.
        if (layer == null) return;
        // The first snapshot is frozen from the model and plan before the page opens, so the layer
        // starts with data.
        Snapshot first = layers.freeze(model, parsed.plan());
        page.open(id, how, parsed, first);
        layer.publisher.plan(parsed.plan());
        // A model that is already a Snapshot was used as the first snapshot and is not published
        // again.
        if (!(model instanceof Snapshot)) layer.publisher.publish(model);
    }

    @Override
    public void closeLayer(int layer) {
        if (!here("View.closeLayer", () -> closeLayer(layer))) return;
        // The page closes the layer; the layer record is removed later, when the page sends back a
        // Closed command.
        page.close(layer);
    }

    /** Prebuilds the model against the main layer's plan once the view has first been shown. */
    @Override
    public void prebuild(Object model) {
        if (!here("View.prebuild", () -> prebuild(model))) return;
        whenShown(() -> {
            // The plan is read when the task runs, after the first show. Without a plan the model
            // is frozen against an empty plan.
            ReadPlan plan = layers.main().publisher.planNow();
            page.prebuild(layers.freeze(model, plan == null ? ReadPlan.EMPTY : plan));
        });
    }

    /** Parses and prebuilds the application's document when the page actor is idle, after the first show. */
    @Override
    public void prebuild(AppPage app) {
        if (!here("View.prebuild", () -> prebuild(app))) return;
        Fonts fonts = fonts();
        dev.calbevel.armaweave.Page.Source source = source(app.address());
        // The work waits for the first show, then for the page actor to be idle, then for the
        // markup. Prebuilding itself finally runs on the host.
        whenShown(() -> page.actor().executor().idle(() -> markup(app, source, html -> {
            var parsed = parseLayer(source, html, fonts);
            surface.toHost(() -> page.prebuild(parsed, layers.freeze(app.model(), parsed.plan())));
        })));
    }

    /** Parses a layer's document; a parser failure yields an error page instead. */
    private static ParseCache.Parsed parseLayer(dev.calbevel.armaweave.Page.Source source, String html, Fonts fonts) {
        // Parse failures never escape. The error is logged, and a plain error page for the same
        // URL is parsed fresh instead.
        try {
            return ParseCache.shared().forView(source, html, fonts, false);
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.ERROR, "Page " + source.url() + " could not be built", e);
            String error = ErrorPages.html(
                    LoadError.BROKEN_PAGE, source.url(), String.valueOf(e.getMessage()), null);
            return ParseCache.shared().plainFresh(source, error, fonts);
        }
    }

    /** Runs the task now if the view has been shown, otherwise after the first show. */
    private void whenShown(Runnable go) {
        // Held tasks run in insertion order from `activated`, exactly once.
        if (shownOnce) go.run();
        else afterShown.add(go);
    }

    @Override
    public void paint(String canvasName, SlotPaint paint) {
        if (!here("View.paint", () -> paint(canvasName, paint))) return;
        // Painting is handled by the layer records; the page is not involved.
        layers.paint(canvasName, paint);
    }

    @Override
    public void watchRegions(String attribute) {
        if (!here("View.watchRegions", () -> watchRegions(attribute))) return;
        // The page actor applies the change; `wanted` makes the surface pick up what follows.
        page.actor().post(() -> page.watchRegions(attribute));
        surface.wanted();
    }

    @Override
    public void watchContentSize(boolean watch) {
        if (!here("View.watchContentSize", () -> watchContentSize(watch))) return;
        posted(() -> page.watchContentSize(watch));
    }

    @Override
    public String slowestRead() {
        // No thread check; the layer records answer directly.
        return layers.slowestRead();
    }

    @Override
    public void input(InputEvent event) {
        if (!here("View.input", () -> input(event))) return;
        // Pointer positions arrive in host units and are converted with the current zoom before
        // anything else sees them.
        InputEvent e = HostUnits.toPage(event, settings.zoom());
        String clip = null;
        // Every key press clears the drop flag, so at most the one text event that follows a
        // consumed key is dropped.
        if (e instanceof InputEvent.Key k && k.down()) {
            dropText = false;
            // A key the client consumes also drops the text event it would produce.
            if (calls.preKey(k) || closed) { dropText = KeyChords.printable(k); return; }
            // For a paste chord the clipboard is read on the host now and handed along with the
            // key.
            if (KeyChords.pastes(k)) clip = calls.readClipboard();
        } else if (e instanceof InputEvent.Text && dropText) {
            // For example, if the client consumes a printable key, the matching text event is
            // swallowed here and the flag clears.
            dropText = false;
            return;
        }
        surface.input(e, clip);
    }

    @Override
    public void visible(boolean on) {
        if (!here("View.visible", () -> visible(on))) return;
        // The surface is told first, then the page, its scripts and all frames, recursively.
        visible = on;
        surface.shown(on);
        pageShown(on);
    }

    /** Tells the page, its scripts and every child frame whether it is shown. */
    private void pageShown(boolean on) {
        page.visible(on);
        // The scripts receive the inverse flag, true when hidden.
        if (scripts instanceof ScriptSlot s) s.visibility(!on);
        for (HostedView f : frames.values()) f.pageShown(on);
    }

    @Override
    public boolean visible() {
        return visible;
    }

    @Override
    public void focus(boolean on) {
        if (!here("View.focus", () -> focus(on))) return;
        // Repeating the current state does nothing; the view starts focused.
        if (focused == on) return;
        focused = on;
        page.focus(on);
        surface.wanted();
    }

    @Override
    public boolean focused() {
        return focused;
    }

    @Override
    public void tabInto(boolean next) {
        if (!here("View.tabInto", () -> tabInto(next))) return;
        // Page focus is cleared first, then the view is focused, then tabbing enters the page from
        // the requested direction.
        page.focusLeft();
        focus(true);
        page.tab(next, true);
        surface.wanted();
    }

    /**
     * Tab navigation left this page: a frame hands it on to its parent; a root view lets go of focus
     * when the host took it, otherwise wraps around.
     */
    void tabbedOut(boolean next, boolean taken) {
        // A frame passes tabbing on to the parent's page and wakes the parent's surface, not its
        // own.
        if (parent != null) {
            page.focusLeft();
            parent.page.tab(next, false);
            parent.surface.wanted();
            return;
        }
        // A root view lets go of focus only when the host took it and the view is still open;
        // otherwise tabbing continues inside the page.
        if (taken && !closed) {
            page.focusLeft();
            focus(false);
        } else if (!closed) page.tab(next, true);
        surface.wanted();
    }

    @Override
    public void focusElement(String id, boolean selectAll) {
        if (!here("View.focusElement", () -> focusElement(id, selectAll))) return;
        // The lookup runs on the page actor, so an unknown id has no visible effect here.
        page.actor().post(() -> page.focusById(id, selectAll));
        surface.wanted();
    }

    @Override
    public boolean scrollBy(float pageX, float pageY, float dx, float dy) {
        check("View.scrollBy");
        float z = settings.zoom();
        // Runs synchronously with page coordinates; for example, at zoom 2 the point (100, 50)
        // becomes (50, 25).
        return surface.scrollBy(pageX / z, pageY / z, dx / z, dy / z);
    }

    @Override
    public void scrollIntoView(String id, ScrollIntoViewOptions options) {
        if (!here("View.scrollIntoView", () -> scrollIntoView(id, options))) return;
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(options, "options");
        // Enum names are lower-cased with Locale.ROOT to form the page's keywords.
        var block = options.block().name().toLowerCase(Locale.ROOT);
        var inline = options.inline().name().toLowerCase(Locale.ROOT);
        var behavior = options.behavior();
        // Pending scrolls are flushed first, so the page scrolls from its settled position.
        surface.flushScrolls();
        page.actor().post(() -> page.scrollIntoView(id, block,
                inline, behavior == ScrollIntoViewOptions.Behavior.SMOOTH,
                behavior == ScrollIntoViewOptions.Behavior.AUTO));
        surface.wanted();
    }

    @Override
    public ScrollOffset scrollOffset() {
        check("View.scrollOffset");
        // A null id asks for the document's own scroll offset; the result is scaled back into host
        // units.
        return HostUnits.scroll(surface.scrollOf(null), settings.zoom());
    }

    @Override
    public ScrollOffset scrollOffset(String id) {
        check("View.scrollOffset");
        return HostUnits.scroll(surface.scrollOf(Objects.requireNonNull(id, "id")), settings.zoom());
    }

    @Override
    public ElementHit scrollerAt(float pageX, float pageY, float dx, float dy) {
        check("View.scrollerAt");
        float z = settings.zoom();
        // Coordinates go in as page units, and the zoom is passed along so hits come back in host
        // units.
        return surface.scrollerAt(pageX / z, pageY / z, dx / z, dy / z, z);
    }

    /** Starts a text search; the result is converted to host units. */
    @Override
    public CompletableFuture<FindResult> find(String text, FindOptions options) {
        return found(asked("View.find", v -> v.findText(text, options)));
    }

    @Override
    public CompletableFuture<FindResult> findNext() {
        return found(asked("View.findNext", v -> v.findStep(false)));
    }

    @Override
    public CompletableFuture<FindResult> findPrevious() {
        return found(asked("View.findPrevious", v -> v.findStep(true)));
    }

    private CompletableFuture<FindResult> found(CompletableFuture<FindResult> answer) {
        // The zoom is read when the answer arrives, so a zoom change in between converts with the
        // new value.
        return answer.thenApply(r -> HostUnits.find(r, settings.zoom()));
    }

    /**
     * Asks the page a question and completes on the host; off the host thread the call is re-entered
     * on the engine's loop. The answer is cancelled when the view closes first.
     */
    private <T> CompletableFuture<T> asked(String what, Function<PageView, T> question) {
        // Off the host, `out` is returned at once and the loop re-runs `asked` on the host,
        // copying its result into `out`, or cancelling it if the view closed.
        var out = new CompletableFuture<T>();
        if (!host.isCurrent()) {
            HostLoop loop = engine.loop();
            if (loop == null) host.check(what);
            loop.execute(() -> {
                if (closed) out.cancel(false);
                else asked(what, question).whenComplete((v, e) -> settle(out, v, e));
            });
            return out;
        }
        check(what);
        // The answer is posted back through the engine, so `out` always completes on the host. A
        // view closed by then cancels it instead.
        page.query(question).whenComplete((v, e) -> engine.post(() -> {
            if (closed) out.cancel(false);
            else settle(out, v, e);
        }));
        surface.wanted();
        return out;
    }

    private static <T> void settle(CompletableFuture<T> out, T value, Throwable failed) {
        if (failed != null) out.completeExceptionally(failed);
        else out.complete(value);
    }

    @Override
    public ElementBox elementBox(String id) {
        check("View.elementBox");
        // Page-unit boxes are scaled back into host units.
        return HostUnits.box(surface.elementBox(Objects.requireNonNull(id, "id")), settings.zoom());
    }

    @Override
    public ElementBox shownBox(String id) {
        check("View.shownBox");
        return HostUnits.box(surface.shownBox(Objects.requireNonNull(id, "id")), settings.zoom());
    }

    @Override
    public List<ElementHit> elementsFromPoint(float pageX, float pageY) {
        check("View.elementsFromPoint");
        float z = settings.zoom();
        return surface.elementsAt(pageX / z, pageY / z, z);
    }

    @Override
    public boolean usesEscape() {
        check("View.usesEscape");
        // With no active frame the answer is false.
        var f = surface.activeFrame();
        return f != null && f.consumesEscape();
    }

    @Override
    public FocusedElement focusedElement() {
        check("View.focusedElement");
        Frame f = surface.activeFrame();
        // Returns null when no frame is active yet.
        return f == null ? null : f.focus();
    }

    @Override
    public CompletableFuture<PrintedDocument> print(PrintOptions options) {
        check("View.print");
        // The work is handed to ViewPrint, which collects the tree's documents through `shown`.
        return ViewPrint.document(this, options);
    }

    @Override
    public CompletableFuture<Capture> capture(float scale) {
        check("View.capture");
        return ViewPrint.capture(this, scale);
    }

    @Override
    public CompletableFuture<HitTestResult> hitTest(float pageX, float pageY) {
        // The zoom is read on the calling thread, and the point is converted to page units before
        // asking.
        float z = settings.zoom();
        return asked("View.hitTest", v -> v.pointAt(pageX / z, pageY / z)).thenCompose(this::hitIn);
    }

    /** Resolves a hit: a result stands, a hit on a frame is asked again inside that frame. */
    private CompletableFuture<HitTestResult> hitIn(PointHits.Answer a) {
        // A hit on a nested frame asks that frame again with the point it reports. This repeats
        // frame by frame until an answer has no frame, and a close in between cancels the result.
        if (a.frame() == null) return CompletableFuture.completedFuture(a.result());
        var out = new CompletableFuture<HitTestResult>();
        a.frame().query(v -> v.pointAt(a.x(), a.y())).whenComplete((next, e) -> engine.post(() -> {
            if (closed) out.cancel(false);
            else if (e != null) out.completeExceptionally(e);
            else hitIn(next).whenComplete((v, f) -> settle(out, v, f));
        }));
        surface.wanted();
        return out;
    }

    @Override
    public void stopFinding(boolean keepSelection) {
        if (!here("View.stopFinding", () -> stopFinding(keepSelection))) return;
        // These calls only post to the page actor; nothing is returned.
        posted(() -> page.stopFindingText(keepSelection));
    }

    @Override
    public void select(float fromX, float fromY, float toX, float toY) {
        if (!here("View.select", () -> select(fromX, fromY, toX, toY))) return;
        // Both corners are converted to page units with the same zoom.
        float z = settings.zoom();
        posted(() -> page.select(fromX / z, fromY / z, toX / z, toY / z));
    }

    @Override
    public void selectAll() {
        if (!here("View.selectAll", () -> selectAll())) return;
        posted(page::selectAll);
    }

    @Override
    public void clearSelection() {
        if (!here("View.clearSelection", () -> clearSelection())) return;
        posted(page::clearSelection);
    }

    @Override
    public void cut() {
        edit("View.cut", EditCommand.CUT);
    }

    @Override
    public void copy() {
        edit("View.copy", EditCommand.COPY);
    }

    @Override
    public void paste() {
        edit("View.paste", EditCommand.PASTE);
    }

    @Override
    public void delete() {
        edit("View.delete", EditCommand.DELETE);
    }

    @Override
    public void undo() {
        edit("View.undo", EditCommand.UNDO);
    }

    @Override
    public void redo() {
        edit("View.redo", EditCommand.REDO);
    }

    /** Runs an edit command on the page; paste reads its text from the clipboard first. */
    private void edit(String what, EditCommand command) {
        if (!here(what, () -> edit(what, command))) return;
        // Only paste reads the clipboard, synchronously on the host; other commands get null.
        page.edit(command, command == EditCommand.PASTE ? calls.readClipboard() : null);
        surface.wanted();
    }

    /** Posts a task to the page actor. */
    private void posted(Runnable task) {
        // `wanted` follows every post so the surface runs and shows the result.
        page.actor().post(task);
        surface.wanted();
    }

    @Override
    public CompletableFuture<String> selectedText() {
        return asked("View.selectedText", PageView::selectedText);
    }

    @Override
    public CompletableFuture<List<FormEntry>> formEntries(String formKey, String submitterKey) {
        return asked("View.formEntries", v -> v.formEntries(formKey, submitterKey));
    }

    @Override
    public CompletableFuture<String> documentTitle() {
        return asked("View.documentTitle", PageView::documentTitle);
    }

    @Override
    public CompletableFuture<List<IconLink>> iconLinks() {
        return asked("View.iconLinks", PageView::iconLinks);
    }

    @Override
    public void video(String elementId, VideoSource source) {
        if (!here("View.video", () -> video(elementId, source))) return;
        Objects.requireNonNull(elementId, "elementId");
        // The element is looked up on the actor and attached on the host. An unknown id, or a view
        // closed in between, does nothing.
        page.actor().post(() -> {
            Element element = page.elementById(elementId);
            if (element != null) surface.toHost(() -> { if (!closed) surface.video(element, source); });
        });
        surface.wanted();
    }

    @Override
    public void close() {
        // Off the host thread, the close is re-run on the loop.
        if (!host.isCurrent()) {
            HostLoop loop = engine.loop();
            if (loop == null) host.check("View.close");
            loop.execute(this::close);
            return;
        }
        // A second close returns at once.
        if (closed) return;
        // The flag is set first, so queued `later` tasks, Hook callbacks and pending answers that
        // run afterwards see the view as closed.
        closed = true;
        navigable.close();
        // Copies are iterated because closing a child can change these maps. Frames still parked
        // in `made` are closed too.
        for (HostedView f : List.copyOf(frames.values())) f.close();
        frames.clear();
        for (HostedView f : List.copyOf(made.values())) f.close();
        made.clear();
        navigation.close();
        // Handed resources and scripts are released before the surface closes.
        letGoHanded(null);
        closeScripts(null);
        surface.close();
        // Only a root view tells the client it closed; frames close silently.
        if (parent == null) calls.closed();
    }

    @Override
    public boolean closed() {
        return closed;
    }

    // --- page → host ---

    /** Dispatches data sent by the page. */
    void received(Data d) {
        // Data of any other type is ignored.
        if (d instanceof ActionCall call) action(call);
        else if (d instanceof BindWrite write) layers.bind(write);
        else if (d instanceof HostCommand command) command(command);
        else if (d instanceof NavigationCommand navigate) navigation.received(navigate);
        else if (d instanceof ClipboardWrite copy) calls.writeClipboard(copy.text());
    }

    /** Runs an action; a failing action is logged and reported to the client instead of thrown. */
    private void action(ActionCall call) {
        try {
            // An action that the layers do not handle returns without an afterAction report.
            if (!layers.action(call)) return;
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.ERROR,
                    "Page '" + name + "': action " + call.action() + " failed", e);
            calls.actionError(call.layer(), call.action(), e);
            return;
        }
        calls.afterAction(call.layer(), call.action());
    }

    private void command(HostCommand command) {
        // A layer the page reports closed is removed, except layer 0, whose record always stays.
        if (command instanceof HostCommand.Closed c && c.layer() != 0) layers.remove(c.layer());
        // Drag rectangles and regions are kept in page units so `zoomed` can re-send them.
        if (command instanceof HostCommand.DragRegions d) dragRects = d.rects();
        if (command instanceof HostCommand.Region r) {
            // Regions are keyed by layer, a separator character and key. A region with zero width
            // or height removes its entry instead of storing it.
            if (r.w() > 0 && r.h() > 0) regions.put(r.layer() + "\u001F" + r.key(), r);
            else regions.remove(r.layer() + "\u001F" + r.key());
        }
        // Every command is forwarded with the current zoom, including those recorded above.
        calls.command(command, this::picked, settings.zoom());
    }

    /** Re-sends the zoom-dependent state to the client in the new units. */
    private void zoomed() {
        // Each kept value is converted with the new zoom; regions are copied first because sending
        // them can reach `command`.
        float z = settings.zoom();
        if (textInput != null) calls.textInput(HostUnits.textInput(textInput, z));
        if (dragRects != null) calls.dragRegions(dragRects, z);
        for (HostCommand.Region r : List.copyOf(regions.values())) calls.command(r, this::picked, z);
    }

    /** A pick request's answer, passed on to the page. */
    private void picked(String key, List<?> values) {
        // Answers that arrive after close are dropped; the rest are posted to the page actor.
        if (closed) return;
        host.check("PickRequest.answer");
        page.actor().post(() -> page.picked(key, values));
        surface.wanted();
    }

    // --- frame → owner ---

    /** A new frame became active: updates the text input, reports paint progress and runs tasks held for the first show. */
    void activated(Frame was, Frame now) {
        // Text input is re-sent only when it differs from the previous frame's, and it is kept for
        // re-sending on zoom changes.
        TextInputState before = was == null ? null : was.textInput();
        if (!Objects.equals(before, now.textInput())) {
            textInput = now.textInput();
            calls.textInput(HostUnits.textInput(textInput, settings.zoom()));
        }
        // Paint progress is reported only for a root view.
        if (parent == null) progress(LoadProgress::painted);
        // Tasks held by `whenShown` run on the first activation only.
        if (!shownOnce) {
            shownOnce = true;
            for (Runnable r : afterShown) r.run();
            afterShown.clear();
        }
    }

    void cursorChanged(String cursor) {
        // The current address is sent with the cursor.
        calls.cursor(cursor, navigation.address());
    }

    /** Publishes the model held while the surface was hidden. */
    void seenAgain() {
        // The held model is cleared before publishing, so it is published at most once.
        Object model = held;
        held = null;
        if (model != null) layers.main().publisher.publish(model);
    }

}
