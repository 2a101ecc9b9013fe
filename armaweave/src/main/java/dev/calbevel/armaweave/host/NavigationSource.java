package dev.calbevel.armaweave.host;

/// A navigable frame and whether it was activated.
record NavigationSource(FrameNavigable navigable, boolean activated) {}
