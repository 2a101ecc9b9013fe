// Stand-in for the game's server side of one player's connection: packets go to the joined client, if any.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private volatile Consumer<Packet<?>> client = packet -> {};
    private volatile boolean closed;
    private volatile java.util.Set<net.minecraft.resources.Identifier> clientChannels;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Where this connection's packets go: the stand-in client joined in the same process. */
    public void attach(Consumer<Packet<?>> client) {
        this.client = client;
    }

    /** The payload types the joined client takes; until a client says, it takes every registered one. */
    public void clientChannels(java.util.Set<net.minecraft.resources.Identifier> channels) {
        this.clientChannels = channels;
    }

    public boolean clientTakes(net.minecraft.resources.Identifier channel) {
        var channels = clientChannels;
        return channels == null || channels.contains(channel);
    }

    public void send(Packet<?> packet) {
        if (!closed) client.accept(packet);
    }

    public boolean isClosed() {
        return closed;
    }

    public void disconnect(Component reason) {
        if (closed) return;
        closed = true;
        player.server().getPlayerList().remove(player, reason);
    }
}
