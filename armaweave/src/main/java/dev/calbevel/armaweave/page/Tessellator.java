/*
 * Turns a replayed display list into one flat vertex array of quads, plus the draw runs, image
 * list and tween ranges that index into it. tessellate resets all per-pass state, then
 * OpChunk.replay calls the visitor methods in order, and each call emits zero or more quads
 * through vertex(). Whenever the texture, scissor or clip rounding would change, use(), rectClip,
 * clipXY and unclip first close the open run with flush(), so every Draw carries the state its
 * quads were written under. Clip and opacity calls form stacks that must be balanced, and vertices
 * are written in device pixels relative to the floored origin.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.data.VectorArt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Display list to quad buffer at the live GUI scale.  Glyph quads snap to whole device pixels;
 * every other shape keeps its real outer size and grows only its anti-aliasing ring.
 */
public final class Tessellator implements OpChunk.Visitor {
    /**
     * Floats per vertex; a quad is four vertices, so quad q starts at q * FLOATS * 4.
     */
    private static final int FLOATS = 24;

    /**
     * Starts with room for 256 quads and is doubled by grow().
     */
    private float[] vertices = new float[FLOATS * 4 * 256];
    private int quads;
    private int glyphs;
    /**
     * Index of the current visitor call. Each call advances it once (clips do so through
     * rectClip), so a tween records the index of its own op.
     */
    private int op;
    /**
     * First quad of the run that flush() has not yet turned into a Draw.
     */
    private int runStart;
    private final List<QuadBuffer.Draw> draws = new ArrayList<>();
    private final List<ImageRef> images = new ArrayList<>();
    private final List<QuadBuffer.Tween> tweens = new ArrayList<>();
    /**
     * Scissors of the enclosing clips. ArrayDeque holds no nulls, so "no scissor" is pushed as an
     * unbounded rect and "no rounding" as NO_ROUND.
     */
    private final Deque<int[]> clips = new ArrayDeque<>();
    private static final float[] NO_ROUND = new float[0];
    private final Deque<float[]> rounds = new ArrayDeque<>();
    /**
     * Active clip rounding or null: center x and y relative to the origin, half extents, four
     * horizontal radii, four vertical radii, then four slots that stay 1 unless clipShape fills
     * them, all in device pixels.
     */
    private float[] round;
    private final Deque<Float> opacities = new ArrayDeque<>();
    /** Texture kind of the current run: 0 solid, 1 glyph atlas page, 2 image. */
    private int texture;
    private int textureId;
    private int[] scissor;
    private float opacity = 1;
    private float scale = 1;
    private float originX;
    private float originY;
    private long atlasSeq;
    /**
     * Which of the current quad's four vertices vertex() writes next; every emitter resets it to 0
     * before a quad.
     */
    private int vertex;

    /** The origin is floored to device pixels; vertices go out relative to it. */
    public QuadBuffer tessellate(OpChunk ops, float scale, float originX, float originY, long atlasSeq) {
        this.scale = scale;
        this.originX = (float) Math.floor(originX * scale);
        this.originY = (float) Math.floor(originY * scale);
        this.atlasSeq = atlasSeq;
        // Clearing every field lets one instance be reused. The returned array is a trimmed copy,
        // so a later pass cannot overwrite it.
        runStart = quads = glyphs = op = 0;
        draws.clear();
        images.clear();
        tweens.clear();
        clips.clear();
        rounds.clear();
        round = null;
        opacities.clear();
        texture = textureId = 0;
        scissor = null;
        opacity = 1;
        ops.replay(this);
        // Closes the trailing run; without this the last quads would have no Draw.
        flush();
        return new QuadBuffer(Arrays.copyOf(vertices, quads * FLOATS * 4), quads, draws, images, tweens,
            glyphs, this.atlasSeq);
    }

    private void flush() {
        // An empty run, such as two texture switches in a row, adds no Draw.
        if (quads > runStart)
            draws.add(new QuadBuffer.Draw(texture, textureId, scissor, runStart, quads - runStart, round));
        runStart = quads;
    }

    private void use(int kind, int id) {
        if (kind == texture && id == textureId) return;
        // Solid quads can ride along in a textured run.
        if (kind == QuadBuffer.TEXTURE_NONE && texture != QuadBuffer.TEXTURE_NONE) return;
        // Example: solid, glyph on page 1, solid, glyph on page 1 gives two runs, one solid quad
        // and then three quads under texture 1, because the middle fill does not end the glyph
        // run.
        flush();
        texture = kind;
        textureId = id;
    }

