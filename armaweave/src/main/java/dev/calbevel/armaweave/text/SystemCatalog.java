/*
 * Builds, on first use, a map from lowercased family to installed styles, taken from one fc-list
 * scan or else from the JDK's font list, and answers family, CSS-generic and per-codepoint
 * fallback lookups against it. A family lookup resolves the name directly or through a
 * metric-compatible substitute, keeps the requested slope, and picks the entry nearest the weight,
 * building its Face lazily. Fallback lookups reuse faces already parsed, then ask fc-match for a
 * file and cache the result per codepoint, with NONE marking misses. While PageExecutor forbids
 * font loading, any step needing the map, a file or a subprocess returns Face.PENDING.
 */
package dev.calbevel.armaweave.text;

import dev.calbevel.armaweave.font.FontFace;
import dev.calbevel.armaweave.font.TrueType;
import dev.calbevel.armaweave.page.PageExecutor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** A singleton map of the installed fonts.
 *
 *  Families and files come from one `fc-list` run; where fontconfig is absent, Java's font
 *  list supplies the families instead. Faces are matched by family name, by CSS generic
 *  name, and by codepoint coverage for fallback and colour emoji. */
public final class SystemCatalog implements FontProvider {

    /**
     * Created eagerly with the class, but the font scan itself waits for the first lookup.
     */
    private static final SystemCatalog SHARED = new SystemCatalog();
    private static final float UNITS = 1000.0F;

    public static SystemCatalog shared() { return SHARED; }


    /** Where families resolved from, and how many there are. */
    public String describe() {
        // The volatile field is read once so the null test and the size refer to the same map;
        // this never triggers a scan.
        var f = families;
        return f == null ? "unloaded" : (fontconfig ? "fontconfig" : "java") + "/" + f.size();
    }

    /** One installed (family, weight, italic slope). A variable font spans weights
     *  weight..weightMax; a static face is the range weight..weight. */
    private static final class Entry {

        final String family;
        final int weight;
        final int weightMax;
        final boolean italic;
        final String file;   // a real font file, or null for a java.awt Font
        /**
         * The JDK font this entry wraps when families came from Java's list; null for fontconfig
         * entries.
         */
        final java.awt.Font java;
        /**
         * The built face, or NONE once building failed; volatile so faceOf's unlocked first read
         * sees a face written under the lock.
         */
        volatile Face face;


        Entry(String family, int w, int wx, boolean italic, String file, java.awt.Font j) {
            this.family = family;
            this.weight = w;
            this.weightMax = wx;
            this.italic = italic;
            this.file = file;
            this.java = j;
        }
    }


    // Family (lowercased) → its installed styles. Built once.
    private volatile Map<String, List<Entry>> families;

    // Requested family (lowercased) → resolved family key, or NONE when nothing matched.
    private final Map<String, Object> aliases = new ConcurrentHashMap<>();
    /**
     * Fallback results keyed by codepoint shifted left two bits, with bold in bit 1 and italic in
     * bit 0; NONE records a miss.
     */
    private final Map<Long, Face> fallbacks = new ConcurrentHashMap<>();
    /**
     * Parsed faces by file path plus a style suffix, so each file and style is read at most once;
     * NONE records a file that failed to parse.
     */
    private final Map<String, Face> files = new ConcurrentHashMap<>();
    /**
     * Every face parsed from a file, in load order; fallback searches scan it before running
     * fc-match, and copy-on-write lets them scan while another thread appends.
     */
    private final List<Face> loaded = new java.util.concurrent.CopyOnWriteArrayList<>();
    private Boolean fcPresent;
    /**
     * True when families came from fc-list; every later fc-match call is gated on it.
     */
    private volatile boolean fontconfig;

    /** Lazy: the font list is built on the first request. */
    private Map<String, List<Entry>> load() {

        // Double-checked: the fast path reads the volatile field without locking, and the second
        // check under the lock keeps two threads from both running fc-list.
        var f = families;
        if (f != null)
            return f;

        synchronized (this) {
            if (families != null)
                return families;
            var m = fromFontconfig();
            // Assigned before families is published, so a thread that sees the map through the
            // volatile write also sees this flag.
            fontconfig = m != null;
            if (m == null)
                m = fromJava();
            return families = m;
        }
    }


