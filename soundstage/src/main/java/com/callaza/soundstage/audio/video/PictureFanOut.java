/*
 * Acts as one video sink for a source and relays every call to the sinks of any number of members.
 * The timeline calls begin, accept and end run under the lock. Each member is opened lazily, once
 * its sink is attached, its offset is heard and a generation is live, so a member that joins
 * mid-generation is opened on its next frame. Capability and panel queries work on a snapshot from
 * sinks() and combine the answers: some need every sink to agree, some need any one, and some
 * defer to the lead. Calls that ask another sink for the picture place are made outside the lock,
 * and holder and placeWish are then updated under it.
 */
package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.core.video.MediaProbe;
import com.callaza.soundstage.core.video.NoPictureReason;
import com.callaza.soundstage.core.video.Passthrough;
import com.callaza.soundstage.core.video.PictureAdmission;
import com.callaza.soundstage.core.video.PicturePressure;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.SurroundBuffer;
import com.callaza.soundstage.core.video.VideoAccessUnit;
import com.callaza.soundstage.core.video.VideoCodec;
import com.callaza.soundstage.core.video.VideoStream;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * A single sink that forwards one video stream to every member's own sink.
 *
 * <p>Each member carries an offset between the source's timeline and where that member heard it; the fan-out
 * begins each member's sink on the shared generation at its own start time and shifts every pts by that offset.
 *
 * <p>The picture place is asked of the lead sink (the first that wants a picture and has screens). When the
 * holder goes away, the place is offered again to the new lead with the last admitted wish.
 *
 * <p>The live form, parked state, subtitle source and abandon reason are kept so that a sink attached later is
 * caught up to them. State is guarded by this object's lock.
 */
public final class PictureFanOut implements VideoSink {
    /**
     * Sentinel for "no generation", used for the live generation and for a member not yet begun,
     * so begun == generation only matches after a real begin.
     */
    private static final int NONE = Integer.MIN_VALUE;
    /**
     * Marks a member whose offset is still unknown; open() skips such a member until heard() is
     * called.
     */
    private static final long UNHEARD = Long.MIN_VALUE;

    /**
     * A viewer's seat on the fan-out: the sink it renders through, its clock offset from {@link #heard}, and the
     * screens it covers from {@link #target}.
     */
    public final class Member {
        /**
         * Volatile because heard() writes it without the lock while accept() reads it under the
         * lock.
         */
        private volatile long offsetMillis = PictureFanOut.UNHEARD;
        private volatile PictureSize.Target target;
        /**
         * Guarded by the fan-out's lock, as is begun.
         */
        private VideoSink sink;
        /**
         * The generation this member's sink was last begun on, or NONE; it is reset whenever the
         * sink changes or a generation begins or ends.
         */
        private int begun = NONE;

        /**
         * Records that the player heard {@code sourceMillis} of the source at {@code playedMillis} of its own playback.
         */
        public void heard(long playedMillis, long sourceMillis) {
            // Example: heard(12000, 10000) gives 2000, so with startMillis 500 the sink begins at
            // 2500 and a frame at pts 3000 is passed on at 5000.
            offsetMillis = playedMillis - sourceMillis;
        }

        /**
         * Attaches or swaps the member's sink. A new sink is caught up to the live form; if the old sink held the
         * picture place, the place is offered to the new lead.
         */
        public void sink(@Nullable VideoSink sink) {
            boolean heldPlace;
            synchronized (PictureFanOut.this) {
                // The old sink is compared with holder before it is replaced, because afterwards
                // it can no longer be matched.
                heldPlace = this.sink != null && this.sink == holder;
                if (heldPlace) holder = null;
                this.sink = sink;
                // The new sink is not begun here; open() begins it on the next frame of the live
                // generation.
                begun = NONE;
                if (sink != null) {
                    catchUp(sink);
                }
            }
            // Runs outside the lock because handOver asks another sink and then takes the lock
            // itself.
            if (heldPlace) handOver();
        }

        /**
         * What the viewer's screens cover; the source's target is recomputed from all members.
         */
        public void target(PictureSize.Target value) {
            target = value;
            // retarget runs without the lock and pushes the recomputed union to the source on
            // every call, even when the union has not changed.
            retarget();
        }

