/*
 * Holds the master playlist's URL with its variants and renditions; `HlsTexts` reads the
 * renditions to find subtitle tracks.
 */
package dev.calbevel.armaweave.media.hls;

import java.util.List;

/** A parsed master playlist: its URL, variants and renditions. */
final class MasterPlaylist {

    final String url;
    final List<HlsVariant> variants;
    final List<HlsRendition> renditions;

    MasterPlaylist(String url, List<HlsVariant> variants, List<HlsRendition> renditions) {
        this.url = url;
        this.variants = variants;
        this.renditions = renditions;
    }
}
