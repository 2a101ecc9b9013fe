/*
 * Pure static tests that a receiver's connection logic calls: silence against a three-second
 * limit, distance to a speaker block, and whether a sequence number belongs to an earlier
 * numbering.
 */
package com.callaza.soundstage.core;

/// Decisions about a receiver's connection to the server, kept apart from the sockets and the
/// server's calls so they can be tested.
public final class ReceiverContact {

    /// How long without anything arriving before a connection counts as gone.
    public static final long EXPIRE_NANOS = 3_000_000_000L;

    /// The length of one audio frame.
    public static final long FRAME_NANOS = 20_000_000L;

    private ReceiverContact() {}

    /// Whether nothing has arrived long enough to say the connection is gone.
    public static boolean silent(long lastHeardNanos, long nowNanos) {
        // Strictly greater, so exactly EXPIRE_NANOS after the last arrival the connection still
        // counts as alive.
        return nowNanos - lastHeardNanos > EXPIRE_NANOS;
    }

    /// Whether a position is strictly within `reach` of the centre of a speaker block.
    public static boolean inEarshot(double x, double y, double z, int speakerX, int speakerY, int speakerZ, double reach) {
        double dx = speakerX + 0.5 - x;
        double dy = speakerY + 0.5 - y;
        double dz = speakerZ + 0.5 - z;
        // Comparing squared distances avoids a square root. With reach 16 and a speaker at 0,0,0,
        // a listener at 0.5,0.5,16.5 is exactly 16 away and is out of earshot.
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    /// Whether `sequence` lies more than 150 behind `lowestHeld`, and so was numbered before a
    /// reset. A negative `lowestHeld` means nothing is held.
    public static boolean renumbered(long sequence, long lowestHeld) {
        // With lowestHeld 1000, sequence 849 counts as renumbered and 850 does not.
        return lowestHeld >= 0 && sequence < lowestHeld - 150;
    }
}
