/*
 * Receives cabinet geometry. emit takes a render type and a callback that writes vertices once it
 * is given a pose and a consumer, and emitBlockModel draws a block state's model. Two defaulted
 * flags let implementations report how they are drawn.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Where cabinet parts are sent to be drawn.
 */
public interface GeometrySink {

    /** {@code body} writes its vertices with the pose it is given. */
    void emit(RenderType type, Emitter body);

    /** Draws a static block model with the given light and overlay. */
    void emitBlockModel(RenderType type, BlockState state, int packedLight, int packedOverlay);

    /**
     * Whether this sink is drawn through the level renderer's queue.
     */
    default boolean levelQueued() {
        return true;
    }

    /**
     * Whether blended geometry should be held back right now.
     */
    default boolean dropsBlended() {
        return false;
    }

    @FunctionalInterface
    interface Emitter {
        void accept(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
