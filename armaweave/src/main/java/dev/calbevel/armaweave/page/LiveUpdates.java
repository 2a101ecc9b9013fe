/*
 * Queues live document changes, either per node (named traits, or the node as a whole) or per
 * element whose children changed. On the base layer's pass it applies them in place through the
 * layer's builder, or marks the layer for a whole rebuild and counts the reason. Changes under
 * top-layer elements are split off first and applied to those layers, and the base layer only
 * re-reads their anchors. After an in-place pass, checkDue lets checkInPlace force a rebuild and
 * compare the results, and recorded finishes that comparison once the rebuilt frame exists. Sheet
 * diffs, head signatures and view-state re-reads also feed the same layers.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.Phases;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Selector;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The live half of incremental updates. Live changes to the document (children lists, attributes, named traits such as
 * focus, text and geometry) are queued per node and applied in place on the next pass where the layer's builder allows it.
 * <p>
 * A batch that cannot be applied in place marks the layer for a whole rebuild and records the reason.
 */
final class LiveUpdates {
	private final PageView pv;
	private final List<PageView.Layer> layers;
	/** Set after an in-place update: the next check compares it against a full rebuild. */
	boolean checkDue;
	/** The frame of the in-place update while a check is pending: compared once the rebuild records. */
	private Frame checkFrame;
	/**
	 * True when the in-place snapshot was taken without a pending record, so recorded compares
	 * against the recording's whole frame at the snapshot's scrollers instead of the newly
	 * recorded last frame.
	 */
	private boolean checkKept;

	LiveUpdates(PageView pv, List<PageView.Layer> layers) {
		this.pv = pv;
		this.layers = layers;
		// Built before childLists, which takes it as a collaborator.
		this.names = new DomChanges(pv);
		this.childLists = new ChildLists(pv, names);
	}

	/** Number of batches applied in place so far. */
	long updates() {
		return liveUpdates;
	}

	/** Whether live changes are queued. */
	boolean pending() {
		return !liveKids.isEmpty() || !liveNodes.isEmpty();
	}

	/**
	 * Apply the queued live changes in place on the base layer. Returns whether this pass did the work, so the caller skips
	 * building the layer.
	 */
	boolean run(PageView.Layer lower, long[] phaseNs) {
		// Only the base layer drains the queue.
		if (lower.id != 0 || !pending())
			return false;
		// Top layers take their share of the queue first; if that empties the queue, the second
		// pending check below returns just whether a top layer did work.
		boolean top = layers.size() > 1 && tops();
		// A base layer already marked for a build leaves the remaining queue to that build, which
		// drops it through built.
		if (lower.build || !pending())
			return top;
		long pt = System.nanoTime(), pc = Phases.cpuStart();
		Object tb = Phases.buildStart();
		long[] tc = Pipeline.buildCounts(lower.builder);
		// Measured before liveUpdate clears both queues.
		int traffic = liveKids.size() + liveNodes.size();
		// Only named when a build span will read it.
		String point = tb == null ? null : firstChange();
		boolean inPlace = liveUpdate(lower);
		// Or-assigned so a check still owed from an earlier pass is not cancelled by a refusal.
		this.checkDue |= inPlace;
		// A refused batch is a whole rebuild: count it by its cause.
		String why = inPlace ? null : liveBail != null ? liveBail : "unknown";
		Pipeline.buildTraced(tb, inPlace ? "live" : "live (refused)", lower.builder, tc, traffic, point);
		if (!inPlace) {
			lower.markBuild("live refused: " + why);
			Phases.wholeBuild(why);
			// Per-reason tally: each refusal adds one under its reason text.
			pv.wholeReasons.merge(why, 1L, Long::sum);
		}
		phaseNs[0] += System.nanoTime() - pt;
		Phases.add(Phases.BUILD, pt);
		Phases.addCpu(Phases.BUILD, pc);
		// Returns true on refusal too; by then the layer is already marked for a whole build.
		return true;
	}

	/** Records the head signature of the freshly built page. */
	void headBuilt() {
		headSeen = headSignature();
	}

	/** A full rebuild consumes the queued changes with it. */
	void built() {
		liveKids.clear();
		liveNodes.clear();
	}

