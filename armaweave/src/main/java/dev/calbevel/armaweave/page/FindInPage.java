/*
 * Runs find-in-page over layer 0. text() stores the query and hands PageFind the laid-out box tree
 * together with hidden text gathered separately, and report() turns the current match into a
 * count, an index and a document-space rect. Closed details bodies and hidden=until-found content
 * are not laid out, so they are collected into numbered runs, each with a synthetic key that
 * hiddenAt maps to the element holding the run. When the current match lands in such a run, report
 * reveals it by firing beforematch and removing hidden or opening the details. It then rebuilds
 * layout and re-runs the stored query, so the match is found again in laid-out text. step() only
 * moves within a find that is still active.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.FindResult;
import dev.calbevel.armaweave.dom.DomEvents;
import dev.calbevel.armaweave.embed.FindOptions;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * Find-in-page: query execution, walking hidden=until-found content and closed details, revealing and auto-opening the containing
 * details, and stepping among matches. Owns the last find query for re-runs after reveals.
 */
final class FindInPage {
   private final PageView pv;
   private final PageSelection pageSel;
   final PageFind finder = new PageFind();
   private String lastFindText = "";
   private FindOptions lastFindOptions = FindOptions.DEFAULT;
   /**
    * Rebuilt on every hiddenText call, so keys from an earlier run no longer resolve after a new
    * search.
    */
   private final Map<String, Element> hiddenAt = new HashMap<>();

   FindInPage(PageView pv, PageSelection pageSel) {
      this.pv = pv;
      this.pageSel = pageSel;
   }

   /**
    * Starts a new search, replacing the previous matches and page selection, and reports the first
    * match.
    */
   FindResult text(String text, FindOptions options) {
      PageView.Layer l = pv.layers.get(0);
      pageSel.reset();
      if (l.box == null || text.isEmpty()) {
         // nothing to search: the finder drops its matches too, or a held match reports a hit nothing can show
         finder.clear();
         pv.selecting.repaintSelection();
         return FindResult.NONE;
      }
      // Only non-empty queries are stored, so a reveal's re-run always repeats the last real
      // query.
      lastFindText = text;
      lastFindOptions = options;
      finder.run(pageSel, l.box, text, options.matchCase(), options.wholeWord(), options.backwards(), hiddenText(l.box));
      return report();
   }

   FindResult step(boolean backwards) {
      PageView.Layer l = pv.layers.get(0);
      // Without an active find, nothing moves and no match is reported.
      if (l.box == null || !finder.active())
         return FindResult.NONE;
      pageSel.reset();
      finder.step(pageSel, l.box, backwards);
      return report();
   }

   // elements whose text a find never searches, and elements that split hidden text into separate runs
   private static final Set<String> FIND_SKIPS = Set.of("script", "style", "template", "head", "title", "noscript", "datalist", "noembed", "noframes");
   /**
    * br is listed so a line break also splits hidden text into separate runs.
    */
   private static final Set<String> FIND_BLOCKS = Set.of("address", "article", "aside", "blockquote", "center", "dialog", "div", "figure", "figcaption",
         "footer", "form", "header", "hgroup", "legend", "listing", "main", "menu", "nav", "ol", "p", "plaintext", "pre", "search", "section", "summary",
         "ul", "xmp", "dd", "dl", "dt", "li", "details", "fieldset", "h1", "h2", "h3", "h4", "h5", "h6", "hr", "table", "caption", "thead", "tbody",
         "tfoot", "tr", "td", "th", "br");

   /**
    * The text of closed details bodies and hidden=until-found content, which the box tree does not lay out, each run numbered by the
    * blocks seen before it.
    */
   private List<PageFind.Hidden> hiddenText(Box root) {
      hiddenAt.clear();
      List<PageFind.Hidden> out = new ArrayList<>();
      // An identity-backed set, so a box counts as a block by object identity and not by equals.
      Set<Box> blocks = Collections.newSetFromMap(new IdentityHashMap<>());
      blocks.addAll(pageSel.orderedBlocks(root));
      // The one-element array lets every level of the recursion share and advance the same block
      // counter.
      hiddenWalk(root, blocks, new int[1], out);
      return out;
   }

