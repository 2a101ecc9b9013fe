/*
 * Maps a raw load-failure cause from an engine to a PlayerText, a message key with optional
 * arguments. forPlayer first tries an exact table lookup. It then runs pattern checks for age
 * limits, blocking, sign-in prompts, unavailability and failing sources, passes a short
 * single-line cause through, and otherwise falls back to the generic key. noMatches covers
 * identifiers that no source matched. Because the checks run in sequence, a cause that fits
 * several gets the earliest one.
 */
package com.callaza.soundstage.core;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Resolves a player-facing load-failure message from an engine's raw cause,
 * kept free of platform imports.
 */
public final class LoadFailureMessage {

    public static final String GENERIC = "chat.soundstage.load_failed";
    public static final String AGE_RESTRICTED = "chat.soundstage.load_failed.age_restricted";
    public static final String BLOCKED = "chat.soundstage.load_failed.blocked";
    public static final String SIGN_IN = "chat.soundstage.load_failed.sign_in";
    public static final String UNAVAILABLE = "chat.soundstage.load_failed.unavailable";
    // The source answered but found no playable format.
    public static final String SOURCE_FAILING = "chat.soundstage.load_failed.source_failing";
    public static final String SAID = "chat.soundstage.load_failed.said";
    public static final String WEB_LINKS_OFF = "chat.soundstage.load_failed.web_links_off";
    public static final String NO_MATCHES = "chat.soundstage.load_failed.no_matches";

    // A raw cause is shown to the player only as a single line at most this long.
    public static final int MAX_PASSTHROUGH_LENGTH = 100;

    // The only source whose failures can read as a sign-in request.
    private static final String SIGN_IN_SOURCE = "youtube";

    /**
     * Word boundaries anchor the match: "age-restricted", "agerestricted" and "age restriction"
     * match, while "message restricted" does not.
     */
    private static final Pattern AGE_LIMIT = Pattern.compile(
            "\\bage[- ]?restrict|\\bconfirm your age\\b|\\binappropriate for some users\\b");

    private LoadFailureMessage() {
    }

    /** Whether a youtube failure asks for sign-in or bot verification. */
    public static boolean looksLikeAuthFailure(String source, String cause) {
        // Only the exact lower-case source "youtube" qualifies, and blank causes never do.
        if (!SIGN_IN_SOURCE.equals(source) || cause == null || cause.isBlank()) {
            return false;
        }
        String lower = cause.toLowerCase(Locale.ROOT);
        // Matching is by lower-cased substring, so "Sign in to confirm you're not a bot" qualifies
        // on two counts.
        return lower.contains("sign in") || lower.contains("not a bot") || lower.contains("login required");
    }

    /**
     * The player-facing message and its arguments for an engine cause: the
     * mapped key for a known exact text, stock wording for common causes, the
     * cause itself when it is a single short line, else the generic key.
     */
    public static PlayerText forPlayer(String source, String cause) {
        // Null and blank causes go straight to the generic key.
        if (cause == null || cause.isBlank()) {
            return PlayerText.of(GENERIC);
        }
        // Table keys match case-sensitively, after only surrounding whitespace is stripped.
        String code = KNOWN.get(cause.strip());
        if (code != null) {
            return PlayerText.of(code);
        }
        String lower = cause.toLowerCase(Locale.ROOT);
        // Checked before the sign-in test, so "Sign in to confirm your age" from youtube reads as
        // age-restricted.
        if (AGE_LIMIT.matcher(lower).find()) {
            return PlayerText.of(AGE_RESTRICTED);
        }
        if (lower.contains("copyright") || lower.contains("blocked in")) {
            return PlayerText.of(BLOCKED);
        }
        if (looksLikeAuthFailure(source, cause)) {
            return PlayerText.of(SIGN_IN);
        }
        // A broad substring test: "Video unavailable", "This video is private" or any cause
        // mentioning "removed" lands here instead of passing through.
        if (lower.contains("unavailable") || lower.contains("not available")
            || lower.contains("private") || lower.contains("removed")) {
            return PlayerText.of(UNAVAILABLE);
        }
        if (lower.contains("no supported formats") || lower.contains("all clients failed")) {
            return PlayerText.of(SOURCE_FAILING);
        }
        // The cause is shown only if its first line is the whole of it and at most 100 characters
        // long. "Timed out" passes through as SAID, while a two-line cause or a 101-character line
        // gets the generic key.
        String line = cause.split("\\R", 2)[0].trim();
        if (line.length() <= MAX_PASSTHROUGH_LENGTH && line.length() == cause.trim().length()) {
            return PlayerText.of(SAID, PlayerText.plain(line));
        }
        return PlayerText.of(GENERIC);
    }

