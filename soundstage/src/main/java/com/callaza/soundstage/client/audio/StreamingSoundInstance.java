/*
 * Plays one declared speaker's live feed as a streamed sound instance, reading volume, position,
 * facing and voice properties from the ClientSpeaker it wraps. create() prefers a factory located
 * by reflection and otherwise builds a plain instance; either way, initialize() wires in the
 * owner, the speaker and the packet clock. The engine resolves the sound through getOrResolve()
 * and opens the feed in openStream(), which retries a withheld join and returns a
 * JitterAudioStream. Each client tick, tick() calls followDeclared(), which copies the speaker's
 * plan onto the instance and flags needsRestart when the voice properties demand it. Portable
 * speakers take their position and facing from their carrier instead.
 */
package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.audio.PortableAudio;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.acoustics.BandEq;
import com.callaza.soundstage.core.acoustics.VoiceProperties;

import dev.calbevel.armalib.audio.client.StreamSoundInstance;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

/**
 * A sound instance for one live stream, playing a declared
 * {@link ClientSpeaker} through armalib's {@link StreamSoundInstance}.
 */
public class StreamingSoundInstance extends StreamSoundInstance {

    /**
     * Factory of Resonance's directional-sound bridge, found reflectively;
     * {@code null} when the bridge is unavailable.
     */
    private static final Method BRIDGE_FACTORY = resolveBridgeFactory();

    /**
     * Runs once, during class initialization. A missing class or a missing create(ClientSpeaker,
     * ClientAudioReceiver) method is logged at info and yields null, so the bridge is not probed
     * again for the life of the class.
     */
    private static Method resolveBridgeFactory() {
        try {
            Class<?> bridge = Class.forName("com.callaza.soundstage.client.audio.resonance.ResonanceStreamingSoundInstance");
            return bridge.getMethod("create", ClientSpeaker.class, ClientAudioReceiver.class);
        } catch (LinkageError | ReflectiveOperationException e) {
            LoggerFactory.getLogger("Soundstage").info("Resonance's directional-sound bridge is unavailable ({}); speakers will play without directional sound", e.toString());
            return null;
        }
    }

    /**
     * Builds the stream for a declared speaker: through Resonance's bridge
     * when it is available, otherwise a plain stream.
     */
    public static StreamingSoundInstance create(ClientSpeaker speaker, ClientAudioReceiver receiver) {
        Method factory = BRIDGE_FACTORY;
        if (factory != null) {
            try {
                // The factory is static, so invoke takes a null target. An exception thrown inside
                // create arrives wrapped in InvocationTargetException, which the catch below turns
                // into the plain path.
                return (StreamingSoundInstance) factory.invoke(null, speaker, receiver);
            } catch (LinkageError | ReflectiveOperationException e) {
                LoggerFactory.getLogger("Soundstage").warn("Resonance's directional-sound bridge failed to build a stream; falling back to a plain stream", e);
            }
        }
        // Plain path, reached when the bridge is absent or failed. The receiver position comes
        // from the receiver, not the speaker.
        return initialize(new StreamingSoundInstance(speaker.pos(), receiver.receiverPos), speaker, receiver);
    }

    /**
     * Every instance must pass through here before the engine opens it, because openStream,
     * followDeclared and the getters dereference owner and speaker. Seeding lastPacketTime from
     * the receiver's sync clock makes the last-packet stamp start at creation time rather than
     * zero.
     */
    protected static StreamingSoundInstance initialize(StreamingSoundInstance stream, ClientSpeaker speaker,
            ClientAudioReceiver receiver) {
        stream.owner = receiver;
        stream.speaker = speaker;
        stream.lastPacketTime = receiver.syncMillis();
        return stream;
    }

    /** The speaker position — a block, or a virtual position for a portable. */
    @Getter
    private final BlockPos pos;
    /** Where the receiving block sits. */
    @Getter
    private final BlockPos receiverPos;
    /** The attenuation every speaker stream uses. */
    static final SoundInstance.Attenuation SPEAKER_ATTENUATION =
            SoundInstance.Attenuation.LINEAR;

