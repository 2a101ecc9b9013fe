/*
 * Keeps, for one player, the picture decisions that must survive from one recalculation to the
 * next, and turns them into a Run. decide is the main path: it asks the Outside answers about
 * video, wish, passthrough and plan, then chooses between parking, passing the picture on,
 * refusing for bandwidth or size, waiting for the check or a place, or carrying a copy, and
 * records that choice in its fields. changed is polled between runs, reads the same fields with
 * the current time, and tells whether decide must run again. The smaller setters let the rest of
 * the player record answers, holds, steps and failures, while the notified flags keep each refusal
 * line to one telling.
 */
package com.callaza.soundstage.core.video.backend;

import com.callaza.soundstage.core.video.Lasting;
import com.callaza.soundstage.core.video.NoPictureReason;
import com.callaza.soundstage.core.video.PassWatch;
import com.callaza.soundstage.core.video.Passthrough;
import com.callaza.soundstage.core.video.PictureAdmission;
import com.callaza.soundstage.core.video.PictureSize;
import com.callaza.soundstage.core.video.VideoStream;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The picture half of one player's record: what the player's picture plan must
 * remember between its recalculations, such as waiting for a place, refusals,
 * parking and passing the picture on as it is.
 *
 * <p>Each refusal is told in the log once instead of on every recalculation.
 */
public final class PictureState {

    /**
     * One shared logger for every player; each line names its player through describes.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** What the player plays its picture as, for the lines it says about it. */
    private final String describes;

    /** The answers {@link #decide} needs about the player. */
    public interface Outside {

        /** Whether the player has a video at all. */
        boolean hasVideo();

        /** Whether the player may play without its picture. */
        boolean pictureOptional();

        /** How many lines the player's picture has. */
        int pictureLines();

        /** How the picture is passed on, if it can be. */
        Passthrough.Decision passthrough();

        /** The picture plan for a passthrough decision. */
        Plan plan(Passthrough.Decision passthrough);

        /** Whether the check of how pictures can be made is done. */
        boolean settled();

        /** Whether someone wants the player's picture. */
        boolean pictureWanted();

        /** Takes a place for a picture, if one is free, and tells whether it did. */
        boolean takePlace();

        /** Gives the held place back. */
        void releasePlace();

        /** Tells the player it plays without its picture, and why. */
        void abandon(NoPictureReason reason);

        /** Whether nobody watches the player's displays. */
        default boolean unwatched() {
            return false;
        }

        /** Whether someone watches the player's displays. */
        default boolean watched() {
            return true;
        }
    }

    /** Why a picture has been given up on. */
    public enum GivenUp {

        /** Nothing has been given up on. */
        NONE,

        /** Given up on for good. */
        FOR_GOOD,

        /** Too many lines to copy without graphics hardware. */
        TOO_LARGE,

        /** Over the server's video bandwidth: lifted once a copy fits. */
        OVER_BANDWIDTH
    }

    /** Where the player's own picture path stands. */
    public enum OwnPath { PLAYING, AWAITING_SCREEN, AWAITING_PLACE }

    /**
     * Everything one recalculation decides about a player's picture.
     *
     * @param plan    the player's picture plan, null without video
     * @param stream  the stream passed on, null unless the run passes
     * @param passes  whether the run passes the picture on as it is
     * @param picture whether the run carries a picture
     * @param parked  whether the picture is parked because nobody watches
     */
    public record Run(Plan plan, VideoStream stream, boolean passes, boolean picture,
                      boolean parked) {}

    /**
     * Set by refuseBandwidth, refuseLarge and givePictureUp, and set back to NONE only by
     * forgetRefusal; while it is not NONE, decide asks for no passthrough and never parks.
     */
    private volatile GivenUp givenUp = GivenUp.NONE;

    /**
     * Written only by the three await methods; awaitPlace never overwrites AWAITING_SCREEN, while
     * screenRefused does.
     */
    private volatile OwnPath ownPath = OwnPath.PLAYING;

    /**
     * Set from the first failed takePlace or a hold until a place is taken, or the picture is
     * passed on or parked; it keeps waitForPlace from telling twice, and placeFreed only tries for
     * a place while it is set.
     */
    private volatile boolean waitingForPlace;