    /**
     * The message for an identifier that matched no source. A web link gets a
     * dedicated message when web links are disabled.
     */
    public static PlayerText noMatches(String identifier, boolean webLinksEnabled) {
        // With web links on, a link that matched nothing still gets NO_MATCHES, with the
        // identifier as its argument.
        if (!webLinksEnabled && isWebLink(identifier)) {
            return PlayerText.of(WEB_LINKS_OFF);
        }
        return PlayerText.of(NO_MATCHES, PlayerText.plain(identifier));
    }

    private static boolean isWebLink(String identifier) {
        if (identifier == null) {
            return false;
        }
        String lower = identifier.strip().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("icy://");
    }

    // Exact failure texts from bundled sources, mapped to translation keys.
    public static final String REFUSED_LINK = "That URL is not permitted on this server.";

    /**
     * Map.ofEntries builds an unmodifiable map and throws during class initialization if two
     * entries share a text, so every text here must be unique.
     */
    public static final Map<String, String> KNOWN = Map.ofEntries(
            // Library.
            Map.entry(REFUSED_LINK, "chat.soundstage.refused.url"),
            Map.entry("That library item could not be found.",
                    "chat.soundstage.load_failed.library_item_missing"),
            Map.entry("That library item is not a file this server can play.",
                    "chat.soundstage.load_failed.library_item_unplayable"),
            Map.entry("That library item can no longer be played.",
                    "chat.soundstage.load_failed.library_item_gone"),
            // Media.
            Map.entry("Media files are turned off on this server.", "chat.soundstage.load_failed.media_off"),
            Map.entry("Name a media file by its file name alone, like media:clip.mp4.", "chat.soundstage.load_failed.media_name"),
            Map.entry("There is no file by that name in the media folder.", "chat.soundstage.load_failed.media_missing"),
            Map.entry("The server can't read that file.", "chat.soundstage.load_failed.media_not_readable"),
            Map.entry("Loading that media file was interrupted.", "chat.soundstage.load_failed.media_interrupted"),
            Map.entry("That media file has no sound or picture to play.", "chat.soundstage.load_failed.media_empty"),
            Map.entry("That media file has no sound to play.", "chat.soundstage.load_failed.media_silent"),
            Map.entry("This server can't play that media file.", "chat.soundstage.load_failed.media_unplayable"),
            Map.entry("That media file is no longer in the media folder.", "chat.soundstage.load_failed.media_gone"),
            Map.entry("That media file could not be started.", "chat.soundstage.load_failed.media_start_failed"),
            Map.entry("That media file stopped with an error.", "chat.soundstage.load_failed.media_stopped"),
            Map.entry("Reading that media file took too long.", "chat.soundstage.load_failed.media_slow"),
            Map.entry("That media file can't be read.", "chat.soundstage.load_failed.media_unreadable"),
            // Shared.
            Map.entry("That URL cannot be played.", "chat.soundstage.load_failed.url_unplayable"),
            Map.entry("That stream stopped playing.", "chat.soundstage.load_failed.stream_stopped"),
            // Web video.
            Map.entry("This server can't play that video.", "chat.soundstage.load_failed.video_unplayable"),
            Map.entry("That file has no picture or sound to play.", "chat.soundstage.load_failed.file_empty"),
            Map.entry("Loading that video was interrupted.", "chat.soundstage.load_failed.video_interrupted"),
            Map.entry("That video could not be read.", "chat.soundstage.load_failed.video_unreadable"),
            Map.entry("That Twitch video is not available.", "chat.soundstage.load_failed.twitch_video_unavailable"),
            Map.entry("That Twitch video could not be loaded.", "chat.soundstage.load_failed.twitch_video_failed"),
            Map.entry("This server can't play that video's sound.", "chat.soundstage.load_failed.video_sound_unplayable"));
}
