// Stand-in for the youtube-source plugin's cipher manager (served by no registry). Deciphering
// needs YouTube's player script, which can't be fetched from here.
package dev.lavalink.youtube.cipher;

import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;

import dev.lavalink.youtube.track.format.StreamFormat;

import java.io.IOException;
import java.net.URI;

public interface CipherManager {

    URI resolveFormatUrl(HttpInterface httpInterface, String playerScript, StreamFormat format) throws IOException;

    CachedPlayerScript getCachedPlayerScript(HttpInterface httpInterface);

    CachedPlayerScript getPlayerScript(HttpInterface httpInterface);

    String getTimestamp(HttpInterface httpInterface, String sourceUrl) throws IOException;

    /** A fetched player script and when it was fetched. */
    record CachedPlayerScript(String url, long timestamp) {
    }

    /** The manager a source starts with: the player script is out of reach. */
    final class Unreachable implements CipherManager {
        @Override
        public URI resolveFormatUrl(HttpInterface httpInterface, String playerScript, StreamFormat format) throws IOException {
            throw new IOException("YouTube's player script can't be reached");
        }

        @Override
        public CachedPlayerScript getCachedPlayerScript(HttpInterface httpInterface) {
            return null;
        }

        @Override
        public CachedPlayerScript getPlayerScript(HttpInterface httpInterface) {
            return null;
        }

        @Override
        public String getTimestamp(HttpInterface httpInterface, String sourceUrl) throws IOException {
            throw new IOException("YouTube's player script can't be reached");
        }
    }
}
