/*
 * Lets a receiver find out which of this mod's blocks a chunk on disk holds, without loading that
 * chunk. want adds a chunk read for a receiver to the shared PeekQueue, and tick starts the reads
 * the queue releases. Those reads finish off the server thread and push a Returned into RETURNED.
 * Later ticks drain RETURNED on the server thread: each result is reported back to the queue, its
 * tag is parsed once into Saved entries keyed by packed position, and the entries go to every
 * waiting receiver that is still loaded. A generation counter, bumped by forgetAll, makes results
 * of reads started before a reset get dropped.
 */
package com.callaza.soundstage.audio.link;

import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.core.link.MemberTable;
import com.callaza.soundstage.core.link.MemberValidation;
import com.callaza.soundstage.core.link.PeekQueue;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.block.SaveView;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Reads saved chunks from disk to find which of this mod's block entities they hold, for receivers
 * whose members stand in chunks that are not loaded.
 *
 * <p>Reads run off the server thread; their results are queued and applied on the server tick.
 */
public final class ChunkPeek {

    /** The id prefix every block entity of this mod uses. */
    private static final String OWN_IDS = "soundstage:";
    /**
     * The one id handled apart from the speaker lookup: a screen is a speaker only when saved as a
     * soundbar, and seen checks for it by this id.
     */
    private static final String SCREEN_ID = "soundstage:screen";

    /** The list a chunk tag keeps its block entities under. */
    private static final String BLOCK_ENTITIES = "block_entities";

    /** What an absent coordinate reads as. */
    private static final int NO_COORD = Integer.MIN_VALUE;

    /**
     * The key of a read, made of dimension and chunk coordinates, so two wants for the same chunk
     * build equal keys and equal coordinates in other dimensions stay apart.
     */
    private record Chunk(ResourceKey<Level> dimension, int x, int z) {
    }

    /**
     * A receiver waiting on a read; want stores an immutable position so that forget can build an
     * equal record and match it by equality.
     */
    private record Waiter(ResourceKey<Level> dimension, BlockPos receiver) {
    }

    /** A finished read: the chunk, and its saved tag if the disk had one for it. */
    private record Returned(
            int generation, Chunk chunk, @Nullable CompoundTag tag, boolean ok) {

        /**
         * Written out for its nullable annotation; tag is null both when the disk had no save for
         * the chunk and when the read failed, and ok tells the two apart.
         */
        public @Nullable CompoundTag tag() {
            return tag;
        }
    }

    /**
     * One queue serves every level, since chunk keys carry their dimension.
     */
    private static final PeekQueue<Chunk, Waiter> QUEUE = new PeekQueue<>();

    /**
     * The chunk reads finished since the last server tick. Filled from worker threads, so it has
     * to tolerate being filled by more than one at a time.
     */
    private static final Queue<Returned> RETURNED = new ConcurrentLinkedQueue<>();

    /**
     * Volatile so that a value bumped by forgetAll is seen by the next start and the next tick,
     * whichever thread runs them.
     */
    private static volatile int generation;

    private ChunkPeek() {
    }

