/*
 * Represents one stored cookie as an immutable value with name, value, scope, timestamps, flags,
 * SameSite mode and partition. New instances come from the Builder, and toBuilder copies every
 * field so a cookie can be changed by rebuilding it. withAccess uses that path to restamp the
 * access time. equals compares every field, timestamps included, while sameKey compares only name,
 * domain, path and partition. Callers match a stored cookie with sameKey even after its value or
 * access time has changed.
 */
package dev.calbevel.armaweave.net.cookie;

import java.util.Objects;

/** One stored cookie. */
public final class Cookie {
  private final String name;
  private final String value;
  private final String domain;
  private final String path;
  /**
   * A negative value marks a session cookie. Zero and above count as an expiry for persistent().
   */
  private final long expiresMs;
  private final long createdMs;
  private final long lastAccessMs;
  private final boolean secure;
  private final boolean httpOnly;
  private final boolean hostOnly;
  private final SameSite sameSite;
  private final String partition;

  /**
   * Stores its arguments unchecked, so any field, including name, domain and path, may be null.
   */
  private Cookie(String name, String value, String domain, String path, long expiresMs, long createdMs,
      long lastAccessMs, boolean secure, boolean httpOnly, boolean hostOnly, SameSite sameSite,
      String partition) {
    this.name = name; this.value = value; this.domain = domain; this.path = path;
    this.expiresMs = expiresMs; this.createdMs = createdMs; this.lastAccessMs = lastAccessMs;
    this.secure = secure; this.httpOnly = httpOnly; this.hostOnly = hostOnly;
    this.sameSite = sameSite; this.partition = partition;
  }

  public static Builder builder() { return new Builder(); }

  /** A builder seeded from this cookie. */
  public Builder toBuilder() {
    // Copies all twelve fields, so a field not overridden before build() keeps this cookie's
    // value.
    var b = new Builder();
    b.name = name; b.value = value; b.domain = domain; b.path = path;
    b.expiresMs = expiresMs; b.createdMs = createdMs; b.lastAccessMs = lastAccessMs;
    b.secure = secure; b.httpOnly = httpOnly; b.hostOnly = hostOnly;
    b.sameSite = sameSite; b.partition = partition;
    return b;
  }

  /** The cookie's name. */ public String name() { return name; }
  /** The cookie's value. */ public String value() { return value; }
  /** The domain the cookie belongs to. */ public String domain() { return domain; }
  /** The path the cookie is valid under. */ public String path() { return path; }
  /** The expiry, epoch milliseconds; negative for a session cookie. */ public long expiresMs() { return expiresMs; }
  /** When the cookie was created, epoch milliseconds. */ public long createdMs() { return createdMs; }
  /** When the cookie was last used, epoch milliseconds. */ public long lastAccessMs() { return lastAccessMs; }
  /** Whether the cookie is sent only over TLS. */ public boolean secure() { return secure; }
  /** Whether the cookie is hidden from scripts. */ public boolean httpOnly() { return httpOnly; }
  /** Whether the cookie is host-only, held for the exact host and sent to no subdomain. */ public boolean hostOnly() { return hostOnly; }
  /** SameSite — whether the cookie goes out on requests this site did not make itself. */ public SameSite sameSite() { return sameSite; }
  /** The partition key of a partitioned cookie. */ public String partition() { return partition; }

  @Override
  public boolean equals(Object o) {
    // Includes lastAccessMs, so a cookie and its withAccess copy at a different time are not
    // equal.
    return o instanceof Cookie c
        && Objects.equals(name, c.name) && Objects.equals(value, c.value)
        && Objects.equals(domain, c.domain) && Objects.equals(path, c.path)
        && expiresMs == c.expiresMs && createdMs == c.createdMs && lastAccessMs == c.lastAccessMs
        && secure == c.secure && httpOnly == c.httpOnly && hostOnly == c.hostOnly
        && Objects.equals(sameSite, c.sameSite) && Objects.equals(partition, c.partition);
  }

