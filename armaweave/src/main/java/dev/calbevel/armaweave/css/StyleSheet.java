package dev.calbevel.armaweave.css;

import dev.calbevel.armaweave.font.AxisRequest;
import dev.calbevel.armaweave.font.Features;
import dev.calbevel.armaweave.text.FamilyName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Parses CSS text into ordered style rules, together with the at-rules the renderer reads: nested rules,
 * {@code @media}, {@code @supports}, {@code @layer}, {@code @container}, {@code @scope}, {@code @property},
 * {@code @font-face}, {@code @font-feature-values}, {@code @font-palette-values}, {@code @keyframes} /
 * {@code @-webkit-keyframes}, {@code @counter-style}, {@code @page}, {@code @view-transition},
 * {@code @position-try}, {@code @namespace}, {@code @import}, and {@code !important}. Unsupported
 * at-rules are skipped with a note in {@link #diagnostics()}.
 */
public final class StyleSheet {

   /** Reads a stylesheet for an {@code @import}. */
   public interface Loader {

      /**
       * @param path the resolved path to read
       * @param charset the encoding of the importing sheet, or {@code null}
       * @return the decoded text and the encoding it was read with
       * @throws java.io.IOException if the sheet cannot be read
       */
      Charsets.Decoded read(String path, String charset) throws java.io.IOException;

   }

   /**
    * The loading context one {@link #parse} shares across its whole {@code @import} tree: the loader, the
    * paths already loaded and still being loaded (for duplicate and cycle detection), and the request count.
    */
   public static final class Imports {

      private final Loader loader;

      private final Set<String> seen = new HashSet<>();

      private final Set<String> open = new HashSet<>();

      private int requests;

      /**
       * @param loader the loader
       */
      public Imports(Loader loader) {
         this.loader = loader;
      }

      /** @return the number of sheets requested so far */
      public int requests() {
         return requests;
      }

      /**
       * Records a path as already loaded, so importing it later is reported rather than loaded again.
       *
       * @param path the resolved path
       */
      public void markLoaded(String path) {
         seen.add(path);
      }
   }

   /**
    * One parsed style rule: the selector, the normal declarations, the {@code important} ones, source
    * order, the media condition it was under (or {@code null}), its layer and its container query.
    */
   public record Rule(
         Selector selector,
         Map<String, String> declarations,
         Map<String, String> important,
         int order,
         Media media,
         boolean userAgent,
         String layer,
         ContainerQuery container) {

      public Rule(Selector selector, Map<String, String> declarations, Map<String, String> important, int order, Media media, boolean userAgent) {
         this(selector, declarations, important, order, media, userAgent, null, null);
      }

      public Rule(Selector selector, Map<String, String> declarations, Map<String, String> important, int order, Media media, boolean userAgent, String layer) {
         this(selector, declarations, important, order, media, userAgent, layer, null);
      }
   }

   /** One {@code @property} registration. */
   public record Registration(String syntax, boolean inherits, String initial) {
   }

   /** The {@code @property} registrations by custom-property name. */
   private final Map<String, Registration> registrations = new LinkedHashMap<>();

   private volatile Map<String, Registration> sameAs;

   private volatile Map<String, Syntax> typed;

   private volatile Set<String> nonInheriting;

   /**
    * A sheet whose only content is the given registrations.
    *
    * @param registered the registered properties
    * @return a sheet carrying only them
    */
   public static StyleSheet registering(Map<String, Registration> registered) {
      var out = new StyleSheet();
      out.registrations.putAll(registered);
      return out;
   }

   /**
    * The registration of {@code name}, if one is in force.
    *
    * @param name a custom-property name
    * @return its registration, or {@code null}
    */
   public Registration registration(String name) {
      return registrations.get(name);
   }

   /** @return every registration in force, custom-property names as keys */
   public Map<String, Registration> registrations() {
      return registrations;
   }

   /** @return whether any {@code @property} rule is in force */
   public boolean hasRegistrations() {
      return !registrations.isEmpty();
   }

   /**
    * Whether this sheet registers exactly the same properties as {@code other}: the same names with the same
    * syntax, inheritance, and initial value. The last map found equal is remembered so a repeated check is
    * an identity comparison.
    *
    * @param other another sheet
    * @return whether its registrations are this sheet's
    */
   public boolean sameRegistrations(StyleSheet other) {
      if (other == this) return true;
      if (other == null) return registrations.isEmpty();
      if (other.registrations == sameAs) return true;
      if (!registrations.equals(other.registrations)) return false;
      sameAs = other.registrations;
      return true;
   }

   /**
    * The registrations whose syntax is not the universal one.
    *
    * @return the typed custom properties, custom-property names as keys
    */
   public Map<String, Syntax> typedSyntaxes() {
      var m = typed;
      if (m == null) {
         m = new LinkedHashMap<>();
         for (var e : registrations.entrySet()) {
            var s = Syntax.parse(e.getValue().syntax());
            if (s != null && !s.universal()) m.put(e.getKey(), s);
         }
         typed = m = Map.copyOf(m);
      }
      return m;
   }

   /**
    * The registered custom properties that do not inherit.
    *
    * @return their names
    */
   public Set<String> nonInheritingRegistrations() {
      var s = nonInheriting;
      if (s == null) {
         s = new HashSet<>();
         for (var e : registrations.entrySet()) {
            if (!e.getValue().inherits()) s.add(e.getKey());
         }
         nonInheriting = s;
      }
      return s;
   }

   /**
    * The shape of {@code @layer}. A dotted name is a chain of layers; re-declaring an existing name is a
    * no-op, which is what fixes a layer's position. Every anonymous block draws a fresh name, so two of
    * them are still two layers.
    */
   private final Map<String, List<String>> layerChildren = new LinkedHashMap<>();

   /** The rank of every known layer, recomputed when {@link #layerChildren} changes. */
   private volatile Map<String, Integer> ranks;

   private record Ctx(Media media, String layer, String base, ContainerQuery container, Selector.ScopeSpec scope, String encoding) {

      /** @param l a child layer of this one */
      Ctx withLayer(String l) {
         return new Ctx(media, l, base, container, scope, encoding);
      }

      /** @param m the media condition to apply */
      Ctx withMedia(Media m) {
         return new Ctx(m, layer, base, container, scope, encoding);
      }

      /** @param prelude an {@code @container} query, named or anonymous */
      Ctx withContainer(String prelude) {
         return new Ctx(media, layer, base, ContainerQuery.parse(prelude).within(container), scope, encoding);
      }

      /** @param scope a {@code @scope} root and limit */
      Ctx withScope(Selector.ScopeSpec scope) {
         return new Ctx(media, layer, base, container, scope, encoding);
      }
   }

   private static final AtomicInteger ANON = new AtomicInteger();

   private void registerLayer(String full) {
      String parent = "";
      var path = new StringBuilder();
      for (var part : CssWords.splitChar(full, '.')) {
         if (!path.isEmpty()) path.append('.');
         path.append(part);
         List<String> kids = layerChildren.computeIfAbsent(parent, k -> new ArrayList<>());
         if (!kids.contains(path.toString())) kids.add(path.toString());
         parent = path.toString();
      }
      ranks = null;
   }

   /**
    * @param layer a layer declared in this sheet, or {@code null} for unlayered style
    * @return the rank the cascade orders it by, or {@code -1} for unlayered or unknown layers
    */
   public int layerRank(String layer) {
      if (layer == null) return -1;
      return ranks().getOrDefault(layer, -1);
   }

   private Map<String, Integer> ranks() {
      var r = ranks;
      if (r == null) {
         r = new java.util.HashMap<>();
         rank("", r);
         ranks = r;
      }
      return r;
   }

   /** @return how many layers this sheet declares */
   public int layerCount() {
      return ranks().size();
   }

   /**
    * Ranks the layers under a parent, children first, so a parent outranks everything it contains and
    * siblings keep the order they were declared in.
    *
    * @param parent {@code ""} for the root
    * @param into the map to write into
    */
   private void rank(String parent, Map<String, Integer> into) {
      for (String kid : layerChildren.getOrDefault(parent, List.of())) {
         rank(kid, into);
         into.put(kid, into.size());
      }
   }

   private void replayLayers(String parent, StyleSheet from) {
      for (String kid : from.layerChildren.getOrDefault(parent, List.of())) {
         registerLayer(kid);
         replayLayers(kid, from);
      }
   }

   private boolean importsOpen = true;

   /** Whether any {@code @import} has been accepted; an {@code @namespace} after one is ignored. */
   private boolean importSeen;

   private boolean namespaceSeen;

   /** prefix -> namespace URI for {@code @namespace} declarations. */
   private final Map<String, String> namespaces = new java.util.HashMap<>();

   /** Default namespace set by {@code @namespace url(...)} with no prefix. */
   private String defaultNamespace;

   private final List<Rule> rules = new ArrayList<>();

   private final List<String> diagnostics = new ArrayList<>();

   private volatile Selector.Deps deps;

   /** @return human-readable notes about anything dropped during parsing */
   public List<String> diagnostics() {
      return diagnostics;
   }

   /** @return whether any rule's selector can match a different element depending on its siblings */
   public boolean siblingSensitive() {
      for (var rule : rules) if (rule.selector.siblingSensitive()) return true;
      return false;
   }

   /** @return whether any rule's selector text contains an {@code of} clause */
   public boolean siblingReadsBothWays() {
      for (var rule : rules) if (rule.selector.toString().contains(" of ")) return true;
      return false;
   }

   /**
    * The first page-wide feature this sheet uses, checked in a fixed order.
    *
    * @return the at-rule name of that feature, or {@code null} when the sheet uses none
    */
   public String pageWide() {
      if (!fontFaces.isEmpty()) return "@font-face";
      if (!registrations.isEmpty()) return "@property";
      if (!counterStyles.isEmpty()) return "@counter-style";
      if (importSeen) return "@import";
      if (!pageRules.isEmpty()) return "@page";
      if (!positionTries.isEmpty()) return "@position-try";
      if (!viewTransitionRules.isEmpty()) return "@view-transition";
      if (!paletteValues.isEmpty()) return "@font-palette-values";
      if (!featureRules.isEmpty()) return "@font-feature-values";

      for (var r : rules) if (r.container != null) return "@container";
      return null;
   }

   /** @return the names of every {@code @keyframes} rule, document-global and tree-scoped */
   public Set<String> keyframeNames() {
      var out = new java.util.HashSet<>(keyframes.keySet());
      for (var tree : treeKeyframes.values()) out.addAll(tree.keySet());
      for (var tree : sharedKeyframes.values()) out.addAll(tree.keySet());
      return out;
   }

   /**
    * @return every declared layer in ascending precedence, for reporting; the unnamed base is omitted
    */
   public List<String> layerOrder() {
      var r = ranks();
      var out = new ArrayList<>(r.keySet());
      out.sort(java.util.Comparator.comparingInt(r::get));
      return out;
   }

   /**
    * The features every rule's selector depends on, collected through {@link Selector#depend}. Built
    * lazily and dropped whenever a rule is added.
    *
    * @return the dependency index
    */
   public Selector.Deps invalidation() {
      var d = deps;
      if (d == null) {
         d = new Selector.Deps();
         for (var rule : rules) rule.selector.depend(d);
         deps = d;
      }
      return d;
   }

   public record FontFaceRule(
         String family,
         String src,
         int weight,
         int weightMax,
         boolean italic,
         List<String> fallbacks,
         float stretchMin,
         float stretchMax,
         float slantMin,
         float slantMax,
         Map<String, Float> variations,
         float[] adjust,
         int[] ranges,
         String features,
         String display,
         Media media) {

      public FontFaceRule(String family, String src, int weight, int weightMax, boolean italic, List<String> fallbacks, float stretchMin,
                          float stretchMax, float slantMin, float slantMax, Map<String, Float> variations, float[] adjust, int[] ranges,
                          String features, String display) {
         this(family, src, weight, weightMax, italic, fallbacks, stretchMin, stretchMax, slantMin, slantMax, variations, adjust, ranges, features,
               display, null);
      }

      public FontFaceRule(String family, String src, int weight, int weightMax, boolean italic, List<String> fallbacks, float stretchMin,
                          float stretchMax, float slantMin, float slantMax, Map<String, Float> variations, float[] adjust, int[] ranges,
                          String features) {
         this(family, src, weight, weightMax, italic, fallbacks, stretchMin, stretchMax, slantMin, slantMax, variations, adjust, ranges, features,
               "auto");
      }

      public FontFaceRule(String family, String src, int weight, int weightMax, boolean italic, List<String> fallbacks, float stretchMin,
                          float stretchMax, float slantMin, float slantMax, Map<String, Float> variations, float[] adjust, int[] ranges) {
         this(family, src, weight, weightMax, italic, fallbacks, stretchMin, stretchMax, slantMin, slantMax, variations, adjust, ranges, "");
      }

      public FontFaceRule(String family, String src, int weight, int weightMax, boolean italic, List<String> fallbacks, float stretchMin,
                          float stretchMax, float slantMin, float slantMax, Map<String, Float> variations) {
         this(family, src, weight, weightMax, italic, fallbacks, stretchMin, stretchMax, slantMin, slantMax, variations, null, null);
      }

      public FontFaceRule(String family, String src, int weight, int weightMax, boolean italic, List<String> fallbacks) {
         this(family, src, weight, weightMax, italic, fallbacks, 100, 100, 0, 0, Map.of());
      }

      public FontFaceRule(String family, String src, int weight, int weightMax, boolean italic) {
         this(family, src, weight, weightMax, italic, List.of());
      }

      public FontFaceRule(String family, String src, int weight, boolean italic) {
         this(family, src, weight, weight, italic, List.of());
      }
   }

   private static final java.util.Set<String> FONT_FORMATS = java.util.Set.of("woff", "woff2", "opentype", "truetype", "woff-variations",
         "woff2-variations", "opentype-variations", "truetype-variations");

   /** The {@code tech()} values a {@code src} entry may name and still be used. */
   static final java.util.Set<String> FONT_TECHS = java.util.Set.of(
         "variations",
         "features-opentype",
         "color-colrv0",
         "palettes"
   );

   /**
    * The prefix that marks a {@code src} entry as a {@code local()} name rather than a URL. It starts with
    * a control character, so the two are never read as each other.
    */
   public static final String LOCAL = "\u0001local:";

   /** Font names that are CSS keywords or a generic family rather than an installed font. */
   private static final java.util.Set<String> NOT_LOCAL_NAMES = java.util.Set.of("default", "inherit", "initial", "unset", "revert", "revert-layer",
         "serif", "sans-serif", "monospace", "cursive", "fantasy",
         "system-ui", "ui-serif", "ui-sans-serif", "ui-monospace", "ui-rounded", "math", "emoji", "fangsong");

   /**
    * The recorded name of a {@code local()} entry, or {@code null} when the entry is not one: a
    * quoted string, or unquoted words that are not a lone generic family or keyword.
    * <p>
    * An unquoted name may be spaced -- {@code Noto Sans} is a name -- but a quote or parenthesis in it
    * disqualifies the entry.
    *
    * @param entry a {@code src} entry already known to start with {@code local(}
    * @return its name, or {@code null} when the entry is malformed or names nothing installable
    */
   static String localName(String entry) {
      if (!entry.endsWith(")")) return null;
      String inner = entry.substring("local(".length(), entry.length() - 1).trim();
      if (inner.isEmpty()) return null;
      char q = inner.charAt(0);
      if (q != '"' && q != '\'') {
         // Unquoted words are joined by single spaces.
         String[] words = CssWords.splitSpaces(inner);
         if (words.length == 1 && NOT_LOCAL_NAMES.contains(words[0].toLowerCase(java.util.Locale.ROOT))) return null;
         for (String w : words) {
            if (w.indexOf('"') >= 0 || w.indexOf('\'') >= 0 || w.indexOf('(') >= 0) return null;
         }
         return String.join(" ", words);
      }
      // A quoted name: escapes spell characters of it, and the closing quote must end the entry.
      var b = new StringBuilder();
      int i = 1;
      while (i < inner.length() && inner.charAt(i) != q) {
         char c = inner.charAt(i);
         if (c == '\\' && i + 1 < inner.length()) {
            int j = i + 1;
            int hex = 0;
            int digits = 0;
            while (j < inner.length() && digits < 6 && Character.digit(inner.charAt(j), 16) >= 0) {
               hex = hex * 16 + Character.digit(inner.charAt(j++), 16);
               digits++;
            }
            if (digits > 0) {
               b.appendCodePoint(hex);
               if (j < inner.length() && Character.isWhitespace(inner.charAt(j))) j++;
               i = j - 1;
            } else {
               b.append(inner.charAt(++i));
            }
         } else {
            b.append(c);
         }
         i++;
      }
      return i == inner.length() - 1 && b.length() > 0 ? b.toString() : null;
   }

   /**
    * The usable entries of a {@code src} list: URLs whose format and tech hints are supported, and
    * {@code local()} names. A malformed {@code local()} entry empties the whole list.
    *
    * @param value the descriptor's value
    * @return the entries in order, {@link #LOCAL}-prefixed when they name a local font
    */
   static List<String> fontSources(String value) {
      List<String> out = new ArrayList<>();
      for (String entry : splitTop(value, ',')) {
         String trimmed = entry.trim();
         // The function name is case-insensitive.
         if (trimmed.regionMatches(true, 0, "local(", 0, 6)) {
            String name = localName(trimmed);
            if (name == null) return List.of();
            out.add(LOCAL + name);
            continue;
         }
         int open = entry.indexOf("url(");
         int close = open < 0 ? -1 : entry.indexOf(')', open);
         if (close <= open) continue;
         String url = entry.substring(open + 4, close).replace("\"", "").replace("'", "").trim();
         String rest = entry.substring(close + 1).toLowerCase();
         boolean ok = !url.isEmpty();
         int f = rest.indexOf("format(");
         if (f >= 0) {
            int end = rest.indexOf(')', f);
            String hint = rest.substring(f + "format(".length(),
                  end < 0 ? rest.length() : end).replace("\"", "").replace("'", "").trim();
            ok &= FONT_FORMATS.contains(hint);
         }
         int t = rest.indexOf("tech(");
         if (t >= 0) {
            int end = rest.indexOf(')', t);
            for (String tech : CssWords.splitChar(rest.substring(t + "tech(".length(),
                  end < 0 ? rest.length() : end), ',')) ok &= FONT_TECHS.contains(tech.trim());
         }
         if (ok) out.add(url);
      }
      return out;
   }

   private final List<FontFaceRule> fontFaces = new ArrayList<>();

   private final List<Media> fontFaceMedia = new ArrayList<>();

   /** family -> kind -> name -> values, built from the {@code @font-feature-values} blocks. */
   private final java.util.Map<String, java.util.Map<String, java.util.Map<String, int[]>>> featureValues = new HashMap<>();

   /** {@code @font-feature-values} blocks in source order: the layer (or {@code ""}), the family list, and the raw body. */
   private final List<String[]> featureRules = new ArrayList<>();

   private boolean featureStale;

   /**
    * The number values a feature name is given for a family by {@code @font-feature-values}.
    * <p>
    * The table is rebuilt when a block has been added since the last lookup.
    *
    * @param families the {@code font-family} list
    * @param kind the feature kind, such as {@code styleset}
    * @param name the feature name
    * @return its values, or {@code null} when no block names it
    */
   public int[] featureValue(String families, String kind, String name) {
      if (featureStale) {
         featureStale = false;
         featureValues.clear();
         // Layered blocks are applied in layer rank order and unlayered ones last, so a later application
         // overrides an earlier one.
         var sorted = new ArrayList<>(featureRules);
         sorted.sort(java.util.Comparator.comparingInt(r -> r[0].isEmpty() ? Integer.MAX_VALUE : layerRank(r[0])));
         for (var r : sorted) featureValuesRule(r[1], r[2]);
      }
      for (String f : splitTop(families, ',')) {
         var kinds = featureValues.get(f.trim().replace("\"", "").replace("'", "").toLowerCase());
         if (kinds == null) continue;
         var names = kinds.get(kind);
         if (names != null && names.containsKey(name)) return names.get(name);
      }
      return null;
   }

   private void featureValuesRule(String args, String body) {
      for (String fam : splitTop(args, ',')) {
         String key = unescape(fam.trim().replace("\"", "").replace("'", "")).toLowerCase();
         var kinds = featureValues.computeIfAbsent(key, k -> new java.util.HashMap<>());
         for (int at = 0; (at = body.indexOf('@', at)) >= 0; ) {
            int open = body.indexOf('{', at);
            if (open < 0) break;
            int close = matching(body, open);
            String kind = body.substring(at + 1, open).trim().toLowerCase();
            var names = kinds.computeIfAbsent(kind, k -> new java.util.HashMap<>());
            for (String d : splitTop(body.substring(open + 1, close), ';')) {
               int colon = d.indexOf(':');
               if (colon < 0) continue;
               List<String> words = new ArrayList<>(List.of(CssWords.splitSpaces(d.substring(colon + 1).trim())));
               int[] nums = new int[words.size()];
               boolean whole = true;
               for (int i = 0; i < nums.length && whole; i++) {
                  whole = Numbers.isInt(words.get(i));
                  if (whole) nums[i] = Integer.parseInt(words.get(i));
               }
               // styleset and character-variant take any count of integers; every other kind takes exactly
               // one, so any other declaration is dropped.
               if (!whole || nums.length == 0
                     || !(kind.equals("styleset") || kind.equals("character-variant")) && nums.length != 1) continue;
               names.put(unescape(d.substring(0, colon).trim()), nums);
            }
            at = close + 1;
         }
      }
   }

   /**
    * The resolved {@code @font-palette-values} entry for a named palette under one family.
    *
    * @param families the families the palette applies to (lowercased, unquoted)
    * @param base the base palette index, {@code "l"}/{@code "d"} for light/dark, or {@code "n"} for none
    * @param overrides index-to-color overrides
    */
   public record PaletteRule(java.util.List<String> families, String base, java.util.Map<Integer, Integer> overrides) {
   }

   /** name -> family -> entry, for {@code @font-palette-values}. */
   private final java.util.Map<String, java.util.Map<String, PaletteRule>> paletteValues = new java.util.HashMap<>();

   /**
    * The {@code @font-palette-values} rules for a named palette, one entry per declaring family.
    *
    * @param name the dashed-ident, dashes included
    * @return family -> rule, or {@code null} when no rule declares it
    */
   public java.util.Map<String, PaletteRule> paletteRules(String name) {
      return paletteValues.get(name);
   }

   private void paletteValuesRule(String args, String body) {
      String name = unescape(args.trim());
      if (!name.startsWith("--")) return;   // a palette name is a dashed-ident
      java.util.List<String> families = new java.util.ArrayList<>();
      String base = "n";
      java.util.Map<Integer, Integer> over = new java.util.LinkedHashMap<>();
      for (String d : splitTop(body, ';')) {
         int colon = d.indexOf(':');
         if (colon < 0) continue;
         String prop = d.substring(0, colon).trim().toLowerCase();
         String v = d.substring(colon + 1).trim();
         switch (prop) {
            case "font-family" -> {
               families.clear();
               for (String f : splitTop(v, ','))
                  families.add(unescape(f.trim().replace("\"", "").replace("'", "")).toLowerCase());
            }
            case "base-palette" -> {
               String w = v.toLowerCase();
               if (w.equals("light")) base = "l";
               else if (w.equals("dark")) base = "d";
               else {
                  long i = Calc.integer(w, 0);
                  if (i != Long.MIN_VALUE) base = i > Integer.MAX_VALUE ? "n" : String.valueOf(i);
               }
            }
            case "override-colors" -> {
               // A comma list of pairs: an index, then a color that may itself be several words.
               for (String item : splitTop(v, ',')) {
                  var words = Length.words(item.trim());
                  if (words.size() < 2) continue;
                  long index = Calc.integer(words.get(0), 0);
                  if (index == Long.MIN_VALUE || index > Integer.MAX_VALUE) continue;
                  String color = item.trim().substring(words.get(0).length()).trim();
                  if (!Colors.valid(color)) continue;
                  over.put((int) index, Colors.parse(color, 0xFF000000));
               }
            }
         }
      }
      var byFamily = paletteValues.computeIfAbsent(name, k -> new java.util.HashMap<>());
      for (String f : families) byFamily.put(f, new PaletteRule(families, base, over));
   }

   /**
    * Resolves CSS escapes: a backslash with up to six hex digits (and one following whitespace) names a
    * code point; a backslash before anything else keeps that character.
    *
    * @param s a string in which {@code \} is an escape
    * @return the string with its escapes resolved
    */
   public static String unescape(String s) {
      if (s.indexOf('\\') < 0) return s;
      var out = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == '\\' && i + 1 < s.length()) {
            int j = i + 1;
            while (j < s.length() && j < i + 7 && Character.digit(s.charAt(j), 16) >= 0) j++;
            if (j == i + 1) {
               out.append(s.charAt(++i));
            } else {
               out.appendCodePoint(Integer.parseInt(s.substring(i + 1, j), 16));
               if (j < s.length() && Character.isWhitespace(s.charAt(j))) j++;
               i = j - 1;
            }
         } else out.append(c);
      }
      return out.toString();
   }

   private final java.util.Map<String, CounterStyle> counterStyles = new LinkedHashMap<>();

   private final List<Media> counterMedia = new ArrayList<>();

   /**
    * Shared dispatch schedule for {@link #pick(Selectable, String)}. Built lazily on first use and rebuilt
    * when it is no longer current for the rule list.
    */
   private volatile RuleIndex index;

   /** @return the {@code @counter-style} rules by declared name */
   public Map<String, CounterStyle> counterStyles() {
      return counterStyles;
   }

   /**
    * The counter styles in force for the current viewport, taking the media conditions they were declared
    * under into account.
    *
    * @param state the device and viewport state
    * @return the active styles by name
    */
   public Map<String, CounterStyle> counterStyles(Media.State state) {
      return counterMedia.isEmpty() ? counterStyles : CounterStyle.active(counterStyles, state);
   }

   /** @return all {@code @font-face} rules in declaration order */
   public List<FontFaceRule> fontFaces() {
      return fontFaces;
   }

   /** @return all style rules in declaration (cascade) order */
   public List<Rule> rules() {
      return rules;
   }

   private RuleIndex index() {
      var i = index;
      if (i == null || !i.current(rules)) index = i = new RuleIndex(rules);
      return i;
   }

   /**
    * The rules that could match {@code el} under the keyed dispatch. When {@link RuleIndex#CHECK} is on,
    * each pick is verified.
    *
    * @param el the element
    * @param pseudo the pseudo-element name, or {@code null} for the box
    * @return the pick
    */
   RuleIndex.Pick pick(Selectable el, String pseudo) {
      var pick = index().pick(el, pseudo != null);
      if (RuleIndex.CHECK) RuleIndex.check(el, pseudo, pick);
      return pick;
   }

   /**
    * A page rule.
    *
    * @param selector the text before the block, trimmed
    * @param declarations the property -> value declarations
    * @param boxes margin-box at-rules nested inside it, without the {@code @}, name -> declarations
    * @param media the condition the block was under, or {@code null}
    * @param order source position
    * @param layer the {@code @layer} active where the block was declared, or {@code null}
    */
   public record PageRule(String selector, Map<String, String> declarations, Map<String, Map<String, String>> boxes, Media media, int order,
                          String layer) {
   }

   private final List<PageRule> pageRules = new ArrayList<>();

   /** @return the {@code @page} rules in cascade order */
   public List<PageRule> pageRules() {
      return pageRules;
   }

   /**
    * @param navigation {@code "auto"}, {@code "none"}, or {@code null} when not authored
    * @param types the transition types, or {@code null} when not authored
    * @param media the condition the block was under, or {@code null}
    */
   public record ViewTransitionRule(String navigation, List<String> types, Media media) {
   }

   private final List<ViewTransitionRule> viewTransitionRules = new ArrayList<>();

   /**
    * @param state the device and viewport state
    * @return the active {@code @view-transition} descriptors; {@code navigation} defaults to {@code "none"}
    *    and {@code types} to empty when no matching block sets them
    */
   public ViewTransitionRule viewTransition(Media.State state) {
      String navigation = "none";
      List<String> types = List.of();
      for (var r : viewTransitionRules) {
         if (r.media() != null && !r.media().matches(state)) continue;
         if (r.navigation() != null) navigation = r.navigation();
         if (r.types() != null) types = r.types();
      }
      return new ViewTransitionRule(navigation, types, null);
   }

   private void viewTransitionRule(String body, Ctx ctx, int line) {
      String navigation = null;
      List<String> types = null;
      for (String part : splitTop(body, ';')) {
         var d = Decl.parse(part);
         if (d == null) continue;
         String v = d.value().trim().toLowerCase();
         if (d.prop().equals("navigation") && (v.equals("auto") || v.equals("none"))) {
            navigation = v;
         } else if (d.prop().equals("types")) {
            var idents = java.util.List.of(CssWords.splitSpaces(d.value().trim()));
            boolean ok = !v.isEmpty();
            for (var id : idents) {
               String l = id.toLowerCase();
               if (!(CssWords.isIdent(id, true, false, false) && !(l.equals("none") && idents.size() > 1)
                     && !java.util.Set.of("initial", "inherit", "unset", "revert", "revert-layer", "default").contains(l))) {
                  ok = false;
                  break;
               }
            }
            if (ok) types = v.equals("none") ? java.util.List.of() : idents;
         } else {
            diagnostics.add(
                  "line " + line + ": dropped @view-transition declaration '" + d.prop() + "'");
         }
      }
      viewTransitionRules.add(new ViewTransitionRule(navigation, types, ctx.media));
   }

   private void pageRule(String selector, String body, Ctx ctx, int line) {
      var decls = new LinkedHashMap<String, String>();
      var boxes = new LinkedHashMap<String, Map<String, String>>();
      int pos = 0;
      int len = body.length();
      // Margin boxes are nested `@name { ... }` blocks; everything else is collected as declarations.
      var plain = new StringBuilder();
      while (pos < len) {
         int i = pos;
         int depth = 0;
         while (i < len) {
            char c = body.charAt(i);
            if (c == '(') {
               depth++;
               i++;
            } else if (c == ')') {
               depth--;
               i++;
            } else if (depth == 0 && (c == ';' || c == '{')) break;
            else i++;
         }
         if (i >= len || body.charAt(i) == ';') {
            plain.append(body, pos, Math.min(len, i)).append(';');
            pos = i + 1;
            continue;
         }
         String name = body.substring(pos, i).trim().toLowerCase();
         int close = matching(body, i);
         if (name.startsWith("@")) {
            var bd = boxes.computeIfAbsent(name.substring(1), k -> new LinkedHashMap<>());
            for (String part : splitTop(body.substring(i + 1, close), ';')) {
               var d = Decl.parse(part);
               if (d != null) storePage(d, bd, line);
            }
         }
         pos = close + 1;
      }
      for (String part : splitTop(plain.toString(), ';')) {
         var d = Decl.parse(part);
         if (d != null) storePage(d, decls, line);
      }
      pageRules.add(new PageRule(selector.trim(), decls, boxes, ctx.media, pageRules.size(), ctx.layer));
   }

   /**
    * Folds one {@code @page} declaration. Page descriptors are stored as written; any other property is
    * validated like a style declaration.
    */
   private void storePage(Decl d, Map<String, String> out, int line) {
      if (d.prop().equals("size") || d.prop().equals("content") || d.prop().equals("page-orientation")
            || d.prop().equals("marks") || d.prop().equals("bleed") || d.prop().equals("page-margin-safety")) {
         out.put(d.prop(), d.value());
         return;
      }
      var one = new LinkedHashMap<String, String>();
      d.store(one, diagnostics, line);
      for (var e : one.entrySet()) {
         String key = e.getValue().startsWith("\u0001") ? "\u0001" + e.getKey() : e.getKey();
         out.remove(key);
         out.put(key, e.getValue());
      }
   }

   private volatile Parsed parsed;

   Parsed parsed() {
      var p = parsed;
      if (p == null) parsed = p = new Parsed();
      return p;
   }

   /**
    * Whether any text a sheet brings can use a container-query unit.
    *
    * @param text one rule's body, or a whole sheet
    * @return whether a container-query unit may appear
    */
   public static boolean containerUnits(String text) {
      return text.length() > 3 && SheetScan.containerUnits(text);
   }

   /** @return whether any of this sheet's rules uses a container-query unit */
   public boolean containerUnits() {
      return containerUnits;
   }

   /**
    * Whether a text mentions anchor positioning at all.
    *
    * @param text one rule's body, or a whole sheet
    * @return whether it contains {@code anchor} or {@code position-try}
    */
   public static boolean anchorUse(String text) {
      return text.indexOf("anchor") >= 0 || text.indexOf("position-try") >= 0;
   }

   /**
    * @return whether the sheet styles any anchored element or declares a {@code @position-try} rule
    */
   public boolean anchorUse() {
      return anchorUse || !positionTries.isEmpty();
   }

   private final Map<String, Keyframes> keyframes = new HashMap<>();

   private final List<Media> keyframeMedia = new ArrayList<>();
   private final java.util.Map<Object, java.util.Map<String, Keyframes>> treeKeyframes = new java.util.HashMap<>();
   /** Keyframes of sheets scoped to a set of trees, by that set. */
   private final java.util.Map<Trees, java.util.Map<String, Keyframes>> sharedKeyframes = new java.util.LinkedHashMap<>();

   private final Map<String, Map<String, String>> positionTries = new HashMap<>();

   /**
    * The declarations of a {@code @position-try} rule; {@code inset} and {@code margin} are expanded to
    * one value per edge.
    *
    * @param name the try's name
    * @return its declarations, or {@code null} when no such rule exists
    */
   public Map<String, String> positionTry(String name) {
      return positionTries.get(name);
   }

   /** Keyframe-name keywords that cannot be used as an unquoted name. */
   public static boolean reservedKeyframesName(String name) {
      return switch (name.toLowerCase(java.util.Locale.ROOT)) {
         case "none", "default", "inherit", "initial", "unset", "revert", "revert-layer" -> true;
         default -> false;
      };
   }

   public Keyframes keyframes(String name) {
      return keyframes.get(name);
   }

   /**
    * The {@code @keyframes} / {@code @-webkit-keyframes} rule named {@code name} as seen from {@code tree}.
    * <p>
    * Keyframes of a scoped sheet are reachable only from the trees the sheet was scoped to.
    *
    * @param tree the tree the lookup comes from, or {@code null} for document-global
    * @return the resolved keyframes, or {@code null} when none is in range
    */
   public Keyframes keyframes(String name, Object tree) {
      if (tree == null) return keyframes.get(name);
      var own = treeKeyframes.get(tree);
      Keyframes found = own == null ? null : own.get(name);
      // Keyframes shared by a set of trees apply to every tree in the set. Later declaration wins.
      for (var e : sharedKeyframes.entrySet()) {
         if (!e.getKey().has(tree)) continue;
         var k = e.getValue().get(name);
         if (k != null) found = k;
      }
      return found;
   }

   private static final java.util.concurrent.atomic.AtomicInteger UA_PARSES =
         new java.util.concurrent.atomic.AtomicInteger();

   /**
    * Times a user-agent sheet was parsed in this process.
    *
    * @return the running total
    */
   public static int userAgentParses() {
      return UA_PARSES.get();
   }

   /** Parses {@code src}. {@code userAgent} sheets mark their rules as user-agent rules. */
   public static StyleSheet parse(String src, boolean userAgent) {
      return parse(src, userAgent, null, "");
   }

   /**
    * Whether the sheet being parsed on this thread is in quirks mode; read by {@link Decl#parse(String)}
    * and restored after each parse.
    */
   private static final ThreadLocal<Boolean> SHEET_QUIRKS = new ThreadLocal<>();

   /**
    * Parses {@code src} as an author sheet: nested imports resolve against {@code base} and load through
    * {@code imports}. No encoding is known for the root.
    */
   public static StyleSheet parse(String src, Imports imports, String base, Object origin, String media, boolean quirks) {
      return parse(src, imports, base, origin, media, quirks, null);
   }

   /**
    * Parses {@code src} as an author sheet: nested imports resolve against {@code base} and load through
    * {@code imports}. {@code encoding} is passed to the loader for the sheets this one imports.
    */
   public static StyleSheet parse(String src, Imports imports, String base, Object origin, String media, boolean quirks, String encoding) {
      var before = SHEET_QUIRKS.get();
      SHEET_QUIRKS.set(quirks);
      try {
         return parse(src, false, imports, base, origin, media, encoding);
      } finally {
         if (before == null) SHEET_QUIRKS.remove();
         else SHEET_QUIRKS.set(before);
      }
   }

   /** Parses {@code src}, loading nested imports through {@code imports} relative to {@code base}. */
   public static StyleSheet parse(String src, boolean userAgent, Imports imports, String base) {
      return parse(src, userAgent, imports, base, null);
   }

   /**
    * As {@link #parse(String, boolean, Imports, String)}, recording {@code origin} as the sheet's owner;
    * an {@code @scope} rule without a root selector needs one.
    */
   public static StyleSheet parse(String src, boolean userAgent, Imports imports, String base, Object origin) {
      return parse(src, userAgent, imports, base, origin, null);
   }

   /** As {@link #parse(String, boolean, Imports, String, Object)}, recording the sheet's {@code media} attribute. */
   public static StyleSheet parse(String src, boolean userAgent, Imports imports, String base, Object origin, String media) {
      return parse(src, userAgent, imports, base, origin, media, null);
   }

   private static StyleSheet parse(String src, boolean userAgent, Imports imports, String base, Object origin, String media, String encoding) {
      if (userAgent) UA_PARSES.incrementAndGet();
      var sheet = new StyleSheet();
      sheet.userAgent = userAgent;
      sheet.imports = imports;
      sheet.origin = origin;
      Media m = media == null || media.isBlank() ? null : Media.parse(media);
      sheet.addAll(CssSyntax.prepare(src),
            new Ctx(m, null, base, null, null, encoding));
      return sheet;
   }

   /**
    * @param root the tree the sheet belongs to
    * @return this sheet, where every rule and keyframes rule is confined to that tree
    * @see Selector#scoped
    */
   public StyleSheet scoped(Object root) {
      for (var rule : rules) rule.selector.scoped(root);
      if (!keyframes.isEmpty() && root instanceof Trees t) {
         sharedKeyframes.computeIfAbsent(t, k -> new java.util.HashMap<>()).putAll(keyframes);
         keyframes.clear();
      } else if (!keyframes.isEmpty()) {
         treeKeyframes.computeIfAbsent(root, k -> new java.util.HashMap<>()).putAll(keyframes);
         keyframes.clear();
      }
      return this;
   }

   /** Returns a sheet where {@code other}'s rules take precedence over this one's. */
   public StyleSheet with(StyleSheet other) {
      var out = new StyleSheet();
      for (var rule : rules) out.rules.add(rule);
      for (var rule : other.rules) {
         out.rules.add(new Rule(rule.selector, rule.declarations, rule.important, out.rules.size(),
               rule.media, rule.userAgent, rule.layer, rule.container));
      }
      out.replayLayers("", this);
      out.replayLayers("", other);
      // A later registration of the same name replaces an earlier one.
      out.registrations.putAll(registrations);
      out.registrations.putAll(other.registrations);
      out.nonInheriting = null;
      out.typed = null;
      out.fontFaces.addAll(fontFaces);
      out.fontFaces.addAll(other.fontFaces);
      out.fontFaceMedia.addAll(fontFaceMedia);
      out.fontFaceMedia.addAll(other.fontFaceMedia);
      out.counterStyles.putAll(counterStyles);
      out.viewTransitionRules.addAll(viewTransitionRules);
      out.viewTransitionRules.addAll(other.viewTransitionRules);
      for (StyleSheet e : List.of(this, other)) {
         for (var f : e.paletteValues.entrySet())
            out.paletteValues.computeIfAbsent(f.getKey(), k -> new java.util.HashMap<>()).putAll(f.getValue());
      }
      out.featureRules.addAll(featureRules);
      out.featureRules.addAll(other.featureRules);
      out.featureStale = !out.featureRules.isEmpty();
      // The later sheet's counter style is laid over the earlier one of the same name.
      for (var e : other.counterStyles.entrySet()) {
         out.counterStyles.put(e.getKey(), e.getValue().over(counterStyles.get(e.getKey())));
      }
      out.counterMedia.addAll(counterMedia);
      out.counterMedia.addAll(other.counterMedia);
      out.keyframes.putAll(keyframes);
      for (var e : other.keyframes.entrySet()) {
         out.keyframes.put(e.getKey(), e.getValue().over(keyframes.get(e.getKey())));
      }
      out.keyframeMedia.addAll(keyframeMedia);
      out.keyframeMedia.addAll(other.keyframeMedia);
      // Tree-keyed keyframes: a later declaration of the same name wins per tree.
      for (var t : java.util.List.of(this, other)) {
         for (var f : t.treeKeyframes.entrySet())
            out.treeKeyframes.computeIfAbsent(f.getKey(), k -> new java.util.HashMap<>()).putAll(f.getValue());
         for (var f : t.sharedKeyframes.entrySet())
            out.sharedKeyframes.computeIfAbsent(f.getKey(), k -> new java.util.HashMap<>()).putAll(f.getValue());
      }
      out.positionTries.putAll(positionTries);
      // Page rules follow source order, so `other` appends after `this`.
      out.pageRules.addAll(pageRules);
      for (var r : other.pageRules)
         out.pageRules.add(new PageRule(r.selector(), r.declarations(), r.boxes(), r.media(), out.pageRules.size(), r.layer()));
      out.positionTries.putAll(other.positionTries);
      out.diagnostics.addAll(diagnostics);
      out.diagnostics.addAll(other.diagnostics);
      out.containerUnits = containerUnits || other.containerUnits;
      out.anchorUse = anchorUse || other.anchorUse;
      return out;
   }

   /**
    * A signature of which of the sheet's media conditions hold at a device state.
    *
    * @param state the device state
    * @param units the context for the length units
    */
   public String mediaKey(Media.State state, UnitContext units) {
      var key = new StringBuilder();
      for (var rule : rules) {
         if (rule.media != null) key.append(rule.media.matches(state, units) ? '1' : '0');
      }
      for (var m : keyframeMedia) key.append(m.matches(state, units) ? '1' : '0');
      for (var m : counterMedia) key.append(m.matches(state, units) ? '1' : '0');
      for (var m : fontFaceMedia) key.append(m.matches(state, units) ? '1' : '0');
      return key.toString();
   }

   private Imports imports;

   private Object origin;

   private boolean containerUnits;

   private boolean anchorUse;

   private boolean userAgent;

   private void addAll(String css, Ctx ctx) {
      int pos = 0;
      int len = css.length();
      int counted = 0;
      int lines = 1;
      while (pos < len) {
         while (pos < len && Character.isWhitespace(css.charAt(pos))) pos++;
         if (pos >= len) break;
         // Lines are counted incrementally so every diagnostic can name one.
         while (counted < pos) if (css.charAt(counted++) == '\n') lines++;
         int line = lines;
         if (SheetScan.atStart(css, pos)) {
            int end = preludeEnd(css, pos);
            String text = css.substring(pos, end).trim();
            var name = SheetScan.atName(text);
            var args = text.substring(name.length()).trim();
            if (end >= len || css.charAt(end) == ';') {
               pos = end + 1;
               statement(name, args, line, ctx);
               continue;
            }
            int close = matching(css, end);
            var body = css.substring(end + 1, close);
            pos = close + 1;
            var wasOpen = importsOpen;
            importsOpen = false;
            switch (name) {
               case "@font-face" -> fontFace(body, ctx.base, ctx.media);
               case "@font-feature-values" -> {
                  featureRules.add(new String[] { ctx.layer == null ? "" : ctx.layer, args, body });
                  featureStale = true;
               }
               case "@font-palette-values" -> paletteValuesRule(args, body);
               case "@media" -> addAll(body, ctx.withMedia(Media.parse(args).within(ctx.media)));
               case "@supports" -> {if (Selector.withNamespaces(sheetNamespaces(), () -> Supports.eval(args))) addAll(body, ctx);
               }
               case "@layer" -> { importsOpen = false; addAll(body, ctx.withLayer(layerName(ctx.layer, args, line, true))); }
               case "@container" -> addAll(body, ctx.withContainer(args));
               case "@scope" -> scopeRule(args, body, ctx, line);
               case "@property" -> property(args, body, line);
               case "@counter-style" -> {
                  String cname = args.trim();
                  var cs = CounterStyle.validName(cname) ? CounterStyle.parse(body) : null;
                  if (cs == null) {
                     diagnostics.add("line " + line + ": dropped @counter-style " + cname);
                  } else {
                     if (ctx.media != null) { counterMedia.add(ctx.media); cs = cs.under(ctx.media, counterStyles.get(cname)); }
                     counterStyles.put(cname, cs);
                  }
               }
               case "@view-transition" -> viewTransitionRule(body, ctx, line);
               case "@page" -> pageRule(args, body, ctx, line);
               case "@position-try" -> {
                  var decls = new LinkedHashMap<String, String>();
                  for (String part : splitTop(body, ';')) {
                     var d = Decl.parse(part);
                     if (d == null) continue;
                     // inset and margin with one to four values are kept as one value per edge; everything
                     // else is kept as written.
                     if ((d.prop().equals("inset") || d.prop().equals("margin"))) {
                        var w = SheetScan.wordsTop(d.value().trim()).toArray(new String[0]);
                        if (w.length >= 1 && w.length <= 4) {
                           var side = new String[] { w[0], w.length > 1 ? w[1] : w[0], w.length > 2 ? w[2] : w[0], w.length > 3 ? w[3] : (w.length > 1 ? w[1] : w[0]) };
                           String[] names = { "top", "right", "bottom", "left" };
                           for (int i = 0; i < 4; i++) decls.put(d.prop().equals("inset") ? names[i] : "margin-" + names[i], side[i]);
                           continue;
                        }
                     }
                     decls.put(d.prop(), d.value());
                  }
                  positionTries.put(args.trim(), decls);
               }
               case "@keyframes", "@-webkit-keyframes" -> {
                  if (!containerUnits) containerUnits = SheetScan.containerUnits(body);
                  String kname = SheetScan.unquoted(args);
                  // A quoted name may be a reserved word; only the unquoted written name is checked.
                  String shown = args.trim();
                  boolean quoted = !shown.isEmpty() && (shown.charAt(0) == '"' || shown.charAt(0) == '\'');
                  if (!kname.isEmpty() && (quoted || !reservedKeyframesName(shown))) {
                     var kf = Keyframes.parse(body);
                     // A block under a media query is combined with the earlier one under its condition.
                     if (ctx.media != null) {
                        keyframeMedia.add(ctx.media);
                        kf = kf.under(ctx.media, keyframes.get(kname));
                     }
                     keyframes.put(kname, kf);
                  }
               }
               default -> {
                  importsOpen = wasOpen;
                  diagnostics.add("line " + line + ": " + name + " is not supported, skipped");
               }
            }
         } else if (css.startsWith("<!--", pos)) {
            // CDO and CDC tokens are skipped where rules may appear.
            pos += 4;
         } else if (css.startsWith("-->", pos)) {
            pos += 3;
         } else {
            int open = CssSyntax.find(css, pos, "{");
            if (open >= css.length()) {
               diagnostics.add("line " + line + ": dropped rule '" + css.substring(pos).trim() + "': no block");
               break;
            }
            String prelude = css.substring(pos, open).trim();
            int close = matching(css, open);
            String body = css.substring(open + 1, close);
            pos = close + 1;
            styleBlock(ctx.scope != null ? prelude.replace("&", ":where(:scope)") : prelude, body, ctx, line);
         }
      }
   }

   /**
    * {@code @scope [(root)] [to (limit)]}: parses the root and limit selectors and parses the block's
    * rules inside that scope.
    */
   private void scopeRule(String args, String body, Ctx ctx, int line) {
      List<Selector> roots = null;
      List<Selector> limits = List.of();
      try {
         String rest = args.trim();
         // The scope's own selectors resolve namespace prefixes declared above it.
         var ns = namespaces.isEmpty() && defaultNamespace == null ? null
               : new Selector.Namespaces(namespaces, defaultNamespace);
         if (rest.startsWith("(")) {
            int close = closing(rest, 0);
            roots = Selector.parseList(rest.substring(1, close), ns);
            rest = rest.substring(close + 1).trim();
         }
         if (!rest.isEmpty()) {
            if (!rest.regionMatches(true, 0, "to", 0, 2) || !rest.substring(2).trim().startsWith("(")) {
               throw new IllegalArgumentException("bad prelude");
            }
            rest = rest.substring(2).trim();
            int close = closing(rest, 0);
            limits = Selector.parseList(rest.substring(1, close), ns);
            if (!rest.substring(close + 1).isBlank()) throw new IllegalArgumentException("bad prelude");
         }
      } catch (IllegalArgumentException e) {
         diagnostics.add("line " + line + ": dropped @scope " + args + ": " + e.getMessage());
         return;
      }
      // Without a root selector the scope rests on the sheet's owner; a sheet with none cannot be scoped.
      if (roots == null && origin == null) {
         diagnostics.add("line " + line + ": @scope with no root needs a style element, skipped");
         return;
      }
      addAll(body, ctx.withScope(new Selector.ScopeSpec(roots, limits, origin)));
   }

   /** Executes a statement at-rule, one ended by {@code ;} rather than a block. */
   private void statement(String name, String args, int line, Ctx ctx) {
      switch (name) {
         case "@charset" -> {
            // Ignored here.
         }
         case "@import" -> importRule(args, line, ctx);
         case "@layer" -> {
            for (String part : splitTop(args, ',')) {
               layerName(ctx.layer, part.trim(), line, false);
            }
         }
         case "@namespace" -> namespaceRule(args, line, ctx);
         default -> diagnostics.add("line " + line + ": " + name + " is not supported, skipped");
      }
   }

   private String layerName(String parent, String name, int line, boolean block) {
      String local;
      if (name.isEmpty()) {
         // A statement without a name declares nothing; an anonymous block draws a name no source text
         // can collide with.
         if (!block) {
            diagnostics.add("line " + line + ": @layer needs a name, skipped");
            return parent;
         }
         local = "~" + ANON.incrementAndGet();
      } else if (!SheetScan.layerName(name)) {
         diagnostics.add("line " + line + ": bad layer name '" + name + "', skipped");
         return parent;
      } else {
         local = name;
      }
      String full = parent == null ? local : parent + "." + local;
      registerLayer(full);
      return full;
   }

   private void namespaceRule(String args, int line, Ctx ctx) {
      if (!importsOpen || importSeen || ctx.layer != null) {
         diagnostics.add("line " + line + ": @namespace after a rule or @import is ignored");
         return;
      }
      // `@namespace [prefix] url-or-string`; without a prefix it sets the default namespace.
      String prefix = null;
      String rest = args.trim();
      int idEnd = SheetScan.identEnd(rest, 0);
      if (idEnd > 0 && !rest.regionMatches(true, 0, "url(", 0, 4)
         && (idEnd >= rest.length() || rest.charAt(idEnd) != '(')) {
         prefix = unescape(rest.substring(0, idEnd));
         rest = rest.substring(idEnd).trim();
      }
      String fn = SheetScan.escapedFunction(rest);
      if (fn != null) rest = unescape(fn) + rest.substring(fn.length());
      var m = SheetScan.url(rest);
      if (m == null || m.end() != rest.length()) {
         diagnostics.add("line " + line + ": bad @namespace, skipped");
         return;
      }
      String uri = m.value().trim();
      namespaceSeen = true;
      if (prefix == null) defaultNamespace = uri; else namespaces.put(prefix, uri);
   }

   /** The namespace table predicates may read. Returns {@code null} when none is declared. */
   private Selector.Namespaces sheetNamespaces() {
      return namespaces.isEmpty() && defaultNamespace == null ? null : new Selector.Namespaces(namespaces, defaultNamespace);
   }

   private void importRule(String args, int line, Ctx ctx) {
      if (!importsOpen) {
         diagnostics.add("line " + line + ": @import after other rules is ignored");
         return;
      }
      if (namespaceSeen) {
         diagnostics.add("line " + line + ": @import after @namespace is ignored");
         return;
      }
      importSeen = true;
      var m = SheetScan.url(args);
      if (m == null) {
         diagnostics.add("line " + line + ": bad @import, skipped");
         return;
      }
      String url = m.value().trim();
      // Escapes in an unquoted url are resolved.
      if (m.bare() && url.indexOf('\\') >= 0) url = unescape(url);
      String rest = args.substring(m.end()).trim();
      // `layer` puts the imported rules in a layer nested in the current one.
      String layer = ctx.layer;
      var lm = SheetScan.importLayer(rest);
      if (lm != null) {
         layer = layerName(ctx.layer, lm.name() == null ? "" : lm.name().trim(), line, true);
         rest = rest.substring(lm.end()).trim();
      }
      // A `supports(...)` condition that does not hold skips the import.
      int open = SheetScan.supportsOpen(rest);
      if (open >= 0) {
         int close = closing(rest, open);
         if (!Supports.evalImport(rest.substring(open + 1, close))) return;
         rest = rest.substring(close + 1).trim();
      }
      // What remains is a media query list, combined with the enclosing condition.
      Media media = rest.isEmpty() ? ctx.media : Media.parse(rest).within(ctx.media);
      if (imports != null) imports.requests++;
      if (imports == null) {
         diagnostics.add("line " + line + ": @import " + url + " has no source to load from, skipped");
         return;
      }
      String path = resolve(ctx.base, url);
      if (imports.open.contains(path)) {
         diagnostics.add("line " + line + ": @import " + url + " is a cycle, skipped");
         return;
      }
      if (!imports.seen.add(path)) {
         diagnostics.add("line " + line + ": @import " + url + " was already loaded, skipped");
         return;
      }
      Charsets.Decoded text;
      try {
         text = imports.loader.read(path, ctx.encoding);
      } catch (java.io.IOException | RuntimeException e) {
         diagnostics.add("line " + line + ": @import " + url + " could not be read: " + e.getMessage());
         return;
      }
      // The imported sheet starts with its own @import / @namespace state, restored afterwards.
      boolean savedOpen = importsOpen, savedSeen = importSeen, savedNsSeen = namespaceSeen;
      var savedNs = new java.util.HashMap<>(namespaces);
      String savedDefault = defaultNamespace;
      imports.open.add(path);
      importsOpen = true; importSeen = false; namespaceSeen = false; namespaces.clear(); defaultNamespace = null;
      try {
         addAll(CssSyntax.prepare(text.text()),
               new Ctx(media, layer, path, ctx.container, ctx.scope, text.encoding()));
      } finally {
         importSeen = savedSeen; namespaceSeen = savedNsSeen; namespaces.clear(); namespaces.putAll(savedNs); defaultNamespace = savedDefault;
         imports.open.remove(path);
         importsOpen = savedOpen;
      }
   }

   /** Index of the {@code )} matching the {@code (} at {@code open}, or the last index when there is none. */
   private static int closing(String s, int open) {
      int depth = 0;
      for (int i = open; i < s.length(); i++) {
         if (s.charAt(i) == '(') depth++;
         else if (s.charAt(i) == ')' && --depth == 0) return i;
      }
      return s.length() - 1;
   }

   /**
    * Binds the {@code attr()} references in {@code d} to the sheet's namespaces. A declaration with no
    * {@code attr()} is returned unchanged.
    */
   private Decl bindAttr(Decl d) {
      if (d.value().toLowerCase().indexOf("attr(") < 0) return d;
      var out = Attrs.bind(d.value(), namespaces);
      return out.equals(d.value()) ? d : new Decl(d.prop(), out, d.important());
   }

   /**
    * Resolves the {@code url()} references in {@code d} against the sheet's own location. Empty
    * references, fragments, and references that resolve to themselves are left as written.
    */
   static Decl rebase(Decl d, String base) {
      if (base.indexOf('/') < 0 || d.value().toLowerCase().indexOf("url(") < 0) return d;
      var out = SheetScan.rebaseUrls(d.value(), u -> {
         if (u.isEmpty() || u.startsWith("#")) return null;
         String r = resolve(base, u);
         return r.equals(u) ? null : r;
      });
      return out.equals(d.value()) ? d : new Decl(d.prop(), out, d.important());
   }

   /**
    * Resolves {@code url} against {@code base}. A base with a scheme resolves through {@code Urls}; otherwise
    * a relative reference is joined to the base's folder. Against a data URL the reference stands alone.
    *
    * @param base the sheet's own location
    * @param url the reference to resolve
    * @return the resolved locator
    */
   static String resolve(String base, String url) {
      if (base.regionMatches(true, 0, "data:", 0, 5)) return url;
      if (dev.calbevel.armaweave.load.Urls.scheme(base) != null) {
         var to = dev.calbevel.armaweave.load.Urls.resolve(base, url);
         return to != null ? to : url;
      }
      // Rooted and absolute references, and a base without a folder, leave the reference as it is.
      if (url.startsWith("/") || url.contains(":") || base.indexOf('/') < 0) return url;
      return base.substring(0, base.lastIndexOf('/') + 1) + url;
   }

   /** Registers a custom property from an {@code @property} rule, or notes why it was dropped. */
   private void property(String name, String body, int line) {
      var read = readProperty(name, body);
      if (read instanceof Registration r) {
         registrations.put(name, r);
         nonInheriting = null;
         typed = null;
      } else {
         diagnostics.add("line " + line + ": dropped @property " + name + ": " + read);
      }
   }

   /**
    * Reads a {@code @property} body into a registration, or names why the declaration is dropped.
    *
    * @param name the property being declared
    * @param body the at-rule body
    * @return the registration, or the reason
    */
   public static Object readProperty(String name, String body) {
      String syntax = null;
      String initial = null;
      Boolean inherits = null;
      for (String part : splitTop(body, ';')) {
         var d = Decl.parse(part);
         if (d == null) continue;
         switch (d.prop()) {
            case "syntax" -> syntax = quotedString(d.value());
            case "inherits" -> inherits = d.value().equalsIgnoreCase("true") ? Boolean.TRUE
                  : d.value().equalsIgnoreCase("false") ? Boolean.FALSE : null;
            case "initial-value" -> initial = d.value();
            default -> {}
         }
      }
      String problem = inherits == null ? "inherits must be true or false"
            : Syntax.problem(name, syntax, initial);
      return problem != null ? problem : new Registration(syntax, inherits, initial);
   }

   /** @return the content of a CSS string literal, or {@code null} when the value is not one */
   private static String quotedString(String v) {
      String t = v.trim();
      char q = t.isEmpty() ? 0 : t.charAt(0);
      if (q != '"' && q != '\'' || t.length() < 2 || t.charAt(t.length() - 1) != q
            || t.indexOf(q, 1) != t.length() - 1) return null;
      return t.substring(1, t.length() - 1);
   }

   private void styleBlock(String prelude, String body, Ctx ctx, int line) {
      List<Selector> selectors;
      try {
         // Namespace prefixes resolve through the sheet's @namespace table.
         selectors = Selector.parseList(prelude,
               namespaces.isEmpty() && defaultNamespace == null ? null
                     : new Selector.Namespaces(namespaces, defaultNamespace));
      } catch (IllegalArgumentException e) {
         diagnostics.add("line " + line + ": dropped rule '" + prelude + "': " + e.getMessage());
         return;
      }
      importsOpen = false;
      Map<String, String> normal = new LinkedHashMap<>();
      Map<String, String> important = new LinkedHashMap<>();
      // Nested rule blocks, parsed after the parent's own rules.
      List<String[]> nested = new ArrayList<>();
      int pos = 0;
      int len = body.length();
      while (pos < len) {
         int end = itemEnd(body, pos);
         String item = body.substring(pos, end).trim();
         // A declaration whose value opens a block runs on to the end of that block.
         if (end < len && body.charAt(end) == '{' && SheetScan.declarationHead(item)) {
            end = itemEnd(body, matching(body, end) + 1);
            item = body.substring(pos, end).trim();
         }
         if (end < len && body.charAt(end) == '{') {
            int close = matching(body, end);
            nested.add(new String[] { item, body.substring(end + 1, close) });
            pos = close + 1;
         } else {
            pos = end + 1;
            var decl = Decl.parse(item);
            if (decl != null) decl = rebase(decl, ctx.base);
            if (decl != null) decl = bindAttr(decl);
            if (decl != null) decl.store(decl.important ? important : normal, diagnostics, line);
         }
      }
      if (!containerUnits) containerUnits = SheetScan.containerUnits(body);
      if (!anchorUse) anchorUse = anchorUse(body);
      for (var selector : selectors) {
         deps = null;
         // A selector that can never match adds no rule.
         if (selector.matchesNothing()) continue;
         // User-agent rules apply in every tree.
         if (userAgent) selector.inAnyTree();
         // Rules inside @scope are confined to it.
         if (ctx.scope != null) selector.inScope(ctx.scope);
         rules.add(new Rule(selector, normal, important, rules.size(), ctx.media, userAgent, ctx.layer, ctx.container));
      }
      for (var n : nested) {
         String head = n[0];
         if (head.startsWith("@")) {
            // Conditional group rules nested in a style rule apply to the enclosing selector.
            String name = SheetScan.atName(head);
            String args = head.substring(name.length()).trim();
            switch (name) {
               case "@media" -> styleBlock(prelude, n[1], ctx.withMedia(Media.parse(args).within(ctx.media)), line);
               case "@supports" -> {if (Selector.withNamespaces(sheetNamespaces(), () -> Supports.eval(args))) styleBlock(prelude, n[1], ctx, line);
               }
               case "@layer" -> styleBlock(prelude, n[1], ctx.withLayer(layerName(ctx.layer, args, line, true)), line);
               case "@container" -> styleBlock(prelude, n[1], ctx.withContainer(args), line);
               // A nested @scope reads `&` as the enclosing selector.
               case "@scope" -> scopeRule(args.replace("&",
                       ":is(" + prelude + ")"), n[1], ctx, line);
               default -> { diagnostics.add(
                     "line " + line + ": " + name + " inside a rule is not supported, skipped"); }
            }
         } else {
            styleBlock(nestSelector(prelude, head), n[1], ctx, line);
         }
      }
   }

   /** Offset ending the next declaration or rule from {@code from}. */
   private static int itemEnd(String s, int from) {
      return CssSyntax.find(s, from, ";{");
   }

   /**
    * CSS Nesting: resolves a nested selector list against its parent. Fragments carrying {@code &} have it
    * replaced by {@code :is(parent)}; the rest become descendants of it.
    */
   static String nestSelector(String parent, String nested) {
      String is = ":is(" + parent + ")";
      List<String> out = new ArrayList<>();
      for (String part : splitTop(nested, ',')) {
         String p = part.trim();
         out.add(p.indexOf('&') >= 0 ? p.replace("&", is) : is + " " + p);
      }
      return String.join(", ", out);
   }

   /** End of a prelude: the first {@code ;} or {@code {} found by {@link CssSyntax#find}. */
   private static int preludeEnd(String css, int from) {
      return CssSyntax.find(css, from, ";{");
   }

   /**
    * One declaration: the property, the value without its {@code !important}, and whether it had one.
    */
   record Decl(String prop, String value, boolean important) {

      /** Maps the legacy {@code -webkit-mask-composite} keywords onto the standard ones. */
      private static String legacyComposite(String value) {
         var out = new StringBuilder();
         for (String w : CssWords.splitChar(value, ',')) {
            String t = w.trim().toLowerCase();
            String mapped = switch (t) {
               case "source-over" -> "add";
               case "source-out" -> "subtract";
               case "source-in" -> "intersect";
               case "xor" -> "exclude";
               default -> w.trim();
            };
            if (out.length() > 0) out.append(", ");
            out.append(mapped);
         }
         return out.toString();
      }

      /**
       * Parses one declaration, in quirks mode when the sheet being parsed on this thread is.
       *
       * @param text one declaration's text
       * @return the declaration, or {@code null} when the text has no property
       */
      static Decl parse(String text) {
         return parse(text, Boolean.TRUE.equals(SHEET_QUIRKS.get()));
      }

      /**
       * @param quirks whether quirks-mode value rewrites apply
       * @return the parsed declaration, or {@code null} when the text has no property
       */
      static Decl parse(String text, boolean quirks) {
         int colon = text.indexOf(':');
         if (colon <= 0) return null;
         String prop = text.substring(0, colon).trim();
         if (prop.isEmpty()) return null;
         // Standard property names are case-insensitive; a custom property's name is normalised by Vars.
         if (!prop.startsWith("--")) prop = prop.toLowerCase();
         else prop = Vars.name(prop);
         String value = text.substring(colon + 1).trim();
         // Aliased names map to their standard name.
         String standard = Properties.canonical(prop);
         if (!standard.equals(prop)) {
            if (prop.equals("-webkit-mask-composite")) value = legacyComposite(value);
            prop = standard;
         }
         // Legacy -webkit- names in transition lists are rewritten.
         if ((prop.equals("transition-property") || prop.equals("transition")) && value.contains("-webkit-"))
            value = SheetScan.legacyNames(value);
         // Function names are lowercased in values that may hold a var() reference.
         if ((value.length() > 3 && value.regionMatches(true, 0, "var(", 0, 4)) || Vars.hasRef(value.toLowerCase())) value = SheetScan.lowerCalls(value);
         int bang = value.indexOf('!') < 0 ? -1 : SheetScan.important(value);
         boolean important = bang >= 0;
         if (important) value = value.substring(0, bang).trim();
         // Quirks-mode sheets get the quirky value rewrites.
         if (quirks && !value.isEmpty() && !Vars.hasRef(value)) value = QuirkyValues.rewrite(prop, value);
         return new Decl(prop, value, important);
      }

      /**
       * Stores the declaration, validating standard values and expanding shorthands into their longhands.
       * Custom properties and values with {@code var()} or {@code attr()} are stored as written.
       *
       * @return whether anything was stored
       */
      boolean store(Map<String, String> out, List<String> diagnostics, int line) {
         String problem = null;
         if (prop.equals("--")) {
            problem = "reserved name";
         } else if (prop.startsWith("--")) {
            if (Vars.wellFormed(value)) {
               out.put(prop, value);
               return true;
            }
            problem = "invalid custom property value";
         } else if (Vars.hasRef(value.toLowerCase()) && !Vars.wellFormed(value)) {
            problem = "invalid var() or env() syntax";
         }
         if (problem != null) {
            if (diagnostics != null) diagnostics.add("line " + line + ": dropped declaration '" + prop + "': "
                  + problem);
            return false;
         }
         var row = Properties.get(prop);
         String lower = value.toLowerCase();
         if (row == null) {
            problem = "unknown property";
         } else if (Values.GLOBAL.contains(lower)) {
            // A global keyword applies to every longhand of a shorthand.
            if (row.shorthand()) {
               for (String longhand : row.longhands()) out.put(longhand, lower);
            } else {
               out.put(prop, lower);
            }
         } else if (!Vars.hasRef(lower) && (!lower.contains("attr(") || prop.equals("content")) || prop.equals("all")) {
            if (prop.equals("all")) problem = "invalid value";
            else if (row.shorthand()) problem = expand(row, out);
            else {
               // -webkit-line-clamp is stored as line-clamp with its value marked by the prefix.
               String v = Properties.validate(prop, value);
               if (v == null) problem = "invalid value";
               else out.put(prop.equals("-webkit-line-clamp") ? "line-clamp" : prop,
                     prop.equals("-webkit-line-clamp") ? "-webkit-" + v : v);
            }
         } else {
            // A value with var() or attr() is resolved later.
            out.put(prop, value);
         }
         if (problem != null && diagnostics != null) diagnostics.add("line " + line + ": dropped declaration '" + prop + ": "
               + value + "': " + problem);
         return problem == null;
      }

      /** Expands a shorthand into longhand entries; returns the failure reason, or {@code null}. */
      private String expand(Property row, Map<String, String> out) {
         Map<String, String> parts = new LinkedHashMap<>();
         try {
            // For radius shorthands only the part before a top-level '/' is counted.
            int cut = (prop.endsWith("-radius") || prop.startsWith("corner")) ? Shorthands.topSlash(value) : -1;
            String counted = cut >= 0 ? value.substring(0, cut) : value;
            int words = Shorthands.words(counted).size();
            // A four-longhand shorthand takes at most four values; grid-area is exempt.
            if (words > 4 && row.longhands().size() == 4 && !prop.equals("grid-area")) return "too many values";
            Shorthands.expand(prop, value, parts);
         } catch (RuntimeException e) {
            return "invalid value";
         }
         // Every component is validated before any is stored; logical shorthands mark their values.
         var checked = new LinkedHashMap<String, String>();
         for (var e : parts.entrySet()) {
            String v = Properties.validate(e.getKey(), e.getValue());
            if (v == null) return "invalid value";
            checked.put(e.getKey(), Shorthands.logicalProp(prop) ? (Shorthands.LOGICAL_MARK + v) : v);
         }
         out.putAll(checked);
         return null;
      }
   }

   /** Reads one {@code @font-face} body into a {@link FontFaceRule}. */
   private void fontFace(String body, String base, Media media) {
      String family = "";
      boolean named = false;
      List<String> sources = List.of();
      // -1 means font-weight:auto: the face carries no weight.
      int weight = -1;
      int weightMax = -1;
      boolean italic = false;
      // NaN means the axis is unset.
      float stretchMin = Float.NaN;
      float stretchMax = Float.NaN;
      float slantMin = Float.NaN;
      float slantMax = Float.NaN;
      Map<String, Float> settings = Map.of();
      float[] adjust = { 1f, Float.NaN, Float.NaN, Float.NaN };
      int[] ranges = null;
      String features = "";
      String display = "auto";
      for (String decl : splitTop(body, ';')) {
         int colon = decl.indexOf(':');
         if (colon < 0) continue;
         String prop = decl.substring(0, colon).trim().toLowerCase();
         String value = decl.substring(colon + 1).trim();
         switch (prop) {
            case "font-family" -> { family = FamilyName.name(value); named = !family.isEmpty() || value.trim().equals("\"\"") || value.trim().equals("''"); }
            case "font-display" -> display = fontDisplay(value);
            case "unicode-range" -> ranges = unicodeRanges(value);
            // URLs resolve against the sheet's base.
            case "src" -> sources = fontSources(value).stream()
                  // A local() name is not a location and is not resolved.
                  .map(u -> u.startsWith(LOCAL) ? u : resolve(base, u)).toList();
            case "font-weight" -> {
               // One or two weights; two form a range.
               String[] range = CssWords.splitSpaces(value.trim());
               if (range[0].equalsIgnoreCase("auto")) {
                  weight = -1; weightMax = -1;
               } else {
                  weight = range.length > 1 ? Math.min(weight(range[0]), weight(range[1])) : weight(range[0]);
                  weightMax = range.length > 1 ? Math.max(weight(range[0]), weight(range[1])) : weight;
               }
            }
            case "font-stretch", "font-width" -> {
               // Synonyms: one or two widths form a range; auto leaves the axis unset.
               String[] w = CssWords.splitSpaces(value.trim());
               stretchMin = stretchMax = w[0].equalsIgnoreCase("auto") ? Float.NaN : AxisRequest.stretchPercent(w[0]);
               if (w.length > 1) stretchMax = AxisRequest.stretchPercent(w[1]);
               if (stretchMax < stretchMin) { float t = stretchMin; stretchMin = stretchMax; stretchMax = t; }
            }
            case "font-style" -> {
               // normal | italic | oblique with up to two angles; auto leaves the slant unset.
               String[] w = CssWords.splitSpaces(value.trim().toLowerCase());
               italic = w[0].equals("italic") || w[0].equals("left") || w[0].equals("right") || w[0].equals("oblique");
               slantMin = slantMax = w[0].equals("auto") ? Float.NaN : 0f;
               if (w[0].equals("auto")) italic = false;
               if (w[0].equals("oblique")) {
                  // Defaults to 14 degrees; a reversed range is swapped.
                  slantMax = slantMin = 14;
                  if (w.length > 1) slantMin = slantMax = degrees(w[1]);
                  if (w.length > 2) slantMax = degrees(w[2]);
                  if (slantMax < slantMin) { float t = slantMin; slantMin = slantMax; slantMax = t; }
               }
            }
            case "size-adjust" -> adjust[0] = percent(value, 1f);
            case "ascent-override" -> adjust[1] = percent(value, Float.NaN);
            case "descent-override" -> adjust[2] = percent(value, Float.NaN);
            case "line-gap-override" -> adjust[3] = percent(value, Float.NaN);
            case "font-feature-settings" -> {
               try {
                  var fb = new Features.Builder();
                  Features.settings(value, fb);
                  features = fb.build().text();
               } catch (IllegalArgumentException ignored) {
                  // A malformed value leaves the features as they were.
               }
            }
            case "font-variation-settings" -> {
               var parsed = AxisRequest.parseSettings(value);
               if (parsed != null) settings = parsed;   // a bad value leaves the previous settings
            }
            default -> { }
         }
      }
      // A face needs a family and at least one usable source.
      if (named && !sources.isEmpty()) {
         fontFaces.add(new FontFaceRule(family, sources.get(0), weight, weightMax, italic,
               sources.subList(1, sources.size()), stretchMin, stretchMax, slantMin, slantMax, settings, adjust,
               ranges, features, display, media));
         // The condition is recorded so the media key accounts for it.
         if (media != null) fontFaceMedia.add(media);
      }
   }

   /** A CSS percent literal as a non-negative ratio, or {@code fallback} when it is not one. */
   private static float percent(String v, float fallback) {
      String t = v.trim();
      if (t.endsWith("%") && Numbers.isNumber(t.substring(0, t.length() - 1))) {
         float f = Float.parseFloat(t.substring(0, t.length() - 1)) / 100f;
         return f >= 0 ? f : fallback;
      }
      return fallback;
   }

   /**
    * The flat pair list {@code [start, end, ...]} a {@code unicode-range} descriptor encodes, or {@code
    * null} when any range is invalid, inverted, or beyond U+10FFFF.
    */
   static int[] unicodeRanges(String value) {
      List<Integer> out = new ArrayList<>();
      for (String item : CssWords.splitChar(value, ',')) {
         var range = SheetScan.unicodeRange(item.trim());
         if (range == null || range[1] < range[0] || range[1] > 0x10FFFF) return null;
         out.add(range[0]);
         out.add(range[1]);
      }
      return out.stream().mapToInt(Integer::intValue).toArray();
   }

   /**
    * The face's display policy: {@code auto}, {@code block}, {@code swap}, {@code fallback}, or {@code
    * optional}, and {@code auto} for anything else.
    */
   static String fontDisplay(String value) {
      String t = value.trim().toLowerCase();
      return switch (t) {
         case "auto", "block", "swap", "fallback", "optional" -> t;
         default -> "auto";
      };
   }

   /** A CSS {@code <angle>} in degrees; unparsable falls to 14, clamped to +/-90. */
   private static float degrees(String v) {
      double deg = Values.degrees(v);
      return Double.isNaN(deg) ? 14f : (float) Math.max(-90, Math.min(90, deg));
   }

   /** Maps a {@code font-weight} keyword or number onto a numeric weight, 400 when unreadable. */
   private static int weight(String value) {
      String first = CssWords.splitSpaces(value)[0];
      return switch (first) {
         case "bold", "bolder" -> 700;
         case "lighter" -> 300;
         default -> Numbers.intOr(first, 400);
      };
   }

   private static int matching(String css, int open) {
      return CssSyntax.blockEnd(css, open);
   }

   public static List<String> splitTop(String s, char sep) {
      List<String> out = new ArrayList<>();
      int start = 0;
      int i = 0;
      while (i < s.length()) {
         if (s.charAt(i) == sep) {
            out.add(s.substring(start, i));
            start = ++i;
            continue;
         }
         // Strings, comments and brackets are skipped whole, so a separator inside them does not split.
         i = CssSyntax.skip(s, i);
      }
      if (start < s.length()) out.add(s.substring(start));
      // Blank parts are dropped.
      out.removeIf(part -> part.isBlank());
      return out;
   }
}
