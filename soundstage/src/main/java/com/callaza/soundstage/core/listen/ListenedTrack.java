/*
 * A lavaplayer track for a station that keeps the player busy with silence: process pushes 20 ms
 * silent frames through a 48 kHz stereo pipeline while keeping only a few buffered. It remembers
 * the station key and the ListenedSourceManager that built it, so clones and encoding route back
 * to that source.
 */
package com.callaza.soundstage.core.listen;

import com.sedmelluq.discord.lavaplayer.filter.AudioPipelineFactory;
import com.sedmelluq.discord.lavaplayer.filter.PcmFormat;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.BaseAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

/**
 * A listened-audio track with no data of its own: it plays silence endlessly while the real
 * stream is delivered elsewhere. Carries the {@code key} of the station it stands for.
 */
public final class ListenedTrack extends BaseAudioTrack {

	/** How many frames may be buffered ahead before the loop waits. */
	private static final int FRAMES_AHEAD = 6;

	private final String key;
	private final ListenedSourceManager source;

	ListenedTrack(AudioTrackInfo info, String key, ListenedSourceManager source) {
		super(info);
		this.key = key;
		this.source = source;
	}

	/** The key of the station this track plays. */
	public String key() {
		return key;
	}

	/** Feeds silence into the pipeline for as long as the track plays, staying a few frames ahead. */
	@Override
	public void process(LocalAudioTrackExecutor executor) throws Exception {
		short[] silence = new short[1920]; // 20 ms of stereo silence at 48 kHz
		var pipeline = AudioPipelineFactory.create(executor.getProcessingContext(),
				new PcmFormat(2, 48_000));
		try {
			executor.executeProcessingLoop(() -> {
				var buffer = executor.getAudioBuffer();
				// The loop has no exit of its own; it ends only when something inside throws, such
				// as the sleep on interruption, after which the finally closes the pipeline.
				while (true) {
					// Example: with six or more frames queued the loop sleeps 20 ms, one frame's
					// worth, before checking again; below six it pushes another silent frame.
					int queued = buffer.getFullCapacity() - buffer.getRemainingCapacity();
					if (queued >= FRAMES_AHEAD) {
						Thread.sleep(20);
						continue;
					}
					pipeline.process(silence, 0, silence.length);
				}
			}, null);
		} finally {
			pipeline.close();
		}
	}

	@Override
	public AudioSourceManager getSourceManager() {
		return source;
	}

	@Override
	protected AudioTrack makeShallowClone() {
		// A clone keeps the key and source, so it still names the same station.
		return new ListenedTrack(trackInfo, key, source);
	}
}
