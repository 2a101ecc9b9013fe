/*
 * Decides whether rendering is held, and runs work that waits on stylesheets. PageView tells it
 * the current ParseSession and when a document is shown or rendered. holdsRender holds until the
 * first render while the page has render-blocking sheets or a render-blocking expected element is
 * absent. After each restyle, read reports settled sheets to the session, fires sheet load events,
 * runs any waiters once no sheets are loading and posts a load check to the actor.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.ParseSession;

import java.util.ArrayList;
import java.util.List;

/** Render-blocking stylesheets and expected elements, settling sheets into
 * the parse session, and callbacks waiting for sheet loads to finish. */
final class SheetWaits {

    private final PageView pv;
    private ParseSession session;
    /**
     * Cleared by documentShown and set by rendered; once it is set, holdsRender returns false.
     */
    private boolean rendered;

    /** Waiters for the sheet loads to finish. */
    private final List<Runnable> waiting = new ArrayList<>();

    SheetWaits(PageView pv) {
        this.pv = pv;
    }

    void parsing(ParseSession now) {
        session = now;
    }

    /** A document went on screen: render blocking applies again. */
    void documentShown() {
        rendered = false;
    }

    /** The callback for a sheet arriving: on the actor, marks sheets pending
     * and schedules, unless the screen now shows a different page than
     * {@code mine[0]}. */
    Runnable arrival(Page[] mine) {
        // The page comes in a one-element array so its slot can be filled after the callback
        // exists; while the slot stays null, every arrival counts. The marking and scheduling are
        // posted to the actor.
        return () -> pv.actor.post(() -> {
            PageView.Layer screen = pv.layers.get(0);
            // An arrival for a page that is no longer on screen is dropped.
            if (mine[0] != null && screen.parsed != null && screen.parsed.page() != mine[0]) return;
            pv.pendingSheets.mark(null);
            pv.schedule();
        });
    }

    /**
     * Whether rendering is held: until the first render, while the screen's
     * page has render-blocking sheets or an expected element is missing.
     */
    boolean holdsRender() {
        if (rendered) return false;
        PageView.Layer screen = pv.layers.get(0);
        return screen.parsed != null
            && (screen.parsed.page().sheetsBlockRender() || expectedMissing(screen.parsed.page().root()));
    }

    /**
     * Any `link rel="expect" blocking="render"` whose `#id` target is not
     * in the live document yet, while the parse session is still open.
     */
    private boolean expectedMissing(Element root) {
        // Nothing is held once the session is gone or closed, or when there is no live document to
        // search.
        if (session == null || session.closed() || pv.liveDoc == null) return false;
        // A one-element array lets the walk lambda set the flag; once it is set, the remaining
        // elements return at once.
        boolean[] held = {false};
        root.walk(e -> {
            if (held[0] || !e.tag().equals("link") || !hasToken(e.attr("rel"), "expect")
                || !hasToken(e.attr("blocking"), "render")) return;
            String href = e.attr("href");
            // Only fragment hrefs count, and a bare # is skipped: href #main holds rendering until
            // the live document has an element with id main.
            if (href != null && href.startsWith("#") && href.length() > 1
                && pv.liveDoc.getElementById(href.substring(1)) == null) held[0] = true;
        });
        return held[0];
    }

    private static boolean hasToken(String list, String token) {
        if (list == null) return false;
        // Tokens are compared ignoring case, so blocking="Render" matches.
        for (String t : CssWords.splitSpaces(list.trim()))
            if (t.equalsIgnoreCase(token)) return true;
        return false;
    }

    /** The document has rendered: rendering is no longer held. */
    void rendered() {
        rendered = true;
    }

    void read(Page page) {
        if (session != null) settle(session, page);
        pv.imageLoads.fireSheetLoads(page);
        recheck(page);
        // Posted rather than run directly, so the load check runs later on the actor.
        pv.actor.post(pv.loadCheck::recheck);
    }

    /** Reports every stylesheet element that is no longer pending as settled to the session. */
    private static void settle(ParseSession session, Page page) {
        Element root = page.root();
        // Walking from the root's parent, when there is one, also reaches elements beside the
        // root.
        Element top = root.parent() != null ? root.parent() : root;
        top.walk(e -> {
            boolean sheet = (e.tag().equals("link") && e.has("href") && relHasStylesheet(e.attr("rel")))
                || e.tag().equals("style");
            // A style element always counts as a sheet, while a link needs an href and a rel
            // containing stylesheet. Only sheets the page no longer has pending are reported.
            if (sheet && !page.sheetPending(e)) session.sheetSettled(e);
        });
        session.sheetsRead();
    }

    /** Whether a {@code rel} attribute names the stylesheet relation,
     * token-wise: {@code icon stylesheet} qualifies, {@code prestylesheet} does not. */
    private static boolean relHasStylesheet(String rel) {
        if (rel == null) return false;
        // Splits on ASCII whitespace; the token must match whole, ignoring case.
        for (String t : CssWords.splitRuns(rel.trim(), " \t\n\f\r"))
            if (t.equalsIgnoreCase("stylesheet")) return true;
        return false;
    }

    // Runs done once no sheets are loading; checked now and again whenever sheets are read.
    void when(Runnable done) {
        waiting.add(done);
        PageView.Layer screen = pv.layers.get(0);
        // Without a parse on screen, the waiter stays queued until a later read.
        if (screen.parsed != null) recheck(screen.parsed.page());
    }

    private void recheck(Page page) {
        if (waiting.isEmpty()) return;
        if (page.sheetsLoading()) return;
        // Each waiter runs at most once. Copying and clearing first lets a waiter call when
        // without changing the list being walked.
        List<Runnable> run = new ArrayList<>(waiting);
        waiting.clear();
        for (Runnable r : run) r.run();
    }
}
