/*
 * Resolves HTTP references into tracks for the audio player, with every byte read through a
 * screened transport rather than the library's own HTTP interface. loadItem calls probe; probe
 * either builds a track from a known container or calls detect. detect opens a RangedReader on the
 * address and runs the library's container detection over a stream held to a byte and time bound.
 * With settings, redirects are not followed. They come back as references, are checked by listed
 * against the settings' URL rules, and are wrapped as AdmittedReference when this is the admitted
 * source. The container registry swaps in its own M3U probe, whose HLS descriptors are recognised
 * by isHls and played elsewhere.
 */
package com.callaza.soundstage.core;

import com.callaza.soundstage.core.video.HttpTransport;
import com.callaza.soundstage.core.video.JudgedLinks;
import com.callaza.soundstage.core.video.RangedReader;
import com.callaza.soundstage.core.video.RangedStream;
import com.callaza.soundstage.core.video.ReadBound;
import com.callaza.soundstage.core.video.ScreenedTransport;
import com.callaza.soundstage.core.video.SilentVideoProbe;
import com.callaza.soundstage.core.video.WebMediaFetch;
import com.callaza.soundstage.core.video.WebMediaLoader;
import com.sedmelluq.discord.lavaplayer.container.MediaContainer;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerDescriptor;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerDetection;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerDetectionResult;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerHints;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerProbe;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerRegistry;
import com.sedmelluq.discord.lavaplayer.container.playlists.M3uPlaylistContainerProbe;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.http.HttpAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.tools.io.SeekableInputStream;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.info.AudioTrackInfoBuilder;
import com.sedmelluq.discord.lavaplayer.track.info.AudioTrackInfoProvider;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * An HTTP source that reads every byte through a screened transport. When
 * settings are given, a redirect is not followed but surfaced as a reference,
 * which is checked against the settings before it is returned.
 */
public class ScreenedHttpSource extends HttpAudioSourceManager {
    /** The source name of the source that only answers admitted references. */
    public static final String ADMITTED_SOURCE_NAME = "soundstage-http-admitted";

    /** A cap on how much the container detection may read. */
    static final long DETECT_BYTES = 2L * 1024 * 1024;

    /**
     * The time half of the bound on the detection read, paired with DETECT_BYTES in the ReadBound
     * that Bounded checks before every read.
     */
    static final Duration DETECT_TIME = Duration.ofSeconds(10);

    /**
     * When true, only AdmittedReference inputs are answered, the source name changes, and
     * redirects are handed back wrapped as AdmittedReference.
     */
    private final boolean admitted;
    private final HttpTransport transport;
    /**
     * Built with the second flag set, unlike transport; only hlsLoader reads through it.
     */
    private final HttpTransport hlsTransport;
    private final AudioSourceSettings settings;
    private final Predicate<URI> links;

    /**
     * @param admitted whether this source only answers {@link AdmittedReference}s.
     * @param reach the reach settings for the screened transports.
     * @param settings the settings that decide which hops and URLs are allowed, or null.
     */
    public ScreenedHttpSource(boolean admitted, ScreenedTransport.Reach reach, AudioSourceSettings settings) {
        super(ScreenedHttpSource.registry());
        this.admitted = admitted;
        this.settings = settings;
        // Without settings, the reader's screened-only predicate decides which hops are allowed;
        // with settings, each hop is put to AudioSourceRegistry.hopAllowed with those settings.
        this.links = settings == null ? RangedReader.SCREENED_ONLY : link -> AudioSourceRegistry.hopAllowed(settings, link);
        this.transport = ScreenedTransport.of(reach, false);
        this.hlsTransport = ScreenedTransport.of(reach, true);
    }

    @Override
    public HttpInterface getHttpInterface() {
        // Any library path that asks for a plain HTTP interface fails here, so reads can only go
        // through transport, reader and hlsLoader.
        throw new UnsupportedOperationException("a web source reads through its screened transport");
    }

    public HttpTransport transport() { return transport; }

    /** What to send with the request for this address; none by default. */
    public RangedReader.Ask ask(URI address) { return RangedReader.Ask.NONE; }

    /** Whether following an address this source named is allowed. */
    public Predicate<URI> links() { return links; }

    /** A reader for this address through the screened transport. */
    public RangedReader reader(URI address) {
        // The request extras come from ask, which subclasses may override, and the hop predicate
        // is the judged one.
        return new RangedReader(transport, address, ask(address), judged());
    }

