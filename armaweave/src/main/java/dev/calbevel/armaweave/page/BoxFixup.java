/*
 * Rewrites a box subtree so that each block container holds either only block-level children or
 * only inline-level ones, working box by box through normalize. Ruby, ruby-role and table boxes go
 * to the builder's emphasis, ruby and table part fixers and skip wrapping. For other containers,
 * inline children that contain blocks are first split by around into inline pieces and lifted
 * blocks. Then wrapRuns and flush gather each run of inline-level children into an anonymous
 * block. Splitting records pieceHead, pieces, splitBlocks, splitOut and splitIn on the boxes
 * involved, and it may wrap everything in one grouping block that carries opacity, masks, filters
 * and the like.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Position;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Anonymous-box fix-up: re-balances mixed block/inline subtrees by
 * wrapping each maximal run of inlines (and text) into an anonymous
 * block and splits inlines that contain block-level children around those
 * blocks. Table and ruby parts are handed to the builder's part fixers.
 */
final class BoxFixup {

  /**
   * Every anonymous style and every part fixer used here comes from this builder; the class keeps
   * no other state.
   */
  private final BoxBuilder bb;            // owning builder: anonymous styles and part fixers

  BoxFixup(BoxBuilder bb) { this.bb = bb; }

  // ========================================================================
  // normalization: ensure block containers hold only blocks or only inlines
  // ========================================================================
  void normalize(Box box) {
    // Control boxes and childless boxes leave the tree unchanged.
    if (box.isControl() || box.kids.isEmpty()) return;
    String role = box.style.rubyRole;
    if (role != null && role.equals("ruby")) {
      // A simple ruby's emphasis mark is emitted on the ruby itself, unless already done.
      String mark = box.emphasisRuby ? null : Emphasis.emphasisMark(box.style);
      if (mark != null && Emphasis.simpleRuby(box)) bb.emphasis.emphasizeRuby(box, mark);
      // A ruby holds parts, not role boxes: fix stray parts, then pair bases with annotations.
      bb.tableParts.strayParts(box);
      bb.rubyParts.rubyParts(box);
      return;
    }
    // Any other ruby role runs only the stray-part fixers, and only ruby-base and ruby-text get
    // strayRuby; returning here keeps role boxes out of anonymous wrapping.
    if (role != null) {
      bb.tableParts.strayParts(box);
      if (role.equals("ruby-base") || role.equals("ruby-text"))
        bb.rubyParts.strayRuby(box);
      return;
    }
    bb.emphasis.emphasize(box);
    // A display:contents box that has a parent stops after emphasis; only a parentless contents
    // box goes on to be normalized.
    if (box.style.display == Display.CONTENTS && box.parent != null) return;
    bb.rubyParts.strayRuby(box);
    BoxBuilder.flattenContents(box);
    if (box.style.isTable() || box.style.isRowGroup()
        || box.style.isTableRow() || box.style.isColumnGroup()) {
      bb.tableParts.tableParts(box);
      return;                                 // table parts are fixed separately; no anon wrapping
    }
    // Flex and grid containers always wrap their text runs as anonymous items; other
    // containers get their stray table parts fixed first.
    boolean flex = box.style.isFlex() || box.style.isGrid();
    if (!flex) bb.tableParts.strayParts(box);
    // A splittable inline is left alone unless its nearest non-contents ancestor is a flex or grid container.
    var up = box.parent; while (up != null && up.style.display == Display.CONTENTS) up = up.parent;
    boolean item = up != null && (up.style.isFlex() || up.style.isGrid());
    // Such an element is split by its block ancestor's splitInlines through around, not here.
    if (box.kind == Box.Kind.ELEMENT && splittable(box) && !item) return;
    // Split any inline child that contains a block before wrapping runs (not in flex/grid containers).
    if (!flex) splitInlines(box);
    // Kids become mixed when any child is in flow, not floated and not inline-level. For example,
    // kids [text "a", div] are mixed, and kids [text "a", float] are not.
    boolean mixed = false;
    boolean abs = false, blank = true;    // a container holding only absolute kids and blank text
    for (Box kid : box.kids) {
      if (!kid.inlineLevel() && !Floats.is(kid) && !outOfFlow(kid)) mixed = true;
      abs |= outOfFlow(kid);
      if (!outOfFlow(kid) && !(kid.kind == Box.Kind.TEXT && kid.text != null && kid.text.isBlank())) blank = false;
    }
    // Kids [absolute span, " "] set both abs and blank, so they are wrapped even though no block
    // child exists.
    if (abs && blank) mixed = true;       // still wraps its runs into anonymous blocks
    // A block container whose children are all inline keeps them as they are; flex and grid
    // containers always continue.
    if (!flex && !mixed) return;
    wrapRuns(box, flex);
  }

