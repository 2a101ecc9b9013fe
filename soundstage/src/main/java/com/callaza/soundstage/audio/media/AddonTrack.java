/*
 * Plays a library item as an audio track. On each play it resolves the item's address if it has
 * none, then tries the copies the library shapes for the video displays, and falls back to the
 * WebMediaTrack playback of the item's own file when those copies can't be prepared or break
 * mid-play. Along the way it fills the player's audio menu from the library's audio tracks. It
 * also offers subtitles to the video sink: text tracks from a copy's stream or from external files
 * fetched over http, plus picture tracks read by ranged requests from the item's file. The fields
 * resolved, source, url and shaped are volatile because play replaces them while pictureRetake and
 * the subtitle extractors read them. The subtitle tally and the cued library file serve every
 * picture read of one play, and endPlay closes or reports them once process ends.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.api.AudioOption;
import com.callaza.soundstage.api.ExternalSubtitle;
import com.callaza.soundstage.api.PictureSubtitle;
import com.callaza.soundstage.api.Requester;
import com.callaza.soundstage.api.Resolved;
import com.callaza.soundstage.api.ShapedSource;
import com.callaza.soundstage.audio.video.SubtitlePool;
import com.callaza.soundstage.audio.video.SubtitleSource;
import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.core.LogText;
import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.core.video.CueParser;
import com.callaza.soundstage.core.video.CueSink;
import com.callaza.soundstage.core.video.CueTrack;
import com.callaza.soundstage.core.video.CuedBlocks;
import com.callaza.soundstage.core.video.CuedFile;
import com.callaza.soundstage.core.video.FetchTally;
import com.callaza.soundstage.core.video.RangedSource;
import com.callaza.soundstage.core.video.StreamTexts;
import com.callaza.soundstage.core.video.SubtitleChoice;
import com.callaza.soundstage.core.video.SubtitleCue;
import com.callaza.soundstage.core.video.SubtitleReader;
import com.callaza.soundstage.core.video.WebMediaFetch;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerDescriptor;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A library item's track: plays the copies its library shapes, or else its own file, and offers
 * its subtitles to the player. */
public final class AddonTrack extends WebMediaTrack {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** Subtitle tracks a library item may offer. */
    static final int MAX_SUBTITLES = 32;

    /** The most one subtitle file may weigh. */
    static final int MAX_SUBTITLE_BYTES = 4 << 20;

    /**
     * The manager this track reports as its source; clones share it.
     */
    private final AddonSourceManager addons;

    /**
     * What the library said about the item; null until resolved, and replaced by playResolved when
     * the item had no address.
     */
    private volatile Resolved resolved;

    /**
     * The web source that fetches the item's own file; swapped for one built from a fresh resolve.
     */
    private volatile WebMediaSourceManager source;

    /**
     * Address of the item's own file, derived from resolved; null forces a fresh resolve when play
     * starts.
     */
    private volatile URI url;

    /**
     * The copies now playing, set only between a successful prepare and the end of playCopy, so
     * pictureRetake sees null at any other time.
     */
    private volatile ShapedCopies shaped;

    /** A playing item's budget for its subtitles. */
    private final FetchTally subtitleTally = new FetchTally(FILM_SUBTITLE_BYTES, FILM_SUBTITLE_REQUESTS);

    /** The item's file as the picture subtitles are read from it. */
    private final CuedFile libraryFile = new CuedFile(SubtitlePool.BUDGET);

    /** Key prefix of an audio track the library offers. */
    static final String AUDIO_PREFIX = "p:";

    /** Key prefix of a picture subtitle track. */
    static final String PICTURE_PREFIX = "g:";

    /** The bytes the subtitles of one play may fetch. */
    static final long FILM_SUBTITLE_BYTES = 128 << 20;

    /** The requests the subtitles of one play may make. */
    static final long FILM_SUBTITLE_REQUESTS = 64 << 10;

    /** How long fetching one subtitle file may take. */
    static final long FETCH_NANOS = 60_000_000_000L;

