// Stand-in for the youtube-source plugin's stream format (served by no registry): one stream a
// video's player answer offers.
package dev.lavalink.youtube.track.format;

import java.net.URI;

import org.apache.http.entity.ContentType;

public class StreamFormat {

    private final int itag;
    private final ContentType type;
    private final long bitrate;
    private final long contentLength;
    private final long audioChannels;
    private final URI url;
    private final boolean defaultAudioTrack;
    private final boolean drc;

    public StreamFormat(int itag, ContentType type, long bitrate, long contentLength, long audioChannels,
                        URI url, boolean defaultAudioTrack, boolean drc) {
        this.itag = itag;
        this.type = type;
        this.bitrate = bitrate;
        this.contentLength = contentLength;
        this.audioChannels = audioChannels;
        this.url = url;
        this.defaultAudioTrack = defaultAudioTrack;
        this.drc = drc;
    }

    public int getItag() { return itag; }
    public ContentType getType() { return type; }
    public long getBitrate() { return bitrate; }
    public long getContentLength() { return contentLength; }
    public long getAudioChannels() { return audioChannels; }
    public URI getUrl() { return url; }
    public boolean isDefaultAudioTrack() { return defaultAudioTrack; }
    public boolean isDrc() { return drc; }
}
