/*
 * Tracks the child documents embedded by iframe and object-with-data elements in a PageView's
 * hosting layers, and reports their lifecycle to a FrameEvents sink. Frames are registered when a
 * layer opens or a mutation inserts one. After each layout, syncFrames attaches their boxes,
 * reports size, look and visibility changes, and closes frames whose element left its layer. Two
 * maps, keyed by element identity and by id, hold the same HostedFrame objects and are only
 * changed together in ensure and close. Snapshots and sizing toggles arrive by id, and input is
 * routed by hit test or focus into the child's frame-local coordinates.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.css.Slots;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.ScrollState;
import dev.calbevel.armaweave.dom.DomEvents;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.input.InputEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The child-frame hosting of the {@link PageView} it is constructed with: opening
 * {@code <iframe>}/{@code <object data=>} frames, pairing each host box with its
 * {@link Frame} snapshot, syncing aw-responsive natural heights and host lifecycle events, and
 * routing input into the hosted child.
 */
final class HostedFrames {
    /**
     * Slot id resolved once; preferDark reads the frame box's computed color-scheme through it.
     */
    private static final int COLOR_SCHEME = Slots.id("color-scheme");

    /**
     * The owning view, which supplies the layers, repainting, scheduling, hit-testing, focus and
     * link bases.
     */
    private final PageView pv;
    /**
     * The outer document's selection, cleared when a press lands inside a child frame.
     */
    private final PageSelection pageSel;
    /** Nested-frame lifecycle sink ({@link PageView.FrameEvents}); driven by {@link #syncFrames}. */
    PageView.FrameEvents frameEvents;

    HostedFrames(PageView pv, PageSelection pageSel) {
        this.pv = pv;
        this.pageSel = pageSel;
    }

    /**
     * One hosted {@code <iframe>}/{@code <object data=>} frame. Its size ({@code w}/{@code h}) comes from
     * the host document's own box; its {@link Box} ({@code box}) is null while the frame is not laid out.
     * {@code child} is the live {@link PageView} rendering its document. {@code reported} is the last
     * {@code FrameOpened} sent, to suppress no-op sync events; {@code rawSrc}/{@code rawSrcdoc} are the
     * attributes as last reported, so a programmatic src swap is seen as a change.
     */
    static final class HostedFrame {
        /** Stable frame id; key for this frame's scrollers and snapshot. */
        final int id;
        /** The {@code <iframe>}/{@code <object>} host {@code Element} this frame backs. */
        final Element element;
        /** Layer this frame lives in. */
        final PageView.Layer layer;
        /** Box in the host's laid-out box tree (where it paints and routes pointer); null until laid out. */
        Box box;
        /** Last laid content-box width/height emitted, to report a resize; {@code -1} until placed. */
        float w = -1, h = -1;
        /** Whether the frame was last reported shown. */
        boolean shown;
        /** The child document's render snapshot (null until received). */
        Frame frame;
        /** The live {@link PageView} rendering this frame's document. */
        PageView child;
        /** The {@link PageView.FrameOpened} last reported for this frame. */
        PageView.FrameOpened reported;
        /** Whether this frame has been reported as placed. */
        boolean placed;
        /** The raw {@code src}/{@code data} attribute as last reported (detects a swap). */
        String rawSrc;
        /** The raw {@code srcdoc} attribute as last reported (detects a swap). */
        String rawSrcdoc;
        /** Whether the host sizes this frame to its content height. */
        boolean responsive;
        /** Last measured content-scroller height used for a responsive host reflow (-1 = none yet). */
        float contentH = -1;

        HostedFrame(int id, Element element, PageView.Layer layer) {
            this.id = id;
            this.element = element;
            this.layer = layer;
        }
    }

    /** Host {@code Element} -> its hosted frame; identity-keyed because frames are document-tree nodes. */
    final Map<Element, HostedFrame> hostedFrames = new IdentityHashMap<>();
    /** Stable frame id -> hosted frame. */
    final Map<Integer, HostedFrame> framesById = new HashMap<>();
    /** Next frame id to assign. */
    int nextFrameId = 1;
    /** The child frame the pointer is currently over (for routing and move pairing). */
    HostedFrame pointerFrame;
    /** The child frame an in-drag pointer-down landed on (a move/up routes into it, not the host under the grab). */
    HostedFrame pressFrame;

