/*
 * The audio tracks a YouTube video offers (its original sound and dubs), read from a player answer:
 * each adaptive format names the audio track it carries ({id, displayName, audioIsDefault}), and the
 * track's language is the id's part before the dot. A stream's address tells which track it carries
 * in its xtags parameter (lang=...), and a stream with no language tag carries the original.
 */
package com.callaza.soundstage.core.video;

import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

import dev.lavalink.youtube.track.format.StreamFormat;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/** A YouTube video's audio tracks. */
public final class YoutubeAudioTracks {

    /**
     * One audio track.
     *
     * @param key      YouTube's id for it, such as "fr.3"
     * @param label    the name YouTube shows for it
     * @param language its language code
     * @param original whether it is the video's own sound
     */
    public record Track(String key, String label, String language, boolean original) {
    }

    /** A client that keeps the audio tracks of the videos it loaded. */
    public interface Source {
        /** The tracks kept for a video, or null when it hasn't been loaded. */
        List<Track> audioTracksOf(String videoId);

        /** Tells {@code seen} the tracks when the video is loaded; closing the handle stops that. */
        AutoCloseable whenSeen(String videoId, Consumer<List<Track>> seen);
    }

    private YoutubeAudioTracks() {
    }

    /** The audio tracks a player answer names, original first (empty when it names none). */
    public static List<Track> tracksIn(JsonBrowser playerResponse) {
        Map<String, Track> tracks = new LinkedHashMap<>();
        try {
            for (JsonBrowser format : playerResponse.get("streamingData").get("adaptiveFormats").values()) {
                JsonBrowser audio = format.get("audioTrack");
                String id = audio.get("id").text();
                if (id == null || tracks.containsKey(id)) continue;
                String label = audio.get("displayName").text();
                int dot = id.indexOf('.');
                String language = dot > 0 ? id.substring(0, dot) : id;
                tracks.put(id, new Track(id, label == null ? language : label, language,
                        audio.get("audioIsDefault").asBoolean(false)));
            }
        } catch (RuntimeException e) {
            return List.of();
        }
        List<Track> out = new ArrayList<>(tracks.values());
        out.sort((a, b) -> Boolean.compare(b.original(), a.original()));
        return List.copyOf(out);
    }

    /** The tracks as the audio choice offers them: by language where known, else one by one. */
    public static List<AudioChoice.Entry> choices(List<Track> tracks) {
        List<AudioChoice.Entry> entries = new ArrayList<>(tracks.size());
        for (Track track : tracks) {
            String tag = AudioChoice.languageTag(track.language());
            entries.add(new AudioChoice.Entry(track.key(), track.label(), tag == null ? "" : tag,
                    tag == null, track.original()));
        }
        return entries;
    }

    /** The track {@code key} names. */
    public static Optional<Track> byKey(List<Track> tracks, String key) {
        if (key == null) return Optional.empty();
        return tracks.stream().filter(track -> track.key().equals(key)).findFirst();
    }

    /** Whether {@code format}'s stream carries {@code track}. */
    public static boolean carries(StreamFormat format, Track track) {
        String language = xtagLanguage(format.getUrl() == null ? null : format.getUrl().toString());
        if (language == null) return track.original();
        return language.equalsIgnoreCase(track.language())
                || language.toLowerCase(Locale.ROOT).startsWith(track.language().toLowerCase(Locale.ROOT) + "-");
    }

    /** The lang value of the xtags parameter of a stream address, or null. */
    private static String xtagLanguage(String url) {
        if (url == null) return null;
        int q = url.indexOf('?');
        if (q < 0) return null;
        for (String part : url.substring(q + 1).split("&")) {
            if (!part.startsWith("xtags=")) continue;
            String xtags = URLDecoder.decode(part.substring(6), StandardCharsets.UTF_8);
            for (String tag : xtags.split(":")) {
                if (tag.startsWith("lang=")) return tag.substring(5);
            }
        }
        return null;
    }
}
