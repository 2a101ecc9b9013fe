/*
 * One animation or transition's timing, as the Web Animations model computes it: start is a clock
 * value in nanoseconds, delay, duration and end delay are in milliseconds, and rate scales the
 * clock. compute turns a clock value into the phase (0 before, 1 active, 2 after, 3 idle), the
 * current iteration and the local time; progress applies direction, fill and the effect easing.
 * The shorthand expanders turn animation, transition and the timeline shorthands into longhands.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Timing of one running effect.
 *
 * @param start the clock value (ns) at local time zero
 * @param delay start delay (ms)
 * @param duration iteration duration (ms)
 * @param iterations iteration count, possibly infinite
 * @param direction normal, reverse, alternate or alternate-reverse
 * @param fill bit 0x1 fills forwards, 0x2 backwards
 * @param endDelay end delay (ms)
 * @param iterationStart the iteration the effect starts at
 * @param easing the effect-level easing, or null for linear
 * @param rate the playback rate
 * @param hold the local time (ms) a paused effect holds, NaN while it runs
 */
public record Timing(long start, double delay, double duration, double iterations, String direction, int fill,
        double endDelay, double iterationStart, Easing easing, double rate, double hold) {

    /** A running, linear timing with no end delay. */
    public Timing(long start, double delay, double duration, double iterations, String direction, int fill) {
        this(start, delay, duration, iterations, direction, fill, 0, 0, null, 1, Double.NaN);
    }

    /** The phase, iteration and times at one local time. */
    public record Computed(int phase, double activeDuration, double endTime, double currentIteration, double localTime,
            double progress) {}

    /** Whether the effect is paused at a held time. */
    public boolean held() {
        return !Double.isNaN(hold);
    }

    /** The clock value (ns) at which the effect ends, or Long.MAX_VALUE when it never does. */
    public long end() {
        Computed c = at(0, false);
        if (Double.isInfinite(c.endTime()) || rate <= 0 || held()) return Long.MAX_VALUE;
        return start + (long) (c.endTime() / rate * 1e6);
    }

    /** Whether the base value shows before the effect starts, as it does without a backwards fill. */
    public boolean showsBase() {
        return (fill & 0x2) == 0;
    }

    /** The timing at a clock value. */
    public Computed compute(long now) {
        double local = held() ? hold : (now - start) / 1e6 * rate;
        return at(local, rate < 0);
    }

    /** The transformed progress at a clock value, NaN when the effect has no effect then. */
    public float progress(long now) {
        return (float) compute(now).progress();
    }

    /** The timing at a local time (ms); backwards marks a negative playback rate. */
    public Computed at(double local, boolean backwards) {
        double dur = Math.max(0, duration);
        double iters = Math.max(0, iterations);
        double active = dur == 0 || iters == 0 ? 0 : dur * iters;
        double endTime = Math.max(delay + active + endDelay, 0);
        if (Double.isNaN(local)) return new Computed(3, active, endTime, Double.NaN, Double.NaN, Double.NaN);
        double beforeEdge = Math.max(Math.min(delay, endTime), 0);
        double afterEdge = Math.max(Math.min(delay + active, endTime), 0);
        int phase;
        if (local < beforeEdge || backwards && local == beforeEdge) phase = 0;
        else if (local > afterEdge || !backwards && local == afterEdge) phase = 2;
        else phase = 1;
        double activeTime;
        if (phase == 0) activeTime = (fill & 0x2) != 0 ? Math.max(local - delay, 0) : Double.NaN;
        else if (phase == 2) activeTime = (fill & 0x1) != 0 ? Math.max(Math.min(local - delay, active), 0) : Double.NaN;
        else activeTime = local - delay;
        if (Double.isNaN(activeTime)) return new Computed(phase, active, endTime, Double.NaN, local, Double.NaN);
        double overall = dur == 0 ? (phase == 0 ? 0 : iters) : activeTime / dur;
        overall += iterationStart;
        double simple = Double.isInfinite(overall) ? iterationStart % 1 : overall % 1;
        if (simple == 0 && (phase == 2 || dur == 0 && phase != 0) && iters != 0 && (activeTime == active || dur == 0)
                && overall != 0) simple = 1;
        double iteration = phase == 2 && Double.isInfinite(iters) ? Double.POSITIVE_INFINITY
                : simple == 1 ? Math.floor(overall) - 1 : Math.floor(overall);
        boolean forwards = switch (direction == null ? "normal" : direction) {
            case "reverse" -> false;
            case "alternate" -> Double.isInfinite(iteration) || iteration % 2 == 0;
            case "alternate-reverse" -> !(Double.isInfinite(iteration) || iteration % 2 == 0);
            default -> true;
        };
        double directed = forwards ? simple : 1 - simple;
        double eased = easing == null ? directed : easing.at((float) directed);
        return new Computed(phase, active, endTime, iteration, local, eased);
    }

    /** Expands the transition shorthand into its longhand lists. */
    public static void transition(String value, Map<String, String> out) {
        List<String> prop = new ArrayList<>(), dur = new ArrayList<>(), ease = new ArrayList<>(), delay = new ArrayList<>(),
                behavior = new ArrayList<>();
        List<String> items = items(value);
        for (int n = 0; n < items.size(); n++) {
            String p = null, d = null, e = null, dl = null, b = null;
            for (String w : words(items.get(n))) {
                String l = w.toLowerCase(Locale.ROOT);
                if (time(l)) { if (d == null) d = l; else if (dl == null) dl = l; else throw new IllegalArgumentException(w); }
                else if (easing(l)) { if (e != null) throw new IllegalArgumentException(w); e = l; }
                else if (l.equals("allow-discrete") || l.equals("normal") && b == null && p != null) b = l;
                else if (p == null) {
                    if (l.equals("none") && items.size() > 1) throw new IllegalArgumentException(w);
                    p = w.startsWith("--") ? w : l;
                } else throw new IllegalArgumentException(w);
            }
            prop.add(p == null ? "all" : p);
            dur.add(d == null ? "0s" : d);
            ease.add(e == null ? "ease" : e);
            delay.add(dl == null ? "0s" : dl);
            behavior.add(b == null ? "normal" : b);
        }
        out.put("transition-property", String.join(", ", prop));
        out.put("transition-duration", String.join(", ", dur));
        out.put("transition-timing-function", String.join(", ", ease));
        out.put("transition-delay", String.join(", ", delay));
        out.put("transition-behavior", String.join(", ", behavior));
    }

    /** Expands the animation shorthand into its longhand lists. */
    public static void animation(String value, Map<String, String> out) {
        String[] names = {"animation-name", "animation-duration", "animation-timing-function", "animation-delay",
            "animation-iteration-count", "animation-direction", "animation-fill-mode", "animation-play-state"};
        String[] initial = {"none", "0s", "ease", "0s", "1", "normal", "none", "running"};
        List<List<String>> lists = new ArrayList<>();
        for (int i = 0; i < names.length; i++) lists.add(new ArrayList<>());
        for (String item : items(value)) {
            String[] got = new String[names.length];
            for (String w : words(item)) {
                String l = w.toLowerCase(Locale.ROOT);
                int slot;
                if (time(l)) slot = got[1] == null ? 1 : 3;
                else if (easing(l)) slot = 2;
                else if (l.equals("infinite") || Numbers.isNumber(l)) slot = 4;
                else if (CssWords.in(l, "reverse", "alternate", "alternate-reverse") || l.equals("normal") && got[5] == null) slot = 5;
                else if (CssWords.in(l, "forwards", "backwards", "both") || l.equals("none") && got[6] == null && got[0] != null) slot = 6;
                else if (CssWords.in(l, "running", "paused")) slot = 7;
                else slot = 0;
                if (got[slot] != null) throw new IllegalArgumentException(w);
                got[slot] = slot == 0 ? CssWords.unquote(w) : l;
            }
            for (int i = 0; i < names.length; i++) lists.get(i).add(got[i] == null ? initial[i] : got[i]);
        }
        for (int i = 0; i < names.length; i++) out.put(names[i], String.join(", ", lists.get(i)));
        out.put("animation-composition", "replace");
        out.put("animation-timeline", "auto");
        out.put("animation-range-start", "normal");
        out.put("animation-range-end", "normal");
    }

    /** Expands scroll-timeline or view-timeline ("scroll" or "view") into name, axis and inset lists. */
    public static void timelineShorthand(String kind, String value, Map<String, String> out) {
        List<String> names = new ArrayList<>(), axes = new ArrayList<>(), insets = new ArrayList<>();
        for (String item : items(value)) {
            List<String> w = words(item);
            if (w.isEmpty()) throw new IllegalArgumentException(value);
            String name = w.get(0);
            if (!name.equals("none") && !name.startsWith("--")) throw new IllegalArgumentException(name);
            String axis = "block";
            List<String> inset = new ArrayList<>();
            for (String x : w.subList(1, w.size())) {
                String l = x.toLowerCase(Locale.ROOT);
                if (CssWords.in(l, "block", "inline", "x", "y")) axis = l;
                else if (kind.equals("view")) inset.add(l);
                else throw new IllegalArgumentException(x);
            }
            names.add(name);
            axes.add(axis);
            insets.add(inset.isEmpty() ? "auto" : String.join(" ", inset));
        }
        out.put(kind + "-timeline-name", String.join(", ", names));
        out.put(kind + "-timeline-axis", String.join(", ", axes));
        if (kind.equals("view")) out.put("view-timeline-inset", String.join(", ", insets));
    }

    private static boolean time(String w) {
        return (w.endsWith("ms") && Numbers.isNumber(w.substring(0, w.length() - 2)))
                || (w.endsWith("s") && Numbers.isNumber(w.substring(0, w.length() - 1)));
    }

    private static boolean easing(String w) {
        return CssWords.in(w, "linear", "ease", "ease-in", "ease-out", "ease-in-out", "step-start", "step-end")
                || w.startsWith("cubic-bezier(") || w.startsWith("steps(") || w.startsWith("linear(");
    }

    /** The comma-separated items at depth zero. */
    private static List<String> items(String value) {
        List<String> out = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) { out.add(value.substring(from, i).trim()); from = i + 1; }
        }
        out.add(value.substring(from).trim());
        return out;
    }

    /** The space-separated words at depth zero, functions kept whole. */
    private static List<String> words(String item) {
        List<String> out = new ArrayList<>();
        int depth = 0, from = -1;
        for (int i = 0; i <= item.length(); i++) {
            char c = i < item.length() ? item.charAt(i) : ' ';
            if (c == '(') depth++;
            else if (c == ')') depth--;
            boolean sep = depth == 0 && CssWords.space(c);
            if (sep && from >= 0) { out.add(item.substring(from, i)); from = -1; }
            else if (!sep && from < 0) from = i;
        }
        return out;
    }
}
