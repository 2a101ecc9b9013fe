/*
 * Represents a download that has not started yet. The handler either accepts it with a target
 * path, which gives back the running Download, or cancels it.
 */
package dev.calbevel.armaweave.embed;

import java.nio.file.Path;

public interface DownloadRequest extends ViewEvent {
	String url();

	String mimeType();

	String suggestedName();

	long totalBytes();

	Download accept(Path target);

	void cancel();
}
