/*
 * Routes the document model's callbacks to the page view's subsystems: pointer capture, the top
 * layer, live updates, media, forms, focus, selection and scrolling. Mutation callbacks either
 * rebuild every layer or, when incremental live updates are on, record the dirty parent or
 * attribute and mark the live state dirty. Geometry reads and default actions first build dirty
 * state synchronously, so the element's box reflects recent mutations. Its bounds are then copied
 * into Rect, Offsets or ScrollMetrics values. Selection callbacks remap the stored selection's
 * anchor and focus through Editing as nodes are removed, inserted, replaced or split. All state
 * lives on the shared PageView.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.data.FormEntry;
import dev.calbevel.armaweave.data.Snap;
import dev.calbevel.armaweave.dom.Document;
import dev.calbevel.armaweave.dom.Editing;
import dev.calbevel.armaweave.dom.Offsets;
import dev.calbevel.armaweave.dom.Rect;
import dev.calbevel.armaweave.dom.ScrollMetrics;
import dev.calbevel.armaweave.dom.TopLayer;
import dev.calbevel.armaweave.embed.MediaCommand;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;
import dev.calbevel.armaweave.text.FontSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;

/**
 * The {@link Document.Host} implementation: the bridge that lets {@link Document} report mutations into
 * the view, drives repaints and state changes, and answers the page's reads from the view's state.
 */
final class DomHost implements Document.Host {

  /**
   * The view that every callback reads and writes; DomHost keeps no other state of its own.
   */
  final PageView pv;

  DomHost(PageView pv) {
    this.pv = pv;
  }


  /* Pointer capture. */

  public boolean setPointerCapture(Element e) { return pv.pointerMoves.capture(e); }

  public void releasePointerCapture(Element e) { pv.pointerMoves.release(e); }

  public boolean hasPointerCapture(Element e) { return pv.pointerMoves.captures(e); }

  /**
   * Any nonzero bit in the button mask means at least one pointer button is held.
   */
  public boolean pointerButtonsDown() { return pv.in.buttons != 0; }


  /* Top layer. */

  public void topLayerOpened(Element e, TopLayer.Kind kind, Element invoker) {
    // The invoker's box is handed on so the opened layer can relate to it; a null invoker, or one
    // without a box, passes null.
    Box from = invoker == null ? null : pv.boxOf(invoker);
    // Modal and popover opens receive the invoker's box; fullscreen opens take only the element.
    switch (kind) {
      case MODAL      -> pv.popovers.showModal(e, from);
      case POPOVER    -> pv.popovers.openPopover(e, from, false);
      case FULLSCREEN -> pv.popovers.openFullscreen(e);
    }
  }

  public void topLayerClosed(Element e) { pv.popovers.closeTop(e); }


  /* Mutations. */

  public void changed() {
    // Full rebuild: controls learn the tree changed, every layer is rebuilt, and the live
    // document, if present, is told geometry moved.
    pv.controls.treeChanged();
    pv.buildAll("changed");
    if (pv.liveDoc != null) {
      pv.liveDoc.geometryChanged();
    }
  }

  public void childrenChanged(Element parent) {
    pv.controls.treeChanged();
    // With incremental updates off, a child change falls back to the full rebuild in changed().
    if (!LiveUpdates.LIVE_INCREMENTAL) {
      changed();
      return;
    }
    // The parent is queued only while the root layer's build flag is clear; the live state is
    // marked dirty either way.
    if (!pv.layers.get(0).build) {
      pv.live.liveKids.add(parent);
    }
    pv.live.liveDirt();
  }

  public void nodeChanged(Node node, String attribute) {
    pv.controls.treeChanged();
    if (!LiveUpdates.LIVE_INCREMENTAL) {
      changed();
      return;
    }
    // As with child changes, the node and attribute name are recorded only while the root layer's
    // build flag is clear.
    if (!pv.layers.get(0).build) {
      pv.live.liveName(node, attribute);
    }
    pv.live.liveDirt();
  }

  public void highlightsChanged() { pv.selecting.highlightsChanged(); }

