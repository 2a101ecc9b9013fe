/*
 * Shows the live state of one accepted download: what is being fetched, where it goes, how far it
 * has got, and how it ended. The download can be cancelled through this view.
 */
package dev.calbevel.armaweave.embed;

import java.io.IOException;
import java.nio.file.Path;

public interface Download extends ViewEvent {
	public enum State {
		RUNNING,
		DONE,
		FAILED,
		CANCELED;
	}

	String url();

	String mimeType();

	String suggestedName();

	long totalBytes();

	Path target();

	long bytesReceived();

	double progress();

	Download.State state();

	IOException error();

	void cancel();
}
