/*
 * Serializes layered shorthands from a longhand map, writing one comma-separated entry per layer.
 * write sends background, mask and animation-range to dedicated writers, and sends animation and
 * transition through the ORDER table. Every writer sizes its output with layers, reads each
 * layer's component with at, and drops components that ShorthandText reports as initial. The empty
 * string means there is no faithful shorthand: some longhand is missing or, for animation, a reset
 * longhand is non-initial.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The comma-separated layer lists of the layered shorthands ({@code background}, {@code mask}, the
 * {@code animation}/{@code transition} lists, {@code animation-range}): the table-driven dispatch
 * their writers share and each shorthand's per-layer serialization, eliding initial components via
 * {@link ShorthandText}.
 */
final class LayeredText {
    /**
     * Static helpers only; never instantiated.
     */
    private LayeredText() {
    }

    // The serialization order the {@code animation}/{@code transition} longhands group under.
    private static final Map<String, List<String>> ORDER = Map.of(
            "transition", List.of("transition-property", "transition-duration",
                    "transition-timing-function", "transition-delay", "transition-behavior"),
            "animation", List.of("animation-duration", "animation-timing-function",
                    "animation-delay", "animation-iteration-count", "animation-direction",
                    "animation-fill-mode", "animation-play-state", "animation-name"));

    // Longhands whose NON-initial value drops {@code animation} to the empty string — it
    // cannot carry them.
    private static final List<String> ANIMATION_RESETS = List.of(
            "animation-composition", "animation-timeline", "animation-range-start", "animation-range-end");

    /** Whether {@code sh} serializes through a layered writer. */
    static boolean handles(String sh) {
        // Matches exactly the shorthand names that write dispatches on.
        return ORDER.containsKey(sh) || sh.equals("background") || sh.equals("mask")
                || sh.equals("animation-range");
    }

    /** The shorthand's matched-layer serialization, or {@code ""} when it has no faithful one. */
    static String write(String sh, Map<String, String> v) {
        if (sh.equals("background")) return background(v);
        if (sh.equals("mask")) return mask(v);
        if (sh.equals("animation-range")) return range(v);
        if (sh.equals("animation"))
            for (String n : ANIMATION_RESETS)
                if (!ShorthandText.initial(n, v.get(n))) return "";   // animation can't carry it
        List<String> names = ORDER.get(sh);
        // The layer count is the longest list; -1 means a longhand is absent, which also yields
        // "".
        int count = layers(names, v);
        if (count < 0) return "";
        List<String> out = new ArrayList<>();
        // Shorter lists cycle through at, so every layer gets a value for each longhand.
        for (int i = 0; i < count; i++) out.add(layer(names, v, i));
        return String.join(", ", out);
    }

