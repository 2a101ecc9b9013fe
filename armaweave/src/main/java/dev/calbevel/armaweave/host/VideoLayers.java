/*
 * Tracks the video state of each element, keyed by the element object's identity, and paints those
 * elements. On each draw it rebinds the element's source to a stager from the current backend when
 * needed, pulls the frame for the current time and hands any new frame on. A new frame goes out as
 * planes, as a converted RGBA image, or by texture id. It tells the page when the size or presence
 * of a picture changes, then paints the placed picture clipped to the element box. contextLost()
 * drops every stager binding so the next draw rebinds, and texture()/textureSize() resolve
 * TEXTURE_PREFIX ids back to the shown frame.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.gpu.StagedFrame;
import dev.calbevel.armaweave.image.DecodedImage;

import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The per-element video state of a surface: which frame each video element shows and how it is drawn.
 */
final class VideoLayers {
	/**
	 * Shared by all instances, so every layer gets a distinct key across the process.
	 */
	private static final AtomicLong VIDEO_KEYS = new AtomicLong();

	/** The prefix that marks the image id of a texture-mode video. */
	static final String TEXTURE_PREFIX = "mc:video/";

	/** Per-element state. */
	private static final class VideoLayer {
		/** The identity the backend keys planes and images by. */
		final String key = "video:" + VIDEO_KEYS.incrementAndGet();
		/** The last frame dispatched; a new frame is detected by reference. */
		VideoFrame last;
		/** A frame has been shown. */
		boolean has;
		/** The shown frame is a {@link VideoFrame.Format#TEXTURE} frame, drawn under the {@link #TEXTURE_PREFIX} id. */
		boolean textured;
		/**
		 * CPU conversion buffers, reused while the turned frame size stays the same.
		 */
		int[] argb;
		ByteBuffer rgba;
		DecodedImage image;
		/** The shown picture's displayed size, after rotation. */
		int drawW;
		int drawH;
		/** What videoChanged last told the page (-1 = never). */
		int toldW = -1;
		int toldH = -1;
		boolean toldShown;
		/**
		 * The source the current stager was handed to; compared by reference against the slot's
		 * source on each draw.
		 */
		VideoSource source;
		/** The stager handed to the source; null once withdrawn. */
		VideoStager stager;
		/** The backend that issued the stager. */
		RasterBackend stagedFor;
	}

	/**
	 * Compared by reference, so two elements that are equal but distinct objects still get
	 * separate layers.
	 */
	private final Map<Object, VideoLayer> videoLayers = new IdentityHashMap<>();

	/** Draws one video element; returns whether its source is playing. */
	boolean draw(Frame.Video v, long now, Compositor.Slots slots, RasterBackend drawing,
				 OpCanvas canvas, float scale) {
		VideoSource src = slots.video(v.element());
		VideoLayer l = videoLayers.get(v.element());
		if (src == null) {
			if (l == null) {
				return false;
			}
			// The source is gone: withdraw the stager, free the image and tell the page.
			l.source.stager(null);
			// && binds tighter than ||: the key's image is freed when a CPU or GPU picture was
			// shown or a stager was issued; a texture-mode picture with no stager is drawn by id
			// and has nothing stored under the key.
			if (l.has && !l.textured || l.stager != null) {
				drawing.freeImage(l.key);
			}
			videoLayers.remove(v.element());
			slots.videoChanged(v.element(), 0, 0, false);
			return false;
		}
		if (l == null) {
			videoLayers.put(v.element(), l = new VideoLayer());
		}
		// After contextLost() stagedFor is null, so the next draw always goes through here and
		// rebinds.
		if (src != l.source || drawing != l.stagedFor) {
			// A new source or a different backend: rebind through a fresh stager.
			stager(l, src, drawing);
		}
		boolean playing = src.playing();
		VideoFrame f = src.frameAt(now);
		// Frames are compared by reference, so a source that returns the same object again is not
		// uploaded twice.
		if (f != null && f != l.last) {
			show(l, f, drawing);
		}
		// Without a size from the source, fall back to the shown picture's size.
		int w = src.width();
		int h = src.height();
		// For example, a source that reports 0x0 while showing a 640x480 picture is reported as
		// 640x480; with no picture shown it is reported as 0x0.
		if (w <= 0 || h <= 0) {
			w = l.has ? l.drawW : 0;
			h = l.has ? l.drawH : 0;
		}
		// Tell the page only when the size or presence changes.
		boolean shown = l.has;
		// toldW starts at -1, so the first draw always reports, even when it reports 0x0 with
		// nothing shown.
		if (w != l.toldW || h != l.toldH || shown != l.toldShown) {
			l.toldW = w;
			l.toldH = h;
			l.toldShown = shown;
			slots.videoChanged(v.element(), w, h, shown);
		}
		if (!shown) {
			return playing;
		}
		// Fitting uses drawW/drawH, the displayed size after rotation, not the coded size.
		VideoPlacement p = VideoPlacement.of(v.fit(), v.position(), v.fontSize(),
				v.w(), v.h(), l.drawW, l.drawH);
		if (p.empty()) {
			return playing;
		}
		// The requested size is in device pixels, rounded up: a 100.3-wide placement at scale 2
		// asks for 201.
		ImageRef ref = ImageRef.of(l.textured ? TEXTURE_PREFIX + l.key : l.key,
				(int) Math.ceil(p.w() * scale), (int) Math.ceil(p.h() * scale));
		canvas.pushClip(v.x(), v.y(), v.w(), v.h());
		canvas.image(ref, v.x() + p.x(), v.y() + p.y(), p.w(), p.h(),
				p.u0(), p.v0(), p.u1(), p.v1(), v.radius());
		canvas.popClip();
		return playing;
	}

