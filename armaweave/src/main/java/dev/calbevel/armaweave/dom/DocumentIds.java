/*
 * Keeps an id-to-element table for one document so that lookups need not walk the tree. find
 * builds the table with a full walk the first time, and again after grew clears the known flag.
 * While the table is known, the document's insert, removal and attribute hooks patch it in place.
 * While it is not known, those hooks do nothing, because the next lookup rebuilds it. The first
 * map holds the answer for each id, same holds the ordered carriers of ids that two or more
 * elements share, and held records the id each element was filed under.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The id index of a {@link Document}: a lookup from id to element.
 *
 * <p>The index is built lazily: the first lookup walks the tree once and the table is then kept
 * up to date by the document's life cycle (attach, detach, attribute change). Several elements may
 * carry the same id; the lookup keeps answering with the one that precedes the others in tree
 * order.
 *
 * <p>Turn {@code -Darmaweave.ids.check=true} on to cross check every lookup against a full tree
 * walk; it costs a walk per check.
 */
final class DocumentIds {
	/** Whether the cross check is on. Read once, when the class is initialized. */
	private static final boolean CHECK = Boolean.getBoolean("armaweave.ids.check")
			|| Boolean.getBoolean("armaweave.live.check")
			|| Boolean.getBoolean("armaweave.construct.check");
	private static final System.Logger LOG = System.getLogger("armaweave.ids.check");
	/**
	 * Counts lookups compared against a walk, across every instance; summary reports it.
	 */
	private static final AtomicLong CHECKED = new AtomicLong();
	/**
	 * Counts compared lookups whose kept answer differed from the walk, or whose periodic full
	 * comparison failed.
	 */
	private static final AtomicLong DIFFERED = new AtomicLong();

	private final Document doc;
	/** The element answered for an id, the one that precedes the id's other carriers in tree order. */
	private final Map<String, Element> first = new HashMap<>();
	/** Every kept carrier of an id that has more than one, in tree order. */
	private final Map<String, List<Element>> same = new HashMap<>();
	/** What each kept element is held under, to get it out again with the attribute already changed. */
	private final Map<Element, String> held = new IdentityHashMap<>();
	/** Whether the index matches the tree. */
	private boolean known;
	/** How often the index had to be rebuilt by a walk. */
	long walks;
	/** How many elements the index visited, across every rebuild and update. */
	long touched;

	DocumentIds(Document doc) {
		this.doc = doc;
	}

	/** The element behind an id, the one that precedes the id's other carriers in tree order. */
	Element find(String id) {
		// A lookup on a stale or never-built table pays for one full walk; later lookups are map
		// reads until grew is called.
		if (!known) build();
		Element found = first.get(id);
		// With the check on, the answer comes from the walk, not from the table.
		if (CHECK) return checked(id, found);
		return found;
	}

	/** Rebuilds the index by walking the attached tree. */
	private void build() {
		// All three maps are cleared together, so no element is left filed under an id from an
		// earlier tree.
		first.clear();
		same.clear();
		held.clear();
		walks++;
		// The walk meets elements in tree order, so appending with inOrder true keeps every list
		// in same sorted without any comparisons.
		add(doc.node(), true);
		known = true;
	}

	/**
	 * Takes a subtree in, element by element. With {@code inOrder} each element is appended as met
	 * in tree order, otherwise it goes in by position.
	 */
	private void add(Element e, boolean inOrder) {
		touched++;
		register(e, inOrder);
		for (Node k : e.children())
			if (k instanceof Element ke) add(ke, inOrder);
	}

	/** Indexes one element under its id, keeping the id's carriers in tree order. */
	private void register(Element e, boolean inOrder) {
		String id = e.attr("id");
		// Elements with no id or an empty id are never filed, so held only names elements that are
		// reachable from first.
		if (id == null || id.isEmpty()) return;
		held.put(e, id);
		Element at = first.get(id);
		if (at == null) {
			first.put(id, e);
			return;
		}
		// A runtime add may sit before the carriers already held, so it goes in by position.
		List<Element> list = same.computeIfAbsent(id, k -> new ArrayList<>(List.of(at)));
		if (inOrder)
			list.add(e);
		else
			insertInOrder(list, e);
		// The head of the list is always the answer, which covers a runtime add that lands at
		// position 0.
		first.put(id, list.get(0));
	}

	/** Removes one element from the index, under the id it was held under. */
	private void unregister(Element e) {
		// The id comes from held, not from the attribute, because attributeChanged calls this
		// after the id has already changed.
		String id = held.remove(e);
		if (id == null) return;
		List<Element> list = same.get(id);
		// No list means the element was the only carrier, so the id leaves the index.
		if (list == null) {
			first.remove(id);
			return;
		}
		list.remove(e);
		// Dropping to one carrier removes the list but leaves the survivor in first, the same
		// shape register gives a single carrier.
		if (list.size() == 1) same.remove(id);
		// The first remaining carrier answers for the id.
		first.put(id, list.get(0));
	}