    /** Wire a hosted frame's child view. */
    void frameChild(int id, PageView child) {
        // Unknown ids, such as a frame already closed, are ignored, so a late wiring call has no
        // effect.
        HostedFrame f = framesById.get(id);
        if (f != null) f.child = child;
    }

    /**
     * Receive a child's render snapshot: store it, stage its scroll offsets under the frame's key prefix,
     * repaint the frame and, when responsive, update its content height.
     */
    void subframe(int id, Frame frame) {
        HostedFrame f = framesById.get(id);
        // A snapshot for a frame that was closed or never opened is dropped.
        if (f == null) return;
        f.frame = frame;
        // Each child scroll offset is copied with its key prefixed by the frame's prefix and
        // queued on the host's scrollTo list, keeping it apart from the host's own scroller keys.
        String prefix = Recorder.framePrefix(id);
        for (ScrollState.Offset o : frame.scrollTo())
            pv.scrollTo.add(new ScrollState.Offset(0, prefix + o.key(), o.x(), o.y(), o.smooth()));
        pv.repaint( f.box);
        // Only responsive frames re-measure; others keep the height their host lays out.
        if (f.responsive) contentHeight(f,frame);
        return;
    }
    /** Apply the host-policy {@code aw-responsive} toggle; enabling resolves it immediately, disabling restores natural size. */
    void sizing(int id, boolean responsive) {
        HostedFrame f = framesById.get(id);
        // No-op for an unknown id or an unchanged flag.
        if (f == null || f.responsive == responsive) return;
        f.responsive = responsive;
        // Enabling before any snapshot leaves the height unset until subframe delivers one;
        // disabling passes null so natural removes the attribute.
        if (responsive && f.frame != null) contentHeight(f,f.frame);
        else if (!responsive) natural(f,null);
    }

    private void contentHeight(HostedFrame f, Frame frame) {
        // The height is the content height of the snapshot's first scroller, or 0 when it has
        // none; for example, a first scroller 840 high gives 840.
        float h = frame.scrollers().isEmpty() ? 0 : frame.scrollers().get(0).contentHeight();
        // contentH starts at -1, so the first measurement passes; an unchanged height skips the
        // restyle.
        if (h == f.contentH) return;
        f.contentH = h;
        natural(f,h);
    }

    private void natural(HostedFrame f,Float h) {
        // The value is written both on the document element and, once laid out, on its box
        // Instance, so the two agree.
        Instance i = f.box==null?null:f.box.inst;
        if (h == null) {
            // Resetting to -1 makes a later re-enable re-apply the next height even if it equals
            // the old one.
            f.contentH = -1;
            f.element.attrs().remove("aw-responsive");
            if (i != null) i.attrs.remove("aw-responsive");
        } else {
            // For example, a height of 840 is stored as "840.0".
            f.element.attrs().put("aw-responsive", Float.toString(h));
            if (i != null) i.attrs.put("aw-responsive", Float.toString(h));
        }
        // Without a laid-out instance only the element attribute changes and no restyle is
        // requested.
        if (i == null) return;
        i.markStyle(Instance.RESTYLE_SELF);
        pv.schedule();
    }
    /** Stable-keyed snapshot of a nested hosted frame; null if unknown or not yet received. */
    Recorder.Subframe subframe(Box box) {
        // The box's source is the host element, looked up by identity; a frame with no snapshot
        // yet yields null.
        HostedFrame f = box.source == null ? null : hostedFrames.get(box.source);
        return f == null || f.frame == null ? null : new Recorder.Subframe(f.id, f.frame);
    }
    /**
     * A load/error event from a hosted frame. An error switches the host element to its fallback rendering;
     * the event is fired on the host element through the live document's DOM events.
     */
    void event(int id, String type) {
        HostedFrame f = framesById.get(id);
        if (f == null) return;
        // The fallback is applied before dispatch, so it is in place when listeners run.
        if (type.equals("error")) fallback(f);
        // DOM events fire only for frames of layer 0 and only while a live document exists.
        DomEvents ev = pv.liveDoc != null && f.layer.id == 0 ? pv.liveDoc.events() : null;
        if (ev != null) pv.input.fireDom( ev, type, f.element, false, false, null);
    }

