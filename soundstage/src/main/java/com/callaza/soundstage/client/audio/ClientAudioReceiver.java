/*
 * One receiver's audio on the client. It keeps the ring of decoded 20 ms frames (stereo, with their
 * optional 5.1 and mono twins), the decoders, the client mastering, the speakers the server declared
 * and one streaming sound per voiced speaker, and it turns what those streams report (the frames
 * they handed and the device clock they play on) into the group's audible position. Packet handlers
 * lock the instance while they change it; renderers and pages read it once per render frame.
 *
 * Sequences are ring sequences; the group axis (a speaker's line position, its sequence plus its
 * delay) is the room's time, in frames or in samples (960 per frame).
 */
package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.AudibleClock;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.ConfigurationRender;
import com.callaza.soundstage.core.EffectsShare;
import com.callaza.soundstage.core.HeldClock;
import com.callaza.soundstage.core.LevelMeterModel;
import com.callaza.soundstage.core.Mastering;
import com.callaza.soundstage.core.SilenceTally;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.SpeakerId;
import com.callaza.soundstage.core.SurroundDownmix;
import com.callaza.soundstage.core.TraceBuffer;
import com.callaza.soundstage.core.acoustics.AcousticsPlanner;
import com.callaza.soundstage.core.acoustics.data.AcousticsData;
import com.callaza.soundstage.core.acoustics.model.Playback;
import com.callaza.soundstage.core.video.AudioTimeline;
import com.callaza.soundstage.network.AudioPacket;
import com.callaza.soundstage.network.SpeakerSettingsS2CPacket;

import dev.calbevel.armalib.audio.opus.OpusCodec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

public final class ClientAudioReceiver {

    /** Samples in one frame. */
    private static final int FRAME = 960;
    /** Nanoseconds per frame. */
    private static final long FRAME_NANOS = 20_000_000L;
    /** Samples per nanosecond at 48 kHz. */
    private static final double SAMPLES_PER_NANO = OpusCodec.SAMPLE_RATE / 1e9;
    /** Frames the ring keeps: five seconds. */
    private static final int RING_FRAMES = 250;
    /** Frames the level traces keep. */
    private static final int LEVEL_FRAMES = 150;

    /** The pause-aware clock every receiver's sync time reads. */
    private static final HeldClock SYNC = new HeldClock();
    /** Counts render frames; per-frame values are computed once per count. */
    private static volatile long renderFrame;

    /** The speakers voiced this tick, loudest first, and their positions. */
    public record VoicePlan(List<SpeakerId> ordered, Set<BlockPos> targets) {
    }

    public final BlockPos receiverPos;
    public final OpusCodec.Decoder decoder;
    private final OpusCodec.Decoder monoDecoder = new OpusCodec.Decoder(1);
    private final OpusCodec.Decoder[] surroundDecoders = {new OpusCodec.Decoder(), new OpusCodec.Decoder(), new OpusCodec.Decoder()};

    public final Ring ring = new Ring();
    /** The ring, as the renders read it. */
    public final ConfigurationRender.Frames frames = ring;
    public final Map<BlockPos, StreamingSoundInstance> streams = new ConcurrentHashMap<>();
    public final Master mastering = new Master();
    public final Lateness arrivalLateness = new Lateness();
    public final SilenceTally silence = new SilenceTally();
    public final EffectsShare effects;
    public final AcousticsPlanner.Receiver plan = new AcousticsPlanner.Receiver();
    private final AudioTimeline timeline = new AudioTimeline();

    public volatile VoicePlan voices = new VoicePlan(List.of(), Set.of());
    /** The listen key this receiver plays, or null while it plays the server's stream. */
    public volatile String listening;
    public AudioPacket.ClientMastering listenedMastering;
    public AudioPacket.Stream stream;
    public volatile boolean destroyed;
    public volatile int crossoverHz = 80;
    public volatile boolean subwooferLinked;
    /** Whether the frames carry a 5.1 programme. */
    public volatile boolean film;
    public volatile SurroundDownmix.Layout surroundLayout = new SurroundDownmix.Layout(false, false, false);
    /** Frames buffered before a group starts. */
    public volatile int leadFrames = 5;
    /** The peak lateness of arriving frames, in whole frames. */
    public volatile int latenessFrames;
    /** Sync time of the last contact (packet or listen). */
    public volatile long heardNanos;
    /** Sync time of the last buffered packet, 0 before any. */
    public volatile long lastPacketNanos;
    public long wantedRevision = -1;
    public long declaredRevision = -1;
    public int plannedEdits;
    public long resumeFloorSequence = -1;
    public Set<BlockPos> lastDispatchTargets = Set.of();
    public int speakerCount;
    public List<BlockPos> heardFrom = List.of();

