/*
 * Turns parsed documents into what the view shows, keeping all per-page state in the shared
 * PageView. onLoadLive drives a parse session whose growth callback calls onLoad once for the
 * first prefix with a root, then restyles and rebuilds that same page as more markup arrives.
 * onLoad rebinds the live document, collapses the layers to the screen, clears per-page caches and
 * then sends refresh, diagnostics and icon commands to the host. onOpen and onSnapshot work on
 * layers: opening appends or pushes a layer, and a snapshot diffs model paths and marks the layer
 * and the layers it opened. Each public entry first calls pv.actor.check with its own name.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.data.HostCommand;
import dev.calbevel.armaweave.data.IconLink;
import dev.calbevel.armaweave.data.NavigationCommand;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.data.Snapshot;
import dev.calbevel.armaweave.embed.ViewSettings;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.ParseSession;
import dev.calbevel.armaweave.html.ScriptHook;
import dev.calbevel.armaweave.text.Fonts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Page formation: what a loaded document becomes when shown and what opening a layer needs. */
final class LoadFlow {
    final PageView pv;
    /**
     * Goes up by one per snapshot for a known layer; entries in pv.written are aged against it.
     */
    long snapshotCount;
    /**
     * Last icon list sent to the host; null makes the next iconsChanged send unconditionally.
     */
    private List<IconLink> iconsSent;
    /**
     * Counts onPrebuild calls that got past the early return and recorded a result.
     */
    long prebuilds;

    LoadFlow(PageView pv) { this.pv = pv; }

    /**
     * Show a freshly parsed document: attach the live document to this view, close every layer
     * above the screen and reset the per-page state.
     */
    void onLoad(ParseCache.Parsed page) {
        pv.actor.check("PageView.load");
        // The outgoing document is unhooked from the host and transitions before being replaced,
        // so it no longer reaches this view.
        if (pv.liveDoc != null) { pv.liveDoc.host(null); pv.liveDoc.viewTransitions(null); }
        pv.transitions.reset();
        pv.liveDoc = page.page().document(pv.actor);
        pv.pendingSheets.clear();
        pv.sheetWaits.documentShown();
        if (pv.liveDoc != null) {
            pv.liveDoc.host(pv.domHost);
            pv.liveDoc.visible(pv.actor.shown(), false);
            pv.liveDoc.readback(pv.elements.readback);
            pv.liveDoc.frames(new PageGeometry(pv), pv::wantFrame);
            pv.liveDoc.viewTransitions(pv.transitions);
            pv.liveDoc.clock(() -> pv.clock.getAsLong());
        }
        while (pv.layers.size() > 1) pv.layerStack.close(pv.layers.get(pv.layers.size() - 1));
        var screen = pv.layers.get(0);
        screen.page(page, page.page().root(), page.page().sheet());
        // Entering a page opens at its fragment's target, not the top.
        String initial = Links.fragment(page.path() == null ? "" : page.path());
        if (initial != null) pv.scrolling.showFragment(screen, initial);
        pv.parsedNow = true;
        pv.recorder = null;
        // Drop the old box tree so the next build starts from scratch.
        screen.box = null;
        screen.registry.built(null, null);
        pv.byKey.clear();
        pv.scrollViewports.clear();
        pv.controls.clear();
        pv.links.bases.clear();
        pv.in.hoverLink = null;
        pv.imageLoads.imageReqs.clear();
        pv.imageLoads.imageWaiting.clear();
        pv.imageLoads.imageDirty.clear();
        pv.imageLoads.lazyHeld.clear();
        pv.imageLoads.lazyDone.clear();
        pv.mediaEvents.reset();
        pv.mediaControls.reset();
        pv.textTracks.reset();
        // Runs after the image maps are emptied, so the new root's images are tracked from a clean
        // state.
        pv.imageLoads.syncElements(page.page().root());
        pv.hosted.openFrames(screen);
        // Refresh, diagnostics and icons all read the new page, so they run only after the screen
        // layer holds it.
        refreshAfterLoad(page);
        diagnostics(page);
        // With iconsSent null, now.equals(null) is false in iconsChanged, so the new page always
        // sends its icon list, even one equal to the old page's.
        iconsSent = null;
        iconsChanged();
        pv.schedule();
    }

