/*
 * Records Canvas drawing into an OpChunk.Builder as tagged operations: each method writes an op
 * number followed by its float and int fields, in a fixed order that replay must read back. begin
 * sets the pixel scale for a pass, size and dropTo let a caller mark a point and roll recording
 * back to it, and build returns the chunk. copy replays an existing chunk into this same canvas,
 * re-recording it with the supplied eased values in effect for tween calls.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.Canvas;
import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.page.PaintShapes;
import dev.calbevel.armaweave.text.FaceChain;
import dev.calbevel.armaweave.text.FontSet;
import dev.calbevel.armaweave.text.Fonts;
import dev.calbevel.armaweave.text.GlyphAtlas;
import dev.calbevel.armaweave.text.Shaper;

import java.util.List;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

/// A {@link Canvas} that records its drawing as an {@link OpChunk}, and replays chunks into it.
final class OpCanvas implements Canvas, OpChunk.Visitor {
    /**
     * One builder serves both recording and copy, so replayed ops append after whatever was
     * recorded before.
     */
    private final OpChunk.Builder ops = new OpChunk.Builder();

    /// Fonts resolve against the standard chain.
    private final FontSet defaults = new FontSet(java.util.List.of(), Fonts.standard());
    /**
     * Pixels per unit for this pass; glyph shaping and image reference sizes depend on it.
     */
    private float scale = 1.0F;

    /// Clips pushed and not yet popped.
    private int clips;

    /// The eased values for tweens, by key; NaN when none is known.
    private ToDoubleFunction<String> eased = k -> Double.NaN;

    /// Told about text whose glyphs were missing from the atlas.
    Missing missing = (chain, text, x, size, scale) -> {
    };

    /// Starts a pass at the given pixel scale.
    void begin(float scale) {
        this.scale = scale;
        // The clip count restarts per pass; the builder itself is not cleared here.
        clips = 0;
    }

    int size() {
        return ops.size();
    }

    void dropTo(int size) {
        while (ops.size() > size) ops.dropLast();
    }

    OpChunk build() {
        return ops.build();
    }

    void copy(OpChunk run, ToDoubleFunction<String> eased) {
        // The eased lookup stays installed after the replay, so later tween calls keep reading it.
        this.eased = eased;
        run.replay(this);
    }

    /// Shapes the text and records a glyph op for each glyph drawn.
    long text(FaceChain chain, String text, float x, float y, float lineHeight, float size, int argb) {
        // Glyph ops use the same op 5 layout as glyph: destination box as floats, then atlas page,
        // source rectangle and color as ints.
        return Shaper.shared()
                     .draw(chain, text, x, y, lineHeight, size, scale, GlyphAtlas.shared(),
                           (g, gx, gy, w, h) -> ops.op(5)
                                                   .f(gx).f(gy).f(w).f(h)
                                                   .i(g.page()).i(g.u()).i(g.v()).i(g.width()).i(g.height())
                                                   .i(argb));
    }

    @Override
    public float pixelScale() {
        return scale;
    }

    @Override
    public void fillRect(float x, float y, float w, float h, int argb) {
        // Fully transparent fills record nothing; clip and opacity ops are recorded regardless, so
        // push and pop pairs stay matched.
        if (Colors.alpha(argb) == 0) return;

        ops.op(0).f(x).f(y).f(w).f(h).i(argb);
    }

    @Override
    public void fillRoundRect(float x, float y, float w, float h, float radius, int argb) {
        roundRect(x, y, w, h, radius, radius, radius, radius, argb);
    }

    @Override
    public void fillRoundRect(float x, float y, float w, float h, float[] radii, int argb) {
        // radii is read as four corners in the order top-left, top-right, bottom-right,
        // bottom-left, matching roundRect's parameters.
        roundRect(x, y, w, h, radii[0], radii[1], radii[2], radii[3], argb);
    }

    @Override
    public void strokeRoundRect(float x, float y, float w, float h, float radius, float width, int argb) {
        stroke(x, y, w, h, radius, width, argb);
    }

    @Override
    public void fillCircle(float cx, float cy, float r, int argb) {
        circle(cx, cy, r, argb);
    }

    @Override
    public void pushClip(float x, float y, float w, float h) {
        clip(x, y, w, h, 0);
    }

    @Override
    public void pushClip(float x, float y, float w, float h, float radius) {
        clip(x, y, w, h, radius);
    }

    @Override
    public void popClip() {
        unclip();
    }

    @Override
    public void pushOpacity(float opacity) {
        opacity(opacity);
    }

    @Override
    public void popOpacity() {
        unopacity();
    }

    @Override
    public void rect(float x, float y, float w, float h, int argb) {
        fillRect(x, y, w, h, argb);
    }

    @Override
    public void roundRect(float x, float y, float w, float h, float tl, float tr, float br, float bl,
                          int argb) {
        if (Colors.alpha(argb) == 0) return;

        ops.op(1).f(x).f(y).f(w).f(h).f(tl).f(tr).f(br).f(bl).i(argb);
    }

    @Override
    public void stroke(float x, float y, float w, float h, float radius, float width, int argb) {
        if (Colors.alpha(argb) == 0) return;

        ops.op(2).f(x).f(y).f(w).f(h).f(radius).f(width).i(argb);
    }

    @Override
    public void roundRectXY(float x, float y, float w, float h, float[] rx, float[] ry, int argb) {
        if (Colors.alpha(argb) == 0) return;

        // Layout: box, then the four x radii, then the four y radii, then color.
        ops.op(14).f(x).f(y).f(w).f(h);
        for (int i = 0; i < 4; i++) ops.f(rx[i]);
        for (int i = 0; i < 4; i++) ops.f(ry[i]);
        ops.i(argb);
    }

    @Override
    public void strokeXY(float x, float y, float w, float h, float[] rx, float[] ry,
                         float width, int argb) {
        if (Colors.alpha(argb) == 0) return;

        ops.op(15).f(x).f(y).f(w).f(h);
        for (int i = 0; i < 4; i++) ops.f(rx[i]);
        for (int i = 0; i < 4; i++) ops.f(ry[i]);
        ops.f(width).i(argb);
    }

    @Override
    public void clipXY(float x, float y, float w, float h, float[] rx, float[] ry) {
        clips++;
        ops.op(16).f(x).f(y).f(w).f(h);
        for (int i = 0; i < 4; i++) ops.f(rx[i]);
        for (int i = 0; i < 4; i++) ops.f(ry[i]);
    }

    @Override
    public void clipShape(float x, float y, float w, float h, float[] rx, float[] ry,
                          float[] s, float[] inset) {
        // Same layout as clipXY, followed by four s values and four inset values, with no color.
        clips++;
        ops.op(17).f(x).f(y).f(w).f(h);
        for (int i = 0; i < 4; i++) ops.f(rx[i]);
        for (int i = 0; i < 4; i++) ops.f(ry[i]);
        for (int i = 0; i < 4; i++) ops.f(s[i]);
        for (int i = 0; i < 4; i++) ops.f(inset[i]);
    }

    @Override
    public void line(float x1, float y1, float x2, float y2, float width, int argb) {
        if (Colors.alpha(argb) == 0) return;

        ops.op(3).f(x1).f(y1).f(x2).f(y2).f(width).i(argb);
    }

    @Override
    public void circle(float cx, float cy, float r, int argb) {
        if (Colors.alpha(argb) == 0) return;

        ops.op(4).f(cx).f(cy).f(r).i(argb);
    }


    @Override
    public void glyph(int page, int u, int v, int w, int h,
                      float x, float y, float dw, float dh, int argb) {
        ops.op(5)
           .f(x).f(y).f(dw).f(dh)
           .i(page).i(u).i(v).i(w).i(h)
           .i(argb);
    }

    @Override
    public void image(ImageRef ref, float x, float y, float w, float h,
                      float u0, float v0, float u1, float v1, float radius) {
        // The reference goes into the chunk through ref, and the op carries the returned index in
        // place of the object.
        int at = ops.ref(ref);
        ops.op(6)
           .f(x).f(y).f(w).f(h)
           .f(u0).f(v0).f(u1).f(v1)
           .f(radius).i(at);
    }

    @Override
    public void clip(float x, float y, float w, float h, float radius) {
        clips++;
        ops.op(7).f(x).f(y).f(w).f(h).f(radius);
    }

    @Override
    public void unclip() {
        // The counter never drops below zero, but the unclip op is recorded even when no clip is
        // open.
        if (clips > 0) clips--;
        ops.op(8);
    }

    @Override
    public void opacity(float alpha) {
        ops.op(9).f(alpha);
    }

    @Override
    public void unopacity() {
        ops.op(10);
    }

    @Override
    public void tweenFill(String key, float x, float y, float w, float h, float[] radii,
                          int target, float millis) {
        double now = eased.applyAsDouble(key);
        // No eased value yet: paint the target color.
        int color = Double.isNaN(now) ? target : (int) (long) now;
        roundRect(x, y, w, h, radii[0], radii[1], radii[2], radii[3], color);
    }

    @Override
    public void tweenKnob(String key, float x, float y, float w, float h, boolean on,
                          int track, int accent, int knob, float millis) {
        double now = eased.applyAsDouble(key);
        // No eased value yet: the knob rests at its on or off position.
        PaintShapes.knob(this, x, y, w, h, Double.isNaN(now) ? (on ? 1 : 0) : (float) now,
                         track, accent, knob);
    }

    @Override
    public float textWidth(String text, dev.calbevel.armaweave.Font font) {
        // Measured with the same chain and size that text uses, but without the pixel scale that
        // drawing passes to the shaper.
        return Shaper.shared().width(defaults.chain(font), text, font.size());
    }

    @Override
    public float ascent(dev.calbevel.armaweave.Font font) {
        return defaults.chain(font).ascent(font.size());
    }

    @Override
    public void text(String text, float x, float y, dev.calbevel.armaweave.Font font, int argb) {
        FaceChain chain = defaults.chain(font);
        // Line height is taken as 1.2 times the font size, for example 24 for size 20.
        long need = text(chain, text, x, y, font.size() * 1.2F, font.size(), argb);
        // A negative result means glyphs were missing from the atlas.
        if (need < 0) missing.need(chain, text, x, font.size(), scale);
    }

    /// Pixel size of an image by source, or null when unknown.
    Function<String, int[]> sizes = id -> null;

    @Override
    public void image(String src, float x, float y, float w, float h) {
        image(src, x, y, w, h, "fill", 0);
    }

    /// Draws an {@code mc:} image into the box: "cover" crops it to the box's aspect, "contain"
    /// shrinks the box to the image's aspect, anything else stretches it.
    @Override
    public void image(String src, float x, float y, float w, float h, String fit, float radius) {
        // Only mc: sources with a positive box are drawn; anything else records nothing.
        if (src == null || !src.startsWith("mc:") || w <= 0 || h <= 0) return;

        float u0 = 0, v0 = 0, u1 = 1, v1 = 1;
        int[] size = sizes.apply(src);
        // Without a known positive size the whole texture is stretched over the box.
        if (size != null && size[0] > 0 && size[1] > 0) {
            float imageAspect = (float) size[0] / size[1];
            float boxAspect = w / h;
            if ("cover".equals(fit)) {
                // Cover example: a 200x100 image (aspect 2) in a 100x100 box keeps half the width,
                // from u0 = 0.25 to u1 = 0.75.
                if (imageAspect > boxAspect) {
                    float keep = boxAspect / imageAspect;
                    u0 = (1 - keep) / 2;
                    u1 = u0 + keep;
                } else {
                    float keep = imageAspect / boxAspect;
                    v0 = (1 - keep) / 2;
                    v1 = v0 + keep;
                }
            } else if ("contain".equals(fit)) {
                if (imageAspect > boxAspect) {
                    // Contain example: the same image in a 100x100 box becomes 100x50, moved down
                    // 25 to stay centred.
                    float nh = w / imageAspect;
                    y += (h - nh) / 2;
                    h = nh;
                } else {
                    float nw = h * imageAspect;
                    x += (w - nw) / 2;
                    w = nw;
                }
            }
        }
        // The reference is sized from the adjusted box in device pixels, rounding up: a box 50.2
        // wide at scale 2 asks for 101.
        image(ImageRef.of(src, (int) Math.ceil(w * scale), (int) Math.ceil(h * scale)),
              x, y, w, h, u0, v0, u1, v1, radius);
    }

    @FunctionalInterface
    interface Missing {
        void need(FaceChain chain, String text, float x, float size, float scale);
    }
}
