/*
 * Keeps the client's side of streamed audio: one ClientAudioReceiver per receiver block position,
 * the speakers the server declared for each receiver, and portable carriers that follow an entity.
 * tick runs once a tick with the Minecraft client. It captures the listener's pose, moves
 * carriers, drops receivers that went silent out of earshot and plans voices. handlePacket,
 * handleListen and playListened read that captured listener from whichever thread delivers
 * packets, and lock each receiver while they declare, decode and play. A receiver's declared
 * speakers are applied only once declareSpeakers has stored a revision that matches the revision
 * the receiver is waiting for. play then buffers frames and reconciles speaker streams through
 * MinecraftSpeakerHost.
 */
package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.audio.SoundSupport;
import com.callaza.soundstage.audio.WorldNight;
import com.callaza.soundstage.block.PortableMiniBlockEntity;
import com.callaza.soundstage.block.ReceiverState;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.core.HearingLimit;
import com.callaza.soundstage.core.ReceiverContact;
import com.callaza.soundstage.core.ReceiverRestart;
import com.callaza.soundstage.core.SilenceTally;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.SpeakerDispatch;
import com.callaza.soundstage.core.SpeakerHost;
import com.callaza.soundstage.core.SpeakerId;
import com.callaza.soundstage.core.acoustics.data.AcousticsData;
import com.callaza.soundstage.core.link.MemberBoxes;
import com.callaza.soundstage.network.AudioPacket;
import com.callaza.soundstage.network.SpeakerSettingsS2CPacket;
import com.callaza.soundstage.registry.ModBlocks;
import com.callaza.soundstage.util.PlayerMessage;

import dev.calbevel.armalib.audio.opus.OpusCodec;
import dev.calbevel.armalib.render.Cameras;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3fc;
import org.slf4j.LoggerFactory;

/**
 * Client side of the audio network: every receiver's stream, keyed by its position.
 */
public class AudioDecoder {
    /**
     * Concurrent because tick and the packet handlers both read and edit it, and the handlers may
     * run off the main thread, as the one-time thread log in handlePacket reports.
     */
    private static final Map<BlockPos, ClientAudioReceiver> receivers = new ConcurrentHashMap<>();
    /** Bumped when the receiver map changes; lets callers cache a snapshot of the values instead
     *  of copying the map every tick. */
    private static final AtomicInteger RECEIVERS_EDITED = new AtomicInteger();
    /** Last snapshot used by {@link #planVoices}. */
    private static ClientAudioReceiver[] heldReceivers = new ClientAudioReceiver[0];
    /**
     * Starts at -1 so it can never match the counter, which starts at 0; the first planVoices call
     * therefore always takes a snapshot.
     */
    private static int heldReceiversAt = -1;

    /** The stream for this position, created if absent. */
    private static ClientAudioReceiver receiverFor(BlockPos pos) {
        // Plain lookup first, so an existing stream is returned without bumping the edit counter
        // and forcing a new snapshot.
        ClientAudioReceiver held = receivers.get(pos);
        if (held != null) return held;

        // If another thread created the stream between the get and this call, computeIfAbsent
        // returns that one and the counter is still bumped, which costs only one extra snapshot
        // refresh.
        ClientAudioReceiver made = receivers.computeIfAbsent(pos,
            at -> new ClientAudioReceiver(at, new OpusCodec.Decoder()));
        RECEIVERS_EDITED.incrementAndGet();
        return made;
    }

    /** Removes the stream only while it is still this instance's. */
    private static boolean dropReceiver(BlockPos pos, ClientAudioReceiver receiver) {
        // The two-argument remove succeeds only while the map still holds this exact instance, so
        // a newer receiver at the same position is left alone and the counter is not bumped.
        if (!receivers.remove(pos, receiver)) return false;
        RECEIVERS_EDITED.incrementAndGet();
        return true;
    }

    // A counter, not the map size: an add and a remove in the same tick leave the size unchanged.
    /** Refreshes the receiver snapshot when the map has changed, then plans voices for the ear. */
    private static void planVoices(Listener here) {
        // Example: a receiver added and another removed in one tick move the counter from 7 to 9,
        // so the snapshot is rebuilt even though the size is unchanged.
        int edited = RECEIVERS_EDITED.get();
        if (edited != heldReceiversAt) {
            heldReceivers = receivers.values().toArray(new ClientAudioReceiver[0]);
            heldReceiversAt = edited;
        }
        // The snapshot is refreshed before this check, so it stays current even on ticks with no
        // listener.
        if (here == null || heldReceivers.length == 0) return;

        Ear ear = here.ear();
        // The ear gives position and yaw, and feet Y is passed as well; the slot count bounds how
        // many voices the planner may plan.
        VOICES.tick(heldReceivers, ear.x(), ear.y(), ear.z(), here.feetY(), ear.yaw(), StreamingSlots.voiceSlots());
    }

    private static final VoicePlanner VOICES = new VoicePlanner();

    /**
     * One portable carrier, on the client: the entity carrying it, where it is, and a block entity
     * that stands in for it when drawn.
     */
    public static final class Carrier {
        /** The entity carrying it. */
        private volatile int entityId;
        /** Whether it is held in hand. */
        private volatile boolean heldInHand;

        /**
         * Position of the carrier, one block above its entity's feet as set by follow; all zero
         * until the first follow.
         */
        private volatile double x;
        private volatile double y;
        private volatile double z;
        private volatile float yaw;

        /** Where its sound reaches from. */
        private volatile List<SpeakerId> reach = List.of();

        /** Drawn, and given the carrier's state. */
        private final PortableMiniBlockEntity view;

