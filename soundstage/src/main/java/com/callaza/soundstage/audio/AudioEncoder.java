/*
 * Turns frames pulled from a lavaplayer AudioPlayer into Opus packets for the players around one
 * receiver, paced at one per 20ms on a daemon thread started by startEncodingLoop. On each pass
 * the loop checks the server pause, retakes and listened tracks, then pulls a frame. It then uses
 * jumped, oldPosition, joinRetake and holdForPicture to decide whether to flush, mute, hold or
 * drop frames, so that the sound lines up with a seek target or the picture's keyframe. The
 * callbacks seekRequested, restartRequested and playable set volatile or atomic fields that the
 * loop reads on its next pass. stop clears the running flag and interrupts the thread, which then
 * closes its encoders.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.audio.video.VideoRelay;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.core.Mastering;
import com.callaza.soundstage.core.RetakeJoin;
import com.callaza.soundstage.core.ShownPosition;
import com.callaza.soundstage.core.VolumeBoost;
import com.callaza.soundstage.core.link.MemberTable;
import com.callaza.soundstage.core.listen.ListenedTrack;
import com.callaza.soundstage.core.video.StallLog;
import com.callaza.soundstage.core.video.SurroundBuffer;
import com.callaza.soundstage.core.video.SurroundFrame;
import com.callaza.soundstage.core.video.backend.ServerActivity;
import com.callaza.soundstage.network.AudioPacket;
import com.callaza.soundstage.network.NetworkHandler;
import com.sedmelluq.discord.lavaplayer.format.AudioDataFormat;
import com.sedmelluq.discord.lavaplayer.format.Pcm16AudioDataFormat;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioFrame;
import com.sedmelluq.discord.lavaplayer.track.playback.ImmutableAudioFrame;

import dev.calbevel.armalib.audio.opus.OpusCodec;
import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.platform.Servers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Drives a 20ms Opus encoding loop for one receiver on its own daemon thread.
 */
public class AudioEncoder implements TrackScheduler.JumpListener {

    /**
     * FRAME_SIZE counts samples per channel, so 960 at 48kHz lasts 20ms; this is why FRAME_SIZE /
     * 48 is used below as the step in milliseconds between frames.
     */
    public static final int SAMPLE_RATE = 48000;
    public static final int CHANNELS = 2;
    public static final int FRAME_SIZE = 960;
    public static final int MAX_PACKET_SIZE = 4000;

    /**
     * How long the loop parks when no track is playing.
     */
    private static final long IDLE_WAIT_NANOS = 1_000_000_000L;

    // The frame deadline starts this far behind real time, so the first frames go out back to back.
    private static final long PREFILL_NANOS = 500_000_000L;

    /**
     * Encodes the main stereo stream; it is used and closed only on the loop thread.
     */
    private final OpusCodec.Encoder encoder = new OpusCodec.Encoder();
    /**
     * Cleared by stop; the loop and the keyframe wait in holdForPicture both check it.
     */
    private volatile boolean isRunning = false;
    private volatile Thread encoderThread = null;
    /**
     * Advanced once for each frame that produced Opus bytes, even when the send threw.
     */
    private long sequence = 0L;
    /**
     * Only the first failure is logged; the count is never reset.
     */
    private long sendFailures = 0L;

    /**
     * Produces the per-frame gains; it is reset for listened tracks and silent live-input frames,
     * and its played steps are passed to the audience on every frame.
     */
    private final Mastering mastering = new Mastering();

    private final SpeakerSettingsTold settingsTold = new SpeakerSettingsTold();
    private final ListenerAnnouncer announcer = new ListenerAnnouncer();

    /**
     * Scratch buffer that readSurround fills before volume, split and encoding are applied.
     */
    private final SurroundFrame surroundFrame = new SurroundFrame();
    /**
     * All three stay null until surroundBlock first runs and are then created together, so
     * checking frontEncoder alone is enough when closing.
     */
    private OpusCodec.Encoder frontEncoder;
    private OpusCodec.Encoder centreEncoder;
    private OpusCodec.Encoder surroundEncoder;

    // A timecode step larger than this counts as a jump.
    static final long SEEK_JUMP_MILLIS = 250L;

    // Longest wait for the picture's keyframe before the sound goes on.
    static final long PICTURE_HOLD_NANOS = 3_000_000_000L;

    /**
     * When null there is no picture to wait for, so waitsForPicture is false and holdForPicture
     * returns Long.MIN_VALUE.
     */
    private VideoRelay relay;

