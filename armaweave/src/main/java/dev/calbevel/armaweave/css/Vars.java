/*
 * Handles var() and env() references inside property values. name decodes escaped custom-property
 * names, and wellFormed checks bracket, quote and delimiter syntax before a value is stored.
 * cyclic finds the custom properties caught in reference cycles, and resolve substitutes
 * references recursively into plain text. walk and resolve both use closing to find the end of a
 * call and name to decode what it refers to, so cycle detection and substitution agree on which
 * property a reference names.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Custom property ({@code var()}) and environment ({@code env()}) references. */
final class Vars {
  /**
   * A custom-property name with its ident escapes decoded: {@code \-\-main}
   * names the same
   * property as {@code --main}.
   */
  static String name(final String n) {
    // Without a backslash there is nothing to decode, and the input is returned as is.
    if (n.indexOf('\\') < 0) {
      return n;
    }
    final var b = new StringBuilder();
    for (int i = 0; i < n.length(); i++) {
      final char c = n.charAt(i);
      // A backslash at the very end of the name is kept literally.
      if (c != '\\' || i + 1 >= n.length()) {
        b.append(c);
      } else if (Character.digit(n.charAt(i + 1), 16) < 0) {
        // A non-hex escape drops the backslash and keeps the next character, so \-\- becomes --.
        b.append(n.charAt(++i));
      } else {
        int e = i + 1;
        // Up to six hex digits are read, so \41 decodes to A.
        while (e < n.length() && e < i + 7 && Character.digit(n.charAt(e), 16) >= 0) {
          e++;
        }
        int cp = Integer.parseInt(n.substring(i + 1, e), 16);
        // Zero, values above the Unicode range and surrogate code points all become U+FFFD.
        if (cp == 0 || cp > 0x10FFFF || cp >= 0xD800 && cp < 0xE000) {
          cp = 0xFFFD;
        }
        b.appendCodePoint(cp);
        i = e - 1;
        // A single whitespace after a hex escape only ends the escape and is consumed.
        if (i + 1 < n.length() && Character.isWhitespace(n.charAt(i + 1))) {
          i++;
        }
      }
    }
    return b.toString();
  }

  /**
   * Whether {@code value} is well-formed: balanced brackets and quotes, no
   * stray {@code ;}/{@code !}, each {@code var()}/{@code env()} naming something
   * and each {@code env()} a known key. Only clear violations report false.
   */
  static boolean wellFormed(final String v) {
    final var stack = new StringBuilder();
    for (int i = 0; i < v.length(); i++) {
      final char c = v.charAt(i);
      if (c == '\\') {
        // An escaped bracket, quote or delimiter is jumped over, so it never counts toward
        // nesting.
        i = CssSyntax.escapeEnd(v, i) - 1;
      } else if (c == '"' || c == '\'') {
        final int end = CssSyntax.skip(v, i);
        // The string must close with the same quote character it opened with.
        if (end - 1 <= i || v.charAt(end - 1) != c) {
          return false; // an unterminated string
        }
        i = end - 1;
      } else if (c == '/' && i + 1 < v.length() && v.charAt(i + 1) == '*') {
        final int commentEnd = v.indexOf("*/", i + 2);
        if (commentEnd < 0) {
          // An open comment runs to the end; the scan stops, and only the bracket stack decides
          // the result.
          break; // unterminated: a block comment, valid to eof
        }
        i = commentEnd + 1;
      } else if (c == '(' || c == '[' || c == '{') {
        // var( or env( counts as a call only when it is not preceded by a letter, digit or hyphen,
        // so myvar( is an ordinary parenthesis.
        final boolean isVar = c == '(' && i >= 3
            && (v.regionMatches(true, i - 3, "var", 0, 3)
                || v.regionMatches(true, i - 3, "env", 0, 3))
            && (i == 3 || !Character.isLetterOrDigit(v.charAt(i - 4)) && v.charAt(i - 4) != '-');
        if (isVar) {
          int j = i + 1;
          while (j < v.length() && Character.isWhitespace(v.charAt(j))) {
            j++;
          }
          // An empty name, as in var() or var(, x), is invalid.
          if (j >= v.length() || v.charAt(j) == ')' || v.charAt(j) == ',') {
            return false; // var() needs a property name
          }
          // For env(), the text up to the first comma or closing parenthesis must be a key that
          // Env.key knows.
          if (Character.toLowerCase(v.charAt(i - 3)) == 'e') {
            int end = j;
            while (end < v.length() && v.charAt(end) != ',' && v.charAt(end) != ')') {
              end++;
            }
            if (Env.key(v.substring(j, end)) == null) {
              return false; // unknown environment variable
            }
          }
        }
        // A v marks a var() or env() parenthesis, so the delimiter check can tell when it is
        // inside one.
        stack.append(isVar ? 'v' : c);
      } else if (c == ')' || c == ']' || c == '}') {
        if (stack.length() == 0) {
          return false;
        }
        final char top = stack.charAt(stack.length() - 1);
        // Both a v and a ( are closed by ).
        final char want = top == 'v' || top == '(' ? ')' : top == '[' ? ']' : '}';
        if (want != c) {
          return false;
        }
        stack.setLength(stack.length() - 1);
      } else if (c == '!' || c == ';') {
        // SGML comment markers (<!-- -->) tokenize as plain delimiters: not stray.
        if (c == '!' && v.startsWith("<!--", i - 1)) {
          continue;
        }
        // A ! or ; is invalid at top level, or inside a var() once a comma follows its last var(.
        // So var(--a, x;y) fails, while foo(;) passes.
        if (stack.length() == 0 || stack.charAt(stack.length() - 1) == 'v'
            && v.lastIndexOf(',', i) > v.lastIndexOf("var(", i)) {
          return false; // stray delimiter outside any bracket or in a var() fallback
        }
      }
    }
    // Any bracket left open makes the value invalid.
    return stack.length() == 0;
  }

