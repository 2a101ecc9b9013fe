/*
 * Adds playback of SoundCloud HLS streams whose MIME type starts with audio/mp4 on top of
 * lavaplayer's default SoundCloud format handler, which still gets every decision it can make.
 * Only when the default handler can read none of a track's formats does this class pick an AAC HLS
 * format and encode it as an identifier carrying the lookup URL. getM3uInfo later turns that
 * identifier into a segment decoder. When the decoder needs the initialisation segment it calls
 * initFor, which resolves the playback URL, fetches the playlist, follows its EXT-X-MAP URI and
 * parses the result, with both downloads size-capped.
 */
package com.callaza.soundstage.core;

import com.callaza.soundstage.core.video.Fmp4Init;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.DefaultSoundCloudFormatHandler;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudFormatHandler;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudHelper;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudM3uInfo;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudTrackFormat;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpClientTools;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SoundCloudFormats implements SoundCloudFormatHandler {

    /**
     * Marks identifiers this class builds itself; getM3uInfo checks for it to route the identifier
     * back to the AAC decoder instead of the default handler.
     */
    static final String AAC_PREFIX = "A:";

    static final int MAX_PLAYLIST_BYTES = 4 * 1024 * 1024;

    static final int MAX_INIT_BYTES = 1024 * 1024;

    /**
     * Any identifier from the default handler that starts with this is taken by standardReads to
     * mean the default handler cannot play that format.
     */
    private static final String UNKNOWN_PREFIX = "X:";

    /**
     * Captures the quoted URI attribute of the first #EXT-X-MAP line; MULTILINE lets ^ match at
     * each line start, and the lazy .*? skips any attributes listed before URI.
     */
    private static final Pattern MAP = Pattern.compile("^#EXT-X-MAP:.*?URI=\"([^\"]+)\"", Pattern.MULTILINE);

    /**
     * Case is ignored on the MIME type, so a value such as "AUDIO/MP4; codecs=..." also counts,
     * but the protocol must be exactly "hls".
     */
    static boolean isAac(SoundCloudTrackFormat format) {
        return "hls".equals(format.getProtocol())
                && format.getMimeType().toLowerCase(Locale.ROOT).startsWith("audio/mp4");
    }

    private final DefaultSoundCloudFormatHandler standard = new DefaultSoundCloudFormatHandler();

    private final Supplier<HttpInterface> http;

    public SoundCloudFormats(Supplier<HttpInterface> http) {
        this.http = http;
    }

    private boolean standardReads(SoundCloudTrackFormat format) {
        return !standard.buildFormatIdentifier(format).startsWith(UNKNOWN_PREFIX);
    }

    /**
     * If the default handler can read even one format, the whole list goes to it, so AAC is chosen
     * only when nothing else is playable; otherwise the first AAC format in list order wins, and
     * an empty list throws.
     */
    @Override
    public SoundCloudTrackFormat chooseBestFormat(List<SoundCloudTrackFormat> formats) {
        for (SoundCloudTrackFormat format : formats) {
            if (standardReads(format)) {
                return standard.chooseBestFormat(formats);
            }
        }
        for (SoundCloudTrackFormat format : formats) {
            if (isAac(format)) {
                return format;
            }
        }
        throw new RuntimeException("Did not detect any supported formats");
    }

    @Override
    public String buildFormatIdentifier(SoundCloudTrackFormat format) {
        // An AAC format that the default handler cannot read, with lookup URL U, gets the
        // identifier "A:U"; everything else keeps the default handler's identifier.
        if (!standardReads(format) && isAac(format)) {
            return AAC_PREFIX + format.getLookupUrl();
        }
        return standard.buildFormatIdentifier(format);
    }

    @Override
    public SoundCloudM3uInfo getM3uInfo(String identifier) {
        if (identifier.startsWith(AAC_PREFIX)) {
            String lookupUrl = identifier.substring(AAC_PREFIX.length());
            // The init supplier is lazy, so no HTTP happens here; each call of it performs fresh
            // requests through initFor.
            return new SoundCloudM3uInfo(lookupUrl,
                    segments -> new SoundCloudAacSegmentDecoder(segments, () -> initFor(lookupUrl)));
        }
        return standard.getM3uInfo(identifier);
    }

    @Override
    public String getMp3LookupUrl(String identifier) {
        return standard.getMp3LookupUrl(identifier);
    }

    /**
     * Runs the whole chain on one HTTP interface that is closed on return or failure: playback
     * URL, then playlist, then the init segment, and rejects an init segment with no audio track.
     */
    Fmp4Init initFor(String lookupUrl) throws IOException {
        try (HttpInterface httpInterface = http.get()) {
            String playbackUrl = SoundCloudHelper.loadPlaybackUrl(httpInterface, lookupUrl);
            if (playbackUrl == null) {
                throw new IOException("SoundCloud gave no playlist for this track");
            }

            String playlist;
            try (InputStream body = body(httpInterface, new HttpGet(playbackUrl))) {
                // one byte past the limit tells an oversized playlist apart from one exactly at it
                byte[] bytes = body.readNBytes(MAX_PLAYLIST_BYTES + 1);
                if (bytes.length > MAX_PLAYLIST_BYTES) {
                    throw new IOException("a playlist of over 4 MB");
                }
                playlist = new String(bytes, StandardCharsets.UTF_8);
            }

            // The map URI may be relative, so it is resolved against the playback URL the playlist
            // came from, not the lookup URL.
            String initUrl = initUrl(playbackUrl, playlist);
            if (initUrl == null) {
                throw new IOException("the playlist names no initialisation segment");
            }

            byte[] init;
            try (InputStream body = body(httpInterface, new HttpGet(initUrl))) {
                // Reads one byte past the cap, as with the playlist, so an oversized segment is
                // detected rather than silently truncated.
                init = body.readNBytes(MAX_INIT_BYTES + 1);
            }
            if (init.length > MAX_INIT_BYTES) {
                throw new IOException("an init segment of over a megabyte");
            }

            Fmp4Init parsed = Fmp4Init.parse(init);
            if (parsed.audio() == null) {
                throw new IOException("the init segment has no AAC");
            }
            return parsed;
        }
    }

    /**
     * Returns null when no map line exists; a relative URI such as "init.mp4" replaces the last
     * path segment of the playlist URL, and surrounding whitespace in the captured value is
     * stripped first.
     */
    static String initUrl(String playlistUrl, String playlist) {
        Matcher map = MAP.matcher(playlist);
        if (!map.find()) {
            return null;
        }
        return URI.create(playlistUrl).resolve(map.group(1).strip()).toString();
    }

    /**
     * On a non-success status the response is closed here before throwing; on success the caller
     * owns the returned stream and must close it to release the connection.
     */
    static InputStream body(HttpInterface http, HttpUriRequest request) throws IOException {
        CloseableHttpResponse response = http.execute(request);
        int status = response.getStatusLine().getStatusCode();
        if (!HttpClientTools.isSuccessWithContent(status)) {
            response.close();
            throw new IOException("init segment status " + status);
        }
        // closing the returned stream also releases the response
        return new FilterInputStream(response.getEntity().getContent()) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    response.close();
                }
            }
        };
    }
}
