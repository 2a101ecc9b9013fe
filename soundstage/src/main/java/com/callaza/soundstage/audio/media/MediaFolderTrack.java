/*
 * Plays one file from the media folder by taking one of three paths in process. A sound file goes
 * to LavaPlayer's own reader. A file that no module could read plays through a sound-only reader.
 * Any file a module probed is handed to the shared CopyRuns as a Copies source. CopyRuns then
 * calls back into Copies to start each run and to ask about size, surround and passthrough, while
 * the one TrackAudioChoice decides which audio stream every run plays. Seeking and stopping also
 * go through the runs, which call the delegated track's own methods once they are done.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.SubtitleSource;
import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.core.video.CueSink;
import com.callaza.soundstage.core.video.FileSource;
import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.ModuleMedia;
import com.callaza.soundstage.core.video.NoPictureReason;
import com.callaza.soundstage.core.video.Passthrough;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.SubtitleChoice;
import com.callaza.soundstage.core.video.SubtitleReader;
import com.callaza.soundstage.core.video.backend.Plan;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.DelegatedAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.InternalAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file from the media folder: sound files are handed to LavaPlayer, files nothing can read play
 * with their sound only, and the rest play through copy runs.
 */
public final class MediaFolderTrack extends DelegatedAudioTrack implements CopyTrack {

	private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

	/**
	 * The file's name, relative to the media folder.
	 */
	private final String name;

	private final MediaFolderSourceManager sourceManager;
	private final CopyRuns runs;
	/**
	 * The audio track this track plays, by its key.
	 */
	private final TrackAudioChoice audio;

	/**
	 * The runs and the audio choice are created here, so every instance, shallow clones included,
	 * starts with its own fresh state.
	 */
	MediaFolderTrack(AudioTrackInfo trackInfo, String name, MediaFolderSourceManager sourceManager) {
		super(trackInfo);
		this.name = name;
		this.sourceManager = sourceManager;
		this.runs = new CopyRuns("media file " + name, sourceManager.planner());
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
		// When reapply reports true, the picture is retaken with a seek so it matches the new
		// audio; otherwise it is left alone.
		return audio.reapply() ? VideoCapableTrack.PictureRetake.SEEK : VideoCapableTrack.PictureRetake.NONE;
	}

	/**
	 * Its name, relative to the media folder.
	 */
	String name() {
		return name;
	}

	@Override
	public VideoCapableTrack.PictureRetake pictureRetake() {
		return runs.copyRetake(true);
	}

