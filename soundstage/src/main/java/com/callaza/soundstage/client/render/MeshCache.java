/*
 * One StaticMesh's table of bakes, looked up by the caller's key, the whole light level, the form
 * and the shader-pack state. Every table's bakes share one byte budget (BakeRetention): a hit marks
 * the bake drawn this frame, a kept bake is weighed by its bytes() and reweighed when that changes,
 * and the once-a-frame sweep closes the bakes it retires and drops them from their tables. Used on
 * the render thread only.
 */
package com.callaza.soundstage.client.render;

import com.callaza.soundstage.core.BakeRetention;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A byte-budgeted table of baked meshes. */
final class MeshCache {

    /** The budget every table's bakes share. */
    private static final BakeRetention RETENTION = new BakeRetention();
    /** Reused by sweep and closeAll. */
    private static final List<BakeRetention.Entry> CLOSING = new ArrayList<>();

    private record Key(Object key, int light, StaticMesh.Form form, boolean extended) {
    }

    /** A kept bake, and where it is filed. */
    private static final class Kept extends BakeRetention.Entry {
        final MeshCache table;
        final Key key;
        final StaticMesh.Baked baked;

        Kept(MeshCache table, Key key, StaticMesh.Baked baked) {
            this.table = table;
            this.key = key;
            this.baked = baked;
        }
    }

    private final Map<Key, Kept> bakes = new HashMap<>();

    /** The bake kept under these values, marked drawn this frame, or null. */
    StaticMesh.Baked find(Object key, int light, StaticMesh.Form form, boolean extended) {
        Kept kept = bakes.get(new Key(key, light, form, extended));
        if (kept == null) return null;
        RETENTION.drawn(kept);
        return kept.baked;
    }

    /** Keeps a new bake under these values, weighed by its size, and returns it. */
    StaticMesh.Baked keep(Object key, int light, StaticMesh.Form form, boolean extended, StaticMesh.Baked baked) {
        Kept kept = new Kept(this, new Key(key, light, form, extended), baked);
        bakes.put(kept.key, kept);
        baked.weighedBy = kept;
        RETENTION.add(kept, baked.bytes());
        return baked;
    }

    /** Charges a kept bake's new size to the budget. */
    static void reweigh(StaticMesh.Baked baked) {
        if (baked.weighedBy != null) RETENTION.resize(baked.weighedBy, baked.bytes());
    }

    /** Once a frame: closes the bakes left unseen too long, or the oldest while over budget. */
    static void sweep() {
        RETENTION.sweep(System.nanoTime(), CLOSING);
        retire(CLOSING);
    }

    /** Closes every kept bake of every table. */
    static void closeAll() {
        RETENTION.removeAll(CLOSING);
        retire(CLOSING);
    }

    private static void retire(List<BakeRetention.Entry> entries) {
        for (BakeRetention.Entry entry : entries) {
            Kept kept = (Kept) entry;
            kept.table.bakes.remove(kept.key, kept);
            kept.baked.weighedBy = null;
            kept.baked.close();
        }
        if (entries == CLOSING) CLOSING.clear();
    }
}