    // Surround samples read in step with playback; null when none is set.
    private SurroundBuffer surround;

    public void setSurround(SurroundBuffer surround) {
        this.surround = surround;
    }

    // Frames up to this timecode are dropped to bring the sound to the picture's keyframe.
    // Long.MIN_VALUE when off, since 0 is a real timecode.
    private long skipSoundUntil = Long.MIN_VALUE;
    /**
     * Set once at least one frame has been dropped to reach the keyframe, so that the first frame
     * kept carries a flush.
     */
    private boolean skippedFlush;
    /**
     * Set by jumped when a new track object starts at or beyond RESUME_MIN_MILLIS; on its own this
     * is enough to reach the picture-hold branch.
     */
    private boolean resumedStart;

    // A newly started track at or beyond this timecode counts as resumed.
    static final long RESUME_MIN_MILLIS = 1_000L;

    // Frames are only dropped when they lie at most this far before the keyframe.
    static final long KEYFRAME_SKIP_LIMIT_MILLIS = 3500L;

    /**
     * Timecode of the last frame passed through jumped, or of a silent flush frame made here;
     * Long.MIN_VALUE until the first frame.
     */
    private long lastTimecode = Long.MIN_VALUE;
    /**
     * Compared by reference, so a new track object with the same identifier still counts as a
     * start.
     */
    private AudioTrack lastTrack;

    // A seek has landed once the sound is within this distance of its target.
    static final long SEEK_ARRIVED_MILLIS = 1_000L;

    public void setVideoRelay(@Nullable VideoRelay relay) {
        this.relay = relay;
    }

    // A seek the audio has not reached yet; Long.MIN_VALUE when none is pending.
    private volatile long seekTarget = Long.MIN_VALUE;
    /**
     * Ensures a pending seek produces only one flush; reset by each new seek.
     */
    private boolean seekFlushSent;
    // The position shown to players, advanced by the frames actually sent.
    private volatile ShownPosition shownPosition = new ShownPosition();

    public void setShownPosition(ShownPosition shown) {
        this.shownPosition = shown;
    }

    // The timecode the audio was at when the seek was requested; Long.MIN_VALUE if unknown.
    private volatile long seekFrom = Long.MIN_VALUE;
    // Guards seekCount and the clearing of seekTarget against a seek requested meanwhile.
    private final Object seekLock = new Object();
    private long seekCount;
    /**
     * Both are recomputed by jumped for the current frame and read later in the same pass.
     */
    private boolean trackChanged;
    private boolean trackStarted;
    /**
     * When set, the next jump is treated as a retake, which skips the keyframe hold unless the
     * track changed; jumpWaitsForPicture consumes it.
     */
    private final AtomicBoolean retakeJump = new AtomicBoolean();
    /**
     * Set only for retake seeks; while it is set, seekFlushFrame makes no silent frames and a dry
     * loop keeps its deadline near real time.
     */
    private final AtomicReference<RetakeJoin> retakeJoin = new AtomicReference<>();

    @Override
    public void seekRequested(long position, boolean retake) {
        // seekTarget is written last, so a loop pass that reads the new target also sees seekFrom
        // and the reset flush flag.
        retakeJump.set(retake);
        retakeJoin.set(retake ? new RetakeJoin(SEEK_JUMP_MILLIS) : null);
        synchronized (seekLock) {
            seekFlushSent = false;
            seekFrom = lastTimecode;
            seekCount++;
            seekTarget = position;
        }
    }

    // Format of the silent frames made here.
    private static final AudioDataFormat FRAME_FORMAT = new Pcm16AudioDataFormat(
            CHANNELS, SAMPLE_RATE, FRAME_SIZE, true);

    // Under this, the keyframe is too near to be worth the jump and the hold.
    static final long SKIP_TO_KEYFRAME_MIN_MILLIS = 60L;

    // A real frame held back while a silent flush frame goes out ahead of it.
    private AudioFrame afterFlush;

    // A silent frame following the last one, for a pending seek while no frame is available.
    private AudioFrame seekFlushFrame() {
        // No frame is made without a pending seek, after the seek's one flush, before anything has
        // played, or while a retake is joining the running stream.
        if (seekTarget == Long.MIN_VALUE || seekFlushSent || lastTimecode == Long.MIN_VALUE
                || retakeJoin.get() != null) {
            return null;
        }
        // Timecode one 20ms step after the last frame; 960 samples × 2 channels × 2 bytes gives
        // 3840 zero bytes of 16-bit PCM.
        return new ImmutableAudioFrame(lastTimecode + FRAME_SIZE / 48,
                new byte[FRAME_SIZE * CHANNELS * 2], 100, FRAME_FORMAT);
    }

