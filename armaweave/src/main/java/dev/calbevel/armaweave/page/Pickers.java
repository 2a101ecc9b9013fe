/*
 * Decides which input types use structured pickers and normalizes their raw values to a canonical
 * form. sanitize matches each type's pattern, then checks ranges through the date, time, year and
 * inRange helpers. It uses java.time for month lengths and ISO week counts. Invalid values become
 * the cleared value, black for color and empty for the others. Placeholder hints and file-picker
 * labels complete the display side.
 */
package dev.calbevel.armaweave.page;

/**
 * Form controls whose value is a structured or bounded picker, and the normalization of their values.
 * Shape and range are enforced, leap years included; values that cannot exist (month 13, Feb 30,
 * week 54) are rejected.
 */
public final class Pickers {
    private Pickers() {}

    private static final java.util.Set<String> TYPES = java.util.Set.of(
        "file", "color", "date", "time", "datetime-local", "month", "week");

    private static final java.util.regex.Pattern COLOR = java.util.regex.Pattern.compile("#[0-9a-fA-F]{6}");
    /**
     * Years need at least four digits; upper bounds are left to year().
     */
    private static final java.util.regex.Pattern DATE = java.util.regex.Pattern.compile("(\\d{4,})-(\\d\\d)-(\\d\\d)");
    private static final java.util.regex.Pattern MONTH = java.util.regex.Pattern.compile("(\\d{4,})-(\\d\\d)");
    private static final java.util.regex.Pattern WEEK = java.util.regex.Pattern.compile("(\\d{4,})-W(\\d\\d)");
    /**
     * Hours and minutes are required; seconds and a 1 to 3 digit fraction are optional, so
     * "09:30", "09:30:15" and "09:30:15.250" all match.
     */
    private static final java.util.regex.Pattern TIME = java.util.regex.Pattern.compile("(\\d\\d):(\\d\\d)(?::(\\d\\d)(?:\\.\\d{1,3})?)?");

    /** True for the controls whose displayed value is a normalized structured draft. */
    public static boolean isPickerType(String type) { return TYPES.contains(type); }

    /** Normalize one structured value to the canonical grammar; invalid entries fall back to the cleared value. */
    public static String sanitize(String type, String raw) {
        // A null value gets the same cleared value an invalid one would.
        if (raw == null) return type.equals("color") ? "#000000" : "";
        String v = raw.strip();
        switch (type) {
            // A match is lowercased, so "#ABCDEF" becomes "#abcdef"; short forms such as "#abc"
            // fall back to black.
            case "color": return COLOR.matcher(v).matches() ? v.toLowerCase(java.util.Locale.ROOT) : "#000000";
            case "date": return date(v) ? v : "";
            case "month": { var m = MONTH.matcher(v); return m.matches() && inRange(m.group(2), 1, 12)
                && year(m.group(1)) ? v : ""; }
            case "week": {
                var m = WEEK.matcher(v);
                if (!m.matches() || !year(m.group(1))) return "";
                // 53 exists only in long ISO years — count them instead of guessing.
                int weeks = java.time.LocalDate.of((int)Math.min(Long.parseLong(m.group(1)), 999999999L), 12, 28)
                    .get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR);
                int w = Integer.parseInt(m.group(2));
                return w >= 1 && w <= weeks ? v : "";
            }
            case "time": return time(v) ? v : "";
            case "datetime-local": {
                // Either 'T' or a space separates date from time, and the output always uses 'T':
                // "2024-02-29 13:05" becomes "2024-02-29T13:05".
                int t = v.indexOf('T'); if (t < 0) t = v.indexOf(' ');
                return t >= 0 && date(v.substring(0, t)) && time(v.substring(t + 1))
                    ? v.substring(0, t) + "T" + v.substring(t + 1) : "";
            }
        }
        // Types with no case here, including "file", pass through stripped only.
        return v;                // other types keep the stripped value
    }

    /** The value's format, for an empty field's placeholder; "" for the rest. */
    public static String hint(String type) {
        return switch (type) {
            case "date" -> "yyyy-mm-dd";
            case "time" -> "--:--";
            case "month" -> "yyyy-mm";
            case "week" -> "yyyy-Www";
            case "datetime-local" -> "yyyy-mm-ddT--:--";
            default -> "";
        };
    }

    /** True when a draft is a real calendar date. */
    private static boolean date(String v) {
        var m = DATE.matcher(v);
        if (!m.matches() || !year(m.group(1)) || !inRange(m.group(2), 1, 12)) return false;
        long y = Long.parseLong(m.group(1));
        int mo = Integer.parseInt(m.group(2)), d = Integer.parseInt(m.group(3));
        // YearMonth accounts for leap years: "2024-02-29" passes, while "2023-02-29" fails because
        // February 2023 has 28 days.
        return d >= 1 && d <= java.time.YearMonth.of((int)Math.min(y, 999999999L), mo).lengthOfMonth();
    }

    private static boolean time(String v) {
        var m = TIME.matcher(v);
        return m.matches() && inRange(m.group(1), 0, 23) && inRange(m.group(2), 0, 59)
            && (m.group(3) == null || inRange(m.group(3), 0, 59));
    }

    /** A positive year of at most nine digits, so parsing it cannot overflow. */
    private static boolean year(String y) { return y.length() <= 9 && Long.parseLong(y) > 0; }

    private static boolean inRange(String n, int lo, int hi) {
        // Callers pass two-digit groups, so parseInt here cannot overflow.
        int v = Integer.parseInt(n); return v >= lo && v <= hi;
    }

    /** Labels for file-picker controls. */
    public static final String CHOOSE = "Choose File";
    public static final String NONE = "No file chosen";

    /** What a committed choice leaves in the model: one name bare, several counted. */
    public static String fileLabel(java.util.List<String> names) {
        // No names gives "", one gives that name, and three give "3 files".
        return names.isEmpty() ? "" : names.size() == 1 ? names.get(0) : names.size() + " files";
    }
}
