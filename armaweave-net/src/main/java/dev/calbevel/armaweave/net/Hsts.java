/*
 * The HTTP Strict Transport Security store (RFC 6797): domains that told us, over https, to be
 * reached only over https for a while, optionally with their subdomains. Policies are noted only
 * from secure responses on domain names, a max-age of 0 removes one, and each lasts until its
 * expiry on the given clock. With a file the store is loaded at start and written on each change,
 * one "host expiresMs includeSubDomains" line per policy.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.load.Url;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/** Known HSTS hosts. */
public final class Hsts {

    private record Policy(long expiresMs, boolean subdomains) {}

    private final Path file;
    private final LongSupplier clock;
    private final Map<String, Policy> policies = new ConcurrentHashMap<>();

    /** A store kept in {@code file}, or in memory when it is null. */
    public Hsts(Path file, LongSupplier clockMs) {
        this.file = file;
        this.clock = clockMs;
        if (file != null && Files.isRegularFile(file)) {
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String[] f = line.split(" ");
                    if (f.length == 3) policies.put(f[0], new Policy(Long.parseLong(f[1]), f[2].equals("1")));
                }
            } catch (IOException | NumberFormatException e) {
                // An unreadable store starts empty.
            }
        }
    }

    /** Whether requests to {@code host} must go over https. */
    public boolean shouldUpgrade(String host) {
        if (host == null) return false;
        String h = normal(host);
        long now = clock.getAsLong();
        for (String d = h; ; ) {
            Policy p = policies.get(d);
            if (p != null && p.expiresMs > now && (d.equals(h) || p.subdomains)) return true;
            int dot = d.indexOf('.');
            if (dot < 0) return false;
            d = d.substring(dot + 1);
        }
    }

    /** Notes the {@code Strict-Transport-Security} values of a response from {@code url}. */
    public void noteResponse(Url url, List<String> sts) {
        if (sts == null || sts.isEmpty() || url.host() == null || !(url.scheme().equals("https") || url.scheme().equals("wss"))
                || url.host().startsWith("[") || AddressSpace.literal(url.host()) != null) return;
        // Only the first header counts.
        Long maxAge = null;
        boolean subdomains = false;
        for (String d : sts.get(0).split(";")) {
            String t = d.strip();
            String name = (t.indexOf('=') < 0 ? t : t.substring(0, t.indexOf('='))).strip().toLowerCase(Locale.ROOT);
            if (name.equals("max-age")) {
                if (maxAge != null) return;
                try {
                    maxAge = Long.parseLong(t.substring(t.indexOf('=') + 1).strip().replace("\"", ""));
                } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                    return;
                }
            } else if (name.equals("includesubdomains")) {
                subdomains = true;
            }
        }
        if (maxAge == null || maxAge < 0) return;
        String h = normal(url.host());
        if (maxAge == 0) policies.remove(h);
        else policies.put(h, new Policy(clock.getAsLong() + Math.min(maxAge, Long.MAX_VALUE / 2000) * 1000, subdomains));
        save();
    }

    private static String normal(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        return h.endsWith(".") ? h.substring(0, h.length() - 1) : h;
    }

    private synchronized void save() {
        if (file == null) return;
        StringBuilder sb = new StringBuilder();
        long now = clock.getAsLong();
        policies.forEach((h, p) -> {
            if (p.expiresMs > now) sb.append(h).append(' ').append(p.expiresMs).append(' ').append(p.subdomains ? 1 : 0).append('\n');
        });
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, sb, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // The policies stay in memory for this session.
        }
    }
}
