/*
 * Defines what the core DOM needs from the renderer and runtime: change reports, geometry and hit
 * testing, scrolling, activation, focus, form and validity state, selection and pointer capture.
 * As it extends TreeSteps, a host also takes those steps. The change, forget, detach, layout
 * flush, geometry, scroll, activation, focus, sheet and form-state methods must be implemented.
 * The rest default to doing nothing or to coarser calls. For example, nodeChanged with an old
 * value falls to the two-argument form and then to changed(), so a host that overrides none of
 * them sees every fine-grained report as changed().
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.data.FormEntry;
import dev.calbevel.armaweave.embed.MediaCommand;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;
import dev.calbevel.armaweave.text.FontSet;

import java.util.List;

/**
 * Callback from the core DOM to the renderer/runtime: change reports,
 * geometry, scrolling, focus, form and selection state.
 */
public interface DocumentHost extends TreeSteps {

    /** Something changed the tree, styles, or attributes. */
    void changed();

    /** {@code element} entered the top layer. */
    default void topLayerOpened(Element element, TopLayer.Kind kind, Element invoker) {
    }

    /** {@code element} left the top layer. */
    default void topLayerClosed(Element element) {
    }

    /** Children of {@code parent} changed. Defaults to {@link #changed()}. */
    default void childrenChanged(Element parent) {
        // Without an override, each children change arrives as one coarse changed().
        changed();
    }

    /** One node's text or attributes changed, with the old value. */
    default void nodeChanged(Node node, String attribute, String oldValue) {
        // The old value is dropped on this fallback.
        nodeChanged(node, attribute);
    }

    /** One node's text or attributes changed. Defaults to {@link #changed()}. */
    default void nodeChanged(Node node, String attribute) {
        changed();
    }

    /** An image's load-affecting attributes changed. */
    default void imageChanged(Element img) {
    }

    /** An iframe was inserted. */
    default void frameInserted(Element iframe) {
    }

    /** A subtree that may carry iframes is about to be removed. */
    default void frameRemoving(Node node) {
    }

    /** A media element's source or state changed. */
    default void mediaChanged(Element media) {
    }

    /** A script changed a media element's state. */
    default void mediaScripted(Element media) {
    }

    /** load(): run the media selection again. */
    default void mediaReload(Element media) {
    }

    /** Host support for {@code HTMLMediaElement.canPlayType}; blank when unknown. */
    default String mediaCanPlay(String contentType) {
        // Empty for every content type unless overridden.
        return "";
    }

    /** A media element's transport command. */
    default void mediaCommand(MediaCommand command) {
    }

    /** A canvas changed. */
    default void canvasChanged(Element canvas, boolean resized) {
    }

    /** The host's font set, or null. */
    default FontSet fontSet() {
        // Null means the host supplies no fonts.
        return null;
    }

    /** One image's decode state; none by default. */
    default Document.ImageState imageState(Element img) {
        // Every image reports NONE unless overridden.
        return Document.ImageState.NONE;
    }

    /**
     * Effects changed for {@code target}'s pseudo slot.
     *
     * @param target the element whose effects changed
     * @param pseudo the pseudo slot, or "" for the element box
     */
    default void effectsChanged(Element target, String pseudo) {
    }

    /** The registered custom highlights changed. */
    default void highlightsChanged() {
    }

    /** A node (subtree) left the connected tree - drop cached state for it. */
    void forget(Node node);

    /** A node was detached. */
    void detached(Node node);

    /** Lays out the tree so geometry calls reflect the current tree. */
    void flushLayout();

    /** Brings the style up to date. Defaults to a full layout. */
    default void flushStyle() {
        // A host with no style-only pass does a full layout even for style reads, such as
        // ComputedStyle reads of properties that don't depend on layout.
        flushLayout();
    }

    /** Where {@code element}'s principal box sits. */
    Rect rect(Element element);

    /** The CSSOM offset width/height/left/top of {@code element}, or null for no box. */
    Offsets offsets(Element element);

    /**
     * Whether {@code element} is rendered. Defaults to whether it has a box
     * ({@code rect != null}).
     */
    default boolean visible(Element element, boolean includeOpacity, boolean visibilityCheck,
                            boolean contentVisibilityCheck) {
        // The three flags are ignored here: only whether a box exists decides.
        return rect(element) != null;
    }

    /** Every fragment rect of {@code element}'s box; empty when it has no box. */
    default List<Rect> rects(Element element) {
        var r = rect(element);
        // Wraps the single principal rect, so a box split into fragments reports one rect by
        // default.
        return r == null ? List.of() : List.of(r);
    }

