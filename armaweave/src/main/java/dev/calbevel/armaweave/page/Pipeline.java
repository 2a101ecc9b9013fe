/*
 * Drives one frame of a page view. `run` returns early unless the screen layer is parsed, has a
 * snapshot and the view has a positive size. It then calls `flush`, which walks every layer in
 * passes: bound changes, live and view-state updates and marked restyles come first, then full
 * rebuilds, then layout. Another pass runs, up to nine in all, while layout reports motion,
 * container flips or chosen position options. Change notifications only append names to a layer's
 * `changed` list and schedule a frame; the flush consumes them. While a layer builds, `tracking`
 * points at its sites, so the shared reader reports every read; later those sites map values back
 * to paths when scopes are rebased onto a newer snapshot, window map or translations.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Phases;
import dev.calbevel.armaweave.ViewException;
import dev.calbevel.armaweave.bind.Fmt;
import dev.calbevel.armaweave.bind.PropertySource;
import dev.calbevel.armaweave.bind.Scope;
import dev.calbevel.armaweave.css.Media;
import dev.calbevel.armaweave.data.FrozenCell;
import dev.calbevel.armaweave.data.FrozenMap;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.data.Snapshot;
import dev.calbevel.armaweave.embed.ViewSettings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/** Rebuilds marked layers, lays them out and places the detached ones. */
final class Pipeline {

    long sitesRefreshed;
    long subtreesRemade;

    /**
     * The owning page view; every layer list, key map, setting and flag this class reads or writes
     * is reached through it.
     */
    final PageView pv;

    Pipeline(PageView pv) {
        this.pv = pv;
    }

    /** Scopes already rebased onto the current snapshot; cleared after each flush. */
    private final Map<Scope, Scope> rebased = new IdentityHashMap<>();
    /**
     * Sites that receive read reports from the shared reader. It is non-null only inside
     * buildLayer, untracked and tracked, and each of them resets it in a finally block, so reads
     * made outside a build are never recorded.
     */
    private Sites tracking;
    /**
     * Snapshot the rebased cache was filled against; set in current and nulled at the end of every
     * flush.
     */
    private Snapshot rebasing;
    /**
     * Its apply result, when non-null, is the reason handed to markBuild for a layer whose pending
     * changes it was given.
     */
    private final BoundChanges bound = new BoundChanges(this);
    /**
     * Identities of the window map and translations the rebased cache was filled with; current
     * compares them by reference, so a new object empties the cache even when its contents are
     * equal.
     */
    private Object rebasedWindow;
    private Object rebasedTexts;

    /** Scope name of the window state. */
    static final String WINDOW = "$window";
    /** Scope name of the translations. */
    static final String TEXTS = "$t";

    /**
     * Cached window state built lazily by window(); only pageNameChanged with WINDOW replaces it,
     * and its identity is what stale() checks scopes against.
     */
    private Map<String, Object> window;
    /**
     * Number of layout runs, counting both whole-layer layouts and successful solo layouts.
     */
    long layouts;

    /**
     * The scope rebased onto the layer's current snapshot, window state and translations when
     * it was bound to older ones; otherwise the scope itself.
     */
    Scope current(PageView.Layer l, Scope scope) {
        Snapshot s = l.snapshot();
        // Scopes that are null, layers without a snapshot, and scopes still bound to this root,
        // window map and translations come back unchanged.
        if (scope == null || s == null || !stale(scope, s.root())) {
            return scope;
        }
        // The cache is keyed on all three identities together. A change of snapshot, window map or
        // translations empties it, so a scope rebased against an older root is never handed out
        // again.
        if (rebasing != s || rebasedWindow != window() || rebasedTexts != pv.translations) {
            rebased.clear();
            rebasing = s;
            rebasedWindow = window();
            rebasedTexts = pv.translations;
        }
        return rebase(l, scope);
    }

    /** Whether the scope was bound to another root, window state or translations. */
    boolean stale(Scope scope, Object root) {
        // True as soon as any one of the three differs, so a change of translations alone is
        // enough to make a scope rebase.
        return !scope.over(root)
                || !scope.rootHolds(WINDOW, window())
                || !scope.rootHolds(TEXTS, pv.translations);
    }

    private Scope rebase(PageView.Layer l, Scope scope) {
        // Every value the scope holds goes through this function. A value whose path the layer's
        // sites know is swapped for what that path holds now: WINDOW and TEXTS resolve to the
        // current window map and translations, and any other path is read from the snapshot.
        // Values with no known path pass through unchanged. The rebased map is shared across calls
        // until current clears it.
        return scope.rebase(rebasing.root(), v -> {
            String path = l.sites.pathOf(v);
            if (path == null) {
                return v;
            }
            Object now = path.equals(WINDOW) ? window()
                    : path.equals(TEXTS) ? pv.translations
                            : rebasing.get(path);
            // Register the new value under the same path so later rebases find it.
            l.sites.register(now, path);
            return now;
        }, rebased);
    }

    Map<String, Object> window() {
        // Built on first use, so rootScope and current never see a null window map.
        if (window == null) {
            window = windowNow();
        }
        return window;
    }

    /**
     * Each call builds a new immutable map with a new identity, which is what makes older scopes
     * stale. framed is true in every display mode except STANDALONE.
     */
    private Map<String, Object> windowNow() {
        return Map.of("maximized", pv.settings.window().maximized(),
                "framed", pv.settings.displayMode() != ViewSettings.DisplayMode.STANDALONE,
                "controls", pv.settings.window().controls());
    }

