/*
 * Keeps, for one receiver, the players who hear its speakers and the players who see its screens.
 * An outside admission pass reads heardDb and voices, then hands back the admitted players through
 * admit. recheck first calls refresh, which compares the member source's snapshot by identity. It
 * redeclares the acoustic bound and recomputes reach only when an input changed, and rebuilds the
 * boxes when the roster changed or members move. After that, players in range are passed into the
 * two holds and the rest are pruned by tick.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.audio.link.MemberSource;
import com.callaza.soundstage.core.PlayedLevel;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.acoustics.data.AcousticsData;
import com.callaza.soundstage.core.link.AudienceHold;
import com.callaza.soundstage.core.link.DeliveryBound;
import com.callaza.soundstage.core.link.MemberBoxes;
import com.callaza.soundstage.core.link.MemberEntry;
import com.callaza.soundstage.core.link.MemberTable;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

/**
 * Everything bound to the geometry around one receiver: which speaker boxes it has, how far its declared speakers carry, which
 * players it is admitted for and who currently has it on screen.
 *
 * @param <P>
 *     The platform's player type.
 */
public final class ReceiverAudience<P> {

    /** How far a screen carries, in blocks. Sight, not sound. */
    public static final double SCREEN_RANGE = 128;

    /** Re-check listeners every 4 ticks. */
    public static final int RECHECK_TICKS = 4;

    private final MemberSource source;
    private final Places<P> places;
    private final DeliveryBound bound = new DeliveryBound(AcousticsData.defaults());

    private final MemberBoxes speakers = new MemberBoxes();
    private final MemberBoxes screens = new MemberBoxes();
    private final AudienceHold<P> hearers = new AudienceHold<>();
    private final AudienceHold<P> viewers = new AudienceHold<>();

    private Set<P> admitted = Set.of();
    /**
     * The snapshot last declared into the bound. It is compared by identity, so any new snapshot
     * counts as a roster change.
     */
    private MemberTable.Snapshot seen;
    /**
     * The snapshot whose positions are in the boxes. It is kept apart from seen because
     * speakerBoxes can re-place without redeclaring the bound.
     */
    private MemberTable.Snapshot placed;
    /**
     * These cached inputs start at sentinels so the first refresh always recomputes reach. NaN
     * never equals anything, so a NaN fade recomputes on every refresh.
     */
    private int volume = Integer.MIN_VALUE;
    private int limit = Integer.MIN_VALUE;
    private double night = Double.NaN;
    private int crossover = Integer.MIN_VALUE;
    private int lift = Integer.MIN_VALUE;
    /**
     * Stays 0 until the first refresh, so heardDb before any recheck only accepts players within
     * the bound's margin.
     */
    private double reach;
    private volatile int liftSteps;

    public ReceiverAudience(MemberSource source, Places<P> places) {
        this.source = source;
        this.places = places;
    }

    /** Where this receiver takes its members from. */
    public MemberSource source() {
        return source;
    }

    /** Sets the lift, in steps. The field is volatile, so it needs no lock. */
    public void lift(int steps) {
        liftSteps = steps;
    }

    public int liftSteps() {
        return liftSteps;
    }

    /** Who hears the sound. Within the sound range and admitted by the player cap. */
    public Set<P> hearers() {
        return hearers.view();
    }

    /** Who is viewing it on a screen, within {@link #SCREEN_RANGE}. */
    public Set<P> viewers() {
        return viewers.view();
    }

    /** How far the declared speakers carry, in blocks. */
    public double reach() {
        return reach;
    }

    /**
     * Whether listeners are due for a re-check this tick: right away when playback just started, otherwise once every
     * {@link #RECHECK_TICKS}, staggered by position.
     */
    public static boolean due(boolean playing, boolean wasPlaying, long tick, long packedPos) {
        if (!playing)
            return false;

        // floorMod keeps the result in 0..3 even for negative packed positions, so receivers at
        // different positions fire on different ticks. For example, tick 10 plus pos 2 gives 12
        // mod 4 = 0, so the check is due.
        return !wasPlaying || Math.floorMod(tick + packedPos, RECHECK_TICKS) == 0;
    }

    /** Forgets the admitted set, for when the track ends. */
    public void clear() {
        hearers.clear();
        viewers.clear();
        admitted = Set.of();
    }

    /**
     * How loud this receiver's speakers are to a player, in decibels. NaN when the player is beyond its reach.
     *
     * @param player
     *     The listener.
     */
    public double heardDb(P player) {
        // Listener distance is measured to the speaker boxes. The declared bound then turns that
        // distance into decibels.
        double d = Math.sqrt(speakers.distanceSq(places.x(player), places.y(player), places.z(player)));
        // Uses the same reach-plus-margin cutoff as recheck, so the admission pass and the hearer
        // check agree on who is in range.
        return d <= reach + bound.marginBlocks() ? bound.heardDb(d) : Double.NaN;
    }

