/*
 * Records compositing groups for a page recorder. Each open call cuts the current op run and
 * pushes an Fx marker on the recorder's fx stack. Each close call cuts again, pops the marker and
 * appends a Frame.Effect slot that spans the layers recorded since the marker. Closing turns the
 * element's filter, backdrop-filter, blend mode, clip-path, mask layers, held clips and rounded
 * clips into effect lists and mask coverage chunks, each drawn into its own OpWriter. Static
 * helpers decide whether a subtree's painted parts overlap, whether a box is a backdrop root, and
 * the 3D depth state, and transformSpace registers a transform as a scroller entry. Opens and
 * closes must pair in stack order, because every close pops whatever Fx is on top.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.css.MotionPath;
import dev.calbevel.armaweave.css.MotionTrack;
import dev.calbevel.armaweave.css.Overflow;
import dev.calbevel.armaweave.css.Positions;
import dev.calbevel.armaweave.css.Radii;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.css.Transforms;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.ImageReady;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.image.Gradient;
import dev.calbevel.armaweave.image.Svg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Filter and blend groups: bounds, glyph and clip masks, and stacking decisions. */
final class EffectGroups {
  /**
   * The recorder whose op writer, layer list, fx stack, slot list, clip state and image cache
   * every method here reads and mutates.
   */
  private final Recorder rec;

  EffectGroups(Recorder rec) {
    this.rec = rec;
  }

  /** Open a compositing group. */
  Recorder.Fx openFx() {
    return openFx(false);
  }

  /** Open a group, optionally taking over the current clips while it is open. */
  Recorder.Fx openFx(boolean uncut) {
    // Cutting first ends the current op run, so rec.layers.size() marks exactly where the group's
    // content starts; every close reads it back as f.first().
    rec.cut();
    // The one-element arrays are mutable cells inside the record. blends()[0] is set later when a
    // child closes with a non-normal blend, and held()[0] keeps any clips taken over while the
    // group is open. fxSeq++ gives each group its own order number.
    Recorder.Fx f =
        new Recorder.Fx(
            rec.layers.size(),
            rec.space,
            rec.fx.size(),
            rec.fxSeq++,
            new boolean[1],
            new List[1]);
    // With uncut, the clips in effect now are removed, so the group's content is recorded without
    // them. They are stored only when non-empty, and closeFx puts them back.
    if (uncut) {
      List<float[]> taken = rec.takeClips();
      if (!taken.isEmpty()) f.held()[0] = taken;
    }
    rec.fx.push(f);
    return f;
  }

  /** Close a filter group over the element's own rectangle. */
  void closeFx(Recorder.Fx f, Box b, float x, float y, boolean fadeRuns) {
    // Uses the box's own size and no reference rect, so inline is false and both the url()
    // widening and the clip-rect mask can apply.
    closeFx(f, b, x, y, b.w, b.h, null, fadeRuns);
  }

