/*
 * A source of decoded 16-bit PCM that a sound stream pulls from. A feed with nothing ready yet
 * returns zero samples; a drained one has nothing more to give. The player records underruns it
 * filled with silence, and releases the feed when the stream closes.
 */
package dev.calbevel.armalib.audio.pcm;

/**
 * Interleaved 16-bit PCM, pulled by a player.
 */
public interface PcmFeed {

    /** The shape of the samples. */
    PcmFormat format();

    /** Copies up to {@code max} interleaved samples into {@code into}; the count copied, 0 when none is ready. */
    int read(short[] into, int max);

    /** Whether the feed has ended and holds nothing more. */
    boolean isDrained();

    /** Notes that the player had to play silence because nothing was ready. */
    void recordUnderrun();

    /** Lets the feed go; nothing is read after this. */
    void release();
}
