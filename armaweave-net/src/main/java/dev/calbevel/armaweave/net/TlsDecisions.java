/*
 * Keeps per-place TLS decisions: server certificates allowed by digest, the client certificate
 * chosen or declined, and what a server asked for in its CertificateRequest. Every record also
 * adds its host:port to places, which covers consults. clear empties all four collections and
 * reports where allowances or choices existed. Host names are lower-cased in every key, so lookups
 * ignore case.
 */
package dev.calbevel.armaweave.net;

import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Set;

/**
 * The TLS decisions made per host and port: which server certificates are explicitly allowed,
 * and which client certificate to present when the server asks.
 *
 * <p>An allowance covers one certificate, identified by its SHA-256 digest, at one host and port.
 */
public final class TlsDecisions {

    /** Allowed certificates, keyed by host:port and certificate digest. */
    private final java.util.Set<String> allowed = java.util.concurrent.ConcurrentHashMap.newKeySet();
    // a choice of no certificate is stored as Optional.empty(), so decided() can tell it from no choice
    private final java.util.Map<String, java.util.Optional<NetHandler.ClientCertificate>> chosen
        = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Keyed by host:port; a later request from the same place replaces the earlier one.
     */
    private final java.util.Map<String, Requested> requested
        = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * The union of every host:port touched by allow, choose or clientCertificateRequested.
     */
    private final java.util.Set<String> places = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The issuers and key types a server named in its CertificateRequest. */
    public record Requested(java.util.List<javax.security.auth.x500.X500Principal> issuers,
                            java.util.List<String> keyTypes) {
    }

    /** Marks {@code certificate} as allowed for {@code host:port}. */
    public void allow(String host, int port, X509Certificate certificate) {
        allowed.add(key(host, port, certificate));
        places.add(hostPort(host, port));
    }

    /** Whether any decision or client-certificate request is recorded for {@code host:port}. */
    public boolean covers(String host, int port) {
        // The isEmpty test only spares building the key when nothing is recorded.
        return !places.isEmpty() && places.contains(hostPort(host, port));
    }

    /** Whether {@code certificate} is allowed for {@code host:port}. */
    public boolean isAllowed(String host, int port, X509Certificate certificate) {
        // The certificate is digested again on each call, so a different certificate at the same
        // place is not covered by an allowance.
        return allowed.contains(key(host, port, certificate));
    }

    /**
     * Forgets every decision, returning the places that had an allowance or a client-certificate
     * choice.
     */
    public Set<java.net.InetSocketAddress> clear() {
        java.util.Set<java.net.InetSocketAddress> places = new java.util.HashSet<>();
        for (String k : allowed) {
            // Everything before the bar in an allowance key is its host:port part.
            places.add(place(k.substring(0, k.indexOf('|'))));
        }
        // Places recorded only in requested are not reported.
        for (String k : chosen.keySet()) places.add(place(k));
        allowed.clear();
        chosen.clear();
        requested.clear();
        this.places.clear();
        return places;
    }

    /** A place from a "host:port" key. */
    private static java.net.InetSocketAddress place(String hostPort) {
        // The split is at the last colon, so the IPv6 key ::1:443 yields host ::1 and port 443.
        int colon = hostPort.lastIndexOf(':');
        return java.net.InetSocketAddress.createUnresolved(
            hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    /** Records what the server at {@code host:port} asked for in its CertificateRequest. */
    void clientCertificateRequested(String host, int port, Requested what) {
        requested.put(hostPort(host, port), what);
        places.add(hostPort(host, port));
    }

    /** What a server asked of you at this place, or {@code null} if it never asked. */
    public Requested requested(String host, int port) {
        return requested.get(hostPort(host, port));
    }

    /** Records the identity to present to {@code host:port}, or {@code null} for none. */
    public void choose(String host, int port, NetHandler.ClientCertificate certificate) {
        // Replaces any earlier choice for the same place.
        chosen.put(hostPort(host, port), java.util.Optional.ofNullable(certificate));
        places.add(hostPort(host, port));
    }

    /** Whether a client certificate has been chosen (or declined) for this place. */
    public boolean decided(String host, int port) {
        return chosen.containsKey(hostPort(host, port));
    }

    /** The recorded identity, or {@code null} when none was chosen (or not decided). */
    NetHandler.ClientCertificate chosen(String host, int port) {
        java.util.Optional<NetHandler.ClientCertificate> c = chosen.get(hostPort(host, port));
        // An undecided place and a declined one both yield null; decided tells them apart.
        return c == null ? null : c.orElse(null);
    }

    /** The map key and place identity for a host and port (lower-cased). */
    static String hostPort(String host, int port) {
        return host.toLowerCase(Locale.ROOT) + ":" + port;
    }

    private static String key(String host, int port, X509Certificate certificate) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            // For example, Example.com and 443 give example.com:443| followed by 64 lower-case hex
            // digits of the SHA-256 of the DER encoding.
            return host.toLowerCase(Locale.ROOT) + ":" + port + "|" + java.util.HexFormat.of().formatHex(d);
        } catch (java.security.NoSuchAlgorithmException
                 | java.security.cert.CertificateEncodingException e) {
            // Both checked exceptions are wrapped unchecked, so allow and isAllowed declare none.
            throw new IllegalStateException(e);
        }
    }

}
