/*
 * Parses a UTF-8 tab-separated table into a header map and rows whose cells are fetched by column
 * name. parse splits on newlines, strips a trailing CR and skips blank lines. It takes the first
 * non-blank line as the header and checks the required columns. Every later line becomes a Row
 * carrying its one-based line number for errors, and list splits a semicolon list inside one cell.
 */
package com.callaza.soundstage.core.acoustics.data;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A clause file's table: tab separators, the first non-blank line the header, names matched to cells
 * rather than positions. CRLF line endings and semicolon lists inside one cell are handled here.
 */
final class Tsv {

  final String file;

  private final Map<String, Integer> columns = new HashMap<>();
  final List<Row> rows = new ArrayList<>();

  private Tsv(String file) {
    this.file = file;
  }

  /**
   * Line numbers count every line, blank ones included, so they match an editor. Each row must
   * have as many cells as the header has names, and a file without a non-blank line fails as
   * empty.
   */
  static Tsv parse(String file, byte[] bytes, String... required) {
    Tsv    t    = new Tsv(file);
    String text = new String(bytes, StandardCharsets.UTF_8);
    int    header = -1;
    String[] lines = text.split("\n", -1);
    for (int i = 0; i < lines.length; i++) {
      String line = stripCr(lines[i]);
      if (line.isBlank()) continue;
      String[] cells = cells(line);
      if (header < 0) {
        header = i;
        // Header names are trimmed, and the map gives each name its cell position.
        for (int c = 0; c < cells.length; c++) t.columns.put(cells[c].trim(), c);
        for (String name : required) {
          if (!t.columns.containsKey(name)) throw new DataException(file, i + 1, "no column " + name);
        }
        continue;
      }
      if (cells.length != t.columns.size()) {
        throw new DataException(file, i + 1, cells.length + " cells, the header has " + t.columns.size());
      }
      t.rows.add(t.new Row(i + 1, cells));
    }
    if (header < 0) throw new DataException(file, 0, "empty");
    return t;
  }

  private static String stripCr(String line) {
    return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
  }

  /** Tab separated, and a doubled tab is an empty cell rather than a collapse. */
  private static String[] cells(String line) {
    List<String> out = new ArrayList<>();
    int from = 0;
    for (int tab = line.indexOf('\t'); tab >= 0; tab = line.indexOf('\t', from)) {
      out.add(line.substring(from, tab));
      from = tab + 1;
    }
    out.add(line.substring(from));
    return out.toArray(new String[0]);
  }

  /**
   * An inner class, so each row reads its enclosing table's column map and file name.
   */
  final class Row {
    final int line;
    private final String[] cells;

    private Row(int line, String[] cells) {
      this.line = line;
      this.cells = cells;
    }

    /**
     * Returns the trimmed cell under the named column.
     */
    String text(String column) {
      return cells[columns.get(column)].trim();
    }

    DataException error(String message) {
      return new DataException(file, line, message);
    }
  }

  /** A semicolon-separated cell: "-" and the empty cell are both the empty list. */
  static String[] list(String cell) {
    // Items are trimmed, so "1; 2 ;3" gives 1, 2, 3, and "a;" gives a and an empty item.
    if (cell.equals("-") || cell.isEmpty()) return new String[0];
    List<String> out = new ArrayList<>();
    int from = 0;
    for (int at = cell.indexOf(';'); at >= 0; at = cell.indexOf(';', from)) {
      out.add(cell.substring(from, at).trim());
      from = at + 1;
    }
    out.add(cell.substring(from).trim());
    return out.toArray(new String[0]);
  }
}