	/**
	 * Plays the file: a sound file through LavaPlayer, a file nothing reads with its sound only, and
	 * anything else through copy runs.
	 *
	 * @param executor the executor playing this track
	 */
	@Override
	public void process(LocalAudioTrackExecutor executor) throws Exception {
		InternalAudioTrack soundFile = null;
		ModuleMedia module = null;
		MediaProbe media = null;
		// Set only when reading threw; it chooses the log wording below and decides whether the
		// audio is marked unread.
		boolean broken = false;
		// Checked before the file is resolved, so nothing is touched on disk when the feature is
		// off.
		if (!SoundstageConfig.enableMediaFolder()) {
			throw new FriendlyException("Media files are turned off on this server.", FriendlyException.Severity.COMMON, null);
		}
		// An empty result means the name no longer maps to a file, which the player sees as a
		// FriendlyException.
		Path file = MediaFolder.resolve(name).orElse(null);
		if (file == null) {
			LOGGER.warn("Soundstage: media file {} is no longer in the media folder.", name);
			throw new FriendlyException("That media file is no longer in the media folder.", FriendlyException.Severity.COMMON, null);
		}
		try {
			// The module is asked first because soundFileFor takes its answer, so the two checks
			// must stay in this order.
			module = sourceManager.module(file);
			soundFile = sourceManager.soundFileFor(file, module);
			// Neither a module's file nor a sound file: the other readers get a try. A `null` probe
			// means it plays with its sound alone.
			if (module == null && soundFile == null) {
				module = sourceManager.other(file);
			}
			media = module == null ? null : module.probe();
		} catch (IOException ex) {
			LOGGER.warn("Soundstage: media file {} could not be read: {}", name, ex.getMessage());
			module = null;
			media = null;
			broken = true;
		}
		if (soundFile != null) {
			// LavaPlayer's own reader plays it.
			LOGGER.info("Soundstage: media file {} is a sound file; LavaPlayer plays it as it is.", name);
			// Abandoned before delegating, so the runs never wait for a picture that this path
			// cannot make.
			runs.abandonPicture(NoPictureReason.NONE);
			processDelegate(soundFile, executor);
			return;
		}
		if (media == null) {
			// Nothing read what it holds: it plays with its sound only.
			LOGGER.info("Soundstage: {} plays with sound only: {}.", trackInfo.identifier,
					broken ? "nothing on this server could read what it holds" : "its type is read only "
							+ "through FFmpeg's libraries, which this server does not have");
			if (broken) {
				// Only a failed read marks the audio as unread; a file whose type merely has no
				// reader here is not marked.
				audio.unread();
			}
			runs.abandonPicture(NoPictureReason.UNREAD);
			processDelegate(sourceManager.readSoundOnly(file, name), executor);
			return;
		}
		if (!media.hasAudio() && !media.hasVideo()) {
			throw new FriendlyException("That media file has no sound or picture to play.", FriendlyException.Severity.COMMON, null);
		}
		if (!media.hasAudio()) {
			LOGGER.info("Soundstage: media file {} has no sound; its picture plays on a silent soundtrack.", name);
		}
		// The audio track this track starts with, out of the ones the file offers.
		String key = audio.begin(media.audioChoices());
		String playing = AudioChoice.logName(key, media.audioChoices());
		// The log suffix appears only for more than one entry: with 3 entries it reads ",
		// <playing>, one of 3 audio tracks". A 6-channel stream is logged as "6 channels" plus ",
		// mixed to stereo", while a stereo stream gets no such suffix.
		int entries = media.audioEntries().size();
		media.withAudio(key).sound().ifPresent(sound -> LOGGER.info(
				"Soundstage: media file {} plays audio stream {}: {} {}, {}{}{}.",
				name, sound.index(), sound.channels(), sound.channels() == 1 ? "channel" : "channels",
				sound.language() == null ? "no language" : sound.language(),
				sound.channels() == 2 ? "" : ", mixed to stereo",
				entries > 1 ? ", " + playing + ", one of " + entries + " audio tracks" : ""));
		// No picture to wait for.
		if (!media.hasVideo() || !runs.pictureMayCome()) {
			// Dropped when the file has no video or the runs say no picture may come, so playback
			// does not wait for one.
			runs.abandonPicture(NoPictureReason.NONE);
		}

		// Here module is never null, since media came from its probe; Copies probes it again for
		// its own use.
		runs.play(executor, new Copies(file, module));
	}

