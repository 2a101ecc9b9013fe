/*
 * Supplies the catalogue of packs that players can download.
 */
package dev.calbevel.armaweave.media.settings;

import java.util.List;

/** A catalogue of the packs a client lets its players download. */
public interface PackSource {
    List<Pack> packs();
}
