/*
 * Sits between the HTML parser and a document's scripts: it implements ScriptHook by forwarding
 * each parser callback to the scripts' own hook, or to a no-op hook before they open and after
 * close. documentCreated computes the sandbox flags, builds the ScriptEnvironment, opens the
 * scripts and installs them. Later navigation, unload, visibility and close work is posted to the
 * page actor, whose tasks read the volatile scripts and closed fields before touching the scripts.
 * documentCreated and close synchronise on this, so scripts that finish opening after close are
 * closed rather than kept.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.dom.Document;
import dev.calbevel.armaweave.embed.DocumentScripts;
import dev.calbevel.armaweave.embed.ScriptEnvironment;
import dev.calbevel.armaweave.embed.Scripting;
import dev.calbevel.armaweave.html.ParseSession;
import dev.calbevel.armaweave.html.ScriptHook;
import dev.calbevel.armaweave.html.ScriptRef;
import dev.calbevel.armaweave.page.PageActor;

/*
 * One document's scripts: the parser hook that forwards to them, and their lifetime.
 */
final class ScriptSlot implements ScriptHook, AutoCloseable {
    private static final System.Logger LOG = System.getLogger("ArmaWeave");

    /**
     * The hook used before scripts open and after close; classic answers null rather than a stage,
     * and the callbacks not overridden fall back to ScriptHook's default methods.
     */
    private static final ScriptHook NONE = new ScriptHook() {
        @Override
        public java.util.concurrent.CompletionStage<Void> classic(ScriptRef script) { return null; }
        @Override
        public void deferred(ScriptRef script) {}
    };

    private final Scripting scripting;
    private final HostedView view;
    private final Page.Source source;
    private final String documentUrl;
    private final DocumentClient client;
    private final PageActor actor;
    private final ViewFonts fonts;
    /**
     * Remembered so that a parser hook installed later can still be attached to the session.
     */
    private ParseSession session;
    private ScriptHook parser = NONE;
    /**
     * Volatile because tasks on the page actor and the host thread both read these.
     */
    private volatile DocumentScripts scripts;
    private volatile Document document;
    private volatile boolean closed;
    /**
     * The last visibility passed on, starting from the top traversable's at construction; a call
     * with the same value posts nothing.
     */
    private boolean hidden;
    private static final String LEAVE_PROMPT = "This page is asking you to confirm that you want to leave it. Information you have entered may not be saved.";

    ScriptSlot(Scripting scripting, HostedView view, Page.Source source) {
        this(scripting, view, source, null);
    }

    /**
     * {@code documentUrl}, kept only for an {@code about:} document, is the URL the scripts'
     * environment is built for; the client keeps {@code source.url()}.
     */
    ScriptSlot(Scripting scripting, HostedView view, Page.Source source, String documentUrl) {
        this.scripting = scripting;
        this.view = view;
        this.source = source;
        // Any other URL, null included, is dropped, and the environment is then built for
        // source.url().
        this.documentUrl = documentUrl != null && documentUrl.startsWith("about:") ? documentUrl : null;
        client = new DocumentClient(view, source.url());
        actor = view.page().actor();
        hidden = !view.top().visible();
        fonts = new ViewFonts(view, source);
    }

    private ScriptHook hook() {
        // Once closed, every parser callback goes to the no-op hook, so no script runs for a
        // closed document.
        return closed ? NONE : parser;
    }

    @Override
    public void attach(ParseSession session) {
        this.session = session;
        hook().attach(session);
    }

    /** Opens the document's scripts under its sandbox flags and wires them in. */
    @Override
    public void documentCreated(Document document) {
        if (closed) return;
        FrameNavigable navigable = view.navigable();
        // Flags are computed and stored on the navigable before scripts open, because Sandbox
        // reads a source navigable's stored sandbox() when it navigates, and child frames start
        // from their parent's.
        int sandbox = Sandbox.flags(navigable);
        navigable.sandbox(sandbox);
        String url = source.url();
        navigable.url(url);
        boolean opaque = (sandbox & Sandbox.ORIGIN) != 0;
        // An opaque origin is serialised as "null", and its storage key is the same.
        String origin = opaque ? "null" : ScriptEnvironment.originOf(url);
        ScriptEnvironment environment = ScriptEnvironment
            .builder(documentUrl != null ? documentUrl : url, actor)
            .origin(origin)
            .storageKey(opaque ? "null" : storageKey())
            .navigable(navigable)
            .traversable(view.top().id())
            .fetcher(new DocumentFetcher(source, actor))
            .loader(source::fetch)
            .streamingLoader(source::open)
            .webSockets(source::openWebSocket)
            .client(client)
            .settings(view.settings())
            .blobUrls(view.profile().blobUrls())
            .fonts(fonts)
            .originKeyed("?1".equals(String.valueOf(source.headers().get("origin-agent-cluster")).trim()))
            .scriptingDisabled((sandbox & Sandbox.SCRIPTS) != 0)
            .build();
        DocumentScripts opened;
        try {
            opened = scripting.open(document, environment);
        } catch (RuntimeException | LinkageError e) {
            /* The document goes on without scripts; the failure is logged and reported to the client. */
            LOG.log(System.Logger.Level.ERROR, "The scripts of " + url + " could not open", e);
            client.failed(String.valueOf(e.getMessage()));
            return;
        }
        // A null result means the document has no scripts, and the parser keeps the no-op hook.
        if (opened == null) return;
        // The lock pairs with close: if close ran while the scripts were opening, they are not
        // stored.
        synchronized (this) {
            if (!closed) scripts = opened;
        }
        // Unstored scripts would otherwise stay open with nothing left to close them.
        if (scripts != opened) {
            closeQuietly(opened);
            return;
        }
        // The document is recorded only after the scripts are stored, so close reports
        // documentClosed only for a document whose scripts were installed.
        this.document = document;
        navigable.document(document);
        install(document, opened);
    }

