/*
 * Paints CSS box-shadow and outline decorations for boxes, inline fragments, walk shapes and path
 * (SVG element) shapes. Each style's box-shadow list is parsed once and cached, then painted in
 * reverse order so the first listed shadow lands on top. Outer and inset shadows are tried first
 * as pre-baked blur pictures from the recorder's image store, and fall back to stacks of
 * smoothstep-weighted vector layers whose alphas compound to the target opacity. Path shapes go
 * through masks instead: each draw opens an effect group, fills the shadow or outline colour over
 * a widened area, then closes it with masks built from the element's format string. Every pushClip
 * here is paired with a popClip in the same method.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Calc;
import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Radii;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.image.BoxShadowPicture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stateless apart from the Recorder, whose canvas, image store, scale, box painter and effect
 * groups all drawing goes through.
 */
final class Shadows {
  /**
   * Shared with the caller; `rec.c` is the canvas used when no OpWriter is passed in, and
   * `rec.drawn` collects every picture reference that gets drawn.
   */
  private final Recorder rec;

  Shadows(Recorder rec) {
    this.rec = rec;
  }

  /** The shadow of one inline decoration fragment: a box split into several pieces casts one shadow over their joined width, clipped to this piece. */
  void inlineShadow(
      Walk walk, Box blk, Box.Decor decor, float[] rect, boolean clone, float[] radii) {
    // Fragments of one inline box share its style, so a box with no shadows returns before any
    // fragment geometry is summed.
    var box = decor.box();
    if (boxShadows(box.style).isEmpty()) return;
    // off is the width of this box's fragments before this one, all is the joined width, and n
    // counts the fragments.
    float off = 0, all = 0;
    int n = 0;
    boolean before = true;
    // Only non-clone fragments in flow mode 0 are joined; otherwise n stays 0 and the fragment
    // casts its own shadow.
    if (!clone && blk.decors != null && Style.flowOf(blk.style.wmode) == 0)
      for (var other : blk.decors) {
        if (other.box() != box) continue;
        // `before` flips on reaching this fragment, so its own width goes into all but not off.
        // Example: widths 30, 50, 20 with this one second gives off 30, all 100 and n 3.
        if (other == decor) before = false;
        float w = other.x1() - other.x0();
        if (before) off += w;
        all += w;
        n++;
      }
    // In the RTL branch earlier fragments lie to the right, so the joined box ends off past this
    // fragment's right edge and starts all before that. In both branches the first and last
    // fragments leave their outer side unclipped (±100000), so the shadow spills past the box ends
    // but is cut at the inner break edges.
    if (n < 2) shadow(walk, rec.c, box, rect, radii, null);
    else if (blk.style.rtl)
      slicedShadow(
          walk,
          box,
          new float[] {rect[0] + rect[2] + off - all, rect[1], all, rect[3]},
          radii,
          null,
          true,
          decor.last() ? -Recorder.SLICE_REACH : rect[0],
          decor.first() ? Recorder.SLICE_REACH : rect[0] + rect[2]);
    else
      slicedShadow(
          walk,
          box,
          new float[] {rect[0] - off, rect[1], all, rect[3]},
          radii,
          null,
          true,
          decor.first() ? -Recorder.SLICE_REACH : rect[0],
          decor.last() ? Recorder.SLICE_REACH : rect[0] + rect[2]);
  }

  /** A shadow clipped to one fragment of a sliced box: the whole box casts, the fragment shows. */
  void slicedShadow(
      Walk walk, Box box, float[] whole, float[] radii, float[] ell, boolean alongX, float lo, float hi) {
    // Only the slice axis is bounded by lo..hi; the other axis gets a 200000-wide band centred on
    // the whole box, which in effect leaves it unclipped.
    if (alongX) rec.c.pushClip(lo, whole[1] - 100000f, hi - lo, 200000f);
    else rec.c.pushClip(whole[0] - 100000f, lo, 200000f, hi - lo);
    shadow(walk, rec.c, box, whole, radii, ell);
    rec.c.popClip();
  }

  /**
   * Lengths are in px after parsing; blur is never negative, and color is an ARGB int whose alpha
   * Colors.alpha reads.
   */
  record BoxShadow(boolean inset, float dx, float dy, float blur, float spread, int color) {}

  /** Rounded geometry: [x, y, w, h], per-corner radii, and [rx×4, ry×4] when the corners are elliptical. */
  record Round(float[] box, float[] radii, float[] ell) {
    /** From an element-relative ring spec: a displacement, a size, and 8 corner radii. */
    static Round of(float[] rect, float[] data) {
      // data holds dx, dy, w, h, then four x radii and four y radii; the plain radii keep the
      // smaller of each corner's pair.
      var xy = java.util.Arrays.copyOfRange(data, 4, 12);
      float[] radii = new float[4];
      for (int i = 0; i < 4; i++) radii[i] = Math.min(xy[i], xy[i + 4]);
      return new Round(
          new float[] {rect[0] + data[0], rect[1] + data[1], data[2], data[3]},
          radii,
          BoxPaint.sameCorners(xy) ? null : xy);
    }
  }