  /** Close a filter group over its reference rectangle. */
  void closeFx(Recorder.Fx f, Box b, float x, float y, float w, float h, float[] ref, boolean fadeRuns) {
    // A non-null ref marks an inline reference rect. It gives the mask position and size, turns
    // off the url() widening and the clip-rect mask, and zeroes the backdrop radii.
    boolean inline = ref != null;
    // A url() filter may reach past the box: widen its region to the descendants' extent.
    float[] union = null;
    if (!inline && String.valueOf(b.style.get("filter")).contains("url(")) {
      // The extent starts inverted, with the minimums at +infinity and the maximums at -infinity,
      // so the first descendant rectangle sets it. If no descendant has area it stays inverted,
      // and both checks below fail.
      float[] u = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
      descendantExtent(b, Transforms.IDENTITY, u);
      // The negated comparisons also treat NaN sizes as empty. Example: a 100x50 box whose
      // descendant extent is (-10, 0) to (120, 40) gets the union (-10, 0, 130, 50), because the
      // width runs from min(-10, 0) to max(120, 100).
      if (!(w <= 0) && !(h <= 0)) {
        // Descendants spilling outside the box extend the filter's region.
        if (u[0] < 0 || u[1] < 0 || u[2] > w || u[3] > h)
          union = new float[] {
            Math.min(u[0], 0), Math.min(u[1], 0),
            Math.max(u[2], w) - Math.min(u[0], 0),
            Math.max(u[3], h) - Math.min(u[1], 0)
          };
      } else if (u[2] > u[0] && u[3] > u[1]) {
        // An empty box takes its rectangle from the descendants' extent.
        x += u[0];
        y += u[1];
        // Example: an extent of (5, 5) to (25, 15) moves x and y by 5 and gives a 20x10 rectangle.
        w = u[2] - u[0];
        h = u[3] - u[1];
      }
    }
    // The cut comes before the pop so the group's last run is closed, and rec.layers.size() in the
    // slot below is its end index.
    rec.cut();
    rec.fx.pop();
    // Held clips come back once the group is off the stack, so later content is clipped again.
    // They are also turned into masks below when the group is filtered.
    List<float[]> held = f.held()[0];
    if (held != null) rec.putClips(held);
    Style s = b.style;
    // A reference starting with '#' resolves to an inline SVG filter node by id; any other
    // reference goes to the file filter lookup.
    Function<String, Svg.Node> refs =
        t -> t.startsWith("#") ? InlineSvg.filterNode(b, t.substring(1)) : InlineSvg.fileFilter(b, t);
    // Effects.filter may return null. Null and an empty list both count as no filter here, and
    // null becomes List.of() in the slot.
    List<Effects.Step> filter = Effects.filter(s.get("filter"), s.color, s.fontSize, Style.DEFAULT_FONT_SIZE, s.units(), refs, w, h);
    // When the region was widened, every Reference step is re-targeted to the union rectangle;
    // other steps are kept as they are.
    if (union != null && filter != null) {
      final float[] un = union;
      filter =
          filter.stream()
              .map(
                  step ->
                      step instanceof Effects.Reference reference
                          ? reference.over(un[0], un[1], un[2], un[3])
                          : step)
              .toList();
    }
    List<Effects.Step> backdrop =
        Effects.filter(s.get("backdrop-filter"), s.color, s.fontSize, Style.DEFAULT_FONT_SIZE, s.units(), refs, w, h);
    Effects.Blend blend = Effects.Blend.of(s.get("mix-blend-mode"));
    // After the pop, the top of the stack is the enclosing group. A non-normal blend marks it as
    // holding a blending child, and that flag feeds its isolation decision when it closes.
    if (blend != Effects.Blend.NORMAL && !rec.fx.isEmpty()) rec.fx.peek().blends()[0] = true;
    List<Frame.Mask> masks = maskOps(b, x, y, ref);
    boolean filtered = filter != null && !filter.isEmpty();
    if (filtered && s.clipRect != null && !inline) { // the rect clip applies to the filtered element
      float[] k = s.clipRect;
      // clipRect holds the sides in top, right, bottom, left order, and a NaN side falls back to
      // the box edge. Example: (NaN, 80, NaN, 10) on a 100x50 box at the origin gives coverage
      // (10, 0, 70, 50).
      float l = x + (Float.isNaN(k[3]) ? 0f : k[3]);
      float t = y + (Float.isNaN(k[0]) ? 0f : k[0]);
      float r = x + (Float.isNaN(k[1]) ? w : k[1]);
      float bt = y + (Float.isNaN(k[2]) ? h : k[2]);
      // The list is copied because maskOps may return an immutable List.of(). add(0, ...) puts the
      // clip mask ahead of the mask-image layers.
      masks = new ArrayList<>(masks);
      masks.add(
          0,
          new Frame.Mask(
              rec.c.rectCoverage(l, t, Math.max(0, r - l), Math.max(0, bt - t)),
              false,
              compositeOp("intersect")));
    }
    // Held clips cut the filtered result as intersect masks. Their coverage is taken over the box
    // grown by 4096 on each side, so clips wider than the box still reach the filter's output.
    if (held != null && filtered) {
      masks = new ArrayList<>(masks);
      for (OpChunk chunk : rec.c.clipCoverage(held, x - 4096, y - 4096, w + 8192, h + 8192))
        masks.add(0, new Frame.Mask(chunk, false, compositeOp("intersect")));
    }
    // Rounded clips in effect become masks of the filtered or backdrop-filtered group.
    if ((backdrop != null && !backdrop.isEmpty()) || filtered) {
      // Both kinds of group take their rounded clip coverage over the same grown rectangle.
      List<OpChunk> round = rec.c.roundedClipCoverage(x - 4096, y - 4096, w + 8192, h + 8192);
      if (!round.isEmpty()) {
        masks = new ArrayList<>(masks);
        for (OpChunk chunk : round) {
          // For a backdrop filter each rounded chunk is added as a backdrop clip. A filtered
          // group adds an intersect mask only when there were no held clips, since those were
          // already turned into masks above.
          if (backdrop != null && !backdrop.isEmpty()) masks.add(0, new Frame.Mask(chunk, false, Frame.Mask.BACKDROP_CLIP));
          if (filtered && held == null) masks.add(0, new Frame.Mask(chunk, false, compositeOp("intersect")));
        }
      }
    }
    // With corner shapes, the backdrop is cut by the true outline as a mask instead of by radii.
    float[] boxRadii =
        inline ? new float[4] : backdropRadii(b);
    // Corner shapes are looked up only for a non-inline group that has a backdrop filter.
    float[] cs =
        !inline && backdrop != null && !backdrop.isEmpty() ? b.cornerShapes() : null;
    // The outline replaces the radii only when the box has no column fragments and some horizontal
    // or vertical radius is positive. boxRadii is then zeroed so the backdrop is not cut a second
    // time by radii.
    if (cs != null && b.colFrags == null && Radii.max(b.radii()) + Radii.max(Arrays.copyOfRange(b.radiiXY(), 4, 8)) > 0) {
      float[] rxy = b.radiiXY();
      float[] line =
          CornerGeometry.outline(x, y, w, h, Arrays.copyOfRange(rxy, 0, 4), Arrays.copyOfRange(rxy, 4, 8), cs);
      masks = new ArrayList<>(masks);
      masks.add(0, new Frame.Mask(rec.c.polyCoverage(line), false, Frame.Mask.BACKDROP_CLIP));
      boxRadii = new float[4];
    }
    // The effect spans layers from f.first() up to the current count. When fadeRuns is set,
    // opacity is recorded as 1 and the flag is passed on instead of s.opacity.
    rec.slots.add(
        new Frame.Effect(
            f.first(),
            rec.layers.size(),
            f.space(),
            f.depth(),
            f.order(),
            x,
            y,
            w,
            h,
            boxRadii,
            fadeRuns ? 1f : s.opacity,
            blend,
            filter == null ? List.of() : filter,
            backdrop == null ? List.of() : backdrop,
            // The group sees itself against transparent: an isolating element, or one that
            // blends with what it paints, sees nothing underneath.
            (s.get("isolation").equals("isolate") && f.blends()[0])
                || backdropRoot(b)
                || (f.blends()[0] && (Stacking.context(b) || b.inst().root)),
            clipOps(b, x, y, ref),
            masks,
            rec.c.clipNow(),
            fadeRuns));
  }

  /** The union of the formed descendants' transformed rectangles, in the element's space. */
  private static void descendantExtent(Box b, float[] m, float[] u) {
    // Only element kids with a style that is not collapsed are walked. Each kid's matrix is the
    // parent matrix times a translation to its offset plus relative shift, then times its own
    // transform. A kid with zero area adds nothing itself, but its subtree still counts.
    for (Box k : b.kids) {
      if (k.kind == Box.Kind.ELEMENT && k.style != null && !k.style.collapsed) {
        float[] t =
            Transforms.multiply(
                m, new float[] {1, 0, 0, 1, k.x + RelativeShift.shiftX(k), k.y + RelativeShift.shiftY(k)});
        // The kid's own transform is resolved against its rectangle at (0, 0, w, h), so the origin
        // percentages use its size.
        if (k.style.transformed) {
          float[] own =
              Transforms.matrix(
                  k.style.get("transform", "none"),
                  k.style.get("translate", "none"),
                  k.style.get("rotate", "none"),
                  k.style.get("scale", "none"),
                  k.style.get("transform-origin", "50% 50%"),
                  0,
                  0,
                  k.w,
                  k.h,
                  k.style.fontSize,
                  k.style.units());
          // A null matrix leaves only the translation.
          if (own != null) t = Transforms.multiply(t, own);
        }
        if (k.w > 0 && k.h > 0) {
          // r holds the minimum and maximum corners of the transformed rectangle, the same form as
          // u.
          float[] r = Transforms.bounds(t, 0, 0, k.w, k.h);
          u[0] = Math.min(u[0], r[0]);
          u[1] = Math.min(u[1], r[1]);
          u[2] = Math.max(u[2], r[2]);
          u[3] = Math.max(u[3], r[3]);
        }
        descendantExtent(k, t, u);
      }
    }
  }

  /** The elliptical radii when any corner is non-circular, else the plain radii. */
  private static float[] backdropRadii(Box b) {
    // radiiXY holds four horizontal radii followed by four vertical ones. Example: {10,10,10,10,
    // 10,10,5,10} differs at index 2 against 6, so the whole eight-value array is returned.
    float[] xy = b.radiiXY();
    for (int i = 0; i < 4; i++) if (xy[i] != xy[i + 4]) return xy;
    return b.radii();
  }

