/*
 * Lays a document out for print and returns one positioned list of frame parts per page. A
 * PageStyles built in begin resolves each page box. firstLayout settles the first segment's
 * content size. segments then cuts the document wherever the content box changes and paginates
 * each run again with the page index and absolute-layer state carried over. page composes each
 * page bottom-up: page box, canvas, flow slices, then margin boxes built as HTML snippets and
 * rendered once per distinct string through cached off-page views. Counters, string() carries, the
 * root rule and the inherited page declarations are instance state that page must update before
 * marginBoxes reads it.
 */
package dev.calbevel.armaweave.print;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.css.Media;
import dev.calbevel.armaweave.css.UnitContext;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.Snapshot;
import dev.calbevel.armaweave.data.Viewport;
import dev.calbevel.armaweave.embed.ViewSettings;
import dev.calbevel.armaweave.host.PrintDraw;
import dev.calbevel.armaweave.host.RasterBackend;
import dev.calbevel.armaweave.page.PageExecutor;
import dev.calbevel.armaweave.page.PageView;
import dev.calbevel.armaweave.page.Pagination;
import dev.calbevel.armaweave.page.ParseCache;
import dev.calbevel.armaweave.text.Fonts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A print flow: every page of the document with its page margin boxes and counters, laid out
 * by the same engine as a live page. The document is paginated in segments of like-sized
 * pages; margin boxes and page boxes render as snippets through an off-page
 * {@link PageView}, spliced into each page as {@link Frame}s. The result is a
 * {@link PrintedPage} per page; a backend draws it.
 */
public final class Paged {

    /**
     * Everything below is read from this source; res and fonts are also handed to every snippet
     * parse and image settle.
     */
    private final PrintSource src;
    private final Page.Source res;
    private final Fonts fonts;
    /**
     * Rendered snippet frames keyed by width, height and HTML, so repeated margin boxes and page
     * boxes render once per print run.
     */
    private final Map<String, Frame> frames = new HashMap<>();
    /**
     * Measured snippet sizes keyed by the HTML alone, since measure always renders at the same
     * large viewport.
     */
    private final Map<String, float[]> sizes = new HashMap<>();
    /**
     * Filled by Relayout.open during layout and handed to PrintedPages only after run has
     * finished.
     */
    private final List<Subdocument> subdocuments = new ArrayList<>();
    /**
     * Both are set from the options in begin before any view is opened; scale feeds every viewport
     * and the pixel snapping of margin boxes.
     */
    private float scale = 1f, safeInset;

    private Paged(PrintSource src) {
        this.src = src;
        this.res = src.source();
        this.fonts = src.fonts();
    }

    /**
     * Each call uses a fresh instance, because the caches, counters and root state are per
     * document.
     */
    public static List<PrintedPage> print(PrintSource src, PrintOptions options) { return new Paged(src).run(options); }

    /**
     * run must complete before subdocuments is read, because opening the views is what fills that
     * list.
     */
    public static PrintedPages document(PrintSource src, PrintOptions options) {
        var p = new Paged(src);
        var pages = p.run(options);
        return new PrintedPages(pages, src.source(), p.subdocuments, options.scale(), src.doc().title());
    }

    public static List<PrintedPage> layout(String html, Page.Source res, Fonts fonts, PrintOptions options) {
        return print(PrintSource.of(html, res, fonts, false), options);
    }

    /**
     * Differs from layout only in the boolean handed to PrintSource.of.
     */
    public static List<PrintedPage> layoutPlain(String html, Page.Source res, Fonts fonts, PrintOptions options) {
        return print(PrintSource.of(html, res, fonts, true), options);
    }

    /** Rasterizes one {@linkplain PrintedPage printed page} through a backend, parts bottom-up. */
    public static void draw(PrintedPage page, RasterBackend backend, float scale) {
        // The backend canvas is the page size times scale, rounded, so a 595.3-wide page at scale
        // 2 begins 1191 pixels wide; parts draw in list order, so later parts paint over earlier
        // ones.
        backend.begin(Math.round(page.width() * scale), Math.round(page.height() * scale), scale);
        var d = new PrintDraw();
        for (var part : page.parts())
            d.draw(part.frame(), backend, part.dx(), part.dy(), part.clipX(), part.clipY(), part.clipW(), part.clipH());
        backend.end();
    }

    /** Where an across-flow frame part lands on its page. {@code flow} 1 runs from the right. */
    private static PrintedPage.Part acrossPart(Frame f, int flow, float extent, float from, float len, float cx, float cy, float cw, float ch) {
        // Right-origin placement: with extent 1000, from 200, len 300, cx 50 and cw 400 the frame
        // sits at 50+400-1000+200 = -350 and the clip opens at 150 for 300 units, showing frame
        // span 200 to 500 at the page's right edge.
        if (flow == 1)
            return new PrintedPage.Part(f, cx + cw - extent + from, cy, cx + cw - len, cy, len, ch);
        // Left-origin flow shifts the frame left by from so that the span from..from+len lands at
        // cx.
        return new PrintedPage.Part(f, cx - from, cy, cx, cy, len, ch);
    }

    /** {@code page-orientation}: a quarter-turn order to the printer. */
    private static int rotation(PageStyles.Box b) {
        // Only the exact keywords after trimming count: rotate-right gives 90, rotate-left gives
        // 270, and anything else, including no declaration, gives 0.
        String v = b.decls().get("page-orientation");
        if (v == null) return 0;
        v = v.trim();
        return v.equals("rotate-right") ? 90 : v.equals("rotate-left") ? 270 : 0;
    }

    /**
     * The options' page size, and the unit context built from it that border, margins and explicit
     * use to resolve lengths.
     */
    private float[] defaultSize = {0, 0};
    private float[] sysArea;
    private UnitContext units = UnitContext.NONE;

    /**
     * Viewport-relative lengths in page declarations resolve against the whole sheet size from the
     * options, not the content box.
     */
    private void defaultBox(PrintOptions o) {
        defaultSize = new float[]{o.pageWidth(), o.pageHeight()};
        units = UnitContext.view(defaultSize[0], defaultSize[1]);
    }

    /**
     * begin must run first because it sets the scale, the em, the unit context and the system area
     * that the later steps read. heights is shared by the geometry and firstLayout, which clears
     * it whenever the box changes.
     */
    private List<PrintedPage> run(PrintOptions o) {
        var s = begin(o);
        var heights = new HashMap<String, Float>();
        var geo = geometry(s, heights);
        var laidAt = new IdentityHashMap<Pagination.Result, Float>();
        var first = firstLayout(s, geo, heights, laidAt);
        // A hidden root still yields one blank page, sized by the first page's box, so callers
        // never get an empty list.
        if (first == null) { var b0 = s.resolve("", true, false, false); return List.of(new PrintedPage(1, b0.w(), b0.h(), true, List.of())); }
        var run = segments(s, geo, laidAt, first);
        var out = new ArrayList<PrintedPage>();
        // Pages are built strictly in order because page advances the running counters and the
        // string carry in run.
        for (int i = 0; i < run.all.size(); i++) out.add(page(s, run, i));
        return out;
    }

    private PageStyles begin(PrintOptions o) {
        // A zero or negative scale falls back to 1. The em is reset to 16 so that a root font size
        // from an earlier print does not leak in.
        scale = o.scale() > 0 ? o.scale() : 1;
        safeInset = o.safeInset();
        PageStyles.EM.set(16f);
        defaultBox(o);
        var parsed = src.doc().parsed();
        // system area: the page area under the default page styles alone, with no authored @page rules
        var print = new Media.State(o.pageWidth(), o.pageHeight(), false, false, "print");
        // Resolving with no rules gives the area every media query is measured against, so @media
        // print conditions do not depend on the authored margins.
        var sys = new PageStyles(List.of(), print, o);
        var sysBox = sys.resolve("", false, false, false);
        sysArea = new float[]{sysBox.contentW(), sysBox.contentH()};
        // The authored rules are evaluated with the media width and height of that system area,
        // and cascade by the stylesheet's layer rank.
        return new PageStyles(parsed.page().sheet().pageRules(),
                new Media.State(sysBox.contentW(), sysBox.contentH(), false, false, "print"), o,
                parsed.page().sheet()::layerRank);
    }

