/*
 * parse turns an object-view-box value into a kind plus four Length slots; over later resolves
 * them against a natural size into an x, y, w, h rect. Instances compare by kind and lengths.
 */
package dev.calbevel.armaweave.css;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A parsed {@code object-view-box} basic-shape: the visible region of the
 * replaced content. {@code inset(t r b l)} insets the edges; {@code rect(top right
 * bottom left)} names the edge coordinates; {@code xywh(x y w h)} gives origin + size.
 * A {@code round} radius is ignored; the renderer composes the clipped
 * axis-aligned content rect.
 */
public final class ViewBox {
  private enum Kind {
    /**
     * insets of the four edges
     */
    INSET,

    /**
     * edge coordinates (top, right, bottom, left)
     */
    RECT,

    /**
     * origin+size
     */
    XYWH
  }

  private final Kind kind;

  private final Length[] v; // INSET/RECT: 4 edges; XYWH: x, y, w, h

  private ViewBox(final Kind kind, final Length[] v) {
    this.kind = kind;
    this.v = v;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof final ViewBox b && kind == b.kind && Arrays.equals(v, b.v);
  }

  @Override
  public int hashCode() {
    return 31 * kind.hashCode() + Arrays.hashCode(v);
  }

  /**
   * Parses {@code value}, or null when unset/none/invalid. calc, percentages
   * and negative offsets are accepted; {@code auto} only as a {@code rect}
   * edge; xywh sizes must not be negative.
   */
  public static ViewBox parse(final String value, final float fontSize,
      final float rootFontSize, final UnitContext units) {
    // A null value becomes empty text, which has no parenthesis and so gives null.
    final var s = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    final int open = s.indexOf('(');
    if (open < 0 || !s.endsWith(")")) return null;
    // An unknown function name leaves kind null, which is rejected after tokenizing.
    final Kind kind = switch (s.substring(0, open)) {
      case "inset" -> Kind.INSET;
      case "rect" -> Kind.RECT;
      case "xywh" -> Kind.XYWH;
      default -> null;
    };
    final var arg = s.substring(open + 1, s.length() - 1);
    List<String> t = Effects.tokens(arg);
    final int round = t.indexOf("round");
    // Tokens from round onward are dropped, so the radius never takes effect.
    if (round >= 0) t = t.subList(0, round);
    // inset takes one to four values, rect and xywh exactly four, and commas are never allowed.
    if (kind == null || t.isEmpty() || t.size() > 4
        || kind != Kind.INSET && t.size() != 4 || arg.indexOf(',') >= 0) return null;
    final var side = new Length[4];
    for (int i = 0; i < 4; i++) {
      // The inset shorthand expands here. With one value, all four edges take it. With two, top
      // and bottom take the first and right and left the second. With three, left copies right.
      final var tok = t.get(i < t.size() ? i : i == 3 && t.size() > 1 ? 1 : i == 2 ? 0 : 0);
      if (kind == Kind.RECT && tok.equals("auto")) continue; // auto leaves the edge unset
      final var l = Length.parse(tok, fontSize, rootFontSize, units);
      // auto and unitless numbers are rejected
      if (l.isAuto() || l.unit() == Length.Unit.NONE) return null;
      side[i] = l;
    }
    // A negative width or height is invalid, while a calc() size is not checked here.
    if (kind == Kind.XYWH && (negative(side[2]) || negative(side[3]))) return null;
    return new ViewBox(kind, side);
  }

  /** A statically negative w/h; calc stays runtime-open. */
  private static boolean negative(final Length l) {
    return l.unit() != Length.Unit.CALC && l.value() < 0f;
  }

  /**
   * The clipped content rect for an {@code nw × nh} natural size, as
   * {@code [x, y, w, h]}; null when the box degenerates. Percentages resolve
   * against the natural size; an unset rect edge is the natural edge.
   */
  public float[] over(final float nw, final float nh) {
    // Non-positive sizes, NaN included, give null.
    if (!(nw > 0f) || !(nh > 0f)) return null;
    final float x;
    final float y;
    final float w;
    final float h;
    if (kind == Kind.XYWH) {
      x = at(0, nw, 0f);
      y = at(1, nh, 0f);
      w = at(2, nw, 0f);
      h = at(3, nh, 0f);
    } else if (kind == Kind.RECT) { // top right bottom left → x y w h
      y = at(0, nh, 0f);
      x = at(3, nw, 0f);
      // With nw 100, rect(10px 80px 90px 20px) gives x 20, y 10, w 80 - 20 = 60, h 90 - 10 = 80.
      w = at(1, nw, nw) - x;
      h = at(2, nh, nh) - y;
    } else { // inset t r b l → x y w h
      y = at(0, nh, 0f);
      x = at(3, nw, 0f);
      // With nw 100 and nh 50, inset(10%) gives x 10, y 5, w 100 - 10 - 10 = 80, h 50 - 5 - 5 =
      // 40.
      w = nw - x - at(1, nw, 0f);
      h = nh - y - at(2, nh, 0f);
    }
    // A zero or negative width or height gives null.
    return w > 0f && h > 0f ? new float[] {x, y, w, h} : null;
  }

  private float at(final int i, final float base, final float auto) {
    // An empty slot, which only a rect auto edge leaves, takes the caller's default.
    return v[i] == null ? auto : v[i].resolveOr(base, 0f);
  }
}
