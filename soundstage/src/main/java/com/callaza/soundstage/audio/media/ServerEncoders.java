/*
 * Answers the video copy planner's questions about which encoders and decoders the server can use,
 * and opens them. Encoder answers come from a cached Encoders list filled by ask on a one-thread
 * daemon executor. encoders() gives null until a listing is in, and starts a new listing when the
 * host is not running, nothing is answered yet, the process object changed or the switched-off ids
 * differ. The listing thread publishes known, appliedOff, applied, process and failed through
 * volatile fields, and asking keeps a single listing queued or running at a time. Decoder
 * questions skip the cache and ask ServerDecoders on every call.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.PictureCopy;
import com.callaza.soundstage.core.video.StreamConfigs;
import com.callaza.soundstage.core.video.VideoStream;
import com.callaza.soundstage.core.video.backend.CopyPlanner;
import com.callaza.soundstage.core.video.backend.EncoderChoices;
import com.callaza.soundstage.core.video.backend.EncoderFacts;
import com.callaza.soundstage.core.video.backend.ServerVideoStats;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.media.ArmaMedia;
import dev.calbevel.armalib.media.MediaRuntime;
import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.EncoderProvider;
import dev.calbevel.armaweave.media.Fallback;
import dev.calbevel.armaweave.media.FrameOutput;
import dev.calbevel.armaweave.media.Hardware;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.VideoDecoder;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.VideoEncoder;
import dev.calbevel.armaweave.media.VideoEncoderConfig;
import dev.calbevel.armaweave.media.codec.Encoders;
import dev.calbevel.armaweave.media.process.DecoderProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** What the server knows of the host's encoders. They are listed off the caller's thread,
 * and listed again when the media process changes, when the switched-off encoders change,
 * or a minute after a failed listing. */
final class ServerEncoders implements EncoderFacts, PictureCopy.Opener {

    /**
     * The single instance; the constructor is private, and PLANNER and opener both hand out this
     * one.
     */
    static final ServerEncoders INSTANCE = new ServerEncoders();

    /** The planner that asks this instance. */
    static final CopyPlanner PLANNER = new CopyPlanner(INSTANCE);

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** The bit rate encoder configs are built with when probing. */
    private static final int PROBE_KBPS = 4000;

    /** How long after a failed listing it is tried again. */
    static final long RETRY_NANOS = 60_000_000_000L;