    /**
     * Cleared at the start of every decide and set again only by waitForCheck, so it always
     * describes the latest run.
     */
    private volatile boolean waitingForCheck;

    /** The run passes its picture on while the check is not done yet. */
    private volatile boolean passedUnchecked;

    /** The picture is passed on as it is because no copy could be made. */
    private volatile boolean fellBack;

    /**
     * The smallest fit height a bandwidth passthrough has asked for, 0 until one has; decide only
     * lowers it, so fits of 720 then 1080 leave 720, while shrinksForBandwidth sets it outright.
     */
    private volatile int bandwidthHeight;

    /** How long the bandwidth must have been exceeded before the copy shrinks. */
    private final Lasting bandwidthOver = new Lasting(10000000000L);

    /**
     * Set by holdOut and cleared by takeHeldOut, which decide calls whenever the run passes or
     * parks, and pictureFor calls through heldOutNow.
     */
    private volatile boolean heldOut;

    /**
     * takeHeldOut clears the flag but leaves this text in place.
     */
    private volatile String heldReason = "";

    /**
     * Only giveCopyUp sets it, and nothing here clears it.
     */
    private volatile boolean givingUp;

    /**
     * 0 means no step yet; lowerStep only moves it down, while stepTo can move it anywhere.
     */
    private volatile int stepHeight;

    /**
     * Cleared to NONE by a run that carries a picture, by park and by waitForCheck; each refusal
     * sets it first and then hands it to abandon.
     */
    private volatile NoPictureReason why = NoPictureReason.NONE;

    /** The last answer to asking for a picture. */
    private volatile PictureAdmission.Kind lastAnswer = PictureAdmission.Kind.ADMITTED;

    /**
     * Written by each decide; changed reads it to tell a passing run from a copying one.
     */
    private volatile boolean runPasses;

    /**
     * Written only from outside through runCarries, so decide and changed see what the last run
     * really carried.
     */
    private volatile boolean runCarriesPicture;

    /** No picture is made because nobody watches the player's displays. */
    private volatile boolean parked;

    /**
     * decide starts each run on it with whether the run passes and lacks a picture; changed asks
     * it, with the time, whether a new plan's kind warrants a new plan.
     */
    private final PassWatch passWatch = new PassWatch();

    /**
     * Set once a refusal has been told; forgetRefusal clears it, so a later refusal is logged and
     * abandoned again.
     */
    private boolean notifiedGaveUp;

    /**
     * Never cleared, so the sound-only lines for a missing encoder or too many lines are logged at
     * most once per state.
     */
    private boolean notifiedRefusal;

    /**
     * Never cleared, so the line about waiting for the check is logged once per state.
     */
    private boolean notifiedWaiting;

    /**
     * describes is used only inside log lines.
     */
    public PictureState(String describes) {
        this.describes = describes;
    }