        /**
         * The view is a portable-mini block entity at the carrier's virtual position, so drawing
         * code can treat the carrier like a placed speaker.
         */
        Carrier(BlockPos pos) {
            view = new PortableMiniBlockEntity(pos,
                ModBlocks.speaker(SpeakerKind.PORTABLE_MINI).get().defaultBlockState());
        }

        public int entityId() {
            return entityId;
        }

        public boolean heldInHand() {
            return heldInHand;
        }

        public double x() {
            return x;
        }

        public double y() {
            return y;
        }

        public double z() {
            return z;
        }

        public float yaw() {
            return yaw;
        }

        public PortableMiniBlockEntity view() {
            return view;
        }

        /** Tracks the carrier to its entity, and rebuilds the reach when it has crossed into
         *  another block. */
        void follow(Entity entity) {
            // The old block cell is taken before the position is overwritten. Math.floor keeps
            // negative coordinates in the right cell: -0.5 floors to -1, while a plain int cast
            // would give 0.
            int fromX = (int) Math.floor(x);
            int fromY = (int) Math.floor(y);
            int fromZ = (int) Math.floor(z);

            // One block above the entity's feet.
            x = entity.getX();
            y = entity.getY() + 1.0;
            z = entity.getZ();
            yaw = entity.getYRot();

            int toX = (int) Math.floor(x);
            int toY = (int) Math.floor(y);
            int toZ = (int) Math.floor(z);

            // Only when unknown, or when it has crossed a block, so the reach is not rebuilt
            // every tick for an answer that has not changed.
            if (reach.isEmpty() || toX != fromX || toY != fromY || toZ != fromZ) {
                // The reach is the single block the carrier now occupies. Example: x moving from
                // 3.9 to 4.1 changes the cell from 3 to 4, so the reach is rebuilt.
                reach = List.of(new SpeakerId(toX, toY, toZ));
            }
        }
    }

    /**
     * Carriers keyed by the virtual position their packets name.
     */
    private static final Map<BlockPos, Carrier> CARRIERS = new ConcurrentHashMap<>();
    /**
     * Written only by tick (and cleared by clear); packet handlers read it once into a local so a
     * whole handler works from one pose.
     */
    private static volatile Listener listener;

    /** Applies a carrier update from the server, or drops the carrier when it is no longer active. */
    public static void updateCarrier(com.callaza.soundstage.network.PortableCarrierS2CPacket packet) {
        // A negative slot means the position is not a portable slot, so the packet is ignored.
        int slot = com.callaza.soundstage.audio.PortableAudio.slot(packet.virtualPos());
        if (slot < 0) return;

        if (!packet.active()) {
            // An inactive carrier is removed, and its slot's entity mapping is cleared too.
            CARRIERS.remove(packet.virtualPos());
            com.callaza.soundstage.audio.PortableAudio.CLIENT.clear(slot);
            return;
        }
        // The key is made immutable so a mutable position from the packet cannot change it inside
        // the map.
        Carrier carrier = CARRIERS.computeIfAbsent(packet.virtualPos().immutable(), Carrier::new);

        carrier.entityId = packet.entityId();
        carrier.heldInHand = packet.heldInHand();
        com.callaza.soundstage.audio.PortableAudio.CLIENT.set(slot, packet.entityId());
        Minecraft mc = Minecraft.getInstance();
        // The entity may not be loaded yet; then the position stays as it was until
        // refreshCarriers finds the entity on a later tick.
        Entity entity = mc.level == null ? null : mc.level.getEntity(packet.entityId());
        if (entity != null) carrier.follow(entity);

        // Into the view, so what draws carries the state the server sent.
        ReceiverState controls = carrier.view.receiverState();
        // The view's receiver state is overwritten field by field, so what is drawn always
        // reflects the latest packet.
        controls.setVolume(packet.volume());
        controls.setLoopMode(packet.loopMode());
        controls.setShuffle(packet.shuffle());
        controls.setLevelling(packet.levelling());
        controls.setLocked(packet.locked());
        controls.setOwnerUUID(packet.owner());
        carrier.view.setPlaying(packet.playing());
    }

    /** Returns the carrier at the given virtual position, or null if none exists. */
    @Nullable
    public static Carrier carrier(BlockPos pos) {
        // Guards null because ConcurrentHashMap.get throws on a null key.
        return pos == null ? null : CARRIERS.get(pos);
    }

    /** Once per tick: each carrier follows its entity. */
    private static void refreshCarriers(Minecraft minecraft) {
        // Skipped with no world loaded, since entities cannot be looked up.
        if (minecraft.level == null || CARRIERS.isEmpty()) return;

        for (Carrier carrier : CARRIERS.values()) {
            Entity entity = minecraft.level.getEntity(carrier.entityId);
            // Carriers whose entity is not currently loaded keep their last position.
            if (entity != null) carrier.follow(entity);
        }
    }

    /** Ear position and facing, taken from the camera. */
    private record Ear(double x, double y, double z, float yaw) {
        /** Ear from the camera position, with the yaw derived from the camera's left vector. */
        static Ear ofCamera() {
            net.minecraft.client.Camera camera = Cameras.main();
            Vec3 at = Cameras.position(camera);
            Vector3fc left = Cameras.left(camera);
            // Yaw is the angle of the left vector in the horizontal plane. Example: a left vector
            // of (1, 0, 0) gives 0 degrees, and (0, 0, 1) gives 90 degrees.
            return new Ear(at.x, at.y, at.z, (float) Math.toDegrees(Math.atan2(left.z(), left.x())));
        }
    }

