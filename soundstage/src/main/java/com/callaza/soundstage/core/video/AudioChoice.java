/*
 * Turns a media's audio track list into a choice. resolve() picks the track key to play, offer()
 * builds what the selector shows and which option is selected, and accepts() checks a selection
 * against that offer. A choice is either a per-track key, which wins when it still names a
 * per-track entry, or a language key "lang:" plus a tag, matched through languageTag() and
 * spoken(), with original() as the fallback. mediaLabel() builds labels as encoded PlayerText
 * pieces and hides titles that only repeat format words or the language name.
 */
package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.PlayerText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * How the player picks among a media's audio tracks: by an explicit per-track
 * choice, by spoken language, or by the source's own default.
 */
public final class AudioChoice {
    /**
     * Selection that leaves the pick to the source; accepts() always allows it.
     */
    public static final String DEFAULT = "default";
    /**
     * Prefix of language choice keys; the rest is a tag as produced by languageTag().
     */
    public static final String LANGUAGE = "lang:";

    public static final String LABEL = "gui.soundstage.track.audio";
    public static final String UNLABELLED = "gui.soundstage.track.unlabelled";
    public static final String REGION = "gui.soundstage.track.region";
    public static final String COMMENTARY = "gui.soundstage.track.commentary";
    public static final String DESCRIPTION = "gui.soundstage.track.audio_description";
    public static final String SURROUND = "gui.soundstage.track.surround";
    public static final String STEREO = "gui.soundstage.track.stereo";
    public static final String MONO = "gui.soundstage.track.mono";
    public static final String CHANNELS = "gui.soundstage.track.channels";

    /** What kind of sound a track carries. */
    public enum Kind { MAIN, COMMENTARY, DESCRIPTION }

    /** One audio track the choice can point at. */
    public record Entry(String key, String label, String language,
                        boolean perTrack, boolean original) {
        /** The key a selection of this track comes back as. */
        public String choiceKey() {
            // Example: a language entry with language "de" gives "lang:de", so several tracks in
            // one language share one choice key.
            return perTrack ? key : LANGUAGE + language;
        }
    }

    public record Option(String key, String label) {}

    /** What the GUI offers and what is selected. */
    public record Offer(List<Option> options, String selected, String defaultLabel, String missingLanguage) {
        /**
         * Copies the options so the offer cannot change afterwards, and turns a null selection
         * into DEFAULT.
         */
        public Offer {
            options = List.copyOf(options);
            selected = selected == null ? DEFAULT : selected;
        }

        /** Whether the GUI shows the selector at all. */
        public boolean shown() {
            // Shown when there is a real choice, or whenever a language is selected, even one that
            // no track carries.
            return options.size() > 1 || selected.startsWith(LANGUAGE);
        }
    }

    private AudioChoice() {}

