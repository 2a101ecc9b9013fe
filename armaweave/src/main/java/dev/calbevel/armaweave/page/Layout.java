/*
 * Lays out a tree of Box objects. Each entry point (layoutRoot, layoutDetached, layoutSolo,
 * preferredWidth) takes a fresh stamp, sets the viewport and initial containing block sizes, and
 * descends through layout/place. place either copies a stored ItemMemo back onto the box or runs
 * layoutIn, which hands flow to BlockFlow and the other helpers and then places the positioned
 * boxes gathered on the waiting and fixedTo stacks. Boxes whose writing-mode flow differs from the
 * current frame go through subFrame, which switches space's frame and swaps w and h back into
 * outer terms afterwards. While RelayoutCheck.ON is set, a pass is repeated without memos and the
 * snapshots are compared, with mismatches reported by RelayoutCheck.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.css.Align;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.FloatSide;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Slots;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Mutable per-pass state and the shared sizing helpers; every collaborator below is built with a
 * reference to this instance.
 */
public final class Layout {

  final BlockFlow blockFlow = new BlockFlow(this);
  final IntrinsicSizes intrinsic = new IntrinsicSizes(this);
  final ControlSizes controlSizes = new ControlSizes(this);
  final OutOfFlowLayout outOfFlow = new OutOfFlowLayout(this);
  final FlexLayout flexLayout = new FlexLayout(this);
  final InlineItems inlineItems = new InlineItems(this);
  final InlineBidi inlineBidi = new InlineBidi(this);
  final LineBreaker lineBreaker = new LineBreaker(this);
  final InlineAbsolutes inlineAbs = new InlineAbsolutes(this);
  final ReplacedSizing replaced = new ReplacedSizing(this);
  final DefiniteHeights heights = new DefiniteHeights(this);
  final Legends legends = new Legends(this);
  final ScrollableOverflow overflow = new ScrollableOverflow(this);
  final LineClamp clamps = new LineClamp(this);
  final LineFinisher lineFinisher = new LineFinisher(this);
  final RubyRows rubyRows = new RubyRows(this);
  final InitialLetters initialLetters = new InitialLetters(this);

  /**
   * Slot ids are resolved once, when the class loads, and are read later through Style.get, for
   * example st.get(I_TEXT_BOX_EDGE) in trimEdges and ps.get(I_MARGIN_TRIM) in trimmed.
   */
  static final int I_FILTER = Slots.id("filter");
  static final int I_BACKDROP_FILTER = Slots.id("backdrop-filter");
  static final int I_POSITION = Slots.id("position");
  static final int I_ANCHOR_NAME = Slots.id("anchor-name");
  static final int I_ANCHOR_SCOPE = Slots.id("anchor-scope");
  static final int I_BACKGROUND_IMAGE = Slots.id("background-image");
  static final int I_BOX_DECORATION_BREAK = Slots.id("box-decoration-break");
  static final int I_BOX_SHADOW = Slots.id("box-shadow");
  static final int I_COLUMN_SPAN = Slots.id("column-span");
  static final int I_DISPLAY = Slots.id("display");
  static final int I_FIELD_SIZING = Slots.id("field-sizing");
  static final int I_GRID_LANES_DIRECTION = Slots.id("grid-lanes-direction");
  static final int I_MARGIN_TRIM = Slots.id("margin-trim");
  static final int I_POSITION_ANCHOR = Slots.id("position-anchor");
  static final int I_POSITION_AREA = Slots.id("position-area");
  static final int I_POSITION_VISIBILITY = Slots.id("position-visibility");
  static final int I_RUBY_ALIGN = Slots.id("ruby-align");
  static final int I_RUBY_OVERHANG = Slots.id("ruby-overhang");
  static final int I_SCROLL_SNAP_TYPE = Slots.id("scroll-snap-type");
  static final int I_TEXT_BOX_EDGE = Slots.id("text-box-edge");
  static final int I_TEXT_TRANSFORM = Slots.id("text-transform");
  static final int I_VISIBILITY = Slots.id("visibility");
  static final int I_WIDTH = Slots.id("width");
  static final int I_WORD_SPACE_TRANSFORM = Slots.id("word-space-transform");

  /**
   * Side indices into margin[], offset[], border() and pad(), in the order top, right, bottom,
   * left.
   */
  static final int TOP = 0, RIGHT = 1, BOTTOM = 2, LEFT = 3;
  static final String ELLIPSIS = "…";

  /**
   * Font metrics source for line heights, ascents, descents, cap and x heights and baselines.
   */
  final TextMetrics m;

  /**
   * Static and atomic, so every call to incrementAndGet hands out a new stamp, even across Layout
   * instances.
   */
  private static final AtomicInteger STAMPS = new AtomicInteger();

  /**
   * Both take the same stamp at the start of a full pass; preferredWidth advances only epoch and
   * leaves pass at the last full pass.
   */
  int epoch;
  int pass;

  final Grid grid = new Grid(this);
  final TableLayout tables = new TableLayout(this);

  /**
   * The current constraint space; nested calls swap it and always restore it in a finally block.
   */
  ConstraintSpace space = ConstraintSpace.INITIAL;

  /**
   * NaN means unpaginated. Memo keeping, solo records and the relayout check all require NaN here,
   * and a positive value together with multicol content turns on the page nest in rootPass.
   */
  float pageH = Float.NaN;
  /**
   * Identity map handed to ColumnLayout.Nest, keyed by Box instance.
   */
  final Map<Box, Float> pageFix = new IdentityHashMap<>();
  /**
   * Must be NaN for memoState to allow memos.
   */
  float cellY = Float.NaN;

  /**
   * Stacks of lists that collect absolutely positioned (waiting) and fixed (fixedTo) boxes for the
   * nearest box that takes them. fixedTo often pushes the very same list object as waiting. Every
   * push is paired with a pop in a finally block.
   */
  private final ArrayDeque<List<Box>> waiting = new ArrayDeque<>();
  private final ArrayDeque<List<Box>> fixedTo = new ArrayDeque<>();

  /**
   * The viewport sizes differ from icbW/icbH only inside rootFlow, which swaps them for a vertical
   * root and swaps them back afterwards.
   */
  float viewW;
  float viewH = Float.NaN;
  float icbW;
  float icbH = Float.NaN;

  Function<String, Map<String, String>> tries;

  /**
   * Set at each root or detached pass; anchored is reset to false at the same time.
   */
  Box rootBox;
  boolean anchored;

  public Layout(TextMetrics m) { this.m = m; }

  /**
   * Records pair an Instance with an option map.
   */
  final List<OptionChange> optionChanges = new ArrayList<>();
  final LastSuccessful lastSuccessful = new LastSuccessful();

  /**
   * While set, memoState refuses memos; rootFlow calls it with the root before mapping to physical
   * coordinates.
   */
  Consumer<Box> flowTap;

  record OptionChange(Instance inst, Map<String, String> option) {}

  boolean anchored() { return anchored; }

  /**
   * Keeps the root and its size so layoutSolo can later rerun this same tree. kept0 lets check
   * tell whether the first pass reused memos from an earlier pass. The check runs only when the
   * layout is not paginated.
   */
  public void layoutRoot(Box root, float width, float height) {
    lastRoot = root;
    rootW = width;
    rootH = height;
    long kept0 = kept;
    rootPass(root, width, height);
    if (RelayoutCheck.ON && Float.isNaN(pageH)) check(root, kept0, () -> rootPass(root, width, height));
    LayoutMarks.settled(root);
  }

  /**
   * Compares three results against one whole relayout from scratch: the first pass, a second pass
   * with memos (keeping), and, when any box carries a solo record, the tree after each such box
   * was laid out alone. The boolean arguments tell compare whether the run being compared reused
   * memos from an earlier pass.
   */
  private void check(Box root, long kept0, Runnable pass) {
    boolean keptBefore = kept != kept0;
    RelayoutCheck.Snapshot first = RelayoutCheck.take(root);
    long kept1 = kept;
    pass.run();
    boolean keptNow = kept != kept1;
    RelayoutCheck.Snapshot keeping = RelayoutCheck.take(root);
    // Any boundary moved in the solo run is re-laid by soloAll, so alone is taken only when at
    // least one box was visited.
    RelayoutCheck.Snapshot alone = soloAll(root, root) > 0 ? RelayoutCheck.take(root) : null;
    LayoutMarks.forget(root);
    PassInputs.clear(root);
    // The maps of shown memos and cached cross sizes collected so far become the Whole maps, which
    // recorded and measureAcross compare fresh results against. Fresh Seen maps start, and the
    // finally block drops the Whole maps even if the pass throws.
    shownWhole = shownSeen;
    shownSeen = new IdentityHashMap<>();
    acrossWhole = acrossSeen;
    acrossSeen = new IdentityHashMap<>();
    try { pass.run(); } finally { shownWhole = null; acrossWhole = null; }
    RelayoutCheck.Snapshot whole = RelayoutCheck.take(root);
    RelayoutCheck.compare(first, whole, keptBefore);
    RelayoutCheck.compare(keeping, whole, keptNow);
    if (alone != null) RelayoutCheck.compare(alone, whole, false, true);
  }

  /**
   * Walks the whole tree depth first and returns how many non-root boxes holding a solo record
   * were re-laid alone.
   */
  private int soloAll(Box root, Box b) {
    int n = 0;
    if (b.solo != null && b.parent != null) {
      // Marking the box as having a dirty child makes kept() refuse its memo, and clearing memo
      // removes it, so soloPass really lays the box out again.
      b.childNeedsLayout = true;
      b.memo = null;
      if (!soloPass(b)) LOG.log(System.Logger.Level.WARNING,
          "A boundary laid out alone moved what its parent reads: " + b.tag);
      n++;
    }
    for (Box k : b.kids) n += soloAll(root, k);
    return n;
  }

  private static final System.Logger LOG =
      System.getLogger("armaweave.relayout.check");
  private Box lastRoot;
  private float rootW, rootH;
  private long laid;
  private long kept;
  long kidsPlaced, kidsStepped;
  long measured, measuredKept;
  long placed, placedKept;

  /**
   * Lays out one boundary box alone and returns whether its outer results stayed the same. Under
   * the check, a whole pass of the tree follows for comparison, but only when the tree is the one
   * last given to layoutRoot, because rootW and rootH belong to that tree.
   */
  boolean layoutSolo(Box b) {
    boolean ok = soloPass(b);
    if (ok && RelayoutCheck.ON) {
      Box root = b;
      while (root.parent != null) root = root.parent;
      if (root != lastRoot) return true;
      RelayoutCheck.Snapshot alone = RelayoutCheck.take(root);
      LayoutMarks.forget(root);
      PassInputs.clear(root);
      rootPass(root, rootW, rootH);
      LayoutMarks.settled(root);
      RelayoutCheck.compare(alone, RelayoutCheck.take(root), false, true);
    }
    return ok;
  }