    /**
     * Stream a live document under construction: the first prefix with a root element is shown
     * as a new page, the script hook is told once that the document exists, and each later
     * growth updates that page. With scripting off no scripts run.
     */
    void onLoadLive(Page.Source source, String contentType, String html,
                    Fonts fonts, ScriptHook hook,
                    boolean scripting, Consumer<ParseCache.Parsed> first) {
        // Pending viewport work is flushed before fonts and the session are replaced.
        pv.viewports.flush();
        pv.liveFonts = fonts;
        List<String> errors = new ArrayList<>();
        // One-element arrays let the onGrow lambda assign values, since captured locals must be
        // effectively final.
        ParseSession[] session = {null};
        ParseCache.Parsed[] shown = {null};
        // The Page survives across grows so its requests accumulate instead of starting over.
        Page[] growing = {null};
        session[0] = new ParseSession(html, errors, hook, scripting, pv.actor::post, contentType);
        session[0].whenSheetsLoaded(pv.sheetWaits::when);
        pv.sheetWaits.parsing(session[0]);
        // Marked as parsing until a growth callback sees the session closed.
        pv.loadCheck.parsing(true);
        session[0].onGrow(() -> {
            // Read before the root check, so the parsing flag is cleared even when a closed
            // document never produced a root.
            boolean ended = session[0].closed();
            if (ended) pv.loadCheck.parsing(false);
            Element root = session[0].root();
            if (root == null) return; // nothing to show yet: no root element
            if (shown[0] == null) {
                var page = Page.growing(root, html, source,
                    Page.Limits.DEFAULT, errors,
                    pv.sheetWaits.arrival(growing));
                growing[0] = page;
                // Non-HTML payloads keep their own media type.
                if (!ParseSession.isHtml(contentType)) page.contentType(contentType);
                if (pv.hosted.frameEvents != null) page.hostsFrames();
                page.scripting(scripting);
                shown[0] = ParseCache.shared().liveOf(page, ReadPlans.of(root), fonts);
                // onLoad may leave pv.liveDoc null, so the scripting flag and the hook call below
                // both test it first.
                onLoad(shown[0]);
                if (pv.liveDoc != null) pv.liveDoc.scripting(scripting);
                // The hook learns of the document before the first consumer sees the page.
                if (pv.liveDoc != null) opened(hook, errors);
                first.accept(shown[0]);
                pv.sheetWaits.read(page);
                // If the very first growth is also the last, control falls through so grew(true)
                // still runs on the same page.
                if (!ended) return;
            }
            // The same page grows over the prefix.
            var page = shown[0].page();
            // grew reports whether the styles changed and the cascade must run again.
            boolean restyled = page.grew(ended);
            pv.hosted.openFrames(pv.layers.get(0));
            // anything the grown prefix declared waits for its stylesheet before painting
            pv.sheetWaits.read(page);
            if (pv.liveDoc != null) pv.liveDoc.grew();
            pv.imageLoads.syncElements(root);
            if (restyled) {
                // the styles changed: cascade again and rebuild
                shown[0] = ParseCache.shared().liveOf(page, shown[0].plan(), fonts);
                pv.layers.get(0).page(shown[0], root, page.sheet());
                pv.buildAll("loadLive");
            }
        });
        // The hook is attached before start, so it holds the session before any growth callback
        // runs.
        hook.attach(session[0]);
        session[0].start();
    }

    /** Tells the script hook that the live document exists; a failure is recorded as an error. */
    private void opened(ScriptHook hook, List<String> errors) {
        // The errors list is the one handed to Page.growing, so a hook failure shows up among the
        // page's errors instead of aborting the load.
        try { hook.documentCreated(pv.liveDoc); }
        catch (RuntimeException e) { errors.add("script hook failed: " + e); }
    }

    /**
     * Sends the current icon links only when they differ, by equals, from the last list sent;
     * onLoad forces a send by clearing iconsSent.
     */
    void iconsChanged() {
        List<IconLink> now = pv.iconLinks();
        if (now.equals(iconsSent)) return;
        iconsSent = now;
        pv.out(new HostCommand.Icons(now));
    }

