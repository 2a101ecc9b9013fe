// Stand-in for Fabric API's resource loader: reload listeners per pack type, in an order that honours
// "after" orderings, run by the stand-in when that side's resources load.
package net.fabricmc.fabric.api.resource.v1;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);

    private final PackType type;
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();
    private final List<Identifier[]> orderings = new ArrayList<>();

    private ResourceLoader(PackType type) {
        this.type = type;
    }

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, ResourceLoader::new);
    }

    public synchronized void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) throw new IllegalStateException("Reload listener " + id + " already registered");
    }

    /** Makes the second listener run after the first. */
    public synchronized void addListenerOrdering(Identifier first, Identifier second) {
        orderings.add(new Identifier[] {first, second});
    }

    /** The listeners in registration order, each moved after those it must follow. */
    public synchronized List<PreparableReloadListener> ordered() {
        List<Identifier> order = new ArrayList<>(listeners.keySet());
        for (Identifier[] pair : orderings) {
            if (order.contains(pair[0]) && order.indexOf(pair[1]) < order.indexOf(pair[0])) {
                order.remove(pair[1]);
                order.add(order.indexOf(pair[0]) + 1, pair[1]);
            }
        }
        return order.stream().map(listeners::get).toList();
    }

    /** Runs every listener, one after another, over the class path's resources. */
    public CompletableFuture<Void> reload(Executor executor) {
        ResourceManager manager = ResourceManager.classPath(type);
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (PreparableReloadListener listener : ordered()) chain = chain.thenCompose(v -> listener.reload(manager, executor));
        return chain;
    }
}