    // True while the audio has not yet reached the pending seek target.
    boolean oldPosition(long timecode, boolean jumped, boolean startedTrack) {
        // Reads the volatile target once so that a concurrent seek cannot change it between the
        // check and the comparison.
        long target;
        long from;
        long count;
        synchronized (seekLock) {
            target = seekTarget;
            from = seekFrom;
            count = seekCount;
        }
        if (target == Long.MIN_VALUE) return false;
        if (arrived(timecode, jumped, startedTrack, target, from)) {
            synchronized (seekLock) {
                if (seekCount == count) seekTarget = Long.MIN_VALUE;
            }
            return false;
        }
        return true;
    }

    // Landed when a track started or the sound is near the target; otherwise only after a jump
    // that brought it closer to the target than to where it came from.
    static boolean arrived(long timecode, boolean jumped, boolean startedTrack,
                           long target, long from) {
        // Example: target 60000 ms and from 10000 ms. A frame at 59200 has landed because it is
        // within 1000. A jump to 30000 has not, since 30000 from the target is more than 20000
        // from the origin. A jump to 40000 has landed, since 20000 is less than 30000.
        if (startedTrack || Math.abs(timecode - target) <= SEEK_ARRIVED_MILLIS) return true;
        if (!jumped) return false;
        return from == Long.MIN_VALUE || Math.abs(timecode - target) < Math.abs(timecode - from);
    }

    /**
     * A frame jumps when the track changed identifier or its timecode strays more than 250ms from
     * the expected last + 20. For example, after 10000 the expected value is 10020, so 10300 is a
     * jump and 10200 is not. Everything is computed against the previous track and timecode before
     * they are replaced at the end.
     */
    private boolean jumped(AudioPlayer player, AudioFrame frame) {
        AudioTrack track = player.getPlayingTrack();
        long timecode = frame.getTimecode();
        boolean reference = track != null && track == lastTrack;
        boolean changed = track != null && lastTrack != null && track != lastTrack
                && !Objects.equals(track.getIdentifier(), lastTrack.getIdentifier());
        boolean jumped = track != null && lastTrack != null && lastTimecode != Long.MIN_VALUE
                && (changed || Math.abs(timecode - (lastTimecode + FRAME_SIZE / 48))
                        > SEEK_JUMP_MILLIS);
        resumedStart = !reference && track != null && timecode >= RESUME_MIN_MILLIS;
        trackChanged = changed;
        trackStarted = !reference && track != null && lastTrack != null;
        lastTrack = track;
        lastTimecode = timecode;
        return jumped;
    }

    /**
     * True while a picture is expected but its keyframe is not yet known; the timecode argument
     * does not enter the result.
     */
    private boolean waitsForPicture(long timecode) {
        VideoRelay waitingFor = relay;
        return waitingFor != null && waitingFor.pictureExpected() && !waitingFor.keyframeKnown();
    }

    // Wakes the encoder thread when audio becomes available.
    @Override
    public void playable() {
        // Copied to a local so that the null check and unpark use the same thread; the unpark cuts
        // short any park in the loop.
        Thread thread = encoderThread;
        if (thread != null) LockSupport.unpark(thread);
    }

    @Override
    public void restartRequested(boolean retake) {
        // Only marks the next jump as a retake; no seek target is set.
        retakeJump.set(retake);
    }

    // Lets a pending retake join the running stream; null when none is pending or the track changed.
    RetakeJoin.Take joinRetake(AudioPlayer player, AudioFrame frame) {
        // A pending join is dropped if the player moved to another track object or nothing has
        // played yet.
        RetakeJoin join = retakeJoin.get();
        if (join == null) return null;
        if (player.getPlayingTrack() != lastTrack || lastTimecode == Long.MIN_VALUE) {
            retakeJoin.compareAndSet(join, null);
            return null;
        }
        RetakeJoin.Take take = join.take(lastTimecode, frame.getTimecode());
        // The join is cleared on JOINED or JUMP with compareAndSet, so a newer join set meanwhile
        // survives. retakeJump is cleared only on JOINED; after JUMP it stays set, so the
        // resulting jump skips the picture hold.
        if ((take == RetakeJoin.Take.JOINED || take == RetakeJoin.Take.JUMP)
                && retakeJoin.compareAndSet(join, null) && take == RetakeJoin.Take.JOINED) {
            retakeJump.set(false);
        }
        return take;
    }

