/*
 * Maps display keywords to constants and answers the box-generation questions layout asks of a
 * used display: whether it is inline-level and whether it is a table or an internal table part.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.Map;

/** {@code display}: the used display type of a box. */
public enum Display {
  NONE("none"),
  CONTENTS("contents"),
  BLOCK("block"),
  INLINE("inline"),
  INLINE_BLOCK("inline-block"),
  FLOW_ROOT("flow-root"),
  LIST_ITEM("list-item"),
  RUN_IN("run-in"),
  FLEX("flex"),
  INLINE_FLEX("inline-flex"),
  GRID("grid"),
  INLINE_GRID("inline-grid"),
  TABLE("table"),
  INLINE_TABLE("inline-table"),
  TABLE_CAPTION("table-caption"),
  TABLE_ROW("table-row"),
  TABLE_CELL("table-cell"),
  TABLE_ROW_GROUP("table-row-group"),
  TABLE_HEADER_GROUP("table-header-group"),
  TABLE_FOOTER_GROUP("table-footer-group"),
  TABLE_COLUMN("table-column"),
  TABLE_COLUMN_GROUP("table-column-group");

  private final String css;

  Display(String css) { this.css = css; }

  public String css() { return css; }

  /** The CSS form. */
  @Override
  public String toString() { return css; }

  private static final Map<String, Display> BY_NAME = new HashMap<>();

  static {
    for (Display e : values()) BY_NAME.put(e.css, e);
    // The two-keyword forms of the common values.
    BY_NAME.put("block flow", BLOCK);
    BY_NAME.put("inline flow", INLINE);
    BY_NAME.put("inline flow-root", INLINE_BLOCK);
    BY_NAME.put("block flow-root", FLOW_ROOT);
    BY_NAME.put("block flex", FLEX);
    BY_NAME.put("inline flex", INLINE_FLEX);
    BY_NAME.put("block grid", GRID);
    BY_NAME.put("inline grid", INLINE_GRID);
    BY_NAME.put("block table", TABLE);
    BY_NAME.put("inline table", INLINE_TABLE);
    BY_NAME.put("block flow list-item", LIST_ITEM);
    BY_NAME.put("list-item block", LIST_ITEM);
  }

  /** The display for a computed keyword, {@link #INLINE} (the initial value) for unknowns. */
  public static Display of(String name) {
    Display e = name == null ? null : BY_NAME.get(name.trim());
    return e != null ? e : INLINE;
  }

  /** Whether a box of this display sits in an inline formatting context. */
  public boolean inlineLevel() {
    return this == INLINE || this == INLINE_BLOCK || this == INLINE_FLEX || this == INLINE_GRID
        || this == INLINE_TABLE || this == RUN_IN;
  }

  /** Whether this is an internal table part (row, cell, group, column or caption). */
  public boolean tablePart() { return css.startsWith("table-"); }

  /** Whether this is a table box or one of its parts. */
  public boolean tableOrPart() { return this == TABLE || this == INLINE_TABLE || tablePart(); }
}