    /**
     * Wires opened scripts into the document and the parser, attaching the parser hook to a
     * session already begun.
     */
    private void install(Document document, DocumentScripts s) {
        ScriptHook p = s.parser();
        parser = p != null ? p : NONE;
        if (s.rendering() != null) document.renderingSteps(s.rendering());
        if (s.events() != null) document.events(s.events());
        if (s.customElements() != null) document.customElements(s.customElements());
        // A parser that attached before the scripts opened reached only the no-op hook, so the new
        // hook is given the session here.
        if (session != null) parser.attach(session);
    }

    /*
     * The document's storage key: its origin, with the top-level site appended when that differs
     * from the frame's own site.
     */
    private String storageKey() {
        String origin = ScriptEnvironment.originOf(source.url());
        String topLevel = source.partition().topLevelSite();
        String site = source.partition().frameSite();
        return topLevel.isEmpty() || topLevel.equals(site) ? origin : origin + "^0" + topLevel;
    }

    @Override
    public java.util.concurrent.CompletionStage<Void> classic(ScriptRef script) {
        return hook().classic(script);
    }

    @Override
    public void deferred(ScriptRef script) {
        hook().deferred(script);
    }

    @Override
    public java.util.concurrent.CompletionStage<Void> sheetsBlockingScripts() {
        return hook().sheetsBlockingScripts();
    }

    @Override
    public void parsingEnded(ParseSession session) {
        hook().parsingEnded(session);
    }

    @Override
    public void domContentLoaded() {
        hook().domContentLoaded();
    }

    /**
     * Settles once the scripts' pictures and the view's have both settled. The view is asked on
     * the host thread and answers on the page actor.
     */
    @Override
    public java.util.concurrent.CompletionStage<Void> pictures() {
        java.util.concurrent.CompletionStage<Void> own = hook().pictures();
        java.util.concurrent.CompletableFuture<Void> settled = new java.util.concurrent.CompletableFuture<>();
        // whenPicturesSettled is called on the host thread, and its callback posts the completion
        // to the actor, so the combined stage completes there.
        view.surface().toHost(() -> view.navigation().whenPicturesSettled(
            () -> actor.post(() -> settled.complete(null))));
        // When the scripts give no stage, only the view's settling is awaited.
        return own == null ? settled : own.thenCombine(settled, (a, b) -> null);
    }

    @Override
    public void load() {
        hook().load();
    }

    /** A same-document navigation: updates the client's URL and tells the scripts. */
    void navigated(String url, String stateJson, boolean traversal) {
        // The client's URL changes at once on the calling thread; the scripts learn of it later on
        // the actor, and not at all if closed by then.
        client.url(url);
        actor.post(() -> {
            DocumentScripts s = scripts;
            if (s != null && !closed) s.navigated(url, stateJson, traversal);
        });
    }

    /*
     * Asks the scripts whether leaving needs confirming and hands the answer back on the host
     * thread. A closed document, or one without scripts, does not ask.
     */
    void beforeUnload(java.util.function.Consumer<Boolean> asked) {
        actor.post(() -> {
            DocumentScripts s = scripts;
            // beforeUnload runs on the actor; with no scripts, or after close, the answer is
            // false.
            boolean ask = s != null && !closed && s.beforeUnload();
            view.surface().toHost(() -> asked.accept(ask));
        });
    }

    /**
     * Asks the user to confirm leaving and hands the answer back on the host thread. A closed
     * document always leaves.
     */
    void confirmLeave(java.util.function.Consumer<Boolean> done) {
        actor.post(() -> {
            // A closed document short-circuits, so the user is never prompted for it.
            boolean leave = closed || client.confirm(LEAVE_PROMPT);
            view.surface().toHost(() -> done.accept(leave));
        });
    }

    /** Passes a change in the top traversable's visibility on to the scripts. */
    void visibility(boolean hidden) {
        if (this.hidden == hidden) return;
        this.hidden = hidden;
        actor.post(() -> {
            DocumentScripts s = scripts;
            if (s != null && !closed) s.visibility(hidden);
        });
    }

    @Override
    public void close() {
        DocumentScripts s;
        synchronized (this) {
            if (closed) return;
            // closed is set under the lock before anything is released, so documentCreated can no
            // longer store scripts and tasks already queued on the actor skip them.
            closed = true;
            s = scripts;
        }
        client.close();
        Document d = document;
        if (d != null) view.navigable().documentClosed(d);
        if (s != null) closeQuietly(s);
        fonts.closed();
    }

    private static void closeQuietly(DocumentScripts scripts) {
        try {
            scripts.close();
        } catch (RuntimeException e) {
            // A failure to close is logged and swallowed, so close still goes on to tell the
            // fonts.
            LOG.log(System.Logger.Level.WARNING, "A page's scripts failed to close", e);
        }
    }
}
