/*
 * Holds the subtitle options the server last offered for each receiver, and replays a remembered
 * choice when options arrive. An empty options packet removes that receiver's entry. Any other
 * packet replaces the entry and is then checked against RECALL, which may return a key to send
 * back to the server. remember records a pick against the track of the options currently held for
 * that receiver, so handle, remember and get all share one map.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.core.video.SubtitleChoice;
import com.callaza.soundstage.core.video.SubtitleRecall;
import com.callaza.soundstage.network.SubtitleChoiceC2SPacket;
import com.callaza.soundstage.network.SubtitleOptionsS2CPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the subtitle choice relay: keeps the options the server offers per receiver.
 */
public final class ClientSubtitleOptions {
	private ClientSubtitleOptions() {
	}

	private static final Map<BlockPos, SubtitleOptionsS2CPacket> receivers = new HashMap<>();
	/**
	 * RECALL is shared by all receivers and clear never touches it, so remembered choices outlive
	 * a clear of the offered options.
	 */
	private static final SubtitleRecall RECALL = new SubtitleRecall();

	public static void handle(SubtitleOptionsS2CPacket packet) {
		if (packet.empty()) {
			receivers.remove(packet.pos());
		} else {
			receivers.put(packet.pos(), packet);
		}
		if (packet.empty()) {
			return;
		}
		// If an earlier choice for this track is among the offered options, send it
		// back to the server again.
		List<String> offered = packet.options().stream().map(SubtitleChoice.Option::key).toList();
		// RECALL gets only the option keys, along with the position as a short string, the
		// packet's track, its current choice and the current nanotime.
		String again = RECALL.recall(packet.pos().toShortString(), packet.track(), packet.choice(), offered, System.nanoTime());
		if (again != null) {
			ClientNetwork.sendToServer(new SubtitleChoiceC2SPacket(packet.pos(), again));
		}
	}

	/** Remember what the client just picked for the shown track, so it can be replayed later. */
	public static void remember(@Nullable BlockPos receiverPos, String choice) {
		// With no position, or no options shown for it, there is no track to tie the choice to, so
		// nothing is remembered.
		SubtitleOptionsS2CPacket shown = receiverPos == null ? null : receivers.get(receiverPos);
		if (shown != null) {
			RECALL.chosen(shown.track(), choice);
		}
	}

	public static @Nullable SubtitleOptionsS2CPacket get(@Nullable BlockPos receiverPos) {
		return receiverPos == null ? null : receivers.get(receiverPos);
	}

	public static void clear() {
		receivers.clear();
	}
}