  public void effectsChanged(Element e, String pseudo) {
    // Pseudo names collect in a per-element set, so repeated reports of one pseudo are kept once;
    // a frame is then requested.
    pv.effectTargets.computeIfAbsent(e, k -> new HashSet<>()).add(pseudo);
    pv.wantFrame();
  }

  public void sheetsChanged(Element shadowHost) {
    // A null host is a main-sheet change; a non-null one is one shadow root's sheets.
    pv.pendingSheets.mark(shadowHost);
    pv.schedule();
  }

  public void imageChanged(Element img) {
    pv.imageLoads.imageDue(img);
  }

  public FontSet fontSet() {
    // The page's own font set; null while no page model exists yet.
    return pv.layers.isEmpty() || pv.layers.get(0).parsed == null ? null
        : pv.layers.get(0).parsed.fonts();
  }

  public void canvasChanged(Element canvas, boolean resized) {
    // A size change re-lays out the canvas; any other change only repaints its box.
    if (resized) {
      // The boolean passed to elementsChanged is false here, unlike the form-state callbacks
      // below, which pass true.
      pv.elementsChanged("canvasChanged", false, List.of(canvas));
    } else {
      // A canvas without a box has nothing to repaint, so an unresized change is then dropped.
      Box b = pv.elements.boxOf(canvas);
      if (b != null) {
        pv.repaint(b);
      }
    }
  }

  public void frameInserted(Element iframe) { pv.hosted.inserted(iframe); }

  public void frameRemoving(Node subtree) { pv.hosted.removing(subtree); }

  public void mediaChanged(Element media) { pv.mediaEvents.refresh(media); }

  public void mediaScripted(Element media) { pv.mediaEvents.scripted(media); }

  public void mediaReload(Element media) { pv.mediaEvents.reload(media); }

  public String mediaCanPlay(String mimeType) { return pv.mediaEvents.canPlay(mimeType); }

  public void mediaCommand(MediaCommand command) { pv.mediaEvents.command(command); }

  public Document.ImageState imageState(Element img) {
    return pv.imageLoads.imageStateOf(img);
  }

  /** Forget the node in every builder's expansion. */
  public void forget(Node subtree) {
    // Every builder is visited, not only the root layer's, so a removed subtree leaves no
    // expansion entries in any layer.
    for (BoxBuilder b : pv.builders.values()) {
      b.expansion.forget(subtree);
    }
  }

  public void detached(Node node) {
    // Media events forget any node, text or element; the cleanups below apply only to elements.
    pv.mediaEvents.gone(node);
    if (node instanceof Element el) {
      pv.mediaControls.gone(el);
      pv.textTracks.gone(el);
      // Drop the removed element's cached control state and its base.
      pv.controls.forget(el);
      pv.controls.treeChanged();
      pv.links.bases.remove(el);
    }
  }

  public void flushStyle() {
    // Viewport and motion-effect flushes run first so their changes are in the dirty state before
    // the style stages run.
    pv.viewports.flush();
    MotionMarks.flushEffects(pv);
    pv.loadFlow.showWithoutModel();
    // Only the style stages run here; layout is finished by the reads that need geometry.
    if (pv.dirty()) pv.pipeline.flushStyle(new long[2]);
  }

  /** The layout analog of {@link #flushStyle()}: build what is dirty, synchronously. */
  public void flushLayout() {
    // Same preparation order as flushStyle, but buildDirty carries the dirty work through layout
    // as well.
    pv.viewports.flush();
    MotionMarks.flushEffects(pv);
    pv.loadFlow.showWithoutModel();
    if (pv.dirty()) pv.pipeline.buildDirty(new long[2]);
  }

  public Rect rect(Element e) {
    // Null when the element has no box or its border union is empty, rather than a zero rect.
    Box b = pv.elements.boxOf(e);
    Box.Bounds r = b == null ? null : pv.borderUnion(b);   // border box
    return r == null ? null : new Rect(r.x(), r.y(), r.w(), r.h());
  }

