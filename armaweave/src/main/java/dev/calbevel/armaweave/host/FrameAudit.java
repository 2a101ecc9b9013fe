/*
 * Scans a frame for visible defects in two passes. First, every hit box that is not HIDDEN has its
 * text run through five independent pattern checks, and a sized button is checked for being empty.
 * Then the glyph runs gathered by textSizes are scaled to device pixels, and any run under
 * MIN_TEXT_PX is reported. Findings build up in one list in that order, each carrying the box's
 * short path from name and its page rectangle. The class holds no state, and textSizes, name and
 * shorten can be used on their own.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.HitTree;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.VectorArt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks a published frame for visible defects: untranslated language keys, unfilled placeholders,
 * class names and null literals bound into the interface, buttons with nothing in them, and text
 * drawn too small to read.
 */
public final class FrameAudit {

	public enum Severity { ERROR, WARN, INFO }

	/** One defect, the box that carries it, and the page rectangle it is drawn in. */
	public record Finding(Severity severity, String kind, String where,
	                      float x, float y, float w, float h, String message) {}

	/** The glyph height of a run of text, in page pixels, and where the run sits on the page. */
	public record TextSize(float x, float y, float height, int glyphs) {}

	/** The smallest rendered text height, in device pixels, that is not flagged. */
	public static final float MIN_TEXT_PX = 12;

	/**
	 * Dotted lowercase names that start with one of the listed prefixes and have at least three
	 * segments, such as gui.menu.title; a two-segment gui.title does not match.
	 */
	private static final Pattern KEY = Pattern.compile(
			"\\b(?:gui|soundstage|chat|config|key|block|item|options|menu|commands|armalib|armaweave)\\.[a-z0-9_]+(?:\\.[a-z0-9_]+)+\\b");
	/**
	 * Used with matches, so the whole stripped text must be one bracketed token of word
	 * characters, dots and hyphens, such as [menu.title]; any text around it prevents a hit.
	 */
	private static final Pattern MARKED = Pattern.compile("^\\[[\\w.\\-]+]$");
	/**
	 * Printf-style %s, %d and %f, optionally indexed as in %1$s, and indexed braces such as {0}.
	 */
	private static final Pattern FORMAT = Pattern.compile("%(?:\\d+\\$)?[sdf]|\\{\\d+}");
	/**
	 * Four alternatives: a qualified name under a common package root, a default identity toString
	 * such as Foo@1a2b3c4 (five or more lowercase hex digits), a lambda class name, and the start
	 * of a record toString such as Point[x=.
	 */
	private static final Pattern CLASS_NAME = Pattern.compile(
			"\\b(?:com|net|dev|org|java|javax|jdk)\\.[a-z0-9_]+\\.[A-Za-z0-9_.$]+"
					+ "|\\b[A-Z][A-Za-z0-9]+(?:\\$[A-Za-z0-9]+)?@[0-9a-f]{5,}\\b"
					+ "|\\$\\$Lambda|\\b[A-Z][A-Za-z0-9]+\\[[a-z][A-Za-z0-9]*=");
	/**
	 * Word boundaries keep longer words such as nullable from matching, while a bare null or NaN
	 * does.
	 */
	private static final Pattern NULLISH = Pattern.compile("\\b(?:null|NaN|Infinity|undefined)\\b");
	/** A binding left in the text unfilled: a brace holding a name. */
	private static final Pattern UNBOUND = Pattern.compile("\\{[$a-zA-Z_][^}]*}");

	private FrameAudit() {}

	/** Audits {@code frame} and returns its findings, empty when the page is clean. */
	public static List<Finding> check(Frame frame) {
		List<Finding> out = new ArrayList<>();
		// The short-circuit means frame.hits() is only reached once frame is known non-null;
		// either case yields exactly one ERROR finding with a zero rectangle and nothing else.
		if (frame == null || frame.hits().boxes().isEmpty()) {
			out.add(new Finding(Severity.ERROR, "page", "frame", 0, 0, 0, 0, "the page has no content"));
			return out;
		}
		List<HitTree.HitBox> boxes = frame.hits().boxes();
		for (HitTree.HitBox b : boxes) {
			// HIDDEN boxes are left out of every box check, the text checks and the
			// button check alike.
			if (b.has(HitTree.HIDDEN)) continue;
			String where = name(b);
			if (b.text() != null) text(b.text(), where, b, out);
			// A visible button with no text and no child box shows nothing to the player.
			boolean button = "button".equals(b.tag());
			// Boxes half a pixel or less in either dimension are ignored, and blank text counts as
			// no text; hasChild scans the whole box list, so each candidate button costs one full
			// pass.
			if (button && b.w() > 0.5f && b.h() > 0.5f
					&& (b.text() == null || b.text().isBlank()) && !hasChild(b, boxes)) {
				out.add(new Finding(Severity.WARN, "empty label", where, b.x(), b.y(), b.w(), b.h(),
						"a button with no text and nothing inside"));
			}
		}
		// Runs arrive smallest first, so with a positive scale the first run that reaches the
		// threshold ends the loop. Example: height 8 at scale 1.25 gives 10 px and is flagged;
		// height 10 gives 12.5 px and stops the loop.
		for (TextSize t : textSizes(frame)) {
			float px = t.height() * frame.scale();
			if (px >= MIN_TEXT_PX) break; // sorted ascending, the rest read too
			// Width is zero because a run records only its first glyph's position, its baseline
			// and its height.
			out.add(new Finding(Severity.WARN, "small text", "frame", t.x(), t.y(), 0, t.height(),
					String.format(java.util.Locale.ROOT, "text %.1f device px tall (%d glyphs), under %.0f",
							px, t.glyphs(), MIN_TEXT_PX)));
		}
		return out;
	}

