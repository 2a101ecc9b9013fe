/*
 * Holds the immutable network policy that NetLoader and its transport read: user-data directory,
 * user agent, body limit, timeouts, trust and revocation, proxy, allowed ports, HTTP/3, languages
 * and an optional transport factory. Every instance comes from defaults or a with copy. Each copy
 * runs through the one private constructor, which rejects null required values and a negative body
 * limit and normalizes the optional ones. The mutable Parts holder carries values from an existing
 * instance, through a change, into the new instance.
 */
package dev.calbevel.armaweave.net;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The policy of the underlying-connection back end. Immutable: construct one with {@link #defaults} and adjust it through the {@code with...} copies.
 */
public final class NetSettings {

    /**
     * Where TLS trust roots come from.
     */
    public enum TrustSource { SYSTEM, JDK_DEFAULT }

    /**
     * Whether TLS certificate revocation is checked.
     */
    public enum Revocation { OFF, SOFT_FAIL }

    /** Creates the transport for these settings. */
    @FunctionalInterface
    public interface TransportFactory {
        /**
         * Receives the full settings, so the transport it builds can read timeouts, trust and
         * proxy from them.
         */
        HostTransport create(NetSettings settings);
    }

    private final Path userDataDir;
    private final String userAgent;
    /**
     * Never negative; the constructor enforces this.
     */
    private final long maxBodyBytes;
    private final Duration connectTimeout;
    private final Duration idleTimeout;
    private final Duration totalTimeout;
    private final TrustSource trust;
    private final ProxySettings proxy;
    private final Set<Integer> allowedPorts;
    private final boolean http3;
    private final List<Locale> languages;
    /**
     * May be null; equals compares it with equals, so two settings match only when their factories
     * are the same or equal.
     */
    private final TransportFactory transport;
    private final Revocation revocation;

    private NetSettings(Parts p) {
        // Required fields fail fast with a NullPointerException naming the field, so a copy that
        // sets one to null, such as withUserAgent(null), throws here and leaves the original
        // untouched.
        this.userAgent = Objects.requireNonNull(p.userAgent, "userAgent");
        this.connectTimeout = Objects.requireNonNull(p.connectTimeout, "connectTimeout");
        this.idleTimeout = Objects.requireNonNull(p.idleTimeout, "idleTimeout");
        this.totalTimeout = Objects.requireNonNull(p.totalTimeout, "totalTimeout");
        this.trust = Objects.requireNonNull(p.trust, "trust");
        this.revocation = Objects.requireNonNull(p.revocation, "revocation");
        // Zero passes, while withMaxBody(-1), for example, throws IllegalArgumentException here.
        if (p.maxBodyBytes < 0) {
            throw new IllegalArgumentException("maxBodyBytes is negative");
        }
        // Optional fields are normalized so the getters never return null for proxy, ports or
        // languages: null becomes ProxySettings.NONE or an empty collection.
        this.proxy = p.proxy == null ? ProxySettings.NONE : p.proxy;
        // copyOf detaches the settings from the caller's collection, so later changes to it do not
        // leak in; it also rejects null elements with a NullPointerException.
        this.allowedPorts = p.allowedPorts == null ? Set.of() : Set.copyOf(p.allowedPorts);
        this.languages = p.languages == null ? List.of() : List.copyOf(p.languages);
        this.userDataDir = p.userDataDir;
        this.maxBodyBytes = p.maxBodyBytes;
        this.http3 = p.http3;
        this.transport = p.transport;
    }

    /** Mutable accumulator that the constructor validates and copies from. */
    private static final class Parts {
        Path userDataDir;
        String userAgent;
        long maxBodyBytes;
        Duration connectTimeout;
        Duration idleTimeout;
        Duration totalTimeout;
        TrustSource trust;
        ProxySettings proxy;
        Set<Integer> allowedPorts;
        boolean http3;
        List<Locale> languages;
        TransportFactory transport;
        Revocation revocation;

        Parts() {
        }

        /**
         * Starts from the current values, so a change only needs to assign the fields it alters;
         * the collections it takes over are already unmodifiable.
         */
        Parts(NetSettings s) {
            this.userDataDir = s.userDataDir;
            this.userAgent = s.userAgent;
            this.maxBodyBytes = s.maxBodyBytes;
            this.connectTimeout = s.connectTimeout;
            this.idleTimeout = s.idleTimeout;
            this.totalTimeout = s.totalTimeout;
            this.trust = s.trust;
            this.proxy = s.proxy;
            this.allowedPorts = s.allowedPorts;
            this.http3 = s.http3;
            this.languages = s.languages;
            this.transport = s.transport;
            this.revocation = s.revocation;
        }
    }

    /**
     * Every with method goes through here: copy, apply the change to the copy, then validate and
     * build, so this instance is never mutated.
     */
    private NetSettings with(Consumer<Parts> change) {
        Parts p = new Parts(this);
        change.accept(p);
        return new NetSettings(p);
    }

    public Path userDataDir() { return userDataDir; }
    public String userAgent() { return userAgent; }
    public long maxBodyBytes() { return maxBodyBytes; }
    public Duration connectTimeout() { return connectTimeout; }
    public Duration idleTimeout() { return idleTimeout; }
    public Duration totalTimeout() { return totalTimeout; }
    public TrustSource trust() { return trust; }
    public ProxySettings proxy() { return proxy; }
    public Set<Integer> allowedPorts() { return allowedPorts; }
    public boolean http3() { return http3; }
    /**
     * The accepted languages; empty when none were set.
     */
    public List<Locale> languages() { return languages; }
    /**
     * The transport construction, or {@code null} when none was set.
     */
    public TransportFactory transport() { return transport; }
    public Revocation revocation() { return revocation; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares every field; timeouts use Duration.equals and the enums compare by identity.
        return o instanceof NetSettings that
                && maxBodyBytes == that.maxBodyBytes
                && Objects.equals(userDataDir, that.userDataDir)
                && userAgent.equals(that.userAgent)
                && connectTimeout.equals(that.connectTimeout)
                && idleTimeout.equals(that.idleTimeout)
                && totalTimeout.equals(that.totalTimeout)
                && trust == that.trust
                && proxy.equals(that.proxy)
                && allowedPorts.equals(that.allowedPorts)
                && http3 == that.http3
                && languages.equals(that.languages)
                && Objects.equals(transport, that.transport)
                && revocation == that.revocation;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(userDataDir, userAgent, maxBodyBytes, connectTimeout, idleTimeout, totalTimeout,
                trust, proxy, allowedPorts, http3, languages, transport, revocation);
    }

    @Override
    public String toString() {
        // Prints only the directory, the agent and the proxy; the other fields are left out.
        return "NetSettings[userDataDir=" + userDataDir + ", userAgent=" + userAgent
                + ", proxy=" + proxy + "]";
    }

    /**
     * The defaults: a {@link UserAgent#current()} {@code User-Agent}, unlimited body size, a 90-second connect and 300-second idle timeout, no total timeout, system trust roots, no proxy, HTTP/3 enabled and no revocation checking.
     *
     * @param userDataDir the directory holding the cookie jar, the HSTS store, and the HTTP cache, or {@code null} for a fully in-memory session
     * @return the default settings
     */
    public static NetSettings defaults(Path userDataDir) {
        // Parts starts with null collections and a null transport; the constructor turns the
        // collections into empty ones and leaves transport null.
        Parts p = new Parts();
        p.userDataDir = userDataDir;
        p.userAgent = UserAgent.current();
        p.maxBodyBytes = Long.MAX_VALUE;
        p.connectTimeout = Duration.ofSeconds(90);
        p.idleTimeout = Duration.ofSeconds(300);
        p.totalTimeout = Duration.ZERO;
        p.trust = TrustSource.SYSTEM;
        p.proxy = ProxySettings.NONE;
        p.http3 = true;
        p.revocation = Revocation.OFF;
        return new NetSettings(p);
    }

    /**
     * The defaults with no user-data directory.
     */
    public static NetSettings defaults() {
        // The cast selects the Path overload for a null argument.
        return defaults((Path) null);
    }

    public NetSettings withUserDataDir(Path dir) { return with(p -> p.userDataDir = dir); }
    public NetSettings withUserAgent(String agent) { return with(p -> p.userAgent = agent); }
    public NetSettings withProxy(ProxySettings proxy) { return with(p -> p.proxy = proxy); }
    /**
     * A null set is allowed here and reads back as an empty set.
     */
    public NetSettings withAllowedPorts(Set<Integer> ports) { return with(p -> p.allowedPorts = ports); }
    public NetSettings withHttp3(boolean enabled) { return with(p -> p.http3 = enabled); }
    public NetSettings withLanguages(List<Locale> languages) { return with(p -> p.languages = languages); }
    public NetSettings withTransport(TransportFactory factory) { return with(p -> p.transport = factory); }

    /**
     * The three timeouts together, each capped by {@code Request.atMostLongest}.
     */
    public NetSettings withTimeouts(Duration connect, Duration idle, Duration total) {
        // All three timeouts are set in one copy, so no intermediate settings with a mix of old
        // and new timeouts ever exist.
        return with(p -> {
            p.connectTimeout = Request.atMostLongest(connect);
            p.idleTimeout = Request.atMostLongest(idle);
            p.totalTimeout = Request.atMostLongest(total);
        });
    }

    public NetSettings withTrust(TrustSource trust) {
        // Unlike the other setters, this one checks for null at once; the constructor would reject
        // null anyway.
        return with(p -> p.trust = Objects.requireNonNull(trust, "trust"));
    }

    public NetSettings withRevocation(Revocation revocation) { return with(p -> p.revocation = revocation); }
    /**
     * Negative values pass here and are rejected by the constructor.
     */
    public NetSettings withMaxBody(long bytes) { return with(p -> p.maxBodyBytes = bytes); }
}
