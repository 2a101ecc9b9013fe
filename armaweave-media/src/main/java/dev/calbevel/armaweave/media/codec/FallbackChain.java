/*
 * Keeps one stream decoding across an ordered list of decoder candidates by swapping in the next
 * candidate when the current stage fails. decode feeds each unit to the current stage, and settle
 * then pulls finished output into a ready queue. If the stage dies, or gives no output within
 * FIRST_OUTPUT_UNITS units, recover closes it and opens the next candidate, replaying held units
 * when nothing has been produced yet. replan only sets a flag: the switch happens inside a later
 * decode call, on a keyframe when keyed. Callers take output either by polling the ready queue or
 * through a callback routed by routeOf.
 */
package dev.calbevel.armaweave.media.codec;

import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.DecoderResources;
import dev.calbevel.armaweave.media.EncodedChunk;
import dev.calbevel.armaweave.media.Failure;
import dev.calbevel.armaweave.media.Fallback;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.ProviderAttempt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A chain of decoder stages tried in candidate order. Input is held until the first output so a
 * failing stage can be replaced by the next candidate and the held input replayed into it; after
 * output has started, the {@link Fallback} policy decides whether a failure moves on to the next
 * candidate (resuming at a keyframe when keyed) or ends the chain.
 *
 * @param <O> output unit type
 */
final class FallbackChain<O> {

    /**
     * Decode units a stage may take with no output before it is judged failed, as long as another
     * candidate remains.
     */
    static final int FIRST_OUTPUT_UNITS = 45;

    /** Builds a new candidate plan, given the ids of providers that already failed. */
    interface Planner {

        /**
         * The set holds ids taken from attempts whose outcome is FAILED_TO_OPEN or
         * FAILED_MID_STREAM, as built by failed.
         */
        Plan plan(Set<String> failed);
    }

    /** Candidates in order, attempts already ruled out, and the ids of providers that take the stream. */
    record Plan(List<DecoderProvider> candidates, List<ProviderAttempt> passed, List<String> takers) {
        /**
         * The lists are copied so a plan cannot change after it is built.
         */
        Plan {
            candidates = List.copyOf(candidates);
            passed = List.copyOf(passed);
            takers = List.copyOf(takers);
        }
    }

    /** Opens one candidate's decoder stage. */
    interface Opener<O> {

        Stage<O> open(DecoderProvider provider) throws MediaException;
    }

    /** One candidate's decoder stage. */
    interface Stage<O> {

        void decode(EncodedChunk unit);

        /** The next completed output, or null when none is ready. */
        O poll();

        /** Hands output to {@code sink} instead of {@link #poll}; unsupported unless overridden. */
        default void output(Consumer<O> sink) {
            throw new UnsupportedOperationException("no output callback");
        }

        void flush();

        void reset();

        boolean alive();

        Failure failure();

        boolean onCard();

        String provider();

        /** What the policy declined; null by default. */
        default String skipped() {
            return null;
        }

        /** Provider attempts recorded inside this stage. */
        default List<ProviderAttempt> attempts() {
            return List.of();
        }

        /** Reopens done inside this stage. */
        default int reopened() {
            return 0;
        }

        /** Average decoder work per unit; negative when unknown. */
        default long decoderWorkNanosAverage() {
            return -1;
        }

        /** Resources the decoder uses; {@link DecoderResources#NONE} when unknown. */
        default DecoderResources resources() {
            return DecoderResources.NONE;
        }

        /** Whether output already fits the target; false by default. */
        default boolean fitsOutput() {
            return false;
        }

        /** Whether output is already converted; false by default. */
        default boolean convertsOutput() {
            return false;
        }

        /** Work the stage currently holds. */
        int held();

        /** Release the decoder and any resources it pinned. */
        void close();
    }

    /** An opened stage with its provider and the index of the candidate after it. */
    private record Opened<O>(DecoderProvider provider, Stage<O> stage, int next) {}

