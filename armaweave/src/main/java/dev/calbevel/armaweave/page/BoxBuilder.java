/*
 * Builds styled box trees from parsed element trees, reading the interaction and environment state
 * that an embedder supplies through State. The constructor scans the stylesheet once and records
 * which costly features it uses (form states, :has, generating pseudo-elements, markers, scroll
 * parts, container queries, media states), so that later passes can skip work the sheet never
 * needs. build and buildDetached read the media first (checkMedia), bump the container generation
 * and start the counters, expand the template through Expansion, then style() runs StyleRecalc and
 * BoxConstruction under the :has watch. lookup and compute supply element styles: matching and
 * cascade are wrapped with container lookups, nested-document viewports and phase timing, and
 * results are shared through StyleCache unless they read a viewport that has since changed. The
 * helper objects created in the field initializers all receive this builder and work through its
 * shared fields and counters.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.Phases;
import dev.calbevel.armaweave.ViewException;
import dev.calbevel.armaweave.bind.Scope;
import dev.calbevel.armaweave.css.ContainerQuery;
import dev.calbevel.armaweave.css.Content;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Media;
import dev.calbevel.armaweave.css.Numbers;
import dev.calbevel.armaweave.css.Position;
import dev.calbevel.armaweave.css.Properties;
import dev.calbevel.armaweave.css.PseudoRules;
import dev.calbevel.armaweave.css.Selectable;
import dev.calbevel.armaweave.css.Selector;
import dev.calbevel.armaweave.css.Slots;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.StyleCheck;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.css.UnitContext;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.text.FontSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Turns parsed element trees into styled boxes: expansion, cascade and box
 * construction.
 */
public final class BoxBuilder {

    /** The interaction and environment state the cascade reads. */
    public interface State {
        /** The key of the hovered element. */
        String hoverKey();
        /** The key of the focused element. */
        String focusKey();
        /** The key of the active element. */
        String activeKey();
        /** A named scroller's vertical offset in pixels. */
        float scroll(String container);
        /** A scroller's horizontal offset in pixels. */
        default float scrollX(String container) {
            // Every scroller reports no horizontal offset unless the embedder overrides this.
            return 0;
        }
        /** A scroller's origin position; NaN when unknown. */
        default float scrollOrigin(String container) {
            // NaN lets callers tell an unknown origin apart from a real position of zero.
            return Float.NaN;
        }
        /** A scroller's viewport size. */
        float[] viewport(String container);
        /** An element's offset inside its scroller. */
        float offsetInScroll(String key);
        /** Whether the box is indexed. */
        boolean indexed(Box box);
        /** The sizes viewport units resolve against; null means the media's. */
        default float[] unitViewport() {
            // Returning null makes unitViewport fall back to the media state's width and height.
            return null;
        }
        /** Reports a media element's box; {@code gone} when it left the tree. */
        default void mediaBox(Box box, boolean gone) {
        }
        /** Whether the element is rendered in the top layer. */
        default boolean inTopLayer(Element el) {
            return false;
        }
        /** The kind of top-layer entry the element has, or null. */
        default String topLayerKind(Element el, String key) {
            return null;
        }
        /** Whether the element is in fullscreen. */
        default boolean fullscreen(Element el) {
            return false;
        }
        /** The running animations, or null. */
        default Motion motion() {
            return null;
        }
        /** A user-set size for the keyed element, or null. */
        default float[] userSize(String key) {
            return null;
        }
        /** Whether a view transition is running. */
        default boolean viewTransitionActive() {
            return false;
        }
        /** The types of a running view transition. */
        default Set<String> viewTransitionTypes() {
            return Set.of();
        }
        /** A media element's playback state flags. */
        default int mediaFlags(Element el) {
            return 0;
        }
        /** Whether the element with this id is the current target. */
        default boolean targetCurrentId(String id) {
            return false;
        }
        /** Whether the keyed element is the current target. */
        default boolean targetCurrent(String key) {
            return false;
        }
        /** Whether the keyed scroller is at its end in {@code edge}'s direction. */
        default boolean scrollEnd(String key, String edge) {
            return false;
        }
        /** The form control states, or null. */
        default ControlStates controls() {
            return null;
        }

        /** The drag-and-drop state: dragged element's key, drop target's key. */
        String dragKey();
        String dropKey();

        /** {@code :focus-visible}: whether focus came from the keyboard. */
        boolean focusVisible();

        /** The media state the cascade matches against. */
        Media.State media();

        /** The classes an embedder puts on the document root. */
        default Set<String> rootClasses() {
            return Set.of();
        }

        /** Persisted state for the keyed page. */
        default Map<String, Object> pageState(String key) {
            // A fresh map is returned on each call, so callers that write into it keep nothing
            // between calls unless the embedder overrides this.
            return new HashMap<>();
        }

        /** Whether the element's lazy load is held back. */
        default boolean lazyHeld(Element el) {
            return false;
        }

        /** Whether the image at this source failed to load. */
        default boolean imageFailed(String src) {
            return false;
        }

        /** {@code :drop-target-after}: the hover is on the item's outer half. */
        boolean dropAfter();

    }

    /** A form control's option, with the state flags the cascade matches. */
    public record Option(String value, String label,
                         boolean disabled, boolean selected, boolean grouped) {
    }

    /** A form control's option group, starting at option {@code at}. */
    public record Group(int at, String label, boolean disabled) {
    }

    /** Tags that produce no boxes. */
    public static final Set<String> SKIPPED =
            Set.of("head", "script", "style", "link", "meta", "title", "base");

    /** Event-handler attributes. */
    public static final Set<String> EVENTS = Set.of(
            "onclick", "onauxclick", "ondblclick", "onchange", "oninput",
            "onsubmit", "oncontextmenu", "onmouseenter", "onmouseleave",
            "ondrop", "onmousedown", "onmousemove", "onmouseup", "onwheel");

    /** The empty stylesheet anonymous boxes cascade against. */
    static final StyleSheet EMPTY = new StyleSheet();

    /** Template directive names. */
    public static final Set<String> SYNTAX = Set.of(
            "if", "else", "each", "key", "virtual", "state", "bind");

    /**
     * The stylesheet every element is matched and cascaded against; anonymous boxes use EMPTY
     * instead.
     */
    final StyleSheet sheet;
    /** Whether the sheet has sibling-sensitive selectors. */
    final boolean siblingSensitive;
    /** Records {@code :has} verdicts; null when the sheet has no {@code :has}. */
    private final Selector.HasWatch hasWatch;

    /** A recorded {@code :has} verdict and the generation it was seen in. */
    record HasSeen(Object scopeAt, boolean result, long gen) {
    }

    /** A generation keying HasSeen. */
    long hasGen;

    /**
     * Keyed by identity, so two equal Element objects count as separate entries.
     */
    final Set<Element> styledNow = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Whether a recorded {@code :has} verdict read siblings. */
    boolean hasSiblingArgs;

    /** Whether a {@code :has} sits inside an nth-of selector. */
    private final boolean hasInNth;

    /** Whether the sheet styles ::details-content. */
    final boolean detailsContent;

    /** Whether the sheet has any generating pseudo-element rule. */
    final boolean hasPseudo;

    /** Whether no marker rule styles white-space or text-wrap. */
    final boolean markerSpaces;

    /** Whether the sheet uses scroll markers or scroll buttons. */
    final boolean scrollParts;

    /** The marker defaults the sheet's marker rules leave in place. */
    final String markerDefaults;

    /** Whether the sheet uses scroll markers or scroll target groups. */
    final boolean scrollMarkers;

    /** Whether any rule reads active-view-transition. */
    final boolean activeVtRules;

    /** Whether any rule reads a media element state pseudo-class. */
    final boolean mediaRules;

    /**
     * True only when the constructor found at least one rule whose selector text contains ":has(".
     */
    boolean watchesHas() {
        return hasWatch != null;
    }

