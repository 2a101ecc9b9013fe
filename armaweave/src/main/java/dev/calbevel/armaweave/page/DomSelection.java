/*
 * Maps selections between live DOM endpoints (a node plus an offset) and page positions (a block
 * key plus an offset into that block's laid-out text). syncSelection pushes the page selection
 * into pv.domSel, and showSelection pulls pv.domSel back into the page selection on the first
 * layer. Both directions count characters with BoxGeometry.kept, so a position survives whitespace
 * collapsing. selA and selF cache the endpoints last mirrored, so an unchanged selection is
 * neither recomputed nor echoed back as a change.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.dom.Document;
import dev.calbevel.armaweave.dom.DomEvents;
import dev.calbevel.armaweave.dom.Editing;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;

import java.util.List;
import java.util.Objects;

/** Selection bridge between live DOM text endpoints and layer-local page selection. */
final class DomSelection {
	private final PageView pv; private final PageSelection pageSel;
	/**
	 * selA and selF are the page endpoints last mirrored; selPending marks a change that has not
	 * yet been reported through DomEvents.
	 */
	private boolean selPending; private PageSelection.Pos selA, selF;

	DomSelection(PageView pv, PageSelection pageSel) { this.pv=pv; this.pageSel=pageSel; }

	/**
	 * Recomputes only when an endpoint differs by equals. If either endpoint fails to map,
	 * pv.domSel becomes null. With notify false, the change stays pending until a later call
	 * passes true.
	 */
	void syncSelection(boolean notify) {
		if (!Objects.equals(pageSel.anchor, selA) || !Objects.equals(pageSel.focus, selF)) {
			selA = pageSel.anchor; selF = pageSel.focus;
			Editing.Point a = selA == null ? null : pointOf(selA), f = selF == null ? null : pointOf(selF);
			pv.domSel = a == null || f == null ? null : new Document.Selection(a.node(), a.offset(), f.node(), f.offset());
			selPending = true;
		}
		if (notify && selPending) selectionNotify();
	}

	/**
	 * The pending flag is cleared even when there is no DomEvents to notify.
	 */
	void selectionNotify() { selPending = false; DomEvents ev = pv.input.domEvents(); if (ev != null) ev.selectionChanged(); }

	void showSelection() {
		PageView.Layer l = pv.layers.get(0);
		// Without a laid-out box on the first layer, the page selection is left as it is, but the
		// caches below are still refreshed.
		if (l.box != null) {
			pv.selLayer = l; pageSel.reset(); pv.selecting.clearHighlights();
			PageSelection.Pos a = pv.domSel == null ? null : posOf(pv.domSel.anchorNode(), pv.domSel.anchorOffset());
			PageSelection.Pos f = pv.domSel == null ? null : posOf(pv.domSel.focusNode(), pv.domSel.focusOffset());
			if (a != null && f != null) pageSel.set(l.box, a, f); else pageSel.clear();
		}
		// Caching the endpoints just set makes the next syncSelection treat them as already
		// mirrored, so nothing is pushed back.
		selA = pageSel.anchor; selF = pageSel.focus; pv.selecting.repaintSelection();
	}

	/**
	 * An element offset is a child index. The method searches forward from that child for a text
	 * node that maps, placing the position at its start. Failing that, it searches backward,
	 * placing the position at the end. For example, with 3 children and off 3, the forward walk
	 * starts after the element and the backward walk starts at the deepest last descendant of
	 * child 2.
	 */
	PageSelection.Pos posOf(Node n, int off) {
		if (n instanceof Text t) return posOfText(t, off);
		if (!(n instanceof Element e)) return null;
		List<Node> kids = e.children();
		Node from = off < kids.size() ? kids.get(off) : null;
		for (Node k = from != null ? from : after(e); k != null; k = next(k))
			if (k instanceof Text t) { PageSelection.Pos p = posOfText(t, 0); if (p != null) return p; }
		// When off is 0, the walk starts at previous(e). previous climbs to the parent when there
		// is no earlier sibling, so ancestors are visited too.
		for (Node k = off > 0 && off <= kids.size() ? last(kids.get(off - 1)) : previous(e); k != null; k = previous(k))
			if (k instanceof Text t) { PageSelection.Pos p = posOfText(t, t.text().length()); if (p != null) return p; }
		return null;
	}
	/**
	 * Pre-order successor: the first child, otherwise the next sibling of the node or of its
	 * nearest ancestor that has one.
	 */
	private static Node next(Node n) { return n instanceof Element e && !e.children().isEmpty() ? e.children().get(0) : after(n); }
	private static Node after(Node n) {
		for (Node c=n; c!=null; c=c.parent()) { Element p=c.parent(); if (p==null) return null;
			int i=p.indexOf(c); if (i+1<p.children().size()) return p.children().get(i+1); }
		return null;
	}
	private static Node last(Node n) { while (n instanceof Element e && !e.children().isEmpty()) n=e.children().get(e.children().size()-1); return n; }
	/**
	 * Reverse pre-order: the deepest last descendant of the previous sibling, otherwise the parent
	 * itself.
	 */
	private static Node previous(Node n) { Element p=n.parent(); if (p==null) return null; int i=p.indexOf(n); return i>0 ? last(p.children().get(i-1)) : p; }