    /** A top-level page name changed, so the bindings naming it are marked. */
    void pageNameChanged(String name) {
        // Rebuilding the map here gives it a new identity, so every scope still holding the old
        // map fails stale() and is rebased in current.
        if (name.equals(WINDOW)) {
            window = windowNow();
        }
        // In this mode no layer is marked and no frame is scheduled.
        if (pv.live.inPlaceDoc()) {
            return;
        }
        for (PageView.Layer l : pv.layers) {
            // Layers with a full build pending, or never built (no box), are skipped; buildLayer
            // re-registers names and clears changed itself.
            if (!l.build && l.box != null) {
                if (l.changed == null) {
                    l.changed = new ArrayList<>(1);
                }
                l.changed.add(name);
                // Registers the new object under the name so sites can map it back to its path.
                // Every name other than WINDOW is registered against pv.translations.
                l.sites.name(name.equals(WINDOW) ? window() : pv.translations, name);
            }
        }
        pv.schedule();
    }

    /** A state key changed, so each layer marks the paths it bound there. */
    void stateChanged(Map<String, Object> state, String name) {
        // Each layer's sites report which of its bound paths read this state key; an empty result
        // leaves that layer untouched.
        for (PageView.Layer l : pv.layers) {
            if (!l.build && l.box != null) {
                pathsChanged(l, l.sites.pathsOf(state, name));
            }
        }
        pv.schedule();
    }

    /** Paths written in a model: layers over that snapshot mark them. */
    void modelPathsChanged(Snapshot model, List<String> paths) {
        for (PageView.Layer l : pv.layers) {
            // Layers are matched by snapshot identity, so a layer over a different snapshot with
            // equal content is not marked.
            if (!l.build && l.box != null && l.snapshot() == model) {
                pathsChanged(l, paths);
            }
        }
        pv.schedule();
    }

    private static void pathsChanged(PageView.Layer l, List<String> paths) {
        // Returning early keeps changed null when nothing matched; flush only visits bound changes
        // for a layer whose changed list is non-null.
        if (paths.isEmpty()) {
            return;
        }
        if (l.changed == null) {
            // Names are appended in arrival order, and duplicates are kept.
            l.changed = new ArrayList<>(paths.size());
        }
        l.changed.addAll(paths);
    }

    void run() {
        // Both flags are cleared before any of the early returns, so a frame that bails out still
        // counts as having run.
        pv.scheduled = false;
        pv.realPending = false;
        PageView.Layer screen = pv.layers.get(0);
        // With a parsed page but no size, pending stylesheet changes are still applied even though
        // nothing is built or drawn.
        if (screen.parsed != null && (pv.width <= 0 || pv.height <= 0)) {
            pv.sheetChanges.apply();
        }
        if (screen.parsed == null || pv.width <= 0 || pv.height <= 0) {
            return;
        }
        // Without the screen layer's snapshot there is nothing to bind against, so the frame ends
        // here as well.
        if (screen.snapshot == null) {
            return;
        }

        Media.State media = pv.media();
        // Every builder receives this frame's media state before any flush runs.
        for (BoxBuilder b : pv.builders.values()) {
            b.unitViewport(media);
        }

        try {
            // Expired layers are closed before building, so they are not rebuilt or laid out in
            // this frame.
            closeExpired();
            // times[0] collects build nanoseconds and times[1] layout nanoseconds across every
            // flush in this frame; record passes both on.
            long[] times = new long[2];
            boolean rebuilt = buildDirty(times);
            if (pv.live.checkDue) {
                rebuilt |= pv.live.checkInPlace(times);
            }
            // When the scroll parts report a change, dirty layers are flushed again and a record
            // is forced even if that flush rebuilt nothing.
            if (pv.scrollParts.sync()) {
                rebuilt |= buildDirty(times);
                pv.needRecord = true;
            }
            pv.mediaEvents.settle();
            pv.scrolling.scrollToFragments();
            if (pv.liveDoc != null) {
                if (rebuilt) {
                    pv.liveDoc.geometryChanged();
                }
                if (pv.liveDoc.wantsFrame()) {
                    // The live document asks for a frame even when nothing rebuilt.
                    pv.needRecord = true;
                }
            }
            if (pv.needRecord && pv.sheetWaits.holdsRender()) {
                // A pending stylesheet holds the render; the record request stays set for a
                // later frame.
                return;
            }
            if (pv.needRecord) {
                record(times, rebuilt);
            }
            // The re-hover runs whether or not a record happened, but it is skipped when the
            // stylesheet hold returned early.
            rehover(times);
        } catch (ViewException e) {
            // The frame stops at the failing step. The error stays set until a later frame reaches
            // record.
            pv.error = e;
            PageView.LOG.log(System.Logger.Level.ERROR,
                    "Page '" + screen.parsed.path() + "' line " + e.line() + ": " + e.getMessage(), e);
        }
    }

    /** Records the frame with the phase timings. */
    private void record(long[] times, boolean rebuilt) {
        // Passes on both timings and whether anything rebuilt. It then marks stylesheet waits as
        // rendered, tells live the frame was recorded, and ends the motion build with a presence
        // test that looks each key up in byKey.
        pv.recording.record(times[0], times[1], rebuilt);
        pv.sheetWaits.rendered();
        pv.live.recorded();
        pv.motion.endBuild(k -> MotionMarks.present(pv.byKey, k));
        // Only a frame that reaches a record clears an earlier error.
        pv.error = null;
    }

