// Stand-in for the game's server side of one player's connection: packets go to the joined client;
// those sent before the client is attached (on join) wait for it, in order.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private Consumer<Packet<?>> client;
    private final java.util.List<Packet<?>> held = new java.util.ArrayList<>();
    private volatile boolean closed;
    private volatile java.util.Set<net.minecraft.resources.Identifier> clientChannels;
    private volatile Component disconnectReason;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Where this connection's packets go: the stand-in client joined in the same process. */
    public synchronized void attach(Consumer<Packet<?>> client) {
        this.client = client;
        held.forEach(client);
        held.clear();
    }

    /** The payload types the joined client takes; until a client says, it takes every registered one. */
    public void clientChannels(java.util.Set<net.minecraft.resources.Identifier> channels) {
        this.clientChannels = channels;
    }

    public boolean clientTakes(net.minecraft.resources.Identifier channel) {
        var channels = clientChannels;
        return channels == null || channels.contains(channel);
    }

    public synchronized void send(Packet<?> packet) {
        if (closed) return;
        if (client == null) held.add(packet);
        else client.accept(packet);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Why the server closed this connection, or null. */
    public Component disconnectReason() {
        return disconnectReason;
    }

    public void disconnect(Component reason) {
        if (closed) return;
        closed = true;
        disconnectReason = reason;
        player.server().getPlayerList().remove(player, reason);
    }
}