  /**
   * Wrap each maximal run of inline-level children into an anonymous block
   * (a flex item for flex containers).
   */
  private void wrapRuns(Box box, boolean flex) {
    List<Box> out = new ArrayList<>();
    List<Box> run = new ArrayList<>();
    // Numbers the wrappers that flush creates, which gives keys parent.key + "/~0", "/~1" and so
    // on.
    int anon = 0;
    for (int k = 0; k < box.kids.size(); k++) {
      var kid = box.kids.get(k);
      // For flex containers only raw text and line breaks join a run; other children
      // stay as their own items. For block containers inline-level children join, and
      // a float joins when a run is already open or an inline follows it.
      boolean wrap = flex ? kid.kind == Box.Kind.TEXT || newline(kid)
          : kid.inlineLevel() || (Floats.is(kid) && joinsRun(box.kids, k, !run.isEmpty()));
      if (wrap) run.add(kid);
      else {
        anon = flush(box, run, out, anon);
        out.add(kid);
      }
    }
    // The trailing run has no later child to flush it.
    flush(box, run, out, anon);
    // The child list is rebuilt through add instead of being edited in place while it is read.
    box.kids.clear();
    for (var kid : out) box.add(kid);
  }

  /**
   * A "br" element that takes part in the flow: not out-of-flow, not floated
   * and not display:contents.
   */
  private static boolean newline(Box kid) {
    return kid.kind == Box.Kind.ELEMENT && kid.tag.equals("br")
        && !outOfFlow(kid) && !Floats.is(kid) && kid.style.display != Display.CONTENTS;
  }

  /** True if any descendant is out-of-flow. */
  private static boolean holdsAbsolute(Box b) {
    // Searches depth-first and returns at the first out-of-flow box found.
    for (var k : b.kids) if (outOfFlow(k) || holdsAbsolute(k)) return true;
    return false;
  }

  /** True if the first non-blank child is block-level or holds a block. */
  private static boolean startsWithBlock(Box b) {
    for (var k : b.kids) {
      // Blank or null text is skipped; only the first meaningful child decides.
      if (k.kind == Box.Kind.TEXT && (k.text == null || k.text.isBlank())) continue;
      return blockLevel(k) || holdsBlock(k);
    }
    return false;
  }

  /**
   * An inline that is not split: relatively positioned, holding an out-of-flow
   * descendant, beginning with a block, and not itself at the start of a block.
   */
  private static boolean unrepresentable(Box b) {
    // Such an inline is kept whole: holdsBlock and splittable both return false for it.
    return b.style.position == Position.RELATIVE && holdsAbsolute(b)
        && startsWithBlock(b) && !startsBlock(b);
  }

  /**
   * True if no rendered inline content precedes {@code b} since the last block-level
   * sibling, and its parent is a block or itself starts a block.
   */
  private static boolean startsBlock(Box b) {
    Box p = b.parent;
    if (p == null) return false;
    boolean before = false;
    for (var k : p.kids) {
      // An inline parent passes the question upward, so the box counts only if every inline
      // ancestor also starts its block.
      if (k == b) return !before && (!p.inlineLevel() || startsBlock(p));
      // A block-level sibling resets the flag. Non-blank text or any in-flow non-text child,
      // floats included, sets it.
      if (blockLevel(k)) before = false;
      else if (k.kind == Box.Kind.TEXT ? k.text != null && !k.text.isBlank() : !outOfFlow(k)) before = true;
    }
    return false;
  }

  /** Flow of the nearest ancestor that is not display:contents, or 0 when there is none. */
  static int upFlow(Box b) {
    var up = b.parent; while (up != null && up.style != null && up.style.display == Display.CONTENTS) up = up.parent;
    // 0 stands for no usable ancestor, including one with a null style.
    return up != null && up.style != null ? up.style.phys().flow : 0;
  }

  /** Block-level: neither inline, floated, nor out-of-flow (and not a text node). */
  private static boolean blockLevel(Box b) {
    return !b.inlineLevel() && !Floats.is(b) && !outOfFlow(b) && b.kind != Box.Kind.TEXT;
  }

