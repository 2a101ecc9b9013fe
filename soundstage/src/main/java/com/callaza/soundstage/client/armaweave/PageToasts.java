/*
 * Keeps up to three timed messages for whichever View the supplier currently yields, each with an
 * id, a deadline and an optional action. offer, act and dismiss change the held list and call
 * tick. tick follows page changes, drops expired messages and opens, republishes or closes the
 * toast layer, so it has to be called regularly for messages to expire on time. The toast page
 * reads getToasts and getFrame and calls act or dismiss by id.
 */
package com.callaza.soundstage.client.armaweave;

import dev.calbevel.armaweave.bind.Actions;
import dev.calbevel.armaweave.bind.UiAction;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.embed.AppPage;
import dev.calbevel.armaweave.embed.ElementBox;
import dev.calbevel.armaweave.embed.ElementHit;
import dev.calbevel.armaweave.embed.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;

/**
 * Short messages shown in a toast layer over the open page.
 *
 * <p>The layer is opened only while there is something to show, and its frame is measured from the
 * page's own elements.
 */
public final class PageToasts {

    /** How long a plain message stays. */
    public static final long SHOW_NANOS = 5_000_000_000L;
    /** How long a message with an action button stays. */
    public static final long ACTION_NANOS = 8_000_000_000L;

    /** How many messages stack at once; the oldest is dropped first. */
    static final int MAX = 3;

    /**
     * The layer's own lifetime; it is closed explicitly long before this.
     */
    private static final float LAYER_SECONDS = 3600f;

    public record Toast(int id, String text, String kind, String action) {}

    /**
     * until is an absolute clock reading, not a duration.
     */
    private record Held(Toast toast, Runnable action, long until) {}

    private final Supplier<View> surfaces;
    private final Function<String, String> address;
    private final LongSupplier clock;

    private final List<Held> held = new ArrayList<>();
    private List<Toast> shown = List.of();
    /**
     * Ids rise by one per message and are not reused, so an act for a replaced message finds
     * nothing.
     */
    private int nextId = 1;

    private View on;
    /**
     * -1 means no layer is open on the current view.
     */
    private int layer = -1;
    /**
     * Set on every change to held and cleared only by getToasts; it also decides whether tick
     * republishes.
     */
    private boolean changed;
    private String frame = "";

    public PageToasts(Supplier<View> surfaces) {
        this(surfaces, page -> ArmaWeaveScreens.resources().address(page), System::nanoTime);
    }

    /**
     * Takes the page address and clock as arguments so they can be replaced.
     */
    PageToasts(Supplier<View> surfaces, Function<String, String> address, LongSupplier clock) {
        this.surfaces = surfaces;
        this.address = address;
        this.clock = clock;
    }

    /** Shows a message without an action. */
    public void show(String text, String kind) {
        offer(text, kind, "", null);
    }

    /**
     * Shows a message; when both {@code actionLabel} and {@code action} are given it carries a button
     * that runs {@code action} and stays for {@link #ACTION_NANOS} instead of {@link #SHOW_NANOS}.
     */
    public void offer(String text, String kind, String actionLabel, Runnable action) {
        if (text == null || text.isBlank()) {
            return;
        }
        // A repeated message replaces the earlier one.
        held.removeIf(h -> h.toast.text().equals(text));
        // After the repeat is removed this trims held to two, so the new message makes three; with
        // three held, the oldest goes.
        while (held.size() >= MAX) {
            held.remove(0);
        }
        // actionLabel is read only when action is given, and must then be non-null.
        boolean acts = action != null && !actionLabel.isEmpty();
        // With the clock at 10 s, an action message lasts until 18 s and a plain one until 15 s.
        held.add(new Held(new Toast(nextId++, text, kind, acts ? actionLabel : ""), acts ? action : null, clock.getAsLong() + (acts ? ACTION_NANOS : SHOW_NANOS)));
        changed = true;
        // Re-measure the frame while the layer is open.
        if (layer >= 0 && on != null) {
            frame = frameOf(on);
        }
        tick();
    }

    public List<Toast> getToasts() {
        if (changed) {
            List<Toast> out = new ArrayList<>(held.size());
            for (Held h : held) out.add(h.toast);
            // A fresh list only when the set changed; otherwise the same list is returned.
            shown = StableList.frozen(out);
            changed = false;
        }
        return shown;
    }

