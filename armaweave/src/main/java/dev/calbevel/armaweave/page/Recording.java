/*
 * Builds each frame from the laid-out page and hands it to the page view's frame sink. `record`
 * pins the glyph atlas, and `recordPinned` then records every layer through `recordLayers`. When
 * quads are on, it tessellates each run, reusing last frame's buffer when the run's key matches.
 * It then assembles the Frame with focus, text input and stats. After the frame is built, drag
 * regions, tracked regions and content size are each compared with the copy last sent, and a host
 * command goes out only on change. The live checks run `recordLayers` again through a scratch
 * recorder that copies nothing, and compare that whole record with what the frame recorder or the
 * compositor produced.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Phases;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the laid-out page into a {@link dev.calbevel.armaweave.data.Frame}:
 * records each layer, tessellates the runs when quads are on, and derives
 * the per-frame state the page emits (focus and text input, drag regions,
 * tracked regions, content size). Owned by {@link PageView}; the document
 * state lives there, only the pipeline is factored out here.
 */
final class Recording {
    /**
     * The page view supplying layers, recorder, paging, settings and input state, and receiving
     * the results through pv.last, pv.frames and pv.out.
     */
    final PageView pv;
    Recording(PageView pv) { this.pv = pv; }
    /** Tessellator turning recorded runs into quads. */
    final Tessellator tessellator = new Tessellator();
    /** Tessellation cache: last frame's buffers keyed by each run's
     * ops, origin and scale — an unchanged run reuses its buffer. */
    private java.util.Map<Long, dev.calbevel.armaweave.data.QuadBuffer> tessKept = java.util.Map.of();
    /** Full tessellations performed (cache misses). */
    private long tessRuns;
    /** The attribute naming regions the host should track; null → no
     * region collection. */
    String regionAttr;
    /** Whether the content size is mirrored to the host. */
    boolean sizeWatched;
    /** Last sent content size. */
    float[] sizeSent;
    /** The regions last sent to the host, keyed {@code layer|key}. */
    final java.util.Map<String, dev.calbevel.armaweave.data.HostCommand.Region> regionsSent
            = new java.util.HashMap<>();
    /** The drag-region makeup last sent. */
    private float[] sentRegions;
    /// Monotonic recording seqno.
    long seq;
    /// The last record's transition state (its end re-marks the layers once more).
    boolean vtWas;
    /** Scratch recorder for the live checks, and the recorder it was made for. */
    private Recorder checker;
    /**
     * Compared by identity in wholeRecord, so the scratch checker is rebuilt whenever pv.recorder
     * is replaced by a new object.
     */
    private Recorder checkerFor;

    /**
     * Recompute the drag rects (app-region over the document, every
     * other layer excluded whole) and push them only when they change.
     */
    private void dragRegions() {
        // Flat list of five floats per rect, in layer order and then tree order within the base
        // layer.
        List<Float> out = new ArrayList<>();
        for (var layer : pv.layers) {
            if (layer.box == null) continue;
            // Only layer id 0 is walked for app-region areas; every other layer with a box adds
            // one rect with drag flag 0 covering its whole box.
            if (layer.id == 0) {
                regions(layer.box, false, out);
            } else {
                // Overlay/modal content is always excluded.
                rect(out, layer.box, 0);
            }
        }
        // Unboxed so Arrays.equals can compare with the last send; sentRegions starts null, so the
        // first call always sends, even an empty array.
        float[] rects = new float[out.size()];
        for (int i = 0; i < rects.length; i++) rects[i] = out.get(i);
        if (java.util.Arrays.equals(rects, sentRegions)) return;
        sentRegions = rects;
        // The clone keeps sentRegions separate from the array handed to the host command.
        pv.out(new dev.calbevel.armaweave.data.HostCommand.DragRegions(rects.clone()));
    }

