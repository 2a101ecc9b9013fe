/*
 * Plays SoundCloud AAC HLS audio by converting the fMP4 init segment and the supplied segments to
 * MPEG-TS, reading the elementary stream's PES packets and decoding ADTS frames from them. The
 * init segment is loaded at most once, either in prepareStream or when playStream first needs it,
 * and is reused afterwards. The converted stream persists across playStream calls until
 * resetStream or close drops it; the next playStream then pulls fresh segments from the supplier.
 */
package com.callaza.soundstage.core;

import com.callaza.soundstage.core.video.Fmp4Init;
import com.callaza.soundstage.core.video.Fmp4ToTs;
import com.sedmelluq.discord.lavaplayer.container.adts.AdtsStreamProvider;
import com.sedmelluq.discord.lavaplayer.container.mpegts.MpegTsElementaryInputStream;
import com.sedmelluq.discord.lavaplayer.container.mpegts.PesPacketInputStream;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudSegmentDecoder;
import com.sedmelluq.discord.lavaplayer.tools.io.SeekableInputStream;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioProcessingContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Supplier;

/**
 * Decodes a SoundCloud AAC (mp4a) HLS stream: the fMP4 init segment and the
 * segments are converted to MPEG-TS, the elementary stream is taken from it,
 * and its ADTS frames are decoded.
 */
public final class SoundCloudAacSegmentDecoder implements SoundCloudSegmentDecoder {

    /** Loads the clip's init segment; called once, when it is first needed. */
    public interface InitSource {
        Fmp4Init load() throws IOException;
    }

    private final Supplier<SeekableInputStream> segments;
    private final InitSource initSource;

    /**
     * Loaded at most once and never cleared, so resets reuse the same init segment.
     */
    private Fmp4Init init;
    private InputStream stream;

    public SoundCloudAacSegmentDecoder(Supplier<SeekableInputStream> segments, InitSource initSource) {
        this.segments = segments;
        this.initSource = initSource;
    }

    @Override
    public void prepareStream(boolean beginning) throws IOException {
        // The beginning flag is not used; preparing only makes sure the init segment is loaded.
        if (init == null) {
            init = initSource.load();
        }
    }

    @Override
    public void resetStream() throws IOException {
        if (stream != null) {
            InputStream closing = stream;
            // The field is cleared before closing, so even if close throws, the next playStream
            // builds a new stream.
            stream = null;
            closing.close();
        }
    }

    @Override
    public void playStream(AudioProcessingContext context, long startPosition, long desiredPosition) throws InterruptedException, IOException {
        if (init == null) {
            // This covers a playStream call that was not preceded by prepareStream.
            init = initSource.load();
        }

        if (stream == null) {
            // The supplier is called each time a new stream is built, which is on the first play
            // and after every reset.
            InputStream ts = new Fmp4ToTs().convert(init, segments.get());
            stream = new PesPacketInputStream(new MpegTsElementaryInputStream(ts, 15));
        }

        AdtsStreamProvider provider = new AdtsStreamProvider(stream, context);
        try {
            // The provider is given the desired position and the start position, from which it
            // works out the initial seek into the stream.
            provider.setInitialSeek(desiredPosition, startPosition);
            provider.provideFrames();
        } finally {
            provider.close();
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the decoder only drops the current stream; the init segment stays loaded.
        resetStream();
    }
}
