/*
 * Relays host commands and engine callbacks from a HostedView to the ViewClient handler set the
 * host supplied. Each entry wraps its arguments in a request record built around the owner's
 * current top view and invokes the host through one verb. call fires and forgets, ask needs an
 * answer and has a fallback, and always skips the open check. A request that owns a cancel or
 * refuse path gets its own try block instead. The open check reads the top view's closed flag on
 * every call, so callbacks arriving after a close reach no handler. Load events also step the
 * owner's load progress in a fixed order around the relayed callback.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.HostCommand;
import dev.calbevel.armaweave.embed.AppHandler;
import dev.calbevel.armaweave.embed.ConsoleLevel;
import dev.calbevel.armaweave.embed.ContextMenuHandler;
import dev.calbevel.armaweave.embed.DisplayHandler;
import dev.calbevel.armaweave.embed.Download;
import dev.calbevel.armaweave.embed.DownloadRequest;
import dev.calbevel.armaweave.embed.FrameInfo;
import dev.calbevel.armaweave.embed.KeyboardHandler;
import dev.calbevel.armaweave.embed.LifeSpanHandler;
import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.embed.LoadHandler;
import dev.calbevel.armaweave.embed.NavigationHandler;
import dev.calbevel.armaweave.embed.NavigationParams;
import dev.calbevel.armaweave.embed.NavigationRequest;
import dev.calbevel.armaweave.embed.NewWindowRequest;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.ResubmitRequest;
import dev.calbevel.armaweave.embed.ScriptDialogRequest;
import dev.calbevel.armaweave.embed.TextInputState;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.embed.ViewClient;
import dev.calbevel.armaweave.embed.WindowHandler;
import dev.calbevel.armaweave.input.Clipboard;
import dev.calbevel.armaweave.input.InputEvent;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static java.lang.System.Logger.Level.ERROR;

/// Routes host commands and engine callbacks to the handlers on the session's `ViewClient`.
///
/// Every callback goes through one of the verbs below, which check that the view is still open,
/// invoke the host, and log and swallow a throwing implementation, so a host's exception never
/// escapes into the engine.
final class ClientDispatch
{
    /**
     * A single logger shared by all views; every swallowed host failure is logged at ERROR with
     * the owning view's name.
     */
    private static final System.Logger LOG = System.getLogger("ArmaWeave");

    /**
     * Supplies the top view, name, frame flag, frame info, load progress and tab-out handling that
     * the verbs below read at call time.
     */
    private final HostedView owner;

    /// The host's handler set.
    private final ViewClient client;

    ClientDispatch(HostedView owner, ViewClient client)
    {
        this.owner = owner;
        this.client = client;
    }

    /// The view a callback reports: the owner's top view, read at the moment of the call.
    private View view()
    {
        return owner.top();
    }

    /// Whether the view is still live for a host to act on.
    private boolean open()
    {
        // The check is made against the top view, not the owner, so a frame stops calling out as
        // soon as its top view closes.
        return !owner.top().closed();
    }

    // #region - The action verbs: check the view is open, invoke the host, and log a throw

    /// An action that cannot produce an answer. It is a no-op on a view that is already closed.
    private void call(String what, Runnable action)
    {
        // On a closed view the lambda is never run, so no request record is even built.
        if (!open()) return;
        // Only RuntimeException is caught; an Error thrown by host code still propagates to the
        // engine caller.
        try
        {
            action.run();
        }
        catch (RuntimeException e)
        {
            // the host's own code, and no caller is waiting for its result: log and carry on
            LOG.log(ERROR, "View '" + owner.name() + "': the host's " + what + " threw", e);
        }
    }

    /// An action that must answer, where a closed view, a null answer and a throwing host all take
    /// the `otherwise` passed in at the call site.
    private <T> T ask(String what, Supplier<T> action, T otherwise)
    {
        if (!open()) return otherwise;
        try
        {
            T answer = action.get();
            // A null answer is folded into the fallback, so a host returning a null Boolean from
            // onPreKey reads as false, not as a NullPointerException on unboxing.
            return answer != null ? answer : otherwise;
        }
        catch (RuntimeException e)
        {
            LOG.log(ERROR, "View '" + owner.name() + "': the host's " + what + " threw", e);
            return otherwise;
        }
    }

    // #endregion

    // #region - The window controls, paint UI, and focus traversal

    /// Routes one host command to the matching handler on the session's client. Positions arrive in
    /// CSS px and are scaled to host units; a frame drops content size and favicon changes.
    void command(HostCommand command, BiConsumer<String, List<?>> picked, float zoom)
    {
        // The view is captured once, so every branch reports the same top view even if the owner's
        // top changes while a handler runs.
        View v = view();
        if (command instanceof HostCommand.Window w)
        {
            switch (w.action())
            {
                case MINIMIZE -> call("onMinimize", () -> client.window().onMinimize(new WindowHandler.Minimize(v)));
                case TOGGLE_MAXIMIZE -> call("onToggleMaximize", () -> client.window().onToggleMaximize(new WindowHandler.ToggleMaximize(v)));
                case CLOSE -> call("onClose", () -> client.window().onClose(new WindowHandler.Close(v)));
                // Any other window action is ignored without reaching the host.
                default -> {}
            }
        }
        else if (command instanceof HostCommand.DragRegions d)
        {
            dragRegions(d.rects(), zoom);
        }
        else if (command instanceof HostCommand.CloseScreen)
        {
            call("onCloseRequested", () -> client.lifeSpan().onCloseRequested(new LifeSpanHandler.CloseRequest(v)));
        }
        else if (command instanceof HostCommand.Narrate n)
        {
            call("onAnnounce", () -> client.display().onAnnounce(new DisplayHandler.Announce(v, n.text())));
        }
        else if (command instanceof HostCommand.Hover h)
        {
            call("onLinkHover", () -> client.display().onLinkHover(new DisplayHandler.LinkHover(v, h.href(), h.url())));
        }
        else if (command instanceof HostCommand.Closed c)
        {
            call("onLayerClosed", () -> client.app().onLayerClosed(new AppHandler.LayerClosed(v, c.layer())));
        }
        else if (command instanceof HostCommand.Activated a)
        {
            call("onActivated", () -> client.app().onActivated(new AppHandler.Activated(v, a.layer(), a.key(), a.tag())));
        }
        else if (command instanceof HostCommand.Region r)
        {
            // Layer-local CSS px -> host units.
            call("onRegion",
                    () -> client.app().onRegion(new AppHandler.Region(v, r.layer(), r.key(),
                            r.x() * zoom, r.y() * zoom, r.w() * zoom, r.h() * zoom)));
        }
        else if (command instanceof HostCommand.ContentSize c)
        {
            // CSS px -> host units; a frame does not report its content size.
            if (!owner.isFrame()) call("onContentSize", () -> client.display().onContentSize(new DisplayHandler.ContentSize(v, c.width() * zoom, c.height() * zoom)));
        }
        else if (command instanceof HostCommand.Icons i)
        {
            if (!owner.isFrame()) call("onFaviconChange", () -> client.display().onFaviconChange(new DisplayHandler.FaviconChange(v, i.icons())));
        }
        else if (command instanceof HostCommand.Diagnostics d)
        {
            call("onDiagnostics",
                    () -> client.load().onDiagnostics(new LoadHandler.Diagnostics(v, d.url(), d.messages(), owner.frameInfo())));
        }
        else if (command instanceof HostCommand.TakeFocus t)
        {
            // A frame never asks the host to take focus.
            owner.tabbedOut(t.next(), !owner.isFrame() && takeFocus(t.next()));
        }
        else if (command instanceof HostCommand.Unused u)
        {
            unused(u.event());
        }
        else if (command instanceof HostCommand.ContextMenu m)
        {
            // convert from page px to host units with the top view's zoom
            float z = owner.top().settings().zoom();
            // This branch ignores the zoom parameter; a click at x = 100 page px with a top-view
            // zoom of 2 is reported at 200.
            call("onContextMenu", () -> client.contextMenu().onContextMenu(new ContextMenuHandler.ContextMenu(v, m.x() * z, m.y() * z, m.hit())));
        }
        else if (command instanceof HostCommand.Pick p)
        {
            // the chosen values go back through `picked`, keyed by the picker's key
            call("onPick", () -> client.dialogs().onPick(
                    new Requests.Pick(v, p.layer(), p.key(), p.type(), p.value(), p.accept(), p.multiple(),
                            values -> picked.accept(p.key(), values))));
        }
        else
        {
            // Thrown directly rather than through call, so an unrecognised command subtype
            // propagates to the caller instead of being logged.
            throw new IllegalStateException("no handler for " + command.getClass().getSimpleName());
        }
    }

    /// Publishes the page's draggable regions, converted from CSS px to host units.
    void dragRegions(float[] css, float zoom)
    {
        // The conversion runs before the open check, so it happens even when call then drops the
        // event.
        List<WindowHandler.DragRegion> regions = HostUnits.dragRegions(css, zoom);
        call("onDragRegions", () -> client.window().onDragRegions(new WindowHandler.DragRegions(view(), regions)));
    }

    /// Relays the page's title to the handler.
    void title(String title)
    {
        call("onTitleChange", () -> client.display().onTitleChange(new DisplayHandler.TitleChange(view(), title)));
    }

    /// Forwards the page's `cursor` value: the keyword to fall back on, and the `url()` images it
    /// names, resolved against `base`.
    void cursor(String css, String base)
    {
        // Both parts are parsed before call checks that the view is open, so a malformed value is
        // still decoded for a closed view.
        String keyword = CursorValue.keyword(css);
        List<DisplayHandler.CursorImage> images = CursorValue.images(css, base);
        call("onCursorChange", () -> client.display().onCursorChange(new DisplayHandler.CursorChange(view(), keyword, images)));
    }

    /// Offers a key to the handler ahead of the page; no answer or a throw counts as `false`.
    boolean preKey(InputEvent.Key k)
    {
        return ask("onPreKey", () -> client.keys().onPreKey(new KeyboardHandler.PreKey(view(), k)), false);
    }

    /// Routes an input event the page left unhandled to the handler; a wheel is converted to host
    /// units first.
    private void unused(InputEvent event)
    {
        // Only keys and wheels are forwarded; any other unused event type is dropped without a
        // callback.
        View v = view();
        if (event instanceof InputEvent.Key k)
        {
            call("onUnhandledKey", () -> client.keys().onUnhandledKey(new KeyboardHandler.UnhandledKey(v, k)));
        }
        else if (event instanceof InputEvent.Wheel w)
        {
            // The cast requires HostUnits.toHost to hand back a Wheel for a Wheel; anything else
            // would throw ClassCastException here, outside call's catch.
            InputEvent.Wheel host = (InputEvent.Wheel) HostUnits.toHost(w, owner.top().settings().zoom());
            call("onUnhandledWheel", () -> client.keys().onUnhandledWheel(new KeyboardHandler.UnhandledWheel(v, host)));
        }
    }

    /// Asks the handler to take focus at the page's keyboard edge; `false` when it does not answer.
    boolean takeFocus(boolean next)
    {
        return ask("onTakeFocus", () -> client.keys().onTakeFocus(new KeyboardHandler.TakeFocus(view(), next)), false);
    }

    /// Reports the text input state to the handler.
    void textInput(TextInputState state)
    {
        call("onTextInputState", () -> client.keys().onTextInputState(new KeyboardHandler.TextInput(view(), state)));
    }

    /// Reads the clipboard's text: null when there is no clipboard, empty when reading it fails.
    String readClipboard()
    {
        // The accessor itself goes through ask, so a throwing or null client.clipboard() both read
        // as no clipboard.
        Clipboard clipboard = ask("clipboard", client::clipboard, null);
        // Null means no clipboard. An empty string covers a closed view, a throwing readText and a
        // null result alike.
        return clipboard == null ? null : ask("Clipboard.readText", clipboard::readText, "");
    }

    /// Reads the clipboard's data: null when there is no clipboard or reading it fails.
    Map<String, byte[]> readClipboardData()
    {
        Clipboard clipboard = ask("clipboard", client::clipboard, null);
        // Here a failed read also gives null, so callers cannot tell a missing clipboard from a
        // failed read.
        return clipboard == null ? null : ask("Clipboard.read", clipboard::read, null);
    }

    /// Writes data to the clipboard; `false` when there is no clipboard or the write fails.
    boolean writeClipboardData(Map<String, byte[]> item)
    {
        Clipboard clipboard = ask("clipboard", client::clipboard, null);
        // The && short-circuits, so write is never attempted without a clipboard, and a null or
        // thrown result gives false.
        return clipboard != null && ask("Clipboard.write", () -> clipboard.write(item), false);
    }

    /// Asks the handler to move its window in or out of fullscreen; `false` when it does not answer.
    boolean fullscreen(boolean on)
    {
        return ask("onFullscreen", () -> client.window().onFullscreen(new WindowHandler.Fullscreen(view(), on)), false);
    }

    // #endregion

    // #region - Clipboard writes, app actions, navigation, loads, console, dialogs and downloads

    void writeClipboard(String text)
    {
        // Writes the text when a clipboard exists; with no clipboard, or on a closed view, nothing
        // happens and nothing reports it.
        Clipboard clipboard = ask("clipboard", client::clipboard, null);
        if (clipboard != null) call("Clipboard.writeText", () -> clipboard.writeText(text));
    }

    /// Relays one completed app action to the host.
    void afterAction(int layer, String action)
    {
        call("afterAction", () -> client.app().afterAction(new AppHandler.AfterAction(view(), layer, action)));
    }

    /// Relays an application action's handler failure.
    void actionError(int layer, String action, RuntimeException error)
    {
        call("onActionError", () -> client.app().onActionError(new AppHandler.ActionError(view(), layer, action, error)));
    }

    /// Asks the handler whether a navigation may go ahead; no answer is read as
    /// [NavigationHandler.Decision#CANCEL].
    NavigationHandler.Decision beforeNavigate(long id, String url, String method, NavigationRequest.Cause cause, FrameInfo frame, boolean redirect, String referrer)
    {
        // Because ask falls back to CANCEL, a closed view, a null decision or a throwing handler
        // all stop the navigation.
        return ask("onBeforeNavigate",
                () -> client.navigation().onBeforeNavigate(
                        new NavigationRequest(view(), id, url, method, cause, frame, redirect, referrer)),
                NavigationHandler.Decision.CANCEL);
    }

    /// Asks the handler what to do with a response; no answer is read as
    /// [NavigationHandler.ResponseDecision#CANCEL].
    NavigationHandler.ResponseDecision response(long id, String url, int status, String mime, String disposition, FrameInfo frame, NavigationHandler.ResponseDecision byDefault)
    {
        // byDefault is only passed to the host inside the record; the fallback for no answer is
        // always CANCEL, not byDefault.
        return ask("onResponse",
                () -> client.navigation().onResponse(new NavigationHandler.Response(view(), id, url, status, mime, disposition, frame, byDefault)),
                NavigationHandler.ResponseDecision.CANCEL);
    }

    /// Asks the handler for an error-page document; `null` when it gives none.
    String errorPage(long id, String url, LoadError error, String detail)
    {
        return ask("errorPage", () -> client.navigation().errorPage(
                new NavigationHandler.ErrorPage(view(), id, url, error, detail, owner.frameInfo())), null);
    }

    /// Hands the handler a resubmit question; nothing is asked once the view is closed.
    void confirmResubmit(String url, Consumer<Boolean> answer)
    {
        // The request record is built before the open check, so on a closed view it is created and
        // then canceled without being handed to the host.
        ResubmitRequest request = new Requests.Resubmit(view(), url, answer);
        if (!open())
        {
            request.cancel();
            return;
        }
        try
        {
            client.navigation().confirmResubmit(request);
        }
        catch (RuntimeException e)
        {
            // a host that throws gets its request canceled
            request.cancel();
            // The request is canceled before logging, so the canceling still happens if the log
            // call itself throws.
            LOG.log(ERROR, "View '" + owner.name() + "': the host's confirmResubmit threw", e);
        }
    }

    /// Offers the handler a new-window request; it is refused when the view is closed or the
    /// handler throws.
    void newWindow(NavigationParams params, String target, boolean background, NavigationRequest.Cause cause, Requests.NewWindow.Details details, Consumer<View> answer)
    {
        NewWindowRequest request = new Requests.NewWindow(view(), params, target, background, cause, details, answer);
        if (!open())
        {
            // A closed view still answers the request by refusing it, so the caller's answer path
            // is not left waiting on the host.
            request.refuse();
            return;
        }
        try
        {
            client.lifeSpan().onNewWindow(request);
        }
        catch (RuntimeException e)
        {
            request.refuse();
            LOG.log(ERROR, "View '" + owner.name() + "': the host's onNewWindow threw", e);
        }
    }

    /// Relays one load start, then starts the owner's load progress.
    void loadStart(long id, String url, NavigationRequest.Cause cause)
    {
        call("onLoadStart", () -> client.load().onLoadStart(new LoadHandler.Start(view(), id, url, cause)));
        // The progress step sits outside call, so it runs even when the view is closed and after a
        // throwing onLoadStart.
        owner.progress(LoadProgress::start);
    }

    /// Relays one commit, and, for a new document only, advances the owner's load progress.
    void loadCommit(long id, String url, boolean sameDocument)
    {
        call("onLoadCommit", () -> client.load().onLoadCommit(new LoadHandler.Commit(view(), id, url, sameDocument)));
        // A same-document commit is relayed but leaves load progress where it was.
        if (!sameDocument) owner.progress(LoadProgress::commit);
    }

    /// Relays one step of document loading progress to a handler.
    void loadProgress(double progress)
    {
        call("onLoadProgress", () -> client.load().onLoadProgress(new LoadHandler.Progress(view(), progress)));
    }

    /// Relays one failed load.
    void loadError(long id, String url, LoadError error, String detail)
    {
        call("onLoadError", () -> client.load().onLoadError(new LoadHandler.Failure(view(), id, url, error, detail)));
    }

    /// Ends the owner's load progress, then relays the load end.
    void loadEnd(long id, String url, int status, LoadHandler.Outcome outcome)
    {
        // Progress is ended before the host hears onLoadEnd, and it ends even when the view is
        // already closed.
        owner.progress(LoadProgress::end);
        call("onLoadEnd", () -> client.load().onLoadEnd(new LoadHandler.End(view(), id, url, status, outcome)));
    }

    /// Reports one resource load: with no response, a network error and the failure's text; with a
    /// status of 0, the response's error; and the response's failure text when it is not ok.
    void resourceLoaded(ResourceRequest request, ResourceResponse r, Throwable failure)
    {
        // With no response the status is 0.
        int status = r == null ? 0 : r.status();
        // With no response the error is NETWORK. With a response of status 0 the error is
        // r.error(). Any other status gives no error, so a 404 carries error null.
        LoadError error = r == null ? LoadError.NETWORK : status == 0 ? r.error() : null;
        // With no response the detail is String.valueOf(failure), which is the text "null" when
        // failure is null. An ok response has no detail; otherwise the detail is r.failure().
        String detail = r == null ? String.valueOf(failure) : r.ok() ? null : r.failure();
        call("onResourceLoaded", () -> client.load().onResourceLoaded(
                new LoadHandler.ResourceLoaded(view(), request.url(), request.destination(), status, error, detail, owner.frameInfo())));
    }

    /// Relays one frame's load outcome.
    void frameLoad(FrameInfo frame, String url, int status)
    {
        call("onFrameLoad", () -> client.load().onFrameLoad(new LoadHandler.FrameLoad(view(), frame, url, status)));
    }

    /// Reports the loading and back/forward state to a handler.
    void loadingState(boolean loading, boolean back, boolean forward)
    {
        call("onLoadingStateChange", () -> client.load().onLoadingStateChange(new LoadHandler.State(view(), loading, back, forward)));
    }

    /// Relays one console message to a handler.
    void console(ConsoleLevel level, String text,
                 String source, int line, int column)
    {
        call("onConsole", () -> client.display().onConsole(
                new DisplayHandler.Console(view(), level, text, source, line, column, owner.frameInfo())));
    }

    /// Offers one script dialog to the handler; it is canceled when the view is closed or the
    /// handler throws.
    void scriptDialog(ScriptDialogRequest request)
    {
        if (!open())
        {
            // A closed view cancels the dialog rather than leaving it unanswered.
            request.cancel();
            return;
        }
        try
        {
            client.dialogs().onScriptDialog(request);
        }
        catch (RuntimeException e)
        {
            request.cancel();
            LOG.log(ERROR, "View '" + owner.name() + "': the host's onScriptDialog threw", e);
        }
    }

    /// Tells the handler a script has run too long; `stop` ends it.
    void unresponsive(String url, long ranNanos, Runnable stop)
    {
        // The stop runnable is handed to the host inside the record, and this class never runs it
        // itself.
        call("onUnresponsive", () -> client.load().onUnresponsive(
                new LoadHandler.Unresponsive(view(), url, ranNanos, owner.frameInfo(), stop)));
    }

    /// Relays one page failure and its reason.
    void pageFailed(String url, String reason)
    {
        call("onPageFailed", () -> client.load().onPageFailed(
                new LoadHandler.PageFailed(view(), url, reason, owner.frameInfo())));
    }

    /// Offers one download to the handler; it is **canceled** when the view is closed or the
    /// handler throws.
    void beforeDownload(DownloadRequest request)
    {
        if (!open())
        {
            // Download requests follow the same cancel-on-closed rule as script dialogs.
            request.cancel();
            return;
        }
        try
        {
            client.downloads().onBeforeDownload(request);
        }
        catch (RuntimeException e)
        {
            request.cancel();
            LOG.log(ERROR, "View '" + owner.name() + "': the host's onBeforeDownload threw; the download is canceled", e);
        }
    }

    /// Relays one download's progress. Unlike the gated verbs, this is delivered even after the
    /// view has closed.
    void downloadProgress(Download download)
    {
        // Progress keeps flowing to the host after close, since the download itself is not tied to
        // the view's lifetime here.
        always("onDownloadProgress", () -> client.downloads().onDownloadProgress(download));
    }

    /// Relays a finished download, even after the view has closed; see [#downloadProgress].
    void downloadDone(Download download)
    {
        always("onDownloadDone", () -> client.downloads().onDownloadDone(download));
    }

    /// Invokes the host without the open check, logging and swallowing a throw.
    private void always(String what, Runnable action)
    {
        try
        {
            action.run();
        }
        catch (RuntimeException e)
        {
            LOG.log(ERROR, "View '" + owner.name() + "': the host's " + what + " threw", e);
        }
    }

    /// Tells the host that the view is gone; not gated on the view being open.
    void closed()
    {
        try
        {
            // view() is still read for the record, so the host receives the top view whose closed
            // flag is already set.
            client.lifeSpan().onClosed(new LifeSpanHandler.Closed(view()));
        }
        catch (RuntimeException e)
        {
            LOG.log(ERROR, "View '" + owner.name() + "': the host's onClosed threw", e);
        }
    }

    // #endregion
}
