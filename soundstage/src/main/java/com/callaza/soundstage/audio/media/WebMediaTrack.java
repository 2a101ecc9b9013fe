/*
 * Plays a web media file for LavaPlayer, choosing one of three routes. An HLS playlist goes to
 * HlsPass. A file whose sound must come through copy runs goes straight to them. Any other file is
 * probed through a loopback relay: one with both picture and sound is copied through CopyRuns, and
 * the rest play on LavaPlayer's container reader over a ranged stream. process is the entry point,
 * and every route ends either in runs.play or in ownPath; a failed or refused copy falls back to
 * the own path at the position the runs report. The volatile flags throughRuns and copyPlaying
 * record which route is live, and seeks and stops always pass through the runs so that both routes
 * obey them.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.Link;
import com.callaza.soundstage.core.ScreenedHttpSource;
import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.core.video.HlsReader;
import com.callaza.soundstage.core.video.LoopbackRelay;
import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.ModuleMedia;
import com.callaza.soundstage.core.video.Passthrough;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.RangedStream;
import com.callaza.soundstage.core.video.SilentVideoProbe;
import com.callaza.soundstage.core.video.WebMediaFetch;
import com.callaza.soundstage.core.video.WebMediaLoader;
import com.callaza.soundstage.core.video.backend.Plan;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerDescriptor;
import com.sedmelluq.discord.lavaplayer.source.http.HttpAudioTrack;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.InternalAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import dev.calbevel.armaweave.embed.ResourceRequest;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A web media file.
 *
 * <p>It plays through LavaPlayer's own path, or, when the file carries a
 * picture that a video sink wants, through copy runs read from a loopback
 * relay. HLS playlists are played through {@link HlsPass}.</p>
 */
public class WebMediaTrack extends HttpAudioTrack implements CopyTrack {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** The containers we believe can hold a picture. */
    static final Set<String> PICTURE_CONTAINERS = Set.of("mp4", "matroska/webm");

    /** The reason the DJ gets when the server cannot read the file. */
    static final String UNREAD_TYPE =
            "This server can't play that type of file. An operator may need to allow"
                    + " the codec pack's download, or set an FFmpeg folder, on the Video and"
                    + " audio decoders page.";

    /**
     * Kept as the concrete manager type, which supplies relays, readers, the HLS loader and the
     * streaming backend through source().
     */
    private final WebMediaSourceManager sourceManager;

    /** The copy runs of this track. */
    private final CopyRuns runs;

    /** How the source is named in the log. */
    private final String describes;

    /** The track plays through copy runs rather than LavaPlayer's own path. */
    private volatile boolean throughRuns;

    /** A copy is playing. */
    private volatile boolean copyPlaying;

    /** The languages on offer and the one on the air. */
    private final TrackAudioChoice audio;

    /** The HLS stream being played, when this is one. */
    private volatile HlsPass hls;

    /** The HLS stream wants a picture but there is no window to show it. */
    private volatile boolean hlsAwaitingScreen;

    /** What to wait for before playing on LavaPlayer's own path. */
    private enum Waits { NOTHING, SCREEN, PLACE }

    /**
     * Names the source by the identifier's host, so an identifier that is no valid URI, or has no
     * host, logs as coming from an unnamed host.
     */
    WebMediaTrack(AudioTrackInfo trackInfo, MediaContainerDescriptor containerTrackFactory,
                  WebMediaSourceManager sourceManager) {
        this(trackInfo, containerTrackFactory, sourceManager,
                "web media file from " + host(trackInfo.identifier));
    }

    /**
     * The description names this track in every log line and in its copy runs; the runs and the
     * audio choice belong to this instance alone, so each shallow clone builds its own.
     */
    WebMediaTrack(AudioTrackInfo trackInfo, MediaContainerDescriptor containerTrackFactory,
                  WebMediaSourceManager sourceManager, String describes) {
        super(trackInfo, containerTrackFactory, sourceManager);
        this.sourceManager = sourceManager;
        this.describes = describes;
        this.runs = new CopyRuns(describes, sourceManager.planner());
        this.audio = new TrackAudioChoice(trackInfo.identifier);
    }

    @Override
    public CopyRuns runs() {
        return runs;
    }

