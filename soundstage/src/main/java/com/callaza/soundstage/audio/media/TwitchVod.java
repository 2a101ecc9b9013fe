/*
 * Turns a twitch.tv video link into track info and an HLS reader. idOf pulls out the id. fetch
 * posts the GraphQL query with the source manager's client and device ids, and parse reduces the
 * answer to Details. info builds the track info, while masterAddress and open sign and open the
 * usher playlist. Details must be fetched before a master address can be built, because the token
 * and signature come only from that answer.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.HlsReader;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpClientTools;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.media.hls.HlsVariant;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Past Twitch broadcasts: reading the id from a link, asking
/// Twitch's GraphQL endpoint for the video's details and playback
/// access token, and opening the signed usher playlist.
final class TwitchVod {

    /**
     * Thrown with COMMON severity when the answer lacks the video or a complete token, or when the
     * master playlist is refused.
     */
    static final String NOT_AVAILABLE = "That Twitch video is not available.";
    /**
     * Used by the source manager when fetching details throws an IOException.
     */
    static final String NOT_LOADED = "That Twitch video could not be loaded.";

    /// A twitch.tv video link; the first group is the id.
    private static final Pattern LINK = Pattern.compile("^https://(?:www\\.|m\\.)?twitch\\.tv/videos/(\\d{1,18})/?(?:[?#].*)?$");
    private static final String GRAPHQL = "https://gql.twitch.tv/gql";
    /// The GraphQL query for the video's title, length, owner and
    /// playback access token; %s is the id.
    private static final String BODY = "{\"query\":\"query($id:ID!){video(id:$id){title lengthSeconds owner{displayName}}videoPlaybackAccessToken(id:$id,params:{platform:\\\"web\\\",playerBackend:\\\"mediaplayer\\\",playerType:\\\"site\\\"}){value signature}}\",\"variables\":{\"id\":\"%s\"}}";

    private TwitchVod() {
    }

    /// The video's details and its playback access token.
    record Details(String id, String title, String author, long lengthMillis, String token, String signature) {
    }

    /// The video id in a twitch.tv video link, or null.
    static String idOf(String link) {
        if (link == null) {
            return null;
        }
        // Trimmed first, so whitespace around a pasted link still matches; matches() requires the
        // whole string to fit.
        Matcher m = LINK.matcher(link.trim());
        return m.matches() ? m.group(1) : null;
    }

    /// The GraphQL request body for a video id.
    static String requestBody(String id) {
        return BODY.formatted(id);
    }

    /// The usher master playlist address of a video, signed with its
    /// access token; random fills the p parameter.
    static String masterAddress(Details vod, int random) {
        return "https://usher.ttvnw.net/vod/" + vod.id() + ".m3u8"
                + "?allow_source=true&allow_audio_only=true&player=twitchweb&p=" + random
                + "&nauth=" + encode(vod.token())
                + "&nauthsig=" + encode(vod.signature());
    }

    /// Reads the GraphQL answer. A missing video or token is reported
    /// as not available.
    static Details parse(String id, JsonBrowser answer) {
        JsonBrowser data = answer.get("data");
        JsonBrowser video = data.get("video");
        JsonBrowser token = data.get("videoPlaybackAccessToken");
        // The gets are chained without null checks; a missing video or token, or a token without
        // value or signature, is caught here and reported as NOT_AVAILABLE.
        if (video.isNull() || token.isNull() || token.get("value").text() == null || token.get("signature").text() == null) {
            throw new FriendlyException(NOT_AVAILABLE, FriendlyException.Severity.COMMON, null);
        }
        String title = video.get("title").text();
        String author = video.get("owner").get("displayName").text();
        // A missing length gives 0; for example, lengthSeconds 3600 becomes 3,600,000 ms.
        long seconds = video.get("lengthSeconds").asLong(0);
        // A missing title falls back to a label with the id, and a missing owner name falls back
        // to Twitch.
        return new Details(id, title == null ? "Twitch video " + id : title, author == null ? "Twitch" : author, seconds * 1000, token.get("value").text(), token.get("signature").text());
    }

    /// Asks the GraphQL endpoint about a video, with the source
    /// manager's client and device ids and through its HTTP interface.
    static Details fetch(TwitchVideoSourceManager manager, String id) throws IOException {
        HttpPost post = new HttpPost(GRAPHQL);
        post.setHeader("Client-ID", manager.getClientId());
        post.setHeader("X-Device-ID", manager.getDeviceId());
        post.setEntity(new StringEntity(requestBody(id), ContentType.APPLICATION_JSON));
        // The interface is closed after the answer is read; IOExceptions reach the caller.
        try (HttpInterface http = manager.getHttpInterface()) {
            return parse(id, HttpClientTools.fetchResponseAsJson(http, post));
        }
    }

    /// Opens the master playlist and the media under it. A failure
    /// after the master playlist itself was refused is reported as
    /// not available.
    static HlsReader open(ResourceLoader loader, String master, Function<List<HlsVariant>, HlsVariant> chooser, int cap) throws IOException, InterruptedException {
        // Set inside loader callbacks that may run on other threads, so an atomic flag is used.
        AtomicBoolean refused = new AtomicBoolean();
        ResourceLoader watching = request -> loader.load(request).thenApply(response -> {
            // Only the master address is watched, so a refused variant or segment does not set the
            // flag; every response is passed on unchanged.
            if (request.url().equals(master) && ! response.ok()) {
                refused.set(true);
            }
            return response;
        });
        ResourceRequest request = ResourceRequest.builder(master, ResourceRequest.Destination.VIDEO).build();
        try {
            // No master bytes are given here, unlike the channel case, so the master itself goes
            // through the watching loader.
            return HlsReader.open(watching, request, null, chooser, cap, 30_000L);
        } catch (IOException | RuntimeException e) {
            // Failures without a refused master, including refused variant playlists, are rethrown
            // unchanged.
            if (refused.get()) {
                throw new FriendlyException(NOT_AVAILABLE, FriendlyException.Severity.COMMON, e);
            }
            throw e;
        }
    }

    /// Track info for a video at its real length, under its twitch.tv
    /// link.
    static AudioTrackInfo info(Details vod) {
        String link = "https://www.twitch.tv/videos/" + vod.id();
        // Not a stream, since the length is known. Identifier and uri are the same canonical link,
        // which idOf accepts, so a decoded track is recognised as a video again.
        return new AudioTrackInfo(vod.title(), vod.author(), vod.lengthMillis(), link, false, link, null, null);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

}