  /** The parsed {@code box-shadow} list, cached on the style. */
  @SuppressWarnings("unchecked")
  static List<BoxShadow> boxShadows(Style st) {
    // The cache is typed Object on the style; an empty list is non-null too, so "none" is also
    // parsed only once.
    Object cached = st.boxShadowCache;
    if (cached != null) return (List<BoxShadow>) cached;
    var built = parseBoxShadows(st);
    st.boxShadowCache = built;
    return built;
  }

  private static List<BoxShadow> parseBoxShadows(Style st) {
    // Example: "2px 3px red" becomes dx 2, dy 3, blur 0, spread 0 in red; a shadow with no colour
    // token uses the style's own color.
    String v = st.get("box-shadow").trim();
    var out = new ArrayList<BoxShadow>();
    if (v.equals("none") || v.isEmpty()) return List.of();
    // Commas are split only at the top level, so commas inside a colour function or calc() stay
    // inside one shadow.
    for (String one : StyleSheet.splitTop(v, ',')) {
      var n = new ArrayList<Float>();
      int color = st.color;
      boolean inset = false;
      // Tokens can come in any order: "inset" sets the flag, number-like tokens and calc() become
      // lengths against the font size, and anything else is parsed as the colour.
      for (String tok : Length.words(one.trim())) {
        char c0 = tok.charAt(0);
        if (tok.equalsIgnoreCase("inset")) inset = true;
        else if (Character.isDigit(c0) || c0 == '-' || c0 == '.' || c0 == '+' || Calc.isCalc(tok))
          n.add(Length.parse(tok, st.fontSize, st.fontSize, st.units()).resolveOr(0f, 0f));
        else color = Colors.parse(tok, st.color);
      }
      // A shadow with fewer than two or more than four lengths is dropped, and the rest of the
      // list still applies.
      if (n.size() < 2 || n.size() > 4) continue;
      while (n.size() < 4) n.add(0f);
      out.add(
          new BoxShadow(
              inset,
              n.get(0),
              n.get(1),
              Math.max(0, n.get(2)),
              n.get(3),
              color));
    }
    return List.copyOf(out);
  }

  /** Outer box-shadows, painted back to front. */
  void shadow(Walk walk, OpWriter ops, Box box, float[] rect, float[] radii, float[] ell) {
    var shadows = boxShadows(box.style);
    // Reverse order paints the first listed shadow last, so it ends up on top.
    for (int i = shadows.size() - 1; i >= 0; i--) {
      var s = shadows.get(i);
      // Inset shadows are left to insetShadows.
      if (s.inset) continue;
      // a see-through box, the canvas source or an embedded canvas shows only the part of its
      // shadow outside its (rounded) edge
      if (walk.shp == null
          && (PaintShapes.seeThrough(box.style)
              || box == rec.canvasFrom
              || box.embedCanvas)) {
        // outerShadow runs once per frame rectangle, each time under its own clip, so together
        // they cover all of the shadow outside the edge and none inside it.
        for (float[] ring : ell != null ? outsideBoxXY(rect, ell) : PaintShapes.outsideBox(rect, radii)) {
          ops.pushClip(ring[0], ring[1], ring[2], ring[3]);
          outerShadow(walk, ops, s, rect, radii, ell);
          ops.popClip();
        }
      } else outerShadow(walk, ops, s, rect, radii, ell);
    }
  }

  /** The rectangles framing the space outside a rounded edge with per-corner X/Y radii (corner arcs as pixel rows). */
  static List<float[]> outsideBoxXY(float[] rect, float[] xy) {
    // The four bands extend big px beyond every side, so together they frame everything outside
    // the rect except the corner areas that rounding exposes.
    float big = 100000, x = rect[0], y = rect[1], w = rect[2], h = rect[3];
    var out = new ArrayList<float[]>();
    out.add(new float[] {x - big, y - big, w + 2 * big, big});
    out.add(new float[] {x - big, y + h, w + 2 * big, big});
    out.add(new float[] {x - big, y, big, h});
    out.add(new float[] {x + w, y, big, h});
    // Corners run 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; xy[c] is the x radius
    // and xy[c + 4] the y radius, each capped at half the box size.
    for (int c = 0; c < 4; c++) {
      float rx = Math.min(xy[c], w / 2), ry = Math.min(xy[c + 4], h / 2);
      if (ry <= 0 || rx <= 0) continue;
      boolean right = (c == 1 || c == 2), bottom = (c >= 2);
      // Each corner gets one strip per pixel of its y radius, stepping the arc.
      int rows = (int) Math.ceil(ry);
      for (int i = 0; i < rows; i++) {
        // ns is the row's inner end relative to the arc centre, where the arc sits furthest out,
        // so each strip stays outside the curve. Example: rx = ry = 4, row 0 gives ns 0.75 and
        // width about 1.35, and row 3 gives width 0.
        float y0 = ry * i / rows, y1 = ry * (i + 1) / rows,
            ns = (ry - y1) / ry,
            width = rx - rx * (float) Math.sqrt(Math.max(0, 1 - ns * ns));
        float yy = bottom ? y + h - y1 : y + y0,
            xx = right ? x + w - width : x;
        out.add(new float[] {xx, yy, width, y1 - y0});
      }
    }
    return out;
  }

