/*
 * Atmospheric absorption of sound by the method of ISO 9613-1: the pure-tone attenuation of air at
 * a temperature and relative humidity, at standard pressure, from the oxygen and nitrogen
 * relaxation frequencies. The step and hold settings come with it from the acoustics table.
 */
package com.callaza.soundstage.core.acoustics;

/**
 * The air of the acoustics model.
 *
 * @param temperatureK temperature in kelvin
 * @param humidityPct  relative humidity in percent
 * @param stepMetres   the distance step of the air settings
 * @param holdSteps    the steps the air settings hold
 */
public record AirAbsorption(double temperatureK, double humidityPct, double stepMetres, double holdSteps) {

    private static final double REFERENCE_K = 293.15;
    private static final double TRIPLE_POINT_K = 273.16;

    /** The attenuation in dB of a tone of {@code hz} over {@code metres} of air. */
    public double lossDb(double hz, double metres) {
        double t = temperatureK / REFERENCE_K;
        // Molar concentration of water vapour (percent), from the saturation vapour pressure.
        double c = -6.8346 * Math.pow(TRIPLE_POINT_K / temperatureK, 1.261) + 4.6151;
        double h = humidityPct * Math.pow(10, c);
        double frO = 24 + 4.04e4 * h * (0.02 + h) / (0.391 + h);
        double frN = Math.pow(t, -0.5) * (9 + 280 * h * Math.exp(-4.170 * (Math.pow(t, -1.0 / 3) - 1)));
        double f2 = hz * hz;
        double alpha = 8.686 * f2 * (1.84e-11 * Math.sqrt(t)
                + Math.pow(t, -2.5) * (0.01275 * Math.exp(-2239.1 / temperatureK) / (frO + f2 / frO)
                + 0.1068 * Math.exp(-3352.0 / temperatureK) / (frN + f2 / frN)));
        return alpha * metres;
    }

    /**
     * The air step for {@code metres} of air, given the step held until now ({@code -1} for none):
     * the nearest step, unless the distance is still within {@code holdSteps} of the held one.
     */
    public int stepAt(int previous, double metres) {
        double at = Math.max(0, metres) / stepMetres;
        if (previous >= 0 && Math.abs(at - previous) <= 0.5 + holdSteps) return previous;
        return (int) Math.round(at);
    }

    /** The metres of air a step stands for. */
    public float metresOfStep(int step) {
        return (float) (step * stepMetres);
    }
}