  /**
   * Reruns layout for b with the inputs saved in its solo record. It succeeds only when no
   * positioned box escaped into out, the record survived, and size, baselines, escaping margins
   * and the through flag are unchanged.
   */
  private boolean soloPass(Box b) {
    Boundaries.Solo in = b.solo;
    if (in == null) return false;
    // Raw bits are compared instead of floats so that NaN equals NaN. An auto baseline stored as
    // NaN before and after counts as unchanged, whereas NaN == NaN is false.
    int w = Float.floatToIntBits(b.w), h = Float.floatToIntBits(b.h);
    int first = Float.floatToIntBits(b.firstBase);
    int last = Float.floatToIntBits(b.lastBase);
    Margins top = b.escTop, bottom = b.escBottom;
    boolean through = b.through;
    epoch = pass = STAMPS.incrementAndGet();
    vertical.clear();
    List<Box> out = new ArrayList<>();
    // A single private list serves as both the absolute and the fixed target, so any positioned
    // box that would leave the boundary ends up in out and makes the run fail.
    waiting.push(out);
    fixedTo.push(out);
    float base = outOfFlow.absBase;
    Box placing = outOfFlow.placing;
    outOfFlow.absBase = in.absBase();
    outOfFlow.placing = in.placing();
    try { layout(b, in.width(), in.defH(), in.space()); }
    finally { outOfFlow.absBase = base; outOfFlow.placing = placing; fixedTo.pop(); waiting.pop(); }
    LayoutMarks.settled(b);
    return out.isEmpty() && b.solo != null
        && w == Float.floatToIntBits(b.w) && h == Float.floatToIntBits(b.h)
        && first == Float.floatToIntBits(b.firstBase)
        && last == Float.floatToIntBits(b.lastBase) && b.escTop.same(top)
        && b.escBottom.same(bottom) && b.through == through;
  }

  /**
   * Page nesting is set only when paginating with a positive page height, a root mode of 0 and
   * some multicol box in the tree; otherwise the nest is cleared. The previous space comes back
   * even if layout throws.
   */
  private void rootPass(Box root, float width, float height) {
    ConstraintSpace keep = space;
    space = space.withPageNest(!Float.isNaN(pageH) && pageH > 0 && WritingModes.rootMode(root) == 0 && hasColumns(root)
            ? new ColumnLayout.Nest(root, pageH, 0, pageFix)
            : null);
    try { layoutRoot0(root, width, height); }
    finally { space = keep; }
  }

  /**
   * Depth-first search for any multicol style, which never descends into text boxes.
   */
  private static boolean hasColumns(Box b) {
    if (b.kind == Box.Kind.TEXT) return false;
    if (b.style != null && b.style.multicol()) return true;
    for (Box k : b.kids) if (hasColumns(k)) return true;
    return false;
  }

  /**
   * Picks one of four root paths. A non-zero root mode with a definite height goes through
   * rootFlow. A root whose own style carries a writing mode while the root mode is 0 is redone
   * with a logical style for frame 0. An absolute root is placed by outOfFlow into the full
   * viewport. Every other root is sized as a block.
   */
  private void layoutRoot0(Box root, float width, float height) {
    epoch = pass = STAMPS.incrementAndGet();
    vertical.clear();
    root.x = 0;
    root.y = 0;
    rootBox = root;
    anchored = false;
    icbW = width;
    viewW = width;
    icbH = height;
    viewH = height;
    root.viewW = width;
    root.viewH = height;
    byte wm = WritingModes.rootMode(root);
    WritingModes.principal(root, wm, !Float.isNaN(height));
    if (wm != 0 && !Float.isNaN(height)) {
      rootFlow(root, wm, width, height);
    } else if (wm == 0 && root.style.wmode != 0 && !Float.isNaN(height) && !root.style.absolute) {
      Style own = root.style;
      root.layoutStyle(own.logicalAs(0, (byte) 0));
      try {
        rootPass(root, width, height);
      } finally {
        root.layoutStyle(own);
      }
    } else if (root.style.absolute && !Float.isNaN(height)) {
      root.absPlaced = false;
      waiting.push(new ArrayList<>());
      fixedTo.push(waiting.peek());
      try {
        outOfFlow.placeIn(root, root, true, 0, 0, width, height, false);
      } finally {
        fixedTo.pop();
        waiting.pop();
      }
    } else {
      // Percent padding of the root resolves against the viewport width, stamped with the current
      // pass.
      root.padBase = viewW;
      root.padPass = pass;
      // A definite root height comes from its height property only when both the viewport height
      // and the property are definite.
      float own = !Float.isNaN(height) && !root.heightLen().isAuto() ? specH(root, height) : Float.NaN;
      float ml = margin(root, LEFT, width), mr = margin(root, RIGHT, width);
      float mt = margin(root, TOP, width), mb = margin(root, BOTTOM, width);
      // Borders or block margins on the root, or a picture source, leave its height auto (NaN).
      // Otherwise it fills the viewport height. For example, height 600 with no edges gives h =
      // 600, while a 10px top margin makes the root edged and h becomes NaN.
      boolean edged = root.border(TOP) != 0 || root.border(BOTTOM) != 0 || mt != 0 || mb != 0;
      boolean pictured = root.kind == Box.Kind.ELEMENT && root.replacedSrc != null
          && !root.style.floating;
      float h = !Float.isNaN(own)
          ? own
          : !edged && !pictured
              ? Float.isNaN(height) ? height : Math.max(0, height - mt - mb)
              : Float.NaN;
      // An auto-width float without a width keyword is sized shrink-to-fit. The room passed in is
      // rw + ml + mr, which is the full width whenever that width exceeds the margins.
      boolean floated = root.style.floating && root.style.width.isAuto()
          && root.style.sizing[0] == null;
      float rw = Math.max(0, width - ml - mr);
      if (floated) {
        // Replaced roots without a resolvable width fall back to their max-content width.
        rw = fitInline(root, rw + ml + mr, width);
      } else if (root.style.phys().flow == 0) {
        float sw = widthOf(root, width, rw);
        if (pictured && Float.isNaN(sw)) sw = intrinsic.maxContent(root);
        boolean autoL = root.style.margin[LEFT].isAuto(),
            autoR = root.style.margin[RIGHT].isAuto();
        if (pictured) {
          rw = clampW(root, Math.max(0, sw), width);
        } else if (root.style.isTable()) {
          tables.prepare(root);
          rw = tables.width(root, sw, rw);
          if (autoL && autoR) ml = Math.max(0, (width - rw) / 2);
        } else {
          // The clamped width replaces the available width only when width is set explicitly, or
          // when clamping moves it by more than 0.01. Example: width 800, no margins, max-width
          // 500 gives kw = 500; with both margins auto, ml = (800 − 500) / 2 = 150.
          float kw = clampW(root, Float.isNaN(sw) ? rw : sw, width);
          if (root.style.props.containsKey("width") && !Float.isNaN(sw)
              || Math.abs(kw - rw) > 0.01f) {
            rw = kw;
            if (autoL && autoR) ml = Math.max(0, (width - rw) / 2);
            else if (autoL) ml = Math.max(0, width - rw - mr);
            else if (root.style.rtl && !autoR) ml = width - rw - mr;
          }
        }
      }
      if (!floated) {
        root.x = ml;
        root.y = mt;
      }
      // A float with no edges and no own height is laid out with an auto height, not the viewport
      // height.
      layout(root, rw, floated && !edged && Float.isNaN(own) ? Float.NaN : h);
      // Position is reapplied after layout because root.w is now known. A right float sits at
      // width − mr − w, never left of 0.
      root.x = floated && root.style.floatSide == FloatSide.RIGHT
          ? Math.max(0, width - mr - root.w)
          : ml;
      root.y = mt;
      // Relative offsets resolve horizontal values against the width and vertical values against
      // the height. left beats right and top beats bottom; an unresolved pair adds nothing.
      if (root.style.relative && !root.style.absolute) {
        float l = root.style.offset[LEFT].resolve(width),
            r = root.style.offset[RIGHT].resolve(width),
            t = root.style.offset[TOP].resolve(height),
            bo = root.style.offset[BOTTOM].resolve(height);
        root.x += !Float.isNaN(l) ? l : !Float.isNaN(r) ? -r : 0;
        root.y += !Float.isNaN(t) ? t : !Float.isNaN(bo) ? -bo : 0;
      }
    }
  }

  /**
   * Lays out a root with a vertical writing mode. The logical style is entered and the viewport
   * axes are swapped, so inline sizes come from the physical height. The result is mapped back to
   * physical coordinates, and for flow 1 the root is shifted horizontally so its far edge meets
   * the viewport width.
   */
  private void rootFlow(Box root, byte wm, float width, float height) {
    float rootShift = 0;
    int f = Style.flowOf(wm);
    Style own = root.style.phys();
    space = space.withFrame(f);
    WritingModes.enter(root, f);
    root.layoutStyle(own.logicalAs(f, wm));
    viewW = height;
    viewH = width;
    try {
      // A content-sized block extent applies only to an auto-height root that has no height
      // keyword, is not absolute, and does not scroll unless it is the viewport default.
      boolean fit = root.heightLen().isAuto() && root.style.sizing[3] == null
              && !root.style.absolute
              && (!root.style.scrolls() || root.style.viewportDefault);
      float inline = height;
      if (!root.style.absolute && !root.style.isTable()) {
        float sw = widthOf(root, height, height);
        if (!Float.isNaN(sw)) inline = Math.max(0, clampW(root, sw, height));
      }
      float set = !fit && !root.style.absolute && !root.heightLen().isAuto() ? specH(root, width) : Float.NaN;
      layoutIn(root, inline, fit ? Float.NaN : Float.isNaN(set) ? width : set);
      // When the content-sized pass reaches or exceeds the available width, the layout is redone
      // with that width as a definite block size and fit is cleared, so no fit shift is applied.
      if (fit && root.h >= width) {
        fit = false;
        layoutIn(root, inline, width);
      }
      if (flowTap != null) flowTap.accept(root);
      WritingModes.map(root, f);
      if (f != 0) overflow.snapAfterLayout(root);
      // Example for flow 1: viewport width 800 and root.w 300 give rootShift 500. With a set
      // height, the resolved right margin (never negative) is also subtracted.
      if (fit && f == 1) rootShift = width - root.w;
      if (!Float.isNaN(set) && f == 1) rootShift = width - root.w - Math.max(0, own.margin[RIGHT].resolve(width));
    } catch (RuntimeException | Error e) {
      // On failure the writing-mode state entered above is undone before rethrowing; the frame and
      // viewport are restored in finally in every case.
      WritingModes.reset(root, f);
      throw e;
    } finally {
      space = space.withFrame(0);
      viewW = width;
      viewH = height;
    }
    root.layoutStyle(own);
    root.x = rootShift;
    root.y = 0;
  }