    /** Walk a box's subtree for app-region rects: drag areas, and inside
     * them no-drag or interactive boxes (focusable, clickable or
     * draggable), which are excluded again. */
    private static void regions(Box b, boolean inDrag, java.util.List<Float> out) {
        // A box with no style counts as "none"; otherwise app-region is read with the
        // -webkit-app-region value as its fallback.
        String region = b.style == null ? "none"
                : b.style.get("app-region", b.style.get("-webkit-app-region"));
        // A control is focusable, has a click or double-click handler, or carries a draggable
        // attribute.
        boolean control = b.focusable() || b.inst().onClick != null || b.inst().onDblClick != null
                || b.attrs.containsKey("draggable");
        // A drag box always adds a drag rect and opens a drag area, even inside an excluded
        // control. A no-drag box or control adds an exclusion only when inside a drag area;
        // outside one it adds nothing.
        if (region.equals("drag")) {
            inDrag = rect(out, b, 1);
        } else if (inDrag && (region.equals("no-drag") || control)) {
            inDrag = rect(out, b, 0);
        }
        // inDrag is passed by value, so each kid sees this box's state and siblings never affect
        // one another.
        for (var k : b.kids) regions(k, inDrag, out);
    }

    /** Append a {@code {x, y, w, h, drag}} record; returns whether it is a drag rect. */
    private static boolean rect(java.util.List<Float> out, Box b, int drag) {
        out.add(PageView.absX(b));
        out.add(PageView.absY(b));
        out.add(b.w);
        out.add(b.h);
        out.add((float) drag);
        // The result becomes the caller's inDrag: true after a drag rect, false after an
        // exclusion, so a drag box nested inside an excluded control opens a drag area again.
        return drag == 1;
    }

    /**
     * Record the laid-out page into a frame and publish it, along with
     * the drag regions, tracked regions and content size when they change.
     */
    void record(long buildNanos, long layoutNanos, boolean rebuilt) {
        // Layer 0 is the screen layer. The recorder is created from its metrics, fonts and icons
        // on the first record, and is reused after that.
        var screen = pv.layers.get(0);
        if (pv.recorder == null)
            pv.recorder = new Recorder(pv, screen.metrics(),
                    screen.parsed.fonts(), pv.images, pv.scale, screen.parsed.icons());
        // The atlas stays pinned for the whole recording.
        var atlas = pv.recorder.atlas;
        // The pin token is released in finally, so the atlas is unpinned even when recording
        // throws.
        int pin = atlas.pin();
        try {
            recordPinned(buildNanos, layoutNanos, rebuilt);
        } finally { atlas.unpin(pin); }
    }

