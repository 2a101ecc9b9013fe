/*
 * Answers the script engine's callbacks for one document by passing them to the owning HostedView
 * on the host thread. Reports (console, unresponsive, failed) and actions (navigate, reload,
 * traverse, closeWindow) are posted and return at once. Dialogs and window opens block the calling
 * thread on a future that the host completes. Clipboard and fullscreen hand back a pending stage
 * instead. The closed flag and the waiting and opening sets are shared between the page thread,
 * the host thread and close(), which completes every parked future with null so no caller stays
 * blocked.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.embed.ConsoleLevel;
import dev.calbevel.armaweave.embed.Navigable;
import dev.calbevel.armaweave.embed.NavigationParams;
import dev.calbevel.armaweave.embed.NavigationRequest;
import dev.calbevel.armaweave.embed.ScriptClient;
import dev.calbevel.armaweave.embed.ScriptDialogRequest;
import dev.calbevel.armaweave.embed.WindowFeatures;
import dev.calbevel.armaweave.embed.WindowGeometry;
import dev.calbevel.armaweave.load.Url;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * One document's answers to the engine.
 *
 * <p>Callbacks the document reaches for arrive on a page thread; those that
 * need the host are sent to the host thread, and each call that expects an
 * answer completes a future the page blocks on. A closed client completes
 * nothing new: console writes are ignored and waiting calls answer as a
 * dismissed dialog.
 */
final class DocumentClient implements ScriptClient {

    /** The view this client answers for. */
    private final HostedView view;
    /** The address the document is on, for reporting. */
    private volatile String url;
    /** Whether this client is closed. */
    private volatile boolean closed;
    /** Answers the page is waiting for, completed as dismissals on close. */
    private final Set<CompletableFuture<String>> waiting = ConcurrentHashMap.newKeySet();
    /** Windows the page is waiting on the open of. */
    private final Set<CompletableFuture<WindowOpen.Opened>> opening = ConcurrentHashMap.newKeySet();

    /**
     * Creates a client serving a view, on the document at a starting address.
     *
     * @param view the view
     * @param url  that document's address
     */
    DocumentClient(HostedView view, String url) {
        this.view = view;
        this.url = url;
    }

    /**
     * Repoints to the document now loaded {@code now}.
     *
     * @param now the address
     */
    void url(String now) {
        // The new address is kept here for the dialog requests and reports that carry it, and is
        // also set on the view's navigable so the two agree.
        url = now;
        view.navigable().url(now);
    }

    @Override
    public void console(ConsoleLevel level, String text, String source, int line, int column) {
        // Once closed, console output is dropped before anything is posted.
        if (closed) {
            return;
        }
        view.surface().toHost(() -> view.calls().console(level, text, source, line, column));
    }

    @Override
    public void alert(String message) {
        // The answer is discarded; alert only blocks until the host answers or the client closes.
        dialog(ScriptDialogRequest.Type.ALERT, message, "");
    }

    @Override
    public boolean confirm(String message) {
        // Any non-null answer, including an empty string, counts as OK, while a cancel or a close
        // gives null and so false.
        return dialog(ScriptDialogRequest.Type.CONFIRM, message, "") != null;
    }

    @Override
    public String prompt(String message, String defaultText) {
        // null means the prompt was cancelled or the client closed.
        return dialog(ScriptDialogRequest.Type.PROMPT, message, defaultText);
    }

    /**
     * Runs one dialog on the host and answers with what was chosen, or
     * {@code null} for cancel.
     *
     * @param type    the kind of dialog
     * @param message the question
     * @param value   a prompt's suggested answer
     * @return the answer, or {@code null}
     */
    private String dialog(ScriptDialogRequest.Type type, String message, String value) {
        // The future joins the waiting set before the closed check, so close() either finds it in
        // the set or has already set the flag this check sees.
        CompletableFuture<String> answer = new CompletableFuture<>();
        waiting.add(answer);
        try {
            if (closed) {
                return null;
            }
            Requests.ScriptDialog request
                = new Requests.ScriptDialog(view.top(), type, message, value, url, answer);
            // On the host thread the dialog runs inline, since joining a posted task would wait on
            // the very thread that must run it. complete(null) then takes effect only if the host
            // did not answer during the call, giving a dismissal.
            if (view.engine().host().isCurrent()) {
                view.calls().scriptDialog(request);
                answer.complete(null);
            } else {
                view.surface().toHost(() -> view.calls().scriptDialog(request));
            }
            // Blocks until the host answers or close() completes the future with null.
            return answer.join();
        } finally {
            // Removed on every exit, including the early closed return, so the set only holds
            // calls still blocked.
            waiting.remove(answer);
        }
    }

