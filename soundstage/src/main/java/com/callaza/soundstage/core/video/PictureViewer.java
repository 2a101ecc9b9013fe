/*
 * Tracks what was sent toward a picture's viewers at two levels: one backlog shared by all
 * receivers, and a link for each receiver. Every send is recorded in both. maySend first applies a
 * shared backlog check to kept frames. It then defers to the link, passing the backlog's waiting
 * bytes and the larger of the two rates.
 */
package com.callaza.soundstage.core.video;

import java.util.random.RandomGenerator;

/**
 * What is sent toward the viewers of a picture: the backlog shared by all of them, and the link to each receiver.
 */
public final class PictureViewer<K> {
	/**
	 * The backlog of everything sent.
	 */
	private final ViewerBacklog backlog = new ViewerBacklog();
	/**
	 * The link to each receiver.
	 */
	private final ViewerLink<K> link = new ViewerLink<>();
	/**
	 * How much backlog, as time at the current rate, holds back a kept frame.
	 */
	static final long KEPT_BACKLOG_NANOS = 1_000_000_000L;

	/**
	 * Records that {@code bytes} were sent to {@code receiver} now.
	 *
	 * @param receiver the receiver sent to
	 * @param bytes the bytes sent
	 * @param nowNanos now
	 */
	public void sent(K receiver, long bytes, long nowNanos) {
		backlog.sent(bytes, nowNanos);
		link.sent(receiver, bytes, nowNanos);
	}

	/**
	 * Marks the backlog now.
	 *
	 * @param nowNanos now
	 * @param random what the marker is drawn from
	 * @return the marker
	 */
	public long mark(long nowNanos, RandomGenerator random) {
		return backlog.mark(nowNanos, random);
	}

	/**
	 * Records that a marker came back.
	 *
	 * @param marker the marker from {@link #mark}
	 */
	public void echoed(long marker) {
		backlog.echoed(marker);
	}

	/**
	 * The backlog waiting.
	 *
	 * @return bytes
	 */
	public long waiting() {
		return backlog.waiting();
	}

	/**
	 * The links to the receivers.
	 *
	 * @return the links
	 */
	public ViewerLink<K> link() {
		return link;
	}

	/**
	 * Answers whether a frame may be sent to {@code receiver} now. A kept frame is held back while the backlog is {@link #KEPT_BACKLOG_NANOS} or more at the current rate; otherwise
	 * the link decides.
	 *
	 * @param receiver the receiver
	 * @param receiverBytesPerSecond the receiver's rate
	 * @param nowNanos now
	 * @param kept whether the frame is for a kept viewer
	 * @return {@code true} if it may be sent
	 */
	public boolean maySend(K receiver, long receiverBytesPerSecond, long nowNanos, boolean kept) {
		// Using the larger rate means a slow overall measure cannot understate a receiver that
		// reports a faster rate.
		long rate = Math.max(backlog.bytesPerSecond(), receiverBytesPerSecond);
		long waiting = backlog.waiting();
		// At one second the threshold is simply the rate in bytes. Example: at 500000 bytes a
		// second, a kept frame is held back once 500000 bytes are waiting.
		if (kept && waiting >= rate * KEPT_BACKLOG_NANOS / 1_000_000_000L) {
			return false;
		}
		return link.maySend(receiver, waiting, rate, nowNanos);
	}
}
