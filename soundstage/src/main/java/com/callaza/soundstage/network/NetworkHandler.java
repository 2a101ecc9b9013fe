/*
 * Registers the mod's network payloads on both sides and routes each one to the code that acts on
 * it. On the client, initClient binds every server-to-client payload to a receiver. Most of those
 * receivers are queued onto the client thread through context.queue; the audio, listen and
 * video-mark packets are handled where they arrive. On the server, init declares each
 * server-to-client payload with the thread it is handled on and binds the client-to-server
 * payloads to private handlers. Each handler queues its work, drops packets with no player, spends
 * a per-player budget or throttle, checks range and permissions, and then calls into audio, video
 * or block code. The public helpers at the end work out which players should get a receiver's
 * packets, and they always remove muted players through ReceiverHooks.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.addon.ReceiverHooks;
import com.callaza.soundstage.api.receiver.Action;
import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.ControlRange;
import com.callaza.soundstage.audio.ReceiverActions;
import com.callaza.soundstage.audio.ReceiverAudience;
import com.callaza.soundstage.audio.ReceiverAudiences;
import com.callaza.soundstage.audio.ReceiverDirectory;
import com.callaza.soundstage.audio.ReceiverNotices;
import com.callaza.soundstage.audio.ReceiverViews;
import com.callaza.soundstage.audio.SpeakerSettingsTold;
import com.callaza.soundstage.audio.TrackScheduler;
import com.callaza.soundstage.audio.media.ArtworkRelay;
import com.callaza.soundstage.audio.media.LibraryBrowseRequests;
import com.callaza.soundstage.audio.media.MediaBrowseRequests;
import com.callaza.soundstage.audio.video.PlayerConnections;
import com.callaza.soundstage.audio.video.SubtitleLanguages;
import com.callaza.soundstage.audio.video.VideoRelay;
import com.callaza.soundstage.audio.video.ViewerCapabilities;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.LinkLock;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.SpeakerEndpoint;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerMount;
import com.callaza.soundstage.block.speaker.SpeakerSettings;
import com.callaza.soundstage.client.ClientNetworkHandler;
import com.callaza.soundstage.client.RemotePanels;
import com.callaza.soundstage.client.SoundstageClientInit;
import com.callaza.soundstage.client.TrackText;
import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;
import com.callaza.soundstage.client.armaweave.BrowsePage;
import com.callaza.soundstage.client.armaweave.PageGame;
import com.callaza.soundstage.client.armaweave.Popouts;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.gui.ClientArtwork;
import com.callaza.soundstage.client.gui.NowPlayingToast;
import com.callaza.soundstage.client.video.ClientDisplayInfo;
import com.callaza.soundstage.client.video.ClientSubtitleOptions;
import com.callaza.soundstage.client.video.ClientSubtitlePictures;
import com.callaza.soundstage.client.video.ClientSubtitles;
import com.callaza.soundstage.client.video.ClientVideoReceivers;
import com.callaza.soundstage.client.video.ServerVideoStatsClient;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.PlayerText;
import com.callaza.soundstage.core.link.MemberTable;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.hive365.client.StationButtons;
import com.callaza.soundstage.item.SpeakerLinkItem;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.platform.Players;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.client.ClientPayloadContext;
import dev.calbevel.armalib.platform.network.Network;
import dev.calbevel.armalib.platform.network.ServerPayloadContext;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only registry: no instance state, all per-player limits live in the budget and throttle
 * classes it calls.
 */
public class NetworkHandler {

