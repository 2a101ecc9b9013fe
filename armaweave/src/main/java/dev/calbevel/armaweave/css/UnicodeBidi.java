/*
 * Maps the unicode-bidi keywords to constants, falling back to NORMAL for a null or unknown name.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.Map;

/**
 * CSS {@code unicode-bidi}. Unknown names map to {@link #NORMAL}.
 */
public enum UnicodeBidi {
  NORMAL("normal"),
  EMBED("embed"),
  ISOLATE("isolate"),
  BIDI_OVERRIDE("bidi-override"),
  ISOLATE_OVERRIDE("isolate-override"),
  PLAINTEXT("plaintext");

  /**
   * Lookup is an exact, case-sensitive match on the CSS keyword.
   */
  private static final Map<String, UnicodeBidi> BY_NAME = new HashMap<>();
  static { for (var e : values()) BY_NAME.put(e.css, e); }

  private final String css;

  UnicodeBidi(String css) { this.css = css; }

  public static UnicodeBidi of(String name) {
    UnicodeBidi e = name == null ? null : BY_NAME.get(name);
    return e != null ? e : NORMAL;
  }

  public String css() { return css; }
  @Override public String toString() { return css; }

  /**
   * This is true only for the two override values, whatever their isolation.
   */
  public boolean override() { return this == BIDI_OVERRIDE || this == ISOLATE_OVERRIDE; }
}
