/*
 * Validates server setting values before they are sent. Every check returns null when the value
 * passes, and otherwise returns the first problem found, as an encoded translatable message built
 * by problem. The list checks share entries, which applies the count limit and the blank and
 * control-character tests before each list's own rule, so an entry is reported for the first rule
 * it breaks.
 */
package com.callaza.soundstage.config;

import com.callaza.soundstage.core.PlayerText;
import com.callaza.soundstage.core.UrlPolicy;
import com.callaza.soundstage.core.acoustics.ReachLimit;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The rules a server setting must pass before it is sent. Each problem is returned as an
 * encoded translatable message.
 */
public final class SettingChecks {
    public static final int MAX_TEXT = 1024;
    public static final int MAX_LIST_ENTRIES = 64;
    public static final int MAX_PATTERN_LENGTH = 300;

    /** The YouTube clients a setting may name, in order. */
    public static final List<String> YOUTUBE_CLIENT_CANDIDATES = List.of(
            "IosWithThumbnail",
            "AndroidWithThumbnail",
            "AndroidVrWithThumbnail",
            "MusicWithThumbnail",
            "WebWithThumbnail",
            "MWebWithThumbnail",
            "WebEmbeddedWithThumbnail",
            "AndroidMusicWithThumbnail",
            "Ios",
            "Android",
            "AndroidVr",
            "Music",
            "Web",
            "MWeb",
            "WebEmbedded",
            "AndroidMusic",
            "Tv");

    /** The resampling steps, in order. */
    public static final List<String> RESAMPLING_STEPS = List.of("low", "medium", "high");

    /** The heights offered. */
    public static final List<String> HEIGHT_STEPS =
            List.of("144", "240", "360", "480", "720", "1080");

    /**
     * True when the os.name property contains "win" in any case; a missing property reads as empty
     * and gives false.
     */
    static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");

    private SettingChecks() {}

    /** A problem message as encoded translatable player text. */
    public static String problem(String problem, Object... args) {
        // Keys sit under gui.soundstage.server_settings.problem, so problem("too_many", 64) looks
        // up the too_many key with 64 as its argument.
        return PlayerText.of("gui." + SettingIds.SPEC + ".server_settings.problem." + problem, args)
                .encode();
    }

    /** The reach limit's own rule. */
    public static String reachCap(Integer blocks) {
        // A null limit passes; only a non-null value is checked by ReachLimit.valid.
        return blocks == null || ReachLimit.valid(blocks)
                ? null : problem("reach_cap", 16, 1024);
    }

    public static String text(String value) {
        // Length is tested before control characters, so an overlong string that also contains a
        // newline reports too_long.
        if (value.length() > MAX_TEXT) return problem("too_long", MAX_TEXT);
        if (hasControl(value)) return problem("control");
        return null;
    }

    public static String patterns(List<String> list) {
        return entries(list, entry -> {
            if (entry.length() > MAX_PATTERN_LENGTH) {
                return problem("pattern_too_long", MAX_PATTERN_LENGTH);
            }
            try {
                // Compiling only tests the syntax, and the compiled pattern is discarded; this
                // runs before the ASCII rule, so a broken non-ASCII pattern reports its syntax
                // error first.
                Pattern.compile(entry, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                return problem("bad_pattern", entry, e.getDescription());
            }
            if (!UrlPolicy.ascii(entry)) {
                return problem("bad_pattern", entry,
                        "Addresses are matched in ASCII: write an international host name in its xn-- form and other characters in a path as %-escaped UTF-8, such as %C3%BC for \u00fc");
            }
            return null;
        });
    }

    public static String youtubeClients(List<String> list, Predicate<String> known) {
        return entries(list, entry -> known.test(entry) ? null : problem("unknown_client", entry));
    }

    public static String encoderNames(List<String> list) {
        return entries(list, entry -> {
            // Only lowercase letters, digits and hyphens, up to 40 characters, pass: "openh264"
            // passes and "OpenH264" fails at 'O'. The three names in the message are not compared
            // against, so any name of that shape passes.
            if (entry.length() > 40) return problem("choose", "libavcodec, openh264, ffmpeg-pack");
            for (int i = 0; i < entry.length(); i++) {
                char c = entry.charAt(i);
                if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '-') {
                    return problem("choose", "libavcodec, openh264, ffmpeg-pack");
                }
            }
            return null;
        });
    }

    private static String entries(List<String> list, Entry rule) {
        if (list.size() > MAX_LIST_ENTRIES) return problem("too_many", MAX_LIST_ENTRIES);
        for (String entry : list) {
            if (entry.isBlank()) return problem("entry_empty");
            if (hasControl(entry)) return problem("entry_control");
            String problem = rule.problem(entry);
            if (problem != null) return problem;
        }
        return null;
    }

    private static boolean hasControl(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F, so tabs and
            // line breaks count as control characters.
            if (Character.isISOControl(text.charAt(i))) return true;
        }
        return false;
    }

    private interface Entry {
        String problem(String entry);
    }
}
