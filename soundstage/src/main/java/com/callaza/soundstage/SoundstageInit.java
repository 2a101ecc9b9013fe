/*
 * Wires up the mod's server side once at load. entrypoint registers content, networking, settings
 * rows and permissions. It then hooks commands, server lifecycle, per-tick work and player
 * disconnects onto platform events, and loads server-side add-ons last. The four private handlers
 * run only through those registrations: serverStarting prepares per-server state, tick flushes
 * queued work after every server tick, serverStopping clears pending and per-player state and
 * shuts audio down, and serverStopped releases what remains.
 */
package com.callaza.soundstage;

import com.callaza.soundstage.addon.Addons;
import com.callaza.soundstage.addon.LiveAudioHost;
import com.callaza.soundstage.addon.ReceiverHooks;
import com.callaza.soundstage.addon.ReceiverPermissions;
import com.callaza.soundstage.api.LiveEnd;
import com.callaza.soundstage.api.Side;
import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.LiveInputSessions;
import com.callaza.soundstage.audio.PortableAudioManager;
import com.callaza.soundstage.audio.ReceiverAudiences;
import com.callaza.soundstage.audio.ReceiverDirectory;
import com.callaza.soundstage.audio.ReceiverViews;
import com.callaza.soundstage.audio.SoundSupport;
import com.callaza.soundstage.audio.YoutubeAccount;
import com.callaza.soundstage.audio.link.ChunkPeek;
import com.callaza.soundstage.audio.link.MemberChanges;
import com.callaza.soundstage.audio.media.ArtworkRelay;
import com.callaza.soundstage.audio.media.DownloadCarryOver;
import com.callaza.soundstage.audio.media.LibraryBrowseRequests;
import com.callaza.soundstage.audio.media.MediaBrowseRequests;
import com.callaza.soundstage.audio.media.MediaFolder;
import com.callaza.soundstage.audio.video.PlayerConnections;
import com.callaza.soundstage.audio.video.ScreenDisplays;
import com.callaza.soundstage.block.speaker.SpeakerPlacementCheck;
import com.callaza.soundstage.command.SoundstageCommand;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.UploadCap;
import com.callaza.soundstage.core.video.backend.ServerActivity;
import com.callaza.soundstage.hive365.Hive365;
import com.callaza.soundstage.network.NetworkHandler;
import com.callaza.soundstage.network.ServerSettingsRows;
import com.callaza.soundstage.network.SpeakerUpdates;
import com.callaza.soundstage.network.VideoStatsViewers;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.registry.ModBlocks;
import com.callaza.soundstage.registry.ModComponents;
import com.callaza.soundstage.registry.ModItems;
import com.callaza.soundstage.registry.ModTabs;

import dev.calbevel.armalib.platform.Platform;
import dev.calbevel.armalib.platform.Servers;
import dev.calbevel.armalib.platform.event.CommandEvents;
import dev.calbevel.armalib.platform.event.LifecycleEvents;
import dev.calbevel.armalib.platform.event.PlayerEvents;
import dev.calbevel.armalib.platform.event.TickEvents;
import dev.calbevel.armalib.platform.registry.CreativeTabs;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/**
 * The platform-free body of Soundstage's server entrypoint: registers content, networking,
 * commands and server lifecycle hooks.
 */
public class SoundstageInit {

    public static final String MODID = "soundstage";

