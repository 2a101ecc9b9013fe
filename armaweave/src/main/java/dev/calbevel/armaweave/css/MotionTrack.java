/*
 * Holds one element's live motion as a list of per-property parts, each sampling its keyframe
 * stops against a clock or a scroll timeline. A caller first passes the track through settle,
 * which folds every part whose stops all render alike into the settled reference and binds the
 * remaining parts to that reference's parsed pose, origin and units. Each frame then samples the
 * parts into either a string map or a reused typed Sample, and matrix or matrix4 fold that Sample
 * over the bound base pose. When two parts target one property, the later part wins, both when
 * sampling and when settling.
 */
package dev.calbevel.armaweave.css;

import dev.calbevel.armaweave.data.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** The live motion on one element: the playing {@code animation}s plus the tweened
 *  {@code transition}s as a single property-keyed track. */
public final class MotionTrack implements Data {
  /** The properties the compositor can animate without a relayout. */
  public static final Set<String> COMPOSITED = Set.of("transform", "translate", "rotate",
      "scale", "opacity", "offset-distance", "offset-rotate", "offset-position", "offset-anchor");

  /** One property's samplers: keyframe stops + easings + the snapshot's base value, parsed once
   *  for that property's own type. */
  public static final class Part implements Data {
    private final String prop, base;
    private final Timing timing;
    /**
     * Stop positions in progress units; at() reads offsets[i + 1] from i = 0, so a part needs at
     * least two stops, and easings[i] eases segment i, so easings needs one entry per segment.
     */
    private final float[] offsets;
    private final String[] values;
    private final Easing[] easings;
    private final int color;
    private final MotionChannel channel;
    /** Values and the base pre-parsed once, so {@link #value} only blends. */
    private final Object[] parsed;
    private final Object baseParsed;
    /** Scroll-driven progress source, or null for a clock-driven part. */
    private ScrollTimeline.Resolved scroll;

    /**
     * The stop arrays are cloned, so later writes to the Stops arrays never reach the part, and
     * every value plus the base is parsed once through the property's channel.
     */
    public Part(String prop, Timing timing, Keyframes.Stops stops, String base, int color) {
      this.prop = prop; this.timing = timing;
      this.offsets = stops.offsets().clone();
      this.values = stops.values().clone();
      this.easings = stops.easings().clone();
      this.base = base; this.color = color;
      this.channel = MotionChannel.of(prop);
      this.parsed = new Object[values.length];
      for (int i = 0; i < values.length; i++) parsed[i] = parse(values[i]);
      this.baseParsed = parse(base);
    }

    /** A value the channel cannot read. Holding the text (rather than nulling) lets a blend
     *  involving it snap to whichever side the eased half crosses to, instead of holding the
     *  first stop for the whole timing. */
    private record Raw(String text) {}
    /**
     * parsed[] never holds null: null text becomes Raw(""), and text the channel rejects keeps its
     * own text inside a Raw.
     */
    private Object parse(String s) {
      Object t = s == null ? null : channel.parse(s);
      return t != null ? t : new Raw(s == null ? "" : s);
    }
    /**
     * A Raw writes back exactly the text it was built from; typed values go through the channel's
     * writer.
     */
    private String write(Object v) { return v instanceof Raw r ? r.text() : channel.write(v); }

    /** The typed value, with an unreadable one replaced by the channel's empty value. */
    Object usable(Object typed) { return typed instanceof Raw ? channel.none() : typed; }

    /** A two-value transition from the snapshot to its end state. */
    public static Part transition(String prop, Timing timing, String from, String to, Easing easing, int color) {
      // Two stops at 0 and 1 with one easing for the single segment; the base is the end value, so
      // a frame with NaN progress shows the end state.
      return new Part(prop, timing, new Keyframes.Stops(new float[]{0, 1}, new String[]{from, to},
          new Easing[]{easing}), to, color);
    }

    /** Bind to a scroll timeline. */
    public Part scrolled(ScrollTimeline.Resolved t) { this.scroll = t; return this; }