    @Override
    public TrackAudioChoice audio() {
        return audio;
    }

    @Override
    public VideoCapableTrack.PictureRetake applyAudio() {
        // With nothing new to apply, no retake is needed; otherwise a live copy is retaken with a
        // seek and the own path with a replay.
        if (!audio.reapply()) {
            return VideoCapableTrack.PictureRetake.NONE;
        }
        return copyPlaying ? VideoCapableTrack.PictureRetake.SEEK : VideoCapableTrack.PictureRetake.REPLAY;
    }

    boolean soundThroughRuns() {
        // True when SilentVideoProbe says this container plays through runs; process then never
        // tries LavaPlayer's own path first.
        return SilentVideoProbe.throughRuns(getContainerTrackFactory());
    }

    @Override
    public VideoCapableTrack.PictureRetake pictureRetake() {
        // Picks the retake by the live route: HLS asks HlsPass with the stream it registered, a
        // copy route asks the runs for a copy retake, and the own path lets the runs judge the
        // pace, handing them pictureForm so they can probe the file's form.
        if (isHls()) {
            return HlsPass.retake(hls, runs, hlsAwaitingScreen, isSeekable());
        }
        if (soundThroughRuns() || throughRuns) {
            return runs.copyRetake(isSeekable());
        }
        return runs.ownPathRetake(runs.judgePace(), isSeekable(), this::pictureForm);
    }

    /**
     * Plays the file, with its picture through copy runs when it has one
     * and a video sink wants it, and otherwise through LavaPlayer's own path.
     */
    @Override
    public void process(LocalAudioTrackExecutor executor) throws Exception {
        if (isHls()) {
            playHls(executor);
            return;
        }
        if (soundThroughRuns()) {
            playThroughRuns(executor);
            return;
        }

        // The sink is null when nothing takes video, so each test below checks it first.
        VideoSink sink = runs.videoSink();
        URI url = url();
        // A picture may come only for a track not marked as a stream, with a link URL and a
        // container on the picture list, while video is enabled and the sink wants a picture.
        boolean pictureMayCome = sink != null && sink.wantsPicture()
                && SoundstageConfig.enableVideo()
                && !trackInfo.isStream && url != null && mayCarryPicture(getContainerTrackFactory());

        // screen also needs a window to show on, while languages needs only a wanted audio choice
        // and a picture container, whatever the sink does.
        boolean screen = sink != null && sink.wantsPicture() && sink.hasScreens()
                && SoundstageConfig.enableVideo();
        boolean languages = audio.wanted() && !trackInfo.isStream && url != null
                && mayCarryPicture(getContainerTrackFactory());

        // With languages wanted but no screen, the chosen audio track is tried through copy runs
        // now; if a picture could still come, the fallback waits for a screen instead of giving
        // the picture up.
        if (!screen && languages) {
            playLanguages(executor, pictureMayCome ? Waits.SCREEN : Waits.NOTHING);
            return;
        }
        if (!pictureMayCome) {
            playSoundOnly(executor);
            return;
        }

        WebMediaSourceManager.Streaming backend = source().streaming();

        // A stop that arrived before any work returns without playing anything.
        if (runs.isStopped()) {
            return;
        }

        // Without a window, the runs are marked as awaiting a screen and the own path plays
        // meanwhile.
        if (!sink.hasScreens()) {
            runs.awaitScreen();
            ownPath(executor);
            return;
        }

        // Once the picture is given up for this track, only the sound routes remain, in the chosen
        // language if one was wanted.
        if (runs.pictureGivenUp()) {
            if (languages) {
                playLanguages(executor, Waits.NOTHING);
            } else {
                playSoundOnly(executor);
            }
            return;
        }

        // These hold the probe's outcome so the relay can close in finally before any fallback
        // plays: failure is a thrown error, soundOnly a reason to log, refused a read whose copies
        // the runs would not place.
        Throwable failure = null;
        String soundOnly = null;
        Read refused = null;
        LoopbackRelay relay = null;
        try {
            // runs.play is called inside this try, so the relay stays open for the whole copy and
            // is closed in finally only after play returns.
            relay = source().relay(url, describes);
            Read read = read(backend, relay);
            MediaProbe media = read.media();
            // A stop during the probe returns here; finally still closes the relay.
            if (runs.isStopped()) {
                return;
            }
            if (media == null) {
                soundOnly = "nothing on this server could read what it holds";
                audio.unread();
            } else if (media.hasVideo() && media.hasAudio()) {
                // Only a file with both picture and sound is copied; when takePlace refuses the
                // copies, the read is kept so the fallback need not probe again.
                Copies copies = new Copies(relay, read);
                if (runs.takePlace(copies)) {
                    LOGGER.info("Soundstage: {} plays its picture through {}, read through"
                                    + " a loopback relay.",
                            describes, "the server's media reader");
                    // The audio choice begins from the probe's choices before playing, because
                    // Copies.start reads the chosen key.
                    audio.begin(media.audioChoices());
                    copyPlaying = true;
                    try {
                        runs.play(executor, copies);
                    } catch (Exception | LinkageError e) {
                        copyPlaying = false;
                        audio.withdraw();
                        throw e;
                    }
                    return;
                }
                refused = read;
            } else {
                LOGGER.info("Soundstage: {} has {}, so it plays as an ordinary web track.",
                        describes, media.hasVideo() ? "no sound" : "no picture");
            }
        } catch (Exception | LinkageError e) {
            failure = e;
        } finally {
            if (relay != null) {
                relay.close();
            }
        }

        if (runs.isStopped()) {
            return;
        }
        // A fresh relay is opened for the retry because the first one was closed in finally; if
        // the retry does not play, the fallback waits for a place.
        if (refused != null && languages) {
            // Plays the chosen audio track from the probe already taken.
            Read probed = refused;
            playLanguages(executor, Waits.PLACE, () -> {
                try (LoopbackRelay again = source().relay(url, describes)) {
                    return playProbed(executor, again, probed, true);
                }
            });
            return;
        } else if (refused != null) {
            playOwnPath(executor, Waits.PLACE);
            return;
        } else if (failure != null && runs.takeHeldOut()) {
            long resumeAt = runs.resumePosition(executor);
            runs.awaitPlace();
            if (resumeAt > 0) {
                executor.setPosition(resumeAt);
            }
        } else if (failure != null) {
            long resumeAt = runs.resumePosition(executor);
            String why = CopyRuns.reasons(failure);
            LOGGER.warn("Soundstage: {} plays on with sound only, from {} ms: {}",
                    describes, resumeAt, why);
            if (resumeAt > 0) {
                executor.setPosition(resumeAt);
            }
        } else if (soundOnly != null) {
            LOGGER.info("Soundstage: {} plays with sound only: {}.", describes, soundOnly);
        }

        // Every branch that did not return ends here, abandoning the picture and playing on
        // LavaPlayer's own path.
        playSoundOnly(executor);
    }

