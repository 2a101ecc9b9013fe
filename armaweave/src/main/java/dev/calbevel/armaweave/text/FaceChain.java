/*
 * Resolves, for each code point, which face draws it: first the ordered faces, then the fallback
 * providers. Line metrics come from the first available face. key hashes the font set id, the
 * style flags, the face ids and the feature text, and caches the value only once every face
 * reports loaded. faceFor, selector and sequenceFace form the per-character path: control and
 * invisible code points are filtered, faces are tried in order, and providers come last, with a
 * pending answer holding back any later one. firstAvailable is memoised and needs at least one
 * face.
 */
package dev.calbevel.armaweave.text;

import dev.calbevel.armaweave.data.Hash;
import dev.calbevel.armaweave.font.Features;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of faces with fallback providers, asked per code point which face draws it.
 */
public final class FaceChain {

    private final long base;
    private final Face[] faces;
    private final List<FontProvider> providers;
    private final boolean bold;
    private final boolean italic;
    private final boolean synthBold;
    private final Features features;

    /** The {@link #key} once every face has loaded. */
    private volatile long key;

    /**
     * Written after key, so a reader that sees it true also sees the final key.
     */
    private volatile boolean settled;

    FaceChain(
            long fontsId,
            Face[] faces,
            List<FontProvider> providers,
            boolean bold,
            boolean italic,
            boolean synthBold,
            Features features
    ) {

        this.features = features;
        this.faces = faces;
        this.providers = providers;
        this.bold = bold;
        this.italic = italic;
        this.synthBold = synthBold;
        // Style bits are italic 1, bold 2 and synthesised bold 4; bold italic with synthesis
        // allowed mixes in 7.
        this.base = Hash.mix(fontsId, (bold ? 2 : 0) | (italic ? 1 : 0) | (synthBold ? 4 : 0));
    }

    /**
     * A hash of the chain's style, faces and features; fixed once every face has loaded.
     */
    public long key() {
        if (settled) return key;

        long h = base;
        boolean all = true;
        for (var f : faces) {
            // A face still loading contributes its own id, so the key changes once it loads if its
            // loaded face's id differs.
            var read = f.loaded();
            all &= read != null;
            h = Hash.mix(h, (read != null ? read : f).id());
        }
        // Features change shaping, so they are part of the key.
        if (!features.isEmpty()) h = Hash.mix(h, features.text().hashCode());

        // Until every face has loaded, the hash is recomputed on each call.
        if (all) {
            key = h;
            settled = true;
        }
        return h;
    }

    /** The chain's primary face: the first available one. */
    public Face primary() {
        return firstAvailable();
    }

    private volatile Face available;

    /**
     * The first face that covers a space and is present, else the first face; memoised resolved.
     */
    public Face firstAvailable() {
        // Every call returns the resolved form of the face the scan picked; the memo stores it,
        // and later calls return it.
        var f = available;
        if (f == null) {
            // Falls back to the first face when none covers a space and is present; an empty faces
            // array fails here.
            f = faces[0];
            for (var c : faces) {
                if (c.inRange(' ') && c.present()) {
                    f = c;
                    break;
                }
            }
            available = f = f.resolved();
            return f;
        }
        return f;
    }

    /**
     * The first face holding {@code codePoint}, resolved, else the first available face.
     */
    public Face unitFace(int codePoint) {
        // Unlike faceFor, this never asks providers: a code point no listed face holds is measured
        // with the first available face.
        for (var f : faces) if (f.has(codePoint)) return f.resolved();
        return firstAvailable();
    }

    public Features features() {
        return features;
    }
    
    public boolean bold() {
        return bold;
    }
    
    public boolean italic() {
        return italic;
    }

    /**
     * Whether {@code face} needs synthetic bold: bold is wanted and may be synthesised, the face reaches no weight of
     * 600, and an outline face's source is neither a bold file nor able to vary its weight on a {@code wght} axis.
     */
    public boolean fakeBold(Face face) {
        // Given bold, synthBold and a weightMax under 600: an outline face whose source is not a
        // bold file but spans weights 400 to 900 on a wght axis needs no synthetic bold. The same
        // source at a single weight does need it.
        return bold && synthBold && face.weightMax() < 600
                && (!(face.outlineSource() instanceof OutlineFace of)
                || (!of.isBoldFile() && (of.source().weight() == of.source().weightMax()
                || !of.source().font().axes().stream().anyMatch(a -> a.tag().equals("wght")))));
    }

    /**
     * The face that draws {@code codePoint}: control characters take the control face; bidi controls, ignorables and
     * private-use code points no face holds get {@code null}; otherwise the first face holding it, then the first
     * provider's answer. A provider's {@link Face#PENDING} is returned in place of any later answer.
     */
    public Face faceFor(int codePoint) {

        // Control characters all draw through the control face built over the resolved first face,
        // whatever face holds them.
        if (ControlFace.isControl(codePoint)) return faces[0].resolved().control();
        // Bidi embedding, override and isolate controls draw nothing.
        if ((codePoint >= 0x202A && codePoint <= 0x202E) || (codePoint >= 0x2066 && codePoint <= 0x2069))
            return null;
        // Listed faces are tried before the ignorable check, so a face that holds an ignorable
        // code point still draws it.
        for (var f : faces)
            // A non-breaking hyphen can take the hyphen's glyph.
            if (f.has(codePoint) || (codePoint == 0x2011 && f.has(0x2010))) return f.resolved();
            // A system face may claim a code point it doesn't hold itself.
            else if (f instanceof SystemFonts.SystemFace s) {
                var sys = s.claim(codePoint);
                if (sys != null) return sys;
            }

        // Invisible code points that no listed face took draw nothing and are never sent to
        // providers.
        if (ignorable(codePoint)) return null;

        // Private-use code points are never taken from providers.
        if ((codePoint >= 0xE000 && codePoint <= 0xF8FF)
                || (codePoint >= 0xF0000 && codePoint <= 0xFFFFD)
                || codePoint >= 0x100000 && codePoint <= 0x10FFFD) return null;

        // A PENDING answer is remembered, not returned at once. A later provider's face is
        // replaced by it, and with no other answer it becomes the result, so the outcome stays
        // PENDING while an earlier provider is loading.
        Face pending = null;
        for (var p : providers) {
            var f = p.face(codePoint, bold, italic);
            if (f == Face.PENDING) {
                if (pending == null) pending = f;
                continue;
            }
            if (f != null) return pending != null ? pending : f;
        }
        return pending;
    }

