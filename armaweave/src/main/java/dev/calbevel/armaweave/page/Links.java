/*
 * Reads navigation facts out of a parsed element tree: which elements are links, the document base
 * and default target, fragment targets, meta refresh, the title and icon links. Most lookups pass
 * a lambda to FormEntries.walk that writes into a one-element array, since a lambda can only
 * assign through an effectively final holder. The lambda has no way to stop the walk, so a null
 * check inside it keeps only the first match. Attribute values go through clean before being read
 * as URLs or fragments. resolve feeds Urls.resolve, and callers turn its null result into a
 * fallback.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.data.IconLink;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;
import dev.calbevel.armaweave.load.Urls;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Anchor/`<base>`/refresh/fragment/`<title>` reads from a document tree. */
final class Links {
  private Links() {}

  static boolean isLink(Element e) {
    // Only HTML-namespace a and area elements count, and only with an href attribute, even an
    // empty one.
    return e.namespace().equals("html")
        && (e.tag().equals("a") || e.tag().equals("area")) && e.has("href");
  }

  /** HTML attribute cleanup: strip leading/trailing ASCII whitespace and
   *  remove tab/LF/CR anywhere before a value is used as a URL or label. */
  static String clean(String s) {
    // The trim removes every char at or below U+0020, control characters included, so "  a\tb\n "
    // becomes "ab".
    int from = 0, to = s.length();
    while (from < to && s.charAt(from) <= ' ') from++;
    while (to > from && s.charAt(to - 1) <= ' ') to--;
    StringBuilder out = new StringBuilder(to - from);
    for (int i = from; i < to; i++) {
      char c = s.charAt(i);
      // Inner tabs and line breaks are deleted rather than turned into spaces, while inner spaces
      // stay.
      if (c != '\t' && c != '\n' && c != '\r') out.append(c);
    }
    return out.toString();
  }

  /** Resolve a reference against a base address; an empty base counts as
   *  none. */
  static String resolve(String base, String ref) {
    // Passing null instead of "" lets Urls.resolve treat an empty base as absent.
    return Urls.resolve(base != null && !base.isEmpty() ? base : null, ref);
  }

  static String dropFragment(String url) {
    // The cut is at the first '#', so "a#b#c" becomes "a".
    int hash = url.indexOf('#');
    return hash < 0 ? url : url.substring(0, hash);
  }

  /** The document base address: the first `<base href>` in document order,
   *  resolved against the document address. */
  static String base(Element root, String address) {
    String fallback = address == null ? "" : address;
    String[] href = {null};
    FormEntries.walk(root, e -> {
      // Only a base with href counts; a base without one is skipped, and a later base can still
      // supply the address.
      if (href[0] == null && e.namespace().equals("html")
          && e.tag().equals("base") && e.has("href")) href[0] = e.attr("href");
    });
    // With no base href, or when it does not resolve, the document address is the base, or "" when
    // that is null.
    if (href[0] == null) return fallback;
    String resolved = resolve(fallback, href[0]);
    return resolved == null ? fallback : resolved;
  }

  /** Navigation target: the link's own `target`, else the document base's
   *  default target, else ''. */
  static String target(Element link, Element root) {
    String own = link.attr("target");
    // An own target attribute wins even when it is empty, and empty then means the current
    // context.
    if (own != null) return own;
    String inherited = FormEntries.baseTarget(root);
    return inherited == null ? "" : inherited;
  }

  /** Targets that keep navigation in the current context (`_self`,
   *  `_parent`, `_top` and the empty default). */
  static boolean ownTarget(String target) {
    // Named targets match case-insensitively, so "_TOP" counts; any other name, such as "_blank",
    // gives false.
    return target.isEmpty() || target.equalsIgnoreCase("_self")
        || target.equalsIgnoreCase("_parent") || target.equalsIgnoreCase("_top");
  }

  /** Fragment part of a (cleaned) reference, or null when it has none. */
  static String fragment(String ref) {
    String c = clean(ref);
    int hash = c.indexOf('#');
    // Everything after the first '#' is the fragment, so "#" yields "" rather than null.
    return hash < 0 ? null : c.substring(hash + 1);
  }

  /** Whether a reference with a fragment stays inside the current
   *  document. */
  static boolean sameDocument(String href, String base, String address,
      String url) {
    if (fragment(href) == null) return false;
    // A bare "#x" stays in the document only when no base href moved the base away from the
    // address.
    if (clean(href).startsWith("#") && base.equals(address)) return true;
    // Full URLs need both a resolved url and a non-empty document address to compare.
    if (url == null || address.isEmpty()) return false;
    // Otherwise compare the document address with the URL, fragment-less.
    String own = resolve(address, "");
    return own != null && own.equals(dropFragment(url));
  }