    /**
     * Pulls every integer from the weight column, which may list one weight or several for a
     * variable font.
     */
    private static final java.util.regex.Pattern NUM = java.util.regex.Pattern.compile("[0-9]+");
    /** Full names and PostScript names (lowercased) → font file, as fontconfig lists them. */
    private volatile Map<String, String> localNames = Map.of();


    /** The font file fontconfig lists under this full or PostScript name, or null. */
    public String localFile(String name) {
        load();
        // Calls load because localNames is filled as a side effect of the fontconfig scan; with
        // Java's list it stays empty and every name gives null.
        return localNames.get(name.toLowerCase(java.util.Locale.ROOT));
    }


    /** One fc-list scan covers every installed face: file, family, weight, slant, width and
     *  names per line. Returns null when fc-list is unavailable, fails, or lists no usable
     *  family. fontconfig's weights are on its own 0–210 scale and map through fromFc. */
    private Map<String, List<Entry>> fromFontconfig() {

        // Columns are tab-separated, one face per line; column 6 holds lang=fullname pairs joined
        // by '|', column 7 the PostScript name. The scan may take up to 15 seconds before it is
        // abandoned.
        var out = run(15, "fc-list", "-f",
                "%{file}\t%{family[0]}\t%{weight}\t%{slant}\t%{width}\t%{index}\t"
                        + "%{[]fullname,fullnamelang{%{fullnamelang}=%{fullname}|}}\t%{postscriptname}\\n");

        if (out == null || out.isBlank())
            return null;

        var byKey = new LinkedHashMap<String, int[]>();   // "file|italic" → merged {min,max}
        var meta = new LinkedHashMap<String, String[]>(); // "file|italic" → {file,family,italic}

        // Full name (English preferred) and PostScript name → file; the first file listed wins.
        var names = new ConcurrentHashMap<String, String>();

        for (var line : out.split("\n")) {

            var c = line.split("\t");
            // Lines with fewer than six columns are dropped; the name columns after them are
            // optional.
            if (c.length < 6)
                continue;

            var file = c[0];
            var lf = file.toLowerCase(java.util.Locale.ROOT);
            // Only single-face .ttf/.otf files are read.
            if (!lf.endsWith(".ttf") && !lf.endsWith(".otf"))
                continue;

            // For pairs such as de=X|en=Y the first non-empty name is taken, then replaced by the
            // first en name, where the scan stops; pairs with nothing after '=' are ignored.
            if (c.length > 6) {
                String full = null;
                for (var n : c[6].split("\\|")) {
                    int eq = n.indexOf('=');
                    if (eq >= 0 && n.length() != eq + 1) {
                        if (full == null || n.substring(0, eq).equals("en"))
                            full = n.substring(eq + 1);
                        if (n.substring(0, eq).equals("en"))
                            break;
                    }
                }
                if (full != null)
                    names.putIfAbsent(full.toLowerCase(java.util.Locale.ROOT), file);
                if (c.length > 7 && !c[7].isBlank())
                    names.putIfAbsent(c[7].strip().toLowerCase(java.util.Locale.ROOT), file);
            }

            // Only normal-width faces (fontconfig width 100) join a family's pool; the rest
            // stay reachable by name only.
            if (!c[4].trim().equals("100"))
                continue;

            // Each listed weight maps to CSS; a variable font listing 40 and 210 yields 200 and
            // 900, which become the entry's range.
            var w = new ArrayList<Integer>();
            var mt = NUM.matcher(c[2]);
            while (mt.find())
                w.add(fromFc(Integer.parseInt(mt.group())));
            if (w.isEmpty())
                continue;

            // Any slant other than 0, oblique included, counts as italic.
            boolean italic = !c[3].trim().equals("0");
            String key = file + "|" + italic;
            // Starts at {1000, 1} so the first weight seen replaces both bounds; repeated lines
            // for the same file and slope widen one range instead of adding entries.
            int[] r = byKey.computeIfAbsent(key, k -> new int[] {1000, 1});
            for (int x : w) {
                r[0] = Math.min(r[0], x);
                r[1] = Math.max(r[1], x);
            }
            // The family name on the first line seen for a file and slope labels the merged entry.
            meta.putIfAbsent(key, new String[] {file, c[1].trim(), italic ? "1" : "0"});
        }

        var m = new ConcurrentHashMap<String, List<Entry>>();
        for (var e : byKey.entrySet()) {
            var md = meta.get(e.getKey());
            int[] r = e.getValue();
            // Grouped under the lowercased family while the Entry keeps the family as listed.
            m.computeIfAbsent(md[1].toLowerCase(java.util.Locale.ROOT), k -> new ArrayList<>())
                    .add(new Entry(md[1], r[0], r[1], md[2].equals("1"), md[0], null));
        }
        // Published even when no family survived, so name lookups still work although this returns
        // null and Java's list then supplies families.
        localNames = names;

        return m.isEmpty() ? null : m;
    }