    /** The pinned body of {@link #record}. */
    private void recordPinned(long buildNanos, long layoutNanos, boolean rebuilt) {
        // Cleared at the start, so anything that sets needRecord again during this recording
        // leaves it set for a later pass.
        pv.needRecord = false;
        long t = System.nanoTime();
        long cpuT = Phases.cpuStart();
        // The paging modes are pushed before begin; wholeRecord pushes the same four into the
        // checker so both records see one paging state.
        pv.recorder.fixedMode(pv.paging.fixedMode);
        pv.recorder.stretch(pv.paging.stretched, pv.paging.stretchFrom, pv.paging.stretchGap);
        pv.recorder.hold(pv.paging.held);
        pv.recorder.cuts(pv.paging.cutMap);
        // While a transition draws, and once more when it ends, every
        // layer is re-marked.
        if (pv.transitions.drawing() || vtWas) pv.markLayers();
        // Saved after the check so the first frame after a transition still re-marks. For example,
        // drawing true, true, false re-marks on all three frames and on none after.
        vtWas = pv.transitions.drawing();
        pv.recorder.begin();
        List<dev.calbevel.armaweave.data.Frame.LayerStats> counts = new ArrayList<>(pv.layers.size());
        // copyLayers true lets the frame recorder reuse cached content; counts receives one
        // LayerStats per recorded layer.
        List<dev.calbevel.armaweave.data.Frame.ViewLayer> views = recordLayers(pv.recorder, true, counts);
        var r = pv.recorder.end();
        // Taken before the live checks, so the stats' record time excludes them.
        long recordNanos = (System.nanoTime() - t);
        var framePainted = pv.recorder.painted();
        var frameCopied = pv.recorder.copied();
        var frameSkipped = pv.recorder.skipped();
        // Live check: a record that copied or skipped is compared with a
        // whole record; otherwise, unless a transition draws, copyAll
        // re-records to exercise the copies.
        if (LiveCheck.RECORD_ON) {
            // The copied and skipped counters describe the recording just ended.
            if (pv.recorder.copied() > 0 || pv.recorder.skipped() > 0)
                checkCopies(r);
            else if (!pv.transitions.drawing()) copyAll();
        }
        Phases.add(Phases.RECORD, t);
        Phases.addCpu(Phases.RECORD, cpuT);
        // Per-frame painted, copied and skipped counts.
        Phases.tally(Phases.BOXES_PAINTED, framePainted);
        Phases.tally(Phases.BOXES_COPIED, frameCopied);
        Phases.tally(Phases.LAYERS_SKIPPED, frameSkipped);
        // The recorder's runs; when quads are on they are replaced below by copies that carry a
        // quad buffer.
        List<dev.calbevel.armaweave.data.Frame.LayerFrame> runs = r.layers();
        // Tessellate each layer run into quads when quads are on.
        int quadCount = 0;
        long tessNanos = 0;
        if (pv.quads) {
            t = System.nanoTime();
            List<dev.calbevel.armaweave.data.Frame.LayerFrame> tessellated
                    = new ArrayList<>(runs.size());
            // Each run's buffer keyed by its input (ops + origin + scale):
            // matched → last frame's buffer; built fresh per frame so runs
            // that went away drop out.
            java.util.Map<Long, dev.calbevel.armaweave.data.QuadBuffer> kept
                    = new java.util.HashMap<>();
            for (var l : runs) {
                // The key mixes the ops hash, the run's origin bits, the op count and the scale
                // bits. A run whose origin moves by one pixel gets a new key and is tessellated
                // again.
                long key = l.ops().hash() * 31L
                        + ((((long) Float.floatToIntBits(l.x())) << 32)
                                ^ Float.floatToIntBits(l.y()))
                        + l.ops().size() * 1000003L
                        // A scale change re-tessellates every run.
                        + Float.floatToIntBits(pv.scale);
                // On a miss, the run is tessellated at the current scale and origin against the
                // result's atlas sequence, and tessRuns counts the miss.
                var q = tessKept.get(key);
                if (q == null) {
                    q = tessellator.tessellate(l.ops(), pv.scale,
                            l.x(), l.y(), r.atlasSeq());
                    tessRuns++;
                }
                // kept holds only this frame's keys, so when it replaces tessKept, buffers for
                // vanished runs are dropped; runs with equal keys share one buffer.
                kept.put(key, q);
                quadCount += q.quads();
                // Same fields as the recorded run, with the quad buffer q added.
                tessellated.add(new dev.calbevel.armaweave.data.Frame.LayerFrame(
                        l.id(), l.kind(), l.scroller(), l.x(), l.y(),
                        l.w(), l.h(), l.ops(), q, l.version(), l.late()));
            }
            runs = tessellated;
            tessKept = kept;
            tessNanos = (System.nanoTime() - t);
        }
        pv.recordedScrollers = r.scrollers();
        // Page-derived state shipped with the frame: text input, focus
        // and the stats.
        Box focused = pv.in.viewFocused ? pv.focused() : null;
        dev.calbevel.armaweave.data.Frame.Stats stats = new dev.calbevel.armaweave.data.Frame.Stats(
                buildNanos, layoutNanos, recordNanos, tessNanos,
                pv.byKey.size(), runs.size(), quadCount, pv.parsedNow,
                rebuilt, counts);
        // Reset after going into the stats, so a parse is reported in one frame only.
        pv.parsedNow = false;
        // seq is pre-incremented, so the first frame is numbered 1. Device size is logical size
        // times scale, rounded: width 800.4 at scale 1.5 gives 800 and 1201.
        pv.last = new dev.calbevel.armaweave.data.Frame(
                ++seq, Math.round(pv.width), Math.round(pv.height),
                Math.round(pv.width * pv.scale), Math.round(pv.height * pv.scale), pv.scale,
                runs, views, r.scrollers(), pv.motionSlots(r.slots()),
                r.hits(), pv.scrollTo, r.atlasSeq(), r.images(),
                pv.images.takeNewlyNeeded(),
                textInput(focused), focus(),
                pv.layerStack.consumesEscape(), pv.waiting.get() > 0, stats);
        // Drag regions are sent only when the window settings enable controls; regions() and
        // contentSize() decide for themselves whether to send.
        if (pv.settings.window().controls()) dragRegions();
        regions();
        if (sizeWatched) contentSize();
        // Cleared once the frame has been built with the pending scroll requests, so the next
        // frame starts with none.
        pv.scrollTo.clear();
        pv.frames.accept(pv.last);
        // The frame is handed to pv.frames before hosted frames are synced.
        pv.hosted.syncFrames();
    }

