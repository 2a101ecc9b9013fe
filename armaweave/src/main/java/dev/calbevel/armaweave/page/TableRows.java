/*
 * Measures laid-out table rows: it finds groups of rows bound together by cells that reach below
 * their own row, and where a cell's fragment sits inside another box's fragment.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;

import java.util.ArrayList;
import java.util.List;

/**
 * reach is the larger of the row height and its lowest cell bottom. group adds following sibling
 * rows that start above the running end, so a row at y 0, height 20, with a cell ending at 50
 * pulls in a row at y 20 but stops at one at y 50. colFrags holds x, y, width and height for each
 * fragment; a cell without them counts as one fragment of its own size, and an out-of-range index
 * yields null.
 */
final class TableRows { private TableRows() { } private static final float EPS = .01f; static boolean row(Box b) { return b.kind != Box.Kind.TEXT && b.style != null && b.style.display == Display.TABLE_ROW; } static List<Box> cells(Box row) { List<Box> cells = new ArrayList<>(); for (Box k : row.kids) if (Pagination.flowKid(k) && !Floats.is(k)) cells.add(k); return cells; } static List<Box> group(Box row) { float e = row.y + reach(row); if (e <= row.y + row.h + EPS) return List.of(row); List<Box> out = new ArrayList<>(); out.add(row); List<Box> kids = row.parent.kids; for (int i = kids.indexOf(row) + 1; i < kids.size(); i++) { Box r = kids.get(i); if (!row(r)) continue; if (r.y >= e - EPS) break; out.add(r); e = Math.max(e, r.y + reach(r)); } return out; } static float end(List<Box> group) { Box first = group.get(0); float e = 0; for (Box r : group) e = Math.max(e, r.y - first.y + reach(r)); return e; } static float reach(Box row) { float e = row.h; for (Box c : row.kids) if (Pagination.flowKid(c)) e = Math.max(e, c.y + c.h); return e; } static float[] cellIn(Box b, int i, Box cell) { float[] bF = b.colFrags, cF = cell.colFrags; int idx = b.fragAt + i - (cF != null ? cell.fragAt : cell.parent.fragAt); if (idx < 0 || idx >= (cF == null ? 1 : cF.length / 4)) return null; float[] cellOrigin = origin(cell); float[] boxOrigin = origin(b); float cx = cF == null ? 0 : cF[idx * 4], cy = cF == null ? 0 : cF[idx * 4 + 1]; return new float[] { cellOrigin[0] + cx - boxOrigin[0] - bF[i * 4], cellOrigin[1] + cy - boxOrigin[1] - bF[i * 4 + 1], cF == null ? cell.w : cF[idx * 4 + 2], cF == null ? cell.h : cF[idx * 4 + 3] }; } private static float[] origin(Box part) { float x = 0, y = 0; for (Box k = part; k != null && !k.style.isTable(); k = k.parent) { x += k.x; y += k.y; } return new float[] { x, y }; } static Box lastRow(Box row, float y) { for (Box r : row.parent.kids) if (r.style != null && r.style.display == Display.TABLE_ROW && Math.abs(r.y + r.h - y) <= EPS) return r; return null; } }
