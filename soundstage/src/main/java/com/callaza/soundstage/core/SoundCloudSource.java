/*
 * A SoundCloud source manager that sends playback traffic through its own thread-local HTTP
 * interface manager. That manager's filter applies SoundCloud client-id handling only to requests
 * to soundcloud.com and its subdomains; every other host gets a fixed browser user agent instead.
 * create wires in a SoundCloudFormats whose HTTP supplier reaches back to the finished source.
 * Request, builder and shutdown calls are forwarded to both the superclass and the playback
 * manager so the two stay configured alike.
 */
package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.source.soundcloud.DefaultSoundCloudDataLoader;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.DefaultSoundCloudDataReader;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.DefaultSoundCloudPlaylistLoader;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudClientIdTracker;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudDataLoader;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudDataReader;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudHttpContextFilter;
import com.sedmelluq.discord.lavaplayer.tools.http.HttpContextFilter;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpClientTools;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterfaceManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.HttpClientBuilder;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

public final class SoundCloudSource extends SoundCloudAudioSourceManager {

    /**
     * Sent as the user-agent header on every playback request to a host outside soundcloud.com.
     */
    static final String USER_AGENT =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.100 Safari/537.36";

    /**
     * getHttpInterface hands out interfaces from this manager, so the formats handler's downloads
     * go through its filter rather than the superclass's.
     */
    private final HttpInterfaceManager playback = HttpClientTools.createDefaultThreadLocalManager();

    private SoundCloudSource(SoundCloudDataReader reader, SoundCloudDataLoader loader,
                             SoundCloudFormats formats) {
        super(true, reader, loader, formats,
                new DefaultSoundCloudPlaylistLoader(loader, reader, formats), false);
        // The client-id tracker is built on the same playback manager, so any requests it makes
        // also pass through this filter.
        playback.setHttpContextFilter(new ClientIdForApiOnly(
                new SoundCloudHttpContextFilter(new SoundCloudClientIdTracker(playback))));
    }

    /**
     * The AtomicReference breaks the cycle between source and formats handler; the supplier reads
     * it lazily, so invoking it before built.set runs would hit a null source.
     */
    public static SoundCloudSource create() {
        // the formats handler needs the source's HTTP interface, which exists only once the source is built
        AtomicReference<SoundCloudSource> built = new AtomicReference<>();
        SoundCloudDataReader reader = new DefaultSoundCloudDataReader();
        SoundCloudDataLoader loader = new DefaultSoundCloudDataLoader();
        SoundCloudSource source = new SoundCloudSource(reader, loader,
                new SoundCloudFormats(() -> built.get().getHttpInterface()));
        built.set(source);
        return source;
    }

    /**
     * A null host gives false; a dot is required before the suffix, so "notsoundcloud.com" does
     * not match while "api-v2.soundcloud.com" does.
     */
    static boolean needsClientId(String host) {
        if (host == null) {
            return false;
        }
        String name = host.toLowerCase(Locale.ROOT);
        return name.equals("soundcloud.com") || name.endsWith(".soundcloud.com");
    }

    @Override
    public HttpInterface getHttpInterface() {
        return playback.getInterface();
    }

    @Override
    public void configureRequests(Function<RequestConfig, RequestConfig> configurator) {
        // Both managers must receive the same configurator, or API requests and playback downloads
        // would use different timeouts and settings.
        super.configureRequests(configurator);
        playback.configureRequests(configurator);
    }

    @Override
    public void configureBuilder(Consumer<HttpClientBuilder> configurator) {
        super.configureBuilder(configurator);
        playback.configureBuilder(configurator);
    }

    @Override
    public void shutdown() {
        // The superclass shuts down first; a failure closing the playback manager is swallowed so
        // shutdown always returns normally.
        super.shutdown();
        try {
            playback.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Wraps the SoundCloud filter so its client-id logic touches only requests addressed to
     * SoundCloud hosts.
     */
    static final class ClientIdForApiOnly implements HttpContextFilter {
        private final HttpContextFilter soundCloud;

        ClientIdForApiOnly(HttpContextFilter soundCloud) {
            this.soundCloud = soundCloud;
        }

        @Override
        public void onContextOpen(HttpClientContext context) {
            soundCloud.onContextOpen(context);
        }

        @Override
        public void onContextClose(HttpClientContext context) {
            soundCloud.onContextClose(context);
        }

        @Override
        public void onRequest(HttpClientContext context, HttpUriRequest request, boolean isRepetition) {
            // Non-SoundCloud requests skip the wrapped filter entirely and only get the user-agent
            // header.
            if (needsClientId(request.getURI().getHost())) {
                soundCloud.onRequest(context, request, isRepetition);
            } else {
                request.setHeader("user-agent", USER_AGENT);
            }
        }

        @Override
        public boolean onRequestResponse(HttpClientContext context, HttpUriRequest request, HttpResponse response) {
            // For any other host this returns false without consulting the wrapped filter, so its
            // verdict on a response counts only for SoundCloud hosts.
            return needsClientId(request.getURI().getHost())
                    && soundCloud.onRequestResponse(context, request, response);
        }

        @Override
        public boolean onRequestException(HttpClientContext context, HttpUriRequest request, Throwable error) {
            // Unlike the other request hooks, exceptions go to the wrapped filter for every host.
            return soundCloud.onRequestException(context, request, error);
        }
    }
}
