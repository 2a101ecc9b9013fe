/*
 * Runs the server-side sessions of carried portable radios. A use or a scoop reaches goLive, which
 * asks SESSIONS to start the stored session and registers a Live record in LIVE by slot, in
 * BY_HOLDER by player and in PortableAudio.SERVER. tick then checks every Live each tick and
 * republishes it to nearby players every 4 ticks. Placing, pausing or losing the item ends the
 * Live through pause or end, and both first write a snapshot of its state back into SESSIONS.
 * SESSIONS is loaded in serverStarting, written every five minutes while dirty, and saved
 * synchronously in serverStopping after every Live has been paused.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.addon.ReceiverHooks;
import com.callaza.soundstage.api.receiver.Action;
import com.callaza.soundstage.api.receiver.ReceiverKey;
import com.callaza.soundstage.audio.link.PortableMembers;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.PortableMiniBlockEntity;
import com.callaza.soundstage.block.PortableSpeakerState;
import com.callaza.soundstage.block.ReceiverState;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.carry.CarriedSessions;
import com.callaza.soundstage.network.PacketThrottle;
import com.callaza.soundstage.network.PortableCarrierS2CPacket;
import com.callaza.soundstage.network.RemoteOpenS2CPacket;
import com.callaza.soundstage.registry.ModItems;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.PlayerMessage;

import dev.calbevel.armalib.platform.Players;
import dev.calbevel.armalib.platform.network.Network;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

public final class PortableAudioManager {
    private static final CarriedSessions<PortableSpeakerState> SESSIONS = new CarriedSessions<>();
    /**
     * One entry per virtual slot. PortableAudio.slot recovers the slot from a virtual BlockPos,
     * and tick and serverStopping scan all 1024 indices.
     */
    private static final AtomicReferenceArray<Live> LIVE = new AtomicReferenceArray<>(PortableAudio.SLOTS);
    /**
     * A holder has at most one Live, because goLive pauses the existing one before it starts
     * another.
     */
    private static final Map<UUID, Live> BY_HOLDER = new HashMap<>();
    /**
     * Last block position of each carrier, keyed by receiver. The Live constructor and every
     * publish write it, and carrierBlock reads it.
     */
    private static final Map<ReceiverKey, BlockPos> CARRIER_AT = new HashMap<>();

    /**
     * How many ticks a creative player may go without carrying the stack before tickLive pauses
     * the session; see stillInHand.
     */
    private static final long CREATIVE_CURSOR_GRACE_TICKS = 60;
    private static final long SAVE_EVERY_NANOS = TimeUnit.MINUTES.toNanos(5);

    @Nullable private static Path file;
    /**
     * Set by any session change. tick saves only while this is set and SAVE_EVERY_NANOS has passed
     * since savedNanos.
     */
    private static boolean dirty;
    private static long savedNanos;

    private PortableAudioManager() {
    }

    /**
     * Runtime record for one session. hearers holds the players last sent a carrier packet, and
     * current is scratch space reused by publish. held, toldVersion and entityId remember what
     * those players were last told, so publish can skip resends when nothing changed. missingSince
     * stays -1 while the stack is present.
     */
    private static final class Live {
        final UUID id;
        final UUID holder;
        final ServerLevel level;
        final int slot;
        final ReceiverKey key;
        final BlockPos pos;
        final CarriedReceiver receiver;
        final PortableMembers members;
        final Set<UUID> hearers = new HashSet<>();
        final Set<UUID> current = new HashSet<>();
        int entityId;
        boolean held;
        long missingSince = -1L;
        int toldVersion = -1;

        Live(UUID id, ServerPlayer holder, int slot, PortableSpeakerState state) {
            this.id = id;
            this.holder = holder.getUUID();
            this.level = Players.level(holder);
            this.slot = slot;
            this.pos = PortableAudio.virtualPos(slot);
            this.receiver = new CarriedReceiver(pos);
            this.members = receiver.members();
            this.key = ReceiverDirectory.carried(id);
            // The carrier position is registered at construction, so carrierBlock has an answer
            // before the first publish.
            CARRIER_AT.put(key, holder.blockPosition());
            this.entityId = holder.getId();
            // Copies the stored session state into the new receiver.
            state.applyTo(receiver.receiverState());
        }
    }

    /** Server-side receiver state for a carried radio. */
    public static final class CarriedReceiver implements IAudioReceiver {
        private final ReceiverState state = new ReceiverState();
        private final List<BlockPos> speakers;
        private final PortableMembers members;
        /**
         * Change counter that publish compares with Live.toldVersion. receiverChanged bumps it
         * only when clients should be told, and setPlaying only on a real change, so a repeated
         * setPlaying(true) causes no resend.
         */
        private final AtomicInteger version = new AtomicInteger();
        private volatile boolean playing;

        CarriedReceiver(BlockPos pos) {
            // The receiver's only speaker is its own virtual position.
            this.speakers = List.of(pos);
            this.members = new PortableMembers(pos);
        }

        @Override public PortableMembers members() { return members; }
        @Override public ReceiverState receiverState() { return state; }
        @Override public void receiverChanged(boolean sendToClients) { if (sendToClients) version.incrementAndGet(); }
        @Override public boolean isPlaying() { return playing; }
        @Override public void setPlaying(boolean playing) {
            if (this.playing == playing) return;
            this.playing = playing;
            version.incrementAndGet();
        }
        @Override public List<BlockPos> getSpeakers() { return speakers; }
        int version() { return version.get(); }
    }

    @Nullable
    static IAudioReceiver receiver(ServerLevel level, BlockPos pos) {
        // Returns null when the position maps to no slot, when the slot is empty, or when its Live
        // belongs to another level.
        int slot = PortableAudio.slot(pos);
        Live live = slot < 0 ? null : LIVE.get(slot);
        return (live != null && live.level == level) ? live.receiver : null;
    }

    @Nullable
    static UUID sessionAt(BlockPos pos) {
        int slot = PortableAudio.slot(pos);
        // Unlike receiver, this does not check the level.
        Live live = slot < 0 ? null : LIVE.get(slot);
        return live == null ? null : live.id;
    }

    /** Where a receiver anchored at {@code pos} is being carried, if anywhere. */
    static BlockPos carrierBlock(ReceiverKey key, BlockPos pos) {
        // Falls back to the anchor position itself when nobody is carrying the receiver.
        BlockPos at = CARRIER_AT.get(key);
        return at == null ? pos : at;
    }

    /**
     * With toggleOnly, a use on the session that is already live pauses it if it is playing.
     * Otherwise the session is started or reused and, with toggleOnly and something loaded or
     * queued, played. Every other case opens the remote screen at the virtual position. Both play
     * and pause require the CONTROL action.
     */
    public static void onItemUse(ServerPlayer player, ItemStack stack, boolean toggleOnly) {
        if (!stack.is(ModItems.speaker(SpeakerKind.PORTABLE_MINI).get())) return;
        if (!PacketThrottle.tryAcquire(PacketThrottle.Kind.PORTABLE_USE, player.getUUID(), millis())) return;
        UUID id = ItemData.portableSession(stack);
        Live live = BY_HOLDER.get(player.getUUID());
        // When the live session is not playing, control falls through, and goLive returns the same
        // Live because the ids match.
        if (toggleOnly && live != null && live.id.equals(id)) {
            if (!ReceiverActions.allow(live.level, live.pos, live.receiver, player, Action.CONTROL)) return;
            if (playing(live)) {
                pause(live);
                PlayerMessage.actionBar(player, Component.translatable("message.soundstage.portable.paused"));
                return;
            }
        }
        Live started = goLive(player, stack, id);
        if (started == null) return;
        // A toggle with an empty current track and an empty queue opens the screen instead,
        // because there is nothing to play.
        if (toggleOnly && hasMedia(started)) {
            if (!ReceiverActions.allow(started.level, started.pos, started.receiver, player, Action.CONTROL)) return;
            play(started);
            PlayerMessage.actionBar(player, Component.translatable("message.soundstage.portable.playing"));
            return;
        }
        Network.sendToPlayer(player, new RemoteOpenS2CPacket(started.pos));
    }

    /**
     * Picking a block back up into the hand takes the source speaker's session with it.
     */
    public static void onScoop(ServerPlayer player, ServerLevel level, BlockPos pos,
                               BlockState state, PortableMiniBlockEntity mini) {
        if (!PacketThrottle.tryAcquire(PacketThrottle.Kind.PORTABLE_HANDOFF, player.getUUID(), millis())) return;
        // Playing state must be read before release and block removal tear the session down.
        // Externally linked blocks get no scheduler here, so they are never resumed.
        TrackScheduler scheduler = mini.isLinkedExternally() ? null : AudioManagerState.scheduler(pos, level);
        boolean wasPlaying = scheduler != null && scheduler.isActivelyPlaying();
        UUID id = release(mini, player.getUUID());

        // The new stack carries the block's finish, settings, grille and released session id, so
        // goLive can find the same session.
        ItemStack stack = new ItemStack(ModItems.speaker(SpeakerKind.PORTABLE_MINI).get());
        ItemData.setFinish(stack, mini.getFinish());
        ItemData.setSettings(stack, mini.settings());
        ItemData.setBlockState(stack, AbstractSpeakerBlock.GRILLE, state.getValue(AbstractSpeakerBlock.GRILLE));
        ItemData.setPortableSession(stack, id);

        // If the block could not be removed, the player receives nothing.
        if (!level.removeBlock(pos, false)) return;
        level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6f, 1.15f);
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        } else if (!player.getInventory().add(stack)) {
            Block.popResource(level, pos, stack);
            return;
        }
        if (!wasPlaying) return;
        // Playback resumes only when the block had been playing.
        Live live = goLive(player, stack, id);
        if (live != null) {
            play(live);
            PlayerMessage.actionBar(player, Component.translatable("message.soundstage.portable.playing"));
        }
    }

    public static void onPlaced(ServerPlayer player, ServerLevel level, BlockPos pos,
                                ItemStack stack, PortableMiniBlockEntity block) {
        // A handoff happens only when the placed stack holds the session this player is carrying
        // right now.
        UUID stackId = ItemData.portableSession(stack);
        Live live = BY_HOLDER.get(player.getUUID());
        boolean handoff = live != null && live.id.equals(stackId);
        // Playing state and the snapshot are taken before end removes the audio player.
        boolean wasPlaying = handoff && playing(live);
        PortableSpeakerState snapshot = handoff ? snapshot(live) : null;
        // SESSIONS decides the block's session id and state; in a handoff, the live snapshot is
        // passed in.
        CarriedSessions.Placement<PortableSpeakerState> placed =
                SESSIONS.place(stackId, player.getUUID(), snapshot, millis());
        if (handoff) end(live);
        dirty = true;
        block.setSessionId(placed.id());
        // When SESSIONS returns no state, the block gets only its session id.
        if (placed.state() == null) return;
        block.applyPortableState(placed.state());
        if (wasPlaying) {
            block.setPlaying(true);
            AudioManager.get().getOrCreatePlayer(pos, level);
        }
    }

    public static void onMined(ServerPlayer player, PortableMiniBlockEntity mini, boolean drops) {
        release(mini, CarriedSessions.hand(player.getUUID(), drops));
    }

    public static void onRemoved(PortableMiniBlockEntity mini) {
        // Only server levels hold sessions. With no remover, release goes by the block's recorded
        // owner alone.
        if (mini.getLevel() instanceof ServerLevel) release(mini, null);
    }

    /**
     * Runs at most once per block. The first call unplaces the session and records the id on the
     * block; later calls, such as onRemoved after onMined, just return that id.
     */
    private static UUID release(PortableMiniBlockEntity mini, @Nullable UUID remover) {
        UUID released = mini.releasedId();
        if (released != null) return released;
        // The block's recorded owner wins over whoever removes it.
        UUID owner = mini.getOwnerUUID() != null ? mini.getOwnerUUID() : remover;
        // The queue is capped at maxQueueSize, as in snapshot.
        PortableSpeakerState state = mini.capturePortableState(SoundstageConfig.maxQueueSize());
        UUID id = SESSIONS.unplace(mini.portableSessionId(),
                owner == null ? new UUID(0, 0) : owner, remover, state, millis());
        mini.released(id);
        dirty = true;
        return id;
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        long ticks = server.getTickCount();
        // Skips the 1024-slot scan when nobody holds a live session.
        if (!BY_HOLDER.isEmpty()) for (int slot = 0; slot < PortableAudio.SLOTS; slot++) {
            Live live = LIVE.get(slot);
            if (live != null) tickLive(server, live, ticks);
        }
        long now = System.nanoTime();
        // Example: a change made one minute after the last save waits four more minutes. dirty is
        // cleared before the save, so later changes set it again.
        if (dirty && file != null && now - savedNanos >= SAVE_EVERY_NANOS) {
            savedNanos = now;
            dirty = false;
            // liveSnapshot lets the saved data include the current state of sessions that are
            // still live.
            CarriedSpeakerFile.save(file, SESSIONS.saved(PortableAudioManager::liveSnapshot));
        }
    }

    private static void tickLive(MinecraftServer server, Live live, long ticks) {
        ServerPlayer player = server.getPlayerList().getPlayer(live.holder);
        // Logging out, dying or changing level pauses the session.
        if (player == null || !player.isAlive() || Players.level(player) != live.level) {
            pause(live);
            return;
        }
        // Carrying the stack anywhere in the inventory, or on the menu cursor, resets the missing
        // timer.
        if (carries(player, live.id)) {
            live.missingSince = -1L;
        } else if (!stillInHand(player, live, ticks)) {
            pause(live);
            return;
        }

        // Audience and carrier packets refresh every 4 ticks; scheduler metadata and undo expiry
        // run every 20 ticks.
        if (ticks % 4L == 0L) publish(player, live);
        if (ticks % 20L == 0L) {
            TrackScheduler scheduler = AudioManagerState.scheduler(live.pos, live.level);
            if (scheduler != null) {
                scheduler.syncMetadata();
                scheduler.expireUndo(System.nanoTime());
            }
        }
    }

    /** Creative players get a short grace period before a missing stack pauses the session. */
    private static boolean stillInHand(ServerPlayer player, Live live, long ticks) {
        // Non-creative players pause at once. Example: a stack first missed at tick 100 keeps the
        // session through tick 159 and pauses it at tick 160, since 160 minus 100 is not below 60.
        if (!player.isCreative()) return false;
        if (live.missingSince < 0) live.missingSince = ticks;
        return ticks - live.missingSince < CREATIVE_CURSOR_GRACE_TICKS;
    }

    public static void forgetPlayer(ServerPlayer player) {
        // Pauses the player's live session, then stamps every portable session found in their
        // inventory with the current time.
        Live live = BY_HOLDER.get(player.getUUID());
        if (live != null) pause(live);
        long now = millis();
        int size = player.getInventory().getContainerSize();
        for (int i = 0; i < size; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(ModItems.speaker(SpeakerKind.PORTABLE_MINI).get())) {
                SESSIONS.touch(ItemData.portableSession(stack), now);
            }
        }
    }

    public static void serverStarting(MinecraftServer server) {
        // Live state from before is dropped without pausing; sessions are then loaded and expired
        // against the current time.
        clearLive();
        SESSIONS.clear();
        file = CarriedSpeakerFile.path(server);
        CarriedSpeakerFile.load(file, SESSIONS);
        SESSIONS.expire(millis());
        dirty = false;
        // The five-minute save interval starts from now.
        savedNanos = System.nanoTime();
    }

    public static void serverStopping() {
        // Pausing every Live first writes its snapshot into SESSIONS and tells its hearers it
        // ended, before the blocking save.
        for (int slot = 0; slot < PortableAudio.SLOTS; slot++) {
            Live live = LIVE.get(slot);
            if (live != null) pause(live);
        }
        if (file != null) CarriedSpeakerFile.saveAndWait(file,
                SESSIONS.saved(PortableAudioManager::liveSnapshot));
        clearLive();
        SESSIONS.clear();
        file = null;
        dirty = false;
    }

    @Nullable
    private static Live goLive(ServerPlayer player, ItemStack stack, @Nullable UUID id) {
        // Reuses the holder's Live when it is already this session; a different one is paused,
        // since a holder has at most one.
        Live current = BY_HOLDER.get(player.getUUID());
        if (current != null && current.id.equals(id)) return current;
        if (current != null) pause(current);

        CarriedSessions.Start<PortableSpeakerState> start =
                SESSIONS.start(id, player.getUUID(), PortableSpeakerState.fresh(player.getUUID()), millis());
        // ELSEWHERE shows an action-bar message; any other outcome that is not LIVE fails
        // silently.
        if (start.outcome() == CarriedSessions.Outcome.ELSEWHERE) {
            PlayerMessage.actionBar(player, Component.translatable("message.soundstage.portable.elsewhere"));
            return null;
        }
        if (start.outcome() != CarriedSessions.Outcome.LIVE) return null;
        // When SESSIONS settles on another id, the stack is rewritten so carries and publish keep
        // matching it.
        if (!start.id().equals(id)) ItemData.setPortableSession(stack, start.id());

        Live live = new Live(start.id(), player, start.slot(), start.state());
        LIVE.set(live.slot, live);
        BY_HOLDER.put(live.holder, live);
        PortableAudio.SERVER.set(live.slot, live.entityId);
        dirty = true;
        // Publishes at once instead of waiting for the next 4-tick boundary.
        publish(player, live);
        return live;
    }

    private static void play(Live live) {
        // Marks the receiver as playing and makes sure an audio player exists at the virtual
        // position.
        live.receiver.setPlaying(true);
        AudioManager.get().getOrCreatePlayer(live.pos, live.level);
    }

    private static boolean playing(Live live) {
        TrackScheduler scheduler = AudioManagerState.scheduler(live.pos, live.level);
        return scheduler != null && scheduler.isActivelyPlaying();
    }

    private static boolean hasMedia(Live live) {
        ReceiverState state = live.receiver.receiverState();
        return !state.currentTrackData().isEmpty() || !state.queueData().isEmpty();
    }

    private static void pause(Live live) {
        // The snapshot goes into SESSIONS before end removes the audio player.
        SESSIONS.pause(live.id, snapshot(live), millis());
        end(live);
        dirty = true;
    }

    private static PortableSpeakerState snapshot(Live live) {
        TrackScheduler scheduler = AudioManagerState.scheduler(live.pos, live.level);
        // The scheduler is persisted synchronously before the receiver state is captured, with the
        // queue capped at maxQueueSize.
        if (scheduler != null) scheduler.persistNowSync();
        return PortableSpeakerState.capture(live.receiver.receiverState(), SoundstageConfig.maxQueueSize());
    }

    @Nullable
    private static PortableSpeakerState liveSnapshot(UUID id) {
        // Linear search over live sessions; returns null for a session that is not live.
        for (Live live : BY_HOLDER.values()) {
            if (live.id.equals(id)) return snapshot(live);
        }
        return null;
    }

    private static void end(Live live) {
        // compareAndSet and the two-argument remove only clear entries that still point at this
        // Live, so a newer session in the same slot or for the same holder survives.
        LIVE.compareAndSet(live.slot, live, null);
        BY_HOLDER.remove(live.holder, live);
        PortableAudio.SERVER.clear(live.slot);
        MinecraftServer server = live.level.getServer();
        // Players who were hearing the radio are told it ended.
        if (server != null && !live.hearers.isEmpty()) {
            PortableCarrierS2CPacket ended = PortableCarrierS2CPacket.ended(live.pos);
            for (UUID hearer : live.hearers) {
                ServerPlayer viewer = server.getPlayerList().getPlayer(hearer);
                if (viewer != null) Network.sendToPlayer(viewer, ended);
            }
        }
        live.hearers.clear();
        if (AudioManagerState.created()) AudioManager.get().removePlayer(live.pos, live.level);
        // The carrier position is dropped later through ReceiverHooks, so until then carrierBlock
        // still reports the last position.
        ReceiverHooks.later(() -> CARRIER_AT.remove(live.key));
    }

    private static void clearLive() {
        // Drops every lookup without pausing anything or notifying anyone.
        for (int slot = 0; slot < PortableAudio.SLOTS; slot++) LIVE.set(slot, null);
        CARRIER_AT.clear();
        BY_HOLDER.clear();
        PortableAudio.SERVER.clearAll();
    }

    private static void publish(ServerPlayer owner, Live live) {
        // Each call moves the carrier position and the member anchor to the owner's block.
        BlockPos at = owner.blockPosition();
        CARRIER_AT.put(live.key, at);
        // Carried radios follow the carrier's position.
        live.members.carriedAt(at);
        // The audience is the owner plus every player that ReceiverAudiences counts as hearing the
        // virtual position.
        Set<ServerPlayer> heard = ReceiverAudiences.hearers(live.level, live.pos);
        // Held means the session's stack is in either hand, not merely somewhere in the inventory.
        boolean held = ItemData.hasPortableSession(owner.getMainHandItem(), live.id)
                || ItemData.hasPortableSession(owner.getOffhandItem(), live.id);
        int version = live.receiver.version();
        // A change forces a resend to everyone; otherwise only new hearers get the packet.
        // Example: hearers {A,B}, audience now {A,C}, nothing changed: C gets a carrier packet, A
        // gets nothing and B gets an ended packet.
        boolean changed = held != live.held
                || version != live.toldVersion
                || owner.getId() != live.entityId;
        live.held = held;
        live.toldVersion = version;
        live.entityId = owner.getId();
        PortableAudio.SERVER.set(live.slot, live.entityId);

        live.current.clear();
        PortableCarrierS2CPacket told = null;
        for (ServerPlayer candidate : live.level.players()) {
            if (candidate != owner && !heard.contains(candidate)) continue;
            live.current.add(candidate.getUUID());
            if (!changed && live.hearers.contains(candidate.getUUID())) continue;
            // Built lazily, at most once per publish, and shared by every recipient.
            if (told == null) told = carrierPacket(live, held);
            Network.sendToPlayer(candidate, told);
        }

        MinecraftServer server = live.level.getServer();
        if (server != null) for (UUID old : live.hearers) {
            if (live.current.contains(old)) continue;
            ServerPlayer gone = server.getPlayerList().getPlayer(old);
            if (gone != null) Network.sendToPlayer(gone, PortableCarrierS2CPacket.ended(live.pos));
        }
        // hearers becomes this call's audience, which end and the next publish rely on.
        live.hearers.clear();
        live.hearers.addAll(live.current);
    }

    private static PortableCarrierS2CPacket carrierPacket(Live live, boolean held) {
        ReceiverState state = live.receiver.receiverState();
        return new PortableCarrierS2CPacket(live.pos, live.entityId, held, true,
                live.receiver.isPlaying(), state.volume(), state.loopMode(), state.shuffle(), state.levelling(),
                state.locked(), state.ownerUUID());
    }

    private static boolean carries(ServerPlayer player, UUID id) {
        // The cursor stack of an open menu counts, so moving the item inside a container does not
        // pause the session.
        if (ItemData.hasPortableSession(player.containerMenu.getCarried(), id)) return true;
        int size = player.getInventory().getContainerSize();
        for (int i = 0; i < size; i++) {
            if (ItemData.hasPortableSession(player.getInventory().getItem(i), id)) return true;
        }
        return false;
    }

    /**
     * SESSIONS and PacketThrottle receive wall-clock milliseconds; the save interval uses
     * System.nanoTime instead.
     */
    private static long millis() {
        return System.currentTimeMillis();
    }
}
