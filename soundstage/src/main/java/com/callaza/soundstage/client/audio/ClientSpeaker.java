/*
 * Holds one speaker's client-side state and turns it into the numbers that the planner and the
 * renderers read. Declarations arrive through applyDeclared(), which copies channel and delay and
 * re-places the speaker only for a new declaration object. preparePlan() then loads the plan with
 * position, aim and settings, the planner fills it, and takePlan() copies the results into
 * volatile fields for other threads. The excursion and level queries map a room sequence onto this
 * speaker's own timeline, bring the receiver's SpeakerAnimation up to date from renderedAt(), and
 * read from it.
 */
package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.audio.PortableAudio;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.ConfigurationRender;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.VisibleMotionFilter;
import com.callaza.soundstage.core.acoustics.AcousticsPlanner;
import com.callaza.soundstage.core.acoustics.Aim;
import com.callaza.soundstage.core.acoustics.BandEq;
import com.callaza.soundstage.core.acoustics.SourceProperties;
import com.callaza.soundstage.core.acoustics.data.AcousticsData;
import com.callaza.soundstage.core.acoustics.model.Volume;
import com.callaza.soundstage.network.SpeakerSettingsS2CPacket;

import java.util.function.LongFunction;

import net.minecraft.core.BlockPos;

/**
 * One speaker as the client hears it: its block, the placement and channel declared for it, and the levels planned for it.
 */
public final class ClientSpeaker {

    private final BlockPos pos;

    private final ClientAudioReceiver receiver;

    /** This speaker's shape; {@code null} until one is declared. */
    private volatile SpeakerAcoustics acoustics;

    /** The speaker's trim, 0-100. */
    private volatile int trimPercent = 100;

    /** Which channel this speaker renders, taken from its declaration. */
    private volatile ChannelMode channelMode = ChannelMode.MONO;

    /** The declared delay, in frames. */
    private volatile int delayFrames;

    /** The value of {@code withheldAt} while nothing is withheld. */
    static final long NOT_WITHHELD = Long.MIN_VALUE;
    /**
     * withhold, voiced and mayVoice store a release count rather than a flag: the speaker is held
     * back only while the current count equals the one it was withheld at.
     */
    private volatile long withheldAt = NOT_WITHHELD;

    /** The declaration the placement was last taken from. */
    private volatile SpeakerSettingsS2CPacket.Speaker placedBy;

    private volatile double offsetX;
    private volatile double offsetY;
    private volatile double offsetZ;
    private volatile float dirX;
    private volatile float dirY;
    /**
     * Until a declaration is placed, the aim points along negative Z.
     */
    private volatile float dirZ = -1F;

    /** The declared standback of the speaker from its block. */
    private volatile int hang = 1;

    /** The declared acoustic placement, handed to the planner. */
    private volatile int acousticPlacement = 0;

    /** Planner state for this speaker; its results are latched by {@link #takePlan()}. */
    final AcousticsPlanner.Speaker plan = new AcousticsPlanner.Speaker();
    /**
     * Copies of the planner's results, written only by takePlan(), so that readers on other
     * threads never read the plan object while it is being filled.
     */
    private volatile float plannedVolume = 1F;
    private volatile float plannedExcessGain = 1F;
    private volatile SourceProperties plannedProperties;
    private volatile float plannedAirMetres;
    private volatile BandEq.Target plannedEq = BandEq.Target.FLAT;

    /** The carrier yaw the direction was last derived from; {@code NaN} while not carried. */
    private float carrierYaw = Float.NaN;

    /**
     * Bound once, so the animate calls below reuse one function instead of making a new method
     * reference on every query.
     */
    private final LongFunction<float[]> renderedSource = this::renderedAt;

    ClientSpeaker(final BlockPos pos, final ClientAudioReceiver receiver) {
        this.pos = pos;
        this.receiver = receiver;
    }

    public BlockPos pos() {
        return pos;
    }

    public SpeakerAcoustics acoustics() {
        return acoustics;
    }

    void applyAcoustics(final SpeakerAcoustics declared) {
        // A null declaration leaves the previous shape in place; this method can move acoustics
        // from null to set but never back to null.
        if (declared != null) acoustics = declared;
    }

    /** Sets the trim, clamped to 0-100. */
    void setTrimPercent(final int trimPercent) {
        // For example, 150 is stored as 100 and -5 as 0, so gain() stays within 0 to 1.
        this.trimPercent = Math.max(0, Math.min(100, trimPercent));
    }

    /** The trim as a linear factor. */
    public float gain() {
        return trimPercent / 100F;
    }

    public ChannelMode channelMode() {
        return channelMode;
    }

    public int delayFrames() {
        return delayFrames;
    }

