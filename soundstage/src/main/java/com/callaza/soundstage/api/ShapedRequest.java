package com.callaza.soundstage.api;

/**
 * The ceilings a stream should be opened with, as plain data.
 *
 * @param maxHeight maximum video height in pixels
 * @param audioTrack the selected audio track
 * @param maxChannels maximum audio channel count
 * @param baseline whether baseline playback is requested
 * @param videoKbps maximum video bitrate in kilobits/sec
 */
public record ShapedRequest(int maxHeight, int audioTrack, int maxChannels, boolean baseline, int videoKbps) {

}
