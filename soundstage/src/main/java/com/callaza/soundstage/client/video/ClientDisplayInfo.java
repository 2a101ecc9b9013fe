/*
 * Keeps the client's latest display metadata and playback state for each receiver. Two server
 * packets fill it, and render code reads it through get and play. Display info carries a
 * generation: a packet whose generation is no higher than the stored one is ignored, and a clear
 * packet drops both the display and the play entry for that position. Play state has no
 * generation, so the newest packet always replaces the old one. Both maps are static and shared,
 * and clear empties them together.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.PlayState;
import com.callaza.soundstage.core.hive365.HivePictures;
import com.callaza.soundstage.core.hive365.StationNowPlaying;
import com.callaza.soundstage.core.video.NoPictureReason;
import com.callaza.soundstage.hive365.client.StationScreenPage;
import com.callaza.soundstage.hive365.client.StationVotes;
import com.callaza.soundstage.network.DisplayInfoS2CPacket;
import com.callaza.soundstage.network.PlayStateS2CPacket;

import dev.calbevel.armalib.ui.ArtworkCache;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public final class ClientDisplayInfo {
	private ClientDisplayInfo() {
	}

	/**
	 * Display metadata for a receiver. For a station the played position is not stored; it
	 * is computed from the elapsed time at render via {@link #stationPosition(long)}.
	 */
	public record Info(int generation, String title, String author, @Nullable String artworkUrl,
			long durationMillis, boolean stream, boolean pictureExpected, NoPictureReason reason,
			long receivedNanos, @Nullable StationNowPlaying station) {
		/**
		 * The station position (ms) now: the elapsed time at packet arrival plus the
		 * client nanotime delta since then, clamped to the duration when one is known.
		 */
		public long stationPosition(long nowNanos) {
			if (station == null) {
				return 0L;
			}
			// Math.max ignores a negative nanotime delta. Example: elapsedMillis 30000 plus 2.5 s
			// since arrival gives 32500; with a 31000 ms duration the clamp returns 31000.
			long at =
					station.elapsedMillis() + Math.max(0L, nowNanos - receivedNanos) / 1_000_000L;
			return station.durationMillis() > 0L ? Math.min(at, station.durationMillis()) : at;
		}

		/**
		 * The artwork URL sent with the display info, or null.
		 */
		public @Nullable String artworkUrl() {
			return artworkUrl;
		}

		/**
		 * The station's live state, or null for anything but a station.
		 */
		public @Nullable StationNowPlaying station() {
			return station;
		}
	}

	/**
	 * Keyed by receiver position. An entry stays until a clear packet arrives for that position or
	 * clear() runs.
	 */
	private static final Map<BlockPos, Info> receivers = new HashMap<>();

	public static void handle(DisplayInfoS2CPacket packet) {
		if (packet.clear) {
			receivers.remove(packet.receiverPos);
			plays.remove(packet.receiverPos);
			return;
		}
		// A station hands over its vote server before the generation check, so it
		// is taken whether or not the packet is newer than what is on screen.
		if (packet.station != null) {
			StationVotes.voteServer(packet.voteServer);
		}
		Info existing = receivers.get(packet.receiverPos);
		// Equal generations are ignored too, so a repeated packet never rewrites receivedNanos and
		// never restarts the station clock.
		if (existing != null && existing.generation() >= packet.generation) {
			return;
		}
		// receivedNanos is stamped here on arrival, and stationPosition counts from it.
		receivers.put(packet.receiverPos,
				new Info(packet.generation, packet.title, packet.author, packet.artworkUrl,
						packet.durationMillis, packet.stream, packet.pictureExpected,
						packet.reason, System.nanoTime(), packet.station));
		// Warm the track-change toast's artwork as soon as the change lands.
		if (packet.station != null && StationScreenPage.wanted() && SoundstageAppearance.trackChangeToastArtwork()) {
			// Each URL returned by HivePictures.first is requested from ArtworkCache now, so
			// loading starts before the toast draws.
			for (String url : HivePictures.first(packet.station, ArtworkCache::failed)) {
				ArtworkCache.get(url);
			}
		}
	}

	/**
	 * The current display state for a receiver, or null if none is known.
	 */
	@Nullable
	public static Info get(BlockPos receiverPos) {
		return receivers.get(receiverPos);
	}

	public record Play(PlayState state, long heldMillis) {
	}

	private static final Map<BlockPos, Play> plays = new HashMap<>();

	/**
	 * Retains a receiver's playback state.
	 */
	public static void handle(PlayStateS2CPacket packet) {
		// There is no generation check: the latest play-state packet always wins. Only a clear
		// display packet or clear() removes the entry.
		plays.put(packet.receiverPos(), new Play(packet.state(), packet.heldMillis()));
	}

	/**
	 * The receiver's relayed playback state, or null if none is known.
	 */
	public static @Nullable Play play(BlockPos receiverPos) {
		return plays.get(receiverPos);
	}

	/**
	 * Empties both maps at once, so no play state is left behind without its display info.
	 */
	public static void clear() {
		receivers.clear();
		plays.clear();
	}
}