	/**
	 * Offers this file's subtitles to the video sink and, when one is chosen, reads its cues from the
	 * file.
	 *
	 * @param file the file's path
	 * @param media what its headers say
	 */
	private void startSubtitles(Path file, MediaProbe media) {
		VideoSink sink = runs.videoSink();
		// With no video sink there is nowhere to show subtitles, so none are offered.
		if (sink == null) {
			return; // sound only: no video sink
		}
		List<MediaProbe.Subtitle> text = media.shownSubtitles();
		if (text.isEmpty()) {
			// Only worth saying when there is a picture to show them on.
			if (media.hasVideo()) {
				LOGGER.info("Soundstage: media file {} has no subtitles this mod shows.", name);
			}
			return;
		}
		// Every option is keyed by subtitleKey, the same key that extract and autoKey match.
		// Picture subtitles also carry their kind in the label.
		var options = text.stream()
				.map(sub -> new SubtitleChoice.Option(MediaFolderTrack.subtitleKey(sub),
						SubtitleChoice.mediaLabel(sub.language(), sub.title(), sub.forced(), kindOf(sub))))
				.toList();
		// Each reason is logged once.
		Set<String> problems = ConcurrentHashMap.newKeySet();
		// add returns false for a reason already seen, so each skipped-subtitle reason is logged
		// once. The set is shared by every extract call on this track.
		Consumer<String> problem = reason -> {
			if (problems.add(reason)) {
				LOGGER.info("Soundstage: media file {} has subtitles this mod skips: {}. Later ones are "
						+ "counted, not logged.", name, reason);
			}
		};
		sink.subtitleSource(new SubtitleSource() {
			@Override
			public List<SubtitleChoice.Option> options() {
				return options;
			}

			@Override
			public String autoKey(String playerLanguage) {
				// Maps the probe's pick for the player's language onto an option key, or null when
				// it has none.
				return media.subtitle(playerLanguage).map(MediaFolderTrack::subtitleKey).orElse(null);
			}

			@Override
			public void extract(String key, CueSink deliver, BooleanSupplier wanted) {
				// Stops with the track, or once the caller no longer wants it.
				BooleanSupplier stillWanted =
						() -> !runs.isStopped() && wanted.getAsBoolean();
				// Finds the stream by its key; a key that matches no shown stream reads nothing.
				text.stream()
						.filter(sub -> MediaFolderTrack.subtitleKey(sub).equals(key))
						.findFirst()
						.ifPresent(subtitle -> {
							// Checked again before the reader opens, so a stopped track, or a
							// choice dropped meanwhile, costs no file read.
							if (!stillWanted.getAsBoolean()) {
								return;
							}
							LOGGER.info("Soundstage: media file {} shows subtitle stream {} ({}, {}).",
									name, subtitle.index(), subtitle.codec(),
									subtitle.language() == null || subtitle.language().isEmpty()
									? "no language" : subtitle.language());
							try {
								// The reader opens its own FileSource through the supplier and
								// reads by stream index through the server's containers. It paces
								// cues by this track's position and stops once stillWanted turns
								// false.
								new SubtitleReader(() -> new FileSource(file),
										subtitle.index(),
										ModuleRun.OTHERS,
										problem).run(MediaFolderTrack.this::getPosition,
										stillWanted,
										deliver);
							} catch (IOException ex) {
								LOGGER.info("Soundstage: the subtitles of media file {} could not be read: {}",
										name, ex.getMessage());
							} catch (RuntimeException ex) {
								LOGGER.warn("Soundstage: the subtitles of media file {} stopped: {}",
										name, ex.toString());
							} catch (InterruptedException ex) {
								// Restores the interrupt flag so the calling thread can still see
								// it.
								Thread.currentThread().interrupt();
							}
						});
			}
		});
	}

	/**
	 * The kind a picture subtitle is labelled with.
	 *
	 * @param subtitle the stream
	 * @return its kind, or {@code null} if it is text
	 */
	private static String kindOf(MediaProbe.Subtitle subtitle) {
		if (!subtitle.isPicture()) {
			return null;
		}
		// Only "dvd_subtitle" is labelled DVD; every other picture codec is labelled Blu-ray.
		return "dvd_subtitle".equals(subtitle.codec())
				? "DVD"
				: "Blu-ray";
	}

	/**
	 * The key a subtitle stream is offered and chosen by; {@link SubtitleSource#autoKey} answers with
	 * it too.
	 *
	 * @param subtitle the subtitle stream
	 * @return its key
	 */
	private static String subtitleKey(MediaProbe.Subtitle subtitle) {
		// Index 3 gives "s:3". Options, extract and autoKey must all build keys this way, or
		// choices would not match.
		return "s:" + subtitle.index();
	}

