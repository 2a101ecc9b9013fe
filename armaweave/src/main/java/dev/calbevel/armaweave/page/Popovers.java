/*
 * Runs the popover, dialog and fullscreen actions that buttons trigger, and places, dismisses and
 * light-dismisses the layers those actions open. There are two paths. When the page has a live
 * document and the button has a source element, the action goes to that document's TopLayer.
 * Otherwise each open popover, modal or fullscreen element gets its own PageView.Layer, pushed
 * onto the layer stack and recorded in layerStack.topEls. Every "is it already open" check reads
 * that map. Layer 0 of pv.layers is the page itself, and later layers sit above it. Target ids are
 * resolved across every layer, and placePopover positions a popover layer from its style, anchor
 * and the view size.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.bind.Scope;
import dev.calbevel.armaweave.bind.Template;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.dom.DomException;
import dev.calbevel.armaweave.dom.TopLayer;
import dev.calbevel.armaweave.html.Element;

import java.util.List;

/**
 * Popovers and modal dialogs, shown as layers of the page or through the live
 * document's {@link TopLayer}.
 */
final class Popovers {
    /**
     * The shared page view: its layers, layer stack, live document and box index are read and
     * changed by every method here.
     */
    private final PageView pv;

    Popovers(PageView pv) {
        this.pv = pv;
    }

    private static Element el(String tag, String... attrs) {
        return LayerStack.el(tag, attrs);
    }

    /**
     * Finds the element with {@code id}, resolving templated ids in the scope of the
     * box that references it. A templated match wins over a literal one.
     */
    private Element elementById(String id, Box invoker) {
        // found[0] keeps the first templated match and found[1] the first literal match. The walk
        // covers every layer in stack order and then tree order, and an array lets the lambda
        // record both.
        Element[] found = new Element[2];
        Scope s = invoker.inst.scope;
        for (PageView.Layer l : pv.layers) {
            if (l.root == null) {
                continue;
            }
            l.root.walk(e -> {
                String raw = e.attr("id");
                if (raw == null) {
                    return;
                }
                // Only non-plain elements whose raw id contains '{' are rendered through Template,
                // and only when the invoker has a scope, so the same raw id can match different
                // ids for different invokers.
                if (found[0] == null && s != null && !e.plain() && raw.indexOf('{') >= 0
                        && matches(raw, id, s)) {
                    found[0] = e;
                }
                if (found[1] == null && raw.equals(id)) {
                    found[1] = e;
                }
            });
        }
        return found[0] != null ? found[0] : found[1];
    }

    private static boolean matches(String raw, String id, Scope s) {
        // A template that fails to parse or evaluate counts as no match, so one bad id does not
        // abort the whole search.
        try {
            return id.equals(Template.parse(raw).text(s));
        } catch (RuntimeException ex) {
            return false;
        }
    }

    private static boolean autoPopover(Element e) {
        // Any value other than "manual" (ignoring case) makes the popover auto, and so does a
        // missing popover attribute.
        String v = e.attr("popover");
        return v == null || !v.equalsIgnoreCase("manual");
    }

