/*
 * The CORS pieces of the Fetch standard: the response check against Access-Control-Allow-Origin
 * and -Credentials, the request origin as sent (null once a redirect crossed origins), which
 * methods and request headers are safelisted, and the parsing of the preflight's header lists and
 * max-age. A malformed list comes back as the FAILURE sentinel, compared by identity.
 */
package dev.calbevel.armaweave.net.fetch;

import dev.calbevel.armaweave.load.Url;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/** CORS checks and header rules. */
final class Cors {

    /** What {@link #tokenList} returns for a malformed list. */
    static final List<String> FAILURE = Collections.unmodifiableList(new ArrayList<>());

    private static final String TOKEN = "!#$%&'*+-.^_`|~";

    private Cors() {
    }

    /** The CORS check: whether the response lets the request's origin read it. */
    static boolean check(FetchRequest r, Map<String, List<String>> headers) {
        List<String> allow = headers.get("access-control-allow-origin");
        if (allow == null || allow.size() != 1) return false;
        String origin = allow.get(0).strip();
        boolean include = r.credentials == FetchRequest.Credentials.INCLUDE;
        if (!include && origin.equals("*")) return true;
        if (!origin.equals(requestOrigin(r))) return false;
        if (!include) return true;
        List<String> creds = headers.get("access-control-allow-credentials");
        return creds != null && creds.size() == 1 && creds.get(0).strip().equals("true");
    }

    /** The origin the request is sent with: "null" without one or once redirects tainted it. */
    static String requestOrigin(FetchRequest r) {
        if (r.origin == null) return "null";
        Url last = null;
        for (Url u : r.urlList) {
            if (last != null && !u.origin().equals(last.origin()) && !r.origin.equals(last.origin())) return "null";
            last = u;
        }
        return r.origin;
    }

    static boolean safelistedMethod(String method) {
        return method.equals("GET") || method.equals("HEAD") || method.equals("POST");
    }

    /** The names, lower-cased and sorted, of the headers that are not CORS-safelisted. */
    static List<String> unsafeNames(Map<String, List<String>> headers) {
        TreeSet<String> unsafe = new TreeSet<>();
        TreeSet<String> safe = new TreeSet<>();
        int size = 0;
        for (var e : headers.entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            String value = String.join(", ", e.getValue());
            if (safelisted(name, value)) {
                safe.add(name);
                size += value.length();
            } else {
                unsafe.add(name);
            }
        }
        if (size > 1024) unsafe.addAll(safe);
        return new ArrayList<>(unsafe);
    }

    private static boolean safelisted(String name, String value) {
        if (value.length() > 128) return false;
        return switch (name) {
            case "accept" -> value.chars().noneMatch(Cors::unsafeByte);
            case "accept-language", "content-language" -> value.chars().allMatch(
                    c -> c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || " *,-.;=".indexOf(c) >= 0);
            case "content-type" -> {
                if (value.chars().anyMatch(Cors::unsafeByte)) yield false;
                String mime = Mime.extract(List.of(value));
                yield mime != null && (mime.equals("application/x-www-form-urlencoded")
                        || mime.equals("multipart/form-data") || mime.equals("text/plain"));
            }
            case "range" -> value.matches("bytes=\\d+-\\d*");
            default -> false;
        };
    }

    private static boolean unsafeByte(int c) {
        return c < 0x20 && c != '\t' || c == 0x7f || "\"():<>?@[\\]{}".indexOf(c) >= 0;
    }

    /** The comma-separated tokens of a header, null when it is absent, FAILURE when malformed. */
    static List<String> tokenList(Map<String, List<String>> headers, String name) {
        List<String> values = headers.get(name);
        if (values == null) return null;
        List<String> out = new ArrayList<>();
        for (String v : values) {
            for (String t : v.split(",")) {
                String s = t.strip();
                if (s.isEmpty()) continue;
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || TOKEN.indexOf(c) >= 0)) {
                        return FAILURE;
                    }
                }
                out.add(s);
            }
        }
        return out;
    }

    /** Access-Control-Max-Age in seconds, or -1 when absent or not a number. */
    static long maxAge(Map<String, List<String>> headers) {
        List<String> v = headers.get("access-control-max-age");
        if (v == null || v.size() != 1 || !v.get(0).strip().matches("\\d{1,18}")) return -1;
        return Long.parseLong(v.get(0).strip());
    }

    /** Whether a header must be named in Access-Control-Allow-Headers, a "*" not covering it. */
    static boolean nonWildcard(String name) {
        return name.equalsIgnoreCase("authorization");
    }
}
