/*
 * Defines a single-method gate that turns an ActionRequest into a Verdict that allows or refuses
 * it.
 */
package com.callaza.soundstage.api.receiver;

/**
 * Gating seam: may {@link ActionRequest#player} do {@link ActionRequest#action} on that
 * receiver? {@code null} receiver means there isn't one yet.
 */
@FunctionalInterface
public interface ActionGate {
    Verdict check(ActionRequest request);
}