    /**
     * Pairs a probe with the module that made it; both are null when nothing could read the file,
     * and callers test media for that.
     */
    private record Read(MediaProbe media, ModuleMedia module) {}

    /**
     * A copy attempt that reports whether it played, so that playLanguages can fall back when it
     * did not.
     */
    private interface Attempt {
        boolean play() throws Exception;
    }

    /**
     * Reads the file through the module, or through the other reader when
     * the module cannot; a file neither reads, or one that fails, gives an
     * empty read.
     */
    private Read read(WebMediaSourceManager.Streaming backend, LoopbackRelay relay) {
        // The module is asked first and the other reader only when the module gives null; an
        // IOException is logged and becomes an empty read, while other exceptions reach the
        // caller.
        try {
            ModuleMedia module = backend.module(relay.url());
            if (module == null) {
                module = backend.other(relay.url());
            }
            return module == null ? new Read(null, null)
                    : new Read(module.probe(), module);
        } catch (IOException e) {
            LOGGER.warn("Soundstage: {} could not be read: {}", describes, e.getMessage());
            return new Read(null, null);
        }
    }

    /** Whether the container is an HLS playlist. */
    boolean isHls() {
        return ScreenedHttpSource.isHls(getContainerTrackFactory());
    }

    /**
     * The source as the pace plan reads it, or null when it carries no
     * picture.
     */
    private CopyRuns.Source pictureForm() throws Exception {
        // Probes afresh over its own relay, which closes when the method returns; a URL that is no
        // link, an unread file or a file without video gives null.
        URI url = url();
        if (url == null) {
            return null;
        }
        try (LoopbackRelay relay = source().relay(url, describes)) {
            Read read = read(source().streaming(), relay);
            return read.media() != null && read.media().hasVideo()
                    ? new Copies(relay, read, false) : null;
        }
    }

