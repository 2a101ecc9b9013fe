/*
 * Diagnostic checks that run the incremental paths against full rebuilds and report mismatches.
 * Box trees are flattened into Line values with page positions and compared as lists. Frames and
 * records are turned into text transcripts of runs, hit boxes and scrollers and compared as
 * strings. Every comparison bumps shared atomic counters that counts reads. A mismatch is logged
 * as a warning showing the first differing line and, for frames, the ops of the first run that
 * differs. Only shown tests its property here; the other methods count and compare whenever they
 * are called.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.HitTree;
import dev.calbevel.armaweave.data.OpChunk;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/// Compares in-place updates against whole rebuilds and logs where they differ,
/// counting every check made.
public final class LiveCheck {
    /// Whether the in-place checks run, set by the `armaweave.live.check`
    /// system property.
    static final boolean ON = Boolean.getBoolean("armaweave.live.check");
    /**
     * Warnings go to a logger named like the property that turns the checks on.
     */
    private static final System.Logger LOG = System.getLogger("armaweave.live.check");

    /// Whole builds compared against their in-place trees
    private static final AtomicLong CHECKED = new AtomicLong();
    /// Of those, the ones that differed
    private static final AtomicLong DIFFERED = new AtomicLong();
    /// In-place records compared against whole records
    private static final AtomicLong FRAMES = new AtomicLong();
    /// Of those, the ones that differed
    private static final AtomicLong FRAMES_DIFFERED = new AtomicLong();
    /// Records made by copying, compared against whole records
    private static final AtomicLong COPIES = new AtomicLong();
    /// Of those, the ones that differed
    private static final AtomicLong COPIES_DIFFERED = new AtomicLong();
    /// Shown pictures and scrollers checked
    private static final AtomicLong SHOWN = new AtomicLong();
    /// Of those, the ones found wrong
    private static final AtomicLong SHOWN_DIFFERED = new AtomicLong();

    /// Whether the shown picture is checked against the recording, set by the
    /// `armaweave.record.check` system property.
    static final boolean RECORD_ON = Boolean.getBoolean("armaweave.record.check");

    /// Checks the picture shown for `pv` when [#RECORD_ON] is set.
    public static void shown(PageView pv) { shown(pv, null); }

    /// As [#shown(PageView)], with the positions the compositor reports, by key.
    ///
    /// @param compositorRun the compositor's positions by key, or `null`
    public static void shown(PageView pv, Map<String, float[]> compositorRun) {
        // Without the property set this does nothing; the positions map may be null, as the
        // one-argument form passes it.
        if (RECORD_ON) pv.recording.checkShown(compositorRun);
    }

    private LiveCheck() {}

    /// A copy of the counts:
    ///
    /// | Index | Field | Meaning |
    /// | :---- | :---- | :------ |
    /// | 0 | [CHECKED][#CHECKED] | whole builds compared against their in-place trees |
    /// | 1 | [DIFFERED][#DIFFERED] | Of those, the ones that differed |
    /// | 2 | [FRAMES][#FRAMES] | In-place records compared against whole records |
    /// | 3 | [FRAMES_DIFFERED][#FRAMES_DIFFERED] | Of those, the ones that differed |
    /// | 4 | [COPIES][#COPIES] | Records made by copying, compared against whole records |
    /// | 5 | [COPIES_DIFFERED][#COPIES_DIFFERED] | Of those, the ones that differed |
    /// | 6 | [SHOWN][#SHOWN] | Shown pictures and scrollers checked |
    /// | 7 | [SHOWN_DIFFERED][#SHOWN_DIFFERED] | Of those, the ones found wrong |
    public static long[] counts() {
        // Each counter is read separately, so a snapshot taken while checks run on other threads
        // may pair a total with a differed count from a moment earlier.
        return new long[]{CHECKED.get(), DIFFERED.get(), FRAMES.get(), FRAMES_DIFFERED.get(),
                COPIES.get(), COPIES_DIFFERED.get(), SHOWN.get(), SHOWN_DIFFERED.get()};
    }

    /// A transcript of a frame: its runs with their op kinds, its hit boxes and
    /// its scrollers, a line each.
    public static String frame(Frame f) { return frame(f, true); }

    /// As [#frame(Frame)], leaving the hit boxes' keys out unless `keys`.
    public static String frame(Frame f, boolean keys) {
        // Quad counts are always written here, so they take part in frame comparisons.
        return runs(f.layers(), f.hits(), f.scrollers(), keys, true);
    }

    /// The transcript of runs, hit boxes and scrollers; the runs' quad counts
    /// are written only when `quads`.
    private static String runs(List<Frame.LayerFrame> layers, HitTree hits,
                               List<Frame.Scroller> scrollers, boolean keys, boolean quads) {
        var out = new StringBuilder();
        for (var l : layers) {
            // Each run line holds the id, kind, scroller, position, size, op count and op hash.
            out.append("run ").append(l.id()).append(' ').append(l.kind()).append(' ')
                    .append(l.scroller()).append(" @").append(l.x()).append(',').append(l.y())
                    .append(' ').append(l.w()).append('x').append(l.h()).append(" ops ").append(l.ops().size())
                    .append(' ').append(l.ops().hash())
                    .append(quads ? " quads " + (l.quads() == null ? 0 : l.quads().quads()) : "").append('\n');
            out.append(" kinds");
            // A second line lists every op's kind in order, which shows where two runs part.
            for (int i = 0; i < l.ops().size(); i++) out.append(' ').append(l.ops().kind(i));
            out.append('\n');
        }
        for (var h : hits.boxes()) {
            out.append("hit ").append(h.index()).append(' ').append(h.parent()).append(' ')
                    .append(h.scroller()).append(' ').append(keys ? h.key() : "").append(' ')
                    .append(h.tag()).append(" @").append(h.x()).append(',').append(h.y()).append(' ')
                    .append(h.w()).append('x').append(h.h()).append(' ')
                    .append(h.flags()).append(' ').append(h.cursor()).append(' ')
                    .append(h.shape() == null ? "" : h.shape().hashCode()).append('\n');
        }
        // Scrollers are written through their own toString.
        for (var sc : scrollers) out.append(sc).append('\n');
        return out.toString();
    }

    /// One box as [#lines] records it: its key, tag, text and style, and where
    /// it lands once every offset and scroll above it is added in.
    record Line(String key, String tag, String text, String style, float x, float y, float w, float h) {
        @Override
        public String toString() {
            // This is the text the mismatch warning shows for a differing line.
            return key + ' ' + tag + ' ' + text + ' ' + style + " @" + x + ',' + y + ' ' + w + 'x' + h;
        }
    }

    /// The tree's boxes in order, as [#print(Box)] lists them, but as values.
    static List<Line> lines(Box b) {
        List<Line> out = new ArrayList<>();
        // The map is an IdentityHashMap, so two distinct but equal props maps each get their own
        // entry.
        lines(b, 0, 0, out, new IdentityHashMap<>());
        return out;
    }

    private static void lines(Box b, float x, float y, List<Line> out, Map<Object, String> styles) {
        // Offsets accumulate down the tree, and kids get the parent's scroll subtracted, so a box
        // scrolled down by 30 places its kids 30 higher.
        x += b.x;
        y += b.y;
        // boxes share styles, so each style's props are printed once
        String style = b.style == null ? ""
                : styles.computeIfAbsent(b.style.props, m -> new TreeMap<>(b.style.props).toString());
        // A null text is written as empty, the same as an empty text.
        out.add(new Line(b.key, b.tag, b.text == null ? "" : b.text, style, x, y, b.w, b.h));
        for (Box k : b.kids) lines(k, x - b.scrollX, y - b.scrollY, out, styles);
    }

    /// Counts a comparison of an in-place tree against a whole build and logs
    /// the first line where they differ.
    static void compare(List<Line> inPlace, List<Line> whole, String page) {
        CHECKED.incrementAndGet();
        // Record equality compares every field, floats included, so even a fractional shift in
        // position counts as a difference.
        if (inPlace.equals(whole)) return;
        DIFFERED.incrementAndGet();
        int at = 0;
        while (at < inPlace.size() && at < whole.size() && inPlace.get(at).equals(whole.get(at))) at++;
        LOG.log(System.Logger.Level.WARNING,
                "In-place update differs from a whole build on " + page
                        + "\n  in place: " + (at < inPlace.size() ? inPlace.get(at) : "")
                        + "\n  whole:    " + (at < whole.size() ? whole.get(at) : ""));
    }

    /// The tree printed a box a line, each at its page position.
    static String print(Box b) {
        StringBuilder out = new StringBuilder();
        print(b, 0, 0, out);
        return out.toString();
    }

    private static void print(Box b, float x, float y, StringBuilder out) {
        x += b.x;
        y += b.y;
        // The same fields as a Line's text, but the props are sorted anew for every box.
        out.append(b.key).append(' ').append(b.tag).append(' ').append(b.text == null ? "" : b.text)
                .append(' ').append(b.style == null ? "" : new TreeMap<>(b.style.props))
                .append(" @").append(x).append(',').append(y).append(' ').append(b.w).append('x')
                .append(b.h).append('\n');
        // Kids get the same scroll adjustment as in lines.
        for (Box k : b.kids) print(k, x - b.scrollX, y - b.scrollY, out);
    }

    /// Compares an in-place frame's transcript with a whole frame's and logs
    /// the first differing line and the first run whose ops differ.
    static void compareFrames(Frame inPlace, Frame whole, String page) {
        FRAMES.incrementAndGet();
        // Hit box keys and quad counts are both included.
        String a = frame(inPlace);
        String b = frame(whole);
        if (a.equals(b)) return;
        FRAMES_DIFFERED.incrementAndGet();
        log("In-place record differs from a whole record", a, b, page);
        // Logged after the transcript difference, to point at the run behind it.
        firstRun(inPlace.layers(), whole.layers(), page);
    }

    /// Logs the ops of the first run whose ops differ between `a` and `b`.
    private static void firstRun(List<Frame.LayerFrame> a, List<Frame.LayerFrame> b, String page) {
        // Only runs at the same index are paired, so an extra run at the end shows only in the
        // transcript warning.
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            String x = ops(a.get(i).ops());
            String y = ops(b.get(i).ops());
            // Only the first differing run is logged.
            if (!x.equals(y)) { log("Run " + i + " ops differ", x, y, page); return; }
        }
    }

    /// As [#compareFrames], against a whole record and without quad counts;
    /// `true` when the two match.
    static boolean compareKept(Frame kept, Recorder.Result whole, String page) {
        // Counted alongside compareFrames, so both feed the same two counters.
        FRAMES.incrementAndGet();
        // Quad counts are left out, so the two may differ in quads and still match.
        String a = runs(kept.layers(), kept.hits(), kept.scrollers(), true, false);
        String b = runs(whole.layers(), whole.hits(), whole.scrollers(), true, false);
        if (a.equals(b)) return true;
        FRAMES_DIFFERED.incrementAndGet();
        log("In-place record differs from a whole record", a, b, page);
        firstRun(kept.layers(), whole.layers(), page);
        return false;
    }

    /// Compares a record made by copying against a whole record.
    static void compareRecords(Recorder.Result copied, Recorder.Result whole, String page) {
        COPIES.incrementAndGet();
        // Here quad counts are compared as well.
        String a = runs(copied.layers(), copied.hits(), copied.scrollers(), true, true);
        String b = runs(whole.layers(), whole.hits(), whole.scrollers(), true, true);
        if (a.equals(b)) return;
        COPIES_DIFFERED.incrementAndGet();
        log("Record that copied differs from a whole record", a, b, page);
        firstRun(copied.layers(), whole.layers(), page);
    }

    /// Compares the shown frame, with the scrollers `held` for it, against a
    /// whole record, without quad counts.
    static void compareShown(Frame shown, List<Frame.Scroller> held, Recorder.Result whole, String page) {
        SHOWN.incrementAndGet();
        // The held scrollers replace the shown frame's own, so the check covers the positions kept
        // for it.
        String a = runs(shown.layers(), shown.hits(), held, true, false);
        String b = runs(whole.layers(), whole.hits(), whole.scrollers(), true, false);
        if (a.equals(b)) return;
        SHOWN_DIFFERED.incrementAndGet();
        log("Shown picture differs from a whole record", a, b, page);
        firstRun(shown.layers(), whole.layers(), page);
    }

    /// Counts and logs a scroller shown at a different position than the page
    /// has it.
    static void outOfStep(Frame.Scroller s, float[] shown, float pageX, float pageY, String page) {
        // Every call is a mismatch, so the total and the differed count rise together.
        SHOWN.incrementAndGet();
        SHOWN_DIFFERED.incrementAndGet();
        LOG.log(System.Logger.Level.WARNING,
                "Scroller " + s.key() + " is shown at " + shown[0] + "," + shown[1]
                        + " but the page has it at " + pageX + "," + pageY + " (recorded at "
                        + s.scrollX() + "," + s.scrollY() + ", content " + s.contentWidth() + "x" + s.contentHeight()
                        + " in " + s.w() + "x" + s.h() + ", band y " + s.bandY() + "+" + s.bandH() + ") on " + page);
    }

    /// Counts and logs a scroller past its recorded band with no record due.
    static void shownEdge(String key, String page) {
        // As in outOfStep, the total and the differed count rise together.
        SHOWN.incrementAndGet();
        SHOWN_DIFFERED.incrementAndGet();
        LOG.log(System.Logger.Level.WARNING,
                "Scroller " + key + " is past its recorded band with no record due on " + page);
    }

    /// One chunk's ops, a call with its arguments per line, replayed through a
    /// proxy [OpChunk.Visitor].
    static String ops(OpChunk c) {
        var out = new StringBuilder();
        // Every visitor call the chunk replays is caught by the proxy handler and written as its
        // method name and arguments.
        c.replay((OpChunk.Visitor) Proxy.newProxyInstance(LiveCheck.class.getClassLoader(),
                new Class<?>[]{OpChunk.Visitor.class}, (proxy, method, args) -> {
                    // deepToString prints nested arrays by content, and a call with no arguments
                    // shows as null.
                    out.append(method.getName()).append(Arrays.deepToString(args)).append('\n');
                    // The handler returns null, which the proxy passes back as the call's result.
                    return null;
                }));
        return out.toString();
    }

    /// Logs the first line where two transcripts differ.
    private static void log(String what, String inPlace, String whole, String page) {
        // Scans for the first differing character, so the two texts agree up to at.
        int at = 0;
        while (at < inPlace.length() && at < whole.length() && inPlace.charAt(at) == whole.charAt(at)) at++;
        // This is the start of the line holding at; with at 0, lastIndexOf gets -1 and from
        // becomes 0. The prefix is shared, so from is the same in both texts.
        int from = inPlace.lastIndexOf('\n', at - 1) + 1;
        // Each side's line runs to its next newline, or to the end when no newline follows.
        int a = inPlace.indexOf('\n', at);
        int b = whole.indexOf('\n', at);
        LOG.log(System.Logger.Level.WARNING, what + " on " + page
                + "\n  in place: " + inPlace.substring(from, a < 0 ? inPlace.length() : a)
                + "\n  whole:    " + whole.substring(from, b < 0 ? whole.length() : b));
    }
}
