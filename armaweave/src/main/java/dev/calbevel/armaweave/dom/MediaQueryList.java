/*
 * Tracks whether a parsed media query matches the environment a Readback reports, and calls
 * listeners when that answer flips. last holds the answer from the previous check, and reevaluate
 * compares against it. addListener registers this list with the document through watch, and
 * removeListener drops it through unwatch once no listeners remain.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.css.Media;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The MediaQueryList object. Its state comes from the readback's environment match values;
 * a document without a readback never matches and keeps no listeners.
 */
public final class MediaQueryList {

    private final Document document;
    private final Readback readback;
    private final String text;
    private final Media query;
    private final List<Consumer<MediaQueryList>> listeners = new ArrayList<>();
    private boolean last;

    MediaQueryList(Document document, Readback readback, String text) {
        this.document = document;
        this.readback = readback;
        this.text = text;
        this.query = Media.parse(text);
        this.last = matches();
    }

    public String media() {
        return Media.serialize(text);
    }

    public boolean matches() {
        return readback != null && query.matches(readback.media());
    }

    public void addListener(Consumer<MediaQueryList> listener) {
        if (readback == null || listeners.contains(listener)) return;
        // Refreshes the cached answer so a change from before registration is not reported to the
        // new listener.
        last = matches();
        listeners.add(listener);
        document.watch(this);
    }

    public void removeListener(Consumer<MediaQueryList> listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) document.unwatch(this);
    }

    /** Notifies the listeners when the match value changed since it was last checked. */
    void reevaluate() {
        boolean now = matches();
        if (now == last) return;
        last = now;
        // Iterates a copy so a listener may add or remove listeners during its own callback.
        for (Consumer<MediaQueryList> l : List.copyOf(listeners)) l.accept(this);
    }
}
