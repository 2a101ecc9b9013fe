package dev.calbevel.armaweave.media;

/**
 * Whether a video codec should run on the host's accelerator or in software.
 */
public enum Hardware {

    /**
     * No preference: the accelerator when there is one, software where there is not.
     */
    NO_PREFERENCE,

    /**
     * Prefer the accelerator.
     */
    PREFER_HARDWARE,

    /**
     * Prefer software decoding over the accelerator.
     */
    PREFER_SOFTWARE
}
