/*
 * Feeds a client sound engine with PCM pulled from a receiver's ring of 960-sample frames, padding
 * gaps with silence and holding a frame back when the ring runs dry at its edge. Every buffer
 * handed out is also recorded in a frame map, so that source offsets OpenAL later reports (device
 * clock, render clock) can be turned back into group samples and published to the receiver. Static
 * probes check the OpenAL extensions once per process. A source starts either scheduled on the
 * device clock a lead ahead, seeked to the measured group sample, or held on a group start clock
 * that is released by system time. Once the frame map stops matching the source's queue, mixer
 * positions stop being published and the edge hold is off.
 */
package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.DeviceClockMap;
import com.callaza.soundstage.core.HandedFrameMap;
import com.callaza.soundstage.core.HeldFrame;
import com.callaza.soundstage.core.PcmHandoff;
import com.callaza.soundstage.core.ScheduledStart;
import com.callaza.soundstage.core.StreamSyncState;
import com.callaza.soundstage.core.acoustics.AirFilter;
import com.callaza.soundstage.core.acoustics.BandEq;
import com.callaza.soundstage.core.acoustics.SourceProperties;
import com.callaza.soundstage.core.video.StallLog;
import com.callaza.soundstage.engine.EngineCaps;
import com.callaza.soundstage.engine.SourceWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.OptionalDouble;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTDeviceClock;
import org.lwjgl.openal.SOFTSourceStartDelay;
import org.slf4j.LoggerFactory;

public class JitterAudioStream implements AudioStream {

    /** Shortest lead ahead of the device clock a join is scheduled at. */
    private static final long MIN_JOIN_START_LEAD_NANOS = 100_000_000L;

    /**
     * Starts at the minimum, so a join scheduled before the probe, or on a device that does not
     * answer its refresh rate, leads by 100 ms.
     */
    private static volatile long joinStartLeadNanos = MIN_JOIN_START_LEAD_NANOS;
    /**
     * Written last in the probe: because these fields are volatile, a thread that sees this true
     * also sees the three capability flags the probe wrote before it.
     */
    private static volatile boolean deviceClockProbed;
    private static volatile boolean deviceClockSupported;
    private static volatile boolean clockReadSupported;
    private static volatile boolean sourceLatencySupported;

    /**
     * Whether joins can be aligned by the device clock: source latency, a readable device
     * clock, and the start delay that schedules a source's play. Probed once; the answers
     * are cached for every later call.
     */
    public static boolean probeDeviceClockSupport() {
        // Only the first call queries OpenAL; later calls return the cached answer.
        if (deviceClockProbed) {
            return deviceClockSupported;
        }
        try {
            long context = ALC10.alcGetCurrentContext();
            // A zero context gives a zero device, which makes every capability below false.
            long device = context == 0L ? 0L : ALC10.alcGetContextsDevice(context);
            sourceLatencySupported = device != 0L && AL.getCapabilities().AL_SOFT_source_latency;
            // Each capability depends on the one before (latency, then clock read, then start
            // delay), so deviceClockSupported being true implies the other two are true.
            clockReadSupported = sourceLatencySupported
                    && ALC10.alcIsExtensionPresent(device, "ALC_SOFT_device_clock");
            deviceClockSupported = clockReadSupported
                    && AL.getCapabilities().AL_SOFT_source_start_delay;
            if (deviceClockSupported) {
                // Lead joins by two mixer periods, but never by less than the minimum lead.
                ALC10.alcGetError(device);
                int refresh = ALC10.alcGetInteger(device, ALC10.ALC_REFRESH);
                boolean refreshAnswered = ALC10.alcGetError(device) == ALC10.ALC_NO_ERROR;
                if (refreshAnswered && refresh > 0) {
                    // Two mixer periods is 2e9 / refresh ns: at 50 Hz that is 40 ms, which is
                    // raised to the 100 ms minimum; at 10 Hz it is 200 ms.
                    joinStartLeadNanos = Math.max(MIN_JOIN_START_LEAD_NANOS, 2_000_000_000L / refresh);
                }
            }
        } catch (RuntimeException | LinkageError noCapabilities) {
            // A context that cannot answer at all is treated as one that answers no.
            deviceClockSupported = false;
            clockReadSupported = false;
            sourceLatencySupported = false;
        }
        // Set even after a failure, so a failed probe is cached too and the log line below is
        // written by the first probe.
        deviceClockProbed = true;
        LoggerFactory.getLogger("Soundstage")
                .info("SOUNDSTAGE-DEVICE-CLOCK: supported={} readable={} startLeadMs={}",
                        deviceClockSupported, clockReadSupported, joinStartLeadNanos / 1_000_000L);
        return deviceClockSupported;
    }

