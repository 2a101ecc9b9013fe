/*
 * Implements an addon's receiver Selection as a predicate that is tested again each time it is
 * used, never as a stored set. Each where call wraps the rule in a new selection, so the original
 * is left as it was. receivers() walks the directory's loaded handles on the server thread and
 * keeps the ones that match. Every control runs over that fresh list through each, which calls the
 * matching Receiver method and returns how many receivers matched.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.addon.Addons;
import com.callaza.soundstage.api.receiver.Broadcast;
import com.callaza.soundstage.api.receiver.Receiver;
import com.callaza.soundstage.api.receiver.ReceiverKey;
import com.callaza.soundstage.api.receiver.Selection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A {@link Selection}: a rule evaluated against the directory's loaded receivers rather than a frozen set, narrowed by
 * {@link #where} and applied by each control through the receivers' own handles.
 *
 * <p>{@link #broadcast} hands the whole selection to {@link ReceiverBroadcasts#start}.
 */
final class ReceiverSelection implements Selection {

    //* The addon this selection's filters belong to, for the faults they report.
    private final String addonId;
    //* The rule, grown by conjunction with every filter the caller added.
    private final Predicate<Receiver> rule;

    ReceiverSelection(String addonId, Predicate<Receiver> rule) {
        this.addonId = addonId;
        this.rule = rule;
    }

    //* The rule itself, evaluated against a receiver.
    boolean matches(Receiver receiver) {
        return rule.test(receiver);
    }

    //* The receivers matching now: a live directory walk filtered by the rule.
    @Override
    public List<Receiver> receivers() {
        ReceiverDirectory.onServerThread();
        List<Receiver> out = new ArrayList<>();
        // Only loaded handles are tested, so a receiver in an unloaded chunk is never part of the
        // result, whatever the rule says.
        for (ReceiverHandle handle : ReceiverDirectory.loaded())
            if (rule.test(handle))
                out.add(handle);

        return out;
    }

    @Override
    public boolean contains(ReceiverKey key) {
        // Walks the whole directory again on every call, testing the rule against each loaded
        // receiver before comparing keys.
        for (Receiver member : receivers())
            if (member.key().equals(key))
                return true;

        return false;
    }

    //* Narrows the selection by a filter; a null filter leaves it unchanged, and a filter's faults are reported, not thrown.
    @Override
    public Selection where(Predicate<Receiver> filter) {
        // Rule.and short-circuits, so the new filter runs only on receivers that already passed
        // the earlier filters.
        return filter == null ? this : new ReceiverSelection(addonId, rule.and(receiver -> passes(filter, receiver)));
    }

    //* Reports a filter's throw as an addon warning and treats the receiver as not matching.
    private boolean passes(Predicate<Receiver> filter, Receiver receiver) {
        try {
            return filter.test(receiver);
        } catch (Throwable thrown) {
            Addons.warn(addonId, "receiver filter", thrown.toString());
            return false;
        }
    }

    //* Applies one control to every matching receiver, returning how many there were.
    private int each(Consumer<Receiver> control) {
        // The matches are collected before any control runs, so changes a control makes do not
        // affect which receivers are visited.
        List<Receiver> touched = receivers();
        for (Receiver receiver : touched)
            control.accept(receiver);
        // The count is of receivers that matched, not of those actually changed; a matching
        // receiver with nothing to stop still counts.
        return touched.size();
    }

    @Override
    public int stop(String reason) {
        return each(receiver -> receiver.stop(reason));
    }

    @Override
    public int pause(String reason) {
        return each(receiver -> receiver.pause(reason));
    }

    @Override
    public int resume() {
        return each(Receiver::resume);
    }

    @Override
    public int skip(String reason) {
        return each(receiver -> receiver.skip(reason));
    }

    @Override
    public int clearQueue(String reason) {
        return each(receiver -> receiver.clearQueue(reason));
    }

    //* Starts a broadcast of the link to this selection.
    @Override
    public Broadcast broadcast(String link) {
        ReceiverDirectory.onServerThread();
        // The selection itself is passed along rather than its current receivers, so the broadcast
        // holds on to the rule.
        return ReceiverBroadcasts.start(this, link);
    }

}