    /**
     * Plays an HLS playlist through HlsPass and never through LavaPlayer's container reader.
     */
    private void playHls(LocalAudioTrackExecutor executor) throws Exception {
        URI url = url();
        if (url == null) {
            throw new FriendlyException("That URL cannot be played.",
                    FriendlyException.Severity.COMMON,
                    null);
        }
        VideoSink sink = runs.videoSink();
        boolean video = sink != null && sink.wantsPicture()
                && SoundstageConfig.enableVideo();
        boolean showing = video && sink.hasScreens();
        // Records a wanted picture with no window yet, which pictureRetake passes on to HlsPass.
        hlsAwaitingScreen = video && !showing;
        // With video off or unwanted, the picture is abandoned up front and the stream plays for
        // its sound.
        if (!video) {
            runs.abandonPicture();
        }
        // The playlist is requested as a video resource; HlsPass opens the reader itself,
        // supplying its own chooser and cap.
        var request = ResourceRequest.builder(
                ScreenedHttpSource.requestAddress(url),
                ResourceRequest.Destination.VIDEO).build();
        WebMediaLoader loader = source().hlsLoader(url);
        try {
            HlsPass.play("HLS stream from " + host(url.toString()), runs, executor,
                    showing,
                    (chooser, cap) -> HlsReader.open(
                            loader, request, null, chooser, cap, 30000L),
                    stream -> hls = stream);
        } catch (Exception e) {
            // A failure the loader refused reaches the DJ with the loader's reason; any other
            // failure is rethrown unchanged.
            if (loader.refusal() == null) {
                throw e;
            }
            throw new FriendlyException(
                    loader.refusal(),
                    FriendlyException.Severity.COMMON,
                    e);
        }
    }

    /** Plays the file if the server reads it; throws if it does not. */
    private void playThroughRuns(LocalAudioTrackExecutor executor) throws Exception {
        playThroughRuns(executor, false);
    }

    /** @return whether the file was handled here. */
    private boolean playThroughRuns(LocalAudioTrackExecutor executor, boolean languages)
            throws Exception {
        URI url = url();
        if (url == null) {
            throw new FriendlyException("That URL cannot be played.",
                    FriendlyException.Severity.COMMON,
                    null);
        }

        WebMediaSourceManager.Streaming backend = source().streaming();
        // The relay is closed when playProbed returns, which for a played file is after runs.play
        // has finished.
        try (LoopbackRelay relay = source().relay(url, describes)) {
            return playProbed(executor, relay, read(backend, relay), languages);
        }
    }

    /**
     * Plays what the server already read, rather than probing again.
     *
     * <p>When languages were asked for and the file has fewer than two
     * audio tracks, nothing is played here.</p>
     *
     * @return whether the file was handled here.
     */
    private boolean playProbed(LocalAudioTrackExecutor executor, LoopbackRelay relay,
                               Read read, boolean languages) throws Exception {
        source().streaming();
        MediaProbe media = read.media();

        // A stop counts as handled, so no fallback plays after it.
        if (runs.isStopped()) {
            return true;
        }

        // An unread file throws: in the languages route playLanguages catches it and falls back,
        // while on the direct route the track ends with UNREAD_TYPE.
        if (media == null) {
            throw new FriendlyException(UNREAD_TYPE,
                    FriendlyException.Severity.COMMON,
                    null);
        }
        if (!media.hasVideo() && !media.hasAudio()) {
            throw new FriendlyException("That file has no picture or sound to play.",
                    FriendlyException.Severity.COMMON,
                    null);
        }

        int entries = media.audioEntries().size();
        // With languages asked and one audio track or none, there is no choice to make: the choice
        // still begins and any picture is made known to the runs, then false sends the caller to
        // its fallback. Example: one entry with languages true returns false, and playLanguages
        // plays the own path.
        if (languages && entries < 2) {
            audio.begin(media.audioChoices());
            if (media.hasVideo()) {
                runs.know(new Copies(relay, read, false));
            }
            return false;
        }
        // The picture is abandoned for a file without video or when the runs no longer expect one,
        // while the copy still plays its sound.
        if (!media.hasVideo() || !runs.pictureMayCome()) {
            runs.abandonPicture();
        }
        // The returned key names the chosen track in the log below; for example two entries log
        // the chosen name as one of its 2 audio tracks.
        String key = audio.begin(media.audioChoices());
        throughRuns = true;
        copyPlaying = true;

        LOGGER.info("Soundstage: {} plays through {}{}, read through a loopback relay.",
                describes, "the server's media reader",
                !media.hasAudio() ? " on a silent soundtrack"
                        : entries > 1 ? " in " + AudioChoice.logName(key, media.audioChoices())
                        + ", one of its " + entries + " audio tracks" : ", which reads its sound");
        // pictureOptional is true, so this copy may play on without its picture.
        runs.play(executor, new Copies(relay, read, true));
        return true;
    }

