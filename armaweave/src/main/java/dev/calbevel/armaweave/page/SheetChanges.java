/*
 * Applies the stylesheet changes that PendingSheets has collected. Both paths restyle the page,
 * let SheetWaits read it, get a fresh live parse from ParseCache, install it on the affected
 * layers and carry the old BoxBuilder over to them. A change scoped to one shadow host then
 * reports only that host as changed. Otherwise each sharing layer is offered a live sheet update,
 * and any refusal, or an unbuilt screen, ends in a whole build whose reason is counted.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.Phases;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Applies pending stylesheet changes: a change scoped to one shadow host
 * restyles and marks that host changed; any other change restyles the page
 * and tries a live update of every layer sharing the screen's document,
 * falling back to a whole build. */
final class SheetChanges {

    private final PageView pv;

    SheetChanges(PageView pv) {
        this.pv = pv;
    }

    void apply() {
        PendingSheets pending = pv.pendingSheets;
        if (!pending.pending()) return;
        Element only = pending.only();
        Set<Element> hosts = pending.hosts();
        // The host values are taken before clear, which discards them; the scoped or whole pass
        // then works from the values taken here.
        pending.clear();
        if (only != null) scoped(only);
        else whole(hosts);
    }

    // A change inside one shadow tree: restyle and report the host as changed,
    // unless the screen is not built or live updates are off.
    private void scoped(Element shadowHost) {
        PageView.Layer screen = pv.layers.get(0);
        // With no parse or no live fonts the change is dropped, since the pending state is already
        // cleared.
        if (screen.parsed == null || pv.liveFonts == null) return;
        if (!LiveUpdates.LIVE_INCREMENTAL || screen.build || screen.box == null) {
            whole(Set.of());
            return;
        }
        Page p = screen.parsed.page();
        // Counted before the restyle so that a change in the number of font faces can be detected
        // afterwards.
        int faces = p.sheet().fontFaces().size();
        p.restyle();
        pv.sheetWaits.read(p);
        ParseCache.Parsed now = ParseCache.shared().liveOf(p, screen.parsed.plan(), pv.liveFonts);
        // The builder is held before page() installs the new parse, so carryBuilder receives the
        // builder the screen had before.
        BoxBuilder old = screen.builder;
        screen.page(now, screen.root, p.sheet());
        pv.pipeline.carryBuilder(screen, old);
        // A change in the number of font faces rebuilds everything.
        if (p.sheet().fontFaces().size() != faces) {
            pv.buildAll("sheetsChanged");
            return;
        }
        // The screen counts as built again, and only the host is reported to the DOM host.
        screen.build = false;
        pv.domHost.nodeChanged(shadowHost, null);
    }

    private void whole(Set<Element> hosts) {
        PageView.Layer screen = pv.layers.get(0);
        if (screen.parsed == null || pv.liveFonts == null) return;
        Page p = screen.parsed.page();
        pv.loadFlow.iconsChanged();
        // captured before the restyle replaces the sheets
        StyleSheet was = p.sheet();
        StyleSheet baseWas = p.sheetBase();
        List<StyleSheet> partsWas = p.sheetParts();
        // Read before the restyle and page(), so it reflects whether the screen was built when the
        // change came in.
        boolean built = !screen.build && screen.box != null;
        p.restyle();
        pv.sheetWaits.read(p);
        ParseCache.Parsed now = ParseCache.shared().liveOf(p, screen.parsed.plan(), pv.liveFonts);
        // layers sharing the screen's document and builder are updated together
        BoxBuilder old = screen.builder;
        List<PageView.Layer> same = new ArrayList<>();
        // Layers are matched by reference on both builder and parse, so only layers showing this
        // document through the screen's builder take part.
        for (PageView.Layer l : pv.layers) if (l.builder == old && l.parsed == screen.parsed) same.add(l);
        boolean allBuilt = true;
        // allBuilt is read from each layer before page() installs the new parse on it.
        for (PageView.Layer l : same) { allBuilt &= !l.build && l.box != null; l.page(now, l.root, p.sheet()); }
        pv.pipeline.carryBuilder(same, old);
        if (!built) { pv.buildAll("sheetsChanged"); return; }
        // The first condition that fails names the reason; null means a live update may be tried.
        String why = !LiveUpdates.LIVE_INCREMENTAL ? "live updates off"
            : !allBuilt ? "a layer above the screen is not built"
            : pv.liveDoc == null ? "no live document" : null;
        // Layers are tried in order, and the loop stops at the first reason returned.
        for (int i = 0; why == null && i < same.size(); i++)
            why = pv.live.sheetChange(same.get(i), was, baseWas, partsWas, p);
        if (why == null) {
            for (PageView.Layer l : same) pv.live.hostsChanged(l, hosts);
            for (PageView.Layer l : same) { l.build = false; l.buildWhy = null; }
            pv.live.liveDirt();
            return; // handled live, no whole build
        }
        why = "sheet change: " + why;
        screen.buildWhy = null;
        pv.buildAll(why);
        Phases.wholeBuild(why);
        // Each distinct reason, such as "sheet change: live updates off", gets its own count,
        // raised by one per whole build.
        pv.wholeReasons.merge(why, 1L, Long::sum);
    }
}