    /** fontconfig weight (0–210) → CSS weight (100–900), interpolated linearly between the
     *  knots of the table below. */
    static int fromFc(int fc) {

        // {fontconfig weight, css weight}
        final int[][] T = {{0, 100}, {40, 200}, {50, 300}, {75, 380}, {80, 400},
                {100, 500}, {180, 600}, {200, 700}, {205, 800}, {210, 900}};

        // Example: fc 90 lies between knots 80 and 100, giving 400 + 100 * 10 / 20 = 450; integer
        // division truncates.
        if (fc <= 0)
            return 100;
        for (int i = 1; i < T.length; i++)
            if (fc <= T[i][0])
                return T[i - 1][1] + (T[i][1] - T[i - 1][1]) * (fc - T[i - 1][0])
                        / (T[i][0] - T[i - 1][0]);
        // Anything above 210 clamps to 900.
        return 900;
    }


    /** Without fontconfig, Java's font list supplies the families. */
    private Map<String, List<Entry>> fromJava() {

        var m = new ConcurrentHashMap<String, List<Entry>>();

        try {
            java.awt.Font[] every;
            // Serialised with the other JDK font work.
            synchronized (SystemFonts.JDK) {
                // getAllFonts answers every installed face, including styled ones, which the loop
                // below sorts into families.
                every = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
            }

            for (var f : every) {
                String fam = f.getFamily(java.util.Locale.ROOT);
                String nm = f.getFontName(java.util.Locale.ROOT);
                // The style is the name with the family prefix removed, compared without case:
                // family Foo and name Foo Bold Italic give " bold italic", weight 700, italic. A
                // name not starting with the family is searched whole.
                String style = nm.length() > fam.length() && nm.toLowerCase(java.util.Locale.ROOT).startsWith(fam.toLowerCase(java.util.Locale.ROOT))
                        ? nm.substring(fam.length()).toLowerCase(java.util.Locale.ROOT) : nm.toLowerCase(java.util.Locale.ROOT);
                // Width variants are not weights of the family; leave them out.
                if (style.contains("condensed") || style.contains("narrow") || style.contains("expanded") || style.contains("extended"))
                    continue;
                // A family's own name (no style word) is the regular face.
                boolean italic = style.contains("italic") || style.contains("oblique");
                int w = styleWeight(style);
                m.computeIfAbsent(fam.toLowerCase(java.util.Locale.ROOT), k -> new ArrayList<>())
                        .add(new Entry(fam, w, w, italic, null, f));
            }
        } catch (Throwable t) {
            // Any throwable is logged and the families gathered before it are kept, which may
            // leave the map empty.
            System.getLogger("ArmaWeave").log(System.Logger.Level.WARNING, "Java's font list is unavailable: " + t);
        }

        return m;
    }


    /** The CSS weight a JDK font-name style suffix names; 400 when it names none. */
    static int styleWeight(String s) {

        // Checks are substring tests, so order matters: extralight precedes light, and semibold or
        // extrabold precede bold, or "extrabold" would give 700. Thin is tested after the
        // extra-light words but before light.
        if (s.contains("extralight") || s.contains("ultralight") || s.contains("extra light"))
            return 200;
        if (s.contains("semilight"))
            return 350;
        if (s.contains("thin") || s.contains("hairline"))
            return 100;
        if (s.contains("light"))
            return 300;
        if (s.contains("semibold") || s.contains("demibold") || s.contains("demi"))
            return 600;
        if (s.contains("extrabold") || s.contains("ultrabold") || s.contains("heavy"))
            return 800;
        if (s.contains("black"))
            return 900;
        if (s.contains("bold"))
            return 700;
        if (s.contains("medium"))
            return 500;
        return 400;
    }