    /**
     * Plans the player's picture for the next run, and tells once why it plays
     * without one.
     */
    public Run decide(Outside player) {
        // Cleared first, so after this call it is true only if pictureFor waited for the check in
        // this run.
        waitingForCheck = false;
        // A parked run or a copied picture counts as having had one; a run that passed does not,
        // since && binds before ||.
        boolean hadPicture = parked || runCarriesPicture && !runPasses;
        // No passthrough is asked for when the picture is unwanted or given up, and the plan is
        // then asked with null.
        boolean wantsPicture = player.hasVideo() && player.pictureWanted()
                && givenUp == GivenUp.NONE;
        Passthrough.Decision passthrough = wantsPicture ? player.passthrough() : null;
        Plan plan = player.hasVideo() ? player.plan(passthrough) : null;
        // With a fallback, the run passes only if no copy can be made; once fellBack is set, the
        // fallback is used without trying for a place again. copyPossible may take a place, which
        // then stays held for the copy.
        if (plan != null && passthrough != null && passthrough.fallback() != null) {
            if (fellBack || !copyPossible(plan, player)) {
                Plan fallbackPlan = player.plan(passthrough.fallback());
                // Switches only when the fallback plan really passes; otherwise the first plan is
                // kept.
                if (fallbackPlan.kind() == Plan.Kind.PASS) {
                    // The line is logged on the first fall back only.
                    if (!fellBack) {
                        LOGGER.info("Soundstage: {} sends its picture as it is: {}, and no"
                                + " copy can be made for them now, so they see what is playing"
                                + " instead.", describes, passthrough.detail());
                    }
                    passthrough = passthrough.fallback();
                    plan = fallbackPlan;
                    fellBack = true;
                }
            }
        }
        boolean bandwidth = passthrough != null && passthrough.forBandwidth();
        // With 1080 held and a new fit of 720 the height becomes 720; a fit of 0 leaves it as it
        // was.
        if (bandwidth && passthrough.fitHeight() > 0) {
            bandwidthHeight = bandwidthHeight > 0
                    ? Math.min(bandwidthHeight, passthrough.fitHeight()) : passthrough.fitHeight();
        }
        // Nothing fits when a bandwidth passthrough has fit height 0 or the copy needs graphics
        // hardware, unless the check is still running.
        boolean nothingFits = bandwidth && plan != null && plan.why() != Plan.Why.CHECKING
                && (passthrough.fitHeight() == 0 || plan.why() == Plan.Why.NEEDS_CARD);
        // Parking is decided first, so a parked run never takes a place or refuses.
        boolean parkNow = parks(player, plan, nothingFits, hadPicture);
        boolean passes = !parkNow && plan != null && plan.kind() == Plan.Kind.PASS;
        boolean carries;
        if (parkNow) {
            park(player);
            carries = false;
        } else if (passes) {
            // Passing needs no place, so any held place and hold are given up and the wait ends.
            player.releasePlace();
            takeHeldOut();
            waitingForPlace = false;
            carries = true;
        } else if (nothingFits && player.hasVideo()
                && (!player.pictureOptional() || player.pictureWanted())) {
            // Reached only when the picture is required or wanted; an optional unwanted picture
            // goes to pictureFor and simply gets no place.
            refuseBandwidth(player);
            carries = false;
        } else {
            carries = pictureFor(player, plan);
            // A plan without an encoder may still have got a place in pictureFor; the place is
            // given back and the player told, with the line logged once.
            if (carries && plan != null && plan.why() == Plan.Why.NO_ENCODER) {
                player.releasePlace();
                why = NoPictureReason.NO_ENCODER;
                carries = false;
                if (!notifiedRefusal) {
                    notifiedRefusal = true;
                    LOGGER.info("Soundstage: {} plays with sound only: {}.", describes, plan.detail());
                }
                player.abandon(why);
            }
        }
        // Logged only on leaving the parked state, because parked still holds the previous run's
        // value here.
        if (parked && !parkNow) {
            LOGGER.info("Soundstage: {} plans its picture again: someone watches its displays.", describes);
        }
        parked = parkNow;
        runPasses = passes;
        // Remembered so that changed can move to a copy once the check is settled.
        passedUnchecked = passes && !player.settled();
        if (carries) {
            why = NoPictureReason.NONE;
        }
        // The run starts with whether it passes and whether it lacks a picture.
        passWatch.startRun(passes, !carries);
        return new Run(plan, passes ? passthrough.stream() : null,
                passes, carries, parkNow);
    }

    /**
     * Whether the run makes no picture because nobody watches the player's
     * displays while it would copy, or would pass on after copying.
     */
    private boolean parks(Outside player, Plan plan, boolean nothingFits, boolean hadPicture) {
        // Never parks without a plan, when nothing fits, after giving up or without video, so
        // those cases keep their own refusals.
        if (plan == null || nothingFits || givenUp != GivenUp.NONE || !player.hasVideo()) {
            return false;
        }
        // An optional picture nobody wants has nothing to park.
        if (player.pictureOptional() && !player.pictureWanted()) {
            return false;
        }
        // A copy plan parks when nobody watches, and so does a passing plan right after a run with
        // a copied or parked picture; a run that was already passing keeps passing.
        boolean spendsDecoder = plan.kind() == Plan.Kind.COPY
                || hadPicture && plan.kind() == Plan.Kind.PASS;
        return spendsDecoder && player.unwatched();
    }