    /**
     * Re-checks what is under the cursor once no scroll is moving, since a relayout can move
     * boxes without a pointer move.
     */
    private void rehover(long[] times) {
        if (!pv.in.hoverStale) {
            return;
        }
        // Stale moving scrolls are dropped first, so a finished scroll does not keep blocking the
        // re-hover.
        if (!pv.scrollsMoving.isEmpty()) {
            pv.scrolling.dropStaleMoving();
        }
        if (!pv.scrollsMoving.isEmpty() || pv.last == null) {
            if (InputTrace.ON) {
                // Traces why the re-hover did not run this frame.
                InputTrace.notRun(pv.last == null, pv.scrollsMoving);
            }
            return;
        }
        // Cleared before the recheck, so any hover mark the rebuild below sets shows up as
        // hoverStale again.
        pv.in.hoverStale = false;
        // When the recheck reports nothing, no flush or second record happens.
        if (!pv.input.recheckHover()) {
            return;
        }
        // Dirty layers are flushed again with layout, and the time is added to this frame's
        // totals.
        boolean rebuilt = buildDirty(times);
        // Hover marks left by the rebuild carry over to the next frame.
        pv.in.hoverNextFrame = pv.in.hoverStale;
        // After being copied to hoverNextFrame the flag is cleared, so this frame does not
        // re-hover a second time.
        pv.in.hoverStale = false;
        // A second record is made only when something requested it and no pending stylesheet holds
        // the render.
        if (pv.needRecord && !pv.sheetWaits.holdsRender()) {
            record(times, rebuilt);
        }
    }

    /** Moves the instances built under a replaced builder over to the layer's new one. */
    void carryBuilder(PageView.Layer l, BoxBuilder old) {
        carryBuilder(List.of(l), old);
    }

    /**
     * Moves every given layer's instances from the old builder to the first layer's builder,
     * dropping the old one once no layer uses it.
     */
    void carryBuilder(List<PageView.Layer> ls, BoxBuilder old) {
        // The first layer's builder is the destination, and it adopts the old builder before any
        // instance is repointed.
        BoxBuilder now = ls.get(0).builder;
        // There is nothing to carry when there was no old builder or it is the same object.
        if (old == null || old == now) {
            return;
        }
        now.adopt(old);
        for (PageView.Layer l : ls) {
            if (l.box == null) {
                continue;
            }
            // Iterative depth-first walk with an explicit stack. Only instances still pointing at
            // old are repointed; instances that already belong to another builder keep it.
            ArrayDeque<Box> todo = new ArrayDeque<>();
            todo.push(l.box);
            while (!todo.isEmpty()) {
                Box b = todo.pop();
                if (b.inst().builder == old) {
                    b.inst.builder = now;
                }
                for (Box k : b.kids) {
                    todo.push(k);
                }
            }
        }
        // If any layer, including ones not in ls, still uses old, it stays registered.
        for (PageView.Layer o : pv.layers) {
            if (o.builder == old) {
                return;
            }
        }
        // Removed by identity from the builders map's values, whatever key it is stored under.
        pv.builders.values().removeIf(b -> b == old);
    }

    /** Rebuilds dirty layers and lays them out. */
    boolean buildDirty(long[] times) {
        return flush(times, true);
    }

    /**
     * Rebuilds dirty layers; layout runs only where a layer was rebuilt or reads layout.
     */
    boolean flushStyle(long[] times) {
        return flush(times, false);
    }

