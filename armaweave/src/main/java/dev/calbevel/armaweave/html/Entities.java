/*
 * Decodes HTML character references for a tokenizer. consume is the entry point: it reads from the
 * character after an ampersand, appends either the decoded text or a literal ampersand to the
 * caller's builder, and returns where scanning should resume. Numeric references go through
 * numeric, which folds disallowed values into U+FFFD and remaps 0x80–0x9F through a table. Named
 * references go through get and legacy, whose rarer names live in maps built from two packed
 * string lists. Problems are passed as messages to an optional consumer and never stop decoding.
 */
package dev.calbevel.armaweave.html;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Character references: the named table (as data), numeric references with
 * the CP1252 remap and replacement for NUL / surrogates / out-of-range values,
 * and the legacy-without-semicolon rule with the in-attribute exception.
 */
public final class Entities {
  private Entities() {}

  /**
   * Caps how many leading characters of a name run are tried as a legacy name without a semicolon;
   * a 20-letter run tries prefixes of length 12 down to 1.
   */
  static final int MAX_NAME = 12;

  /**
   * Position matters here: the name at index i decodes to the single char 0xA0 + i, so the first
   * of these 96 names maps to 0xA0 and the last to 0xFF. Inserting or removing a word shifts every
   * later mapping, and every name here is also legal without a semicolon.
   */
  private static final String[] LATIN1 = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg plusmn" +
      " sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest Agrave Aacute Acirc Atilde Auml" +
      " Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times" +
      " Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring aelig ccedil egrave eacute" +
      " ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml" +
      " yacute thorn yuml").split(" ");
  /**
   * Space-separated name:hex pairs parsed by Table, where the hex is a full code point. A name
   * listed more than once keeps the value of its last occurrence. These names are legal without a
   * semicolon only if they also appear in LATIN1 or among the ten names Table adds.
   */
  private static final String OTHERS = "OElig:152 oelig:153 Scaron:160 scaron:161 Yuml:178 fnof:192 circ:2C6 tilde:2DC " +
      "Alpha:391 Beta:392 Gamma:393 Delta:394 Epsilon:395 Zeta:396 Eta:397 Theta:398 Iota:399 Kappa:39A Lambda:39B Mu:39C Nu:39D Xi:39E Omicron:39F " +
      "Pi:3A0 Rho:3A1 Sigma:3A3 Tau:3A4 Upsilon:3A5 Phi:3A6 Chi:3A7 Psi:3A8 Omega:3A9 " +
      "alpha:3B1 beta:3B2 gamma:3B3 delta:3B4 epsilon:3B5 zeta:3B6 eta:3B7 theta:3B8 iota:3B9 kappa:3BA lambda:3BB mu:3BC nu:3BD xi:3BE omicron:3BF " +
      "pi:3C0 rho:3C1 sigmaf:3C2 sigma:3C3 tau:3C4 upsilon:3C5 phi:3C6 chi:3C7 psi:3C8 omega:3C9 thetasym:3D1 upsih:3D2 piv:3D6 " +
      "ensp:2002 emsp:2003 thinsp:2009 zwnj:200C zwj:200D lrm:200E rlm:200F ndash:2013 mdash:2014 lsquo:2018 rsquo:2019 sbquo:201A " +
      "ldquo:201C rdquo:201D bdquo:201E dagger:2020 Dagger:2021 bull:2022 hellip:2026 permil:2030 prime:2032 Prime:2033 lsaquo:2039 rsaquo:203A " +
      "oline:203E frasl:2044 euro:20AC image:2111 weierp:2118 real:211C trade:2122 alefsym:2135 " +
      "larr:2190 uarr:2191 rarr:2192 darr:2193 harr:2194 crarr:21B5 lArr:21D0 uArr:21D1 rArr:21D2 dArr:21D3 hArr:21D4 " +
      "forall:2200 part:2202 exist:2203 empty:2205 nabla:2207 isin:2208 notin:2209 ni:220B prod:220F sum:2211 " +
      "minus:2212 lowast:2217 radic:221A prop:221D infin:221E ang:2220 and:2227 or:2228 cap:2229 cup:222A " +
      "int:222B there4:2234 sim:223C cong:2245 asymp:2248 ne:2260 equiv:2261 le:2264 ge:2265 sub:2282 sup:2283 " +
      "nsub:2284 sube:2286 supe:2287 oplus:2295 otimes:2297 perp:22A5 sdot:22C5 lceil:2308 rceil:2309 lfloor:230A rfloor:230B " +
      "lang:27E8 rang:27E9 loz:25CA spades:2660 clubs:2663 hearts:2665 diams:2666 " +
      "apos:27 Tab:9 NewLine:A excl:21 num:23 dollar:24 percnt:25 lpar:28 rpar:29 ast:2A midast:2A plus:2B comma:2C period:2E sol:2F " +
      "colon:3A semi:3B equals:3D quest:3F commat:40 lsqb:5B lbrack:5B bsol:5C rsqb:5D rbrack:5D Hat:5E lowbar:5F grave:60 " +
      "lcub:7B lbrace:7B verbar:7C vert:7C rcub:7D rbrace:7D check:2713 checkmark:2713 star:2606 starf:2605 bigstar:2605 phone:260E " +
      "female:2640 male:2642 hyphen:2010 dash:2010 copysr:2117 incare:2105 numero:2116 target:2316 cross:2717 sung:266A flat:266D " +
      "natural:266E sharp:266F hearts:2665 heartsuit:2665 lt:3C gt:3E amp:26 quot:22 LT:3C GT:3E AMP:26 QUOT:22 COPY:A9 REG:AE " +
      "larrhk:21A9 rarrhk:21AA nearr:2197 searr:2198 swarr:2199 nwarr:2196 varr:2195 vellip:22EE ctdot:22EF dtdot:22F1 half:BD " +
      "infintie:29DD ell:2113 hbar:210F planck:210F angst:C5 mldr:2026 nldr:2025 horbar:2015 " +
      "lsquor:201A rsquor:2019 ldquor:201E rdquor:201D OpenCurlyQuote:2018 CloseCurlyQuote:2019 OpenCurlyDoubleQuote:201C CloseCurlyDoubleQuote:201D " +
      "NonBreakingSpace:A0 ThinSpace:2009 hairsp:200A numsp:2007 puncsp:2008 emsp13:2004 emsp14:2005 " +
      "ZeroWidthSpace:200B NoBreak:2060 InvisibleTimes:2062 InvisibleComma:2063 ApplyFunction:2061 " +
      "leq:2264 geq:2265 neq:2260 approx:2248 pm:B1 div:F7 centerdot:B7 bullet:2022 therefore:2234 because:2235 " +
      "Rightarrow:21D2 Leftarrow:21D0 Leftrightarrow:21D4 rightarrow:2192 leftarrow:2190 leftrightarrow:2194 " +
      "uparrow:2191 downarrow:2193 RightArrow:2192 LeftArrow:2190 UpArrow:2191 DownArrow:2193 " +
      "triangle:25B5 utri:25B5 dtri:25BF rtri:25B9 ltri:25C3 squ:25A1 square:25A1 " +
      "blk14:2591 blk12:2592 blk34:2593 block:2588 uhblk:2580 lhblk:2584 cir:25CB lozenge:25CA diamond:22C4 " +
      "lbbrk:2772 rbbrk:2773 setminus:2216 compfn:2218 Sqrt:221A emptyset:2205 varnothing:2205 " +
      "subset:2282 supset:2283 subseteq:2286 supseteq:2287 in:2208 notin:2209 wedge:2227 vee:2228 " +
      "Integral:222B Sum:2211 Product:220F infin:221E nexist:2204 ForAll:2200 Exists:2203 "
      + "frac13:2153 frac23:2154 frac15:2155 frac25:2156 frac35:2157 frac45:2158 frac16:2159 frac56:215A frac18:215B frac38:215C frac58:215D frac78:215E "
      + "fflig:FB00 filig:FB01 fllig:FB02 ffilig:FB03 ffllig:FB04";

  /**
   * Holder class: the JVM runs its static block on first access, so lookups answered by the inline
   * cases in get and legacy never build the maps.
   */
  private static final class Table {
    /**
     * Maps a bare name (no ampersand, no semicolon) to its replacement text.
     */
    static final Map<String, String> NAMES = new HashMap<>(1024);
    static final Set<String> LEGACY = new HashSet<>(); // names legal without `;`
    static {
      // Index i yields char 0xA0 + i; for example, index 2 gives 0xA2.
      for (int i = 0; i < LATIN1.length; i++) { NAMES.put(LATIN1[i], String.valueOf((char) (0xA0 + i))); LEGACY.add(LATIN1[i]); }
      for (String pair : OTHERS.split(" ")) {
        int colon = pair.indexOf(':');
        // Splits at the first colon and parses the rest in base 16, so a pair "x:2C6" would map x
        // to the string for code point 0x2C6, which is two chars for code points above 0xFFFF.
        NAMES.put(pair.substring(0, colon), new String(Character.toChars(Integer.parseInt(pair.substring(colon + 1), 16))));
      }
      // Every legacy name must also have a value in NAMES, because consume appends get(name) for
      // any legacy match; these ten all do through OTHERS.
      for (String name : new String[] { "amp", "lt", "gt", "quot", "AMP", "LT", "GT", "QUOT", "COPY", "REG" }) LEGACY.add(name);
    }
  }

  /** The replacement for a reference name, or null. */
  static String get(String name) {
    // Unknown names give null, and matching is case-sensitive, so "Amp" misses while "AMP" hits.
    return switch (name) { // the hot subset inline, the table for the rest
      case "amp" -> "&";
      case "lt" -> "<";
      case "gt" -> ">";
      case "quot" -> "\"";
      case "apos" -> "'";
      case "nbsp" -> "\u00a0";
      case "copy" -> "\u00a9";
      default -> Table.NAMES.get(name);
    };
  }

  /** Whether {@code &name} without `;` is legal (the names legal without a semicolon). */
  static boolean legacy(String name) {
    // The inline names are all in LEGACY too, so these cases only skip the set lookup and never
    // change the answer.
    return switch (name) {
      case "amp", "lt", "gt", "quot", "nbsp", "copy" -> true;
      default -> Table.LEGACY.contains(name);
    };
  }

  /**
   * Indexed by code - 0x80 for codes 0x80 through 0x9F, so the table must keep exactly 32 entries.
   */
  private static final int[] C1_CONTROL_CODES = { 0x20AC, 0x81, 0x201A, 0x192, 0x201E, 0x2026, 0x2020, 0x2021, 0x02C6, 0x2030, 0x0160, 0x2039, 0x0152, 0x8D, 0x017D, 0x8F, 0x90, 0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2013, 0x2014, 0x02DC, 0x2122, 0x0161, 0x203A, 0x0153, 0x9D, 0x017E, 0x0178 };

  /** A numeric reference → its code point (NUL/surrogate/out-of-range → FFFD, C1 → the CP1252 remap). */
  static int numeric(long code) {
    // Runs first, so the value is known to fit an int below. consume clamps its accumulator at
    // 0x110000, which also lands here, so &#99999999; decodes to U+FFFD.
    if (code == 0 || code > 0x10FFFF || (code >= 0xD800 && code <= 0xDFFF)) return 0xFFFD;
    // For example, code 0x85 reads index 5.
    if (code >= 0x80 && code <= 0x9F) return C1_CONTROL_CODES[(int) code - 0x80];
    return (int) code;
  }

  /**
   * From a `&` at {@code pos} in {@code src}: appends the replacement to {@code out}
   * and returns the index after what was consumed (the whole reference when terminated,
   * or just the legacy name when a legacy bare reference matched). {@code attr} enables
   * the legacy-in-attribute exception. A null err is allowed.
   */
  public static int consume(String src, int pos, int len, boolean attr, StringBuilder out,
      java.util.function.Consumer<String> err) {
    // Here pos indexes the character after the ampersand. start is kept so every non-match can
    // return it unchanged, letting the caller re-read those characters as ordinary text after the
    // literal ampersand appended here.
    int start = pos;
    if (pos >= len) { out.append('&'); return start; }
    char c = src.charAt(pos);
    if (c == '#') {
      int p = pos + 1;
      // Only an x or X directly after # selects hex; "&#x;" then has no digits and falls back to a
      // literal ampersand.
      boolean hex = p < len && (src.charAt(p) == 'x' || src.charAt(p) == 'X');
      if (hex) p++;
      int digitsAt = p;
      long code = 0;
      while (p < len && src.charAt(p) < 128 && Character.digit(src.charAt(p), hex ? 16 : 10) >= 0) {
        // Clamping after each step keeps the long from overflowing on very long digit runs while
        // staying above the valid range.
        code = Math.min(0x110000L, code * (hex ? 16 : 10) + Character.digit(src.charAt(p), hex ? 16 : 10));
        p++;
      }
      // Nothing after # is consumed, so for "&#;" the output is a single ampersand and the # is
      // re-read as text.
      if (p == digitsAt) { report(err, "character reference without digits"); out.append('&'); return start; }
      // A missing semicolon is only reported: "&#65 " still decodes, and p stays on the space.
      if (p < len && src.charAt(p) == ';') p++; else report(err, "character reference without semicolon");
      out.appendCodePoint(numeric(code));
      return p;
    }
    // A non-ASCII or non-alphanumeric character right after the ampersand cannot start a name, so
    // the ampersand is literal.
    if (!Character.isLetterOrDigit(c) || c > 127) { out.append('&'); return start; }
    // The next loop collects the ASCII alphanumeric run from pos; because the bound is tested
    // before each step, a run holds at most 33 characters.
    int p = pos;
    while (p < len && p - pos <= 32 && src.charAt(p) < 128 && Character.isLetterOrDigit(src.charAt(p))) p++;
    String run = src.substring(pos, p);
    // With a semicolon only the whole run is looked up, and any name in NAMES qualifies there, not
    // just legacy ones.
    boolean semi = p < len && src.charAt(p) == ';';
    if (semi) {
      String v = get(run);
      if (v != null) { out.append(v); return p + 1; }
    }
    // No `;`: the longest legacy name prefix that matches, unless in an attribute where
    // a following `=`/alphanumeric means the `&` is literal.
    int n = Math.min(run.length(), MAX_NAME);
    // Prefixes are tried longest first. In text, "&notit;" has no table entry, so the loop shrinks
    // to the legacy prefix "not", appends its value and returns the index after those three
    // letters, leaving "it;" to be read as text.
    while (n > 0) {
      String name = run.substring(0, n);
      if (legacy(name)) {
        int after = pos + n;
        // Attribute exception: inside an attribute, "&not=" or "&notx" leaves the ampersand
        // literal and ends the search instead of trying shorter prefixes; a non-ASCII letter after
        // the name does not trigger it.
        if (attr && after < len && (src.charAt(after) == '=' || src.charAt(after) < 128 && Character.isLetterOrDigit(src.charAt(after)))) break;
        report(err, "character reference without semicolon");
        // This cannot append null, since every LEGACY name has a NAMES entry.
        out.append(get(name));
        return after;
      }
      n--;
    }
    if (semi) report(err, "unknown named character reference"); // `&name;` unknown: literal, `;` stays
    out.append('&');
    return start;
  }

  private static void report(java.util.function.Consumer<String> err, String message) {
    // A null consumer drops messages; decoding continues either way.
    if (err != null) err.accept(message);
  }
}
