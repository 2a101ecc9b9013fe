package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.host.VideoSource;

/**
 * The per-frame rendering surface of an embedded page.
 */
public interface Surface {

    /**
     * Run one frame.
     */
    void frame();

    /**
     * Prepare the next frame.
     */
    void prepare();

    /**
     * Composite the current frame.
     */
    void composite();

    /**
     * Whether the surface is animating.
     *
     * @return {@code true} when animating
     */
    boolean animating();

    /**
     * The surface's version.
     *
     * @return the version
     */
    long version();

    /**
     * How long until the surface next needs a frame.
     *
     * @return the wait
     */
    long wakeIn();

    /**
     * Whether the surface is behind.
     *
     * @return {@code true} when behind
     */
    boolean behind();

    /**
     * Whether images are still being processed.
     *
     * @return {@code true} when images are busy
     */
    boolean imagesBusy();

    /**
     * Register a callback to run when a frame is wanted.
     *
     * @param demand the callback
     */
    void onFrameWanted(Runnable demand);

    /**
     * The surface's priority.
     */
    enum Priority { SCREEN, WORLD }

    /**
     * Set the surface's priority.
     *
     * @param priority the priority
     */
    void priority(Priority priority);

    /**
     * Report how visible the surface is.
     *
     * @param visibility the visibility
     */
    void seen(float visibility);

    /**
     * Report that a texture has changed.
     *
     * @param url the texture's URL
     */
    void textureChanged(String url);

    /**
     * Register a media watch.
     *
     * @param watch the watch to register
     */
    void mediaWatch(MediaWatch watch);

    /**
     * Attach a video source to an owner.
     *
     * @param owner the owner
     * @param source the video source
     */
    void video(Object owner, VideoSource source);

    /**
     * Report the media state of an owner.
     *
     * @param owner the owner
     * @param state the state
     */
    void mediaState(Object owner, MediaState state);
}
