// Stand-in for the youtube-source plugin's format list (served by no registry).
package dev.lavalink.youtube.track.format;

import java.util.List;

public class TrackFormats {

    private final List<StreamFormat> formats;
    private final String playerScriptUrl;

    public TrackFormats(List<StreamFormat> formats, String playerScriptUrl) {
        this.formats = List.copyOf(formats);
        this.playerScriptUrl = playerScriptUrl;
    }

    public List<StreamFormat> getFormats() { return formats; }
    public String getPlayerScriptUrl() { return playerScriptUrl; }
}
