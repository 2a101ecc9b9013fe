/*
 * Turns a shaped run into one stroked vector item. The Shaper walks the run's glyphs, and each
 * glyph's outline segments are sampled into polylines in page coordinates. The collected contours
 * are then shifted so that their padded bounding box starts at the origin. That box is written
 * into the caller's four-slot array, which is how the box-relative points are placed back on the
 * page. If any glyph lacks an outline, the whole run yields null and the box is left untouched.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.VectorArt;
import dev.calbevel.armaweave.text.Face;
import dev.calbevel.armaweave.text.FaceChain;
import dev.calbevel.armaweave.text.LineMetrics;
import dev.calbevel.armaweave.text.Shaper;

import java.util.ArrayList;
import java.util.List;

/** Converts glyph outlines to vector art for stroking text. */
final class TextStroke {
  private TextStroke() {}

  /**
   * Traces the shaped run's glyph outlines as closed contours, sampling curves into line segments.
   * The contours are placed relative to the bounds written to {@code box}.
   *
   * @param chain the resolved fallback chain
   * @param text the run
   * @param rtl whether the run is right to left
   * @param x the run's left edge
   * @param y the line's top
   * @param lineHeight the line's height
   * @param size the text size
   * @param pixelRatio the pixel ratio for baseline snapping, at least 1
   * @param paint the stroking paint
   * @param weight the stroke width
   * @param box receives the contours' padded bounds as {@code x, y, width, height}
   * @return the stroke art, or {@code null} when an outline is missing or nothing was traced
   */
  static VectorArt art(
      FaceChain chain,
      String text,
      boolean rtl,
      float x,
      float y,
      float lineHeight,
      float size,
      float pixelRatio,
      int paint,
      float weight,
      float[] box) {
    float dpr = Math.max(1, pixelRatio);
    // Ascent and descent are rounded before the baseline is found, and the baseline is then
    // snapped to the device pixel grid. For example, 10.3 at ratio 2 rounds 20.6 to 21, giving
    // 10.5.
    float baseline = Math.round((y + LineMetrics.baseline(lineHeight, Math.round(chain.ascent(size)), Math.round(chain.descent(size)))) * dpr) / dpr;
    // Curve samples grow with text size, clamped to 4 through 32: size 12 gives 4, size 48 gives
    // 16, and size 120 would give 40 but is held at 32.
    int steps = Math.max(4, Math.min(32, (int) Math.ceil(size / 3)));
    List<float[]> contours = new ArrayList<>();
    // A one-element array, because the lambda cannot assign a captured local.
    boolean[] ok = {true};
    Shaper.shared().run(chain, text, size, rtl, (face, glyph, pen, dy) -> {
      Face src = face.outlineSource();
      Face.Outline o = src != null && src.hasOutlines() ? src.outline(glyph) : null;
      if (o == null) {
        // Later glyphs are still visited; the failure is only acted on after the whole run.
        ok[0] = false;
        return;
      }
      // sc maps font units to pixels. For example, size 16, scale 1 and 2048 units per em give
      // 0.0078125.
      float sc = size * face.outlineScale() / o.unitsPerEm(), sh = face.outlineShear();
      float ox = x + pen, oy = baseline + dy;
      List<Float> cur = new ArrayList<>();
      // NaN never equals anything, so the first segment of every glyph always opens a fresh
      // contour.
      float px = Float.NaN, py = Float.NaN;
      for (float[] s : o.segments()) {
        // A segment not starting where the last ended begins a new contour.
        if (s[0] != px || s[1] != py) {
          flush(cur, contours);
          // The start point is added once here, and the sampling loop starts at step 1, so shared
          // joints between segments are not duplicated.
          add(cur, ox, oy, sc, sh, s[0], s[1]);
        }
        // 4 values: a line; 6: a quadratic curve; otherwise a cubic curve.
        int n = s.length == 4 ? 1 : steps;
        for (int step = 1; step <= n; step++) {
          // Bernstein form of the Bezier curve; at the last step u is exactly 1, so the sample
          // lands on the segment's endpoint.
          float u = (float) step / n, v = 1 - u, bx, by;
          if (s.length == 4) {
            bx = s[2];
            by = s[3];
          } else if (s.length == 6) {
            bx = v * v * s[0] + 2 * u * v * s[2] + u * u * s[4];
            by = v * v * s[1] + 2 * u * v * s[3] + u * u * s[5];
          } else {
            bx = v * v * v * s[0] + 3 * v * v * u * s[2] + 3 * v * u * u * s[4] + u * u * u * s[6];
            by = v * v * v * s[1] + 3 * v * v * u * s[3] + 3 * v * u * u * s[5] + u * u * u * s[7];
          }
          add(cur, ox, oy, sc, sh, bx, by);
        }
        px = s[s.length - 2];
        py = s[s.length - 1];
      }
      // Flushing after each glyph keeps one glyph's contour from running into the next glyph's.
      flush(cur, contours);
    });
    if (!ok[0] || contours.isEmpty()) return null;
    float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
    int total = 0;
    for (float[] c : contours) {
      total += c.length;
      for (int i = 0; i < c.length; i += 2) {
        x0 = Math.min(x0, c[i]);
        x1 = Math.max(x1, c[i]);
        y0 = Math.min(y0, c[i + 1]);
        y1 = Math.max(y1, c[i + 1]);
      }
    }
    // For example, weight 3 pads each side by 7.
    float pad = 2 * weight + 1;
    x0 -= pad;
    y0 -= pad;
    x1 += pad;
    y1 += pad;
    float[] pts = new float[total];
    int[] ends = new int[contours.size()];
    boolean[] closed = new boolean[contours.size()];
    int at = 0;
    for (int c = 0; c < ends.length; c++) {
      float[] pc = contours.get(c);
      for (int i = 0; i < pc.length; i += 2) {
        pts[at++] = pc[i] - x0;
        pts[at++] = pc[i + 1] - y0;
      }
      // ends holds running point counts, not float counts. For example, contours of 10 and 8
      // points give {10, 18}.
      ends[c] = at / 2;
      closed[c] = true;
    }
    box[0] = x0;
    box[1] = y0;
    box[2] = x1 - x0;
    box[3] = y1 - y0;
    VectorArt.Item item =
        new VectorArt.Item(
            pts,
            ends,
            closed,
            new float[] {1, 0, 0, 1, 0, 0},
            0,
            false,
            paint,
            weight / 2,
            0,
            0,
            4);
    return new VectorArt(List.of(item), false);
  }

  private static void add(List<Float> cur, float ox, float oy, float sc, float sh, float ux, float uy) {
    // Shear is applied in font units before scaling, and y is subtracted so that upward outline
    // coordinates map to downward page coordinates.
    cur.add(ox + (ux + sh * uy) * sc);
    cur.add(oy - uy * sc);
  }

  /** Moves the current contour to {@code out} when it has at least three points, then clears it. */
  private static void flush(List<Float> cur, List<float[]> out) {
    // Six floats are three points, the fewest that can enclose an area; shorter runs are dropped
    // but still cleared.
    if (cur.size() >= 6) {
      float[] c = new float[cur.size()];
      for (int i = 0; i < c.length; i++) c[i] = cur.get(i);
      out.add(c);
    }
    cur.clear();
  }
}
