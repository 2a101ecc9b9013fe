package com.callaza.soundstage.client.render;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.registry.ModBlocks;
import com.callaza.soundstage.registry.ModItems;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.JsonOps;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import launch.Launcher;
import launch.MixinClassLoader;

import net.fabricmc.fabric.api.client.rendering.v1.SpecialModelRendererRegistry;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C12: speakers, a receiver and a screen near the player are drawn frame after frame, and the mod's items draw. */
public class InWorldRenderTest {

    @Test
    void theModsBlocksAndItemsDrawAgainstTheRenderer(@TempDir Path dir) throws Throwable {
        MixinClassLoader.launch(InWorldRenderTest.class.getName(), new String[] {dir.toString()});
    }

    /** Runs inside the launcher's class loader, where the mods' mixins apply. */
    public static void main(String[] args) throws Exception {
        Launcher launcher = Launcher.start(Path.of(args[0]), new PrintStream(new ByteArrayOutputStream()));
        try {
            MinecraftServer server = launcher.server();
            BlockPos receiverPos = new BlockPos(2, 64, -3);
            server.submit(() -> {
                ServerLevel level = server.overworld();
                level.setBlock(receiverPos, ModBlocks.RECEIVER_BLOCK.get().defaultBlockState(), 3);
                level.setBlock(new BlockPos(-2, 64, -3), ModBlocks.SCREEN_BLOCK.get().defaultBlockState(), 3);
                int x = -8;
                for (SpeakerKind kind : SpeakerKind.values()) {
                    BlockPos at = new BlockPos(x += 2, 64, 3);
                    level.setBlock(at, ModBlocks.speaker(kind).get().defaultBlockState(), 3);
                    ((ReceiverBlockEntity) level.getBlockEntity(receiverPos)).linkSpeaker(at);
                }
                return null;
            }).get(10, TimeUnit.SECONDS);
            assertNotNull(BlockEntityRenderers.get(ModBlockEntities.RECEIVER_BLOCK_ENTITY.get()));
            assertNotNull(BlockEntityRenderers.get(ModBlockEntities.SCREEN_BLOCK_ENTITY.get()));
            assertNotNull(BlockEntityRenderers.get(ModBlockEntities.speaker(SpeakerKind.MAIN).get()));
            // frames run with the blocks in view: the level-render events end each one
            long frame = ClientAudioReceiver.renderFrame();
            long end = System.currentTimeMillis() + 10_000;
            while (ClientAudioReceiver.renderFrame() < frame + 5 && System.currentTimeMillis() < end) Thread.sleep(20);
            assertTrue(ClientAudioReceiver.renderFrame() >= frame + 5, "frames drawn: " + (ClientAudioReceiver.renderFrame() - frame));
            // the items, as an item model names their renderers
            CompletableFuture.runAsync(() -> {
                draw("block_item", new ItemStack(ModItems.speaker(SpeakerKind.MAIN).get()));
                draw("block_item", new ItemStack(ModItems.RECEIVER_ITEM.get()));
                draw("remote", new ItemStack(ModItems.REMOTE.get()));
            }, launcher.client()).get(10, TimeUnit.SECONDS);
        } finally {
            launcher.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static void draw(String kind, ItemStack stack) {
        SpecialModelRenderer<Object> renderer = (SpecialModelRenderer<Object>) SpecialModelRendererRegistry
                .get(Identifier.fromNamespaceAndPath("soundstage", kind)).decode(JsonOps.INSTANCE, Map.of("held", new JsonPrimitive(true)))
                .getOrThrow().bake(new SpecialModelRenderer.BakingContext());
        renderer.submit(renderer.extractArgument(stack), new PoseStack(), new SubmitNodeStorage(), 0xF000F0, 0, false, 0);
    }
}
