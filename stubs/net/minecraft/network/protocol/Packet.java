// Stand-in for the game's packet: what the stand-in server hands to a connected client.
package net.minecraft.network.protocol;

public interface Packet<T> {}