    private boolean flush(long[] times, boolean layout) {
        PageView.Layer screen = pv.layers.get(0);
        // This is the same gate as run, so buildDirty and flushStyle called directly do nothing
        // until the page has a size and a snapshot.
        if (screen.parsed == null || pv.width <= 0 || pv.height <= 0) {
            return false;
        }
        if (screen.snapshot == null) {
            return false;
        }
        // Pending stylesheet changes are applied before any layer is rebuilt or restyled.
        pv.sheetChanges.apply();
        boolean any = false;
        boolean screenBuilt = false;
        // Container history is reset once per flush, not once per pass, so what the passes below
        // gather is kept until the next flush.
        for (PageView.Layer l : pv.layers) {
            if (l.builder != null) {
                l.builder.resetContainerHistory();
            }
        }
        // Caps rebuild/layout/option oscillation.
        final int maxIters = 9;
        // The loop ends after the first pass in which no layer asks for another. Example: layout
        // picks a position option in pass 0; optionsChosen applies it and marks style, so pass 1
        // restyles that layer and lays it out again.
        for (int pass = 0; pass < maxIters; pass++) {
            boolean again = false;
            // Layers can open or close during the pass, so iterate a copy.
            for (PageView.Layer l : List.copyOf(pv.layers)) {
                // A layer closed earlier in this pass is skipped.
                if (!pv.layers.contains(l)) {
                    continue;
                }
                // Bound changes run only when no full build is pending. A non-null reason from
                // apply is handed to markBuild, and the l.build check below in the same pass sees
                // the result.
                if (!l.build && l.changed != null) {
                    long t = System.nanoTime();
                    long cpuT = Phases.cpuStart();
                    Object ev = Phases.buildStart();
                    long[] at = buildCounts(l.builder);
                    String why = bound.apply(l);
                    if (why != null) {
                        l.markBuild(why);
                    }
                    buildTraced(ev, "update", l.builder, at, 0, null);
                    times[0] += System.nanoTime() - t;
                    // Every build-side timing in this class goes to phase slot 3, and layout goes
                    // to slot 4.
                    Phases.add(Phases.BUILD, t);
                    Phases.addCpu(Phases.BUILD, cpuT);
                    any = true;
                }
                // live.run reports whether it changed anything for this layer.
                any |= pv.live.run(l, times);
                if (l.stateKeys != null) {
                    any |= viewStates(l, times);
                }
                pv.layerStack.follow(l);
                // Skipped while a full build is pending for this layer.
                if (!l.build && RestyleStep.marked(l)) {
                    restyleMarked(l, times);
                    pv.transitions.pageChanged();
                }
                // Captured before buildLayer clears l.build, so the layout condition below still
                // knows this layer was rebuilt.
                boolean builtNow = l.build;
                if (l.build) {
                    long t = System.nanoTime();
                    long cpuT = Phases.cpuStart();
                    Object ev = Phases.buildStart();
                    // If buildLayer swaps the builder, the earlier counters belong to a different
                    // builder, so the trace deltas are taken from zeros instead.
                    BoxBuilder before = l.builder;
                    long[] at = buildCounts(before);
                    String why = l.buildWhy;
                    l.buildWhy = null;
                    // A layer with no box has never been built; its build is traced as first and
                    // counted in firstBuilds rather than builds.
                    boolean first = l.box == null;
                    if (!first) {
                        // Counts why a layer rebuilt; first builds are not counted.
                        pv.buildsBy.merge(String.valueOf(why), 1L, Long::sum);
                    }
                    buildLayer(l);
                    buildTraced(ev, first ? "first" : "whole", l.builder,
                            l.builder == before ? at : new long[3], 0, why);
                    times[0] += System.nanoTime() - t;
                    Phases.add(Phases.BUILD, t);
                    Phases.addCpu(Phases.BUILD, cpuT);
                    any = true;
                    // Only a rebuild of the screen layer (id 0) makes anchored layers be placed
                    // again after the passes.
                    screenBuilt |= l.id == 0;
                }
                // A layer that did nothing this pass is still visited here; layoutStep decides
                // from layoutNeeded and the solo queue whether any layout actually runs.
                if (layout || builtNow || readsLayout(l)) {
                    again |= layoutStep(l, pass, times);
                }
                // Options chosen by layout need another style pass, except on the last pass.
                if (optionsChosen(l, pass < maxIters - 1)) {
                    again = true;
                }
            }
            // No layer asked for another pass, so the flush has settled.
            if (!again) {
                break;
            }
        }
        // Transitions hear about page changes once more after the passes, even when restyles
        // already notified them.
        if (any) {
            pv.transitions.pageChanged();
        }
        // A scope rebased against this flush's snapshot belongs to this flush only.
        rebased.clear();
        rebasing = null;
        // Anchored layers are placed again after the screen rebuilt, because place looks their
        // anchors up in byKey, which the screen's layout has just reindexed.
        if (screenBuilt) {
            for (PageView.Layer l : pv.layers) {
                if (l.anchorKey != null && l.box != null) {
                    place(l);
                }
            }
        }
        // These cross-checks run only when their flags are on.
        if (RestyleCheck.ALL && (screenBuilt || pv.live.checkDue)) {
            RestyleCheck.pass(pv);
        }
        if (ConstructCheck.ON) {
            ConstructCheck.pass(pv, screenBuilt);
        }
        // Image events are fired only for a live document, and only when the flush changed
        // something.
        if (any && pv.liveDoc != null) {
            pv.imageLoads.fireImageEvents();
        }
        return any;
    }

    // Whether layout has to run even without a layout request: container or anchor queries,
    // or scroll timelines.
    private boolean readsLayout(PageView.Layer l) {
        // The && binds tighter than ||, so a timelined motion forces layout even for a layer with
        // no builder.
        return l.builder != null && (l.builder.containers || l.builder.anchors)
                || pv.motion.timelined();
    }

    private boolean layoutStep(PageView.Layer l, int pass, long[] times) {
        boolean again = false;
        // The solo path is tried only when no whole-layer layout is requested and some boxes were
        // queued on their own.
        if (!l.layoutNeeded && !l.solo.isEmpty()) {
            long t = System.nanoTime();
            long cpuT = Phases.cpuStart();
            boolean alone = layoutSolo(l);
            if (!alone) {
                // Fall back to laying out the whole layer.
                l.layoutNeeded = true;
            }
            times[1] += System.nanoTime() - t;
            Phases.add(Phases.LAYOUT, t);
            Phases.addCpu(Phases.LAYOUT, cpuT);
            // On success the whole-layer checks below (virtual lists, container flips) are
            // skipped. Only motion marks can ask for another pass, and never from pass 8 on.
            if (alone) {
                return pass < 8 && MotionMarks.mark(pv, pv.motion.misplaced());
            }
        }
        if (!l.layoutNeeded) {
            return false;
        }
        long t = System.nanoTime();
        long cpuT = Phases.cpuStart();
        layoutLayer(l);
        times[1] += System.nanoTime() - t;
        Phases.add(Phases.LAYOUT, t);
        Phases.addCpu(Phases.LAYOUT, cpuT);
        Phases.count(Phases.PASSES);
        // pass < 8 keeps the last of the nine passes from asking for another.
        if (pass < 8 && MotionMarks.mark(pv, pv.motion.misplaced())) {
            again = true;
        }
        // A virtual list measured during layout marks a full build, but only pass 0 asks for
        // another pass. On later passes the mark waits for whichever pass or flush comes next.
        if (l.builder.expansion.virtualStale()) {
            l.markBuild("virtual list measured");
            again |= pass == 0;
        }
        // When containers flip, the affected instances are invalidated and another pass runs so
        // their queries see the new sizes.
        if (pass < 8 && l.builder.containersChanged(l.box)) {
            again = true;
            Invalidation.containersFlipped(l.builder, l.builder.flipped(), l.box.inst);
        }
        return again;
    }

