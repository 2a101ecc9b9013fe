/*
 * Holds at most one animation effect per owner object and mirrors them in a per-target index whose
 * lists stay sorted by order. set keeps both maps in step, removing the owner's old effect before
 * adding the new one, and reports each affected (element, pseudo) to the document through
 * effectsChanged, the old target first. of filters a target's sorted list by pseudo. set first
 * calls doc.checkThread, so changes are expected on the document's thread.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.css.Compose;
import dev.calbevel.armaweave.css.Keyframes;
import dev.calbevel.armaweave.css.Timing;
import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Effects attached to elements or their pseudo-elements: at most one per owner, indexed by
 * target in ascending {@code order}. Every change is reported to the document through
 * {@code effectsChanged} for the affected (element, pseudo).
 */
public final class ElementEffects {

  private final Document doc;

  /**
   * One attached effect.
   *
   * @param target        the element the effect applies to
   * @param pseudo        pseudo-element it styles, or null for the element proper
   * @param keyframes     the effect's keyframes
   * @param timing        the effect's timing
   * @param order         sort key among the effects on the same target
   * @param iterationComposite composite operation across iterations
   */
  public record Effect(Element target, String pseudo, Keyframes keyframes, Timing timing,
                        long order, Compose.Op iterationComposite) {}

  // Effect per owner, and the same effects grouped by target element.
  private final Map<Object, Effect> byOwner = new IdentityHashMap<>();
  private final Map<Element, List<Effect>> byTarget = new IdentityHashMap<>();
  ElementEffects(Document doc) { this.doc = doc; }

  /**
   * Attaches (or replaces) {@code owner}'s effect and notifies the document for both the old
   * and the new target. Pass {@code null} to remove.
   */
  public void set(Object owner, Effect effect) {
    doc.checkThread("ElementEffects.set");
    // put returns the effect it replaces, so a replacement and a removal both yield the old effect
    // here.
    Effect old = effect == null ? byOwner.remove(owner) : byOwner.put(owner, effect);
    // Notify the retiring (element, pseudo) too.
    if (old != null) {
      List<Effect> ls = byTarget.get(old.target());
      ls.remove(old);
      // Emptied lists are dropped, so of answers List.of() for elements with no effects left.
      if (ls.isEmpty()) byTarget.remove(old.target());
      doc.effectsChanged(old.target(), old.pseudo());
    }
    if (effect == null) return;
    List<Effect> ls = byTarget.computeIfAbsent(effect.target(), t -> new ArrayList<>(1));
    // Insert keeping order ascending; equal orders keep insertion order.
    int at = ls.size();
    while (at > 0 && ls.get(at - 1).order() > effect.order()) at--;
    ls.add(at, effect);
    doc.effectsChanged(effect.target(), effect.pseudo());
  }

  /**
   * Effects targeting {@code target} and {@code pseudo}, in ascending order. Returns
   * {@code List.of()} when none.
   */
  public List<Effect> of(Element target, String pseudo) {
    List<Effect> all = byTarget.get(target);
    if (all == null) return List.of();
    List<Effect> out = null;
    for (Effect ef : all) {
      if (Objects.equals(ef.pseudo(), pseudo)) {
        // The result list is allocated lazily, so a target without a matching pseudo allocates
        // nothing.
        if (out == null) out = new ArrayList<>(all.size());
        out.add(ef);
      }
    }
    return out == null ? List.of() : out;
  }

  /** True iff any effect is attached. */
  public boolean any() { return !byOwner.isEmpty(); }
}