    /** Record every layer's box into {@code rec}, base first, then the
     * drag ghost last, returning each layer's view entry.
     *
     * @param copyLayers whether the recorder may copy cached content —
     *     true for the frame record, false for the checker's whole record.
     * @param counts per-layer painted/copied/skipped stats, or null. */
    private List<dev.calbevel.armaweave.data.Frame.ViewLayer> recordLayers(
            Recorder rec, boolean copyLayers,
            List<dev.calbevel.armaweave.data.Frame.LayerStats> counts) {
        // Entries follow pv.layers order, skipping layers with no box, and the drag ghost, when
        // present, comes last.
        List<dev.calbevel.armaweave.data.Frame.ViewLayer> views = new ArrayList<>();
        for (var l : pv.layers) {
            if (l.box == null) continue;
            // Each layer records with its own metrics and fonts, so they are switched before its
            // box is added.
            rec.use(l.metrics(), l.parsed.fonts());
            // Only the screen-kind layer gets canvas painting (off in PRINT display mode),
            // viewport scrollbars, background, embedder darkness and the canvas size.
            if (l.kind == dev.calbevel.armaweave.data.Open.Kind.SCREEN) {
                rec.canvasPaint(pv.settings.displayMode()
                        != dev.calbevel.armaweave.embed.ViewSettings.DisplayMode.PRINT);
                rec.viewportScrollbars(pv.settings.viewportScrollbars());
                rec.background(pv.settings.background());
                rec.embedder(pv.embedderDark);
                rec.canvas(pv.width, pv.height);
            }
            // A running transition may draw another box in this layer's place.
            Box drawn = l.box;
            // A transition may substitute the drawn box, but the view entry below still takes its
            // bounds from l.box.
            Box over = pv.transitions.drawn(l);
            if (over != null) drawn = over;
            // Counters are snapshotted so that their differences after add give this layer's
            // painted and copied counts, and a skipped flag.
            long painted = rec.painted(), copied = rec.copied();
            int skipped = rec.skipped();
            // The four ints are the op ranges handed to the ViewLayer.
            int[] at = rec.add(drawn, copyLayers);
            if (counts != null) counts.add(new dev.calbevel.armaweave.data.Frame.LayerStats(
                    l.id, l.kind, (int) (rec.painted() - painted),
                    (int) (rec.copied() - copied), rec.skipped() > skipped));
            // The canvas applies to the screen layer only.
            rec.canvas(Float.NaN, Float.NaN);
            // A modal's scrim colour (--scrim), dropped when its dialog's
            // backdrop paints a background of its own, and its radius
            // (--scrim-radius, zero on a maximized window).
            int scrim = 0;
            float scrimRadius = 0;
            if (l.kind == dev.calbevel.armaweave.data.Open.Kind.MODAL) {
                // Falls back to a half-transparent black; a value that fails to parse gives 0,
                // meaning no scrim.
                scrim = dev.calbevel.armaweave.css.Colors.parse(
                        l.box.style.get("--scrim", "rgba(0, 0, 0, 0.5)"), 0);
                // The modal's first kid is taken as its dialog.
                Box dlg = l.box.kids.isEmpty() ? null : l.box.kids.get(0);
                // A backdrop with a non-transparent background colour, or any background image,
                // paints its own, so the scrim is dropped.
                if (dlg != null && dlg.backdropBox != null
                        && (dev.calbevel.armaweave.css.Colors.alpha(dlg.backdropBox.style.background) > 0
                            || !dlg.backdropBox.style.get("background-image").equals("none")))
                    scrim = 0;
                // A maximized window always gives radius 0; otherwise --scrim-radius is parsed,
                // and 0 is used when it does not resolve.
                scrimRadius = pv.settings.window().maximized() ? 0
                        : dev.calbevel.armaweave.css.Length.parse(
                                l.box.style.get("--scrim-radius", "0"),
                                0, 16, l.box.style.units()).resolveOr(0, 0);
            }
            // {id, kind, op ranges, box bounds, scrim, scrimRadius,
            //  tooltip, showAfter, expiresAt}
            views.add(new dev.calbevel.armaweave.data.Frame.ViewLayer(l.id, l.kind, at[0], at[1], at[2], at[3],
                    l.box.x, l.box.y, l.box.w, l.box.h, scrim, scrimRadius,
                    l.kind == dev.calbevel.armaweave.data.Open.Kind.TOOLTIP,
                    l.showAfter, l.expiresAt));
        }
        // Drag ghost: a layer of its own over all, offset by the grab point.
        String ghostKey = pv.in.dragImageKey != null ? pv.in.dragImageKey : pv.in.dragSourceKey;
        // The drag-image key wins over the drag-source key; if neither resolves to a box, no ghost
        // is recorded.
        Box dragged = ghostKey == null ? null : pv.byKey.get(ghostKey);
        if (dragged != null) {
            // In its owning layer's metrics and fonts.
            var owner = pv.layerStack.layerOf(dragged.key);
            // The ghost records with the metrics and fonts of the layer that owns the dragged box,
            // not of the last layer used.
            rec.use(owner.metrics(), owner.parsed.fonts());
            // Id -1 and a position of minus the grab point place the grab point at the origin. It
            // passes true for the flag that other layers set only for tooltips, and zero timings.
            int[] at = rec.addGhost(dragged);
            views.add(new dev.calbevel.armaweave.data.Frame.ViewLayer(-1, dev.calbevel.armaweave.data.Open.Kind.GHOST,
                    at[0], at[1], at[2], at[3], -pv.in.grabX, -pv.in.grabY,
                    dragged.w, dragged.h, 0, 0, true, 0, 0));
        }
        return views;
    }