    boolean jumpWaitsForPicture(boolean otherTrack) {
        // Consumes the retake flag. A plain jump waits; a retake waits only when the track
        // changed. For example, retake with the same track gives false.
        return !retakeJump.getAndSet(false) || otherTrack;
    }

    // Waits a bounded time for the picture's keyframe; returns the keyframe timecode to skip the
    // sound to, or Long.MIN_VALUE.
    private long holdForPicture(long timecode) {
        // Polls every 10ms for at most 3 seconds, stopping early if the loop stops, no picture is
        // expected any more, or the keyframe becomes known.
        VideoRelay waitingFor = relay;
        if (waitingFor == null) return Long.MIN_VALUE;
        long until = System.nanoTime() + PICTURE_HOLD_NANOS;
        while (isRunning && waitingFor.pictureExpected() && !waitingFor.keyframeKnown()
                && System.nanoTime() < until) {
            LockSupport.parkNanos(10_000_000L);
        }
        // Gives up without skipping unless a picture is still expected and the relay judges its
        // keyframe near this timecode.
        if (!waitingFor.pictureExpected() || !waitingFor.keyframeNear(timecode)) return Long.MIN_VALUE;
        long keyframe = waitingFor.keyframeMillis();
        // Example: at frame 10000 a keyframe at 10040 is only 40ms ahead and is ignored, while one
        // at 12000 is returned; a keyframe behind the frame gives a negative gap and is ignored.
        return keyframe - timecode >= SKIP_TO_KEYFRAME_MIN_MILLIS ? keyframe : Long.MIN_VALUE;
    }

