/*
 * The cookie store (RFC 6265bis). setCookie parses a Set-Cookie line and stores, replaces or
 * deletes the cookie it describes, refusing what the rules forbid: a Domain that the host does not
 * match or that is a public suffix, Secure or a __Secure-/__Host- name from an insecure URL,
 * SameSite=None without Secure, a SameSite cookie set from another site, and an insecure overwrite
 * of a secure cookie. cookieHeader picks the live cookies of the partition that match the host,
 * path and scheme, and that SameSite lets go with this request, longest path first. Cookies are
 * kept per partition (the top-level site); with a file, the persistent ones are loaded at start
 * and written back on close, one tab-separated line each.
 */
package dev.calbevel.armaweave.net.cookie;

import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.net.AddressSpace;
import dev.calbevel.armaweave.net.CookieAccess;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Cookies, partitioned by top-level site. */
public final class CookieJar implements CookieAccess {

    private static final String[] MONTHS =
            {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

    private final Path file;
    private final List<Cookie> cookies = new ArrayList<>();

    /** A jar in memory. */
    public CookieJar() {
        this(null);
    }

    /** A jar kept in {@code file}, or in memory when it is null. */
    public CookieJar(Path file) {
        this.file = file;
        if (file != null && Files.isRegularFile(file)) {
            try {
                long now = System.currentTimeMillis();
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String[] f = line.split("\t", -1);
                    if (f.length != 12 || Long.parseLong(f[4]) <= now) continue;
                    cookies.add(Cookie.builder().name(f[0]).value(f[1]).domain(f[2]).path(f[3])
                            .expiresMs(Long.parseLong(f[4])).createdMs(Long.parseLong(f[5]))
                            .lastAccessMs(Long.parseLong(f[6])).secure(f[7].equals("1")).httpOnly(f[8].equals("1"))
                            .hostOnly(f[9].equals("1")).sameSite(Cookie.SameSite.valueOf(f[10]))
                            .partition(f[11].isEmpty() ? null : f[11]).build());
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable jar starts empty.
                cookies.clear();
            }
        }
    }

    /** The site key of {@code url}: scheme and registrable domain (ws counted as http). */
    public static String siteKey(Url url) {
        String scheme = url.scheme().equals("wss") ? "https" : url.scheme().equals("ws") ? "http" : url.scheme();
        if (url.host() == null || url.host().isEmpty()) return scheme + ":";
        String reg = PublicSuffixes.get().registrableDomain(url.host());
        return scheme + "://" + (reg != null ? reg : url.host().toLowerCase(Locale.ROOT));
    }

    /** The Cookie header for a request to {@code url} made from {@code site}, in no partition. */
    public String cookieHeader(Url url, Url site, boolean topLevelNavigation, String method) {
        return cookieHeader(url, site, null, topLevelNavigation, method);
    }

    /** The Cookie header for a request to {@code url} made from {@code site} in {@code partition}, or null. */
    public synchronized String cookieHeader(Url url, Url site, String partition, boolean topLevelNavigation,
                                            String method) {
        if (url.host() == null) return null;
        String host = url.host().toLowerCase(Locale.ROOT);
        String path = url.pathname().isEmpty() ? "/" : url.pathname();
        boolean secure = secure(url);
        boolean crossSite = site != null && !siteKey(site).equals(siteKey(url));
        boolean safe = method == null || method.equals("GET") || method.equals("HEAD")
                || method.equals("OPTIONS") || method.equals("TRACE");
        long now = System.currentTimeMillis();
        cookies.removeIf(c -> c.persistent() && c.expiresMs() <= now);
        List<Cookie> out = new ArrayList<>();
        for (int i = 0; i < cookies.size(); i++) {
            Cookie c = cookies.get(i);
            if (!Objects.equals(c.partition(), partition)
                    || !(c.hostOnly() ? host.equals(c.domain()) : domainMatch(host, c.domain()))
                    || !pathMatch(path, c.path()) || c.secure() && !secure) continue;
            if (crossSite && c.sameSite() != Cookie.SameSite.NONE
                    && (c.sameSite() == Cookie.SameSite.STRICT || !topLevelNavigation || !safe)) continue;
            Cookie used = c.withAccess(now);
            cookies.set(i, used);
            out.add(used);
        }
        if (out.isEmpty()) return null;
        out.sort(Comparator.comparingInt((Cookie c) -> -c.path().length()).thenComparingLong(Cookie::createdMs));
        StringBuilder sb = new StringBuilder();
        for (Cookie c : out) {
            if (!sb.isEmpty()) sb.append("; ");
            if (!c.name().isEmpty()) sb.append(c.name()).append('=');
            sb.append(c.value());
        }
        return sb.toString();
    }

    /** Stores a Set-Cookie line received from {@code url}, as its own site, in no partition. */
    public void setCookie(Url url, String line) {
        setCookie(url, url, null, line);
    }

    /** Stores a Set-Cookie line received from {@code url} for a request made from {@code site}. */
    public synchronized void setCookie(Url url, Url site, String partition, String line) {
        if (url.host() == null || line == null) return;
        String host = url.host().toLowerCase(Locale.ROOT);
        String[] parts = line.split(";");
        int eq = parts[0].indexOf('=');
        String name = eq < 0 ? "" : parts[0].substring(0, eq).strip();
        String value = (eq < 0 ? parts[0] : parts[0].substring(eq + 1)).strip();
        if (name.isEmpty() && value.isEmpty() || name.length() + value.length() > 4096
                || (name + value).chars().anyMatch(ch -> ch < 0x20 || ch == 0x7f)) return;
        long now = System.currentTimeMillis();
        long expires = -1;
        boolean maxAgeSeen = false, secureAttr = false, httpOnly = false;
        String domain = null, path = null;
        Cookie.SameSite sameSite = Cookie.SameSite.DEFAULT;
        for (int i = 1; i < parts.length; i++) {
            String a = parts[i].strip();
            int e = a.indexOf('=');
            String key = (e < 0 ? a : a.substring(0, e)).strip().toLowerCase(Locale.ROOT);
            String v = e < 0 ? "" : a.substring(e + 1).strip();
            switch (key) {
                case "expires" -> {
                    long t = parseDate(v);
                    if (!maxAgeSeen && t != Long.MIN_VALUE) expires = Math.max(0, t);
                }
                case "max-age" -> {
                    if (v.matches("-?\\d{1,18}")) {
                        // At most 400 days, as browsers cap it; zero or less expires the cookie.
                        maxAgeSeen = true;
                        long s = Long.parseLong(v);
                        expires = s <= 0 ? 0 : now + Math.min(s, 400L * 86400) * 1000;
                    }
                }
                case "domain" -> {
                    if (!v.isEmpty()) domain = (v.startsWith(".") ? v.substring(1) : v).toLowerCase(Locale.ROOT);
                }
                case "path" -> path = v.startsWith("/") ? v : null;
                case "secure" -> secureAttr = true;
                case "httponly" -> httpOnly = true;
                case "samesite" -> sameSite = switch (v.toLowerCase(Locale.ROOT)) {
                    case "none" -> Cookie.SameSite.NONE;
                    case "lax" -> Cookie.SameSite.LAX;
                    case "strict" -> Cookie.SameSite.STRICT;
                    default -> Cookie.SameSite.DEFAULT;
                };
                default -> { }
            }
        }
        boolean secure = secure(url);
        boolean hostOnly = true;
        if (domain != null && !(domain.equals(host) && domain.equals(PublicSuffixes.get().publicSuffix(domain)))) {
            // A Domain must cover the host and must not be a public suffix (an address has no subdomains).
            if (!domainMatch(host, domain) || domain.equals(PublicSuffixes.get().publicSuffix(domain))) return;
            hostOnly = false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (secureAttr && !secure
                || (lower.startsWith("__secure-") || lower.startsWith("__host-")) && !(secureAttr && secure)
                || lower.startsWith("__host-") && (!hostOnly || !"/".equals(path))
                || sameSite == Cookie.SameSite.NONE && !secureAttr
                || site != null && sameSite != Cookie.SameSite.NONE && !siteKey(site).equals(siteKey(url))) return;
        if (path == null) {
            String p = url.pathname();
            int last = p.lastIndexOf('/');
            path = !p.startsWith("/") || last <= 0 ? "/" : p.substring(0, last);
        }
        String d = hostOnly ? host : domain;
        String cookiePath = path;
        Cookie made = Cookie.builder().name(name).value(value).domain(d).path(cookiePath).expiresMs(expires)
                .createdMs(now).lastAccessMs(now).secure(secureAttr).httpOnly(httpOnly).hostOnly(hostOnly)
                .sameSite(sameSite).partition(partition).build();
        // An insecure URL may not overwrite a secure cookie whose domain and path cover it.
        if (!secure && !secureAttr && cookies.stream().anyMatch(c -> c.secure() && c.name().equals(name)
                && Objects.equals(c.partition(), partition)
                && (domainMatch(d, c.domain()) || domainMatch(c.domain(), d)) && pathMatch(cookiePath, c.path()))) return;
        for (int i = 0; i < cookies.size(); i++) {
            Cookie old = cookies.get(i);
            if (old.sameKey(made)) {
                cookies.remove(i);
                made = made.toBuilder().createdMs(old.createdMs()).build();
                break;
            }
        }
        if (expires < 0 || expires > now) cookies.add(made);
    }

    /** Whether cookies marked Secure may go to {@code url}. */
    private static boolean secure(Url url) {
        String s = url.scheme();
        return s.equals("https") || s.equals("wss")
                || url.host() != null && (url.host().equals("localhost") || AddressSpace.ofLiteral(url.host()) == AddressSpace.LOOPBACK);
    }

    private static boolean domainMatch(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain) && AddressSpace.literal(host) == null
                && !host.startsWith("[");
    }

    private static boolean pathMatch(String path, String cookiePath) {
        return path.equals(cookiePath) || path.startsWith(cookiePath)
                && (cookiePath.endsWith("/") || path.charAt(cookiePath.length()) == '/');
    }

    /** An RFC 6265 cookie date in epoch milliseconds, or Long.MIN_VALUE when it does not parse. */
    static long parseDate(String s) {
        int hour = -1, minute = -1, second = -1, day = -1, month = -1, year = -1;
        for (String t : s.split("[\\x09\\x20-\\x2F\\x3B-\\x40\\x5B-\\x60\\x7B-\\x7E]+")) {
            if (t.isEmpty()) continue;
            if (hour < 0 && t.matches("\\d{1,2}:\\d{1,2}:\\d{1,2}.*")) {
                String[] hms = t.replaceAll("[^\\d:].*", "").split(":");
                hour = Integer.parseInt(hms[0]);
                minute = Integer.parseInt(hms[1]);
                second = Integer.parseInt(hms[2]);
            } else if (day < 0 && t.matches("\\d{1,2}\\D*")) {
                day = Integer.parseInt(t.replaceAll("\\D.*", ""));
            } else if (month < 0 && t.length() >= 3 && List.of(MONTHS).contains(t.substring(0, 3).toLowerCase(Locale.ROOT))) {
                month = List.of(MONTHS).indexOf(t.substring(0, 3).toLowerCase(Locale.ROOT)) + 1;
            } else if (year < 0 && t.matches("\\d{2,4}\\D*")) {
                year = Integer.parseInt(t.replaceAll("\\D.*", ""));
            }
        }
        if (year >= 70 && year <= 99) year += 1900;
        else if (year >= 0 && year <= 69) year += 2000;
        if (day < 1 || day > 31 || month < 0 || year < 1601 || hour < 0 || hour > 23 || minute > 59 || second > 59) {
            return Long.MIN_VALUE;
        }
        try {
            return java.time.LocalDateTime.of(year, month, day, hour, minute, second)
                    .toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
        } catch (java.time.DateTimeException e) {
            return Long.MIN_VALUE;
        }
    }

    @Override
    public synchronized List<Cookie> all() {
        long now = System.currentTimeMillis();
        cookies.removeIf(c -> c.persistent() && c.expiresMs() <= now);
        return List.copyOf(cookies);
    }

    @Override
    public synchronized void clear() {
        cookies.clear();
    }

    @Override
    public synchronized int clearSince(long millis) {
        int before = cookies.size();
        cookies.removeIf(c -> c.createdMs() >= millis);
        return before - cookies.size();
    }

    /** Writes the persistent cookies to the file, if the jar has one. */
    public synchronized void close() {
        if (file == null) return;
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis();
        for (Cookie c : cookies) {
            if (!c.persistent() || c.expiresMs() <= now) continue;
            sb.append(String.join("\t", c.name(), c.value(), c.domain(), c.path(), Long.toString(c.expiresMs()),
                    Long.toString(c.createdMs()), Long.toString(c.lastAccessMs()), c.secure() ? "1" : "0",
                    c.httpOnly() ? "1" : "0", c.hostOnly() ? "1" : "0", c.sameSite().name(),
                    c.partition() == null ? "" : c.partition())).append('\n');
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, sb, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.getLogger(CookieJar.class.getName()).log(System.Logger.Level.WARNING, "Cannot save cookies to " + file, e);
        }
    }
}