    /** The receiver this stream plays for. */
    private volatile ClientAudioReceiver owner;
    /** The declared speaker this instance voices, from which every value here is read. */
    @Getter
    private volatile ClientSpeaker speaker;

    /** The engine gain floor — inaudible, but never zero. */
    private static final float MIN_GAIN = 0.0001F;
    /** The voice properties this instance plays with. */
    private final VoiceProperties properties = new VoiceProperties();
    /** Set on creation, cleared when the stream opens. */
    @Getter
    private volatile boolean isPendingStart = true;
    /** Whether the stream's channel is open. */
    private volatile boolean channelOpen;

    /** The stream opened for this instance. */
    @Getter
    private volatile JitterAudioStream jitterStream = null;
    /** Set when the voice properties ask for a restart. */
    @Getter @Setter
    private volatile boolean needsRestart = false;

    /** Whether playback should align to an already playing group. */
    @Getter @Setter
    private volatile boolean alignToPlayingGroup = false;

    /** The start clock synced receivers play from. */
    @Getter @Setter
    private volatile GroupStartClock groupStart = null;

    /** Set when the owning receiver withheld this instance's join. */
    private volatile boolean withheld;

    /** Set when the join retried on open was refused. */
    @Getter
    private volatile boolean refused;

    /**
     * Where this instance's first sequence sits on {@link #groupStart}'s grid;
     * {@code -1} until set.
     */
    @Getter @Setter
    private volatile long startAnchorSequence = -1L;

    /** The {@link ClientAudioReceiver#syncMillis()} stamp of the last packet. */
    @Getter
    private volatile long lastPacketTime;

    /**
     * An immutable direction triple that replaces the facing field whole whenever the direction
     * changes, so a reader never sees a mix of old and new components. DEFAULT points along
     * negative z.
     */
    public record FacingVector(double x, double y, double z) {
        static final FacingVector DEFAULT = new FacingVector(0, 0, -1);
    }

    /** Last known facing, as a direction vector. */
    private volatile FacingVector facing = FacingVector.DEFAULT;

    /** Set while a carried speaker is not held in hand. */
    private volatile boolean carriedInPocket = false;
    /** Last carrier yaw baked into {@link #facing} — the baking runs only when this moves. */
    private float facingYaw = Float.NaN;