    @Override
    public Navigable open(String to, String name, String features, Navigable source) {
        if (closed) {
            return null;
        }
        // The opener is the named frame's view, or else this view. Its page's transient activation
        // is captured into the call at this moment.
        HostedView opener = viewOf(source);
        WindowFeatures f = WindowFeatures.parse(features);
        CompletableFuture<WindowOpen.Opened> answer = new CompletableFuture<>();
        WindowOpen call = new WindowOpen(to, name, f, opener.page().hasTransientActivation(), answer);
        NavigationSource from = new NavigationSource(opener.navigable(), call.activated());
        // Registered so close() can release the join below with null.
        opening.add(answer);
        WindowOpen.Opened opened;
        try {
            asked(answer, () -> view.navigation().open(call, from));
            opened = answer.join();
        } finally {
            opening.remove(answer);
        }
        // A null answer, such as one given on close, means no window; otherwise reached decides
        // what the script gets back.
        return opened == null ? null : reached(opener, opened, f, name);
    }

    /**
     * The view a caller-named node is in, or this view for the host itself.
     *
     * @param source the caller, or {@code null} for the host
     * @return the view
     */
    private HostedView viewOf(Navigable source) {
        // A FrameNavigable whose view is null, or any other kind of Navigable, falls back to this
        // view.
        HostedView v = source instanceof FrameNavigable n ? n.view() : null;
        return v != null ? v : view;
    }

    /**
     * Runs a window-open ask, sending it to the host thread when not already there.
     *
     * @param answer the future the page waits on
     * @param ask    the ask
     */
    private void asked(CompletableFuture<WindowOpen.Opened> answer, Runnable ask) {
        // Already on the host, the ask runs inline because the join that follows would otherwise
        // wait on the thread that must run it. complete(null) only counts if the ask did not
        // answer synchronously.
        if (view.engine().host().isCurrent()) {
            ask.run();
            answer.complete(null);
            return;
        }
        view.surface().toHost(() -> {
            // Checked again on the host because the client or view may have closed while the task
            // was queued; the page then gets null instead of a window.
            if (!closed && !view.closed()) {
                ask.run();
            } else {
                answer.complete(null);
            }
        });
    }

    /**
     * Folds a chosen window into the opener and answers with the page reached.
     *
     * @param opener the opening view
     * @param opened the host's answer
     * @param f      the parsed features
     * @param name   the window name asked for
     * @return the new window's navigable, or {@code null}
     */
    private Navigable reached(HostedView opener, WindowOpen.Opened opened, WindowFeatures f, String name) {
        HostedView w = opened.view();
        // An existing window was chosen. The keywords _self, _parent and _top ignore noopener,
        // while for other names noopener hides the window. Otherwise the window is returned only
        // when both pages share an agent, and the || skips sameThread and its join when noopener
        // already hides it.
        if (!opened.created()) {
            boolean keyword = "_self".equalsIgnoreCase(name) || "_parent".equalsIgnoreCase(name)
                    || "_top".equalsIgnoreCase(name);
            return !keyword && f.noopener() || !sameThread(opener, w) ? null : w.navigable();
        }
        // For a new window, noopener or a failed agent join cuts the script link. The && skips the
        // join entirely under noopener.
        boolean keep = !f.noopener() && sameThread(opener, w);
        // Only a non-empty name not starting with an underscore is recorded as the window's target
        // name; e.g. "results" is kept, "_blank" is not.
        if (name != null && !name.isEmpty() && name.charAt(0) != '_') {
            w.targetName(name);
        }
        FrameNavigable by = opener.navigable();
        // The opener is always recorded together with whether the link is kept, but the creator is
        // withheld under noopener. The popup's sandbox flags derive from the opener's sandbox
        // either way.
        w.navigable().openedBy(by, keep);
        w.navigable().createdBy(f.noopener() ? null : by, Sandbox.popupFlags(by.sandbox()));
        if (keep) {
            // Only a kept auxiliary window is given the opener's address and fonts.
            w.openAuxiliary(by.url(), opener.fonts());
        }
        NavigationParams first = opened.params();
        // The first navigation, when the host supplied one, is posted to the host as a
        // script-caused navigation.
        if (first != null) {
            onHost(() -> w.navigate(first, NavigationRequest.Cause.SCRIPT));
        }
        // The opener's activation is consumed only when a new window was created; reusing a window
        // returns earlier and leaves it.
        Activations.consumed(opener.navigable());
        return keep ? w.navigable() : null;
    }

    /**
     * Whether two views' pages meet in one agent, joining them when they may.
     *
     * @param opener the opening view
     * @param w      the new view
     * @return {@code true} when the two reach each other's windows
     */
    private boolean sameThread(HostedView opener, HostedView w) {
        // Joining is attempted first and may not succeed, so the answer comes from sameAgent
        // rather than being assumed.
        w.page().actor().joinAgent(opener.page().actor());
        return w.page().actor().sameAgent(opener.page().actor());
    }