  /** Inset box-shadows inside the padding box, using the box's own border widths. */
  void insetShadows(Walk walk, OpWriter ops, Box box, float[] rect, float[] radii) {
    insetShadows(walk, ops, box, rect, radii, false, null, walk.ell);
  }

  /** Inset box-shadows; with {@code host}, those without offset or blur are skipped. */
  void insetShadows(
      Walk walk,
      OpWriter ops,
      Box box,
      float[] rect,
      float[] radii,
      boolean host) {
    insetShadows(walk, ops, box, rect, radii, host, null, walk.ell);
  }

  /**
   * @param edges when non-null, the {top,right,bottom,left} insets to clip by instead of the box's own borders.
   *     {@code ell} is the edge outline in border-box coordinates, or null for plain radii.
   */
  void insetShadows(
      Walk walk,
      OpWriter ops,
      Box box,
      float[] rect,
      float[] radii,
      boolean host,
      float[] edges,
      float[] ell) {
    var shadows = boxShadows(box.style);
    for (int k = shadows.size() - 1; k >= 0; k--) {
      var s = shadows.get(k);
      // With host set, spread-only inset shadows (no offset and no blur) are skipped.
      if (!s.inset || host && s.dx == 0 && s.dy == 0 && s.blur == 0) continue;
      float bt = edges != null ? edges[0] : box.border(0),
          br = edges != null ? edges[1] : box.border(1),
          bb = edges != null ? edges[2] : box.border(2),
          bl = edges != null ? edges[3] : box.border(3);
      // The padding box is the border box minus the four border widths; a padding box with no area
      // has nothing to shade.
      float px = rect[0] + bl, py = rect[1] + bt, pw = rect[2] - bl - br, ph = rect[3] - bt - bb;
      if (pw <= 0 || ph <= 0) continue;
      if (walk.shp != null) shapedInset(walk, ops, s, rect, bt, br, bb, bl);
      else {
        // pxy holds the padding-edge radii (four x, then four y), reduced from the border-edge
        // radii by the border widths.
        float[] pxy =
            PaintShapes.insetXY(ell != null ? ell : PaintShapes.ellOf(radii), bl, bt, br, bb, pw, ph);
        // a picture first; the layered bands are the fallback
        if (s.blur <= 0
                && ell == null
                && !(radii[0] + radii[1] + radii[2] + radii[3] > 0)
            || !(insetPicture(ops, s, px, py, pw, ph, pxy))) {
          if (ell != null) {
            insetEllipse(ops, s, px, py, pw, ph, pxy);
            continue;
          }
          // Each layer is painted in the opaque colour at its own opacity, and a is the shadow
          // colour's total alpha those layers add up to.
          float a = Colors.alpha(s.color) / 255f;
          int rgb = s.color | 0xff000000;
          // Hard shadows use one layer; blurred ones use one layer per blur pixel, clamped to
          // 3..12. Example: blur 5 gives 5 layers and blur 20 gives 12.
          int steps = s.blur <= 0 ? 1 : Math.max(3, Math.min(12, Math.round(s.blur)));
          // each layer's alpha is its share of what the layers drawn so far leave uncovered
          float e = 0;
          ops.pushClip(px, py, pw, ph);
          for (int i = 0; i < steps; i++) {
            // u runs from near 1 down to near 0, so target coverage rises along a smoothstep from
            // faint to a.
            float u = s.blur <= 0 ? 0 : 1 - (i + 0.5f) / steps;
            float target = s.blur <= 0 ? a : a * (1 - u * u * (3 - 2 * u));
            // Painting alpha over coverage e gives 1 - (1 - e)(1 - alpha), so solving for target
            // gives this. Example with a = 1 and 3 steps: the targets are 0.074, 0.5 and 0.926,
            // and the layer alphas are 0.074, 0.46 and 0.85. The e >= 1 guard avoids dividing by
            // zero once fully covered.
            float alpha = e >= 1 ? 0 : 1 - (1 - target) / (1 - e);
            e = target;
            if (alpha <= 0) continue;
            // The hole sits g inside the offset padding box, so the early faint layers paint the
            // widest bands and the later strong ones hug the edge.
            float g = s.spread + s.blur * u;
            float pxx = px + s.dx + g, pyy = py + s.dy + g, pww = pw - 2 * g, phh = ph - 2 * g;
            // The stroke is wide enough to reach past the clipped padding box whatever the offset,
            // so only its inner edge, the hole, matters.
            float margin = pw + ph + 2 * (Math.abs(s.dx) + Math.abs(s.dy)) + 4 * g + 4;
            // Once the hole has closed, the layer covers the whole padding box.
            if (pww <= 0 || phh <= 0) {
              ops.fillRect(px, py, pw, ph, Colors.withOpacity(rgb, alpha));
              continue;
            }
            // One radius, the largest corner's shrunk by g, is used for all four corners of the
            // hole.
            float r = Math.max(Math.max(radii[0], radii[1]), Math.max(radii[2], radii[3]));
            r = r > 0 ? CornerGeometry.shrunkRadius(r, r, g, pw, ph) : 0;
            // Hard square holes are framed by four rectangles, each clamped to zero size when the
            // offset pushes the hole past that side.
            if (s.blur <= 0 && r <= 0) {
              int fill = Colors.withOpacity(rgb, alpha);
              ops.fillRect(px, py, pw, Math.max(0, pyy - py), fill);
              ops.fillRect(px, pyy + phh, pw, Math.max(0, py + ph - pyy - phh), fill);
              ops.fillRect(px, pyy, Math.max(0, pxx - px), phh, fill);
              ops.fillRect(pxx + pww, pyy, Math.max(0, px + pw - pxx - pww), phh, fill);
            } else
              ops.strokeRoundRect(
                  pxx - margin / 2,
                  pyy - margin / 2,
                  pww + margin,
                  phh + margin,
                  r + margin / 2,
                  margin,
                  Colors.withOpacity(rgb, alpha));
          }
          ops.popClip();
        }
      }
    }
  }

