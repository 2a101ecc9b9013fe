// Stand-in for the game's server chunk source: the loaded chunks of a level and its chunk storage.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap = new ChunkMap();

    ServerChunkCache(ServerLevel level) {
        super(level);
    }
}
