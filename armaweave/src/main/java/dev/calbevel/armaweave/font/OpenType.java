/*
 * Reads the GSUB, GPOS and GDEF layout tables straight from font bytes and applies them to one
 * glyph run. layout copies the input into a Run and runs the selected GSUB lookups over it.
 * lookupAt dispatches to single, multiple, alternate, ligature and context subtables, which
 * rewrite the run in place. The selected GPOS lookups then fill a Pos with per-glyph advance
 * deltas, offsets and attachments, which position resolves and layout scales to ems. Lookup
 * selection comes from pick, cached under table kind, script and feature text, and GDEF data read
 * once in the constructor decides which glyphs each lookup skips. Every byte read goes through
 * Table, which throws the shared Gone signal outside the table's range; callers catch it and fall
 * back to an unchanged result.
 */
package dev.calbevel.armaweave.font;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntUnaryOperator;

/**
 * Reader and runner for the {@code GSUB}/{@code GPOS} layout tables: the glyph
 * substitutions and positioning rules that turn shaped text into final glyph
 * ids and pen adjustments. Lookup selections are cached per script and
 * feature set.
 */
public final class OpenType {

  /** Features that run unless the feature settings turn them off. */
  private static final int[] DEFAULT_ON = {
    Features.tag("liga"), Features.tag("clig"), Features.tag("calt"), Features.tag("kern"),
    Features.tag("ccmp"), Features.tag("locl"), Features.tag("rvrn"), Features.tag("rclt"),
    Features.tag("mark"), Features.tag("mkmk"), Features.tag("curs"), Features.tag("dist"),
    Features.tag("abvm"), Features.tag("blwm")
  };

  /**
   * Packed kern tag, checked once in the constructor to set gposKern.
   */
  private static final int KERN = Features.tag("kern");

  // Kinds of attachment recorded for a positioned glyph.
  private static final int ATTACH_MARK = 1;
  /**
   * position() treats the two kinds differently: a cursive glyph inherits only the vertical offset
   * of its target, while a mark inherits both offsets.
   */
  private static final int ATTACH_CURSIVE = 2;

  /**
   * Null when the caller passed no range for that table; the matching pass in layout is then
   * skipped.
   */
  private final Table gsub;
  private final Table gpos;
  private final Table gdef;
  /**
   * Divisor that turns font-unit results into ems, e.g. dx of -50 with 1000 units per em gives
   * -0.05.
   */
  private final int unitsPerEm;
  /**
   * False when GPOS is absent or its feature list cannot be read.
   */
  private final boolean gposKern;

  // GDEF views, resolved once: glyph classes, attachment classes, mark-set
  // coverage, and the variation store for device deltas.
  private int gdefClasses = -1;   // subtable offsets; -1 when absent
  /**
   * Absolute offset of the mark attachment ClassDef, read by skipGlyph for the high byte of a
   * lookup flag.
   */
  private int gdefAttach = -1;
  /**
   * Null when GDEF is older than 1.2, has no sets, or a set offset could not be read; skipGlyph
   * then treats every mark as outside any filtering set.
   */
  private int[] gdefSets;         // mark-set coverage subtables (GDEF 1.2+)
  /**
   * Stays null unless GDEF is 1.3 or later, the font has axes and the store parses; device() then
   * yields 0.
   */
  private Variations.Store store; // GDEF 1.3 delta variation store

  /**
   * Cache from table kind plus script plus feature text to {lookup indices ascending, feature
   * values}. A concurrent map lets simultaneous layout calls share it.
   */
  private final Map<String, int[][]> picked = new ConcurrentHashMap<>();

  private OpenType(Table gsub, Table gpos, Table gdef, int unitsPerEm, int axes) {
    this.gsub = gsub;
    this.gpos = gpos;
    this.gdef = gdef;
    this.unitsPerEm = unitsPerEm;
    boolean k = false;
    try {
      // hasFeature throws Gone on a truncated header, which the catch turns into no GPOS kerning.
      k = gpos != null && hasFeature(gpos, KERN);
    } catch (Gone gone) {
      // no reachable kern feature: GPOS kerning stays off
    }
    this.gposKern = k;
    if (gdef != null) {
      readGdef(axes);
    }
  }

  /**
   * GDEF header fields are 16-bit offsets relative to the table start: minor version at +2, glyph
   * class ClassDef at +4, attachment ClassDef at +10. They are stored as absolute positions so
   * later reads need no base.
   */
  private void readGdef(int axes) {
    try {
      int s = gdef.start;
      int minor = gdef.u16(s + 2);
      int c = gdef.u16(s + 4);
      int a = gdef.u16(s + 10);
      // A zero offset means the subtable is absent, so the field keeps -1.
      if (c != 0) {
        gdefClasses = s + c;
      }
      if (a != 0) {
        gdefAttach = s + a;
      }
      // GDEF 1.2+ has the mark-glyph-sets offset at 12; 1.3 adds the variation store offset at 14.
      if (minor >= 2) {
        int sets = gdef.u16(s + 12);
        if (sets != 0) {
          int at = s + sets;
          // MarkGlyphSets: format at +0, count at +2, then 32-bit coverage offsets relative to the
          // sets table.
          int n = gdef.u16(at + 2);
          int[] covs = new int[n];
          for (int i = 0; i < n; i++) {
            covs[i] = at + gdef.u32(at + 4 + i * 4);
          }
          // Assigned only after every offset is read, so a Gone inside the loop leaves gdefSets
          // null rather than half filled.
          gdefSets = covs;
        }
      }
      // The variation store is read only when the font has axes, because deltas need the axis
      // count.
      if (minor >= 3 && axes > 0) {
        int off = gdef.u32(s + 14);
        if (off != 0) {
          try {
            store = Variations.Store.read(ByteBuffer.wrap(gdef.b), gdef.start,
                gdef.end - gdef.start, s + off, axes);
          } catch (RuntimeException bad) {
            // Any RuntimeException from the store reader leaves store null, so layout continues
            // without variation deltas.
            store = null; // unreadable store: no variation deltas
          }
        }
      }
    } catch (Gone gone) {
      // unreadable GDEF: keep whatever was resolved so far
    }
  }

  /**
   * Read the layout tables from their {offset, length} ranges in the font
   * data, or null where both GSUB and GPOS are absent.
   */
  static OpenType read(byte[] data, int[] gsubRange, int[] gposRange, int unitsPerEm) {
    // Passes no GDEF and zero axes: no glyph-class skipping, no mark filtering sets and no
    // variation deltas.
    return read(data, gsubRange, gposRange, null, unitsPerEm, 0);
  }

  static OpenType read(byte[] data, int[] gsubRange, int[] gposRange, int[] gdefRange, int unitsPerEm, int axes) {
    // A font with GDEF but neither GSUB nor GPOS never yields an instance.
    if (gsubRange == null && gposRange == null) {
      return null;
    }
    // Each range is {offset, length}; Table clamps the end to the data length.
    return new OpenType(gsubRange == null ? null : new Table(data, gsubRange[0], gsubRange[1]),
        gposRange == null ? null : new Table(data, gposRange[0], gposRange[1]),
        gdefRange == null ? null : new Table(data, gdefRange[0], gdefRange[1]), unitsPerEm, axes);
  }

  /** Whether GPOS declares the kern feature. */
  public boolean gposKern() {
    return gposKern;
  }

  /** Whether GSUB declares the given feature tag. */
  public boolean hasGsubFeature(int tag) {
    // Built on the first call and published through the volatile field. A concurrent first call
    // may build the same set again.
    Set<Integer> tags = gsubTags;
    if (tags == null) {
      tags = new HashSet<>();
      try {
        if (gsub != null) {
          // FeatureList offset sits at header +6; each FeatureRecord is 6 bytes, a 4-byte tag
          // followed by an offset.
          int list = gsub.start + gsub.u16(gsub.start + 6);
          int n = gsub.u16(list);
          for (int i = 0; i < n; i++) {
            tags.add(tagAt(gsub, list + 2 + i * 6));
          }
        }
      } catch (Gone gone) {
        // treat as no features declared
      }
      // After a Gone, the records read before the failure are what gets cached.
      gsubTags = tags;
    }
    return tags.contains(tag);
  }

