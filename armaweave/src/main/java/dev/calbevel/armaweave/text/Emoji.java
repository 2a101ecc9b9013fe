/*
 * Maps a code point to its default presentation, using a range table read once from a class-path
 * resource when the class initialises. load turns each valid line into a start, end, presentation
 * triple packed into one flat int array. presentation binary-searches that array by range. A
 * missing resource yields an empty table, so every lookup returns NONE.
 */
package dev.calbevel.armaweave.text;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The emoji presentation table, loaded from {@code /armaweave/emoji.txt}: one {@code start end presentation} line per
 * range, start and end in hex, presentation {@code E} for emoji and anything else for text. Lines starting with
 * {@code #} are skipped. Lookups are a binary search over the ranges.
 */
final class Emoji {

    /** Presentations: not in the table, text by default, emoji by default. */
    static final int NONE = 0, TEXT = 1, EMOJI = 2;

    /** {@code start, end, presentation} triples in file order, searched as sorted and non-overlapping. */
    private static final int[] TABLE = load();

    private Emoji() {}

    private static int[] load() {
        var rows = new ArrayList<int[]>();
        try (var in = Emoji.class.getResourceAsStream("/armaweave/emoji.txt")) {
            if (in != null) {
                for (var line : new String(in.readAllBytes(), StandardCharsets.US_ASCII).split("\n")) {
                    var f = line.split(" ");
                    // A line with other than exactly three space-separated fields is skipped, and
                    // so is a comment line.
                    if (f.length != 3 || line.startsWith("#")) continue;
                    rows.add(new int[]{
                            Integer.parseInt(f[0], 16),
                            Integer.parseInt(f[1], 16),
                            f[2].equals("E") ? EMOJI : TEXT
                    });
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Rows are flattened so that row i sits at indices 3i, 3i+1 and 3i+2; two rows make a
        // six-int table.
        int[] table = new int[rows.size() * 3];
        for (int i = 0; i < rows.size(); i++) System.arraycopy(rows.get(i), 0, table, i * 3, 3);
        return table;
    }

    /** How {@code codePoint} is presented, or {@link #NONE} for anything not in the table. */
    static int presentation(int codePoint) {
        if (codePoint < 0x23) return NONE;
        int lo = 0, hi = TABLE.length / 3 - 1;
        while (lo <= hi) {
            // Each step compares against the middle range: past its end goes right, before its
            // start goes left, inside returns its presentation. With ranges 30-39 and 41-5A,
            // looking up 0x35 lands in the first range and returns its stored value.
            int mid = (lo + hi) >>> 1;
            if (TABLE[mid * 3 + 1] < codePoint) lo = mid + 1;
            else if (TABLE[mid * 3] > codePoint) hi = mid - 1;
            else return TABLE[mid * 3 + 2];
        }
        return NONE;
    }
}
