/*
 * Holds one encoded access unit and its 90 kHz stamps, where 90,000 ticks is one second; the
 * four-argument constructor assumes H.264.
 */
package com.callaza.soundstage.core.video;

/**
 * One encoded access unit in Annex B form, with its presentation and decode stamps on
 * the 90 kHz clock.
 *
 * @param codec the compression standard the bytes are in
 */
public record VideoAccessUnit(long pts90k, long dts90k, boolean keyframe, byte[] annexB, VideoCodec codec) {

    /** An H.264 access unit. */
    public VideoAccessUnit(long pts90k, long dts90k, boolean keyframe, byte[] annexB) {
        this(pts90k, dts90k, keyframe, annexB, VideoCodec.H264);
    }
}
