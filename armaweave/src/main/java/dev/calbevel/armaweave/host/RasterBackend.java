/*
 * Sets out what a renderer must provide to take the compositor's work. A surface is opened with
 * begin and closed with end. Glyph pages, pictures and video are installed before draws that use
 * them. Batches of ops are drawn under a Place that carries offsets, a clip and a transform.
 * Layers bracket their content between pushLayer and popLayer. CACHED backends must override
 * target, raster and blit, whose defaults throw; DIRECT backends can leave them as they are.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.data.ClipShape;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.image.DecodedImage;
import dev.calbevel.armaweave.text.GlyphAtlas;

import java.util.List;

/// The contract a renderer satisfies to receive the compositor's work. A backend declares a [Mode], the
/// effects it evaluates itself, and whether it accepts [QuadBuffer] work.
public interface RasterBackend extends GpuImage.Importer {
	/**
	 * Effect bits, each a distinct power of two, so effects can OR together the ones a backend
	 * handles itself.
	 */
	int FILTER = 1;
	int BLEND = 2;
	int MASK = 4;
	int BACKDROP = 8;
	int FRAME_UNREADABLE = 16;
	int KEEPS = 32;

	/// The sentinel [#frameBase] returns when the backend has no frame base.
	long NO_BASE = Long.MIN_VALUE;

	/// Answers of [#contents].
	int EMPTY = 0;
	int OPAQUE = 1;
	int MIXED = 2;

	/// A CACHED backend keeps targets ([#target], [#raster], [#blit]); a DIRECT one keeps no textures.
	enum Mode {
		CACHED,
		DIRECT
	}

	/// A clip shape placed by the affine `map`.
	record ShapeClip(ClipShape shape, float[] map) {
		/// The same shape with the map's translation moved by (`dx`, `dy`).
		public ShapeClip moved(float dx, float dy) {
			// The map is cloned, so the original clip keeps its placement. Indices 4 and 5 are the
			// translation, the same entries that cut adds after the linear part.
			float[] m = map.clone();

			m[4] += dx;
			m[5] += dy;

			return new ShapeClip(shape, m);
		}
	}

	/// Per-draw placement: offsets, clip rect and shapes, opacity and an optional affine `matrix` or
	/// projective `matrix3`. A negative `clipW` means unclipped.
	final class Place {
		/// The op chunk's own origin in backend pixels.
		public float opsDx;
		public float opsDy;
		/**
		 * Added to the draw's own bounds before any matrix is applied, as in cut.
		 */
		public float dx;
		public float dy;
		public float clipX;
		public float clipY;
		/**
		 * New places start unclipped; clipX, clipY and clipH mean nothing while clipW is negative.
		 */
		public float clipW = -1;
		public float clipH;
		public float opacity = 1;
		/// Shapes the draw is clipped to besides the rect; null when there are none.
		public List<ShapeClip> shapes;
		/**
		 * An affine as six floats: x' = m0*x + m2*y + m4 and y' = m1*x + m3*y + m5, as cut applies
		 * it.
		 */
		public float[] matrix;
		/// A projective 3x3 matrix, row-major.
		public float[] matrix3;
		public int runW;
		public int runH;
		/// The draw paints its whole clip rect opaquely.
		public boolean opaque;

		/**
		 * A zero width still counts as clipped, so an empty intersection hides the draw instead of
		 * freeing it.
		 */
		public boolean clipped() {
			return clipW >= 0;
		}

		/// Copies every field of `place`; the shape list is shared, not copied.
		public void set(Place place) {
			// The matrix arrays are shared as well, so writing into one place's matrix changes the
			// other's.
			opsDx = place.opsDx;
			opsDy = place.opsDy;
			dx = place.dx;
			dy = place.dy;
			clipX = place.clipX;
			clipY = place.clipY;
			clipW = place.clipW;
			clipH = place.clipH;
			shapes = place.shapes;
			opacity = place.opacity;
			matrix = place.matrix;
			matrix3 = place.matrix3;
			runW = place.runW;
			runH = place.runH;
			opaque = place.opaque;
		}

		/// The pixel rect a draw with `own` bounds occupies, as `{x, y, w, h}`, intersected with the clip
		/// rect — or null when both are unbounded. An affine places the four corners and keeps their
		/// bounding rect; a projective matrix goes through [#projected].
		public int[] cut(int[] own) {
			// Out stays null when own is null, meaning the draw itself is unbounded.
			int[] out = null;

			// The plain branch is taken only when both matrix and matrix3 are null; matrix3 takes
			// precedence over matrix when set. The (int) casts truncate dx
			// and dy toward zero.
			if (own != null && matrix == null && matrix3 == null) {
				out = new int[] { own[0] + (int) dx, own[1] + (int) dy, own[2], own[3] };
			} else if (own != null && matrix3 != null) {
				out = projected(own);
			} else if (own != null) {
				float[] m = matrix;
				float x0 = own[0] + dx, y0 = own[1] + dy, x1 = x0 + own[2], y1 = y0 + own[3];
				// Only the linear part is applied to the four corners; the translation is added to
				// the extremes afterwards. Worked case: m {0,1,-1,0,0,0} with own (0,0,10,20)
				// gives x values 0, 0, -20, -20 and y values 0, 10, 10, 0, so the result is {-20,
				// 0, 20, 10}.
				float[] cx = { m[0] * x0 + m[2] * y0, m[0] * x1 + m[2] * y0, m[0] * x1 + m[2] * y1, m[0] * x0 + m[2] * y1 };
				float[] cy = { m[1] * x0 + m[3] * y0, m[1] * x1 + m[3] * y0, m[1] * x1 + m[3] * y1, m[1] * x0 + m[3] * y1 };
				float lx = Math.min(Math.min(cx[0], cx[1]), Math.min(cx[2], cx[3])) + m[4];
				float hx = Math.max(Math.max(cx[0], cx[1]), Math.max(cx[2], cx[3])) + m[4];
				float ly = Math.min(Math.min(cy[0], cy[1]), Math.min(cy[2], cy[3])) + m[5];
				float hy = Math.max(Math.max(cy[0], cy[1]), Math.max(cy[2], cy[3])) + m[5];
				// Floor on the low side and ceil on the high side grow the rect outward, so partly
				// covered pixels are included.
				int ix = (int) Math.floor(lx);
				int iy = (int) Math.floor(ly);

				out = new int[] { ix, iy, (int) Math.ceil(hx) - ix, (int) Math.ceil(hy) - iy };
			}

			if (!clipped())
				return out;

			// The clip is truncated to whole pixels rather than rounded.
			int cx = (int) clipX, cy = (int) clipY, cw = (int) clipW, ch = (int) clipH;

			// An unbounded draw inside a clip occupies exactly the clip rect.
			if (out == null)
				return new int[] { cx, cy, cw, ch };

			// The clamp below turns a disjoint intersection into a zero-size rect at the overlap
			// start instead of a negative one.
			int x0 = Math.max(out[0], cx), y0 = Math.max(out[1], cy);
			int x1 = Math.min(out[0] + out[2], cx + cw), y1 = Math.min(out[1] + out[3], cy + ch);

			return new int[] { x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0) };
		}

		/// Bounds a draw through the projective `matrix3`. Corners in front of the near plane are projected
		/// as they are; an edge that crosses the plane contributes the point where it crosses. Projected
		/// coordinates are clamped to +/-1e6, and a draw wholly behind the plane gets an empty rect.
		private int[] projected(int[] own) {
			float[] h = matrix3;
			float[] rx = new float[4], ry = new float[4], rw = new float[4];

			for (int i = 0; i < 4; i++) {
				// Corners go around the rect: 0 top-left, 1 top-right, 2 bottom-right, 3
				// bottom-left, so corner c and (c+1)%4 always form an edge.
				rx[i] = own[0] + dx + (i == 1 || i == 2 ? own[2] : 0);
				ry[i] = own[1] + dy + (i >= 2 ? own[3] : 0);
				// The homogeneous w of each corner; matrix3 is read row-major, so x' uses h0..h2,
				// y' uses h3..h5 and w uses h6..h8.
				rw[i] = h[6] * rx[i] + h[7] * ry[i] + h[8];
			}
			double lx = Double.MAX_VALUE, ly = Double.MAX_VALUE;
			double hx = -Double.MAX_VALUE, hy = -Double.MAX_VALUE;
			// Points with w at or below this are treated as behind the viewer.
			float near = 1e-6f;

			// even steps visit corner c, odd steps the edge from corner c to the next
			for (int i = 0; i < 8; i++) {
				int c = i / 2, n = (c + 1) % 4;
				float x = rx[c], y = ry[c];

				if ((i & 1) == 0 && rw[c] <= near)
					continue;
				if ((i & 1) == 1) {
					if ((rw[c] > near) == (rw[n] > near))
						continue;

					// Linear interpolation to where w equals near; for example, w going from -1 to
					// 1 gives t near 0.5, the edge's midpoint.
					float t = (near - rw[c]) / (rw[n] - rw[c]);

					x += t * (rx[n] - rx[c]);
					y += t * (ry[n] - ry[c]);
				}

				// The floor at near avoids division by zero or by a negative w at a crossing
				// point, where rounding can put w just under near.
				double w = Math.max(near, h[6] * x + h[7] * y + h[8]);
				double px = Math.max(-1e6, Math.min(1e6, (h[0] * x + h[1] * y + h[2]) / w));
				double py = Math.max(-1e6, Math.min(1e6, (h[3] * x + h[4] * y + h[5]) / w));

				lx = Math.min(lx, px); hx = Math.max(hx, px);
				ly = Math.min(ly, py); hy = Math.max(hy, py);
			}

			// This holds only when no corner and no crossing contributed, which happens exactly
			// when all four corners are behind the plane.
			if (lx > hx)
				return new int[] { 0, 0, 0, 0 };

			int ix = (int) Math.floor(lx), iy = (int) Math.floor(ly);

			return new int[] { ix, iy, (int) Math.ceil(hx) - ix, (int) Math.ceil(hy) - iy };
		}
	}

	Mode mode();

	/// Called when a frame is given up part way. No-op by default.
	default void abandon() {}

	/// Whether this backend accepts [QuadBuffer] work in [#draw].
	boolean quads();

	/// Starts a surface of `width` by `height` pixels at `scale`.
	void begin(int width, int height, float scale);

	/// Installs a region of one glyph atlas page.
	void glyphs(GlyphAtlas.Page page, int x, int y, int width, int height);

	/// Drops a page's texels.
	void freeGlyphs(int page);

	/// Installs a decoded picture.
	void image(DecodedImage image);

	/// Whether this backend takes video as planes. False by default.
	default boolean videoPlanes() {
		return false;
	}

	/// Installs a video frame under its key. The default backend takes pictures only and throws.
	default void video(String key, VideoFrame frame) {
		throw new UnsupportedOperationException("this backend takes pictures only");
	}

	/// The key's video stager, or null when the backend has none.
	default VideoStager videoStager(String key) {
		return null;
	}

	/// Drops a picture by key; a no-op by default.
	default void freeImage(String key) {}

	/// Device memory this backend holds, in bytes. Default zero is unknown.
	default long deviceMemory() {
		return 0L;
	}

	/// Bytes held by this backend's texture pool, or -1 when it keeps none.
	default long poolBytes() {
		return -1L;
	}

	/// Releases what this backend holds on the device; a no-op by default.
	default void close() {}

	/// Rasterizes a batch of ops under `place`.
	void draw(OpChunk ops, QuadBuffer quads, Place place);

	void end();

	/// Supplies the target surface; ignored by default.
	default void surface(Object surface) {}

	/// The effect bits this backend evaluates itself. None by default.
	default int effects() {
		return 0;
	}

	/// A compositing layer: its bounds, opacity, blend mode, filter and backdrop effects, clips and masks,
	/// and backend-private state carried between push and pop.
	final class Layer {
		/**
		 * The layer's bounds in backend pixels.
		 */
		public int x, y, w, h;
		public float opacity = 1;
		public Effects.Blend blend = Effects.Blend.NORMAL;
		public List<Effects.Step> filter = List.of();
		/// CSS backdrop-filter steps.
		public List<Effects.Step> backdrop = List.of();
		public int[] box;
		public float[] radii;
		public float[] radiiXY;
		public int[] shape;
		public float[] localBox;
		public OpChunk clip;
		public QuadBuffer clipQuads;
		public List<Part> masks = List.of();
		public List<OpChunk> backdropClip = List.of();
		public List<QuadBuffer> backdropClipQuads = List.of();
		/// The placement `pushLayer`/`popLayer` draw under.
		public final Place place = new Place();
		/// Backend-private state for this layer.
		public Object key;
		public boolean reuse;
		public Object backdropKey;
		public Object was, backdropWas;
		public QuadBuffer[] held;

		public static final class Part {
			public OpChunk ops;
			public QuadBuffer quads;
			public boolean luminance;
			public int op;
		}
	}

	/// Opens a compositing layer. Its content follows before the matching [#popLayer].
	default void pushLayer(Layer layer) {}

	/// Closes the layer opened by [#pushLayer].
	default void popLayer(Layer layer) {}

	/// The frame base, or [#NO_BASE] when the backend has none.
	default long frameBase() {
		return NO_BASE;
	}

	/// Whether this layer should be kept as a target. False by default.
	default boolean keeps(Layer layer) {
		return false;
	}

	/// Allocates a target's surface. CACHED only.
	default Object target(int width, int height) {
		// These throwing defaults let a DIRECT backend skip target management entirely.
		throw new UnsupportedOperationException("a direct backend keeps no textures");
	}

	/// Rasterizes ops into a target. CACHED only.
	default void raster(Object target, OpChunk ops, QuadBuffer quads) {
		throw new UnsupportedOperationException("a direct backend keeps no textures");
	}

	/// Rasterizes into a target at `scale` with its origin at (`originX`, `originY`); by default the extra
	/// arguments are ignored.
	default void raster(Object target, OpChunk ops, QuadBuffer quads, float scale, int originX, int originY) {
		raster(target, ops, quads);
	}

	/// As above, with the quads moved from the run origin (`runX`, `runY`) to the target origin.
	default void raster(Object target, OpChunk ops, QuadBuffer quads, float scale, int originX, int originY, int runX, int runY) {
		// Worked case: runX 100 with originX 96 moves the quads 4 pixels right. Null quads pass
		// through as null, and the six-argument default then drops scale and origin as well.
		raster(target, ops, quads == null ? null : quads.moved(runX - originX, runY - originY), scale, originX, originY);
	}

	/// Whether [#raster] may be called from another thread. False by default.
	default boolean rastersOffThread() {
		return false;
	}

	/// What a target's surface holds: [#EMPTY], [#OPAQUE] or [#MIXED]. [#MIXED] by default.
	default int contents(Object target, int width, int height) {
		return MIXED;
	}

	/// Composites a retained target at `place`. CACHED only.
	default void blit(Object target, int width, int height, Place place) {
		throw new UnsupportedOperationException("a direct backend keeps no textures");
	}

	/// Releases a target.
	default void free(Object target) {}

	/// Sets the [TexturePool]; ignored by default.
	default void pool(TexturePool pool) {}
}
