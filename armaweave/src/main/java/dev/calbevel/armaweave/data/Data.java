package dev.calbevel.armaweave.data;

/// Marks a value that may cross as data.
public interface Data {
}
