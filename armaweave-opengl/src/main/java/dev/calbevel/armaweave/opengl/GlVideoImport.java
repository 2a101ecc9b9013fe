/*
 * Imports GPU frame memory into the current OpenGL context and keeps each import in one map until
 * its memory stops being live. The constructor probes the context once and fixes the set of kinds
 * it can take, so it runs with the target context current. GlVideoTextures drives the rest: it
 * brackets a frame with hold and release, asks buffer or plane for a GL name per plane, copies
 * texture imports with copy, and calls sweep before GPU frames. Every call assumes the same
 * context is current.
 */
package dev.calbevel.armaweave.opengl;

import dev.calbevel.armaweave.host.GpuImage;
import dev.calbevel.armaweave.host.VideoFrame;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLX;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Platform;

import static org.lwjgl.opengl.EXTMemoryObject.GL_DEVICE_UUID_EXT;
import static org.lwjgl.opengl.EXTMemoryObject.glBufferStorageMemEXT;
import static org.lwjgl.opengl.EXTMemoryObject.glCreateMemoryObjectsEXT;
import static org.lwjgl.opengl.EXTMemoryObject.glDeleteMemoryObjectsEXT;
import static org.lwjgl.opengl.EXTMemoryObject.glGetUnsignedBytevEXT;
import static org.lwjgl.opengl.EXTMemoryObjectFD.GL_HANDLE_TYPE_OPAQUE_FD_EXT;
import static org.lwjgl.opengl.EXTMemoryObjectFD.glImportMemoryFdEXT;
import static org.lwjgl.opengl.GL33C.*;
import static org.lwjgl.system.MemoryUtil.memFree;

/**
 * Imports GPU video memory into the current OpenGL context: CUDA memory as pixel unpack buffers through
 * GL_EXT_memory_object_fd, DMA-BUF planes through EGL, and IOSurfaces as rectangle textures. Imports are
 * cached by memory id and freed by {@link #sweep() sweep} once their memory is no longer live.
 * <p>
 * {@link #hold hold} and {@link #release release} bracket the import work so the caller's pixel-transfer
 * state and {@code GL_TEXTURE_2D} binding are left as found.
 */
public final class GlVideoImport implements GpuImage.Importer, AutoCloseable {
    /**
     * One cache entry for either import form: a CUDA import fills object and buffer and leaves
     * plane null, while a DMA-BUF or IOSurface import leaves both at 0 and keeps the array its
     * opener returned, whose first element is the texture name; for IOSurface the second is the
     * handle that free closes.
     */
    private record Imported(GpuImage.Kind kind, GpuImage.Memory memory, int object, int buffer, long[] plane) {
    }

    /**
     * Fixed at construction; videoModifiers answers only for kinds in this set.
     */
    private final Set<GpuImage.Kind> kinds;
    /**
     * Keyed by the memory id for CUDA buffers, and by the id shifted left one bit and ORed with
     * the plane index for texture planes; entries leave only through sweep or close.
     */
    private final Map<Long, Imported> imported = new HashMap<>();
    /**
     * Null when the memory-object extensions are missing or the UUID query raised a GL error.
     */
    private final byte[] uuid;
    private final GlDmaBuf dmaBuf;
    private final GlIoSurface ioSurface;
    /**
     * One snapshot object reused by every hold and release pair.
     */
    private final GlState held = new GlState();
    /**
     * Scratch read framebuffer for copy, 0 until the first copy creates it; deleted in close.
     */
    private int readFbo;

    public GlVideoImport() {
        var caps = GL.getCapabilities();
        var kinds = EnumSet.noneOf(GpuImage.Kind.class);
        byte[] id = null;
        if (caps.GL_EXT_memory_object && caps.GL_EXT_memory_object_fd) {
            // 16 raw bytes, not a NUL-terminated string: the UUID is binary and can hold interior zeros.
            // A failed query leaves no UUID.
            kinds.add(GpuImage.Kind.CUDA);
            // Zeroed native memory, freed right after its bytes are copied onto the heap array.
            var bytes = MemoryUtil.memCalloc(16);
            glGetUnsignedBytevEXT(GL_DEVICE_UUID_EXT, bytes);
            id = new byte[16];
            bytes.get(0, id);
            memFree(bytes);
            if (glGetError() != GL_NO_ERROR) id = null;
        }
        uuid = id;
        // The DMA-BUF path is opened only when eglPresent holds; a null from GlDmaBuf.open leaves
        // DMA_BUF out of the set.
        dmaBuf = eglPresent() ? GlDmaBuf.open() : null;
        if (dmaBuf != null) kinds.add(GpuImage.Kind.DMA_BUF);
        // GlIoSurface.open is tried on every platform; a null result leaves IOSURFACE out of the
        // set.
        ioSurface = GlIoSurface.open();
        if (ioSurface != null) kinds.add(GpuImage.Kind.IOSURFACE);
        this.kinds = Collections.unmodifiableSet(kinds);
    }

