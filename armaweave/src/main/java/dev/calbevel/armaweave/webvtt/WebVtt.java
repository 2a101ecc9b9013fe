/*
 * Parses WebVTT text into a VttFile holding cues, regions, STYLE block texts and header lines. The
 * static parse methods normalize the input and hand it to a private instance whose cursor pos is
 * shared by every reader method. file() checks the magic line, reads an optional header with
 * block(true), then calls block(false) for each run of lines between blank lines and sorts the
 * results into the lists. Cue timing lines go to timings, which uses timestamp and CueSettings;
 * REGION bodies go to region, which uses split, percentage and anchor. The regions list and the
 * seenCue flag carry over from block to block, so earlier blocks affect how later ones are read.
 */
package dev.calbevel.armaweave.webvtt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Line-oriented WebVTT parser producing the file's cues, regions, style blocks
 * and header lines.
 */
public final class WebVtt {

    private final String in;
    /**
     * Cursor into in. Readers advance it, and block rewinds it when a line belongs to the next
     * block.
     */
    private int pos;
    /** Set once a cue has been parsed; afterwards STYLE and REGION blocks are no
     *  longer recognized. */
    private boolean seenCue;
    /**
     * Filled in document order by file() and copied with List.copyOf into the result, so later
     * changes here cannot reach a returned VttFile.
     */
    private final List<Cue> cues = new ArrayList<>();
    private final List<Region> regions = new ArrayList<>();
    private final List<String> styles = new ArrayList<>();
    /**
     * Stays the empty list unless block(true) reads a non-empty header.
     */
    private List<String> headers = List.of();

    private WebVtt(String in) {
        this.in = in;
    }

    public static VttFile parse(byte[] bytes) {
        // Malformed UTF-8 sequences become replacement characters rather than throwing.
        return parse(new String(bytes, StandardCharsets.UTF_8));
    }

    public static VttFile parse(String text) {
        String t = text;
        if (t.startsWith("\uFEFF")) {
            t = t.substring(1);
        }
        // CRLF must be folded before lone CR, or "\r\n" would turn into two line breaks and create
        // a false blank line.
        t = t.replace('\0', '\uFFFD').replace("\r\n", "\n").replace('\r', '\n');
        return new WebVtt(t).file();
    }

    private VttFile file() {
        int n = in.length();
        // "WEBVTT" magic: must be followed by EOF, space, tab, or newline
        if (n < 6 || !in.startsWith("WEBVTT")) {
            return VttFile.NONE;
        }
        // "WEBVTT - title" passes and "WEBVTTX" is rejected; a bare "WEBVTT" (n == 6) skips this
        // test.
        if (n > 6 && in.charAt(6) != ' ' && in.charAt(6) != '\t' && in.charAt(6) != '\n') {
            return VttFile.NONE;
        }
        // rest of the magic line is discarded
        while (pos < n && in.charAt(pos) != '\n') {
            pos++;
        }
        if (pos >= n) {
            // A file holding only the magic line is still valid, with every list empty.
            return result();
        }
        pos++; // skip the newline
        // optional file header, running until the first blank line
        if (pos < n && in.charAt(pos) != '\n') {
            block(true);
        } else {
            // pos sits on the newline of an empty line here, or at end of input, where n + 1 is
            // harmless because every loop tests pos < n.
            pos++; // empty header: step past that newline as well
        }
        while (pos < n && in.charAt(pos) == '\n') {
            pos++;
        }
        while (pos < n) {
            // Each call consumes one block and stops on its blank line, or rewinds before a line
            // that starts the next block; the loop below then skips the blank lines.
            Object b = block(false);
            if (b instanceof Cue c) {
                cues.add(c);
            } else if (b instanceof String s) {
                styles.add(s);
            } else if (b instanceof Region r) {
                regions.add(r);
            }
            while (pos < n && in.charAt(pos) == '\n') {
                pos++;
            }
        }
        return result();
    }

    private VttFile result() {
        return new VttFile(true, List.copyOf(cues), List.copyOf(regions), List.copyOf(styles), headers);
    }