    /**
     * Compares the value strings rather than their parsed forms, and includes the scroll binding,
     * so two parts that differ only in timeline are unequal.
     */
    @Override public boolean equals(Object o) {
      return o instanceof Part p && color == p.color && prop.equals(p.prop) && Objects.equals(base, p.base)
          && timing.equals(p.timing) && Arrays.equals(offsets, p.offsets)
          && Arrays.equals(values, p.values) && Arrays.equals(easings, p.easings)
          && Objects.equals(scroll, p.scroll);
    }
    /**
     * Hashes only prop, timing and values, all of which equals also compares, so equal parts
     * always hash alike.
     */
    @Override public int hashCode() { return (prop.hashCode() * 31 + timing.hashCode()) * 31 + Arrays.hashCode(values); }

    public String prop() { return prop; }
    /** The time this part stops ticking; 0 for a scroll part, which is not clock-driven. */
    public long end() { return scroll != null ? 0 : timing.end(); }

    /** The eased value at {@code now}, blended in the property's natural units. */
    public String value(long now) { return value(now, null); }

    /** The part's static value against the settled {@code ref}, when every keyframe stop renders
     *  the same, or null when the part still moves something. A clock-driven part that does not
     *  show its base settles to the constant; otherwise the base must match it too. */
    String stillIn(Transforms.Ref ref) {
      // A null key means the reference cannot compare this value, so the part is treated as still
      // moving.
      String key = ref.key(prop, values[0]);
      if (key == null) return null;
      // Any stop whose key differs from the first stop's key keeps the part moving.
      for (int i = 1; i < values.length; i++) {
        if (!key.equals(ref.key(prop, values[i]))) return null;
      }
      // Because && binds tighter than ||, the part settles when it is clock-driven and does not
      // show its base, or when the base renders the same as the stops; the written value is the
      // sample at progress 0.
      if (scroll == null && !timing.showsBase() || key.equals(ref.key(prop, base))) return write(at(0));
      return null;
    }

    boolean scrolled() { return scroll != null; }

    /** The eased value at {@code now}, blended in the property's natural units. For a scroll
     *  part, sampled against {@code scrolled} rather than the clock. */
    public String value(long now, Map<String, float[]> scrolled) {
      return write(typed(now, scrolled));
    }

    /** The typed counterpart of {@link #value}; a held {@link Raw} passes through. */
    Object typed(long now, Map<String, float[]> scrolled) {
      float q;
      if (scroll != null) {
        // A scroll part reads its offset pair by the timeline's key, taking index 0 for a
        // horizontal timeline and index 1 otherwise; a missing map or entry counts as offset 0.
        float[] off = scrolled == null ? null : scrolled.get(scroll.key());
        q = scroll.progress(timing, off == null ? 0 : scroll.horizontal() ? off[0] : off[1]);
      } else q = timing.progress(now);
      // no progress this frame: fall back to the base value
      return Float.isNaN(q) ? baseParsed : at(q);
    }

    /**
     * Segment search: i advances while q reaches the next stop but stops at offsets.length - 2, so
     * q past the last stop stays in the last segment. With offsets {0, 0.5, 1} and q = 0.75, i
     * becomes 1, span is 0.5 and easings[1] receives 0.5.
     */
    private Object at(float q) {
      int i = 0;
      while (i < offsets.length - 2 && q >= offsets[i + 1]) i++;
      float span = offsets[i + 1] - offsets[i];
      // When two stops share an offset the span is zero, so local progress is forced to 1 instead
      // of dividing by zero.
      float t = easings[i].at(span <= 0 ? 1 : (q - offsets[i]) / span);
      /** A held value has no mix; crossing at the eased half lands on the striking value. */
      Object out = parsed[i] instanceof Raw || parsed[i + 1] instanceof Raw
          ? null : channel.mix(parsed[i], parsed[i + 1], t, color);
      // When either side is Raw or the channel's mix returns null, the eased t picks a side: below
      // 0.5 the earlier stop, otherwise the later one.
      return out != null ? out : t < 0.5f ? parsed[i] : parsed[i + 1];
    }
  }

  /** A frame's channel-typed overrides. Only what this frame's parts actually wrote is present,
   *  and reusing one Sample across frames is a {@link #clear}. */
  public static final class Sample {
    /**
     * Typed slots indexed by MotionChannel.slot; opacity, transform, translate, rotate and scale
     * each read their own slot.
     */
    private final Object[] slots = new Object[MotionChannel.SLOTS];
    /** The off-matrix text writes; allocated only when a part writes one. */
    private Map<String, String> text;

