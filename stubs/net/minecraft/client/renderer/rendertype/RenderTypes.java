// Stand-in for the game's standard render types.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {}

    /**
     * Each call builds a new render type here, whereas the game keeps one render type per texture
     * and returns it on later calls.
     */
    public static RenderType entitySolid(Identifier texture) {
        return RenderType.create("entity_solid", RenderSetup.builder(RenderPipelines.ENTITY_SOLID)
                .withTexture("Sampler0", texture).useLightmap().useOverlay().createRenderSetup());
    }

    public static RenderType entityCutout(Identifier texture) {
        return RenderType.create("entity_cutout", RenderSetup.builder(RenderPipelines.ENTITY_CUTOUT)
                .withTexture("Sampler0", texture).useLightmap().useOverlay().createRenderSetup());
    }

    public static RenderType cutoutMovingBlock() {
        return RenderType.create("cutout_moving_block", RenderSetup.builder(RenderPipelines.ENTITY_CUTOUT)
                .withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS).useLightmap().createRenderSetup());
    }

    public static RenderType textPolygonOffset(Identifier texture) {
        return RenderType.create("text_polygon_offset", RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT)
                .withTexture("Sampler0", texture).useLightmap().createRenderSetup());
    }
}
