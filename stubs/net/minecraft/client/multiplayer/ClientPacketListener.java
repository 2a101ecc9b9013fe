// Stand-in for the game's client side of the connection: in the same process, joined to one player's server connection.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ClientPacketListener {
    private final ServerGamePacketListenerImpl server;

    /** Joins the server's connection: its packets now come here. */
    public ClientPacketListener(ServerGamePacketListenerImpl server) {
        this.server = server;
        server.clientChannels(ClientPlayNetworking.getGlobalReceivers());
        server.attach(this::handle);
    }

    /** Mod payloads go to their receivers; block entity data needs nothing, as the client level reads the server's block entities. */
    private void handle(Packet<?> packet) {
        if (packet instanceof ClientboundCustomPayloadPacket custom) ClientPlayNetworking.receive(custom.payload());
        else if (packet instanceof ClientboundRespawnPacket respawn) handleRespawn(respawn);
    }

    /** The player respawned: on the client thread, the client takes a new local player. */
    public void handleRespawn(ClientboundRespawnPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!minecraft.isSameThread()) {
            minecraft.execute(() -> handleRespawn(packet));
            return;
        }
        minecraft.respawnPlayer();
    }

    /** Sends a payload to the server, which reads it through its registered codec. */
    public void send(CustomPacketPayload payload) {
        ServerPlayNetworking.receive(server.player, payload);
    }

    public boolean isClosed() {
        return server.isClosed();
    }

    /** Leaves the server. */
    public void close() {
        server.attach(packet -> {});
    }
}
