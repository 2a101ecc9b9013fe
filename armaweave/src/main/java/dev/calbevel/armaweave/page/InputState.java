/*
 * The pointer, keyboard, focus, drag and composition state of one page view, shared by the input
 * handlers (InputDispatch, Forms, Scrolling, DragDrop, Composing, ...). Boxes are named by key;
 * the pointer starts outside the page at (-1, -1), and composeFrom is -1 while no span is composed.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.input.InputEvent;

import java.util.HashMap;
import java.util.Map;

/// Mutable input state of a page view.
final class InputState {
    /// Keys of the focused, hovered, pressed, active and otherwise involved boxes, or null.
    String focusKey, dropKey, dragSourceKey, hoverKey, pressKey, activeKey, composeKey, rangeKey,
        scrollDragKey, scrollDragKeyX, pointerKey, dragImageKey, auxKey, textDragKey, lastClickKey;
    /// Buttons held and modifier bits ([InputEvent#SHIFT] ...) from the last event carrying them.
    int buttons, modifiers;
    int selClicks, textDragUnit, hoverLinkLayer, textDragFrom, textDragTo,
        composeLength, pressedButton, auxButton;
    int composeFrom = -1;
    boolean keyboardFocus, hoverStale, pressSelection, clickPending, viewFocused, keySuppressed,
        hoverNextFrame, dropAfter, activating, selDragging;
    /// Last pointer position; negative while the pointer is outside the page.
    float mouseX = -1, mouseY = -1;
    float pressX, pressY, scrollGrab, scrollGrabX, selClickX, selClickY;
    /// Where the drag image is held, from its top left.
    float grabX, grabY;
    Element pressedLink, hoverLink, toggledEl, downElement;
    long hoverSince, lastClickTime, selClickAt;
    /// Caret and selection anchor per text field key, in characters of its value.
    final Map<String, Integer> carets = new HashMap<>();
    final Map<String, Integer> anchors = new HashMap<>();

    boolean shift() { return (modifiers & InputEvent.SHIFT) != 0; }

    boolean ctrl() { return (modifiers & InputEvent.CTRL) != 0; }

    boolean alt() { return (modifiers & InputEvent.ALT) != 0; }
}
