// Stand-in for Fabric API's creative tab events: listeners that add to one tab when its items are built.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeModeTabEvents {
    private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> EVENTS = new ConcurrentHashMap<>();

    private CreativeModeTabEvents() {}

    public static Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
        return EVENTS.computeIfAbsent(tab, k -> new Event<>(l -> out -> l.forEach(x -> x.modifyOutput(out))));
    }

    /** Called by the stand-in tab while it builds its items. */
    public static void fill(ResourceKey<CreativeModeTab> key, CreativeModeTab tab, CreativeModeTab.Output output) {
        Event<ModifyOutput> event = EVENTS.get(key);
        if (event != null) event.invoker().modifyOutput(new FabricCreativeModeTabOutput(tab, output));
    }

    @FunctionalInterface
    public interface ModifyOutput {
        void modifyOutput(FabricCreativeModeTabOutput output);
    }
}
