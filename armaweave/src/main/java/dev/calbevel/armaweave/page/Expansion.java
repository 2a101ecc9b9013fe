package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.ViewException;
import dev.calbevel.armaweave.bind.Binds;
import dev.calbevel.armaweave.bind.Expr;
import dev.calbevel.armaweave.bind.Scope;
import dev.calbevel.armaweave.bind.Template;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Numbers;
import dev.calbevel.armaweave.data.Frozen;
import dev.calbevel.armaweave.data.LiveRef;
import dev.calbevel.armaweave.form.Form;
import dev.calbevel.armaweave.form.FormRenderer;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Expansion of template elements into boxes, and re-naming of kept boxes.
 *
 * The builder walks the template, decides which nodes are shown, resolves
 * their attributes and expands their children into boxes.
 */
final class Expansion {
    /** The build this serves; it owns the page state read below. */
    private final BoxBuilder bb;

    Expansion(BoxBuilder owner) {
        bb = owner;
    }

    /**
     * Read the box's hover / focus / active against the page state, cache the
     * verdict on the instance, and report which changed as bits.
     */
    int readState(Box box) {
        String key = box.key;

        /* Hover and focus-within hold for the node on the path and its
        ancestors; focus and active only for the node itself. */
        String hovered = bb.state.hoverKey();
        String focused = bb.state.focusKey();
        boolean hover = within(hovered, key);
        boolean focus = key.equals(focused);
        boolean focusVisible = focus && focusShows(box, bb.state.focusVisible());
        boolean focusWithin = within(focused, key);
        boolean active = key.equals(bb.state.activeKey());

        Instance inst = box.inst;
        int changed = (hover != inst.hover ? BoxBuilder.HOVER : 0) | (focus != inst.focus ? BoxBuilder.FOCUS : 0)
                | (focusWithin != inst.focusWithin ? BoxBuilder.FOCUS_WITHIN : 0)
                | (focusVisible != inst.focusVisible ? BoxBuilder.FOCUS_VISIBLE : 0) | (active != inst.active ? BoxBuilder.ACTIVE : 0);
        inst.hover = hover;
        inst.focus = focus;
        inst.focusVisible = focusVisible;
        inst.focusWithin = focusWithin;
        inst.active = active;

        /* Drag-and-drop state is read from the same page state. */
        return changed | readDrag(inst, key);
    }

    /**
     * Read the drag source, drop target and drop side for this box, cache them
     * on the instance, and report which changed in bits 5 to 7.
     */
    private int readDrag(Instance i, String key) {
        boolean dragging = key.equals(bb.state.dragKey());
        boolean dropTarget = key.equals(bb.state.dropKey());
        boolean dropAfter = dropTarget && bb.state.dropAfter();
        int changed = (dragging != i.dragSource ? BoxBuilder.DRAG_SOURCE : 0) | (dropTarget != i.dropTarget ? BoxBuilder.DROP_TARGET : 0)
                | (dropAfter != i.dropAfter ? BoxBuilder.DROP_AFTER : 0);
        i.dragSource = dragging;
        i.dropTarget = dropTarget;
        i.dropAfter = dropAfter;
        return changed;
    }

    /**
     * Should {@code focus-visible} hold on this focused box?
     *
     * It holds for keyboard navigation, and always for text inputs and
     * editing hosts, where the ring marks where input goes.
     *
     * @param box      The focused box.
     * @param keyboard Was the focus moved by the keyboard?
     */
    static boolean focusShows(Box box, boolean keyboard) {
        return keyboard || box.isTextInput() || box.isEditingHost();
    }

    /** Is {@code stateKey} the box at {@code key} or one of its descendants? */
    static boolean within(String stateKey, String key) {
        return stateKey != null && (stateKey.equals(key)
                || stateKey.startsWith(key + "/"));
    }

    /** The elements that accept a {@code bind} attribute. */
    static final Set<String> BINDABLE = Set.of("input", "select", "textarea");
    static final Pattern FORM_PATH = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

    /** The parsed form of an {@code each} attribute: {@code each="item in expr"} or {@code each="item, index in expr"}. */
    record Each(String var, String indexVar, Expr list) {}

    /** A node's directives and attributes, parsed once. */
    record Compiled(Expr test, boolean isElse, Each each, Template key, List<Expr.Binding> state,
            Map<String, Template> attrs, Map<String, Expr> classIf, Map<String, Expr.Call> events,
            /* One call per on* attribute; event to expression. Parsed
            with the rest, so an event that does not parse fails when the
            element is compiled. */
            Binds.Path bind, Expr form) {}

    final Map<Element, Compiled> compiled = new IdentityHashMap<>();
    final Map<Form, Map<String, Element>> forms = new IdentityHashMap<>();
    final Map<Text, Template> texts = new IdentityHashMap<>();

    /** Key children by their template serial instead of their position among siblings. */
    boolean serialKeys;

    /** Instances from the previous build by key, available for reuse during the current expansion. */
    private Map<String, Instance> kept;

    void serialKeys(boolean on) {
        serialKeys = on;
    }

    /** A box's top-layer verdict: shown in flow, in the top layer, or hidden. */
    private static final int SHOWN = 0;
    private static final int TOP = 1;
    private static final int HIDDEN = 2;

    /** Rows a virtual list builds when no scroller viewport is known for it. */
    static final int FIRST_BUILD = 40;