    /** The listener's pose for a tick, captured on the main thread. */
    private record Listener(double x, double feetY, double eyeY, double z, double night, Ear ear) {
    }

    /** Once a tick: captures the listener, follows carriers, and drops silent receivers out of earshot. */
    public static void tick(Minecraft minecraft) {
        Player player = minecraft.player;
        // No listener while the client is closing, has no world or player, or has no connection.
        Listener now = !QuietExit.closing() && minecraft.level != null && player != null
            && minecraft.getConnection() != null
            ? new Listener(player.getX(), player.getY(), player.getEyeY(), player.getZ(),
                WorldNight.of(minecraft.level), Ear.ofCamera())
            : null;
        // The wipe runs only when some receiver is held, and runs before the null listener is
        // published.
        if (now == null && !receivers.isEmpty()) clear();
        listener = now;
        refreshCarriers(minecraft);
        ListenerStreams.tick();

        // One timestamp serves every receiver's silence window this tick.
        long nanos = System.nanoTime();
        receivers.forEach((pos, receiver) -> {
            // A receiver is dropped only with a listener present, only when ReceiverContact
            // reports it silent, and only when it is out of earshot. inEarshot counts a receiver
            // with no declaration as out of earshot.
            if (now != null && ReceiverContact.silent(receiver.heardNanos, receiver.syncNanos())
                && !inEarshot(now, receiver)) {
                // Destroyed only if the identity-checked removal succeeded, so a receiver replaced
                // meanwhile is not destroyed twice or wrongly.
                if (dropReceiver(pos, receiver)) {
                    ListenerStreams.left(pos);
                    receiver.destroy();
                }
                return;
            }
            // Frames are 20 ms, so the lead in frames times 20 gives milliseconds: a lead of 5
            // frames logs as 100.
            SilenceTally.Window window = receiver.silence.close(nanos);
            if (window != null) {
                LoggerFactory.getLogger("Soundstage")
                    .info(window.describe("receiver " + pos.toShortString(), receiver.leadFrames * 20L));
            }
        });
        // Planned after the drops, so the snapshot taken in planVoices already excludes removed
        // receivers.
        planVoices(now);
    }

    private static boolean inEarshot(Listener here, ClientAudioReceiver receiver) {
        // No margin, and a receiver without a declaration counts as out of reach.
        return reaches(here, receiver.receiverPos, 0.0, false);
    }

    /** What the server declared for a receiver, derived once when the declaration arrives so the
     *  audio thread reads lists that never change. */
    private record Heard(float master, int limit, long revision, java.util.List<BlockPos> positions,
        java.util.List<SpeakerAcoustics> kinds, java.util.List<Integer> trims, Sent sent,
        MemberBoxes speakers) {
        /**
         * Builds per-speaker lists in packet order, so index i of positions, kinds and trims
         * describes the same speaker.
         */
        static Heard of(SpeakerSettingsS2CPacket packet) {
            int n = packet.speakers().size();
            java.util.List<BlockPos> positions = new java.util.ArrayList<>(n);
            java.util.List<SpeakerAcoustics> kinds = new java.util.ArrayList<>(n);
            java.util.List<Integer> trims = new java.util.ArrayList<>(n);
            var data = com.callaza.soundstage.core.acoustics.data.AcousticsData.defaults();
            var bound = new com.callaza.soundstage.core.link.DeliveryBound(data);
            var speakers = new com.callaza.soundstage.core.link.MemberBoxes();
            for (var speaker : packet.speakers()) {
                positions.add(speaker.pos());
                kinds.add(speaker.kind());
                trims.add(speaker.trim());
                // DeliveryBound gets each speaker's block centre, offset by 0.5 on every axis,
                // together with its kind, trim, channel, delay and placement.
                bound.add(speaker.kind(), speaker.trim(), speaker.channel(), speaker.delayFrames(),
                    speaker.placement(),
                    speaker.pos().getX() + 0.5, speaker.pos().getY() + 0.5, speaker.pos().getZ() + 0.5);
                // MemberBoxes gets the block's corner coordinates, not the centre.
                speakers.add(speaker.pos().getX(), speaker.pos().getY(), speaker.pos().getZ());
            }
            // Finished once every speaker is added, before the boxes are reachable through the
            // returned record.
            speakers.finish();
            double liftDb = com.callaza.soundstage.core.PlayedLevel.db(packet.lift());
            // Master gain comes from the declared volume and the lift converted to dB. The lists
            // are copied with List.copyOf so readers on the audio thread see unmodifiable lists.
            return new Heard((float) data.volume().playedGain(packet.volume(), liftDb),
                packet.reachCap(), packet.revision(),
                java.util.List.copyOf(positions), java.util.List.copyOf(kinds),
                java.util.List.copyOf(trims), new Sent(bound, packet.volume(), liftDb, packet.reachCap()),
                speakers);
        }
    }

    /** A receiver's reach in blocks, recomputed only when the night or the crossover changes. */
    private static final class Sent {
        private final com.callaza.soundstage.core.link.DeliveryBound bound;
        private final int volume;
        private final double liftDb;
        private final int limit;

        /**
         * NaN never equals any value, itself included, and MIN_VALUE serves the same purpose for
         * the crossover, so the first call always computes.
         */
        private double night = Double.NaN;
        private int crossover = Integer.MIN_VALUE;
        private double blocks;

        Sent(com.callaza.soundstage.core.link.DeliveryBound bound, int volume, double liftDb, int limit) {
            this.bound = bound;
            this.volume = volume;
            this.liftDb = liftDb;
            this.limit = limit;
        }

