/*
 * Holds an immutable record of agreement to a pack's terms, with value equality, and converts it
 * to and from a pipe-separated text form. A carried-over record keeps the CARRIED prefix in its
 * who field, and carriedFrom strips it back off. encode leaves out the pack id, so decode must be
 * given it.
 */
package dev.calbevel.armaweave.media.settings;

import java.time.Instant;
import java.util.Objects;

/**
 * Who agreed to the terms of a pack, when, and to which version of the
 * terms.
 *
 * <p>A consent can also be carried over from elsewhere; such a record
 * says so in its who field and names its source.</p>
 */
public final class Consent {

  // Prefix of the who field that marks a record as carried over.
  private static final String CARRIED = "carried over from ";

  private final String who;
  private final Instant when;
  private final String packId;
  private final int termsVersion;

  private Consent(String who, Instant when, String packId, int termsVersion) {
    // Only who is checked; when and packId may be null.
    if (who == null || who.isBlank()) {
      throw new IllegalArgumentException("a consent names who agreed");
    }
    this.who = who;
    this.when = when;
    this.packId = packId;
    this.termsVersion = termsVersion;
  }

  /** A consent given by who, at when. */
  public static Consent of(String who, Instant when, String packId, int termsVersion) {
    return new Consent(who, when, packId, termsVersion);
  }

  /**
   * A consent carried over from a source, recorded as such.
   */
  public static Consent carriedOver(
      String source, Instant when, String packId, int termsVersion) {
    if (source == null || source.isBlank()) {
      throw new IllegalArgumentException("a carried-over consent names its source");
    }
    return new Consent(CARRIED + source, when, packId, termsVersion);
  }

  /**
   * The source this consent was carried over from, or {@code null} when it
   * was not carried over.
   */
  public String carriedFrom() {
    // Any who that starts with the prefix reads as carried over, including one passed to of().
    return who.startsWith(CARRIED) ? who.substring(CARRIED.length()) : null;
  }

  public String who() {
    return who;
  }

  public Instant when() {
    return when;
  }

  public String packId() {
    return packId;
  }

  public int termsVersion() {
    return termsVersion;
  }

  @Override
  public boolean equals(Object o) {
    // who is compared with its prefix included, so a carried-over record never equals a direct one
    // whose who is the source text.
    return o instanceof Consent x
        && Objects.equals(who, x.who)
        && Objects.equals(when, x.when)
        && Objects.equals(packId, x.packId)
        && termsVersion == x.termsVersion;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h = 31 * h + Objects.hashCode(who);
    h = 31 * h + Objects.hashCode(when);
    h = 31 * h + Objects.hashCode(packId);
    h = 31 * h + Integer.hashCode(termsVersion);
    return h;
  }

  @Override
  public String toString() {
    return "Consent[who=" + who + ", when=" + when + ", packId=" + packId
        + ", termsVersion=" + termsVersion + "]";
  }

  // The terms version first, then the instant in epoch millis, then
  // the who; the pack id is not part of the text.
  String encode() {
    // when must be non-null here, because its epoch millis are written.
    return termsVersion + "|" + when.toEpochMilli() + "|" + who;
  }

  // Returns null for text that does not parse.
  static Consent decode(String packId, String text) {
    if (text == null) {
      return null;
    }
    // Three fields at most, the last is the who, so that a who containing
    // '|' survives.
    String[] f = text.split("\\|", 3);
    // For example, "3|0|a|b" gives terms version 3, the epoch instant and who "a|b".
    if (f.length < 3) {
      return null;
    }
    try {
      return of(f[2], Instant.ofEpochMilli(Long.parseLong(f[1])), packId,
          Integer.parseInt(f[0]));
    } catch (RuntimeException malformed) {
      return null;
    }
  }
}
