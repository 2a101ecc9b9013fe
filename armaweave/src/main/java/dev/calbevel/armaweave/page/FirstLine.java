/*
 * Carries first-line state between layout passes. The style root, the box chain and the alignment
 * are fixed at construction, while pending is a mutable slot: take hands it out and clears it,
 * drop clears it, and restore refills it with a copy.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * The first-line state handed between layout passes: the ::first-line style, the chain of boxes it applies through, the line's alignment
 * and the pending boxes. {@link #NONE} carries none of them.
 */
final class FirstLine {
   /**
    * pending starts null here, so take() on it returns null.
    */
   static final FirstLine NONE = new FirstLine(null, List.<Box>of(), null, null);

   /**
    * The first line's style, or null when the pass applies no first-line styles.
    */
   final Style root;
   final List<Box> chain;
   final LineFinisher.Align align;
   private List<Box> pending;

   FirstLine(Style root, List<Box> chain, LineFinisher.Align align, List<Box> pending) {
      this.root = root;
      this.chain = chain;
      this.align = align;
      this.pending = pending;
   }

   /**
    * The pending boxes, null once taken or dropped, or on NONE.
    */
   List<Box> pending() {
      return pending;
   }

   /**
    * Takes the pending boxes and clears them.
    */
   List<Box> take() {
      List<Box> p = pending;
      pending = null;
      return p;
   }

   /**
    * Clears the pending boxes without returning them.
    */
   void drop() {
      pending = null;
   }

   /**
    * Puts back a copy of previously taken pending boxes.
    */
   void restore(List<Box> saved) {
      // Storing a copy keeps later changes to the caller's saved list from reaching this state.
      pending = saved == null ? null : new ArrayList<>(saved);
   }
}
