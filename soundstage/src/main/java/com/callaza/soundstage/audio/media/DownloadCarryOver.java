/*
 * Moves an earlier FFmpeg download into the media module as its ffmpeg-pack, once per process.
 * serverStarting looks for the versioned jar in the natives folder and stops if there is none or
 * the marker file exists. Otherwise it waits for the media settings and calls carryOver, which
 * adopts the folder with a consent dated from the jar. finished turns the result into a log line
 * through outcome and records it in the marker, so a completed attempt, successful or not, is not
 * repeated. When nothing was attempted, no marker is written and the next start checks again.
 */
package com.callaza.soundstage.audio.media;

import dev.calbevel.armalib.media.ArmaMedia;
import dev.calbevel.armaweave.media.settings.Consent;
import dev.calbevel.armaweave.media.settings.MediaSettings;
import dev.calbevel.armaweave.media.settings.PackState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Carries an earlier FFmpeg download over to the media module as its codec pack, with a
/// carried-over consent.
///
/// The download lives under `<game>/soundstage-natives`. Once an attempt has an outcome, it is
/// written to a marker file there so the carry-over is not tried again.
public final class DownloadCarryOver {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    static final String FOLDER = "soundstage-natives";
    static final String SOURCE = "Soundstage's download";
    static final String MARKER = "carried-over.txt";

    /**
     * Only a jar of exactly this name pattern counts as the earlier download.
     */
    private static final String JAR_GLOB = "ffmpeg-8.1.2-1.5.14-*.jar";

    /**
     * Set on the first call with a non-null game directory; later calls in the same process return
     * at once.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();

    private DownloadCarryOver() {

    }

    /// Starts the carry-over once per process, when there is an earlier download and no marker.
    public static void serverStarting(final Path game) {

        if (game == null || !STARTED.compareAndSet(false, true)) {
            return;
        }
        final Path folder = game.resolve(FOLDER);
        final Path jar = earlierDownload(folder);
        // The marker is checked only after a jar is found, so with no jar nothing at all happens.
        if (jar == null || Files.exists(folder.resolve(MARKER))) {
            // Nothing to carry over: the media module is not asked.
            return;
        }
        // Asynchronous: this returns at once, and the outcome is logged later from whichever
        // thread completes the chain.
        ArmaMedia.host().ready()
            .thenCompose(settings -> carryOver(settings, folder, jar))
            .whenComplete((state, failure) -> finished(folder, state, failure));
    }

    /// The first regular file in the folder matching the download's jar name, or null.
    static Path earlierDownload(final Path folder) {

        if (!Files.isDirectory(folder)) {
            return null;
        }
        // The directory stream's order is unspecified, so with several matches the jar returned
        // may be any of them.
        try (var jars = Files.newDirectoryStream(folder, JAR_GLOB)) {
            for (final Path jar : jars) {
                if (Files.isRegularFile(jar)) {
                    return jar;
                }
            }
        } catch (final java.io.IOException e) {
            // An unreadable folder counts the same as no download.
            return null;
        }
        return null;
    }

    /// Adopts the folder as the pack, unless the pack is already ready or already has a consent;
    /// then completes with null. The consent is dated by the jar's modification time.
    static CompletableFuture<PackState> carryOver(final MediaSettings settings, final Path folder, final Path jar) {

        // An existing pack or any consent wins, and the null result means nothing was attempted.
        if (settings.state("ffmpeg-pack").code() == PackState.Code.READY
                || settings.consent("ffmpeg-pack") != null) {
            return CompletableFuture.completedFuture(null);
        }
        Instant when;
        try {
            when = Files.getLastModifiedTime(jar).toInstant();
        } catch (final IOException e) {
            // If the jar's time cannot be read, the consent is dated at the epoch rather than
            // failing.
            when = Instant.EPOCH;
        }
        final Consent consent = Consent.carriedOver(
                SOURCE, when, "ffmpeg-pack",
                settings.pack("ffmpeg-pack").termsVersion()
        );
        // Adopts the folder as the pack's content, with the carried-over consent and the pack's
        // current terms version.
        return settings.adopt("ffmpeg-pack", List.of(folder), consent);
    }

    static String outcome(final Path folder, final PackState state, final Throwable failure) {

        // A failure is reported before the state is looked at, since the state is then null.
        if (failure != null) {
            return "Soundstage's earlier FFmpeg download in " + folder + " was not carried over: "
                    + failure + ". An operator can download the codec pack from the Video and"
                    + " audio decoders page.";
        }
        // A null line from outcome makes finished write no marker.
        if (state == null) {
            // Nothing was attempted, so there is nothing to report.
            return null;
        }
        if (state.code() == PackState.Code.READY) {
            return "Soundstage's earlier FFmpeg download in " + folder
                    + " is now the media module's codec pack, with its agreement carried over;"
                    + " that folder is no longer used and may be removed.";
        }
        return "Soundstage's earlier FFmpeg download in " + folder
                + " was not carried over: " + state.reason() + ". An operator can download the"
                + " codec pack from the Video and audio decoders page.";
    }

    private static void finished(final Path folder, final PackState state, final Throwable failure) {

        final String line = outcome(folder, state, failure);
        if (line == null) {
            return;
        }
        // Only a READY state is info; failures and any other state are warnings.
        if (state != null && state.code() == PackState.Code.READY) {
            LOGGER.info(line);
        } else {
            LOGGER.warn(line);
        }
        // The marker keeps the carry-over from being tried again on the next start.
        try {
            // Written for both success and failure, overwriting any earlier marker, so
            // serverStarting will skip the carry-over next time.
            Files.writeString(folder.resolve(MARKER), line + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            LOGGER.warn("Soundstage could not note the carried-over download in {}: {}", folder, e.toString());
        }
    }
}