    /**
     * Whether {@code ALC_SOFT_device_clock} was present (along with source latency),
     * independent of the start-delay extension a device clock join also needs.
     */
    public static boolean probeClockReadSupport() {
        // Called only to make sure the probe has run before the cached flag is read.
        probeDeviceClockSupport();
        return clockReadSupported;
    }

    /** Whether the driver supports {@code AL_SOFT_source_latency}. */
    public static boolean probeSourceLatencySupport() {
        probeDeviceClockSupport();
        return sourceLatencySupported;
    }

    /** Whether the probe has run and found device-clock joins supported. */
    public static boolean joinsByDeviceClock() {
        // Unlike the probe* methods, this never runs the probe, so it stays false until some other
        // call has probed.
        return deviceClockProbed && deviceClockSupported;
    }

    /** Whether a group join can be measured against the receiver's device-clock reference. */
    public static boolean canAlignJoin(ClientAudioReceiver receiver) {
        // Also does not probe; false until a probe has run, whatever the receiver holds.
        return deviceClockProbed && deviceClockSupported && receiver.hasDeviceClockReference();
    }

    /** This speaker's pump: cursor and realised delay. */
    private final StreamSyncState sync = new StreamSyncState();

    /** The next ring sequence the pump will read. */
    public long getNextSequenceToRead() { return sync.nextSequence(); }

    /** Realised delay in frames. */
    public int getRealisedDelayFrames() { return sync.realisedDelayFrames(); }

    /**
     * Source of the ring position, start anchors, rendered frames, source properties and restart
     * flags for this stream.
     */
    private final StreamingSoundInstance soundInstance;

    public JitterAudioStream(StreamingSoundInstance soundInstance) {
        // handoff must be set first: the format, the read buffer and the held frame are all
        // derived from it. handedFrames is already built, because field initialisers run before
        // the constructor body.
        this.soundInstance = soundInstance;
        this.handoff = SpeakerFormat.handoff();
        this.format = SpeakerFormat.audioFormat(handoff);
        this.readBuffer = handoff.newReadBuffer();
        this.held = new HeldFrame(handedFrames, handoff);
    }

    /** Layout of the PCM handed to the engine through read(). */
    private final PcmHandoff handoff;
    private final AudioFormat format;
    /** Samples queued beyond the playing buffer that let a read stop at the ring's edge instead of padding. */
    private static final long EDGE_HOLD_MIN_QUEUED_SAMPLES = 4800L;

    @Override
    public AudioFormat getFormat() { return format; }

    // -------------------------------------------------------- acoustics

    /** The OpenAL source this stream is bound to, or -1 before binding. */
    private volatile int boundSource = -1;

    // The source properties last written to the source.
    private SourceProperties written;

    /** Stores the source, writes its properties and disables air absorption on it. */
    public void bindSource(int source) {
        // Stored before anything else so that siblings collecting group sources can already see
        // this source.
        boundSource = source;
        // The first write passes a null previous value, since nothing has been written yet.
        writeProperties(source);
        EngineCaps caps = SpeakerFormat.caps();
        if (caps != null) {
            // Without engine caps, air absorption is left as it is.
            SourceWriter.noAirAbsorption(source, caps);
        }
    }

    /** Disables air absorption on the source right before it plays. */
    public void starting(int source) {
        EngineCaps caps = SpeakerFormat.caps();
        if (caps != null) {
            SourceWriter.noAirAbsorption(source, caps);
        }
    }