    /** The count of template nodes this builder holds compiled state for, elements and text runs alike. */
    int cached() {
        return compiled.size() + texts.size();
    }

    /** Let go of the compiled state this node owns, including that of a generated default summary. */
    void forget(Node node) {
        if (node instanceof Element e) {
            compiled.remove(e);
            Element made = e.madeDefaultSummary();
            if (made != null) {
                forget(made);
            }
        } else if (node instanceof Text t) {
            texts.remove(t);
        }
    }

    /**
     * Expand the root element of a template.
     *
     * @param root The root element.
     * @param scope The root scope.
     * @param key The key of the root box.
     * @param kept Instances from the previous build that may be reused.
     * @return The root box, or null when the root is not shown.
     */
    Box expand(Element root, Scope scope, String key, Map<String, Instance> kept) {
        ControlStates cs = bb.state.controls();

        if (cs != null) {
            cs.treeChanged();
        }

        this.kept = kept;

        try {
            return element(root, scope, key, null, false);
        } finally {
            this.kept = null;
        }
    }

    /**
     * Expand an element whose test has already passed, skipping its test.
     */
    Box again(Element el, Scope scope, String key, Box parent, Map<String, Instance> kept) {
        this.kept = kept;

        try {
            return element(el, scope, key, parent, true);
        } finally {
            this.kept = null;
        }
    }

    Box element(Element el, Scope scope, String key, Box parent, boolean tested) {
        Compiled c = compile(el);

        if (!tested && c.test != null) {
            /* The reads of the test are recorded on the parent's shape. */
            open();
            boolean shown = test(c.test, scope, el);
            shape(parent, close());

            if (!shown) {
                return null;
            }
        }

        /* Keep the scope if there is no declared state. */
        scope = withState(c, scope, key, el);

        /* A kept instance is reused only for the same source element. */
        Instance was = kept == null ? null : kept.remove(key);

        if (was != null && was.box.source != el) {
            was = null;
        }

        Box box = new Box(Box.Kind.ELEMENT, el.tag(), key, el, was != null ? was : new Instance(null));

        if (was != null) {
            bb.instancesReused++;
        }

        bb.boxesMade++;
        bb.elementsMade++;
        box.inst.bare = el.emptyForSelectors();
        box.inst.scope = scope;
        box.inst.builder = bb;
        box.parent = parent;
        attributes(c, box, scope, el);

        /* A plain control reflects its live state: a touched field shows its
        dirty value, and a control in a disabled fieldset reads as disabled. */
        if (el.plain()) {
            plainControl(box, el);
        }

        if (bb.formStatesRead) {
            box.inst.formFlags = FormStates.concerns(el.tag()) ? formFlags(box, el) : 512;
        }

        if (!topLayer(box, el, key)) {
            return null;
        }

        box.inst.bind = c.bind;
        box.inst.onClick = c.events.get("onclick");
        box.inst.onAuxClick = c.events.get("onauxclick");
        box.inst.onChange = c.events.get("onchange");
        box.inst.onInput = c.events.get("oninput");
        box.inst.onSubmit = c.events.get("onsubmit");
        box.inst.onContextMenu = c.events.get("oncontextmenu");
        box.inst.onMouseEnter = c.events.get("onmouseenter");
        box.inst.onMouseLeave = c.events.get("onmouseleave");
        box.inst.onDrop = c.events.get("ondrop");
        box.inst.onMouseDown = c.events.get("onmousedown");
        box.inst.onMouseMove = c.events.get("onmousemove");
        box.inst.onMouseUp = c.events.get("onmouseup");
        box.inst.onWheel = c.events.get("onwheel");
        box.inst.onDblClick = c.events.get("ondblclick");

        /* Pointer, focus and target state. */
        readState(box);
        box.inst.target = el == bb.targetEl;
        box.inst.targetWithin = bb.targetUp.contains(el);

        /* The scroll position held in the page state for this key. */
        box.scrollY = box.scrollAsked = bb.state.scroll(key);
        box.scrollX = box.askedX = bb.state.scrollX(key);
        box.askedOrigin = bb.state.scrollOrigin(key);
        children(el, box, scope, key);

        if (MediaEvents.isMedia(el)) {
            bb.state.mediaBox(box, false);
        }
        if (box.tag.equals("svg")) {
            SvgFixup.svgSplit(box);
        }

        if (box.tag.equals("select")) {
            collectOptions(box);
        }

        if (box.tag.equals("textarea")) {
            /* A textarea's content is its default value, used when no value
            was set otherwise. */
            defaultValue(box, el);

            /* The content is the value, not text for the paint. */
            box.kids.clear();
        }

        return box;
    }

    /**
     * Decide the box's top-layer membership, record the fullscreen answer, and
     * give a box in the top layer its backdrop. Returns false when the box is
     * hidden, such as a closed dialog.
     */
    boolean topLayer(Box box, Element el, String key) {
        int top = topNames(box, el, key);

        if (top == TOP) {
            box.backdropBox = bb.backdrop(box);
        }

        return top != HIDDEN;
    }

