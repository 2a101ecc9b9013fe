/*
 * Turns authentication challenge header values into challenges, picks one to answer, and builds
 * the credentials header value for it. The flow is parse, then choose, then respond. choose
 * prefers the first Digest challenge it can compute and otherwise takes the first Basic one.
 * respond then produces either a Base64 Basic value or a Digest response hashed with MD5 or
 * SHA-256. Nothing is shared between calls; the caller supplies the request method, the URI and
 * the client nonce each time.
 */
package dev.calbevel.armaweave.net.fetch;

import dev.calbevel.armaweave.net.NetHandler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class HttpAuth {

    private HttpAuth() {}

    /**
     * The scheme is lowercased. When built by parseValue, params is a mutable HashMap with
     * lowercase keys, filled in place as parameters are read after the scheme token.
     */
    record Challenge(String scheme, Map<String, String> params) {
        String realm() {
            return params.getOrDefault("realm", "");
        }
    }

    /**
     * A null list gives an empty list. Each value is parsed with no open challenge, so a parameter
     * at the start of one value never attaches to a challenge from an earlier value.
     */
    static List<Challenge> parse(List<String> values) {
        List<Challenge> out = new ArrayList<>();
        if (values == null) {
            return out;
        }
        for (String v : values) {
            parseValue(v, out);
        }
        return out;
    }

    // Tokens without '=' start a new challenge; "name=value" pairs become parameters of the current one.
    private static void parseValue(String v, List<Challenge> out) {
        int n = v.length();
        int i = 0;
        Challenge current = null;
        while (i < n) {
            // Commas, spaces and tabs between items are skipped.
            while (i < n && (v.charAt(i) == ',' || v.charAt(i) == ' ' || v.charAt(i) == '\t')) {
                i++;
            }
            int start = i;
            while (i < n && "=, \t".indexOf(v.charAt(i)) < 0) {
                i++;
            }
            // An empty token means the scanner stopped on '='; stepping over it keeps the loop
            // moving instead of spinning on the same index.
            if (i == start) {
                i++;
                continue;
            }
            String token = v.substring(start, i);
            while (i < n && (v.charAt(i) == ' ' || v.charAt(i) == '\t')) {
                i++;
            }
            // A name=value pair is a parameter only once a scheme has opened a challenge. For
            // example, Digest realm="a b", nonce=xyz gives scheme "digest" with realm "a b" and
            // nonce "xyz".
            if (i < n && v.charAt(i) == '=' && current != null) {
                i++;
                while (i < n && (v.charAt(i) == ' ' || v.charAt(i) == '\t')) {
                    i++;
                }
                StringBuilder value = new StringBuilder();
                i = i < n && v.charAt(i) == '"' ? quoted(v, i + 1, value) : bare(v, i, value);
                current.params().put(token.toLowerCase(Locale.ROOT), value.toString());
            } else if (i < n && v.charAt(i) == '=') {
                i++;
            } else {
                current = new Challenge(token.toLowerCase(Locale.ROOT), new HashMap<>());
                out.add(current);
            }
        }
    }

    /**
     * Starts just after the opening quote, and a backslash makes the next character literal.
     * Returns the index past the closing quote; an unterminated string returns length + 1, which
     * ends the caller's loop.
     */
    private static int quoted(String v, int i, StringBuilder out) {
        while (i < v.length() && v.charAt(i) != '"') {
            if (v.charAt(i) == '\\' && i + 1 < v.length()) {
                i++;
            }
            out.append(v.charAt(i++));
        }
        return i + 1;
    }

    /**
     * Reads up to the next comma, space or tab and returns that index, so the caller resumes at
     * the separator.
     */
    private static int bare(String v, int i, StringBuilder out) {
        while (i < v.length() && v.charAt(i) != ',' && v.charAt(i) != ' ' && v.charAt(i) != '\t') {
            out.append(v.charAt(i++));
        }
        return i;
    }

    /**
     * The first usable Digest challenge returns at once, while for Basic only the first one is
     * kept. For example, ["Basic realm=x", "Digest nonce=n"] gives the Digest challenge. Returns
     * null when neither scheme is usable.
     */
    static Challenge choose(List<String> values) {
        Challenge basic = null;
        for (Challenge c : parse(values)) {
            if (c.scheme().equals("digest") && digestSupported(c)) {
                return c;
            }
            if (c.scheme().equals("basic") && basic == null) {
                basic = c;
            }
        }
        return basic;
    }

    /**
     * A Digest challenge can be answered only if it has a nonce and its algorithm, MD5 when
     * absent, maps to a known hash.
     */
    private static boolean digestSupported(Challenge c) {
        if (!c.params().containsKey("nonce")) {
            return false;
        }
        return javaAlgorithm(c.params().getOrDefault("algorithm", "MD5")) != null;
    }

    /**
     * Case-insensitive. Each -sess variant uses the same hash as its base algorithm and differs
     * only in how digest builds a1.
     */
    private static String javaAlgorithm(String name) {
        switch (name.toUpperCase(Locale.ROOT)) {
            case "MD5":
            case "MD5-SESS":
                return "MD5";
            case "SHA-256":
            case "SHA-256-SESS":
                return "SHA-256";
            default:
                return null;
        }
    }

    /**
     * Any scheme other than basic is answered as Digest, so c is expected to come from choose.
     * method, uri and cnonce are ignored for Basic.
     */
    static String respond(Challenge c, NetHandler.AuthCredentials login, String method, String uri, String cnonce) {
        if (c.scheme().equals("basic")) {
            String pair = login.username() + ":" + login.password();
            return "Basic " + Base64.getEncoder()
                    .encodeToString(pair.getBytes(StandardCharsets.UTF_8));
        }
        return digest(c, login, method, uri, cnonce);
    }

    /**
     * Builds a Basic value without any challenge, for sending credentials before the server asks.
     */
    static String basic(NetHandler.AuthCredentials login) {
        return respond(new Challenge("basic", Map.of()), login, "", "", "");
    }

    /**
     * a1 = H(user:realm:password), rehashed with nonce and cnonce for -sess algorithms; a2 =
     * H(method:uri). With qop auth the response is H(a1:nonce:00000001:cnonce:auth:a2), otherwise
     * H(a1:nonce:a2). The nonce count is fixed at 00000001 for every response.
     */
    private static String digest(Challenge c, NetHandler.AuthCredentials login, String method, String uri, String cnonce) {
        Map<String, String> p = c.params();
        String algorithm = p.getOrDefault("algorithm", "MD5");
        String hash = javaAlgorithm(algorithm);
        String realm = c.realm();
        String nonce = p.get("nonce");
        // Relies on the challenge having passed digestSupported, so hash and nonce are non-null
        // here.
        String a1 = hex(hash, login.username() + ":" + realm + ":" + login.password());
        if (algorithm.toUpperCase(Locale.ROOT).endsWith("-SESS")) {
            a1 = hex(hash, a1 + ":" + nonce + ":" + cnonce);
        }
        String a2 = hex(hash, method + ":" + uri);
        boolean qop = qopAuth(p.get("qop"));
        String response = qop
                ? hex(hash, a1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + a2)
                : hex(hash, a1 + ":" + nonce + ":" + a2);
        StringBuilder h = new StringBuilder("Digest username=").append(quote(login.username()))
                .append(", realm=").append(quote(realm))
                .append(", nonce=").append(quote(nonce))
                .append(", uri=").append(quote(uri))
                .append(", algorithm=").append(algorithm);
        if (qop) {
            h.append(", qop=auth, nc=00000001, cnonce=").append(quote(cnonce));
        }
        h.append(", response=").append(quote(response));
        if (p.containsKey("opaque")) {
            h.append(", opaque=").append(quote(p.get("opaque")));
        }
        return h.toString();
    }

    /**
     * True when "auth" appears in the comma list. For example, "auth-int,auth" gives true, while
     * "auth-int" alone gives false and selects the form without qop.
     */
    private static boolean qopAuth(String qop) {
        if (qop == null) {
            return false;
        }
        for (String q : qop.split(",")) {
            if (q.strip().equalsIgnoreCase("auth")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled.
     * For example, a"b becomes "a\"b".
     */
    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Lowercase hex with two digits per byte: 32 characters for MD5 and 64 for SHA-256. The
     * checked exception is wrapped because every Java platform must provide both algorithms.
     */
    private static String hex(String algorithm, String text) {
        try {
            byte[] d = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
