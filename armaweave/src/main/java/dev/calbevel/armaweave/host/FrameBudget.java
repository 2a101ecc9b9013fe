/*
 * Meters the bytes uploaded per frame. The host calls begin at the start of each frame and asks
 * upload before each upload, which charges the bytes when it allows them. A frame's first upload
 * always passes, whatever its size; after that, an upload passes only if the running total stays
 * within the cap. now just reads the injected clock and plays no part in the byte accounting.
 */
package dev.calbevel.armaweave.host;

import java.util.function.LongSupplier;

/**
 * The upload bytes a hosted surface may spend per frame. The first upload of a frame always runs,
 * whatever it costs; later ones run only while they fit under the cap.
 */
public final class FrameBudget {

	/** The default upload cap, in bytes (256 KiB). */
	public static final long UPLOAD_BYTES = 256 * 1024;

	private final LongSupplier clock;
	/**
	 * Changed by uploadBytes at any time; upload reads it on every call, so a change takes effect
	 * mid-frame.
	 */
	private long limit = UPLOAD_BYTES;
	private long uploaded;
	/**
	 * Tells no upload yet apart from uploads totalling zero bytes; the first-upload exemption and
	 * uploadSpent depend on it.
	 */
	private boolean anyUpload;

	public FrameBudget(LongSupplier nanos) { this.clock = nanos; }

	/** Sets the upload cap, in bytes a frame may spend. A non-positive cap admits nothing but each frame's first upload. */
	public void uploadBytes(long bytes) { this.limit = bytes; }

	/** Opens a frame: nothing uploaded yet. */
	public void begin() { uploaded = 0; anyUpload = false; }

	/** The host's clock. */
	public long now() { return clock.getAsLong(); }

	/** Charges an upload against the frame's budget, reporting whether it may run. */
	public boolean upload(long bytes) {
		// Example: with the 262144 default, a first upload of 300000 passes and the total becomes
		// 300000; a following 1-byte upload is refused. A refused upload charges nothing.
		if (anyUpload && uploaded + bytes > limit) return false;
		uploaded += bytes;
		anyUpload = true;
		return true;
	}

	/** Whatever is left of the upload cap, never below zero. */
	public long uploadLeft() { return Math.max(0, limit - uploaded); }

	/** Whether uploading this frame has stopped: something has uploaded and the cap is reached. */
	public boolean uploadSpent() { return anyUpload && uploaded >= limit; }

	/** The bytes charged to this frame. */
	public long uploadedBytes() { return uploaded; }
}