    private final Map<BlockPos, ClientSpeaker> speakers = new ConcurrentHashMap<>();
    private volatile int declaredEdits;
    private final Map<ConfigurationRender.Config, ConfigurationRender> renders = new HashMap<>();
    private final Map<SpeakerAnimation.Key, SpeakerAnimation> animations = new HashMap<>();

    /** Per stream: the group sample it played at a device clock instant. */
    private record ClockPoint(double groupSample, long deviceClock) {
    }

    /** Per stream: the last mixer position it reported. */
    private record MixerPoint(double groupSample, long delayFrames, long heardAtNanos, double handedEndSample) {
    }

    private final Map<StreamingSoundInstance, ClockPoint> clockPoints = new ConcurrentHashMap<>();
    private final Map<StreamingSoundInstance, MixerPoint> mixerPoints = new ConcurrentHashMap<>();
    private final AudibleClock audible = new AudibleClock();
    private final AudibleClock.Positions positions = new AudibleClock.Positions();
    private long audibleFrame = -1;
    private double audibleValue = AudibleClock.SILENT;

    private long starvedSinceNanos;
    private long lastStarvedNanos;

    private final LevelMeterModel leftMeter = new LevelMeterModel(OpusCodec.SAMPLE_RATE);
    private final LevelMeterModel rightMeter = new LevelMeterModel(OpusCodec.SAMPLE_RATE);
    private final TraceBuffer leftLevels = new TraceBuffer(LEVEL_FRAMES);
    private final TraceBuffer rightLevels = new TraceBuffer(LEVEL_FRAMES);

    public ClientAudioReceiver(BlockPos receiverPos, OpusCodec.Decoder decoder) {
        this.receiverPos = receiverPos;
        this.decoder = decoder;
        Playback playback = AcousticsData.defaults().playback();
        this.effects = new EffectsShare(playback.effectsShareSeconds(), playback.effectsBandHz());
    }

    // ------------------------------------------------------------------ clocks

    /** Once a tick: holds the sync clock while the game is paused. */
    public static void observePause() {
        Minecraft minecraft = Minecraft.getInstance();
        SYNC.observe(System.nanoTime(), minecraft != null && minecraft.isPaused());
    }

    /** The current render frame's number. */
    public static long renderFrame() {
        return renderFrame;
    }

    /** Ends a render frame: per-frame values are computed afresh in the next. */
    public static void endRenderFrame() {
        renderFrame++;
    }

    /** The sync clock: system time less the time spent paused. */
    public long syncNanos() {
        return SYNC.now(System.nanoTime());
    }

    public long syncMillis() {
        return syncNanos() / 1_000_000L;
    }

    public AudioTimeline timeline() {
        return timeline;
    }

    // ------------------------------------------------------------------ decoding and buffering

    /** The packet's stereo payload decoded as mono, the mid its speakers mix against. */
    public short[] decodeMono(byte[] opus) {
        return opus == null ? null : monoDecoder.decode(opus);
    }

    /** The three stereo pairs of a 5.1 block decoded into interleaved six-channel frames, or null. */
    public short[] decodeSurround(AudioPacket.SurroundBlock block) {
        if (block == null || block.flFr() == null || block.clfe() == null || block.slSr() == null) return null;
        short[][] pairs = {
                surroundDecoders[0].decode(block.flFr()),
                surroundDecoders[1].decode(block.clfe()),
                surroundDecoders[2].decode(block.slSr())};
        for (short[] pair : pairs) if (pair == null) return null;
        int samples = pairs[0].length / 2;
        short[] six = new short[samples * 6];
        for (int i = 0; i < samples; i++) {
            for (int p = 0; p < 3; p++) {
                six[i * 6 + p * 2] = i * 2 < pairs[p].length ? pairs[p][i * 2] : 0;
                six[i * 6 + p * 2 + 1] = i * 2 + 1 < pairs[p].length ? pairs[p][i * 2 + 1] : 0;
            }
        }
        return six;
    }