   private void hiddenWalk(Box b, Set<Box> blocks, int[] seen, List<PageFind.Hidden> out) {
      // Counting happens before the hidden check, so a run is numbered with all blocks up to and
      // including its own container. If the details box is the third block seen, its runs carry 3.
      if (blocks.contains(b))
         seen[0]++;
      // Anonymous, generated and sourceless boxes are never treated as hidden containers.
      if (b.kind == Box.Kind.ELEMENT && b.source != null && !b.generated) {
         boolean closed = b.tag.equals("details") && !b.attrs.containsKey("open");
         // hidden=until-found content that the style hides
         boolean found = pv.liveDoc != null && b.style != null && b.style.contentHidden && "until-found".equalsIgnoreCase(b.source.attrs().get("hidden"));
         if (closed || found) {
            // Only a closed details skips a summary, and only the first one; an until-found
            // element keeps all its children.
            boolean[] skipSummary = {closed};
            List<String[]> segs = new ArrayList<>();
            List<Element> holders = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            Element[] holder = {null};
            for (Node k : b.source.flatChildren()) {
               if (skipSummary[0] && k instanceof Element e && e.tag().equals("summary")) { // the first summary is laid out, so the box walk finds it
                  skipSummary[0] = false;
                  continue;
               }
               hiddenCollect(k, b.source, cur, holder, segs, holders);
            }
            // Flushes the text gathered after the last block boundary.
            hiddenCut(cur, holder, segs, holders);
            for (int i = 0; i < segs.size(); i++) {
               // The key suffix is the current map size, so keys are unique within one hiddenText
               // call.
               String key = "\0h" + hiddenAt.size();
               hiddenAt.put(key, holders.get(i));
               out.add(new PageFind.Hidden(seen[0], key, segs.get(i)[0]));
            }
         }
      }
      // The walk still descends into the container's laid-out kids, which for a closed details
      // includes the visible summary.
      for (Box k : b.kids)
         hiddenWalk(k, blocks, seen, out);
   }

   /**
    * Gathers a node's text into runs split at block elements, skipping unsearchable elements and hidden content other than until-found.
    */
   private void hiddenCollect(Node n, Element owner, StringBuilder cur, Element[] holder, List<String[]> segs, List<Element> holders) {
      if (n instanceof Text t) {
         // The run is tied to the element owning its first text, and that element is what
         // revealAncestors starts from.
         if (holder[0] == null)
            holder[0] = owner;
         cur.append(t.text());
         return;
      }
      if (n instanceof Element e && !FIND_SKIPS.contains(e.tag())) {
         String hid = e.attrs().get("hidden");
         // Any hidden value other than until-found prunes the whole subtree from the search.
         if (hid != null && !"until-found".equalsIgnoreCase(hid))
            return;
         boolean block = FIND_BLOCKS.contains(e.tag());
         // Cutting before and after makes a block's content a run of its own, not joined to
         // neighbouring text.
         if (block)
            hiddenCut(cur, holder, segs, holders);
         for (Node k : e.flatChildren())
            hiddenCollect(k, e, cur, holder, segs, holders);
         if (block)
            hiddenCut(cur, holder, segs, holders);
      }
   }

   private static void hiddenCut(StringBuilder cur, Element[] holder, List<String[]> segs, List<Element> holders) {
      String t = cur.toString().replace('\u00a0', ' ').replace("\u00ad", "").replaceAll("\\s+", " ").strip();
      cur.setLength(0);
      // Runs that are empty after normalising, or that have no owning element, are dropped.
      if (!t.isEmpty() && holder[0] != null) {
         segs.add(new String[] {t});
         holders.add(holder[0]);
      }
      // The next run picks its owner from its own first text.
      holder[0] = null;
   }

   /**
    * An until-found element containing the match fires beforematch and then loses its hidden attribute; a listener that changed the
    * attribute or disconnected the element stops the walk. A closed <details> above it opens and fires toggle.
    */
   private void revealAncestors(Element target) {
      DomEvents ev = pv.input.domEvents();
      // Walks from the element holding the match up through its ancestors.
      for (Element a = target; a != null; a = a.parent()) {
         if (pv.liveDoc != null && "until-found".equalsIgnoreCase(a.attrs().get("hidden"))) {
            if (ev != null)
               pv.input.fireDom(ev, "beforematch", a, true, false, new HashMap<>());
            if (!"until-found".equalsIgnoreCase(a.attrs().get("hidden")) || !pv.liveDoc.isConnected(a))
               return;
            pv.liveDoc.removeAttribute(a, "hidden");
         }
         Element p = a.parent();
         if (p != null && p.tag().equals("details")) {
            Box db = pv.observedBox(p);
            // The open state is read from the box's attrs; a details already open is left
            // untouched.
            if (db != null && !db.attrs.containsKey("open")) {
               boolean summary = a.tag().equals("summary");
               if (summary) {
                  boolean first = true;
                  for (Node k : p.flatChildren())
                     if (k instanceof Element e && e.tag().equals("summary")) {
                        first = e == a;
                        break;
                     }
                  // The continue still advances to the parent, so the walk goes on above this
                  // details.
                  if (first)
                     continue; // a closed details still shows its first summary
               }
               // open it: state, the live attribute, then the event
               pv.pageState(db.key).put("open", true);
               if (pv.liveDoc != null)
                  pv.liveDoc.setAttribute(p, "open", "");
               pv.viewStateChanged(db.key);
               if (ev != null) {
                  Map<String, Object> d = new HashMap<>();
                  d.put("oldState", "closed");
                  d.put("newState", "open");
                  // toggle fires later, on the page actor
                  pv.actor.post(() -> pv.input.fireDom(ev, "toggle", p, false, false, d));
               }
            }
         }
      }
   }

