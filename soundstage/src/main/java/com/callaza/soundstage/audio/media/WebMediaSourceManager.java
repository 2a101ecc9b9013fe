/*
 * Extends the screened HTTP source so that direct media addresses load as WebMediaTrack, including
 * tracks decoded from storage. loadItem lets the base class load first. When measuring, it
 * replaces a streaming HLS track with one carrying the ended playlist's length. It also replaces a
 * run-played file of unknown length with one carrying the length probed through a loopback relay.
 * The Streaming hooks, the copy planner and the origin ask are fixed at construction; the public
 * constructors always use the default hooks and the server's planner.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.AudioSourceSettings;
import com.callaza.soundstage.core.ScreenedHttpSource;
import com.callaza.soundstage.core.video.HlsReader;
import com.callaza.soundstage.core.video.LoopbackRelay;
import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.ModuleMedia;
import com.callaza.soundstage.core.video.RangedReader;
import com.callaza.soundstage.core.video.RelaySource;
import com.callaza.soundstage.core.video.ScreenedTransport;
import com.callaza.soundstage.core.video.WebMediaFetch;
import com.callaza.soundstage.core.video.backend.CopyPlanner;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerDescriptor;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.http.HttpAudioTrack;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.calbevel.armaweave.embed.ResourceRequest;

import java.io.DataInput;
import java.io.IOException;
import java.net.URI;

/// Plays direct media addresses through the screened HTTP source,
/// measuring tracks of unknown length as they are loaded.
public final class WebMediaSourceManager extends ScreenedHttpSource {

    /// How module media is read from a relay. An interface so that a
    /// stand-in can replace it.
    interface Streaming {

        /// Reads module media from the relay.
        default ModuleMedia module(URI relay) throws IOException {
            // The relay source is closed once reading returns or throws, so each call opens and
            // closes its own read of the relay.
            try (RelaySource source = new RelaySource(relay)) {
                return ModuleMedia.read(source);
            }
        }

        /// Reads the other formats module runs handle from the relay.
        default ModuleMedia other(URI relay) throws IOException {
            try (RelaySource source = new RelaySource(relay)) {
                // ModuleRun.OTHERS sets which other formats are tried.
                return ModuleMedia.readOther(source, ModuleRun.OTHERS);
            }
        }

        /// A module run reading from the relay.
        default CopyRun moduleRun(URI relay, String name, int soundIndex, boolean picture) {
            // The run gets a supplier, not an open source, so it opens a new RelaySource on the
            // relay each time it calls it.
            return new ModuleRun(() -> new RelaySource(relay), soundIndex, picture, name);
        }

    }

    /**
     * Uses every default method; this one instance serves all constructors not given hooks.
     */
    private static final Streaming REAL = new Streaming() {
    };

    private final Streaming streaming;
    /// Plans the copy runs of the tracks this manager makes.
    private final CopyPlanner planner;
    /// The one origin given originAsk, or null for none.
    private final URI origin;
    /**
     * NONE whenever no origin is given.
     */
    private final RangedReader.Ask originAsk;

    public WebMediaSourceManager(boolean admitted, ScreenedTransport.Reach reach) {
        this(admitted, reach, REAL, ServerEncoders.PLANNER);
    }

    public WebMediaSourceManager(boolean admitted, ScreenedTransport.Reach reach, AudioSourceSettings settings) {
        this(admitted, reach, REAL, ServerEncoders.PLANNER, settings, null, RangedReader.Ask.NONE);
    }

    WebMediaSourceManager(boolean admitted, ScreenedTransport.Reach reach, CopyPlanner planner) {
        this(admitted, reach, REAL, planner);
    }

    WebMediaSourceManager(boolean admitted, ScreenedTransport.Reach reach, Streaming streaming, CopyPlanner planner) {
        this(admitted, reach, streaming, planner, null, null, RangedReader.Ask.NONE);
    }

    WebMediaSourceManager(boolean admitted, ScreenedTransport.Reach reach, URI origin, RangedReader.Ask ask) {
        this(admitted, reach, REAL, ServerEncoders.PLANNER, null, origin, ask);
    }

    private WebMediaSourceManager(boolean admitted, ScreenedTransport.Reach reach, Streaming streaming, CopyPlanner planner, AudioSourceSettings settings, URI origin, RangedReader.Ask ask) {
        super(admitted, reach, settings);
        this.streaming = streaming;
        this.planner = planner;
        this.origin = origin;
        originAsk = ask;
    }

    /// The origin's ask for addresses of that origin, and none for
    /// anything else.
    @Override
    public RangedReader.Ask ask(URI url) {
        // With an origin set, an address WebMediaFetch.sameOrigin matches gets originAsk and any
        // other address gets NONE; without an origin, every address gets NONE.
        return origin != null && WebMediaFetch.sameOrigin(origin, url) ? originAsk : RangedReader.Ask.NONE;
    }

    CopyPlanner planner() {
        return planner;
    }

    Streaming streaming() {
        return streaming;
    }

    /// A loopback relay over the address's ranged reader.
    LoopbackRelay relay(URI url, String name) throws IOException {
        // The relay receives reader::open rather than an open stream, so reads of the address
        // start only when the relay asks for them.
        RangedReader reader = reader(url);
        return LoopbackRelay.open(reader::open, name);
    }

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        // Public loads always measure; the package overload lets callers skip measuring.
        return loadItem(manager, reference, true);
    }

    /// Loads the item, measuring tracks of unknown length when asked
    /// to.
    AudioItem loadItem(AudioPlayerManager manager, AudioReference reference, boolean measure) {
        AudioItem item = super.loadItem(manager, reference);
        /// A streaming HLS address is asked how long it is once ended.
        if (measure && item instanceof WebMediaTrack track && track.isHls() && track.getInfo().isStream) {
            // Checked before the file case, so an HLS stream is never probed as a file.
            return measuredHls(track);
        }

        /// A file of unknown length played through runs is probed for
        /// its length.
        if (measure && item instanceof WebMediaTrack soundTrack && soundTrack.soundThroughRuns() && soundTrack.getInfo().length == Long.MAX_VALUE) {
            // Long.MAX_VALUE is the unknown-length marker this branch looks for.
            return measured(soundTrack);
        }
        // Everything else, and every item when measure is false, is returned as the base class
        // loaded it.
        return item;
    }

    /// The HLS track with the length of its ended playlist, or the
    /// track unchanged when no length can be measured.
    private AudioTrack measuredHls(WebMediaTrack track) {
        AudioTrackInfo info = track.getInfo();
        URI url = WebMediaTrack.fetchable(info.identifier);
        // When the identifier cannot be fetched, the track is kept as loaded.
        if (url == null) {
            return track;
        }
        long length;
        try {
            ResourceRequest request = ResourceRequest.builder(requestAddress(url), ResourceRequest.Destination.VIDEO).build();
            // Any failure, an interrupt, or a length of zero or less falls back to the unmeasured
            // track, so measuring an HLS address never fails the load.
            length = HlsReader.endedLengthMillis(hlsLoader(url), request);
        } catch (IOException | RuntimeException e) {
            return track;
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
            return track;
        }
        if (length <= 0) {
            return track;
        }
        // The track is no longer a stream; for example, an ended playlist measured at 5,400,000 ms
        // gives a 90-minute track.
        AudioTrackInfo ended = new AudioTrackInfo(info.title, info.author, length, info.identifier, false, info.uri, info.artworkUrl, info.isrc);
        // The container factory is reused, so the track decodes the same way under the new info.
        return new WebMediaTrack(ended, track.getContainerTrackFactory(), this);
    }

    /// The track with the length probed from the file. A file still
    /// of unknown length stays a stream unless the server gave its
    /// total size.
    private AudioTrack measured(WebMediaTrack track) {
        AudioTrackInfo info = track.getInfo();
        URI url = WebMediaTrack.fetchable(info.identifier);
        if (url == null) {
            // Unlike the HLS case, an unfetchable address fails the load here.
            throw new FriendlyException("That URL cannot be played.", FriendlyException.Severity.COMMON, null);
        }
        String name = "web media file from " + url.getHost();
        try {
            ModuleMedia read;
            WebMediaFetch.Validators seen;
            // The validators are read while the relay is still open, and the relay is closed
            // before probing.
            try (LoopbackRelay relay = relay(url, name)) {
                /// Module formats first, then the other formats.
                read = streaming.module(relay.url());
                // Null means no module format recognised the data, so the other formats are tried
                // on a new read.
                if (read == null) {
                    read = streaming.other(relay.url());
                }
                seen = relay.validators();
            }
            if (read == null) {
                throw new FriendlyException("This server can't play that type of file. An operator may need to allow the codec pack's download, or set an FFmpeg folder, on the Video and audio decoders page.", FriendlyException.Severity.COMMON, null);
            }
            MediaProbe media = read.probe();
            if (! media.hasVideo() && ! media.hasAudio()) {
                throw new FriendlyException("That file has no picture or sound to play.", FriendlyException.Severity.COMMON, null);
            }
            long length = media.durationMillis() == Long.MAX_VALUE ? Long.MAX_VALUE : media.durationMillis();
            // An unknown length stays a stream only when the server gave no total size; for
            // example, total 1048576 gives false, while no validators or a total of -1 gives true.
            boolean stream = length == Long.MAX_VALUE && (seen == null || seen.total() < 0);
            // A known duration replaces the unknown marker; for example, durationMillis 125000
            // yields a 125,000 ms track that is not a stream.
            AudioTrackInfo measured = new AudioTrackInfo(info.title, info.author, length, info.identifier, stream, info.uri, info.artworkUrl, info.isrc);
            return new WebMediaTrack(measured, track.getContainerTrackFactory(), this);
        } catch (IOException e) {
            // The FriendlyExceptions thrown above are runtime exceptions, so they pass through
            // this catch; only read errors are rewrapped.
            throw new FriendlyException("That video could not be read.", FriendlyException.Severity.COMMON, e);
        }
    }

    @Override
    protected AudioTrack createTrack(AudioTrackInfo trackInfo, MediaContainerDescriptor containerDescriptor) {
        // Every track the base class builds becomes a WebMediaTrack, which is what the instanceof
        // checks in loadItem rely on.
        return new WebMediaTrack(trackInfo, containerDescriptor, this);
    }

    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) throws IOException {
        // The base decode reads the stored container data, and the container factory of the HTTP
        // track it returns is reused.
        AudioTrack decoded = super.decodeTrack(trackInfo, input);

        /// Decoded HTTP tracks are played as web media tracks.
        return decoded instanceof HttpAudioTrack http ? new WebMediaTrack(trackInfo, http.getContainerTrackFactory(), this) : decoded;
    }

}
