/*
 * Remembers the HTTP/3 alternatives that origins advertise in Alt-Svc, per partition and origin,
 * each until its max-age runs out. An origin where HTTP/3 failed is marked broken and gets no
 * alternatives for five minutes, doubling on each failure up to a day; markWorking forgives it.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.load.Url;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The alternative services learned from responses. */
public final class AltSvcCache {

    private static final long BROKEN_MS = 5 * 60_000L;
    private static final long MAX_BROKEN_MS = 24 * 3_600_000L;

    /** An advertised h3 alternative: {@code host:port} (host may be empty) and when it expires. */
    private record Alt(String authority, long expiresMs) {}

    private record Broken(long untilMs, long lastMs) {}

    private final Map<String, List<Alt>> alts = new ConcurrentHashMap<>();
    private final Map<String, Broken> broken = new ConcurrentHashMap<>();

    private static String key(String partition, Url url) {
        return partition + "|" + url.origin();
    }

    /** The live h3 alternatives for the origin, as {@code host:port}; empty when none or broken. */
    public List<String> h3For(String partition, Url url) {
        String k = key(partition, url);
        long now = System.currentTimeMillis();
        Broken b = broken.get(k);
        if (b != null && now < b.untilMs) return List.of();
        List<Alt> list = alts.get(k);
        if (list == null) return List.of();
        List<String> out = new ArrayList<>();
        for (Alt a : list) if (a.expiresMs > now) out.add(a.authority);
        return out;
    }

    /** Learns the {@code Alt-Svc} header of a response from the origin; null changes nothing. */
    public void learn(String partition, Url url, String header) {
        if (header == null || header.isBlank()) return;
        String k = key(partition, url);
        if (header.strip().equalsIgnoreCase("clear")) {
            alts.remove(k);
            return;
        }
        long now = System.currentTimeMillis();
        List<Alt> found = new ArrayList<>();
        for (String entry : header.split(",")) {
            String[] parts = entry.split(";");
            int eq = parts[0].indexOf('=');
            if (eq < 0) continue;
            String proto = parts[0].substring(0, eq).strip().toLowerCase(Locale.ROOT);
            String authority = parts[0].substring(eq + 1).strip().replace("\"", "");
            long maxAge = 86_400L;
            for (int i = 1; i < parts.length; i++) {
                String p = parts[i].strip();
                if (p.startsWith("ma=")) {
                    try {
                        maxAge = Long.parseLong(p.substring(3).strip());
                    } catch (NumberFormatException e) {
                        maxAge = 0;
                    }
                }
            }
            if (proto.equals("h3") && maxAge > 0 && authority.lastIndexOf(':') >= 0) {
                found.add(new Alt(authority, now + Math.min(maxAge, Long.MAX_VALUE / 2000) * 1000));
            }
        }
        if (found.isEmpty()) alts.remove(k);
        else alts.put(k, List.copyOf(found));
    }

    /** HTTP/3 answered for the origin: forget its failures. */
    public void markWorking(String partition, Url url) {
        broken.remove(key(partition, url));
    }

    /** HTTP/3 failed for the origin: keep it on TCP for a while. */
    public void markBroken(String partition, Url url) {
        long now = System.currentTimeMillis();
        broken.compute(key(partition, url), (k, b) -> {
            long span = b == null ? BROKEN_MS : Math.min(MAX_BROKEN_MS, b.lastMs * 2);
            return new Broken(now + span, span);
        });
    }
}