    /**
     * Tries to play the chosen audio track through copy runs, and falls
     * back to LavaPlayer's own path when that is not done.
     *
     * @param waitAfter what to wait for before the fallback plays.
     */
    private void playLanguages(LocalAudioTrackExecutor executor, Waits waitAfter)
            throws Exception {
        // Tries the chosen track over a new probe with languages true, so a file with fewer than
        // two tracks goes to the fallback.
        playLanguages(executor, waitAfter, () -> playThroughRuns(executor, true));
    }

    private void playLanguages(LocalAudioTrackExecutor executor, Waits waitAfter,
                               Attempt attempt) throws Exception {
        boolean played;
        Throwable failure;
        try {
            // A false return with no error goes straight to the fallback; an error first resets
            // the route flags and withdraws the audio choice, then resumes the own path at the
            // runs' position.
            played = attempt.play();
            failure = null;
        } catch (Exception | LinkageError e) {
            played = false;
            failure = e;
        }
        // A stop before or during the attempt plays nothing more.
        if (played || runs.isStopped()) {
            return;
        }
        if (failure == null) {
            playOwnPath(executor, waitAfter);
            return;
        }
        throughRuns = false;
        copyPlaying = false;
        audio.withdraw();
        long resumeAt = runs.resumePosition(executor);
        String why = CopyRuns.reasons(failure);
        LOGGER.warn("Soundstage: {} plays on in the audio track LavaPlayer reads, from {} ms: {}",
                describes, resumeAt, why);
        if (resumeAt > 0) {
            executor.setPosition(resumeAt);
        }
        playOwnPath(executor, waitAfter);
    }

    private void playOwnPath(LocalAudioTrackExecutor executor, Waits waitAfter)
            throws Exception {
        // SCREEN plays the own path while awaiting a screen and keeps the picture; PLACE waits for
        // a place and records the runs' refusal reason; PLACE and NOTHING both end in sound only.
        if (waitAfter == Waits.SCREEN) {
            runs.awaitScreen();
            ownPath(executor);
            return;
        }
        if (waitAfter == Waits.PLACE) {
            LOGGER.info("Soundstage: {} plays with sound only for now: this server has no"
                            + " room for another picture yet; its picture comes when there is.",
                    describes);
            runs.awaitPlace();
            runs.noPictureBecause(runs.refusalReason());
        }
        playSoundOnly(executor);
    }

    private void playSoundOnly(LocalAudioTrackExecutor executor) throws Exception {
        // The picture is abandoned before the own path starts, so the runs do not keep waiting for
        // one.
        runs.abandonPicture();
        ownPath(executor);
    }

    /**
     * Every relay, reader, loader and backend is reached through this method, so an override
     * redirects them all.
     */
    protected WebMediaSourceManager source() {
        return sourceManager;
    }

    protected final String describes() {
        return describes;
    }

    /** Plays the given copies through the runs. */
    protected final void playCopy(LocalAudioTrackExecutor executor, CopyRuns.Source copies) {
        // Both flags are set before play, so pictureRetake and applyAudio treat the copy as live
        // while it runs.
        throughRuns = true;
        copyPlaying = true;
        runs.play(executor, copies);
    }