    public void startEncodingLoop(AudioPlayer player, ServerLevel level, BlockPos pos,
                                  ReceiverAudience<ServerPlayer> audience,
                                  @Nullable IAudioReceiver receiver) {
        this.isRunning = true;

        this.encoderThread = DaemonThreads.create(
                "Soundstage-Encoder-" + pos.toShortString(), () -> {
                    // Starting 500ms behind lets about 25 frames of 20ms go out without sleeping
                    // before pacing takes over.
                    long nextFrameNanos = System.nanoTime() - PREFILL_NANOS;
                    // 0 until the first send; the resume check below ignores it while 0.
                    long lastSentNanos = 0L;
                    // When frames first stopped arriving, or 0 while they arrive; used to log how
                    // long the sound stalled.
                    long dryNanos = 0L;
                    boolean dryForSeek = false;
                    // A server pause shifts the deadline by its length; a player pause restarts it.
                    long pausedSince = 0L;
                    boolean pausedForServer = false;
                    String receiverName = "receiver " + pos.toShortString();
                    while (isRunning) {
                        try {
                            // Runs first, so a server pause has already paused the player before
                            // isPaused is read below.
                            applyServerPauseState(player, level, pos);
                            retake(player, level, pos);
                            String listened = !player.isPaused()
                                    && player.getPlayingTrack() instanceof ListenedTrack track
                                    ? track.key() : null;
                            if (listened != null) {
                                // The mastering state is reset and its steps passed to the
                                // audience while a listened track plays.
                                mastering.reset();
                                audience.lift(mastering.playedSteps());
                            }
                            // Called on every pass, with the listened key or null, so the
                            // announcer sees when listening starts and ends.
                            announcer.step(level, pos, audience, receiver, listened,
                                    settingsTold, System.nanoTime());
                            // A listened track is not encoded here; its frames are only drained to
                            // advance the shown position.
                            if (listened != null) {
                                // The seek count is taken before pulling and passed along with
                                // each drained timecode, as for sent frames.
                                int seeksAtPull = shownPosition.seeks();
                                AudioFrame silence;
                                // Up to 5 frames of 20ms are drained, matching the 100ms park
                                // below, so the shown position keeps pace with playback.
                                for (int taken = 0; taken < 5
                                        && (silence = player.provide()) != null; taken++) {
                                    shownPosition.played(seeksAtPull, silence.getTimecode());
                                }
                                noteHeard(announcer.told(), System.nanoTime());
                                dryNanos = 0L;
                                pausedSince = 0L;
                                // Dry time, pause and deadline are reset, so encoding resumes with
                                // a fresh prefill after the listened track.
                                nextFrameNanos = System.nanoTime() - PREFILL_NANOS;
                                LockSupport.parkNanos(100_000_000L);
                                continue;
                            }
                            if (player.isPaused()) {
                                // Records only the first paused pass, and whether the pause was
                                // the automatic server one.
                                if (pausedSince == 0L) {
                                    pausedSince = System.nanoTime();
                                    pausedForServer = autoPausedForServer;
                                }
                                LockSupport.parkNanos(20_000_000L);
                                dryNanos = 0L;
                                continue;
                            }
                            // After a server pause the deadline and last-send time move forward by
                            // the pause length. A 3s server pause adds 3e9 ns to both, so there is
                            // no burst and no resumed flag. After a player pause the deadline
                            // restarts with the prefill.
                            if (pausedSince != 0L) {
                                long held = System.nanoTime() - pausedSince;
                                if (pausedForServer) {
                                    nextFrameNanos += held;
                                    if (lastSentNanos != 0L) lastSentNanos += held;
                                } else {
                                    nextFrameNanos = System.nanoTime() - PREFILL_NANOS;
                                }
                                pausedSince = 0L;
                            }
                            int seeksAtPull = shownPosition.seeks();
                            // A frame held back last pass is used instead of pulling, and it
                            // counts as following a flush; otherwise provide waits up to 20ms.
                            boolean flushed = afterFlush != null;
                            AudioFrame frame = flushed ? afterFlush
                                    : player.provide(FRAME_SIZE / 48, TimeUnit.MILLISECONDS);
                            afterFlush = null;
                            // While dry during a seek, a silent frame stands in so that the seek's
                            // flush can still go out.
                            if (frame == null) frame = seekFlushFrame();
                            if (frame != null) {
                                // A stall is logged only when the same track resumes after a dry
                                // spell, not on a track change.
                                if (dryNanos != 0L && player.getPlayingTrack() != null
                                        && player.getPlayingTrack() == lastTrack) {
                                    StallLog.waited(dryForSeek ? "server sound after a seek"
                                                    : "server sound", receiverName,
                                            frame.getTimecode() + " ms",
                                            (System.nanoTime() - dryNanos) / 1_000_000L);
                                }
                                dryNanos = 0L;
                                // Held frames bypass the retake join; DROP skips the frame without
                                // advancing the deadline.
                                RetakeJoin.Take join = flushed
                                        ? null : joinRetake(player, frame);
                                if (join == RetakeJoin.Take.DROP) continue;
                                boolean joining = join == RetakeJoin.Take.SEND
                                        || join == RetakeJoin.Take.JOINED;
                                // Kept because jumped overwrites lastTimecode, and the silent
                                // flush frame is placed after the previous value.
                                long before = lastTimecode;
                                boolean flush = jumped(player, frame) || flushed;
                                // A frame short of the seek target is muted; only the first muted
                                // frame carries a flush.
                                boolean muted = oldPosition(frame.getTimecode(), flush,
                                        trackStarted);
                                if (muted) {
                                    flush = !seekFlushSent;
                                    seekFlushSent = true;
                                } else if (flush && !flushed && before != Long.MIN_VALUE
                                        && (trackChanged || !retakeJump.get())
                                        && waitsForPicture(frame.getTimecode())) {
                                    // Send a silent flush first and hold the real frame for the next pass.
                                    afterFlush = frame;
                                    frame = new ImmutableAudioFrame(before + FRAME_SIZE / 48,
                                            new byte[FRAME_SIZE * CHANNELS * 2], 100, FRAME_FORMAT);
                                    // The silent frame's timecode becomes the last one, so the
                                    // held frame is not judged as a jump against the older value.
                                    lastTimecode = before + FRAME_SIZE / 48;
                                    muted = true;
                                } else if (flush || resumedStart) {
                                    // Cleared first: a skip left from an earlier jump must not apply here.
                                    skipSoundUntil = Long.MIN_VALUE;
                                    // The deadline is reset after the hold, so the time spent
                                    // waiting is not made up with a burst of frames.
                                    if (jumpWaitsForPicture(trackChanged)) {
                                        long holdFrom = System.nanoTime();
                                        skipSoundUntil = holdForPicture(
                                                frame.getTimecode());
                                        StallLog.waited("server sound held for the picture",
                                                receiverName, frame.getTimecode() + " ms",
                                                (System.nanoTime() - holdFrom) / 1_000_000L);
                                    }
                                    nextFrameNanos = System.nanoTime() - PREFILL_NANOS;
                                    if (skipSoundUntil != Long.MIN_VALUE) {
                                        LoggerFactory.getLogger("Soundstage").debug(
                                                "Soundstage: receiver {} skips its sound from "
                                                        + "{} ms to the picture's keyframe at {} ms",
                                                pos.toShortString(), frame.getTimecode(),
                                                skipSoundUntil);
                                    }
                                }
                                // Drop frames up to the keyframe, then flush once on the first frame kept.
                                if (skipSoundUntil != Long.MIN_VALUE) {
                                    // Example: keyframe at 12000 ms. Frames from 8500 through
                                    // 11980 are dropped, since 11980 + 20 ≤ 12000, and 12000 is
                                    // the first kept. A frame at 8000 lies more than 3500 before
                                    // the keyframe and ends the skip. Dropped frames skip pacing,
                                    // so they are discarded as fast as provide returns them.
                                    if (frame.getTimecode() + 20 <= skipSoundUntil
                                            && frame.getTimecode()
                                                    >= skipSoundUntil - KEYFRAME_SKIP_LIMIT_MILLIS) {
                                        skippedFlush = true;
                                        continue;
                                    }
                                    skipSoundUntil = Long.MIN_VALUE;
                                    if (skippedFlush) {
                                        flush = true;
                                        skippedFlush = false;
                                        nextFrameNanos = System.nanoTime() - PREFILL_NANOS;
                                    }
                                }

                                byte[] pcm = frame.getData();
                                // Muted frames are zeroed in place before mastering and encoding.
                                if (muted) Arrays.fill(pcm, (byte) 0);

                                // Without a receiver, the defaults are volume 50, no levelling and
                                // an 80Hz crossover.
                                int volume = receiver != null ? receiver.getVolume() : 50;
                                boolean levelling = receiver != null && receiver.isLevelling();
                                int crossoverHz = receiver != null ? receiver.getCrossoverHz() : 80;

                                // A silent frame of a live input may carry forwarded Opus data, and
                                // its mastering is left to the clients.
                                AudioPacket.Stream stream = AudioPacket.Stream.SERVER;
                                AudioPacket.ClientMastering clientMastering = null;
                                AudioPacket.SurroundBlock surroundBlock = null;
                                byte[] opusBytes;
                                AudioTrack current = player.getPlayingTrack();
                                // Only an all-zero frame of a live input takes this path:
                                // forwarded Opus data for the timecode is sent as is, otherwise
                                // the silence is encoded.
                                if (current instanceof LiveInputTrack live && silent(pcm)) {
                                    clientMastering = new AudioPacket.ClientMastering(volume, levelling);
                                    mastering.reset();

                                    byte[] passthrough = live.takeForwarded(frame.getTimecode());
                                    if (passthrough != null) {
                                        stream = AudioPacket.Stream.SHARE;
                                        opusBytes = passthrough;
                                    } else {
                                        opusBytes = encoder.encodeBigEndian(pcm);
                                    }
                                } else {
                                    // Surround is given the same volume, 0 when muted, and the
                                    // same gains as the stereo PCM; null gains leave the PCM
                                    // unchanged.
                                    boolean surroundRead = readSurround(frame);
                                    if (surroundRead) surroundFrame.applyVolume(muted ? 0 : volume);
                                    double[] gains = gains(pcm, surroundRead, volume, levelling);
                                    if (gains != null) VolumeBoost.apply(pcm, gains);
                                    opusBytes = encoder.encodeBigEndian(pcm);

                                    surroundBlock = surroundRead ? surroundBlock(gains) : null;
                                }

                                audience.lift(mastering.playedSteps());

                                // When there are no Opus bytes nothing is sent and the sequence is
                                // not advanced, but the deadline still moves on.
                                if (opusBytes != null) {
                                    long sentNanos = System.nanoTime();
                                    // A gap of over 200ms since the last send marks a resume.
                                    boolean resumed = !joining && lastSentNanos != 0L
                                            && sentNanos - lastSentNanos > 200_000_000L;
                                    lastSentNanos = sentNanos;

                                    try {
                                        // One member snapshot per frame, so the revision in the
                                        // packet matches the set of players it was sent to.
                                        MemberTable.Snapshot members = audience.source().snapshot();
                                        Set<ServerPlayer> heard = NetworkHandler.sendToTracking(
                                                level, pos, audience, members, volume,
                                                new AudioPacket(pos, members.revision(), sequence,
                                                        opusBytes, resumed, frame.getTimecode(),
                                                        surroundBlock, stream, clientMastering,
                                                        crossoverHz, flush), settingsTold);
                                        // The byte count includes the three surround pairs, so the
                                        // activity total reflects everything sent.
                                        noteSent(heard, sentNanos,
                                                opusBytes.length + surroundBytes(surroundBlock));
                                    } catch (Exception ex) {
                                        if (sendFailures++ == 0L) {
                                            LoggerFactory.getLogger("Soundstage").error(
                                                    "Audio delivery for receiver {} failed; later failures are counted, not logged",
                                                    pos, ex);
                                        }
                                    }

                                    // Only audible frames advance the shown position, so muted
                                    // pre-seek frames do not move it.
                                    if (!muted) shownPosition.played(seeksAtPull, frame.getTimecode());
                                    sequence++;
                                }
                                // Unlike the dry path below, a late deadline is not reset here, so
                                // sound that fell behind is caught up by sending back to back.
                                nextFrameNanos += 20_000_000L;
                                long sleepNanos = nextFrameNanos - System.nanoTime();
                                if (sleepNanos > 0) {
                                    LockSupport.parkNanos(sleepNanos);
                                }
                                continue;
                            } else {
                                if (dryNanos == 0L) {
                                    dryNanos = System.nanoTime();
                                    // Records whether the dry spell began during a pending seek,
                                    // for the stall log.
                                    dryForSeek = seekTarget != Long.MIN_VALUE;
                                }
                                if (retakeJoin.get() != null) {
                                    // While a retake join is pending, the deadline is kept no more
                                    // than 500ms behind, limiting the burst once frames return.
                                    nextFrameNanos = Math.max(nextFrameNanos,
                                            System.nanoTime() - PREFILL_NANOS);
                                    LockSupport.parkNanos(20_000_000L);
                                    continue;
                                }
                                if (player.getPlayingTrack() == null) {
                                    // With no track, the loop idles a second and restarts pacing
                                    // with the prefill.
                                    LockSupport.parkNanos(IDLE_WAIT_NANOS);
                                    nextFrameNanos = System.nanoTime() - PREFILL_NANOS;
                                    continue;
                                }
                                // With a track but no frame, the deadline still advances as if a
                                // frame had been due.
                                nextFrameNanos += 20_000_000L;
                            }
                            long sleepNanos = nextFrameNanos - System.nanoTime();
                            if (sleepNanos > 0) {
                                LockSupport.parkNanos(sleepNanos);
                            } else {
                                // When the dry path is late, the deadline resets to now instead of
                                // accumulating debt.
                                nextFrameNanos = System.nanoTime();
                            }
                        } catch (InterruptedException e) {
                            // Interruption, as from stop, ends the loop, for example while provide
                            // waits.
                            break;
                        } catch (Exception e) {
                            // Any other error ends this loop for good; the thread does not restart
                            // itself.
                            LoggerFactory.getLogger("Soundstage").error(
                                    "Encoder loop for receiver {} died; audio stops until the next interaction",
                                    pos, e);
                            break;
                        }
                    }
                    try {
                        // A final step with no listened key lets the announcer tell its listeners
                        // the receiver stopped; failure here is only debug-logged.
                        announcer.step(level, pos, audience, receiver, null,
                                settingsTold, System.nanoTime());
                    } catch (RuntimeException ex) {
                        LoggerFactory.getLogger("Soundstage").debug(
                                "Receiver {} could not tell its listeners it stopped", pos, ex);
                    }
                    // Encoders are closed on the loop thread after the loop ends, so none is
                    // closed in the middle of an encode.
                    encoder.close();
                    if (frontEncoder != null) {
                        frontEncoder.close();
                        centreEncoder.close();
                        surroundEncoder.close();
                    }
                });
        this.encoderThread.start();
    }

