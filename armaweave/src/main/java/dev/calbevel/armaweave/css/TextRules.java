/*
 * Normalises CSS text: it collapses white space inside quoted strings and around line breaks,
 * parses text-overflow and a character limit, applies Greek-aware upper and title casing, and
 * holds lookup data for halfwidth/fullwidth and small/full kana mappings. The break logic runs as
 * a chain: segmentBreaks finds a white-space run containing '\n', skips ignorable code points on
 * both sides, and asks breakRemoved. breakRemoved then uses the East Asian range tests, the
 * punctuation tests and cjWriting, in that order. Every member is static and the class holds only
 * constant tables, so calls need no order.
 */
package dev.calbevel.armaweave.css;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * Text rules for CSS text: white space and segment breaks, text-overflow values, case transforms and
 * halfwidth/fullwidth and kana mappings.
 */
public final class TextRules {

    /**
     * Seven signs paired by index with FULL_SIGNS; both strings have the same length, so an index
     * found in one selects its counterpart in the other.
     */
    static final String HALF_SIGNS = "¢£¬¯¦¥₩";

    static final String FULL_SIGNS = "￠￡￢￣￤￥￦";

    /**
     * Holds 49 characters, the same count as FULL_KANA, and each small form sits at the same index
     * as its full-size form there.
     */
    static final String SMALL_KANA = "ぁぃぅぇぉっゃゅょゎゕゖァィゥェォッャュョヮヵヶㇰㇱㇲㇳㇴㇵㇶㇷㇸㇹㇺㇻㇼㇽㇾㇿｧｨｩｪｫｬｭｮｯ";

    static final String FULL_KANA = "あいうえおつやゆよわかけアイウエオツヤユヨワカケクシストヌハヒフヘホムラリルレロｱｲｳｴｵﾔﾕﾖﾂ";

    /**
     * Returns -1 for the keyword "auto"; any other value goes to parsed.integer, which is passed
     * -1 as its second argument.
     */
    static int limitChars(Parsed parsed, String v) {
        return v.equals("auto") ? -1 : parsed.integer(v, -1);
    }

    /**
     * Each run of white space becomes one space, so "a \n\t b" gives "a b"; leading and trailing
     * runs also become one space rather than vanishing.
     */
    static String collapseString(String raw) {
        StringBuilder sb = new StringBuilder();
        int n = raw.length();
        for (int i = 0; i < n;) {
            char c = raw.charAt(i);
            if (!isStringSpace(c)) {
                sb.append(c);
                i++;
                continue;
            }
            int j = i;
            boolean brk = false;
            while (j < n && isStringSpace(raw.charAt(j))) {
                char d = raw.charAt(j);
                brk |= d != ' ' && d != '\t';
                j++;
            }
            // A run is dropped only if it holds a character other than space or tab and has a wide
            // character on both sides, so "漢\n字" gives "漢字" while "漢 字" keeps its space; i > 0 and
            // j < n keep edge runs.
            boolean gone = brk && i > 0 && j < n
                    && isWide(raw.codePointBefore(i)) && isWide(raw.codePointAt(j));
            if (!gone) {
                sb.append(' ');
            }
            i = j;
        }
        return sb.toString();
    }

    private static boolean isStringSpace(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == 0x0B
                || c == 0x85 || c == 0x2028 || c == 0x2029;
    }

    /**
     * Counts Han, Hiragana, Katakana and Bopomofo script letters, plus the three listed code-point
     * blocks whatever their script.
     */
    private static boolean isWide(int cp) {
        Character.UnicodeScript sc = Character.UnicodeScript.of(cp);
        return sc == Character.UnicodeScript.HAN || sc == Character.UnicodeScript.HIRAGANA
                || sc == Character.UnicodeScript.KATAKANA || sc == Character.UnicodeScript.BOPOMOFO
                || (cp >= 0x3000 && cp <= 0x303F) || (cp >= 0xFF01 && cp <= 0xFF60) || (cp >= 0xFFE0 && cp <= 0xFFE6);
    }

