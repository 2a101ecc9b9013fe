/*
 * Compares the summed 1 m passband power of the audience mains with that of the subwoofers and
 * returns their dB difference plus the master level.
 */
package com.callaza.soundstage.core.acoustics.model;

import com.callaza.soundstage.core.ChannelMode;

final public class SubMatch {
    private static final ChannelMode[] CHANNELS = ChannelMode.values();

    private SubMatch() {}

    public static double offsetDb(SpeakerLevel levels, Propagation propagation, SoundEngine engine, Part[] parts, ChannelMode[] channels, int count, double masterDb) {
        double mains = power(levels, propagation, engine, parts, channels, count, false);
        double subs = power(levels, propagation, engine, parts, channels, count, true);

        // Example: mains with four times the subs' power give about 6.02 dB above master; with
        // either group silent the result is 0.
        return mains > 0 && subs > 0 ? 10 * Math.log10(mains / subs) + masterDb : 0.0;
    }

    // Louder ear's power of the subwoofers, or of the audience mains, summed in amplitude per channel mode.
    static private double power(SpeakerLevel levels, Propagation propagation, SoundEngine engine, Part[] parts, ChannelMode[] channels, int count, boolean subs) {
        double left = 0.0;
        double right = 0.0;
        for (ChannelMode c : CHANNELS) {
            double amp = 0.0;
            for (int i = 0; i < count; i++) {
                Part p = parts[i];
                // Only parts on channel mode c count: for subs those with reference band 0, for
                // mains the other kinds marked audience.
                if (p == null || channels[i] != c || (p.kind().refBand() == 0) != subs || (!subs && !p.kind().audience)) continue;
                // Parts on the same channel add coherently in amplitude, scaled by their unit
                // count.
                amp += p.count() * Math.pow(10, passbandDb(levels, propagation, p) / 20);
            }
            double l = engine.leftWeight(c) * amp;
            double r = engine.rightWeight(c) * amp;
            // Channels add in power, separately for each ear.
            left += l * l;
            right += r * r;
        }
        return Math.max(left, right);
    }

    public static double passbandDb(SpeakerLevel levels, Propagation propagation, Part p) {
        int ref = p.kind().refBand();
        // The kind's 1 m level at its reference band plus the placement gain, less the ground term
        // at 1 m.
        return p.kind().a1mDb[ref] + levels.placeDb(p, ref) - propagation.groundDb(ref, 1.0, p.floorM(), 0.0);
    }
}