  public boolean visible(Element e, boolean opacity, boolean visibility, boolean autoSkipped) {
    // The box may be null here; CheckVisibility receives it as-is along with the three option
    // flags.
    return CheckVisibility.check(pv, pv.elements.boxOf(e), opacity, visibility, autoSkipped);
  }

  public List<Rect> rects(Element e) {
    // Unlike rect(), a boxless element yields an empty list, not null.
    Box b = pv.elements.boxOf(e);
    if (b == null) return List.of();
    List<Rect> out = new ArrayList<>();
    for (Box.Bounds r : BoxGeometry.borderRects(b, pv.layerOf(b).layout()))
      out.add(new Rect(r.x(), r.y(), r.w(), r.h()));
    return out;
  }

  public List<Rect> textRects(Text t, int begin, int end) {
    // Text geometry is measured on the parent's box, since a text node has no box of its own.
    Element p = t.parent();
    Box pb = p == null ? null : pv.elements.boxOf(p);
    if (pb == null) return List.of();
    List<String> texts = new ArrayList<>();
    // The text's position counts only text siblings. For children [Text "a", <b>, Text "c"] with t
    // = "c", texts is ["a","c"] and nth is 1. If t is not found, nth stays 0.
    int nth = 0;
    for (Node n : p.children()) {
      if (n == t) nth = texts.size();
      if (n instanceof Text x) texts.add(x.text());
    }
    List<Rect> out = new ArrayList<>();
    for (Box.Bounds r : BoxGeometry.textRects(pb, pv.layerOf(pb).layout(), texts, nth, begin, end))
      out.add(new Rect(r.x(), r.y(), r.w(), r.h()));
    return out;
  }

  public List<Element> elementsAt(double x, double y) {
    // Hit testing works in float coordinates, so the doubles are narrowed.
    return pv.hits.elementsAt((float) x, (float) y);
  }


  /* Default actions: delegate to the form/control layer. */

  public void activate(Element e) {
    // Building first lets boxOf see boxes for elements inserted since the last frame.
    if (pv.dirty()) {
      pv.pipeline.buildDirty(new long[2]);
    }
    Box b = pv.elements.boxOf(e);
    if (b == null) {
      // No box (e.g. display:none): still run the button's popover and form actions.
      if (pv.liveDoc != null) {
        activateWithoutBox(e);
      }
      return;
    }
    // Mark this as a default action while the form layer handles it.
    pv.in.activating = true;
    // The finally block clears the flag even if the form layer throws, so later input is not taken
    // for a default action.
    try {
      pv.forms.activate(b);
    } finally {
      pv.in.activating = false;
    }
  }

  /** {@link #activate} for an element with no box: the popover invocation and, for submit and reset
   *  buttons, their form action. */
  private void activateWithoutBox(Element e) {
    // Only button and input elements have a boxless default action; everything else returns.
    boolean button = e.tag().equals("button");
    if (!button && !e.tag().equals("input")) {
      return;
    }
    // The popover invocation runs before the form lookup, so it happens even when the control has
    // no form owner.
    pv.popovers.invokeElement(e, null);
    String type = String.valueOf(e.attr("type")).toLowerCase();
    // A button is a submitter when it has no type attribute or its type is submit; an input only
    // for submit or image. For example, a typeless <button> submits, while <button type="reset">
    // falls through to the reset branch.
    boolean submitter = button ? (!e.has("type") || type.equals("submit")) : (type.equals("submit") || type.equals("image"));
    Element form = FormEntries.owner(e);
    if (form == null) {
      return;
    }
    if (submitter) {
      submitForm(form, e, false);
    } else if (type.equals("reset")) {
      resetForm(form);
    }
  }

  public void submitForm(Element form, Element submitter, boolean fromSubmitMethod) {
    // Built first so the form's box, and hence its layer, is current.
    if (pv.dirty()) {
      pv.pipeline.buildDirty(new long[2]);
    }
    Box b = pv.elements.boxOf(form);
    // A form without a box is submitted against the root layer; the method flag picks
    // SUBMIT_METHOD over REQUEST_SUBMIT.
    pv.forms.submitForm(form, submitter, b == null ? pv.layers.get(0) : pv.layerOf(b),
        fromSubmitMethod ? PageView.SubmitVia.SUBMIT_METHOD : PageView.SubmitVia.REQUEST_SUBMIT);
  }