    /**
     * Keyed by Box identity rather than equality.
     */
    final IdentityHashMap<Box, Object[]> pendingMarkers = new IdentityHashMap<>();

    /** The scroll button sides. */
    static final List<String> BUTTONS =
            List.of("block-start", "inline-start", "inline-end", "block-end");

    /** The sheet's generating selectors, bucketed by pseudo-element. */
    final PseudoSet pseudoAll;
    /**
     * Holds only ::before rules that set content, directly or under ::details-content::before;
     * pseudoAll holds every generating rule.
     */
    final PseudoSet pseudoBefore;
    final PseudoSet pseudoAfter;
    final PseudoSet pseudoLetter;
    final PseudoSet pseudoLine;

    /** Whether any rule targets ::first-letter / ::first-line. */
    final boolean hasFirstLetter;
    /**
     * Computed from the generating selectors, so a ::first-line rule without content still counts.
     */
    final boolean hasFirstLine;

    /**
     * Read at lookup and cascade time, so the embedder must keep it current before each build or
     * restyle.
     */
    final State state;

    /** Computed styles shared across boxes with identical style inputs. */
    final StyleCache styles = new StyleCache();

    /** Computed styles that used the viewport, keyed by the viewport seen. */
    private final Map<Style, Long> sized = new WeakHashMap<>();

    /** The sheet's container queries, each once. */
    final List<ContainerQuery> queries = new ArrayList<>();

    /** Whether any container units or queries need container tracking. */
    boolean containers;

    /** Whether the sheet or an inline style uses anchors. */
    boolean anchors;

    /** Whether any container query reads style. */
    final boolean styleQueries;

    /**
     * Replaced, not shared, when a builder adopts an older one, so the two builders never write
     * into the same map.
     */
    Map<String, float[]> measured = new HashMap<>();

    /**
     * Starts at 1 and is incremented by every build, buildDetached and recalc, so each pass can
     * tell its own container records from older ones.
     */
    int containerGen = 1;

    private FontSet fonts;

    /** Container lookups for container queries. */
    final ContainerQuery.Lookup finder = new ContainerQuery.Lookup() {
        @Override
        public float[] find(Selectable start, String name, boolean both) {
            return containerTracking.findContainer(start, name, both);
        }

        @Override
        public float[] findAxis(Selectable start, boolean height) {
            return containerTracking.findAxis(start, height);
        }

        @Override
        public Style styleOf(Selectable start, String name, boolean fromParent, boolean stylesOnly) {
            return containerTracking.containerStyle(start, name, fromParent, stylesOnly);
        }
    };

    /**
     * Matched as substrings after a colon, so "user-" covers every :user-* pseudo and "read-"
     * covers both :read-only and :read-write.
     */
    private static final String[] FORM_PSEUDOS = {
            "valid", "invalid", "user-", "required", "optional", "in-range",
            "out-of-range", "placeholder-shown", "read-", "default",
            "indeterminate",
    };

    public BoxBuilder(StyleSheet sheet, State state) {
        this.sheet = sheet;
        this.state = state;
        // Read once here; readsSiblings only returns this cached answer.
        this.siblingSensitive = sheet.siblingSensitive();
        // A plain text search over each selector: any rule containing a form pseudo sets
        // formStatesRead, and FormStates.dynamic decides whether that pseudo can change with live
        // input.
        for (StyleSheet.Rule r : sheet.rules()) {
            String text = r.selector().toString();
            for (String pseudo : FORM_PSEUDOS) {
                if (text.contains(":" + pseudo)) {
                    formStatesRead = true;
                    formStatesDynamic |= FormStates.dynamic(text);
                }
            }
        }
        // Only selectors with :has go on this list; an empty list means no watch is installed at
        // all.
        List<Selector> hasList = new ArrayList<>();
        for (StyleSheet.Rule r : sheet.rules()) {
            if (r.selector().toString().contains(":has(")) hasList.add(r.selector());
        }
        boolean inNth = false;
        // One :has inside an nth-of selector anywhere in the sheet turns off rebuildsInPlace for
        // the whole builder.
        for (Selector r : hasList) inNth |= CssWords.nthOfBeforeHas(r.toString());
        this.hasInNth = inNth;
        // The watch records a verdict only for Instances that have a box built from a source
        // element; verdicts are keyed by the test, so a repeated test overwrites its older verdict
        // and takes the current hasGen.
        this.hasWatch = hasList.isEmpty() ? null : (anchor, test, scopeAt, result) -> {
            if (!(anchor instanceof Instance i) || i.box == null || i.box.source == null) return;
            if (i.hasSeen == null) i.hasSeen = new HashMap<>();
            i.hasSeen.put(test, new HasSeen(scopeAt, result, hasGen));
            // scope bits 2 and 4: the verdict read siblings
            if ((test.scope() & 6) != 0) {
                hasSiblingArgs = true;
            }
        };
        // Collects the selectors of pseudo-element rules that can actually generate a box; rules
        // without a pseudo-element are skipped.
        List<Selector> pseudos = new ArrayList<>();
        for (StyleSheet.Rule r : sheet.rules()) {
            String pe = r.selector().pseudoElement();
            if (pe == null) continue;
            // ::before/::after only generate a box when a rule sets content
            boolean gen = !(pe.equals("before") || pe.equals("after"))
                    || r.declarations().containsKey("content")
                    || r.important().containsKey("content");
            if (gen) pseudos.add(r.selector());
        }
        this.pseudoAll = new PseudoSet(pseudos);
        this.pseudoBefore = new PseudoSet(boxRules(pseudos, "before"));
        this.pseudoAfter = new PseudoSet(boxRules(pseudos, "after"));
        this.pseudoLetter = new PseudoSet(boxRules(pseudos, "first-letter"));
        this.pseudoLine = new PseudoSet(boxRules(pseudos, "first-line"));
        // Set when any marker rule declares a white-space or text-wrap longhand or shorthand.
        boolean ws = false;
        int mk = 0;    // text-transform/unicode-bidi/font-variant set in the marker
        for (StyleSheet.Rule r : sheet.rules()) {
            if (!"marker".equals(r.selector().pseudoElement())) continue;
            for (String key : r.declarations().keySet()) {
                // Prefix tests catch the longhands too, so "white-space-collapse" counts as well
                // as "white-space".
                ws |= key.startsWith("white-space") || key.startsWith("text-wrap");
                if (key.equals("text-transform") || key.equals("all")) mk |= 1;
                if (key.equals("unicode-bidi") || key.equals("all")) mk |= 2;
                if (key.startsWith("font-variant") || key.equals("font") || key.equals("all")) mk |= 4;
            }
        }
        // True when no marker rule touches white-space or text-wrap.
        this.markerSpaces = !ws;
        // marker defaults only for the properties no marker rule sets
        this.markerDefaults =
                ((mk & 1) == 0 ? "text-transform: none; " : "")
                + ((mk & 2) == 0 ? "unicode-bidi: isolate; " : "")
                + ((mk & 4) == 0 ? "font-variant-numeric: tabular-nums; " : "");
        // Each of these flags is true when at least one generating selector names that
        // pseudo-element.
        boolean letter = false;
        for (Selector sel : pseudos) letter |= "first-letter".equals(sel.pseudoElement());
        this.hasFirstLetter = letter;
        boolean line = false;
        for (Selector sel : pseudos) line |= "first-line".equals(sel.pseudoElement());
        this.hasFirstLine = line;
        // a declared scroll target group counts as marker use
        boolean parts = false, markers = false;
        // Prefix tests cover every sub-part, so "scroll-marker-group" sets markers and every
        // scroll-button variant sets parts.
        for (Selector sel : pseudos) {
            String pe = sel.pseudoElement();
            markers |= pe.startsWith("scroll-marker");
            parts |= pe.startsWith("scroll-button");
        }
        // Only a declared value that is not a CSS-wide keyword counts, so "scroll-target-group:
        // inherit" does not turn markers on.
        for (StyleSheet.Rule r : sheet.rules()) {
            String group = r.declarations().get("scroll-target-group");
            markers |= group != null && !cssWide(group);
        }
        // Marker use also counts as scroll-part use, but button use alone does not set
        // scrollMarkers.
        this.scrollParts = parts || markers;
        this.scrollMarkers = markers;
        boolean vtState = false;
        for (StyleSheet.Rule r : sheet.rules()) {
            vtState |= r.selector().toString().contains("active-view-transition");
        }
        this.activeVtRules = vtState;
        // Decided from the sheet's invalidation dependencies, not from the selector text.
        this.mediaRules = readsMedia(sheet.invalidation());
        this.hasPseudo = !pseudos.isEmpty();
        // Any generating rule under ::details-content, including its ::before or ::after, sets
        // detailsContent.
        boolean slotRule = false;
        for (Selector sel : pseudos) {
            slotRule |= sel.pseudoElement().startsWith("details-content");
        }
        this.detailsContent = slotRule;
        // An identity set, so a ContainerQuery object shared by several rules is listed only once,
        // in first-seen rule order.
        Set<ContainerQuery> seen =
                Collections.newSetFromMap(new IdentityHashMap<>());
        for (StyleSheet.Rule r : sheet.rules()) {
            if (r.container() != null && seen.add(r.container())) {
                queries.add(r.container());
            }
        }
        // Container tracking also switches on later if an inline style uses container units; see
        // lookup.
        this.containers = !queries.isEmpty() || sheet.containerUnits();
        this.anchors = sheet.anchorUse();
        // True when any listed container query reads style rather than only size.
        boolean styleQueries = false;
        for (ContainerQuery q : queries) styleQueries |= q.readsStyle();
        this.styleQueries = styleQueries;
    }

