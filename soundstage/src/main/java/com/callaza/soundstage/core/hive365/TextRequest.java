/*
 * A song request or shout-out for a station's DJ, ready to send. A request names an artist and a
 * title (first and second, 120 characters each); a shout-out carries one message of up to 255.
 * Texts are cleaned first: control and unusual characters are dropped, any space becomes one plain
 * space, and the result is trimmed and capped; a text that cleans to nothing is not sent. It goes
 * as JSON by PUT to the station's backend (/request or /shoutout), under the sender's name; the
 * keyed form is the server's, carrying its Hive365 key, the plain form a player's own.
 */
package com.callaza.soundstage.core.hive365;

import com.google.gson.JsonObject;

import java.net.URI;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A text for the station.
 *
 * @param uri     where it is sent
 * @param body    the JSON sent
 * @param headers the headers sent with it
 */
public record TextRequest(URI uri, String body, Map<String, String> headers) {

    /** What the text is. Sent as an ordinal. */
    public enum Form {
        /** A song asked for: artist and title. */
        REQUEST,
        /** A message read out on air. */
        SHOUTOUT
    }

    /** The longest artist or title. */
    public static final int MAX_FIELD = 120;
    /** The longest shout-out. */
    public static final int MAX_MESSAGE = 255;

    /** Whether {@code c} counts as a space; every space is sent as a plain one. */
    public static boolean space(int c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /** Whether {@code c} is kept as it is: letters, marks, digits, punctuation and symbols. */
    public static boolean kept(int c) {
        return switch (Character.getType(c)) {
            case Character.CONTROL, Character.FORMAT, Character.PRIVATE_USE, Character.SURROGATE,
                 Character.UNASSIGNED, Character.LINE_SEPARATOR, Character.PARAGRAPH_SEPARATOR,
                 Character.SPACE_SEPARATOR -> false;
            default -> true;
        };
    }

    /** {@code text} with only kept characters and single plain spaces, trimmed, at most {@code max} code points. */
    public static String clean(String text, int max) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        int count = 0;
        boolean gap = false;
        for (int c : text.codePoints().toArray()) {
            if (space(c)) {
                gap = !out.isEmpty();
            } else if (kept(c)) {
                if (count + (gap ? 2 : 1) > max) break;
                if (gap) {
                    out.append(' ');
                    count++;
                }
                out.appendCodePoint(c);
                count++;
                gap = false;
            }
        }
        return out.toString();
    }

    /** The server's request under its Hive365 key, or null when the key, name or text is missing. */
    public static @Nullable TextRequest keyed(FeaturedStation station, Form form, String name, String key,
                                              String first, String second) {
        if (key == null || key.isBlank()) return null;
        TextRequest request = plain(station, form, name, first, second);
        return request == null ? null : new TextRequest(request.uri, request.body,
                Map.of("Content-Type", "application/json", "Authorization", "Bearer " + key.strip()));
    }

    /** A player's own request, or null when the name or text is missing. */
    public static @Nullable TextRequest plain(FeaturedStation station, Form form, String name,
                                              String first, String second) {
        String sender = VoteRequest.name(name);
        if (sender.isEmpty() || station.backendUrl() == null || station.backendUrl().isBlank()) return null;
        JsonObject json = new JsonObject();
        json.addProperty("name", sender);
        if (form == Form.SHOUTOUT) {
            String message = clean(first, MAX_MESSAGE);
            if (message.isEmpty()) return null;
            json.addProperty("message", message);
        } else {
            String artist = clean(first, MAX_FIELD);
            String title = clean(second, MAX_FIELD);
            if (artist.isEmpty() || title.isEmpty()) return null;
            json.addProperty("artist", artist);
            json.addProperty("title", title);
        }
        URI uri = URI.create(station.backendUrl() + "/" + form.name().toLowerCase(Locale.ROOT));
        return new TextRequest(uri, json.toString(), Map.of("Content-Type", "application/json"));
    }
}