    /** Live check: a record that copied or skipped must match a whole
     * record made without copies; skipped when the atlas epoch moved. */
    private void checkCopies(Recorder.Result copied) {
        // The whole record is made first. If the atlas epoch no longer matches the recorder's, the
        // comparison is dropped.
        Recorder.Result fresh = wholeRecord();
        if (pv.recorder.atlas.epoch() != pv.recorder.atlasEpoch()) return;
        // Layer 0's path identifies the page in the report.
        LiveCheck.compareRecords(
                copied, fresh, pv.layers.get(0).parsed.path());
    }

    /** One whole-tree record by the scratch checker, copying nothing —
     * the reference the live checks compare against. */
    private Recorder.Result wholeRecord() {
        var layer0 = pv.layers.get(0);
        // Built with scratch() from layer 0's metrics, fonts and icons, and kept until pv.recorder
        // changes.
        if (checkerFor != pv.recorder) {
            checker = new Recorder(pv, layer0.metrics(),
                    layer0.parsed.fonts(), pv.images, pv.scale, layer0.parsed.icons()).scratch();
            checkerFor = pv.recorder;
        }
        // Mirror the recorder's paging modes.
        checker.fixedMode(pv.paging.fixedMode);
        checker.stretch(pv.paging.stretched, pv.paging.stretchFrom, pv.paging.stretchGap);
        checker.hold(pv.paging.held);
        checker.cuts(pv.paging.cutMap);
        checker.begin();
        // Nothing is copied and no stats are gathered, so the result is a full reference record.
        recordLayers(checker, false, null);
        return checker.end();
    }

