/*
 * Holds an immutable snapshot of a media element's playback state and its text tracks, each built
 * through a nested builder. A Builder starts from defaults: paused, time 0, NaN duration, volume
 * 1.0, and empty lists and strings. toBuilder seeds a builder from an existing snapshot, so the
 * next state differs only in the fields set afterwards. Lists are frozen with List.copyOf when a
 * snapshot is built or a track's list is set, so later changes to a caller's list do not reach it.
 * TextTrack uses the same builder pattern for one track and its cues, and both types compare by
 * value.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.webvtt.Cue;

import java.util.List;
import java.util.Objects;

/**
 * An immutable snapshot of an {@code HTMLMediaElement}, published to the embedder:
 * the element's clock, its buffered and seekable ranges, its text tracks, its audio
 * language, the fullscreen flags, and the last error. Equality is by value.
 */
public final class MediaState {

    /** A time range in seconds, as {@code TimeRanges} reports them. */
    public record Range(double start, double end) {}

    /**
     * One WebVTT text track, carrying its parsed cues. A track whose {@code failure}
     * is set did not parse, and the failure says why.
     */
    public static final class TextTrack {
        /** The track mode. */
        public enum Mode {
            /** {@code disabled}. */
            DISABLED,
            /** {@code hidden}. */
            HIDDEN,
            /** {@code showing}. */
            SHOWING
        }

        /**
         * Set only through builder(id), which has no setter for it, so a track's id is fixed when
         * its builder is made.
         */
        private final int id;
        private final String kind;
        private final String label;
        private final String language;
        /**
         * The only field of a track that may be null; equals compares it with Objects.equals
         * because of that.
         */
        private final String failure;
        private final boolean isDefault;
        private final boolean autoselect;
        private final boolean forced;
        private final Mode mode;
        /**
         * Already an unmodifiable list when it arrives, from Builder.cues or the List.of()
         * default, so the constructor stores it as it is.
         */
        private final List<Cue> cues;

        /**
         * Takes the builder's values without checks; the setters reject null for kind, label,
         * language and mode, so only failure can arrive null.
         */
        private TextTrack(final Builder b) {
            this.id = b.id;
            this.kind = b.kind;
            this.label = b.label;
            this.language = b.language;
            this.failure = b.failure;
            this.isDefault = b.isDefault;
            this.autoselect = b.autoselect;
            this.forced = b.forced;
            this.mode = b.mode;
            this.cues = b.cues;
        }

        public static Builder builder(final int id) {
            return new Builder(id);
        }

        /** The id of the track this is a snapshot of. */
        public int id() {
            return id;
        }

        /** The track {@code kind}; {@code subtitles} unless set. */
        public String kind() {
            return kind;
        }

        /** The track label, or the empty string when unlabelled. */
        public String label() {
            return label;
        }

        /** The track language, or the empty string when there is none. */
        public String language() {
            return language;
        }

        /** Whether the track is flagged {@code default}. */
        public boolean isDefault() {
            return isDefault;
        }

        /** Whether the track is an autoselect candidate. */
        public boolean autoselect() {
            return autoselect;
        }

        /** Whether the track is {@code forced}. */
        public boolean forced() {
            return forced;
        }

        public Mode mode() {
            return mode;
        }

        /** The parsed cues. */
        public List<Cue> cues() {
            return cues;
        }