    /** Applies position options chosen by layout; returns whether any was applied. */
    private boolean optionsChosen(PageView.Layer l, boolean apply) {
        // Layers with no layout yet, or with no option changes, report none.
        if (l.layout == null || l.layout.optionChanges.isEmpty()) {
            return false;
        }
        boolean any = false;
        for (Layout.OptionChange c : l.layout.optionChanges) {
            // Changes for instances without a box are dropped. On the last pass apply is false, so
            // every change is dropped and no style pass is requested that could not run.
            if (apply && c.inst().box != null) {
                c.inst().positionTry = c.option();
                c.inst().markStyle(4);
                any = true;
            }
        }
        // The list is cleared in every case, so the same change is never applied twice.
        l.layout.optionChanges.clear();
        return any;
    }

    /** Applies pending view state changes; returns whether any state changed. */
    private boolean viewStates(PageView.Layer l, long[] times) {
        long t = System.nanoTime();
        long cpuT = Phases.cpuStart();
        // Pending view states are applied by live; the time counts as build work.
        boolean any = pv.live.states(l);
        times[0] += System.nanoTime() - t;
        Phases.add(Phases.BUILD, t);
        Phases.addCpu(Phases.BUILD, cpuT);
        return any;
    }

    /** Restyles the layer's marked instances, timed as build work. */
    private void restyleMarked(PageView.Layer l, long[] times) {
        long t = System.nanoTime();
        long cpuT = Phases.cpuStart();
        RestyleStep.run(pv, l);
        times[0] += System.nanoTime() - t;
        Phases.add(Phases.BUILD, t);
        Phases.addCpu(Phases.BUILD, cpuT);
    }

    /**
     * The builder's counters (cascades, live rebuilds, kept boxes), read before and after one
     * build round; zeros when there is no builder.
     */
    static long[] buildCounts(BoxBuilder b) {
        return b == null ? new long[3] : new long[] {b.cascades, b.liveRebuilds, b.liveKeptBoxes};
    }

    /** Hands one round's counter deltas to the trace, only while it is armed. */
    static void buildTraced(Object ev, String kind, BoxBuilder b, long[] at, int changes, String first) {
        // With no trace event open, the counters are not even read.
        if (ev == null) {
            return;
        }
        long[] now = buildCounts(b);
        Phases.buildEnd(ev, kind, now[0] - at[0], now[1] - at[1], now[2] - at[2], changes, first);
    }

    /** Builds or rebinds one layer's instance tree. */
    void buildLayer(PageView.Layer l) {
        // Only the screen layer (id 0) notifies live; headBuilt is called only when there is a
        // live document.
        if (l.id == 0 && pv.liveDoc != null) {
            pv.live.headBuilt();
        }
        if (l.id == 0) {
            pv.live.built();
        }
        l.builder.expansion.serialKeys(l.parsed.page().live());
        if (l.id == 0 && pv.liveDoc != null) {
            // For a live document, the screen layer builds from the live document's root instead
            // of its parsed root.
            l.root = pv.live.documentRoot();
        }
        // A full build always asks for whole-layer layout, and queued solo boxes are dropped
        // because the whole layer will be laid out.
        l.build = false;
        l.layoutNeeded = true;
        l.solo.clear();
        if (l.box == null) {
            pv.firstBuilds += 1L;
        } else {
            pv.builds += 1L;
        }
        PageView.Layer screen = pv.layers.get(0);
        // The screen layer inherits from nothing. Every other layer inherits root values from the
        // screen's current box, which is null until the screen has been built once.
        l.builder.inheritRoot(l.id == 0 ? null : screen.box);
        // Pending changes and state keys are consumed, because a full build binds everything
        // again.
        l.changed = null;
        l.stateKeys = null;
        Snapshot snapshot = l.snapshot();
        // The sites are reset to the current root, and the window map and translations are
        // registered under their names; rebase later relies on pathOf to find them.
        l.sites.root(snapshot == null ? null : snapshot.root());
        l.sites.name(window(), WINDOW);
        l.sites.name(pv.translations, TEXTS);
        Scope scope = scope(l);
        // The element that opened the layer scopes its content.
        String opener = l.anchorKey != null ? l.anchorKey : l.returnFocus;
        // The invoker lookup needs both a top element and an opener key. The invoker's own scope
        // wins over openerScope; without either, the layer's root scope is used.
        Box invoker = l.topEl != null && opener != null ? pv.byKey.get(opener) : null;
        if (invoker != null && invoker.inst.scope != null) {
            scope = invoker.inst.scope;
        } else if (l.openerScope != null) {
            scope = l.openerScope;
        }
        Box was = l.box;
        // Under InstanceCheck, a first build reuses instances from a throwaway untracked build, so
        // the reuse path is exercised even the first time.
        if (InstanceCheck.ON && was == null) {
            was = untracked(l, scope, snapshot);
        }
        Map<String, Instance> kept = Instance.keptOf(was);
        // A second untracked build, with no kept instances, is the reference the real result is
        // compared against.
        Box beside = InstanceCheck.ON && kept != null ? untracked(l, scope, snapshot) : null;
        long reused = l.builder.instancesReused;
        // Reads during the build go to the layer's sites through both tracking and the builder.
        // The finally block detaches them even if the build throws.
        tracking = l.sites;
        l.builder.sites = l.sites;
        try {
            l.box = buildOnce(l, scope, kept);
            // The registry and elements are updated only after a build that did not throw.
            l.registry.built(l.box, l.builder);
            pv.elements.stale();
        } finally {
            tracking = null;
            l.builder.sites = null;
        }
        if (beside != null) {
            // The comparison also receives how many instances this build reused, taken as the
            // change in instancesReused.
            InstanceCheck.compare(l.box, beside, l.builder, l.builder.instancesReused - reused, l.parsed.path());
        }
        // Layers other than the screen inherit from the screen unless they have a parent style.
        l.inherited = l.id != 0 && l.parentStyle == null ? BoxBuilder.Inherited.of(screen.box) : null;
    }

