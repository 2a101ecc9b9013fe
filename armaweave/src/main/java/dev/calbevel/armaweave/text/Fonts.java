/*
 * Holds the font stack that text is measured and drawn with: a default face, zero or more host
 * faces, and an ordered list of fallback providers. Instances come only from the static factories
 * and the with-methods. Each of these passes every field to a private constructor, which copies
 * the lists and then registers the new instance in a weak static map, so configurations that
 * compare equal get the same id. The shared standard and system stacks, and the bundled face, are
 * created lazily under the class lock and then reused.
 */
package dev.calbevel.armaweave.text;

import dev.calbevel.armaweave.font.FontFace;
import dev.calbevel.armaweave.font.TrueType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/// The fonts text is measured and drawn with: a default [OutlineFace], host font faces, and
/// fallback [FontProvider]s consulted for characters the faces miss. Immutable; the `with...`
/// methods return modified copies.
public final class Fonts {

  // Source of ids for configurations not seen before.
  private static final AtomicLong IDS = new AtomicLong(1);

  // Every live configuration mapped to its id, so equal configurations share one id.
  // Weak so a discarded Fonts can still be collected.
  private static final Map<Fonts, Long> LIVE = Collections.synchronizedMap(new WeakHashMap<>());

  // Shared stacks, built once on first use.
  private static Fonts standard;
  /**
   * Cached system stacks: slot 0 holds the stack for genericSans false and slot 1 the stack for
   * true. Both are filled under the class lock by system.
   */
  private static final Fonts[] SYSTEM = new Fonts[2];

  /**
   * Cache for builtIn. It stays null until a load succeeds, so a failed load is tried again on the
   * next call.
   */
  private static OutlineFace roboto;

  private final long id;
  private final OutlineFace defaultFace;
  private final List<OutlineFace> hostFaces;
  private final List<FontProvider> fallbacks;

  // The platform catalog a system stack installed, or null.
  private final SystemCatalog catalog;

  // The registered configuration equal to this one, held so its id outlives it while this lives.
  private final Fonts registered;

  /**
   * True only for the stack built by system(true). It takes part in both equals and hashCode.
   */
  private final boolean systemGenerics;

  /**
   * True only for configurations made by of. The shared stacks pass false, and the with-methods
   * carry the value over unchanged.
   */
  private final boolean hostFallback;

  private Fonts(OutlineFace defaultFace, List<OutlineFace> hostFaces, List<FontProvider> fallbacks,
                boolean hostFallback) {
    this(defaultFace, hostFaces, fallbacks, null, false, hostFallback);
  }

  private Fonts(OutlineFace defaultFace, List<OutlineFace> hostFaces, List<FontProvider> fallbacks,
                SystemCatalog catalog, boolean systemGenerics, boolean hostFallback) {
    this.catalog = catalog;
    this.systemGenerics = systemGenerics;
    this.hostFallback = hostFallback;
    this.defaultFace = defaultFace;
    // The lists are copied so that later changes to the caller's lists cannot alter a
    // configuration that equals and hashCode already rely on.
    this.hostFaces = List.copyOf(hostFaces);
    this.fallbacks = List.copyOf(fallbacks);
    // This must run after every field is set, because the map calls hashCode and equals on this.
    // If an equal configuration is already registered, its id is returned and this instance is not
    // added but keeps that one reachable; otherwise the next counter value is stored with it.
    synchronized (LIVE) {
      Fonts first = this;
      for (Fonts k : LIVE.keySet()) if (k.equals(this)) first = k;
      if (first == this) LIVE.put(this, IDS.getAndIncrement());
      this.registered = first;
      this.id = LIVE.get(first).longValue();
    }
  }

  /// The bundled Roboto, backed by the platform's system fonts. One shared instance.
  public static synchronized Fonts standard() {
    if (standard == null) standard = new Fonts(builtIn(), List.of(), List.of(SystemFonts.shared()), false);
    return standard;
  }

  /// As [#standard()], with the platform's [SystemCatalog] consulted ahead of the system fonts.
  /// One shared instance per value of `genericSans`.
  public static synchronized Fonts system(boolean genericSans) {
    int i = genericSans ? 1 : 0;
    if (SYSTEM[i] == null) {
      SystemCatalog c = SystemCatalog.shared();
      // The catalog is placed both in front of the system fonts in the fallback list and in the
      // catalog field, where catalog() exposes it.
      SYSTEM[i] = new Fonts(builtIn(), List.of(), List.of(c, SystemFonts.shared()), c, genericSans, false);
    }
    return SYSTEM[i];
  }

