/*
 * Works out the height a percentage height resolves against, before or during layout. percentBlock
 * picks a grid item's area or lane extent. replacedHeight resolves a box's height through a fixed
 * order of cases. contentHeightBefore walks up the parent chain until it finds a definite height,
 * reading fit, placement and pass state shared through `lay`. As a side effect it records a
 * padding base on the box it resolves.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Length;

// Resolves percentage heights against the block sizes known so far in layout.
final class DefiniteHeights {
    private final Layout lay;

    DefiniteHeights(Layout lay) {
        this.lay = lay;
    }

    // The block extent a percentage height resolves against; for grid items
    // the item's area or the grid's lanes.
    static float percentBlock(Box b, float outerH) {
        Box g = b.parent;
        // Outside a grid, the caller's outer height is used unchanged.
        if (g == null || !g.style.isGrid()) return outerH;
        boolean cross = Grid.crossed(b);
        // Without lanes, a crossed item uses its area width and any other item its area height.
        // With lanes, the column orientation chooses between the area, the grid's content width
        // and outerH.
        if (!g.style.lanes) return cross ? b.areaW : b.areaH;
        if (cross) return g.lanesCol ? b.areaW : g.w - g.insetX();
        return g.lanesCol ? outerH : b.areaH;
    }

    /**
     * Cases are tried in order and the first match wins. The order is the fit box's block, a lanes
     * or grid parent's area height, the parent's definite content height with HeightQuirks as
     * fallback, and finally the container percentage when ofContainer is set, else NaN.
     */
    float replacedHeight(Box b, boolean ofContainer) {
        Length h = b.heightLen();
        // The fitBox null test matters for a box with no parent, where both sides are null and
        // would otherwise match.
        if (h.unit() == Length.Unit.PCT && b.parent == lay.space.fitBox
            && lay.space.fitBox != null && !Float.isNaN(lay.space.fitBlock))
          return h.resolve(lay.space.fitBlock);
        if (h.unit() == Length.Unit.PCT && b.parent != null && b.parent.style.lanes)
          return Float.isNaN(b.areaH) ? Float.NaN : h.resolve(b.areaH);
        if (h.unit() == Length.Unit.PCT && b.parent != null && b.parent.style.isGrid()
          && !Grid.crossed(b))
          return Float.isNaN(b.areaH) ? Float.NaN : h.resolve(b.areaH);
        // Grid and flex items are sized by their container, not by the parent's height.
        boolean item = b.parent != null
            && (b.parent.style.isGrid() || b.parent.style.isFlex());
        if (h.unit() == Length.Unit.PCT && b.parent != null && !item) {
          float ph = contentHeightBefore(b.parent, 0);
          if (Float.isNaN(ph)) ph = HeightQuirks.before(lay, b);
          if (!Float.isNaN(ph)) return h.resolve(ph);
        }
        return h.resolve(ofContainer ? lay.space.pctH : Float.NaN);
    }

    // The parent's content height, or NaN when it is not definite yet.
    float parentHeight(Box b) { return contentHeightBefore(b.parent, 0); }

    // The content height of `p` as far as it is definite before its layout,
    // or NaN. 64 guards a malformed tree with a cycle.
    float contentHeightBefore(Box p, int depth) {
      if (p == null || depth > 64) return Float.NaN;
      // A button's anonymous child and a generated fieldset content box take their parent's
      // height.
      if (p.kind == Box.Kind.ANONYMOUS && p.parent != null && p.parent.tag.equals("button")
          || p.generated && p.tag.equals("::fieldset-content"))
        return contentHeightBefore(p.parent, depth + 1);
      // Anonymous wrappers are looked through.
      if (p.kind == Box.Kind.ANONYMOUS && "#anon".equals(p.tag))
        return contentHeightBefore(p.parent, depth + 1);
      if (p.kind != Box.Kind.ELEMENT) return Float.NaN;
      // A height measured earlier wins.
      if (!Float.isNaN(p.measureH))
        return Math.max(0, p.measureH - p.insetY());
      Length h = p.heightLen();
      float v;
      // Pixel heights need no base.
      if (h.unit() == Length.Unit.PX) v = h.resolve(Float.NaN);
      else if (p == lay.outOfFlow.placing && h.isAuto() && p.style.absolute
        && !Float.isNaN(lay.outOfFlow.absBase)) {
        // An auto-height absolute box being placed spans its containing height minus top, bottom
        // and vertical margins. With absBase 500, top 10, bottom 20 and margins of 5 and 5, that
        // is 460 before insets.
        float t = p.style.offset[0].resolve(lay.outOfFlow.absBase),
              bo = p.style.offset[2].resolve(lay.outOfFlow.absBase);
        if (Float.isNaN(t) || Float.isNaN(bo)) return Float.NaN;
        v = Math.max(0, lay.outOfFlow.absBase - t - bo - Layout.margin(p, 0, 0)
            - Layout.margin(p, 2, 0));
      }
      else if (p == lay.outOfFlow.placing && h.unit() == Length.Unit.PCT && p.style.absolute
        && !Float.isNaN(lay.outOfFlow.absBase)) v = h.resolve(lay.outOfFlow.absBase);
      else if (h.unit() == Length.Unit.PCT && !p.style.absolute && !p.style.isTable()
          && p.style.display != null) {
        // Definite only when its own containing block is.
        float up = contentHeightBefore(p.parent, depth + 1);
        if (Float.isNaN(up)) return Float.NaN;
        v = h.resolve(up);
      }
      else if (h.isAuto() && p.style.sizing[3] == null && p.parent != null
        && p.parent.style.isFlex() && p.parent.style.isRow() && !p.parent.style.wrapFlex
        && !p.style.absolute && Layout.stretches(p.parent, p)) {
        // A stretching row item's height is its flex line's.
        float up = contentHeightBefore(p.parent, depth + 1);
        if (Float.isNaN(up)) return Float.NaN;
        v = Math.max(0, up - Layout.margin(p, 0, 0) - Layout.margin(p, 2, 0));
      }
      else return Float.NaN;
      // Reached only on a definite result. It records the width that percentage padding resolves
      // against and the pass that set it; an absolute box keeps a base it already has.
      if (p.parent != null && p.parent.w > 0
          && (Float.isNaN(p.padBase) || !p.style.absolute)) {
        // Record the base percentage padding resolves against.
        p.padBase = !Float.isNaN(p.areaW) && !p.style.absolute ? p.areaW
            : p.parent.w - p.parent.insetX();
        p.padPass = lay.pass;
      }
      // Vertical insets are removed and the result clamped at zero.
      return Math.max(0, v - p.insetY());
    }

}
