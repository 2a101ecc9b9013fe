/*
 * Describes a chat command an add-on contributes: a name, a handler to run, a minimum operator
 * level and fixed tab suggestions. Callers get a Builder from builder(), may adjust level and
 * suggestions in any order, then call build(). build() copies the builder's current values into an
 * immutable command. The builder can be used again afterwards, and each later build() takes
 * whatever settings it holds at that point.
 */
package com.callaza.soundstage.api.receiver;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A command an add-on registers; the reply goes through {@link CommandContext#reply}.
 * Built via {@link Builder}; the OP level defaults to {@link #OPERATORS}.
 */
public final class AddonCommand {

    /** Default operator level for add-on commands. */
    public static final int OPERATORS = 2;

    /** Legal name: lowercase, digits, underscore, hyphen, 1–32. */
    public static final java.util.regex.Pattern NAME = java.util.regex.Pattern.compile("[a-z0-9_-]{1,32}");

    private final String name;
    private final CommandHandler handler;
    private final int level;
    private final List<String> suggestions;

    private AddonCommand(Builder b) {
        this.name = b.name;
        this.handler = b.handler;
        this.level = b.level;
        this.suggestions = b.suggestions;
    }

    /** Builds a command named {@code name} (see {@link #NAME}) running {@code handler}. */
    public static Builder builder(String name, CommandHandler handler) {
        return new Builder(name, handler);
    }

    /** The command's name. */
    public String name() { return name; }

    /** Runs when typed. */
    public CommandHandler handler() { return handler; }

    /** Minimum operator level to see/run it. */
    public int level() { return level; }

    /** Tab-suggestions offered while typing the arguments. */
    public List<String> suggestions() { return suggestions; }

    /** Fluent builder for {@link AddonCommand}. */
    public static final class Builder {
        private final String name;
        private final CommandHandler handler;
        private int level = OPERATORS;
        private List<String> suggestions = List.of();

        private Builder(String name, CommandHandler handler) {
            // A null name becomes the empty string instead of failing, and the name is not matched
            // against NAME anywhere in this class.
            this.name = Objects.requireNonNullElse(name, "");
            this.handler = Objects.requireNonNull(handler, "handler");
        }

        /** Override the OP level (clamped to 0–4; defaults to {@link AddonCommand#OPERATORS}). */
        public Builder level(int level) {
            // Clamps instead of rejecting: level(7) stores 4, level(-1) stores 0, and level(3)
            // stays 3.
            this.level = Math.max(0, Math.min(4, level));
            return this;
        }

        /** Static tab-suggestions for the command's arguments. */
        public Builder suggestions(List<String> suggestions) {
            // Takes an unmodifiable copy, so later changes to the caller's list do not reach the
            // command, and null resets to an empty list. List.copyOf throws if any element is
            // null.
            this.suggestions = suggestions == null ? List.of() : List.copyOf(suggestions);
            return this;
        }

        /** Builds the immutable command. */
        public AddonCommand build() {
            return new AddonCommand(this);
        }
    }
}