    public static void entrypoint() {
        // Components, blocks, items, block entities and tabs are initialized in this order. The
        // tab population near the end reads ModItems.inTabOrder(), so it must stay after
        // ModItems.init().
        ModComponents.init();
        ModBlocks.init();
        ModItems.init();
        ModBlockEntities.init();
        ModTabs.init();

        NetworkHandler.init();
        Hive365.init();
        ServerSettingsRows.init();
        ReceiverPermissions.declare();
        // The upload cap gets a method reference to the config value rather than a number fixed at
        // load time.
        UploadCap.SERVER.setting(SoundstageConfig::maxUploadKbps);

        // Commands
        CommandEvents.REGISTER.register(SoundstageCommand::register);

        // Lifecycle
        LifecycleEvents.SERVER_STARTING.register(SoundstageInit::serverStarting);
        LifecycleEvents.SERVER_STOPPED.register(SoundstageInit::serverStopped);
        LifecycleEvents.SERVER_STOPPING.register(SoundstageInit::serverStopping);

        // Per server-tick flushes
        TickEvents.SERVER_POST.register(SoundstageInit::tick);

        // Disconnect cleanup
        PlayerEvents.LEAVE.register(player -> {
            // Drops every per-player record when a player leaves. PortableAudioManager takes the
            // player object while the rest are keyed by UUID. A running live input is ended with
            // LiveEnd.LEFT as its reason rather than just forgotten.
            PortableAudioManager.forgetPlayer(player);
            ReceiverViews.forgetPlayer(player.getUUID());
            NetworkHandler.forgetPlayer(player.getUUID());
            PlayerConnections.forget(player.getUUID());
            LibraryBrowseRequests.forget(player.getUUID());
            MediaBrowseRequests.forget(player.getUUID());
            ArtworkRelay.forget(player.getUUID());
            LiveInputSessions.stop(player.getUUID(), LiveEnd.LEFT);
            VideoStatsViewers.forgetPlayer(player.getUUID());
        });

        // Tab population
        CreativeTabs.append(ModTabs.SOUNDSTAGE_TAB, ModItems.inTabOrder().toArray(RegistryEntry[]::new));

        // Add-ons that load on the server side start here.
        Addons.load(Side.SERVER);
    }

    /**
     * Media folder and artwork relay are rooted in this server's directory, while download
     * carry-over uses the game directory. The activity and upload-cap counters are reset so each
     * server start begins from zero. The services that take the server object are started last.
     */
    private static void serverStarting(MinecraftServer server) {
        Path dir = Servers.directory(server);
        MediaFolder.serverStarting(dir, SoundstageConfig.enableMediaFolder());
        ArtworkRelay.serverStarting(dir);
        DownloadCarryOver.serverStarting(Platform.gameDirectory());
        AudioManagerState.serverStarting();
        SoundSupport.serverStarting();
        ServerActivity.SERVER.reset();
        UploadCap.SERVER.reset();
        LiveAudioHost.serverStarting(server);
        ReceiverDirectory.serverStarting(server);
        PortableAudioManager.serverStarting(server);
    }

    /**
     * Runs the final release for the live audio host, the receiver directory, the media folder and
     * the artwork relay. Their starting counterparts are in serverStarting.
     */
    private static void serverStopped(MinecraftServer server) {
        LiveAudioHost.serverStopped(server);
        ReceiverDirectory.serverStopped();
        MediaFolder.serverStopped();
        ArtworkRelay.serverStopped();
    }

    /**
     * The queues that tick flushes are cleared first, so nothing pending is sent while the server
     * goes down. The audio manager is shut down only when AudioManagerState reports one was
     * created for this server.
     */
    private static void serverStopping(MinecraftServer server) {
        SpeakerPlacementCheck.forgetAll();
        SpeakerUpdates.forgetAll();
        MemberChanges.forgetAll();
        ChunkPeek.forgetAll();
        ReceiverDirectory.serverStopping();
        PortableAudioManager.serverStopping();
        if (AudioManagerState.created()) AudioManager.get().shutdown();
        ReceiverViews.forgetAll();
        YoutubeAccount.forget();
        VideoStatsViewers.forgetAll();
        ReceiverAudiences.forgetAll();
        ScreenDisplays.forgetAll();
        PlayerConnections.forgetAll();
    }

    /**
     * Queued placement checks, speaker updates and member changes are flushed before hooks are
     * drained and audiences, portable audio and views are ticked. The later steps therefore see
     * this tick's flushed changes.
     */
    private static void tick(MinecraftServer server) {
        SpeakerPlacementCheck.flush();
        SpeakerUpdates.flush();
        MemberChanges.flush();
        ChunkPeek.tick(server);
        ReceiverHooks.drain();
        ReceiverAudiences.tick(server);
        PortableAudioManager.tick(server);
        ReceiverViews.tick(server);
    }
}
