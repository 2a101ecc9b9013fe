/*
 * Keeps inline sheet edits keyed by owning element, each tied to the source text it replaced. A
 * reading opens with begin, sends every source through text, and closes with end, which swaps the
 * sources and edits it met in as the committed state. An edit not met by a reading is therefore
 * gone after end, and one whose source text has changed is never served. source, edit and stands
 * work against the committed state only. The class also holds the adopted sheets list, the
 * AdoptedSheets object and named registrations, all under the same monitor except inRoots.
 */
package dev.calbevel.armaweave;

import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.dom.AdoptedSheet;
import dev.calbevel.armaweave.html.Element;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Inline sheet edits, adopted sheets and registrations. Edits sit over the
 * sources by owner, valid only while the source still reads as it did when
 * they were made. A reading runs between {@link #begin()} and {@link #end()}
 * and is committed whole, so one cascade never sees a mix of two readings.
 */
final class SheetEdits {
    /** One inline edit over its source. */
    private record Edit(String source, Supplier<String> css) {}

    /** The committed reading's edits and sources. */
    private Map<Element, Edit> edited = new IdentityHashMap<>();
    private Map<Element, String> read = new IdentityHashMap<>();
    /** Present between an open and its close, else nothing new is read. */
    private Map<Element, String> readNow;
    /**
     * Built during a reading from the committed edits that were actually served, which becomes the
     * next committed edit map.
     */
    private Map<Element, Edit> editedNow;
    /** The adopted sheets last set. */
    private List<AdoptedSheet> adopted = List.of();
    private final AdoptedSheets inRoots = new AdoptedSheets();

    /** Opens a reading generation. */
    synchronized void begin() {
        // Fresh maps on every begin; a begin with no end before the next begin discards the first
        // reading.
        readNow = new IdentityHashMap<>();
        editedNow = new IdentityHashMap<>();
    }

    /** Serves a source to the reading, the edit as text if it still stands. */
    synchronized String text(final Element owner, final String source) {
        if (readNow != null) {
            // Recorded even when no reading is open, text still serves from the committed edits.
            readNow.put(owner, source);
        }
        final var e = edited.get(owner);
        // The edit serves only while the source reads exactly as it did when the edit was made; a
        // changed source falls back to itself.
        if (e != null && e.source().equals(source)) {
            if (editedNow != null) {
                editedNow.put(owner, e);
            }
            // The supplier is called on every read, so the edit text is computed lazily at the
            // time it is served.
            return e.css().get();
        }
        return source;
    }

    /** Closes the reading, committing it as the readable state. */
    synchronized void end() {
        // Without an open reading there is nothing to commit and the state is left as it was.
        if (readNow == null) {
            return;
        }
        read = readNow;
        edited = editedNow;
        readNow = null;
        editedNow = null;
    }

    /** The current text of a source, the edit's if it still stands. */
    synchronized String source(final Element owner, final String own) {
        // A null own falls back to the source the last committed reading saw for the owner.
        final var src = own != null ? own : read.get(owner);
        final var e = edited.get(owner);
        return e != null && e.source().equals(src) ? e.css().get() : src;
    }

    /** Records an edit over the source, nothing to edit while it is unread. */
    synchronized void edit(final Element owner, final String own, final Supplier<String> css) {
        final var src = own != null ? own : read.get(owner);
        // An owner with no given source and none read yet gets no edit; the call is silently
        // dropped.
        if (src != null) {
            edited.put(owner, new Edit(src, css));
        }
    }

    /** Whether this edit is still the one standing over the same source. */
    synchronized boolean stands(final Element owner, final String own, final Supplier<String> css) {
        final var e = edited.get(owner);
        // The supplier is compared by identity, so only the very object passed to edit counts as
        // standing.
        return e != null && e.css() == css
                && e.source().equals(own != null ? own : read.get(owner));
    }

    AdoptedSheets inRoots() {
        return inRoots;
    }

    synchronized List<AdoptedSheet> adopted() {
        return adopted;
    }

    /** Keeps a copy of the adopted sheets. */
    synchronized void adopted(final List<AdoptedSheet> sheets) {
        // Copied so later changes to the caller's list do not reach readers.
        adopted = List.copyOf(sheets);
    }

    /**
     * Registrations by name; a name already registered is refused. The sheet
     * built from them is rebuilt on demand after each new registration.
     */
    private final Map<String, StyleSheet.Registration> registered = new LinkedHashMap<>();
    private StyleSheet registeredSheet;

    /**
     * First registration of a name wins; a later one with the same name returns false and changes
     * nothing.
     */
    synchronized boolean register(final String name, final StyleSheet.Registration registration) {
        if (registered.containsKey(name)) {
            return false;
        }
        registered.put(name, registration);
        // Cleared so registrations rebuilds the sheet with the new entry on its next call.
        registeredSheet = null;
        return true;
    }

    /** The registrations as one sheet, null when none stand. */
    synchronized StyleSheet registrations() {
        if (registered.isEmpty()) {
            return null;
        }
        if (registeredSheet == null) {
            registeredSheet = StyleSheet.registering(registered);
        }
        return registeredSheet;
    }
}
