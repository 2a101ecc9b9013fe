package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.ImageStore;
import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.Transforms;
import dev.calbevel.armaweave.data.VectorArt;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.image.Svg;
import dev.calbevel.armaweave.image.SvgFonts;
import dev.calbevel.armaweave.image.SvgGeometry;
import dev.calbevel.armaweave.image.SvgPath;
import dev.calbevel.armaweave.text.FontSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.function.Function;

/** Turns inline SVG boxes, and the mask, clip-path and filter references
 *  into them, into Svg node trees and picture keys. */
final class InlineSvg {
	private InlineSvg() {}

	/** A box's built SVG tree, with the signature it was built from and
	 *  the results derived from it. */
	static final class Cached {
		final List<Object> sig;
		final Svg.Node root;
		Svg.Node prior;
		final List<Box> foreign;
		String id;
		boolean text;
		VectorArt art;
		float w, h, scale;

		Cached(List<Object> sig, Svg.Node root, List<Box> foreign) {
			this.sig = sig;
			this.root = root;
			this.foreign = foreign;
		}

		/** Whether a fresh signature matches the stored one; styles compare
		 *  by identity. */
		boolean same(List<Object> now) {
			if (now.size() != sig.size()) return false;
			for (int i = 0; i < now.size(); i++) {
				Object a = now.get(i), b = sig.get(i);
				if (a != b && (a instanceof Style || !a.equals(b))) return false;
			}
			return true;
		}
	}

	/** Appends the parts of a box subtree that the built tree depends on. */
	private static void signature(Box b, List<Object> out) {
		out.add(b.style);
		out.add(new HashMap<>(b.attrs));
		out.add(b.attrs.size());
		List<Box> kids = b.svgKids != null ? b.svgKids : b.kids;
		out.add(kids.size());
		for (Box k : kids) {
			if (k.kind == Box.Kind.TEXT) out.add(k.text == null ? "" : k.text);
			else if (k.kind == Box.Kind.ELEMENT && !"foreignObject".equals(k.tag))
				signature(k, out);
		}
	}

	/** Geometry properties that CSS may set on SVG elements. */
	private static final List<String> GEOMETRY =
			List.of("x", "y", "width", "height", "cx", "cy", "r", "rx", "ry");

	/** Attributes and properties holding lengths that are resolved into
	 *  user units. */
	private static final List<String> LENGTH_ATTRS =
			List.of("x", "y", "x1", "x2", "y1", "y2", "cx", "cy", "r", "rx", "ry", "width", "height", "dx", "dy");
	private static final List<String> LENGTH_PROPS =
			List.of("stroke-width", "stroke-dashoffset", "stroke-dasharray");

	/** Rewrites the relative lengths in a value as px in user units; other
	 *  words pass unchanged. */
	private static String userUnits(Style s, String value, float div) {
		if (value == null || !CssWords.hasRelativeUnit(value)) return value;
		StringBuilder out = new StringBuilder();
		for (String w : Length.words(CssWords.looseCommas(value.trim()))) {
			float px = CssWords.hasRelativeUnit(w) ? s.userUnits(w, div) : Float.NaN;
			if (out.length() > 0) out.append(' ');
			out.append(Float.isNaN(px) ? w : px + "px");
		}
		return out.toString();
	}
	static Svg.Node tree(Box b, Box parent) { return tree(b, parent, null); }

	/** Builds the node tree of an SVG box subtree. At the root, the box's
	 *  zoom becomes the divider for its lengths. */
	static Svg.Node tree(Box b, Box parent, List<Box> foreign) {
		float div = parent == null && b.tag.equalsIgnoreCase("svg") && b.style != null
				? b.style.zoom : 1f;
		return tree(b, parent, foreign, div);
	}