    /** Painted fallback: drop the framed state and schedule a style rebuild. */
    private void fallback(HostedFrame f) {
        f.element.framed(false);
        // Only a laid-out frame has an instance to mark; otherwise only the element's framed flag
        // changes.
        Instance i = f.box == null ? null : f.box.inst;
        if (i == null) return;
        ConstructionClimb.mark(f.layer.builder,i,i.style,i.style);
        pv.schedule();
    }
    /**
     * Open the nested frames of a hosting layer: walks its document once and registers each embedded
     * document with its document-order ordinal. A frame's geometry arrives later from layout through
     * {@link #syncFrames}.
     */
    void openFrames(PageView.Layer layer) {
        // Needs a sink, a layer that hosts frames, and a page that reports frames.
        if (frameEvents == null || !hosts(layer) || !layer.parsed.page().hasFrames()) return;
        // The walk starts at the top element of the layer root, and the one-element array carries
        // the running ordinal through the recursion.
        open(topOf(layer.root), layer, new int[]{0});
        flushLoads();
    }

    private void open(Element e, PageView.Layer layer, int[] ordinal) {
        if (Page.framesDocument(e)) {//this item is a frame
            // The counter advances even for frames already open, so later frames keep their
            // document-order index.
            int at = ordinal[0]++; // document order
            if (!hostedFrames.containsKey(e))//check if we haven't already opened it
                ensure(e, layer, null, 0, 0, at);//open the child
        }
        for (Node n : e.children()) if (n instanceof Element child) open(child, layer, ordinal);//check the children
        if (e.shadowRoot() != null) open(e.shadowRoot(),layer,ordinal);//check the shadow root
    }

    /** Open one frame: register it, report it, and queue a load event for a blank frame. */
    private HostedFrame ensure(Element e, PageView.Layer layer, Box b, float w, float h, int ordinal) {
        // Ids grow from 1 and are never reused, so a stale id can never reach a newer frame.
        HostedFrame f = new HostedFrame(nextFrameId++, e, layer);
        hostedFrames.put(e, f);
        framesById.put(f.id, f);
        // A frame counts as placed only when it was opened from layout with a box.
        f.placed = b != null;
        // opened also records rawSrc and rawSrcdoc, which changedSource later compares against.
        f.reported = opened( f, b, w, h, ordinal);
        if (b != null) {
            f.w = w;
            f.h = h;
        }
        // A load is queued only when the sink's opened returns true, and it fires from flushLoads
        // after registration completes.
        if (frameEvents.opened( f.reported) && blankFrame(f.reported)) blankLoads.add(f.id);
        return f;
    }

    /** Ids of opened blank frames whose load event is still to be fired. */
    private final List<Integer> blankLoads = new ArrayList<>();

    /** Fire the queued load events of blank frames. */
    private void flushLoads() {
        if (blankLoads.isEmpty()) return;
        // The list is copied and cleared before firing, so a frame opened by a load handler queues
        // into the fresh list instead of the one being iterated.
        List<Integer> ids = List.copyOf(blankLoads);
        blankLoads.clear();
        for (int id : ids) event(id, "load");
    }

    /** A blank iframe has no content to load, so its load event is fired right after it opens. */
    private static boolean blankFrame(PageView.FrameOpened o) {
        // For example, an iframe with no src or with src "ABOUT:BLANK" is blank, an iframe with a
        // srcdoc is not, and an object never is.
        return o.tag().equals("iframe") && o.srcdoc() == null && (o.src() == null || o.src().equalsIgnoreCase("about:blank"));
    }

