/*
 * Turns a hardware-decoded frame's planes into GL textures that read the decoder's memory
 * directly, by going through EGL dma_buf import and GL_EXT_EGL_image_storage. open probes the
 * current EGL display and GL context once. When the modifiers extension is present, the
 * constructor then works out, for each format, the modifiers that both planes can use, and callers
 * read these lists through modifiers. texture builds one EGLImage and one immutable texture per
 * plane per frame. The pair it returns must later be passed to free, with the same GL context
 * current.
 */
package dev.calbevel.armaweave.opengl;

import dev.calbevel.armaweave.host.GpuImage;
import dev.calbevel.armaweave.host.VideoFrame;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;

import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL;
import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL14;
import org.lwjgl.egl.EGL15;
import org.lwjgl.egl.EGLCapabilities;
import org.lwjgl.opengl.EXTEGLImageStorage;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Imports the decoder's DMA-BUF frame into GL without a CPU copy: dma_buf -> EGLImage ->
 * GL_TEXTURE_2D, each plane imported as a single-plane format (R8/GR88 for NV12,
 * R16/GR1616 for P010).
 */
final class GlDmaBuf {
	// DRM fourcc codes of the single-plane formats the planes are imported as.
	private static final int R8      = 0x20203852; // 538982482
	private static final int GR88    = 0x38385247; // 943215175
	private static final int RG88    = 0x38384752; // 943212370
	private static final int R16     = 0x20363152; // 540422482
	private static final int GR1616  = 0x32335247; // 842224199
	private static final int RG1616  = 0x32334752; // 842221394

	/** DRM_FORMAT_MOD_INVALID: "plane has no modifier metadata; use implicit". */
	private static final long NO_MODIFIER = 0x00ffffffffffffffL;

	/**
	 * display is the EGL display that was current when open ran. createImage and queryModifiers
	 * are raw entry-point addresses called through JNI, and queryModifiers is 0 when the modifiers
	 * extension is absent.
	 */
	private final long display;
	private final long createImage;
	private final long queryModifiers;
	private final boolean modifiers;
	// Modifiers sampleable as both planes, per format, computed once. Null = format unsupported.
	private final long[] nv12;
	private final long[] p010;

	/** Modifiers sampleable as both planes of {@code layout}, or null if it can't be imported. */
	long[] modifiers(VideoFrame.Format layout) {
		// Every layout other than P010 gets the NV12 list. Both lists are null when the display
		// cannot query modifiers or a plane format is not listed.
		return layout == VideoFrame.Format.P010 ? p010 : nv12;
	}

	/** Modifiers sampleable as both planes: the luma list filtered to those the chroma format
	 *  (in either byte order) also lists, plus one trailing NO_MODIFIER as a last resort. */
	private long[] both(int luma, int chroma, int swapped) {
		long[] l = query(luma);
		long[] rg = query(chroma);
		long[] gr = query(swapped);
		// Chroma may be listed under either byte order, so the pair counts as unsupported only
		// when luma fails or both chroma orders fail.
		if (l == null || (rg == null && gr == null)) return null;
		long[] out = new long[l.length + 1];
		int n = 0;
		// For example, luma {A, B, C} with chroma lists {B} and {C, D} keeps B and C, then appends
		// NO_MODIFIER, giving {B, C, NO_MODIFIER}. The extra slot in out guarantees the trailing
		// entry always fits.
		for (long m : l) if (listed(rg, m) || listed(gr, m)) out[n++] = m;
		out[n++] = NO_MODIFIER;
		return Arrays.copyOf(out, n);
	}

	private static boolean listed(long[] list, long v) {
		if (list == null) return false;
		for (long x : list) if (x == v) return true;
		return false;
	}

	/** The format's modifier list (2-call pattern), external-only entries filtered out. */
	private long[] query(int format) {
		try (MemoryStack s = MemoryStack.stackPush()) {
			IntBuffer count = s.mallocInt(1);
			// The first call passes a zero maximum and no arrays, so it only reports how many
			// modifiers exist. A zero return means the query failed, and the format is treated as
			// unsupported.
			if (JNI.callPPPPI(display, format, 0, 0L, 0L, MemoryUtil.memAddress(count), queryModifiers) == 0) return null;
			int n = count.get(0);
			// At least one slot is allocated, so a count of zero still gives valid stack buffers
			// for the second call.
			LongBuffer mods = s.mallocLong(Math.max(1, n));
			IntBuffer ext = s.mallocInt(Math.max(1, n));
			if (JNI.callPPPPI(display, format, n, MemoryUtil.memAddress(mods), MemoryUtil.memAddress(ext),
					MemoryUtil.memAddress(count), queryModifiers) == 0) return null;
			long[] out = new long[count.get(0)];
			int k = 0;
			// Entries flagged external-only are dropped, since those can only be sampled as
			// external textures and not as the GL_TEXTURE_2D this class binds.
			for (int i = 0; i < out.length; i++) if (ext.get(i) == 0) out[k++] = mods.get(i);
			return Arrays.copyOf(out, k);
		} catch (RuntimeException ex) {
			return null;
		}
	}

	private GlDmaBuf(long display, long createImage, long queryModifiers) {
		this.display = display;
		this.createImage = createImage;
		this.queryModifiers = queryModifiers;
		// Without the modifiers extension both lists stay null, so modifiers reports every layout
		// as not importable.
		this.modifiers = queryModifiers != 0;
		// Resolve the per-format modifier lists once: luma filtered by chroma.
		this.nv12 = modifiers ? both(R8, GR88, RG88) : null;
		this.p010 = modifiers ? both(R16, GR1616, RG1616) : null;
	}

