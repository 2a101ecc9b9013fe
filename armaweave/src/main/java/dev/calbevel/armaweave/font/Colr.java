package dev.calbevel.armaweave.font;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Colr {
    public static final int FOREGROUND = 0xFFFF;

    private final ByteBuffer d;
    private final int baseAt;
    private final int layerAt;
    private final int bases;
    private final int layers;
    private final int[][] palettes;
    private final int[] types;

    private Colr(
        ByteBuffer d,
        int baseAt,
        int bases,
        int layerAt,
        int layers,
        int[][] palettes,
        int[] types
    ) {
        this.d = d;
        this.baseAt = baseAt;
        this.bases = bases;
        this.layerAt = layerAt;
        this.layers = layers;
        this.palettes = palettes;
        this.types = types;
    }

    static Colr read(byte[] bytes, int[] colrTable, int[] cpalTable) {
        if (colrTable == null || cpalTable == null || colrTable[1] < 14
            || cpalTable[1] < 12) return null;
        try {
            var d = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            var colrAt = colrTable[0];
            var cpalAt = cpalTable[0];
            var nb = d.getShort(colrAt + 2) & 0xFFFF;
            var bo = d.getInt(colrAt + 4) & 0xFFFFFFFFL;
            var lo = d.getInt(colrAt + 8) & 0xFFFFFFFFL;
            var nl = d.getShort(colrAt + 12) & 0xFFFF;
            if (bo + nb * 6L > colrTable[1] || lo + nl * 4L > colrTable[1]) return null;
            var version = d.getShort(cpalAt) & 0xFFFF;
            var entries = d.getShort(cpalAt + 2) & 0xFFFF;
            var count = d.getShort(cpalAt + 4) & 0xFFFF;
            var records = d.getShort(cpalAt + 6) & 0xFFFF;
            var ro = d.getInt(cpalAt + 8) & 0xFFFFFFFFL;
            if (12L + count * 2L > cpalTable[1] || ro + records * 4L > cpalTable[1]) return null;
            var pal = new int[count][entries];
            for (var i = 0; i < count; i++) {
                var first = d.getShort(cpalAt + 12 + i * 2) & 0xFFFF;
                for (var e = 0; e < entries; e++) {
                    if (first + e >= records) return null;
                    var at = (int) (cpalAt + ro + (first + e) * 4L);
                    var b = d.get(at) & 0xFF;
                    var g = d.get(at + 1) & 0xFF;
                    var r = d.get(at + 2) & 0xFF;
                    var a = d.get(at + 3) & 0xFF;
                    // The file stores bbggrraa; repack as aarrggbb.
                    pal[i][e] = a << 24 | r << 16 | g << 8 | b;
                }
            }
            var types = new int[count];
            if (version >= 1 && 12L + count * 2L + 4L <= cpalTable[1]) {
                var to = d.getInt(cpalAt + 12 + count * 2) & 0xFFFFFFFFL;
                if (to != 0 && to + count * 4L <= cpalTable[1]) {
                    for (var i = 0; i < count; i++) {
                        types[i] = d.getInt((int) (cpalAt + to + i * 4L));
                    }
                }
            }
            return new Colr(d, (int) (colrAt + bo), nb, (int) (colrAt + lo), nl, pal, types);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public int paletteCount() {
        return palettes.length;
    }

    public int[] layers(int glyph) {
        var lo = 0;
        var hi = bases - 1;
        // Binary search the base glyph records, sorted by glyph ID.
        while (lo <= hi) {
            var mid = (lo + hi) >>> 1;
            var g = d.getShort(baseAt + mid * 6) & 0xFFFF;
            if (g == glyph) {
                var first = d.getShort(baseAt + mid * 6 + 2) & 0xFFFF;
                var n = d.getShort(baseAt + mid * 6 + 4) & 0xFFFF;
                if (first + n > layers) return null;
                var out = new int[n * 2];
                for (var i = 0; i < n; i++) {
                    out[i * 2] = d.getShort(layerAt + (first + i) * 4) & 0xFFFF;
                    out[i * 2 + 1] = d.getShort(layerAt + (first + i) * 4 + 2) & 0xFFFF;
                }
                return out;
            }
            if (g < glyph) lo = mid + 1;
            else hi = mid - 1;
        }
        return null;
    }

    public int[] colors(String spec, String family) {
        if (spec.startsWith("\u0001")) {
            // A list: the first entry naming this family wins.
            for (var entry : spec.substring(1).split("\u0001")) {
                var at = entry.indexOf('\u0002');
                if (at >= 0 && entry.substring(0, at).equals(family))
                    return colors(entry.substring(at + 1), family);
            }
            return colors("n", family);
        }
        if (spec.startsWith("mix(") && spec.endsWith(")")) {
            var parts = split(spec.substring(4, spec.length() - 1));
            if (parts.size() == 4) {
                var a = colors(parts.get(2), family);
                var b = colors(parts.get(3), family);
                var wa = parse(parts.get(0));
                var wb = parse(parts.get(1));
                var sum = wa + wb;
                if (sum <= 0f) return a;
                var t = wb / sum;
                var out = new int[a.length];
                for (var i = 0; i < out.length; i++) {
                    out[i] = mix(a[i], b[i], t);
                }
                return out;
            }
        }
        var w = spec.split(";");
        var base = palettes.length == 0 ? new int[0] : palettes[choose(w[0])].clone();
        for (var i = 1; i < w.length; i++) {
            var eq = w[i].indexOf('=');
            if (eq < 0) continue;
            try {
                var at = Integer.parseInt(w[i].substring(0, eq));
                if (at >= 0 && at < base.length) base[at] = (int) Long.parseLong(
                    w[i].substring(eq + 1),
                    16
                );
            } catch (NumberFormatException ignored) {}
        }
        return base;
    }

    private int choose(String base) {
        switch (base) {
            case "", "n" -> {
                return 0;
            }
            case "l", "d" -> {
                var flag = base.equals("l") ? 1 : 2;
                for (var i = 0; i < types.length; i++) {
                    if ((types[i] & flag) != 0) return i;
                }
                return 0;
            }
            default -> {
                try {
                    var n = Integer.parseInt(base);
                    return n >= 0 && n < palettes.length ? n : 0;
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
    }

    private static float parse(String s) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    // Premultiplied-alpha mixing, ARGB8888.
    private static int mix(int a, int b, float t) {
        var aa = (a >>> 24) / 255f;
        var ab = (b >>> 24) / 255f;
        var alpha = aa + (ab - aa) * t;
        if (alpha <= 0f) return 0;
        var out = Math.round(alpha * 255f) << 24;
        for (var s = 16; s >= 0; s -= 8) {
            var ca = ((a >> s) & 0xFF) * aa;
            var cb = ((b >> s) & 0xFF) * ab;
            out |= Math.min(255, Math.round((ca + (cb - ca) * t) / alpha)) << s;
        }
        return out;
    }

    private static List<String> split(String s) {
        var out = new ArrayList<String>();
        var depth = 0;
        var from = 0;
        for (var i = 0; i < s.length(); i++) {
            var c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                out.add(s.substring(from, i));
                from = i + 1;
            }
        }
        out.add(s.substring(from));
        return out;
    }

    @Override
    public String toString() {
        return "Colr" + Arrays.toString(types);
    }
}