    /** The elements at {@code (x, y)}, or null when the host has no geometry. */
    default List<Element> elementsAt(double x, double y) {
        // Null, unlike an empty list, tells callers that the host has no hit testing.
        return null;
    }

    /** The fragment rects of the range {@code [start, end)} of one text node. */
    default List<Rect> textRects(Text text, int start, int end) {
        // Empty by default, so text ranges report no rects.
        return List.of();
    }

    /** One container's scroll metrics along one axis. */
    ScrollMetrics scrollMetrics(Element element, boolean horizontal);

    /** Sets a container's scroll position. */
    void scrollTo(Element element, double left, double top, boolean smooth);

    /**
     * Scrolls to where a relative scroll lands: {@link Document#scrollBy} has already added the
     * deltas to the current position. By default passes it to {@link #scrollTo}.
     */
    default void scrollBy(Element element, double dx, double dy, boolean smooth) {
        // The position goes unchanged into scrollTo as the left and top, e.g. scrollBy(e, 10, 0,
        // false) calls scrollTo(e, 10, 0, false).
        scrollTo(element, dx, dy, smooth);
    }

    /** Scrolls the containers so {@code element} shows. */
    void scrollIntoView(Element element, String block, String inline, boolean smooth);

    /** Runs {@code element}'s activation behavior. */
    void activate(Element element);

    /** Submits {@code form}. Defaults to nothing. */
    default void submitForm(Element form, Element submitter, boolean fromSubmitMethod) {
    }

    /** Validity state flags of a control. */
    default int validityFlags(Element control) {
        // Zero means no validity flags are set.
        return 0;
    }

    /** validationMessage of a control. */
    default String validationMessage(Element control) {
        return "";
    }

    /** willValidate of a control. */
    default boolean willValidate(Element control) {
        // By default no control will validate.
        return false;
    }

    /** The control's custom validity message. */
    default String customValidity(Element control) {
        return "";
    }

    /** Sets the control's custom validity message. */
    default void customValidity(Element control, String message) {
    }

    /** The entry list built from {@code form}. */
    default List<FormEntry> formEntries(Element form, Element submitter) {
        // No entries by default, so a form builds an empty entry list unless overridden.
        return List.of();
    }

    /** Resets the form's fields. Defaults to nothing. */
    default void resetForm(Element form) {
    }

    /** Focuses {@code element}. */
    void focus(Element element);

    /** Whether {@code element} matches a UI-state pseudo-class. */
    default boolean uiState(Element element, String pseudo) {
        // No UI-state pseudo-class matches unless overridden.
        return false;
    }

    /** Removes focus from {@code element}. */
    void blur(Element element);

    /** The focused element. */
    Element activeElement();

    /** The document-wide sheets changed. */
    void sheetsChanged();

    /** A sheet inside {@code shadowHost}'s shadow tree changed. Defaults to {@link #sheetsChanged()}. */
    default void sheetsChanged(Element shadowHost) {
        // Without an override, a shadow-tree sheet change is reported document-wide and the shadow
        // host is not passed on.
        sheetsChanged();
    }

    /** The live value of a form field. */
    String formValue(Element element);

    /** Replaces the field's value. */
    void formValue(Element element, String value);

    /**
     * The form-state getter and setter pairs below (checked, selectedIndex, selected) have no
     * defaults and must all be implemented.
     */
    boolean checked(Element element);

    void checked(Element element, boolean on);

    int selectedIndex(Element element);

    void selectedIndex(Element element, int index);

    boolean selected(Element element);

    void selected(Element element, boolean on);

    /** Copies form state from one element to its clone. */
    void cloneState(Element from, Element to);

    /** Document selection, or null. */
    default Document.Selection selection() {
        // Null means no document selection; by default setting one is ignored.
        return null;
    }

    /** Sets the document selection. */
    default void selection(Document.Selection sel) {
    }

    /** Text-control selection, or null. */
    default Document.TextSelection textSelection(Element control) {
        // Null means no text-control selection; by default setting one is ignored.
        return null;
    }

    /** Sets a text-control selection. */
    default void textSelection(Element control, Document.TextSelection sel) {
    }

    /** Sets pointer capture on {@code element}; false if not supported. */
    default boolean setPointerCapture(Element element) {
        // False tells the caller that capture was not taken.
        return false;
    }

    /** Releases pointer capture held on {@code element}, if any. */
    default void releasePointerCapture(Element element) {
    }

    /** Whether pointer capture is held on {@code element}. */
    default boolean hasPointerCapture(Element element) {
        // Always false by default, since the default setter never takes capture.
        return false;
    }

    /** Whether any pointer buttons are currently pressed. */
    default boolean pointerButtonsDown() {
        // By default no buttons are reported as pressed.
        return false;
    }
}