  /** An inset box-shadow inside an elliptical padding edge. */
  private void insetEllipse(OpWriter ops, BoxShadow s, float px, float py, float pw, float ph, float[] pxy) {
    // offset shadows: the band wash clipped to the padding box
    if (s.dx != 0 || s.dy != 0) {
      float a = Colors.alpha(s.color) / 255f;
      int rgb = s.color | 0xff000000;
      int steps = s.blur <= 0 ? 1 : Math.max(3, Math.min(12, Math.round(s.blur)));
      float e = 0;
      ops.pushClip(px, py, pw, ph);
      for (int i = 0; i < steps; i++) {
        float u = s.blur <= 0 ? 0 : 1 - (i + 0.5f) / steps;
        float target = s.blur <= 0 ? a : a * (1 - u * u * (3 - 2 * u));
        float alpha = e >= 1 ? 0 : 1 - (1 - target) / (1 - e);
        e = target;
        if (alpha <= 0) continue;
        float g = s.spread + s.blur * u, pxx = px + s.dx + g, pyy = py + s.dy + g, pww = pw - 2 * g, phh = ph - 2 * g,
            margin = pw + ph + 2 * (Math.abs(s.dx) + Math.abs(s.dy)) + 4 * g + 4;
        int fill = Colors.withOpacity(rgb, alpha);
        if (pww <= 0 || phh <= 0) {
          ops.fillRect(px, py, pw, ph, fill);
          continue;
        }
        // hxy is the hole's radii; they are then grown by margin/2 because the stroke's centre
        // line runs that far outside the hole.
        float[] hxy = PaintShapes.insetXY(pxy, g, g, g, g);
        rec.boxPaint.strokeEll(pxx - margin / 2, pyy - margin / 2, pww + margin, phh + margin, PaintShapes.insetXY(hxy, -margin / 2, -margin / 2, -margin / 2, -margin / 2), margin, fill);
      }
      ops.popClip();
      return;
    }
    // centred shadows: rings inward from the padding edge, or the whole area once a ring would close
    float a = Colors.alpha(s.color) / 255f;
    float e = 0;
    int steps = s.blur <= 0 ? 1 : Math.max(3, Math.min(12, Math.round(s.blur)));
    for (int i = 0; i < steps; i++) {
      float u = s.blur <= 0 ? 0 : 1 - (i + 0.5f) / steps;
      float target = s.blur <= 0 ? a : a * (1 - u * u * (3 - 2 * u));
      float alpha = e >= 1 ? 0 : 1 - (1 - target) / (1 - e);
      e = target;
      float g = s.spread + s.blur * u;
      // A layer with g <= 0 has no band to paint, which covers a zero-blur shadow whose spread is
      // 0 or less.
      if (alpha <= 0 || g <= 0) continue;
      // A ring of width g centred g/2 inside the padding edge covers exactly from the edge to g
      // inward.
      float half = g / 2;
      if (pw > 2 * g && ph > 2 * g)
        rec.boxPaint.strokeEll(px + half, py + half, pw - g, ph - g, PaintShapes.insetXY(pxy, half, half, half, half), g, Colors.withOpacity(s.color | 0xff000000, alpha));
      else rec.boxPaint.fillEll(px, py, pw, ph, pxy, Colors.withOpacity(s.color | 0xff000000, alpha));
    }
  }

