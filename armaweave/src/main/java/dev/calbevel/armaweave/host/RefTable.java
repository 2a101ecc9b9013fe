/*
 * Maps live objects to int ids and back for the owner thread. byObject and byId always hold the
 * same entries. id issues or reuses an id and stamps it with the current generation. Each
 * begin/end pair is one generation, and end periodically sweeps entries that have not been stamped
 * recently. This bounds how long the table keeps a strong reference to a target.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.bind.Live;
import dev.calbevel.armaweave.bind.Value;
import dev.calbevel.armaweave.data.CellRef;
import dev.calbevel.armaweave.data.LiveRef;
import dev.calbevel.armaweave.data.ObjectRef;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/// The owner-thread registry that turns live objects into numeric references and back.
///
/// Identity is by `IdentityHashMap`: two equal-but-distinct objects get distinct ids. Resolution through
/// [#cell], [#live] and [#object] is checked against the host thread. Ids are looked up in a `HashMap`,
/// so an unknown id resolves to null.
public final class RefTable {
	/// How many generations an entry survives without being stamped again; also how often the sweep runs.
	private static final int KEEP = 3;

	private final HostThread host;

	private static final class Entry {
		final int id;
		final Object target;
		int seen;

		Entry(int id, Object target) {
			this.id = id;
			this.target = target;
		}
	}

	/**
	 * Both maps are changed together in id and end, so an id resolves exactly while its object is
	 * registered.
	 */
	private final Map<Object, Entry> byObject = new IdentityHashMap<>();
	private final Map<Integer, Entry> byId = new HashMap<>();
	/**
	 * The counter is static, so ids are unique across every table in the process and start at 1.
	 */
	private static final AtomicInteger IDS = new AtomicInteger(1);
	private int generation;

	public RefTable(HostThread host) {
		this.host = host;
	}

	/// Opens a new generation, once per walk.
	void begin() {
		generation++;
	}

	/// Every [#KEEP] generations, drops the entries not stamped within the last `KEEP` generations.
	void end() {
		// Worked case: sweeps run at generations 3, 6 and 9. An entry last stamped at 2 is dropped
		// at 6, because 6 - 2 = 4; one stamped at 4 survives 6 and is dropped at 9.
		if (generation % KEEP != 0) {
			return;
		}
		Iterator<Entry> it = byObject.values().iterator();

		while (it.hasNext()) {
			Entry e = it.next();

			if (generation - e.seen >= KEEP) {
				// Removing through the iterator is the safe way to remove while walking the
				// identity map; byId is updated in step with it.
				it.remove();
				byId.remove(e.id);
			}
		}
	}

	/// The id of `target`, issuing one if needed, stamped with the current generation.
	int id(Object target) {
		Entry e = byObject.get(target);

		if (e == null) {
			// The table keeps a strong reference to target until a sweep removes it.
			e = new Entry(IDS.getAndIncrement(), target);
			byObject.put(target, e);
			byId.put(e.id, e);
		}
		// Existing entries are restamped too; this is what keeps an object in use from being
		// swept.
		e.seen = generation;

		return e.id;
	}

	private Object find(int id, String site) {
		// The thread check comes before the lookup, so a call off the host thread fails even for
		// an unknown id.
		host.check(site);

		Entry e = byId.get(id);

		return e == null ? null : e.target;
	}

	public Value<?> cell(CellRef ref) {
		// An id whose object is not the expected kind resolves to null, just like an unknown id.
		return find(ref.id(), "RefTable.cell") instanceof Value<?> v ? v : null;
	}

	public Live<?> live(LiveRef ref) {
		return find(ref.id(), "RefTable.live") instanceof Live<?> v ? v : null;
	}

	public Object object(ObjectRef ref) {
		return find(ref.id(), "RefTable.object");
	}
}