  public void resetForm(Element form) { pv.forms.resetElement(form); }

  public List<FormEntry> formEntries(Element form, Element submitter) {
    // Entries are read from the controls' current state, so unsubmitted edits already stored there
    // are included.
    return FormEntries.entries(form, submitter, pv.controls);
  }

  public int validityFlags(Element e) { return Validity.flags(e, pv.controls); }

  public String validationMessage(Element e) {
    // The flags are recomputed on each call and passed in, so the message always matches the
    // current validity.
    return Validity.message(e, Validity.flags(e, pv.controls), pv.controls);
  }

  public boolean willValidate(Element e) { return Validity.candidate(e); }

  public String customValidity(Element e) { return pv.controls.customValidity(e); }

  public void customValidity(Element e, String message) {
    // The custom message is stored before the element is re-marked, so restyling sees the new
    // validity.
    pv.controls.setCustomValidity(e, message);
    pv.elementsChanged("customValidity", true, List.of(e));   // :valid/:invalid
  }


  /* Scripted focus and UI state. */

  public void focus(Element e) {
    // Built first so the focus delegate and the box flags below reflect recent mutations.
    if (pv.dirty()) {
      pv.pipeline.buildDirty(new long[2]);
    }
    // A focus delegate box, when there is one, takes focus in place of the element's own box.
    Box d = pv.focusing.focusDelegate(e);
    Box b = d != null ? d : pv.elements.boxOf(e);
    // Boxless, non-focusable or disabled targets are ignored without error.
    if (b == null || !b.focusable() || b.disabled()) return;
    pv.in.keyboardFocus = true;              // a scripted focus() shows the ring, like Tab would
    pv.focusing.setFocus(b.key);
    pv.repaint(b);
  }

  public void blur(Element e) {
    Box f = pv.focused();
    // Focus clears only when the focused box comes from this element; blurring any other element
    // does nothing.
    if (f != null && f.source == e) {
      pv.focusing.setFocus(null);
    }
  }

  public Element activeElement() {
    Box f = pv.focused();
    // Null when nothing holds focus.
    return f == null ? null : f.source;
  }

  public boolean uiState(Element e, String pseudo) {   // hover | focus | focus-visible | focus-within | active
    Box b = pv.elements.boxOf(e);
    // An element without a box matches no UI state.
    if (b == null) return false;
    boolean focus = b.key.equals(pv.focusKey());
    return switch (pseudo) {
      // Hover and focus-within go through Expansion.within with the view's key, while focus and
      // active compare keys for equality.
      case "hover"         -> Expansion.within(pv.hoverKey(), b.key);
      case "focus"         -> focus;
      case "focus-visible" -> focus && Expansion.focusShows(b, pv.focusVisible());
      case "focus-within"  -> Expansion.within(pv.focusKey(), b.key);
      case "active"        -> b.key.equals(pv.activeKey());
      default              -> false;
    };
  }

  public void sheetsChanged() {
    // The no-argument form is the document case of sheetsChanged(Element).
    sheetsChanged(null);   // a main-sheet (document) change
  }


  /* Form control value/checked. */

  public String formValue(Element e) {
    // A draft typed into the field wins over the stored value.
    Box b = pv.elements.boxOf(e);
    // Drafts are keyed by box key, so an element without a box always reports the stored value.
    if (b != null && pv.fieldText.drafts.containsKey(b.key)) {
      return pv.fieldText.drafts.get(b.key).toString();
    }
    return pv.controls.rawValue(e);
  }

