/*
 * Resolves viewport, container and font-relative units. A tree-level context holds the viewport
 * size, the font resolver and the read counters, and each element view made by forElement points
 * back to it through base. Per-element state such as family, line heights, writing-mode flags and
 * container bases stays on the view. Every read bumps a counter on base, so callers can detect
 * through uses() or viewportUses() whether a result depended on the viewport, fonts or containers.
 */
package dev.calbevel.armaweave.css;

import dev.calbevel.armaweave.text.XHeight;

/**
 * What relative units resolve against: the viewport, container bases and font
 * metrics. Element contexts share their tree's viewport, font resolver and use
 * counts.
 *
 * <p>Font ratios fall back to fixed values when no metrics have been supplied.
 */
public final class UnitContext {

  /** An empty context, for code paths that have none to offer. */
  public static final UnitContext NONE = new UnitContext();

  /** A context measured against a viewport. */
  public static UnitContext view(float width, float height) {
    UnitContext u = new UnitContext();
    u.viewport(width, height);
    return u;
  }

  /** A context carrying only container bases; null bases give {@link #NONE}. */
  public static UnitContext containers(float[] bases) {
    if (bases == null) return NONE;
    UnitContext u = new UnitContext();
    // The array is stored as given, not copied.
    u.container = bases;
    return u;
  }

  /** A context with container bases and the given line-height and root line-height. */
  public static UnitContext lines(float[] bases, float[] lines) {
    if (lines == null) return containers(bases);
    UnitContext u = new UnitContext();
    u.container = bases;
    // Only the line heights matter here, so the face is left empty at weight 400, not italic.
    u.element("", 400, false, lines[0], lines[1], "");
    return u;
  }

  /** Supplies font metric ratios, as multipliers of font-size, for a face. */
  public interface FontUnits {
    float[] ratios(String family, int weight, boolean italic, int want);
  }

  /** Ratios used when no font metrics are available. */
  private static final float[] FALLBACK = {0.5f, 0.5f, 0.7f, 1f};

  /** Child contexts share their tree's counts and measurements through this. */
  private final UnitContext base;
  private float width;
  private float height;
  private FontUnits fonts;
  private float[] container;

  private String family = "";
  private String rootFamily = "";
  private int weight = 400;
  private boolean italic;
  private float lineHeight;
  private float rootLineHeight;

  /** Whether the root writing mode is vertical: container axes swap with it. */
  private boolean rootVertical;

  /** Whether this element's writing mode is vertical: inline and block viewport axes swap with it. */
  private boolean vertical;
  private boolean upright;

  /** Counts of measurements read. */
  private int viewportUses;
  private int fontUses;

  private int containerUses;

  public UnitContext() {
    // A context built directly is its own tree context.
    this.base = this;
  }

  /** A node's view sharing the given tree context. */
  private UnitContext(UnitContext base) {
    this.base = base;
  }

  /** A node's view of the same tree. */
  public UnitContext forElement(String family, int weight, boolean italic,
        float lineHeight, float rootLineHeight, String rootFamily,
        boolean rootVertical, boolean vertical, boolean upright, float[] containers) {
    // The view shares base, so its reads count toward the tree totals and see later viewport or
    // font changes.
    UnitContext u = new UnitContext(base);
    u.container = containers;
    u.element(family, weight, italic, lineHeight, rootLineHeight, rootFamily);
    u.rootVertical = rootVertical;
    u.vertical = vertical;
    u.upright = upright;
    return u;
  }

  public void viewport(float width, float height) {
    // Writing through base means that calling this on any element view resizes the whole tree.
    base.width = width;
    base.height = height;
  }

  /** Sets the resolver font ratios are read from. */
  public void fonts(FontUnits fonts) {
    base.fonts = fonts;
  }

  /** How often this tree has read the viewport. */
  public int viewportUses() { return base.viewportUses; }

  /** How often this tree has read a font measurement. */
  public int fontUses() { return base.fontUses; }

  /** How often this tree has read a container base. */
  public int containerUses() { return base.containerUses; }

  /** Font and viewport uses packed into one number. */
  long uses() {
    // Font uses go in the high 32 bits and viewport uses in the low 32 bits: 2 and 5 pack to
    // 0x0000000200000005.
    return (long) base.fontUses << 32 | base.viewportUses & 0xFFFFFFFFL;
  }

