/*
 * Turns CSS font-feature and font-variant property text, or a canonical tag=value list, into an
 * immutable set of OpenType feature tags with values. A Builder collects tags in a sorted map,
 * capping their number and clamping values. build() freezes them into sorted parallel arrays plus
 * a canonical text. of() parses that text back and caches the result. resolve() writes alternates,
 * kerning, the variant longhands and then the feature-settings list into one builder, so later
 * writes win. Lookups binary-search the tag array.
 */
package dev.calbevel.armaweave.font;

import dev.calbevel.armaweave.css.CssWords;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * OpenType feature settings: the resolved feature tags and values a
 * shaping run enables.  Immutable and cacheable.
 */
public final class Features {

    /**
     * Shared empty set returned for null, empty or all-unknown input; isEmpty() and overlay() rely
     * on its zero-length arrays.
     */
    public static final Features NONE =
            new Features(new int[0], new int[0], "");

    /** Parsed feature-settings strings, keyed by the raw text. */
    private static final Map<String, Features> PARSED
            = new ConcurrentHashMap<>();

    /**
     * Only new tags are refused at the limit; a tag already held may still be updated.
     */
    private static final int MAX_TAGS = 64;  // most tags a builder keeps

    // Sorted-by-tag parallel arrays (binary-searched on lookup).
    private final int[] tags;
    /**
     * values[i] belongs to tags[i]. Both are ordered by the tag's signed int value, the order
     * TreeMap gives Integer keys and Arrays.binarySearch expects, so a tag whose first character
     * is 0x80 or higher sorts first as a negative.
     */
    private final int[] values;
    /**
     * Canonical tag=value list in tag order, for example "kern=1,liga=0"; empty for NONE.
     */
    private final String text;

    private Features(int[] tags, int[] values, String text) {
        this.tags = tags;
        this.values = values;
        this.text = text;
    }

    /** The four-byte OpenType tag for a four-character name. */
    public static int tag(String name) {
        // Packs the first four characters big-endian, one per byte, so "liga" becomes 'l'<<24 |
        // 'i'<<16 | 'g'<<8 | 'a'; the name must have at least four characters.
        return name.charAt(0) << 24 | name.charAt(1) << 16
                | name.charAt(2) << 8 | name.charAt(3);
    }

    /**
     * Inverse of tag(): unpacks the four bytes from high to low back into characters, so
     * name(tag("kern")) is "kern".
     */
    public static String name(int tag) {
        return "" + (char) (tag >>> 24) + (char) ((tag >>> 16) & 0xff)
                + (char) ((tag >>> 8) & 0xff) + (char) (tag & 0xff);
    }

    public boolean isEmpty() {
        return tags.length == 0;
    }

    /** The resolved value for a tag, or {@code dflt} when absent. */
    public int value(int tag, int dflt) {
        // A negative index means the tag is absent, since binarySearch returns -(insertion
        // point)-1 on a miss.
        int i = Arrays.binarySearch(tags, tag);
        return i < 0 ? dflt : values[i];
    }

    /** The canonical settings text (parse input for the cache). */
    public String text() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    // ---- construction -------------------------------------------------

    /** Parsed (and cached) from a canonical {@code tag=value,...} string. */
    public static Features of(String text) {
        if (text == null || text.isEmpty()) {
            return NONE;
        }
        Features f = PARSED.get(text);
        if (f != null) {
            return f;
        }
        // Once the cache holds more than 512 entries it is emptied entirely before the new entry
        // is added, which keeps its size bounded for any number of distinct strings.
        if (PARSED.size() > 512) {
            PARSED.clear();
        }
        Builder b = new Builder();
        for (String part : CssWords.splitChar(text, ',')) {
            int eq = part.indexOf('=');
            // Only items whose '=' sits at index 4, meaning a four-character tag, are kept; other
            // items are skipped. The rest of the item is parsed as a decimal int and then clamped
            // by Builder.set.
            if (eq == 4) {
                b.set(part.substring(0, 4),
                        Integer.parseInt(part.substring(5)));
            }
        }
        f = b.build();
        // The key is the raw input, while f.text() is re-sorted: "liga=0,kern=1" is cached under
        // itself but its text reads "kern=1,liga=0".
        PARSED.put(text, f);
        return f;
    }