    /** The rules targeting one pseudo-element name, directly or under ::details-content. */
    private static List<Selector> boxRules(List<Selector> pseudos, String name) {
        List<Selector> out = new ArrayList<>();
        for (Selector sel : pseudos) {
            String pe = sel.pseudoElement();
            if (pe.equals(name)
                    || pe.equals("details-content::" + name)) out.add(sel);
        }
        return out;
    }

    /** Whether the value is a CSS-wide keyword. */
    private static boolean cssWide(String value) {
        String v = value.trim().toLowerCase(Locale.ROOT);
        return v.equals("inherit") || v.equals("initial") || v.equals("unset")
                || v.equals("revert") || v.equals("revert-layer");
    }

    /**
     * Holds the viewport, container and font ratios that lengths resolve against; unitViewport and
     * compute retarget it.
     */
    final UnitContext units = new UnitContext();

    /** Where this tree's links resolve. */
    private Page.Source source;

    public void source(Page.Source source) {
        this.source = source;
    }

    Page.Source source() {
        return source;
    }

    /** Hands over the fonts; null clears them. */
    public void fonts(FontSet fonts) {
        this.fonts = fonts;
        units.fonts(fonts == null ? null : fonts::unitRatios);
    }

    /**
     * Shorthand without a pseudo-element, matched rules or animated values; it always matches
     * afresh.
     */
    Style compute(Selectable el, Style parent, StyleSheet sheet,
                  String inline, Media.State media) {
        return compute(el, parent, sheet, inline, media, null);
    }

    /** The element's matched rules; {@code how == 2} reuses stored ones. */
    private List<StyleSheet.Rule> matched(Box box, int how) {
        if (how == CASCADE && box.inst().matched != null) return box.inst().matched;
        return box.inst.matched = matchNow(box);
    }

    /** Match one element against the sheet, timed. */
    List<StyleSheet.Rule> matchNow(Box box) {
        ContainerQuery.Lookup outer = containers ? ContainerQuery.lookup(finder) : null;
        long phase = Phases.start();
        box.inst.readsContainer = false;
        try {
            // Matches with the nested document's light or dark media but with the current unit
            // viewport, unlike compute, which also swaps the viewport.
            return Style.match(box.inst,
                    sheet, frameMedia(box, media), null, units);
        } finally {
            Phases.add(Phases.MATCH, phase);
            // Restores whatever lookup an enclosing call had installed, so nested computes do not
            // leave this builder's finder behind.
            if (containers) ContainerQuery.lookup(outer);
        }
    }

    Style compute(Selectable el, Style parent, StyleSheet sheet, String inline,
                  Media.State media, String pseudo) {
        return compute(el, parent, sheet, inline, media, pseudo, null);
    }

    /** With the matched rules already in hand. */
    Style compute(Selectable el, Style parent, StyleSheet sheet, String inline,
                  Media.State media, String pseudo, List<StyleSheet.Rule> matched) {
        return compute(el, parent, sheet, inline, media, pseudo, matched, null);
    }

    /** The full entry: {@code animated} are animated property values. */
    Style compute(Selectable el, Style parent, StyleSheet sheet, String inline,
                  Media.State media, String pseudo, List<StyleSheet.Rule> matched,
                  Map<String, String> animated) {
        ContainerQuery.Lookup outer = containers ? ContainerQuery.lookup(finder) : null;
        // a nested document's units resolve against its own viewport
        float[] own = el instanceof Instance ei && ei.box != null
                ? embeddedViewport(ei.box) : null;
        if (own != null) {
            units.viewport(own[0], own[1]);
            media = frameMedia(((Instance) el).box, media);
        }
        // Every call is counted as a cascade, including calls made while a hidden subtree is being
        // styled; hiddenCascades counts those separately.
        cascades++;
        if (hidden > 0) hiddenCascades++;
        long phase = Phases.start();
        try {
            // When the rules come in already matched, only the cascade is timed, under Phases.CASCADE.
            if (matched == null) {
                matched = Style.match(el, sheet, media,
                        pseudo, units);
                // matching and cascading are timed apart
                Phases.add(Phases.MATCH, phase);
                phase = Phases.start();
            }
            return Style.compute(el, parent, sheet, inline, media, pseudo,
                    matched, units, animated);
        } finally {
            // Runs in finally, so the unit viewport and lookup are restored even when matching or
            // the cascade throws.
            Phases.add(Phases.CASCADE, phase);
            // restore the outer viewport
            if (own != null) unitViewport(media);
            if (containers) ContainerQuery.lookup(outer);
        }
    }

    /** The media state inside a nested document: its light/dark follows the host. */
    private static Media.State frameMedia(Box b, Media.State m) {
        Box up = b.parent;
        while (up != null) {
            // Boxes that are not an aw-document are climbed past; a box with no aw-document
            // ancestor keeps the outer media unchanged.
            if (!"aw-document".equals(up.tag)) { up = up.parent; continue; }
            Box host = up.parent;
            // A host without a style cannot decide a scheme, so the outer media is kept.
            if (host == null || host.style == null) return m;
            // color-scheme:normal on the host defers to the page root's scheme
            Box top = host;
            while (top.parent != null) top = top.parent;
            boolean normal = host.style.get("color-scheme").trim().equalsIgnoreCase("normal");
            boolean dark = normal && top.style != null
                    ? top.style.schemeDark() : host.style.schemeDark();
            return m.withLight(!dark);
        }
        return m;
    }

    /** The nested document's viewport from its host's size, or null outside one. */
    private static float[] embeddedViewport(Box b) {
        Box up = b.parent;
        while (up != null) {
            if (!"aw-document".equals(up.tag)) { up = up.parent; continue; }
            Box host = up.parent;
            if (host == null || host.style == null) return null;
            float w = host.style.width.unit() == Length.Unit.PX
                    ? host.style.width.resolve(0) : Float.NaN;
            float h = host.heightLen().unit() == Length.Unit.PX
                    ? host.heightLen().resolve(0) : Float.NaN;
            // the nested viewport is the host's content box
            if (!host.style.contentBox) { w -= host.insetX(); h -= host.insetY(); }
            // unsized hosts default to 300x150; negative sizes clamp to 0
            return new float[]{Float.isNaN(w) ? 300.0F : Math.max(0, w),
                    Float.isNaN(h) ? 150.0F : Math.max(0, h)};
        }
        return null;
    }

