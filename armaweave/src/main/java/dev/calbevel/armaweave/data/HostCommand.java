/*
 * Defines the closed set of messages the engine hands to the host to act on: window actions, focus
 * handoff, context menus, file pickers, narration, link hover and content reports. The permits
 * list fixes every variant, so a pattern switch over HostCommand can cover every case without a
 * default. Variants that name a layer carry its number, and key names an element within that
 * layer. DragRegions keeps its float array by reference, and the record's generated equals
 * compares that array by identity, unlike HitTree.Shape.
 */
package dev.calbevel.armaweave.data;

import dev.calbevel.armaweave.embed.HitTestResult;
import dev.calbevel.armaweave.input.InputEvent;

import java.util.List;

/**
 * Requests from the engine that the host carries out.
 */
public sealed interface HostCommand extends Data permits
        HostCommand.Window, HostCommand.CloseScreen, HostCommand.DragRegions, HostCommand.Narrate,
        HostCommand.Closed, HostCommand.Pick, HostCommand.Hover, HostCommand.Region, HostCommand.TakeFocus,
        HostCommand.ContentSize, HostCommand.Icons, HostCommand.Diagnostics, HostCommand.Unused,
        HostCommand.ContextMenu, HostCommand.Activated {

    /** Open a context menu at {@code x, y} for what was hit there. */
    record ContextMenu(float x, float y, HitTestResult hit)
            implements HostCommand {}

    /** An element of a layer was activated; {@code tag} is its tag name. */
    record Activated(int layer, String key, String tag) implements HostCommand {}

    /**
     * A Window command carries one of these values, so adding a value widens what every host that
     * handles Window must cover.
     */
    enum WindowAction { MINIMIZE, TOGGLE_MAXIMIZE, CLOSE }

    /** Perform a native window action. */
    record Window(WindowAction action) implements HostCommand {}

    /** Close the current screen. */
    record CloseScreen() implements HostCommand {}

    /** Apply the drag-region set for native window movement. */
    record DragRegions(float[] rects) implements HostCommand {}

    /** Announce text for assistive technology. */
    record Narrate(String text) implements HostCommand {}

    /** A layer closed. */
    record Closed(int layer) implements HostCommand {}

    /** Present a native file picker for an input and report the selection back. */
    record Pick(int layer, String key, String type, String value, String accept, boolean multiple) implements HostCommand {}

    /** The link under the pointer in a layer: its href and resolved url. */
    record Hover(int layer, String href, String url) implements HostCommand {}

    /** The region of a keyed element of a layer. */
    record Region(int layer, String key, float x, float y, float w, float h) implements HostCommand {}

    /**
     * Hand focus to the host, forward when {@code next}, backward otherwise.
     */
    record TakeFocus(boolean next) implements HostCommand {}

    /**
     * The page's content size.
     */
    record ContentSize(float width, float height) implements HostCommand {}

    /** The page's icon declarations. */
    record Icons(List<IconLink> icons) implements HostCommand {}

    /** Diagnostic messages for the document at {@code url}. */
    record Diagnostics(String url, List<String> messages) implements HostCommand {}

    /** An input event the engine did not consume, offered back to the host. */
    record Unused(InputEvent event) implements HostCommand {}
}
