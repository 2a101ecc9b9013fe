/*
 * Assigns each task source one of three lanes; rendering has its own.
 */
package dev.calbevel.armaweave.page;

public enum TaskSource { INPUT(0), RENDERING(1), DOM_MANIPULATION(2), NETWORKING(2), TIMER(2), MESSAGING(2); static final int LANES = 3, RENDERING_LANE = 1; final int lane; TaskSource(int lane) { this.lane = lane; } }