    private static Pagination.Geometry geometry(PageStyles s, Map<String, Float> heights) {
        return new Pagination.Geometry() {
            // Cache keys fold in parity, first-page flag, name and blank flag. Index 0 with no
            // name and not blank keys as 0ffalse, index 3 as 1false, so pages sharing those inputs
            // share one resolve.
            @Override public float contentHeight(int index, String name, boolean blank) {
                return heights.computeIfAbsent((index % 2) + (index == 0 ? "f" : "") + name + blank,
                        k -> s.resolve(name, index == 0, index % 2 == 1, blank).contentH());
            }

            // Widths share the same map under a w prefix, so the single clear in firstLayout drops
            // both kinds at once.
            @Override public float contentWidth(int index, String name, boolean blank) {
                return heights.computeIfAbsent("w" + (index % 2) + (index == 0 ? "f" : "") + name + blank,
                        k -> s.resolve(name, index == 0, index % 2 == 1, blank).contentW());
            }
        };
    }

    /** A segment's measured content box and its settled pagination. */
    private record Laid(Pagination.Result result, float w, float h) { }

    /**
     * Settles the first segment's content box to a fixed point: paginates at the plain page
     * box, then again while the root's styles or the first page's own rule change the box
     * (at most five passes). Each result records the width it laid out at. Returns
     * {@code null} when the root is hidden — the document prints nothing.
     */
    private Laid firstLayout(PageStyles s, Pagination.Geometry geo, Map<String, Float> heights,
            Map<Pagination.Result, Float> laidAt) {
        // Pass one lays out at the plain page box, with no name and not first, which may differ
        // from the first page's own box.
        var plain0 = s.resolve("", false, false, false);
        float lw = plain0.contentW(), lh = plain0.contentH();
        Pagination.Result r = null;
        for (int pass = 0; pass < 5; pass++) {
            var view = open(lw, lh, null);
            // The result is keyed to the width it was laid out at; acrossParts reads that width
            // back as the extent of the across frame.
            r = paginated(view, v -> v.paginate(geo));
            laidAt.put(r, lw);
            // A hidden root ends the whole print; the caller turns null into one blank page.
            if (get(view.query(PageView::rootHidden))) return null;
            // A root change can shift every page box, so the plain box is resolved again and the
            // cached heights dropped before the next pass.
            if (rootChanged(view, s)) {          // root changed → re-resolve the plain page box
                var p0 = s.resolve("", false, false, false); lw = p0.contentW(); lh = p0.contentH();
                heights.clear(); continue;
            }
            var fp = s.resolve(r.pages().get(0).name(), true, false, false);
            // Stops once the first page's named box matches the laid box within 0.01 in both axes.
            // Otherwise it relays at that box, and after five passes it keeps whatever the last
            // pass produced.
            if (Math.abs(fp.contentW() - lw) < 0.01f && Math.abs(fp.contentH() - lh) < 0.01f) break;
            lw = fp.contentW(); lh = fp.contentH(); heights.clear();
        }
        return new Laid(r, lw, lh);
    }

    /** Re-snapshots the live document root; true when it changed the page box (re-measure convergence). */
    private boolean rootChanged(PageView view, PageStyles s) {
        // The canvas CSS is escaped for ampersands and double quotes because it is spliced into a
        // double-quoted style attribute in canvasParts.
        canvasCss = get(view.query(PageView::canvasBackground)).replace("&", "&amp;").replace("\"", "&quot;");
        var rule = get(view.query(PageView::rootRule));
        rootCounters = get(view.query(PageView::rootCounters));
        lang = get(view.query(PageView::rootLang));
        // A non-empty root rule is prefixed to every later snippet, so margin boxes inherit the
        // root's styles.
        if (!rule.isEmpty()) inheritFrom(rule);
        float em = 16f;
        // Reads the number after the fixed 15-character html{font-size: prefix up to px, so a rule
        // starting html{font-size:20px; sets the em to 20.
        if (rule.startsWith("html{font-size:"))
            em = Float.parseFloat(rule.substring(15, rule.indexOf("px")));
        // The checks short-circuit in order: a changed em, then changed root variables, then a
        // changed writing mode or direction. Any of them forces a re-resolve.
        if (Math.abs(em - PageStyles.EM.get()) > 0.001f) { PageStyles.EM.set(em); return true; }
        if (s.rootVars(get(view.query(PageView::rootVars)))) return true;
        var flow = get(view.query(PageView::rootFlow));
        return s.rootMode(flow[0], flow[1].equals("rtl"));
    }

    /** The whole document split into width segments — one per set of like-sized pages. */
    private static final class Run {
        /**
         * all and owner are parallel lists: the page at index i was cut by the result
         * owner.get(i).
         */
        final List<Pagination.Pg> all = new ArrayList<>();
        final List<Pagination.Result> owner = new ArrayList<>();
        final Map<Pagination.Result, Float> laidAt;
        /**
         * The index in all of each segment's first page; subtracting it from a page index gives
         * the page's position inside its segment.
         */
        final Map<Pagination.Result, Integer> segStart = new IdentityHashMap<>();
        /**
         * One tall or wide canvas frame per segment, built on first use and sliced by every page
         * of that segment.
         */
        final Map<Pagination.Result, Frame> tallCanvas = new IdentityHashMap<>();
        /** The last string value per name — a page with no assignment carries the prior value. */
        final Map<String, String> carry = new HashMap<>();
        /**
         * Running counter values between pages. turnPage replaces the map on each page rather than
         * mutating it.
         */
        Map<String, Integer> counters = new HashMap<>();

        Run(Map<Pagination.Result, Float> laidAt) { this.laidAt = laidAt; }
    }

    /** Cuts the document into segments at each page whose content box differs, paginating each. */
    private Run segments(PageStyles s, Pagination.Geometry geo, Map<Pagination.Result, Float> laidAt, Laid first) {
        // The first result's pages are kept up to the first page whose box differs; the remainder
        // is paginated again at the new box.
        var run = new Run(laidAt);
        var r = first.result();
        float lw = first.w(), lh = first.h();
        float unitW = lw, unitH = lh;        // viewport units stay on the first segment's box while width changes
        int done = 0;
        while (true) {
            var pgs = r.pages();
            int cut = pgs.size();
            // The scan starts at the second page because the first page of a segment is the one it
            // was laid out at. Parity and first-page status use the absolute index done+i, not the
            // index within the segment.
            for (int i = 1; i < pgs.size(); i++) {
                var bx = s.resolve(pgs.get(i).name(), done + i == 0, (done + i) % 2 == 1, pgs.get(i).blank());
                // A 0.01 difference in either content axis is enough to start a new segment.
                if (Math.abs(bx.contentW() - lw) > 0.01f || Math.abs(bx.contentH() - lh) > 0.01f) { cut = i; break; }
            }
            // Pages from the cut onward are dropped here because the next pass lays them out again
            // at their own box.
            for (int i = 0; i < cut; i++) { run.all.add(pgs.get(i)); run.owner.add(r); }
            if (cut == pgs.size()) break;
            // segment break: the next content box, with page index and absolute state carried forward
            var at = pgs.get(cut);
            var bx = s.resolve(at.name(), done + cut == 0, (done + cut) % 2 == 1, at.blank());
            done += cut;
            lw = bx.contentW(); lh = bx.contentH();
            int base = done; Pagination.Anchor anchor = at.anchor();
            var prevTops = r.absTops();
            // The absolute layer resumes at the top recorded for the cut page, clamped to the last
            // recorded top, or at 0 when there are none.
            float absFrom = prevTops.isEmpty() ? 0f : prevTops.get(Math.min(cut, prevTops.size() - 1));
            var carry = r.absAt();
            var view = open(lw, lh, new float[]{unitW, unitH});
            // The new pass starts numbering at base, begins at the cut page's anchor and inherits
            // the prior segment's absolute state, so page parity and positioned content continue
            // across the break.
            r = paginated(view, v -> v.paginate(geo, base, anchor, absFrom, carry));
            laidAt.put(r, lw);
        }
        // putIfAbsent keeps the first index per result, because every later page of the same
        // segment would otherwise overwrite it.
        for (int i = 0; i < run.all.size(); i++) run.segStart.putIfAbsent(run.owner.get(i), i);
        run.counters.put("page", 0);   // the page counter starts before the first page; the root's resets follow
        if (rootCounters != null)
            applyCounters(run.counters, Map.of("counter-reset", rootCounters), Map.of());
        return run;
    }

