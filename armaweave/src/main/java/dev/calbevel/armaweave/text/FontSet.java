package dev.calbevel.armaweave.text;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.font.AxisRequest;
import dev.calbevel.armaweave.font.DeclaredFace;
import dev.calbevel.armaweave.font.Features;
import dev.calbevel.armaweave.font.FontFace;
import dev.calbevel.armaweave.font.TrueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

/**
 * The fonts a page can use: page, declared and host faces, CSS style matching over them, and
 * the fallback chain a {@link Font} resolves to.
 *
 * <p>{@link #chain(Font)} memoises its answer per font key.
 */
public final class FontSet {

    /**
     * Upper bound on memoised chains; the memo is cleared once it holds more than this, so it can
     * briefly reach 257 entries.
     */
    private static final int MEMO = 256;

    private final Fonts fonts;
    /** Page faces, then declared faces, then host faces. */
    private final List<Slot> named = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the whole Font, so two requests differing in any font attribute resolve and memoise
     * separately.
     */
    private final Map<Font, FaceChain> memo = new ConcurrentHashMap<>();

    /**
     * One matchable face: either an eager face built up front (page or host), or a declaration
     * whose bytes arrive later and whose face is filled in on first successful read.
     */
    private static final class Slot {
        /**
         * The descriptor used for matching (family, weight, stretch, slant, ranges); for declared
         * slots it comes from the declaration before any bytes exist.
         */
        final FontFace match;
        final DeclaredFace declared;
        /** Whether this slot holds one of the host's faces. */
        final boolean host;
        /**
         * Set at construction for eager slots; for declared slots it stays null until outline()
         * sees a usable LOADED declaration.
         */
        private volatile OutlineFace outline;
        /**
         * Once true the slot is skipped by every matching walk and is never cleared, unlike off.
         */
        volatile boolean failed;
        /** Owners that already have a settle listener on this slot's declaration. */
        final Set<Object> watchedBy = Collections.newSetFromMap(new WeakHashMap<>());
        /** {@code @media} false: skipped like a failed source, but reversible, since the
         *  condition is re-evaluated in {@link #media(Object)}. */
        volatile boolean off;

        Slot(OutlineFace face, boolean host) {
            this.match = face.source();
            this.declared = null;
            this.host = host;
            this.outline = face;
        }

        /**
         * Declared slots are never host slots, so they always rank ahead of host faces in
         * precedence.
         */
        Slot(DeclaredFace declared) {
            this.match = declared.match();
            this.declared = declared;
            this.host = false;
        }

        /** The face behind this slot once its declaration has settled with usable bytes; null
         *  while it is still loading or after it failed. */
        OutlineFace outline() {
            // Fast path with no lock: eager slots, already-built declared slots and failed slots
            // return here without touching the declaration.
            OutlineFace o = outline;
            if (o != null || declared == null || failed) return o;
            // Asks the declaration to begin loading, so merely being matched is what claims its
            // bytes in a lazy set.
            declared.start();
            DeclaredFace.Status st = declared.status();
            // Unsettled declarations give no face yet; the slot stays unfailed so a later call
            // tries again.
            if (st == DeclaredFace.Status.LOADING || st == DeclaredFace.Status.UNLOADED) return null;
            // ERROR, or LOADED without usable bytes: the slot fails for good.
            FontFace f = st == DeclaredFace.Status.LOADED && declared.usable() ? declared.load() : null;
            if (f == null) { failed = true; return null; }
            // Locked so that concurrent readers which both got bytes end up sharing the first
            // OutlineFace built rather than each keeping its own.
            synchronized (this) {
                if (outline == null) outline = new OutlineFace(f);
                return outline;
            }
        }

        boolean pending() {
            return declared != null && !failed && outline == null
                    && declared.status() == DeclaredFace.Status.LOADING;
        }
    }

    /**
     * @param pageFaces page-embedded faces; these are eager and outrank host faces.
     */
    public FontSet(List<FontFace> pageFaces, Fonts fonts) {
        // An eager set has no declarations; host faces are still appended by the private
        // constructor.
        this(pageFaces, List.of(), fonts);
    }

    /**
     * Declared-only set: each declaration's bytes are claimed only when a family it serves is
     * matched.
     */
    public static FontSet lazy(List<DeclaredFace> declared, Fonts fonts) {
        return new FontSet(List.of(), declared, fonts);
    }

