/*
 * Represents one immutable transport command aimed at a media element, built only through the
 * static factories. Each factory fills the fields its Kind uses and sets the rest to fixed
 * placeholders: NaN for time and volume, false for the flags and NO_TRACK for the track. A
 * consumer switches on kind() and reads only the matching field, and toString follows the same
 * split.
 */
package dev.calbevel.armaweave.embed;

/**
 * A transport command for one media element.
 */
public final class MediaCommand {

    /**
     * Track value for commands that carry no text track.
     */
    public static final int NO_TRACK = -1;

    /**
     * Media command categories.
     */
    public enum Kind { PLAY, PAUSE, SEEK, VOLUME, FULLSCREEN, TEXT_TRACK }

    /** The source element to drive. */
    private final Object element;

    /** The command category. */
    private final Kind kind;

    /** The target time for seek commands. */
    private final double time;

    /** The target volume for volume commands. */
    private final double volume;

    /** Whether volume commands mute the element. */
    private final boolean muted;

    /** Whether fullscreen commands enter fullscreen. */
    private final boolean fullscreen;

    /** The selected text-track index, or NO_TRACK. */
    private final int track;

    /**
     * Private, so every instance comes from a factory and its unused fields always hold the
     * placeholders.
     */
    private MediaCommand(
            final Object element,
            final Kind kind,
            final double time,
            final double volume,
            final boolean muted,
            final boolean fullscreen,
            final int track) {
        this.element = element;
        this.kind = kind;
        this.time = time;
        this.volume = volume;
        this.muted = muted;
        this.fullscreen = fullscreen;
        this.track = track;
    }

    /**
     * Command for playing an element.
     *
     * @param element the media element
     * @return the command
     */
    public static MediaCommand play(final Object element) {
        // Time and volume are NaN here. Any test for them must use Double.isNaN, since NaN never
        // compares equal to itself.
        return new MediaCommand(element, Kind.PLAY, Double.NaN, Double.NaN,
                false, false, NO_TRACK);
    }

    /**
     * Command for pausing an element.
     *
     * @param element the media element
     * @return the command
     */
    public static MediaCommand pause(final Object element) {
        return new MediaCommand(element, Kind.PAUSE, Double.NaN, Double.NaN,
                false, false, NO_TRACK);
    }

    /**
     * Command for seeking an element.
     *
     * @param element the media element
     * @param time the target playback time
     * @return the command
     */
    public static MediaCommand seek(final Object element, final double time) {
        // The time is stored as given, with no range or NaN check. seek(e, 12.5) yields time()
        // 12.5 and volume() NaN.
        return new MediaCommand(element, Kind.SEEK, time, Double.NaN,
                false, false, NO_TRACK);
    }

    /**
     * Command for updating element volume and mute state.
     *
     * @param element the media element
     * @param volume the target volume
     * @param muted whether the element is muted
     * @return the command
     */
    public static MediaCommand volume(
            final Object element, final double volume, final boolean muted) {
        // Volume and mute travel together in one command. volume(e, 0.4, true) stores volume 0.4
        // with muted true, while time stays NaN.
        return new MediaCommand(element, Kind.VOLUME, Double.NaN, volume,
                muted, false, NO_TRACK);
    }

    /**
     * Command for requesting or exiting fullscreen for one element.
     *
     * @param element the media element
     * @param fullscreen {@code true} to enter fullscreen
     * @return the command
     */
    public static MediaCommand fullscreen(
            final Object element, final boolean fullscreen) {
        // Only the fullscreen flag is meaningful. false means exit, and muted stays false.
        return new MediaCommand(element, Kind.FULLSCREEN, Double.NaN,
                Double.NaN, false, fullscreen, NO_TRACK);
    }

    /**
     * Command for selecting a text track.
     *
     * @param element the media element
     * @param index the selected track index
     * @return the command
     */
    public static MediaCommand textTrack(final Object element, final int index) {
        // The index is stored unchanged, so a caller passing -1 gets a track() equal to NO_TRACK.
        return new MediaCommand(element, Kind.TEXT_TRACK, Double.NaN,
                Double.NaN, false, false, index);
    }

    /**
     * @return the source element to drive
     */
    public Object element() {
        return element;
    }

    /**
     * @return the command category
     */
    public Kind kind() {
        return kind;
    }

    /**
     * @return the target seek time, or NaN for non-seek commands
     */
    public double time() {
        return time;
    }

    /**
     * @return the target volume, or NaN for non-volume commands
     */
    public double volume() {
        return volume;
    }

    /**
     * @return whether a volume command should mute
     */
    public boolean muted() {
        return muted;
    }

    /**
     * @return whether a fullscreen command should enter fullscreen
     */
    public boolean fullscreen() {
        return fullscreen;
    }

    /**
     * @return the target text-track index, or NO_TRACK for non-track commands
     */
    public int track() {
        return track;
    }

    @Override
    public String toString() {
        // Prints only the field its kind uses. A seek to 12.5 prints "MediaCommand[SEEK 12.5]", a
        // muted volume of 0.4 prints "MediaCommand[VOLUME 0.4 muted]", and PLAY or PAUSE fall to
        // the default and print just the kind, such as "MediaCommand[PLAY]".
        return switch (kind) {
            case SEEK -> "MediaCommand[SEEK " + time + "]";
            case VOLUME -> "MediaCommand[VOLUME " + volume
                    + (muted ? " muted]" : "]");
            case FULLSCREEN -> "MediaCommand[FULLSCREEN " + fullscreen + "]";
            case TEXT_TRACK -> "MediaCommand[TEXT_TRACK " + track + "]";
            default -> "MediaCommand[" + kind + "]";
        };
    }
}