    public void resetDecoders() {
        decoder.reset();
        monoDecoder.reset();
        for (OpusCodec.Decoder d : surroundDecoders) d.reset();
    }

    /** Buffers one decoded frame and traces its channel levels. */
    public void addSequence(long sequence, byte[] stereo, short[] surround, short[] mono) {
        ring.put(sequence, stereo, surround, mono);
        film = surround != null;
        if (surround != null) effects.observe(surround, surround.length / 6);
        int samples = stereo.length / 4;
        float[] left = new float[samples];
        float[] right = new float[samples];
        for (int i = 0; i < samples; i++) {
            left[i] = (short) ((stereo[i * 4] & 0xFF) | (stereo[i * 4 + 1] << 8)) / 32768f;
            right[i] = (short) ((stereo[i * 4 + 2] & 0xFF) | (stereo[i * 4 + 3] << 8)) / 32768f;
        }
        synchronized (leftLevels) {
            leftLevels.record(sequence, leftMeter.trace(left, 1f));
            rightLevels.record(sequence, rightMeter.trace(right, 1f));
        }
    }

    /** Which optional speakers (centre, surround sides) the declared speakers provide. */
    public void refreshSurroundLayout() {
        boolean centre = false, left = false, right = false;
        for (ClientSpeaker speaker : speakers.values()) {
            ChannelMode mode = speaker.channelMode();
            centre |= mode == ChannelMode.CENTER;
            left |= mode == ChannelMode.SURROUND_LEFT;
            right |= mode == ChannelMode.SURROUND_RIGHT;
        }
        SurroundDownmix.Layout now = surroundLayout;
        if (now.centre() != centre || now.surroundLeft() != left || now.surroundRight() != right) {
            surroundLayout = new SurroundDownmix.Layout(centre, left, right);
        }
    }

    // ------------------------------------------------------------------ speakers

    /** Replaces the declared speakers with these, in order. */
    public void declare(List<BlockPos> positions, List<SpeakerAcoustics> kinds, List<Integer> trims) {
        Map<BlockPos, ClientSpeaker> next = new LinkedHashMap<>();
        for (int i = 0; i < positions.size(); i++) {
            BlockPos pos = positions.get(i);
            ClientSpeaker speaker = speakers.get(pos);
            if (speaker == null) speaker = new ClientSpeaker(pos, this);
            speaker.applyAcoustics(kinds.get(i));
            speaker.setTrimPercent(trims.get(i));
            speaker.applyDeclared();
            next.put(pos, speaker);
        }
        speakers.keySet().retainAll(next.keySet());
        speakers.putAll(next);
        declaredEdits++;
    }

    /** Takes the settings of a new declaration into the speakers already declared. */
    public void followDeclared(List<SpeakerSettingsS2CPacket.Speaker> declared) {
        for (SpeakerSettingsS2CPacket.Speaker speaker : declared) {
            ClientSpeaker held = speakers.get(speaker.pos());
            if (held != null) held.applyDeclared();
        }
        declaredEdits++;
    }

    public Collection<ClientSpeaker> declaredSpeakers() {
        return speakers.values();
    }

    public ClientSpeaker speaker(BlockPos pos) {
        return speakers.get(pos);
    }

    /** Counts declarations, so a planner can tell when the speakers changed. */
    public int declaredEdits() {
        return declaredEdits;
    }

    public float masterGain() {
        return AudioDecoder.masterGain(receiverPos);
    }

    /** The stream could not get a channel: its speaker waits for the next released slot. */
    public void withhold(StreamingSoundInstance stream, long released) {
        ClientSpeaker speaker = speakers.get(stream.getPos());
        if (speaker != null) speaker.withhold(released);
        stream.markWithheld();
    }

    /** Whether a withheld stream may join now: it is still this receiver's stream for its speaker. */
    public boolean rejoin(StreamingSoundInstance stream) {
        if (destroyed || streams.get(stream.getPos()) != stream) return false;
        ClientSpeaker speaker = speakers.get(stream.getPos());
        if (speaker != null) speaker.voiced();
        return true;
    }

