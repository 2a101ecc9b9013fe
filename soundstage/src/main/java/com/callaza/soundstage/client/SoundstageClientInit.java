/*
 * Sets up the client side. It loads the client addons and registers any scene shaders they name,
 * then hooks networking, ticking, rendering and cleanup into the platform's events, and
 * initializes the artwork last. Tick handlers drive music decoding, remote panel sync, pause
 * watching, open screens, and video, cards and captions. Render events flush and end the mesh and
 * audio frames and draw the screen overlay. Leaving a server and changing level run the same state
 * cleanup, and differ only in whether remote panel syncs are closed on the server first. The class
 * also holds the static methods that open the speaker, receiver, remote and display screens.
 */
package com.callaza.soundstage.client;

import com.callaza.soundstage.addon.Addons;
import com.callaza.soundstage.api.Side;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;
import com.callaza.soundstage.client.armaweave.PageGame;
import com.callaza.soundstage.client.armaweave.ServerSettingsPage;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.client.audio.QuietExit;
import com.callaza.soundstage.client.gui.ClientArtwork;
import com.callaza.soundstage.client.render.BlockItemRenderer;
import com.callaza.soundstage.client.render.ReceiverBlockEntityRenderer;
import com.callaza.soundstage.client.render.RemoteItemRenderer;
import com.callaza.soundstage.client.render.ScreenBlockEntityRenderer;
import com.callaza.soundstage.client.render.ScreenOverlay;
import com.callaza.soundstage.client.render.ScreenSights;
import com.callaza.soundstage.client.render.SoundstageRenderTypes;
import com.callaza.soundstage.client.render.SpeakerBlockEntityRenderer;
import com.callaza.soundstage.client.render.StaticMesh;
import com.callaza.soundstage.client.video.CaptionPages;
import com.callaza.soundstage.client.video.ClientDisplayInfo;
import com.callaza.soundstage.client.video.ClientSubtitleOptions;
import com.callaza.soundstage.client.video.ClientSubtitles;
import com.callaza.soundstage.client.video.ClientVideoReceivers;
import com.callaza.soundstage.client.video.GpuCompose;
import com.callaza.soundstage.client.video.NowPlayingCards;
import com.callaza.soundstage.client.video.ScreenTouch;
import com.callaza.soundstage.hive365.client.Hive365Client;
import com.callaza.soundstage.network.NetworkHandler;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.registry.ModItems;

import dev.calbevel.armalib.config.client.SettingsPages;
import dev.calbevel.armalib.platform.client.ClientRegistration;
import dev.calbevel.armalib.platform.client.event.ClientLifecycleEvents;
import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;
import dev.calbevel.armalib.platform.client.event.ClientTickEvents;
import dev.calbevel.armalib.platform.client.event.LevelRenderEvents;
import dev.calbevel.armalib.render.ArmaItemRenderer;
import dev.calbevel.armalib.render.Pipelines;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.ItemLike;

public class SoundstageClientInit {
    /**
     * Client entrypoint.
     */
    public static void clientEntrypoint() {
        // Register element shader ids with GpuCompose before init() so they get pipelines.
        Addons.load(Side.CLIENT);
        for (Addons.Visual v : Addons.visualizers()) {
            String shaderId = null;
            try {
                // Any Throwable from an addon's factory is swallowed, errors included, so one
                // failing addon loses only its shader and does not stop the client from starting.
                shaderId = v.factory().shader();
            } catch (Throwable t) {
                // bad third-party factory -> no custom shader
            }
            // Null or blank ids are skipped, and others are stripped of surrounding whitespace, so
            // " glow " is registered as "glow".
            if (shaderId != null && !shaderId.isBlank()) {
                GpuCompose.registerSceneShader(shaderId.strip());
            }
        }
        init();

        // Artwork is set up only after init has registered every handler, renderer and pipeline.
        ClientArtwork.init();
    }

    public static void openSpeakerScreen(SpeakerBlockEntity sbe) {
        ArmaWeaveScreens.openFor(sbe);
    }

    public static void openReceiverScreen(ReceiverBlockEntity receiver) {
        ArmaWeaveScreens.openReceiver(PageGame.page(receiver.getBlockPos()), false);
    }

    /** Open the panel described by a remote item's link. */
    public static void openFromRemote(BlockPos receiver) {
        // Receivers and remotes share one path: both open the receiver page keyed by a block
        // position, which for a remote is the linked position passed in.
        ArmaWeaveScreens.openReceiver(PageGame.page(receiver), false);
    }

    public static void openSpeakerConfigScreen(SpeakerBlockEntity sbe) {
        ArmaWeaveScreens.openSpeaker(sbe);
    }

    public static void openDisplayScreen(ScreenBlockEntity sbe) {
        ArmaWeaveScreens.openDisplay(sbe);
    }

    /** On a level change, close the remote panels and drop the client state kept for the old level. */
    public static final ClientPlayerEvents.LevelChanged ON_LEVEL_CHANGED = new ClientPlayerEvents.LevelChanged() {
        @Override
        public void on(ClientLevel oldLevel, ClientLevel newLevel) {
            // Passing true sends CLOSE_SYNC for every panel that was requested before forgetting
            // it; leaving a server passes false, so nothing is sent.
            RemotePanels.clear(true);
            clearClientState();
        }
    };

    /** Everything this client remembers of a server: the music, the screens, the subtitles and the cached meshes. */
    private static void clearClientState() {
        // Each cache is cleared independently, so the order of these calls carries no meaning; the
        // mesh cache is also invalidated on resource reload.
        AudioDecoder.clear();
        ClientVideoReceivers.clear();
        ClientSubtitles.clear();
        ClientDisplayInfo.clear();
        Hive365Client.clear();
        ClientSubtitleOptions.clear();
        NowPlayingCards.clear();
        CaptionPages.clear();
        ScreenBlockEntityRenderer.forgetAnnounced();
        ScreenSights.clear();
        StaticMesh.invalidateAll();
    }

