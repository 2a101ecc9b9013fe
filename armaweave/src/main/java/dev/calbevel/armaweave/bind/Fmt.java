/*
 * Fmt is a single-instance PropertySource whose two properties are Invocable values, so
 * "fmt.time(x)" reads the property and Expr's postfix call invokes it with the unwrapped
 * arguments. Each Invocable coerces its arguments through Expr.number, and a missing argument
 * reads as null, which becomes 0.
 */
package dev.calbevel.armaweave.bind;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

/**
 * Formatting helpers an expression reaches as properties - {@code fmt.time(track.progress)},
 * {@code fmt.number(dmg, 1)}.
 */
public final class Fmt implements PropertySource {

    public static final Fmt INSTANCE = new Fmt();

    private Fmt() {}

    private static final int MAX_DECIMALS = 12;

    /**
     * "fmt.time()" reads seconds as 0 and gives "0:00".
     */
    private final Invocable time = args -> time(Expr.number(arg(args, 0)));
    /**
     * A missing or NaN decimal count casts to 0, so "fmt.number(2.5)" gives "3" under HALF_UP
     * rounding.
     */
    private final Invocable number = args -> number(Expr.number(arg(args, 0)), (int) Expr.number(arg(args, 1)));

    @Override
    public Object property(String name) {
        return switch (name) {
            case "time" -> time;
            case "number" -> number;
            default -> null;
        };
    }

    private static Object arg(List<Object> args, int i) {
        return i < args.size() ? args.get(i) : null;
    }

    /**
     * Seconds as a clock - {@code 1:05}, or {@code 1:01:41} from an hour on. Negative or
     * non-finite seconds read as zero.
     */
    static String time(double seconds) {
        // 3725.9 floors to 3725, which is 1 hour, 2 minutes and 5 seconds, giving "1:02:05"; 65
        // gives "1:05".
        var total = Double.isFinite(seconds) ? (long) Math.floor(Math.max(0, seconds)) : 0;
        var hours = total / 3600;
        var minutes = (total % 3600) / 60;
        var secs = total % 60;
        return hours > 0
            ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs)
            : String.format(Locale.ROOT, "%d:%02d", minutes, secs);
    }

    /** A number at a fixed digit count, clamped to 0..12 - {@code fmt.number(1/3, 2)} is {@code 0.33}. */
    static String number(double value, int decimals) {
        var digits = Math.max(0, Math.min(MAX_DECIMALS, decimals));
        // BigDecimal.valueOf goes through the double's shortest text, so 0.1 scales as 0.1 rather
        // than its binary expansion; a decimals value of 20 clamps to 12.
        var scaled = Double.isFinite(value) ? BigDecimal.valueOf(value) : BigDecimal.ZERO;
        return scaled.setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }
}
