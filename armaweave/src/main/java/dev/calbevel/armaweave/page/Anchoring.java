/*
 * Works out where an anchor-positioned box would land, without painting or laying out children.
 * attempts() turns position-try-fallbacks into a base Attempt plus one per valid entry. values()
 * resolves each attempt against the style, a Lookup and the containing block into a Values, and
 * axis() then places the box one axis at a time. Sides are plain ints throughout (0 top, 1 right,
 * 2 bottom, 3 left), matching SIDES and the margin arrays. Flip tactics act as side permutations:
 * source() finds which declared side feeds a physical side, key() rewrites anchor() keywords to
 * match, and area() mirrors or swaps position-area tracks.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Numbers;
import dev.calbevel.armaweave.css.Slots;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The anchored-positioning maths.
 * <p/>
 * This class only works out WHERE an anchored box would go -- it reads numbers and returns positions. It never paints and never lays out children.
 * <p/>
 * An attempt is turned into {@link Values} (where the anchored edges sit inside the containing block), and those are placed with {@link #axis}.
 */
final class Anchoring {

	/** An axis-aligned rectangle in some coordinate space. */
	record Rect(float x, float y, float w, float h) {
		float r() {
			return x + w;
		}

		float b() {
			return y + h;
		}
	}

	/** Finds the rectangle of the named anchor (a null name asks for the default anchor), or null when there is none. */
	interface Lookup {
		Rect find(String name);
	}

	/**
	 * The five flip tactics, one for each position-try-fallbacks keyword flip-block, flip-inline,
	 * flip-start, flip-x and flip-y, as parsed by attempts().
	 */
	enum Tactic { BLOCK, INLINE, START, X, Y }

	/**
	 * One candidate position: the flip tactics in order, the declarations a named fallback carries, the fallback's own {@code position-area} words, and the
	 * writing mode the tactics are read in (null means horizontal).
	 */
	record Attempt(List<Tactic> tactics, Map<String, String> over, String area, Mode mode) {
		/**
		 * Copies the attempt with a writing mode set; until then modeOf() reads its tactics in the
		 * horizontal mode.
		 */
		Attempt in(Mode m) {
			return new Attempt(tactics, over, area, m);
		}

		/**
		 * Returns null when the attempt adds nothing. Otherwise it returns a copy of the
		 * fallback's declarations with the attempt's own position-area words put last, so they
		 * replace any position-area the fallback declares.
		 */
		Map<String, String> declarations() {
			if (area == null) {
				return over.isEmpty() ? null : over;
			}
			var all = new LinkedHashMap<String, String>(over);
			all.put("position-area", area);
			return all;
		}

		/** The side a single tactic sends {@code side} to, in the attempt's writing mode. */
		private int sent(Tactic t, int side) {
			// A side counts as vertical here when it lies on the vertical axis, top (0) or bottom
			// (2); mirroring maps such a side s to 2 - s, and a left/right side s to 4 - s.
			var m = modeOf(this);
			var vertical = side % 2 == 0;
			return switch (t) {
				// BLOCK and INLINE only mirror a side lying on their own axis. For example, in
				// horizontal mode (block-start top) flip-block sends top 0 to 2 and leaves right 1
				// alone.
				case BLOCK -> vertical == m.blockVertical() ? vertical ? 2 - side : 4 - side : side;
				case INLINE -> vertical == m.inlineVertical() ? vertical ? 2 - side : 4 - side : side;
				case START -> m.start(side);
				case X -> vertical ? side : 4 - side;
				case Y -> vertical ? 2 - side : side;
			};
		}

		/** The side that feeds {@code side} once the tactics are applied, walking the list last to first. */
		int source(int side) {
			// Each tactic is its own inverse, so walking backwards undoes the chain. With tactics
			// [X, START] in horizontal mode, side 0 goes through START to 3 (left) and then
			// through X to 1, so the top inset reads the declared right.
			var from = side;
			for (var i = tactics.size() - 1; i >= 0; i--) {
				from = sent(tactics.get(i), from);
			}
			return from;
		}

		/** An odd number of {@code flip-start} tactics swaps the width and height. */
		boolean swapsSizes() {
			var n = 0;
			for (var t : tactics) {
				if (t == Tactic.START) {
					n++;
				}
			}
			return n % 2 == 1;
		}

		/** [key] carried through the tactics in order, starting from side [from]: turned by a start flip, mirrored by any flip that moves the side. */
		String key(String key, int from) {
			// Walks forward from the declared side so each mirror or turn applies in the order the
			// tactics were written. The keyword is only mirrored when a tactic actually moves the
			// side, so flip-x leaves "top" unchanged on a top inset.
			var side = from;
			for (var t : tactics) {
				var to = sent(t, side);
				if (t == Tactic.START) {
					key = turned(key, modeOf(this));
				} else if (to != side) {
					key = mirrored(key);
				}
				side = to;
			}
			return key;
		}
	}

	/**
	 * The unflipped base position: no tactics, no overrides, no own area, and the horizontal mode.
	 */
	static final Attempt BASE = new Attempt(List.of(), Map.of(), null, null);

	private Anchoring() {
	}

