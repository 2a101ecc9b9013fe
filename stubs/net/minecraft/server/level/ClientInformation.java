// Stand-in for the game's client options a player's client reports to the server; only the language is kept here.
package net.minecraft.server.level;

public record ClientInformation(String language) {
}
