/*
 * Replaces the sibling-index() and sibling-count() tokens with integers taken from the element's
 * place in its sibling list, adding the count of siblings skipped before it.
 */
package dev.calbevel.armaweave.css;

import java.util.List;

/**
 * Resolves {@code sibling-index()} and {@code sibling-count()} against the
 * element's position among its siblings.
 */
final class TreeCounting {

  private TreeCounting() {}

  static boolean has(String v) {
    return v.contains("sibling-index(") || v.contains("sibling-count(");
  }

  static String resolve(String v, Selectable el) {
    if (!has(v)) return v;
    List<? extends Selectable> sib = el.siblingElements();
    // indexOf is zero-based, hence the +1 below.
    int at = sib.indexOf(el);
    // Siblings skipped before this element still count toward index and count.
    int before = el.skippedBefore();
    // With two skipped siblings and the element third in the list, sibling-index() becomes 2 + 1 +
    // 2 = 5.
    v = v.replace("sibling-index()", Integer.toString(at + 1 + before));
    return v.replace("sibling-count()", Integer.toString(sib.size() + before));
  }
}