	@Override
	public void setPosition(long position) {
		// The runs decide how to restart the copy; they pass the position they settle on to the
		// delegated track's own setPosition.
		runs.seek(position, pos -> super.setPosition(pos));
	}

	@Override
	public void stop() {
		// The runs end their current copy, then call the delegated stop.
		runs.stop(super::stop);
	}

	@Override
	protected AudioTrack makeShallowClone() {
		return new MediaFolderTrack(trackInfo, name, sourceManager);
	}

	@Override
	public AudioSourceManager getSourceManager() {
		return sourceManager;
	}

	/**
	 * The CopyRuns source for one probed file; each start builds the next run from the audio
	 * choice of that moment.
	 */
	private final class Copies implements CopyRuns.Source {

		private final Path file;
		private final MediaProbe media;
		private final ModuleMedia module;
		/**
		 * Only start reads or sets it, so subtitles are offered once per source.
		 */
		private boolean subtitlesStarted;

		Copies(Path file, ModuleMedia module) {
			this.file = file;
			this.media = module.probe();
			this.module = module;
		}

		@Override
		public boolean hasSurroundTrack() {
			// Uses the audio key current at the call, so changing the choice changes the answer.
			return media.withAudio(audio.key()).surroundSound().isPresent();
		}

		@Override
		public boolean pictureOptional() {
			return true;
		}

		@Override
		public int pictureLines() {
			// 0 when the file has no video, so no lines are planned for it.
			return media.hasVideo()
					? media.videoHeight()
					: 0;
		}

		@Override
		public Plan.Source planSource() {
			return Plan.Source.of(media, true);
		}

		@Override
		public CopyRun start(long startMillis, CopyRuns.Sizing sizing, boolean surroundOutput, boolean pictureOutput) {
			// Read on every start, so a new audio choice takes effect at the next run.
			MediaProbe chosen = media.withAudio(audio.key());
			// Passthrough applies only to runs that output a picture.
			boolean passes = pictureOutput && runs.runPassesThrough();
			// Subtitles start with the first run that shows the picture.
			if (pictureOutput && !subtitlesStarted) {
				subtitlesStarted = true;
				startSubtitles(file, media);
			}
			PictureSize.Copy size = pictureOutput ? sizing.copy(media.pictureWidth(), media.videoHeight())
					: null;
			// A negative result together with a sound stream that is present means the stream
			// could not be decoded. The run then plays silent and the audio choice records why.
			int played = module.runSound(chosen, surroundOutput, ModuleRun::decodable);
			if (played < 0 && chosen.sound().isPresent()) {
				LOGGER.info("Soundstage: media file {} plays without its sound: this server has no decoder for "
						+ "it (neither FFmpeg's libraries nor the allowed codec pack).", name);
				audio.undecodable();
			}
			if (passes) {
				runs.tellPassingThrough(media.pictureWidth(), media.videoHeight());
			}
			CopyRun run = sourceManager.moduleRun(file, name, played, pictureOutput);
			// A picture that is output and not passed through goes through the runs' copying
			// wrapper; a passed-through picture or a sound-only run is returned as it is.
			return pictureOutput && !passes
					? runs.copying(this, run, size)
					: run;
		}

		@Override
		public boolean hasVideo() {
			return media.hasVideo();
		}

		@Override
		public Passthrough.Decision passthrough() {
			VideoSink sink = runs.videoSink();
			return sink == null
					? null
					: sink.passthrough(media, true);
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
		public CopyRuns.Next ended(CopyRuns.RunEnd end) {
			// Only a positive exit is an error. Exit 0, and -1 for no captured exit, both end the
			// track normally.
			if (end.exit() > 0) {
				LOGGER.warn("Soundstage: media file {} stopped with an error.", name);
				throw new FriendlyException("That media file stopped with an error.", FriendlyException.Severity.SUSPICIOUS, null);
			}
			return CopyRuns.Next.END;
		}
	}
}