  private volatile Set<Integer> gsubTags;

  /** True when a GSUB ligature starts with or contains the space glyph. */
  public boolean ligatesSpace(int space) {
    // The answer from the first call is cached and returned whatever space glyph later calls pass.
    if (spaceLigature != null) {
      return spaceLigature;
    }
    boolean found = false;
    // A space glyph of 0 or less is never scanned, and the false result is cached like any other.
    if (gsub != null && space > 0) {
      try {
        found = scanSpace(space);
      } catch (Gone | IndexOutOfBoundsException oops) {
        found = false; // a corrupt table means no declared ligature
      }
    }
    spaceLigature = found;
    return found;
  }

  private volatile Boolean spaceLigature;

  /**
   * Walks every lookup in the GSUB LookupList (offset at header +8), whether or not a feature
   * enables it. Only ligature subtables (type 4) count, either direct or wrapped in an extension.
   */
  private boolean scanSpace(int space) {
    Table t = gsub;
    int list = t.start + t.u16(t.start + 8);
    int lookups = t.u16(list);
    for (int l = 0; l < lookups; l++) {
      int lookup = list + t.u16(list + 2 + l * 2);
      int type = t.u16(lookup);
      int subs = t.u16(lookup + 4);
      for (int s = 0; s < subs; s++) {
        int sub = lookup + t.u16(lookup + 6 + s * 2);
        int tp = type;
        // Extension format 1 holds the real type at +2 and a 32-bit offset at +4, relative to the
        // extension subtable.
        if (tp == 7) { // extension wraps the real subtable
          if (t.u16(sub) != 1) {
            continue;
          }
          tp = t.u16(sub + 2);
          sub += t.u32(sub + 4);
        }
        // A coverage hit means the space starts some ligature; otherwise the later components of
        // every ligature are scanned.
        if (tp == 4
            && (coverage(t, sub + t.u16(sub + 2), space) >= 0
                || scanSpaceLigature(t, sub, space))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * LigatureSubst has its set count at +4 and set offsets at +6. Each Ligature holds the output
   * glyph, the component count, then count-1 component ids from +4, so c=1 reads lig+4.
   */
  private static boolean scanSpaceLigature(Table t, int sub, int space) {
    int sets = t.u16(sub + 4);
    for (int i = 0; i < sets; i++) {
      int ls = sub + t.u16(sub + 6 + i * 2);
      int n = t.u16(ls);
      for (int k = 0; k < n; k++) {
        int lig = ls + t.u16(ls + 2 + k * 2);
        int comps = t.u16(lig + 2);
        for (int c = 1; c < comps; c++) { // first component matched the coverage
          if (t.u16(lig + 2 + c * 2) == space) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /** Whether the table's feature list declares the tag. */
  private static boolean hasFeature(Table t, int tag) {
    // Same FeatureRecord layout as hasGsubFeature: 6-byte records after a count, tag first.
    int list = t.start + t.u16(t.start + 6);
    int n = t.u16(list);
    for (int i = 0; i < n; i++) {
      if (tagAt(t, list + 2 + i * 6) == tag) {
        return true;
      }
    }
    return false;
  }

  private static int tagAt(Table t, int o) {
    // Joins the two big-endian halves of a 4-byte tag into one int.
    return (t.u16(o) << 16) | t.u16(o + 2);
  }

  /** A shaped run: final glyphs and their pen adjustments in ems, the input
   *  index of each glyph, and GPOS placement offsets in ems (null when GPOS
   *  moved nothing). One entry per glyph. */
  public record Layout(int[] glyphs, float[] adjust, int[] source, float[] xOff, float[] yOff) {
    public Layout(int[] glyphs, float[] adjust) {
      this(glyphs, adjust, null, null, null);
    }
    public Layout(int[] glyphs, float[] adjust, int[] source) {
      this(glyphs, adjust, source, null, null);
    }
  }

  /**
   * Substitute and position a run: null when neither table changed or moved
   * anything.
   */
  public Layout layout(int[] glyphs, int n, Features f, String script) {
    // With every advance 0, a mark gets dx 0 and its back-shift counts only GPOS dx. Null
    // coordinates make every device delta 0.
    return layout(glyphs, n, f, script, g -> 0, null);
  }

  /** As {@link #layout}, with the advance of a glyph and the normalized
   *  variation coordinates GPOS device deltas read. */
  public Layout layout(int[] glyphs, int n, Features f, String script,
      IntUnaryOperator advance, int[] coords) {
    // An empty run returns null before any table is read.
    if (n == 0) {
      return null;
    }
    // Run works on its own copy, so the caller's glyph array is never written.
    Run run = new Run(glyphs, n);
    boolean changed = false;
    float[] adjust = null;
    float[] xo = null;
    float[] yo = null;
    if (gsub != null) {
      try {
        // Substitution errors discard partial rewrites by restarting from the input; changed then
        // stays false.
        changed = substitute(run, f, script);
      } catch (Gone | IndexOutOfBoundsException | StackOverflowError e) {
        run = new Run(glyphs, n); // corrupt table: keep the input run
      }
    }
    if (gpos != null) {
      try {
        // Sized after substitution; the GPOS path never calls replace, so the run length stays
        // fixed from here on.
        Pos p = new Pos(run.n);
        run.pos = p;
        run.adv = advance;
        run.coords = coords;
        if (position(run, p, f, script)) {
          // All GPOS values are in font units; one multiplier scales advances and offsets alike.
          float k = 1f / unitsPerEm;
          adjust = new float[run.n];
          xo = new float[run.n];
          yo = new float[run.n];
          boolean moved = false;
          for (int i = 0; i < run.n; i++) {
            adjust[i] = p.dx[i] * k;
            xo[i] = p.xo[i] * k;
            yo[i] = p.yo[i] * k;
            moved |= xo[i] != 0f || yo[i] != 0f;
          }
          // When no glyph has a nonzero offset, both offset arrays become null, as Layout
          // documents.
          if (!moved) {
            xo = yo = null;
          }
        }
      } catch (Gone | IndexOutOfBoundsException | StackOverflowError e) {
        // A positioning failure drops only positioning; the substituted glyphs are still returned.
        adjust = xo = yo = null; // corrupt positioning data: leave the run as-is
      }
    }
    if (!changed && adjust == null) {
      return null;
    }
    // copyOf trims the Run arrays, whose capacity may exceed the live length.
    return new Layout(Arrays.copyOf(run.g, run.n),
        adjust == null ? new float[run.n] : adjust, Arrays.copyOf(run.src, run.n), xo, yo);
  }

  /**
   * Lookups run in ascending lookup-list order, each over the whole run before the next starts.
   * Within a lookup the scan jumps to the returned position, or moves one glyph when nothing fired
   * or the returned position did not advance.
   */
  private boolean substitute(Run r, Features f, String script) {
    int[][] lookups = lookups(gsub, f, script, "S");
    if (lookups[0].length == 0) {
      return false;
    }
    int list = gsub.start + gsub.u16(gsub.start + 8);
    // Compare against the input afterwards to tell whether anything was rewritten.
    int before = r.n;
    // The snapshot lets a run whose glyphs end up identical count as unchanged, e.g. a single
    // substitution mapping glyph 5 to 5.
    int[] snapshot = Arrays.copyOf(r.g, r.n);
    for (int k = 0; k < lookups[0].length; k++) {
      int p = 0;
      while (p < r.n) {
        // Depth starts at 0, and the value is the merged feature value pick gave this lookup.
        int next = lookupAt(list, lookups[0][k], r, p, lookups[1][k], 0);
        p = next > p ? next : p + 1;
      }
    }
    // Compares length first, then the first before glyphs; a multiple substitution that grows the
    // run counts as a change through the length alone.
    return r.n != before || !Arrays.equals(snapshot, Arrays.copyOf(r.g, before));
  }

  /**
   * Same scan order as substitute. any records whether some lookup moved the scan forward, which
   * only happens when a rule fired.
   */
  private boolean position(Run r, Pos ps, Features f, String script) {
    int[][] lookups = lookups(gpos, f, script, "P");
    int list = gpos.start + gpos.u16(gpos.start + 8);
    boolean any = false;
    for (int k = 0; k < lookups[0].length; k++) {
      int p = 0;
      while (p < r.n) {
        int next = posAt(list, lookups[0][k], r, p, 0);
        if (next > p) {
          any = true;
        }
        p = next > p ? next : p + 1;
      }
    }
    // Nothing fired, so layout leaves adjust null and returns null unless GSUB changed glyphs.
    if (!any) {
      return false;
    }
    // Resolve attachments: an attached glyph takes over the vertical offset of
    // the glyph it attaches to; a mark also takes its horizontal offset, moved
    // back over the pen advances between the two.
    for (int i = 0; i < r.n; i++) {
      int j = ps.attach[i];
      // Only attachments to an earlier glyph are resolved. Since j < i is handled first, chains
      // build up: a mark on a mark also receives the base's offsets.
      if (j < 0 || j >= i) {
        continue;
      }
      ps.yo[i] += ps.yo[j];
      if (ps.kind[i] == ATTACH_MARK) {
        ps.xo[i] += ps.xo[j];
        // Walking back over the pen advances between target and mark, e.g. base at 0 with advance
        // 600 and dx 0, mark at 1: xo[1] loses 600.
        for (int k = j; k < i; k++) {
          ps.xo[i] -= r.adv.applyAsInt(r.g[k]) + ps.dx[k];
        }
      }
    }
    return true;
  }

  /** The enabled lookups of the table in lookup-list order, with their
   *  feature values, cached per script and feature set. */
  private int[][] lookups(Table t, Features f, String script, String kind) {
    // The kind prefix keeps GSUB and GPOS selections apart for the same script and features.
    String key = kind + script + f.text();
    int[][] found = picked.get(key);
    if (found != null) {
      return found;
    }
    // The cache is emptied outright once past 128 entries, which bounds its size without tracking
    // use.
    if (picked.size() > 128) {
      picked.clear();
    }
    int[][] made;
    try {
      made = pick(t, f, script);
    } catch (Gone e) {
      // Empty arrays make the lookup loops run zero times; the empty result is cached as well.
      made = new int[][] {{}, {}}; // corrupt script tables: no features
    }
    picked.put(key, made);
    return made;
  }

  /** The run being shaped: glyphs, where each came from, ligature bookkeeping,
   *  and the GPOS pass's working geometry. */
  private static final class Run {
    /**
     * Live glyphs are g[0..n); all parallel arrays share g's capacity, which replace grows
     * together.
     */
    int[] g;
    int[] src;    // index in the input run behind each glyph
    /**
     * Written by ligature() and read by mark-to-ligature to choose the component when the mark was
     * not skipped inside the ligature.
     */
    int[] lig;    // ligature component count at the ligature glyph, 0 elsewhere
    /**
     * Set by ligature() on glyphs passed over between components; new glyphs from replace get -1.
     */
    int[] comp;   // ligature component a skipped glyph followed (-1 = none)
    int n;
    // -- GPOS working geometry --
    Pos pos;
    /**
     * Set by layout before positioning; cursive and mark attachment read it to cancel or trim
     * advances.
     */
    IntUnaryOperator adv;     // advance of a glyph before positioning
    int[] coords;             // normalized coordinates for device deltas
    // lookups currently running, so a lookup never re-enters itself
    final Set<Integer> active = new HashSet<>();

    Run(int[] glyphs, int n) {
      // Capacity of at least 8 gives short runs room to grow before the first reallocation.
      this.g = Arrays.copyOf(glyphs, Math.max(n, 8));
      this.n = n;
      this.src = new int[g.length];
      this.lig = new int[g.length];
      this.comp = new int[g.length];
      Arrays.fill(comp, -1);
      for (int i = 0; i < n; i++) {
        src[i] = i;
      }
    }

    /** Replace {@code len} glyphs at {@code pos} with the {@code with} outputs. */
    void replace(int pos, int len, int... with) {
      // Glyph count after the replaced span, which moves as one block.
      int tail = n - pos - len;
      int[] from = new int[with.length]; // source of each output, clamped to the replaced span
      for (int j = 0; j < from.length; j++) {
        // Outputs take the source of the replaced glyph at the same index, clamped to the last
        // one. Replacing 2 glyphs with 3 gives src[pos], src[pos+1], src[pos+1].
        from[j] = src[pos + Math.max(0, Math.min(j, len - 1))];
      }
      // Growth at least doubles capacity, so repeated expansions copy only a logarithmic number of
      // times.
      if (n - len + with.length > g.length) {
        int size = Math.max(g.length * 2, n - len + with.length);
        g = Arrays.copyOf(g, size);
        src = Arrays.copyOf(src, size);
        lig = Arrays.copyOf(lig, size);
        int old = comp.length;
        comp = Arrays.copyOf(comp, size);
        // Slots added by growth take the no-component marker, as the constructor fills them.
        Arrays.fill(comp, old, size, -1);
      }
      // The tail moves before the outputs are written; System.arraycopy handles the overlap in
      // both directions.
      System.arraycopy(g, pos + len, g, pos + with.length, tail);
      System.arraycopy(src, pos + len, src, pos + with.length, tail);
      System.arraycopy(lig, pos + len, lig, pos + with.length, tail);
      System.arraycopy(comp, pos + len, comp, pos + with.length, tail);
      System.arraycopy(with, 0, g, pos, with.length);
      System.arraycopy(from, 0, src, pos, from.length);
      Arrays.fill(lig, pos, pos + with.length, 0);
      Arrays.fill(comp, pos, pos + with.length, -1); // new glyphs carry no component
      n += with.length - len;
    }
  }

  /** GPOS output per glyph, in font units: pen advance delta and placement
   *  offsets, plus the attachment each glyph was positioned against. */
  private static final class Pos {
    final float[] dx;
    final float[] xo;
    final float[] yo;
    /**
     * Resolved by position() only when it points to an earlier glyph.
     */
    final int[] attach;  // glyph this one attaches to (-1 = none)
    final int[] kind;    // ATTACH_MARK or ATTACH_CURSIVE

    Pos(int n) {
      dx = new float[n];
      xo = new float[n];
      yo = new float[n];
      attach = new int[n];
      kind = new int[n];
      Arrays.fill(attach, -1);
    }
  }

  /** A table's byte range with bounds-checked big-endian reads. */
  private static final class Table {
    final byte[] b;
    final int start;
    final int end;

    Table(byte[] b, int start, int length) {
      this.b = b;
      this.start = start;
      // The end is clamped to the data, and u16 also rejects reads below start, so reads outside
      // the table range throw Gone.
      this.end = Math.min(b.length, start + length);
    }

    int u16(int o) {
      // Bounds come from this table's range, not the whole array, so a corrupt offset pointing
      // into another table is rejected too.
      if (o < start || o + 2 > end) {
        throw Gone.INSTANCE; // any read outside the table derails parsing cleanly
      }
      return ((b[o] & 0xff) << 8) | (b[o + 1] & 0xff);
    }

    int s16(int o) {
      return (short) u16(o);
    }

    int u32(int o) {
      int hi = u16(o);
      int lo = u16(o + 2);
      // A high word of 0x8000 or more would turn into a negative int, so such 32-bit offsets end
      // parsing instead.
      if (hi >= 0x8000) { // rejects values that do not fit a non-negative int
        throw Gone.INSTANCE;
      }
      return (hi << 16) | lo;
    }
  }

  /** Control-flow signal for out-of-table reads; never an error report. */
  private static final class Gone extends RuntimeException {
    /**
     * One shared instance, built without suppression or a stack trace, so throwing it often costs
     * little.
     */
    static final Gone INSTANCE = new Gone();

    Gone() {
      super("outside the font table", null, false, false);
    }
  }

  /**
   * Returns {lookup indices ascending, feature values}. ScriptList is at header +4 and FeatureList
   * at +6.
   */
  private static int[][] pick(Table t, Features f, String script) {
    int scripts = t.start + t.u16(t.start + 4);
    int features = t.start + t.u16(t.start + 6);
    int count = t.u16(scripts);
    int found = -1;
    int dflt = -1;
    int latn = -1;
    // Compared with each 4-byte ScriptRecord tag; records are 6 bytes, tag followed by an offset
    // relative to the ScriptList.
    int want = Features.tag(script);
    for (int i = 0; i < count; i++) {
      int tag = tagAt(t, scripts + 2 + i * 6);
      int off = scripts + t.u16(scripts + 6 + i * 6);
      if (tag == want) {
        found = off;
      } else if (tag == Features.tag("DFLT")) {
        dflt = off;
      } else if (tag == Features.tag("latn")) {
        latn = off;
      }
    }
    // The requested script wins; otherwise DFLT, then latn, then the first script.
    int sc = found >= 0 ? found : dflt >= 0 ? dflt : latn >= 0 ? latn
        : (count > 0 ? scripts + t.u16(scripts + 6) : -1);
    if (sc < 0) {
      return new int[][] {{}, {}};
    }
    // The default LangSys offset comes first in the Script table. When it is 0, nothing runs, even
    // if a language is requested.
    int ls = t.u16(sc); // default language system
    if (ls == 0) {
      return new int[][] {{}, {}};
    }
    // lng1/lng2 carry the two halves of a language tag (0 when unset) that
    // selects that language's system instead of the default.
    int lang = (f.value(Features.tag("lng1"), 0) << 16) | f.value(Features.tag("lng2"), 0);
    if (lang != 0) {
      int records = t.u16(sc + 2);
      for (int i = 0; i < records; i++) {
        if (tagAt(t, sc + 4 + i * 6) == lang) {
          // A requested language without a record keeps the default LangSys.
          ls = t.u16(sc + 8 + i * 6);
          break;
        }
      }
    }
    if (ls == 0) {
      return new int[][] {{}, {}};
    }
    // LangSys offsets are relative to the Script table.
    ls += sc;
    // LangSys layout: lookupOrder at +0, required feature index at +2, feature count at +4,
    // indices from +6.
    int required = t.u16(ls + 2);
    int fc = t.u16(ls + 4);
    int featureCount = t.u16(features);
    TreeMap<Integer, Integer> out = new TreeMap<>();
    for (int i = -1; i < fc; i++) { // -1 slot: the required feature
      int fi = i < 0 ? required : t.u16(ls + 6 + i * 2);
      // 0xFFFF marks no required feature; indices past the FeatureList are skipped rather than
      // read.
      if (fi == 0xffff || fi >= featureCount) {
        continue;
      }
      int tag = tagAt(t, features + 2 + fi * 6);
      boolean defaultOn = false;
      for (int d : DEFAULT_ON) {
        if (d == tag) {
          defaultOn = true;
        }
      }
      // The required feature always runs with value 1.
      int value = i < 0 ? 1 : f.value(tag, defaultOn ? 1 : 0);
      if (value <= 0) {
        continue;
      }
      int ft = features + t.u16(features + 6 + fi * 6);
      int lc = t.u16(ft + 2);
      for (int j = 0; j < lc; j++) {
        // A lookup listed by several features keeps the largest value, e.g. values 1 and 3 give 3.
        // The alternate substitution later reads that value.
        out.merge(t.u16(ft + 4 + j * 2), value, Math::max);
      }
    }
    int[][] r = new int[2][out.size()];
    int i = 0;
    // TreeMap iteration yields lookup indices ascending, which substitute and position rely on for
    // lookup-list order.
    for (Map.Entry<Integer, Integer> e : out.entrySet()) { // TreeMap: ascending order
      r[0][i] = e.getKey();
      r[1][i++] = e.getValue();
    }
    return r;
  }

  /** GDEF glyph class: 1 base, 2 ligature, 3 mark, 4 component (0 when unclassed). */
  private int glyphClass(int glyph) {
    // Without a GDEF class table every glyph is class 0, so the base, ligature and mark ignore
    // flags never match.
    return gdefClasses < 0 ? 0 : classOf(gdef, gdefClasses, glyph);
  }

  /** True when a lookup with these flags ignores the glyph. */
  private boolean skipGlyph(int glyph, int flag, int set) {
    // 0xFF1E covers ignore-base, ignore-ligature, ignore-marks, use-mark-filtering-set and the
    // attachment type byte; the right-to-left bit 0x01 plays no part.
    if ((flag & 0xFF1E) == 0) {
      return false; // no ignore bits
    }
    int c = glyphClass(glyph);
    if (((flag & 0x02) != 0 && c == 1) || ((flag & 0x04) != 0 && c == 2)) {
      return true; // ignore base / ligature glyphs
    }
    // Glyphs of class 0 or 4 are never skipped past this point.
    if (c != 3) {
      return false; // marks are the only ones left to filter
    }
    if ((flag & 0x08) != 0) {
      return true; // ignore all marks
    }
    if ((flag & 0x10) != 0) { // ignore marks outside the mark filtering set
      // Under the filtering flag, a mark is kept only if the set exists and covers it.
      if (gdefSets == null || set >= gdefSets.length || coverage(gdef, gdefSets[set], glyph) < 0) {
        return true;
      }
    }
    // High byte of the flag: a nonzero type keeps only marks of that attachment class. Without an
    // attachment ClassDef every mark reads class 0, so all marks are skipped.
    int type = flag >> 8;
    return type != 0 && (gdefAttach < 0 ? 0 : classOf(gdef, gdefAttach, glyph)) != type;
  }

  /** Next glyph the lookup sees after {@code i}, or the run length. */
  private int next(Run r, int i, int flag, int set) {
    // Returns r.n when every later glyph is skipped; callers compare against r.n to detect the run
    // end.
    for (int j = i + 1; j < r.n; j++) {
      if (!skipGlyph(r.g[j], flag, set)) {
        return j;
      }
    }
    return r.n;
  }

  /** Previous visible glyph, or -1 at the run edge. */
  private int prev(Run r, int i, int flag, int set) {
    for (int j = i - 1; j >= 0; j--) {
      if (!skipGlyph(r.g[j], flag, set)) {
        return j;
      }
    }
    return -1;
  }

  /* ---- Lookup execution: returns the next position, or -1 when no rule fired ---- */

  private int lookupAt(int list, int index, Run r, int pos, int value, int depth) {
    // The lookup index is checked against the LookupList count before its offset is read.
    Table t = gsub;
    if (index >= t.u16(list)) {
      return -1; // index past the lookup list
    }
    // A nested lookup naming an enclosing one returns -1 instead of recursing. The finally block
    // removes the index, so sibling records can still run it.
    if (!r.active.add(index)) {
      return -1; // already running further up the nesting
    }
    try {
      return lookupAt0(list, index, r, pos, value, depth);
    } finally {
      r.active.remove(index);
    }
  }

  private int lookupAt0(int list, int index, Run r, int pos, int value, int depth) {
    Table t = gsub;
    // Lookup table: type, flag, subtable count, subtable offsets, then the mark filtering set
    // index after the offsets when flag bit 0x10 is set.
    int lookup = list + t.u16(list + 2 + index * 2);
    int type = t.u16(lookup);
    int flag = t.u16(lookup + 2);
    int subs = t.u16(lookup + 4);
    int set = (flag & 0x10) != 0 ? t.u16(lookup + 6 + subs * 2) : 0;
    // When the starting glyph is ignored under this lookup's flags, none of the subtables are
    // tried.
    if (skipGlyph(r.g[pos], flag, set)) {
      return -1; // the looked-up glyph itself is ignored
    }
    for (int s = 0; s < subs; s++) {
      int sub = lookup + t.u16(lookup + 6 + s * 2);
      int tp = type;
      if (tp == 7) { // extension: unwrap to the real subtable
        if (t.u16(sub) != 1) {
          continue;
        }
        tp = t.u16(sub + 2);
        sub += t.u32(sub + 4);
      }
      // The first subtable that fires decides the result; later subtables are not tried at this
      // position.
      int res = switch (tp) {
        case 1 -> single(t, sub, r, pos);
        case 2 -> multiple(t, sub, r, pos);
        case 3 -> alternate(t, sub, r, pos, value);
        case 4 -> ligature(t, sub, r, pos, flag, set);
        case 5 -> context(t, sub, r, pos, flag, set, list, depth, false, false);
        case 6 -> context(t, sub, r, pos, flag, set, list, depth, true, false);
        default -> -1;
      };
      if (res >= 0) {
        return res;
      }
    }
    return -1;
  }

  /** Coverage index, or -1 when the glyph is not covered. */
  private static int coverage(Table t, int cov, int glyph) {
    // Binary search in both formats relies on sorted glyph ids or ranges; unknown formats return
    // -1.
    int fmt = t.u16(cov);
    int n = t.u16(cov + 2);
    int lo = 0;
    int hi = n - 1;
    if (fmt == 1) { // array of glyph ids, sorted: binary search
      while (lo <= hi) {
        int mid = (lo + hi) >>> 1;
        int g = t.u16(cov + 4 + mid * 2);
        if (g == glyph) {
          return mid;
        }
        if (g < glyph) {
          lo = mid + 1;
        } else {
          hi = mid - 1;
        }
      }
    } else if (fmt == 2) { // ranges, sorted: binary search
      while (lo <= hi) {
        int mid = (lo + hi) >>> 1;
        int rec = cov + 4 + mid * 6;
        int a = t.u16(rec);
        int z = t.u16(rec + 2);
        if (glyph < a) {
          hi = mid - 1;
        } else if (glyph <= z) {
          // Range records give startCoverageIndex, e.g. range 10 to 20 starting at index 5 maps
          // glyph 13 to 8.
          return t.u16(rec + 4) + (glyph - a);
        } else {
          lo = mid + 1;
        }
      }
    }
    return -1;
  }

  /** Class of a glyph in a ClassDef (0 when not listed). */
  private static int classOf(Table t, int cd, int glyph) {
    int fmt = t.u16(cd);
    if (fmt == 1) {
      int first = t.u16(cd + 2);
      int n = t.u16(cd + 4);
      // Format 1 is a dense array from the first glyph, e.g. first 100 and count 3 give glyph 101
      // the second entry and glyph 103 class 0.
      return glyph >= first && glyph < first + n ? t.u16(cd + 6 + (glyph - first) * 2) : 0;
    }
    if (fmt != 2) {
      return 0;
    }
    int lo = 0;
    int hi = t.u16(cd + 2) - 1;
    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      int rec = cd + 4 + mid * 6;
      int a = t.u16(rec);
      int z = t.u16(rec + 2);
      if (glyph < a) {
        hi = mid - 1;
      } else if (glyph <= z) {
        return t.u16(rec + 4);
      } else {
        lo = mid + 1;
      }
    }
    return 0;
  }

  /* ---- GSUB subtables (each returns the next position, or -1) ---- */

  private static int single(Table t, int sub, Run r, int pos) {
    // Subtable +2 holds the coverage offset, as in every GSUB and GPOS subtable read here.
    int i = coverage(t, sub + t.u16(sub + 2), r.g[pos]);
    if (i < 0) {
      return -1;
    }
    int fmt = t.u16(sub);
    if (fmt == 1) {
      // The signed delta wraps modulo 65536, e.g. glyph 10 with delta -12 becomes 65534.
      r.g[pos] = (r.g[pos] + t.s16(sub + 4)) & 0xFFFF;
    } else if (fmt == 2 && i < t.u16(sub + 4)) {
      r.g[pos] = t.u16(sub + 6 + i * 2);
    } else {
      return -1;
    }
    return pos + 1;
  }

  private static int multiple(Table t, int sub, Run r, int pos) {
    int i = coverage(t, sub + t.u16(sub + 2), r.g[pos]);
    if (i < 0 || i >= t.u16(sub + 4)) {
      return -1;
    }
    int seq = sub + t.u16(sub + 6 + i * 2);
    int n = t.u16(seq);
    if (n == 0) {
      return -1; // empty sequences are not applied
    }
    int[] out = new int[n];
    for (int k = 0; k < n; k++) {
      out[k] = t.u16(seq + 2 + k * 2);
    }
    r.replace(pos, 1, out);
    // Returning past the inserted glyphs keeps this lookup from re-examining its own output.
    return pos + n;
  }

  private static int alternate(Table t, int sub, Run r, int pos, int value) {
    int i = coverage(t, sub + t.u16(sub + 2), r.g[pos]);
    if (i < 0 || i >= t.u16(sub + 4)) {
      return -1;
    }
    int set = sub + t.u16(sub + 6 + i * 2);
    int n = t.u16(set);
    // Value 1 picks the first alternate, the default for on-by-default features and for nested
    // context calls; any value beyond the set leaves the glyph alone.
    if (value < 1 || value > n) {
      return -1; // no alternate selected
    }
    r.g[pos] = t.u16(set + 2 + (value - 1) * 2);
    return pos + 1;
  }

  /**
   * Ligatures in the set are tried in stored order, and the first full match wins.
   */
  private int ligature(Table t, int sub, Run r, int pos, int flag, int set) {
    int i = coverage(t, sub + t.u16(sub + 2), r.g[pos]);
    if (i < 0 || i >= t.u16(sub + 4)) {
      return -1;
    }
    int ls = sub + t.u16(sub + 6 + i * 2);
    int n = t.u16(ls);
    set: for (int k = 0; k < n; k++) {
      int lig = ls + t.u16(ls + 2 + k * 2);
      int comps = t.u16(lig + 2); // includes the first glyph
      if (comps < 1) {
        continue;
      }
      int[] at = new int[comps];
      at[0] = pos;
      for (int c = 1; c < comps; c++) { // components skip ignored glyphs
        int j = next(r, at[c - 1], flag, set);
        // Components must match by glyph id in order, but glyphs skipped under the lookup flags
        // may sit between them.
        if (j >= r.n || r.g[j] != t.u16(lig + 2 + c * 2)) {
          continue set;
        }
        at[c] = j;
      }
      // Skipped glyphs between components remember which component they followed.
      for (int c = 1; c < comps; c++) {
        // e.g. components found at 0 and 2 with a skipped mark at 1: the mark records component 0,
        // which markAttach later reads.
        for (int s = at[c - 1] + 1; s < at[c]; s++) {
          r.comp[s] = c - 1;
        }
      }
      r.g[pos] = t.u16(lig);
      // Removal goes from the last component back, so the earlier indices in at stay valid while
      // later ones are deleted.
      for (int c = comps - 1; c >= 1; c--) { // drop the absorbed components
        r.replace(at[c], 1);
      }
      r.lig[pos] = comps;
      // Skipped glyphs between components now follow the ligature glyph, so they are the next ones
      // examined.
      return pos + 1;
    }
    return -1;
  }

  /* ---- Contextual matching: format 1 (glyph rule sets), format 2 (class
   *      rule sets), format 3 (one rule as coverages). ---- */

  /**
   * The shared context engine. Matches either glyph ids, classes, or coverages
   * depending on the subtable format, then dispatches each matched position
   * through the nested sequence lookups in order.
   */
  private int context(Table t, int sub, Run r, int pos, int flag, int set,
      int list, int depth, boolean chained, boolean forPos) {
    int fmt = t.u16(sub);
    int g = r.g[pos];
    // Formats 1 and 2 gate only the first input glyph by coverage; the rule then checks the rest.
    if (fmt == 1 || fmt == 2) {
      int i = coverage(t, sub + t.u16(sub + 2), g);
      if (i < 0) {
        return -1;
      }
      int bcd = 0;
      int icd = 0;
      int lcd = 0;
      int mode;
      int sets;
      int count;
      int idx;
      // Format 1 rule sets are indexed by coverage index, format 2 by the first glyph's class
      // under the input ClassDef.
      if (fmt == 1) {
        mode = 0; // glyph ids
        sets = sub + 6;
        count = t.u16(sub + 4);
        idx = i;
      } else {
        mode = 1; // class ids
        // Chained format 2 carries separate ClassDefs for backtrack, input and lookahead, at +4,
        // +6 and +8.
        if (chained) {
          bcd = sub + t.u16(sub + 4);
          icd = sub + t.u16(sub + 6);
          lcd = sub + t.u16(sub + 8);
          count = t.u16(sub + 10);
          sets = sub + 12;
        } else {
          icd = sub + t.u16(sub + 4);
          count = t.u16(sub + 6);
          sets = sub + 8;
        }
        idx = classOf(t, icd, g);
      }
      if (idx >= count) {
        return -1;
      }
      // A zero rule-set offset means no rules for this glyph or class.
      int off = t.u16(sets + idx * 2);
      if (off == 0) {
        return -1;
      }
      int rs = sub + off;
      int n = t.u16(rs);
      for (int k = 0; k < n; k++) {
        int rule = rs + t.u16(rs + 2 + k * 2);
        int bc = 0;
        int lc = 0;
        int bBase = 0;
        int lBase = 0;
        int ic;
        int iBase;
        int nrec;
        int first;
        // Chained rule: backtrack count and items, input count and count-1 items, lookahead count
        // and items, then SequenceLookupRecords.
        if (chained) {
          bc = t.u16(rule);
          bBase = rule + 2;
          int inp = rule + 2 + bc * 2;
          ic = t.u16(inp);
          if (ic < 1) {
            continue; // the input always includes the first glyph
          }
          iBase = inp;
          int la = inp + 2 + (ic - 1) * 2;
          lc = t.u16(la);
          lBase = la + 2;
          int rec = la + 2 + lc * 2;
          nrec = t.u16(rec);
          first = rec + 2;
        } else {
          // Plain rule: input count, record count, count-1 input items, then the records.
          ic = t.u16(rule);
          if (ic < 1) {
            continue; // the input always includes the first glyph
          }
          // iBase points one item before the stored inputs, so item index j from 1 lands on the
          // j-th input; the chained branch does the same with inp.
          iBase = rule + 2;
          nrec = t.u16(rule + 2);
          first = rule + 4 + (ic - 1) * 2;
        }
        int[] in = new int[ic];
        // iFrom is 1 because the first glyph already matched through coverage or class selection.
        if (match(t, mode, bcd, icd, lcd, sub, r, pos, flag, set, bc, bBase, ic, iBase, 1, lc, lBase, in)) {
          // The first matching rule applies; later rules in the set are never tried.
          return nested(t, nrec, first, r, in, list, depth, forPos);
        }
      }
      return -1;
    }
    if (fmt != 3) {
      return -1;
    }
    int bc;
    int bBase;
    int ic;
    int iBase;
    int lc;
    int lBase;
    int nrec;
    int first;
    if (chained) {
      // Format 3 stores a coverage offset for every input, including the first, so matching starts
      // at input 0 in mode 2.
      bc = t.u16(sub + 2);
      bBase = sub + 4;
      int inp = sub + 4 + bc * 2;
      ic = t.u16(inp);
      iBase = inp + 2;
      int la = inp + 2 + ic * 2;
      lc = t.u16(la);
      lBase = la + 2;
      int rec = la + 2 + lc * 2;
      nrec = t.u16(rec);
      first = rec + 2;
    } else {
      bc = 0;
      bBase = 0;
      ic = t.u16(sub + 2);
      lc = 0;
      lBase = 0;
      nrec = t.u16(sub + 4);
      iBase = sub + 6;
      first = sub + 6 + ic * 2;
    }
    if (ic < 1) {
      return -1;
    }
    int[] in = new int[ic];
    // Coverage offsets in format 3 are relative to the subtable, which is why sub goes to match.
    if (!match(t, 2, 0, 0, 0, sub, r, pos, flag, set, bc, bBase, ic, iBase, 0, lc, lBase, in)) {
      return -1;
    }
    return nested(t, nrec, first, r, in, list, depth, forPos);
  }

  /**
   * Match one rule's backtrack, input (from input index {@code iFrom}), and
   * lookahead items, writing the input glyph positions into {@code in}. Modes:
   * 0 = glyph-id arrays, 1 = class arrays, 2 = coverage tables.
   */
  private boolean match(Table t, int mode, int bcd, int icd, int lcd, int sub,
      Run r, int pos, int flag, int set, int bc, int bBase, int ic, int iBase,
      int iFrom, int lc, int lBase, int[] in) {
    // Locate the input glyphs first, then check them.
    in[0] = pos;
    // Input positions come from next(), so glyphs the lookup ignores may lie between them; a run
    // too short fails before any item is checked.
    for (int j = 1; j < ic; j++) {
      in[j] = next(r, in[j - 1], flag, set);
      if (in[j] >= r.n) {
        return false;
      }
    }
    for (int j = iFrom; j < ic; j++) {
      if (!item(t, mode, icd, sub, iBase, j, r.g[in[j]])) {
        return false;
      }
    }
    int p = pos;
    // Backtrack items are stored nearest first, matching the outward walk from the first input.
    for (int j = 0; j < bc; j++) { // backtrack nearest the match first
      p = prev(r, p, flag, set);
      if (p < 0 || !item(t, mode, bcd, sub, bBase, j, r.g[p])) {
        return false;
      }
    }
    // The lookahead starts after the last input glyph, not after the first.
    p = in[ic - 1];
    for (int j = 0; j < lc; j++) {
      p = next(r, p, flag, set);
      if (p >= r.n || !item(t, mode, lcd, sub, lBase, j, r.g[p])) {
        return false;
      }
    }
    return true;
  }

  /** One context item against a glyph, per the subtable's matching mode. */
  private static boolean item(Table t, int mode, int cd, int sub, int arr, int j, int glyph) {
    // In mode 2 the stored value is a coverage offset from the subtable; in modes 0 and 1 it is a
    // glyph id or a class.
    int v = t.u16(arr + j * 2);
    return switch (mode) {
      case 0 -> v == glyph;
      case 1 -> classOf(t, cd, glyph) == v;
      default -> coverage(t, sub + v, glyph) >= 0;
    };
  }

  /**
   * Dispatch a matched context's nested sequence lookups, in rule order and at
   * their recorded sequence positions, folding each lookup's length change into
   * the positions of the ones after it. Returns where the caller continues the
   * scan.
   */
  private int nested(Table t, int count, int first, Run r, int[] in, int list, int depth, boolean forPos) {
    // e.g. inputs at 2 and 3: a nested multiple substitution at sequence 0 grows the run by 1, so
    // the record for sequence 1 acts at 4 and the scan resumes at 5.
    int delta = 0;
    for (int k = 0; k < count; k++) {
      int seq = t.u16(first + k * 4);
      int idx = t.u16(first + 2 + k * 4);
      // Sequence indices beyond the matched inputs, or positions pushed out of the run by earlier
      // shrinking, are skipped.
      if (seq >= in.length) {
        continue;
      }
      int at = in[seq] + delta;
      if (at < 0 || at >= r.n) {
        continue;
      }
      int before = r.n;
      if (forPos) {
        posAt(list, idx, r, at, depth + 1);
      } else {
        lookupAt(list, idx, r, at, 1, depth + 1);
      }
      // Only length changes shift later records; rewritten glyph ids do not.
      delta += r.n - before;
    }
    // The max keeps the scan at least one past the first input even when nested ligatures shrank
    // the run.
    return Math.max(in[in.length - 1] + 1 + delta, in[0] + 1);
  }

  private int posAt(int list, int index, Run r, int pos, int depth) {
    Table t = gpos;
    if (index >= t.u16(list)) {
      return -1; // index past the lookup list
    }
    // Same re-entry guard as lookupAt, sharing the Run's active set.
    if (!r.active.add(index)) {
      return -1; // already running further up the nesting
    }
    try {
      return posAt0(list, index, r, pos, depth);
    } finally {
      r.active.remove(index);
    }
  }

  private int posAt0(int list, int index, Run r, int pos, int depth) {
    Table t = gpos;
    int lookup = list + t.u16(list + 2 + index * 2);
    int type = t.u16(lookup);
    int flag = t.u16(lookup + 2);
    int subs = t.u16(lookup + 4);
    // Lookup layout matches lookupAt0: the mark filtering set index follows the subtable offsets.
    int set = (flag & 0x10) != 0 ? t.u16(lookup + 6 + subs * 2) : 0;
    if (skipGlyph(r.g[pos], flag, set)) {
      return -1; // the looked-up glyph itself is ignored
    }
    for (int s = 0; s < subs; s++) {
      int sub = lookup + t.u16(lookup + 6 + s * 2);
      int tp = type;
      // GPOS extensions are type 9, with the same layout as the GSUB extension.
      if (tp == 9) { // extension: unwrap to the real subtable
        if (t.u16(sub) != 1) {
          continue;
        }
        tp = t.u16(sub + 2);
        sub += t.u32(sub + 4);
      }
      int res = switch (tp) {
        case 1 -> singlePos(t, sub, r, pos);
        case 2 -> pair(t, sub, r, pos, flag, set);
        case 3 -> cursive(t, sub, r, pos, flag, set);
        case 4, 5, 6 -> markAttach(t, tp, sub, r, pos, flag, set);
        case 7 -> context(t, sub, r, pos, flag, set, list, depth, false, true);
        case 8 -> context(t, sub, r, pos, flag, set, list, depth, true, true);
        default -> -1;
      };
      if (res >= 0) {
        return res;
      }
    }
    return -1;
  }

  /* ---- GPOS: single/pair adjustments add to the advance and placement;
   *      mark attachment places a mark at its base's anchor; cursive joins a
   *      glyph's entry to the previous glyph's exit. Each returns the next
   *      position or -1. ---- */

  /** Resolve a device/variation-index table's delta at this instance, or 0. */
  private float device(Table t, int parent, int off, Run r) {
    // No offset, no variation store, or no coordinates each give a delta of 0.
    if (off == 0 || store == null || r.coords == null) {
      return 0f;
    }
    int d = parent + off;
    // deltaFormat sits at +4; for a VariationIndex table +0 and +2 hold the outer and inner
    // indices passed to the store.
    if (t.u16(d + 4) != 0x8000) { // only VariationIndex tables apply; hinting deltas are ignored
      return 0f;
    }
    return store.delta(t.u16(d), t.u16(d + 2), r.coords);
  }

  /** Read a ValueRecord and add its placement and x-advance to the glyph at
   *  {@code at}. {@code sub} is the subtable's start, the base of its
   *  Device/VariationIndex offsets. */
  private void value(Table t, int rec, int vf, int sub, Run r, int at) {
    // Fields appear in flag-bit order, 2 bytes each and present only when their bit is set, e.g.
    // flags 0x0005 put xPlacement at rec and xAdvance at rec+2.
    int o = rec;
    float xp = 0f;
    float yp = 0f;
    float xa = 0f;
    if ((vf & 0x0001) != 0) {
      xp = t.s16(o);
      o += 2;
    }
    if ((vf & 0x0002) != 0) {
      yp = t.s16(o);
      o += 2;
    }
    if ((vf & 0x0004) != 0) {
      xa = t.s16(o);
      o += 2;
    }
    if ((vf & 0x0008) != 0) {
      o += 2; // yAdvance is ignored horizontally
    }
    if ((vf & 0x0010) != 0) {
      // Device offsets in a ValueRecord are relative to the subtable, hence sub as the parent.
      xp += device(t, sub, t.u16(o), r);
      o += 2;
    }
    if ((vf & 0x0020) != 0) {
      yp += device(t, sub, t.u16(o), r);
      o += 2;
    }
    if ((vf & 0x0040) != 0) {
      xa += device(t, sub, t.u16(o), r);
    }
    // Values add up, so several lookups positioning the same glyph combine.
    r.pos.xo[at] += xp;
    r.pos.yo[at] += yp;
    r.pos.dx[at] += xa;
  }

  private static int popcount(int v) {
    // ValueRecord size in 16-bit fields is the number of set low-byte flag bits, e.g. 0x0044 gives
    // 2 fields, 4 bytes.
    return Integer.bitCount(v & 0xff);
  }

  private int singlePos(Table t, int sub, Run r, int pos) {
    int i = coverage(t, sub + t.u16(sub + 2), r.g[pos]);
    if (i < 0) {
      return -1;
    }
    int fmt = t.u16(sub);
    int vf = t.u16(sub + 4);
    if (fmt == 1) {
      value(t, sub + 6, vf, sub, r, pos);
    } else if (fmt == 2 && i < t.u16(sub + 6)) {
      // Format 2 stores one ValueRecord per covered glyph, indexed by coverage index.
      value(t, sub + 8 + i * popcount(vf) * 2, vf, sub, r, pos);
    } else {
      return -1;
    }
    return pos + 1;
  }

  /** Format 1: pair sets per first glyph, searched for the second glyph;
   *  format 2: a class1 x class2 matrix of value records. */
  private int pair(Table t, int sub, Run r, int pos, int flag, int set) {
    int fmt = t.u16(sub);
    int i = coverage(t, sub + t.u16(sub + 2), r.g[pos]);
    if (i < 0) {
      return -1;
    }
    // The partner is the next glyph the lookup does not ignore, so kerning reaches across skipped
    // marks.
    int j = next(r, pos, flag, set);
    if (j >= r.n) {
      return -1;
    }
    int vf1 = t.u16(sub + 4);
    int vf2 = t.u16(sub + 6);
    int size1 = popcount(vf1) * 2;
    int size2 = popcount(vf2) * 2;
    int rec;
    if (fmt == 1) {
      if (i >= t.u16(sub + 8)) {
        return -1;
      }
      int ps = sub + t.u16(sub + 10 + i * 2);
      int n = t.u16(ps);
      // Each PairValueRecord is the second glyph id plus both value records; records are sorted by
      // that id for the binary search.
      int rs = 2 + size1 + size2;
      int lo = 0;
      int hi = n - 1;
      rec = -1;
      while (lo <= hi) {
        int mid = (lo + hi) >>> 1;
        int g = t.u16(ps + 2 + mid * rs);
        if (g == r.g[j]) {
          rec = ps + 2 + mid * rs + 2;
          break;
        }
        if (g < r.g[j]) {
          lo = mid + 1;
        } else {
          hi = mid - 1;
        }
      }
      if (rec < 0) {
        return -1;
      }
    } else if (fmt == 2) {
      int c1 = classOf(t, sub + t.u16(sub + 8), r.g[pos]);
      int c2 = classOf(t, sub + t.u16(sub + 10), r.g[j]);
      int n1 = t.u16(sub + 12);
      int n2 = t.u16(sub + 14);
      if (c1 >= n1 || c2 >= n2) {
        return -1;
      }
      // Class records form a row-major matrix, e.g. 3 second classes, c1=2 and c2=1 give record
      // index 7.
      rec = sub + 16 + (c1 * n2 + c2) * (size1 + size2);
    } else {
      return -1;
    }
    value(t, rec, vf1, sub, r, pos);
    value(t, rec + size1, vf2, sub, r, j);
    // When the second record writes nothing, the partner stays available as the first glyph of its
    // own pair.
    return vf2 == 0 ? pos + 1 : j + 1; // skip the partner only when it was written
  }

  /** Anchor point in font units: the coordinates plus any device/variation
   *  delta the reference carries (anchor formats 1-3). */
  private float[] anchor(Table t, int a, Run r) {
    // Formats 1 and 2 use only x and y; format 2's contour point is not read.
    float x = t.s16(a + 2);
    float y = t.s16(a + 4);
    if (t.u16(a) == 3) { // format 3: device/variation-index deltas
      x += device(t, a, t.u16(a + 6), r);
      y += device(t, a, t.u16(a + 8), r);
    }
    return new float[] {x, y};
  }

  /**
   * GPOS type 3: join this glyph's entry anchor to the previous glyph's exit
   * anchor. Sets the previous glyph's advance to end at its exit, shifts this
   * glyph back by its entry x, and records the vertical difference and the
   * attachment.
   */
  private int cursive(Table t, int sub, Run r, int pos, int flag, int set) {
    int cov = sub + t.u16(sub + 2);
    int ci = coverage(t, cov, r.g[pos]);
    int count = t.u16(sub + 4);
    if (ci < 0 || ci >= count) {
      return -1;
    }
    // EntryExitRecords follow the count, 4 bytes each: entry anchor offset then exit anchor
    // offset, relative to the subtable.
    int entry = t.u16(sub + 6 + ci * 4);
    // The previous visible glyph must also be covered and have an exit anchor.
    int j = prev(r, pos, flag, set);
    if (entry == 0 || j < 0) {
      return -1; // no entry point, or nothing to chain onto
    }
    int cj = coverage(t, cov, r.g[j]);
    if (cj < 0 || cj >= count) {
      return -1; // the previous glyph has no exit record
    }
    int exit = t.u16(sub + 8 + cj * 4);
    if (exit == 0) {
      return -1;
    }
    float[] en = anchor(t, sub + entry, r);
    float[] ex = anchor(t, sub + exit, r);
    Pos p = r.pos;
    // This assignment replaces earlier adjustments other than the previous glyph's own entry
    // shift, e.g. advance 500 and exit x 480 give dx -20.
    int entryJ = t.u16(sub + 6 + cj * 4);
    float shiftJ = p.kind[j] == ATTACH_CURSIVE && entryJ != 0 ? anchor(t, sub + entryJ, r)[0] : 0f;
    p.dx[j] = ex[0] - r.adv.applyAsInt(r.g[j]) - shiftJ; // previous glyph's advance ends at its exit
    // The glyph moves back by its entry x in both offset and advance, so its entry point sits at
    // the pen.
    p.dx[pos] -= en[0];
    p.xo[pos] -= en[0];
    // Only the vertical difference is stored here; position() later adds the previous glyph's
    // resolved y offset.
    p.yo[pos] = ex[1] - en[1];
    p.attach[pos] = j;
    p.kind[pos] = ATTACH_CURSIVE;
    return pos + 1;
  }

  /**
   * Mark-to-base (4), mark-to-ligature (5), and mark-to-mark (6): place the
   * mark at {@code pos} so its anchor meets the target's anchor. Mark-to-mark
   * takes the previous visible glyph, which must be a mark; the others take
   * the nearest previous glyph that is neither a mark nor ignored. The mark
   * gives up its own advance.
   */
  private int markAttach(Table t, int type, int sub, Run r, int pos, int flag, int set) {
    int mi = coverage(t, sub + t.u16(sub + 2), r.g[pos]);
    if (mi < 0) {
      return -1;
    }
    int j;
    if (type == 6) {
      j = prev(r, pos, flag, set);
      // When GDEF classes exist the target must be a mark; without them any previous visible glyph
      // is accepted.
      if (j < 0 || (gdefClasses >= 0 && glyphClass(r.g[j]) != 3)) {
        return -1;
      }
    } else {
      // Walks back past marks and ignored glyphs; without GDEF classes no glyph counts as a mark,
      // so the nearest non-ignored glyph is taken.
      for (j = pos - 1; j >= 0; j--) {
        int c = gdefClasses < 0 ? 0 : glyphClass(r.g[j]);
        if (c != 3 && !skipGlyph(r.g[j], flag, set)) {
          break;
        }
      }
      if (j < 0) {
        return -1;
      }
    }

    // Layout: mark coverage +2, base coverage +4, class count +6, MarkArray +8, base, ligature or
    // mark2 array +10.
    int bi = coverage(t, sub + t.u16(sub + 4), r.g[j]);
    if (bi < 0) {
      return -1;
    }
    int classes = t.u16(sub + 6);
    int markArray = sub + t.u16(sub + 8);
    int arr = sub + t.u16(sub + 10);
    if (mi >= t.u16(markArray)) {
      return -1;
    }
    // MarkRecords are 4 bytes: mark class, then an anchor offset relative to the MarkArray.
    int mc = t.u16(markArray + 2 + mi * 4);
    int mo = t.u16(markArray + 4 + mi * 4);
    if (mo == 0 || mc >= classes || bi >= t.u16(arr)) {
      return -1;
    }
    int table;
    int bo;
    if (type == 5) { // one attachment row per ligature component
      table = arr + t.u16(arr + 2 + bi * 2);
      int comps = t.u16(table);
      if (comps < 1) {
        return -1;
      }
      // A mark skipped inside the ligature uses the component it followed;
      // otherwise the ligature's last component.
      int c = r.comp[pos] >= 0 ? r.comp[pos] : r.lig[j] > 0 ? r.lig[j] - 1 : comps - 1;
      c = Math.min(c, comps - 1);
      // Each component row has one anchor offset per class, relative to the LigatureAttach table;
      // the component index is clamped to the row count.
      bo = t.u16(table + 2 + (c * classes + mc) * 2);
    } else {
      table = arr;
      // Base and mark2 records are rows of class-count anchor offsets, relative to the array
      // table.
      bo = t.u16(arr + 2 + (bi * classes + mc) * 2);
    }
    if (bo == 0) {
      return -1;
    }
    float[] ma = anchor(t, markArray + mo, r);
    float[] ba = anchor(t, table + bo, r);
    Pos p = r.pos;
    // e.g. base anchor (300, 700) and mark anchor (50, 0) give offset (250, 700) before position()
    // subtracts the advances in between.
    p.xo[pos] = ba[0] - ma[0];
    p.yo[pos] = ba[1] - ma[1];
    // Cancelling the mark's advance keeps the pen where the base left it.
    p.dx[pos] = -r.adv.applyAsInt(r.g[pos]); // the mark takes no advance of its own
    p.attach[pos] = j;
    p.kind[pos] = ATTACH_MARK;
    return pos + 1;
  }

}