  private static int hex(char c) {
    return c >= '0' && c <= '9' ? c - '0'
        : c >= 'a' && c <= 'f' ? c - 'a' + 10
        : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
  }

  /** Percent-unescape to UTF-8. Invalid escapes stay literal. */
  private static String decode(String s) {
    // Escaped bytes and literal characters re-encoded as UTF-8 share one byte stream, so "%C3%A9"
    // and "é" decode alike; bytes that form no valid UTF-8 become U+FFFD when the String is built.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < s.length();) {
      // A '%' needs two hex digits after it; "%4" at the end or "%zz" is copied as is.
      if (s.charAt(i) == '%' && i + 2 < s.length()
          && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
        bytes.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
        i += 3;
      } else {
        // Whole code points are copied, so a surrogate pair becomes one four-byte UTF-8 sequence.
        int cp = s.codePointAt(i);
        byte[] raw = new String(Character.toChars(cp))
            .getBytes(StandardCharsets.UTF_8);
        bytes.write(raw, 0, raw.length);
        i += Character.charCount(cp);
      }
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }

  /** The empty fragment or a name equal to "top" (ASCII case-insensitive,
   *  after one decode) means the document start. */
  static boolean isTop(String fragment) {
    // Only one decode is done: "%74op" matches, but "%2574op", which decodes to "%74op", does not.
    return fragment.isEmpty() || decode(fragment).equalsIgnoreCase("top");
  }

  /** Fragment lookup: literal name first, then the percent-decoded form,
   *  each matched by id then anchor name. */
  static Element fragmentTarget(Element root, String fragment) {
    // The raw name is tried first, so an id that literally contains "%20" wins over its decoded
    // form.
    Element found = indicated(root, fragment);
    if (found != null) return found;
    String decoded = decode(fragment);
    // The second walk is skipped when decoding changes nothing.
    return decoded.equals(fragment) ? null : indicated(root, decoded);
  }

  private static Element indicated(Element root, String name) {
    // An empty name never matches an element; isTop is what handles the bare "#".
    if (name.isEmpty()) return null;
    Element[] byId = {null}, byName = {null};
    FormEntries.walk(root, e -> {
      // id matches elements of any namespace, while name matches only HTML a elements.
      if (byId[0] == null && name.equals(e.attr("id"))) byId[0] = e;
      if (byName[0] == null && e.namespace().equals("html")
          && e.tag().equals("a") && name.equals(e.attr("name"))) byName[0] = e;
    });
    // id wins; document order decides only within one kind.
    return byId[0] != null ? byId[0] : byName[0];
  }

  /** Document refresh request: `<meta http-equiv=refresh content=sec[;url]>`. */
  record Delay(long seconds, String url) {}

  /** The first `<meta http-equiv=refresh>` with a non-empty content. */
  static Delay refreshOf(Element root) {
    Delay[] found = {null};
    FormEntries.walk(root, e -> {
      if (found[0] == null && e.namespace().equals("html")
          && e.tag().equals("meta")) {
        String equiv = e.attr("http-equiv"), content = e.attr("content");
        // http-equiv is compared case-insensitively, and a refresh meta with empty content is
        // passed over so a later one can apply.
        if (equiv != null && equiv.equalsIgnoreCase("refresh")
            && content != null && !content.isEmpty())
          found[0] = refresh(content);
      }
    });
    return found[0];
  }

