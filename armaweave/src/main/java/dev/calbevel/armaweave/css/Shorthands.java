package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Shorthand decomposition: one function per shorthand, each filling its
 * longhands.
 */
public final class Shorthands {

	// -- sides and logical mappings -------------------------------------------------

	private static final String[] SIDES = { "top", "right", "bottom", "left" };

	static final Map<String, List<String>> LOGICAL = new LinkedHashMap<>();
	static final Map<String, List<String>> LOGICAL_BORDERS = new LinkedHashMap<>();
	static final Map<String, String> LOGICAL_SINGLE = new LinkedHashMap<>();
	public static final String LOGICAL_MARK = "\u0001";

    static {
		// {inline,block}[-{start,end}] -> the two sides along the axis
		String[][] families = {
			{ "margin", "", "margin-%s" },
			{ "padding", "", "padding-%s" },
			{ "inset", "", "%s" },
			{ "border", "-width", "border-%s-width" },
			{ "border", "-color", "border-%s-color" },
			{ "border", "-style", "border-%s-style" },
			{ "scroll-margin", "", "scroll-margin-%s" },
			{ "scroll-padding", "", "scroll-padding-%s" },
		};
		for (String[] f : families) {
			for (String axis : new String[] { "inline", "block" }) {
				String lo = axis.equals("inline") ? "left" : "top";
				String hi = axis.equals("inline") ? "right" : "bottom";
				LOGICAL.put(f[0] + "-" + axis + f[1], List.of(String.format(f[2], lo), String.format(f[2], hi)));
				LOGICAL.put(f[0] + "-" + axis + "-start" + f[1], List.of(String.format(f[2], lo)));
				LOGICAL.put(f[0] + "-" + axis + "-end" + f[1], List.of(String.format(f[2], hi)));
			}
		}
		LOGICAL_BORDERS.put("border-inline", List.of("left", "right"));
		LOGICAL_BORDERS.put("border-block", List.of("top", "bottom"));
		LOGICAL_BORDERS.put("border-inline-start", List.of("left"));
		LOGICAL_BORDERS.put("border-inline-end", List.of("right"));
		LOGICAL_BORDERS.put("border-block-start", List.of("top"));
		LOGICAL_BORDERS.put("border-block-end", List.of("bottom"));
		for (String m : new String[] { "", "min-", "max-" }) {
			LOGICAL_SINGLE.put(m + "inline-size", m + "width");
			LOGICAL_SINGLE.put(m + "block-size", m + "height");
		}
		LOGICAL_SINGLE.put("overflow-inline", "overflow-x");
		LOGICAL_SINGLE.put("overflow-block", "overflow-y");
		LOGICAL_SINGLE.put("border-start-start-radius", "border-top-left-radius");
		LOGICAL_SINGLE.put("border-start-end-radius", "border-top-right-radius");
		LOGICAL_SINGLE.put("border-end-start-radius", "border-bottom-left-radius");
		LOGICAL_SINGLE.put("border-end-end-radius", "border-bottom-right-radius");
		LOGICAL_SINGLE.put("corner-start-start-shape", "corner-top-left-shape");
		LOGICAL_SINGLE.put("corner-start-end-shape", "corner-top-right-shape");
		LOGICAL_SINGLE.put("corner-end-start-shape", "corner-bottom-left-shape");
		LOGICAL_SINGLE.put("corner-end-end-shape", "corner-bottom-right-shape");
	}

	private Shorthands() {}

	/** Whether the property is a logical one along the inline axis. */
	static boolean inlineLogical(String prop) {
		return prop.contains("-inline") && !prop.endsWith("inline-size")
			|| prop.startsWith("border-start-") || prop.startsWith("border-end-");
	}

	private static boolean logicalCorner(String prop) {
		return (prop.startsWith("corner-") || prop.endsWith("-radius"))
			&& (prop.contains("-block-") || prop.startsWith("corner-start-") || prop.startsWith("corner-end-"));
	}

	static boolean logicalProp(String prop) {
		return LOGICAL.containsKey(prop) || LOGICAL_BORDERS.containsKey(prop)
			|| LOGICAL_SINGLE.containsKey(prop) || inlineLogical(prop) || logicalCorner(prop);
	}

	/** The physical longhand of a key for the writing mode: sides turn with the
	 *  axes, and widths and heights swap. {@code mode}: 0 = horizontal-tb,
	 *  1 = vertical-rl, 2 = vertical-lr, 3 = sideways-rl, 4 = sideways-lr. */
	static String physical(String key, byte mode, boolean rtl) {
		if (mode == 0)
			return rtl ? flipInline(key) : key;
		String is = mode == 4 != rtl ? "bottom" : "top"; // inline-start
		String ie = is.equals("top") ? "bottom" : "top"; // inline-end
		String bs = mode != 2 && mode != 4 ? "right" : "left"; // block-start
		String be = bs.equals("left") ? "right" : "left"; // block-end
		String[] p = CssWords.splitChar(key, '-').toArray(new String[0]);
		if ((key.endsWith("-radius") || key.endsWith("-shape")) && p.length == 4) { // border- and corner- corners
			return p[0] + "-" + (p[2].equals("left") ? is : ie) + "-" + (p[1].equals("top") ? bs : be)
				+ "-" + p[3];
		}
		boolean thickness = p.length == 3 && p[0].equals("border") && p[2].equals("width");
		for (int i = 0; i < p.length; i++) {
			if (thickness && i == 2)
				continue; // border-width is not a size -- it stays
			p[i] = switch (p[i]) {
				case "left" -> is;
				case "right" -> ie;
				case "top" -> bs;
				case "bottom" -> be;
				case "width" -> "height";
				case "height" -> "width";
				case "x" -> "y";
				case "y" -> "x";
				default -> p[i];
			};
		}
		return String.join("-", p);
	}

	/** Swapping physical sides in RTL text: -left <-> -right. */
	static String flipInline(String key) {
		if (key.contains("left"))
			return key.replace("left", "right");
		if (key.contains("right"))
			return key.replace("right", "left");
		return key;
	}

