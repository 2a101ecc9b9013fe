/*
 * Turns a Request's header map into the ordered name and value pairs sent on the wire. wire walks
 * the map once and drops connection-level fields and any Accept-Encoding the caller set. It then
 * appends a User-Agent when the caller gave none, and always ends with its own Accept-Encoding.
 */
package dev.calbevel.armaweave.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The headers that actually reach the server. Headers the connection owns are dropped; the rest
 * go out as given, with names lower-cased.
 *
 * <p>{@code Accept-Encoding} is always set by the engine: it asks for {@code gzip}, {@code deflate}
 * and {@code br} unless the embedder asks for {@code identity} alone, or sends a {@code Range}.
 */
final class RequestHeaders {

    private RequestHeaders() {
    }

    /** Owned by the connection: framing and connection management come from the engine. */
    private static boolean connectionOwned(String lower) {
        // Compared against the lower-cased name, so Host and HOST are both dropped.
        return switch (lower) {
            case "host", "content-length", "transfer-encoding", "connection", "keep-alive",
                 "proxy-connection", "upgrade", "te" -> true;
            default -> false;
        };
    }

    /** The wire headers for {@code request}, with {@code userAgent} filled in when absent. */
    static List<Map.Entry<String, String>> wire(Request request, String userAgent) {
        List<Map.Entry<String, String>> all = new ArrayList<>();
        boolean agent = false;
        boolean identity = false;
        for (Map.Entry<String, List<String>> e : request.headers().entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            // A Range header is still sent; it only forces identity encoding.
            if (name.equals("range")) identity = true;
            if (name.equals("accept-encoding")) {
                // only asking for identity replaces the engine's own encodings
                identity |= asksIdentity(e.getValue());
                continue;
            }
            if (connectionOwned(name)) continue;
            if (name.equals("user-agent")) agent = true;
            // Each value becomes its own pair, in the map's iteration order, so X-A with values 1
            // and 2 yields two x-a entries.
            for (String v : e.getValue()) all.add(Map.entry(name, v));
        }
        if (!agent) all.add(Map.entry("user-agent", userAgent));
        all.add(Map.entry("accept-encoding", identity ? "identity" : "gzip, deflate, br"));
        return all;
    }

    private static boolean asksIdentity(List<String> values) {
        // Only a single value of identity counts; one value of identity, gzip, or two separate
        // values, does not.
        return values.size() == 1 && values.get(0).trim().equalsIgnoreCase("identity");
    }

}