    /**
     * True only while this encoder itself paused the player for a server pause.
     */
    private volatile boolean autoPausedForServer = false;

    boolean pausedForServer() {
        return autoPausedForServer;
    }

    // The players this lane last sent to, and when.
    private volatile List<UUID> listeners = List.of();
    private volatile long heardNanos;
    private static final long HEARD_NANOS = 1_000_000_000L;

    /**
     * The bytes are counted once for each player that heard the frame; an empty set records
     * nothing.
     */
    private void noteSent(Set<ServerPlayer> heard, long nowNanos, int bytes) {
        if (heard.isEmpty()) return;
        ServerActivity.SERVER.soundSent((long) bytes * heard.size());
        noteHeard(heard, nowNanos);
    }

    // Refreshes the listener list at most twice a second.
    private void noteHeard(Set<ServerPlayer> heard, long nowNanos) {
        // Skips updates within 500ms of the last one; heardNanos starts at 0.
        if (heard.isEmpty() || nowNanos - heardNanos < 500_000_000) return;
        ArrayList<UUID> ids = new ArrayList<>(heard.size());
        for (ServerPlayer player : heard) ids.add(player.getUUID());
        listeners = List.copyOf(ids);
        heardNanos = nowNanos;
    }

    private static int surroundBytes(@Nullable AudioPacket.SurroundBlock block) {
        return block == null ? 0 : block.flFr().length + block.clfe().length + block.slSr().length;
    }