	/**
	 * When the live check is on and the base layer is built, snapshots the in-place result, forces a full rebuild and compares
	 * the two. Returns whether it rebuilt.
	 */
	boolean checkInPlace(long[] phaseNs) {
		// Cleared first, so the check is owed at most once per in-place update even when it bails
		// out below.
		checkDue = false;
		PageView.Layer lower = layers.get(0);
		if (!LiveCheck.ON || lower.box == null || lower.build)
			return false;
		// Snapshot of the in-place result, taken before markBuild and buildDirty replace the box
		// tree.
		List<LiveCheck.Line> kept = LiveCheck.lines(lower.box);
		checkKept = !pv.needRecord;
		// With a record pending, the in-place frame is recorded now so that pv.last holds it as
		// checkFrame.
		if (pv.needRecord)
			pv.recording.record(phaseNs[0], phaseNs[1], true);
		checkFrame = pv.last;
		lower.markBuild("live check");
		pv.pipeline.buildDirty(phaseNs);
		LiveCheck.compare(kept, LiveCheck.lines(lower.box), lower.parsed.path());
		return true;
	}

	/** Compares the checked in-place frame with the rebuilt one once it is recorded. */
	void recorded() {
		// Nothing to compare unless checkInPlace captured a frame.
		if (checkFrame == null)
			return;
		if (checkKept)
			LiveCheck.compareKept(checkFrame, pv.recording.wholeAt(checkFrame.scrollers()),
					layers.get(0).parsed.path());
		else
			LiveCheck.compareFrames(checkFrame, pv.last, layers.get(0).parsed.path());
		// Cleared so each captured frame is compared exactly once.
		checkFrame = null;
	}

	/**
	 * Elements whose children changed. Cleared on rebuild.
	 */
	final Set<Element> liveKids = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Live node changes: the names that changed per node, or {@code null} when the node changed as a whole. Names accumulate
	 * until the update.
	 */
	private final Map<Node, Set<String>> liveNodes = new IdentityHashMap<>();

	/** Reads the queued changes and re-reads state in place. */
	final DomChanges names;
	private final ChildLists childLists;
	/**
	 * Raised only in inPlace, and only when the batch marked something or consumed a child-list
	 * batch.
	 */
	private long liveUpdates;

	/**
	 * Kill switch for the in-place path, property {@code armaweave.live.incremental}: {@code false} turns off
	 * {@link #liveState}.
	 */
	static final boolean LIVE_INCREMENTAL = !"false".equals(System.getProperty("armaweave.live.incremental"));

	/** Fallback root for a live document with no element child. */
	private Element emptyRoot;

	/**
	 * Why the last live update refused the in-place path (null when it applied), read by {@link #run}.
	 */
	private String liveBail;

	/**
	 * Reason given whenever a builder's rebuildsInPlace is false, for the base layer and for top
	 * layers alike.
	 */
	private static final String IN_NTH = "sheet uses :has() inside :nth-child(of S)";

	/**
	 * Queue one live change on a node: a name for a named change, {@code null} for a change to the node as a whole.
	 * Accumulates rather than overwriting.
	 */
	void liveName(Node node, String name) {
		// Null overwrites any names already gathered, since the whole node will be re-read.
		if (name == null) {
			liveNodes.put(node, null);
			return;
		}
		// Null is latched: once the node changed as a whole, per-name marking has nothing left to save.
		if (liveNodes.containsKey(node) && liveNodes.get(node) == null)
			return;
		// Example: "class" then "id" gives {class, id}; a later null replaces the set, and any
		// name after that is dropped by the latch above.
		liveNodes.computeIfAbsent(node, k -> new HashSet<>()).add(name);
	}

	/** True when the toggle is on and the base layer is built with no whole rebuild pending. */
	boolean liveState() {
		PageView.Layer lower = layers.get(0);
		// The base layer must be built, with a builder, not pending a whole build, and with no
		// parentStyle.
		return LIVE_INCREMENTAL && inPlaceDoc() && lower.id == 0 && !lower.build && lower.box != null
				&& lower.builder != null && lower.parentStyle == null;
	}

	/**
	 * True when there is a live document or the base layer's root is plain.
	 */
	boolean inPlaceDoc() {
		PageView.Layer lower = layers.get(0);
		// Reads as liveDoc present, or else a non-null root that is plain.
		return pv.liveDoc != null || lower.root != null && lower.root.plain();
	}

	/**
	 * The root element the live document exposes.
	 */
	Element documentRoot() {
		// First element child of the live document node.
		for (Node k : pv.liveDoc.node().children())
			if (k instanceof Element e)
				return e;
		if (emptyRoot == null)
			emptyRoot = pv.liveDoc.createElement("html");
		return emptyRoot;
	}

