/*
 * The Public Suffix List: the suffixes under which anyone may register a name (com, co.uk,
 * github.io, ...). Read once from public_suffix_list.dat beside this class, with its rules turned
 * to ASCII so they compare with the punycode hosts the URL parser yields. A host's registrable
 * domain is its public suffix plus one label, found with the list's wildcard and exception rules
 * and the default rule "*".
 */
package dev.calbevel.armaweave.net.cookie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Public suffixes and registrable domains. */
public final class PublicSuffixes {

    private static volatile PublicSuffixes instance;

    private final Set<String> rules = new HashSet<>();
    private final Set<String> wildcards = new HashSet<>();
    private final Set<String> exceptions = new HashSet<>();

    private PublicSuffixes(InputStream in) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("//")) continue;
                if (line.startsWith("!")) exceptions.add(ascii(line.substring(1)));
                else if (line.startsWith("*.")) wildcards.add(ascii(line.substring(2)));
                else rules.add(ascii(line));
            }
        }
    }

    private static String ascii(String rule) {
        try {
            return IDN.toASCII(rule, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return rule.toLowerCase(Locale.ROOT);
        }
    }

    /** The list, loaded on first use. */
    public static PublicSuffixes get() {
        PublicSuffixes p = instance;
        if (p == null) {
            synchronized (PublicSuffixes.class) {
                if (instance == null) {
                    try (InputStream in = PublicSuffixes.class.getResourceAsStream("public_suffix_list.dat")) {
                        if (in == null) throw new IOException("public_suffix_list.dat is missing");
                        instance = new PublicSuffixes(in);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                p = instance;
            }
        }
        return p;
    }

    /** The public suffix of {@code host}, or null for an address literal or an empty host. */
    public String publicSuffix(String host) {
        String h = host == null ? "" : host.toLowerCase(Locale.ROOT);
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        if (h.isEmpty() || h.startsWith("[") || h.matches("[0-9.]+")) return null;
        // Walk from the whole host towards its last label; the first (longest) match wins.
        for (String d = h; ; ) {
            int dot = d.indexOf('.');
            String parent = dot < 0 ? null : d.substring(dot + 1);
            if (exceptions.contains(d)) return parent;
            if (rules.contains(d) || parent != null && wildcards.contains(parent)) return d;
            if (parent == null) return d;
            d = parent;
        }
    }

    /** The public suffix of {@code host} plus one label, or null when the host is itself a suffix. */
    public String registrableDomain(String host) {
        String suffix = publicSuffix(host);
        if (suffix == null) return null;
        String h = host.toLowerCase(Locale.ROOT);
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        if (h.length() <= suffix.length()) return null;
        String rest = h.substring(0, h.length() - suffix.length() - 1);
        return rest.substring(rest.lastIndexOf('.') + 1) + "." + suffix;
    }
}
