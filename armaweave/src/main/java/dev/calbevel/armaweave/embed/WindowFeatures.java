/*
 * Parses a window-open features string into an ordered map of lower-cased tokens, then answers
 * questions about it. screenX, screenY, innerWidth and innerHeight are stored under left, top,
 * width and height. Boolean reads use bool(), which accepts an empty value, yes, true, or a
 * non-zero leading integer.
 */
package dev.calbevel.armaweave.embed;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;

/** The tokens of a script window-open {@code features} string, with names and values lower-cased. */
public final class WindowFeatures {
   public static final WindowFeatures NONE = new WindowFeatures(Map.of());

   private final Map<String, String> tokens;

   private WindowFeatures(Map<String, String> tokens) {
      this.tokens = tokens;
   }

   /**
    * Example: "Width = 200, noopener" gives {width=200, noopener=""}; a repeated name keeps its
    * first position but takes its last value, since LinkedHashMap.put replaces values in place.
    */
   public static WindowFeatures parse(String features) {
      if (features == null || features.isEmpty()) return NONE;

      Map<String, String> out = new LinkedHashMap<>();
      int i = 0, n = features.length();

      while (i < n) {
         while (i < n && separator(features.charAt(i))) i++;

         int from = i;

         while (i < n && !separator(features.charAt(i))) i++;

         String name = normalize(features.substring(from, i).toLowerCase(Locale.ROOT));

         while (i < n && features.charAt(i) != '=' && features.charAt(i) != ',' && separator(features.charAt(i))) i++;

         String value = "";

         // Reached when the name is followed by '=' or ','. On ',' the skip loop stops at once and
         // the value stays empty; on '=' it passes the '=' and any spaces but stops at a ',', so
         // "a=,b" gives a an empty value.
         if (i < n && separator(features.charAt(i))) {

            while (i < n && separator(features.charAt(i)) && features.charAt(i) != ',') i++;

            int v = i;

            while (i < n && !separator(features.charAt(i))) i++;

            value = features.substring(v, i).toLowerCase(Locale.ROOT);
         }

         // An empty name comes from trailing separators, as in "a,", and is dropped.
         if (!name.isEmpty()) out.put(name, value);
      }

      return out.isEmpty() ? NONE : new WindowFeatures(out);
   }

   private static boolean separator(char c) {
      return c == ' ' || c == '\t' || c == '\n' || c == '\f' || c == '\r' || c == '=' || c == ',';
   }

   private static String normalize(String name) {
      return switch (name) {
         case "screenx" -> "left";
         case "screeny" -> "top";
         case "innerwidth" -> "width";
         case "innerheight" -> "height";
         default -> name;
      };
   }

   public boolean empty() { return tokens.isEmpty(); }

   public boolean isSet(String name, boolean otherwise) {
      String v = tokens.get(name);
      return v == null ? otherwise : bool(v);
   }

   private static boolean bool(String v) {
      return v.isEmpty() || v.equals("yes") || v.equals("true") || leadingInteger(v) != 0;
   }

   /** True when {@code noopener} is set or {@code noreferrer}, which implies it. */
   public boolean noopener() { return noreferrer() || isSet("noopener", false); }

   public boolean noreferrer() { return isSet("noreferrer", false); }

   /** Whether a separate popup window is requested. Only {@code noopener}/{@code noreferrer} means no; an
    *  explicit {@code popup} token decides; otherwise missing chrome (location and toolbar both off, or
    *  menubar, resizable, scrollbars or status off) means yes. */
   public boolean popup() {
      // Example: "width=300" has one other token and no location or toolbar, so the first test
      // holds and the result is true; "location,toolbar,menubar,scrollbars,status" fails every
      // test and gives false. Note that && binds tighter than ||.
      int others = tokens.size() - (tokens.containsKey("noopener") ? 1 : 0)
                                 - (tokens.containsKey("noreferrer") ? 1 : 0);

      if (others == 0) return false;

      String popup = tokens.get("popup");

      if (popup != null) return bool(popup);

      return !isSet("location", false) && !isSet("toolbar", false) || !isSet("menubar", false)
         || !isSet("resizable", true) || !isSet("scrollbars", false) || !isSet("status", false);
   }

   /** The leading integer of token {@code name}'s value; empty when absent or the value has no leading digits. */
   public OptionalInt integer(String name) {
      String v = tokens.get(name);

      if (v == null) return OptionalInt.empty();

      int i = 0, n = v.length();

      while (i < n && Character.isWhitespace(v.charAt(i))) i++;

      if (i < n && (v.charAt(i) == '-' || v.charAt(i) == '+')) i++;

      // "+x" gives empty and "-40" gives -40; leadingInteger skips no whitespace, but parsed
      // values never contain any.
      return i < n && v.charAt(i) >= '0' && v.charAt(i) <= '9' ? OptionalInt.of((int) leadingInteger(v)) : OptionalInt.empty();
   }

   /** Optional sign then digits, stopping at the first non-digit and before growing past the int range. */
   private static long leadingInteger(String s) {
      int i = 0, n = s.length();

      boolean minus = i < n && s.charAt(i) == '-';

      if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;

      // A digit is taken only if the grown value stays within Integer.MAX_VALUE, so digits stop
      // being taken before v would pass it.
      long v = 0;

      while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9' && v * 10 + (s.charAt(i) - '0') <= Integer.MAX_VALUE) v = v * 10 + (s.charAt(i++) - '0');

      return minus ? -v : v;
   }
}
