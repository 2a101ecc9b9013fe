// Stand-in for Fabric API's special model renderer registry: the codec of each mod's special item model renderer, by id.
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;

public final class SpecialModelRendererRegistry {
    private static final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> CODECS = new ConcurrentHashMap<>();

    private SpecialModelRendererRegistry() {}

    public static void register(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) {
        if (CODECS.putIfAbsent(id, codec) != null) throw new IllegalArgumentException("Special model renderer " + id + " is already registered");
    }

    public static MapCodec<? extends SpecialModelRenderer.Unbaked<?>> get(Identifier id) {
        return CODECS.get(id);
    }
}