    /** Runs a button's {@code popovertarget} or {@code command}/{@code commandfor} action. */
    void invoke(Box button) {
        String target = button.attrs.get("popovertarget");
        String command = button.attrs.get("command");
        String forId = button.attrs.get("commandfor");
        // With a live document and a source element, the live top layer takes over and the
        // layer-stack handling below never runs.
        if (pv.liveDoc != null && button.source != null) {
            invokeElement(button.source, button);
            return;
        }
        // popovertarget wins over command/commandfor when a button has both.
        if (target != null) {
            Element el = elementById(target, button);
            if (el == null || !el.has("popover")) {
                return;
            }
            // The action defaults to toggle. "show" never closes an open popover and "hide" never
            // opens a closed one; any other value toggles.
            String action = button.attrs.getOrDefault("popovertargetaction", "toggle").toLowerCase();
            boolean open = pv.layerStack.topEls.containsKey(el);
            if (open && !action.equals("show")) {
                closeTop(el);
            } else if (!open && !action.equals("hide")) {
                showPopover(el, button);
            }
            return;
        }
        if (forId != null && command != null) {
            Element el = elementById(forId, button);
            if (el == null) {
                return;
            }
            // Commands match in lower case, and unknown commands do nothing.
            switch (command.toLowerCase()) {
                case "show-modal" -> {
                    // show-modal applies only to a dialog without an open layer, so repeating it
                    // does not stack a second modal.
                    if (el.tag().equals("dialog") && !pv.layerStack.topEls.containsKey(el)) {
                        showModal(el, button);
                    }
                }
                // Both close commands take the same path here; only the live-document path tells
                // them apart.
                case "close", "request-close" -> {
                    if (el.tag().equals("dialog")) {
                        closeDialog(el);
                    }
                }
                case "show-popover" -> {
                    if (el.has("popover") && !pv.layerStack.topEls.containsKey(el)) {
                        showPopover(el, button);
                    }
                }
                // closeTop does nothing unless the element has a layer or is the page root.
                case "hide-popover" -> closeTop(el);
                case "toggle-popover" -> {
                    if (!el.has("popover")) {
                        return;
                    }
                    if (pv.layerStack.topEls.containsKey(el)) {
                        closeTop(el);
                    } else {
                        showPopover(el, button);
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Runs an element's {@code popovertarget} or {@code command} action against the live
     * document's top layer. Only buttons and button-type inputs act.
     *
     * @param box the box the action came from; {@code commandfor} resolves in its scope
     */
    void invokeElement(Element e, Box box) {
        // String.valueOf turns a missing type into "null", which matches none of the accepted
        // button types below.
        String type = String.valueOf(e.attr("type")).toLowerCase();
        if (!type.equals("button") && FormEntries.owner(e) != null) {
            return; // a submitter acts on its own form, not as an attribute action
        }
        // An input acts only as a button, submit, reset or image; the form-owner check above has
        // already sent owned submitters away.
        if (e.tag().equals("input") && !type.equals("button") && !type.equals("submit")
                && !type.equals("reset") && !type.equals("image")) {
            return;
        }
        // popovertarget is handed whole to the live top layer. commandfor needs a box so its id
        // can resolve in that box's scope, which is why it is skipped when box is null.
        if (e.has("popovertarget")) {
            pv.liveDoc.topLayer().invoke(e);
        } else if (box != null && e.has("commandfor") && e.has("command")) {
            liveCommand(box, e.attr("commandfor"), e.attr("command").toLowerCase());
        }
    }

    /** liveCommand dispatches a popover or dialog {@code command} to the live document. */
    private void liveCommand(Box button, String forId, String command) {
        Element el = elementById(forId, button);
        if (el == null) {
            return;
        }
        TopLayer top = pv.liveDoc.topLayer();
        // Each command checks the element's kind first; popover commands go straight to the top
        // layer with the button's source element as invoker.
        try {
            switch (command) {
                case "show-modal" -> {
                    if (el.tag().equals("dialog")) {
                        top.showModal(el);
                    }
                }
                case "close" -> {
                    if (el.tag().equals("dialog")) {
                        top.close(el, null);
                    }
                }
                case "request-close" -> {
                    if (el.tag().equals("dialog")) {
                        top.requestClose(el, null);
                    }
                }
                case "show-popover" -> top.showPopover(el, false, button.source);
                case "hide-popover" -> top.hidePopover(el, true, true, false, button.source);
                case "toggle-popover" -> {
                    // A toggle acts only when TopLayer.state reports something other than NONE for
                    // the element.
                    if (TopLayer.state(el) != TopLayer.State.NONE) {
                        top.togglePopover(el, null, button.source);
                    }
                }
                default -> {
                }
            }
        } catch (DomException ignored) {
            // Commands the top layer rejects are ignored.
        }
    }

    void dismiss(PageView.Layer l) {
        // A layer fronting a top-layer element in a live document is closed through the TopLayer
        // rather than popped here; the stack close covers every other layer.
        if (l.topEl != null && pv.liveDoc != null) {
            TopLayer top = pv.liveDoc.topLayer();
            if ("fullscreen".equals(l.topKind)) {
                top.fullyExitFullscreen(true);
            } else if (l.topEl.tag().equals("dialog") && !top.showing(l.topEl)) {
                // a dialog gets a close request instead of being hidden
                top.requestClose(l.topEl, null);
            } else {
                top.hidePopover(l.topEl, true, true, false, null);
            }
            return;
        }
        pv.layerStack.close(l);
    }

    void closeTop(Element el) {
        // An element with its own layer is closed by closing that layer. The page root, which goes
        // fullscreen in place, only needs its root box restyled.
        PageView.Layer l = pv.layerStack.topEls.get(el);
        if (l != null) {
            pv.layerStack.close(l);
        } else if (pv.layers.get(0).root == el) {
            rootFullscreenChanged();
        }
    }

    void openFullscreen(Element el) {
        // The page root becomes fullscreen in place. Any other element gets its own
        // layer, opened from the nearest enclosing top-layer element's layer.
        PageView.Layer screen = pv.layers.get(0);
        if (screen.root == el) {
            rootFullscreenChanged();
            return;
        }
        PageView.Layer opener = screen;
        // The scan stops at the first ancestor that owns a layer, because the loop condition ends
        // once opener is no longer the screen layer.
        for (Element p = el.parent(); p != null && opener == screen; p = p.parent()) {
            PageView.Layer in = pv.layerStack.topEls.get(p);
            if (in != null) {
                opener = in;
            }
        }
        PageView.Layer l = pv.new Layer(pv.layerIds.getAndIncrement(), Open.Kind.POPUP, false);
        l.page(opener.parsed, el, opener.sheet);
        l.opener = opener;
        // Like a popover, the fullscreen layer inherits from the page's root box rather than from
        // the opener's box.
        l.inheritFrom(screen.box);
        l.topEl = el;
        l.topKind = "fullscreen";
        // Clicks outside never close a fullscreen layer, and closeOnEscape is left as the Layer
        // constructor sets it.
        l.closeOnOutside = false;
        // Recording the element in topEls lets closeTop and the open checks find this layer by its
        // element.
        pv.layerStack.topEls.put(el, l);
        pv.layerStack.push(l);
        // The DOM host is told the element changed so that it can react to the new fullscreen
        // state.
        pv.domHost.nodeChanged(el, null);
    }

    /** Restyles and repaints the root box when the page root enters or leaves fullscreen. */
    private void rootFullscreenChanged() {
        PageView.Layer screen = pv.layers.get(0);
        // Nothing happens before the page's root box and its builder exist.
        if (screen.box == null || screen.builder == null) {
            return;
        }
        // Recomputes the expansion names of the root box, marks its style and paint dirty and
        // schedules an update, so fullscreen styling can apply or lift.
        screen.builder.expansion.names(screen.box);
        screen.box.inst.markStyle(Instance.RESTYLE_SUBTREE);
        screen.box.markPaint();
        pv.schedule();
    }

    /** Closing a live {@code <dialog>} goes through the top layer. */
    private void closeDialog(Element el) {
        // Order matters: a live document's top layer comes first, then a modal layer opened here.
        // Otherwise the dialog is drawn inline, and each box built from it gets its page state
        // "open" set to false and is reported as changed.
        if (pv.liveDoc != null) {
            pv.liveDoc.topLayer().close(el, null);
            return;
        }
        PageView.Layer l = pv.layerStack.topEls.get(el);
        if (l != null) {
            pv.layerStack.close(l);
            return;
        }
        for (Box b : pv.byKey.values()) {
            if (b.source == el) {
                pv.pageState(b.key).put("open", false);
                pv.viewStateChanged(b.key);
            }
        }
    }

    /** Closes the nearest dialog ancestor of a form, returning the submitter's value. */
    void closeDialogOf(Element form, Element submitter) {
        // The walk starts at the form itself and uses the live document, so a live document must
        // exist. Without a dialog ancestor it does nothing; the submitter's value attribute
        // becomes the close value, or null when it has none.
        for (Element e = form; e != null; e = e.parent()) {
            if (e.tag().equals("dialog")) {
                pv.liveDoc.topLayer().close(e, submitter != null && submitter.has("value")
                                ? submitter.attr("value") : null);
                return;
            }
        }
    }

    /** Closes the nearest dialog box enclosing a form box. */
    void closeDialogOf(Box form) {
        // Only boxes with a source element count, since closeDialog works on elements.
        for (Box b = form; b != null; b = b.parent) {
            if (b.tag.equals("dialog") && b.source != null) {
                closeDialog(b.source);
                return;
            }
        }
    }

    private void showPopover(Element el, Box invoker) {
        openPopover(el, invoker, true);
    }

    void openPopover(Element el, Box invoker, boolean closeAbove) {
        // The opener is the layer that holds the invoker's box, or the page layer when no box
        // invoked it.
        PageView.Layer opener = invoker == null ? pv.layers.get(0) : pv.layerStack.layerOf(invoker.key);
        boolean auto = autoPopover(el);
        // Manual popovers, and callers passing closeAbove false, leave the layers above the opener
        // alone.
        if (auto && closeAbove) {
            // Opening an auto popover closes the first auto popover above its opener.
            for (int i = pv.layers.indexOf(opener) + 1; i < pv.layers.size(); i++) {
                if (pv.layers.get(i).autoPopover) {
                    pv.layerStack.close(pv.layers.get(i));
                    break;
                }
            }
        }
        PageView.Layer l = pv.new Layer(pv.layerIds.getAndIncrement(), Open.Kind.POPUP, false);
        l.page(opener.parsed, el, opener.sheet);
        l.opener = opener;
        l.inheritFrom(pv.layers.get(0).box);
        // anchorKey feeds the "auto" anchor in placePopover and lets lightDismiss spare clicks on
        // the invoker.
        l.anchorKey = invoker == null ? null : invoker.key;
        l.returnFocus = invoker == null ? null : invoker.key;
        l.topEl = el;
        l.topKind = "popover";
        l.openerScope = invoker == null ? null : invoker.inst.scope;
        // A manual popover neither closes on Escape nor on an outside click; an auto popover does
        // both.
        l.autoPopover = auto;
        l.closeOnEscape = auto;
        l.closeOnOutside = auto;
        pv.layerStack.topEls.put(el, l);
        pv.layerStack.push(l);
    }

    /** Shows a dialog as a modal layer, centered over a backdrop. */
    void showModal(Element el, Box invoker) {
        PageView.Layer opener = invoker == null ? pv.layers.get(0) : pv.layerStack.layerOf(invoker.key);
        // The wrapper fills the layer and centers the dialog with flexbox.
        Element wrap = el("div", "class", "av-backdrop",
                "style", "display: flex; align-items: center; justify-content: center; width: 100%; height: 100%");
        // The layer's page root is the wrapper, but topEl stays the dialog, so topEls lookups and
        // closeDialog keep working by the dialog element.
        wrap.children().add(el);
        PageView.Layer l = pv.new Layer(pv.layerIds.getAndIncrement(), Open.Kind.MODAL, false);
        l.page(opener.parsed, wrap, opener.sheet);
        l.opener = opener;
        l.returnFocus = invoker == null ? null : invoker.key;
        l.topEl = el;
        l.topKind = "modal";
        // closedby "none" turns off Escape, and "any" adds outside clicks; with no closedby,
        // Escape closes the dialog and outside clicks do not.
        l.closeOnEscape = !"none".equalsIgnoreCase(el.attr("closedby"));
        l.closeOnOutside = "any".equalsIgnoreCase(el.attr("closedby"));
        pv.layerStack.topEls.put(el, l);
        pv.layerStack.push(l);
    }

    /**
     * A click closes the lowest auto popover above the clicked layer, unless the click
     * landed on that popover's invoker.
     */
    void lightDismiss(PageView.Hit hit) {
        if (pv.liveDoc != null) {
            // In a live document the top layer decides, and only hits on boxes with a source
            // element reach it.
            if (hit.box() != null && hit.box().source != null) {
                pv.liveDoc.topLayer().lightDismiss(hit.box().source);
            }
            return;
        }
        // Only layers above the clicked one are candidates; if the hit layer is not listed,
        // indexOf gives -1 and the scan starts at layer 0.
        int at = pv.layers.indexOf(hit.layer());
        for (int i = at + 1; i < pv.layers.size(); i++) {
            PageView.Layer l = pv.layers.get(i);
            if (!l.autoPopover || l.topEl == null) {
                continue;
            }
            boolean invoker = false;
            // Walks from the hit box up through its ancestors. A box counts as the invoker when
            // its key is the popover's anchor key, or when its popovertarget resolves to the
            // popover's element.
            for (Box b = hit.box(); !invoker && b != null; b = b.parent) {
                String t = b.attrs.get("popovertarget");
                invoker = (l.anchorKey != null && l.anchorKey.equals(b.key))
                        || (t != null && elementById(t, b) == l.topEl);
            }
            if (!invoker) {
                pv.layerStack.close(l);
            }
            // Only the lowest auto popover is considered; the method returns after it whether or
            // not it closed.
            return;
        }
    }

    /** Places a popover at its anchored position, trying overflow fallbacks. */
    void placePopover(PageView.Layer l) {
        Box box = l.box;
        // The containing block is the whole view, from (0, 0) to the view's width and height.
        Anchoring.Rect cb = new Anchoring.Rect(0, 0, pv.width, pv.height);
        Anchoring.Lookup look = name -> {
            // A null name asks for the default anchor, read from the position-anchor style.
            String n = name != null ? name : box.style.get("position-anchor");
            if (n == null || n.equals("none")) {
                return null;
            }
            Box anchor = null;
            if (n.equals("auto")) {
                // "auto" resolves to the invoker's box, whose key was stored as anchorKey when the
                // popover opened.
                anchor = l.anchorKey == null ? null : pv.byKey.get(l.anchorKey);
            } else {
                for (Box b : pv.byKey.values()) {
                    // Anchors never resolve to boxes the popover's own layer owns.
                    if (b.kind != Box.Kind.ELEMENT || l.owns(b.key)) {
                        continue;
                    }
                    String names = b.style.get("anchor-name");
                    if (names == null) {
                        continue;
                    }
                    // A later match replaces an earlier one.
                    for (String word : CssWords.splitSpacesCommas(names.trim())) {
                        if (word.equals(n)) {
                            anchor = b;
                        }
                    }
                }
            }
            return anchor == null ? null : new Anchoring.Rect(
                    PageView.absX(anchor), PageView.absY(anchor), anchor.w, anchor.h);
        };
        // Each attempt is one candidate placement, built from the style and the layer's layout
        // tries.
        List<Anchoring.Attempt> list = Anchoring.attempts(box.style, l.layout().tries);
        float x = 0, y = 0;
        for (int i = 0; i < list.size(); i++) {
            Anchoring.Values v = Anchoring.values(box.style, list.get(i), look, cb);
            Anchoring.Rect a = v.area;
            // The default anchor's edges are passed to the axis computation, and all four edges
            // are 0 when there is none.
            Anchoring.Rect an = look.find(null);
            float ax0 = an == null ? 0 : an.x(), ax1 = an == null ? 0 : an.r();
            float ay0 = an == null ? 0 : an.y(), ay1 = an == null ? 0 : an.b();
            // Unset sizes fall back to the laid-out box size.
            float w = Float.isNaN(v.w) ? box.w : v.w;
            float h = Float.isNaN(v.h) ? box.h : v.h;
            // The centered positions, such as (width - w) / 2, are passed as fallbacks; v.m holds
            // the margins in top, right, bottom, left order.
            float nx = Anchoring.axis(a.x(), a.r(), v.l, v.r, w, v.m[3], v.m[1],
                    v.autoM[3], v.autoM[1], v.areaMode, ax0, ax1, (pv.width - w) / 2, 0);
            float ny = Anchoring.axis(a.y(), a.b(), v.t, v.b, h, v.m[0], v.m[2],
                    v.autoM[0], v.autoM[2], v.areaMode, ay0, ay1, (pv.height - h) / 2, 0);
            // The first attempt's position is kept in case no attempt fits.
            if (i == 0) {
                x = nx;
                y = ny;
            }
            // The test uses the margin box. For example, nx = 10 with a left margin of 4, a right
            // margin of 6 and w = 100 gives a rectangle starting at x = 6 with a width of 110.
            if (Anchoring.fits(new Anchoring.Rect(nx - v.m[3], ny - v.m[0], w + v.m[3] + v.m[1],
                    h + v.m[0] + v.m[2]), cb)) {
                x = nx;
                y = ny;
                break;
            }
        }
        box.x = x;
        box.y = y;
        box.markPaint();
        // Moving the box needs its paint marked dirty and the page re-recorded.
        pv.needRecord = true;
    }
}
