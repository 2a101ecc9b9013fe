/*
 * Answers whether one more picture subtitle may be decoded. decide first compares the count taken
 * against the ceiling and only then asks PicturePressure, passing along the time, the count, the
 * wish and the Room.
 */
package com.callaza.soundstage.core.video;

/**
 * Whether a picture subtitle may be decoded now: the countable ceiling
 * first, then the machine's headroom through {@link PicturePressure}.
 */
public final class PictureAdmission {

    /** How long after a load before the machine is judged. */
    public static final long SETTLE_NANOS = 3_000_000_000L;

    /**
     * decide itself only produces CEILING; every other kind comes from the answer of
     * PicturePressure.admit.
     */
    public enum Kind {
        /** No reason to hold this decode back. */
        ADMITTED,
        /** The countable ceiling is hit: decided before looking at the machine. */
        CEILING,
        SETTLING,
        COPY_BEHIND,
        CATCHING_UP,
        BUSY,
        NO_ROOM,
        RESTING
    }

    /** The outcome: admitted or the reason held back, and the CPU reading if there is one. */
    public record Answer(Kind kind, ProcessorLoad.Reading reading, int height) {

        /**
         * Leaves height at 0.
         */
        public Answer(Kind kind, ProcessorLoad.Reading reading) {
            this(kind, reading, 0);
        }

        public boolean admitted() { return kind == Kind.ADMITTED; }
    }

    /** What the pictures the player still holds are doing. */
    public interface Room {
        boolean copiesHeldBack();

        /** Whether every copy is held back. */
        default boolean everyCopyHeldBack() { return copiesHeldBack(); }
    }

    private final PicturePressure pressure;

    public PictureAdmission(PicturePressure pressure) {
        this.pressure = pressure;
    }

    public Answer decide(int taken, int ceiling, long nowNanos,
                         PicturePressure.Wish wish, Room room) {
        // A ceiling of zero or less means there is none, and the answer then carries no CPU
        // reading.
        if (ceiling > 0 && taken >= ceiling) {
            return new Answer(Kind.CEILING, null);
        }
        return pressure.admit(nowNanos, taken, wish, room);
    }
}
