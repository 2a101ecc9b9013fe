/*
 * The containers a YouTube stream comes in that the video path can read, named by the stream's MIME
 * type (for example "video/mp4; codecs=..." or "audio/webm").
 */
package com.callaza.soundstage.core.video;

import java.util.Locale;
import java.util.Optional;

/** A stream's container. */
public enum StreamContainer {
    MP4,
    WEBM;

    /** The container a MIME type names, empty for any other. */
    public static Optional<StreamContainer> ofMime(String mime) {
        if (mime == null) return Optional.empty();
        String type = mime.split(";", 2)[0].strip().toLowerCase(Locale.ROOT);
        return switch (type) {
            case "video/mp4", "audio/mp4" -> Optional.of(MP4);
            case "video/webm", "audio/webm" -> Optional.of(WEBM);
            default -> Optional.empty();
        };
    }
}