    /** The players heard within the last two seconds, or none once the loop has stopped. */
    public List<UUID> listeners(long nowNanos) {
        // Since heardNanos is refreshed at most every 500ms, the list is empty after 2 seconds
        // without anyone hearing.
        return isRunning && nowNanos - heardNanos <= 2 * HEARD_NANOS ? listeners : List.of();
    }

    private final RetakeQuestions retakes = new RetakeQuestions();

    private void retake(AudioPlayer player, ServerLevel level, BlockPos pos) {
        // AudioManagerState is used so that a retake answer never creates the manager, and the
        // track check drops answers meant for a track that has already ended.
        retakes.look(player.getPlayingTrack(), level.getServer(), (track, surround, picture) -> {
            TrackScheduler scheduler = AudioManagerState.scheduler(pos, level);
            // Only applied while the same track is still playing.
            if (scheduler != null && player.getPlayingTrack() == track) {
                scheduler.retake(surround, picture);
            }
        });
    }

    private void applyServerPauseState(AudioPlayer player, ServerLevel level, BlockPos pos) {
        MinecraftServer server = level.getServer();
        // Without a server there is nothing to follow, and the pause state is left alone.
        if (server == null) return;

        boolean serverPaused = Servers.isPaused(server);
        if (serverPaused && !autoPausedForServer) {
            // A player already paused by hand is not marked, so a server resume does not undo that
            // pause.
            if (!player.isPaused()) {
                player.setPaused(true);
                autoPausedForServer = true;
            }
        } else if (!serverPaused && autoPausedForServer) {
            autoPausedForServer = false;
            // The resume is handed to the server thread with execute, not run on the encoder
            // thread.
            server.execute(() -> AudioManager.get().resumeAfterServerPause(pos, level, player));
        }
    }

