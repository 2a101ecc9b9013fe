/*
 * Indexes a Tsv table's rows by their "key" column, in sheet order, and checks keys and units once
 * at construction. Every typed getter goes through list. list parses the "value" column with
 * AcousticsLoader.parse, checks the item count and the range, and marks the key as read. finish
 * must come after all reads, because it compares the read set against every row.
 */
package com.callaza.soundstage.core.acoustics.data;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A sheet read value by value. Every value is asked for by its key, and the
 * constructor refuses a row with no unit or a key used twice, so the sheet says
 * what it means to whoever opens it; finish() turns away any row the reader never
 * asked for, so a value added to the sheet cannot be ignored quietly.
 */
final class Values {
    private final Tsv table;
    private final Map<String, Tsv.Row> rows = new LinkedHashMap<>();
    private final Set<String> read = new HashSet<>();

    Values(Tsv table) {
        this.table = table;
        for (Tsv.Row row : table.rows) {
            String key = row.text("key");
            // The empty check runs first, so an empty key is never stored. For a non-empty key,
            // put returns the earlier row when the key was already present, so a duplicate is
            // caught in the same step that stores it.
            if (key.isEmpty() || rows.put(key, row) != null)
                throw row.error("key '" + key + "' is empty or repeated");
            if (row.text("unit").isEmpty())
                throw row.error(key + " has no unit");
        }
    }

    /** A value between two stated limits. */
    double number(String key, double min, double max) {
        // The count of one makes a row holding two items an error rather than quietly using its
        // first item.
        return list(key, 1, min, max)[0];
    }

    /** A strictly positive value under a stated limit. */
    double positive(String key, double max) {
        double v = number(key, 0, max);
        // number already allowed 0, so this rejects exactly 0; NaN never gets this far, because
        // list refuses it.
        if (!(v > 0))
            throw error(key, "is " + v + ", not above 0");
        return v;
    }

    /** A value under a limit given by another row of the sheet. */
    double below(String key, double min, double limit, String limitKey) {
        double v = number(key, min, limit);
        // number accepts the limit itself, so this check is what turns away v equal to limit.
        if (!(v < limit))
            throw error(key, "is " + v + ", not under " + limitKey + " " + limit);
        return v;
    }

    /** A whole number between two stated limits. */
    int whole(String key, int min, int max) {
        double v = number(key, min, max);
        // Math.rint gives the nearest whole number, so 3.0 passes and 3.5 fails; the range check
        // above keeps the cast within int.
        if (v != Math.rint(v))
            throw error(key, "is " + v + ", not a whole number");
        return (int) v;
    }

    /** A list of values that may only rise. */
    double[] ascending(String key, int count, double min, double max) {
        double[] v = list(key, count, min, max);
        // The order must rise strictly: 100, 100, 200 fails at its second item.
        for (int i = 1; i < count; i++)
            if (!(v[i] > v[i - 1]))
                throw error(key, "is not in ascending order");
        return v;
    }

    /**
     * count does not add the key to the read set, so a row that is only counted still fails finish
     * unless some getter reads it.
     */
    int count(String key) {
        Tsv.Row row = rows.get(key);
        if (row == null)
            throw new DataException(table.file, 0, "no row for " + key);
        return Tsv.list(row.text("value")).length;
    }

    double[] list(String key, int count, double min, double max) {
        Tsv.Row row = rows.get(key);
        if (row == null)
            throw new DataException(table.file, 0, "no row for " + key);
        read.add(key);
        String[] items = Tsv.list(row.text("value"));
        if (items.length != count)
            throw row.error(key + " has " + items.length + " values, not " + count);
        double[] out = new double[count];
        for (int i = 0; i < count; i++) {
            double v = AcousticsLoader.parse(items[i]);
            // Written as negated comparisons so that NaN, which fails every comparison, is refused
            // along with out-of-range values.
            if (!(v >= min) || !(v <= max))
                throw row.error(key + " is " + items[i] + ", outside [" + min + ", " + max
                        + "] " + row.text("unit"));
            out[i] = v;
        }
        return out;
    }

    /** An error that says which value it meant. */
    DataException error(String key, String message) {
        Tsv.Row row = rows.get(key);
        return row != null ? row.error(key + " " + message)
                : new DataException(table.file, 0, key + " " + message);
    }

    /** Turn away any row that was never read. */
    void finish() {
        // Rows are walked in sheet order, so the error names the first unread row.
        for (Map.Entry<String, Tsv.Row> e : rows.entrySet())
            if (!read.contains(e.getKey()))
                throw e.getValue().error("unknown key " + e.getKey());
    }
}
