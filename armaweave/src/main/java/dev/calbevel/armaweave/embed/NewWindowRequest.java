/*
 * Asks the embedder to accept or refuse a new window. It carries the navigation to load, the
 * target name, whether to open in the background and the cause. The defaults describe a plain,
 * user-activated request with no features and no opener. referrer reads through params, so it
 * depends on params returning a non-null value.
 */
package dev.calbevel.armaweave.embed;

/**
 * Asks the embedder for a new window. It answers {@link #open} with the View it
 * built for the new window, or {@link #refuse}.
 */
public interface NewWindowRequest extends ViewEvent {
    /** What to load. */
    NavigationParams params();

    /** The target name that was asked for. */
    String target();

    /** Whether the window should open in the background. */
    boolean background();

    NavigationRequest.Cause cause();

    /** The referrer of {@link #params}. */
    default String referrer() {
        return params().referrer();
    }

    /** The window features asked for; {@link WindowFeatures#NONE} by default. */
    default WindowFeatures features() {
        return WindowFeatures.NONE;
    }

    /** Whether a user gesture caused this request; {@code true} by default. */
    default boolean userActivated() {
        return true;
    }

    /** Whether the request asks for an opener; {@code false} by default. */
    default boolean opener() {
        return false;
    }

    /** Accepts: {@code view} becomes the new window. */
    void open(final View view);

    /** Refuses the request. */
    void refuse();
}