    public synchronized ConfigurationRender renderFor(ConfigurationRender.Config config) {
        return renders.computeIfAbsent(config, c -> new ConfigurationRender(c, OpusCodec.SAMPLE_RATE, AcousticsData.defaults()));
    }

    public synchronized SpeakerAnimation animationFor(SpeakerAnimation.Key key) {
        return animations.computeIfAbsent(key, SpeakerAnimation::new);
    }

    /** Drops the cached renders and animations, so they are built again from the ring. */
    public synchronized void forgetRenders() {
        renders.clear();
        animations.clear();
    }

    // ------------------------------------------------------------------ group position

    /** The anchor new streams start at: the resume floor, else the lead behind the ring's newest frame. */
    public long getGroupStartSequence() {
        long high = ring.highestSequence();
        if (high == -1) return -1;
        if (resumeFloorSequence != -1) return resumeFloorSequence;
        return Math.max(ring.lowestSequence(), high - leadFrames + 1);
    }

    public long getLowestSequence() {
        return ring.lowestSequence();
    }

    /** No position is designed ahead of the streams; -1 lets them follow the reference playhead. */
    public long getDesignedPosition() {
        return -1;
    }

    /** The audible group frame, or -1 while nothing is heard. */
    public long getReferencePlayhead() {
        double at = audibleSequenceThisFrame();
        return at < 0 ? -1 : (long) Math.floor(at);
    }

    /**
     * The group's audible position in frames for this render frame, or {@link AudibleClock#SILENT}:
     * the streams' mixer reports when there are any, else their pumps less the output latency.
     */
    public synchronized double audibleSequenceThisFrame() {
        long frame = renderFrame;
        if (frame == audibleFrame) return audibleValue;
        audibleFrame = frame;
        long now = System.nanoTime();
        long pumped = -1;
        for (StreamingSoundInstance s : streams.values()) {
            JitterAudioStream js = s.getJitterStream();
            if (js == null || js.getNextSequenceToRead() == -1) continue;
            pumped = Math.max(pumped, js.getNextSequenceToRead() + js.getRealisedDelayFrames());
        }
        positions.clear();
        for (MixerPoint p : mixerPoints.values()) {
            if (p.heardAtNanos() != Long.MIN_VALUE) positions.add(p.groupSample(), p.heardAtNanos(), p.handedEndSample(), now);
        }
        DeviceClockSampler.DeviceTime device = DeviceClockSampler.current();
        double latencyFrames = device == null ? 0 : device.latencyNanos() / (double) FRAME_NANOS;
        Minecraft minecraft = Minecraft.getInstance();
        boolean paused = minecraft != null && minecraft.isPaused();
        audibleValue = audible.sample(now, new AudibleClock.Reading(pumped, true, positions.medianSequence(),
                positions.capSequence(), latencyFrames), paused);
        return audibleValue;
    }

    /** A stream's own sequence at a group sequence, or NEGATIVE_INFINITY when it has not reported its delay. */
    public double ownSequenceAt(StreamingSoundInstance voice, double roomSequence) {
        MixerPoint p = mixerPoints.get(voice);
        return p == null ? Double.NEGATIVE_INFINITY : roomSequence - p.delayFrames();
    }

    public boolean hasDeviceClockReference() {
        return !clockPoints.isEmpty();
    }

    /**
     * The group sample at a device clock instant, from the newest reference another speaker (not the
     * one at {@code asking}) recorded; empty without one.
     */
    public OptionalDouble groupSampleAt(long deviceClock, BlockPos asking) {
        ClockPoint best = null;
        for (Map.Entry<StreamingSoundInstance, ClockPoint> e : clockPoints.entrySet()) {
            if (e.getKey().getPos().equals(asking)) continue;
            if (best == null || e.getValue().deviceClock() > best.deviceClock()) best = e.getValue();
        }
        if (best == null) return OptionalDouble.empty();
        return OptionalDouble.of(best.groupSample() + (deviceClock - best.deviceClock()) * SAMPLES_PER_NANO);
    }

    public void recordDeviceClock(StreamingSoundInstance stream, double groupSample, long deviceClock) {
        clockPoints.put(stream, new ClockPoint(groupSample, deviceClock));
    }