    /**
     * The feature selecting presentation: 0 leaves it alone, 1 asks for text, 3 for each character's default, any
     * other value for emoji.
     */
    private static final int VEMO = Features.tag("vemo");

    /**
     * The variation selector to use after {@code codePoint}: {@code next} when it already is one, otherwise the one the
     * {@code vemo} feature asks for, or 0 for none.
     */
    public int selector(int codePoint, int next) {
        if (next == 0xFE0E || next == 0xFE0F) return next;
        // Without features the vemo value is taken as 0, which leaves presentation to the text.
        int mode = features.isEmpty() ? 0 : features.value(VEMO, 0);
        if (mode == 0) return 0;
        int d = Emoji.presentation(codePoint);
        if (d == Emoji.NONE) return 0;
        // Worked cases: mode 1 always gives U+FE0E. Mode 3 gives U+FE0E for a text-default
        // character and U+FE0F for an emoji-default one. Mode 2 gives U+FE0F.
        return (mode == 1 || (mode == 3 && d == Emoji.TEXT)) ? 0xFE0E : 0xFE0F;
    }

    /**
     * The first face with a glyph for {@code codePoint} followed by {@code selector}, resolved; for the emoji selector
     * the providers are asked too. {@code null} when none has one.
     */
    public Face sequenceFace(int codePoint, int selector) {

        // A face must hold the base code point and also have a glyph for the pair; -1 from
        // sequenceGlyph means it has none.
        for (var f : faces) if (f.has(codePoint) && f.sequenceGlyph(codePoint, selector) >= 0) return f.resolved();
        // Providers are consulted only for U+FE0F; a sequence with U+FE0E that no listed face has
        // gives null.
        if (selector == 0xFE0F) for (var p : providers) {
            var f = p.sequenceFace(codePoint, selector, bold, italic);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * How many characters of {@code text} each family draws, in order of first use. Pending characters and ignorables
     * don't count; characters no face draws count for the primary face.
     */
    public Map<String, Integer> families(CharSequence text) {

        var out = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < text.length(); ) {
            int cp = Character.codePointAt(text, i);
            i += Character.charCount(cp);
            Face f = faceFor(cp);
            if (f == Face.PENDING) continue;
            if (f == null) {
                if (ignorable(cp)) continue;
                f = primary();
            }
            // Faces that are their own outline source all count under the empty family name.
            out.merge(f.family(), 1, Integer::sum);
        }
        return out;
    }

    /**
     * Whether {@code face} is one of this chain's faces or what one of them loaded as.
     */
    public boolean listed(Face face) {
        for (var f : faces) if (f == face || f.loaded() == face) return true;
        return false;
    }

    /**
     * Whether {@code c} is one of the invisible code points that no face draws.
     */
    public static boolean ignorable(int c) {

        return c == 0xAD || c == 0x34F || c == 0x61C || c >= 0x115F && c <= 0x1160
                || c >= 0x180B && c <= 0x180F || c >= 0x200B && c <= 0x200F || c >= 0x202A && c <= 0x202E
                || c >= 0x2060 && c <= 0x206F || c == 0x3164 || c >= 0xFE00 && c <= 0xFE0F || c == 0xFEFF
                || c == 0xFFA0 || c >= 0x1BCA0 && c <= 0x1BCA3 || c >= 0x1D173 && c <= 0x1D17A
                || c >= 0xE0000 && c <= 0xE0FFF;
    }

    public float ascent(float pixelSize) {
        return firstAvailable().ascent(pixelSize);
    }

    public float descent(float pixelSize) {
        return firstAvailable().descent(pixelSize);
    }

    public float lineGap(float pixelSize) {
        return firstAvailable().lineGap(pixelSize);
    }

    /** Cap height of the first available face, see {@link Face#capHeight}. */
    public float capHeight(float pixelSize) {
        return firstAvailable().capHeight(pixelSize);
    }

    /**
     * The first available face's baseline {@code tag}, see {@link Face#baseline}.
     */
    public float baseline(String tag, float pixelSize) {
        return firstAvailable().baseline(tag, pixelSize);
    }

    /**
     * {@code {position, thickness}} of the first available face, see {@link Face#underline}.
     */
    public float[] underline(float pixelSize) {
        return firstAvailable().underline(pixelSize);
    }

    /**
     * The x-height at {@code pixelSize}, from the first available face's measures.
     */
    public float xHeight(float pixelSize) {

        var r = firstAvailable().unitRatios();
        // Scales the em measure in slot 0 and, when the array has a sixth slot, slot 5. The
        // default measureUnits fills five slots with NaN in slot 0, so both arguments are NaN
        // unless a subclass supplies them.
        return XHeight.of(r[0] * pixelSize, r.length > 5 ? r[5] * pixelSize : Float.NaN);
    }
}
