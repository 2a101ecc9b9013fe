/*
 * Draws block items as their block entities. extract turns a stack into a Display key holding the
 * stored block state and a finish, taken from the stack or else from a probe entity's default.
 * render turns that key into a cached detached block entity and hands it to draw, which picks the
 * speaker or receiver renderer. The displays and defaults maps are unsynchronised state shared by
 * every stack this instance renders.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.util.ItemData;

import dev.calbevel.armalib.render.ArmaItemRenderer;
import dev.calbevel.armalib.render.DrawTarget;
import dev.calbevel.armalib.render.ItemView;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Renders speaker and receiver items by drawing a detached block entity with the block's renderer. */
public final class BlockItemRenderer extends ArmaItemRenderer<BlockItemRenderer.Display> {
    /**
     * Record equality on state and finish makes this the cache key, so stacks with the same state
     * and finish share one block entity.
     */
    public record Display(BlockState state, SpeakerFinish finish) {
        public Block block() {
            return state.getBlock();
        }
    }

    private static final int MAX_DISPLAYS = 64;

    /** Detached render instances per display key, cleared once the map reaches {@link #MAX_DISPLAYS}. */
    private final Map<Display, BlockEntity> displays = new HashMap<>();

    /** The finish a freshly created block entity of each block starts with. */
    private final Map<Block, SpeakerFinish> defaults = new HashMap<>();

    private final SpeakerBlockEntityRenderer<SpeakerBlockEntity> renderer =
            new SpeakerBlockEntityRenderer<>(null);

    private final ReceiverBlockEntityRenderer receiverRenderer = new ReceiverBlockEntityRenderer(null);

    @Override
    protected Display extract(ItemStack stack, ItemView view) {
        // Non-block items and blocks that make no block entity yield no key.
        if (!(stack.getItem() instanceof BlockItem item) || !(item.getBlock() instanceof EntityBlock entityBlock)) {
            return null;
        }
        Block block = item.getBlock();
        SpeakerFinish stored = ItemData.finish(stack);
        // The block's default state is handed to ItemData.blockState as the fallback. A null
        // finish stays in the key when neither the stack nor the probe supplies one.
        return new Display(ItemData.blockState(stack, block.defaultBlockState()),
                stored != null ? stored : defaultFinish(block, entityBlock));
    }

    @Override
    protected void render(Display key, ItemView view, PoseStack poseStack, DrawTarget target, int light, int overlay) {
        BlockEntity display = display(key);
        // Null when the key's block is not an EntityBlock.
        if (display == null) {
            return;
        }
        draw(display, poseStack, GeometrySinks.of(poseStack, target, view.levelQueued()), target, light, overlay);
    }

    /** The detached instance for {@code key}, reused across frames; the cache is cleared at {@link #MAX_DISPLAYS}. */
    BlockEntity display(Display key) {
        // Checked again here because display is package-visible and can be given a key that did
        // not come from extract.
        if (!(key.block() instanceof EntityBlock entityBlock)) {
            return null;
        }
        // The whole map is cleared instead of evicting one entry. With 64 keys cached, the 65th
        // distinct key empties the map and becomes its only entry, and the dropped keys are
        // rebuilt on their next use.
        if (displays.size() >= MAX_DISPLAYS) {
            displays.clear();
        }
        return displays.computeIfAbsent(key, k -> {
            // If newBlockEntity returns null, computeIfAbsent stores nothing and returns null, so
            // render skips the draw and the next frame tries again.
            BlockEntity created = entityBlock.newBlockEntity(BlockPos.ZERO, k.state());
            // A null finish leaves the new entity on whatever finish its constructor set.
            if (created instanceof SpeakerBlockEntity speaker && k.finish() != null) {
                speaker.setFinish(k.finish());
            } else if (created instanceof ReceiverBlockEntity receiver && k.finish() != null) {
                receiver.setFinish(k.finish());
            }
            return created;
        });
    }

    /**
     * Draws {@code display} with the matching block entity renderer. Speakers
     * whose kind defines an item pose are first moved, tilted and scaled by it.
     */
    void draw(BlockEntity display, PoseStack poseStack, GeometrySink sink, DrawTarget target, int light, int overlay) {
        if (display instanceof SpeakerBlockEntity speaker) {
            SpeakerKind.ItemPose pose = speaker.kind().itemPose();
            if (pose != null) {
                // Pose steps act on vertices in reverse order: the back offset shifts the model
                // first, then it is scaled, tilted and finally moved into place. Push and pop both
                // depend on pose being non-null, which keeps the stack balanced.
                poseStack.pushPose();
                poseStack.translate(pose.x(), pose.y(), pose.z());
                if (pose.tilt() != null) {
                    poseStack.rotate(pose.tilt());
                }
                poseStack.scale(pose.scale(), pose.scale(), pose.scale());
                poseStack.translate(pose.backX(), pose.backY(), pose.backZ());
            }
            renderer.draw(speaker, poseStack, sink, light, overlay);
            if (pose != null) {
                poseStack.popPose();
            }
        } else if (display instanceof ReceiverBlockEntity receiver) {
            receiverRenderer.draw(receiver, 0f, poseStack, sink, light, overlay, target);
        }
    }

    /** The finish a block's new block entity starts with, learned once from a probe instance and cached. */
    private SpeakerFinish defaultFinish(Block block, EntityBlock entityBlock) {
        // Only non-null finishes are cached, so a block whose probe has no finish builds a new
        // probe on every call.
        SpeakerFinish known = defaults.get(block);
        if (known != null) {
            return known;
        }
        BlockEntity probe = entityBlock.newBlockEntity(BlockPos.ZERO, block.defaultBlockState());
        SpeakerFinish found = null;
        if (probe instanceof SpeakerBlockEntity speaker) {
            found = speaker.getFinish();
        } else if (probe instanceof ReceiverBlockEntity receiver) {
            found = receiver.getFinish();
        }
        if (found != null) {
            defaults.put(block, found);
        }
        return found;
    }
}
