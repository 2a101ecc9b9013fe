// Stand-in for the game's player on the server: their connection, their server and what was said to them.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final List<Component> messages = new CopyOnWriteArrayList<>();
    private volatile boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    /** Takes the options the player's client reported; the stand-in keeps none of them. */
    public void updateOptions(ClientInformation information) {
    }

    public MinecraftServer server() {
        return server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void markDisconnected() {
        disconnected = true;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, server, level(), getScoreboardName(), permissionLevel);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
    }

    /** Every message this player was shown, in order (the stand-in client's chat). */
    public List<Component> messages() {
        return messages;
    }
}
