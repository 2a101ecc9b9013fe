/*
 * Handles links for a page view: finding the link element over a box, reporting hover changes to
 * the host, and following a clicked link. Each document's base URL is computed once, from the
 * layer's parsed path, and cached by document identity; every href is resolved against that base.
 * follow sends a Follow command carrying everything the host needs, and for a same-document follow
 * it also scrolls the layer to the fragment and schedules the view.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.HostCommand;
import dev.calbevel.armaweave.data.NavigationCommand;
import dev.calbevel.armaweave.html.Element;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Links: finding the link under a box, reporting hovered links, following
 * one (same-document follows scroll in place), and the per-document base
 * URL.
 */
final class PageLinks {
    private final PageView pv;

    /** The base URL of each document, computed once. */
    final Map<Element, String> bases = new IdentityHashMap<>();

    PageLinks(PageView pv) { this.pv = pv; }

    /** The nearest plain link element at or above a box; none when a form control comes first. */
    static Element linkOf(Box from) {
        // Text and other non-element boxes are skipped. A button, input, select or textarea met
        // first hides any link above it, so a box inside a control within a link yields none.
        for (Box b = from; b != null; b = b.parent) {
            if (b.kind != Box.Kind.ELEMENT)
                continue;
            if (b.tag.equals("button") || b.tag.equals("input") || b.tag.equals("select")
                    || b.tag.equals("textarea"))
                return null;
            if (b.source != null && b.source.plain() && Links.isLink(b.source))
                return b.source;
        }
        return null;
    }

    String baseOf(PageView.Layer layer, Element doc) {
        String address = layer.parsed != null && layer.parsed.path() != null ? layer.parsed.path() : "";
        // The address is used only on the first computation; later calls for the same document
        // return the cached base even if the path has changed.
        return bases.computeIfAbsent(doc, d -> Links.base(d, address));
    }

    /** The base of the document holding an element in the given layer; empty for an unknown layer. */
    String documentBase(int layerId, Element el) {
        // The first layer with a matching id wins.
        for (PageView.Layer l : pv.layers)
            if (l.id == layerId)
                return baseOf(l, FormEntries.root(el));
        return "";
    }

    /** A committed link follow, sent to the host; a same-document follow
     * also scrolls to its fragment in place. */
    void follow(Element link, Box at, boolean newTab) {
        var layer = pv.layerStack.layerOf(at.key);
        Element doc = FormEntries.root(link);
        String address = layer.parsed != null && layer.parsed.path() != null ? layer.parsed.path() : "";
        String href = link.attr("href");
        String base = baseOf(layer, doc);
        String url = Links.resolve(base, href);
        String target = Links.target(link, doc);
        String download = link.attr("download");
        // The follow is in place only when there is no download attribute, no new tab is
        // requested, Links.ownTarget accepts the target and Links.sameDocument accepts the URL.
        boolean same = download == null && !newTab && Links.ownTarget(target)
                && Links.sameDocument(href, base, address, url);
        String rel = link.attr("rel");
        String policy = link.attr("referrerpolicy");
        // Absent rel and referrerpolicy are sent as empty strings, while download is sent as read
        // and may be null.
        pv.out(new NavigationCommand.Follow(layer.id, href, base, url, target,
                rel == null ? "" : rel, policy == null ? "" : policy, newTab, download, same,
                pv.hasTransientActivation()));
        // The host is told first; then the layer scrolls to the fragment and the view is
        // scheduled.
        if (same) {
            pv.scrolling.showFragment(layer, Links.fragment(href));
            pv.schedule();
        }
    }

    /** The pointer moved over a box: when the hovered link changes, its
     * href and resolved URL are reported, or nulls when it left a link. */
    void hoverLinkMoved(Box under) {
        var in = pv.in;
        Element now = under == null ? null : linkOf(under);
        // Compared by identity, so moving within the same link sends nothing.
        if (now == in.hoverLink)
            return;
        in.hoverLink = now;
        if (now == null) {
            // Leaving a link reports nulls under the layer of the link just left, because
            // hoverLinkLayer is updated only on entering a link.
            pv.out(new HostCommand.Hover(in.hoverLinkLayer, null, null));
            return;
        }
        in.hoverLinkLayer = pv.layerStack.layerOf(under.key).id;
        String href = now.attr("href");
        pv.out(new HostCommand.Hover(in.hoverLinkLayer, href, resolveIn(under, now, href)));
    }

    String resolveIn(Box at, Element el, String ref) {
        return Links.resolve(baseOf(pv.layerStack.layerOf(at.key), FormEntries.root(el)), ref);
    }
}
