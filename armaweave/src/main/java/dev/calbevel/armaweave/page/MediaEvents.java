/*
 * Reports the page's video and audio elements to an installed Sink as MediaElement snapshots,
 * calling changed only when a snapshot differs from the last one told. Plain elements are read
 * from their own attributes through refresh. Other media elements are reported through their
 * boxes, and the instance that last reported one is remembered. A leaving box is only queued by
 * box or closed; settle later reports removal if that box still speaks for the element and is
 * detached. Removing the sink forgets all reports; reset reports every told element as removed.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.embed.MediaElement;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/// Tells the embedder which `<video>` and `<audio>` elements the page has,
/// what they say about themselves, and when they change or go. Nothing is
/// tracked while no sink is installed.
public final class MediaEvents {
	private final PageView pv;
	/**
	 * Null while nothing is watched; every entry point then returns early.
	 */
	private Sink sink;

	/// The embedder's side: receives media elements, their removal, and the
	/// commands given on control bars.
	public interface Sink {
		void changed(MediaElement media);

		void removed(MediaElement media);

		/// A command given on a control bar. Defaults to doing nothing.
		default void command(dev.calbevel.armaweave.embed.MediaCommand command) {
		}

		/// Whether the embedder can play the given media type; empty by default.
		default String canPlay(String type) {
			return "";
		}
	}

	/// Keyed by identity.
	private final java.util.Map<Element, MediaElement> told = new java.util.IdentityHashMap<>();
	/// Which instance was told last. A box leaving only counts as the element
	/// leaving if its instance was the last to speak for it.
	private final java.util.Map<Element, dev.calbevel.armaweave.page.Instance> toldBy = new java.util.IdentityHashMap<>();
	/**
	 * Boxes queued by box(b, true) until settle decides them; settle always empties it.
	 */
	private final java.util.List<Box> leaving = new java.util.ArrayList<>();

	MediaEvents(PageView pv) {
		this.pv = pv;
	}

	/// Installs or removes the sink. Installing one reports everything already
	/// on the page; removing it forgets what was told.
	void sink(Sink sink) {
		// The page actor checks the caller before the sink changes.
		pv.actor.check("PageView.mediaWatch");
		this.sink = sink;
		if (sink != null) {
			// A new sink learns of existing elements at once, without waiting for them to change.
			told.clear();
			toldBy.clear();
			refreshAll();
		} else {
			told.clear();
			toldBy.clear();
		}
	}

	/// Passes on a command given on a control bar.
	void command(dev.calbevel.armaweave.embed.MediaCommand c) {
		if (sink != null) {
			sink.command(c);
		}
	}

	/// A script changed the element's media.
	void scripted(Element e) {
		refresh(e);
	}

	/// The element was asked to load again.
	void reload(Element e) {
		refresh(e);
	}

	/// The sink's answer for a media type, or empty when there is no sink.
	String canPlay(String type) {
		return sink == null ? "" : sink.canPlay(type);
	}

	boolean watching() {
		return sink != null;
	}

	static boolean isMedia(Element e) {
		String t = e.tag();
		return t.equals("video") || t.equals("audio");
	}

	/// Re-reads a plain media element from its own attributes.
	void refresh(Element e) {
		// Non-plain elements are skipped here; they are reported through their boxes instead.
		if (sink == null || !isMedia(e) || !e.plain()) {
			return;
		}
		tell(e, read(e, null));
	}

	/// A box of a non-plain media element entered or left the tree. Leaving is
	/// only queued here and decided in [#settle].
	void box(Box b, boolean gone) {
		// Plain elements and non-media sources are handled by refresh, not here.
		if (sink == null || b.source == null || b.source.plain() || !isMedia(b.source)) {
			return;
		}
		if (!gone) {
			// The entering box's instance now speaks for the element, overriding any earlier one.
			toldBy.put(b.source, b.inst);
			tell(b.source, read(b.source, b));
		} else if (toldBy.get(b.source) == b.inst) {
			leaving.add(b);
		}
	}

	/// A box is closing; every media box under it leaves with it.
	void closed(Box b) {
		if (sink == null || b.kind != Box.Kind.ELEMENT) {
			return;
		}
		// The closed box itself is queued if it is a non-plain media box, then every element
		// descendant through kids.
		if (b.source != null && !b.source.plain() && isMedia(b.source)) {
			box(b, true);
		}
		for (Box k : b.kids) {
			closed(k);
		}
		// Called once for every element box visited, including each recursive call.
		pv.schedule();
	}

	/// Reports as removed the queued boxes that are still the last to speak
	/// for their element and are no longer attached.
	void settle() {
		if (leaving.isEmpty()) {
			return;
		}
		for (Box b : leaving) {
			/// Another instance has spoken for the element since.
			if (toldBy.get(b.source) != b.inst) {
				continue;
			}
			// A box still attached was moved rather than removed, so the element is kept.
			if (attached(b)) {
				continue;
			}
			// The speaker is dropped before gone, which calls removed only if the element was
			// told.
			toldBy.remove(b.source);
			gone(b.source);
		}
		leaving.clear();
	}

	/// Whether the box is reachable from a layer root through its parents'
	/// kids or hidden kids.
	private boolean attached(Box b) {
		// Walks up through parents; a box that its parent no longer lists in kids or hiddenKids is
		// detached, and a parentless box counts only if some layer's root is that box.
		Box k = b;
		while (true) {
			Box p = k.parent;
			if (p == null) {
				for (PageView.Layer l : pv.layers) {
					if (l.box == k) {
						return true;
					}
				}
				return false;
			}
			if (!p.kids.contains(k) && (p.hiddenKids == null || !p.hiddenKids.contains(k))) {
				return false;
			}
			k = p;
		}
	}

	private void tell(Element e, MediaElement now) {
		MediaElement was = told.put(e, now);
		// The first report has no earlier value, so equals(null) is false and changed is always
		// called.
		if (!now.equals(was)) {
			sink.changed(now);
		}
	}

	/// A node left the document; reports it as removed if it was told.
	void gone(Node n) {
		if (sink == null || !(n instanceof Element e)) {
			return;
		}
		MediaElement was = told.remove(e);
		if (was != null) {
			sink.removed(was);
		}
	}

	/// Reports every told element as removed and forgets them.
	void reset() {
		if (sink == null) {
			return;
		}
		// The values are copied and the maps cleared before any removed call.
		java.util.List<MediaElement> all = new java.util.ArrayList<>(told.values());
		told.clear();
		toldBy.clear();
		for (MediaElement m : all) {
			sink.removed(m);
		}
	}

	/// Reports everything already in the page: the parsed document's plain
	/// elements and the media boxes in every layer.
	private void refreshAll() {
		// Only layer 0's parsed document is walked for plain elements; every layer's boxes are
		// walked.
		PageView.Layer screen = pv.layers.get(0);
		if (screen.parsed != null) {
			screen.parsed.page().root().walk(this::refresh);
		}
		for (PageView.Layer l : pv.layers) {
			if (l.box != null) {
				boxes(l.box);
			}
		}
	}

	private void boxes(Box b) {
		// A non-element box ends the walk, so its kids are not visited.
		if (b.kind != Box.Kind.ELEMENT) {
			return;
		}
		if (b.source != null && !b.source.plain() && isMedia(b.source)) {
			box(b, false);
		}
		for (Box k : b.kids) {
			boxes(k);
		}
	}

	private MediaElement read(Element e, Box b) {
		// With a box its attributes win over the element's; without one the layer is null and
		// layer id 0 gives the base.
		Map<String, String> attrs = b == null ? e.attrs() : b.attrs;
		/// URLs resolve against the base of the document the box's layer shows.
		PageView.Layer layer = b == null ? null : pv.layerStack.layerOf(b.key);
		String base = pv.links.documentBase(layer == null ? 0 : layer.id, e);
		String src = url(base, attrs.get("src"));
		List<MediaElement.Source> sources = new ArrayList<>();
		boolean tracks = false;
		// Any track child sets the flag; their content is not read.
		for (Node k : e.children()) {
			if (k instanceof Element c && c.tag().equals("track")) {
				tracks = true;
			}
		}
		// Source children are read only when src is absent or blank.
		if (src == null) {
			for (Node k : e.children()) {
				if (k instanceof Element c && c.tag().equals("source")) {
					Map<String, String> ca = sourceAttrs(c, b);
					String u = url(base, ca.get("src"));
					String type = ca.get("type");
					// A source without a usable src is dropped; a missing type becomes the empty
					// string.
					if (u != null) {
						sources.add(new MediaElement.Source(u,
								type == null ? "" : type.strip()));
					}
				}
			}
		}
		// preload is stripped and lower-cased; a missing attribute gives the empty string.
		String preload = attrs.containsKey("preload") ? attrs.get("preload").strip().toLowerCase(Locale.ROOT) : "";
		return MediaElement.builder(e, e.tag().equals("video"))
				.src(src)
				.sources(sources)
				.autoplay(attrs.containsKey("autoplay"))
				.muted(attrs.containsKey("muted"))
				.loop(attrs.containsKey("loop"))
				.controls(attrs.containsKey("controls"))
				.textTracks(tracks)
				.preload(preload)
				.scripted(e.mediaScripted())
				.generation(e.mediaGeneration())
				.build();
	}

	/// A `<source>`'s attributes: those of its box under the media box when
	/// there is one, else the element's own.
	private static Map<String, String> sourceAttrs(Element c, Box media) {
		// The source's box is searched first in kids, then in hiddenKids; the element's attributes
		// are the fallback.
		if (media != null) {
			for (Box k : media.kids) {
				if (k.source == c) {
					return k.attrs;
				}
			}
			if (media.hiddenKids != null) {
				for (Box k : media.hiddenKids) {
					if (k.source == c) {
						return k.attrs;
					}
				}
			}
		}
		return c.attrs();
	}

	private static String url(String base, String value) {
		// A null or blank value gives null, so src is treated as absent.
		if (value == null || value.isBlank()) {
			return null;
		}
		return Links.resolve(base, value.strip());
	}
}
