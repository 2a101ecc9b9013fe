// Stand-in for the youtube-source plugin's source manager (served by no registry). YouTube's
// service can't be reached from here, so it finds nothing: every link falls through to the other
// sources, and a saved YouTube track fails when it plays.
package dev.lavalink.youtube;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpClientTools;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpConfigurable;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterfaceManager;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.lavalink.youtube.cipher.CipherManager;
import dev.lavalink.youtube.clients.skeleton.Client;
import dev.lavalink.youtube.http.YoutubeOauth2Handler;
import dev.lavalink.youtube.track.YoutubeAudioTrack;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

public class YoutubeAudioSourceManager implements AudioSourceManager, HttpConfigurable {

    private final Client[] clients;
    private final HttpInterfaceManager httpInterfaceManager = HttpClientTools.createDefaultThreadLocalManager();
    private final YoutubeOauth2Handler oauth2Handler = new YoutubeOauth2Handler();
    /**
     * Unlike the plugin, whose starting cipher manager fetches YouTube's player script, this stub
     * starts with one that cannot decipher anything.
     */
    private CipherManager cipherManager = new CipherManager.Unreachable();

    public YoutubeAudioSourceManager(boolean allowSearch, Client... clients) {
        // Ignores allowSearch, which in the plugin decides whether search queries are answered.
        this.clients = clients.clone();
    }

    @Override
    public String getSourceName() {
        return "youtube";
    }

    /** Finds nothing: the service is out of reach, so other sources get the link. */
    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        // Returns null for every reference in this stub, so lavaplayer tries its next source; the
        // plugin resolves YouTube links here.
        return null;
    }

    @Override
    public boolean isTrackEncodable(AudioTrack track) {
        return true;
    }

    @Override
    public void encodeTrack(AudioTrack track, DataOutput output) {
    }

    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) {
        return buildAudioTrack(trackInfo);
    }

    public YoutubeAudioTrack buildAudioTrack(AudioTrackInfo trackInfo) {
        return new YoutubeAudioTrack(trackInfo, this);
    }

    @Override
    public void shutdown() {
    }

    public Client[] getClients() {
        return clients.clone();
    }

    public HttpInterface getInterface() {
        return httpInterfaceManager.getInterface();
    }

    public HttpInterfaceManager getHttpInterfaceManager() {
        return httpInterfaceManager;
    }

    public CipherManager getCipherManager() {
        return cipherManager;
    }

    public void setCipherManager(CipherManager cipherManager) {
        this.cipherManager = cipherManager;
    }

    public void useOauth2(String refreshToken, boolean skipInitialization) {
        oauth2Handler.setRefreshToken(refreshToken, skipInitialization);
    }

    public YoutubeOauth2Handler getOauth2Handler() {
        return oauth2Handler;
    }

    @Override
    public void configureRequests(Function<RequestConfig, RequestConfig> configurator) {
        httpInterfaceManager.configureRequests(configurator);
    }

    @Override
    public void configureBuilder(Consumer<HttpClientBuilder> configurator) {
        httpInterfaceManager.configureBuilder(configurator);
    }
}