    /**
     * Consume one block: the header (when {@code inHeader}) or one cue/STYLE/REGION
     * block. Returns a Cue, the text of a STYLE block, a Region, or null for any
     * other block.
     */
    private Object block(boolean inHeader) {
        int n = in.length();
        // One-based count of lines read in this block, used to tell an id line from a timing line.
        int line = 0;
        // End of the last line kept in this block; a rewind returns here.
        int before = pos;
        StringBuilder text = new StringBuilder();
        boolean seenArrow = false;
        boolean isStyle = false;
        boolean isRegion = false;
        Cue cue = null;

        BLOCK:
        for (;;) {
            int start = pos;
            while (pos < n && in.charAt(pos) != '\n') {
                pos++;
            }
            String l = in.substring(start, pos);
            line++;
            boolean eofLine = pos >= n;
            if (!eofLine) {
                pos++;
            }
            if (l.contains("-->")) {
                if (inHeader || (line != 1 && (line != 2 || seenArrow))) {
                    pos = before; // leave this line to start the next block
                    break BLOCK;
                }
                seenArrow = true;
                // Moving before past the timing line keeps that line from being reread after a
                // later rewind.
                before = pos;
                // The buffer holds at most the id line here. If timings rejects the line, the line
                // is dropped and the block produces no cue.
                cue = timings(text.toString(), l);
                if (cue != null) {
                    text.setLength(0); // buffered text became the id; body starts fresh
                    seenCue = true;
                }
            } else if (l.isEmpty()) {
                break BLOCK;
            } else {
                if (!inHeader && line == 2 && !seenCue) {
                    if (header(text, "STYLE")) {
                        isStyle = true;
                        text.setLength(0);
                    } else if (header(text, "REGION")) {
                        isRegion = true;
                        text.setLength(0);
                    }
                }
                // Lines are joined with single newlines, with none leading or trailing.
                if (!text.isEmpty()) {
                    text.append('\n');
                }
                text.append(l);
                before = pos;
            }
            if (eofLine) {
                break BLOCK;
            }
        }

        if (inHeader && !text.isEmpty()) {
            // Each header line becomes one entry; the rest of the magic line is not included.
            headers = List.of(text.toString().split("\n", -1));
        }
        // A cue takes precedence over the style and region flags.
        if (cue != null) {
            return withText(cue, text.toString());
        }
        if (isStyle) {
            return text.toString();
        }
        if (isRegion) {
            return region(text.toString());
        }
        return null;
    }

