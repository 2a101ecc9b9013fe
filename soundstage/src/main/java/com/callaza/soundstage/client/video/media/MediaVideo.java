/*
 * Holds the client's knowledge of the host's video decoders in static state shared by the render
 * thread and one daemon worker. tick runs every frame but starts at most one look per second, and
 * never two at once. A look fingerprints the host settings, and on a change recomputes the
 * capacity claim and bumps generation. It also starts at most one asynchronous host check per
 * fingerprint, whose report lands in a volatile field. proven turns the latest report plus the
 * deep setting into capabilities, cached per report and deep value; known prefers those over the
 * claim, and open and anyOn treat a missing host as no decoders.
 */
package com.callaza.soundstage.client.video.media;

import com.callaza.soundstage.client.audio.QuietExit;
import com.callaza.soundstage.core.video.VideoCapabilities;
import com.callaza.soundstage.core.video.VideoStream;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.media.ArmaMedia;
import dev.calbevel.armalib.media.MediaRuntime;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.codec.Decoders;
import dev.calbevel.armaweave.media.play.PresenterOptions;
import dev.calbevel.armaweave.media.play.VideoPresenter;
import dev.calbevel.armaweave.media.proof.Report;
import dev.calbevel.armaweave.media.settings.MediaSettings;
import dev.calbevel.armaweave.media.widgets.MediaPanel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Everything about video decoders that needs the media host: the capacity
 * claim from the enabled decoders, the host's check report, opening
 * presenters, and whether any decoder is on.
 */
public final class MediaVideo {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * One second, compared against differences of System.nanoTime.
     */
    private static final long LOOK_NANOS = 1_000_000_000L;

    /**
     * One daemon thread for the looks at the host's decoders.
     */
    private static final ExecutorService WORKER =
        Executors.newSingleThreadExecutor(
            DaemonThreads.named("Soundstage-Video-Decoders"));

    /**
     * Set by compareAndSet in tick and cleared in the worker's finally, so a look that throws
     * still frees the next one.
     */
    private static final AtomicBoolean BUSY =
        new AtomicBoolean();

    /**
     * What the enabled decoders claim to support.
     */
    private static volatile VideoCapabilities claimed;

    /**
     * The last check report (may be for an older fingerprint).
     */
    private static volatile Report report;

    /**
     * The deep setting at the last tick.
     */
    private static volatile boolean deepShown;

    /**
     * Bumps when the decoders or their settings changed.
     */
    private static volatile int generation;

    /**
     * Whether the last look failed, so a failure is logged once.
     */
    private static volatile boolean failed;

    /**
     * The settings fingerprint of the last look.
     */
    private static long fingerprint;

    /**
     * When the last look started, in nanoseconds.
     */
    private static long lookedAt;

    /**
     * Whether a check is in flight.
     */
    private static volatile boolean proofing;

    /**
     * The fingerprint the last check was started for.
     */
    private static long proofedAt;

    /**
     * Whether a check ever started.
     */
    private static boolean proofedOnce;

    /**
     * The report {@link #cached} was computed for.
     */
    private static Report cachedFor;

    /**
     * The deep setting {@link #cached} was computed for.
     */
    private static boolean cachedDeep;

    /**
     * The proven capabilities for {@link #cachedFor}.
     */
    private static VideoCapabilities cached;

    private MediaVideo() {
    }

    /**
     * Records the deep setting and, at most once per {@link #LOOK_NANOS} and
     * never while one runs, starts an off-thread look at the host's decoders.
     * Safe every frame.
     *
     * @param deep the deep setting
     */
    public static void tick(final boolean deep) {
        // Stored before the throttle, so the latest value reaches proven and the next look even on
        // frames where no look starts.
        deepShown = deep;
        final long now = System.nanoTime();
        // The time is checked before the flag; when the flag is taken, lookedAt stays unchanged
        // and the next frame tries again. Example: a look starts at 0 s, a tick at 0.5 s returns,
        // and one at 1.2 s starts a look only if the first has finished.
        if (now - lookedAt < LOOK_NANOS || !BUSY.compareAndSet(false, true)) return;

        lookedAt = now;
        WORKER.execute(() -> {
            try {
                look();
            } catch (final Exception fault) {
                // Warn once until a look succeeds again
                if (!failed) {
                    QuietExit.unlessClosing(() -> LOGGER.warn("Soundstage: this computer's video decoders could not start", fault));
                }
                failed = true;
            } finally {
                BUSY.set(false);
            }
        });
    }

