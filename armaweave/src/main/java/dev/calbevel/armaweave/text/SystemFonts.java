/*
 * Supplies text faces backed by the JDK's fonts. Per-code-point lookups are answered from the
 * "Dialog" family, and CSS generic names from the JDK's logical families. Every JDK call runs on a
 * thread that PageExecutor.mayLoadFonts allows and under the JDK lock; any other thread gets
 * Face.PENDING and has to ask again later. prepare builds the four Dialog styles once. face then
 * records Dialog coverage per code point and has the chosen SystemFace measure the advance before
 * returning it. SystemFace caches metrics, advances and numbered JDK glyph ids, and turns glyphs
 * into y-up outline segments or raster coverage.
 */
package dev.calbevel.armaweave.text;

import dev.calbevel.armaweave.data.Strict;
import dev.calbevel.armaweave.font.Raster;
import dev.calbevel.armaweave.page.PageExecutor;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The {@link FontProvider} that supplies text from the JDK's own fonts: the logical "Dialog" family
 * for code-point lookups, and the JDK's logical families for the CSS generic family names.
 *
 * <p>The JDK's fonts are only loaded on threads that {@link PageExecutor#mayLoadFonts()} allows. On
 * any other thread, a lookup that would need the JDK answers {@link Face#PENDING} instead.
 */
public final class SystemFonts implements FontProvider {

	/** The size the JDK fonts are derived at; metrics are divided by it to give em fractions. */
	private static final float UNITS = 1000f;
	/** The first glyph id past the Unicode range; shaped JDK glyphs are numbered from here. */
	static final int SHAPED = 0x110000;
	/** Units-per-em of the outlines a system face reports. */
	private static final int UNITS_PER_EM = 1000;

	/** Coverage marks for one code point, kept one byte each. */
	private static final byte UNKNOWN = 0;
	private static final byte YES = 1;
	private static final byte NO = 2;

	private static final SystemFonts SHARED = new SystemFonts();

	/** Serialises every call into the JDK's font machinery. */
	static final Object JDK = new Object();

	public static SystemFonts shared() {
		return SHARED;
	}

	// The four "Dialog" styles, written once under this lock and published by the volatile flag.
	private final SystemFace[] styles = new SystemFace[4];
	// "Dialog" coverage per code point, in blocks of 256 created on first need.
	private final AtomicReferenceArray<byte[]> covered = new AtomicReferenceArray<>(SHAPED >> 8);
	// The four styles of each logical family built so far, keyed by the logical family name.
	private final Map<String, SystemFace[]> logical = new ConcurrentHashMap<>();
	// Set once the "Dialog" styles are built.
	private volatile boolean loaded;
	// Set if the JDK's fonts could not be built.
	private volatile boolean failed;

	/**
	 * Builds the "Dialog" faces, once. Only threads that {@link PageExecutor#mayLoadFonts()} allows may
	 * do so; any other thread reports a strictness violation and leaves them unbuilt.
	 */
	public void prepare() {
		// This is a fast path taken without the lock. Both flags are volatile, so a thread that
		// sees loaded as true also sees the styles that were written before it was set.
		if (loaded || failed) {
			return;
		}
		// A thread that may not load fonts only reports a violation here. It neither builds the
		// faces nor marks failure, so a later call from an allowed thread can still build them.
		if (!PageExecutor.mayLoadFonts()) {
			Strict.violation("SystemFonts.prepare", "Java's fonts first load on a page thread or the image decoder, not "
															+ Thread.currentThread().getName());
			return;
		}
		synchronized (this) {
			// The flags are checked again under the lock, so two threads that both got past the
			// first check build the faces only once.
			if (loaded || failed) {
				return;
			}
			try {
				FontRenderContext frc = new FontRenderContext(null, true, true);
				// The style index uses the Font style bits: 0 is plain, 1 bold, 2 italic and 3
				// bold italic. That matches the (bold | italic) index computed in face and
				// generic.
				for (int style = 0; style < 4; style++) {
					// The font is derived at size 1000, so dividing any JDK metric by UNITS gives
					// a fraction of the em.
					Font font = new Font(Font.DIALOG, style, 1).deriveFont(UNITS);
					styles[style] = new SystemFace(font, frc, style, Font.DIALOG);
				}
				// Registering Dialog here means generic names that map to Dialog reuse these same
				// four faces instead of building a second set.
				logical.put(Font.DIALOG, styles);
				// The flag is set only after all four styles are stored, so any reader that sees
				// it as true finds every face present.
				loaded = true;
			} catch (Throwable t) {
				// Any throwable marks the provider as failed for good. From then on face and
				// generic return null without trying again.
				failed = true;
				System.getLogger("ArmaWeave").log(System.Logger.Level.WARNING, "Java's system fonts are unavailable: " + t);
			}
		}
	}

	/**
	 * The JDK face for a CSS generic family name, or {@code null} if the name is not mapped here.
	 * The sans-serif names are not mapped in this form.
	 */
	public Face generic(String name, boolean bold, boolean italic) {
		return generic(name, bold, italic, false);
	}

	/** As above; {@code sans} also maps the sans-serif names onto the JDK's "SansSerif" family. */
	public Face generic(String name, boolean bold, boolean italic, boolean sans) {
		// The name is lower-cased with the ROOT locale, so matching ignores case whatever the
		// default locale is. For example, "Monospace" maps to Monospaced, and "system-ui" maps to
		// nothing unless sans is set.
		String mapped = switch (name.toLowerCase(Locale.ROOT)) {
			case "serif", "ui-serif" -> Font.SERIF;
			case "sans-serif", "ui-sans-serif", "system-ui" -> sans ? Font.SANS_SERIF : null;
			case "monospace", "ui-monospace" -> Font.MONOSPACED;
			case "cursive", "fantasy", "math", "emoji", "fangsong", "ui-rounded" -> Font.DIALOG;
			default -> null;
		};
		if (mapped == null || failed) {
			// Not a mapped generic name, or the JDK's fonts could not be built.
			return null;
		}
		// Dialog has to exist first. A thread that may not load fonts gets PENDING; an allowed
		// thread builds Dialog and gets null if building failed.
		if (!loaded) {
			if (!PageExecutor.mayLoadFonts()) {
				return Face.PENDING;
			}
			prepare();
			if (!loaded) {
				return null;
			}
		}
		// Font.BOLD is 1 and Font.ITALIC is 2, so bold italic selects index 3 of the four faces.
		int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
		// A family built before is one map read; building one reads the JDK.
		SystemFace[] faces = logical.get(mapped);
		// A family built earlier costs one concurrent map read with no lock. Only a miss takes the
		// lock, and the map is read again there so that racing threads build the family once.
		if (faces == null) {
			if (!PageExecutor.mayLoadFonts()) {
				return Face.PENDING;
			}
		synchronized (this) {
			faces = logical.get(mapped);
			if (faces == null) {
				faces = new SystemFace[4];
				FontRenderContext frc = new FontRenderContext(null, true, true);
				// Only Serif can be swapped for an installed family here; every other logical name
				// passes through unchanged.
				String real = installed(mapped);
				for (int i = 0; i < 4; i++) {
					// Built on the installed family, but reported under the logical name.
					faces[i] = new SystemFace(new Font(real, i, 1).deriveFont(UNITS), frc, i, mapped);
				}
				logical.put(mapped, faces);
			}
		}
		}
		return faces[style];
	}

	/**
	 * The family to build a logical family on: for "Serif", the first installed of a few common
	 * serif families; otherwise, or if none is installed, the logical name itself.
	 */
	private static String installed(String logical) {
		if (!logical.equals(Font.SERIF)) {
			return logical;
		}
		synchronized (JDK) {
			for (String family : new String[] {"Times New Roman", "Liberation Serif", "Tinos"}) {
				// When the requested family is not installed, the JDK falls back to another
				// family. Comparing getFamily with the requested name therefore shows whether it
				// is installed.
				Font probe = new Font(family, Font.PLAIN, 1);
				if (probe.getFamily().equalsIgnoreCase(family)) {
					return family;
				}
			}
			return Font.SERIF;
		}
	}

	/**
	 * The "Dialog" face for the style if it covers the code point, {@code null} if it does not, or
	 * {@link Face#PENDING} if deciding would need the JDK on a thread that may not load fonts.
	 */
	@Override
	public Face face(int codePoint, boolean bold, boolean italic) {
		// Negative values and anything from 0x110000 upward are rejected before any thread check,
		// so such input never answers PENDING.
		if (codePoint < 0 || codePoint >= SHAPED || failed) {
			return null;
		}
		// The permission is read once, so the same answer governs every JDK step below.
		boolean shaped = PageExecutor.mayLoadFonts();
		if (!loaded) {
			if (!shaped) {
				return Face.PENDING;
			}
			prepare();
			if (!loaded) {
				return null;
			}
		}
		// codePoint >> 8 picks the 256-entry block and codePoint & 255 picks the slot. For
		// example, U+4E2D lands in block 0x4E, slot 0x2D. A block that does not exist yet reads as
		// UNKNOWN.
		byte[] block = covered.get(codePoint >> 8);
		byte mark = block == null ? UNKNOWN : block[codePoint & 255];
		if (mark == UNKNOWN) {
			// First ask for this code point: the JDK decides its coverage, then it is recorded.
			if (!shaped) {
				return Face.PENDING;
			}
			boolean yes;
			synchronized (JDK) {
				// Coverage is decided on the plain style only, and the answer is then used for all
				// four styles.
				yes = styles[0].font.canDisplay(codePoint);
			}
			mark = yes ? YES : NO;
			if (block == null) {
				// compareAndSet lets only one new block be installed. Reading the block back
				// afterwards makes a thread that lost the race write into the block that won.
				covered.compareAndSet(codePoint >> 8, null, new byte[256]);
				block = covered.get(codePoint >> 8);
			}
			// This is a plain byte store. A thread that does not see it still reads UNKNOWN and
			// simply asks the JDK again.
			block[codePoint & 255] = mark;
		}
		if (mark == NO) {
			return null;
		}
		// The four styles share coverage marks, but each style keeps and measures its own
		// advances.
		SystemFace face = styles[(bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0)];
		// A face is returned only once its advance for this code point is measured, so advance
		// gives a real width. A thread that may not load fonts gets PENDING rather than an
		// unmeasured face.
		if (!face.measured(codePoint)) {
			if (!shaped) {
				return Face.PENDING;
			}
			face.measure(codePoint);
		}
		return face;
	}

	/**
	 * A {@link Face} over a JDK {@link Font} derived at {@link #UNITS}. Every call into the JDK runs
	 * under the {@link #JDK} lock.
	 */
	static final class SystemFace extends Face {

		final Font font;
		private final String family;
		private final FontRenderContext frc;
		// Per-code-point advances as em fractions, in blocks of 256 created on first need.
		// Unmeasured slots hold NaN, so a measured zero advance stays distinguishable.
		private final AtomicReferenceArray<float[]> advances = new AtomicReferenceArray<>(SHAPED >> 8);
		private final float ascent;
		private final float descent;
		private final float leading;
		private final float capHeight;
		// Code points this face was found not to display.
		private final Set<Integer> missing = ConcurrentHashMap.newKeySet();

		/**
		 * For example, style 3 of "Serif" is keyed "system:serif:3" with weight 700 and italic
		 * set. Weight is 400 whenever the bold bit is clear.
		 */
		SystemFace(Font font, FontRenderContext frc, int style, String family) {
			this(font, frc, "system:" + family.toLowerCase(Locale.ROOT) + ":" + style,
					(style & Font.BOLD) != 0 ? 700 : 400, (style & Font.ITALIC) != 0, family);
		}

		SystemFace(Font font, FontRenderContext frc, int weight, boolean italic, String faceName) {
			// Keyed by the face name alone, with no style suffix.
			this(font, frc, "system:" + faceName.toLowerCase(Locale.ROOT), weight, italic, faceName);
		}

		private SystemFace(Font font, FontRenderContext frc, String key, int weight, boolean italic, String family) {
			super(key, weight, italic);
			this.family = family;
			this.font = font;
			this.frc = frc;
			synchronized (JDK) {
				LineMetrics lm = font.getLineMetrics("H", frc);
				this.ascent = lm.getAscent() / UNITS;
				this.descent = lm.getDescent() / UNITS;
				this.leading = lm.getLeading() / UNITS;
				// The visual bounds have a negative minY above the baseline, so negating it gives
				// the cap height. For example, -700 units becomes 0.7 em.
				this.capHeight = (float) -font.createGlyphVector(frc, "H").getVisualBounds().getMinY() / UNITS;
				// Font-relative units: ex height, the advance of "0", and the advance of an ideograph.
				float ex = (float) -font.createGlyphVector(frc, "x").getVisualBounds().getMinY() / UNITS;
				float zero = font.createGlyphVector(frc, "0").getGlyphMetrics(0).getAdvanceX() / UNITS;
				float ic = font.canDisplay(0x6C34) // 水
						? font.createGlyphVector(frc, "水").getGlyphMetrics(0).getAdvanceX()
								/ UNITS : Float.NaN;
				// Values that are not positive are reported as NaN.
				this.units = new float[] {ex > 0 ? ex : Float.NaN, zero > 0 ? zero : Float.NaN,
						capHeight > 0 ? capHeight : Float.NaN, ic > 0 ? ic : Float.NaN};
			}
		}

		/**
		 * The constructor fills this array, and measureUnits returns that same array each time.
		 */
		private final float[] units;

		@Override
		public String family() {
			return family;
		}

		@Override
		protected float[] measureUnits() {
			return units;
		}

		/**
		 * This face if it displays the code point, {@code null} if it does not, or
		 * {@link Face#PENDING} if deciding would need the JDK on a thread that may not load fonts.
		 * A code point found displayable is measured at once.
		 */
		Face claim(int codePoint) {
			// Code point 0 is refused here as well, which matches has().
			if (codePoint <= 0 || codePoint >= SHAPED) {
				return null;
			}
			if (measured(codePoint)) {
				return this;
			}
			// A negative answer is remembered, so repeated misses skip the JDK and never answer
			// PENDING.
			if (missing.contains(codePoint)) {
				return null;
			}
			if (!PageExecutor.mayLoadFonts()) {
				return Face.PENDING;
			}
			boolean has;
			synchronized (JDK) {
				has = font.canDisplay(codePoint);
			}
			// Measuring at once keeps every claimed code point measured, and has and glyph depend
			// on exactly that.
			if (has) {
				measure(codePoint);
			} else {
				missing.add(codePoint);
				return null;
			}
			return this;
		}

		/** True once the code point has been measured. */
		boolean measured(int codePoint) {
			float[] block = advances.get(codePoint >> 8);
			// NaN marks an unmeasured slot, and a block that does not exist yet counts as
			// unmeasured.
			return block != null && !Float.isNaN(block[codePoint & 255]);
		}

		/** Measures one code point's advance and stores it in the advance table. */
		void measure(int codePoint) {
			float advance;
			synchronized (JDK) {
				GlyphVector gv = font.createGlyphVector(frc, new String(Character.toChars(codePoint)));
				// A glyph vector with no glyphs stores an advance of 0. That still counts as
				// measured, because it is not NaN.
				advance = gv.getNumGlyphs() == 0 ? 0f : gv.getGlyphMetrics(0).getAdvanceX() / UNITS;
			}
			float[] block = advances.get(codePoint >> 8);
			if (block == null) {
				float[] made = new float[256];
				// The block is filled with NaN before it is published, so no other thread can
				// mistake an empty slot for a measured zero.
				Arrays.fill(made, Float.NaN);
				advances.compareAndSet(codePoint >> 8, null, made);
				block = advances.get(codePoint >> 8);
			}
			block[codePoint & 255] = advance;
		}

		// Glyphs addressed by JDK glyph id: index from SHAPED, the JDK glyph id, and its advance.
		private final Map<Integer, Integer> shapedIndex = new ConcurrentHashMap<>();
		private final List<Integer> shapedCodes = new ArrayList<>();
		// Replaced whole, so readers need no lock.
		private volatile float[] shapedAdvances = new float[0];

		/**
		 * The glyph number for a JDK glyph id in this face, at or above {@link #SHAPED} so it never
		 * collides with a code point. Each distinct JDK glyph id is numbered once.
		 */
		synchronized int shapedGlyph(int jdkCode) {
			// The whole method holds this face's monitor, so n = size() hands each new JDK glyph
			// id a unique, consecutive number.
			Integer found = shapedIndex.get(jdkCode);
			if (found != null) {
				return SHAPED + found;
			}
			int n = shapedCodes.size();
			GlyphVector gv;
			synchronized (JDK) {
				gv = font.createGlyphVector(frc, new int[] {jdkCode});
			}
			// The advance table is grown by copying. For example, the third new id gets n = 2: the
			// table grows to length 3 and the glyph number is 0x110002.
			float[] grown = Arrays.copyOf(shapedAdvances, n + 1);
			grown[n] = gv.getGlyphMetrics(0).getAdvanceX() / UNITS;
			shapedCodes.add(jdkCode);
			// The new table is published before the index entry, so any glyph number handed out
			// already has its advance in the table that advance() reads.
			shapedAdvances = grown;
			shapedIndex.put(jdkCode, n);
			return SHAPED + n;
		}

		/** The JDK glyph vector behind a glyph: a numbered JDK glyph or a code point. */
		private GlyphVector vector(int glyph) {
			// shapedCodes is a plain list, so it is read under this face's monitor. A number that
			// was never handed out gives null.
			if (glyph >= SHAPED) {
				int code;
				synchronized (this) {
					int i = glyph - SHAPED;
					if (i >= shapedCodes.size()) {
						return null;
					}
					code = shapedCodes.get(i);
				}
				// The face monitor is released before the JDK lock is taken. shapedGlyph, by
				// contrast, holds both in the order face then JDK.
				synchronized (JDK) {
					return font.createGlyphVector(frc, new int[] {code});
				}
			}
			synchronized (JDK) {
				return font.createGlyphVector(frc, new String(Character.toChars(glyph)));
			}
		}

		/** A system glyph's number is its code point. */
		@Override
		public int glyph(int codePoint) {
			// The result is 0 for any code point not yet measured, so a code point has to pass
			// through face or claim first.
			return has(codePoint) ? codePoint : 0;
		}

		@Override
		public boolean has(int codePoint) {
			return codePoint > 0 && codePoint < SHAPED && measured(codePoint);
		}

		@Override
		public float advance(int glyph, float size) {
			if (glyph >= SHAPED) {
				// The volatile table is read once, so the bounds check and the lookup see the same
				// array. An index beyond it gives width 0.
				float[] table = shapedAdvances;
				int i = glyph - SHAPED;
				return i < table.length ? table[i] * size : 0f;
			}
			if (glyph <= 0 || glyph >= SHAPED) {
				return 0f;
			}
			float[] block = advances.get(glyph >> 8);
			float adv = block == null ? Float.NaN : block[glyph & 255];
			// An unmeasured slot gives 0 rather than NaN. For example, a 0.5 em advance at size 16
			// gives 8.
			return Float.isNaN(adv) ? 0f : adv * size;
		}

		@Override
		public float ascent(float size) {
			return ascent * size;
		}

		@Override
		public float descent(float size) {
			return descent * size;
		}

		@Override
		public float lineGap(float size) {
			return leading * size;
		}

		@Override
		public float capHeight(float size) {
			return capHeight * size;
		}

		@Override
		public boolean hasOutlines() {
			return true;
		}

		/**
		 * The glyph's outline as line, quadratic and cubic segments in font units, y pointing up.
		 * An unknown or empty glyph gives no segments.
		 */
		@Override
		public Outline outline(int glyph) {
			GlyphVector gv = vector(glyph);
			List<float[]> segs = new ArrayList<>();
			if (gv == null || gv.getNumGlyphs() == 0) {
				// UNITS_PER_EM equals UNITS, so coordinates from the font derived at 1000 are
				// already in font units.
				return new Outline(UNITS_PER_EM, segs);
			}
			// The JDK's y points down, so every y is negated.
			float[] pts = new float[6];
			// sx, sy hold the start of the current contour, and px, py hold the current pen
			// position.
			float sx = 0, sy = 0, px = 0, py = 0;
			for (PathIterator it = gv.getGlyphOutline(0).getPathIterator(null); !it.isDone(); it.next()) {
				switch (it.currentSegment(pts)) {
					case PathIterator.SEG_MOVETO -> {
						// A moveto first closes any contour left open, with a straight line back
						// to that contour's start.
						if (px != sx || py != sy) segs.add(new float[] {px, -py, sx, -sy});
						sx = px = pts[0]; sy = py = pts[1];
					}
					case PathIterator.SEG_LINETO -> {
						segs.add(new float[] {px, -py, pts[0], -pts[1]});
						px = pts[0]; py = pts[1];
					}
					case PathIterator.SEG_QUADTO -> {
						// Each segment starts with the pen point so that it stands alone: a line
						// has 4 floats, a quad 6 and a cubic 8.
						segs.add(new float[] {px, -py, pts[0], -pts[1], pts[2], -pts[3]});
						px = pts[2]; py = pts[3];
					}
					case PathIterator.SEG_CUBICTO -> {
						segs.add(new float[] {px, -py, pts[0], -pts[1], pts[2], -pts[3], pts[4], -pts[5]});
						px = pts[4]; py = pts[5];
					}
					case PathIterator.SEG_CLOSE -> {
						// The closing line is added only when the pen is away from the start, so
						// no zero-length segment is added.
						if (px != sx || py != sy) segs.add(new float[] {px, -py, sx, -sy});
						px = sx; py = sy;
					}
				}
			}
			// Close a contour left open without an explicit close.
			if (px != sx || py != sy) segs.add(new float[] {px, -py, sx, -sy});
			return new Outline(UNITS_PER_EM, segs);
		}

		@Override
		public Coverage rasterise(int glyph, float pixelSize) {
			return rasterise(glyph, pixelSize, 0, 0);
		}

		@Override
		public boolean subpixel() {
			return true;
		}

		@Override
		public Coverage rasterise(int glyph, float pixelSize, float fx, float fy) {
			GlyphVector gv = vector(glyph);
			if (gv == null || gv.getNumGlyphs() == 0) {
				return null;
			}
			// Because at.scale is concatenated after the translation, points are scaled first and
			// then shifted by fx and fy in pixels. For example, pixelSize 16 gives a scale of
			// 0.016.
			float scale = pixelSize / UNITS;
			AffineTransform at = AffineTransform.getTranslateInstance(fx, fy);
			at.scale(scale, scale);
			Shape outline = at.createTransformedShape(gv.getGlyphOutline(0));
			Rectangle2D b = outline.getBounds2D();
			if (b.isEmpty()) {
				return null;
			}
			// The pixel cell, with one pixel of margin on each side.
			int x0 = (int) Math.floor(b.getMinX()) - 1;
			int x1 = (int) Math.ceil(b.getMaxX()) + 1;
			int y0 = (int) Math.floor(b.getMinY()) - 1;
			int y1 = (int) Math.ceil(b.getMaxY()) + 1;
			int w = x1 - x0;
			int h = y1 - y0;
			if (w <= 0 || h <= 0) {
				return null;
			}
			Raster raster = new Raster(w, h);
			// Flatten the transformed outline into lines for the raster.
			float[] pts = new float[6];
			float sx = 0, sy = 0, px = 0, py = 0;
			// With a flatness of 0.1 pixel, curves arrive already flattened, so only moveto,
			// lineto and close segments reach the raster.
			for (PathIterator it = outline.getPathIterator(null, 0.1); !it.isDone(); it.next()) {
				switch (it.currentSegment(pts)) {
					case PathIterator.SEG_MOVETO -> {
						// Coordinates are shifted by x0 and y0 so the cell starts at 0,0 inside
						// the raster.
						if (px != sx || py != sy) raster.line(px - x0, py - y0, sx - x0, sy - y0);
						sx = px = pts[0]; sy = py = pts[1];
					}
					case PathIterator.SEG_LINETO -> {
						raster.line(px - x0, py - y0, pts[0] - x0, pts[1] - y0);
						px = pts[0]; py = pts[1];
					}
					case PathIterator.SEG_CLOSE -> {
						raster.line(px - x0, py - y0, sx - x0, sy - y0);
						px = sx; py = sy;
					}
				}
			}
			if (px != sx || py != sy) raster.line(px - x0, py - y0, sx - x0, sy - y0);
			// Unlike in outline, y is not negated here: the coverage stays in the JDK's y-down
			// pixel space, placed at the offset x0, y0.
			return new Coverage(w, h, x0, y0, raster.coverage());
		}
	}
}
