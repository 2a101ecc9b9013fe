/*
 * Wraps another backend so that drawing meant for a full frame lands in one sub-rectangle set by
 * rect. Draws and blits pass a shifted copy of their place. Layer calls shift the layer's own
 * fields, call through, then restore them, so the caller's objects come back unchanged. Queries,
 * resources, frame begin and end, and rasterising into textures are passed through or ignored
 * without shifting.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.image.DecodedImage;
import dev.calbevel.armaweave.text.GlyphAtlas;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/// Forwards to a target backend, moving every draw, layer and clip into a sub-rect of its output.
public final class OffsetBackend implements RasterBackend {
    private final RasterBackend target;

    /// Reused copy of the place a draw is moved into.
    private final Place scratch = new Place();

    /**
     * Region origin added to every output coordinate.
     */
    private int ox, oy;

    /// The current region bounds.
    private int rw, rh;

    public OffsetBackend(RasterBackend target) {
        this.target = target;
    }

    /// Sets the region later draws land in; it stays in effect until set again.
    public void rect(int x, int y, int width, int height) {
        ox = x;
        oy = y;
        // Negative sizes clamp to zero, which leaves an empty clip for later draws.
        rw = Math.max(0, width);
        rh = Math.max(0, height);
    }

    @Override
    public Mode mode() {
        return target.mode();
    }

    @Override
    public boolean quads() {
        return target.quads();
    }

    @Override
    public int effects() {
        return target.effects();
    }

    @Override
    public long frameBase() {
        // Returns this constant instead of forwarding the target's value.
        return NO_BASE;
    }

    /// No-op: the target's frame is not begun or ended here.
    @Override
    public void begin(int width, int height, float scale) {
    }

    @Override
    public void end() {
    }

    @Override
    public void surface(Object surface) {
        target.surface(surface);
    }

    @Override
    public void glyphs(GlyphAtlas.Page page, int x, int y, int width, int height) {
        target.glyphs(page, x, y, width, height);
    }

    @Override
    public void freeGlyphs(int page) {
        target.freeGlyphs(page);
    }

    @Override
    public void image(DecodedImage image) {
        target.image(image);
    }

    @Override
    public boolean videoPlanes() {
        return target.videoPlanes();
    }

    @Override
    public Set<GpuImage.Kind> videoImports() {
        return target.videoImports();
    }

    /// Pure delegation: the target's caps, not this shifting shell's.
    @Override
    public long[] videoModifiers(GpuImage.Kind kind, VideoFrame.Format layout) {
        return target.videoModifiers(kind, layout);
    }

    @Override
    public void video(String key, VideoFrame frame) {
        target.video(key, frame);
    }

    @Override
    public void freeImage(String key) {
        target.freeImage(key);
    }

    @Override
    public long deviceMemory() {
        return target.deviceMemory();
    }

    @Override
    public void draw(OpChunk ops, QuadBuffer quads, Place place) {
        // The caller's place is left untouched; scratch is overwritten by the next draw or blit.
        scratch.set(place);
        move(scratch);
        target.draw(ops, quads, scratch);
    }

    @Override
    public void pushLayer(Layer layer) {
        Shifted saved = shift(layer);
        // The finally block puts the layer back even when the target throws, so the caller never
        // sees shifted fields.
        try {
            target.pushLayer(layer);
        } finally {
            saved.restore(layer);
        }
    }

    @Override
    public void popLayer(Layer layer) {
        Shifted saved = shift(layer);
        try {
            target.popLayer(layer);
        } finally {
            saved.restore(layer);
        }
    }

    @Override
    public boolean keeps(Layer layer) {
        Shifted saved = shift(layer);
        try {
            return target.keeps(layer);
        } finally {
            saved.restore(layer);
        }
    }

    @Override
    public Object target(int width, int height) {
        return target.target(width, height);
    }

    /**
     * Rasterising into an offscreen texture is forwarded unshifted; only output draws, blits and
     * layers move.
     */
    @Override
    public void raster(Object texture, OpChunk ops, QuadBuffer quads) {
        target.raster(texture, ops, quads);
    }

    @Override
    public void raster(Object texture, OpChunk ops, QuadBuffer quads, float scale, int originX, int originY) {
        target.raster(texture, ops, quads, scale, originX, originY);
    }

    @Override
    public void raster(Object texture, OpChunk ops, QuadBuffer quads, float scale, int originX, int originY,
                       int runX, int runY) {
        target.raster(texture, ops, quads, scale, originX, originY, runX, runY);
    }

    @Override
    public void blit(Object texture, int width, int height, Place place) {
        scratch.set(place);
        move(scratch);
        target.blit(texture, width, height, scratch);
    }

    @Override
    public void free(Object texture) {
        target.free(texture);
    }

    /// Every output coordinate system the place carries, translated, with its clip kept inside
    /// the region.
    private void move(Place p) {
        p.opsDx += ox;
        p.opsDy += oy;
        if (p.matrix == null) {
            p.dx += ox;
            p.dy += oy;
        } else {
            // The matrix is cloned before writing so the shift lands in a fresh array rather than
            // one the place may share; entries 4 and 5 take the translation.
            p.matrix = p.matrix.clone();
            p.matrix[4] += ox;
            p.matrix[5] += oy;
            if (p.matrix3 != null) {
                float[] h = p.matrix3 = p.matrix3.clone();
                // Premultiplying by a translation adds ox times the bottom row to the top row and
                // oy times it to the middle row of the row-major 3x3 matrix.
                h[0] += ox * h[6];
                h[1] += ox * h[7];
                h[2] += ox * h[8];
                h[3] += oy * h[6];
                h[4] += oy * h[7];
                h[5] += oy * h[8];
            }
        }
        // No clip yet: clip to the region.
        if (!p.clipped()) {
            p.clipX = ox;
            p.clipY = oy;
            p.clipW = rw;
            p.clipH = rh;
            // Any shapes are cleared so only the region rectangle clips.
            p.shapes = null;
            return;
        }
        // Shape clips are rebuilt from their moved copies into an unmodifiable list.
        if (p.shapes != null) {
            List<ShapeClip> moved = new ArrayList<>(p.shapes.size());
            for (ShapeClip c : p.shapes) moved.add(c.moved(ox, oy));
            p.shapes = List.copyOf(moved);
        }
        // Intersects the translated clip with the region. Example: region at (100, 50) sized
        // 200x100 and clip (150, 0, 100, 20) give x 250 to 300 and y 50 to 70, a 50x20 clip; a
        // clip wholly outside yields zero width or height.
        float x0 = Math.max(p.clipX + ox, ox);
        float y0 = Math.max(p.clipY + oy, oy);
        float x1 = Math.min(p.clipX + ox + p.clipW, ox + rw);
        float y1 = Math.min(p.clipY + oy + p.clipH, oy + rh);
        p.clipX = x0;
        p.clipY = y0;
        p.clipW = Math.max(0, x1 - x0);
        p.clipH = Math.max(0, y1 - y0);
    }

    /// The layer's fields before shifting, put back after the call.
    private record Shifted(int x, int y, int[] box, int[] shape, float[] localBox, Place place,
                           Object key, Object backdropKey, Object was, Object backdropWas) {
        /**
         * Puts back the saved references and copies the saved place into the layer's own place,
         * which move changed in place.
         */
        void restore(Layer layer) {
            layer.x = x;
            layer.y = y;
            layer.box = box;
            layer.shape = shape;
            layer.localBox = localBox;
            layer.place.set(place);
            layer.key = key;
            layer.backdropKey = backdropKey;
            layer.was = was;
            layer.backdropWas = backdropWas;
        }
    }

    /// A layer key bound to the part of the layer inside the region.
    private record Within(Object key, int x0, int y0, int x1, int y1) {}

    private Shifted shift(Layer layer) {
        // The place is copied because move edits layer.place directly; box, shape and localBox are
        // replaced by clones, so their saved references stay valid.
        Place was = new Place();
        was.set(layer.place);
        Shifted saved = new Shifted(layer.x, layer.y, layer.box, layer.shape, layer.localBox, was,
                                    layer.key, layer.backdropKey, layer.was, layer.backdropWas);
        // Keys are bound before x and y are shifted, so within sees the layer's position relative
        // to the region.
        layer.key = within(layer, layer.key);
        layer.backdropKey = within(layer, layer.backdropKey);
        layer.was = within(layer, layer.was);
        layer.backdropWas = within(layer, layer.backdropWas);
        layer.x += ox;
        layer.y += oy;
        layer.box = moved(layer.box);
        layer.shape = moved(layer.shape);
        if (layer.localBox != null) {
            layer.localBox = layer.localBox.clone();
            layer.localBox[0] += ox;
            layer.localBox[1] += oy;
        }
        move(layer.place);
        return saved;
    }

    /// Binds a key to the layer's visible part of the region, so the same key under a different
    /// region does not match.
    private Within within(Layer layer, Object key) {
        if (key == null) return null;
        // Bounds are in layer-local pixels: a layer at x = -10, 50 wide, in a region 30 wide gives
        // x0 = 10 and x1 = min(50, 40) = 40. Records compare by value, so the key matches only
        // under the same visible span.
        return new Within(key, Math.max(0, -layer.x), Math.max(0, -layer.y),
                          Math.min(layer.w, rw - layer.x), Math.min(layer.h, rh - layer.y));
    }

    private int[] moved(int[] rect) {
        if (rect == null) return null;
        int[] out = rect.clone();
        out[0] += ox;
        out[1] += oy;
        return out;
    }
}