    /** One printed page: the page box, canvas, flow, sticky parts, margin boxes and its state. */
    private PrintedPage page(PageStyles s, Run run, int i) {
        // Each page resolves its own box by absolute index, so first, left and right and named
        // rules apply even inside one segment.
        var pg = run.all.get(i);
        var seg = run.owner.get(i);
        var b = s.resolve(pg.name(), i == 0, i % 2 == 1, pg.blank());
        var parts = new ArrayList<PrintedPage.Part>();
        // Origin of the page's content area: page margin plus the box's inset on each axis.
        float cx = b.ml() + b.il(), cy = b.mt() + b.it();
        // The page box — the area's background and border-box. The page
        // area is the page minus its page-margins; the page box is the sheet.
        var box = pageBox(b);
        // the inherited subset of this page's declarations — what cascades onto
        // margin-box content.
        pageInh = inheritedDecls(b);
        // Must run before marginBoxes, which copies pageCounters for every margin box on this
        // page.
        run.counters = turnPage(run.counters, b.decls());
        if (box != null) parts.add(new PrintedPage.Part(box, 0, 0, 0, 0, b.w(), b.h()));
        // Recorded before canvas and flow parts are added, so margin boxes with a negative z-index
        // can be slotted in right after the page box.
        int underContent = parts.size();
        if (!canvasCss.isEmpty()) canvasParts(b, pg, seg, i, run, parts, cx, cy);
        // A segment with a non-zero flow is laid out across the page, so its pages take slices
        // along the width instead of the height.
        if (!pg.blank() && seg.flow() != 0) acrossParts(b, pg, seg, i, run, parts, cx, cy);
        else if (!pg.blank()) flowParts(b, pg, seg, i, run, parts, cx, cy);
        // string() resolution: the values a page's own content assigned feed this
        // page's and the following pages' margin boxes (the carry); the page's
        // headings are recorded with their positions.
        var onPage = strings(pg, seg);
        var heads = headings(pg, seg, cx, cy);
        // Snapshot of the carry before this page's own assignments; string() reads it as the value
        // from earlier pages.
        var before = new HashMap<>(run.carry);
        for (var e : onPage.entrySet()) run.carry.put(e.getKey(), e.getValue()[1]);
        marginBoxes(b, i + 1, run.all.size(), parts, underContent, (name, kind) -> {
            var a = onPage.get(name); var prev = before.get(name);
            return switch (kind) {
                // first-except gives an empty string on a page that assigns the name itself, and
                // the carried value elsewhere.
                case "first-except" -> a != null ? "" : prev;
                case "last" -> a != null ? a[1] : prev;
                // start prefers the value in force at the page top, then the carried value, then
                // the first assignment on the page.
                case "start" -> a != null && a[2] != null ? a[2] : prev != null ? prev : a != null ? a[0] : null;
                // The default first kind, and any other kind, takes the first assignment on this
                // page, else the carried value.
                default -> a != null ? a[0] : prev;
            };
        });
        return new PrintedPage(i + 1, b.w(), b.h(), pg.blank(), parts, heads, lang, rotation(b));
    }

    /** The inherited subset of a page box's declarations — typography and text handling. */
    private static String inheritedDecls(PageStyles.Box b) {
        // Keeps only declarations whose names match the listed typography and text prefixes,
        // serialised as name:value; pairs, for prefixing into every margin-box snippet.
        var inh = new StringBuilder();
        for (var e : b.decls().entrySet()) {
            String k = e.getKey();
            if (k.equals("color") || k.startsWith("font") || k.startsWith("line-height")
                    || k.startsWith("letter-spacing") || k.startsWith("word-spacing")
                    || k.startsWith("text-transform") || k.startsWith("white-space")
                    || k.startsWith("text-wrap") || k.startsWith("tab-size")
                    || k.startsWith("word-break") || k.startsWith("overflow-wrap")
                    || k.startsWith("writing-mode"))
                inh.append(k).append(':').append(e.getValue()).append(';');
        }
        return inh.toString();
    }

    /** Background propagation: the root's canvas inside the page box's border. */
    private void canvasParts(PageStyles.Box b, Pagination.Pg pg, Pagination.Result seg, int i, Run run,
            List<PrintedPage.Part> parts, float cx, float cy) {
        // The canvas fills the page area inside the page box's border, so it excludes both the
        // page margins and the border widths.
        float bt = border(b, "top"), br = border(b, "right"), bb = border(b, "bottom"), bl = border(b, "left");
        float cw = b.w() - b.ml() - b.mr() - bl - br, ch = b.h() - b.mt() - b.mb() - bt - bb;
        if (cw <= 0 || ch <= 0) return;
        // With an image or gradient, the fixed-size canvas keeps only its colour, and the image is
        // drawn by a separate segment-sized frame so it flows across pages.
        boolean pic = canvasCss.contains("url(") || canvasCss.contains("gradient(");
        var canvas = frame(head + "<div style=\"width:" + cw + "px;height:" + ch + "px;" + canvasCss
                + (pic ? ";background-image:none" : "") + "\"></div>", cw, ch);
        // The canvas sits inside the page box's border.
        parts.add(new PrintedPage.Part(canvas, b.ml() + bl, b.mt() + bt, b.ml() + bl, b.mt() + bt, cw, ch));
        if (!pic || pg.blank()) return;
        // An image background spans the whole segment; each page shows its own slice of it.
        boolean across = seg.flow() != 0;
        // The image frame spans at least the document height, or the page count of the segment
        // times the content extent, whichever is larger, so the last page is covered too.
        float dh = Math.max(seg.docHeight(), Collections.frequency(run.owner, seg) * (across ? b.contentW() : b.contentH()));
        // Position of this page within its segment; a page 2 pages in with content height 500
        // shifts the tall frame up by 1000.
        int n = i - run.segStart.get(seg);
        if (across) {
            var wide = run.tallCanvas.computeIfAbsent(seg, k -> frame(head + "<div style=\"width:" + dh
                    + "px;height:" + b.contentH() + "px;" + canvasCss + ";background-color:transparent\"></div>", dh, b.contentH()));
            // The across case slices the wide frame along x with the same left-origin placement as
            // acrossPart flow 0.
            parts.add(acrossPart(wide, 0, dh, n * b.contentW(), b.contentW(), cx, cy, b.contentW(), b.contentH()));
        } else {
            var tall = run.tallCanvas.computeIfAbsent(seg, k -> frame(head + "<div style=\"width:" + b.contentW()
                    + "px;height:" + dh + "px;" + canvasCss + ";background-color:transparent\"></div>", b.contentW(), dh));
            parts.add(new PrintedPage.Part(tall, cx, cy - n * b.contentH(), cx, cy, b.contentW(), b.contentH()));
        }
    }

    /** Across-flow: replay the page's across frame plus its document-root sticky parts. */
    private static void acrossParts(PageStyles.Box b, Pagination.Pg pg, Pagination.Result seg, int i, Run run,
            List<PrintedPage.Part> parts, float cx, float cy) {
        // The across frame's extent is the width its result was laid out at, falling back to the
        // page's content width if none was recorded.
        float cw = b.contentW(), ch = b.contentH(), lwSeg = run.laidAt.getOrDefault(seg, cw);
        // A page shows at most one content width of its span along the flow.
        float slice = Math.min(pg.bottom() - pg.top(), cw);
        parts.add(acrossPart(seg.frame(), seg.flow(), lwSeg, pg.top(), slice, cx, cy, cw, ch));
        if (seg.abs() != null) {                            // this page's absolute slice
            int k = i - run.segStart.get(seg);
            var tops = seg.absTops();
            // Absolute slices come from the recorded tops; past the end of that list they fall
            // back to equal steps of the content width.
            float t0 = k < tops.size() ? tops.get(k) : k * cw;
            float t1 = k + 1 < tops.size() ? tops.get(k + 1) : t0 + cw;
            parts.add(acrossPart(seg.abs(), seg.flow(), lwSeg, t0, Math.min(cw, t1 - t0), cx, cy, cw, ch));
        }
        if (seg.fixed() != null)                            // fixed repeats on every page
            parts.add(new PrintedPage.Part(seg.fixed(), cx, cy, cx, cy, cw, ch));
        if (seg.top() != null)                              // the top sliver stays on top
            parts.add(acrossPart(seg.top(), seg.flow(), lwSeg, pg.top(), slice, cx, cy, cw, ch));
    }

