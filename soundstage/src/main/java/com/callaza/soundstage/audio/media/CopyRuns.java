/*
 * The shared copy-run orchestrator behind every video-capable track. A track hands play a Source;
 * play runs LavaPlayer's processing loop, and each read starts one CopyRun from the source at the
 * asked position, with the sound going into the track's processing context and the pictures going
 * through a VideoStamper to the video sink under a fresh generation. How the picture travels is
 * decided once per run by the track's PictureState, which the runs answer from the source's
 * pass-through decision and the planner: passed through as it is, copied through a PictureCopy at
 * the size the screens and the pressure allow, parked while nobody watches, or not at all. When a
 * run ends the source decides what follows (END, CONTINUE from where the sound ended, or AGAIN
 * after it re-resolved); a seek abandons the running run and the loop starts again at the
 * new position. Tracks ask the runs whether the picture may still come, wait for a screen or a
 * place, give the picture up, and whether a picture retake is due; the picture copies and the panel
 * read their pace, which a CopyPace measures, processor use and state, and the server's activity
 * totals count their conversions, passes, steps, holds, give-ups and failures.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoSink;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.CopyPace;
import com.callaza.soundstage.core.video.NoPictureReason;
import com.callaza.soundstage.core.video.Passthrough;
import com.callaza.soundstage.core.video.PictureAdmission;
import com.callaza.soundstage.core.video.PictureCopy;
import com.callaza.soundstage.core.video.PicturePressure;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.SurroundBuffer;
import com.callaza.soundstage.core.video.SurroundTap;
import com.callaza.soundstage.core.video.VideoStamper;
import com.callaza.soundstage.core.video.backend.CopyPlanner;
import com.callaza.soundstage.core.video.backend.PictureState;
import com.callaza.soundstage.core.video.backend.Plan;
import com.callaza.soundstage.core.video.backend.ServerActivity;
import com.callaza.soundstage.core.video.backend.ServerVideoStats;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioProcessingContext;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.function.LongConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// The copy runs of one track: plays a [Source] run after run and answers for its picture, as its
/// [PictureState] decides it.
public final class CopyRuns implements PictureState.Outside {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** A run that stops this close to the end counts as having reached it. */
    static final long END_SLACK_MILLIS = 2_000;

    /** What plays: each start makes the next run. */
    interface Source {

        /** Makes the run that starts at {@code startMillis}. */
        CopyRun start(long startMillis, Sizing sizing, boolean surround, boolean picture) throws Exception;

        /** What follows a run that ended by itself. */
        Next ended(RunEnd end) throws Exception;

        /** Whether the source has a picture. */
        boolean hasVideo();

        /** The sink's verdict on passing the picture through, or null without a sink. */
        Passthrough.Decision passthrough();

        /** Called once before the first start. */
        default void prepare() {
        }

        /** Whether the source carries its own 5.1 sound. */
        default boolean hasSurroundTrack() {
            return false;
        }

        /** Whether the source plays on when its picture can't be made. */
        default boolean pictureOptional() {
            return false;
        }

        /** Whether an add-on provider makes the copies. */
        default boolean fromProvider() {
            return false;
        }

        /** The picture's lines, 0 when unknown. */
        default int pictureLines() {
            return 0;
        }

        /** The picture as the planner sees it, or null when unknown. */
        default Plan.Source planSource() {
            return null;
        }

        /** The copy size for {@code target} under {@code capHeight}. */
        default PictureSize.Copy fullSize(PictureSize.Target target, int capHeight) {
            return target.copy(0, 0, capHeight);
        }

        /** The stated frame rate, 0 when none was stated. */
        default double statedFrameRate() {
            return 0;
        }

        /** Whether a run can be made at another size. */
        default boolean resizable() {
            return true;
        }
    }

    /** What follows a run. */
    enum Next { END, CONTINUE, AGAIN }

    /** How the pace asks the picture to change. */
    enum Step { SAME, SMALLER, LARGER }

    /** How one run ended: where it began, where its sound ended, whether it made any, and its exit. */
    record RunEnd(long startMillis, long soundEndMillis, boolean producedSound, int exit) {}

    /** What the panel shows of these runs. */
    record Panel(Object owner, ServerVideoStats.Row row, NoPictureReason noPicture, double rate,
                 boolean soundOnly, boolean surround) {}

    /** The size a run is made at: the screens' format height and the copy size for a picture. */
    final class Sizing {
        private final PictureSize.Target target;
        private final int capHeight;

        private Sizing(PictureSize.Target target, int capHeight) {
            this.target = target;
            this.capHeight = capHeight;
        }

        /** The height the screens want, under the cap. */
        int formatHeight() {
            return target.formatHeight(capHeight);
        }

        /** The copy of a {@code width} by {@code height} picture. */
        PictureSize.Copy copy(int width, int height) {
            return target.copy(width, height, capHeight);
        }
    }

    private final String describes;
    private final CopyPlanner planner;
    private final PictureState state;
    private final CopyPace pace = new CopyPace();

    private volatile VideoSink sink;
    private volatile PictureSize.Target target = PictureSize.Target.UNKNOWN;
    private volatile boolean stopped;
    private volatile boolean placeTaken;

    private volatile Source source;
    private volatile CopyRun current;
    private volatile VideoStamper stamper;
    private volatile Plan plan;
    private volatile int passWidth;
    private volatile int passHeight;
    private volatile PictureSize.Copy copySize;
    private volatile int runHeight;
    private volatile boolean runSurround;
    private volatile long pendingSeek = -1;
    private volatile long nextStart;
    private volatile long lastSoundEnd = -1;
    private volatile int soundRuns;
    private int generation;
    private int runCount;

    private volatile PicturePressure.Decision requested;
    private long sampledCpu;
    private long sampledNanos;
    private volatile int milliCores;

    public CopyRuns(String describes, CopyPlanner planner) {
        this.describes = describes;
        this.planner = planner;
        this.state = new PictureState(describes);
    }

    /** The messages of a failure and its causes, joined. */
    static String reasons(Throwable failure) {
        StringBuilder out = new StringBuilder();
        for (Throwable at = failure; at != null; at = at.getCause() == at ? null : at.getCause()) {
            String message = at.getMessage() == null ? at.getClass().getSimpleName() : at.getMessage();
            if (out.indexOf(message) >= 0) continue;
            if (!out.isEmpty()) out.append(": ");
            out.append(message);
        }
        return out.toString();
    }

    /** Whether a run that got to {@code atMillis} stopped short of a {@code lengthMillis} track. */
    static boolean stopsShort(long lengthMillis, long atMillis) {
        return atMillis < lengthMillis - END_SLACK_MILLIS;
    }

    // ===== what the track is told =====

    void setVideoSink(VideoSink sink) {
        this.sink = sink;
        // a picture on screens the pressure stepped down lately starts at that step
        if (sink != null) state.lowerStep(sink.rememberedStep());
    }

    void setPictureTarget(PictureSize.Target target) {
        this.target = target == null ? PictureSize.Target.UNKNOWN : target;
    }

    VideoSink videoSink() {
        return sink;
    }

    /** Remembers the source without playing it, so the panel and retakes know it. */
    void know(Source source) {
        this.source = source;
    }

    // ===== the picture's fate =====

    /** Whether a picture may still come: something wants it, video is on and it was not given up. */
    boolean pictureMayCome() {
        return pictureWanted() && !state.pictureGivenUp();
    }

    boolean pictureGivenUp() {
        return state.pictureGivenUp();
    }

    /** Given up with nothing left to wait for. */
    boolean pictureGivenUpForGood() {
        return state.pictureGivenUpForGood() && state.ownPath() == PictureState.OwnPath.PLAYING;
    }

    void abandonPicture() {
        abandonPicture(NoPictureReason.NONE);
    }

    /** Gives the picture up for this play and tells the sink why. */
    void abandonPicture(NoPictureReason reason) {
        // A conversion held out or refused a place waits for one rather than being given up.
        if (copySize != null && !pictureGivenUp() && state.ownPath() == PictureState.OwnPath.PLAYING) {
            ServerActivity.SERVER.gaveUp();
        }
        state.givePictureUp();
        noPictureBecause(reason);
        releasePlace();
    }

    /** Shows why there is no picture for now, while the runs wait for it. */
    void noPictureBecause(NoPictureReason reason) {
        state.noPictureBecause(reason == null ? NoPictureReason.NONE : reason);
        abandon(state.why());
    }

    /** The sound plays on while the runs wait for a screen to show the picture on. */
    void awaitScreen() {
        state.awaitScreen();
    }

    /** The sound plays on while the runs wait for room for another picture. */
    void awaitPlace() {
        state.awaitPlace();
    }

    /** Asks the sink for a place for this source's picture; false when refused. */
    boolean takePlace(Source wanted) {
        VideoSink at = sink;
        if (at == null) return false;
        if (placeTaken) return true;
        int lines = wanted.pictureLines();
        PictureSize.Copy size = wanted.fullSize(target, formatHeight());
        PicturePressure.Wish wish = lines <= 0 || size == null ? PicturePressure.Wish.UNKNOWN
                : new PicturePressure.Wish(size.pixels() * Math.round(frameRate(wanted)), size.height(), frameRate(wanted));
        PictureAdmission.Answer answer = at.askPicturePlace(wish);
        state.answered(answer.kind());
        if (!answer.admitted()) return false;
        placeTaken = true;
        if (answer.height() > 0) state.stepTo(answer.height());
        return true;
    }

    /** Whether the last copy was held out by the pressure, to come back once there is room; taken once. */
    boolean takeHeldOut() {
        return state.takeHeldOut();
    }

    NoPictureReason refusalReason() {
        return state.refusalReason();
    }

    // ===== what the picture state asks =====

    @Override
    public boolean hasVideo() {
        Source playing = source;
        return playing != null && playing.hasVideo() && playing.planSource() != null;
    }

    @Override
    public boolean pictureOptional() {
        Source playing = source;
        return playing == null || playing.pictureOptional();
    }

    @Override
    public int pictureLines() {
        Source playing = source;
        return playing == null ? 0 : playing.pictureLines();
    }

    @Override
    public Passthrough.Decision passthrough() {
        Source playing = source;
        return playing == null ? null : playing.passthrough();
    }

    @Override
    public Plan plan(Passthrough.Decision passthrough) {
        return planner.plan(passthrough, source.planSource());
    }

    @Override
    public boolean settled() {
        return planner.settled();
    }

    @Override
    public boolean pictureWanted() {
        VideoSink at = sink;
        return at != null && at.wantsPicture() && SoundstageConfig.enableVideo();
    }

    @Override
    public boolean takePlace() {
        Source playing = source;
        return playing != null && takePlace(playing);
    }

    @Override
    public void abandon(NoPictureReason reason) {
        VideoSink at = sink;
        if (at != null) at.abandon(reason);
    }

    @Override
    public boolean unwatched() {
        VideoSink at = sink;
        return at != null && at.unwatched();
    }

    @Override
    public boolean watched() {
        VideoSink at = sink;
        return at == null || at.watched();
    }

    @Override
    public void releasePlace() {
        if (!placeTaken) return;
        placeTaken = false;
        VideoSink at = sink;
        if (at != null) at.releasePicturePlace();
    }

    // ===== sizes and paths =====

    /** The height the screens want, under the server's and the pressure's caps. */
    int formatHeight() {
        return sizing().formatHeight();
    }

    private Sizing sizing() {
        int cap = SoundstageConfig.maxVideoHeight();
        int pressed = state.stepHeight();
        if (pressed > 0) cap = cap > 0 ? Math.min(cap, pressed) : pressed;
        return new Sizing(target, cap);
    }

    /** Whether this run passes the picture through as it is. */
    boolean runPassesThrough() {
        return state.runPasses();
    }

    /** Tells the sink the passed-through picture's size; the panel lists the run as a picture passed on. */
    void tellPassingThrough(int width, int height) {
        passWidth = width;
        passHeight = height;
        Source playing = source;
        Plan.Source stated = plan == null || playing == null ? null : playing.planSource();
        VideoSink at = sink;
        if (at != null) at.passingThrough(stated == null ? null : stated.stream(), width, height);
        PictureCopies.copying(this);
    }

    /** Wraps a run so its pictures are copied at {@code size}. */
    CopyRun copying(Source from, CopyRun run, PictureSize.Copy size) {
        Plan now = plan;
        if (size == null || now == null || now.copy() == null) return run;
        copySize = size;
        Plan.Source stated = from.planSource();
        int lines = from.pictureLines();
        PictureCopy.Input input = new PictureCopy.Input(stated == null ? null : stated.stream(),
                PictureSize.sixteenByNineWidth(lines), lines);
        PictureCopy.Target made = new PictureCopy.Target(now.copy(), size.width(), size.height(), size.kbps(), now.cardEncode());
        VideoSink at = sink;
        if (at != null) at.copying(now.copy());
        PictureCopies.copying(this);
        return new CopyingRun(run, input, made, ServerEncoders.INSTANCE.opener(), describes);
    }

    /** How many runs have made sound so far; a source compares it to tell whether anything played since. */
    int copiesWithSound() {
        return soundRuns;
    }

    boolean surroundWanted() {
        VideoSink at = sink;
        SurroundBuffer buffer = at == null ? null : at.surround();
        return buffer != null && buffer.wanted();
    }

    /** Whether surround is wanted from a source that has it, and the running run doesn't give it. */
    boolean surroundPending() {
        Source playing = source;
        return current != null && playing != null && playing.hasSurroundTrack() && surroundWanted() != runSurround;
    }

    /** Whether a plan was made before the encoders were known, and they are known now. */
    boolean awaitsEncoderCheck() {
        return state.waitingForCheck() && planner.settled();
    }

    // ===== retakes =====

    /** How a copying track must restart its picture for what is wanted now. */
    VideoCapableTrack.PictureRetake copyRetake(boolean seekable) {
        if (stopped || pictureGivenUpForGood()) return VideoCapableTrack.PictureRetake.NONE;
        Step step = judgePace();
        boolean resized = runHeight > 0 && !state.runPasses() && formatHeight() != runHeight;
        if (resized && step == Step.SAME) PictureCopies.steppedItself(this, runCount);
        boolean wants = step != Step.SAME || surroundPending() || resized
                || state.changed(this, copySize, System.nanoTime());
        if (!wants) return VideoCapableTrack.PictureRetake.NONE;
        return seekable ? VideoCapableTrack.PictureRetake.SEEK : VideoCapableTrack.PictureRetake.REPLAY;
    }

    /**
     * How a track playing on LavaPlayer's own path must restart to bring its picture in: once the
     * screen or the place it waited for is there, the picture's form is read and, when a place is
     * given, the track restarts through the runs.
     */
    VideoCapableTrack.PictureRetake ownPathRetake(Step step, boolean seekable, Callable<Source> pictureForm) {
        if (stopped || state.ownPath() == PictureState.OwnPath.PLAYING || placeTaken || !readyForPicture()) {
            return VideoCapableTrack.PictureRetake.NONE;
        }
        try {
            Source form = pictureForm.call();
            if (form == null || !form.hasVideo() || !takePlace(form)) return VideoCapableTrack.PictureRetake.NONE;
        } catch (Exception e) {
            LOGGER.debug("Soundstage: the picture of {} could not be read again: {}", describes, reasons(e));
            return VideoCapableTrack.PictureRetake.NONE;
        }
        return seekable ? VideoCapableTrack.PictureRetake.SEEK : VideoCapableTrack.PictureRetake.REPLAY;
    }

    private boolean readyForPicture() {
        VideoSink at = sink;
        return at != null && at.wantsPicture() && at.hasScreens() && SoundstageConfig.enableVideo();
    }

    /** What the pressure asks of the picture; a resize it asks for becomes the cap of the next run. */
    Step judgePace() {
        PicturePressure.Decision asked = requested;
        if (asked == null) return Step.SAME;
        requested = null;
        switch (asked.change()) {
            case SHRINK -> {
                if (state.lowerStep(asked.height())) ServerActivity.SERVER.steppedDown();
                VideoSink at = sink;
                if (at != null) at.stepped(state.stepHeight());
                return Step.SMALLER;
            }
            case GROW -> {
                state.stepTo(asked.height() == PicturePressure.FULL ? 0 : asked.height());
                VideoSink at = sink;
                if (at != null) at.stepped(state.stepHeight());
                return Step.LARGER;
            }
            case HOLD_OUT -> {
                state.holdOut("held out for room");
                ServerActivity.SERVER.heldOut();
                CopyRun running = current;
                if (running != null) running.abandon();
                return Step.SAME;
            }
            default -> {
                return Step.SAME;
            }
        }
    }

    // ===== playing =====

    /** Plays the source run after run until it ends, is stopped or fails. */
    void play(LocalAudioTrackExecutor executor, Source played) {
        source = played;
        played.prepare();
        nextStart = Math.max(0, executor.getPosition());
        executor.executeProcessingLoop(() -> runFrom(executor, played), position -> {
            pendingSeek = -1;
            nextStart = position;
        });
    }

    private void runFrom(LocalAudioTrackExecutor executor, Source played) throws Exception {
        long start = nextStart;
        while (!stopped) {
            RunEnd end;
            try {
                end = runOnce(executor, played, start);
            } catch (Exception e) {
                ServerActivity.SERVER.runFailed();
                throw e;
            }
            if (end == null && state.heldOut()) throw new IOException("its copy was held out for room");
            if (end == null || stopped || pendingSeek >= 0) return;
            Next next = played.ended(end);
            if (next == Next.END) return;
            start = Math.max(end.startMillis(), end.soundEndMillis());
            nextStart = start;
        }
    }

    /** One run from {@code asked}; null when it was abandoned for a seek or a stop. */
    private RunEnd runOnce(LocalAudioTrackExecutor executor, Source played, long asked) throws Exception {
        boolean picture = planPicture();
        boolean surround = surroundWanted() && played.hasSurroundTrack();
        Sizing sizing = sizing();
        CopyRun run = played.start(asked, sizing, surround, picture);
        state.runCarries(picture);
        long start = run.startsAt(asked);
        VideoSink at = picture ? sink : null;
        int made;
        synchronized (this) {
            made = ++generation;
            runCount++;
        }
        runHeight = picture ? sizing.formatHeight() : 0;
        runSurround = surround;
        current = run;
        AudioProcessingContext context = executor.getProcessingContext();
        Long before = context.frameBuffer.getLastInputTimecode();
        VideoStamper stamper = this.stamper = new VideoStamper(start, (stamp, unit) -> {
            if (at != null) at.accept(made, stamp, unit);
        });
        SurroundBuffer buffer = surround && sink != null ? sink.surround() : null;
        SurroundTap tap = buffer == null ? null : new SurroundTap(buffer, start, context.configuration.getResamplingQuality());
        if (at != null) at.begin(made, start);
        if (run instanceof CopyingRun) {
            pace.restart();
            ServerActivity.SERVER.conversionStarted();
            PictureCopies.started(this);
        } else if (state.runPasses()) {
            ServerActivity.SERVER.passStarted();
        }
        int exit;
        try (CopyRun.Playing playing = run.play(stamper, context, start, describes, () -> start + stamper.audioMillis(), tap)) {
            playing.provide();
            playing.flush();
        } finally {
            current = null;
            PictureCopies.ended(this);
            PictureCopies.copied(this);
            if (at != null) at.end(made);
            if (tap != null) tap.close();
            exit = run.isAbandoned() ? -1 : run.awaitExit();
            run.close();
        }
        if (run.isAbandoned() && (stopped || pendingSeek >= 0 || state.heldOut())) return null;
        Long after = context.frameBuffer.getLastInputTimecode();
        boolean produced = after != null && !after.equals(before);
        long soundEnd = produced ? after : start;
        lastSoundEnd = soundEnd;
        if (produced) soundRuns++;
        return new RunEnd(start, soundEnd, produced, exit);
    }

    /** Plans how this run's picture travels; false when it carries none. */
    boolean planPicture() {
        copySize = null;
        PictureState.Run run = state.decide(this);
        plan = run.plan();
        VideoSink at = sink;
        if (at != null) at.parked(run.parked());
        return run.picture();
    }

    private static double frameRate(Source from) {
        double stated = from.statedFrameRate();
        return stated > 0 ? stated : PicturePressure.FRAME_RATE;
    }

    /** Where the sound got to: the latest sound a run made, or the executor's position. */
    long resumePosition(LocalAudioTrackExecutor executor) {
        Long made = executor.getProcessingContext().frameBuffer.getLastInputTimecode();
        long at = Math.max(executor.getPosition(), lastSoundEnd);
        return made == null ? at : Math.max(at, made);
    }

    /** Seeks: the running run is abandoned and the next one starts at {@code position}. */
    void seek(long position, LongConsumer delegate) {
        // The executor takes the seek first, so the run that ends for it finds it waiting.
        CopyRun running = current;
        if (running != null) pendingSeek = position;
        delegate.accept(position);
        if (running != null) running.abandon();
    }

    /** Stops the runs for good, then the track. */
    void stop(Runnable delegate) {
        stopped = true;
        CopyRun running = current;
        if (running != null) running.abandon();
        releasePlace();
        PictureCopies.unlisted(this);
        delegate.run();
    }

    boolean isStopped() {
        return stopped;
    }

    // ===== what the picture copies and the panel read =====

    /** Whether the running copy waits on the sound rather than on the processors. */
    boolean heldBack() {
        PictureCopy copy = latestCopy();
        return copy == null || copy.backlogMillis() <= 0;
    }

    /** The processors the copy used over the last sample, in thousandths. */
    int milliCores() {
        return milliCores;
    }

    /** Takes a sample of the processor time the running run has used. */
    synchronized void sample() {
        CopyRun running = current;
        long now = System.nanoTime();
        long cpu = running == null ? -1 : running.cpuNanos();
        if (cpu >= 0 && sampledNanos > 0 && cpu >= sampledCpu && now > sampledNanos) {
            milliCores = (int) Math.min(Integer.MAX_VALUE, (cpu - sampledCpu) * 1000 / (now - sampledNanos));
        }
        sampledCpu = Math.max(0, cpu);
        sampledNanos = now;
        PictureCopy copy = latestCopy();
        VideoStamper sound = stamper;
        Source playing = source;
        if (copy == null || sound == null || playing == null) return;
        long backlog = copy.backlogMillis();
        pace.note(now, copy.pictures(), copy.fed(), sound.audioMillis(), backlog,
                backlog <= 0 ? CopyPace.FULL_AHEAD_MILLIS : 0, frameRate(playing));
    }

    /** The running copy as the pressure weighs it, or null when no picture is copied. */
    PicturePressure.Copy pressureCopy() {
        PictureCopy copy = latestCopy();
        PictureSize.Copy size = copySize;
        Source playing = source;
        if (copy == null || size == null || playing == null) return null;
        double rate = frameRate(playing);
        CopyPace.Path path = playing.fromProvider() ? CopyPace.Path.PROVIDER
                : copy.target().card() ? CopyPace.Path.CARD : CopyPace.Path.PROCESSOR;
        CopyPace.Reading frames = pace.read(path);
        PictureSize.Copy full = playing.fullSize(target, SoundstageConfig.maxVideoHeight());
        VideoSink at = sink;
        return new PicturePressure.Copy(this, runCount, size.pixels() * Math.round(rate), size.height(),
                (full == null ? size.pixels() : full.pixels()) * Math.round(rate),
                full == null ? size.height() : full.height(), playing.resizable(),
                at == null ? 0L : at.pictureAdmittedNanos(), frames);
    }

    /** Takes the pressure's decision for this copy; the next retake acts on it. */
    void request(PicturePressure.Decision decision) {
        requested = decision;
    }

    private PictureCopy latestCopy() {
        return current instanceof CopyingRun copying ? copying.copy() : null;
    }

    /** The panel's row for these runs, or null before anything played. */
    Panel panel() {
        Source playing = source;
        VideoSink at = sink;
        if (playing == null || at == null) return null;
        PictureCopy copy = latestCopy();
        boolean passes = state.runPasses();
        ServerVideoStats.Way way = passes ? ServerVideoStats.Way.PASSED_THROUGH
                : copy == null ? ServerVideoStats.Way.SOUND_ONLY
                : playing.fromProvider() ? ServerVideoStats.Way.PROVIDER
                : copy.target().card() ? ServerVideoStats.Way.CARD : ServerVideoStats.Way.PROCESSOR;
        PictureSize.Copy size = copySize;
        int lines = playing.pictureLines();
        ServerVideoStats.State shown = current != null ? ServerVideoStats.State.RUNNING
                : state.ownPath() == PictureState.OwnPath.AWAITING_PLACE ? ServerVideoStats.State.HELD_OUT : ServerVideoStats.State.WAITING;
        double rate = frameRate(playing);
        ServerVideoStats.Row row = new ServerVideoStats.Row(lastSoundEnd < 0 ? 0 : lastSoundEnd, at.panelTitle(), way,
                copy == null ? "" : copy.encoderName(), PictureSize.sixteenByNineWidth(lines), lines,
                passes ? passWidth : size == null ? 0 : size.width(), passes ? passHeight : size == null ? 0 : size.height(),
                (int) Math.round(rate * 10), copy == null ? 0 : (int) Math.max(0, -copy.backlogMillis()), milliCores,
                PictureSize.stepBelow(Math.max(1, runHeight)), shown, state.waitingReason());
        return new Panel(at.panelOwner(), row, state.why(), rate, way == ServerVideoStats.Way.SOUND_ONLY, runSurround);
    }
}