    /**
     * A live mutation inserted a frame document. Register it exactly once; size arrives later via
     * {@link #syncFrames}.
     */
    void inserted(Element iframe) {
        // A sink is required, and an element already registered is never opened twice.
        if (frameEvents == null || hostedFrames.containsKey(iframe)) return;//already open
        PageView.Layer owner = ownerOf(iframe);
        if (owner == null) return;//no hosting layer
        // Ordinal -1 makes opened compute the document-order index by walking the tree.
        ensure(iframe, owner, null, 0, 0, -1);//else open
        flushLoads();
    }

    /**
     * A subtree left the document. Close every frame document in it via {@link #close}.
     * Symmetric with {@link #inserted(Element)}.
     */
    void removing(Node node) {
        // Nothing to do without a sink, with no frames open, or for non-element nodes.
        if (frameEvents == null || hostedFrames.isEmpty() || !(node instanceof Element e)) return;
        if (Page.framesDocument(e) && hostedFrames.containsKey(e)) close(hostedFrames.get(e));
        // Descends into children and the shadow root, so frames nested anywhere in the removed
        // subtree close too.
        for (Node n : e.children()) removing(n);
        if (e.shadowRoot() != null) removing(e.shadowRoot());
    }

    /** Drop one frame everywhere and report it closed. */
    private void close(HostedFrame f) {
        // Clears the pointer and press references as well, so later input is never routed into a
        // closed child.
        hostedFrames.remove(f.element);
        framesById.remove(f.id);
        if (pointerFrame == f) pointerFrame = null;
        if (pressFrame == f) pressFrame = null;
        frameEvents.closed(f.id);
    }

    /** Whether this layer's document hosts child frames. */
    private static boolean hosts(PageView.Layer l) {
        return l.parsed != null && l.root != null && l.parsed.page().framesHosted();
    }

    /** The hosting layer this iframe belongs to, or null if there is none. */
    private PageView.Layer ownerOf(Element el) {
        Element top = topOf(el);
        for (PageView.Layer l : pv.layers)
            if (l.id != 0 && !l.fromHost || !hosts(l) || topOf(l.root) != top) continue;
            else return l;
        return null;
    }

