/*
 * Two permission checks for lockable players, each a pure function of lock state, owner, caller
 * and operator status.
 */
package com.callaza.soundstage.core;

import java.util.UUID;

/**
 * The control rule for a lockable player: while locked, only its owner or an
 * operator may control it; only the owner or an operator may toggle the lock.
 */
public final class LockRule {

    private LockRule() {
    }

    /** Whether a player may control a player with this lock state. */
    public static boolean mayControl(boolean locked, UUID owner, UUID who, boolean operator) {
        // A null owner matches nobody, so a locked player with no owner answers only to operators.
        return !locked || operator || owner != null && owner.equals(who);
    }

    /** Whether a player may toggle the lock: the owner, or an operator. */
    public static boolean mayToggle(UUID owner, UUID who, boolean operator) {
        return operator || owner != null && owner.equals(who);
    }
}