	private static Svg.Node tree(Box b, Box parent, List<Box> foreign, float div) {
		Map<String, String> lower = new HashMap<>();
		b.attrs.forEach((k, v) -> lower.put(k.toLowerCase(Locale.ROOT), v));
		Svg.Node n = new Svg.Node(b.tag.toLowerCase(Locale.ROOT), lower);
		if (n.tag.equals("mask") && b.style != null) {
			String t = b.style.get("mask-type", "").trim();
			if (!t.isEmpty()) lower.put("mask-type", t);
		}
		if (n.tag.equals("image") || n.tag.equals("feimage")) {
			for (String k : new String[]{"href", "xlink:href"}) {
				String v = lower.get(k), data = v == null ? null : external(b, v);
				// External image hrefs are inlined as data: urls.
				if (data != null) lower.put(k, data);
			}
		}
		Style s = b.style;
		if (s != null && div != 1f && parent == null && n.tag.equals("svg"))
			lower.put("x-zoom", Float.toString(div));
		if (s != null) {
			// Length attributes in user units.
			for (String a : LENGTH_ATTRS) {
				String v = lower.get(a);
				if (v != null) lower.put(a, userUnits(s, v, div));
			}
			// Inherited properties equal to the parent's are left to inheritance.
			Style up = parent == null ? null : parent.style;
			for (String p : Svg.INHERITED) {
				String v = value(s, p, div);
				if (LENGTH_PROPS.contains(p)) v = userUnits(s, v, div);
				if (up != null && v.equals(userUnitsOf(up, p, div))) continue;
				n.props.put(p, v);
			}
			for (String p : Svg.OWN) {
				if (Svg.RAW.contains(p)) {
					String v = s.props.get(p);
					boolean bad = p.equals("transform") && v != null
							&& !Transforms.none(v) && !Transforms.active(v);
					if (parent != null && v != null && !bad) n.props.put(p, v);
				} else if (parent != null || (!p.equals("opacity") && !p.equals("filter")
						&& !p.equals("mix-blend-mode") && !p.equals("isolation")))
					n.props.put(p, div != 1f ? s.getUnzoomed(p, s.get(p)) : s.get(p));
			}
			// Below the root, a mask attribute becomes mask-image unless CSS sets one.
			String attrMask = lower.get("mask");
			if (attrMask != null && !attrMask.isBlank() && !s.props.containsKey("mask-image")
					&& parent != null) n.props.put("mask-image", attrMask.trim());
			String mask = n.props.get("mask-image");
			if (mask != null && mask.contains("url("))
				n.props.put("mask-image", externalUrls(b, mask));
			// Below the root, clip paths and filters from external files are pulled in.
			if (parent != null) {
				externalDefs(b, n, "clip-path");
				externalDefs(b, n, "filter");
			}
			if (s.isNone()) n.props.put("display", "none");
			// CSS geometry properties override the attributes.
			if (parent != null) {
				for (String g : GEOMETRY) {
					// auto and var() values leave the attribute as it is.
					String v = s.props.get(g);
					if (v != null && !v.equals("auto") && !v.contains("var(")) n.attrs.put(g, v);
				}
				// A CSS d property overrides the d attribute.
				String dv = n.tag.equals("path") ? s.props.get("d") : null;
				if (dv != null && !dv.contains("var(")) n.attrs.put("d", Svg.cssPathData(dv));
			}
		}
		List<Box> kids = b.svgKids != null ? b.svgKids : b.kids;
		for (Box k : kids) {
			if (k.kind == Box.Kind.TEXT) n.add(Svg.Node.text(k.text == null ? "" : k.text));
			else if (k.kind == Box.Kind.ELEMENT && !"foreignObject".equals(k.tag))
				n.add(tree(k, b, foreign, div));
		}
		if (parent == null && n.tag.equals("svg"))
			addForeign(b, n, foreign, div);
		// A contents box dissolves: its children inherit on through it.
		// A leaf keeps its tag and shows nothing.
		if (parent != null && b.style != null && b.style.display == Display.CONTENTS) return unboxed(n);
		return n;
	}

	/** Tags that dissolve under display contents; everything else is hidden. */
	private static final Set<String> UNBOXED =
			Set.of("a", "g", "svg", "switch", "tspan", "textpath", "use");

