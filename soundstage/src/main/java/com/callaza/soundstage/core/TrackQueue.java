/*
 * A receiver's queue of tracks waiting to play. Each entry gets an id that stays its own while the
 * entry moves, so the panel can name it, and keeps the track's saved form for the block entity. Every
 * change bumps the revision, which QueueUndo compares to tell whether a saved copy may still go back.
 * The head may be a resume: the track that was interrupted, which plays first even when shuffling.
 * A looping queue puts finished tracks back for the next round, and shuffle picks only among the
 * tracks of the current round, so a looped track can't come round again before the others.
 */
package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/** The queue behind one receiver. All methods are synchronized on the queue. */
public final class TrackQueue {

    /** One queued track, with who added it and its saved form (empty when it can't be saved). */
    public record Entry(long id, AudioTrack track, @Nullable UUID addedBy, String encoded, int round) {
    }

    /** A copy of the queue that {@link #restore} puts back. */
    public record Saved(List<Entry> entries, boolean resumesFirst, int round, long revision) {
    }

    private final Function<AudioTrack, String> encoder;
    private final List<Entry> entries = new ArrayList<>();
    private long nextId = 1;
    private long revision;
    private boolean resumesFirst;
    private int round;

    public TrackQueue(Function<AudioTrack, String> encoder) {
        this.encoder = encoder;
    }

    public synchronized Entry add(AudioTrack track) {
        return add(track, null);
    }

    /** Queues {@code track} at the end. */
    public synchronized Entry add(AudioTrack track, @Nullable UUID addedBy) {
        Entry entry = entry(track, addedBy, round);
        entries.add(entry);
        revision++;
        return entry;
    }

    /** Queues {@code track} at the end for the next round of a looping queue. */
    public synchronized Entry addNextRound(AudioTrack track, @Nullable UUID addedBy) {
        Entry entry = entry(track, addedBy, round + 1);
        entries.add(entry);
        revision++;
        return entry;
    }

    public synchronized void resumeFirst(AudioTrack track) {
        resumeFirst(track, null);
    }

    /** Puts {@code track} at the head as the one to resume before anything else. */
    public synchronized void resumeFirst(AudioTrack track, @Nullable UUID addedBy) {
        entries.add(0, entry(track, addedBy, round));
        resumesFirst = true;
        revision++;
    }

    /** Whether the head is a track to resume. */
    public synchronized boolean resumesFirst() {
        return resumesFirst && !entries.isEmpty();
    }

    /** Takes the next entry: the resume first, else the head, or a random one of this round when shuffling. */
    public synchronized @Nullable Entry pollNext(boolean shuffle) {
        if (entries.isEmpty()) return null;
        int at = 0;
        if (shuffle && !resumesFirst) {
            int lowest = Integer.MAX_VALUE;
            for (Entry e : entries) lowest = Math.min(lowest, e.round());
            round = Math.max(round, lowest);
            List<Integer> candidates = new ArrayList<>();
            for (int i = 0; i < entries.size(); i++) if (entries.get(i).round() == lowest) candidates.add(i);
            at = candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
        }
        resumesFirst = false;
        revision++;
        Entry next = entries.remove(at);
        round = Math.max(round, next.round());
        return next;
    }

    /** Moves entry {@code id} to {@code index} (clamped); false when there is no such entry. */
    public synchronized boolean move(long id, int index) {
        int from = indexOf(id);
        if (from < 0) return false;
        Entry entry = entries.remove(from);
        if (from == 0) resumesFirst = false;
        entries.add(Math.max(resumesFirst ? 1 : 0, Math.min(index, entries.size())), entry);
        revision++;
        return true;
    }

    /** Removes entry {@code id}; false when there is no such entry. */
    public synchronized boolean remove(long id) {
        return take(id) != null;
    }

    /** Removes and answers entry {@code id}, or null when there is none. */
    public synchronized @Nullable Entry take(long id) {
        int at = indexOf(id);
        if (at < 0) return null;
        if (at == 0) resumesFirst = false;
        revision++;
        return entries.remove(at);
    }

    public synchronized void clear() {
        entries.clear();
        resumesFirst = false;
        revision++;
    }

    /** The entries in play order (a shuffled queue picks among them). */
    public synchronized List<Entry> snapshot() {
        return List.copyOf(entries);
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized boolean isEmpty() {
        return entries.isEmpty();
    }

    /** The count of changes so far. */
    public synchronized long revision() {
        return revision;
    }

    public synchronized Saved save() {
        return new Saved(List.copyOf(entries), resumesFirst, round, revision);
    }

    /** Puts a saved copy back; this is a change of its own. */
    public synchronized void restore(Saved saved) {
        entries.clear();
        entries.addAll(saved.entries());
        resumesFirst = saved.resumesFirst();
        round = saved.round();
        revision++;
    }

    private Entry entry(AudioTrack track, @Nullable UUID addedBy, int round) {
        String encoded;
        try {
            encoded = encoder == null ? null : encoder.apply(track);
        } catch (RuntimeException e) {
            encoded = null;
        }
        return new Entry(nextId++, track, addedBy, encoded == null ? "" : encoded, round);
    }

    private int indexOf(long id) {
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).id() == id) return i;
        return -1;
    }
}
