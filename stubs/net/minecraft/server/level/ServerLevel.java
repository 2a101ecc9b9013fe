// Stand-in for the game's server level: sends block updates to players, keeps unloaded chunks in its
// chunk storage and tells the loader of block entities that load.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;

/**
 * Saves and reloads only block entities, and unlike the game it sends players no plain block
 * changes or particles.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) super.players();
    }

    @Override
    protected void blockEntityLoaded(BlockEntity blockEntity) {
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents.loaded(blockEntity, this);
    }

    /**
     * Only the block entity's update packet goes out, to every player in the level; a position
     * with no block entity or packet reaches no one, unlike the game, which sends the block change
     * itself.
     */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity blockEntity = getBlockEntity(pos);
        Packet<?> packet = blockEntity == null ? null : blockEntity.getUpdatePacket();
        if (packet == null) return;
        for (ServerPlayer player : players()) player.connection.send(packet);
    }

    /**
     * Does nothing in this stub; the game sends the particles to nearby players.
     */
    public void sendParticles(ParticleOptions particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {}

    /** Saves a loaded chunk (its block entities, as chunk data keeps them) and drops it from memory. */
    public void unloadChunk(int chunkX, int chunkZ) {
        LevelChunk chunk = chunks.remove(ChunkPos.asLong(chunkX, chunkZ));
        if (chunk == null) return;
        CompoundTag tag = new CompoundTag();
        ListTag entities = new ListTag();
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            entities.add(be.saveWithFullMetadata(HolderLookup.Provider.GLOBAL));
            be.setRemoved();
        }
        tag.put("block_entities", entities);
        chunkSource.chunkMap.write(chunk.getPos(), tag);
        // The chunk's blocks stay in memory; only its block entities go to chunk storage.
        parked.put(chunk.getPos(), chunk);
    }

    private final java.util.Map<ChunkPos, LevelChunk> parked = new java.util.HashMap<>();

    /** A chunk that was unloaded comes back with its blocks, and its block entities loaded from their saved data. */
    @Override
    protected LevelChunk loadChunk(ChunkPos pos) {
        LevelChunk chunk = parked.remove(pos);
        CompoundTag tag = chunkSource.chunkMap.take(pos);
        if (chunk == null) return super.loadChunk(pos);
        chunks.put(pos.toLong(), chunk);
        ListTag entities = tag == null ? new ListTag() : tag.getListOrEmpty("block_entities");
        chunk.getBlockEntities().clear();
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag saved = entities.getCompoundOrEmpty(i);
            BlockPos at = new BlockPos(saved.getIntOr("x", 0), saved.getIntOr("y", 0), saved.getIntOr("z", 0));
            BlockState state = chunk.getBlockState(at);
            if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock block) {
                BlockEntity be = block.newBlockEntity(at, state);
                if (be == null) continue;
                be.loadWithComponents(ValueInput.of(saved));
                setBlockEntity(be);
            }
        }
        return chunk;
    }
}