  @Override
  public int hashCode() {
    // Folds in the same fields as equals, in order, with multiplier 31, so equal cookies hash
    // alike.
    int h = 1;
    h = 31 * h + Objects.hashCode(name);
    h = 31 * h + Objects.hashCode(value);
    h = 31 * h + Objects.hashCode(domain);
    h = 31 * h + Objects.hashCode(path);
    h = 31 * h + Long.hashCode(expiresMs);
    h = 31 * h + Long.hashCode(createdMs);
    h = 31 * h + Long.hashCode(lastAccessMs);
    h = 31 * h + Boolean.hashCode(secure);
    h = 31 * h + Boolean.hashCode(httpOnly);
    h = 31 * h + Boolean.hashCode(hostOnly);
    h = 31 * h + Objects.hashCode(sameSite);
    h = 31 * h + Objects.hashCode(partition);
    return h;
  }

  @Override
  public String toString() {
    // Prints the value in full alongside every attribute.
    return "Cookie[name=" + name + ", value=" + value + ", domain=" + domain + ", path=" + path
        + ", expiresMs=" + expiresMs + ", createdMs=" + createdMs + ", lastAccessMs=" + lastAccessMs
        + ", secure=" + secure + ", httpOnly=" + httpOnly + ", hostOnly=" + hostOnly
        + ", sameSite=" + sameSite + ", partition=" + partition + "]";
  }

  /**
   * Mutable and unsynchronized. Each build() snapshots the current fields into a new Cookie, so
   * one builder can produce several cookies.
   */
  public static final class Builder {
    private String name = null;
    private String value = null;
    private String domain = null;
    private String path = null;
    /**
     * Left at this default, a cookie has expiry 0 and persistent() reports true. A session cookie
     * needs a negative value set explicitly.
     */
    private long expiresMs = 0L;
    private long createdMs = 0L;
    private long lastAccessMs = 0L;
    private boolean secure = false;
    private boolean httpOnly = false;
    private boolean hostOnly = false;
    private SameSite sameSite = null;
    private String partition = null;

    private Builder() {}

    public Builder name(String v) { this.name = v; return this; }
    public Builder value(String v) { this.value = v; return this; }
    public Builder domain(String v) { this.domain = v; return this; }
    public Builder path(String v) { this.path = v; return this; }
    public Builder expiresMs(long v) { this.expiresMs = v; return this; }
    public Builder createdMs(long v) { this.createdMs = v; return this; }
    public Builder lastAccessMs(long v) { this.lastAccessMs = v; return this; }
    public Builder secure(boolean v) { this.secure = v; return this; }
    public Builder httpOnly(boolean v) { this.httpOnly = v; return this; }
    public Builder hostOnly(boolean v) { this.hostOnly = v; return this; }
    public Builder sameSite(SameSite v) { this.sameSite = v; return this; }
    public Builder partition(String v) { this.partition = v; return this; }

    /**
     * Performs no validation. Nulls and default timestamps pass straight through.
     */
    public Cookie build() {
      return new Cookie(name, value, domain, path, expiresMs, createdMs, lastAccessMs, secure, httpOnly,
          hostOnly, sameSite, partition);
    }
  }

  /** SameSite — whether a cookie goes out on requests this site did not make itself. */
  public enum SameSite {
    /** Unspecified — the server declared no attribute. */
    DEFAULT,
    /** `SameSite=None`. */
    NONE,
    /** `SameSite=Lax`. */
    LAX,
    /** `SameSite=Strict`. */
    STRICT
  }

  /** Whether the cookie has an expiry — a session cookie has none. */
  public boolean persistent() { return expiresMs >= 0; }

  /** Whether {@code o} has the same name, domain, path, and partition; value and attributes may differ. */
  boolean sameKey(Cookie o) {
    // This cookie's name, domain and path must be non-null or this throws NullPointerException.
    // The partition may be null on either side, and two null partitions match.
    return name.equals(o.name) && domain.equals(o.domain)
        && path.equals(o.path) && Objects.equals(partition, o.partition);
  }

  /** This cookie with its access time restamped. */
  Cookie withAccess(long t) {
    // Rebuilds instead of mutating, so the original keeps its old time. For example, lastAccessMs
    // 100 restamped with 250 yields a new cookie with 250 while the original still holds 100.
    return toBuilder().lastAccessMs(t).build();
  }
}
