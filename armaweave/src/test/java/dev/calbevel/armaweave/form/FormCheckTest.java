/*
 * Builds one form with a required text field, a whole-number field bounded to 0..150 and a save
 * button. It then passes raw string answers to check() as if save were pressed. The Outcome gives
 * ok(), errors keyed by field name, and typed answers. A separate form shows that a slider's
 * default given as text becomes a number in its model.
 */
package dev.calbevel.armaweave.form;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A form built with Form checks its answers. */
class FormCheckTest {
    private final Form form = Form.titled("title")
        .input(FormInput.text("name", "name.label").required())
        .input(FormInput.number("age", "age.label").whole().min(0).max(150))
        .buttons(ButtonLayout.END, FormButton.primary("save", "save.label"))
        .build();

    @Test
    void rejectsMissingAndOutOfRangeAnswers() {
        // The empty name fails required(), and 200 passes max(150) only if the range is not
        // enforced, so both keys must appear in errors.
        Form.Outcome bad = form.check("save", Map.of("name", "", "age", "200"), Map.of());
        assertFalse(bad.ok());
        assertTrue(bad.errors().containsKey("name"));
        assertTrue(bad.errors().containsKey("age"));
    }

    @Test
    void acceptsValidAnswers() {
        Form.Outcome ok = form.check("save", Map.of("name", "Ada", "age", "36"), Map.of());
        assertTrue(ok.ok());
        assertEquals("Ada", ok.answers().text("name"));
        // whole() makes the answer a long, so the text "36" comes back as 36L.
        assertEquals(36L, ok.answers().whole("age"));
    }

    @Test
    void sliderStartsAtItsDefaultGivenAsText() {
        Form f = Form.titled("title").input(FormInput.slider("volume", "volume.label").value("40")).build();
        // The default is set as the string "40", but the model holds it as the double 40.0.
        assertEquals(40.0, f.model().value("volume"));
    }
}