  /** Background-clip: close a group masked by the border area and/or the element's text. */
  void closeMasked(
      Walk walk, Recorder.Fx f, Box b, float x, float y, float w, float h, float[] radii, float[] bw, String kind) {
    // The group is popped without putting back held clips and without filters, blend or clip-path;
    // only the masks below shape it.
    rec.cut();
    rec.fx.pop();
    List<Frame.Mask> masks = new ArrayList<>(2);
    // The kind "text" gives only a glyph mask, and any other kind ending in "text" gives both
    // masks. Both use compositeOp("add"), which falls through to code 0.
    if (!kind.equals("text"))
      masks.add(new Frame.Mask(borderAreaMask(walk, b, x, y, w, h, radii, bw), false, compositeOp("add")));
    if (kind.endsWith("text"))
      masks.add(new Frame.Mask(glyphMask(walk, b, x, y), false, compositeOp("add")));
    rec.slots.add(
        new Frame.Effect(
            f.first(),
            rec.layers.size(),
            f.space(),
            f.depth(),
            f.order(),
            x,
            y,
            w,
            h,
            radii,
            1f,
            Effects.Blend.NORMAL,
            List.of(),
            List.of(),
            false,
            null,
            masks,
            rec.c.clipNow(),
            false));
  }

  /** Coverage of the glyphs of the box's text. */
  private OpChunk glyphMask(Walk walk, Box b, float x, float y) {
    // rec.c is swapped for a fresh writer, so textPaint.coverage, which draws into rec.c, records
    // into the mask instead. The finally restores the writer even if painting throws.
    OpWriter saved = rec.c;
    OpWriter mw = new OpWriter(rec.scale);
    rec.c = mw;
    try {
      // Inside an inline block the whole block's fragments are scanned and placed from inlineX and
      // inlineY. Otherwise the box's subtree is walked from the walk's text origin when it is set,
      // else from x and y.
      if (walk.inlineBlk != null) {
        List<Box.Frag> all = walk.inlineBlk.frags;
        for (int i = 0; i < all.size(); i++) {
          Box.Frag f = all.get(i);
          // Atoms, fragments without text, fragments with a non-zero wmode and combined fragments
          // are skipped.
          if (f.atom() != null || f.text() == null || f.style().wmode != 0 || f.combined()) continue;
          // Only fragments owned by the box or its descendants count.
          boolean in = false;
          // The loop climbs the owner's parent chain until it finds b or runs past the root.
          Box o = f.owner();
          while (o != null && !in) {
            in = o == b;
            o = o.parent;
          }
          // Glyphs are painted in opaque black 0xFF000000, so the mask is fully covered wherever
          // text is drawn.
          if (in)
            rec.textPaint.coverage(all, i, walk.inlineX + f.x(), walk.inlineY + f.y(), 0xFF000000);
        }
      } else if (!Float.isNaN(walk.textX))
        glyphs(b, walk.textX, walk.textY);
      else glyphs(b, x, y);
    } finally {
      rec.c = saved;
    }
    return mw.finish();
  }

  /** Recursive coverage of the box's fragment text and its children's text. */
  private void glyphs(Box b, float x, float y) {
    // Scroll offsets are subtracted so the content follows the scrolled view.
    float cx = x - b.scrollX, cy = y - b.scrollY;
    for (int i = 0; i < b.frags.size(); i++) {
      Box.Frag f = b.frags.get(i);
      // Inline atoms recurse at their own offset plus relative shift.
      if (f.atom() != null) {
        Box a = f.atom();
        glyphs(a, cx + a.x + RelativeShift.shiftX(a), cy + a.y + RelativeShift.shiftY(a));
      } else if (f.text() != null && f.style().wmode == 0 && !f.combined())
        rec.textPaint.coverage(b.frags, i, cx + f.x(), cy + f.y(), 0xFF000000);
    }
    // Children outside the fragments recurse through their own subtrees.
    List<Box> seen = b.paintKids();
    // Kids already placed through fragments are skipped. The second loop covers kids that
    // paintKids left out; it runs only when paintKids returned a list other than b.kids itself,
    // since the check compares references.
    for (Box k : seen)
      if (k.kind != Box.Kind.TEXT && !Stacking.inFrags(b.frags, k) && k.style != null)
        glyphs(k, cx + k.x + RelativeShift.shiftX(k), cy + k.y + RelativeShift.shiftY(k));
    if (seen != b.kids)
      for (Box k : b.kids)
        if (k.kind != Box.Kind.TEXT
            && !Stacking.inFrags(b.frags, k)
            && k.style != null
            && !seen.contains(k))
          glyphs(k, cx + k.x + RelativeShift.shiftX(k), cy + k.y + RelativeShift.shiftY(k));
  }

  /** Coverage of the element's border area. */
  private OpChunk borderAreaMask(Walk walk, Box b, float x, float y,float w, float h, float[] radii, float[] drawn) {
    OpWriter mw = new OpWriter(rec.scale);
    // A non-null drawn array overrides the style's border widths; either array passes through
    // wholeWidths.
    float[] bw = rec.boxPaint.wholeWidths(drawn == null ? b.style.borderWidth : drawn);
    int black = 0xFF000000;
    // The walk's elliptical radii are preferred when set; otherwise the plain radii are converted.
    float[] xy = walk.ell != null ? walk.ell : PaintShapes.ellOf(radii);
    CornerGeometry.Shape shape = new CornerGeometry.Shape(x, y, w, h, Arrays.copyOfRange(xy, 0, 4), Arrays.copyOfRange(xy, 4, 8), walk.shp);
    // A styled border paints its own pattern on all four sides in black, so gaps in the pattern
    // leave gaps in the mask.
    if (!BorderPaint.plain(b.style.borderStyle)) {
      // Styled borders are painted in black as their own coverage.
      int[] k = {black, black, black, black};
      BorderPaint.paint(mw, x, y, w, h, xy, bw, k, b.style.borderStyle, walk.shp != null ? shape : null);
    } else {
      // The contour inset by the four border widths gives the inner edge, which is passed
      // alongside the outer contour so the padding area is left out of the mask.
      float[] in = shape.contour(bw[0], bw[1], bw[2], bw[3]);
      // No inner contour: the whole outer shape is border area.
      if (in.length == 0) mw.fillPolys(black, new float[][] {shape.contour(0)});
      else mw.fillPolys(black, shape.contour(0), in);
    }
    return mw.finish();
  }

  /** Close a mix-blend-mode group. */
  void closeBlend(Recorder.Fx f, float x, float y, float w, float h, float[] radii, Effects.Blend mode) {
    rec.cut();
    rec.fx.pop();
    // As in closeFx, a non-normal blend flags the enclosing group.
    if (mode != Effects.Blend.NORMAL && !rec.fx.isEmpty()) rec.fx.peek().blends()[0] = true;
    // The group is isolated only when its own mode is normal and a child inside it blended.
    rec.slots.add(
        new Frame.Effect(
            f.first(),
            rec.layers.size(),
            f.space(),
            f.depth(),
            f.order(),
            x,
            y,
            w,
            h,
            radii,
            1f,
            mode,
            List.of(),
            List.of(),
            mode == Effects.Blend.NORMAL && f.blends()[0],
            null,
            List.of(),
            rec.c.clipNow(),
            false));
  }

