/*
 * What a featured station is playing, read from its now-playing JSON (the "np" object its web API
 * and its socket publish): the song with its artwork and times, whether a DJ is live and who, the
 * show (the playlist on air), the next song and the last songs played. Art that belongs to the
 * station rather than to the song is flagged as placeholder art.
 */
package com.callaza.soundstage.core.hive365;

import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** One station's now playing. */
public record StationNowPlaying(String stationId, String title, String artist, String art, boolean placeholderArt,
                                boolean live, String dj, String show, String djArt, String nextTitle,
                                String nextArtist, long durationMillis, long elapsedMillis, String songId,
                                String nextArt, List<Played> history) {

    /** A song played before, newest first. */
    public record Played(String title, String artist, String art) {
    }

    public StationNowPlaying {
        history = List.copyOf(history);
    }

    /** Whether {@code other} is the same song on the same station; a song's times and history may differ. */
    public boolean sameSong(@Nullable StationNowPlaying other) {
        if (other == null || !java.util.Objects.equals(stationId, other.stationId)) return false;
        return songId != null && !songId.isEmpty() ? songId.equals(other.songId)
                : java.util.Objects.equals(title, other.title) && java.util.Objects.equals(artist, other.artist);
    }

    /** Whether {@code other} shows the same: everything but the song's elapsed time. */
    public boolean sameLook(@Nullable StationNowPlaying other) {
        return other != null && equals(new StationNowPlaying(other.stationId, other.title, other.artist, other.art,
                other.placeholderArt, other.live, other.dj, other.show, other.djArt, other.nextTitle, other.nextArtist,
                other.durationMillis, elapsedMillis, other.songId, other.nextArt, other.history));
    }

    /** The name shown as on air: the live DJ, else the show. */
    public String onAirName() {
        return live && !dj.isBlank() ? dj : show;
    }

    /** The now playing of {@code station} that {@code np} describes, or null when there is none. */
    public static @Nullable StationNowPlaying of(FeaturedStation station, JsonBrowser np) {
        if (np == null || np.isNull()) return null;
        JsonBrowser now = np.get("now_playing");
        JsonBrowser song = now.get("song");
        if (song.isNull()) return null;
        String art = text(song, "art");
        JsonBrowser liveInfo = np.get("live");
        boolean live = liveInfo.get("is_live").asBoolean(false);
        String dj = live ? text(liveInfo, "streamer_name") : station.autoDjName();
        String djArt = live ? text(liveInfo, "art") : station.autoDjArt();
        JsonBrowser next = np.get("playing_next").get("song");
        List<Played> history = new ArrayList<>();
        for (JsonBrowser item : np.get("song_history").values()) {
            JsonBrowser played = item.get("song");
            history.add(new Played(text(played, "title"), text(played, "artist"), text(played, "art")));
        }
        return new StationNowPlaying(station.id(), text(song, "title"), text(song, "artist"), art,
                station.isPlaceholderArt(art), live, dj == null ? "" : dj, text(now, "playlist"),
                djArt == null ? "" : djArt, text(next, "title"), text(next, "artist"),
                Math.max(0, now.get("duration").asLong(0)) * 1000L, Math.max(0, now.get("elapsed").asLong(0)) * 1000L,
                text(song, "id"), text(next, "art"), history);
    }

    private static String text(JsonBrowser json, String key) {
        String text = json.get(key).text();
        return text == null ? "" : text;
    }
}
