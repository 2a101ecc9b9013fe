/*
 * Places a receiver, a screen, one speaker of each kind and a rotated MAIN speaker on the server,
 * then waits until five frames have been rendered. It checks that the three renderers are
 * registered, that two speakers and the receiver draw inside their block cells, and that the held
 * speaker and receiver items go through the block item renderer. A remote linked to the receiver
 * must bring up that receiver's panel. assertInCell captures vertices through a stub submit
 * collector, and Overrides detects the block-item path by walking the call stack.
 */
package com.callaza.soundstage.client.render;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.client.RemotePanels;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.registry.ModBlocks;
import com.callaza.soundstage.registry.ModItems;
import com.callaza.soundstage.util.ItemData;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.calbevel.armalib.render.ArmaBlockEntityRenderer;
import dev.calbevel.armalib.render.DrawTarget;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import launch.Launcher;
import launch.MixinClassLoader;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Speakers, a receiver and a screen near the player are drawn frame after frame, each within its cell, and the
 * mod's items, held, draw through their item models.
 */
public class InWorldRenderTest {

    @Test
    void theModsBlocksAndItemsDrawAgainstTheRenderer(@TempDir Path dir) throws Throwable {
        // The temp directory is the only argument; main reads it back as args[0].
        MixinClassLoader.launch(InWorldRenderTest.class.getName(), new String[] {dir.toString()});
    }

    /** Runs inside the launcher's class loader, where the mods' mixins apply. */
    public static void main(String[] args) throws Exception {
        // The launcher's log is written to an in-memory stream that is never read.
        Launcher launcher = Launcher.start(Path.of(args[0]), new PrintStream(new ByteArrayOutputStream()));
        try {
            MinecraftServer server = launcher.server();
            // turned sits at z = 6, apart from the row of speakers at z = 3.
            BlockPos receiverPos = new BlockPos(2, 64, -3), turned = new BlockPos(0, 64, 6);
            server.submit(() -> {
                ServerLevel level = server.overworld();
                level.setBlock(receiverPos, ModBlocks.RECEIVER_BLOCK.get().defaultBlockState(), 3);
                level.setBlock(new BlockPos(-2, 64, -3), ModBlocks.SCREEN_BLOCK.get().defaultBlockState(), 3);
                // x is increased by 2 before each use, so the kinds go at x = -6, -4, and so on in
                // declaration order; the first kind lands at -6, the position checked later.
                int x = -8;
                for (SpeakerKind kind : SpeakerKind.values()) {
                    BlockPos at = new BlockPos(x += 2, 64, 3);
                    level.setBlock(at, ModBlocks.speaker(kind).get().defaultBlockState(), 3);
                    ((ReceiverBlockEntity) level.getBlockEntity(receiverPos)).linkSpeaker(at);
                }
                // Only this speaker gets a non-default ROTATION, so the cell check covers a turned
                // cabinet alongside an unturned one.
                level.setBlock(turned, ModBlocks.speaker(SpeakerKind.MAIN).get().defaultBlockState().setValue(AbstractSpeakerBlock.ROTATION, 4), 3);
                return null;
            }).get(10, TimeUnit.SECONDS);
            // Each lookup returns the provider registered for that block entity type; null means
            // no renderer was registered.
            assertNotNull(BlockEntityRenderers.get(ModBlockEntities.RECEIVER_BLOCK_ENTITY.get()));
            assertNotNull(BlockEntityRenderers.get(ModBlockEntities.SCREEN_BLOCK_ENTITY.get()));
            assertNotNull(BlockEntityRenderers.get(ModBlockEntities.speaker(SpeakerKind.MAIN).get()));
            // frames run with the blocks in view: the level-render events end each one
            long frame = ClientAudioReceiver.renderFrame();
            long end = System.currentTimeMillis() + 10_000;
            while (ClientAudioReceiver.renderFrame() < frame + 5 && System.currentTimeMillis() < end) Thread.sleep(20);
            assertTrue(ClientAudioReceiver.renderFrame() >= frame + 5, "frames drawn: " + (ClientAudioReceiver.renderFrame() - frame));
            // a MAIN speaker, turned or not, and the receiver draw within their cells
            CompletableFuture.runAsync(() -> {
                for (BlockPos at : new BlockPos[] {new BlockPos(-6, 64, 3), turned, receiverPos}) assertInCell(launcher.client().level.getBlockEntity(at));
            }, launcher.client()).get(10, TimeUnit.SECONDS);
            // held in turn, the items draw through their item models: the speaker and receiver items as their blocks,
            // in the block state the item carries, and the remote, linked to the receiver, with that receiver's panel
            for (ItemStack held : new ItemStack[] {new ItemStack(ModItems.speaker(SpeakerKind.MAIN).get()), new ItemStack(ModItems.RECEIVER_ITEM.get())}) {
                // A fresh map for each item keeps each latch tied to that item's own drawing.
                Overrides overrides = new Overrides();
                // The map becomes the item's block state component, so the latch fires only when
                // its entries are read from within BlockItemRenderer.
                held.set(DataComponents.BLOCK_STATE, new BlockItemStateProperties(overrides));
                // The hand is changed on the client thread through execute, and the test thread
                // only waits on the latch.
                launcher.client().execute(() -> launcher.client().player.setItemInHand(InteractionHand.MAIN_HAND, held));
                assertTrue(overrides.applied.await(10, TimeUnit.SECONDS), held + " is not drawn as its block");
            }
            ItemStack remote = new ItemStack(ModItems.REMOTE.get());
            // The remote's link names the receiver's position in the overworld, the same level
            // where the receiver was placed.
            ItemData.setRemoteLink(remote, GlobalPos.of(server.overworld().dimension(), receiverPos));
            launcher.client().execute(() -> launcher.client().player.setItemInHand(InteractionHand.MAIN_HAND, remote));
            long until = System.currentTimeMillis() + 10_000;
            while (RemotePanels.shown(receiverPos) == null && System.currentTimeMillis() < until) Thread.sleep(20);
            assertNotNull(RemotePanels.shown(receiverPos), "the held remote shows no panel");
        } finally {
            launcher.stop();
        }
    }