    private final Planner planner;
    private final Opener<O> opener;
    private final Fallback fallback;
    private final boolean keyed;
    private final Consumer<O> discard;

    /**
     * Replaced only by retarget; next is an index into this list, and next == candidates.size()
     * means no candidate is left.
     */
    private List<DecoderProvider> candidates;
    /**
     * Units held for replay; filled only while nothing has been produced and a later candidate
     * exists.
     */
    private final List<EncodedChunk> kept = new ArrayList<>();
    private final ArrayDeque<O> ready = new ArrayDeque<>();
    /**
     * Volatile because routeOf callbacks compare their own stage against it, possibly on the
     * decoder's thread.
     */
    private volatile Stage<O> current;
    private volatile Consumer<O> sink;
    private DecoderProvider provider;
    private int next;
    /**
     * Units fed to the current stage since take reset it; checked against FIRST_OUTPUT_UNITS.
     */
    private int units;
    /**
     * Never cleared once set, so after the first output every failure is handled by the fallback
     * policy.
     */
    private volatile boolean produced;
    private volatile int reopens;
    /**
     * An immutable snapshot that is replaced whole, so readers on other threads never see a
     * half-built list.
     */
    private volatile List<ProviderAttempt> passed;
    private boolean dead;
    /**
     * Set after a mid-stream switch in keyed mode; decode then drops units until a keyframe
     * arrives.
     */
    private boolean skipping;
    private boolean closed;
    /** A replan waiting on {@link #decode}'s keyframe gate. */
    private volatile boolean replan;
    private Failure failure;

    /**
     * Opens the first candidate of {@code first} that opens; {@code planner} is consulted on
     * {@link #replan}.
     *
     * @throws MediaException when nothing can open
     */
    FallbackChain(Plan first, Planner planner, Opener<O> opener, Fallback fallback, boolean keyed, Consumer<O> discard) throws MediaException {
        this.candidates = first.candidates();
        this.planner = planner;
        this.opener = opener;
        this.fallback = fallback;
        this.keyed = keyed;
        this.discard = discard;
        this.passed = first.passed();
        StringBuilder why = new StringBuilder();
        // Failed opens are noted into passed before the exception is built, so the exception
        // carries every attempt.
        Opened<O> o = open(candidates, 0, why);
        // An empty why means the candidate list was empty and nothing was tried.
        if (o == null) throw new MediaException(why.length() == 0 ? "no provider takes this stream" : why.toString(), passed);
        current = o.stage();
        provider = o.provider();
        next = o.next();
    }

    /** Opens a candidate at or after {@code from}; null with {@code why} filled once nothing opens. */
    private Opened<O> open(List<DecoderProvider> list, int from, StringBuilder why) {
        // Returns the first candidate that opens, with next set past it. For example, with [a, b,
        // c], if a fails and b opens, the result is (b, stage, 2) and a is recorded as
        // FAILED_TO_OPEN.
        for (int i = from; i < list.size(); i++) {
            DecoderProvider p = list.get(i);
            try {
                return new Opened<>(p, opener.open(p), i + 1);
            } catch (MediaException e) {
                why.append(p.id()).append(": ").append(e.getMessage()).append("; ");
                note(new ProviderAttempt(p.id(), ProviderAttempt.Outcome.FAILED_TO_OPEN, e.getMessage()));
            }
        }
        return null;
    }

    /** Requests a new plan, applied at the next keyframe when keyed. */
    void replan() {
        replan = true;
    }

