/*
 * Turns a model into a frozen tree by walking it alongside a ReadPlan. root resets the deep-value
 * count and hands the model to value, which dispatches each object by kind. Live, Value,
 * PureFunction, Invocable, plain leaves and number arrays are handled the same way at every depth.
 * Other objects go to whole when the plan node is deep, to shallow when it is a leaf, and to list
 * when they are iterables; otherwise only the names the plan lists are read. Every live, cell and
 * object reference takes its id from the shared RefTable.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.bind.Expr;
import dev.calbevel.armaweave.bind.Invocable;
import dev.calbevel.armaweave.bind.Live;
import dev.calbevel.armaweave.bind.Props;
import dev.calbevel.armaweave.bind.Shape;
import dev.calbevel.armaweave.bind.Value;
import dev.calbevel.armaweave.data.CellRef;
import dev.calbevel.armaweave.data.Data;
import dev.calbevel.armaweave.data.FrozenCell;
import dev.calbevel.armaweave.data.FrozenList;
import dev.calbevel.armaweave.data.FrozenMap;
import dev.calbevel.armaweave.data.LiveRef;
import dev.calbevel.armaweave.data.ObjectRef;
import dev.calbevel.armaweave.data.PureFunction;
import dev.calbevel.armaweave.data.ReadPlan;
import dev.calbevel.armaweave.data.Strict;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads one model into the frozen tree a page is published from, down the {@link ReadPlan} its
 * layout declared.
 *
 * <p>Names the plan lists are read and frozen; a planned leaf is read shallow, or whole when the
 * plan asks for it, bounded by {@link #DEEP_LEVELS} and {@link #DEEP_VALUES}. Past the bounds a value
 * becomes an {@link ObjectRef}. A {@link Live} becomes a {@link LiveRef} with a sample of its text.
 *
 * <p>{@link #slowName} and {@link #slowNanos} record the slowest top-level name frozen.
 */
final class Freezer {

	/** How many levels below a leaf a whole read may go. */
	private static final int DEEP_LEVELS = 6;

	/** How many values one freeze may read whole. */
	private static final int DEEP_VALUES = 4096;

	/**
	 * Supplies every id this class writes into LiveRef, CellRef and ObjectRef.
	 */
	private final RefTable refs;

	/** The slowest top-level name frozen, and how long it took. */
	String slowName;
	long slowNanos;

	/**
	 * Counts the maps, iterables and property objects whole has expanded since root last reset it;
	 * leaves and number arrays are not counted.
	 */
	private int deepValues;
	/**
	 * True only from root until value reaches its first names loop, so only the top level's names
	 * are timed.
	 */
	private boolean timing;

	Freezer(RefTable refs) {
		this.refs = refs;
	}

	/** Freezes {@code model} down the plan the page's layout declared. */
	FrozenMap root(Object model, ReadPlan plan) {
		// The reset makes DEEP_VALUES a per-freeze bound; slowName and slowNanos are not reset, so
		// they keep the slowest name seen across calls.
		deepValues = 0;
		timing = true;
		Object v = value(model, plan);
		timing = false;
		// A model that does not freeze to a map, such as null or a string, gives FrozenMap.EMPTY.
		return v instanceof FrozenMap m ? m : FrozenMap.EMPTY;
	}

	// --- by plan --------------------------------------------------------------------------------

