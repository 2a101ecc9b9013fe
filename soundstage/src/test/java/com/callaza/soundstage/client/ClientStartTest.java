package com.callaza.soundstage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.YoutubeAccount;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;
import com.callaza.soundstage.client.armaweave.OAuthModel;
import com.callaza.soundstage.client.armaweave.ReceiverModel;
import com.callaza.soundstage.client.render.SoundstageRenderTypes;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.network.OAuthRequestS2CPacket;
import com.callaza.soundstage.network.ServerSettingsRows;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.registry.ModBlocks;
import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.config.SettingsPayloads;
import dev.calbevel.armalib.core.config.BooleanSetting;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.network.Network;
import dev.calbevel.armalib.render.Pipelines;
import dev.calbevel.armaweave.embed.FocusedElement;
import dev.calbevel.armaweave.embed.View;
import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.http.YoutubeOauth2Handler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The client's start, the sign-in page and the server settings page, on the launcher's client and server. */
class ClientStartTest extends PageRun.Tests {

    /** The client entry point registered a renderer for every block entity and its pipelines, which the start's reload compiled. */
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

    /** A sign-in request on a local server opens the sign-in page with its address and code; Copy puts the code on the clipboard. */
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

    /** An operator's receiver page opens the server settings page, whose switch changes the server's setting. */
    @Test
    void theServerSettingsPageChangesASetting() throws Throwable {
        PageRun.in(getClass(), "serverSettings");
    }

    static void serverSettings(PageRun run) {
        BooleanSetting http = (BooleanSetting) Configs.byName("soundstage").find(List.of("sources", "enableHttp"));
        boolean was = http.get();
        serverPage(run, new BlockPos(1, 64, 5));
        run.click("soundstage/sources.enableHttp");
        run.until(() -> http.get() != was, "the setting changed on the server");
        assertEquals(!was, http.get());
    }

    /** The server page lists the search's rows or the chosen section's, steps a choice from its value and labels an armed Sign out. */
    @Test
    void theServerPageShowsTheRowsItsModelHolds() throws Throwable {
        PageRun.in(getClass(), "serverRows");
    }

    static void serverRows(PageRun run) {
        serverPage(run, new BlockPos(3, 64, 5));
        View view = run.view();
        String signOut = "sign-out-" + ServerSettingsRows.YOUTUBE;
        float unarmed = run.box(signOut).width();
        run.click(signOut);
        run.until(() -> view.elementBox(signOut).width() > 2 * unarmed, "the armed Sign out's longer label");
        String vimeo = "soundstage/sources.enableVimeo", http = "soundstage/sources.enableHttp", video = "soundstage/video.enableVideo";
        run.keys("find", "vimeo");
        run.until(() -> view.elementBox(vimeo) != null && view.elementBox(http) == null && view.elementBox(video) == null,
                "the search's one row");
        run.click("section-Video");
        run.until(() -> view.elementBox(video) != null && view.elementBox(vimeo) == null, "the Video section's rows");
        // Up steps the height's picker back from the option it shows: 1080, the value
        String height = "soundstage/video.maxVideoHeight";
        run.box(height);
        run.until(() -> { // the focused element reports its id unbound, so its tag tells that focus arrived
            if (view.focusedElement() instanceof FocusedElement f && f.tag().equals("select")) return true;
            view.focusElement(height, false);
            return null;
        }, "the height's picker focused");
        run.client.keyPressed(new KeyEvent(82, 0, 0)); // Up
        run.until(() -> SoundstageConfig.maxVideoHeight() == 720, "the height one step below its value");
    }

    /** The server settings page, opened from an operator's receiver page. */
    static void serverPage(PageRun run, BlockPos at) {
        run.place(at, ModBlocks.RECEIVER_BLOCK.get());
        run.use(at);
        run.until(() -> ArmaWeaveScreens.currentModel() instanceof ReceiverModel page && page.mayEdit()
                && page.getReceiver().isOperator(), "the receiver's page");
        run.click("tab-receiver");
        run.click("server-settings");
    }

    /** A YouTube sign-in started from the server settings page shows there with a Cancel that ends it on the server. */
    @Test
    void aStartedSignInIsCancelledFromTheServerPage() throws Throwable {
        PageRun.in(getClass(), "cancelSignIn");
    }

    static void cancelSignIn(PageRun run) throws ReflectiveOperationException {
        YoutubeAudioSourceManager youtube = AudioManager.get().getYoutubeSource();
        Field handler = YoutubeAudioSourceManager.class.getDeclaredField("oauth2Handler");
        handler.setAccessible(true);
        Object was = handler.get(youtube);
        // Google answering the device sign-in, which the stand-in can't reach: a code, then waiting for the user
        handler.set(youtube, new YoutubeOauth2Handler() {
            @Override
            public JsonBrowser fetchDeviceCode() throws IOException {
                return JsonBrowser.parse("{\"verification_url\": \"https://www.google.com/device\", \"user_code\": \"ABCD-5678\", \"device_code\": \"d\"}");
            }

            @Override
            public JsonBrowser fetchRefreshToken(String deviceCode) throws IOException {
                return JsonBrowser.parse("{\"error\": \"authorization_pending\"}");
            }
        });
        try {
            serverPage(run, new BlockPos(-1, 64, 7));
            // what the account row's Sign in sends
            run.client(() -> {
                ClientNetwork.sendToServer(new SettingsPayloads.Action("soundstage", ServerSettingsRows.YOUTUBE, "sign_in"));
                return null;
            });
            run.until(() -> YoutubeAccount.signIn() != null, "the sign-in started on the server");
            View view = run.view();
            run.click("cancel-sign-in");
            run.until(() -> YoutubeAccount.signIn() == null && view.elementBox("cancel-sign-in") == null, "the sign-in cancelled");
        } finally {
            handler.set(youtube, was);
        }
    }
}