    /** Marks the track as no longer playing through copies. */
    protected final void endCopy() {
        throughRuns = false;
        copyPlaying = false;
    }

    protected URI url() {
        // Null when the identifier is not a link; each caller turns null into a refusal for the DJ
        // or a skipped picture.
        return fetchable(trackInfo.identifier);
    }

    /**
     * Plays the file through LavaPlayer's container reader, from a ranged
     * stream of it.
     */
    protected void ownPath(LocalAudioTrackExecutor executor) throws Exception {
        URI at = url();
        if (at == null) {
            throw new FriendlyException("That URL cannot be played.",
                    FriendlyException.Severity.COMMON,
                    null);
        }

        // The ranged stream stays open while the delegate plays and is closed once processDelegate
        // returns or throws.
        try (RangedStream stream = source().reader(at).stream()) {
            InternalAudioTrack delegate = (InternalAudioTrack) getContainerTrackFactory()
                    .createTrack(trackInfo, stream);
            processDelegate(delegate, executor);
        } catch (Exception e) {
            // A fetch refused anywhere in the cause chain becomes a message for the DJ; any other
            // failure propagates unchanged.
            if (refusedByLists(e)) {
                throw new FriendlyException("That URL is not permitted on this server.",
                        FriendlyException.Severity.COMMON,
                        e);
            }
            throw e;
        }
    }

    @Override
    public void setPosition(long position) {
        // Seeks are routed through the runs, which receive the superclass seek as their callback
        // for the own path.
        runs.seek(position, seekTo -> super.setPosition(seekTo));
    }

    @Override
    public void stop() {
        // Stops are routed through the runs as well, with the superclass stop handed over as the
        // callback.
        runs.stop(super::stop);
    }

    @Override
    protected AudioTrack makeShallowClone() {
        // A clone starts with fresh runs and a fresh audio choice, under the default host-based
        // description.
        return new WebMediaTrack(trackInfo, getContainerTrackFactory(), sourceManager);
    }

    static boolean mayCarryPicture(MediaContainerDescriptor container) {
        // A descriptor without a probe, or whose probe name is not on the picture list, gives
        // false.
        return container != null
                && container.probe != null
                && PICTURE_CONTAINERS.contains(container.probe.getName());
    }

    /** Whether any cause in the chain is a fetch refused by the server's lists. */
    private static boolean refusedByLists(Throwable failure) {
        // Walks the whole cause chain, stopping when a throwable names itself as its cause.
        for (Throwable at = failure; at != null; at = at.getCause() == at ? null : at.getCause()) {
            if (at instanceof WebMediaFetch.Refused) {
                return true;
            }
        }
        return false;
    }

    /** The address an identifier links to, or null when it is no link. */
    static URI fetchable(String identifier) {
        Link link = Link.parse(identifier);
        // An identifier that Link.parse rejects gives null; otherwise its address becomes the URI,
        // and URI.create throws on a malformed address.
        return link == null ? null : URI.create(link.address());
    }

    private static String host(String identifier) {
        try {
            String host = new URI(identifier).getHost();
            // A malformed or null identifier and a URI without a host all fall back on the same
            // fixed phrase.
            return host == null ? "an unnamed host" : host;
        } catch (URISyntaxException | NullPointerException e) {
            return "an unnamed host";
        }
    }

    /** A probed file, read through a loopback relay, that copy runs start from. */
    private final class Copies implements CopyRuns.Source {

        /**
         * The relay itself is kept so that cutShort can ask whether it refused a fetch; its URL is
         * what each module run reads from.
         */
        private final LoopbackRelay relayed;
        private final URI relay;
        private final MediaProbe media;
        private final ModuleMedia module;

        /** Whether the copy may play without its picture. */
        private final boolean pictureOptional;

        /**
         * Copies built with this constructor need their picture.
         */
        Copies(LoopbackRelay relay, Read media) {
            this(relay, media, false);
        }

        Copies(LoopbackRelay relay, Read media, boolean pictureOptional) {
            this.relayed = relay;
            this.relay = relay.url();
            this.media = media.media();
            this.module = media.module();
            this.pictureOptional = pictureOptional;
        }

