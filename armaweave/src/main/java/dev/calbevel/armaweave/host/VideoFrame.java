/*
 * Describes one video frame as an immutable value: either CPU planes with row strides, or an
 * opaque texture handle, together with colour, HDR, timing, rotation and display-size metadata.
 * Frames are made only through a Builder, from builder() or toBuilder(). The builder's build()
 * runs the private constructor, which copies every builder field and then checks them. Any bad
 * combination throws IllegalArgumentException, so every frame that exists passed those checks. For
 * GPU frames the held GpuImage's layout() decides the bit-depth check, and layout() gives callers
 * the same resolved format.
 */
package dev.calbevel.armaweave.host;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class VideoFrame {
	/**
	 * The pixel layout of a frame.
	 *
	 * <ul>
	 * <li>{@link #I420} &mdash; 8-bit planar Y/U/V.</li>
	 * <li>{@link #NV12} &mdash; 8-bit semi-planar Y/UV.</li>
	 * <li>{@link #RGBA} &mdash; packed 32-bit rows.</li>
	 * <li>{@link #TEXTURE} &mdash; an opaque texture handle in {@link #texture()}.</li>
	 * <li>{@link #I010} &mdash; planar Y/U/V at 9 to 16 bits.</li>
	 * <li>{@link #P010} &mdash; semi-planar Y/UV at 9 to 16 bits.</li>
	 * <li>{@link #GPU} &mdash; a device-held image; read {@link #layout()} for the real pixel layout.</li>
	 * </ul>
	 */
	public enum Format {
		/**
		 * TEXTURE and GPU are the opaque formats: the constructor demands a texture for them
		 * instead of planes and strides.
		 */
		I420, NV12, RGBA, TEXTURE,
		/**
		 * Only these two layouts accept a bit depth of 9 to 16; every other resolved layout must
		 * be exactly 8.
		 */
		I010, P010,
		/** GPU-held — read {@link #layout()} for the real pixel layout of the image in {@link #texture()}. */
		GPU
	}

	/**
	 * Carried as metadata only; the Builder starts at BT709.
	 */
	public enum ColorSpace {
		BT601, BT709, BT2020, SRGB
	}

	public enum Range {
		LIMITED, FULL
	}

	/**
	 * Must be non-null when a frame is built; the Builder starts at SDR.
	 */
	public enum Transfer {
		SDR, PQ, HLG
	}

	/**
	 * What {@link #hdr()} carries: mastering-display primaries and white point, mastering luminance, and content light levels.
	 *
	 * @param maxCll  maximum content light level
	 * @param maxFall maximum frame-average light level
	 */
	public record HdrMetadata(float redX, float redY, float greenX, float greenY,
							  float blueX, float blueY, float whiteX, float whiteY,
							  float maxMasteringLuminance, float minMasteringLuminance,
							  float maxCll, float maxFall) {

		/** Metadata carrying content light levels only. */
		public static HdrMetadata lightLevels(float maxCll, float maxFall) {
			// Primaries, white point and mastering luminance are all zero here, so only the last
			// two fields carry information.
			return new HdrMetadata(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, maxCll, maxFall);
		}
	}

	/** Chroma sample siting. */
	public enum Siting {
		/**
		 * Must be non-null when a frame is built; the Builder starts at UNSPECIFIED.
		 */
		UNSPECIFIED, LEFT, CENTER, TOP_LEFT, TOP, BOTTOM_LEFT, BOTTOM
	}

	private final Format format;
	private final int width;
	private final int height;
	/**
	 * Stored as the builder's own arrays, not copies, so a frame, its toBuilder() builder and any
	 * frame built from that builder share them.
	 */
	private final ByteBuffer[] planes;
	private final int[] strides;
	/**
	 * Non-null for TEXTURE and GPU, and for GPU always a GpuImage, which layout() and the
	 * bit-depth check rely on when they cast it.
	 */
	private final Object texture;
	private final ColorSpace colorSpace;
	private final Range range;
	/**
	 * Any multiple of 90 passes, including negative values and values past 360, for example -90 or
	 * 450.
	 */
	private final int rotation;
	private final long ptsNanos;
	private final long durationNanos;
	private final int bitDepth;
	private final Transfer transfer;
	private final HdrMetadata hdr;
	private final Siting siting;
	/**
	 * 0 means unset; shownWidth() and shownHeight() fall back to the coded size.
	 */
	private final int displayWidth;
	private final int displayHeight;

	/**
	 * Every field is assigned before any check runs, so each check reads the final values.
	 */
	private VideoFrame(Builder b) {
		this.format = b.format;
		this.width = b.width;
		this.height = b.height;
		this.planes = b.planes;
		this.strides = b.strides;
		this.texture = b.texture;
		this.colorSpace = b.colorSpace;
		this.range = b.range;
		this.rotation = b.rotation;
		this.ptsNanos = b.ptsNanos;
		this.durationNanos = b.durationNanos;
		this.bitDepth = b.bitDepth;
		this.transfer = b.transfer;
		this.hdr = b.hdr;
		this.siting = b.siting;
		this.displayWidth = b.displayWidth;
		this.displayHeight = b.displayHeight;
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("A frame needs a size");
		}
		if (rotation % 90 != 0) {
			throw new IllegalArgumentException("Rotation is a multiple of 90 degrees");
		}
		// Opaque frames are checked for a texture; all other formats are checked for planes.
		boolean opaque = format == Format.TEXTURE || format == Format.GPU;
		// Because && binds tighter than ||, an opaque frame fails on a null texture, or on a GPU
		// texture that is not a GpuImage. A plane frame fails when either array is missing or the
		// counts differ, for example 3 planes with 2 strides.
		if (opaque ? texture == null || format == Format.GPU && !(texture instanceof GpuImage) :
				planes == null || strides == null || planes.length != strides.length) {
			throw new IllegalArgumentException("A " + format + " frame needs " + (opaque ? "a texture" : "planes and their strides"));
		}
		if (displayWidth < 0 || displayHeight < 0) {
			throw new IllegalArgumentException("A display size is not negative");
		}
		// GPU frames are checked against the layout of the image they hold.
		Format laid = format == Format.GPU ? ((GpuImage) texture).layout() : format;
		boolean wide = laid == Format.I010 || laid == Format.P010;
		// For example, P010 at 10 bits passes and I420 at 10 bits throws. A GPU frame whose image
		// is laid out as P010 must carry 9 to 16 bits.
		if (wide ? bitDepth < 9 || bitDepth > 16 : bitDepth != 8) {
			throw new IllegalArgumentException("A " + format + " frame has " + (wide ? "9 to 16" : "8") + " bits, not " + bitDepth);
		}
		// These are non-null by default, so this only fails when a null was passed to the
		// Builder's setter.
		if (transfer == null || siting == null) {
			throw new IllegalArgumentException("A frame needs a transfer and a siting");
		}
	}

	/** A builder for a frame of the given format and coded size. */
	public static Builder builder(Format format, int width, int height) {
		return new Builder(format, width, height);
	}

	/** A builder seeded with this frame's fields. */
	public Builder toBuilder() {
		// Copies references, not buffers, so a frame rebuilt from this builder shares planes,
		// strides and texture with this one and runs every check again.
		Builder b = new Builder(format, width, height);
		b.planes = planes;
		b.strides = strides;
		b.texture = texture;
		b.colorSpace = colorSpace;
		b.range = range;
		b.rotation = rotation;
		b.ptsNanos = ptsNanos;
		b.durationNanos = durationNanos;
		b.bitDepth = bitDepth;
		b.transfer = transfer;
		b.hdr = hdr;
		b.siting = siting;
		b.displayWidth = displayWidth;
		b.displayHeight = displayHeight;
		return b;
	}

	public Format format() {
		return format;
	}

	/** Coded (pre-rotation) pixel size. */
	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	/** A CPU frame's plane data, row-padded per {@link #strides()}. */
	public ByteBuffer[] planes() {
		return planes;
	}

	/** Per-plane row strides in bytes, parallel to {@link #planes()}. */
	public int[] strides() {
		return strides;
	}

	/** The image handle of a {@link Format#TEXTURE} or {@link Format#GPU} frame; a {@link GpuImage} for the latter. */
	public Object texture() {
		return texture;
	}

	/** Default {@link ColorSpace#BT709}. */
	public ColorSpace colorSpace() {
		return colorSpace;
	}

	/** Default {@link Range#LIMITED}. */
	public Range range() {
		return range;
	}

	/** Rotation in degrees, a multiple of 90. */
	public int rotation() {
		return rotation;
	}

	/** Presentation time in nanoseconds. */
	public long ptsNanos() {
		return ptsNanos;
	}

	/** Duration in nanoseconds. */
	public long durationNanos() {
		return durationNanos;
	}

	/** 8 by default; {@link Format#I010} and {@link Format#P010} frames carry 9 to 16. */
	public int bitDepth() {
		return bitDepth;
	}

	/** The frame's transfer curve. Default {@link Transfer#SDR}. */
	public Transfer transfer() {
		return transfer;
	}

	/** Mastering-display and light-level metadata, or {@code null} when there is none. */
	public HdrMetadata hdr() {
		return hdr;
	}

	/** Default {@link Siting#UNSPECIFIED}. */
	public Siting siting() {
		return siting;
	}

	/** The picture's visible size when it differs from the coded size, else 0 — read {@link #shownWidth()}/{@link #shownHeight()} rather than these. */
	public int displayWidth() {
		return displayWidth;
	}

	public int displayHeight() {
		return displayHeight;
	}

	@Override
	public String toString() {
		// Arrays.toString prints each ByteBuffer's own toString, which shows position, limit and
		// capacity rather than pixel data.
		return "VideoFrame[" + "format=" + format + ", width=" + width + ", height=" + height +
				", planes=" + Arrays.toString(planes) + ", strides=" + Arrays.toString(strides) +
				", texture=" + texture + ", colorSpace=" + colorSpace + ", range=" + range +
				", rotation=" + rotation + ", ptsNanos=" + ptsNanos + ", durationNanos=" + durationNanos +
				", bitDepth=" + bitDepth + ", transfer=" + transfer + ", hdr=" + hdr + ", siting=" + siting +
				", displayWidth=" + displayWidth + ", displayHeight=" + displayHeight + ']';
	}

	/**
	 * Setters only record values and never check them; every check runs in build(), through the
	 * constructor.
	 */
	public static final class Builder {
		private Format format;
		private int width;
		private int height;
		private ByteBuffer[] planes;
		private int[] strides;
		private Object texture;
		private ColorSpace colorSpace = ColorSpace.BT709;
		private Range range = Range.LIMITED;
		private int rotation;
		private long ptsNanos;
		private long durationNanos;
		private int bitDepth = 8;
		private Transfer transfer = Transfer.SDR;
		private HdrMetadata hdr;
		private Siting siting = Siting.UNSPECIFIED;
		private int displayWidth;
		private int displayHeight;

		private Builder(Format format, int width, int height) {
			this.format = format;
			this.width = width;
			this.height = height;
		}

		/**
		 * Planes and strides are set together so their lengths can be kept parallel, as the
		 * constructor requires for plane formats.
		 */
		public Builder planes(ByteBuffer[] planes, int[] strides) {
			this.planes = planes;
			this.strides = strides;
			return this;
		}

		public Builder texture(Object texture) {
			this.texture = texture;
			return this;
		}

		public Builder colorSpace(ColorSpace colorSpace) {
			this.colorSpace = colorSpace;
			return this;
		}

		public Builder range(Range range) {
			this.range = range;
			return this;
		}

		public Builder rotation(int rotation) {
			this.rotation = rotation;
			return this;
		}

		public Builder ptsNanos(long ptsNanos) {
			this.ptsNanos = ptsNanos;
			return this;
		}

		public Builder durationNanos(long durationNanos) {
			this.durationNanos = durationNanos;
			return this;
		}

		public Builder bitDepth(int bitDepth) {
			this.bitDepth = bitDepth;
			return this;
		}

		public Builder transfer(Transfer transfer) {
			this.transfer = transfer;
			return this;
		}

		public Builder hdr(HdrMetadata hdr) {
			this.hdr = hdr;
			return this;
		}

		public Builder siting(Siting siting) {
			this.siting = siting;
			return this;
		}

		public Builder displayWidth(int displayWidth) {
			this.displayWidth = displayWidth;
			return this;
		}

		public Builder displayHeight(int displayHeight) {
			this.displayHeight = displayHeight;
			return this;
		}

		/**
		 * Each call makes a new frame from the builder's current state and may throw
		 * IllegalArgumentException.
		 */
		public VideoFrame build() {
			return new VideoFrame(this);
		}
	}

	/** The real pixel layout of a frame, resolving {@link Format#GPU} to the image's own layout. */
	public Format layout() {
		// The cast holds for any constructed GPU frame, because the constructor required a
		// GpuImage texture.
		return format == Format.GPU ? ((GpuImage) texture).layout() : format;
	}

	/** The displayed width: {@link #displayWidth()} when set, else the coded {@link #width()}. */
	public int shownWidth() {
		// For example, a frame coded 1920x1088 with display height 1080 is shown 1080 tall; with
		// display size 0 it shows the coded 1920x1088.
		return displayWidth > 0 ? displayWidth : width;
	}

	public int shownHeight() {
		return displayHeight > 0 ? displayHeight : height;
	}
}