        /** The reach in force for this night and crossover. */
        synchronized double blocks(double nightNow, int crossover) {
            if (nightNow != night || crossover != this.crossover) {
                bound.crossover(crossover);
                blocks = bound.blocks(volume, liftDb, limit, nightNow);
                night = nightNow;
                this.crossover = crossover;
            }
            return blocks;
        }
    }

    /**
     * The latest declaration per receiver position; replaced whole on each declareSpeakers.
     */
    private static final Map<BlockPos, Heard> HEARD = new ConcurrentHashMap<>();

    /** The last reach cap the server stated; used for receivers without a declaration. */
    private static volatile int lastLimit = 1000;

    /**
     * How far past its reach a receiver already held stays heard, so a listener stepping back and
     * forth over the edge does not open and close its streams every few packets.
     */
    private static final double NEAR_HYSTERESIS = 16.0;

    /** The stated reach limit for this receiver, or the last one stated. */
    public static int reachLimit(@Nullable BlockPos receiver) {
        Heard heard = receiver == null ? null : HEARD.get(receiver);
        return heard != null ? heard.limit() : lastLimit;
    }

    /** The farthest a speaker of this receiver can be heard, in blocks. */
    public static int reachCap(@Nullable BlockPos receiver) {
        Heard heard = receiver == null ? null : HEARD.get(receiver);
        // An undeclared receiver falls back to the last cap any declaration stated, then
        // ReachLimit converts it to blocks.
        int limit = heard != null ? heard.limit() : lastLimit;
        return com.callaza.soundstage.core.acoustics.ReachLimit.capBlocks(limit);
    }

    public static float masterGain(@Nullable BlockPos receiver) {
        Heard heard = receiver == null ? null : HEARD.get(receiver);
        // 1 is unity gain for a receiver without a declaration.
        return heard != null ? heard.master() : 1f;
    }

    /**
     * Records a receiver's declared speakers, and applies them to its stream when the stream is
     * waiting for this revision.
     */
    public static void declareSpeakers(SpeakerSettingsS2CPacket packet) {
        // Stored first, so the declare call below and later packets read the new declaration.
        HEARD.put(packet.receiverPos(), Heard.of(packet));
        lastLimit = packet.reachCap();
        // Speakers previously mapped to this receiver are removed before the new list is added, so
        // a speaker dropped from the receiver stops being reported. A speaker named by two
        // receivers keeps the last declaration that named it.
        DECLARED.values().removeIf(held -> held.receiver().equals(packet.receiverPos()));
        for (var speaker : packet.speakers()) DECLARED.put(speaker.pos(), new Declared(packet.receiverPos(), speaker));

        ClientAudioReceiver receiver = receivers.get(packet.receiverPos());
        if (receiver == null) return;
        // Applied now only if the stream already asked for exactly this revision; otherwise the
        // next audio or listen packet carrying this revision applies it through declare.
        synchronized (receiver) {
            if (!receiver.destroyed && receiver.wantedRevision == packet.revision())
                declare(receiver, packet.revision(), receiver.crossoverHz);
        }

        // Runs outside the receiver lock and whether or not the revision matched.
        receiver.followDeclared(packet.speakers());
    }

    /** The properties the server last reported for an in-world speaker, if any. */
    @Nullable
    public static SpeakerSettingsS2CPacket.Speaker declared(BlockPos speaker) {
        Declared held = DECLARED.get(speaker);
        return held == null ? null : held.speaker();
    }

    /** Each in-world speaker, and the receiver it plays, from the last declaration about that receiver. */
    private record Declared(BlockPos receiver, SpeakerSettingsS2CPacket.Speaker speaker) {
    }

    /**
     * Keyed by speaker block position, so in-world speakers can look up their own settings.
     */
    private static final Map<BlockPos, Declared> DECLARED = new ConcurrentHashMap<>();

    /** Drops everything held, the listener included; the next tick republishes it. */
    public static void clear() {
        // The listener goes first so packet handlers racing with the wipe stop before recreating
        // streams.
        listener = null;
        VOICES.forget();
        ListenerStreams.clear();
        DECLARED.clear();
        HEARD.clear();
        CARRIERS.clear();
        com.callaza.soundstage.audio.PortableAudio.CLIENT.clearAll();
        // A ConcurrentHashMap key set may be iterated while entries are removed; removeReceiver
        // also destroys each stream.
        for (BlockPos receiver : receivers.keySet()) removeReceiver(receiver);
    }

    private static boolean speakersMuted() {
        Options options = Minecraft.getInstance().options;
        // Muted when either the master or the records volume is zero or below.
        return options.getSoundSourceVolume(SoundSource.MASTER) <= 0f
            || options.getSoundSourceVolume(SoundSource.RECORDS) <= 0f;
    }

    public static boolean hearsAny() {
        return !receivers.isEmpty();
    }

    public static Collection<ClientAudioReceiver> receivers() {
        // A live view of the map, not a copy.
        return receivers.values();
    }

    public static ClientAudioReceiver getReceiver(BlockPos pos) {
        return receivers.get(pos);
    }

    public static void removeReceiver(BlockPos pos) {
        // Always tells ListenerStreams, even when no stream is held at this position.
        ListenerStreams.left(pos);

        ClientAudioReceiver receiver = receivers.remove(pos);
        if (receiver != null) {
            RECEIVERS_EDITED.incrementAndGet();
            receiver.destroy();
        }
    }

