// Stand-in for the youtube-source plugin's client interface (served by no registry).
package dev.lavalink.youtube.clients.skeleton;

import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;

import dev.lavalink.youtube.CannotBeLoaded;
import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.track.format.TrackFormats;

import java.io.IOException;
import java.net.URI;

public interface Client {

    /** Whether a video's player answer may say it plays. */
    enum PlayabilityStatus { OK, NON_EMBEDDABLE, RequiresLogin, PREMIERE_TRAILER }

    String getIdentifier();

    boolean supportsFormatLoading();

    boolean supportsOAuth();

    boolean requirePlayerScript();

    TrackFormats loadFormats(YoutubeAudioSourceManager source, HttpInterface httpInterface, String videoId)
            throws CannotBeLoaded, IOException;

    URI transformPlaybackUri(URI originalUri, URI resolvedPlaybackUri);
}