    /** Point the unit context at the state's viewport, or the media's. */
    void unitViewport(Media.State m) {
        float[] u = state.unitViewport();
        units.viewport(u != null ? u[0] : m.width(), u != null ? u[1] : m.height());
    }

    /**
     * Starts empty, so the first checkMedia call always forgets styles unless the sheet's key is
     * also empty.
     */
    private String mediaKey = "";

    /**
     * Shared by all builders, so a generation number is never reused, even by a replacement
     * builder; pseudo styles cached on parent styles under an older generation are never found
     * again.
     */
    private static final AtomicInteger GENS = new AtomicInteger();
    /** Bumped whenever computed styles are forgotten. */
    int matchGen = GENS.incrementAndGet();
    Media.State media = Media.State.DEFAULT;

    /** Reads the media state; a changed media key forgets computed styles. */
    private void checkMedia() {
        Media.State now = state.media();
        if (!now.equals(media)) {
            media = now;
        }
        // Runs even when the media is unchanged, because compute may have left the units pointing
        // at a nested viewport.
        unitViewport(media);
        if (fonts != null) fonts.media(media);
        String key = sheet.mediaKey(media, units);
        if (!key.equals(mediaKey)) {
            mediaKey = key;
            forgetStyles();
        }
    }

    /** Drop every cached computed style. */
    void forgetStyles() {
        matchGen = GENS.incrementAndGet();
        styles.clear();
        sized.clear();
    }

    /**
     * The media-gated rules whose match flipped with the new media: empty
     * when nothing changed, null when the change cannot be narrowed to rules.
     * The media key holds one character per media-gated rule.
     */
    List<StyleSheet.Rule> viewportChanged() {
        String was = mediaKey;
        checkMedia();
        List<StyleSheet.Rule> out = new ArrayList<>();
        if (was.equals(mediaKey)) return out;
        // Keys of different lengths cannot be lined up rule by rule, so the caller must restyle
        // everything.
        if (was.length() != mediaKey.length()) return null;
        int i = 0;
        for (StyleSheet.Rule r : sheet.rules()) {
            if (r.media() == null) continue;
            if (was.charAt(i) != mediaKey.charAt(i)) out.add(r);
            i++;
        }
        // Characters past the media-gated rules must agree too; if any differ, the change is not
        // narrowed and null is returned.
        return was.regionMatches(i, mediaKey, i, was.length() - i) ? out : null;
    }

    /** Whether the box's style or image choice depends on the viewport. */
    static boolean viewportBound(Box box) {
        if (box.style != null && box.style.viewportBound) return true;
        return "img".equals(box.tag) && box.source != null && !box.generated
                && (box.source.has("srcset")
                || box.source.parent() != null && "picture".equals(box.source.parent().tag()));
    }

    /** The classes and inline style a screen root hands to the page root. */
    record Inherited(Set<String> classes, String style) {
        static final Inherited NONE = new Inherited(Set.of(), "");

        static Inherited of(Box screenRoot) {
            return screenRoot == null ? NONE
                    : new Inherited(Set.copyOf(screenRoot.classes),
                    screenRoot.attrs.getOrDefault("style", ""));
        }
    }

    /**
     * Stays NONE until inheritRoot is called; inherit does nothing while both parts are empty.
     */
    private Inherited inherited = Inherited.NONE;

    /** Whether the sheet reads any form-state pseudo, and any that change with input. */
    boolean formStatesRead, formStatesDynamic;

    /**
     * Running totals, carried over by adopt and read or written through counts and styleCounts.
     */
    long cascades;
    long hiddenCascades;
    long cacheHits;
    long elementsMade;
    long sharedHits;
    /**
     * Static and volatile, so one switch turns off the style cache, the anonymous-style cache and
     * pseudo-rule caching for every builder and every thread.
     */
    static volatile boolean noStyleCaches;

    public void inheritRoot(Box screenRoot) {
        inherited = Inherited.of(screenRoot);
    }

    /**
     * Classes are added to the box's own; the inline style is prefixed, so for inherited "color:
     * red" and own "margin: 0" the result is "color: red; margin: 0", and later declarations win.
     */
    void inherit(Box box) {
        if (inherited.classes().isEmpty() && inherited.style().isEmpty()) return;
        box.classes.addAll(inherited.classes());
        // The frozen class view is cleared so that selector matching sees the added classes.
        box.inst.classesFrozen = null;
        String own = box.attrs.getOrDefault("style", "");
        // own wins over the inherited: appended after it
        box.attrs.put("style", inherited.style() + (own.isEmpty() ? "" : "; " + own));
    }

    /**
     * Expand and style a parsed fragment.
     *
     * @param scope the fragment's entry variables
     * @return the fragment's root box
     * @throws ViewException when the root itself is hidden
     */
    public Box build(Element root, Scope scope, String keyPrefix) {
        return build(root, scope, keyPrefix, null);
    }

    /** Expand and style a fragment; see {@link #build(Element, Scope, String)}. */
    Box build(Element root, Scope scope, String keyPrefix,
                     Map<String, Instance> kept) {
        checkMedia();
        containerGen++;
        counterScopes.startCounters();
        Box box = expansion.expand(root, scope, keyPrefix, kept);
        mediaLeft(kept);
        // A null root means its if directive removed it, which a full page cannot render.
        if (box == null) {
            throw new ViewException("The root element was hidden by its if", root.line());
        }
        pageRoot(box, keyPrefix);
        style(box, null);
        return box;
    }

    /** The root box's setup: inherited classes and style, the document
     *  source, view transition state, and the host classes. */
    void pageRoot(Box box, String keyPrefix) {
        inherit(box);
        box.inst.root = true;
        box.documentSource = source;
        box.inst.viewTransitionActive = state.viewTransitionActive();
        box.inst.vtTypes = state.viewTransitionTypes();
        if (keyPrefix.isEmpty()) hostClasses(box);
    }

    /** Add the host's root classes. */
    void hostClasses(Box box) {
        box.classes.addAll(state.rootClasses());
        box.inst.classesFrozen = null;
    }

    /** Expand and style a fragment under a given parent style. */
    public Box buildDetached(Element el, Scope scope, String key, Style parentStyle) {
        return buildDetached(el, scope, key, parentStyle, null);
    }

    /** See {@link #buildDetached(Element, Scope, String, Style)}. */
    Box buildDetached(Element el, Scope scope, String key,
                             Style parentStyle, Map<String, Instance> kept) {
        checkMedia();
        containerGen++;
        counterScopes.startCounters();
        Box box = expansion.expand(el, scope, key, kept);
        mediaLeft(kept);
        style(box, parentStyle);
        return box;
    }

    /** Report the media elements among the dropped instances as gone. */
    void mediaLeft(Map<String, Instance> left) {
        if (left == null) return;
        for (Instance i : left.values()) {
            if (i.box != null && i.box.source != null
                    && MediaEvents.isMedia(i.box.source)) {
                state.mediaBox(i.box, true);
            }
        }
    }

    /** Report the media elements in a subtree as gone. */
    void mediaLeft(Box b) {
        if (b.kind != Box.Kind.ELEMENT) return;
        if (b.source != null && MediaEvents.isMedia(b.source)) {
            state.mediaBox(b, true);
        }
        for (Box k : b.kids) mediaLeft(k);
    }

    /** The {@code ::backdrop} box of an element, sized to the viewport, or null. */
    Box backdrop(Box box) {
        if (hasPseudo && pseudoMatches(box)) {
            counted = true;
            Style ps = compute(box.inst, box.style, sheet, null, media, "backdrop");
            if (ps.isNone()) return null;
            Box out = generatedBoxes.generated(box, "::backdrop", ps);
            out.w = media.width();
            out.h = media.height();
            return out;
        }
        return null;
    }

    boolean readsFormStates() {
        return formStatesRead;
    }

