/*
 * Implements the offscreen device for layer effects with raw OpenGL calls. Targets are made,
 * cleared, drawn into by pass, copied between and uploaded to. The effect program is built lazily
 * by ready, which callers check before drawing, and a failed build is remembered so it is not
 * tried again. Most calls leave their GL bindings (framebuffer, program, textures, blend, scissor)
 * as they set them; only ready restores the program and upload restores pixel store state. aim
 * records the target and area it bound for other code in the package to read.
 */
package dev.calbevel.armalib.ui.surface;

import dev.calbevel.armalib.ui.ArmaUi;
import dev.calbevel.armaweave.fx.EffectMath;
import dev.calbevel.armaweave.fx.EffectShaders;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/**
 * Layer effects on OpenGL.
 *
 * <p>
 * The arithmetic comes from [EffectMath] and the wiring around it from
 * [LayerEffects]; what is left here is the GL resources themselves: an
 * RGBA8 texture and framebuffer per offscreen target, one program built
 * from the engine's effect shaders under a {@code #version 150 core}
 * header, and the draws and copies the effects ask for. When the program
 * cannot be made, effect layers are drawn plain.
 */
final class GlLayers implements LayerEffects.Device<GlLayers.Target> {
	/** One offscreen's texture and framebuffer. */
	record Target(int fbo, int texture, int w, int h) {}

	/**
	 * Zero until ready links the program, and zero again after close.
	 */
	private int program;
	/**
	 * Location of the uniform P, which receives each pass's parameter vec4s.
	 */
	private int params;
	private int vao;
	/**
	 * Latched by ready on the first failure and never cleared, close included.
	 */
	private boolean failed;

	/**
	 * Passed to EffectMath.rect so copy rectangles follow the targets' row order.
	 */
	private final boolean yUp;
	/**
	 * Set by aim and not read within this class.
	 */
	Target aimed;
	EffectMath.Area area;

	GlLayers(final boolean yUp) { this.yUp = yUp; }

	/** True once the program could not be made. */
	boolean failed() { return failed; }

	boolean ready() {
		// Built once; later calls only check this field.
		if (program != 0) return true;
		// A failed build is not retried, so the compile cost and the warning happen once.
		if (failed) return false;
		try {
			// The shaders are written for 330 core; only that header is rewritten to 150 core and
			// the rest of the source is unchanged.
			program = link(
				EffectShaders.glVertex().replace("#version 330 core", "#version 150 core"),
				EffectShaders.glFragment().replace("#version 330 core", "#version 150 core"));
			params = GL20.glGetUniformLocation(program, "P");
			// sampler units are program state: set them once, then restore the previous program
			final int previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
			GL20.glUseProgram(program);
			GL20.glUniform1i(GL20.glGetUniformLocation(program, "T0"), 0);
			GL20.glUniform1i(GL20.glGetUniformLocation(program, "T1"), 1);
			GL20.glUseProgram(previous);
			// an empty vertex array for the attributeless full-screen draw
			vao = GL30.glGenVertexArrays();
		} catch (final RuntimeException e) {
			// Exceptions thrown by compile or link land here; program stays 0, so ready returns
			// false.
			failed = true;
			ArmaUi.LOGGER.warn("The program for page effects could not be made; effect layers are drawn plain", e);
		}
		return program != 0;
	}

	// offscreens

