/*
 * Computes, for each space, a flat clip rectangle in page space and a stack of shape clips, then
 * serves both to the rasterizer in device pixels. Call `size` once per frame before any `space`
 * calls. `space` must then run parents before children, because it reads the parent's
 * already-stored rectangle and shape stack. The `stamp` that `size` bumps invalidates the
 * per-space device lists that `shown` caches. Those caches are also keyed by the exact view offset
 * and scale. `place`, `meets`, `cut` and `sign` only read what `space` stored.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.css.Transforms;
import dev.calbevel.armaweave.data.ClipShape;
import dev.calbevel.armaweave.data.Frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Per-space clip rects and shape-clip stacks for the Java rasterizer. */
final class SpaceClips {
    /**
     * Shared empty stack for root spaces; `shapes` hands it back unchanged when a root space adds
     * nothing.
     */
    private static final RasterBackend.ShapeClip[] NONE = new RasterBackend.ShapeClip[0];
    /** Flat clips: x, y, w, h per space index. */
    private float[] clips = new float[0];
    /** Shape clips closing around each space, from outermost to itself. */
    private RasterBackend.ShapeClip[][] around = new RasterBackend.ShapeClip[0][];
    /** Device-space shape clips per space, maybe-null, valid while the stamp and view match. */
    private Object[] shown = new Object[0];
    /**
     * Three floats per space: the offX, offY and viewScale that the cached `shown` list was built
     * for.
     */
    private float[] shownAt = new float[0];
    private int[] shownStamp = new int[0];
    /**
     * Bumped by every `size` call, so a cached list built under an earlier stamp is rebuilt on
     * next use.
     */
    private int stamp;

    /**
     * Arrays only grow. Replacing them drops their old contents and the whole device cache, and
     * the stamp bump invalidates any cache that survives.
     */
    void size(int spaces) {
        if (clips.length < spaces * 4) {
            clips = new float[spaces * 4];
        }
        if (around.length < spaces) {
            around = new RasterBackend.ShapeClip[spaces][];
            shown = new Object[spaces];
            shownAt = new float[spaces * 3];
            shownStamp = new int[spaces];
        }
        stamp++;
    }

    /**
     * `cs` is a six-float affine map, with the linear part in [0..3] and the translation in
     * [4..5]. For a pure translation the rect only shifts: clip (10,20,100,50) with translation
     * (5,5) gives min (15,25) and max (115,75).
     */
    void space(int id, int parent, Frame.Scroller clip, float[] cs,
            boolean advances, boolean projective) {
        float minX = clip.clipX() + cs[4];
        float minY = clip.clipY() + cs[5];
        float maxX = minX + clip.clipW();
        float maxY = minY + clip.clipH();
        if (!Transforms.translation(cs)) {
            float[] b = Transforms.bounds(cs, clip.clipX(), clip.clipY(), clip.clipW(), clip.clipH());
            minX = b[0];
            minY = b[1];
            maxX = b[2];
            maxY = b[3];
            // A near-zero determinant with `advances` set replaces the rect with a very large box,
            // so the space is not clipped here and only its parent's rect limits it.
            if (advances && Math.abs(cs[0] * cs[3] - cs[1] * cs[2]) < 1e-6f) {
                minX = minY = -8.5070587E37f;
                maxX = maxY = 8.5070587E37f;
            }
        }
        // Intersect with the parent's rect. If the two are disjoint, max falls below min and the
        // stored width or height clamps to 0.
        if (parent >= 0) {
            float pMinX = clips[parent * 4];
            float pMinY = clips[parent * 4 + 1];
            float pMaxX = pMinX + clips[parent * 4 + 2];
            float pMaxY = pMinY + clips[parent * 4 + 3];
            minX = Math.max(minX, pMinX);
            minY = Math.max(minY, pMinY);
            maxX = Math.min(maxX, pMaxX);
            maxY = Math.min(maxY, pMaxY);
        }
        clips[id * 4] = minX;
        clips[id * 4 + 1] = minY;
        clips[id * 4 + 2] = Math.max(0, maxX - minX);
        clips[id * 4 + 3] = Math.max(0, maxY - minY);
        RasterBackend.ShapeClip[] up = parent >= 0 ? around[parent] : NONE;
        around[id] = shapes(up, clip, cs, advances, projective);
    }

    /** Shape clips closing around this space: the parent's, then the clip rect when turned, then the scroller's shapes. */
    private static RasterBackend.ShapeClip[] shapes(RasterBackend.ShapeClip[] up, Frame.Scroller clip, float[] cs,
            boolean advances, boolean projective) {
        // `edgeOn` adds the clip rect itself as a shape when the map turns it, because the flat
        // rect holds only its bounding box. It is skipped when both sides are 1e6 or more.
        boolean turned = !Transforms.translation(cs);
        boolean edgeOn =
                turned && (clip.clipW() < 1e6f || clip.clipH() < 1e6f);
        if (projective || advances && Math.abs(cs[0] * cs[3] - cs[1] * cs[2]) < 1e-6f) {
            return up;
        }
        int own = clip.shapes().size() + (edgeOn ? 1 : 0);
        if (own == 0) {
            return up;
        }
        // The parent's clips come first, so the stack always runs outermost to innermost.
        RasterBackend.ShapeClip[] out = Arrays.copyOf(up, up.length + own);
        int i = up.length;
        if (edgeOn) {
            out[i++] = new RasterBackend.ShapeClip(
                    ClipShape.rect(clip.clipX(), clip.clipY(), clip.clipW(), clip.clipH()), cs);
        }
        for (ClipShape shape : clip.shapes()) {
            out[i++] = new RasterBackend.ShapeClip(shape, cs);
        }
        return out;
    }

