/*
 * Holds immutable print geometry in view pixels, where one inch is 96 pixels. Only the nested
 * Builder constructs instances, and it checks each value's range at the moment it is set, so build
 * itself performs no checks. toBuilder copies every field back into a builder, which lets a caller
 * change one value and keep the others; equals, hashCode and toString cover all six fields.
 */
package dev.calbevel.armaweave.print;

/**
 * Page geometry and print behaviour: page size and a uniform margin in view pixels,
 * whether the page's own CSS {@code @page} size wins, the scale applied to the output,
 * and a safe inset kept free on every side of the page. Built with {@link #builder()};
 * {@link #toBuilder()} round-trips.
 */
public final class PrintOptions {

    /** View pixels per inch (the CSS px convention). */
    public static final float IN = 96f;
    /** View pixels per millimetre. */
    public static final float MM = IN / 25.4f;

    /**
     * Final fields, set only from a builder whose setters have already checked their ranges.
     */
    private final float pageWidth, pageHeight, margin, scale, safeInset;
    private final boolean cssPageSize;

    /**
     * Copies the builder's fields as they stand; values the caller never set keep the builder's
     * defaults.
     */
    private PrintOptions(Builder b) {
        pageWidth = b.pageWidth; pageHeight = b.pageHeight; margin = b.margin;
        cssPageSize = b.cssPageSize; scale = b.scale; safeInset = b.safeInset;
    }

    /** A builder seeded with the defaults (US letter, 10mm margins). */
    public static Builder builder() { return new Builder(); }

    /** A builder seeded with these options. */
    public Builder toBuilder() {
        var b = new Builder();
        b.pageWidth = pageWidth; b.pageHeight = pageHeight; b.margin = margin;
        b.cssPageSize = cssPageSize; b.scale = scale; b.safeInset = safeInset;
        return b;
    }

    /** Page width in view pixels. */
    public float pageWidth() { return pageWidth; }

    /** Page height in view pixels. */
    public float pageHeight() { return pageHeight; }

    /** Uniform margin in view pixels. */
    public float margin() { return margin; }

    /** Whether the page's own CSS {@code @page} size wins. */
    public boolean cssPageSize() { return cssPageSize; }

    /** The output scale. */
    public float scale() { return scale; }

    /** The safe inset in view pixels. */
    public float safeInset() { return safeInset; }

    @Override public boolean equals(Object o) {
        // Floats are compared with ==; because the builder rejects NaN, an instance always equals
        // itself.
        return o instanceof PrintOptions p
            && p.pageWidth == pageWidth
            && p.pageHeight == pageHeight
            && p.margin == margin
            && p.cssPageSize == cssPageSize
            && p.scale == scale
            && p.safeInset == safeInset;
    }

    @Override public int hashCode() {
        // Combines the fields in the same order equals checks them, each step multiplying by 31.
        int h = Float.hashCode(pageWidth);
        h = 31 * h + Float.hashCode(pageHeight);
        h = 31 * h + Float.hashCode(margin);
        h = 31 * h + Boolean.hashCode(cssPageSize);
        h = 31 * h + Float.hashCode(scale);
        return 31 * h + Float.hashCode(safeInset);
    }

    @Override public String toString() {
        return "PrintOptions[page=" + pageWidth + "x" + pageHeight
            + ", margin=" + margin + ", cssPageSize=" + cssPageSize
            + ", scale=" + scale
            + ", safeInset=" + safeInset + "]";
    }

    /** Fluent {@link PrintOptions} construction: each value is range-checked as it is set. */
    public static final class Builder {

        /**
         * 8.5 by 11 inches, which is 816 by 1056 view pixels.
         */
        private float pageWidth = 8.5f * IN;
        private float pageHeight = 11f * IN;
        /**
         * 10 * MM, that is 96 / 25.4 * 10, about 37.795 pixels, matching the 10mm default.
         */
        private float margin = 37.795277f;
        private float scale = 1f;
        private float safeInset = 0f;
        private boolean cssPageSize = true;

        private Builder() {}

        public Builder page(float width, float height) {
            // Both sides are checked before either is assigned, so a bad height leaves the
            // builder's previous size unchanged.
            positive("page width", width);
            positive("page height", height);
            pageWidth = width;
            pageHeight = height;
            return this;
        }

        public Builder margin(float margin) {
            notNegative("margin", margin);
            this.margin = margin;
            return this;
        }

        public Builder cssPageSize(boolean honoured) {
            cssPageSize = honoured;
            return this;
        }

        public Builder scale(float scale) {
            positive("scale", scale);
            this.scale = scale;
            return this;
        }

        public Builder safeInset(float inset) {
            notNegative("safe inset", inset);
            this.safeInset = inset;
            return this;
        }

        public PrintOptions build() {
            return new PrintOptions(this);
        }

        private static void positive(String name, float v) {
            // Written as !(v > 0) so that NaN, for which every comparison is false, is rejected
            // along with 0 and negatives; infinity is rejected separately.
            if (!(v > 0) || Float.isInfinite(v))
                throw new IllegalArgumentException(name + " must be a positive number: " + v);
        }

        private static void notNegative(String name, float v) {
            // Accepts 0; like positive, it rejects NaN and infinity.
            if (!(v >= 0) || Float.isInfinite(v))
                throw new IllegalArgumentException(name + " must be 0 or more: " + v);
        }
    }
}
