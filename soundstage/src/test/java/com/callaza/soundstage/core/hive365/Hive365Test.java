package com.callaza.soundstage.core.hive365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The station's lists, votes and requests, as the server reads and builds them. */
class Hive365Test {

    private static final FeaturedStation STATION = FeaturedStations.HIVE365;

    @Test
    void listsAreReadFromTheStationsAnswers() throws IOException {
        String np = """
                {"now_playing": {"song": {"id": "s2", "title": "Now", "artist": "B", "art": ""}, "duration": 200, "elapsed": 20},
                 "live": {"is_live": false},
                 "song_history": [
                   {"played_at": 1700000000, "song": {"title": "Before", "artist": "A", "art": "https://x.test/a.jpg"}},
                   {"played_at": 1699999800, "song": {"title": "Older", "artist": "C",
                     "art": "https://stream.hive365.radio/api/station/hive365/streamer/0/art"}}]}""";
        JsonBrowser json = JsonBrowser.parse(np);
        List<HiveLists.Played> recent = HiveListsJson.recent(json, STATION::isPlaceholderArt);
        assertEquals(List.of(new HiveLists.Played("Before", "A", "https://x.test/a.jpg", 1_700_000_000_000L),
                new HiveLists.Played("Older", "C", "", 1_699_999_800_000L)), recent);

        StationNowPlaying now = StationNowPlaying.of(STATION, json);
        StationNowPlaying later = StationNowPlaying.of(STATION, JsonBrowser.parse(np.replace("\"elapsed\": 20", "\"elapsed\": 90")));
        assertTrue(now.sameSong(later) && now.sameLook(later));
        assertFalse(now.sameSong(StationNowPlaying.of(STATION, JsonBrowser.parse(np.replace("\"s2\"", "\"s3\"")))));

        List<HiveLists.Top40> chart = HiveListsJson.top40("""
                [{"position": 1, "title": "One", "artist": "X", "art": "https://x.test/1.jpg"},
                 {"position": 2, "title": "Two", "artist": "Y", "art": "/static/uploads/hive365/album_art.png"}]""",
                STATION::isPlaceholderArt);
        assertEquals(List.of(new HiveLists.Top40(1, "One", "X", "https://x.test/1.jpg"), new HiveLists.Top40(2, "Two", "Y", "")), chart);

        // A past show is left out, the auto-DJ goes under the station's name for it, and shows come in start order.
        List<HiveLists.Show> shows = HiveListsJson.schedule("""
                [{"streamer_id": 7, "dj": "Late", "title": "Night", "start": 3000, "end": 4000},
                 {"streamer_id": 0, "dj": "", "title": "Auto", "start": 2000, "end": 3000},
                 {"streamer_id": 5, "dj": "Gone", "title": "Past", "start": 0, "end": 1000}]""", "The Beekeeper", 1_500_000);
        assertEquals(List.of("The Beekeeper", "Late"), shows.stream().map(HiveLists.Show::dj).toList());
        assertTrue(shows.get(0).autoDj() && shows.get(1).liveShow());

        List<HiveLists.News> news = HiveListsJson.news("""
                [{"id": "n1", "author": "Bee", "author_id": "u1", "content": "Hello", "time": 10, "images": ["i1", "i2"]}]""");
        assertEquals(new HiveLists.News("n1", "Bee", "u1", "Hello", 10_000, List.of("i1", "i2")), news.get(0));
        assertThrows(IOException.class, () -> HiveListsJson.news("{\"not\": \"a list\"}"));
    }