	/**
	 * Whether a node still hangs off the live document: everything is connected when there is none.
	 */
	boolean connected(Node n) {
		return pv.liveDoc == null || pv.liveDoc.isConnected(n);
	}

	/**
	 * A field's focus changed: queued as a live change where possible, otherwise its box is restyled in place or the layer
	 * rebuilt.
	 */
	void remakeField(PageView.Layer lower, Box box) {
		// On the in-place path the focus change is queued under ":focus own", which queued later
		// turns into a restyle of the element.
		if (lower.id == 0 && liveState() && box.source != null) {
			liveName(box.source, ":focus own");
			liveDirt();
			return;
		}
		Instance tree = box.inst;
		// Restyles in place only when the instance still owns this box and has a style; otherwise
		// the layer rebuilds.
		if (!lower.build && lower.box != null && tree.box == box && tree.style != null)
			ConstructionClimb.mark(lower.builder, tree, tree.style, tree.style);
		else
			lower.markBuild("field focus");
		pv.schedule();
	}

	/**
	 * View state changed for the given keys: each built layer owning a key records it for {@link #states}.
	 */
	void viewStateChanged(boolean open, String... ids) {
		for (PageView.Layer layer : layers)
			if (!layer.build && layer.box != null)
				for (String id : ids)
					if (layer.owns(id))
						((layer.stateKeys == null
								? layer.stateKeys = new LinkedHashMap<>()
								: layer.stateKeys)).merge(id, open, Boolean::logicalOr);
		pv.schedule();
	}

	/**
	 * Drains the recorded state keys of a layer: re-reads each attached box once. Returns whether anything changed.
	 */
	boolean states(PageView.Layer lower) {
		var keys = lower.stateKeys;
		// Detached before the checks, so keys are dropped even when the layer cannot use them.
		lower.stateKeys = null;
		if (keys == null || lower.build || lower.box == null)
			return false;
		boolean any = false;
		for (Map.Entry<String, Boolean> e : keys.entrySet()) {
			Box b = pv.byKey.get(e.getKey());
			Instance tree = b == null ? null : b.inst;
			// Skips keys whose box is gone, whose instance now points at another box, whose box
			// has no source, or whose instance is detached from the layer.
			if (tree == null || tree.box != b || b.source == null || !BoundChanges.attached(lower, tree))
				continue;
			// An open key passes null and a closed key passes an empty set as the names argument.
			any |= names.reread(lower, tree, DomChanges.Names.of(tree),
					e.getValue() ? null : Set.of(), false);
		}
		// Any re-read state makes an in-place check due, as run does for a live batch.
		checkDue |= any;
		return any;
	}

	/**
	 * A live change was queued: an unbuilt base layer drops the queue and rebuilds whole; a pass is scheduled either way.
	 */
	void liveDirt() {
		PageView.Layer lower = layers.get(0);
		// Without a built base layer there is nothing to patch, so the queue is dropped for a
		// whole build.
		if (lower.build || lower.box == null) {
			liveKids.clear();
			liveNodes.clear();
			lower.markBuild("liveDirt");
		}
		pv.schedule();
		if (pv.liveDoc != null)
			pv.liveDoc.geometryChanged();
	}

	/**
	 * Takes the queued changes and applies them to the layer.
	 */
	private boolean liveUpdate(PageView.Layer lower) {
		// Copied and cleared before applying, so changes queued during the update wait for the
		// next pass.
		List<Element> kids = new ArrayList<>(liveKids);
		Map<Node, Set<String>> nodes = new IdentityHashMap<>(liveNodes);
		liveKids.clear();
		liveNodes.clear();
		return liveUpdate(lower, kids, nodes);
	}

	/**
	 * The in-place update over given changes; records the reason when it refuses.
	 */
	private boolean liveUpdate(PageView.Layer lower, List<Element> kids, Map<Node, Set<String>> nodes) {
		if (lower.box == null || lower.builder == null || !inPlaceDoc()
				|| !lower.builder.rebuildsInPlace()) {
			// With no box, no builder, or no in-place document the reason is "no page built yet";
			// otherwise the builder refused in-place rebuilding.
			liveBail = lower.box == null || lower.builder == null || !inPlaceDoc() ? "no page built yet"
					: IN_NTH;
			return false;
		}
		liveBail = inPlace(lower, kids, nodes);
		return liveBail == null;
	}