    /** Builds one layer's tree, detached when it has a parent style. */
    private static Box buildOnce(PageView.Layer l, Scope scope, Map<String, Instance> kept) {
        // A layer with a parent style builds a detached tree; any other layer builds a normal one.
        return l.parentStyle != null
                ? l.builder.buildDetached(l.root, scope, l.prefix, l.parentStyle, kept)
                : l.builder.build(l.root, scope, l.prefix, kept);
    }

    /**
     * Builds a reference tree with its own sites and no kept instances, leaving the builder's
     * counters as they were.
     */
    Box freshBuild(PageView.Layer l) {
        return untracked(l, scope(l), l.snapshot());
    }

    private Box untracked(PageView.Layer l, Scope scope, Snapshot from) {
        // Counters are saved and restored, so the reference build never shows up in the builder's
        // statistics or traces.
        long[] counts = l.builder.counts();
        // Fresh sites keep the reference build's reads out of the layer's real sites.
        Sites own = new Sites();
        own.root(from == null ? null : from.root());
        tracking = own;
        l.builder.sites = own;
        try {
            return buildOnce(l, scope, null);
        } finally {
            // Afterwards tracking is null and the builder has no sites, whatever they were before
            // the call.
            tracking = null;
            l.builder.sites = null;
            l.builder.counts(counts);
        }
    }

    /** Runs work with this layer's sites tracking reads, restoring the previous ones after. */
    <T> T tracked(PageView.Layer l, Supplier<T> work) {
        // The previous sites are restored rather than nulled, so calls to tracked can nest inside
        // a build.
        Sites was = tracking, own = l.builder.sites;
        tracking = l.sites;
        l.builder.sites = l.sites;
        try {
            return work.get();
        } finally {
            tracking = was;
            l.builder.sites = own;
        }
    }

    /**
     * Lays out only the layer's solo boxes; false when the whole layer has to be laid out
     * instead.
     */
    private boolean layoutSolo(PageView.Layer l) {
        // The solo path is refused for a pending build, an unbuilt layer, a layer that does not
        // fill the view, or a builder with container queries.
        if (l.build || l.box == null || !l.fills() || l.builder.containerQueries()) {
            return false;
        }
        Layout layout = l.layout();
        // The queue is processed from the front, and a box leaves it only after it is handled. On
        // a false return the unprocessed boxes stay queued for layoutLayer.
        while (!l.solo.isEmpty()) {
            Box b = l.solo.get(0);
            // Boxes that no longer need layout are simply dequeued.
            if (b.needsLayout || b.childNeedsLayout) {
                Box top = b;
                while (top.parent != null) {
                    top = top.parent;
                }
                // A box detached from this layer's tree or one layout refuses needs the full pass.
                if (top != l.box || !layout.layoutSolo(b)) {
                    return false;
                }
                // Only the re-laid subtree is reindexed and repainted.
                reindex(l, b);
                b.markPaint();
            }
            l.solo.remove(0);
        }
        // A whole solo run counts as one layout, however many boxes it handled.
        layouts += 1;
        pv.needRecord = true;
        return true;
    }

    /** Lays out one whole layer and reindexes its boxes. */
    void layoutLayer(PageView.Layer l) {
        l.layoutNeeded = false;
        for (Box b : l.solo) {
            LayoutMarks.climb(b);
        }
        l.solo.clear();
        layouts += 1;
        pv.needRecord = true;
        // With no box, the layer still counts as laid out and asks for a record, but nothing else
        // happens.
        if (l.box == null) {
            return;
        }
        Layout layout = l.layout();
        if (l.fills()) {
            // Only the screen layer in print mode has a page height.
            layout.pageH = l == pv.layers.get(0) && pv.settings.displayMode() == ViewSettings.DisplayMode.PRINT
                    ? pv.height : Float.NaN;
            layout.layoutRoot(l.box, pv.width, pv.height);
        } else {
            // Detached layers take their preferred width capped at the view width, with unbounded
            // height. Example: preferred 500 in a 400-wide view gives 400; a 420-wide select then
            // widens it to 420.
            float w = Math.min(layout.preferredWidth(l.box), pv.width);
            // A select's drop-down is at least as wide as the select.
            Box select = l.selectKey == null ? null : pv.byKey.get(l.selectKey);
            if (select != null) {
                w = Math.max(w, select.w);
            }
            layout.layoutDetached(l.box, w, Float.NaN);
        }
        // A new root replaces every entry this layer owned.
        if (l.indexedRoot != l.box) {
            pv.byKey.keySet().removeIf(l::owns);
            pv.scrollViewports.keySet().removeIf(l::owns);
            l.indexedRoot = l.box;
            // Reset because the index walk below sets it again for every key ending in ~top.
            l.virtualKeys = false;
        }
        reindex(l, l.box);
        boolean virtual = false;
        // pv.virtual is the OR over all layers, recomputed after each whole-layer layout.
        for (PageView.Layer o : pv.layers) {
            virtual |= o.virtualKeys;
        }
        pv.virtual = virtual;
        // Detached layers are placed only after reindexing, since place looks their anchor up in
        // byKey.
        if (!l.fills()) {
            place(l);
        }
    }

