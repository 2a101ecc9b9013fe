/*
 * Picks a charset for raw HTML bytes and decodes them. decode calls sniff, which checks for a byte
 * order mark and then a transport label. If neither settles it, sniff falls back to tentative for
 * the meta prescan, the parent charset and a locale default. The prescan is a small byte
 * tokenizer: starts and endOf match ASCII case-insensitively, skipTag and attribute step over
 * tags, and meta and fromContent read a declaration. Cursors move through a one-element int array,
 * so attribute can return a name/value pair and also advance its caller's position. All methods
 * are static and keep no state.
 */
package dev.calbevel.armaweave.html;

import dev.calbevel.armaweave.css.Charsets;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class DocumentEncoding {
    /**
     * Size of the first scan window; tentative's second pass reaches beyond it.
     */
    private static final int PRESCAN_BYTES = 1024;

    private DocumentEncoding() {
    }

    public record Decoded(String text, Charset charset) {
    }

    /** The winning charset and where the content begins (BOM bytes skipped). */
    public record Sniffed(Charset charset, int skip) {
    }

    /** Decode a document by sniffing its encoding:
     *
     * <ol>
     *   <li>a BOM wins (its bytes are skipped)
     *   <li>a known transport label wins
     *   <li>a {@code <meta charset>}/{@code meta http-equiv} declaration in the
     *       first 1024 bytes, then in the head of the whole document when it
     *       is longer
     *   <li>the caller-supplied parent charset, unless it is UTF-16
     *   <li>the locale's default
     * </ol>
     */
    public static Decoded decode(byte[] data, String transport, Charset parent, Locale locale) {
        Sniffed s = sniff(data, transport, parent, locale);
        // The skip drops the BOM bytes, so a 10-byte UTF-8 file with a BOM decodes only bytes 3 to
        // 9.
        return new Decoded(new String(data, s.skip, data.length - s.skip, s.charset), s.charset);
    }

    /** The head of the sniff cascade: BOM, then transport label. */
    public static Sniffed sniff(byte[] data, String transport, Charset parent, Locale locale) {
        Sniffed bom = bom(data);
        if (bom != null) return bom;
        // A label Charsets.forLabel cannot resolve hands over to tentative; the skip is 0 because
        // no BOM was found.
        Charset cs = Charsets.forLabel(transport);
        return new Sniffed(cs != null ? cs : tentative(data, parent, locale), 0);
    }

    /** Sniffing-cascade levels 3-5: meta prescan, parent charset, then the
     *  locale default. */
    private static Charset tentative(byte[] data, Charset parent, Locale locale) {
        Charset cs = prescan(data, PRESCAN_BYTES, false);
        if (cs != null) return cs;
        // Beyond the prescan prefix: scan the head of the whole document once.
        Charset late = data.length > PRESCAN_BYTES ? prescan(data, data.length, true) : null;
        // The head-only pass restarts at byte 0, so for a 3000-byte page it rereads the first 1024
        // bytes but stops at </head> or the first tag that does not belong in the head.
        if (late != null) return late;
        // Any parent whose name begins with UTF-16 is passed over, so a UTF-16LE parent falls
        // through to defaultFor(locale).
        return parent != null && !parent.name().startsWith("UTF-16") ? parent : defaultFor(locale);
    }

    /** A BOM, or {@code null}. */
    private static Sniffed bom(byte[] d) {
        // Java bytes are signed, so each byte is masked with 0xFF before it is compared with the
        // unsigned BOM values.
        if (d.length >= 3 && (d[0] & 0xFF) == 0xEF && (d[1] & 0xFF) == 0xBB && (d[2] & 0xFF) == 0xBF) {
            return new Sniffed(StandardCharsets.UTF_8, 3);
        } else if (d.length >= 2 && (d[0] & 0xFF) == 0xFE && (d[1] & 0xFF) == 0xFF) {
            return new Sniffed(StandardCharsets.UTF_16BE, 2);
        } else if (d.length >= 2 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xFE) {
            return new Sniffed(StandardCharsets.UTF_16LE, 2);
        } else {
            return null;
        }
    }

    /** The standard label for a charset whose Java name differs from it. */
    public static String standardName(Charset cs) {
        String n = cs.name();
        // Names not listed pass through unchanged.
        return switch (n) {
            case "windows-31j" -> "Shift_JIS";
            case "x-windows-874" -> "windows-874"; // Thai
            case "x-MacRoman" -> "macintosh";
            case "GB18030" -> "gb18030";
            default -> n;
        };
    }

    /** The default charset for a locale when nothing in the page names one;
     *  windows-1252 when the locale is null or its label is unknown. */
    public static Charset defaultFor(Locale locale) {
        // A null locale supplies empty strings, which match no case in labelFor and therefore
        // reach windows-1252.
        String label = labelFor(
            locale == null ? "" : locale.getLanguage(),
            locale == null ? "" : locale.getCountry(),
            locale == null ? "" : locale.getScript());
        Charset cs = Charsets.forLabel(label);
        return cs != null ? cs : Charset.forName("windows-1252");
    }

    /** Language -> default charset label. */
    private static String labelFor(String lang, String country, String script) {
        // Only the language decides, except for zh, where country and script choose between the
        // two Chinese labels.
        return switch (lang) {
            case "ar", "fa" -> "windows-1256";
            case "tr", "az", "ku" -> "windows-1254";
            // Cyrillic legacy codepage.
            case "ru", "uk", "be", "bg", "kk", "sah", "ky", "mk", "sr", "tg", "tt", "ba" -> "windows-1251";
            case "cs", "hr", "sk" -> "windows-1250";
            case "el" -> "ISO-8859-7";
            case "lt", "et", "lv" -> "windows-1257";
            case "he", "iw" -> "windows-1255";
            case "hu", "pl", "sl" -> "ISO-8859-2";
            case "ja" -> "Shift_JIS";
            case "ko" -> "EUC-KR";
            case "th" -> "windows-874";
            case "vi" -> "windows-1258";
            case "zh" -> chinese(country, script);
            default -> "windows-1252";
        };
    }

    /** zh splits by script: GBK for Simplified (Hans, CN, SG), Big5 for
     *  Traditional (Hant, HK, MO, TW), windows-1252 otherwise. */
    private static String chinese(String country, String script) {
        // Simplified is tested first, so zh with script Hant and country CN still gives GBK.
        if (script.equals("Hans") || country.equals("CN") || country.equals("SG")) {
            return "GBK";
        } else if (script.equals("Hant") || country.equals("HK") || country.equals("MO") || country.equals("TW")) {
            return "Big5";
        } else {
            return "windows-1252";
        }
    }

    /**
     * The encoding prescan: walk comments and tags in the first {@code limit}
     * bytes looking for a {@code <meta>} that declares a charset. A declared
     * UTF-16 is served as UTF-8.
     *
     * @param headOnly skip the contents of raw-text elements and stop at
     *        {@code </head>} or at the first tag that does not belong in the head.
     */
    public static Charset prescan(byte[] d, int limit, boolean headOnly) {
        int n = Math.min(d.length, limit);
        int i = 0;
        while (i < n) {
            // Only '<' can start anything the prescan cares about; every other byte is skipped one
            // at a time.
            if (d[i] != '<') {
                i++;
            } else if (starts(d, i, n, "<!--")) {
                // Starting the end search at i + 2 lets the opener's dashes count, so <!--> is
                // already a complete comment. An unclosed comment consumes the rest of the window.
                i = endOf(d, i + 2, n, "-->");
            } else if (starts(d, i, n, "<meta") && i + 5 < n && (space(d[i + 5]) || d[i + 5] == '/')) {
                Charset cs = meta(d, i + 5, n);
                if (cs != null) return cs;
                i = skipTag(d, i + 5, n);
            } else if (i + 1 < n && (letter(d[i + 1]) || (d[i + 1] == '/' && i + 2 < n && letter(d[i + 2])))) {
                // headTag may return -1, which ends the whole prescan. Otherwise the tag is
                // stepped over with quotes honoured, so a '>' inside a quoted value does not end
                // it early.
                i = headOnly ? headTag(d, i, n) : skipTag(d, i + 1, n);
                if (i < 0) return null; // end of the head region
            } else if (i + 1 < n && (d[i + 1] == '!' || d[i + 1] == '/' || d[i + 1] == '?')) {
                // Declarations, '</' not followed by a letter, and processing instructions are
                // dropped up to the next '>'.
                i = endOf(d, i, n, ">");
            } else {
                // A '<' that starts nothing, such as '<1', is treated as text.
                i++;
            }
        }
        return null;
    }

    /**
     * Head-only tag step: raw-text elements are skipped to their close tag,
     * other head tags to the end of the tag. {@code </head>} or any other start
     * tag returns {@code -1}.
     */
    private static int headTag(byte[] d, int at, int n) {
        boolean end = d[at + 1] == '/';
        int from = at + (end ? 2 : 1);
        int to = from;
        while (to < n && !space(d[to]) && d[to] != '>' && d[to] != '/') to++;
        String name = new String(d, from, to - from, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
        // next is needed before the switch because the raw-text case searches for the closer from
        // just after the start tag.
        int next = skipTag(d, from, n);
        if (end) {
            return name.equals("head") ? -1 : next;
        } else return switch (name) {
            // The closer search is case-insensitive, because starts lowers document bytes and the
            // needle is lower case. A <meta charset=x> inside script content is therefore never
            // read; without a closer the scan jumps to n.
            case "script", "style", "title", "textarea", "noscript", "noframes", "template", "xmp", "iframe", "noembed" ->
                endOf(d, next, n, "</" + name);
            case "html", "head", "link", "base", "basefont", "bgsound" -> next;
            // Any other start tag, such as body or div, ends the head region.
            default -> -1;
        };
    }

    /** End index of a tag whose name starts at {@code from}, skipping its
     *  attributes, honouring quoted values. Returns the index just after the
     *  closing {@code '>'}. */
    private static int skipTag(byte[] d, int from, int n) {
        int i = from;
        while (i < n && !space(d[i]) && d[i] != '>') i++;
        int[] at = new int[] { i };
        while (attribute(d, at, n) != null) {}
        // At end of input at[0] can be n, making the result n + 1, which still ends the prescan
        // loop.
        return at[0] + 1; // step past '>'
    }

    /**
     * The charset declared by one {@code <meta …>}: a {@code charset}
     * attribute, or a {@code content} charset together with
     * {@code http-equiv="content-type"}. Only the first of repeated attributes
     * counts.
     */
    private static Charset meta(byte[] d, int from, int n) {
        int[] at = new int[] { from };
        boolean pragma = false;
        Boolean need = null; // null none, true needs the pragma, false charset attribute
        String charset = null;
        // seen keeps only the first of each name, so in <meta charset=a charset=b> only a counts.
        for (Set<String> seen = new HashSet<>(); ; ) {
            String[] a = attribute(d, at, n);
            if (a == null) break;
            if (!seen.add(a[0])) continue;
            switch (a[0]) {
                // Values arrive lower-cased from attribute, so Content-Type matches too.
                case "http-equiv" -> pragma |= a[1].equals("content-type");
                case "content" -> {
                    // content is read only while no declaration is known, so it never replaces an
                    // earlier charset attribute.
                    String c = need == null ? fromContent(a[1]) : null;
                    if (c != null) { charset = c; need = Boolean.TRUE; }
                }
                case "charset" -> { charset = a[1]; need = Boolean.FALSE; }
                default -> { }
            }
        }
        if (need == null || (need && !pragma) || charset == null) return null;
        Charset cs = charset.equals("x-user-defined") ? Charset.forName("windows-1252") : Charsets.forLabel(charset);
        if (cs == null) return null;
        return cs.name().startsWith("UTF-16") ? StandardCharsets.UTF_8 : cs;
    }

    /** The {@code charset=} value in a {@code content} attribute, or null. */
    private static String fromContent(String v) {
        // Each match of charset moves i past its seven letters. When no '=' follows, the search
        // goes on, so a bare charset or charsetx=y is skipped.
        for (int i = 0; (i = v.indexOf("charset", i)) >= 0; ) {
            i += 7;
            while (i < v.length() && v.charAt(i) <= ' ') i++;
            if (i >= v.length() || v.charAt(i) != '=') continue; // continue the search
            i++;
            while (i < v.length() && v.charAt(i) <= ' ') i++;
            if (i >= v.length()) return null;
            char q = v.charAt(i);
            if (q == '"' || q == '\'') {
                int end = v.indexOf(q, i + 1);
                // An unmatched quote yields null rather than a partial label.
                return end < 0 ? null : v.substring(i + 1, end);
            } else {
                int end = i;
                while (end < v.length() && v.charAt(end) > ' ' && v.charAt(end) != ';') end++;
                return v.substring(i, end);
            }
        }
        return null;
    }

    /**
     * One attribute starting at {@code at[0]}, lower-cased. Returns
     * {@code {name, value}} and advances {@code at[0]} past it, or null at
     * {@code '>'} or the end.
     */
    private static String[] attribute(byte[] d, int[] at, int n) {
        int i = at[0];
        while (i < n && (space(d[i]) || d[i] == '/')) i++;
        if (i >= n || d[i] == '>') { at[0] = i; return null; }
        StringBuilder name = new StringBuilder();
        while (i < n) {
            byte c = d[i];
            // From the second character on, the name ends at '='.
            if (c == '=' && name.length() > 0) break;
            if (space(c)) {
                // Whitespace not followed by '=' ends an empty-value attribute.
                while (i < n && space(d[i])) i++;
                if (i >= n || d[i] != '=') { at[0] = i; return new String[] { name.toString(), "" }; }
                break; // at '='
            }
            if (c == '/' || c == '>') { at[0] = i; return new String[] { name.toString(), "" }; }
            // Names are lower-cased byte by byte, and non-ASCII bytes keep their 0-255 char value.
            name.append(lower(c));
            i++;
        }
        i++; // past '='
        while (i < n && space(d[i])) i++;
        StringBuilder value = new StringBuilder();
        // A quoted value may hold spaces and '>'. Both value forms are lower-cased, which the
        // content-type and charset comparisons rely on.
        if (i < n && (d[i] == '"' || d[i] == '\'')) {
            byte q = d[i++];
            while (i < n && d[i] != q) value.append(lower(d[i++]));
            i++; // past the closing quote (or n)
        } else {
            while (i < n && !space(d[i]) && d[i] != '>') value.append(lower(d[i++]));
        }
        // Writing the cursor back is how skipTag and meta walk through a tag one attribute at a
        // time.
        at[0] = i;
        return new String[] { name.toString(), value.toString() };
    }

    private static boolean starts(byte[] d, int at, int n, String s) {
        // Document bytes are lowered before comparing, so callers must pass lower-case needles to
        // get an ASCII case-insensitive match.
        if (at + s.length() > n) return false;
        for (int k = 0; k < s.length(); k++) {
            if (lower(d[at + k]) != s.charAt(k)) return false;
        }
        return true;
    }

    private static int endOf(byte[] d, int from, int n, String end) {
        for (int i = from; i + end.length() <= n; i++) {
            if (starts(d, i, n, end)) return i + end.length();
        }
        // No match means the rest of the window is consumed.
        return n;
    }

    private static char lower(byte b) {
        // Only A-Z change; other bytes map to their unsigned value, never to a negative char.
        return b >= 'A' && b <= 'Z' ? (char) (b + 32) : (char) (b & 0xFF);
    }

    private static boolean letter(byte b) {
        return b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z';
    }

    private static boolean space(byte b) {
        // Vertical tab is not counted as whitespace here.
        return b == ' ' || b == '\t' || b == '\n' || b == '\r' || b == '\f';
    }
}