	/**
	 * Applies a change batch to a layer's box tree in place, or returns why it could not.
	 */
	private String inPlace(PageView.Layer lower, List<Element> kids, Map<Node, Set<String>> nodes) {
		BoxBuilder reader = lower.builder;
		// Serial keys are refreshed from the page's live state before any change is read.
		reader.expansion.serialKeys(lower.parsed.page().live());
		// Upper layers inherit from the base layer's box tree.
		reader.inheritRoot(lower.id == 0 ? null : layers.get(0).box);
		Set<Element> bySerial = Collections.newSetFromMap(new IdentityHashMap<>());
		// Reads the batch into marks and collects in bySerial the elements whose child lists must
		// be applied.
		List<Object> marks = names.read(lower, kids, nodes, bySerial);
		String wall = bySerial.isEmpty() ? null : childLists.apply(lower, bySerial);
		if (wall != null) {
			// A refused child-list apply clears what the layer keeps before the whole rebuild.
			ConstructionPass.keepNone(lower);
			return wall;
		}
		// Consumed child-list batches count even when they moved no marker.
		if (names.mark(lower, marks) | queued(lower, nodes) || !bySerial.isEmpty())
			liveUpdates++;
		return null;
	}

	/**
	 * Restyles the connected elements whose focus changed. Returns whether any was marked.
	 */
	private boolean queued(PageView.Layer lower, Map<Node, Set<String>> nodes) {
		boolean any = false;
		for (Map.Entry<Node, Set<String>> e : nodes.entrySet()) {
			if (!(e.getKey() instanceof Element el))
				continue;
			// Only the focus name is handled here; other names were read through names earlier in
			// inPlace.
			if (e.getValue() != null && e.getValue().contains(":focus own") && connected(el)) {
				Instance tree = names.instanceOf(lower, el);
				// An element without an instance in this layer has no box to restyle.
				if (tree == null)
					continue;
				ConstructionClimb.mark(lower.builder, tree, tree.style, tree.style);
				any = true;
			}
		}
		return any;
	}

	/**
	 * Hands the queued changes under top-layer elements to those layers and applies them in place there; the base layer gets
	 * their anchors. Returns whether any change belonged to a top layer.
	 */
	private boolean tops() {
		Map<PageView.Layer, List<Element>> kids = new IdentityHashMap<>();
		Map<PageView.Layer, Map<Node, Set<String>>> nodes = new IdentityHashMap<>();
		List<Node> seen = new ArrayList<>();
		// Child-list changes under a top-layer element leave the base queue entirely.
		for (Iterator<Element> it = liveKids.iterator(); it.hasNext();) {
			Element e = it.next();
			PageView.Layer lower = topOf(e);
			if (lower == null)
				continue;
			kids.computeIfAbsent(lower, k -> new ArrayList<>()).add(e);
			seen.add(e);
			it.remove();
		}
		for (var it = liveNodes.entrySet().iterator(); it.hasNext();) {
			var e = it.next();
			PageView.Layer lower = topOf(e.getKey());
			if (lower == null)
				continue;
			nodes.computeIfAbsent(lower, k -> new IdentityHashMap<>()).put(e.getKey(), e.getValue());
			seen.add(e.getKey());
			// A fullscreen element's own change stays queued for the base layer as well.
			if (e.getKey() == lower.topEl && "fullscreen".equals(lower.topKind))
				continue;
			it.remove();
		}
		if (seen.isEmpty())
			return false;
		for (PageView.Layer lower : layers) {
			// Skips layers that are not top layers, received no changes, or are unbuilt or without
			// a builder.
			if (lower.topEl == null || !kids.containsKey(lower) && !nodes.containsKey(lower) || lower.build
					|| lower.box == null || lower.builder == null)
				continue;
			// Top layers use the same inPlace path as the base layer, with an empty list or map
			// for whichever kind they did not receive.
			String wall = lower.builder.rebuildsInPlace()
					? inPlace(lower, kids.getOrDefault(lower, List.of()),
							nodes.getOrDefault(lower, new IdentityHashMap<>()))
					: IN_NTH;
			// Only a refused batch counts as a whole rebuild.
			if (wall != null) {
				// Unlike run, this tally does not call Phases.wholeBuild.
				lower.markBuild("live refused: " + wall);
				pv.wholeReasons.merge(wall, 1L, Long::sum);
			}
		}
		PageView.Layer lower = layers.get(0);
		if (lower.box != null && !lower.build && lower.builder != null)
			for (Node n : seen)
				names.anchorsOnly(lower, n);
		return true;
	}

