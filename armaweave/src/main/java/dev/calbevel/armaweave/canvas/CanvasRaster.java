/*
 * Replays a list of drawing ops onto a caller-supplied pixel array of w by h, which clear and
 * composite treat as premultiplied ARGB by scaling all four channels together. run sends each op
 * down one of three paths: PUT copies an image rectangle straight in, CLEAR erases by shape
 * coverage, and every other kind rasterises a fill or stroke into a layer sized to its padded
 * bounds. That layer may be filtered and may cast a shadow, and is then composited under the clip
 * mask, operator and global alpha. Clip masks are cached by clip identity only for the length of
 * one run call.
 */
package dev.calbevel.armaweave.canvas;

import dev.calbevel.armaweave.image.Gradient;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/// Replays CanvasOp lists onto a full-size ARGB buffer.
/// Each path op rasterises into its own small layer; the clip, composite mode and global alpha are applied at
/// composite time.
final class CanvasRaster {

	/**
	 * Premultiplied ARGB with alpha in the top byte, so every layer drawn through it comes out
	 * premultiplied, which is the form that scale, mixPx and the blend step work on.
	 */
	private static final DirectColorModel PRE = new DirectColorModel(
			ColorSpace.getInstance(ColorSpace.CS_sRGB), 32,
			0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000, true, DataBuffer.TYPE_INT);

	private final int w, h;
	/**
	 * Row-major with stride w; the array passed to the constructor is written in place.
	 */
	private final int[] px;
	/**
	 * Identity keys mean two distinct but equal Clip records get separate w*h coverage planes, and
	 * each one is rasterised once per run.
	 */
	private final Map<DrawState.Clip, byte[]> masks = new IdentityHashMap<>();

	CanvasRaster(int w, int h, int[] pixels) {
		this.w = w;
		this.h = h;
		this.px = pixels;
	}

	void run(List<CanvasOp> ops) {
		for (final CanvasOp op : ops) {
			switch (op.kind) {
				case PUT -> put(op);
				case CLEAR -> clear(op);
				default -> shape(op);
			}
		}
		// Dropped after every run, so the same Clip objects in a later run are rasterised again.
		masks.clear();
	}