  /**
   * Lays out b in its own writing-mode frame when that frame differs from the current one. The
   * frame and the orthogonal containing-block data are switched for the duration. The result is
   * mapped to physical, the style is re-expressed for the outer frame, and w and h are swapped
   * when the outer frame is not 0. ownFirst, ownLast and ownBlock keep the inner results, while
   * firstBase and lastBase are left NaN for the caller.
   */
  private void subFrame(Box b, float width, float defH) {
    int outer = space.frame;
    int inner = b.style.phys().flow;
    Style seen = b.style;
    // Orthogonal means exactly one of the two frames is 0. Only then does the given width become a
    // block size and the inline size have to be found.
    boolean ortho = (outer == 0) != (inner == 0);
    float room = space.pctH;
    space = space.withFrame(inner);
    WritingModes.enter(b, inner);
    Box keepOrtho = space.orthoBox;
    float keepCb = space.orthoCb;
    // Recorded only when a width is given and a parent exists; the parent's content width (w minus
    // insetX, never negative) becomes the orthogonal containing block.
    Box orthoBox = ortho && !Float.isNaN(width) && b.parent != null ? b : null;
    space = space.withOrtho(
        orthoBox,
        orthoBox == null ? Float.NaN : Math.max(0, b.parent.w - b.parent.insetX()));
    try {
      float w = width;
      float h = defH;
      if (ortho) {
        boolean decided = b.parent != null && (b.parent.style.isFlex() || b.parent.style.isGrid())
                || seen.display == Display.TABLE_CELL && !Float.isNaN(width);
        // Under a flex or grid parent, or for a table cell given a width, the outer width decides
        // the block size. Otherwise an auto width without a keyword leaves the block size NaN.
        h = !decided && !seen.absolute && seen.width.isAuto() && seen.sizing[0] == null
                ? Float.NaN
                : width;
        // A percent height with no definite room from either side resolves against orthoRoom, so a
        // box sized like 50% inside a 400px tall parent gets 200 here.
        if (!decided
                && Float.isNaN(defH)
                && Float.isNaN(room)
                && seen.height.unit() == Length.Unit.PCT) {
          defH = b.blockLen(seen.height, seen).resolve(orthoRoom(b, outer));
        }
        Box keepBox = space.fitBox;
        float keepBlock = space.fitBlock;
        // A known block size in the outer frame is the inline size. Otherwise the size is fit
        // between min- and max-content under a temporary fit box, which is restored in finally.
        if (!Float.isNaN(defH)) {
          w = defH;
        } else {
          space = space.withFit(b, Float.isNaN(h) ? Float.NaN : Math.max(0, h - b.insetX()));
          try {
            w = fitInline(b, !Float.isNaN(room) ? room : orthoRoom(b, outer), b.parent == null ? width : b.parent.w - b.parent.insetX());
            if (!Float.isNaN(room) && !decided) w = clampW(b, w, room);
          } finally {
            space = space.withFit(keepBox, keepBlock);
          }
        }
      }
      layoutIn(b, w, h);
      // Vertical alignment of an orthogonal table cell moves its content by the free space.
      // Example: h 100, insetY 10 and contentHeight 50 give free 40; MIDDLE shifts by 20, BOTTOM
      // by 40, and any other value by 0.
      if (ortho && seen.display == Display.TABLE_CELL && !Float.isNaN(b.contentHeight)) {
        float free = b.h - b.insetY() - b.contentHeight;
        TableLayout.shift(
            b,
            free <= 0
                ? 0
                : switch (seen.verticalAlign) {
                  case MIDDLE -> free / 2;
                  case BOTTOM -> free;
                  default -> 0;
                });
      }
      b.ownFirst = b.firstBase;
      b.ownLast = b.lastBase;
      b.ownBlock = b.h;
      b.style.phys();
      b.ownAlpha = 0;
      b.ownFlow = (byte) inner;
      if (inner != 0) {
        WritingModes.map(b, inner);
        overflow.snapAfterLayout(b);
      }
    } catch (RuntimeException | Error e) {
      WritingModes.reset(b, inner);
      throw e;
    } finally {
      space = space.withFrame(outer).withOrtho(keepOrtho, keepCb);
    }
    // Runs after the finally block, so it happens only on success. The swap expresses the size in
    // outer-frame terms whenever the outer frame is not 0.
    b.layoutStyle(b.style.logical(outer));
    if (outer != 0) {
      float t = b.w;
      b.w = b.h;
      b.h = t;
    }
    b.lastBase = Float.NaN;
    b.firstBase = Float.NaN;
  }

  /**
   * Finds a definite room for a percent size in the outer frame's block axis: heights and icbH
   * when outer is 0, widths and icbW otherwise. The parent is always consulted, but further
   * ancestors only when they clip. The first definite limit is capped by the ICB, and a clipping
   * ancestor without a limit yields the ICB. Each call counts as a viewport read.
   */
  private float orthoRoom(Box b, int outer) {
    boolean h = outer == TOP;
    float icb = h ? icbH : icbW;
    viewReads++;
    boolean first = true;
    Box a = b.parent;
    while (a != null) {
      Style p = a.style.phys();
      if (first || p.clips()) {
        float lim = blockLimit(
            h ? p.height : p.width,
            h ? p.minHeight : p.minWidth,
            h ? p.maxHeight : p.maxWidth);
        if (!Float.isNaN(lim)) return Float.isNaN(icb) ? lim : Math.min(lim, icb);
        if (!first) return icb;
      }
      a = a.parent;
      first = false;
    }
    return icb;
  }

  /**
   * Resolving with a NaN base turns percentages into NaN, so only absolute lengths count. max
   * stands in for a missing size, and min raises the result. Example: size auto, max 300, min 400
   * gives 400.
   */
  private static float blockLimit(Length size, Length min, Length max) {
    float v = size.resolve(Float.NaN) - size.extra();
    if (Float.isNaN(v)) v = max.resolve(Float.NaN) - max.extra();
    if (Float.isNaN(v)) return Float.NaN;
    float m = min.resolve(Float.NaN) - min.extra();
    return Float.isNaN(m) ? v : Math.max(v, m);
  }

  /**
   * Shrink-to-fit: the room minus horizontal margins, clamped between min- and max-content, never
   * negative. Example: min-content 100, max-content 400 gives 250 for room 250, 100 for room 50
   * and 400 for room 500. Percent padding resolves against cw, or against room when cw is NaN,
   * only for the duration of the call.
   */
  private float fitInline(Box b, float room, float cw) {
    float pc = Float.isNaN(cw) ? room : cw;
    float avail = room - margin(b, LEFT, pc) - margin(b, RIGHT, pc);
    float[] kept = ownPadding(b, cw);
    try {
      // Setting both epochs to -1 before and after, a value STAMPS never hands out before
      // wrapping, keeps intrinsic widths taken under the temporary padding from being reused.
      b.minEpoch = -1;
      b.maxEpoch = -1;
      float v = Math.min(Math.max(intrinsic.minContent(b), avail), intrinsic.maxContent(b));
      b.minEpoch = -1;
      b.maxEpoch = -1;
      return Math.max(0, v);
    } finally {
      ownPaddingOff(b, kept);
    }
  }

  /**
   * Min- or max-content inline size of b in its own frame. The frame, writing mode, style, padding
   * base and epochs are all restored in finally, so callers see b unchanged.
   */
  float inlineContent(Box b, boolean max) {
    int outer = space.frame;
    int inner = b.style.phys().flow;
    space = space.withFrame(inner);
    WritingModes.enter(b, inner);
    float[] kept = ownPadding(b, b.parent == null ? Float.NaN : b.parent.w - b.parent.insetX());
    try {
      b.minEpoch = -1;
      b.maxEpoch = -1;
      return max ? intrinsic.maxContent(b) : intrinsic.minContent(b);
    } finally {
      b.minEpoch = -1;
      b.maxEpoch = -1;
      ownPaddingOff(b, kept);
      WritingModes.reset(b, inner);
      b.layoutStyle(b.style.logical(outer));
      space = space.withFrame(outer);
    }
  }

  /**
   * Intrinsic size of b as the outer frame sees it. When the frames are orthogonal, that size
   * comes from an actual layout through measureAcross with no inline constraint, counted in
   * sizings.
   */
  float across(Box b, boolean max) {
    int outer = space.frame;
    int inner = b.style.phys().flow;
    // Orthogonal measurement is a real layout of b, not an intrinsic query.
    if ((outer == 0) != (inner == 0)) return measureAcross(b, Float.NaN, true);
    space = space.withFrame(inner);
    WritingModes.enter(b, inner);
    try {
      return max ? intrinsic.maxContent(b) : intrinsic.minContent(b);
    } finally {
      WritingModes.reset(b, inner);
      b.layoutStyle(b.style.logical(outer));
      space = space.withFrame(outer);
    }
  }

  float acrossAt(Box b, float inline) {
    return measureAcross(b, inline, false);
  }

  /**
   * Measures b's size across an orthogonal frame, using a per-box cache keyed by the inline size,
   * the percentage height and the orthoRoom fallback. Hits are counted in sizings[3] and misses in
   * sizings[2] when counted is set. A new result is stored only if the layout raised no taint,
   * every unkept intrinsic result came from a framed query, and the viewport was read at most
   * once, a read that the fallback itself may account for.
   */
  private float measureAcross(Box b, float inline, boolean counted) {
    boolean keeps = keepsAcross(b);
    float pctH = space.pctH;
    float fallback =
        Float.isNaN(inline) && Float.isNaN(pctH) ? orthoRoom(b, space.frame) : Float.NaN;
    // The cache is consulted only when the box qualifies, the ACROSS bit of widthsKept is set (it
    // is set below when the store starts) and the store still holds for the current style.
    float v =
        keeps && (b.widthsKept & IntrinsicSizes.ACROSS) != 0 && b.ortho.holds(this, b.style)
            ? b.ortho.find(inline, pctH, fallback)
            : Float.NaN;
    if (!Float.isNaN(v)) {
      if (counted) sizings[3]++;
      intrinsic.rooms++;
      // While checking, hits are remembered so the later whole pass can compare them with a fresh
      // measurement.
      if (acrossSeen != null && acrossWhole == null)
        acrossSeen
            .computeIfAbsent(b, k -> new ArrayList<>())
            .add(new float[] {inline, pctH, fallback, v});
      return v;
    }
    if (counted) sizings[2]++;
    int unkept = intrinsic.unkept, framed = intrinsic.framed, rooms = intrinsic.rooms;
    int mark = taint;
    int views = viewReads;
    v = madeAcross(b, inline);
    if (acrossWhole != null)
      RelayoutCheck.across(b, acrossWhole.get(b), inline, pctH, fallback, v);
    // Requiring no more viewport reads than the fallback explains keeps out results that depend on
    // the viewport through another route.
    if (keeps
        && taint == mark
        && intrinsic.unkept - unkept == intrinsic.framed - framed
        && viewReads - views <= (Float.isNaN(fallback) ? 0 : 1)) {
      intrinsic.unwind(unkept, framed, rooms + 1);
      OrthoMeasures o = OrthoMeasures.of(b);
      if ((b.widthsKept & IntrinsicSizes.ACROSS) == 0 || !o.holds(this, b.style)) {
        o.clear(this, b.style);
        b.widthsKept |= IntrinsicSizes.ACROSS;
      }
      o.add(inline, pctH, fallback, v);
    } else intrinsic.unkept++;
    return v;
  }

  /**
   * Lays b out orthogonally to read its outer-frame width. Throwaway lists catch any positioned
   * descendants so nothing reaches the live lists. The original x and y are restored afterwards.
   */
  private float madeAcross(Box b, float inline) {
    float x = b.x, y = b.y;
    List<Box> none = new ArrayList<>();
    waiting.push(none);
    fixedTo.push(none);
    try {
      subFrame(b, Float.NaN, inline);
    } finally {
      fixedTo.pop();
      waiting.pop();
    }
    b.x = x;
    b.y = y;
    return b.w;
  }

  /**
   * True only when the orthogonal size depends on nothing but the cache key. The box has no grid,
   * table, flex-basis, subgrid, ratio or percent-margin inputs, and the context is unpaginated in
   * frame 0.
   */
  private boolean keepsAcross(Box b) {
    Style s = b.style;
    return plainContext()
        && b.parent != null
        && b.kind == Box.Kind.ELEMENT
        && !s.absolute
        && !b.parent.style.isGrid()
        && !s.display.tableOrPart()
        && Float.isNaN(b.areaW)
        && Float.isNaN(b.areaH)
        && Float.isNaN(b.measureH)
        && Float.isNaN(b.flexedBase)
        && !b.pctAuto
        && !b.wrapperDefH
        && b.shim == null
        && b.subCols == null
        && b.subRows == null
        && !b.percentPadding()
        && !pctLike(s.margin[TOP])
        && !pctLike(s.margin[RIGHT])
        && !pctLike(s.margin[BOTTOM])
        && !pctLike(s.margin[LEFT])
        && !s.isTable()
        && !s.multicol()
        && !b.isControl()
        && !intrinsic.inRatio();
  }

