/*
 * Holds per-field editing state for text inputs: draft text by box key, the remembered selection
 * direction, and a selection snapshot taken before a move. It also turns clicks into caret
 * indices. inputText decides what a field shows, and caret hit-testing, selection and
 * fieldSelection all measure against it, clamping stored carets and anchors to its length. Carets
 * and anchors are read from pv.in rather than stored here. fieldMoved consumes whatever snapshot
 * sits in fieldSnap, clearing it, and fires selectionchange only when the field's range really
 * differs.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.dom.Document;
import dev.calbevel.armaweave.dom.DomEvents;
import dev.calbevel.armaweave.html.Element;

import java.util.HashMap;
import java.util.Map;

/**
 * Edit-field text state: drafts, carets, selections and hit-testing.
 */
final class FieldText {
   /**
    * A field's selection direction memo.
    */
   record FieldDir(int anchor, int caret, String dir) {}

   /**
    * Each field's selection direction, so a re-resolved move that keeps the endpoints also keeps forward/backward/none.
    */
   final Map<String, FieldDir> fieldDirs = new HashMap<>();
   /**
    * The field selection snapshot taken before a move (null = none).
    */
   FieldSnap fieldSnap;

   /**
    * A field's selection at one moment, with the element it belongs to.
    */
   record FieldSnap(String key, Element source, Document.TextSelection sel) {}

   /**
    * Each field's draft text, by box key.
    */
   final Map<String, StringBuilder> drafts = new HashMap<>();

   private final PageView pv;

   FieldText(PageView pv) {
      this.pv = pv;
   }

   /**
    * A field's draft text, created on first use from the current text, which is also recorded as the field's change base.
    */
   StringBuilder draft(Box box) {
      // The change base is recorded only when the draft is first created; later calls return the
      // same builder, so edits mutate it in place. inputText runs before the draft exists, so both
      // the base and the initial draft come from the picker label, the value property or the value
      // attribute.
      return drafts.computeIfAbsent(box.key, k -> {
         pv.bindings.changeBase.put(k, inputText(box));
         return new StringBuilder(inputText(box));
      });
   }

   /**
    * The stored caret index of a field, 0 when none is stored.
    */
   int caretOf(Box box) {
      return pv.in.carets.getOrDefault(box.key, 0);
   }

   /**
    * Which caret index is closest to a click at (x, y): scan every position, first match winning so an empty field lands at 0 and a tie keeps
    * the earliest index.
    */
   int caretAtPoint(Box box, float x, float y) {
      Style s = box.style;
      // Every other writing mode takes the axis-based scan below.
      if (s.wmode == 0) // horizontal writing mode
         return caretAt(box, x - PageView.absX(box) - box.contentLeft());
      String text = shownText(box);
      TextMetrics metrics = pv.layerStack.layerOf(box.key).metrics();
      // This parses as (wmode == 4) == rtl, so it is true when both hold or neither does; the scan
      // then measures from the top edge, otherwise from the bottom (ch - len).
      boolean top = s.wmode == 4 == s.rtl;
      float ch = box.h - box.insetY(), ly = y - PageView.absY(box) - box.contentTop();
      // Scroll offset that keeps the caret visible: the prefix length up to the clamped caret,
      // minus the content height, plus 1, floored at 0. For example, a prefix of 130 with ch 100
      // gives 31, while a prefix of 50 gives 0.
      float shift = Math.max(0, WritingModes.lineLength(text.substring(0, Math.min(caretOf(box), text.length())), s, box.font(), metrics) - ch + 1);
      int best = 0;
      float bestDistance = Float.MAX_VALUE;
      for (int i = 0; i <= text.length(); i++) {
         float len = WritingModes.lineLength(text.substring(0, i), s, box.font(), metrics);
         // Boundary i's on-screen offset along the line after the scroll, compared against the
         // click offset ly.
         float d = Math.abs((top ? len - shift : ch - len + shift) - ly);
         if (d < bestDistance) {
            bestDistance = d;
            best = i;
         }
      }
      return best;
   }