  /** The viewport size packed into one value. */
  public long viewportKey() {
    // The raw float bits are packed, so any change in either dimension changes the key.
    return (long) Float.floatToIntBits(base.width) << 32 | Float.floatToIntBits(base.height) & 0xFFFFFFFFL;
  }

  /** Swaps the container bases, returning the previous ones. */
  public float[] containerBases(float[] bases) {
    // This swaps only this view's bases, not the tree's.
    float[] previous = container;
    container = bases;
    return previous;
  }

  public void element(String family, int weight, boolean italic,
        float lineHeight, float rootLineHeight, String rootFamily) {
    this.rootFamily = rootFamily == null ? "" : rootFamily;
    this.family = family == null ? "" : family;
    this.weight = weight;
    this.italic = italic;
    this.lineHeight = lineHeight;
    this.rootLineHeight = rootLineHeight;
  }

  public void rootVertical(boolean on) { rootVertical = on; }

  public void vertical(boolean on) { vertical = on; }

  public void uprightCh(boolean on) { upright = on; }

  /** The current element's line-height. */
  float lineHeight() { return lineHeight; }

  float rootLineHeight() { return rootLineHeight; }

  /** axis: 0 width, 1 height, 2 inline, 3 block, 4 min, otherwise max. */
  float viewportPercent(float number, int axis) {
    base.viewportUses++;
    float w = base.width;
    float h = base.height;
    float of = switch (axis) {
      case 0 -> w;
      case 1 -> h;
      // A vertical writing mode swaps the inline and block axes.
      case 2 -> vertical ? h : w;
      case 3 -> vertical ? w : h;
      case 4 -> Math.min(w, h);
      default -> Math.max(w, h);
    };
    // For a 800x600 viewport, 50 on axis 4 gives 50 * 600 / 100 = 300.
    return number * of / 100f;
  }

  /** The container base for an axis, falling back to the viewport when none is set. */
  float containerBase(int axis) {
    float[] c = container;
    base.containerUses++;
    // A NaN entry or a missing axis counts as unset and falls back to the viewport, recording a
    // viewport use as well.
    if (c != null && axis < c.length && !Float.isNaN(c[axis])) return c[axis];
    base.viewportUses++;
    // Axes 2 and 3 map straight to width and height, while axes 0 and 1 swap when the root is
    // vertical, so axis 0 reads the height.
    int side = axis >= 2 ? axis - 2 : rootVertical ? 1 - axis : axis;
    return side == 0 ? base.width : base.height;
  }

  /** The font ratio at index for the given face, or NaN when unknown. */
  public float fontRatio(String family, int weight, boolean italic, int index) {
    base.fontUses++;
    float[] r = base.fonts == null ? null : base.fonts.ratios(family, weight, italic, 0);
    // This returns NaN when there is no resolver or the array is too short.
    return r != null && r.length > index ? r[index] : Float.NaN;
  }

  float ch(float size) {
    // Without the upright flag, ch uses font ratio index 1.
    if (!upright) return fontUnit(1, size, family, weight, italic);
    base.fontUses++;
    float[] r = base.fonts == null ? null : base.fonts.ratios(family, weight, italic, 48);
    // Upright ch reads slot 8 and defaults to 1, making ch equal the font size: 16 becomes 16.
    return (r != null && r.length >= 9 && !Float.isNaN(r[8]) ? r[8] : 1f) * size;
  }

  /** A font-relative length for the current element's face. */
  float fontUnit(int index, float size) {
    return fontUnit(index, size, family, weight, italic);
  }

  float rootFontUnit(int index, float size) {
    // The root face is always measured at weight 400 and not italic.
    return fontUnit(index, size, rootFamily, 400, false);
  }

  private float fontUnit(int i, float size, String family, int weight, boolean italic) {
    base.fontUses++;
    float[] r = base.fonts == null ? null
        : base.fonts.ratios(family, weight, italic, i == 1 ? 48 : i == 3 ? 27700 : 0);
    // The resolver's ratio is used only when the array has at least four entries, and a NaN slot
    // falls back to the fixed value, so index must be within 0..3.
    float ratio = r != null && r.length >= 4 && !Float.isNaN(r[i]) ? r[i] : FALLBACK[i];
    // Index 0 is adjusted through XHeight when the face supplies slot 9.
    if (i == 0 && r != null && r.length > 9 && !Float.isNaN(r[0])) {
      return XHeight.of(ratio * size, r[9] * size);
    }
    return ratio * size;
  }

}