	/** Probes the EGL extensions of the current display. Returns null if anything is missing. */
	static GlDmaBuf open() {
		try {
			long display = EGL14.eglGetCurrentDisplay();
			// A zero display means no EGL display is current on this thread, so there is nothing
			// to import into.
			if (display == 0L) return null;
			EGLCapabilities caps = EGL.createDisplayCapabilities(display);
			if (caps.eglCreateImage == 0) return null;
			String exts = EGL10.eglQueryString(display, EGL10.EGL_EXTENSIONS);
			GLCapabilities glCaps = GL.getCapabilities();
			// dma_buf import on the EGL side and image storage on the GL side are both required.
			// The modifiers extension is optional and only decides whether queryModifiers is set.
			if (exts == null || !has(exts, "EGL_EXT_image_dma_buf_import") || !glCaps.GL_EXT_EGL_image_storage) return null;
			return new GlDmaBuf(display, caps.eglCreateImage, has(exts, "EGL_EXT_image_dma_buf_import_modifiers") ? caps.eglQueryDmaBufModifiersEXT : 0);
		} catch (RuntimeException | LinkageError ex) {
			return null;
		}
	}

	/** Exact whitespace-token membership: a naive contains() lets an extension whose name
	 *  merely contains another satisfy a check. */
	private static boolean has(String extList, String ext) {
		// For example, against the list "EGL_EXT_image_dma_buf_import_modifiers", looking up
		// "EGL_EXT_image_dma_buf_import" fails, because the padded needle ends in a space that the
		// list does not have there.
		return (" " + extList + " ").contains(" " + ext + " ");
	}

	/**
	 * Wraps one plane of {@code frame} as a GL texture. Returns {texture, eglImage} to free
	 * with {@link #free}, or null on any failure. The plane is exported as a dma_buf
	 * ({@link GpuImage#memory(int)}) and bound to a per-frame EGLImage, so the texture reads
	 * the decoder's bytes in place.
	 */
	long[] texture(VideoFrame frame, GpuImage gpu, int plane, int width, int height) {
		GpuImage.Memory mem = gpu.memory(plane);
		int fd = (int) mem.handle();
		// A negative handle means the plane was not exported. Nothing was opened, so nothing needs
		// closing.
		if (fd < 0) return null;
		boolean high = frame.layout() == VideoFrame.Format.P010;
		// A nonzero per-plane fourcc from the image wins. A zero entry falls back by layout, so
		// NV12 plane 1 becomes GR88 and P010 plane 0 becomes R16.
		int fourcc = gpu.fourcc()[plane] != 0 ? gpu.fourcc()[plane] :
				plane == 0 ? (high ? R16 : R8) : (high ? GR1616 : GR88);
		long image;
		try (MemoryStack s = MemoryStack.stackPush()) {
			// The fd is closed after the import call below, whether or not it succeeded.
			PointerBuffer a = s.mallocPointer(18);
			a.put(EGL10.EGL_WIDTH).put(width)
					.put(EGL10.EGL_HEIGHT).put(height)
					.put(12913L /* EGL_LINUX_DRM_FOURCC_EXT */).put(fourcc)
					.put(12914L /* EGL_DMA_BUF_PLANE0_FD_EXT */).put(fd)
					.put(12915L /* EGL_DMA_BUF_PLANE0_OFFSET_EXT */).put(gpu.offsets()[plane])
					.put(12916L /* EGL_DMA_BUF_PLANE0_PITCH_EXT */).put(gpu.strides()[plane]);
			// Modifier attributes are added only when the display supports them and the image
			// carries an explicit modifier. The 64-bit value is split into its low and high 32-bit
			// halves.
			if (modifiers && gpu.modifier() != NO_MODIFIER) // DRM_FORMAT_MOD_INVALID = implicit
				a.put(13379L /* EGL_DMA_BUF_PLANE0_MODIFIER_LO_EXT */).put(gpu.modifier() & 0xffffffffL)
						.put(13380L /* EGL_DMA_BUF_PLANE0_MODIFIER_HI_EXT */).put(gpu.modifier() >>> 32);
			a.put(EGL10.EGL_NONE).flip();
			// The arguments are the display, no context, the dma_buf target, no client buffer and
			// the attribute list. A zero result means the driver refused the import.
			image = JNI.invokePPPPP(display, 0L, 12912 /* EGL_LINUX_DMA_BUF_EXT */, 0L, a.address(), createImage);
		} finally {
			mem.close(fd);
		}
		if (image == 0L) return null;

		int tex = GL33C.glGenTextures();
		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, tex);
		// GL_EXT_EGL_image_storage registers the EGLImage as immutable 2D storage.
		EXTEGLImageStorage.glEGLImageTargetTexStorageEXT(GL33C.GL_TEXTURE_2D, image,
				(int[]) null);
		// A driver that rejects this image raises a GL error; give up on the import then.
		int err = GL33C.glGetError();
		// On failure both the texture and the EGLImage are released here, so the caller gets null
		// and owns nothing.
		if (err != GL33C.GL_NO_ERROR) {
			GL33C.glDeleteTextures(tex);
			EGL15.eglDestroyImage(display, image);
			return null;
		}
		// The texture name is widened to long so both handles fit in one array; free narrows it
		// back.
		return new long[]{tex, image};
	}

	void free(long[] tex) {
		// The texture that uses the EGLImage is deleted before the image itself is destroyed.
		GL33C.glDeleteTextures((int) tex[0]);
		EGL15.eglDestroyImage(display, tex[1]);
	}
}