    /**
     * The box's top-layer verdict: shown in flow, in the top layer, or
     * hidden. Adds no backdrop.
     */
    private int topNames(Box box, Element el, String key) {
        boolean dialog = box.tag.equals("dialog");
        boolean popover = box.attrs.containsKey("popover");
        boolean full = bb.state.fullscreen(el);

        box.inst.fullscreen = full;

        /* Neither dialog nor popover: only fullscreen can put it in the top layer. */
        if (!dialog && !popover) {
            if (!full) {
                return SHOWN;
            }

            return bb.state.topLayerKind(el, key) != null ? TOP : bb.state.inTopLayer(el) ? HIDDEN : SHOWN;
        }

        String kind = bb.state.topLayerKind(el, key);

        if (kind != null) {
            box.inst.modal = kind.equals("modal");
            box.inst.popoverOpen = kind.equals("popover");

            /* A dialog in the top layer is open. */
            if (dialog) {
                box.attrs.put("open", "");
            }

            return TOP;
        }

        if (!dialog || bb.state.inTopLayer(el)) {
            return HIDDEN;
        }

        /* A dialog not in the top layer takes its open state from the page
        state, else from its open attribute. */
        Object o = bb.state.pageState(key).get("open");
        boolean open = o instanceof Boolean flag ? flag : box.attrs.containsKey("open");

        if (open) {
            box.attrs.put("open", "");
        } else {
            box.attrs.remove("open");
        }

        return open ? SHOWN : HIDDEN;
    }

    /**
     * Re-name a kept box: recompute its attributes, values, classes, form
     * flags and top-layer state. False means the box is hidden, as in
     * {@link #topLayer}.
     */
    boolean names(Box box) {
        Element el = box.source;

        box.attrs.clear();
        box.values.clear();
        box.classes.clear();
        box.inst.fullscreen = box.inst.popoverOpen = box.inst.modal = false;
        attributes(compile(el), box, box.inst.scope, el);

        if (el.plain()) {
            plainControl(box, el);
        }

        if (box.tag.equals("textarea")) {
            defaultValue(box, el);
        }

        if (bb.formStatesRead) {
            box.inst.formFlags = FormStates.concerns(el.tag()) ? formFlags(box, el) : 512;
        }

        if (MediaEvents.isMedia(el)) {
            bb.state.mediaBox(box, false);
        }

        /* A root box whose key does not start with @ takes the host's classes. */
        if (box.inst.root && !box.key.startsWith("@")) {
            bb.hostClasses(box);
        }

        return topNames(box, el, box.key) != HIDDEN;
    }

    /**
     * Supply the initial value a textarea brings as content where no value
     * was set (see {@link #element}).
     */
    private static void defaultValue(Box box, Element el) {
        if (!box.values.containsKey("value")) {
            box.values.put("value", el.textContent());
        }
    }

    /**
     * The first child that is an element tagged {@code summary}, or null.
     */
    static Node firstSummary(List<Node> nodes) {
        for (Node n : nodes) {
            if (n instanceof Element e && e.tag().equals("summary")) {
                return n;
            }
        }

        return null;
    }

    void attributes(Compiled c, Box box, Scope scope, Element el) {
        /* Record the reads behind the attributes and classes. */
        open();
        box.from = bb.source();

        for (Map.Entry<String, Template> attr : c.attrs.entrySet()) {
            Template template = attr.getValue();

            Object value;

            try {
                value = template.eval(scope);
            } catch (RuntimeException e) {
                throw new ViewException(
                        "Attribute " + attr.getKey() + ": " + e.getMessage(), el.line(), e
                );
            }

            box.values.put(attr.getKey(), value);

            /* Null and false leave the attribute out; true writes it empty,
            and a live ref writes its current sample. */
            if (value != null && !Boolean.FALSE.equals(value)) {
                box.attrs.put(
                        attr.getKey(),
                        Boolean.TRUE.equals(value) ? "" : value instanceof LiveRef live ? live.sample() : Expr.text(value)
                );
            }
        }

        box.inst.id = box.attrs.get("id");

        String cls = box.attrs.get("class");

        box.inst.classesFrozen = null;

        if (cls != null) {
            for (String part : CssWords.splitSpaces(cls.trim())) {
                if (!part.isEmpty()) {
                    box.classes.add(part);
                }
            }
        }

        /* Then conditional classes. */
        for (Map.Entry<String, Expr> cond : c.classIf.entrySet()) {
            if (test(cond.getValue(), scope, el)) {
                box.classes.add(cond.getKey());
            }
        }

        box.inst.valueReads = close();

        /* A details element takes its open state from the page state, else from its open attribute. */
        if (box.tag.equals("details")) {
            Object o = bb.state.pageState(box.key).get("open");
            boolean open = o instanceof Boolean flag ? flag : box.attrs.containsKey("open");

            if (open) {
                box.attrs.put("open", "");
            } else {
                box.attrs.remove("open");
            }
        }

        /* An image takes the srcset candidate chosen for the current media. */
        if (box.tag.equals("img")) {
            SrcSet.Chosen chosen = SrcSet.choose(el, bb.state.media());

            if (chosen != null) {
                box.attrs.put("src", chosen.url());
                box.srcDensity = (float) chosen.density();
                box.srcPicked = true;
            }

            /* A lazy image still held back gets no source yet. */
            if (bb.state.lazyHeld(el)) {
                box.attrs.remove("src");
            }
        }
    }