    /** The clock the queue ages by, steady even when the wall clock steps. */
    public static long now() {
        // Milliseconds taken from nanoTime, so only the difference between two calls means
        // anything; e.g. two calls 1.5 seconds apart differ by 1500.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    /** Queues a read of a chunk on behalf of a receiver. */
    public static void want(ServerLevel level, BlockPos receiver, int chunkX, int chunkZ) {
        // Both keys take the level's dimension, so a later forget on the same level and position
        // finds this waiter.
        QUEUE.want(new Chunk(level.dimension(), chunkX, chunkZ),
                new Waiter(level.dimension(), receiver.immutable()));
    }

    /** Forgets a receiver, so no read stays queued on its behalf. */
    public static void forget(Level level, BlockPos receiver) {
        // No immutable copy is made here, because this record is used only to look up an equal
        // waiter.
        QUEUE.forget(new Waiter(level.dimension(), receiver));
    }

    // Applies up to 16 finished reads of the current generation, then starts the reads the queue
    // lets begin.
    public static void tick(MinecraftServer server) {
        // One clock reading serves every apply and begin in this tick, so all of this tick's work
        // ages alike.
        long now = now();
        // At most 16 results are applied per tick, and the rest wait in RETURNED; e.g. 40 finished
        // reads take three ticks.
        for (int i = 0; i < 16; i++) {
            Returned returned = RETURNED.poll();
            if (returned == null) {
                break;
            }
            // Results from reads started before the last forgetAll carry an older generation and
            // are dropped without the queue being told.
            if (returned.generation() == generation) {
                apply(server, returned, now);
            }
        }
        // Reads start only after this tick's results are applied; the queue chooses which chunks
        // begin, given the time and MemberTable's current stamp.
        for (Chunk chunk : QUEUE.begin(now, MemberTable.stamp())) {
            start(server, chunk);
        }
    }

    /** Forgets all queued chunks, waiters and finished reads; reads still running are ignored. */
    public static void forgetAll() {
        // Bumped first, so a read already running completes with a stale generation and tick
        // ignores it.
        generation++;
        QUEUE.clear();
        RETURNED.clear();
    }

    // Reads the chunk from disk
    private static void start(MinecraftServer server, Chunk chunk) {
        // Taken on the server thread before the read begins, so the callback tags its result with
        // the generation it started under.
        int started = generation;
        ServerLevel level = server.getLevel(chunk.dimension());
        CompletableFuture<Optional<CompoundTag>> read;
        try {
            // A missing dimension becomes a failed read instead of an exception, so the queue
            // still learns that this chunk finished.
            read = level == null
                    ? CompletableFuture.failedFuture(new IllegalStateException("no such dimension"))
                    : level.getChunkSource().chunkMap.read(new ChunkPos(chunk.x(), chunk.z()));
        } catch (RuntimeException failure) {
            // A synchronous throw from the read call also becomes a failed future, so every
            // started chunk yields exactly one Returned.
            read = CompletableFuture.failedFuture(failure);
        }
        // Runs on whichever thread completes the read and only adds to the concurrent queue. A
        // success with no saved data gives a null tag with ok true; a failure gives a null tag
        // with ok false.
        read.whenComplete((tag, problem) -> RETURNED.add(new Returned(
                started, chunk, problem == null ? tag.orElse(null) : null, problem == null)));
    }

    private static void apply(MinecraftServer server, Returned returned, long now) {
        // The queue learns the outcome before the waiter check, so a chunk whose waiters all left
        // still reports that it finished.
        PeekQueue.Done<Waiter> done = QUEUE.finished(returned.chunk(), returned.ok(), now);
        if (done.waiters().isEmpty()) {
            return;
        }
        // Parsed once and shared by all waiters; a null tag reaches receivers as a null map, not
        // an empty one.
        Map<Long, Saved> found = returned.tag() == null ? null
                : members(returned.tag(), ModBlockEntities::speakerKind);
        for (Waiter waiter : done.waiters()) {
            ServerLevel level = server.getLevel(waiter.dimension());
            // Only receivers still loaded are told; a position that now holds another block
            // entity, or none, is skipped.
            if (level != null && WorldAccess.blockEntityIfLoaded(level, waiter.receiver())
                    instanceof ReceiverBlockEntity receiver) {
                receiver.peeked(returned.chunk().x(), returned.chunk().z(), found, done.stamp());
            }
        }
    }

    /** This mod's saved block entities in a chunk tag, keyed by their packed position. */
    public static Map<Long, Saved> members(
            CompoundTag chunk, Function<String, SpeakerKind> speakerKind) {
        // A later entry at the same packed position replaces an earlier one; a chunk with none of
        // this mod's entities gives an empty map.
        Map<Long, Saved> out = new HashMap<>();
        // Missing list and missing entries read as empty, so a bare chunk tag just contributes
        // nothing.
        ListTag entities = chunk.getListOrEmpty(BLOCK_ENTITIES);
        for (int i = 0; i < entities.size(); i++) {
            add(out, entities.getCompoundOrEmpty(i), speakerKind);
        }
        return out;
    }

    private static void add(
            Map<Long, Saved> out, CompoundTag entity, Function<String, SpeakerKind> speakerKind) {
        SaveView.Reader data = SaveView.reader(entity);
        String id = data.getString("id", "");
        // An absent coordinate reads as NO_COORD, and such an entry is skipped below along with
        // foreign ids.
        int x = data.getInt("x", NO_COORD);
        int y = data.getInt("y", NO_COORD);
        int z = data.getInt("z", NO_COORD);
        if (!id.startsWith(OWN_IDS) || x == NO_COORD || y == NO_COORD || z == NO_COORD) {
            return;
        }
        // A screen counts as a soundbar speaker only when its saved data says so.
        SpeakerKind kind = id.equals(SCREEN_ID)
                ? (data.getBoolean("soundbar", false) ? SpeakerKind.SOUNDBAR : null)
                : speakerKind.apply(id);
        // Keyed the way BlockPos.asLong packs a position, so callers can look a member up by its
        // own packed position.
        out.put(BlockPos.asLong(x, y, z), new Saved(id, kind, data));
    }

    /** One of this mod's block entities as read from a chunk save. */
    public record Saved(String id, @Nullable SpeakerKind kind, SaveView.Reader data) {
        /** Whether this is a screen saved as a soundbar. */
        public boolean dockedBar() {
            // True only for a screen whose saved data set soundbar, since add gives every other
            // screen a null kind.
            return id.equals(SCREEN_ID) && kind == SpeakerKind.SOUNDBAR;
        }

        /** The speaker kind, {@code null} when this is not a speaker. */
        public @Nullable SpeakerKind kind() {
            // Written out for its nullable annotation; null for screens not saved as soundbars and
            // for ids the lookup gave no kind for.
            return kind;
        }
    }

    /**
     * How a linked member reads in the saved chunk: gone unless it is of the expected kind,
     * otherwise naming the receiver position it saved.
     */
    public static MemberValidation.Seen seen(@Nullable Saved found, boolean screen) {
        // No saved entry at the member's position means the member is gone.
        if (found == null) {
            return MemberValidation.Seen.GONE;
        }
        // A screen member must be saved under the screen id, and any other member fits when it has
        // a speaker kind, so a screen docked as a soundbar also fits as a speaker.
        boolean fits = screen ? found.id().equals(SCREEN_ID) : found.kind() != null;
        // Passes on the receiver position the member saved, which is null when that key is absent.
        return fits ? MemberValidation.Seen.naming(found.data().getLongOrNull("receiverPos"))
                : MemberValidation.Seen.GONE;
    }
}
