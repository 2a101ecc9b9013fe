/*
 * Keeps reversible edits on an undo stack and a redo stack. push records a fresh edit and folds
 * consecutive keystrokes on one target into the top entry. Callers peek an entry, apply its before
 * or after state themselves, then call undone or redone to move it to the other stack.
 */
package dev.calbevel.armaweave.page;

import java.util.ArrayDeque;
import java.util.List;

/** What editing may undo. */
final class EditHistory {
  /** An edited host's markup and its selection as anchor and focus paths with offsets. */
  record Host(String html, List<Integer> anchorPath, int anchorOffset,
              List<Integer> focusPath, int focusOffset) {}

  /** One edited field's value and its selection. */
  record Field(String value, int anchor, int caret) {}

  /** One reversible edit. [typing] keeps a run of keystrokes as one undo step. */
  static final class Entry {
    final Object target;
    final String type;
    final boolean typing;
    final Object before;
    /**
     * Not final because push widens a typing run by overwriting it with the newest edit's after
     * state.
     */
    Object after;

    Entry(Object target, String type, boolean typing, Object before, Object after) {
      this.target = target; this.type = type; this.typing = typing;
      this.before = before; this.after = after;
    }
  }

  private final ArrayDeque<Entry> undo = new ArrayDeque<>();
  private final ArrayDeque<Entry> redo = new ArrayDeque<>();

  /** Records [e]. A fresh edit clears the redo stack; a run of keystrokes
   *  keeps one entry instead of one each. */
  void push(Entry e) {
    redo.clear();
    Entry top = undo.peek();
    // Typing "a" then "b" into one field gives entries "" to "a" and "a" to "ab". The second's
    // before equals the top's after, so the top becomes "" to "ab" and one undo reverts both.
    if (top != null && e.typing && top.typing && top.target == e.target && top.type.equals(e.type)
        && top.after.equals(e.before)) {
      top.after = e.after;
      return;
    }
    undo.push(e);
  }

  Entry peekUndo() { return undo.peek(); }
  Entry peekRedo() { return redo.peek(); }

  /** Moves an obeyed undo to the redo stack. */
  void undone() { redo.push(undo.pop()); }

  /** Moves an obeyed redo back onto the undo stack. */
  void redone() { undo.push(redo.pop()); }
}
