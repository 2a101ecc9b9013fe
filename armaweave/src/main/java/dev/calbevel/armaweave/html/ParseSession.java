/*
 * Drives the parse of one document through one of two builders, chosen at construction: the HTML
 * tree builder, or the XML parser for any non-HTML content type. On the XML path it inspects each
 * closed element for scripts and hands them to the ScriptHook. Around a pending classic script it
 * pauses the parser and later resumes it on the page executor. Once parsing ends, the hook must
 * call deferListDone. That call posts DOMContentLoaded, waits for pictures and then for the
 * stylesheet wait, and finally posts load, each step as its own page task.
 */
package dev.calbevel.armaweave.html;

import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * A parse of one document: the HTML tree builder or, for non-HTML content types,
 * the XML parser — plus the sequencing of script hand-off, {@code DOMContentLoaded}
 * and {@code load}.
 */
public final class ParseSession {

    /**
     * Exactly one of builder and xml is non-null, and every method branches on which one it is.
     */
    private final TreeBuilder builder;

    /** The XML parser used for non-HTML content types; {@code null} for HTML. */
    private final XmlParser xml;
    /**
     * Growth listener. For HTML it is also passed to the builder; for XML it is fired through
     * xmlGrew.
     */
    private Runnable grew;
    /**
     * Set once the XML parse has reported its end, so parsingEnded fires only once even if start0
     * runs again after a resume.
     */
    private boolean xmlClosed;
    private final ScriptHook hook;
    private final java.util.concurrent.Executor page;
    /**
     * Makes deferListDone act only on its first call.
     */
    private boolean deferDone;
    private boolean started;

    /** Whether a node's {@code media} makes it block — see {@link TreeBuilder#blocksByMedia}. */
    public static boolean blocksByMedia(String media) {
        return TreeBuilder.blocksByMedia(media);
    }

    /**
     * The host's wait for stylesheet resources before {@code load}; by default the
     * continuation runs at once.
     */
    private java.util.function.Consumer<Runnable> sheetWait = Runnable::run;

    /**
     * Example: a content type of application/xhtml+xml selects the XML parser. Null, blank, or
     * text/html; charset=utf-8 all select the HTML builder, which is the same test isHtml applies.
     */
    public ParseSession(String src, List<String> errors, ScriptHook hook, boolean scripting, java.util.concurrent.Executor page, String contentType) {
        // CR and CRLF become LF; a leading byte order mark is dropped.
        String normal = src.indexOf('\r') < 0 ? src : src.replace("\r\n", "\n").replace('\r', '\n');
        if (!normal.isEmpty() && normal.charAt(0) == '\uFEFF')
            normal = normal.substring(1);
        this.hook = hook;
        this.page = page;
        // Anything but a text/html (or missing) content type takes the XML path.
        boolean xhtml = contentType != null && !contentType.isBlank() && !contentType.toLowerCase(java.util.Locale.ROOT).startsWith("text/html");
        if (xhtml) {
            this.builder = null;
            this.xml = new XmlParser(normal, errors);
            // On the XML path, comments, processing instructions and CDATA are kept as nodes, and
            // each closed element is reported to xmlScript.
            this.xml.keepNodes = true;
            this.xml.elementEnd = this::xmlScript;
            return;
        }
        this.xml = null;
        this.builder = new TreeBuilder(normal, errors, hook, scripting, page, this);
        this.builder.keepComments = true;
    }

    /**
     * Always takes the HTML path, as if the content type were text/html.
     */
    public ParseSession(String src, List<String> errors, ScriptHook hook, boolean scripting, java.util.concurrent.Executor page) {
        // CR and CRLF become LF; a leading byte order mark is dropped.
        String normal = src.indexOf('\r') < 0 ? src : src.replace("\r\n", "\n").replace('\r', '\n');
        if (!normal.isEmpty() && normal.charAt(0) == '\uFEFF')
            normal = normal.substring(1);
        this.hook = hook;
        this.page = page;
        this.xml = null;
        this.builder = new TreeBuilder(normal, errors, hook, scripting, page, this);
        this.builder.keepComments = true;
    }

    public static boolean isHtml(String contentType) {
        return contentType == null || contentType.isBlank() || contentType.toLowerCase(java.util.Locale.ROOT).startsWith("text/html");
    }

    /** The live document element — never created on demand, so a non-HTML root's real name survives. */
    public Element root() {
        // For HTML, looks up the html element. For XML, returns the first element child of the
        // document, whatever its name, or null if there is none yet.
        if (xml == null)
            return builder.document().find("html");
        for (Node n : xml.document().children())
            if (n instanceof Element e)
                return e;
        return null;
    }

    /** Fires the grow notification for the XML build, ignoring failures of the listener. */
    private void xmlGrew() {
        if (grew == null)
            return;
        // A throwing listener must not abort the parse or the script hand-off that follows it.
        try {
            grew.run();
        } catch (RuntimeException ignored) {
        }
    }