	/** Freezes {@code v} against {@code node}, the plan the layout declared along that path. */
	private Object value(Object v, ReadPlan node) {
		if (v == null) return null;
		// Live is tested before Value, so an object that is both becomes a LiveRef.
		if (v instanceof Live) return new LiveRef(refs.id(v), sample((Live<?>) v));
		// A Value freezes as the value it holds, with its cell id.
		if (v instanceof Value<?> cell) {
			// The held value is frozen against the same plan node, so wrapping a value in a cell
			// does not change how the plan reads it.
			return new FrozenCell(value(cell.get(), node), new CellRef(refs.id(cell)));
		}
		// Tested before Invocable, so a PureFunction that is also Invocable passes through rather
		// than being refused.
		if (v instanceof PureFunction) return v;
		// A function a page thread may not call.
		if (v instanceof Invocable) return refuse(node, v);
		Object leaf = leaf(v);
		// NONE rather than null marks not a leaf, keeping the sentinel apart from any value.
		if (leaf != NONE) return leaf;
		Object numbers = numbers(v);
		if (numbers != null) return numbers;

		// When a node is both deep and a leaf, deep wins.
		if (node.deep()) return whole(v, node, 0);
		if (node.leaf()) return shallow(v, node, 0);

		if (v instanceof Iterable<?> it) return list(it, node);

		// The names the plan lists, read from a map or from the object's properties.
		FrozenMap.Builder out = FrozenMap.builder();
		// Clearing timing before the loop keeps every nested value call from timing its own names.
		boolean top = timing;
		timing = false;
		for (String name : node.names()) {
			long t0 = top ? System.nanoTime() : 0;
			// A Map is read by key even if it also has properties.
			Object read = v instanceof Map ? ((Map<?, ?>) v).get(name) : Props.raw(v, name);
			out.put(name, value(read, node.child(name)));
			// Each name's time includes freezing its whole subtree; only a new maximum replaces
			// the record.
			if (top && System.nanoTime() - t0 > slowNanos) {
				slowNanos = System.nanoTime() - t0;
				slowName = name;
			}
		}
		// Only a non-map object read under an identity node carries an origin.
		return out.build(node.identity() && !(v instanceof Map) ? origin(v) : null);
	}

	/** A list, each item frozen by its own slot's plan or the plan for all items; unplanned items are null. */
	private Object list(Iterable<?> source, ReadPlan node) {
		List<Object> items = new ArrayList<>();
		int i = 0;
		for (Object next : source) {
			// Example: with a child plan for "0" and an items plan, item 0 uses the first and
			// every later item the second; with neither, the item freezes as null.
			ReadPlan given = node.child(String.valueOf(i++));
			if (given == null) given = node.items();
			items.add(given == null ? null : value(next, given));
		}
		return FrozenList.of(items);
	}

	// --- whole shape ----------------------------------------------------------------------------

	/** Strings, numbers, enums and data values, or {@link #NONE} when {@code v} is none of them. */
	private static Object leaf(Object v) {
		// Boxed primitives, strings and big numbers are returned unchanged.
		if (v instanceof String || v instanceof Boolean
				|| v instanceof Integer || v instanceof Long || v instanceof Double
				|| v instanceof Float || v instanceof Short || v instanceof Byte
				|| v instanceof Character
				|| v instanceof BigDecimal || v instanceof BigInteger) return v;
		if (v instanceof CharSequence s) return s.toString();
		// Any other Number, such as AtomicInteger, is widened to a double.
		if (v instanceof Number n) return n.doubleValue();
		if (v instanceof Enum<?> e) return e.name();
		if (v instanceof Data) return v;
		return NONE;
	}

	private static final Object NONE = new Object();

	/** Double, float and int arrays, frozen as lists of doubles; null for anything else. */
	private static Object numbers(Object v) {
		// Each element is boxed as a Double; other primitive arrays are not handled here.
		if (v instanceof double[] a) {
			Object[] o = new Object[a.length];
			for (int i = 0; i < o.length; i++) o[i] = a[i];
			return FrozenList.ofTrusted(o);
		}
		if (v instanceof float[] a) {
			Object[] o = new Object[a.length];
			for (int i = 0; i < o.length; i++) o[i] = (double) a[i];
			return FrozenList.ofTrusted(o);
		}
		if (v instanceof int[] a) {
			Object[] o = new Object[a.length];
			for (int i = 0; i < o.length; i++) o[i] = (double) a[i];
			return FrozenList.ofTrusted(o);
		}
		return null;
	}