    /**
     * Takes channel and delay from the speaker's current declaration, and re-places the speaker when the declaration is a new one.
     */
    void applyDeclared() {
        final SpeakerSettingsS2CPacket.Speaker declared = AudioDecoder.declared(pos);
        if (declared == null) return;
        channelMode = declared.channel();
        delayFrames = declared.delayFrames();
        // Compared by identity: the same declaration object never re-places the speaker, while any
        // new object does, even if its fields match.
        if (declared != placedBy) place(declared);
    }

    private void place(final SpeakerSettingsS2CPacket.Speaker declared) {
        // Dock offsets arrive in eighths of a block.
        final float unit = 8.0F;
        // A dock value of 4 becomes an offset of half a block, so a speaker at block x 10 gets a
        // soundX() of 11.0.
        offsetX = declared.dockX() / unit;
        offsetY = declared.dockY() / unit;
        offsetZ = declared.dockZ() / unit;
        dirX = Aim.dirX(declared.yawStep(), declared.pitchStep());
        dirY = Aim.dirY(declared.pitchStep());
        dirZ = Aim.dirZ(declared.yawStep(), declared.pitchStep());
        hang = declared.hang();
        acousticPlacement = declared.placement();
        placedBy = declared;
    }

    /** The emission point's world position: the block centre plus the declared offset. */
    public double soundX() {
        return pos.getX() + 0.5 + offsetX;
    }

    public double soundY() {
        return pos.getY() + 0.5 + offsetY;
    }

    public double soundZ() {
        return pos.getZ() + 0.5 + offsetZ;
    }

    public float dirX() {
        return dirX;
    }

    public float dirY() {
        return dirY;
    }

    public float dirZ() {
        return dirZ;
    }

    public int hang() {
        return hang;
    }

    /**
     * Refills and returns the one plan object this speaker owns, so each call overwrites the
     * previous input; run the planner on it and then takePlan() before calling this again.
     */
    AcousticsPlanner.Speaker preparePlan(final int receiver) {
        final AcousticsPlanner.Speaker p = plan;
        p.receiver = receiver;
        p.identify(acoustics, trimPercent, channelMode, delayFrames, acousticPlacement);
        p.hang = hang;

        // A portable speaker sounds from its carrier, if there is one.
        AudioDecoder.Carrier carrier = PortableAudio.isVirtualPos(pos) ? AudioDecoder.carrier(pos) : null;
        // Not portable, or no carrier found: the speaker sounds from its placed emission point and
        // declared aim, and the carrier yaw is forgotten so the heading is recomputed the next
        // time it is carried.
        if (carrier == null) {
            p.x = soundX();
            p.y = soundY();
            p.z = soundZ();
            p.dirX = dirX;
            p.dirY = dirY;
            p.dirZ = dirZ;
            p.pocket = false;
            carrierYaw = Float.NaN;
            return p;
        }

        p.x = carrier.x();
        p.y = carrier.y();
        p.z = carrier.z();
        // A carrier that is not holding it in hand counts as a pocket.
        p.pocket = !carrier.heldInHand();

        // Direction follows the carrier's horizontal heading; recomputed only when the yaw changes.
        float headingDegrees = carrier.yaw();
        // NaN never equals a yaw, so the first carried call always computes the heading. When the
        // yaw is unchanged, p keeps the direction written last time, which is still the carrier
        // heading because the uncarried path resets carrierYaw.
        if (headingDegrees != carrierYaw) {
            carrierYaw = headingDegrees;
            double a = Math.toRadians(headingDegrees);
            // Yaw 0 points along +Z, giving (0, 0, 1); yaw 90 gives (-1, 0, 0).
            p.dirX = (float) -Math.sin(a);
            p.dirY = 0F;
            p.dirZ = (float) Math.cos(a);
        }
        return p;
    }

    /** Latches the planner's results for readers on other threads. */
    void takePlan() {
        // The latched volume already includes the voice fade gain, so readers need not apply it
        // again.
        plannedVolume = plan.volume * AcousticsData.defaults().voices().fadeGain(plan);
        plannedExcessGain = plan.excessGain;
        plannedProperties = plan.properties;
        plannedAirMetres = plan.airMetres;
        plannedEq = plan.eq;
    }

    public float plannedVolume() {
        return plannedVolume;
    }

    public float plannedExcessGain() {
        return plannedExcessGain;
    }

    public SourceProperties plannedProperties() {
        return plannedProperties;
    }

    public BandEq.Target plannedEq() {
        return plannedEq;
    }

    public float plannedAirMetres() {
        return plannedAirMetres;
    }

    /** Withholds this speaker at the given release count. */
    void withhold(long slotsReleased) {
        withheldAt = slotsReleased;
    }

    /** Clears any withholding. */
    void voiced() {
        withheldAt = NOT_WITHHELD;
    }

    /** Whether this speaker may sound at the given release count. */
    boolean mayVoice(long dataSlots) {
        // Becomes true again as soon as the release count moves past the one it was withheld at,
        // with no call to voiced() needed.
        return withheldAt != dataSlots;
    }

