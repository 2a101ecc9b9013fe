/*
 * Exposes a RasterBackend.Layer to the effect passes as both an opening and a closing, reading
 * each value from the layer at call time. layer must be set before any call, and it can be
 * reassigned so one view serves many layers.
 */
package dev.calbevel.armaweave.fx;

import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.host.RasterBackend;

import java.util.List;

/** A layer seen by the effect passes, as both an opening and a closing; all values are live reads of the layer. */
public class LayerView implements EffectPasses.Opening, EffectPasses.Closing {
    public RasterBackend.Layer layer;
    /** Scratch buffer returned by {@link #cut()}. */
    protected final int[] cut = new int[4];

    public int x() { return layer.x; } public int y() { return layer.y; }
    public int w() { return layer.w; } public int h() { return layer.h; }
    public List<Effects.Step> backdrop() { return layer.backdrop; }
    @Override public int[] box() { return layer.box; }
    @Override public EffectPasses.Cut cut(final int x0, final int y0, final int x1, final int y1) {
        // Converts corners to x, y, width, height; for example (10,20,50,60) becomes
        // {10,20,40,40}.
        return new EffectPasses.Cut(new int[]{x0, y0, x1 - x0, y1 - y0}, BoxShapes.backdropAlpha(layer, x0, y0, x1 - x0, y1 - y0));
    }
    @Override public int backdropClips() { return layer.backdropClip.size(); }
    public List<Effects.Step> filter() { return layer.filter; }
    /**
     * A clip counts as present when either the op chunk or the quads are set.
     */
    public boolean hasClip() { return layer.clip != null || layer.clipQuads != null; }
    public int maskCount() { return layer.masks.size(); }
    public boolean maskLuminance(final int i) { return layer.masks.get(i).luminance; }
    public int maskOp(final int i) { return layer.masks.get(i).op; }
    public int[] cut() {
        final RasterBackend.Place p = layer.place;
        if (!p.clipped()) return null;
        // The float clip is truncated toward zero. The result holds the corners x0, y0, x1, y1,
        // unlike Cut, which holds width and height.
        cut[0] = (int) p.clipX; cut[1] = (int) p.clipY;
        cut[2] = (int) (p.clipX + p.clipW); cut[3] = (int) (p.clipY + p.clipH);
        return cut;
    }
    @Override public BoxShapes.Shaped shaped() { return BoxShapes.shaped(layer); }
    public float opacity() { return layer.opacity; }
    /**
     * Only returns the layer's key when its reuse flag is set, otherwise null.
     */
    public Object reuse() { return layer.reuse ? layer.key : null; }
    public Object key() { return layer.key; }
    public Object backdropKey() { return layer.backdropKey; }
    public Object was() { return layer.was; }
    public Object backdropWas() { return layer.backdropWas; }
    public Effects.Blend blend() { return layer.blend; }
}