    /**
     * Whether audio for this receiver is kept or dropped: it must be in reach, with extra margin
     * once it is held, and a new receiver must also be admitted by the receiver limit.
     */
    private static boolean heard(BlockPos receiverPos, Listener here) {
        // A held receiver is kept up to NEAR_HYSTERESIS blocks past its reach. Past that it is
        // removed here and the packet is dropped.
        if (receivers.containsKey(receiverPos)) {
            // Held receivers get extra margin, so a listener on the edge does not allocate and
            // discard the same stream every few packets.
            if (reaches(here, receiverPos, NEAR_HYSTERESIS, true)) return true;

            removeReceiver(receiverPos);
            return false;
        }

        // A new receiver gets no margin, but a receiver without a declaration counts as in reach,
        // so its first packets can create the stream.
        if (!reaches(here, receiverPos, 0.0, true)) return false;

        // Only new streams are held to the limit.
        return HearingLimit.admits(false, receivers.size());
    }

    /** In reach by the receiver's declared state, with {@code beyond} added to the radius.
     *  {@code undeclared} is the answer for a receiver with no declaration. */
    private static boolean reaches(Listener here, BlockPos receiverPos, double beyond, boolean undeclared) {
        Heard heard = HEARD.get(receiverPos);
        // Without a declaration the caller's choice decides: true for packets, false for tick's
        // earshot check.
        if (heard == null) return undeclared;

        // The receiver's crossover when it has a stream, otherwise 80 Hz.
        ClientAudioReceiver receiver = receivers.get(receiverPos);
        // Receivers with no stream yet use 80 Hz, so a crossover is always available for the reach
        // calculation.
        int crossover = receiver != null ? receiver.crossoverHz : 80;

        // Example: a reach of 48 blocks plus the default delivery margin plus 16 for a held
        // receiver gives the radius tested against the listener's eye position.
        double radius = heard.sent().blocks(here.night(), crossover)
            + AcousticsData.defaults().deliveryMarginBlocks() + beyond;

        // A carrier is heard from where its entity is, not from declared speaker blocks.
        Carrier carried = com.callaza.soundstage.audio.PortableAudio.isVirtualPos(receiverPos)
            ? CARRIERS.get(receiverPos) : null;
        // A carrier's reach is the single block it occupies, refreshed by follow as the entity
        // moves.
        if (carried != null) return com.callaza.soundstage.core.HearingLimit.inReach(
            here.x(), here.eyeY(), here.z(), carried.reach, radius);
        return heard.speakers().within(here.x(), here.eyeY(), here.z(), radius);
    }

    /**
     * Ensures the handling thread is logged once, by the first packet only.
     */
    private static final AtomicBoolean THREAD_REPORTED = new AtomicBoolean();
    private static final AtomicBoolean UNAVAILABLE_REPORTED = new AtomicBoolean();

    /** Whether this client has told its player audio is off — once per session. */
    private static boolean unavailableTold;

    /** Logs once that audio cannot be decoded, and why. */
    private static void reportAudioUnavailable() {
        // compareAndSet lets only the first caller log, however many packets arrive.
        if (!UNAVAILABLE_REPORTED.compareAndSet(false, true)) return;

        LoggerFactory.getLogger("Soundstage").error(
            "Soundstage cannot play audio on this system: the Opus native library did not load for this platform, "
                + "so incoming audio is being dropped.",
            OpusCodec.unavailableCause());
    }

    /** Tells the player once, on joining a world, that audio is unavailable on this system. */
    public static void joined(LocalPlayer player) {
        // Does nothing when audio is available or the player was already told.
        if (unavailableTold || SoundSupport.available()) return;

        unavailableTold = true;

        // A named unsupported system gets the message naming it; otherwise the generic unavailable
        // message is used.
        String system = SoundSupport.unsupportedSystem();
        MutableComponent message = system != null
            ? Component.translatable("chat.soundstage.unsupported_computer", system)
            : Component.translatable("chat.soundstage.audio_unavailable");

        PlayerMessage.chat(player, message.withStyle(ChatFormatting.RED));
    }

    /**
     * Decodes a streamed audio packet into its receiver's buffer, creating the receiver if needed,
     * and drops the packet when nobody is listening or the receiver is out of reach.
     */
    public static void handlePacket(AudioPacket packet) {
        // Without the native codec nothing can be decoded, so packets are dropped after the
        // one-time log.
        if (!OpusCodec.available()) {
            reportAudioUnavailable();
            return;
        }

        // No listener means the player is not in a world.
        Listener here = listener;
        if (here == null || QuietExit.closing()) return;

        if (!THREAD_REPORTED.getAndSet(true))
            LoggerFactory.getLogger("Soundstage").info("Soundstage: audio packets are handled on {}{}",
                Thread.currentThread().getName(),
                Minecraft.getInstance().isSameThread() ? " (the main thread)" : " (not the main thread)");

        // heard may also remove a held receiver that has moved out of reach.
        if (!heard(packet.receiverPos, here)) return;

        // The lock keeps this packet's declare, decode and play from interleaving with a listen, a
        // declaration or another packet on the same receiver.
        ClientAudioReceiver receiver = receiverFor(packet.receiverPos);
        synchronized (receiver) {
            // tick or removeReceiver may have destroyed the stream after it was fetched.
            if (receiver.destroyed) return;

            // The world was left after the receiver was fetched.
            if (listener == null) {
                dropReceiver(receiver.receiverPos, receiver);
                receiver.destroy();
                return;
            }

            // A broadcast replaces any listen on this receiver.
            if (receiver.listening != null) stopListening(receiver);

            // Records the packet's revision and crossover on every packet; the speakers are
            // applied when a matching declaration is already held.
            declare(receiver, packet.revision, packet.crossoverHz);

            // A new stream starts its decoders and mastering over.
            if (packet.stream != receiver.stream) {
                receiver.stream = packet.stream;
                receiver.resetDecoders();
                receiver.mastering.reset();
            }

            // Three decodes: the Opus payload as little-endian PCM, the same payload as mono, and
            // the separate surround payload.
            byte[] rawPcm = receiver.decoder.decodeLittleEndian(packet.opusData);
            short[] mono = receiver.decodeMono(packet.opusData);
            short[] surround = receiver.decodeSurround(packet.surround);

            play(receiver, packet.sequenceNumber, packet.timecodeMillis, packet.resumedAfterGap, packet.flush, rawPcm,
                surround, mono, packet.mastering);
        }
    }

