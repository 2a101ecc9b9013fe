/*
 * Wraps an address rule with a cache of accepted addresses, keyed to a rules version object that
 * the supplier returns on each test. Each test fetches the current version. A different version
 * object replaces the whole cache, while rejections are never stored and are judged again every
 * time.
 */
package com.callaza.soundstage.core.video;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A link rule that remembers the addresses it accepted for the current rules version.
 *
 * Only accepting answers are kept, and they are forgotten as soon as the rules version changes. When
 * there is no rules version, every address is judged by the rule directly.
 */
public final class JudgedLinks implements Predicate<URI> {

    /** Bound on how many accepted addresses are remembered per rules version. */
    private static final int MAX_REMEMBERED = 512;

    private record Judged(Object rules, Set<URI> passed) {}

    private final Predicate<URI> rule;
    private final Supplier<Object> rules;
    /**
     * Starts with a private version object that no supplier can return, so the first real version
     * always starts a fresh set.
     */
    private volatile Judged judged = new Judged(new Object(), Set.of());

    /**
     * @param rule the rule that judges an address
     * @param rules supplies the rules version judgements are made against; a {@code null} version disables remembering
     */
    public JudgedLinks(Predicate<URI> rule, Supplier<Object> rules) {
        this.rule = rule;
        this.rules = rules;
    }

    @Override
    public boolean test(URI address) {
        Object now = rules.get();
        if (now == null)
            return rule.test(address);
        Judged current = judged;
        // Versions are compared by identity, so an equal but distinct object still clears the
        // cache.
        if (current.rules() != now)
            // Swapped wholesale, so concurrent writers can never mix two versions' judgements.
            judged = current = new Judged(now, ConcurrentHashMap.newKeySet());
        if (current.passed().contains(address))
            return true;
        if (!rule.test(address))
            return false;
        // Past 512 entries, newly accepted addresses are still accepted, only not remembered.
        if (current.passed().size() < MAX_REMEMBERED)
            current.passed().add(address);
        return true;
    }
}
