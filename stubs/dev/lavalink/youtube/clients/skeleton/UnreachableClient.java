// Stand-in base of the youtube-source plugin's clients (served by no registry): YouTube's service
// can't be reached from here, so no client loads a video.
package dev.lavalink.youtube.clients.skeleton;

import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import dev.lavalink.youtube.CannotBeLoaded;
import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.track.format.TrackFormats;

import java.io.IOException;
import java.net.URI;
import java.util.List;

public abstract class UnreachableClient implements Client {

    @Override
    public String getIdentifier() {
        return getClass().getSimpleName().toUpperCase();
    }

    @Override
    public boolean supportsFormatLoading() {
        return true;
    }

    @Override
    public boolean supportsOAuth() {
        return false;
    }

    @Override
    public boolean requirePlayerScript() {
        return false;
    }

    @Override
    public TrackFormats loadFormats(YoutubeAudioSourceManager source, HttpInterface httpInterface, String videoId)
            throws CannotBeLoaded, IOException {
        JsonBrowser info = loadTrackInfoFromInnertube(source, httpInterface, videoId, null, true);
        throw new CannotBeLoaded("video " + videoId + " has no formats" + (info == null ? "" : " here"));
    }

    @Override
    public URI transformPlaybackUri(URI originalUri, URI resolvedPlaybackUri) {
        return resolvedPlaybackUri;
    }

    protected JsonBrowser loadTrackInfoFromInnertube(YoutubeAudioSourceManager source, HttpInterface httpInterface,
                                                     String videoId, PlayabilityStatus status,
                                                     boolean validatePlayabilityStatus) throws CannotBeLoaded, IOException {
        // Throws on every call in this stub, unlike the plugin's clients, which query YouTube's
        // Innertube player endpoint, so loadFormats always ends with this IOException.
        throw new IOException("YouTube can't be reached");
    }

    protected List<AudioTrack> extractSearchResults(YoutubeAudioSourceManager source, JsonBrowser json) {
        return List.of();
    }
}
