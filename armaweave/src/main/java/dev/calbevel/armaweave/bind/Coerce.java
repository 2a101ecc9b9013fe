/*
 * Converts a value written by a control to the class of the value its slot already holds, so Binds
 * can store it without changing the slot's type.
 */
package dev.calbevel.armaweave.bind;

/** Value-shape coercions: mapping inbound JVM values to the concrete type a control slot already expects. */
final class Coerce {
    private Coerce() {}

    /**
     * Converts {@code value} to the runtime type of {@code current}: number counterparts, boolean, text, or enum constant by
     * slot type.
     *
     * @param current previous value, supplies the target type when non-null
     * @param value value read from the control
     * @return coerced value, or {@code value} unchanged when types already match
     */
    static Object like(final Object current, final Object value) {
        // A null current value gives no type to match, a null value is passed on as null, and an
        // exact class match needs no conversion.
        if (current == null || value == null || current.getClass() == value.getClass())
            return value;

        // Integral targets round to nearest, so 2.6 stored over an Integer becomes 3, where
        // Actions.coerce would truncate. An enum target is resolved through its declaring class,
        // which also covers constants that have their own bodies. Any other class keeps the value
        // unchanged.
        return current instanceof Integer
                ? (int) Math.round(Expr.number(value))
                : current instanceof Long
                        ? Math.round(Expr.number(value))
                        : current instanceof Short
                                ? (short) Math.round(Expr.number(value))
                                : current instanceof Byte
                                        ? (byte) Math.round(Expr.number(value))
                                        : current instanceof Double
                                                ? Expr.number(value)
                                                : current instanceof Float
                                                        ? (float) Expr.number(value)
                                                        : current instanceof Boolean
                                                                ? Expr.truthy(value)
                                                                : current instanceof String
                                                                        ? Expr.text(value)
                                                                        : current instanceof final Enum<?> e
                                                                                ? Actions.coerce(
                                                                                        value,
                                                                                        e
                                                                                                .getDeclaringClass())
                                                                                : value;
    }
}
