/*
 * Defines a single-method gate that answers a StartRequest with an allowing or refusing Verdict.
 */
package com.callaza.soundstage.api.receiver;

/**
 * Gating seam: may {@link StartRequest#track} start on this receiver?
 */
@FunctionalInterface
public interface StartGate {
    Verdict check(StartRequest request);
}