	/**
	 * Returns null when the parent has no styled box. Returns the end of the last fragment owned
	 * by that box when the offset runs past them all, and null when the box owns no fragment.
	 */
	private PageSelection.Pos posOfText(Text t, int off) {
		Element p = t.parent(); var pb = p == null ? null : pv.elements.boxOf(p);
		if (pb == null || pb.style == null) return null;
		// The nearest box that is not plain inline holds the text fragments of this node.
		Box blk = pb; while (blk != null && BoxGeometry.plainInline(blk)) blk = blk.parent;
		if (blk == null) return null;
		boolean keep = pb.style.preserves(); int k = 0;
		// Kept characters of earlier text siblings are added first, because the parent's fragments
		// hold all of its text nodes in sequence.
		for (Node c : p.children()) { if (c == t) break; if (c instanceof Text x) k += BoxGeometry.kept(x.text(), x.text().length(), keep); }
		k += BoxGeometry.kept(t.text(), Math.max(0, Math.min(off, t.text().length())), keep);
		var tx = pageSel.texts(blk); int at = 0; PageSelection.Pos end = null;
		for (int i = 0; i < tx.frags().size(); i++) {
			Box.Frag f = tx.frags().get(i); if (f.owner() != pb) continue;
			int n = BoxGeometry.kept(f.text(), f.text().length(), keep);
			// Example: k=7, owned fragments keep 4 then 6. The first gives 7>4, so at becomes 4.
			// The second gives 7<=10, so the result is starts[1]+charsFor(text,3). Using <= maps a
			// boundary to the end of the earlier fragment.
			if (k <= at + n) return new PageSelection.Pos(blk.key, tx.starts()[i] + BoxGeometry.charsFor(f.text(), k-at, keep));
			at += n; end = new PageSelection.Pos(blk.key, tx.starts()[i] + f.text().length());
		}
		return end;
	}

	/** Translates a layer-local text position into a movable live DOM text endpoint. */
	Editing.Point pointOf(PageSelection.Pos pos) {
		PageView.Layer l = pv.layerStack.layerOf(pos.key());
		Box blk = l.box == null ? null : pageSel.block(l.box, pos.key()); if (blk == null) return null;
		var tx = pageSel.texts(blk); if (tx.frags().isEmpty()) return null; int i=0;
		// Picks the last fragment starting at or before the offset. An offset before every start
		// falls back to fragment 0.
		for (int j=0; j<tx.starts().length; j++) if (tx.starts()[j] <= pos.off()) i=j;
		Box.Frag f = tx.frags().get(i); Box owner = f.owner();
		while (owner != null && (owner.source == null || owner.generated)) owner = owner.parent;
		if (owner == null) return null;
		Element el = owner.source; boolean keep = owner.style != null && owner.style.preserves();
		int inner = Math.max(0, Math.min(pos.off() - tx.starts()[i], f.text().length()));
		// Only earlier fragments with the same direct owner as f are counted before the offset
		// inside f is added.
		int k = 0; for (int j=0; j<i; j++) { Box.Frag g = tx.frags().get(j); if (g.owner() == f.owner()) k += BoxGeometry.kept(g.text(), g.text().length(), keep); }
		k += BoxGeometry.kept(f.text(), inner, keep);
		// At a fragment start, the strict < and keptStart place the point at the start of the next
		// text node rather than the end of the previous one.
		boolean atStart = inner == 0; int base = 0; Text lastText = null;
		for (Node c : el.children()) if (c instanceof Text x) {
			String d = x.text(); int n = BoxGeometry.kept(d, d.length(), keep);
			if (atStart ? k < base+n : k <= base+n)
				return new Editing.Point(x, atStart ? keptStart(d, k-base, keep) : BoxGeometry.charsFor(d, k-base, keep));
			base += n; lastText = x;
		}
		// Past all text, the point goes to the end of the last text node. With no text children,
		// it goes to offset 0 of the element.
		return lastText != null ? new Editing.Point(lastText, lastText.text().length()) : new Editing.Point(el, 0);
	}
	/**
	 * Returns the index of the count-th non-whitespace character, with NBSP counted as kept. For
	 * example, ("  ab", 0, false) gives 2. When keep is true, count is returned clamped to the
	 * length.
	 */
	private static int keptStart(String s, int count, boolean keep) {
		if (keep) return Math.min(count, s.length()); int n=0;
		for (int i=0; i<s.length(); i++) { char c=s.charAt(i); if (!Character.isWhitespace(c) || c=='\u00a0') { if (n==count) return i; n++; } }
		return s.length();
	}
}