  public void formValue(Element e, String value) {
    Box b = pv.elements.boxOf(e);
    if (b != null) {
      // A scripted write replaces the control's value: drop its draft, change base and anchor.
      pv.fieldText.drafts.remove(b.key);
      pv.bindings.changeBase.remove(b.key);
      pv.in.anchors.remove(b.key);
      // For example, writing "abc" puts the caret at 3; writing null puts it at 0.
      pv.in.carets.put(b.key, value == null ? 0 : value.length());   // caret to the end
    }
    // The stored value is written even when the element has no box.
    pv.controls.setValue(e, value);
    // The narrow path needs a box, live state on, and a root builder whose invalidation does not
    // read validity; otherwise the element is fully re-marked.
    if (b != null && pv.live.liveState() && !LiveUpdates.readsValidity(pv.layers.get(0).builder.invalidation())) {
      // Live path: re-mark only the value-dependent states.
      for (String s : List.of(":placeholder-shown", ":blank", ":in-range", ":out-of-range")) {
        nodeChanged(e, s);
      }
    } else {
      pv.elementsChanged("formValue", true, List.of(e));
    }
  }


  /* Selection. */

  public Document.Selection selection() {
    // The view syncs into the DOM selection before it is read, so the returned value is current.
    pv.domSelection.syncSelection(false);
    return pv.domSel;
  }

  public void selection(Document.Selection sel) {
    // The view syncs first, then the new selection is stored and shown, in that order.
    pv.domSelection.syncSelection(true);
    pv.domSel = sel;
    pv.domSelection.showSelection();
  }


  /* Selection endpoint remap: keep the selection's endpoints positional as the tree edits around
   * them. */

  public void removing(Node n, Element parent, int index) {
    // With no selection there are no endpoints to remap.
    if (pv.domSel == null) {
      return;
    }
    // Anchor and focus are remapped independently, and a fresh Selection replaces the old one.
    var a = Editing.removing(new Editing.Point(pv.domSel.anchorNode(), pv.domSel.anchorOffset()), n, parent, index);
    var f = Editing.removing(new Editing.Point(pv.domSel.focusNode(), pv.domSel.focusOffset()), n, parent, index);
    pv.domSel = new Document.Selection(a.node(), a.offset(), f.node(), f.offset());
  }

  public void inserted(Element parent, int index, int count) {
    if (pv.domSel == null) {
      return;
    }
    // Insertions shift endpoints the same way: both points are remapped through Editing, then
    // rebuilt into a new Selection.
    var a = Editing.inserted(new Editing.Point(pv.domSel.anchorNode(), pv.domSel.anchorOffset()), parent, index, count);
    var f = Editing.inserted(new Editing.Point(pv.domSel.focusNode(), pv.domSel.focusOffset()), parent, index, count);
    pv.domSel = new Document.Selection(a.node(), a.offset(), f.node(), f.offset());
  }

  public void replacingData(Node n, int offset, int removed, int inserted) {
    if (pv.domSel == null) {
      return;
    }
    // Character-data replacement remaps endpoints given the offset and the removed and inserted
    // lengths.
    var a = Editing.replacing(new Editing.Point(pv.domSel.anchorNode(), pv.domSel.anchorOffset()), n, offset, removed, inserted);
    var f = Editing.replacing(new Editing.Point(pv.domSel.focusNode(), pv.domSel.focusOffset()), n, offset, removed, inserted);
    pv.domSel = new Document.Selection(a.node(), a.offset(), f.node(), f.offset());
  }

  public void splitting(Text n, int offset, Text fresh) {
    if (pv.domSel == null) {
      return;
    }
    // A text split can move an endpoint into the fresh node, so each point may come back with a
    // different node.
    var a = Editing.splitting(new Editing.Point(pv.domSel.anchorNode(), pv.domSel.anchorOffset()), n, offset, fresh);
    var f = Editing.splitting(new Editing.Point(pv.domSel.focusNode(), pv.domSel.focusOffset()), n, offset, fresh);
    pv.domSel = new Document.Selection(a.node(), a.offset(), f.node(), f.offset());
  }

  public Document.TextSelection textSelection(Element e) {
    Box b = pv.elements.boxOf(e);
    return b == null || !b.isTextInput() ? null : pv.fieldText.fieldSelection(b);   // null = "type has no selection"
  }

