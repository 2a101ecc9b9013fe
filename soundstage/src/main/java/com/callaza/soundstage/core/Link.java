/*
 * Validates http, https and icy addresses and normalizes them to a canonical form for comparison
 * and fetching. parse splits the stripped text into scheme, optional credentials, host, port, path
 * and query, and sends each through its own validator or normalizer; any rejection makes the whole
 * parse return null instead of throwing. The immutable result renders its canonical text through
 * judged(), which fetched() and the final checks in parse reuse. address() and authorization()
 * expose the raw credential, which judged() leaves out.
 */
package com.callaza.soundstage.core;

import java.io.ByteArrayOutputStream;
import java.net.IDN;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * A parsed and normalized http or https link.
 */
public final class Link {

    private final String scheme;
    /**
     * Raw text before the last '@', validated but still percent-encoded. It is null when the
     * authority has no '@', and empty when the authority starts with one.
     */
    private final String userInfo;
    /** Lower-cased host name, dotted-decimal IPv4, or bracketed IPv6 literal. */
    private final String host;
    /** Text starting at the ":" separator, empty when the port was omitted or default. */
    private final String port;
    private final String path;
    private final String query;

    private Link(String scheme, String userInfo, String host, String port, String path,
                 String query) {
        this.scheme = scheme;
        this.userInfo = userInfo;
        this.host = host;
        this.port = port;
        this.path = path;
        this.query = query;
    }

    /** Whether the text has an http, https, or icy scheme. */
    public static boolean isWebLink(String text) {
        // Only the scheme grammar is checked here; the rest of the text may still fail parse.
        String scheme = scheme(text);
        return scheme != null && (scheme.equals("http") || scheme.equals("https")
                                  || scheme.equals("icy"));
    }