   /**
    * End a find. With {@code keepSelection}, the current match becomes the page selection instead of being dropped.
    */
   void stop(boolean keepSelection) {
      PageView.Layer l = pv.layers.get(0);
      PageFind.Match m = finder.current();
      // A match becomes the page selection only when there is a current match and a laid-out tree;
      // otherwise the find just ends.
      if (keepSelection && m != null && l.box != null) {
         pv.selLayer = l;
         pageSel.reset();
         pv.selecting.clearHighlights(); // drop find's marks before selecting the match
         // Both endpoints share the match's text key, spanning its start and end offsets.
         pageSel.set(l.box, new PageSelection.Pos(m.key(), m.start()), new PageSelection.Pos(m.key(), m.end()));
      }
      // The finder is cleared whether or not the match was kept.
      finder.clear();
      pv.selecting.repaintSelection();
   }

   /**
    * The find result for the current match, revealing hidden content it lies in first: the match's rect revealed in the viewport, in
    * document coordinates.
    */
   private FindResult report() {
      PageView.Layer l = pv.layers.get(0);
      PageFind.Match m = finder.current();
      // A hidden match has no laid-out text, so it cannot be measured until revealed.
      if (m != null && PageFind.isHidden(m.key())) {
         Element at = hiddenAt.get(m.key());
         if (at != null)
            revealAncestors(at);
         // re-lay out and re-run the search over the revealed content
         if (pv.dirty())
            pv.pipeline.buildDirty(new long[2]); // open details is a layout-level change
         l = pv.layers.get(0);
         if (l.box != null)
            finder.run(pageSel, l.box, lastFindText, lastFindOptions.matchCase(), lastFindOptions.wholeWord(), false, hiddenText(l.box));
         m = finder.current();
      }
      pv.selecting.repaintSelection();
      Box blk = m != null && l.box != null ? pageSel.block(l.box, m.key()) : null;
      if (blk == null)
         return new FindResult(finder.count(), -1, 0, 0, 0, 0);
      PageSelection.Texts t = pageSel.texts(blk);
      BiFunction<String, Box.Frag, Float> width = pv.widthOf(l);
      float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
      for (int i = 0; i < t.frags().size(); i++) {
         Box.Frag f = t.frags().get(i);
         int s = t.starts()[i];
         // Clips the match to this fragment's slice. For a fragment starting at 10 with 5
         // characters and a match 12..20, a = 12 and z = 15, so the widths of the first 2 and
         // first 5 characters bound the highlight.
         int a = Math.max(m.start(), s), z = Math.min(m.end(), s + f.text().length());
         if (a >= z)
            continue;
         float w0 = width.apply(f.text().substring(0, a - s), f);
         float w1 = width.apply(f.text().substring(0, z - s), f);
         // In an rtl fragment the offsets are measured back from the fragment's right edge.
         x0 = Math.min(x0, f.rtl() ? f.x() + f.w() - w1 : f.x() + w0);
         x1 = Math.max(x1, f.rtl() ? f.x() + f.w() - w0 : f.x() + w1);
         y0 = Math.min(y0, f.y());
         y1 = Math.max(y1, f.y() + f.h());
      }
      if (x0 > x1) // no fragment overlaps the match, so there is no rect to report
         return new FindResult(finder.count(), finder.index(), 0, 0, 0, 0);
      // Scrolling uses block-relative coordinates, while the result adds the block's absolute
      // position to give document coordinates.
      pv.scrolling.revealRect(blk, x0, y0, x1 - x0, y1 - y0);
      return new FindResult(finder.count(), finder.index(), PageView.absX(blk) + x0, PageView.absY(blk) + y0, x1 - x0, y1 - y0);
   }
}