    public static void init() {
        // Client networking is set up before any of the handlers below are registered.
        NetworkHandler.initClient();

        // Hive365 client.
        Hive365Client.init();

        // Remote server settings: apply each server's synced client-settings when it arrives.
        SettingsPages.listen("soundstage", ServerSettingsPage::received);

        // Decode received music on the client tick.
        ClientTickEvents.POST.register(AudioDecoder::tick);
        // Remote panels: ask for the receivers drawn recently, and close the ones no longer drawn.
        ClientTickEvents.POST.register(m -> RemotePanels.tick(PageGame.GAME.dimensionId()));
        // Watch for the client pausing and unpausing.
        ClientTickEvents.POST.register(m -> ClientAudioReceiver.observePause());
        // Tick the open screens.
        ClientTickEvents.POST.register(m -> ArmaWeaveScreens.tick());

        // Tick video receivers, now-playing cards and caption pages once per client tick.
        ClientTickEvents.POST.register(m -> {
            ClientVideoReceivers.tick();
            NowPlayingCards.tick();
            CaptionPages.tick();
        });

        // Client stopping: begin the quiet exit.
        ClientLifecycleEvents.STOPPING.register(m -> QuietExit.begin());
        // Joining is reported to QuietExit and to AudioDecoder through two separate JOIN handlers.
        ClientPlayerEvents.JOIN.register(p -> QuietExit.joined());
        // Let the decoder know the player joined.
        ClientPlayerEvents.JOIN.register(AudioDecoder::joined);

        // Register BlockEntityRenderer for speakers (one per SpeakerKind variant).
        for (SpeakerKind kind : SpeakerKind.values()) {
            // Each SpeakerKind has its own block entity type, so every variant gets a renderer
            // built with that kind.
            ClientRegistration.blockEntityRenderer(ModBlockEntities.speaker(kind),
                    context -> new SpeakerBlockEntityRenderer<>(context, kind));
        }
        ClientRegistration.blockEntityRenderer(
                ModBlockEntities.RECEIVER_BLOCK_ENTITY,
                ReceiverBlockEntityRenderer::new);
        ClientRegistration.blockEntityRenderer(
                ModBlockEntities.SCREEN_BLOCK_ENTITY,
                ScreenBlockEntityRenderer::new);

        // Speaker and receiver items are all drawn by the block item renderer.
        List<Supplier<? extends ItemLike>> blockItems = new ArrayList<>();
        for (SpeakerKind kind : SpeakerKind.values()) {
            blockItems.add(ModItems.speaker(kind));
        }
        blockItems.add(ModItems.RECEIVER_ITEM);
        // The raw Supplier[0] array fits the varargs register call, and looping over
        // SpeakerKind.values() means a new kind's item is included without further change.
        Supplier<? extends ItemLike>[] drawnItems = blockItems.toArray(new Supplier[0]);
        ArmaItemRenderer.register(Identifier.fromNamespaceAndPath("soundstage", "block_item"),
                BlockItemRenderer::new, drawnItems);

        // The remote item is drawn by its own renderer, registered under a separate id.
        ArmaItemRenderer.register(Identifier.fromNamespaceAndPath("soundstage", "remote"),
                RemoteItemRenderer::new, ModItems.REMOTE);

        Pipelines.register(SoundstageRenderTypes.SPIDER_PIPELINE);
        Pipelines.register(SoundstageRenderTypes.VIDEO_PIPELINE);
        Pipelines.register(SoundstageRenderTypes.VIDEO_PICTURE_PIPELINE);
        Pipelines.register(SoundstageRenderTypes.CARD_BLOOM_PIPELINE);
        Pipelines.register(SoundstageRenderTypes.CARD_COMPOSE_PIPELINE);
        Pipelines.register(SoundstageRenderTypes.VIDEO_MIP_PIPELINE);
        // One pipeline per element factory that names a shader.
        for (String shaderId : GpuCompose.sceneShaders()) {
            // Only shader ids registered with GpuCompose before this loop get a pipeline here,
            // which is why clientEntrypoint registers them before calling init.
            Pipelines.register(SoundstageRenderTypes.scenePipeline(shaderId));
        }
        // After block entities: flush deferred mesh work and end the audio receiver's render frame.
        LevelRenderEvents.AFTER_BLOCK_ENTITIES.register(context -> {
            StaticMesh.flushDeferred();
            ClientAudioReceiver.endRenderFrame();
        });
        // After the level: end the mesh frame, draw the screen overlay, then handle screen touch.
        LevelRenderEvents.AFTER_LEVEL.register(context -> {
            StaticMesh.endFrame();
            ScreenOverlay.drawAfterLevel(context.modelView(), context.projection());
            ScreenTouch.frame();
        });

        ClientPlayerEvents.LEAVE.register(player -> {
            // Passing false only drops the local panel state and sends no CLOSE_SYNC.
            RemotePanels.clear(false);
            clearClientState();
        });
        ClientPlayerEvents.LEVEL_CHANGED.register(ON_LEVEL_CHANGED);

        // On resource reload, drop the cached speaker meshes and retry the GPU compose setup.
        ClientRegistration.reloadListener(
                Identifier.fromNamespaceAndPath("soundstage", "static_meshes"),
                (ResourceManagerReloadListener) manager -> {
					// A reload throws away the same cached meshes that leaving does, and also
					// gives the GPU compose setup another try.
					StaticMesh.invalidateAll();
					GpuCompose.retry();
				});
    }
}