    /**
     * Client-side half of the registration; ClientNetworkHandler.init runs before any of the
     * handlers below are bound, and handlers that never call context.queue run on whatever thread
     * the library delivers them on.
     */
    public static void initClient() {
        ClientNetworkHandler.init();

        // Audio and listen packets go straight to AudioDecoder without queuing, matching the
        // NETWORK thread declared for them in init.
        ClientNetwork.handle(AudioPacket.PAYLOAD,
                (AudioPacket payload, ClientPayloadContext context) -> AudioDecoder.handlePacket(payload));
        ClientNetwork.handle(ListenS2CPacket.PAYLOAD,
                (ListenS2CPacket payload, ClientPayloadContext context) -> AudioDecoder.handleListen(payload));
        ClientNetwork.handle(OAuthRequestS2CPacket.PAYLOAD,
                (OAuthRequestS2CPacket payload, ClientPayloadContext context) -> context.queue(() -> ClientNetworkHandler.handleOAuthRequest(payload)));
        // One view packet feeds both the screen UI and the remote panels, always in that order and
        // in the same queued task.
        ClientNetwork.handle(ReceiverViewS2CPacket.PAYLOAD,
                (ReceiverViewS2CPacket payload, ClientPayloadContext context) -> context.queue(() -> {
                    ArmaWeaveScreens.view(payload);
                    RemotePanels.view(payload);
                }));
        // A notice is shown by the screen UI and also passed to the station buttons, in the same
        // queued task.
        ClientNetwork.handle(ReceiverNoticeS2CPacket.PAYLOAD,
                (ReceiverNoticeS2CPacket payload, ClientPayloadContext context) -> context.queue(() -> {
                    ArmaWeaveScreens.notice(payload);
                    StationButtons.notice(payload);
                }));
        // The toast is skipped when the track-change toast setting is off, or when the receiver's
        // page is already on screen or popped out; artwork is passed as an empty string when the
        // artwork setting is off, so the toast still shows title and artist.
        ClientNetwork.handle(NowPlayingS2CPacket.PAYLOAD,
                (NowPlayingS2CPacket payload, ClientPayloadContext context) -> context.queue(() -> {
                    if (!SoundstageAppearance.trackChangeToast())
                        return;
                    var receiver = PageGame.page(payload.getReceiverPos());
                    if (ArmaWeaveScreens.showsReceiver(receiver) || Popouts.isOpenFor(receiver))
                        return;
                    String artwork = SoundstageAppearance.trackChangeToastArtwork() ? payload.getArtworkUrl() : "";
                    NowPlayingToast.show(payload.getReceiverPos(), payload.getTitle(), TrackText.artist(payload.getArtist()), artwork);
                }));
        ClientNetwork.handle(VideoPacket.PAYLOAD,
                (VideoPacket payload, ClientPayloadContext context) -> context.queue(() -> ClientVideoReceivers.handle(payload)));
        // The marker is echoed back at once as VideoReceivedC2SPacket without queuing, and the
        // server side also handles that reply on the NETWORK thread, so neither leg waits for a
        // main-thread tick.
        ClientNetwork.handle(VideoMarkS2CPacket.PAYLOAD,
                (VideoMarkS2CPacket payload, ClientPayloadContext context) -> ClientNetwork.sendToServer(new VideoReceivedC2SPacket(payload.marker())));
        ClientNetwork.handle(SubtitlePacket.PAYLOAD,
                (SubtitlePacket payload, ClientPayloadContext context) -> context.queue(() -> ClientSubtitles.handle(payload)));
        ClientNetwork.handle(SubtitlePicturePacket.PAYLOAD,
                (SubtitlePicturePacket payload, ClientPayloadContext context) -> context.queue(() -> ClientSubtitlePictures.handle(payload)));
        ClientNetwork.handle(SubtitleOptionsS2CPacket.PAYLOAD,
                (SubtitleOptionsS2CPacket payload, ClientPayloadContext context) -> context.queue(() -> ClientSubtitleOptions.handle(payload)));
        // Display info and play state packets both end up in ClientDisplayInfo.handle, each
        // through its own payload type.
        ClientNetwork.handle(DisplayInfoS2CPacket.PAYLOAD,
                (DisplayInfoS2CPacket payload, ClientPayloadContext context) -> context.queue(() -> ClientDisplayInfo.handle(payload)));
        ClientNetwork.handle(PlayStateS2CPacket.PAYLOAD,
                (PlayStateS2CPacket payload, ClientPayloadContext context) -> context.queue(() -> ClientDisplayInfo.handle(payload)));
        // Speaker settings go to the audio decoder, not to a screen, so they apply whether or not
        // any UI is open.
        ClientNetwork.handle(SpeakerSettingsS2CPacket.PAYLOAD,
                (SpeakerSettingsS2CPacket payload, ClientPayloadContext context) -> context.queue(() -> AudioDecoder.declareSpeakers(payload)));
        ClientNetwork.handle(VideoNoticeS2CPacket.PAYLOAD,
                (VideoNoticeS2CPacket payload, ClientPayloadContext context) -> context.queue(() -> ClientVideoReceivers.networkNotice(payload.receiverPos(), payload.notice())));
        ClientNetwork.handle(RemoteOpenS2CPacket.PAYLOAD,
                (RemoteOpenS2CPacket payload, ClientPayloadContext context) -> context.queue(() -> SoundstageClientInit.openFromRemote(payload.receiverPos())));
        ClientNetwork.handle(MediaBrowseReplyS2CPacket.PAYLOAD,
                (MediaBrowseReplyS2CPacket payload, ClientPayloadContext context) -> context.queue(() -> BrowsePage.reply(payload)));
        ClientNetwork.handle(VideoServerStatsS2CPacket.PAYLOAD,
                (VideoServerStatsS2CPacket payload, ClientPayloadContext context) -> context.queue(() -> ServerVideoStatsClient.receive(payload)));
        ClientNetwork.handle(ArtworkS2CPacket.PAYLOAD,
                (ArtworkS2CPacket payload, ClientPayloadContext context) -> context.queue(() -> ClientArtwork.receive(payload)));
        // Library pages and media browse replies both land in BrowsePage, one through page and one
        // through reply.
        ClientNetwork.handle(LibraryPageS2CPacket.PAYLOAD,
                (LibraryPageS2CPacket payload, ClientPayloadContext context) -> context.queue(() -> BrowsePage.page(payload)));
        ClientNetwork.handle(PortableCarrierS2CPacket.PAYLOAD,
                (PortableCarrierS2CPacket payload, ClientPayloadContext context) -> context.queue(() -> AudioDecoder.updateCarrier(payload)));
    }

