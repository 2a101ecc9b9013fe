/*
 * Manages a PageView's ordered layer list, where index 0 is the page layer and later entries sit
 * above it. The opening paths (push, openSelectMenu, maybeTooltip) append a layer and schedule an
 * engine pass. close removes a layer together with the dependants above it, purges every per-key
 * map the view keeps for those layers' boxes, and restores focus. At most one synthesized tooltip
 * is tracked, and the field is cleared whenever that layer leaves the stack. follow keeps built
 * layers in step with inherited styling, and escapeHolder picks the layer that Escape goes to.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.data.HostCommand;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Layer-stack mechanics for one page view: find, push, stack-scoped close with
 * opener re-parenting, the idle tooltip, live follow, escape precedence, and
 * the synthesized select menus. */
final class LayerStack {

    final PageView pv;

    LayerStack(PageView pv) {
        this.pv = pv;
    }

    /** Delay before the idle tooltip shows. */
    private static final long TOOLTIP_DELAY_NANOS = 500_000_000L;

    /** The single live synthesized-tooltip layer; null while none is open. */
    private PageView.Layer tooltip;

    /** Layers by their top-layer element. */
    final Map<Element, PageView.Layer> topEls = new IdentityHashMap<>();

    /** The topmost layer owning the key, or the page layer. */
    PageView.Layer layerOf(String key) {
        // Searching from the top means a key owned by several layers resolves to the highest one;
        // a key that no layer owns falls back to the page layer.
        for (int i = pv.layers.size() - 1; i >= 0; i--) {
            if (pv.layers.get(i).owns(key)) return pv.layers.get(i);
        }
        return pv.layers.get(0);
    }

    /** The topmost open modal layer, or null. */
    PageView.Layer topModal() {
        for (int i = pv.layers.size() - 1; i >= 0; i--) {
            if (pv.layers.get(i).kind == Open.Kind.MODAL) return pv.layers.get(i);
        }
        return null;
    }

    /** Find a layer by id, or null. */
    PageView.Layer layer(int id) {
        for (PageView.Layer l : pv.layers) if (l.id == id) return l;
        return null;
    }

    /** Push a layer and request an engine pass. */
    void push(PageView.Layer l) {
        closeTooltip(); // a real layer replaces any idle tooltip
        pv.layers.add(l);
        pv.schedule();
    }

    /**
     * Close a layer on the stack. Layers above it close with it unless they are
     * apart (a manual popover or a toast) or their opener survives; a survivor
     * whose opener is gone re-parents to the layer below the closed one. The
     * page layer (id 0) never closes.
     */
    void close(PageView.Layer layer) {
        if (layer.id == 0 || !pv.layers.contains(layer)) return;
        int at = pv.layers.indexOf(layer);
        String restore = null;
        // When the closed layer is itself apart, only the layers that descend from it through
        // their openers close; otherwise every non-apart layer above it goes too.
        boolean stack = !apart(layer);
        List<PageView.Layer> keep = new ArrayList<>();
        List<PageView.Layer> closing = new ArrayList<>(List.of(layer));
        for (int i = at + 1; i < pv.layers.size(); i++) {
            PageView.Layer above = pv.layers.get(i);
            // Layers are visited bottom-up, so an opener's fate is known before its dependants are
            // checked, and a layer whose opener was kept survives too. Example: closing a modal
            // that has an auto popover above it and a manual popover with a menu opened from it
            // closes only the auto popover.
            boolean closes = !apart(above)
                && !keep.contains(above.opener) && (stack || closing.contains(above.opener));
            (closes ? closing : keep).add(above);
        }
        // Removal runs top-down so the indices below stay valid, and so that restore ends up
        // holding the lowest closed layer's returnFocus.
        for (int i = pv.layers.size() - 1; i >= at; i--) {
            if (keep.contains(pv.layers.get(i))) continue;
            PageView.Layer gone = pv.layers.remove(i);
            if (gone == tooltip) tooltip = null;
            if (gone == pv.invalid) pv.invalid = null;
            if (gone.topEl != null) {
                topEls.remove(gone.topEl);
                if ("fullscreen".equals(gone.topKind)) pv.domHost.nodeChanged(gone.topEl, null);
                if (pv.liveDoc != null) pv.liveDoc.topLayer().layerGone(gone.topEl);
            }
            if (gone.box != null) pv.mediaEvents.closed(gone.box);
            // Every per-key map drops the entries for boxes this layer owned, so no box,
            // measurement, page state or draft outlives it.
            pv.byKey.keySet().removeIf(gone::owns);
            if (gone.builder != null) gone.builder.measured.keySet().removeIf(gone::owns);
            pv.pageStates.keySet().removeIf(gone::owns);
            pv.fieldText.drafts.keySet().removeIf(gone::owns); // unsaved drafts die with the layer
            if (gone.kind != Open.Kind.TOOLTIP && gone.kind != Open.Kind.TOAST) restore = gone.returnFocus; // the lowest closed layer's wins
            if (gone.owns(pv.in.hoverKey)) pv.in.hoverKey = null;
            if (gone.owns(pv.in.activeKey)) pv.in.activeKey = null;
            if (gone.fromHost) pv.out(new HostCommand.Closed(gone.id));
        }
        // Survivors whose opener closed re-parent to the layer just below the closed layer's old
        // index; because the page layer never closes, that index is at least 1.
        for (PageView.Layer k : keep) if (!pv.layers.contains(k.opener)) k.opener = pv.layers.get(at - 1);
        // Focus lost with the closed layers returns to the restore key if it
        // still exists, otherwise clears.
        if (pv.in.focusKey == null || !pv.byKey.containsKey(pv.in.focusKey)) {
            String old = pv.in.focusKey;
            // Example: closing a select's menu while focus sits in it moves focus back to the
            // select, whose key is the menu's returnFocus.
            pv.in.focusKey = restore != null && pv.byKey.containsKey(restore) ? restore : null;
            pv.stateChanged(old, pv.in.focusKey);
        }
        pv.recordAgain();
    }

