/*
 * Keeps parsed style sheets across re-renders, keyed by the identity of their element or key,
 * together with the chain of composites built from the last pass's parts. A Pass reuses an entry
 * only when text, owner, media, quirks, scope and base all match, and finish replaces the cache
 * with just the entries this pass used. Composition keeps the longest prefix of parts identical to
 * last time and rebuilds only from the first changed part onward. Shared fields are guarded by the
 * instance monitor, while parsing runs outside it.
 */
package dev.calbevel.armaweave;

import dev.calbevel.armaweave.css.StyleSheet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/** Reused parsed stylesheets across re-renders, keyed by node identity. */
final class StyleCache {
  private record Entry(String css, Object owner, String media, boolean quirks,
      Object scope, String base, StyleSheet sheet) {}

  /**
   * Replaced wholesale by each finish, so entries for elements not seen in the latest pass drop
   * out.
   */
  private Map<Object, Entry> parsed = new IdentityHashMap<>();
  private StyleSheet composedBase;
  // The parts the last compose was built from, and the cumulative composites
  // built on them; an edit recomposes only from its own part down.
  private List<StyleSheet> lastParts = List.of();
  private List<StyleSheet> lastComposed = List.of();

  // The last UA compositions, by identity.
  private StyleSheet uaBase;
  private StyleSheet scriptingBase;

  // Stylesheet and import reads shared by the passes.
  private final SheetLoads loads = new SheetLoads();

  SheetLoads loads() {
    return loads;
  }

  /** The UA sheet, with noscript hidden when scripting is on. */
  synchronized StyleSheet base(boolean scripting) {
    StyleSheet ua = UserAgent.sheet();
    if (!scripting) return ua;
    // The scripting variant is rebuilt whenever UserAgent.sheet returns a different instance than
    // the one it was built from.
    if (uaBase != ua || scriptingBase == null) {
      uaBase = ua;
      scriptingBase = ua.with(StyleSheet.parse("noscript { display: none !important }", true));
    }
    return scriptingBase;
  }

  /** A parse session; {@link Pass#add} as the walk goes, then {@link Pass#finish} to compose. */
  Pass begin(StyleSheet.Imports imports) {
    return new Pass(imports);
  }

  final class Pass {
    private final StyleSheet.Imports imports;
    private final Map<Object, Entry> used = new IdentityHashMap<>();
    private final List<StyleSheet> parts = new ArrayList<>();

    private Pass(StyleSheet.Imports imports) {
      this.imports = imports;
    }

    /** Adds an already parsed sheet as a part. */
    void add(StyleSheet sheet) {
      parts.add(sheet);
    }

    void add(Object el, String css, String base, Object owner, String media,
        boolean quirks, Object scope, Supplier<StyleSheet> parse) {
      Entry e;
      synchronized (StyleCache.this) {
        e = StyleCache.this.parsed.get(el);
      }
      // Owner and scope are compared by identity, while css and base are compared by equals.
      if (e != null && e.css.equals(css) && e.owner == owner
          && Objects.equals(e.media, media) && e.quirks == quirks && e.scope == scope
          && e.base.equals(base)) {
        used.put(el, e);
        parts.add(e.sheet);
        return;
      }
      // A change in the import request count during parse marks the result as dependent on
      // imports.
      int asked = imports.requests();
      StyleSheet sheet = parse.get();
      // A parse that requested imports isn't cached: the part joins this pass,
      // but caching it could keep stale rules once the imports change.
      if (imports.requests() == asked) {
        used.put(el, new Entry(css, owner, media, quirks, scope, base, sheet));
      }
      parts.add(sheet);
    }

    List<StyleSheet> parts() {
      return parts;
    }

    StyleSheet finish(StyleSheet base) {
      StyleSheet sheet;
      synchronized (StyleCache.this) {
        int keep = 0;
        // Prefix reuse requires the very same base instance as last time; otherwise everything is
        // recomposed from scratch.
        if (base == StyleCache.this.composedBase) {
          int most = Math.min(parts.size(), StyleCache.this.lastParts.size());
          while (keep < most && parts.get(keep) == StyleCache.this.lastParts.get(keep)) keep++;
        }
        StyleSheet composite = keep == 0 ? base : StyleCache.this.lastComposed.get(keep - 1);
        List<StyleSheet> composed = new ArrayList<>(parts.size());
        composed.addAll(StyleCache.this.lastComposed.subList(0, keep));
        for (int i = keep; i < parts.size(); i++) {
          composite = composite.with(parts.get(i));
          composed.add(composite);
        }
        StyleCache.this.parsed = used;
        StyleCache.this.composedBase = base;
        StyleCache.this.lastParts = parts;
        StyleCache.this.lastComposed = composed;
        sheet = composite;
      }
      return sheet;
    }
  }
}