    @Test
    void aDaysScheduleIsLaidOut() {
        java.time.ZoneId utc = java.time.ZoneOffset.UTC;
        long hour = 3_600_000L;
        long day = 24 * hour * 20_000;  // a midnight
        List<HiveLists.Show> shows = List.of(
                new HiveLists.Show(3, "Owl", "", "Late", day - 2 * hour, day + hour, false),
                new HiveLists.Show(4, "Lark", "", "Noon", day + 12 * hour, day + 14 * hour, false),
                new HiveLists.Show(0, "Auto", "", "Auto", day + 14 * hour, day + 16 * hour, true),
                new HiveLists.Show(5, "Bat", "", "Next", day + 26 * hour, day + 27 * hour, false));
        HiveSchedule.Plan plan = HiveSchedule.plan(shows, HiveSchedule.week(day + 10 * hour, utc).get(0), utc,
                day + 10 * hour, java.util.Locale.ROOT);
        assertEquals(List.of(HiveSchedule.Kind.CONTINUED, HiveSchedule.Kind.GAP, HiveSchedule.Kind.SHOW,
                HiveSchedule.Kind.AUTODJ_AFTER), plan.rows().stream().map(HiveSchedule.Row::kind).toList());
        assertEquals("Lark", HiveSchedule.upNext(plan).show().dj());
        assertEquals(List.of("Bat"), HiveSchedule.comingUp(shows, HiveSchedule.week(day, utc).get(0), utc)
                .stream().map(HiveLists.Show::dj).toList());
    }

    @Test
    void votesAndRequestsAreBuiltForTheBackend() {
        String name = VoteRequest.attributed("Steve", " My\u0007 Server ");
        assertEquals("Steve @ My Server", name);
        assertNull(VoteRequest.keyed(STATION, StationVote.CHOON, name, " "));
        VoteRequest vote = VoteRequest.keyed(STATION, StationVote.CHOON, name, "secret");
        assertEquals("https://backend.hive365.radio/vote/choon", vote.uri().toString());
        assertEquals("{\"name\":\"Steve @ My Server\"}", vote.body());
        assertEquals("Bearer secret", vote.headers().get("Authorization"));
        assertNull(VoteRequest.plain(STATION, StationVote.POON, "\u0000 \t"));

        // Control characters go, runs of spaces become one, and each field is capped.
        assertEquals("a b", TextRequest.clean("  a\u0000 \n\t b  ", 10));
        assertEquals("x".repeat(120), TextRequest.clean("x".repeat(300), TextRequest.MAX_FIELD));
        assertNull(TextRequest.plain(STATION, TextRequest.Form.REQUEST, "Steve", "Artist", " "));
        TextRequest request = TextRequest.plain(STATION, TextRequest.Form.REQUEST, "Steve", "Artist", "Title");
        assertEquals("https://backend.hive365.radio/request", request.uri().toString());
        assertEquals("{\"name\":\"Steve\",\"artist\":\"Artist\",\"title\":\"Title\"}", request.body());
        TextRequest shout = TextRequest.keyed(STATION, TextRequest.Form.SHOUTOUT, "Steve", "k", "hi " + "y".repeat(400), "");
        assertTrue(shout.body().contains("\"message\":\"hi " + "y".repeat(252) + "\""));
    }

    @Test
    void theVoteBookCountsEachVoteOnce() {
        StationNowPlaying song = new StationNowPlaying("hive365", "T", "A", "", true, false, "", "Show", "", "", "", 0, 0,
                "s1", "", List.of());
        VoteBook book = new VoteBook();
        assertNull(VoteBook.key(song, StationVote.DJFTW));
        String key = book.sending(song, StationVote.CHOON, 0);
        assertEquals(VoteBook.State.LOCKED, book.look(song, StationVote.POON, 1));
        book.answered(key, VoteOutcome.TIMEOUT, 2);
        assertTrue(book.mayPress(song, StationVote.POON, 3));
        book.answered(book.sending(song, StationVote.POON, 4), VoteOutcome.VOTED, 5);
        assertEquals(VoteBook.State.VOTED, book.look(song, StationVote.POON, 6));
        assertFalse(book.mayPress(song, StationVote.CHOON, 7));
    }

    @Test
    void outcomesFollowTheAnswer() {
        assertEquals(VoteOutcome.VOTED, VoteOutcome.of(201));
        assertEquals(VoteOutcome.COUNTED, VoteOutcome.of(409));
        assertEquals(VoteOutcome.REFUSED, VoteOutcome.of(403));
        assertEquals(VoteOutcome.SERVER, VoteOutcome.of(502));
        assertEquals(VoteOutcome.OFFLINE, VoteOutcome.of(new IOException(new java.net.ConnectException("refused"))));
        assertTrue(VoteOutcome.VOTED.cast() && VoteOutcome.COUNTED.cast());
        assertFalse(VoteOutcome.REFUSED.cast() || VoteOutcome.TIMEOUT.cast());
    }
}
