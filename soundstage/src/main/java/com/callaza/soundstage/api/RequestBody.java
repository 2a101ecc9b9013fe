/*
 * Wraps an optional request body as a content type and its text. Nulls become empty strings when
 * the record is built, so neither field is ever null. form builds a URL-encoded body from a map.
 * present looks only at the content and ignores contentType.
 */
package com.callaza.soundstage.api;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

/**
 * A body a source supplies with its media request. {@link #NONE} is the case where nothing is sent.
 *
 * @param contentType the `Content-Type` the body is sent as, empty by default
 * @param content     the body itself, empty unless a source gave it one
 */
public record RequestBody(String contentType, String content) {

    /** The content type of a form body. */
    public static final String FORM = "application/x-www-form-urlencoded";

    /** No body. */
    public static final RequestBody NONE = new RequestBody("", "");

    /**
     * This compact constructor normalizes nulls before the record fields are assigned, so NONE and
     * every other instance can be read without null checks.
     */
    public RequestBody {
        contentType = contentType == null ? "" : contentType;
        content = content == null ? "" : content;
    }

    /**
     * The given fields as an `application/x-www-form-urlencoded` body: `name=value` pairs joined by `&`,
     * both sides URL-encoded as UTF-8. `null` keys are skipped and `null` values are empty.
     *
     * @param fields the form fields, in the order they should be sent (insertion order if a map keeps one)
     * @return a form body, or {@link #NONE} for a null or empty map
     */
    public static RequestBody form(Map<String, String> fields) {
        // For example, {"q": "a b", "n": null} in that order gives "q=a+b&n=": URLEncoder turns a
        // space into a plus, and a null value becomes empty.
        if (fields == null || fields.isEmpty()) return NONE;
        final StringJoiner encoded = new StringJoiner("&");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // If every key is null, the joiner stays empty and the result is a FORM body with
            // empty content, for which present() is false.
            if (field.getKey() == null) continue;
            final String value = field.getValue() == null ? "" : field.getValue();
            encoded.add(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8)
                    + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return new RequestBody(FORM, encoded.toString());
    }

    /**
     * Whether there is a body to send.
     *
     * @return true if the content is not empty
     */
    public boolean present() {
        return !content.isEmpty();
    }

    @Override
    public String toString() {
        // Only the length of the content is printed, never its text.
        return "RequestBody[" + contentType + ", " + content.length() + " chars]";
    }
}
