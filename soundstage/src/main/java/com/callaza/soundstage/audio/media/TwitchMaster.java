/*
 * Captures the raw lines of a channel's master playlist by reusing the Lavaplayer Twitch segment
 * provider. fetch builds a one-use instance and runs the base fetch with a borrowed HTTP
 * interface. The overridden parse hook stores the lines it is given while still returning the base
 * result. Those lines are joined again with newlines as UTF-8 bytes.
 */
package com.callaza.soundstage.audio.media;

import com.sedmelluq.discord.lavaplayer.source.stream.M3uStreamSegmentUrlProvider;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamSegmentUrlProvider;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/// Fetches a Twitch channel's master playlist through the base class
/// and keeps the lines it listed, so they can be handed on.
final class TwitchMaster extends TwitchStreamSegmentUrlProvider {

    /**
     * Null until the base class hands over the playlist lines; each fetch uses its own instance,
     * so the lines of different channels never mix.
     */
    private String[] lines;

    private TwitchMaster(String channel, TwitchStreamAudioSourceManager manager) {
        super(channel, manager);
    }

    @Override
    protected List<M3uStreamSegmentUrlProvider.ChannelStreamInfo> loadChannelStreamsList(String[] lines) {
        this.lines = lines;
        // The base result is still returned, so the base fetch carries on as it would without the
        // override.
        return super.loadChannelStreamsList(lines);
    }

    /// The master playlist for a channel, its lines as Twitch listed
    /// them joined again.
    static byte[] fetch(TwitchStreamAudioSourceManager manager, String channel) throws IOException {
        TwitchMaster master = new TwitchMaster(channel, manager);
        // The interface is closed whether the fetch returns or throws; an IOException from the
        // fetch reaches the caller.
        try (HttpInterface http = manager.getHttpInterface()) {
            master.fetchSegmentPlaylistUrl(http);
        }
        // Null means the base fetch never reached the playlist parse, so nothing was captured.
        if (master.lines == null) {
            throw new IOException("Twitch listed no stream for " + channel);
        }
        return String.join("\n", master.lines).getBytes(StandardCharsets.UTF_8);
    }

    /// The usher address of a channel's master playlist.
    static String address(String channel) {
        return "https://usher.ttvnw.net/api/channel/hls/" + channel + ".m3u8";
    }

}
