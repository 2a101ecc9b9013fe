// Stand-in for the game's texture atlas: no art is stitched, so every sprite is a blank placeholder covering the whole atlas.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");

    private final Map<Identifier, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlas(Identifier location) {
        // A fixed 16 by 16 texture for any location, where the game's atlas sizes its texture to
        // the sprites it stitches.
        texture = RenderSystem.getDevice().createTexture(location::toString, 0, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1);
        textureView = RenderSystem.getDevice().createTextureView(texture);
        sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.computeIfAbsent(name, n -> new TextureAtlasSprite(0f, 0f, 1f, 1f));
    }
}