    /**
     * Returns the command's stdout as UTF-8, or null when it cannot start, exits non-zero, times
     * out or is interrupted; stderr is discarded.
     */
    private static String run(int seconds, String... cmd) {
        try {
            var p = new ProcessBuilder(cmd)
                    .redirectErrorStream(false)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            p.getOutputStream().close();          // a child waiting on stdin sees end of input
            // Stdout is read to its end before waiting, so a child filling the pipe cannot stall;
            // the timeout applies only after output closes.
            byte[] out = p.getInputStream().readAllBytes();
            if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            return p.exitValue() == 0 ? new String(out, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see it.
            Thread.currentThread().interrupt();
            return null;
        }
    }


    /** The installed family key for a lowercased name: the name itself, else the first
     *  installed metric-compatible substitute, else null. Substitute lookups are cached. */
    private String resolveFamily(String lower, Map<String, List<Entry>> families) {

        // Direct hits are answered without touching the alias cache.
        if (families.containsKey(lower))
            return lower;

        var hit = aliases.get(lower);
        if (hit == null) {
            String found = null;
            // Substitutes are tried in METRIC's order: "arial" resolves to "liberation sans" when
            // installed, else "arimo".
            for (var a : METRIC.getOrDefault(lower, List.of())) {
                if (families.containsKey(a.toLowerCase(java.util.Locale.ROOT))) {
                    found = a.toLowerCase(java.util.Locale.ROOT);
                    break;
                }
            }
            // Misses are stored as NONE because ConcurrentHashMap holds no nulls; the cache relies
            // on the family map never changing after load.
            aliases.put(lower, hit = found == null ? NONE : found);
        }

        // NONE is compared by identity, so no family name can be mistaken for it.
        return hit == NONE ? null : (String) hit;
    }


    /** fc-match's family for a pattern, cached; empty when fc-match gives no answer. */
    private final Map<String, String> fcFamilies = new ConcurrentHashMap<>();

    private String fcFamily(String generic) {

        // A failed fc-match is cached as an empty string so it is not rerun; callers skip empty
        // names.
        return fcFamilies.computeIfAbsent(generic, g -> {
            var out = run(5, "fc-match", "-f", "%{family[0]}", g);
            return out == null ? "" : out.strip();
        });
    }


    /** The installed face of a named family (or of its metric-compatible substitute)
     *  nearest the weight and slope at hand, or null when the family is not installed. */
    public Face match(String name, int weight, boolean italic) {

        // The font list may not be built here yet; the caller retries once it can be.
        if (!PageExecutor.mayLoadFonts() && families == null)
            return Face.PENDING;

        // Past the PENDING check, building the map here is allowed.
        var fams = load();

        String fam = resolveFamily(name.toLowerCase(java.util.Locale.ROOT), fams);
        if (fam == null)
            return null;

        // Never null, since resolveFamily only returns keys present in this map.
        var pool = fams.get(fam);
        // Stay in the matching slope if the family has one.
        List<Entry> styled = new ArrayList<>();
        for (var x : pool)
            if (x.italic == italic)
                styled.add(x);
        // If no face has the asked slope, every face competes, and faceOf may slant an upright JDK
        // face.
        if (styled.isEmpty())
            styled = pool;

        Entry best = null;
        int bestRank = Integer.MAX_VALUE;
        // Nearest installed weight by FontSet's rank; the lowest rank wins.
        for (var e : styled) {
            // The comparison is strict, so on equal rank the earlier entry in the pool stays.
            int r = FontSet.rank(e.weight, e.weightMax, weight);
            if (r < bestRank) {
                best = e;
                bestRank = r;
            }
        }
        // Only reached with an empty pool.
        if (best == null)
            return null;

        return faceOf(best, italic);
    }


    /** Slanted java.awt faces for upright entries asked for in italic. */
    private final Map<Entry, Face> slanted = new ConcurrentHashMap<>();

    private Face faceOf(Entry e, boolean wantItalic) {

        // Fast path: an entry already built returns without locking.
        var f = e.face;
        if (f == null) {
            // Building a face reads a font file or derives a JDK font; not allowed here yet.
            if (!PageExecutor.mayLoadFonts())
                return Face.PENDING;
            // Locks the whole catalog so each entry reads its file or derives its JDK font once.
            synchronized (this) {
                f = e.face;
                if (f == null)
                    f = e.file != null ? fileFace(e) : javaFace(e, false);
                // A failed build is stored as NONE so it is not retried.
                e.face = f != null ? f : NONE;
            }
        }

        if (f == NONE)
            return null;

        // An upright java.awt Font is slanted by deriving an italic style from it.
        if (wantItalic && !e.italic && e.file == null) {
            if (!PageExecutor.mayLoadFonts())
                return Face.PENDING;
            // Cached per entry, always built with slant true; if javaFace returns null,
            // computeIfAbsent stores nothing and the next call tries again.
            return slanted.computeIfAbsent(e, k -> javaFace(k, true));
        }

        return f;
    }


    private Face javaFace(Entry e, boolean slant) {
        try {
            // Derived at size 1000; the render context uses the identity transform with
            // antialiasing and fractional metrics on.
            var font = slant
                    ? e.java.deriveFont(e.java.getStyle() | java.awt.Font.ITALIC, 1000f)
                    : e.java.deriveFont(1000f);
            // The name gains "+slant" so a slanted face is told apart from the upright face of the
            // same font.
            return new SystemFonts.SystemFace(font, new java.awt.font.FontRenderContext(null, true, true),
                    e.weight, e.italic || slant,
                    e.java.getFontName(java.util.Locale.ROOT) + (slant ? "+slant" : ""));
        } catch (RuntimeException x) {
            // faceOf records NONE for this null.
            return null;
        }
    }


    private Face fileFace(Entry e) {

        // Keyed by file and slope; fromFontconfig merged each such pair into one entry, so one
        // face serves its whole weight range.
        var f = files.computeIfAbsent(e.file + "|" + e.italic, k -> {
            try {
                var t = new TrueType(java.nio.file.Files.readAllBytes(java.nio.file.Path.of(e.file)));
                var loadedFace = new OutlineFace(new FontFace("sys:" + e.file, e.family, e.weight, e.weightMax, e.italic, t));
                // Added to loaded so codepoint fallback can reuse it before starting fc-match.
                loaded.add(loadedFace);
                return loadedFace;
            } catch (java.io.IOException | RuntimeException x) {
                return NONE;
            }
        });

        return f == NONE ? null : f;
    }


    /** The CSS ui-* generic names, which this catalog leaves unmapped. */
    public static boolean unmapped(String name) {
        // Compared without case; any other name gives false.
        return switch (name.toLowerCase(java.util.Locale.ROOT)) {
            case "ui-sans-serif", "ui-serif", "ui-monospace", "ui-rounded" -> true;
            default -> false;
        };
    }

    /** A CSS generic family: the first installed face from the well-known and fontconfig
     *  candidates for it, else SystemFonts' own generic face. Null for a name that is not
     *  one of the generics handled here. */
    public Face generic(String name, int weight, boolean italic) {

        // Only the six CSS generics are handled; any other name, ui-* ones included, returns null.
        final String key = switch (name.toLowerCase(java.util.Locale.ROOT)) {
            case "sans-serif" -> "sans-serif";
            case "system-ui" -> "system-ui";
            case "serif" -> "serif";
            case "monospace" -> "monospace";
            case "cursive" -> "cursive";
            case "fantasy" -> "fantasy";
            default -> null;
        };

        if (key == null)
            return null;

        // The font list may not be built here yet; the caller retries once it can be.
        if (!PageExecutor.mayLoadFonts() && families == null)
            return Face.PENDING;
        // Built here because the fontconfig flag must be known before the candidates are
        // assembled.
        load();

        String lower = key;

        // Well-known faces for the generic, tried first.
        var tries = new ArrayList<String>(switch (key) {
            case "serif" -> List.of("Times New Roman", "Times");
            case "sans-serif" -> List.of("Arial", "Helvetica");
            default -> List.of();
        });

        // With fontconfig, system-ui tries fc-match's system-ui answer, then Arial, Helvetica,
        // then fc-match's sans-serif answer.
        if (key.equals("system-ui")) {
            // fontconfig's answer for system-ui, then the common sans faces; from here on
            // system-ui resolves as sans-serif.
            if (fontconfig) {
                // fc-match is a subprocess; not run here yet unless its answer is cached.
                if (!PageExecutor.mayLoadFonts() && !fcFamilies.containsKey("system-ui"))
                    return Face.PENDING;
                tries.add(fcFamily("system-ui"));
            }
            tries.addAll(List.of("Arial", "Helvetica"));
            lower = "sans-serif";
        }
        // Only with fontconfig, since otherwise there is no fc-match to ask.
        if (fontconfig) {
            // fc-match is a subprocess; not run here yet unless its answer is cached.
            if (!PageExecutor.mayLoadFonts() && !fcFamilies.containsKey(lower))
                return Face.PENDING;
            tries.add(fcFamily(lower));
        }
        if (lower.equals("monospace"))
            tries.addAll(List.of("Consolas", "Menlo", "Courier New"));

        for (var s : tries) {
            // Skips the empty string fcFamily caches for a failed fc-match.
            if (s.isEmpty())
                continue;
            // match applies metric substitutes, so Arial may land on Liberation Sans; a PENDING
            // from match is non-null and returned as is.
            var f = match(s, weight, italic);
            if (f != null)
                return f;
        }

        // Nothing installed answered: SystemFonts' generic face.
        return SystemFonts.shared().generic(lower, weight >= 600, italic, true);
    }


    // ── Colour emoji ──

    private final Map<Long, Face> emojiFaces = new ConcurrentHashMap<>();


    /** A colour face carrying the sequence {@code (cp, U+FE0F)}; null for any other selector. */
    @Override
    public Face sequenceFace(int cp, int vs, boolean bold, boolean italic) {
        // Any other selector, including zero, gives null.
        return vs == 0xFE0F ? colourFace(cp, true) : null;
    }


    /** A colour face that covers {@code cp} (and, when asked, its U+FE0F sequence): one
     *  already loaded, or one found by {@code fc-match} and parsed into the loaded pool.
     *  Results per codepoint are cached, misses included. */
    private Face colourFace(int cp, boolean needsSequence) {

        // Codepoints below 0x20 or past U+10FFFF are never looked up.
        if (cp < 0x20 || cp >= 0x110000)
            return null;

        // Packs the codepoint with the sequence flag: U+1F600 needing its sequence gives (0x1F600
        // << 1) | 1.
        long ck = ((long) cp << 1) | (needsSequence ? 1 : 0);
        Face seen = emojiFaces.get(ck);
        if (seen != null)
            return seen == NONE ? null : seen;

        // A hit among loaded faces returns without being cached, so later calls scan again.
        for (var lf : loaded) {
            if (isColour(lf) && lf.has(cp) && (!needsSequence || lf.sequenceGlyph(cp, 0xFE0F) >= 0)) {
                return lf;
            }
        }

        // With the map unbuilt, or with fontconfig present, the answer may change once loading is
        // allowed, hence PENDING; with only Java's list fc-match never runs, hence null.
        if (!PageExecutor.mayLoadFonts())            // fc-match is a subprocess; not run here yet
            return families == null || fontconfig ? Face.PENDING : null;

        load();
        Face found = NONE;
        // Asks fc-match for a colour face whose charset covers the codepoint in hex.
        String path = fontconfig
                ? run(5, "fc-match", "-f", "%{file}", String.format(":charset=%x:color=true", cp)) : null;
        path = path == null ? "" : path.strip();
        var lowerPath = path.toLowerCase(java.util.Locale.ROOT);
        if (lowerPath.endsWith(".ttf") || lowerPath.endsWith(".otf")) {
            var file = path;
            // Parsed as weight 400 upright under the suffix "|fbfalsefalse", the same key face()
            // uses for an upright regular fallback from that file, so both share one parse.
            var f = files.computeIfAbsent(file + "|fb" + false + false, k -> {
                try {
                    var t = new TrueType(java.nio.file.Files.readAllBytes(java.nio.file.Path.of(file)));
                    var lf = new OutlineFace(new FontFace("sys:" + file, t.family, 400, false, t));
                    loaded.add(lf);
                    return lf;
                } catch (java.io.IOException | RuntimeException x) {
                    return NONE;
                }
            });
            // The file is accepted only if it parsed, carries colour data, covers cp and, when
            // asked, the sequence; a rejected face stays in loaded.
            if (f != NONE && isColour(f) && f.has(cp) && (!needsSequence || f.sequenceGlyph(cp, 0xFE0F) >= 0)) {
                found = f;
            }
        }
        // Misses are cached too, so each codepoint and flag runs fc-match at most once.
        emojiFaces.put(ck, found);
        return found == NONE ? null : found;
    }


    /** A parsed face with colour bitmaps or a COLR table. */
    private static boolean isColour(Face f) {
        // Only faces parsed from files can qualify; JDK-backed faces never count as colour.
        return f instanceof OutlineFace o
                && (o.font().colorBitmaps() != null || o.font().colr() != null);
    }


    /**
     * Fallback face for one codepoint in the asked weight class and slope, cached per codepoint,
     * weight class and slope.
     */
    @Override
    public Face face(int cp, boolean bold, boolean italic) {

        // ASCII is never looked up here.
        if (cp < 0x80 || cp >= 0x110000)
            return null;

        // Example: U+4E00 bold upright gives (0x4E00 << 2) | 2.
        long fk = ((long) cp << 2) | (bold ? 2 : 0) | (italic ? 1 : 0);
        Face seen = fallbacks.get(fk);
        if (seen != null)
            return seen == NONE ? null : seen;

        // Emoji-presentation codepoints try a colour face first; a pending answer is not cached.
        if (Emoji.presentation(cp) == 2) {
            var c = colourFace(cp, false);
            if (c != null) {
                // PENDING is returned but not cached, so the lookup reruns once loading is
                // allowed.
                if (c != Face.PENDING)
                    fallbacks.put(fk, c);
                return c;
            }
        }

        // A face already loaded for this weight class and slope that covers cp.
        for (var lf : loaded) {
            // Weight class is read from weightMax: a face reaching 600 or more matches only bold
            // requests, so a variable face spanning 100–900 never serves a regular one.
            if (lf.weightMax() >= 600 == bold && lf.italic() == italic && lf.has(cp))
                return lf;
        }

        // fc-match is a subprocess; not run here yet.
        if (!PageExecutor.mayLoadFonts())
            return families == null || fontconfig ? Face.PENDING : null;

        load();
        Face found = NONE;

        if (fontconfig) {
            // Weight 200 and slant 100 are fontconfig's own scale values, requested for bold and
            // italic.
            String file = run(5, "fc-match", "-f", "%{file}",
                    String.format(":charset=%x%s%s", cp, bold ? ":weight=200" : "", italic ? ":slant=100" : ""));

            if (file != null) {
                file = file.strip();
                var lower = file.toLowerCase(java.util.Locale.ROOT);

                if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
                    var path = file;
                    var f = files.computeIfAbsent(path + "|fb" + bold + italic, k -> {
                        try {
                            var t = new TrueType(java.nio.file.Files.readAllBytes(java.nio.file.Path.of(path)));
                            // Labelled 700 or 400 from the request, not from the file's own
                            // weight.
                            var lf = new OutlineFace(new FontFace("sys:" + path, t.family,
                                    bold ? 700 : 400, italic, t));
                            loaded.add(lf);
                            return lf;
                        } catch (java.io.IOException | RuntimeException x) {
                            return NONE;
                        }
                    });
                    // The file fc-match chose must itself cover cp before it is used.
                    if (f != NONE && f.has(cp)) {
                        found = f;
                    }
                }
            }
        }

        // Misses are cached as NONE so fc-match runs at most once per key.
        fallbacks.put(fk, found);
        return found == NONE ? null : found;
    }