  /** True if this splittable plain inline holds at least one block-level child (recursively). */
  static boolean holdsBlock(Box b) {
    // The splittable test comes first, so an inline that cannot be split hides any blocks inside
    // it from its callers.
    if (!BoxBuilder.plainInline(b) || unrepresentable(b)) return false;
    for (var k : b.kids) if (blockLevel(k) || holdsBlock(k)) return true;
    return false;
  }

  /** Whether an inline may be split around its blocks. */
  private static boolean splittable(Box b) { return BoxBuilder.plainInline(b) && !unrepresentable(b); }

  /**
   * Replace each child inline that holds a block by the pieces of splitting it
   * around its blocks.
   */
  private void splitInlines(Box box) {
    boolean any = false;
    // This first pass avoids rebuilding the child list when no child needs splitting.
    for (var k : box.kids) any |= holdsBlock(k);
    if (!any) return;
    List<Box> out = new ArrayList<>();
    for (var k : box.kids) {
      if (holdsBlock(k)) out.addAll(around(k)); else out.add(k);
    }
    box.kids.clear();
    for (var k : out) box.add(k);
  }

  /**
   * Split an inline box around the block-level children it contains. Block
   * children lift out as block siblings; each chunk of inline children is
   * re-wrapped in a copy of the inline box, with the edges at each break turned
   * off unless box-decoration-break is clone.
   */
  private List<Box> around(Box inl) {
    // Flatten: move any nested block up to this level, one nesting step at a time.
    List<Box> seq = new ArrayList<>();
    for (var k : inl.kids) {
      // Nested inlines are split first, so their pieces and lifted blocks sit flat in seq beside
      // this inline's own children.
      if (holdsBlock(k)) seq.addAll(around(k));
      else seq.add(k);
    }
    List<List<Box>> groups = new ArrayList<>();
    List<Box> blocks = new ArrayList<>();
    List<Box> cur = new ArrayList<>();
    // There is always one more group than there are blocks. For example, seq [t1, div, t2] gives
    // groups [[t1], [t2]] and blocks [div], and two adjacent divs leave an empty group between
    // them.
    for (var k : seq) {
      if (blockLevel(k)) {
        groups.add(cur); blocks.add(k); cur = new ArrayList<>();
      } else cur.add(k);
    }
    groups.add(cur);

    List<Box> out = new ArrayList<>();
    int last = groups.size() - 1;
    Style whole = inl.style;
    boolean flowBlock = false;
    // The flag is true when any lifted block is in flow and not floated, and only then do filters
    // move to the group.
    for (var k : blocks) flowBlock |= !k.style.absolute && !Floats.is(k);
    String group = groupStyle(whole, flowBlock);
    List<Box> kept = new ArrayList<>();
    for (int i = 0; i <= last; i++) {
      // The first piece is the box itself.
      var piece = i == 0 ? inl : BoxBuilder.copy(inl, i);
      // Each piece starts again from the inline's full style before its edge and group overrides
      // are applied.
      piece.layoutStyle(whole);
      piece.kids.clear();
      for (var k : groups.get(i)) piece.add(k);
      if (i == 0) piece.parent = inl.parent;
      boolean rtl = whole.rtl;
      var over = new HashMap<String, String>();
      boolean slice = !whole.get("box-decoration-break", "slice").equals("clone");
      // With three ltr pieces, the first loses its right edge, the middle one loses both edges,
      // and the last loses its left edge; rtl mirrors this. The default is slice when the property
      // is absent.
      if (i > 0 && slice) edgeOff(over, rtl ? "right" : "left");
      if (i < last && slice) edgeOff(over, rtl ? "left" : "right");
      // The wrapper takes over the properties it carries, so the pieces reset those to avoid
      // applying them twice.
      if (group != null) over.putAll(GROUP_OFF);
      if (group != null && !flowBlock) { over.remove("filter"); over.remove("backdrop-filter"); }
      if (!over.isEmpty()) piece.layoutStyle(whole.with(over, inl.parent == null ? null : inl.parent.style));
      boolean edges = false;
      var ps = piece.style;
      for (int k = 0; k < 4; k++)
        edges |= ps.borderWidth[k] > 0 || ps.padding[k].resolveOr(0, 0) != 0 || ps.margin[k].resolveOr(0, 0) != 0;
      // A piece is kept only if it has children or a border, padding or margin on some side; the
      // lifted block after it is still emitted either way.
      if (!piece.kids.isEmpty() || edges) { out.add(piece); kept.add(piece); }
      if (i < last) {
        var blk = blocks.get(i);
        blk.splitOut = true;                    // lifted out of the inline
        // The recursion handles inner inlines first, so splitIn keeps the innermost inline that
        // the block was lifted from.
        if (blk.splitIn == null) blk.splitIn = inl;
        if (inl.style.position == Position.RELATIVE) {
          // The inline's relative offsets carry over to the lifted block: added to a
          // relative block's own offsets, or applied alone to a static block.
          boolean own = blk.style.position == Position.RELATIVE;
          // For example, an inline with left:10px above a relative block with top:5px gives x =
          // "10px" and y = "5px", so the block ends up with left 10px, top 5px and right and
          // bottom auto.
          String x = shift(inl.style, "left", "right", inl.style.rtl);
          String y = shift(inl.style, "top", "bottom", false);
          if (own) {
            x = sum(x, shift(blk.style, "left", "right", blk.style.rtl));
            y = sum(y, shift(blk.style, "top", "bottom", false));
          }
          // Blocks with any other position keep their style unchanged.
          if (own || blk.style.position == Position.STATIC) {
            var move = new HashMap<String, String>();
            move.put("position", "relative");
            move.put("left", x == null ? "auto" : x);
            move.put("top", y == null ? "auto" : y);
            move.put("right", "auto"); move.put("bottom", "auto");
            blk.layoutStyle(blk.style.with(move, inl.parent == null ? null : inl.parent.style));
            // This marks a static block that became relative only to carry the inline's offset.
            blk.shiftOnly |= !own;
          }
        }
        out.add(blk);
      }
    }
    // Record the kept pieces and the lifted blocks on the inline.
    for (var p : kept) p.pieceHead = inl;
    inl.pieces = kept;
    inl.splitBlocks = blocks;
    if (group == null) return out;
    // The inline has grouping properties: wrap all pieces and blocks in one anonymous
    // block that carries them, marked as split out of the inline.
    var wrapper = new Box(Box.Kind.ELEMENT, "#anon-group", inl.key + "/~g", null);
    wrapper.parent = inl.parent;
    wrapper.setStyle(bb.anonStyle(wrapper, inl.parent == null ? null : inl.parent.style,
        "display: block;" + group));
    wrapper.splitOut = true; wrapper.splitIn = inl;
    for (var frag : out) wrapper.add(frag);
    // Running wrapRuns on the wrapper turns the inline pieces into anonymous blocks beside the
    // lifted blocks, keeping the wrapper block-only.
    wrapRuns(wrapper, false);
    // The list is returned as a mutable copy, like the list returned on the non-group path.
    return new ArrayList<>(List.of(wrapper));
  }