    /** True if the buffer holds the given word followed only by whitespace. */
    private static boolean header(StringBuilder text, String name) {
        // For "STYLE", the buffer "STYLE \t" matches, while "STYLES" and "STYL" do not.
        if (text.length() < name.length()
                || !text.substring(0, name.length()).equals(name)) {
            return false;
        }
        for (int i = name.length(); i < text.length(); i++) {
            if (!space(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static Cue withText(Cue c, String text) {
        // Rebuilds the cue because its fields are fixed at construction; only the body text
        // changes.
        return new Cue(c.id(), c.start(), c.end(), c.vertical(), c.snapToLines(),
                c.line(), c.lineAlign(), c.position(), c.positionAlign(), c.size(),
                c.align(), c.region(), text);
    }

    /** WebVTT whitespace: space, tab, LF, FF and CR. */
    static boolean space(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\f' || c == '\r';
    }

    /** Parse a line of the form {@code start --> end settings}; null if not a cue line. */
    private Cue timings(String id, String l) {
        // Single-element array used as a mutable cursor shared with skip and timestamp.
        int[] p = {0};
        skip(l, p);
        double start = timestamp(l, p);
        if (Double.isNaN(start)) {
            return null;
        }
        skip(l, p);
        if (!l.startsWith("-->", p[0])) {
            return null;
        }
        p[0] += 3;
        skip(l, p);
        double end = timestamp(l, p);
        if (Double.isNaN(end)) {
            return null;
        }
        CueSettings s = new CueSettings();
        // The settings see the regions collected so far, so only REGION blocks earlier in the file
        // are available to them.
        s.parse(l.substring(p[0]), regions);
        return new Cue(id, start, end, s.vertical, s.snap,
                s.line, s.lineAlign, s.position, s.positionAlign, s.size, s.align, s.region, "");
    }

    private static void skip(String l, int[] p) {
        while (p[0] < l.length() && space(l.charAt(p[0]))) {
            p[0]++;
        }
    }

    /** Parse a timestamp (optional hours, 2-digit minutes/seconds, 3-digit millis). */
    static double timestamp(String l, int[] p) {
        int n = l.length();
        // For example, "100:00:01.000" or "5:00.000" marks the first group as hours.
        boolean hours = false; // a first group that is not 2 digits or above 59 is hours
        long h;
        if (p[0] < n && digit(l.charAt(p[0]))) {
            int s = p[0];
            h = digits(l, p);
            // digits consumes nothing when no digit is present, so each length check also catches
            // a missing group.
            if (p[0] - s != 2 || h > 59) {
                hours = true;
            }
            if (p[0] < n && l.charAt(p[0]) == ':') {
                p[0]++;
            } else {
                return Double.NaN;
            }
        } else {
            return Double.NaN;
        }
        int s = p[0];
        long m = digits(l, p);
        if (p[0] - s != 2) {
            return Double.NaN;
        }
        long sec;
        if (!hours && (p[0] >= n || l.charAt(p[0]) != ':')) {
            // only minutes and seconds are present
            sec = m;
            m = h;
            h = 0;
        } else {
            if (p[0] < n && l.charAt(p[0]) == ':') {
                p[0]++;
            } else {
                return Double.NaN;
            }
            s = p[0];
            sec = digits(l, p);
            if (p[0] - s != 2) {
                return Double.NaN;
            }
        }
        if (p[0] < n && l.charAt(p[0]) == '.') {
            p[0]++;
        } else {
            return Double.NaN;
        }
        s = p[0];
        long ms = digits(l, p);
        if (p[0] - s != 3) {
            return Double.NaN;
        }
        // Only minutes and seconds are range-checked; hours are limited only by the clamp in
        // digits.
        if (m > 59 || sec > 59) {
            return Double.NaN;
        }
        return h * 3600.0 + m * 60L + sec + ms / 1000.0;
    }

    /** Consume ASCII digits at p, clamping the value so long digit runs cannot overflow. */
    private static long digits(String l, int[] p) {
        // Returns 0 and leaves p unchanged when no digit is at p; callers detect this from how far
        // p moved.
        long v = 0;
        while (p[0] < l.length() && digit(l.charAt(p[0]))) {
            v = Math.min(461_168_601_842_738_790L, v * 10 + (l.charAt(p[0]) - '0'));
            p[0]++;
        }
        return v;
    }

    static boolean digit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Parse the WebVTT percentage grammar: {@code <digits> ("." <digits>)? "%"}
     * exactly (no sign, no leading dot, no exponent, no whitespace). NaN if no match.
     */
    static double percentage(String s) {
        int n = s.length();
        int i = 0;
        // The value must end in '%' and have at least one character before it, so "%" alone fails.
        if (n < 2 || s.charAt(n - 1) != '%') {
            return Double.NaN;
        }
        while (i < n - 1 && digit(s.charAt(i))) {
            i++;
        }
        if (i == 0) {
            return Double.NaN;
        }
        if (i < n - 1) {
            if (s.charAt(i) != '.') {
                return Double.NaN;
            }
            i++;
            int f = i;
            while (i < n - 1 && digit(s.charAt(i))) {
                i++;
            }
            // Rejects "5.%" (no fraction digits) and anything after the fraction, such as "5.5x%".
            if (i == f || i < n - 1) {
                return Double.NaN;
            }
        }
        // The grammar check has already passed, so parseDouble only sees digits with an optional
        // dot.
        double v = Double.parseDouble(s.substring(0, n - 1));
        return v < 0 || v > 100 ? Double.NaN : v + 0.0; // canonicalize -0.0
    }

    private static Region region(String l) {
        // Unset fields keep the Region.DEFAULT values; scrollUp starts false and is not taken from
        // the default.
        Region r = Region.DEFAULT;
        String id = r.id();
        double width = r.width();
        int lines = r.lines();
        double ax = r.anchorX();
        double ay = r.anchorY();
        double vx = r.viewportX();
        double vy = r.viewportY();
        boolean scrollUp = false;
        for (String tok : split(l)) {
            int i = tok.indexOf(':');
            // Tokens need a non-empty key and a non-empty value; "id:" and ":x" are skipped. A
            // repeated key overrides the earlier value.
            if (i <= 0 || i == tok.length() - 1) {
                continue;
            }
            String k = tok.substring(0, i);
            String v = tok.substring(i + 1);
            switch (k) {
                case "id" -> id = v;
                case "width" -> {
                    double w = percentage(v);
                    if (!Double.isNaN(w)) {
                        width = w;
                    }
                }
                case "lines" -> {
                    if (allDigits(v)) {
                        // Very long digit runs clamp to Integer.MAX_VALUE instead of wrapping.
                        lines = (int) Math.min(Integer.MAX_VALUE, digits(v, new int[] { 0 }));
                    }
                }
                case "regionanchor", "viewportanchor" -> {
                    double[] anchor = anchor(v);
                    if (anchor == null) {
                        // This break exits the switch and leaves both anchors unchanged when the
                        // value is malformed.
                        break;
                    }
                    if (k.equals("regionanchor")) {
                        ax = anchor[0];
                        ay = anchor[1];
                    } else {
                        vx = anchor[0];
                        vy = anchor[1];
                    }
                }
                case "scroll" -> {
                    if (v.equals("up")) {
                        scrollUp = true;
                    }
                }
                default -> { } // unknown settings are ignored
            }
        }
        return new Region(id, width, lines, ax, ay, vx, vy, scrollUp);
    }

    private static double[] anchor(String v) {
        // The split happens at the first comma: "10%,20%" gives {10, 20}, while "1%,2%,3%" fails
        // because "2%,3%" is not a percentage.
        int comma = v.indexOf(',');
        if (comma < 0) {
            return null;
        }
        double x = percentage(v.substring(0, comma));
        double y = percentage(v.substring(comma + 1));
        return Double.isNaN(x) || Double.isNaN(y) ? null : new double[] { x, y };
    }

    static boolean allDigits(String s) {
        // Empty strings are rejected, so digits on an accepted string always reads at least one
        // digit.
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!digit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        // Tokens are separated by runs of WebVTT whitespace; leading, trailing or repeated
        // whitespace never yields an empty token.
        while (i < n) {
            while (i < n && space(s.charAt(i))) {
                i++;
            }
            int s0 = i;
            while (i < n && !space(s.charAt(i))) {
                i++;
            }
            if (i > s0) {
                out.add(s.substring(s0, i));
            }
        }
        return out;
    }
}
