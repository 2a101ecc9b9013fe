/*
 * Defines a callback interface through which an embedded view reports page loading, with an empty
 * default for every method and one immutable event type per kind of report. Each event is built
 * from a View plus the values of one report and is handed to the matching callback. Start, Commit,
 * Failure and End all carry a navigationId, so a handler can tie the stages of one navigation
 * together by matching that value. NONE ignores everything. Forwarding passes every event
 * unchanged to another handler, so a subclass can override a few callbacks and still let the rest
 * through.
 */
package dev.calbevel.armaweave.embed;

import java.util.List;
import java.util.Objects;

/**
 * Observes page-load progress, lifecycle and failure.
 *
 * <p>Every callback has an empty default, so an implementation overrides only
 * the events it cares about. Every payload names the {@link View} it concerns.
 */
public interface LoadHandler {

    /** A handler that observes nothing. */
    LoadHandler NONE = new LoadHandler() { };

    /**
     * The loading indicators changed: whether the view is loading and whether
     * it can go back or forward.
     */
    default void onLoadingStateChange(final State state) { }

    /** Loading progress changed. */
    default void onLoadProgress(final Progress progress) { }

    /** A page failed, with the reason reported for it. */
    default void onPageFailed(final PageFailed failure) { }

    /** A page stopped responding; the event can stop it. */
    default void onUnresponsive(final Unresponsive unresponsive) { }

    /** A batch of diagnostic messages was reported for a URL. */
    default void onDiagnostics(final Diagnostics diagnostics) { }

    /** A resource finished loading, successfully or not. */
    default void onResourceLoaded(ResourceLoaded resource) { }

    /** Loading of a navigation started. */
    default void onLoadStart(final Start start) { }

    /** The loading indicators of a view at one moment. */
    final class State extends Event {
        private final boolean loading;
        private final boolean canGoBack;
        private final boolean canGoForward;

        /**
         * Hands the view to the Event base and stores the three flags as given, so a handler sees
         * the indicators exactly as the reporting side computed them at that moment.
         */
        public State(View view, boolean loading, boolean canGoBack, boolean canGoForward) {
            super(view);
            this.loading = loading;
            this.canGoBack = canGoBack;
            this.canGoForward = canGoForward;
        }

        public boolean loading() {
            return loading;
        }

        public boolean canGoBack() {
            return canGoBack;
        }

        public boolean canGoForward() {
            return canGoForward;
        }
    }

    /** The start of a navigation, identified by its navigation id. */
    final class Start extends Event {
        private final long navigationId;
        private final String url;
        private final NavigationRequest.Cause cause;

        /**
         * The navigationId given here is the value a handler can match against later Commit,
         * Failure and End events to follow the same navigation.
         */
        public Start(View view, long navigationId, String url, NavigationRequest.Cause cause) {
            super(view);
            this.navigationId = navigationId;
            this.url = url;
            this.cause = cause;
        }

        public long navigationId() {
            return navigationId;
        }

        public String url() {
            return url;
        }

        public NavigationRequest.Cause cause() {
            return cause;
        }
    }

    /** The page-load progress for a delivered progress update. */
    final class Progress extends Event {
        private final double progress;

        /**
         * The progress value is stored unchanged and no range is enforced here, so its scale is
         * whatever the caller of this constructor uses.
         */
        public Progress(View view, double progress) {
            super(view);
            this.progress = progress;
        }

        public double progress() {
            return progress;
        }
    }

    /** A navigation committed a document. */
    default void onLoadCommit(final Commit commit) { }

    /**
     * A navigation committed here.
     *
     * <p>{@code sameDocument} is {@code true} for an in-page navigation that
     * does not replace the document, {@code false} for a real document commit.
     */
    final class Commit extends Event {
        private final long navigationId;
        private final String url;
        private final boolean sameDocument;

        /**
         * The navigationId links this commit to the Start event with the same id. sameDocument
         * separates in-page navigations from ones that replace the document.
         */
        public Commit(View view, long navigationId, String url, boolean sameDocument) {
            super(view);
            this.navigationId = navigationId;
            this.url = url;
            this.sameDocument = sameDocument;
        }

