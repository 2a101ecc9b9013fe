/*
 * Keeps the view's layers in a map from id to Layer, where each Layer holds a Publisher that sends
 * snapshots to the page under that id and the Actions its guest callbacks run against.
 * Guest-to-host traffic comes in through action, bind and live. Each of these finds the layer
 * whose publisher's ref table resolves the incoming refs, thaws frozen values back into live
 * objects, and then acts on them. Slot paints are shared by the whole view. Freezes done here
 * record their slowest property read, and slowestRead compares that with each publisher's own
 * freezer.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.bind.Actions;
import dev.calbevel.armaweave.bind.Binds;
import dev.calbevel.armaweave.bind.Live;
import dev.calbevel.armaweave.bind.Scope;
import dev.calbevel.armaweave.data.ActionCall;
import dev.calbevel.armaweave.data.BindWrite;
import dev.calbevel.armaweave.data.FrozenCell;
import dev.calbevel.armaweave.data.FrozenList;
import dev.calbevel.armaweave.data.FrozenMap;
import dev.calbevel.armaweave.data.LiveRef;
import dev.calbevel.armaweave.data.ObjectRef;
import dev.calbevel.armaweave.data.ReadPlan;
import dev.calbevel.armaweave.data.Snapshot;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.page.PageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The view's layers: the main one at id 0 plus the ones added later. Every layer keeps its own
 * {@link Publisher}, which publishes to the page under the layer's id, and the actions its action
 * calls and bind writes resolve against.
 */
final class ViewLayers {

    private final HostThread host;

    private final PageView page;

    /**
     * The constructor installs layer 0. Calling add with an id already present replaces that
     * layer, publisher and all, and remove(0) leaves main() and the fallback in live() with no
     * layer.
     */
    private final Map<Integer, Layer> layers = new HashMap<>();

    /** The slot paints, by canvas name (see {@link View.SlotPaint}) — window-level, not per layer. */
    private final Map<String, View.SlotPaint> paints = new HashMap<>();

    /** The slowest property read a freeze here has done, by name — see {@link #slowestRead()}. */
    private String slowestName;

    /**
     * Starts at zero with slowestName null, so the first freeze whose freezer timed a read
     * replaces both.
     */
    private long slowestNanos;

    /** One layer: its own publisher, and the actions its callbacks resolve against. */
    final class Layer {
        final Publisher publisher;

        final Actions actions;

        Layer(int id, Actions actions) {
            // A null actions becomes a fresh Actions, so action() can call layer.actions.run
            // without a null check; the main layer is always built this way.
            this.actions = actions != null ? actions : new Actions();
            // The lambda captures id, so everything this publisher emits reaches the page tagged
            // with its own layer.
            publisher = new Publisher(host, s -> page.publish(id, s));
        }
    }

    ViewLayers(HostThread host, PageView page) {
        this.host = host;
        this.page = page;
        layers.put(0, new Layer(0, null));
    }

    Layer main() {
        return layers.get(0);
    }

    Layer get(int id) {
        return layers.get(id);
    }

    Layer add(int id, Actions actions) {
        Layer layer = new Layer(id, actions);

        layers.put(id, layer);

        return layer;
    }

    void remove(int id) {
        layers.remove(id);
    }

    /** Installs a canvas's slot paint, replacing any earlier one under the same name. */
    void paint(String canvasName, View.SlotPaint paint) {
        paints.put(canvasName, paint);
    }

    View.SlotPaint paint(String canvasName) {
        return paints.get(canvasName);
    }

    /**
     * Freezes a model for the client through a fresh ref table — unless it arrives frozen already, in
     * which case the {@link Snapshot} is returned as it is. A null model freezes to an empty snapshot.
     */
    Snapshot freeze(Object model, ReadPlan plan) {
        // An incoming Snapshot is passed through as is, with no ref table opened and no read
        // timing recorded.
        if (model instanceof Snapshot frozen) {
            return frozen;
        }

        if (model == null) {
            return Snapshot.of(Map.of());
        }

        // Each freeze opens its own ref table scope, closed again once the walk is done.
        RefTable refs = new RefTable(host);

        // begin and end bracket the whole walk; the finally closes the scope even when a property
        // read throws.
        refs.begin();
        try {
            Freezer freezer = new Freezer(refs);

            Snapshot frozen = Snapshot.of(freezer.root(model, plan));

            // Only freezes done here update these two fields; the publishers' freezers are read
            // separately in slowestRead.
            if (freezer.slowName != null && freezer.slowNanos > slowestNanos) {
                slowestNanos = freezer.slowNanos;

                slowestName = freezer.slowName;
            }

            return frozen;
        } finally {
            refs.end();
        }
    }