    /**
     * Nulls every slot so last frame's overrides cannot leak into this one; the text map is
     * emptied but kept allocated.
     */
    public void clear() { Arrays.fill(slots, null); if (text != null) text.clear(); }

    /** Record a property a part wrote: into its channel's typed slot when the channel has one,
     *  into the off-matrix text map otherwise. */
    void put(MotionChannel c, String prop, Object v) {
      // A negative slot marks a channel without a typed slot; such a channel's value must be a
      // String, since it is cast on the way into the text map.
      if (c.slot >= 0) slots[c.slot] = v;
      else {
        if (text == null) text = new HashMap<>();
        text.put(prop, (String) v);
      }
    }

    /** Composited {@code opacity} override, or {@code own} to leave the element's value alone. */
    public float opacity(float own) {
      // A null slot means no part wrote opacity this frame, so the element keeps its own value.
      Object o = slots[MotionChannel.OPACITY.slot];
      return o == null ? own : (Float) o;
    }

    /** Fold the typed overrides onto the settled base: each present channel replaces its base
     *  component, the rest keep it. */
    Pose over(Pose base) {
      // Each slot left null keeps the base component. In the rotate slot, the NO_ROTATION marker
      // yields a null rotate, which is distinct from a null slot that keeps the base rotation.
      Object t = slots[MotionChannel.TRANSFORM.slot];
      Object tr = slots[MotionChannel.TRANSLATE.slot];
      Object ro = slots[MotionChannel.ROTATE.slot];
      Object sc = slots[MotionChannel.SCALE.slot];
      return new Pose(
          t == null ? base.transform() : (List<Transforms.Fn>) t,
          tr == null ? base.translate() : (Transforms.Fn) tr,
          ro == null ? base.rotate() : ro == MotionChannel.NO_ROTATION ? null : (double[]) ro,
          sc == null ? base.scale() : (double[]) sc);
    }

    /** The off-matrix overrides, keyed by property. */
    Map<String, String> offsets() { return text == null ? Map.of() : text; }
  }

  /** The settled frame, parsed once at bind time. */
  private record Bound(Transforms.Ref ref, Pose base, Transforms.Origin origin, UnitContext units) {}

  /**
   * Copied into an unmodifiable list, so the caller's list may change freely afterwards.
   */
  private final List<Part> parts;
  /** Settled frame; null for a bare track. */
  private final Bound bound;

  /**
   * A bare track has no bound frame; matrix and matrix4 read bound, so they need a transforming
   * track that settle returned.
   */
  public MotionTrack(List<Part> parts) {
    this(parts, null);
  }

  private MotionTrack(List<Part> parts, Bound bound) { this.parts = List.copyOf(parts); this.bound = bound; }

  /** Bind the settled {@code ref} to bake in the transform components. */
  private MotionTrack bound(Transforms.Ref ref) {
    // The unbound track is returned as is, so its bound stays null.
    if (!transforms()) return this; // opacity-only motion needs no settled geometry
    // One UnitContext, built from the reference's cq and lines, is shared by the origin and by
    // later matrix calls.
    UnitContext units = UnitContext.lines(ref.cq(), ref.lines());
    return new MotionTrack(parts, new Bound(ref, Pose.parse(ref.transform(), ref.translate(),
        ref.rotate(), ref.scale()), Transforms.Origin.of(ref.origin(), ref.w(), ref.h(), ref.em(), units),
        units));
  }

  /**
   * Equality ignores the bound frame, so the same parts bound to different references compare
   * equal.
   */
  @Override public boolean equals(Object o) {
    return o instanceof MotionTrack t && parts.equals(t.parts);
  }
  @Override public int hashCode() { return parts.hashCode(); }

  /** Does any part sample {@code prop}? */
  public boolean has(String prop) {
    for (Part p : parts) if (p.prop().equals(prop)) return true;
    return false;
  }

  /** Does any part move something other than opacity? */
  public boolean transforms() {
    for (Part p : parts) if (!p.prop().equals("opacity")) return true;
    return false;
  }

  /** Re-evaluate every part at {@code now} into the caller's reused map, without scroll offsets. */
  public void sample(long now, Map<String, String> into) {
    sample(now, null, into);
  }

  public void sample(long now, Map<String, float[]> scrolled, Map<String, String> into) {
    // The map is keyed by property, so a later part for the same property overwrites an earlier
    // one's value.
    for (Part p : parts) into.put(p.prop(), p.value(now, scrolled));
  }