    private double[] gains(byte[] pcm, boolean surroundRead, int volume, boolean levelling) {
        return mastering.gains(pcm, surroundRead ? surroundFrame.samples() : null,
                volume, levelling);
    }

    /**
     * True only when every byte is zero; an empty array counts as silent.
     */
    private static boolean silent(byte[] pcm) {
        for (byte b : pcm) {
            if (b != 0) return false;
        }
        return true;
    }

    private boolean readSurround(AudioFrame frame) {
        // With no buffer or none wanted, nothing is read and the frame is sent as stereo only.
        if (surround == null || !surround.wanted()) return false;
        // Frame timecodes count milliseconds; the surround buffer counts samples at 48kHz.
        return surround.read(frame.getTimecode() * (SAMPLE_RATE / 1_000L), FRAME_SIZE,
                surroundFrame.samples());
    }

    // Each surround channel pair has its own encoder, created on first use.
    private AudioPacket.SurroundBlock surroundBlock(double[] gains) {
        // The gains are applied as the frame is split into its three channel pairs.
        surroundFrame.split(gains);
        if (frontEncoder == null) {
            frontEncoder = new OpusCodec.Encoder();
            centreEncoder = new OpusCodec.Encoder();
            surroundEncoder = new OpusCodec.Encoder();
        }
        byte[] front = frontEncoder.encode(surroundFrame.front());
        byte[] centre = centreEncoder.encode(surroundFrame.centreAndLfe());
        byte[] rear = surroundEncoder.encode(surroundFrame.surround());
        // If any pair fails to encode, the frame carries no surround at all.
        if (front == null || centre == null || rear == null) return null;
        return new AudioPacket.SurroundBlock(front, centre, rear);
    }

    public void stop() {
        this.isRunning = false;
        // The interrupt wakes a park or a waiting provide, so the loop ends promptly.
        if (this.encoderThread != null) this.encoderThread.interrupt();
    }

    /**
     * False before startEncodingLoop and after the loop thread has ended.
     */
    public boolean isAlive() {
        return encoderThread != null && encoderThread.isAlive();
    }
}
