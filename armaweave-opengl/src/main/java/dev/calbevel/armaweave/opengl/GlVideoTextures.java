/*
 * Keeps the per-plane textures of one video stream current on the GL thread and tracks when the
 * GPU has finished with each upload's source. Every path runs begin, which reaps signaled fences,
 * snapshots state through the importer and remakes textures on a layout or size change; then the
 * planes are written; then end computes shader parameters, prepares ring slots and restores state.
 * Each upload queues a fence naming its ring slot and any release, and retire later hands slots
 * back to the UploadRing and runs releases in the order the work was issued.
 */
package dev.calbevel.armaweave.opengl;

import dev.calbevel.armaweave.gpu.StagedFrame;
import dev.calbevel.armaweave.gpu.UploadRing;
import dev.calbevel.armaweave.gpu.VideoShader;
import dev.calbevel.armaweave.host.GpuImage;
import dev.calbevel.armaweave.host.VideoConvert;
import dev.calbevel.armaweave.host.VideoFrame;
import dev.calbevel.armaweave.host.VideoStager;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.lwjgl.opengl.GL33C.*;

/**
 * The textures of one video stream on the OpenGL view: one per plane, recreated when the layout or size
 * changes. Conversion to RGB happens in the shader ({@link VideoShader}).
 * <p>
 * Frames arrive three ways:
 * <ul>
 *   <li><em>on-card</em> — a GPU frame the importer can take: one buffer-to-texture or texture-to-texture
 *       copy per plane; its release runs once the copy's fence is reaped.</li>
 *   <li><em>staged</em> — a host frame that {@link #stage stage} already wrote into an {@link UploadRing}
 *       slot: uploaded from that slot's unpack buffer.</li>
 *   <li><em>inline</em> — any other host frame, and GPU frames the importer cannot take after downloading
 *       them: copied into a ring slot or a spare buffer and uploaded.</li>
 * </ul>
 * {@code show} leaves the {@code GL_TEXTURE_2D} binding and the pixel-transfer state as found.
 */
public final class GlVideoTextures implements VideoStager, AutoCloseable {
    private static final long WAIT_NANOS = 1_000_000_000L;              // finish() waits up to 1s per fence

    /**
     * Shared empty array, so a fresh or freed stream reports zero planes.
     */
    private static final int[] NONE = {};
    /** {@code MAP_WRITE_BIT | MAP_UNSYNCHRONIZED_BIT}: write-only, no implicit synchronization. */
    private static final int MAP = 0x0022;

    /**
     * The importer that created this stream; it also supplies hold and release around each frame.
     */
    private final GlVideoImport cards;
    /**
     * Plane-indexed arrays, all the same length, replaced together by make.
     */
    private int[] textures = NONE;
    private int[] internal = NONE;
    private int[] widths = NONE;
    private int[] heights = NONE;
    /**
     * Layout and size the textures were made for; begin compares each frame with them, and null
     * forces the next make.
     */
    private VideoFrame.Format format;
    private int width, height;
    private boolean onCard;
    /**
     * Filled in end for every frame and handed out by params(out).
     */
    final float[] params = new float[24];           // conversion parameters for VideoShader, set per frame

    // textures are reused while the frame's layout and size stay the same
    private final int[] from = new int[3];          // per-plane import: unpack buffer or texture name

    // CPU upload path: one pixel unpack buffer per UploadRing slot, mapped while the ring fills it and
    // unmapped when it is uploaded. The ring tracks slot state; this class owns the GL buffers.
    private final UploadRing uploads = new UploadRing();
    private int[] buffers = NONE;           // slot → PIXEL_UNPACK_BUFFER, grown with the ring
    private int[] stored = NONE;            // slot → allocated bytes
    /**
     * True while the slot's buffer has a live mapping, so map can end it before mapping again.
     */
    private boolean[] mapped = new boolean[0];

    // completion watcher: a FIFO of fences, each with an optional release and the ring slot it reads,
    // reaped from begin(), poll() and finish(). Arrays, grown when full.
    private long[] fences = new long[4];
    private Runnable[] releases = new Runnable[4];          // null when the frame was already released
    private int[] reads = new int[4];                       // ring slot still reading the bytes, or -1
    /**
     * Index of the oldest queued fence; pending entries follow it, wrapping at the array length.
     */
    private int head;
    private int pending;
    private int releasing;                                  // queued fences that carry a release

