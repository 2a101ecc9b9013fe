// Stand-in for the game's store of submitted draws: each submission's geometry is written into a vertex buffer of its render type, which is then dropped (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private final ByteBufferBuilder memory = new ByteBufferBuilder(1 << 16);

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return this;
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
        BufferBuilder builder = new BufferBuilder(memory, type.primitiveTopology(), type.format());
        renderer.render(poseStack.last(), builder);
        MeshData mesh = builder.build();
        if (mesh != null) mesh.close();
    }
}