        /**
         * The viewer leaving: detaches the sink and removes the seat.
         */
        public void leave() {
            // Detaching first hands over a held place while this member is still listed, but with
            // a null sink it is left out of sinks() and cannot be chosen as lead.
            sink(null);
            members.remove(this);
            // Runs after removal, so the departed member's displays drop out of the source's
            // target.
            retarget();
        }
    }

    /**
     * Copy-on-write so target() can iterate without the lock while members join and leave; join
     * order decides which sink lead() prefers.
     */
    private final List<Member> members = new CopyOnWriteArrayList<>();
    private final BooleanSupplier paused;
    private final Consumer<PictureSize.Target> sourceTarget;

    /**
     * The live generation from the last begin, or NONE after that generation's end.
     */
    private int generation = NONE;
    /**
     * Start of the live generation on the source timeline; each member begins at this value plus
     * its own offset.
     */
    private long startMillis;

    // The live form, replayed onto every newly attached sink.
    private Consumer<VideoSink> form;
    /**
     * The last parked value, which catchUp replays.
     */
    private boolean parked;
    private SubtitleSource subtitles;

    /**
     * Reason from the last abandon; begin clears it so that sinks attached during a new generation
     * are not abandoned on catch-up.
     */
    private NoPictureReason abandoned;
    /**
     * The sink that currently holds the picture place, or null.
     */
    private VideoSink holder;
    /**
     * Volatile because handOver reads it outside the lock.
     */
    private volatile PicturePressure.Wish placeWish;

    public PictureFanOut(BooleanSupplier paused, Consumer<PictureSize.Target> sourceTarget) {
        this.paused = paused;
        this.sourceTarget = sourceTarget;
    }

    /**
     * A new member has no sink, an unheard offset and no target, so it takes no frames and adds no
     * displays until those are set.
     */
    public Member member() {
        var member = new Member();
        members.add(member);
        return member;
    }

    /**
     * Called under the lock; the form is replayed first and any abandon reason last, so a sink
     * joining an abandoned generation ends up abandoned.
     */
    private void catchUp(VideoSink sink) {
        if (form != null) form.accept(sink);
        sink.parked(parked);
        if (subtitles != null) sink.subtitleSource(subtitles);
        if (abandoned != null) sink.abandon(abandoned);
    }

    /**
     * Opens {@code member} on the live generation at its own offset, once — unless the sink wants no picture,
     * which leaves the member pending.
     */
    private void open(Member member) {
        // Each check leaves the member pending rather than failing. Because open() is retried on
        // every accept, the begin happens as soon as the last missing condition clears.
        if (member.sink == null || member.offsetMillis == UNHEARD
                || generation == NONE || member.begun == generation) return;
        // begun is left unchanged here, so the member is tried again on the next frame.
        if (!member.sink.wantsPicture()) return;
        member.sink.begin(generation, startMillis + member.offsetMillis);
        member.begun = generation;
    }

    /**
     * The snapshot is taken under the lock so callers can then query each sink without holding it.
     */
    private synchronized List<VideoSink> sinks() {
        var live = new ArrayList<VideoSink>();
        for (var member : members) {
            if (member.sink != null) live.add(member.sink);
        }
        return live;
    }

    /**
     * Falls back to the first attached sink when no sink both wants a picture and has screens, so
     * panel queries still get an answer; returns null only when no member has a sink.
     */
    @Nullable
    private VideoSink lead() {
        var live = sinks();
        for (var sink : live) {
            if (sink.wantsPicture() && sink.hasScreens()) return sink;
        }
        return live.isEmpty() ? null : live.get(0);
    }

    private void retarget() {
        sourceTarget.accept(target());
    }

    /**
     * The union of the displays of every member with a known target; {@link PictureSize.Target#UNKNOWN} when no
     * member's target is known.
     */
    public PictureSize.Target target() {
        // The LinkedHashSet drops displays shared by several members and keeps them in first-seen
        // order.
        var displays = new LinkedHashSet<PictureSize.Display>();
        var known = false;
        for (var member : members) {
            var target = member.target;
            // A member with an unknown target is skipped, so a single known target is enough to
            // make the union known.
            if (target == null || !target.known()) continue;
            known = true;
            displays.addAll(target.displays());
        }
        return known ? PictureSize.Target.of(List.copyOf(displays)) : PictureSize.Target.UNKNOWN;
    }