	/** A short path name for a box: its tag, its id, its class names. */
	public static String name(HitTree.HitBox b) {
		// Example: tag button, id ok, classes b and a gives button#ok.a.b; a null tag gives a
		// leading ?.
		StringBuilder s = new StringBuilder(b.tag() == null ? "?" : b.tag());
		if (b.id() != null && !b.id().isEmpty()) s.append('#').append(b.id());
		// Sorting makes the name independent of the order the classes are stored in.
		b.classes().stream().sorted().forEach(c -> s.append('.').append(c));
		return s.toString();
	}

	/**
	 * The glyph heights the page draws. One {@link OpChunk.Visitor} runs over every layer's ops and
	 * folds glyphs that share a baseline and a height into one run, sorted by height, smallest first.
	 */
	public static List<TextSize> textSizes(Frame frame) {
		List<TextSize> out = new ArrayList<>();
		// A null frame gives an empty list rather than a finding, unlike check.
		if (frame == null) return out;
		for (Frame.LayerFrame layer : frame.layers()) {
			OpChunk ops = layer.ops();
			if (ops == null || ops.isEmpty()) continue;
			// Each run is {x, y, height, glyphs}, folded in place by baseline.
			float lx = layer.x(), ly = layer.y();
			// Runs are collected per layer, so glyphs in different layers never merge, even on the
			// same baseline and height.
			List<float[]> runs = new ArrayList<>();
			ops.replay(new OpChunk.Visitor() {
				@Override public void glyph(int page, int u, int v, int w, int h,
				                            float x, float y, float dw, float dh, int argb) {
					for (float[] r : runs) {
						// A glyph joins the first run with exactly the same draw height and a
						// baseline within half a pixel, and the run keeps its first glyph's x.
						// Example: glyphs at y 10.0 and 10.3, both dh 9, make one run of 2; a
						// third with dh 9.5 starts a new run.
						if (r[2] == dh && Math.abs(r[1] - (ly + y)) < 0.5f) { r[3]++; return; }
					}
					runs.add(new float[] { lx + x, ly + y, dh, 1 });
				}
				// Only glyph ops bear on text size; every other op is a no-op.
				@Override public void rect(float x, float y, float w, float h, int c) {}
				@Override public void roundRect(float x, float y, float w, float h, float a, float b, float c, float d, int col) {}
				@Override public void stroke(float x, float y, float w, float h, float r, float t, int col) {}
				@Override public void line(float x1, float y1, float x2, float y2, float t, int c) {}
				@Override public void circle(float cx, float cy, float r, int c) {}
				@Override public void image(ImageRef img, float x, float y, float w, float h, float su, float sv, float tu, float tv, float r) {}
				@Override public void vector(VectorArt art, float x, float y, float w, float h) {}
				@Override public void clip(float x, float y, float w, float h, float r) {}
				@Override public void unclip() {}
				@Override public void opacity(float a) {}
				@Override public void unopacity() {}
				@Override public void tweenFill(String k, float x, float y, float w, float h, float[] r, int c, float ms) {}
				@Override public void tweenKnob(String k, float x, float y, float w, float h, boolean o, int t, int a, int kn, float ms) {}
			});
			// The glyph count was kept as a float in the run array and is cast back here.
			for (float[] r : runs) out.add(new TextSize(r[0], r[1], r[2], (int) r[3]));
		}
		// check depends on this ascending order to stop at the first readable run.
		out.sort((a, b) -> Float.compare(a.height(), b.height()));
		return out;
	}

	private static boolean hasChild(HitTree.HitBox b, List<HitTree.HitBox> boxes) {
		// A box counts as a child when its parent index equals this box's index.
		for (HitTree.HitBox k : boxes) if (k.parent() == b.index()) return true;
		return false;
	}

	private static void text(String t, String where, HitTree.HitBox b, List<Finding> out) {
		String s = t.strip();
		// Text that is only whitespace raises nothing.
		if (s.isEmpty()) return;
		// Each check below runs on its own, so one string can raise several findings;
		// gui.menu.title: null yields both a raw key and a null text finding.
		if (KEY.matcher(s).find() || MARKED.matcher(s).matches()) {
			out.add(new Finding(Severity.ERROR, "raw key", where, b.x(), b.y(), b.w(), b.h(),
					"raw language key: \"" + shorten(s) + "\""));
		}
		if (FORMAT.matcher(s).find()) {
			out.add(new Finding(Severity.ERROR, "format", where, b.x(), b.y(), b.w(), b.h(),
					"unfilled placeholder: \"" + shorten(s) + "\""));
		}
		if (CLASS_NAME.matcher(s).find()) {
			out.add(new Finding(Severity.ERROR, "class name", where, b.x(), b.y(), b.w(), b.h(),
					"a class or object name: \"" + shorten(s) + "\""));
		}
		if (NULLISH.matcher(s).find()) {
			out.add(new Finding(Severity.ERROR, "null text", where, b.x(), b.y(), b.w(), b.h(),
					"null, NaN or Infinity: \"" + shorten(s) + "\""));
		}
		// {0} never reaches here because the first character after the brace must be a letter, $
		// or _; text such as {name} does.
		if (UNBOUND.matcher(s).find()) {
			out.add(new Finding(Severity.ERROR, "unbound", where, b.x(), b.y(), b.w(), b.h(),
					"an unfilled binding: \"" + shorten(s) + "\""));
		}
	}

	/** The text shown in a finding, whitespace collapsed and cut to sixty characters. */
	public static String shorten(String s) {
		s = s.strip().replaceAll("\\s+", " ");
		// Example: an 80-character string becomes its first 59 characters plus an ellipsis, 60 in
		// all; 60 characters or fewer pass unchanged.
		return s.length() > 60 ? s.substring(0, 59) + "\u2026" : s;
	}
}
