/*
 * Supplies English text for the settings screen's word keys and lays it under a host's own lookup.
 * MediaSettings wraps its host words with over(), so a host that translates only some keys still
 * gets every line. The %1 and %2 markers in the agreement line are filled in by
 * MediaSettings.agreement.
 */
package dev.calbevel.armaweave.media.settings;

import java.util.Map;
import java.util.function.Function;

/**
 * The English words of the media settings, used wherever the host has none of its own.
 */
public final class MediaWords {

    /**
     * Map.ofEntries builds an unmodifiable map and rejects a duplicate key with an exception when
     * the class loads. The provider and pack keys must end in the exact ids MediaSettings appends,
     * or the screen falls back to raw ids and catalogue titles.
     */
    private static final Map<String, String> ENGLISH = Map.ofEntries(
        Map.entry("armaweave.media.title", "Video and audio decoders"),
        Map.entry("armaweave.media.close", "Close"),
        Map.entry("armaweave.media.intro",
            "Decoders turn a video or sound file into pictures and sound. "
                + "They are tried in the order listed, from the top."),
        Map.entry("armaweave.media.decoders", "Decoders"),
        Map.entry("armaweave.media.packs", "Optional downloads"),
        Map.entry("armaweave.media.status", "What plays here"),
        Map.entry("armaweave.media.enabled", "On"),
        Map.entry("armaweave.media.up", "Move up"),
        Map.entry("armaweave.media.down", "Move down"),
        Map.entry("armaweave.media.check", "Check"),
        Map.entry("armaweave.media.checkAll", "Check all"),
        Map.entry("armaweave.media.checking", "Checking..."),
        Map.entry("armaweave.media.card", "graphics card"),
        Map.entry("armaweave.media.cpu", "processor"),
        Map.entry("armaweave.media.decodes", "Decodes"),
        Map.entry("armaweave.media.notChecked", "Not checked yet"),
        Map.entry("armaweave.media.remove", "Remove"),
        Map.entry("armaweave.media.download", "Download"),
        Map.entry("armaweave.media.licence", "Licence"),
        Map.entry("armaweave.media.release", "Release"),
        Map.entry("armaweave.media.update", "Update"),
        Map.entry("armaweave.media.agreeAgain", "The licence changed."),
        Map.entry("armaweave.media.agreedVia", "Agreed via %1's download, %2."),
        Map.entry("armaweave.media.readyOn", "Installed and on"),
        Map.entry("armaweave.media.readyOff", "Installed and off"),
        Map.entry("armaweave.media.notInstalled", "Not installed"),
        Map.entry("armaweave.media.downloading", "Downloading"),
        Map.entry("armaweave.media.failed", "Failed"),
        Map.entry("armaweave.media.noPacks", "Nothing to download here."),
        // Decoders
        Map.entry("armaweave.media.provider.bundled", "Processor (built-in)"),
        Map.entry("armaweave.media.provider.nvdec", "Graphics card (NVIDIA)"),
        Map.entry("armaweave.media.provider.vaapi", "Graphics card"),
        Map.entry("armaweave.media.provider.libavcodec", "Processor (system FFmpeg)"),
        Map.entry("armaweave.media.provider.apple", "Mac graphics"),
        Map.entry("armaweave.media.provider.mediafoundation", "Graphics card"),
        Map.entry("armaweave.media.provider.openh264", "Processor (Cisco)"),
        Map.entry("armaweave.media.provider.ffmpeg-pack", "Processor (FFmpeg)"),
        Map.entry("armaweave.media.provider.ffmpeg-pack-card", "Graphics card (FFmpeg)"),
        // Packs
        Map.entry("armaweave.media.pack.ffmpeg-pack", "FFmpeg codec pack"),
        Map.entry("armaweave.media.pack.ffmpeg-pack.detail",
            "Decodes and encodes H.264, HEVC and AAC; encodes VP8, VP9, AV1 and Opus; "
                + "reads AVI, FLV, MPEG and other containers."),
        Map.entry("armaweave.media.pack.openh264", "OpenH264 from Cisco"),
        Map.entry("armaweave.media.pack.openh264.detail", "Decodes and encodes H.264.")
    );

    /**
     * Only static members, so no instances.
     */
    private MediaWords() {}

    /** Every word this screen is written in. */
    public static Map<String, String> english() {
        // The map cannot be modified, so handing it out does not let callers change this table.
        return ENGLISH;
    }

    /** One word, or {@code null} for one this screen has no line of. */
    public static String english(String key) {
        // Null for any key the table lacks.
        return ENGLISH.get(key);
    }

    /** The host's own words first, then these; null where neither has the key. */
    public static Function<String, String> over(Function<String, String> host) {
        return key -> {
            // A null host is allowed and acts as one with no words at all. A host answer of null
            // falls through to English; for example, a host lacking "armaweave.media.remove" gets
            // "Remove".
            String own = host == null ? null : host.apply(key);
            return own != null ? own : ENGLISH.get(key);
        };
    }
}