	/** Context-loss recovery: withdraws every stager and forgets CPU frames so they are shown again. */
	void contextLost() {
		for (VideoLayer l : videoLayers.values()) {
			if (l.source != null) {
				l.source.stager(null);
			}
			l.stager = null;
			l.stagedFor = null;
			VideoFrame.Format fmt = l.last == null ? null : l.last.format();
			// Only plane frames whose texture is not a StagedFrame are forgotten; TEXTURE, GPU and
			// staged frames keep last, so they are not shown again until the source returns a
			// different frame object.
			if (fmt != null && fmt != VideoFrame.Format.TEXTURE && fmt != VideoFrame.Format.GPU &&
					!(l.last.texture() instanceof StagedFrame)) {
				l.last = null;
			}
		}
	}

	/** Binds the source to a stager from the given backend, withdrawing the previous source's stager. */
	private static void stager(VideoLayer l, VideoSource src, RasterBackend drawing) {
		// The old source is withdrawn only when it differs from the new one; the same source
		// simply receives the new stager below.
		if (l.source != null && l.source != src) {
			l.source.stager(null);
		}
		l.source = src;
		l.stagedFor = drawing;
		// The stager is issued under the layer's key before the source gets it, so staged frames
		// and freeImage(l.key) refer to the same backend entry.
		l.stager = drawing.videoStager(l.key);
		src.stager(l.stager);
	}

	/** Shows a new frame: texture frames are drawn by id, plane-capable backends take the frame, others get it converted to RGBA. */
	private static void show(VideoLayer l, VideoFrame f, RasterBackend drawing) {
		// Recorded before any download, so a GPU frame whose download returns null is not retried
		// and the previous picture stays shown.
		l.last = f;
		// GPU frames are never textured; they are drawn under the plain key whether imported or
		// downloaded.
		l.textured = f.format() == VideoFrame.Format.TEXTURE;
		if (l.textured) {
			l.has = true;
			l.drawW = f.shownWidth();
			l.drawH = f.shownHeight();
			return;
		}
		if (f.format() == VideoFrame.Format.GPU &&
				(!drawing.videoPlanes() || !drawing.videoImports().contains(((GpuImage) f.texture()).kind()))) {
			// This backend can't import the image: read it back to the CPU.
			f = ((GpuImage) f.texture()).download();
			if (f == null) {
				return;
			}
		}
		l.has = true;
		// The conversion buffers follow the coded size turned by the rotation; the drawn size is the displayed size.
		int w = VideoConvert.turnedWidth(f);
		int h = VideoConvert.turnedHeight(f);
		// When quarter(...) is odd the shown sizes are swapped: a 1920x1080 picture draws as
		// 1080x1920.
		boolean quarter = VideoConvert.quarter(f.rotation()) % 2 == 1;
		l.drawW = quarter ? f.shownHeight() : f.shownWidth();
		l.drawH = quarter ? f.shownWidth() : f.shownHeight();
		// Plane-capable backends receive the frame itself, possibly the downloaded copy, under the
		// layer's key, and skip the CPU conversion.
		if (drawing.videoPlanes()) {
			drawing.video(l.key, f);
			return;
		}
		// Buffers are reallocated only when the turned size changes; 1280x720 needs 921,600 ints
		// and 3,686,400 bytes.
		if (l.image == null || l.image.width() != w || l.image.height() != h) {
			l.argb = new int[w * h];
			l.rgba = ByteBuffer.allocateDirect(w * h * 4);
			l.image = DecodedImage.of(l.key, w, h, l.rgba);
		}
		// Converts in two steps, frame to packed ARGB ints and then to RGBA bytes in the direct
		// buffer the DecodedImage wraps, before the backend takes the image.
		VideoConvert.toArgb(f, l.argb);
		VideoConvert.toRgba(l.argb, w * h, l.rgba);
		drawing.image(l.image);
	}

	/** The texture of the texture-mode video with the given image id, or null. */
	Object texture(String id) {
		for (VideoLayer l : videoLayers.values()) {
			// A linear scan of all layers; the id matches only the prefix followed by that layer's
			// key.
			if (l.textured && l.last != null && id.equals(TEXTURE_PREFIX + l.key)) {
				return l.last.texture();
			}
		}
		return null;
	}

	/** The displayed width and height of the texture-mode video with the given image id, or null. */
	int[] textureSize(String id) {
		for (VideoLayer l : videoLayers.values()) {
			if (l.textured && l.last != null && id.equals(TEXTURE_PREFIX + l.key)) {
				return new int[]{l.drawW, l.drawH};
			}
		}
		return null;
	}
}