    /** Starts or ends a listen on a receiver, as the server grants or withdraws it. */
    public static void handleListen(com.callaza.soundstage.network.ListenS2CPacket packet) {
        if (!OpusCodec.available()) {
            reportAudioUnavailable();
            return;
        }

        Listener here = listener;
        if (here == null || QuietExit.closing()) return;

        BlockPos pos = packet.receiverPos();
        // The listen is refused, and any current listen on the receiver ends, unless the packet
        // names a listen, the receiver is in reach and ListenerStreams accepts the key.
        if (!packet.names() || !heard(pos, here) || !ListenerStreams.heard(packet.key(), pos)) {
            ListenerStreams.left(pos);

            ClientAudioReceiver held = receivers.get(pos);
            // Locked because stopListening resets playback state that packet handlers also touch.
            if (held != null) synchronized (held) {
                if (held.listening != null) stopListening(held);
            }
            return;
        }

        ClientAudioReceiver receiver = receiverFor(pos);
        synchronized (receiver) {
            if (receiver.destroyed) return;

            // Another key is another listen: playback starts over for it.
            if (!packet.key().equals(receiver.listening)) {
                startOver(receiver);
                receiver.listening = packet.key();
            }
            declare(receiver, packet.revision(), packet.crossoverHz());

            // Saved for playListened, which masters each listened frame with these settings.
            receiver.listenedMastering = new AudioPacket.ClientMastering(packet.volume(), packet.levelling());
            // Counts as contact, so tick does not treat the receiver as silent while the listen
            // waits for frames.
            receiver.heardNanos = receiver.syncNanos();
        }
    }

    /** Plays one frame of a listen on its receiver. */
    static void playListened(BlockPos pos, String key, long sequence, byte[] pcm, boolean resumedAfterGap) {
        // Frames for a position with no stream are dropped; this method never creates one.
        Listener here = listener;
        if (here == null || QuietExit.closing()) return;

        ClientAudioReceiver receiver = receivers.get(pos);
        if (receiver == null) return;

        synchronized (receiver) {
            // Frames for any other key, or after the listen ended, are dropped.
            if (receiver.destroyed || !key.equals(receiver.listening)) return;
            // Listens carry 20 ms frames numbered from their sequence, so sequence 50 gets
            // timecode 1000 ms. The PCM is cloned so play works on its own copy; there is no
            // surround or mono for a listen.
            play(receiver, sequence, sequence * 20L, resumedAfterGap, false, pcm.clone(), null, null,
                receiver.listenedMastering);
        }
    }

    /** Ends the listen and restarts playback. */
    private static void stopListening(ClientAudioReceiver receiver) {
        // ListenerStreams is told first, then the key is cleared so late frames for it are
        // rejected.
        ListenerStreams.left(receiver.receiverPos);
        receiver.listening = null;
        startOver(receiver);
    }

    /** Tears down playback and restarts it from nothing. */
    private static void startOver(ClientAudioReceiver receiver) {
        // Every piece of buffered and derived state is reset before the speaker streams are
        // released, so a restart begins from an empty ring.
        receiver.arrivalLateness.rebase();
        receiver.ring.clear();
        receiver.effects.reset();
        receiver.forgetRenders();
        receiver.timeline().clear();
        receiver.resumeFloorSequence = -1;
        receiver.resetDecoders();
        receiver.mastering.reset();

        releaseAll(receiver, receiver.receiverPos);
    }

    private static void declare(ClientAudioReceiver receiver, long revision, int crossoverHz) {
        // Recorded even when nothing new is applied, so a later declaration can match it.
        receiver.crossoverHz = crossoverHz;
        receiver.wantedRevision = revision;

        // Applied only when the declaration matches the wanted revision and has not been applied yet.
        Heard heard = HEARD.get(receiver.receiverPos);
        if (heard == null || heard.revision() != revision) return;
        // A revision already applied is not applied again, so repeated packets with the same
        // revision cost nothing.
        if (receiver.declaredRevision == revision) return;

        boolean subwoofer = false;
        // The receiver counts as subwoofer-linked when any declared kind is a subwoofer.
        for (var kind : heard.kinds()) subwoofer |= kind.isSubwoofer();

        receiver.declare(heard.positions(), heard.kinds(), heard.trims());

        receiver.subwooferLinked = subwoofer;
        receiver.speakerCount = heard.positions().size();
        // The receiver shares the declaration's unmodifiable position list rather than a copy.
        receiver.heardFrom = heard.positions();
        receiver.declaredRevision = revision;
    }