    /**
     * Common registration: each playToClient pairs a server-to-client payload with the thread its
     * client handler runs on, and each playToServer also binds the server handler. Only
     * AudioPacket, ListenS2CPacket and VideoMarkS2CPacket are declared NETWORK, which matches the
     * three client handlers above that do not queue their work.
     */
    public static void init() {
        Network.playToClient(AudioPacket.PAYLOAD, HandlerThread.NETWORK);
        Network.playToClient(ListenS2CPacket.PAYLOAD, HandlerThread.NETWORK);
        Network.playToClient(OAuthRequestS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(ReceiverViewS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(ReceiverNoticeS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(NowPlayingS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(VideoPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(VideoMarkS2CPacket.PAYLOAD, HandlerThread.NETWORK);
        Network.playToClient(MediaBrowseReplyS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(LibraryPageS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(SubtitlePacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(SubtitlePicturePacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(SubtitleOptionsS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(RemoteOpenS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(DisplayInfoS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(VideoNoticeS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(PlayStateS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(SpeakerSettingsS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(ArtworkS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(VideoServerStatsS2CPacket.PAYLOAD, HandlerThread.MAIN);
        Network.playToClient(PortableCarrierS2CPacket.PAYLOAD, HandlerThread.MAIN);

        // Every server handler below except VideoReceivedC2SPacket is declared MAIN, and each one
        // still wraps its body in context.queue before touching the world.
        Network.playToServer(SpeakerControlC2SPacket.PAYLOAD, HandlerThread.MAIN, NetworkHandler::handleSpeakerControlPacket);
        Network.playToServer(SpeakerSettingC2SPacket.PAYLOAD, HandlerThread.MAIN, NetworkHandler::handleSpeakerSettingPacket);
        Network.playToServer(QueueOpC2SPacket.PAYLOAD, HandlerThread.MAIN, NetworkHandler::handleQueueOpPacket);
        Network.playToServer(MediaBrowseRequestC2SPacket.PAYLOAD, HandlerThread.MAIN, NetworkHandler::handleMediaBrowseRequest);
        Network.playToServer(LibraryBrowseC2SPacket.PAYLOAD, HandlerThread.MAIN, NetworkHandler::handleLibraryBrowse);
        // Artwork requests carry no position check or budget here; a missing player drops the
        // request, and anything further is left to ArtworkRelay.handle.
        Network.playToServer(ArtworkRequestC2SPacket.PAYLOAD, HandlerThread.MAIN,
                (ArtworkRequestC2SPacket payload, ServerPayloadContext context) -> context.queue(() -> {
                    var player = context.player();
                    if (player != null)
                        ArtworkRelay.handle(player, payload);
                }));
        Network.playToServer(ScreenFitModeC2SPacket.PAYLOAD, HandlerThread.MAIN,
                NetworkHandler::handleScreenFitModePacket);
        Network.playToServer(SubtitleChoiceC2SPacket.PAYLOAD, HandlerThread.MAIN,
                NetworkHandler::handleSubtitleChoicePacket);
        Network.playToServer(SubtitleLanguageC2SPacket.PAYLOAD, HandlerThread.MAIN,
                NetworkHandler::handleSubtitleLanguagePacket);
        Network.playToServer(VideoWatchC2SPacket.PAYLOAD, HandlerThread.MAIN,
                NetworkHandler::handleVideoWatchPacket);
        // Declared NETWORK and not queued, with no budget: the echoed marker reaches
        // PlayerConnections.echoed as soon as it arrives.
        Network.playToServer(VideoReceivedC2SPacket.PAYLOAD, HandlerThread.NETWORK,
                (VideoReceivedC2SPacket payload, ServerPayloadContext context) -> {
                    var player = context.player();
                    if (player != null)
                        PlayerConnections.echoed(player, payload.marker());
                });
        // Capabilities are stored per player with no position or budget check; forgetPlayer later
        // clears them through ViewerCapabilities.forget.
        Network.playToServer(VideoCapabilitiesC2SPacket.PAYLOAD, HandlerThread.MAIN,
                (VideoCapabilitiesC2SPacket payload, ServerPayloadContext context) -> context.queue(() -> {
                    var player = context.player();
                    if (player != null)
                        ViewerCapabilities.report(player, payload.capabilities());
                }));
        Network.playToServer(VideoFailureC2SPacket.PAYLOAD, HandlerThread.MAIN,
                NetworkHandler::handleVideoFailurePacket);
        Network.playToServer(VideoServerStatsRequestC2SPacket.PAYLOAD, HandlerThread.MAIN,
                (VideoServerStatsRequestC2SPacket payload, ServerPayloadContext context) -> context.queue(() -> {
                    var player = context.player();
                    if (player != null)
                        VideoStatsViewers.handleRequest(player, payload);
                }));
        // Display unlinking shares ControlBudget with queue ops and speaker controls, so rapid
        // unlinks draw from the same allowance.
        Network.playToServer(DisplayUnlinkC2SPacket.PAYLOAD, HandlerThread.MAIN,
                NetworkHandler::handleDisplayUnlinkPacket);
    }

    /**
     * Returns the speaker at pos only if one exists and ControlRange allows the player to act at
     * pos as a member of the receiver from speaker.playsFor(); otherwise null, so callers treat a
     * missing speaker and an out-of-range one the same way.
     */
    @Nullable
    private static SpeakerEndpoint reachableSpeaker(ServerPlayer player, BlockPos pos) {
        SpeakerEndpoint speaker = SpeakerEndpoint.at(Players.level(player), pos);
        return speaker != null && ControlRange.allowsMember(player, pos, speaker.playsFor())
                ? speaker
                : null;
    }

    /**
     * Same test as reachableSpeaker for a screen: blockEntityIfLoaded gives null for an unloaded
     * spot, and the screen's own receiver position is what ControlRange checks membership against.
     */
    @Nullable
    private static ScreenBlockEntity reachableScreen(ServerPlayer player, BlockPos pos) {
        return WorldAccess.blockEntityIfLoaded(Players.level(player), pos) instanceof ScreenBlockEntity screen
                && ControlRange.allowsMember(player, pos, screen.getReceiverPos())
                ? screen
                : null;
    }

    /**
     * Adds the link lock on top of reachability: AbstractSpeakerBlock.editRefusal builds the
     * refusal for this player and speaker, and when LinkLock.refuse returns true the edit is
     * denied and null is returned.
     */
    @Nullable
    private static SpeakerEndpoint editableSpeaker(ServerPlayer player, BlockPos pos) {
        ServerLevel level = Players.level(player);
        SpeakerEndpoint speaker = reachableSpeaker(player, pos);
        if (speaker == null)
            return null;
        if (LinkLock.refuse(player, AbstractSpeakerBlock.editRefusal(level, player, speaker)))
            return null;
        return speaker;
    }

    /**
     * Applies one speaker setting change; the order is player check, throttle, editability, then
     * the setting, then an update request for most settings.
     */
    private static void handleSpeakerSettingPacket(SpeakerSettingC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            var player = context.player();
            if (player == null)
                return;
            // Each (position, setting) pair gets its own throttle slot: for a position whose
            // asLong is 5 and a setting with ordinal 2 the key is 5 * 16 + 2 = 82, so different
            // settings at the same speaker stay apart as long as the setting enum has fewer than
            // 16 constants.
            long sub = packet.pos.asLong() * 16L + packet.setting.ordinal();
            // When the throttle refuses, the packet is not applied now; the runnable handed over
            // re-enters this same handler with the same packet and context, and the time passed is
            // in milliseconds.
            if (!PacketThrottle.acquireOrHoldLatest(PacketThrottle.Kind.SPEAKER_SETTING, player.getUUID(), sub,
                    System.nanoTime() / 1_000_000L,
                    () -> handleSpeakerSettingPacket(packet, context)))
                return;
            // Editability is checked after the throttle, so a refused edit has still used its
            // throttle slot.
            SpeakerEndpoint speaker = editableSpeaker(player, packet.pos);
            if (speaker == null)
                return;
            ServerLevel level = Players.level(player);
            switch (packet.setting) {
                // AIM is the one setting that uses both floats: a becomes the pitch and b the yaw
                // offset.
                case AIM -> {
                    speaker.setPitch(packet.a);
                    speaker.setYawOffset(packet.b);
                }
                case VOLUME -> speaker.setVolumePercent(packet.intValue());
                case DELAY -> speaker.setDelayMs(packet.intValue());
                // An index outside ChannelMode.values() is dropped, and so is any mode that
                // boundedMode would change for this speaker kind, so only modes the kind accepts
                // as they are get applied; with three modes, index 3 or -1 returns early.
                case CHANNEL -> {
                    ChannelMode[] all = ChannelMode.values();
                    int index = packet.intValue();
                    if (index < 0 || index >= all.length
                            || SpeakerSettings.boundedMode(all[index], speaker.kind()) != all[index])
                        return;
                    speaker.setChannelMode(all[index]);
                }
                // Any nonzero a turns the grille on; this case returns before
                // SpeakerUpdates.request, so a grille change never asks for that update.
                case GRILLE -> {
                    speaker.setGrille(packet.a != 0f);
                    return;
                }
                // The block at pos must be an AbstractSpeakerBlock and changeMount must return
                // true, otherwise the handler returns before the update request; the mount itself
                // is changed by the block, not by the speaker endpoint.
                case MOUNT -> {
                    SpeakerMount[] all = SpeakerMount.values();
                    int index = packet.intValue();
                    BlockState state = level.getBlockState(packet.pos);
                    if (index < 0 || index >= all.length
                            || !(state.getBlock() instanceof AbstractSpeakerBlock block)
                            || !block.changeMount(level, packet.pos, state, all[index]))
                        return;
                }
                // Speaker kinds without mirror support drop the packet silently, and any nonzero a
                // means mirrored.
                case MIRROR -> {
                    if (!speaker.kind().supportsMirror())
                        return;
                    speaker.setMirrored(packet.a != 0f);
                }
            }
            // Reached by AIM, VOLUME, DELAY and by CHANNEL, MOUNT and MIRROR when they pass their
            // checks.
            SpeakerUpdates.request(level, packet.pos);
        });
    }

    /**
     * Routes speaker control packets; sync requests and real controls draw from separate budgets.
     */
    private static void handleSpeakerControlPacket(SpeakerControlC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            var player = context.player();
            if (player == null)
                return;
            long now = System.nanoTime();
            // Opening and closing a sync view use ViewBudget and skip the control range check;
            // when that budget is empty the packet is dropped with no retry.
            if (packet.action == SpeakerControlC2SPacket.Action.REQUEST_SYNC
                    || packet.action == SpeakerControlC2SPacket.Action.CLOSE_SYNC) {
                if (ViewBudget.tryTake(player.getUUID(), now))
                    view(player, packet);
                return;
            }
            // SEEK uses takeOrHoldLatest, which is handed a runnable that re-runs this handler
            // with the same packet; every other action uses tryTake and is simply dropped when the
            // budget is empty.
            if (!(packet.action == SpeakerControlC2SPacket.Action.SEEK
                    ? ControlBudget.takeOrHoldLatest(player.getUUID(), now,
                            () -> handleSpeakerControlPacket(packet, context))
                    : ControlBudget.tryTake(player.getUUID(), now)))
                return;
            // The range check comes after the budget, so an out-of-range control still spends
            // budget.
            if (!IAudioReceiver.withinControlRange(player, packet.pos))
                return;
            // All payload fields and the player are passed through unchanged; what each action
            // does with them is decided inside AudioManager.
            AudioManager.get().handleControl(packet.pos, packet.action, packet.stringData, packet.intData, packet.longData, player);
        });
    }

    /**
     * CLOSE_SYNC only records the close; an open wakes the receiver's audio only when
     * ReceiverViews.opened returns true.
     */
    private static void view(ServerPlayer player, SpeakerControlC2SPacket packet) {
        if (packet.action == SpeakerControlC2SPacket.Action.CLOSE_SYNC) {
            ReceiverViews.closed(player, packet.pos, packet.intData, packet.stringData);
            return;
        }
        if (ReceiverViews.opened(player, packet.pos, packet.intData, packet.stringData))
            AudioManager.get().wake(packet.pos, Players.level(player));
    }

    /**
     * Browsing needs the player in control range, a receiver at the position and the ADD action
     * allowed; this handler has no budget of its own.
     */
    private static void handleMediaBrowseRequest(MediaBrowseRequestC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            var player = context.player();
            if (player == null)
                return;
            if (!IAudioReceiver.withinControlRange(player, packet.pos))
                return;
            ServerLevel level = Players.level(player);
            IAudioReceiver receiver = ReceiverDirectory.receiver(level, packet.pos);
            if (receiver == null)
                return;
            if (!ReceiverActions.allow(level, packet.pos, receiver, player, Action.ADD))
                return;
            MediaBrowseRequests.handle(level, player, packet.pos);
        });
    }

    private static void handleLibraryBrowse(LibraryBrowseC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            var player = context.player();
            if (player == null)
                return;
            // An empty library name means cancel, and it is handled before any range or permission
            // check, so a pending browse can be cancelled from anywhere.
            if (packet.library.isEmpty()) {
                LibraryBrowseRequests.cancel(player.getUUID());
                return;
            }
            if (!IAudioReceiver.withinControlRange(player, packet.pos))
                return;
            ServerLevel level = Players.level(player);
            IAudioReceiver receiver = ReceiverDirectory.receiver(level, packet.pos);
            if (receiver == null)
                return;
            if (!ReceiverActions.allow(level, packet.pos, receiver, player, Action.ADD))
                return;
            // When the browse budget is empty the player gets a LibraryPageS2CPacket with an empty
            // list and the too_many message key, echoing the request and offset from the packet.
            if (!BrowseBudget.tryTake(player.getUUID(), System.nanoTime() / 1_000_000L))
                Network.sendToPlayer(player, new LibraryPageS2CPacket(packet.pos, packet.request, true, "", 0,
                        packet.offset, List.of(), 0, "gui.soundstage.browse.too_many"));
            else
                LibraryBrowseRequests.handle(level, player, packet);
        });
    }

    /**
     * Removes the player's entries from four per-player stores: capabilities, video relay state,
     * subtitle language and settings rows.
     */
    public static void forgetPlayer(UUID player) {
        ViewerCapabilities.forget(player);
        VideoRelay.forgetPlayer(player);
        SubtitleLanguages.forget(player);
        ServerSettingsRows.forget(player);
    }

    /**
     * Sets the fit mode on every loaded screen of the display that contains the target screen,
     * after throttle, reach, index and lock checks.
     */
    private static void handleScreenFitModePacket(ScreenFitModeC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            var player = context.player();
            if (player == null)
                return;
            // This throttle is keyed only by kind and player, so a newer fit-mode packet competes
            // with one for any other screen.
            if (!PacketThrottle.acquireOrHoldLatest(PacketThrottle.Kind.FIT_MODE, player.getUUID(),
                    System.nanoTime() / 1_000_000L, () -> handleScreenFitModePacket(packet, context)))
                return;
            ServerLevel level = Players.level(player);
            ScreenBlockEntity screen = reachableScreen(player, packet.pos);
            if (screen == null)
                return;
            // fitMode is an ordinal from the client; anything outside 0 to length - 1 is dropped
            // before indexing.
            ScreenBlockEntity.FitMode[] modes = ScreenBlockEntity.FitMode.values();
            if (packet.fitMode < 0 || packet.fitMode >= modes.length)
                return;
            ScreenBlockEntity.FitMode mode = modes[packet.fitMode];
            BlockPos receiverPos = screen.getReceiverPos();
            // The lock refusal is sent as a notice to the linked receiver's position, or to the
            // screen's own position when it has no receiver.
            PlayerText refused = LinkLock.memberRefusal(level, packet.pos,
                    receiverPos, screen.receiverLock(), player);
            if (refused != null) {
                ReceiverNotices.toPlayer(level,
                        receiverPos != null ? receiverPos : packet.pos,
                        player, refused, ReceiverNoticeS2CPacket.Severity.REFUSED);
                return;
            }
            // The display layout is found from this screen's facing, and every member position
            // gets the same mode; members in unloaded chunks or not holding a screen are skipped.
            Direction facing = screen.getBlockState().getValue(ScreenBlock.FACING);
            DisplayLayout layout = ScreenBlockEntity.findDisplay(level, packet.pos, facing);
            for (BlockPos memberPos : ScreenBlockEntity.memberPositions(packet.pos, facing, layout)) {
                if (!(WorldAccess.blockEntityIfLoaded(level, memberPos) instanceof ScreenBlockEntity member))
                    continue;
                member.setFitMode(mode);
            }
        });
    }

    /**
     * Subtitle choice checks control range before the throttle, unlike the settings and fit-mode
     * handlers.
     */
    private static void handleSubtitleChoicePacket(SubtitleChoiceC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            var player = context.player();
            if (player == null)
                return;
            if (!IAudioReceiver.withinControlRange(player, packet.pos()))
                return;
            if (!PacketThrottle.acquireOrHoldLatest(PacketThrottle.Kind.SUBTITLE_CHOICE, player.getUUID(),
                    System.nanoTime() / 1_000_000L, () -> handleSubtitleChoicePacket(packet, context)))
                return;
            ServerLevel level = Players.level(player);
            // The position may be a screen, in which case its linked receiver is used, or a
            // receiver itself; anything else yields null and the packet is dropped.
            Object at = WorldAccess.blockEntityIfLoaded(level, packet.pos());
            BlockPos receiverPos = at instanceof ScreenBlockEntity screen
                    ? screen.getReceiverPos()
                    : at instanceof IAudioReceiver ? packet.pos() : null;
            if (receiverPos == null)
                return;
            // The resolved receiver position must itself hold a loaded IAudioReceiver, so a screen
            // linked to a missing receiver stops here.
            if (!(WorldAccess.blockEntityIfLoaded(level, receiverPos) instanceof IAudioReceiver))
                return;
            TrackScheduler scheduler = AudioManagerState.scheduler(receiverPos, level);
            VideoRelay relay = scheduler == null ? null : scheduler.videoRelay();
            // The player is told subtitles are missing when there is no scheduler, no video relay,
            // or chooseSubtitles returns false.
            if (relay == null || !relay.chooseSubtitles(player, packet.choice())) {
                ReceiverNotices.toPlayer(level, receiverPos, player,
                        PlayerText.of("chat.soundstage.subtitles.missing"),
                        ReceiverNoticeS2CPacket.Severity.REFUSED);
            }
        });
    }

    /**
     * The language is stored per player UUID with no position or range check; only the throttle
     * limits it.
     */
    private static void handleSubtitleLanguagePacket(SubtitleLanguageC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            var player = context.player();
            if (player == null)
                return;
            if (!PacketThrottle.acquireOrHoldLatest(PacketThrottle.Kind.SUBTITLE_LANGUAGE, player.getUUID(),
                    System.nanoTime() / 1_000_000L, () -> handleSubtitleLanguagePacket(packet, context)))
                return;
            SubtitleLanguages.tell(player.getUUID(), packet.language());
        });
    }

    /**
     * FailureBudget is given raw nanoTime, while PacketThrottle gets milliseconds; a receiver
     * position without a ReceiverBlockEntity, scheduler or relay drops the report silently.
     */
    private static void handleVideoFailurePacket(VideoFailureC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            var player = context.player();
            if (player == null || !FailureBudget.tryTake(player.getUUID(), System.nanoTime()))
                return;
            ServerLevel level = Players.level(player);
            if (!(WorldAccess.blockEntityIfLoaded(level, packet.receiverPos()) instanceof ReceiverBlockEntity))
                return;
            TrackScheduler scheduler = AudioManagerState.scheduler(packet.receiverPos(), level);
            VideoRelay relay = scheduler == null ? null : scheduler.videoRelay();
            if (relay != null)
                relay.viewerFailed(player, packet.generation(), packet.reason());
        });
    }

