/*
 * A Java Flight Recorder event for one build. Its package-private fields hold the values a
 * recording shows, each under its label, and the class annotations give the event its name,
 * category and description in JFR tools.
 */
package dev.calbevel.armaweave;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

/**
 * One build of the page's boxes: which kind of pass it was, how much it styled, how much it
 * rebuilt and kept, and what changed.
 */
@Name("armaweave.Build")
@Label("Build")
@Category("ArmaWeave")
@Description("A build of the page's boxes: its kind, the styles it computed and what it changed")
final class BuildEvent extends Event {
	@Label("Kind") String kind;
	@Label("Cascades") long cascades;
	@Label("Subtrees made again in place") long rebuilt;
	@Label("Boxes kept") long kept;
	@Label("Changes queued") int changes;
	@Label("First changed element") String first;
}
