/*
 * Answers whether an element matches any pseudo-element selector from a fixed list. Each selector
 * is wrapped as a rule with no declarations and indexed once by RuleIndex. A query picks candidate
 * buckets for the element, drops candidates that the ancestor filter rejects, and runs the full
 * pseudo match only on the rest. It returns on the first match.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * An indexed set of pseudo-element selectors, so a match test runs the full
 * selector only for the rules the {@link RuleIndex} picks for an element.
 */
public final class PseudoRules {

  /**
   * Null when there are no selectors, which isEmpty and anyMatches test first.
   */
  private final RuleIndex index;
  private final List<StyleSheet.Rule> rules;

  /**
   * The rules carry empty declaration maps, because matching needs only the selector and its
   * ordinal.
   */
  public PseudoRules(List<Selector> selectors) {
    rules = new ArrayList<>(selectors.size());
    // each rule's ordinal is its selector's position
    for (int i = 0; i < selectors.size(); i++) {
      rules.add(new StyleSheet.Rule(selectors.get(i), Map.of(), Map.of(), i, null, false));
    }
    index = rules.isEmpty() ? null : new RuleIndex(rules);
  }

  public boolean isEmpty() {
    return index == null;
  }

  public boolean anyMatches(Selectable el) {
    if (index == null) {
      return false;
    }
    // the ancestor filter rules out candidates before the full match
    AncestorFilter filter = AncestorFilter.begin(el);
    // The pick is borrowed, so the finally block releases it and ends the filter on every exit,
    // including the early true return.
    RuleIndex.Pick pick = index.pick(el, true);
    try {
      if (RuleIndex.CHECK) {
        check(el, pick, filter);
      }
      for (int k = 0; k < pick.buckets(); k++) {
        RuleIndex.Bucket b = pick.bucket(k);
        for (int i = 0; i < b.rules.length; i++) {
          // Each rule has five key slots in the bucket's keys array, so rule i's slots start at i
          // * 5.
          if (filter.rejects(el, b.keys, i * 5)) {
            if (RuleIndex.CHECK) {
              RuleIndex.checkRejected(pick.rule(b.rules[i]), el, null);
            }
            continue;
          }
          // still the full test, against the rule whose pseudo this is
          Selector sel = pick.rule(b.rules[i]).selector();
          if (sel.matchesPseudo(sel.pseudoElement(), el, filter)) {
            return true;
          }
        }
      }
      return false;
    } finally {
      pick.release();
      AncestorFilter.end(filter);
    }
  }

  /**
   * Check the index against a linear scan: any pseudo rule it skipped must
   * not have matched. Only called when RuleIndex.CHECK is on.
   */
  private void check(Selectable el, RuleIndex.Pick pick, AncestorFilter filter) {
    // Ordinals equal positions in rules, so the set bits index rules directly.
    BitSet in = new BitSet();
    for (int k = 0; k < pick.buckets(); k++) {
      for (int n : pick.bucket(k).rules) {
        in.set(n);
      }
    }
    // A linear scan of every rule: an unpicked selector that still matches means the index dropped
    // a candidate, which is printed and then thrown.
    for (int n = 0; n < rules.size(); n++) {
      Selector sel = rules.get(n).selector();
      if (!in.get(n) && sel.matchesPseudo(sel.pseudoElement(), el, filter)) {
        String msg = "pseudo rule index left out " + sel + " for " + el.tag()
                     + " keys " + sel.bucketKeys();
        System.err.println("armaweave.ruleindex.check: " + msg);
        throw new IllegalStateException(msg);
      }
    }
  }

}