    GlVideoTextures(GlVideoImport cards) {
        this.cards = cards;
    }

    public void show(VideoFrame frame, Runnable release) {
        // A negative slot sends the frame down the inline path below.
        int slot = frame.texture() instanceof StagedFrame s ? uploads.claim(s) : -1;
        if (slot >= 0) {                            // the bytes are already in a ring slot
            // begin runs as an argument, so fences are reaped and textures remade before the
            // upload reads them.
            upload(slot, frame, begin(frame));
            if (release != null) release.run();     // the ring owns the bytes
            return;
        }
        int was = begin(frame);
        if (frame.format() == VideoFrame.Format.GPU) cards.sweep();     // free imports whose memory died
        // onCard is per frame: write sets it for inline frames and upload clears it for ring
        // frames.
        onCard = write(frame);
        // Slot -1: an on-card copy reads no ring slot, only the imported memory.
        if (onCard) pend(release, -1);              // on-card: release once the copy's fence signals
        end(frame, was);
        if (!onCard && release != null) release.run(); // the bytes were copied; the source is free
    }

    @Override public StagedFrame stage(VideoFrame frame, Runnable release) {
        // GPU and texture frames stay inline; only frames with host bytes go through the ring
        VideoFrame.Format f = frame.format();
        return f != VideoFrame.Format.GPU && f != VideoFrame.Format.TEXTURE ? uploads.stage(frame, release) : null;
    }

    public void show(StagedFrame staged) {
        // The value send returns is used by upload as an index into buffers.
        int buffer = uploads.send(staged);          // GL thread: the bytes are already in the buffer
        VideoFrame frame = staged.frame();
        upload(buffer, frame, begin(frame));
    }

    private void upload(int buffer, VideoFrame frame, int was) {
        upload(buffer, frame);
        // Ring uploads never land on-card, so the flag is cleared for this frame.
        onCard = false;
        end(frame, was);
    }

    private int begin(VideoFrame frame) {
        // A zero timeout never blocks; it only reaps fences that have signaled.
        retire(0);                                  // reap fences that have already signaled
        int was = cards.hold();
        // Any change of layout, width or height deletes and recreates every plane texture, so the
        // first frame and any resize allocate new storage.
        if (frame.layout() != format || frame.width() != width || frame.height() != height) make(frame);
        // plane rows are tightly packed
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
        return was;
    }

    private void end(VideoFrame frame, int was) {
        VideoShader.params(frame, params);
        fill();                                     // prepare ring slots while the GPU reads this frame
        // Restores the binding begin saved and the pixel-transfer state, including the unpack
        // alignment begin set.
        cards.release(was);
    }

    public boolean poll() {
        retire(0);                                  // true once every queued release has run
        // Entries without a release, such as ring uploads, do not count here.
        return releasing == 0;
    }

    public void finish() {
        // Waits on each fence only while releases are pending; once the last release has run,
        // fences still unsignaled stay queued.
        retire(WAIT_NANOS);
    }

    public int planes() {return textures.length;}

    public int texture(int plane) {
        // planes past the last texture clamp to it
        return textures.length == 0 ? 0 : textures[Math.min(plane, textures.length - 1)];
    }

    public int target() {return GL_TEXTURE_2D;}

    /** The sized internal format of a plane's texture. */
    public int internalFormat(int plane) {return internal[plane];}

    /** Width of a plane's texture, which can differ from the frame width. */
    public int width(int plane) {return widths[plane];}

    /** Height of a plane's texture, which can differ from the frame height. */
    public int height(int plane) {return heights[plane];}

    public VideoFrame.Format layout() {return format;}

    /** Whether <em>this frame</em> arrived on-card — textures the view owns. Per frame, not per stream. */
    public boolean onCard() {return onCard;}

    /** Copies the conversion parameters {@link VideoShader} computed for the current frame. */
    public void params(float[] out) {System.arraycopy(params, 0, out, 0, 24);}

