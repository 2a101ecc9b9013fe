/*
 * Keeps the hooks that add-ons register (listeners, start and action gates, mutes and commands)
 * and runs them so that a failing add-on cannot break the caller. Gates and mutes are asked at
 * once, on the caller's thread, in registration order. Listener events are not delivered when
 * posted: `post` and `later` put work on a shared queue, and `drain` runs it later on whatever
 * thread calls it, so a host must call `drain` regularly for events to arrive. `forgetEvents`
 * empties that queue and resets the pending count together. Commands are kept apart under a lock,
 * because two add-ons may not share a word.
 */
package com.callaza.soundstage.addon;

import com.callaza.soundstage.api.receiver.ActionGate;
import com.callaza.soundstage.api.receiver.ActionRequest;
import com.callaza.soundstage.api.receiver.AddonCommand;
import com.callaza.soundstage.api.receiver.ListenerMute;
import com.callaza.soundstage.api.receiver.ReceiverKey;
import com.callaza.soundstage.api.receiver.ReceiverListener;
import com.callaza.soundstage.api.receiver.StartGate;
import com.callaza.soundstage.api.receiver.StartRequest;
import com.callaza.soundstage.api.receiver.Verdict;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The receiver hooks add-ons registered, and the queue their events travel through. */
public final class ReceiverHooks {
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** A hook with the add-on that registered it, so a failure is attributed to the right add-on. */
    public record Hook<T>(String addonId, T hook) {}

    /** The most events that may wait for the next drain before new ones are dropped. */
    static final int MAX_PENDING_EVENTS = 65536;

    /** The words {@code /soundstage} already means, which an add-on command may not use. */
    private static final Set<String> RESERVED_COMMANDS = Set.of("oauth", "status", "reload");

    /**
     * The hook lists are copy-on-write, so a loop in `start`, `action`, `muted` or a queued post
     * walks a snapshot and never throws ConcurrentModificationException when an add-on registers
     * mid-loop. Registration order is the order in which hooks are asked.
     */
    private static final List<Hook<ReceiverListener>> LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Hook<StartGate>> START_GATES = new CopyOnWriteArrayList<>();
    private static final List<Hook<ActionGate>> ACTION_GATES = new CopyOnWriteArrayList<>();
    private static final List<Hook<ListenerMute>> MUTES = new CopyOnWriteArrayList<>();
    /** The commands registered so far, so two add-ons cannot answer to the same word. */
    private static final Map<String, Hook<AddonCommand>> COMMANDS = new LinkedHashMap<>();
    /** Work waiting to be run at the next drain. */
    private static final Queue<Runnable> EVENTS = new ConcurrentLinkedQueue<>();
    /** How many posted events are waiting, kept beside the queue so there is no walking it just to ask. */
    private static final AtomicInteger PENDING = new AtomicInteger();

    /**
     * All state is static and shared by the whole process, so the class is never instantiated.
     */
    private ReceiverHooks() {}

    /** Registers one add-on's listener. */
    static void listener(String addonId, ReceiverListener listener) {
        LISTENERS.add(new Hook<>(addonId, listener));
    }

    /** As {@link #listener}, for the start gate. */
    static void startGate(String addonId, StartGate gate) {
        START_GATES.add(new Hook<>(addonId, gate));
    }

    /** As {@link #listener}, for the action gate. */
    static void actionGate(String addonId, ActionGate gate) {
        ACTION_GATES.add(new Hook<>(addonId, gate));
    }

    /** As {@link #listener}, for the mute. */
    static void mute(String addonId, ListenerMute mute) {
        MUTES.add(new Hook<>(addonId, mute));
    }