    /**
     * Which track a choice points at: a matching per-track choice, else the track
     * in the wanted language, else the source's original. {@code null} when there
     * are no tracks.
     */
    public static String resolve(final List<Entry> entries, final String language, final String trackChoice) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // An explicit track choice counts only while it names a per-track entry; a stale one falls
        // through to the language rules.
        if (trackChoice != null) {
            for (final var entry : entries) {
                if (entry.perTrack() && entry.key().equals(trackChoice)) {
                    return entry.key();
                }
            }
        }
        final var spoken = spoken(entries, language);
        // Example: with an original "en" track and a "fr" track, wanting "ja" matches nothing and
        // gives the "en" key.
        return spoken != null ? spoken.key() : original(entries).key();
    }

    /** The source's pick: the track flagged original, else a language track, else the first. */
    public static Entry original(final List<Entry> entries) {
        for (final var entry : entries) {
            if (entry.original()) {
                return entry;
            }
        }
        // Second preference: the first language entry, even if unflagged; per-track entries are
        // only the last resort.
        for (final var entry : entries) {
            if (!entry.perTrack()) {
                return entry;
            }
        }
        // An empty list makes get(0) throw, which is why resolve() and offer() check for emptiness
        // before calling this.
        return entries.get(0);
    }

    /** The language track matching a tag, preferring an exact match. */
    static Entry spoken(final List<Entry> entries, final String language) {
        if (language == null) {
            return null;
        }
        // Only the wanted tag is normalized here; entry languages are compared as stored.
        final var wanted = languageTag(language);
        if (wanted == null) {
            return null;
        }
        for (final var entry : entries) {
            if (!entry.perTrack() && wanted.equals(entry.language())) {
                return entry;
            }
        }
        // Fallback pass for a language entry that LanguageMatch.sameLanguage accepts, after no
        // exact tag matched.
        for (final var entry : entries) {
            if (!entry.perTrack() && LanguageMatch.sameLanguage(entry.language(), wanted)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * What the GUI offers and what is currently selected. Options are deduplicated
     * by choice key; a wanted language that no track carries is selected anyway and
     * reported as {@code missingLanguage}.
     */
    public static Offer offer(final List<Entry> entries, final String language, final String trackChoice) {
        final var known = entries == null ? List.<Entry>of() : entries;
        final Map<String, Option> options = new LinkedHashMap<>();
        for (final var entry : known) {
            // putIfAbsent keeps the first track per choice key, so two tracks in one language
            // appear once, under the first one's label.
            options.putIfAbsent(entry.choiceKey(), new Option(entry.choiceKey(), entry.label()));
        }
        // defaultLabel names what DEFAULT would pick; null when there are no tracks.
        final var defaultLabel = known.isEmpty() ? null : original(known).label();
        if (trackChoice != null) {
            for (final var entry : known) {
                if (entry.perTrack() && entry.key().equals(trackChoice)) {
                    return new Offer(new ArrayList<>(options.values()), trackChoice, defaultLabel, null);
                }
            }
        }
        // A null or unusable language means no preference, so DEFAULT is selected.
        final var wanted = languageTag(language);
        if (wanted == null) {
            return new Offer(new ArrayList<>(options.values()), DEFAULT, defaultLabel, null);
        }
        final var spoken = spoken(known, wanted);
        if (spoken != null) {
            return new Offer(new ArrayList<>(options.values()), spoken.choiceKey(), defaultLabel, null);
        }
        // No track carries the wanted language: it stays selected as a language key and its label
        // is reported as missingLanguage, which also makes shown() true.
        return new Offer(new ArrayList<>(options.values()), LANGUAGE + wanted, defaultLabel,
                languageLabel(wanted));
    }

    /** Whether a selection is one this offer can make. */
    public static boolean accepts(final Offer offer, final String key) {
        if (offer == null || key == null) {
            return false;
        }
        // The current selection is accepted even when it is a missing language that is not among
        // the options.
        if (key.equals(DEFAULT) || key.equals(offer.selected())) {
            return true;
        }
        for (final var option : offer.options()) {
            if (option.key().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** The label the GUI draws for a choice, falling back to the key itself. */
    public static String label(final String key, final List<Option> options) {
        for (final var option : options) {
            if (option.key().equals(key)) {
                return option.label();
            }
        }
        return key;
    }

    /** A log name for a choice: the key, with the track's language when it has one. */
    public static String logName(final String key, final List<Entry> entries) {
        for (final var entry : entries) {
            if (entry.key().equals(key)) {
                return entry.language() == null ? key : key + " (" + entry.language() + ")";
            }
        }
        return key;
    }

    /**
     * A normalized language tag: the language, followed by any script and region
     * subtags in lower case. {@code null} when the tag names no language.
     */
    public static String languageTag(final String raw) {
        // Example: if the parts are "EN", "Latn", "US" and "posix", the result is the normalized
        // language followed by "-latn-us"; the five-letter part is dropped.
        final var parts = LanguageTag.parts(raw);
        if (parts.length == 0) {
            return null;
        }
        final var language = LanguageMatch.language(parts[0]);
        if (language == null) {
            return null;
        }
        final var tag = new StringBuilder(language);
        for (var i = 1; i < parts.length; i++) {
            final var part = parts[i];
            // Four letters read as a script, two letters or three digits as a region; any other
            // subtag is skipped.
            final boolean script = part.length() == 4 && part.chars().allMatch(Character::isLetter);
            final boolean region = (part.length() == 2 && part.chars().allMatch(Character::isLetter))
                    || (part.length() == 3 && part.chars().allMatch(Character::isDigit));
            if (script || region) {
                tag.append('-').append(part.toLowerCase(java.util.Locale.ROOT));
            }
        }
        return tag.toString();
    }

    /** A display label for a bare language tag. */
    public static String languageLabel(final String tag) {
        return mediaLabel(tag, null, Kind.MAIN);
    }

    /** The label an audio track is offered under, without a channel layout. */
    public static String mediaLabel(final String language, final String title, final Kind kind) {
        return mediaLabel(language, title, kind, 0);
    }

    /**
     * The label an audio track is offered under: its language name (or the raw
     * tag, or "unlabelled"), its region, channel layout, role, and title.
     */
    public static String mediaLabel(final String language, final String title, final Kind kind,
                                    final int channels) {
        final String name;
        var region = "";
        // Three tiers: a known language name plus its region, then a tag that parses as a language
        // shown as typed, then the unlabelled text.
        if (SubtitleChoice.languageName(language) != null) {
            name = PlayerText.language(language);
            final var code = LanguageMatch.region(language);
            if (code != null) {
                region = PlayerText.nested(REGION, code.toUpperCase(java.util.Locale.ROOT));
            }
        } else if (LanguageMatch.language(language) != null) {
            name = PlayerText.plain(language.strip());
        } else {
            name = PlayerText.nested(UNLABELLED);
        }
        final var peculiarity = kind == Kind.COMMENTARY
                ? PlayerText.nested(COMMENTARY)
                : kind == Kind.DESCRIPTION ? PlayerText.nested(DESCRIPTION) : "";
        final var shown = SubtitleChoice.cleanTitle(title);
        // Commentary and description tracks always show their title; a main track
        // only when the title says more than its language and format words.
        final var showTitle = !shown.isEmpty()
                && (kind != Kind.MAIN || ownTitle(shown, language) != null);
        // Empty strings fill the unused slots, so LABEL always receives its five pieces in the
        // same order.
        return PlayerText.of(LABEL, name, region, layout(channels), peculiarity, showTitle
                ? PlayerText.nested("gui.soundstage.track.titled", shown) : "").encode();
    }

    /** The channel layout as a translatable fragment; empty when unknown. */
    static String layout(final int channels) {
        // Only 8 and 6 channels have named surround layouts.
        if (channels == 8) {
            return PlayerText.nested(SURROUND, "7.1");
        } else if (channels == 6) {
            return PlayerText.nested(SURROUND, "5.1");
        } else if (channels == 2) {
            return PlayerText.nested(STEREO);
        } else if (channels == 1) {
            return PlayerText.nested(MONO);
        } else {
            // Other positive counts, for example 4, are shown as a number; zero or less means
            // unknown and adds nothing.
            return channels > 0 ? PlayerText.nested(CHANNELS, channels) : "";
        }
    }

    /**
     * The technical vocabulary of media titles: codecs, channel layouts and
     * generic words. A title made only of these says nothing beyond the language.
     */
    private static final java.util.Set<String> FORMAT_WORDS = java.util.Set.of(
            "stereo", "mono", "surround", "downmix", "channel", "channels", "ch",
            "dolby", "digital", "plus", "atmos", "truehd", "true", "hd", "ma", "hr", "es",
            "dts", "dd", "ddp", "ac", "eac", "aac", "he", "lc", "flac", "pcm",
            "lpcm", "opus", "vorbis", "mp", "alac", "lossless", "core",
            "audio", "sound", "track", "main", "original", "default",
            "kbps", "khz", "bit", "thx");

    /** The stripped title if it has a word beyond format words and the language's
     *  own name, otherwise {@code null}. */
    static String ownTitle(final String title, final String language) {
        if (title == null || title.isBlank()) {
            return null;
        }
        final var name = SubtitleChoice.languageName(language);
        final var named = name == null ? List.<String>of() : words(name);
        for (final var word : words(title)) {
            // Single letters never count. Example: "Dolby Digital 5.1" gives the words dolby and
            // digital, both format words, so the result is null.
            if (word.length() > 1 && !FORMAT_WORDS.contains(word) && !named.contains(word)) {
                return title.strip();
            }
        }
        return null;
    }

    private static List<String> words(final String text) {
        final List<String> words = new ArrayList<>();
        final var word = new StringBuilder();
        for (var i = 0; i <= text.length(); i++) {
            // A space past the end flushes the last word, so no separate check is needed after the
            // loop.
            final var c = i < text.length() ? text.charAt(i) : ' ';
            // Only letters build words, so digits and punctuation split them: "E-AC3" yields "e"
            // and "ac".
            if (Character.isLetter(c)) {
                word.append(c);
            } else if (!word.isEmpty()) {
                words.add(word.toString().toLowerCase(java.util.Locale.ROOT));
                word.setLength(0);
            }
        }
        return words;
    }
}
