/*
 * Tracks which players view each receiver, keyed by K, as a full page or as a control panel,
 * whether each viewer can reach it now, and whether it is owed a send. open records the receiver
 * both in the player's deque for that scope and in the receiver's viewer map. close, forgetPlayer,
 * remove and eviction at the cap all go through drop, which clears one scope bit and removes the
 * viewer, and then the receiver, once nothing is left. Callers set reach with setReach or unseen,
 * send sections() to viewers that are owed, then call paid.
 */
package com.callaza.soundstage.core.view;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Who is looking at which receiver, under what scopes, and what is owed to each of them. {@code Viewer} is one
 * player's standing against one receiver; {@code ViewerTable} is the receiver → viewers index with per-player page and
 * panel ledgers, each capped and evicting the least recently opened.
 * <p>
 * No entities, no clock: reachability is fed in and obligations are read out.
 */
public final class ViewerTable<K> {
    /** Scope bits, ORed together, and the per-player caps. */
    public static final int PAGE = 1, PANEL = 1 << 1, MAX_PAGES = 4, MAX_PANELS = 8;

    /**
     * One player's standing against one receiver. Scopes say how it is open, reach whether it can be seen now, and
     * owed whether the current state still has to be sent; {@link #paid()} clears it.
     */
    public static final class Viewer {
        /**
         * A mask of PAGE and PANEL; it is zero only briefly inside drop, just before the viewer is
         * removed.
         */
        private int scopes;
        private boolean reach;
        /**
         * Set by open and by coming into reach; cleared by paid, by leaving reach and by unseen.
         */
        private boolean owed;

        /** {@link #PAGE}, {@link #PANEL}, or both. */
        public int scopes() {
            return scopes;
        }

        /** Whether this viewer can reach the receiver now. */
        public boolean reach() {
            return reach;
        }

        /** Whether this viewer is owed the current state. */
        public boolean owed() {
            return owed;
        }

        public void paid() {
            owed = false;
        }

        /** The sections this viewer is sent: a page gets all of them, a panel only the controls. */
        public int sections() {
            // A viewer open as both page and panel still gets ALL, because the page bit wins.
            return page() ? ReceiverView.ALL : ReceiverView.CONTROLS;
        }

        public boolean page() {
            return (scopes & PAGE) != 0;
        }
    }

    /**
     * Insertion order makes receivers() and viewers() iterate in first-open order. An entry exists
     * only while at least one of its viewers has a nonzero scope.
     */
    private final Map<K, Map<UUID, Viewer>> receivers = new LinkedHashMap<>();

    /**
     * Each player's open keys per scope, oldest first, so the front is what eviction drops.
     */
    private final Map<UUID, Deque<K>> pages = new HashMap<>();
    private final Map<UUID, Deque<K>> panels = new HashMap<>();

    /**
     * Opens this receiver as one of {@code player}'s screens of the given scope, evicting the least recently opened when
     * the player is at the cap. Reopening a receiver moves it to the most recent place. The viewer is marked owed.
     */
    public Viewer open(K key, UUID player, int scope) {
        // scope must be a single bit, PAGE or PANEL, because anything other than PAGE is booked in
        // the panel ledger.
        Map<UUID, Deque<K>> mine = scope == PAGE ? pages : panels;
        int cap = scope == PAGE ? MAX_PAGES : MAX_PANELS;
        Deque<K> held = mine.computeIfAbsent(player, p -> new ArrayDeque<>());
        // When remove returns true the call is a reopen, which never evicts because the size does
        // not grow. Example with MAX_PAGES 4: pages [a,b,c,d] plus e evicts a and gives [b,c,d,e];
        // reopening b from [a,b,c,d] gives [a,c,d,b].
        if (!held.remove(key) && held.size() >= cap) {
            // drop clears only this scope on the evicted receiver, so a panel on the same receiver
            // survives a page eviction.
            drop(held.pollFirst(), player, scope);
        }
        held.addLast(key);

        Viewer viewer = receivers.computeIfAbsent(key, k -> new LinkedHashMap<>()).computeIfAbsent(player, p -> new Viewer());
        viewer.scopes |= scope;
        // Reopening marks the viewer owed even when reach is unchanged, so it is sent the state
        // again.
        viewer.owed = true;
        return viewer;
    }