    /** Block flow: the layers under the flow, repeated head/foot rows, the page slice, the gap fill and the layers above. */
    private static void flowParts(PageStyles.Box b, Pagination.Pg pg, Pagination.Result seg, int i, Run run,
            List<PrintedPage.Part> parts, float cx, float cy) {
        // Layers under the flow are added first so that the flow slice paints over them.
        if (seg.underAbs() != null)
            parts.add(absPart(seg.underAbs(), b, seg, i - run.segStart.get(seg), cx, cy));
        if (seg.underFixed() != null)
            parts.add(new PrintedPage.Part(seg.underFixed(), cx, cy, cx, cy, b.contentW(), b.contentH()));
        // Head and foot rows reserve room at the top and bottom, and the slice of flow shown is
        // limited to what is left between them.
        float hr = pg.headRoom(), room = b.contentH() - hr - pg.footRoom();
        float slice = Math.min(pg.bottom() - pg.top(), room);
        boolean over = pg.over() != 0;
        // Without an over flag the repeated head rows are painted before the slice, from the
        // segment's own frame.
        if (pg.head() != null && !over) rows(parts, seg.frame(), pg.head(), cx, cy, b.contentW());
        // The frame is shifted up by the page's top so the span top..top+slice appears just below
        // the head room.
        parts.add(new PrintedPage.Part(seg.frame(), cx, cy + hr - pg.top(), cx, cy + hr, b.contentW(), slice));
        if (pg.head() != null && over)
            rows(parts, pg.over() != 0 && pg.own() != null && (pg.over() & 1) != 0 ? pg.own() : seg.frame(),
                    pg.head(), cx, cy, b.contentW());
        if (pg.foot() != null) {
            // Bit 2 of over pins the foot to the bottom of the content box; otherwise it follows
            // directly after the slice.
            float fy = (pg.over() & 2) != 0 ? cy + b.contentH() - pg.footHeight() : cy + hr + slice;
            rows(parts, pg.over() != 0 && pg.own() != null && (pg.over() & 2) != 0 ? pg.own() : seg.frame(), pg.foot(), cx, fy, b.contentW());
        }
        float left = room - slice;
        // The gap frame fills the rest of the room when the slice ends more than 0.01 short of it.
        if (pg.gap() != null && pg.gap().frame() != null && left > 0.01f)
            parts.add(new PrintedPage.Part(pg.gap().frame(), cx, cy + hr - pg.top(), cx, cy + hr + slice, b.contentW(), left));
        if (seg.abs() != null) {
            int k = i - run.segStart.get(seg);
            parts.add(absPart(seg.abs(), b, seg, k, cx, cy));
            // The absolute layer's own gap fill shares the page's index within the segment with
            // the slice added just before it.
            absGapPart(seg, k, b, parts, cx, cy);
        }
        if (seg.fixed() != null)
            parts.add(new PrintedPage.Part(seg.fixed(), cx, cy, cx, cy, b.contentW(), b.contentH()));
        if (seg.top() != null)
            parts.add(new PrintedPage.Part(seg.top(), cx, cy + hr - pg.top(), cx, cy + hr, b.contentW(), slice));
    }

    /**
     * Shows the abs frame's span t0..t1 at the content origin, capped at one content height.
     * Without recorded tops, page k shows k times contentH onward.
     */
    private static PrintedPage.Part absPart(Frame f, PageStyles.Box b, Pagination.Result seg, int k, float cx, float cy) {
        var tops = seg.absTops();
        float t0 = k < tops.size() ? tops.get(k) : k * b.contentH();
        float t1 = k + 1 < tops.size() ? tops.get(k + 1) : t0 + b.contentH();
        return new PrintedPage.Part(f, cx, cy - t0, cx, cy, b.contentW(), Math.min(b.contentH(), t1 - t0));
    }

    private static void absGapPart(Pagination.Result seg, int k, PageStyles.Box b, List<PrintedPage.Part> parts, float cx, float cy) {
        // Nothing is added without a gap frame for this page. When there is one, absTops is
        // expected to hold an entry for the next page as well.
        var gaps = seg.absGaps();
        if (k >= gaps.size() || gaps.get(k) == null || gaps.get(k).frame() == null) return;
        float t0 = seg.absTops().get(k), t1 = seg.absTops().get(k + 1);
        parts.add(new PrintedPage.Part(gaps.get(k).frame(), cx, cy - t0, cx, cy + t1 - t0, b.contentW(), gaps.get(k).height()));
    }

    /**
     * rows holds start and end pairs in frame coordinates. The pairs {100,130,130,150} show span
     * 100..130 at y and then 130..150 at y+30, stacking each range below the last.
     */
    private static void rows(List<PrintedPage.Part> parts, Frame f, float[] rows, float cx, float y, float w) {
        for (int k = 0; k + 1 < rows.length; k += 2) {
            float rh = rows[k + 1] - rows[k];
            parts.add(new PrintedPage.Part(f, cx, y - rows[k], cx, y, w, rh));
            y += rh;
        }
    }

    /**
     * Per name it keeps the first value, the last value, and the value at the page top if the
     * first assignment sits within 0.01 of it. Blank pages assign nothing.
     */
    private static Map<String, String[]> strings(Pagination.Pg pg, Pagination.Result seg) {
        var onPage = new HashMap<String, String[]>();
        if (pg.blank()) return onPage;
        for (var st : seg.strings()) {
            // An assignment belongs to this page if it lies from the top up to the bottom. One
            // exactly on the bottom edge goes to the next page, unless the page has no height.
            if (st.y() < pg.top() - 0.01f) continue;
            if (st.y() >= pg.bottom() - 0.01f && st.y() > pg.top()) continue;
            var a = onPage.computeIfAbsent(st.name(), k -> new String[]{st.value(), st.value(),
                    st.y() <= pg.top() + 0.01f ? st.value() : null});
            a[1] = st.value();
        }
        return onPage;
    }

    private static List<PrintedPage.Heading> headings(Pagination.Pg pg, Pagination.Result seg, float cx, float cy) {
        var heads = new ArrayList<PrintedPage.Heading>();
        if (pg.blank()) return heads;
        for (var st : seg.strings()) {
            // Only entries named #h plus a digit are headings; the level is that third character,
            // so #h2 is level 2.
            if (!st.name().startsWith("#h") || st.y() < pg.top() - 0.01f) continue;
            if (st.y() >= pg.bottom() - 0.01f && st.y() > pg.top()) continue;
            // The heading's y is placed on the printed page: content origin plus head room plus
            // its offset below the page's top, never above the slice.
            heads.add(new PrintedPage.Heading(st.name().charAt(2) - '0', st.value(),
                    cx, cy + pg.headRoom() + Math.max(0, st.y() - pg.top())));
        }
        return heads;
    }

    private static <T> T get(CompletableFuture<T> f) { return Relayout.get(f); }

    /**
     * Runs the pagination and, once, lets the document's images settle: when settling
     * reports a change, the pagination runs again.
     */
    private Pagination.Result paginated(PageView view, Function<PageView, Pagination.Result> cut) {
        // The same cut function is applied again after images settle, so the pagination reflects
        // decoded image sizes; it reruns at most once.
        var r = get(view.query(cut::apply));
        if (PrintImages.settle(view, r, res)) r = get(view.query(cut::apply));   // decoded → re-cut
        return r;
    }

    /**
     * units is null for the first segment, which then takes its own box as the unit viewport.
     * Later segments pass the first segment's box so that vw and vh stay constant.
     */
    private PageView open(float w, float h, float[] units) {
        return Relayout.open(src, w, h, scale, true, null, v -> {
            if (units != null) v.unitViewport(units[0], units[1]);
            // Media queries follow the system area (the default page area), not the
            // segment's constrained content box.
            if (sysArea == null) return;
            if (units == null) v.unitViewport(w, h);
            v.mediaViewport(sysArea[0], sysArea[1]);
        }, subdocuments);
    }

    /** An off-page snippet document holding just {@code html} at viewport {@code w×h}. */
    private PageView snippet(ParseCache.Parsed parsed, float w, float h) {
        // The view uses an inline executor and print display mode, and publishes an empty
        // snapshot, so its frame can be queried synchronously from this thread.
        var v = new PageView(PageExecutor.inline().actor("print"), f -> { }, false);
        v.settings(ViewSettings.builder().displayMode(ViewSettings.DisplayMode.PRINT).build());
        if (sysArea != null) { v.unitViewport(w, h); v.mediaViewport(sysArea[0], sysArea[1]); }
        // The viewport is kept at least 1 by 1, so zero-sized margin boxes still get a valid view.
        v.viewport(new Viewport(Math.max(1, w), Math.max(1, h), scale));
        v.load(parsed);
        v.publish(Snapshot.of(Map.of()));
        // Images settle before the view is returned, so the frame and sizes that callers query
        // already include them.
        PrintImages.settle(v, res);     // let the snippet's images settle
        return v;
    }

    /** The root's canvas background, the root's counter resets and its language. */
    private String canvasCss = "", rootCounters, lang = "";

    /** The compose context for margin-box snippets: the document root's inherited rule as a
     *  preface, and defaults that clear the body's margins, padding and background. */
    private String head = "<!DOCTYPE html><html><head><style>html,body{margin:0;padding:0;background:none}</style></head><body>";

    /** Rebuilds the compose context from the document root's inherited rule. */
    private void inheritFrom(String rootRule) {
        // The root rule comes before the reset block, so the html and body margin, padding and
        // background rules still win over it.
        head = "<!DOCTYPE html><html><head><style>" + rootRule
                + "html,body{margin:0;padding:0;background:none}</style></head><body>";
    }