    void decode(EncodedChunk unit) {
        if (dead || closed) return;
        // The switch runs before this unit is decoded, so a new stage starts on the keyframe
        // itself; non-key units keep going to the old stage.
        if (replan && (!keyed || unit.key())) retarget(); //a switch lands on a keyframe
        // retarget can mark the chain dead when no candidate opens.
        if (dead) return;
        // Output can arrive through the callback route, which sets produced without clearing kept,
        // so the held units are dropped here.
        if (produced && !kept.isEmpty()) {
            kept.clear();
        }
        if (skipping) {
            if (keyed && !unit.key()) return; //after a mid-stream switch, wait for a keyframe
            skipping = false;
        }
        // Units are held only when a later candidate could receive a replay.
        if (!produced && next < candidates.size()) {
            //held for replay into the next candidate until the first output
            kept.add(unit);
        }
        current.decode(unit);
        units++;
        // settle may replace current, so after this line the unit may have gone to a different
        // stage.
        settle();
    }

    void flush() {
        // When settle swaps in a new stage during a flush, that stage holds replayed input and
        // must be flushed too. The loop stops once a flush leaves the same stage in place, or the
        // chain dies.
        while (!dead && !closed) {
            Stage<O> c = current;
            c.flush();
            settle();
            if (current == c) return;
        }
    }

    void reset() {
        if (dead || closed) return;
        // Output waiting in the queue is passed to discard, not delivered. produced is left
        // unchanged.
        dropReady();
        kept.clear();
        skipping = false;
        current.reset();
    }

    void output(Consumer<O> callback) {
        // Set before the queue is drained so routes built later see the new sink.
        sink = callback;
        if (callback == null) {
            // Detaching leaves queued output in place for poll.
            current.output(null);
            return;
        }
        O o;
        while ((o = ready.poll()) != null) callback.accept(o);
        if (dead || closed) return;
        // The route is bound to the stage current at this moment; take rebinds it after every
        // swap.
        current.output(routeOf(current));
    }

    /** A callback's route: fed while it still belongs to current, discarded otherwise. */
    private Consumer<O> routeOf(Stage<O> stage) {
        // Each route keeps its own stage. After a swap, late output from the old stage goes to
        // discard instead of the sink.
        return o -> {
            Consumer<O> s = sink;
            if (s != null && stage == current) {
                produced = true;
                s.accept(o);
            } else discard.accept(o);
        };
    }

    O poll() {
        // Polling drives recovery as well, so a caller that only polls still gets failover.
        if (!dead && !closed) settle();
        return ready.poll();
    }

    int held() {
        return dead || closed ? 0 : current.held() + ready.size();
    }

    boolean onCard() {
        return !dead && current.onCard();
    }

    boolean alive() {
        // Reports alive while a dead stage could still be replaced, as judged by canRecover.
        return !dead && !closed && (current.alive() || canRecover());
    }

    Failure failure() {
        return failure;
    }

    String provider() {
        // A name given by the stage itself comes first; otherwise the id of the candidate that
        // opened it is used.
        String named = current == null ? null : current.provider();
        return named != null ? named : provider == null ? null : provider.id();
    }

    String skipped() {
        return current == null ? null : current.skipped();
    }

    /** Attempts recorded by this chain plus the current stage's. */
    List<ProviderAttempt> attempts() {
        List<ProviderAttempt> own = passed;
        Stage<O> c = current;
        List<ProviderAttempt> inner = c == null ? List.of() : c.attempts();
        if (inner.isEmpty()) return own;
        List<ProviderAttempt> all = new ArrayList<>(own);
        all.addAll(inner);
        return List.copyOf(all);
    }

    /**
     * Copy-on-write: builds a new list and publishes it through the volatile field.
     */
    private void note(ProviderAttempt a) {
        List<ProviderAttempt> all = new ArrayList<>(passed);
        all.add(a);
        passed = List.copyOf(all);
    }

    /** Reopens done by this chain plus the current stage's. */
    int reopened() {
        // reopens already includes the counts of closed stages, added in recover and retarget.
        return reopens + (current == null ? 0 : current.reopened());
    }

    /** The current stage's average work per unit; -1 when there is no stage. */
    long decoderWorkNanosAverage() {
        return current == null ? -1 : current.decoderWorkNanosAverage();
    }