    /**
     * Indexes a laid-out subtree by key for hit testing and hover lookups. Only boxes re-laid
     * since their last index are visited.
     */
    private void reindex(PageView.Layer l, Box top) {
        dropGone(top); // unindex boxes no longer among their parent's children
        List<Box> moved = new ArrayList<>(0);
        index(l, top, moved);
        pv.elements.settle(top);
        // The pointer may now be over another box.
        if (pv.in.mouseX >= 0f) {
            pv.in.hoverStale = true;
        }
        for (Box b : moved) {
            pv.scrolling.laidOut(b);
        }
        // Only a whole-layer index is compared against a full walk.
        if (RelayoutCheck.ON && top == l.box) {
            Map<String, Box> kept = new HashMap<>();
            Map<String, Box> whole = new HashMap<>();
            for (Map.Entry<String, Box> e : pv.byKey.entrySet()) {
                if (l.owns(e.getKey())) {
                    kept.put(e.getKey(), e.getValue());
                }
            }
            wholeIndex(top, whole);
            whole.keySet().removeIf(k -> !l.owns(k));
            RelayoutCheck.index(kept, whole, String.valueOf(l.id));
            RelayoutCheck.elements(pv.elements.differs());
        }
    }

    /**
     * Every keyed box in the subtree, indexed unconditionally: the incremental walk is compared
     * against this.
     */
    private static void wholeIndex(Box b, Map<String, Box> into) {
        // Text boxes carry no index entry, so the reference walk skips them and their children.
        if (b.kind == Box.Kind.TEXT) {
            return;
        }
        into.put(b.key, b);
        for (Box kid : b.kids) {
            wholeIndex(kid, into);
        }
    }

    /** Unindexes boxes that left their parent's children since the last index. */
    private void dropGone(Box b) {
        // The && binds tighter than ||. The walk stops at text boxes and at boxes indexed at their
        // last layout that own their layout.
        if (b.kind == Box.Kind.TEXT || b.indexed == b.laid && Layout.ownsLayout(b)) {
            return;
        }
        Box[] was = b.indexedKids;
        // Children are compared by identity and order. A reorder alone still walks the old list,
        // but only boxes truly absent are unindexed.
        if (was != null && !sameKids(was, b.kids)) {
            Set<Box> now = Collections.newSetFromMap(new IdentityHashMap<>());
            now.addAll(b.kids);
            for (Box k : was) {
                if (!now.contains(k)) {
                    unindex(k);
                }
            }
        }
        for (Box kid : b.kids) {
            dropGone(kid);
        }
    }

    private void unindex(Box b) {
        if (b.kind == Box.Kind.TEXT) {
            return;
        }
        pv.elements.unindexed(b);
        // The key may have been taken by a newer box already; only drop what still points here.
        if (pv.byKey.get(b.key) == b) {
            pv.byKey.remove(b.key);
            pv.scrollViewports.remove(b.key);
        }
        for (Box kid : b.kids) {
            unindex(kid);
        }
    }

    /** Whether the last index walked exactly these children, in the same order. */
    private static boolean sameKids(Box[] was, List<Box> kids) {
        // A null array, as stored for childless boxes, never matches.
        if (was == null || was.length != kids.size()) {
            return false;
        }
        for (int i = 0; i < was.length; i++) {
            if (was[i] != kids.get(i)) {
                return false;
            }
        }
        return true;
    }

    private void index(PageView.Layer l, Box b, List<Box> moved) {
        // The skip also requires byKey to still point at this box, so a box whose key was taken
        // over and given back is put again.
        if (b.kind == Box.Kind.TEXT || b.indexed == b.laid && Layout.ownsLayout(b) && pv.byKey.get(b.key) == b) {
            return; // nothing at or under this box was re-laid out since indexed
        }
        // put returns the box previously under this key, and elements receives it together with
        // the new one.
        pv.elements.indexed(b, pv.byKey.put(b.key, b));
        // The move check runs before the scroll maps are updated below, so it compares against the
        // offsets recorded last time.
        if (b.kind == Box.Kind.ELEMENT && laidOffOffset(b)) {
            moved.add(b);
        }
        // The viewport entry holds the scroll offset and the height minus insetY. A box that stops
        // scrolling vertically loses its viewport entry, while the X maps are only ever written
        // here, never removed.
        if (b.kind == Box.Kind.ELEMENT && b.style.scrollableY()) {
            pv.scrolls.put(b.key, b.scrollY);
            pv.scrollViewports.put(b.key, new float[] {b.scrollY, b.h - b.insetY()});
        } else {
            pv.scrollViewports.remove(b.key);
        }
        if (b.kind == Box.Kind.ELEMENT && b.style.scrollableX()) {
            pv.scrollsX.put(b.key, b.scrollX);
            pv.scrollOrigins.put(b.key, b.scrollOrigin);
        }
        // Keys ending in ~top belong to virtual lists.
        if (b.key.endsWith("~top")) {
            l.virtualKeys = true;
        }
        // Marks this box as indexed at its current layout, which is what lets the next walk skip
        // it.
        b.indexed = b.laid;
        if (b.kids.isEmpty()) {
            b.indexedKids = null;
        } else if (!sameKids(b.indexedKids, b.kids)) {
            b.indexedKids = b.kids.toArray(new Box[0]);
        }
        for (Box kid : b.kids) {
            index(l, kid, moved);
        }
    }

    /** Whether this box's laid scroll offset differs from the recorded one. */
    private boolean laidOffOffset(Box b) {
        // A box with no recorded offset (null) never counts as moved.
        Float y = b.style.scrollableY() ? pv.scrolls.get(b.key) : null;
        Float x = b.style.scrollableX() ? pv.scrollsX.get(b.key) : null;
        return y != null && y != b.scrollY || x != null && x != b.scrollX;
    }

