/*
 * Thin client facade over MediaVideo: every query and open simply delegates, so its answers
 * reflect whatever MediaVideo has most recently claimed or proven. Its only own state is the
 * reported/logged pair. reportCapabilities uses that pair to send the proven capabilities to the
 * server only when they differ from the last successful send. It writes a log line only when they
 * differ from the last one logged. forgetReported clears just the first, so the next call resends
 * without logging again.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.client.video.media.MediaVideo;
import com.callaza.soundstage.client.video.media.ModuleCapabilities;
import com.callaza.soundstage.core.video.DecodeMetrics;
import com.callaza.soundstage.core.video.VideoCapabilities;
import com.callaza.soundstage.core.video.VideoCodec;
import com.callaza.soundstage.core.video.VideoStream;
import com.callaza.soundstage.network.VideoCapabilitiesC2SPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.play.PresenterOptions;
import dev.calbevel.armaweave.media.play.VideoPresenter;

import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's view of the video module's decoders: the capacity claim for
 * this computer ({@link ModuleCapabilities}), the proven capabilities, and
 * their report to the server on change.
 */
public final class VideoBackends {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** Decode metrics timed by {@link System#nanoTime()}. */
    public static final DecodeMetrics METRICS = new DecodeMetrics(System::nanoTime);

    /**
     * The capabilities last accepted by sendToServer; compared by equals, so an identical result
     * is not resent on every frame.
     */
    private static volatile VideoCapabilities reported;
    /**
     * Kept apart from reported so that a resend after forgetReported does not repeat the same log
     * line.
     */
    private static volatile VideoCapabilities logged;

    private VideoBackends() {
    }

    /**
     * Bumps when the decoders or their settings changed.
     */
    public static int generation() {
        return MediaVideo.generation();
    }

    /**
     * Whether this computer will decode the codec with some enabled decoder.
     * Answered from the proven capabilities, else from the capacity claim.
     */
    public static boolean decodes(final VideoCodec codec) {
        // Wraps the bare codec in a stream so it goes through the same stream check as canDecode;
        // while capabilities are still null, ModuleCapabilities.decodes answers true.
        return MediaVideo.decodes(VideoStream.of(codec));
    }

    /**
     * Whether this computer will decode the stream.
     * <p>
     * The stream's transfer is ignored.
     */
    public static boolean canDecode(final VideoStream stream) {
        return MediaVideo.decodes(stream);
    }

    /**
     * Whether any decoder will be tried at all -- some decoder is marked on.
     */
    public static boolean anyOn() {
        return MediaVideo.anyOn();
    }

    /**
     * This computer's proven capabilities, else its capacity claim.
     */
    public static VideoCapabilities capabilities() {
        // Null until either a capacity claim or a check report exists.
        return MediaVideo.known();
    }

    /**
     * A decoder's localised title. Falls back to the identifier for a decoder
     * the language does not title.
     *
     * @param providerId a decoder identifier
     * @return the localised title, the identifier when there is none, or an
     * empty string for no identifier
     */
    public static String decoderTitle(final String providerId) {
        // Null or empty identifiers return before any lookup, so the bare key prefix is never
        // queried.
        if (providerId == null || providerId.isEmpty()) return "";
        final String key = "armaweave.media.provider." + providerId;
        final Language language = Language.getInstance();
        // The has check makes an untitled decoder show its raw identifier rather than whatever
        // getOrDefault gives for a missing key.
        return language.has(key) ? language.getOrDefault(key) : providerId;
    }

    /**
     * Hands the deep setting to the decoder look and, when the proven
     * capabilities changed, reports them to the server. Does nothing without
     * a connection. Safe to call every render frame: the look runs
     * off-thread, throttled.
     */
    public static void reportCapabilities() {
        // The deep setting is whether GPU composition is available; it decides whether ten-bit
        // support is claimed or proven.
        final boolean deep = GpuCompose.available();
        // Without a connection nothing is ticked, so no decoder look starts and nothing is sent.
        if (Minecraft.getInstance().getConnection() == null) return;
        MediaVideo.tick(deep);
        // Null until the first check report lands, so the capacity claim alone is never sent to
        // the server.
        final VideoCapabilities now = MediaVideo.proven();

        if (now == null || now.equals(reported)) return;
        // reported and logged change only when the send succeeds, so a failed send is tried again
        // on the next call.
        if (ClientNetwork.sendToServer(new VideoCapabilitiesC2SPacket(now))) {
            if (!now.equals(logged)) {
                LOGGER.info("Soundstage: video decoding on this computer: {}", ModuleCapabilities.describe(now));
            }
            logged = now;
            reported = now;
        }
    }

    /**
     * Forgets the last report, so the same capabilities are sent again.
     */
    public static void forgetReported() {
        // The next reportCapabilities sends even unchanged capabilities; logged is kept, so that
        // resend is not logged.
        reported = null;
    }

    /**
     * Opens a presenter against the host's decoders, or against no decoders
     * when no host is available.
     *
     * @param config  the decoder configuration
     * @param clock   the clock in nanoseconds
     * @param events  the owner's presenter events
     * @param options the presenter options
     * @return the presenter
     */
    public static VideoPresenter open(
            final VideoDecoderConfig config,
            final LongSupplier clock,
            final VideoPresenter.Events events,
            final PresenterOptions options) {
        return MediaVideo.open(config, clock, events, options);
    }
}