    private void park(Outside player) {
        // Place, hold and wait are dropped before the early return, so every parked run gives them
        // up, while the line is told only on entering the park.
        player.releasePlace();
        takeHeldOut();
        waitingForPlace = false;
        why = NoPictureReason.NONE;
        if (parked) {
            return;
        }
        // The minutes in this line are a fixed figure in the text, not read from the player.
        LOGGER.info("Soundstage: {} makes no picture for now: nobody has watched its displays for {}"
                + " minutes. Its sound plays on, and the picture starts when someone watches.",
                describes, 5L);
    }

    /** Tells the state whether the run carries a picture. */
    public void runCarries(boolean picture) {
        // Set from outside after the run starts.
        runCarriesPicture = picture;
    }

    /**
     * Whether a copy can be made now: the check is still running, or the plan
     * copies and a place could be taken.
     */
    private static boolean copyPossible(Plan plan, Outside player) {
        // While the check runs, a copy is counted as possible, so decide does not fall back too
        // early.
        if (plan.why() == Plan.Why.CHECKING) {
            return true;
        }
        if (plan.kind() != Plan.Kind.COPY) {
            return false;
        }
        // Taking the place is a side effect: on success it stays held for the copy.
        return player.takePlace();
    }

    private boolean pictureFor(Outside player, Plan plan) {
        // A required picture is needed even after giving up; an optional one only while it is
        // wanted and not given up.
        boolean needsPicture = !player.pictureOptional()
                || player.pictureWanted() && givenUp == GivenUp.NONE;
        if (player.hasVideo() && needsPicture && plan != null
                && plan.why() == Plan.Why.CHECKING) {
            waitForCheck(player);
            return false;
        }
        if (player.hasVideo() && needsPicture && plan != null
                && plan.why() == Plan.Why.NEEDS_CARD) {
            refuseLarge(player);
            return false;
        }
        // A required picture with video asks for a place without using the answer, and carries;
        // without video it gives any held place back.
        if (!player.pictureOptional()) {
            if (!player.hasVideo()) {
                player.releasePlace();
                return false;
            }
            player.takePlace();
            return true;
        }
        // An optional picture without video, wish or chance gives its place back; after giving up,
        // the player is told once.
        if (!player.hasVideo() || !player.pictureWanted() || givenUp != GivenUp.NONE) {
            player.releasePlace();
            if (givenUp != GivenUp.NONE && !notifiedGaveUp) {
                notifiedGaveUp = true;
                player.abandon(why);
            }
            return false;
        }
        // A pending hold keeps the picture out for this run and is used up.
        if (heldOutNow(player)) {
            return false;
        }
        if (player.takePlace()) {
            waitingForPlace = false;
            return true;
        }
        waitForPlace(player);
        return false;
    }

    private void refuseBandwidth(Outside player) {
        player.releasePlace();
        why = NoPictureReason.BANDWIDTH;
        givenUp = GivenUp.OVER_BANDWIDTH;
        if (notifiedGaveUp) {
            return;
        }
        notifiedGaveUp = true;
        // The hardware remark is added only above 1080 lines: 2160 lines gets it, 1080 does not.
        LOGGER.info("Soundstage: {} plays with sound only for now: its picture is more than the"
                + " server's video bandwidth allows, and no copy can be made small enough{}.",
                describes, player.pictureLines() > 1080
                        ? " without graphics hardware" : "");
        // Until forgetRefusal runs, later calls release the place and mark the refusal but neither
        // log nor abandon.
        player.abandon(why);
    }

    private void refuseLarge(Outside player) {
        player.releasePlace();
        why = NoPictureReason.TOO_LARGE;
        // Keeps a bandwidth refusal, which is lifted once a copy fits.
        if (givenUp != GivenUp.OVER_BANDWIDTH) {
            givenUp = GivenUp.TOO_LARGE;
        }
        // abandon comes once per refusal, but the line at most once per state, since
        // notifiedRefusal is never cleared.
        if (notifiedGaveUp) {
            return;
        }
        notifiedGaveUp = true;
        if (!notifiedRefusal) {
            notifiedRefusal = true;
            LOGGER.info("Soundstage: {} plays with sound only: its picture is {} lines, and this"
                            + " server has no graphics hardware to copy a picture of more than {}"
                            + " lines with.", describes, player.pictureLines(), 1080);
        }
        player.abandon(why);
    }

