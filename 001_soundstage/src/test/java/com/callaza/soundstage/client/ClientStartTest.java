package com.callaza.soundstage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;
import com.callaza.soundstage.client.armaweave.OAuthModel;
import com.callaza.soundstage.client.armaweave.ReceiverModel;
import com.callaza.soundstage.client.render.SoundstageRenderTypes;
import com.callaza.soundstage.network.OAuthRequestS2CPacket;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.registry.ModBlocks;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.core.config.BooleanSetting;
import dev.calbevel.armalib.platform.network.Network;
import dev.calbevel.armalib.render.Pipelines;

import java.util.List;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The client's start, the sign-in page and the server settings page, on the launcher's client and server. */
class ClientStartTest extends PageRun.Tests {

    /** C1: the client entry point registered a renderer for every block entity and its pipelines, which the start's reload compiled. */
    @Test
    void theClientEntryPointRegistersItsRenderersAndPipelines() throws Throwable {
        PageRun.in(getClass(), "registered");
    }

    static void registered(PageRun run) {
        for (SpeakerKind kind : SpeakerKind.values())
            assertNotNull(BlockEntityRenderers.get(ModBlockEntities.speaker(kind).get()), kind.name());
        assertNotNull(BlockEntityRenderers.get(ModBlockEntities.RECEIVER_BLOCK_ENTITY.get()));
        assertNotNull(BlockEntityRenderers.get(ModBlockEntities.SCREEN_BLOCK_ENTITY.get()));
        for (var pipeline : List.of(SoundstageRenderTypes.VIDEO_PIPELINE, SoundstageRenderTypes.SPIDER_PIPELINE,
                SoundstageRenderTypes.CARD_COMPOSE_PIPELINE))
            assertTrue(Pipelines.compiled(pipeline), pipeline.toString());
    }

    /** C7: a sign-in request on a local server opens the sign-in page with its address and code; Copy puts the code on the clipboard. */
    @Test
    void aSignInRequestOpensTheSignInPage() throws Throwable {
        PageRun.in(getClass(), "signIn");
    }

    static void signIn(PageRun run) {
        run.server(() -> Network.sendToPlayer(run.launcher.player(),
                new OAuthRequestS2CPacket("https://www.google.com/device", "WXYZ-1234")));
        run.until(() -> ArmaWeaveScreens.currentModel() instanceof OAuthModel, "the sign-in page");
        run.shows("WXYZ-1234");
        run.click("copy");
        run.until(() -> run.client.keyboardHandler.getClipboard().equals("WXYZ-1234"), "the code on the clipboard");
    }

    /** C8: an operator's receiver page opens the server settings page, whose switch changes the server's setting. */
    @Test
    void theServerSettingsPageChangesASetting() throws Throwable {
        PageRun.in(getClass(), "serverSettings");
    }

    static void serverSettings(PageRun run) {
        BooleanSetting http = (BooleanSetting) Configs.byName("soundstage").find(List.of("sources", "enableHttp"));
        boolean was = http.get();
        BlockPos at = new BlockPos(1, 64, 5);
        run.place(at, ModBlocks.RECEIVER_BLOCK.get());
        run.use(at);
        run.until(() -> ArmaWeaveScreens.currentModel() instanceof ReceiverModel page && page.mayEdit()
                && page.getReceiver().isOperator(), "the receiver's page");
        run.click("tab-receiver");
        run.click("server-settings");
        run.click("soundstage/sources.enableHttp");
        run.until(() -> http.get() != was, "the setting changed on the server");
        assertEquals(!was, http.get());
    }
}
