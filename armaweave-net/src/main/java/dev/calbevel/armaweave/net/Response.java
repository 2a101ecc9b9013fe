/*
 * Immutable result of an exchange that holds an open body stream. header looks names up
 * lower-cased, so the map needs lower-case keys, as lowerCased produces.
 */
package dev.calbevel.armaweave.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A response status, headers and body. The caller owns the body and ends it with {@link #close()}.
 *
 * @param reason the status line's human text (the {@code Not Found} of {@code HTTP/1.1 404 Not Found});
 *               empty when there is none.
 */
public record Response(int status, Map<String, List<String>> headers,
                       InetAddress remoteAddress, String version, InputStream body, String reason) implements AutoCloseable {

    public Response {
        // A null reason becomes empty, so callers need no null check.
        reason = reason == null ? "" : reason;
    }

    /** A response without a reason phrase. */
    public Response(int status, Map<String, List<String>> headers,
                    InetAddress remoteAddress, String version, InputStream body) {
        this(status, headers, remoteAddress, version, body, "");
    }

    /**
     * The values of header {@code name} joined with commas, or {@code null} when the field is
     * absent or empty.
     */
    public String header(String name) {
        List<String> v = headers.get(name.toLowerCase(Locale.ROOT));
        // A field with values a and b yields a, b; an empty list counts as absent.
        return v == null || v.isEmpty() ? null : String.join(", ", v);
    }

    /** A sorted copy with lower-cased keys and unmodifiable value lists. */
    static Map<String, List<String>> lowerCased(Map<String, List<String>> in) {
        Map<String, List<String>> m = new TreeMap<>();
        // Keys that differ only in case overwrite each other instead of merging, and the last in
        // the input's order wins; List.copyOf throws on null values.
        in.forEach((k, v) -> m.put(k.toLowerCase(Locale.ROOT), List.copyOf(v)));
        return m;
    }

    @Override
    public void close() {
        try {
            // The IOException is swallowed, so close declares no checked exception.
            body.close();
        } catch (IOException ignored) {
        }
    }
}
