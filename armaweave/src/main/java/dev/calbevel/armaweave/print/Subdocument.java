package dev.calbevel.armaweave.print;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.data.Frame;

/** A child document's laid-out frame and the resolver its images fetch through. */
public record Subdocument(Frame frame, Page.Source source) {}
