/*
 * Describes what a picture player accepts: a set of codecs, a bitrate ceiling, and a test of
 * whether a given codec plays smoothly at a given size and rate. Instances never change.
 * narrowedTo and withMaxBits each build a new room that keeps the other fields, so a room can be
 * trimmed step by step without touching the first one.
 */
package com.callaza.soundstage.core.video;

import java.util.EnumSet;
import java.util.Set;

/**
 * What a picture player can take:
 *
 * <ul>
 *   <li>{@link #passable} lists the codecs it can play.
 * <li>{@link #maxBitsPerSecond} is its bitrate ceiling in bits a second.
 * <li>{@link #smooth} answers whether a codec at a coded width, coded height and frame rate plays smoothly; {@code null} becomes {@link Smooth#ANY}.
 * </ul>
 */
public record PictureRoom(Set<VideoCodec> passable, long maxBitsPerSecond, Smooth smooth) {
	/**
	 * Plays only H.264.
	 */
	public static final PictureRoom H264_ONLY = new PictureRoom(Set.of(VideoCodec.H264), 0L);

	public PictureRoom {
		// EnumSet.copyOf throws on an empty collection, so the empty case is handled on its own.
		// Otherwise the set is copied into codec order and made unmodifiable, so later changes to
		// the caller's set do not reach the room.
		passable = passable.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(passable));
		smooth = smooth == null ? Smooth.ANY : smooth;
	}

	/**
	 * A room that plays every codec it passes smoothly at any size and rate.
	 *
	 * @param passable the codecs it can play
	 * @param maxBitsPerSecond its bitrate ceiling
	 */
	public PictureRoom(Set<VideoCodec> passable, long maxBitsPerSecond) {
		this(passable, maxBitsPerSecond, Smooth.ANY);
	}

	/**
	 * This room, left with only those of its codecs that are also in {@code codecs}.
	 *
	 * @param codecs the codecs to keep
	 * @return a room passing only codecs in both sets
	 */
	public PictureRoom narrowedTo(Set<VideoCodec> codecs) {
		// This uses the same empty guard as the constructor. The mutable EnumSet is then
		// intersected in place and copied again by the constructor.
		var next = passable.isEmpty() ? EnumSet.noneOf(VideoCodec.class) : EnumSet.copyOf(passable);
		next.retainAll(codecs);
		return new PictureRoom(next, maxBitsPerSecond, smooth);
	}

	/**
	 * This room with its ceiling set to {@code bits}.
	 *
	 * @param bits the ceiling to set
	 * @return this room, bound to {@code bits}
	 */
	public PictureRoom withMaxBits(long bits) {
		return new PictureRoom(passable, bits, smooth);
	}

	@FunctionalInterface
	public interface Smooth {
		/**
		 * Plays everything smoothly.
		 */
		Smooth ANY = (codec, width, height, fps) -> true;

		/**
		 * Answers whether {@code codec} plays smoothly at this size and rate.
		 *
		 * @param codec the codec about to be played
		 * @param width the coded width
		 * @param height the coded height
		 * @param fps the frame rate
		 * @return {@code true} if it plays smoothly
		 */
		boolean plays(VideoCodec codec, int width, int height, double fps);
	}
}
