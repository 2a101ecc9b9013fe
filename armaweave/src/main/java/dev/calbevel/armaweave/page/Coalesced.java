/*
 * Collects offers from any thread into one pending value held in an atomic slot, and hands that
 * value to a consumer through a single task posted to the actor. offer stores or folds the value,
 * and it posts deliver only when it found the slot empty. deliver empties the slot before calling
 * the sink, so the next offer schedules a fresh delivery. flush runs the same drain on the
 * caller's thread.
 */
package dev.calbevel.armaweave.page;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;

/**
 * A one-slot inbox that funnels any number of producer updates into a single pending value and
 * delivers it to the consumer in one pass on its actor. The producer may live on any thread; the
 * consumer only ever runs on the actor it was bound to.
 *
 * @param <T> the value type carried through the slot, delivered to the consumer verbatim
 */
public final class Coalesced<T> {

    /** The whole state: the undelivered value held right now, or null when there is none. */
    private final AtomicReference<T> pending = new AtomicReference<>();

    /** Where deliveries run. */
    private final PageActor actor;

    /** The consumer the pending value is handed to on its actor. */
    private final Consumer<T> sink;

    /** Folds a newer offer into an undelivered older one (older, newer). */
    private final BinaryOperator<T> merge;

    /** Latest wins: a newer offer replaces the undelivered value. */
    public Coalesced(PageActor actor, Consumer<T> sink) {
        this(actor, sink, (older, newer) -> newer);
    }

    /** Merging: a newer offer folds into the undelivered value, as {@code merge(older, newer)}. */
    public Coalesced(PageActor actor, Consumer<T> sink, BinaryOperator<T> merge) {
        this.actor = actor;
        this.sink = sink;
        this.merge = Objects.requireNonNull(merge, "merge");
    }

    /**
     * Sets the value and, if the slot was empty, schedules exactly one delivery; an offer into an
     * already-pending slot only swaps or merges the value and schedules nothing, so bursts
     * coalesce into one delivery of what they folded to.
     */
    public void offer(T value) {
        // Null is the slot's empty marker, so a null offer could never be told apart from "nothing
        // pending".
        Objects.requireNonNull(value, "value");
        // getAndAccumulate returns the value held before the update. Null there means this offer
        // filled an empty slot. For example, offers a, b and c before any delivery post once, and
        // the slot ends at merge(merge(a, b), c).
        if (pending.getAndAccumulate(value, this::join) == null) {
            actor.post(this::deliver);
        }
    }

    /** Drains and delivers the pending value now, on the calling thread. */
    public void flush() {
        // If a delivery is still queued, it later finds the slot null and does nothing, so a flush
        // never causes a second hand-off.
        deliver();
    }

    private T join(T older, T newer) {
        // The older value is null only when the slot was empty, so merge always receives two real
        // values.
        return older == null ? newer : merge.apply(older, newer);
    }

    private void deliver() {
        // The slot is cleared before the sink runs. An offer made during or after the sink call
        // then sees null and posts its own delivery.
        T value = pending.getAndSet(null);
        if (value != null) {
            sink.accept(value);
        }
    }
}