    /** The current stage's resources; {@link DecoderResources#NONE} when there is no stage. */
    DecoderResources resources() {
        return current == null ? DecoderResources.NONE : current.resources();
    }

    boolean fitsOutput() {
        return !dead && current != null && current.fitsOutput();
    }

    boolean convertsOutput() {
        return !dead && current != null && current.convertsOutput();
    }

    void close() {
        if (closed) return;
        closed = true;
        dropReady();
        // current stays non-null after close, so the getters that read it keep working.
        current.close();
    }

    /** Pulls output and recovers from failures until the current stage is healthy or the chain is dead. */
    private void settle() {
        // Loops because a newly opened stage may fail at once or after replay. Each recover either
        // moves next forward or marks the chain dead, so the loop always ends.
        while (!dead) {
            pull();
            Failure f = failing();
            if (f == null) return;
            recover(f);
        }
    }

    /** Moves completed output from the current stage into the ready queue. */
    private void pull() {
        O o;
        while ((o = current.poll()) != null) {
            // The first output makes the held units useless for replay.
            if (!produced) {
                produced = true;
                kept.clear();
            }
            ready.add(o);
        }
    }

    private Failure failing() {
        if (!current.alive()) {
            Failure f = current.failure();
            // A stage that stops without naming a failure is reported as CRASHED.
            return f != null ? f : Failure.of(Failure.Kind.CRASHED, provider(), "the decoder stopped");
        }
        // This rule applies only while another candidate remains, so the last candidate may run
        // with no output for any length. For example, on the 45th unit with no output and a
        // candidate left, the result is a DECODE failure.
        if (!produced && units >= FIRST_OUTPUT_UNITS && next < candidates.size()) {
            return Failure.of(Failure.Kind.DECODE, provider(), "no output within " + FIRST_OUTPUT_UNITS + " units");
        }
        return null;
    }

    private boolean canRecover() {
        // Before the first output, any remaining candidate can take over; after it, only the
        // NEXT_KEYFRAME policy allows a switch.
        return (!produced || fallback == Fallback.NEXT_KEYFRAME) && next < candidates.size();
    }

    /** Records the failure, closes the current stage and opens the next candidate, replaying held input
     * when nothing was produced yet; marks the chain dead when no candidate may or can open. */
    private void recover(Failure f) {
        // The stage's own counts and attempts are folded in before it is closed.
        reopens += current.reopened();
        List<ProviderAttempt> inner = current.attempts();
        for (ProviderAttempt a : inner) note(a);
        ProviderAttempt last = inner.isEmpty() ? null : inner.get(inner.size() - 1);
        // Skips adding a second FAILED_MID_STREAM when the stage already recorded one for the same
        // provider.
        if (last == null || last.outcome() != ProviderAttempt.Outcome.FAILED_MID_STREAM
                || !Objects.equals(last.provider(), provider()))
            note(new ProviderAttempt(provider(), ProviderAttempt.Outcome.FAILED_MID_STREAM, f.message()));
        current.close();
        StringBuilder why = new StringBuilder();
        // With the ERROR policy and output already produced, no further candidate is opened.
        Opened<O> o = produced && fallback == Fallback.ERROR ? null : open(candidates, next, why);
        if (o == null) {
            dead = true;
            // Open errors from the remaining candidates are added to the original failure.
            failure = why.length() == 0 ? f : Failure.of(f.kind(), f.provider(), f.message() + "; " + why);
            return;
        }
        reopens++;
        take(o);
        // Replays every held unit into the new stage; its no-output count starts after the
        // replay. When output was already produced and the chain is keyed, skipping is set instead,
        // so decoding resumes at the next keyframe.
        if (!produced) {
            for (EncodedChunk c : kept) {
                current.decode(c);
            }
        } else if (keyed) skipping = true; //resume at the next keyframe
    }

