/*
 * Stores text subtitle cues per receiver in a least-recently-used cache bounded by total cue
 * bytes, and answers caption queries for a track position. handle applies each packet to the
 * receiver's ReceiverCues and trims the cache. It also passes resets on to ClientSubtitlePictures,
 * so text and picture cues move to the same generation. Every lookup reads the same cache with the
 * current time, and clear empties pictures, cues and the arrival log together.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.core.video.ReceiverCues;
import com.callaza.soundstage.core.video.RecentlyUsed;
import com.callaza.soundstage.network.SubtitlePacket;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Client-side subtitle cues, replicated from the server per receiver and resolved against
 * the track position when asked.
 */
public final class ClientSubtitles {
	/** Cue bytes retained across all receivers. */
	static final long ALL_BYTES = 32L << 20;

	private ClientSubtitles() {
	}

	/**
	 * Receivers whose arrival has already been logged. The eviction callback removes a position,
	 * so a receiver that comes back is logged again.
	 */
	private static final Set<BlockPos> announced = new HashSet<>();

	/** Cues per receiver, evicted least recently used beyond {@link #ALL_BYTES}. */
	private static final RecentlyUsed<BlockPos, ReceiverCues> receivers =
			new RecentlyUsed<>(ALL_BYTES, ReceiverCues::bytes, (pos, cues) -> announced.remove(pos));

	public static void handle(SubtitlePacket packet) {
		long now = System.nanoTime();
		// The entry is created on first use, then updated in place with the packet's generation,
		// reset flag and cues.
		receivers.use(packet.receiverPos, pos -> new ReceiverCues(), now).apply(packet.generation, packet.reset, packet.cues);
		// Trimming right after each update keeps the byte budget enforced packet by packet.
		receivers.trim(now, 0);
		// A reset also resets the receiver's picture cues.
		if (packet.reset) {
			ClientSubtitlePictures.reset(packet.receiverPos, packet.generation);
		}
		// Log the first cues arriving for each receiver once.
		if (!packet.reset && !packet.cues.isEmpty() && announced.add(packet.receiverPos)) {
			LoggerFactory.getLogger("Soundstage").info("Soundstage: subtitles arriving for receiver {} ({} cues).",
					packet.receiverPos.toShortString(), packet.cues.size());
		}
	}

	/** The caption showing at this moment. */
	public static @Nullable String activeText(BlockPos receiverPos, long trackMillis) {
		// Null both when the receiver never had cues and when its cues were evicted.
		ReceiverCues cues = receivers.get(receiverPos, System.nanoTime());
		return cues == null ? null : cues.activeText(trackMillis);
	}

	/** When this receiver's current caption began. */
	public static @Nullable Long startAt(BlockPos receiverPos, long trackMillis) {
		ReceiverCues cues = receivers.get(receiverPos, System.nanoTime());
		return cues == null ? null : cues.startAt(trackMillis);
	}

	/** When this receiver's current caption ends. */
	public static @Nullable Long endAt(BlockPos receiverPos, long trackMillis) {
		ReceiverCues cues = receivers.get(receiverPos, System.nanoTime());
		return cues == null ? null : cues.endAt(trackMillis);
	}

	/** The generation this receiver's captions came from, or null before any. */
	public static @Nullable Integer generation(BlockPos receiverPos) {
		ReceiverCues cues = receivers.get(receiverPos, System.nanoTime());
		return cues == null ? null : cues.generation();
	}

	public static void clear() {
		ClientSubtitlePictures.clear();
		receivers.clear();
		// Let arrivals be logged again afterwards.
		announced.clear();
	}
}