  /// The platform catalog a [#system] stack installed, or `null` when there is none.
  SystemCatalog catalog() {
    return catalog;
  }

  boolean systemGenerics() {
    return systemGenerics;
  }

  /// Assembles a configuration from parts the host already holds.
  public static Fonts of(OutlineFace defaultFace, List<OutlineFace> hostFaces,
                         List<FontProvider> fallbacks) {
    // Host fallback is on here, while the shared stacks leave it off.
    return new Fonts(defaultFace, hostFaces, fallbacks, true);
  }

  /// A copy whose host faces are `faces`, replacing any held before.
  public Fonts withHostFaces(List<FontFace> faces) {
    List<OutlineFace> out = new ArrayList<>();
    // Each face is wrapped anew, but equality compares the wrapped sources. So two copies built
    // from the same FontFace list stay equal and share an id.
    for (FontFace f : faces) out.add(new OutlineFace(f));
    return new Fonts(defaultFace, out, fallbacks, catalog, systemGenerics, hostFallback);
  }

  /// A copy that consults `provider` after every other fallback.
  public Fonts withLastResort(FontProvider provider) {
    List<FontProvider> out = new ArrayList<>(fallbacks);
    out.add(provider);
    return new Fonts(defaultFace, hostFaces, out, catalog, systemGenerics, hostFallback);
  }

  /// A copy that consults `provider` before every other fallback.
  public Fonts withFirstFallback(FontProvider provider) {
    List<FontProvider> out = new ArrayList<>();
    out.add(provider);
    out.addAll(fallbacks);
    return new Fonts(defaultFace, hostFaces, out, catalog, systemGenerics, hostFallback);
  }

  boolean hostFallback() {
    return hostFallback;
  }

  public long id() {
    return id;
  }

  OutlineFace defaultFace() {
    return defaultFace;
  }

  List<OutlineFace> hostFaces() {
    return hostFaces;
  }

  List<FontProvider> fallbacks() {
    return fallbacks;
  }

  // Two configurations built the same way are equal, so they share one id in LIVE.
  // The default face, catalog and providers compare by identity; host faces by their sources.
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Fonts f)) return false;
    // The catalog is compared here even though hashCode leaves it out. Equal objects still hash
    // alike, because every part that is hashed is also compared.
    return defaultFace == f.defaultFace && systemGenerics == f.systemGenerics
        && hostFallback == f.hostFallback && catalog == f.catalog
        && sources(hostFaces).equals(sources(f.hostFaces))
        && sameProviders(fallbacks, f.fallbacks);
  }

  @Override
  public int hashCode() {
    int h = System.identityHashCode(defaultFace);
    h = 31 * h + sources(hostFaces).hashCode();
    for (FontProvider p : fallbacks) h = 31 * h + System.identityHashCode(p);
    return 31 * h + (systemGenerics ? 1 : 0) + (hostFallback ? 2 : 0);
  }

  /**
   * Unwraps each OutlineFace to its FontFace, so equality of host faces follows FontFace.equals.
   */
  private static List<FontFace> sources(List<OutlineFace> faces) {
    List<FontFace> out = new ArrayList<>(faces.size());
    for (OutlineFace f : faces) out.add(f.source());
    return out;
  }

  /**
   * Order matters here: the same providers in a different order make a different configuration,
   * because the with-methods treat list position as consulting order.
   */
  private static boolean sameProviders(List<FontProvider> a, List<FontProvider> b) {
    if (a.size() != b.size()) return false;
    for (int i = 0; i < a.size(); i++) {
      if (a.get(i) != b.get(i)) return false;
    }
    return true;
  }

  /// The bundled Roboto, loaded from the jar on first use.
  public static synchronized OutlineFace builtIn() {
    if (roboto == null) {
      try (InputStream in = Fonts.class.getResourceAsStream("/armaweave/fonts/Roboto-Regular.ttf")) {
        // A null stream means the resource is absent from the classpath. This case and a read
        // failure both surface as IllegalStateException and leave the cache empty.
        if (in == null) throw new IllegalStateException("Roboto is missing from the jar");
        roboto = new OutlineFace(new FontFace("builtin:roboto", "Roboto", 400, false,
            new TrueType(in.readAllBytes())));
      } catch (IOException e) {
        throw new IllegalStateException("Roboto could not be read: " + e.getMessage(), e);
      }
    }
    return roboto;
  }
}