    @Override
    public void closeWindow() {
        FrameNavigable window = view.navigable();
        // Only a top-level window that script created may be closed this way; frames, other
        // windows and a closed client ignore the call.
        if (closed || view.isFrame() || !window.scriptCreated()) {
            return;
        }
        // Marked closing at once on the calling thread, while the view's close is queued on the
        // host.
        window.closing();
        onHost(view::close);
    }

    @Override
    public boolean navigate(String to, boolean replace, Navigable source) {
        HostedView caller = viewOf(source);
        // A source exists only for a frame with a view, carrying that view's transient activation;
        // otherwise it is null and Sandbox.allowed receives null.
        NavigationSource from = source instanceof FrameNavigable n && n.view() != null
            ? new NavigationSource(n, n.view().page().hasTransientActivation())
            : null;
        if (!Sandbox.allowed(from, view.navigable(), Url.schemeOf(to))) {
            return false;
        }
        // With no source, the referrer is this document's address. Otherwise it is the calling
        // frame's current address; since from is non-null only when the source has a view, caller
        // is that view.
        String referrer = from == null ? url : caller.navigable().url();
        onHost(() -> view.navigation().navigate(NavigationParams.get(to).withReplace(replace).withReferrer(referrer),
            NavigationRequest.Cause.SCRIPT, from));
        // true means the sandbox allowed it and the navigation was posted, not that it ran; onHost
        // still drops it if the client or view closes first.
        return true;
    }

    @Override
    public void reload() {
        // Posted, so it is dropped if the client or view closes first.
        onHost(() -> view.navigation().reload());
    }

    @Override
    public void traverse(int delta) {
        // History moves on the top view's navigation, so a frame's traverse walks the top-level
        // session history.
        onHost(() -> view.top().navigation().go(delta));
    }

    @Override
    public int historyLength() {
        // Read directly on the calling thread, unlike traverse, which is posted.
        return view.top().navigation().sessionHistory().length();
    }

    @Override
    public WindowGeometry window() {
        return view.window();
    }

    @Override
    public boolean hasTransientActivation() {
        return view.page().hasTransientActivation();
    }

    @Override
    public boolean hasStickyActivation() {
        return view.page().hasStickyActivation();
    }

    @Override
    public boolean consumeActivation() {
        // Read before consuming, so the caller learns whether an activation was there to use.
        boolean had = view.page().hasTransientActivation();
        Activations.consumed(view.navigable());
        return had;
    }

    @Override
    public CompletionStage<Map<String, byte[]>> readClipboard() {
        // A closed client reads as null; writes and fullscreen answer false instead.
        return asked(view.calls()::readClipboardData, null);
    }

    @Override
    public CompletionStage<Boolean> writeClipboard(Map<String, byte[]> item) {
        return asked(() -> view.calls().writeClipboardData(item), false);
    }

    @Override
    public CompletionStage<Boolean> fullscreen(boolean on) {
        return asked(() -> view.calls().fullscreen(on), false);
    }

    /**
     * Asks the host on its thread, answering {@code otherwise} once closed.
     *
     * @param ask       the ask
     * @param otherwise the answer when the view is closed
     * @param <T>       the answer
     * @return the pending answer
     */
    private <T> CompletionStage<T> asked(Supplier<T> ask, T otherwise) {
        CompletableFuture<T> answer = new CompletableFuture<>();
        // Completed at once when already closed, without posting anything.
        if (closed) {
            answer.complete(otherwise);
            return answer;
        }
        view.surface().toHost(() -> {
            // Rechecked on the host, since a close may land while the task waits in the queue.
            if (!closed && !view.closed()) {
                answer.complete(ask.get());
            } else {
                answer.complete(otherwise);
            }
        });
        return answer;
    }

    @Override
    public void unresponsive(long ranNanos, Runnable stop) {
        if (closed) {
            return;
        }
        // The url field is read when the task runs on the host, so the report carries the address
        // current at that moment.
        view.surface().toHost(() -> view.calls().unresponsive(url, ranNanos, stop));
    }

    @Override
    public void failed(String reason) {
        if (closed) {
            return;
        }
        view.surface().toHost(() -> view.calls().pageFailed(url, reason));
    }

    /**
     * Sends a view-side task to the host, unless the view has gone.
     *
     * @param task the task
     */
    private void onHost(Runnable task) {
        // Checked here to avoid posting once closed, and again on the host because close() may run
        // while the task waits; a dropped task is simply not run.
        if (closed) {
            return;
        }
        view.surface().toHost(() -> {
            if (!closed && !view.closed()) {
                task.run();
            }
        });
    }

    /**
     * Closes the client and releases every call still waiting on one.
     */
    void close() {
        // The flag is set before completing, so a dialog that registers afterwards sees closed.
        // Null completions make alert return, confirm answer false, prompt answer null and open
        // return no window.
        closed = true;
        for (CompletableFuture<String> f : waiting) {
            f.complete(null);
        }
        for (CompletableFuture<WindowOpen.Opened> f : opening) {
            f.complete(null);
        }
    }
}
