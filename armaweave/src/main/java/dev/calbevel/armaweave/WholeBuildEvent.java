/*
 * A JFR event recording, with a free-text reason, a live change that had to be built as a whole
 * instead of in place.
 */
package dev.calbevel.armaweave;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

/** JFR event for a live change that had to be built as a whole, with the reason. */
@Name("armaweave.WholeBuild")
@Label("Whole build")
@Category("ArmaWeave")
@Description("A live change that could not be built in place, and why")
final class WholeBuildEvent extends Event {
  @Label("Reason")
  String reason;
}