    /**
     * Check what the compositor shows against the last frame: each
     * scroller's shown offset against the page's, scrollers near a band
     * edge, and the frame against a whole record at the frame's scroll
     * offsets. Skipped while a record is pending or scheduled, or a
     * transition draws.
     */
    void checkShown(java.util.Map<String, float[]> compositor) {
        // Runs only against a settled frame: one exists, no record is pending or scheduled, and no
        // transition draws.
        if (pv.last == null || pv.needRecord || pv.scheduled || pv.transitions.drawing()) return;
        for (var s : pv.last.scrollers()) {
            if (s.key() == null || !pv.byKey.containsKey(s.key())) continue;
            // The page's own offsets override the frame's. For example, a compositor showing y
            // 100.7 against a page offset of 100 differs by 0.7, which is over half a pixel, so it
            // is reported.
            Float y = pv.scrolls.get(s.key());
            Float x = pv.scrollsX.get(s.key());
            float px = x == null ? s.scrollX() : x;
            float py = y == null ? s.scrollY() : y;
            float[] shown = compositor == null ? null : compositor.get(s.key());
            // The compositor's offset more than half a pixel from the page's.
            if (shown != null && (Math.abs(shown[0] - px) > 0.5f
                    || Math.abs(shown[1] - py) > 0.5f))
                LiveCheck.outOfStep(s, shown, px, py,
                        pv.layers.get(0).parsed.path());
            // Near a band edge: at the shown offset when known, else at
            // the page's offset when the page has one of its own.
            if (shown != null ? s.nearBandEdge(shown[0], shown[1])
                    : s.nearBandEdge(px, py) && (x != null || y != null))
                LiveCheck.shownEdge(s.key(),
                        pv.layers.get(0).parsed.path());
        }
        // The reference is recorded at the frame's scroller offsets, so it matches what the frame
        // should show.
        var refSnap = wholeAt(pv.last.scrollers());
        LiveCheck.compareShown(
                pv.last, pv.last.scrollers(), refSnap, pv.layers.get(0).parsed.path());
    }

    /** One whole-tree record with the given scrollers' offsets installed
     * on their boxes (saved and restored afterwards). */
    Recorder.Result wholeAt(java.util.List<dev.calbevel.armaweave.data.Frame.Scroller> scrollers) {
        // Each entry saves a box and its previous offsets; scrollers whose key is null or unknown
        // are left alone.
        java.util.List<Object[]> moved = new java.util.ArrayList<>();
        for (var s : scrollers) {
            Box b = s.key() == null ? null : pv.byKey.get(s.key());
            if (b == null) continue;
            moved.add(new Object[] { b, b.scrollX, b.scrollY });
            b.scrollX = s.scrollX();
            b.scrollY = s.scrollY();
        }
        try {
            // The finally block restores the saved offsets even if the record throws, so the live
            // page keeps its own scroll state.
            return wholeRecord();
        } finally {
            for (var m : moved) {
                ((Box) m[0]).scrollX = (float) m[1];
                ((Box) m[0]).scrollY = (float) m[2];
            }
        }
    }

    /** Live check for a record that copied nothing: record twice more
     * (the second pass may copy) and check each pass that copied or
     * skipped. */
    private void copyAll() {
        // Pass 0 copies nothing; pass 1 may copy from pass 0. The frame recorder itself is reused,
        // so its counters afterwards are pass 1's.
        for (int pass = 0; pass < 2; pass++) {
            pv.recorder.begin();
            recordLayers(pv.recorder, pass == 1, null);
            var again = pv.recorder.end();
            if (pv.recorder.copied() > 0 || pv.recorder.skipped() > 0)
                checkCopies(again);
        }
    }

    /** The focused text field for the embedder's input and IME: its
     * position, size and kind; null when none. */
    private static dev.calbevel.armaweave.embed.TextInputState textInput(Box focused) {
        // Only text inputs and editing hosts are reported.
        if (focused == null || (!focused.isTextInput() && !focused.isEditingHost())) return null;
        float x = PageView.absX(focused), y = PageView.absY(focused);
        // An editing host is "contenteditable" even on a textarea; otherwise a textarea tag gives
        // "textarea", and anything else gives its type().
        String type = focused.isEditingHost() ? "contenteditable"
                : focused.tag.equals("textarea") ? "textarea" : focused.type();
        return dev.calbevel.armaweave.embed.TextInputState.builder(type)
                .x(x).y(y).w(focused.w).h(focused.h)
                .build();
    }