   /**
    * The caret index whose prefix advance lands closest to a click on a horizontal field: scan every boundary, first match winning so a tie
    * keeps the earliest index. An empty field yields 0; RTL text mirrors the scan through the full advance.
    */
   private int caretAt(Box box, float x) {
      String text = shownText(box);
      TextMetrics metrics = pv.layerStack.layerOf(box.key).metrics();
      // Direction comes from the text's first strong character, falling back to the style's rtl
      // flag.
      boolean rtl = BidiText.firstStrongRtl(inputText(box), box.style.rtl);
      float full = (rtl || box.style.rtl) ? metrics.textWidth(text, box.font()) : 0;
      // An rtl-styled field right-aligns its text, so the empty space before the text is removed
      // from x. With w 200, insetX 20 and full 80, x shifts left by 100.
      if (box.style.rtl)
         x -= box.w - box.insetX() - full;
      int best = 0;
      float bestDistance = Float.MAX_VALUE;
      for (int i = 0; i <= text.length(); i++) {
         float w = metrics.textWidth(text.substring(0, i), box.font());
         // In rtl text boundary i sits full - w from the text's left edge, so index 0 lies at the
         // right end.
         float d = Math.abs((rtl ? full - w : w) - x);
         if (d < bestDistance) {
            bestDistance = d;
            best = i;
         }
      }
      return best;
   }

   /**
    * A field's character selection as (start, end), or null for no range. A stale anchor (text edited shorter) clamps to the current text.
    */
   int[] selection(Box box) {
      Integer anchor = pv.in.anchors.get(box.key);
      if (anchor == null)
         return null;
      int caret = caretOf(box), len = inputText(box).length();
      // For example, anchor 8, caret 3 and length 5 give a = 3 and b = 5.
      int a = Math.min(Math.min(anchor, caret), len), b = Math.min(Math.max(anchor, caret), len);
      return a == b ? null : new int[] {a, b};
   }

   /**
    * Whether the field's computed `user-select` is `none`.
    */
   static boolean noSelect(Box field) {
      return field.style.get("user-select").equals("none");
   }

   /**
    * The field's own text selection: anchor and caret in character offsets, clamped to the current text like {@link #selection} clamps,
    * with the remembered direction while the endpoints are unchanged.
    */
   Document.TextSelection fieldSelection(Box b) {
      int len = inputText(b).length();
      int caret = Math.min(caretOf(b), len);
      Integer an = pv.in.anchors.get(b.key);
      // With no stored anchor the selection collapses at the caret.
      int anchor = an == null ? caret : Math.min(an, len);
      FieldDir d = fieldDirs.get(b.key);
      // A stored direction survives only while both endpoints match it exactly; otherwise it is
      // derived from their order.
      String dir = (d != null && d.anchor() == anchor && d.caret() == caret) ? d.dir()
            : anchor < caret ? "forward" : anchor > caret ? "backward" : "none";
      return new Document.TextSelection(Math.min(anchor, caret), Math.max(anchor, caret), dir);
   }

   /**
    * A snapshot of a field's current selection.
    */
   FieldSnap fieldSnapOf(Box b) {
      return new FieldSnap(b.key, b.source, fieldSelection(b));
   }

   /**
    * Fire selectionchange for a field whose range has moved since the snapshot was taken.
    */
   void fieldMoved() {
      FieldSnap was = fieldSnap;
      // Cleared before any check, so a snapshot fires at most one event.
      fieldSnap = null;
      if (was == null)
         return;
      // A snapshot without a source element never fires.
      if (was.source() != null) {
         Box b = pv.elements.boxOf(was.source());
         // The element may have lost its box or stopped being a text input since the snapshot was
         // taken.
         if (b == null || !b.isTextInput())
            return;
         if (fieldSelection(b).equals(was.sel()))
            return; // settled where it started
         DomEvents ev = pv.input.domEvents();
         if (ev != null)
            ev.textSelectionChanged(was.source());
      }
   }

   /**
    * What an edit field currently shows: a picker's label, then the draft, then the `value` property, then the `value` attribute.
    */
   String inputText(Box box) {
      // A plain file picker shows its file label, while a plain picker of any other type falls
      // through to the draft and value.
      if (box.isPicker() && Bindings.plain(box)) {
         if (box.type().equals("file"))
            return Pickers.fileLabel(pv.controls.files(box.source));
      } else if (box.isPicker()) {
         // A non-plain picker shows the picked string from page state first; a file picker with
         // nothing picked shows empty text and never a draft.
         Map<String, Object> st = pv.pageStates.get(box.key);
         if (st != null && st.get("picked") instanceof String chosen)
            return chosen;
         if (box.type().equals("file"))
            return "";
      }
      // Once draft() has run for this key, the draft overrides both value sources.
      StringBuilder draft = drafts.get(box.key);
      if (draft != null)
         return draft.toString();
      Object v = box.values.get("value");
      if (v instanceof String s)
         return s;
      return box.attrs.getOrDefault("value", "");
   }

   /**
    * The field's text as it is drawn and hit-tested: a password shows one bullet per char.
    */
   private String shownText(Box box) {
      String text = inputText(box);
      return "password".equals(box.type()) ? "\u2022".repeat(text.length()) : text;
   }
}