  /**
   * Lays out a box outside any viewport: the width is given and the viewport and ICB heights are
   * NaN. It runs the same relayout check as layoutRoot, but regardless of pagination.
   */
  public void layoutDetached(Box box, float width, float height) {
    long kept0 = kept;
    detachedPass(box, width, height);
    if (RelayoutCheck.ON) check(box, kept0, () -> detachedPass(box, width, height));
    LayoutMarks.settled(box);
  }

  private void detachedPass(Box box, float width, float height) {
    epoch = pass = STAMPS.incrementAndGet();
    vertical.clear();
    rootBox = box;
    anchored = false;
    icbW = width;
    viewW = width;
    icbH = Float.NaN;
    viewH = Float.NaN;
    layout(box, width, height);
  }

  /**
   * Only epoch moves, so pass-stamped state from the last full pass stays valid while intrinsic
   * widths are recomputed.
   */
  public float preferredWidth(Box box) {
    epoch = STAMPS.incrementAndGet();
    vertical.clear();
    return intrinsic.maxContent(box);
  }

  /**
   * Per-instance counters. items counts: 0 items laid, 1 items kept, 2 measures laid, 3 measures
   * kept, 4 memos shown, 5 shown kids re-measured, 6 subgrids laid, 7 subgrids kept. sizings[2]
   * and sizings[3] count cross-frame cache misses and hits.
   */
  private final long[] items = new long[8];
  final long[] sizings = new long[4];
  /**
   * 4 scalar counters + 8 items + 4 sizings = 16, the length addCounts expects in its out array.
   */
  static final int COUNTS = 4 + 8 + 4;
  private final ArrayList<Box> open = new ArrayList<>();
  // Only tracked while RelayoutCheck is on: memos shown this pass, compared
  // against a whole relayout.
  private IdentityHashMap<Box, ItemMemo> shownSeen =
      RelayoutCheck.ON ? new IdentityHashMap<>() : null;
  private IdentityHashMap<Box, ItemMemo> shownWhole;
  private IdentityHashMap<Box, List<float[]>> acrossSeen =
      RelayoutCheck.ON ? new IdentityHashMap<>() : null;
  private IdentityHashMap<Box, List<float[]>> acrossWhole;
  /**
   * taint goes up whenever a result depends on something outside the memo inputs, such as anchor
   * use. viewReads counts reads of the viewport or ICB. Both are compared before and after a
   * layout to decide whether the result may be stored.
   */
  int taint;
  int viewReads;

  /**
   * Adds this instance's counters into out at offsets 0–3, 4–11 and 12–15, so out needs at least
   * COUNTS entries.
   */
  void addCounts(long[] out) {
    out[0] += measured;
    out[1] += measuredKept;
    out[2] += placed;
    out[3] += placedKept;
    for (int i = 0; i < items.length; i++) out[4 + i] += items[i];
    for (int i = 0; i < sizings.length; i++) out[12 + i] += sizings[i];
  }

  long kept() {
    return kept;
  }

  /**
   * Counts a stepped kid, and counts it as kept when it was reused from an earlier pass.
   */
  void stepped(boolean earlier) {
    kidsStepped++;
    if (earlier) kept++;
  }

  long laidOut() {
    return laid;
  }

  /**
   * Text and anonymous boxes never count as positioned.
   */
  static boolean positioned(Box b) {
    return b.kind == Box.Kind.ELEMENT && (b.style.absolute || b.style.fixed);
  }

  // Lays b out in the given constraint space, restoring the current one afterwards.
  void layout(Box b, float width, float defH, ConstraintSpace in) {
    ConstraintSpace outer = space;
    space = in;
    try {
      layout(b, width, defH);
    } finally {
      space = outer;
    }
  }

  /**
   * A layout call may reuse a stored layout memo; a measure call marks the result as the box's
   * measure memo.
   */
  void layout(Box b, float width, float defH) {
    place(b, width, defH, false);
  }

  void measure(Box b, float width, float defH) {
    place(b, width, defH, true);
  }

  /**
   * Three paths. A box in another frame goes to subFrame. A memo whose inputs still match is
   * copied back. Otherwise the box is laid out, under a recorder when it can be memoized or can
   * form a solo boundary.
   */
  private void place(Box b, float width, float defH, boolean measure) {
    if (b.style.flow != space.frame) {
      subFrame(b, width, defH);
      return;
    }
    // Flex and grid children count as items, and so does every measure call.
    boolean item = measure || b.parent != null && (b.parent.style.isFlex() || b.parent.style.isGrid());
    b.ownFlow = -1;
    ItemMemo have = b.memo;
    // The second alternative lets a box reuse its measure memo only while its direct parent is the
    // innermost open box and the box has no subgrid rows.
    if (have != null
        && (kept(b, have, have, width, defH)
            // A measure taken by the open parent may reuse the box's measure memo.
            || (measure
                && have.measure != null
                && have.measure != have
                && b.subRows == null
                && !open.isEmpty()
                && open.get(open.size() - 1) == b.parent
                && kept(b, have, have.measure, width, defH)))) {
      if (item) items[measure ? 3 : 1]++;
      if (b.subCols != null || b.subRows != null) items[7]++;
      return;
    }
    if (item) items[measure ? 2 : 0]++;
    if (b.subCols != null || b.subRows != null) items[6]++;
    // A box can get a solo record only in an unpaginated frame-0 context without stretch room or
    // transfer suppression.
    boolean bound = Boundaries.candidate(b) && cleanContext(b);
    boolean ctx = Margins.formsContext(b);
    // Non-memoizable boundaries are still run under a recorder with no memo, so a solo record can
    // be made; all other boxes lose their solo record.
    if (!memoable(b, ctx)) {
      if (bound) recorded(b, width, defH, null, true);
      else {
        b.solo = null;
        layoutIn(b, width, defH);
      }
      return;
    }
    boolean outer = usesOuterH(b);
    boolean plain = !ctx && plainBlock(b);
    ItemMemo want =
        new ItemMemo(
            this,
            b,
            pass,
            space,
            plain,
            outer,
            new float[] {viewW, viewH, icbW, icbH},
            width,
            defH,
            outer ? space.pctH : Float.NaN);
    // A measure call makes the new memo its own measure memo; a layout call carries over the
    // previous measure memo, if any.
    want.measure = measure ? want : have == null ? null : have.measure;
    recorded(b, width, defH, want, bound);
  }

  /**
   * Reuses a stored memo when nothing that feeds it has changed. It returns false for roots and
   * dirty boxes, and for memos from an earlier pass unless they are flagged later. On success it
   * copies the outputs back, replays float effects and hands out positioned boxes.
   */
  private boolean kept(Box b, ItemMemo have, ItemMemo slot, float width, float defH) {
    if (b.parent == null
        || b.needsLayout
        || b.childNeedsLayout
        || slot.pass != pass && !slot.later) return false;
    // With the same styles, the stored flag decides whether the outer percentage height is part of
    // the key; otherwise it is recomputed from the current style.
    boolean same = slot.style == b.style && slot.parentStyle == b.parent.style;
    float outerH = (same ? slot.outer : usesOuterH(b)) ? space.pctH : Float.NaN;
    ItemMemo shows = b.showing != null ? b.showing : have;
    if (!slot.sameInputs(this, b, space, width, defH, outerH)
        || !shows.unchanged(b)
        || !slot.floatsAllow(space)
        || !(same ? memoState() : memoable(b, Margins.formsContext(b)))) return false;
    if (RelayoutCheck.ON && !slot.heldSame(space)) RelayoutCheck.held(b);
    // Reuse of an earlier pass's memo is counted; layoutRoot and check compare this counter to
    // tell whether memos were reused.
    if (slot.pass != pass) kept++;
    // A slot that is the measure memo is shown on the box. If the box was showing something else,
    // its own memo takes back the fields. Otherwise the stored outputs are copied in.
    if (slot != have) show(b, slot);
    else if (b.showing != null) {
      have.own(b);
      b.showing = null;
    } else have.outputs(b);
    b.inCH = space.pctH;
    if (slot.readsView) viewReads++;
    // Offsets are stored relative to the formatting context and are shifted by the current bfcY;
    // an infinite askedRel means no query is re-issued.
    if (space.floats != null && slot.askedRel != Float.POSITIVE_INFINITY)
      space.floats.ask(space.bfcY + slot.askedRel);
    if (slot.made != null) space.floats.replay(slot.made, space.bfcY);
    slot.handOut();
    // Hand the positioned boxes the memoized layout filed to the current lists.
    for (Box kid : slot.out) addAbs(kid);
    return true;
  }

  /**
   * Puts the memo's outputs on b and remembers which space it was shown in, so settleShown can
   * re-measure with it.
   */
  private void show(Box b, ItemMemo m) {
    m.own(b);
    b.showing = m;
    m.shownIn = space;
    items[4]++;
    if (shownSeen != null) shownSeen.put(b, m);
  }

  // Kids showing a measure memo are measured again with that memo's inputs;
  // their own fields are restored afterwards.
  private void settleShown(Box b) {
    // The fields are saved because place and layoutIn overwrite them. Clearing memo forces a fresh
    // measurement instead of a reuse.
    for (Box k : b.kids) {
      ItemMemo m = k.showing;
      if (m == null) continue;
      float x = k.x, y = k.y, given = k.givenH, aw = k.areaW, ah = k.areaH, mh = k.measureH,
          fb = k.flexedBase;
      boolean pa = k.pctAuto, wd = k.wrapperDefH;
      float[] sh = k.shim;
      Grid.Inherit sc = k.subCols, sr = k.subRows;
      m.inputs(k);
      k.memo = null;
      items[5]++;
      ConstraintSpace outer = space;
      space = m.shownIn;
      try {
        place(k, m.width(), m.defH(), true);
      } finally {
        space = outer;
      }
      k.x = x;
      k.y = y;
      k.givenH = given;
      k.areaW = aw;
      k.areaH = ah;
      k.measureH = mh;
      k.flexedBase = fb;
      k.pctAuto = pa;
      k.wrapperDefH = wd;
      k.shim = sh;
      k.subCols = sc;
      k.subRows = sr;
    }
  }

  /**
   * Runs layoutIn under a Recorder that notes the positioned boxes handed out and the float
   * queries made, and pushes it for addAbs. The memo is stored only if no taint appeared, a grid
   * with subgrid rows moves no items, and want accepts what was asked.
   */
  private void recorded(Box b, float width, float defH, ItemMemo want, boolean bound) {
    ItemMemo.Recorder rec = new ItemMemo.Recorder(waiting.peek(), fixedTo.peek());
    recording.add(rec);
    ConstraintSpace at = space;
    Floats ctx = at.floats;
    if (ctx != null) ctx.watch(rec);
    int mark = taint;
    int views = viewReads;
    try {
      layoutIn(b, width, defH);
    } finally {
      recording.remove(recording.size() - 1);
      if (ctx != null) ctx.unwatch(rec);
    }
    // A solo record needs an untainted layout whose recorder has no positioned box still
    // outstanding; its inputs are the current width, height, space and out-of-flow placement
    // state.
    b.solo = bound && taint == mark && rec.stillOut().isEmpty()
        ? new Boundaries.Solo(width, defH, at, outOfFlow.absBase, outOfFlow.placing)
        : null;
    // Under the check, a fresh measure memo is compared with the one that was shown earlier for
    // the same box and key.
    if (want != null
        && taint == mark
        && (b.subRows == null || !grid.movesItems(b))
        && want.asked(at, rec)) {
      want.readsView = viewReads != views;
      want.finish(b, rec, Float.isNaN(pageH));
      b.memo = want;
      if (shownWhole != null && want.measure == want) {
        ItemMemo k = shownWhole.remove(b);
        if (k != null && k.sameKey(want)) RelayoutCheck.measure(b, k.sameOwn(want));
      }
    }
  }