	@Override
	public Target make(final int w, final int h) {
		// The texture and framebuffer made here stay bound after return.
		final int texture = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		// Clamp to border with GL's default border colour, transparent black, so samples outside
		// the target read as empty.
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_BORDER);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_BORDER);
		// Null data allocates storage without filling it, 4 bytes a pixel: 256 × 128 takes 131,072
		// bytes. Contents are undefined until cleared or drawn.
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
			(ByteBuffer) null);
		final int fbo = GL30.glGenFramebuffers();
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
		GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
		return new Target(fbo, texture, w, h);
	}

	@Override
	public int width(final Target t) { return t.w; }

	@Override
	public int height(final Target t) { return t.h; }

	@Override
	public void clear(final Target t) {
		// The target's framebuffer stays bound afterwards.
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, t.fbo);
		// Scissor off and all channels writable, so the whole target is zeroed whatever the frame
		// left; both stay that way afterwards.
		GL11.glDisable(GL11.GL_SCISSOR_TEST);
		GL11.glColorMask(true, true, true, true);
		GL11.glClearColor(0f, 0f, 0f, 0f);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
	}

	@Override
	public void free(final Target t) {
		// Both names are released; the target must not be used after this.
		GL30.glDeleteFramebuffers(t.fbo);
		GL11.glDeleteTextures(t.texture);
	}

	// draws

	@Override
	public void pass(final Target dst, final float[] p, final Target t0, final Target t1, final boolean blend) {
		// The viewport is reset to the whole destination on every pass.
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, dst.fbo);
		GL11.glViewport(0, 0, dst.w, dst.h);
		// a scissor left by the frame must not clip this pass
		GL11.glDisable(GL11.GL_SCISSOR_TEST);

		// Uses the program that ready built; pass itself does not check it.
		GL20.glUseProgram(program);
		// Uploads p.length / 4 vec4s: 8 floats fill two.
		GL20.glUniform4fv(params, p);

		// Unit 1 is bound first so that unit 0 ends up active; a null second input binds texture 0
		// there.
		GL13.glActiveTexture(GL13.GL_TEXTURE1);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, t1 == null ? 0 : t1.texture);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, t0.texture);

		if (blend) {
			GL11.glEnable(GL11.GL_BLEND);
			// ONE, ONE_MINUS_SRC_ALPHA composites premultiplied colour: result = src + dst × (1 −
			// src alpha). Blend state stays as set after the draw.
			GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			GL11.glDisable(GL11.GL_BLEND);
		}

		GL30.glBindVertexArray(vao);
		// Six vertices make two triangles, drawn from the empty vertex array.
		GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 6);
	}

	@Override
	public void copy(
		final Target src, final EffectMath.Area sa,
		final Target dst, final EffectMath.Area da,
		final int x0, final int y0, final int x1, final int y1
	) {
		// The same pixel box is mapped separately into source and destination coordinates, each
		// through its own area.
		final float[] s = EffectMath.rect(yUp, sa, x0, y0, x1, y1);
		final float[] d = EffectMath.rect(yUp, da, x0, y0, x1, y1);
		// Only the read framebuffer is rebound; the copy lands in the texture bound to unit 0, (x1
		// − x0) × (y1 − y0) pixels, so a box from 10,20 to 110,70 copies 100 × 50.
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, src.fbo);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, dst.texture);
		GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0,
			(int) d[0], (int) d[1], (int) s[0], (int) s[1], x1 - x0, y1 - y0);
	}

	@Override
	public void upload(final Target t, final int w, final int h, final ByteBuffer rgba) {
		// a bound unpack buffer or other pixel store state would change how
		// the data is read: reset them for the upload and restore them after
		final int buffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
		final int rowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
		final int skipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
		final int skipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
		final int alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
		try {
			GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
			GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
			// Alignment 4 fits RGBA8, whose rows are always a multiple of 4 bytes long.
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, t.texture);
			// Writes w × h pixels from the origin, so rgba must hold w × h × 4 bytes.
			GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
		} finally {
			// Restored in the finally even when the upload throws, so the caller's pixel state is
			// unchanged.
			GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, rowLength);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, skipRows);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, skipPixels);
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, alignment);
			GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, buffer);
		}
	}

	@Override
	public void aim(final Target target, final EffectMath.Area area) {
		// The framebuffer stays bound; the target and area are kept for other code in the package.
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, target.fbo);
		aimed = target;
		this.area = area;
	}

	void close() {
		// Fields are zeroed after deleting, so a later ready builds a new program unless failed is
		// already set.
		if (program != 0) GL20.glDeleteProgram(program);
		if (vao != 0) GL30.glDeleteVertexArrays(vao);
		vao = 0;
		program = 0;
	}

	private static int link(final String vertex, final String fragment) {
		final int vs = compile(GL20.GL_VERTEX_SHADER, vertex);
		final int fs;
		try {
			fs = compile(GL20.GL_FRAGMENT_SHADER, fragment);
		} catch (final RuntimeException e) {
			GL20.glDeleteShader(vs);
			throw e;
		}
		final int p = GL20.glCreateProgram();
		GL20.glAttachShader(p, vs);
		GL20.glAttachShader(p, fs);
		// Output o is bound to colour attachment 0 before linking, since such bindings take effect
		// at link time.
		GL30.glBindFragDataLocation(p, 0, "o");
		GL20.glLinkProgram(p);
		// Once linked, the program no longer needs its shaders, so they are detached and deleted.
		GL20.glDetachShader(p, vs);
		GL20.glDetachShader(p, fs);
		GL20.glDeleteShader(vs);
		GL20.glDeleteShader(fs);
		// On link failure the program is deleted and the log is thrown; ready catches it and marks
		// the build failed.
		if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == 0) {
			final String log = GL20.glGetProgramInfoLog(p);
			GL20.glDeleteProgram(p);
			throw new IllegalStateException("weave_effect did not link: " + log);
		}
		return p;
	}

	private static int compile(final int type, final String source) {
		final int s = GL20.glCreateShader(type);
		GL20.glShaderSource(s, source);
		GL20.glCompileShader(s);
		// On compile failure the shader is deleted and its log is thrown.
		if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == 0) {
			final String log = GL20.glGetShaderInfoLog(s);
			GL20.glDeleteShader(s);
			throw new IllegalStateException("weave_effect did not compile: " + log);
		}
		return s;
	}
}