    /**
     * Offers the last admitted wish to the current lead and records it as holder if admitted.
     */
    private void handOver() {
        var wish = placeWish;
        var next = lead();
        // Nothing is offered when no wish is kept (after abandon or release cleared it) or when no
        // sink is attached.
        if (wish == null || next == null) return;
        // The lead is asked outside the lock; only recording the holder takes the lock.
        if (next.askPicturePlace(wish).admitted()) synchronized (this) {
            holder = next;
        }
    }

    @Override
    public synchronized void begin(int generation, long startMillis) {
        this.generation = generation;
        this.startMillis = startMillis;
        // Cleared so that sinks attached during this generation are not abandoned by catchUp.
        abandoned = null;
        for (var member : members) {
            // begun is reset first so that open() begins every ready member again on the new
            // generation, including those begun on an earlier one.
            member.begun = NONE;
            open(member);
        }
    }

    @Override
    public void accept(int generation, long pts, VideoAccessUnit accessUnit) {
        boolean heldPlace = false;
        synchronized (this) {
            // Frames from an ended or superseded generation are dropped.
            if (generation != this.generation) return;
            for (var member : members) {
                // Only a member already begun is checked here; a pending member goes through
                // open(), which keeps it closed until its sink wants a picture again.
                if (member.begun == generation && !member.sink.wantsPicture()) {
                    // The sink no longer wants a picture: abandon it and leave the member pending until it asks again.
                    heldPlace |= member.sink == holder;
                    if (member.sink == holder) holder = null;
                    member.sink.abandon(NoPictureReason.NONE);
                    member.begun = NONE;
                    continue;
                }
                // Opens a member that joined late, before this frame is forwarded to it.
                open(member);
                if (member.begun != generation) continue;
                // Each member gets the frame at pts plus its own offset.
                member.sink.accept(generation, pts + member.offsetMillis, accessUnit);
            }
        }
        // The place is offered again outside the lock.
        if (heldPlace) handOver();
    }

    @Override
    public synchronized void end(int generation) {
        for (var member : members) {
            // Only sinks begun on this generation are ended, and only their begun is reset.
            if (member.begun == generation && member.sink != null) member.sink.end(generation);
            if (member.begun == generation) member.begun = NONE;
        }
        // An end for an older generation does not clear a newer live one.
        if (generation == this.generation) this.generation = NONE;
    }

    @Override
    public Passthrough.Decision passthrough(MediaProbe probe, boolean outsideTs) {
        Passthrough.Decision fallback = null;
        Passthrough.Decision roomy = null;
        for (var sink : sinks()) {
            var decision = sink.passthrough(probe, outsideTs);
            if (!decision.pass() && fallback == null) fallback = decision;
            if (decision.pass() && roomy == null) roomy = decision;
        }
        // Whenever any sink refuses, the first refusing decision is returned; otherwise the first
        // passing decision is returned. The interface default is used only when no sink is
        // attached.
        return fallback != null ? fallback : roomy != null ? roomy : VideoSink.super.passthrough(probe, outsideTs);
    }

    @Override
    public synchronized void passingThrough(@Nullable VideoStream video, int width, int height) {
        // Replaces any earlier copying form, so only the latest form is replayed.
        form = sink -> sink.passingThrough(video, width, height);
        for (var member : members) {
            if (member.sink != null) member.sink.passingThrough(video, width, height);
        }
    }

    @Override
    public synchronized void parked(boolean parked) {
        this.parked = parked;
        for (var member : members) {
            if (member.sink != null) member.sink.parked(parked);
        }
    }

    @Override
    public synchronized void copying(VideoStream video) {
        // Replaces any earlier passing-through form.
        form = sink -> sink.copying(video);
        for (var member : members) {
            if (member.sink != null) member.sink.copying(video);
        }
    }

    @Override
    public long bandwidthKbps() {
        long slowest = 0;
        for (var sink : sinks()) {
            var kbps = sink.bandwidthKbps();
            // The slowest positive report wins, and 0 means no sink reported a rate. Example:
            // reports of 0, 800 and 500 give 500.
            if (kbps > 0 && (slowest == 0 || kbps < slowest)) slowest = kbps;
        }
        return slowest;
    }

    @Override
    public Set<VideoCodec> watchersShow(int width, int height) {
        // Starts from every codec and intersects, so with no sinks every codec is returned.
        var shared = EnumSet.allOf(VideoCodec.class);
        for (var sink : sinks()) {
            shared.retainAll(sink.watchersShow(width, height));
        }
        return shared;
    }

