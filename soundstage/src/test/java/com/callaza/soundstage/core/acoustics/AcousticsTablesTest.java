/*
 * Checks the bundled acoustics tables and the override folder that can replace them. The bundled
 * data must give three speaker kinds reaches in a fixed order. A copy of the bundled constants
 * table, edited and written into a temporary folder, must load as overridden with a different
 * hash, or fail once a value leaves its range. The edits are plain text replacements, so they rely
 * on the exact key, tab, value line being in the bundled resource.
 */
package com.callaza.soundstage.core.acoustics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.acoustics.data.AcousticsData;
import com.callaza.soundstage.core.acoustics.data.DataException;
import com.callaza.soundstage.core.acoustics.model.Ambient;
import com.callaza.soundstage.core.acoustics.model.SpeakerReach;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bundled acoustics tables that every receiver's reach is worked out from. */
class AcousticsTablesTest {

    @Test
    void bundledTablesGiveEveryKindAReachAndAnOverrideIsChecked(@TempDir Path override) throws IOException {
        AcousticsData data = AcousticsData.defaults();
        assertFalse(data.overridden());
        // All three reaches share every input but the kind, so the comparison tests only each
        // kind's table row.
        double main = new SpeakerReach().blocks(data, data.kinds().of(SpeakerAcoustics.MAIN), 0, Ambient.CLEAR_DAY, 512, 0);
        double mini = new SpeakerReach().blocks(data, data.kinds().of(SpeakerAcoustics.PORTABLE_MINI), 0, Ambient.CLEAR_DAY, 512, 0);
        double line = new SpeakerReach().blocks(data, data.kinds().of(SpeakerAcoustics.LINE_ARRAY), 0, Ambient.CLEAR_DAY, 512, 0);
        // The lower bound of 2 also fails a kind whose reach is zero or tiny, even when the order
        // holds.
        assertTrue(mini > 2 && mini < main && main < line, mini + " < " + main + " < " + line);

        // A table in the override folder replaces the bundled one, and a value out of its range is refused.
        String constants;
        try (InputStream in = AcousticsData.class.getResourceAsStream("/soundstage/acoustics/constants.tsv")) {
            constants = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Files.writeString(override.resolve("constants.tsv"), constants.replace("air.humidity_pct\t50", "air.humidity_pct\t20"));
        AcousticsData drier = AcousticsData.load(override);
        assertTrue(drier.overridden());
        assertNotEquals(data.hash(), drier.hash());
        // Overwriting the same file means the second load sees only the out-of-range table.
        Files.writeString(override.resolve("constants.tsv"), constants.replace("air.humidity_pct\t50", "air.humidity_pct\t150"));
        DataException refused = assertThrows(DataException.class, () -> AcousticsData.load(override));
        // The refusal must name the table file that held the bad value.
        assertTrue(refused.getMessage().contains("constants.tsv"), refused.getMessage());
    }
}