    private void diagnostics(ParseCache.Parsed page) {
        // Font reports from the previous page are cleared for every load, even when the new page
        // has no diagnostics.
        pv.pageFonts.reported.clear();
        var lines = page.page().diagnostics();
        // Nothing is sent for an empty list; otherwise the lines go out as a copy, with a null
        // path sent as an empty string.
        if (!lines.isEmpty()) pv.out(new HostCommand.Diagnostics(page.path() == null ? "" : page.path(), List.copyOf(lines)));
    }

    /** Sends a refresh command when the loaded document declares a delayed refresh. */
    private void refreshAfterLoad(ParseCache.Parsed page) {
        Element doc = page.page().root();
        // Only a plain root element is checked for a refresh declaration.
        if (!doc.plain()) return;
        Links.Delay delay = Links.refreshOf(doc);
        if (delay == null) return;
        String address = page.path() == null ? "" : page.path(); // no URL: refresh the page itself
        String url = address;
        if (delay.url() != null) {
            // A relative refresh URL is resolved against the document's base; when resolution
            // yields null the declared URL is sent as written.
            String resolved = Links.resolve(Links.base(doc, address), delay.url());
            url = resolved == null ? delay.url() : resolved;
        }
        pv.out(new NavigationCommand.Refresh(0, delay.seconds(), url));
    }

    void onOpen(int id, Open how, ParseCache.Parsed page, Snapshot snapshot) {
        pv.actor.check("PageView.open");
        // Every opened layer takes the page's root and sheet, the given snapshot, the escape and
        // outside-click rules, and the key that held focus so it can be restored.
        var l = pv.new Layer(id, how.kind(), true);
        l.page(page, page.page().root(), page.page().sheet());
        l.snapshot = snapshot;
        l.closeOnEscape = how.closeOnEscape();
        l.closeOnOutside = how.closeOnOutside();
        l.returnFocus = pv.in.focusKey;
        switch (how.kind()) {
            // An anchor id that finds no element leaves anchorKey null.
            case POPUP -> { var anchor = how.anchorId() == null ? null : pv.find(how.anchorId()); l.anchorKey = anchor == null ? null : anchor.key; }
            // A pointer menu anchors at the current mouse position; otherwise the given x and y
            // are used.
            case MENU -> { l.anchorX = how.atPointer() ? pv.in.mouseX : how.x(); l.anchorY = how.atPointer() ? pv.in.mouseY : how.y(); }
            // The deadline is in nanoseconds: 2.5 seconds gives now plus 2,500,000,000.
            case TOAST -> l.expiresAt = System.nanoTime() + (long) (how.seconds() * 1e9);
            default -> {}
        }
        // Toasts go straight onto pv.layers without layerStack.push and so never take focus; they
        // only request a frame.
        if (how.kind() == Open.Kind.TOAST) {
            pv.layers.add(l);
            pv.hosted.openFrames(l);
            pv.schedule();
            return;
        }
        pv.layerStack.push(l);
        pv.hosted.openFrames(l);
        // A modal takes focus away from the page underneath.
        if (how.kind() == Open.Kind.MODAL) pv.focusing.setFocus(null);
    }