    /** A non-HTML element just closed: the seam where a {@code <script>} hands off. */
    private void xmlScript(Element el) {
        boolean svg = el.namespace().equals("svg");
        // Only script elements in the svg or html namespace go on.
        if (!el.tag().equals("script") || !svg && !el.namespace().equals("html"))
            return;
        // Only a script whose tree reaches the document hands off; one inside template content does not.
        Element top = el;
        while (top.parent() != null)
            top = top.parent();
        if (top != xml.document())
            return;
        String block = ScriptType.block(el, svg);
        ScriptType kind = ScriptType.of(block);
        // With no recognised type the script is not handed off; an import map is only honoured
        // outside SVG.
        if (kind == null || kind == ScriptType.IMPORT_MAP && svg)
            return;
        ScriptType mode = kind;
        boolean module = mode == ScriptType.MODULE;
        String src = el.attr(svg ? "href" : "src");
        // SVG scripts take href and then fall back to xlink:href; HTML scripts take src.
        if (src == null && svg)
            src = el.attr("xlink:href");
        // An external script carries empty text, and an inline script with no text is skipped.
        String text = src == null ? el.textContent() : "";
        if (src == null && text.isEmpty())
            return;
        if (mode == ScriptType.CLASSIC && el.attr("nomodule") != null)
            return;
        // The element is marked as started before the hand-off, whether or not the hook actually
        // runs it.
        el.markScriptStarted();
        boolean async = el.attr("async") != null;
        boolean defer = el.attr("defer") != null;
        ScriptRef ref = new ScriptRef(el, text, src, null, block, el.attr("nonce"), async, defer, module, false, el.line());
        // Growth is reported first, so the host sees the tree up to this script before the script
        // runs.
        xmlGrew();
        // Any RuntimeException from the hook is swallowed, so a failing script never stops the XML
        // parse.
        try {
            // Modules and async/defer externals are deferred; everything else runs now and may pause the parse.
            if (module || src != null && (async || defer))
                hook.deferred(ref);
            else {
                CompletionStage<Void> running = hook.classic(ref);
                // A stage that is already done counts as a synchronous run, and the parse goes on.
                // A pending stage sets paused, so the run loop stops right after this end tag. Its
                // completion, whether success or failure, posts start0 on the page executor, which
                // clears paused and continues.
                if (running != null && !running.toCompletableFuture().isDone()) {
                    xml.paused = true;
                    running.whenComplete((v, failure) -> page.execute(() -> {
                        xml.paused = false;
                        start0();
                    }));
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** Runs the XML parse until it pauses or ends, then reports the end exactly once. */
    private void start0() {
        // Called by start and by every resume; run picks up from the parser's saved position.
        xml.run();
        // While paused, growth is still reported so the content before the script becomes visible.
        if (xml.paused)
            xmlGrew();
        else if (xml.finished() && !xmlClosed) {
            xmlClosed = true;
            xmlGrew();
            // The default hook answers this by calling deferListDone at once.
            hook.parsingEnded(this);
        }
    }

    /** The root being built. */
    public Element document() {
        return xml != null ? xml.document() : builder.document();
    }

    /** Registers the grow notification (see {@link TreeBuilder#onGrow}). */
    public void onGrow(Runnable grew) {
        this.grew = grew;
        if (builder != null)
            builder.onGrow(grew);
    }

    /** Starts the parse; later calls do nothing. */
    public void start() {
        if (started)
            return;
        started = true;
        if (xml != null)
            start0();
        else
            builder.pump();
    }

    /** Script-inserted markup — see {@link TreeBuilder#write}; always {@code false} for the XML build. */
    public boolean write(String text) {
        return builder != null && builder.write(text);
    }

    /** A stylesheet {@code <link>} has settled; forwarded to the HTML tree builder. */
    public void sheetSettled(Element link) {
        if (builder != null)
            builder.sheetSettled(link);
    }

    /** Registers the host's wait for the document's stylesheet resources before {@code load}. */
    public void whenSheetsLoaded(java.util.function.Consumer<Runnable> wait) {
        // Replaces the default, which runs the continuation immediately. It only takes effect if
        // set before loadWhenSheetsIn runs.
        this.sheetWait = wait;
    }

    /** Declares that no further sheet links are expected; forwarded to the HTML tree builder. */
    public void sheetsRead() {
        if (builder != null)
            builder.sheetsLeft();
    }

    public boolean paused() {
        // Delegates to whichever builder is active.
        return xml != null ? xml.paused : builder.paused();
    }

    public boolean closed() {
        return xml != null ? xmlClosed : builder.closed();
    }

    /**
     * Releases {@code DOMContentLoaded} after the defer list has run (or had
     * nothing to run).
     */
    public void deferListDone() {
        // Once only.
        if (deferDone)
            return;
        this.deferDone = true;
        // Posted as a task rather than run inline.
        page.execute(() -> {
            hook.domContentLoaded();
            // Then pictures, and only then the stylesheet wait before load.
            CompletionStage<Void> pics = hook.pictures();
            if (pics == null)
                page.execute(this::loadWhenSheetsIn);
            else
                pics.whenComplete((v, e) -> page.execute(this::loadWhenSheetsIn));
        });
    }

    private void loadWhenSheetsIn() {
        // The host calls the continuation once its sheets are in; the continuation then posts load
        // as its own task.
        sheetWait.accept(() -> page.execute(hook::load));
    }
}
