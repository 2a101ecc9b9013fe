/*
 * Blends two shape argument strings at fraction p. Each string is first split into tokens, and the
 * two token lists must have equal length. Tokens are then paired by position: numeric pairs go to
 * value(), which interpolates them, and keyword pairs must match exactly, ignoring case. The
 * output is rebuilt with single spaces and without spaces around parentheses and commas. Any
 * mismatch makes the whole mix null, and the caller must handle that case.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;

/// Pairwise mixing of two shape argument strings, token by token: corresponding tokens
/// must both be numeric (mixed as values) or be matching keywords; anything else yields null.
final class ShapeMix {
    private ShapeMix() {}

    static String mix(String a, String b, float p) {
        List<String> x = tokens(a), y = tokens(b);
        // Quoted text, unbalanced parentheses, a different token count or an empty value all make
        // the mix impossible.
        if (x == null || y == null || x.size() != y.size() || x.isEmpty()) return null;
        StringBuilder out = new StringBuilder(a.length() + 16);
        for (int i = 0; i < x.size(); i++) {
            String s = x.get(i), e = y.get(i);
            boolean ns = numeric(s), ne = numeric(e);
            // A number against a keyword, such as 10px against closest-side, cannot be blended.
            if (ns != ne) return null;
            // Matching keywords keep the spelling of the start side.
            String t = ns ? value(s, e, p) : (s.equalsIgnoreCase(e) ? s : null);
            if (t == null) return null;
            // Spacing: no space before ")" or ",", and none after a function-opening token ending
            // in "(". For example, the tokens "ellipse(", "10px", "20px", ")" come out as
            // "ellipse(10px 20px)".
            if (out.length() > 0 && !t.equals(")") && !t.equals(",")
                    && out.charAt(out.length() - 1) != '(') out.append(' ');
            out.append(t);
        }
        return out.toString();
    }

    /// The argument tokens of a value in order, a nested calc() kept whole so
    /// its own commas stay inside it; null on quoted text or unbalanced parentheses.
    private static List<String> tokens(String v) {
        List<String> out = new ArrayList<>();
        int n = v.length(), depth = 0;
        for (int i = 0; i < n; ) {
            char c = v.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            // Quoted arguments are not mixable.
            if (c == '"' || c == '\'') return null;
            if (c == ',' || c == ')' || c == '/') {
                // A ")" with no open function is unbalanced.
                if (c == ')' && --depth < 0) return null;
                out.add(String.valueOf(c));
                i++;
                continue;
            }
            int j = i;
            while (j < n && !Character.isWhitespace(v.charAt(j)) && ",()/".indexOf(v.charAt(j)) < 0) j++;
            if (j < n && v.charAt(j) == '(') {
                String name = v.substring(i, j);
                // A calc-like function is kept as one token through its matching ")". Its inner
                // commas and spaces therefore never shift token positions between the two sides.
                if (Calc.isCalc(name + "()")) {
                    int close = close(v, j);
                    if (close < 0) return null;
                    out.add(v.substring(i, close + 1));
                    i = close + 1;
                    continue;
                }
                // Any other function becomes a "name(" token, and its arguments are tokenized like
                // the rest.
                out.add(v.substring(i, j + 1));
                depth++;
                i = j + 1;
                continue;
            }
            out.add(v.substring(i, j));
            i = j;
        }
        // An unclosed function leaves depth above zero.
        return depth == 0 ? out : null;
    }

    /**
     * Returns the index of the ")" that matches the "(" at open, counting nested pairs, or -1 if
     * it never closes.
     */
    static int close(String v, int open) {
        int depth = 0;
        for (int i = open; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '(') depth++;
            else if (c == ')' && --depth == 0) return i;
        }
        return -1;
    }

    private static boolean numeric(String t) {
        if (t.endsWith(")")) return Calc.isCalc(t); // a finished calc token carries its own shape
        // Optional sign, then a digit or a '.' followed by a digit.
        int i = t.charAt(0) != '+' && t.charAt(0) != '-' ? 0 : 1;
        if (i >= t.length()) return false;
        char c = t.charAt(i);
        return c >= '0' && c <= '9' || c == '.' && i + 1 < t.length() && Character.isDigit(t.charAt(i + 1));
    }

    /// Number-then-unit scan: optional sign, digits and '.', an optional exponent;
    /// returns the index where the unit begins.
    private static int unitAt(String t) {
        int i = 0;
        if (t.charAt(i) == '+' || t.charAt(i) == '-') i++;
        while (i < t.length() && (Character.isDigit(t.charAt(i)) || t.charAt(i) == '.')) i++;
        // An e or E counts as an exponent only when a digit follows, after an optional sign. So
        // "1e3px" splits as 1e3 and px, while "1em" keeps em as its unit.
        if (i + 1 < t.length() && (t.charAt(i) == 'e' || t.charAt(i) == 'E')) {
            int k = i + 1;
            if (t.charAt(k) == '+' || t.charAt(k) == '-') k++;
            if (k < t.length() && Character.isDigit(t.charAt(k))) {
                i = k;
                while (i < t.length() && Character.isDigit(t.charAt(i))) i++;
            }
        }
        return i;
    }

    private static String value(String s, String e, float p) {
        // A token ending in ")" is a calc() operand and has no number to parse, so it goes
        // straight to the calc() form.
        if (!s.endsWith(")") && !e.endsWith(")")) {
            int us = unitAt(s), ue = unitAt(e);
            String unitS = s.substring(us), unitE = e.substring(ue);
            float a = Float.parseFloat(s.substring(0, us)), b = Float.parseFloat(e.substring(0, ue));
            // For example, 0 and 10px at p = 0.5 become 0px and 10px, giving 0 + (10 - 0) * 0.5 =
            // 5 with unit px.
            if (unitS.isEmpty() && a == 0) unitS = unitE; // a unitless 0 takes the other side's unit
            if (unitE.isEmpty() && b == 0) unitE = unitS;
            // Units are compared ignoring case, and the start side's spelling is kept.
            if (unitS.equalsIgnoreCase(unitE))
                return Interpolate.fmt(a + (b - a) * p) + unitS;
        }
        // Mixed units or calc() operands: an additive combination left for calc() resolution.
        return "calc(" + s + " * " + Interpolate.fmt(1 - p) + " + " + e + " * " + Interpolate.fmt(p) + ")";
    }
}
