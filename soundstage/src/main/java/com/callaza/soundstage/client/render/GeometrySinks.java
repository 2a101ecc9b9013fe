/*
 * Adapts a PoseStack and a draw target's submit collector into a GeometrySink. Every emit passes
 * through one filter: render types that skip the shadow pass are dropped while IrisCompat reports
 * shadow rendering, and types with a nonzero submit order go to the collector's ordered
 * sub-collector. Block models become an emit whose body writes the model's baked quads when it
 * runs.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.calbevel.armalib.render.DrawTarget;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public final class GeometrySinks {

    private GeometrySinks() {
    }

    public static GeometrySink of(PoseStack poseStack, DrawTarget target) {
        // Defaults to level-queued.
        return of(poseStack, target, true);
    }

    public static GeometrySink of(PoseStack poseStack, DrawTarget target, boolean levelQueued) {
        return submit(poseStack, target.collector(), levelQueued);
    }

    private static GeometrySink submit(PoseStack poseStack, SubmitNodeCollector collector, boolean levelQueued) {
        return new GeometrySink() {
            @Override
            public boolean levelQueued() {
                return levelQueued;
            }

            @Override
            public boolean dropsBlended() {
                // Read on every emit rather than fixed when the sink is created, so one sink
                // follows the shadow state as it changes.
                return IrisCompat.isRenderingShadows();
            }

            @Override
            public void emit(RenderType type, Emitter body) {
                // Types that skip the shadow pass are dropped while blended geometry is held back.
                if (SoundstageRenderTypes.skipsShadowPass(type) && dropsBlended()) {
                    return;
                }
                // Types with a submit order go to their own ordered collector.
                int order = SoundstageRenderTypes.submitOrder(type);
                (order == 0 ? collector : collector.order(order))
                        .submitCustomGeometry(poseStack, type, body::accept);
            }

            @Override
            public void emitBlockModel(RenderType type, BlockState state, int packedLight, int packedOverlay) {
                // Passes this sink so the block model's emit goes through the same filter as any
                // other.
                tesselateIntoConsumer(this, type, state, packedLight, packedOverlay);
            }
        };
    }

    /**
     * Collects the block model's parts once and emits their quads inside
     * {@code body} at draw time with the given light and overlay.
     */
    private static void tesselateIntoConsumer(GeometrySink sink, RenderType type, BlockState state, int packedLight, int packedOverlay) {
        BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
        ArrayList<BlockStateModelPart> parts = new ArrayList<>();
        // A fixed seed selects the same parts on every call for the same state.
        model.collectParts(RandomSource.create(42L), parts);
        // One QuadInstance carries the light and overlay for every quad.
        QuadInstance instance = new QuadInstance();
        instance.setLightCoords(packedLight);
        instance.setOverlayCoords(packedOverlay);
        // parts is gathered now but read when the body runs, so every run of the body writes the
        // same quads.
        sink.emit(type, (pose, consumer) -> {
            for (BlockStateModelPart part : parts) {
                for (Direction side : Direction.values()) {
                    for (BakedQuad quad : part.getQuads(side)) {
                        consumer.putBakedQuad(pose, quad, instance);
                    }
                }
                // Quads with no cull face come last, after those for each direction.
                for (BakedQuad quad : part.getQuads(null)) {
                    consumer.putBakedQuad(pose, quad, instance);
                }
            }
        });
    }
}