    /**
     * Expand a template element's flat children: text runs become text boxes,
     * elements go through their if/else chains, each loops, virtual ranges and
     * keying.
     *
     * @param el The element being expanded.
     * @param parent The expanded box for the element.
     * @param scope The scope the children are expanded in.
     * @param key The key of the parent box.
     */
    void children(Element el, Box parent, Scope scope, String key) {
        if (el.framed()) {
            /* A framed element stays a leaf. */
            return;
        }

        List<Node> nodes = el.flatChildren();

        /* A closed details keeps only its first summary. */
        Node summary = el.tag().equals("details") && !parent.attrs.containsKey("open") ? firstSummary(nodes) : null;

        /* A details without its own summary gets a default one, placed
        through the ordinary child path. */
        if (el.tag().equals("details") && firstSummary(nodes) == null) {
            Element made = el.defaultSummary();

            placeKid(made, compile(made), parent, scope, key + "/::summary", false);
        }

        /* The running if/else chain: null outside a chain, else whether an
        earlier branch of it was shown. */
        Boolean chain = null;

        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);

            if (el.tag().equals("details") && !parent.attrs.containsKey("open") && node != summary) {
                continue;
            }

            if (node instanceof Text text) {
                /* A node with content other than whitespace ends the chain. */
                if (!text.text().isBlank()) {
                    chain = null;
                }

                /* The pieces are kept when any of them is a live ref, so the
                text can be rebuilt from fresh samples. */
                List<Object> parts = null;
                String value;

                /* One read set for all of the run's pieces together. */
                open();
                Template template;
                try {
                    /* Skipped tags and plain elements take their text verbatim. */
                    template = texts.computeIfAbsent(text, t -> BoxBuilder.SKIPPED.contains(el.tag()) || el.plain() ? Template.literal(t.text()) : Template.parse(t.text()));

                    if (template.isConstant()) {
                        value = template.text(scope);
                    } else {
                        /* Live refs are sampled into the shown text. */
                        List<Object> pieces = template.pieces(scope, v -> v instanceof LiveRef);
                        StringBuilder shown = new StringBuilder();

                        for (Object piece : pieces) {
                            if (piece instanceof LiveRef live) {
                                shown.append(live.sample());
                                parts = pieces;
                            } else {
                                shown.append(piece);
                            }
                        }

                        value = shown.toString();
                    }
                } catch (RuntimeException e) {
                    close();
                    throw new ViewException(e.getMessage(), text.line(), e);
                }

                Box box = new Box(Box.Kind.TEXT, "#text", key + (serialKeys ?
                        "/n" + text.serial() : "/#" + i), null);

                bb.boxesMade++;
                box.inst.valueReads = close();
                box.inst.textTemplate = template;
                box.text = value;
                box.inst.scope = scope;

                if (parts != null) {
                    box.inst.liveText = template;
                    box.inst.liveParts = List.copyOf(parts);
                }

                parent.add(box);
            } else if (node instanceof Element child) {
                if (!child.plain() && child.has("virtual") && !child.has("each")) {
                    throw new ViewException("virtual needs each on the same element", child.line());
                }

                Compiled c = compile(child);
                String base = key + (serialKeys ? "/n" + child.serial() : "/" + child.tag() + i);
                boolean tested = false;

                if (!c.isElse && (c.test == null || !followedByElse(nodes, i))) {
                    /* An if without a following else is not part of a chain;
                    a skipped tag, passed over by the look-ahead, leaves it as it is. */
                    if (!BoxBuilder.SKIPPED.contains(child.tag())) {
                        chain = null;
                    }
                } else {
                    if (c.isElse && chain == null) {
                        throw new ViewException("else needs an element with if right before it", child.line());
                    }
                    if (c.each != null && !c.isElse) {
                        throw new ViewException("An element with each can't be followed by else", child.line());
                    }

                    /* Decide the branch here, recording its reads on the parent. */
                    open();
                    boolean show = c.isElse ? !chain && (c.test == null || test(c.test, scope, child)) : test(c.test, scope, child);

                    shape(parent, close());

                    chain = c.isElse && c.test == null ? null : (c.isElse && chain) || show;

                    if (!show) {
                        continue;
                    }

                    tested = true;
                }

                if (c.each != null) {
                    /* The reads of the list go on the parent's shape. */
                    open();
                    Object list = eval(c.each.list, scope, child);
                    shape(parent, close());

                    List<?> items = list instanceof Iterable<?> iterable ? toList(iterable) : List.of();
                    int first = 0;
                    int last = items.size();
                    float rowHeight = child.has("virtual") ? parseFloat(child.attr("virtual")) : 0;

                    if (rowHeight > 0) {
                        int[] range = visibleRange(parent, base, rowHeight, items.size());

                        first = range[0];
                        last = range[1];

                        /* A top spacer stands in for the rows before the range. */
                        placeSpacer(parent, spacer(base + "~top", first * rowHeight));
                    }

                    Set<String> seen = c.key != null ? new HashSet<>() : null;

                    for (int j = first; j < last; j++) {
                        /* Each item gets its own child scope. */
                        Scope inner = scope.child().with(c.each.var, items.get(j));

                        if (c.each.indexVar != null) {
                            inner.with(c.each.indexVar, j);
                        }

                        open();
                        String itemKey = c.key != null ? keyOf(c.key, inner, child) : String.valueOf(j);

                        shape(parent, close());

                        /* A duplicate key is made unique with the index. */
                        if (seen != null && !seen.add(itemKey)) {
                            itemKey += "#" + j;
                        }

                        String itemBoxKey = base + "[" + itemKey + "]";

                        /* While the construction pass is making, decide whether
                        this item's kept subtree still holds. */
                        if (bb.constructionPass.making()) {
                            keepItem(itemBoxKey, c.each.var, items.get(j), j);
                        }

                        int before = parent.kids.size();

                        placeKid(child, c, parent, inner, itemBoxKey, tested);

                        /* The boxes record which item index made them. */
                        for (int b = before; b < parent.kids.size(); b++) {
                            parent.kids.get(b).inst.eachIndex = j;
                        }
                    }

                    if (rowHeight > 0) {
                        /* The bottom spacer stands in for the rows after the range. */
                        placeSpacer(parent, spacer(base + "~bottom", (items.size() - last) * rowHeight));
                    }
                } else {
                    placeKid(child, c, parent, scope, base, tested);
                }
            }
        }

        /* The content slot goes in once the children are expanded. */
        if (bb.detailsContent && el.tag().equals("details") && parent.attrs.containsKey("open")) {
            slotDetails(parent);
        }
    }

    /**
     * Place a child in the parent's expansion, keeping the construction
     * pass's subtree where it still holds.
     *
     * @param child The child element.
     * @param c The child element compiled for expansion.
     * @param parent Parent expanded box.
     * @param scope The scope the child is expanded in.
     * @param key The key of the child box.
     * @param tested Whether the child's test has already passed.
     */
    private void placeKid(Element child, Compiled c, Box parent, Scope scope, String key, boolean tested) {
        /* While the construction pass is making, the test is decided before
        asking it to keep the child. */
        if (bb.constructionPass.making()) {
            if (!tested && c.test != null) {
                open();
                boolean shown = test(c.test, scope, child);
                shape(parent, close());

                if (!shown) {
                    return;
                }

                tested = true;
            }

            if (bb.constructionPass.keep(child, parent, key)) {
                return;
            }
        }

        place(child, parent, scope, key, tested);
    }

    /**
     * Release one item's kept subtree when it no longer matches: a different
     * index, no scope, a different item, or motion under its key.
     */
    private void keepItem(String key, String var, Object item, int j) {
        Box old = bb.constructionPass.keptAt(key);
        Instance was = old != null ? old.inst : kept == null ? null : kept.get(key);

        if (was != null && (was.eachIndex != j || was.scope == null || !sameItem(was.scope.lookup(var), item) || moving(key))) {
            bb.constructionPass.releaseBelow(key);

            if (old != null && kept != null) {
                /* The released instance stays available for reuse by key. */
                kept.putIfAbsent(key, old.inst);
            }
        }
    }

    /**
     * Move an open {@code details}' content, all but its first summary, into a
     * {@code ::details-content} slot box.
     */
    void slotDetails(Box details) {
        Box slot = new Box(Box.Kind.ELEMENT, "::details-content", details.key + "/::details-content", null);

        slot.inst.scope = details.inst.scope;
        slot.detailsSlot = true;

        boolean seen = false;
        List<Box> keep = new ArrayList<>();

        for (Box k : details.kids) {
            if (!seen && k.kind == Box.Kind.ELEMENT && k.tag.equals("summary")) {
                seen = true;
                keep.add(k);
            } else {
                slot.add(k);
            }
        }

        details.kids.clear();
        details.kids.addAll(keep);
        details.add(slot);
    }

    /**
     * Is the node at {@code at} followed by an element with {@code else},
     * passing over blank text and skipped tags? Text with content ends the
     * search.
     */
    static boolean followedByElse(List<Node> nodes, int at) {
        for (int j = at + 1; j < nodes.size(); j++) {
            if (nodes.get(j) instanceof Text text) {
                if (!text.text().isBlank()) {
                    return false;
                }
            } else if (nodes.get(j) instanceof Element next && !BoxBuilder.SKIPPED.contains(next.tag())) {
                return !next.plain() && next.has("else");
            }
        }

        return false;
    }

    /** The scroller and viewport a virtual list's range was chosen against. */
    private record Chosen(Box parent, String scroller, float[] viewport) {}

    private final Map<String, Chosen> chosen = new HashMap<>();

    /** True when a virtual list's scroller or viewport differs from what its range was chosen against; entries for boxes no longer indexed are dropped. */
    public boolean virtualStale() {
        boolean stale = false;
        Iterator<Chosen> it = chosen.values().iterator();

        while (it.hasNext()) {
            Chosen c = it.next();

            if (!bb.state.indexed(c.parent())) {
                it.remove();
                continue;
            }

            stale |= differs(c, scrollerKey(c.parent()));
        }

        return stale;
    }

    private boolean differs(Chosen c, String now) {
        if (!Objects.equals(c.scroller(), now)) {
            return true;
        }

        if (now == null) {
            return false;
        }

        float[] v = bb.state.viewport(now);
        return Math.abs(v[0] - c.viewport()[0]) > 0.01f || Math.abs(v[1] - c.viewport()[1]) > 0.01f;
    }

    /** The key of the nearest box, this one or an ancestor, that has a viewport, or null. */
    private String scrollerKey(Box from) {
        for (Box p = from; p != null; p = p.parent) {
            if (bb.state.viewport(p.key) != null) {
                return p.key;
            }
        }

        return null;
    }

    /**
     * The item range a virtual list builds: the visible band plus one band
     * above and below. Without a scroller viewport, the first
     * {@link #FIRST_BUILD} items.
     */
    int[] visibleRange(Box parent, String base, float rowHeight, int count) {
        String scroller = scrollerKey(parent);
        float[] viewport = scroller == null ? null : bb.state.viewport(scroller);

        chosen.put(base, new Chosen(parent, scroller, viewport));

        if (viewport == null) {
            return new int[] {0, Math.min(count, FIRST_BUILD)};
        }

        /* The list's offset within the scroller, measured at its top spacer. */
        float top = bb.state.offsetInScroll(base + "~top");

        int first = (int) Math.floor((viewport[0] - viewport[1] - top) / rowHeight);
        int last = (int) Math.ceil((viewport[0] + 2 * viewport[1] - top) / rowHeight);
        first = Math.max(0, Math.min(first, count));

        return new int[] {first, Math.max(first, Math.min(count, last))};
    }

    /** Place a spacer as a child and let the parent's instance adopt it. */
    private static void placeSpacer(Box parent, Box spacer) {
        parent.add(spacer);
        parent.inst.adopt(spacer.inst);
    }

    /** A virtualization spacer: one block of the given height. */
    static Box spacer(String key, float height) {
        Box box = new Box(Box.Kind.ELEMENT, "div", key, null);

        box.attrs.put(
                "style",
                "display: block; flex-shrink: 0; height: " + height + "px"
        );

        /* A spacer stands in for rows, never real content. */
        box.attrs.put("aria-hidden", "true");

        return box;
    }

    /** A row height from the virtual attribute, tolerating a px suffix; 0 when it does not parse. */
    static float parseFloat(String s) {
        return Numbers.floatOr(s.trim().replace("px", ""), 0.0f);
    }

    void place(Element el, Box parent, Scope scope, String key, boolean tested) {
        if (el.tag().equals("template")) {
            /* A plain template is not rendered unless it belongs to a shadow host. */
            if (el.plain() && el.shadowHost() == null) {
                return;
            }

            Compiled c = compile(el);

            if (!tested && c.test != null) {
                open();
                boolean shown = test(c.test, scope, el);
                shape(parent, close());

                if (!shown) {
                    return;
                }
            }

            Scope inner = withState(c, scope, key, el);

            /* A form template expands the generated form parts instead of its own children. */
            Element parts = el;

            if (c.form != null) {
                open();
                parts = formParts(c, inner, el);
                shape(parent, close());
            }

            children(parts, parent, inner, key);
        } else {
            Box box = element(el, scope, key, parent, tested);

            if (box != null) {
                parent.add(box);
                parent.inst.adopt(box.inst);
            }
        }
    }

    /** The generated parts for a template with {@code form="path"}. */
    Element formParts(Compiled c, Scope scope, Element el) {
        String path = el.attr("form").trim();

        if (!FORM_PATH.matcher(path).matches()) {
            throw new ViewException(
                    "form takes the path to a FormModel in the model, such as form=\"output\"", el.line());
        }

        Object found = eval(c.form, scope, el);

        Form form = found instanceof Map<?, ?> frozen && frozen.get("form") instanceof Form f ? f : null;

        if (form == null) {
            throw new ViewException("form=\"" + path + "\" does not read a FormModel", el.line());
        }

        /* The cached parts are dropped all at once when too many forms are held. */
        if (forms.size() > 64) {
            forms.clear();
        }

        return forms.computeIfAbsent(form, f -> new HashMap<>()).computeIfAbsent(path, p -> FormRenderer.parts(form, p));
    }

    /**
     * Seed a compiled element's declared state and return a scope over it. A
     * name the page state already holds is left as it is; only missing names
     * are evaluated.
     *
     * @param c The compiled element.
     * @param scope The enclosing scope.
     * @param key The key of the box.
     * @param el The element, for error positions.
     * @return The scope with the declared state in it.
     */
    Scope withState(Compiled c, Scope scope, String key, Element el) {
        if (c.state.isEmpty()) {
            return scope;
        }

        Map<String, Object> values = bb.state.pageState(key);

        if (scope.holds(values)) {
            return scope;
        }

        Scope inner = scope.child(values);

        for (Expr.Binding b : c.state) {
            if (!values.containsKey(b.name())) {
                values.put(b.name(), evalOnce(b.value(), inner, el));
            }
        }

        return inner;
    }

    /**
     * The form state flags of {@code box}; live control state is consulted
     * only for plain elements.
     */
    int formFlags(Box box, Element el) {
        ControlStates cs = el.plain() ? bb.state.controls() : null;

        return FormStates.of(el, box.attrs::get, box.disabled(), cs);
    }

    /**
     * Reflect a plain control's live state: disabled from a disabled
     * fieldset, a dirty value, and the checked state of checkboxes and
     * radios. Changes the box's attrs and values only.
     */
    void plainControl(Box box, Element el) {
        String tag = el.tag();

        if (!tag.equals("input") && !tag.equals("textarea") && !tag.equals("select") && !tag.equals("button")) {
            return;
        }

        /* A disabled attribute already present is left as it is. */
        if (FormEntries.inDisabledFieldset(el)) {
            box.attrs.putIfAbsent("disabled", "");
        }

        ControlStates cs = bb.state.controls();

        if (cs == null) {
            return;
        }

        if (tag.equals("textarea")) {
            /* A dirty textarea shows its edited value. */
            String v = cs.dirtyValue(el);

            if (v != null) {
                box.values.put("value", v);
            }
        } else if (tag.equals("input")) {
            String type = FormEntries.type(el);

            if (type.equals("checkbox") || type.equals("radio")) {
                if (cs.checked(el)) {
                    box.attrs.put("checked", "");
                } else {
                    box.attrs.remove("checked");
                }
            } else if (type.equals("file") || type.equals("submit") || type.equals("reset") || type.equals("button") || type.equals("image")) {
                /* File and button inputs keep their authored value. */
            } else {
                /* A dirty text-like input shows its edited value. */
                String v = cs.dirtyValue(el);

                if (v != null) {
                    box.attrs.put("value", v);
                    box.values.put("value", v);
                }
            }
        }
    }

    /**
     * Collect a {@code select}'s options and groups and its current value,
     * then clear its children.
     *
     * @param select The select box.
     */
    void collectOptions(Box select) {
        List<BoxBuilder.Option> options = new ArrayList<>();
        List<BoxBuilder.Group> groups = new ArrayList<>();
        List<Box> boxes = new ArrayList<>();
        List<Box> groupBoxes = new ArrayList<>();

        for (Box kid : select.kids) {
            if (kid.kind != Box.Kind.ELEMENT) {
                continue;
            }

            if (kid.tag.equals("option")) {
                boxes.add(kid);
            } else if (kid.tag.equals("optgroup")) {
                groups.add(new BoxBuilder.Group(boxes.size(), kid.attrs.getOrDefault("label", ""), kid.disabled()));
                groupBoxes.add(kid);

                for (Box inner : kid.kids) {
                    if (inner.kind == Box.Kind.ELEMENT && inner.tag.equals("option")) {
                        boxes.add(inner);
                    }
                }
            }
        }

        /* A plain select takes its selection from the live control state when
        its options line up with the boxes. */
        ControlStates cs = select.source != null && select.source.plain() ? bb.state.controls() : null;

        List<Element> els = cs == null ? null : ControlStates.options(select.source);
        BitSet chosen = cs != null && els.size() == boxes.size() ? cs.selected(select.source) : null;
        String selected = chosen != null ? null : select.attrs.get("value");

        for (int i = 0; i < boxes.size(); i++) {
            Box kid = boxes.get(i);

            /* The label is the option's text, with whitespace squeezed. */
            String label = kid.source.textContent().isBlank() ? "" : textOf(kid).trim();
            String value = kid.attrs.getOrDefault("value", label);
            boolean on = chosen != null ? chosen.get(i) : kid.attrs.containsKey("selected");

            kid.inst.selected = on;

            /* An own disabled, or an enclosing optgroup disabled, disables the
            option. */
            boolean off = kid.disabled() || (kid.parent != null && kid.parent.tag.equals("optgroup") && kid.parent.disabled());

            options.add(new BoxBuilder.Option(value, label, off, on, kid.parent != null && kid.parent.tag.equals("optgroup")));

            if (selected == null && on) {
                selected = value;
            }
        }

        /* Without live state, a selected option or a value, the first
        option's value is selected, unless the select has a label. */
        if (chosen == null && selected == null && !options.isEmpty() && !select.attrs.containsKey("label")) {
            selected = options.get(0).value();
        }

        select.values.put("options", options);
        select.values.put("optgroups", groups);

        select.listSources = new ListLooks.Sources(boxes, groupBoxes);
        select.listModel = null;
        select.attrs.put("value", selected == null ? "" : selected);
        select.kids.clear();
    }

    /** A box's text, its descendants' text joined with whitespace squeezed. */
    static String textOf(Box box) {
        StringBuilder out = new StringBuilder();

        for (Box kid : box.kids) {
            out.append(kid.kind == Box.Kind.TEXT ? kid.text : textOf(kid));
        }

        return CssWords.squeeze(out.toString(), " \t\n\u000b\f\r", " ");
    }

    /**
     * Is something moving at {@code keyPrefix} or under it?
     *
     * @param keyPrefix The key to check.
     * @return Whether the page's motion reports movement there.
     */
    boolean moving(String keyPrefix) {
        Motion motion = bb.state.motion();

        return motion != null && motion.moving(keyPrefix);
    }

    /** Begin recording a read set; a no-op when reads are not recorded. */
    void open() {
        if (bb.sites != null) {
            bb.sites.begin();
        }
    }

    /** End the recording, yielding the recorded reads, or null when recording is off. */
    String[] close() {
        return bb.sites == null ? null : bb.sites.end();
    }

    /**
     * Add reads to the parent's shape reads. Nothing happens when there are
     * no reads or no parent.
     */
    static void shape(Box parent, String[] reads) {
        if (reads == null || parent == null) {
            return;
        }

        if (parent.inst().shapeReads == null) {
            parent.inst.shapeReads = new ArrayList<>(reads.length);
        }

        Collections.addAll(parent.inst().shapeReads, reads);
    }

    /**
     * Whether two each items are the same item for a kept subtree: the same
     * object, or of the same class and equal; frozen items compare by hash.
     */
    static boolean sameItem(Object first, Object second) {
        if (first == second) {
            return true;
        }

        if (first == null || second == null || first.getClass() != second.getClass()) {
            return false;
        }

        if (first instanceof Frozen frozenFirst) {
            return frozenFirst.hash() == ((Frozen) second).hash();
        }

        return first.equals(second);
    }

    Compiled compile(Element el) {
        return compiled.computeIfAbsent(el, e -> {
            if (e.plain()) {
                Map<String, Template> attrs = new LinkedHashMap<>();

                for (Map.Entry<String, String> attr : e.attrs().entrySet()) {
                    /* Plain elements take their attributes verbatim. */
                    attrs.put(attr.getKey(), Template.literal(attr.getValue()));
                }

                return new Compiled(null, false, null, null, List.of(), attrs, Map.of(), Map.of(), null, null);
            }

            try {
                Expr test = e.has("if") ? Expr.parse(e.attr("if")) : null;
                Each each = e.has("each") ? each(e.attr("each")) : null;
                Template key = e.has("key") ? Template.parse(e.attr("key")) : null;
                List<Expr.Binding> declared = e.has("state") ? Expr.parseBindings(e.attr("state")) : List.of();
                boolean formTemplate = e.tag().equals("template") && e.has("form");
                Expr form = formTemplate ? Expr.parse(e.attr("form")) : null;
                Map<String, Template> attrs = new LinkedHashMap<>();
                Map<String, Expr> classIf = new LinkedHashMap<>();
                Map<String, Expr.Call> events = new LinkedHashMap<>();

                for (Map.Entry<String, String> attr : e.attrs().entrySet()) {
                    String name = attr.getKey();

                    if (BoxBuilder.SYNTAX.contains(name) || formTemplate && name.equals("form")) {
                        continue;
                    }

                    if (name.startsWith("class:")) {
                        classIf.put(name.substring(6), Expr.parse(attr.getValue()));
                    } else if (BoxBuilder.EVENTS.contains(name)) {
                        events.put(name, Expr.parseCall(attr.getValue()));
                    } else {
                        attrs.put(name, e.plain() ? Template.literal(attr.getValue()) : Template.parse(attr.getValue()));
                    }
                }

                /* A bind attribute generates the shown attribute from its path. */
                Binds.Path bind = null;

                if (e.has("bind")) {
                    bind = Binds.Path.parse(e.attr("bind"));

                    if (!BINDABLE.contains(e.tag())) {
                        throw new IllegalArgumentException(
                                "bind belongs on an input, select or textarea, not on <" + e.tag() + ">"
                        );
                    }

                    String type = e.has("type") ? e.attr("type").toLowerCase() : "text";

                    if (type.equals("radio")) {
                        /* Each radio has its own value, so one binding cannot serve them. */
                        throw new IllegalArgumentException("bind does not take radio buttons; use onchange");
                    }

                    String shown = type.equals("checkbox") ? "checked" : "value";

                    /* An authored attribute wins over the generated one. */
                    if (!e.has(shown)) {
                        attrs.put(
                                shown,
                                Template.parse("{" + bind.text() + "}")
                        );
                    }
                }

                return new Compiled(
                        test, e.has("else"), each, key, declared, attrs, classIf, events, bind, form
                );
            } catch (IllegalArgumentException ex) {
                throw new ViewException(ex.getMessage(), e.line(), ex);
            }
        });
    }

    /**
     * Parse an {@code each} expression ({@code item in expr} or
     * {@code item, index in expr}).
     *
     * @param src The {@code each} source expression.
     * @return The parsed {@code each}.
     */
    static Each each(String src) {
        int in = src.indexOf(" in ");

        if (in < 0) {
            throw new IllegalArgumentException("each needs 'item in list' or 'item, index in list'");
        }

        String[] names = src.substring(0, in).split(",");

        return new Each(names[0].trim(), names.length > 1 ? names[1].trim() : null, Expr.parse(src.substring(in + 4)));
    }

    /** Evaluate {@code expr}, and raise any failure as a positioned view error. */
    Object eval(Expr expr, Scope scope, Element el) {
        try {
            return expr.eval(scope);
        } catch (RuntimeException e) {
            throw new ViewException(e.getMessage(), el.line(), e);
        }
    }

    /**
     * Evaluate {@code expr} for truthiness, raising any failure as a
     * positioned view error.
     *
     * @param expr The test expression.
     * @return The truth value.
     */
    boolean test(Expr expr, Scope scope, Element el) {
        try {
            return Expr.truthy(expr.eval(scope));
        } catch (RuntimeException e) {
            throw new ViewException(e.getMessage(), el.line(), e);
        }
    }

    /** Evaluate a key template to text, raising any failure as a positioned view error. */
    String keyOf(Template key, Scope scope, Element el) {
        try {
            return key.text(scope);
        } catch (RuntimeException e) {
            throw new ViewException(e.getMessage(), el.line(), e);
        }
    }

    /** Evaluate a declared state's initial value, raising any failure as a positioned view error. */
    static Object evalOnce(Expr expr, Scope scope, Element el) {
        try {
            return expr.eval(scope);
        } catch (RuntimeException e) {
            throw new ViewException(e.getMessage(), el.line(), e);
        }
    }

    /**
     * A list of the iterable's items: a list as it is, any other iterable
     * copied in iteration order.
     *
     * @param iterable The result of an each expression.
     * @return The items to iterate.
     */
    static List<?> toList(Iterable<?> iterable) {
        if (iterable instanceof List<?> list) {
            return list;
        }

        List<Object> out = new ArrayList<>();

        for (Object item : iterable) {
            out.add(item);
        }

        return out;
    }
}
