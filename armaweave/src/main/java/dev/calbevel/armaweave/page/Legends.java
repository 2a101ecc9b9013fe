/*
 * Lifts a fieldset's first in-flow legend out of normal flow and places it over the fieldset's top
 * border. legendOf picks the child. fitLegend must run before seatLegend: it removes the legend
 * from the kids, sizes and lays it out, and records lift and paintLift on the fieldset. seatLegend
 * then uses b.w, those lifts and the legend's laid-out size to position it and record the border
 * cut.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;
import dev.calbevel.armaweave.css.Display;

import java.util.Locale;

/** The fieldset's legend: picked out of the flow and seated over the border line. */
final class Legends {

  private final Layout lay;

  Legends(Layout lay) {
      this.lay = lay;
  }

  /** The in-flow legend child, or null when {@code b} carries none to lift. */
  static Box legendOf(Box b) {
      if (b.kind != Box.Kind.ELEMENT || !b.tag.equals("fieldset") || b.style.wmode != 0) {
          return null;
      }
      for (Box k : b.kids) {
          if (k.kind == Box.Kind.ELEMENT && k.tag.equals("legend")
              && k.style.display != Display.CONTENTS) {
              // Only the first legend that is not display: contents is considered; if that one is
              // absolutely or fixed positioned or floating, null is returned without looking at
              // later legends.
              return !k.style.absolute && !k.style.fixed && !Floats.is(k) ? k : null;
          }
      }
      return null;
  }

  /** Size the legend inside the fieldset width {@code cw} and lift its height over the border line. */
  void fitLegend(Box b, Box lg, float cw) {
      b.w = cw;
      // Removing the legend from kids keeps the normal flow from laying it out again, so the
      // caller must keep the reference to seat it afterwards.
      b.kids.remove(lg);
      float iw = Math.max(0, cw - b.insetX());
      // Index 3 is read as the left margin and 1 as the right, both with iw passed as the basis;
      // span is the room left between them, never negative.
      float ml = Layout.margin(lg, 3, iw);
      float mr = Layout.margin(lg, 1, iw);
      float span = Math.max(0, iw - ml - mr);
      lg.padBase = iw;
      lg.padPass = lay.pass;
      // Without a specified width the legend shrinks to fit the available span.
      float lw = lay.widthOf(lg, iw, span);
      if (Float.isNaN(lw)) {
          // Shrink-to-fit: max-content capped at the span but never below min-content, e.g. min
          // 40, max 200, span 120 gives 120, while span 30 gives 40.
          lw = Math.min(lay.intrinsic.maxContent(lg),
                        Math.max(lay.intrinsic.minContent(lg), span));
      }
      lw = lay.clampW(lg, lw, iw);
      lay.layout(lg, lw, Layout.specH(lg, Float.NaN), lay.space.withClamp(null));
      // Lift the fieldset by the part of the legend that overhangs its top border.
      float gap = lg.h + Layout.margin(lg, 0, iw) + Layout.margin(lg, 2, iw);
      b.lift = 0;
      float body = b.border(0);
      // paintLift is how far the legend's margin box overhangs the top border: gap 20 over a
      // border of 2 gives 18, and a legend thinner than the border gives 0.
      b.paintLift = Math.max(0, gap - body);
      // Under size containment with no intrinsic height the layout lift stays 0 while paintLift is
      // kept.
      b.lift = b.style.containSize && Float.isNaN(b.style.intrinsicH) ? 0 : b.paintLift;
  }

  /** Seat the fitted legend on the fieldset's top border line; cut the line under it. */
  void seatLegend(Box b, Box lg) {
      float iw = Math.max(0, b.w - b.insetX());
      float ml = Layout.margin(lg, 3, iw);
      float mr = Layout.margin(lg, 1, iw);
      float mt = Layout.margin(lg, 0, iw);
      float mb = Layout.margin(lg, 2, iw);
      // Free space can be negative when the legend overflows; the max(0, dx) below keeps it from
      // starting left of the content edge. Example: iw 300, zero margins, width 100 gives space
      // 200, so centring gives dx 100.
      float space = iw - ml - mr - lg.w;
      // The legacy align attribute and justify-self decide where along the top
      // border the legend sits.
      String al = lg.attrs.get("align");
      Align.Pos jj = SelfAlign.resolve(lg.style.justifySelf.pos, b, lg, true);
      boolean jend = jj == Align.Pos.END || jj == Align.Pos.FLEX_END;
      boolean free = jend || jj == Align.Pos.START || jj == Align.Pos.FLEX_START;
      boolean autoMl = lg.style.margin[3].isAuto();
      boolean autoMr = lg.style.margin[1].isAuto();
      // Auto margins absorb the free space and take priority over the alignment switches.
      float dx;
      if (autoMl && autoMr) {
          dx = space / 2f;
      } else if (autoMl) {
          dx = space;
      } else if (autoMr) {
          dx = 0;
      } else {
      String ha = al == null ? "" : al.trim().toLowerCase(Locale.ROOT);
      // Because justify-self center is tested together with align=center, it wins over an align
      // attribute of right or left.
      if ("center".equals(ha) || jj == Align.Pos.CENTER) {
          dx = space / 2f;
      } else if ("right".equals(ha)) {
          dx = space;
      } else if ("left".equals(ha)) {
          dx = 0;
      } else if (free) {
          dx = SelfAlign.far(jend, b, true) ? space : 0;
      } else {
          dx = b.style.rtl ? space : 0;
      }
      }
      lg.x = b.contentLeft() + ml + Math.max(0, dx);
      // Centre the legend vertically on the top border line.
      float bt = b.border(0);
      // When lift equals paintLift the band is just the border width; when lift is 0 the overhang
      // is added back. Example: border 2, lifts 18, height 20, no margins gives (2 - 20) / 2 = -9.
      lg.y = ((bt - b.lift + b.paintLift) - lg.h - mt - mb) / 2f + mt;
      // Cut the border stroke under the legend.
      lg.through = false;
      b.cut = new float[] {lg.x, lg.y, lg.w, lg.h};
  }

}
