package dev.calbevel.armaweave.css;

import java.util.List;
import java.util.Map;
import java.util.Set;

/// Native widget appearance for form controls: decides whether a widget
/// is devolved, meaning the author disabled its native look, and takes
/// the UA sheet's corner radii off the cascade so they can be drawn
/// separately.
final class WidgetAppearance {
    /// Internal property carrying the UA corner radii, comma-separated,
    /// top-left, top-right, bottom-right, bottom-left.
    static final String NATIVE_RADII = "-aw-native-radii";

    /// Internal property marking a devolved widget.
    static final String DEVOLVED = "-aw-devolved";

    private static final String[] RADIUS_KEYS = {
        "border-top-left-radius", "border-top-right-radius", "border-bottom-right-radius", "border-bottom-left-radius"
    };

    /// How an element takes part in appearance settling.
    private enum Kind {
        /// Not a form widget.
        NOT_WIDGET,
        /// A widget that keeps its native appearance whatever the sheet says.
        NON_DEVOLVABLE,
        /// A `<select>` drawn as a drop-down.
        DROP_DOWN,
        DEVOLVABLE
    }

    private WidgetAppearance() {
    }

    /// Whether the widget is devolved, and the UA corners it had; absent
    /// corners mean no UA radius was found. [#NONE] describes a
    /// non-widget.
    record Used(boolean devolved, String nativeRadii) {
        static final Used NONE = new Used(false, null);
    }

    private static Kind kind(Selectable el) {
        return switch (el.tag()) {
            case "input" -> {
                String t = el.attr("type");
                if (el.attr("switch") != null) {
                    yield Kind.NON_DEVOLVABLE;
                }
                if (t == null) {
                    yield Kind.DEVOLVABLE;
                }
                yield switch (t.toLowerCase(java.util.Locale.ROOT)) {
                    case "checkbox", "radio", "range", "image", "hidden" -> Kind.NON_DEVOLVABLE;
                    default -> Kind.DEVOLVABLE;
                };
            }
            case "textarea", "button", "meter", "progress" -> Kind.DEVOLVABLE;
            case "select" -> listBox(el) ? Kind.DEVOLVABLE : Kind.DROP_DOWN;
            default -> Kind.NOT_WIDGET;
        };
    }

    /// A `<select>` is a list box when it has `multiple` or a size above
    /// one. The size is read as leading whitespace, an optional `+` and
    /// at most nine digits; anything else counts as zero.
    private static boolean listBox(Selectable el) {
        if (el.attr("multiple") != null) {
            return true;
        }
        String size = el.attr("size");
        if (size == null) {
            return false;
        }
        int i = 0;
        int n = size.length();
        while (i < n && Character.isWhitespace(size.charAt(i))) {
            i++;
        }
        if (i < n && size.charAt(i) == '+') {
            i++;
        }
        long v = 0;
        int digits = 0;
        while (i < n && digits < 9 && size.charAt(i) >= '0' && size.charAt(i) <= '9') {
            v = v * 10 + (size.charAt(i++) - '0');
            digits++;
        }
        return v > 1;
    }

    /// Properties whose authored value devolves the widget.
    private static final Set<String> DISABLING = Set.of(
        "background-color", "background-image", "background-attachment", "background-position",
        "background-position-x", "background-position-y", "background-clip", "background-origin",
        "background-size",
        "border-top-color", "border-top-style", "border-top-width",
        "border-right-color", "border-right-style", "border-right-width",
        "border-bottom-color", "border-bottom-style", "border-bottom-width",
        "border-left-color", "border-left-style", "border-left-width",
        "border-block-start-color", "border-block-end-color",
        "border-inline-start-color", "border-inline-end-color",
        "border-block-start-style", "border-block-end-style",
        "border-inline-start-style", "border-inline-end-style",
        "border-block-start-width", "border-block-end-width",
        "border-inline-start-width", "border-inline-end-width",
        "border-image-source", "border-image-slice", "border-image-width",
        "border-image-outset", "border-image-repeat",
        "border-top-left-radius", "border-top-right-radius",
        "border-bottom-right-radius", "border-bottom-left-radius",
        "border-start-start-radius", "border-start-end-radius",
        "border-end-start-radius", "border-end-end-radius",
        "background", "border", "border-top", "border-right", "border-bottom",
        "border-left", "border-color", "border-style", "border-width",
        "border-block", "border-inline", "border-block-start", "border-block-end",
        "border-inline-start", "border-inline-end", "border-block-color",
        "border-block-style", "border-block-width", "border-inline-color",
        "border-inline-style", "border-inline-width", "border-image", "border-radius");