    /**
     * Reads at most two tokens, and anything after the second is ignored; for example `clip "x y"`
     * gives ["clip", "\"x y"].
     */
    static String[] textOverflow(String v) {
        List<String> out = new ArrayList<>();
        int i = 0;
        int n = v.length();
        while (i < n && out.size() < 2) {
            char c = v.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                int j = i + 1;
                while (j < n && v.charAt(j) != c) {
                    // A backslash skips the next character, so an escaped quote of the same kind
                    // does not end the string.
                    j += v.charAt(j) == '\\' ? 2 : 1;
                }
                // For an unterminated quote, j runs past the end; clamping it makes the substring
                // take the rest of the value.
                j = Math.min(j, n - 1);
                String raw = Content.unquote(v.substring(i, j + 1));
                // The leading '"' marks a string token so it cannot be confused with a keyword
                // such as "clip" or "ellipsis".
                out.add('"' + collapseString(raw));
                i = j + 1;
            } else {
                int j = i;
                while (j < n && !Character.isWhitespace(v.charAt(j))) {
                    j++;
                }
                out.add(v.substring(i, j));
                i = j;
            }
        }
        // An empty or all-blank value yields the single keyword "clip".
        return out.isEmpty() ? new String[]{"clip"} : out.toArray(new String[0]);
    }

    /**
     * Drops each space that directly touches a '\n'; neighbours are read from the input, so "a  \n
     * b" becomes "a \nb", and only the space next to the break goes.
     */
    static String spacesAroundBreaks(String s) {
        if (s.indexOf('\n') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Both neighbour checks are bounds-guarded, so a space at the very start or end is
            // tested on one side only.
            if (c == ' ' && ((i + 1 < s.length() && s.charAt(i + 1) == '\n') || (i > 0 && s.charAt(i - 1) == '\n'))) {
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    static String pastBidiControls(String s) {
        int first = -1;
        // This scan only decides the early return; strings with no bidi control come back as the
        // same instance.
        for (int i = 0; i < s.length() && first < 0; i++) {
            if (bidiControl(s.charAt(i))) {
                first = i;
            }
        }
        if (first < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        // Bidi controls neither set nor clear the flag, so a space, a control and a space give a
        // space and the control; a second space after a plain space is dropped too.
        boolean spaceBefore = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                if (spaceBefore) {
                    continue;
                }
                spaceBefore = true;
            } else if (!bidiControl(c)) {
                spaceBefore = false;
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Matches the embedding/override block, the isolate block and three single code points.
     */
    private static boolean bidiControl(char c) {
        return (c >= 0x202A && c <= 0x202E) || (c >= 0x2066 && c <= 0x2069)
                || c == 0x200E || c == 0x200F || c == 0x061C;
    }

    /**
     * Runs without '\n' become one space when collapseSpaces is set, or are kept verbatim
     * otherwise. A run with '\n' becomes one space or nothing, whatever collapseSpaces says:
     * "a\nb" gives "a b" and "中\n文" gives "中文".
     */
    static String segmentBreaks(String s, boolean collapseSpaces, Supplier<String> lang) {
        StringBuilder out = new StringBuilder(s.length());
        int n = s.length();
        for (int i = 0; i < n;) {
            char c = s.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != '\f') {
                out.append(c);
                i++;
                continue;
            }
            int j = i;
            boolean brk = false;
            while (j < n
                    && (s.charAt(j) == ' ' || s.charAt(j) == '\t' || s.charAt(j) == '\r' || s.charAt(j) == '\n'
                    || s.charAt(j) == '\f')) {
                if (s.charAt(j) == '\n') {
                    brk = true;
                }
                j++;
            }
            if (!brk) {
                out.append(collapseSpaces ? " " : s.substring(i, j));
            } else {
                // Walks back through the output, skipping ignorable code points, so a soft hyphen
                // or joiner before the break does not hide the real neighbour; -1 means nothing is
                // left.
                int before = out.length() == 0 ? -1 : out.codePointBefore(out.length());
                for (int k = out.length(); before >= 0 && ignorableBreak(before) && k > 0;) {
                    k = out.offsetByCodePoints(k, -1);
                    before = k == 0 ? -1 : out.codePointBefore(k);
                }
                // Same forward skip in the input; it starts at j, the first character after the
                // run.
                int after = j >= n ? -1 : s.codePointAt(j);
                for (int k = j; after >= 0 && ignorableBreak(after);) {
                    k += Character.charCount(after);
                    after = k >= n ? -1 : s.codePointAt(k);
                }
                // The unskipped neighbours are kept too, so breakRemoved can see a zero-width
                // space even when the skip has passed over it.
                int rawBefore = out.length() == 0 ? -1 : out.codePointBefore(out.length());
                int rawAfter = j >= n ? -1 : s.codePointAt(j);
                boolean remove = breakRemoved(before, after, rawBefore, rawAfter, lang);
                if (!remove) {
                    out.append(' ');
                }
            }
            i = j;
        }
        return out.toString();
    }

    public static boolean breakRemoved(int before, int after, int rawBefore, int rawAfter, Supplier<String> lang) {
        if (before < 0 || after < 0) {
            // Nothing on one side: the break is kept.
            return false;
        }
        // A zero-width space on either side removes the break.
        if (before == 0x200B || after == 0x200B || rawBefore == 0x200B || rawAfter == 0x200B) {
            return true;
        }
        // Between two East Asian characters the break is removed; otherwise only East Asian punctuation
        // in Chinese, Japanese or Yi text removes it.
        if (eastAsianBreak(before) && eastAsianBreak(after)) {
            return true;
        }
        // The language supplier is only called here, after the cheaper checks, and a null supplier
        // keeps the break.
        return lang != null && punctuationBreak(before, after) && cjWriting(lang.get());
    }

    /**
     * Returns true only when a '\n' appears before any character other than space, tab, CR or form
     * feed; an empty string gives false.
     */
    public static boolean opensWithBreak(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                return true;
            }
            if (c != ' ' && c != '\t' && c != '\r' && c != '\f') {
                return false;
            }
        }
        return false;
    }

    public static boolean ignorableBreak(int cp) {
        // Every listed value is at least 0x00AD, so this early return just saves the long
        // comparison for common text.
        if (cp < 0x00AD) {
            return false;
        }
        return cp == 0x00AD || cp == 0x034F || cp == 0x061C || cp == 0x115F || cp == 0x1160
                || cp == 0x17B4 || cp == 0x17B5 || (cp >= 0x180B && cp <= 0x180F)
                || (cp >= 0x200B && cp <= 0x200F) || (cp >= 0x202A && cp <= 0x202E)
                || (cp >= 0x2060 && cp <= 0x206F) || cp == 0x3164
                || (cp >= 0xFE00 && cp <= 0xFE0F) || cp == 0xFEFF || cp == 0xFFA0
                || (cp >= 0xFFF0 && cp <= 0xFFF8)
                || (cp >= 0x1BCA0 && cp <= 0x1BCA3) || (cp >= 0x1D173 && cp <= 0x1D17A)
                || (cp >= 0xE0000 && cp <= 0xE0FFF) || cp == 0x3099 || cp == 0x309A;
    }

    /**
     * True if either side is East Asian punctuation, or if an ambiguous mark sits next to an East
     * Asian character that is outside the two emoji blocks.
     */
    private static boolean punctuationBreak(int before, int after) {
        return eastAsianPunctuation(before) || eastAsianPunctuation(after)
                || (ambiguousMark(before) && eastAsianBreak(after) && !emoji(after))
                || (ambiguousMark(after) && eastAsianBreak(before) && !emoji(before));
    }

    /**
     * Two listed code points always count; any other character counts only if it lies in an East
     * Asian range and has a punctuation general category.
     */
    private static boolean eastAsianPunctuation(int cp) {
        return cp == 0xFF5E || cp == 0x3000 || (eastAsianBreak(cp) && punctuation(cp));
    }

    private static boolean punctuation(int cp) {
        int t = Character.getType(cp);
        return t == Character.CONNECTOR_PUNCTUATION || t == Character.DASH_PUNCTUATION
                || t == Character.START_PUNCTUATION || t == Character.END_PUNCTUATION
                || t == Character.INITIAL_QUOTE_PUNCTUATION || t == Character.FINAL_QUOTE_PUNCTUATION
                || t == Character.OTHER_PUNCTUATION;
    }

    /**
     * Characters in the emoji blocks always count. Others must lie between 0xA1 and 0x27BF, have a
     * punctuation or symbol category, and be in one of the listed sets.
     */
    private static boolean ambiguousMark(int cp) {
        if (emoji(cp)) {
            return true;
        }
        if (cp < 0xA1 || cp > 0x27BF) {
            return false;
        }
        int t = Character.getType(cp);
        boolean mark = punctuation(cp) || t == Character.MATH_SYMBOL || t == Character.CURRENCY_SYMBOL
                || t == Character.MODIFIER_SYMBOL || t == Character.OTHER_SYMBOL;
        return mark && (cp == 0xA1 || cp == 0xA4 || cp == 0xA7 || cp == 0xA8 || cp == 0xB0 || cp == 0xB1
                || cp == 0xB4 || (cp >= 0xB6 && cp <= 0xB8) || cp == 0xBF || cp == 0xD7 || cp == 0xF7
                || (cp >= 0x2010 && cp <= 0x203E) || (cp >= 0x2103 && cp <= 0x22FF)
                || (cp >= 0x2460 && cp <= 0x27BF));
    }

    private static boolean emoji(int cp) {
        return (cp >= 0x1F300 && cp <= 0x1F64F) || (cp >= 0x1F900 && cp <= 0x1F9FF);
    }

    /**
     * A four-character subtag right after the first dash is read as a script and decides the
     * result alone: "zh-Hant-TW" gives true and "zh-Latn" gives false. "ja-JP" has no such subtag,
     * so it falls back to the primary tag and gives true.
     */
    public static boolean cjWriting(String lang) {
        if (lang == null || lang.length() < 2) {
            return false;
        }
        int dash = lang.indexOf('-');
        // Only the first and fourth letters of the candidate subtag are checked, and it must end
        // the tag or be followed by '-'.
        if (dash > 0 && lang.length() >= dash + 5 && (lang.length() == dash + 5 || lang.charAt(dash + 5) == '-')
                && Character.isLetter(lang.charAt(dash + 1)) && Character.isLetter(lang.charAt(dash + 4))) {
            String script = lang.substring(dash + 1, dash + 5).toLowerCase(Locale.ROOT);
            return switch (script) {
                case "hani", "hans", "hant", "hira", "kana", "hrkt", "jpan", "bopo", "yiii" -> true;
                default -> false;
            };
        }
        String primary = (dash < 0 ? lang : lang.substring(0, dash)).toLowerCase(Locale.ROOT);
        return primary.equals("ja") || primary.equals("zh") || primary.equals("ii");
    }

    private static boolean eastAsianBreak(int cp) {
        // The exclusions are tested first and take priority, so 0x3131 gives false even though it
        // lies within 0x3041–0x33FF.
        if ((cp >= 0xAC00 && cp <= 0xD7FF) || (cp >= 0x1100 && cp <= 0x11FF)
                || (cp >= 0x3130 && cp <= 0x318F) || (cp >= 0xA960 && cp <= 0xA97F)
                || (cp >= 0xFFA0 && cp <= 0xFFDC)) {
            return false;
        }
        return (cp >= 0x2E80 && cp <= 0x303E) || (cp >= 0x3041 && cp <= 0x33FF)
                || (cp >= 0x3400 && cp <= 0x4DBF)
                || (cp >= 0x4E00 && cp <= 0x9FFF) || (cp >= 0xA000 && cp <= 0xA4CF)
                || (cp >= 0xF900 && cp <= 0xFAFF) || (cp >= 0xFE30 && cp <= 0xFE6F)
                || (cp >= 0xFF00 && cp <= 0xFF60) || (cp >= 0xFF61 && cp <= 0xFF9F)
                || (cp >= 0xFFE0 && cp <= 0xFFE6) || (cp >= 0xFFE8 && cp <= 0xFFEE)
                || (cp >= 0x20000 && cp <= 0x3FFFD) || (cp >= 0x1F300 && cp <= 0x1F64F)
                || (cp >= 0x1F900 && cp <= 0x1F9FF) || (cp >= 0x1B000 && cp <= 0x1B2FF);
    }

    /**
     * Expects text that is already uppercased. Words are maximal runs of letters and combining
     * marks U+0300–U+036F, and every other character is copied as it is.
     */
    static String greekUpper(String up) {
        StringBuilder out = new StringBuilder(up.length());
        int n = up.length();
        for (int i = 0; i < n;) {
            int j = i;
            while (j < n
                    && (Character.isLetter(up.charAt(j)) || (up.charAt(j) >= 0x0300 && up.charAt(j) <= 0x036F))) {
                j++;
            }
            if (j == i) {
                out.append(up.charAt(i++));
                continue;
            }
            String w = up.substring(i, j);
            i = j;
            // A lone eta with tonos keeps its accent; elsewhere tonos is dropped and becomes a dialytika
            // on a following iota or upsilon.
            if (w.equals("\u0397\u0301") || w.equals("\u0389")) {
                out.append('\u0389');
                continue;
            }
            boolean after = false;
            for (int k = 0; k < w.length(); k++) {
                char c = w.charAt(k);
                char base = switch (c) {
                    case '\u0386' -> '\u0391';
                    case '\u0388' -> '\u0395';
                    case '\u0389' -> '\u0397';
                    case '\u038a' -> '\u0399';
                    case '\u038c' -> '\u039f';
                    case '\u038e' -> '\u03a5';
                    case '\u038f' -> '\u03a9';
                    default -> c;
                };
                // A combining acute right after a combining diaeresis is dropped; an acute
                // elsewhere is copied and recombined by the final NFC.
                if (c == '\u0301' && k > 0 && w.charAt(k - 1) == '\u0308') {
                    continue;
                }
                if (after && (base == '\u0399' || base == '\u03a5')) {
                    base = base == '\u0399' ? '\u03aa' : '\u03ab';
                }
                after = c != base && (base == '\u0391' || base == '\u0395' || base == '\u039f' || base == '\u03a5');
                out.append(base);
            }
        }
        // NFC recombines any combining marks left in the output into precomposed characters where
        // possible.
        return Normalizer.normalize(out, Normalizer.Form.NFC);
    }

    /**
     * Characters with a distinct title mapping, or titlecase letters, are appended from
     * toTitleCase; others go through the uppercase path, so 'ß' uppercases to "SS" and is written
     * as "Ss".
     */
    static void title(StringBuilder out, int cp) {
        int t = Character.toTitleCase(cp);
        if (t == cp && Character.getType(cp) != Character.TITLECASE_LETTER) {
            // No distinct title form: uppercase it, keep the first capital and lowercase the rest, with a
            // later capital iota written as the combining ypogegrammeni.
            String up = new String(Character.toChars(cp)).toUpperCase(Locale.ROOT);
            boolean first = true;
            for (int i = 0; i < up.length();) {
                int u = up.codePointAt(i);
                i += Character.charCount(u);
                if (!Character.isUpperCase(u)) {
                    out.appendCodePoint(u);
                } else {
                    // Non-uppercase code points from the expansion are copied as they are and do
                    // not clear the first flag.
                    out.appendCodePoint(first ? u : (u == 0x0399 ? 0x0345 : Character.toLowerCase(u)));
                    first = false;
                }
            }
            return;
        }
        out.appendCodePoint(t);
    }

    /**
     * Returns true only for the fourteen listed code points.
     */
    static boolean midLetter(int cp) {
        return switch (cp) {
            case 0x2E, 0xB7, 0x387, 0x55F, 0x5F4, 0x2018, 0x2019, 0x2024, 0x2027,
                 0xFE13, 0xFE52, 0xFE55, 0xFF07, 0xFF0E -> true;
            default -> false;
        };
    }

    // Triples of first halfwidth code point, last halfwidth code point, fullwidth form of the first.
    private static final int[] NARROW = {
            0xFF61, 0xFF61, 0x3002, 0xFF62, 0xFF63, 0x300C, 0xFF64, 0xFF64, 0x3001, 0xFF65, 0xFF65, 0x30FB,
            0xFF66, 0xFF66, 0x30F2, 0xFF67, 0xFF67, 0x30A1, 0xFF68, 0xFF68, 0x30A3, 0xFF69, 0xFF69, 0x30A5,
            0xFF6A, 0xFF6A, 0x30A7, 0xFF6B, 0xFF6B, 0x30A9, 0xFF6C, 0xFF6C, 0x30E3, 0xFF6D, 0xFF6D, 0x30E5,
            0xFF6E, 0xFF6E, 0x30E7, 0xFF6F, 0xFF6F, 0x30C3, 0xFF70, 0xFF70, 0x30FC, 0xFF71, 0xFF71, 0x30A2,
            0xFF72, 0xFF72, 0x30A4, 0xFF73, 0xFF73, 0x30A6, 0xFF74, 0xFF74, 0x30A8, 0xFF75, 0xFF76, 0x30AA,
            0xFF77, 0xFF77, 0x30AD, 0xFF78, 0xFF78, 0x30AF, 0xFF79, 0xFF79, 0x30B1, 0xFF7A, 0xFF7A, 0x30B3,
            0xFF7B, 0xFF7B, 0x30B5, 0xFF7C, 0xFF7C, 0x30B7, 0xFF7D, 0xFF7D, 0x30B9, 0xFF7E, 0xFF7E, 0x30BB,
            0xFF7F, 0xFF7F, 0x30BD, 0xFF80, 0xFF80, 0x30BF, 0xFF81, 0xFF81, 0x30C1, 0xFF82, 0xFF82, 0x30C4,
            0xFF83, 0xFF83, 0x30C6, 0xFF84, 0xFF84, 0x30C8, 0xFF85, 0xFF8A, 0x30CA, 0xFF8B, 0xFF8B, 0x30D2,
            0xFF8C, 0xFF8C, 0x30D5, 0xFF8D, 0xFF8D, 0x30D8, 0xFF8E, 0xFF8E, 0x30DB, 0xFF8F, 0xFF93, 0x30DE,
            0xFF94, 0xFF94, 0x30E4, 0xFF95, 0xFF95, 0x30E6, 0xFF96, 0xFF9B, 0x30E8, 0xFF9C, 0xFF9C, 0x30EF,
            0xFF9D, 0xFF9D, 0x30F3, 0xFF9E, 0xFF9F, 0x3099,
            0xFFA0, 0xFFA0, 0x3164, 0xFFA1, 0xFFBE, 0x3131, 0xFFC2, 0xFFC7, 0x314F, 0xFFCA, 0xFFCF, 0x3155,
            0xFFD2, 0xFFD7, 0x315B, 0xFFDA, 0xFFDC, 0x3161, 0xFFE8, 0xFFE8, 0x2502, 0xFFE9, 0xFFEC, 0x2190,
            0xFFED, 0xFFED, 0x25A0, 0xFFEE, 0xFFEE, 0x25CB
    };

    static int narrowToWide(int cp) {
        for (int i = 0; i < NARROW.length; i += 3) {
            if (cp >= NARROW[i] && cp <= NARROW[i + 1]) {
                // The offset within the range is added to the fullwidth start: 0xFF76 lies in
                // 0xFF75–0xFF76, so it maps to 0x30AA + 1 = 0x30AB. The first matching triple
                // wins, and a code point matching none is returned unchanged.
                return NARROW[i + 2] + cp - NARROW[i];
            }
        }
        return cp;
    }

    private static final int[] SMALL_KANA_EXT_CP = {
            0x1B132, 0x1B150, 0x1B151, 0x1B152, 0x1B155, 0x1B164, 0x1B165, 0x1B166, 0x1B167
    };

    /**
     * The same code points boxed into an unmodifiable list; it has nine entries, the same count as
     * FULL_KANA_EXT.
     */
    static final List<Integer> SMALL_KANA_EXT = Arrays.stream(SMALL_KANA_EXT_CP).boxed().toList();

    static final int[] FULL_KANA_EXT = {
            0x3053, 0x3090, 0x3091, 0x3092, 0x30B3, 0x30F0, 0x30F1, 0x30F2, 0x30F3
    };

}
