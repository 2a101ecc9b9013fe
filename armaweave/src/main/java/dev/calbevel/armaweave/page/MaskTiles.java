/*
 * Exposes the layers of a mask-image as tiling objects while reusing BackgroundPainter's layer
 * parsing, tile sizing and position rules, so masks tile the same way backgrounds do. A caller
 * gets the layers, sizes a tile with tile, then calls paint with origin and clip rects to receive
 * each tile through a Sink.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Positions;
import dev.calbevel.armaweave.css.UnitContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A mask-image layer's tiling, exposed through {@link BackgroundPainter}'s layer logic. */
public final class MaskTiles {
    private final BackgroundPainter.Layer layer;

    private MaskTiles(BackgroundPainter.Layer layer) { this.layer = layer; }

    /** The mask's layers. */
    public static List<MaskTiles> layers(Function<String, String> get) {
        // One wrapper per layer, in BackgroundPainter.maskLayers order.
        var out = new ArrayList<MaskTiles>();
        for (var l : BackgroundPainter.maskLayers(get)) out.add(new MaskTiles(l));
        return out;
    }

    /** The layer's image value. */
    public String image() { return layer.image(); }

    /** The layer's origin box keyword. */
    public String origin() { return layer.origin(); }

    /** The layer's clip box keyword. */
    public String clip() { return layer.clip(); }

    /** The url() reference of an image value. */
    public static String url(String value) { return BackgroundPainter.url(value); }

    /** The mask's painted tile size. */
    public float[] tile(float iw, float ih, float ratio, float aw, float ah, float fontSize) {
        // Units resolve with UnitContext.NONE, so only the font size given here feeds relative
        // lengths.
        return BackgroundPainter.tileSize(layer, iw, ih, ratio, aw, ah, fontSize, UnitContext.NONE);
    }

    /** One painted tile. */
    public interface Sink {
        void tile(float sx, float sy, float sw, float sh,
                  float dx, float dy, float dw, float dh);
    }

    /**
     * Lays the tiles out over the clip rect k, starting from the origin rect o, and reports
     * each tile to the sink.
     */
    public void paint(float[] o, float[] k, float tw, float th, float fontSize, Sink sink) {
        // Rects are x, y, width, height; the clip span is made relative to the origin, and the
        // position resolves against the origin's size minus the fitted tile size.
        Tiles.Axis ax = Tiles.axis(layer.repeatX(), o[2], tw,
                Positions.axis(layer.posX(), o[2] - Tiles.fit(layer.repeatX(), o[2], tw),
                        fontSize, UnitContext.NONE), k[0] - o[0], k[0] + k[2] - o[0]);
        Tiles.Axis ay = Tiles.axis(layer.repeatY(), o[3], th,
                Positions.axis(layer.posY(), o[3] - Tiles.fit(layer.repeatY(), o[3], th),
                        fontSize, UnitContext.NONE), k[1] - o[1], k[1] + k[3] - o[1]);
        Tiles.paint(ax, ay, o[0], o[1], k[0], k[1], k[2], k[3], 0, 0, 1, 1, sink::tile);
    }
}