    /**
     * Registers one add-on's command beside {@code /soundstage}, where it is typed as a word of
     * its own. A word that is not a valid name, or one that is already taken - by the mod or by
     * another add-on - is left out and nothing is added, so every command shown was accepted.
     *
     * @return {@code true} if the command was added
     */
    static synchronized boolean command(String addonId, AddonCommand command) {
        // The name is lowercased with Locale.ROOT so that the reserved and taken checks ignore
        // case without depending on the default locale. For example, "Reload" becomes "reload" and
        // is refused as reserved, and "Queue" after "queue" is refused as taken.
        String name = command.name().toLowerCase(Locale.ROOT);
        // The name pattern is matched against the name as given, while the reserved and taken
        // checks use the lowercased form.
        if (!AddonCommand.NAME.matcher(command.name()).matches()
                || RESERVED_COMMANDS.contains(name)
                || COMMANDS.containsKey(name)) {
            LOGGER.warn("Add-on {} asked for the command /soundstage {}, which is taken or not a "
                    + "valid name; it is left out", addonId, command.name());
            return false;
        }
        // The key is the lowercased word and the hook keeps the command as given. LinkedHashMap
        // keeps registration order for `commands`, and the method is synchronized because that map
        // is not thread-safe.
        COMMANDS.put(name, new Hook<>(addonId, command));
        return true;
    }

    /** Takes out the hooks and commands of an add-on that failed to load. */
    static synchronized void forget(String addonId) {
        for (List<? extends Hook<?>> hooks : List.of(LISTENERS, START_GATES, ACTION_GATES, MUTES)) {
            hooks.removeIf(hook -> hook.addonId().equals(addonId));
        }
        COMMANDS.values().removeIf(hook -> hook.addonId().equals(addonId));
    }

    /** The commands the add-ons registered, for the dispatcher to add. */
    public static synchronized List<Hook<AddonCommand>> commands() {
        // Returns a copy taken under the lock, so the dispatcher can walk it freely while more
        // commands are registered. It is in registration order and empty when none were accepted.
        return List.copyOf(COMMANDS.values());
    }

    /** @return whether any add-on is listening for changes; when not, a post is not even queued */
    public static boolean hasListeners() {
        // Lets a caller skip building an event's lambda at all. `post` makes the same check
        // itself.
        return !LISTENERS.isEmpty();
    }

    /** @return whether any add-on decides whether a start is allowed */
    public static boolean hasStartGates() {
        return !START_GATES.isEmpty();
    }

    /** @return whether any add-on decides whether a listed action is allowed */
    public static boolean hasActionGates() {
        return !ACTION_GATES.isEmpty();
    }

    /** @return whether any add-on can mute a player's receiver output */
    public static boolean hasMutes() {
        return !MUTES.isEmpty();
    }

    /** Asks the start gates: the first refusal stands, and a gate that throws is skipped. */
    public static Verdict start(StartRequest request) {
        // Each gate is asked in turn, and the first gate that refuses ends the loop, so later
        // gates are never asked for that request.
        for (Hook<StartGate> gate : START_GATES) {
            Verdict verdict = refusal(gate.addonId(), "start gate", () -> gate.hook().check(request));
            if (verdict != null) return verdict;
        }
        // Reached both when no gate refused and when there are no gates.
        return Verdict.allow();
    }

    /** Asks the action gates; the first refusal stands, and a gate that throws is skipped. */
    public static Verdict action(ActionRequest request) {
        for (Hook<ActionGate> gate : ACTION_GATES) {
            Verdict verdict = refusal(gate.addonId(), "action gate", () -> gate.hook().check(request));
            if (verdict != null) return verdict;
        }
        return Verdict.allow();
    }

    /**
     * Asks one gate, treating a throw as allowing.
     *
     * @return the gate's refusal, or {@code null} when it allows or throws
     */
    private static Verdict refusal(String addonId, String kind, Supplier<Verdict> ask) {
        try {
            Verdict verdict = ask.get();
            // A null verdict counts as allowing, just as an allowed one does, so only a non-null
            // refusal is passed back to stop the loop.
            return verdict != null && !verdict.allowed() ? verdict : null;
        } catch (Throwable t) {
            // Throwable is caught, Errors included, so one add-on's failure cannot abort the
            // check. The add-on id, the gate kind and the throwable's text go to Addons.warn, and
            // the gate counts as allowing.
            Addons.warn(addonId, kind, t.toString());
            return null;
        }
    }