    /** {@code animation-range}: the longhand start-end PAIR per layer — the single operand is written
     *  when both longhands hold the same bare range name, or both are {@code normal}. */
    private static String range(Map<String, String> v) {
        // Entries 2 and 3 of ANIMATION_RESETS are animation-range-start and animation-range-end.
        List<String> names = List.of(ANIMATION_RESETS.get(2), ANIMATION_RESETS.get(3));
        int count = layers(names, v);
        if (count < 0) return "";
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String start = at(v, names.get(0), i), end = at(v, names.get(1), i);
            ScrollTimeline.Pos named = ScrollTimeline.pos(start);
            // Example: start and end both "cover" collapse to "cover", while "cover 10%" on both
            // keeps the pair, since pos reports an offset there.
            boolean same = start.equals(end) && named.name() != null && named.offset() == null;
            out.add(same || (start.equals("normal") && end.equals("normal")) ? start : start + " " + end);
        }
        return String.join(", ", out);
    }

    private static int layers(List<String> names, Map<String, String> v) {
        int count = 1;
        for (String n : names) {
            // A missing entry or a null value both count as absent, and the caller then returns
            // "".
            if (v.get(n) == null) return -1;   // a longhand is missing
            // Example: image "a, b, c" with a single repeat value gives 3 layers.
            count = Math.max(count, StyleSheet.splitTop(v.get(n), ',').size());
        }
        return count;
    }

    private static String at(Map<String, String> v, String name, int i) {
        List<String> list = StyleSheet.splitTop(v.get(name), ',');
        // Modulo repeats a shorter list; e.g. a two-item list supplies items 0, 1, 0 for layers 0
        // to 2.
        return list.get(i % list.size()).trim();
    }

    private static String layer(List<String> names, Map<String, String> v, int i) {
        List<String> parts = new ArrayList<>();
        for (String n : names) {
            String x = at(v, n, i);
            // A duration is kept whenever the layer's delay is written, since the first time is
            // read back as the duration.
            String delay = n.replace("-duration", "-delay");
            if (!ShorthandText.initial(n, x) || (n.endsWith("-duration")
                    && !ShorthandText.initial(delay, at(v, delay, i)))) parts.add(x);
        }
        // When every component is initial, the first listed longhand's value is written so the
        // layer is never empty.
        return parts.isEmpty() ? at(v, names.get(0), i) : String.join(" ", parts);
    }

    /** Per-layer mapping of the background longhands; {@code background-color} joins the LAST layer
     *  only. */
    private static String background(Map<String, String> v) {
        List<String> all = List.of("background-image", "background-position-x", "background-position-y",
                "background-size", "background-repeat", "background-attachment",
                "background-origin", "background-clip");
        int count = layers(all, v);
        if (count < 0) return "";
        List<String> out = new ArrayList<>();
        // Only the final layer receives background-color; earlier layers get null and skip the
        // colour entirely.
        for (int i = 0; i < count; i++) out.add(backgroundLayer(v, i, i == count - 1 ? v.get("background-color") : null));
        return String.join(", ", out);
    }

    private static String backgroundLayer(Map<String, String> v, int i, String color) {
        List<String> parts = new ArrayList<>();
        // The colour leads the last layer and is omitted when it is initial.
        if (color != null && !ShorthandText.initial("background-color", color)) parts.add(color);
        add(parts, v, "background-image", i);
        // position and size print together (`x y / size`), the size only when non-initial
        String x = at(v, "background-position-x", i), y = at(v, "background-position-y", i),
                size = at(v, "background-size", i);
        boolean sized = !ShorthandText.initial("background-size", size);
        // A non-initial size forces the position to print as well, since size appears only after
        // the position and a slash, as in "x y / cover".
        if (sized || !ShorthandText.initial("background-position-x", x)
                || !ShorthandText.initial("background-position-y", y))
            parts.add(x + " " + y + (sized ? " / " + size : ""));
        add(parts, v, "background-repeat", i);
        add(parts, v, "background-attachment", i);
        boxes(parts, v, i, "background-origin", "background-clip");
        // A layer whose components are all initial serializes as none.
        return parts.isEmpty() ? "none" : String.join(" ", parts);
    }

    /** The origin/clip box longhands: omitted when both are initial, one box when they are equal,
     *  otherwise the pair. */
    private static void boxes(List<String> parts, Map<String, String> v, int i, String originName, String clipName) {
        String origin = at(v, originName, i), clip = at(v, clipName, i);
        boolean originInitial = ShorthandText.initial(originName, origin);
        boolean clipInitial = ShorthandText.initial(clipName, clip);
        if (originInitial && clipInitial) return;
        // Example: origin and clip both padding-box print a single padding-box, while border-box
        // with padding-box prints both.
        parts.add(origin.equals(clip) ? origin : origin + " " + clip);
    }

    /** Per-layer mapping of the mask longhands: size glues to position behind {@code /} when
     *  non-initial. */
    private static String mask(Map<String, String> v) {
        List<String> all = List.of("mask-image", "mask-position", "mask-size", "mask-repeat",
                "mask-origin", "mask-clip", "mask-composite", "mask-mode");
        int count = layers(all, v);
        if (count < 0) return "";
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) out.add(maskLayer(v, i));
        return String.join(", ", out);
    }

    private static String maskLayer(Map<String, String> v, int i) {
        List<String> parts = new ArrayList<>();
        add(parts, v, "mask-image", i);
        String position = at(v, "mask-position", i), size = at(v, "mask-size", i);
        boolean sized = !ShorthandText.initial("mask-size", size);
        // Same rule as background: a non-initial size pulls the position in ahead of the slash.
        if (sized || !ShorthandText.initial("mask-position", position))
            parts.add(position + (sized ? " / " + size : ""));
        add(parts, v, "mask-repeat", i);
        boxes(parts, v, i, "mask-origin", "mask-clip");
        add(parts, v, "mask-composite", i);
        add(parts, v, "mask-mode", i);
        // A mask layer whose components are all initial serializes as none.
        return parts.isEmpty() ? "none" : String.join(" ", parts);
    }

    private static void add(List<String> parts, Map<String, String> v, String name, int i) {
        String x = at(v, name, i);
        // Shared by both layer writers for standalone components, dropping any value that
        // ShorthandText reports as initial.
        if (!ShorthandText.initial(name, x)) parts.add(x);
    }
}