  /** An inset shadow of a walk shape: everything outside the offset, shrunk shape, clipped inside the shape's border. */
  private void shapedInset(Walk walk, OpWriter ops, BoxShadow s, float[] rect, float bt, float br, float bb, float bl) {
    // A square reaching 10000 px around the rect's origin, whose corners are listed clockwise;
    // each layer fills it with the offset shape cut out as a hole.
    float[] big = {rect[0] - 10000f, rect[1] - 10000f,
        rect[0] + 10000f, rect[1] - 10000f, rect[0] + 10000f, rect[1] + 10000f, rect[0] - 10000f, rect[1] + 10000f};
    // The clip is the walk shape inside its border widths, so only the inner side of the layers
    // shows.
    ops.pushShapedClip(BoxPaint.shape(walk, rect[0], rect[1], rect[2], rect[3]), bt, br, bb, bl);
    float a = Colors.alpha(s.color) / 255f;
    int rgb = s.color | 0xff000000;
    // Walk shapes take twice as many layers as boxes, clamped to 6..24.
    int steps = s.blur <= 0 ? 1 : Math.max(6, Math.min(24, Math.round(s.blur * 2)));
    float e = 0;
    for (int i = 0; i < steps; i++) {
      float u = s.blur <= 0 ? 0 : 1 - (i + 0.5f) / steps;
      float target = s.blur <= 0 ? a : a * (1 - u * u * (3 - 2 * u));
      float alpha = e >= 1 ? 0 : 1 - (1 - target) / (1 - e);
      e = target;
      if (alpha <= 0) continue;
      // g runs from spread + blur down to spread - blur, so the layers straddle the spread edge on
      // both sides.
      float g = s.spread + s.blur * (2 * u - 1);
      float[] hole = BoxPaint.shape(walk, rect[0] + s.dx, rect[1] + s.dy, rect[2], rect[3]).contour(bt + g, br + g, bb + g, bl + g);
      // blurless paints straight in the color
      ops.fillPolys(s.blur <= 0 ? s.color : Colors.withOpacity(rgb, alpha), big, hole);
    }
    ops.popClip();
  }

  private void outerShadow(Walk walk, OpWriter ops, BoxShadow s, float[] rect, float[] radii, float[] ell) {
    // Same layering as the inset bands, but here each layer grows outward from the offset box.
    float a = Colors.alpha(s.color) / 255f;
    int rgb = s.color | 0xff000000;
    if (s.blur <= 0) {
      // A hard shadow is one fill grown by the spread, with its radii grown to match.
      shadowFill(walk, ops, rect, s.dx, s.dy, s.spread, grown(radii, s.spread, rect[2], rect[3]), ell, s.color);
      return;
    }
    // Non-walk boxes try a baked blur picture first; the ellipse, or the radii turned into one,
    // describes the picture's edge.
    if (blurPicture(walk, ops, s, rect, ell != null ? ell : PaintShapes.ellOf(radii))) return;
    // walk shapes: layers grown and shrunk around the spread edge
    if (walk.shp != null) {
      int steps = Math.max(6, Math.min(24, Math.round(s.blur * 2)));
      float e = 0;
      for (int i = 0; i < steps; i++) {
        // As for walk-shape insets, g straddles the spread edge by ±blur; the shape's own contour
        // supplies the rounding, so radii are not grown.
        float u = 1 - (i + 0.5f) / steps;
        float alpha = a * (1 - u * u * (3 - 2 * u));
        float proper = e >= 1 ? 0 : 1 - (1 - alpha) / (1 - e);
        e = alpha;
        if (proper > 0) shadowFill(walk, ops, rect, s.dx, s.dy, s.spread + s.blur * (2 * u - 1), radii, ell, Colors.withOpacity(rgb, proper));
      }
      return;
    }
    // smoothstep stacked layers, each growing outward through the blur
    int steps = Math.max(3, Math.min(12, Math.round(s.blur)));
    float e = 0;
    for (int i = 0; i < steps; i++) {
      float u = 1 - (i + 0.5f) / steps;
      float l = a * (1 - u * u * (3 - 2 * u));
      float alpha = e >= 1 ? 0 : 1 - (1 - l) / (1 - e);
      e = l;
      if (alpha <= 0) continue;
      // Layers grow outward from spread to nearly spread + blur, the largest first and faintest.
      float g = s.spread + s.blur * u;
      shadowFill(walk, ops, rect, s.dx, s.dy, g, grown(radii, g, rect[2], rect[3]), ell, Colors.withOpacity(rgb, alpha));
    }
  }

  /** One shadow layer: the walk shape or the box, offset by dx/dy and grown by g. */
  private void shadowFill(Walk walk, OpWriter ops, float[] rect, float dx, float dy, float g, float[] radii, float[] ell, int color) {
    // contour(-g) grows the offset walk shape outward by g.
    if (walk.shp != null) { ops.fillPolys(color, new float[][] {BoxPaint.shape(walk, rect[0] + dx, rect[1] + dy, rect[2], rect[3]).contour(-g)}); return; }
    float x = rect[0] + dx - g, y = rect[1] + dy - g, w = rect[2] + 2 * g, h = rect[3] + 2 * g;
    if (ell == null) { PaintShapes.fill(ops, x, y, w, h, radii, color); return; }
    // The ellipse radii grow by g along with the box so the corners stay concentric.
    rec.boxPaint.fillEll(x, y, w, h, PaintShapes.insetXY(ell, -g, -g, -g, -g), color);
  }