    /** EGL is used only on Linux, when no GLX context is current and lwjgl-egl is on the class path. */
    private static boolean eglPresent() {
        if (Platform.get() != Platform.LINUX || glxCurrent()) return false;
        try {
            // Loads without initializing, so this only tests that the class can be found.
            Class.forName("org.lwjgl.egl.EGL", false, GlVideoImport.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    private static boolean glxCurrent() {
        try {
            // Any failure to reach GLX, such as missing native bindings, counts as no GLX context.
            return GLX.glXGetCurrentContext() != MemoryUtil.NULL;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    @Override public Set<GpuImage.Kind> videoImports() {return kinds;}

    /**
     * Returns a copy so callers cannot change the stored UUID.
     */
    @Override public byte[] deviceUuid() {return uuid == null ? null : uuid.clone();}

    @Override public long[] videoModifiers(GpuImage.Kind kind, VideoFrame.Format layout) {
        // Unsupported kinds get NO_MODIFIERS; only DMA_BUF asks its opener per layout, the other
        // supported kinds get UNMODIFIED, and a null from the opener passes through uncloned.
        if (!kinds.contains(kind)) return GpuImage.NO_MODIFIERS;
        long[] m = kind == GpuImage.Kind.DMA_BUF ? dmaBuf.modifiers(layout) : GpuImage.UNMODIFIED;
        return m == null ? null : m.clone();
    }

    /** A new per-stream texture set that imports through this table. */
    public GlVideoTextures textures() {return new GlVideoTextures(this);}

    /**
     * Snapshots the pixel-transfer state and returns the current {@code GL_TEXTURE_2D} binding, to be handed
     * back to {@link #release release}.
     */
    int hold() {
        held.holdPixels();
        return glGetInteger(GL_TEXTURE_BINDING_2D);
    }

    void release(int texture) {
        // restore what hold() found
        glBindTexture(GL_TEXTURE_2D, texture);
        held.releasePixels();
    }

    /** A {@code GL_PIXEL_UNPACK_BUFFER} over the memory, imported from its file descriptor on first use and
     *  cached by memory id; {@code 0} when the memory has no descriptor or the import fails. */
    int buffer(GpuImage.Memory memory) {
        // A cache hit returns the existing buffer without touching the descriptor again.
        var existing = imported.get(memory.id());
        if (existing != null) return existing.buffer;
        // The handle is taken as a file descriptor; a negative value means there is none to
        // import.
        int fd = (int) memory.handle();
        if (fd < 0) return 0;
        int object = glCreateMemoryObjectsEXT();
        // Under GL_EXT_memory_object_fd a successful import passes ownership of the descriptor to
        // GL, which is why it is closed here only on failure.
        glImportMemoryFdEXT(object, memory.size(), GL_HANDLE_TYPE_OPAQUE_FD_EXT, fd);
        int buffer = glGenBuffers();
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, buffer);
        // The whole imported size becomes immutable storage of the buffer, starting at offset 0 of
        // the memory object.
        glBufferStorageMemEXT(GL_PIXEL_UNPACK_BUFFER, memory.size(), object, 0L);
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
        // One error check covers the import, the storage call and the bindings; on failure
        // everything created here is deleted and nothing is cached, so the next call tries again.
        if (glGetError() != GL_NO_ERROR) {
            memory.close(fd);
            glDeleteBuffers(buffer);
            glDeleteMemoryObjectsEXT(object);
            return 0;
        }
        imported.put(memory.id(), new Imported(GpuImage.Kind.CUDA, memory, object, buffer, null));
        return buffer;
    }

    /**
     * The texture of a DMA-BUF or IOSurface plane, imported on first use and cached by memory id and plane
     * index; {@code 0} when it cannot be imported.
     */
    int plane(VideoFrame frame, GpuImage image, int index, int w, int h) {
        // Example: memory id 5 and plane 1 give key 11.
        long key = (image.memory(index).id() << 1) | index;
        var entry = imported.get(key);
        if (entry != null) return (int) entry.plane[0];
        // DMA_BUF goes to the EGL opener when one was opened; every other kind is treated as an
        // IOSurface.
        long[] t = image.kind() == GpuImage.Kind.DMA_BUF
                ? (dmaBuf == null ? null : dmaBuf.texture(frame, image, index, w, h)) : surface(frame, image, index);
        // A failed import is not cached, so the next frame tries again.
        if (t == null) return 0;
        imported.put(key, new Imported(image.kind(), image.memory(index), 0, 0, t));
        return (int) t[0];
    }

    /** An IOSurface-backed {@code GL_TEXTURE_RECTANGLE} over plane {@code index}, chroma planes at half size,
     *  leaving the rectangle binding as found. {@code {textureId, handle}}, or {@code null}. */
    private long[] surface(VideoFrame frame, GpuImage image, int index) {
        if (ioSurface == null) return null;
        var memory = image.memory(index);
        long handle = memory.handle();
        if (handle <= 0) return null;
        // Coded size, not the w and h the caller passes to plane; chroma planes get half of it
        // rounded up, so a coded width of 1921 gives 961.
        int w = image.codedWidth(), h = image.codedHeight();
        int was = glGetInteger(GL_TEXTURE_BINDING_RECTANGLE);
        int texture = ioSurface.texture(handle, index, index == 0 ? w : (w + 1) / 2,
                index == 0 ? h : (h + 1) / 2, frame.layout() == VideoFrame.Format.P010);
        // Rebinding the saved name keeps the caller's rectangle binding, which hold and release do
        // not cover.
        glBindTexture(GL_TEXTURE_RECTANGLE, was);
        if (texture == 0) {
            // On failure the handle is closed here; on success it is kept in the entry and closed
            // by free.
            memory.close(handle);
            return null;
        }
        return new long[] {texture, handle};
    }

    /** Copies a region of an imported texture into {@code to} through a scratch read framebuffer, restoring
     *  the read framebuffer binding. The source target follows the kind: an IOSurface import is a rectangle
     *  texture and must be attached as one. */
    void copy(GpuImage g, int from, int x, int y, int w, int h, int to) {
        int target = g.kind() == GpuImage.Kind.IOSURFACE ? GL_TEXTURE_RECTANGLE : GL_TEXTURE_2D;
        // Created once and reused by every later copy.
        if (readFbo == 0) readFbo = glGenFramebuffers();
        int was = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, readFbo);
        // The source becomes the read buffer that glCopyTexSubImage2D reads, with x and y picking
        // the region's corner in it.
        glFramebufferTexture2D(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, target, from, 0);
        // Leaves GL_TEXTURE_2D bound to the destination; the caller's release restores it.
        glBindTexture(GL_TEXTURE_2D, to);
        glCopyTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, x, y, w, h);
        // Detaching keeps the scratch framebuffer from referencing a texture that sweep or close
        // may delete.
        glFramebufferTexture2D(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, target, 0, 0);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, was);
    }

    /** Frees the imports whose memory is no longer live. */
    void sweep() {
        var entries = imported.values().iterator();
        while (entries.hasNext()) {
            var entry = entries.next();
            if (entry.memory.live()) continue;          // still in use
            free(entry);
            // Removing through the iterator keeps the walk over the map valid.
            entries.remove();
        }
    }

    private void free(Imported entry) {
        if (entry.kind == GpuImage.Kind.DMA_BUF) {
            dmaBuf.free(entry.plane);
        } else if (entry.kind == GpuImage.Kind.IOSURFACE) {
            // plane[1] is the IOSurface handle that surface kept, closed after the texture is
            // deleted.
            glDeleteTextures((int) entry.plane[0]);
            entry.memory.close(entry.plane[1]);
        } else {
            // CUDA entries: the buffer is deleted before the memory object backing its storage.
            glDeleteBuffers(entry.buffer);
            glDeleteMemoryObjectsEXT(entry.object);
        }
    }

    @Override public void close() {
        // Frees every entry whether or not its memory is still live.
        for (var entry : imported.values()) free(entry);
        imported.clear();
        if (readFbo != 0) glDeleteFramebuffers(readFbo);
        readFbo = 0;
        if (ioSurface != null) ioSurface.close();
    }
}
