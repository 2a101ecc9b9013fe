package dev.calbevel.armaweave;

import dev.calbevel.armaweave.css.Media;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.font.DeclaredFace;
import dev.calbevel.armaweave.font.FontFace;
import dev.calbevel.armaweave.font.TrueType;
import dev.calbevel.armaweave.font.Variations;
import dev.calbevel.armaweave.text.SystemCatalog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Reads and caches `@font-face` files for one document. A face that cannot be read never takes
 * the page down: its future fails and the face is reported as skipped.
 */
public final class FaceReader {
    // Decoded @font-face files shared by all readers, under a plain byte budget.
    private static final FontCache FONTS = new FontCache(64 << 20);
    private volatile Page.Source source;
    private volatile Page.Limits limits;
    public FaceReader(Page.Source source, Page.Limits limits) { this.source = source; this.limits = limits; }
    /** Re-bind to a rendering's source and limits. */
    void use(Page.Source source, Page.Limits limits) { this.source = source; this.limits = limits; }

    // @font-face sources already decoded: the file id and the decoded file.
    private final Map<String, Object[]> readFaces = new ConcurrentHashMap<>();
    // Messages for sources that failed to read or decode.
    private final Map<String, String> failedFaces = new ConcurrentHashMap<>();
    // Faces already reported as skipped.
    private final Set<String> skippedFaces = ConcurrentHashMap.newKeySet();

    /** Declare the face of one rule; its file is read only when the face is first loaded. */
    DeclaredFace declare(StyleSheet.FontFaceRule r) {
        boolean autoWeight = r.weight() < 0, autoWidth = Float.isNaN(r.stretchMin()),
            autoSlant = Float.isNaN(r.slantMin());
        // An axis left out stands open at the registered default: normal weight, normal width,
        // upright.
        FontFace match = new FontFace("",
            r.family(), autoWeight ? 400 : r.weight(), autoWeight ? 400 : r.weightMax(),
            r.italic(), null, autoWidth ? 100 : r.stretchMin(), autoWidth ? 100 : r.stretchMax(),
            autoSlant ? 0 : r.slantMin(), autoSlant ? 0 : r.slantMax(), r.variations(),
            r.adjust(), r.ranges(), r.features());
        // Descriptor shape is in the key, so one source under two descriptions never shares an
        // entry.
        String key = r.src() + "|" + r.family() + "|" + match.weight() + "-" + match.weightMax()
            + "|" + match.italic() + "|" + match.stretchMin() + "-" + match.stretchMax()
            + "|" + match.slantMin() + "-" + match.slantMax()
            + "|" + Arrays.toString(r.ranges());
        // A rule under a media condition matches only while the condition holds against the
        // given media state.
        Predicate<Object> when = r.media() == null ? null
            : state -> r.media().matches((Media.State) state);
        return new DeclaredFace(match, key, when, r.display(), () -> readFace(r));
    }

    /** Read the first of the rule's sources, in src order, that decodes. The future fails when
     * none does. */
    private CompletableFuture<FontFace> readFace(
            StyleSheet.FontFaceRule face) {
        List<String> candidates = new ArrayList<>();
        candidates.add(face.src());
        candidates.addAll(face.fallbacks());
        CompletableFuture<FontFace> out =
            new CompletableFuture<>();
        tryFace(face, candidates, 0, null, out);
        return out;
    }

    private void tryFace(StyleSheet.FontFaceRule face, List<String> candidates, int from,
            String failure, CompletableFuture<FontFace> out) {
        fetches: for (int i = from; i < candidates.size(); i++) {
            String src = candidates.get(i);
            Object[] known = readFaces.get(src);
            if (known != null) { out.complete(described((String) known[0], face, (TrueType) known[1])); return; }
            String refused = failedFaces.get(src);
            if (refused != null) { failure = refused; continue fetches; }
            byte[] data = null;
            Throwable err = null;
            String local = null;
            CompletableFuture<ResourceResponse> fetch = null;
            try {
                local = src.startsWith("\u0001local:")
                    ? SystemCatalog.shared().localFile(
                        src.substring("\u0001local:".length())) : null;
                if (src.startsWith("\u0001local:")
                        && local == null) throw new IOException("no installed face of that name");
                if (local != null) data = Files.readAllBytes(Path.of(local));
                else fetch = source.fetch(source.request(src,
                    ResourceRequest.Destination.FONT));
            } catch (IOException | RuntimeException e) { err = e; }
            // A fetch still under way continues with the next source from its callback.
            if (fetch != null && !fetch.isDone()) {
                int next = i + 1;
                String was = failure, shown = src;
                fetch.whenComplete((r, e) -> {
                    String[] f = { was };
                    Throwable[] bad = { e != null ? e : failure(r) };
                    FontFace got = accept(shown, null,
                        body(r, bad), bad[0], face, f);
                    if (got != null) out.complete(got); else tryFace(face, candidates, next, f[0], out);
                });
                return;
            }
            if (fetch != null) try {
                    var r = fetch.join();
                    Throwable[] bad = { failure(r) };
                    data = body(r, bad); err = bad[0];
                }
                catch (RuntimeException e) {
                    err = e.getCause() != null ? e.getCause() : e;
                }
            String[] f = { failure };
            FontFace got = accept(src, local, data, err, face, f);
            failure = f[0];
            if (got != null) { out.complete(got); return; }
        }
        if (skippedFaces.add(face.family() + "|" + face.src()))
            System.getLogger("ArmaWeave").log(System.Logger.Level.WARNING,
                "@font-face " + face.family() + " skipped: " + failure);
        out.completeExceptionally(new ViewException(failure == null ? "No source" : failure, 0));
    }

