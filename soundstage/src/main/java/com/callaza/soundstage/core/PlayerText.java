/*
 * A message for a player that travels as a string: a translation key with string arguments, or a
 * literal line. The server never renders it; the reader's side turns it into text in its own
 * language. An argument can itself stand for a nested message or for a language code, marked by a
 * leading control character; plain() keeps typed text from being taken for either.
 * Encoding: a message without arguments is its key alone; anything else is a JSON array
 * [key, args...], and a literal is a JSON object {"literal": words}.
 */
package com.callaza.soundstage.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** A translatable (or literal) message with string arguments. */
public record PlayerText(String key, List<String> args, boolean literal) {

    private static final char NESTED = '\u0002';
    private static final char LANGUAGE = '\u0003';

    public PlayerText {
        key = key == null ? "" : key;
        args = List.copyOf(args);
    }

    /** The message {@code key} with each argument turned into its string. */
    public static PlayerText of(String key, Object... args) {
        List<String> list = new ArrayList<>(args.length);
        for (Object arg : args) list.add(String.valueOf(arg));
        return new PlayerText(key, list, false);
    }

    /** A line shown as it stands, untranslated. */
    public static PlayerText literal(String words) {
        return new PlayerText(words, List.of(), true);
    }

    /** An argument that stands for the message {@code key}, rendered in the reader's language. */
    public static String nested(String key, Object... args) {
        return NESTED + of(key, args).encode();
    }

    /** An argument that stands for the language {@code code}, named in the reader's language. */
    public static String language(String code) {
        return LANGUAGE + code;
    }

    /** Typed text as an argument that is shown as it stands. */
    public static String plain(String text) {
        if (text == null) return "";
        int i = 0;
        while (i < text.length() && (text.charAt(i) == NESTED || text.charAt(i) == LANGUAGE)) i++;
        return text.substring(i);
    }

    /** The nested message an argument stands for, or null when it stands for none. */
    public static @Nullable PlayerText nestedIn(String arg) {
        return arg != null && !arg.isEmpty() && arg.charAt(0) == NESTED ? decode(arg.substring(1)) : null;
    }

    /** The language code an argument stands for, or null when it stands for none. */
    public static @Nullable String languageIn(String arg) {
        return arg != null && !arg.isEmpty() && arg.charAt(0) == LANGUAGE ? arg.substring(1) : null;
    }

    public boolean isLiteral() {
        return literal;
    }

    /** A literal message's line. */
    public String words() {
        return key;
    }

    /** This message as a string that {@link #decode} reads back. */
    public String encode() {
        if (literal) {
            JsonObject object = new JsonObject();
            object.addProperty("literal", key);
            return object.toString();
        }
        if (args.isEmpty()) return key;
        JsonArray array = new JsonArray();
        array.add(key);
        for (String arg : args) array.add(arg);
        return array.toString();
    }

    /**
     * This message encoded in at most {@code max} characters: while it is longer, the longest
     * argument (or a literal's words) is cut, so the key and every argument's place survive.
     */
    public String encode(int max) {
        String encoded = encode();
        if (encoded.length() <= max) return encoded;
        if (literal) {
            return literal(key.substring(0, Math.max(0, key.length() - (encoded.length() - max)))).encode();
        }
        List<String> cut = new ArrayList<>(args);
        while (encoded.length() > max) {
            int longest = -1;
            for (int i = 0; i < cut.size(); i++) {
                if (longest < 0 || cut.get(i).length() > cut.get(longest).length()) longest = i;
            }
            if (longest < 0 || cut.get(longest).isEmpty()) return key.substring(0, Math.min(key.length(), max));
            String arg = cut.get(longest);
            cut.set(longest, arg.substring(0, Math.max(0, arg.length() - Math.max(1, encoded.length() - max))));
            encoded = new PlayerText(key, cut, false).encode();
        }
        return encoded;
    }

    /** The message {@code encoded} holds; text that is no encoding reads as a key alone. */
    public static PlayerText decode(String encoded) {
        if (encoded == null) return of("");
        if (encoded.startsWith("[") || encoded.startsWith("{")) {
            try {
                JsonElement element = JsonParser.parseString(encoded);
                if (element.isJsonObject() && element.getAsJsonObject().has("literal")) {
                    return literal(element.getAsJsonObject().get("literal").getAsString());
                }
                if (element.isJsonArray() && !element.getAsJsonArray().isEmpty()) {
                    JsonArray array = element.getAsJsonArray();
                    List<String> args = new ArrayList<>();
                    for (int i = 1; i < array.size(); i++) args.add(array.get(i).getAsString());
                    return new PlayerText(array.get(0).getAsString(), args, false);
                }
            } catch (RuntimeException ignored) {
                // Not an encoding after all: the text is taken as a key.
            }
        }
        return of(encoded);
    }
}
