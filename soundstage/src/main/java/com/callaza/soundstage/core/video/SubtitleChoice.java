/*
 * Turns a stored subtitle setting into what the player renders and shows. resolve maps a choice to
 * a track key, next cycles the button, describe builds its label, and autoIndex picks the embedded
 * track that auto falls back to. mediaLabel builds track labels, adding the cleaned title only
 * when it says more than the language and format words do. Language codes go through
 * LanguageTag.base and a three-to-two-letter table built once at class load. Memory keeps
 * per-video choices in a bounded, access-ordered map behind its own lock.
 */
package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.PlayerText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

/**
 * The subtitle setting a user picks per video (and remembers): off, follow the
 * media defaults, or one exact track among those the player can show.
 */
public final class SubtitleChoice {

    /**
     * These reserved values are tested before option keys, so a track keyed with either string is
     * read as the setting, not the track.
     */
    public static final String AUTO = "auto";
    public static final String OFF = "off";

    /**
     * Player text keys. LABEL takes four arguments in the order language, title, kind, forced,
     * each an empty string when absent.
     */
    public static final String LABEL = "gui.soundstage.track.subtitle";
    public static final String UNKNOWN_LANGUAGE = "gui.soundstage.track.unknown_language";
    public static final String TITLED = "gui.soundstage.track.titled";
    public static final String KIND = "gui.soundstage.track.kind";
    public static final String FORCED = "gui.soundstage.track.forced";
    static final int MAX_TITLE = 64;

    public record Option(String key, String label) {
    }

    private SubtitleChoice() {
    }

    /**
     * The track key to render, or empty for no subtitles. An unknown or absent
     * key means auto.
     */
    public static Optional<String> resolve(String choice, List<Option> options, String autoKey) {
        // Off wins before the list is checked. A choice naming a track no longer in options falls
        // back to autoKey: choice "x" with options [a, b] and autoKey "a" yields "a".
        if (OFF.equals(choice)) return Optional.empty();
        if (choice != null && !AUTO.equals(choice)) {
            for (Option o : options) if (o.key().equals(choice)) return Optional.of(choice);
        }
        return Optional.ofNullable(autoKey);
    }

    /**
     * The embedded track auto shows, if any.
     *
     * <p>The best match for the player's language among non-forced tracks with
     * a language wins. Otherwise the first default track shows; forced ones
     * qualify only when every track is forced.
     */
    public static Optional<Integer> autoIndex(int count, IntFunction<String> language,
            IntPredicate isDefault, IntPredicate forced, String playerLanguage) {
        // Forced tracks never enter language matching. any records whether at least one non-forced
        // track exists.
        List<Integer> ordinary = new ArrayList<>();
        boolean any = false;
        for (int i = 0; i < count; i++) {
            if (forced.test(i)) continue;
            any = true;
            if (language.apply(i) != null) ordinary.add(i);
        }
        Optional<Integer> mine = LanguageMatch.best(playerLanguage, ordinary, language::apply);
        if (mine.isPresent()) return mine;
        // Example: track 0 is forced and default, track 1 is default with no language, so track 1
        // wins. If both were forced, any stays false and track 0 wins as the first default.
        for (int i = 0; i < count; i++) if (isDefault.test(i) && (!any || !forced.test(i))) return Optional.of(i);
        return Optional.empty();
    }