    /**
     * Parses an http, https, or icy link (icy is read as http) into normalized
     * form: lower-cased scheme and host, default port elided, dot segments
     * resolved, non-ASCII escaped. Returns null when the link is malformed or
     * longer than {@link #MAX_LENGTH} before or after normalization.
     */
    public static Link parse(String input) {
        // The limit applies to the raw input before stripping, and again to the normalized result
        // below.
        if (input == null || input.length() > Link.MAX_LENGTH) {
            return null;
        }
        String text = input.strip();
        String scheme = scheme(text);
        if (scheme == null) {
            return null;
        }
        if (scheme.equals("icy")) {
            scheme = "http";
        }
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return null;
        }
        // scheme() returned non-null, so "://" exists and index points just past it.
        int index = text.indexOf("://") + 3;
        int authorityEnd = index;
        // The authority ends at the first '/', '?' or '#', or at the end of the text.
        while (authorityEnd < text.length() && "/?#".indexOf(text.charAt(authorityEnd)) < 0) {
            authorityEnd++;
        }
        String authority = text.substring(index, authorityEnd);
        // The last '@' splits the credentials from the host, so any earlier '@' stays in the user
        // info, where userInfo() rejects it.
        int at = authority.lastIndexOf('@');
        String userInfo = at < 0 ? null : authority.substring(0, at);
        if (userInfo != null && !userInfo(userInfo)) {
            return null;
        }
        String hostPort = authority.substring(at + 1);
        String host;
        String port;
        // A bracketed literal takes its port from after ']', since its own colons cannot mark one.
        if (hostPort.startsWith("[")) {
            int close = hostPort.indexOf(']');
            if (close < 0) {
                return null;
            }
            host = bracketed(hostPort.substring(1, close));
            port = port(scheme, hostPort.substring(close + 1));
        } else {
            // An unbracketed host takes the text after its last colon as the port; a host with
            // further colons then fails in named().
            int colon = hostPort.lastIndexOf(':');
            host = named(colon < 0 ? hostPort : hostPort.substring(0, colon));
            port = port(scheme, colon < 0 ? "" : hostPort.substring(colon));
        }
        if (host == null || port == null) {
            return null;
        }
        // The fragment is dropped before the query is split, so a '?' after '#' never starts a
        // query.
        String tail = text.substring(authorityEnd);
        int fragment = tail.indexOf('#');
        if (fragment >= 0) {
            tail = tail.substring(0, fragment);
        }
        int query = tail.indexOf('?');
        String path = query < 0 ? tail : tail.substring(0, query);
        String queryText = query < 0 || query == tail.length() - 1 ? ""
                : ascii(tail.substring(query)).replace("'", "%27");
        // Non-ASCII is escaped first, then escaped unreserved characters are decoded, and only
        // then are dot segments removed. For example "/%2E%2E/x" becomes "/../x" and then "/x".
        path = withoutDotSegments(unreserved(ascii(path)));
        Link link = new Link(scheme, userInfo, host, port, path.isEmpty() ? "/" : path, queryText);
        try {
            // fetched() throws IllegalArgumentException for text URI rejects.
            if (!host.equals(link.fetched().getHost()) || link.judged().length() > Link.MAX_LENGTH) {
                return null;
            }
        } catch (IllegalArgumentException invalid) {
            return null;
        }
        return link;
    }

    /**
     * The normalized form of a web link, or null if it does not parse. Other
     * text passes through unchanged, or null when longer than {@link #MAX_LENGTH}.
     */
    public static String canonical(String input) {
        if (input == null) {
            return null;
        }
        if (!isWebLink(input)) {
            // Non-web text is returned as given, without stripping.
            return input.length() > Link.MAX_LENGTH ? null : input;
        }
        Link link = parse(input);
        return link == null ? null : link.judged();
    }

    /** The normalized address without credentials. */
    public String judged() {
        return scheme + "://" + host + port + path + query;
    }

    /** The normalized address without credentials, as a URI. */
    public URI fetched() {
        return URI.create(judged());
    }

    /** The normalized address including any credentials. */
    public String address() {
        return userInfo == null ? judged() : scheme + "://" + userInfo + "@" + host + port + path + query;
    }

    /** The Basic authorization value for the credential, or null without one. */
    public String authorization() {
        // An empty user info, or an empty user name as in ":secret", gives no header.
        if (userInfo == null || userInfo.isEmpty() || userInfo.startsWith(":")) {
            return null;
        }
        // A user with no password is sent as "user:". Escapes are decoded to bytes before Base64,
        // so "user%40x" encodes the bytes of "user@x:".
        String credential = userInfo.indexOf(':') < 0 ? userInfo + ":" : userInfo;
        return "Basic " + Base64.getEncoder().encodeToString(decoded(credential));
    }

    /**
     * The address carrying the credential of {@code previous} when this link has
     * none and shares its origin; otherwise {@link #address()}.
     */
    public String addressFrom(Link previous) {
        // Credentials are inherited only when this link has none, the previous link has some, and
        // scheme, host and stored port all match.
        if (userInfo != null || previous == null || previous.userInfo == null
                || !sameOrigin(previous)) {
            return address();
        }
        return scheme + "://" + previous.userInfo + "@" + host + port + path + query;
    }

    public boolean hasUserInfo() {
        return userInfo != null;
    }

    public String host() {
        return host;
    }

    public int portNumber() {
        // The port field keeps its leading colon, so ":8080" gives 8080; an empty field maps back
        // to the scheme's default.
        return port.isEmpty() ? scheme.equals("https") ? 443 : 80 : Integer.parseInt(port.substring(1));
    }

    public boolean sameOrigin(Link other) {
        return other != null && scheme.equals(other.scheme) && host.equals(other.host)
               && port.equals(other.port);
    }

    // The raw segment grammar (RFC 3986 section 3.2.1): legal characters and
    // escapes only, no lone "%".
    private static boolean userInfo(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean plain = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                            || "-._~!$&'()*+,;=:".indexOf(c) >= 0;
            if (c == '%') {
                // An escape needs two hex digits after '%'; "%4" at the end, or "%zz", rejects the
                // whole user info.
                if (i + 2 >= text.length() || Character.digit(text.charAt(i + 1), 16) < 0
                    || Character.digit(text.charAt(i + 2), 16) < 0) {
                    return false;
                }
                i += 2;
            } else if (!plain) {
                return false;
            }
        }
        return true;
    }

    // Percent-decodes into bytes: "a%3Ab" becomes "a:b".
    private static byte[] decoded(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%') {
                // Relies on userInfo() having accepted each '%' only with two hex digits after it.
                // Every other character is ASCII after that check, so it is written as one byte.
                out.write(Character.digit(text.charAt(i + 1), 16) * 16
                          + Character.digit(text.charAt(i + 2), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    // Escapes every non-ASCII character as percent-encoded UTF-8 bytes.
    private static String ascii(String segment) {
        // Text with no control, space, slash or non-ASCII character is returned as is. Any other
        // text is rebuilt, though only characters at or above 0x80 are changed.
        if (plain(segment)) {
            return segment;
        }
        StringBuilder out = new StringBuilder(segment.length() + 16);
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            if (c < 0x80) {
                out.append(c);
                continue;
            }
            // A high surrogate and the char after it are encoded together as one code point. So é
            // becomes %C3%A9, and a character outside the Basic Multilingual Plane becomes four
            // escapes.
            int end = Character.isHighSurrogate(c) && i + 1 < segment.length() ? i + 2 : i + 1;
            for (byte b : segment.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                // Masking after the shift undoes sign extension of the byte, so 0xC3 yields 'C'
                // then '3'.
                out.append('%').append(HEX[b >> 4 & 0xF]).append(HEX[b & 0xF]);
            }
            i = end - 1;
        }
        return out.toString();
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static String scheme(String text) {
        if (text == null) {
            return null;
        }
        int end = text.indexOf("://");
        if (end <= 0) {
            return null;
        }
        for (int i = 0; i < end; i++) {
            char c = text.charAt(i);
            boolean letter = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
            // The first character must be a letter; later ones may also be digits, '+', '-' or
            // '.'.
            if (!letter && (i == 0 || (c < '0' || c > '9') && c != '+' && c != '-' && c != '.')) {
                return null;
            }
        }
        return text.substring(0, end).toLowerCase(Locale.ROOT);
    }

    // Whether the text holds no controls, spaces, non-ASCII characters, or slashes.
    private static boolean plain(String segment) {
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            if (c <= ' ' || c >= 0x7F || c == '/' || c == '\\') {
                return false;
            }
        }
        return true;
    }

    private static String port(String scheme, String text) {
        if (text.isEmpty() || text.equals(":")) {
            return "";
        }
        // At most five digits may follow the colon; the numeric range is checked below.
        if (text.charAt(0) != ':' || text.length() > 6) {
            return null;
        }
        int port = 0;
        for (int i = 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
            port = port * 10 + c - '0';
        }
        if (port < 1 || port > 65535) {
            return null;
        }
        return port == (scheme.equals("https") ? 443 : 80) ? "" : ":" + port;
    }

    private static String named(String text) {
        // Only hosts with spaces, controls, slashes or non-ASCII characters go through IDN
        // conversion; plain ASCII is validated directly below.
        String raw = plain(text) ? text : idn(text);
        if (raw == null) {
            return null;
        }
        String host = raw.toLowerCase(Locale.ROOT);
        // One trailing dot is dropped, so "example.com." matches "example.com".
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        // 253 characters is the longest host accepted, and each label below may hold at most 63.
        // Empty labels, as in "a..b", are rejected.
        if (host.isEmpty() || host.length() > 253) {
            return null;
        }
        int label = 0;
        boolean numeric = true;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c == '.') {
                if (label == 0) {
                    return null;
                }
                label = 0;
                continue;
            }
            if (++label > 63) {
                return null;
            }
            boolean digit = c >= '0' && c <= '9';
            if (!digit && (c < 'a' || c > 'z') && c != '-') {
                return null;
            }
            numeric &= digit;
        }
        if (label == 0) {
            return null;
        }
        // An all-digit host must be a strict IPv4 quad, and a name whose last label starts with a
        // digit is refused. So "1.2.3" and "a.1b" both fail, while "a.b1" passes.
        boolean lastDigit = Character.isDigit(host.charAt(host.lastIndexOf('.') + 1));
        if (numeric) {
            return dottedQuad(host) ? host : null;
        }
        return lastDigit ? null : host;
    }

    // Strict dotted-quad IPv4: four decimal octets up to 255, no leading zeroes
    // (which some platforms would read as octal).
    private static boolean dottedQuad(String host) {
        int octets = 0;
        int start = 0;
        // Each pass reads one octet, and start passes the length only after the last one.
        while (start <= host.length()) {
            int dot = host.indexOf('.', start);
            int end = dot < 0 ? host.length() : dot;
            int length = end - start;
            if (length < 1 || length > 3 || length > 1 && host.charAt(start) == '0') {
                return false;
            }
            if (Integer.parseInt(host, start, end, 10) > 255) {
                return false;
            }
            octets++;
            start = end + 1;
        }
        return octets == 4;
    }

    // The ASCII form of an internationalized host name, or null if it is invalid.
    private static String idn(String host) {
        try {
            return IDN.toASCII(host);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static String bracketed(String text) {
        if (text.isEmpty() || text.indexOf('%') >= 0) {
            return null;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only hex digits, colons and dots pass, so getByName below only ever sees
            // literal-style text inside brackets.
            if (Character.digit(c, 16) < 0 && c != ':' && c != '.') {
                return null;
            }
        }
        try {
            InetAddress address = InetAddress.getByName("[" + text + "]");
            return address instanceof Inet4Address ? address.getHostAddress()
                    : "[" + address.getHostAddress() + "]";
        } catch (UnknownHostException | RuntimeException invalid) {
            return null;
        }
    }

    private static String unreserved(String path) {
        // Only escapes of letters, digits and "-._~" are decoded; other escapes keep their code
        // with upper-case hex. So "%7e" becomes "~" and "%2f" becomes "%2F".
        if (path.indexOf('%') < 0) {
            return path;
        }
        StringBuilder out = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // A '%' without two hex digits after it is copied literally.
            int high = c == '%' && i + 2 < path.length() ? Character.digit(path.charAt(i + 1), 16) : -1;
            int low = high < 0 ? -1 : Character.digit(path.charAt(i + 2), 16);
            if (low < 0) {
                out.append(c);
                continue;
            }
            char decoded = (char) (high * 16 + low);
            boolean safe = decoded >= 'a' && decoded <= 'z' || decoded >= 'A' && decoded <= 'Z'
                           || decoded >= '0' && decoded <= '9' || "-._~".indexOf(decoded) >= 0;
            if (safe) {
                out.append(decoded);
            } else {
                out.append('%').append(Character.toUpperCase(path.charAt(i + 1)))
                   .append(Character.toUpperCase(path.charAt(i + 2)));
            }
            i += 2;
        }
        return out.toString();
    }

    // Removes "." and ".." segments (RFC 3986 5.2.4); ".." stops at the root,
    // and a final dot segment leaves a trailing slash.
    private static String withoutDotSegments(String path) {
        if (path.indexOf('.') < 0 || !path.startsWith("/")) {
            return path;
        }
        List<String> kept = new ArrayList<>();
        int start = 1;
        while (start <= path.length()) {
            int slash = path.indexOf('/', start);
            int end = slash < 0 ? path.length() : slash;
            String segment = path.substring(start, end);
            boolean last = slash < 0;
            // "/a/b/../c" drops "b" and gives "/a/c", and a leading "/.." at the root is simply
            // skipped.
            if (segment.equals("..")) {
                if (!kept.isEmpty()) {
                    kept.remove(kept.size() - 1);
                }
                // A trailing dot segment leaves an empty last segment, so "/a/b/.." becomes "/a/".
                if (last) {
                    kept.add("");
                }
            } else if (segment.equals(".")) {
                if (last) {
                    kept.add("");
                }
            } else {
                kept.add(segment);
            }
            start = end + 1;
        }
        return "/" + String.join("/", kept);
    }

    /**
     * The longest link text accepted, both as given and once normalized.
     */
    public static final int MAX_LENGTH = 8192;
}
