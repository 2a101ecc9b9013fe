/*
 * Composites a frame into whatever backend the caller supplies, limited to one fragment of it.
 * draw looks up or creates a Compositor for the frame and turns the CSS clip into whole backend
 * pixels. It snaps the offset through whole and hands the compositor a Cut wrapper. Cut forwards
 * work to the real backend but narrows the clip of every draw and layer to the fragment. Cut's
 * begin and end do nothing, so the caller must open and close the backend surface around each draw
 * call.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.image.DecodedImage;
import dev.calbevel.armaweave.text.FaceChain;
import dev.calbevel.armaweave.text.GlyphAtlas;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/// Renders a [Frame] into an arbitrary [RasterBackend] at any origin. It keeps one [Compositor] per
/// [Frame] and does a fresh composite into whatever [RasterBackend] the caller hands in, cut to the
/// fragment the caller asks for.
public final class PrintDraw {
	/**
	 * Keyed by identity, so two equal but distinct frames get separate compositors; nothing here
	 * removes an entry, so a frame's compositor lives as long as this object.
	 */
	private final Map<Frame, Compositor> compositors = new IdentityHashMap<>();

	/// Slots for a composite with no live view: values pass through unchanged, every glyph counts as ready
	/// and no slot has a paint.
	private static final Compositor.Slots NO_SLOTS = new Compositor.Slots() {
		@Override
		public Object resolve(int view, Object value) {
			return value;
		}

		@Override
		public long glyphsThrough() {
			return Long.MAX_VALUE;
		}

		@Override
		public void needGlyphs(FaceChain chain, String text, float x, float size, float scale) {}

		@Override
		public View.SlotPaint paint(String name) {
			return null;
		}
	};

	/// Composite `frame` into `backend`, offset by (`x`, `y`). `clipX`/`clipY`/`clipW`/`clipH` is the
	/// fragment of the frame, in CSS pixels, that the backend keeps; it is scaled by the frame's scale and
	/// rounded to whole backend pixels.
	///
	/// Always a full render into the given backend.
	public void draw(Frame frame, RasterBackend backend, float x, float y, float clipX, float clipY, float clipW,
			float clipH) {
		Compositor compositor = compositors.get(frame);

		if (compositor == null) {
			// The compositor is activated on the frame once, when it is created, and is reused by
			// every later draw of that frame.
			compositor = new Compositor(() -> 1000000000L);

			compositor.activate(frame);
			compositors.put(frame, compositor);
		}
		float scale = frame.scale();
		// Width and height are the rounded far edge minus the rounded near edge, so two fragments
		// that share a CSS edge round it to the same pixel and neither gap nor overlap; for
		// example clipX 10.3, clipW 5 at scale 1.5 gives origin round(15.45)=15 and width
		// round(22.95)-15 = 8.
		float originX = Math.round(clipX * scale);
		float originY = Math.round(clipY * scale);
		float width = Math.round((clipX + clipW) * scale) - originX;
		float height = Math.round((clipY + clipH) * scale) - originY;

		// The offsets go through whole so that the fragment's origin lands on a whole backend
		// pixel, while the cut rect keeps the backend from painting outside the fragment.
		compositor.composite(new Cut(backend, originX, originY, width, height), null, NO_SLOTS, whole(x, clipX, scale),
				whole(y, clipY, scale), true);
	}

	/// The offset adjusted so that the fragment's origin falls on a whole backend pixel: the larger of `at`
	/// and `clip` is snapped to the pixel grid, then the snapped distance back to `at` is taken off again.
	static float whole(float at, float clip, float scale) {
		// Worked case: at 2.3, clip 5, scale 2 gives left 5, then (round(10) - round(5.4)) / 2 =
		// (10 - 5) / 2 = 2.5; when at is the larger one, the result is just at snapped to the
		// grid, for example 2.3 at scale 2 becomes round(4.6) / 2 = 2.5.
		float left = Math.max(at, clip);
		float origin = (Math.round(left * scale) - Math.round((left - at) * scale)) / scale;

		return origin;
	}

	/// Passes work through to another backend while narrowing the clip of every draw and every layer to
	/// the fragment rect. Surface begin and end are left to the caller.
	private static final class Cut implements RasterBackend {
		/**
		 * The wrapped backend and the fragment rect, already in backend pixels.
		 */
		private final RasterBackend to;
		private final float x, y, w, h;
		/**
		 * A scratch place that is reused for every draw, so the caller's place is never changed;
		 * each draw overwrites it completely.
		 */
		private final Place own = new Place();

		Cut(RasterBackend to, float x, float y, float w, float h) {
			this.to = to;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

		/// An unclipped place takes the fragment rect and drops its shapes; a clipped one keeps its shapes
		/// and has its rect intersected with the fragment.
		private void cut(Place p) {
			// An unclipped place would paint the whole surface, so it gets exactly the fragment
			// rect, and any shapes it carried are dropped.
			if (!p.clipped()) {
				p.clipX = x;
				p.clipY = y;
				p.clipW = w;
				p.clipH = h;
				p.shapes = null;

				return;
			}
			// Worked case: place clip (0,0,100,50) against fragment (80,40,40,40) gives left 80,
			// top 40, right 100, bottom 50, so the result is (80,40,20,10).
			float left = Math.max(p.clipX, x);
			float top = Math.max(p.clipY, y);
			float right = Math.min(p.clipX + p.clipW, x + w);
			float bottom = Math.min(p.clipY + p.clipH, y + h);
			p.clipX = left;
			p.clipY = top;
			// Clamping at zero keeps a disjoint intersection as an empty but still clipped rect; a
			// negative width would read as unclipped and let the draw cover everything.
			p.clipW = Math.max(0, right - left);
			p.clipH = Math.max(0, bottom - top);
		}

		/**
		 * Capability queries and resource installs pass straight through. Members not overridden
		 * here, such as blit, target, raster, freeImage and abandon, use the interface defaults
		 * and do not reach the wrapped backend.
		 */
		@Override
		public Mode mode() {
			return to.mode();
		}

		@Override
		public boolean quads() {
			return to.quads();
		}

		@Override
		public void begin(int width, int height, float scale) {
			// the caller owns the surface
		}

		@Override
		public void glyphs(GlyphAtlas.Page page, int x, int y, int width, int height) {
			to.glyphs(page, x, y, width, height);
		}

		@Override
		public void freeGlyphs(int page) {
			to.freeGlyphs(page);
		}

		@Override
		public void image(DecodedImage image) {
			to.image(image);
		}

		@Override
		public boolean videoPlanes() {
			return to.videoPlanes();
		}

		@Override
		public Set<GpuImage.Kind> videoImports() {
			return to.videoImports();
		}

		@Override
		public long[] videoModifiers(GpuImage.Kind kind, VideoFrame.Format layout) {
			return to.videoModifiers(kind, layout);
		}

		@Override
		public void video(String key, VideoFrame frame) {
			to.video(key, frame);
		}

		@Override
		public void draw(OpChunk ops, QuadBuffer quads, Place place) {
			// Copy, then narrow: the placement the compositor passed in stays as it was.
			own.set(place);
			cut(own);
			to.draw(ops, quads, own);
		}

		@Override
		public void end() {
			// the caller owns the surface
		}

		@Override
		public int effects() {
			return to.effects();
		}

		@Override
		public void pushLayer(Layer layer) {
			// Unlike draw, the layer's own place is narrowed where it is, so the layer keeps the
			// fragment-cut clip through the matching popLayer.
			cut(layer.place);
			to.pushLayer(layer);
		}

		@Override
		public void popLayer(Layer layer) {
			// No cut is needed here, because the place was already narrowed at push.
			to.popLayer(layer);
		}
	}
}
