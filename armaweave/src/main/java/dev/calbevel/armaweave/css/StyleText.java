/*
 * Parses two space-separated text properties into numeric Style fields and builds the
 * comma-separated feature string for the shaper from font properties. trimSpacing and textFit
 * reset every field they own before parsing, so they may run again on the same Style without
 * leaving stale state. features reads the computed strings from the Style and appends key=value
 * entries in a fixed order, taking care never to put a comma before the first entry.
 */
package dev.calbevel.armaweave.css;

import static dev.calbevel.armaweave.css.StyleIds.*;

import dev.calbevel.armaweave.font.Features;
import dev.calbevel.armaweave.font.LanguageTags;

/**
 * Rare text steps run on {@link Style}: {@code text-spacing-trim}, {@code text-fit}
 * and the font feature string. These resolve only computed-value fields.
 */
final class StyleText {

    private StyleText() {}

    /**
     * {@code text-spacing-trim}: a normal/space-all/trim-both/auto/trim-all keyword,
     * or a list of space-/trim-/allow- tokens over a trim-start default.
     */
    static void trimSpacing(Style s, String value) {
        // These defaults are the result for normal: trimStart 0, trimEnd 2, adjacent trimming on.
        s.trimStart = 0; s.trimEnd = 2; s.trimAdjacent = true; s.trimAll = false;
        switch (value) {
            case "normal" -> { /* defaults */ }
            case "space-all" -> { s.trimEnd = 0; s.trimAdjacent = false; }
            case "trim-both", "auto" -> { s.trimStart = 1; s.trimEnd = 1; }
            case "trim-all" -> s.trimAll = true;
            default -> {
                // A token list starts from trimStart 1 while trimEnd and trimAdjacent keep their
                // defaults; unknown tokens are ignored. Example: space-first allow-end gives
                // trimStart 2 and trimEnd 2.
                s.trimStart = 1;
                for (String token : CssWords.splitSpaces(value.trim())) {
                    switch (token) {
                        case "space-start" -> s.trimStart = 0;
                        case "space-first" -> s.trimStart = 2;
                        case "trim-start" -> s.trimStart = 1;
                        case "space-adjacent" -> s.trimAdjacent = false;
                        case "trim-adjacent" -> s.trimAdjacent = true;
                        case "space-end" -> s.trimEnd = 0;
                        case "trim-end" -> s.trimEnd = 1;
                        case "allow-end" -> s.trimEnd = 2;
                        default -> {
                        }
                    }
                }
            }
        }
    }

    /** {@code text-fit}: grow | shrink, per-line | per-line-all, and a percentage limit. */
    static void textFit(Style s, String value) {
        s.fitMode = 0; s.fitScope = 0; s.fitLimit = Float.NaN;
        for (String token : CssWords.splitSpaces(value.trim())) {
            switch (token) {
                case "grow" -> s.fitMode = 1;
                case "shrink" -> s.fitMode = 2;
                case "per-line" -> s.fitScope = 1;
                case "per-line-all" -> s.fitScope = 2;
                default -> {
                    if (token.endsWith("%")) {
                        s.fitLimit = Float.parseFloat(token.substring(0, token.length() - 1)) / 100;
                    }
                }
            }
        }
        // A limit that would move text the wrong way is dropped.
        if ((s.fitMode == 1 && s.fitLimit < 1) || (s.fitMode == 2 && s.fitLimit > 1)) {
            s.fitLimit = Float.NaN;
        }
    }

    /**
     * Expand the text-related properties into the comma-separated feature string
     * the shaper reads.
     * <ul>
     * <li>{@code font-language-override} -> {@code lng1}/{@code lng2}
     * <li>{@code font-synthesis-small-caps:none -> nsmc}, {@code font-synthesis-position:
     * none -> npos}
     * <li>{@code font-variant-emoji} -> a {@code vemo} level (1 text, 2 emoji, 3 unicode)
     * <li>{@code syn} -> {@code nobl}
     * <li>upright vertical text -> {@code vert} and {@code vkrn}</ul>
     */
    static String features(Style s, boolean small, boolean syn) {
        // Ligatures are turned off when {@code small} is set.
        String lig = small ? "none" : s.get(I_FONT_VARIANT_LIGATURES);
        // Features.resolve merges feature settings and variant values first; the entries below are
        // appended after its text.
        String fs = Features.resolve(s.get(I_FONT_FEATURE_SETTINGS), lig, s.get(I_FONT_VARIANT_CAPS),
                s.get(I_FONT_VARIANT_NUMERIC), s.get(I_FONT_VARIANT_POSITION),
                s.get(I_FONT_VARIANT_EAST_ASIAN), s.get(I_FONT_KERNING),
                FontSizing.alternates(s.get(I_FONT_VARIANT_ALTERNATES), s.fontFamily)).text();
        String lang = s.get(I_FONT_LANGUAGE_OVERRIDE).trim();
        if (lang.equals("normal") && LanguageTags.of(s.lang) != null) lang = "'" + LanguageTags.of(s.lang) + "'";
        // Only a value wrapped in matching quotes counts; the tag is padded with spaces or cut to
        // exactly four characters.
        if (lang.length() >= 3 && (lang.charAt(0) == '"' || lang.charAt(0) == '\'')
                && lang.charAt(lang.length() - 1) == lang.charAt(0)) {
            String tag = (lang.substring(1, lang.length() - 1) + "    ").substring(0, 4);
            fs = (fs.isEmpty() ? "" : fs + ",")
                    // The tag goes out as two 16-bit halves, high first.
                    + "lng1=" + (Features.tag(tag) >>> 16) + ",lng2=" + (Features.tag(tag) & 0xffff);
        }
        if (s.get(I_FONT_SYNTHESIS_SMALL_CAPS).equals("none")) {
            fs = fs.isEmpty() ? "nsmc=1" : fs + ",nsmc=1";
        }
        if (s.get(I_FONT_SYNTHESIS_POSITION).equals("none")) {
            fs = fs.isEmpty() ? "npos=1" : fs + ",npos=1";
        }
        int emo = switch (s.get(I_FONT_VARIANT_EMOJI)) {
            case "text" -> 1;
            case "emoji" -> 2;
            case "unicode" -> 3;
            default -> 0;
        };
        if (emo > 0) {
            fs = (fs.isEmpty() ? "" : fs + ",") + "vemo=" + emo;
        }
        if (syn) {
            fs = fs.isEmpty() ? "nobl=1" : fs + ",nobl=1";
        }
        // Only writing modes 1 and 2 from Style.mode count here, and only with upright
        // orientation.
        if ((Style.mode(s.get(I_WRITING_MODE)) == 1 || Style.mode(s.get(I_WRITING_MODE)) == 2)
                && s.get(I_TEXT_ORIENTATION).equals("upright")) {
            // contains is a substring test, so any existing entry whose text includes vert or vkrn
            // suppresses the added one.
            if (!fs.contains("vert")) {
                fs = fs.isEmpty() ? "vert=1" : fs + ",vert=1";
            }
            // Vertical kerning is off only when `font-kerning` is none.
            if (!fs.contains("vkrn")) {
                // fs is non-empty here because vert was either found or just appended, so the
                // leading comma always follows an entry.
                fs += ",vkrn=" + (s.get(I_FONT_KERNING).equals("none") ? 0 : 1);
            }
        }
        return fs;
    }
}
