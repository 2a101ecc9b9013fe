/*
 * Keeps the client's video receivers in a static map keyed by receiver block position, and routes
 * each arrived VideoPacket to the receiver for its position. A receiver is created on demand, up
 * to MAX_RECEIVERS. Rendering code calls present to pass the screen size and get the staged frame
 * back. The status methods combine a receiver's state with ClientDisplayInfo and the audio
 * receiver's packet timing to decide what text, play state and waiting state to show. tick
 * advances every receiver and closes those quiet past IDLE_RELEASE_NANOS, while clear closes them
 * all and resets the shared state. The map has no locking of its own.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.core.PlayState;
import com.callaza.soundstage.core.video.DecoderChoices;
import com.callaza.soundstage.core.video.DisplayWait;
import com.callaza.soundstage.core.video.NoPictureReason;
import com.callaza.soundstage.core.video.SlowStops;
import com.callaza.soundstage.core.video.VideoMemoryBudget;
import com.callaza.soundstage.network.VideoNoticeS2CPacket;
import com.callaza.soundstage.network.VideoPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * The client's video receivers, one per receiver block, keyed by its position. A receiver is
 * created when video packets arrive for a position, and {@link #tick} closes and discards it once
 * it has been quiet for {@link #IDLE_RELEASE_NANOS}.
 */
public final class ClientVideoReceivers {

    /** {@link #present}'s result: a staged picture's texture, its size in pixels, and its time. */
    public record Frame(Identifier texture, int width, int height, long ptsMillis) {}

    /** How many receivers may exist at once; video for further positions is not shown. */
    static final int MAX_RECEIVERS = 32;

    /** Decoded-picture memory, shared by every receiver: 512 MiB. */
    static final VideoMemoryBudget MEMORY = new VideoMemoryBudget(512L * 1024 * 1024);

    /** Receivers whose video was stopped too slowly, checked by {@link #stoppedTooSlow}. */
    static final SlowStops<BlockPos> SLOW_STOPS = new SlowStops<>();

    /**
     * How long a receiver's audio may stop arriving before its play state is no longer shown as
     * flowing.
     */
    private static final long SOUND_STALL_NANOS = 500_000_000L;

    /** How long a receiver may stay quiet before it is closed and discarded. */
    static final long IDLE_RELEASE_NANOS = 30_000_000_000L;

    /**
     * Owned here: a receiver leaves the map only through tick's idle removal or clear, and both
     * close it.
     */
    private static final Map<BlockPos, ClientVideoReceiver> receivers = new HashMap<>();
    /**
     * Set by the first refused receiver so the warning is logged once; only clear resets it.
     */
    private static boolean refusalReported;

    private ClientVideoReceivers() {}

    /** Route one arrived packet to the receiver it is for. */
    public static void handle(VideoPacket packet) {
        // Without a level, the packet is dropped.
        if (Minecraft.getInstance().level == null) {
            return;
        }
        // Taken once and passed to whichever receiver call the packet's kind selects.
        long now = System.nanoTime();
        ClientVideoReceiver receiver = receivers.get(packet.receiverPos);
        // A START, FRAME or CLOCK for an unknown position creates its receiver, so the first
        // packet of any kind but STOP begins tracking that position.
        if (receiver == null) {
            // A stop for a position with no receiver only stops its subtitle pictures.
            if (packet.kind == VideoPacket.Kind.STOP) {
                ClientSubtitlePictures.stop(packet.receiverPos);
                return;
            }
            // Past the limit, new receivers are refused and the refusal is reported once.
            if (receivers.size() >= MAX_RECEIVERS) {
                // While this stays true, every later refused position adds nothing to the log,
                // however many packets arrive.
                if (!refusalReported) {
                    refusalReported = true;
                    LoggerFactory.getLogger("Soundstage")
                            .warn("Soundstage: video from more than {} receivers at once; the rest are not shown",
                                    MAX_RECEIVERS);
                }
                return;
            }
            receiver = new ClientVideoReceiver(packet.receiverPos);
            // Keyed by receiver.pos, which was built from packet.receiverPos, so later packets for
            // the position find this receiver.
            receivers.put(receiver.pos, receiver);
        }
        switch (packet.kind) {
            case START -> receiver.start(packet.generation, now, packet.stream(), packet.width, packet.height);
            case FRAME -> {
                // A fragment total of zero marks a frame sent whole; any other total means data is
                // one piece at fragmentOffset, which goes to fragment together with the total and
                // offset.
                if (packet.fragmentTotal() == 0) {
                    receiver.frame(packet.generation, packet.millis, packet.flag,
                            packet.data, now);
                } else {
                    receiver.fragment(packet.generation, packet.millis, packet.flag,
                            packet.fragmentTotal(), packet.fragmentOffset(),
                            packet.data, now);
                }
            }
            case CLOCK -> receiver.heartbeat(packet.generation, packet.millis, packet.flag, now);
            case STOP -> {
                // Both stops run, so a STOP clears the position's subtitle pictures whether or not
                // a receiver exists.
                receiver.stop(packet.generation, now);
                ClientSubtitlePictures.stop(packet.receiverPos);
            }
            // Other kinds are ignored, though a receiver may already have been created for the
            // position above.
            default -> {
            }
        }
    }

