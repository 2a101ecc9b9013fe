package dev.calbevel.armaweave.data;

/// A request to put text on the clipboard.
public record ClipboardWrite(String text) implements Data {
}
