/*
 * Converts a host name to its ASCII form following UTS #46 nontransitional processing, returning
 * null whenever any step rejects the input. domainToAscii short-cuts plain ASCII hosts; otherwise
 * toAscii maps each code point through the shared Table, normalizes to NFC, splits on dots,
 * decodes any xn-- labels with Punycode, validates every label (hyphens, marks, status, CONTEXTJ,
 * Bidi) and re-encodes the non-ASCII ones. Table is built once from the deflated idna.bin resource
 * when first touched and is only read afterwards. The Bidi check needs a full pass over all labels
 * before any label is validated.
 */
package dev.calbevel.armaweave.load;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * UTS #46 domain-to-ASCII processing for non-ASCII hosts, using the bundled
 * mapping and property tables ({@code idna.bin}).
 *
 * <p>Covers mapping, NFC normalization, label splitting and Punycode
 * conversion, plus the hyphen, STD3, CONTEXTJ and Bidi label checks. Decoding
 * is strict: malformed Punycode is an error.
 */
final class Idna {

    private Idna() {}

    /** The ASCII (A-label form) of a host in UTS #46 nontransitional mode. */
    static String domainToAscii(String domain, boolean beStrict) {
        // Pure-ASCII input with no "xn--" label only needs lowercasing, unless beStrict asks for
        // the full checks (such as labels longer than 63 octets).
        if (!beStrict && isAscii(domain)
                && !("." + domain.toLowerCase(Locale.ROOT)).contains(".xn--")) {
            // Lowercasing with Locale.ROOT keeps the result independent of the default locale; for
            // example "EXAMPLE.Com" becomes "example.com" with no mapping, validation or length
            // check.
            return domain.toLowerCase(java.util.Locale.ROOT);
        }
        // Non-ASCII input, or any input when beStrict, goes through the full pipeline and may come
        // back as null.
        return toAscii(domain, beStrict);
    }

