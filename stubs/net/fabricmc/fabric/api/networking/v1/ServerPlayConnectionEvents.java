// Stand-in for Fabric API's server connection events; the stand-in player list fires them on join and leave.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(l -> (h, s, server) -> l.forEach(x -> x.onPlayReady(h, s, server)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(l -> (h, server) -> l.forEach(x -> x.onPlayDisconnect(h, server)));

    private ServerPlayConnectionEvents() {}

    static PacketSender sender(ServerGamePacketListenerImpl handler) {
        return new PacketSender() {
            @Override
            public void sendPacket(CustomPacketPayload payload) {
                ServerPlayNetworking.send(handler.player, payload);
            }

            @Override
            public void disconnect(Component reason) {
                handler.disconnect(reason);
            }
        };
    }

    /** Called by the stand-in player list once a player is in. */
    public static void joined(ServerGamePacketListenerImpl handler, MinecraftServer server) {
        JOIN.invoker().onPlayReady(handler, sender(handler), server);
    }

    /** Called by the stand-in player list as a player leaves. */
    public static void disconnected(ServerGamePacketListenerImpl handler, MinecraftServer server) {
        DISCONNECT.invoker().onPlayDisconnect(handler, server);
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
