/*
 * Checks a loaded resource's bytes against the integrity metadata of its request. verify passes
 * through responses that are not ok or whose request has no metadata, and otherwise calls matches,
 * which parses the metadata into algorithm and value pairs, picks the strongest supported
 * algorithm present, hashes the bytes once and compares base64 text. An unreadable body becomes a
 * NETWORK error and a mismatch an INTEGRITY error, both keeping the response URL.
 */
package dev.calbevel.armaweave.load;

import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Subresource Integrity (W3C SRI): the strongest algorithm named in the
 * integrity metadata decides, and one of its values must equal the base64
 * digest of the resource's bytes.
 *
 * <p>A resource that fails the check degrades to an error response.
 */
public final class Integrity {

    private Integrity() {}

    /**
     * Ordered weakest to strongest, so a higher index means a stronger algorithm; JCA holds the
     * MessageDigest name for the same index.
     */
    private static final String[] ALGORITHMS = {"sha256", "sha384", "sha512"};
    private static final String[] JCA = {"SHA-256", "SHA-384", "SHA-512"};

    /** {@code response} when it satisfies {@code request}'s integrity metadata; an error response otherwise. */
    public static ResourceResponse verify(ResourceRequest request, ResourceResponse response) {
        String metadata = request.integrity();
        // Without metadata, or for an already failed response, the response comes back untouched,
        // so only successful bodies are ever hashed.
        if (metadata.isEmpty() || !response.ok()) {
            return response;
        }
        try {
            if (matches(metadata, response.bytes())) {
                return response;
            }
        } catch (IOException e) {
            return ResourceResponse.error(response.url(), LoadError.NETWORK,
                    "The body could not be read: " + e.getMessage());
        }
        return ResourceResponse.error(response.url(), LoadError.INTEGRITY,
                "The contents of " + response.url() + " do not match the integrity value given for it: " + metadata);
    }

    /** Whether {@code bytes} satisfy {@code metadata} (any value of the strongest algorithm present). */
    public static boolean matches(String metadata, byte[] bytes) {
        List<String[]> parsed = parse(metadata);
        if (parsed.isEmpty()) {
            return true; // metadata without a usable item constrains nothing
        }
        // Every parsed item has a supported algorithm, so strongest ends in 0-2; items of weaker
        // algorithms are ignored even if they would match, e.g. in "sha256-X sha512-Y" only Y
        // counts.
        int strongest = -1;
        for (String[] item : parsed) {
            strongest = Math.max(strongest, index(item[0]));
        }
        String actual = null;
        for (String[] item : parsed) {
            if (index(item[0]) != strongest) {
                continue;
            }
            if (actual == null) {
                // The digest is computed lazily and only once, however many values the strongest
                // algorithm lists.
                actual = java.util.Base64.getEncoder().encodeToString(digest(strongest, bytes));
            }
            // Exact comparison against standard base64 with padding.
            if (actual.equals(item[1])) {
                return true;
            }
        }
        return false;
    }

    /** The {@code [algorithm, base64-value]} pairs of the parseable items. */
    static List<String[]> parse(String metadata) {
        List<String[]> out = new ArrayList<>();
        int i = 0;
        int n = metadata.length();
        while (i < n) {
            // Tokens are split on ASCII whitespace; e.g. "sha256-abc= SHA512-xyz?opt" yields
            // [sha256, abc=] and [sha512, xyz].
            while (i < n && isSpace(metadata.charAt(i))) {
                i++;
            }
            int from = i;
            while (i < n && !isSpace(metadata.charAt(i))) {
                i++;
            }
            if (i == from) {
                break;
            }
            String token = metadata.substring(from, i);
            int q = token.indexOf('?');
            if (q >= 0) {
                token = token.substring(0, q); // options may follow '?'
            }
            int dash = token.indexOf('-');
            String algorithm = (dash < 0 ? token : token.substring(0, dash)).toLowerCase(java.util.Locale.ROOT);
            // Unknown algorithms such as md5 are skipped rather than treated as errors.
            if (index(algorithm) < 0) {
                continue;
            }
            // A token with no dash yields an empty value, which the base64 of any digest never
            // equals.
            String value = dash < 0 ? "" : token.substring(dash + 1);
            int more = value.indexOf('-'); // "alg-value" optionally followed by "-options"
            out.add(new String[] {algorithm, more < 0 ? value : value.substring(0, more)});
        }
        return out;
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    private static int index(String algorithm) {
        for (int i = 0; i < ALGORITHMS.length; i++) {
            if (ALGORITHMS[i].equals(algorithm)) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] digest(int algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(JCA[algorithm]).digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // the JDK always ships SHA-2
        }
    }
}