  public void textSelection(Element e, Document.TextSelection sel) {
    Box b = pv.elements.boxOf(e);
    // Non-text inputs and boxless elements ignore the write.
    if (b == null || !b.isTextInput()) return;
    // Both ends are clamped. With value "hello" (length 5), start 2 and end 9 give end 5 and start
    // 2; start 7 and end 3 give start 3.
    int len = pv.inputText(b).length();   // clamp to the value's length
    int end = Math.min(sel.end(), len);
    int start = Math.min(sel.start(), end);
    // Any direction other than "backward" places the anchor at start and the caret at end.
    boolean backward = sel.direction().equals("backward");
    int anchor = backward ? end : start, caret = backward ? start : end;
    pv.in.anchors.put(b.key, anchor);
    pv.in.carets.put(b.key, caret);
    pv.fieldText.fieldDirs.put(b.key, new FieldText.FieldDir(anchor, caret, sel.direction()));   // and the reported direction sticks
    // The live editor's snapshot is refreshed only when it belongs to this box.
    if (pv.fieldText.fieldSnap != null && pv.fieldText.fieldSnap.key().equals(b.key)) {
      pv.fieldText.fieldSnap = pv.fieldText.fieldSnapOf(b);   // refresh the live editor's snapshot
    }
    pv.repaint(b);
  }


  /* Checkedness. */

  public boolean checked(Element e) { return pv.controls.checked(e); }

  public void checked(Element e, boolean val) {
    // The stored state changes before the affected elements are re-marked for restyling.
    pv.controls.setChecked(e, val);
    pv.elementsChanged("checked", true,
        "radio".equals(FormEntries.type(e))
            ? pv.controls.radioGroup(e) : List.of(e));      // radios checkedness is exclusive
  }


  /* <select> state. */

  public int selectedIndex(Element sel) {
    // nextSetBit returns -1 when no bit is set, so both "no options" and "none selected" report
    // -1.
    return ControlStates.options(sel).isEmpty() ? -1 : pv.controls.selected(sel).nextSetBit(0);
  }

  public void selectedIndex(Element sel, int index) {
    // An out-of-range index, such as -1 or the option count, leaves the set empty and deselects
    // every option.
    BitSet one = new BitSet();
    if (index >= 0 && index < ControlStates.options(sel).size()) one.set(index);
    pv.controls.setSelected(sel, one);
    pv.elementsChanged("selectedIndex", true, List.of(sel));
  }

  public boolean selected(Element opt) {
    Element sel = selectOf(opt);
    if (sel == null) return opt.has("selected");           // option outside a <select>
    // An option not found in the select's option list reports false.
    int i = ControlStates.options(sel).indexOf(opt);
    return i >= 0 && pv.controls.selected(sel).get(i);
  }

  public void selected(Element opt, boolean sel) {
    Element s = selectOf(opt);
    if (s == null) return;
    int i = ControlStates.options(s).indexOf(opt);
    if (i < 0) return;
    // For a single select, setting true selects only this option, and setting false clears every
    // option. For example, clearing index 1 of a three-option select leaves none selected.
    BitSet b = s.has("multiple") ? pv.controls.selected(s) : new BitSet();   // single: set is "just this one"
    b.set(i, sel);
    pv.controls.setSelected(s, b);
    pv.elementsChanged("selected", true, List.of(s));
  }

  public void cloneState(Element from, Element to) {
    // A cloned input or textarea carries over the original's value and checkedness where their
    // dirty flags are set.
    if (from.tag().equals("input") || from.tag().equals("textarea")) {
      // Each of value and checkedness is copied only when its dirty flag is set; otherwise the
      // clone keeps its own state.
      if (pv.controls.dirtyValueFlag(from)) pv.controls.setValue(to, pv.controls.rawValue(from));
      if (pv.controls.dirtyCheckedFlag(from)) pv.controls.setChecked(to, pv.controls.checked(from));
    }
  }

  private Element selectOf(Element opt) {
    // Walks every ancestor, not just the parent, so an option nested in an optgroup still finds
    // its select.
    for (Element n = opt.parent(); n != null; n = n.parent()) if (n.tag().equals("select")) return n;
    return null;
  }


