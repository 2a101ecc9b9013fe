// Stand-in for the youtube-source plugin's OAuth handler (served by no registry). Google's sign-in
// service can't be reached from here: it keeps the refresh token it is given and every call to the
// service fails.
package dev.lavalink.youtube.http;

import java.io.IOException;

import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

public class YoutubeOauth2Handler {

    private String refreshToken = "";

    public void setRefreshToken(String refreshToken, boolean skipInitialization) {
        this.refreshToken = refreshToken == null ? "" : refreshToken;
    }

    public boolean hasAccessToken() {
        return false;
    }

    public void createNewAccessToken(String refreshToken) {
        throw unreachable();
    }

    public JsonBrowser fetchDeviceCode() throws IOException {
        throw unreachable();
    }

    public JsonBrowser fetchRefreshToken(String deviceCode) throws IOException {
        throw unreachable();
    }

    private static IllegalStateException unreachable() {
        return new IllegalStateException("Google's sign-in service can't be reached");
    }
}