    /** Plays without a picture until the server's check is done, telling it once. */
    private void waitForCheck(Outside player) {
        player.releasePlace();
        waitingForCheck = true;
        // Waiting for the check is no refusal, so no reason is kept.
        why = NoPictureReason.NONE;
        if (notifiedWaiting) {
            return;
        }
        notifiedWaiting = true;
        LOGGER.info("Soundstage: {} plays with sound for now: the server is still checking how it"
                + " can make pictures; its picture comes when the check is done.", describes);
    }

    /** Starts waiting for a place, unless already waiting. */
    private void waitForPlace(Outside player) {
        if (waitingForPlace) {
            return;
        }
        waitingForPlace = true;
        // The reason comes from the last admission answer: LIMIT after a CEILING, BUSY otherwise.
        why = refusalReason();
        LOGGER.info("Soundstage: {} plays with sound only for now: this server has no room for"
                + " another picture yet; its picture comes when there is.", describes);
        player.abandon(why);
    }

    /** Whether a hold keeps the picture out; if so the player waits for a place. */
    private boolean heldOutNow(Outside player) {
        // Uses the hold up: another call returns false until holdOut runs again.
        if (!takeHeldOut()) {
            return false;
        }
        player.releasePlace();
        waitingForPlace = true;
        why = NoPictureReason.BUSY;
        player.abandon(why);
        return true;
    }

    /** Whether the player's picture must be planned again. */
    public boolean changed(Outside player, PictureSize.Copy size, long now) {
        if (parked) {
            // Parked until someone watches again.
            return player.watched();
        }
        if (runCarriesPicture && !runPasses && player.unwatched()) {
            // A copy nobody watches gets parked.
            return true;
        }
        if (waitingForCheck) {
            // Plans again once the check is done.
            return player.settled();
        }
        // With no refusal, no copy carried and no missing encoder, nothing below can change the
        // plan.
        boolean rejected = refused();
        if (!rejected && !runCarriesPicture && why != NoPictureReason.NO_ENCODER) {
            return false;
        }
        // Without a passthrough decision there is nothing to compare against.
        Passthrough.Decision passthrough = player.passthrough();
        if (passthrough == null) {
            return false;
        }
        if (shrinksForBandwidth(passthrough, size, now)) {
            return true;
        }
        // passedUnchecked is cleared once the check is settled, whatever the plan then is, so this
        // is tried only once.
        if (passedUnchecked && player.settled()) {
            passedUnchecked = false;
            if (copyOnceChecked(runPasses, player.plan(passthrough))) {
                return true;
            }
        }
        // A run that fell back and still passes keeps passing while the fallback remains.
        if (fellBack && runPasses && passthrough.fallback() != null) {
            return false;
        }
        Plan plan = player.plan(passthrough);
        // Sets fellBack, so later calls stop at the check above, and records on the watch that the
        // run passes with a picture.
        if (keepsPassing(passthrough, plan, runPasses)) {
            fellBack = true;
            passWatch.changed(true, true, now);
            LOGGER.info("Soundstage: {} keeps sending its picture as it is: {}, and no copy can be"
                    + " made for them, so they see what is playing instead.", describes, passthrough.detail());
            return false;
        }
        // A bandwidth refusal is lifted only when the plan passes, or copies within a fit height
        // above 0.
        if (givenUp == GivenUp.OVER_BANDWIDTH) {
            if (!fitsNow(passthrough, plan)) {
                return false;
            }
            forgetRefusal();
            return true;
        }
        if (!passWatch.changed(plan.kind() == Plan.Kind.PASS, plan.kind() != Plan.Kind.NONE, now)) {
            return false;
        }
        // Other refusals, such as too many lines, are forgotten only once the watch sees a change.
        if (rejected) {
            forgetRefusal();
        }
        return true;
    }

