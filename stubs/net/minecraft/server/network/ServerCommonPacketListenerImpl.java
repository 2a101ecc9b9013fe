// Stand-in for the game's shared server-side packet handling, where a mod payload from a client arrives on the
// network thread. The stand-in hands payloads to Fabric's receivers directly, so nothing here runs.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

public abstract class ServerCommonPacketListenerImpl {
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
    }
}