	static List<String> logicalParts(String name) {
		List<String> out = new ArrayList<>();
		List<String> sides = LOGICAL_BORDERS.get(name);
		if (sides != null) {
			List<String> pairs = sides.size() == 1
				? List.of(name) : List.of(name + "-start", name + "-end");
			for (String part : pairs)
				for (String kind : new String[] { "width", "style", "color" })
					out.add(part + "-" + kind);
		} else if (LOGICAL.containsKey(name) && LOGICAL.get(name).size() == 2) {
			out.add(name.replace("-inline", "-inline-start").replace("-block", "-block-start"));
			out.add(name.replace("-inline", "-inline-end").replace("-block", "-block-end"));
		}
		return out;
	}

	static List<String> logicalLonghands(String name) {
		if (LOGICAL.containsKey(name))
			return LOGICAL.get(name);
		List<String> out = new ArrayList<>();
		for (String side : LOGICAL_BORDERS.get(name)) {
			out.add("border-" + side + "-width");
			out.add("border-" + side + "-style");
			out.add("border-" + side + "-color");
		}
		return out;
	}

	private static void logical(String prop, List<String> parts, Map<String, String> out) {
		List<String> sides = LOGICAL_BORDERS.get(prop);
		if (sides != null) {
			for (String side : sides)
				border("border-" + side, parts, out);
			return;
		}
		List<String> targets = LOGICAL.get(prop);
		if (parts.size() > targets.size())
			throw new IllegalArgumentException("too many values");
		for (int i = 0; i < targets.size(); i++)
			out.put(targets.get(i), parts.get(Math.min(i, parts.size() - 1)));
	}