    /**
     * Each vertex the block entity's registered renderer draws lies in its cell, 0 to 16 pixels on each axis; the
     * additive glow alone may spill its light around.
     */
    @SuppressWarnings("unchecked")
    private static void assertInCell(BlockEntity blockEntity) {
        // A new renderer instance is created from the registered provider with an empty context;
        // the cast is unchecked.
        var renderer = (ArmaBlockEntityRenderer<BlockEntity>) BlockEntityRenderers.get(blockEntity.getType())
                .create(new BlockEntityRendererProvider.Context());
        CabinetRendererTest.Positions drawn = new CabinetRendererTest.Positions();
        // order returns the same collector, so ordered submissions are captured too. Glow geometry
        // is skipped because it may spill outside the cell.
        DrawTarget target = new DrawTarget(new SubmitNodeCollector() {
            @Override public OrderedSubmitNodeCollector order(int order) { return this; }
            @Override public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer geometry) {
                if (!SoundstageRenderTypes.glow(type)) geometry.render(pose.last(), drawn);
            }
        });
        PoseStack pose = new PoseStack();
        // inside a bake, the renderer's own retained meshes draw straight into the target
        StaticMesh.shared().render(new Object(), 0, pose, GeometrySinks.of(pose, target, false),
                (scratch, baking) -> renderer.render(blockEntity, 0f, pose, target, 0xF000F0, 0));
        // The box starts inverted, with minimums at 16 and maximums at 0, so the first vertex sets
        // both. With no vertices it stays inverted, which is why the check also requires a vertex
        // to have been drawn.
        float[] box = {16, 16, 16, 0, 0, 0};
        for (float[] v : drawn.at) {
            for (int k = 0; k < 3; k++) {
                // Positions are in blocks; multiplying by 16 gives pixels, so the cell spans 0 to
                // 16.
                box[k] = Math.min(box[k], v[k] * 16);
                box[k + 3] = Math.max(box[k + 3], v[k] * 16);
            }
        }
        // A thousandth of a pixel is allowed on each face, to absorb float rounding.
        assertTrue(!drawn.at.isEmpty() && box[0] > -1e-3f && box[1] > -1e-3f && box[2] > -1e-3f && box[3] < 16.001f
                && box[4] < 16.001f && box[5] < 16.001f, blockEntity.getBlockState() + " draws in " + Arrays.toString(box));
    }

    /** Block state overrides an item carries, which note when the block item renderer applies them. */
    private static final class Overrides extends HashMap<String, String> {
        /**
         * One count is enough: further countDown calls once the latch is at zero change nothing.
         */
        final CountDownLatch applied = new CountDownLatch(1);

        @Override
        public Set<Map.Entry<String, String>> entrySet() {
            // Any frame of BlockItemRenderer on the stack marks the read as the block item
            // renderer applying the overrides; reads from elsewhere leave the latch alone.
            if (StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getClassName().equals(BlockItemRenderer.class.getName())))) {
                applied.countDown();
            }
            // The real entries are still returned, so rendering proceeds as usual.
            return super.entrySet();
        }
    }
}
