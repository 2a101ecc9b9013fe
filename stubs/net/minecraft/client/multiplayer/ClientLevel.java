// Stand-in for the game's client-side level: in the same process it reads the joined server's chunks of its dimension, with no weather.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    private final Level serverLevel;

    public ClientLevel(ResourceKey<Level> dimension, Level serverLevel) {
        super(dimension, true);
        this.serverLevel = serverLevel;
    }

    @Override
    public LevelChunk getChunkIfLoaded(int chunkX, int chunkZ) {
        return serverLevel.getChunkIfLoaded(chunkX, chunkZ);
    }

    @Override
    public long getGameTime() {
        return serverLevel.getGameTime();
    }

    public float getRainLevel(float partialTick) {
        return 0f;
    }

    public float getThunderLevel(float partialTick) {
        return 0f;
    }
}
