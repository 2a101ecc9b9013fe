/*
 * Finds soft-hyphen break points in words using Liang-style pattern dictionaries, loaded lazily
 * from classpath resources with one shared instance per language set. setFor turns a language tag
 * into a set name, of caches the loaded result, and parse or parseTex fills the pattern, exception
 * and alphabet tables. breaks computes a break mask for one lowercase word. soften walks a
 * string's letter runs, lowercases each candidate and inserts SHY where that mask allows. The
 * six-argument soften lets neighbouring text join the word but keeps only SHYs inside or at the
 * end of the word.
 */
package dev.calbevel.armaweave.page;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dictionary-based discretionary hyphenation: an embedded Liang pattern dictionary per
 * language — {@code .pat} for en-us/en-gb/de/fr/es/it/pt/nl/da/nb/nn/pl/uk/el/la/cs, TeX
 * {@code hyph-*.tex} for sv/ru/tr — with words soft-broken by inserting SHY at each
 * pattern opportunity.
 */
final class Hyphenator {

    /**
     * Default minimum run length, used when soften is given a negative minWord.
     */
    static final int MIN_WORD = 5;

    private static final char SHY = '­';

    static final Set<String> LANGS = Set.of("en-us", "en-gb", "de", "fr", "es", "it", "pt", "nl",
            "da", "nb", "nn", "pl", "uk", "el", "la", "cs", "sv", "ru", "tr");

    private static final Set<String> TEX = Set.of("sv", "ru", "tr");

    /**
     * Caches an Optional per set, so a missing resource or an IOException is stored as empty and
     * never retried; computeIfAbsent runs load at most once per set name.
     */
    private static final Map<String, Optional<Hyphenator>> LOADED = new ConcurrentHashMap<>();

    /**
     * Maps a pattern's letters, with '.' marking word edges, to its levels; levels[k] is the digit
     * written before letter k, so the array is one longer than the key.
     */
    private final Map<String, int[]> patterns = new HashMap<>();
    private final Map<String, boolean[]> exceptions = new HashMap<>();
    /**
     * Every character seen in patterns or exceptions; soften skips any word that contains a
     * character outside this set.
     */
    private final Set<Character> alphabet = new HashSet<>();
    /**
     * Length of the longest pattern key, which bounds the substring lengths tried in breaks.
     */
    private int longest;
    private Locale locale = Locale.ROOT;

    int left = 2;
    int right = 2;

    /** The bundled set a language tag selects, or {@code null} when uncovered. */
    static String setFor(String lang) {
        if (lang == null) {
            return null;
        }
        // Normalises the tag, so "EN_GB" becomes "en-gb" and selects en-gb, "en-AU" selects en-us,
        // "no-NO" selects nb, and "de-CH" selects de through its primary subtag.
        String tag = lang.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        int dash = tag.indexOf('-');
        String primary = dash < 0 ? tag : tag.substring(0, dash);
        if (primary.equals("en")) {
            return tag.equals("en-gb") || tag.startsWith("en-gb-") ? "en-gb" : "en-us";
        }
        if (primary.equals("no")) {
            return "nb";
        }
        return LANGS.contains(primary) ? primary : null;
    }

    /** The shared, lazily loaded hyphenator for a tag, or {@code null} when uncovered. */
    static Hyphenator of(String lang) {
        String set = setFor(lang);
        // An uncovered tag is rejected before the cache is touched, and a failed load turns into
        // null through orElse.
        return set == null ? null : LOADED.computeIfAbsent(set, Hyphenator::load).orElse(null);
    }