        /** Why the file did not parse, or {@code null} when it did. */
        public String failure() {
            return failure;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof TextTrack t)) {
                return false;
            }
            // Compares every field; kind, label and language are dereferenced directly because the
            // builder never lets them be null.
            return id == t.id
                    && isDefault == t.isDefault
                    && autoselect == t.autoselect
                    && forced == t.forced
                    && mode == t.mode
                    && kind.equals(t.kind)
                    && label.equals(t.label)
                    && language.equals(t.language)
                    && Objects.equals(failure, t.failure)
                    && cues.equals(t.cues);
        }

        @Override
        public int hashCode() {
            // Mixes only id, the mode's hash and the cue count as 31 * (31 * id + mode hash) +
            // count. equals compares all of these, so equal tracks always hash alike. Tracks that
            // differ only in label, language or cue contents land on the same hash.
            return 31 * (31 * id + mode.hashCode()) + cues.size();
        }

        @Override
        public String toString() {
            // Summarises the cues by their count and leaves out label, failure and the flags.
            return "TextTrack[" + id + ' ' + kind + ' ' + language + ' ' + mode + ", " + cues.size() + " cues]";
        }

        /**
         * Each setter returns the builder so calls chain. build may be called more than once, and
         * each call makes a new track from the current values.
         */
        public static final class Builder {
            private final int id;
            private String kind = "subtitles";
            private String label = "";
            private String language = "";
            private String failure;
            private boolean isDefault;
            private boolean autoselect;
            private boolean forced;
            private Mode mode = Mode.DISABLED;
            private List<Cue> cues = List.of();

            private Builder(final int id) {
                this.id = id;
            }

            public Builder kind(final String kind) {
                this.kind = Objects.requireNonNull(kind, "kind");
                return this;
            }

            public Builder label(final String label) {
                this.label = Objects.requireNonNull(label, "label");
                return this;
            }

            public Builder language(final String language) {
                this.language = Objects.requireNonNull(language, "language");
                return this;
            }

            public Builder isDefault(final boolean isDefault) {
                this.isDefault = isDefault;
                return this;
            }

            public Builder autoselect(final boolean autoselect) {
                this.autoselect = autoselect;
                return this;
            }

            public Builder forced(final boolean forced) {
                this.forced = forced;
                return this;
            }

            public Builder mode(final Mode mode) {
                this.mode = Objects.requireNonNull(mode, "mode");
                return this;
            }

            public Builder cues(final List<Cue> cues) {
                // List.copyOf throws on a null list or a null element, and the stored list cannot
                // be modified afterwards.
                this.cues = List.copyOf(cues);
                return this;
            }

            /** Why the file did not parse, or {@code null} when it did. */
            public Builder failure(final String failure) {
                // Not checked for null, because null is how a track that parsed is recorded.
                this.failure = failure;
                return this;
            }

            public TextTrack build() {
                return new TextTrack(this);
            }
        }
    }

    /** The state of an element built from the defaults: paused, no duration, no tracks. */
    public static final MediaState INITIAL = builder().build();

    private final boolean paused;
    private final boolean ended;
    private final double currentTime;
    private final double duration;
    private final List<Range> buffered;
    private final double volume;
    private final boolean muted;
    private final boolean fullscreen;
    private final boolean fullscreenOffered;
    private final boolean seeking;
    private final boolean waiting;
    private final List<TextTrack> textTracks;
    private final String audioLanguage;
    private final int readyState;
    private final int generation;
    private final int errorCode;
    private final String errorMessage;
    private final List<Range> seekable;

    /**
     * The three lists pass through List.copyOf, which rejects null lists and null elements. The
     * buffered and seekable setters keep the caller's list as is, so this is where those two
     * become immutable.
     */
    private MediaState(final Builder b) {
        this.paused = b.paused;
        this.ended = b.ended;
        this.currentTime = b.currentTime;
        this.duration = b.duration;
        this.buffered = List.copyOf(b.buffered);
        this.volume = b.volume;
        this.muted = b.muted;
        this.fullscreen = b.fullscreen;
        this.fullscreenOffered = b.fullscreenOffered;
        this.seeking = b.seeking;
        this.waiting = b.waiting;
        this.textTracks = List.copyOf(b.textTracks);
        this.audioLanguage = b.audioLanguage;
        this.readyState = b.readyState;
        this.generation = b.generation;
        this.errorCode = b.errorCode;
        this.errorMessage = b.errorMessage;
        this.seekable = List.copyOf(b.seekable);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A {@code Builder} pre-loaded with this state, for deriving the next one. */
    public Builder toBuilder() {
        // Hands the snapshot's immutable lists to the builder; build runs them through List.copyOf
        // again, so nothing done to the builder changes this snapshot.
        final Builder b = new Builder();
        b.paused = paused;
        b.ended = ended;
        b.currentTime = currentTime;
        b.duration = duration;
        b.buffered = buffered;
        b.volume = volume;
        b.muted = muted;
        b.fullscreen = fullscreen;
        b.fullscreenOffered = fullscreenOffered;
        b.seeking = seeking;
        b.waiting = waiting;
        b.textTracks = textTracks;
        b.audioLanguage = audioLanguage;
        b.readyState = readyState;
        b.generation = generation;
        b.errorCode = errorCode;
        b.errorMessage = errorMessage;
        b.seekable = seekable;
        return b;
    }

    public boolean paused() {
        return paused;
    }

    public boolean ended() {
        return ended;
    }

    /** The clock, in seconds. */
    public double currentTime() {
        return currentTime;
    }

    /** The source's duration in seconds, or {@code NaN} while it is not yet known. */
    public double duration() {
        return duration;
    }

    public List<Range> buffered() {
        return buffered;
    }

    /** The volume; {@code 1.0} unless set. */
    public double volume() {
        return volume;
    }

    public boolean muted() {
        return muted;
    }

    /** Whether the element is fullscreen. */
    public boolean fullscreen() {
        return fullscreen;
    }

    /** Whether the document will grant fullscreen at all. */
    public boolean fullscreenOffered() {
        return fullscreenOffered;
    }

    public boolean seeking() {
        return seeking;
    }

    /** Whether playback is stalled waiting on data. */
    public boolean waiting() {
        return waiting;
    }

    /** The element's text tracks; empty when it has none. */
    public List<TextTrack> textTracks() {
        return textTracks;
    }

    /** The language of the element's default audio track, or the empty string when none is named. */
    public String audioLanguage() {
        return audioLanguage;
    }

    /** {@code HTMLMediaElement.readyState}. */
    public int readyState() {
        return readyState;
    }

    /** The presented-frame generation this snapshot belongs to. */
    public int generation() {
        return generation;
    }

    /** A {@code MediaError} code, or 0 on a healthy element. */
    public int errorCode() {
        return errorCode;
    }

    /** The error's message, or the empty string on a healthy element. */
    public String errorMessage() {
        return errorMessage;
    }

    /** The element's seekable ranges in seconds. */
    public List<Range> seekable() {
        return seekable;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaState s)) {
            return false;
        }
        // Doubles are compared with Double.compare. Two NaN durations therefore count as equal,
        // and a snapshot built from the defaults equals INITIAL. With ==, NaN would not equal NaN.
        // Double.compare also tells 0.0 apart from -0.0.
        return paused == s.paused
                && ended == s.ended
                && Double.compare(currentTime, s.currentTime) == 0
                && Double.compare(duration, s.duration) == 0
                && buffered.equals(s.buffered)
                && Double.compare(volume, s.volume) == 0
                && muted == s.muted
                && fullscreen == s.fullscreen
                && fullscreenOffered == s.fullscreenOffered
                && seeking == s.seeking
                && waiting == s.waiting
                && audioLanguage.equals(s.audioLanguage)
                && textTracks.equals(s.textTracks)
                && readyState == s.readyState
                && generation == s.generation
                && errorCode == s.errorCode
                && errorMessage.equals(s.errorMessage)
                && seekable.equals(s.seekable);
    }

    @Override
    public int hashCode() {
        // Folds the fields in the usual multiply-by-31 chain. Double.hashCode agrees with
        // Double.compare, so NaN durations hash alike, just as equals treats them as equal.
        int h = Boolean.hashCode(paused);
        h = 31 * h + Boolean.hashCode(ended);
        h = 31 * h + Double.hashCode(currentTime);
        h = 31 * h + Double.hashCode(duration);
        h = 31 * h + buffered.hashCode();
        h = 31 * h + Double.hashCode(volume);
        h = 31 * h + Boolean.hashCode(muted);
        h = 31 * h + Boolean.hashCode(fullscreen);
        h = 31 * h + Boolean.hashCode(fullscreenOffered);
        h = 31 * h + Boolean.hashCode(seeking);
        h = 31 * h + Boolean.hashCode(waiting);
        // Text tracks add only their count. Equal lists have equal sizes, so this stays consistent
        // with equals.
        h = 31 * h + textTracks.size();
        // readyState, generation and errorCode are merged in one step with weights 1, 5 and 25.
        // For example, readyState 4, generation 1 and errorCode 0 add 4 + 5 = 9 to 31 * h.
        h = 31 * h + readyState + 5 * generation + 25 * errorCode;
        h = 31 * h + audioLanguage.hashCode();
        return h;
    }

    @Override
    public String toString() {
        // Prints text tracks as a count and leaves out readyState, generation, the error and the
        // seekable ranges.
        return "MediaState["
                + "paused="
                + paused
                + ", ended="
                + ended
                + ", currentTime="
                + currentTime
                + ", duration="
                + duration
                + ", buffered="
                + buffered
                + ", volume="
                + volume
                + ", muted="
                + muted
                + ", fullscreen="
                + fullscreen
                + ", fullscreenOffered="
                + fullscreenOffered
                + ", seeking="
                + seeking
                + ", waiting="
                + waiting
                + ", textTracks="
                + textTracks.size()
                + ", audioLanguage="
                + audioLanguage
                + ']';
    }

    /**
     * Only textTracks copies its list when set. buffered and seekable hold the caller's list until
     * build copies it.
     */
    public static final class Builder {
        private boolean paused = true;
        private boolean ended;
        private double currentTime;
        private double duration = Double.NaN;
        private List<Range> buffered = List.of();
        private double volume = 1.0;
        private boolean muted;
        private boolean fullscreen;
        private boolean fullscreenOffered;
        private boolean seeking;
        private boolean waiting;
        private List<TextTrack> textTracks = List.of();
        private String audioLanguage = "";
        private int readyState;
        private int generation;
        private int errorCode;
        private String errorMessage = "";
        private List<Range> seekable = List.of();

        private Builder() {}

        public Builder paused(final boolean paused) {
            this.paused = paused;
            return this;
        }

        public Builder ended(final boolean ended) {
            this.ended = ended;
            return this;
        }

        /**
         * No range check; any double, negative or NaN included, is stored.
         */
        public Builder currentTime(final double seconds) {
            this.currentTime = seconds;
            return this;
        }

        public Builder duration(final double seconds) {
            this.duration = seconds;
            return this;
        }

        public Builder buffered(final List<Range> ranges) {
            this.buffered = ranges;
            return this;
        }

        /**
         * Stored as given; nothing here clamps it to a range.
         */
        public Builder volume(final double volume) {
            this.volume = volume;
            return this;
        }

        public Builder muted(final boolean muted) {
            this.muted = muted;
            return this;
        }

        public Builder fullscreen(final boolean fullscreen) {
            this.fullscreen = fullscreen;
            return this;
        }

        public Builder fullscreenOffered(final boolean offered) {
            this.fullscreenOffered = offered;
            return this;
        }

        public Builder seeking(final boolean seeking) {
            this.seeking = seeking;
            return this;
        }

        public Builder waiting(final boolean waiting) {
            this.waiting = waiting;
            return this;
        }

        public Builder textTracks(final List<TextTrack> tracks) {
            // Copies at once, so later changes to the caller's list do not reach the builder; a
            // null list or null element throws here rather than at build.
            this.textTracks = List.copyOf(tracks);
            return this;
        }

        /** The language of the default audio track, or empty; see {@link MediaState#audioLanguage}. */
        public Builder audioLanguage(final String language) {
            this.audioLanguage = Objects.requireNonNull(language, "language");
            return this;
        }

        /** {@code HTMLMediaElement.readyState}; see {@link MediaState#readyState}. */
        public Builder readyState(final int readyState) {
            this.readyState = readyState;
            return this;
        }

        /**
         * Stored as given. equals compares it, so snapshots that differ only in generation are
         * never equal.
         */
        public Builder generation(final int generation) {
            this.generation = generation;
            return this;
        }

        /** An error state: a {@code MediaError} code and its message. */
        public Builder error(final int code, final String message) {
            // Sets code and message together; code 0 with an empty message puts the builder back
            // to the healthy defaults. A null message throws.
            this.errorCode = code;
            this.errorMessage = Objects.requireNonNull(message, "message");
            return this;
        }

        public Builder seekable(final List<Range> ranges) {
            // Kept by reference until build takes its copy. A null list is accepted here but makes
            // build throw.
            this.seekable = ranges;
            return this;
        }

        public MediaState build() {
            // Each call makes a separate snapshot from the builder's current values.
            return new MediaState(this);
        }
    }
}