  /* Scrolling. The viewport uses the root layer's box; an element uses its own; positions clamp to
   * the scroller's range. */

  public ScrollMetrics scrollMetrics(Element e, boolean main) {
    // For the main scroller the element is ignored and the root layer's box is used.
    Box b = main ? pv.layers.get(0).box : pv.elements.boxOf(e);
    if (b == null) return null;
    if (main) {
      // Flow 0 is the horizontal case; the document's scroll size never drops below the viewport
      // size.
      boolean horizontal = b.style.phys().flow == 0;
      int sw = Math.max(Math.round(pv.width), Math.round(horizontal ? b.contentWidth + b.insetX() : b.w));
      int sh = Math.max(Math.round(pv.height), Math.round(pv.contentHeight()));
      // The document's client size is the viewport size, and its client offsets are zero.
      return new ScrollMetrics(PageView.cssScrollX(b), PageView.cssScrollY(b), sw, sh, Math.round(pv.width), Math.round(pv.height), 0, 0);
    }
    // An inline element with fragments reports zeros.
    if (b.inlineLevel() && !b.frags.isEmpty())
      return new ScrollMetrics(0, 0, 0, 0, 0, 0, 0, 0);
    // For example, a box 100 wide with 2-unit borders at indices 1 and 3 gives a client width of
    // 96.
    int cw = Math.round(b.w - b.border(1) - b.border(3)), ch = Math.round(b.h - b.border(0) - b.border(2));   // client = box − borders
    float padX = b.insetX() - b.border(1) - b.border(3), padY = b.insetY() - b.border(0) - b.border(2);   // the padding = inset − borders
    if (!b.style.scrollableX()) padX = b.pad(3);   // a non-scrolling axis counts only its start padding
    if (!b.style.scrollableY()) padY = b.pad(0);
    // Horizontal extent: for a non-scrolling horizontal flow, the overflow's right edge from the
    // content left; otherwise the content width.
    float reach = !b.style.scrollableX() && b.style.phys().flow == 0
        ? pv.layerOf(b).layout().overflow.rightExtent(b) - b.contentLeft() : b.contentWidth;
    // Overflow to the left of the scroll origin also counts toward the extent.
    float toLeft = b.style.scrollableX() ? -b.scrollMin : Math.max(0, pv.layerOf(b).layout().overflow.leftOverflow(b) - b.pad(3));
    // The scroll width never falls below the client width. For example, cw 96, reach 150, padX 8
    // and toLeft 0 give 158.
    int sw = Math.max(cw, Math.round(reach + padX + toLeft));
    int sh = Math.max(ch, Math.round(b.contentHeight + padY));
    // The client offsets are border(3) and border(0), the same widths subtracted above for the
    // client width and height.
    return new ScrollMetrics(PageView.cssScrollX(b), PageView.cssScrollY(b), sw, sh, cw, ch, Math.round(b.border(3)), Math.round(b.border(0)));
  }

  public void scrollTo(Element e, double x, double y, boolean smooth) {
    scrollTo(e, x, y, smooth, Snap.Kind.ABSOLUTE);
  }

  /**
   * Deltas travel the same path as absolute positions, tagged RELATIVE for the scrolling layer.
   */
  public void scrollBy(Element e, double dx, double dy, boolean smooth) {
    scrollTo(e, dx, dy, smooth, Snap.Kind.RELATIVE);
  }

  private void scrollTo(Element e, double x, double y, boolean smooth, Snap.Kind kind) {
    // A null element means the document, scrolled through the root layer's box.
    Box b = e == null ? pv.layers.get(0).box : pv.elements.boxOf(e);
    if (b == null) return;
    boolean sx = e == null || b.style.scrollableX(), sy = e == null || b.style.scrollableY();   // the document always scrolls
    float nx = b.scrollX, ny = b.scrollY;
    // A NaN coordinate leaves that axis's current offset unchanged; a value is first shifted by
    // the scroll origin, then clamped.
    if (sx && !Double.isNaN(x)) nx = PageView.clamp((float) x + PageView.scrollOriginX(b), b.contentWidth - (b.w - b.insetX()), b.scrollMin);   // CSS origin → scroll offset
    if (sy && !Double.isNaN(y)) ny = PageView.clamp((float) y + PageView.scrollOriginY(b), b.contentHeight - (b.h - b.insetY()));
    if (nx == b.scrollX && ny == b.scrollY) return;          // already there
    pv.scrolling.setScroll(b, nx, ny, smooth, kind);
  }