    /** The key of the shared animation for this speaker under the receiver's current render settings. */
    public SpeakerAnimation.Key animationKey() {
        return new SpeakerAnimation.Key(
                channelMode,
                acoustics,
                gain(),
                receiver.subwooferLinked, receiver.crossoverHz, receiver.surroundLayout
        );
    }

    /** The render configuration for this speaker under the receiver's current settings. */
    public ConfigurationRender.Config renderConfig() {
        return new ConfigurationRender.Config(
                channelMode,
                acoustics,
                receiver.subwooferLinked, receiver.crossoverHz, receiver.surroundLayout
        );
    }

    /** The receiver's rendered samples for this speaker's configuration at the given sequence. */
    float[] renderedAt(final long sequence) {
        return receiver.renderFor(renderConfig()).at(sequence, receiver.frames);
    }

    private SpeakerAnimation animation() {
        return receiver.animationFor(animationKey());
    }

    /**
     * Maps the group's sequence onto this speaker's own timeline: {@code NaN} without acoustics, the declared delay without a stream,
     * otherwise the receiver's mapping for the stream, falling back to the stream's realised delay.
     */
    private double ownTimeline(final double roomSequence) {
        // Without a declared shape there is nothing to animate, and NaN makes every public query
        // return 0.
        if (acoustics == null) return Double.NaN;

        StreamingSoundInstance voice = receiver.streams.get(pos);
        JitterAudioStream stream = voice == null ? null : voice.getJitterStream();
        // No stream yet, so the declared delay is used: room sequence 1000 with 240 delay frames
        // maps to 760.
        if (stream == null) return roomSequence - delayFrames;

        double own = receiver.ownSequenceAt(voice, roomSequence);
        // NEGATIVE_INFINITY from the receiver is treated as no mapping, which falls back to the
        // delay the stream actually realised.
        if (own != Double.NEGATIVE_INFINITY) return own;
        return roomSequence - stream.getRealisedDelayFrames();
    }

    /** The cone excursion to draw at the given sequence, filtered for the frame rate and scaled by this speaker's drive. */
    public float visibleExcursion(final double at, final double clock) {
        double own = ownTimeline(at);
        if (Double.isNaN(own)) return 0F;

        SpeakerAnimation animation = animation();
        // Animates through the frame after floor(own) so the samples on both sides of a fractional
        // position exist; an own position of 1000.4 animates through 1001.
        animation.animateThrough((long) Math.floor(own) + 1, 6, renderedSource, 48000F);

        return coneDrive() * VisibleMotionFilter.excursion(animation.excursionTrace(), own, clock);
    }

    /** The unfiltered cone excursion at the given sequence, scaled by this speaker's drive. */
    public float sampleExcursion(final double world) {
        double own = ownTimeline(world);
        if (Double.isNaN(own)) return 0F;

        SpeakerAnimation animation = animation();
        animation.animateThrough((long) Math.floor(own) + 1, renderedSource, 48000F);

        return coneDrive() * animation.sampleExcursion(own);
    }

    /**
     * This speaker's drive relative to the master gain, as a linear factor; zero when muted, trimmed to zero or without acoustics.
     */
    private float coneDrive() {
        float master = receiver.masterGain();
        // The negated test also catches a NaN master gain.
        if (!(master > 0F) || trimPercent <= 0 || acoustics == null) return 0F;

        AcousticsData data = AcousticsData.defaults();
        // A master gain of 0.5 is about -6.02 dB.
        double masterDb = 20D * Math.log10(master);

        // Kinds referenced to band 0 take the receiver's sub offset.
        double extraDb = data.kinds().of(acoustics).refBand() == 0
                ? receiver.plan.subOffsetDb
                : 0;

        double authoringDb = data.levels().driveDb(masterDb, Volume.trimDb(trimPercent / 100D), extraDb);

        // Returns the drive relative to the master: if driveDb gives 3 dB above masterDb, the
        // factor is 10^(3/20), about 1.41, and at exactly masterDb it is 1.
        return (float) Math.pow(10D, (authoringDb - masterDb) / 20D);
    }

    /** The level at the given sequence on this speaker's own timeline. */
    public float sampleLevel(final double at) {
        double own = ownTimeline(at);
        return Double.isNaN(own) ? 0F : levelAnimatedThrough(own).sampleLevel(own);
    }

    /** The highest level over the trailing window ending at the given sequence on this speaker's own timeline. */
    public float peakLevel(final double at, final int window) {
        double own = ownTimeline(at);
        return Double.isNaN(own) ? 0F : levelAnimatedThrough(own).peakLevel(own, window);
    }

    /** The animation with its level trace brought up to the given own-timeline sequence. */
    private SpeakerAnimation levelAnimatedThrough(final double own) {
        SpeakerAnimation animation = animation();
        // Uses the same one-frame look-ahead as the excursion queries.
        animation.animateLevelThrough((long) Math.floor(own) + 1, renderedSource, 48000F);
        return animation;
    }
}