    /** Whether any form-state pseudo's matching can change with live input. */
    public boolean readsDynamicFormStates() {
        return formStatesDynamic;
    }

    /** A pseudo-element's style. */
    Style pseudoStyle(Box box, String name) {
        return pseudoStyle(box, name, null, pseudoRules(box, name));
    }

    /** Whether pseudo styles are cached. */
    static boolean pseudoCached() {
        return !noStyleCaches && LiveUpdates.LIVE_INCREMENTAL;
    }

    /** The pseudo-element's matched rules, or null when pseudo styles are not cached. */
    List<StyleSheet.Rule> pseudoRules(Box box, String name) {
        if (!pseudoCached()) return null;
        ContainerQuery.Lookup outer =
                containers ? ContainerQuery.lookup(finder) : null;
        // match under the nested document's units
        float[] own = embeddedViewport(box);
        Media.State m = media;
        if (own != null) {
            units.viewport(own[0], own[1]);
            m = frameMedia(box, media);
        }
        long phase = Phases.start();
        try {
            return Style.match(box.inst, sheet, m, name, units);
        } finally {
            Phases.add(Phases.MATCH, phase);
            if (own != null) unitViewport(media);
            if (containers) ContainerQuery.lookup(outer);
        }
    }

    Style pseudoStyle(Box box, String name, String inline, List<StyleSheet.Rule> rules) {
        return pseudoStyle(box, box.style, name, inline, rules);
    }

    /**
     * The pseudo's computed style, cached on the parent style under a key of
     * its own inputs unless it read the viewport.
     */
    Style pseudoStyle(Box box, Style parent, String name, String inline,
                      List<StyleSheet.Rule> rules) {
        if (rules == null) return compute(box.inst, parent, sheet, inline, media, name);
        // The container environment matters only when container tracking is on and some rule
        // matched.
        long env = containers && !rules.isEmpty() ? containerTracking.containerEnv(box.inst) : 0;
        long own = styles.pseudoOwn(box, rules, inline, box.inst().styleKey, env);
        long key = Hash64.mix(own * 31 + name.hashCode())
                ^ (inline == null ? 0 : Hash64.of(inline));
        key = Hash64.mix(key ^ StyleCache.ruleHash(rules));
        Style s = parent.pseudoKid(matchGen, key);
        if (s != null) {
            if (StyleCheck.ON) checkPseudo(box, parent, name, inline, rules, s);
            return s;
        }
        int uses = units.viewportUses();
        s = compute(box.inst, parent, sheet, inline, media, name, rules);
        // Compares viewport reads before and after the cascade, so a pseudo style that read vw or
        // vh units stays uncached.
        boolean keep = units.viewportUses() == uses && !s.viewportBound;
        // An unanimated ::before or ::after without content is stored as the shared no-box style,
        // so later hits skip box generation.
        if (noBox(name, s)) s = Style.noBox();
        if (keep) parent.pseudoKid(matchGen, key, s);
        return s;
    }

    /** Checks a cached pseudo style against a fresh one. */
    private void checkPseudo(Box box, Style parent, String name, String inline,
                             List<StyleSheet.Rule> rules, Style copy) {
        // The counter is saved and restored so that checking does not change the cascade
        // statistics.
        long saved = cascades;   // the check is a recomputation, not a cascade
        Style fresh = compute(box.inst, parent, sheet, inline, media, name, rules);
        cascades = saved;
        if (noBox(name, fresh)) fresh = Style.noBox();
        StyleCheck.shared(copy, fresh, box.tag + "::" + name + " " + box.classes);
    }

    private static final int I_CONTENT = Slots.id("content");

    private static final int I_ANIMATION_NAME = Slots.id("animation-name");

    long liveRebuilds;
    long liveKeptBoxes;

    /** Whether an unanimated ::before/::after generates no box. */
    static boolean noBox(String name, Style ps) {
        if (!(name.equals("before") || name.equals("after"))
                || !"none".equals(ps.get(I_ANIMATION_NAME))) {
            return false;
        }
        if (ps.isNone()) return true;
        String c = ps.get(I_CONTENT);
        c = c == null ? "normal" : c.trim();
        return c.equalsIgnoreCase("normal") || c.equalsIgnoreCase("none");
    }

    /** Whether an animation holds the pseudo box. */
    boolean pseudoMoving(Box owner, String name) {
        Motion motion = state.motion();
        return motion != null && motion.holds(owner.key + "::" + name);
    }

    /**
     * These initializers run before the constructor body, so the helpers are built while fields
     * such as sheet and state are still unset and must not read them during construction.
     */
    final Emphasis emphasis = new Emphasis(this);
    final TableParts tableParts = new TableParts(this);
    final RubyParts rubyParts = new RubyParts(this);
    final BoxFixup boxFixup = new BoxFixup(this);
    final CounterScopes counterScopes = new CounterScopes(this);
    final FirstLetter firstLetter = new FirstLetter(this);
    final GeneratedBoxes generatedBoxes = new GeneratedBoxes(this);
    final ViewTransitionBoxes vtBoxes = new ViewTransitionBoxes(this);
    final ScrollControls scrollControls = new ScrollControls(this);
    final ContainerTracking containerTracking = new ContainerTracking(this);
    final Invalidation marks = new Invalidation(this);
    final Expansion expansion = new Expansion(this);
    final StyleRecalc styleRecalc = new StyleRecalc(this);
    final BoxConstruction construction = new BoxConstruction(this);
    final ConstructionPass constructionPass = new ConstructionPass(this);

    /**
     * Computed lazily on first use and kept for this builder's life, since the sheet does not
     * change.
     */
    private Boolean readsLater, readsAttr;

    /** Carry a replaced builder's state and counters over, then re-read the media. */
    void adopt(BoxBuilder old) {
        hasGen = Math.max(hasGen, old.hasGen);
        hasSiblingArgs |= old.hasSiblingArgs;
        measured = new HashMap<>(old.measured);
        liveRebuilds += old.liveRebuilds;
        liveKeptBoxes += old.liveKeptBoxes;
        cascades += old.cascades;
        sharedHits += old.sharedHits;
        hiddenCascades += old.hiddenCascades;
        cacheHits += old.cacheHits;
        elementsMade += old.elementsMade;
        checkMedia();
    }

    /** Whether no {@code :has} sits inside an nth-of selector. */
    boolean rebuildsInPlace() {
        return !hasInNth;
    }

    boolean readsSiblings() {
        return siblingSensitive;
    }

    /** Whether any selector reads later siblings ({@code nth-last-*}, {@code last-*}, {@code only-*}). */
    boolean readsLaterSiblings() {
        if (readsLater == null) {
            boolean later = sheet.siblingReadsBothWays();
            for (StyleSheet.Rule r : sheet.rules()) {
                String t = r.selector().toString();
                later |= t.contains(":nth-last") || t.contains(":last-")
                        || t.contains(":only-");
            }
            readsLater = later;
        }
        return readsLater;
    }

    /**
     * Scans declared values only, not important ones, and stops at the first rule that contains
     * "attr(".
     */
    boolean readsAttrFunction() {
        if (readsAttr == null) {
            boolean any = false;
            for (StyleSheet.Rule r : sheet.rules()) {
                for (String v : r.declarations().values()) {
                    any |= v.contains("attr(");
                }
                if (any) break;
            }
            readsAttr = any;
        }
        return readsAttr;
    }

    Selector.Deps invalidation() {
        return sheet.invalidation();
    }

    /** The media element state pseudo-classes. */
    static final List<String> MEDIA_STATES =
            List.of(":playing", ":paused", ":muted", ":seeking", ":buffering");

