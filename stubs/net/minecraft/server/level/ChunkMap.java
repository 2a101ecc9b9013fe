// Stand-in for the game's chunk storage: the saved form of chunks that are not loaded.
package net.minecraft.server.level;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final Map<ChunkPos, CompoundTag> saved = new ConcurrentHashMap<>();

    /** Reads a chunk's saved tag off the calling thread; a chunk never saved gives none. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return CompletableFuture.supplyAsync(() -> Optional.ofNullable(saved.get(pos)).map(CompoundTag::copy));
    }

    void write(ChunkPos pos, CompoundTag tag) {
        saved.put(pos, tag);
    }

    CompoundTag take(ChunkPos pos) {
        return saved.remove(pos);
    }
}
