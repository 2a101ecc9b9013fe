/*
 * Carries out, with OpenGL, the primitive operations that the shared effect scheduler calls to run
 * filters, masks, blends and backdrops. These are: handing out cleared offscreen targets from the
 * backend's texture pool, drawing full-target shader passes, copying regions between targets, and
 * moving pixels between CPU arrays and textures with rows flipped between top-down order and GL's
 * bottom-up order. The renderer calls push and pop around each layer. Both set the shared
 * LayerView before opening or closing that layer in the schedule, and cover and backdropClip read
 * the same view to redraw the layer's clip, masks and backdrop clips. The constructor makes the
 * shader program and vertex array once, and close releases them.
 */
package dev.calbevel.armaweave.opengl;

import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.fx.EffectMath;
import dev.calbevel.armaweave.fx.EffectPasses;
import dev.calbevel.armaweave.fx.EffectPixels;
import dev.calbevel.armaweave.fx.EffectShaders;
import dev.calbevel.armaweave.fx.LayerView;
import dev.calbevel.armaweave.host.RasterBackend;
import dev.calbevel.armaweave.host.TexturePool;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;

/**
 * The GL backend's half of the rasterizer's effect machinery: the filter/mask/blend/backdrop
 * schedule is the shared {@link EffectPasses}, and this class is its GL contract -- RGBA
 * offscreen textures with a framebuffer each ({@link TexturePool}), the shared effect shaders,
 * and copies with the coordinates in GL's bottom-up rows.
 */
final class GlEffects implements EffectPasses.Ops<GlEffects.Target> {
	/** One pooled offscreen texture plus its framebuffer. */
	static final class Target {
		/**
		 * fbo and texture are GL object names, and texW and texH are the allocated size. The root
		 * target has texture 0, and pooled is set only by take.
		 */
		final int fbo, texture, texW, texH;
		TexturePool.Texture pooled;
		Target(int fbo, int texture, int texW, int texH) {
			this.fbo = fbo;
			this.texture = texture;
			this.texW = texW;
			this.texH = texH;
		}
	}

	private final GlBackend backend;
	// Shared effect shader program; the uniform P holds the per-pass parameters.
	private final int program;
	/**
	 * Uniform location of P, refreshed for every pass with the scheduler's parameter array.
	 */
	private final int params;
	private final int vao;
	/**
	 * All zeros, so take clears every fresh target to transparent black.
	 */
	private final float[] clear = new float[4];

	private final EffectPasses<Target> passes = new EffectPasses<>(this);
	private final LayerView view = new LayerView();

	GlEffects(GlBackend backend) {
		this.backend = backend;
		this.program = GlBackend.program(EffectShaders.glVertex(), EffectShaders.glFragment());
		this.params = GL20C.glGetUniformLocation(program, "P");
		// The program must be in use for glUniform to apply. The samplers are fixed once, T0 to
		// unit 0 and T1 to unit 1, which matches the units pass binds.
		GL20C.glUseProgram(program);
		GL20C.glUniform1i(GL20C.glGetUniformLocation(program, "T0"), 0);
		GL20C.glUniform1i(GL20C.glGetUniformLocation(program, "T1"), 1);
		this.vao = GL30C.glGenVertexArrays(); // core-profile requires one bound, even attribute-less
	}

	void reset() { passes.reset(); }
	EffectPasses<Target> passes() { return passes; }
	/**
	 * Asks the schedule about the layer's key, not the layer object.
	 */
	boolean keeps(RasterBackend.Layer layer) { return passes.keeps(layer.key); }
	/** Opens {@code layer}'s view into the pass schedule. */
	void push(RasterBackend.Layer layer) {
		// view.layer must be set before opening or closing, because cover and backdropClip read
		// the layer from this shared view while the schedule runs.
		view.layer = layer;
		passes.open(view);
	}
	void pop(RasterBackend.Layer layer) {
		view.layer = layer;
		passes.close(view);
	}

	// ---- EffectPasses.Ops -------------------------------------------------

	@Override public boolean yUp() { return true; }