	/** An anchor is required and not found: the default anchor is missing and an area, centring or an unnamed anchor call needs it. */
	static boolean unresolved(Style s, Lookup look) {
		// Finding a default anchor settles the question; named anchors are not checked here,
		// because only unnamed calls need the default one.
		if (look.find(null) != null) {
			return false;
		}
		// A position-area, or anchor-center on either axis, always needs the default anchor.
		if (!none(s.get("position-area"))
				|| s.justifySelf.is(Align.Pos.ANCHOR_CENTER)
				|| s.alignSelfRaw.is(Align.Pos.ANCHOR_CENTER)) {
			return true;
		}
		// An inset or size needs the default anchor when any of its anchor()/anchor-size() calls
		// has no --name in its first argument. A call that names an anchor does not count here,
		// even if that anchor is missing.
		for (var p : new String[]{"top", "right", "bottom", "left", "width", "height"}) {
			var v = s.get(p);
			if (v == null || !v.contains("anchor")) {
				continue;
			}
			var m = CALL.matcher(v);
			while (m.find()) {
				var named = false;
				// top() splits the arguments at commas outside parentheses, so only the first
				// argument, before any fallback, is searched for a name.
				for (var w : CssWords.splitSpaces(top(m.group(2), ',').get(0).trim())) {
					if (w.startsWith("--")) {
						named = true;
					}
				}
				if (!named) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Null, blank and "none" all count as no value.
	 */
	static boolean none(String v) {
		return v == null || v.isBlank() || v.equals("none");
	}

	/** Only centring depends on the anchor: no other anchor feature is used. */
	static boolean centreOnly(Style s) {
		// Passing false leaves the anchor-center check out of uses(), so this is true only when
		// centring is the sole anchor feature present.
		return !uses(s, false)
				&& (s.justifySelf.is(Align.Pos.ANCHOR_CENTER) || s.alignSelfRaw.is(Align.Pos.ANCHOR_CENTER));
	}

	/**
	 * The full test, which also counts anchor-center alignment as anchor use.
	 */
	static boolean uses(Style s) {
		return uses(s, true);
	}

	/**
	 * Slot ids are looked up once. uses() reads these slots, while the other methods read
	 * properties by name.
	 */
	private static final int I_POSITION_AREA = Slots.id("position-area");
	private static final int I_POSITION_VISIBILITY = Slots.id("position-visibility");
	private static final int I_POSITION_TRY_FALLBACKS = Slots.id("position-try-fallbacks");
	private static final int[] EDGE_IDS = {Slots.id("top"), Slots.id("right"),
			Slots.id("bottom"), Slots.id("left"), Slots.id("width"), Slots.id("height")};

	/**
	 * Any one of these marks the style as anchored: a position-area, a position-visibility
	 * containing no-overflow, anchor-center alignment (only when centre is true), a try-fallbacks
	 * list, or "anchor" anywhere in an inset or size. The edge test is a substring check, so it
	 * also catches anchor-size().
	 */
	private static boolean uses(Style s, boolean centre) {
		if (!none(s.get(I_POSITION_AREA))) {
			return true;
		}
		var pv = s.get(I_POSITION_VISIBILITY);
		if (pv != null && pv.contains("no-overflow")) {
			return true;
		}
		if (centre && (s.justifySelf.is(Align.Pos.ANCHOR_CENTER)
				|| s.alignSelfRaw.is(Align.Pos.ANCHOR_CENTER))) {
			return true;
		}
		if (!none(s.get(I_POSITION_TRY_FALLBACKS))) {
			return true;
		}
		for (var p : EDGE_IDS) {
			var v = s.get(p);
			if (v != null && v.contains("anchor")) {
				return true;
			}
		}
		return false;
	}

	/// The base position plus one attempt per `position-try-fallbacks` entry, in order.
	/// An entry containing `none`, or a `--fallback` name that [tries] does not know, is dropped.
	static List<Attempt> attempts(Style s, Function<String, Map<String, String>> tries) {
		var out = new ArrayList<Attempt>();
		out.add(BASE);
		var raw = s.get("position-try-fallbacks");
		// `none` and the empty value both mean: only the base position applies.
		if (none(raw)) {
			return out;
		}
		// Entries are split at top-level commas, so commas inside function arguments stay in one
		// entry. For example, "flip-block, --a top" gives one attempt with [BLOCK] and one with
		// --a's declarations and area "top".
		for (var item : top(raw, ',')) {
			var bad = false;
			var tactics = new ArrayList<Tactic>();
			var over = Map.<String, String>of();
			var area = new StringBuilder();
			for (var w : CssWords.splitSpaces(item.trim())) {
				switch (w) {
					case "flip-block" -> tactics.add(Tactic.BLOCK);
					case "flip-inline" -> tactics.add(Tactic.INLINE);
					case "flip-start" -> tactics.add(Tactic.START);
					case "flip-x" -> tactics.add(Tactic.X);
					case "flip-y" -> tactics.add(Tactic.Y);
					case "none" -> bad = true;
					default -> {
						// A later --name in the same entry replaces an earlier one's declarations;
						// a null tries function drops every named entry.
						if (w.startsWith("--")) {
							var found = tries == null ? null : tries.apply(w);
							if (found == null) {
								bad = true;
							} else {
								over = found;
							}
						} else {
							// Any other word is part of the entry's position-area value.
							area.append(area.isEmpty() ? "" : " ").append(w);
						}
					}
				}
			}
			if (bad) {
				continue;
			}
			// The tactics list is copied unmodifiable, and the mode stays null until a caller sets
			// it with in().
			out.add(new Attempt(List.copyOf(tactics), over,
					area.isEmpty() ? null : area.toString(), null));
		}
		return out;
	}

	/** One attempt's resolved values; NaN marks an inset or size that is not set. */
	static final class Values {
		/**
		 * The rectangle the insets are measured in: the containing block, or the position-area
		 * rectangle when areaMode is set.
		 */
		Rect area;
		boolean areaMode;
		float t = Float.NaN;
		float r = Float.NaN;
		float b = Float.NaN;
		float l = Float.NaN;
		float w = Float.NaN;
		float h = Float.NaN;
		/**
		 * True only when a flip-start has swapped in an auto size from the other axis; see
		 * swappedAuto().
		 */
		boolean autoW;
		boolean autoH;
		/**
		 * Resolved margins in pixels, indexed by physical side. Percentages resolve against the
		 * area's width, or its height when the attempt's inline axis is vertical.
		 */
		final float[] m = new float[4]; // top right bottom left
		final boolean[] autoM = new boolean[4]; // which margins are auto
	}

	/**
	 * Resolve one attempt to candidate values: the area rectangle (the containing block unless a {@code position-area} applies), the four insets, the margins and
	 * the sizes.
	 */
	static Values values(Style s, Attempt at, Lookup look, Rect cb) {
		var v = new Values();
		// The attempt's own position-area words win, then a position-area from the fallback's
		// declarations, then the style's.
		var areaText = at.area != null ? at.area : at.over.getOrDefault("position-area", s.get("position-area"));
		var anchor = look == null ? null : look.find(null);
		v.area = cb;
		// A position-area needs the default anchor. With no default anchor, or with an invalid
		// value, the containing block stays the area and areaMode stays false.
		if (!none(areaText) && anchor != null) {
			var a = area(areaText, anchor, cb, at, Mode.of(s));
			if (a != null) {
				v.area = a;
				v.areaMode = true;
			}
		}
		for (var i = 0; i < 4; i++) {
			// Physical side i takes the inset declared on the side the tactics map onto it; under
			// a lone flip-y, for example, the bottom (i 2) reads the declared top. Fallback
			// declarations override the style side by side.
			var from = at.source(i);
			var raw = at.over.containsKey(SIDES[from]) ? at.over.get(SIDES[from]) : s.get(SIDES[from]);
			// Percentages on top and bottom resolve against the area's height, and on left and
			// right against its width.
			var base = i % 2 == 0 ? v.area.h() : v.area.w();
			switch (i) {
				case 0 -> v.t = inset(raw, i, anchor, look, v.area, s, base, at);
				case 1 -> v.r = inset(raw, i, anchor, look, v.area, s, base, at);
				case 2 -> v.b = inset(raw, i, anchor, look, v.area, s, base, at);
				default -> v.l = inset(raw, i, anchor, look, v.area, s, base, at);
			}
			// Margins follow their side through the tactics, like the insets do.
			var ml = s.phys().margin[from];
			var mo = at.over.get("margin-" + SIDES[from]);
			if (mo != null) {
				ml = Length.parse(mo, s.fontSize, Style.DEFAULT_FONT_SIZE, s.units());
			}
			// An auto margin shares the free space, except inside a position-area.
			v.autoM[i] = ml.isAuto() && !v.areaMode;
			// Auto margins resolve to 0 here; the autoM flags carry them on to axis().
			v.m[i] = ml.resolveOr(modeOf(at).inlineVertical() ? v.area.h() : v.area.w(), 0f);
		}
		// Only anchor-size(), swapped or overridden size texts resolve here; a plain unswapped
		// width comes back NaN. Percentages use the area's size as base.
		v.w = size(s.get("width"), true, anchor, look, cb, s, v.area.w(), at);
		v.h = size(s.get("height"), false, anchor, look, cb, s, v.area.h(), at);
		// `auto` swaps with the sides: the attempt's own width may be the base style's height.
		v.autoW = swappedAuto(s, true, at);
		v.autoH = swappedAuto(s, false, at);
		return v;
	}

	/**
	 * A writing mode's axes expressed as sides (0 top, 1 right, 2 bottom, 3 left): [bs] is the block-start side, [is] the inline-start side.
	 */
	record Mode(int bs, int is) {
		/**
		 * Horizontal top-to-bottom: the block axis starts at the top and the inline axis at the
		 * left.
		 */
		static final Mode HORIZONTAL = new Mode(0, 3);

		/**
		 * A null writing-mode or an unknown value is read as horizontal with inline-start on the
		 * right when rtl. For example, vertical-rl without
		 * rtl gives Mode(1, 0): block starts at the right, inline at the top.
		 */
		static Mode of(Style s) {
			var wm = s.get("writing-mode");
			boolean rtl = s.rtl;
			if (wm == null) {
				return rtl ? new Mode(0, 1) : HORIZONTAL;
			}
			return switch (wm) {
				case "vertical-rl", "sideways-rl" -> new Mode(1, rtl ? 2 : 0);
				case "vertical-lr" -> new Mode(3, rtl ? 2 : 0);
				case "sideways-lr" -> new Mode(3, rtl ? 0 : 2);
				default -> new Mode(0, rtl ? 1 : 3);
			};
		}

		/** The block-start side is top or bottom. */
		boolean blockVertical() {
			return bs % 2 == 0;
		}

		/**
		 * True when the inline-start side is top or bottom, so the inline axis runs vertically.
		 */
		boolean inlineVertical() {
			return is % 2 == 0;
		}

		/** The side a {@code flip-start} swaps [side] with: block-start and inline-start trade places, and so do their opposite sides. */
		int start(int side) {
			// In HORIZONTAL (0, 3), top and left swap. Bottom, opposite block-start, goes to (3 +
			// 2) % 4 = 1 (right), and right comes back to bottom, so the mapping is its own
			// inverse.
			if (side == bs) {
				return is;
			}
			if (side == is) {
				return bs;
			}
			return side == (bs + 2) % 4 ? (is + 2) % 4 : (bs + 2) % 4;
		}
	}

	/** The distance from a side of [r] to the same side of [cb]. */
	private static float dist(Rect r, Rect cb, int side) {
		// Positive when r lies inside cb on that side: an r.x of 30 in a cb.x of 10 gives 20 for
		// the left side.
		return switch (side) {
			case 0 -> r.y() - cb.y();
			case 1 -> cb.r() - r.r();
			case 2 -> cb.b() - r.b();
			default -> r.x() - cb.x();
		};
	}

	/**
	 * If t sends side i to t[i], the result sends t[i] back to i. When t is not a permutation of
	 * 0..3, some entries stay 0 or are overwritten.
	 */
	private static int[] inverse(int[] t) {
		var inv = new int[4];
		for (var i = 0; i < 4; i++) {
			inv[t[i]] = i;
		}
		return inv;
	}

	/** A movement vector carried through the side table [t]. */
	static float[] turned(float[] move, int[] t) {
		// d[s] is the move read as a change in distance from cb's side s: moving down by y grows
		// the top distance by y and shrinks the bottom one. The frame's x takes the change at side
		// t[3] and its y the change at side t[0], so an identity table returns the move unchanged.
		float[] d = {move[1], -move[0], -move[1], move[0]};
		return new float[]{d[t[3]], d[t[0]]};
	}

	/** A rectangle from the frame of [t] back to physical space, with width and height swapped. */
	static Rect physical(Rect r, Rect cb, int[] t) {
		// The result's x and y are the dist() values for sides inv[3] and inv[0], with no cb.x or
		// cb.y added.
		var inv = inverse(t);
		return new Rect(dist(r, cb, inv[3]), dist(r, cb, inv[0]), r.h(), r.w());
	}

	/** Values carried into the frame of the side table [t], with width and height swapped. */
	static Values logical(Values v, Rect cb, int[] t) {
		// Frame side i takes the inset, margin and auto-margin flag of physical side t[i]. Sizes
		// and their auto flags always trade axes, whatever t holds.
		var o = new Values();
		o.areaMode = v.areaMode;
		float[] pd = {v.area.y(), cb.h() - v.area.r(), cb.w() - v.area.b(), v.area.x()};
		o.area = new Rect(cb.x() + pd[t[3]], cb.y() + pd[t[0]], cb.w() - pd[t[3]] - pd[t[1]],
				cb.h() - pd[t[0]] - pd[t[2]]);
		float[] ins = {v.t, v.r, v.b, v.l};
		o.t = ins[t[0]];
		o.r = ins[t[1]];
		o.b = ins[t[2]];
		o.l = ins[t[3]];
		for (var i = 0; i < 4; i++) {
			o.m[i] = v.m[t[i]];
			o.autoM[i] = v.autoM[t[i]];
		}
		o.w = v.h;
		o.h = v.w;
		o.autoW = v.autoH;
		o.autoH = v.autoW;
		return o;
	}

	static boolean vertical(Style s) {
		var wm = s.get("writing-mode");
		// Any vertical-* or sideways-* writing mode counts; s.rtl plays no part.
		return wm != null && (wm.startsWith("vertical") || wm.startsWith("sideways"));
	}

	private static Mode modeOf(Attempt at) {
		return at.mode == null ? Mode.HORIZONTAL : at.mode;
	}

	private static float inset(String raw, int side, Rect anchor, Lookup look, Rect cb, Style s, float base,
			Attempt at) {
		// auto, unset, initial and a missing value all leave the inset unset as NaN rather than 0,
		// so axis() can tell them apart from a zero inset.
		if (raw == null || raw.equals("auto") || raw.equals("unset") || raw.equals("initial")) {
			return Float.NaN;
		}
		var text = raw;
		if (raw.contains("anchor")) {
			// The side the inset sits on picks which axis of the anchor the call measures.
			text = substitute(raw, SIDES[side], look, cb, s, at, at.source(side));
			// Null means some call had neither an anchor nor a fallback, which leaves the whole
			// inset unset.
			if (text == null) {
				return Float.NaN;
			}
		}
		// Percentages in the substituted or plain text resolve against base.
		return Length.parse(text, s.fontSize, Style.DEFAULT_FONT_SIZE, s.units()).resolve(base);
	}

	/**
	 * The size text an attempt lays out with: an overridden size under the name of the axis it lands on, else, when the tactics swap the sizes, the base style's
	 * other size, else [raw].
	 */
	private static String sizeText(String raw, boolean horizontal, Style s, Attempt at) {
		// fromCode tells whether this axis is fed by the width. With one flip-start, the
		// horizontal axis reads the fallback's or style's height, and the vertical axis the width.
		var fromCode = horizontal != at.swapsSizes();
		var over = at.over.get(fromCode ? "width" : "height");
		if (over != null) {
			return over;
		}
		// With no swap and no override, the caller's text is used unchanged.
		return at.swapsSizes() ? s.get(fromCode ? "width" : "height") : raw;
	}

	/** Whether a swapped size is auto; an unswapped one never counts here. */
	private static boolean swappedAuto(Style s, boolean horizontal, Attempt at) {
		// Unswapped auto sizes are left to the caller, so only the swapped case reports here.
		if (!at.swapsSizes()) {
			return false;
		}
		var text = sizeText(null, horizontal, s, at);
		// A missing, blank or "auto" source size counts as auto.
		return text == null || text.isBlank() || text.equals("auto");
	}

	private static float size(String raw, boolean horizontal, Rect anchor, Lookup look, Rect cb, Style s, float base,
			Attempt at) {
		// An overridden or swapped size without anchor-size() is a plain length.
		var over = at.over.get(horizontal != at.swapsSizes() ? "width" : "height");
		raw = sizeText(raw, horizontal, s, at);
		// An override or a swap without anchor-size() gives a plain length resolved against base;
		// an auto length becomes NaN.
		if (raw != null && (over != null || at.swapsSizes()) && !raw.contains("anchor-size") && !raw.isBlank()) {
			var ln = Length.parse(raw, s.fontSize, Style.DEFAULT_FONT_SIZE, s.units());
			return ln.isAuto() ? Float.NaN : ln.resolve(base);
		}
		// Anything else is only resolved here when it contains anchor-size().
		if (raw == null || !raw.contains("anchor-size")) {
			return Float.NaN;
		}
		// Passing -1 makes substitute() turn keywords for a swap instead of walking them through
		// the sides.
		var text = substitute(raw, horizontal ? "width" : "height", look, cb, s, at, -1);
		if (text == null) {
			return Float.NaN;
		}
		return Length.parse(text, s.fontSize, Style.DEFAULT_FONT_SIZE, s.units()).resolve(base);
	}

	/// An `anchor()` or `anchor-size()` call: group 1 is the function name, group 2 its arguments (one nesting level).
	private static final Pattern CALL = Pattern.compile("(anchor-size|anchor)\\(((?:[^()]|\\([^()]*\\))*)\\)");

	/// Replace every anchor call in [raw] with a pixel length, or null when a call has neither an anchor nor a fallback.
	/// [from] is the side the property is read from, or -1 for sizes.
	private static String substitute(String raw, String prop, Lookup look, Rect cb, Style s, Attempt at, int from) {
		var m = CALL.matcher(raw);
		var out = new StringBuilder();
		// Each match is replaced in place, so text around the calls, such as a calc() wrapper,
		// survives. With prop top, an anchor whose bottom is at 60 and a cb at y 0,
		// "calc(anchor(bottom) + 4px)" becomes "calc(60.0px + 4px)".
		while (m.find()) {
			var args = top(m.group(2), ',');
			// The first argument is an optional `--name` and a side or size keyword.
			String name = null;
			String key = null;
			// When several keywords appear the last one wins; name stays null to ask for the
			// default anchor.
			for (var w : CssWords.splitSpaces(args.get(0).trim())) {
				if (w.startsWith("--")) {
					name = w;
				} else {
					// The keyword follows the tactics: through the side for insets, turned for swapped sizes.
					key = from >= 0 ? at.key(w, from)
							: at.swapsSizes() ? turned(w, modeOf(at)) : w;
				}
			}
			var a = look == null ? null : look.find(name);
			String px = null;
			if (a != null && key != null) {
				// anchor() measures an edge against the property's side, and anchor-size() reads
				// the anchor's width or height; either gives null when the keyword does not fit.
				px = m.group(1).equals("anchor") ? edge(key, prop, a, cb, s, modeOf(at)) : length(key, a);
			}
			// No usable anchor: the second argument is the fallback.
			if (px == null) {
				// Without a fallback, one unresolvable call voids the whole text.
				if (args.size() < 2) {
					return null;
				}
				px = args.get(1).trim();
				// A fallback may hold anchor calls of its own; they resolve recursively with the
				// same side and tactics.
				if (px.contains("anchor")) {
					px = substitute(px, prop, look, cb, s, at, from);
					if (px == null) {
						return null;
					}
				}
			}
			// quoteReplacement keeps any $ or \ in the replacement literal.
			m.appendReplacement(out, Matcher.quoteReplacement(px));
		}
		m.appendTail(out);
		return out.toString();
	}

	/// A side or size keyword after a `flip-start`: sides move as [Mode.start] says, width/height and block/inline trade places.
	private static String turned(String key, Mode m) {
		// In HORIZONTAL, for example, "top" becomes "left" and "bottom" becomes "right". Side
		// words always come back as physical sides, and other words such as center or percentages
		// pass through.
		return switch (key) {
			//@formatter:off
			case "top" ->    SIDES[m.start(0)];
			case "right" ->  SIDES[m.start(1)];
			case "bottom" -> SIDES[m.start(2)];
			case "left" ->   SIDES[m.start(3)];
			case "width" ->  "height";
			case "height" -> "width";
			case "inline", "self-inline" -> "block";
			case "block", "self-block" -> "inline";
			//@formatter:on
			default -> key;
		};
	}

	/** A size keyword as the anchor's pixel width or height, or null when it is not a size. */
	private static String length(String key, Rect a) {
		return switch (key) {
			// An anchor 80 wide gives "80.0px" for width. The logical keywords are read physically
			// here: inline as width, block as height.
			case "width", "inline", "self-inline" -> a.w() + "px";
			case "height", "block", "self-block" -> a.h() + "px";
			default -> null;
		};
	}

	/** Mirror a side keyword or percentage about its axis; {@code inside}, {@code outside} and {@code center} stay. */
	private static String mirrored(String key) {
		return switch (key) {
			case "top" -> "bottom";
			case "bottom" -> "top";
			case "left" -> "right";
			case "right" -> "left";
			case "start" -> "end";
			case "end" -> "start";
			case "self-start" -> "self-end";
			case "self-end" -> "self-start";
			case "inside", "outside", "center" -> key;
			default -> {
				if (key.contains("(")) {
					// For example, "calc(10px)" becomes "calc(100% - (10px))"; any other function
					// text is wrapped in parentheses first.
					var c = key.startsWith("calc(") ? key.substring(4) : "(" + key + ")";
					yield "calc(100% - " + c + ")";
				}
				// A plain percentage flips about 50%, so "30%" becomes "70.0%"; words that do not
				// parse come back unchanged.
				var pct = key.endsWith("%") ? Numbers.floatOrNull(key.substring(0, key.length() - 1)) : null;
				yield pct == null
						? key
						: 100f - pct + "%";
			}
		};
	}

	/**
	 * Whether flow-relative {@code start} lies on the low side (top or left) of the given axis under this writing mode.
	 */
	private static boolean startLow(Mode m, boolean horizontal) {
		// Uses inline-start when the inline axis is the asked axis, else block-start. For
		// vertical-rl Mode(1, 0) on the horizontal axis this is block-start, the right side, so
		// start lies on the high side.
		var side = m.is % 2 == 1 == horizontal
				? m.is
				: m.bs;
		return side == 0 || side == 3;
	}

	/** The offset of an anchor edge from the containing block's side the property names. Null when the keyword does not fit that axis. */
	private static String edge(String key, String prop, Rect a, Rect cb, Style s, Mode cbMode) {
		// Only the four inset properties accept anchor(); width and height get null here.
		var horizontal = prop.equals("left") || prop.equals("right");
		var vertical = prop.equals("top") || prop.equals("bottom");
		if (!horizontal && !vertical) {
			return null;
		}
		// `inside` names the anchor's edge on the property's own side, `outside` the opposite one.
		if (key.equals("inside") || key.equals("outside")) {
			var opp = switch (prop) {
				case "top" -> "bottom";
				case "bottom" -> "top";
				case "left" -> "right";
				default -> "left";
			};
			// On prop left, for example, inside means the anchor's left edge and outside its right
			// edge.
			key = key.equals("inside") ? prop : opp;
		}
		// lo and hi are the anchor's low and high edges on the property's axis.
		var lo = horizontal ? a.x() : a.y();
		var hi = horizontal ? a.r() : a.b();
		// `start`/`end` follow the containing block's writing mode, the `self-` forms the box's own.
		float at;
		//@formatter:off
		switch (key) {
			// Physical keywords must match the property's axis; "top" on a left inset gives null,
			// so the call's fallback applies.
			case "left" -> {if (!horizontal) {return null;} at = lo;}
			case "right" -> {if (!horizontal) {return null;} at = hi;}
			case "top" -> {if (!vertical) {return null;} at = lo;}
			case "bottom" -> {if (!vertical) {return null;} at = hi;}
			case "start", "self-start" -> at = startLow(key.equals("start") ? cbMode : Mode.of(s), horizontal) ? lo : hi;
			case "end", "self-end" -> at = startLow(key.equals("end") ? cbMode : Mode.of(s), horizontal) ? hi : lo;
			case "center" -> at = (lo + hi) / 2f;
			default -> {
				// A percentage or calc() is of the anchor's length on this axis, from its low edge.
				var off = percentage(key, hi - lo, s);
				if (Float.isNaN(off)) {
					return null;
				}
				at = lo + off;
			}
		}
		//@formatter:on
		var far = prop.equals("right") || prop.equals("bottom");
		var origin = horizontal ? far ? cb.r() : cb.x() : far ? cb.b() : cb.y();
		return (far ? origin - at : at - origin) + "px";
	}

	// A percentage or calc() keyword resolved against [length]; NaN for anything else.
	private static float percentage(String key, float length, Style s) {
		// For example, "25%" of an anchor 80 long gives 20; text with parentheses is left to the
		// calc() branch.
		if (key.endsWith("%") && !key.contains("(")) {
			var pct = Numbers.floatOrNull(key.substring(0, key.length() - 1));
			return pct == null
					? Float.NaN
					: length * pct / 100f;
		}
		// Other functions and plain words give NaN, which edge() turns into null.
		if (!key.startsWith("calc(")) {
			return Float.NaN;
		}
		return Length.parse(key, s.fontSize, Style.DEFAULT_FONT_SIZE, s.units()).resolve(length);
	}

	/**
	 * The rectangle an attempt's {@code position-area} picks from the 3x3 grid the anchor cuts out of the containing block, or null when the value is invalid. A
	 * missing axis spans all tracks; the attempt's tactics then mirror or swap the spans.
	 */
	static Rect area(String text, Rect a, Rect cb, Attempt at, Mode self) {
		var cbm = modeOf(at);
		// At most two words are allowed; more makes the value invalid.
		var words = CssWords.splitSpaces(text.trim());
		if (words.length > 2) {
			return null;
		}
		int[] row = null;
		int[] col = null;
		var neutral = new ArrayList<String>();
		for (var w : words) {
			// A `self-` keyword resolves against the box's own writing mode; the prefix is stripped for the table lookups.
			var own = w.startsWith("self-") || w.startsWith("span-self-");
			var m = own ? self : cbm;
			// replace strips every "self-", so "span-self-start" becomes "span-start".
			var k = w.replace("self-", "");
			var r = rowOf(k, m);
			var c = colOf(k, m);
			// Two words for the same axis, such as "top bottom", make the value invalid.
			if (r != null) {
				if (row != null) {
					return null;
				}
				row = r;
			} else if (c != null) {
				if (col != null) {
					return null;
				}
				col = c;
			} else if (k.equals("center") || k.equals("span-all")
					|| CssWords.in(k.startsWith("span-") ? k.substring(5) : k, "start", "end")) {
				neutral.add(w);
			} else {
				return null;
			}
		}
		// A lone neutral word applies to both axes, so "center" alone picks the middle track in
		// rows and columns.
		if (words.length == 1 && neutral.size() == 1) {
			var n = neutral.get(0);
			var m = n.contains("self-") ? self : cbm;
			var blk = track(n, m, true);
			var inl = track(n, m, false);
			row = m.blockVertical() ? blk : inl;
			col = m.blockVertical() ? inl : blk;
		} else if (neutral.size() == 2) {
			var b = neutral.get(0);
			var i = neutral.get(1);
			var mb = b.contains("self-") ? self : cbm;
			var mi = i.contains("self-") ? self : cbm;
			var blk = track(b, mb, true);
			var inl = track(i, mi, false);
			row = mb.blockVertical() ? blk : inl;
			col = mb.blockVertical() ? inl : blk;
		} else if (neutral.size() == 1) {
			var n = neutral.get(0);
			var m = n.contains("self-") ? self : cbm;
			if (row == null) {
				row = track(n, m, m.blockVertical());
			} else {
				col = track(n, m, !m.blockVertical());
			}
		}
		// An axis with no word spans all three tracks.
		if (row == null) {
			row = new int[]{0, 2};
		}
		if (col == null) {
			col = new int[]{0, 2};
		}
		// Tactics apply to the spans in order: BLOCK and INLINE mirror whichever of rows or
		// columns their axis runs along, X mirrors columns and Y mirrors rows.
		for (var t : at.tactics()) {
			var r = row;
			var c = col;
			switch (t) {
				case BLOCK -> {
					if (cbm.blockVertical()) {
						row = mirroredSpan(r);
					} else {
						col = mirroredSpan(c);
					}
				}
				case INLINE -> {
					if (cbm.inlineVertical()) {
						row = mirroredSpan(r);
					} else {
						col = mirroredSpan(c);
					}
				}
				case X -> col = mirroredSpan(c);
				case Y -> row = mirroredSpan(r);
				case START -> {
					// rows and columns trade places, mirrored when start does not map top to left
					var rev = cbm.start(0) == 1;
					row = rev
							? mirroredSpan(c)
							: c;
					col = rev
							? mirroredSpan(r)
							: r;
				}
			}
		}
		// Track index 0/1/2 is before the anchor / the anchor / after the anchor.
		var x0 = col[0] == 0
				? cb.x()
				: col[0] == 1
						? a.x()
						: a.r();
		var x1 = col[1] == 0
				? a.x()
				: col[1] == 1
						? a.r()
						: cb.r();
		var y0 = row[0] == 0
				? cb.y()
				: row[0] == 1
						? a.y()
						: a.b();
		var y1 = row[1] == 0
				? a.y()
				: row[1] == 1
						? a.b()
						: cb.b();
		// For "top span-right" in HORIZONTAL, with an anchor at x 100..200, y 50..80 and a cb of
		// 0..400 by 0..300: row {0,0} gives y 0 to 50 and col {1,2} gives x 100 to 400, so
		// Rect(100, 0, 300, 50). A negative extent, from an anchor sticking out of cb, clamps to
		// 0.
		return new Rect(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
	}

	/** Mirror a span about its axis. */
	private static int[] mirroredSpan(int[] span) {
		// For example, {0,1} becomes {1,2}, while {1,1} stays.
		return new int[]{2 - span[1], 2 - span[0]};
	}

	/** A start/end/center/span-all keyword as {first, last} track, or null. [high] mirrors the directional ones for an axis that starts on the high side. */
	private static int[] span(String w, boolean high) {
		// When high is set, start becomes {2,2} and span-start becomes {1,2}.
		var r = switch (w) {
			//@formatter:off
			case "start", "span-start" ->  w.startsWith("span") ? new int[]{0, 1} : new int[]{0, 0};
			case "end", "span-end" -> w.startsWith("span") ? new int[]{1, 2} : new int[]{2, 2};
			case "center" -> new int[]{1, 1};
			case "span-all" -> new int[]{0, 2};
			//@formatter:on
			default -> null;
		};
		if (r == null || !high || w.equals("center") || w.equals("span-all")) {
			return r;
		}
		return new int[]{2 - r[1], 2 - r[0]};
	}

	/** The row (vertical) span a keyword names in mode [m], or null when it does not name a row. */
	private static int[] rowOf(String w, Mode m) {
		return switch (w) {
			//@formatter:off
			case "top" ->  new int[]{0, 0};
			case "bottom" -> new int[]{2, 2};
			case "span-top" ->    new int[]{0, 1};
			case "span-bottom" -> new int[]{1, 2};
			case "span-y" ->      new int[]{0, 2};
			// y-start and y-end use whichever of block-start and inline-start is vertical; that
			// axis starts high when the side is bottom (2).
			case "y-start", "y-end", "span-y-start", "span-y-end" -> span(w.replace("y-", ""), (m.blockVertical() ? m.bs : m.is) == 2);
			// block and inline keywords only name rows when their axis is vertical; otherwise
			// colOf() takes them.
			case "block-start", "block-end", "span-block-start", "span-block-end" -> m.blockVertical() ? span(w.replace("block-", ""), m.bs == 2) : null;
			case "inline-start", "inline-end", "span-inline-start", "span-inline-end" -> m.inlineVertical() ? span(w.replace("inline-", ""), m.is == 2) : null;
			case "span-block" ->  m.blockVertical() ? new int[]{0, 2} : null;
			case "span-inline" -> m.inlineVertical() ? new int[]{0, 2} : null;
			default -> null;
			//@formatter:on
		};
	}

	/** The column (horizontal) span a keyword names in mode [m], or null when it does not name a column. */
	private static int[] colOf(String w, Mode m) {
		return switch (w) {
			//@formatter:off
			case "left" ->  new int[]{0, 0};
			case "right" -> new int[]{2, 2};
			case "span-left" ->  new int[]{0, 1};
			case "span-right" -> new int[]{1, 2};
			case "span-x" ->     new int[]{0, 2};
			// x- keywords use whichever start side is horizontal, and start high when that side is
			// right (1).
			case "x-start", "x-end", "span-x-start", "span-x-end" -> span(w.replace("x-", ""), (m.blockVertical() ? m.is : m.bs) == 1);
			case "block-start", "block-end", "span-block-start", "span-block-end" -> !m.blockVertical() ? span(w.replace("block-", ""), m.bs == 1) : null;
			case "inline-start", "inline-end", "span-inline-start", "span-inline-end" -> !m.inlineVertical() ? span(w.replace("inline-", ""), m.is == 1) : null;
			case "span-block" ->  !m.blockVertical() ? new int[]{0, 2} : null;
			case "span-inline" -> !m.inlineVertical() ? new int[]{0, 2} : null;
			default -> null;
			//@formatter:on
		};
	}

	/** The track a flow-relative keyword takes on the block or inline axis. */
	private static int[] track(String w, Mode m, boolean block) {
		// An axis starts high when its start side is right or bottom. In rtl horizontal mode, for
		// example, is is 1, so an inline start becomes {2,2}.
		var side = block ? m.bs : m.is;
		return span(w.replace("self-", ""), side == 1 || side == 2);
	}

	/** Place one axis: the start coordinate of the box given its area [a0, a1], insets, size, margins, the anchor's extent and the alignment. */
	static float axis(float a0, float a1, float lo, float hi, float size, float m0, float m1,
			boolean auto0, boolean auto1, boolean areaMode, float an0, float an1, float stat, int align) {
		// Zone mode needs both insets set or both unset; with exactly one set, the plain inset
		// rules below apply even inside a position-area.
		if (areaMode && Float.isNaN(lo) == Float.isNaN(hi)) {
			// The area is a zone: pull its edges in by the insets and align the margin box inside it.
			var b0 = a0 + (Float.isNaN(lo) ? 0 : lo);
			var b1 = a1 - (Float.isNaN(hi) ? 0 : hi);
			// align 1 centres the margin box in the shrunk zone, 2 puts it at the near edge and 3
			// at the far edge, as alignOf() encodes them.
			if (align == 1) {
				return b0 + (b1 - b0 - size - m0 - m1) / 2f + m0;
			}
			if (align == 2) {
				return b0 + m0;
			}
			if (align == 3) {
				return b1 - m1 - size;
			}
			// No explicit alignment: a zone before the anchor aligns to its far edge, one after the anchor to its near edge.
			if (a1 <= an0 + 0.5f) {
				return b1 - m1 - size;
			}
			if (a0 >= an1 - 0.5f) {
				return b0 + m0;
			}
			// A zone reaching out on one side only aligns toward the anchor.
			if (a0 < an0 - 0.5f && a1 <= an1 + 0.5f) {
				return b1 - m1 - size;
			}
			if (a1 > an1 + 0.5f && a0 >= an0 - 0.5f) {
				return b0 + m0;
			}
			var full = size + m0 + m1;
			// Otherwise the box centres on the anchor, kept inside the zone.
			if (Float.isNaN(lo) && Float.isNaN(hi) && Math.abs(a0 - an0) < 0.5f && Math.abs(a1 - an1) < 0.5f) {
				return (an0 + an1 - full) / 2f + m0;
			}
			// Otherwise the centred position is clamped into [b0, b1 - full]; max() applies last,
			// so a box larger than the zone pins to b0.
			return Math.max(b0, Math.min((an0 + an1 - full) / 2f, b1 - full)) + m0;
		}
		// With neither inset set, the box stays at its static position stat.
		if (Float.isNaN(lo) && Float.isNaN(hi)) {
			return stat + m0;
		}
		if (Float.isNaN(lo)) {
			return a1 - hi - m1 - size;
		}
		if (Float.isNaN(hi)) {
			return a0 + lo + m0;
		}
		// With both insets set, free is what remains after insets, size and margins. For an area
		// 0..300, insets 10 and 20, size 100 and no margins, free is 170, and with both margins
		// auto the box starts at 10 + 85 = 95.
		var free = a1 - a0 - lo - hi - size - m0 - m1;
		if (auto0 && auto1) {
			return a0 + lo + free / 2f + m0;
		}
		// Only an auto start margin takes all the free space; an auto end margin on its own places
		// the box as if no margin were auto.
		return auto0 ? a0 + lo + free + m0 : a0 + lo + m0;
	}

	/**
	 * How an anchored box aligns along one axis: {@code 0} none, {@code 1} centre, {@code 2} near, {@code 3} far.
	 */
	static int alignOf(Align v, Box c, Box kid, boolean inline) {
		// SelfAlign decides: start forms ask far(false, ...), end forms ask far(true, ...), and a
		// true answer maps to 3.
		return switch (SelfAlign.resolve(v.pos, c, kid, inline)) {
			case CENTER -> 1;
			case START, FLEX_START -> SelfAlign.far(false, c, inline) ? 3 : 2;
			case END, FLEX_END -> SelfAlign.far(true, c, inline) ? 3 : 2;
			default -> 0;
		};
	}

	/**
	 * The room left inside the attempt's area once the set insets are taken off, as {width, height}. NaN insets count as 0.
	 */
	static float[] room(Values v) {
		// For example, an area 200 wide with left 30 and right unset leaves 170; negative room
		// clamps to 0.
		var w = v.area.w()
				- (Float.isNaN(v.l) ? 0 : v.l)
				- (Float.isNaN(v.r) ? 0 : v.r);
		var h = v.area.h()
				- (Float.isNaN(v.t) ? 0 : v.t)
				- (Float.isNaN(v.b) ? 0 : v.b);
		return new float[]{Math.max(0, w), Math.max(0, h)};
	}

	/**
	 * The attempts in {@code position-try-order} order: the {@code most-*} values rank them by the room they give, {@code normal} and unknown values keep the
	 * declared order. Ties keep the declared order.
	 */
	static List<Attempt> ordered(Style s, boolean vertical, List<Attempt> list, Function<Attempt, Values> resolve) {
		var order = s.get("position-try-order");
		// With no usable order value, or fewer than two attempts, the same list instance comes
		// back unsorted.
		if (order == null || order.isBlank() || order.equals("normal") || list.size() < 2) {
			return list;
		}
		// a vertical writing mode turns the axes: most-inline-size ranks by height
		var widthWanted = order.equals("most-width") || order.equals(vertical ? "most-block-size" : "most-inline-size");
		var heightWanted = order.equals("most-height") || order.equals(vertical ? "most-inline-size" : "most-block-size");
		if (!widthWanted && !heightWanted) {
			return list;
		}
		var out = new ArrayList<>(list);
		// Keyed by identity, so attempts that are equal records each keep their own entry; resolve
		// runs once per attempt.
		var size = new IdentityHashMap<Attempt, Float>();
		for (var a : list) {
			var v = resolve.apply(a);
			var fit = room(v);
			var rm = widthWanted
					? fit[0]
					: fit[1];
			size.put(a, rm);
		}
		// Sorts by descending room; List.sort is stable, so attempts with equal room keep their
		// declared order.
		out.sort((x, y) -> Float.compare(size.get(y), size.get(x)));
		return out;
	}

	static boolean fits(Rect box, Rect cb) {
		// Each edge may overshoot cb by up to 0.5 to absorb rounding.
		return box.x() >= cb.x() - 0.5f && box.y() >= cb.y() - 0.5f
				&& box.r() <= cb.r() + 0.5f && box.b() <= cb.b() + 0.5f;
	}

	/** The side order the insets run in (top, right, bottom, left). */
	private static final String[] SIDES = {"top", "right", "bottom", "left"};

	/** Split [s] at [sep] where it is not inside parentheses. */
	static List<String> top(String s, char sep) {
		// For example, top("a(b,c),d", ',') gives ["a(b,c)", "d"]. Pieces are not trimmed, and an
		// empty string gives one empty piece.
		var out = new ArrayList<String>();
		var depth = 0;
		var from = 0;
		for (var i = 0; i < s.length(); i++) {
			var c = s.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == sep && depth == 0) {
				out.add(s.substring(from, i));
				from = i + 1;
			}
		}
		out.add(s.substring(from));
		return out;
	}
}