    /** A manual popover or a toast never closes along with the stack below it. */
    private static boolean apart(PageView.Layer l) {
        return ("popover".equals(l.topKind) && !l.autoPopover) || l.kind == Open.Kind.TOAST;
    }

    /** Construct an element inline. First argument is the tag, the rest are
     * key-value pairs for attributes. */
    static Element el(String tag, String... attrs) {
        Map<String, String> m = new HashMap<>();
        // A trailing key without a value is ignored.
        for (int i = 0; i + 1 < attrs.length; i += 2) m.put(attrs[i], attrs[i + 1]);
        return new Element(tag, m, 0);
    }

    /**
     * Open a select's dropdown: a synthesized menu of group labels and
     * data-value options, opened on the select's layer, anchored to the select,
     * returning focus to it.
     */
    void openSelectMenu(Box select) {
        Element menu = el("div", "class", "av-menu");
        ListLooks.Model m = ListLooks.of(select);
        ListRows rows = m.rows();
        // Rows list group labels and options in display order; a row with a group index is a
        // label, and any other row names an option.
        for (int r = 0; r < rows.size(); r++) {
            if (rows.group(r) >= 0) {
                BoxBuilder.Group g = m.groups().get(rows.group(r));
                Element label = el("div", "class", "av-optgroup", "data-label", "");
                if (g.disabled()) label.attrs().put("disabled", "");
                if (rows.hidden(r)) label.attrs().put("data-hidden", "");
                look(label, select.style, m.styleOf(r), m.background(r));
                // An empty group label becomes a single space, the same as an empty option label
                // below.
                label.append(new Text(g.label().isEmpty() ? " " : g.label(), 0));
                menu.append(label);
            } else {
                BoxBuilder.Option o = m.options().get(rows.option(r));
                Element item = el("div", "class", "av-option",
                    "data-value", o.value());
                // An option is selected when its value equals the select's value attribute as a
                // string, so several options with that value are all marked.
                if (o.value().equals(select.attrs.get("value"))) item.attrs().put("selected", "");
                // Hidden options are disabled as well.
                if (o.disabled() || rows.hidden(r)) item.attrs().put("disabled", "");
                if (o.grouped()) item.attrs().put("data-grouped", "");
                if (rows.hidden(r)) item.attrs().put("data-hidden", "");
                look(item, select.style, m.styleOf(r), m.background(r));
                // An empty label still gets a space so the row keeps a line.
                item.append(new Text(o.label().isEmpty() ? " " : o.label(), 0));
                menu.append(item);
            }
        }
        // The menu opens on the select's own layer.
        PageView.Layer opener = layerOf(select.key);
        PageView.Layer l = pv.new Layer(pv.layerIds.getAndIncrement(), Open.Kind.MENU, false);
        // The menu reuses the opener's parsed document and style sheet, with the synthesized menu
        // element as its root.
        l.page(opener.parsed, menu, opener.sheet);
        l.opener = opener;
        l.inheritFrom(select);
        l.anchorKey = select.key;
        l.selectKey = select.key;
        l.returnFocus = select.key;
        push(l);
    }

    /** A menu row's look as CSS custom properties: each emitted only where the
     * row's style differs from the select's, plus any visible background. */
    private static void look(Element row, Style select, Style own, int background) {
        StringBuilder css = new StringBuilder();
        // The background is emitted whenever its alpha is above zero, even when it matches the
        // select's background.
        if (own.color != select.color) css.append("--av-color:").append(hex(own.color)).append(';');
        if (Colors.alpha(background) > 0)
            css.append("--av-background:").append(hex(background)).append(';');
        if (own.fontWeight != select.fontWeight) css.append("--av-weight:").append(own.fontWeight).append(';');
        if (own.italic != select.italic) css.append("--av-style:").append(own.italic ? "italic" : "normal").append(';');
        if (own.fontSize != select.fontSize) css.append("--av-size:").append(own.fontSize).append("px;");
        // A row that matches the select in every compared property gets no style attribute at all.
        if (css.length() > 0) row.attrs().put("style", css.toString());
    }

