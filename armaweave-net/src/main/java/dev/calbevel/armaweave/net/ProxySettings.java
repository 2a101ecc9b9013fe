/*
 * Immutable, value-compared description of a forward proxy, together with a matcher that decides
 * which targets skip it. Instances start from NONE, http or socks5 and are refined by
 * withCredentials and withBypass. Each of these returns a new object built through the one
 * validating constructor, and bypasses is then consulted once per target host.
 */
package dev.calbevel.armaweave.net;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A forward proxy, HTTP or SOCKS5, with optional credentials and a list of hosts that bypass it.
 */
public final class ProxySettings {

    private final Type type;
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final List<String> bypass;

    private ProxySettings(Type type, String host, int port,
                          String username, String password, List<String> bypass) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(host, "host");
        // The bypass list is copied, so later changes by the caller do not reach it; List.copyOf
        // throws on null entries.
        bypass = bypass == null ? List.of() : List.copyOf(bypass);
        // Only NONE may have a blank host or a port outside 1 to 65535, which is how the NONE
        // constant with port 0 gets through.
        if (type != Type.NONE && (host.isBlank() || port < 1 || port > 65535)) {
            throw new IllegalArgumentException("a proxy needs a host and a port");
        }
        this.type = type;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.bypass = bypass;
    }

    public Type type() {
        return type;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }

    public List<String> bypass() {
        return bypass;
    }

    @Override
    public boolean equals(Object o) {
        // Every field takes part, credentials included, and hashCode combines the same fields so
        // equal settings hash alike.
        return o instanceof ProxySettings x && Objects.equals(type, x.type) && Objects.equals(host, x.host)
                && port == x.port && Objects.equals(username, x.username)
                && Objects.equals(password, x.password) && Objects.equals(bypass, x.bypass);
    }

    @Override
    public int hashCode() {
        int h = 1;
        h = 31 * h + Objects.hashCode(type);
        h = 31 * h + Objects.hashCode(host);
        h = 31 * h + Integer.hashCode(port);
        h = 31 * h + Objects.hashCode(username);
        h = 31 * h + Objects.hashCode(password);
        h = 31 * h + Objects.hashCode(bypass);
        return h;
    }

    @Override
    public String toString() {
        return "ProxySettings[type=" + type + ", host=" + host + ", port=" + port + ", username=" + username
                + ", password=" + password + ", bypass=" + bypass + "]";
    }

    public enum Type { NONE, HTTP, SOCKS5 }

    public static final ProxySettings NONE = new ProxySettings(Type.NONE, "", 0, null, null, List.of());

    public static ProxySettings http(String host, int port) {
        return new ProxySettings(Type.HTTP, host, port, null, null, List.of());
    }

    public static ProxySettings socks5(String host, int port) {
        return new ProxySettings(Type.SOCKS5, host, port, null, null, List.of());
    }

    public ProxySettings withCredentials(String user, String pass) {
        // Keeps the bypass list, so credentials and bypass can be applied in either order.
        return new ProxySettings(type, host, port, user, pass, bypass);
    }

    /**
     * These settings with hostnames that reach their destinations directly. {@code example.com}
     * matches exactly; {@code *.example.com} and {@code .example.com} match the domain and
     * everything under it; {@code <local>} matches hosts without a dot or colon.
     */
    public ProxySettings withBypass(List<String> hosts) {
        return new ProxySettings(type, host, port, username, password, hosts);
    }

    public boolean active() {
        return type != Type.NONE;
    }

    /** Whether {@code target} reaches itself directly rather than through the proxy. */
    public boolean bypasses(String target) {
        // Matching ignores case on both sides; a null target throws.
        String t = target.toLowerCase(Locale.ROOT);
        for (String raw : bypass) {
            String b = raw.strip().toLowerCase(Locale.ROOT);
            if (b.isEmpty()) continue;
            if (b.equals("<local>")) {
                if (t.indexOf('.') < 0 && t.indexOf(':') < 0) return true;
            } else if (b.startsWith("*.") || b.startsWith(".")) {
                // Cutting after the first dot turns both *.example.com and .example.com into
                // example.com. That then matches example.com and a.example.com, but not
                // badexample.com.
                String suffix = b.substring(b.indexOf('.') + 1);
                if (t.equals(suffix) || t.endsWith("." + suffix)) return true;
            } else if (t.equals(b)) {
                return true;
            }
        }
        return false;
    }

}