  /**
   * Memos are allowed only for in-flow elements with a parent in frame 0. Outside flex and grid,
   * the box must also be a plain block or form its own context, and must not be inline, table,
   * multicol or a control.
   */
  private boolean memoable(Box b, boolean ctx) {
    Box p = b.parent;
    if (p == null || b.kind != Box.Kind.ELEMENT || b.style.absolute) return false;
    // Orthogonal frames never store memos.
    if (space.frame != 0) return false;
    if (!p.style.isFlex() && !p.style.isGrid()) {
      Display d = b.style.display;
      if (d.inlineLevel() || d.tableOrPart()) return false;
      if (b.style.multicol() || b.isControl()) return false;
      if (!ctx && !plainBlock(b)) return false;
    }
    return memoContext(b);
  }

  /**
   * Stricter than memoContext: a solo boundary also needs no pagination, no transfer suppression
   * and no stretch room.
   */
  private boolean cleanContext(Box b) {
    return space.frame == 0
        && Float.isNaN(pageH)
        && !noXfer
        && Float.isNaN(stretchRoom)
        && memoContext(b);
  }

  boolean plainContext() {
    return space.frame == 0 && Float.isNaN(pageH) && memoState();
  }

  private boolean memoContext(Box b) {
    return memoState() && !BlockFlow.inColumns(b);
  }

  /**
   * Every transient layout mode that changes results without being part of a memo key must be off,
   * including trimming in the line breaker, deferred positioned lists, a fit box and flowTap.
   */
  boolean memoState() {
    return space.unfragmented()
        && Float.isNaN(cellY)
        && !lineBreaker.trimS
        && !lineBreaker.trimE
        && !lineBreaker.clampTrim
        && !lineBreaker.cutTopFirst
        && (lateAbs == null || lateAbs.isEmpty())
        && space.fitBox == null
        && flowTap == null;
  }

  /**
   * Reads the parent, so it is only called for boxes that have one.
   */
  private static boolean plainBlock(Box b) {
    Display d = b.style.display;
    return (d == Display.BLOCK || d == Display.LIST_ITEM)
        && b.splitIn == null
        && !b.parent.style.isFlex()
        && !b.parent.style.isGrid();
  }

  // Whether the box's layout reads the containing block's percentage height.
  private static boolean usesOuterH(Box b) {
    // A percentage or calc height, a height keyword, a control, a table or a lanes grid parent
    // makes the parent's percentage height part of the memo key.
    Style s = b.style;
    return pctLike(b.heightLen())
        || pctLike(b.minHeightLen())
        || pctLike(b.maxHeightLen())
        || s.sizing[3] != null
        || s.sizing[4] != null
        || s.sizing[5] != null
        || b.isControl()
        || s.isTable()
        || b.parent.style.isGrid() && b.parent.style.lanes;
  }

  /**
   * calc is treated like a percentage because it may contain one.
   */
  private static boolean pctLike(Length l) {
    return l.unit() == Length.Unit.PCT || l.unit() == Length.Unit.CALC;
  }

  // Recorders of the memoized layouts currently in progress.
  private final ArrayList<ItemMemo.Recorder> recording = new ArrayList<>();
  // Cells whose positioned boxes go to another list (deferAbs).
  private Map<Box, List<Box>> lateAbs;

  /**
   * Adds kid once to the list for its kind. Every recorder in progress whose own target is that
   * same list also notes it, so a memo replay can hand the box out again.
   */
  private void addAbs(Box kid) {
    List<Box> to = kid.style.fixed ? fixedTo.peek() : waiting.peek();
    if (!to.contains(kid)) to.add(kid);
    for (ItemMemo.Recorder r : recording)
      if (to == (kid.style.fixed ? r.fixed : r.waiting) && !r.out.contains(kid)) r.out.add(kid);
  }

  /**
   * Places positioned boxes whose split head belongs to host. It iterates over a copy because
   * matches are removed from the live list.
   */
  void placeSplitAbs(Box host) {
    if (waiting.isEmpty()) return;
    for (Box k : List.copyOf(waiting.peek())) {
      Box head = LineSplits.splitHead(k);
      if (head != null && LineSplits.splitHost(head) == host && inlineAbs.placeInSplit(k, head))
        waiting.peek().remove(k);
    }
  }

  // An inline without insets (or an anonymous wrapper) holding nothing but
  // blank text and further blank inlines.
  static boolean blankInline(Box k) {
    // An anonymous box qualifies only when its tag is exactly "#anon".
    boolean piece = k.kind == Box.Kind.ELEMENT && k.style.display == Display.INLINE
        && k.insetX() == 0 && k.insetY() == 0
        || k.kind == Box.Kind.ANONYMOUS && k.tag.equals("#anon");
    if (!piece) return false;
    for (Box c : k.kids) if (c.kind == Box.Kind.TEXT ? c.text != null && !c.text.isBlank() : !blankInline(c)) return false;
    return true;
  }

  // Whether text-box-trim applies at this edge: an ancestor asks for it,
  // only floats, positioned boxes and blank content stand before the edge,
  // and no border or padding lies in between.
  boolean trimming(Box b, boolean start) {
    // Climbs from b. It returns true at the first element asking for this edge. It stops with
    // false at a flex, grid or table parent, an atomic inline, a writing-mode change, border or
    // padding on the edge, a text box, or a non-blank sibling before c.
    for (Box c = b; c != null; c = c.parent) {
      if (c.kind == Box.Kind.ELEMENT) {
        String t = c.style.props.get("text-box-trim");
        if (t != null && (t.equals("trim-both") || t.equals(start ? "trim-start" : "trim-end"))) return true;
      }
      Box p = c.parent;
      if (p == null || c.kind == Box.Kind.TEXT) return false;
      if (p.style.isFlex()
              || p.style.isGrid()
              || p.style.isTable()
              || c.atomicInline()
              || p.style.wmode != c.style.wmode
              || c.border(start ? TOP : BOTTOM) != 0
              || c.pad(start ? TOP : BOTTOM) != 0) return false;
      Box seen = null;
      if (start) {
        for (Box k : p.kids) {
          if (k == c) {
            seen = k;
            break;
          }
          if (Floats.is(k)
                  || k.style.absolute
                  || k.kind == Box.Kind.TEXT && (k.text == null || k.text.isBlank())
                  || blankInline(k)) continue;
          return false;
        }
      } else for (int i = p.kids.size() - 1; i >= 0; i--) {
        Box k = p.kids.get(i);
        if (k == c) {
          seen = k;
          break;
        }
        if (Floats.is(k)
                || k.style.absolute
                || k.kind == Box.Kind.TEXT && (k.text == null || k.text.isBlank())
                || blankInline(k)) continue;
        return false;
      }
      if (seen == null) return false;
    }
    return false;
  }

  /**
   * Like trimming for the end edge, but without sibling or edge checks, and the walk stops after
   * root.
   */
  static boolean endAsked(Box b, Box root) {
    for (Box c = b; c != null; c = c.parent) {
      if (c.kind == Box.Kind.ELEMENT) {
        String t = c.style.props.get("text-box-trim");
        if (t != null && (t.equals("trim-both") || t.equals("trim-end"))) return true;
      }
      if (c == root) return false;
    }
    return false;
  }

  // Whether a text-box-trim is asked between b and its nearest multicol ancestor.
  static boolean columnTrim(Box b) {
    // Any non-none value on the way counts. The answer is settled at the first multicol element,
    // and a flex, grid or table parent or a writing-mode change ends the walk with false.
    boolean asked = false;
    for (Box c = b; c != null; c = c.parent) {
      if (c.kind == Box.Kind.TEXT) return false;
      if (c.kind == Box.Kind.ELEMENT) {
        String t = c.style.props.get("text-box-trim");
        asked |= t != null && !t.equals("none");
        if (c.style.multicol()) return asked;
      }
      Box p = c.parent;
      if (p == null || p.style.isFlex() || p.style.isGrid() || p.style.isTable() || p.style.wmode != c.style.wmode)
        return false;
    }
    return false;
  }

  // Over and under edges named by text-box-edge for the given style.
  float[] trimEdges(Box b, Style st) {
    // auto means text. The under edge defaults to alphabetic after cap or ex, and to the over
    // value otherwise. Example: asc 12, desc 4, em 16 gives mid 4, so ideographic yields over 12
    // and under 4. A central baseline sets both to (12 + 4) / 2 = 8 before the cap, ex and
    // alphabetic adjustments.
    Font f = font(st);
    float asc = asc(st), desc = desc(st), em = st.fontSize;
    float mid = (asc - desc) / 2;
    String[] edge = CssWords.splitSpaces(st.get(I_TEXT_BOX_EDGE).trim().toLowerCase());
    String over = edge[0].equals("auto") ? "text" : edge[0],
        under =
            edge.length > 1 ? edge[1] : over.equals("cap") || over.equals("ex") ? "alphabetic" : over;
    float o = switch (over) {
      case "cap" -> m.capHeight(f);
      case "ex" -> m.xHeight(f);
      case "ideographic", "ideographic-ink" -> mid + em / 2;
      default -> asc;
    };
    float u = switch (under) {
      case "alphabetic" -> {
        float r = m.baseline(f, "romn");
        yield Float.isNaN(r) ? 0 : -r;
      }
      case "ideographic", "ideographic-ink" -> em / 2 - mid;
      default -> desc;
    };
    if (LineFinisher.central(st)) {
      o = (asc + desc) / 2;
      u = o;
      if (over.equals("cap") || over.equals("ex"))
        o = (over.equals("cap") ? m.capHeight(f) : m.xHeight(f)) / 2 + (asc - desc) / 2;
      if (under.equals("alphabetic")) u = Math.max(0, (asc + desc) / 2 - (asc - desc) / 2);
    }
    return new float[] {o, u};
  }