	/** The transparent element a display: contents element becomes: a g,
	 *  tspan or use keeping its inherited properties and its children. */
	private static Svg.Node unboxed(Svg.Node n) {
		if (!UNBOXED.contains(n.tag)) {
			n.props.put("display", "none");
			return n;
		}
		Map<String, String> attrs = new HashMap<>();
		if (n.tag.equals("use")) for (String k : new String[]{"href", "xlink:href"})
			if (n.attrs.containsKey(k)) attrs.put(k, n.attrs.get(k));
		Svg.Node out = new Svg.Node(n.tag.equals("use") ? "use"
				: (n.tag.equals("tspan") || n.tag.equals("textpath")) ? "tspan" : "g", attrs);
		for (Map.Entry<String, String> e : n.props.entrySet())
			if (!Svg.OWN.contains(e.getKey())) out.props.put(e.getKey(), e.getValue());
		for (Svg.Node k : n.kids) out.add(k);
		out.text = n.text;
		return out;
	}

	/** A local url(#id) reference. */
	private static final java.util.regex.Pattern LOCAL =
			java.util.regex.Pattern.compile("url\\(\\s*[\"']?#([^\"')\\s]+)");
	private static final Set<String> REFS =
			Set.of("use", "lineargradient", "radialgradient", "pattern");

	/** Copies the elements the tree references but the page defines
	 *  elsewhere into one defs block, following their own references in turn. */
	private static void addForeign(Box self, Svg.Node root, List<Box> foreign, float div) {
		Set<String> have = new HashSet<>();
		Set<String> want = new LinkedHashSet<>();
		collect(root, have, want);
		want.removeAll(have);
		if (want.isEmpty()) return;
		Box page = self;
		while (page.parent != null) page = page.parent;
		Svg.Node defs = null;
		for (List<String> queue = new ArrayList<>(want); !queue.isEmpty(); ) {
			String id = queue.remove(0);
			have.add(id);
			Box m = byId(page, id);
			if (m == null || m.tag == null) continue;
			if (defs == null) { defs = new Svg.Node("defs", new HashMap<>()); root.add(defs); }
			// A mask or clip path is built as a root of its own, at zoom 1.
			boolean clip = m.tag.equalsIgnoreCase("mask") || m.tag.equalsIgnoreCase("clipPath");
			Svg.Node copy = tree(m, clip ? null : m.parent, foreign, clip ? 1f : div);
			defs.add(copy);
			if (foreign != null) foreign.add(m);
			Set<String> more = new LinkedHashSet<>();
			collect(copy, have, more);
			for (String w : more) if (!have.contains(w) && !queue.contains(w)) queue.add(w);
		}
	}

	private static void collect(Svg.Node n, Set<String> have, Set<String> want) {
		String id = n.attrs.get("id");
		if (id != null) have.add(id);
		for (String p : new String[]{"mask-image", "clip-path", "fill", "stroke", "filter",
				"marker-start", "marker-mid", "marker-end"}) {
			String v = n.props.get(p);
			if (v != null) {
				java.util.regex.Matcher m = LOCAL.matcher(v);
				while (m.find()) want.add(m.group(1));
			}
		}
		if (REFS.contains(n.tag)) {
			String href = n.attrs.getOrDefault("href", n.attrs.get("xlink:href"));
			if (href != null && href.trim().length() > 1 && href.trim().startsWith("#"))
				want.add(href.trim().substring(1));
		}
		for (Svg.Node k : n.kids) collect(k, have, want);
	}

	/** The data: url an href names — held as given, or fetched once. */
	private static String fileData(Box from, String href) {
		String h = href.trim();
		return h.regionMatches(true, 0, "data:", 0, 5) ? h : external(from, h);
	}