    /** @return whether an add-on asks that this player's receiver output be silenced; a mute
     * that throws leaves the output playing */
    public static boolean muted(ReceiverKey receiver, UUID player) {
        for (Hook<ListenerMute> mute : MUTES) {
            try {
                // The first mute that answers true decides, and the remaining mutes are not asked.
                // A mute that throws is passed over and the next one is asked.
                if (mute.hook().muted(receiver, player)) return true;
            } catch (Throwable t) {
                Addons.warn(mute.addonId(), "listener mute", t.toString());
            }
        }
        return false;
    }

    /**
     * Drops the players whose receiver output the add-ons mute.
     *
     * @param receiver looked up only when there is something to drop
     */
    public static <P> void dropMuted(Supplier<ReceiverKey> receiver, Collection<P> players,
            Function<P, UUID> id) {
        // The early return skips the receiver lookup and the loop over players when no mute exists
        // or no player is present.
        if (MUTES.isEmpty() || players.isEmpty()) return;
        // The receiver key is looked up once and shared by every player's check.
        ReceiverKey key = receiver.get();
        // Muted players are removed in place, so `players` must be a modifiable collection.
        players.removeIf(player -> muted(key, id.apply(player)));
    }

    /**
     * Queues one change to go to every listener at the next drain. Once
     * {@link #MAX_PENDING_EVENTS} are waiting, new ones are dropped.
     *
     * @param kind what happened, named in the warning if the listener throws
     */
    public static void post(String kind, Consumer<ReceiverListener> call) {
        // With no listeners, nothing is queued and the counter is left alone. A listener
        // registered later never sees events posted before it.
        if (LISTENERS.isEmpty()) return;
        // The counter is raised first and then checked, so concurrent posters each claim a slot
        // atomically, and an overflowing claim is handed back. For example, with 65536 waiting,
        // the next post makes 65537, which is over the cap, so the count drops back to 65536 and
        // the event is discarded.
        if (PENDING.incrementAndGet() > MAX_PENDING_EVENTS) {
            PENDING.decrementAndGet();
            return;
        }
        // The delivery runs at the next `drain`, on the draining thread rather than the poster's.
        // `call` is shared by all listeners of this event.
        later(() -> {
            // The count is lowered before any listener runs, so the slot is freed even if a
            // listener throws.
            PENDING.decrementAndGet();
            for (Hook<ReceiverListener> listener : LISTENERS) {
                // Each listener's call is guarded on its own, so one that throws does not keep the
                // event from the listeners after it.
                try {
                    call.accept(listener.hook());
                } catch (Throwable t) {
                    Addons.warn(listener.addonId(), "receiver " + kind, t.toString());
                }
            }
        });
    }

    /**
     * Queues a piece of work to run at the next drain.
     */
    public static void later(Runnable task) {
        // Work queued directly here is not counted in PENDING, so only `post` is held to the cap.
        EVENTS.add(task);
    }

    /**
     * Runs the queued work, at most {@link #MAX_PENDING_EVENTS} tasks per call so a backlog
     * cannot hang the caller; a task that throws is logged and skipped.
     */
    public static void drain() {
        // The limit bounds one call only. Tasks queued while draining, for example by a task that
        // calls `later`, may run in this same call until the limit is used up, and the rest wait
        // for the next call.
        int limit = MAX_PENDING_EVENTS;
        Runnable task;
        // The limit is tested before `poll`, so when it runs out no task is taken off the queue
        // and then left unrun.
        while (limit-- > 0 && (task = EVENTS.poll()) != null) {
            try {
                task.run();
            } catch (Throwable t) {
                // Each task is guarded on its own, so one failure is logged and the loop goes on
                // to the next task.
                LOGGER.warn("A receiver event failed: {}", t.toString());
            }
        }
    }

    /**
     * Drops the queued work and resets the pending count.
     */
    public static void forgetEvents() {
        // The queue is cleared and the count reset together, so after this call the count again
        // matches an empty queue.
        EVENTS.clear();
        PENDING.set(0);
    }
}
