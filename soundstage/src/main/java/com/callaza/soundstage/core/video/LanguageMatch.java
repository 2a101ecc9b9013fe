/*
 * Maps a player's language code to a preference, then ranks candidate tracks by their language
 * tags against it. Tags are parsed with LanguageTag, three-letter codes are folded into two-letter
 * ones through a table built at class load, and special player codes come from a fixed table.
 * Ranking weighs the accepted language's position first and the region second, and Chinese
 * preferences also check the script.
 */
package com.callaza.soundstage.core.video;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Chooses the track whose language tag best matches a player's language.
 */
public final class LanguageMatch {

    /** Three-letter language codes, including bibliographic ones, mapped to two-letter codes. */
    private static final Map<String, String> THREE_TO_TWO = new HashMap<>();

    /**
     * Regions treated as near one another for Latin American Spanish, including the numeric region
     * 419.
     */
    static final Set<String> LATIN_AMERICA = Set.of("419", "ar", "bo", "cl", "co", "cr", "cu", "do", "ec",
            "gt", "hn", "mx", "ni", "pa", "pe", "pr", "py", "sv", "us", "uy", "ve");

    static {
        // Built from the JDK's ISO language list. A language with no three-letter code throws
        // MissingResourceException and is skipped.
        for (String two : Locale.getISOLanguages()) {
            Locale locale = new Locale(two);
            try {
                THREE_TO_TWO.put(locale.getISO3Language(), two);
            } catch (MissingResourceException ignored) {
            }
        }
        // These extra codes are added only where the JDK table has no entry, so JDK mappings win.
        for (String[] pair : new String[][] {
                {"ger", "de"}, {"fre", "fr"}, {"dut", "nl"}, {"chi", "zh"}, {"cze", "cs"},
                {"gre", "el"}, {"per", "fa"}, {"rum", "ro"}, {"slo", "sk"}, {"ice", "is"},
                {"arm", "hy"}, {"baq", "eu"}, {"geo", "ka"}, {"mac", "mk"}, {"may", "ms"},
                {"alb", "sq"}, {"bur", "my"}, {"wel", "cy"}, {"tib", "bo"}, {"mao", "mi"},
                {"cmn", "zh"}
        })
            THREE_TO_TWO.putIfAbsent(pair[0], pair[1]);
    }

    /**
     * The languages a preference accepts, in order, with its region, the regions counted as near it,
     * and the Chinese script it requires, if any.
     */
    private record Variant(List<String> languages, String region, Set<String> near, String script) {

        /**
         * A preference that accepts these languages in order, with no region, no near regions and
         * no script.
         */
        Variant(List<String> languages) {
            this(languages, null, Set.of(), null);
        }
    }

    /** Player language codes that are not plain language tags, with what they accept. */
    private static final Map<String, Variant> VARIANTS = Map.ofEntries(
            Map.entry("en_pt", new Variant(List.of("en"))),
            Map.entry("en_ud", new Variant(List.of("en"))),
            Map.entry("enws", new Variant(List.of("en"))),
            Map.entry("enp", new Variant(List.of("en"))),
            Map.entry("lol_us", new Variant(List.of("en"))),
            Map.entry("esan", new Variant(List.of("es"), "es", Set.of(), null)),
            Map.entry("nb_no", new Variant(List.of("nb", "no", "nn"))),
            Map.entry("no_no", new Variant(List.of("no", "nb", "nn"))),
            Map.entry("nn_no", new Variant(List.of("nn", "no", "nb"))),
            Map.entry("hn_no", new Variant(List.of("nn", "no", "nb"))),
            Map.entry("fil_ph", new Variant(List.of("fil", "tl"))),
            Map.entry("tl_ph", new Variant(List.of("tl", "fil"))),
            Map.entry("bar", new Variant(List.of("de"))),
            Map.entry("ksh", new Variant(List.of("de"))),
            Map.entry("nds_de", new Variant(List.of("de"))),
            Map.entry("sxu", new Variant(List.of("de"))),
            Map.entry("swg", new Variant(List.of("de"))),
            Map.entry("fra_de", new Variant(List.of("de"))),
            Map.entry("val_es", new Variant(List.of("ca"))),
            Map.entry("hal_ua", new Variant(List.of("uk"))),
            Map.entry("rpr", new Variant(List.of("ru"))),
            Map.entry("zlm_arab", new Variant(List.of("ms"))),
            Map.entry("brb", new Variant(List.of("nl"))),
            Map.entry("vro", new Variant(List.of("et"))),
            Map.entry("ovd", new Variant(List.of("sv"))),
            Map.entry("sr_cs", new Variant(List.of("sr"))),
            Map.entry("sr_sp", new Variant(List.of("sr"))),
            Map.entry("lzh", new Variant(List.of("zh"), null, Set.of(), "hant"))
    );

    /**
     * Larger than any real rank, so a candidate ranked this way is never picked.
     */
    private static final int NO_MATCH = Integer.MAX_VALUE;

    private LanguageMatch() {
    }

