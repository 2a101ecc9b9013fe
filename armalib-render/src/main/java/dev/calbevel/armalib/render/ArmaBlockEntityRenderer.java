/*
 * Adapts the game's block entity renderer contract, which extracts a render state and submits it
 * later, to subclasses that draw straight from the block entity. The state keeps the block entity
 * and the partial tick; submit hands both to render with a DrawTarget over the collector and the
 * light the game extracted into the state. The twin of ArmaItemRenderer for block entities.
 */
package dev.calbevel.armalib.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A block entity renderer whose {@link #render} runs at submit with the block entity itself.
 */
public abstract class ArmaBlockEntityRenderer<T extends BlockEntity>
        implements BlockEntityRenderer<T, ArmaBlockEntityRenderer.State<T>> {

    /** The extracted state: the block entity and the partial tick it was extracted at. */
    public static class State<T extends BlockEntity> extends BlockEntityRenderState {
        T blockEntity;
        float partialTick;
    }

    /**
     * Submits rendering commands for one block entity.
     * @param blockEntity the block entity
     * @param partialTick the partial tick
     * @param pose the pose stack
     * @param target wraps the submit collector
     * @param light the packed light coordinate
     * @param overlay the packed overlay coordinate
     */
    public abstract void render(T blockEntity, float partialTick, PoseStack pose, DrawTarget target, int light, int overlay);

    @Override
    public State<T> createRenderState() {
        return new State<>();
    }

    @Override
    public void extractRenderState(T blockEntity, State<T> state, float partialTick) {
        state.blockEntity = blockEntity;
        state.partialTick = partialTick;
        state.blockPos = blockEntity.getBlockPos();
        state.blockState = blockEntity.getBlockState();
    }

    @Override
    public void submit(State<T> state, PoseStack pose, SubmitNodeCollector collector) {
        if (state.blockEntity != null) {
            render(state.blockEntity, state.partialTick, pose, new DrawTarget(collector), state.lightCoords, OverlayTexture.NO_OVERLAY);
        }
    }
}