    private static byte[] body(ResourceResponse r, Throwable[] err) {
        if (r == null || !r.ok()) return null;
        try {
            return r.bytes();
        } catch (IOException e) {
            err[0] = e;
            return null;
        }
    }

    private static IOException failure(ResourceResponse r) { return r == null || r.ok() ? null : new IOException(r.failure()); }

    /** Decode one source's bytes, caching the file under its source and content hash, and
     * describe the face from it. Null on refusal, the message left in {@code failure[0]} and
     * remembered for the source. */
    private FontFace accept(String source, String local, byte[] data,
            Throwable err, StyleSheet.FontFaceRule face, String[] failure) {
        long fontPhase = Phases.start();
        long cpuFontPhase = Phases.cpuStart();
        String src = source;
        try {
            if (err != null) throw err;
            if (data == null) throw new IOException("bad data: URL");
            if (local != null) src = local;
            if (data.length > (limits.maxChars() == Integer.MAX_VALUE
                    ? 1L << 30 : limits.maxChars() * 16L))
                throw new ViewException("Font " + src + " is too large", 0);
            String id = src + "#" + Integer.toHexString(Arrays.hashCode(data));
            byte[] bytes = data;
            var loaded = FONTS.get(id, () -> new TrueType(bytes));
            readFaces.put(source, new Object[] { id, loaded });
            return described(id, face, loaded);
        } catch (Throwable e) {
            String message = "Font " + src + ": " + e.getMessage();
            failure[0] = message;
            failedFaces.put(source, message);
            return null;
        } finally {
            Phases.add(Phases.FONT, fontPhase);
            Phases.addCpu(Phases.FONT, cpuFontPhase);
        }
    }

    /** The face with the descriptors the rule left open taken from the file's own axes. */
    private static FontFace described(String id,
            StyleSheet.FontFaceRule r, TrueType t) {
        int w = r.weight(), wMax = r.weightMax();
        float sMin = r.stretchMin(), sMax = r.stretchMax(), lMin = r.slantMin(), lMax = r.slantMax();
        // The axes are found by their tags, not their order in the table.
        Variations.Axis wght = null, wdth = null, slnt = null;
        for (Variations.Axis a : t.axes()) switch (a.tag()) {
            case "wght" -> wght = a; case "wdth" -> wdth = a; case "slnt" -> slnt = a; default -> { } }
        if (w < 0) { w = wght == null ? 400 : Math.round(wght.min());
            wMax = wght == null ? 400 : Math.round(wght.max()); }
        if (Float.isNaN(sMin)) { sMin = wdth == null ? 100 : wdth.min();
            sMax = wdth == null ? 100 : wdth.max(); }
        // slnt carries negated angles: absent, the face is upright.
        if (Float.isNaN(lMin)) { lMin = slnt == null ? 0 : -slnt.max();
            lMax = slnt == null ? 0 : -slnt.min(); }
        return new FontFace(id, r.family(), w, wMax, r.italic(), t,
            sMin, sMax, lMin, lMax, r.variations(), r.adjust(), r.ranges(), r.features());
    }
    /** A FontFaceSet-style entry: with `data`, the face is read from those bytes; without, from `src`.
     * Null when the descriptors make no face. */
    public DeclaredFace declare(String family, String src, Map<String, String> descriptors,
            byte[] data) {
        StringBuilder css = new StringBuilder("@font-face{font-family:").append(family).append(';');
        for (var d : descriptors.entrySet()) css.append(d.getKey()).append(':').append(d.getValue()).append(';');
        css.append("src:").append(data != null ? "url(about:blank)" : src).append('}');
        StyleSheet sheet = StyleSheet.parse(css.toString(), false, null, source.url());
        return sheet.fontFaces().isEmpty() ? null : declare(sheet.fontFaces().get(0), data);
    }

    private DeclaredFace declare(StyleSheet.FontFaceRule r, byte[] data) {
        DeclaredFace face = declare(r);
        if (data == null) return face;
        return new DeclaredFace(face.match(), face.key() + "|bytes", face.condition(), r.display(),
            () -> {
                // Host bytes are keyed by their content hash and length.
                String key = "buffer:" + Integer.toHexString(Arrays.hashCode(data))
                    + ":" + data.length;
                Object[] known = readFaces.get(key);
                if (known != null) return CompletableFuture
                    .completedFuture(described((String) known[0], r,
                        (TrueType) known[1]));
                String[] failure = { null };
                FontFace got = accept(key, null, data, null, r, failure);
                return got != null ? CompletableFuture.completedFuture(got)
                    : CompletableFuture.failedFuture(new ViewException(failure[0], 0));
            });
    }
}