  /** True when no hosted image store is available; picture shadows then fall back to vector layers. */
  boolean noPictures() { return rec.images == null || !rec.images.hosted(); }

  /** A blurred outer {@code box-shadow} as a picture; false when the caller must fall back to layered fills. */
  private boolean blurPicture(Walk walk, OpWriter ops, BoxShadow s, float[] rect, float[] ell) {
    float scale = rec.scale;
    // The picture path needs a hosted image store and a positive scale, and never handles walk
    // shapes.
    if (walk.shp != null || noPictures() || scale <= 0) return false;
    // the picture is baked at the paint scale
    int w = Math.round((rect[2] + 2 * s.spread) * scale), h = Math.round((rect[3] + 2 * s.spread) * scale);
    // the picture's box edge is the spread-grown shadow source; the offset places it
    float[] g = PaintShapes.insetXY(ell, -s.spread, -s.spread, -s.spread, -s.spread);
    // g holds four x radii, then four y radii, grown by the spread and converted to device pixels
    // like the size.
    for (int i = 0; i < 8; i++) g[i] *= scale;
    // A null key means the picture can't be made, so the caller falls back to layers.
    String key = BoxShadowPicture.outer(w, h, Arrays.copyOfRange(g, 0, 4), Arrays.copyOfRange(g, 4, 8), s.blur * scale, s.color);
    if (key == null) return false;
    int[] size = BoxShadowPicture.size(key);
    var ref = ImageRef.of(key, size[0], size[1]);
    // A missing image returns true rather than false, so the vector layers are not drawn while the
    // picture loads.
    if (rec.images.need(ref) == null) return true; // not available yet: draw nothing
    rec.drawn.add(ref);
    // the picture carries a blur margin around the source rect
    float pad = BoxShadowPicture.pad(s.blur * scale) / scale;
    ops.image(ref, rect[0] + s.dx - s.spread - pad, rect[1] + s.dy - s.spread - pad, size[0] / scale, size[1] / scale, 0, 0, 1, 1, 0);
    return true;
  }

  /** An inset {@code box-shadow} as a picture covering the padding box. */
  private boolean insetPicture(OpWriter ops, BoxShadow s, float px, float py, float pw, float ph, float[] ell) {
    // Unlike blurPicture, the picture has exactly the padding box's size, and offset, spread and
    // blur are all baked into it.
    float scale = rec.scale;
    if (noPictures() || scale <= 0) return false;
    int w = Math.round(pw * scale), h = Math.round(ph * scale);
    float[] in = new float[8];
    for (int i = 0; i < 8; i++) in[i] = ell[i] * scale;
    String key = BoxShadowPicture.inset(w, h, Arrays.copyOfRange(in, 0, 4), Arrays.copyOfRange(in, 4, 8), s.blur * scale, s.dx * scale, s.dy * scale, s.spread * scale, s.color);
    if (key == null) return false;
    var ref = ImageRef.of(key, w, h);
    if (rec.images.need(ref) == null) return true;
    rec.drawn.add(ref);
    ops.image(ref, px, py, w / scale, h / scale, 0, 0, 1, 1, 0);
    return true;
  }

  /** Corner radii grown by a spread of {@code m} px. */
  static float[] grown(float[] radii, float m, float w, float h) {
    // Zero radii stay 0, so square corners remain square whatever the spread.
    float[] g = new float[4];
    for (int i = 0; i < 4; i++)
      if (radii[i] > 0) {
        // k is twice the smaller radius-to-side ratio, with 1 used for a zero side. Example: r 10
        // on a 100x40 box gives k = 2·min(0.1, 0.25) = 0.2.
        float k = 2 * Math.min(w > 0 ? radii[i] / w : 1, h > 0 ? radii[i] / h : 1);
        g[i] = Math.max(0, (float) CornerGeometry.outsetRadius(radii[i], m, k));
      }
    return g;
  }

  /** {@code outline-width} ring outside the border, offset by {@code outline-offset}, with the box's own radii. */
  void outline(Walk walk, OpWriter ops, Box box, float[] rect) {
    outline(walk, ops, box, rect, null, walk.ell);
  }

