/*
 * Wraps the planes of a macOS IOSurface as GL rectangle textures that share the surface's memory.
 * open captures the current CGL context and the entry-point address and prepares the call
 * interface once. texture then makes one native call per plane, so it needs that same context
 * current. The interface and its argument-type array stay allocated until close.
 */
package dev.calbevel.armaweave.opengl;

import java.nio.ByteBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.CGL;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Platform;
import org.lwjgl.system.libffi.FFICIF;
import org.lwjgl.system.libffi.LibFFI;

/**
 * Imports an {@code IOSurface} plane as a GL texture without copying:
 * {@code CGLTexImageIOSurface2D} binds the IOSurface's storage to the currently-bound
 * texture. LWJGL has no binding for it, so it is called through libffi with one prepared
 * nine-argument signature, with the GL context current.
 */
final class GlIoSurface {
	private final long context;
	private final long bind;
	/**
	 * cif and types are native allocations, and cif refers to types, so both live as long as this
	 * object.
	 */
	private final FFICIF cif;
	private final PointerBuffer types;

	private GlIoSurface(long context, long bind, FFICIF cif, PointerBuffer types) {
		this.context = context;
		this.bind = bind;
		this.cif = cif;
		this.types = types;
	}

	/** Binds the CGL entry point once. Null off-macOS, when CGL has no current context or
	 *  the entry point is missing. */
	static GlIoSurface open() {
		// The platform check comes first, so the CGL bindings are never touched off macOS.
		if (Platform.get() != Platform.MACOSX) return null;
		try {
			long context = CGL.CGLGetCurrentContext();
			long bind = GL.getFunctionProvider().getFunctionAddress("CGLTexImageIOSurface2D");
			if (context == 0 || bind == 0) return null;
			FFICIF cif = FFICIF.calloc();
			PointerBuffer types = MemoryUtil.memAllocPointer(9)
					.put(LibFFI.ffi_type_pointer.address())   // CGLContextObj
					.put(LibFFI.ffi_type_uint32.address())    // GLenum target
					.put(LibFFI.ffi_type_uint32.address())    // GLenum internalFormat
					.put(LibFFI.ffi_type_sint32.address())    // GLsizei width
					.put(LibFFI.ffi_type_sint32.address())    // GLsizei height
					.put(LibFFI.ffi_type_uint32.address())    // GLenum format
					.put(LibFFI.ffi_type_uint32.address())    // GLenum type
					.put(LibFFI.ffi_type_pointer.address())   // IOSurfaceRef
					.put(LibFFI.ffi_type_uint32.address())    // GLuint plane
					.flip();
			// A nonzero status means libffi rejected the signature; both native allocations are
			// freed before returning null.
			if (LibFFI.ffi_prep_cif(cif, LibFFI.FFI_DEFAULT_ABI, LibFFI.ffi_type_sint32, types) != 0) {
				cif.free();
				MemoryUtil.memFree(types);
				return null;
			}
			return new GlIoSurface(context, bind, cif, types);
		} catch (RuntimeException | LinkageError ex) {
			return null;
		}
	}

	/** Wraps one plane of {@code surface} as a fresh GL texture, or 0 on failure. */
	int texture(long surface, int plane, int dw, int dh, boolean p010) {
		int tex = GL33C.glGenTextures();
		// A rectangle target is addressed in pixel coordinates and has no mipmaps.
		GL33C.glBindTexture(GL33C.GL_TEXTURE_RECTANGLE, tex);
		// For example, the chroma plane of P010 becomes GL_RG16, uploaded as GL_RG with
		// GL_UNSIGNED_SHORT.
		int internal = plane == 0 ? (p010 ? GL33C.GL_R16 : GL33C.GL_R8) : (p010 ? GL33C.GL_RG16 : GL33C.GL_RG8);
		int format = plane == 0 ? GL33C.GL_RED : GL33C.GL_RG;
		int type = p010 ? GL33C.GL_UNSIGNED_SHORT : GL33C.GL_UNSIGNED_BYTE;
		int err;
		try (MemoryStack s = MemoryStack.stackPush()) {
			// libffi takes an array of pointers to each argument value, so every value is stored
			// on the stack first. That frame must stay open until the call returns.
			PointerBuffer args = s.pointers(
					s.pointers(context).address(),
					MemoryUtil.memAddress(s.ints(GL33C.GL_TEXTURE_RECTANGLE)),
					MemoryUtil.memAddress(s.ints(internal)),
					MemoryUtil.memAddress(s.ints(dw)),
					MemoryUtil.memAddress(s.ints(dh)),
					MemoryUtil.memAddress(s.ints(format)),
					MemoryUtil.memAddress(s.ints(type)),
					s.pointers(surface).address(),
					MemoryUtil.memAddress(s.ints(plane)));
			// libffi writes small integer results into a full register-sized slot, so eight bytes
			// are reserved even though only an int is read.
			ByteBuffer ret = s.calloc(8);
			LibFFI.ffi_call(cif, bind, ret, args);
			err = ret.getInt(0);
		}
		// A nonzero CGL status or a pending GL error discards the texture, and 0 tells the caller
		// nothing was bound.
		if (err != 0 || GL33C.glGetError() != GL33C.GL_NO_ERROR) {
			GL33C.glDeleteTextures(tex);
			return 0;
		}
		return tex;
	}

	void close() {
		// Frees the prepared interface and its type array; texture must not be called afterwards.
		cif.free();
		MemoryUtil.memFree(types);
	}
}