    private void make(VideoFrame frame) {
        // Deletes only the textures; ring buffers and queued fences survive a remake.
        free();
        format = frame.layout();
        width = frame.width();
        height = frame.height();

        // Plane count, channels and plane sizes all come from VideoShader for this frame.
        int n = VideoShader.planes(frame);
        textures = new int[n];
        internal = new int[n];
        widths = new int[n];
        heights = new int[n];
        boolean wide = VideoConvert.sampleBytes(frame) == 2;
        for (int i = 0; i < n; i++) {
            textures[i] = glGenTextures();
            glBindTexture(GL_TEXTURE_2D, textures[i]);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            // clamp so sampling at the edges never wraps
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            // format by the plane's channel count; 8 or 16 bits per channel by the frame's sample size
            int channels = VideoShader.channels(frame, i);
            // Example: two channels with 2-byte samples give GL_RG16, uploaded as GL_RG with
            // GL_UNSIGNED_SHORT; four channels always give GL_RGBA8.
            internal[i] = channels == 4 ? GL_RGBA8 : channels == 2 ? (wide ? GL_RG16 : GL_RG8) : (wide ? GL_R16 : GL_R8);
            widths[i] = VideoShader.planeWidth(frame, i);
            heights[i] = VideoShader.planeHeight(frame, i);
            // A null pointer allocates storage without contents; each frame fills it later.
            glTexImage2D(GL_TEXTURE_2D, 0, internal[i], widths[i], heights[i], 0, layout(channels), type(frame), (ByteBuffer) null);
        }
    }

