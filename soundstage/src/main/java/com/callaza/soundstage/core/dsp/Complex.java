/*
 * The complex numbers filter responses are evaluated in: sums and products of z-terms, and the
 * magnitude or level of the result.
 */
package com.callaza.soundstage.core.dsp;

/** An immutable complex number. */
public record Complex(double re, double im) {

    /** The number of magnitude {@code r} at angle {@code theta} radians. */
    public static Complex polar(double r, double theta) {
        return new Complex(r * Math.cos(theta), r * Math.sin(theta));
    }

    public Complex plus(Complex o) {
        return new Complex(re + o.re, im + o.im);
    }

    public Complex times(Complex o) {
        return new Complex(re * o.re - im * o.im, re * o.im + im * o.re);
    }

    public Complex times(double k) {
        return new Complex(re * k, im * k);
    }

    public Complex dividedBy(Complex o) {
        double d = o.re * o.re + o.im * o.im;
        return new Complex((re * o.re + im * o.im) / d, (im * o.re - re * o.im) / d);
    }

    public double magnitude() {
        return Math.hypot(re, im);
    }

    /** The magnitude in decibels, 20·log10|z|. */
    public double decibels() {
        return 20 * Math.log10(magnitude());
    }
}
