/*
 * Holds the attributes of one master-playlist variant, which cannot be changed: position, URI,
 * bandwidths, resolution, frame rate, codecs and bound audio and subtitle groups. The shorter
 * constructor is for variants without a subtitle group and passes null for it. `HlsTexts` reads
 * `subtitleGroup` to pick its renditions, and `toString` prints a compact summary of index,
 * bandwidth, size and codecs.
 */
package dev.calbevel.armaweave.media.hls;

public final class HlsVariant {

    private final int index;
    private final String uri;
    private final long bandwidth, averageBandwidth;
    private final int width, height;
    private final double frameRate;
    private final String codecs;
    private final String audioGroup;
    private final String subtitleGroup;

    HlsVariant(int index, String uri, long bandwidth, long averageBandwidth,
            int width, int height, double frameRate, String codecs, String audioGroup) {
        // Delegates with a null subtitle group, which `HlsTexts` treats as having no subtitle
        // renditions.
        this(index, uri, bandwidth, averageBandwidth, width, height, frameRate, codecs, audioGroup, null);
    }

    HlsVariant(int index, String uri, long bandwidth, long averageBandwidth,
            int width, int height, double frameRate, String codecs, String audioGroup, String subtitleGroup) {
        this.index = index;
        this.uri = uri;
        this.bandwidth = bandwidth;
        this.averageBandwidth = averageBandwidth;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.codecs = codecs;
        this.audioGroup = audioGroup;
        this.subtitleGroup = subtitleGroup;
    }

    public int index() { return index; }
    public String uri() { return uri; }
    /** Bits per second as the master declares it. */
    public long bandwidth() { return bandwidth; }
    /** Average bits per second. */
    public long averageBandwidth() { return averageBandwidth; }
    public int width() { return width; }
    public int height() { return height; }
    public double frameRate() { return frameRate; }
    /** The CODECS attribute, e.g. {@code avc1.640028,mp4a.40.2}. */
    public String codecs() { return codecs; }
    /** The GROUP-ID of the bound audio group. */
    public String audioGroup() { return audioGroup; }
    /** The GROUP-ID of the bound subtitle group, or null. */
    public String subtitleGroup() { return subtitleGroup; }

    @Override public String toString() {
        return "HlsVariant[" + index + " " + bandwidth + "bps " + width + "x" + height + " " + codecs + "]";
    }
}