	/** Children added to a parent, taken into the index without a walk. */
	void inserted(Element parent, int index, int count) {
		// When the index is unknown or the parent is outside the tree there is nothing to patch;
		// the next build covers it.
		if (!known || !inTree(parent)) return;
		List<Node> kids = parent.children();
		// Only count children from index onward are taken, bounded by the list size, and each goes
		// in by position because it may precede carriers already held.
		for (int i = index; i < index + count && i < kids.size(); i++)
			if (kids.get(i) instanceof Element e) add(e, false);
	}

	/** A child about to be removed from {@code parent}, still linked, whole attached subtree at once. */
	void removing(Node node, Element parent) {
		// Runs before unlinking, so inTree can still reach the document root through parent links.
		if (!known || !(node instanceof Element e) || !inTree(parent)) return;
		drop(e);
	}

	/** Removes a whole subtree from the index. */
	private void drop(Element e) {
		touched++;
		unregister(e);
		for (Node k : e.children())
			if (k instanceof Element ke) drop(ke);
	}

	/** An attribute of a node in the tree was set, replaced or removed. */
	void attributeChanged(Element e, String name) {
		// Only id changes matter: the old filing is removed first, then the element is refiled
		// under its new value if still attached, or stays out when the id is now missing or empty.
		if (!known || !name.equals("id")) return;
		touched++;
		unregister(e);
		if (inTree(e)) register(e, false);
	}

	/** The tree grew by a node, which may be an element with an id, so the index is rebuilt on the next lookup. */
	void grew() {
		known = false;
	}

	/** Whether the node sits in the document's tree. */
	private boolean inTree(Node n) {
		// Climbs parent links to the document root; a detached subtree ends at a null parent.
		for (Node a = n; a != null; a = a.parent())
			if (a == doc.node()) return true;
		return false;
	}

	/** Inserts {@code e} among {@code list}, which is ordered by position, right after what precedes it. */
	private static void insertInOrder(List<Element> list, Element e) {
		int at = list.size();
		while (at > 0 && precedes(e, list.get(at - 1))) at--;
		list.add(at, e);
	}

	/** Whether {@code a} comes before {@code b} in the document. */
	private static boolean precedes(Element a, Element b) {
		// Compares the two root-down ancestor chains. Example: paths [root, X, A] and [root, Y, B]
		// share only root, so i is 1 and the answer is whether X sits before Y among root's
		// children.
		List<Node> pa = path(a), pb = path(b);
		int i = 0;
		while (i < pa.size() && i < pb.size() && pa.get(i) == pb.get(i)) i++;
		if (i == pa.size()) return true;// a is an ancestor of b
		if (i == pb.size() || i == 0) return false;// descendant or not the same document
		Element up = (Element) pa.get(i - 1);
		return up.indexOf(pa.get(i)) < up.indexOf(pb.get(i));
	}

	/** The ancestor chain of a node, from the root down to the node itself. */
	private static List<Node> path(Node n) {
		List<Node> out = new ArrayList<>();
		for (Node a = n; a != null; a = a.parent()) out.add(0, a);
		return out;
	}

	/** The element of the id by a full walk, for the cross check. */
	private Element walked(String id) {
		Element[] found = {null};
		doc.node().walk(e -> {
			// Only the first element the walk reports with the id is kept; later matches are
			// ignored.
			if (found[0] == null && id.equals(e.attr("id"))) found[0] = e;
		});
		return found[0];
	}

	/** Cross checks a lookup against a full walk, logs a difference and returns the walk's answer. */
	private Element checked(String id, Element kept) {
		var walk = walked(id);
		long n = CHECKED.incrementAndGet();
		// Every 64th checked lookup also compares the whole index, which catches drift in ids that
		// nobody is looking up.
		if (walk != kept || (n % 64 == 0 && !agrees())) {
			DIFFERED.incrementAndGet();
			LOG.log(System.Logger.Level.WARNING,
					"The kept id index differs from a walk for id '" + id + "'");
		}
		// The walk's answer is returned even when the two differ.
		return walk;
	}

	/** Whether the kept index matches a fresh walk of the tree, both elements and positions per id. */
	boolean agrees() {
		if (!known) return true;// never read, so nothing to have kept honest
		// A fresh index built from the current tree is the reference; the comparison covers the
		// answers, the ordered carrier lists and each element's filed id.
		var walk = new DocumentIds(doc);
		walk.build();
		if (walk.held.size() != held.size() || !walk.first.equals(first) || !walk.same.equals(same))
			return false;
		for (var e : walk.held.entrySet())
			if (!e.getValue().equals(held.get(e.getKey()))) return false;
		return true;
	}

	/** The cross check outcome for the summary, null when no lookup was checked. */
	static String summary() {
		long n = CHECKED.get();
		// Null when no check ran, so a caller can leave the line out.
		return n == 0 ? null : "live check (id index, -Darmaweave.ids.check=true): lookups checked "
				+ n + ", differed " + DIFFERED.get();
	}
}