	@Override public EffectPasses.Level<Target> root() {
		int w = backend.rootWidth(), h = backend.rootHeight();
		// The root level wraps whatever framebuffer is bound at call time, with no texture of its
		// own and an area covering the whole root. It must therefore be called while the root
		// target is still bound.
		return new EffectPasses.Level<>(new Target(GL30C.glGetInteger(GL30C.GL_FRAMEBUFFER_BINDING), 0, w, h),
				new EffectMath.Area(0, 0, w, h, w, h));
	}

	@Override public int texW(Target t) { return t.texW; }
	@Override public int texH(Target t) { return t.texH; }

	/**
	 * Binds the target's framebuffer and aims the backend's drawing at area a through backend.aim.
	 */
	@Override public void into(Target t, EffectMath.Area a) { backend.aim(t.fbo, a.x(), a.y(), a.w(), a.h()); }

	/** One scratch RGBA8 texture with a framebuffer around it. */
	static Target make(int width, int height) {
		int texture = GL30C.glGenTextures();
		GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
		// Linear filtering with clamp-to-border means samples outside the texture read the border
		// colour instead of edge pixels.
		GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
		GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
		GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL13C.GL_CLAMP_TO_BORDER);
		GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL13C.GL_CLAMP_TO_BORDER);
		// A null data pointer only allocates storage; contents are undefined until take clears
		// them.
		GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, width, height, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
		int fbo = GL30C.glGenFramebuffers();
		GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
		GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, texture, 0);
		// The new framebuffer is left bound on return.
		return new Target(fbo, texture, width, height);
	}

	static void free(Target target) {
		GL30C.glDeleteFramebuffers(target.fbo);
		GL11C.glDeleteTextures(target.texture);
	}

	@Override public Target take(int w, int h) {
		// The pool's handle is cast to Target, so the backend's pool must hold Target handles. The
		// pooled entry is kept so give can return it.
		TexturePool.Texture pooled = backend.pool().acquire(w, h);
		Target target = (Target) pooled.handle();
		target.pooled = pooled;
		GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, target.fbo);
		// Clears obey the scissor test, so scissoring is switched off first to clear the whole
		// texture, not just the last scissored area.
		GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
		GL30C.glClearBufferfv(GL11C.GL_COLOR, 0, clear);
		return target;
	}
	/**
	 * Only targets obtained from take can be given back; the root target has no pooled entry.
	 */
	@Override public void give(Target t) { backend.pool().release(t.pooled); }

	/**
	 * Binds the destination and its full viewport, loads P, and binds t1 (or none) on unit 1
	 * before t0 on unit 0, leaving unit 0 active. It then draws six vertices with no attribute
	 * arrays, so the positions must come from the vertex shader.
	 */
	@Override public void pass(Target dst, float[] P, Target t0, Target t1, boolean blend) {
		GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, dst.fbo);
		GL11C.glViewport(0, 0, dst.texW, dst.texH);
		GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
		GL20C.glUseProgram(program);
		GL20C.glUniform4fv(params, P);
		GL13C.glActiveTexture(GL13C.GL_TEXTURE1);
		GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, t1 == null ? 0 : t1.texture);
		GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
		GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, t0.texture);
		if (blend) {
			GL11C.glEnable(GL11C.GL_BLEND);
			// ONE and ONE_MINUS_SRC_ALPHA is source-over for premultiplied colour; with blend off,
			// the pass overwrites dst.
			GL14C.glBlendFunc(GL11C.GL_ONE, GL11C.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			GL11C.glDisable(GL11C.GL_BLEND);
		}
		GL30C.glBindVertexArray(vao);
		GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 6);
	}

	@Override public void copy(Target src, EffectMath.Area sa, Target dst, EffectMath.Area da, int x0, int y0, int x1, int y1) {
		// The region's rects in each target's bottom-up GL coordinates.
		float[] s = EffectMath.rect(true, sa, x0, y0, x1, y1);
		// The same logical region x0..x1, y0..y1 is mapped through each target's own area, so
		// source and destination offsets can differ.
		float[] d = EffectMath.rect(true, da, x0, y0, x1, y1);
		GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, src.fbo);
		GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, dst.texture);
		// Reads from src's framebuffer into dst's texture on the active unit. The size is the
		// region's width and height in pixels.
		GL11C.glCopyTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, (int) d[0], (int) d[1], (int) s[0], (int) s[1], x1 - x0, y1 - y0);
	}

	@Override public void upload(Target t, EffectMath.Area a, byte[] mask) {
		int w = a.w(), h = a.h();
		ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
		for (int y = 0; y < h; y++) { // bottom-up rows, and the mask value in every channel
			// Mask row y lands in buffer row h-1-y. For example, with w 3 and h 2, mask row 0
			// starts at byte 12 and mask row 1 at byte 0.
			int row = (h - 1 - y) * w * 4;
			for (int x = 0; x < w; x++) {
				byte c = mask[y * w + x];
				buf.put(row + x * 4, c).put(row + x * 4 + 1, c).put(row + x * 4 + 2, c).put(row + x * 4 + 3, c);
			}
		}
		GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
		GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, t.texture);
		// Always fills from texel (0, 0) with the area's w by h size, not at the area's offset.
		GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buf);
	}

	@Override public void reference(Target src, EffectMath.Area a, Effects.Reference ref) {
		int w = a.w(), h = a.h();
		ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
		GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
		GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
		GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, src.fbo);
		// Reads from the framebuffer origin, so the area's content is assumed to start at (0, 0)
		// in src.
		GL11C.glReadPixels(0, 0, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buf);
		int[] argb = new int[w * h]; // bottom-up GL rows to the shared top-down ARGB model
		for (int y = 0; y < h; y++) {
			int row = (h - 1 - y) * w * 4;
			for (int x = 0; x < w; x++) {
				int i = row + x * 4;
				// GL stores bytes as R, G, B, A, repacked here into one int with alpha on top,
				// then red, green and blue.
				argb[y * w + x] = (buf.get(i + 3) & 0xFF) << 24 | (buf.get(i) & 0xFF) << 16
						| (buf.get(i + 1) & 0xFF) << 8 | (buf.get(i + 2) & 0xFF);
			}
		}
		EffectPixels.reference(argb, w, h, ref);
		for (int y = 0; y < h; y++) { // write the corrected pixels back into the SAME texture
			int row = (h - 1 - y) * w * 4;
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x], i = row + x * 4;
				// Reverses the packing above, so red goes back to byte 0 and alpha to byte 3.
				buf.put(i, (byte) (c >> 16)).put(i + 1, (byte) (c >> 8)).put(i + 2, (byte) c).put(i + 3, (byte) (c >>> 24));
			}
		}
		GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, src.texture);
		// Overwrites the texture it was read from, so later passes sample the adjusted pixels.
		GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buf);
	}

	/** Draws the current layer's clip ({@code mask < 0}) or its mask part {@code mask} into
	 *  {@code dst}, unclipped, unmasked and fully opaque. */
	@Override public void cover(Target dst, EffectMath.Area a, EffectPasses.Closing c, int mask) {
		RasterBackend.Layer L = view.layer;
		into(dst, a);
		// A copy of the layer's placement is changed, so the layer's own Place keeps its clip and
		// opacity.
		RasterBackend.Place p = new RasterBackend.Place();
		p.set(L.place);
		p.clipW = -1; // no clip rect
		p.shapes = null; // no clip shapes
		p.opacity = 1f;
		// A negative mask draws the layer's clip ops; otherwise the index selects one of its mask
		// parts.
		if (mask < 0) backend.draw(L.clip, L.clipQuads, p);
		else {
			RasterBackend.Layer.Part m = L.masks.get(mask);
			backend.draw(m.ops, m.quads, p);
		}
	}

	/**
	 * Same unclipped, opaque placement as cover, drawing the layer's i-th backdrop clip into dst.
	 */
	@Override public void backdropClip(Target dst, EffectMath.Area a, EffectPasses.Opening o, int i) {
		RasterBackend.Layer L = view.layer;
		into(dst, a);
		RasterBackend.Place p = new RasterBackend.Place();
		p.set(L.place);
		p.clipW = -1;
		p.shapes = null;
		p.opacity = 1f;
		backend.draw(L.backdropClip.get(i), L.backdropClipQuads.get(i), p);
	}

	/** Releases the GL objects created once per backend lifetime. */
	void close() {
		// The schedule is cleared before the program and vertex array it draws with are deleted.
		passes.clear();
		GL30C.glDeleteVertexArrays(vao);
		GL20C.glDeleteProgram(program);
	}
}