    /**
     * Uploads the frame: an on-card copy where the importer can take it, else the host bytes, downloading
     * a GPU frame that could not be imported.
     *
     * @return whether the frame landed on-card.
     */
    private boolean write(VideoFrame frame) {
        boolean gpu = frame.format() == VideoFrame.Format.GPU;
        // Only GPU frames try the on-card path; card can leave a CUDA plane's row length set,
        // which the next line clears.
        boolean card = gpu && card(frame, (GpuImage) frame.texture());
        glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);          // back to tightly packed rows after card()
        // Host frames upload as they are; a GPU frame that failed the on-card path is downloaded,
        // and a null download or one still in GPU format uploads nothing.
        VideoFrame planes = !gpu ? frame : card ? null : ((GpuImage) frame.texture()).download();
        if (planes != null && planes.format() != VideoFrame.Format.GPU) planes(planes);
        return card;
    }

    /** Uploads host planes through a ring slot, or through a spare buffer mapped on demand when none is
     *  free. */
    private void planes(VideoFrame frame) {
        int bytes = UploadRing.bytes(frame);
        int slot = uploads.take(bytes);
        if (slot < 0) slot = spare(bytes);
        if (slot < 0) return;                       // no buffer: the frame is not uploaded
        UploadRing.write(uploads.memory(slot), frame);
        // Marked sent before the upload, which unmaps the slot and queues the fence that returns
        // it.
        uploads.sent(slot);
        upload(slot, frame);
    }

    /** Unmaps the slot's buffer and uploads every plane from it. */
    private void upload(int slot, VideoFrame frame) {
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, buffers[slot]);
        mapped[slot] = false;                       // the unmap below ends the mapping, whatever it reports
        // glUnmapBuffer returns false when the contents became undefined while mapped; the planes
        // are then skipped, but the fence is still queued so the slot returns to the ring.
        if (glUnmapBuffer(GL_PIXEL_UNPACK_BUFFER)) {
            // Every plane reads its own byte offset in the one slot buffer, using the packing
            // begin set.
            for (int i = 0; i < textures.length; i++) {
                glBindTexture(GL_TEXTURE_2D, textures[i]);
                // offsets are byte offsets into the bound unpack buffer
                glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, widths[i], heights[i], layout(VideoShader.channels(frame, i)),
                        type(frame), UploadRing.offset(frame, i));
            }
        }
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
        pend(null, slot);                           // the slot returns to the ring once this fence signals
    }

    /** Deletes the buffers of stale slots, then maps the slots the ring wants prepared. */
    private void fill() {
        // Stale slots lose their buffer and size here; map creates a new buffer if the slot is
        // prepared again.
        for (int slot; (slot = uploads.stale()) >= 0;) {
            glDeleteBuffers(buffers[slot]);         // deleting the buffer also drops its mapping
            buffers[slot] = 0;
            stored[slot] = 0;
            mapped[slot] = false;
        }
        for (int slot; (slot = uploads.prepare()) >= 0;) {
            ByteBuffer buffer = map(slot, uploads.wantBytes());
            if (buffer == null) {
                uploads.failed(slot);
                // The first mapping failure stops preparation for this frame; end calls fill again
                // on the next one.
                return;
            }
            uploads.ready(slot, buffer);
        }
    }

    /** Maps a spare slot for an inline upload; {@code -1} when there is none. */
    private int spare(int bytes) {
        int slot = uploads.spare(bytes);
        if (slot < 0) return -1;
        ByteBuffer buffer = map(slot, bytes);
        if (buffer == null) {
            uploads.failed(slot);
            return -1;
        }
        uploads.hold(slot, buffer);
        return slot;
    }

    /** Maps the slot's unpack buffer, creating or growing it as needed; {@code null} when mapping fails. */
    private ByteBuffer map(int slot, int bytes) {
        if (slot >= buffers.length) {
            // Example: a ring of 6 slots grows the arrays to 10; new entries start at 0 and false.
            int n = uploads.size() + 4;             // the ring may grow later
            buffers = Arrays.copyOf(buffers, n);
            stored = Arrays.copyOf(stored, n);
            mapped = Arrays.copyOf(mapped, n);
        }
        if (buffers[slot] == 0) buffers[slot] = glGenBuffers();
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, buffers[slot]);
        // end a mapping left from before
        if (mapped[slot]) glUnmapBuffer(GL_PIXEL_UNPACK_BUFFER);
        if (stored[slot] < bytes) {
            // storage only grows
            glBufferData(GL_PIXEL_UNPACK_BUFFER, bytes, GL_STREAM_DRAW);
            stored[slot] = bytes;
        }
        // Maps the whole stored size, which can exceed bytes; the last argument lets LWJGL reuse
        // the slot's previous ByteBuffer object.
        ByteBuffer buffer = glMapBufferRange(GL_PIXEL_UNPACK_BUFFER, 0, stored[slot], MAP, uploads.memory(slot));
        mapped[slot] = buffer != null;
        // Unbound so a later glTexImage2D with a null pointer, as in make, is not read as an
        // offset into this buffer.
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
        return buffer;
    }

    /** On-card presentation: one copy per plane, the bytes never leave the GPU. Returns false when any plane
     *  cannot be imported. */
    private boolean card(VideoFrame frame, GpuImage image) {
        // CUDA memory arrives as unpack buffers; every other kind arrives as textures copied
        // through the importer's framebuffer.
        boolean texture = image.kind() != GpuImage.Kind.CUDA;
        // from holds up to three names; every plane is imported before any copy, so a failure
        // leaves the textures untouched and write falls back to downloading.
        for (int i = 0; i < textures.length; i++) {
            from[i] = texture ? cards.plane(frame, image, i, widths[i], heights[i])
                    : cards.buffer(image.memory(i));
            if (from[i] == 0) return false;
        }
        for (int i = 0; i < textures.length; i++) {
            int w = widths[i], h = heights[i];
            if (texture) {
                cards.copy(image, from[i], image.cornerX(i, VideoShader.texelBytes(frame, i)), image.cornerY(i), w, h, textures[i]);
            } else {
                glBindTexture(GL_TEXTURE_2D, textures[i]);
                glBindBuffer(GL_PIXEL_UNPACK_BUFFER, from[i]);
                // row length in texels: the plane's byte stride over the bytes per texel
                glPixelStorei(GL_UNPACK_ROW_LENGTH, image.strides()[i] / VideoShader.texelBytes(frame, i));
                // Example: a 4096-byte stride with 2-byte texels gives a row length of 2048; the
                // plane offset is a byte offset into the imported buffer.
                glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, w, h, layout(VideoShader.channels(frame, i)), type(frame), image.offsets()[i]);
            }
        }
        // Cleared before returning so later uploads bind their own unpack buffer; write then
        // resets the row length.
        glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
        return true;
    }

    // queues a fence behind the work just issued, growing the ring when full
    private void pend(Runnable release, int slot) {
        if (pending == fences.length) grow();
        // Example: head 3 and pending 2 in an array of 4 put the new fence at index 1.
        int at = (head + pending) % fences.length;
        // The fence follows every command issued so far, so it signals only after this frame's
        // copies or uploads finish.
        fences[at] = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        releases[at] = release;
        reads[at] = slot;
        pending++;
        // Only fences with a release count toward poll.
        if (release != null) releasing++;
    }

    /** Grows the watcher rings in lockstep, preserving FIFO order from {@code head}. */
    private void grow() {
        int n = fences.length;
        long[] nextFences = new long[n * 2];
        Runnable[] nextReleases = new Runnable[n * 2];
        int[] nextReads = new int[n * 2];
        // Example: length 4, head 3 and four pending copy indices 3, 0, 1, 2 to 0 through 3,
        // leaving index 4 as the next free one.
        for (int i = 0; i < pending; i++) {
            nextFences[i] = fences[(head + i) % n];
            nextReleases[i] = releases[(head + i) % n];
            nextReads[i] = reads[(head + i) % n];
        }
        fences = nextFences;
        releases = nextReleases;
        reads = nextReads;
        head = 0;
    }

    /**
     * Reaps fences in FIFO order from the head. While a release is queued, waits up to {@code nanos} on each
     * fence and reaps it even if the wait times out; otherwise stops at the first unsignaled fence.
     */
    private void retire(long nanos) {
        while (pending > 0) {
            long sync = fences[head];
            // wait only while a release is pending
            long wait = releasing > 0 ? nanos : 0;
            // The flush bit, set only when waiting, makes sure the fence's commands are submitted
            // so the wait can end.
            if (glClientWaitSync(sync, wait != 0 ? GL_SYNC_FLUSH_COMMANDS_BIT : 0, wait) == GL_TIMEOUT_EXPIRED && wait == 0) return;
            glDeleteSync(sync);
            Runnable release = releases[head];
            int slot = reads[head];
            // Clears the stored reference once the release has been taken.
            releases[head] = null;
            head = (head + 1) % fences.length;
            pending--;
            if (slot >= 0) uploads.landed(slot);    // the slot's buffer is reusable from this moment
            if (release == null) continue;         // no release attached
            releasing--;
            release.run();                          // the copy finished; the source may be reused
        }
    }

    /** Pixel-transfer format for a plane's channel count. */
    private static int layout(int channels) {
        // Any count other than 1 or 2 channels maps to GL_RGBA.
        return channels == 1 ? GL_RED : channels == 2 ? GL_RG : GL_RGBA;
    }

    private static int type(VideoFrame frame) {
        // Two-byte samples upload as 16-bit unsigned; every other sample size uploads as 8-bit.
        return VideoConvert.sampleBytes(frame) == 2 ? GL_UNSIGNED_SHORT : GL_UNSIGNED_BYTE;
    }

    private void free() {
        if (textures.length > 0) glDeleteTextures(textures);
        textures = NONE;
    }

    /** Closes the upload ring without deleting any GL object. */
    void abandon() {
        // Only the ring is closed; textures, buffers, fences and queued releases stay as they are.
        uploads.close();
    }

    @Override public void close() {
        finish();                                   // wait for queued releases
        while (pending > 0) {                       // fences still unsignaled are dropped
            glDeleteSync(fences[head]);
            pending--;
            head = (head + 1) % fences.length;
        }
        free();
        // A null format makes the next frame rebuild the textures if the stream is shown again.
        format = null;
        // The ring is closed before the buffers whose mapped memory it was given are deleted.
        uploads.close();
        for (int b : buffers) if (b != 0) glDeleteBuffers(b);   // deleting a mapped buffer unmaps it
        buffers = NONE;
        stored = NONE;
        mapped = new boolean[0];
    }
}