    /** Buffers an already-decoded sequence and dispatches it to its speakers, with mastering applied. */
    private static void play(ClientAudioReceiver receiver, long sequence, long timecodeMillis, boolean resumedAfterGap,
                             boolean flush, byte[] rawPcm, short[] surround, short[] mono,
                             @org.jetbrains.annotations.Nullable AudioPacket.ClientMastering clientMastering) {
        BlockPos receiverPos = receiver.receiverPos;
        long nowNanos = receiver.syncNanos();
        // Any played frame counts as contact for tick's silence check.
        receiver.heardNanos = nowNanos;

        // A renumbered sequence belongs to a new incarnation, not contiguous with anything held.
        boolean renumbered = ReceiverContact.renumbered(sequence, receiver.ring.lowestSequence());

        // Lateness tracking restarts on sequence 0, renumbering, a resume after a gap, or a flush.
        // A resume after a gap does not clear the ring below; the other three do.
        if (sequence == 0 || renumbered || resumedAfterGap || flush) receiver.arrivalLateness.rebase();
        receiver.arrivalLateness.observe(sequence, nowNanos);
        int recommendedLead = receiver.arrivalLateness.leadFrames(nowNanos, 25);
        // Peak lateness in whole 20 ms frames, by integer division: 45,000,000 ns gives 2 frames.
        receiver.latenessFrames = (int) (receiver.arrivalLateness.peakLatenessNanos(nowNanos)
            / 20000000L);

        // The ring, renders, timeline and resume floor are cleared, and the streams are released,
        // before this sequence is buffered, so it starts the new run.
        if (sequence == 0 || renumbered || flush) {
            receiver.ring.clear();
            receiver.forgetRenders();
            receiver.timeline().clear();
            receiver.resumeFloorSequence = -1;
            releaseAll(receiver, receiverPos);
        }
        // Recorded after any clear, so the new timeline begins with this frame.
        receiver.timeline().record(sequence, timecodeMillis);

        if (rawPcm != null) {
            if (clientMastering != null) {
                // With mastering settings, the raw and mono PCM go through the receiver's
                // mastering before buffering; without them its state is reset.
                receiver.mastering.master(rawPcm, mono, clientMastering.volume(), clientMastering.levelling());
            } else {
                receiver.mastering.reset();
            }
        }
        if (rawPcm != null) {
            receiver.addSequence(sequence, rawPcm, surround, mono);
            receiver.refreshSurroundLayout();

            ClientAudioReceiver.VoicePlan voices = receiver.voices;
            long previousPacketNanos = receiver.lastPacketNanos;
            // Zero for the first packet, since there is no previous time to measure from.
            long sinceLast = previousPacketNanos == 0 ? 0 : nowNanos - previousPacketNanos;
            receiver.lastPacketNanos = nowNanos;
            long starvedMillis = receiver.edgeStarvedMillis(nowNanos);

            // When a restart is due, every stream restarts and resumes from a floor sequence.
            if (ReceiverRestart.due(resumedAfterGap, sinceLast,
                receiver.leadFrames, starvedMillis, recommendedLead) && !receiver.streams.isEmpty()) {
                // The highest next-to-read sequence among the streams, or -1 when none has a
                // jitter stream; resumeFloor combines it with the ring bounds and the current
                // lead.
                long played = -1;
                for (StreamingSoundInstance held : receiver.streams.values()) {
                    held.setNeedsRestart(true);
                    if (held.getJitterStream() != null)
                        played = Math.max(played, held.getJitterStream().getNextSequenceToRead());
                }
                receiver.resumeFloorSequence = ReceiverRestart.resumeFloor(sequence, played,
                    receiver.resumeFloorSequence, receiver.ring.highestSequence(), receiver.leadFrames);
            }

            // Muted in Minecraft: nothing would play, so every stream is released.
            if (speakersMuted()) {
                if (!receiver.streams.isEmpty()) releaseAll(receiver, receiverPos);
                return;
            }

            // Marking every stalled stream for restart makes the group count as starting over just
            // below.
            if (receiver.everyStreamStalled()) {
                for (StreamingSoundInstance held : receiver.streams.values()) held.setNeedsRestart(true);
            }

            boolean wholeGroupStarting = receiver.streams.isEmpty() || everyStreamRestarts(receiver);
            if (wholeGroupStarting) {
                // The lead takes the recommended value only when the whole group starts, so a
                // playing group's lead is never changed under it.
                receiver.leadFrames = recommendedLead;

                long lowestSequence = receiver.ring.lowestSequence();
                long floor = receiver.resumeFloorSequence;
                long ready = ReceiverRestart.ready(floor, lowestSequence, receiver.ring.highestSequence(), receiver.ring.size());
                // Hold until enough is buffered; while resuming, release what is still held.
                if (ready < receiver.leadFrames) {
                    if (floor != -1) {
                        releaseAll(receiver, receiverPos);
                    }
                    return;
                }
            }

            // Without device-clock joins, a new target or a pending restart restarts the whole group
            // so its members stay in phase.
            Set<BlockPos> targetSet = voices.targets();
            boolean deviceClockJoin = JitterAudioStream.canAlignJoin(receiver);
            // Without device-clock joins, a speaker not in the last dispatch, or any single
            // pending restart, restarts every stream so all stay in phase.
            if (!receiver.streams.isEmpty() && !deviceClockJoin && (joins(receiver, targetSet)
                || anyStreamRestarts(receiver))) {
                for (StreamingSoundInstance held : receiver.streams.values()) held.setNeedsRestart(true);
            }
            // Saved before reconcile, so the next packet compares its targets against this
            // dispatch.
            receiver.lastDispatchTargets = targetSet;
            boolean restartingWholeGroup = !receiver.streams.isEmpty() && everyStreamRestarts(receiver);
            long dispatchAnchor = receiver.getGroupStartSequence();

            // Individual streams align to the playing group only when the device clock allows it
            // and the group is not restarting as a whole.
            boolean alignStarts = deviceClockJoin && !restartingWholeGroup;
            MinecraftSpeakerHost host = new MinecraftSpeakerHost(receiver, receiverPos, dispatchAnchor, alignStarts);
            // reconcile drives the host's callbacks against the planned voice order for this
            // packet.
            SpeakerDispatch.reconcile(host, voices.ordered());

            // Sealed after reconcile, once every begin that joined the group start has called
            // expectOne.
            host.groupStart().seal();
        }
    }

