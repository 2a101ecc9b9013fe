/*
 * Carries only a sequence number, matching Frame.seq.
 */
package dev.calbevel.armaweave.data;

public record FrameReleased(long seq) implements Data {}