    /**
     * A loader for an HLS stream through the HLS transport. Credentials carried
     * by the stream's address are sent only to the stream's origin.
     */
    public WebMediaLoader hlsLoader(URI stream) {
        // An address that does not parse, or that carries no credentials, gets a loader that adds
        // no headers.
        Link link = stream == null ? null : Link.parse(stream.toString());
        String authorization = link == null ? null : link.authorization();
        if (authorization == null) return new WebMediaLoader(hlsTransport, this::ask, judged());

        // For example, a stream whose address carries credentials sends them as this header on its
        // own playlist and segments, but not on a key fetched from another host.
        Map<String, String> headers = Map.of("Authorization", authorization);
        return new WebMediaLoader(hlsTransport, address -> {
            RangedReader.Ask own = ask(address);
            Link other = Link.parse(address.toString());
            // A key, an init segment or a nested playlist may sit on another origin;
            // the credentials go only to the stream's own.
            return link.sameOrigin(other) ? own.with(headers) : own;
        }, judged());
    }

    /** The address a request for this URI is sent to. */
    public static String requestAddress(URI address) {
        Link link = address == null ? null : Link.parse(address.toString());
        // If the address does not parse, its plain text is used instead; String.valueOf makes a
        // null address come out as "null" rather than throwing.
        return link == null ? String.valueOf(address) : link.judged();
    }

    /** The links, judged against the settings' link policy when there are settings. */
    private Predicate<URI> judged() {
        // Without settings there is no link policy, so the bare predicate is used.
        return settings == null ? links : new JudgedLinks(links, settings::linkPolicy);
    }

    /** Whether a descriptor is one of this source's HLS streams. */
    public static boolean isHls(MediaContainerDescriptor container) {
        // Only descriptors produced by ScreenedM3uProbe with one of its two HLS parameters count.
        // Their probe refuses to build a track, so callers use this test to send them to another
        // player.
        return container != null
                && container.probe instanceof ScreenedM3uProbe
                && (ScreenedM3uProbe.HLS_INNER.equals(container.parameters)
                || ScreenedM3uProbe.HLS_OUTER.equals(container.parameters));
    }

    @Override
    public String getSourceName() {
        return admitted ? ADMITTED_SOURCE_NAME : super.getSourceName();
    }

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        // An admitted source answers only references that were admitted.
        if (admitted && !(reference instanceof AdmittedReference)) return null;