    /**
     * Whether the copy must be made smaller, once it has been larger than the
     * bandwidth allows for long enough.
     */
    private boolean shrinksForBandwidth(Passthrough.Decision passthrough, PictureSize.Copy size, long now) {
        // Over means copying while a bandwidth fit above 0 is below the copy's height, as a fit of
        // 720 under a 1080 copy.
        boolean over = size != null && !runPasses && passthrough.forBandwidth()
                && passthrough.fitHeight() > 0 && passthrough.fitHeight() < size.equivalentHeight();
        // held is given over and the time; only its true answer leads to a smaller copy.
        if (!bandwidthOver.held(over, now)) {
            return false;
        }
        // Set outright, unlike decide, which only lowers it.
        bandwidthHeight = passthrough.fitHeight();
        LOGGER.info("Soundstage: {} is made smaller, to no more than {} lines, so its viewers"
                + " together stay within the server's video bandwidth.", describes, passthrough.fitHeight());
        return true;
    }

    /** Whether a run that passed before the check was done can now copy instead. */
    public static boolean copyOnceChecked(boolean runPasses, Plan plan) {
        // A passing run whose settled plan now copies should switch to the copy.
        return runPasses && plan.kind() == Plan.Kind.COPY;
    }

    /** Whether a passing run must keep passing because no copy can be made. */
    public static boolean keepsPassing(Passthrough.Decision passthrough, Plan plan, boolean runPasses) {
        // The run passes, a fallback exists, and the plan offers nothing while no check is
        // running.
        return runPasses && passthrough.fallback() != null && plan.kind() == Plan.Kind.NONE
                && plan.why() != Plan.Why.CHECKING;
    }

    private static boolean fitsNow(Passthrough.Decision passthrough, Plan plan) {
        if (plan.kind() == Plan.Kind.PASS) {
            return true;
        }
        // A copy fits unless the decision is for bandwidth with fit height 0.
        return plan.kind() == Plan.Kind.COPY && (!passthrough.forBandwidth() || passthrough.fitHeight() > 0);
    }

    private void forgetRefusal() {
        givenUp = GivenUp.NONE;
        // Clearing the flag lets a later refusal be logged and abandoned again.
        notifiedGaveUp = false;
    }

    /**
     * Whether a place could be taken for the player's picture now; if none is
     * free, the player starts waiting for one.
     */
    public boolean pending(Outside player) {
        // No place is asked for while parked, already waiting, given up or awaiting the check.
        if (parked || waitingForPlace || givenUp != GivenUp.NONE || waitingForCheck) {
            return false;
        }
        if (player.takePlace()) {
            return true;
        }
        waitForPlace(player);
        return false;
    }

    /** Whether a waiting player took a freed place. */
    public boolean placeFreed(Outside player) {
        // Only a waiting player that still wants its picture and has not been given up tries for a
        // place.
        if (waitingForPlace && givenUp == GivenUp.NONE && player.pictureWanted()) {
            return player.takePlace();
        }
        return false;
    }

    /** Remembers the answer to asking for a picture. */
    public void answered(PictureAdmission.Kind kind) {
        // Read later by refusalReason and waitingReason.
        lastAnswer = kind;
    }

    /** Lowers the step to the given height if it is lower, and tells whether it did. */
    public boolean lowerStep(int height) {
        // With step 0, any height above 0 is taken; with step 720, 480 lowers it, while 720 or
        // 1080 do not.
        if (height <= 0 || stepHeight != 0 && height >= stepHeight) {
            return false;
        }
        stepHeight = height;
        return true;
    }

    /** Sets the step outright. */
    public void stepTo(int height) {
        // Unlike lowerStep, this can raise the step or set it back to 0.
        stepHeight = height;
    }

    /** Holds the picture out for the given reason. */
    public void holdOut(String reason) {
        heldReason = reason;
        heldOut = true;
        // The reason changes at once; the hold takes effect when decide next reaches pictureFor,
        // or is dropped by a pass or park.
        why = NoPictureReason.BUSY;
    }

    /** Clears the hold and tells whether there was one. */
    public boolean takeHeldOut() {
        boolean was = heldOut;
        heldOut = false;
        return was;
    }