  /**
   * The work behind every real layout. It drops memos up the tree, clears the dirty flags and
   * records the inputs. Absolutely positioned kids are taken out while BlockFlow runs (unless the
   * box lays out lines) and then put back in their original order. Queued positioned boxes are
   * placed when this box holds them, with anchor users last. Negative-z flags and overflow are
   * settled at the end.
   */
  private void layoutIn(Box b, float width, float defH) {
    laid++;
    unkeep(b);
    b.childNeedsLayout = false;
    b.needsLayout = false;
    b.showing = null;
    b.givenH = defH;
    if (b.kind != Box.Kind.TEXT && b.style.isTable()) {
      tables.prepare(b);
    }
    PassInputs.enter(b);
    // Percent padding of in-flow boxes resolves against the containing block's width.
    if (!(b.kind == Box.Kind.ELEMENT && b.style.absolute)) {
      // Grid areas supply their own width; otherwise the parent's content width is used, or the
      // viewport for a root.
      b.padBase = !Float.isNaN(b.areaW)
          ? b.areaW
          : b.parent == null ? viewW : b.parent.w - b.parent.insetX();
      b.padPass = pass;
    }
    b.inH = defH;
    b.inCH = space.pctH;
    // A box catches fixed boxes when its style or its split says so, and the outermost call also
    // catches because no list exists yet. Catching implies holding, and fixedTo then shares
    // waiting's list.
    boolean catches = catchesOwn(b) || waiting.isEmpty();
    boolean holds = holdsOwn(b) || catches;
    if (holds) waiting.push(new ArrayList<>());
    if (catches) fixedTo.push(waiting.peek());
    // A column-spanning box that pushes no list borrows the list from below its holding ancestors
    // inside the multicol, as found by spanAbs, and pops it in finally.
    boolean spanHolds = !holds && b.kind == Box.Kind.ELEMENT && b.style.spanAll && spanAbs(b, waiting, false);
    boolean spanCatches = !catches && b.kind == Box.Kind.ELEMENT && b.style.spanAll && spanAbs(b, fixedTo, true);
    open.add(b);
    try {
      b.lineAbs = null;
      Box legend = Legends.legendOf(b);
      if (legend != null) legends.fitLegend(b, legend, width);
      else {
        b.paintLift = 0;
        b.lift = 0;
        b.fsBase = Float.NaN;
      }
      b.cut = null;
      List<Box> placed = null;
      for (Box kid : b.kids)
        if (kid.kind == Box.Kind.ELEMENT && kid.style.absolute) {
          if (placed == null) placed = new ArrayList<>();
          placed.add(kid);
        }
      // Boxes laying out lines keep their positioned kids in the flow.
      if (placed != null && linesHold(b)) placed = null;
      // The merge restores the original order. Example: order [t, P, d], placed [P], and flow
      // gives now [anon, d]. t becomes anon, P goes back, and d follows, so kids end as [anon, P,
      // d]; new boxes are kept after the box they follow.
      if (placed != null) {
        List<Box> order = new ArrayList<>(b.kids);
        b.kids.removeAll(placed);
        b.lonelyMarker = null;
        // A list item left with only its positioned marker records it as lonelyMarker.
        if (b.kids.isEmpty() && b.style.display == Display.LIST_ITEM) for (Box k : placed)
          if (k.generated && "::marker".equals(k.tag)) b.lonelyMarker = k;
        boolean inline = inlineContext(b);
        blockFlow.flow(b, width, defH, space);
        settleShown(b);
        List<Box> now = new ArrayList<>(b.kids);
        b.kids.clear();
        int at = 0;
        for (Box k : order) {
          if (placed.contains(k)) b.kids.add(k);
          else {
            if (at < now.size()) b.kids.add(now.get(at++));
            while (at < now.size() && !order.contains(now.get(at))) b.kids.add(now.get(at++));
          }
        }
        // The ordered list is copied before the positioned kids are appended, so the previous list
        // object is not changed.
        if (b.ordered != null) {
          b.ordered = new ArrayList<>(b.ordered);
          for (Box kid : placed)
            if (!b.ordered.contains(kid)) b.ordered.add(kid);
        }
        for (Box kid : placed) {
          kid.absPlaced = false;
          outOfFlow.staticPosition(b, kid, inline, space);
          if (!inline && kid.generated && "::marker".equals(kid.tag) && b.style.display == Display.LIST_ITEM)
            blockFlow.markerStands(b, kid);
          addAbs(kid);
        }
      } else {
        b.lonelyMarker = null;
        blockFlow.flow(b, width, defH, space);
        settleShown(b);
      }
      // The legend is put back first among the kids. Under size containment, fsBase adds the
      // fieldset content's first baseline to the legend offsets.
      if (legend != null) {
        b.kids.add(0, legend);
        legends.seatLegend(b, legend);
        b.fsBase = b.style.containSize
            ? b.border(TOP) - b.lift + b.paintLift + b.pad(TOP)
            : Float.NaN;
        if (b.style.containSize)
          for (Box k : b.kids)
            if (k.generated && "::fieldset-content".equals(k.tag) && !Float.isNaN(k.firstBase))
              b.fsBase += k.firstBase;
      }
      // Positioned boxes inside rows and row groups are placed against the part that holds them.
      if (b.kind != Box.Kind.TEXT && b.style.isTable()) tablePartAbs(b, b, b, b);
      if (b.lineAbs != null) for (Box kid : b.lineAbs) addAbs(kid);
      // A box that holds nothing may still be the host of split inline positioned boxes queued
      // further out.
      if (!holds) placeSplitAbs(b);
      if (holds) {
        List<Box> mine = waiting.peek();
        // view is set only for the outermost list, except when the box is a positioned root of its
        // instance.
        boolean view = waiting.size() == 1
            && (!b.inst().root || !b.style.positioned);
        // A deferring container takes this box's positioned boxes.
        List<Box> later =
            lateAbs == null ? null : lateAbs.get(b);
        if (later != null) {
          later.addAll(mine);
          mine = List.of();
        }
        List<Box> waits = new ArrayList<>();
        int next = 0;
        // Boxes that use anchors are held back until all the others are placed. Each one raises
        // taint, so no memo or solo record is stored for this layout.
        while (next < mine.size() || !waits.isEmpty()) {
          Box k;
          if (next < mine.size()) {
            k = mine.get(next++);
            // Boxes using anchors are placed after all the others.
            if (Anchoring.uses(k.style)) {
              taint++;
              waits.add(k);
              continue;
            }
          } else k = waits.remove(0);
          if (!outOfFlow.inPositionedInline(k))
            outOfFlow.place(b, k, view);
          if (ForeignObjects.is(k) && b.svgKids != null) ForeignObjects.space(b, k);
          for (Box p = k.parent; p != null && p != b; p = p.parent) negZ(p);
        }
      }
    } finally {
      // Pops mirror the pushes: the fixed list before the absolute one, including lists borrowed
      // by spanning boxes.
      open.remove(open.size() - 1);
      if (catches || spanCatches) fixedTo.pop();
      if (holds || spanHolds) waiting.pop();
    }
    negZ(b);
    overflow.settleSideways(b);
    overflow.settleDown(b);
    overflow.snapAfterLayout(b);
  }

  // Drops the memos of b and its ancestors, skipping those between a
  // positioned box and the open box placing it; counts the lay on all.
  private void unkeep(Box b) {
    // The laid counter on b and every ancestor is increased even where memos are kept.
    Box skipTo = null;
    for (Box a = b; a != null; a = a.parent) {
      if (a == skipTo) skipTo = null;
      if (skipTo == null) a.memo = null;
      a.laid++;
      if (skipTo == null && a.kind == Box.Kind.ELEMENT && (a.style.absolute || a.style.fixed))
        skipTo = placer(a, a == b);
    }
  }

  /**
   * Finds the open box placing positioned box a. For the box just starting, this is the innermost
   * open box, but only while outOfFlow is placing a. Otherwise it is the open box just below a.
   * The result counts only if it is an ancestor of a; otherwise null.
   */
  private Box placer(Box a, boolean starting) {
    int i = open.size() - 1;
    if (starting) {
      if (a != outOfFlow.placing) return null;
    } else {
      while (i >= 0 && open.get(i) != a) i--;
      i--;
    }
    if (i < 0) return null;
    Box c = open.get(i);
    for (Box p = a.parent; p != null; p = p.parent) if (p == c) return c;
    return null;
  }

  /**
   * Whether a table part takes the positioned boxes of its descendants.
   */
  boolean holdsParts(Box part) {
    return part.style.positioned
        || catchesStyle(part.style)
        || LineSplits.willPositions(part.style);
  }

  private static boolean catchesOwn(Box b) {
    return catchesStyle(b.style) || LineSplits.splitCatches(b);
  }

  /**
   * Holding takes absolute boxes and catching also takes fixed ones; a positioned box that only
   * shifts does not hold.
   */
  private static boolean holdsOwn(Box b) {
    return b.style.positioned && !b.shiftOnly
        || catchesOwn(b)
        || LineSplits.willPositions(b.style)
        || ForeignObjects.any(b);
  }

  /**
   * Counts the boxes between b and its multicol ancestor that push a list. If the topmost one is a
   * spanner and enough lists exist, it pushes the list found beneath those pushes. Example: with
   * two such boxes and lists [L2, L1, L0] from the top, it pushes L0.
   */
  private static boolean spanAbs(Box b, java.util.ArrayDeque<List<Box>> lists, boolean fixed) {
    int between = 0;
    Box top = b;
    for (Box p = b.parent; p != null && (p.kind != Box.Kind.ELEMENT || !p.style.multicol());
        p = p.parent) {
      if (p.kind == Box.Kind.ELEMENT && (fixed ? catchesOwn(p) : holdsOwn(p))) between++;
      top = p;
    }
    if (between == 0 || top.parent == null || !SpannerSplit.spanner(top) || lists.size() <= between)
      return false;
    Iterator<List<Box>> it = lists.iterator();
    for (int i = 0; i < between; i++) it.next();
    lists.push(it.next());
    return true;
  }

  /**
   * A transform, layout or paint containment, or a filter makes a box catch fixed descendants.
   */
  static boolean catchesStyle(Style s) {
    return s.transformed
        || s.containLayout
        || s.containPaint
        || LineSplits.filtered(s)
        || LineSplits.willCatches(s);
  }

  // Routes the cell's positioned boxes into another list.
  void deferAbs(Box cell, List<Box> into) {
    // Created on first use; undeferAbs removes the entry.
    if (lateAbs == null) lateAbs = new IdentityHashMap<>();
    lateAbs.put(cell, into);
  }

  void undeferAbs(Box cell) {
    if (lateAbs != null) lateAbs.remove(cell);
  }

  /**
   * Calls must be paired with leavePart for the same part, which pops the same stacks in reverse.
   */
  void enterPart(Box part, List<Box> into) {
    waiting.push(into);
    if (catchesStyle(part.style)) fixedTo.push(into);
  }

  void leavePart(Box part) {
    if (catchesStyle(part.style)) fixedTo.pop();
    waiting.pop();
  }

  /**
   * Indexed loop so that boxes added to the list while placing are also visited.
   */
  void placePart(Box part, List<Box> boxes) {
    for (int i = 0; i < boxes.size(); i++) {
      outOfFlow.place(part, boxes.get(i), false);
      for (Box p = boxes.get(i).parent; p != null && p != part; p = p.parent) negZ(p);
    }
  }

  /**
   * Boxes that lay out lines keep their positioned kids in the kid list during flow.
   */
  private static boolean linesHold(Box b) {
    return b.kind != Box.Kind.TEXT && !b.isControl()
        && !b.style.isFlex()
        && !b.style.isGrid()
        && !b.style.isTable()
        && inlineContext(b);
  }

  /**
   * Searches non-atomic inline descendants, recursively, for stacking layers or positioned boxes.
   */
  private static boolean layeredInline(Box b) {
    for (Box kid : b.kids)
      if (kid.kind == Box.Kind.ELEMENT
          && kid.inlineLevel()
          && !kid.atomicInline()
          && (Stacking.layered(kid) || layeredInline(kid) || holdsAbs(kid))) return true;
    return false;
  }

  private static boolean holdsAbs(Box b) {
    for (Box kid : b.kids)
      if (kid.kind == Box.Kind.ELEMENT && kid.style.absolute) return true;
    return false;
  }

  /**
   * Sets b.negZ when a kid lies in a negative layer, carries one up through a non-stacking box or
   * one that lifts negatives, or holds one inside its inline content. inlineLayer marks fragmented
   * boxes with layered inline kids.
   */
  static void negZ(Box b) {
    b.inlineLayer = !b.frags.isEmpty() && layeredInline(b);
    b.negZ = false;
    for (Box kid : b.kids) {
      if (kid.kind == Box.Kind.ELEMENT
          && ((Stacking.z(kid) < 0 && Stacking.layered(kid))
              || kid.negZ && (!Stacking.root(kid) || Stacking.liftsNegatives(kid))
              || kid.inlineLevel() && !kid.atomicInline() && inlineNeg(kid))
          || kid.kind == Box.Kind.ANONYMOUS && kid.negZ) {
        b.negZ = true;
        return;
      }
    }
  }