    /**
     * Build and record an upcoming document (or the current one when page is null) at the live
     * viewport size. The result is discarded; only the prebuild count records that it ran.
     */
    void onPrebuild(ParseCache.Parsed page, Snapshot snapshot) {
        // Builds, lays out and records a document at the live viewport size; the recording is
        // thrown away and only prebuilds changes.
        pv.actor.check("PageView.prebuild");
        var screen = pv.layers.get(0);
        // Needs a page on screen and a positive size, since layout runs at pv.width by pv.height.
        if (screen.parsed == null || pv.width <= 0 || pv.height <= 0) return; // nothing on screen yet
        var target = page == null ? screen.parsed : page;
        var builder = pv.builderFor(target.page().sheet());
        builder.fonts(target.fonts());
        builder.source(target.page().source());
        // A different document inherits the screen's root box; the current page builds without
        // one.
        builder.inheritRoot(page == null ? null : screen.box);
        var scope = pv.pipeline.rootScope(snapshot.root());
        var box = builder.build(target.page().root(), scope, page == null ? "" : "@prebuild");
        // Fixed metrics win; otherwise shaped metrics are cached per page in metricsByPage and
        // computed once.
        var metrics = pv.pageFonts.fixedMetrics != null ? pv.pageFonts.fixedMetrics
            : pv.pageFonts.metricsByPage.computeIfAbsent(target, p -> pv.pageFonts.shaped(p));
        // The current page reuses the screen's layout, while another page gets a fresh Layout from
        // its metrics.
        Layout laid = page == null ? screen.layout() : new Layout(metrics);
        laid.layoutRoot(box, pv.width, pv.height);
        // Rebuild while container sizes keep changing, at most 8 passes.
        builder.resetContainerHistory();
        // At most 8 rebuilds follow the first build: if sizes settle after two, the box is built
        // three times in all.
        for (int i = 0; i < 8 && builder.containersChanged(box); i++) {
            box = builder.build(target.page().root(), scope, page == null ? "" : "@prebuild");
            laid.layoutRoot(box, pv.width, pv.height);
        }
        // The recorder is created lazily and then reused; onLoad clears it so each new page gets a
        // fresh one.
        if (pv.recorder == null) pv.recorder = new Recorder(pv, screen.metrics(), screen.parsed.fonts(), pv.images, pv.scale, screen.parsed.icons());
        pv.recorder.begin();
        pv.recorder.use(metrics, target.fonts()); // painted with the document's own fonts
        pv.recorder.canvasPaint(pv.settings.displayMode() != ViewSettings.DisplayMode.PRINT);
        pv.recorder.viewportScrollbars(pv.settings.viewportScrollbars());
        pv.recorder.background(pv.settings.background());
        pv.recorder.embedder(pv.embedderDark);
        pv.recorder.canvas(pv.width, pv.height);
        pv.recorder.add(box);
        pv.recorder.canvas(Float.NaN, Float.NaN);
        Recorder.Result r = pv.recorder.end();
        // Tessellation runs only when pv.quads is set, once per recorded layer at that layer's
        // offset.
        if (pv.quads) for (var l : r.layers()) pv.recording.tessellator.tessellate(l.ops(), pv.scale, l.x(), l.y(), 0L);
        prebuilds++;
    }

    /** A page with no model yet still shows something: empty. */
    void showWithoutModel() {
        // Only a parsed screen page without a snapshot gets one, built from an empty map.
        var screen = pv.layers.get(0);
        if (screen.snapshot == null && screen.parsed != null) screen.snapshot = Snapshot.of(Map.of());
    }

    /** The model changed for a layer id. An unknown layer is ignored; otherwise the changed
     *  paths are marked on the layer and on the layers it opened, and a frame is scheduled. */
    void onSnapshot(int id, Snapshot next) {
        pv.actor.check("PageView.snapshot");
        // Snapshots for unknown layer ids are dropped before the counter moves.
        var l = pv.layerStack.layer(id);
        if (l == null) return;
        // Written paths older than two snapshots expire and count as changed.
        snapshotCount++;
        var expired = new ArrayList<String>();
        for (var it = pv.written.values().iterator(); it.hasNext(); ) {
            PageView.Written w = it.next();
            // With snapshotCount 5, an entry written at 3 expires (5 - 3 = 2), while one written
            // at 4 stays.
            if (snapshotCount - w.at() < 2) continue;
            expired.addAll(w.paths());
            it.remove();
        }
        var before = l.snapshot;
        l.snapshot = next;
        // A layer with no earlier snapshot gets a one-entry mutable list instead of a diff, so it
        // is never empty and always marks.
        List<String> changed = before == null ? new ArrayList<>(List.of("")) : next.diff(before);
        // Nothing moved and nothing expired: nothing to rebuild.
        if (changed.isEmpty() && expired.isEmpty()) return;
        changed.addAll(expired);
        mark(l, changed);
        // Layers this one opened share its model, so they are marked with the same paths.
        for (var above : pv.layers) if (above.opener == l) mark(above, changed);
        pv.schedule();
    }

    private void mark(PageView.Layer l, List<String> changed) {
        // When a full build is pending or there is no box yet, a full build is requested and the
        // path list is dropped, since the full build covers it.
        if (l.build || l.box == null) { l.markBuild("mark"); l.changed = null; return; }
        // Accumulate the paths for the pending incremental build.
        if (l.changed == null) l.changed = new ArrayList<>(changed.size());
        l.changed.addAll(changed);
    }
}