    /**
     * A null resolved leaves url null, so the first play resolves the item again and replaces the
     * source given here.
     */
    AddonTrack(AudioTrackInfo info, MediaContainerDescriptor container,
            AddonSourceManager addons, WebMediaSourceManager source, Resolved resolved) {
        super(info, container, source, "library item " + info.identifier);
        this.addons = addons;
        this.source = source;
        this.resolved = resolved;
        this.url = resolved == null ? null : AddonSourceManager.urlOf(resolved);
    }

    @Override
    public AudioSourceManager getSourceManager() {
        // Returns the library manager, while source() returns the web source that actually fetches
        // the file.
        return addons;
    }

    @Override
    protected WebMediaSourceManager source() {
        return source;
    }

    @Override
    protected URI url() {
        return url;
    }

    @Override
    public void process(LocalAudioTrackExecutor localExecutor) throws Exception {
        // The finally makes endPlay run whether play ends normally, fails or is interrupted, so
        // the library file is always closed and retries always reported.
        try {
            playResolved(localExecutor);
        } finally {
            endPlay();
        }
    }

    /** Closes the library file and logs any subtitle fetches that were tried again. */
    private void endPlay() {
        // Releases the picture-subtitle file shared by every readPictures call of this play.
        libraryFile.close();
        int retries = subtitleTally.retries();
        // Logged only when at least one retry happened; the last failure text has its URLs
        // removed.
        if (retries > 0) {
            LOGGER.info("Soundstage: the subtitles of {} tried a fetch again {} times; the last had failed with: {}",
                    describes(), retries, LogText.withoutUrls(subtitleTally.lastRetry()));
        }
    }

    /** Resolves the item again when it has no address, then plays the copies its library shapes or
     * else its own file. */
    private void playResolved(LocalAudioTrackExecutor localExecutor) throws Exception {
        // Either piece missing means the item has no usable address yet, as after construction
        // with a null resolved; the fresh result replaces all three fields before the subtitles or
        // copies read them.
        if (resolved == null || url == null) {
            Resolved fresh = AddonSourceManager.resolve(trackInfo.identifier, Requester.server());
            URI freshUrl = AddonSourceManager.urlOf(fresh);
            // A resolve that yields no playable address ends the play with a user-facing error
            // instead of playing nothing.
            if (freshUrl == null)
                throw new FriendlyException("That library item can no longer be played.",
                        FriendlyException.Severity.COMMON, null);
            // The web source is rebuilt for the new address's origin with the fresh result's fetch
            // settings, so later fetches and any clone from makeShallowClone use it.
            source = AddonWebSources.forOrigin(freshUrl, AddonFetch.of(fresh), fresh.ownerConfigured());
            url = freshUrl;
            resolved = fresh;
            AddonSourceManager.registerArtwork(fresh, freshUrl, trackInfo.identifier);
        }
        // Subtitles are offered as the play opens; the external files are left out while copies are tried.
        boolean shapedNow = shapedWanted();
        // With opening true only picture tracks are offered while copies will be tried; when
        // copies aren't wanted, this call already offers the external files and no second offer is
        // made.
        offerSubtitles(null, shapedNow);
        if (shapedNow && playShaped(localExecutor))
            return;
        // Copies were tried and declined, so the offer is made again, now with the external files,
        // before the item's own file plays.
        if (shapedNow)
            offerSubtitles(null, false);
        // Plays the item's own file through WebMediaTrack, from the position playShaped set if
        // copies broke mid-play.
        super.process(localExecutor);
    }

    /** A seek when the playing copies carry another audio track than the one chosen; otherwise the
     * usual retake, as the copies adjust it. */
    @Override
    public VideoCapableTrack.PictureRetake pictureRetake() {
        // Read once so that shaped being reset to null partway through can't change the answer.
        ShapedCopies playing = shaped;
        if (playing != null && playing.differs(audioIndex()))
            return VideoCapableTrack.PictureRetake.SEEK;
        VideoCapableTrack.PictureRetake asked = super.pictureRetake();
        // With no copies playing the usual retake stands; otherwise the copies adjust it, told
        // whether the picture was given up for good.
        return playing == null ? asked
                : playing.retake(asked, runs().pictureGivenUpForGood());
    }