    private static boolean joins(ClientAudioReceiver receiver, Set<BlockPos> targets) {
        // An empty target set never counts as a join.
        for (BlockPos target : targets) if (!receiver.lastDispatchTargets.contains(target)) return true;
        return false;
    }

    private static boolean anyStreamRestarts(ClientAudioReceiver receiver) {
        for (StreamingSoundInstance held : receiver.streams.values()) if (held.isNeedsRestart()) return true;
        return false;
    }

    /** Whether every stream of the receiver is marked for restart. */
    private static boolean everyStreamRestarts(ClientAudioReceiver receiver) {
        for (StreamingSoundInstance held : receiver.streams.values())
            if (!held.isNeedsRestart()) return false;
        // An empty receiver also yields true, so callers check for no streams separately.
        return true;
    }

    /** Releases every speaker stream of this receiver. */
    private static void releaseAll(ClientAudioReceiver receiver, BlockPos receiverPos) {
        if (receiver.streams.isEmpty()) return;
        // A host with anchor -1 and no alignment, used only for its release method.
        MinecraftSpeakerHost stopping = new MinecraftSpeakerHost(receiver, receiverPos, -1, false);
        // Snapshot the keys: release() removes the entry it is given.
        for (BlockPos held : new java.util.ArrayList<>(receiver.streams.keySet())) {
            stopping.release(new SpeakerId(held.getX(), held.getY(), held.getZ()));
        }
    }

    private record MinecraftSpeakerHost(ClientAudioReceiver receiver, BlockPos receiverPos, long dispatchAnchor,
        boolean alignIndividualStarts, GroupStartClock groupStart) implements SpeakerHost {
        MinecraftSpeakerHost(ClientAudioReceiver receiver, BlockPos receiverPos, long dispatchAnchor, boolean alignIndividualStarts) {
            this(receiver, receiverPos, dispatchAnchor, alignIndividualStarts, new GroupStartClock());
        }

        private static BlockPos toPos(SpeakerId id) {
            return new BlockPos(id.x(), id.y(), id.z());
        }

        @Override
        public Set<SpeakerId> heldSpeakers() {
            // Insertion-ordered, so callers see speakers in the streams map's iteration order.
            Set<SpeakerId> out = new java.util.LinkedHashSet<>();
            for (BlockPos pos : receiver.streams.keySet()) out.add(new SpeakerId(pos.getX(), pos.getY(), pos.getZ()));
            return out;
        }

        @Override
        public boolean needsRestart(SpeakerId speaker) {
            // BlockPos compares by coordinates, so a freshly built position finds the stored key.
            var stream = receiver.streams.get(toPos(speaker));
            return stream != null && stream.isNeedsRestart();
        }

        @Override
        public boolean hasLostItsChannel(SpeakerId speaker) {
            var stream = receiver.streams.get(toPos(speaker));
            // A stream still waiting to start has no channel yet, so it is not reported as lost.
            return stream != null && !stream.isPendingStart() && !stream.isChannelOpen();
        }

        @Override
        public void release(SpeakerId speaker) {
            // Removed from the map on the calling thread at once; stopping the sound is posted to
            // the main thread.
            var stream = receiver.streams.remove(toPos(speaker));
            if (stream == null) return;

            receiver.forgetDeviceClock(stream);
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().getSoundManager().stop(stream));
        }

        @Override
        public void begin(SpeakerId speaker) {
            BlockPos pos = toPos(speaker);
            ClientSpeaker declared = receiver.speaker(pos);
            var acoustics = (declared == null) ? null : declared.acoustics();
            // Speakers without acoustics, or refused by mayVoice for the current released count,
            // get no stream.
            if (acoustics == null) return;

            if (!declared.mayVoice(StreamingSlots.released())) return;

            var stream = StreamingSoundInstance.create(declared, receiver);
            // Tested before this stream is put into the map, so it aligns only when other streams
            // already play.
            boolean joinsPlayingGroup = alignIndividualStarts && !receiver.streams.isEmpty();
            stream.setAlignToPlayingGroup(joinsPlayingGroup);

            // A stream aligning to a playing group stays out of the group start.
            if (!stream.isAlignToPlayingGroup()) {
                // Streams outside the alignment join the shared group start, which counts each one
                // through expectOne before it is sealed.
                stream.setGroupStart(groupStart);
                groupStart.expectOne();
            }

            stream.setStartAnchorSequence(dispatchAnchor);
            // Put into the map before playback is posted, so later packets already see this
            // speaker as held.
            receiver.streams.put(pos, stream);
            Minecraft.getInstance().execute(() -> {
                stream.followDeclared();

                // The released count is read just before play, and a stream still pending
                // afterwards is withheld with that count.
                long released = StreamingSlots.released();
                Minecraft.getInstance().getSoundManager().play(stream);
                if (stream.isPendingStart()) {
                    receiver.withhold(stream, released);
                }
            });
        }

        @Override
        public void keepAlive() {
            // Every held stream is told a packet arrived, using the receiver's sync clock in
            // milliseconds.
            long now = receiver.syncMillis();
            for (StreamingSoundInstance s : receiver.streams.values()) {
                s.notifyPacketReceived(now);
            }
        }
    }
}
