/*
 * Holds the navigation requests handed to the host: a form Submit, a link Follow or a timed
 * Refresh. The interface is sealed, so a handler can switch over all three. Each request carries
 * the layer it came from, and a base field holds the base that its url or action resolves against.
 */
package dev.calbevel.armaweave.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public sealed interface NavigationCommand extends Data permits NavigationCommand.Submit, NavigationCommand.Follow,
        NavigationCommand.Refresh {
    /**
     * A form submission for the host to perform; {@code base} is the base the action resolves
     * against.
     */
    record Submit(int layer, String key, String method, String action, String base,
                  String enctype, String target, String acceptCharset, boolean noValidate,
                  List<FormEntry> entries, List<Object> files,
                  boolean activated) implements NavigationCommand {
        /**
         * entries must be non-null and hold no null elements, since List.copyOf throws otherwise,
         * while a null files list becomes empty. Both are copies, so the caller's later edits
         * never reach the record.
         */
        public Submit {
            entries = List.copyOf(entries);
            // An unmodifiable copy that, unlike List.copyOf, allows null elements.
            files = files == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(files));
        }
    }

    /** Follow a link. */
    record Follow(int layer, String href, String base, String url, String target,
                  String rel, String referrerPolicy, boolean newTab, String download,
                  boolean sameDocument, boolean activated) implements NavigationCommand {}

    /**
     * Go to {@code url} after {@code seconds}.
     */
    record Refresh(int layer, long seconds, String url) implements NavigationCommand {}
}
