/*
 * Describes the immutable tree that a form is built from. Section, Inline, Collapsible and
 * ShowWhen hold lists of child parts; the other parts are leaves that carry a text key, a fact, an
 * input or a row of buttons. The constructors are private or package-private, so only the nested
 * classes extend it and parts are created inside this package. Each subclass exposes its contents
 * through values(), which the final equals and hashCode combine with the id. That makes equality
 * structural, and it compares child lists recursively.
 */
package dev.calbevel.armaweave.form;

import java.util.Arrays;
import java.util.List;

/**
 * One block of a form: a group of parts, a text, a fact, a field or a row of buttons.
 */
public abstract sealed class FormPart {

    /**
     * Part of equality. FormModel uses the ids of Paragraph and Notice parts as keys for their
     * placeholder lists.
     */
    private final String id;

    private FormPart(String id) {
        this.id = id;
    }

    /**
     * The part's id.
     */
    public final String id() {
        return id;
    }

    /** The part's contents, used for equality and hashing. */
    abstract Object[] values();

    /** Structural equality over the id and the contents. */
    @Override
    public final boolean equals(Object o) {
        // Comparing getClass rather than using instanceof means an Inline and a Section with the
        // same id and children are never equal. Arrays.equals compares elements with equals, so
        // child lists compare their parts recursively.
        return o == this
            || (o != null && o.getClass() == getClass()
                && id.equals(((FormPart) o).id) && Arrays.equals(values(), ((FormPart) o).values()));
    }

    @Override
    public final int hashCode() {
        // Derived from the same id and values as equals, so equal parts always hash alike.
        return 31 * id.hashCode() + Arrays.hashCode(values());
    }

    @Override
    public final String toString() {
        // Shows only the class name and id, e.g. "Section[details]", never the contents.
        return getClass().getSimpleName() + "[" + id + "]";
    }

    /**
     * A titled group of parts.
     */
    public static final class Section extends FormPart {

        private final String titleKey;
        private final List<FormPart> parts;

        Section(String id, String titleKey, List<FormPart> parts) {
            super(id);
            this.titleKey = titleKey;
            // List.copyOf makes an unmodifiable copy and throws on null elements, so later changes
            // to the caller's list do not reach the part.
            this.parts = List.copyOf(parts);
        }

        public String titleKey() {
            return titleKey;
        }

        public List<FormPart> parts() {
            return parts;
        }

        @Override
        Object[] values() {
            return new Object[] {titleKey, parts};
        }
    }

    /**
     * An untitled group of parts.
     */
    public static final class Inline extends FormPart {

        private final List<FormPart> parts;

        Inline(String id, List<FormPart> parts) {
            super(id);
            this.parts = List.copyOf(parts);
        }

        public List<FormPart> parts() {
            return parts;
        }

        @Override
        Object[] values() {
            return new Object[] {parts};
        }
    }

    /**
     * A titled group that may fold; {@code open} tells whether it starts open.
     */
    public static final class Collapsible extends FormPart {

        private final String titleKey;
        /**
         * Sets only the starting state, but it takes part in equality, so two collapsibles that
         * differ only here are unequal.
         */
        private final boolean open;
        private final List<FormPart> parts;

        Collapsible(String id, String titleKey, boolean open, List<FormPart> parts) {
            super(id);
            this.titleKey = titleKey;
            this.open = open;
            this.parts = List.copyOf(parts);
        }

        public String titleKey() {
            return titleKey;
        }

        public boolean open() {
            return open;
        }

        public List<FormPart> parts() {
            return parts;
        }

        @Override
        Object[] values() {
            return new Object[] {titleKey, open, parts};
        }
    }

    /**
     * Running text, with its placeholder values.
     */
    public static final class Paragraph extends FormPart {

        private final String key;
        private final List<Object> args;

        Paragraph(String id, String key, List<Object> args) {
            super(id);
            this.key = key;
            // The args pass through Form.plainArgs before they are stored. FormModel serves this
            // list under the paragraph's id.
            this.args = Form.plainArgs(args);
        }

        public String key() {
            return key;
        }

        public List<Object> args() {
            return args;
        }

        @Override
        Object[] values() {
            return new Object[] {key, args};
        }
    }

    /**
     * A text with a severity, with its placeholder values.
     */
    public static final class Notice extends FormPart {

        private final Severity severity;
        private final String key;
        private final List<Object> args;

        Notice(String id, Severity severity, String key, List<Object> args) {
            super(id);
            this.severity = severity;
            this.key = key;
            // Same treatment as Paragraph; FormModel serves the result under the notice's id.
            this.args = Form.plainArgs(args);
        }

        public Severity severity() {
            return severity;
        }

        public String key() {
            return key;
        }

        public List<Object> args() {
            return args;
        }

        @Override
        Object[] values() {
            return new Object[] {severity, key, args};
        }
    }

    /**
     * A read-only fact: a label and a plain value.
     */
    public static final class Detail extends FormPart {

        private final String labelKey;
        private final String value;

        Detail(String id, String labelKey, String value) {
            super(id);
            this.labelKey = labelKey;
            // Stored as given; it is shown as a plain value, not looked up as a key.
            this.value = value;
        }

        public String labelKey() {
            return labelKey;
        }

        public String value() {
            return value;
        }

        @Override
        Object[] values() {
            return new Object[] {labelKey, value};
        }
    }

    /**
     * A question, carrying its input.
     */
    public static final class Field extends FormPart {

        private final FormInput input;

        Field(String id, FormInput input) {
            super(id);
            // The input is not copied, so equality for this part depends on FormInput's own
            // equals.
            this.input = input;
        }

        public FormInput input() {
            return input;
        }

        @Override
        Object[] values() {
            return new Object[] {input};
        }
    }

    /**
     * One row of buttons.
     */
    public static final class Buttons extends FormPart {

        private final ButtonLayout layout;
        private final List<FormButton> buttons;

        Buttons(String id, ButtonLayout layout, List<FormButton> buttons) {
            super(id);
            this.layout = layout;
            // Copied like the child lists, so the row's buttons are fixed once the part is built.
            this.buttons = List.copyOf(buttons);
        }

        public ButtonLayout layout() {
            return layout;
        }

        public List<FormButton> buttons() {
            return buttons;
        }

        @Override
        Object[] values() {
            return new Object[] {layout, buttons};
        }
    }

    /**
     * Parts shown only while one field holds one value.
     */
    public static final class ShowWhen extends FormPart {

        private final String field;
        private final String value;
        private final List<FormPart> parts;

        ShowWhen(String id, String field, String value, List<FormPart> parts) {
            super(id);
            this.field = field;
            this.value = value;
            // The parts are kept here even while hidden; FormModel still collects their
            // placeholder args.
            this.parts = List.copyOf(parts);
        }

        public String field() {
            return field;
        }

        public String value() {
            return value;
        }

        public List<FormPart> parts() {
            return parts;
        }

        @Override
        Object[] values() {
            // The field name and value come first, so two ShowWhen parts with the same children
            // but different conditions are unequal.
            return new Object[] {field, value, parts};
        }
    }
}