    /** What has focus, described for the embedder; null when nothing with
     * a source element does. */
    private dev.calbevel.armaweave.embed.FocusedElement focus() {
        // A focused box with no source element reports nothing.
        var b = pv.focused();
        if (b == null || b.source == null) return null;
        // Tags other than these four give an empty type.
        String type = switch (b.tag) {
            case "input" -> FormEntries.type(b.source);
            case "button" -> FormEntries.buttonType(b.source);
            case "select" -> b.source.attr("multiple") != null ? "select-multiple" : "select-one";
            case "textarea" -> "textarea";
            default -> "";
        };
        // A missing id is sent as an empty string.
        String id = b.source.attr("id");
        return dev.calbevel.armaweave.embed.FocusedElement.builder()
                .id(id == null ? "" : id).tag(b.tag).type(type)
                .editable(b.isTextInput() || b.isEditingHost()).build();
    }

    /// Mirror the content size to the host when it changes.
    private void contentSize() {
        // With no root box nothing is sent and sizeSent keeps its last value.
        Box root = pv.layers.get(0).box;
        if (root == null) return;
        float h = pv.contentHeight();
        // In flow 0 the width is the content's right extent; otherwise the root's width.
        float w = root.style.phys().flow == 0
                ? pv.layers.get(0).layout().overflow.rightExtent(root) - root.contentLeft() + root.insetX()
                : root.w;
        // Exact float comparison; sizeSent starts null, so the first call always sends.
        if (sizeSent != null && sizeSent[0] == w && sizeSent[1] == h) return;
        sizeSent = new float[] { w, h };
        pv.out(new dev.calbevel.armaweave.data.HostCommand.ContentSize(w, h));
    }

    /// Publish the diff of the tagged-element rect set to the host: push
    /// each rect that appeared or changed, and clear ([0,0,0,0]) each that
    /// went away and was not already cleared; unchanged rects send nothing.
    private void regions() {
        // Runs while regions are tracked or any were sent. Once regionAttr becomes null, one more
        // pass clears every rect previously sent.
        if (regionAttr == null && regionsSent.isEmpty()) return;
        // Insertion order follows the tree walk, so pushes go out in that order.
        var now = new java.util.LinkedHashMap<String, dev.calbevel.armaweave.data.HostCommand.Region>();
        if (regionAttr != null)
            for (var l : pv.layers)
                if (l.box != null) collectRegions(l.box, l.id, now);
        for (var e : now.entrySet()) {
            var old = regionsSent.get(e.getKey());
            // A new key, or a rect that differs from the last one sent, is pushed; an equal one
            // sends nothing.
            if (!e.getValue().equals(old)) pv.out(e.getValue());
        }
        for (var e : regionsSent.entrySet()) {
            var old = e.getValue();
            // A vanished region is cleared only if its last send had size; one already sent as 0×0
            // sends nothing.
            if (!now.containsKey(e.getKey()) && (old.w() != 0 || old.h() != 0))
                pv.out(new dev.calbevel.armaweave.data.HostCommand.Region(old.layer(), old.key(), 0, 0, 0, 0));
        }
        // regionsSent now mirrors exactly this pass's set.
        regionsSent.clear();
        regionsSent.putAll(now);
    }

    /** Walk a laid-out tree collecting every non-text box carrying the
     * region attribute, keyed {@code layer|key}. */
    private void collectRegions(Box box, int layer,
                                        java.util.Map<String, dev.calbevel.armaweave.data.HostCommand.Region> into) {
        // Text boxes never count; a later box with the same layer and key replaces an earlier one
        // in the map.
        if (box.kind != Box.Kind.TEXT && box.attrs.containsKey(regionAttr)) {
            String key = box.attrs.get(regionAttr);
            into.put(layer + "|" + key, new dev.calbevel.armaweave.data.HostCommand.Region(layer, key,
                    pv.absX(box), pv.absY(box), box.w, box.h));
        }
        for (var k : box.kids) collectRegions(k, layer, into);
    }

}
