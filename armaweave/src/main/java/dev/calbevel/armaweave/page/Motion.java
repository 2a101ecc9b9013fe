/*
 * The CSS animations and transitions of one page view, keyed by box key (key::pseudo for
 * pseudo-elements). apply() is called from the cascade with each freshly computed style: it starts
 * the animations its animation-name lists (keyframes from the sheet, timing from the animation-*
 * longhands), drops the ones no longer named, and starts a transition for each property listed in
 * transition-property whose base value changed from the previous style. The current value of every
 * animated property is cascaded over the style through the caller's recompute function, and the
 * running parts are kept on the result as its MotionTrack so painting can sample them. Script
 * effects (Web Animations) come in through scripted. An animation on a scroll or view timeline
 * (animation-timeline) takes its progress from the scroller's offset over its animation-range.
 * Each run is mirrored as a dom.CssRun whose phase changes become CSS events. active() lists the keys whose runs still move and need a
 * restyle this frame; hold() freezes the clock while a check re-runs the cascade.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Easing;
import dev.calbevel.armaweave.css.Keyframes;
import dev.calbevel.armaweave.css.Media;
import dev.calbevel.armaweave.css.MotionTrack;
import dev.calbevel.armaweave.css.ScrollTimeline;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.css.Timing;
import dev.calbevel.armaweave.dom.CssRun;
import dev.calbevel.armaweave.dom.ElementEffects;
import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/// Runs the CSS animations, transitions and script effects of a page.
final class Motion {
    /// Answers scroll timelines from the box tree.
    interface Scrolls {
        ScrollTimeline.Geo lookup(String key, ScrollTimeline.Spec spec);
    }

    final CssEvents events = new CssEvents();
    private final LongSupplier clock;
    private Scrolls scrolls;
    private BiFunction<Element, String, List<ElementEffects.Effect>> scripted = (e, p) -> List.of();
    private Consumer<CssRun> added = r -> {}, removed = r -> {};
    private int holding;
    private long heldAt;
    private long serials;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /// One running animation, transition or script effect.
    private static final class Run {
        final CssRun css;
        final Keyframes frames;
        final String from, to;
        Timing timing;
        /// The keyframe segments' default easing (animation-timing-function).
        Easing ease = Easing.LINEAR;
        /// A scroll-driven run's range on its timeline and the timeline's offset, else null.
        ScrollTimeline.Resolved scroll;
        float offset;

        Run(CssRun css, Keyframes frames, Timing timing, String from, String to) {
            this.css = css;
            this.frames = frames;
            this.timing = timing;
            this.from = from;
            this.to = to;
        }
    }

    /// The runs of one key and the base values its transitions start from.
    private static final class Entry {
        final Map<String, Run> animations = new LinkedHashMap<>();
        final Map<String, Run> transitions = new LinkedHashMap<>();
        final Map<String, String> base = new HashMap<>();
        List<Run> scripts = List.of();
        boolean seen;
        /// Runs started in this build; their values may read geometry laid out after it.
        boolean started;
        /// Whether an animation names a scroll or view timeline, and whether a timeline not yet
        /// found (its box not laid out) was asked for again.
        boolean timeline, retried;

        boolean idle() { return animations.isEmpty() && transitions.isEmpty() && scripts.isEmpty(); }
    }

    Motion(LongSupplier clock) { this.clock = clock; }

    void scrolls(Scrolls s) { this.scrolls = s; }

    void scripted(BiFunction<Element, String, List<ElementEffects.Effect>> effects) { this.scripted = effects; }

    /// Where new runs are announced and gone runs withdrawn (the document's run list).
    void runs(Consumer<CssRun> added, Consumer<CssRun> removed) {
        this.added = added;
        this.removed = removed;
    }

    /// The animation clock; frozen while held.
    long now() { return holding > 0 ? heldAt : clock.getAsLong(); }

    void hold() {
        if (holding++ == 0) heldAt = clock.getAsLong();
    }

    void release() {
        if (holding > 0) holding--;
    }

    /// Whether anyone needs motion frames: runs move, or events wait.
    boolean wanted() {
        return !active().isEmpty() || events.pending();
    }

    /// The style of `key` with its running motion applied. `old` is the previous style (null
    /// for a new box); `recompute` cascades extra declarations over the style.
    Style apply(String key, Style s, Style parent, StyleSheet sheet, List<Object> trees, Media.State media,
            Element el, String pseudo, Style old, Function<Map<String, String>, Style> recompute) {
        long now = now();
        Entry e = entries.get(key);
        if (e == null) {
            if (none(s.get("animation-name")) && !timed(s.get("transition-duration"), s.get("transition-delay"))
                    && (el == null || scripted.apply(el, pseudo).isEmpty())) return s;
            entries.put(key, e = new Entry());
        }
        e.seen = true;
        animations(key, e, s, sheet, trees, media, el, pseudo, now);
        transitions(e, s, old, el, pseudo, now);
        scripts(e, el, pseudo);
        if (e.idle()) {
            if (!e.timeline) entries.remove(key);
            return s;
        }
        Map<String, String> values = new LinkedHashMap<>();
        List<MotionTrack.Part> parts = new ArrayList<>();
        for (Run r : e.transitions.values()) sample(r, s, now, values, parts);
        for (Run r : e.animations.values()) sample(r, s, now, values, parts);
        for (Run r : e.scripts) sample(r, s, now, values, parts);
        if (values.isEmpty()) return s;
        Style out = recompute.apply(values);
        if (out == null) return s;
        out.motion = parts.isEmpty() ? null : new MotionTrack(parts);
        return out;
    }

    private static boolean none(String v) {
        return v == null || v.isBlank() || v.trim().equals("none");
    }

    /// Whether any entry of the time lists is above zero.
    private static boolean timed(String... lists) {
        for (String l : lists) for (String t : list(l)) if (ms(t) > 0) return true;
        return false;
    }

    /// Adds the run's current values and its track parts.
    private void sample(Run r, Style s, long now, Map<String, String> values, List<MotionTrack.Part> parts) {
        Timing t = r.css.override != null ? r.css.override : r.timing;
        if (r.scroll == null) events.observe(r.css, t, now);
        float p = r.scroll != null ? r.scroll.progress(t, r.offset) : t.progress(now);
        if (Float.isNaN(p)) return;
        if (r.frames == null) {
            String prop = r.css.name;
            MotionTrack.Part part = MotionTrack.Part.transition(prop, t, r.from, r.to, Easing.LINEAR, s.color);
            // From and to are computed values, zoomed; the cascade zooms what it takes, so it takes them as written.
            values.put(prop, Style.zoomedText(prop, part.value(now), 1 / s.zoom));
            parts.add(part);
            return;
        }
        for (String prop : r.frames.properties()) {
            // Keyframes are written unzoomed, as the cascade takes them; the track paints, so it takes them zoomed.
            String base = Style.zoomedText(prop, s.get(prop), 1 / s.zoom);
            values.put(prop, r.frames.value(prop, p, base, r.ease, s.color));
            Keyframes.Stops stops = r.frames.stops(prop, base, r.ease, s.color);
            String[] zoomed = stops.values().clone();
            for (int i = 0; i < zoomed.length; i++) zoomed[i] = Style.zoomedText(prop, zoomed[i], s.zoom);
            MotionTrack.Part part = new MotionTrack.Part(prop, t, new Keyframes.Stops(stops.offsets(), zoomed, stops.easings()),
                s.get(prop), s.color);
            parts.add(r.scroll != null ? part.scrolled(r.scroll) : part);
        }
    }

    private void animations(String key, Entry e, Style s, StyleSheet sheet, List<Object> trees, Media.State media,
            Element el, String pseudo, long now) {
        List<String> names = list(s.get("animation-name"));
        e.timeline = false;
        Map<String, Run> kept = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            if (name.equals("none")) continue;
            Keyframes frames = null;
            if (trees != null) for (Object tree : trees) if (frames == null) frames = sheet.keyframes(name, tree);
            if (frames == null) frames = sheet.keyframes(name);
            if (frames != null) frames = frames.select(media);
            if (frames == null) continue;
            ScrollTimeline.Resolved scroll = null;
            float offset = 0;
            String timeline = at(s.get("animation-timeline"), i, "auto");
            if (!timeline.equals("auto")) {
                // A scroll or view timeline drives the run by its scroll offset, not the clock;
                // without a timeline the animation is inactive.
                ScrollTimeline.Spec spec = ScrollTimeline.parse(timeline);
                ScrollTimeline.Geo geo = spec == null || spec.kind() == ScrollTimeline.Kind.NONE || scrolls == null
                    ? null : scrolls.lookup(key, spec);
                e.timeline = true;
                if (geo == null) {
                    // The box may not be laid out yet: ask once more after the build.
                    if (!e.retried) e.started = e.retried = true;
                    continue;
                }
                scroll = ScrollTimeline.resolve(geo.shape(), ScrollTimeline.pos(at(s.get("animation-range-start"), i, "normal")),
                    ScrollTimeline.pos(at(s.get("animation-range-end"), i, "normal")));
                offset = geo.offset();
            }
            Run r = e.animations.get(name);
            boolean paused = at(s.get("animation-play-state"), i, "running").equals("paused");
            if (r == null || r.frames != frames) {
                CssRun css = new CssRun(false, name, 0, el, pseudo == null ? "" : pseudo, serials++);
                css.start = r == null ? now : r.css.start;
                if (r != null) retire(r, now);
                r = new Run(css, frames, null, null, null);
                added.accept(css);
                e.started = true;
            }
            long start = r.css.start;
            if (paused && r.css.pausedAt == Long.MIN_VALUE) r.css.pausedAt = now;
            if (!paused && r.css.pausedAt != Long.MIN_VALUE) {
                r.css.start += now - r.css.pausedAt;
                r.css.pausedAt = Long.MIN_VALUE;
                start = r.css.start;
            }
            double hold = r.css.pausedAt == Long.MIN_VALUE ? Double.NaN : (r.css.pausedAt - start) / 1e6;
            r.timing = new Timing(start, ms(at(s.get("animation-delay"), i, "0s")),
                ms(at(s.get("animation-duration"), i, "0s")), count(at(s.get("animation-iteration-count"), i, "1")),
                at(s.get("animation-direction"), i, "normal"), fill(at(s.get("animation-fill-mode"), i, "none")),
                0, 0, null, 1, hold);
            r.ease = Easing.parse(at(s.get("animation-timing-function"), i, "ease"));
            r.scroll = scroll;
            r.offset = offset;
            r.css.timing = r.timing;
            r.css.keyframes = frames;
            r.css.stylePaused = paused;
            r.css.index = i;
            kept.put(name, r);
        }
        for (var old : e.animations.entrySet()) if (!kept.containsKey(old.getKey())) retire(old.getValue(), now);
        e.animations.clear();
        e.animations.putAll(kept);
    }

    private void transitions(Entry e, Style s, Style old, Element el, String pseudo, long now) {
        List<String> props = list(s.get("transition-property"));
        List<String> durations = list(s.get("transition-duration"));
        Map<String, String> base = new HashMap<>();
        for (int i = 0; i < props.size(); i++) {
            String prop = props.get(i);
            if (prop.equals("none")) continue;
            double duration = ms(at(durations, i, "0s")), delay = ms(at(s.get("transition-delay"), i, "0s"));
            if (duration + delay <= 0) continue;
            for (String p : prop.equals("all") ? List.copyOf(s.props.keySet()) : List.of(prop)) {
                String current = s.get(p);
                if (current == null) continue;
                base.put(p, current);
                String before = e.base.get(p);
                if (before == null && old != null) before = old.get(p);
                if (before == null || before.equals(current)) continue;
                Run running = e.transitions.get(p);
                String from = before;
                if (running != null) {
                    float q = running.timing.progress(now);
                    if (!Float.isNaN(q)) from = MotionTrack.Part.transition(p, running.timing, running.from,
                        running.to, Easing.LINEAR, s.color).value(now);
                    retire(running, now);
                }
                CssRun css = new CssRun(true, p, 0, el, pseudo == null ? "" : pseudo, serials++);
                css.start = now;
                css.easingText = at(s.get("transition-timing-function"), i, "ease");
                css.timing = new Timing(now, delay, duration, 1, "normal", 2, 0, 0, Easing.parse(css.easingText), 1,
                    Double.NaN);
                added.accept(css);
                e.started = true;
                e.transitions.put(p, new Run(css, null, css.timing, from, current));
            }
        }
        e.base.putAll(base);
        // Finished transitions leave the base value showing.
        e.transitions.values().removeIf(r -> {
            boolean done = now >= r.timing.end();
            if (done) {
                events.observe(r.css, r.timing, now);
                removed.accept(r.css);
            }
            return done;
        });
    }

    private void scripts(Entry e, Element el, String pseudo) {
        if (el == null) { e.scripts = List.of(); return; }
        List<Run> out = new ArrayList<>();
        for (ElementEffects.Effect fx : scripted.apply(el, pseudo))
            if (fx.keyframes() != null && fx.timing() != null)
                out.add(new Run(new CssRun(false, "script", 0, el, pseudo == null ? "" : pseudo, fx.order()),
                    fx.keyframes(), fx.timing(), null, null));
        e.scripts = out;
    }

    private void retire(Run r, long now) {
        if (now < r.timing.end()) events.cancel(r.css, now);
        removed.accept(r.css);
    }

    private static List<String> list(String v) {
        if (v == null || v.isBlank()) return List.of();
        List<String> out = new ArrayList<>();
        for (String part : CssWords.splitChar(v, ',')) out.add(part.trim());
        return out;
    }

    private static String at(String v, int i, String dflt) {
        return at(list(v), i, dflt);
    }

    /// The i-th entry, repeating the list as CSS does for shorter lists.
    private static String at(List<String> l, int i, String dflt) {
        return l.isEmpty() ? dflt : l.get(i % l.size());
    }

    /// A CSS time in milliseconds.
    private static double ms(String t) {
        t = t.trim();
        try {
            if (t.endsWith("ms")) return Double.parseDouble(t.substring(0, t.length() - 2));
            if (t.endsWith("s")) return Double.parseDouble(t.substring(0, t.length() - 1)) * 1000;
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double count(String c) {
        if (c.trim().equals("infinite")) return Double.POSITIVE_INFINITY;
        try { return Double.parseDouble(c.trim()); } catch (NumberFormatException e) { return 1; }
    }

    /// fill-mode as bits: 1 forwards, 2 backwards.
    private static int fill(String f) {
        return switch (f.trim()) {
            case "forwards" -> 1;
            case "backwards" -> 2;
            case "both" -> 3;
            default -> 0;
        };
    }

    // ---- frames ----

    /// The keys whose runs still move, so they restyle this frame.
    List<String> active() {
        long now = now();
        List<String> out = new ArrayList<>();
        for (var e : entries.entrySet()) if (moves(e.getValue(), now)) out.add(e.getKey());
        return out;
    }

    private static boolean moves(Entry e, long now) {
        for (Run r : runs(e)) if (r.scroll == null && r.css.pausedAt == Long.MIN_VALUE && now < r.timing.end()) return true;
        return false;
    }

    private static List<Run> runs(Entry e) {
        List<Run> all = new ArrayList<>(e.transitions.values());
        all.addAll(e.animations.values());
        all.addAll(e.scripts);
        return all;
    }

    /// Keys whose motion follows a scroll or view timeline, restyled when a scroller moves.
    List<String> scrollDriven() {
        List<String> out = new ArrayList<>();
        for (var e : entries.entrySet()) if (e.getValue().timeline) out.add(e.getKey());
        return out;
    }

    /// Whether any motion follows a scroll or view timeline.
    boolean timelined() {
        for (Entry e : entries.values()) if (e.timeline) return true;
        return false;
    }

    /// Keys whose runs started during the build, restyled once more after layout so values that
    /// read the laid-out geometry (percentages of the box) settle; each key is returned once.
    List<String> misplaced() {
        List<String> out = new ArrayList<>();
        for (var e : entries.entrySet())
            if (e.getValue().started) {
                e.getValue().started = false;
                if (!e.getValue().idle() || e.getValue().timeline) out.add(e.getKey());
            }
        return out;
    }

    /// After a build: forgets the keys no longer `present`, and marks the rest unseen for the next.
    void endBuild(Predicate<String> present) {
        long now = now();
        entries.entrySet().removeIf(en -> {
            if (present.test(en.getKey())) { en.getValue().seen = false; return false; }
            for (Run r : runs(en.getValue())) retire(r, now);
            return true;
        });
    }

    /// Whether the key or one under it (a key prefix) has runs.
    boolean moving(String prefix) {
        for (var e : entries.entrySet())
            if (e.getKey().startsWith(prefix) && !e.getValue().idle()) return true;
        return false;
    }

    /// Whether an animation holds the box of `key` (a pseudo-element kept for its animation).
    boolean holds(String key) {
        Entry e = entries.get(key);
        return e != null && !e.animations.isEmpty();
    }

    /// Whether runs are pending under the key prefix.
    boolean pending(String prefix) {
        long now = now();
        for (var e : entries.entrySet()) if (e.getKey().startsWith(prefix) && moves(e.getValue(), now)) return true;
        return false;
    }

    /// Drops the runs under the key prefix.
    void forget(String prefix) {
        long now = now();
        entries.entrySet().removeIf(en -> {
            if (!en.getKey().startsWith(prefix)) return false;
            for (Run r : runs(en.getValue())) retire(r, now);
            return true;
        });
    }

    /// Whether every run that still moves never ends.
    boolean onlyEndless() {
        long now = now();
        for (Entry e : entries.values())
            for (Run r : runs(e))
                if (r.scroll == null && now < r.timing.end() && r.timing.end() != Long.MAX_VALUE) return false;
        return true;
    }

    /// The clock value of the next frame motion needs, Long.MAX_VALUE for none.
    long nextWake() {
        long now = now(), at = Long.MAX_VALUE;
        for (Entry e : entries.values())
            for (Run r : runs(e)) {
                if (r.css.pausedAt != Long.MIN_VALUE || r.scroll != null) continue;
                if (now < r.timing.end()) return now;
                at = Math.min(at, CssEvents.next(r.timing, now));
            }
        return at;
    }
}
