/*
 * Carries one encoded access unit as an immutable value built through Builder, with toBuilder for
 * changed copies. Times are nanosecond longs and key marks a key access unit. encodeNanos defaults
 * to -1 for untimed producers, while times and trims default to 0.
 */
package dev.calbevel.armaweave.media;

import java.util.Objects;

/**
 * One compressed audio or video access unit, with presentation time and duration in nanoseconds.
 *
 * <p>{@link #discardEndNanos} and {@link #discardStartNanos} are the trims at the end and start of the unit.
 * {@link #encodeNanos} is the time spent encoding this access unit; -1 when the producer doesn't time its work.</p>
 */
public final class EncodedChunk {
    /**
     * Held as passed to the builder and returned as is by data(), with no copy, so writes to the
     * array after build show up in this chunk.
     */
    private final byte[] data;
    private final long ptsNanos;
    private final long durationNanos;
    private final boolean key;
    private final long discardEndNanos;
    private final long discardStartNanos;
    private final long encodeNanos;

    /**
     * encodeNanos precedes discardStartNanos in this parameter list, unlike the field order; build
     * passes them in this order, so the two must be changed together.
     */
    private EncodedChunk(byte[] data, long ptsNanos, long durationNanos, boolean key, long discardEndNanos,
            long encodeNanos, long discardStartNanos) {
        this.data = data;
        this.ptsNanos = ptsNanos;
        this.durationNanos = durationNanos;
        this.key = key;
        this.discardEndNanos = discardEndNanos;
        this.discardStartNanos = discardStartNanos;
        this.encodeNanos = encodeNanos;
    }

    public static EncodedChunk.Builder builder() {
        return new Builder();
    }

    /**
     * Copies all seven fields, sharing the same data array.
     */
    public Builder toBuilder() {
        Builder b = new Builder();
        b.data = this.data;
        b.ptsNanos = this.ptsNanos;
        b.durationNanos = this.durationNanos;
        b.key = this.key;
        b.discardEndNanos = this.discardEndNanos;
        b.discardStartNanos = this.discardStartNanos;
        b.encodeNanos = this.encodeNanos;
        return b;
    }

    public byte[] data() {
        return this.data;
    }

    public long ptsNanos() {
        return this.ptsNanos;
    }

    public long durationNanos() {
        return this.durationNanos;
    }

    public boolean key() {
        return this.key;
    }

    public long discardEndNanos() {
        return this.discardEndNanos;
    }

    public long discardStartNanos() {
        return this.discardStartNanos;
    }

    public long encodeNanos() {
        return this.encodeNanos;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EncodedChunk x && (Objects.equals(data, x.data) && ptsNanos == x.ptsNanos
                && durationNanos == x.durationNanos && key == x.key && discardEndNanos == x.discardEndNanos
                && discardStartNanos == x.discardStartNanos && encodeNanos == x.encodeNanos);
    }

    @Override
    public int hashCode() {
        int h = 1;

        h = 31 * h + Objects.hashCode(data);
        h = 31 * h + Long.hashCode(ptsNanos);
        h = 31 * h + Long.hashCode(durationNanos);
        h = 31 * h + Boolean.hashCode(key);
        h = 31 * h + Long.hashCode(discardEndNanos);
        h = 31 * h + Long.hashCode(discardStartNanos);
        h = 31 * h + Long.hashCode(encodeNanos);

        return h;
    }

    @Override
    public String toString() {
        return "EncodedChunk[" +
                "data=" + data +
                ", " + "ptsNanos=" + ptsNanos +
                ", " + "durationNanos=" + durationNanos +
                ", " + "key=" + key +
                ", " + "discardEndNanos=" + discardEndNanos +
                ", " + "encodeNanos=" + encodeNanos + "]";
    }

    public static final class Builder {
        private byte[] data = null;
        private long ptsNanos = 0L;
        private long durationNanos = 0L;
        private boolean key = false;
        private long discardEndNanos = 0L;
        private long discardStartNanos = 0L;
        /**
         * -1 marks an untimed producer; with the other defaults at 0, false and null, an untouched
         * builder yields a non-key chunk with no data at time 0.
         */
        private long encodeNanos = -1L;

        private Builder() {
        }

        public EncodedChunk.Builder data(byte[] v) {
            this.data = v;
            return this;
        }

        public EncodedChunk.Builder ptsNanos(long v) {
            this.ptsNanos = v;
            return this;
        }

        public EncodedChunk.Builder durationNanos(long v) {
            this.durationNanos = v;
            return this;
        }

        public EncodedChunk.Builder key(boolean v) {
            this.key = v;
            return this;
        }

        public EncodedChunk.Builder discardEndNanos(long v) {
            this.discardEndNanos = v;
            return this;
        }

        public EncodedChunk.Builder discardStartNanos(long v) {
            this.discardStartNanos = v;
            return this;
        }

        public EncodedChunk.Builder encodeNanos(long v) {
            this.encodeNanos = v;
            return this;
        }

        /**
         * No validation happens: null data, negative times or trims longer than the unit are all
         * accepted.
         */
        public EncodedChunk build() {
            return new EncodedChunk(data, ptsNanos, durationNanos, key, discardEndNanos, encodeNanos, discardStartNanos);
        }
    }
}