  /** The eased string value of {@code prop} at {@code now}, the last part for it winning. Null
   *  when that part is scroll-driven, or when no part samples {@code prop}. */
  public String read(String prop, long now) {
    String out = null;
    for (Part p : parts) {
      if (!p.prop().equals(prop)) continue;
      // A scroll-driven part resets the result to null even if an earlier clock part for the same
      // property had produced a value.
      out = p.scrolled() ? null : p.value(now, null);
    }
    return out;
  }

  /** Re-evaluate every part at {@code now} into the caller's reused {@link Sample}, channel-typed,
   *  with the same precedence as {@link #sample(long, Map, Map)}. */
  public void sample(long now, Map<String, float[]> scrolled, Sample into) {
    // usable swaps a Raw for the channel's empty value, so the Sample only ever holds typed values
    // or channel text.
    for (Part p : parts) into.put(p.channel, p.prop(), p.usable(p.typed(now, scrolled)));
  }

  /** This frame's matrix from the {@link Sample} {@code s} atop the settled base, with the
   *  motion-path offset taken from the sample's off-matrix overrides. */
  public float[] matrix(Sample s) {
    // The motion-path offset comes from the settled reference; when it is present, the sample's
    // off-matrix overrides replace its components for this frame.
    MotionPath.Offset off = bound.ref.offset();
    return Transforms.matrix(s.over(bound.base), bound.origin, bound.ref.x(), bound.ref.y(),
        bound.ref.w(), bound.ref.h(), bound.ref.em(), bound.units,
        off == null ? null : off.with(s.offsets()));
  }

  /** The 4×4 form of {@link #matrix(Sample)}. */
  public float[] matrix4(Sample s) {
    MotionPath.Offset off = bound.ref.offset();
    Transforms.Ref r = bound.ref;
    // The same inputs as matrix, plus the reference's depth for the third dimension.
    return Transforms.matrix4(s.over(bound.base), bound.origin, r.x(), r.y(), r.w(), r.h(), r.em(),
        bound.units, r.depth(), off == null ? null : off.with(s.offsets()));
  }

  /** The parts still moving (or null when none are), the reference with the settled values
   *  folded in, and the resulting opacity. */
  public record Settled(MotionTrack moving, Transforms.Ref ref, float opacity) {}

  /** Split a track into the parts that still move and the ones whose value is constant; the
   *  constant values are folded into {@code ref}. */
  public static Settled settle(MotionTrack track, Transforms.Ref ref, float opacity) {
    // Without a track there is nothing to settle, so the reference and opacity pass through
    // unchanged.
    if (track == null) return new Settled(null, ref, opacity);
    List<Part> moving = new ArrayList<>();
    Map<String, String> held = new HashMap<>();
    for (Part p : track.parts) {
      String v = p.stillIn(ref);
      if (v == null) {
        moving.add(p);
        continue;
      }
      // A constant part outranks any earlier moving part for its property, so those moving parts
      // are dropped; a later moving part for the same property is still added and plays over the
      // held value.
      moving.removeIf(q -> q.prop().equals(p.prop()));
      held.put(p.prop(), v);
    }
    // When nothing settled, the whole track is bound against the original reference.
    if (held.isEmpty()) return new Settled(track.bound(ref), ref, opacity);
    String fade = held.get("opacity");
    Transforms.Ref still = ref.with(held);
    // The moving parts are rebound against the reference that already carries the held values, so
    // their base pose includes those settled constants.
    return new Settled(moving.isEmpty() ? null : new MotionTrack(moving).bound(still), still,
        fade == null ? opacity : opacity(fade));
  }

  /** An opacity value clamped to [0, 1]; 1 when it does not parse. */
  public static float opacity(String v) {
    try {
      // Clamps the parsed number: "0.5" gives 0.5, "1.7" gives 1, "-2" gives 0, and "50%" fails to
      // parse and gives 1.
      return Math.max(0f, Math.min(1f, Float.parseFloat(v.trim())));
    } catch (NumberFormatException e) {
      return 1f;
    }
  }

  /** Is any part still ticking at {@code now}? */
  public boolean running(long now) {
    // A scroll part's end() is 0, so for a non-negative now only clock-driven parts can keep the
    // track running.
    for (Part p : parts) if (now < p.end()) return true;
    return false;
  }
}