    /** Whether to play the copies the library shapes: it offers some, its owner configured it, the
     * video has screens to go to, and the picture was not given up. */
    private boolean shapedWanted() throws InterruptedException {
        Resolved now = resolved;
        // Any of these declines copies at once: no resolved item, no shaped source, an item its
        // owner didn't configure, or a live stream.
        if (now == null || now.shaped().isEmpty() || !now.ownerConfigured() || trackInfo.isStream)
            return false;
        com.callaza.soundstage.audio.video.VideoSink sink = runs().videoSink();
        // A null sink means there is nowhere to show the picture; video must also be enabled in
        // the config.
        return sink != null && sink.wantsPicture() && sink.hasScreens()
                && com.callaza.soundstage.config.SoundstageConfig.enableVideo()
                && !runs().pictureGivenUp();
    }

    /** Plays the copies the library itself offers, or declines so the item's own file plays. */
    private boolean playShaped(LocalAudioTrackExecutor localExecutor) throws Exception {
        Resolved now = resolved;
        // Relies on shapedWanted having seen a shaped source; orElseThrow throws if there is none.
        ShapedSource from = now.shaped().orElseThrow();
        // The player's audio menu lists the audio tracks the library offers.
        java.util.List<AudioChoice.Entry> entries = audioEntries(now.audioTracks());
        // The menu is begun only when the library lists audio tracks, and every path that gives up
        // on copies withdraws it under the same test.
        if (!entries.isEmpty())
            audio().begin(entries);
        // audioIndex is passed as a method reference, so the copies read the current menu choice
        // each time rather than the choice at creation.
        ShapedCopies copies = new ShapedCopies(from, trackInfo.identifier, describes(), trackInfo.length,
                now.audioTracks(), this::audioIndex);
        // The copies share this track's runs state, which holds the stop flag, video sink and
        // resume position they need.
        copies.runs = runs();
        // Each stream a copy opens offers its own subtitles.
        copies.onOpen(preview -> offerSubtitles(preview, false));
        // The copies follow this track's position and pause state.
        copies.playhead(new ShapedCopies.Playhead() {
            @Override public long positionMillis() {
                // The copies follow the position this track reports through getPosition.
                return AddonTrack.this.getPosition();
            }
            @Override public boolean paused() {
                // With no video sink the copies are told playback isn't paused.
                com.callaza.soundstage.audio.video.VideoSink sink = runs().videoSink();
                return sink != null && sink.paused();
            }
        });
        try {
            // A failure here leaves nothing of the copies behind: they are finished and the audio
            // menu withdrawn before the own file plays.
            copies.prepare(runs().formatHeight(), runs().surroundWanted());
        } catch (IOException | InterruptedException e) {
            copies.finish();
            if (!entries.isEmpty())
                audio().withdraw();
            // An interrupt is passed on rather than turned into a fallback, so an interrupted play
            // does not start the own file.
            if (e instanceof InterruptedException)
                throw e;
            // The reason is scrubbed before logging, and false tells playResolved to play the own
            // file.
            LOGGER.warn("Soundstage: {} plays from its own file: {}", describes(),
                    ShapedCopies.scrubbed(e));
            return false;
        }
        // A stop during prepare ends the play with true, so the own file is not started either.
        if (runs().isStopped()) {
            copies.finish();
            return true;
        }
        LOGGER.info("Soundstage: {} plays a stream its library shapes to the displays.", describes());
        // Published only now, so pictureRetake sees copies only while playCopy runs them.
        shaped = copies;
        try {
            // Blocks for as long as the copies play; a normal return means the play is done.
            playCopy(localExecutor, copies);
        } catch (Exception | LinkageError failure) {
            // A copy that breaks mid-play falls back to the item's own file, from the same moment.
            // LinkageError is caught too, so a missing class falls back as well.
            shaped = null;
            copies.finish();
            // A failure caused by stopping counts as the end of play, not as a broken copy.
            if (runs().isStopped())
                return true; // a stop, not a broken stream
            endCopy();
            // The library's audio menu no longer applies once the own file plays.
            if (!entries.isEmpty())
                audio().withdraw();
            // The own file resumes at the moment the copy reached; at 0 or less the position is
            // left as it was.
            long resumeAt = runs().resumePosition(localExecutor);
            LOGGER.warn("Soundstage: {} plays on from its own file, from {} ms: {}",
                    describes(), resumeAt, CopyRuns.reasons(failure));
            if (resumeAt > 0)
                localExecutor.setPosition(resumeAt);
            return false;
        } catch (Throwable e) {
            // Any other Throwable still clears shaped and finishes the copies before it
            // propagates.
            shaped = null;
            copies.finish();
            throw e;
        }
        // A normal end clears shaped and finishes the copies, and true ends the play without the
        // own file.
        shaped = null;
        copies.finish();
        return true;
    }

