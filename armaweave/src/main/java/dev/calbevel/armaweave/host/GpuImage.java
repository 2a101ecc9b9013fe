/*
 * Describes one GPU video frame as two planes, each drawn from one of several native memory blocks
 * at an offset and stride, along with a modifier, fourcc codes and a coded size. Frames are made
 * through Builder and checked once in the constructor. Importer lets a host report which Kinds it
 * can import, and an optional Download turns the frame back into a VideoFrame. The accessors and
 * toBuilder hand out the same arrays the image holds, so an array a caller changes is changed for
 * every image sharing it.
 */
package dev.calbevel.armaweave.host;

import java.util.Arrays;
import java.util.Set;

/**
 * One GPU video frame in NV12 or P010, handed over as two planes over native memory blocks,
 * with an optional {@link #downloader} that reads it back into a software frame.
 */
public final class GpuImage {
    /** How the frame's memory is shared. */
    public enum Kind { CUDA, DMA_BUF, IOSURFACE }

    /** A block of memory one or both planes are drawn from. */
    public interface Memory {
        /** Identifies the allocation. */
        long id();
        /** Size in bytes. */
        long size();
        /** The native handle. */
        long handle();
        /** Releases an import made over this memory. */
        void close(long token);
        /** Whether the allocation is still valid. */
        boolean live();
    }

    /** Reads the frame back into a software frame. */
    public interface Download {
        VideoFrame download();
    }

    /** What a host can import. */
    public interface Importer {
        /** Which kinds this importer can import. */
        default Set<Kind> videoImports() { return NONE; }
        /** Null for an importable kind, {@link #NO_MODIFIERS} otherwise. */
        default long[] videoModifiers(Kind kind, VideoFrame.Format layout) {
            // Example: an importer that reports only DMA_BUF gets null for DMA_BUF and an empty
            // array for CUDA.
            return videoImports().contains(kind) ? null : NO_MODIFIERS;
        }
        /** The device identity, or null. */
        default byte[] deviceUuid() { return null; }
    }

    /**
     * The default import set, so an Importer that overrides nothing imports no kind.
     */
    public static final Set<Kind> NONE = Set.of();
    public static final long[] NO_MODIFIERS = new long[0];
    /** A modifier list holding only the zero modifier. */
    public static final long[] UNMODIFIED = {0};

    private final Kind kind;
    private final VideoFrame.Format layout;
    private final Memory[] memories;
    private final int[] planeMemory;
    private final long[] offsets;
    private final int[] strides;
    private final long modifier;
    private final int[] fourcc;
    private final int codedWidth, codedHeight;
    private final Download downloader;

    /**
     * Fields are assigned before the checks, so the checks read the values the image will hold.
     */
    private GpuImage(Builder b) {
        this.kind = b.kind;
        this.layout = b.layout;
        this.memories = b.memories;
        this.planeMemory = b.planeMemory;
        this.offsets = b.offsets;
        this.strides = b.strides;
        this.modifier = b.modifier;
        this.fourcc = b.fourcc;
        this.codedWidth = b.codedWidth;
        this.codedHeight = b.codedHeight;
        this.downloader = b.downloader;
        /* The planes are read by index later, so a malformed frame fails here instead. */
        if (layout != VideoFrame.Format.NV12
                && layout != VideoFrame.Format.P010)
            throw new IllegalArgumentException("A GPU image is laid out as NV12 or P010, not "
                    + layout);
        // Each per-plane array has exactly two entries: index 0 for the luma plane and index 1 for
        // the interleaved chroma plane in both layouts.
        if (planeMemory.length != 2 || offsets.length != 2 || strides.length != 2
                || fourcc.length != 2)
            throw new IllegalArgumentException("A GPU image has two planes");
        // Both planes may name the same block, as with planeMemory {0, 0} over a single
        // allocation.
        for (int m : planeMemory)
            if (m < 0 || m >= memories.length)
                throw new IllegalArgumentException("A plane names no block of memory");
        if (codedWidth < 0 || codedHeight < 0)
            throw new IllegalArgumentException("A coded size is not negative");
    }

    public static Builder builder(Kind kind, VideoFrame.Format layout) {
        return new Builder(kind, layout);
    }