    /**
     * The key includes the size because the same HTML is rendered at the requested viewport. A
     * cached frame is reused for the rest of the run.
     */
    private Frame frame(String html, float w, float h) {
        String key = w + "x" + h + html;
        Frame f = frames.get(key);
        if (f == null) {
            var v = snippet(ParseCache.shared().get(res, html, fonts), w, h);
            f = get(v.query(PageView::frame));
            frames.put(key, f);
        }
        return f;
    }

    /** The auto-size: the snippet's first div's extent, measured once and cached. */
    private float[] measure(String html) {
        float[] s = sizes.get(html);
        if (s == null) {
            // Measured at a 20000 by 20000 viewport so content does not wrap against the viewport.
            // A missing div gives {0,0}, and that result is cached too.
            var v = snippet(ParseCache.shared().get(res, html, fonts), 20000, 20000);
            s = get(v.query(x -> x.sizeOf("div")));
            if (s == null) s = new float[]{0, 0};
            sizes.put(html, s);
        }
        return s;
    }

    /**
     * A side draws no border if its style is missing, none or hidden. A missing or medium width
     * counts as 3, thin as 1, thick as 5; other values resolve as lengths with 3 as the fallback.
     */
    private float border(PageStyles.Box b, String side) {
        String style = b.decls().get("border-" + side + "-style");
        if (style == null || style.equals("none") || style.equals("hidden")) return 0;
        String w = b.decls().get("border-" + side + "-width");
        if (w == null || w.equals("medium")) return 3;
        return w.equals("thin") ? 1 : w.equals("thick") ? 5 : PageStyles.len(w, 3f, 0, units);
    }

    /**
     * The page box: its background covers the whole sheet, and its border, outline,
     * shadow, opacity and color apply to the page area inside the page margins.
     * {@code null} when hidden or when there is nothing to paint.
     */
    private Frame pageBox(PageStyles.Box b) {
        // A hidden or collapsed page box paints nothing at all, not even its background.
        var bg = new StringBuilder();
        var css = new StringBuilder();
        String vis = b.decls().get("visibility");
        if (vis != null && (vis.trim().equals("hidden") || vis.trim().equals("collapse"))) return null;
        for (var e : b.decls().entrySet()) {
            String k = e.getKey();
            String decl = k + ":" + e.getValue() + ";";
            // Background declarations go onto the full-sheet div; border, outline, shadow, opacity
            // and colour declarations go onto the inner page-area div.
            if (k.startsWith("background")) bg.append(decl);
            else if (k.startsWith("border") || k.startsWith("outline") || k.equals("opacity")
                    || k.equals("color") || k.equals("box-shadow")) css.append(decl);
        }
        // Colour or opacity alone paints nothing, so without a background, border, outline or
        // shadow no frame is built.
        if (bg.length() == 0 && css.indexOf("border") < 0 && css.indexOf("outline") < 0
                && css.indexOf("box-shadow") < 0) return null;
        // The inner div uses border-box sizing at the page area's size and position, so its border
        // stays inside the page margins.
        float w = b.w() - b.ml() - b.mr(), h = b.h() - b.mt() - b.mb();
        String color = b.decls().containsKey("color") ? "color:" + b.decls().get("color") + ";" : "";
        return frame(head + "<div style=\"position:absolute;left:0;top:0;width:" + b.w() + "px;height:" + b.h() + "px;" + bg
                + "\"></div><div style=\"position:absolute;box-sizing:border-box;left:" + b.ml() + "px;top:" + b.mt()
                + "px;width:" + w + "px;height:" + h + "px;" + color + css + "\"></div>", b.w(), b.h());
    }

    /** Default alignments for the margin boxes; vertical-align defaults to middle. */
    private static final Map<String, String> ALIGN = Map.ofEntries(
            Map.entry("top-left-corner", "right"), Map.entry("top-left", "left"), Map.entry("top-center", "center"),
            Map.entry("top-right", "right"), Map.entry("top-right-corner", "left"),
            Map.entry("bottom-left-corner", "right"), Map.entry("bottom-left", "left"), Map.entry("bottom-center", "center"),
            Map.entry("bottom-right", "right"), Map.entry("bottom-right-corner", "left"),
            Map.entry("left-top", "center"), Map.entry("left-middle", "center"), Map.entry("left-bottom", "center"),
            Map.entry("right-top", "center"), Map.entry("right-middle", "center"), Map.entry("right-bottom", "center"));
    /**
     * Only side boxes at the ends of a column default to top or bottom; every other box falls back
     * to middle in box.
     */
    private static final Map<String, String> VALIGN = Map.ofEntries(
            Map.entry("left-top", "top"), Map.entry("right-top", "top"),
            Map.entry("left-bottom", "bottom"), Map.entry("right-bottom", "bottom"));

    /** The four margin tokens (top, right, bottom, left) from the shorthand, overridden by the longhands. */
    private static String[] marginTokens(Map<String, String> d) {
        // Follows the CSS shorthand rule: 1px 2px 3px gives top 1px, right 2px, bottom 3px, left
        // 2px. Longhands then replace single sides, and missing sides stay 0.
        String[] out = {"0", "0", "0", "0"};
        String m = d.get("margin");
        if (m != null) {
            String[] t = m.trim().split("\\s+");
            out = switch (t.length) {
                case 1 -> new String[]{t[0], t[0], t[0], t[0]};
                case 2 -> new String[]{t[0], t[1], t[0], t[1]};
                case 3 -> new String[]{t[0], t[1], t[2], t[1]};
                default -> new String[]{t[0], t[1], t[2], t[3]};
            };
        }
        String[] sides = {"top", "right", "bottom", "left"};
        for (int i = 0; i < 4; i++) {
            String l = d.get("margin-" + sides[i]);
            if (l != null) out[i] = l.trim();
        }
        return out;
    }

    /**
     * A side is auto only when its token is exactly auto after the shorthand is split or the
     * longhand is trimmed.
     */
    private static boolean[] autoMargins(Map<String, String> d) {
        String[] t = marginTokens(d);
        boolean[] au = new boolean[4];
        for (int i = 0; i < 4; i++) au[i] = t[i].equals("auto");
        return au;
    }

    /**
     * A margin box's four margin lengths; vertical margins resolve percentages against
     * {@code areaH}, horizontal ones against {@code areaW}. With {@code page-margin-safety},
     * each non-auto margin is adjusted against the device inset on that edge.
     */
    private float[] margins(String name, Map<String, String> d, float areaW, float areaH) {
        // Indices 0 and 2 are top and bottom and resolve percentages against areaH; 1 and 3
        // resolve against areaW.
        String[] t = marginTokens(d);
        float[] out = new float[4];
        String safety = d.get("page-margin-safety");
        for (int i = 0; i < 4; i++) {
            out[i] = PageStyles.len(t[i], 0f, i % 2 == 0 ? areaH : areaW, units);
            if (safety != null && !t[i].equals("auto"))
                out[i] = PageStyles.safe(safety, out[i], inset(name, i));
        }
        return out;
    }

    /** The device inset (safe area) on the margin boxes touching that edge. */
    private float inset(String name, int i) { return onSheetEdge(name, i) ? safeInset : 0f; }

    /** {@code i} 0=top,1=right,2=bottom,3=left — does a margin box touch that sheet edge? */
    private static boolean onSheetEdge(String name, int i) {
        // A corner touches two edges: top-left-corner matches top by its prefix and left by its
        // suffix. A side box such as right-top touches only the right edge.
        return switch (i) {
            case 0 -> name.startsWith("top");
            case 1 -> name.startsWith("right") || name.endsWith("right-corner");
            case 2 -> name.startsWith("bottom");
            default -> name.startsWith("left") || name.endsWith("left-corner");
        };
    }

    /** A margin box's area base for percentage margins: {@code [x,y]} = {width, height}. */
    private static float[] bases(String name, PageStyles.Box b) {
        // Corners use the adjoining margin thicknesses on both axes. Top and bottom boxes span the
        // page area's width with their margin's thickness as height. Side boxes take the side
        // margin's thickness as width and the area's height.
        boolean wide = name.startsWith("top") || name.startsWith("bottom");
        boolean corner = name.endsWith("corner");
        float areaW = b.w() - b.ml() - b.mr(), areaH = b.h() - b.mt() - b.mb();
        float thickH = name.startsWith("top") ? b.mt() : b.mb();
        float thickW = name.startsWith("left") ? b.ml() : b.mr();
        return new float[]{corner ? thickW : wide ? areaW : thickW,
                corner ? thickH : wide ? thickH : areaH};
    }