    @Override
    public boolean watchersShow(VideoStream video, int width, int height) {
        // Every sink must agree; returns true when there are none.
        for (var sink : sinks()) {
            if (!sink.watchersShow(video, width, height)) return false;
        }
        return true;
    }

    @Override
    public boolean watchersPlaySmoothly(VideoCodec codec, int width, int height, double fps) {
        // Every sink must agree; returns true when there are none.
        for (var sink : sinks()) {
            if (!sink.watchersPlaySmoothly(codec, width, height, fps)) return false;
        }
        return true;
    }

    @Override
    public void abandon() {
        abandon(NoPictureReason.NONE);
    }

    @Override
    public synchronized void abandon(NoPictureReason reason) {
        // Kept so that a sink attached later is also abandoned; begin clears it.
        abandoned = reason;
        // Clearing the wish stops handOver from offering the place again after an abandon.
        placeWish = null;
        holder = null;
        for (var member : members) {
            if (member.sink != null) member.sink.abandon(reason);
        }
    }

    @Override
    public boolean paused() {
        // Pause state comes from the supplier given at construction, not from any member sink.
        return paused.getAsBoolean();
    }

    @Override
    public long panelKey() {
        var lead = lead();
        // Goes to the lead, or to the interface default when no sink is attached; panelOwner and
        // panelTitle work the same way.
        return lead == null ? VideoSink.super.panelKey() : lead.panelKey();
    }

    @Override
    public Object panelOwner() {
        var lead = lead();
        return lead == null ? VideoSink.super.panelOwner() : lead.panelOwner();
    }

    @Override
    public String panelTitle() {
        var lead = lead();
        return lead == null ? VideoSink.super.panelTitle() : lead.panelTitle();
    }

    @Override
    public boolean hasScreens() {
        for (var sink : sinks()) {
            if (sink.hasScreens()) return true;
        }
        return false;
    }

    @Override
    public boolean wantsPicture() {
        for (var sink : sinks()) {
            if (sink.wantsPicture()) return true;
        }
        return false;
    }

    @Override
    public boolean unwatched() {
        var live = sinks();
        for (var sink : live) {
            if (!sink.unwatched()) return false;
        }
        return !live.isEmpty();
    }

    @Override
    public boolean watched() {
        for (var sink : sinks()) {
            if (sink.watched()) return true;
        }
        return false;
    }

    @Override
    public boolean takePicturePlace() {
        // Uses the UNKNOWN wish, which is then kept for handover like any other admitted wish.
        return askPicturePlace(PicturePressure.Wish.UNKNOWN).admitted();
    }

    @Override
    public PictureAdmission.Answer askPicturePlace(PicturePressure.Wish wish) {
        var lead = lead();
        // With no attached sink the answer is CEILING with no further detail.
        if (lead == null) return new PictureAdmission.Answer(PictureAdmission.Kind.CEILING, null);
        // Asked outside the lock; the holder and wish are recorded afterwards, and only if the
        // answer is admitted.
        var answer = lead.askPicturePlace(wish);
        synchronized (this) {
            if (answer.admitted()) {
                holder = lead;
                // Kept so the place can be offered again to another sink if this holder goes away.
                placeWish = wish;
            }
        }
        return answer;
    }

    @Override
    public synchronized long pictureAdmittedNanos() {
        // Returns 0 when no sink holds the place.
        return holder == null ? 0 : holder.pictureAdmittedNanos();
    }

    @Override
    public void releasePicturePlace() {
        VideoSink held;
        synchronized (this) {
            // holder and wish are cleared under the lock, and the release call is made outside it.
            held = holder;
            holder = null;
            placeWish = null;
        }
        if (held != null) held.releasePicturePlace();
    }

    @Override
    public int rememberedStep() {
        var lead = lead();
        return lead == null ? VideoSink.super.rememberedStep() : lead.rememberedStep();
    }

    @Override
    public void stepped(int height) {
        var lead = lead();
        if (lead != null) lead.stepped(height);
    }

    @Override
    public SurroundBuffer surround() {
        // The fan-out keeps no surround buffer of its own and returns null.
        return null;
    }

    @Override
    public synchronized void subtitleSource(SubtitleSource source) {
        // Kept so that catchUp can hand it to sinks attached later.
        subtitles = source;
        for (var member : members) {
            if (member.sink != null) member.sink.subtitleSource(source);
        }
    }
}
