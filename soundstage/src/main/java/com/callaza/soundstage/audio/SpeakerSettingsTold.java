/*
 * Sends speaker settings packets to listening players, skipping listeners already sent the current
 * combination of members revision, volume, lift and limit. The tell method packs those into one
 * stamp, lets TellOnce decide whether the stamp is new and which listeners still need it, and
 * builds the packet lazily. One packet instance is then shared by every listener sent it for that
 * stamp.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.core.TellOnce;
import com.callaza.soundstage.core.link.MemberTable;
import com.callaza.soundstage.network.SpeakerSettingsS2CPacket;

import dev.calbevel.armalib.platform.network.Network;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends a receiver's speaker settings to its listeners, once per change: a listener already told
 * the current settings is not sent them again.
 */
public final class SpeakerSettingsTold {

    /** Which listeners have been told the current stamp. */
    private final TellOnce<ServerPlayer> told = new TellOnce<>();
    /** The packet for the current stamp, built on first need. */
    private SpeakerSettingsS2CPacket packet;

    /**
     * Push the settings to every listener in {@code listeners} not yet told them since the
     * members' revision, {@code volume}, {@code lift} or {@code limit} last changed.
     */
    public void tell(BlockPos receiver, MemberTable.Snapshot members,
                     int volume, int lift, int limit, Set<ServerPlayer> listeners) {
        // Members' revision, volume (8 bits), lift (5 bits) and limit (11 bits) packed into one stamp.
        long stamp = (((members.revision() << 8 | volume & 0xFF) << 5 | lift & 0x1F) << 11) | (limit & 0x7FF);
        // A new stamp invalidates the cached packet.
        if (told.begin(stamp, listeners)) packet = null;
        // Revision 0, volume 1, lift 0 and limit 0 pack to 1 << 16 = 65536; a change to any field
        // within its width gives a different stamp.
        for (var listener : listeners) {
            if (!told.needs(listener)) continue;
            // Built only when someone needs it.
            if (packet == null) packet = SpeakerSettingsS2CPacket.of(receiver,
                        volume, lift, limit, members);
            // Every listener still needing this stamp gets the same packet instance.
            Network.sendToPlayer(listener, packet);
        }
    }

}