    // Metric-compatible open substitutes for common proprietary families.
    private static final Map<String, List<String>> METRIC = Map.ofEntries(
            Map.entry("arial", List.of("Liberation Sans", "Arimo")),
            Map.entry("helvetica", List.of("Liberation Sans", "Arimo")),
            Map.entry("times new roman", List.of("Liberation Serif", "Tinos")),
            Map.entry("times", List.of("Liberation Serif", "Tinos")),
            Map.entry("courier new", List.of("Liberation Mono", "Cousine")),
            Map.entry("courier", List.of("Liberation Mono", "Cousine")),
            Map.entry("calibri", List.of("Carlito")),
            Map.entry("cambria", List.of("Caladea")),
            Map.entry("georgia", List.of("Gelasio")));

    /** A face with no glyphs: the cached "not found", compared by identity. */
    private static final Face NONE = new Face("catalog:none", 400, false) {
        // Every query answers empty: glyph 0, no coverage, zero metrics and no raster.
        @Override
        public int glyph(int cp) {
            return 0;
        }


        @Override
        public boolean has(int cp) {
            return false;
        }


        @Override
        public float advance(int g, float s) {
            return 0;
        }


        @Override
        public float ascent(float s) {
            return 0;
        }


        @Override
        public float capHeight(float s) {
            return 0;
        }


        @Override
        public Coverage rasterise(int g, float s) {
            // No glyph here can be rasterised, so there is no coverage to return.
            return null;
        }
    };
}
