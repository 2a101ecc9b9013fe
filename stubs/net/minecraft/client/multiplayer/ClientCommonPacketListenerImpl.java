// Stand-in for the game's shared client-side packet handling, where a mod payload from the server arrives on the
// network thread. The stand-in hands payloads to Fabric's receivers directly, so nothing here runs.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

public abstract class ClientCommonPacketListenerImpl {
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
    }
}