    /** Report every laid-out frame's content-box size and visibility after a layout, and close frames that left their layer. */
    void syncFrames() {
        if (frameEvents == null) return;
        // Fast exit: nothing is registered and no laid-out hosting layer declares frames.
        boolean any = !hostedFrames.isEmpty();
        for (int i = 0; i < pv.layers.size() && !any; i++) {
            PageView.Layer l = pv.layers.get(i);
            any = l.box != null && hosts(l) && l.parsed.page().hasFrames();
        }
        if (!any) return;
        // The identity set lets each host element sync once, even when layout gives it several
        // boxes.
        Set<Element> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PageView.Layer l : pv.layers)
            if (l.box != null && hosts(l) && (l.parsed.page().hasFrames() || !hostedFrames.isEmpty()))
                syncFrames(l.box, seen);
        // A frame not found in the current layout is closed when it left its layer or its top-level
        // document; when only its layer is not laid out it is kept, hidden and reported as placed.
        for (HostedFrame f : List.copyOf(hostedFrames.values())) {
            if (seen.contains(f.element)) continue;
            // A frame is gone when its layer was removed, or when its element now sits in a
            // different tree from its layer root.
            boolean gone = !pv.layers.contains(f.layer) || topOf(f.element) != topOf(f.layer.root);
            if (!gone && f.layer.box != null) continue;//layer still laid out: keep the frame as it is
            f.box = null;//drop the stale layout (hit-test/paint) before anything else reads it
            if (gone) {
                close(f);
                continue;
            }
            if (f.shown) {
                f.shown = false;
                frameEvents.shown(f.id, false);
            }
            if (!f.placed) {//report it as placed once
                f.placed = true;
                // Re-reported without geometry but with the ordinal it was first given.
                f.reported = opened( f, null, 0, 0, f.reported.ordinal());
                frameEvents.changed( f.reported);
            }
        }
        // Fires the loads of blank frames that ensure queued during the walk.
        flushLoads();
    }

    private void syncFrames(Box b, Set<Element> seen) {
        // Generated boxes are skipped; only a real frame element's box is a frame.
        if (b.kind == Box.Kind.ELEMENT && b.source != null && !b.generated && Page.framesDocument(b.source)) {
            // The first box met in tree order wins, and later boxes of the same element are
            // ignored.
            if (!seen.add(b.source)) return;
            // This is the content-box size: a 300x150 box with insets of 10 and 4 gives 290x146,
            // clamped at 0.
            float w = Math.max(0, b.w - b.insetX()), h = Math.max(0, b.h - b.insetY());
            // Shown requires a non-hidden style and a positive width and height.
            boolean shown = !b.style.hidden && w > 0 && h > 0;
            HostedFrame f = hostedFrames.get(b.source);
            // New frames go to ownerOf, and a frame with no hosting layer is left alone.
            PageView.Layer owner = f == null ? ownerOf(b.source) : f.layer;
            if (owner == null) return;
            if (f == null)  f = ensure( b.source, owner, b, w, h, -1);
            else if (!f.placed || w != f.w || h != f.h || changedLook( f, b)) {
                f.w = w;
                f.h = h;
                f.placed = true;//set the new facts
                // The ordinal given when the frame was first opened is kept.
                f.reported = opened( f, b, w, h, f.reported.ordinal());
                frameEvents.changed( f.reported);
            }
            f.box = b;//only a laid-out frame has a box (hit-test/paint)
            if (shown != f.shown) {
                f.shown = shown;
                frameEvents.shown(f.id, shown);
            }
        } else {
            // Recursion only continues through non-frame boxes, so boxes inside a frame box are
            // not searched.
            for (Box k : b.kids) syncFrames(k, seen);
        }
    }

    /** This frame's open report: its ordinal (doc order among frame docs) and, if {@code b} is non-null, its geometry. */
    private PageView.FrameOpened opened(HostedFrame f, Box b, float w, float h, int ordinal) {
        Element el = f.element;
        String tag = el.tag();
        // An object reads data; an iframe reads src.
        String raw = el.attr(tag.equals("object") ? "data" : "src");
        f.rawSrc = raw;
        f.rawSrcdoc = tag.equals("iframe") ? el.attr("srcdoc") : null;
        // Resolve against the element's document base.
        String src = null;
        // An absent or blank value leaves src null; otherwise it is stripped and resolved against
        // the element's document base for its layer.
        if (raw != null && !raw.isBlank())
            src = Links.resolve(pv.links.documentBase( f.layer.id,el), raw.strip());
        String srcdoc = tag.equals("iframe") ? el.attr("srcdoc") : null;
        // at[0] receives the result and at[1] is the walk's counter; if the target is not found,
        // at[0] keeps the negative ordinal.
        int[] at = {ordinal, 0};
        if (ordinal < 0) ordinal(topOf(el),el,at);
        // dark is the frame box's own scheme, or false without a box; preferDark without a box is
        // the layer root's scheme, or false when the root is unstyled.
        boolean dark = b != null && b.style.schemeDark();
        return new PageView.FrameOpened(f.id, f.layer.id, el, tag, src, srcdoc, el.attr("name"),
                at[0], w, h, dark, b == null?pageDark( f.layer,false):preferDark( f.layer, b), scrolling(el),
                f.placed,
                f.layer.parsed.page().source().url());
    }

    /** The layer root's color scheme, or {@code otherwise} when the layer has no styled root box. */
    private static boolean pageDark(PageView.Layer layer,boolean otherwise) {
        Box root = layer.box;
        // A missing root box or root style yields the caller's fallback.
        return root != null && root.style != null ? root.style.schemeDark() : otherwise;
    }

    /** An explicit color-scheme on the frame decides; "normal" follows the page's scheme. */
    private static boolean preferDark(PageView.Layer layer,Box b) {
        // For example, "dark" uses the frame's own scheme, while " Normal " follows the layer root
        // and falls back to the frame's scheme when the root is unstyled.
        if (!b.style.get(COLOR_SCHEME).trim().equalsIgnoreCase("normal")) return b.style.schemeDark();
        return pageDark(layer,b.style.schemeDark());
    }
    /** The frame's scrolling attribute - true unless it is an explicit no-scroll. */
    private static boolean scrolling(Element el) {
        String v = el.attr("scrolling");
        // For example, absent, "auto" or "yes" give true, while "NO", "off" or "noscroll" give
        // false.
        return v == null || !(v.equalsIgnoreCase("no") || v.equalsIgnoreCase("off") || v.equalsIgnoreCase("noscroll"));
    }

    private static boolean changedLook(HostedFrame f,Box b) {
        PageView.FrameOpened was = f.reported;
        // A frame never reported counts as changed; otherwise the three look fields that opened
        // produced are recomputed and compared, along with the source.
        return was == null || was.dark() != b.style.schemeDark()
                || was.preferDark() != preferDark(f.layer,b)
                || was.scrolling() != scrolling(b.source) || changedSource(f);
    }

    private static boolean changedSource(HostedFrame f) {
        Element el = f.element;
        String tag = el.tag();
        // Objects.equals treats two absent attributes as equal; srcdoc is compared only for
        // iframes.
        return !Objects.equals(f.rawSrc, el.attr(tag.equals("object") ? "data" : "src"))
                || tag.equals("iframe") && !Objects.equals(f.rawSrcdoc, el.attr("srcdoc"));
    }

    /** Find the TARGET element's open-order ordinal = its index in document order among frame documents. */
    private static boolean ordinal(Element e, Element target, int[] at) {
        // This preorder walk mirrors open(): the target is checked before it is counted, so at[1]
        // holds the number of frame documents before it. For example, with frames A, B, C in
        // order, C gets 2.
        if (e == target) {
            at[0] = at[1];
            return true;
        }
        if (Page.framesDocument(e)) at[1]++;
        for (Node n : e.children()) if (n instanceof Element child && ordinal(child, target, at)) return true;
        return e.shadowRoot() != null && ordinal(e.shadowRoot(), target, at);
    }

    /** Walk to the tree's top element (crossing shadow roots) for the host membership check. */
    private static Element topOf(Element e) {
        // Climbs through parents, then through the host of a parentless shadow root; two elements
        // are in one tree exactly when their tops are the same.
        for (; ; ) {
            if (e.parent() != null) e = e.parent();
            else if (e.shadowHost() != null) e = e.shadowHost();
            else return e;
        }
    }

    /**
     * Route an input event into a hosted child frame, translated into the child's own frame-local
     * coordinates. Returns true if consumed. Pointer events route by the point (a move/up after a press
     * follows the frame the press landed on); other events route to the frame of the focused element.
     */
    boolean toFrame(InputEvent event, String clip, float topX, float topY) {
        boolean release = event instanceof InputEvent.Pointer p && p.type() == InputEvent.Pointer.Type.UP;
        boolean press = event instanceof InputEvent.Pointer p && p.type() == InputEvent.Pointer.Type.DOWN;
        // Leave clears the child's hover and is never consumed.
        if (event instanceof InputEvent.Pointer p && p.type() == InputEvent.Pointer.Type.LEAVE) {
            leaveFrame();
            return false;//no point: pass to the page
        }
        if (event instanceof InputEvent.Located located) {
            float x = located.x(), y = located.y();
            // A release goes to the frame that took the press, even when the pointer has moved off
            // it.
            HostedFrame f = release && pressFrame != null ? pressFrame : frameUnder(x, y);
            // Any release ends the press pairing.
            if (release) pressFrame = null;
            // A release never changes the pointer frame, so enter and leave are paired only on
            // presses and moves.
            if (f != pointerFrame && !release) {// enter/leave
                leaveFrame();
                pointerFrame = f;
            }
            // A point over no laid-out frame, or a pressed frame no longer laid out, is left to
            // the page.
            if (f == null || f.box == null) return false;//the page under this point
            if (!release) pv.pointerMoves.overFrame( f.element, x, y);
            float[] at = childPoint(f, x, y);
            f.child.input(located.at(at[0], at[1]), clip, topX, topY);
            if (press) {//a press on the frame
                pressFrame = f;
                // Only a press does the following: it closes the outer tooltip, clears the outer
                // selection and focuses the frame's host box.
                pv.layerStack.closeTooltip();// drop the outer tooltip
                if (!pageSel.isEmpty()) {// and clear the outer document's selection
                    pageSel.clear();
                    pv.selecting.repaintSelection();
                }
                // Focusing the frame's box makes later keyboard events take the focus route below.
                pv.focusing.setFocus( f.box.key, false);//host focus on the frame
            }
            return true;
        }
        Box focus = pv.focused();
        // Non-located events follow focus, and go to a child only when the focused box is a frame
        // host.
        HostedFrame f = focus == null || focus.source == null ? null : hostedFrames.get(focus.source);
        if (f != null && f.child != null) {
            // The offset is the border-union origin plus the content inset, or 0 when the frame is
            // not laid out.
            Box.Bounds r = f.box == null ? null : pv.borderUnion( f.box);
            float ox = r == null ? 0 : r.x() + f.box.contentLeft(), oy = r == null ? 0 : r.y() + f.box.contentTop();
            // NaN top coordinates count as 0; for example, topX NaN, r.x() 100 and contentLeft 2
            // pass 102.
            f.child.input(event, clip, (Float.isNaN(topX) ? 0 : topX) + ox, (Float.isNaN(topY) ? 0 : topY) + oy);
            return true;
        }
        return false;
    }

    /** The hosted frame whose content box contains point (x,y), or null -> hit the page. */
    private HostedFrame frameUnder(float x, float y) {
        PageView.Hit hit = pv.hits.hitAt( x, y);
        // Blocked hits and boxes with no source element hit the page.
        HostedFrame at = hit.blocked() || hit.box() == null || hit.box().source == null ? null : hostedFrames.get(hit.box().source);
        // The hit box must be the frame's current box, and the frame must have a wired child.
        if (at == null || at.box != hit.box() || at.child == null) return null;
        float[] in = frameLocal(at.box, x, y);
        // The local point must fall in [0,w) by [0,h); for example, x=300 in a 300-wide frame
        // misses.
        return in != null && in[0] >= 0 && in[1] >= 0 && in[0] < at.w && in[1] < at.h ? at : null;
    }

    /** The child-frame-local {@code {x,y}} for a point over hosted frame {@code f}: the inverse-mapped point, or the axis-aligned offset when the frame's box is not hit-indexed. */
    private float[] childPoint(HostedFrame f, float x, float y) {
        float[] in = frameLocal(f.box, x, y);
        // The fallback subtracts the box's absolute position and content inset, so it ignores any
        // transform.
        return in != null ? in : new float[]{x - PageView.absX( f.box) - f.box.contentLeft(), y - PageView.absY( f.box) - f.box.contentTop()};
    }

    /** The child view and frame-local point for point (x,y); null when it hits no hosted frame. */
    PointHits.Answer frameAt(float x, float y) {
        // Fast exit when no frames are registered.
        if (hostedFrames.isEmpty()) return null;
        HostedFrame f = frameUnder(x, y);
        if (f == null || f.box == null) return null;
        float[] at = childPoint(f, x, y);
        return new PointHits.Answer(null, f.child, at[0], at[1]);
    }

    /** Map point (x,y) into the frame box's local space, less its content inset; null when the box is not indexed. */
    private float[] frameLocal(Box box, float x, float y) {
        if (pv.last == null || box == null) return null;
        // Uses the last render's hit index with the current inverse mapping, then removes the
        // content inset.
        float[] at = pv.last.hits().localOf(box.key, x, y, pv.hits.hitInverse());
        return at == null ? null : new float[]{at[0] - box.contentLeft(), at[1] - box.contentTop()};
    }

    private void leaveFrame() {
        // The NaN top coordinates mark the leave as having no position.
        if (pointerFrame != null && pointerFrame.child != null) pointerFrame.child.input(InputEvent.Pointer.leave(), null, Float.NaN, Float.NaN);//child-frame-local pointer-leave so its own :hover clears
        pointerFrame = null;
    }
}