  /**
   * Also sets negZ on each inline it visits; the search stops at the first hit.
   */
  private static boolean inlineNeg(Box b) {
    b.negZ = false;
    for (Box kid : b.kids) {
      if (kid.kind == Box.Kind.ELEMENT
          && ((Stacking.z(kid) < 0 && Stacking.layered(kid))
              || kid.inlineLevel() && !kid.atomicInline() && inlineNeg(kid))
          || kid.kind == Box.Kind.ANONYMOUS && kid.negZ) {
        b.negZ = true;
        return true;
      }
    }
    return false;
  }

  /**
   * The table's own positioned kids are skipped because layoutIn already handled them. Kids of
   * rows and row groups are placed against the nearest part that holds or catches them, or go on
   * the table's lists when that part is the table.
   */
  private void tablePartAbs(Box table, Box part, Box abs, Box fixed) {
    for (Box k : part.kids) {
      if (k.kind != Box.Kind.ELEMENT) continue;
      if (k.style.absolute) {
        if (part == table) continue;
        k.absPlaced = false;
        outOfFlow.staticPosition(part, k, false, space);
        Box cb = k.style.fixed ? fixed : abs;
        if (cb == table) addAbs(k);
        else placePart(cb, List.of(k));
      } else if (k.style.isRowGroup() || k.style.isTableRow())
        tablePartAbs(table, k, holdsParts(k) ? k : abs, catchesStyle(k.style) ? k : fixed);
    }
  }

  // Queues the positioned descendants of a clamped box that are not clamped away.
  void keepAbsOfClamped(Box b) {
    // Descent stops at boxes that take their own positioned descendants, so those are never queued
    // twice.
    for (Box k : b.kids) {
      if (k.kind == Box.Kind.ELEMENT && !k.style.isNone()) {
        if (k.style.absolute) {
          if (clamps.clampedAbs.contains(k)) continue;
          k.absPlaced = false;
          outOfFlow.staticPosition(b, k, false, space);
          List<Box> to = k.style.fixed ? fixedTo.peek() : waiting.peek();
          if (!to.contains(k)) to.add(k);
        } else if (!k.style.positioned && !k.style.transformed && !LineSplits.filtered(k.style))
          keepAbsOfClamped(k);
      }
    }
  }

  /**
   * Text, pass-through inline boxes and anonymous pairs do not lay themselves out.
   */
  static boolean ownsLayout(Box b) {
    return b.kind != Box.Kind.TEXT && !passThrough(b) && !b.anonPair;
  }

  static boolean passThrough(Box p) {
    return p.parent != null && (p.kindPassThrough || p.inlineLevel() && !p.atomicInline());
  }

  /**
   * The first kid that is neither a float nor absolutely positioned decides; no such kid means
   * false.
   */
  static boolean inlineContext(Box b) {
    for (Box kid : b.kids) {
      if (!Floats.is(kid) && (kid.kind != Box.Kind.ELEMENT || !kid.style.absolute)) return kid.inlineLevel();
    }
    return false;
  }

  // Line height, ascent and descent per style.
  private final Map<Style, float[]> vertical = new IdentityHashMap<>();

  boolean noXfer;

  /**
   * Cached per Style instance and cleared at the start of every pass. Ascent and descent are
   * rounded to whole units; normal line height comes from the font.
   */
  float[] vertical(Style s) {
    float[] v = vertical.get(s);
    if (v == null) {
      Font f = font(s);
      vertical.put(
          s,
          v =
              new float[] {
                s.lineHeightNormal ? m.normalLineHeight(f) : s.lineHeight,
                Math.round(m.ascent(f)),
                Math.round(m.descent(f))
              });
    }
    return v;
  }

  /**
   * Both names return the first cached entry.
   */
  float lineHeight(Style s) {
    return lhOf(s);
  }

  float lhOf(Style s) {
    return vertical(s)[0];
  }

  float asc(Style s) {
    return vertical(s)[1];
  }

  float desc(Style s) {
    return vertical(s)[2];
  }

  // The resolved alignment of an item in a flex or grid container.
  static Align.Pos align(Box container, Box item) {
    // Stretch becomes start for items sized by a ratio or a picture. normal becomes start for
    // auto-height images, canvases and natural-size SVG in a grid of the same flow. Baselines
    // apply only in row containers, and self and flow values resolve to flex start or end.
    Align.Pos a = FlexLayout.rawAlign(container, item).pos;
    if (a == Align.Pos.STRETCH
        && (ReplacedSizing.ratioAtStart(container, item)
            || ReplacedSizing.pictureAtStart(container, item))) return Align.Pos.FLEX_START;
    return switch (a) {
      case NORMAL ->
          container.style.isGrid()
                  && (item.isImage()
                      || item.canvasLike()
                      || ReplacedSizing.svgNatural(container, item))
                  && item.heightLen().isAuto()
                  && item.style.phys().flow == container.style.phys().flow
              ? Align.Pos.FLEX_START
              : Align.Pos.STRETCH;
      case BASELINE ->
          container.style.isRow() ? Align.Pos.BASELINE : Align.Pos.FLEX_START;
      case LAST_BASELINE -> container.style.isRow() ? Align.Pos.LAST_BASELINE : Align.Pos.FLEX_END;
      case START -> Align.Pos.FLEX_START;
      case SELF_START, SELF_END ->
          SelfAlign.resolve(a, container, item, false) == Align.Pos.START
              ? Align.Pos.FLEX_START
              : Align.Pos.FLEX_END;
      case FLOW_START ->
          LanesLayout.flowSwap(container, false) ? Align.Pos.FLEX_END : Align.Pos.FLEX_START;
      case FLOW_END ->
          LanesLayout.flowSwap(container, false) ? Align.Pos.FLEX_START : Align.Pos.FLEX_END;
      default -> a;
    };
  }

  /**
   * In a column flex container, a percent flex-basis counts as a percent height too.
   */
  static boolean pctKid(Box it) {
    for (Box k : it.kids) {
      if (k.kind != Box.Kind.ELEMENT) continue;
      if (k.heightLen().unit() == Length.Unit.PCT
          || k.minHeightLen().unit() == Length.Unit.PCT
          || k.maxHeightLen().unit() == Length.Unit.PCT) return true;
      if (it.style.isFlex() && !it.style.isRow() && k.style.get("flex-basis", "auto").endsWith("%"))
        return true;
    }
    return false;
  }

  // Auto margins on either cross side suppress stretch.
  static boolean stretches(Box b, Box it) {
    // The cross sides are top and bottom in a row container, left and right in a column.
    boolean row = b.style.isRow();
    return align(b, it) == Align.Pos.STRETCH
        && !it.style.margin[row ? TOP : LEFT].isAuto()
        && !it.style.margin[row ? BOTTOM : RIGHT].isAuto();
  }

  static Box fieldsetContent(Box b) {
    if (b.kind != Box.Kind.ELEMENT || b.style.fieldsetContent == null) return null;
    for (Box k : b.kids) if (k.generated && "::fieldset-content".equals(k.tag)) return k;
    return null;
  }

  // Whether b holds nothing but blank text, floats and phantom inlines
  // without horizontal padding, border or margin.
  boolean phantom(Box b, float cw) {
    // Recurses into plain inlines, skipping blank text and floats; a br or any inline with
    // horizontal padding, border or margin ends it.
    for (Box k : b.kids) {
      if (k.kind == Box.Kind.TEXT) {
        if (k.text == null || k.text.isBlank()) continue;
        return false;
      }
      if (Floats.is(k)) continue;
      if (k.kind == Box.Kind.ELEMENT
          && k.inlineLevel()
          && !k.atomicInline()
          && !k.tag.equals("br")
          && !k.style.absolute
          && k.pad(LEFT) == 0
          && k.pad(RIGHT) == 0
          && k.border(LEFT) == 0
          && k.border(RIGHT) == 0
          && margin(k, LEFT, cw) == 0
          && margin(k, RIGHT, cw) == 0
          && phantom(k, cw)) continue;
      return false;
    }
    return true;
  }

  /**
   * Only delegates to the style's font.
   */
  Font font(Style s) {
    return s.font();
  }

  /**
   * An unresolvable margin, such as auto, counts as 0. Trim checks run only once some style has
   * used margin-trim.
   */
  static float margin(Box b, int side, float cw) {
    if (Style.marginTrimUsed && trimmed(b, side)) return 0;
    return b.style.margin[side].resolveOr(cw, 0);
  }

  // Whether a margin-trim on an ancestor trims this side of b's margin.
  private static boolean trimmed(Box b, int side) {
    // Climbs from b through normal block parents. A parent's trim applies to b's own inline sides,
    // and to block sides of any box standing at its first or last edge. Block sides keep climbing
    // only through parents without padding or border on that edge that form no context.
    boolean through = throughBox(b);
    for (Box x = b; x.parent != null; x = x.parent) {
      Box p = x.parent;
      if (p.kind != Box.Kind.ELEMENT && p.kind != Box.Kind.ANONYMOUS) return false;
      Style ps = p.style;
      if (ps == null || ps.isFlex() || ps.isGrid()) return false;
      if (ps.multicol() && (x != b || !b.style.get(I_COLUMN_SPAN).equals("all"))) return false;
      boolean rtl = ps.rtl;
      boolean vertical = side == TOP || side == BOTTOM;
      boolean atStart =
          vertical && (side == TOP || through) && edgeChild(x, true);
      boolean atEnd =
          vertical && (side == BOTTOM || through) && edgeChild(x, false);
      String trim = ps.get(I_MARGIN_TRIM);
      if (!trim.equals("none")
          && (x == b || vertical)) {
        String all = " " + trim + " ";
        if (vertical) {
          if (((all.contains(" block-start ") || all.contains(" block "))
                  && atStart)
              || ((all.contains(" block-end ") || all.contains(" block "))
                  && atEnd)) return true;
        } else {
          // In left-to-right text the left side is inline-start; rtl flips it to inline-end.
          String edge = (side == LEFT) != rtl
              ? "inline-start"
              : "inline-end";
          if (all.contains(" " + edge + " ") || all.contains(" inline ")) return true;
        }
      }
      // Vertical sides keep climbing only through an edge without padding or border.
      if (!vertical || formsContext(p)
          || (!atStart || p.pad(TOP) + p.border(TOP) != 0)
              && (!atEnd || p.pad(BOTTOM) + p.border(BOTTOM) != 0)) return false;
    }
    return false;
  }

  private static boolean formsContext(Box p) {
    return Margins.formsContext(p);
  }

  // An empty, zero-height box without vertical padding or border that margins collapse through.
  private static boolean throughBox(Box k) {
    // A childless self-collapsing element lets margins collapse through it, so it trims from both
    // edges.
    return k.kind == Box.Kind.ELEMENT
        && k.kids.isEmpty()
        && selfCollapsingHeight(k)
        && k.pad(TOP) + k.pad(BOTTOM) + k.border(TOP) + k.border(BOTTOM) == 0
        && !Margins.formsContext(k);
  }

  /**
   * Walks from one end of the parent's kids, skipping blank text, floats, positioned or hidden
   * boxes, blank inlines and collapse-through boxes; x must come first.
   */
  private static boolean edgeChild(Box x, boolean first) {
    List<Box> kids = x.parent.kids;
    for (int i = first ? 0 : kids.size() - 1; i >= 0 && i < kids.size(); i += first ? 1 : -1) {
      Box k = kids.get(i);
      if (k == x) return true;
      if (k.kind == Box.Kind.TEXT
              ? k.text == null || k.text.isBlank()
              : Floats.is(k)
                  || k.style != null && (k.style.absolute || k.style.isNone()))
              continue;
      if (blankInline(k) || throughBox(k)) continue;
      return false;
    }
    return false;
  }

