/*
 * Builds the subtitle overlay for a video from its active WebVTT cues. Each active cue becomes an
 * element tree under a synthetic aw-cues root, with a per-cue style for position and size. Boxes
 * are built with a cue-only style sheet, laid out in the overlay rect and handed to CuePlacement.
 * That sheet joins the user-agent defaults with the page's ::cue rules that apply to the video,
 * rewritten to target the cue text elements and cut down to allowed properties. signature and
 * nextChange let callers tell when the shown cues differ and when to look again; built overlays
 * and sheets are cached, and reset and gone drop them.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.UserAgent;
import dev.calbevel.armaweave.bind.Scope;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Text;
import dev.calbevel.armaweave.webvtt.Cue;
import dev.calbevel.armaweave.webvtt.CueNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/// The overlay a text track renders over a video: a synthetic `aw-cues` subtree of the
/// active cues, styled by a sheet made of the UA cue defaults plus the page's matching
/// `::cue` rules, laid out and placed. The built box is cached per video and reused
/// while the active-cue signature, size, language and sheet stay the same.
final class CueBoxes {
    /// The timestamp attribute: `"past"` / `"future"` on every node of a timed cue.
    static final String TIME = "aw-time";
    /**
     * Default cue styling: the root fills the overlay rect, each cue box is absolutely positioned
     * by the style place writes, and the text is white on translucent black.
     */
    private static final String UA = """
        aw-cues { display: block; position: relative; pointer-events: none; }
        aw-cue { display: block; position: absolute; margin: 0; padding: 0; unicode-bidi: plaintext;
            overflow-wrap: break-word; text-wrap: balance; }
        aw-cue-text { display: inline; color: rgba(255,255,255,1); background: rgba(0,0,0,0.8); white-space: pre-line;
            font: 1em sans-serif; }
        aw-cue-text rt { background: rgba(0,0,0,0.8); }
        """;
    /**
     * Property names or prefixes a ::cue rule may set; an entry matches the property itself or
     * anything starting with it plus a hyphen, and "--" admits every custom property.
     */
    private static final String[] ALLOWED = {"color", "opacity", "visibility", "text-decoration",
        "text-shadow", "background", "outline", "font", "line-height", "white-space",
        "text-wrap-mode", "text-combine-upright", "ruby-position", "--"};
    /**
     * The UA sheet with the cue defaults, built on first use by sheet and shared by all instances.
     */
    private static volatile StyleSheet base;

    private final PageView pv;
    // The video element → its built overlay, reused while signature, size, language
    // and sheet hold.
    private final Map<Element, Made> made = new IdentityHashMap<>();
    /**
     * A reuse needs every field to match: sizes are compared exactly, the language by equals and
     * the sheet by identity.
     */
    private record Made(long sig, float w, float h, float area, String lang,
                        StyleSheet sheet, Box box) {}
    // The page sheet's ::cue rules, re-collected when the page sheet changes, and the
    // cue sheets built per matched rule list.
    private StyleSheet lastPage;
    private List<StyleSheet.Rule> pageCues = List.of();
    /**
     * Keyed by the immutable list of matched rules, so videos matched by the same rules share one
     * sheet object, which keeps their Made entries reusable.
     */
    private final Map<List<StyleSheet.Rule>, StyleSheet> sheets = new HashMap<>();

    CueBoxes(PageView pv) { this.pv = pv; }

    /**
     * Clears every cache, so the next overlay call rebuilds both sheets and boxes.
     */
    void reset() { made.clear(); sheets.clear(); lastPage = null; }

    /// The render signature over the active cues: a hash of their indices, plus the
    /// timestamps already crossed for cues whose text carries timestamps. 0 = nothing shown.
    static long signature(List<Cue> cues, double t) {
        long h = 0; boolean any = false;
        for (int i = 0; i < cues.size(); i++) {
            Cue c = cues.get(i);
            if (!c.activeAt(t)) continue;
            any = true;
            // The cue's position in the list feeds the hash, not its content: active cues at
            // indices 0 and 2 give 1, then 1*31 + 3 = 34.
            h = h * 31 + (i + 1);
            if (timed(c.text())) {
                List<Double> times = new ArrayList<>();
                c.nodes().times(times);
                for (double s : times)
                    if (s <= t) h = h * 31 + 7; // counts crossed timestamps, not which
            }
        }
        // A hash that wraps to exactly 0 is bumped to 1 so that 0 keeps meaning no active cue.
        return any ? (h == 0 ? 1 : h) : 0;
    }

    /// The next time the shown cues can change: the soonest cue start after [t], or for
    /// an active cue its end or a timestamp crossing. NaN when nothing is pending.
    static double nextChange(List<Cue> cues, double t) {
        double next = Double.POSITIVE_INFINITY;
        for (Cue c : cues) {
            // A cue not yet started contributes its start; an active one contributes its end and
            // any of its timestamps still ahead.
            if (c.start() > t) next = Math.min(next, c.start());
            else if (c.end() > t) {
                next = Math.min(next, c.end());
                if (timed(c.text())) {
                    List<Double> times = new ArrayList<>();
                    c.nodes().times(times);
                    for (double s : times)
                        if (s > t) next = Math.min(next, s);
                }
            }
        }
        return Double.isInfinite(next) ? Double.NaN : next;
    }

    // Whether the text holds a timestamp tag (a '<' followed by a digit).
    private static boolean timed(String text) {
        // Each '<' is checked for a following digit, and a '<' as the last character ends the
        // loop; e.g. "<00:01.000>" counts while "<b>" does not.
        for (int i = text.indexOf('<'); i >= 0 && i + 1 < text.length(); i = text.indexOf('<', i + 1)) {
            char c = text.charAt(i + 1);
            if (c >= '0' && c <= '9') return true;
        }
        return false;
    }

    /// The video's overlay laid out into a `w` × `area` rect, or null when the video has
    /// no built layer or the rect is empty. The box is cached per video and rebuilt when
    /// signature, size, language or sheet change.
    Box overlay(Box video, TextTracks.Track track, List<Cue> cues, double t,
                float w, float h, float area) {
        PageView.Layer l = pv.layerStack.layerOf(video.key);
        // The layer's builder supplies the page sheet and media used to pick ::cue rules, so
        // without it no overlay is made; h itself is not checked here.
        if (l == null || l.builder == null || w <= 0 || area <= 0) return null;
        // The sheet is resolved before the cache lookup because a new page sheet or a different
        // set of matching rules yields a different sheet object and so invalidates the cached box.
        StyleSheet sheet = sheetFor(video, l.builder);
        long sig = signature(cues, t);
        // Entries are keyed by the video's source element, the same key gone uses to drop them.
        Made m = made.get(video.source);
        if (m != null && m.sig == sig && m.w == w && m.h == h && m.area == area
                && m.lang.equals(track.lang()) && m.sheet == sheet) return m.box;
        Box box = build(l, sheet, track.lang(), cues, t, w, h, area);
        made.put(video.source, new Made(sig, w, h, area, track.lang(), sheet, box));
        return box;
    }

    void gone(Element video) { made.remove(video); }

    /**
     * Adds the active cues in list order, so root.kids and shown stay index-aligned for
     * CuePlacement; e.g. a 720 px video height gives a 36 px root font size.
     */
    private Box build(PageView.Layer l, StyleSheet sheet, String lang, List<Cue> cues,
                      double t, float w, float h, float area) {
        // The font size is 5% of the video height.
        Element root = new Element("aw-cues",
            Map.of("style", "width:" + w + "px;height:" + area + "px;font-size:" + (h * 0.05f) + "px"), 0);
        root.markPlain();
        List<Cue> shown = new ArrayList<>();
        List<Boolean> rtl = new ArrayList<>();
        for (Cue c : cues) {
            if (!c.activeAt(t)) continue;
            CueNode nodes = c.nodes();
            boolean r = nodes.rtl();
            Element box = child(root, "aw-cue");
            box.attrs().put("style", place(c, r, w, area));
            if (!lang.isBlank()) box.attrs().put("lang", lang.strip());
            Element text = child(box, "aw-cue-text");
            if (!c.id().isEmpty()) text.attrs().put("id", c.id());
            // The one-element array carries the latest timestamp through the recursion; it starts
            // at the cue start, so text before any timestamp compares the start with t.
            nodes(nodes, text, timed(c.text()), new double[]{c.start()}, t);
            shown.add(c); rtl.add(r);
        }
        BoxBuilder builder = pv.builderFor(sheet);
        Box box = builder.build(root, Scope.root(Map.of(), pv.pipeline::read), "@cues");
        // Layout must finish before placement, since CuePlacement reads each cue box's size and
        // row tops.
        new Layout(l.metrics()).layoutRoot(box, w, area);
        CuePlacement.place(box, shown, w, area);
        return box;
    }

    private static Element child(Element parent, String tag) {
        Element e = new Element(tag, Map.of(), 0);
        e.markPlain();
        parent.append(e);
        return e;
    }

    // Converts cue nodes to elements. Timestamp nodes carry no content; in a timed cue
    // each text run and element is marked past or future against the last timestamp.
    private static void nodes(CueNode n, Element into, boolean timed, double[] last, double t) {
        for (CueNode k : n.kids) {
            switch (k.kind) {
                case TEXT -> {
                    Element at = into;
                    if (timed) { // each run carries its own mark
                        at = child(into, "aw-cue-run");
                        at.attrs().put(TIME, last[0] <= t ? "past" : "future");
                    }
                    at.append(new Text(k.text, 0));
                }
                // Timestamps are recorded in document order, so every later sibling and descendant
                // is compared with the most recent one.
                case TIMESTAMP -> last[0] = k.time;
                default -> {
                    // Other node kinds map to their element tag, keeping classes and the voice or
                    // language annotation as attributes that ::cue(selector) rules can match.
                    Element e = child(into, k.kind.tag);
                    if (!k.classes.isEmpty()) e.attrs().put("class", String.join(" ", k.classes));
                    if (k.kind == CueNode.Kind.VOICE) e.attrs().put("voice", k.annotation);
                    if (k.kind == CueNode.Kind.LANG) e.attrs().put("lang", k.annotation);
                    if (timed) e.attrs().put(TIME, last[0] <= t ? "past" : "future");
                    nodes(k, e, timed, last, t);
                }
            }
        }
    }

    /// The style of one cue's `<aw-cue>` box: writing mode, position along and across
    /// the lines, size and text alignment, from the cue settings in percent of `w`/`h`.
    static String place(Cue c, boolean rtl, float w, float h) {
        double pos = c.computedPosition();
        Cue.PositionAlign pa = c.computedPositionAlign(rtl);
        // Widest size that keeps the box within 0–100 % from its anchor: a centred cue at position
        // 30 allows 60.
        double maxSize = switch (pa) {
            case LINE_LEFT -> 100 - pos;
            case LINE_RIGHT -> pos;
            default -> pos <= 50 ? pos * 2 : (100 - pos) * 2;
        };
        double size = Math.min(c.size(), maxSize);
        // Start of the box along the line: position 30, centred, size 60 gives 0.
        double along = switch (pa) {
            case LINE_LEFT -> pos;
            case LINE_RIGHT -> pos - size;
            default -> pos - size / 2;
        };
        // Snapped cues start at 0 across the lines; CuePlacement then moves them line by line.
        double across = c.snapToLines() ? 0 : c.computedLine(0);
        boolean horizontal = c.vertical() == Cue.Vertical.HORIZONTAL;
        StringBuilder s = new StringBuilder(160);
        if (horizontal) {
            // Percentages become pixels: along and size scale by w for horizontal text and by h
            // for vertical text, and across by the other.
            s.append("writing-mode:horizontal-tb;left:").append(along * w / 100)
                .append("px;top:").append(across * h / 100)
                .append("px;width:").append(size * w / 100).append("px");
        } else {
            s.append("writing-mode:").append(c.vertical() == Cue.Vertical.RL
                ? "vertical-rl" : "vertical-lr")
                .append(";top:").append(along * h / 100)
                .append("px;left:").append(across * w / 100)
                .append("px;height:").append(size * h / 100).append("px");
        }
        s.append(";text-align:").append(c.align().name().toLowerCase(Locale.ROOT));
        return s.toString();
    }

    /// The cue sheet for a video: the page's ::cue rules whose media matches, which sit
    /// in no container query and whose selector matches the video, cached per matched list.
    private StyleSheet sheetFor(Box video, BoxBuilder builder) {
        // Compared by identity: a new page sheet object re-collects the ::cue rules and empties
        // the per-rule-list cache.
        if (builder.sheet != lastPage) {
            lastPage = builder.sheet;
            pageCues = cueRules(builder.sheet);
            sheets.clear();
        }
        List<StyleSheet.Rule> matched = new ArrayList<>();
        for (StyleSheet.Rule r : pageCues) {
            if (r.media() != null && !r.media().matches(builder.media)) continue;
            if (r.container() != null) continue; // container rules are skipped
            // Each rule is tested against the video's inst with its own pseudo-element, so only
            // rules whose selector fits this video contribute.
            if (r.selector().matchesPseudo(r.selector().pseudoElement(), video.inst)) matched.add(r);
        }
        return sheets.computeIfAbsent(List.copyOf(matched), CueBoxes::sheet);
    }

    private static List<StyleSheet.Rule> cueRules(StyleSheet sheet) {
        List<StyleSheet.Rule> out = new ArrayList<>();
        for (StyleSheet.Rule r : sheet.rules()) {
            String pe = r.selector().pseudoElement();
            // Keeps both the bare ::cue form and the ::cue(selector) form.
            if (pe != null && (pe.equals("cue") || pe.startsWith("cue("))) out.add(r);
        }
        return out;
    }

    /// The cue sheet: the UA sheet plus the cue defaults, with the matched rules added
    /// sorted by specificity, then rule order. A plain `::cue` rule targets `aw-cue-text`;
    /// a `::cue(selector)` rule targets the matching text box or its descendants. Only
    /// allowed properties are copied.
    static StyleSheet sheet(List<StyleSheet.Rule> matched) {
        StyleSheet b = base;
        // Two first callers may each build a base sheet and the last write wins; volatile makes
        // the written sheet visible to other threads.
        if (b == null) base = b = UserAgent.sheet().with(StyleSheet.parse(UA, true));
        if (matched.isEmpty()) return b;
        List<StyleSheet.Rule> order = new ArrayList<>(matched);
        // The rewritten selectors use :where, which adds no specificity, so all generated rules
        // tie; sorting by the original specificity, then rule order, lets source order reproduce
        // the page's cascade.
        order.sort(Comparator.comparingInt((StyleSheet.Rule r) -> r.selector().specificity())
            .thenComparingInt(StyleSheet.Rule::order));
        StringBuilder css = new StringBuilder();
        for (StyleSheet.Rule r : order) {
            String pe = r.selector().pseudoElement();
            // Strips the leading "cue(" and the trailing ")": "cue(.x)" gives ".x", and a bare
            // "cue" gives null.
            String arg = pe.length() > 4 ? pe.substring(4, pe.length() - 1) : null;
            css.append(arg == null ? "aw-cue-text"
                        : "aw-cue-text:where(" + arg + "), aw-cue-text :where(" + arg + ")").append(" {");
            declarations(css, r.declarations(), "");
            // Important declarations follow the normal ones inside the same block, keeping their
            // !important flag.
            declarations(css, r.important(), " !important");
            css.append("}\n");
        }
        return b.with(StyleSheet.parse(css.toString(), false));
    }

    private static void declarations(StringBuilder css, Map<String, String> decls, String suffix) {
        for (Map.Entry<String, String> e : decls.entrySet()) {
            if (allowed(e.getKey()))
                css.append(e.getKey()).append(':').append(e.getValue()).append(suffix).append(';');
        }
    }

    private static boolean allowed(String property) {
        for (String a : ALLOWED)
            if (property.equals(a) || property.startsWith(a.equals("--") ? a : a + "-")) return true;
        return false;
    }
}