    void place(RasterBackend.Place r, int spaceId, float offX, float offY, float viewScale) {
        // Floor the top-left and ceil the bottom-right. For x = 10.3, w = 5.4 and scale 2: x0 =
        // floor(20.6) = 20, right = ceil(31.4) = 32, width 12.
        float x0 = (float) Math.floor((clips[spaceId * 4] + offX) * viewScale);
        float y0 = (float) Math.floor((clips[spaceId * 4 + 1] + offY) * viewScale);
        r.clipX = x0;
        r.clipY = y0;
        // outward rounding: the box covers both of the space's corners in full
        r.clipW = (float) Math.ceil((clips[spaceId * 4] + clips[spaceId * 4 + 2] + offX) * viewScale) - x0;
        r.clipH = (float) Math.ceil((clips[spaceId * 4 + 1] + clips[spaceId * 4 + 3] + offY) * viewScale) - y0;
        r.shapes = shown(spaceId, offX, offY, viewScale);
    }

    /** Device-space shape clips for space {@code id}, rebuilt only when the stamp or the view changes.
     *  The view is keyed by the exact offsets and scale. */
    @SuppressWarnings("unchecked")
    private List<RasterBackend.ShapeClip> shown(int id, float offX, float offY, float viewScale) {
        RasterBackend.ShapeClip[] list = around[id];
        if (list.length == 0) {
            // Null, rather than an empty list, means there are no shape clips.
            return null;
        }
        int ati = id * 3;
        // Offsets and scale are compared with exact float equality, so any change in the view
        // rebuilds the list.
        if (shownStamp[id] != stamp
                || shownAt[ati] != offX
                || shownAt[ati + 1] != offY
                || shownAt[ati + 2] != viewScale) {
            List<RasterBackend.ShapeClip> built = new ArrayList<>(list.length);
            for (RasterBackend.ShapeClip c : list) {
                built.add(new RasterBackend.ShapeClip(c.shape(), device(c.map(), offX, offY, viewScale)));
            }
            // The cached list is unmodifiable and is handed to every caller until it is
            // invalidated.
            shown[id] = List.copyOf(built);
            shownStamp[id] = stamp;
            shownAt[ati] = offX;
            shownAt[ati + 1] = offY;
            shownAt[ati + 2] = viewScale;
        }
        return (List<RasterBackend.ShapeClip>) shown[id];
    }

    /** The page-space content transform mapped to device pixels with the view offset applied; a pure
     *  translation snaps its offset to whole pixels. */
    static float[] device(float[] m, float offX, float offY, float viewScale) {
        // A translation keeps only the scale as its linear part. For a translation of 3.3 with
        // scale 2, round(6.6) gives an offset of 7.
        if (Transforms.translation(m)) {
            return new float[] {
                viewScale, 0, 0, viewScale,
                Math.round((m[4] + offX) * viewScale), Math.round((m[5] + offY) * viewScale)
            };
        }
        return new float[] {
            m[0] * viewScale, m[1] * viewScale, m[2] * viewScale, m[3] * viewScale,
            (m[4] + offX) * viewScale, (m[5] + offY) * viewScale
        };
    }

    /**
     * `b` is minX, minY, maxX, maxY. The tests are strict, so touching edges or a zero-size clip
     * never meet.
     */
    boolean meets(int spaceId, float[] b) {
        float x = clips[spaceId * 4];
        float y = clips[spaceId * 4 + 1];
        return b[0] < x + clips[spaceId * 4 + 2]
                && b[2] > x
                && b[1] < y + clips[spaceId * 4 + 3]
                && b[3] > y;
    }

    /** Intersect a scissor rect with the space's own clip. */
    void cut(int spaceId, float[] scissor) {
        // `scissor` uses the same min/max corner layout. If it is disjoint from the clip, it ends
        // up inverted rather than clamped.
        float x = clips[spaceId * 4];
        float y = clips[spaceId * 4 + 1];
        scissor[0] = Math.max(scissor[0], x);
        scissor[1] = Math.max(scissor[1], y);
        scissor[2] = Math.min(scissor[2], x + clips[spaceId * 4 + 2]);
        scissor[3] = Math.min(scissor[3], y + clips[spaceId * 4 + 3]);
    }

    /** Append one space's full clip signature: its clip rect plus a fingerprint of its shape-clip stack. */
    void sign(int spaceId, float[] appendTo, int at) {
        // Writes five floats at `at`: the four rect values, then the hash.
        System.arraycopy(clips, spaceId * 4, appendTo, at, 4);
        RasterBackend.ShapeClip[] list = around[spaceId];
        // The hash is seeded with the stack depth and folds in only each clip's transform, with
        // fixed weights per entry.
        float h = list.length;
        for (RasterBackend.ShapeClip c : list) {
            float[] m = c.map();
            h = h * 1.618f + m[0] + 2 * m[1] + 3 * m[2] + 5 * m[3] + 7 * m[4] + 11 * m[5];
        }
        appendTo[at + 4] = h;
    }
}