  /** The custom properties that take part in a {@code var()} reference cycle. */
  static Set<String> cyclic(final Map<String, String> custom) {
    final var bad = new HashSet<String>();
    // done is cleared before each walk, so each property is expanded at most once per walk.
    final var done = new HashSet<String>();
    for (final var k : custom.keySet()) {
      // Only keys starting with -- are walked.
      if (k.startsWith("--")) {
        done.clear();
        walk(k, custom, new ArrayList<>(), done, bad);
      }
    }
    return bad;
  }

  private static void walk(final String k, final Map<String, String> custom,
      final List<String> path, final Set<String> done, final Set<String> bad) {
    final int at = path.indexOf(k);
    if (at >= 0) {
      // Reaching a name already on the current path closes a cycle. Only the members from its
      // first occurrence onward are marked: for --a to --b to --c and back to --b, the marked
      // members are --b and --c, not --a.
      bad.addAll(path.subList(at, path.size()));
      return;
    }
    if (!done.add(k)) {
      return;
    }
    final var val = custom.get(k);
    if (val == null) {
      return;
    }
    path.add(k);
    // Every var( is found case-insensitively, and stepping past it by four also reaches var()
    // calls nested in fallbacks.
    for (int from = 0; (from = val.toLowerCase().indexOf("var(", from)) >= 0; from += 4) {
      final char before = from > 0 ? val.charAt(from - 1) : ' ';
      if (Character.isLetterOrDigit(before) || before == '-' || before == '_') {
        continue;
      }
      final int close = closing(val, from + 3);
      final var inner = val.substring(from + 4, close);
      final int comma = inner.indexOf(',');
      // The reference is the decoded, trimmed text before the first comma.
      final var ref = name(
          (comma < 0 ? inner : inner.substring(0, comma)).trim());
      if (custom.containsKey(ref)) {
        walk(ref, custom, path, done, bad);
      }
    }
    // The name is popped on the way back, so path always holds just the chain being followed.
    path.remove(path.size() - 1);
  }

  /** Whether {@code value} references a custom property or an environment variable. */
  static boolean hasRef(final String v) {
    // This is a plain substring test on the text as given; normalize passes the lowercased value.
    return v.contains("var(") || v.contains("env(");
  }