  /** Whether the box is a backdrop root for its descendants. */
  static boolean backdropRoot(Box b) {
    Style s = b.style;
    // A view-transition-name other than none makes a backdrop root, except on the instance's root
    // box.
    String vt = s.props.getOrDefault("view-transition-name", "none").trim();
    if (!vt.isEmpty() && !vt.equals("none") && !b.inst().root) return true;
    String w = s.props.getOrDefault("will-change", "");
    // Otherwise it is a backdrop root only when will-change names a word from
    // Stacking.WILL_BACKDROP.
    return !w.isEmpty() && CssWords.hasWord(w, Stacking.WILL_BACKDROP);
  }

  /** Whether the subtree's painted parts cannot be bounded or overlap one another. */
  static boolean stacks(Box b) {
    List<float[]> parts = new ArrayList<>();
    // The result is true when gather gives up or two parts overlap; a subtree that paints nothing
    // yields no parts and false.
    return !gather(b, 0, 0, true, parts) || meets(parts);
  }

  /** Collect the painted parts in the box's space; false if a part cannot be bounded. */
  private static boolean gather(Box b, float ox, float oy, boolean root, List<float[]> out) {
    Style s = b.style;
    // The root itself may be positioned, transformed or scrolling. Any descendant with one of
    // these, or with opacity below 1, effects, or layout or paint containment, makes the subtree
    // unbounded.
    if (!root && (s.positioned || s.transformed || s.motion != null || s.sticky || s.scrolls() || s.scrollsX()))
      return false;
    if (!root && (s.opacity < 1 || s.effects || s.containLayout || s.containPaint)) return false;
    // x and y place the box in the root's space; cx and cy shift that by the box's scroll for its
    // content.
    float x = ox + b.x, y = oy + b.y;
    float cx = x - b.scrollX, cy = y - b.scrollY;
    boolean own = paintsItself(b);
    int mark = out.size();
    boolean text = false;
    // Any decoration makes the subtree unbounded.
    if (b.decors != null && !b.decors.isEmpty()) return false;
    // Text fragments contribute one part: the union of their rectangles.
    if (!b.frags.isEmpty()) {
      float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
      for (Box.Frag f : b.frags) {
        if (f.atom() != null) {
          if (!gather(f.atom(), cx, cy, false, out)) return false;
        } else if (f.text() != null) {
          text = true;
          x0 = Math.min(x0, f.x());
          y0 = Math.min(y0, f.y());
          x1 = Math.max(x1, f.x() + f.w());
          y1 = Math.max(y1, f.y() + f.h());
        }
      }
      // A text shadow may reach past the fragment rectangles, so text with one is unbounded.
      if (text) {
        if (!s.get("text-shadow").equals("none")) return false;
        // Example: fragments at (0, 0, 40, 10) and (40, 0, 30, 10) in a box whose content starts
        // at (5, 5) give a single part (5, 5, 70, 10).
        out.add(new float[] {cx + x0, cy + y0, x1 - x0, y1 - y0});
      }
    }
    for (Box kid : b.paintKids()) {
      if (kid.kind == Box.Kind.TEXT) continue;
      if (Stacking.inFrags(b.frags, kid)) {
        // An inline-level child that paints anything of its own cannot be bounded here.
        if (paintsDeep(kid)) return false;
        continue;
      }
      if (!gather(kid, cx, cy, false, out)) return false;
    }
    // A box that paints itself may hold no parts gathered from its own subtree since mark; a box
    // with a background around its own text therefore returns false. Its own part is the box grown
    // by reach on every side.
    if (own) {
      if (out.size() > mark) return false; // painted wrapper over painted content
      float grow = reach(s);
      out.add(new float[] {x - grow, y - grow, b.w + 2 * grow, b.h + 2 * grow});
    }
    return true;
  }

  /** Whether any element in the subtree paints anything of its own. */
  private static boolean paintsDeep(Box b) {
    if (paintsItself(b)) return true;
    // Only element kids are followed.
    for (Box k : b.kids) if (k.kind == Box.Kind.ELEMENT && paintsDeep(k)) return true;
    return false;
  }

  /** Whether the box draws pixels of its own. */
  private static boolean paintsItself(Box b) {
    Style s = b.style;
    if (b.kind != Box.Kind.ELEMENT) return false;
    // Images, form controls and the listed tags count even without a background or border.
    if (b.isImage() || b.isTextInput() || b.isCheckbox() || b.isRange()) return true;
    return switch (b.tag) {
      case "svg", "canvas", "select", "textarea", "progress", "meter", "video", "input", "button", "li" -> true;
      default -> {
      // Also counted are a background track, a background colour with non-zero alpha, or any
      // background image.
      if (s.backgroundTrack != null
          || Colors.alpha(s.background) > 0
          || !s.get("background-image").equals("none")) yield true;
      // Any border side wider than zero counts.
      for (float w : s.borderWidth) if (w > 0) yield true;
      // Outlines, box shadows and border images paint too.
      yield s.outlineWidth > 0 || !s.get("box-shadow").equals("none") || !s.get("border-image-source").equals("none");
      }
    };
  }

  /** How far out the box's own paint may reach past its bounds. */
  private static float reach(Style s) {
    // The reach is the larger of outline width plus offset, clamped at 0, and blur plus the
    // absolute spread plus the larger absolute offset of each outer shadow; inset shadows are
    // ignored. Example: outline 2, offset 1 and a shadow with blur 4, spread -2, dx 3 and dy 1
    // give max(3, 9) = 9, then 10.
    float grow = Math.max(0, s.outlineWidth + s.outlineOffset);
    for (Shadows.BoxShadow sh : Shadows.boxShadows(s))
      if (!sh.inset())
        grow = Math.max(grow, sh.blur() + Math.abs(sh.spread()) + Math.max(Math.abs(sh.dx()), Math.abs(sh.dy())));
    return grow > 0 ? grow + 1 : 0; // one pixel of margin
  }