    /**
     * A stream's mixer position: the group sample it plays, with the delay it plays at, at a device
     * clock instant (turned into heard time through the device's clock map) or at a heard time.
     */
    public void recordMixer(StreamingSoundInstance stream, double groupSample, long delayFrames, long deviceClock,
                            long heardAtNanos, double handedEndSample, long sampledAtNanos) {
        long heard = heardAtNanos;
        if (heard == Long.MIN_VALUE && deviceClock != Long.MIN_VALUE) {
            DeviceClockSampler.DeviceTime device = DeviceClockSampler.current();
            if (device != null) heard = deviceClock - device.heardOffsetNanos();
        }
        mixerPoints.put(stream, new MixerPoint(groupSample, delayFrames, heard, handedEndSample));
    }

    public void forgetDeviceClock(StreamingSoundInstance stream) {
        clockPoints.remove(stream);
        mixerPoints.remove(stream);
    }

    /** A speaker ran dry at the ring's newest frame. */
    public void recordEdgeStarvation(long nowNanos) {
        if (starvedSinceNanos == 0) starvedSinceNanos = nowNanos;
        lastStarvedNanos = nowNanos;
    }

    /** How long speakers ran dry at the edge since the last packet asked; starts the count over. */
    public long edgeStarvedMillis(long nowNanos) {
        long since = starvedSinceNanos;
        starvedSinceNanos = 0;
        return since == 0 ? 0 : (lastStarvedNanos - since) / 1_000_000L;
    }

    /** Whether every stream's cursor fell below what the ring still holds. */
    public boolean everyStreamStalled() {
        if (streams.isEmpty()) return false;
        long low = ring.lowestSequence();
        for (StreamingSoundInstance s : streams.values()) {
            JitterAudioStream js = s.getJitterStream();
            if (js == null || js.getNextSequenceToRead() == -1 || low == -1 || js.getNextSequenceToRead() >= low) return false;
        }
        return true;
    }

    // ------------------------------------------------------------------ levels

    public float sampleLeftLevel(double sequence) {
        synchronized (leftLevels) {
            return leftLevels.sample(sequence);
        }
    }

    public float sampleRightLevel(double sequence) {
        synchronized (leftLevels) {
            return rightLevels.sample(sequence);
        }
    }

    /** The valves' glow: lit while frames arrive, 0 once the receiver has been silent a frame's lead. */
    public float tubeGlow() {
        return lastPacketNanos != 0 && syncNanos() - lastPacketNanos < (leadFrames + 25L) * FRAME_NANOS ? 1f : 0f;
    }

    /** How red the valves run: the louder channel's peak over the last half second at the audible position. */
    public float tubeRedness() {
        double at = audibleSequenceThisFrame();
        if (at < 0) return 0f;
        synchronized (leftLevels) {
            return Math.max(leftLevels.peak(at, 25), rightLevels.peak(at, 25));
        }
    }

    // ------------------------------------------------------------------ end