    /**
     * Instance initialisers for precedence and conditional run before this body even though they
     * are declared further down, so both lists already exist here.
     */
    private FontSet(List<FontFace> pageFaces, List<DeclaredFace> declared, Fonts fonts) {
        this.fonts = fonts;
        // Order within named is page faces, declarations, host faces; add() keeps host faces last
        // by inserting before them.
        for (FontFace f : pageFaces) named.add(new Slot(new OutlineFace(f), false));
        for (DeclaredFace d : declared) named.add(new Slot(d));
        for (OutlineFace h : fonts.hostFaces()) named.add(new Slot(h, true));
        // Page and declared faces outrank host faces, later ones first.
        for (int i = named.size() - 1; i >= 0; i--) if (!named.get(i).host) precedence.add(named.get(i));
        for (Slot s : named) if (s.host) precedence.add(s);
        // Only these slots are revisited by media(), so unconditional declarations cost nothing
        // when the media state changes.
        for (Slot s : named)
            if (s.declared != null && s.declared.condition() != null) conditional.add(s);
    }

    // Slots in matching precedence, and the slots carrying an @media condition.
    private final List<Slot> precedence = new CopyOnWriteArrayList<>();
    private final List<Slot> conditional = new CopyOnWriteArrayList<>();

    /** Re-evaluate the {@code @media} conditions against {@code state}. Only the conditional
     *  declarations are walked. */
    public void media(Object state) {
        // Each slot's off flag is set to the negation of its condition; a slot that stays on or
        // stays off leaves changed false.
        boolean changed = false;
        for (Slot s : conditional) {
            boolean off = !s.declared.condition().test(state);
            if (off != s.off) { s.off = off; changed = true; }
        }
        // Memoised chains are dropped only when some slot actually flipped, so re-evaluating an
        // unchanged state keeps the memo.
        if (changed) forget();
    }

    /** The substrate this set resolves against. */
    public Fonts fonts() { return fonts; }

    /**
     * Defaults to System.nanoTime, so load periods and nextPeriod() are in nanoseconds unless
     * another clock is installed.
     */
    private volatile LongSupplier clock = System::nanoTime;
    public static final String INITIAL_FAMILY = "serif";

    /** The clock that load periods and deadlines are measured against. */
    public void clock(LongSupplier clock) { this.clock = clock; }

    /** Run {@code changed} once a declared face that has not yet settled does settle. Each owner
     *  is registered at most once per face, however often it calls. */
    public void watch(Object owner, Runnable changed) {
        // Walks named order and registers on every declaration not yet LOADED or ERROR; already
        // settled ones are skipped because they will not settle again.
        for (Slot s : named) {
            if (s.declared == null) continue;
            DeclaredFace.Status st = s.declared.status();
            if (st == DeclaredFace.Status.LOADED || st == DeclaredFace.Status.ERROR) continue;
            // WeakHashMap is not thread-safe, hence the lock; its weak keys also let an owner be
            // collected without this slot holding it.
            synchronized (s.watchedBy) {
                // A repeat call from the same owner adds nothing, so the callback is attached once
                // per owner per declaration.
                if (!s.watchedBy.add(owner)) continue;
            }
            // Settling can change what chains resolve to, so memoised chains are dropped first.
            s.declared.onSettled(() -> { forget(); changed.run(); });
        }
    }

    /** Add a face ahead of all others in precedence. Forgets memoised chains. */
    public void add(DeclaredFace face) {
        // The new slot goes last among non-host slots in named, which keeps named's
        // page/declared-then-host order intact.
        Slot s = new Slot(face);
        named.add(named.size() - hostCount(), s);
        // Front of precedence, so the newest declaration wins ties against every earlier face for
        // its family.
        precedence.add(0, s);
        if (face.condition() != null) conditional.add(s);
        forget();
    }