    /** Disables air absorption again while Sound Physics Remastered is present. */
    public void followEnvironment(int source) {
        // Without the Sound Physics Remastered flag this does nothing.
        if (!SoundPhysicsMods.REMASTERED) return;
        EngineCaps caps = SpeakerFormat.caps();
        if (caps != null) {
            SourceWriter.noAirAbsorption(source, caps);
        }
    }

    /** Writes the instance's pending source properties, if any. */
    public void writeProperties(int source) {
        // No engine caps published yet.
        EngineCaps caps = SpeakerFormat.caps();
        if (caps == null) return;
        // take() hands over the pending properties; a null means nothing changed, so the source
        // keeps what was last written.
        SourceProperties next = soundInstance.properties().take();
        if (next == null) return;
        // The last written properties are passed back in, so the writer sees both the previous and
        // the next values.
        written = SourceWriter.write(source, next, written, caps, soundInstance.ownsCone());
    }

    /**
     * Pauses this source together with every playing source of the same receiver, so the
     * sources stay in step.
     */
    public void pauseWithGroup(int source) {
        // One alSourcePausev call changes all the sources together, which keeps them aligned.
        AL10.alSourcePausev(groupSources(source, AL10.AL_PLAYING));
    }

    /** Resumes this source together with every paused source of the same receiver. */
    public void resumeWithGroup(int source) {
        AL10.alSourcePlayv(groupSources(source, AL10.AL_PAUSED));
    }

    /** This source plus the bound sources of the receiver's other open streams that are in the given state. */
    private int[] groupSources(final int own, final int state) {
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        // Sized for this source plus every sibling; the count check in the loop stops adding once
        // the array is full, in case the streams map grew after it was sized.
        int[] sources = new int[1 + (receiver == null ? 0 : receiver.streams.size())];
        int count = 0;
        sources[count++] = own;
        if (receiver != null) for (StreamingSoundInstance sibling : receiver.streams.values()) {
            JitterAudioStream stream = sibling.getJitterStream();
            if (stream == null || stream == this || !sibling.isChannelOpen() || count == sources.length) continue;
            int source = stream.boundSource;
            // Unbound siblings (-1) and any sibling sharing this source are skipped. The state
            // filter means a pause touches only playing sources and a resume only paused ones,
            // while the own source is always included.
            if (source != -1 && source != own && AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == state) sources[count++] = source;
        }
        // Trimmed to the sources actually collected.
        return Arrays.copyOf(sources, count);
    }