    private static Optional<Hyphenator> load(String set) {
        boolean tex = TEX.contains(set);
        String name = tex ? "hyph-" + set + ".tex" : set + ".pat";
        try (InputStream in = Hyphenator.class.getResourceAsStream("/armaweave/hyphenation/" + name)) {
            if (in == null) {
                return Optional.empty();
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Hyphenator h = tex ? parseTex(text) : parse(text);
            if (set.equals("tr")) {
                h.locale = Locale.forLanguageTag("tr"); // Turkish dotted/dotless i lowercasing
            }
            return Optional.of(h);
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Parses {@code .pat} text; lines starting with {@code %} are comments. */
    static Hyphenator parse(String text) {
        Hyphenator h = new Hyphenator();
        int section = 0; // 0 = header, 1 = patterns, 2 = exceptions
        for (String line : text.split("\n")) {
            // Only a '%' in the very first column marks a comment, because the check runs before
            // trim; trim also removes the '\r' left by splitting on "\n" alone.
            if (line.isEmpty() || line.charAt(0) == '%') {
                continue;
            }
            line = line.trim();
            if (line.startsWith("@minimums")) {
                String[] fields = line.split("\\s+");
                // "@minimums 2 3" sets left to 2 and right to 3; lines that come before any
                // section header and are not directives are ignored.
                h.left = Integer.parseInt(fields[1]);
                h.right = Integer.parseInt(fields[2]);
            } else if (line.equals("@patterns")) {
                section = 1;
            } else if (line.equals("@exceptions")) {
                section = 2;
            } else if (section == 1) {
                h.addPattern(line);
            } else if (section == 2) {
                h.addException(line);
            }
        }
        return h;
    }

    /** Parses hyph-*.tex text: comments stripped; minimums read from the header comments. */
    static Hyphenator parseTex(String text) {
        Hyphenator h = new Hyphenator();
        // The leading comment header may hold a "hyphenmins:" block with generation/typesetting
        // sub-blocks of left:/right: minima; typesetting values win when present.
        StringBuilder body = new StringBuilder();
        int[][] mins = new int[2][2]; // [0] generation, [1] typesetting; [..][0]=left, [..][1]=right
        int block = -1;
        boolean header = true;
        boolean inMins = false;
        for (String line : text.split("\r?\n")) {
            if (header && line.startsWith("%")) {
                String key = line.substring(1).trim();
                // A top-level key is written with exactly one space after '%'; deeper-indented
                // lines are sub-entries, and any other top-level key ends the hyphenmins block.
                if (line.startsWith("% ") && !line.startsWith("%  ")) {
                    inMins = key.equals("hyphenmins:");
                } else if (inMins && key.equals("generation:")) {
                    block = 0;
                } else if (inMins && key.equals("typesetting:")) {
                    block = 1;
                } else if (inMins && block >= 0 && key.startsWith("left:")) {
                    mins[block][0] = Integer.parseInt(key.substring(5).trim());
                } else if (inMins && block >= 0 && key.startsWith("right:")) {
                    mins[block][1] = Integer.parseInt(key.substring(6).trim());
                }
            } else {
                // The header ends at the first line not starting with '%', so minima are read only
                // from the leading comment block.
                header = false;
            }
            // The comment text of every line, header lines included, is cut off before it goes
            // into body, so markers written inside comments are never found by listOf.
            int pct = line.indexOf('%');
            body.append(pct < 0 ? line : line.substring(0, pct)).append('\n');
        }
        // Typesetting minima win only when their left value is positive; for example generation
        // 1/2 and typesetting 2/2 gives 2/2, and if neither block was read the defaults of 2 stay.
        int[] chosen = mins[1][0] > 0 ? mins[1] : mins[0];
        if (chosen[0] > 0) {
            h.left = chosen[0];
            h.right = chosen[1];
        }
        // Only the first \patterns{ block and the first \hyphenation{ block are read.
        for (String p : listOf(body, "\\patterns{")) {
            h.addPattern(p);
        }
        for (String w : listOf(body, "\\hyphenation{")) {
            h.addException(w);
        }
        return h;
    }

    /** Entries between a brace-open marker and the next {@code }}, whitespace-split. */
    private static List<String> listOf(CharSequence text, String open) {
        String s = text.toString();
        int from = s.indexOf(open);
        if (from < 0) {
            return List.of();
        }
        from += open.length();
        int to = s.indexOf('}', from);
        // If the closing brace is missing, the list runs to the end of the text.
        return Arrays.asList(s.substring(from, to < 0 ? s.length() : to).trim().split("\\s+"));
    }

    private void addPattern(String p) {
        StringBuilder key = new StringBuilder();
        // The levels array is sized for the worst case and trimmed afterwards; for example ".ab1c"
        // gives key ".abc" with levels [0,0,0,1,0].
        int[] levels = new int[p.length() + 1];
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (c >= '0' && c <= '9') {
                levels[key.length()] = c - '0';
            } else {
                key.append(c);
                if (c != '.') {
                    alphabet.add(c); // '.' is the word-edge mark, not an alphabet letter
                }
            }
        }
        longest = Math.max(longest, key.length());
        patterns.put(key.toString(), Arrays.copyOf(levels, key.length() + 1));
    }

    private void addException(String w) {
        StringBuilder key = new StringBuilder();
        // For example "hy-phen" gives key "hyphen" with at[2] true, which marks a break before the
        // 'p'.
        boolean[] at = new boolean[w.length() + 1];
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            if (c == '-') {
                at[key.length()] = true;
            } else {
                key.append(c);
                alphabet.add(c);
            }
        }
        exceptions.put(key.toString(), Arrays.copyOf(at, key.length() + 1));
    }

    /**
     * Discretionary-break mask over a lowercase word: {@code out[i]} marks a break before {@code
     * word[i]}; {@code out[0]} and {@code out[len]} are always {@code false}. {@code before} /
     * {@code after} are edge minima, each treated as at least 1.
     */
    boolean[] breaks(String word, int before, int after) {
        int n = word.length();
        boolean[] out = new boolean[n + 1];
        // Exceptions are matched on the exact string and replace the pattern result entirely; the
        // edge minima still apply below.
        boolean[] ex = exceptions.get(word);
        if (ex != null) {
            for (int p = 1; p < n; p++) {
                out[p] = ex[p];
            }
        } else {
            // Wrapping the word in '.' lets edge patterns such as ".ab" match only at the start or
            // end, and it shifts indexes by one, so a break before word[p] is read from level[p +
            // 1].
            String s = "." + word + ".";
            int[] level = new int[s.length() + 1];
            for (int i = 0; i < s.length(); i++) {
                // Every substring starting at i is tried, up to the longest key or the end of s,
                // and at each gap the highest level wins.
                for (int l = 1; l <= Math.min(longest, s.length() - i); l++) {
                    int[] vals = patterns.get(s.substring(i, i + l));
                    if (vals != null) {
                        for (int j = 0; j <= l; j++) {
                            level[i + j] = Math.max(level[i + j], vals[j]);
                        }
                    }
                }
            }
            for (int p = 1; p < n; p++) {
                out[p] = (level[p + 1] & 1) == 1; // odd level marks a break opportunity
            }
        }
        // Clears positions closer to either edge than the minima, and clamping to 1 always clears
        // out[0] and out[n]; with n=8, before 2 and after 3, only p=2 through 5 can stay.
        for (int p = 0; p <= n; p++) {
            if (p < Math.max(before, 1) || n - p < Math.max(after, 1)) {
                out[p] = false;
            }
        }
        return out;
    }

    /** The word with SHY inserted at each opportunity, or it unchanged. */
    String soften(String word, int minWord, int before, int after) {
        // Leaves the word untouched if it is shorter than 4 chars or already contains SHY, so
        // running it twice adds nothing.
        if (word.indexOf(SHY) >= 0 || word.length() < 4) {
            return word;
        }
        StringBuilder out = null;
        int copied = 0;
        int i = 0;
        while (i < word.length()) {
            if (!letter(word.charAt(i))) {
                i++;
                continue;
            }
            int runEnd = i;
            while (runEnd < word.length() && letter(word.charAt(runEnd))) {
                runEnd++;
            }
            // Trims apostrophe-like characters from the ends of the run so that only letters are
            // looked up; "'hello'" is looked up as "hello".
            int start = i;
            int stop = runEnd;
            while (start < stop && !Character.isLetter(word.charAt(start))) {
                start++;
            }
            while (stop > start && !Character.isLetter(word.charAt(stop - 1))) {
                stop--;
            }
            // A run next to a digit or an underscore, as in "abc123" or "var_name", is treated as
            // code and not broken.
            boolean code = (start > 0 && (Character.isDigit(word.charAt(start - 1)) || word.charAt(start - 1) == '_'))
                    || (stop < word.length()
                    && (Character.isDigit(word.charAt(stop)) || word.charAt(stop) == '_'));
            if (!code && stop - start >= Math.max(minWord < 0 ? MIN_WORD : minWord, 2)) {
                String lc = word.substring(start, stop).toLowerCase(locale);
                // Lowercasing can change length, as with 'İ' outside Turkish, and then the mask
                // indexes would not line up with the original, so such words are skipped.
                if (lc.length() == stop - start && known(lc)) {
                    boolean[] at = breaks(lc, before < 0 ? left : before, after < 0 ? right : after);
                    for (int p = 1; p < stop - start; p++) {
                        if (at[p]) {
                            // The builder is created lazily, so a word with no breaks is returned
                            // as the very same instance.
                            if (out == null) {
                                out = new StringBuilder(word.length() + 4);
                            }
                            // Copies from the last copy point up to the break and then adds SHY;
                            // the tail is appended once the loop ends.
                            out.append(word, copied, start + p).append(SHY);
                            copied = start + p;
                        }
                    }
                }
            }
            i = runEnd;
        }
        return out == null ? word : out.append(word, copied, word.length()).toString();
    }

    /**
     * {@link #soften(String, int, int, int)} treating {@code lead} / {@code trail} as attached
     * letters; only SHYs falling strictly inside the word are kept.
     */
    String soften(String word, int minWord, int before, int after, String lead, String trail) {
        if (word.isEmpty()) {
            return word;
        }
        // Lead and trail attach only when the word's own first or last character is letter-like;
        // otherwise nothing joins across that edge.
        if (!letter(word.charAt(0))) {
            lead = "";
        }
        if (!letter(word.charAt(word.length() - 1))) {
            trail = "";
        }
        if (lead.isEmpty() && trail.isEmpty()) {
            return soften(word, minWord, before, after);
        }
        String full = lead + word + trail;
        String s = soften(full, minWord, before, after);
        // If softening the joined text inserts nothing, the word is returned unchanged.
        if (s.equals(full)) {
            return word;
        }
        StringBuilder out = new StringBuilder(word.length() + 4);
        int o = 0; // index into full, not counting inserted SHYs
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == SHY) {
                // Keeps a SHY after at least one word char, up to and including the boundary with
                // trail; with lead "ab" and word "cdef", SHYs at o=3..6 are kept and one at o=2 is
                // dropped.
                if (o > lead.length() && o <= lead.length() + word.length()) {
                    out.append(c);
                }
            } else {
                if (o >= lead.length() && o < lead.length() + word.length()) {
                    out.append(c);
                }
                o++;
            }
        }
        return out.toString();
    }

    private boolean known(String lc) {
        for (int i = 0; i < lc.length(); i++) {
            if (!alphabet.contains(lc.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    static boolean letter(char c) {
        // ASCII apostrophe, right single quotation mark and modifier letter apostrophe count as
        // word characters, so a contraction stays one run.
        return Character.isLetter(c) || c == '\'' || c == '’' || c == 'ʼ';
    }
}