	/** Maps and iterables read up to four levels down; anything else becomes a reference. */
	private Object shallow(Object v, ReadPlan node, int level) {
		// Level counts nesting below the leaf: levels 0 to 3 expand maps and iterables, and level
		// 4 becomes an ObjectRef. Example: a map inside a list inside the leaf map sits at level 2
		// and is still expanded.
		if (level < 4 && v instanceof Map<?, ?> m) {
			FrozenMap.Builder out = FrozenMap.builder();
			for (Map.Entry<?, ?> e : m.entrySet()) {
				// Keys are turned into strings, so keys whose text matches end up under the same
				// name.
				out.put(String.valueOf(e.getKey()), item(e.getValue(), node, level));
			}
			return out.build(null);
		}
		if (level < 4 && v instanceof Iterable<?> it) {
			List<Object> out = new ArrayList<>();
			for (Object item : it) out.add(item(item, node, level));
			return FrozenList.of(out);
		}
		// Plain objects are never read by property here, unlike in whole.
		return ref(v);
	}

	private Object item(Object v, ReadPlan node, int level) {
		if (v == null) return null;
		if (v instanceof Live) return new LiveRef(refs.id(v), sample((Live<?>) v));
		if (v instanceof Value<?> cell) {
			return new FrozenCell(item(cell.get(), node, level), new CellRef(refs.id(cell)));
		}
		if (v instanceof PureFunction) return v;
		if (v instanceof Invocable) return refuse(node, v);
		Object leaf = leaf(v);
		if (leaf != NONE) return leaf;
		Object numbers = numbers(v);
		if (numbers != null) return numbers;
		// Containers go one level deeper, with the same plan node passed down unchanged.
		return shallow(v, node, level + 1);
	}

	private Object whole(Object v, ReadPlan node, int level) {
		if (v == null) return null;
		if (v instanceof Live) return new LiveRef(refs.id(v), sample((Live<?>) v));
		if (v instanceof Value<?> cell) {
			return new FrozenCell(whole(cell.get(), node, level), new CellRef(refs.id(cell)));
		}
		if (v instanceof PureFunction) return v;
		if (v instanceof Invocable) return refuse(node, v);
		Object leaf = leaf(v);
		if (leaf != NONE) return leaf;
		Object numbers = numbers(v);
		if (numbers != null) return numbers;

		// Past the bounds a value becomes a reference.
		if (level >= DEEP_LEVELS || ++deepValues > DEEP_VALUES) return ref(v);

		if (v instanceof Map<?, ?> m) {
			FrozenMap.Builder out = FrozenMap.builder();
			for (Map.Entry<?, ?> e : m.entrySet()) {
				out.put(String.valueOf(e.getKey()), whole(e.getValue(), node, level + 1));
			}
			return out.build(null);
		}
		if (v instanceof Iterable<?> it) {
			List<Object> out = new ArrayList<>();
			for (Object item : it) out.add(whole(item, node, level + 1));
			return FrozenList.of(out);
		}
		// Any other object is read by the property names of its class.
		FrozenMap.Builder out = FrozenMap.builder();
		// The class's property names come from Shape, and each value is read through Props.raw.
		for (String name : Shape.names(v.getClass())) {
			out.put(name, whole(Props.raw(v, name), node, level + 1));
		}
		return out.build(origin(v));
	}

	// --- identity and samples -------------------------------------------------------------------

	/** The identity of the object a frozen map was read from. */
	private ObjectRef origin(Object v) {
		// Carries an id but no text, unlike ref, since the map itself holds the object's contents.
		return new ObjectRef(refs.id(v), "");
	}

	/** An unread object's identity and its {@code toString}. */
	private ObjectRef ref(Object v) {
		// An unread value keeps its string form for display; a null string form becomes the text
		// null.
		return new ObjectRef(refs.id(v), String.valueOf(v));
	}

	/** Reports a function the page may not call as a strict violation and freezes it as null. */
	private static Object refuse(ReadPlan node, Object v) {
		// The plan's line number points the report at the layout line that read the function; the
		// slot then freezes as null.
		Strict.violation("publish", "line " + node.line() + " reads a " + v.getClass().getName()
				+ ", a function a page thread may not call; hand the page a PureFunction");
		return null;
	}

	private static String sample(Live<?> live) {
		try {
			// A sample that throws becomes an empty string, so the LiveRef is still produced.
			return Expr.text(live.get());
		} catch (RuntimeException incalculable) {
			return ""; // a sample that throws is no sample, not a reason to lose the rest of the leaf
		}
	}
}