    /** Advance one step through auto → off → options → back to auto: the button's cycle. */
    public static String next(String current, List<Option> options) {
        // Null counts as auto, so a fresh video's first press goes to off.
        if (current == null || AUTO.equals(current)) return OFF;
        // With no options the cycle is just auto and off.
        if (OFF.equals(current)) return options.isEmpty() ? AUTO : options.get(0).key();
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).key().equals(current)) {
                // After the last option the cycle wraps to auto.
                return i + 1 < options.size() ? options.get(i + 1).key() : AUTO;
            }
        }
        // A key not among the options, such as one for a track that disappeared, rejoins the cycle
        // at auto.
        return AUTO;
    }

    /**
     * The button's collapsed label. {@code auto} names the track it resolved to.
     */
    public static String describe(String choice, List<Option> options, String autoKey) {
        if (OFF.equals(choice)) return "Off";
        if (choice != null && !AUTO.equals(choice)) {
            for (Option o : options) if (o.key().equals(choice)) return o.label();
        }
        // An autoKey missing from options shows as the raw key, because label falls back to it.
        String picked = autoKey == null ? "none" : label(autoKey, options);
        return "Auto (" + picked + ")";
    }

    private static String label(String key, List<Option> options) {
        for (Option o : options) if (o.key().equals(key)) return o.label();
        return key;
    }

    /** The embedded track's label as encoded player text. */
    public static String mediaLabel(String language, String title, boolean forced) {
        return mediaLabel(language, title, forced, null);
    }

    /** Language, then the title if it adds something, then the kind, then the forced mark. */
    public static String mediaLabel(String language, String title, boolean forced, String kind) {
        String name = languageName(language);
        String cleaned = cleanTitle(title);
        // The title is dropped when it is empty after cleaning, or when every word is a format
        // word or part of the language name, e.g. "English SRT" on an English track.
        boolean named = !cleaned.isEmpty() && addsSomething(cleaned, name);
        return PlayerText.of(LABEL,
                name == null ? PlayerText.nested(UNKNOWN_LANGUAGE) : PlayerText.language(language),
                named ? PlayerText.nested(TITLED, cleaned) : "",
                kind != null ? PlayerText.nested(KIND, kind) : "",
                forced ? PlayerText.nested(FORCED) : "").encode();
    }

    /** Format words authors leave in titles: they say nothing about the track. */
    private static final Set<String> FORMATS = Set.of("SUBRIP", "SRT", "ASS", "SSA", "PGS", "SUP", "VOBSUB",
            "DVDSUB", "WEBVTT", "VTT", "HDMV", "TX3G", "MOV_TEXT", "TEXT", "UTF", "UTF8", "SUB", "SUBS",
            "SUBTITLE", "SUBTITLES");

    /** Whether the title has a word that is neither a format word, part of the
     *  language name, nor an all-uppercase language code. */
    static boolean addsSomething(String title, String languageName) {
        // The test below is a substring test on the upper-cased name, so a word like "ENG" is
        // skipped under "ENGLISH".
        String lang = languageName == null ? "" : languageName.toUpperCase(java.util.Locale.ROOT);
        // Splits on runs of anything but letters, digits and underscore, so "Signs/English" gives
        // "Signs" and "English".
        for (String word : title.split("[^\\p{L}\\p{N}_]+")) {
            if (word.isEmpty()) continue;
            String upper = word.toUpperCase(java.util.Locale.ROOT);
            if (FORMATS.contains(upper)) continue;
            if (lang.contains(upper)) continue;
            // Any two-letter word counts as a code; a three-letter word counts only when
            // languageName knows it.
            boolean code = word.length() == 2
                    || word.length() == 3 && languageName(word.toLowerCase(java.util.Locale.ROOT)) != null;
            // A word adds something unless it is both all uppercase and a code. With an English
            // language name, "FR" is skipped while "Fr" and "Signs" are kept.
            if (!word.equals(upper) || !code) return true;
        }
        return false;
    }

    /**
     * A track title the player will show, at most {@link #MAX_TITLE} chars:
     * only shown code points, without line breaks, format characters (other
     * than marks), surrogates or private-use characters; stripped.
     */
    static String cleanTitle(String title) {
        if (title == null) return "";
        StringBuilder out = new StringBuilder(Math.min(title.length(), MAX_TITLE));
        // The cap is checked against kept chars before each append, so dropped characters don't
        // use up room.
        for (int i = 0; i < title.length() && out.length() < MAX_TITLE; ) {
            // Walks by code point, so a surrogate pair is judged as one character.
            int c = title.codePointAt(i);
            i += Character.charCount(c);
            int type = Character.getType(c);
            // Same vocabulary the subtitle text draws from (CueParser.shown).
            if (c != '\n' && CueParser.shown(c)
                    && (type != Character.FORMAT || CueParser.mark(c))
                    && type != Character.SURROGATE && type != Character.PRIVATE_USE) {
                out.appendCodePoint(c);
            }
        }
        return out.toString().strip();
    }

    /** ISO 639-2 three-letter codes to ISO 639-1 two-letter ones. */
    private static final Map<String, String> ISO3 = new HashMap<>();

    static {
        // Each two-letter code is keyed by its three-letter form. A code with no such form throws
        // and is skipped.
        for (String two : Locale.getISOLanguages()) {
            Locale l = new Locale(two);
            try { ISO3.put(l.getISO3Language(), two); } catch (MissingResourceException ignored) { }
        }
        // Bibliographic codes, which Locale does not report.
        ISO3.putIfAbsent("ger", "de");
        ISO3.putIfAbsent("fre", "fr");
        ISO3.putIfAbsent("dut", "nl");
        ISO3.putIfAbsent("chi", "zh");
        ISO3.putIfAbsent("cze", "cs");
        ISO3.putIfAbsent("gre", "el");
        ISO3.putIfAbsent("per", "fa");
        ISO3.putIfAbsent("rum", "ro");
        ISO3.putIfAbsent("slo", "sk");
        ISO3.putIfAbsent("ice", "is");
        ISO3.putIfAbsent("arm", "hy");
        ISO3.putIfAbsent("baq", "eu");
        ISO3.putIfAbsent("geo", "ka");
        ISO3.putIfAbsent("mac", "mk");
        ISO3.putIfAbsent("may", "ms");
        ISO3.putIfAbsent("alb", "sq");
        ISO3.putIfAbsent("bur", "my");
        ISO3.putIfAbsent("wel", "cy");
        ISO3.putIfAbsent("tib", "bo");
    }

    /** Display name of a code in English; {@link #languageName(String, Locale)}
     *  names it in another language. */
    static String languageName(String language) {
        return languageName(language, java.util.Locale.ENGLISH);
    }

    /** Display name of a code, in the reader's language; null when unknown. */
    public static String languageName(String language, java.util.Locale words) {
        if (language == null || language.isBlank()) return null;
        String code = LanguageTag.base(language);
        // "und" is the undetermined-language code and gets no name.
        if (code == null || code.equals("und")) return null;
        // Codes of any length other than two or three are unknown, and three-letter ones must be
        // in ISO3.
        String two = code.length() == 3 ? ISO3.get(code) : code.length() == 2 ? code : null;
        if (two == null) return null;
        Locale lang = new Locale(two);
        java.util.Locale read = words == null ? java.util.Locale.ENGLISH : words;
        String name = lang.getDisplayLanguage(read);
        // A name that merely echoes the code names nothing.
        if (name.isEmpty() || name.equalsIgnoreCase(two) || name.equalsIgnoreCase(code)) return null;
        // Capitalises the first char in the reader's locale, since some locales give lower-case
        // language names.
        return name.substring(0, 1).toUpperCase(read) + name.substring(1);
    }

    /**
     * Remembers the choice per video identifier. Bounded: least-recently-used
     * entries fall out.
     */
    public static final class Memory {
        private static final int CAPACITY = 256;

        /**
         * Access order (true third argument) means get also refreshes an entry. Once a 257th video
         * is stored, the one least recently read or written is evicted.
         */
        private final Map<String, String> choices = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                return size() > CAPACITY;
            }
        };

        public synchronized String get(String identifier) {
            // Unknown videos and a null identifier both read as auto.
            return identifier == null ? AUTO : choices.getOrDefault(identifier, AUTO);
        }

        public synchronized void put(String identifier, String choice) {
            if (identifier == null) return;
            // Auto is the default: storing it is storing nothing.
            if (choice == null || AUTO.equals(choice)) choices.remove(identifier);
            else choices.put(identifier, choice);
        }
    }
}