	/** Index of the first slash outside parentheses, or -1. */
	static int topSlash(String s) {
		int depth = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (c == '/' && depth == 0)
				return i;
		}
		return -1;
	}

	private static String[] splitSlash(String s) {
		List<String> out = new ArrayList<>();
		int from = 0;
		for (int at = topSlash(s); at >= 0; at = topSlash(s.substring(from))) {
			out.add(s.substring(from, from + at));
			from += at + 1;
		}
		out.add(s.substring(from));
		return out.toArray(new String[0]);
	}

	private static void offset(String value, Map<String, String> out) {
		String left = value;
		String anchor = "auto";
		int slash = topSlash(value);
		if (slash >= 0) {
			left = value.substring(0, slash);
			anchor = value.substring(slash + 1).trim();
		}
		String position = "normal", path = "none", distance = "0px", rotate = "auto";
		StringBuilder pos = new StringBuilder();
		StringBuilder rot = new StringBuilder();
		boolean seen = false;
		String dist = null;
		for (String t : Effects.tokens(left.trim().replace(",", " , ").replace(" , ", " "))) {
			String l = t.toLowerCase(Locale.ROOT);
			boolean fn = l.indexOf('(') > 0 && !l.startsWith("calc(") && !l.startsWith("min(")
				&& !l.startsWith("max(") && !l.startsWith("clamp(");
			if (!seen && (l.equals("none") || fn || isBox(l))) {
				seen = true;
				path = path.equals("none") ? t : path + " " + t;
			} else if (seen && isBox(l)) {
				path = path + " " + t; // the sizing box of a shape path
			} else if (!seen) {
				pos.append(pos.length() > 0 ? " " : "").append(t);
			} else if (l.equals("auto") || l.equals("reverse") || isAngle(l)
					|| l.startsWith("calc(") && l.contains("deg")) {
				rot.append(rot.length() > 0 ? " " : "").append(t);
			} else {
				dist = t;
			}
		}
		if (pos.length() > 0)
			position = pos.toString();
		if (dist != null)
			distance = dist;
		if (rot.length() > 0)
			rotate = rot.toString();
		out.put("offset-position", position);
		out.put("offset-path", path);
		out.put("offset-distance", distance);
		out.put("offset-rotate", rotate);
		out.put("offset-anchor", anchor);
	}

	private static void place(String align, String justify, List<String> parts, Map<String, String> out) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < parts.size(); i++) {
			String w = parts.get(i);
			boolean ov = (w.equals("safe") || w.equals("unsafe")) && i + 1 < parts.size();
			boolean bl = (w.equals("first") || w.equals("last")) && i + 1 < parts.size()
				&& parts.get(i + 1).equals("baseline");
			items.add(ov || bl ? w + " " + parts.get(++i) : w);
		}
		if (items.isEmpty() || items.size() > 2)
			throw new IllegalArgumentException("one or two values");
		out.put(align, items.get(0));
		String second = items.get(items.size() - 1);
		boolean baselineCopy = items.size() == 1 && justify.equals("justify-content")
			&& second.endsWith("baseline");
		out.put(justify, baselineCopy ? "start" : second);
	}

	private static String corner(List<String> r, int i) {
		int n = r.size();
		return r.get(n == 1 ? 0 : n == 2 ? i % 2 : n == 3 ? (i == 3 ? 1 : i) : i);
	}

	private static void ruleInset(String prop, String value, Map<String, String> out) {
		String rest = prop.startsWith("column-") ? prop.substring(7)
			: prop.startsWith("row-") ? prop.substring(4) : prop;
		String[] axes = prop.startsWith("column-") ? new String[] { "column" }
			: prop.startsWith("row-") ? new String[] { "row" } : new String[] { "column", "row" };
		String kind = rest.substring("rule-inset".length()); // "", "-start", "-end", "-cap", ...
		List<String> halves = CssWords.splitChar(value, '/');
		if (halves.size() > 2 || halves.size() == 2 && kind.isEmpty())
			throw new IllegalArgumentException("bad rule-inset");
		for (int h = 0; h < halves.size(); h++) {
			List<String> v = words(halves.get(h));
			if (v.isEmpty() || v.size() > 2 || v.contains("overlap-join") && v.size() > 1)
				throw new IllegalArgumentException("bad rule-inset");
			String first = v.get(0), second = v.size() > 1 ? v.get(1) : first;
			for (String ax : axes) {
				String at = ax + "-rule-inset-";
				switch (kind) { // the suffixed forms set only their own longhands
					case "-cap" -> { out.put(at + "cap-start", first); out.put(at + "cap-end", second); }
					case "-junction" -> { out.put(at + "junction-start", first); out.put(at + "junction-end", second); }
					case "-start" -> { out.put(at + "cap-start", first); out.put(at + "junction-start", second); }
					case "-end" -> { out.put(at + "cap-end", first); out.put(at + "junction-end", second); }
					default -> {
						if (halves.size() == 2 && h == 0 || halves.size() == 1) {
							out.put(at + "cap-start", first); out.put(at + "cap-end", second);
						}
						if (halves.size() == 2 && h == 1 || halves.size() == 1) {
							out.put(at + "junction-start", first); out.put(at + "junction-end", second);
						}
					}
				}
			}
		}
	}

	// -- whole shorthands -----------------------------------------------------------

	/** Splits a declaration into its longhands; a property that isn't a
	 *  shorthand is put as it is, or under its physical name. */
	public static void expand(String prop, String value, Map<String, String> out) {
		List<String> parts = words(value);
		if (expandBoxes(prop, value, parts, out)) return;
		if (expandText(prop, value, parts, out)) return;
		if (expandOther(prop, value, parts, out)) return;
		expandRest(prop, value, parts, out);
	}

	private static boolean expandBoxes(String prop, String value, List<String> parts, Map<String, String> out) {
		switch (prop) {
			case "margin", "padding", "scroll-margin", "scroll-padding" -> sides(prop + "-%s", parts, out);
			case "list-style" -> Content.listStyle(value, out);
			case "font-variant" -> fontVariant(value, parts, out);
			case "font-synthesis" -> fontSynthesis(prop, value, parts, out);
			case "overscroll-behavior" -> {
				if (parts.isEmpty() || parts.size() > 2)
					throw new IllegalArgumentException("one or two values");
				out.put("overscroll-behavior-x", parts.get(0));
				out.put("overscroll-behavior-y", parts.get(parts.size() - 1));
			}
			case "inset" -> sides("%s", parts, out);
			case "container" -> {
				int slash = value.indexOf('/');
				out.put("container-name", (slash < 0 ? value : value.substring(0, slash)).trim());
				out.put("container-type", slash < 0 ? "normal" : value.substring(slash + 1).trim());
			}
			case "border-width" -> sides("border-%s-width", parts, out);
			case "border-color" -> sides("border-%s-color", parts, out);
			case "border-style" -> sides("border-%s-style", parts, out);
			case "border" -> { for (String side : SIDES) border("border-" + side, parts, out); }
			case "border-top", "border-right", "border-bottom", "border-left" -> border(prop, parts, out);
			case "background" -> BackgroundShorthand.background(value, out);
			case "mask" -> BackgroundShorthand.mask(value, out);
			case "mask-border" -> BackgroundShorthand.maskBorder(value, out);
			case "position-try" -> positionTry(prop, value, parts, out);
			case "background-position" -> BackgroundShorthand.position(value, out);
			case "border-image" -> BackgroundShorthand.borderImage(value, out);
			case "-webkit-text-stroke" -> textStroke(prop, value, parts, out);
			case "marker" -> {
				if (parts.size() != 1)
					throw new IllegalArgumentException("marker takes one value");
				for (String m : new String[] { "marker-start", "marker-mid", "marker-end" })
					out.put(m, value.trim());
			}
			default -> {
				return false;
			}
		}
		return true;
	}

	private static boolean expandText(String prop, String value, List<String> parts, Map<String, String> out) {
		switch (prop) {
			case "gap" -> {
				out.put("row-gap", parts.get(0));
				out.put("column-gap", parts.size() > 1 ? parts.get(1) : parts.get(0));
			}
			case "contain-intrinsic-size" -> containIntrinsicSize(prop, value, parts, out);
			case "overflow" -> {
				out.put("overflow-x", parts.get(0));
				out.put("overflow-y", parts.size() > 1 ? parts.get(1) : parts.get(0));
			}
			case "flex" -> flex(parts, out);
			case "flex-flow" -> flexFlow(prop, value, parts, out);
			case "font" -> font(value, out);
			case "text-decoration" -> decoration(parts, out);
			case "text-emphasis" -> textEmphasis(prop, value, parts, out);
			case "text-box" -> textBox(prop, value, parts, out);
			case "white-space" -> whiteSpace(prop, value, parts, out);
			case "text-spacing" -> textSpacing(prop, value, parts, out);
			case "text-wrap" -> textWrap(prop, value, parts, out);
			case "place-items" -> place("align-items", "justify-items", parts, out);
			case "place-self" -> place("align-self", "justify-self", parts, out);
			case "place-content" -> place("align-content", "justify-content", parts, out);
			case "offset" -> offset(value, out);
			case "grid-row", "grid-column" -> GridShorthands.lines(prop, value, out);
			case "grid-area" -> GridShorthands.area(value, out);
			default -> {
				return false;
			}
		}
		return true;
	}

	private static boolean expandOther(String prop, String value, List<String> parts, Map<String, String> out) {
		switch (prop) {
			case "grid-template" -> GridShorthands.template(value, out);
			case "grid" -> GridShorthands.grid(value, out);
			case "border-radius" -> borderRadius(prop, value, parts, out);
			case "corner" -> cornerShorthand(prop, value, parts, out);
			case "corner-shape" -> cornerShape(prop, value, parts, out);
			case "corner-top-shape", "corner-right-shape", "corner-bottom-shape", "corner-left-shape",
					"corner-block-start-shape", "corner-block-end-shape",
					"corner-inline-start-shape", "corner-inline-end-shape" -> cornerSide(prop.substring(7, prop.length() - 6), value, out);
			case "border-top-radius", "border-right-radius", "border-bottom-radius", "border-left-radius",
					"border-block-start-radius", "border-block-end-radius",
					"border-inline-start-radius", "border-inline-end-radius" -> borderSideRadius(prop.substring(7, prop.length() - 7), value, out);
			case "corner-top", "corner-right", "corner-bottom", "corner-left",
					"corner-block-start", "corner-block-end", "corner-inline-start", "corner-inline-end" -> cornerSideShorthand(prop.substring(7), value, out);
			case "corner-top-left", "corner-top-right", "corner-bottom-left", "corner-bottom-right",
					"corner-start-start", "corner-start-end", "corner-end-start", "corner-end-end" -> cornerOne(prop.substring(7), value, out);
			case "transition" -> Timing.transition(value, out);
			case "animation" -> Timing.animation(value, out);
			case "animation-range" -> ScrollTimeline.range(value, out);
			default -> {
				return false;
			}
		}
		return true;
	}

	private static boolean expandRest(String prop, String value, List<String> parts, Map<String, String> out) {
		switch (prop) {
			case "scroll-timeline" -> Timing.timelineShorthand("scroll", value, out);
			case "view-timeline" -> Timing.timelineShorthand("view", value, out);
			case "columns" -> columns(prop, value, parts, out);
			case "block-step" -> blockStep(parts, out);
			case "rule-break", "rule-visibility-items" -> { out.put("column-" + prop, value); out.put("row-" + prop, value); }
			case "rule-inset", "column-rule-inset", "row-rule-inset",
					"rule-inset-cap", "column-rule-inset-cap", "row-rule-inset-cap",
					"rule-inset-junction", "column-rule-inset-junction", "row-rule-inset-junction",
					"rule-inset-start", "column-rule-inset-start", "row-rule-inset-start",
					"rule-inset-end", "column-rule-inset-end", "row-rule-inset-end" -> ruleInset(prop, value, out);
			case "rule-inset-cap-start", "rule-inset-cap-end", "rule-inset-junction-start", "rule-inset-junction-end"
					-> { out.put("column-" + prop, value); out.put("row-" + prop, value); }
			case "rule-width", "rule-style", "rule-color" -> { out.put("column-" + prop, value); out.put("row-" + prop, value); }
			case "row-rule" -> { Map<String, String> side = new HashMap<>(); border("row-rule", parts, side); out.putAll(side); }
			case "rule" -> ruleShorthand(prop, value, parts, out);
			case "column-rule" -> { Map<String, String> side = new HashMap<>(); border("column-rule", parts, side); out.putAll(side); }
			case "outline" -> outlineShorthand(prop, value, parts, out);
			default -> {
				if (LOGICAL.containsKey(prop) || LOGICAL_BORDERS.containsKey(prop))
					logical(prop, parts, out);
				else if (LOGICAL_SINGLE.containsKey(prop)) {
					if (parts.size() > 1)
						throw new IllegalArgumentException("too many values");
					out.put(LOGICAL_SINGLE.get(prop), value);
				} else
					out.put(prop, value);
			}
		}
		return true;
	}

	private static void fontSynthesis(String prop, String value, List<String> parts, Map<String, String> out) {
		String[] names = { "weight", "style", "small-caps", "position" };
		Set<String> on = new HashSet<>();
		for (String w : parts) {
			String l = w.toLowerCase();
			if ((l.equals("none") && parts.size() == 1) || (Arrays.asList(names).contains(l) && on.add(l)))
				;
			else throw new IllegalArgumentException("font-synthesis " + w);
		}
		if (parts.isEmpty())
			throw new IllegalArgumentException("no value");
		for (String n : names)
			out.put("font-synthesis-" + n, on.contains(n) ? "auto" : "none");
	}

	private static void positionTry(String prop, String value, List<String> parts, Map<String, String> out) {
		String v = value.trim();
		int space = 0;
		while (space < v.length() && !CssWords.space(v.charAt(space)))
			space++;
		boolean order = space < v.length() &&
			CssWords.in(v.substring(0, space), "normal", "most-width", "most-height", "most-block-size", "most-inline-size");
		out.put("position-try-order", order ? v.substring(0, space) : "normal");
		out.put("position-try-fallbacks", order ? v.substring(space).stripLeading() : value);
	}

	private static void textStroke(String prop, String value, List<String> parts, Map<String, String> out) {
		String w = null, c = null;
		for (String part : parts) {
			if (Colors.valid(part)) {
				if (c != null)
					throw new IllegalArgumentException("two colours");
				c = part;
			} else {
				if (w != null)
					throw new IllegalArgumentException("two widths");
				w = part;
			}
		}
		if (parts.isEmpty())
			throw new IllegalArgumentException("empty");
		out.put("-webkit-text-stroke-width", w == null ? "0" : w);
		out.put("-webkit-text-stroke-color", c == null ? "currentcolor" : c);
	}

	private static void containIntrinsicSize(String prop, String value, List<String> parts, Map<String, String> out) {
		List<String> sizes = new ArrayList<>();
		for (int i = 0; i < parts.size(); i++) {
			if (parts.get(i).equals("auto") && i + 1 < parts.size())
				sizes.add("auto " + parts.get(++i));
			else
				sizes.add(parts.get(i));
		}
		out.put("contain-intrinsic-width", sizes.get(0));
		out.put("contain-intrinsic-height", sizes.size() > 1 ? sizes.get(1) : sizes.get(0));
	}

	private static void flexFlow(String prop, String value, List<String> parts, Map<String, String> out) {
		String dir = "row", wrap = "nowrap";
		if (parts.size() > 2)
			throw new IllegalArgumentException("too many values");
		for (String p : parts) {
			if (CssWords.in(p, "nowrap", "wrap", "wrap-reverse"))
				wrap = p;
			else
				dir = p;
		}
		out.put("flex-direction", dir);
		out.put("flex-wrap", wrap);
	}

	private static void textEmphasis(String prop, String value, List<String> parts, Map<String, String> out) {
		List<String> style = new ArrayList<>();
		String color = "currentcolor";
		for (String part : parts) {
			if (Colors.valid(part))
				color = part;
			else
				style.add(part);
		}
		out.put("text-emphasis-style", style.isEmpty() ? "none" : String.join(" ", style));
		out.put("text-emphasis-color", color);
	}

	private static void textBox(String prop, String value, List<String> parts, Map<String, String> out) {
		String trim = null;
		List<String> edge = new ArrayList<>();
		for (String part : parts) {
			if (part.toLowerCase().startsWith("trim-"))
				trim = part.toLowerCase();
			else
				edge.add(part);
		}
		if (parts.size() == 1 && parts.get(0).equalsIgnoreCase("normal")) {
			trim = "none";
			edge.clear();
		}
		out.put("text-box-trim", trim != null ? trim : (edge.isEmpty() ? "none" : "trim-both"));
		out.put("text-box-edge", edge.isEmpty() ? "auto" : String.join(" ", edge));
	}

	private static void whiteSpace(String prop, String value, List<String> parts, Map<String, String> out) {
		String collapse = null, wrap = null;
		for (String p : parts) {
			switch (p) {
				case "normal" -> {
					collapse = "collapse";
					wrap = "wrap";
				}
				case "pre" -> {
					collapse = "preserve";
					wrap = "nowrap";
				}
				case "nowrap" -> {
					if (parts.size() == 1)
						collapse = "collapse";
					wrap = "nowrap";
				}
				case "pre-wrap" -> {
					collapse = "preserve";
					wrap = "wrap";
				}
				case "pre-line" -> {
					collapse = "preserve-breaks";
					wrap = "wrap";
				}
				case "break-spaces" -> {
					collapse = "break-spaces";
					wrap = "wrap";
				}
				case "wrap" -> {
					wrap = "wrap";
				}
				default -> collapse = p;
			}
		}
		out.put("white-space-collapse", collapse == null ? "collapse" : collapse);
		out.put("text-wrap-mode", wrap == null ? "wrap" : wrap);
	}

	private static void textSpacing(String prop, String value, List<String> parts, Map<String, String> out) {
		String trim = null, auto = null;
		for (String p : parts) {
			switch (p) {
				case "auto" -> {
					auto = "auto";
					trim = "auto";
				}
				case "normal" -> {
					if (trim == null)
						trim = "normal";
					if (auto == null)
						auto = "normal";
				}
				case "none" -> {
					trim = "space-all";
					auto = "no-autospace";
				}
				case "ideograph-alpha", "ideograph-numeric", "punctuation", "insert", "replace", "no-autospace" ->
					auto = auto == null || auto.equals("normal") ? p : auto + " " + p;
				default -> trim = trim == null || trim.equals("normal") ? p : trim + " " + p;
			}
		}
		out.put("text-spacing-trim", trim == null ? "normal" : trim);
		out.put("text-autospace", auto == null ? "normal" : auto);
	}

	private static void textWrap(String prop, String value, List<String> parts, Map<String, String> out) {
		String mode = null, style = null;
		for (String p : parts) {
			if (p.equals("wrap") || p.equals("nowrap"))
				mode = p;
			else
				style = p;
		}
		out.put("text-wrap-mode", mode == null ? "wrap" : mode);
		out.put("text-wrap-style", style == null ? "auto" : style);
	}

	// -- corner and radius shorthands -----------------------------------------------

	private static void borderRadius(String prop, String value, List<String> parts, Map<String, String> out) {
		int slash = topSlash(value);
		List<String> h = words(slash < 0 ? value : value.substring(0, slash));
		List<String> v = slash < 0 ? h : words(value.substring(slash + 1));
		if (h.isEmpty() || v.isEmpty() || h.size() > 4 || v.size() > 4)
			throw new IllegalArgumentException("radii");
		String[] corners = { "top-left", "top-right", "bottom-right", "bottom-left" };
		for (int i = 0; i < 4; i++) {
			String x = corner(h, i), y = corner(v, i);
			out.put("border-" + corners[i] + "-radius", x.equals(y) ? x : x + " " + y);
		}
	}

	private static void cornerShorthand(String prop, String value, List<String> parts, Map<String, String> out) {
		String[] sr = shapesAndRadii(value);
		cornerShape(prop, sr[0], parts, out);
		borderRadius(prop, sr[1], parts, out);
	}

	private static void cornerSideShorthand(String side, String value, Map<String, String> out) {
		String[] sr = shapesAndRadii(value);
		cornerSide(side, sr[0], out);
		borderSideRadius(side, sr[1], out);
	}

	private static void cornerOne(String corner, String value, Map<String, String> out) {
		String[] sr = shapesAndRadii(value);
		String[] segs = splitSlash(sr[1]);
		List<String> h = words(segs[0]), v = segs.length > 1 ? words(segs[1]) : List.of();
		if (words(sr[0]).size() != 1 || segs.length > 2 || h.isEmpty() || h.size() > 2
				|| segs.length == 2 && (h.size() != 1 || v.size() != 1))
			throw new IllegalArgumentException("corner");
		String radius = v.isEmpty() ? String.join(" ", h)
			: h.get(0).equals(v.get(0)) ? h.get(0) : h.get(0) + " " + v.get(0);
		String physical = switch (corner) {
			case "start-start" -> "top-left";
			case "start-end" -> "top-right";
			case "end-start" -> "bottom-left";
			case "end-end" -> "bottom-right";
			default -> corner;
		};
		out.put("corner-" + physical + "-shape", sr[0]);
		out.put("border-" + physical + "-radius", radius);
	}

	/** Splits a corner value into its shape words and its radius words, with
	 *  "round" and "0" standing in for a missing part. */
	private static String[] shapesAndRadii(String value) {
		List<String> words = words(value);
		StringBuilder shapes = new StringBuilder(), radii = new StringBuilder();
		int runs = 0;
		boolean lastShape = false;
		for (int i = 0; i < words.size(); i++) {
			String wd = words.get(i);
			boolean shape = cornerShapeWord(wd);
			if (i == 0 || shape != lastShape)
				runs++;
			lastShape = shape;
			StringBuilder to = shape ? shapes : radii;
			to.append(to.length() > 0 ? " " : "").append(wd);
		}
		if (runs == 0 || runs > 2) // shapes and radii each form one unbroken run
			throw new IllegalArgumentException("corner");
		return new String[] { shapes.length() > 0 ? shapes.toString() : "round",
			radii.length() > 0 ? radii.toString() : "0" };
	}

	private static boolean cornerShapeWord(String wd) {
		String l = wd.toLowerCase(Locale.ROOT);
		return l.equals("round") || l.equals("bevel") || l.equals("scoop") || l.equals("notch")
			|| l.equals("square") || l.equals("squircle") || l.startsWith("superellipse(");
	}

	private static void cornerShape(String prop, String value, List<String> parts, Map<String, String> out) {
		List<String> v = cornerValues(value);
		if (v.isEmpty() || v.size() > 4)
			throw new IllegalArgumentException("corner-shape");
		String[] corners = { "top-left", "top-right", "bottom-right", "bottom-left" };
		for (int i = 0; i < 4; i++)
			out.put("corner-" + corners[i] + "-shape", corner(v, i));
	}

	private static void cornerSide(String side, String value, Map<String, String> out) {
		List<String> v = cornerValues(value);
		if (v.isEmpty() || v.size() > 2)
			throw new IllegalArgumentException("corner side");
		String[] c = sideCorners(side);
		out.put("corner-" + c[0] + "-shape", v.get(0));
		out.put("corner-" + c[1] + "-shape", v.get(v.size() - 1));
	}

	private static void borderSideRadius(String side, String value, Map<String, String> out) {
		String[] segs = splitSlash(value);
		if (segs.length > 2)
			throw new IllegalArgumentException("border side radius");
		List<String> h = words(segs[0]);
		List<String> v = segs.length > 1 ? words(segs[1]) : h;
		if (h.isEmpty() || v.isEmpty() || h.size() > 2 || v.size() > 2)
			throw new IllegalArgumentException("border side radius");
		String[] c = sideCorners(side);
		for (int i = 0; i < 2; i++) {
			String x = h.get(Math.min(i, h.size() - 1)), y = v.get(Math.min(i, v.size() - 1));
			out.put("border-" + c[i] + "-radius", x.equals(y) ? x : x + " " + y);
		}
	}

	private static String[] sideCorners(String side) {
		return switch (side) {
			case "top", "block-start" -> new String[] { "top-left", "top-right" };
			case "bottom", "block-end" -> new String[] { "bottom-left", "bottom-right" };
			case "left", "inline-start" -> new String[] { "top-left", "bottom-left" };
			case "right", "inline-end" -> new String[] { "top-right", "bottom-right" };
			default -> throw new IllegalArgumentException(side);
		};
	}

	/** Which block-step longhand a keyword belongs to; null for a size. */
	static String blockStepPart(String word) {
		return switch (word) {
			case "margin-box", "padding-box", "content-box" -> "block-step-insert";
			case "auto", "center", "start", "end" -> "block-step-align";
			case "up", "down", "nearest" -> "block-step-round";
			default -> null;
		};
	}

	private static void blockStep(List<String> parts, Map<String, String> out) {
		// Any order; <step-size> defaults to none when absent
		Map<String, String> got = new HashMap<>();
		for (String part : parts) {
			String name = blockStepPart(part.toLowerCase(Locale.ROOT));
			if (name == null)
				name = "block-step-size";
			if (got.put(name, part) != null)
				throw new IllegalArgumentException("repeated value");
		}
		out.put("block-step-size", got.getOrDefault("block-step-size", "none"));
		out.put("block-step-insert", got.getOrDefault("block-step-insert", "margin-box"));
		out.put("block-step-align", got.getOrDefault("block-step-align", "auto"));
		out.put("block-step-round", got.getOrDefault("block-step-round", "up"));
	}

	// -- grouped shorthands ----------------------------------------------------------

	private static void columns(String prop, String value, List<String> parts, Map<String, String> out) {
		String colH = "auto";
		if (value.contains("/")) // a slash may abut its value: "auto/2"
			parts = words(value.replace("/", " / "));
		int slash = parts.indexOf("/");
		if (slash >= 0) {
			if (slash != parts.size() - 2 || slash == 0)
				throw new IllegalArgumentException("bad column-height");
			colH = parts.get(slash + 1);
			// negative heights are invalid
			if (colH.startsWith("-"))
				throw new IllegalArgumentException("bad column-height");
			parts = parts.subList(0, slash);
		}
		if (parts.size() > 2)
			throw new IllegalArgumentException("too many values");
		String w = "auto", n = "auto";
		boolean hasW = false, hasN = false;
		for (String part : parts) {
			if (part.equals("auto"))
				continue;
			// a zero number counts as a width, not a count
			boolean num = CssWords.isNumber(part, true) && Double.parseDouble(part) != 0;
			if (num ? hasN : hasW)
				throw new IllegalArgumentException("repeated value");
			if (num) { n = part; hasN = true; } else { w = part; hasW = true; }
		}
		out.put("column-width", w);
		out.put("column-count", n);
		out.put("column-height", colH);
		out.put("column-wrap", "auto");
	}

	private static void outlineShorthand(String prop, String value, List<String> parts, Map<String, String> out) {
		Map<String, String> side = new HashMap<>();
		border("outline", parts, side);
		out.put("outline-width", side.get("outline-width"));
		out.put("outline-style", side.get("outline-style"));
		out.put("outline-color", side.get("outline-color"));
	}

	private static void ruleShorthand(String prop, String value, List<String> parts, Map<String, String> out) {
		Map<String, String> side = new HashMap<>();
		border("column-rule", parts, side);
		border("row-rule", parts, side);
		out.putAll(side);
	}

	/** Splits corner-shape values at whitespace, keeping superellipse(...) whole. */
	private static List<String> cornerValues(String value) {
		List<String> out = new ArrayList<>();
		String v = value.trim();
		for (int i = 0; i < v.length();) {
			if (CssWords.space(v.charAt(i))) { i++; continue; }
			int close = v.startsWith("superellipse(", i) ? v.indexOf(')', i) : -1;
			int end = close >= 0 ? close + 1 : i;
			while (close < 0 && end < v.length() && !CssWords.space(v.charAt(end)))
				end++;
			out.add(v.substring(i, end));
			i = end;
		}
		return out;
	}

	private static void sides(String pattern, List<String> parts, Map<String, String> out) {
		String top = parts.get(0);
		String right = parts.size() > 1 ? parts.get(1) : top;
		String bottom = parts.size() > 2 ? parts.get(2) : top;
		String left = parts.size() > 3 ? parts.get(3) : right;
		out.put(pattern.replace("%s", "top"), top);
		out.put(pattern.replace("%s", "right"), right);
		out.put(pattern.replace("%s", "bottom"), bottom);
		out.put(pattern.replace("%s", "left"), left);
	}

	private static void border(String side, List<String> parts, Map<String, String> out) {
		String width = "3px", style = "none", color = side.equals("outline") ? "auto" : "currentcolor";
		boolean sawW = false, sawS = false, sawC = false;
		for (String part : parts) {
			String p = part.toLowerCase();
			if (BorderStyles.isStyle(p) && !(p.equals("auto") && !side.equals("outline"))) {
				// the keyword "auto" is a style in an outline only
				if (sawS) throw new IllegalArgumentException("two styles in " + side);
				sawS = true;
				style = p;
			} else if (Character.isDigit(p.charAt(0)) || p.startsWith(".") || p.startsWith("+")
					|| p.startsWith("calc(") || p.equals("thin") || p.equals("medium") || p.equals("thick")) {
				if (sawW) throw new IllegalArgumentException("two widths in " + side);
				sawW = true;
				width = part;
			} else {
				if (sawC) throw new IllegalArgumentException("two colours in " + side);
				sawC = true;
				color = part;
			}
		}
		out.put(side + "-width", width);
		out.put(side + "-style", style);
		out.put(side + "-color", color);
	}

	private static void decoration(List<String> parts, Map<String, String> out) {
		List<String> lines = new ArrayList<>();
		String style = "solid", color = "currentcolor", thickness = "auto";
		for (String part : parts) {
			String p = part.toLowerCase();
			if (p.equals("none") || p.equals("underline") || p.equals("overline")
					|| p.equals("line-through") || p.equals("blink"))
				lines.add(p);
			else if (Values.DECOR_STYLES.contains(p))
				style = p;
			else if (p.equals("auto") || p.equals("from-font") || Length.validToken(p))
				thickness = p;
			else if (Colors.valid(part))
				color = part;
			else
				throw new IllegalArgumentException("not a text-decoration part: " + part);
		}
		out.put("text-decoration-line", lines.isEmpty() ? "none" : String.join(" ", lines));
		out.put("text-decoration-style", style);
		out.put("text-decoration-color", color);
		out.put("text-decoration-thickness", thickness);
	}

	private static void flex(List<String> parts, Map<String, String> out) {
		if (parts.size() == 1 && parts.get(0).equals("none")) {
			out.put("flex-grow", "0");
			out.put("flex-shrink", "0");
			out.put("flex-basis", "auto");
			return;
		}
		if (parts.size() > 3)
			throw new IllegalArgumentException("too many values");
		String grow = null, shrink = null, basis = null;
		int factors = 0;
		boolean lastWasFactor = false;
		for (String p : parts) {
			if (isFactor(p) && !(factors == 2 && isZero(p))) {
				if (grow == null)
					grow = p;
				else if (shrink == null && lastWasFactor)
					shrink = p;
				else
					throw new IllegalArgumentException("flex factors must be adjacent, and there are two");
				factors++;
				lastWasFactor = true;
			} else {
				if (basis != null)
					throw new IllegalArgumentException("two flex-basis values");
				basis = p;
				lastWasFactor = false;
			}
		}
		out.put("flex-grow", grow == null ? "1" : grow);
		out.put("flex-shrink", shrink == null ? "1" : shrink);
		out.put("flex-basis", basis == null ? "0%" : basis);
	}

	// -- helpers ---------------------------------------------------------------------

	private static boolean isBox(String l) {
		return CssWords.in(l, "content-box", "padding-box", "border-box", "margin-box",
			"fill-box", "stroke-box", "view-box");
	}

	private static boolean isAngle(String l) {
		int d = l.startsWith("-") ? 1 : 0, i;
		for (i = d; i < l.length() && (l.charAt(i) == '.' || Character.isDigit(l.charAt(i)) && l.charAt(i) < 128); i++)
			;
		return i > d && CssWords.in(l.substring(i), "deg", "grad", "rad", "turn");
	}

	private static boolean isFactor(String s) {
		return CssWords.isNumber(s, true) || Calc.isCalc(s) && Calc.number(s) != null;
	}

	private static boolean isZero(String s) {
		return CssWords.isNumber(s, true) && Double.parseDouble(s) == 0;
	}

	/** Whitespace-split, keeping strings and parenthesised groups whole. */
	static List<String> words(String value) {
		List<String> out = new ArrayList<>();
		int depth = 0;
		StringBuilder word = new StringBuilder();
		char quote = 0;
		boolean escaped = false;
		for (char c : value.toCharArray()) {
			if (quote != 0) { // a string keeps its whitespace; \" and \' do not close it
				word.append(c);
				if (escaped) escaped = false;
				else if (c == '\\') escaped = true;
				else if (c == quote) quote = 0;
			} else if (c == '"' || c == '\'') {
				quote = c;
				word.append(c);
			} else {
				if (c == '(') depth++;
				if (c == ')') depth--;
				if (Character.isWhitespace(c) && depth == 0) {
					if (word.length() > 0) out.add(word.toString());
					word.setLength(0);
				} else {
					word.append(c);
				}
			}
		}
		if (word.length() > 0) out.add(word.toString());
		if (out.isEmpty()) out.add("");
		return out;
	}

	/** Font tokens, slashes carried as their own tokens even when abutting. */
	private static List<String> fontTokens(String value) {
		List<String> out = new ArrayList<>();
		StringBuilder w = new StringBuilder();
		int depth = 0;
		char quote = 0;
		for (char c : value.toCharArray()) {
			if (quote != 0) {
				w.append(c);
				if (c == quote) quote = 0;
			} else {
				if (c == '"' || c == '\'') quote = c;
				if (c == '(') depth++;
				if (c == ')') depth--;
				boolean split = depth == 0 && quote == 0 && (Character.isWhitespace(c) || c == '/');
				if (split) {
					if (w.length() > 0) out.add(w.toString());
					w.setLength(0);
					if (c == '/') out.add("/");
				} else {
					w.append(c);
				}
			}
		}
		if (w.length() > 0) out.add(w.toString());
		return out;
	}

	private static final Set<String> STRETCH = Set.of(
		"ultra-condensed", "extra-condensed", "condensed", "semi-condensed", "semi-expanded",
		"expanded", "extra-expanded", "ultra-expanded");

	private static final Set<String> SYSTEM_FONTS =
		Set.of("caption", "icon", "menu", "message-box", "small-caption", "status-bar");

	private static final List<String> VARIANT_LONGHANDS =
		List.of("font-variant-ligatures", "font-variant-caps",
			"font-variant-alternates", "font-variant-numeric", "font-variant-east-asian",
			"font-variant-position", "font-variant-emoji");

	private static void fontVariantCaps(String variant, Map<String, String> out) {
		for (String l : VARIANT_LONGHANDS) out.put(l, "normal");
		out.put("font-variant-caps", variant);
	}

	private static void fontVariant(String value, List<String> parts, Map<String, String> out) {
		for (String l : VARIANT_LONGHANDS) out.put(l, "normal");
		if (parts.isEmpty()) throw new IllegalArgumentException("no value");
		if (parts.size() == 1 && parts.get(0).equals("normal")) return;
		if (parts.size() == 1 && parts.get(0).equals("none")) {
			out.put("font-variant-ligatures", "none");
			return;
		}
		Map<String, StringBuilder> got = new LinkedHashMap<>();
		for (String w : parts) {
			String l = w.toLowerCase();
			String to = switch (l) {
				case "common-ligatures", "no-common-ligatures", "discretionary-ligatures",
					"no-discretionary-ligatures", "historical-ligatures", "no-historical-ligatures",
					"contextual", "no-contextual" -> "ligatures";
				case "small-caps", "all-small-caps", "petite-caps", "all-petite-caps",
					"unicase", "titling-caps" -> "caps";
				case "lining-nums", "oldstyle-nums", "proportional-nums", "tabular-nums",
					"diagonal-fractions", "stacked-fractions", "ordinal", "slashed-zero" -> "numeric";
				case "jis78", "jis83", "jis90", "jis04", "simplified", "traditional",
					"full-width", "proportional-width", "ruby" -> "east-asian";
				case "sub", "super" -> "position";
				case "text", "emoji", "unicode" -> "emoji";
				case "historical-forms" -> "alternates";
				default -> null;
			};
			if (to == null) throw new IllegalArgumentException("font-variant value " + w);
			got.computeIfAbsent(to, k -> new StringBuilder())
				.append(got.containsKey(to) && got.get(to).length() > 0 ? " " : "").append(l);
		}
		got.forEach((k, v) -> out.put("font-variant-" + k, v.toString()));
	}

	private static void font(String value, Map<String, String> out) {
		List<String> t = fontTokens(value.trim());
		String style = "normal", variant = "normal", weight = "normal",
			stretch = "normal", lh = "normal";
		// system font: just that, nothing more
		if (t.size() == 1 && SYSTEM_FONTS.contains(t.get(0).toLowerCase())) {
			out.put("font-style", style);
			fontVariantCaps(variant, out);
			out.put("font-weight", weight);
			out.put("font-stretch", stretch);
			out.put("font-size", "13px");
			out.put("line-height", lh);
			out.put("font-family", "sans-serif");
			fontResetOnly(out);
			return;
		}
		boolean sStyle = false, sVariant = false, sWeight = false, sStretch = false;
		int normals = 0, i = 0;
		String size = null;
		for (; i < t.size() && size == null; i++) {
			String tok = t.get(i), l = tok.toLowerCase();
			if (l.equals("normal")) {
				if (++normals > 4) throw new IllegalArgumentException("too many values");
			} else if (l.equals("italic") || l.equals("left") || l.equals("right")
					|| l.equals("oblique")) {
				if (sStyle) throw new IllegalArgumentException("style twice");
				sStyle = true; style = l;
				if (l.equals("oblique") && i + 1 < t.size() && !Double.isNaN(Values.degrees(t.get(i + 1).toLowerCase())))
					style = l + " " + t.get(++i).toLowerCase(); // oblique <angle>
			} else if (l.equals("small-caps")) {
				if (sVariant) throw new IllegalArgumentException("variant twice");
				sVariant = true; variant = l;
			} else if (STRETCH.contains(l)) {
				if (sStretch) throw new IllegalArgumentException("stretch twice");
				sStretch = true; stretch = l;
			} else if (l.equals("bold") || l.equals("bolder") || l.equals("lighter")
					|| CssWords.isNumber(l, true) || Calc.isCalc(l) && Calc.number(tok) != null) {
				if (sWeight) throw new IllegalArgumentException("weight twice");
				sWeight = true; weight = l;
			} else {
				size = tok;
			}
		}
		if (size == null) throw new IllegalArgumentException("no font size");
		if (i < t.size() && t.get(i).equals("/")) {
			if (i + 1 >= t.size()) throw new IllegalArgumentException("no line height");
			lh = t.get(i + 1);
			i += 2;
		}
		if (i >= t.size()) throw new IllegalArgumentException("no font family");
		out.put("font-style", style);
		fontVariantCaps(variant, out);
		out.put("font-weight", weight);
		out.put("font-stretch", stretch);
		out.put("font-size", size);
		out.put("line-height", lh);
		out.put("font-family", family(t.subList(i, t.size())));
		fontResetOnly(out);
	}

	/** Longhands the font shorthand resets to their initial values. */
	private static void fontResetOnly(Map<String, String> out) {
		out.put("font-feature-settings", "normal");
		out.put("font-kerning", "auto");
		out.put("font-language-override", "normal");
		out.put("font-optical-sizing", "auto");
		out.put("font-size-adjust", "none");
		out.put("font-variation-settings", "normal");
	}

	private static String family(List<String> tokens) {
		List<String> names = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		for (String tok : tokens) {
			// Commas inside quoted strings are never separators.
			List<String> pieces = new ArrayList<>();
			StringBuilder piece = new StringBuilder();
			for (int c = 0; c < tok.length(); c++) {
				char ch = tok.charAt(c);
				if ((ch == '"' || ch == '\'') && piece.length() == 0) {
					int end = tok.indexOf(ch, c + 1);
					if (end < 0) end = tok.length() - 1;
					piece.append(tok, c, end + 1);
					c = end;
				} else if (ch == ',') {
					pieces.add(piece.toString());
					piece.setLength(0);
					pieces.add(",");
				} else {
					piece.append(ch);
				}
			}
			pieces.add(piece.toString());
			for (String p : pieces) {
				if (p.equals(",")) {
					names.add(cur.toString());
					cur.setLength(0);
				} else if (!p.isEmpty()) {
					cur.append(cur.length() > 0 ? " " : "").append(p);
				}
			}
		}
		names.add(cur.toString());
		for (String n : names) {
			if (n.isEmpty() || Values.GLOBAL.contains(n.toLowerCase()))
				throw new IllegalArgumentException("bad family");
			boolean quoted = n.length() > 1 && (n.charAt(0) == '"' || n.charAt(0) == '\'');
			if (quoted && n.charAt(n.length() - 1) != n.charAt(0))
				throw new IllegalArgumentException("bad family");
		}
		return String.join(", ", names);
	}
}
