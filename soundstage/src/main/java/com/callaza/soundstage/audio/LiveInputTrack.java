/*
 * Plays a live input session as an endless lavaplayer track. process runs a loop that, for each 20
 * ms frame, polls the session's feed and stores any packet in a concurrent map keyed by that
 * frame's timecode. It then pushes a silent PCM frame through an audio pipeline, so the executor's
 * buffer fills at playback rate. Callers claim stored packets with takeForwarded, and a packet
 * nobody claims is dropped 64 frames later. The loop stops when the session ends or the feed goes
 * quiet, and the map is emptied both before and after each run.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.api.LiveEnd;
import com.callaza.soundstage.api.LiveFeed;
import com.sedmelluq.discord.lavaplayer.filter.AudioPipeline;
import com.sedmelluq.discord.lavaplayer.filter.AudioPipelineFactory;
import com.sedmelluq.discord.lavaplayer.filter.PcmFormat;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.BaseAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioFrameBuffer;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A live input session played as a lavaplayer track. Packets polled from the session's feed are kept
 * against a millisecond timecode counting from the track's first frame and can be taken with
 * {@link #takeForwarded(long)}, while silence is pushed through the pipeline to pace the track.
 */
public class LiveInputTrack extends BaseAudioTrack {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * Frames queued in the executor's buffer are full capacity minus remaining capacity. At 3 or
     * more queued (about 60 ms of audio), the loop sleeps instead of producing.
     */
    private static final int MAX_FRAMES_AHEAD = 3; // frames buffered ahead before the loop waits
    /**
     * With 20 ms frames this keeps a packet for 64 × 20 = 1280 ms of timecode.
     */
    private static final int FORWARD_RETAINED = 64; // frames a stored packet is kept before it expires
    private static final long FRAME_MILLIS = 20; // milliseconds of audio per frame

    private final LiveInputSession session;
    /**
     * Keys are multiples of FRAME_MILLIS. The map is concurrent because takeForwarded is public
     * and can run while the processing loop writes.
     */
    private final Map<Long, byte[]> forwarded = new ConcurrentHashMap<>();

    LiveInputTrack(LiveInputSession session, String title) {
        // The track is marked as a stream with the largest possible length, since a live session
        // has no known end. A null or blank title falls back to a fixed one.
        this(new AudioTrackInfo(title == null || title.isBlank() ? "Live audio" : title, session.sharerName(), Long.MAX_VALUE, "soundstage-live:" + session.id(), true, null, null, null), session);
    }

    LiveInputTrack(AudioTrackInfo info, LiveInputSession session) {
        super(info);
        this.session = session;
    }

    public LiveInputSession session() {
        return session;
    }

    /** The stored packet for a timecode, removed as it is taken. */
    public byte[] takeForwarded(long timecodeMs) {
        // Returns null if no packet was stored for that exact timecode, or if it was already taken
        // or expired. Only multiples of 20 can match.
        return forwarded.remove(timecodeMs);
    }

    @Override
    public void process(LocalAudioTrackExecutor executor) throws Exception {
        LiveFeed source = session.feed();
        source.rejoin();
        // One 20 ms frame of silent 48 kHz stereo PCM.
        short[] pcm = new short[1920];
        // Timecodes restart at zero on every run, so entries left from an earlier run must not
        // collide with the new keys.
        forwarded.clear();
        AudioPipeline pipeline = AudioPipelineFactory.create(executor.getProcessingContext(), new PcmFormat(2, 48_000));
        try {
            executor.executeProcessingLoop(() -> {
                AudioFrameBuffer buffer = executor.getAudioBuffer();
                long index = 0;
                while (!session.isEnded()) {
                    // Checked before the buffer test, so a quiet feed ends the session even while
                    // the loop would otherwise be waiting.
                    if (source.wentQuiet(System.nanoTime())) {
                        session.end(LiveEnd.WENT_QUIET);
                        break;
                    }
                    if (buffer.getFullCapacity() - buffer.getRemainingCapacity() >= MAX_FRAMES_AHEAD) {
                        Thread.sleep(10); // keep only a few frames buffered ahead
                        continue;
                    }

                    // The timecode counts frames produced, not wall-clock time: index 0 gives 0 ms
                    // and index 50 gives 1000 ms.
                    long timecodeMs = index * FRAME_MILLIS;
                    byte[] frame = source instanceof StampedFeed stampedFeed ? stampedFeed.poll(timecodeMs) : source.poll();
                    // Larger than the biggest valid Opus packet: drop it.
                    if (frame != null && frame.length > 1275) {
                        frame = null;
                    }
                    if (frame != null) {
                        forwarded.put(timecodeMs, frame);
                    }
                    // Expire the packet stored FORWARD_RETAINED frames ago if nobody took it.
                    forwarded.remove(timecodeMs - FORWARD_RETAINED * FRAME_MILLIS);
                    // Each silent frame passed through the pipeline fills the executor's buffer,
                    // and this is what paces the loop through the capacity check above.
                    pipeline.process(pcm, 0, pcm.length);
                    index++;
                }
            }, null);
        } catch (Exception failure) {
            // Only report a session that was still live; one that already ended fails quietly.
            if (!session.isEnded()) {
                LOGGER.warn("{} on receiver {} could not be played", session.describe(), session.pos().toShortString(), failure);
                session.end(LiveEnd.FAILED);
            }
            // Rethrown so the executor still sees the failure after the session has been ended.
            throw failure;
        } finally {
            // Runs on normal exit and on failure alike, so no stored packets outlive the run.
            pipeline.close();
            forwarded.clear();
        }
    }

    @Override
    protected AudioTrack makeShallowClone() {
        // The clone shares this track's info and session but starts with its own empty packet map.
        return new LiveInputTrack(this.trackInfo, this.session);
    }

}
