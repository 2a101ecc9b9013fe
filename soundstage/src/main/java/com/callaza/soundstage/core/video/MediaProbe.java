package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * What a probe of a media file found: its length, picture, audio and subtitle tracks.
 *
 * @param durationMillis the length of the piece in milliseconds, or {@link #UNKNOWN_DURATION} when the
 * probe could not state it
 * @param hasAudio       whether the piece carries any audio at all
 * @param hasVideo       whether the piece carries any picture
 * @param videoHeight    the picture height in pixels, or {@code 0}
 * @param videoFrameRate the picture frame rate in frames per second, or {@code 0}
 * @param sounds         the audio streams; empty where there is no sound
 * @param videoWidth     the picture width in pixels, or {@code 0}
 * @param audioKey       the chosen audio's key ({@link AudioEntry#key()}); {@code null} means the
 * original track
 * @param format         the picture {@link VideoFormat}, or {@link VideoFormat#UNKNOWN}
 */
public record MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight,
						double videoFrameRate, List<Sound> sounds, VideoColour colour,
						boolean surround, List<Subtitle> subtitles, int videoWidth,
						String audioKey, VideoFormat format) {

	/** Copies the track lists and fills in defaults for missing subtitles, colour and format. */
	public MediaProbe {
		sounds = List.copyOf(sounds);
		subtitles = subtitles == null ? List.of() : List.copyOf(subtitles);
		colour = colour == null ? VideoColour.UNSTATED : colour;
		format = format == null ? VideoFormat.UNKNOWN : format;
	}

	/** Duration used when the probe could not state one. */
	public static final long UNKNOWN_DURATION = Long.MAX_VALUE;

	/** Subtitle codecs carried as pictures. */
	private static final Set<String> PICTURE_CODECS = Set.of("hdmv_pgs_subtitle", "dvd_subtitle");

	/** Subtitle codecs carried as text. */
	private static final Set<String> TEXT_CODECS = Set.of("subrip", "ass", "ssa", "mov_text", "webvtt", "text");

	/** The smallest bitrate taken as plausible. */
	static final long LEAST_PLAUSIBLE_BITS = 16_000L;

	public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight,
						   double videoFrameRate, List<Sound> sounds, VideoColour colour,
						   boolean surround, List<Subtitle> subtitles, int videoWidth, String audioKey) {
		this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, surround, subtitles,
				videoWidth, audioKey, VideoFormat.UNKNOWN);
	}

	public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight,
						   double videoFrameRate, List<Sound> sounds, VideoColour colour,
						   boolean surround, List<Subtitle> subtitles, int videoWidth) {
		this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, surround, subtitles,
				videoWidth, null);
	}

	public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight,
						   double videoFrameRate, List<Sound> sounds, VideoColour colour,
						   boolean surround, List<Subtitle> subtitles) {
		this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, surround, subtitles, 0);
	}

	public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight,
						   double videoFrameRate, List<Sound> sounds, VideoColour colour) {
		this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, false, List.of());
	}

	public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight,
						   double videoFrameRate, List<Sound> sounds, VideoColour colour,
						   List<Subtitle> subtitles) {
		this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, false, subtitles);
	}

	public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight, double videoFrameRate, List<Sound> sounds) {
		this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, VideoColour.UNSTATED);
	}

	public MediaProbe(long durationMillis, boolean hasAudio, boolean hasVideo, int videoHeight, double videoFrameRate) {
		this(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, List.of());
	}

	/** The picture codec, from the probed codec name. */
	public VideoCodec videoCodec() {
		return VideoCodec.ofFfmpeg(format.codecName());
	}

	/**
	 * The picture width, or a 16:9 width derived from the height when the width is unknown.
	 */
	public int pictureWidth() {
		return videoWidth > 0 ? videoWidth : PictureSize.sixteenByNineWidth(videoHeight);
	}

	/** The same probe, marked as surround. */
	public MediaProbe withSurround() {
		return new MediaProbe(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, true, subtitles, videoWidth, audioKey, format);
	}

	/**
	 * The same probe with no picture: height, frame rate, colour, width and format are
	 * dropped.
	 */
	public MediaProbe withoutPicture() {
		return new MediaProbe(durationMillis, hasAudio, false, 0, 0, sounds, VideoColour.UNSTATED,
							  surround, subtitles, 0, audioKey);
	}

	/** The same probe, played with {@code audioKey}. */
	public MediaProbe withAudio(String audioKey) {
		return new MediaProbe(durationMillis, hasAudio, hasVideo, videoHeight, videoFrameRate, sounds, colour, surround, subtitles, videoWidth, audioKey, format);
	}

	/**
	 * The entry {@link #sound()}/{@link #surroundSound()} play: the chosen one when it names an
	 * entry this file has, otherwise the original.
	 */
	private Optional<AudioEntry> playedEntry() {
		List<AudioEntry> entries = audioEntries();
		if (entries.isEmpty()) return Optional.empty();
		if (audioKey != null) for (AudioEntry entry : entries) {
			if (entry.key().equals(audioKey)) return Optional.of(entry);
		}
		return Optional.of(original(entries));
	}

	/** The played entry's stereo sound, or any of its sounds when it has no stereo one. */
	public Optional<Sound> sound() {
		return playedEntry().flatMap(AudioEntry::stereo);
	}

	/**
	 * The audio streams grouped into entries by kind, spoken language and own title (see
	 * {@link #entryOf}), in file order; empty where there is no sound.
	 */
	public List<AudioEntry> audioEntries() {
		var groups = new LinkedHashMap<String, List<Sound>>();
		for (Sound sound : sounds) groups.computeIfAbsent(entryOf(sound), k -> new ArrayList<>()).add(sound);
		List<AudioEntry> entries = new ArrayList<>(groups.size());
		for (List<Sound> group : groups.values()) {
			Sound sound = group.get(0);
			entries.add(new AudioEntry("a:" + sound.index(),
				AudioChoice.mediaLabel(sound.language(), sound.title(), sound.kind()),
				sound.language(), sound.kind(), group));
		}
		return entries;
	}

	/**
	 * The audio choices, one per entry. An entry is per-track unless it is a main track with
	 * a language tag; the original entry is flagged as such.
	 */
	public List<AudioChoice.Entry> audioChoices() {
		List<AudioEntry> entries = audioEntries();
		if (entries.isEmpty()) return List.of();
		AudioEntry original = original(entries);
		List<AudioChoice.Entry> choices = new ArrayList<>(entries.size());
		for (AudioEntry entry : entries) {
			String language = AudioChoice.languageTag(entry.language());
			choices.add(new AudioChoice.Entry(
				entry.key(),
				entry.label(),
				language,
				entry.kind() != AudioChoice.Kind.MAIN || language == null,
				entry == original));
		}
		return choices;
	}

	/**
	 * The original entry: the first main entry with a default sound, else the first main
	 * entry, else the first entry.
	 */
	private static AudioEntry original(List<AudioEntry> entries) {
		for (AudioEntry entry : entries) if (entry.kind() == AudioChoice.Kind.MAIN
			&& entry.sounds().stream().anyMatch(Sound::isDefault)) return entry;
		for (AudioEntry entry : entries) if (entry.kind() == AudioChoice.Kind.MAIN) return entry;
		return entries.get(0);
	}

	/**
	 * Grouping key of a sound: its kind, its language and region, and its own title
	 * lower-cased.
	 */
	private static String entryOf(Sound sound) {
		String code = LanguageMatch.language(sound.language());
		String region = code == null ? null : LanguageMatch.region(sound.language());
		String language = code == null ? "" : region == null ? code : code + "-" + region;
		String title = sound.kind() == AudioChoice.Kind.MAIN
			? AudioChoice.ownTitle(sound.title(), sound.language())
			: sound.title();
		return sound.kind() + "\u0000" + language + "\u0000"
			+ (title == null ? "" : title.strip().toLowerCase(Locale.ROOT));
	}

	/** A language tag, normalised — or {@code null} where it is blank or {@code und}. */
	private static String languageKey(String language) {
		if (language == null || language.isBlank()) return null;
		String key = language.strip().toLowerCase(Locale.ROOT);
		return key.equals("und") ? null : key;
	}

	/**
	 * The subtitle among {@link #shownSubtitles()} that {@link SubtitleChoice} picks for
	 * {@code clientLanguage}, or empty.
	 */
	public Optional<Subtitle> subtitle(String clientLanguage) {
		List<Subtitle> shown = shownSubtitles();
		return SubtitleChoice.autoIndex(shown.size(),
				i -> shown.get(i).language(),
				i -> shown.get(i).isDefault(),
				i -> shown.get(i).forced(),
				clientLanguage).map(shown::get);
	}

	/** {@link #subtitle(String)} when the client states no language. */
	public Optional<Subtitle> subtitle() {
		return subtitle(null);
	}

	/** The subtitle tracks that are text or pictures, in file order. */
	public List<Subtitle> shownSubtitles() {
		return subtitles.stream().filter(Subtitle::isShown).toList();
	}

	/** The played entry's sound with five or more channels, if any. */
	public Optional<Sound> surroundSound() {
		return playedEntry().flatMap(AudioEntry::surround);
	}

	/** The picture format as probed. */
	public record VideoFormat(String codecName, String pixelFormat, long bitsPerSecond, int bFrames) {
		public static final VideoFormat UNKNOWN = new VideoFormat(null, null, 0L, -1);
	}

	/**
	 * One audio choice, keyed {@code "a:"} and the index of its first stream.
	 *
	 * @param sounds the streams grouped into this entry ({@link #entryOf})
	 */
	public record AudioEntry(String key, String label,
			String language, AudioChoice.Kind kind, List<Sound> sounds) {
		public AudioEntry {
			sounds = List.copyOf(sounds);
		}

		/** A two-channel sound, else any sound; a default one preferred. */
		Optional<Sound> stereo() {
			Optional<Sound> mix = first(sound -> sound.channels() == 2);
			return mix.isPresent() ? mix : first(sound -> true);
		}

		/** A sound with five or more channels, a default one preferred, else none. */
		Optional<Sound> surround() {
			return first(sound -> sound.channels() >= 5);
		}

		/** The first default sound that fits, else the first that fits, else none. */
		private Optional<Sound> first(Predicate<Sound> fits) {
			for (Sound sound : sounds) if (sound.isDefault() && fits.test(sound)) return Optional.of(sound);
			for (Sound sound : sounds) if (fits.test(sound)) return Optional.of(sound);
			return Optional.empty();
		}
	}

	/** One audio stream as the container describes it. */
	public record Sound(int index, int channels,
			String language, boolean isDefault, String title, boolean commentary, boolean description) {

		public Sound(int index, int channels, String language, boolean isDefault) {
			this(index, channels, language, isDefault, null, false, false);
		}

		/** What kind of track this is. */
		public AudioChoice.Kind kind() {
			return commentary ? AudioChoice.Kind.COMMENTARY
				: description ? AudioChoice.Kind.DESCRIPTION : AudioChoice.Kind.MAIN;
		}
	}

	/** One subtitle track as the container describes it. */
	public record Subtitle(int index, String codec, String language,
							 boolean isDefault, boolean forced, String title) {

		public Subtitle(int index, String codec, String language, boolean isDefault, boolean forced) {
			this(index, codec, language, isDefault, forced, null);
		}

		/** The track's {@link Subtitle#language}, normalised. */
		String languageKey() {
			return MediaProbe.languageKey(language);
		}

		/** Whether the codec is a text subtitle codec. */
		public boolean isText() {
			return TEXT_CODECS.contains(codec == null ? "" : codec.toLowerCase(Locale.ROOT));
		}

		/** Whether the codec is a picture subtitle codec. */
		public boolean isPicture() {
			return PICTURE_CODECS.contains(codec == null ? "" : codec.toLowerCase(Locale.ROOT));
		}

		/** Whether the track is text or a picture. */
		public boolean isShown() {
			return isText() || isPicture();
		}
	}
}