    /**
     * Returns the lowercased base subtag, with three-letter codes mapped to two letters where
     * known, so "ger" and "deu" both give "de". Unknown three-letter codes pass through unchanged.
     * The codes und, mul and zxx give null.
     */
    public static String language(String tag) {
        String base = LanguageTag.base(tag);
        if (base == null || base.equals("und") || base.equals("mul") || base.equals("zxx"))
            return null;
        return base.length() == 3 ? THREE_TO_TWO.getOrDefault(base, base) : base;
    }

    /**
     * Takes the first subtag after the base that has two characters or three digits, lowercased.
     * "zh-Hant-TW" skips the four-letter script and gives "tw"; "es-419" gives "419".
     */
    public static String region(String tag) {
        if (tag == null) return null;
        String[] parts = LanguageTag.parts(tag);
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.length() == 2 || (part.length() == 3
                    && part.chars().allMatch(Character::isDigit)))
                return part.toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * False when either tag has no usable language.
     */
    public static boolean sameLanguage(String a, String b) {
        String la = language(a);
        return la != null && la.equals(language(b));
    }

    /**
     * Of the candidates, the one whose tag best matches the player's language, or none when no
     * candidate matches or the player's language is unknown.
     */
    public static <T> Optional<T> best(String playerLanguage, List<T> candidates, Function<T, String> tagOf) {
        Variant wanted = preference(playerLanguage);
        if (wanted == null)
            return Optional.empty();
        T best = null;
        int bestRank = NO_MATCH;
        for (T candidate : candidates) {
            int rank = rank(wanted, tagOf.apply(candidate));
            // A candidate must rank strictly lower to win, so on a tie the earlier candidate is
            // kept; candidates ranked NO_MATCH are never chosen.
            if (rank < bestRank) {
                bestRank = rank;
                best = candidate;
            }
        }
        return Optional.ofNullable(best);
    }

    private static Variant preference(String code) {
        if (code == null || code.isBlank()) return null;
        // Dashes become underscores, so "es-MX" and "es_mx" both look up and parse as "es_mx".
        String normal = code.strip().toLowerCase(Locale.ROOT).replace('-', '_');
        Variant variant = VARIANTS.get(normal);
        if (variant != null)
            return variant;
        // Codes not in VARIANTS accept only their own language; "pt_br", for example, accepts "pt"
        // with region "br".
        String language = language(normal);
        if (language == null) return null;
        String region = region(normal);
        // Chinese preferences carry the script stated by the code or implied by its region.
        if (language.equals("zh"))
            return new Variant(List.of("zh"), region, Set.of(), chineseScript(normal));
        // A Latin American Spanish preference counts the other Latin American regions as near.
        Set<String> near = language.equals("es") && region != null && LATIN_AMERICA.contains(region)
                ? LATIN_AMERICA : Set.of();
        return new Variant(List.of(language), region, near, null);
    }

    /**
     * Lower is better: the accepted language's position first, then the region tier (same, near,
     * none, other). A tag in the wrong script, or in no accepted language, does not match.
     */
    private static int rank(Variant wanted, String tag) {
        // A tag with no usable language gives null, which no accepted list contains, so such a tag
        // does not match.
        String language = language(tag);
        int index = language == null ? -1 : wanted.languages().indexOf(language);
        if (index < 0)
            return NO_MATCH;

        // With "zh_tw", whose script is hant, "zh-Hant" passes and "zh-CN" states hans and fails.
        // A bare "zh" ranks 1 * 4 = 4, after every regular match, whose ranks run from 0 to 3.
        if (wanted.script() != null) {
            String script = chineseScript(tag);
            if (!wanted.script().equals(script))
                // A bare tag that states no script still matches, after every other match.
                return script == null && LanguageTag.parts(tag).length == 1
                        ? (wanted.languages().size()) * 4 : NO_MATCH;
        }

        String region = region(tag);
        int tier;
        if (region != null && region.equals(wanted.region()))
            tier = 0;
        else if (region != null && wanted.near().contains(region))
            tier = 1;
        else
            // A tag without a region ranks ahead of one with an unrelated region.
            tier = region == null ? 2 : 3;

        // For nb_no, which accepts nb, no and nn with no region, a bare "nb" ranks 0 * 4 + 2 = 2
        // and "no-NO" ranks 1 * 4 + 3 = 7, so nb wins.
        return index * 4 + tier;
    }

    /**
     * The Chinese script a tag states, else the one its region uses, else none.
     */
    static String chineseScript(String tag) {
        if (tag == null) return null;
        String[] parts = LanguageTag.parts(tag.toLowerCase(Locale.ROOT));
        for (int i = 1; i < parts.length; i++)
            if (parts[i].equals("hant") || parts[i].equals("hans"))
                return parts[i];
        // An explicit hant or hans subtag wins over the region. Otherwise tw, hk and mo imply
        // hant, and cn, sg and my imply hans.
        String region = region(tag);
        if (region == null) return null;
        return switch (region) {
            case "tw", "hk", "mo" -> "hant";
            case "cn", "sg", "my" -> "hans";
            default -> null;
        };
    }
}