    /** The boxes under the speakers, rebuilt when the roster changes or members move. */
    public MemberBoxes speakerBoxes() {
        MemberTable.Snapshot snapshot = source.snapshot();

        // Re-places whenever the source reports moving members, even if the snapshot is unchanged.
        if (snapshot != placed || source.moves())
            place(snapshot.members());

        return speakers;
    }

    /** How many declared speakers carry the sound. */
    public int voices() {
        return bound.count();
    }

    /**
     * Sets the players admitted to hear this receiver and passes them through its hearers.
     *
     * @param heard
     *     The players who will do the hearing.
     * @param tick
     *     The current tick.
     */
    public void admit(Set<P> heard, long tick) {
        // The set is replaced wholesale, and later rechecks pass only players in it as hearers.
        admitted = heard;

        for (P player : heard)
            hearers.pass(player, tick);

        // Pruning at the same tick drops hearers this pass did not stamp, along with players the
        // Places test reports as gone.
        hearers.prune(tick, places);
    }

    /**
     * Passes every admitted player within reach as a hearer and every player within screen range as a viewer.
     *
     * @param tick
     *     The current tick.
     * @param dimension
     *     The dimension's players.
     * @param volume
     *     This receiver's volume.
     * @param cap
     *     The reach cap.
     * @param fade
     *     Night's hold on the reach.
     * @param crossover
     *     This receiver's crossover, in hertz, replanning the bound only when it changes.
     */
    public void recheck(long tick, List<? extends P> dimension, int volume, int cap, double fade, int crossover) {
        // Runs first so that reach and the boxes reflect the current members before the range
        // below is taken.
        refresh(volume, cap, fade, crossover);

        double range = reach + bound.marginBlocks();
        // When there are no screen boxes, the per-player screen distance test is skipped.
        boolean screens = this.screens.boxes() > 0;

        for (int i = 0; i < dimension.size(); i++) {
            P player = dimension.get(i);
            double x = places.x(player), y = places.y(player), z = places.z(player);

            // A player needs both admission and speaker range to be passed as a hearer.
            if (admitted.contains(player) && speakers.within(x, y, z, range))
                hearers.pass(player, tick);

            if (screens && this.screens.within(x, y, z, SCREEN_RANGE))
                viewers.pass(player, tick);
        }

        hearers.prune(tick, places);
        viewers.prune(tick, places);
    }

    private void refresh(int volume, int cap, double fade, int crossover) {
        MemberTable.Snapshot snapshot = source.snapshot();
        boolean changed = snapshot != seen;

        // The volatile field is read once, so the comparison and the reach computation use the
        // same value.
        int steps = liftSteps;

        if (changed || volume != this.volume || steps != lift || cap != limit || fade != night || crossover != this.crossover) {
            // The voice list is rebuilt only on a roster change. A volume, lift, cap, fade or
            // crossover change alone keeps the voices and only replans crossover and reach.
            if (changed)
                declare(snapshot.members());

            bound.crossover(crossover);

            reach = bound.blocks(volume, PlayedLevel.db(steps), cap, fade);
            this.volume = volume;
            lift = steps;
            limit = cap;
            night = fade;
            this.crossover = crossover;
        }

        // Runs after declare, so the boxes follow the same snapshot the bound was built from.
        if (changed || source.moves())
            place(snapshot.members());

        // Recorded on every call, so an unchanged snapshot is not redeclared on the next refresh.
        seen = snapshot;
    }

    private void declare(List<MemberEntry> members) {
        bound.clear();

        for (int i = 0; i < members.size(); i++) {
            MemberEntry member = members.get(i);

            // Only validated audio members become voices, and they count toward voices().
            if (!member.audio() || !member.validated())
                continue;

            long at = member.pos();

            // The 0.5 offsets put each voice at the centre of its block.
            bound.add(SpeakerAcoustics.named(member.kind()), member.trim(), member.channel(), member.delayFrames(), member.placement(), BlockPos.getX(at) + 0.5, BlockPos.getY(at) + 0.5, BlockPos.getZ(at) + 0.5);
        }
    }

    private void place(List<MemberEntry> members) {
        placed = source.snapshot();
        speakers.clear();
        screens.clear();

        for (int i = 0; i < members.size(); i++) {
            MemberEntry member = members.get(i);

            // Every validated member gets a box. Audio members go to speakers and all others go to
            // screens.
            if (!member.validated())
                continue;

            // Box positions come from the source's soundsFrom rather than the member's own pos,
            // which declare uses.
            long at = source.soundsFrom(member);
            MemberBoxes boxes = member.audio() ? speakers : screens;
            boxes.add(BlockPos.getX(at), BlockPos.getY(at), BlockPos.getZ(at));
        }

        // Both box sets are finished after all adds, before any distance query.
        speakers.finish();
        screens.finish();
    }

    /**
     * The platform reads of a player's position. The test tells whether a player is gone.
     *
     * @param <P>
     *     The player type.
     */
    public interface Places<P> extends Predicate<P> {

        double x(P player);

        double y(P player);

        double z(P player);
    }
}
