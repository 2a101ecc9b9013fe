/*
 * Keeps a locally edited value held, through Pending, until the server write it stands for is sent
 * or dropped. set marks the slot dirty. commit clears the flag, then either releases the held
 * value when the when check refuses, or restarts the Pending and passes the packet built from the
 * held value to the sender. cancel clears the flag and releases. commitAll and cancelAll walk a
 * model's non-static Synced fields, found by reflection and cached per class. set, isDirty, commit
 * and cancel lock the instance, so the flag and the held value change together.
 */
package dev.calbevel.armalib.ui.surface;

import dev.calbevel.armaweave.bind.Pending;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A piece of client-side state that is held while a write to the server is pending.
 *
 * <p>A value set locally is marked dirty; {@link #commit()} turns it into a packet and hands it to
 * the caller's sender, or releases it when the {@link #when} check refuses. {@link #cancel()} drops
 * it unsent.
 *
 * <p>It is a {@link Pending} with a sender. It belongs on a page's model, where
 * {@link #commitAll} and {@link #cancelAll} find every one of them by reflection.
 *
 * <p>Whatever sends the packet is handed in by the caller, which keeps this free of any transport.
 */
public final class Synced<T> extends Pending<T> {

    /**
     * Unless the caller passes another timeout, a pending write is given up after two seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(2);
    /** Which fields of a model are {@code Synced} — reflected once per class. */
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private final Function<T, ?> packet;
    private final Consumer<Object> sender;
    /**
     * Allows every write by default, so without a call to when, every dirty commit is sent.
     */
    private BooleanSupplier allowed = () -> true;

    /** Set by the value changing, not at construction, so a fresh slot reads as settled. */
    private boolean dirty;

    private <P> Synced(Supplier<T> source, Function<T, P> packet,
                       Consumer<? super P> sender, Duration timeout) {
        super(source, timeout, System::nanoTime);
        this.packet = packet;
        // The cast drops P; it holds because the sender only ever receives packet's own result,
        // which has type P.
        this.sender = (Consumer<Object>) sender;
    }

    /** A synced value with the default timeout. */
    public static <T, P> Synced<T> of(Supplier<T> source, Function<T, P> packet,
                                      Consumer<? super P> sender) {
        return of(source, packet, sender, TIMEOUT);
    }

    /** The same, with the timeout after which a pending write is given up. */
    public static <T, P> Synced<T> of(Supplier<T> source, Function<T, P> packet,
                                      Consumer<? super P> sender, Duration timeout) {
        return new Synced<>(Objects.requireNonNull(source), Objects.requireNonNull(packet),
                Objects.requireNonNull(sender), timeout);
    }

    /**
     * Sets whether a write may be sent at all; a refused write is released on commit instead of sent.
     */
    public Synced<T> when(BooleanSupplier allowed) {
        this.allowed = Objects.requireNonNull(allowed);
        return this;
    }

    @Override
    public synchronized void set(T value) {
        // The flag rises only after super.set returns, so a dirty slot always has its value held.
        super.set(value);
        dirty = true;
    }

    /** Whether there is a change that has not been committed. */
    public synchronized boolean isDirty() {
        return dirty;
    }

    /** Whether there is a change that has not been committed. */
    protected boolean editing() {
        // Same flag as isDirty, but read without taking the instance lock.
        return dirty;
    }

    /**
     * Sends the uncommitted write, if there is one, through the caller's sender; a write the
     * {@link #when} check refuses is released instead.
     */
    public synchronized void commit() {
        if (!dirty) {
            return;
        }
        // Cleared first, so a refused write is not retried on the next commit; only a later set
        // makes the slot dirty again.
        dirty = false;
        if (!allowed.getAsBoolean()) {
            release();
            return;
        }
        // The Pending is restarted before the packet goes out, and the packet is built from the
        // held value rather than from the source.
        restart();
        sender.accept(packet.apply(heldValue()));
    }

    /** Drops the uncommitted write without sending it and releases the held value. */
    public synchronized void cancel() {
        dirty = false;
        // Release runs whether or not a change was dirty.
        release();
    }

    /**
     * Commits everything the model holds, found by reflection rather than registered, so no
     * parallel list of the fields is needed.
     */
    public static void commitAll(Object model) {
        // Order follows the cached field list: the model's own class first, then each superclass.
        for (Synced<?> synced : in(model)) {
            synced.commit();
        }
    }

    /** {@link #cancel()}s everything the model holds. */
    public static void cancelAll(Object model) {
        for (Synced<?> synced : in(model)) {
            synced.cancel();
        }
    }

    private static List<Synced<?>> in(Object model) {
        List<Synced<?>> out = new ArrayList<>();
        // computeIfAbsent on a ConcurrentHashMap gives every caller one shared list per class, so
        // each model class is scanned once.
        for (Field field : FIELDS.computeIfAbsent(model.getClass(), Synced::fields)) {
            try {
                // A null field fails the instanceof check and is skipped.
                if (field.get(model) instanceof Synced<?> synced) {
                    out.add(synced);
                }
            } catch (IllegalAccessException error) {
                // The access failure is rethrown unchecked, so callers of commitAll and cancelAll
                // need not handle it.
                throw new IllegalStateException(error);
            }
        }
        return out;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> out = new ArrayList<>();
        // Walks up to Object but excludes it, so inherited Synced fields are included.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Only fields declared as Synced match; a field declared as Pending or Object is
                // not picked up, even if it holds a Synced.
                if (!Modifier.isStatic(field.getModifiers()) && Synced.class.isAssignableFrom(field.getType())) {
                    // Lets field.get in in() read private fields.
                    field.setAccessible(true);
                    out.add(field);
                }
            }
        }
        return out;
    }
}
