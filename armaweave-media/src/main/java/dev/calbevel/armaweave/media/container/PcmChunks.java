/*
 * Cuts a run of PCM frames into samples of at most FRAMES frames, each placed at its byte offset
 * and time. For example, 5000 frames give 2048, 2048 and 904.
 */
package dev.calbevel.armaweave.media.container;

/** Uncompressed audio. PCM has no access units, so it is cut into samples
 *  of at most {@link #FRAMES} frames each. */
final class PcmChunks {
    static final int FRAMES = 2048;

    private PcmChunks() {}

    static void append(MediaTrack t, long offset, long frames,
            int bytesPerFrame, long firstFrame, long deltaPerFrame) {
        for (long done = 0; done < frames; done += FRAMES) {
            int n = (int) Math.min(FRAMES, frames - done);
            t.append(offset + done * bytesPerFrame, n * bytesPerFrame,
                    (firstFrame + done) * deltaPerFrame, 0, true, n * deltaPerFrame);
        }
    }
}