    /**
     * One axis of a margin box: its area spans {@code len} starting at {@code start}, around
     * a box of {@code size} ({@code NaN} fills the area inside the margins); {@code m1}/{@code m2}
     * are its start and end margins, {@code a1}/{@code a2} whether they are auto, and
     * {@code i1}/{@code i2} the device insets on those sides. Auto margins split the leftover
     * space — evenly when both are auto, otherwise the one auto side absorbs all of it; a box
     * that overflows takes its auto sides' insets and aligns to {@code endSide}.
     *
     * @return {origin, size}
     */
    static float[] fit(float start, float len, float size, float m1, float m2,
            boolean a1, boolean a2, boolean endSide, float i1, float i2) {
        // Both auto: start 10, len 100, size 40 and zero margins and insets leave 60, so the
        // origin is 10+30 = 40. With i1 = 35 the shift d1 = min(35-30, 30) = 5 moves it to 45. A
        // NaN size fills the area, and auto margins become the insets.
        if (Float.isNaN(size)) {           // filled in inside the margins
            if (a1) m1 = i1;
            if (a2) m2 = i2;
            return new float[]{start + m1, Math.max(0, len - m1 - m2)};
        }
        if (a1 || a2) {
            // an overflowing box takes its auto side's safety inset, never negative leftover
            if (size + (a1 ? 0f : m1) + (a2 ? 0f : m2) > len) {
                if (a1) m1 = i1;
                if (a2) m2 = i2;
                return new float[]{endSide ? start + len - m2 - size : start + m1, size};
            }
            float left = len - size - m1 - m2;
            if (a1 && a2) {                // a half smaller than its side's inset shifts
                float h1 = left / 2, h2 = left / 2;   // the box away, by at most the other half
                float d1 = Math.max(0, Math.min(i1 - h1, h2));
                float d2 = Math.max(0, Math.min(i2 - h2, h1));
                return new float[]{start + m1 + h1 + d1 - d2, size};
            }
            // A single auto side absorbs all the leftover: auto on the start pushes the box
            // against the end margin, auto on the end keeps it at the start margin.
            if (a1) return new float[]{start + m1 + left, size};
            if (a2) return new float[]{start + m1, size};
            return new float[]{endSide ? start + len - m2 - size : start + m1, size};
        }
        return new float[]{endSide ? start + len - m2 - size : start + m1, size};
    }

    /** The margin boxes in paint order, clockwise from the top-left corner. */
    private static final String[] PAINT_ORDER = {"top-left-corner", "top-left", "top-center", "top-right",
        "top-right-corner", "right-top", "right-middle", "right-bottom", "bottom-right-corner", "bottom-right",
        "bottom-center", "bottom-left", "bottom-left-corner", "left-bottom", "left-middle", "left-top"};

    /**
     * Two passes. The first resolves content, measures explicit and intrinsic sizes and builds
     * layout specs; then MarginBoxes.layout assigns the areas. The second positions each box in
     * its area, renders it as a frame and sorts by z-index.
     */
    private void marginBoxes(PageStyles.Box b, int page, int pages, List<PrintedPage.Part> parts,
            int underContent, BiFunction<String, String, String> strs) {
        var texts = new LinkedHashMap<String, String>();
        var specs = new HashMap<String, MarginBoxes.Spec>();
        var expl = new HashMap<String, float[]>();
        float areaW = b.w() - b.ml() - b.mr(), areaH = b.h() - b.mt() - b.mb();
        for (String name : MarginBoxes.NAMES) {
            var d = b.boxes().get(name);
            if (d == null) continue;
            // Each margin box starts from this page's counters, so its own counter declarations
            // affect only that box.
            var cs = new HashMap<String, Integer>(pageCounters);
            applyCounters(cs, d, b.decls());
            String text = Content.text(d.get("content"), cs, d.get("quotes"), pages, strs);
            // A box whose content generates nothing gets no spec and is not painted.
            if (text == null) continue;
            texts.put(name, text);
            boolean wide = name.startsWith("top") || name.startsWith("bottom"), corner = name.endsWith("corner");
            float thick = name.startsWith("top") ? b.mt() : name.startsWith("bottom") ? b.mb()
                    : name.startsWith("left") ? b.ml() : b.mr();
            float[] ex = explicit(name, d, text, b);
            expl.put(name, ex);
            // Corners get an automatic spec, since their area is fixed by the page margins.
            if (corner) { specs.put(name, MarginBoxes.Spec.auto(0, 0)); continue; }
            // the margins along the row add to the content size before the layout runs
            var mg = margins(name, d, bases(name, b)[0], bases(name, b)[1]);
            float outerAlong = wide ? mg[1] + mg[3] : mg[0] + mg[2];
            float size = wide ? ex[0] : ex[1];
            // An explicit size along the row is grown by the box's margins along that axis, so the
            // layout allots the outer size.
            if (!Float.isNaN(size)) size += outerAlong;
            float min = 0, max = 0;
            if (Float.isNaN(size)) {                 // auto: measure the content (orthogonal flow aware)
                boolean vert = vertical(d);
                float across = Math.max(0, thick - (wide ? mg[0] + mg[2] : mg[1] + mg[3]));
                // If the text runs perpendicular to the row, the cross dimension is fixed at the
                // margin thickness minus cross margins, and the size along the row is measured at
                // that constraint.
                if (wide == vert) {                  // a fixed cross-axis dimension fixes the size
                    var m = measure(head + inner(name, d, text, "display:inline-block;box-sizing:border-box;"
                            + (wide ? "height:" : "width:") + across + "px;"));
                    min = max = wide ? m[0] : m[1];
                } else if (wide) {
                    min = measure(head + inner(name, d, text, "width:min-content;"))[0];
                    max = measure(head + inner(name, d, text, "width:max-content;"))[0];
                } else {                             // a side box with horizontal text: its height range
                    min = measure(head + inner(name, d, text, "display:inline-block;height:min-content;"))[1];
                    max = measure(head + inner(name, d, text, "display:inline-block;height:max-content;"))[1];
                }
                // Measured ranges are grown by the same outer margins as explicit sizes, so both
                // kinds of spec compare consistently.
                min += outerAlong; max += outerAlong;
            }
            specs.put(name, new MarginBoxes.Spec(true, size, min, max));
        }
        var rects = MarginBoxes.layout(b.w(), b.h(), b.mt(), b.mr(), b.mb(), b.ml(), specs);
        List<Object[]> placed = new ArrayList<>();
        for (String name : PAINT_ORDER) {
            float[] r = rects.get(name);
            // Boxes the layout gave no area, or a zero or negative width or height, are skipped.
            if (r == null || r[2] <= 0 || r[3] <= 0) continue;
            var d = b.boxes().get(name);
            float[] ex = expl.get(name);
            var mg = margins(name, d, bases(name, b)[0], bases(name, b)[1]);
            var au = autoMargins(d);
            boolean top = name.startsWith("top"), left = name.startsWith("left");
            // Left boxes and left corners align to the end when they overflow horizontally; the
            // insets come from the left and right sheet edges.
            float[] xs = fit(r[0], r[2], ex[0], mg[3], mg[1], au[3], au[1],
                    left || name.endsWith("left-corner"), inset(name, 3), inset(name, 1));
            float exH = ex[1];
            String hv = d.get("height");
            // An intrinsic height keyword is measured at the width just fitted, so the height
            // follows how the text wraps at that width.
            if (Float.isNaN(exH) && hv != null && hv.trim().matches("(max|min|fit)-content(\\(.*\\))?"))
                exH = measure(head + "<div style=\"" + style(d) + "box-sizing:border-box;width:" + xs[1] + "px;\">"
                        + texts.get(name) + "</div>")[1];
            float[] ys = fit(r[1], r[3], exH, mg[0], mg[2], au[0], au[2], top,
                    inset(name, 0), inset(name, 2));
            if (xs[1] <= 0 || ys[1] <= 0) continue;
            // snap the part origin to the device pixel grid and place the sub-pixel remainder
            // as a margin inside the frame, so the box keeps its exact position.
            float px = (float) Math.floor(xs[0] * scale) / scale;
            float py = (float) Math.floor(ys[0] * scale) / scale;
            float fx = xs[0] - px, fy = ys[0] - py;
            String html = head + "<div style=\"margin:" + fy + "px 0 0 " + fx + "px\">"
                    + box(name, d, texts.get(name), xs[1], ys[1]) + "</div>";
            // Every margin-box part covers the whole sheet as its clip, at the snapped origin.
            placed.add(new Object[]{zIndex(d),
                    new PrintedPage.Part(frame(html, fx + xs[1], fy + ys[1]), px, py, 0, 0, b.w(), b.h())});
        }
        // The sort is stable, so boxes with equal z-index keep the clockwise paint order.
        placed.sort(Comparator.comparingInt(o -> (Integer) o[0]));
        int behind = 0;
        // a negative z-index puts the box behind the canvas and the content, above the page box
        for (var o : placed) {
            // Negative z-index boxes are inserted after the page box in ascending order; the rest
            // append above all content.
            if ((Integer) o[0] < 0) parts.add(underContent + behind++, (PrintedPage.Part) o[1]);
            else parts.add((PrintedPage.Part) o[1]);
        }
    }

