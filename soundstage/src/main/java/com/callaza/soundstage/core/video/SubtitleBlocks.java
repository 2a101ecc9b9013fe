/*
 * A subtitle source that is indexed as it is read. count and complete tell how far the block index
 * reaches, and indexedNanos tells the time it covers. The per-index getters give each block's
 * timing and bytes. seek and playing let the player steer the source, and heldBytes and tableBytes
 * measure what it keeps in memory.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.container.MediaTrack;

import java.io.IOException;
import java.util.List;

/**
 * A subtitle track read block by block: each index names one block, with its start, duration and bytes.
 */
public interface SubtitleBlocks extends AutoCloseable {

    /** Moves the source to {@code position}. */
    void seek(long position) throws IOException;

    /** The first block index to play from. */
    int first();

    /** The subtitle track being read. */
    MediaTrack track();

    /** The subtitle tracks available. */
    List<MediaTrack> tracks();

    /** How many blocks are known so far. */
    int count();

    /** Whether every block has been indexed. */
    boolean complete();

    /** A block's start in nanoseconds; may be negative. */
    long startNanos(int index);

    /** How long a block stays on screen, in nanoseconds. */
    long durationNanos(int index);

    /** The end of the track in nanoseconds. */
    long endNanos();

    /** A block's bytes, up to {@code length}. */
    byte[] sample(int index, int length) throws IOException;

    /** The timestamp through which the source is indexed. */
    long indexedNanos();

    /** Reports the player's position. */
    void playing(long position, long frames);

    /** Bytes the source holds right now. */
    long heldBytes();

    /** Bytes the index table takes. */
    long tableBytes();

    /**
     * Narrows AutoCloseable.close so that it throws no checked exception, so try-with-resources
     * needs no catch for it.
     */
    @Override
    void close();
}
