/*
 * Records every declared payload channel by id: its direction, the thread that handles it, its
 * type and codec objects and the handler. An id is declared once. Client handlers are attached
 * later to client-bound entries, which replaces the entry with one that carries the handler.
 * Namespaces can be marked required; required() lists the entries of those namespaces, whether
 * declared before or after the mark. The loader-neutral core holds the game's objects as Object.
 */
package dev.calbevel.armalib.core.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The declared payload channels.
 */
public final class PayloadCatalog {

    /** Entries by id, in declaration order. */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /** Namespaces whose channels every peer must have. */
    private final Set<String> requiredNamespaces = ConcurrentHashMap.newKeySet();

    /** One declared channel. {@code handler} is null until a handler exists on this side. */
    public record Entry(String id, PayloadDirection direction, HandlerThread thread,
                        Object type, Object codec, Object handler) {

        /** The namespace part of the id, before the first colon. */
        public String namespace() {
            int colon = id.indexOf(':');
            return colon < 0 ? id : id.substring(0, colon);
        }
    }

    /** Records a channel; an id declared twice is refused. */
    public synchronized Entry declare(String id, PayloadDirection direction, HandlerThread thread,
                                      Object type, Object codec, Object handler) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(direction, "direction");
        Objects.requireNonNull(thread, "thread");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(codec, "codec");
        if (entries.containsKey(id)) {
            throw new IllegalStateException("payload " + id + " is already declared");
        }
        Entry entry = new Entry(id, direction, thread, type, codec, handler);
        entries.put(id, entry);
        return entry;
    }

    /** The entry declared under {@code id}, or null. */
    public synchronized Entry find(String id) {
        return entries.get(id);
    }

    /** The entry declared with exactly this type object, or null. */
    public synchronized Entry findByType(Object type) {
        for (Entry entry : entries.values()) {
            if (entry.type() == type) {
                return entry;
            }
        }
        return null;
    }

    /** The entry of {@code type}, which must have been declared in {@code direction}. */
    public Entry requireByType(Object type, PayloadDirection direction) {
        Entry entry = findByType(type);
        if (entry == null) {
            throw new IllegalStateException("payload " + type + " was never declared");
        }
        if (entry.direction() != direction) {
            throw new IllegalStateException("payload " + entry.id() + " is declared " + entry.direction()
                    + ", not " + direction);
        }
        return entry;
    }

    /** Marks every channel of {@code namespace} as required. */
    public void requireNamespace(String namespace) {
        requiredNamespaces.add(Objects.requireNonNull(namespace, "namespace"));
    }

    /** The entries of required namespaces, in declaration order. */
    public synchronized List<Entry> required() {
        List<Entry> required = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (requiredNamespaces.contains(entry.namespace())) {
                required.add(entry);
            }
        }
        return required;
    }

    /** Gives the client-bound channel {@code id} its client handler. */
    public synchronized void attachClientHandler(String id, Object handler) {
        Objects.requireNonNull(handler, "handler");
        Entry entry = entries.get(id);
        if (entry == null) {
            throw new IllegalStateException("payload " + id + " was never declared");
        }
        if (entry.direction() != PayloadDirection.TO_CLIENT) {
            throw new IllegalStateException("payload " + id + " is not sent to the client");
        }
        entries.put(id, new Entry(id, entry.direction(), entry.thread(), entry.type(), entry.codec(), handler));
    }
}
