package dev.calbevel.armaweave.media.container;

/** One access unit out of a transport stream: its track, its bytes, and its times in 90 kHz ticks. */
public record TsUnit(MediaTrack track, byte[] data, long ptsUnits, long dtsUnits, long durationUnits, boolean key) {
}