        public long navigationId() {
            return navigationId;
        }

        public String url() {
            return url;
        }

        public boolean sameDocument() {
            return sameDocument;
        }
    }

    /** A load failed. */
    default void onLoadError(final Failure failure) { }

    /** How a navigation ended, as reported by {@link #onLoadEnd(End)}. */
    enum Outcome {
        /**
         * The outcome tells apart the ways an End can come about, so a handler needs no separate
         * callbacks for aborts, downloads or empty responses.
         */
        COMPLETE,
        FAILED,
        ABORTED,
        NO_CONTENT,
        DOWNLOAD
    }

    /** A navigation ended. */
    default void onLoadEnd(final End end) { }

    /**
     * The end of a navigation: its HTTP status and how it ended.
     */
    final class End extends Event {
        private final long navigationId;
        private final String url;
        private final int status;
        private final Outcome outcome;

        /**
         * The status is stored as an int with no check, so the value passed in is reported as is,
         * even for outcomes other than COMPLETE.
         */
        public End(View view, long navigationId, String url, int status, Outcome outcome) {
            super(view);
            this.navigationId = navigationId;
            this.url = url;
            this.status = status;
            this.outcome = outcome;
        }

        public Outcome outcome() {
            return outcome;
        }

        public long navigationId() {
            return navigationId;
        }

        public String url() {
            return url;
        }

        public int status() {
            return status;
        }
    }

    /**
     * A failed load: the navigation it belongs to, the URL, the classified
     * error and a detail message.
     */
    final class Failure extends Event {
        private final long navigationId;
        private final String url;
        private final String detail;
        private final LoadError error;

        /**
         * The parameters take error before detail, while the fields are declared in the reverse
         * order. Callers must pass the LoadError fourth and the detail string fifth.
         */
        public Failure(View view, long navigationId, String url, LoadError error, String detail) {
            super(view);
            this.navigationId = navigationId;
            this.url = url;
            this.error = error;
            this.detail = detail;
        }

        public long navigationId() {
            return navigationId;
        }

        public String url() {
            return url;
        }

        public LoadError error() {
            return error;
        }

        public String detail() {
            return detail;
        }
    }

    /** A frame finished loading. */
    default void onFrameLoad(final FrameLoad frameLoad) { }

    /** A frame load with its URL and HTTP status. */
    final class FrameLoad extends Event {
        private final FrameInfo frame;
        private final String url;
        private final int status;

        /**
         * The status and url describe this frame's load, and frame identifies which frame within
         * the view it was.
         */
        public FrameLoad(View view, FrameInfo frame, String url, int status) {
            super(view);
            this.frame = frame;
            this.url = url;
            this.status = status;
        }

        public FrameInfo frame() {
            return frame;
        }

        public String url() {
            return url;
        }

        public int status() {
            return status;
        }
    }

    /**
     * A loaded resource: its URL, destination, status, error, detail and the
     * frame it belongs to.
     */
    final class ResourceLoaded extends Event {
        private final String url;
        private final ResourceRequest.Destination destination;
        private final int status;
        private final LoadError error;
        private final String detail;
        private final FrameInfo frame;

        /**
         * Carries both a status and a LoadError, so a single callback can report a success or a
         * failure. Which fields are meaningful in each case is decided by the caller that builds
         * the event.
         */
        public ResourceLoaded(View view, String url, ResourceRequest.Destination destination, int status,
                LoadError error, String detail, FrameInfo frame) {
            super(view);
            this.url = url;
            this.destination = destination;
            this.status = status;
            this.error = error;
            this.detail = detail;
            this.frame = frame;
        }

        public String url() {
            return url;
        }

        public ResourceRequest.Destination destination() {
            return destination;
        }

        public int status() {
            return status;
        }

        public LoadError error() {
            return error;
        }

        public String detail() {
            return detail;
        }