    /** The features of {@code base} overlaid by {@code top} (top wins). */
    public static Features overlay(Features base, Features top) {
        // An empty side short-circuits and the other instance is returned as is, without a
        // rebuild.
        if (base.isEmpty()) {
            return top;
        }
        if (top.isEmpty()) {
            return base;
        }
        Builder b = new Builder();
        // Base goes in first and top second, so on a shared tag top's value overwrites. The 64-tag
        // cap still applies, so once base fills it, top can only change tags that base already
        // has.
        for (int i = 0; i < base.tags.length; i++) {
            b.set(name(base.tags[i]), base.values[i]);
        }
        for (int i = 0; i < top.tags.length; i++) {
            b.set(name(top.tags[i]), top.values[i]);
        }
        return b.build();
    }

    /**
     * Mutable collector of tag values. set() returns this for chaining, and each build() snapshots
     * the current map into a new Features.
     */
    public static final class Builder {

        private final TreeMap<Integer, Integer> map = new TreeMap<>();

        public Builder set(String tag, int value) {
            // Values are clamped to 0..65535, so -3 stores 0 and 70000 stores 65535.
            if (map.size() < MAX_TAGS || map.containsKey(tag(tag))) {
                map.put(tag(tag), Math.max(0, Math.min(value, 0xffff)));
            }
            return this;
        }

        public Features build() {
            // An empty builder yields the shared NONE rather than a new empty object.
            if (map.isEmpty()) {
                return NONE;
            }
            int[] t = new int[map.size()];
            int[] v = new int[map.size()];
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (var e : map.entrySet()) {
                t[i] = e.getKey();
                v[i++] = e.getValue();
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(name(e.getKey())).append('=').append(e.getValue());
            }
            return new Features(t, v, sb.toString());
        }
    }

    // ---- CSS grammar -> features --------------------------------------

    /** Parse one feature-settings list into {@code out}. */
    public static void settings(String value, Builder out) {
        // Expects items like "liga" 0 or 'smcp' off: a quoted four-character tag, then nothing or
        // on (1), off (0), or a number.
        String v = value.trim();
        if (v.equalsIgnoreCase("normal")) {
            return;
        }
        for (String item : CssWords.splitChar(v, ',')) {
            String s = item.trim();
            // Six characters is the shortest valid item: two quotes around four tag characters.
            if (s.length() < 6) {
                throw new IllegalArgumentException("feature");
            }
            char q = s.charAt(0);
            // The closing quote must match the opening one and come right after four characters,
            // so "lig" or "ligat" fail here.
            if ((q != '"' && q != '\'') || s.charAt(5) != q) {
                throw new IllegalArgumentException("feature tag");
            }
            String tag = s.substring(1, 5);
            for (int i = 0; i < 4; i++) {
                // Tag characters are limited to printable ASCII, 0x20 through 0x7e.
                if (tag.charAt(i) < 0x20 || tag.charAt(i) > 0x7e) {
                    throw new IllegalArgumentException("feature tag");
                }
            }
            String rest = s.substring(6).trim().toLowerCase();
            int n;
            if (rest.isEmpty() || rest.equals("on")) {
                n = 1;
            } else if (rest.equals("off")) {
                n = 0;
            } else if (rest.length() <= 5
                    && CssWords.digits(rest)) {
                n = Integer.parseInt(rest);
            } else {
                throw new IllegalArgumentException("feature value");
            }
            // Each item is written as soon as it validates, so an exception from a later item
            // leaves the earlier ones already in out.
            out.set(tag, n);
        }
    }

    /**
     * Resolve the CSS longhand properties to features.  Unknown words
     * are ignored; invalid feature settings are dropped as a unit.
     */
    public static Features resolve(String settings, String ligatures,
            String caps, String numeric, String position,
            String eastAsian, String kerning) {
        return resolve(settings, ligatures, caps, numeric, position,
                eastAsian, kerning, Map.of());
    }