    /** The index of the chosen library audio track, or -1. */
    int audioIndex() {
        // Example: key p:3 gives 3; no key, or any key without the p: prefix, gives -1.
        return optionIndex(audio().key(), AUDIO_PREFIX);
    }

    /** The library's own audio tracks as menu entries, distinct by index and at most 32. A track whose
     * language is unknown or already listed is labelled as its own track. */
    static java.util.List<AudioChoice.Entry> audioEntries(java.util.List<AudioOption> options) {
        java.util.List<AudioChoice.Entry> entries = new java.util.ArrayList<>();
        // A null list yields an empty menu, and playShaped then skips begin.
        if (options == null)
            return entries;
        java.util.Set<String> seen = new java.util.HashSet<>();
        java.util.Set<Integer> indexes = new java.util.HashSet<>();
        for (AudioOption option : options) {
            // Null options, negative indexes and repeated indexes are skipped before the cap is
            // counted, so the entries kept all have distinct indexes.
            if (option == null || option.index() < 0 || !indexes.add(option.index()))
                continue;
            // The cap counts kept entries, so at most 32 reach the menu however many options
            // arrive.
            if (entries.size() >= 32)
                break;
            String tag = AudioChoice.languageTag(option.language());
            // Example: two options tagged en, then one tagged fr: the first en is not per-track,
            // the second is, and fr is not; an option with no tag is always per-track.
            boolean perTrack = tag == null || !seen.add(tag);
            String label = AudioChoice.mediaLabel(tag, option.title(), AudioChoice.Kind.MAIN, option.channels());
            // Keys are p: plus the library's own index, which audioIndex later parses back.
            entries.add(new AudioChoice.Entry(AUDIO_PREFIX + option.index(), label, tag, perTrack, option.isDefault()));
        }
        return entries;
    }