  /** Index of the first standalone {@code var(} / {@code env(} call, or -1. */
  private static int call(final String v) {
    // Finds the leftmost var( or env( case-insensitively, skipping matches glued to a preceding
    // letter, digit, hyphen or underscore.
    for (int i = 0; i + 3 < v.length(); i++) {
      final char c = v.charAt(i);
      if ((c == 'v' || c == 'V' || c == 'e' || c == 'E')
          && (v.regionMatches(true, i, "var(", 0, 4)
              || v.regionMatches(true, i, "env(", 0, 4))
          && (i <= 0 || !Character.isLetterOrDigit(v.charAt(i - 1))
              && v.charAt(i - 1) != '-' && v.charAt(i - 1) != '_')) return i;
    }
    return -1;
  }

  static String resolve(final String value, final Map<String, String> custom,
      final Map<String, String> env, final int depth) {
    // Resolves without a registered-property hook.
    return resolve(value, custom, env, depth, null);
  }

  /**
   * Substitutes {@code var(--name, fallback)} / {@code env(name, fallback)} until
   * none remain; null if an unresolvable reference has no fallback. A fallback is
   * itself resolved when used. A custom property's value passes through
   * {@code reg} when one is given.
   */
  static String resolve(final String value, final Map<String, String> custom,
      final Map<String, String> env, final int depth, final Registered reg) {
    // Past 1000 nested resolutions, the result is null, which bounds the recursion.
    if (depth > 1000) {
      return null;
    }
    final int at = call(value);
    if (at < 0) {
      return value;
    }
    // If the parentheses never balance, closing returns the last index, so the call extends to the
    // end.
    final int close = closing(value, at + 3);
    final var inner = value.substring(at + 4, close);
    final int comma = inner.indexOf(',');
    final var first = (comma < 0 ? inner : inner.substring(0, comma)).trim();
    String replacement;
    if (Character.toLowerCase(value.charAt(at)) == 'e') {
      replacement = Env.value(first, env);
    } else {
      final var name = name(first);
      // A bare -- never names a property.
      final var found = name.equals("--") ? null : custom.get(name);
      // The found value is resolved in full before it is substituted.
      replacement = found == null ? null
          : resolve(found, custom, env, depth + 1, reg);
      if (reg != null && !name.equals("--")) {
        // A hook that returns null makes this reference fall back like a missing one.
        replacement = reg.substitute(name, replacement);
      }
    }
    if (replacement == null && comma >= 0) {
      // The fallback is everything after the first comma and is resolved only when it is needed:
      // with --x undefined, var(--x, 1px) gives 1px.
      replacement = resolve(inner.substring(comma + 1).trim(), custom, env, depth + 1, reg);
    }
    if (replacement == null) {
      return null;
    }
    final var head = value.substring(0, at);
    var tail = value.substring(close + 1);
    // a space keeps the substituted text from fusing with neighbouring tokens.
    if (!head.isEmpty() && fuses(head.charAt(head.length() - 1))) {
      // For example, if --x holds 2px, then -var(--x) becomes - 2px rather than a fused -2px.
      replacement = " " + replacement;
    }
    if (!tail.isEmpty() && fuses(tail.charAt(0))) {
      replacement = replacement + " ";
    }
    // Resolution restarts on the whole string at the same depth until no call remains.
    return resolve(head + replacement + tail, custom, env, depth, reg);
  }

  /** The registered-custom-property substitution hook. */
  interface Registered {

    /**
     * Substitutes a registered custom property's value; null when it does not
     * match ({@code var()} then falls back).
     */
    String substitute(String name, String value);
  }

  /**
   * These characters can continue an identifier, number, percentage or hash token.
   */
  private static boolean fuses(final char c) {
    return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '%' || c == '.'
        || c == '#';
  }

  /**
   * Counts parentheses from the opening one and returns the index where the depth first drops back
   * to zero.
   */
  private static int closing(final String s, final int open) {
    int depth = 0;
    for (int i = open; i < s.length(); i++) {
      if (s.charAt(i) == '(') {
        depth++;
      } else if (s.charAt(i) == ')' && --depth == 0) {
        return i;
      }
    }
    return s.length() - 1;
  }
}
