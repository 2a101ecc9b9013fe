/*
 * Decides whether an element's ::first-letter rule takes effect or is refused because an enclosing
 * block owns the letter. refusal walks from the element up through its ancestors, using ends to
 * spot real content before the path and holds to tell which boxes can own a letter. stale checks
 * an already placed ::first-letter box with leading and holds.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;

import java.util.function.Predicate;

/**
 * ::first-letter reach: whether an element's ::first-letter rule reaches the
 * first letter, or whether an enclosing block takes it.
 */
final class LetterReach {

  private LetterReach() {
  }

  /**
   * Whether the box takes the first letter of its content: block-level or atomic
   * inline, and not a table, flex or grid container nor display: contents.
   */
  static boolean holds(Box box) {
      return (!box.style.isInlineLevel() || box.atomicInline()) && !box.style.isTable()
          && !box.style.isFlex() && !box.style.isGrid()
          && box.style.display != Display.CONTENTS;
  }

  /**
   * Whether {@code e}'s ::first-letter rule may apply. Walks up the ancestors until
   * content before the path, a non-element, or an atomic, table, flex, grid, floating
   * or absolute ancestor ends the walk.
   *
   * @param named whether a ::first-letter rule names the given enclosing block
   * @return a refusal reason, or null when the letter lands here
   */
  static String refusal(Box e, Predicate<Box> named) {
      // Computed once: whether e itself could own a letter decides, at every holding ancestor,
      // whether to refuse outright or to ask named.
      boolean ownLetter = e.kind == Box.Kind.ELEMENT && e.style != null && holds(e);
      for (Box at = e; at.parent != null; at = at.parent) {
          Box up = at.parent;
          // Content before the path means the letter lies elsewhere.
          for (Box s : up.kids) {
              if (s == at) {
                  break;
              }
              if (ends(s)) {
                  return null;
              }
          }
          // Anonymous wrappers skip both the holds check and the ending checks below, so the walk
          // just moves up through them.
          if (up.kind == Box.Kind.ANONYMOUS) {
              continue;     // anonymous wrappers are transparent
          }
          if (up.kind != Box.Kind.ELEMENT || up.style == null) {
              return null;      // non-element or unstyled ancestors end the walk
          }
          if (holds(up)) {
              if (!ownLetter) {
                  return "first letter of an enclosing block";
              }
              // When both e and this ancestor hold letters and the ancestor is not named, the walk
              // goes on upward instead of accepting.
              if (named.test(up)) {
                  return "a ::first-letter rule names an enclosing block";
              }
          }
          // Atomic, table, flex, grid and out-of-flow ancestors end the walk.
          if (up.atomicInline() || up.style.isTable() || up.style.isFlex()
              || up.style.isGrid() || up.style.floating || up.style.absolute) {
              return null;
          }
      }
      return null;
  }

  /** Whether {@code s} holds content that comes before the first letter. */
  private static boolean ends(Box s) {
      if (s.kind == Box.Kind.TEXT) {
          return s.text != null && !s.text.isBlank();
      }
      if (s.generated) {
          // A marker never ends the path; ::before is judged by its children,
          // any other generated box ends it.
          if ("::marker".equals(s.tag)) {
              return false;
          }
          // A ::before box falls through to the child scan below, so an empty or blank ::before is
          // passed over.
          if (!"::before".equals(s.tag)) {
              return true;
          }
      } else if (s.kind == Box.Kind.ELEMENT) {
          // An unstyled element returns false without looking at its children.
          if (s.style == null) {
              return false;     // unstyled element
          }
          if (s.style.floating || s.style.absolute) {
              return false;
          }
          if (!s.style.isInlineLevel() || s.atomicInline() || s.isImage() || s.isControl()
              || "br".equals(s.tag)) {
              return true;      // block-level, atomic, replaced or line-break content
          }
      }
      // Inline elements, anonymous boxes and ::before are judged by their descendants, depth
      // first.
      for (Box k : s.kids) {
          if (ends(k)) {
              return true;
          }
      }
      return false;
  }

  /**
   * Whether the ::first-letter box at the leading edge of {@code kept} no longer
   * belongs there: {@code kept} does not hold a first letter, or the letter is
   * marked as an outer block's.
   */
  static boolean stale(Box kept) {
      Box letter = leading(kept);
      // TEXT means ordinary text comes first, so no letter box sits there to be stale; null means
      // nothing was found.
      return letter != null && letter != TEXT
          && (!holds(kept) || letter.outerLetter);
  }

  /**
   * Sentinel compared by identity only; it is never put into a tree.
   */
  private static final Box TEXT = new Box(Box.Kind.TEXT, "#text", "", null);

  /** The letter at the leading edge: a ::first-letter box, TEXT when non-blank text
   *  comes first, or null. */
  private static Box leading(Box b) {
      // Depth-first over kids: blank text and markers are skipped, and the first non-blank text or
      // ::first-letter box met wins, even when nested inside other boxes.
      for (Box k : b.kids) {
          if (k.kind == Box.Kind.TEXT) {
              if (k.text != null && !k.text.isBlank()) {
                  return TEXT;
              }
              continue;
          }
          if (k.generated && "::first-letter".equals(k.tag)) {
              return k;
          }
          if (k.generated && "::marker".equals(k.tag)) {
              continue;         // markers are skipped
          }
          Box in = leading(k);
          if (in != null) {
              return in;
          }
      }
      return null;
  }

}
