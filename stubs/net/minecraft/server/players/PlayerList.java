// Stand-in for the game's list of connected players.
package net.minecraft.server.players;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> byId = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return byId.get(id);
    }

    /** Adds a player that joined, puts them in their level and tells the loader. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        byId.put(player.getUUID(), player);
        player.level().addFreshEntity(player);
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.joined(player.connection, server);
    }

    /** Respawns a player where it stands (the stand-in has no spawn point or death) and tells its client. */
    public ServerPlayer respawn(ServerPlayer player) {
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundRespawnPacket(player.level().dimension()));
        return player;
    }

    /** Removes a player that left, telling the loader first. */
    public void remove(ServerPlayer player, Component reason) {
        if (!players.remove(player)) return;
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.disconnected(player.connection, server);
        byId.remove(player.getUUID());
        player.level().removeEntity(player);
        player.markDisconnected();
    }

}
