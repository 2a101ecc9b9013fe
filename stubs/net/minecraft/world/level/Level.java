// Stand-in for the game's level: chunks of block states and block entities, entities, time, and the hooks
// a block change runs (removal, placement, neighbour and shape updates, block entity ticks).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelReader, ScheduledTickAccess {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    // Concurrent, as the stand-in client of the same process reads the server's chunks from its own thread.
    protected final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    protected final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<ItemStack> droppedStacks = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final net.minecraft.world.level.chunk.ChunkSource chunkSource = new net.minecraft.world.level.chunk.ChunkSource(this);
    protected final RandomSource random = RandomSource.create();
    protected long gameTime;
    protected long dayTime = 1000;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    private record Scheduled(BlockPos pos, Block block, long due) {}

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /**
     * Always the overworld type here, whatever the dimension key is; the game takes it from the
     * level's own dimension type.
     */
    public DimensionType dimensionType() {
        return DimensionType.OVERWORLD;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    /**
     * Always null in this stub; in the game, a server level gives its server.
     */
    public MinecraftServer getServer() {
        return null;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDefaultClockTime() {
        return dayTime;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public int getMinY() {
        return MIN_Y;
    }

    public int getMaxY() {
        return MAX_Y;
    }

    /** The height above the top block of a column that blocks motion. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored and any non-air block counts, where the game reads the
        // heightmap of the given type; an unloaded chunk gives MIN_Y.
        LevelChunk chunk = getChunkIfLoaded(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
        int top = MIN_Y;
        if (chunk != null) {
            for (var e : chunk.states().entrySet()) {
                BlockPos p = e.getKey();
                if (p.getX() == x && p.getZ() == z && !e.getValue().isAir() && p.getY() + 1 > top) top = p.getY() + 1;
            }
        }
        return top;
    }

    /**
     * Always plains here, unlike the game, which asks its biome source.
     */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        return new net.minecraft.core.Holder.Direct<>(net.minecraft.world.level.biome.Biome.PLAINS);
    }

    /**
     * Always 0, so the stub world never rains, while the game blends the weather over the partial
     * tick.
     */
    public float getRainLevel(float partialTick) {
        return 0;
    }

    public float getThunderLevel(float partialTick) {
        return 0;
    }

    /** Follows a segment through the block cells and gives the first block shape it meets. */
    public net.minecraft.world.phys.HitResult clip(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to) {
        // Samples points 0.05 blocks apart instead of stepping cell by cell as the game does; the
        // face is the side toward the previously sampled cell, else UP.
        double length = from.distanceTo(to);
        int steps = Math.max(1, (int) Math.ceil(length / 0.05));
        BlockPos last = BlockPos.containing(from);
        for (int i = 0; i <= steps; i++) {
            net.minecraft.world.phys.Vec3 at = from.add(to.subtract(from).scale(i / (double) steps));
            BlockPos cell = BlockPos.containing(at);
            BlockState state = getBlockState(cell);
            if (!state.isAir()) {
                for (AABB box : state.getShape(this, cell).toAabbs()) {
                    if (box.move(cell).contains(at)) {
                        Direction face = Direction.UP;
                        for (Direction d : Direction.values()) if (cell.relative(d).equals(last)) face = d;
                        return new net.minecraft.world.phys.BlockHitResult(at, face, cell, false);
                    }
                }
            }
            last = cell;
        }
        return net.minecraft.world.phys.BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
    }

    /**
     * A fixed 63 here; the game takes it from the level's generator settings.
     */
    public int getSeaLevel() {
        return 63;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < MIN_Y || y > MAX_Y;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    // --- chunks

    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() {
        return chunkSource;
    }

    public LevelChunk getChunkIfLoaded(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    /** The chunk holding the position, loading an empty one when none is loaded. */
    public LevelChunk getChunkAt(BlockPos pos) {
        int cx = SectionPos.blockToSectionCoord(pos.getX()), cz = SectionPos.blockToSectionCoord(pos.getZ());
        LevelChunk chunk = chunks.get(ChunkPos.asLong(cx, cz));
        if (chunk == null) {
            chunk = loadChunk(new ChunkPos(cx, cz));
            chunks.put(ChunkPos.asLong(cx, cz), chunk);
        }
        return chunk;
    }

    /** Makes a chunk that is not loaded; the server level restores unloaded ones. */
    protected LevelChunk loadChunk(ChunkPos pos) {
        return new LevelChunk(this, pos);
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return getChunkIfLoaded(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ())) != null;
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    // --- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = getChunkIfLoaded(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        // An unloaded chunk gives plain air without loading it, where the game loads or generates
        // the chunk on the server; the build height is not checked here.
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = getChunkIfLoaded(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        BlockEntity found = chunk == null ? null : chunk.getBlockEntity(pos);
        return found == null || found.isRemoved() ? null : found;
    }

    /**
     * Puts a state at a position and runs the hooks a change runs: the old block entity's removal,
     * the new block entity's creation, onPlace, then (by the flags) neighbour and shape updates and
     * the update sent to clients.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.getBlockState(pos);
        if (old == state) return false;
        BlockEntity oldEntity = chunk.getBlockEntity(pos);
        boolean sameBlock = old.getBlock() == state.getBlock();
        if (oldEntity != null && !sameBlock) {
            if (!clientSide) oldEntity.preRemoveSideEffects(pos, old);
        }
        chunk.setBlockState(pos, state);
        if (oldEntity != null && !sameBlock) {
            chunk.removeBlockEntity(pos);
            oldEntity.setRemoved();
        }
        if (!sameBlock && !clientSide && this instanceof net.minecraft.server.level.ServerLevel server) {
            old.affectNeighborsAfterRemoval(server, pos, false);
        }
        if (sameBlock && oldEntity != null) {
            oldEntity.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }
        if (!sameBlock || !clientSide) state.onPlace(this, pos, old, false);
        // Neighbour updates run before shape updates and the client update, whereas the game sends
        // the client update first; all of them run at once, with no update queue or recursion
        // limit.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            for (Direction d : Direction.values()) {
                BlockPos at = pos.relative(d);
                BlockState there = getBlockState(at);
                if (!there.isAir()) there.handleNeighborChanged(this, at, state.getBlock(), false);
            }
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            for (Direction d : Direction.values()) {
                BlockPos at = pos.relative(d);
                BlockState there = getBlockState(at);
                if (there.isAir()) continue;
                BlockState shaped = there.updateShape(this, this, at, d.getOpposite(), pos, state, random);
                // The neighbour's change skips further shape updates and neighbour notifications,
                // so the shape pass goes one block deep, while the game passes a recursion count
                // down.
                if (shaped != there) setBlock(at, shaped, flags & ~Block.UPDATE_NEIGHBORS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        // Always places air and ignores moving, where the game puts the fluid's block back and
        // adds a flag when moving.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Removes the block, dropping what it drops when asked. */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        // No break particles, sound or game event here, and the removal always leaves air.
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && this instanceof net.minecraft.server.level.ServerLevel server) {
            for (ItemStack stack : Block.getDrops(state, server, pos, getBlockEntity(pos))) Block.popResource(this, pos, stack);
        }
        return removeBlock(pos, false);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        getChunkAt(blockEntity.getBlockPos()).setBlockEntity(blockEntity);
        blockEntityLoaded(blockEntity);
    }

    /** Told of each block entity that joins the level. */
    protected void blockEntityLoaded(BlockEntity blockEntity) {}

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = getChunkAt(pos).removeBlockEntity(pos);
        if (removed != null) removed.setRemoved();
    }

    /** A block entity's data changed; the stand-in keeps it in memory. */
    public void blockEntityChanged(BlockPos pos) {}

    /** Sends a changed block to the clients that see it; the client level has no one to tell. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Each call queues a tick, even for a position and block already waiting; the game keeps
        // one per position and block.
        scheduled.add(new Scheduled(pos.immutable(), block, gameTime + delay));
    }

    /**
     * Game events and sounds do nothing in this stub.
     */
    public void gameEvent(GameEvent event, BlockPos pos, GameEvent.Context context) {}

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public boolean mayInteract(Player player, BlockPos pos) {
        return isInWorldBounds(pos);
    }

    /** Keeps a stack a block dropped. */
    public void dropped(BlockPos pos, ItemStack stack) {
        droppedStacks.add(stack);
    }

    public List<ItemStack> droppedStacks() {
        return droppedStacks;
    }

    // --- entities

    public void addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) out.add(type.cast(e));
        }
        return out;
    }

    public List<? extends Player> players() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    // --- ticking

    /** One game tick: time, due block ticks, block entity tickers and entities. */
    public void tick() {
        gameTime++;
        dayTime++;
        List<Scheduled> due = new ArrayList<>();
        scheduled.removeIf(s -> s.due <= gameTime && due.add(s));
        for (Scheduled s : due) {
            BlockState state = getBlockState(s.pos);
            if (state.getBlock() == s.block && this instanceof net.minecraft.server.level.ServerLevel server) {
                state.tick(server, s.pos, random);
            }
        }
        tickBlockEntities();
        for (Entity e : List.copyOf(entities)) e.tick();
    }

    protected void tickBlockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk chunk : List.copyOf(chunks.values())) all.addAll(chunk.getBlockEntities().values());
        for (BlockEntity be : all) if (be.getLevel() == this) tickBlockEntity(be);
    }

    /** Runs a block entity's ticker with this level, as each side's level does. */
    public <T extends BlockEntity> void tickBlockEntity(T be) {
        if (be.isRemoved()) return;
        BlockState state = getBlockState(be.getBlockPos());
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) return;
        @SuppressWarnings("unchecked")
        BlockEntityTicker<T> ticker = entityBlock.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }
}
