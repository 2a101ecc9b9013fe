package dev.calbevel.armaweave.net;

/**
 * Where the host sees the HTTP cache it governs: its size, its budget, and clearing it.
 */
public interface CacheAccess {
    /** Sets the budget in bytes; entries beyond it are evicted. */
    void setMaxBytes(long bytes);

    /** The bytes held. */
    long sizeBytes();

    /** The number of entries. */
    int entries();

    /** Drops every entry. */
    void clear();

    /** Drops entries stored since {@code sinceMs}, returning how many. */
    int clearSince(long sinceMs);
}