    /**
     * Tell this position's receiver the screen size it is wanted at, and say what to draw.
     *
     * @param viewed whether anyone is near enough to see the screen
     * @return the staged frame, or {@code null} if there is no receiver here or nothing to draw
     */
    @Nullable
    public static Frame present(BlockPos receiverPos, boolean viewed, int cellsWide, int cellsHigh) {
        // Read before the lookup and given to both want and present, so both calls count against
        // the same render frame.
        long renderFrame = ClientAudioReceiver.renderFrame();
        ClientVideoReceiver receiver = receivers.get(receiverPos);
        if (receiver == null) {
            return null;
        }
        // want is called before present every time, so the wanted size reaches the receiver before
        // it is asked for a frame.
        receiver.want(renderFrame, cellsWide, cellsHigh);
        return receiver.present(renderFrame, viewed);
    }

    /**
     * Ask every other receiver to give up what it keeps.
     *
     * @param watched the receiver that keeps its own
     * @return whether any receiver released something
     */
    static boolean releaseKept(ClientVideoReceiver watched) {
        long now = System.nanoTime();
        boolean released = false;
        // The loop never stops early: every receiver except watched is asked with the same now,
        // and the result is true if any one of them gave something up.
        for (ClientVideoReceiver receiver : receivers.values()) {
            if (receiver != watched && receiver.yieldKeep(now)) {
                released = true;
            }
        }
        return released;
    }

    /** Whether the display info for this position says no picture is expected. */
    public static boolean noPictureComing(BlockPos receiverPos) {
        ClientDisplayInfo.Info info = ClientDisplayInfo.get(receiverPos);
        // Missing display info means nothing is known yet, which is not treated as "no picture",
        // so the result is false.
        return info != null && !info.pictureExpected();
    }

    /** Pass a notice the server sent for this position to its receiver, if there is one. */
    public static void networkNotice(BlockPos receiverPos, VideoNoticeS2CPacket.Notice notice) {
        ClientVideoReceiver receiver = receivers.get(receiverPos);
        if (receiver != null) {
            // Notices for positions without a receiver are dropped and never create one.
            receiver.networkNotice(notice);
        }
    }

    /** Whether this position's receiver exists and still needs setup. */
    public static boolean needsSetup(BlockPos receiverPos) {
        ClientVideoReceiver receiver = receivers.get(receiverPos);
        return receiver != null && receiver.needsSetup();
    }

    /** The title of the decoder this position's receiver uses, or empty if there is none. */
    public static String decoderName(BlockPos receiverPos) {
        ClientVideoReceiver receiver = receivers.get(receiverPos);
        // With no receiver the title is empty; otherwise DecoderChoices.named chooses from the
        // setup state and the receiver's decoder name, and VideoBackends turns that into a title.
        return receiver == null ? ""
                : VideoBackends.decoderTitle(DecoderChoices.named(
                        receiver.needsSetup(), receiver.decoderName()));
    }

    /**
     * The receiver's own notice, or else the translated reason the display info gives for having no
     * picture, or empty.
     */
    public static String notice(BlockPos receiverPos) {
        ClientVideoReceiver receiver = receivers.get(receiverPos);
        // A non-empty notice from the receiver wins. Only an empty one falls back to the display
        // info's reason, and NONE or missing info gives an empty string rather than a translation.
        String own = receiver == null ? "" : receiver.notice();
        if (!own.isEmpty()) {
            return own;
        }
        ClientDisplayInfo.Info info = ClientDisplayInfo.get(receiverPos);
        return info == null || info.reason() == NoPictureReason.NONE
                ? "" : Component.translatable(info.reason().key()).getString();
    }