    /** An ARGB color as #RRGGBBAA. */
    private static String hex(int argb) {
        // Moves alpha from the front to the end: the low 24 bits become six hex digits and the top
        // 8 bits become two, so 0x80FF0000 gives FF0000 followed by 80.
        return "#" + CssWords.hex(argb & 0x00FFFFFF, 6, true) + CssWords.hex(argb >>> 24, 2, true);
    }

    // ---- tooltips -----------------------------------------------------------

    /** The nearest titled ancestor of the hovered box, or null if it is a root
     * or any menu is open. */
    private Box tooltipTarget() {
        Box b = pv.in.hoverKey == null ? null : pv.byKey.get(pv.in.hoverKey);
        while (b != null && (b.attrs.get("title") == null || b.attrs.get("title").isBlank())) b = b.parent;
        // A titled box whose instance is a root shows no tooltip, and the search does not continue
        // past it.
        if (b == null || b.inst().root) return null;
        // An open menu suppresses tooltips.
        for (PageView.Layer l : pv.layers) if (l.kind == Open.Kind.MENU) return null;
        return b;
    }

    /** Open the idle tooltip, shown once the hover has lasted the delay. */
    void maybeTooltip() {
        if (tooltip != null || pv.in.rangeKey != null || pv.dragging.active() || pv.in.mouseX < 0)
            return; // none while selecting, dragging, or with the pointer outside
        Box target = tooltipTarget();
        if (target == null) return;
        Element e = el("div", "class", "av-tooltip");
        e.append(new Text(target.attrs.get("title"), 0));
        // The tooltip opens on the target's own layer.
        PageView.Layer opener = layerOf(target.key);
        PageView.Layer l = pv.new Layer(pv.layerIds.getAndIncrement(), Open.Kind.TOOLTIP, false);
        l.page(opener.parsed, e, opener.sheet);
        l.opener = opener;
        l.inheritFrom(opener.box);
        // The layer goes on the stack at once; showAfter holds the moment it becomes due, with the
        // delay counted from when the hover began rather than from now.
        l.showAfter = pv.in.hoverSince + TOOLTIP_DELAY_NANOS;
        tooltip = l;
        // Added directly rather than through push, because push starts with closeTooltip, which
        // would remove this layer now that tooltip points to it.
        pv.layers.add(l);
        pv.schedule();
    }

    /** Close the synthesized tooltip. No focus restoration: it never takes focus. */
    void closeTooltip() {
        if (tooltip == null) return;
        PageView.Layer gone = tooltip;
        tooltip = null;
        // Unlike close, this runs no focus, top-layer or host bookkeeping; only the layer's keyed
        // boxes and measurements are dropped.
        pv.layers.remove(gone);
        pv.byKey.keySet().removeIf(gone::owns);
        if (gone.builder != null) gone.builder.measured.keySet().removeIf(gone::owns);
        pv.recordAgain();
    }

    // ---- live follow ---------------------------------------------------------

    /**
     * Keep a built layer in step with what it inherits: restyle when its parent
     * box's style changed, and re-inherit from the page root when the root's
     * inherited values changed.
     */
    void follow(PageView.Layer l) {
        if (l.id == 0 || l.build || l.box == null || l.builder == null) return;
        Box from = l.parentKey == null ? null : pv.byKey.get(l.parentKey);
        // Parent style is compared by identity, so a newly computed style object triggers a
        // restyle even when its values are equal.
        if (from != null && from.style != null && from.style != l.parentStyle) {
            l.parentStyle = from.style;
            l.box.inst.markStyle(4);
        }
        if (l.inherited == null) return;
        BoxBuilder.Inherited now = BoxBuilder.Inherited.of(pv.layers.get(0).box);
        // Root values are compared with equals, so only a real change re-inherits; the new
        // snapshot is stored first so the next call treats it as current.
        if (now.equals(l.inherited)) return;
        l.inherited = now;
        l.builder.inheritRoot(pv.layers.get(0).box);
        l.builder.expansion.names(l.box);
        l.builder.inherit(l.box);
        l.box.inst.markStyle(2);
        l.box.markPaint();
    }

    // ---- escape precedence ---------------------------------------------------

    /** Whether Escape is taken: by a layer that holds it, otherwise by a
     * focused text input. */
    boolean consumesEscape() {
        if (escapeHolder() != null) {
            return true;
        }
        Box f = pv.focused();
        return f != null && f.isTextInput();
    }

    /** The topmost non-page layer that Escape closes (closeOnEscape, or a
     * modal); tooltips and toasts never hold it. */
    PageView.Layer escapeHolder() {
        // The loop stops before index 0, so the page layer never holds Escape.
        for (int i = pv.layers.size() - 1; i > 0; i--) {
            PageView.Layer l = pv.layers.get(i);
            if (l.kind == Open.Kind.TOOLTIP || l.kind == Open.Kind.TOAST) continue;
            if (l.closeOnEscape || l.kind == Open.Kind.MODAL) return l;
        }
        return null;
    }

}