    /**
     * Resolve including {@code font-variant-alternates}' named features.
     * Order: the alternates first, then kerning and the
     * {@code font-variant} longhands, then {@code font-feature-settings}
     * (which wins overall).
     */
    public static Features resolve(String settings, String ligatures,
            String caps, String numeric, String position,
            String eastAsian, String kerning, Map<String, Integer> alternates) {
        // Every source writes into one builder, so each later step overrides earlier ones on the
        // same tag. For example, font-variant-ligatures none sets calt to 0, but a settings item
        // "calt" 1 turns it back on.
        Builder b = new Builder();
        for (var e : alternates.entrySet()) {
            b.set(e.getKey(), e.getValue());
        }
        // Other kerning values leave the kern feature unset.
        switch (kerning) {
            case "none" -> b.set("kern", 0);
            case "normal" -> b.set("kern", 1);
            default -> {
            }
        }
        // Words apply left to right, so in "none contextual" the later word sets calt back to 1.
        for (String w : CssWords.splitSpaces(ligatures)) {
            switch (w) {
                case "none" -> {
                    for (String t : new String[]{"liga", "clig", "dlig",
                            "hlig", "calt"}) {
                        b.set(t, 0);
                    }
                }
                case "common-ligatures" -> b.set("liga", 1).set("clig", 1);
                case "no-common-ligatures" -> b.set("liga", 0).set("clig", 0);
                case "discretionary-ligatures" -> b.set("dlig", 1);
                case "no-discretionary-ligatures" -> b.set("dlig", 0);
                case "historical-ligatures" -> b.set("hlig", 1);
                case "no-historical-ligatures" -> b.set("hlig", 0);
                case "contextual" -> b.set("calt", 1);
                case "no-contextual" -> b.set("calt", 0);
                default -> {
                }
            }
        }
        for (String w : CssWords.splitSpaces(caps)) {
            switch (w) {
                case "small-caps" -> b.set("smcp", 1);
                case "all-small-caps" -> b.set("smcp", 1).set("c2sc", 1);
                case "petite-caps" -> b.set("pcap", 1);
                case "all-petite-caps" -> b.set("pcap", 1).set("c2pc", 1);
                case "unicase" -> b.set("unic", 1);
                case "titling-caps" -> b.set("titl", 1);
                default -> {
                }
            }
        }
        for (String w : CssWords.splitSpaces(numeric)) {
            switch (w) {
                case "lining-nums" -> b.set("lnum", 1);
                case "oldstyle-nums" -> b.set("onum", 1);
                case "proportional-nums" -> b.set("pnum", 1);
                case "tabular-nums" -> b.set("tnum", 1);
                case "diagonal-fractions" -> b.set("frac", 1);
                case "stacked-fractions" -> b.set("afrc", 1);
                case "ordinal" -> b.set("ordn", 1);
                case "slashed-zero" -> b.set("zero", 1);
                default -> {
                }
            }
        }
        // position is matched as one whole word, not split on spaces like the other longhands.
        switch (position) {
            case "sub" -> b.set("subs", 1).set("psub", 1);
            case "super" -> b.set("sups", 1).set("psup", 1);
            default -> {
            }
        }
        for (String w : CssWords.splitSpaces(eastAsian)) {
            switch (w) {
                case "jis78" -> b.set("jp78", 1);
                case "jis83" -> b.set("jp83", 1);
                case "jis90" -> b.set("jp90", 1);
                case "jis04" -> b.set("jp04", 1);
                case "simplified" -> b.set("smpl", 1);
                case "traditional" -> b.set("trad", 1);
                case "full-width" -> b.set("fwid", 1);
                case "proportional-width" -> b.set("pwid", 1);
                case "ruby" -> b.set("ruby", 1);
                default -> {
                }
            }
        }
        // settings is applied last so that explicit feature settings override everything derived
        // above; the value normal adds nothing.
        Builder s = new Builder();
        try {
            settings(settings, s);
            for (var e : s.map.entrySet()) {
                b.set(name(e.getKey()), e.getValue());
            }
        } catch (IllegalArgumentException ignore) {
            // Invalid settings are dropped as a unit; the
            // longhands stand.
        }
        return b.build();
    }
}