  /** mask-* longhands copied into the group along with mask-image. */
  private static final String[] MASK_LAYER = {"mask-mode", "mask-repeat", "mask-position",
      "mask-size", "mask-origin", "mask-clip", "mask-composite"};
  /** Grouping properties reset on the pieces once the group carries them. */
  private static final Map<String, String> GROUP_OFF = Map.of(
      "opacity", "1", "z-index", "auto", "mix-blend-mode", "normal", "isolation", "auto",
      "clip-path", "none", "mask-image", "none", "filter", "none", "backdrop-filter", "none");

  /** True if any element descendant is positioned out of flow. */
  private static boolean holdsPositioned(Box b) {
    for (var k : b.kids) if (k.kind == Box.Kind.ELEMENT && k.style.absolute || holdsPositioned(k)) return true;
    return false;
  }

  /** Grouping-property CSS for the generated wrapper, or null when the inline needs no group. */
  private static String groupStyle(Style s, boolean withFilter) {
    var g = new StringBuilder();
    // Opacity is copied as its specified text, not as the parsed number.
    if (s.opacity < 1) g.append("opacity:").append(s.get("opacity")).append(';');
    boolean pos = s.position == Position.RELATIVE;
    // z-index creates a group only when the inline is relatively positioned, and the group then
    // becomes relative too.
    if (pos && !s.get("z-index").equals("auto"))
      g.append("position:relative;z-index:").append(s.get("z-index")).append(';');
    // filter and backdrop-filter only move to the group when an in-flow block was lifted out.
    for (String k : new String[]{"clip-path", "mask-image", "filter", "backdrop-filter"})
      if ((withFilter || !k.endsWith("filter")) && !s.get(k, "none").equals("none")) {
        g.append(k).append(':').append(s.get(k)).append(';');
        // Only the mask longhands that are set are copied.
        if (k.equals("mask-image")) for (String m : MASK_LAYER)
          if (s.get(m, null) != null) g.append(m).append(':').append(s.get(m)).append(';');
      }
    if (!s.get("mix-blend-mode", "normal").equals("normal"))
      g.append("mix-blend-mode:").append(s.get("mix-blend-mode")).append(';');
    if (s.get("isolation", "auto").equals("isolate")) g.append("isolation:isolate;");
    // Null tells around that no group wrapper is needed.
    return g.length() == 0 ? null : g.toString();
  }