	/** Copies clip paths or filters referenced from external files into the
	 *  node and points the property at the copies. */
	private static void externalDefs(Box from, Svg.Node n, String prop) {
		String v = n.props.get(prop);
		if (v == null || !v.contains("url(")) return;
		java.util.regex.Matcher m = URL.matcher(v);
		StringBuilder out = new StringBuilder();
		boolean changed = false;
		while (m.find()) {
			String ref = m.group(2).trim();
			int hash = ref.lastIndexOf('#');
			String data = hash > 0 && hash < ref.length() - 1 ? fileData(from, ref.substring(0, hash)) : null;
			Svg.Node found = null;
			if (data != null) try {
				String text = ImageStore.dataText(data);
				Svg.Node file = text == null ? null : Svg.parseFile(text);
				found = file == null ? null : findTag(file, ref.substring(hash + 1),
						prop.equals("clip-path") ? "clippath" : "filter");
			} catch (RuntimeException bad) {
				found = null;
			}
			if (found == null) {
				m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(m.group()));
				continue;
			}
			String sid = "ext" + Long.toHexString(Hash64.of(ref));
			found.attrs.put("id", sid);
			n.kids.add(found);
			changed = true;
			m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement("url(#" + sid + ")"));
		}
		if (changed) n.props.put(prop, m.appendTail(out).toString());
	}

	private static String external(Box from, String href) {
		String h = href.trim();
		if (h.isEmpty() || h.startsWith("#")
				|| h.regionMatches(true, 0, "data:", 0, 5)) return null;
		Box root = from;
		while (root.parent != null) root = root.parent;
		Page.Source res = root.documentSource;
		if (res == null) return null;
		Map<String, String> known;
		synchronized (FILES) {
			known = FILES.computeIfAbsent(res, r -> new HashMap<>());
			if (known.containsKey(h)) return known.get(h);
		}
		// A resolved or absent answer is kept either way, so a missing file
		// is asked once per page rather than once per mention.
		String data = null;
		try {
			int hash = h.indexOf('#');
			byte[] b = res.bytes(hash < 0 ? h : h.substring(0, hash), ResourceRequest.Destination.IMAGE);
			if (b != null) data = "data:application/octet-stream;base64,"
					+ java.util.Base64.getEncoder().encodeToString(b)
					+ (hash < 0 ? "" : h.substring(hash));
		} catch (java.io.IOException | RuntimeException ignore) {}
		synchronized (FILES) { known.put(h, data); }
		return data;
	}

	private static final Map<Page.Source, Map<String, String>> FILES = new WeakHashMap<>();
	private static final java.util.regex.Pattern URL =
			java.util.regex.Pattern.compile("url\\(\\s*([\"']?)(.*?)\\1\\s*\\)");

	/** Replaces the external url() references in a value with fetched data:
	 *  urls; references that cannot be fetched stay as written. */
	private static String externalUrls(Box from, String value) {
		java.util.regex.Matcher m = URL.matcher(value);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			String data = external(from, m.group(2));
			m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(
					data == null ? m.group() : "url(\"" + data + "\")"));
		}
		return m.appendTail(out).toString();
	}

	private static String dropPx(String v) {
		return v.endsWith("px") ? v.substring(0, v.length() - 2) : v;
	}

	/** A property's computed value as SVG text; lengths are divided by the
	 *  zoom divider. */
	private static String value(Style s, String p, float div) {
		return switch (p) {
			case "color" -> "#" + CssWords.hex(s.color << 8 | (s.color >>> 24), 8, false);
			case "font-size" -> s.fontSize / div + "px";
			case "letter-spacing" -> s.letterSpacing / div + "px";
			case "word-spacing" -> s.wordSpacing / div + "px";
			case "line-height" -> s.lineHeight / div + "px";
			case "x-font-features" -> s.fontFeatures;
			case "x-font-variations" -> s.fontVariations;
			default -> s.get(p);
		};
	}

	/** A property's value the same way a child's is written, for comparing
	 *  against it. */
	private static String userUnitsOf(Style s, String p, float div) {
		String v = value(s, p, div);
		return LENGTH_PROPS.contains(p) ? userUnits(s, v, div) : v;
	}

	/** Serialises a node tree, attributes and properties in sorted order,
	 *  for hashing. */
	private static void write(Svg.Node n, StringBuilder out) {
		out.append('<').append(n.tag);
		if (n.text != null) out.append('\u0002').append(n.text);
		for (Map.Entry<String, String> e : new TreeMap<>(n.attrs).entrySet())
			out.append('\u0001').append(e.getKey()).append('=').append(e.getValue());
		for (Map.Entry<String, String> e : new TreeMap<>(n.props).entrySet())
			out.append('\u0003').append(e.getKey()).append(':').append(e.getValue());
		for (Svg.Node k : n.kids) write(k, out);
		out.append('>');
	}

	static boolean isMask(Box from, String url) {
		return maskSource(from, url) != null;
	}

	/** Whether the referenced mask has mask-type alpha. */
	static boolean maskTypeAlpha(Box from, String url) {
		MaskSrc m = maskSource(from, url);
		return m != null && alphaType(m.node());
	}

	record MaskPic(String id, float x, float y, float w, float h) {}

	/** A referenced element and, for a reference into another file, that
	 *  file's root. */
	record MaskSrc(Svg.Node node, Svg.Node file) {}

	static MaskSrc maskSource(Box from, String url) {
		return source(from, url, "mask");
	}

	/** Resolves url(#id) or url(file#id) to an element of the given tag. */
	static MaskSrc source(Box from, String url, String tag) {
		String ref = CssWords.unquote(url.substring(4, url.length() - 1).trim());
		int hash = ref.indexOf('#');
		if (hash < 0 || hash == ref.length() - 1) return null;
		String id = ref.substring(hash + 1);
		if (hash == 0) {
			Box root = from;
			while (root.parent != null) root = root.parent;
			Box m = byId(root, id);
			return m == null || !m.tag.equalsIgnoreCase(tag)
					? null : new MaskSrc(tree(m, null), null);
		}
		String data = fileData(from, ref.substring(0, hash));
		if (data == null) return null;
		try {
			String text = ImageStore.dataText(data);
			Svg.Node file = text == null ? null : Svg.parseFile(text);
			Svg.Node m = file == null ? null : findTag(file, id, tag);
			return m == null ? null : new MaskSrc(m, file);
		} catch (RuntimeException bad) {
			return null;
		}
	}

	private static Svg.Node findTag(Svg.Node n, String id, String tag) {
		if (n.tag.equals(tag) && id.equals(n.attrs.get("id"))) return n;
		for (Svg.Node k : n.kids) {
			Svg.Node f = findTag(k, id, tag);
			if (f != null) return f;
		}
		return null;
	}

	/** Whether a mask's mask-type attribute, or its style, says alpha. */
	private static boolean alphaType(Svg.Node m) {
		String t = m.attrs.get("mask-type");
		if (t == null) {
			String st = m.attrs.get("style");
			if (st != null) {
				java.util.regex.Matcher mt = java.util.regex.Pattern
						.compile("mask-type\\s*:\\s*(\\w+)").matcher(st);
				if (mt.find()) t = mt.group(1);
			}
		}
		return t != null && t.trim().equalsIgnoreCase("alpha");
	}

	static MaskPic maskPicture(Object scope, FontSet fonts, Box from, String url,
			float w, float h, float[] clip, float scale) {
		MaskSrc src = maskSource(from, url);
		if (src == null) return null;
		Svg.Node m = src.node();
		boolean regionBox = !"userSpaceOnUse".equalsIgnoreCase(m.attrs.get("maskunits"));
		double[] r = new double[4]; // x y w h — the mask's region, at box origin
		String[] names = {"x", "y", "width", "height"};
		double[] dflt = {-0.1, -0.1, 1.2, 1.2}; // bounding-box default is -10% .. 120%
		for (int i = 0; i < 4; i++) {
			double ref = i % 2 == 0 ? w : h;
			String v = m.attrs.get(names[i]);
			double f = dflt[i];
			if (v != null && !v.isBlank()) {
				String t = v.trim();
				try {
					if (t.endsWith("%"))
						f = Double.parseDouble(t.substring(0, t.length() - 1)) / 100;
					else if (regionBox)
						f = Double.parseDouble(t); // a region fraction
					else
						// A user-space length, made box-relative.
						f = SvgPath.length(t, ref, 16) / ref;
				} catch (RuntimeException bad) {
					f = dflt[i];
				}
			}
			r[i] = f * ref;
		}
		// A user-space region inside a foreign object maps to box coordinates.
		if (!regionBox && ForeignObjects.is(from)) {
			double[] o = ForeignObjects.origin(from);
			double z = from.style.zoom > 0 ? from.style.zoom : 1;
			r[0] = (r[0] - o[0]) * z;
			r[1] = (r[1] - o[1]) * z;
			r[2] *= z;
			r[3] *= z;
		}
		if (!(r[2] > 0 && r[3] > 0)) return null;
		if (clip != null) {
			// The region is cut to the clip, snapped outward to device pixels.
			double[] cut = new double[4];
			for (int i = 0; i < 2; i++) {
				double lo = Math.max(r[i], clip[i]);
				double hi = Math.min(r[i] + r[i + 2], clip[i] + clip[i + 2]);
				if (!(hi > lo)) return new MaskPic(null, 0f, 0f, 0f, 0f);
				double from0 = Math.floor((lo - r[i]) * scale + 1e-6) / scale,
						to = Math.min(r[i + 2], Math.ceil((hi - r[i]) * scale - 1e-6) / scale);
				cut[i] = r[i] + from0;
				cut[i + 2] = to - from0;
			}
			r = cut;
		}

		Map<String, String> attrs = new HashMap<>();
		attrs.put("xmlns", "http://www.w3.org/2000/svg");
		attrs.put("width", String.valueOf(r[2]));
		attrs.put("height", String.valueOf(r[3]));
		attrs.put("viewbox", r[0] + " " + r[1] + " " + r[2] + " " + r[3]);
		Svg.Node svg = new Svg.Node("svg", attrs);
		// The defs the mask references, carried with it.
		if (src.file() != null) {
			Svg.Node defs = new Svg.Node("defs", new HashMap<>());
			defs.kids.addAll(src.file().kids);
			svg.kids.add(defs);
		}
		Map<String, String> g = new HashMap<>();
		if ("objectBoundingBox".equalsIgnoreCase(m.attrs.get("maskcontentunits")))
			g.put("transform", "scale(" + w + " " + h + ")");
		else if (ForeignObjects.is(from))
			g.put("transform", ForeignObjects.userToBox(from));
		Svg.Node group = new Svg.Node("g", g);
		group.kids.addAll(m.kids);
		svg.kids.add(group);

		StringBuilder sig = new StringBuilder();
		write(svg, sig);
		String id = hold(scope, fonts, "mask" + Long.toHexString(Hash64.of(sig.toString())), svg);
		return new MaskPic(id, (float) r[0], (float) r[1], (float) r[2], (float) r[3]);
	}

	/** A clip path reference as a picture of the box's size; returns the
	 *  id it is held under. */
	static String clipPicture(Object scope, FontSet fonts, Box from, String url, float w, float h) {
		return reference(scope, fonts, from, url, w, h, "clippath");
	}

	private static String reference(Object scope, FontSet fonts, Box from, String url, float w, float h, String tag) {
		MaskSrc src = source(from, url, tag);
		if (src == null) return null;
		Svg.Node node = src.node();
		boolean mask = tag.equals("mask");
		// A clip path paints only its shape, in opaque white.
		if (!mask) whiten(node);
		String units = node.attrs.get(mask ? "maskcontentunits" : "clippathunits");

		Map<String, String> attrs = new HashMap<>();
		attrs.put("xmlns", "http://www.w3.org/2000/svg");
		attrs.put("width", String.valueOf(w));
		attrs.put("height", String.valueOf(h));
		attrs.put("viewBox", "0 0 " + w + " " + h);
		Svg.Node svg = new Svg.Node("svg", attrs);
		Map<String, String> g = new HashMap<>();
		boolean fo = ForeignObjects.is(from);
		float z = fo ? 1f : from.style.zoom;
		String own = mask ? "" : node.attrs.getOrDefault("transform", "").trim();
		String obb = "objectBoundingBox".equalsIgnoreCase(units) ?
				"scale(" + w / z + " " + h / z + ")" : "";
		// Maps the user space onto the box: through the foreign object's
		// chain, or by the zoom.
		String user = fo && obb.isEmpty() ? ForeignObjects.userToBox(from)
				: z != 1 ? "scale(" + z + ")" : "";
		String t = (user + " " + own + " " + obb).trim();
		if (!t.isEmpty()) g.put("transform", t);
		// A clip path clipped in turn keeps that clip on the group, with its
		// definition carried in the defs.
		String nested = mask ? null : node.attrs.get("clip-path");
		MaskSrc inner = nested != null && src.file() == null
				? source(from, nested.trim(), "clippath") : null;
		Svg.Node group = new Svg.Node("g", g);
		if (nested != null) group.props.put("clip-path", nested.trim());
		group.kids.addAll(node.kids);
		if (src.file() != null || inner != null) {
			Svg.Node defs = new Svg.Node("defs", new HashMap<>());
			if (src.file() != null) defs.kids.addAll(src.file().kids);
			if (inner != null) defs.kids.add(inner.node());
			svg.kids.add(defs);
		}
		svg.kids.add(group);
		StringBuilder sig = new StringBuilder();
		write(svg, sig);
		// Keyed by content, so equal pictures share one id.
		return hold(scope, fonts, tag.substring(0, 4)
				+ Long.toHexString(Hash64.of(sig.toString())), svg);
	}

	/** The filter element with the id, from the inline svg on the page that
	 *  holds it. */
	static Svg.Node filterNode(Box from, String id) {
		Box root = from;
		while (root.parent != null) root = root.parent;
		Box svg = owner(root, id);
		if (svg == null) return null;
		return find(cached(svg).root, id);
	}

	static Svg.Node fileFilter(Box from, String ref) {
		MaskSrc src = source(from, "url(" + ref + ")", "filter");
		return src == null ? null : src.node();
	}

	/** The first svg box holding an element with the id. */
	private static Box owner(Box b, String id) {
		if (b.tag != null && b.tag.equalsIgnoreCase("svg") && byId(b, id) != null) return b;
		for (Box k : b.kids) {
			Box found = owner(k, id);
			if (found != null) return found;
		}
		if (b.hiddenSvg != null) for (Box k : b.hiddenSvg) {
			Box found = owner(k, id);
			if (found != null) return found;
		}
		return null;
	}

	/** The node with the id, if it is a filter. */
	private static Svg.Node find(Svg.Node n, String id) {
		if (id.equals(n.attrs.get("id"))) return n.tag.equals("filter") ? n : null;
		for (Svg.Node k : n.kids) {
			Svg.Node f = find(k, id);
			if (f != null) return f;
		}
		return null;
	}

	/** A url(#id) naming a basic shape on the page, as path data; null for
	 *  other elements. */
	static String shapePath(Box from, String url) {
		String ref = CssWords.unquote(url.substring(4, url.length() - 1).trim());
		if (!ref.startsWith("#")) return null;
		Box root = from;
		while (root.parent != null) root = root.parent;
		Box shape = byId(root, ref.substring(1));
		if (shape == null) return null;
		Function<String, Double> num = k -> {
			String v = shape.attr(k);
			try {
				return v == null ? 0.0 : Double.parseDouble(dropPx(v.trim()));
			} catch (NumberFormatException e) {
				return 0.0;
			}
		};
		switch (shape.tag.toLowerCase(Locale.ROOT)) {
			case "path":
				return shape.attr("d") == null ? null : shape.attr("d").replace("'", "");
			case "line":
				return "M" + num.apply("x1") + " " + num.apply("y1")
						+ "L" + num.apply("x2") + " " + num.apply("y2");
			case "rect":
				return "M" + num.apply("x") + " " + num.apply("y")
						+ "h" + num.apply("width") + "v" + num.apply("height")
						+ "h" + -num.apply("width") + "z";
			case "circle":
			case "ellipse": {
				double rx = shape.tag.equalsIgnoreCase("circle") ? num.apply("r") : num.apply("rx");
				double ry = shape.tag.equalsIgnoreCase("circle") ? rx : num.apply("ry");
				double cx = num.apply("cx");
				double cy = num.apply("cy");
				// Four quarter arcs around the centre.
				return "M" + (cx + rx) + " " + cy
						+ "A" + rx + " " + ry + " 0 0 1 " + cx + " " + (cy + ry)
						+ "A" + rx + " " + ry + " 0 0 1 " + (cx - rx) + " " + cy
						+ "A" + rx + " " + ry + " 0 0 1 " + cx + " " + (cy - ry)
						+ "A" + rx + " " + ry + " 0 0 1 " + (cx + rx) + " " + cy + "z";
			}
			case "polygon":
			case "polyline": {
				String[] p = shape.attr("points") == null ? new String[0]
						: CssWords.splitRuns(shape.attr("points").trim(), " ,");
				if (p.length < 4) return null;
				StringBuilder sb = new StringBuilder("M" + p[0] + " " + p[1]);
				for (int i = 2; i + 1 < p.length; i += 2) sb.append("L").append(p[i]).append(' ').append(p[i + 1]);
				return shape.tag.equalsIgnoreCase("polygon") ? sb + "z" : sb.toString();
			}
			default:
				return null;
		}
	}

	/** Finds a box by id, looking through SVG children and hidden SVG boxes. */
	private static Box byId(Box b, String id) {
		if (id.equals(b.id())) return b;
		for (Box k : b.svgKids != null ? b.svgKids : b.kids) {
			Box found = byId(k, id);
			if (found != null) return found;
		}
		if (b.hiddenSvg != null) for (Box k : b.hiddenSvg) {
			Box found = byId(k, id);
			if (found != null) return found;
		}
		return null;
	}

	/** Forces every paint to opaque white: only the silhouette paints. */
	private static void whiten(Svg.Node n) {
		n.props.put("fill", "#fff");
		n.props.put("fill-opacity", "1");
		n.props.put("stroke", "none");
		n.props.put("opacity", "1");
		// The clip-rule carries over as the fill-rule.
		String rule = n.props.get("clip-rule");
		if (rule != null) n.props.put("fill-rule", rule);
		for (Svg.Node k : n.kids) whiten(k);
	}

	// Counts the tree serialisations done for keys.
	static final java.util.concurrent.atomic.AtomicInteger SERIALISED =
			new java.util.concurrent.atomic.AtomicInteger();

	static String key(Object scope, FontSet fonts, Box svg, float cssW, float cssH, float scale) {
		Cached c = cached(svg);
		if (c.id == null) {
			StringBuilder out = new StringBuilder();
			write(c.root, out);
			SERIALISED.incrementAndGet();
			String text = out.toString();
			c.id = Long.toHexString(Hash64.of(text)) + Integer.toHexString(text.hashCode());
			c.text = hasText(c.root);
		}
		// A tree with text keys on the font generation as well.
		SvgFonts.set(c.root, fonts);
		String id = c.text && fonts != null ? c.id + "f" + fonts.generation() : c.id;
		Svg.lend(scope, id, c.root);
		return Svg.key(id, cssW, cssH, scale);
	}

	/** The tree's plain vector geometry at a size, cached; null where it
	 *  cannot be built. */
	static VectorArt vector(Box svg, float cssW, float cssH, float scale) {
		if (!SvgGeometry.enabled) return null;
		Cached c = cached(svg);
		if (c.art == null || c.w != cssW || c.h != cssH || c.scale != scale) {
			c.art = SvgGeometry.build(c.root, cssW, cssH, scale);
			if (c.art == null) c.art = NONE;
			c.w = cssW;
			c.h = cssH;
			c.scale = scale;
		}
		return c.art == NONE ? null : c.art;
	}

	/** Marks a size whose geometry could not be built. */
	private static final VectorArt NONE = new VectorArt(List.of(), false);

	private static String hold(Object scope, FontSet fonts, String id, Svg.Node root) {
		SvgFonts.set(root, fonts);
		id += fontsTag(root, fonts);
		if (scope instanceof Recorder r) r.hold(id, root);
		else Svg.register(scope, id, root);
		return id;
	}

	/** The font generation tag for trees that contain text. */
	private static String fontsTag(Svg.Node root, FontSet fonts) {
		return fonts == null || !hasText(root) ? "" : "f" + fonts.generation();
	}

	private static boolean hasText(Svg.Node n) {
		if (n.tag.equals("text")) return true;
		for (Svg.Node k : n.kids) if (hasText(k)) return true;
		return false;
	}

	static private Cached cached(Box svg) {
		// The tree is rebuilt when the box subtree, or any foreign box copied
		// into it, no longer matches the signature it was built from.
		List<Object> sig = new ArrayList<>();
		signature(svg, sig);
		Cached c = svg.svgCache;
		if (c != null) for (Box f : c.foreign) signature(f, sig);
		if (c == null || !c.same(sig)) {
			List<Box> foreign = new ArrayList<>();
			Svg.Node root = tree(svg, null, foreign);
			sig = new ArrayList<>();
			signature(svg, sig);
			for (Box f : foreign) signature(f, sig);
			Cached older = c;
			c = svg.svgCache = new Cached(sig, root, foreign);
			if (older != null) c.prior = older.root;
		}
		return c;
	}
}