        @Override
        public boolean hasSurroundTrack() {
            // Judged on the probe narrowed to the currently chosen audio key, so switching
            // language can change the answer.
            return media.withAudio(audio.key()).surroundSound().isPresent();
        }

        @Override
        public boolean pictureOptional() {
            return pictureOptional;
        }

        @Override
        public int pictureLines() {
            // A file without video reports zero lines.
            return media.hasVideo() ? media.videoHeight() : 0;
        }

        @Override
        public Plan.Source planSource() {
            return Plan.Source.of(media, true);
        }

        @Override
        public CopyRun start(long startMillis, CopyRuns.Sizing sizing,
                             boolean surround, boolean picture) {
            // Each run narrows the probe to the chosen audio, lets the module set up its sound,
            // and has the backend start a run on the relay URL. A picture that passes through is
            // announced to the runs and the raw run is returned; a picture that needs copying is
            // wrapped by runs.copying at the size from sizing.
            WebMediaSourceManager.Streaming backend = source().streaming();
            MediaProbe selected = media.withAudio(audio.key());
            boolean passes = picture && runs.runPassesThrough();
            int played = module.runSound(selected, surround, ModuleRun::decodable);
            PictureSize.Copy size = picture
                    ? sizing.copy(media.pictureWidth(), media.videoHeight()) : null;
            // A negative count from runSound while the selection has sound means no decoder took
            // it, as the log says; the copy plays without sound and the audio choice is marked
            // undecodable.
            if (played < 0 && selected.sound().isPresent()) {
                LOGGER.info("Soundstage: {} plays without its sound: this server has no"
                        + " decoder for it (neither FFmpeg's libraries nor the allowed"
                        + " codec pack).", describes);
                audio.undecodable();
            }
            if (passes) {
                runs.tellPassingThrough(media.pictureWidth(), media.videoHeight());
            }
            CopyRun run = backend.moduleRun(relay, describes, played, picture);
            return picture && !passes ? runs.copying(this, run, size) : run;
        }

        @Override
        public boolean hasVideo() {
            return media.hasVideo();
        }

        @Override
        public Passthrough.Decision passthrough() {
            VideoSink sink = runs.videoSink();
            // With no sink there is no passthrough decision, and null is returned.
            return sink == null ? null : sink.passthrough(media, true);
        }

        @Override
        public PictureSize.Copy fullSize(PictureSize.Target target, int capHeight) {
            return target.copy(media.pictureWidth(), media.videoHeight(), capHeight);
        }

        @Override
        public double statedFrameRate() {
            return media.videoFrameRate();
        }

        @Override
        public boolean resizable() {
            // Resizing is allowed exactly when the track can seek.
            return isSeekable();
        }

        @Override
        public CopyRuns.Next ended(CopyRuns.RunEnd end) throws IOException {
            // Exit codes 0 and -1 both count as clean.
            boolean failed = end.exit() != 0 && end.exit() != -1;
            // A run that produced sound is judged by where its sound ended.
            if (end.producedSound()) {
                // A run whose sound reached the length stopsShort accepts ends the track, with a
                // warning if its exit was an error; one that stops short throws, even with a clean
                // exit.
                if (!CopyRuns.stopsShort(trackInfo.length, end.soundEndMillis())) {
                    if (failed) {
                        LOGGER.warn("Soundstage: {} ended with an error at its end.", describes);
                    }
                    return CopyRuns.Next.END;
                }
                throw cutShort("its sound stopped at " + end.soundEndMillis()
                        + " ms of " + trackInfo.length + " (exit " + end.exit() + ")");
            }
            // A run without sound ends cleanly only with a clean exit and a start that stopsShort
            // does not call short; otherwise it throws.
            if (!failed && !CopyRuns.stopsShort(trackInfo.length, end.startMillis())) {
                return CopyRuns.Next.END;
            }
            throw cutShort("a copy from " + end.startMillis()
                    + " ms played nothing (exit " + end.exit() + ")");
        }

        private IOException cutShort(String why) {
            // A refusal by the server's lists is reported as such.
            if (relayed.refused()) {
                throw new FriendlyException("That URL is not permitted on this server.",
                        FriendlyException.Severity.COMMON,
                        null);
            }
            return new IOException(why);
        }
    }
}
