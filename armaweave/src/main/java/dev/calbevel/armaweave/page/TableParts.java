/*
 * Rebuilds the child lists of table boxes so that every child fits its parent. Runs of children
 * that don't fit are wrapped in anonymous rows and cells. Table parts found outside a table are
 * wrapped in an anonymous table. strayParts finds those stray runs and hands each one to
 * wrapTable, which then calls tableParts on the new table; tableParts flushes its runs into
 * anonymous rows and recurses into each of them. Both passes collect into a fresh list, then clear
 * and re-add every kid, and the anon counter numbers each anonymous box made under one parent.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * In tableParts, non-fitting kids of a column group are dropped, as is unpreserved blank text that
 * would start a run. Preserved blank text is dropped only when both neighbours fit or are absent,
 * which is why partAt holds the current index for betweenParts. In a row, flushParts trims
 * trailing unpreserved blank text but keeps at least one kid before building the cell. In
 * strayParts, unpreserved blank text between two stray parts is skipped, so for kids row, space,
 * row, "x" both rows share one anonymous table and "x" follows it.
 */
final class TableParts { private final BoxBuilder builder; private int partAt; TableParts(BoxBuilder builder) { this.builder = builder; } private boolean betweenParts(Box box) { Box before = partAt > 0 ? box.kids.get(partAt - 1) : null; Box after = partAt + 1 < box.kids.size() ? box.kids.get(partAt + 1) : null; return (before == null || BoxBuilder.fitsIn(box, before)) && (after == null || BoxBuilder.fitsIn(box, after)); } void tableParts(Box box) { boolean cols = box.style.isColumnGroup(), isRow = box.style.isTableRow(); List<Box> out = new ArrayList<>(), run = new ArrayList<>(); int anon = 0; boolean cellRun = false; for (int ki = 0; ki < box.kids.size(); ki++) { Box kid = box.kids.get(ki); partAt = ki; if (BoxBuilder.fitsIn(box, kid)) { anon = flushParts(box, run, out, anon, cellRun); out.add(kid); } else if (!cols && !(kid.kind == Box.Kind.TEXT && kid.text.isBlank() && (kid.style.preserves() ? betweenParts(box) : (run.isEmpty() || cellRun)))) { boolean cell = (kid.kind != Box.Kind.TEXT && kid.style.isTableCell()); if (isRow && !run.isEmpty() && cell != cellRun) anon = flushParts(box, run, out, anon, cellRun); cellRun = cell && !isRow; run.add(kid); } } flushParts(box, run, out, anon, cellRun); box.kids.clear(); for (Box kid : out) box.add(kid); } private int flushParts(Box parent, List<Box> run, List<Box> out, int anon, boolean cells) { if (run.isEmpty()) return anon; boolean row = parent.style.isTableRow(); Box cell = null; if (!row) { Box r = builder.anonymous(parent, "#anon-row", anon++); for (Box kid : run) r.add(kid); tableParts(r); out.add(r); run.clear(); return anon; } if (!cells) { while (run.size() > 1 && run.get(run.size() - 1).kind == Box.Kind.TEXT && run.get(run.size() - 1).text.isBlank() && !run.get(run.size() - 1).style.preserves()) run.remove(run.size() - 1); cell = builder.anonymous(parent, "#anon-cell", anon++); for (Box kid : run) cell.add(kid); builder.boxFixup.normalize(cell); } if (row) out.add(cell); else { Box r = builder.anonymous(parent, "#anon-row", anon++); if (cells) for (Box kid : run) r.add(kid); else r.add(cell); out.add(r); } run.clear(); return anon; } private static boolean stray(Style style) { return style.isTablePart() || style.display == Display.TABLE_CAPTION; } void strayParts(Box box) { boolean any = false; for (Box kid : box.kids) any |= kid.kind != Box.Kind.TEXT && stray(kid.style) && !kid.style.absolute; if (!any) return; List<Box> out = new ArrayList<>(), run = new ArrayList<>(); int anon = 0; for (int ki = 0; ki < box.kids.size(); ki++) { Box kid = box.kids.get(ki); if (kid.kind != Box.Kind.TEXT && stray(kid.style) && !kid.style.absolute) run.add(kid); else { if (!run.isEmpty() && kid.kind == Box.Kind.TEXT && kid.text.isBlank() && !kid.style.preserves()) { Box next = ki + 1 < box.kids.size() ? box.kids.get(ki + 1) : null; if (next != null && next.kind != Box.Kind.TEXT && stray(next.style) && !next.style.absolute) continue; } anon = wrapTable(box, run, out, anon); out.add(kid); } } wrapTable(box, run, out, anon); box.kids.clear(); for (Box kid : out) box.add(kid); } private int wrapTable(Box parent, List<Box> run, List<Box> out, int anon) { if (run.isEmpty()) return anon; Box table = builder.anonymous(parent, "#anon-table", anon++); if (BoxBuilder.plainInline(parent) || parent.style.display == Display.RUN_IN || parent.style.rubyRole != null) table.setStyle(builder.anonStyle(table, parent.style, "display: inline-table")); for (Box kid : run) table.add(kid); tableParts(table); out.add(table); run.clear(); return anon; } }
