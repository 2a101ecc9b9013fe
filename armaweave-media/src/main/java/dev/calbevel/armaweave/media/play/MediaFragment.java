/*
 * Reads the temporal range from a media address: the text after the first '#' is split on '&' into
 * name=value pairs, each pair is percent-decoded, and only a pair named "t" is parsed as an npt
 * range. Each well-formed range replaces the one before, so the last one wins, while malformed
 * pairs leave the result unchanged. NaN stands for a bound that was not stated, and NONE, with
 * both bounds NaN, is shared for addresses with no usable range.
 */
package dev.calbevel.armaweave.media.play;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The temporal dimension of a Media Fragments address, {@code #t=<start>,<end>}; bounds not stated are NaN. The last
 * well-formed {@code t} pair of the fragment wins, malformed ones are ignored.
 */
public record MediaFragment(double start, double end) {

  private static final MediaFragment NONE = new MediaFragment(Double.NaN, Double.NaN);

  /** The range the address's fragment states, NaN bounds when it states none. */
  public static MediaFragment of(String url) {
    int hash = url == null ? -1 : url.indexOf('#');
    // A null address or one without '#' gives NONE.
    if (hash < 0) return NONE;
    var out = NONE;
    var all = url.substring(hash + 1);
    // The bound is inclusive so the final pair is parsed; for example "t=10,20&t=5" yields (10,
    // 20) and then (5, NaN), which is returned.
    for (int at = 0; at <= all.length(); ) {
      int amp = all.indexOf('&', at);
      if (amp < 0) amp = all.length();
      var one = pair(all, at, amp);
      if (one != null) out = one;
      at = amp + 1;
    }
    return out;
  }

  // One name=value pair; only a well-formed 't' yields a range.
  private static MediaFragment pair(String all, int from, int to) {
    int eq = all.indexOf('=', from);
    // A span with no '=' inside it, such as "foo&t=5", is skipped.
    if (eq < 0 || eq >= to) return null;
    String name = decode(all.substring(from, eq));
    String value = decode(all.substring(eq + 1, to));
    if (!"t".equals(name) || value == null) return null;
    return temporal(value);
  }

  private static String decode(String s) {
    try {
      // '+' is escaped first so it stays a literal plus instead of decoding to a space; a
      // malformed percent escape throws, and the pair is then ignored.
      return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException malformed) {
      return null;
    }
  }

  // An npt range: an optional "npt:" prefix, a start (empty for 0) and an optional end after a comma; an end not after
  // the start is malformed.
  private static MediaFragment temporal(String value) {
    String v = value.startsWith("npt:") ? value.substring(4) : value;
    int comma = v.indexOf(',');
    // An empty start before the comma means 0, so ",20" gives (0, 20).
    double start = comma == 0 ? 0 : time(comma < 0 ? v : v.substring(0, comma));
    double end = comma < 0 ? Double.NaN : time(v.substring(comma + 1));
    boolean bad =
        Double.isNaN(start) || (comma >= 0 && Double.isNaN(end)) || (comma >= 0 && start >= end);
    return bad ? null : new MediaFragment(start, end);
  }

  // Seconds, mm:ss or hh:mm:ss, each with an optional fraction; NaN when malformed.
  private static double time(String s) {
    // For example "1:02:03.5" gives 1, then 62, then 3723 seconds, plus 0.5, which makes 3723.5.
    int dot = s.indexOf('.');
    String whole = dot < 0 ? s : s.substring(0, dot);
    String fraction = dot < 0 ? "" : s.substring(dot + 1);
    String[] part = whole.split(":", -1);
    // An empty fraction passes, so "10." reads as 10; more than two colons fail.
    if (!digits(fraction, 0) || part.length > 3) return Double.NaN;
    // In the mm:ss form the minutes need two digits; otherwise the first part needs at least one.
    if (!digits(part[0], part.length == 2 ? 2 : 1)) return Double.NaN;
    double seconds = Double.parseDouble(part[0]);
    for (int i = 1; i < part.length; i++) {
      if (!digits(part[i], 2) || part[i].length() != 2 || Integer.parseInt(part[i]) > 59) {
        return Double.NaN;
      }
      seconds = seconds * 60 + Integer.parseInt(part[i]);
    }
    // The mm:ss form also caps minutes at 59, while hours in hh:mm:ss have no cap.
    if ((part.length == 2 && part[0].length() != 2)
        || (part.length == 2 && Integer.parseInt(part[0]) > 59)) return Double.NaN;
    double out = seconds + (fraction.isEmpty() ? 0 : Double.parseDouble("0." + fraction));
    // A digit string too long for a double becomes infinite and is then rejected as NaN.
    return Double.isFinite(out) ? out : Double.NaN;
  }

  private static boolean digits(String s, int min) {
    // Only ASCII digits count, and at least min of them are required.
    if (s.length() < min) return false;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
    }
    return true;
  }
}
