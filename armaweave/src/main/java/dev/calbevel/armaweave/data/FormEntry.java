package dev.calbevel.armaweave.data;

/// One form control's name and value; `file` marks a file control.
public record FormEntry(String name, String value, boolean file) implements Data {
}