    /**
     * Scans UTF-16 units, so any unit at or above U+0080, surrogate halves included, marks the
     * string non-ASCII; an empty string counts as ASCII.
     */
    private static boolean isAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= '\u0080') {
                return false;
            }
        }
        return true;
    }

    /**
     * UTS #46 domain-to-ASCII, nontransitional: {@code null} on any
     * processing error.
     *
     * @param beStrict also apply the STD3 rules and length limits (verifyDNSLength)
     */
    static String toAscii(String domain, boolean beStrict) {
        // The first touch of Table runs its one-time load of idna.bin, so a missing or corrupt
        // resource surfaces here as an error from class initialization rather than as null.
        Table t = Table.INSTANCE;
        // 1. Map every code point through the IDNA table.
        String mapped = map(t, domain);
        // 2. Normalize to NFC.
        String nfc = Normalizer.normalize(mapped, Normalizer.Form.NFC);
        // 3. Split into labels on U+002E only (the mapping already folded the
        //    other dot-like code points to it).
        String[] labels = Encoder.splitDots(nfc);
        // 4. Per label: decode xn-- ACE labels to code points.
        // Each label is stored as its code points.
        int[][] cps = new int[labels.length][];
        boolean bad = false;
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            // The case-sensitive prefix test relies on the UTS #46 mapping step having already
            // lowercased ASCII letters.
            if (label.startsWith("xn--")) {
                // An "xn--" label must be all ASCII.
                for (int k = 0; k < label.length(); k++) {
                    if (label.charAt(k) > 0x7F) {
                        return null;
                    }
                }
                // Only the part after the four-character prefix goes to Punycode; a null from
                // decode means malformed input and rejects the whole domain.
                int[] u = Punycode.decode(label.substring(4));
                if (u == null) {
                    return null;
                }
                boolean allAscii = true;
                for (int c : u) {
                    if (c > 0x7F) {
                        allAscii = false;
                        break;
                    }
                }
                // An "xn--" label must decode to at least one non-ASCII code
                // point ("xn--a-" / "xn--aa--" are errors), and must not be empty.
                if (u.length == 0 || allAscii) {
                    return null;
                }
                cps[i] = u;
            } else {
                // Plain labels are also held as code points so that validation and encoding treat
                // both kinds of label alike.
                cps[i] = Encoder.codePoints(label);
            }
        }
        // The Bidi rule applies to every label when any label is RTL.
        boolean hasRtl = false;
        // This pass must finish before validation because a single RTL label, even a later one,
        // subjects every label to the Bidi rule.
        for (int[] c : cps) {
            if (isRtl(t, c)) {
                hasRtl = true;
                break;
            }
        }
        // 5. Validate each label (work on the decoded code points).
        boolean failed = false;
        // Empty labels are skipped because valid reads c[0]; in strict mode they are rejected
        // later by the length check. Labels keep being checked after a failure, but the outcome is
        // the same null.
        for (int[] c : cps) {
            if (c.length > 0 && !valid(t, c, beStrict, hasRtl)) {
                failed = true;
            }
        }
        if (failed) {
            return null;
        }
        // 6. Encode: ASCII labels verbatim, the rest to "xn--" ACE.
        StringBuilder out = new StringBuilder();
        int total = 0;
        for (int i = 0; i < cps.length; i++) {
            int[] c = cps[i];
            boolean ascii = true;
            for (int cp : c) {
                if (cp > 0x7F) {
                    ascii = false;
                    break;
                }
            }
            String a;
            // Decoded ACE labels are never all-ASCII (they were refused above), so this branch
            // only copies plain labels back char for char.
            if (ascii) {
                StringBuilder s = new StringBuilder();
                for (int cp : c) {
                    s.append((char) cp);
                }
                a = s.toString();
            } else {
                // For example the code points of "bücher" encode to "bcher-kva", giving
                // "xn--bcher-kva"; null signals a delta overflow.
                String p = Punycode.encode(c);
                if (p == null) {
                    return null;
                }
                a = "xn--" + p;
            }
            // The 1 to 63 limit is checked on the encoded form, so a short Unicode label can still
            // exceed it once converted.
            if (beStrict && (a.isEmpty() || a.length() > 63)) {
                return null; // VerifyDNSLength
            }
            if (i > 0) {
                out.append('.');
            }
            out.append(a);
            // total mirrors out.length(): each label plus one for every separating dot, e.g.
            // "ab.cde" gives 2 + (3 + 1) = 6.
            total += a.length() + (i > 0 ? 1 : 0);
        }
        if (beStrict && (total < 1 || total > 253)) {
            return null; // VerifyDNSLength: an empty domain is a DNS-length error
        }
        return out.toString();
    }

    /** Step 1: the IDNA mapping table applied to each code point. */
    private static String map(Table t, String in) {
        // Walks by code point so supplementary characters are looked up whole rather than as
        // surrogate halves.
        StringBuilder out = new StringBuilder(in.length());
        for (int i = 0; i < in.length(); ) {
            int cp = in.codePointAt(i);
            i += Character.charCount(cp);
            // s is the run index, used both for the status and for the mapping pool entry of that
            // same run.
            int s = t.statusRun(cp);
            switch (t.status[s]) {
                // DEVIATION code points are kept as they are, which is what makes this processing
                // nontransitional.
                case VALID, DEVIATION, STD3_VALID -> out.appendCodePoint(cp);
                // A mapping may append zero or several code points, so the output can be shorter
                // or longer than the input.
                case MAPPED, STD3_MAPPED -> t.appendMapping(s, out);
                case IGNORED -> { /* dropped */ }
                default -> out.appendCodePoint(cp); // disallowed: kept, then rejected in validation
            }
        }
        return out.toString();
    }

    /**
     * Step 5: label validation in nontransitional mode — NFC, no {@code --} at
     * the hyphen positions, no leading combining mark, every code point
     * VALID/DEVIATION/STD3_VALID, CONTEXTJ satisfied, and the Bidi rule when
     * {@code bidiDomain} (any label of the domain is RTL). A {@code .} inside a
     * label (a decoded "xn--" can produce one) fails like any non-VALID code point.
     */
    private static boolean valid(Table t, int[] c, boolean beStrict, boolean bidiDomain) {
        // NFC is checked again per label because a decoded xn-- label never went through the
        // normalization step.
        StringBuilder cps = new StringBuilder();
        for (int cp : c) {
            cps.appendCodePoint(cp);
        }
        if (!Normalizer.isNormalized(cps, Normalizer.Form.NFC)) {
            return false;
        }
        if (beStrict) {
            // CheckHyphens: no "--" at positions 3-4, no leading or trailing
            // hyphen.
            if (c.length >= 4 && c[2] == '-' && c[3] == '-') {
                return false;
            }
            // c[0] and c[c.length - 1] exist because toAscii never passes an empty label here.
            if (c[0] == '-' || c[c.length - 1] == '-') {
                return false;
            }
        } else if (c.length >= 4 && c[0] == 'x' && c[1] == 'n' && c[2] == '-' && c[3] == '-') {
            // Without CheckHyphens a label must still not begin with "xn--".
            return false;
        }
        // Character.getType on the first code point rejects a label that opens with any mark
        // category (Mn, Me or Mc), such as one starting with U+0301.
        int t0 = Character.getType(c[0]);
        if (t0 == Character.NON_SPACING_MARK || t0 == Character.ENCLOSING_MARK
                || t0 == Character.COMBINING_SPACING_MARK) {
            return false;
        }
        for (int cp : c) {
            if (cp == '.') {
                return false;
            }
            // Disallowed code points kept by map fail here, as do mapped or ignored code points
            // that came out of a decoded xn-- label.
            int st = t.status[t.statusRun(cp)];
            if (st != VALID && st != DEVIATION && st != STD3_VALID) {
                return false;
            }
            // UseSTD3ASCIIRules: of ASCII, only a–z, 0–9 and '-' are allowed.
            if (beStrict && cp < 0x80
                    && ((cp < 'a' || cp > 'z') && (cp < '0' || cp > '9') && cp != '-')) {
                return false;
            }
        }
        // CONTEXTJ applies to every label; the Bidi rule only when some label of the domain is
        // RTL.
        return contextJ(t, c) && (!bidiDomain || bidi(t, c));
    }

    /**
     * Joining_Type codes as returned by Table.joining from the Joining_Type section of idna.bin;
     * contextJ compares the table values against them directly.
     */
    private static final int JT_C = 1, JT_D = 2, JT_L = 3, JT_R = 4, JT_T = 5;

    /**
     * CONTEXTJ (RFC 5892): ZWNJ and ZWJ may follow a virama; ZWNJ may
     * otherwise sit between a left- or dual-joining and a right- or
     * dual-joining character, skipping transparent ones.
     */
    private static boolean contextJ(Table t, int[] c) {
        // Each ZWNJ (U+200C) or ZWJ (U+200D) is judged on its own; all other code points pass
        // untouched.
        for (int i = 0; i < c.length; i++) {
            if (c[i] != 0x200C && c[i] != 0x200D) {
                continue;
            }
            // A joiner directly after a virama is accepted whatever its kind.
            if (i > 0 && t.virama(c[i - 1])) {
                continue;
            }
            if (c[i] == 0x200D) {
                return false; // ZWJ is only contextual through the virama rule
            }
            int j = i - 1;
            // Transparent characters are skipped on both sides; e.g. in [D, T, ZWNJ, R] the left
            // scan lands on D and the right scan on R, so the ZWNJ is allowed.
            while (j >= 0 && t.joining(c[j]) == JT_T) {
                j--;
            }
            if (j < 0 || (t.joining(c[j]) != JT_L && t.joining(c[j]) != JT_D)) {
                return false;
            }
            j = i + 1;
            while (j < c.length && t.joining(c[j]) == JT_T) {
                j++;
            }
            if (j >= c.length || (t.joining(c[j]) != JT_R && t.joining(c[j]) != JT_D)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bidi class codes as returned by Table.bidi from the BidiClass section of idna.bin; these
     * values must agree with how that section encodes the classes.
     */
    private static final int L = 0, R = 1, AL = 2, EN = 3, ES = 4, ET = 5,
            AN = 6, CS = 7, NSM = 8, BN = 9, ON = 13;

    /** A label is RTL when it holds an R, AL or AN character. */
    private static boolean isRtl(Table t, int[] c) {
        for (int cp : c) {
            int bc = t.bidi(cp);
            if (bc == R || bc == AL || bc == AN) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Bidi rule (RFC 5893) for one label, checked on every label once any
     * label of the domain is RTL.
     */
    private static boolean bidi(Table t, int[] c) {
        boolean rtl;
        // The first code point fixes the direction of the label: R or AL makes it RTL, L makes it
        // LTR.
        int b0 = t.bidi(c[0]);
        if (b0 == R || b0 == AL) {
            rtl = true;
        } else if (b0 == L) {
            rtl = false;
        } else {
            return false; // a label must start with an L, R or AL character
        }
        boolean en = false;
        boolean an = false;
        // One pass both records whether European (EN) and Arabic (AN) digits occur and rejects any
        // class outside the set allowed for the label's direction.
        for (int cp : c) {
            int bc = t.bidi(cp);
            if (bc == EN) {
                en = true;
            }
            if (bc == AN) {
                an = true;
            }
            boolean ok = rtl
                    ? (bc == R || bc == AL || bc == AN || bc == EN || bc == ES
                            || bc == CS || bc == ET || bc == ON || bc == BN || bc == NSM)
                    : (bc == L || bc == EN || bc == ES || bc == CS || bc == ET
                            || bc == ON || bc == BN || bc == NSM);
            if (!ok) {
                return false;
            }
        }
        // The last non-NSM character of an RTL label is R, AL, EN or AN; of
        // an LTR label it is L or EN. RTL labels must use either European or
        // Arabic digits, not both.
        int e = c.length - 1;
        // e stops at index 0 even if every code point is NSM, so the first code point is then
        // tested; e.g. [AL, NSM, NSM] tests the AL.
        while (e > 0 && t.bidi(c[e]) == NSM) {
            e--;
        }
        int be = t.bidi(c[e]);
        if (rtl) {
            return (be == R || be == AL || be == EN || be == AN) && !(en && an);
        }
        return be == L || be == EN;
    }

    /** Bootstring (RFC 3492) as parameterized by Punycode (RFC 3492 §5). */
    static final class Punycode {

        /**
         * Punycode parameters from RFC 3492: base-36 digits a-z then 0-9, thresholds clamped
         * between TMIN and TMAX, and INITIAL_N as the first non-basic code point.
         */
        private static final int BASE = 36;
        private static final int TMIN = 1;
        private static final int TMAX = 26;
        private static final int SKEW = 38;
        private static final int DAMP = 700;
        private static final int INITIAL_BIAS = 72;
        private static final int INITIAL_N = 0x80;

        /** Decodes the Punycode remainder (without the "xn--" prefix) to code points; strict. */
        static int[] decode(String in) {
            List<Integer> out = new ArrayList<>();
            // The last hyphen separates the basic code points from the encoded deltas; a remainder
            // with no hyphen has no basic part.
            int d = in.lastIndexOf('-');
            for (int i = 0; i < Math.max(d, 0); i++) {
                if (in.charAt(i) > 0x7F) {
                    return null; // basic part is ASCII
                }
                out.add((int) in.charAt(i));
            }
            // n is the current code point and i the scaled insertion index; both are long so
            // overflow can be caught before narrowing to int.
            long n = INITIAL_N;
            long i = 0;
            int bias = INITIAL_BIAS;
            int p = d > 0 ? d + 1 : 0;
            while (p < in.length()) {
                long oldi = i;
                long w = 1;
                // Each variable-length integer is read digit by digit with weight w, and a digit
                // below threshold t ends it. For "bcher-kva": k gives 10 and v gives 21, so i = 10
                // + 21 * 35 = 745, then a (0, below t = 26) ends it.
                for (int k = BASE; ; k += BASE) {
                    if (p >= in.length()) {
                        return null; // truncated
                    }
                    int digit = digit(in.charAt(p++));
                    if (digit < 0) {
                        return null;
                    }
                    i += digit * w;
                    if (i > Integer.MAX_VALUE) {
                        return null; // overflow
                    }
                    int t = k <= bias ? TMIN : (k >= bias + TMAX ? TMAX : k - bias);
                    if (digit < t) {
                        break;
                    }
                    w *= BASE - t;
                    if (w > Integer.MAX_VALUE) {
                        return null;
                    }
                }
                // bias adapts after every insertion, with the first delta damped by DAMP instead
                // of by 2.
                bias = adapt((int) (i - oldi), out.size() + 1, oldi == 0);
                // i / (size + 1) counts full wraps over all insertion slots and advances n; the
                // remainder is the slot. For 745 over 6 slots, n = 128 + 124 = 252 (ü) inserted at
                // index 1, giving "bücher".
                n += i / (out.size() + 1);
                i %= out.size() + 1;
                // Surrogates and values beyond U+10FFFF are refused so every decoded value is a
                // valid scalar value.
                if (n > 0x10FFFF || (n >= 0xD800 && n <= 0xDFFF)) {
                    return null;
                }
                out.add((int) i, (int) n);
                // i steps past the inserted character so the next delta counts from the following
                // position.
                i++;
            }
            int[] r = new int[out.size()];
            for (int k = 0; k < r.length; k++) {
                r[k] = out.get(k);
            }
            return r;
        }

        /** Encodes code points to the Punycode remainder (without the "xn--" prefix). */
        static String encode(int[] in) {
            // Basic code points (below U+0080) are copied first in their order, followed by a
            // hyphen only when there were any.
            StringBuilder out = new StringBuilder();
            int b = 0;
            for (int c : in) {
                if (c < INITIAL_N) {
                    out.append((char) c);
                    b++;
                }
            }
            // h counts code points already emitted; the loop ends once all of them are.
            int h = b;
            if (b > 0) {
                out.append('-');
            }
            long n = INITIAL_N;
            long delta = 0;
            int bias = INITIAL_BIAS;
            while (h < in.length) {
                // m is the smallest code point not yet handled, at least n.
                long m = Long.MAX_VALUE;
                for (int c : in) {
                    if (c >= n && c < m) {
                        m = c;
                    }
                }
                // Moving n up to m costs (m - n) steps for each of the h + 1 slots; for "bücher",
                // (252 - 128) * 6 = 744.
                delta += (m - n) * (h + 1);
                if (delta > Integer.MAX_VALUE) {
                    return null; // overflow
                }
                n = m;
                // Each smaller code point passed adds one to delta, and at every occurrence of n
                // the delta is written as a variable-length integer; for "bücher" delta reaches
                // 745 at ü and is written as k, v, a.
                for (int c : in) {
                    if (c < n && ++delta > Integer.MAX_VALUE) {
                        return null;
                    }
                    if (c == n) {
                        long q = delta;
                        for (int k = BASE; ; k += BASE) {
                            int t = k <= bias ? TMIN : (k >= bias + TMAX ? TMAX : k - bias);
                            if (q < t) {
                                break;
                            }
                            out.append(digitChar((int) (t + (q - t) % (BASE - t))));
                            q = (q - t) / (BASE - t);
                        }
                        out.append(digitChar((int) q));
                        // The first written delta (h == b) is damped by DAMP, later ones by 2.
                        bias = adapt((int) delta, h + 1, h == b);
                        delta = 0;
                        h++;
                    }
                }
                // Moving on to n + 1 passes one more position, so delta gains one.
                delta++;
                n++;
            }
            return out.toString();
        }

        /**
         * RFC 3492 bias adaptation: scale delta down, then divide by BASE - TMIN until it is at
         * most 455, adding BASE per division. For the first "bücher" delta: 744 / 700 = 1, plus 1
         * / 6 = 0, giving 0 + 36 * 1 / 39 = 0.
         */
        private static int adapt(int delta, int points, boolean first) {
            delta = first ? delta / DAMP : delta / 2;
            delta += delta / points;
            int k = 0;
            while (delta > ((BASE - TMIN) * TMAX) / 2) {
                delta /= BASE - TMIN;
                k += BASE;
            }
            return k + (BASE - TMIN + 1) * delta / (delta + SKEW);
        }

        /**
         * Case-insensitive digit value: letters give 0-25, digits 26-35, and anything else -1,
         * which decode treats as malformed.
         */
        private static int digit(char c) {
            if (c >= 'a' && c <= 'z') {
                return c - 'a';
            }
            if (c >= 'A' && c <= 'Z') {
                return c - 'A';
            }
            if (c >= '0' && c <= '9') {
                return c - '0' + 26;
            }
            return -1;
        }

        /**
         * Inverse of digit, always emitting lowercase letters; d must lie in 0-35.
         */
        private static char digitChar(int d) {
            return (char) (d < 26 ? 'a' + d : '0' + d - 26);
        }
    }

    // Mapping statuses stored in idna.bin.

    private static final int VALID = 0;
    /**
     * These statuses match the low three bits of each status record in idna.bin; any other value
     * reaches map's default branch and then fails validation.
     */
    private static final int MAPPED = 1;
    private static final int DEVIATION = 2;
    private static final int IGNORED = 4;
    private static final int STD3_VALID = 5;
    private static final int STD3_MAPPED = 6;

    /** Run-length tables loaded from {@code idna.bin}. */
    private static final class Table {

        /**
         * Built during Table's class initialization, so the resource is read once and the arrays
         * are not written after load returns.
         */
        static final Table INSTANCE = load();

        /**
         * starts[i] is the first code point of run i, ascending from 0; status and mapAt are
         * indexed in step with it.
         */
        int[] starts;
        byte[] status;
        int[] mapAt;   // start in pool, -1 = empty or non-mapping run
        int[] pool;    // [len, cp...] concatenated
        int[] jStarts; // Joining_Type runs
        int[] bStarts; // BidiClass runs
        int[] vStarts; // virama runs

        /** The index of the run containing {@code cp} (binary search over run starts). */
        int statusRun(int cp) {
            return run(starts, cp);
        }

        /** Appends the mapping of run {@code s} (no-op for empty mappings). */
        void appendMapping(int s, StringBuilder out) {
            // A pool entry is [len, cp1 .. cplen]; e.g. at = 7 with pool[7] = 2 appends pool[8]
            // and pool[9].
            int at = mapAt[s];
            if (at < 0) {
                return;
            }
            for (int k = 0; k < pool[at]; k++) {
                out.appendCodePoint(pool[at + 1 + k]);
            }
        }

        /** Joining_Type of {@code cp} (the JT_* constants). */
        int joining(int cp) {
            // Each property has its own run table, looked up the same way as the status runs.
            return jType[run(jStarts, cp)];
        }

        /** BidiClass of {@code cp} (the L/R/.../ON constants). */
        int bidi(int cp) {
            return bClass[run(bStarts, cp)];
        }

        /** Whether {@code cp} is a virama. */
        boolean virama(int cp) {
            return vFlag[run(vStarts, cp)] != 0;
        }

        /**
         * Finds the last start not above cp; mid rounds up so lo always advances and the loop
         * ends. With starts [0, 0x41, 0x5B], cp 0x50 gives run 1. Since starts begin at 0, every
         * non-negative cp lands in some run.
         */
        private static int run(int[] starts, int cp) {
            int lo = 0;
            int hi = starts.length - 1;
            while (lo < hi) {
                int mid = (lo + hi + 1) >>> 1;
                if (starts[mid] <= cp) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            return lo;
        }

        byte[] jType;  // Joining_Type, aligned with jStarts
        byte[] bClass; // BidiClass, aligned with bStarts
        byte[] vFlag;  // virama flag, aligned with vStarts

        private static Table load() {
            // The resource is a raw deflate stream (Inflater(true) expects no zlib header), and
            // the whole inflated body is read into memory before parsing.
            try (InputStream raw = Idna.class.getResourceAsStream("idna.bin")) {
                if (raw == null) {
                    throw new IllegalStateException("idna.bin missing");
                }
                byte[] b = new InflaterInputStream(raw, new Inflater(true)).readAllBytes();
                int[] pos = {4}; // past the "IDNA" magic
                if (b[0] != 'I' || b[1] != 'D' || b[2] != 'N' || b[3] != 'A') {
                    throw new IllegalStateException("bad idna.bin");
                }
                // A varint length precedes the version text, which is skipped unread.
                int versionLength = varint(b, pos);
                pos[0] += versionLength; // skip the version string
                Table t = new Table();
                int n = varint(b, pos);
                t.starts = new int[n];
                t.status = new byte[n];
                t.mapAt = new int[n];
                List<Integer> poolList = new ArrayList<>();
                int start = 0;
                // Each record packs the status in its low three bits and the run length above
                // them; e.g. 0x19 is status MAPPED for 3 code points. A run's start is the sum of
                // all earlier lengths.
                for (int i = 0; i < n; i++) {
                    int v = varint(b, pos);
                    t.starts[i] = start;
                    int st = v & 7;
                    t.status[i] = (byte) st;
                    start += v >>> 3;
                    // Only MAPPED, DEVIATION and STD3_MAPPED records carry a mapping; the
                    // DEVIATION mapping is stored but map never applies it.
                    if (st != MAPPED && st != DEVIATION && st != STD3_MAPPED) {
                        t.mapAt[i] = -1;
                        continue;
                    }
                    int len = varint(b, pos);
                    if (len == 0) {
                        t.mapAt[i] = -1; // empty mapping
                        continue;
                    }
                    t.mapAt[i] = poolList.size();
                    poolList.add(len);
                    for (int k = 0; k < len; k++) {
                        poolList.add(varint(b, pos));
                    }
                }
                t.pool = poolList.stream().mapToInt(Integer::intValue).toArray();
                // The Joining_Type, BidiClass and virama run-length sections.
                int[][] s = new int[1][];
                byte[][] v = new byte[1][];
                // The sections must be read in this order and with these property widths (3, 5 and
                // 1 bits), since pos moves through them in sequence.
                readRuns(b, pos, 3, s, v);
                t.jStarts = s[0];
                t.jType = v[0];
                readRuns(b, pos, 5, s, v);
                t.bStarts = s[0];
                t.bClass = v[0];
                readRuns(b, pos, 1, s, v);
                t.vStarts = s[0];
                t.vFlag = v[0];
                return t;
            } catch (IOException e) {
                // Read errors become unchecked so they propagate out of Table's initialization.
                throw new UncheckedIOException(e);
            }
        }

        /** One packed run-length section: {@code bits} of property, the rest run length. */
        private static void readRuns(byte[] b, int[] pos, int bits, int[][] starts, byte[][] vals) {
            int n = varint(b, pos);
            int[] s = new int[n];
            byte[] v = new byte[n];
            int start = 0;
            for (int i = 0; i < n; i++) {
                int x = varint(b, pos);
                s[i] = start;
                // With bits = 3, x = 0x2A gives property 2 and a run length of 5.
                v[i] = (byte) (x & ((1 << bits) - 1));
                start += x >>> bits;
            }
            starts[0] = s;
            vals[0] = v;
        }

        /** LEB128: 7 bits per byte, high bit set on continuation. */
        private static int varint(byte[] b, int[] pos) {
            int r = 0;
            for (int shift = 0; ; shift += 7) {
                // Unsigned LEB128 into an int: Java bytes are signed, so x is negative exactly
                // when the continuation bit is set; e.g. 0x96 0x01 gives 0x16 | (1 << 7) = 150.
                int x = b[pos[0]++];
                r |= (x & 0x7F) << shift;
                if (x >= 0) {
                    return r;
                }
            }
        }
    }
}