	/**
	 * The top layer whose element holds the node, or null when none does.
	 */
	private PageView.Layer topOf(Node n) {
		var tops = pv.layerStack.topEls;
		if (tops.isEmpty())
			return null;
		// Walks up from the node itself, so the nearest top-layer element that belongs to this
		// view's layers wins.
		for (Node at = n; at != null; at = at.parent()) {
			PageView.Layer lower = at instanceof Element e ? tops.get(e) : null;
			if (lower != null && layers.contains(lower))
				return lower;
		}
		return null;
	}

	/**
	 * Offer one layer a sheet change in place: the rules and keyframes of the changed parts feed its marks. Returns the reason
	 * it could not (null when consumed): a page-wide part ({@link StyleSheet#pageWide}).
	 */
	String sheetChange(PageView.Layer lower, StyleSheet was, StyleSheet wasBase, List<StyleSheet> wasParts, Page page) {
		// Serial keys are refreshed before any marks are fed.
		lower.builder.expansion.serialKeys(lower.parsed.page().live());
		// A swapped base sheet restyles the whole tree.
		if (page.sheetBase() != wasBase) {
			// markStyle(2) on the root instance, with no rule-level diff.
			lower.box.inst.markStyle(2);
			return null;
		}
		List<StyleSheet> now = page.sheetParts();
		// Parts whose occurrence counts differ are changed.
		Map<StyleSheet, Integer> oldCount = new IdentityHashMap<>();
		Map<StyleSheet, Integer> newCount = new IdentityHashMap<>();
		// Counted by identity: was [A, B, A] and now [A, B] give A counts 2 and 1, so A is
		// changed.
		for (StyleSheet s : wasParts)
			oldCount.merge(s, 1, Integer::sum);
		for (StyleSheet s : now)
			newCount.merge(s, 1, Integer::sum);
		Set<StyleSheet> mutated = Collections.newSetFromMap(new IdentityHashMap<>());
		for (var e : oldCount.entrySet())
			if (!e.getValue().equals(newCount.get(e.getKey())))
				mutated.add(e.getKey());
		// Parts present on only one side get a null count on the other side and are changed.
		for (var e : newCount.entrySet())
			if (!e.getValue().equals(oldCount.get(e.getKey())))
				mutated.add(e.getKey());

		// Kept parts that moved relative to each other are changed too.
		List<StyleSheet> oldOrder = new ArrayList<>();
		List<StyleSheet> newOrder = new ArrayList<>();
		for (StyleSheet s : wasParts)
			if (!mutated.contains(s))
				oldOrder.add(s);
		for (StyleSheet s : now)
			if (!mutated.contains(s))
				newOrder.add(s);
		// Parts left over have equal counts on both sides, so both lists are the same length.
		// Example: [A, B, C] to [B, A, C] marks A and B, while C stays kept.
		for (int i = 0; i < oldOrder.size(); i++)
			if (oldOrder.get(i) != newOrder.get(i)) {
				mutated.add(oldOrder.get(i));
				mutated.add(newOrder.get(i));
			}
		if (mutated.isEmpty())
			return null;
		boolean movers = false;
		Set<String> keyframes = new HashSet<>();
		for (StyleSheet p : mutated) {
			String reason = p.pageWide();
			// The first page-wide part met in the identity set's iteration order gives the reason,
			// and nothing is marked.
			if (reason != null)
				return reason;
			// Only changed parts that declare cascade layers can shift the layer order.
			movers |= p.layerCount() > 0;
			keyframes.addAll(p.keyframeNames());
		}
		// A changed cascade layer order restyles the whole tree.
		if (movers && !sameOrder(was.layerOrder(), page.sheet().layerOrder())) {
			lower.box.inst.markStyle(2);
			return null;
		}

		List<StyleSheet.Rule> changed = new ArrayList<>();
		for (StyleSheet p : mutated)
			changed.addAll(p.rules());
		// Only the changed parts' rules and keyframe names are passed as marks.
		lower.builder.marks.rulesChanged(lower.box.inst, changed, keyframes);
		return null;
	}