  /** Content-attribute grammar: leading whitespace, ASCII digits (the
   *  delay) or a `.`-led fraction; then `;`/`,` plus whitespace; then an
   *  optional `url=` (case-insensitive) and an optional `'`/`"` quote.
   *  Null when the delay is missing or followed by an unexpected
   *  character. */
  static Delay refresh(String text) {
    int n = text.length(), i = skip(text, 0);
    long delay = 0;
    int digits = i;
    while (i < n && digit(text.charAt(i))) i++;
    if (i != digits) for (int k = digits; k < i; k++) {
      // Once delay passes the guard value it saturates at Long.MAX_VALUE instead of wrapping
      // around.
      delay = delay > 922337203685477579L ? Long.MAX_VALUE
          : delay * 10 + (text.charAt(k) - '0');
    }
    else if (i >= n || text.charAt(i) != '.') return null;
    while (i < n && (digit(text.charAt(i)) || text.charAt(i) == '.')) i++;
    // Fraction digits and dots after the integer part are skipped without changing the delay, so
    // "3.9" gives 3 and ".5" gives 0. What follows must be a separator or a space, so "5x" gives
    // null.
    if (i < n) {
      char sep = text.charAt(i);
      if (sep != ';' && sep != ',' && !space(sep)) return null;
      i = skip(text, i);
      // Only one ';' or ',' is consumed, so "5;;u" keeps ";u" as the URL.
      if (i < n && (text.charAt(i) == ';' || text.charAt(i) == ',')) i++;
      i = skip(text, i);
    }
    // "5" or "5; " alone gives a delay with no URL.
    if (i >= n) return new Delay(delay, null);
    // When the url= prefix is missing or incomplete, the whole remainder is the URL: "5; foo"
    // gives "foo" and "5; url foo" gives "url foo".
    String url = text.substring(i);
    int at = i; boolean ok = true;
    // The prefix is matched letter by letter, ignoring case, with spaces allowed before and after
    // '='.
    if (lower(text, at) == 'u') { at++; if (lower(text, at) == 'r') { at++;
      if (lower(text, at) == 'l') { at = skip(text, at + 1);
        if (at < n && text.charAt(at) == '=') at = skip(text, at + 1);
        else ok = false; } else ok = false; } else ok = false; }
    if (ok) {
      // For "5; URL='a b'c", at lands on the quote, ' becomes the quote char and url is cut to "a
      // b".
      char quote = at < n && (text.charAt(at) == '\'' || text.charAt(at) == '"')
          ? text.charAt(at++) : 0;
      url = text.substring(at);
      // An opening quote with no closing one keeps the rest, so "'a" gives "a".
      if (quote != 0 && url.indexOf(quote) >= 0) url = url.substring(0, url.indexOf(quote));
    }
    return new Delay(delay, url);
  }

  /** HTML space: TAB, LF, FF, CR, SPACE. */
  private static boolean space(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\f' || c == '\r';
  }

  private static boolean digit(char c) { return c >= '0' && c <= '9'; }

  private static int skip(String text, int at) {
    while (at < text.length() && space(text.charAt(at))) at++;
    return at;
  }

  private static char lower(String text, int at) {
    // Returning 0 past the end makes the prefix checks fail without their own bounds tests.
    return at < text.length() ? Character.toLowerCase(text.charAt(at)) : 0;
  }

  /** The first `<title>` element's collapsed text; "" when absent or the
   *  text carries no visible content. */
  static String title(Element root) {
    Element[] first = {null};
    FormEntries.walk(root, e -> {
      if (first[0] == null && e.namespace().equals("html")
          && e.tag().equals("title")) first[0] = e;
    });
    if (first[0] == null) return "";
    StringBuilder text = new StringBuilder();
    // Only direct Text children are joined; text inside nested elements is not read.
    for (Node n : first[0].children()) if (n instanceof Text t) text.append(t.text());
    return collapse(text);
  }

  /** Runs of HTML whitespace (SPACE, TAB, LF, FF, CR) collapse to a single
   *  SPACE; no leading/trailing space survives. */
  static String collapse(CharSequence text) {
    StringBuilder out = new StringBuilder();
    boolean gap = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // gap is set only after some content was written, so leading spaces never emit and trailing
      // ones are never flushed: " a \n b " becomes "a b".
      if (space(c)) gap = out.length() > 0;
      else { if (gap) out.append(' '); gap = false; out.append(c); }
    }
    return out.toString();
  }

  /** `<link>` elements with a non-blank href whose rel holds the `icon`
   *  token, in document order: the original href, the href resolved against
   *  the base, and the sizes and type attributes ("" when absent). */
  static List<IconLink> icons(Element root, String base) {
    List<IconLink> out = new ArrayList<>();
    FormEntries.walk(root, e -> {
      if (!e.namespace().equals("html") || !e.tag().equals("link")
          || e.attr("href") == null || clean(e.attr("href")).isEmpty()) return;
      String rel = e.attr("rel");
      if (rel == null) return;
      boolean icon = false;
      // Any rel token equal to icon, ignoring case, qualifies, so rel="shortcut icon" counts.
      for (String token : CssWords.splitRuns(rel, " \t\n\f\r"))
        icon |= token.equalsIgnoreCase("icon");
      if (!icon) return;
      String href = e.attr("href"), sizes = e.attr("sizes"),
          type = e.attr("type");
      // Every qualifying link adds its own entry, duplicates included, in walk order.
      out.add(new IconLink(href, resolve(base, href),
          sizes == null ? "" : sizes, type == null ? "" : type));
    });
    return out;
  }
}