  /** The outline with the given corner radii, or {@code ell} as the elliptical edge. */
  void outline(Walk walk, OpWriter ops, Box box, float[] rect, float[] radii, float[] ell) {
    var s = box.style;
    // A zero width or fully transparent colour draws nothing.
    if (s.outlineWidth <= 0 || Colors.alpha(s.outlineColor) == 0) return;
    if (s.isTableColumn() || s.isColumnGroup()) return;
    // a walk shape rings its own contour
    if (walk.shp != null && (s.outlineStyle == 2 || s.outlineStyle == 10)) {
      var sh = BoxPaint.shape(walk, rect[0], rect[1], rect[2], rect[3]);
      ops.fillPolys(s.outlineColor, sh.contour(-(s.outlineOffset + s.outlineWidth)), sh.contour(-s.outlineOffset));
      return;
    }
    if (ell != null && (s.outlineStyle == 2 || s.outlineStyle == 10)) { ellipseOutline(ops, box, rect, ell); return; }
    float m = s.outlineWidth, off = s.outlineOffset;
    // a negative offset can collapse a side; it then shrinks to its midline
    float x = rect[0] - off, y = rect[1] - off, w = rect[2] + 2 * off, h = rect[3] + 2 * off;
    if (w < 0) { x += w / 2; w = 0; }
    if (h < 0) { y += h / 2; h = 0; }
    float stroke = m;
    if (s.outlineStyle == 2 || s.outlineStyle == 10) {
      // The stroke is centred on the ring's midline, so the rect grows by half the stroke and a
      // positive radius grows by offset plus half the stroke.
      float rad = radii != null ? Radii.max(radii) : box.radius();
      ops.strokeRoundRect(x - stroke / 2, y - stroke / 2, w + stroke, h + stroke,
          rad <= 0 ? 0 : Math.max(0, rad + off + stroke / 2),
          stroke, s.outlineColor);
    } else BorderPaint.paint(ops, x - m, y - m, w + 2 * m, h + 2 * m,
        PaintShapes.insetXY(ell != null ? ell : PaintShapes.ellOf(radii != null ? radii : box.radii()), -(off + m), -(off + m), -(off + m), -(off + m)),
        new float[] {m, m, m, m}, new int[] {s.outlineColor, s.outlineColor, s.outlineColor, s.outlineColor},
        new int[] {s.outlineStyle, s.outlineStyle, s.outlineStyle, s.outlineStyle});
  }

  /** PATH box-shadow: the shape grown by spread, offset and blurred as a mask over the shadow color, with the shape itself cut out. */
  void shapedShadow(Box box, float[] rect, Recorder.ShapeGeo geo) {
    var shadows = boxShadows(box.style);
    for (int i = shadows.size() - 1; i >= 0; i--) {
      var s = shadows.get(i);
      if (s.inset || Colors.alpha(s.color) == 0) continue;
      // the mask layer reaches past the shape by spread, blur and offset
      float reach = Math.max(0, s.spread) + s.blur + Math.max(Math.abs(s.dx), Math.abs(s.dy));
      Recorder.ShapeGeo og = geo.wider(reach);
      float m = og.m();
      // a single stroked element already reaches half its stroke width past its path
      float edge = geo.el().length == 1 ? geo.sw() / 2 : 0;
      // When spread plus half the stroke is negative, the shadow source is the plain element
      // rather than a shrunken one.
      String wgeo = String.format(geo.el()[0], grown(s.spread + edge < 0 ? edge : s.spread + edge));
      if (s.dx != 0 || s.dy != 0) wgeo = "<g transform=\"translate(" + s.dx + " " + s.dy + ")\">" + wgeo + "</g>";
      boolean eroded = s.spread + edge < 0;
      // The filter region is enlarged to 300% so the Gaussian blur isn't clipped at the element's
      // bounds.
      if (s.blur > 0) wgeo = "<defs><filter id=\"sb\" x=\"-100%\" y=\"-100%\" width=\"300%\" height=\"300%\"><feGaussianBlur stdDeviation=\""
          + s.blur / 2 + "\"/></filter></defs><g filter=\"url(#sb)\">" + wgeo + "</g>";
      // the cut-out: the shape itself, plus a band along its offset edge when the spread erodes it
      String cut = String.format(geo.el()[0], grown(edge));
      if (eroded) {
        // The band is stroked at the offset position to twice hs, covering the edge the negative
        // spread wears away.
        float hs = Math.max(-(s.spread + edge), edge);
        String band = String.format(geo.el()[0], BoxPaint.stroke("#000", 2 * hs));
        if (s.dx != 0 || s.dy != 0) band = "<g transform=\"translate(" + s.dx + " " + s.dy + ")\">" + band + "</g>";
        cut = cut + band;
      }
      // The effect group must be opened before the colour fill so that closeMasks applies the
      // masks to that fill. The shadow mask has weight 1 and the cut-out weight 0.
      Recorder.Fx f = rec.effectGroups.openFx();
      rec.c.fillRect(rect[0] - m, rect[1] - m, rect[2] + 2 * m, rect[3] + 2 * m, s.color);
      rec.boxPaint.closeMasks(
          f,
          rect[0] - m,
          rect[1] - m,
          rect[2] + 2 * m,
          rect[3] + 2 * m,
          List.of(rec.boxPaint.shapeMask(og, rect[0], rect[1], rect[2], rect[3], wgeo, 1), rec.boxPaint.shapeMask(og, rect[0], rect[1], rect[2], rect[3], cut, 0)));
    }
  }