	private void put(CanvasOp op) {
		final CanvasImage im = op.pixels;
		// Only the image's dirty rectangle, shifted by the op's position and clamped to the
		// surface, is copied, replacing pixels with no blending. Example: op.x=-5, dirtyX=0,
		// dirtyW=10 writes surface columns 0 to 4 from image columns 5 to 9.
		final int x0 = Math.max(0, op.x + op.dirtyX), y0 = Math.max(0, op.y + op.dirtyY);
		final int x1 = Math.min(w, op.x + op.dirtyX + op.dirtyW);
		final int y1 = Math.min(h, op.y + op.dirtyY + op.dirtyH);
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				px[y * w + x] = im.argb[(y - op.y) * im.width + (x - op.x)];
			}
		}
	}

	private void clear(CanvasOp op) {
		// The fill rule is ignored, and white at full alpha is painted only to get coverage, which
		// then serves as the erase amount.
		final Shape s = op.path.toShape(false);
		// No padding and only the surface as limit, since a clear casts no shadow and runs no
		// filter.
		final Rectangle lr = bounds(s, 0, new Rectangle(0, 0, w, h));
		if (lr.isEmpty()) {
			return;
		}
		final int[] cover = layer(lr, s, new Color(0xFFFFFFFF, true));
		final byte[] mask = mask(op.state.clip());
		for (int y = 0; y < lr.height; y++) {
			for (int x = 0; x < lr.width; x++) {
				final int i = (lr.y + y) * w + lr.x + x;
				int c = cover[y * lr.width + x] >>> 24;
				if (mask != null) {
					// Clip coverage weakens the erase: c=255 under mask 128 becomes 128.
					c = c * (mask[i] & 0xFF) / 255;
				}
				if (c != 0) {
					// Scaling by 255-c fades all four premultiplied channels, so full coverage
					// leaves transparent black.
					px[i] = scale(px[i], 255 - c);
				}
			}
		}
	}

	private void shape(CanvasOp op) {
		final DrawState st = op.state;
		// Only FILL uses the even-odd flag; any other kind that reaches here is treated as a
		// stroke.
		final Shape s = op.kind == CanvasOp.Kind.FILL
				? op.path.toShape(op.evenOdd) : stroked(op);
		// stroked gives null for a non-positive, NaN or infinite width, or for a transform with no
		// inverse.
		if (s == null) {
			return;
		}
		final int margin = margin(st.filter());
		// Padding by the filter margin keeps a blur's spread inside the layer, and the reach limit
		// keeps shapes whose shadow falls on the surface.
		final Rectangle lr = bounds(s, margin, reach(st));
		// Unbounded operators still composite an empty layer, because they change the surface
		// where the source is transparent, and composite then reads a zero source everywhere.
		if (lr.isEmpty() && !st.composite().unbounded()) {
			return;
		}
		int[] layer = lr.isEmpty() ? new int[0]
				: layer(lr, s, CanvasPaints.of(op.paint, new AffineTransform(st.ctm()), st.smoothing(), op.clamp));
		if (!"none".equals(st.filter()) && !lr.isEmpty()) {
			layer = filtered(layer, lr, st.filter());
		}
		// The mask is fetched once so the shadow and the shape are clipped alike.
		final byte[] mask = mask(st.clip());
		if (st.shadows() && !lr.isEmpty()) {
			// The shadow is composited first, so the shape lands on top of it.
			shadow(layer, lr, st, mask);
		}
		composite(layer, lr, st, mask);
	}

	/// The stroke as a device-space outline, stroked in user space by Java's stroker.
	static Shape stroked(CanvasOp op) {
		final CanvasOp.Stroke k = op.stroke;
		// NaN, zero and negative widths all fail the > test and draw nothing.
		if (!(k.width() > 0) || Double.isInfinite(k.width())) {
			return null;
		}
		final AffineTransform ctm = new AffineTransform(op.state.ctm());
		try {
			final AffineTransform inverse = ctm.createInverse();
			// The path goes back to user space so that width, dashes, caps and joins follow the
			// transform, for example a ctm scale of 2 doubles the visible width, and the stroked
			// outline is mapped forward again on return.
			final Shape user = op.path.transformed(inverse).toShape(false);
			// Cap code 1 is round and 2 is square, and any other value is butt.
			final int cap = k.cap() == CanvasOp.Stroke.CAP_ROUND ? BasicStroke.CAP_ROUND
					: k.cap() == CanvasOp.Stroke.CAP_SQUARE ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_BUTT;
			// Join code 0 is round and 1 is bevel, and any other value is miter.
			final int join = k.join() == CanvasOp.Stroke.JOIN_ROUND ? BasicStroke.JOIN_ROUND
					: k.join() == CanvasOp.Stroke.JOIN_BEVEL ? BasicStroke.JOIN_BEVEL : BasicStroke.JOIN_MITER;
			final float[] dash = dashes(k.dash());
			// The miter limit is raised to at least 1 because BasicStroke rejects smaller limits.
			final BasicStroke bs = dash == null
					? new BasicStroke((float) k.width(), cap, join, (float) Math.max(1, k.miter()))
					: new BasicStroke((float) k.width(), cap, join, (float) Math.max(1, k.miter()),
					dash, (float) phase(k, dash));
			return ctm.createTransformedShape(bs.createStrokedShape(user));
		} catch (final NoninvertibleTransformException skip) {
			return null;
		}
	}

	private static float[] dashes(double[] d) {
		// A null or empty pattern means a solid line.
		if (d == null || d.length == 0) {
			return null;
		}
		final float[] f = new float[d.length];
		double sum = 0;
		for (int i = 0; i < d.length; i++) {
			f[i] = (float) d[i];
			sum += d[i];
		}
		return sum > 0 ? f : null; // Java rejects an all-zero pattern; it is drawn solid
	}

	private static double phase(CanvasOp.Stroke k, float[] dash) {
		double total = 0;
		for (final float f : dash) {
			total += f;
		}
		if (dash.length % 2 == 1) {
			total *= 2; // an odd pattern concatenates against itself
		}
		double p = k.dashOffset() % total; // offsets normalize into the cycle
		// Java's % keeps the dividend's sign, so a negative remainder moves up one cycle: pattern
		// [3,1,2] sums to 6 and doubles to 12, so offset -1 becomes 11.
		return p < 0 ? p + total : p;
	}

	/// The area a drawn shape may cover: the surface, widened by the shadow's offset and blur reach so that a shape
	/// outside the surface can still cast its shadow onto it.
	private Rectangle reach(DrawState st) {
		final Rectangle canvas = new Rectangle(0, 0, w, h);
		if (!st.shadows()) {
			return canvas;
		}
		// Blur 4 gives a pad of 7 pixels.
		int pad = (int) Math.ceil(st.shadowBlur() * 1.5) + 1;
		final Rectangle back = new Rectangle(canvas);
		// The surface shifts against the shadow offset, because a shape there throws its shadow
		// back onto the surface; shadowX 50 with pad 7 extends reach to x=-57.
		back.translate((int) -Math.round(st.shadowX()), (int) -Math.round(st.shadowY()));
		back.grow(pad, pad);
		return canvas.union(back);
	}

	/// Device-space bounds slopped two pixels past the last AA sample, pad covers a blur's reach, clamped to limit.
	private Rectangle bounds(Shape s, int pad, Rectangle limit) {
		final Rectangle2D b = s.getBounds2D();
		final double x0 = Math.floor(b.getMinX()) - 2 - pad, y0 = Math.floor(b.getMinY()) - 2 - pad;
		final double x1 = Math.ceil(b.getMaxX()) + 2 + pad, y1 = Math.ceil(b.getMaxY()) + 2 + pad;
		// A NaN edge makes the sum NaN, so one test covers all four edges.
		if (Double.isNaN(x0 + y0 + x1 + y1)) {
			return new Rectangle(); // non-finite geometry: draws nothing
		}
		// Edges are clamped into the limit before the int cast, so large coordinates cannot
		// overflow, and a shape wholly outside gets zero size: limit 0..100 with x0=146 and x1=172
		// clamps both to 100.
		final int ix0 = (int) Math.max(limit.x, Math.min(limit.x + limit.width, x0));
		final int iy0 = (int) Math.max(limit.y, Math.min(limit.y + limit.height, y0));
		final int ix1 = (int) Math.max(limit.x, Math.min(limit.x + limit.width, x1));
		final int iy1 = (int) Math.max(limit.y, Math.min(limit.y + limit.height, y1));
		return new Rectangle(ix0, iy0, Math.max(0, ix1 - ix0), Math.max(0, iy1 - iy0));
	}

	/// Rasterises a device-space shape into a premultiplied-ARGB layer filled with the given paint.
	private static int[] layer(Rectangle lr, Shape s, Paint paint) {
		// The int array backs the image directly, so Graphics2D fills data in place and no copy is
		// needed.
		final int[] data = new int[lr.width * lr.height];
		final WritableRaster r = Raster.createWritableRaster(
				PRE.createCompatibleSampleModel(lr.width, lr.height),
				new DataBufferInt(data, data.length), null);
		final BufferedImage img = new BufferedImage(PRE, r, true, null);
		final Graphics2D g = img.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Pure stroke control stops Java2D from nudging geometry to pixel centres.
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.translate(-lr.x, -lr.y); // shape in device space, buffer coordinates out
			g.setPaint(paint);
			g.fill(s);
		} finally {
			g.dispose();
		}
		return data;
	}

	/// Runs the filter list over the freshly drawn layer. The layer is premultiplied and the filter works on straight
	/// pixels, so it is unpremultiplied for the filter and premultiplied again afterwards.
	private static int[] filtered(int[] layer, Rectangle lr, String list) {
		final int[] straight = new int[layer.length];
		final int[] c = new int[4];
		for (int i = 0; i < layer.length; i++) {
			// CanvasImage.straight fills c with colour channels first and alpha in c[3].
			CanvasImage.straight(layer[i], c, 0);
			straight[i] = c[3] << 24 | c[0] << 16 | c[1] << 8 | c[2]; // straight alpha for the filter
		}
		Gradient.filter(straight, lr.width, lr.height, list, 1f);
		for (int i = 0; i < layer.length; i++) {
			final int p = straight[i];
			// The result goes back into the same layer array, which is then returned.
			layer[i] = CanvasImage.premultiply(p >>> 24, (p >> 16) & 0xFF, (p >> 8) & 0xFF, p & 0xFF);
		}
		return layer;
	}

	/// Three times the largest `px` length a filter names, as slack for a blur's reach.
	private static int margin(String list) {
		if (list == null || list.equals("none")) {
			return 0;
		}
		double m = 0;
		// Reads the digits and dots just before each px: blur(4px) drop-shadow(2px 3px 1.5px) has
		// a largest value of 4 and gives 12. A minus sign is not part of the run, so -4px counts
		// as 4.
		for (int at = list.indexOf("px"); at > 0; at = list.indexOf("px", at + 2)) {
			int s = at;
			while (s > 0 && (Character.isDigit(list.charAt(s - 1)) || list.charAt(s - 1) == '.')) {
				s--;
			}
			if (s < at) {
				m = Math.max(m, Double.parseDouble(list.substring(s, at)));
			}
		}
		return (int) Math.ceil(m * 3);
	}

	/// Rasterises a clip path to a full-surface coverage plane, multiplied by its parents' coverage; cached per clip
	/// for the current run.
	private byte[] mask(DrawState.Clip clip) {
		// No clip means no mask, and composite and clear then treat every pixel as fully covered.
		if (clip == null) {
			return null;
		}
		final byte[] have = masks.get(clip);
		if (have != null) {
			return have;
		}
		// Recursing first builds and caches the ancestors, so clips that share a parent reuse its
		// plane.
		final byte[] parent = mask(clip.parent());
		final Rectangle all = new Rectangle(0, 0, w, h);
		final int[] cover = layer(all, clip.path().toShape(clip.evenOdd()), new Color(0xFFFFFFFF, true));
		final byte[] out = new byte[w * h];
		for (int i = 0; i < out.length; i++) {
			int c = cover[i] >>> 24;
			if (parent != null) {
				// Coverages multiply: 128 inside a parent of 128 gives 64.
				c = c * (parent[i] & 0xFF) / 255;
			}
			out[i] = (byte) c;
		}
		masks.put(clip, out);
		return out;
	}

	/// Composites the layer into the surface under the state's mask, operator, and global alpha, painting only the
	/// layer's own bounds unless the operator is unbounded, where the whole surface takes part.
	private void composite(int[] layer, Rectangle lr, DrawState st, byte[] mask) {
		final Composite op = st.composite();
		// Alpha is clamped to 0..1 and then scaled, so 0.5 becomes 128 after rounding.
		final int alpha = (int) Math.round(Math.max(0, Math.min(1, st.alpha())) * 255);
		int x0 = 0, y0 = 0, x1 = w, y1 = h;
		if (!op.unbounded()) { // outside the layer the source is transparent and leaves the surface unchanged
			x0 = Math.max(0, lr.x);
			y0 = Math.max(0, lr.y);
			x1 = Math.min(w, lr.x + lr.width);
			y1 = Math.min(h, lr.y + lr.height);
		}
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				final boolean in = x >= lr.x && x < lr.x + lr.width && y >= lr.y && y < lr.y + lr.height;
				// Pixels outside the layer get a zero source, which only unbounded operators
				// reach.
				int s = in ? layer[(y - lr.y) * lr.width + x - lr.x] : 0;
				// With a bounded operator a transparent source leaves the pixel alone, so skipping
				// it changes nothing.
				if (s == 0 && !op.unbounded()) {
					continue;
				}
				if (alpha != 255) {
					s = scale(s, alpha);
				}
				final int i = y * w + x;
				final int d = px[i];
				// CanvasBlend.apply takes the premultiplied source and destination and returns the
				// new pixel for this operator.
				int r = CanvasBlend.apply(op, s, d);
				if (mask != null) { // partial clip coverage blends between the old and the composited pixel
					final int cov = mask[i] & 0xFF;
					if (cov == 0) {
						continue; // fully clipped out
					}
					if (cov < 255) {
						// Coverage 64 keeps about three quarters of the old pixel.
						r = mixPx(d, r, cov);
					}
				}
				px[i] = r;
			}
		}
	}

	/// Paints the layer's coverage, offset and blurred, in the shadow colour.
	private void shadow(int[] layer, Rectangle lr, DrawState st, byte[] mask) {
		final double sigma = st.shadowBlur() / 2; // the Gaussian deviation is half the blur value
		// Three deviations hold nearly all of a Gaussian's weight: blur 4 gives sigma 2 and pad 6.
		final int pad = (int) Math.ceil(sigma * 3);
		final int dx = (int) Math.round(st.shadowX()), dy = (int) Math.round(st.shadowY());
		// The shadow area is the layer moved by the rounded offset and grown by the pad, then cut
		// to the surface.
		final Rectangle sr = new Rectangle(lr.x + dx - pad, lr.y + dy - pad,
				lr.width + 2 * pad, lr.height + 2 * pad)
				.intersection(new Rectangle(0, 0, w, h));
		if (sr.isEmpty()) {
			return;
		}
		final byte[] plane = new byte[sr.width * sr.height];
		// Only the layer's alpha is copied, moved by the offset; pixels that land outside sr are
		// dropped.
		for (int y = 0; y < lr.height; y++) {
			final int ty = lr.y + y + dy - sr.y;
			if (ty < 0 || ty >= sr.height) {
				continue;
			}
			for (int x = 0; x < lr.width; x++) {
				final int tx = lr.x + x + dx - sr.x;
				if (tx < 0 || tx >= sr.width) {
					continue;
				}
				plane[ty * sr.width + tx] = (byte) (layer[y * lr.width + x] >>> 24);
			}
		}
		CanvasBlur.blur(plane, sr.width, sr.height, sigma);
		final int col = st.shadowColor();
		final int[] shade = new int[plane.length]; // premultiplied shadow colour at blurred coverage
		for (int i = 0; i < shade.length; i++) {
			// Blurred coverage 255 with a colour alpha of 128 gives shadow alpha 128.
			final int a = (plane[i] & 0xFF) * (col >>> 24) / 255;
			shade[i] = CanvasImage.premultiply(a, (col >> 16) & 0xFF, (col >> 8) & 0xFF, col & 0xFF);
		}
		composite(shade, sr, st, mask); // the shadow obeys the state's clip and operator like any draw
	}

	/// Multiplies every premultiplied channel by alpha (0-255).
	private static int scale(int p, int f) {
		if (f >= 255) {
			return p;
		}
		int out = 0;
		for (int sh = 0; sh < 32; sh += 8) {
			// Adding 127 rounds to nearest rather than down: channel 255 with f=128 gives 128.
			out |= (((p >>> sh) & 0xFF) * f + 127) / 255 << sh;
		}
		return out;
	}

	/// Lerp between two premultiplied pixels by coverage (0-255).
	private static int mixPx(int from, int to, int cov) {
		int out = 0;
		for (int sh = 0; sh < 32; sh += 8) {
			final int a = (from >>> sh) & 0xFF, b = (to >>> sh) & 0xFF;
			// Example: from 0 to 255 at cov 128 gives (32640+127)/255 = 128.
			out |= (a * (255 - cov) + b * cov + 127) / 255 << sh;
		}
		return out;
	}
}