    private static void look() throws Exception {
        final MediaRuntime host = ArmaMedia.host();
        final MediaSettings settings = host.settings();
        // Reset once the host and its settings are reached, so only repeated failures to reach
        // them stay silent; a later failure in this look warns again.
        failed = false;
        final long setup = fingerprint(settings);
        // claimed == null forces the first build even if the new fingerprint happens to equal the
        // initial 0. The deep setting is not part of the fingerprint, so a claim keeps the deep
        // value of the look that built it.
        if (setup != fingerprint || claimed == null) {
            final VideoCapabilities next = ModuleCapabilities.claimed(host.decoders()::supports, deepShown);
            fingerprint = setup;
            generation++;
            LOGGER.debug("Soundstage: this computer's video decoders or their settings changed (choice {})", generation);
            claimed = next;
        }

        // One check per fingerprint, never two at once
        if (!proofing && (!proofedOnce || proofedAt != setup)) {
            proofing = true;
            proofedOnce = true;
            proofedAt = setup;
            // proofing clears on either outcome; a failed check keeps the previous report, and
            // since proofedAt already matches, no new check starts until the fingerprint changes.
            host.check().whenComplete((r, e) -> {
                proofing = false;
                if (r != null) {
                    report = r;
                } else {
                    LOGGER.warn("Soundstage: this computer's video decoders could not be checked", e);
                }
            });
        }
    }

    /**
     * A digest of the settings: the identity of the settings instance, the
     * order, and each provider's id, whether it is on, and its state.
     *
     * @param settings the live settings
     * @return their fingerprint
     */
    private static long fingerprint(final MediaSettings settings) {
        // The identity hash makes a replaced settings instance count as a change even with
        // identical contents; the running multiply by 31 also makes provider order matter.
        long hash = System.identityHashCode(settings);
        hash = hash * 31L + settings.order().hashCode();
        for (final DecoderProvider provider : settings.providers()) {
            hash = hash * 31L + provider.id().hashCode();
            hash = hash * 31L + (settings.on(provider) ? 1 : 0);
            hash = hash * 31L + provider.state().code().ordinal();
        }
        return hash;
    }

    /**
     * Opens a presenter against the host's decoders, or against no decoders
     * when the host is unavailable.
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
        Decoders decoders;
        try {
            decoders = ArmaMedia.host().decoders();
        } catch (final MediaException e) {
            // An empty decoder list still yields a working presenter object instead of an
            // exception.
            decoders = new Decoders(List.of()); // no host: no decoders
        }

        return new VideoPresenter(decoders, config, clock, events, options);
    }

    /**
     * Whether any decoder is marked on at all.
     *
     * @return {@code true} when some decoder is to be tried
     */
    public static boolean anyOn() {
        try {
            // A panel is built with a no-op callback only to read its provider lines.
            for (final MediaPanel.Line line : new MediaPanel(ArmaMedia.host().settings(), () -> {
            }).getProviders()) {
                if (line.enabled()) return true;
            }

            return false;
        } catch (final MediaException e) {
            return false; // no host: nothing is on
        }
    }

    /**
     * The capabilities proven by the last check report, computed once per
     * report and deep setting.
     *
     * @return the proven capabilities, or {@code null} before any report
     */
    public static synchronized VideoCapabilities proven() {
        final Report report = MediaVideo.report;
        if (report == null) return null;

        final boolean deep = deepShown;
        // The report is compared by identity, so each new report object recomputes; the lock keeps
        // the three cache fields consistent.
        if (report != cachedFor || deep != cachedDeep) {
            cached = ModuleCapabilities.proven(report, deep);
            cachedFor = report;
            cachedDeep = deep;
        }

        return cached;
    }

    /**
     * The proven capabilities where known, else the capacity claim.
     *
     * @return the proven capabilities, else the claim ({@code null} before
     * either exists)
     */
    public static VideoCapabilities known() {
        final VideoCapabilities proven = proven();
        // The claim is used only until the first report exists.
        return proven != null ? proven : claimed;
    }

    /**
     * Whether this computer will decode the stream, judged by
     * {@link #known()}.
     *
     * @param stream the stream
     * @return {@code true} when a decoder can take it
     */
    public static boolean decodes(final VideoStream stream) {
        return ModuleCapabilities.decodes(known(), stream);
    }

    /**
     * The decoder generation.
     *
     * @return the generation
     */
    public static int generation() {
        return generation;
    }

}
