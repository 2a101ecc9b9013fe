// Stand-in for the game's prepared render type: binds its pipeline and textures to a pass and draws a staged buffer.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;

public record PreparedRenderType(CompiledRenderPipeline pipeline, List<Texture> textures) {
    public void drawFromBuffer(StagedVertexBuffer.ExecuteInfo info, RenderPass pass) {
        pass.setPipeline(pipeline);
        for (Texture texture : textures) pass.setUniform(texture.name(), texture.textureView(), texture.sampler());
        pass.setVertexBuffer(0, info.vertices());
        pass.draw(info.vertexCount(), 1, 0, 0);
    }

    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {
    }
}