        // The result is null, a track, or an AudioReference when detection found a redirect.
        AudioItem item = probe(reference);
        if (item instanceof AudioReference referral) {
            // A redirect must lead somewhere the settings allow.
            listed(referral);
            // Wrapping the redirect lets this admitted source answer it again on the next load.
            if (admitted) return AdmittedReference.of(referral);
        }
        return item;
    }

    /** Rejects a redirect to a URL the settings do not allow. */
    private void listed(AudioReference referral) {
        // Without settings, or without a target, there is nothing to check and the redirect
        // passes.
        if (settings == null || referral.identifier == null) return;
        if (!settings.urlAllowed(referral.identifier)) {
            throw new FriendlyException("That URL is not permitted on this server.",
                    FriendlyException.Severity.COMMON, null);
        }
    }

    /** Builds the track for an HTTP reference, detecting its container if it is not known yet. */
    private AudioItem probe(AudioReference reference) {
        // A null here means the reference is not one this source handles.
        AudioReference http = getAsHttpReference(reference);
        if (http == null) return null;

        if (http.containerDescriptor != null) {
            // The container is already known: build the track directly.
            return createTrack(AudioTrackInfoBuilder.create(reference, null).build(), http.containerDescriptor);
        }
        // detect gives null for a 404, and otherwise a detection result or a redirect that
        // handleLoadResult turns into an item.
        return handleLoadResult(detect(http));
    }

    /**
     * Opens the address and detects its container from a bounded read. A redirect
     * is returned as a reference, and a 404 as no result.
     */
    private MediaContainerDetectionResult detect(AudioReference reference) {
        // A null parse means the identifier is not a usable URL, so the load fails with a
        // user-facing message.
        Link link = Link.parse(reference.identifier);
        if (link == null) throw new FriendlyException("Not a valid URL.", FriendlyException.Severity.COMMON, null);

        URI url = URI.create(link.address());
        // With settings, redirects are not followed here but surfaced as references.
        RangedReader reader = settings == null ? reader(url) : reader(url).unfollowed();
        // The stream is closed on every path, including the early returns for a redirect and a
        // 404.
        try (RangedStream stream = reader.stream()) {
            try {
                stream.open();
            } catch (WebMediaFetch.Moved moved) {
                // The redirect's location becomes a new reference with no container, so loading it
                // runs detection again, and it passes through listed first.
                return MediaContainerDetectionResult.refer(null, new AudioReference(moved.location().toString(), null));
            } catch (WebMediaFetch.Status refused) {
                if (refused.status() == 404) return null; // no match
                throw new FriendlyException("That URL is not playable.", FriendlyException.Severity.COMMON,
                        new IllegalStateException("Status code " + refused.status()));
            }

            // The response's Content-Type is passed to detection as a hint.
            MediaContainerHints hints = MediaContainerHints.from(stream.header("Content-Type"), null);
            // Detection sees at most DETECT_BYTES (2 MiB) and DETECT_TIME (10 s) of reading.
            SeekableInputStream bounded = new Bounded(stream, new ReadBound(DETECT_BYTES, DETECT_TIME));
            return new MediaContainerDetection(containerRegistry, reference, bounded, hints).detectContainer();
        } catch (IOException e) {
            // A failed open or read during detection surfaces as a suspicious FriendlyException
            // that keeps the cause.
            throw new FriendlyException("Connecting to the URL failed.", FriendlyException.Severity.SUSPICIOUS, e);
        }
    }

    /**
     * The default containers, with the M3U probe replaced by {@link ScreenedM3uProbe}
     * and the containers listed by {@link SilentVideoProbe} wrapped in one.
     */
    private static MediaContainerRegistry registry() {
        // Probes keep the order of MediaContainer.asList, so detection tries containers in the
        // library's order, with only the replaced entries changed.
        List<MediaContainerProbe> probes = new ArrayList<>();
        for (MediaContainerProbe probe : MediaContainer.asList()) {
            if (probe instanceof M3uPlaylistContainerProbe) {
                probes.add(new ScreenedM3uProbe());
            } else if (SilentVideoProbe.CONTAINERS.contains(probe.getName())) {
                probes.add(new SilentVideoProbe(probe));
            } else {
                probes.add(probe);
            }
        }
        return new MediaContainerRegistry(probes);
    }

    /** The library's M3U probe, except that it never builds a track itself. */
    static final class ScreenedM3uProbe extends M3uPlaylistContainerProbe {
        static final String HLS_OUTER = "hls-outer";
        static final String HLS_INNER = "hls-inner";

        @Override
        public AudioTrack createTrack(String parameters, AudioTrackInfo trackInfo, SeekableInputStream inputStream) {
            // Parameters other than the two HLS markers are rejected as unsupported; the two
            // markers reach the next throw, so this probe never returns a track.
            if (!HLS_INNER.equals(parameters) && !HLS_OUTER.equals(parameters)) {
                throw new IllegalArgumentException("Unsupported parameters: " + parameters);
            }

            throw new IllegalStateException("an HLS playlist plays through the server's media reader");
        }
    }

    /** The detection read, held to a byte and time bound. */
    private static final class Bounded extends SeekableInputStream {
        /**
         * Every call is delegated to this stream; the bound only gates reads, skips and hard
         * seeks.
         */
        private final SeekableInputStream inner;
        private final ReadBound bound;

        Bounded(SeekableInputStream inner, ReadBound bound) {
            // Length and maximum skip distance are taken from the wrapped stream so that seeks
            // behave as they would on it.
            super(inner.getContentLength(), inner.getMaxSkipDistance());
            this.inner = inner;
            this.bound = bound;
        }

        @Override
        public int read() throws IOException {
            // The check runs before reading, so a spent byte or time budget stops the next read.
            bound.check();
            int next = inner.read();
            // Only an actual byte is counted; end of stream (-1) adds nothing.
            if (next >= 0) bound.took(1);
            return next;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            bound.check();
            // allowance may shrink the requested length so that one read cannot go past the byte
            // budget; only bytes actually read are then counted.
            int read = inner.read(buffer, offset, bound.allowance(length));
            if (read > 0) bound.took(read);
            return read;
        }

        @Override
        public long skip(long skip) throws IOException {
            bound.check();
            // The bound is checked here, but skipped bytes are not passed to took.
            return inner.skip(skip);
        }

        @Override
        public int available() throws IOException {
            return inner.available();
        }

        @Override
        public long getContentLength() {
            return inner.getContentLength();
        }

        @Override
        public long getPosition() {
            return inner.getPosition();
        }

        @Override
        protected void seekHard(long position) throws IOException {
            bound.check();
            // A hard seek is routed to the wrapped stream's own seek after the bound check.
            inner.seek(position);
        }

        @Override
        public boolean canSeekHard() {
            return inner.canSeekHard();
        }

        @Override
        public List<AudioTrackInfoProvider> getTrackInfoProviders() {
            return inner.getTrackInfoProviders();
        }
    }

}