  /** Whether any two parts share area. */
  private static boolean meets(List<float[]> parts) {
    // The test uses strict inequalities, so rectangles that only touch do not meet. Example: (0,
    // 0, 10, 10) and (10, 0, 5, 5) fail at 10 < 10. Every pair is compared once.
    for (int i = 0; i < parts.size(); i++) {
      float[] a = parts.get(i);
      for (int j = i + 1; j < parts.size(); j++) {
        float[] b = parts.get(j);
        if (a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3]) return true;
      }
    }
    return false;
  }

  /** Close a shadow group with a plain blur of half the blur radius. */
  void softShadow(Recorder.Fx f, float x, float y, float w, float h, float blur) {
    // Example: a blur of 8 records a Blur(4) step. The group has zero radii, no masks and no
    // clip-path.
    rec.cut();
    rec.fx.pop();
    rec.slots.add(
        new Frame.Effect(
            f.first(),
            rec.layers.size(),
            f.space(),
            f.depth(),
            f.order(),
            x,
            y,
            w,
            h,
            new float[4],
            1f,
            Effects.Blend.NORMAL,
            List.of(new Effects.Blur(blur / 2)),
            List.of(),
            false,
            null,
            List.of(),
            rec.c.clipNow(),
            false));
  }

  /** clip-path geometry as a picture over its reference box, or null when there is none. */
  private OpChunk clipOps(Box b, float x, float y, float[] ref) {
    boolean inline = ref != null;
    String v = b.style.get("clip-path").trim();
    // Returns null when there is no clip-path, or when shadows.noPictures() is true.
    if (v.equals("none") || rec.shadows.noPictures()) return null;
    String refKind = inline ? null : Effects.shapeBox(v);
        // The reference rect is the inline ref, or the viewBox of a foreign object when the
        // border-box value names view-box, or else the box's reference box of that kind.
        float[] r = inline ? ref : refKind.equals("border-box") && ForeignObjects.is(b) && Effects.tokens(v).contains("view-box") ? ForeignObjects.viewBox(b, x, y)
                  : b.refBox(refKind, x, y);
    // The radius rewrite runs only for a box keyword with some positive radius; otherwise the
    // value goes on unchanged.
    if (CssWords.in(v,
        "margin-box", "border-box", "padding-box", "content-box", "fill-box", "stroke-box", "view-box")) {
      float[] rad = inline ? b.style.radii : b.radii();
      if (rad != null && (rad[0] > 0 || rad[1] > 0 || rad[2] > 0 || rad[3] > 0)) {
          Style st = b.style;
          // cw is the parent's width minus its insets, used to resolve percentage margins and
          // padding.
          float cw = b.parent == null ? 0 : b.parent.w - b.parent.insetX();
          String kind = Effects.shapeBox(v);
          // For margin-box, each radius is grown by the adjacent margins through outsetRadius.
          // Corners 0 and 3 take horizontal margin 3 and the others take margin 1; corners 0 and 1
          // take vertical margin 0 and the others take margin 2. kind is then cleared so no later
          // step applies.
          if (kind.equals("margin-box")) {
            float[] mg = new float[4];
            for (int i = 0; i < 4; i++) mg[i] = Layout.margin(b, i, cw);
            float bw = inline ? r[2] : b.w, bh = inline ? r[3] : b.h;
            StringBuilder xs = new StringBuilder(), ys = new StringBuilder();
            for (int i = 0; i < 4; i++) {
              // Example: a radius of 20 on a 100x50 box gives min(0.2, 0.4) = 0.2, so cover is
              // 0.4. A zero size counts as ratio 1.
              float cover = 2 * Math.min(bw > 0 ? rad[i] / bw : 1, bh > 0 ? rad[i] / bh : 1);
              float mx = mg[i == 0 || i == 3 ? 3 : 1], my = mg[i < 2 ? 0 : 2];
              xs.append(rad[i] > 0 ? Math.max(0, (float) CornerGeometry.outsetRadius(rad[i], mx, cover)) : 0).append("px ");
              ys.append(rad[i] > 0 ? Math.max(0, (float) CornerGeometry.outsetRadius(rad[i], my, cover)) : 0).append("px ");
            }
            // The grown radii become an inset() shape with separate horizontal and vertical lists.
            v = "inset(0px round " + xs + "/ " + ys.toString().trim() + ")";
            kind = "";
          }
          // With corner shapes, the box contour is written as a polygon instead, and kind is
          // cleared so the radius step below is skipped.
          if (!kind.isEmpty() && !inline && b.cornerShapes() != null) {
            v = polygon(boxContour(b, kind, false, r[2], r[3]));
            kind = "";
          }
          // Inner reference boxes shrink each corner radius by the adjacent insets.
          float[] in = new float[4];
          // border-box keeps zero insets, content-box insets by border plus padding, and every
          // other remaining keyword insets by border width only.
          for (int i = 0; i < 4 && !kind.equals("border-box") && !kind.isEmpty(); i++)
            in[i] = st.borderWidth[i] + (kind.equals("content-box") ? st.padding[i].resolveOr(cw, 0) : 0);
          if (!kind.isEmpty()) {
            // Each corner shrinks by the larger of its two adjacent insets, clamped at 0. Example:
            // a radius of 20 with a top border of 5 and a left border of 8 gives 20 - 8 = 12 at
            // corner 0.
            float[] rr = {
              Math.max(0, rad[0] - Math.max(in[0], in[3])), Math.max(0, rad[1] - Math.max(in[0], in[1])),
              Math.max(0, rad[2] - Math.max(in[2], in[1])), Math.max(0, rad[3] - Math.max(in[2], in[3]))
            };
            v = "inset(0px round " + rr[0] + "px " + rr[1] + "px " + rr[2] + "px " + rr[3] + "px)";
          }
      }
    }
    String id;
    // url() values go to InlineSvg.clipPicture at the reference size. Basic shapes become an SVG
    // document cached by clipShapes, and its node is held under the document id.
    if (v.startsWith("url(")) id = InlineSvg.clipPicture(this, rec.fonts, b, v, r[2], r[3]);
    else {
      String svg = Effects.shapeSvgWide(v, r[2], r[3], b.style.fontSize, Style.DEFAULT_FONT_SIZE, b.style.units());
      ClipShapes.Doc doc = svg == null ? null : rec.clipShapes.of(svg);
      id = doc == null ? null : doc.id;
      if (id != null) rec.hold(id, doc.node);
      // A shape whose viewBox differs from the reference box is drawn over the viewBox's rect.
      float[] vb = svg == null ? null : Effects.viewBox(svg);
      // Example: a reference rect (10, 20, 100, 50) with a viewBox of (-5, -5, 110, 60) draws the
      // picture over (5, 15, 110, 60).
      if (id != null && vb != null && (vb[0] != 0 || vb[1] != 0 || vb[2] != r[2] || vb[3] != r[3]))
        return picture(Svg.key(id, vb[2], vb[3], rec.scale), new float[] {r[0] + vb[0], r[1] + vb[1], vb[2], vb[3]});
    }
    // The picture is keyed by id, size and scale, and is empty until the image cache has it ready.
    return id == null ? null : picture(Svg.key(id, r[2], r[3], rec.scale), r);
  }

  /** Reference-box contour inset by the borders and padding the keyword shrinks by. */
  static float[] boxContour(Box b, String kind, boolean inline, float w, float h) {
    // content-box and fill-box inset by border plus padding, padding-box by border alone, and
    // other keywords not at all.
    float[] in = new float[4];
    boolean content = kind.equals("content-box") || kind.equals("fill-box");
    if (content || kind.equals("padding-box"))
      for (int i = 0; i < 4; i++) in[i] = b.border(i) + (content ? b.pad(i) : 0);
    float[] xy = inline ? PaintShapes.ellOf(b.style.radii) : b.radiiXY();
    // The outer rect is grown by the insets so that, once inset again, the edges land at 0..w and
    // 0..h. Example: borders of 2 with w = 100 start at -2 with width 104.
    return CornerGeometry.contour(
        -in[3], -in[0], w + in[1] + in[3], h + in[0] + in[2], Arrays.copyOfRange(xy, 0, 4), Arrays.copyOfRange(xy, 4, 8),
        inline ? null : b.cornerShapes(), in[0], in[1], in[2], in[3]);
  }

  /**
   * Example: {0, 0, 10, 0} becomes "polygon(0.0px 0.0px, 10.0px 0.0px)", since floats are appended
   * with their decimal point.
   */
  private static String polygon(float[] poly) {
    StringBuilder sb = new StringBuilder("polygon(");
    for (int i = 0; i < poly.length; i += 2)
      sb.append(i == 0 ? "" : ", ").append(poly[i]).append("px ").append(poly[i + 1]).append("px");
    return sb.append(')').toString();
  }

  /** Whether the layer's mode is luminance-based: the alpha comes from the artwork's brightness. */
  private static boolean luminanceLayer(Box b, String mode, String image) {
    // The mode is trimmed and lowercased before the prefix tests.
    String m = mode.trim().toLowerCase();
    if (m.startsWith("luminance")) return true;
    // match-source: luminance for a referenced SVG mask unless its mask-type is alpha.
    if (!m.startsWith("match-source")) return false;
    String v = image.trim();
    // Under match-source only a url() with a '#' fragment that names an SVG mask not typed alpha
    // is luminance; plain images and gradients stay alpha.
    return v.startsWith("url(")
        && BackgroundPainter.url(v).contains("#")
        && InlineSvg.isMask(b, v)
        && !InlineSvg.maskTypeAlpha(b, v);
  }

  /** The composite that joins the mask layer with the layers below it. */
  private static int compositeOp(String v) {
    // The keyword is trimmed and lowercased; "add" and any unknown keyword fall through to 0.
    return switch (v.trim().toLowerCase()) {
      case "subtract" -> 1;
      case "intersect" -> 2;
      case "exclude" -> 3;
      default -> 0;
    };
  }

  /** mask-image layers over a rect, with mask-border first. */
  private List<Frame.Mask> maskOps(Box b, float x, float y, float[] ref) {
    boolean inline = ref != null;
    // An inline ref supplies both the position and the size of the mask area.
    float bw = inline ? ref[2] : b.w, bh = inline ? ref[3] : b.h;
    if (inline) {
      x = ref[0];
      y = ref[1];
    }
    Style s = b.style;
    boolean border = !s.get("mask-border-source").trim().equals("none");
    // No masks are made when shadows.noPictures() is true, or when there is neither a mask-image
    // nor a mask border.
    if (rec.shadows.noPictures() || (s.get("mask-image").trim().equals("none") && !border)) return List.of();
    List<BackgroundPainter.Layer> layers = BackgroundPainter.maskLayers(s::get);
    // With mask-image none the parsed layers are dropped, leaving only the border mask.
    if (s.get("mask-image").trim().equals("none")) layers = List.of();
    // Modes and composites cycle by layer index. Example: three layers with "add, subtract" get
    // add, subtract, add.
    List<String> modes = StyleSheet.splitTop(s.get("mask-mode"), ',');
    List<String> ops = StyleSheet.splitTop(s.get("mask-composite"), ',');
    List<Frame.Mask> out = new ArrayList<>();
    // The mask border goes first, with composite 0 and luminance only for mask-border-mode
    // luminance.
    if (border) {
      OpWriter w = new OpWriter(rec.scale);
      // If the border image fails, the writer is replaced with an empty one, so partial ops are
      // discarded but an empty mask is still added.
      if (!BackgroundPainter.borderImage(w, rec.images, rec.scale, rec.drawn, s, "mask-border", x, y, bw, bh))
        w = new OpWriter(rec.scale);
      out.add(
          new Frame.Mask(
              w.finish(), s.get("mask-border-mode").trim().equalsIgnoreCase("luminance"), 0));
    }
    for (int li = 0; li < layers.size(); li++) {
      BackgroundPainter.Layer l = layers.get(li);
      out.add(
          new Frame.Mask(
              maskLayer(b, l, x, y,bw, bh, inline),
              luminanceLayer(b, modes.get(li % modes.size()), l.image()),
              compositeOp(ops.get(li % ops.size()))));
    }
    return out;
  }

  /** One mask layer as coverage frame ops over the element rect; empty when it cannot paint. */
  private OpChunk maskLayer(Box b, BackgroundPainter.Layer given, float x, float y, float bw, float bh, boolean inline) {
    Style s = b.style;
    OpWriter w = new OpWriter(rec.scale);
    BackgroundPainter.Layer l = BackgroundPainter.resolved(given, s, rec.images, rec.scale);
    // The loop runs at most once, so each continue acts as an early exit to w.finish(); whatever
    // was written before it is returned. The empty if bodies below likewise skip painting.
    for (int once = 0; once < 1 && l != null; once++) {
      String pic = BackgroundPainter.nearest(s, BackgroundPainter.url(l.image()));
      // A layer with no image url that is not a gradient paints nothing.
      if (pic == null && !l.gradient()) {}
      else {
        boolean refPic = pic != null && pic.contains("#");
        // o is the origin area that tiles are placed in, and k is the clip area they are cut to;
        // an inline group uses its given rect for both.
        float[] o = inline ? new float[] {x, y, bw, bh} : BackgroundPainter.area(b, l.origin(), x, y, bw, bh);
        float[] k = inline ? o : BackgroundPainter.area(b, l.clip(), x, y, bw, bh);
        // no-clip widens the clip area by 2048 on each side.
        if (l.clip().trim().equalsIgnoreCase("no-clip")) k = new float[] {x - 2048, y - 2048, bw + 4096, bh + 4096};
        if (o[2] <= 0 || o[3] <= 0 || k[2] <= 0 || k[3] <= 0) {}
        else {
          // A fragment reference becomes an SVG mask picture at the origin size. Its clip region
          // is k grown by 2048 on each side, expressed relative to the origin area.
          InlineSvg.MaskPic mp =
              refPic
                  ? InlineSvg.maskPicture(
                      this,
                      rec.fonts,
                      b,
                      l.image().trim(),
                      o[2],
                      o[3],
                      new float[] {
                        k[0] - 2048 - o[0], k[1] - 2048 - o[1], k[2] + 4096, k[3] + 4096
                      },
                      rec.scale)
                  : null;
          if (mp != null) {
            if (mp.w() <= 0 || mp.h() <= 0) {}
            else {
              // The picture is sized in device pixels by rounding up w times scale. It is drawn
              // only once the cache returns it from need(), and is then recorded in rec.drawn.
              ImageRef probe =
                  ImageRef.of(
                      Svg.key(mp.id(), mp.w(), mp.h(), rec.scale),
                      (int) Math.ceil(mp.w() * rec.scale),
                      (int) Math.ceil(mp.h() * rec.scale));
              if (rec.images.need(probe) != null) {
                rec.drawn.add(probe);
                w.image(
                    probe, o[0] + mp.x(), o[1] + mp.y(), mp.w(), mp.h(), 0, 0, 1, 1, 0);
              }
            }
          } else if (pic == null || !pic.startsWith("#")) {
            // NaN intrinsic sizes mean there is no image size, as for a gradient.
            float iw = Float.NaN, ih = Float.NaN, ratio = Float.NaN;
            ImageRef ref = null;
            ImageReady r = null;
            if (pic == null) {
            } else if (pic.isEmpty()) {
            } else {
              ImageRef probe =
                  ImageRef.of(
                      pic,
                      (int) Math.ceil(o[2] * rec.scale),
                      (int) Math.ceil(o[3] * rec.scale));
              // A cached fluid image is kept as peeked; otherwise need() requests the image at the
              // origin area's device size.
              r = rec.images.peek(probe);
              if (r == null || !r.fluid()) r = rec.images.need(probe);
              // An image that is not ready, or that has no source size, leaves ref null, and the
              // layer is skipped at the next check.
              if (r == null || r.srcWidth() <= 0 || r.srcHeight() <= 0) {}
              else {
                iw = r.intrinsicWidth();
                ih = r.intrinsicHeight();
                ratio = r.ratio();
                ref = probe;
              }
            }
            if (pic != null && ref == null) {}
            else {
              float[] t = BackgroundPainter.tileSize(l, iw, ih, ratio, o[2], o[3], s.fontSize, s.units());
              if (t[0] <= 0 || t[1] <= 0) {}
              else {
                // A fluid image is requested again at the tile's device size, and the layer is
                // skipped until a raster of exactly that size is ready.
                if (r != null && r.fluid()) {
                  ImageRef sized =
                      ImageRef.of(
                          pic, (int) Math.ceil(t[0] * rec.scale), (int) Math.ceil(t[1] * rec.scale));
                  ImageReady got = rec.images.need(sized);
                  // Skip the layer until the raster at tile size is ready.
                  if (got == null || got.width() != sized.width() || got.height() != sized.height())
                    continue;
                  ref = sized;
                }
                // A gradient gets a key at tile size; a null key or a raster that is not ready
                // skips the layer.
                if (ref == null) {
                  String key = Gradient.key(l.image(), t[0], t[1], rec.scale);
                  if (key == null) continue;
                  ref =
                      ImageRef.of(
                          key, (int) Math.ceil(t[0] * rec.scale), (int) Math.ceil(t[1] * rec.scale));
                  if (rec.images.need(ref) == null) continue;
                }
                // Each axis combines the repeat mode, the area length, the tile length and the
                // position, resolved against the space left after Tiles.fit. The clip span is
                // given relative to the origin area.
                Tiles.Axis ax =
                    Tiles.axis(
                        l.repeatX(),
                        o[2],
                        t[0],
                        Positions.axis(
                            l.posX(),
                            o[2] - Tiles.fit(l.repeatX(), o[2], t[0]),
                            s.fontSize,
                            s.units()),
                        k[0] - o[0],
                        k[0] + k[2] - o[0]);
                Tiles.Axis ay =
                    Tiles.axis(
                        l.repeatY(),
                        o[3],
                        t[1],
                        Positions.axis(
                            l.posY(),
                            o[3] - Tiles.fit(l.repeatY(), o[3], t[1]),
                            s.fontSize,
                            s.units()),
                        k[1] - o[1],
                        k[1] + k[3] - o[1]);
                // A final copy lets the tile callback capture the chosen reference.
                ImageRef use = ref;
                rec.drawn.add(use);
                // Tiles.paint calls back once per tile with its rectangle and texture coordinates,
                // and each call draws one image op.
                Tiles.paint(
                    ax ,
                    ay ,
                    o[0],
                    o[1],
                    k[0],
                    k[1],
                    k[2],
                    k[3],
                    0, 0, 1, 1,
                    (tx, ty, tw, th, u0, v0, u1, v1) ->
                        w.image(
                            use, tx, ty, tw, th, u0, v0, u1,
                            v1, 0));
              }
            }
          }
        }
      }
    }
    return w.finish();
  }

  /** One picture as coverage frame ops over its rect. */
  private OpChunk picture(String key, float[] r) {
    OpWriter w = new OpWriter(rec.scale);
    // A null key or an empty rect gives an empty chunk, as does an image that is not ready yet.
    if (key != null && r[2] > 0 && r[3] > 0) {
      ImageRef ref =
          ImageRef.of(key, (int) Math.ceil(r[2] * rec.scale), (int) Math.ceil(r[3] * rec.scale));
      if (rec.images.need(ref) != null) {
        rec.drawn.add(ref);
        w.image(ref, r[0], r[1], r[2], r[3], 0, 0, 1, 1, 0);
      }
    }
    return w.finish();
  }

  /**
   * Sets up a transform as a scroller entry. It resolves the reference rect, registers the
   * scroller and its hit node, appends a Transform slot with the settled motion state, and enters
   * the scroller space. It returns the state that rec.enter saved.
   */
  Recorder.Saved transformSpace(
      Box b, float x, float y,float ox, float oy, int hitParent, int pass) {
    Style s = b.style;
    // content-box and fill-box use the content rect; every other value, including the view-box
    // default, uses the border box.
    String box = s.get("transform-box", "view-box");
    boolean content = box.equals("content-box") || box.equals("fill-box");
    float rx = content ? x + b.contentLeft() : x, ry = content ? y + b.contentTop() : y;
    float rw = content ? b.w - b.insetX() : b.w, rh = content ? b.h - b.insetY() : b.h;
    // A pass of 0 or more reads a four-value window of b.spin starting at that index; example:
    // pass 4 reads spin[4] to spin[7] as x, y, width and height.
    if (pass >= 0) {
      float[] q = b.spin;
      rx = x + q[pass];
      ry = y + q[pass + 1];
      rw = q[pass + 2];
      rh = q[pass + 3];
    }
    Transforms.Ref ref =
        new Transforms.Ref(
            s.get("transform", "none"),
            s.get("translate", "none"),
            s.get("rotate", "none"),
            s.get("scale", "none"),
            s.get("transform-origin", "50% 50%"),
            rx,
            ry,
            rw,
            rh,
            s.fontSize,
            depth(b),
            s.cqBases,
            offset(b, x, y,ox, oy, rx, ry, rw, rh),
            s.lines());
    // The id is the next index in the scroller list, which transforms share.
    int id = rec.scrollers.size(); // dense id; transforms ride the scroller list
    float sw = b.w, sh = b.h;
    if (pass >= 0) {
      // The matrix is resolved with an empty map, and entries below 1e-6 in absolute sum count as
      // zero.
      float[] m = ref.matrix(Map.of());
      // Whether the matrix maps the axes onto the axes (no skew or off-axis rotation).
      rec.spinSquare =
          m == null
              || Math.abs(m[1]) + Math.abs(m[2]) < 1e-6f
              || Math.abs(m[0]) + Math.abs(m[3]) < 1e-6f;
      // For a spin pass the scroller sits on the reference rect rather than on the box.
      x = rx;
      y = ry;
      sw = rw;
      sh = rh;
    }
    // Without a current clip, the scroller gets the span -1e6 to +1e6 on each axis.
    float[] around = rec.c.clip();
    rec.scrollers.add(
        new Frame.Scroller(
            id,
            rec.space,
            null,
            x,
            y,
            sw,
            sh,
            around == null ? -1e6f : around[0],
            around == null ? -1e6f : around[1],
            around == null ? 2e6f : around[2],
            around == null ? 2e6f : around[3],
            rec.c.shapes(),
            sw,
            sh,
            0,
            0,
            sw,
            sh,
            0,
            0,
            0,
            false,
            false,
            false,
            0,
            0,
            null,
            0));
    // A zero-size hit node at x and y, under hitParent, is tied to the same id.
    rec.hits.scroller(
        id,
        rec.hits.add(
            hitParent,
            rec.space,
            x,
            y,
            0,
            0,
            null,
            null,
            b.tag,
            Set.of(),
            null,
            384,
            null));
    // Only a motion that animates opacity passes s.opacity to settle; otherwise 1 is passed.
    boolean fades = s.motion != null && s.motion.has("opacity");
    MotionTrack.Settled run = MotionTrack.settle(s.motion, ref, fades ? s.opacity : 1f);
    rec.slots.add(new Frame.Transform(id, run.ref(), run.moving(), run.opacity()));
    // After entering the scroller, rec.band is reset to null.
    Recorder.Saved saved = rec.enter(Frame.Kind.SCROLLER, id);
    rec.band = null;
    return saved;
  }

  /** offset-path with its declarations and the containing reference box, or null when there is none. */
  MotionPath.Offset offset(
      Box b, float x, float y,float ox, float oy, float rx, float ry, float rw, float rh) {
    Style s = b.style;
    String path = s.get("offset-path", "none").trim();
    // There is no offset for none or for a box without a parent.
    if (Transforms.none(path) || b.parent == null) return null;
    int u = path.toLowerCase(Locale.ROOT).indexOf("url(");
    // Example: "url(#p) reverse" becomes "path('d') reverse", where d is the shape's path data, or
    // "m 0 0" when the shape does not resolve.
    if (u >= 0) { // an SVG shape reference resolves to its path data
      int close = path.indexOf(')', u);
      String d = close < 0 ? null : InlineSvg.shapePath(b, path.substring(u, close + 1));
      path =
          path.substring(0, u)
              + "path('"
              + (d == null ? "m 0 0" : d)
              + "')"
              + path.substring(close + 1);
      path = path.trim();
    }
    Box a = b.parent;
    float cx = ox, cy = oy;
    // An absolutely placed box climbs to the nearest positioned or transformed ancestor, or to the
    // root, subtracting each skipped ancestor's offset so cx and cy stay in the chosen ancestor's
    // space.
    if (s.absolute) {
      while (a.parent != null && !a.style.positioned && !a.style.transformed) {
        cx -= a.x + RelativeShift.shiftX(a);
        cy -= a.y + RelativeShift.shiftY(a);
        a = a.parent;
      }
    }
    float[] rb = a.refBox(MotionPath.coordBox(path), cx, cy);
    float px = rb[0], py = rb[1], pw = rb[2], ph = rb[3];
    String kind = MotionPath.coordBox(path);
    // The array holds the box's offset from the reference box, the reference size, the box size,
    // and the transform rect's offset and size. margin-box gets no contour.
    return new MotionPath.Offset(
        path,
        s.get("offset-distance", "0px"),
        s.get("offset-rotate", "auto"),
        s.get("offset-position", "normal"),
        s.get("offset-anchor", "auto"),
        new float[] {x - px, y - py, pw, ph, b.w, b.h, rx - x, ry - y, rw, rh},
        kind.equals("margin-box") ? null : boxContour(a, kind, false, pw, ph));
  }

  /** The element's depth state for the frame. */
  private Transforms.Depth depth(Box b) {
    Style s = b.style;
    Box p = b.parent;
    // A box joins its parent's 3D scene when the parent keeps 3D and the box is not split out.
    boolean joins = p != null && !b.splitOut && keeps3d(p.style);
    boolean keeps = keeps3d(s);
    boolean hidden = "hidden".equals(s.get("backface-visibility"));
    // The page position is looked up only for a transformed parent.
    float[] at = p != null && p.style.transformed ? rec.pagePos.get(p) : null;
    // The parent's perspective applies only where the parent's page position is known.
    float d = at == null || b.splitOut ? 0 : Transforms.distance(p.style.get("perspective"), p.style.fontSize, p.style.units());
    // Without perspective, joining, keeping or a hidden backface, the box gets the shared NONE
    // state.
    if (d <= 0 && !joins && !keeps && !hidden) return Transforms.Depth.NONE;
    // The perspective origin is resolved in the parent's box and then offset by the parent's page
    // position.
    float[] o =
        d > 0
            ? Transforms.origin(
                p.style.get("perspective-origin"), p.w, p.h, p.style.fontSize, p.style.units())
            : new float[2];
    return new Transforms.Depth(
        d, d > 0 ? at[0] + o[0] : 0, d > 0 ? at[1] + o[1] : 0, joins, keeps, hidden);
  }

  /** Whether the style keeps its children in a shared 3D scene. */
  static boolean keeps3d(Style s) {
    // Preserve-3d counts only on a transformed style with both overflows visible, full opacity and
    // no effects; any of these flattens it.
    return s.transformed
        && "preserve-3d".equals(s.get("transform-style"))
        && s.overflowX == Overflow.VISIBLE
        && s.overflowY == Overflow.VISIBLE
        && s.opacity >= 1
        && !s.effects;
  }

  /** Whether the box sits in its parent's 3D scene with a hidden backface on it or the parent. */
  static boolean backSpace(Box b) {
    // Either the box or its 3D parent having a hidden backface counts.
    return b.parent != null
        && keeps3d(b.parent.style)
        && (("hidden".equals(b.style.get("backface-visibility")))
            || "hidden".equals(b.parent.style.get("backface-visibility")));
  }
}