    /**
     * Copies array references, not contents, so the new builder shares arrays with this image
     * until a setter replaces one.
     */
    public Builder toBuilder() {
        Builder b = new Builder(kind, layout);
        b.memories = memories;
        b.planeMemory = planeMemory;
        b.offsets = offsets;
        b.strides = strides;
        b.modifier = modifier;
        b.fourcc = fourcc;
        b.codedWidth = codedWidth;
        b.codedHeight = codedHeight;
        b.downloader = downloader;
        return b;
    }

    public Kind kind() { return kind; }

    public VideoFrame.Format layout() { return layout; }

    /**
     * Returns the stored array itself, as do the other array accessors.
     */
    public Memory[] memories() { return memories; }
    public int[] planeMemory() { return planeMemory; }
    public long[] offsets() { return offsets; }
    public int[] strides() { return strides; }
    public long modifier() { return modifier; }

    public int[] fourcc() { return fourcc; }

    public int codedWidth() { return codedWidth; }

    public int codedHeight() { return codedHeight; }

    public Download downloader() { return downloader; }

    @Override
    public String toString() {
        return "GpuImage[kind=" + kind + ", layout=" + layout + ", memories="
                + Arrays.toString(memories) + ", planeMemory=" + Arrays.toString(planeMemory)
                + ", offsets=" + Arrays.toString(offsets) + ", strides=" + Arrays.toString(strides)
                + ", modifier=" + modifier + ", fourcc=" + Arrays.toString(fourcc) + ", codedWidth="
                + codedWidth + ", codedHeight=" + codedHeight + ", downloader=" + downloader + "]";
    }

    /**
     * An array left unset stays null and makes build fail; modifier and the coded sizes default to
     * zero, and downloader may stay null.
     */
    public static final class Builder {
        private Kind kind;
        private VideoFrame.Format layout;
        private Memory[] memories;
        private int[] planeMemory;
        private long[] offsets;
        private int[] strides;
        private long modifier;
        private int[] fourcc;
        private int codedWidth;
        private int codedHeight;
        private Download downloader;

        private Builder(Kind kind,
                        VideoFrame.Format layout) {
            this.kind = kind;
            this.layout = layout;
        }

        public Builder memories(Memory[] v) { this.memories = v; return this; }
        public Builder planeMemory(int[] v) { this.planeMemory = v; return this; }
        public Builder offsets(long[] v) { this.offsets = v; return this; }
        public Builder strides(int[] v) { this.strides = v; return this; }
        public Builder modifier(long v) { this.modifier = v; return this; }
        public Builder fourcc(int[] v) { this.fourcc = v; return this; }
        public Builder codedWidth(int v) { this.codedWidth = v; return this; }
        public Builder codedHeight(int v) { this.codedHeight = v; return this; }
        public Builder downloader(Download v) { this.downloader = v; return this; }

        public GpuImage build() { return new GpuImage(this); }
    }

    /**
     * Null when the image was built without a downloader; otherwise each call runs the downloader
     * again.
     */
    public VideoFrame download() {
        return downloader == null ? null : downloader.download();
    }

    /** The memory a plane is drawn from. */
    public Memory memory(int plane) {
        // plane is 0 or 1; planeMemory was range-checked at construction, so only a plane outside
        // that range can throw here.
        return memories[planeMemory[plane]];
    }

    /** The X corner of a plane within an IOSURFACE buffer, in texels; zero for other kinds. */
    public int cornerX(int plane, int texelBytes) {
        // The offset's remainder within a row, in bytes, divided by texelBytes. Example: stride
        // 4096, offset 8448 and texelBytes 2 give 256 bytes, so x is 128.
        return kind == Kind.IOSURFACE
                ? (int) (offsets[plane] % strides[plane]) / texelBytes : 0;
    }

    /** The row corner of a plane within an IOSURFACE buffer; zero for other kinds. */
    public int cornerY(int plane) {
        // The number of whole rows in the offset. Example: stride 4096 and offset 8448 give row 2,
        // matching cornerX's 128 for the same plane.
        return kind == Kind.IOSURFACE ? (int) (offsets[plane] / strides[plane]) : 0;
    }
}