  /**
   * Relative offset along one axis: the near side, or the negated far side when the far
   * side wins or the near side is auto; null when neither side is set.
   */
  private static String shift(Style st, String near, String far, boolean farWins) {
    String a = st.get(near).trim(), b = st.get(far).trim();
    boolean an = a.equals("auto") || a.isEmpty(), bn = b.equals("auto") || b.isEmpty();
    // For example, left auto and right 4px give "calc(-1 * (4px))", and both sides auto give null.
    // With farWins set, left 3px and right auto still give "3px".
    if (farWins || an) return bn ? (an ? null : a) : "calc(-1 * (" + b + "))";
    return a;
  }

  /** Sum of two optional CSS lengths (null = absent). */
  private static String sum(String a, String b) {
    // For example, sum("10px", "2em") gives "calc((10px) + (2em))", and sum(null, "5px") gives
    // "5px".
    return a == null ? b : b == null ? a : "calc((" + a + ") + (" + b + "))";
  }

  /** Turn off border, padding and margin on one side of a piece. */
  private static void edgeOff(Map<String, String> over, String side) {
    over.put("border-" + side + "-style", "none");
    over.put("border-" + side + "-width", "0px");
    over.put("padding-" + side, "0px");
    over.put("margin-" + side, "0px");
  }

  /** Element positioned out of flow. */
  static boolean outOfFlow(Box b) { return b.kind == Box.Kind.ELEMENT && b.style.absolute; }

  /** Out-of-flow element with inline-level display. */
  private static boolean inlineAbs(Box b) { return outOfFlow(b) && b.style.display.inlineLevel(); }

  /**
   * Whether a float stays inside the inline run at {@code at} rather than
   * breaking it into a block: a run is already open, or an inline follows.
   */
  private static boolean joinsRun(List<Box> kids, int at, boolean running) {
    // An open run always absorbs the float.
    if (running) return true;
    for (int i = at + 1; i < kids.size(); i++) {
      // The first non-float child after the float decides; trailing floats alone do not join.
      if (!Floats.is(kids.get(i))) return kids.get(i).inlineLevel();
    }
    return false;
  }

  /** Wrap a pending run of inline children into one anonymous block; return the next anon id. */
  int flush(Box parent, List<Box> run, List<Box> out, int anon) {
    // An empty run emits nothing and keeps the counter unchanged.
    if (run.isEmpty()) return anon;
    boolean blank = true, floatsOnly = true;
    for (var kid : run) {
      if (!(kid.kind == Box.Kind.TEXT && kid.text.isBlank())) blank = false;
      // Blank text doesn't count against a float-only run.
      if (kid.kind == Box.Kind.TEXT && kid.text.isBlank()) continue;
      if (!Floats.is(kid)) floatsOnly = false;
    }
    // An inline-level out-of-flow child of the parent keeps a float-only run wrapped.
    if (floatsOnly) for (var k : parent.kids) if (inlineAbs(k)) floatsOnly = false;
    // There are three outcomes: all-blank runs vanish, runs with real inline content get a
    // wrapper, and float-only runs are emitted unwrapped. For example, run [" ", float, " "] keeps
    // the float and drops both texts.
    if (blank || !floatsOnly) {
      if (blank) { /* inter-block whitespace: drop */ }
      else {
        var wrapper = new Box(Box.Kind.ANONYMOUS, "#anon", parent.key + "/~" + anon, null);
        wrapper.parent = parent;
        wrapper.setStyle(bb.anonStyle(wrapper, parent.style, "display: block"));
        for (var kid : run) wrapper.add(kid);
        out.add(wrapper);
        // The counter advances only when a wrapper is built, so the keys of successive wrappers
        // stay consecutive.
        anon++;
      }
    } else {
      for (var kid : run)
        if (kid.kind != Box.Kind.TEXT) out.add(kid); // floats stay direct children; blank text is dropped
    }
    // The run is cleared so the caller can keep filling the same list for the next run.
    run.clear();
    return anon;
  }
}
