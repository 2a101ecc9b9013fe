/*
 * Holds one picture decoder's memory on a share of the budget. It tracks the largest H.264 needs
 * declared in the run together with the bytes of the slot buffers. Every call to `share.hold`
 * passes the whole amount wanted, sized by `need` while a reservation stands and by the slots
 * alone otherwise. `release` and `close` give up the reservation, and `newRun` forgets the
 * declared needs.
 */
package com.callaza.soundstage.core.video;

/// The memory ledger under a picture decoder: holds, on a share of the [VideoMemoryBudget], the
///  decoding need of the largest pictures declared in the run together with the slot buffers
///  kept beside the decoder.
public final class PictureMemory
{
	/// The default ceiling on the coded pixels a declaration may carry.
	public static final long MAX_CODED_PIXELS = 4_456_448L;
	public static final long NATIVE_MAX_CODED_PIXELS = 9_437_184L;
	private final VideoMemoryBudget.Share share;
	/**
	 * The picture count passed to `decodingBytes` when sizing a reservation.
	 */
	private final int pictures;
	private H264Headers.Needs largest = H264Headers.Needs.NONE;
	private boolean reserved; // whether the run's need is priced into the hold
	private long slotBytes;

	/// How many times the hold was given up (release and close).
	private long releases;

	/// The most coded pixels a declaration may carry.
	private long maxPixels = MAX_CODED_PIXELS;
	public static final int EXTRA_PICTURES = 16;

	public PictureMemory(VideoMemoryBudget budget, int pictures)
	{
		share = budget.share();
		this.pictures = pictures;
	}

	/// Raise the run's largest declared needs to cover `declared` and try to hold the memory they
	///  take: fails when the pictures are over [#maxPixels], need more than 32 references, or the
	///  share refuses.
	public boolean reserve(H264Headers.Needs declared)
	{
		// `largest` only grows within a run, and it is kept even when the reservation below fails.
		H264Headers.Needs wanted = largest.atLeast(declared);
		largest = wanted;
		// The share is asked only when both bounds pass. A declaration over them leaves the
		// previous hold as it was but marks the run unreserved.
		reserved = wanted.pixels() <= maxPixels && wanted.references() <= 32
				&& share.hold(need(wanted, slotBytes));
		return reserved;
	}

	/// Set the coded-pixel ceiling for later reservations (at least 1).
	public void maxPixels(long pixels)
	{
		// Clamped so that zero or a negative value becomes 1.
		maxPixels = Math.max(1, pixels);
	}

	public long maxPixels()
	{
		return maxPixels;
	}

	/// The needs the hold covers, or NONE when the last reservation failed or was released.
	public H264Headers.Needs limit()
	{
		return reserved ? largest : H264Headers.Needs.NONE;
	}

	/// A new run begins: forget the largest declared needs; the hold stands until the next
	///  reservation.
	public void newRun()
	{
		largest = H264Headers.Needs.NONE;
	}

	/// Grow the slot buffers by `growth` bytes if the share holds them; false leaves the slots
	///  as they were.
	public boolean slotGrew(long growth)
	{
		long slots = slotBytes + growth;
		// When the share refuses, `slotBytes` keeps its old value.
		if (!share.hold(reserved ? need(largest, slots) : slots)) return false;
		slotBytes = slots;
		return true;
	}

	public void slotDropped(long bytes)
	{
		slotBytes -= bytes;
		// The new total is asked for without checking the result, since shrinking should not need
		// new room.
		share.hold(reserved ? need(largest, slotBytes) : slotBytes);
	}

	/// The decoder was released: drop its reservation and the freed slots, holding only the
	///  slots that remain.
	public void release(long freedSlotBytes)
	{
		slotBytes -= freedSlotBytes;
		reserved = false;
		releases++;
		// Holds only the remaining slots, with nothing priced in for decoding.
		share.hold(slotBytes);
	}

	public void close()
	{
		share.release();
		slotBytes = 0;
		reserved = false;
		releases++;
	}

	/// How many times the hold was given up.
	public long releases()
	{
		return releases;
	}

	public long held()
	{
		return share.held();
	}

	/// What a reservation holds: the decoding need of the pictures, or the slots plus the
	/// decoder's own bytes, whichever is larger.
	private long need(H264Headers.Needs needs, long slots)
	{
		// Whichever is larger of the full decoding need and the slots plus the decoder's own
		// bytes.
		return Math.max(
				VideoMemoryBudget.decodingBytes(needs.pixels(), pictures, needs.references()),
				slots + VideoMemoryBudget.decoderBytes(needs.pixels(), needs.references()));
	}
}