    /**
     * Checks every dependency bucket, since a media state pseudo can gate a rule from the subject,
     * an ancestor, a sibling or inside :has.
     */
    private static boolean readsMedia(Selector.Deps d) {
        for (String n : MEDIA_STATES) {
            if (d.subject.contains(n) || d.ancestor.contains(n)
                    || d.sibling.contains(n) || d.wild.contains(n)
                    || d.hasAny.contains(n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passed as how to lookup and matched; only CASCADE reuses the matched rules stored on the
     * instance.
     */
    static final int CACHED = 0;
    static final int MATCH = 1;
    static final int CASCADE = 2;

    /** Interaction state flags. */
    public static final int HOVER = 1;
    public static final int FOCUS = 2;
    public static final int FOCUS_WITHIN = 4;
    public static final int FOCUS_VISIBLE = 8;
    public static final int ACTIVE = 16;
    public static final int DRAG_SOURCE = 32;
    public static final int DROP_TARGET = 64;
    public static final int DROP_AFTER = 128;

    Sites sites;

    /** Position-try options by box key, or null. */
    Map<String, Map<String, String>> checkOptions;
    long boxesMade, boxesReused;
    long instancesReused;
    long restyled;

    /**
     * The current :target element; target() updates it together with targetUp.
     */
    boolean layoutDirty;
    /** The current :target element. */
    Element targetEl;

    /**
     * Shorthand with how set to CACHED, which matches the element again.
     */
    Style lookup(Box box, Style parent) {
        return lookup(box, parent, CACHED);
    }

    /**
     * The box's computed style, shared through the style cache where the
     * inputs match and the viewport it was worked out at is unchanged.
     */
    Style lookup(Box box, Style parent, int how) {
        if (checkOptions != null) box.inst.positionTry = checkOptions.get(box.key);
        String inline = box.attrs.get("style");
        // Only anchors with an href of at least "#x" ask the state, here with "x"; an href of "#"
        // alone never counts as current.
        String link = targetGroups > 0 && box.tag.equals("a") ? box.attrs.get("href") : null;
        box.inst.targetCurrent = link != null && link.startsWith("#") && link.length() > 1
                && state.targetCurrentId(link.substring(1));
        // Media playback flags are read only when some rule uses a media state pseudo.
        if (mediaRules && MediaControls.media(box)) box.inst.media = state.mediaFlags(box.source);
        long signature = signature(box, true, false);
        // An inline use of container units or anchors turns tracking on for the rest of this
        // builder's life; it is never turned off again.
        if (!containers && inline != null && StyleSheet.containerUnits(inline)) containers = true;
        if (!anchors && inline != null && StyleSheet.anchorUse(inline)) anchors = true;
        long env = containers ? containerTracking.containerEnv(box.inst.parentSelectable()) : 0;
        // With containers on, the style key also depends on the parent's container environment, so
        // the same element under a different container is not shared.
        box.inst.styleKey = containers ? Hash64.mix(signature ^ env) : signature;
        List<StyleSheet.Rule> rules = matched(box, how);
        int containerUses = units.containerUses();
        float[] own = embeddedViewport(box);
        // viewport width and height bits packed into one key
        long viewport = (long) Float.floatToIntBits(own == null ? media.width() : own[0]) << 32
                | Float.floatToIntBits(own == null ? media.height() : own[1]);
        // 0 outside a nested document, 1 for light and 2 for dark, keeping nested styles of the
        // two schemes apart in the cache.
        long frame = own == null ? 0 : frameMedia(box, media).light() ? 1 : 2;
        // No key means no caching, either because caches are off or because position-try options
        // make the box unique.
        StyleCache.Key key = !noStyleCaches && box.inst.positionTry == null
                ? styles.key(box, parent, rules, inline, env, signature, frame) : null;
        StyleCache.Entry hit = key == null ? null : styles.find(key, parent, sheet);
        Style known = hit == null ? null : hit.style;
        Long workedOutAt = known == null ? null : sized.get(known);
        // A cached style is reused when it never read the viewport (no record) or when it was
        // worked out at this exact viewport.
        if (known != null && (workedOutAt == null || workedOutAt == viewport)) {
            // A hit whose stored parent is this same parent object is a plain cache hit; a hit
            // under an equal but different parent counts as shared.
            if (hit.parent == parent) cacheHits++;
            else sharedHits++;
            if (StyleCheck.ON) checkShared(box, parent, rules, known);
        } else {
            int uses = units.viewportUses();
            Style fresh = compute(box.inst, parent, sheet, inline, media, null, rules);
            // The stale style's viewport record is dropped before the fresh style takes its place
            // in the cache.
            if (known != null) sized.remove(known);
            if (key != null) styles.add(key, parent, fresh, known, sheet);
            // The fresh style is recorded with the current viewport only when it read the
            // viewport, so later lookups can spot a stale size.
            if (units.viewportUses() != uses || fresh.viewportBound) sized.put(fresh, viewport);
            known = fresh;
        }
        // The cache holds styles before animation; animation is applied on each lookup.
        Style out = moved(box, known, parent, inline, rules);
        // Any container read during matching or cascade marks the instance, though matchNow clears
        // the flag only when it matches again.
        if (units.containerUses() != containerUses) box.inst.readsContainer = true;
        return out;
    }

    /** Checks a shared style against a fresh one. */
    private void checkShared(Box box, Style parent, List<StyleSheet.Rule> rules, Style copy) {
        long saved = cascades;   // the check is a recomputation, not a cascade
        Style fresh = compute(box.inst, parent, sheet, box.attrs.get("style"), media, null, rules);
        cascades = saved;
        StyleCheck.shared(copy, fresh, box.tag
                + (box.inst().id == null ? "" : "#" + box.inst().id)
                + " " + box.classes);
    }

    public void resetContainerHistory() {
        containerTracking.resetContainerHistory();
    }

    public boolean containersChanged(Box root) {
        return containerTracking.containersChanged(root);
    }

    public List<Box> flipped() {
        return containerTracking.flipped();
    }

    long containerEnv(Instance i) {
        return containerTracking.containerEnv(i);
    }

    /** The tree scopes whose keyframes apply to the box: its own, and for a
     *  {@code part} the scopes of the shadow hosts above it. */
    private static List<Object> keyframeTrees(Box box) {
        Object own = box.inst.treeScope();
        if (own == null) return null;
        List<Object> out = new ArrayList<>();
        out.add(own);
        if (box.source != null && box.source.has("part")) {
            Object r = own;
            while (r instanceof Element root && root.shadowHost() != null) {
                r = root.shadowHost().treeRoot();
                out.add(r);
            }
        }
        return out;
    }

    /** The style with running animations applied, unless hidden. */
    Style moved(Box box, Style s, Style parent, String inline, List<StyleSheet.Rule> rules) {
        Motion motion = state.motion();
        return motion != null && hidden <= 0
                ? motion.apply(box.key, s, parent, sheet, keyframeTrees(box), media, box.source,
                        null, box.inst.style,
                        customs -> compute(box.inst, parent, sheet, inline, media, null, rules, customs))
                : s;
    }

    /** The pseudo's previous style, or null. */
    private static Style pseudoBefore(Box owner, String name) {
        Style old = name.equals("before") ? owner.inst.before
                : name.equals("after") ? owner.inst.after : null;
        return old == Style.noBox() ? null : old;
    }

    /** The pseudo style with running animations applied, unless hidden. */
    Style pseudoAnimated(Box owner, String name, Style ps, String inline) {
        Motion motion = state.motion();
        return motion != null && hidden <= 0
                ? motion.apply(owner.key + "::" + name, ps, owner.style, sheet, keyframeTrees(owner),
                        media, owner.source, "::" + name, pseudoBefore(owner, name),
                        customs -> compute(owner.inst, owner.style, sheet, inline, media, name, null, customs))
                : ps;
    }

    /** Summed style counters of several builders. */
    static long[] styleCounts(Collection<BoxBuilder> builders) {
        long[] out = new long[6];
        for (BoxBuilder b : builders) {
            out[0] += b.cascades;
            out[1] += b.hiddenCascades;
            out[2] += b.cacheHits;
            out[3] += b.sharedHits;
            out[4] += b.elementsMade;
            out[5] += b.instancesReused;
        }
        return out;
    }

    /**
     * An eight-slot layout that differs from styleCounts; counts(long[]) reads back exactly this
     * order and needs an array of at least eight.
     */
    long[] counts() {
        return new long[]{cascades, hiddenCascades, cacheHits, sharedHits, elementsMade,
                boxesMade, boxesReused, instancesReused};
    }

    void counts(long[] c) {
        cascades = c[0];
        hiddenCascades = c[1];
        cacheHits = c[2];
        sharedHits = c[3];
        elementsMade = c[4];
        boxesMade = c[5];
        boxesReused = c[6];
        instancesReused = c[7];
    }

    boolean containerQueries() {
        return containers;
    }

    /** Whether the box sits in SVG content, not behind a foreignObject. */
    static boolean inSvg(Box box) {
        if ("foreignObject".equals(box.tag)) return false;
        for (Box p = box.parent; p != null; p = p.parent) {
            if ("foreignObject".equals(p.tag)) return false;
            if (p.svgKids != null) return true;
        }
        return false;
    }

    /** The box's style, computed through its element ancestors when it has none. */
    public Style hiddenStyle(Box b) {
        if (b.style != null) return b.style;
        Box up = b.parent;
        while (up != null && up.kind == Box.Kind.ANONYMOUS) up = up.parent;
        Style parent = up == null ? null : hiddenStyle(up);
        return compute(b.inst, parent, sheet, b.attrs.get("style"), media);
    }

    /** Give sibling elements their index, count, and peer list. */
    static void number(List<Box> elements) {
        List<Instance> peers = new ArrayList<>(elements.size());
        for (Box b : elements) peers.add(b.inst);
        for (int i = 0; i < peers.size(); i++) {
            Instance in = peers.get(i);
            in.index = i;
            in.siblings = peers.size();
            in.peers = peers;
        }
    }

    boolean kept(Box box) {
        return constructionPass.kept(box);
    }

    /**
     * The cheap set test runs first, and only a candidate is matched in full, so both must agree
     * before a ::first-letter is made.
     */
    boolean letterNamed(Box block) {
        return pseudoLetter.matches(block)
                && !Style.match(block.inst, sheet, media, "first-letter", units).isEmpty();
    }

    /**
     * Relies on the set alone; the full match runs only under StyleCheck, to report a rule the set
     * missed.
     */
    boolean lineNamed(Box block) {
        if (pseudoLine.matches(block)) return true;
        if (StyleCheck.ON && block.kind == Box.Kind.ELEMENT
                && !Style.match(block.inst, sheet, media, "first-line", units).isEmpty()) {
            StyleCheck.shortcut(block.tag + "::first-line has a rule the set left out");
        }
        return false;
    }

    /**
     * An empty list means no ::first-letter styling; a full match runs only after the set test
     * passes.
     */
    List<StyleSheet.Rule> letterRules(Box block) {
        if (!pseudoLetter.matches(block)) {
            if (StyleCheck.ON && !Style.match(block.inst, sheet, media, "first-letter", units).isEmpty()) {
                StyleCheck.shortcut(block.tag + "::first-letter has a rule the set left out");
            }
            return List.of();
        }
        return Style.match(block.inst, sheet, media, "first-letter", units);
    }

    /** Restyle a subtree, with the {@code :has} watch installed when needed. */
    List<StyleRecalc.Restyled> recalc(Instance root, Style parent) {
        containerGen++;
        if (hasWatch == null) return styleRecalc.recalc(root, parent);
        Selector.HasWatch outer = Selector.watchHas(hasWatch);
        try {
            return styleRecalc.recalc(root, parent);
        } finally {
            Selector.watchHas(outer);
        }
    }

    /** Style and construct a fresh tree, with the {@code :has} watch installed when needed. */
    void style(Box box, Style parent) {
        if (hasWatch == null) {
            styleRecalc.recalc(box, parent);
            construction.constructAll(box);
            return;
        }
        Selector.HasWatch outer = Selector.watchHas(hasWatch);
        try {
            styleRecalc.recalc(box, parent);
            construction.constructAll(box);
        } finally {
            Selector.watchHas(outer);
        }
    }

    private static long signature(Box box) {
        return signature(box, true);
    }

    private static long signature(Box box, boolean withState) {
        return signature(box, withState, false);
    }

    /** The :target element and its ancestors. */
    Set<Element> targetUp = Set.of();
    int targetGroups;

    /** Set the :target element; false when it is unchanged. */
    boolean target(Element el) {
        if (el == targetEl) return false;
        targetEl = el;
        targetUp = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Element e = el; e != null; e = e.parent()) targetUp.add(e);
        return true;
    }

    /** A hash of the box's tag, id, classes, attributes and, with state, its selector state. */
    private static long signature(Box box, boolean withState, boolean noInline) {
        long h = Hash64.of(box.tag) * 31 + Hash64.of(box.inst().id);
        long classes = 0;
        for (String c : box.classes) classes += Hash64.mix(Hash64.of(c));
        long attrs = 0;
        for (Map.Entry<String, String> e : box.attrs.entrySet()) {
            if (noInline && e.getKey().equals("style")) continue;
            attrs += Hash64.mix(Hash64.of(e.getKey()) * 1099511628211L ^ Hash64.of(e.getValue()));
        }
        if (!withState) return Hash64.mix(Hash64.mix(h ^ Hash64.mix(classes + 1)) ^ attrs);
        // Index 0 sets the first-child bit, and the last-index test sets the last-child bit, so an
        // only child sets both.
        int flags = (box.inst().hover ? 1 : 0) | (box.inst().focus ? 2 : 0)
                | (box.inst().focusWithin ? 4 : 0) | (box.inst().active ? 8 : 0)
                | (box.inst().root ? 16 : 0) | (box.inst().dragSource ? 32 : 0)
                | (box.inst().dropTarget ? 64 : 0)
                | (box.inst().dropTarget && box.inst().dropAfter ? 128 : 0)
                | (box.inst().focusVisible ? 256 : 0) | (box.inst().index == 0 ? 512 : 0)
                | (box.inst().targetCurrent ? 4096 : 0) | (box.inst().target ? 8192 : 0)
                | (box.inst().targetWithin ? 16384 : 0)
                | (box.source != null && box.source.defined() ? 32768 : 0)
                | (box.inst().index == box.inst().siblings - 1 ? 1024 : 0)
                | (box.source != null && box.source.emptyForSelectors() ? 2048 : 0);
        long rare = selectorFlags(box);
        // The rare bits are mixed in only when some are set, so most boxes hash the same as
        // without them.
        return (Hash64.mix(Hash64.mix(h ^ Hash64.mix(classes + 1)) ^ attrs) * 31 + flags) * 8191
                + box.inst().formFlags ^ (rare == 0 ? 0 : Hash64.mix(rare));
    }

    /** The rarely set selector state bits. */
    private static long selectorFlags(Box box) {
        Instance i = box.inst();
        long f = (i.popoverOpen ? 1 : 0) | (i.modal ? 2 : 0) | (i.selected ? 4 : 0)
                | (i.fullscreen ? 16 : 0) | (i.root && i.viewTransitionActive ? 8 : 0)
                | (long) i.media << 48;
        if (i.root && !i.vtTypes.isEmpty()) f |= (long) i.vtTypes.hashCode() << 8;
        Element src = box.source;
        if (src == null) return f;
        // Bit 0x10 also marks a slot with flat-assigned nodes, checked only when some shadow tree
        // exists.
        if (Element.anyShadow() && Element.isSlot(src) && src.flatAssigned() != null
                && !src.flatAssigned().isEmpty()) {
            f |= 0x10L;
        }
        // A bdi element, or any element with dir auto, gets 32 when its first strong character is
        // right to left and 64 otherwise, including when that is unknown.
        if (box.tag.equals("bdi") || "auto".equalsIgnoreCase(box.attrs.get("dir"))) {
            f |= Boolean.TRUE.equals(box.firstStrongRtl()) ? 32L : 64L;
        }
        return f;
    }

    /**
     * Uncached; each call runs a full match and cascade for the highlight pseudo.
     */
    public Style highlightStyle(Box el, Style parent, String pseudo) {
        return compute(el.inst, parent, sheet, null, media, pseudo);
    }

    public boolean readsActiveViewTransition() {
        return activeVtRules;
    }

    public boolean hasScrollParts() {
        return scrollParts;
    }

    /**
     * Mutable state shared with the construction helpers while one tree is built.
     */
    Counters counters = new Counters();
    int hidden;
    int quoteDepth;
    boolean counted;
    long countShown;
    boolean markerScope;

    /** The style of an anonymous ruby text box. */
    private static final String ANON_RT =
            "display: ruby-text; font-size: 50%; white-space: nowrap; line-height: normal; text-indent: 0";

    /** Inline style painting a gradient over the content box. */
    static String gradientFill(String image) {
        return "background-image: " + image
                + "; background-origin: content-box; background-clip: content-box;"
                + " background-repeat: no-repeat; background-size: 100% 100%";
    }

    /** A property's value, or its initial value when unset. */
    static String prop(Style s, String name) {
        String v = s.props.get(name);
        return v == null ? Properties.initial(name) : v;
    }

    /** The counter operations of a counter property, as a mutable list. */
    static List<Object[]> ops(Style s, String name, int fallback) {
        List<Object[]> l = Content.counterOps(prop(s, name), fallback, name.equals("counter-reset"));
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    /** Whether any operation names the counter. */
    static boolean names(List<Object[]> l, String name) {
        for (Object[] o : l) {
            if (o[0].equals(name)) return true;
        }
        return false;
    }

    /** An integer attribute, or null when missing or not an integer. */
    static Integer intAttr(Box b, String name) {
        String v = b.attrs.get(name);
        return v != null && Numbers.isInt(v.trim()) ? Integer.valueOf(v.trim()) : null;
    }

    boolean pseudoMatches(Box box) {
        return pseudoAll.matches(box);
    }

    /**
     * Any name other than "before" is tested against the ::after set.
     */
    boolean pseudoBoxNamed(Box box, String name) {
        return (name.equals("before") ? pseudoBefore : pseudoAfter).matches(box);
    }

    /** Pseudo-element selectors, tested against element boxes. */
    static final class PseudoSet {
        private final PseudoRules rules;

        PseudoSet(List<Selector> rules) {
            this.rules = new PseudoRules(rules);
        }

        /**
         * An empty set skips matching entirely, and only element boxes can carry pseudo-elements.
         */
        boolean matches(Box box) {
            return !rules.isEmpty() && box.kind == Box.Kind.ELEMENT && rules.anyMatches(box.inst);
        }
    }

    /** Whether the code point is punctuation (Unicode P* categories). */
    static boolean isPunct(int c) {
        int type = Character.getType(c);
        return type == Character.START_PUNCTUATION || type == Character.END_PUNCTUATION
                || type == Character.INITIAL_QUOTE_PUNCTUATION || type == Character.FINAL_QUOTE_PUNCTUATION
                || type == Character.OTHER_PUNCTUATION || type == Character.DASH_PUNCTUATION
                || type == Character.CONNECTOR_PUNCTUATION;
    }

    /** Replace display:contents kids by their own kids, remembering where each came from. */
    static void flattenContents(Box box) {
        boolean any = false;
        for (Box kid : box.kids) {
            if (hoisted(kid)) any = true;
        }
        // With nothing to flatten, stale contentsParent links from an earlier pass are cleared.
        if (!any) {
            for (Box kid : box.kids) kid.contentsParent = null;
            return;
        }
        List<Box> out = new ArrayList<>();
        List<Box> from = new ArrayList<>();
        for (Box kid : box.kids) hoist(kid, null, out, from);
        box.kids.clear();
        for (int i = 0; i < out.size(); i++) {
            box.add(out.get(i));
            out.get(i).contentsParent = from.get(i);
        }
    }

    /**
     * out and from grow in step: each kept box gets the nearest contents box above it, or null
     * when it was a direct kid.
     */
    private static void hoist(Box kid, Box via, List<Box> out, List<Box> from) {
        if (!hoisted(kid)) {
            out.add(kid);
            from.add(via);
        } else {
            for (Box k : kid.kids) hoist(k, kid, out, from);
        }
    }

    /**
     * Form controls keep their box even under display:contents.
     */
    private static boolean hoisted(Box kid) {
        return kid.kind == Box.Kind.ELEMENT && kid.style != null
                && kid.style.display == Display.CONTENTS && !kid.isControl();
    }

    /** The display of an anonymous box tag. */
    static String anonDisplay(String tag) {
        return switch (tag) {
            case "#anon-ruby" -> "ruby";
            case "#anon-pair" -> "inline-block";
            case "#anon-rbrow" -> "ruby-base-container";
            case "#anon-rt" -> "ruby-text";
            case "#anon-table" -> "table";
            case "#anon-row" -> "table-row";
            case "#anon-cell" -> "table-cell";
            default -> "block";
        };
    }

    /** A styled anonymous box under the parent; {@code tag} starts with "#anon-". */
    Box anonymous(Box parent, String tag, int n) {
        Box a = new Box(Box.Kind.ANONYMOUS, tag, parent.key + "/~" + tag.substring(6) + n, null);
        a.parent = parent;
        a.setStyle(anonStyle(a, parent.style,
                tag.equals("#anon-rt") ? ANON_RT : "display: " + anonDisplay(tag)));
        return a;
    }

    /** An anonymous box's style, shared per parent style and inline style. */
    Style anonStyle(Box a, Style parent, String inline) {
        if (!noStyleCaches && parent != null && a.kind == Box.Kind.ANONYMOUS) {
            Map<String, Style> kept = parent.anonymousKids(media);
            Style s = kept.get(inline);
            if (s == null) {
                s = compute(a.inst, parent, EMPTY, inline, media);
                kept.put(inline, s);
            } else if (StyleCheck.ON) {
                StyleCheck.shared(s, compute(a.inst, parent, EMPTY, inline, media),
                        "anonymous " + a.tag + " " + inline);
            }
            return s;
        }
        return compute(a.inst, parent, EMPTY, inline, media);
    }

    /** Whether the kid is a proper child of the table part. */
    static boolean fitsIn(Box parent, Box kid) {
        if (kid.kind == Box.Kind.TEXT) return false;
        Style s = kid.style;
        if (s.absolute) return true;
        if (parent.style.isTable()) {
            return s.isRowGroup() || s.isTableRow() || s.isTableColumn() || s.isColumnGroup()
                    || s.display == Display.TABLE_CAPTION;
        }
        if (parent.style.isRowGroup()) return s.isTableRow();
        if (parent.style.isTableRow()) return s.isTableCell();
        return s.isTableColumn();
    }

    /** Whether the box is an in-flow, unpositioned or relative, plain inline. */
    static boolean plainInline(Box b) {
        return b.kind == Box.Kind.ELEMENT && b.style.display == Display.INLINE && !b.style.floating
                && !BoxFixup.outOfFlow(b) && b.style.rubyRole == null
                && b.style.phys().flow == BoxFixup.upFlow(b)
                && (b.style.position == Position.STATIC || b.style.position == Position.RELATIVE);
    }

    /**
     * For example, key "a" and n 3 give the key "a/~s3".
     */
    static Box copy(Box b, int n) {
        return copy(b, "/~s" + n);
    }

    /** A copy of the box under a suffixed key. */
    static Box copy(Box b, String suffix) {
        Box c = new Box(b.kind, b.tag, b.key + suffix, b.source);
        c.setStyle(b.style);
        c.generated = b.generated;
        c.classes.addAll(b.classes);
        c.attrs.putAll(b.attrs);
        c.values.putAll(b.values);
        c.inst.scope = b.inst.scope;
        c.inst.copyBinding(b.inst);
        c.parent = b.parent;
        return c;
    }
}