    private void grow() {
        // Doubling is enough because quads are added one at a time, and every emitter calls this
        // before writing its four vertices.
        if ((quads + 1) * FLOATS * 4 > vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
    }

    private void vertex(float x, float y, float u, float v, int argb, float lx, float ly,
            float hx, float hy, float[] r, float stroke, float mode) {
        vertex(x, y, u, v, argb, lx, ly, hx, hy, r, r, stroke, mode);
    }

    /** lx, ly are relative to the center; r holds the pixel radii TL TR BR BL; {@code ry} is the
     *  separate vertical-axis radii for elliptical corners (pass the same array for a circle). */
    private void vertex(float x, float y, float u, float v, int argb, float lx, float ly,
            float hx, float hy, float[] r, float[] ry, float stroke, float mode) {
        // Slots: 0-1 position, 2-3 UV, 4-7 RGBA, 8-9 local position, 10-11 half extent, 12-15
        // radii, 16 stroke, 17 mode (0 shape, 1 glyph, 2 image), 18-21 vertical radii, 22-23
        // clip-relative position.
        int at = quads * FLOATS * 4 + vertex * FLOATS;
        float[] o = vertices;
        o[at] = x - originX;
        o[at + 1] = y - originY;
        o[at + 2] = u;
        o[at + 3] = v;
        o[at + 4] = ((argb >> 16) & 0xFF) / 255f;
        o[at + 5] = ((argb >> 8) & 0xFF) / 255f;
        o[at + 6] = (argb & 0xFF) / 255f;
        // The group opacity multiplies only alpha; for example ARGB alpha 255 under opacity 0.5
        // writes 0.5.
        o[at + 7] = Colors.alpha(argb) / 255f * opacity;
        o[at + 8] = lx;
        o[at + 9] = ly;
        o[at + 10] = hx;
        o[at + 11] = hy;
        o[at + 12] = r[0];
        o[at + 13] = r[1];
        o[at + 14] = r[2];
        o[at + 15] = r[3];
        o[at + 16] = stroke;
        o[at + 17] = mode;
        // The vertical-axis radii plus this pixel's position relative to the clip rounding center.
        o[at + 18] = ry[0];
        o[at + 19] = ry[1];
        o[at + 20] = ry[2];
        o[at + 21] = ry[3];
        o[at + 22] = round == null ? 0 : x - originX - round[0];
        o[at + 23] = round == null ? 0 : y - originY - round[1];
        vertex++;
    }

    /** Emit a rounded shape: center cx,cy, half extent hx,hy, rotation angle (radians), radii px
     *  {@code [TL, TR, BR, BL]}, stroke width (0 = fill), ARGB.  When {@code always} is false a
     *  transparent or faded shape is skipped. */
    private void shape(float cx, float cy, float hx, float hy, float angle, float[] radii,
            float stroke, int argb, boolean always) {
        shape(cx, cy, hx, hy, angle, radii, radii, stroke, argb, always);
    }

    /** Same, but with independent horizontal (rx) and vertical (ry) corner radii, so a corner can
     *  be elliptical. */
    private void shape(float cx, float cy, float hx, float hy, float angle, float[] radii,
            float[] radiiY, float stroke, int argb, boolean always) {
        if (!always && (Colors.alpha(argb) == 0 || opacity <= 0)) return;
        use(QuadBuffer.TEXTURE_NONE, 0);
        grow();
        // The quad reaches one device pixel plus half the stroke past the shape, leaving room for
        // the anti-aliasing ring; hx 10 with stroke 2 gives mx 12.
        float mx = hx + 1 + stroke / 2;
        float my = hy + 1 + stroke / 2;
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // Corners stay unrotated in slots 8-9, so the shape is tested in its own frame while the
        // positions are rotated about cx, cy.
        float[][] corners = {{-mx, -my}, {mx, -my}, {mx, my}, {-mx, my}};
        vertex = 0;
        for (float[] c : corners)
            vertex(cx + c[0] * cos - c[1] * sin, cy + c[0] * sin + c[1] * cos,
                0, 0, argb, c[0], c[1], hx, hy, radii, radiiY, stroke, QuadBuffer.MODE_SHAPE);
        quads++;
    }

    /** Scale pixel radii {@code {tl, tr, br, bl}} into device pixels. */
    private float[] px(float a, float b, float c, float d) {
        return new float[]{a * scale, b * scale, c * scale, d * scale};
    }

    /** Emit a rounded fill in page coordinates. */
    private void box(float x, float y, float w, float h, float tl, float tr, float br, float bl,
            int argb, boolean always) {
        // Equal radii clamp to half the shorter side, unequal ones to the full side: w 40, h 20
        // with all radii 30 gives 10 each, while tl 30 alone gives tl 20.
        float m = tl == tr && tr == br && br == bl ? Math.min(w, h) / 2f : Math.min(w, h);
        shape((x + w / 2f) * scale, (y + h / 2f) * scale, w / 2f * scale, h / 2f * scale, 0,
            px(Math.min(tl, m), Math.min(tr, m), Math.min(br, m), Math.min(bl, m)), 0, argb, always);
    }

    @Override
    public void roundRectXY(float x, float y, float w, float h, float[] rx, float[] ry, int argb) {
        op++;
        // Horizontal radii clamp to the full width and vertical radii to the full height, each on
        // its own.
        float[] a = clampX(rx, w), b = clampX(ry, h);
        shape((x + w / 2f) * scale, (y + h / 2f) * scale, w / 2f * scale, h / 2f * scale, 0,
            px(a[0], a[1], a[2], a[3]), px(b[0], b[1], b[2], b[3]), 0, argb, false);
    }

    @Override
    public void strokeXY(float x, float y, float w, float h, float[] rx, float[] ry, float width, int argb) {
        op++;
        float[] a = clampX(rx, w), b = clampX(ry, h);
        shape((x + w / 2f) * scale, (y + h / 2f) * scale, w / 2f * scale, h / 2f * scale, 0,
            px(a[0], a[1], a[2], a[3]), px(b[0], b[1], b[2], b[3]),
            Math.max(1, width * scale), argb, false);
    }

    /** Clamp each corner radius to the side length. */
    private static float[] clampX(float[] r, float side) {
        float m = side;
        return new float[]{Math.min(r[0], m), Math.min(r[1], m), Math.min(r[2], m), Math.min(r[3], m)};
    }

    @Override
    public void rect(float x, float y, float w, float h, int argb) {
        op++;
        box(x, y, w, h, 0, 0, 0, 0, argb, false);
    }

    @Override
    public void roundRect(float x, float y, float w, float h, float tl, float tr, float br, float bl, int argb) {
        op++;
        box(x, y, w, h, tl, tr, br, bl, argb, false);
    }

    @Override
    public void stroke(float x, float y, float w, float h, float radius, float width, int argb) {
        op++;
        // One radius for all corners, clamped to half the shorter side and then scaled.
        float r = Math.min(radius, Math.min(w, h) / 2f) * scale;
        shape((x + w / 2f) * scale, (y + h / 2f) * scale, w / 2f * scale, h / 2f * scale, 0,
            new float[]{r, r, r, r}, Math.max(1, width * scale), argb, false);
    }

    @Override
    public void line(float x1, float y1, float x2, float y2, float width, int argb) {
        op++;
        float dx = (x2 - x1) * scale, dy = (y2 - y1) * scale;
        // A capsule along the segment, reaching half a width past each end. From (0,0) to (10,0)
        // with width 2 at scale 1: half 1, length 10, hx 6, hy 1, angle 0.
        float half = Math.max(0.5f, width * scale / 2f);
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        shape((x1 + x2) / 2f * scale, (y1 + y2) / 2f * scale, length / 2f + half, half,
            (float) Math.atan2(dy, dx), new float[]{half, half, half, half}, 0, argb, false);
    }

    @Override
    public void circle(float cx, float cy, float r, int argb) {
        op++;
        float pr = r * scale;
        shape(cx * scale, cy * scale, pr, pr, 0, new float[]{pr, pr, pr, pr}, 0, argb, false);
    }

    @Override
    public void glyph(int page, int u, int v, int w, int h, float x, float y, float dw, float dh, int argb) {
        op++;
        if (Colors.alpha(argb) == 0 || opacity <= 0) return;
        use(QuadBuffer.TEXTURE_GLYPHS, page);
        grow();
        // Origin and size are rounded separately, so every glyph of a size covers the same whole
        // number of device pixels wherever it lands.
        float x0 = Math.round(x * scale), y0 = Math.round(y * scale);
        float x1 = x0 + Math.round(dw * scale), y1 = y0 + Math.round(dh * scale);
        float s = 512f;
        float[] none = {0, 0, 0, 0};
        vertex = 0;
        // Atlas texel offsets are multiplied by 1/512 to give UVs; mode 1 with zero radii skips
        // the rounded-shape test.
        vertex(x0, y0, u / s, v / s, argb, 0, 0, 0, 0, none, 0, QuadBuffer.MODE_GLYPH);
        vertex(x1, y0, (u + w) / s, v / s, argb, 0, 0, 0, 0, none, 0, QuadBuffer.MODE_GLYPH);
        vertex(x1, y1, (u + w) / s, (v + h) / s, argb, 0, 0, 0, 0, none, 0, QuadBuffer.MODE_GLYPH);
        vertex(x0, y1, u / s, (v + h) / s, argb, 0, 0, 0, 0, none, 0, QuadBuffer.MODE_GLYPH);
        quads++;
        glyphs++;
    }

    @Override
    public void image(ImageRef ref, float x, float y, float w, float h,
            float u0, float v0, float u1, float v1, float radius) {
        op++;
        if (opacity <= 0 || w <= 0 || h <= 0) return;
        // Matching refs share one index, and that index becomes the run's texture id.
        int index = images.indexOf(ref);
        if (index < 0) {
            index = images.size();
            images.add(ref);
        }
        use(QuadBuffer.TEXTURE_IMAGE, index);
        grow();
        float x0 = x * scale, y0 = y * scale;
        float x1 = (x + w) * scale, y1 = (y + h) * scale;
        float hx = (x1 - x0) / 2, hy = (y1 - y0) / 2;
        // The corner radius clamps to half the shorter device-pixel side.
        float r = Math.min(radius * scale, Math.min(hx, hy));
        float[] radii = {r, r, r, r};
        int white = 0xFFFFFFFF;
        vertex = 0;
        // White keeps alpha at the opacity alone; sourceRect then overwrites the red, green, blue
        // and stroke slots.
        vertex(x0, y0, u0, v0, white, -hx, -hy, hx, hy, radii, 0, QuadBuffer.MODE_IMAGE);
        vertex(x1, y0, u1, v0, white, hx, -hy, hx, hy, radii, 0, QuadBuffer.MODE_IMAGE);
        vertex(x1, y1, u1, v1, white, hx, hy, hx, hy, radii, 0, QuadBuffer.MODE_IMAGE);
        vertex(x0, y1, u0, v1, white, -hx, hy, hx, hy, radii, 0, QuadBuffer.MODE_IMAGE);
        // Must run after the four vertices and before quads++, since it finds the quad through the
        // current quads count.
        sourceRect(u0, v0, u1, v1);
        quads++;
    }

    /** Stamp the image source rectangle into this quad's four vertices, over the red, green and
     *  blue slots (4..6) and the stroke slot (16). */
    private void sourceRect(float u0, float v0, float u1, float v1) {
        int base = quads * FLOATS * 4;
        for (int i = 0; i < 4; i++) {
            int at = base + i * FLOATS;
            vertices[at + 4] = u0;
            vertices[at + 5] = v0;
            vertices[at + 6] = u1;
            vertices[at + 16] = v1;
        }
    }

    @Override
    public void clip(float x, float y, float w, float h, float radius) {
        // One radius for all corners, clamped to half the shorter side before clipXY clamps it
        // again per axis.
        float m = Math.min(radius, Math.min(w, h) / 2f);
        float[] r = {m, m, m, m};
        clipXY(x, y, w, h, r, r);
    }

    /** Push the current clip state and set the axis-aligned scissor rect {@code x, y, w, h}
     *  (page px, rounded to device pixels and intersected with the current clip). */
    private void rectClip(float x, float y, float w, float h) {
        op++;
        // The rounding in force before this clip is saved so unclip can restore it.
        rounds.push(round == null ? NO_ROUND : round);
        clips.push(scissor == null ? new int[]{Integer.MIN_VALUE / 2, Integer.MIN_VALUE / 2,
            Integer.MAX_VALUE, Integer.MAX_VALUE} : scissor);
        int x0 = Math.round(x * scale - originX), y0 = Math.round(y * scale - originY);
        int x1 = Math.round((x + w) * scale - originX), y1 = Math.round((y + h) * scale - originY);
        int[] outer = clips.peek();
        // Summed in long because the unbounded sentinel would overflow int.
        long ox1 = (long) outer[0] + outer[2], oy1 = (long) outer[1] + outer[3];
        int nx0 = Math.max(x0, outer[0]), ny0 = Math.max(y0, outer[1]);
        // Example at scale 1, origin 0, outer {0,0,100,100}: x 50, y 20, w 100, h 30 gives
        // {50,20,50,30}. Disjoint rects get width or height 0.
        int nx1 = (int) Math.min(x1, ox1), ny1 = (int) Math.min(y1, oy1);
        // Quads already emitted keep the old scissor.
        flush();
        scissor = new int[]{nx0, ny0, Math.max(0, nx1 - nx0), Math.max(0, ny1 - ny0)};
    }

    /** Intersect the scissor, then clamp each corner radius to the side length. */
    @Override
    public void clipXY(float x, float y, float w, float h, float[] rx, float[] ry) {
        rectClip(x, y, w, h);
        float[] a = clampX(rx, w), b = clampX(ry, h);
        // Without radii on both axes the scissor alone is the clip.
        if (a[0] + a[1] + a[2] + a[3] <= 0 || b[0] + b[1] + b[2] + b[3] <= 0) return;
        // The rounding changes, so earlier quads keep the old one.
        flush();
        round = new float[]{(x + w / 2f) * scale - originX, (y + h / 2f) * scale - originY,
            w / 2f * scale, h / 2f * scale,
            a[0] * scale, a[1] * scale, a[2] * scale, a[3] * scale,
            b[0] * scale, b[1] * scale, b[2] * scale, b[3] * scale,
            1f, 1f, 1f, 1f};
    }

    /** Clip to the near corner radii from {@link CornerGeometry#nearXY}, storing {@code sh} in
     *  the last four rounding slots. */
    @Override
    public void clipShape(float x, float y, float w, float h,
            float[] rx, float[] ry, float[] sh, float[] in) {
        float[] xy = CornerGeometry.nearXY(rx, ry, sh, in);
        clipXY(x, y, w, h, Arrays.copyOfRange(xy, 0, 4), Arrays.copyOfRange(xy, 4, 8));
        if (round != null) {
            // When clipXY set no new rounding, round is the enclosing clip's array, which is also
            // on the rounds stack. Copying keeps that saved array unchanged for unclip.
            float[] r = Arrays.copyOf(round, 16);
            System.arraycopy(sh, 0, r, 12, 4);
            round = r;
        }
    }

    @Override
    public void unclip() {
        op++;
        flush();
        // Every unclip must match an earlier clip, since pop on an empty deque throws.
        int[] previous = clips.pop();
        // An empty stack means the popped entry was the outermost one, which was pushed while
        // there was no scissor.
        scissor = clips.isEmpty() ? null : previous;
        float[] was = rounds.isEmpty() ? NO_ROUND : rounds.pop();
        round = was == NO_ROUND ? null : was;
    }

    @Override
    public void opacity(float alpha) {
        op++;
        opacities.push(opacity);
        // Nested groups multiply: 0.5 inside 0.5 gives 0.25.
        opacity *= alpha;
    }

    @Override
    public void unopacity() {
        op++;
        // An unopacity with nothing saved resets to 1.
        opacity = opacities.isEmpty() ? 1 : opacities.pop();
    }

    @Override
    public void tweenFill(String key, float x, float y, float w, float h, float[] radii, int target, float millis) {
        int at = op++;
        int first = quads;
        // always is true so the quads exist even when the target is transparent or faded; the
        // Tween stores the op index, the first quad and the quad count.
        box(x, y, w, h, radii[0], radii[1], radii[2], radii[3], target, true);
        tweens.add(new QuadBuffer.Tween(at, first, quads - first));
    }

    @Override
    public void tweenKnob(String key, float x, float y, float w, float h, boolean on,
            int track, int accent, int knob, float millis) {
        int at = op++;
        int first = quads;
        // The track is a pill with radius h/2. The knob center moves from x + r when off to x + w
        // - r when on: w 40, h 20 puts it at 10 or 30.
        float r = h / 2f;
        float t = on ? 1f : 0f;
        shape((x + w / 2f) * scale, (y + h / 2f) * scale, w / 2f * scale, h / 2f * scale, 0,
            px(r, r, r, r), 0, Colors.blend(track, accent, t), true);
        // The knob is inset 1.6 page px inside the track's radius.
        float kr = (r - 1.6f) * scale;
        shape((x + r + (w - 2 * r) * t) * scale, (y + r) * scale, kr, kr, 0,
            new float[]{kr, kr, kr, kr}, 0, knob, true);
        tweens.add(new QuadBuffer.Tween(at, first, quads - first));
    }

    private static final float[] NO_RADII = {0, 0, 0, 0};

    /** Half extent given to vector vertices, large enough that the rounded-shape test never cuts them. */
    private static final float SOLID = 4096f;

    /** Receives the mesh of a vector item; a triangle is emitted as a quad with its last vertex repeated. */
    private final VectorMesh.Sink sink = new VectorMesh.Sink() {
        @Override
        public void tri(float x0, float y0, float a0, float x1, float y1, float a1,
                        float x2, float y2, float a2) {
            use(QuadBuffer.TEXTURE_NONE, 0);
            grow();
            vertex = 0;
            shapeVertex(x0, y0, a0);
            shapeVertex(x1, y1, a1);
            shapeVertex(x2, y2, a2);
            shapeVertex(x2, y2, a2);
            quads++;
        }

        @Override
        public void quad(float x0, float y0, float a0, float x1, float y1, float a1,
                         float x2, float y2, float a2, float x3, float y3, float a3) {
            use(QuadBuffer.TEXTURE_NONE, 0);
            grow();
            vertex = 0;
            shapeVertex(x0, y0, a0);
            shapeVertex(x1, y1, a1);
            shapeVertex(x2, y2, a2);
            shapeVertex(x3, y3, a3);
            quads++;
        }
    };

    private void shapeVertex(float x, float y, float alpha) {
        // Zero radii and a huge half extent let the mesh edges alone set the shape; color is
        // vectorArgb faded by the mesh's per-vertex alpha.
        vertex(x, y, 0, 0, fade(vectorArgb, alpha), 0, 0, SOLID, SOLID,
            NO_RADII, 0, QuadBuffer.MODE_SHAPE);
    }

    private static int fade(int argb, float k) {
        // The factor clamps to 0..1 and the RGB is kept; alpha 200 at 0.5 gives 100.
        return Math.round(Colors.alpha(argb) * Math.max(0, Math.min(1, k))) << 24 | (argb & 0xFFFFFF);
    }

    /**
     * Set by vector() before each mesh call, because the sink callbacks read it.
     */
    private int vectorArgb;

    /** Maps each item through its matrix, offset by {@code x, y}, into device pixels and meshes
     *  its fill and stroke. */
    @Override
    public void vector(VectorArt art, float x, float y, float w, float h) {
        op++;
        if (opacity <= 0) return;
        for (VectorArt.Item it : art.items()) {
            float[] m = it.m;
            // Affine matrix: x' = m0*px + m2*py + m4, y' = m1*px + m3*py + m5. The offset is added
            // to the translation, then all six values are scaled.
            double[] d = {m[0] * scale, m[1] * scale, m[2] * scale, m[3] * scale,
                    (x + m[4]) * scale, (y + m[5]) * scale};
            // A zero color means the item has no fill; the same holds for stroke below.
            if (it.fill != 0) {
                float[] p = new float[it.pts.length];
                for (int i = 0; i < p.length; i += 2) {
                    p[i] = (float) (d[0] * it.pts[i] + d[2] * it.pts[i + 1] + d[4]);
                    p[i + 1] = (float) (d[1] * it.pts[i] + d[3] * it.pts[i + 1] + d[5]);
                }
                vectorArgb = it.fill;
                VectorMesh.fill(p, it.ends, it.evenOdd, sink);
            }
            if (it.stroke != 0) {
                vectorArgb = it.stroke;
                // The stroke gets the raw points along with the matrix, not the mapped points.
                VectorMesh.stroke(it.pts, it.ends, it.closed, d, it.halfWidth, it.cap, it.join,
                        it.miterLimit, sink);
            }
        }
    }
}