  /** PATH inset box-shadow: a band of the spread inside a single stroked shape (no offset or blur). */
  void shapedInset(Box box, float[] rect, Recorder.ShapeGeo geo) {
    // Only a single stroked element is handled, and only spread-only inset shadows with a positive
    // spread.
    if (geo.el().length != 1) return;
    var shadows = boxShadows(box.style);
    for (int i = shadows.size() - 1; i >= 0; i--) {
      var s = shadows.get(i);
      if (!s.inset || s.dx != 0 || s.dy != 0 || s.blur != 0 || s.spread <= 0) continue;
      float wide = geo.sw() + 2 * s.spread;
      Recorder.Fx f = rec.effectGroups.openFx();
      rec.c.fillRect(rect[0] - geo.m(), rect[1] - geo.m(), rect[2] + 2 * geo.m(), rect[3] + 2 * geo.m(), s.color);
      // rim is the element stroked wider by the spread on each side, hole is the element at its
      // own stroke width, and marker is its plain fill; they go to closeMasks with weights 2, 1
      // and 0.
      String rim = String.format(geo.el()[0], BoxPaint.stroke("#000", wide)),
          hole = String.format(geo.el()[0], BoxPaint.stroke("#000", geo.sw())),
          marker = String.format(geo.el()[0], " fill=\"#000\" stroke=\"none\"");
      rec.boxPaint.closeMasks(
          f,
          rect[0] - geo.m(),
          rect[1] - geo.m(),
          rect[2] + 2 * geo.m(),
          rect[3] + 2 * geo.m(),
          List.of(rec.boxPaint.shapeMask(geo, rect[0], rect[1], rect[2], rect[3], rim, 2), rec.boxPaint.shapeMask(geo, rect[0], rect[1], rect[2], rect[3], marker, 1), rec.boxPaint.shapeMask(geo, rect[0], rect[1], rect[2], rect[3], hole, 0)));
    }
  }

  /** PATH outline: rings of the shape grown by the outline offset and width; false for styles it can't draw. */
  boolean shapedOutline(Box box, float[] rect, Recorder.ShapeGeo geo) {
    var s = box.style;
    int os = s.outlineStyle;
    // Returns true when there is nothing to draw, so callers treat the outline as done.
    if (s.outlineWidth <= 0 || Colors.alpha(s.outlineColor) == 0) return true;
    if (os == 2 || os == 10 || os == 5) {
      float w = s.outlineWidth;
      var og = geo;
      // The ring starts past half the stroke of a single element plus the offset, never inside the
      // path.
      float d = Math.max(0, (geo.el().length == 1 ? geo.sw() / 2 : 0) + s.outlineOffset);
      // a wide double outline draws two thirds-wide rings
      float[][] bands = os == 5 && w >= 3
          ? new float[][] {{d, w / 3}, {d + 2 * w / 3, w / 3}} : new float[][] {{d, w}};
      og = og.wider(d + w);
      float m = og.m();
      for (float[] band : bands) {
        Recorder.Fx f = rec.effectGroups.openFx();
        rec.c.fillRect(rect[0] - m, rect[1] - m, rect[2] + 2 * m, rect[3] + 2 * m, s.outlineColor);
        rec.boxPaint.closeMasks(f, rect[0] - m, rect[1] - m, rect[2] + 2 * m, rect[3] + 2 * m,
          List.of(rec.boxPaint.shapeMask(og, rect[0], rect[1], rect[2], rect[3], String.format(geo.el()[0], grown(band[0] + band[1])), 1),
              rec.boxPaint.shapeMask(og, rect[0], rect[1], rect[2], rect[3], String.format(geo.el()[0], grown(band[0])), 0)));
      }
      return true;
    }
    return false;
  }

  /** The mask paint for a shape grown by {@code d}: a plain fill, or a fill plus a stroke of width 2d. */
  private static String grown(float d) {
    // A stroke is centred on the path, so a stroke of width 2d reaches d beyond the fill.
    return d <= 0 ? " fill=\"#000\" stroke=\"none\"" : BoxPaint.stroke("#000", "#000", 2 * d);
  }

  /** An elliptical outline ring around the border ellipse: nested elliptical contours, one per edge. */
  private void ellipseOutline(OpWriter ops, Box box, float[] rect, float[] ell) {
    var s = box.style;
    float in = s.outlineOffset, out = in + s.outlineWidth;
    // The ring runs from the border edge grown by the offset out to that plus the outline width.
    float[] outer = grownContour(rect, ell, out), inner = grownContour(rect, ell, in);
    if (outer.length == 0) return; // collapsed edge — no ring
    // With no inner contour the whole outer shape is filled.
    if (inner.length == 0) ops.fillPolys(s.outlineColor, new float[][] {outer});
    else ops.fillPolys(s.outlineColor, outer, inner); // evenodd ring
  }

  /** The polyline contour of the border edge grown by {@code d} in every direction. */
  private static float[] grownContour(float[] rect, float[] ell, float d) {
    // The ellipse radii and the rect are grown by the same d so the grown contour stays concentric
    // with the border edge.
    float[] e = PaintShapes.insetXY(ell, -d, -d, -d, -d);
    return CornerGeometry.outline(rect[0] - d, rect[1] - d, rect[2] + 2 * d, rect[3] + 2 * d,
        Arrays.copyOfRange(e, 0, 4), Arrays.copyOfRange(e, 4, 8), null);
  }
}