    private static boolean disables(String k) {
        return DISABLING.contains(k);
    }

    /// Settles the appearance of `el` from its cascade. Walking the
    /// entries in order, a non-UA value other than `revert` sets a
    /// disabling property (or `appearance: none`), while a UA or
    /// `revert` value clears it; `revert-layer` is skipped. A drop-down
    /// only has its UA radii zeroed when `appearance: none` was set and
    /// is never devolved. Any other devolvable widget has its UA radii
    /// zeroed and recorded, and is devolved when a disabling property
    /// stays set.
    static Used settle(Selectable el, List<Cascade.Entry> cascade) {
        Kind kind = kind(el);
        if (kind == Kind.NOT_WIDGET || kind == Kind.NON_DEVOLVABLE) {
            return Used.NONE;
        }
        Set<String> authored = new java.util.HashSet<>();
        Set<String> none = new java.util.HashSet<>();
        for (Cascade.Entry e : cascade) {
            String k = e.key();
            boolean appearance = k.equals("appearance");
            if (!appearance && !disables(k)) {
                continue;
            }
            String v = e.value().startsWith("\u0001") ? e.value().substring(1) : e.value();
            v = v.trim().toLowerCase(java.util.Locale.ROOT);
            if (v.equals("revert-layer")) {
                continue;
            }
            boolean set = !e.ua() && !v.equals("revert")
                    && (!appearance || v.equals("none")); // for appearance only `none` counts
            if (set) {
                (appearance ? none : authored).add(k);
            } else {
                (appearance ? none : authored).remove(k);
            }
        }
        if (kind == Kind.DROP_DOWN) {
            if (!none.isEmpty()) {
                zeroUaRadii(cascade, null);
            }
            return Used.NONE;
        }
        String[] corners = new String[4];
        zeroUaRadii(cascade, corners);
        boolean any = false;
        for (int i = 0; i < 4; i++) {
            any |= corners[i] != null;
            if (corners[i] == null) { // a corner without a UA radius is recorded as 0
                corners[i] = "0";
            }
        }
        return new Used(!authored.isEmpty(), any ? String.join(",", corners) : null);
    }

    /// Replaces every UA corner radius on the cascade with `0`, storing
    /// the replaced values by corner into `into` when it is given.
    private static void zeroUaRadii(List<Cascade.Entry> cascade, String[] into) {
        for (int i = 0; i < cascade.size(); i++) {
            Cascade.Entry e = cascade.get(i);
            int corner = e.ua() ? corner(e.key()) : -1;
            if (corner >= 0) {
                if (into != null) {
                    into[corner] = e.value();
                }
                cascade.set(i, new Cascade.Entry(e.key(), "0", true, e.layer(), e.imp()));
            }
        }
    }

    private static int corner(String key) {
        for (int i = 0; i < RADIUS_KEYS.length; i++) {
            if (RADIUS_KEYS[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /// The corners stored under [#NATIVE_RADII],
    /// top-left, top-right, bottom-right, bottom-left; `null` when the
    /// property is absent.
    static String[] nativeRadii(Map<String, String> props) {
        String v = props.get(NATIVE_RADII);
        if (v == null) {
            return null;
        }
        String[] out = new String[4];
        int from = 0;
        for (int i = 0; i < 4; i++) {
            int to = i == 3 ? v.length() : v.indexOf(',', from);
            out[i] = v.substring(from, to);
            from = to + 1;
        }
        return out;
    }
}