    /** Places a detached layer below its anchor, flipping up when it would leave the window. */
    void place(PageView.Layer l) {
        Box box = l.box;
        if (box == null) {
            return;
        }
        // Popups with a top element are placed by popovers; tooltips are pinned at the origin.
        if (l.topEl != null && l.kind == Open.Kind.POPUP) {
            pv.popovers.placePopover(l);
            return;
        }
        if (l.kind == Open.Kind.TOOLTIP) {
            box.x = 0;
            box.y = 0;
            return;
        }
        // The anchor is chosen in order: the box under anchorKey, then the anchorX and anchorY
        // point, otherwise the layer is centered.
        float ax, ay, ah = 0;
        Box anchor = l.anchorKey == null ? null : pv.byKey.get(l.anchorKey);
        if (anchor != null) {
            ax = PageView.absX(anchor);
            ay = PageView.absY(anchor);
            ah = anchor.h;
        } else if (!Float.isNaN(l.anchorX)) {
            ax = l.anchorX;
            ay = l.anchorY;
        } else {
            ax = (pv.width - box.w) / 2;
            ay = (pv.height - box.h) / 2;
        }
        // Example in a 480-high view: an anchor at ay 300 with height 20 and a 200-high box gives
        // y 321. Since 321 + 200 > 480 and 300 - 200 - 1 = 99 >= 0, the box flips to y 99.
        float y = ay + ah + 1;
        // Flip above when below would leave the window.
        if (y + box.h > pv.height && ay - box.h - 1 >= 0) {
            y = ay - box.h - 1;
        }
        // When the box is taller than the view, pv.height - box.h is negative, so the outer max
        // pins it to 0; x is clamped the same way.
        y = Math.max(0, Math.min(y, pv.height - box.h));
        float x = Math.max(0, Math.min(ax, pv.width - box.w));
        if (l.kind == Open.Kind.TOAST) {
            // Toasts sit at the bottom center.
            x = Math.max(0, (pv.width - box.w) / 2);
            y = Math.max(0, pv.height - box.h - 12);
        }
        box.x = x;
        box.y = y;
        box.markPaint();
        pv.needRecord = true;
    }

    /** Closes layers whose deadline has passed. */
    void closeExpired() {
        // expiresAt 0 means the layer never expires. The list is copied because closing modifies
        // it, and a layer already removed during this loop is skipped.
        long now = System.nanoTime();
        for (PageView.Layer l : List.copyOf(pv.layers)) {
            if (l.expiresAt != 0 && now >= l.expiresAt && pv.layers.contains(l)) {
                pv.layerStack.close(l);
            }
        }
    }

    /** The root scope over one layer's own snapshot. */
    private Scope scope(PageView.Layer l) {
        Snapshot s = l.snapshot();
        return rootScope(s == null ? null : s.root());
    }

    /** A root scope over the model with the translations, window state and formatter. */
    Scope rootScope(Object model) {
        // The window map is read through window(), so the first root scope also builds it.
        return Scope.root(model, reader)
                .with(TEXTS, pv.translations)
                .with(WINDOW, window())
                .with("$fmt", Fmt.INSTANCE);
    }

    /** Reads through {@link #read}, reporting each read to the tracking sites if any. */
    private final Scope.Reader reader = new Scope.Reader() {
        @Override
        public Object get(Object target, String name) {
            // The value reported to tracking is the one read returns, including a pending page
            // write.
            Object v = Pipeline.this.read(target, name);
            if (Pipeline.this.tracking != null) {
                Pipeline.this.tracking.read(target, name, v);
            }
            return v;
        }

        @Override
        public void looked(Object value) {
            if (Pipeline.this.tracking != null) {
                Pipeline.this.tracking.looked(value);
            }
        }

        @Override
        public void stateRead(Map<String, Object> state, String name) {
            if (Pipeline.this.tracking != null) {
                Pipeline.this.tracking.stateRead(state, name);
            }
        }
    };

    /** Reads a property, preferring a pending page write until the model agrees with it. */
    Object read(Object target, String name) {
        // Property sources from the bind package answer directly and bypass the pending-write
        // lookup.
        if (target instanceof PropertySource source
                && target.getClass().getName().startsWith("dev.calbevel.armaweave.bind.")) {
            return source.property(name);
        }
        // With no pending writes, the plain lookup is used and no cell is resolved.
        if (pv.written.isEmpty()) {
            return PageProps.get(target, name);
        }
        Object found = PageProps.cell(target, name);
        String key = null;
        Object value = found;
        // Writes are keyed by cell or by origin. Example: a cell whose ref id is 7 uses key c7; a
        // frozen map with origin id 3 read for name title uses key o3.title.
        if (found instanceof FrozenCell cell) {
            key = "c" + cell.ref().id();
            value = cell.value();
        } else if (target instanceof FrozenMap map && map.origin() != null) {
            key = "o" + map.origin().id() + "." + name;
        }
        PageView.Written w = key == null ? null : pv.written.get(key);
        if (w == null) {
            return value;
        }
        // Compared with same(), so an Integer 1 from the model matches a pending Double 1.0.
        if (same(value, w.value())) {
            // The model caught up with the write, so the pending write is dropped.
            pv.written.remove(key);
            return value;
        }
        // The pending write wins for as long as the model disagrees with it.
        return w.value();
    }

    /** Loose equality: numbers by value, everything else by string form. */
    private static boolean same(Object a, Object b) {
        // Numbers compare as doubles, so 1 equals 1.0. Anything else compares by string form: "1"
        // equals Integer 1, but Double 1.0 prints as 1.0 and does not equal "1".
        if (a instanceof Number x && b instanceof Number y) {
            return x.doubleValue() == y.doubleValue();
        }
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }
}
