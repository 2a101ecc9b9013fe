/*
 * Enumerates the receiver actions an ActionGate is asked to permit.
 */
package com.callaza.soundstage.api.receiver;

/**
 * A gate-able action on a receiver.
 */
public enum Action {
    ADD, CONTROL, LOCK, LINK, SHARE
}
