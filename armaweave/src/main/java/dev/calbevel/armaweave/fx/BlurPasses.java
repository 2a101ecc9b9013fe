/*
 * Blurs a region of a texture with separable horizontal-then-vertical passes. When the sigma is
 * large, it first builds a pyramid of half-size textures. blur asks EffectMath for the level
 * count, takes scratch textures from Ops, and gives back every texture it took except the one it
 * returns. src is read first and may only be written by the final pass.
 */
package dev.calbevel.armaweave.fx;

/** A Gaussian blur as a chain of passes over backend textures. Large sigmas are
 * handled by downsampling the area by halves, blurring at the reduced size with a
 * reduced sigma, and scaling the result back up level by level.
 *
 * <p>The passes reach the backend through {@link Ops}; the parameter bundle for each
 * pass is built by {@link EffectMath}. */
public final class BlurPasses<T> {

    /** The backend's surface: textures it hands out and passes it runs between them. */
    public interface Ops<T> {
        /** An offscreen texture of the given pixel size. */
        T take(int w, int h);
        /** Return a texture taken earlier. */
        void give(T tex);
        /** Run one pass with the given parameter bundle, sampling {@code src},
         * writing into {@code dst}. */
        void pass(T dst, float[] params, T src);
        /** The texture's width in pixels. */
        int texW(T tex);
        /** The texture's height in pixels. */
        int texH(T tex);
    }

    private final Ops<T> ops;
    /** Whether rows grow upward on the target, which flips the quad rows. */
    private final boolean yUp;

    public BlurPasses(Ops<T> ops, boolean yUp) {
        this.ops = ops;
        this.yUp = yUp;
    }

    /** Gaussian-blur {@code area} of {@code src} at {@code sigma} and return the texture
     * holding the result; {@code src} itself is never given back to {@link Ops}.
     *
     * @param setTransparent when {@code true} the result goes into a freshly taken
     *        texture and the first pass runs with the alpha flag; otherwise the result
     *        is written back into {@code src}. */
    public T blur(T src, EffectMath.Area area, float sigma, boolean edge, boolean setTransparent) {
        // Zero when sigma is at most DIRECT_SIGMA or the area is too small to halve. For example,
        // sigma 20 on 100x60 gives 3 levels (50x30, 25x15, 13x8) and a reduced sigma of 2.5.
        int levels = EffectMath.levels(sigma, area.w(), area.h());
        if (levels == 0) {
            // Direct path: a horizontal pass into scratch, then a vertical pass into the result.
            // The alpha flag rides only on the first pass.
            T mid = ops.take(area.w(), area.h());
            ops.pass(mid, EffectMath.blur(yUp, area, area, sigma, true, edge, setTransparent), src);
            T dst = setTransparent ? ops.take(area.w(), area.h()) : src;
            ops.pass(dst, EffectMath.blur(yUp, area, area, sigma, false, edge, false), mid);
            ops.give(mid);
            return dst;
        }

        // Each level holds the previous one downsampled by two, its size rounded up.
        EffectMath.Area[] maps = new EffectMath.Area[levels + 1];
        maps[0] = area;
        T cur = src;
        for (int l = 1; l <= levels; l++) {
            int w = EffectMath.half(maps[l - 1].w());
            int h = EffectMath.half(maps[l - 1].h());
            T next = ops.take(w, h);
            // The Area records the texture's reported size, which the bundle turns into inverse
            // texel sizes.
            maps[l] = new EffectMath.Area(0, 0, w, h, ops.texW(next), ops.texH(next));
            // Only the first downsample reads src, so only it carries the transparency flag.
            ops.pass(next, EffectMath.scale(yUp, maps[l], maps[l - 1], 2f, edge, setTransparent && l == 1), cur);
            // At level 1, cur is still src, which must not be given back.
            if (l > 1) ops.give(cur);
            cur = next;
        }
        EffectMath.Area small = maps[levels];
        float reduced = EffectMath.reduced(sigma, levels);
        T mid = ops.take(small.w(), small.h());
        ops.pass(mid, EffectMath.blur(yUp, small, small, reduced, true, edge, false), cur);
        // The vertical pass writes back into the smallest level, so cur holds the blurred image
        // when the upscale loop starts.
        ops.pass(cur, EffectMath.blur(yUp, small, small, reduced, false, edge, false), mid);
        ops.give(mid);
        for (int l = levels; l >= 1; l--) {
            // Only the final upscale may land in src. Every other step takes a texture of the next
            // larger level's size.
            T dst = (l == 1 && !setTransparent) ? src : ops.take(maps[l - 1].w(), maps[l - 1].h());
            // The last step targets the caller's area. The others fill a whole level texture from
            // its origin.
            EffectMath.Area da = l == 1 ? area : new EffectMath.Area(0, 0, maps[l - 1].w(), maps[l - 1].h(),
                    ops.texW(dst), ops.texH(dst));
            ops.pass(dst, EffectMath.scale(yUp, da, maps[l], .5f, edge, false), cur);
            ops.give(cur);
            cur = dst;
        }
        return cur;
    }
}
