/*
 * Turns a container track into the decoder configuration that the playback pipeline hands to the
 * presenter or the audio side. These are stateless static helpers.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.media.AudioDecoderConfig;
import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.container.MediaTrack;

/// Bridges container tracks to codec configurations.
final class Tracks {
    private Tracks() {
    }

    /// The decoder configuration of a video track.
    ///
    /// AVC and HEVC configurations are rebuilt without a description.
    ///
    /// @return the configuration
    static VideoDecoderConfig video(MediaTrack t) {
        // Starts from the configuration derived from the track itself; codecs other than AVC and
        // HEVC are returned unchanged.
        VideoDecoderConfig c = VideoDecoderConfig.of(t);
        if (c.codec() != Codec.AVC && c.codec() != Codec.HEVC) return c;
        // Copies every field one by one into a fresh builder, setting only the description to
        // null. A field added to the configuration would also need copying here, or it would be
        // lost for AVC and HEVC.
        return VideoDecoderConfig.builder().codec(c.codec()).codecString(c.codecString()).description(null)
                .codedWidth(c.codedWidth()).codedHeight(c.codedHeight()).bitDepth(c.bitDepth()).color(c.color())
                .hardware(c.hardware()).lowLatency(c.lowLatency()).displayAspectWidth(c.displayAspectWidth())
                .displayAspectHeight(c.displayAspectHeight()).build();
    }

    /// Returns the configuration of an audio track.
    static AudioDecoderConfig audio(MediaTrack t) {
        // An empty codec-private array becomes a null description, so the decoder sees no
        // description rather than a zero-length one.
        return AudioDecoderConfig.builder().codec(t.codecId).codecString(t.codec)
                .description(t.config.length == 0 ? null : t.config)
                .sampleRate(t.sampleRate).channels(t.channels).build();
    }
}