    /** Installs an opened stage, carrying the consumer across the swap. */
    private void take(Opened<O> o) {
        current = o.stage();
        provider = o.provider();
        next = o.next();
        // Each stage gets its own FIRST_OUTPUT_UNITS allowance.
        units = 0;
        // Carries an attached callback over to the new stage.
        if (sink != null) current.output(routeOf(current));
    }

    /**
     * Applies a new plan: keeps the current stage when it is still the first taker, otherwise switches
     * to the first candidate that opens ahead of it, or to the new plan's first one that opens when it
     * is no longer a taker.
     */
    private void retarget() {
        // The flag is cleared first, so a replan requested during planning waits for a later unit.
        replan = false;
        // The planner sees failures from this chain and from the current stage.
        Plan plan = planner.plan(failed(attempts()));
        // Only failures from the old history are kept; the plan's ruled-out attempts are added
        // after them.
        passed = joined(failures(passed), plan.passed());
        String now = provider();
        List<String> takers = plan.takers();
        // Nothing changes when the current provider is still the first taker.
        if (!takers.isEmpty() && takers.get(0).equals(now)) return;
        boolean allowed = takers.contains(now);
        // While the current provider still takes the stream, only candidates ranked ahead of it
        // are tried.
        List<DecoderProvider> before = allowed ? ahead(plan.candidates(), now) : plan.candidates();
        StringBuilder why = new StringBuilder();
        Opened<O> o = open(before, 0, why);
        // No better candidate opened, but the current one is still allowed, so it stays.
        if (o == null && allowed) return; //keep the current stage
        Stage<O> old = current;
        // The old stage is flushed and pulled first so its pending output reaches ready before it
        // closes.
        old.flush();
        pull();
        reopens += old.reopened();
        passed = joined(passed, failures(old.attempts()));
        old.close();
        if (o == null) {
            dead = true;
            failure = Failure.of(Failure.Kind.DECODE, now, "switched off" + (why.length() == 0 ? "" : "; " + why));
            return;
        }
        // The next value from take stays valid for this list, because the list that was searched
        // is either this one or a prefix of it.
        candidates = plan.candidates();
        take(o);
        // The new stage starts on the unit that triggered the switch, so nothing needs replay or
        // skipping.
        kept.clear();
        skipping = false;
    }

    /** The candidates ahead of the current provider, or all of them when it is not among them. */
    private static List<DecoderProvider> ahead(List<DecoderProvider> candidates, String now) {
        for (int i = 0; i < candidates.size(); i++) {
            // Returns a view of the entries before the current one. For example, [x, y, now, z]
            // gives [x, y].
            if (candidates.get(i).id().equals(now)) return candidates.subList(0, i);
        }
        return candidates;
    }

    /** Ids of the providers named by failed attempts. */
    private static Set<String> failed(List<ProviderAttempt> attempts) {
        Set<String> out = new HashSet<>();
        // Attempts without a provider id are left out.
        for (ProviderAttempt a : failures(attempts)) if (a.provider() != null) {
            out.add(a.provider());
        }
        return out;
    }

    private static List<ProviderAttempt> failures(List<ProviderAttempt> attempts) {
        List<ProviderAttempt> out = new ArrayList<>();
        for (ProviderAttempt a : attempts) {
            // Outcomes other than these two are not counted as failures.
            if (a.outcome() == ProviderAttempt.Outcome.FAILED_TO_OPEN
                    || a.outcome() == ProviderAttempt.Outcome.FAILED_MID_STREAM) out.add(a);
        }
        return out;
    }

    private static List<ProviderAttempt> joined(List<ProviderAttempt> a, List<ProviderAttempt> b) {
        List<ProviderAttempt> out = new ArrayList<>(a);
        out.addAll(b);
        return List.copyOf(out);
    }

    /**
     * Hands each queued output to discard.
     */
    private void dropReady() {
        O o;
        while ((o = ready.poll()) != null) discard.accept(o);
    }
}
