// Stand-in for the game's command source: who runs a command (a player or the console), where, and with what level.
package net.minecraft.commands;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final ServerPlayer player;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final String textName;
    private final int permissionLevel;
    private final List<Component> output = new CopyOnWriteArrayList<>();

    public CommandSourceStack(ServerPlayer player, MinecraftServer server, ServerLevel level, String textName, int permissionLevel) {
        this.player = player;
        this.server = server;
        this.level = level;
        this.textName = textName;
        this.permissionLevel = permissionLevel;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Entity getEntity() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return Component.literal(textName);
    }

    public PermissionSet permissions() {
        return PermissionSet.forLevel(permissionLevel);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSystemMessage(Component message) {
        // A console source stores its messages for output() here; the game's server console writes
        // them to its log instead.
        if (player != null) player.sendSystemMessage(message);
        else output.add(message);
    }

    /**
     * The message goes out unchanged here; the game's sendFailure colours it red first.
     */
    public void sendFailure(Component message) {
        sendSystemMessage(message);
    }

    /** What a console source was told. */
    public List<Component> output() {
        return output;
    }
}