  public void scrollIntoView(Element e, String block, String inline, boolean smooth) {
    Box b = pv.elements.boxOf(e);
    if (b != null) {
      pv.scrolling.scrollIntoView(b, block, inline, smooth, false);
    }
  }


  /* Offset metrics — border-box. */

  public Offsets offsets(Element e) {
    Box b = pv.elements.boxOf(e);
    Box.Bounds r = b == null ? null : pv.borderUnion(b);
    if (r == null) return null;
    // Offsets are measured against this element's border union, and an element with none reports
    // null.
    boolean doc = e.parent() == null || e.parent().tag().startsWith("#");   // document/fragment root
    // <body> reports no offset parent and a zero position.
    if (e.tag().equals("body")) {
      return new Offsets(null, 0, 0, Math.round(r.w()), Math.round(r.h()));
    }
    Box parent = doc || b.style.fixed ? null : offsetParentBox(b);   // fixed → no offset parent
    // For example, a border box at x 120 inside an offset parent whose padding box starts at 100
    // reports offsetLeft 20.
    float[] o = offsetOrigin(parent, doc);
    Element pe = parent == null ? null : parent.source;
    return new Offsets(pe, Math.round(r.x() - o[0]), Math.round(r.y() - o[1]), Math.round(r.w()), Math.round(r.h()));
  }

  /** The nearest element ancestor that contains absolutely positioned boxes, or the <body>, or, for
   *  a non-positioned box, a <td>/<th>/<table>. */
  private Box offsetParentBox(Box b) {
    for (Box p = b.parent; p != null; p = p.parent) {
      // Anonymous boxes and non-element kinds are skipped on the way up.
      if (p.source == null || p.kind != Box.Kind.ELEMENT) continue;
      String t = p.source.tag();
      // Table cells and tables count only for a non-positioned box; a positioned one stops at a
      // containing ancestor or the body.
      boolean takes = containsAbsolute(p) || t.equals("body")
          || (!b.style.positioned && (t.equals("td") || t.equals("th") || t.equals("table")));
      if (takes) return p;
    }
    return null;
  }

  /** The origin offsets are measured from: the offset parent's padding box, unless it is a plain
   *  <body> (or there is none for a root), in which case the viewport's scrolled origin. */
  private float[] offsetOrigin(Box parent, boolean doc) {
    // No offset parent for a non-root element gives a zero origin, so its coordinates are reported
    // as-is.
    if (parent == null && !doc) return new float[]{0, 0};
    if (parent != null && (containsAbsolute(parent) || !parent.source.tag().equals("body"))) {
      Box.Bounds pr = pv.borderUnion(parent);   // padding box = border box − border widths
      return new float[]{pr.x() + parent.border(3), pr.y() + parent.border(0)};
    }
    // The remaining cases measure from the viewport's scrolled origin. With the root scrolled 50
    // down, the origin y is -50, so r.y() of 10 reports 60.
    Box top = pv.layers.get(0).box;
    return new float[]{top == null ? 0 : -top.scrollX, top == null ? 0 : -top.scrollY};
  }

  private boolean containsAbsolute(Box p) {
    // A box contains absolutely positioned descendants if it is positioned, if Layout.catchesStyle
    // accepts its style, or if it has a perspective.
    return p.style.positioned || Layout.catchesStyle(p.style) || perspective(p.style);
  }

  private boolean perspective(Style st) {
    // A missing perspective defaults to "none", which does not count.
    return !st.get("perspective", "none").equals("none");
  }
}