    /** The non-negative number after {@code prefix} in {@code key}, or -1. */
    static int optionIndex(String key, String prefix) {
        // Example with prefix p:: p:7 gives 7, while p:-1 and p:abc give -1, and an empty number
        // after the prefix throws inside parseInt and also gives -1.
        if (key == null || !key.startsWith(prefix))
            return -1;
        try {
            int index = Integer.parseInt(key.substring(prefix.length()));
            return index < 0 ? -1 : index;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    protected AudioTrack makeShallowClone() {
        // The clone takes the current source and resolved, so a clone made after a fresh resolve
        // starts with the refreshed address; its subtitle tally and library file are new per
        // instance.
        return new AddonTrack(trackInfo, getContainerTrackFactory(), addons, source, resolved);
    }

    /** Offers the item's subtitles to the video sink: the picture tracks of an owner-configured item,
     * then either the text tracks of {@code stream} or the item's external subtitle files.
     * @param stream the copy stream whose text tracks are offered, or {@code null} for the item's own
     * @param opening whether the play is opening, when the external files are left out */
    private void offerSubtitles(@Nullable com.callaza.soundstage.core.video.HlsReader stream, boolean opening) {
        com.callaza.soundstage.audio.video.VideoSink sink = runs().videoSink();
        Resolved now = resolved;
        // No sink or no resolved item means there is nowhere to show subtitles or nothing to
        // offer.
        if (sink == null || now == null)
            return;
        // Picture tracks are offered only for an item its owner configured.
        java.util.List<PictureSubtitle> pictures = now.ownerConfigured()
                ? pictureSubtitles(now.pictureSubtitles()) : java.util.List.of();
        // A stream's own text tracks take the place of the external files.
        java.util.List<dev.calbevel.armaweave.media.hls.HlsRendition> texts = stream == null
                ? java.util.List.of() : stream.textTracks();
        // Example: a copy stream with two text renditions offers those two plus the pictures; a
        // stream with none, or no stream, falls to the external files, and those are left out
        // while the play is opening.
        Offered offered = !texts.isEmpty() ? streamTexts(stream, texts, pictures)
                : files(opening ? java.util.List.of() : usable(now), pictures);
        // For the own file an empty offer is not sent to the sink, while a copy stream's offer is
        // sent even when empty.
        if (stream == null && offered.options.isEmpty())
            return; // nothing to offer for the item's own file
        sink.subtitleSource(offered);
    }

    /** The item's external subtitles with a fetchable address, at most {@link #MAX_SUBTITLES}. */
    private static java.util.List<ExternalSubtitle> usable(Resolved now) {
        java.util.List<ExternalSubtitle> usable = new java.util.ArrayList<>();
        // No subtitles list gives no usable files.
        if (now.subtitles() == null)
            return usable;
        for (ExternalSubtitle subtitle : now.subtitles()) {
            // The cap counts only kept files, so up to 32 fetchable files survive even when
            // unfetchable ones come first.
            if (usable.size() >= MAX_SUBTITLES)
                break;
            // fetchable returns null for an address that can't be fetched; fetch checks the
            // address again before use.
            if (subtitle != null && AddonSourceManager.fetchable(subtitle.url()) != null)
                usable.add(subtitle);
        }
        return usable;
    }

    /** The text tracks offered to the player, followed by the picture tracks. */
    private abstract class Offered implements SubtitleSource {

        final java.util.List<SubtitleChoice.Option> options;

        final java.util.List<PictureSubtitle> pictures;

        Offered(java.util.List<SubtitleChoice.Option> texts, java.util.List<PictureSubtitle> pictures) {
            // Text options come first and keep their keys; each picture follows as g: plus its
            // index, matching the ordinal order autoKey uses.
            java.util.List<SubtitleChoice.Option> all = new java.util.ArrayList<>(texts);
            for (PictureSubtitle picture : pictures)
                all.add(new SubtitleChoice.Option(PICTURE_PREFIX + picture.index(), label(picture)));
            this.options = all;
            this.pictures = pictures;
        }

        @Override
        public java.util.List<SubtitleChoice.Option> options() {
            return options;
        }

        @Override
        public boolean lasts(String key) {
            // Picture tracks are reported as lasting and text tracks as not; a null key is
            // neither.
            return key != null && key.startsWith(PICTURE_PREFIX);
        }

        @Override
        public void extract(String key, CueSink deliver, BooleanSupplier wanted) {
            // Nothing is read when the key is missing, the play has stopped, or the caller no
            // longer wants the track.
            if (key == null || runs().isStopped() || !wanted.getAsBoolean())
                return; // nothing is read after a stop
            // The check passed down also turns false on a stop, so long reads end when the play
            // ends as well as when the track is dropped.
            BooleanSupplier stillWanted = () -> !runs().isStopped() && wanted.getAsBoolean();
            if (!key.startsWith(PICTURE_PREFIX)) {
                extractText(key, deliver, stillWanted);
                return;
            }
            // Only a picture track that was offered is read.
            int index = optionIndex(key, PICTURE_PREFIX);
            // A picture key naming an index not in the offered list reads nothing; a mangled key
            // gives -1, which never matches since kept pictures all have non-negative indexes.
            for (PictureSubtitle picture : pictures) {
                if (picture.index() == index) {
                    readPictures(index, deliver, stillWanted);
                    return;
                }
            }
        }

        abstract void extractText(String key, CueSink deliver, BooleanSupplier wanted);
    }

    /** The item's external subtitle files, each fetched from its own address. */
    private Offered files(java.util.List<ExternalSubtitle> usable, java.util.List<PictureSubtitle> pictures) {
        java.util.List<SubtitleChoice.Option> options = new java.util.ArrayList<>();
        for (int i = 0; i < usable.size(); i++) {
            ExternalSubtitle subtitle = usable.get(i);
            // External keys are x: plus the position in usable, not any index from the library.
            options.add(new SubtitleChoice.Option(key(i), label(subtitle)));
        }
        // The address and owner-configured flag are captured now, so fetches use the values of the
        // offer they belong to.
        URI mediaUrl = url;
        boolean trusted = resolved.ownerConfigured();
        return new Offered(options, pictures) {
            @Override
            public String autoKey(String playerLanguage) {
                return AddonTrack.autoKey(usable, this.pictures, playerLanguage);
            }

            @Override
            void extractText(String key, CueSink deliver, BooleanSupplier wanted) {
                int index = indexOf(key);
                // indexOf may return any number, including negative ones; only positions within
                // usable are fetched.
                if (index < 0 || index >= usable.size())
                    return;
                try {
                    CueTrack cues = fetch(usable.get(index), mediaUrl, trusted, wanted, problemLog());
                    // An empty track is not delivered, nor one fetched after it stopped being
                    // wanted.
                    if (!cues.cues().isEmpty() && wanted.getAsBoolean())
                        deliver.accept(cues);
                } catch (IOException | RuntimeException e) {
                    // Not logged once nobody wants the track any more.
                    if (wanted.getAsBoolean())
                        LOGGER.warn("Soundstage: a subtitle track of {} could not be read: {}",
                                trackInfo.identifier, LogText.withoutUrls(e.getMessage()));
                }
            }
        };
    }

    /** The text tracks of a copy's stream, read from the stream itself. */
    private Offered streamTexts(com.callaza.soundstage.core.video.HlsReader stream,
                                java.util.List<dev.calbevel.armaweave.media.hls.HlsRendition> texts,
                                java.util.List<PictureSubtitle> pictures) {
        java.util.List<dev.calbevel.armaweave.media.hls.HlsRendition> offered = texts.size()
                > MAX_SUBTITLES ? texts.subList(0, MAX_SUBTITLES) : texts;
        return new Offered(StreamTexts.options(offered), pictures) {
            @Override
            public String autoKey(String playerLanguage) {
                // A stream text track is preferred; only when none suits does the pick fall to the
                // pictures, whose ordinals then start at 0 since no texts are passed.
                String text = StreamTexts.autoKey(offered, playerLanguage);
                return text != null ? text : AddonTrack.autoKey(java.util.List.of(),
                        this.pictures, playerLanguage);
            }

            @Override
            void extractText(String key, CueSink deliver, BooleanSupplier wanted) {
                int index = StreamTexts.indexOf(key);
                // Keys outside the capped list of renditions are ignored.
                if (index < 0 || index >= offered.size())
                    return;
                try {
                    stream.readText(index, wanted, deliver);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for callers, and the failure check is
                    // skipped.
                    Thread.currentThread().interrupt();
                    return;
                }
                // A track the stream failed to read says why.
                String failure = stream.textFailure(index);
                // The failure is logged only while the track is still wanted.
                if (failure != null && wanted.getAsBoolean())
                    LOGGER.warn("Soundstage: a subtitle track of {} could not be read: {}",
                            trackInfo.identifier, LogText.withoutUrls(failure));
            }
        };
    }

    /** Logs each distinct subtitle problem the parser reports once. */
    private java.util.function.Consumer<String> problemLog() {
        // A new set per call, so each fetch or picture read logs its own distinct problems once;
        // the set is concurrent, so reports from different threads are still logged only once.
        java.util.Set<String> problems = java.util.concurrent.ConcurrentHashMap.newKeySet();
        return reason -> {
            if (problems.add(reason))
                LOGGER.info("Soundstage: {} has subtitles this mod skips: {}. Later ones are counted, not logged.",
                        describes(), reason);
        };
    }

    /** Reads the picture subtitle track at {@code index} from the item's file and delivers its cues as
     * they are found, within the play's subtitle budget. */
    private void readPictures(int index, CueSink deliver, BooleanSupplier wanted) {
        URI file = url;
        WebMediaSourceManager via = source;
        // Without a source or an address there is no file to read the pictures from.
        if (via == null || file == null)
            return;
        // Reads go through ranged HTTP requests within library limits, counted against the play's
        // subtitleTally and cut off once wanted turns false.
        RangedSource ranged = new RangedSource(RangedSource.http(via.transport(), file, via.ask(file)),
                RangedSource.Limits.LIBRARY, subtitleTally, wanted);
        try {
            // The cued file is shared with earlier picture reads of this play; getPosition is
            // passed so the reader can follow the playhead.
            new SubtitleReader(new CuedBlocks(libraryFile, ranged, index, true), problemLog())
                    .run(this::getPosition, wanted, deliver);
        } catch (IOException e) {
            // Not logged once nobody wants the track any more.
            if (wanted.getAsBoolean()) {
                LOGGER.warn("Soundstage: the picture subtitles of {} could not be read: {}",
                        describes(), LogText.withoutUrls(e.getMessage()));
                // Delivery is marked as ended early only when the fetch itself failed, not for
                // other read errors.
                if (ranged.fetchFailed())
                    deliver.endedEarly();
            }
        } catch (RuntimeException e) {
            // Runtime failures are logged whether or not the track is still wanted.
            LOGGER.warn("Soundstage: the picture subtitles of {} stopped: {}", describes(), e.toString());
        } catch (InterruptedException e) {
            // The interrupt flag is restored; only the fetch totals are logged for it.
            Thread.currentThread().interrupt();
        } finally {
            // Totals are logged after every read, failed ones included, with bytes shown in KiB by
            // integer division.
            LOGGER.info("Soundstage: {} fetched {} KiB of picture subtitles in {} requests.",
                    describes(), ranged.fetchedBytes() / 1024, ranged.requests());
        }
    }

    /** Distinct by index, capped at {@link #MAX_SUBTITLES}. */
    static java.util.List<PictureSubtitle> pictureSubtitles(java.util.List<PictureSubtitle> offered) {
        java.util.List<PictureSubtitle> kept = new java.util.ArrayList<>();
        if (offered == null)
            return kept;
        java.util.Set<Integer> indexes = new java.util.HashSet<>();
        for (PictureSubtitle picture : offered) {
            if (kept.size() >= MAX_SUBTITLES)
                break;
            // Example: indexes 4, 4, -1, 2 keep the first 4 and the 2.
            if (picture != null && picture.index() >= 0 && indexes.add(picture.index()))
                kept.add(picture);
        }
        return kept;
    }

    /** The auto pick over both kinds in one account: the texts take the earlier ordinals, the
     * pictures follow. */
    static String autoKey(java.util.List<ExternalSubtitle> texts, java.util.List<PictureSubtitle> pictures,
                          String playerLanguage) {
        int n = texts.size();
        // Example: two texts and one picture with index 5 give ordinals 0 to 2; ordinal 1 maps to
        // x:1 and ordinal 2 to g:5, and no pick yields null.
        return SubtitleChoice.autoIndex(n + pictures.size(),
                i -> i < n ? texts.get(i).language() : pictures.get(i - n).language(),
                i -> i < n ? texts.get(i).isDefault() : pictures.get(i - n).isDefault(),
                i -> i < n ? texts.get(i).forced() : pictures.get(i - n).forced(), playerLanguage)
                .map(i -> i < n ? key(i) : PICTURE_PREFIX + pictures.get(i - n).index()).orElse(null);
    }

    /** The label a picture track is offered under. */
    static String label(PictureSubtitle picture) {
        return SubtitleChoice.mediaLabel(picture.language(), picture.title(), picture.forced());
    }

    /** Which of the given subtitle tracks should turn on by itself, if any. */
    static java.util.Optional<Integer> autoIndex(java.util.List<ExternalSubtitle> subtitles, String playerLanguage) {
        // Makes the same pick as autoKey but over external files only, returning the position
        // rather than a key.
        return SubtitleChoice.autoIndex(subtitles.size(),
                i -> subtitles.get(i).language(), i -> subtitles.get(i).isDefault(),
                i -> subtitles.get(i).forced(), playerLanguage);
    }

    /** The key of the external subtitle track at {@code index}. */
    static String key(int index) {
        return "x:" + index;
    }

    /** The index an {@code "x:<index>"} key names, or -1 for any other key or a mangled one. */
    static int indexOf(String key) {
        if (key == null || !key.startsWith("x:"))
            return -1;
        try {
            // Example: x:3 gives 3 and x:abc gives -1; a negative number such as x:-4 passes
            // through, so callers check the range.
            return Integer.parseInt(key.substring(2));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The label an external subtitle track is offered under. */
    static String label(ExternalSubtitle subtitle) {
        return SubtitleChoice.mediaLabel(subtitle.language(), subtitle.title(), subtitle.forced());
    }

    /** Fetches and parses one subtitle file. A file at the same origin as the media of an item its
     * owner configured is fetched as a library file; any other as from its own origin. */
    private static CueTrack fetch(ExternalSubtitle subtitle, URI mediaUrl, boolean mediaTrusted,
                                  BooleanSupplier wanted, java.util.function.Consumer<String> problem)
            throws IOException {
        URI at = AddonSourceManager.fetchable(subtitle.url());
        // An address that isn't http or https is refused with a reason the caller logs.
        if (at == null)
            throw new IOException("its address is not http or https");
        AddonWebSources.Origin origin = AddonWebSources.Origin.of(at);
        // Both conditions must hold: the media item is owner-configured and the subtitle shares
        // the media's origin; a subtitle on any other origin, or with no origin, is fetched as
        // from its own origin.
        boolean trusted = mediaTrusted && origin != null && origin.equals(AddonWebSources.Origin.of(mediaUrl));
        AddonFetch fetch = AddonFetch.headers(subtitle.headers());
        WebMediaSourceManager source = trusted
                ? AddonWebSources.forLibraryFile(at, fetch) : AddonWebSources.forOrigin(at, fetch, false);
        // Opens the body from the start of the file.
        WebMediaFetch.Body body = source.reader(at).open(0, -1);
        String text;
        // The body is closed even when reading fails or is cut short.
        try {
            text = new String(readBounded(body.stream(),
                    System.nanoTime() + FETCH_NANOS, wanted), StandardCharsets.UTF_8);
        } finally {
            body.close();
        }
        // The bytes were decoded as UTF-8 before parsing.
        return new CueTrack(parse(text, problem));
    }

    /** The cues of one file: WebVTT when it opens with WEBVTT, SRT otherwise. */
    static java.util.List<SubtitleCue> parse(String text, java.util.function.Consumer<String> problem) {
        // A leading byte order mark is skipped.
        String head = text.startsWith("\uFEFF") ? text.substring(1) : text;
        // The WEBVTT test ignores leading whitespace, but only once a single byte order mark is
        // removed; anything else is parsed as SRT.
        if (!head.stripLeading().startsWith("WEBVTT"))
            return CueParser.parseSrt(head, problem);
        return CueParser.parseWebVtt(head, problem);
    }

    /** Reads a subtitle file whole, never past {@value #MAX_SUBTITLE_BYTES} bytes, the deadline, or the
     * point where nobody wants it any longer. */
    static byte[] readBounded(InputStream in, long deadlineNanos, BooleanSupplier wanted) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // The deadline, wanted and size checks run between reads, each after a chunk of up to 8192
        // bytes arrives.
        while ((n = in.read(buffer)) >= 0) {
            // Subtracting before comparing keeps the test right even when nanoTime values wrap;
            // the deadline is the start plus 60,000,000,000 ns, which is 60 seconds.
            if (System.nanoTime() - deadlineNanos > 0)
                throw new IOException("it took over a minute to fetch");
            if (!wanted.getAsBoolean())
                throw new IOException("it is no longer wanted");
            // Example: with 4,190,000 bytes kept, a full 8192-byte chunk would pass 4,194,304 (4
            // << 20), so the read fails rather than returning a truncated file.
            if (out.size() + n > MAX_SUBTITLE_BYTES)
                throw new IOException("it is larger than " + MAX_SUBTITLE_BYTES + " bytes");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
