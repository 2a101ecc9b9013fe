/*
 * Defines the contract each decoder provider implements. state reports readiness independent of
 * any config, supports rates one audio or video config as NO, SOFTWARE or HARDWARE, and the open
 * methods create decoders. Capability flags and placement default to the plainest answer (no
 * codecs listed, software, unscaled, unconverted, in-process), so an implementation overrides only
 * what differs. State is an immutable code-plus-reason value that EncoderProvider reuses along
 * with Support, ProviderKind and Placement.
 */
package dev.calbevel.armaweave.media;

import java.util.Objects;
import java.util.Set;

/**
 * One registered decoder seat: reports what it can decode and opens video and audio decoders.
 */
public interface DecoderProvider {

    /**
     * Short id for logs.
     */
    String id();

    ProviderKind kind();

    /**
     * The codecs this provider can handle at all; config-specific support is answered by {@link #supports}.
     */
    default Set<Codec> codecs() {
        return Set.of();
    }

    /**
     * Whether decodes run on dedicated media silicon.
     */
    default boolean hardware() {
        return false;
    }

    /**
     * Whether this provider's output is already scaled to the requested size.
     */
    default boolean scalesOutput() {
        return false;
    }

    /**
     * Whether this provider's output is already colour-converted.
     */
    default boolean convertsOutput() {
        return false;
    }

    /**
     * Readiness of this provider before a config-specific support check.
     */
    State state();

    Support supports(VideoDecoderConfig config);

    Support supports(AudioDecoderConfig config);

    /**
     * Opens a video decoder that writes its frames into {@code output}.
     */
    VideoDecoder openVideo(VideoDecoderConfig config, FrameOutput output) throws MediaException;

    /**
     * Opens an audio decoder.
     */
    AudioDecoder openAudio(AudioDecoderConfig config) throws MediaException;

    /**
     * Fallback-aware open; the default ignores {@code fallback} and delegates to
     * {@link #openVideo(VideoDecoderConfig, FrameOutput)}.
     */
    default VideoDecoder openVideo(VideoDecoderConfig config, FrameOutput output, Fallback fallback) throws MediaException {
        return this.openVideo(config, output);
    }

    /**
     * Fallback-aware open; the default ignores {@code fallback} and delegates to
     * {@link #openAudio(AudioDecoderConfig)}.
     */
    default AudioDecoder openAudio(AudioDecoderConfig config, Fallback fallback) throws MediaException {
        return this.openAudio(config);
    }

    /**
     * Where this provider's decoder instances run.
     */
    default Placement placement() {
        return Placement.IN_PROCESS;
    }

    enum Placement {
        /**
         * In a separate decoder process.
         */
        DECODER_PROCESS,
        /**
         * Inside the current process.
         */
        IN_PROCESS,
    }

    /**
     * Which seat this provider occupies.
     */
    enum ProviderKind {OS, BUNDLED, PACK, HOST}

    /**
     * How well a provider can serve one decoder config.
     */
    enum Support {NO, SOFTWARE, HARDWARE}

    /**
     * Readiness of a provider before a config-specific support check, with a reason when not ready.
     */
    final class State {
        private final Code code;
        private final String reason;

        private State(Code code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        /**
         * No argument is checked; equals, hashCode and toString all tolerate null fields.
         */
        public static State of(Code code, String reason) {
            return new State(code, reason);
        }

        public Code code() {
            return this.code;
        }

        public String reason() {
            return this.reason;
        }

        @Override
        public boolean equals(Object o) {
            // Compares code and reason, so State.of(Code.READY, "x") is not equal to READY even
            // though its ready() is true; test readiness with ready().
            return o instanceof State x && (Objects.equals(code, x.code) && Objects.equals(reason, x.reason));
        }

        @Override
        public int hashCode() {
            int h = 1;

            h = 31 * h + Objects.hashCode(code);
            h = 31 * h + Objects.hashCode(reason);

            return h;
        }

        @Override
        public String toString() {
            return "State[" +
                    "code=" + code +
                    ", " + "reason=" + reason + "]";
        }

        /**
         * Every code except READY makes ready() false; reason carries the explanation.
         */
        public enum Code {
            READY,
            NEEDS_PACK,
            DISABLED,
            UNSUPPORTED,
            FAILED,
        }

        /**
         * The shared ready state, with an empty reason.
         */
        public static final State READY = of(Code.READY, "");

        public static State failed(String reason) {
            return of(Code.FAILED, reason);
        }

        public boolean ready() {
            return this.code == Code.READY;
        }
    }
}
