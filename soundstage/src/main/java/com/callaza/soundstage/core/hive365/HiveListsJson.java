/*
 * Reads the station's list answers into HiveLists parts. recent comes from the now-playing JSON's
 * song_history (each item a song with a played_at time in seconds). The backend's lists are JSON
 * arrays of objects: /top40 rows with position, title, artist and art; /announcement posts with id,
 * author, author_id, content, a time in seconds and image ids; /schedule shows with streamer_id,
 * dj, dj_art, title and start and end times in seconds, where streamer 0 is the auto-DJ, named
 * after the station's own auto-DJ. Art the station owns rather than the song is dropped, and every
 * list is cut to its HiveLists bound; a past show is left out of the schedule.
 */
package com.callaza.soundstage.core.hive365;

import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The station's list answers, as HiveLists rows. */
public final class HiveListsJson {

    private HiveListsJson() {
    }

    /** The songs played before the current one, newest first. */
    public static List<HiveLists.Played> recent(JsonBrowser nowPlaying, Predicate<String> placeholderArt) {
        List<HiveLists.Played> played = new ArrayList<>();
        for (JsonBrowser item : nowPlaying.get("song_history").values()) {
            if (played.size() >= HiveLists.MAX_RECENT) break;
            JsonBrowser song = item.get("song");
            played.add(new HiveLists.Played(text(song, "title"), text(song, "artist"),
                    art(text(song, "art"), placeholderArt), item.get("played_at").asLong(0) * 1000L));
        }
        return played;
    }

    /** The chart, in its order. */
    public static List<HiveLists.Top40> top40(String body, Predicate<String> placeholderArt) throws IOException {
        List<HiveLists.Top40> rows = new ArrayList<>();
        for (JsonBrowser row : array(body)) {
            if (rows.size() >= HiveLists.MAX_TOP40) break;
            rows.add(new HiveLists.Top40((int) row.get("position").asLong(rows.size() + 1), text(row, "title"),
                    text(row, "artist"), art(text(row, "art"), placeholderArt)));
        }
        return rows;
    }

    /** The news posts. */
    public static List<HiveLists.News> news(String body) throws IOException {
        List<HiveLists.News> posts = new ArrayList<>();
        for (JsonBrowser post : array(body)) {
            if (posts.size() >= HiveLists.MAX_NEWS) break;
            List<String> images = new ArrayList<>();
            for (JsonBrowser image : post.get("images").values()) {
                if (image.text() != null) images.add(image.text());
            }
            posts.add(new HiveLists.News(text(post, "id"), text(post, "author"), text(post, "author_id"),
                    text(post, "content"), post.get("time").asLong(0) * 1000L, images));
        }
        return posts;
    }

    /** The shows still to come or on air at {@code nowMillis}, in start order. */
    public static List<HiveLists.Show> schedule(String body, String autoDjName, long nowMillis) throws IOException {
        List<HiveLists.Show> shows = new ArrayList<>();
        for (JsonBrowser show : array(body)) {
            if (shows.size() >= HiveLists.MAX_SHOWS) break;
            int streamer = (int) show.get("streamer_id").asLong(0);
            boolean autoDj = streamer == 0;
            long end = show.get("end").asLong(0) * 1000L;
            if (end <= nowMillis) continue;
            String dj = autoDj && autoDjName != null ? autoDjName : text(show, "dj");
            shows.add(new HiveLists.Show(streamer, dj, text(show, "dj_art"), text(show, "title"),
                    show.get("start").asLong(0) * 1000L, end, autoDj));
        }
        shows.sort((a, b) -> Long.compare(a.startMillis(), b.startMillis()));
        return shows;
    }

    private static List<JsonBrowser> array(String body) throws IOException {
        JsonBrowser json = JsonBrowser.parse(body);
        if (!json.isList()) throw new IOException("the answer is not a list");
        return json.values();
    }

    private static String art(String art, Predicate<String> placeholderArt) {
        return placeholderArt.test(art) ? "" : art;
    }

    private static String text(JsonBrowser json, String key) {
        String text = json.get(key).text();
        return text == null ? "" : text;
    }
}