    /** Remove every slot declared by {@code face}. */
    public boolean remove(DeclaredFace face) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so removing from named inside the
        // loop neither skips slots nor throws.
        boolean found = false;
        for (Slot s : named) {
            if (s.declared == face) {
                named.remove(s);
                precedence.remove(s);
                conditional.remove(s);
                found = true;
            }
        }
        // Nothing is forgotten when the face was never present, keeping memo and generation
        // unchanged.
        if (found) forget();
        return found;
    }

    private int hostCount() {
        int n = 0;
        for (Slot s : named) if (s.host) n++;
        return n;
    }

    /** Drop memoised chains so the next resolution sees changed declarations. */
    public void refresh() {
        forget();
    }

    /**
     * Clearing the memo and bumping the generation together lets a caller holding an old
     * generation value detect that chains may have changed.
     */
    private void forget() { synchronized (memo) { memo.clear(); generation.incrementAndGet(); } }

    private final AtomicInteger generation = new AtomicInteger();

    /** Bumps whenever memoised chains are dropped, so layouts measured against them can tell
     *  that they are stale. */
    public int generation() { return generation.get(); }

    /** Whether any declared face is still loading. */
    public boolean loading() {
        for (Slot s : named)
            if (s.declared != null && s.declared.status() == DeclaredFace.Status.LOADING) return true;
        return false;
    }

    /** The earliest boundary, on {@link #clock}, at which a loading declared face can change what
     *  stands in for it; {@code Long.MAX_VALUE} when none is loading. */
    public long nextPeriod() {
        // Each loading declaration reports its next boundary from the same now, and the earliest
        // one wins; settled or unloaded declarations are ignored.
        long now = clock.getAsLong(), at = Long.MAX_VALUE;
        for (Slot s : named)
            if (s.declared != null && s.declared.status() == DeclaredFace.Status.LOADING)
                at = Math.min(at, s.declared.nextBoundary(now));
        return at;
    }

    /** Families the set can serve, in slot order, deduplicated, skipping faces turned off by
     *  {@code @media}. */
    public List<String> families() {
        // Deduplication is by exact family string, so names differing only in case are both
        // listed.
        List<String> out = new ArrayList<>();
        // Uses named order rather than precedence, and keeps failed slots, skipping only those
        // turned off by media.
        for (Slot f : named)
            if (!f.off && !out.contains(f.match.family())) out.add(f.match.family());
        return out;
    }

    public FaceChain chain(Font font) {
        // A memo hit returns the same FaceChain instance until forget() clears it.
        FaceChain found = memo.get(font);
        if (found != null) return found;
        // The whole memo is dropped rather than evicting single entries, so the next calls rebuild
        // from scratch.
        if (memo.size() > MEMO) memo.clear();
        // A chain that leaned on a pending lookup is not memoised, so it resolves again later.
        boolean[] pending = new boolean[1];
        int gen = generation.get();
        found = resolve(font, pending);
        // Chains built while a system lookup was pending are returned but not stored, so the next
        // chain() call resolves again instead of keeping the incomplete answer.
        synchronized (memo) {
            if (!pending[0] && generation.get() == gen) memo.put(font, found);
        }
        return found;
    }

    /** Unit metrics of the leading face for a bare family request. Indices 4-6 are the chain's
     *  ascent, descent and line gap per em, 7 the leading face's size scale; for the glyphs '0'
     *  and '水' the matching ratios come from the face that serves that glyph. */
    public float[] unitRatios(String family, int weight, boolean italic, int glyph) {
        // A null family becomes an empty name and the size is fixed at 16, so the answer is per em
        // and independent of any real font size.
        FaceChain c = chain(Font.builder(
                family == null ? "" : family, 16f).weight(weight).italic(italic).build());
        float[] base = c.firstAvailable().unitRatios();
        // copyOf pads with zeros when the face supplies fewer than ten ratios, so any unset slot
        // below reads as 0.
        float[] r = Arrays.copyOf(base, 10);
        // Saved before index 4 is overwritten with the chain ascent below, so index 8 keeps the
        // face's own index-4 ratio.
        r[8] = base.length > 4 ? base[4] : Float.NaN;
        if (glyph == '0') {
            // For '0', index 1 and index 8 come from whichever chain face serves that glyph, which
            // may differ from the leading face.
            float[] zero = c.unitFace('0').unitRatios();
            r[1] = zero[1];
            r[8] = zero.length > 4 ? zero[4] : Float.NaN;
        } else if (glyph == '水') {
            r[3] = c.unitFace('水').unitRatios()[3];
        }
        r[9] = base.length > 5 ? base[5] : Float.NaN;
        // A leading AdjustedFace reports its size scale; any other face counts as unscaled.
        r[7] = c.firstAvailable() instanceof AdjustedFace a ? a.sizeScale() : 1f;
        // Measured at 1000 units and divided back, e.g. a chain ascent of 880 at size 1000 stores
        // 0.88.
        r[4] = c.ascent(1000f) / 1000f;
        r[5] = c.descent(1000f) / 1000f;
        r[6] = c.lineGap(1000f) / 1000f;
        return r;
    }

    /**
     * pending is an out-parameter: any part of resolution that met Face.PENDING sets pending[0],
     * which tells chain() not to memoise.
     */
    FaceChain resolve(Font font, boolean[] pending) {
        List<Face> chain = new ArrayList<>();
        // Example: "Foo, serif" gives parts "Foo" and " serif"; FamilyName.name handles each part,
        // and the lowercased result is matched against lowercased slot families.
        for (String part : font.family().split(",")) {
            String name = FamilyName.name(part).toLowerCase(Locale.ROOT);
            // A quoted name names a family; an unquoted one may also be a generic keyword.
            boolean generic = !FamilyName.quoted(part);
            // A null best means the set holds no usable, non-off slot for this name, which is the
            // only case that reaches the system lookup below.
            Slot best = pickSlot(name, font);
            Face use = best == null ? null : faceOf(best, name, font);
            // A face already in the chain is not added twice, so repeated families keep their
            // first position.
            if (use != null && !chain.contains(use)) chain.add(use);
            // A face with unicode ranges brings its same-family peers along, up to the first
            // unranged one.
            if (best != null && best.match.ranges() != null)
                for (Slot o : rangedPeers(name, font, best)) {
                    // Peers are wrapped the same way as the best slot, so declared peers also
                    // become lazy faces.
                    Face f = faceOf(o, name, font);
                    if (!chain.contains(f)) chain.add(f);
                }
            // No own face: ask the system catalog and fallbacks.
            if (best == null) {
                Face g = lookup(name, generic, font, pending);
                // A pending lookup leaves use unchanged, so nothing is added for this name now and
                // the chain is rebuilt on a later call.
                if (g == Face.PENDING) pending[0] = true; else use = g;
            }
            if (use != null && !chain.contains(use)) chain.add(use);
        }
        // Appended unconditionally unless an equal face is already present, so every chain ends
        // with some face.
        Face last = lastResort(font, pending);
        if (!chain.contains(last)) chain.add(last);
        // Each lazy face learns the face after it in the chain.
        for (int i = 0; i < chain.size(); i++)
            if (chain.get(i) instanceof LazyFace lf)
                lf.follow(i + 1 < chain.size() ? chain.get(i + 1) : null);
        // Runs after lazy faces learn their successors, so those successor links still point at
        // the unscaled faces.
        scaleFallbacks(chain, font);
        // The chain carries the host's fallback providers and the font's bold, italic,
        // synthetic-weight and feature settings along with its faces.
        return new FaceChain(fonts.id(), chain.toArray(new Face[0]), fonts.fallbacks(),
                font.bold(), font.italic(), font.synthWeight(), Features.of(font.features()));
    }

    /** The face for a matched slot: built directly for eager slots, and a {@link LazyFace} that
     *  reads the slot on demand for declared ones. */
    private Face faceOf(Slot slot, String name, Font font) {
        // Eager slots always have an outline, so their face is built immediately with variation,
        // slant and overrides applied.
        if (slot.declared == null) return built(slot.outline(), font);
        FontFace d = slot.match;
        // The key joins the declaration key with every font attribute that readFace and built
        // depend on, so lazy faces for different requests never share a key.
        String key = "lazy:" + slot.declared.key() + "|" + font.weight() + "|" + font.italic()
                + "|" + font.variations() + "|" + font.adjust() + "|" + font.synthStyle()
                + "|" + font.size();
        // The lambda captures slot, name and font, so each later read can fall back to other slots
        // of the same family.
        return new LazyFace(key, d.weight(), d.italic(), d.ranges(), self -> readFace(slot, name, font, self));
    }

    /** The face a lazy slot answers with now: the built face once loaded, a {@link #standIn}
     *  while its declaration is loading, else the next matching slot, and finally a lookup of
     *  the name. */
    private Face readFace(Slot slot, String name, Font font, LazyFace self) {
        // The first pass uses the given slot; later passes ask pickSlot again, which skips slots
        // that have just failed.
        for (Slot s = slot; s != null; s = pickSlot(name, font)) {
            OutlineFace o = s.outline();
            if (o != null) return built(o, font);
            // The first pending slot met decides the answer, even if a lower-ranked slot is
            // already loaded.
            if (s.pending()) return standIn(s, name, font, self);
        }
        boolean[] pending = new boolean[1];
        // Treated as generic regardless of quoting, so sans names can still land on the default
        // face.
        Face g = lookup(name, true, font, pending);
        // A missing or pending lookup yields an invisible-glyph face that measures like the
        // default rather than null.
        return g != null && g != Face.PENDING ? g : new AbsentFace(fonts.defaultFace());
    }

    /** The stand-in for a face still loading: during the block period an invisible face measured
     *  like the next face in the chain (or a lookup, or the last resort), otherwise an absent
     *  face measured like the default. */
    private Face standIn(Slot s, String name, Font font, LazyFace self) {
        if (s.declared.period(clock.getAsLong()) == DeclaredFace.Period.BLOCK) {
            // The successor set by resolve(), so the hidden text takes the metrics of what would
            // show after this face.
            Face next = self.next();
            if (next == null) {
                boolean[] pending = new boolean[1];
                next = lookup(name, true, font, pending);
                // With no successor and no settled lookup, the last resort supplies the metrics,
                // so an InvisibleFace always wraps a real face.
                if (next == null || next == Face.PENDING) next = lastResort(font, pending);
            }
            return new InvisibleFace(next);
        }
        return new AbsentFace(fonts.defaultFace());
    }

    private Face built(OutlineFace face, Font font) {
        // The variable-font instance is built first, so both the slant and the metric overrides
        // apply to that instance.
        OutlineFace v = variant(face, font);
        return adjusted(v, slanted(v, font), font);
    }

    /** A face with no glyphs that measures like {@code metrics} and paints nothing. */
    private static final class AbsentFace extends Face {
        /**
         * Supplies every metric this face reports, while glyph lookups always miss and nothing is
         * rasterised.
         */
        private final Face metrics;
        AbsentFace(Face metrics) { super("absent", 400, false); this.metrics = metrics; }
        @Override boolean present() { return false; }
        @Override public int glyph(int codePoint) { return 0; }
        @Override public boolean has(int codePoint) { return false; }
        @Override public float advance(int glyph, float size) { return metrics.advance(glyph, size); }
        @Override public float ascent(float size) { return metrics.ascent(size); }
        @Override public float capHeight(float size) { return metrics.capHeight(size); }
        @Override public Coverage rasterise(int g, float px) { return null; }
    }

    /** Resolve one family name outside the set: system catalog match, then its generic mapping,
     *  then the registered system fallbacks, then the default face for sans names. May answer
     *  {@link Face#PENDING}. */
    private Face lookup(String name, boolean generic, Font font, boolean[] pending) {
        // Without a catalog the search starts at the registered fallbacks below.
        Face g = null;
        SystemCatalog catalog = fonts.catalog();
        if (catalog != null) {
            g = catalog.match(name, font.weight(), font.italic());
            // The catalog's generic mapping is tried only for unquoted names and only when the
            // host enables system generics.
            if (g == null && generic && fonts.systemGenerics()) g = catalog.generic(name, font.weight(), font.italic());
            // Catalog outline faces get the same variation instance and synthetic slant as faces
            // from the set.
            if (g instanceof OutlineFace o) g = slanted(variant(o, font), font);
        }
        // Quoted names stop here: a catalog miss returns null with no generic fallback.
        if (!generic) return g;
        // Names the catalog deliberately leaves unmapped get no further fallback here.
        boolean skipped = catalog != null && fonts.systemGenerics() && SystemCatalog.unmapped(name);
        // Only the first SystemFonts provider in the fallback list is consulted, and it is asked
        // with the font's bold flag rather than its numeric weight.
        if (g == null && !skipped) for (FontProvider p : fonts.fallbacks())
            if (p instanceof SystemFonts sf) { g = sf.generic(name, font.bold(), font.italic()); break; }
        // Checked against the lowercased name, so "Sans-Serif" also reaches the default face.
        if (g == null && !skipped && SANS.contains(name)) g = slanted(fonts.defaultFace(), font);
        return g;
    }

    /** Generic names that fall back to the bundled default face. */
    private static final Set<String> SANS = Set.of("sans-serif", "system-ui", "ui-sans-serif");

    /** The chain's final face: unless the host supplies the fallback, the set's own or the
     *  looked-up serif; otherwise the default face. */
    private Face lastResort(Font font, boolean[] pending) {
        // When the host supplies the fallback, the chain ends with the default face directly.
        if (!fonts.hostFallback()) {
            // The set's own serif faces take priority over any system serif.
            OutlineFace own = pick("serif", font);
            Face g = own != null ? adjusted(variant(own, font), slanted(variant(own, font), font), font)
                    : lookup("serif", true, font, pending);
            // A pending serif lookup marks the chain as non-memoisable and still ends with the
            // default face for now.
            if (g == Face.PENDING) pending[0] = true; else if (g != null) return g;
        }
        return slanted(fonts.defaultFace(), font);
    }

    /** {@code font.adjust()} is {@code "index:metric"}: every chain face whose unit ratio at
     *  {@code index} differs from the first face covering a space is scaled to match it. */
    private record Fitted(Face face, float scale) {}
    /**
     * Keyed by record equality of face and scale, so the same face scaled by the same factor
     * reuses one AdjustedFace.
     */
    private final Map<Fitted, Face> adjustScaled = new ConcurrentHashMap<>();

    private void scaleFallbacks(List<Face> chain, Font font) {
        // Only a spec splitting into exactly two parts is applied; null, empty or differently
        // shaped adjust values leave the chain alone.
        String[] spec = font.adjust() == null ? new String[0] : font.adjust().split(":");
        if (spec.length != 2) return;
        int index = Integer.parseInt(spec[0]);
        // Substitutes used when a face reports NaN for the metric; index must be 0 to 3, the
        // length of this array.
        float[] fallback = {0.5f, 0.5f, 0.7f, 1f};
        Face available = chain.get(0);
        for (Face f : chain)
            if (f.inRange(' ')) { available = f; break; }
        float first = available.unitRatios()[index];
        if (Float.isNaN(first)) first = fallback[index];
        for (int i = 0; i < chain.size(); i++) {
            Face f = chain.get(i);
            float have = f.unitRatios()[index];
            if (Float.isNaN(have)) have = fallback[index];
            // Faces already matching the reference, or with non-positive ratios, are left in
            // place.
            if (have <= 0 || first <= 0 || have == first) continue;
            // Example: reference ratio 0.5 and a face at 0.4 give scale 1.25, applied as the
            // face's size factor.
            float scale = first / have;
            chain.set(i, adjustScaled.computeIfAbsent(new Fitted(f, scale),
                    g -> new AdjustedFace(f.resolved(), new float[]{scale, Float.NaN, Float.NaN, Float.NaN}, null)));
        }
    }

    // Variable-font instances keyed by face key and instance coordinates.
    private final Map<String, OutlineFace> variants = new ConcurrentHashMap<>();

    private OutlineFace variant(OutlineFace face, Font font) {
        TrueType t = face.source().font();
        // Static faces are returned unchanged, with no instance or cache entry.
        if (!t.isVariable()) return face;
        // Axis values come from the font's variation string combined with its weight, italic flag
        // and size against this face's descriptor.
        Map<String, Float> values = AxisRequest.parse(font.variations())
                .resolve(face.source(), font.weight(), font.italic(), font.size());
        TrueType inst = t.instance(values);
        if (inst == t) return face; // the default instance already answers
        String setting = "@" + Arrays.toString(inst.coordinates());
        // Keyed by face key plus coordinates, so requests reaching the same instance share one
        // OutlineFace whatever their other settings.
        return variants.computeIfAbsent(face.key() + setting, k -> new OutlineFace(face.source(), inst, setting));
    }

    // Metric-override overlays, keyed by the face they wrap.
    private final Map<Face, Face> adjustedFaces = new ConcurrentHashMap<>();
    /** Overlays whose size factor was reset because the font carries its own adjust; cached
     *  apart from {@link #adjustedFaces} so the two never answer for each other. */
    private final Map<Face, Face> unsizedFaces = new ConcurrentHashMap<>();

    /** Stamp the descriptor's metric overrides and unicode ranges onto a built face. */
    private Face adjusted(OutlineFace source, Face face, Font font) {
        FontFace d = source.source();
        float[] adjust = d.adjust();
        // A font-level adjust replaces the descriptor's size factor.
        boolean override = adjust != null && adjust[0] != 1f && font.adjust() != null && !font.adjust().isEmpty();
        if (override) {
            // Cloned so the descriptor's own array keeps its size factor for requests without a
            // font adjust.
            adjust = adjust.clone();
            adjust[0] = 1f;
        }
        float[] use = adjust;
        boolean sized = use != null
                && (use[0] != 1f || !Float.isNaN(use[1]) || !Float.isNaN(use[2]) || !Float.isNaN(use[3]));
        // With no override to stamp and no ranges, the built face is returned as is.
        if (!sized && d.ranges() == null) return face;
        // Override and plain overlays of the same face use separate caches, because they carry
        // different size factors.
        return (override ? unsizedFaces : adjustedFaces)
                .computeIfAbsent(face, f -> new AdjustedFace(f, use, d.ranges()));
    }

    /** The other slots of {@code best}'s family, ordered by stretch, style and weight, up to and
     *  including the first one without unicode ranges. */
    private List<Slot> rangedPeers(String family, Font font, Slot best) {
        // Same filter as pickSlot except that the best slot itself is excluded.
        List<Slot> pool = new ArrayList<>();
        for (Slot f : precedence)
            if (f != best && !f.failed && !f.off && f.match.family().toLowerCase(Locale.ROOT).equals(family))
                pool.add(f);
        pool = nearestStretch(pool, AxisRequest.parse(font.variations()).stretch());
        pool = styled(pool, font);
        // List.sort is stable, so peers of equal weight rank keep their precedence order.
        pool.sort((a, b) -> Integer.compare(
                rank(a.match.weight(), a.match.weightMax(), font.weight()),
                rank(b.match.weight(), b.match.weightMax(), font.weight())));
        List<Slot> out = new ArrayList<>();
        for (Slot f : pool) {
            out.add(f);
            // The first unranged peer is included and then the walk stops, giving it the role of
            // catch-all for the family.
            if (f.match.ranges() == null) break;
        }
        return out;
    }

    /** Synthesised oblique faces keyed by source face key and shear. */
    private final Map<String, Face> slants = new ConcurrentHashMap<>();

    /** An italic request with no explicit slant and the {@code nobl} feature on: no slope is
     *  synthesised for it. */
    private static boolean obliqueOnly(Font font) {
        // Needs all three: an italic request, no explicit slant in the variations, and a positive
        // nobl feature value.
        return font.italic() && Float.isNaN(AxisRequest.parse(font.variations()).slant())
                && Features.of(font.features()).value(Features.tag("nobl"), 0) > 0;
    }

    /** Synthesise a slope for an italic request on an upright, non-sloped face when synthesis is
     *  allowed. The angle is the requested slant, or 14 degrees toward the requested side. */
    private Face slanted(OutlineFace face, Font font) {
        // No synthesis for upright requests, faces already italic or declaring a slant range, or
        // fonts with synthetic style disabled.
        if (!font.italic() || face.italic() || slants(face) || !font.synthStyle()) return face;
        if (obliqueOnly(font)) return face;
        AxisRequest r = AxisRequest.parse(font.variations());
        // Keyword requests take 14 degrees times the side, with side 0 counted as positive; an
        // explicit slant is used as given.
        float angle = Float.isNaN(r.slant()) ? 14 * (r.side() == 0 ? 1 : r.side()) : r.slant();
        // 14 degrees uses the oblique face's own shear; other angles are clamped to +-89.
        float shear = angle == 14 ? ObliqueFace.SHEAR : (float) Math.tan(
                Math.toRadians(Math.max(-89, Math.min(89, angle))));
        // Example: angle 20 gives shear tan(20°) of about 0.364, cached under the face key plus
        // that shear.
        return slants.computeIfAbsent(face.key() + "@" + shear, k -> new ObliqueFace(face, shear));
    }

    /** The first loaded face the set holds for {@code family}, in matching order. */
    OutlineFace pick(String family, Font font) {
        // A failed slot drops out of pickSlot, so the walk advances; a slot still loading
        // would be picked again, so the walk stops there.
        for (Slot s = pickSlot(family, font); s != null; s = pickSlot(family, font)) {
            OutlineFace o = s.outline();
            if (o != null) return o;
            if (!s.failed) return null;
        }
        return null;
    }

    /** The best non-failed, non-off slot for family and request: family, then stretch, then
     *  style, then weight. */
    private Slot pickSlot(String family, Font font) {
        // Failed and media-off slots never compete, which is what lets pick and readFace advance
        // past failures.
        List<Slot> pool = new ArrayList<>();
        for (Slot f : precedence)
            if (!f.failed && !f.off && f.match.family().toLowerCase(Locale.ROOT).equals(family)) pool.add(f);
        pool = nearestStretch(pool, AxisRequest.parse(font.variations()).stretch());
        pool = styled(pool, font);
        int want = font.weight();
        Slot best = null; int bestRank = Integer.MAX_VALUE;
        for (Slot f : pool) {
            int rank = rank(f.match.weight(), f.match.weightMax(), want);
            // Strict comparison keeps the earliest slot in precedence among equal weight ranks.
            if (rank < bestRank) { best = f; bestRank = rank; }
        }
        return best;
    }

    /**
     * Keeps every slot tied at the best style rank, preserving precedence order within the tie.
     */
    private static List<Slot> styled(List<Slot> pool, Font font) {
        List<Slot> out = new ArrayList<>(); int best = Integer.MAX_VALUE;
        for (Slot f : pool) {
            int rank = styleRank(f, font);
            if (rank < best) { best = rank; out.clear(); }
            if (rank == best) out.add(f);
        }
        // out is empty only when pool is, so an empty pool is returned unchanged.
        return out.isEmpty() ? pool : out;
    }

    /** Whether the face declares a slant range other than zero. */
    private static boolean slants(Slot face) { return slants(face.match); }

    private static boolean slants(OutlineFace face) {
        return slants(face.source());
    }

    /**
     * A descriptor whose slant range is exactly zero to zero counts as not oblique.
     */
    private static boolean slants(FontFace d) { return d.slantMin() != 0f || d.slantMax() != 0f; }

    /** How well a slot's style fits the request; lower is better. */
    private static int styleRank(Slot face, Font font) {
        // Faces are classed as oblique (nonzero slant range), italic (flagged italic without a
        // range) or normal.
        FontFace d = face.match;
        boolean oblique = slants(face), italicFace = d.italic() && !oblique, normal = !d.italic() && !oblique;
        AxisRequest r = AxisRequest.parse(font.variations());
        int mismatchedMode = 100_000, basePenalty = 200_000;
        // For an upright request: normal faces and oblique ranges containing 0 rank 0, positive
        // ranges rank 1 plus hundredths of their minimum (slantMin 10 gives 1001), italic faces
        // 100000, and negative ranges 200000 plus hundredths of their maximum.
        if (!font.italic()) return normal ? 0 : italicFace ? mismatchedMode : d.slantMin() <= 0 && d.slantMax() >= 0 ? 0 : d.slantMin() > 0 ? 1 + centi(d.slantMin()) : basePenalty + centi(d.slantMax());
        // A negative slant, or a keyword leaning to the negative side, mirrors the face's range.
        boolean keyword = Float.isNaN(r.slant()), mirror = keyword ? r.side() < 0 : r.slant() < 0;
        // Keyword requests aim at 11 degrees; mirroring swaps and negates the range so both sides
        // are measured on the positive axis.
        float want = keyword ? 11 : Math.abs(r.slant()), lo = mirror ? -d.slantMax() : d.slantMin(), hi = mirror ? -d.slantMin() : d.slantMax();
        int positive = -1;
        if (oblique && hi > 0) {
            if (lo <= want && want <= hi) positive = 0;
            else { boolean above = lo > want; positive = 1 + centi(above ? lo - want : want - hi) + (above == want >= 11 ? 0 : 20_000); }
        }
        // Normal faces, and obliques whose range reaches 0 or above, share the base penalty;
        // ranges entirely negative add their distance below zero.
        int sidePenalty = normal ? basePenalty : basePenalty + centi(Math.max(0, -hi));
        // With an explicit slant a fitting oblique wins, italic faces rank last at 400000, and the
        // rest take the side penalty.
        if (!keyword) return positive >= 0 ? positive : italicFace ? 400_000 : sidePenalty;
        if (obliqueOnly(font)) return italicFace ? 0 : normal ? 1 : mismatchedMode;
        // An italic face whose italic angle leans against the requested side ranks low.
        if (italicFace && r.side() != 0) {
            OutlineFace file = face.outline();
            // The face's italic angle sign, negated, gives its lean; a slot whose bytes are not
            // loaded yet is treated as not leaning.
            int lean = file == null ? 0 : Integer.signum(-file.source().font().italicAngle);
            if (lean != 0 && lean != r.side()) return 300_000;
        }
        // For keyword requests a true italic face ranks 0, ahead of any oblique, which ranks at
        // least 1.
        return italicFace ? 0 : positive >= 0 ? 1 + positive : sidePenalty;
    }

    /**
     * Example: 14.5 degrees gives 1450; the sign is dropped.
     */
    private static int centi(float degrees) { return Math.round(Math.abs(degrees) * 100); }

    /** The slots nearest the requested stretch; a face whose range contains it ranks 0, and an
     *  unset range counts as 100. */
    private static List<Slot> nearestStretch(List<Slot> pool, float want) {
        // Returns an empty list for an empty pool, and unlike styled it never falls back to the
        // input.
        int best = Integer.MAX_VALUE; List<Slot> out = new ArrayList<>();
        for (Slot f : pool) {
            float lo = Float.isNaN(f.match.stretchMin()) ? 100 : f.match.stretchMin();
            float hi = Float.isNaN(f.match.stretchMax()) ? 100 : f.match.stretchMax();
            int rank;
            // Condensed requests (100 or below) prefer narrower faces by distance and penalise
            // wider ones by 100000; expanded requests do the reverse.
            if (want >= lo && want <= hi) rank = 0;
            else if (want <= 100) rank = hi < want ? Math.round((want - hi) * 100) : 100_000 + Math.round((lo - want) * 100);
            else rank = lo > want ? Math.round((lo - want) * 100) : 100_000 + Math.round((want - hi) * 100);
            if (rank < best) { best = rank; out.clear(); }
            if (rank == best) out.add(f);
        }
        return out;
    }

    static int rank(int lo, int hi, int want) {
        // The request is clamped into the face's weight range; a range containing it ranks 0.
        int w = Math.max(lo, Math.min(hi, want));
        if (w == want) return 0;
        // For 400 to 500, heavier faces up to 500 come first, then lighter ones, then heavier
        // beyond 500; want 400 ranks a 500 face 100, 300 at 1100 and 600 at 2200.
        if (want >= 400 && want <= 500) return w > want && w <= 500 ? w - want : w < want ? 1000 + want - w : 2000 + w - want;
        // Below 400 lighter faces come first: want 300 ranks 200 at 100 and 400 at 2100.
        if (want < 400) return w < want ? want - w : 2000 + w - want;
        // Above 500 heavier faces come first: want 700 ranks 800 at 100 and 600 at 2100.
        return w > want ? w - want : 2000 + want - w;
    }
}