    /**
     * How the position is shown: whether it is tracked, its play state, whether there is a picture,
     * and whether a viewed screen without a picture is buffering.
     */
    public static DisplayWait.Shown shown(BlockPos receiverPos, boolean picture, boolean viewed) {
        // Tracked depends only on display info existing, not on a receiver.
        boolean track = ClientDisplayInfo.get(receiverPos) != null;
        // The && short-circuits, so buffering and its timing lookups run only when there is no
        // picture and the screen is viewed.
        return DisplayWait.shown(track, playShown(receiverPos), picture,
                !picture && viewed && buffering(receiverPos));
    }

    /** The play state to show, counting the audio as flowing unless its packets have stalled. */
    public static PlayState playShown(BlockPos receiverPos) {
        ClientAudioReceiver sound = AudioDecoder.getReceiver(receiverPos);
        // No audio receiver counts as streaming. Otherwise the gap between the audio's sync time
        // and its last packet must be at most 500,000,000 ns; a gap of 600,000,000 ns reads as not
        // streaming.
        boolean streaming = sound == null
                || sound.syncNanos() - sound.lastPacketNanos <= SOUND_STALL_NANOS;
        ClientDisplayInfo.Play play = ClientDisplayInfo.play(receiverPos);
        // A missing play record is passed on as a null state.
        return PlayState.shown(play == null ? null : play.state(), streaming);
    }

    /** Whether a picture is expected here but not yet being shown. */
    private static boolean buffering(BlockPos receiverPos) {
        ClientDisplayInfo.Info info = ClientDisplayInfo.get(receiverPos);
        if (info == null) {
            return false;
        }
        long now = System.nanoTime();
        ClientVideoReceiver receiver = receivers.get(receiverPos);
        // Without a receiver, running and the last flag are false and the activity age is
        // Long.MAX_VALUE, as if there had never been picture activity. A receiver that is waiting
        // for memory or has a notice key passes true as the last argument.
        return DisplayWait.buffering(info.pictureExpected(), now - info.receivedNanos(),
                receiver != null && receiver.running(),
                receiver == null ? Long.MAX_VALUE : now - receiver.pictureActivityNanos(),
                receiver != null && (receiver.waitingForMemory() || receiver.noticeKey() != null));
    }

    /**
     * The frame the receiver holds for the display info's generation, or {@code null} if there is
     * no display info or no receiver.
     */
    public static @Nullable Frame held(BlockPos receiverPos) {
        ClientDisplayInfo.Info info = ClientDisplayInfo.get(receiverPos);
        ClientVideoReceiver receiver = receivers.get(receiverPos);
        // Both must exist, because the display info supplies the generation the receiver is asked
        // about.
        return info == null || receiver == null ? null : receiver.held(info.generation());
    }

    /**
     * Capability reporting and the subtitle language tick run on every call, even when no receiver
     * exists; only the receiver loop is skipped when the map is empty.
     */
    public static void tick() {
        VideoBackends.reportCapabilities();
        SubtitleLanguage.tick();
        long now = System.nanoTime();
        if (receivers.isEmpty()) {
            return;
        }
        Iterator<ClientVideoReceiver> it = receivers.values().iterator();
        while (it.hasNext()) {
            ClientVideoReceiver receiver = it.next();
            // Each receiver is ticked with now before its quiet time is measured at that same now.
            // With IDLE_RELEASE_NANOS at 30 s, a receiver quiet for 30,000,000,001 ns is removed.
            receiver.tick(now);
            if (receiver.quietNanos(now) > IDLE_RELEASE_NANOS) {
                // Removed through the iterator so the map is not modified under the loop, then
                // closed, so the map never keeps a receiver this loop closed.
                it.remove();
                receiver.close();
            }
        }
    }

    /** Whether this position's video was stopped too slowly in the current backend generation. */
    static boolean stoppedTooSlow(BlockPos receiverPos) {
        // The check uses the current backend generation as well as the position.
        return SLOW_STOPS.holds(receiverPos, VideoBackends.generation());
    }

    /**
     * Closes every receiver before emptying the map, then resets the slow-stop record, the
     * one-time refusal warning, reported backend state and the subtitle language.
     */
    public static void clear() {
        for (ClientVideoReceiver receiver : receivers.values()) {
            receiver.close();
        }
        receivers.clear();
        SLOW_STOPS.clear();
        refusalReported = false;
        VideoBackends.forgetReported();
        SubtitleLanguage.clear();
    }
}
