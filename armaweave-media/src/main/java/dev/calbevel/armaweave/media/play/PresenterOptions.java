/*
 * Immutable presenter settings, made through a builder that checks each value as it is set.
 * Because `build` copies the builder's fields, later builder changes do not reach options already
 * built. Time limits accept 0 or more, with `NONE` (the largest long) meaning off. Both caps must
 * be at least 1.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.media.Fallback;

import java.util.Objects;

/// Options of a presenter: how late a picture may be, how far behind pictures are skipped,
/// what happens when the buffer is full, and how far pictures buffer ahead of the display.
public final class PresenterOptions
    {
    /// Unbounded: the corresponding limit is off.
    public static final long NONE = Long.MAX_VALUE;

    /**
     * Built from a fresh builder, so it carries exactly the builder's field defaults and is shared
     * by every `defaults()` call.
     */
    private static final PresenterOptions DEFAULTS = new Builder().build();

    private final long maxLatenessMillis;
    private final long skipBehindMillis;
    private final long maxPictureBytes;
    private final int maxPictures;
    private final Fallback fallback;

    /**
     * A snapshot: the builder can still be changed and built again without affecting this
     * instance.
     */
    private PresenterOptions(Builder builder)
        {
        maxLatenessMillis = builder.maxLatenessMillis;
        skipBehindMillis = builder.skipBehindMillis;
        maxPictureBytes = builder.maxPictureBytes;
        maxPictures = builder.maxPictures;
        fallback = builder.fallback;
        }

    /// The default options.
    public static PresenterOptions defaults()
        {
        return DEFAULTS;
        }

    /// A builder for the options.
    public static Builder builder()
        {
        return new Builder();
        }

    /// The milliseconds a picture may be late, [#NONE] for no limit.
    public long maxLatenessMillis()
        {
        return maxLatenessMillis;
        }

    /// The milliseconds behind the clock at which pictures are dropped, [#NONE] for never.
    public long skipBehindMillis()
        {
        return skipBehindMillis;
        }

    /// What happens when the picture buffer is full.
    public Fallback fallback()
        {
        return fallback;
        }

    /// The most pictures buffered ahead of the display.
    public int maxPictures()
        {
        return maxPictures;
        }

    /// The most pixel-buffer bytes buffered ahead of the display, [#NONE] for no byte bound.
    public long maxPictureBytes()
        {
        return maxPictureBytes;
        }

    /// Mutable [PresenterOptions] builder, starting from the defaults.
    public static final class Builder
        {
        /**
         * Both time limits start off and the byte cap starts unbounded, so by default only the
         * picture count bounds the buffer.
         */
        private long maxLatenessMillis = NONE;
        private long skipBehindMillis = NONE;
        private long maxPictureBytes = NONE;
        /**
         * Twenty-four pictures ahead of display unless changed.
         */
        private int maxPictures = 24;
        /**
         * By default a full buffer is treated as an error.
         */
        private Fallback fallback = Fallback.ERROR;

        private Builder()
            {
            }

        /// The milliseconds a picture may be late (see the `maxLatenessMillis` accessor).
        ///
        /// @param millis milliseconds late, not negative
        public Builder maxLatenessMillis(long millis)
            {
            // Zero is accepted and allows no lateness at all.
            this.maxLatenessMillis = checked(millis, "maxLatenessMillis");
            return this;
            }

        /// Skip pictures once they are this far behind the clock (see the `skipBehindMillis`
        /// accessor).
        ///
        /// @param millis milliseconds behind, not negative
        public Builder skipBehindMillis(long millis)
            {
            this.skipBehindMillis = checked(millis, "skipBehindMillis");
            return this;
            }

        /// The full-buffer fallback - see the `fallback` accessor. Must not be null.
        ///
        /// @param fallback the fallback
        public Builder fallback(Fallback fallback)
            {
            // Null is refused here, so a built instance always has a fallback.
            this.fallback = Objects.requireNonNull(fallback);
            return this;
            }

        /// The most pictures buffered ahead of the display - a count of at least 1.
        ///
        /// @param count the picture cap
        public Builder maxPictures(int count)
            {
            // Zero is refused, since the buffer must hold at least one picture.
            if (count < 1)
                {
                throw new IllegalArgumentException("maxPictures is at least 1");
                }
            this.maxPictures = count;
            return this;
            }

        /// The most pixel-buffer bytes buffered ahead of the display - a byte count of at
        /// least 1, or [#NONE] for no byte bound.
        ///
        /// @param bytes the byte cap
        public Builder maxPictureBytes(long bytes)
            {
            // `NONE` passes this check because it is Long.MAX_VALUE, so passing it restores the
            // unbounded default.
            if (bytes < 1)
                {
                throw new IllegalArgumentException("maxPictureBytes is at least 1");
                }
            this.maxPictureBytes = bytes;
            return this;
            }

        /// The [PresenterOptions].
        public PresenterOptions build()
            {
            return new PresenterOptions(this);
            }

        /**
         * Shared by both millisecond setters; `name` only shapes the exception message.
         */
        private static long checked(long millis, String name)
            {
            if (millis < 0)
                {
                throw new IllegalArgumentException(name + " is not negative");
                }
            return millis;
            }
        }
    }