    /** Listing happens on this daemon thread, never on the caller's. */
    private final ThreadPoolExecutor work = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            runnable -> DaemonThreads.create("Soundstage-Encoders", runnable));

    /**
     * Set when a listing is queued and cleared when it ends, so concurrent callers queue at most
     * one.
     */
    private final AtomicBoolean asking = new AtomicBoolean();

    /** The process the known encoders were listed from. */
    private volatile DecoderProcess process;
    /** The switched-off encoder ids the known list was applied with. */
    private volatile List<String> appliedOff = List.of();
    /** The switches applied to the known list. */
    private volatile DecoderProcess.Switches applied = DecoderProcess.Switches.NONE;
    /**
     * Null until the first listing succeeds, and set back to null by a failed one.
     */
    private volatile Encoders known;
    /** Whether any answer, a failure included, has been reached. */
    private volatile boolean answered;
    /**
     * Read with System.nanoTime, and only meaningful while failed is true.
     */
    private volatile long failedAtNanos;
    private volatile boolean failed;

    private ServerEncoders() {
        // The single thread ends after 30 idle seconds and is made again by the next execute.
        work.allowCoreThreadTimeOut(true);
    }

    /** The listed encoders, or null while none are known. A new listing is asked for when
     *  there is none, the process was recreated, or the switches changed. */
    private Encoders encoders() {
        MediaRuntime host;
        try {
            host = ArmaMedia.host();
        } catch (RuntimeException | LinkageError e) {
            // No host at all counts as an answer.
            answered = true;
            // With no host at all, settled reports true and every encoder question answers no.
            return null;
        }
        // A host that is not running still gets a listing asked for, and is answered with null
        // until that listing is in.
        if (!host.running() || !answered) {
            ask(host);
            return null;
        }
        try {
            DecoderProcess now = host.process();
            // Compared by reference, so any recreated process object counts as new.
            if (now != process || known == null) {
                // The process was recreated, or the last listing failed: nothing current is known.
                ask(host);
                return null;
            }
            if (EncoderChoices.changed(appliedOff, SoundstageConfig.softwareEncodersOff())) {
                // The switches changed: the known list still answers until the new listing is in.
                ask(host);
            }
            // May still be the previous list while a listing runs in the background.
            return known;
        } catch (MediaException | RuntimeException e) {
            // A failure reading the process answers null without asking for a listing.
            return null;
        }
    }

    private void ask(MediaRuntime host) {
        // Within a minute of a failure no listing is queued. For example, a failure at t blocks
        // asks until t plus 60 seconds, and after that the next call queues one.
        if (failed && System.nanoTime() - failedAtNanos < RETRY_NANOS) {
            return;
        }
        // Losing callers return at once and keep the current answer.
        if (!asking.compareAndSet(false, true)) {
            return;
        }
        work.execute(() -> {
            try {
                DecoderProcess now = host.process();
                Encoders encoders = Encoders.of(now);
                List<String> off = List.copyOf(SoundstageConfig.softwareEncodersOff());
                DecoderProcess.Switches switches = switches(off);
                // Switches are applied to the list before it is published, so readers never see an
                // unswitched list.
                encoders.apply(switches);
                // process is written last. encoders() reads process before known, so once it sees
                // the new process it also sees the list listed from it.
                known = encoders;
                appliedOff = off;
                applied = switches;
                process = now;
                failed = false;
                LOGGER.info("Soundstage: copies of pictures can be encoded on the graphics card by {}, and on the processor by {}.",
                        names(encoders, true), names(encoders, false));
            } catch (MediaException | RuntimeException | LinkageError e) {
                // Only the first of a run of failures is logged.
                known = null;
                // Only the first of a run of failures is logged.
                if (!failed) {
                    LOGGER.warn("Soundstage: the media module's encoders could not be listed, so no copies are made; this is tried again each minute: {}",
                            e.toString());
                }
                failed = true;
                // The retry wait restarts at every failure.
                failedAtNanos = System.nanoTime();
            } finally {
                // Runs on success and failure alike, so settled can turn true and a later call can
                // queue another listing.
                answered = true;
                asking.set(false);
            }
        });
    }

    /** Switches that disable the given encoder ids. */
    private static DecoderProcess.Switches switches(List<String> off) {
        // Built from EncoderChoices over the switched-off ids.
        return DecoderProcess.Switches.builder().disabled(EncoderChoices.of(off).disabled()).build();
    }

    private static String names(Encoders encoders, boolean card) {
        StringBuilder out = new StringBuilder();
        for (EncoderProvider provider : encoders.providers()) {
            // Lists ready providers of the asked kind, joined with commas, or "none". The switches
            // are not consulted here.
            if (provider.hardware() == card && provider.state().ready()) {
                if (!out.isEmpty()) {
                    out.append(", ");
                }
                out.append(provider.id());
            }
        }
        return out.isEmpty() ? "none" : out.toString();
    }

    /** The providers on the card or on the processor that the applied switches allow. */
    private List<EncoderProvider> usable(Encoders encoders, boolean card) {
        // Read once, so a listing that finishes mid-loop cannot mix two sets of switches.
        DecoderProcess.Switches chosen = applied;
        List<EncoderProvider> out = new ArrayList<>();
        for (EncoderProvider provider : encoders.providers()) {
            // Keeps the providers' listed order, which decides which one encoder and
            // softwareEncoder pick first.
            if (provider.hardware() == card && chosen.allows(provider.id())) {
                out.add(provider);
            }
        }
        return out;
    }

    /** Whether a listing has been answered and none is running; asks for one if needed. */
    @Override
    public boolean settled() {
        // Fast path. Otherwise encoders() may queue a listing, and the state is checked again.
        if (answered && !asking.get()) {
            return true;
        }
        // On a first call, answered is false, so a listing is queued, asking is set and the answer
        // is false.
        encoders();
        return answered && !asking.get();
    }

    @Override
    public boolean cardEncodes(VideoStream stream, int width, int height) {
        Encoders encoders = encoders();
        // Asked of the whole list at the given size, and true only on a HARDWARE answer.
        return encoders != null
                && encoders.supports(config(stream, width, height, true)) == DecoderProvider.Support.HARDWARE;
    }

    @Override
    public boolean softwareEncodes(VideoStream stream, int width, int height) {
        // True when some allowed processor provider gives a SOFTWARE answer.
        return !softwareEncoder(stream, width, height).isEmpty();
    }

    private String softwareEncoder(VideoStream stream, int width, int height) {
        Encoders encoders = encoders();
        // Empty while encoders are unknown, which softwareEncodes reads as no.
        if (encoders == null) {
            return "";
        }
        VideoEncoderConfig config = config(stream, width, height, false);
        for (EncoderProvider provider : usable(encoders, false)) {
            // The first allowed processor provider answering SOFTWARE wins.
            if (provider.supports(config) == DecoderProvider.Support.SOFTWARE) {
                return provider.id();
            }
        }
        return "";
    }

    @Override
    public boolean cardDecodes(VideoStream stream, int width, int height) {
        // Decoders are asked directly on each call, not from the cached listing. Any failure or a
        // stopped host answers false.
        try {
            MediaRuntime host = ArmaMedia.host();
            if (!host.running()) {
                return false;
            }
            return ServerDecoders.of(host).supports(StreamConfigs.config(stream, null, width, height))
                    == DecoderProvider.Support.HARDWARE;
        } catch (MediaException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    @Override
    public boolean cardScales(VideoStream stream, int width, int height) {
        // A null stream answers no before the host is touched.
        if (stream == null) {
            return false;
        }
        try {
            MediaRuntime host = ArmaMedia.host();
            if (!host.running()) {
                return false;
            }
            // The first provider that decodes this on the card decides.
            VideoDecoderConfig config = StreamConfigs.config(stream, null, width, height);
            for (DecoderProvider p : ServerDecoders.of(host).providers()) {
                if (p.supports(config) == DecoderProvider.Support.HARDWARE) {
                    // Later providers are never consulted, even if they would scale.
                    return p.scalesOutput();
                }
            }
        } catch (MediaException | RuntimeException | LinkageError e) {
            // No module or no card: the answer is no.
        }
        // Also reached when no provider decodes this on the card.
        return false;
    }

    @Override
    public boolean cardConverts(VideoStream stream, int width, int height) {
        // A null stream answers no before the host is touched.
        if (stream == null) {
            return false;
        }
        try {
            MediaRuntime host = ArmaMedia.host();
            if (!host.running()) {
                return false;
            }
            // The first provider that decodes this on the card decides.
            VideoDecoderConfig config = StreamConfigs.config(stream, null, width, height);
            for (DecoderProvider p : ServerDecoders.of(host).providers()) {
                if (p.supports(config) == DecoderProvider.Support.HARDWARE) {
                    // The first hardware decoder's answer stands; later providers are not asked.
                    return p.convertsOutput();
                }
            }
        } catch (MediaException | RuntimeException | LinkageError e) {
            // No module or no card: the answer is no.
        }
        // Also reached when no provider decodes this on the card.
        return false;
    }

    @Override
    public PictureCopy.Opener opener() {
        // This instance opens both decoders and encoders.
        return this;
    }

    @Override
    public String cardEncoder(VideoStream stream) {
        // Empty while no listing is known.
        Encoders encoders = encoders();
        if (encoders == null) {
            return "";
        }
        // Probed at a real output size of 1920x1080.
        VideoEncoderConfig config = config(stream, 1920, 1080, true);
        // Card providers allowed by the switches, in order. Any answer but NO counts here, unlike
        // cardEncodes, which needs HARDWARE.
        for (EncoderProvider provider : usable(encoders, true)) {
            if (provider.supports(config) != DecoderProvider.Support.NO) {
                return provider.id();
            }
        }
        return "";
    }

    @Override
    public String softwareEncoder(VideoStream stream) {
        // Same probe size as cardEncoder, but only a SOFTWARE answer counts.
        return softwareEncoder(stream, 1920, 1080);
    }

    private static VideoEncoderConfig config(VideoStream stream, int width, int height, boolean card) {
        // Every probe config uses PROBE_KBPS, which is 4000, and the given card flag.
        return PictureCopy.encoderConfig(new PictureCopy.Target(stream, width, height, PROBE_KBPS, card));
    }

    /** A row for each of the processor's encoders: its id, whether it is a pack, its video
     *  codecs, whether it is switched on, its state and the reason given for it.
     *
     *  Empty until the encoders have been listed. */
    List<ServerVideoStats.Encoder> rows() {
        // Empty until a listing is known.
        Encoders encoders = encoders();
        if (encoders == null) {
            return List.of();
        }
        // On or off is read from the configuration, not from what was applied.
        List<String> off = SoundstageConfig.softwareEncodersOff();
        List<ServerVideoStats.Encoder> rows = new ArrayList<>();
        for (EncoderProvider provider : encoders.providers()) {
            // Only processor providers get rows.
            if (provider.hardware()) {
                continue;
            }
            boolean pack = provider.kind() == DecoderProvider.ProviderKind.PACK;
            boolean on = !off.contains(provider.id());
            DecoderProvider.State state = provider.state();
            // READY and NEEDS_PACK map directly, DISABLED depends on pack and switch, and every
            // other code maps to FAILED. For example, a disabled non-pack that is switched on
            // shows as SWITCHED_OFF.
            ServerVideoStats.EncoderState mapped = switch (state.code()) {
                case READY -> ServerVideoStats.EncoderState.READY;
                case NEEDS_PACK -> ServerVideoStats.EncoderState.NEEDS_AGREEMENT;
                // A disabled pack that is switched on still needs agreeing to.
                case DISABLED -> pack && on
                        ? ServerVideoStats.EncoderState.NEEDS_AGREEMENT
                        : ServerVideoStats.EncoderState.SWITCHED_OFF;
                default -> ServerVideoStats.EncoderState.FAILED;
            };
            rows.add(new ServerVideoStats.Encoder(provider.id(), pack, codecs(provider), on, mapped,
                    state.reason()));
        }
        return rows;
    }

    /**
     * For example, providers with AVC, an audio codec and another video codec show "H.264" and
     * that codec's name, joined with a comma. A provider without video codecs shows an empty
     * string.
     */
    private static String codecs(EncoderProvider provider) {
        StringBuilder out = new StringBuilder();
        // Video codecs only; AVC is shown as H.264.
        for (Codec c : provider.codecs()) {
            if (!c.isVideo()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(", ");
            }
            out.append(c == Codec.AVC ? "H.264" : c.name());
        }
        return out.toString();
    }

    @Override
    public VideoDecoder decoder(VideoDecoderConfig config, VideoEncoderConfig fit) throws MediaException {
        // Opened fresh from the host's decoders, with YUV output fitted to the encoder config and
        // NEXT_KEYFRAME as the fallback. A MediaException from the host passes through.
        return ServerDecoders.of(ArmaMedia.host())
                .openVideo(config, FrameOutput.yuv().fittedTo(fit), Fallback.NEXT_KEYFRAME);
    }

    @Override
    public VideoEncoder encoder(VideoEncoderConfig config) throws MediaException {
        // Callers that open before settled turns true get this exception.
        Encoders encoders = encoders();
        if (encoders == null) {
            throw new MediaException("the server's encoders are not known yet");
        }
        // Anything but a preference for software is opened on the card.
        boolean onCard = config.hardware() != Hardware.PREFER_SOFTWARE;
        // Gathers each failed opening as "id: message; " for the final exception.
        StringBuilder why = new StringBuilder();
        // Only the allowed providers are tried, in order; the first that opens is used.
        for (EncoderProvider provider : usable(encoders, onCard)) {
            // Providers answering NO are skipped and leave no reason behind.
            if (provider.supports(config) == DecoderProvider.Support.NO) {
                continue;
            }
            try {
                return provider.openVideo(config);
            } catch (MediaException e) {
                // Each failure is collected for the message thrown when none opens.
                why.append(provider.id()).append(": ").append(e.getMessage()).append("; ");
            }
        }
        // When every allowed provider answered NO, or none is allowed, the message names the card
        // or processor and the codec string. Otherwise it lists each provider's failure.
        throw new MediaException(why.isEmpty()
                ? "no encoder on the " + (onCard ? "graphics card" : "processor") + " takes " + config.codecString()
                : why.toString());
    }
}
