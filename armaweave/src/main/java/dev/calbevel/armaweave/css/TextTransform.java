/*
 * The computed text-transform keywords of one element and the mapping they apply to a text run:
 * the case keyword with the language's full case mappings, then full-width and full-size-kana.
 */
package dev.calbevel.armaweave.css;

import java.util.Locale;

/** {@code text-transform}: a case keyword and the width and kana flags. */
public record TextTransform(String kase, boolean wide, boolean kana) {

  private static final TextTransform NONE = new TextTransform("none", false, false);

  /** The transform for a computed value; unknown words are ignored. */
  public static TextTransform of(String value) {
    if (value == null || value.isBlank() || value.trim().equals("none")) return NONE;
    String kase = "none";
    boolean wide = false, kana = false;
    for (String w : CssWords.splitSpaces(value)) {
      switch (w) {
        case "full-width" -> wide = true;
        case "full-size-kana" -> kana = true;
        case "capitalize", "uppercase", "lowercase", "math-auto" -> kase = w;
        default -> { }
      }
    }
    return new TextTransform(kase, wide, kana);
  }

  /** Whether the text passes unchanged. */
  public boolean none() { return kase.equals("none") && !wide && !kana; }

  /** Whether words are capitalized, so a run's start depends on the text before it. */
  public boolean capitalizes() { return kase.equals("capitalize"); }

  /** Whether characters map to their full-width forms. */
  public boolean fullWidth() { return wide; }

  /** Maps a text run in the given language (a BCP 47 tag or null). */
  public String apply(String text, String lang) {
    if (text == null || none()) return text;
    Locale loc = lang == null || lang.isEmpty() ? Locale.ROOT : Locale.forLanguageTag(lang);
    String t = switch (kase) {
      case "uppercase" -> text.toUpperCase(loc);
      case "lowercase" -> text.toLowerCase(loc);
      case "capitalize" -> capitalize(text, loc);
      case "math-auto" -> text.codePointCount(0, text.length()) == 1 ? mathItalic(text) : text;
      default -> text;
    };
    if (wide) t = fullWidth(t);
    if (kana) t = fullSizeKana(t);
    return t;
  }

  private static String capitalize(String text, Locale loc) {
    StringBuilder sb = new StringBuilder(text.length());
    boolean start = true;
    for (int i = 0; i < text.length(); ) {
      int cp = text.codePointAt(i);
      int n = Character.charCount(cp);
      if (start && Character.isLetterOrDigit(cp)) {
        int tc = Character.toTitleCase(cp);
        if (tc == cp && Character.isLowerCase(cp)) sb.append(text.substring(i, i + n).toUpperCase(loc));
        else sb.appendCodePoint(tc);
        start = false;
      } else {
        sb.appendCodePoint(cp);
        if (!Character.isLetterOrDigit(cp) && Character.getType(cp) != Character.NON_SPACING_MARK
            && cp != '\'' && cp != '\u2019' && cp != '-' && cp != '.') start = true;
      }
      i += n;
    }
    return sb.toString();
  }

  private static String fullWidth(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      sb.append(c == ' ' ? '\u3000' : c > ' ' && c < 0x7f ? (char) (c - 0x20 + 0xff00) : c);
    }
    return sb.toString();
  }

  private static final String SMALL_KANA = "ぁぃぅぇぉっゃゅょゎゕゖァィゥェォッャュョヮヵヶ";
  private static final String FULL_KANA = "あいうえおつやゆよわかけアイウエオツヤユヨワカケ";

  private static String fullSizeKana(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      int k = SMALL_KANA.indexOf(c);
      sb.append(k >= 0 ? FULL_KANA.charAt(k) : c);
    }
    return sb.toString();
  }

  private static String mathItalic(String text) {
    int c = text.codePointAt(0);
    if (c == 'h') return "\u210e";
    if (c >= 'a' && c <= 'z') return Character.toString(0x1d44e + c - 'a');
    if (c >= 'A' && c <= 'Z') return Character.toString(0x1d434 + c - 'A');
    return text;
  }
}
