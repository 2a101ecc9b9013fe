/*
 * Holds one immutable snapshot of a rendered frame: its sizes, layers, popup views, scrollers,
 * per-frame slots, hit tree, pending scroll offsets, image references, text-input and focus state,
 * and timing stats. The compact constructor copies every list, so callers may keep mutating their
 * own lists afterwards. When a newer frame supersedes one whose scroll offsets were never applied,
 * after() builds a replacement that keeps the still-relevant offsets. The nested records describe
 * layers, scrollers and the sealed family of slot kinds, most of which name the layer they belong
 * to.
 */
package dev.calbevel.armaweave.data;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.css.MotionTrack;
import dev.calbevel.armaweave.css.Track;
import dev.calbevel.armaweave.css.Transforms;
import dev.calbevel.armaweave.embed.FocusedElement;
import dev.calbevel.armaweave.embed.TextInputState;
import dev.calbevel.armaweave.text.FaceChain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public record Frame(long seq,
    int width, int height, int deviceWidth, int deviceHeight, float scale,
    List<LayerFrame> layers, List<ViewLayer> views, List<Scroller> scrollers,
    List<Slot> slots, HitTree hits,
    List<ScrollState.Offset> scrollTo, long atlasSeq,
    List<ImageRef> images, List<ImageRef> needed,
    TextInputState textInput, FocusedElement focus,
    boolean consumesEscape,
    boolean busy,
    Stats stats) implements Data {

    /**
     * List.copyOf throws NullPointerException for a null list or a null element, so all seven
     * lists must be non-null and free of nulls; hits, textInput, focus and stats are stored as
     * given.
     */
    public Frame {
        layers = List.copyOf(layers);
        views = List.copyOf(views);
        scrollTo = List.copyOf(scrollTo);
        scrollers = List.copyOf(scrollers);
        slots = List.copyOf(slots);
        images = List.copyOf(images);
        needed = List.copyOf(needed);
    }

    /// Carries over the replaced frame's pending scroll offsets, except those for scrollers this frame
    /// moves itself; this frame's own offsets follow them.
    public Frame after(Frame replaced) {
        // With nothing pending in the replaced frame, this same instance is returned rather than a
        // copy.
        if (replaced == null || replaced.scrollTo.isEmpty()) return this;
        List<ScrollState.Offset> merged = new ArrayList<>(replaced.scrollTo.size() + scrollTo.size());
        // Example: replaced holds offsets for keys a and b, this frame holds b; merged becomes [a,
        // b from this frame], so the newer offset for b wins and sits after the carried-over ones.
        for (ScrollState.Offset o : replaced.scrollTo) if (!movesScroller(o.key())) merged.add(o);
        merged.addAll(scrollTo);
        // Every other component comes from this frame; only scrollTo differs, and the constructor
        // copies merged again.
        return new Frame(seq, width, height, deviceWidth, deviceHeight, scale, layers, views, scrollers, slots,
            hits, merged, atlasSeq, images, needed, textInput, focus, consumesEscape, busy, stats);
    }

    /**
     * True whenever any text input state is attached, whatever its contents.
     */
    public boolean textInputFocused() { return textInput != null; }

    /**
     * Linear scan over this frame's own offsets, compared by key string equality; after() calls it
     * once per replaced offset.
     */
    private boolean movesScroller(String key) {
        for (ScrollState.Offset o : scrollTo) if (o.key().equals(key)) return true;
        return false;
    }

    public enum Kind { VIEW, SCROLLER }

    public record ViewLayer(int id, Open.Kind kind, int firstRun, int runs, int firstHit, int hits,
        float x, float y, float w, float h, int scrim, float scrimRadius,
        boolean followsPointer, long showAfterNanos, long expiresAtNanos) implements Data {}

    public record LayerFrame(int id, Kind kind, int scroller, float x, float y, float w, float h,
        OpChunk ops, QuadBuffer quads, long version, boolean late) implements Data {
        /**
         * Shorthand that leaves late false.
         */
        public LayerFrame(int id, Kind kind, int scroller, float x, float y, float w, float h,
                          OpChunk ops, QuadBuffer quads, long version) {
            this(id, kind, scroller, x, y, w, h, ops, quads, version, false);
        }
    }

    public record Scroller(int id, int parent, String key, float x, float y, float w, float h,
        float clipX, float clipY, float clipW, float clipH, List<ClipShape> shapes,
        float contentWidth, float contentHeight,
        float bandX, float bandY, float bandW, float bandH,
        float minX, float scrollX, float scrollY,
        boolean vertical, boolean sideways, boolean wheelHandler, int scrollbar,
        float barWidth, Snap snap, int contain) implements Data {
        /**
         * A null shapes list becomes empty, so callers can iterate shapes without a null check.
         */
        public Scroller { shapes = shapes == null ? List.of() : List.copyOf(shapes); }
        /**
         * Clamped at zero: content 300 wide in a 400-wide viewport gives 0, not -100.
         */
        public float maxX() { return Math.max(0, contentWidth - w); }

        /**
         * Same scroller, scroll position and key, placed under a new id and parent.
         */
        public Scroller moved(int newId, int newParent) {
            return new Scroller(newId, newParent, key, x, y, w, h, clipX, clipY, clipW, clipH, shapes,
                contentWidth, contentHeight, bandX, bandY, bandW, bandH, minX, scrollX, scrollY,
                vertical, sideways, wheelHandler, scrollbar, barWidth, snap, contain);
        }

        /**
         * Replaces only scrollX and scrollY; the values are not clamped against minX or maxX().
         */
        public Scroller at(float sx, float sy) {
            return new Scroller(id, parent, key, x, y, w, h, clipX, clipY, clipW, clipH, shapes,
                contentWidth, contentHeight, bandX, bandY, bandW, bandH, minX, sx, sy,
                vertical, sideways, wheelHandler, scrollbar, barWidth, snap, contain);
        }

        /// maxX - minX: the horizontal scroll range.
        public float spanX() { return maxX() - minX; }

        /// True when the scroll position lies within half a viewport of a band edge that can still
        /// extend toward the content bounds, checked per enabled axis.
        public boolean nearBandEdge(float sx, float sy) {
            if (vertical) {
                if (sy < bandY + h / 2 && bandY > 0) return true;
                // Example with h 100, bandY 200, bandH 400, contentHeight 1000: sy 220 is below
                // 250 and bandY is above 0, so true; sy 400 fails both tests (400 < 250, 500 >
                // 550), so false.
                if (sy + h > bandY + bandH - h / 2 && bandY + bandH < contentHeight) return true;
            }
            if (sideways) {
                // The horizontal lower limit is minX rather than 0, matching spanX().
                if (sx < bandX + w / 2 && bandX > minX) return true;
                if (sx + w > bandX + bandW - w / 2 && bandX + bandW < contentWidth) return true;
            }
            return false;
        }
    }

    /**
     * Every slot kind must be listed here; a new kind needs a record implementing Slot and an
     * entry in permits.
     */
    public sealed interface Slot extends Data permits Animated, Wake, LiveText, MarqueeBox, Transform,
        Context3d, Effect, Sticky, Gauge, Custom, Video, Link, Caret {
        int layer();
    }

    public record Animated(int layer, String key, Track track) implements Slot {}

    public record Wake(int layer, long at) implements Slot {}

    public record LiveText(int layer, float x, float y, float w, float h, List<Object> parts, Font font,
                           FaceChain chain, int color, float lineHeight) implements Slot { }

    public record MarqueeBox(int layer, int scroller, MarqueeMotion.Spec spec, float view, float content)
        implements Slot { }

    public record Transform(int scroller, Transforms.Ref ref, MotionTrack track, float opacity) implements Slot {
        /**
         * Reports -1 instead of storing a layer.
         */
        public int layer() { return -1; }
    }

    public record Context3d(int layer, int end) implements Slot {}

    /**
     * Record equality compares the radii and cut arrays by reference, not by contents.
     */
    public record Effect(int layer, int end, int scroller, int depth, int order, float x, float y, float w, float h,
                         float[] radii, float opacity, Effects.Blend blend, List<Effects.Step> filter,
                         List<Effects.Step> backdrop, boolean isolate, OpChunk clip,
                         List<Mask> masks, float[] cut, boolean fades)
        implements Slot {}

    public record Mask(OpChunk ops, boolean luminance, int op) {
        public static final int BACKDROP_CLIP = 4;
    }

    /// A NaN bound is absent.
    public record Sticky(int scroller, int over, float loY, float spanY, float hiY, float backY,
                         float loX, float spanX, float hiX, float backX) implements Slot {
        /**
         * Like Transform, always -1.
         */
        public int layer() { return -1; }

        /// Offset for scroll position s: pushed forward past lo up to span, pulled back before hi up to back.
        public static float shift(float s, float lo, float span, float hi, float back) {
            float d = 0;
            // Example: lo 100, span 50; s 130 adds 30, s 200 adds the full 50, s 90 adds nothing.
            if (!Float.isNaN(lo)) d += Math.max(0, Math.min(span, s - lo));
            // Example: hi 500, back 40; s 480 subtracts 20, s 400 subtracts 40; when lo and hi are
            // both set, the two parts add up.
            if (!Float.isNaN(hi)) d -= Math.max(0, Math.min(back, hi - s));
            return d;
        }
    }

    public record Gauge(int layer, String tag, float x, float y, float w, float h,
                        Map<String, Object> values, Map<String, Integer> colors, float radius) implements Slot {}

    public record Custom(int layer, String name, float x, float y, float w, float h, Map<String, Object> values) implements Slot {}

    public record Video(int layer, Object element, float x, float y, float w, float h,
                        String fit, String position, float fontSize, float radius) implements Slot {}

    public record Link(int layer, float x, float y, float w, float h, String href) implements Slot {}

    public record Caret(int layer, float x, float y, float w, float h, int color) implements Slot {}

    public record LayerStats(int id, Open.Kind kind, int painted, int copied, boolean skipped) implements Data { }

    public record Stats(long buildNanos, long layoutNanos, long recordNanos, long tessellateNanos, int boxes, int runs,
                        int quads, boolean parsed, boolean rebuilt, List<LayerStats> layers) implements Data {
        /**
         * A null layers list becomes empty; otherwise it is copied.
         */
        public Stats { layers = layers == null ? List.of() : List.copyOf(layers); }
        /**
         * Sum of the four phase durations; counts and flags are left out.
         */
        public long total() { return buildNanos + layoutNanos + recordNanos + tessellateNanos; }
    }
}