    /** Closes every receiver of the scope that {@code match} accepts. */
    public void close(UUID player, int scope, Predicate<K> match) {
        Map<UUID, Deque<K>> mine = scope == PAGE ? pages : panels;
        Deque<K> held = mine.get(player);
        if (held == null) {
            return;
        }
        // Removing through the iterator allows editing the deque while walking it; drop touches
        // only the viewer map, never this deque.
        for (Iterator<K> it = held.iterator(); it.hasNext(); ) {
            K key = it.next();
            if (match.test(key)) {
                it.remove();
                drop(key, player, scope);
            }
        }
        // Empty deques are removed, so players with nothing open have no ledger entries.
        if (held.isEmpty()) {
            mine.remove(player);
        }
    }

    /** Forgets everything a player has open. */
    public void forgetPlayer(UUID player) {
        // The deques are detached before dropping, and drop never reads the ledgers, so iterating
        // them stays consistent.
        Deque<K> held = pages.remove(player);
        if (held != null) {
            for (K key : held) {
                drop(key, player, PAGE);
            }
        }
        held = panels.remove(player);
        if (held != null) {
            for (K key : held) {
                drop(key, player, PANEL);
            }
        }
    }

    /** Closes this receiver for the player under every scope it is open with. */
    public void remove(K key, UUID player) {
        Map<UUID, Viewer> viewers = receivers.get(key);
        Viewer viewer = viewers == null ? null : viewers.get(player);
        if (viewer == null) {
            return;
        }
        // Going through close keeps ledger and viewer map in step. The second check reads the same
        // Viewer object, whose bits drop has just cleared, so it runs only while a panel is still
        // open.
        if (viewer.page()) {
            close(player, PAGE, key::equals);
        }
        if ((viewer.scopes & PANEL) != 0) {
            close(player, PANEL, key::equals);
        }
    }

    private void drop(K key, UUID player, int scope) {
        // Null keys are ignored, which also covers pollFirst on an empty deque.
        if (key == null) {
            return;
        }
        Map<UUID, Viewer> viewers = receivers.get(key);
        Viewer viewer = viewers == null ? null : viewers.get(player);
        if (viewer == null) {
            return;
        }
        viewer.scopes &= ~scope;
        if (viewer.scopes != 0) {
            return; // still open under the other scope.
        }
        viewers.remove(player);
        if (viewers.isEmpty()) {
            receivers.remove(key);
        }
    }

    /**
     * Sets reach and returns whether it changed. Entering reach makes the viewer owed; leaving clears it.
     */
    public static boolean setReach(Viewer viewer, boolean inReach) {
        if (viewer.reach == inReach) {
            return false;
        }
        viewer.reach = inReach;
        // owed follows reach, so a viewer coming back into reach is sent the state again, and one
        // that leaves owes nothing. The boolean result lets callers act only on transitions.
        viewer.owed = inReach;
        return true;
    }

    /** Marks the viewer out of reach with nothing owed. */
    public static void unseen(Viewer viewer) {
        // Unlike setReach this applies whether or not anything changes, and reports nothing.
        viewer.reach = false;
        viewer.owed = false;
    }

    public Map<UUID, Viewer> viewers(K key) {
        Map<UUID, Viewer> viewers = receivers.get(key);
        // The inner map is returned as it is, so it reflects later changes to the table, and
        // editing it edits the table; an unknown key gives an immutable empty map.
        return viewers == null ? Map.of() : viewers;
    }

    /** The receivers that have at least one viewer. */
    public Set<K> receivers() {
        // A live key view, so it follows opens and closes as they happen.
        return receivers.keySet();
    }

    /** Whether some viewer has the receiver open as a page and in reach. */
    public boolean pinned(K key) {
        for (Viewer viewer : viewers(key).values()) {
            // Only a page viewer that is also in reach counts; panels never pin.
            if (viewer.page() && viewer.reach) {
                return true;
            }
        }
        return false;
    }

    /** Whether no viewer has the receiver open as a page. */
    public boolean panelsOnly(K key) {
        // Also true for a key with no viewers at all.
        for (Viewer viewer : viewers(key).values()) {
            if (viewer.page()) {
                return false;
            }
        }
        return true;
    }

    /** Forgets all viewers and ledgers. */
    public void clear() {
        // Viewer objects already handed out keep their fields but are no longer tracked.
        receivers.clear();
        pages.clear();
        panels.clear();
    }
}
