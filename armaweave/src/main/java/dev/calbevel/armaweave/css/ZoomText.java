/*
 * Rewrites CSS value text so that lengths follow a zoom factor. Each method first makes a cheap
 * substring test, then rebuilds only the matched spans; all other text is copied unchanged.
 */
package dev.calbevel.armaweave.css;

import java.util.regex.Pattern;

/// Scales the lengths written inside `path()` strings and the
/// translations of `matrix` and `matrix3d` by a zoom factor.
final class ZoomText {
    private ZoomText() {
    }

    /**
     * Group 1 captures the opening quote and group 2 the data up to the same quote character, so
     * only the quoted text is rewritten. An optional nonzero or evenodd rule before it is skipped.
     */
    private static final Pattern PATH_FN = java.util.regex.Pattern
        .compile("path\\(\\s*(?:(?:nonzero|evenodd)\\s*,\\s*)?(['\"])((?:(?!\\1).)*)\\1", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Single letters are commands. Numbers may carry a sign, a leading or trailing dot and a
     * lowercase e exponent. Commas and spaces match nothing, so they drop out of the rebuilt data.
     */
    private static final Pattern PATH_TOKEN = java.util.regex.Pattern.compile("[a-zA-Z]|[+-]?(?:\\d+\\.?\\d*|\\.\\d+)(?:e[+-]?\\d+)?");

    /// Scales the numbers of every `path()` string in `v` by `zoom`.
    /// Each number is multiplied except an arc's rotation and its two
    /// flags; the path data is rewritten as space-separated tokens. A
    /// value without `path(` is returned as it is.
    static String pathData(String v, float zoom) {
        if (v == null || !v.toLowerCase(java.util.Locale.ROOT).contains("path(")) {
            return v;
        }
        java.util.regex.Matcher m = PATH_FN.matcher(v);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            // This copies everything before the data, including "path(" and the opening quote.
            out.append(v, last, m.start(2));
            java.util.regex.Matcher t = PATH_TOKEN.matcher(m.group(2));
            char cmd = ' ';
            int n = 0;
            StringBuilder d = new StringBuilder();
            while (t.find()) {
                String tok = t.group();
                if (Character.isLetter(tok.charAt(0)) && tok.length() <= 1) {
                    cmd = tok.charAt(0);
                    // The count restarts at each command letter, so arc parameters are numbered
                    // from their own command.
                    n = 0;
                    d.append(tok).append(' ');
                } else {
                    boolean arc = cmd == 'a' || cmd == 'A';
                    // Taking n % 7 makes every further group of seven arc numbers start again at
                    // rx. For example, "A 5 5 30 0 1 40 50" at zoom 2 becomes "A 10.0 10.0 30.0
                    // 0.0 1.0 80.0 100.0".
                    int i = arc ? n % 7 : 0;
                    float x = Float.parseFloat(tok);
                    if (!arc || i == 0 || i == 1 || i == 5 || i == 6) {
                        x *= zoom;
                    }
                    d.append(x).append(' ');
                    n++;
                }
            }
            out.append(d.toString().trim());
            // Resuming at the end of group 2 keeps the closing quote and whatever follows it.
            last = m.end(2);
        }
        return out.append(v.substring(last)).toString();
    }

    /**
     * Because of [^()]*, a function whose arguments hold nested parentheses never matches and is
     * left as written.
     */
    private static final Pattern MATRIX_FN = java.util.regex.Pattern.compile("(matrix3d|matrix)\\(([^()]*)\\)");

    /// Scales the translation of every `matrix`/`matrix3d` in `v` by
    /// `zoom`: the last two arguments of `matrix` and arguments 12 to 14
    /// of `matrix3d`. A function with the wrong argument count or a
    /// translation that is not a plain number stays as written.
    static String matrices(String v, float zoom) {
        if (v == null || !v.contains("matrix")) {
            return v;
        }
        // quoteReplacement keeps any $ or backslash in the text from being read as a group
        // reference.
        return MATRIX_FN.matcher(v).replaceAll(m -> {
            String[] a = m.group(2).split(",");
            // For example, matrix(1,0,0,1,10,20) at zoom 2 becomes matrix(1,0,0,1,20.0,40.0). A
            // rewritten argument loses its surrounding spaces, while the other arguments keep
            // theirs.
            int[] at = m.group(1).equals("matrix") ? new int[]{4, 5} : new int[]{12, 13, 14};
            if (a.length != (at.length == 2 ? 6 : 16)) {
                return java.util.regex.Matcher.quoteReplacement(m.group());
            }
            for (int i : at) {
                String num = a[i].trim();
                if (!Numbers.isNumber(num)) {
                    return java.util.regex.Matcher.quoteReplacement(m.group());
                }
                a[i] = Float.toString(Float.parseFloat(num) * zoom);
            }
            return java.util.regex.Matcher.quoteReplacement(m.group(1) + "(" + String.join(",", a) + ")");
        });
    }
}
