// Stand-in for the game's frame renderer: holds the main target, camera, overlay, lighting and light map, runs the
// client's frame, and draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.texture.OverlayTexture;

public class GameRenderer {
    private final RenderTarget mainRenderTarget;
    private final Camera mainCamera = new Camera();
    private final OverlayTexture overlayTexture = new OverlayTexture();
    private final Lighting lighting = new Lighting();
    /**
     * Nothing writes to this light map after it is created, whereas the game refreshes its light
     * map every frame from the level's light.
     */
    private final GpuTextureView lightmap = RenderSystem.getDevice().createTextureView(
            RenderSystem.getDevice().createTexture(() -> "light map", 0, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1));
    private final Runnable frame;

    public GameRenderer(int width, int height, Runnable frame) {
        mainRenderTarget = new RenderTarget("main", width, height, true);
        this.frame = frame;
    }

    /** One frame of the client. */
    public void render() {
        lighting.updateLevel();
        frame.run();
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public Lighting lighting() {
        return lighting;
    }

    public OverlayTexture overlayTexture() {
        return overlayTexture;
    }

    public GpuTextureView lightmap() {
        return lightmap;
    }
}