  /**
   * Under size containment a positive intrinsic height keeps an auto-height box from collapsing.
   * Otherwise a zero height, or an auto one with no keyword and min-height 0, counts as
   * collapsing.
   */
  private static boolean selfCollapsingHeight(Box k) {
    float h = k.heightLen().resolve(Float.NaN);
    if (Float.isNaN(h)
        && k.style.containSize
        && k.style.intrinsicH > 0) return false;
    return h == 0
        || Float.isNaN(h) && k.style.sizing[3] == null
            && k.minHeightLen().resolveOr(0, 0) == 0;
  }

  // The outer size minus the block margins that do not collapse through the parent.
  static float stretchFill(Box b, float outer) {
    // Margins that collapse through a parent with no context and no border or padding on that side
    // are not subtracted. Example: outer 500, top margin 20, parent padding-top 5 gives 480.
    Box p = b.parent;
    boolean open = p != null
        && p.style != null
        && !b.style.absolute
        && !Margins.formsContext(p);
    float top =
        open && p.border(TOP) + p.pad(TOP) == 0
            ? 0
            : margin(b, TOP, 0);
    float bottom =
        open && p.border(BOTTOM) + p.pad(BOTTOM) == 0
            ? 0
            : margin(b, BOTTOM, 0);
    return outer - top - bottom;
  }

  /**
   * Any keyword except stretch sizes by content.
   */
  static boolean isContentKeyword(Style.Sizing k) {
    return k != null && k.fit() != Style.Fit.STRETCH;
  }

  /**
   * Fieldset content takes the parent's height. A stretch keyword fills the parent minus margins,
   * then applies calc and min/max. Other keywords leave NaN, and a plain height resolves against
   * the parent and is clamped.
   */
  static float specH(Box b, float parentContentH) {
    if (b.generated && "::fieldset-content".equals(b.tag) && !Float.isNaN(parentContentH)) return parentContentH;
    Style.Sizing k = b.style.sizing[3];
    if (k != null) {
      if (k.fit() == Style.Fit.STRETCH && !Float.isNaN(parentContentH)) {
        float room = stretchFill(b, parentContentH);
        return clampH(
            b,
            Math.max(0, k.calc() == null ? room : k.apply(room - b.sizingExtra(k), parentContentH, b.sizingExtra(k))),
            minMaxBase(b, parentContentH));
      }
      return Float.NaN;
    }
    float h = b.heightLen().resolve(parentContentH);
    return Float.isNaN(h) ? Float.NaN : clampH(b, h, minMaxBase(b, parentContentH));
  }

  /**
   * Min/max heights of a ratio box are turned into widths. An auto-width box with a max height and
   * no min-width is also raised to its ratio minimum. The final width is clamped by min/max width
   * and is never below the insets unless box-sizing is content-box.
   */
  float clampW(Box b, float w, float cw) {
    // A box with an aspect ratio also takes the widths its min/max heights imply.
    if (!noXfer
        && b.kind == Box.Kind.ELEMENT
        && !Float.isNaN(ReplacedSizing.aspectOf(b))
        && (b.style.width.isAuto() || ReplacedSizing.hintWidth(b) || b.style.sizing[0] != null)) {
      intrinsic.unkept++;
      float base = b.style.absolute ? outOfFlow.absBase : space.pctH;
      float tmin = b.style.sizing[4] != null ? Float.NaN : b.minHeightLen().resolve(base);
      float tmax = b.style.sizing[5] != null ? Float.NaN : b.maxHeightLen().resolve(base);
      w = clamp(
          w,
          Float.isNaN(tmin) ? Float.NaN : ReplacedSizing.widthFromHeight(b, tmin),
          Float.isNaN(tmax) ? Float.NaN : ReplacedSizing.widthFromHeight(b, tmax));
      if (b.style.width.isAuto()
          && b.style.sizing[0] == null
          && b.style.minWidth.isAuto()
          && b.style.sizing[1] == null
          && !b.style.itemClips()
          && !Float.isNaN(tmax)
          && !ReplacedSizing.sizeContained(b)
          && (b.parent == null || !b.parent.style.isFlex())) w = Math.max(w, intrinsic.ratioMin(b));
    }
    return Math.max(clamp(w, minW(b, cw), maxW(b, cw)), b.style.contentBox ? 0 : b.insetXAt(cw));
  }

  /**
   * An auto min-width keyword gives NaN for flex items, and the ratio minimum for auto-width ratio
   * boxes that do not clip.
   */
  float minW(Box b, float cw) {
    Style.Sizing k = b.style.sizing[1];
    if (k != null && k.fit() == Style.Fit.AUTO) {
      return b.parent != null && b.parent.style.isFlex()
          ? Float.NaN
          : calcOr(
              b,
              k,
              !Float.isNaN(replaced.ratio(b)) && b.style.width.isAuto() && !b.style.itemClips()
                  ? intrinsic.ratioMin(b)
                  : b.sizingExtra(k),
              cw);
    }
    return k == null ? b.style.minWidth.resolve(cw) : keywordW(b, k, cw, cw - margin(b, LEFT, cw) - margin(b, RIGHT, cw));
  }

  /**
   * An auto max-width keyword means no limit.
   */
  float maxW(Box b, float cw) {
    Style.Sizing k = b.style.sizing[2];
    if (k != null && k.fit() == Style.Fit.AUTO) return Float.NaN;
    return k == null ? b.style.maxWidth.resolve(cw) : keywordW(b, k, cw, cw - margin(b, LEFT, cw) - margin(b, RIGHT, cw));
  }

  /**
   * Keywords are resolved against the available width, plain lengths against the containing width.
   */
  float widthOf(Box b, float cw, float avail) {
    Style.Sizing k = b.style.sizing[0];
    return k == null ? b.style.width.resolve(cw) : keywordW(b, k, cw, avail);
  }

  /**
   * Only width, min-width and max-width keywords without calc are checked.
   */
  static boolean stretchKeyword(Box b) {
    for (int i : new int[] {0, 1, 2}) {
      Style.Sizing k = b.style.sizing[i];
      if (k != null && k.fit() == Style.Fit.STRETCH && k.calc() == null) return true;
    }
    return false;
  }

  /**
   * When not NaN, it replaces avail for the stretch keyword.
   */
  float stretchRoom = Float.NaN;

  /**
   * Percent padding resolves against cw for the duration of the call; a calc keyword is then
   * applied to the basis.
   */
  private float keywordW(Box b, Style.Sizing k, float cw, float avail) {
    float[] kept = ownPadding(b, cw);
    try {
      float v = keywordBasis(b, k, cw, avail);
      return k.calc() == null ? v : calcOr(b, k, v, cw);
    } finally {
      ownPaddingOff(b, kept);
    }
  }

  // Resolves b's percent padding against cw while it is sized; returns the
  // previous values for ownPaddingOff, or null when nothing changed.
  float[] ownPadding(Box b, float cw) {
    // Nothing is touched for absolute boxes, unusable bases or boxes without percent padding.
    if (b.style.absolute || Float.isNaN(cw) || Float.isInfinite(cw) || !b.percentPadding()) return null;
    float[] kept =
        new float[] {b.padBase, b.maxWidth, b.minWidth, b.maxEpoch, b.minEpoch, b.padPass};
    b.padBase = cw;
    b.padPass = pass;
    b.minEpoch = -1;
    b.maxEpoch = -1;
    return kept;
  }

  /**
   * A null array means ownPadding changed nothing.
   */
  static void ownPaddingOff(Box b, float[] kept) {
    if (kept == null) return;
    b.padBase = kept[0];
    b.maxWidth = kept[1];
    b.minWidth = kept[2];
    b.maxEpoch = (int) kept[3];
    b.minEpoch = (int) kept[4];
    b.padPass = (int) kept[5];
  }

  /**
   * extra is removed before the calc and added back by apply; a NaN result falls back to v, and
   * the result is never negative.
   */
  static float calcOr(Box b, Style.Sizing k, float v, float base) {
    if (Float.isNaN(v)) return v;
    float extra = b.sizingExtra(k);
    float r = k.apply(v - extra, base, extra);
    return Float.isNaN(r) ? v : Math.max(0, r);
  }

  /**
   * A ratio box with a definite height takes its width from it. Flex items take max-content.
   * Blocks fill a finite avail, and other boxes shrink-to-fit between content min and content
   * width.
   */
  private float autoBasis(Box b, float cw, float avail) {
    float ratio = replaced.ratio(b);
    if (!Float.isNaN(ratio) && b.style.width.isAuto()) {
      float h = specH(b, space.pctH);
      if (!Float.isNaN(h)) return ReplacedSizing.widthFromHeight(b, h);
    }
    boolean flexItem = b.parent != null && b.parent.style.isFlex();
    if (flexItem) return intrinsic.maxContent(b);
    boolean block = !b.style.absolute && !Floats.is(b) && !b.inlineLevel();
    if (block && !Float.isNaN(avail) && !Float.isInfinite(avail)) return Math.max(0, avail);
    if (block) return intrinsic.maxContent(b);
    float mx = intrinsic.contentWidth(b);
    return Float.isNaN(avail) || Float.isInfinite(avail)
        ? mx
        : Math.min(mx, Math.max(Math.min(intrinsic.contentMin(b), mx), avail));
  }

  /**
   * Without a finite avail only min- and max-content are defined. fit-content uses its argument as
   * the room, or avail when there is none.
   */
  private float keywordBasis(Box b, Style.Sizing k, float cw, float avail) {
    if (k.fit() == Style.Fit.AUTO) return autoBasis(b, cw, avail);
    if (Float.isNaN(avail) || Float.isInfinite(avail)) {
      return switch (k.fit()) {
        case MIN -> intrinsic.minContent(b);
        case MAX -> intrinsic.maxContent(b);
        default -> Float.NaN;
      };
    }
    return switch (k.fit()) {
      case MIN -> Math.min(intrinsic.contentMin(b), intrinsic.contentWidth(b));
      case MAX -> intrinsic.contentWidth(b);
      case STRETCH -> Math.max(0, Float.isNaN(stretchRoom) ? avail : stretchRoom);
      case FIT -> {
        float room = k.arg() == null ? avail : k.arg().resolve(cw);
        float mx = intrinsic.contentWidth(b);
        yield Float.isNaN(room) ? mx : Math.min(mx, Math.max(Math.min(intrinsic.contentMin(b), mx), room));
      }
      case AUTO -> Float.NaN; // handled above
    };
  }

  // Grid items resolve percent min/max heights against their area.
  private static float minMaxBase(Box b, float parentContentH) {
    // Inside a grid, the area height is the base even when it is NaN.
    return b.parent != null && b.parent.style.isGrid() ? b.areaH : parentContentH;
  }

  /**
   * Clamps against the box's grid area height.
   */
  static float clampH(Box b, float h) {
    return clampH(b, h, b.areaH);
  }

  /**
   * The min is applied after the max, so it wins when they conflict, and the result never drops
   * below the vertical insets unless box-sizing is content-box.
   */
  static float clampH(Box b, float h, float pctBase) {
    return Math.max(
        clamp(
            h,
            b.minHeightLen().resolveMin(pctBase),
            b.maxHeightLen().resolve(pctBase)),
        b.style.contentBox ? 0 : b.insetYAt());
  }

  /**
   * Content-box sizes are returned as given.
   */
  static float floored(Box b, float v, float inset) {
    return b.style.contentBox ? v : Math.max(v, inset);
  }

  /**
   * NaN bounds are ignored and min is applied last. Example: v 50, min 100, max 80 gives 100; any
   * negative result becomes 0.
   */
  static float clamp(float v, float min, float max) {
    if (!Float.isNaN(max) && v > max) v = max;
    if (!Float.isNaN(min) && v < min) v = min;
    return Math.max(0, v);
  }
}