	/** Passes changed hosts to the layer's marks. */
	void hostsChanged(PageView.Layer lower, Set<Element> keys) {
		lower.builder.marks.hostsChanged(lower.box.inst, keys);
	}

	/** True when the two orders agree on every name both contain. */
	private static boolean sameOrder(List<String> olds, List<String> news) {
		Set<String> oldNames = new HashSet<>(olds);
		Set<String> newNames = new HashSet<>(news);
		List<String> oldRem = new ArrayList<>();
		List<String> newRem = new ArrayList<>();
		for (String name : olds)
			if (newNames.contains(name))
				oldRem.add(name);
		for (String name : news)
			if (oldNames.contains(name))
				newRem.add(name);
		// Names found in only one list are ignored. Example: [a, b, c] against [b, d, a] compares
		// [a, b] with [b, a], so the result is false.
		return oldRem.equals(newRem);
	}

	/** True when the element lives in a head directly under html. */
	static boolean inHead(Element p) {
		// Starts at p itself, so a head directly under html counts as being in a head.
		for (Element e = p; e != null; e = e.parent())
			if (e.tag().equals("head") && e.parent() != null && e.parent().tag().equals("html"))
				return true;
		return false;
	}

	/** The signature of the head's base hrefs and color-scheme metas. */
	String headSignature() {
		Element html = pv.liveDoc == null ? null : pv.liveDoc.documentElement();
		StringBuilder sig = new StringBuilder();
		if (html == null)
			return "";
		for (Node child : html.children())
			if (child instanceof Element head && head.tag().equals("head"))
				for (Node n : head.children()) {
					if (n instanceof Element e && e.tag().equals("base"))
						sig.append("b:").append(e.attr("href")).append(';');
					if (n instanceof Element meta && meta.tag().equals("meta")
							&& "color-scheme".equalsIgnoreCase(meta.attr("name")))
						sig.append("m:").append(meta.attr("content")).append(';');
				}
		// Example: a base with href x and a color-scheme meta with content dark give
		// "b:x;m:dark;".
		return sig.toString();
	}

	/** Last head signature, null until first seen. */
	private String headSeen;

	/**
	 * Whether the head signature is unchanged: the first call seeds it, every later call compares.
	 */
	boolean headSame() {
		String now = headSignature();
		// The first call seeds the signature and so reports it as unchanged.
		if (headSeen == null)
			headSeen = now;
		return now.equals(headSeen);
	}

	/** Whether the element is in a head that has no box. */
	boolean hiddenHead(Element e) {
		if (!inHead(e))
			return false;
		Element head = e;
		// inHead passed, so the walk upward reaches a head.
		while (!head.tag().equals("head"))
			head = head.parent();
		return pv.elements.boxOf(head) == null;
	}

	/** Whether the dependencies read any validity pseudo-class. */
	static boolean readsValidity(Selector.Deps deps) {
		for (String k : List.of(":valid", ":invalid", ":user-valid", ":user-invalid"))
			if (deps.subject.contains(k) || deps.ancestor.contains(k) || deps.sibling.contains(k)
					|| deps.wild.contains(k) || deps.has.contains(k) || deps.hasAny.contains(k))
				return true;
		return false;
	}

	/** A terse name for the first change a batch will apply. */
	private String firstChange() {
		// Child-list changes are preferred, and "first" is whatever each identity set's iterator
		// yields first.
		Node n = !liveKids.isEmpty() ? liveKids.iterator().next()
				: liveNodes.isEmpty() ? null : liveNodes.keySet().iterator().next();
		if (n == null)
			return null;
		Element el = n instanceof Element e ? e : n.parent();
		// A text node with no parent is named just "#text".
		if (el == null)
			return "#text";
		StringBuilder out = new StringBuilder(el.tag());
		if (el.attr("id") != null)
			out.append('#').append(el.attr("id"));
		String cls = el.attr("class");
		if (cls != null && !cls.isBlank())
			out.append('.').append(CssWords.splitSpaces(cls.strip())[0]);
		// A named change appends its name set; a text node appends " text"; an element whose
		// children changed appends " children"; an element changed as a whole gets no suffix
		// otherwise.
		if (n instanceof Element && liveNodes.get(n) != null)
			out.append(' ').append(liveNodes.get(n));
		else if (!(n instanceof Element))
			out.append(" text");
		else if (liveKids.contains(n))
			out.append(" children");
		return out.toString();
	}

}