    @UiAction
    public void act(int id) {
        // The entry is removed and the loop left at once, which keeps the for-each from hitting a
        // concurrent modification; the action runs after the removal.
        for (Held h : held) {
            if (h.toast.id() != id) {
                continue;
            }
            held.remove(h);
            changed = true;
            if (h.action != null) h.action.run();
            tick();
            return;
        }
    }

    @UiAction
    public void dismiss(int id) {
        if (held.removeIf(h -> h.toast.id() == id)) {
            changed = true;
            tick();
        }
    }

    /** Follows the current page, drops expired messages and opens, updates or closes the layer. */
    public void tick() {
        View surface = surfaces.get();
        // A closed view counts as no view.
        if (surface != null && surface.closed()) surface = null;
        if (surface != on) {
            // close runs while on still names the old view, so the layer is closed on the view
            // that opened it.
            close();
            View was = on;
            on = surface;
            // Messages from a previous page are not carried over to a new one.
            if (was != null && !held.isEmpty()) {
                held.clear();
                changed = true;
            }
        }

        long now = clock.getAsLong();
        // Comparing the difference rather than the values keeps expiry right if nanoTime wraps.
        if (held.removeIf(h -> now - h.until >= 0)) {
            changed = true;
        }
        if (on == null) {
            return;
        }
        if (held.isEmpty()) {
            close();
            return;
        }
        if (layer < 0) {
            open();
        } else if (changed) {
            // Republished only when the set changed.
            on.publish(layer, this);
        }
    }

    /**
     * Called when the page closed a layer; forgets it if it was this one, so a later
     * {@link #close} does not target it.
     */
    public void layerClosed(int id) {
        if (id == layer) {
            layer = -1;
        }
    }

    /** Re-opens the layer on top of whatever the page has opened since. */
    public void raise() {
        if (layer < 0) {
            return;
        }
        // Closing and opening again is how the layer is brought to the top.
        close();
        // close has just set layer to -1, so tick opens a new layer on top.
        tick();
    }

    /** The area the toasts should occupy, as CSS in the page's own pixels. */
    public String getFrame() {
        return frame;
    }

    /**
     * Measures the toast area from the page: the element under the corner gives the page's full box,
     * the "panel" element at its centre gives the area, and a "footer" inside the panel shortens it.
     * Returns {@code ""} when no panel is found.
     */
    private static String frameOf(View view) {
        List<ElementHit> corner = view.elementsFromPoint(1f, 1f);
        if (corner.isEmpty()) {
            return "";
        }
        // The last hit at the corner is taken as the box covering the whole page.
        ElementBox all = corner.get(corner.size() - 1).box();
        float cx = all.x() + all.width() / 2f;

        ElementBox panel = null;
        for (ElementHit hit : view.elementsFromPoint(cx, all.y() + all.height() / 2f)) {
            if (hit.hasClass("panel")) {
                panel = hit.box();
                break;
            }
        }
        if (panel == null) {
            return "";
        }
        // The area ends above a footer near the panel's bottom edge.
        float bottom = panel.y() + panel.height();
        // Only hits listed before the panel itself count, and the highest footer top becomes the
        // bottom.
        for (ElementHit hit : view.elementsFromPoint(cx, bottom - 2f)) {
            if (hit.hasClass("panel")) {
                break;
            }
            if ("footer".equals(hit.tag())) {
                bottom = Math.min(bottom, hit.box().y());
            }
        }

        // A panel at 40,30 of 400 by 300 with a footer at y 290 gives
        // left:40px;top:30px;width:400px;height:260px.
        return String.format(Locale.ROOT, "left:%.0fpx;top:%.0fpx;width:%.0fpx;height:%.0fpx", panel.x(), panel.y(), panel.width(), Math.max(0f, bottom - panel.y()));
    }

    private void open() {
        frame = frameOf(on);
        try {
            // The page is given this object as its model, with its @UiAction methods as actions.
            layer = on.openLayer(Open.toast(LAYER_SECONDS), AppPage.of(address.apply("toast.html"), this).withActions(new Actions().from(this)));
        } catch (Exception e) {
            // If the layer cannot be opened the messages are dropped rather than failing the screen.
            layer = -1;
            held.clear();
            changed = true;
            LoggerFactory.getLogger("Soundstage").debug("Could not show a message over the page", e);
        }
    }

    private void close() {
        if (layer < 0) {
            return;
        }
        int id = layer;
        // layer is cleared before closeLayer, so this object no longer counts the layer as open
        // whatever closeLayer does.
        layer = -1;
        if (on != null && !on.closed()) {
            on.closeLayer(id);
        }
    }
}