    /** Stops every stream and frees the decoders; the receiver takes no more frames. */
    public void destroy() {
        destroyed = true;
        List<StreamingSoundInstance> held = new ArrayList<>(streams.values());
        streams.clear();
        clockPoints.clear();
        mixerPoints.clear();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && !held.isEmpty()) {
            minecraft.execute(() -> held.forEach(minecraft.getSoundManager()::stop));
        }
        ring.clear();
        decoder.close();
        monoDecoder.close();
        for (OpusCodec.Decoder d : surroundDecoders) d.close();
    }

    /** The buffered frames by sequence, dropping the oldest past five seconds. */
    public static final class Ring implements ConfigurationRender.Frames {

        private record Frame(byte[] stereo, short[] surround, short[] mono) {
        }

        private final TreeMap<Long, Frame> frames = new TreeMap<>();

        synchronized void put(long sequence, byte[] stereo, short[] surround, short[] mono) {
            frames.put(sequence, new Frame(stereo, surround, mono));
            while (frames.size() > RING_FRAMES) frames.pollFirstEntry();
        }

        /** The stereo PCM of a frame (16-bit little-endian), or null when it is not held. */
        public synchronized byte[] get(long sequence) {
            Frame f = frames.get(sequence);
            return f == null ? null : f.stereo();
        }

        @Override
        public byte[] stereo(long sequence) {
            return get(sequence);
        }

        @Override
        public synchronized short[] surround(long sequence) {
            Frame f = frames.get(sequence);
            return f == null ? null : f.surround();
        }

        @Override
        public synchronized short[] mono(long sequence) {
            Frame f = frames.get(sequence);
            return f == null ? null : f.mono();
        }

        /** The oldest sequence held, or -1 when empty. */
        public synchronized long lowestSequence() {
            return frames.isEmpty() ? -1 : frames.firstKey();
        }

        /** The newest sequence held, or -1 when empty. */
        public synchronized long highestSequence() {
            return frames.isEmpty() ? -1 : frames.lastKey();
        }

        public synchronized int size() {
            return frames.size();
        }

        public synchronized boolean isEmpty() {
            return frames.isEmpty();
        }

        public synchronized void clear() {
            frames.clear();
        }
    }

    /** The client's mastering of a share or listen: the shared stage applied to the decoded frame and its mono twin. */
    public static final class Master {

        private final Mastering stage = new Mastering();

        /** Applies the volume boost, levelling and limiting in place. */
        public void master(byte[] littleEndianStereo, short[] mono, int volume, boolean levelling) {
            byte[] bigEndian = new byte[littleEndianStereo.length];
            for (int i = 0; i + 1 < bigEndian.length; i += 2) {
                bigEndian[i] = littleEndianStereo[i + 1];
                bigEndian[i + 1] = littleEndianStereo[i];
            }
            double[] gains = stage.gains(bigEndian, null, volume, levelling);
            for (int i = 0; i < gains.length; i++) {
                for (int c = 0; c < 2; c++) {
                    int at = i * 4 + c * 2;
                    short v = (short) ((littleEndianStereo[at] & 0xFF) | (littleEndianStereo[at + 1] << 8));
                    int out = (int) Math.max(-32768, Math.min(32767, Math.round(v * gains[i])));
                    littleEndianStereo[at] = (byte) out;
                    littleEndianStereo[at + 1] = (byte) (out >> 8);
                }
                if (mono != null && i < mono.length) {
                    mono[i] = (short) Math.max(-32768, Math.min(32767, Math.round(mono[i] * gains[i])));
                }
            }
        }

        public void reset() {
            stage.reset();
        }
    }

    /**
     * How late frames arrive against a steady 20 ms beat. The beat is anchored at the earliest
     * arrival seen since the last rebase; lateness is how far each frame lands behind it, and the
     * recommended lead covers the worst lateness of the last ten seconds, plus two frames.
     */
    public static final class Lateness {

        private static final long WINDOW_NANOS = 10_000_000_000L;
        private static final int MIN_LEAD = 3;

        private record Late(long atNanos, long latenessNanos) {
        }

        private final ArrayDeque<Late> recent = new ArrayDeque<>();
        private boolean anchored;
        private long anchorSequence;
        private long anchorNanos;

        public synchronized void rebase() {
            anchored = false;
            recent.clear();
        }

        public synchronized void observe(long sequence, long nowNanos) {
            long expected = anchorNanos + (sequence - anchorSequence) * FRAME_NANOS;
            if (!anchored || nowNanos < expected) {
                anchored = true;
                anchorSequence = sequence;
                anchorNanos = nowNanos;
                expected = nowNanos;
            }
            recent.add(new Late(nowNanos, nowNanos - expected));
            while (!recent.isEmpty() && nowNanos - recent.peekFirst().atNanos() > WINDOW_NANOS) recent.pollFirst();
        }

        /** The worst lateness of the last ten seconds. */
        public synchronized long peakLatenessNanos(long nowNanos) {
            long peak = 0;
            for (Late l : recent) if (nowNanos - l.atNanos() <= WINDOW_NANOS) peak = Math.max(peak, l.latenessNanos());
            return peak;
        }

        /** The lead that rides out the recent lateness, between three frames and {@code most}. */
        public synchronized int leadFrames(long nowNanos, int most) {
            long frames = (peakLatenessNanos(nowNanos) + FRAME_NANOS - 1) / FRAME_NANOS + 2;
            return (int) Math.max(MIN_LEAD, Math.min(most, frames));
        }
    }
}