    public void copyFailed() {
        // Only the reason changes; nothing is given up here.
        why = NoPictureReason.COPY_FAILED;
    }

    /** The copy could not keep up: the bandwidth is blamed once it shrank the copy. */
    public void tooSlow() {
        why = bandwidthHeight > 0 ? NoPictureReason.BANDWIDTH : NoPictureReason.CONVERTING;
    }

    public void givePictureUp() {
        // Keeps a bandwidth refusal so it can still be lifted; FOR_GOOD is never cleared by
        // changed, which forgets only refusals.
        if (givenUp != GivenUp.OVER_BANDWIDTH) {
            givenUp = GivenUp.FOR_GOOD;
        }
    }

    public void giveCopyUp() {
        givingUp = true;
    }

    /** Sets why the player has no picture. */
    public void noPictureBecause(NoPictureReason reason) {
        why = reason;
    }

    /** The player waits for a screen. */
    public void awaitScreen() {
        ownPath = OwnPath.AWAITING_SCREEN;
    }

    /** The player waits for a place, unless it already waits for a screen. */
    public void awaitPlace() {
        if (ownPath != OwnPath.AWAITING_SCREEN) {
            ownPath = OwnPath.AWAITING_PLACE;
        }
    }

    /** A screen was refused: the player waits for a place. */
    public void screenRefused() {
        ownPath = OwnPath.AWAITING_PLACE;
    }

    /** The reason for waiting: the limit if the last answer was the ceiling, busy otherwise. */
    public NoPictureReason refusalReason() {
        return lastAnswer == PictureAdmission.Kind.CEILING
                ? NoPictureReason.LIMIT : NoPictureReason.BUSY;
    }

    /** The translation key for why the player waits. */
    public String waitingReason() {
        if (parked) {
            // Parking is reported before giving up and waiting.
            return "gui.soundstage.page.decoders.reason_unwatched";
        }
        if (givenUp != GivenUp.NONE) {
            return "gui.soundstage.page.decoders.reason_given_up";
        }
        PictureAdmission.Kind refusal = lastAnswer;
        if (refusal != null && refusal != PictureAdmission.Kind.ADMITTED) {
            // The answer's name is lower-cased onto the key, so CEILING ends in _ceiling.
            return "gui.soundstage.page.decoders.reason_waiting_"
                    + refusal.name().toLowerCase(Locale.ROOT);
        }
        return "gui.soundstage.page.decoders.reason_waiting";
    }

    // Read surface.

    public GivenUp givenUp() {
        return givenUp;
    }

    /** Whether the picture has been given up on at all. */
    public boolean pictureGivenUp() {
        return givenUp != GivenUp.NONE;
    }

    /** Whether the picture has been given up on for good. */
    public boolean pictureGivenUpForGood() {
        return givenUp == GivenUp.FOR_GOOD;
    }

    /** Whether the picture was refused as too large or over the bandwidth. */
    public boolean refused() {
        // The field is read once, so both comparisons see the same value.
        GivenUp given = givenUp;
        return given == GivenUp.TOO_LARGE || given == GivenUp.OVER_BANDWIDTH;
    }

    public boolean waiting() {
        // Counts giving up and parking as waiting too, unlike waitingForPlace().
        return waitingForPlace || givenUp != GivenUp.NONE || parked;
    }

    public boolean parked() {
        return parked;
    }

    public boolean waitingForPlace() {
        return waitingForPlace;
    }

    public boolean waitingForCheck() {
        return waitingForCheck;
    }

    public OwnPath ownPath() {
        return ownPath;
    }

    public boolean runPasses() {
        return runPasses;
    }

    public boolean runCarriesPicture() {
        return runCarriesPicture;
    }

    public boolean fellBack() {
        return fellBack;
    }

    public boolean heldOut() {
        return heldOut;
    }

    public String heldReason() {
        return heldReason;
    }

    public boolean givingUp() {
        return givingUp;
    }

    public int stepHeight() {
        return stepHeight;
    }

    public int bandwidthHeight() {
        return bandwidthHeight;
    }

    public NoPictureReason why() {
        return why;
    }

}