        public FrameInfo frame() {
            return frame;
        }
    }

    /** A batch of diagnostic messages; the list is copied on construction. */
    final class Diagnostics extends Event {
        private final String url;
        private final List<String> messages;
        private final FrameInfo frame;

        public Diagnostics(View view, String url, List<String> messages, FrameInfo frame) {
            super(view);
            this.url = url;
            // List.copyOf throws NullPointerException for a null list or a null entry, so both are
            // rejected here. The stored list is unmodifiable and does not follow later changes to
            // the caller's list.
            this.messages = List.copyOf(messages);
            this.frame = frame;
        }

        public String url() {
            return url;
        }

        public List<String> messages() {
            return messages;
        }

        public FrameInfo frame() {
            return frame;
        }
    }

    /** An unresponsive page; {@link #stop()} runs the supplied stop action. */
    final class Unresponsive extends Event {
        private final String url;
        private final long ranNanos;
        private final FrameInfo frame;
        private final Runnable stop;

        public Unresponsive(View view, String url, long ranNanos, FrameInfo frame, Runnable stop) {
            super(view);
            this.url = url;
            this.ranNanos = ranNanos;
            this.frame = frame;
            // A null stop action fails at construction with a NullPointerException naming "stop",
            // so stop() never hits a null later.
            this.stop = Objects.requireNonNull(stop, "stop");
        }

        public String url() {
            return url;
        }

        public long ranNanos() {
            return ranNanos;
        }

        public FrameInfo frame() {
            return frame;
        }

        /**
         * Runs the supplied action on each call with no guard against repeats, so calling it twice
         * runs the action twice.
         */
        public void stop() {
            stop.run();
        }
    }

    /** A failed page with the reason reported for it. */
    final class PageFailed extends Event {
        private final String url;
        private final String reason;
        private final FrameInfo frame;

        /**
         * The reason text is stored as given, and frame records which frame failed.
         */
        public PageFailed(View view, String url, String reason, FrameInfo frame) {
            super(view);
            this.url = url;
            this.reason = reason;
            this.frame = frame;
        }

        public String url() {
            return url;
        }

        public String reason() {
            return reason;
        }

        public FrameInfo frame() {
            return frame;
        }
    }

    /**
     * A handler that delegates every callback to an inner handler.
     */
    class Forwarding implements LoadHandler {

        /**
         * The inner handler that receives every event, fixed at construction.
         */
        private final LoadHandler to;

        public Forwarding(final LoadHandler to) {
            // Rejecting null here means every forwarding call below can dereference the inner
            // handler without a check.
            this.to = Objects.requireNonNull(to, "to");
        }

        /**
         * Like every override below, this passes the same event object on without wrapping or
         * filtering. A subclass that overrides a method and calls super keeps the forwarding in
         * place.
         */
        @Override
        public void onLoadingStateChange(final State state) {
            to.onLoadingStateChange(state);
        }

        @Override
        public void onLoadProgress(final Progress progress) {
            to.onLoadProgress(progress);
        }

        @Override
        public void onResourceLoaded(final ResourceLoaded response) {
            to.onResourceLoaded(response);
        }

        @Override
        public void onDiagnostics(final Diagnostics diagnostics) {
            to.onDiagnostics(diagnostics);
        }

        @Override
        public void onUnresponsive(final Unresponsive unresponsive) {
            to.onUnresponsive(unresponsive);
        }

        @Override
        public void onPageFailed(final PageFailed failure) {
            to.onPageFailed(failure);
        }

        @Override
        public void onLoadStart(final Start start) {
            to.onLoadStart(start);
        }

        @Override
        public void onLoadCommit(final Commit commit) {
            to.onLoadCommit(commit);
        }

        @Override
        public void onLoadError(final Failure failure) {
            to.onLoadError(failure);
        }

        @Override
        public void onLoadEnd(final End end) {
            to.onLoadEnd(end);
        }

        @Override
        public void onFrameLoad(final FrameLoad response) {
            to.onFrameLoad(response);
        }
    }
}