    private static int zIndex(Map<String, String> d) {
        String z = d.get("z-index");
        // A missing or unparseable z-index counts as 0.
        try { return z == null ? 0 : Integer.parseInt(z.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Written by turnPage for the current page and copied by marginBoxes, so the counters shown in
     * margin boxes are the current page's values.
     */
    private Map<String, Integer> pageCounters = new HashMap<>();

    /** Apply a page's counter declarations + the automatic page counter over the running state. */
    private Map<String, Integer> turnPage(Map<String, Integer> running, Map<String, String> page) {
        // The page's own declarations apply to a copy; carried then decides which values survive
        // into the next page.
        pageCounters = new HashMap<>(running);
        applyCounters(pageCounters, page, null);
        return carried(running, pageCounters, page);
    }

    /**
     * A property's effective value on a margin box: the margin-box declaration, but the
     * keyword {@code inherit} resolves to the page box's own value.
     */
    private static String counterValue(Map<String, String> d, Map<String, String> page, String prop) {
        String v = d.get(prop);
        // Only the trimmed keyword inherit is replaced, and only when a page map is given.
        return v != null && v.trim().equals("inherit") && page != null ? page.get(prop) : v;
    }

    /**
     * The running state after a page: the page's values, except that counters the page
     * resets go back to their value before the page, or away if they had none.
     */
    private static Map<String, Integer> carried(Map<String, Integer> before, Map<String, Integer> page,
            Map<String, String> d) {
        // If before holds chapter 3 and the page resets chapter and then increments it, the page
        // shows the reset value while the next page continues from 3. A counter absent before the
        // page is dropped.
        var out = new HashMap<>(page);
        String v = d.get("counter-reset");
        var ops = v == null ? null : dev.calbevel.armaweave.css.Content.counterOps(v, 0, true);
        if (ops == null) return out;
        for (var o : ops) {
            String name = (String) o[0];
            Integer old = before.get(name);
            if (old == null) out.remove(name); else out.put(name, old);
        }
        return out;
    }

    private static void applyCounters(Map<String, Integer> cs, Map<String, String> d, Map<String, String> page) {
        // Reset, then increment, then set, so on one page a set overrides an increment, which in
        // turn builds on a reset.
        for (String prop : new String[]{"counter-reset", "counter-increment", "counter-set"}) {
            String v = counterValue(d, page, prop);
            if (v == null) {
                // Without a counter-increment, a call with a null page map also adds one to page.
                // Margin-box calls pass the page map and skip this.
                if (prop.equals("counter-increment") && page == null) cs.merge("page", 1, Integer::sum);
                continue;
            }
            // Names without a value default to 1 for increments and 0 for resets and sets; an
            // unparseable value is skipped.
            var ops = dev.calbevel.armaweave.css.Content.counterOps(v, prop.equals("counter-increment") ? 1 : 0,
                    prop.equals("counter-reset"));
            if (ops == null) continue;
            for (var o : ops) {
                String name = (String) o[0];
                // pages is never stored; counter(pages) reads the page total instead.
                if (name.equals("pages")) continue;          // reserved: emits the total
                int n = o[1] == null ? 0 : (Integer) o[1];
                if (prop.equals("counter-increment")) cs.merge(name, n, Integer::sum);
                else cs.put(name, n);
            }
        }
    }

    /** Does this margin box lay its text out vertically (vertical or sideways writing mode)? */
    private boolean vertical(Map<String, String> d) {
        String w = d.get("writing-mode");
        if (w == null) {                          // else the writing mode inherited from the page box
            // Takes the last writing-mode in the inherited page declarations, up to the next
            // semicolon.
            int i = pageInh.lastIndexOf("writing-mode:");
            if (i >= 0) w = pageInh.substring(i + 13, pageInh.indexOf(';', i));
        }
        return w != null && (w.trim().startsWith("vertical") || w.trim().startsWith("sideways"));
    }

    /**
     * A margin box's measured size per axis from an explicit {@code width}/{@code height},
     * else auto ({@code NaN}). An intrinsic keyword on either axis sizes the box to its
     * content; {@code fit-content} clamps the width between min- and max-content.
     */
    private float[] explicit(String name, Map<String, String> d, String text, PageStyles.Box b) {
        boolean wide = name.startsWith("top") || name.startsWith("bottom");
        boolean corner = name.endsWith("corner");
        float areaW = b.w() - b.ml() - b.mr(), areaH = b.h() - b.mt() - b.mb();
        float thickH = name.startsWith("top") ? b.mt() : b.mb();
        float thickW = name.startsWith("left") ? b.ml() : b.mr();
        float wBase = corner ? thickW : wide ? areaW : thickW;
        float hBase = corner ? thickH : wide ? thickH : areaH;
        // Percentages resolve against the same area bases that bases computes, and a missing or
        // auto value stays NaN.
        float cw = PageStyles.len(d.get("width"), Float.NaN, wBase, units);
        float ch = PageStyles.len(d.get("height"), Float.NaN, hBase, units);
        String wk = intrinsicKeyword(d.get("width")), hk = intrinsicKeyword(d.get("height"));
        // Plain lengths are measured in one content-box div with both set, so padding and borders
        // in the box style add to the returned size.
        if (wk == null && hk == null) {                       // only lengths: measure them together
            if (Float.isNaN(cw) && Float.isNaN(ch)) return new float[]{Float.NaN, Float.NaN};
            String sizes = (Float.isNaN(cw) ? "" : "width:" + cw + "px;")
                    + (Float.isNaN(ch) ? "" : "height:" + ch + "px;");
            var m = measure(head + "<div style=\"" + style(d) + "box-sizing:content-box;" + sizes + "\">" + text + "</div>");
            return new float[]{Float.isNaN(cw) ? Float.NaN : m[0], Float.isNaN(ch) ? Float.NaN : m[1]};
        }
        String base = head + "<div style=\"" + style(d) + "display:inline-block;box-sizing:content-box;";
        float w = Float.NaN, h = Float.NaN;
        if (wk != null) {                                     // width: intrinsic, clamped by box
            float mn = measure(base + "width:min-content;\">" + text + "</div>")[0];
            float mx = measure(base + "width:max-content;\">" + text + "</div>")[0];
            // fit clamps the area base between min and max content: min 40, max 200 and base 120
            // give 120, and base 300 gives 200.
            w = wk.equals("min") ? mn : wk.equals("max") ? mx : Math.min(mx, Math.max(mn, wBase));
        } else if (!Float.isNaN(cw))
            w = measure(base + "width:" + cw + "px;\">" + text + "</div>")[0];      // explicit width wins
        if (hk != null) {                                     // height tracks the resolved width
            // The height is measured at the resolved width, intrinsic or explicit, so text wraps
            // exactly as it will when painted.
            var m = measure(base + (Float.isNaN(w) ? "" : "width:" + (wk != null ? w : cw) + "px;") + "\">" + text + "</div>");
            h = m[1];
        } else if (!Float.isNaN(ch))
            h = measure(base + "height:" + ch + "px;\">" + text + "</div>")[1];
        return new float[]{w, h};
    }

    private static String intrinsicKeyword(String v) {
        if (v == null) return null;
        v = v.trim();
        // Matches by prefix, so fit-content(100px) is treated as fit, like plain fit-content.
        return v.startsWith("max-content") ? "max" : v.startsWith("min-content") ? "min"
                : v.startsWith("fit-content") ? "fit" : null;
    }

    /** Of all the page's declarations, only the inherited ones cascade onto margin boxes:
     *  typography and text handling. */
    private String pageInh = "";

    private String style(Map<String, String> d) {
        // The page's inherited declarations come first, so the box's own declarations later in the
        // same style override them.
        var css = new StringBuilder(pageInh);
        for (var e : d.entrySet()) {
            String k = e.getKey();
            // Margins, size and alignment are dropped because fit and box already apply them to
            // the outer placement and the flex wrapper.
            if (!k.equals("content") && !k.startsWith("margin") && !k.equals("width") && !k.equals("height")
                    && !k.equals("text-align") && !k.equals("vertical-align") && appliesToMarginBox(k))
                css.append(k).append(':').append(e.getValue()).append(';');
        }
        return css.toString();
    }

    /** A margin box is not an element: it cannot be positioned, floated, displayed otherwise,
     *  split into columns, broken, transformed or stacked by z-index in its own snippet. */
    private static boolean appliesToMarginBox(String k) {
        // Excludes display, positioning, float, columns, transforms, fragmentation and z-index
        // properties, which would change the snippet's own layout instead of styling the box.
        return !k.equals("display") && !k.equals("position") && !k.equals("top") && !k.equals("right")
                && !k.equals("bottom") && !k.equals("left") && !k.startsWith("inset")
                && !k.equals("float") && !k.equals("clear") && !k.startsWith("column")
                && !k.equals("rotate") && !k.equals("scale") && !k.equals("translate")
                && !k.startsWith("transform") && !k.equals("orphans") && !k.equals("widows")
                && !k.startsWith("break-") && !k.startsWith("page-break") && !k.equals("z-index");
    }

    /**
     * The sizing string comes after the box style, so it overrides any sizing the style carries.
     */
    private String inner(String name, Map<String, String> d, String text, String sizing) {
        return "<div style=\"" + style(d) + sizing + "\">" + text + "</div>";
    }

    /**
     * A margin box to its area: a flex column placing the text by its vertical alignment,
     * the text aligning by its text alignment.
     */
    private String box(String name, Map<String, String> d, String text, float w, float h) {
        // Explicit text-align and vertical-align beat the per-box defaults; vertical alignment
        // becomes the flex column's justify-content.
        String align = d.getOrDefault("text-align", ALIGN.get(name));
        String v = d.getOrDefault("vertical-align", VALIGN.getOrDefault(name, "middle"));
        String justify = v.equals("top") ? "flex-start" : v.equals("bottom") ? "flex-end" : "center";
        return "<div style=\"display:flex;flex-direction:column;justify-content:" + justify
                + ";box-sizing:border-box;width:" + w + "px;height:" + h + "px;" + style(d)
                + "\"><div style=\"text-align:" + align + "\">"
                + text + "</div></div>";
    }

    /** CSS {@code content} resolution for margin boxes — enough for running text + counters. */
    static final class Content {
        /**
         * Resolves {@code content} to text: quoted strings, quotes (the explicit {@code quotes},
         * or English defaults), {@code counter()/counters()} and {@code string()} running
         * headers; other values are skipped. {@code null} where it generates no box.
         *
         * @param strs {@code (name, kind) -> value} for {@code string()}; may be null.
         */
        static String text(String v, Map<String, Integer> counters, String quotes, int pages,
                BiFunction<String, String, String> strs) {
            // Returns null for a missing, empty, normal or none value, so the caller paints no
            // box; any other value yields text, possibly empty.
            if (v == null) return null;
            v = v.trim();
            if (v.equals("normal") || v.equals("none") || v.isEmpty()) return null;
            var out = new StringBuilder();
            int i = 0, n = v.length(), depth = 0;
            String[][] set;                  // quote nesting follows depth, clamped to the deepest pair
            var pairs = quotes == null ? null : dev.calbevel.armaweave.css.Content.quotePairs(quotes);
            // Without a quotes value, two default levels are used; the depth picks the pair,
            // clamped to the deepest one.
            if (pairs == null) set = new String[][]{{"\u201C", "\u201D"}, {"\u2018", "\u2019"}};
            else set = pairs.toArray(new String[0][]);
            while (i < n) {
                char c = v.charAt(i);
                if (v.startsWith("open-quote", i) || v.startsWith("close-quote", i)
                        || v.startsWith("no-open-quote", i) || v.startsWith("no-close-quote", i)) {
                    boolean no = v.startsWith("no-", i), open = v.startsWith("open-quote", no ? i + 3 : i);
                    // open-quote, open-quote, close-quote, close-quote use depths 0, 1, 1, 0,
                    // giving outer-open, inner-open, inner-close, outer-close. The no- forms move
                    // the depth without printing.
                    int d = open ? depth : Math.max(0, depth - 1);   // close uses the depth just closed
                    depth = Math.max(0, depth + (open ? 1 : -1));
                    if (!no && set.length > 0) out.append(escape(set[Math.min(d, set.length - 1)][open ? 0 : 1]));
                    i = v.indexOf(open ? "quote" : "quote", i) + 5; continue;
                }
                if (c == '"' || c == '\'') {
                    int j = i + 1; var s = new StringBuilder();
                    while (j < n && v.charAt(j) != c) {
                        char d = v.charAt(j);
                        if (d == '\\' && j + 1 < n) {
                            // A backslash followed by one to six hex digits becomes one code
                            // point, and a single following space is consumed. Any other escaped
                            // character is taken literally.
                            int k = j + 1, hex = 0, digits = 0;       // a hex escape reads one code point
                            while (k < n && digits < 6 && Character.digit(v.charAt(k), 16) >= 0) {
                                hex = hex * 16 + Character.digit(v.charAt(k++), 16); digits++;
                            }
                            if (digits > 0) {
                                s.appendCodePoint(hex);
                                if (k < n && v.charAt(k) == ' ') k++;   // the escape's terminator, not content
                                j = k; continue;
                            }
                            d = v.charAt(j + 1); j++;
                        }
                        s.append(d); j++;
                    }
                    out.append(escape(s.toString())); i = j + 1; continue;
                }
                if (v.startsWith("counter(", i)) {
                    // An unclosed counter( ends parsing and returns what has been built so far;
                    // counters( and string( behave the same way.
                    int j = v.indexOf(')', i); if (j < 0) return out.toString();
                    String[] args = v.substring(i + 8, j).split(",");
                    String name = args[0].trim().toLowerCase(Locale.ROOT);
                    // Names are lowercased, a counter not in the map reads 0, and pages is the
                    // document's total page count.
                    int value = name.equals("pages") ? pages : counters.getOrDefault(name, 0);
                    out.append(format(value, args.length > 1 ? args[1].trim() : "decimal"));
                    i = j + 1; continue;
                }
                if (v.startsWith("counters(", i)) {
                    int j = v.indexOf(')', i); if (j < 0) return out.toString();
                    List<String> args = new ArrayList<>();
                    for (String a : v.substring(i + 9, j).split(",")) args.add(a.trim());
                    String name = args.get(0).toLowerCase(Locale.ROOT);
                    int value = name.equals("pages") ? pages : counters.getOrDefault(name, 0);
                    // For counters() only the named counter's current value is formatted, with the
                    // style read from the third argument.
                    out.append(format(value, args.size() > 2 ? args.get(2) : "decimal"));
                    i = j + 1; continue;
                }
                if (v.startsWith("string(", i)) {
                    int j = v.indexOf(')', i); if (j < 0) return out.toString();
                    String[] args = v.substring(i + 7, j).split(",");
                    String got = strs == null ? null
                            : strs.apply(args[0].trim(), args.length > 1 ? args[1].trim() : "first");
                    if (got != null) out.append(escape(got));
                    i = j + 1; continue;
                }
                int j = v.indexOf(')', i), sp = v.indexOf(' ', i);
                // Unrecognised tokens are skipped: a space advances one character, a word moves on
                // to the next space, and a function moves past its closing parenthesis.
                i = (c == ' ') ? i + 1 : (sp >= 0 && (j < 0 || sp < v.indexOf('(', i) || v.indexOf('(', i) < 0))
                        ? sp : (j < 0 ? n : j + 1);
            }
            return out.toString();
        }

        /**
         * Alphabetic styles cover 1 to 26 and print other numbers in decimal. Roman greedily
         * subtracts the largest value, so 14 becomes xiv and 0 an empty string.
         * decimal-leading-zero pads values below 10, so 7 becomes 07.
         */
        private static String format(int n, String style) {
            switch (style) {
                case "lower-alpha", "lower-latin" -> {
                    String s = n >= 1 && n <= 26 ? String.valueOf((char) ('a' + n - 1)) : String.valueOf(n);
                    return style.startsWith("upper") ? s.toUpperCase(Locale.ROOT) : s;
                }
                case "upper-alpha", "upper-latin" -> {
                    String s = n >= 1 && n <= 26 ? String.valueOf((char) ('A' + n - 1)) : String.valueOf(n);
                    return style.startsWith("upper") ? s.toUpperCase(Locale.ROOT) : s;
                }
                case "lower-roman", "upper-roman" -> {
                    int[] vals = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
                    String[] syms = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};
                    var s = new StringBuilder();
                    int x = n;
                    for (int k = 0; k < vals.length; k++) { while (x >= vals[k]) { s.append(syms[k]); x -= vals[k]; } }
                    return style.startsWith("upper") ? s.toString().toUpperCase(Locale.ROOT) : s.toString();
                }
                case "decimal-leading-zero" -> { return n < 10 ? "0" + n : String.valueOf(n); }
                default -> { return String.valueOf(n); }
            }
        }

        /**
         * Text becomes HTML-safe for the snippet body, and every opening brace is doubled.
         */
        private static String escape(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("{", "{{");
        }
    }
}