    /** The slowest property read any freeze has done, with its time — {@code -} if none yet. */
    String slowestRead() {
        String name = slowestName;

        long nanos = slowestNanos;

        for (Layer l : layers.values()) {
            // Each layer's own publisher timed its freezes.
            Freezer f = l.publisher.freezer();

            // A freezer that never timed a read has a null slowName and is skipped, even if its
            // nanos are set.
            if (f.slowName != null && f.slowNanos > nanos) {
                nanos = f.slowNanos;

                name = f.slowName;
            }
        }

        // Example: slowestNanos 2_500_000 for a read named title formats as "title 2.50 ms";
        // Locale.ROOT keeps the decimal separator a dot.
        return name == null ? "-" : String.format(Locale.ROOT, "%s %.2f ms", name, nanos / 1_000_000.0);
    }

    /**
     * Runs a callback from the layer the guest fired in, with its arguments thawed back into that
     * layer's live objects. Returns false when the layer is gone.
     */
    boolean action(ActionCall call) {
        Layer layer = layers.get(call.layer());

        if (layer == null) {
            return false;
        }

        // Each argument is thawed against this layer's own ref table, so a ref issued by another
        // layer stays frozen here.
        List<Object> args = new ArrayList<>(call.args().size());

        for (Object a : call.args()) {
            args.add(thaw(layer, a));
        }

        layer.actions.run(call.action(), args);

        return true;
    }

    /** A guest-to-host binding assignment: {@code name} on the model, or the layer's bound cell. */
    void bind(BindWrite write) {
        Object value = write.value();

        // Layers are tried in map order, and the first whose ref table resolves the cell or owner
        // takes the write. A write that no layer resolves changes nothing and triggers no
        // republish.
        for (Layer layer : layers.values()) {
            RefTable refs = layer.publisher.refs();

            if (write.cell() != null) {
                Object cell = refs.cell(write.cell());

                if (cell != null) {
                    // The cell is written by binding it as the variable cell in a one-entry root
                    // scope and writing the path cell.
                    Binds.write(Scope.root(Map.of("cell", cell)), Binds.Path.parse("cell"), value);

                } else {
                    continue;
                }
            } else {
                Object owner = refs.object(write.owner());

                if (owner != null) {
                    // write.name() is parsed as a bind path and written relative to the resolved
                    // owner as the scope root.
                    Binds.write(Scope.root(owner), Binds.Path.parse(write.name()), value);

                } else {
                    continue;
                }
            }

            // republish so the guest sees the value the host now holds
            layer.publisher.republish();

            return;
        }
    }

    /**
     * Resolves frozen values back into the live objects they stand for, in this layer's id scope,
     * recursively through lists. A reference that no longer resolves stays as it is. A
     * {@link FrozenMap} resolves through its origin when it has one; a map without one stays the map
     * itself.
     */
    private Object thaw(Layer layer, Object value) {
        // An ObjectRef becomes the live object it names; if the ref table no longer has it, the
        // ref itself is passed on.
        if (value instanceof ObjectRef ref) {
            Object live = layer.publisher.refs().object(ref);

            return live != null ? live : value;
        }

        // A FrozenMap with an origin thaws to the origin's live object. Without an origin, or when
        // the origin no longer resolves, the frozen map itself is passed and its entries are not
        // thawed.
        if (value instanceof FrozenMap map && map.origin() != null) {
            Object live = layer.publisher.refs().object(map.origin());

            return live != null ? live : value;
        }

        // A frozen cell thaws to the value it carries, not to a live cell.
        if (value instanceof FrozenCell cell) {
            return cell.value();

        }

        // Lists are rebuilt as plain ArrayLists with each element thawed recursively, so nested
        // lists and refs inside them resolve too.
        if (value instanceof FrozenList list) {
            List<Object> out = new ArrayList<>(list.size());

            for (Object o : list) {
                out.add(thaw(layer, o));
            }

            return out;
        }

        return value;
    }

    /**
     * The current value of an encoded live binding, looked up in {@code layer}'s refs (the main
     * layer's if that layer is gone); the ref's sample when there is no value.
     */
    Object live(int layer, LiveRef ref) {
        Layer l = layers.get(layer);

        // A layer that is gone falls back to layer 0, which the constructor installs.
        if (l == null) {
            l = layers.get(0);
        }

        Live<?> live = l.publisher.refs().live(ref);

        Object v = live == null ? null : live.get();

        // The sample is used both when the table has no such live and when the live's get returns
        // null.
        return v != null ? v : ref.sample();
    }

}