    /**
     * Same shape as the failure handler with WatchBudget: the watch state reaches the relay only
     * when a loaded ReceiverBlockEntity has a scheduler with a video relay.
     */
    private static void handleVideoWatchPacket(VideoWatchC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            var player = context.player();
            if (player == null || !WatchBudget.tryTake(player.getUUID(), System.nanoTime()))
                return;
            ServerLevel level = Players.level(player);
            if (!(WorldAccess.blockEntityIfLoaded(level, packet.receiverPos()) instanceof ReceiverBlockEntity))
                return;
            TrackScheduler scheduler = AudioManagerState.scheduler(packet.receiverPos(), level);
            VideoRelay relay = scheduler == null ? null : scheduler.videoRelay();
            if (relay != null)
                relay.watch(player, packet.state());
        });
    }

    /**
     * Unlinking requires the screen to be reachable by the player; the unlink itself is done by
     * SpeakerLinkItem.unlinkDisplay.
     */
    private static void handleDisplayUnlinkPacket(DisplayUnlinkC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            var player = context.player();
            if (player == null || !ControlBudget.tryTake(player.getUUID(), System.nanoTime()))
                return;
            ScreenBlockEntity screen = reachableScreen(player, packet.pos);
            if (screen == null)
                return;
            SpeakerLinkItem.unlinkDisplay(Players.level(player), player, packet.pos, screen);
        });
    }

    /**
     * Queue edits need the CONTROL action, while the browse handlers above ask only for ADD.
     */
    private static void handleQueueOpPacket(QueueOpC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            var player = context.player();
            if (player == null || !ControlBudget.tryTake(player.getUUID(), System.nanoTime()))
                return;
            if (!IAudioReceiver.withinControlRange(player, packet.pos))
                return;
            ServerLevel level = Players.level(player);
            IAudioReceiver receiver = ReceiverDirectory.receiver(level, packet.pos);
            if (receiver == null)
                return;
            if (!ReceiverActions.allow(level, packet.pos, receiver, player, Action.CONTROL))
                return;
            AudioManager.get().handleQueueOp(packet.pos, packet.action, packet.entryId, packet.targetIndex, player);
        });
    }

    /**
     * Works out the hearers, which also tells them the speaker settings, then sends the same audio
     * packet to each and returns the set of players it was sent to.
     */
    public static Set<ServerPlayer> sendToTracking(ServerLevel level, BlockPos pos, ReceiverAudience<ServerPlayer> audience,
                                                   MemberTable.Snapshot members, int volume, AudioPacket packet,
                                                   SpeakerSettingsTold settings) {
        Set<ServerPlayer> recipients = hearers(level, pos, audience, members, volume, settings);
        for (ServerPlayer player : recipients)
            Network.sendToPlayer(player, packet);
        return recipients;
    }

    /**
     * Muted players are removed before settings.tell, so settings go only to the players who will
     * actually get audio; the returned set is the one that was told.
     */
    public static Set<ServerPlayer> hearers(ServerLevel level, BlockPos pos, ReceiverAudience<ServerPlayer> audience,
                                            MemberTable.Snapshot members, int volume, SpeakerSettingsTold settings) {
        Set<ServerPlayer> recipients = unmuted(level, pos, audience.hearers());
        settings.tell(pos, members, volume, audience.liftSteps(), ReceiverAudiences.limit(), recipients);
        return recipients;
    }

    /**
     * Same player set as hearers gives but without telling anyone speaker settings.
     */
    public static Set<ServerPlayer> audience(ServerLevel level, BlockPos pos) {
        return unmuted(level, pos, ReceiverAudiences.hearers(level, pos));
    }

    /**
     * Viewers are added before hearers, so iteration order starts with viewers and a player in
     * both appears once; with no audience a new empty set is returned, not null.
     */
    public static Set<ServerPlayer> watchers(ServerLevel level, BlockPos pos) {
        ReceiverAudience<ServerPlayer> audience = ReceiverAudiences.of(level, pos);
        if (audience == null)
            return new LinkedHashSet<>();
        Set<ServerPlayer> near = new LinkedHashSet<>(audience.viewers());
        near.addAll(audience.hearers());
        ReceiverHooks.dropMuted(() -> ReceiverDirectory.key(level, pos), near, Entity::getUUID);
        return near;
    }

    /**
     * Copies the given set into a new LinkedHashSet before dropping muted players, so the caller's
     * set is left as it was; the receiver key is passed as a supplier rather than computed here.
     */
    private static Set<ServerPlayer> unmuted(ServerLevel level, BlockPos pos, Set<ServerPlayer> heard) {
        Set<ServerPlayer> recipients = new LinkedHashSet<>(heard);
        ReceiverHooks.dropMuted(() -> ReceiverDirectory.key(level, pos), recipients, Entity::getUUID);
        return recipients;
    }
}