    /**
     * Each position gets its own event id, for example pos (10, 64, -3) gives
     * live_stream_10_64_-3. Subclasses call this and then pass the instance to initialize.
     */
    protected StreamingSoundInstance(BlockPos pos, BlockPos receiverPos) {
        super(
                SoundEvent.createVariableRangeEvent(
                        Identifier.fromNamespaceAndPath("soundstage", "live_stream_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ())
                ),
                SoundSource.RECORDS,
                SoundInstance.createUnseededRandom()
        );
        this.pos          = pos;
        this.receiverPos  = receiverPos;
        // A portable speaker starts at its carrier's position when the carrier is known.
        AudioDecoder.Carrier initialCarrier =
                PortableAudio.isVirtualPos(pos) ? AudioDecoder.carrier(pos) : null;
        if (initialCarrier != null) {
            this.x = initialCarrier.x();
            this.y = initialCarrier.y();
            this.z = initialCarrier.z();
        } else {
            // Without a known carrier, the sound sits at the centre of the block: (10, 64, -3)
            // becomes (10.5, 64.5, -2.5).
            this.x = pos.getX() + 0.5;
            this.y = pos.getY() + 0.5;
            this.z = pos.getZ() + 0.5;
        }
        // These are starting values only; followDeclared overwrites volume and position on each
        // tick.
        this.looping      = false;
        this.delay        = 0;
        this.volume       = 1.0f;
        this.attenuation  = SPEAKER_ATTENUATION;
    }

    /** The voice properties of this stream. */
    public VoiceProperties properties() {
        return properties;
    }

    /** This stream always owns its cone. */
    public boolean ownsCone() {
        return true;
    }

    /**
     * The attenuation distance: the planned reach, or the receiver's reach
     * cap while no reach is planned.
     */
    private int attenuationBlocks() {
        // A fractional reach is rounded up, so 12.2 blocks becomes 13. A reach of zero or below
        // means nothing is planned yet, so the receiver's reach cap is used instead.
        double reach = speaker.plan.reachBlocks;
        return reach > 0
                ? (int) Math.ceil(reach)
                : AudioDecoder.reachCap(receiverPos);
    }

    /**
     * Resolves a streamed sound whose attenuation distance is
     * {@link #attenuationBlocks()}.
     */
    @Override
    public @NotNull WeighedSoundEvents getOrResolve(@NotNull SoundManager soundManager) {
        // Builds a fresh Sound and a one-entry event set on every call, so the attenuation
        // distance matches the plan at the moment of resolution. The id used is the shared
        // live_stream path, not the per-position event id from the constructor.
        Identifier soundLoc = Identifier.fromNamespaceAndPath("soundstage", "live_stream");
        int attenuation = attenuationBlocks();
        sound = new Sound(
                soundLoc,
                ConstantFloat.of(1.0F),
                ConstantFloat.of(1.0F),
                1,
                Sound.Type.SOUND_EVENT,
                true,   // stream
                false,  // preload
                attenuation // attenuation distance
        );
        // The second argument is the subtitle, so no subtitle is shown for the stream.
        WeighedSoundEvents events = new WeighedSoundEvents(soundLoc, null);
        events.addSound(sound);
        return events;
    }

    @Override
    public boolean canStartSilent() {
        // Lets the engine start this instance even at negligible volume. followDeclared only ever
        // lowers volume to MIN_GAIN, never to zero.
        return true;
    }

    /** Whether the stream's channel is open. */
    public boolean isChannelOpen() {
        return channelOpen;
    }

    /** Marks the stream's channel closed. */
    void markChannelClosed() {
        this.channelOpen = false;
    }

    @Override
    protected @NotNull CompletableFuture<AudioStream> openStream(
            @NotNull SoundBufferLibrary soundBuffers,
            @NotNull Sound sound,
            boolean looping
    ) {
        // Cleared first, so the instance stops counting as pending even on the refused path.
        this.isPendingStart = false;
        // A withheld join is retried here; if refused, the stream stops with an unused feed.
        if (withheld && !owner.rejoin(this)) {
            refused = true;
            stop();
            return CompletableFuture.completedFuture(new JitterAudioStream(this));
        }
        // The join holds, so the withheld flag is dropped before the channel is marked open and
        // the speaker is told it is voiced.
        withheld = false;
        channelOpen = true;
        speaker.voiced();
        JitterAudioStream stream = new JitterAudioStream(this);
        // Published before the future is returned, so jitterStream is set by the time the engine
        // receives the stream.
        this.jitterStream = stream;
        return CompletableFuture.completedFuture(stream);
    }

    /**
     * Set by the owning receiver when it withheld this instance's join, so
     * {@link #openStream} retries the join.
     */
    void markWithheld() {
        // Only openStream reads this flag, so it matters only when set before the engine opens the
        // stream.
        withheld = true;
    }

    /**
     * Records the sync time of the most recent packet.
     */
    public void notifyPacketReceived(long syncMillis) {
        // The stamp is in the receiver's sync clock, the same clock initialize seeds from.
        this.lastPacketTime = syncMillis;
    }

    public SpeakerAcoustics getAcoustics() {
        // Falls back to MAIN when the speaker has no acoustics, so callers never get null.
        SpeakerAcoustics a = speaker.acoustics();
        return a != null ? a : SpeakerAcoustics.MAIN;
    }

    public ChannelMode getChannelMode() {
        return speaker.channelMode();
    }

    public int getDelayFrames() {
        return speaker.delayFrames();
    }

    /**
     * The planned air distance the decoder shades this feed with.
     */
    float airMetres() {
        return speaker.plannedAirMetres();
    }

    /** The planned tone this feed renders. */
    BandEq.Target eqTarget() {
        return speaker.plannedEq();
    }

    /**
     * This feed's planned share of the obstruction excess.
     */
    float excessGain() {
        return speaker.plannedExcessGain();
    }

    /**
     * The speaker's rendered block for {@code sequence}.
     */
    float[] renderedAt(long sequence) {
        return speaker.renderedAt(sequence);
    }

    /**
     * The last known facing.
     */
    protected FacingVector facingSnapshot() {
        return facing;
    }

    /**
     * Whether a carried speaker is in a pocket rather than held in hand.
     */
    protected boolean isCarriedInPocket() {
        return carriedInPocket;
    }

    /**
     * Follows the declared speaker every client tick while a level is loaded.
     */
    public void tick() {
        // With no loaded level, the tick does nothing and the stream keeps its last position,
        // volume and facing.
        Level level = Minecraft.getInstance().level;
        if (level == null) return;

        followDeclared();
    }

    /**
     * Applies the speaker's declared plan: properties, volume, position and
     * facing.
     */
    public void followDeclared() {
        // Runs before any planned value is read below, since those reads depend on the speaker
        // state it leaves.
        speaker.applyDeclared();
        // needsRestart is only ever set here and never cleared in this class, so whoever acts on
        // it must reset it through the setter.
        if (properties.offer(speaker.plannedProperties()) == VoiceProperties.Offer.RESTART) {
            this.needsRestart = true;
        }
        // Keep the volume above zero.
        this.volume = Math.max(MIN_GAIN, speaker.plannedVolume());

        // A portable returns here once followCarrier has placed it. One whose carrier is unknown
        // also returns early, keeping its last position and facing.
        if (followCarrier()) return;
        this.x = speaker.soundX();
        this.y = speaker.soundY();
        this.z = speaker.soundZ();
        // A block speaker is never carried, so any pocket state left from a carrier tick is reset.
        this.carriedInPocket = false;

        // A fresh object only when the direction changes.
        FacingVector held = facing;
        float dx = speaker.dirX();
        float dy = speaker.dirY();
        float dz = speaker.dirZ();
        // The float components widen exactly to the record's doubles, so an unchanged direction
        // compares equal and the existing record is kept.
        if (held.x() != dx || held.y() != dy || held.z() != dz) {
            facing = new FacingVector(dx, dy, dz);
        }
    }

    /**
     * The carried-speaker branch of {@link #followDeclared} — positions a
     * portable at its carrier and returns whether {@code pos} is a
     * portable's.
     */
    private boolean followCarrier() {
        if (!PortableAudio.isVirtualPos(pos)) return false;
        AudioDecoder.Carrier carrier = AudioDecoder.carrier(pos);
        if (carrier == null) return true;   // carrier unknown — hold position

        double cx = carrier.x();
        double cy = carrier.y();
        double cz = carrier.z();
        float yaw = carrier.yaw();
        boolean held = carrier.heldInHand();
        // A portable with a known carrier gets the PORTABLE_MINI acoustics on every tick.
        speaker.applyAcoustics(SpeakerAcoustics.PORTABLE_MINI);
        this.x = cx;
        this.y = cy;
        this.z = cz;
        this.carriedInPocket = !held;

        // The facing follows the carrier's yaw, rebuilt only when the yaw changes.
        if (yaw != facingYaw) {
            facingYaw = yaw;
            float yawRad = (float) Math.toRadians(yaw);
            facing = new FacingVector(-Math.sin(yawRad), 0.0D, Math.cos(yawRad));
        }
        return true;
    }
}