    /** Stops the bound source and deletes the buffers queued on it. */
    public void silence() {
        // Read once, so the volatile field cannot change between the check and its use.
        int source = boundSource;
        if (source == -1) return;
        // Stopping first marks every queued buffer as processed, which OpenAL requires before they
        // can all be unqueued.
        AL10.alSourceStop(source);
        int queued = AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED);
        if (queued <= 0) return;
        int[] buffers = new int[queued];
        AL10.alSourceUnqueueBuffers(source, buffers);
        AL10.alDeleteBuffers(buffers);
    }

    // Returns null once the game is closing or the instance was refused, which ends the stream.
    @Override
    public ByteBuffer read(int size) throws IOException {
        // null ends the stream for the engine; every other no-data case returns an empty buffer.
        if (QuietExit.closing() || soundInstance.isRefused()) return null;
        ByteBuffer out = fill(size);
        // Equaliser and air filter only apply to frames rendered into readBuffer.
        if (out == readBuffer) {
            bands.process(out, handoff, soundInstance.eqTarget(), soundInstance.excessGain());
            air.process(out, handoff, soundInstance.airMetres());
        }
        // A buffer the frame map cannot describe breaks the mirror; mixer positions stop being published.
        if (out != null && !handedFrames.handed(handoff.samples(out)) && !renderMeasureBroken) {
            markMirrorBroken();
            LoggerFactory.getLogger("Soundstage").warn("Soundstage: a speaker handed its engine a buffer its frame map does not describe; its mixer position is no longer published");
        }
        return out;
    }

    /** An empty buffer: nothing to hand for this read, unlike null, which ends the stream. */
    private static final ByteBuffer NOTHING = ByteBuffer.allocateDirect(0);

    /** The one buffer every read fills and hands out; overwritten by the next read. */
    private final ByteBuffer readBuffer;

    /** Frames handed to this speaker's source. */
    private long framesHanded;

    /** Fell-off-ring count already answered with a restart. */
    private long seenFloorClamps;

    /**
     * Runs one engine read. It positions the sync cursor, then loops taking ring frames, owed
     * silence or padding until the window is full, the ring's edge is reached, or the stream ends.
     * It returns the flipped window, NOTHING, or a held tail.
     */
    private ByteBuffer fill(int size) {
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        // No receiver gives an empty buffer rather than null, so the stream stays open.
        if (receiver == null) return NOTHING;
        // A cursor of -1 means the sync state has never been pumped.
        final boolean firstPump = sync.nextSequence() == -1L;
        // The instance's own start anchor, unless it is unset or already dropped from the ring.
        long groupStartSeq = soundInstance.getStartAnchorSequence();
        final long ringLow = receiver.getLowestSequence();
        // Falls back to the group's start when the instance has no anchor or its anchor has
        // already left the ring.
        if (groupStartSeq == -1L || (ringLow != -1L && groupStartSeq < ringLow)) {
            groupStartSeq = receiver.getGroupStartSequence();
        }
        // A first pump joining a playing group anchors on the measured group position when one is available.
        if (firstPump && soundInstance.isAlignToPlayingGroup()) {
            // Only on the very first pump; later pumps keep the cursor beginPump already holds.
            long measured = measuredJoinAnchor(receiver, ringLow, receiver.ring.highestSequence());
            if (measured != -1L) groupStartSeq = measured;
        }
        int delayFrames = soundInstance.getDelayFrames();
        final long designed = receiver.getDesignedPosition();
        final long nowMillis = receiver.syncMillis();
        // The designed position takes priority; the reference playhead is used only when no
        // designed position exists (-1).
        sync.beginPump(designed != -1L ? designed : receiver.getReferencePlayhead(),
                groupStartSeq, ringLow, receiver.ring.highestSequence(),
                delayFrames, receiver.latenessFrames, nowMillis);
        // fellOffRingCount is cumulative, so comparing it with the last count seen requests one
        // restart per new clamp: a change from 0 to 1 requests a restart, while a count still at 1
        // on the next read does not.
        if (sync.fellOffRingCount() != seenFloorClamps) {
            seenFloorClamps = sync.fellOffRingCount();
            soundInstance.setNeedsRestart(true);
        }

        ByteBuffer result = handoff.window(readBuffer, size);
        final long startSeq = sync.nextSequence();
        // Log a long gap between engine reads once the stream has emitted.
        final long readAt = System.nanoTime();
        // Measured in milliseconds; the first read has no previous time (0) and is never logged.
        final long sinceRead = (readAt - lastReadNanos) / 1_000_000L;
        if (lastReadNanos != 0L && firstEmittedSeq != -1L && sinceRead >= 250L) {
            StallLog.note("client sound engine between reads",
                    "receiver " + soundInstance.getReceiverPos().toShortString(),
                    "stream frame " + startSeq, sinceRead);
        }
        lastReadNanos = readAt;

        int renderedThisRead = 0;
        int padded = 0, paddedLate = 0;

        while (result.hasRemaining()) {
            // Taken before consumeSilenceFrame runs, so the filler is recorded at the line
            // position as it stood before the silence frame.
            long lineBeforeSilence = sync.nextSequence() + sync.realisedDelayFrames();
            if (sync.consumeSilenceFrame()) {
                // A silence frame owed by the sync state.
                int frames = Math.min(960, handoff.samples(result));
                handoff.silence(frames, result);
                // true records the filler as taking a slot; padding below passes padConsumesSlot's
                // answer instead.
                handedFrames.produceFiller(lineBeforeSilence, true);
                continue;
            }
            long wanted = sync.nextSequence();
            byte[] stereoPcm = receiver.ring.get(wanted);
            if (stereoPcm != null) {
                // The held frame receives the rendered frame with its ring sequence and its line
                // position, which is the sequence plus the realised delay, and writes into result.
                held.take(renderedFrame(stereoPcm, wanted), wanted, wanted + sync.realisedDelayFrames(),
                        result);
                renderedThisRead++;
                // Advances the cursor only after the frame has been written.
                sync.frameConsumed(nowMillis);
                continue;
            }
            // If the engine still holds enough queued samples, leave the gap in the ring rather
            // than padding at this chunk boundary. A speaker with nothing buffered keeps the
            // normal fallback.
            if (result.position() == 0
                    && StreamSyncState.notYetProduced(wanted, receiver.ring.highestSequence())
                    && queuedBeyondPlayingBuffer() >= EDGE_HOLD_MIN_QUEUED_SAMPLES) {
                break;
            }
            // At the ring's edge with frames already in this read or a held frame: finish the read.
            if (StreamSyncState.notYetProduced(wanted, receiver.ring.highestSequence())
                    && (result.position() > 0 || held.holding())) {
                // Nothing written yet but a frame is held: that held frame becomes this read's
                // only output.
                if (result.position() == 0) {
                    // Hand the held frame plainly if this read rendered fresh frames, else
                    // fade it out and report a dropout.
                    if (renderedThisRead > 0) {
                        held.handPlain(result);
                    } else {
                        held.handFadingOut(result);
                        // A dropout is reported only when the read produced no fresh frame and the
                        // held frame had to fade out.
                        receiver.silence.dropout(soundInstance.getPos(), System.nanoTime());
                    }
                }
                break;
            }
            long now = nowMillis;
            long resyncDesigned = receiver.getDesignedPosition();
            // -1 when there is no designed position, otherwise that position less this speaker's
            // delay.
            long resyncTarget = resyncDesigned == -1L ? -1L : resyncDesigned - delayFrames;
            // 1500 ms plus 20 ms per lead frame: a lead of 10 frames gives 1700 ms before a silent
            // feed counts as stalled.
            long stallGraceMillis = 1500L + receiver.leadFrames * 20L;
            // Every gap answer except END_OF_STREAM is covered by padding.
            if (sync.frameMissing(now, soundInstance.getLastPacketTime(),
                    resyncTarget, stallGraceMillis) != StreamSyncState.Gap.END_OF_STREAM) {
                // Cover the missing frame with 20 milliseconds of silence.
                if (StreamSyncState.notYetProduced(wanted, receiver.ring.highestSequence())) receiver.recordEdgeStarvation(receiver.syncNanos());
                long lineBeforePad = sync.nextSequence() + sync.realisedDelayFrames();
                // Decides whether the pad takes the missing frame's slot; those pads are counted
                // as late.
                boolean slotConsumed = sync.padConsumesSlot(now, soundInstance.getLastPacketTime());
                padded++;
                if (slotConsumed) paddedLate++;
                handoff.silence(960, result);
                handedFrames.produceFiller(lineBeforePad, slotConsumed);
                continue;
            }
            // END_OF_STREAM
            if (result.position() == 0) return held.handTail(result) ? result.flip() : NOTHING;
            break;
        }
        // Report padded silence once the stream has emitted.
        if (padded > 0 && firstEmittedSeq != -1L) receiver.silence.silence(soundInstance.getPos(), (padded - paddedLate) * 20L, paddedLate * 20L, System.nanoTime());
        result.flip();
        // Set once, by the first read that yields bytes; the joins and the clock measurements stay
        // off until then.
        if (firstEmittedSeq == -1L && result.remaining() > 0) firstEmittedSeq = startSeq;
        // Integer division drops a partial frame: 2400 samples count as 2 frames.
        long frames = handoff.samples(result) / 960;
        framesHanded += frames;
        return result;
    }

    /** The instance's rendered mono frame for the sequence, or silence sized from the stereo PCM. */
    private float[] renderedFrame(byte[] stereoPcm, final long sequence) {
        final float[] mono = soundInstance.renderedAt(sequence);
        // One float for every four bytes of PCM: 3840 bytes give 960 floats of silence.
        return mono != null ? mono : new float[stereoPcm.length / 4];
    }

    /** Sequence of the first frame handed to the engine, or -1 before any. */
    private volatile long firstEmittedSeq = -1L;
    /** Frames a measured join anchor sits behind the group position. */
    private static final int JOIN_ANCHOR_MARGIN_FRAMES = 2;

    /** The group start this source is held on when no device clock can schedule it. */
    private volatile GroupStartClock heldGroup;
    /** Set by locateMixer, read right after it succeeds: the play point on the mixer's group
     * axis. Audio thread only. */
    private double mixerGroupSample;

    /**
     * The join anchor from the group sample at the current device clock, less a margin and
     * clamped to the ring; -1 when it cannot be measured.
     */
    private long measuredJoinAnchor(final ClientAudioReceiver receiver, final long ringLow, final long ringHigh) {
        if (!probeDeviceClockSupport()) return -1L;
        long context = ALC10.alcGetCurrentContext();
        long device = context == 0L ? 0L : ALC10.alcGetContextsDevice(context);
        if (device == 0L) return -1L;
        // The device clock now; the anchor is the group position at this instant.
        long now = SOFTDeviceClock.alcGetInteger64vSOFT(device, SOFTDeviceClock.ALC_DEVICE_CLOCK_SOFT);
        OptionalDouble groupSample = receiver.groupSampleAt(now, soundInstance.getPos());
        if (groupSample.isEmpty()) return -1L;
        // A group sample of 96500 floors to frame 100 and, less the 2-frame margin, gives anchor
        // 98.
        long anchor = (long) Math.floor(groupSample.getAsDouble() / 960.0)
                - JOIN_ANCHOR_MARGIN_FRAMES;
        // Keep the anchor within what the ring holds.
        if (ringHigh != -1L) anchor = Math.min(anchor, ringHigh);
        // The low bound is applied last, so it wins if the ring's bounds cross.
        if (ringLow != -1L) anchor = Math.max(anchor, ringLow);
        return anchor;
    }

    /** Starts the source aligned to its playing group; false when that cannot be done. */
    public boolean playAlignedToGroup(final int source) {
        // The && order means joinGroup runs only once the probe passes, the instance wants
        // alignment and a frame has been emitted.
        return probeDeviceClockSupport() && soundInstance.isAlignToPlayingGroup()
                && firstEmittedSeq != -1L && joinGroup(source);
    }

    /**
     * The device-clock join: the source is scheduled a lead ahead of the device clock,
     * seeked to the group sample measured for that instant.
     *
     * False when the join cannot be exact: no receiver, no device, no group sample, or a
     * seek outside what was handed. A failed measurement marks every stream of the receiver
     * for restart.
     */
    private boolean joinGroup(final int source) {
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        if (receiver == null) return false;
        long context = ALC10.alcGetCurrentContext();
        long device = context == 0L ? 0L : ALC10.alcGetContextsDevice(context);
        if (device == 0L) return false;
        // Scheduling a lead ahead leaves time for the seek and the play-at-time call before the
        // device reaches that instant.
        long startClock = SOFTDeviceClock.alcGetInteger64vSOFT(device, SOFTDeviceClock.ALC_DEVICE_CLOCK_SOFT) + joinStartLeadNanos;
        OptionalDouble groupSample = receiver.groupSampleAt(startClock, soundInstance.getPos());
        if (groupSample.isEmpty()) {
            restartGroupAfterFailedJoin(receiver);
            return false;
        }
        double seek = handedFrames.queueOffsetOf(groupSample.getAsDouble());
        // NaN from the frame map (an offset it cannot place) becomes -1, which the range check
        // rejects.
        long skipSamples = Double.isNaN(seek) ? -1L : Math.round(seek);
        // No further than the start of the last handed frame.
        long maximumSkip = Math.max(0L, (framesHanded - 1L) * 960L);
        // The int bound matters because alSourcei takes an int offset.
        if (skipSamples < 0L || skipSamples > maximumSkip || skipSamples > Integer.MAX_VALUE) {
            restartGroupAfterFailedJoin(receiver);
            return false;
        }
        // The seek is set before the source is scheduled, so playback begins at that offset.
        AL10.alSourcei(source, AL11.AL_SAMPLE_OFFSET, (int) skipSamples);
        playAt(source, startClock, skipSamples, receiver);
        return true;
    }

    /**
     * Starts the source at the shared group start. Without device-clock support the source is
     * held for the group; a claimed start that has already passed falls back to a join.
     */
    public boolean playAtGroupStart(final int source) {
        GroupStartClock group = soundInstance.getGroupStart();
        if (group == null) {
            return false;
        }
        if (!probeDeviceClockSupport()) {
            return holdForGroup(group, source);
        }
        long context = ALC10.alcGetCurrentContext();
        long device = context == 0L ? 0L : ALC10.alcGetContextsDevice(context);
        if (device == 0L) return false;
        long now = SOFTDeviceClock.alcGetInteger64vSOFT(device, SOFTDeviceClock.ALC_DEVICE_CLOCK_SOFT);
        // claim receives now plus the lead and returns the group's start. If that start is not in
        // the future, the group is already playing, so this source joins by measurement instead,
        // and only once it has emitted.
        long start = group.claim(now + joinStartLeadNanos);
        if (start <= now) {
            return firstEmittedSeq != -1L && joinGroup(source);
        }
        // Starting with the group means starting at the head of its queue, so there is no seek;
        // playAt tolerates a null receiver.
        playAt(source, start, 0L, AudioDecoder.getReceiver(soundInstance.getReceiverPos()));
        return true;
    }

    /** Plays the source at a device-clock instant and records the mixer position against it. */
    private void playAt(final int source, final long startClock, final long skipSamples, final ClientAudioReceiver receiver) {
        SOFTSourceStartDelay.alSourcePlayAtTimeSOFT(source, startClock);
        // Recorded so that onDeviceClockMeasure ignores measurements taken before this start.
        scheduledStart.schedule(startClock);
        // The scheduled start instant is published against the group sample of the seeked offset,
        // unless the mirror is broken or the offset cannot be placed.
        if (receiver != null && !renderMeasureBroken && locateMixer(skipSamples)) receiver.recordDeviceClock(soundInstance, mixerGroupSample, startClock);
    }

    /** Holds the source on the group; plays the sources the hold returns, if any. */
    private boolean holdForGroup(final GroupStartClock group, final int source) {
        // Kept so releaseHeldGroupIfDue can poll the same group later; this path always reports
        // success.
        heldGroup = group;
        long now = System.nanoTime();
        // hold answers with the sources to start now, or null while the group is still gathering.
        int[] start = group.hold(source, now);
        if (start != null) playTogether(start);
        return true;
    }

    /** Plays the held group's sources once the group releases them. */
    public void releaseHeldGroupIfDue() {
        GroupStartClock group = heldGroup;
        if (group == null) return;
        // Polled on system time; a non-null answer is played in a single call.
        int[] start = group.releaseIfDue(System.nanoTime(), 150_000_000L);
        if (start != null) playTogether(start);
    }

    private void playTogether(final int[] sources) {
        AL10.alSourcePlayv(sources);
    }

    private void restartGroupAfterFailedJoin(final ClientAudioReceiver receiver) {
        // Every stream of the receiver, this one included, is flagged for restart.
        for (StreamingSoundInstance stream : receiver.streams.values()) stream.setNeedsRestart(true);
    }

    /**
     * Records the mixer position at a device-clock instant once the scheduled start has
     * passed. The sample offset is 32.32 fixed point.
     */
    public void onDeviceClockMeasure(final long fixedPointSampleOffset, final long deviceClockNanos) {
        if (firstEmittedSeq == -1L) return;
        if (!scheduledStart.started(deviceClockNanos)) return;
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        if (receiver == null) return;
        if (renderMeasureBroken) return;
        // Dividing by 2^32 turns 32.32 fixed point into samples: 0x380000000 becomes 3.5.
        double sourceOffset = fixedPointSampleOffset / 4294967296.0;
        if (!locateMixer(sourceOffset)) return;
        receiver.recordDeviceClock(soundInstance, mixerGroupSample, deviceClockNanos);
        // Long.MIN_VALUE marks "no heard time" in a device-clock record; onRenderClock does the
        // reverse and leaves the device clock unset.
        recordMixer(receiver, deviceClockNanos, Long.MIN_VALUE, System.nanoTime());
    }

    private final ScheduledStart scheduledStart = new ScheduledStart();
    /** Nanoseconds per sample at 48 kHz. */
    private static final double NANOS_PER_SAMPLE = 1_000_000_000.0 / 48_000.0;

    /**
     * Maps a sample offset in this source's queue to the mixer's group sample; false when
     * the frame map cannot place it.
     */
    private boolean locateMixer(final double queueOffset) {
        // mixerGroupSample changes only on success, so callers must read it right after a true
        // answer.
        if (!handedFrames.locate(queueOffset)) return false;
        mixerGroupSample = handedFrames.locatedGroupSample();
        return true;
    }

    /** Publishes the mixer position to the receiver. */
    private void recordMixer(final ClientAudioReceiver receiver, final long deviceClockNanos,
                             final long heardAtNanos, final long sampledAtNanos) {
        receiver.recordMixer(soundInstance, mixerGroupSample, handedFrames.heardDelays(),
                deviceClockNanos, heardAtNanos, handedEndSample(), sampledAtNanos);
    }

    private double handedEndSample() {
        return handedFrames.handedEndSample();
    }

    /**
     * Converts the source offset into the mixer's group position in nanoseconds and, once
     * the render clock can estimate it, publishes when that position is heard.
     */
    public void onRenderClock(final double sourceOffsetSamples, final long latencyNanos,
                              final long sampledAtNanos, final long device) {
        if (firstEmittedSeq == -1L || renderMeasureBroken) return;
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        if (receiver == null) return;
        if (!locateMixer(sourceOffsetSamples)) return;
        // Group samples become nanoseconds at 48 kHz: sample 48000 maps to 1,000,000,000 ns.
        long asClock = Math.round(mixerGroupSample * NANOS_PER_SAMPLE);
        renderClock.offer(asClock, latencyNanos, sampledAtNanos);
        long offset = renderClock.heardOffsetNanos();
        // Long.MIN_VALUE means the render clock cannot yet estimate the heard offset, so nothing
        // is published.
        if (offset == Long.MIN_VALUE) return;
        // The heard time is the group position in nanoseconds less the estimated offset.
        recordMixer(receiver, Long.MIN_VALUE, asClock - offset, sampledAtNanos);
    }

    private final DeviceClockMap renderClock = new DeviceClockMap();
    /** Frames handed to the engine, in queue order. */
    private final HandedFrameMap handedFrames = new HandedFrameMap();
    /** The frame handed again while this speaker crosses the ring's edge. */
    private final HeldFrame held;
    /** Air filter for this stream. */
    private final AirFilter air = new AirFilter();
    /** Band equaliser for this stream. */
    private final BandEq bands = new BandEq();
    /** Set once the frame map no longer mirrors the source's queue. */
    private volatile boolean renderMeasureBroken;
    private long lastReadNanos;

    /** Samples queued beyond the source's playing buffer; zero once the mirror is broken. */
    private long queuedBeyondPlayingBuffer() {
        // Returning 0 keeps the edge-hold test in fill from passing once the queue is no longer
        // mirrored.
        return renderMeasureBroken ? 0L : handedFrames.samplesBeyondHead();
    }

    /** Checks OpenAL's queued-buffer count against the frame map. */
    public void onBuffersQueued(final int alQueued) {
        // Any mismatch between OpenAL's queued count and the frame map's breaks the mirror for
        // good; nothing in this class clears the flag.
        if (renderMeasureBroken || alQueued == handedFrames.queuedBuffers()) return;
        markMirrorBroken();
        LoggerFactory.getLogger("Soundstage").warn("Soundstage: OpenAL holds {} buffers for a speaker whose mirror holds {}; edge hold disabled for this stream", alQueued, handedFrames.queuedBuffers());
    }

    public void onBuffersUnqueued(final int count) {
        // retired() answers false when the frame map cannot retire that many buffers.
        if (!handedFrames.retired(count)) markMirrorBroken();
    }

    private void markMirrorBroken() {
        // Set before the receiver drops this instance's device-clock record, so every later
        // measurement returns early.
        renderMeasureBroken = true;
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        if (receiver != null) receiver.forgetDeviceClock(soundInstance);
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void close() throws IOException {
        // Only marks the channel closed; groupSources then leaves this stream's source out of
        // group pauses and resumes.
        soundInstance.markChannelClosed();
    }
}
